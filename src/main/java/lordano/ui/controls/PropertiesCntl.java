package lordano.ui.controls;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;

/**
 * Controller of the configuration dialog. It holds the configuration document (TFProperties),
 * three local caches of templates that are edited but not yet written into the document
 * (10 = measurement templates, 20 = material templates, 50 = simulation templates), the
 * name/error pairs of the spectrum being edited, and one element under construction (the builder).
 *
 * @see lordano.ui.dialog.PropertiesDialog
 */
public class PropertiesCntl
{
  private static Category logger = Category.getInstance("lordano.ui.controls.PropertiesCntl");

  /**
   * Holds the element under construction until it is cached, added to the document or deleted.
   */
  public static class ElementBuilder
  {
    private Element element;

    public Element getElement()
    {
      return element;
    }
  }

  private TFProperties m_props;
  private HashMap m_caches = new HashMap();
  private HashMap m_specVar = new HashMap();
  private ElementBuilder m_builder = new ElementBuilder();

  public PropertiesCntl()
  {
    m_props = TFPropMgr.instance().getConfig(null);
    m_caches.put(new Integer(10), new HashMap());
    m_caches.put(new Integer(20), new HashMap());
    m_caches.put(new Integer(50), new HashMap());
  }

  public TFProperties getProperties()
  {
    return m_props;
  }

  /**
   * Returns the cache of the given kind (10, 20 or 50), template name to template element.
   */
  public HashMap getLocalCache(int type)
  {
    return (HashMap) m_caches.get(new Integer(type));
  }

  /**
   * Name to error text of the parameters of the spectrum being edited.
   */
  public HashMap getSpecVar()
  {
    return m_specVar;
  }

  public ElementBuilder getBuilder()
  {
    return m_builder;
  }

  /**
   * Starts a new builder element named tag. With a childName the element gets one child of that
   * name holding childText, e.g. ("template","name","T1") gives template/name = T1.
   */
  public Element createElement(String tag, String childName, String childText)
  {
    Element element = new Element(tag);
    if (childName != null)
      element.addContent(new Element(childName).addContent(childText));
    m_builder.element = element;
    return element;
  }

  public void deleteElement()
  {
    m_builder.element = null;
  }

  /**
   * Adds the builder element to the document under path (null = the root) and ends it.
   */
  public void addLocalToDoc(String path)
  {
    if (m_builder.element == null)
      return;
    m_props.addElement(path, m_builder.element);
    logger.debug("Element " + m_builder.element.getName() + " is added to the configuration");
    deleteElement();
  }

  /**
   * Writes every template of the cache into its section of the document, replacing a stored
   * template of the same name, and empties the cache.
   */
  public void addCacheToDoc(int type)
  {
    String path = getCachePath(type);
    Element parent = m_props.getContentElement(path);
    if (parent == null)
      parent = m_props.addElement(null, new Element(path.substring(0, path.length() - 1)));
    HashMap cache = getLocalCache(type);
    for (Iterator it = cache.values().iterator(); it.hasNext();)
    {
      Element template = (Element) it.next();
      String name = template.getChildText("name");
      m_props.removeNamedElement(parent, "template", "name", name);
      parent.addContent((Element) template.clone());
      logger.debug("Template " + name + " is added to " + path);
    }
    cache.clear();
  }

  public void cleanLocalCache(int type)
  {
    getLocalCache(type).clear();
  }

  public void cleanAllCache()
  {
    for (Iterator it = m_caches.values().iterator(); it.hasNext();)
      ((HashMap) it.next()).clear();
    m_specVar.clear();
  }

  /**
   * Reads the configuration file again; unsaved changes of the document are lost.
   */
  public void reloadProp()
  {
    m_props = TFPropMgr.instance().getReloadConfig(null);
  }

  /**
   * Returns the element under path whose field equals value: a cached template first, then the
   * document's one, or null.
   */
  public Element getElement(String path, String tag, String field, String value)
  {
    int type = getCacheType(path);
    if (type != 0)
    {
      for (Iterator it = getLocalCache(type).values().iterator(); it.hasNext();)
      {
        Element el = (Element) it.next();
        if (tag.equals(el.getName()) && value != null && value.equals(el.getChildText(field)))
          return el;
      }
    }
    try
    {
      return m_props.getNamedElement(path, tag, field, value);
    }
    catch (Exception e)
    {
      // no such section in the document
      logger.debug("getElement: " + path + " " + e);
      return null;
    }
  }

  private static String getCachePath(int type)
  {
    switch (type)
    {
      case 10:
        return "measurement_templates:";
      case 20:
        return "material_templates:";
      default:
        return "simulation_templates:";
    }
  }

  private static int getCacheType(String path)
  {
    if (path == null)
      return 0;
    if (path.startsWith("measurement_templates"))
      return 10;
    if (path.startsWith("material_templates"))
      return 20;
    if (path.startsWith("simulation_templates"))
      return 50;
    return 0;
  }
}
