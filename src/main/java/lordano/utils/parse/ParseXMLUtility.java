package lordano.utils.parse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Loads and saves one XML properties document (such as the PSE recipe file). The document is
 * read from the property-file location, which defaults to the name under the working directory.
 */
public class ParseXMLUtility
{
    private static Category logger = Category.getInstance(ParseXMLUtility.class.getName());

    private String name;
    private String location;
    private Document document;

    public ParseXMLUtility(String name)
    {
        this.name = name;
        location = System.getProperty("user.dir") + File.separator + name;
    }

    public void setPropFileLocation(String path)
    {
        location = path;
        document = null;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The document at the location, read on first use; a missing file gives a new document with
     * an empty root named after the file.
     */
    public Document getDocument()
    {
        if (document == null)
        {
            File file = new File(location);
            try
            {
                if (file.exists())
                    document = new SAXBuilder(false).build(file);
            }
            catch (Exception e)
            {
                logger.error("Problem reading XML file " + location, e);
            }
            if (document == null)
            {
                String root = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
                document = new Document(new Element(root));
            }
        }
        return document;
    }

    /**
     * Writes the document back to the location.
     */
    public boolean saveDocument()
    {
        try
        {
            Writer out = new OutputStreamWriter(new FileOutputStream(location), "UTF-8");
            new XMLOutputter("  ", true).output(getDocument(), out);
            out.close();
        }
        catch (Exception e)
        {
            logger.error("Problem writing XML file " + location, e);
            return false;
        }
        return true;
    }
}
