/*
 * Reads a filmstack either as exported XML or as a one-line script. readData(File) opens a reader
 * and delegates to readData(reader, name). That method reads the whole text and chooses the form
 * by its first character. Only read failures throw FileReadException: parse failures are logged
 * and give null. A filmstack without a name takes one derived from the file name.
 */
package lordano.utils.parse;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.jdom.input.SAXBuilder;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Store.ExportImportObject;

/**
 * Reads a filmstack exported as XML by ExportImportObject, or a one-line filmstack script such as
 * "Ambient:Void.mat/30AlN/500SiO2/Si" built from the materials in the store.
 */
public class FilmstackParser implements DataFileParser
{
    private static Category logger = Category.getInstance(FilmstackParser.class.getName());

    public FilmstackParser()
    {
    }

    public Object readData(File file) throws FileReadException
    {
        LineNumberReader reader = null;
        try
        {
            // The finally block closes the reader whether or not parsing throws.
            reader = new LineNumberReader(new FileReader(file));
            return readData(reader, file.getName());
        }
        catch (IOException e)
        {
            throw new FileReadException("Cannot read filmstack file " + file.getPath(),
                                        "FilmstackParser::readData");
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Null when the content is neither form or does not give a filmstack.
     */
    public Object readData(LineNumberReader reader, String name) throws FileReadException
    {
        StringBuffer text = new StringBuffer();
        try
        {
            String line;
            // Lines are rejoined with '\n' so that the one-line test for scripts can detect
            // multi-line text.
            while ((line = reader.readLine()) != null)
                text.append(line).append('\n');
        }
        catch (IOException e)
        {
            throw new FileReadException("Cannot read filmstack " + name,
                                        "FilmstackParser::readData");
        }
        String content = text.toString().trim();
        FilmStack flm = null;
        try
        {
            // XML whose root imports as anything other than a FilmStack gives null.
            if (content.startsWith("<"))
            {
                Object obj = new ExportImportObject().importXMLObject(
                    new SAXBuilder(false).build(new StringReader(content)).getRootElement());
                if (obj instanceof FilmStack)
                    flm = (FilmStack) obj;
            }
            else if (content.length() > 0 && content.indexOf('\n') == -1)
            {
                // Only non-empty text of a single line is taken as a script; multi-line text that
                // is not XML gives null.
                flm = new FilmstackScriptParser().createFilmstack(content);
            }
        }
        catch (Exception e)
        {
            // Any exception from XML building, import or script parsing is logged, and null is
            // returned instead of propagating it.
            logger.error("Problem reading filmstack " + name, e);
            flm = null;
        }
        // Both forms may yield an unnamed filmstack; the name then comes from the record or file
        // name.
        if (flm != null && StringUtils.isBlank(flm.getName()))
            flm.setName(FileReaderHelper.getName(name));
        return flm;
    }
}
