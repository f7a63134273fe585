/*
 * Lists and reads measurements from one of three views picked by setView: the measurement
 * database, the data server, or the file system, which is the default. listRecords returns the
 * record names of the current view, and getMeasurement then reads one named record and appends its
 * spectra to a caller's Vector. In the file-system view getMeasurement searches only the files
 * captured by the last listRecords call, so listRecords must run first, and a chooser selection
 * changed later is not seen until listRecords runs again. Reader errors are shown as a message and
 * reported as false.
 */
package lordano.ui.controls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Vector;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Store.DbManager;
import lordano.core.Store.MeasurementData;
import lordano.io.DataSourceServer;
import lordano.io.TransmissionData;
import lordano.utils.Handler;
import lordano.utils.InternalFileChooser;
import lordano.utils.LordaNoException;
import lordano.utils.parse.FileReaderUtil;

/**
 * Where measurements come from: the file system (an embedded file chooser), the measurement
 * database, or the data server. A sibling of BatchDataSource with the database as third source.
 */
public class TFCDataSource {
    public static final String FILESYSTEM = "Filesystem";
    public static final String DATABASE = "Database";
    public static final String DATASERVER = "Dataserver";

    /**
     * Index into DataSourceServer.DESTINATION_OPTIONS; a value outside that array makes
     * isDataServerAvailable throw ArrayIndexOutOfBoundsException.
     */
    private int m_type;
    /**
     * Any view string other than DATABASE or DATASERVER takes the file-system branch in both
     * listRecords and getMeasurement.
     */
    private String m_view = FILESYSTEM;
    private InternalFileChooser m_chooser;
    private File[] m_files;

    /**
     * @param type index of the data server destination (DataSourceServer.DESTINATION_OPTIONS) read
     */
    public TFCDataSource(int type) {
        m_type = type;
    }

    public void setFileChooser(InternalFileChooser chooser) {
        m_chooser = chooser;
    }

    public boolean isDataServerAvailable() {
        // The server counts only when it is alive and its destination string equals the option
        // chosen by m_type.
        return DataSourceServer.instance().isAlive() && DataSourceServer.instance().getDestination()
                .equals(DataSourceServer.DESTINATION_OPTIONS[m_type]);
    }

    public void setView(String view) {
        m_view = view;
    }

    /**
     * @return the names of the records of the current view, or null when there are none
     */
    public String[] listRecords(boolean freshLook) {
        if (DATABASE.equals(m_view)) {
            return DbManager.instance().getItems("Measurement", null);
        }
        if (DATASERVER.equals(m_view)) {
            return isDataServerAvailable() ? DataSourceServer.instance().getNamesArray() : null;
        }
        if (m_chooser == null) {
            return null;
        }
        // Taking the selection here fixes the set of files that later getMeasurement calls will
        // search.
        m_files = m_chooser.getSelectedFiles();
        if (m_files == null || m_files.length == 0) {
            return null;
        }
        String[] names = new String[m_files.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = m_files[i].getName();
        }
        return names;
    }

    /**
     * Adds the ElliSpectrum[] of the named record to out.
     * @return true when something was read
     */
    public boolean getMeasurement(String name, Vector out) {
        // Success is judged by the growth of out, e.g. out holds 2 items, a file adds 3, 5 > 2
        // gives true; a reader that returns an empty Vector therefore counts as nothing read.
        int before = out.size();
        FileReaderUtil fru = new FileReaderUtil();
        try {
            if (DATABASE.equals(m_view)) {
                MeasurementData data = (MeasurementData) DbManager.instance().getItem("Measurement", name);
                // A record missing from the database gives null data, so nothing is added and no
                // message is shown.
                ElliSpectrum[] spectra = data == null ? null : fru.processMeasurements(data.getData());
                if (spectra != null) {
                    out.add(spectra);
                }
            } else if (DATASERVER.equals(m_view)) {
                String[] names = DataSourceServer.instance().getNamesArray();
                for (int i = 0; names != null && i < names.length; i++) {
                    // Only the first matching name is read, and getData is called with that name's
                    // index in the array.
                    if (names[i].equals(name)) {
                        TransmissionData d = (TransmissionData) DataSourceServer.instance().getData(i);
                        Vector meas = (Vector) fru.readMeasurementBatch(new ByteArrayInputStream(d.getData()));
                        if (meas != null) {
                            out.addAll(meas);
                        }
                        break;
                    }
                }
            } else if (m_files != null) {
                // There is no break here, so every selected file with that name, e.g. same-named
                // files from two directories, is read and appended.
                for (int i = 0; i < m_files.length; i++) {
                    if (m_files[i].getName().equals(name)) {
                        Vector meas = fru.readMesFileGeneral(m_files[i]);
                        if (meas != null) {
                            out.addAll(meas);
                        }
                    }
                }
            }
        } catch (LordaNoException e) {
            // Only LordaNoException is caught; the return value below still reports any items
            // added before the failure.
            Handler.instance().popMessage(new String[]{"Problem reading measurement " + name,
                    e.getMsg(), e.getInfo()}, "Error Reading File", "error");
        }
        return out.size() > before;
    }
}
