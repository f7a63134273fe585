package update;

import java.io.Serializable;
import java.util.Date;

/**
 * Update preferences, saved serialized in init/UpdateS: where updates come from (a folder or an
 * http address), direct or proxy access, how often to check, and when the last check was.
 */
public class UpdateSettings implements Serializable {
    static final long serialVersionUID = 1L;

    /** Check periods, indexed as UpdateRunner.isCheckDue reads them. */
    public static final String[] PERIODS = {"Always", "Daily", "Weekly", "Every two weeks", "Monthly", "Never"};

    private String source = "";
    private boolean proxy;
    private String proxyHost = "";
    private int proxyPort = 8080;
    private int period = 2;
    private Date lastCheck;

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }

    public boolean isProxy() { return proxy; }
    public void setProxy(boolean proxy) { this.proxy = proxy; }

    public String getProxyHost() { return proxyHost; }
    public void setProxyHost(String proxyHost) { this.proxyHost = proxyHost; }

    public int getProxyPort() { return proxyPort; }
    public void setProxyPort(int proxyPort) { this.proxyPort = proxyPort; }

    public int getPeriod() { return period; }
    public void setPeriod(int period) { this.period = period; }

    public Date getLastCheck() { return lastCheck; }
    public void setLastCheck(Date lastCheck) { this.lastCheck = lastCheck; }
}
