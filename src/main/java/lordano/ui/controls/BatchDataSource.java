/*
 * Supplies measurement records for batch runs from one of two sources, the file system or a data
 * server, picked by a pair of view flags. selectView or setView chooses the source and falls back
 * to the file system when the server is not alive or not set for batch delivery. listRecords then
 * returns the record names for the current view, and for files it also fills measFiles in the same
 * sorted order. getMeasurement and getNextMeasurement parse a chosen record, append its rows to
 * the caller's Vector and return its name, or null when nothing was read.
 */
package lordano.ui.controls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Vector;

import lordano.io.DataSourceServer;
import lordano.io.TransmissionData;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.Sorter;
import lordano.utils.LordaNoException;
import lordano.utils.parse.FileReaderUtil;

public class BatchDataSource {
    /**
     * Filled by listFileRecords and sorted in place, so an index into the name list it returns
     * points at the same file here; it stays null until a file listing succeeds.
     */
    File[] measFiles;  // keep files info for batch calculations

    /**
     * setView keeps this the opposite of dataServerView.
     */
    private boolean fileSystemView = true; // batch data comes from the file system
    // batch data comes from the data server
    private boolean dataServerView = false;
    public static final String FILESYSTEM = "Filesystem";
    public static final String DATASERVER = "Dataserver";

    /**
     * The server must be alive and its destination must be the batch option; a live server set for
     * another destination counts as unavailable.
     */
    public boolean isDataServerAvailable() {
        return (DataSourceServer.instance().isAlive() &&
                DataSourceServer.instance().getDestination().equals( DataSourceServer.DESTINATION_OPTION_BATCH));
    }

    public String getCurrentViewName() {
        String viewName = FILESYSTEM;
        if (dataServerView) {
            viewName = DATASERVER;
        }
        return viewName;
    }

    /**
     * Returns false only when the data server was picked but setView found it unavailable, which
     * leaves the file view selected; choosing files, or having no server at all, returns true.
     */
    public boolean selectView() {
        boolean dataServerSelected = true;
        if (isDataServerAvailable()) {
            String msg[] = new String[]{"Please select the data source", "The data can be loaded either from the file system",
            "Or DataServer. Data server records is updated as new data received", "Data source selection can be changed at any time"};
            String title = "Data source selection";
            String options[] = {"File System", "Data Server"};
            // Data Server is the preselected choice, and any result other than 0 takes the
            // data-server branch.
            int result = Handler.instance().popOptionDialog(msg, title, "info", options, options[1]);
            if (result == 0) {
                setView(FILESYSTEM);
            } else {
                dataServerSelected = setView(DATASERVER);
            }

        } else {
            setView(FILESYSTEM);
        }

        return dataServerSelected;
    }


    /**
     * Any string other than DATASERVER selects the file system; type must not be null because
     * equals is called on it.
     */
    public boolean setView(String type) {
        boolean ret = true;
        if (type.equals(DATASERVER)) {
            // Example: with the server down, dataServerView becomes false, fileSystemView becomes
            // true and false is returned, so a requested server view turns into the file view.
            ret = dataServerView = isDataServerAvailable(); fileSystemView = !dataServerView;
        } else {
            fileSystemView = true;
            dataServerView = false;
        }
        return ret;
    }

    public boolean isFileSystemView() {
        return fileSystemView;
    }

    /**
     * In file view key indexes measFiles, so listRecords must have run first; in server view it
     * indexes the server's names array.
     */
    public String getMeasurement(int key, Vector dataVector) {
        String name = null;
        if (dataServerView) {
            name = loadDataServerMeasurement(key, dataVector);
        } else {
            name = loadFileMeasurement(key, dataVector);
        }
        return name;
    }

    /**
     * Only the server view has a next record; in file view this returns null and leaves dataVector
     * untouched.
     */
    public String getNextMeasurement(Vector dataVector) {
        String name = null;
        if (dataServerView) {
            name = loadNextDataServerMeasurement(dataVector);
        }
        return name;
    }


    private String loadNextDataServerMeasurement(Vector dataVector) {
        Vector meas = null;
        String name = null;
        if (DataSourceServer.instance().isAlive()) {
            if (DataSourceServer.instance().hasData()) {
                //get data
                Object d = DataSourceServer.instance().getData();
                if (d != null) {
                    ByteArrayInputStream bois = new ByteArrayInputStream(((TransmissionData) d).getData());
                    FileReaderUtil fru = new FileReaderUtil();
                    meas = (Vector) fru.readMeasurementBatch(bois);
                    name = ((TransmissionData) d).getName();
                    // add data to dataVector
                    if (meas != null && !meas.isEmpty()) {
                        dataVector.addAll(meas);
                    }

                }
            }
        }
        return name;

    }

    private String loadDataServerMeasurement(int key, Vector dataVector) {
        Vector meas = null;
        String name = null;
        if (DataSourceServer.instance().isAlive()) {
            if (DataSourceServer.instance().hasData()) {
                //get data
                if (DataSourceServer.instance().getNamesArray().length > key) {
                    Object d = DataSourceServer.instance().getData(key);
                    if (d != null) {
                        ByteArrayInputStream bois = new ByteArrayInputStream(((TransmissionData) d).getData());
                        FileReaderUtil fru = new FileReaderUtil();
                        meas = (Vector) fru.readMeasurementBatch(bois);
                        name = DataSourceServer.instance().peekName(key);
                        // add data to dataVector
                        if (meas != null && !meas.isEmpty()) {
                            dataVector.addAll(meas);
                        }

                    }
                }
            }
        }
        return name;

    }

    private String loadFileMeasurement(int indx, Vector dataVector) {
        FileReaderUtil fru = new FileReaderUtil();
        Vector meas = null;
        String name = null;
        try {
            // If reading throws, name is never set, so the caller gets null after the error
            // dialog.
            meas = fru.readMesFileGeneral(measFiles[indx]);
            name = measFiles[indx].getName();
            // add data to dataVector
            if (meas != null && !meas.isEmpty()) {
                dataVector.addAll(meas);
            }

        } catch (LordaNoException tfce) {
            String msg[] = new String[4];
            msg[0] = "Problem reading meas file " + measFiles[indx].getName();
            msg[1] = tfce.getMsg();
            msg[2] = tfce.getInfo();
            Handler.instance().popMessage(msg, "Error Reading File", "error");
        }

        return name;
    }

    /**
     * Returns null after showing the error dialog when the file cannot be read.
     */
    public Vector readMesFile(File fileData) {
        FileReaderUtil fru = new FileReaderUtil();
        Vector meas = null;
        try {
            meas = fru.readMesFileGeneral(fileData);
        } catch (LordaNoException tfce) {
            String msg[] = new String[4];
            msg[0] = "Problem reading meas file " + fileData.getName();
            msg[1] = tfce.getMsg();
            msg[2] = tfce.getInfo();
            Handler.instance().popMessage(msg, "Error Reading File", "error");
        }

        return meas;
    }

    public String[] listRecords(boolean freshLook, int sortType) {
        String[] records = null;  // measurement names
       if (dataServerView) {
            if (isDataServerAvailable()) {
                records = getDataServerNames();
            } else {
                // A fresh look stays silent when the server is missing, so only an explicit
                // request warns the user; in both cases null is returned.
                if (!freshLook) {
                    String msg[] = new String[]{"Dataserver is currently not available", "Or it is not configured to to provide data current operation", "Please check data server configuration and try again"};
                    Handler.instance().popMessage(msg, "Data server problem", "warning");
                }
            }
        } else {
            records = listFileRecords(freshLook, sortType);
        }


        return records;
    }


    private String[] getDataServerNames() {
        String[] ret = null;
        // Null when the server holds no data, the same result the caller sees for an unavailable
        // server.
        if (DataSourceServer.instance().hasData()) {
            ret = DataSourceServer.instance().getNamesArray();

        }
        return ret;
    }


    private String[] listFileRecords(boolean freshlook, int sortType) {
        boolean useExisting = false;
        String[] measFilenames = null;
        String currentMesDir = Constants.getBatchMesDirectory();
        // if fresh look - use existing directory info
        if (freshlook) {
            File dir = new File(currentMesDir);
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();


                if (files != null && files.length > 0) {
                    useExisting = true;
                    measFiles = files;
                }
            }
        }

        // This reduces to !useExisting: a forced listing, or a fresh look at a missing or empty
        // directory, both open the directory dialog.
        if (!freshlook ||   // force new listing
                (freshlook && !useExisting)) { // fresh but no data present

            measFiles = Handler.instance().listDirectory(currentMesDir, "Selecting Measurement Files", null);
        }

        if (measFiles != null && measFiles.length > 0) {
            // save current batch measurement directory
            CacheMgr.instance().getCurrentCache().addCacheRecord(Cache.DIRECTORY, "batch_mes_dir", measFiles[0].getParent());
            measFilenames = new String[measFiles.length];
            // Sorting before the names are copied keeps names and measFiles aligned; if the sort
            // orders the files as b.dat, a.dat, then names[1] is a.dat and getMeasurement(1) reads
            // that same file.
            Sorter.sortFiles(measFiles, sortType);
            for (int i = 0; i < measFiles.length; i++) {
                measFilenames[i] = measFiles[i].getName();
            }
        }
        return measFilenames;
    }




}
