/*
 * Holds one partial derivative value together with the unit number of the differentiated quantity
 * and of the parameter, and builds its display name and unit label when constructed.
 * getValue(unit_v, unit_param) rescales the value to other units: it multiplies by a factor for
 * the quantity and divides by the size of one parameter unit. The comparisons use the raw stored
 * value. XML export returns null and import returns false.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;

import org.jdom.Element;

/**
 * Cointainer of derivatives of ElliParameters
 */

public final class DerivElliVariable implements ElliParameter,Cloneable, Serializable {

  private double value_m;
 
  private int    unitVar_m;  //Unit Number of the current parameter
  private int    unitParam_m;//Unit Number of partial derivative
  private int    m_signDigit;//Number for (precision) digits


  private String nameVar_m; // name of the current paramerer
  private String nameParam_m;//parameter with respect to which 
                             // one makes patial derivative, could 
                             // be any optical constant or thickness 

  private String name_m;// derivative's name
  /**
   * Starts as "1". setLabel may replace it with the quantity's unit and then appends ":" plus the
   * parameter's unit.
   */
  private String label_m;// unit label


  public DerivElliVariable( String nameVar ,
                            String nameParam ,
                            int unitVar,
                            int unitParam,
                            double value )
  {
    value_m      = value;
    unitVar_m    = unitVar;
    unitParam_m  = unitParam;
    nameVar_m    = nameVar;
    nameParam_m  = nameParam;
    label_m      = "1"; 
    int type = ElliDerivConstants.convertType(nameVar_m);
    // Builds a name of the form ∂(short label)/∂parameter. setLabel runs last because it reads the
    // fields set above.
    name_m       = "\u2202("+Deriv.Short_Label[type]+")/"+"\u2202"+ nameParam ;
    setLabel() ;
  }


  public Object clone(){
    DerivElliVariable deriv = null;
    try{
      deriv =(DerivElliVariable)super.clone();
    }
    catch (CloneNotSupportedException e){
        // do nothing
      }
    return deriv;
  }



  /**
   * Returns the value of the variable.  If unit = -1, return the
   * value in the unit stored.
   */
  public double getValue(int unit_v, int unit_param){
      
    // u scales the quantity and u1 is the size of one stored parameter unit in unit_param. A -1 or
    // equal unit leaves each at 1, so the stored value comes back unchanged.
    double u = 1., u1= 1.;
    if(unit_v != unitVar_m && unit_v != -1){
      if(ElliDerivConstants.parameterOfType(nameVar_m,-2)){
          // Only units 10 and 20 change the factor here: 10 gives 0.01, so 5.0 becomes 0.05. Any
          // other unit leaves u at 1.
          if(unit_v == 10)u = 0.01;
          else if(unit_v == 20)u = 100.;
      }    else if(ElliDerivConstants.parameterOfType(nameVar_m,-3)
                  || ElliDerivConstants.parameterOfType(nameVar_m,-5)){
                 if(unit_v == 1)u = Math.PI/180.;
                 else u = new Angle(unitVar_m, 1.).getValue(unit_v);
      }
    }

    // Dividing by u1 rescales a per-stored-unit slope: if one stored unit equals 10 target units,
    // u1 is 10 and the value shrinks tenfold. N names take the real part of the converted optical
    // constant and K names the imaginary part. Unmatched names keep u1 at 1.
    if(unit_param != unitParam_m && unit_param != -1){
          if(nameParam_m.equalsIgnoreCase("Wavelength")) {
              Wavelength wave = new Wavelength(unitParam_m, 1.);
              u1 = wave.getValue(unit_param);
          } else if(nameParam_m.equalsIgnoreCase("Angle")){
                      Angle angle = new Angle(unitParam_m, 1.);
                       u1 = angle.getValue(unit_param);
          } else if(nameParam_m.equalsIgnoreCase("Thickness")){
                      Thickness th = new Thickness(unitParam_m, 1.);
                      u1 = th.getValue(unit_param);
          } else if(nameParam_m.endsWith("N")) {
                      OptCnst oc = new OptCnst(unitParam_m, 1., 1.);
                      u1 = oc.getValue(unit_param).re;
          } else if(nameParam_m.endsWith("K")) {
                      OptCnst oc = new OptCnst(unitParam_m, 1., 1.);
                      u1 = oc.getValue(unit_param).im;
              }
    }
    return value_m*u/u1;
  }


  /**
   * The quantity part comes from Reflectance.unitLabel[unitVar_m/10] for the NR, RP, RS and R
   * labels, or from Angle.Label for types -3 and -5. Other quantities keep the current text. An
   * unknown parameter name only prints a message and adds no suffix.
   */
  public void setLabel(){
    if(nameVar_m.equalsIgnoreCase(Deriv.NR_LBL)
       || nameVar_m.equalsIgnoreCase(Deriv.RP_LBL)
       || nameVar_m.equalsIgnoreCase(Deriv.RS_LBL)
       || nameVar_m.equalsIgnoreCase(Deriv.R_LBL))
        label_m = Reflectance.unitLabel[unitVar_m/10];
    else if(ElliDerivConstants.parameterOfType(nameVar_m,-3)
            || ElliDerivConstants.parameterOfType(nameVar_m,-5))
           label_m = Angle.Label[unitVar_m];

    if(nameParam_m.equalsIgnoreCase("Wavelength")) 
        label_m+= ":"+Wavelength.Label[unitParam_m];
    else if(nameParam_m.equalsIgnoreCase("Angle"))
         label_m+= ":"+Angle.Label[unitParam_m];
    else if(nameParam_m.startsWith("OptCnst")){
        // OptCnst.getLabel takes 2 for an N parameter and 3 for a K parameter.
        int type = 2;
        if(nameParam_m.endsWith("K"))
            type = 3;
        label_m+= ":"+OptCnst.getLabel(unitParam_m, type) ;
    }  
    else if(nameParam_m.startsWith("thickness")
               || nameParam_m.startsWith("Thickness"))
         label_m+= ":"+Thickness.Label[unitParam_m];
    else 
        System.out.println("DerivEllivariable::wrong parameter name");
  }


  public void setSignDigit( int sign ) {
    m_signDigit = sign;
  }              


  public int getSignDigit() {
    return m_signDigit;
  }



  public String getVarName() {
    return nameVar_m ;
  }


  public String getName() {
    return name_m;
  }

  public String getLabel() {
    return label_m;
  }

  public String getNameParam() {
    return nameParam_m;
  }

  /**
   * Overwrites the value and quantity unit without conversion; the name and label keep their old
   * text.
   */
  public  void setValue(int unit, double value) {
      this.value_m = value;
      this.unitVar_m = unit;
  }


  public  int getUnit() {
    return unitVar_m;
  }


  public  boolean isAbsolute() {
    return false;
  }

  public  void setAbsolute() {
    //Do nothing
  }

  public double getValue() {
    return getValue(-1,-1);
  }

  /**
   * Returns the stored value in its own units.
   */
  public double getValue2() {
    return getValue(-1,-1);
  }

  /**
   * The unit argument is ignored.
   */
  public double getValue2(int unit) {
    return getValue2();
  }

  public int getSignDigit(int unit){
    return getSignDigit() ;
  }


  /**
   * Compares the unconverted value_m with the other's getValue2, so both should be in the same
   * units.
   */
  public boolean lessThanEqual( ElliParameter value ) {
    return(value_m <= value.getValue2()); 
  }



  public boolean lessThanEqualAbsolute( ElliParameter value ) {
    return (Math.abs(value_m) <= Math.abs(value.getValue2()));
  }

  public org.jdom.Element exportXML(){
    return null;
  }

  public boolean importXML(org.jdom.Element elem){
    return false;
  }


}
