package lordano.core.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Material;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * XML export and import of materials and filmstacks. A material is written as
 * TFC_Material_Export around the material element; a filmstack as TFC_Filmstack_Export around a
 * filmstack element with name, comment, ambient and substrate materials and its layers from the
 * substrate up.
 */
public class ExportImportObject {
  private static Category log = Category.getInstance(ExportImportObject.class.getName());

  public static final String MATERIAL_TYPE = "Material";
  public static final String FILMSTACK_TYPE = "Filmstack";
  public static final String MATERIAL_ROOT = "TFC_Material_Export";
  public static final String FILMSTACK_ROOT = "TFC_Filmstack_Export";
  private static final String FILMSTACK_TAG = "filmstack";
  private static final String AMBIENT_TAG = "ambient";
  private static final String SUBSTRATE_TAG = "substrate";
  private static final String LAYERS_TAG = "layers";
  private static final String LAYER_TYPE_TAG = "layer_type";

  public ExportImportObject() {
  }

  /**
   * The XML text of the object, or null for an unknown type or a failure.
   */
  public String exportXMLObject(String type, Object obj) {
    String xml = null;
    try {
      Element root = null;
      if (MATERIAL_TYPE.equals(type)) {
        root = new Element(MATERIAL_ROOT);
        root.addContent(((Material) obj).exportXML());
      }
      else if (FILMSTACK_TYPE.equals(type)) {
        root = new Element(FILMSTACK_ROOT);
        root.addContent(exportFilmstack((FilmStack) obj));
      }
      if (root != null) {
        xml = new XMLOutputter("  ", true).outputString(new Document(root));
      }
    }
    catch (Exception ex) {
      log.error("Problem exporting " + type + " to XML", ex);
    }
    return xml;
  }

  private Element exportFilmstack(FilmStack flm) {
    Element flmEl = new Element(FILMSTACK_TAG);
    flmEl.addContent(new Element(Material.NAME_TAG).setText(flm.getName()));
    flmEl.addContent(new Element(Material.COMMENT_TAG).setText(flm.getComment()));
    flmEl.addContent(new Element(AMBIENT_TAG).addContent(flm.getAmbient().exportXML()));
    flmEl.addContent(new Element(SUBSTRATE_TAG).addContent(flm.getSubstrate().exportXML()));
    Element layers = new Element(LAYERS_TAG);
    for (int i = 0; i < flm.getNumLayers(); i++) {
      layers.addContent(flm.getLayer(i).exportXML());
    }
    flmEl.addContent(layers);
    return flmEl;
  }

  /**
   * Asks for the file (the default name gets an .xml extension) and writes the text in UTF-8.
   * False when no file is chosen or writing fails.
   */
  public boolean exportToFile(String xml, String defaultName) {
    String name = defaultName;
    if (!name.toLowerCase().endsWith(".xml")) {
      name = name + ".xml";
    }
    File target = Handler.instance().saveFile(null, "Select Location to Save", name);
    if (target == null) {
      return false;
    }
    try {
      Writer out = new OutputStreamWriter(new FileOutputStream(target), "UTF-8");
      out.write(xml);
      out.close();
    }
    catch (Exception ex) {
      log.error("Problem writing " + target.getPath(), ex);
      return false;
    }
    return true;
  }

  /**
   * Rebuilds a Material or FilmStack from an export root, or from a bare material or filmstack
   * element. Null when the element is neither.
   */
  public Object importXMLObject(Element root) throws Exception {
    Element el = root;
    if (MATERIAL_ROOT.equals(root.getName())) {
      el = root.getChild(Material.MATERIAL_TAG);
    }
    else if (FILMSTACK_ROOT.equals(root.getName())) {
      el = root.getChild(FILMSTACK_TAG);
    }
    Object obj = null;
    if (el != null && Material.MATERIAL_TAG.equals(el.getName())) {
      obj = importMaterial(el);
    }
    else if (el != null && FILMSTACK_TAG.equals(el.getName())) {
      obj = importFilmstack(el);
    }
    return obj;
  }

  /**
   * The material class is named by the first material_type child.
   */
  public static Material importMaterial(Element matEl) throws Exception {
    String type = matEl.getChildTextTrim(Material.MATERIAL_TYPE_TAG);
    Material mat = (Material) Class.forName(type).newInstance();
    if (!mat.importXML(matEl)) {
      throw new Exception("Problem importing material " + mat.getName());
    }
    return mat;
  }

  private FilmStack importFilmstack(Element flmEl) throws Exception {
    Material ambient = importMaterial(flmEl.getChild(AMBIENT_TAG).getChild(Material.MATERIAL_TAG));
    Material substrate = importMaterial(flmEl.getChild(SUBSTRATE_TAG).getChild(
        Material.MATERIAL_TAG));
    FilmStack flm = new FilmStack(ambient, substrate);
    flm.setName(flmEl.getChildTextTrim(Material.NAME_TAG));
    flm.setComment(flmEl.getChildText(Material.COMMENT_TAG));
    Element layers = flmEl.getChild(LAYERS_TAG);
    if (layers != null) {
      List list = layers.getChildren();
      for (Iterator it = list.iterator(); it.hasNext(); ) {
        Element layerEl = (Element) it.next();
        String type = layerEl.getChildTextTrim(LAYER_TYPE_TAG);
        if (type.indexOf('.') == -1) {
          type = "lordano.core.Ellipsometry." + type;
        }
        Layer layer = (Layer) UtilsLeo.getInstanceFull(type);
        if (layer == null || !layer.importXML(layerEl)) {
          throw new Exception("Problem importing layer " + type);
        }
        flm.addLayer(layer);
      }
    }
    return flm;
  }
}
