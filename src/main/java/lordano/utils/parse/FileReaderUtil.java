package lordano.utils.parse;

import java.io.File;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.utils.Handler;
import lordano.utils.SelectionOptionPane;
import lordano.utils.config.ConfigurationManager;
import lordano.utils.config.TFProperties;

/**
 *  This is utility class to read DATA FILES and 
 *  return Vector of "ElliSpectrum" objects 
 */
public class FileReaderUtil
    implements DataFileParser
{

    /**
     * Constructor
     */
    public FileReaderUtil()
    {
        spectra = null;
    }

    /**
     * checks if selected at menu configuration manager convention 
     * conforms to convention used in data file
     */
    public boolean checkConvention()
    {
        // Relies on formatType as left by the last createParser or readMeasurement(File, int)
        // call. Before any read it is 0, which is RUDOLPH. The method only shows a warning; the
        // caller decides what to do with a false result.
        boolean result = true;
        // BIL and BIL_SDATA are the only types expected under the "BIL" convention, and every
        // other type is expected under any other convention.
        if((formatType != BIL) && (formatType != BIL_SDATA) && TFProperties.General_Convention.equals("BIL"))
        {
            String msg[] = 
            {
                "There seems to be inconsistency between data type " + FileType[formatType], "And selected convention: " + TFProperties.General_Convention, "This data type is normally conforms to Azzam convention", "You may change selected convention in Configuration dialog (Defaults Tab)", 
                "Configuration dialog can be started from the main menu:Configure-Configure Software"
            };
            Handler.instance().popMessage(msg, "Convention warning", "warning");
            result = false;
        } else
        if(((formatType == BIL) || (formatType == BIL_SDATA)) && !TFProperties.General_Convention.equals("BIL"))
        {
            String msg[] = 
            {
                "There seems to be inconsistency between data type " + FileType[formatType], "And selected convention: " + TFProperties.General_Convention, "This data type is normally conforms to BIL convention", "You may change selected convention in Configuration dialog (Defaults Tab)", 
                "Configuration dialog can be started from the main menu:Configure-Configure Software"
            };
            Handler.instance().popMessage(msg, "Convention warning", "warning");
            result = false;
        }
        return result;
    }

    /**
     * Helper method to obtain name appendix extracted from 
     * file name and saved in "nameExtension" member of FileReaderHelper class
     */
    public String getLastNameAppendix()
    {
        String append = null;
        // The appendix is consumed here. The static field is cleared, so a second call returns
        // null until another parse sets it again. The field is shared by all instances.
        if(FileReaderHelper.nameExtension != null)
        {
            append = "$" + FileReaderHelper.nameExtension;
            FileReaderHelper.nameExtension = null;
        }
        return append;
    }

    /**
     * The whole file is read into memory, and parseData then picks the format from the content
     * alone.
     */
    public Object readData(File file)
        throws FileReadException
    {
        String filestr = FileReaderHelper.readFileToString(file);
        return parseData(filestr, file.getPath());
    }

    public Object readData(LineNumberReader reader, String fileName)
        throws FileReadException
    {
        String filestr = FileReaderHelper.readFileToString(reader);
        return parseData(filestr, fileName);
    }

    /**
     * Helper method to create appropriate type of 
     * MesFileParser based on data content
     */
    private ParseMesFile createParser(String filestr, String filePath)
    {
        // The first format whose isValidFormat accepts the content wins. Moving a check can
        // therefore hand a file that several formats accept to a different parser. formatType
        // changes only on a match; with no match it keeps its previous value and null is returned.
        ParseMesFile parser = null;
        if(NanoFilmMesLogParser.isValidFormat(filestr))
        {
            parser = new NanoFilmMesLogVaseParser(filestr);
            formatType = NANOFILM_LOG;
        } else
        if(SopraGESPBase.isValidFormat(filestr))
        {
            parser = new SopraGESPMesFileParser(filestr);
            formatType = SOPRA_GESP;
        } else
        if(WoollamMesFileParser.isValidFormat(filestr))
        {
            parser = new WoollamMesFileParser(filestr);
            formatType = WOOLLAM;
        } else
        if(TFMesFileParser.isValidFormat(filestr))
        {
            parser = new TFMesFileParser(filestr);
            formatType = TFCOMPANION;
        } else
        if(RudolphMesFileParser.isValidFormat(filestr))
        {
            parser = new RudolphMesFileParser(filestr);
            formatType = RUDOLPH;
        } else
        if(SopraMesFileParser.isValidFormat(filestr))
        {
            parser = new SopraMesFileParser(filestr);
            formatType = SOPRA_EG;
        } else
        if(JYMesFileParser.isValidFormat(filestr))
        {
            parser = new JYMesFileParser(filestr);
            formatType = JY;
        } else
        if(SDataPicoScanParser.isValidFormat(filestr))
        {
            parser = new SDataPicoScanParser(filestr);
            formatType = BIL_SDATA;
        } else
        if(BilFileParser.isValidFormat(filestr))
        {
            // BilFileParser is the only parser that receives the path. For stream input it gets
            // NETWORK_SOURCE instead.
            parser = new BilFileParser(filestr, filePath);
            formatType = BIL;
        } else
        if(AmatMapMesParser.isValidFormat(filestr))
        {
            parser = new AmatMapMesParser(filestr);
            formatType = AMAT_MAP_DATA;
        } else
        if(FilmetricsParser.isValidFormat(filestr))
        {
            parser = new FilmetricsParser(filestr);
            formatType = FILMETRICS;
        }
        return parser;
    }

    /**
     * Helper method to read data from file, parse it and return result.
     * @param filestr The whole file as a single String. Should not be null.
     * @param filePath Path to file from which data is obtained (or "network" if 
     * data comes via network call)
     * @return List of parsed measurements. The first measurement is in position 0 and so on.
     * If the data format is not recognized, null is returned
     * @throws FileReadException IF exception thrown during parsing is FileParsingException, 
     * such is converted to FileReadException with same msg
     */
    private Vector parseData(String filestr, String filePath)
    {
        Object mesVector = null;
        Vector batch = null;
        try
        {
            ParseMesFile parser = createParser(filestr, filePath);
            if(parser != null)
                batch = parser.parseMesFile();
            else
                throw new FileReadException("Unsupported Format or Corrupted File ", "FileReaderUtil::readMesFileGeneral");
        }
        catch(FileParsingException fp)
        {
            // Message and info are joined with no separator.
            String msg = fp.getMsg();
            String info = fp.getInfo();
            throw new FileReadException(msg + info, "FileReaderUtil::readMesFileGeneral");
        }
        catch(FileReadException fre)
        {
            // Rethrown unchanged so the generic catch below does not replace its message.
            throw fre;
        }
        catch(Exception ex)
        {
            // Any other failure, including runtime errors inside a parser, becomes the generic
            // message, and the original exception is not kept.
            throw new FileReadException("Unsupported Format or Corrupted File ", "FileReaderUtil::readMesFileGeneral");
        }
        return batch;
    }

    /**
     * Returns the raw list with one ElliSpectrum[] per measurement, without the selection dialog
     * or licence filtering.
     */
    public Vector readMesFileGeneral(File file)
        throws FileReadException
    {
        Object mesVector = null;
        String filestr = FileReaderHelper.readFileToString(file);
        return parseData(filestr, file.getPath());
    }

    /**
     * This is the full interactive path: detect the format, parse, let the user pick measurements,
     * then drop types the licence does not permit. May return null.
     */
    public Object readMeasurement(File file)
        throws FileReadException
    {
        Object res = null;
        List batch = readMesFileGeneral(file);
        res = processMeasurements(batch);
        return res;
    }

    /**
     * reads measurement data stored in String filestr and returns array 
     * of ElliSpectrum  
     * @param filestr string having measurement data
     */
    public Object readMeasurement(String filestr, String filePath)
        throws FileReadException
    {
        Object res = null;
        List batch = parseData(filestr, filePath);
        res = processMeasurements(batch);
        return res;
    }

    /**
     * Helper method to read measurement data from stream
     * Used in network data retrieving
     * @param stream Input stream
     * @return Array of ElliSpectrum objects read from file, which were accepted 
     * by user. May be null, if no measurement data is found or user cancelled.
     * @throws FileReadException information about reading failure
     */
    public Object readMeasurement(InputStream stream)
        throws FileReadException
    {
        // The stream is read completely before parsing, and NETWORK_SOURCE takes the place of a
        // file path.
        Object res = null;
        String filestr = FileReaderHelper.readDataFromStream(stream);
        List batch = parseData(filestr, NETWORK_SOURCE);
        res = processMeasurements(batch);
        return res;
    }

    /**
     * read batch of measurements from an input stream
     * @param stream input stream
     * @return List<ElliSpectrum[]> list of arrays of ElliSpectrum would be returned
     */
    public Object readMeasurementBatch(InputStream stream)
        throws FileReadException
    {
        // Unlike readMeasurement(InputStream), there is no dialog and no permission filter, so the
        // caller gets every measurement.
        Object res = null;
        String filestr = FileReaderHelper.readDataFromStream(stream);
        res = parseData(filestr, NETWORK_SOURCE);
        return res;
    }

    /**
     *  Reads measurement data file (that's pretty universal)
     *  and returns array of ElliSpectrum. If file contains
     *  only one measurement, that method returns it.
     *  If file Contains several measurements, method prompts
     *  user to select measurement to return
     *  @param type type of data format one of the following
     *              {@link #RUDOLPH}, {@link #WOOLLAM}, {@link #SOPRA_EG},
     *              {@link #SOPRA_GESP}, {@link #JY}, {@link #BIL},
     *              {@link #TFCOMPANION}, {@link #NANOFILM_LOG}, {@link #BIL_SDATA}
     * @throws FileReadException Unsupported Format or Corrupted File 
     */
    public ElliSpectrum[] readMeasurement(File file, int type)
        throws FileReadException
    {
        ElliSpectrum res[] = null;
        List mesVector = null;
        // Set before parsing so that checkConvention reflects the requested type even when parsing
        // fails afterwards.
        formatType = type;
        try
        {
            String filestr = FileReaderHelper.readFileToString(file);
            // Case labels are the type constants. BIL_MAP, AMAT_MAP_DATA, FILMETRICS and any other
            // value reach the throw. The cases placed after default are still reached through their
            // own labels.
            switch(type)
            {
            case TFCOMPANION:
                TFMesFileParser tfcparser = new TFMesFileParser(filestr);
                mesVector = tfcparser.parseMesFile();
                break;

            case SOPRA_GESP:
                SopraGESPMesFileParser gespparser = new SopraGESPMesFileParser(filestr);
                mesVector = gespparser.parseMesFile();
                break;

            case WOOLLAM:
                WoollamMesFileParser woollamparser = new WoollamMesFileParser(filestr);
                mesVector = woollamparser.parseMesFile();
                break;

            case RUDOLPH:
                RudolphMesFileParser rudparser = new RudolphMesFileParser(filestr);
                mesVector = rudparser.parseMesFile();
                break;

            case SOPRA_EG:
                SopraMesFileParser egparser = new SopraMesFileParser(filestr);
                mesVector = egparser.parseMesFile();
                break;

            case JY:
                JYMesFileParser jyparser = new JYMesFileParser(filestr);
                mesVector = jyparser.parseMesFile();
                break;

            case BIL:
                BilFileParser bilparser = new BilFileParser(filestr, file.getPath());
                mesVector = bilparser.parseMesFile();
                break;

            case BIL_MAP:
            case AMAT_MAP_DATA:
            default:
                throw new FileReadException("Unsupported Format or Corrupted File ", "FileReaderUtil::readMeasurement");

            case BIL_SDATA:
                SDataPicoScanParser sdparser = new SDataPicoScanParser(filestr);
                mesVector = sdparser.parseMesFile();
                break;

            case NANOFILM_LOG:
                NanoFilmMesLogVaseParser lgparser = new NanoFilmMesLogVaseParser(filestr);
                mesVector = lgparser.parseMesFile();
                break;
            }
            // A null list from the parser gives a null result without any dialog.
            if(mesVector != null)
                res = processMeasurements(mesVector);
        }
        catch(FileParsingException pfe)
        {
            // Each failure is logged here before it is converted or rethrown.
            logger.error("File parsing error", pfe);
            throw new FileReadException(pfe.getMsg() + pfe.getInfo(), "FileReaderUtil::readMeasurement");
        }
        catch(FileReadException fre)
        {
            logger.error("File reading error", fre);
            throw fre;
        }
        catch(Exception ex)
        {
            logger.error("Exception reading measurement data file", ex);
            throw new FileReadException("Unsupported Format or Corrupted File ", "FileReaderUtil::readMeasurement");
        }
        return res;
    }

    /**
     * Helper Methods to process the measurement list 
     * parsed from data file.
     * Prompts useer for selection measurement(s) and 
     * returns parsed data 
     */
    public ElliSpectrum[] processMeasurements(List mesVector)
    {
        // A null or empty list returns null with no dialog. A single measurement is taken without
        // asking the user.
        ElliSpectrum tmp[] = null;
        ElliSpectrum res1[] = null;
        if(mesVector == null || mesVector.isEmpty())
            return res1;
        if(mesVector.size() == 1)
        {
            // For one element, mergeAll returns that element's own array rather than a copy.
            tmp = mergeAll(mesVector);
        } else
        {
            String info[] = 
            {
                "The imported file contains several measurements", "Select a measurement you would like to import"
            };
            // Labels are Meas_0, Meas_1 and so on, so an index returned by the dialog is also the
            // list position that mergeSelected reads.
            String options[] = new String[mesVector.size()];
            for(int i = 0; i < mesVector.size(); i++)
                options[i] = "Meas_" + i;

            int mes_num[] = SelectionOptionPane.showMultipleDialog("Measurement Selection", info, options);
            // A null selection counts as cancel, and the method returns null.
            if(mes_num != null)
                tmp = mergeSelected(mesVector, mes_num);
        }
        if(tmp != null)
            res1 = filterPermitted(tmp);
        return res1;
    }

    /**
     * Merges data that was selected by user into one array
     * @param mesVector Vector of arrays of {@link ElliSpectrum} objects created from parsed file. IT is supposed that it is not null or empty.
     * @param mes_num Array with numbers for measurements to merge (merge order 
     * would be preserved)
     * @return Array of {@link ElliSpectrum} with all parsed records (excluding thos not included in numbers array).
     */
    private ElliSpectrum[] mergeSelected(List mesVector, int mes_num[])
    {
        // Two passes: the first sums the lengths, the second copies in the order given by mes_num.
        // Example: arrays of 3 and 5 spectra with mes_num {1, 0} give 8 spectra, with the 5 first.
        // A repeated index copies that measurement twice, and an empty selection gives a
        // zero-length array.
        int count = 0;
        for(int i = 0; i < mes_num.length; i++)
        {
            ElliSpectrum tmp[] = (ElliSpectrum[])mesVector.get(mes_num[i]);
            count += tmp.length;
        }

        ElliSpectrum res[] = new ElliSpectrum[count];
        count = 0;
        for(int i = 0; i < mes_num.length; i++)
        {
            ElliSpectrum tmp[] = (ElliSpectrum[])mesVector.get(mes_num[i]);
            System.arraycopy(tmp, 0, res, count, tmp.length);
            count += tmp.length;
        }

        return res;
    }

    /**
     * Merges all parsed measurements into one array
     */
    private ElliSpectrum[] mergeAll(List mesVector)
    {
        // With one element, the stored array itself is returned and nothing is logged. An empty
        // list yields a zero-length array.
        int length = mesVector.size();
        ElliSpectrum tmp[] = null;
        if(length == 1)
            return (ElliSpectrum[])mesVector.get(0);
        int count = 0;
        for(int i = 0; i < length; i++)
        {
            tmp = (ElliSpectrum[])mesVector.get(i);
            count += tmp.length;
        }

        ElliSpectrum res[] = new ElliSpectrum[count];
        count = 0;
        for(int i = 0; i < length; i++)
        {
            tmp = (ElliSpectrum[])mesVector.get(i);
            for(int j = 0; j < tmp.length; j++)
            {
                res[count] = tmp[j];
                count++;
            }

        }

        logger.info("Data consolidation is done");
        return res;
    }

    /**
     * Filter input data according to current ConfigurationManager
     * Objects of not permitted by configuration manager type are 
     * not returned
     * @param tmp spectra to filter
     * @return permitted spectra, or null if none of them is permitted
     */
    private ElliSpectrum[] filterPermitted(ElliSpectrum tmp[])
    {
        // Otherwise a new array holds the permitted spectra in their original order, or null if
        // none pass.
        ElliSpectrum tmp1[] = null;
        int licence = ConfigurationManager.instance().getCapabilityType();
        // capability type 2 permits all spectra types
        if(licence == 2)
            tmp1 = tmp;
        else
        {
            int count = 0;
            int len = tmp.length;
            // Sized for the case where every spectrum passes, then trimmed to count. For example,
            // 4 spectra with 3 permitted give a 3-element array.
            ElliSpectrum tmp2[] = new ElliSpectrum[len];
            for(int i = 0; i < len; i++)
                if(ConfigurationManager.instance().isPermittedSpectraType(tmp[i].m_valueType))
                {
                    tmp2[count] = tmp[i];
                    count++;
                }

            if(count > 0)
            {
                tmp1 = new ElliSpectrum[count];
                System.arraycopy(tmp2, 0, tmp1, 0, count);
            }
            if(count == 0)
            {
                // licence is used as an index into Capability_Type. A zero-length input also ends
                // up here and shows this warning.
                String msg[] = 
                {
                    "You are permitted to load only data of type: " + ConfigurationManager.Capability_Type[licence], "Spectral data you have selected to load", "Is not of this type", "Please check with administrator who created this account", 
                    "You may need to upgrade your license"
                };
                Handler.instance().popMessage(msg, "Data type NOT permitted", "warning");
            } else
            if(count < tmp.length)
            {
                String msg[] = 
                {
                    "You are permitted to load only data of type: " + ConfigurationManager.Capability_Type[licence], "Some of Spectral data you have selected to load", "Is not of this type. Only part of the data is loaded", "Please check with administrator who created this account", 
                    "You may need to upgrade your license"
                };
                Handler.instance().popMessage(msg, "Data partially loaded", "warning");
            }
        }
        return tmp1;
    }

    /**
     * Manual check: reads a Rudolph batch file under the working directory and prints how many
     * measurements it holds.
     */
    public static void main(String args[])
    {
        String path = System.getProperty("user.dir") + File.separator + "measurement" + File.separator + "Rudolph_batch" + File.separator + "12041545.mes";
        System.out.println("File location= " + path);
        FileReaderUtil fr = new FileReaderUtil();
        try
        {
            List v = fr.readMesFileGeneral(new File(path));
            System.out.println("Successfully read batch file");
            System.out.println("File contains " + v.size() + "  measurements");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * These values are indexes into FileType and also the case labels in the switch of
     * readMeasurement(File, int).
     */
    public static final int RUDOLPH = 0;
    public static final int WOOLLAM = 1;
    public static final int SOPRA_EG = 2;
    public static final int SOPRA_GESP = 3;
    public static final int JY = 4;
    public static final int BIL = 5;
    public static final int TFCOMPANION = 6;
    public static final int BIL_MAP = 7;
    public static final int NANOFILM_LOG = 8;
    public static final int BIL_SDATA = 9;
    public static final int AMAT_MAP_DATA = 10;
    public static final int FILMETRICS = 11;
    public static final String FileType[] = {
        "Rudolph", "Woollam", "SOPRA EG", "SOPRA GESP", "Jobin-Yvon", "Beaglehole", "TFCompanion", "Beaglehole_Map_File", "Nanofilm_Log_File", "Beaglehole_Sdata", 
        "Amat_map", "Filmetrics"
    };
    /**
     * Used as the file path when data comes from a stream.
     */
    public static final String NETWORK_SOURCE = "network";
    private static Category logger = Category.getInstance("lordano.utils.FileReaderUtil");
    private ElliSpectrum spectra[];
    private int formatType;

}
