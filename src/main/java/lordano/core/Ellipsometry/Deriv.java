/*
 * Computes finite-difference derivatives of several ellipsometric quantities with respect to one
 * parameter. The constructor copies the quantity names and at once calls setValue(-1,-1). For each
 * name, that call fetches the matching ElliParameter from two ElliVariable objects, divides their
 * getValue2 difference by Constants.DIFF, and stores the quotient as a DerivElliVariable in
 * derivHash under that name. getValue and the two comparisons read those stored entries back
 * through the Label array.
 */
package lordano.core.Ellipsometry;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import lordano.core.Math.Variable;
import lordano.utils.Constants;
import lordano.utils.UtilsLeo;

/**
 * Cointainer for derivatives Stores Derivitives of
 * Deltas, Psis, Rs, Rp values
 * it uses structure DerivElliVariable to store 
 * almost everything
 */

public class Deriv extends ElliDerivConstants implements VariableInter,Cloneable, Serializable {

  /* Pointers to the elliParameters */

  private ElliVariable  m_val1;
  private ElliVariable  m_val2;

  /* Som descriptions of paramter */
  private Hashtable derivHash;
  private Vector m_nameVal;
  private String m_nameVar;
  private String m_type;
  private String m_OptCnstType;

  private int unitParam;
  private int m_signDigit;

  /**
   * Divisor of every stored difference; when it is zero, storeDerivative stores nothing.
   */
  private double varDel_;
  private double m_DeriValue;


  /**
   * Both ElliVariable arguments must already hold their values, since every derivative is computed
   * before the constructor returns.
   */
  public Deriv(ElliVariable val1,
               ElliVariable val2,
               Variable param,
               Vector nameVal,
               String type)
  {
    m_val1 = val1;
    m_val2 = val2;

    m_nameVar =  param.getName();
    unitParam = param.getUnit();

    varDel_     = Constants.DIFF;
    m_nameVal    = (Vector)nameVal.clone();
    m_DeriValue  = 0.;
    m_signDigit  = 1;
    derivHash    = new Hashtable();
    m_OptCnstType = null;
    m_type = type ;
    setValue(-1,-1);
  }



  public Object clone() {
    Deriv deriv = null;
    try {
      deriv = (Deriv) super.clone();
      deriv.m_val1 = (ElliVariable) this.m_val1.clone();
      deriv.m_val2 = (ElliVariable) this.m_val2.clone();
      deriv.derivHash = (Hashtable) this.derivHash.clone();
    }
    catch (CloneNotSupportedException ex) {
      //Do nothing
    }
    return deriv;
  }


  /**
   * Works only when both arguments are -1; any other pair returns without change. A name gets no
   * entry when either ElliVariable returns null for it.
   */
  public void setValue(int unitVar, int unitParam){
    if(unitVar == -1 && unitParam == -1){//only this case is used
      for(Iterator it = m_nameVal.iterator(); it.hasNext(); ){
        String nameVal = (String)it.next();
        int kk = convertType(nameVal);
        double val1 = 0.;
        double val2 = 0.;
        ElliParameter aval2 = m_val2.getValue(kk);
        ElliParameter aval1 = m_val1.getValue(kk);

        if(aval1 != null && aval2 != null){

            int unitIndex = Deriv.getMatchingUnitIndex(nameVal);
            val2 = aval2.getValue2();
            val1 = aval1.getValue2();
            double diff = val2 - val1;
            storeDerivative(nameVal,diff,unitIndex);
        }
      }
    }
  }



  private void storeDerivative(String name_var, double diff,int unitVar){
    DerivElliVariable deriv = null;
    // Example: with a step of 0.001, a difference of 0.002 stores 2.0. A later entry under the
    // same name replaces the earlier one.
    if(varDel_ != 0.){
        m_DeriValue = diff/varDel_;
        deriv = new DerivElliVariable(name_var, m_nameVar, unitVar,unitParam, m_DeriValue);
        // Must follow the division, because updateSignDigit reads m_DeriValue.
        updateSignDigit();
        deriv.setSignDigit(m_signDigit);
        derivHash.put(name_var,deriv);
    }
  }


  /**
   * Picks the display digit count from the magnitude of m_DeriValue, capped at 6. Zero gives 1.
   * For 0.05, log10 is about -1.3, giving 1+3=4. For 5 it gives 3 and for 500 it gives 2. For 1e-5
   * it gives 8, which is capped to 6.
   */
  private void updateSignDigit(){
    if(m_DeriValue == 0.)
      m_signDigit = 1;
    else{
      double lg = UtilsLeo.log10(Math.abs(m_DeriValue));
      if(lg < 0.)
        m_signDigit = (int) (Math.abs(lg)) + 3;
      else if(lg > 2.)
        m_signDigit = 2;
      else
        m_signDigit = 3;
      if(m_signDigit > 6)
        m_signDigit = 6;
    }
  }




  public Hashtable getDerivHash(){
    return derivHash;
  }

  /**
   * unit indexes Deriv.Label; the result is null when no derivative was stored under that label.
   */
  public ElliParameter getValue(int unit){
    return (ElliParameter)(derivHash.get(Deriv.Label[unit]));
  }

  /**
   * Compares the stored values as given, with no unit conversion, and needs an entry for unit in
   * this object.
   */
  public boolean lessThanEqual(VariableInter value, int unit){
    ElliParameter first_v = getValue(unit);
    ElliParameter second_v = value.getValue(unit);
    return first_v.lessThanEqual(second_v);
  }


  public boolean lessThanEqualAbsolute(VariableInter value, int unit){
    ElliParameter first_v = getValue(unit);
    ElliParameter second_v = value.getValue(unit);
    return first_v.lessThanEqualAbsolute(second_v);
  }


}
