/*
 * Exports one Material to a text file chosen by the user, in one of four layouts selected by the
 * *_OUTPUT codes. writeToFile asks for the file, opens a buffered PrintWriter on it, then
 * dispatches on the format code and, for the TFCompanion layout, on the runtime class of the
 * material. The unit indices and digit counts are instance state: the constructor sets them to the
 * class defaults, promptExportUnits lets the user change them, and the tabular and Sopra writers
 * read them afterwards. For that reason each header writer runs the unit dialog before any data
 * row is formatted. The Mikropak layout ignores this state and always writes nanometres and
 * refractive index.
 */
package lordano.utils.parse;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.CauchyK;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParamMaterialBase;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.TabularAnisotropic;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Store.DbManager;
import lordano.core.Store.ExportImportObject;
import lordano.utils.Constants;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

public class MaterialFileWriter
{
	/**
	 * First token of the first TFC header line, which writeHeader builds as tag, colon, then the
	 * wavelength and optical unit descriptors joined by dashes.
	 */
	public static final String TFC_Material_Tag = "TFC_Material";
	/**
	 * Appended as a further dash-separated part of that header line, only for TabularAnisotropic
	 * materials.
	 */
	public static final String Anisotropic_Tag = "Anisotropic";
	
	private static Category logger = Category.getInstance("lordano.utils.MaterialFileWriter");
    /**
     * Class-wide starting units; resetDefaults copies them into the instance fields and derives
     * the digit counts from them.
     */
    private static int defaultWavelengthUnit = Wavelength.NM;
    private static int defaultOpticalUnit = OptCnst.RI_O;
    
    /**
     * Format codes for writeToFile; OUTPUT_OPTIONS holds their display names in the same order, so
     * code 0 to 3 is also the position of its name.
     */
    public static final int TFC_OUTPUT = 0;
    public static final int SOPRA_OUTPUT = 1;
    public static final int XML_OUTPUT = 2;
    public static final int MIKROPAK_OUTPUT = 3;
    public static final String[] OUTPUT_OPTIONS = {"TFCompanion","Sopra","XML","Mikropak"};
    
    /**
     * Set by chooseOutputFile and read later by writeToFile, when it opens the stream, and by
     * writeToXMLFile.
     */
    private File outputFile;
    private Material material;
    /**
     * Indices into Wavelength.Label and OptCnst.Label_Combo_Unit; the unit dialog uses the same
     * arrays as combo models, so a selected index is stored here unchanged.
     */
    private int wavelengthUnit, opticalUnit;
    /**
     * Precision values passed to UtilsLeo.trimDoubleToString; the tooltips describe them as
     * numbers of significant digits.
     */
    private int wavelengthDigits, nDigits, kDigits;
    
	/**
	 * Constructor from material
	 * @param aMaterial
	 */
	public MaterialFileWriter(Material aMaterial)
	{
		material = aMaterial;
		// Loaded here so that writers which never show the unit dialog, such as the parametric and
		// XML paths, still find valid units and digits.
		resetDefaults();
	}
	
	/**
	 * The digit counts are derived from the units just set, so units and precision start out
	 * consistent. The "Use Defaults" button calls this too, which discards any unit picked in the
	 * combos before that button was pressed.
	 */
	private void resetDefaults(){
	    wavelengthUnit = defaultWavelengthUnit;
	    opticalUnit = defaultOpticalUnit;
		wavelengthDigits = Wavelength.getSignDigit(wavelengthUnit);
		nDigits = OptCnst.getSignDigit(opticalUnit,"n");
		kDigits = OptCnst.getSignDigit(opticalUnit,"k");
	}
	    
    /**
     * Brings the dialog for choosing the output file.
     * @return  output file, or <code>null</code> if none was chosen
     */
    private File chooseOutputFile(){
    	// Starting folder for the save dialog: materials/matfiles under the working directory. The
    	// material's name is offered as the default file name.
    	String dir = System.getProperty("user.dir") + File.separator + "materials" + File.separator + "matfiles";
    	outputFile = Handler.instance().saveFile(dir,"Saving Material",material.getName());
    	return outputFile;
    }
    
    /**
     * Writes the material in the Mikropak text layout.
     * @return	Success (true) or Failure (false)
     */
    private boolean writeMikropakFormat(PrintWriter pw){
        // Builds the whole file in one buffer. The lines are: the comment, then "633,n,k", then
        // the minimum and maximum wavelength in whole nm, then a line of six comma-separated
        // values. For tabular materials the six values are zeros, followed by one "wavelength,n,k"
        // line per table entry.
        boolean success = true;
        
        StringBuffer buf = new StringBuffer();
        //add comment line
        buf.append(material.getComment());
        buf.append(Constants.SEPARATOR);
        
        //add n,k @ 633nm
        OptCnst oc = material.getOC(new Wavelength(Wavelength.NM,633.0));
        buf.append("633"); //wavelength unchanging
        buf.append(',');
        buf.append(UtilsLeo.trimDoubleToString(oc.getValue1(OptCnst.RI_O),4));
        buf.append(',');
        buf.append(UtilsLeo.trimDoubleToString(oc.getValue2(OptCnst.RI_O),4));
        buf.append(Constants.SEPARATOR);
        
        //min, max wavelength in nm
        buf.append(UtilsLeo.trimDoubleToString(material.getMinWavelength().getValue(Wavelength.NM),0));
        buf.append(',');
        buf.append(UtilsLeo.trimDoubleToString(material.getMaxWavelength().getValue(Wavelength.NM),0));
        buf.append(Constants.SEPARATOR);
        
        if (material instanceof Tabular) {
            buf.append("0,0,0,0,0,0"); //isCauchy tag and coefficients
            buf.append(Constants.SEPARATOR);
            //3 column data n and k
            Wavelength wLength = material.getMinWavelength();
            ((Tabular)material).getFirst(wLength,oc);
            buf.append(UtilsLeo.trimDoubleToString(wLength.getValue(Wavelength.NM),1));
            buf.append(',');
            buf.append(UtilsLeo.trimDoubleToString(oc.getValue1(OptCnst.RI_O),4));
            buf.append(',');
            buf.append(UtilsLeo.trimDoubleToString(oc.getValue2(OptCnst.RI_O),4));
            buf.append(Constants.SEPARATOR);
            while (((Tabular)material).getNext(wLength,oc)){
                buf.append(UtilsLeo.trimDoubleToString(wLength.getValue(Wavelength.NM),1));
                buf.append(',');
                buf.append(UtilsLeo.trimDoubleToString(oc.getValue1(OptCnst.RI_O),4));
                buf.append(',');
                buf.append(UtilsLeo.trimDoubleToString(oc.getValue2(OptCnst.RI_O),4));
                buf.append(Constants.SEPARATOR);
            }
        } else if (material instanceof CauchyK) {
            // Writes the three n coefficients and the three k coefficients, in that order, on the
            // six-value line where tabular materials put zeros.
            buf.append(UtilsLeo.trimDoubleToString(((CauchyK)material).getParameter(Cauchy.N0).getValue(),4));
            buf.append(',');
            buf.append(UtilsLeo.trimDoubleToString(((CauchyK)material).getParameter(Cauchy.N2).getValue(),4));
            buf.append(',');
            buf.append(UtilsLeo.trimDoubleToString(((CauchyK)material).getParameter(Cauchy.N4).getValue(),4));
            buf.append(',');
            buf.append(UtilsLeo.trimDoubleToString(((CauchyK)material).getParameter(CauchyK.K0).getValue(),4));
            buf.append(',');
            buf.append(UtilsLeo.trimDoubleToString(((CauchyK)material).getParameter(CauchyK.K2).getValue(),4));
            buf.append(',');
            buf.append(UtilsLeo.trimDoubleToString(((CauchyK)material).getParameter(CauchyK.K4).getValue(),4));
        } else if (material instanceof Cauchy) {
            buf.append(UtilsLeo.trimDoubleToString(((Cauchy)material).getParameter(Cauchy.N0).getValue(),4));
            buf.append(',');
            buf.append(UtilsLeo.trimDoubleToString(((Cauchy)material).getParameter(Cauchy.N2).getValue(),4));
            buf.append(',');
            buf.append(UtilsLeo.trimDoubleToString(((Cauchy)material).getParameter(Cauchy.N4).getValue(),4));
            buf.append(',');
            // Plain Cauchy materials have no k terms, so three zeros keep the line at six values.
            buf.append('0');
            buf.append(',');
            buf.append('0');
            buf.append(',');
            buf.append('0');
        }
        
        //end last line
        buf.append(Constants.SEPARATOR);
        
        //write to file
        pw.println(buf.toString());
        // PrintWriter does not throw on I/O failure; checkError flushes the writer and reports
        // whether any earlier write failed.
        if (pw.checkError()){
            success = false;
        }
        return success;
    }
        
    private void writeSopraHeader(PrintWriter pw){
        // The dialog runs before the header is formatted, so the unit index and range below use
        // the user's choice.
        promptExportUnits();
        // Header line: the wavelength unit as its numeric index, then the minimum and maximum
        // wavelength in that unit, then the number of table entries.
        pw.println(String.valueOf(wavelengthUnit) +"    "+
                material.getMinWavelength().getDisplayValue(wavelengthUnit) + "        "+
        		material.getMaxWavelength().getDisplayValue(wavelengthUnit) + "        " +
				String.valueOf(material.size()));
    }
    
    /**
     * Data rows hold only n and k in the chosen optical unit, without a wavelength column; the
     * range and count come from the header line. The cast means only Tabular materials can take
     * this path. Any other class throws here, and writeToFile reports that as a FileReadException.
     */
    private boolean writeSopraData(PrintWriter pw){
        boolean success = true;
        String sopraData = "";
        Wavelength wLength = new Wavelength();
        OptCnst oc = new OptCnst();
        Tabular tabMat = (Tabular)material;
        // If there is no first entry, the file keeps only its header and the method returns false.
        success = tabMat.getFirst(wLength,oc);
        //if first OC not found return false
        if (success){
            pw.println(UtilsLeo.trimDoubleToString(oc.getValue1(opticalUnit),nDigits) + "   " +
    				   UtilsLeo.trimDoubleToString(oc.getValue2(opticalUnit),kDigits));
            while (tabMat.getNext(wLength,oc)){
                sopraData = UtilsLeo.trimDoubleToString(oc.getValue1(opticalUnit),nDigits) + "   " +
    				        UtilsLeo.trimDoubleToString(oc.getValue2(opticalUnit),kDigits);
                pw.println(sopraData);
            }
        }
        return success;
    }
    
    /**
     * Initiates writing material to a file in the specified format
     * @param outputFormat	one of the *_OUTPUT constants
     * @return	false if no file was chosen or writing failed
     */
    public boolean writeToFile(int outputFormat) throws FileReadException{
        boolean success = true;
        // A null result from the save dialog means the user cancelled; in that case no stream is
        // opened and no file is touched.
        if (chooseOutputFile()==null) success = false;
        if (success){
            BufferedOutputStream bos = null;
            try{
                // The file is created or truncated here, before any unit dialog appears.
                // Cancelling the unit dialog therefore still leaves a written file.
                bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                PrintWriter pw = new PrintWriter(bos);
                
                if (outputFormat == TFC_OUTPUT){
                    // The first matching instanceof test decides the layout. Only the tabular
                    // branches write a header, and only they prompt for units.
                    if (material instanceof Tabular) {
                        writeHeader(pw);
                        success = writeTabularMaterial(pw);
                    } else if (material instanceof ParamMaterialBase){
                        //nothing in header
                        success = writeParamMaterial(pw);
                    } else if (material instanceof TabularAnisotropic) {
                        writeHeader(pw);
                        success = writeTabularAnisotropicMaterial(pw);
                    }
                } else if (outputFormat == SOPRA_OUTPUT){
                    writeSopraHeader(pw);
                    success = writeSopraData(pw);
                } else if (outputFormat == XML_OUTPUT){
                    success = writeToXMLFile(pw);
                } else if (outputFormat == MIKROPAK_OUTPUT){
                    success = writeMikropakFormat(pw);
                }
                
                // The writer is flushed so buffered text reaches the stream before bos is closed
                // beneath it.
                pw.flush();
                bos.close();
                pw.close();
            } catch (Exception ex) {	
                logger.error("Error writing material to text file",ex);
                try { if (bos != null) bos.close(); } catch (Exception closeEx) { }
                throw new FileReadException("Problem Writing Material to Text File",ex.getMessage());
            }
        }
        return success;
    }
    
    /**
     * Takes <code>theMaterial</code> and encodes in XML format to file.
     * 
     * @return	Success (true) or Failure (false)
     */
    public boolean writeToXMLFile(PrintWriter pw){
        boolean success = true;
        try{
            String fileName = outputFile.getName();
            if ((!fileName.endsWith(".xml")) && (!fileName.endsWith(".XML"))){
                //does it have .mat extension instead?
                if (fileName.indexOf('.') !=-1){
                    fileName = fileName.substring(0,fileName.indexOf('.'));
                    fileName = fileName + ".xml";
                }
            }
            
            // The material is serialised under the name "Material", and the resulting text is
            // written as is to the already opened file. A failure here is logged and returned as
            // false rather than thrown.
            ExportImportObject exportImportObject = new ExportImportObject();
            pw.println(exportImportObject.exportXMLObject("Material", material));
            if (pw.checkError()){
                success = false;
            }
        } catch (Exception e){
            logger.error("Error preparing XML data from material",e);
            success = false;
        }
        return success;
    }
    
    private void promptExportUnits(){
        // Declared final because the anonymous combo listeners below read and update them.
        final JComboBox wavelengthCombo, opticalCombo;
        final JTextField wavelengthField, nField, kField;
        final JLabel headerLabel, wavelengthLabel, opticalLabel, wavelengthDigitsLabel, nDigitsLabel, kDigitsLabel;
		
		JPanel overallPanel = new JPanel();
		GridBagLayout overallGridBag = new GridBagLayout();
		GridBagConstraints overallConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
																	   GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0);
		overallPanel.setLayout(overallGridBag);
		//create header label
		headerLabel = new JLabel();
		// The third line shows the units currently held in the fields, which after an earlier
		// prompt on the same instance may differ from the static defaults.
		headerLabel.setText(Handler.instance().assembleHtml(new String[] {"Please select the Wavelength and Optical units",
																		  "For exporting material data",
																		  "Use Default for " + Wavelength.Label[wavelengthUnit] + " ; " + OptCnst.Label_Combo_Unit[opticalUnit]}));
		overallGridBag.setConstraints(headerLabel, overallConstraints);
		overallPanel.add(headerLabel);
		
		//create panel for units selection
		JPanel unitsPanel = new JPanel();
		unitsPanel.setBorder(Constants.getTitledBorder("Units",Constants.list_font));
		GridBagLayout unitsGridBag = new GridBagLayout();
		GridBagConstraints unitsConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
																	 GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0);
		unitsPanel.setLayout(unitsGridBag);
		overallConstraints.gridy = 1;
		overallGridBag.setConstraints(unitsPanel, overallConstraints);
		overallPanel.add(unitsPanel);
		
		//build units panel
		//wavelength units
		wavelengthLabel = new JLabel("Wavelength unit: ");
		unitsConstraints.gridx = 0; unitsConstraints.gridy = 0;
		unitsGridBag.setConstraints(wavelengthLabel, unitsConstraints);
		unitsPanel.add(wavelengthLabel);
		//one tooltip array, refilled before each component is created
		String[] tips = new String[1];
		tips[0] = "K precision- number significant digits";
		// Pre-filled with the current digit counts. The combo listeners overwrite these fields
		// whenever a unit changes.
		kField = Handler.instance().createTextField(String.valueOf(kDigits),100,20,tips);
		tips[0] = "N precision- number significant digits";
		nField = Handler.instance().createTextField(String.valueOf(nDigits),100,20,tips);
		tips[0] = "Wavelength precision- number significant digits";
		wavelengthField = Handler.instance().createTextField(String.valueOf(wavelengthDigits),100,20,tips);
		tips[0] = "Select wavelength unit";
		wavelengthCombo = Handler.instance().createComboBox(100,20,tips);
		wavelengthCombo.setModel(new DefaultComboBoxModel(Wavelength.Label));
		// The index selected in the combo is the unit code itself, because the model is built from
		// the label array indexed by unit.
		wavelengthCombo.setSelectedIndex(wavelengthUnit);
		wavelengthCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The unit field changes as soon as a new entry is picked, before any validation.
				// The suggested wavelength digits then replace whatever was typed in the field.
				wavelengthUnit = wavelengthCombo.getSelectedIndex();
				wavelengthField.setText(String.valueOf(Wavelength.getSignDigit(wavelengthUnit)));
			};
		});
		unitsConstraints.gridx = 1; unitsConstraints.gridy = 0;
		unitsGridBag.setConstraints(wavelengthCombo, unitsConstraints);
		unitsPanel.add(wavelengthCombo);
		
		//optical constants
		opticalLabel = new JLabel("Optical Constants unit: ");
		unitsConstraints.gridx = 0; unitsConstraints.gridy = 1;
		unitsGridBag.setConstraints(opticalLabel, unitsConstraints);
		unitsPanel.add(opticalLabel);
		tips[0] = "Select Optical constants unit";
		opticalCombo = Handler.instance().createComboBox(100,20,tips);
		opticalCombo.setModel(new DefaultComboBoxModel(OptCnst.Label_Combo_Unit));
		opticalCombo.setSelectedIndex(opticalUnit);
		opticalCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Same immediate update for the optical unit. Both the n and k suggestions are
				// refreshed, because each depends on the unit.
				opticalUnit = opticalCombo.getSelectedIndex();
				nField.setText(String.valueOf(OptCnst.getSignDigit(opticalUnit,"n")));
				kField.setText(String.valueOf(OptCnst.getSignDigit(opticalUnit,"k")));
			};
		});
		unitsConstraints.gridx = 1; unitsConstraints.gridy = 1;
		unitsGridBag.setConstraints(opticalCombo, unitsConstraints);
		unitsPanel.add(opticalCombo);
		
		//build digits panel
		JPanel digitsPanel = new JPanel();
		digitsPanel.setBorder(Constants.getTitledBorder("Precision (digits)",Constants.list_font));
		GridBagLayout digitsGridBag = new GridBagLayout();
		GridBagConstraints digitsConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
																	   GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,5,5,5), 0, 0);
		digitsPanel.setLayout(digitsGridBag);
		overallConstraints.gridy = 2;
		overallGridBag.setConstraints(digitsPanel, overallConstraints);
		overallPanel.add(digitsPanel);
		
		//wavelength digits
		wavelengthDigitsLabel = new JLabel("Wavelength (digits):");
		digitsGridBag.setConstraints(wavelengthDigitsLabel, digitsConstraints);
		digitsPanel.add(wavelengthDigitsLabel);
		digitsConstraints.gridx = 1;
		digitsGridBag.setConstraints(wavelengthField, digitsConstraints);
		digitsPanel.add(wavelengthField);
		
		//n digits
		nDigitsLabel = new JLabel("N value (digits):");
		digitsConstraints.gridx = 0; digitsConstraints.gridy = 1;
		digitsGridBag.setConstraints(nDigitsLabel, digitsConstraints);
		digitsPanel.add(nDigitsLabel);
		digitsConstraints.gridx = 1; digitsConstraints.gridy = 1;
		digitsGridBag.setConstraints(nField, digitsConstraints);
		digitsPanel.add(nField);
		
		//k digits
		kDigitsLabel = new JLabel("K value (digits):");
		digitsConstraints.gridx = 0; digitsConstraints.gridy = 2;
		digitsGridBag.setConstraints(kDigitsLabel, digitsConstraints);
		digitsPanel.add(kDigitsLabel);
		digitsConstraints.gridx = 1; digitsConstraints.gridy = 2;
		digitsGridBag.setConstraints(kField, digitsConstraints);
		digitsPanel.add(kField);
		
		//'set units' and 'use defaults' buttons
		boolean valid = false;
		Object[] options = {"Set Units","Use Defaults"};
		// Repeats until "Set Units" passes validation, "Use Defaults" is chosen or the dialog is
		// closed; "Use Defaults" is also the initially selected button.
		while (!valid){
			// With YES_NO_OPTION and two custom buttons, "Set Units" returns YES_OPTION and "Use
			// Defaults" returns NO_OPTION.
			int editResult = JOptionPane.showOptionDialog(UtilsLeo.getFrame(),overallPanel,"Export data units",JOptionPane.YES_NO_OPTION,JOptionPane.INFORMATION_MESSAGE,null,options,options[1]);
			// Closing the dialog keeps any unit already changed through the combos, but leaves the
			// digit counts as they were.
			if (editResult == JOptionPane.CLOSED_OPTION){
				//cancelled
				return;
			} else if (editResult == JOptionPane.YES_OPTION){
				//check other parameters
					String wavelengthString = wavelengthField.getText().trim();
					// The fields are checked in the order wavelength, n, k, each against the
					// bounds 0 and 10. Each count that passes is stored at once. If n passes but k
					// fails, nDigits is already updated when the dialog is shown again. The first
					// failing field gets a marked border, and later fields are not checked.
					if (UtilsLeo.isValidIntegerString(wavelengthString,0,10)){
						//valid wavelength value
						Handler.instance().setSpecialBorder(wavelengthField,true);
						valid = true;
						// The text has already been validated as an integer, so converting it
						// through a double and casting loses nothing.
						wavelengthDigits = (int)UtilsLeo.stringToDouble(wavelengthString);
					} else {
						//invalid wavelength value
						Handler.instance().setSpecialBorder(wavelengthField,false);
						valid = false;
					}
					if (valid){
						String nString = nField.getText().trim();
						if (UtilsLeo.isValidIntegerString(nString,0,10)){
							Handler.instance().setSpecialBorder(nField,true);
							valid = true;
							this.nDigits = (int)UtilsLeo.stringToDouble(nString);
						} else {
							Handler.instance().setSpecialBorder(nField,false);
							valid = false;
						}
					}
					if (valid){
						String kString = kField.getText().trim();
						if (UtilsLeo.isValidIntegerString(kString,0,10)){
							Handler.instance().setSpecialBorder(kField,true);
							valid = true;
							this.kDigits = (int)UtilsLeo.stringToDouble(kString);
						} else {
							Handler.instance().setSpecialBorder(kField,false);
							valid = false;
						}
					}
			} else if (editResult == JOptionPane.NO_OPTION){
				//reset to defaults
				resetDefaults();
				valid = true;
			}
		}
		
	}
    
    private void writeHeader(PrintWriter pw){
        // The prompt comes first, so that both header lines and the data rows written afterwards
        // use the same units and digits.
        promptExportUnits();
        
        StringBuffer material_header = new StringBuffer();
        material_header.append(TFC_Material_Tag); //tag header for material file
        material_header.append(':');
        // The descriptors are looked up by the chosen unit indices. This line is readable text,
        // while the next line repeats the same units as numbers.
        material_header.append(Wavelength.Label_Descriptor[wavelengthUnit]);
        material_header.append('-');
        material_header.append(OptCnst.Label_Descriptor_Combo[opticalUnit]);
        if (material instanceof TabularAnisotropic){
			material_header.append('-');
			material_header.append(Anisotropic_Tag);
		}
        pw.println(material_header.toString());
        
        //add specific unit info
        material_header.delete(0,material_header.length());
        material_header.append(wavelengthUnit);
        material_header.append('-');
        material_header.append(opticalUnit);
		if (material instanceof TabularAnisotropic){
			material_header.append(',');
			material_header.append(String.valueOf(((TabularAnisotropic)material).getType()));
		}
        pw.println(material_header.toString());
        pw.println("Comment: " + material.getComment());
    }
    
    /**
     * Writes the data for this tabulated material to the printWriter.
     * @return	Success (true) or Failure (false)
     */
    public boolean writeTabularAnisotropicMaterial(PrintWriter pw){
        TabularAnisotropic tabMat = (TabularAnisotropic)material;
        // getType gives the last index of the constant sets read per row, so each row holds type +
        // 1 n,k pairs. For example, type 1 gives "w,    n0,    k0,    n1,    k1". The array from
        // getOC must have at least that many entries.
        int type = tabMat.getType(); //index of the last optical constant set per wavelength
        int n = tabMat.size();
		String separator = ",    ";
        boolean success = true;
        StringBuffer materialText = new StringBuffer();
        Wavelength wLength;
        OptCnst[] oc = null;
        for(int i =0 ; i < n; i++){
            wLength = tabMat.getWavelength(i);
            // Each row starts with the wavelength in the chosen unit, trimmed to wavelengthDigits.
            materialText.append(UtilsLeo.trimDoubleToString(wLength.getValue(wavelengthUnit),wavelengthDigits));
			oc = tabMat.getOC(i);
			for (int j = 0; j <= type; j++){
				materialText.append(separator);
				materialText.append(UtilsLeo.trimDoubleToString(oc[j].getValue1(opticalUnit),nDigits));
                	materialText.append(separator);
                	materialText.append(UtilsLeo.trimDoubleToString(oc[j].getValue2(opticalUnit),kDigits));
        	}
            materialText.append(Constants.SEPARATOR);
        }
        // The whole table is written in a single println, so checkError reports on all rows at
        // once.
        pw.println(materialText.toString());
        if (pw.checkError())	{
            success = false;
        }
        return success;
    }
    
    /**
     * Writes the data for this tabulated material to the printWriter.
     * @return	Success (true) or Failure (false)
     */
    public boolean writeTabularMaterial(PrintWriter pw){
        // Writes one "wavelength,    n,    k" row per table entry, indexed from 0 to size() - 1.
        // The values use the units and digits set by the dialog that writeHeader ran before this
        // call.
        Tabular tabMat = (Tabular)material;
        int n = tabMat.size();
		String separator = ",    ";
        boolean success = true;
        StringBuffer materialText = new StringBuffer();
        Wavelength wLength = null;
        OptCnst oc = null;
        for(int i =0 ; i < n; i++){
            wLength = tabMat.getWavelength(i);
            materialText.append(UtilsLeo.trimDoubleToString(wLength.getValue(wavelengthUnit),wavelengthDigits));
			materialText.append(separator);
            oc = tabMat.getOC(i);
            materialText.append(UtilsLeo.trimDoubleToString(oc.getValue1(opticalUnit),nDigits));
			materialText.append(separator);
        		// When the optical unit is RI_A, the third column holds getDisplayAbsorption for
        		// that wavelength, written untrimmed. The second column still comes from getValue1
        		// in that unit.
        		if (opticalUnit != OptCnst.RI_A){
                	materialText.append(UtilsLeo.trimDoubleToString(oc.getValue2(opticalUnit),kDigits));
				}
				else {
        			//export absorption instead of k
                	materialText.append(oc.getDisplayAbsorption(wLength));
				}
            // Rows are separated by Constants.SEPARATOR, and println adds one more line ending
            // after the last row.
            materialText.append(Constants.SEPARATOR);
        }
        pw.println(materialText.toString());
        if (pw.checkError())	{
            success = false;
        }
        return success;
    }
    
    /**
     * Save the parameterized material to disk.
     * Results depend on the class instance.
     * 
     * @return	Success (true) or Failure (false)
     */
    private boolean writeParamMaterial(PrintWriter pw){
        boolean success = true;
        StringBuffer materialText = new StringBuffer();
        try{
            // Each material class fills the buffer in its own text layout. No header is written
            // and no unit prompt is shown, so the unit fields play no part here.
            material.exportText(materialText);
            pw.println(materialText.toString());    
            if (pw.checkError())	{
                success = false;
            }
        } catch (Exception e){
            // Export failures are logged and returned as false, not thrown, so writeToFile still
            // flushes and closes the file normally.
            success = false;
            logger.error("Problem exporting parametrized material data",e);
        }
        return success;
    }
    
    /**
     * Manual entry point. It loads the stored material "Si.mat" as a Tabular and runs a Sopra
     * export, which shows the file dialog and then the unit dialog.
     */
    public static void main(String[] args){
        System.out.println("getting material");
        Tabular m = (Tabular) DbManager.instance().getItem("Material","Si.mat");
        MaterialFileWriter mfw = new MaterialFileWriter(m);
        System.out.println("writing  material");
        try{
        			mfw.writeToFile(SOPRA_OUTPUT);
        } catch (FileReadException ex)	{
        }
    }	
	
}
