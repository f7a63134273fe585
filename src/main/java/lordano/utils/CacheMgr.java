/*
 * Holds the process-wide Cache through a lazily created single instance. saveCache serializes the
 * current Cache into a temporary file in the working directory and then drops it from memory, and
 * the next getCurrentCache reads it back from that file. Until saveCache has run, no file exists
 * and the first access builds an empty Cache. The file is marked for deletion at JVM exit, so a
 * saved cache lasts only for one run.
 */
package lordano.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CacheMgr {

	/** Template for a "Singleton" class */

	private static volatile CacheMgr sharedInstance;
	private Cache currentCache = null;
	File cacheFile = null;

	/** Make the default constructor private in leiu of using a Factory method. */
	private CacheMgr() {
	}

	/** Return the singleton instance. */
	public static CacheMgr instance() {
		if (sharedInstance == null) {
			/** Don't synchronize this entire method as this will block access on each call. */

			Class c = cacheMgrClass == null ?
							cacheMgrClass = classForName("lordano.utils.CacheMgr") :
							cacheMgrClass;
			// Double-checked locking: the volatile field and the second null check inside the lock
			// make concurrent first callers build one instance.
			synchronized (c) {
				if (sharedInstance == null) {
					sharedInstance = new CacheMgr();
				}
			}

		}
		return sharedInstance;
	}

	/** Release all references held by the singleton. (Just a clean-up method.) */
	public void kill() {
		currentCache = null;
		// After this the next instance() call builds a new manager whose cacheFile is null, so a
		// previously saved file is no longer read.
		sharedInstance = null;
	}

	public Cache getCurrentCache() {
		if (currentCache != null) {
			return currentCache;
		} else {
			currentCache = getCache("cache");
		}
		return currentCache;
	}

	public void setCache(Cache cache) {
		this.currentCache = cache;
	}

	/**
	 * Reports whether a Cache is held in memory, not whether it holds records; right after a
	 * successful saveCache this is true.
	 */
	public boolean isEmpty() {
		if (currentCache == null) {
			return true;
		}
		return false;
	}

	public void clearCache() {
		currentCache = null;
	}

	public Cache getCache(String string) {
		File file = null;
		boolean newCache = true;
		if (currentCache == null) {
			newCache = loadCache(string);
		}
		if (newCache == false) {
			System.out.println("New cache is created");
		}
		return currentCache;
	}

	/**
	 * Returns false both when nothing has been saved yet and when reading the file fails; in
	 * either case currentCache ends up as a new empty Cache.
	 */
	private boolean loadCache(String string) {
		File file = null;
		boolean found = true;
		String path = System.getProperty("user.dir");
		// Do I have any cache file?
		try {
			System.out.println("Trying to load Cache");
			if (cacheFile == null) {
				currentCache = new Cache();
				return false;
			} else {
				FileInputStream fileIn = new FileInputStream(cacheFile);
				try {
					ObjectInputStream in = new ObjectInputStream(fileIn);
					currentCache = (Cache) in.readObject();
					in.close();
				} finally {
					fileIn.close();
				}
				System.out.println("Cache is loaded");
			}
		} catch (IOException e) {
			e.printStackTrace();
			found = false;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			found = false;
		} catch (Exception e) {
			e.printStackTrace();
			found = false;
		}
		if (found == false) {
			currentCache = new Cache();
		}
		return found;
	}

	public void saveCache(String prefix) {
		//Save here
		if (currentCache != null) {
			String path = System.getProperty("user.dir");
			try {
				if (cacheFile == null) {
					// The first save creates the file, and File.createTempFile requires a prefix
					// of at least three characters; later saves overwrite that same file.
					cacheFile = File.createTempFile(prefix, null,
									new File(path + File.separator));
					System.out.println("Created a file: " + cacheFile.getName());
					cacheFile.deleteOnExit();
				} else {
					System.out.println("Updating cache file");
				}
				FileOutputStream fileOut = new FileOutputStream(cacheFile);
				try {
					ObjectOutputStream out = new ObjectOutputStream(fileOut);
					out.writeObject(currentCache);
					out.flush();
					out.close();
				} finally {
					fileOut.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				return;
			}
			// The in-memory copy is dropped only after a successful write; if an IOException
			// occurs, the method returns early and the cache stays loaded.
			currentCache = null;
		}

	}

	// Class object used by instance() as the lock; resolved by name on first use.
	static Class cacheMgrClass;
	/**
	 * A missing class is turned into an Error because instance() has no checked exception to
	 * report it.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
