package lordano.core.Store;

import java.io.Serializable;
import java.io.StringReader;

import org.apache.log4j.Category;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.core.Ellipsometry.FilmStack;

/**
 * A stored calculation recipe: the filmstack and the parameter offsets. The offsets element is
 * kept as XML text, so the record does not depend on the serialised form of JDOM.
 */
public class CalcRecipeData implements Serializable {
  static final long serialVersionUID = 8861729420158063377L;
  private static Category log = Category.getInstance(CalcRecipeData.class.getName());

  private FilmStack filmstack;
  private String offsetsXml;
  private String name;
  private String comment;

  /**
   * Name and comment start as those of the filmstack.
   */
  public CalcRecipeData(FilmStack flm, Element offsets) {
    filmstack = flm;
    if (flm != null) {
      name = flm.getName();
      comment = flm.getComment();
    }
    if (offsets != null) {
      offsetsXml = new XMLOutputter().outputString((Element) offsets.clone());
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public FilmStack getFilmstack() {
    return filmstack;
  }

  /**
   * A fresh element parsed from the stored text; null when there are no offsets.
   */
  public Element getOffsetsData() {
    Element offsets = null;
    if (offsetsXml != null) {
      try {
        offsets = new SAXBuilder(false).build(new StringReader(offsetsXml)).detachRootElement();
      }
      catch (Exception ex) {
        log.error("Problem reading the offsets of recipe " + name, ex);
      }
    }
    return offsets;
  }
}
