package lordano.utils.config;

public class ExcpConfigVariableNotFound extends ExcpConfigSystemException
{
    /** Creates new ExcpConfigVariableNotFound
     *
     *  <p>
     *  @param  info    detailed information about exception,
     *         that is the name of the missing config variable
     */
    public ExcpConfigVariableNotFound(String info)
    {
        // Thrown by TFConfig.getValue, with the missing key as info.
        super("LordaNo_alpha", "No matching config variable(s) found", info);
    }
}
