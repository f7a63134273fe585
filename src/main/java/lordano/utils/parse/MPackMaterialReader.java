/*
 * Turns refractive-index text whose fields are split by '&' into a Material. Either constructor
 * fills content and name, and parseMaterialFile then reads them. Field 0 is the comment, field 2
 * the wavelength range and field 3 the Cauchy coefficients. A first coefficient other than "0"
 * gives a Cauchy or CauchyK model; otherwise fields from index 4 on become wavelength, n, k rows
 * of a Tabular. Any exception raised while parsing is logged and rethrown as FileReadException.
 */
package lordano.utils.parse;

import java.io.File;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.CauchyK;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
* Class to read mipropak refractive index data format
*/
 
public class MPackMaterialReader {
	private static Category logger = Category.getInstance("lordano.utils.MPackMaterialReader");
	
	String name;
	String content;
	
	// content is read from a file or given as text in mikropak format	
	public MPackMaterialReader(File file){
	 	content = FileReaderHelper.readFileToString(file);
	 	name = file.getName();
	}
	
	public MPackMaterialReader(String text, String fileName){
	    name = FileReaderHelper.getName(fileName);
	 	content = text;	
	}
	
	// create and fill nk material
	  public Material parseMaterialFile() throws FileReadException{
		Material toReturn;
	   	String comment = null;
	   	 
	    try {
	    	 // StringUtils.split merges adjacent separators, so an empty field between "&&" is
	    	 // dropped and every later field index moves down by one.
	    	 String[] args = StringUtils.split(content, '&');
		     comment= args[0];
		     
		     // Field 1 is never read; field 2 must hold at least two comma-separated numbers, e.g.
		     // "400,800" gives wlList {400, 800}.
		     String[] subDoubles  = StringUtils.split(args[2],',');
		     double[]  wlList = new double[2];
		     wlList[0] = UtilsLeo.stringToDouble(subDoubles[0]);
		     wlList[1] = UtilsLeo.stringToDouble(subDoubles[1]);
		     
		     String[] cauchyCoeff  = StringUtils.split(args[3],',');	
		     // Only the exact text "0" selects the tabular branch, so "0.0" would still be read as
		     // a Cauchy model.
		     if(!cauchyCoeff[0].equals("0")){ // it is cauchy or cauchy alpha 
		    	Properties props = new Properties();
		    	props.setProperty("comment",comment);
		    	props.setProperty("min_Wl",subDoubles[0]);
		    	props.setProperty("max_Wl",subDoubles[1]);
		    	props.setProperty("wl_unit",String.valueOf(Wavelength.NM));
		    	props.setProperty("wl_number","100");
		    	
		    	// The plain Cauchy branch needs at least four coefficients and the CauchyK branch
		    	// six; fewer throw an index exception, which the catch block turns into
		    	// FileReadException.
		    	if( cauchyCoeff[3].equals("0")){ // cauchy without alpha 
		    		toReturn = new Cauchy();
		    		props.setProperty( ((Cauchy)toReturn).getParameter(Cauchy.N0).getName(),cauchyCoeff[0]);
		    		props.setProperty( ((Cauchy)toReturn).getParameter(Cauchy.N2).getName(),cauchyCoeff[1]);
		    		props.setProperty( ((Cauchy)toReturn).getParameter(Cauchy.N4).getName(),cauchyCoeff[2]);
		    		toReturn.importText(props);
		    		((Cauchy)toReturn).setUnit(Wavelength.MICRON);
		    	}else{ // cauchy alpha 
		    		toReturn = new CauchyK();
		    		props.setProperty( ((Cauchy)toReturn).getParameter(Cauchy.N0).getName(),cauchyCoeff[0]);
		    		props.setProperty( ((Cauchy)toReturn).getParameter(Cauchy.N2).getName(),cauchyCoeff[1]);
		    		props.setProperty( ((Cauchy)toReturn).getParameter(Cauchy.N4).getName(),cauchyCoeff[2]);
		    		
		    		props.setProperty( ((CauchyK)toReturn).getParameter(CauchyK.K0).getName(),cauchyCoeff[3]);
		    		props.setProperty( ((CauchyK)toReturn).getParameter(CauchyK.K2).getName(),cauchyCoeff[4]);
		    		props.setProperty( ((CauchyK)toReturn).getParameter(CauchyK.K4).getName(),cauchyCoeff[5]);
		    		toReturn.importText(props);
		    		((Cauchy)toReturn).setUnit(Wavelength.MICRON);
		    		
		    	}
		     }else{ // tabular coefficients
		    	int tot = args.length; 
		    	toReturn = new Tabular();
		    	double wl;
		    	// Rows below the minimum are skipped and the first row above the maximum ends the
		    	// loop, which assumes ascending wavelengths; with range 400–800, rows 350, 400 and
		    	// 850 give one point, at 400.
		    	for(int i=4;i<tot;i++){
		    		subDoubles =StringUtils.split(args[i],',');
		    		wl = UtilsLeo.stringToDouble(subDoubles[0]);
		    		if( wl >=wlList[0] && wl <= wlList[1]){
		    			((Tabular)toReturn).add(new Wavelength(Wavelength.NM, wl),
		    			                        new OptCnst(OptCnst.RI_O,
		    			                        		    UtilsLeo.stringToDouble(subDoubles[1]),
												    		UtilsLeo.stringToDouble(subDoubles[2])
												    	)
												 );
		    		} else if(wl > wlList[1]){ // past the wavelength range, no need to read further
		    			break;
		    		}
		    	}
		     }
		     if(toReturn!=null){
		    	 toReturn.setName(this.name);
		    	 toReturn.setComment(comment);
		     }
		    	 
		} catch (Exception e) {
			logger.error("Problem parsing mikropak material file", e);
			// Only the exception message is passed on; the full stack trace appears only in the
			// log entry above.
			throw new FileReadException("Problem parsing mikropak material file",e.getMessage());
		}
	    return toReturn;
	}
 	
	/**
	 * Lets the user pick a "dat" file from the working directory and parses it; the returned
	 * Material is discarded.
	 */
	public static void main(String[] args) {
		MPackMaterialReader me;
 		Handler.instance().configureLog();
		File file;
		file =Handler.instance().getFile(System.getProperty("user.dir"),"Select MK material file","dat");
		if(file!=null ){
			logger.info("File is selected");
			me = new MPackMaterialReader(file);
			logger.info("MPackMaterialReader instance is created");
			me.parseMaterialFile();
		}
 	} 
}
