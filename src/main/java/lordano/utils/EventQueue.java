package lordano.utils;

import java.util.LinkedList;

import org.apache.log4j.Category;

/**
 * Hands events from a worker (the fit thread) to a thread of their own: each enqueued Runnable is
 * run in order on the queue's thread, so the worker does not wait for it.
 */
public class EventQueue {

    private static Category logger = Category.getInstance(EventQueue.class.getName());

    private LinkedList events = new LinkedList();
    private Thread dispatcher = null;

    public EventQueue() {
    }

    /**
     * Queues the event; it runs after the ones queued before it.
     */
    public synchronized void enqueue(Runnable event) {
        events.addLast(event);
        if (dispatcher == null) {
            dispatcher = new Thread(new Runnable() {
                public void run() {
                    dispatch();
                }
            }, "EventQueue");
            dispatcher.setDaemon(true);
            dispatcher.start();
        }
    }

    private synchronized Runnable next() {
        if (events.isEmpty()) {
            dispatcher = null;
            return null;
        }
        return (Runnable) events.removeFirst();
    }

    private void dispatch() {
        Runnable event;
        while ((event = next()) != null) {
            try {
                event.run();
            } catch (RuntimeException e) {
                logger.error("Problem running queued event", e);
            }
        }
    }
}
