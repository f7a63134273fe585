package lordano.utils.config;

public class ExcpConfigFileNotFound extends ExcpConfigSystemException
{
    /** Creates new ExcpConfigFileNotFound
     *
     *  <p>
     *  @param  info    detailed information about exception,
     *         that is config file and/or path name
     */
    public ExcpConfigFileNotFound(String info)
    {
        // Id and message are fixed; only info varies.
        super("LordaNo_alpha", "Config file not found", info);
    }
}
