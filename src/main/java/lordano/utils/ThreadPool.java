package lordano.utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Category;

/**
 * The shared pool of background worker threads. It grows as needed, so long-running tasks (the
 * data server listeners) do not hold up others. closePool() stops it; the next instance() starts
 * a new one.
 */
public class ThreadPool {

    private static Category logger = Category.getInstance(ThreadPool.class.getName());

    private static ThreadPool sharedInstance;

    private ExecutorService executor;

    private ThreadPool() {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            private int count = 0;

            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ThreadPool-" + (++count));
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * @return the pool, started anew if it was closed
     */
    public static synchronized ThreadPool instance() {
        if (sharedInstance == null || sharedInstance.executor.isShutdown())
            sharedInstance = new ThreadPool();
        return sharedInstance;
    }

    /**
     * Runs the request on a pool thread.
     */
    public void addRequest(Runnable request) {
        executor.execute(new Guard(request));
    }

    /**
     * Runs the request on a pool thread and waits for it to end.
     */
    public void addRequestAndWait(Runnable request) {
        try {
            executor.submit(new Guard(request)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            logger.error("Request failed", e.getCause());
        }
    }

    public static synchronized boolean isPoolAlive() {
        return sharedInstance != null && !sharedInstance.executor.isShutdown();
    }

    /**
     * Stops the pool taking requests; running requests (the data server listeners) go on.
     */
    public static synchronized void closePool() {
        if (sharedInstance != null) {
            sharedInstance.executor.shutdown();
            sharedInstance = null;
        }
    }

    /** logs what a request throws, so a failure is not lost silently */
    private static class Guard implements Runnable {
        private Runnable request;

        Guard(Runnable request) {
            this.request = request;
        }

        public void run() {
            try {
                request.run();
            } catch (RuntimeException e) {
                logger.error("Problem in background request", e);
                throw e;
            }
        }
    }
}
