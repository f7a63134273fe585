package lordano.core.Ellipsometry;

import java.io.Serializable;

import org.jdom.Element;

// config of ellipsometer sytem, including type,
// polarizer, analyzer parameters, and Retarder object
public class ElliSystemConfig implements Serializable {
	// for serialization
	static final long serialVersionUID = 1762485943001897903L;

    // the system types supported
    public static final int RAE = 0;  // Rotating Analyzer Ellipsometer
    /**
     * Type codes double as indices into SYSTEMS. RA_SYSTEMS lists only the first two, so codes 0
     * and 1 index it the same way.
     */
    public static final int RPE = 1;  // Rotating Polarizer Ellipsometer
    public static final int RCE = 2;  // Rotating Compensator Ellipsometer
    public static final String[] SYSTEMS = {"RAE", "RPE", "RCE"};   // labels
    public static final String[] RA_SYSTEMS = {"RAE", "RPE"};       // subset

    // contents: type, polarizer, analyer, retarder
    Retarder m_retarder;   // retarder [compensator]
    /**
     * Angles are stored as given, and no unit conversion happens here.
     */
    private double m_polarizerAngle;   // polarizer angle
    private double m_analyzerAngle;    // analyzer angle
    private int m_type;             // the system type

    // default constructor, initializes type to RAE
    public ElliSystemConfig() {
        this(RAE);
    }

    // constructor to set type
    public ElliSystemConfig(final int t) {
        // The type is not range-checked against SYSTEMS.
        setType(t);
        m_polarizerAngle = 0;
        m_analyzerAngle = 0;
    }

    // set the Retarder object for this system
    public void setRetarder(final Retarder rptr) {
        m_retarder = rptr;
    }

    // get the Retarder object
    public Retarder getRetarder() {
        return m_retarder;
    }

    // get the polarizer angle
    public double getPolarizer() {
        return m_polarizerAngle;
    }

    // set the polarizer angle
    public void setPolarizer(final double angle) {
        m_polarizerAngle = angle;
    }

    // get the analyzer angle
    public double getAnalyzer() {
        return m_analyzerAngle;
    }

    // set the analyzer angle
    public void setAnalyzer(final double angle) {
        m_analyzerAngle = angle;
    }

    // get the system type
    public int getType() {
        return m_type;
    }

    // set the system type
    public void setType(final int t) {
        m_type = t;
    }

    // save the parameters to XML Element
    public Element exportXML() {
        Element e = new Element("ElliSystemConfig");

        // The type is written as its integer code, not as its label.
        e.addContent(new Element("type").setText(String.valueOf(m_type)));
        e.addContent(new Element("polarizer").setText(String.valueOf(m_polarizerAngle)));
        e.addContent(new Element("analyzer").setText(String.valueOf(m_analyzerAngle)));
       
        // The retarder element appears only when one is set, so readers must accept its absence.
        if (m_retarder != null)
            e.addContent(m_retarder.exportXML());

        return e;
    }
}// end class ElliSystemConfig
