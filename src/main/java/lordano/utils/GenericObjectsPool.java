package lordano.utils;

import java.util.HashMap;
import java.util.Stack;

import org.apache.log4j.Category;

/**
 * A pool of reusable objects of several kinds, addressed by a key. Each key names the class the
 * pool creates when it has no object of that kind to hand out.
 */
public class GenericObjectsPool {

    private static Category logger = Category.getInstance(GenericObjectsPool.class.getName());

    private static GenericObjectsPool sharedInstance;

    /** key to class name of the pooled objects */
    private static final String[][] KINDS = { { "2", "lordano.pse.PointErrorEstimator" } };

    private HashMap pools = new HashMap();
    private HashMap classNames = new HashMap();

    private GenericObjectsPool() {
        for (int i = 0; i < KINDS.length; i++)
            classNames.put(KINDS[i][0], KINDS[i][1]);
    }

    public static synchronized GenericObjectsPool instance() {
        if (sharedInstance == null)
            sharedInstance = new GenericObjectsPool();
        return sharedInstance;
    }

    /**
     * @return a pooled object of the kind, or a new one
     */
    public synchronized Object getObject(String key) {
        Stack pool = (Stack) pools.get(key);
        if (pool != null && !pool.empty())
            return pool.pop();
        String name = (String) classNames.get(key);
        if (name == null)
            throw new IllegalArgumentException("Unknown pool key: " + key);
        try {
            return Class.forName(name).newInstance();
        } catch (Exception e) {
            logger.error("Cannot create pooled object " + name, e);
            throw new IllegalStateException("Cannot create pooled object " + name);
        }
    }

    public synchronized void returnObject(Object obj, String key) {
        Stack pool = (Stack) pools.get(key);
        if (pool == null) {
            pool = new Stack();
            pools.put(key, pool);
        }
        pool.push(obj);
    }
}
