package lordano.io;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.Element;

/**
 * Singleton that creates the spectrometer adapters by class name and keeps them,
 * so a spectrometer is opened once and shared by measurement, scope and
 * hardware configuration.
 */
public class AdaptersFactory {

    private static Category logger = Category.getInstance("lordano.io.AdaptersFactory");
    /** adapter used when neither the caller nor an earlier call names one */
    public static final String DEFAULT_ADAPTER = "lordano.io.OmniOOAdapter";

    private static AdaptersFactory factory;

    /** adapter class name -> adapter */
    private Map adapters = new HashMap();
    /** class name of the adapter returned last */
    private String currentName;

    private AdaptersFactory() {
    }

    public static synchronized AdaptersFactory getFactory() {
        if (factory == null) {
            factory = new AdaptersFactory();
        }
        return factory;
    }

    /**
     * @param instrument instrument element of Hardware.xml; its adapter child names the class
     * @return the adapter, or null if it can not be created
     */
    public AdapterIO getAdapter(Element instrument) {
        String name = null;
        if (instrument != null) {
            name = instrument.getChildTextTrim("adapter");
        }
        if (StringUtils.isBlank(name)) {
            name = DEFAULT_ADAPTER;
        }
        return getAdapter(name);
    }

    /**
     * @param className adapter class; null means the adapter in use (the default one if none is)
     * @return the adapter, or null if it can not be created
     */
    public synchronized AdapterIO getAdapter(String className) {
        String name = className;
        if (name == null) {
            name = (currentName != null) ? currentName : DEFAULT_ADAPTER;
        }
        AdapterIO adapter = (AdapterIO) adapters.get(name);
        if (adapter == null) {
            try {
                adapter = (AdapterIO) Class.forName(name).newInstance();
                // the old driver logs and goes on when its native libraries fail to load
                if (adapter instanceof OOAdapter && !OOAdapter.dllLoaded) {
                    logger.error("Driver libraries of " + name + " are not loaded");
                    adapter = null;
                }
            }
            catch (Throwable t) {
                // no spectrometer connected, missing driver library or unknown class
                logger.error("Problem creating adapter " + name, t);
                adapter = null;
            }
            if (adapter != null) {
                adapters.put(name, adapter);
            }
        }
        if (adapter != null) {
            currentName = name;
        }
        return adapter;
    }

    /**
     * Closes the spectrometers of every adapter created so far; later calls create new ones.
     */
    public synchronized void closeSpectrometers() {
        for (Iterator it = adapters.values().iterator(); it.hasNext(); ) {
            AdapterIO adapter = (AdapterIO) it.next();
            try {
                adapter.closeSpectrometer();
            }
            catch (Throwable t) {
                logger.error("Problem closing spectrometer", t);
            }
        }
        adapters.clear();
        currentName = null;
    }
}
