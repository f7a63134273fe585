/*
 * Runs a two-port socket data server as a process-wide singleton that holds received items and
 * outgoing results in queues for the rest of the application. startServer opens a reader socket on
 * the given port and a results socket on the next port, and hands each to a StartListening
 * runnable on the ThreadPool. Each listener loops on accept and passes every connection to a new
 * SocketHandler. Callers drain dataQueue and resultsQueue in first-in, first-out order through the
 * get, peek and remove methods. Destination and action settings live in a Properties object loaded
 * from Handler, and property-change listeners are registered only for DATA_PROPERTY.
 */
package lordano.io;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;

import lordano.utils.Handler;
import lordano.utils.ThreadPool;

/**
 * The class <code>DataSourceServer</code> is designed to start a socket
 * server that is listening on a specified port for connections and data
 */
public class DataSourceServer  {

    /**
     * Shared logger; it is package-visible so the static main and the inner listener class can log
     * through it.
     */
    static Category LOG = Category.getInstance(DataSourceServer.class.getName());
    /**
     * Volatile so the unsynchronized first check in instance() sees a fully built object published
     * by another thread.
     */
    private static volatile DataSourceServer singleton = null;
    public static int PORT = 8188;

    /** Property used to notify listeners that data has arrived */
    public static final String DATA_PROPERTY = "DATA_RECEIVED";

    /**
     * Property key under which the listening port is meant to be stored in the configuration.
     */
    public static String PORT_NUMBER = "port";
    public static String DATA_DESTINATION = "destination";
    public static String DESTINATION_OPTION_MAIN = "Main_dialog";
    public static String DESTINATION_OPTION_BATCH = "Batch_dialog";
    public static String DESTINATION_OPTION_IMAGE = "Image_Dialog";
    /**
     * Allowed values for the DATA_DESTINATION property; getDestination falls back to the first
     * one.
     */
    public static String[] DESTINATION_OPTIONS = {
        DESTINATION_OPTION_MAIN, DESTINATION_OPTION_BATCH, DESTINATION_OPTION_IMAGE};
    public static String ACTION_DATA_OPTION = "Action Option";
    public static String ACTION_OPTION_LOAD = "Load Data";
    public static String ACTION_OPTION_STORE = "Keep On Data Server";
    public static String ACTION_OPTION_NOTIFY = "Keep and notify";
    /**
     * Allowed values for the ACTION_DATA_OPTION property; getAction falls back to the first one.
     */
    public static String[] ACTION_OPTIONS = {
        ACTION_OPTION_LOAD, ACTION_OPTION_STORE, ACTION_OPTION_NOTIFY};


    /**
     * Base port from the last startServer call; the reader listens here and the results server on
     * port + 1, and both restart methods reuse it.
     */
    private int port;
    ServerSocket readerSocket;
    private ServerSocket resultsSocket;
    private StartListening readerListener;
    private StartListening resultsListener;


    /** Container to store the data received on the socket**/
    List dataQueue = Collections.synchronizedList(new LinkedList());

    /** Container for results to be sent back if requested */
    private List resultsQueue = Collections.synchronizedList(new LinkedList());
    /**
     * Flag set once by registerTFC; nothing in this class clears it.
     */
    private boolean tfcRegistered;
    /**
     * Loaded once, when the singleton is constructed, so a new instance after kill() reloads the
     * settings.
     */
    private Properties configProperties =
        Handler.instance().loadDataServerProperties();
    /**
     * Created lazily by addPropertyChangeListener; while it stays null, firePropertyChange does
     * nothing.
     */
    private PropertyChangeSupport changeSupport;


    private DataSourceServer() {
    }

    /**
     * Method instance
     * @return DataSourceServer
     */
    public static DataSourceServer instance() {
        // Double-checked locking: the lock is taken only while no instance exists, and the check
        // is repeated inside it so that two racing threads create just one server.
        if (singleton == null) {
            // The monitor is this class's Class object, resolved by name on first use; loadClass
            // turns a lookup failure into NoClassDefFoundError.
            synchronized (dataServerClass == null
                              ? dataServerClass =
                                    loadClass(
                                         "lordano.io.DataSourceServer")
                              : dataServerClass) {
                if (singleton == null) {
                    singleton = new DataSourceServer();
                }
            }
        }
        return singleton;
    }

    public void registerTFC() {tfcRegistered = true;}

    public boolean isTFCRegistered() {return tfcRegistered;}


    /**
     * Method getDestination
     * @return
     */
    public String getDestination() {
        // Returns DESTINATION_OPTION_MAIN when the loaded properties have no destination entry.
        return configProperties.getProperty(DATA_DESTINATION,
                                            DESTINATION_OPTION_MAIN);
    }


    /**
     * Method getAction
     * @return
     */
    public String getAction() {
        // Returns ACTION_OPTION_LOAD when no action is configured.
        return configProperties.getProperty(ACTION_DATA_OPTION,
                                            ACTION_OPTION_LOAD);
    }


    /**
     * Method getConfigProperties
     *
     *
     * @return
     *
     */
    public Properties getConfigProperties() {
        // Returns the live Properties object, so a caller's changes affect later getDestination
        // and getAction results.
        return configProperties;
    }


    /**
     * Method setDestination
     * @param destination
     */
    public void setDestination( String destination) {
        configProperties.setProperty(DATA_DESTINATION,
                                     destination);
    }


    public void setAction( String action) {
        configProperties.setProperty(ACTION_DATA_OPTION,
                                     action);
    }


    /**
     * Method isAlive
     * @return
     */
    public boolean isAlive() {
        boolean isAlive = false;
        // Only tests that both sockets exist; it does not check whether their listener threads are
        // still accepting.
        isAlive = readerSocket != null && resultsSocket != null;
        return isAlive;
    }

    public int getPort() {return port;}

    /**
     * Method startServer
     */
    public boolean startServer(int port) {
        this.port = port;
        // Because of the short-circuit &&, the results server is not started if the reader fails.
        // For example, startServer(8188) uses 8188 for data and 8189 for results.
        return startReaderServer(port) && startResultsServer(port + 1);
    }

    /**
     * Method startReaderServer
     * Initiates the data reader server that accept data and stores it in
     * a queue
     * @param port
     */
    public boolean startReaderServer(int port) {
        // Returns false if binding the port throws, or if the user cancels the restart prompt.
        boolean started = true;
        try {
            // A running reader leads to a prompt; any answer other than Cancel (index 1) stops the
            // old server before the port is bound again.
            if (readerSocket != null && readerListener != null
                && readerListener.isRunning()) {
                String[] msg = {"Data server is currently active",
                               "And listening on port: " + this.port,
                               "Do you want to restart the server, anyway?"};
                String[] options = {"Restart", "Cancel"};
                int response =
                    Handler.instance().popOptionDialog(msg, "Server status",
                                                       "warning", options,
                                                       options[1]);
                // index 1 is the "Cancel" option
                if (response == 1)
                    return false;
                stopServer(readerSocket, readerListener);
            }
            // Binding happens before the listener is created, so a bind failure leaves no thread
            // queued.
            readerSocket = new ServerSocket(port);
            LOG.info("Started server on " + port);
        } catch (IOException ex) {
            LOG.error("Problem creating and starting  server", ex);
            started = false;
        }
        // The listener field is set in the same expression that queues it, so a later stopServer
        // can reach the running instance.
        if (started)
            ThreadPool.instance().addRequest(readerListener =
                                             new StartListening(readerSocket));
        return started;
    }


    /**
     * Method startResultsServer
     * Initiates a data results server that sends results (if available) back to
     * the client
     * @param port
     */
    public boolean startResultsServer(int port) {
        boolean started = true;
        try {
            // Same restart prompt as the reader server, here checking the listener's running field
            // directly.
            if (resultsSocket != null && resultsListener != null
                && resultsListener.running) {
                String[] msg = {"Data server is currently active",
                               "And listening on port: " + this.port,
                               "Do you want to restart the server, anyway?"};
                String[] options = {"Restart", "Cancel"};
                int response =
                    Handler.instance().popOptionDialog(msg, "Server status",
                                                       "warning", options,
                                                       options[1]);
                // index 1 is the "Cancel" option
                if (response == 1)
                    return false;
                stopServer(resultsSocket, resultsListener);
            }
            // When called from startServer, this is the base port + 1.
            resultsSocket = new ServerSocket(port);
            LOG.info("Started results server on " + port);
        } catch (IOException ex) {
            LOG.error("Problem creating and starting results server", ex);
            started = false;
        }
        if (started)
            ThreadPool.instance().addRequest(resultsListener =
                                             new StartListening(resultsSocket));
        return started;
    }

    /**
     * Clears the running flag first, then closes the socket. Closing it makes a blocked accept()
     * throw, so the listener loop wakes, sees running is false and ends.
     */
    private void stopServer(ServerSocket svSocket, StartListening svListener) {
        try {
            if (svListener != null && svListener.isRunning())
                svListener.stop();
            if (svSocket != null && !svSocket.isClosed())
                svSocket.close();
        } catch (Exception ex) {
            LOG.error("Problem stopping server", ex);
        } finally {
            // References are compared, so only the field pair that owns the socket passed in is
            // cleared. Passing the current fields, as every caller here does, resets that server
            // to not started.
            if (svSocket == readerSocket) { readerSocket = null; readerListener = null; }
            if (svSocket == resultsSocket) { resultsSocket = null; resultsListener = null; }
        }
    }


    /**
     * Method restartServers
     */
    public void restartServers() {
        try {
            // Waits two seconds before restarting; if the sleep is interrupted, the exception is
            // logged and neither server restarts.
            Thread.sleep(2000L);
            restartReaderServer();
            restartResultsServer();
        } catch (Exception ex){
            LOG.error("Problem restarting servers", ex);
        }
    }

    /**
     * Method restartReaderServer
     */
    public void restartReaderServer() {
        stopServer(readerSocket, readerListener);
        // Rebinds on the base port kept from the last startServer call, with no restart prompt
        // because stopServer has already cleared the fields.
        startReaderServer(port);
    }

    public void restartResultsServer() {
        stopServer(resultsSocket, resultsListener);
        startResultsServer(port + 1);
    }

    /**
     * Method kill
     */
    public void kill() {
        stopServer(readerSocket, readerListener);
        stopServer(resultsSocket, resultsListener);
        // Dropping the singleton means the next instance() call builds a fresh server with empty
        // queues and reloaded properties.
        singleton = null;
    }


    /**
     * Method getData
     * @return
     */
    public Object getData() {
        // Removes and returns the oldest queued item, or returns null when the queue is empty.
        Object docElement = null;
        if (!dataQueue.isEmpty())
            docElement = dataQueue.remove(0);
        return docElement;
    }

    public boolean hasData () {return !dataQueue.isEmpty();}

    public String getResults() {
        String results = null;
        // Results leave in arrival order: addResults appends to the tail and this takes the head.
        if (!resultsQueue.isEmpty())
            results = (String) resultsQueue.remove(0);
        return results;
    }

    public boolean hasResults() {return !resultsQueue.isEmpty();}

    /**
     * Method getNamesArray
     * @return
     */
    public String[] getNamesArray() {
        String[] names = null;
        // A synchronized list must be locked by hand while it is iterated; holding the lock also
        // keeps the array size and the element count in step.
        synchronized (dataQueue) {
        // Returns null rather than an empty array when nothing is queued; every element is cast to
        // TransmissionData.
        if (hasData()) {
            names = new String[dataQueue.size()];
            int count = 0;
            for (Iterator it = dataQueue.iterator(); it.hasNext(); ) {
               TransmissionData data = (TransmissionData) it.next();
               names[count] = data.getName();
               count++;
            }
        }
        }
        return names;
    }

    public String peekLastName() {
        String name = null;
        // Reads the name of the most recently added item without removing it.
        if (!dataQueue.isEmpty()) {
           TransmissionData data=
              (TransmissionData) dataQueue.get(dataQueue.size()-1);
           name = data.getName();
        }
        return name;
    }

    public String peekName(int index) {
        String name = null;
        // An index at or past the end returns null instead of throwing.
        if (!dataQueue.isEmpty()  && index < dataQueue.size())
            name = ((TransmissionData)
                    dataQueue.get(index)).getName();
        return name;
    }

    /**
     * Method removeData
     *
     * @param element
     *
     * @return
     *
     */
    public boolean removeData(int element) {
        boolean removed = false;
        // Returns true only when an element at that index existed and was removed; later elements
        // shift down by one.
        if (!dataQueue.isEmpty() && element < dataQueue.size()) {
            dataQueue.remove(element);
            removed = true;
        }
        return removed;
    }

    /**
     * Method getData
     * @return
     */
    public Object getData(int element) {
        Object docElement = null;
        // Reads by position without removing, so repeated calls return the same item.
        if (!dataQueue.isEmpty() && dataQueue.size() > element)
            docElement = dataQueue.get(element);
        return docElement;
    }


    /**
     * Method addResults to internal queue.
     * Results are later sent back the client that requested them
     *
     * @param results
     */
    public void addResults(String results) {
        // Appended at the tail, so getResults hands results out oldest first.
        resultsQueue.add(results);
        LOG.info("Data is added to data server");
    }

    /**
    * Support for reporting bound property changes for boolean properties.
    * This method can be called when a bound property has changed and it will
    * send the appropriate PropertyChangeEvent to any registered
    * PropertyChangeListeners.
    *
    * @param propertyName the property whose value has changed
    * @param oldValue the property's previous value
    * @param newValue the property's new value
    *
    */
    protected void firePropertyChange(String propertyName, boolean oldValue,
                                      boolean newValue) {
        PropertyChangeSupport changes = this.changeSupport;
        // No listener has ever been added, so there is nobody to notify.
        if (changes == null) {
            return;
        }
        changes.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
    * Remove a PropertyChangeListener registered for the data received
    * property.
    *
    * @param listener The PropertyChangeListener to be removed
    *
    */
    public synchronized void
        removePropertyChangeListener (PropertyChangeListener listener) {
        // Listeners are removed from the DATA_PROPERTY channel, matching how
        // addPropertyChangeListener registered them.
        if (listener == null || changeSupport == null) {
            return;
        }
        changeSupport.removePropertyChangeListener(DATA_PROPERTY, listener);
    }

    /**
    * Add a PropertyChangeListener for the data received property.
    *
    * @param listener The PropertyChangeListener to be added
    *
    */
    public synchronized void
        addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener == null) {
            return;
        }
        // The support object is built on the first registration, with this server as the event
        // source.
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(DATA_PROPERTY, listener);
    }

    /**
     * Standalone start: sets up logging and look-and-feel, then listens on 8188 for data and 8189
     * for results.
     */
    public static void main(String[] args) {
        Handler.instance().configureLog();
        Handler.instance().setLookFeel();
        DataSourceServer server = DataSourceServer.instance();
        DataSourceServer.LOG.info("Started server");
        server.startServer(8188);
    }

    /**
     * Accept loop for one server socket; each instance runs on a ThreadPool thread until stop()
     * clears running.
     */
    class StartListening implements Runnable {

        ServerSocket serverSocket;
        /**
         * Not volatile; it is set to false by stopServer on another thread.
         */
        boolean running;

        public StartListening(ServerSocket svSocket) {
            serverSocket = svSocket;
            running = true;
        }

        public boolean isRunning() {return running;}

        public void stop() {running = false;}

        /**
         * Method run
         */
        public void run() {
            for (;running;) {
                Socket socket = null;
                try {
                    LOG.info("Waiting for connection");
                    // Blocks until a client connects or the socket is closed; on failure socket
                    // stays null and the loop goes round again.
                    socket = serverSocket.accept();
                    LOG.info("accepted server connection");
                } catch (IOException ex) {
                    LOG.error("Problem accepting connection", ex);
                }
                try {
                    // Keep-alive is requested on every accepted connection; if setting it fails,
                    // the connection is still handed on.
                    if (socket != null)  socket.setKeepAlive(true);
                } catch (SocketException sex) {
                    LOG.error("Problem setting socket timout", sex);
                }
               // Each connection gets its own SocketHandler thread, so this loop returns to accept
               // at once.
               if (socket != null)  new SocketHandler(socket).start();
            }
        }
   }

    /**
     * Lazily resolved Class object used only as the monitor in instance().
     */
    static Class dataServerClass;

    /**
     * Method loadClass
     * @param className
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
