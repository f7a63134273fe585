/*
 * Shows spectrometer properties as an 11-row, 3-column table: the property name, the value from a
 * configuration XML element and the value from a hardware XML element. The two setters parse their
 * elements into parallel String arrays whose slots line up with rowNames, and each fires a full
 * data change. Only the configuration column is editable. synchronizeConfig copies hardware values
 * over configuration values, and updateConfig writes the configuration values back into the
 * configuration element. It needs both elements to be set first, because it also reads from the
 * hardware element.
 */
package lordano.utils.table;

import javax.swing.table.AbstractTableModel;

import org.jdom.Element;

import lordano.utils.UtilsLeo;

/**A simple JTable model used to manage information about the spectrometer, comparing the
 * current configuration values with the hardware configuration values.*/
public class SpectrometerTableModel extends AbstractTableModel {
	static private	org.apache.log4j.Category logger = org.apache.log4j.Category.getInstance("lordano.utils.table.SpectrometerTableModel");
	/**
	 * Column order here must match the column tests in getValueAt, isCellEditable and setValueAt.
	 */
	private static final String[] columnNames = {"Property","Current Config","Hardware Config"};
	/**
	 * Row order here defines the slot index used in both value arrays and in updateConfig.
	 */
	private static final String[] rowNames = {"Number Pixels","Dark Pixels","ADC range","Integration time min(ms)",
	"Integration time max(ms)","Minimum wavelength, nm","Maximum wavelength, nm","Wavelength intercept","Wavelength coeff #1",
	"Wavelength coeff #2", "Wavelength coeff #3"};
	private String[] m_configValues;
	private String[] m_hardwareValues;
	/**
	 * Kept so that updateConfig can write into the configuration tree and read max_intensity from
	 * the hardware tree.
	 */
	private Element m_hdwXML, m_configXML;
	
	public SpectrometerTableModel(){
		super();
	}

	public SpectrometerTableModel(Element configXml, Element hardwareXml){
		this();
		setConfigData(configXml);
		setHardwareData(hardwareXml);
	}
		
	public String getColumnName(int col){
		return columnNames[col];
	}
	
	public Class getColumnClass(int col){
		// Every column holds Strings, but a slot may be null when the XML lacks its element,
		// so every column reports String.
		return String.class;
	}	
		
	/**Initializes the model with the values stored in an XML tree*/
	public void setConfigData(Element hdw){
		m_configXML = hdw;

		// The array is rebuilt on each call, so rows with no matching element become null and show
		// as empty cells.
		m_configValues = new String[11];		
		m_configValues[0] = hdw.getChildTextTrim("num_pixels");
		m_configValues[1] = hdw.getChildTextTrim("dark_pixels");	
		String maxIntensity = hdw.getChildTextTrim("max_intensity");	
		// Shows a bit count rather than the raw maximum: the ceiling of UtilsLeo.log2 of the
		// parsed number, cast to int, so a log of 11.99 shows as "12".
		m_configValues[2] = String.valueOf((int)Math.ceil(UtilsLeo.log2(UtilsLeo.stringToDouble(maxIntensity))));
		
		m_configValues[3] = hdw.getChildTextTrim("min_time");	
		m_configValues[4] = hdw.getChildTextTrim("max_time");	
		m_configValues[5] = hdw.getChild("variable").getChildTextTrim("min_variable");	
		m_configValues[6] = hdw.getChild("variable").getChildTextTrim("max_variable");	
		// Only the first four coefficients are used, for rows 7 to 10. Extra coefficients are
		// ignored, and missing ones leave their rows null.
		java.util.List coeffs = hdw.getChild("wavelength_calibration").getChildren("coefficient");
		if(coeffs != null && !(coeffs.isEmpty())){
			
			int size = coeffs.size();
			m_configValues[7] = ((Element)coeffs.get(0)).getTextTrim();	
			if(size > 1)
				m_configValues[8] = ((Element)coeffs.get(1)).getTextTrim();	
			if(size > 2)
				m_configValues[9] = ((Element)coeffs.get(2)).getTextTrim();	
			if(size > 3)
				m_configValues[10] = ((Element)coeffs.get(3)).getTextTrim();	
		}
		fireTableDataChanged();
	}
	
	/**Initializes the model with the values stored in an XML tree*/
	public void setHardwareData(Element hdw){
		m_hdwXML = hdw;
		// Any exception while parsing is logged. Slots filled before the failure keep their
		// values, the rest stay null, and the table is still refreshed.
		try{
			m_hardwareValues = new String[11];		
			m_hardwareValues[0] = hdw.getChildTextTrim("num_pixels");
			m_hardwareValues[1] = hdw.getChildTextTrim("dark_pixels");	
			String maxIntensity = hdw.getChildTextTrim("max_intensity");		
			m_hardwareValues[2] = String.valueOf((int)Math.ceil(UtilsLeo.log2(UtilsLeo.stringToDouble(maxIntensity))));
			
			// Parse min and max time as doubles and show them with three decimals
			double minTime, maxTime;
			minTime = UtilsLeo.stringToDouble(hdw.getChildTextTrim("min_time"));
			m_hardwareValues[3] = UtilsLeo.trimDoubleToString(minTime,3);
				
			maxTime = UtilsLeo.stringToDouble(hdw.getChildTextTrim("max_time"));				
			m_hardwareValues[4] = UtilsLeo.trimDoubleToString(maxTime,3);
			
			m_hardwareValues[5] = hdw.getChild("variable").getChildTextTrim("min_variable");				
			m_hardwareValues[6] = hdw.getChild("variable").getChildTextTrim("max_variable");	
			java.util.List coeffs = hdw.getChild("wavelength_calibration").getChildren("coefficient");
			if(coeffs != null && !(coeffs.isEmpty())){
				
				int size = coeffs.size();
				m_hardwareValues[7] = ((Element)coeffs.get(0)).getTextTrim();	
				if(size > 1)
					m_hardwareValues[8] = ((Element)coeffs.get(1)).getTextTrim();	
				if(size > 2)
					m_hardwareValues[9] = ((Element)coeffs.get(2)).getTextTrim();	
				if(size > 3)
					m_hardwareValues[10] = ((Element)coeffs.get(3)).getTextTrim();	
			}
		}
		catch(Exception e){
			logger.error("Problem parsing spectrometer properties data", e);
		}
		fireTableDataChanged();
	}
	
	public void synchronizeConfig(){
		for(int i=0; i < m_configValues.length; i++){
			// Copies string references, so the configuration column afterwards shows the
			// hardware's formatted times, such as three-decimal min and max times.
			m_configValues[i] = m_hardwareValues[i];
		}
		fireTableDataChanged();
	}

	public Element updateConfig(){
		m_configXML.getChild("num_pixels").setText(m_configValues[0]);
		m_configXML.getChild("dark_pixels").setText(m_configValues[1]);
		// The raw max_intensity is taken from the hardware element because configuration row 2
		// holds only the derived bit count, which cannot be written back as an intensity.
		String maxIntensity = m_hdwXML.getChildTextTrim("max_intensity");		
		m_configXML.getChild("max_intensity").setText(maxIntensity);
		m_configXML.getChild("min_time").setText(m_configValues[3]);
		m_configXML.getChild("max_time").setText(m_configValues[4]);
		m_configXML.getChild("variable").getChild("min_variable").setText(m_configValues[5]);
		m_configXML.getChild("variable").getChild("max_variable").setText(m_configValues[6]);
		// Updates only as many coefficient elements as already exist, up to four. No elements are
		// added.
		java.util.List coeffs = m_configXML.getChild("wavelength_calibration").getChildren("coefficient");
		if(coeffs != null && !(coeffs.isEmpty())){
			
			int size = coeffs.size();
			((Element)coeffs.get(0)).setText(m_configValues[7]);	
			if(size > 1)
				((Element)coeffs.get(1)).setText(m_configValues[8]);	
			if(size > 2)
				((Element)coeffs.get(2)).setText(m_configValues[9]);	
			if(size > 3)
				((Element)coeffs.get(3)).setText(m_configValues[10]);	
		}
		return m_configXML;
	}
	
	public Object getValueAt(int row, int col){
		String temp = "";
		// Column 0 always gives the fixed property label. An unknown column, or a value array that
		// is not yet set, gives an empty string.
		if(col == 0) temp = rowNames[row];
		else if(col == 1 && m_configValues != null && (m_configValues.length > row))
			temp = m_configValues[row];
		else if(col == 2 && m_hardwareValues != null && (m_hardwareValues.length > row)){
			temp = m_hardwareValues[row];
		}
		return temp;
	}

	public boolean isCellEditable(int row, int col){
		boolean editable = true;
		// The hardware column is read-only, so edits can only change configuration values.
		if(col==2) editable = false;			
		return editable;
	}
			
	public int getRowCount(){return 11;}
	public int getColumnCount(){return 3;}
			
	/**
	 * Only column 1 is stored. The array is created on demand so an edit before setConfigData is
	 * kept. No change event is fired here.
	 */
	public void setValueAt(Object value, int row, int col) {
		if(col == 1){
			if(m_configValues == null)
				m_configValues = new String[11];
			if(row < m_configValues.length)
				m_configValues[row] = (String)value;
		}
	}
}
