/*
 * Writes a CSV-style text report of recipe metrics for a batch run. The constructor creates the
 * output directory if needed, opens simulation/batch/BatchMetricsResult.csv under the working
 * directory and writes a dated header. Each appendToFile call then adds one section, built from
 * the first two columns of a MetricResultsTableModel, and flushes it. closeFile must be called at
 * the end to release the stream; every write goes through the one PrintWriter that openFile sets
 * up.
 */
package lordano.pse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Category;

import lordano.utils.parse.FileReadException;

/**
 *  This class is responsible for keeping track and writing the <code>Metrics for Recipes</code> statistics
 *  generated during a Batch of PSE Matches
 */
public class BatchMetricsWriter
{
    private static Category log = Category.getInstance( BatchMetricsWriter.class );
    private File file;
    private BufferedOutputStream outputStream;
    private PrintWriter writer;
    /**
     * Lines inside each block end with a bare LF on every platform, while println still adds the
     * platform line separator after each whole block.
     */
    private static String newline = "\n";

    public BatchMetricsWriter()
    {
        openFile();
    }

    /**
     *  Create the output file and write its header
     */
    private boolean openFile()
    {
        boolean bRetVal = true;
        // Output directory below the working directory
        String dirName = new StringBuffer().append( System.getProperty( "user.dir" ) )
                .append( File.separator )
                .append( "simulation" )
                .append( File.separator )
                .append( "batch" ).toString();
        File dir = new File( dirName );
        if (!dir.exists())
        {
            // mkdirs also creates "simulation" when it does not exist yet. Opening the file is
            // attempted either way.
            bRetVal = dir.mkdirs();
        }
        file = new File( new StringBuffer().append( dirName )
            .append( File.separator )
            .append( "BatchMetricsResult" ).append( ".csv" ).toString() );

        try
        {
            // FileOutputStream(File) truncates an existing file, so each new writer starts the
            // report over instead of adding to earlier output.
            outputStream = new BufferedOutputStream( new FileOutputStream( file ) );
            writer = new PrintWriter( outputStream );
            writeHeader();
        }
        catch (FileNotFoundException e)
        {
            log.error( "Problem creating file", e );
            bRetVal = false;
        }
        return bRetVal;
    }

    private void writeHeader()
    {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append( newline ).append( "Metrics Results of the Calculation" ).append( newline );
        DateFormat format1 = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL );
        strBuf.append( "Date: " );
        strBuf.append( format1.format( new Date() ) )
                .append( newline ).append( newline );
        writer.println( strBuf.toString() );
    }

    /**
     *  Write the current metric results
     */
    private void writeMetrics( String sTitle, MetricResultsTableModel model )
    {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append( newline ).append( new StringBuffer().append( "Metrics for Recipe: " ).append(sTitle).toString() ).append( newline );
        // Section layout is a blank line, "Metrics for Recipe: <title>", a header row from the
        // names of columns 0 and 1, then one "value,value" row per table row; any further columns
        // are not written.
        strBuf.append( model.getColumnName( 0 ) ).append( "," )
                 .append( model.getColumnName( 1 ) ).append( newline );
        int rowCount = model.getRowCount();
        for( int i=0; i < rowCount; i++ )
        {
            strBuf.append( model.getValueAt( i,0 ) ).append( "," )
                .append( model.getValueAt( i,1 ) ).append( newline );
        }
        writer.println( strBuf.toString() );
    }

    /**
     *  Write the provided metric results to the file
     */
    public boolean appendToFile( String sTitle, MetricResultsTableModel model ) throws FileReadException
    {
        if (file == null)
        {
            // file is assigned in openFile before the stream is opened, so this reopens only when
            // openFile has never run.
            openFile();
        }
        try
        {
            // If opening failed, writer is null; the resulting exception is caught below and
            // rethrown as FileReadException, so the method either returns true or throws.
            writeMetrics( sTitle, model );
            // Flushing after each section puts it on disk even if closeFile is never reached.
            writer.flush();
        }
        catch (Exception e)
        {
            log.error( "Error writing Estimate results to text file", e );
            throw new FileReadException( "Problem Writing Estimate Results to Text File",
                e.getMessage() );
        }
        return true;
    }

    public void closeFile()
    {
        try
        {
            // Errors while closing are only logged and never reach the caller.
            writer.close();
            outputStream.close();
        }
        catch (Exception e)
        {
            log.error( "Error closing file", e );
        }
    }

}
