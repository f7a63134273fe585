/*
 * Holds one optical spectrum as an ordered list of rows, each pairing a swept variable with a
 * measured value object, a two-entry weight and standard deviation, a time and a selection flag,
 * all taken under one fixed condition kept in m_fixedVarValue. Rows arrive through loadPoints from
 * ElliPt lists, through setMeasurementToSpec from raw arrays plus an XML measurement description,
 * through importXML, or one at a time through addPoint and setPoint. They leave through getData
 * and getSyntheticData, which turn each selected row into one or more fit points, and through
 * exportXML. Per-index and bulk setters edit selection, weight and sd, and these decide what the
 * output methods emit. The lazily built fixed and offset Parameter objects are transient and are
 * attached to every ElliPt that getData emits once marked for calculation.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.Statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.pse.SyntheticPoint;
import lordano.utils.TFArrayList;
import lordano.utils.UtilsLeo;

/**
 * Cloneable and Serializable: clone deep-copies the rows, the fixed value, the select list and the
 * attribute, while the transient fit parameters are dropped by serialization and must be built
 * again through their getters afterwards.
 */
public class ElliSpectrum implements Cloneable, Serializable {
    static final long serialVersionUID = 7261174640519288123L;
    /**
     * The label constants reuse the texts held by ElliDerivConstants, so comparisons against
     * m_valueType here, in setMeasurementToSpec and in Row.exportXML all use the same strings;
     * COMPLETE_ELLIPSOMETRY and XY are the only value labels defined literally in this class.
     */
    public static final String ELLIPSOMETRY = ElliDerivConstants.ELLIPS_LBL;
    public static final String COMPLETE_ELLIPSOMETRY = "Complete Ellipsometry";
    public static final String XY = "XY";
    public static final String DELTA = ElliDerivConstants.Label[6];
    public static final String PSI = ElliDerivConstants.Label[7];
    public static final String COSDELTA = ElliDerivConstants.Label[12];
    public static final String TANPSI = ElliDerivConstants.Label[13];
    public static final String X = ElliDerivConstants.Label[14];
    public static final String Y = ElliDerivConstants.Label[15];
    public static final String REFLECTANCE = ElliDerivConstants.Label[1];
    public static final String RP = ElliDerivConstants.Label[4];
    public static final String RS = ElliDerivConstants.Label[5];
    public static final String TRANSMITTANCE = ElliDerivConstants.Label[2];
    public static final String TP = ElliDerivConstants.Label[8];
    public static final String TS = ElliDerivConstants.Label[9];
    public static final String ABSORPTION = ElliDerivConstants.Label[3];
    public static final String AP = ElliDerivConstants.Label[11];
    public static final String AS = ElliDerivConstants.Label[10];
    /**
     * Name of the root element written by exportXML; importXML reads its children without checking
     * this name, so the caller decides which element to pass in.
     */
    public static final String XML_ELEMENT_NAME = "spec";
    /**
     * One logger for the class; the nested Row and SpecAttribution classes reach it through
     * getLogger when XML import or cloning fails.
     */
    private static Category logger                      
                      = Category.getInstance ( "lordano.core.Ellipsometry.ElliSpectrum" );
    /**
     * Name of the swept variable's type; getData and loadPoints compare it case-insensitively with
     * "angle" and "wavelength", and Row.importXML hands it to UtilsLeo.getInstance to create the
     * variable object of each imported row.
     */
    public String m_type;
    /**
     * Label of the measured quantity; it selects the branch in loadPoints, setMeasurementToSpec
     * and Row.exportXML, and backs up the per-value flags when getData and getSyntheticData pick a
     * branch.
     */
    public String m_valueType;
    /**
     * When true, getData and getSyntheticData skip every row and return an empty Vector, so such a
     * spectrum contributes no points to a fit.
     */
    public boolean isSensitivity;
    /**
     * The condition held constant over the spectrum; getData casts it to Wavelength when the
     * variable is an angle and to Angle when the variable is a wavelength, and clone copies it as
     * one of those two classes.
     */
    private ParameterInter m_fixedVarValue;
    /**
     * Built on first call to getFixedParameter from m_fixedVarValue and then reused; being
     * transient it is null after deserialization, so hasCalculationParameter reports false until
     * the getter runs again.
     */
    private transient Parameter fixedParameter;
    /**
     * Built on first call to getVarOffsetParameter with a symmetric constraint range; transient
     * like fixedParameter, so it is rebuilt after deserialization.
     */
    private transient Parameter varOffsetParameter;
    /**
     * Descriptive metadata; the list constructor leaves it null, which getAttributes, exportXML
     * and clone each handle by creating or skipping it.
     */
    private SpecAttribution m_attribute;
    /**
     * Optional identifier; exportXML writes an ID element only when it is non-null, and
     * setMeasurementToSpec sets it to "mes".
     */
    private String id_m;
    /**
     * Type name of the fixed value; importXML passes it to UtilsLeo.getInstance to create the
     * fixed value object, and getAllWavelengths compares it with "Wavelength".
     */
    private String m_fixedVarType;
    /**
     * Ordered point rows; every index-based accessor reads positions in this list, so
     * sortByVariable, removeVarPoint and the XML import all shift what an index refers to.
     */
    private TFArrayList RowArray;
    /**
     * Labels of extra quantities to emit; getData and getSyntheticData look each phase and
     * transmission label up in it, and equalConditions compares it as a set.
     */
    private Vector m_selectParamList;
    /**
     * Spectrum-level selection; convertSpecToData skips spectra where this is false, independently
     * of the per-row flags.
     */
    private boolean m_selectedSpec;
    /**
     * Stored and returned for callers; no method of this class reads it.
     */
    private ElliSystemConfig m_system;
    /**
     * Starts with room for 80 rows; the capacity only sizes the list and adds no rows.
     */
    public ElliSpectrum () {
        this ( 80 );
    }
    /**
     * Leaves m_valueType, m_fixedVarType and m_fixedVarValue null, so exportXML, equalConditions
     * and getData need them set first through the setters or importXML.
     */
    public ElliSpectrum ( int size ) {
        super();
        allocateRows ( size );
        m_type = new String();
        isSensitivity = false;
        m_selectedSpec = true;
        m_attribute = new SpecAttribution();
    }
    /** initialize an ElliSpectrum from a list of ElliPt points
     */
    public ElliSpectrum ( List points, String valueType, String type,
                          String fixedType,
                          ParameterInter fixedValue ) {
        super();
        // The types must be stored before loadPoints runs, because it decides how to pair points
        // and which variable to read from each ElliPt by comparing m_type and m_valueType.
        m_valueType = valueType;
        m_type = type;
        m_fixedVarType = fixedType;
        m_fixedVarValue = fixedValue;
        allocateRows ( points.size() );
        this.loadPoints ( points );
    }
    /**
     * True only after getFixedParameter has built the parameter and that parameter is flagged for
     * calculation; getData checks this once per call to decide whether to attach it to every
     * emitted point.
     */
    public boolean hasCalculationParameter() {
        return ( ( fixedParameter != null ) && ( fixedParameter.isCalculate() ) );
    }
    /**
     * Same rule as hasCalculationParameter for the offset parameter: it stays false until
     * getVarOffsetParameter has been called and the result marked for calculation.
     */
    public boolean hasVariableOffsetParameter() {
        return ( ( varOffsetParameter != null ) && ( varOffsetParameter.isCalculate() ) );
    }
    /**
     * Writes the spectrum settings, the optional ID and select list, the spectrum selection flag,
     * the attribute and then one point element per row in list order, matching the child names
     * importXML reads back.
     */
    public Element exportXML() {
        Element elem = new Element ( XML_ELEMENT_NAME );
        elem.addContent ( new Element ( "variableType" ).setText ( this.m_type ) );
        elem.addContent ( new Element ( "valueType" ).setText ( this.m_valueType ) );
        elem.addContent ( new Element ( "isSensitivity" ).setText ( Boolean.toString ( this.isSensitivity ) ) );
        elem.addContent ( new Element ( "fixedType" ).setText ( this.m_fixedVarType ) );
        // m_fixedVarValue must be set here, because its own exportXML output is wrapped as the
        // single child that importXML later reads with getChildren().get(0).
        Element tempEl = new Element ( "fixedVariable" ).addContent ( m_fixedVarValue.exportXML() );
        elem.addContent ( tempEl );
        if ( id_m != null )
            elem.addContent ( new Element ( "ID" ).setText ( id_m ) );
        // An empty select list is written the same as a null one, by omitting the element, so
        // after a round trip the list comes back null rather than empty.
        if ( ( m_selectParamList != null ) && ( !m_selectParamList.isEmpty() ) ) {
            tempEl = new Element ( "selectedParameters" );
            Object temp;
            Iterator it = m_selectParamList.iterator();
            while ( it.hasNext() ) {
                temp = it.next();
                tempEl.addContent ( new Element ( "parameter" ).setText ( ( String ) temp ) );
            }
            elem.addContent ( tempEl );
        }
        elem.addContent ( new Element ( "isSelected" ).setText ( Boolean.toString ( m_selectedSpec ) ) );
        if ( m_attribute != null )
            elem.addContent ( m_attribute.exportXML() );
        // Rows are written in their current order; importXML rebuilds them in the same order, so
        // indices stay stable across a save and load.
        if ( ( RowArray != null ) && ( !RowArray.isEmpty() ) ) {
            for ( Iterator i = RowArray.iterator(); i.hasNext(); ) {
                Row row = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) i.next();
                elem.addContent ( row.exportXML() );
            }
        }
        return ( elem );
    }
    /**
     * Returns false if any step throws; fields read before the failure keep their new values, so a
     * failed import can leave the spectrum partly updated.
     */
    public boolean importXML ( Element el ) {
        boolean done = true;
        try {
            // m_type is read first because each Row.importXML below uses the outer spectrum's
            // m_type to choose the class of its variable object.
            m_type = el.getChildTextTrim ( "variableType" );
            m_valueType = el.getChildTextTrim ( "valueType" );
            isSensitivity = (Boolean.valueOf ( el.getChildTextTrim ( "isSensitivity" ) )).booleanValue();
            Element tempEl = null;
            m_fixedVarType = el.getChildTextTrim ( "fixedType" );
            tempEl = el.getChild ( "fixedVariable" );
            // The fixed type text is the class name UtilsLeo.getInstance resolves, so fixedType
            // must be read before the fixed value can be created and filled from its first child
            // element.
            m_fixedVarValue = ( ParameterInter ) UtilsLeo.getInstance ( this.m_fixedVarType );
            m_fixedVarValue.importXML ( ( Element ) tempEl.getChildren().get (
                                            0 ) );
            tempEl = el.getChild ( "ID" );
            if ( tempEl != null )
                id_m = tempEl.getTextTrim();
            tempEl = el.getChild ( "selectedParameters" );
            if ( tempEl != null ) {
                List list = tempEl.getChildren ( "parameter" );
                m_selectParamList = new Vector ( list.size() );
                for ( Iterator i = list.iterator(); i.hasNext(); )
                    m_selectParamList.add ( ( ( Element ) i.next() ).getTextTrim() );
            }
            // Boolean.valueOf yields false for a missing element or any text other than "true" in
            // any case, so an absent isSelected tag deselects the spectrum.
            m_selectedSpec = (Boolean.valueOf ( el.getChildTextTrim ( "isSelected" ) )).booleanValue();
            tempEl = el.getChild ( "attribute" );
            if ( tempEl != null ) {
                this.m_attribute = new SpecAttribution();
                m_attribute.importXML ( tempEl );
            }
            // A point whose Row.importXML fails is skipped rather than aborting the import; if
            // there are no point elements at all, RowArray is left as it was before the call.
            List children = el.getChildren ( "point" );
            if ( ( children != null ) && ( !children.isEmpty() ) ) {
                RowArray = new TFArrayList ( children.size() );
                Element obj = null;
                for ( Iterator i = children.iterator(); i.hasNext(); ) {
                    obj = ( Element ) i.next();
                    Row newRow = new Row();
                    if ( newRow.importXML ( obj ) )
                        RowArray.add ( newRow );
                }
            }
        } catch ( Exception e ) {
            logger.error ( "Problem import spectrum XML" );
            done = false;
        }
        return ( done );
    }
    /**
     * Stores the reference only; the configuration is not copied.
     */
    public void setSystemConfig ( ElliSystemConfig config ) {
        this.m_system = config;
    }
    public ElliSystemConfig getSystemConfig () {
        return ( this.m_system );
    }
    /**
     * With a fixed wavelength the result is that single value; otherwise, if the first row's
     * variable is a Wavelength, every row's variable is returned in row order, and in all other
     * cases the list is empty.
     */
    public ArrayList getAllWavelengths () {
        ArrayList list = new ArrayList();
        Object temp;
        if ( this.m_fixedVarType.equalsIgnoreCase ( "Wavelength" ) )
            list.add ( this.m_fixedVarValue );
        else if( !RowArray.isEmpty()
                 && ( ( ( Row )RowArray.get ( 0 ) ).variableParameter instanceof Wavelength ) ) {
            for ( Iterator i = RowArray.iterator(); i.hasNext(); ) {
                temp = ( ( Row ) i.next() ).variableParameter;
                list.add ( temp );
            }
        }
        return ( list );
    }
    /**
     * Replaces the row list, discarding any rows already held; callers such as loadPoints and
     * setMeasurementToSpec rely on this to start from an empty spectrum.
     */
    private void allocateRows ( int size ) {
        this.RowArray = new TFArrayList ( size );
    }
    /**
     * Creates the attribute on first access, so a spectrum built by the list constructor still
     * returns a usable object.
     */
    public SpecAttribution getAttributes() {
        if ( this.m_attribute == null )
            m_attribute = new SpecAttribution();
        return ( m_attribute );
    }
    public void setID ( String id ) {
        this.id_m = id;
    }
    public String getID() {
        return ( this.id_m );
    }
    /**
     * The Vector is kept by reference, so later changes the caller makes to it alter what getData
     * emits and what equalConditions compares.
     */
    public void setSelectParam ( Vector selectParamList ) {
        m_selectParamList = selectParamList;
    }
    public Vector getSelectParam() {
        return ( m_selectParamList );
    }
    public void setFixedVarType ( String t ) {
        m_fixedVarType = t;
    }
    public String getFixedVarType () {
        return ( m_fixedVarType );
    }
    public void setFixedVarValue ( ParameterInter v ) {
        m_fixedVarValue = v;
    }
    public ParameterInter getFixedVarValue() {
        return ( m_fixedVarValue );
    }
    /**
     * Creates the offset once, centred on 0 with constraints from -min to +min chosen by m_type,
     * which is compared here with exact case.
     */
    public Parameter getVarOffsetParameter() {
            if ( this.varOffsetParameter == null ) {
                this.varOffsetParameter = new Parameter ( this.m_type + "-offset", 0.0 );
                double min = -0.1;
                if ( m_type.equals ( "Angle" ) ) {
                    min = -1;
                } else if ( m_type.equals ( "Wavelength" ) ) {
                    min = -10;
                }
                // The range is symmetric: a Wavelength spectrum gets -10 to 10, an Angle spectrum
                // -1 to 1, and any other type -0.1 to 0.1.
                double max = -1.0 * min;
                varOffsetParameter.setConstraintMin ( min );
                varOffsetParameter.setConstraintMax ( max );
            }
        return varOffsetParameter;
    }
    /**
     * Caches the Parameter built from the fixed value, so every ElliPt from getData shares one
     * object and fitting it moves all points of the spectrum together.
     */
    public Parameter getFixedParameter() {
        if ( this.fixedParameter == null ) {
            this.fixedParameter = m_fixedVarValue.createParameter();
        }
        return fixedParameter;
    }
    /**
     * Swaps in an externally held parameter only when one is already cached and equal to it,
     * letting several spectra share one fitted parameter; returns false and changes nothing
     * otherwise.
     */
    public boolean linkToFixedParameter ( Parameter param ) {
        boolean done = false;
        if ( ( this.fixedParameter != null ) && ( this.fixedParameter.equals ( param ) ) ) {
            this.fixedParameter = param;
            done = true;
        }
        return ( done );
    }
    public void setValueType ( String t ) {
        m_valueType = t;
    }
    public String getValueType () {
        return ( m_valueType );
    }
    /**
     * Replaces the row at an existing index; Row copies weight and sd into its own arrays, so the
     * caller's arrays stay independent.
     */
    public void setPoint ( ParameterInter var, VariableInter value,
                           double[] weight, double[] sd, double time,
                           boolean isSelected, int index ) {
        this.RowArray.set ( index,
                            new Row ( var, value, weight, sd, time, isSelected ) );
    }
    /**
     * Uses weight and sd 1 for both components, time 0 and a selected row.
     */
    public void setPoint ( ParameterInter var, VariableInter value, int index ) {
        this.setPoint ( var, value, null, null, 0, true, index );
    }
    /**
     * Appends at the end without sorting; call sortByVariable afterwards if later code relies on
     * ascending order.
     */
    public void addPoint ( ParameterInter var, VariableInter value,
                           double[] weight, double[] sd,
                           double time, boolean isSelected ) {
        this.RowArray.add ( new Row ( var, value, weight, sd, time, isSelected ) );
    }
    public void addPoint ( ParameterInter var, VariableInter value ) {
        this.addPoint ( var, value, null, null, 0, true );
    }
    /**
     * Linear search returning the first row whose slot paramType equals obj, or -1; slot 0 is the
     * variable and slot 1 the value, as in Row.getParameter.
     */
    private int indexOfParameter ( Object obj, int paramType ) {
        int i = -1;
        Row row = null;
        int size = this.RowArray.size();
        for ( int j = 0; j < size; j++ ) {
            row = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) this.RowArray.get ( j );
            if ( row.getParameter ( paramType ).equals ( obj ) ) {
                i = j;
                break;
            }
        }
        return ( i );
    }
    /**
     * Removes only the first row whose variable equals varObj; duplicates further on stay, and an
     * unknown value is ignored.
     */
    public void removeVarPoint ( ParameterInter varObj ) {
        int index = this.indexOfParameter ( varObj, 0 );
        if ( index != -1 ) {
            RowArray.remove ( index );
        }
    }
    /**
     * Row 0 of the result holds each row's selection flag and row 1 each row's weight array; the
     * weight entries are the rows' live arrays, so later weight edits show in a template taken
     * earlier.
     */
    public Object[][] getSelectTemplate() {
        int size = RowArray.size();
        Object[][] obj = new Object[2][size];
        obj[0] = new Object[size];
        obj[1] = new Object[size];
        Row row = null;
        for ( int i = 0; i < size; i++ ) {
            row = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
            obj[0][i] = row.getParameter ( 5 );
            obj[1][i] = row.getParameter ( 2 );
        }
        return ( obj );
    }
    /**
     * Writes back flags and weights only when the template has exactly one column per row,
     * otherwise it does nothing; weights are copied element-wise into the rows' existing arrays.
     */
    public void setSelectTemplate ( Object[][] obj ) {
        if ( obj[0].length == this.getSize() ) {
            int size = obj[0].length;
            Row row = null;
            for ( int i = 0; i < size; i++ ) {
                row = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                row.setParameter ( obj[0][i], 5 );
                row.setParameter ( obj[1][i], 2 );
            }
        }
    }
    /**
     * Indices at or beyond the size throw with a message; the flag is stored in slot 5 of the row.
     */
    public void setSelect ( boolean isSelect, int index ) {
        if ( index < getSize() ) {
            Row row = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( index );
            row.setParameter ( new Boolean ( isSelect ), 5 );
        } else
            throw new ArrayIndexOutOfBoundsException ( "ElliSpectrum::setSelect: Setting select for not existing item" );
    }
    /**
     * An index at or beyond the size returns false instead of throwing, unlike setSelect.
     */
    public boolean isSelected ( int index ) {
        boolean result = false;
        if ( index < getSize() ) {
            Row row = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( index );
            result = ( ( Boolean ) row.getParameter ( 5 ) ).booleanValue();
        }
        return ( result );
    }
    /**
     * Copies the pair into the row's existing weight array through slot 2, so arrays previously
     * returned by getWeight see the change.
     */
    public void setWeight ( double weightReal, double weightImag, int index ) {
        if ( index < getSize() ) {
            Row row = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( index );
            double[] set = new double[2];
            set[0] = weightReal;
            set[1] = weightImag;
            row.setParameter ( set, 2 );
        } else
            throw new ArrayIndexOutOfBoundsException ( "ElliSpectrum::setWeight: Setting weight for not existing item" );
    }
    /**
     * Returns the row's live two-element array, so writing into it changes the stored weight; null
     * for an index at or beyond the size.
     */
    public double[] getWeight ( int index ) {
        double[] result = null;
        if ( index < getSize() ) {
            Row row = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( index );
            result = ( double[] ) row.getParameter ( 2 );
        }
        return ( result );
    }
    /**
     * Same contract as setWeight for the sd array in slot 3.
     */
    public void setSD ( double sd_real, double sd_imag, int index ) {
        if ( index < getSize() ) {
            Row row = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( index );
            double[] set = new double[2];
            set[0] = sd_real;
            set[1] = sd_imag;
            row.setParameter ( set, 3 );
        } else
            throw new ArrayIndexOutOfBoundsException ( "ElliSpectrum::setSD: Setting sd for not existing item" );
    }
    /**
     * Returns the live sd array of the row, or null for an index at or beyond the size.
     */
    public double[] getSD ( int index ) {
        double[] result = null;
        if ( index < getSize() ) {
            Row row = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( index );
            result = ( double[] ) row.getParameter ( 3 );
        }
        return ( result );
    }
    /**
     * Sets component index of every row's weight; index must be 0 or 1, otherwise the first row
     * throws and false is returned with nothing changed. An empty spectrum returns true.
     */
    public boolean changeAllWeight ( double data, int index ) {
        boolean done = true;
        int size = getSize();
        try {
            if ( size != 0 ) {
                Row row = null;
                for ( int i = 0; i < size; i++ ) {
                    row = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                    ( ( double[] ) row.getParameter ( 2 ) ) [index] = data;
                }
            }
        } catch ( Exception e ) {
            done = false;
        }
        return ( done );
    }
    /**
     * Same as changeAllWeight for the sd arrays; for example data 0.5 and index 1 sets every row's
     * imaginary sd to 0.5.
     */
    public boolean changeAllsd ( double data, int index ) {
        boolean done = true;
        int size = getSize();
        try {
            if ( size != 0 ) {
                Row row = null;
                for ( int i = 0; i < size; i++ ) {
                    row = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                    ( ( double[] ) row.getParameter ( 3 ) ) [index] = data;
                }
            }
        } catch ( Exception e ) {
            done = false;
        }
        return ( done );
    }
    /**
     * Orders rows by their variable through VariableComparator on slot 0; getMinMaxVariable and
     * getMedianVar read only the first and last rows and so depend on this ordering.
     */
    public void sortByVariable () {
        Collections.sort ( this.RowArray, new VariableComparator ( 0 ) );
    }
    /**
     * No range check here; the row list decides what happens for a bad index.
     */
    public VariableInter getValueObject ( int index ) {
        VariableInter obj = null;
        obj = ( VariableInter ) ( ( Row ) RowArray.get ( index ) ).getParameter ( 1 );
        return ( obj );
    }
    public ParameterInter getVarObject ( int index ) {
        ParameterInter obj = null;
        obj = ( ParameterInter ) ( ( Row ) RowArray.get ( index ) ).getParameter ( 0 );
        return ( obj );
    }
    public int getSize() {
        return ( this.RowArray.size() );
    }
    /**
     * Counts rows whose slot 5 flag is true; this can differ from the number of points getData
     * emits, since a row may yield zero, one or several points.
     */
    public int getSelectedSize() {
        int size = this.RowArray.size();
        int result = 0;
        for ( int i = 0; i < size; i++ ) {
            if ( ( ( Boolean ) ( ( Row ) RowArray.get ( i ) ).getParameter (
                                     5 ) ).booleanValue() )
                result++;
        }
        return ( result );
    }
    /**
     * Among selected rows keeps the one no other is less than; ties move to the later row. With no
     * selected row maxRow stays null and the return throws a NullPointerException.
     */
    public ParameterInter getAvailableMaxVarValue () {
        Row maxRow = null;
        int size = this.getSize();
        for ( int i = 0; i < size; i++ ) {
            if ( this.isSelected ( i ) ) {
                if ( maxRow == null )
                    maxRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                else {
                    if ( !( ( Row ) RowArray.get ( i ) ).lessThanVariable ( maxRow ) ) {
                        maxRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                    }
                }
            }
        }
        return ( ( ParameterInter ) maxRow.getParameter ( 0 ) );
    }
    /**
     * Compares the value component paramType of selected rows with lessThanEqualValue and returns
     * that component of the winning row; as with the variable search, at least one row must be
     * selected.
     */
    public ElliParameter getAvailableMaxValue ( int paramType ) {
        Row maxRow = null;
        int size = this.getSize();
        for ( int i = 0; i < size; i++ ) {
            if ( this.isSelected ( i ) ) {
                if ( maxRow == null )
                    maxRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                else {
                    if ( !( ( Row ) RowArray.get ( i ) ).lessThanEqualValue ( maxRow, paramType ) ) {
                        maxRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                    }
                }
            }
        }
        return ( ( ( VariableInter ) maxRow.getParameter ( 1 ) ).getValue (
                     paramType ) );
    }
    /**
     * Same search as getAvailableMaxValue but using the absolute comparison, so for values -5 and
     * 3 the row holding -5 wins.
     */
    public ElliParameter getAvailableMaxAbsValue ( int paramType ) {
        Row maxRow = null;
        int size = this.getSize();
        for ( int i = 0; i < size; i++ ) {
            if ( this.isSelected ( i ) ) {
                if ( maxRow == null )
                    maxRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                else {
                    if ( !( ( Row ) RowArray.get ( i ) ).lessThanEqualAbsValue ( maxRow, paramType ) ) {
                        maxRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                    }
                }
            }
        }
        return ( ( ( VariableInter ) maxRow.getParameter ( 1 ) ).getValue (
                     paramType ) );
    }
    /**
     * Mirrors getAvailableMaxVarValue: a later selected row replaces the current minimum only when
     * strictly less, so the first of equal minima is kept.
     */
    public ParameterInter getAvailableMinVarValue () {
        Row minRow = null;
        int size = this.getSize();
        for ( int i = 0; i < size; i++ ) {
            if ( this.isSelected ( i ) ) {
                if ( minRow == null )
                    minRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                else {
                    if ( ( ( Row ) RowArray.get ( i ) ).lessThanVariable ( minRow ) ) {
                        minRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                    }
                }
            }
        }
        return ( ( ParameterInter ) minRow.getParameter ( 0 ) );
    }
    /**
     * A selected row replaces the current minimum when its value is less than or equal, so among
     * equal minima the last one wins.
     */
    public ElliParameter getAvailableMinValue ( int paramType ) {
        Row minRow = null;
        int size = this.getSize();
        for ( int i = 0; i < size; i++ ) {
            if ( this.isSelected ( i ) ) {
                if ( minRow == null )
                    minRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                else {
                    if ( ( ( Row ) RowArray.get ( i ) ).lessThanEqualValue ( minRow, paramType ) ) {
                        minRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                    }
                }
            }
        }
        return ( ( ( VariableInter ) minRow.getParameter ( 1 ) ).getValue (
                     paramType ) );
    }
    /**
     * Absolute-value minimum over selected rows; for values -5 and 3 the row holding 3 is
     * returned.
     */
    public ElliParameter getAvailableMinAbsValue ( int paramType ) {
        Row minRow = null;
        int size = this.getSize();
        for ( int i = 0; i < size; i++ ) {
            if ( this.isSelected ( i ) ) {
                if ( minRow == null )
                    minRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                else {
                    if ( ( ( Row ) RowArray.get ( i ) ).lessThanEqualAbsValue ( minRow, paramType ) ) {
                        minRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
                    }
                }
            }
        }
        return ( ( ( VariableInter ) minRow.getParameter ( 1 ) ).getValue (
                     paramType ) );
    }
    /**
     * Reads only the first and last rows, so the result is the true range only when rows are
     * sorted; any exception is logged and null returned.
     */
    public double[] getMinMaxVariable ( int vartype ) {
        double[] result = null;
        try {
            ParameterInter rightParam
            = ( ParameterInter ) ( ( Row ) RowArray.get ( 0 ) ).getParameter ( 0 );
            ParameterInter leftParam
            = ( ParameterInter ) ( ( Row ) RowArray.get ( this.getSize() - 1 ) ).getParameter ( 0 );
            if ( ( rightParam != null ) && ( leftParam != null ) ) {
                result = new double[2];
                double right = rightParam.getValue1 ( vartype );
                double left = leftParam.getValue1 ( vartype );
                // The pair is always returned in ascending order: first 300 and last 800 give
                // [300, 800], and a descending list 800 to 300 gives the same.
                if ( right < left ) {
                    result[0] = right;
                    result[1] = left;
                } else {
                    result[0] = left;
                    result[1] = right;
                }
            }
        } catch ( Exception e ) {
            logger.error ( "Problem in getMinMaxVariable: internal error", e );
        }
        return ( result );
    }
    /**
     * Scans all rows regardless of selection, starting from row 0; the size check skips the loop
     * for a single row, and an empty list fails at the first get.
     */
    public ParameterInter getMaxVarValue () {
        Row maxRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( 0 );
        int size = this.getSize();
        if ( size > 1 ) {
            for ( int i = 0; i < size; i++ ) {
                if ( !( ( Row ) RowArray.get ( i ) ).lessThanVariable ( maxRow ) )
                    maxRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
            }
        }
        return ( ( ParameterInter ) maxRow.getParameter ( 0 ) );
    }
    /**
     * Keeps the first of equal minima because only a strictly smaller variable replaces the
     * current row.
     */
    public ParameterInter getMinVarValue() {
        Row minRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( 0 );
        int size = this.getSize();
        if ( size > 1 ) {
            for ( int i = 0; i < size; i++ ) {
                if ( ( ( Row ) RowArray.get ( i ) ).lessThanVariable ( minRow ) )
                    minRow = ( lordano.core.Ellipsometry.ElliSpectrum.Row ) RowArray.get ( i );
            }
        }
        return ( ( ParameterInter ) minRow.getParameter ( 0 ) );
    }
    /**
     * Returns the midpoint of the first and last rows' variables rather than a statistical median:
     * first 400 and last 800 give 400 + 200 = 600, built as a Wavelength in nm or otherwise as an
     * Angle in degrees. Null for an empty spectrum.
     */
    public ParameterInter getMedianVar(){
        ParameterInter var = null;
        if(  !this.RowArray.isEmpty() ) {
            double min,length;
            min = ((ParameterInter)((Row)RowArray.get(0)).getParameter(0)).getValue1(1);
            length = ((ParameterInter)((Row)RowArray.get(this.getSize()-1)).getParameter(0)).getValue1(1)-min;
            length /= 2;
            if( this.m_type.equals( "Wavelength") ){
                var = new Wavelength(Wavelength.NM, min+length );
            }else {
                var = new Angle(Angle.DEGREE, min+length);
            }
        }
        return(var);
    }
    /**
     * Acts only when number is nonzero and below the current size; zero means no limit, and the
     * rows removed are those deleteRange covers from number - 1 to the last index.
     */
    public void limitNumPoints ( int number ) {
        int size = this.getSize();
        if ( ( number < size ) && ( number != 0 ) ) {
            this.RowArray.deleteRange ( number - 1, size - 1 );
        }
    }
    /**
     * Marks each row selected exactly when its variable lies within minPram and maxParam
     * inclusive: for range 400 to 700, rows at 350 and 750 are deselected while 400 and 700 are
     * selected.
     */
    public void limitVarMinMax ( ParameterInter minPram,
                                 ParameterInter maxParam ) {
        int size = this.getSize();
        Row row = null;
        for ( int i = 0; i < size; i++ ) {
            ParameterInter temp = this.getVarObject ( i );
            if ( ( temp.lessThan ( minPram ) && ( !temp.equals ( minPram ) ) )
                    || ( !temp.lessThanEqual ( maxParam ) ) )
                ( ( Row ) RowArray.get ( i ) ).setParameter ( ( new Boolean ( false ) ),
                        5 );
            else
                ( ( Row ) RowArray.get ( i ) ).setParameter ( ( new Boolean ( true ) ),
                        5 );
        }
    }
    /**
     * Only ever deselects rows outside the inclusive range and never reselects, so repeated calls
     * narrow the selection to the intersection of all ranges.
     */
    public void limitVarRangePlus ( ParameterInter minPram,
                                    ParameterInter maxParam ) {
        int size = this.getSize();
        Row row = null;
        for ( int i = 0; i < size; i++ ) {
            ParameterInter temp = this.getVarObject ( i );
            if ( ( ( temp.lessThan ( minPram ) ) && ( !temp.equals ( minPram ) ) )
                    || ( !temp.lessThanEqual ( maxParam ) ) ) {
                this.setSelect ( false, i );
            }
        }
    }
    /**
     * Two spectra match when type, sensitivity flag, value type, fixed type and fixed value agree
     * and both select lists hold the same labels; mergeSpectrum refuses to merge otherwise.
     */
    public boolean equalConditions ( ElliSpectrum spectrum ) {
        boolean result = true;
        if ( ( this.m_type.equals ( spectrum.m_type ) )
                && ( this.isSensitivity == spectrum.isSensitivity )
                && ( this.m_valueType.equals ( spectrum.m_valueType ) )
                && ( this.m_fixedVarType.equals ( spectrum.m_fixedVarType ) )
                && ( this.m_fixedVarValue.equals ( spectrum.m_fixedVarValue ) ) ) {
            // The lists must have equal size and each label of this list must appear in the other,
            // so order is ignored: Delta, Psi matches Psi, Delta. A null list on this spectrum
            // gives false.
            if ( ( this.m_selectParamList != null )
                    && ( this.m_selectParamList.size() == spectrum.m_selectParamList.size() ) ) {
                int i = 0;
                while ( i < this.m_selectParamList.size() ) {
                    if ( !UtilsLeo.containsString ( spectrum.m_selectParamList,
                                                    ( String ) this.m_selectParamList.get ( i ) ) ) {
                        result = false;
                        break;
                    }
                    i++;
                }
            } else
                result = false;
        } else
            result = false;
        return ( result );
    }
    /**
     * valueData holds one row per repeated measurement; with more than one repeat the rows are
     * replaced by per-point averages and the sd set from their spread, while a single repeat
     * changes nothing.
     */
    public void setRepeatMeasurementToSpec ( double[] varData, double[][] valueData,
            Element measurementNode ) {
        if ( valueData.length > 1 ) {
            // Transposing turns repeats by points into points by repeats, so each inner array
            // holds all repeats of one point; repeats [1,2,3] and [3,4,5] become [1,3], [2,4],
            // [3,5] with averages 2, 3 and 4.
            double[][] transformedData = (double[][]) DoubleMatrix.transpose ( valueData );
            int rows = transformedData.length;
            double[] sdData = new double[rows];
            double[] avgData = new double[rows];
            for ( int i = 0; i < rows; i++ ) {
                sdData[i] = Statistics.standardDeviation ( transformedData[i] );
                avgData[i] = Statistics.average ( transformedData[i] );
            }
            // Must run before the sd loop, because setMeasurementToSpec reallocates the rows and
            // setSD then addresses the new rows by index.
            this.setMeasurementToSpec ( varData, avgData, measurementNode );
            for ( int i = 0; i < rows; i++ ) {
                // Only the real sd component comes from the repeats; the imaginary one is set to
                // 1.0.
                this.setSD ( sdData[i], 1.0D, i );
            }
        }
    }
    /**
     * Replaces all rows with one row per entry of varData, so valueData must be at least as long
     * as varData. The variable and fixed-value classes are looked up by simple name in the
     * lordano.core.Ellipsometry package. The type texts in the XML must therefore match class names
     * exactly.
     */
    public void setMeasurementToSpec ( double[] varData, double[] valueData,
                                       Element measurementNode ) {
        // One row per varData entry; valueData is read at the same indices.
        int size = varData.length;
        allocateRows ( size );
        String varType = measurementNode.getChild ( "variable" ).getChildTextTrim ( "type" );
        String fixedType
        = measurementNode.getChild ( "fixed_variable" ).getChildTextTrim ( "type" );
        String fixedValue
        = measurementNode.getChild ( "fixed_variable" ).getChildTextTrim ( "value" );
        String valueType = measurementNode.getChildTextTrim ( "measurement_param" );
        this.m_type = varType;
        this.m_valueType = valueType;
        // A measurement spectrum selects only its own value type for output.
        this.setID ( "mes" );
        Vector paramList = new Vector ( 1 );
        paramList.add ( valueType );
        this.setSelectParam ( paramList );
        Class myFixedClass;
        Class myVariableClass;
        ParameterInter fixed;
        ParameterInter var;
        ElliVariable value = null;
        try {
            // The class name is built from the package name and the type text, and the fixed
            // value's first component is parsed from the XML text.
            myFixedClass = Class.forName ( "lordano.core.Ellipsometry." + fixedType );
            fixed = ( ParameterInter ) myFixedClass.newInstance();
            fixed.setValue ( 1, UtilsLeo.stringToDouble ( fixedValue ) );
            this.setFixedVarValue ( fixed );
            this.setFixedVarType ( fixedType );
            myVariableClass = Class.forName ( "lordano.core.Ellipsometry." + varType );
            for ( int i = 0; i < size; i++ ) {
                var = ( ParameterInter ) myVariableClass.newInstance();
                var.setValue ( 1, varData[i] );
                // Reflectance values are taken as percentages and stored as amplitudes: an input
                // of 36 becomes sqrt(36 / 100) = 0.6.
                if ( valueType.equalsIgnoreCase ( REFLECTANCE ) ) {
                    value = new ElliVariable ( new Reflectance ( 2, Math.sqrt ( valueData[i]
                                              / 100 ) ) );
                } else if ( valueType.equalsIgnoreCase ( RP ) ) {
                    value = new ElliVariable ( new Reflectance ( 0, Math.sqrt ( valueData[i]
                                              / 100 ) ) );
                } else if ( valueType.equalsIgnoreCase ( RS ) ) {
                    value = new ElliVariable ( new Reflectance ( 1, Math.sqrt ( valueData[i]
                                              / 100 ) ) );
                } else if ( valueType.equalsIgnoreCase ( TRANSMITTANCE ) ) {
                    // Transmittance values are passed on without the square-root conversion used
                    // for reflectance.
                    value = new ElliVariable ( new Transmittance ( 2, valueData[i],
                                              10 ) );
                } else if ( valueType.equalsIgnoreCase ( TP ) ) {
                    value = new ElliVariable ( new Transmittance ( 0, valueData[i],
                                              10 ) );
                } else if ( valueType.equalsIgnoreCase ( TS ) ) {
                    value = new ElliVariable ( new Transmittance ( 1, valueData[i],
                                              10 ) );
                }
                // For a value type matching none of the branches above, value stays null and rows
                // are added with no value object.
                this.addPoint ( var, value );
            }
        } catch ( ClassNotFoundException e ) {
            logger.error ( "Problem finding class", e );
        } catch ( InstantiationException e ) {
            logger.error ( "Problem with Instantiation", e );
        } catch ( NumberFormatException e ) {
            logger.error ( "Problem parsing the number", e );
        } catch ( IllegalAccessException e ) {
            logger.error ( "This should never happen", e );
        }
    }
    /**
     * Only spectra with equal conditions are merged; the other spectrum's variable and value
     * objects are added by reference, not cloned, and the merged rows end up sorted by variable.
     */
    public boolean mergeSpectrum ( ElliSpectrum another ) {
        boolean result = false;
        if ( ( another != null ) && ( this.equalConditions ( another ) ) ) {
            result = true;
            int size = another.getSize();
            int thisSize = this.getSize();
            for ( int i = 0; i < size; i++ ) {
                this.addPoint ( another.getVarObject ( i ), another.getValueObject ( i ) );
                double[] weight = another.getWeight ( i );
                // New rows start at the old size: with 3 rows here and 2 in another, their weights
                // and sd go to indices 3 and 4. Selection is not copied, so merged rows are all
                // selected.
                this.setWeight ( weight[0], weight[1], thisSize + i );
                double[] sd = another.getSD ( i );
                this.setSD ( sd[0], sd[1], thisSize + i );
            }
            this.sortByVariable();
        }
        return ( result );
    }
    /**
     * Builds the fit points for each selected row of a non-sensitivity spectrum, tagging each with
     * the row's weight and sd and, when marked for calculation, the shared fixed and offset
     * parameters. One main branch is chosen per row, then optional phase and transmission points
     * are added from the select list.
     */
    public Vector getData() {
        int size = getSize();
        Vector result = new Vector ( size );
        /** *****************  some variable values ************************* */
        Wavelength lambda = null;
        Angle theta = null;
        /** *****************  some flags values ************************* */
        boolean hasCal = hasCalculationParameter();
        boolean hasVarOffset = hasVariableOffsetParameter();
        if ( !isSensitivity ) {
            for ( int i = 0; i < size; i++ ) {
                if ( isSelected ( i ) ) {
                    ElliVariable paramVal = ( ElliVariable ) getValueObject ( i );
                    ParameterInter paramVar = getVarObject ( i );
                    // The row variable and the fixed value supply angle and wavelength according
                    // to m_type; if m_type is neither, theta and lambda keep the values from the
                    // previous row, null on the first.
                    if ( m_type.equalsIgnoreCase ( "angle" ) ) {
                        theta = ( Angle ) paramVar;
                        lambda = ( Wavelength ) m_fixedVarValue;
                    } else if ( m_type.equalsIgnoreCase ( "wavelength" ) ) {
                        lambda = ( Wavelength ) paramVar;
                        theta = ( Angle ) m_fixedVarValue;
                    }
                    /** get the weight and sd ***************** */
                    double[] weight = ( double[] ) ( ( Row ) RowArray.get ( i ) ).getParameter (
                                          2 );
                    double[] sd = ( double[] ) ( ( Row ) RowArray.get ( i ) ).getParameter (
                                      3 );
                    // Ellipsometry emits a pair in a fixed order, first with weight[0] and sd[0],
                    // second with weight[1] and sd[1]; loadPoints pairs units 3 and 4 the same
                    // way. A value flagged both X and Y is sent on to the XY branch instead.
                    if ( ( paramVal.isEllipsometry
                            || m_valueType.equalsIgnoreCase ( "Ellipsometry" ) )
                            && ( !( paramVal.isX && paramVal.isY ) ) ) {
                        ElliPt pt = new ElliPt ( paramVal.getValue ( 6 ).getValue2(),
                                                 3, theta,
                                                 lambda );
                        pt.setWeight ( weight[0] );
                        pt.setSD ( sd[0] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                        pt = new ElliPt ( paramVal.getValue ( 7 ).getValue2(),
                                          4, theta,
                                          lambda );
                        pt.setWeight ( weight[1] );
                        pt.setSD ( sd[1] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    } else if ( paramVal.isX || paramVal.isY ) {
                        if ( paramVal.isX ) {
                            ElliPt pt = new ElliPt ( paramVal.getValue ( 14 ).getValue2(),
                                                     7, theta,
                                                     lambda );
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                        }
                        if ( paramVal.isY ) {
                            ElliPt pt = new ElliPt ( paramVal.getValue ( 15 ).getValue2(),
                                                     8, theta,
                                                     lambda );
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                        }
                    } else if ( paramVal.isDelta
                                || m_valueType.equalsIgnoreCase ( "Delta" ) ) {
                        // The checks are in priority order: the value's own flag or the spectrum's
                        // value type selects the first matching case, so a Delta row is never also
                        // treated as Psi or Reflectance here.
                        ElliPt pt = new ElliPt ( paramVal.getValue ( 6 ).getValue2(),
                                                 3, theta,
                                                 lambda );
                        pt.setWeight ( weight[0] );
                        pt.setSD ( sd[0] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    } else if ( paramVal.isPsi
                                || m_valueType.equalsIgnoreCase ( "Psi" ) ) {
                        ElliPt pt = new ElliPt ( paramVal.getValue ( 7 ).getValue2(),
                                                 4, theta,
                                                 lambda );
                        pt.setWeight ( weight[1] );
                        pt.setSD ( sd[1] );
                        if ( hasCal ) {
                            // Reads the field directly rather than through getFixedParameter;
                            // hasCal being true already guarantees the field is non-null, so both
                            // give the same object.
                            pt.setFixedMesParameter ( fixedParameter );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    } else if ( paramVal.isReflectance
                                || m_valueType.equalsIgnoreCase ( "Reflectance" ) ) {
                        // Reflectance and the single transmittance and absolute cases below use
                        // only weight[0] and sd[0], since each row carries a single value.
                        ElliPt pt = new ElliPt (
                            ( ( Reflectance ) paramVal.getValue ( 4 ) ).getValue ( 10 ),
                            0,
                            theta, lambda );
                        pt.setWeight ( weight[0] );
                        pt.setSD ( sd[0] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    } else if ( paramVal.isCompleteEllipsometry
                                || m_valueType.equalsIgnoreCase ( COMPLETE_ELLIPSOMETRY ) ) {
                        // Complete ellipsometry emits two points per row, with the second taking
                        // weight[1] and sd[1] as in the ellipsometry pair.
                        ElliPt pt = new ElliPt (
                            ( ( Reflectance ) paramVal.getValue ( 4 ) ).getValue ( 10 ),
                            1,
                            theta, lambda );
                        pt.setWeight ( weight[0] );
                        pt.setSD ( sd[0] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                        pt = new ElliPt (
                            ( ( Reflectance ) paramVal.getValue ( 5 ) ).getValue ( 10 ),
                            2,
                            theta, lambda );
                        pt.setWeight ( weight[1] );
                        pt.setSD ( sd[1] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    } else if ( paramVal.isTp || paramVal.isAbsTp ) {
                        // Tp and Ts are checked before the combined transmittance flag, so a row
                        // flagged for both reports only the polarised point.
                        ElliPt pt = new ElliPt (
                            ( ( Transmittance ) paramVal.getValue ( 8 ) ).getValue ( 10 ),
                            12,
                            theta, lambda );
                        pt.setWeight ( weight[0] );
                        pt.setSD ( sd[0] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    } else if ( paramVal.isTs || paramVal.isAbsTs ) {
                        ElliPt pt = new ElliPt (
                            ( ( Transmittance ) paramVal.getValue ( 9 ) ).getValue ( 10 ),
                            13,
                            theta, lambda );
                        pt.setWeight ( weight[0] );
                        pt.setSD ( sd[0] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    } else if ( paramVal.isTransmittance ) {
                        ElliPt pt = new ElliPt (
                            ( ( Transmittance ) paramVal.getValue ( 2 ) ).getValue (
                                10 ),
                            11, theta, lambda );
                        pt.setWeight ( weight[0] );
                        pt.setSD ( sd[0] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    } else if ( paramVal.isAbsRp ) {
                        // A row with only its absolute Rp flag set is emitted with the same value
                        // slot and tag as the first point of the complete case.
                        ElliPt pt = new ElliPt (
                            ( ( Reflectance ) paramVal.getValue ( 4 ) ).getValue ( 10 ),
                            1, theta, lambda );
                        pt.setWeight ( weight[0] );
                        pt.setSD ( sd[0] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    } else if ( paramVal.isAbsRs ) {
                        ElliPt pt = new ElliPt (
                            ( ( Reflectance ) paramVal.getValue ( 5 ) ).getValue (
                                10 ),
                            2, theta, lambda );
                        pt.setWeight ( weight[0] );
                        pt.setSD ( sd[0] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    }
                    /** phase parameters */
                    if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.PHASE_RP_LBL ) ) {
                        ElliPt pt = new ElliPt ( paramVal.getValue ( 20 ).getValue2(),
                                                 9, theta, lambda );
                        pt.setWeight ( weight[0] );
                        pt.setSD ( sd[0] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    }
                    if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.PHASE_RS_LBL ) ) {
                        ElliPt pt = new ElliPt ( paramVal.getValue ( 21 ).getValue2(),
                                                 10, theta, lambda );
                        // The Rs phase takes the second weight and sd when the value type is the
                        // ellipsometry label; otherwise it uses the first.
                        if ( m_valueType.equals ( ElliDerivConstants.ELLIPS_LBL ) ) {
                            pt.setWeight ( weight[1] );
                            pt.setSD ( sd[1] );
                        } else {
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                        }
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    }
                    if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.PHASE_TP_LBL ) ) {
                        ElliPt pt = new ElliPt ( paramVal.getValue ( 22 ).getValue2(),
                                                 14, theta, lambda );
                        pt.setWeight ( weight[0] );
                        pt.setSD ( sd[0] );
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    }
                    if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.PHASE_TS_LBL ) ) {
                        ElliPt pt = new ElliPt ( paramVal.getValue ( 23 ).getValue2(),
                                                 15, theta, lambda );
                        // The Ts phase mirrors the Rs rule, using the second weight and sd only
                        // for the transmission ellipsometry value type.
                        if ( m_valueType.equals ( ElliDerivConstants.ELLIPS_T_LBL ) ) {
                            pt.setWeight ( weight[1] );
                            pt.setSD ( sd[1] );
                        } else {
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                        }
                        if ( hasCal ) {
                            pt.setFixedMesParameter ( this.getFixedParameter() );
                        }
                        if ( hasVarOffset ) {
                            pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                        }
                        result.addElement ( pt );
                    }
                    /** optical parameters in transmission mode */
                    if ( m_valueType.equals ( ElliDerivConstants.ELLIPS_T_LBL ) ) {
                        // In the transmission ellipsometry mode a pair is emitted only when both
                        // labels of a pair are selected, and only the first matching pair is used,
                        // so selecting both Delta/Psi and cos/tan yields just the Delta/Psi
                        // points.
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.DELTA_T_LBL )
                                && UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.PSI_T_LBL ) ) {
                            ElliPt pt = new ElliPt ( paramVal.getValue ( 24 ).getValue2(),
                                                     16, theta, lambda );
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                            pt = new ElliPt ( paramVal.getValue ( 25 ).getValue2(),
                                              17, theta, lambda );
                            pt.setWeight ( weight[1] );
                            pt.setSD ( sd[1] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                        } else if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.COS_T_LBL )
                                    && UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.TAN_T_LBL ) ) {
                            // Same pairing as above with the first point on weight[0] and the
                            // second on weight[1].
                            ElliPt pt = new ElliPt ( paramVal.getValue ( 27 ).getValue2(),
                                                     18, theta,
                                                     lambda );
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                            pt = new ElliPt ( paramVal.getValue ( 28 ).getValue2(),
                                              19, theta, lambda );
                            pt.setWeight ( weight[1] );
                            pt.setSD ( sd[1] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                        } else if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.X_T_LBL )
                                    && UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.Y_T_LBL ) ) {
                            ElliPt pt = new ElliPt ( paramVal.getValue ( 29 ).getValue2(),
                                                     20, theta,
                                                     lambda );
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                            pt = new ElliPt ( paramVal.getValue ( 30 ).getValue2(),
                                              21, theta, lambda );
                            pt.setWeight ( weight[1] );
                            pt.setSD ( sd[1] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                        }
                    } else {
                        // For other value types each transmission label is honoured on its own and
                        // every point uses weight[0] and sd[0].
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.DELTA_T_LBL ) ) {
                            ElliPt pt = new ElliPt ( paramVal.getValue ( 24 ).getValue2(),
                                                     16, theta, lambda );
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                        }
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.PSI_T_LBL ) ) {
                            ElliPt pt = new ElliPt ( paramVal.getValue ( 25 ).getValue2(),
                                                     17, theta, lambda );
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                        }
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.COS_T_LBL ) ) {
                            ElliPt pt = new ElliPt ( paramVal.getValue ( 27 ).getValue2(),
                                                     18, theta,
                                                     lambda );
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                        }
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.TAN_T_LBL ) ) {
                            ElliPt pt = new ElliPt ( paramVal.getValue ( 28 ).getValue2(),
                                                     19, theta, lambda );
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                        }
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.X_T_LBL ) ) {
                            ElliPt pt = new ElliPt ( paramVal.getValue ( 29 ).getValue2(),
                                                     20, theta,
                                                     lambda );
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                        }
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.Y_T_LBL ) ) {
                            ElliPt pt = new ElliPt ( paramVal.getValue ( 30 ).getValue2(),
                                                     21, theta, lambda );
                            pt.setWeight ( weight[0] );
                            pt.setSD ( sd[0] );
                            if ( hasCal ) {
                                pt.setFixedMesParameter ( this.getFixedParameter() );
                            }
                            if ( hasVarOffset ) {
                                pt.setSpecVariableOffset ( this.getVarOffsetParameter() );
                            }
                            result.addElement ( pt );
                        }
                    }
                }
            }
        }
        // Empty when the spectrum is a sensitivity spectrum or has no selected rows.
        return ( result );
    }
    /**
     * Same row selection and angle/wavelength pick as getData, but emits SyntheticPoint objects
     * that carry only a weight: no sd and no fixed or offset parameters are attached.
     */
    public Vector getSyntheticData() {
        int size = getSize();
        Vector result = new Vector ( size );
        
        /** *****************  some variable values ************************* */
        Wavelength lambda = null;
        Angle theta = null;
        
        if ( !isSensitivity ) {
            for ( int i = 0; i < size; i++ ) {
                if ( isSelected ( i ) ) {
                    ElliVariable paramVal = ( ElliVariable ) getValueObject ( i );
                    ParameterInter paramVar = getVarObject ( i );
                    if ( m_type.equalsIgnoreCase ( "angle" ) ) {
                        theta = ( Angle ) paramVar;
                        lambda = ( Wavelength ) m_fixedVarValue;
                    } else if ( m_type.equalsIgnoreCase ( "wavelength" ) ) {
                        lambda = ( Wavelength ) paramVar;
                        theta = ( Angle ) m_fixedVarValue;
                    }
                    /** get the weight ***************** */
                    double[] weight = ( double[] ) ( ( Row ) RowArray.get ( i ) ).getParameter (
                                          2 );
                    // Unlike getData, a value flagged as ellipsometry is not checked for both X
                    // and Y here, and the main chain has no transmittance cases, so such rows only
                    // add the label-driven points below.
                    if ( paramVal.isEllipsometry
                            || m_valueType.equalsIgnoreCase ( "Ellipsometry" ) ) {
                        SyntheticPoint pt = new SyntheticPoint ( paramVal.getValue (
                                6 ).getValue2(),
                                                     3, theta,
                                                     lambda );
                        pt.setWeight ( weight[0] );
                        result.addElement ( pt );
                        pt = new SyntheticPoint ( paramVal.getValue ( 7 ).getValue2(),
                                                  4, theta,
                                                  lambda );
                        pt.setWeight ( weight[1] );
                        result.addElement ( pt );
                    } else if ( paramVal.isX || paramVal.isY ) {
                        if ( paramVal.isX ) {
                            SyntheticPoint pt = new SyntheticPoint ( paramVal.getValue (
                                    14 ).getValue2(),
                                                         7, theta,
                                                         lambda );
                            pt.setWeight ( weight[0] );
                            result.addElement ( pt );
                        }
                        if ( paramVal.isY ) {
                            SyntheticPoint pt = new SyntheticPoint ( paramVal.getValue (
                                    15 ).getValue2(),
                                                         8, theta,
                                                         lambda );
                            pt.setWeight ( weight[0] );
                            result.addElement ( pt );
                        }
                    } else if ( paramVal.isDelta
                                || m_valueType.equalsIgnoreCase ( "Delta" ) ) {
                        SyntheticPoint pt = new SyntheticPoint (
                            paramVal.getValue ( 6 ).getValue2(),
                            3, theta,
                            lambda );
                        pt.setWeight ( weight[0] );
                        result.addElement ( pt );
                    } else if ( paramVal.isPsi
                                || m_valueType.equalsIgnoreCase ( "Psi" ) ) {
                        SyntheticPoint pt = new SyntheticPoint (
                            paramVal.getValue ( 7 ).getValue2(),
                            4, theta,
                            lambda );
                        pt.setWeight ( weight[1] );
                        result.addElement ( pt );
                    } else if ( paramVal.isReflectance
                                || m_valueType.equalsIgnoreCase ( "Reflectance" ) ) {
                        SyntheticPoint pt = new SyntheticPoint (
                            ( ( Reflectance ) paramVal.getValue ( 4 ) ).getValue ( 10 ),
                            0,
                            theta, lambda );
                        pt.setWeight ( weight[0] );
                        result.addElement ( pt );
                    } else if ( paramVal.isCompleteEllipsometry
                                || m_valueType.equalsIgnoreCase ( COMPLETE_ELLIPSOMETRY ) ) {
                        SyntheticPoint pt = new SyntheticPoint (
                            ( ( Reflectance ) paramVal.getValue ( 4 ) ).getValue ( 10 ),
                                                     1,
                                                     theta, lambda );
                        pt.setWeight ( weight[0] );
                        result.addElement ( pt );
                        pt = new SyntheticPoint (
                            ( ( Reflectance ) paramVal.getValue ( 5 ) ).getValue ( 10 ),
                                                  2,
                                                  theta, lambda );
                        pt.setWeight ( weight[1] );
                        result.addElement ( pt );
                    } else if ( paramVal.isAbsRp ) {
                        SyntheticPoint pt = new SyntheticPoint (
                            ( ( Reflectance ) paramVal.getValue ( 4 ) ).getValue ( 10 ),
                            1, theta, lambda );
                        pt.setWeight ( weight[0] );
                        result.addElement ( pt );
                    } else if ( paramVal.isAbsRs ) {
                        SyntheticPoint pt = new SyntheticPoint (
                            ( ( Reflectance ) paramVal.getValue ( 5 ) ).getValue (
                                10 ),
                            2, theta, lambda );
                        pt.setWeight ( weight[0] );
                        result.addElement ( pt );
                    }
                    /** phase parameters */
                    if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.PHASE_RP_LBL ) ) {
                        // Phase points all take weight[0] here, including the Rs and Ts phases
                        // that getData weights differently for the ellipsometry types.
                        SyntheticPoint pt = new SyntheticPoint (
                            paramVal.getValue ( 20 ).getValue2(),
                            9, theta, lambda );
                        pt.setWeight ( weight[0] );
                        result.addElement ( pt );
                    }
                    if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.PHASE_RS_LBL ) ) {
                        SyntheticPoint pt = new SyntheticPoint (
                            paramVal.getValue ( 21 ).getValue2(),
                            10, theta, lambda );
                        pt.setWeight ( weight[0] );
                        result.addElement ( pt );
                    }
                    if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.PHASE_TP_LBL ) ) {
                        SyntheticPoint pt = new SyntheticPoint (
                            paramVal.getValue ( 22 ).getValue2(),
                            14, theta, lambda );
                        pt.setWeight ( weight[0] );
                        result.addElement ( pt );
                    }
                    if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.PHASE_TS_LBL ) ) {
                        SyntheticPoint pt = new SyntheticPoint (
                            paramVal.getValue ( 23 ).getValue2(),
                            15, theta, lambda );
                        pt.setWeight ( weight[0] );
                        result.addElement ( pt );
                    }
                    /** optical parameters in transmission mode */
                    if ( m_valueType.equals ( ElliDerivConstants.ELLIPS_T_LBL ) ) {
                        // Pairing rules match getData: both labels of a pair must be selected and
                        // only the first matching pair is emitted.
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.DELTA_T_LBL )
                                && UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.PSI_T_LBL ) ) {
                            SyntheticPoint pt = new SyntheticPoint (
                                paramVal.getValue ( 24 ).getValue2(), 16, theta,
                                lambda );
                            pt.setWeight ( weight[0] );
                            result.addElement ( pt );
                            pt = new SyntheticPoint ( paramVal.getValue ( 25 ).getValue2(),
                                                      17, theta, lambda );
                            pt.setWeight ( weight[1] );
                            result.addElement ( pt );
                        } else if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.COS_T_LBL )
                                    && UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.TAN_T_LBL ) ) {
                            SyntheticPoint pt = new SyntheticPoint ( paramVal.getValue ( 27 ).getValue2(),
                                                         18,
                                                         theta, lambda );
                            pt.setWeight ( weight[0] );
                            result.addElement ( pt );
                            pt = new SyntheticPoint ( paramVal.getValue ( 28 ).getValue2(),
                                                      19, theta,
                                                      lambda );
                            pt.setWeight ( weight[1] );
                            result.addElement ( pt );
                        } else if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.X_T_LBL )
                                    && UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.Y_T_LBL ) ) {
                            SyntheticPoint pt = new SyntheticPoint ( paramVal.getValue ( 29 ).getValue2(), 20,
                                                         theta, lambda );
                            pt.setWeight ( weight[0] );
                            result.addElement ( pt );
                            pt = new SyntheticPoint ( paramVal.getValue ( 30 ).getValue2(), 21,
                                                      theta, lambda );
                            pt.setWeight ( weight[1] );
                            result.addElement ( pt );
                        }
                    } else {
                        // Independent emission for other value types, each point using weight[0].
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.DELTA_T_LBL ) ) {
                            SyntheticPoint pt = new SyntheticPoint (
                                paramVal.getValue ( 24 ).getValue2(), 16, theta,
                                lambda );
                            pt.setWeight ( weight[0] );
                            result.addElement ( pt );
                        }
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.PSI_T_LBL ) ) {
                            SyntheticPoint pt = new SyntheticPoint ( paramVal.getValue ( 25 ).getValue2(),
                                                         17, theta,
                                                         lambda );
                            pt.setWeight ( weight[0] );
                            result.addElement ( pt );
                        }
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.COS_T_LBL ) ) {
                            SyntheticPoint pt = new SyntheticPoint ( paramVal.getValue ( 27 ).getValue2(),
                                                         18,
                                                         theta, lambda );
                            pt.setWeight ( weight[0] );
                            result.addElement ( pt );
                        }
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.TAN_T_LBL ) ) {
                            SyntheticPoint pt = new SyntheticPoint ( paramVal.getValue ( 28 ).getValue2(),
                                                         19, theta,
                                                         lambda );
                            pt.setWeight ( weight[0] );
                            result.addElement ( pt );
                        }
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.X_T_LBL ) ) {
                            SyntheticPoint pt = new SyntheticPoint ( paramVal.getValue ( 29 ).getValue2(), 20,
                                                         theta, lambda );
                            pt.setWeight ( weight[0] );
                            result.addElement ( pt );
                        }
                        if ( UtilsLeo.containsString ( m_selectParamList , ElliDerivConstants.Y_T_LBL ) ) {
                            SyntheticPoint pt = new SyntheticPoint ( paramVal.getValue ( 30 ).getValue2(), 21,
                                                          theta, lambda );
                            pt.setWeight ( weight[0] );
                            result.addElement ( pt );
                        }
                    }
                }
            }
        }
        return ( result );
    }
    /**
     * Turns a list of ElliPt into rows, and every point must be an ElliPt. For value types that
     * take two points per row, the initial capacity is halved. Weight and sd start at 1.0 for each
     * row.
     */
    private void loadPoints ( List data ) {
        // paramValTemp and paramValTemp1 carry the first and second halves of a paired value
        // across loop iterations until both are present.
        ParameterInter paramVar = null;
        VariableInter paramVal = null;
        ElliParameter paramValTemp = null;
        ElliParameter paramValTemp1 = null;
        ElliParameter paramValTemp2 = null;
        int arrayLen = data.size();
        // Paired types produce one row per two points, so the capacity is halved: 40 points of
        // ellipsometry data allocate room for 20 rows.
        if ( m_valueType.equalsIgnoreCase ( "ellipsometry" )
                || m_valueType.equalsIgnoreCase ( "complete" )
                || m_valueType.equals ( ElliDerivConstants.ELLIPS_T_LBL ) ) {
            arrayLen /= 2;
        }
        this.allocateRows ( arrayLen );
        this.m_selectedSpec = true;
        // The same two arrays are reused for every row; this is possible because the Row
        // constructor copies their contents rather than keeping them.
        double[] weight = new double[2];
        double[] sd = new double[2];
        for ( int i = 0; i < data.size(); i++ ) {
            // Weight and sd fall back to 1.0 only when no half-built pair is pending, so the first
            // half's weight is not wiped before the second half arrives.
            if ( ( paramValTemp == null ) && ( paramValTemp1 == null ) ) {
                java.util.Arrays.fill ( weight, 1.0 );
                java.util.Arrays.fill ( sd, 1.0 );
            }
            ElliPt pt = ( lordano.core.Ellipsometry.ElliPt ) data.get ( i );
            // The swept value is read from the point according to m_type; for any other type
            // paramVar keeps its previous value.
            if ( this.m_type.equalsIgnoreCase ( "wavelength" ) ) {
                paramVar = pt.getWavelength();
            } else if ( this.m_type.equalsIgnoreCase ( "angle" ) ) {
                paramVar = pt.getAngle();
            }
            // Points fill the first or second half by unit regardless of order: unit 3 then 4, or
            // 4 then 3, both yield one row. A repeated unit before its partner overwrites the
            // pending half.
            if ( this.m_valueType.equalsIgnoreCase ( "ellipsometry" ) ) {
                if ( pt.getUnit() == 3 ) {
                    paramValTemp = new ElliAngle ( 0,
                                                   new Angle ( Angle.DEGREE, pt.getValue() ) );
                    weight[0] = pt.getWeight();
                    sd[0] = pt.getSD();
                } else if ( pt.getUnit() == 5 ) {
                    paramValTemp = new ElliAngle ( 2, pt.getValue() );
                    weight[0] = pt.getWeight();
                    sd[0] = pt.getSD();
                } else if ( pt.getUnit() == 4 ) {
                    paramValTemp1 = new ElliAngle ( 1,
                                                    new Angle ( Angle.DEGREE, pt.getValue() ) );
                    weight[1] = pt.getWeight();
                    sd[1] = pt.getSD();
                } else if ( pt.getUnit() == 6 ) {
                    paramValTemp1 = new ElliAngle ( 3, pt.getValue() );
                    weight[1] = pt.getWeight();
                    sd[1] = pt.getSD();
                } else if ( pt.getUnit() == 7 ) {
                    paramValTemp = new XY_Parameter ( pt.getValue(), 0 );
                    weight[0] = pt.getWeight();
                    sd[0] = pt.getSD();
                } else if ( pt.getUnit() == 8 ) {
                    paramValTemp1 = new XY_Parameter ( pt.getValue(), 1 );
                    weight[1] = pt.getWeight();
                    sd[1] = pt.getSD();
                }
                // The row is added once both halves exist; clearing them afterwards starts the
                // next pair and re-enables the weight reset.
                if ( ( paramValTemp != null ) && ( paramValTemp1 != null ) ) {
                    this.addPoint ( paramVar,
                                    new ElliVariable ( paramValTemp, paramValTemp1 ),
                                    weight, sd, 0, true );
                    paramValTemp = null;
                    paramValTemp1 = null;
                }
            } else if ( this.m_valueType.equalsIgnoreCase ( "Delta" ) ) {
                // Unit 3 is taken as degrees and wrapped in an Angle; any other unit is passed to
                // ElliAngle as a raw number, and every point becomes its own row.
                paramValTemp = null;
                if ( pt.getUnit() == 3 ) {
                    paramValTemp = ( new ElliAngle ( 0,
                                                     new Angle ( Angle.DEGREE, pt.getValue() ) ) );
                } else {
                    paramValTemp = ( new ElliAngle ( 2, pt.getValue() ) );
                }
                paramVal = new ElliVariable ( ( ElliAngle ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
                paramValTemp = null;
            } else if ( this.m_valueType.equalsIgnoreCase ( XY ) ) {
                // Units 7 and 8 each produce a separate single-value row here rather than a pair.
                if ( pt.getUnit() == 7 ) {
                    paramValTemp = new XY_Parameter ( pt.getValue(), 0 );
                    paramVal = new ElliVariable ( ( XY_Parameter ) paramValTemp );
                    weight[0] = pt.getWeight();
                    sd[0] = pt.getSD();
                    this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
                }
                if ( pt.getUnit() == 8 ) {
                    paramValTemp = new XY_Parameter ( pt.getValue(), 1 );
                    paramVal = new ElliVariable ( ( XY_Parameter ) paramValTemp );
                    weight[0] = pt.getWeight();
                    sd[0] = pt.getSD();
                    this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
                }
            } else if ( this.m_valueType.equalsIgnoreCase ( "Psi" ) ) {
                // Psi points store their weight and sd in the second components, matching the
                // second half of the ellipsometry pair.
                paramValTemp1 = null;
                if ( pt.getUnit() == 4 ) {
                    paramValTemp1 = new ElliAngle ( 1,
                                                    new Angle ( Angle.DEGREE, pt.getValue() ) );
                } else {
                    paramValTemp1 = new ElliAngle ( 3, pt.getValue() );
                }
                paramVal = new ElliVariable ( ( ElliAngle ) paramValTemp1 );
                weight[1] = pt.getWeight();
                sd[1] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
                paramValTemp1 = null;
            } else if ( this.m_valueType.equals ( ElliDerivConstants.X_LBL ) ) {
                // X and Y value types wrap the point's value directly, one row per point.
                paramValTemp = new XY_Parameter ( pt.getValue(), 0 );
                paramVal = new ElliVariable ( ( XY_Parameter ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            } else if ( this.m_valueType.equals ( ElliDerivConstants.Y_LBL ) ) {
                paramValTemp = new XY_Parameter ( pt.getValue(), 1 );
                paramVal = new ElliVariable ( ( XY_Parameter ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            } else if ( this.m_valueType.equalsIgnoreCase ( "Reflectance" ) ) {
                // Reflectance, Rp and Rs wrap the point value as it is, without the percentage
                // conversion setMeasurementToSpec applies.
                paramValTemp = new Reflectance ( 2, pt.getValue() );
                paramVal = new ElliVariable ( ( Reflectance ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            } else if ( this.m_valueType.equalsIgnoreCase ( "Rp" ) ) {
                paramValTemp = new Reflectance ( 0, pt.getValue() );
                paramVal = new ElliVariable ( ( Reflectance ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            } else if ( this.m_valueType.equalsIgnoreCase ( "Rs" ) ) {
                paramValTemp = new Reflectance ( 1, pt.getValue() );
                paramVal = new ElliVariable ( ( Reflectance ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            } else if ( this.m_valueType.equals ( ElliDerivConstants.TP_LBL ) ) {
                paramValTemp = new Transmittance ( 0, pt.getValue() );
                paramVal = new ElliVariable ( ( Transmittance ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            } else if ( this.m_valueType.equals ( ElliDerivConstants.TS_LBL ) ) {
                paramValTemp = new Transmittance ( 1, pt.getValue() );
                paramVal = new ElliVariable ( ( Transmittance ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            } else if ( this.m_valueType.equals ( ElliDerivConstants.T_LBL ) ) {
                paramValTemp = new Transmittance ( 2, pt.getValue() );
                paramVal = new ElliVariable ( ( Transmittance ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            } else if ( this.m_valueType.equals ( ElliDerivConstants.PHASE_RP_LBL ) ) {
                // Each phase type writes the value into its own component of a fresh PhaseRT and
                // keeps the point's bidrant.
                paramValTemp = new PhaseRT();
                ( ( PhaseRT ) paramValTemp ).setValue ( 0, pt.getValue() );
                ( ( PhaseRT ) paramValTemp ).setBidrant ( pt.getBidrant() );
                paramVal = new ElliVariable ( ( PhaseRT ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            } else if ( this.m_valueType.equals ( ElliDerivConstants.PHASE_RS_LBL ) ) {
                paramValTemp = new PhaseRT();
                ( ( PhaseRT ) paramValTemp ).setValue ( 1, pt.getValue() );
                ( ( PhaseRT ) paramValTemp ).setBidrant ( pt.getBidrant() );
                paramVal = new ElliVariable ( ( PhaseRT ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            } else if ( this.m_valueType.equals ( ElliDerivConstants.PHASE_TP_LBL ) ) {
                paramValTemp = new PhaseRT();
                ( ( PhaseRT ) paramValTemp ).setValue ( 2, pt.getValue() );
                ( ( PhaseRT ) paramValTemp ).setBidrant ( pt.getBidrant() );
                paramVal = new ElliVariable ( ( PhaseRT ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            } else if ( this.m_valueType.equals ( ElliDerivConstants.PHASE_TS_LBL ) ) {
                paramValTemp = new PhaseRT();
                ( ( PhaseRT ) paramValTemp ).setValue ( 3, pt.getValue() );
                ( ( PhaseRT ) paramValTemp ).setBidrant ( pt.getBidrant() );
                paramVal = new ElliVariable ( ( PhaseRT ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            }
            /** transmission parameter series */
            if ( m_valueType.equals ( ElliDerivConstants.ELLIPS_T_LBL ) ) {
                // Transmission ellipsometry pairs units 16 and 17 the same way the reflection pair
                // works, sharing the pending-half variables, and marks both halves with type 1.
                if ( pt.getUnit() == 16 ) {
                    paramValTemp = new ElliAngle ( 0,
                                                   new Angle ( Angle.DEGREE, pt.getValue() ) );
                    ( ( ElliAngle ) paramValTemp ).setType ( 1 );
                    weight[0] = pt.getWeight();
                    sd[0] = pt.getSD();
                } else if ( pt.getUnit() == 17 ) {
                    paramValTemp1 = new ElliAngle ( 1,
                                                    new Angle ( Angle.DEGREE, pt.getValue() ) );
                    ( ( ElliAngle ) paramValTemp1 ).setType ( 1 );
                    weight[1] = pt.getWeight();
                    sd[1] = pt.getSD();
                }
                // Emits and clears the pair exactly like the reflection pairing above.
                if ( ( paramValTemp != null ) && ( paramValTemp1 != null ) ) {
                    this.addPoint ( paramVar,
                                    new ElliVariable ( paramValTemp, paramValTemp1 ),
                                    weight, sd, 0, true );
                    paramValTemp = null;
                    paramValTemp1 = null;
                }
            } else if ( m_valueType.equals ( ElliDerivConstants.DELTA_T_LBL ) ) {
                // Single Delta or Psi transmission points become one row each, both using the
                // first weight and sd components.
                paramValTemp = new ElliAngle ( 0,
                                               new Angle ( Angle.DEGREE, pt.getValue() ) );
                ( ( ElliAngle ) paramValTemp ).setType ( 1 );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar,
                                new ElliVariable ( paramValTemp ),
                                weight, sd, 0, true );
                paramValTemp = null;
            } else if ( m_valueType.equals ( ElliDerivConstants.PSI_T_LBL ) ) {
                paramValTemp = new ElliAngle ( 1,
                                               new Angle ( Angle.DEGREE, pt.getValue() ) );
                ( ( ElliAngle ) paramValTemp ).setType ( 1 );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar,
                                new ElliVariable ( paramValTemp ),
                                weight, sd, 0, true );
                paramValTemp = null;
            } else if ( pt.getUnit() == 18 ) {
                // Units 18 and 19 add a row for any value type not handled by the three branches
                // above, storing weight and sd in the first and second components respectively.
                paramValTemp = new ElliAngle ( 2, pt.getValue() );
                ( ( ElliAngle ) paramValTemp ).setType ( 1 );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar,
                                new ElliVariable ( paramValTemp ),
                                weight, sd, 0, true );
                paramValTemp = null;
            } else if ( pt.getUnit() == 19 ) {
                paramValTemp = new ElliAngle ( 3, pt.getValue() );
                ( ( ElliAngle ) paramValTemp ).setType ( 1 );
                weight[1] = pt.getWeight();
                sd[1] = pt.getSD();
                this.addPoint ( paramVar,
                                new ElliVariable ( paramValTemp ),
                                weight, sd, 0, true );
                paramValTemp = null;
            } else if ( m_valueType.equals ( ElliDerivConstants.X_T_LBL ) ) {
                // X and Y transmission points become single rows marked with type 1.
                paramValTemp = new XY_Parameter ( pt.getValue(), 0 );
                ( ( XY_Parameter ) paramValTemp ).setType ( 1 );
                paramVal = new ElliVariable ( ( XY_Parameter ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            } else if ( m_valueType.equals ( ElliDerivConstants.Y_T_LBL ) ) {
                paramValTemp = new XY_Parameter ( pt.getValue(), 1 );
                ( ( XY_Parameter ) paramValTemp ).setType ( 1 );
                paramVal = new ElliVariable ( ( XY_Parameter ) paramValTemp );
                weight[0] = pt.getWeight();
                sd[0] = pt.getSD();
                this.addPoint ( paramVar, paramVal, weight, sd, 0, true );
            }
        }
    }
    /**
     * Spectrum-level flag read by convertSpecToData; per-row flags are untouched.
     */
    public void setSelected ( boolean isSelected ) {
        this.m_selectedSpec = isSelected;
    }
    public boolean isSelectedSpectrum () {
        return ( this.m_selectedSpec );
    }
    /**
     * Deep-copies rows, fixed value, select list and attribute; the fixed and offset parameters
     * and the system configuration are shared with the copy through super.clone.
     */
    public Object clone() throws CloneNotSupportedException {
        ElliSpectrum spec = ( ElliSpectrum ) super.clone();
        // Each row is cloned so weights, sd and flags can be edited on the copy without touching
        // this spectrum.
        TFArrayList rows = new TFArrayList ( RowArray.size() );
        for ( Iterator i = RowArray.iterator(); i.hasNext(); ) {
            rows.add ( ( ( Row ) i.next() ).clone() );
        }
        spec.RowArray = rows;
        // Any fixed value that is not an Angle is cast to Wavelength, so the fixed value must be
        // one of these two classes for cloning to succeed.
        if ( m_fixedVarValue instanceof Angle ) {
            spec.m_fixedVarValue = ( Angle ) ( ( Angle ) m_fixedVarValue ).clone();
        } else {
            spec.m_fixedVarValue = ( Wavelength ) ( ( Wavelength ) m_fixedVarValue ).clone();
        }
        if ( m_selectParamList != null ) {
            spec.m_selectParamList = new Vector ( m_selectParamList.size() );
            for ( int i = 0; i < m_selectParamList.size(); i++ )
                spec.m_selectParamList.add ( m_selectParamList.get ( i ) );
        }
        if ( m_attribute != null )
            spec.m_attribute = ( SpecAttribution ) m_attribute.clone();
        else
            spec.m_attribute = new SpecAttribution();
        return ( spec );
    }
    /**
     * One point of the spectrum; the slot numbers used by getParameter and setParameter are 0
     * variable, 1 value, 2 weight, 3 sd, 4 time and 5 selection flag, and the outer methods
     * address rows only through them.
     */
    public class Row implements Cloneable, Serializable {
        private static final long serialVersionUID = 867477386861562354L;
        ParameterInter variableParameter;
        VariableInter valueParameter;
        double[] weight;
        double[] sd;
        Double time;
        Boolean isSelected;
        /**
         * Leaves every field null; used by importXML, which fills the fields from XML.
         */
        Row() {}
        /**
         * Always allocates fresh two-element weight and sd arrays, so the caller's arrays are
         * never shared with the row.
         */
        Row ( ParameterInter variableParameter, VariableInter valueParameter,
              double[] weight, double[] sd, double time, boolean isSelected ) {
            this.variableParameter = variableParameter;
            this.valueParameter = valueParameter;
            this.weight = new double[2];
            this.sd = new double[2];
            // A null weight or sd defaults both components to 1, meaning every point counts
            // equally unless told otherwise.
            if ( weight == null ) {
                this.weight[0] = 1;
                this.weight[1] = 1;
            } else {
                this.weight[0] = weight[0];
                this.weight[1] = weight[1];
            }
            if ( sd == null ) {
                this.sd[0] = 1;
                this.sd[1] = 1;
            } else {
                this.sd[0] = sd[0];
                this.sd[1] = sd[1];
            }
            // time and isSelected are boxed so they can pass through the Object-typed slot
            // accessors.
            this.time = new Double ( time );
            this.isSelected = new Boolean ( isSelected );
        }
        public Object clone() {
            Row object = null;
            try {
                // super.clone keeps the outer spectrum reference, so a cloned row still reads
                // m_type and m_valueType from the original spectrum, even after it is put into a
                // cloned ElliSpectrum. The weight and sd arrays are copied so that the copy and
                // this row do not share them.
                object = ( Row ) super.clone();
                if ( weight != null )
                    object.weight = weight.clone();
                if ( sd != null )
                    object.sd = sd.clone();
                // Only these four variable classes are copied; any other variable type keeps the
                // reference set by super.clone and is shared with the copy.
                if ( variableParameter instanceof Wavelength ) {
                    object.variableParameter
                        = ( Wavelength ) ( ( Wavelength ) variableParameter ).clone();
                } else if ( variableParameter instanceof Angle ) {
                    object.variableParameter
                        = ( Angle ) ( ( Angle ) variableParameter ).clone();
                } else if ( variableParameter instanceof OptCnst ) {
                    object.variableParameter
                        = ( OptCnst ) ( ( OptCnst ) variableParameter ).clone();
                } else if ( variableParameter instanceof Thickness ) {
                    object.variableParameter
                        = ( Thickness ) ( ( Thickness ) variableParameter ).clone();
                }
                // Any value that is not an ElliVariable is cast to Deriv, so rows must hold one of
                // these two types to be cloned.
                if ( valueParameter instanceof ElliVariable ) {
                    object.valueParameter
                        = ( ElliVariable ) ( ( ElliVariable ) this.valueParameter ).clone();
                } else {
                    object.valueParameter
                        = ( Deriv ) ( ( Deriv ) this.valueParameter ).clone();
                }
                object.isSelected = new Boolean ( isSelected.booleanValue() );
                object.time = new Double ( time.doubleValue() );
            } catch ( CloneNotSupportedException e ) {}
            return ( object );
        }
        /**
         * Writes the variable, one or two value parameters chosen by the outer spectrum's value
         * type, the optional time, the selection flag and both sd and weight pairs.
         */
        public Element exportXML() {
            Element el = new Element ( "point" );
            el.addContent ( new Element ( "variable" ).addContent (
                                variableParameter.exportXML() ) );
            Element elValue = new Element ( "value" );
            // Ellipsometry, complete ellipsometry and XY types each write two parameters per
            // point; every other type writes the single parameter whose slot
            // ElliDerivConstants.convertType gives for the label.
            if ( ElliSpectrum.this.m_valueType.equals ( ELLIPSOMETRY ) ) {
                elValue.addContent (
                    valueParameter.getValue (
                        6 ).exportXML() );
                elValue.addContent (
                    valueParameter.getValue (
                        7 ).exportXML() );
            } else if ( ElliSpectrum.this.m_valueType.equals ( COMPLETE_ELLIPSOMETRY ) ) {
                elValue.addContent (
                    valueParameter.getValue (
                        4 ).exportXML() );
                elValue.addContent (
                    valueParameter.getValue (
                        5 ).exportXML() );
            } else if ( ElliSpectrum.this.m_valueType.equals ( XY ) ) {
                elValue.addContent (
                    valueParameter.getValue ( 14 ).exportXML() );
                elValue.addContent (
                    valueParameter.getValue ( 15 ).exportXML() );
            } else {
                elValue.addContent (
                    valueParameter.getValue (
                        ElliDerivConstants.convertType ( ElliSpectrum.this.m_valueType ) ).exportXML() );
            }
            el.addContent ( elValue );
            // Time is omitted when null, which is the case for rows rebuilt by importXML from an
            // element without a time child.
            if ( time != null )
                el.addContent ( new Element ( "time" ).setText ( String.valueOf ( time.doubleValue() ) ) );
            el.addContent ( new Element ( "selected" ).setText ( Boolean.toString ( Boolean.valueOf ( isSelected.booleanValue() ).booleanValue() ) ) );
            elValue = new Element ( "sd" );
            elValue.addContent ( new Element ( "value" ).setText ( String.valueOf (
                                     sd[0] ) ) );
            elValue.addContent ( new Element ( "value" ).setText ( String.valueOf (
                                     sd[1] ) ) );
            el.addContent ( elValue );
            elValue = new Element ( "weight" );
            elValue.addContent ( new Element ( "value" ).setText ( String.valueOf (
                                     weight[0] ) ) );
            elValue.addContent ( new Element ( "value" ).setText ( String.valueOf (
                                     weight[1] ) ) );
            el.addContent ( elValue );
            return ( el );
        }
        /**
         * Returns false when the catch runs. In that case the row is left with whatever fields
         * were set before the failure.
         */
        public boolean importXML ( Element el ) {
            boolean done = true;
            try {
                Element tempEl
                = ( Element ) el.getChild ( "variable" ).getChildren().get ( 0 );
                // The variable class comes from the outer spectrum's m_type, so the spectrum's
                // importXML must set m_type before creating rows.
                this.variableParameter
                = ( ParameterInter ) UtilsLeo.getInstance ( ElliSpectrum.this.m_type );
                variableParameter.importXML ( tempEl );
                List params = el.getChild ( "value" ).getChildren ( "ElliParameter" );
                // One ElliParameter child makes a single-valued row, and two or more make a paired
                // row from the first two; an empty list fails at get(0) and the row import returns
                // false.
                if ( params.size() == 1 ) {
                    tempEl = ( Element ) params.get ( 0 );
                    ElliParameter paramVal1
                    = ( ElliParameter ) UtilsLeo.getInstance ( tempEl.getChildTextTrim (
                                "parameter_type" ) );
                    paramVal1.importXML ( tempEl );
                    this.valueParameter = new ElliVariable ( paramVal1 );
                } else {
                    tempEl = ( Element ) params.get ( 0 );
                    ElliParameter paramVal1
                    = ( ElliParameter ) UtilsLeo.getInstance ( tempEl.getChildTextTrim (
                                "parameter_type" ) );
                    paramVal1.importXML ( tempEl );
                    tempEl = ( Element ) params.get ( 1 );
                    ElliParameter paramVal2
                    = ( ElliParameter ) UtilsLeo.getInstance ( tempEl.getChildTextTrim (
                                "parameter_type" ) );
                    paramVal2.importXML ( tempEl );
                    this.valueParameter = new ElliVariable ( paramVal1, paramVal2 );
                }
                // A missing or unrecognised selected text yields false, since Boolean.valueOf
                // accepts only "true" in any case.
                isSelected = Boolean.valueOf ( el.getChildTextTrim ( "selected" ) );
                params = el.getChild ( "sd" ).getChildren ( "value" );
                sd = new double[2];
                sd[0] = UtilsLeo.stringToDouble ( ( ( Element ) params.get (
                                                        0 ) ).getTextTrim() );
                sd[1] = UtilsLeo.stringToDouble ( ( ( Element ) params.get (
                                                        1 ) ).getTextTrim() );
                params = el.getChild ( "weight" ).getChildren ( "value" );
                weight = new double[2];
                weight[0] = UtilsLeo.stringToDouble ( ( ( Element ) params.get (
                                                            0 ) ).getTextTrim() );
                weight[1] = UtilsLeo.stringToDouble ( ( ( Element ) params.get (
                                                            1 ) ).getTextTrim() );
                tempEl = el.getChild ( "time" );
                // The time element is optional and time stays null when it is absent.
                if ( tempEl != null )
                    time = new Double ( tempEl.getTextTrim() );
            } catch ( Exception e ) {
                ElliSpectrum.getLogger().error ( "Problem importing XML", e );
                done = false;
            }
            return ( done );
        }
        /**
         * A null obj and any slot outside 0 to 5 are ignored; weight and sd are copied
         * element-wise into the existing arrays, so obj must hold at least two entries.
         */
        public void setParameter ( Object obj, int where ) {
            if ( obj == null )
                return;
            switch ( where ) {
            case 0:
                this.variableParameter = ( ParameterInter ) obj;
                break;
            case 1:
                this.valueParameter = ( VariableInter ) obj;
                break;
            case 2:
                this.weight[0] = ( ( double[] ) obj ) [0];
                this.weight[1] = ( ( double[] ) obj ) [1];
                break;
            case 3:
                this.sd[0] = ( ( double[] ) obj ) [0];
                this.sd[1] = ( ( double[] ) obj ) [1];
                break;
            case 4:
                this.time = ( Double ) obj;
                break;
            case 5:
                isSelected = ( Boolean ) obj;
                break;
            }
        }
        /**
         * Returns live references, including the weight and sd arrays, so writing into a returned
         * array changes the row; slots outside 0 to 5 give null.
         */
        public Object getParameter ( int where ) {
            Object obj = null;
            switch ( where ) {
            case 0:
                obj = this.variableParameter;
                break;
            case 1:
                obj = this.valueParameter;
                break;
            case 2:
                obj = this.weight;
                break;
            case 3:
                obj = this.sd;
                break;
            case 4:
                obj = this.time;
                break;
            case 5:
                obj = this.isSelected;
                break;
            }
            return ( obj );
        }
        /**
         * Compares the variable for slot 0 and the value for slot 1 through their own equals; any
         * other slot returns false.
         */
        public boolean equals ( int paramType, Row row ) {
            boolean result = false;
            switch ( paramType ) {
            case 0:
                result = this.variableParameter.equals ( row.variableParameter );
                break;
            case 1:
                result = this.valueParameter.equals ( row.valueParameter );
                break;
            }
            return ( result );
        }
        /**
         * Used by the comparator and the min/max searches; the ordering comes entirely from
         * ParameterInter.lessThan.
         */
        public boolean lessThanVariable ( Row row ) {
            return ( this.variableParameter.lessThan ( row.variableParameter ) );
        }
        /**
         * The vartype picks which component of the value objects is compared.
         */
        public boolean lessThanEqualValue ( Row row, int vartype ) {
            return ( this.valueParameter.lessThanEqual ( row.valueParameter,
                     vartype ) );
        }
        public boolean lessThanEqualAbsValue ( Row row, int vartype ) {
            return ( this.valueParameter.lessThanEqualAbsolute (
                         row.valueParameter, vartype ) );
        }
    }
    /**
     * Orders rows by variable for sortByVariable; equality is tested on the configured slot, but
     * ordering always uses the variable.
     */
    public class VariableComparator implements Comparator, Serializable {
        private static final long serialVersionUID = -4061567411397912786L;
        /**
         * Slot passed to Row.equals; sortByVariable uses 0, so two rows with equal variables
         * compare as 0.
         */
        int varType;
        VariableComparator ( int vartype ) {
            this.varType = vartype;
        }
        // Compares two pairs: returns -1, 0 or 1, if the first Object is less,
        // equal or greater than the second.
        public int compare ( Object o1, Object o2 ) {
            // Defaults to 1, so any pair that is neither equal nor less sorts the first row after
            // the second: rows at 500 and 400 give 1, and 400 against 500 gives -1.
            int result = 1;
            Row row1 = ( Row ) o1;
            Row row2 = ( Row ) o2;
            if ( row1.equals ( this.varType, row2 ) ) {
                result = 0;
            } else if ( row1.lessThanVariable ( row2 ) ) {
                result = -1;
            }
            return ( result );
        }
    }
    /**
     * Free-form description of the spectrum addressed by the integer keys below; exportXML and
     * importXML carry all seven fields.
     */
    public class SpecAttribution implements Cloneable, Serializable {
        private static final long serialVersionUID = -6628718103123413547L;
        /**
         * Keys for setValue and getValue; LOCATION maps to a double[] and every other key to a
         * String.
         */
        public static final int COMMENT = 0;
        public static final int LOCATION = 1;
        public static final int DATE = 2;
        public static final int USER_NAME = 3;
        public static final int Wafer_ID = 4;
        public static final int Wafer_LOT = 5;
        public static final int SPECTRUM_NAME = 6;
        private String comment;
        private double[] location;
        private String date;
        private String userName;
        private String WaferID;
        private String lot;
        private String specName;
        /**
         * Defaults give every field a non-null value, so exportXML and clone work on a freshly
         * made attribute.
         */
        protected SpecAttribution() {
            this.comment = "comment";
            this.location = new double[2];
            java.util.Arrays.fill ( this.location, 0.0 );
            // The creation time is stored as locale-formatted text, so the date string depends on
            // the default locale.
            this.date = ( new Date() ).toLocaleString();
            this.userName = "Unknown";
            this.WaferID = "";
            this.lot = "";
            this.specName = "Spectrum";
        }
        /**
         * obj must match the key's type or the cast throws; unknown keys are ignored. The location
         * array is stored by reference, not copied.
         */
        public void setValue ( Object obj, int where ) {
            switch ( where ) {
            case COMMENT:
                this.comment = ( String ) obj;
                break;
            case LOCATION:
                this.location = ( double[] ) obj;
                break;
            case DATE:
                this.date = ( String ) obj;
                break;
            case USER_NAME:
                this.userName = ( String ) obj;
                break;
            case Wafer_ID:
                this.WaferID = ( String ) obj;
                break;
            case Wafer_LOT:
                this.lot = ( String ) obj;
                break;
            case SPECTRUM_NAME:
                this.specName = ( String ) obj;
                break;
            }
        }
        /**
         * Returns null for unknown keys; the location comes back as the live array.
         */
        public Object getValue ( int where ) {
            Object obj = null;
            switch ( where ) {
            case COMMENT:
                obj = this.comment;
                break;
            case LOCATION:
                obj = this.location;
                break;
            case DATE:
                obj = this.date;
                break;
            case USER_NAME:
                obj = this.userName;
                break;
            case Wafer_ID:
                obj = this.WaferID;
                break;
            case Wafer_LOT:
                obj = this.lot;
                break;
            case SPECTRUM_NAME:
                obj = this.specName;
                break;
            }
            return ( obj );
        }
        /**
         * Copies every string and the location pair; null WaferID or lot become empty strings in
         * the copy.
         */
        public Object clone() {
            lordano.core.Ellipsometry.ElliSpectrum.SpecAttribution att = null;
            try {
                att = ( SpecAttribution ) super.clone();
                att.comment = new String ( this.comment );
                att.date = new String ( this.date );
                att.userName = new String ( this.userName );
                // A null spectrum name is replaced with "test" on this object as well as the copy.
                if ( this.specName == null )
                    this.specName = "test";
                att.specName = new String ( this.specName );
                if ( this.WaferID != null )
                    att.WaferID = new String ( this.WaferID );
                else
                    att.WaferID = "";
                if ( this.lot != null )
                    att.lot = new String ( this.lot );
                else
                    att.lot = "";
                // The location is copied element by element, so it must be a non-null array with
                // at least two entries.
                double[] location = new double[2];
                location[0] = this.location[0];
                location[1] = this.location[1];
                att.location = location;
            } catch ( CloneNotSupportedException e ) {
                ElliSpectrum.getLogger().error ( "Problem clonning", e );
            }
            return ( att );
        }
        /**
         * userName is written under the element name operator, which importXML reads back into the
         * same field.
         */
        public Element exportXML() {
            Element el = new Element ( "attribute" );
            el.addContent ( new Element ( "comment" ).setText ( this.comment ) );
            el.addContent ( new Element ( "date" ).setText ( this.date ) );
            el.addContent ( new Element ( "operator" ).setText ( this.userName ) );
            el.addContent ( new Element ( "waferid" ).setText ( this.WaferID ) );
            el.addContent ( new Element ( "lot" ).setText ( this.lot ) );
            el.addContent ( new Element ( "specName" ).setText ( this.specName ) );
            Element location = new Element ( "location" );
            location.addContent ( new Element ( "X" ).setText ( String.valueOf ( this.location[0] ) ) );
            location.addContent ( new Element ( "Y" ).setText ( String.valueOf ( this.location[1] ) ) );
            el.addContent ( location );
            return ( el );
        }
        /**
         * Missing text elements set the fields to null; a missing location element throws,
         * returning false after the string fields have already been replaced.
         */
        public boolean importXML ( Element el ) {
            boolean done = true;
            try {
                this.comment = el.getChildTextTrim ( "comment" );
                this.date = el.getChildTextTrim ( "date" );
                this.userName = el.getChildTextTrim ( "operator" );
                this.WaferID = el.getChildTextTrim ( "waferid" );
                this.lot = el.getChildTextTrim ( "lot" );
                this.specName = el.getChildTextTrim ( "specName" );
                Element temp = null;
                this.location = new double[2];
                temp = el.getChild ( "location" );
                this.location[0] = UtilsLeo.stringToDouble ( temp.getChildTextTrim ( "X" ) );
                this.location[1] = UtilsLeo.stringToDouble ( temp.getChildTextTrim ( "Y" ) );
            } catch ( Exception e ) {
                ElliSpectrum.getLogger().error ( "Problem importing XML", e );
                done = false;
            }
            return ( done );
        }
    }
    /**
     * Concatenates getData of every selected spectrum in array order; the first spectrum's size
     * only sizes the initial capacity, so the array must contain at least one spectrum.
     */
    public static Vector convertSpecToData ( ElliSpectrum[] specSet ) {
        int size = specSet.length;
        Vector result = new Vector ( size * specSet[0].getSize() );
        for ( int i = 0; i < size; i++ ) {
            if ( specSet[i].isSelectedSpectrum() ) {
                int set_points = specSet[i].getSize();
                Vector tempSet = new Vector ( set_points );
                tempSet = specSet[i].getData();
                int point_size = tempSet.size();
                for ( int j = 0; j < point_size; j++ ) {
                    result.addElement ( tempSet.elementAt ( j ) );
                }
            }
        }
        return ( result );
    }

    /**
     * Lets the nested Row and SpecAttribution classes log through the class logger.
     */
    static Category getLogger() {
        return logger;
    }
}
