package lordano.utils;

/**
 * Base exception of the program. It carries three texts: an id (where or what kind of problem),
 * an info line and a message, shown to the user through getMessageDescription().
 * It is unchecked: callers catch it where they can report it.
 */
public class LordaNoException extends RuntimeException {

    static final long serialVersionUID = -3306349227153340497L;

    private String m_id;
    private String m_info;
    private String m_msg;

    /**
     * @param id problem identifier
     * @param info short description
     * @param msg detailed message
     */
    public LordaNoException(String id, String info, String msg) {
        super(id + ": " + info + (msg == null || msg.length() == 0 ? "" : " - " + msg));
        m_id = id;
        m_info = info;
        m_msg = msg;
    }

    public String getId() {
        return m_id;
    }

    public String getInfo() {
        return m_info;
    }

    public String getMsg() {
        return m_msg;
    }

    /**
     * @return the info and message lines for a message dialog (an empty message is left out)
     */
    public String[] getMessageDescription() {
        if (m_msg == null || m_msg.length() == 0)
            return new String[] { m_info };
        return new String[] { m_info, m_msg };
    }

    /**
     * @return the message description on one line
     */
    public String getFlatMessageDesc() {
        String[] lines = getMessageDescription();
        StringBuffer sb = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++)
            sb.append(" - ").append(lines[i]);
        return sb.toString();
    }
}
