/*
 * Edits the identification of a measurement in eight text fields, laid out as two label-field
 * pairs per row, and converts them to and from an attribute element that has child elements plus a
 * nested location holding X and Y. getXMLProperties writes the form out, and setXMLProperties
 * reads back either an element or its text. validateInput checks the form before use. X and Y
 * start at 0.0 and fall back to 0.0 when an element has no location.
 */
package lordano.ui.dialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.StringReader;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Category;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import lordano.utils.Constants;
import lordano.utils.Handler;

/**
 * "Wafer ID" form of the measured data: the fields of ElliSpectrum.SpecAttribution (wafer ID,
 * lot, operator, date, spectrum name, X/Y location, comment). The XML is the &lt;attribute&gt;
 * element of SpecAttribution.exportXML; the wafer ID is the key of a saved measurement.
 */
public class WaferIDPanel extends JPanel {
  private static Category logger = Category.getInstance(
      "lordano.ui.dialog.WaferIDPanel");

  private JTextField tf_waferId;
  private JTextField tf_lot;
  private JTextField tf_operator;
  private JTextField tf_date;
  private JTextField tf_specName;
  private JTextField tf_x;
  private JTextField tf_y;
  private JTextField tf_comment;

  public WaferIDPanel() {
    super(true);
    buildUi();
  }

  private void buildUi() {
    setBorder(Constants.getBorder(Constants.LINE_BORDER, ""));
    GridBagLayout gbl = new GridBagLayout();
    setLayout(gbl);
    // One constraints object is reused for every cell: addField overwrites position and weight
    // before each use, while anchor, fill and insets stay shared.
    GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0);
    tf_waferId = addField(gbl, gbc, 0, 0, "Wafer ID", "Wafer identification (required)");
    tf_lot = addField(gbl, gbc, 2, 0, "Lot", "Lot of the wafer");
    tf_operator = addField(gbl, gbc, 0, 1, "Operator", "Who measured");
    tf_date = addField(gbl, gbc, 2, 1, "Date", "Date of the measurement");
    tf_specName = addField(gbl, gbc, 0, 2, "Spectrum", "Name of the spectrum");
    tf_x = addField(gbl, gbc, 2, 2, "X", "X location on the wafer");
    tf_y = addField(gbl, gbc, 0, 3, "Y", "Y location on the wafer");
    tf_comment = addField(gbl, gbc, 2, 3, "Comment", "Comment of the measurement");
    tf_x.setText("0.0");
    tf_y.setText("0.0");
  }

  private JTextField addField(GridBagLayout gbl, GridBagConstraints gbc, int x, int y,
                              String label, String tip) {
    JLabel lbl = new JLabel(label);
    gbc.gridx = x;
    gbc.gridy = y;
    // Labels get no extra width and fields take all of it, so resizing widens only the field
    // columns.
    gbc.weightx = 0.0;
    gbl.setConstraints(lbl, gbc);
    add(lbl);
    JTextField tf = Handler.instance().createTextField("", 90, 20, new String[] {tip});
    gbc.gridx = x + 1;
    gbc.weightx = 1.0;
    gbl.setConstraints(tf, gbc);
    add(tf);
    return tf;
  }

  /** True when a wafer ID is given and the location is numeric. */
  public boolean validateInput() {
    if (tf_waferId.getText().trim().length() == 0)
      return false;
    // X and Y must both parse as numbers; for example, "1,5" passes because the comma is read as a
    // decimal point, while an empty field fails.
    return isNumber(tf_x.getText()) && isNumber(tf_y.getText());
  }

  private static boolean isNumber(String s) {
    try {
      Double.parseDouble(s.trim().replace(',', '.'));
      return true;
    }
    catch (NumberFormatException nfe) {
      return false;
    }
  }

  /** The wafer ID: the name of the measurement record. */
  public String getID() {
    return tf_waferId.getText().trim();
  }

  public String getComment() {
    return tf_comment.getText();
  }

  /** The form as the text of an &lt;attribute&gt; element. */
  public String getXMLProperties() {
    Element el = new Element("attribute");
    el.addContent(new Element("comment").setText(tf_comment.getText()));
    el.addContent(new Element("date").setText(tf_date.getText()));
    el.addContent(new Element("operator").setText(tf_operator.getText()));
    // Wafer ID and location are trimmed; the other fields are written as typed.
    el.addContent(new Element("waferid").setText(tf_waferId.getText().trim()));
    el.addContent(new Element("lot").setText(tf_lot.getText()));
    el.addContent(new Element("specName").setText(tf_specName.getText()));
    Element location = new Element("location");
    location.addContent(new Element("X").setText(tf_x.getText().trim()));
    location.addContent(new Element("Y").setText(tf_y.getText().trim()));
    el.addContent(location);
    // XMLOutputter.outputString on an element gives that element alone, with no XML declaration.
    return new XMLOutputter().outputString(el);
  }

  /** Fills the form from an &lt;attribute&gt; element; null clears nothing. */
  public void setXMLProperties(Element el) {
    if (el == null)
      return;
    // A missing child becomes an empty field, so every field is overwritten rather than kept.
    tf_comment.setText(text(el, "comment"));
    tf_date.setText(text(el, "date"));
    tf_operator.setText(text(el, "operator"));
    tf_waferId.setText(text(el, "waferid"));
    tf_lot.setText(text(el, "lot"));
    tf_specName.setText(text(el, "specName"));
    Element location = el.getChild("location");
    // Without a location element both coordinates reset to 0.0; with one, a missing X or Y becomes
    // empty, which validateInput then rejects.
    tf_x.setText(location == null ? "0.0" : text(location, "X"));
    tf_y.setText(location == null ? "0.0" : text(location, "Y"));
  }

  /** Fills the form from the text of an &lt;attribute&gt; element (as stored with a measurement). */
  public void setXMLProperties(String xml) {
    if (xml == null)
      return;
    try {
      // The parser does not validate, and external entities are turned off, so the text is parsed
      // without loading outside resources.
      SAXBuilder builder = new SAXBuilder(false);
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      setXMLProperties(builder.build(new StringReader(xml)).getRootElement());
    }
    catch (Exception ex) {
      logger.error("Problem reading measurement ID", ex);
    }
  }

  private static String text(Element el, String child) {
    // getChildTextTrim gives null for a missing child, which is mapped to empty text.
    String s = el.getChildTextTrim(child);
    return s == null ? "" : s;
  }
}
