package lordano.core.Math;

import java.io.Serializable;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.Wavelength;
import lordano.utils.Constants;
import lordano.utils.UtilsLeo;

/**
 * class Variable - Value of this class represents objects
 * which describe independent variables (e.g. angle, wavelength).
 * 
 */

public class Variable implements Cloneable, Serializable
{
   static final long serialVersionUID = -1179801362453457438L;
   //==========================================================================
   // CONSTRUCTORS

   /**
    * Creates a new Variable class with initialized values.
    * This class is used for measurements where independent values
    * should be varied.
    */
   public Variable (String name)
   {
      // Defaults: 30 points, unit -1, and step Constants.DIFF. A cachedStep of -1 means the step
      // has not yet been computed.
      m_name = name;
      m_minValue = 0;
      m_maxValue = 0;
      numPoints = 30;
      m_unit = -1;
      maxValue2OC_ = 0;
      minValue2OC_ = 0;
      step = Constants.DIFF;
      cachedStep = -1;
   }
   
   /** Initialize new Variable class with the
    * values from the passed Variable clas.
    * @param variable source of the new attributes values.
    */
   public Variable (Variable variable)
   {
      m_name = variable.getName();
      m_minValue = variable.getMinValue();
      m_maxValue = variable.getMaxValue();
      numPoints = variable.numPoints;
      m_unit = variable.getUnit();
      ID = variable.getID();
      maxValue2OC_ = variable.getMaxOC2();
      minValue2OC_ = variable.getMinOC2();
      step = variable.step;
      // Resetting the cache forces the step to be recomputed from the copied range on first use.
      cachedStep = -1;
   }

   //==========================================================================
   // PUBLIC METHODS

   /**
    * Set ID of a Variable
    * @param id new ID
    */
   public void setID (String id)
   {
      // Derives m_name from id. An id ending in "Thickness" gives "Thickness" plus the text before
      // the first "_", e.g. "2_Thickness" gives "Thickness2". An id containing "N@" or "K@" gives
      // "OptCnstN" or "OptCnstK". Any other id containing "@" leaves m_name unchanged. Every other
      // id is copied as is.
      ID = id;
      String prefix;
      
      //!Add the film number at the end of thickness
      if (id.indexOf( "_" ) != -1)
      {
         prefix = id.substring( 0, id.indexOf( "_" ) );
      }
      else
      {
         prefix = "";
      }
      if (id.endsWith( "Thickness" ))
      {
         m_name = "Thickness" + prefix;
      }
      else if (id.indexOf( "@" ) != -1)
      {
         if (id.indexOf( "N@" ) != -1)
            m_name = "OptCnstN";
         if (id.indexOf( "K@" ) != -1)
            m_name = "OptCnstK";
      }
      else
      {
         m_name = id;
      }
   }

   /**
    * Get ID of a Variable
    * @return ID identifier of the variable
    */
   public String getID ()
   {
      return ID;
   }

   /** Set the unit for the variable input data.
    * When changing from one unit to another
    * the values are converted.
    */
   public void setUnit (int unit)
   {
      // Zero values are not converted and stay zero. Conversion reads the old m_unit, so it must
      // be overwritten only afterwards.
      cachedStep = -1;
      // The maximum is hidden while the minimum converts so that the minimum companion is used.
      double maxValue = m_maxValue;
      m_maxValue = Double.NaN;
      if (m_minValue != 0)
         m_minValue = convertValue( m_name, m_minValue, this.m_unit, unit );
      m_maxValue = maxValue;

      if (m_maxValue != 0)
         m_maxValue = convertValue( m_name, m_maxValue, this.m_unit, unit );
      
      this.m_unit = unit;
   }

   
   /** @return unit of the variable */
   public int getUnit ()
   {
      return m_unit;
   }
   
   /** @return value of second optical 2 constant, used for OC1 minimum */
   public double getMinOC2 ()
   {
      return minValue2OC_;
   }

   /** @return value of second optical 2 constant, used for OC1 maximum */
   public double getMaxOC2 ()
   {
      return maxValue2OC_;
   }

   /** Set the minimum for the variable value.
    * @param minValue defines the minimum value of variable
    */
   public void setMinValue (double minValue, int unit)
   {
      // The new minimum is taken as already in unit; only the existing maximum is converted from
      // the old unit.
      m_minValue = minValue;
      if (m_maxValue != 0)
         m_maxValue = convertValue( m_name, m_maxValue, m_unit, unit );
      m_unit = unit;
      cachedStep = -1;
   }


   /** Set the maximum for the variable value.
    * @param maxValue defines the maximum value of variable
    */
   public void setMaxValue (double maxValue, int unit)
   {
      m_maxValue = maxValue;
      if (m_minValue != 0)
         m_minValue = convertValue( m_name, m_minValue, m_unit, unit );
      m_unit = unit;
      cachedStep = -1;
   }

   
   /** special setter for optical constants 2 */
   public void setMinValue (double minValue1, double minValue2OC, int unit)
   {
      // Same as the one-value setter; the second optical constant is stored as given, without
      // conversion.
      m_minValue = minValue1;
      minValue2OC_ = minValue2OC;
      if (m_maxValue != 0)
         m_maxValue = convertValue( m_name, m_maxValue, m_unit, unit );
      m_unit = unit;
      cachedStep = -1;
   }
   
   public void setMaxValue (double maxValue1, double maxValue2OC, int unit)
   {
      m_maxValue = maxValue1;
      maxValue2OC_ = maxValue2OC;
      if (m_minValue != 0)
         m_minValue = convertValue( m_name, m_minValue, m_unit, unit );
      m_unit = unit;
      cachedStep = -1;
   }


   /**
    * Get the minimum value of variable range.
    * @return the minimum value
    */
   public double getMinValue ()
   {
      return m_minValue;
   }

   /**
    * Get the minimum value  of variable range
    * @return the minimum value
    */
   public String getMinSignValue ()
   {
      String value = null;
      try
      {
         value = UtilsLeo.trimDoubleToString( m_minValue, this.getSignDigit() );
      }
      catch(Exception e)
      {
         value = String.valueOf( m_minValue );
      }
      return value;
   }   
   
   /**
    * Get the maximum value of variable range
    * @return the maximum value
    */
   public double getMaxValue ()
   {
      return m_maxValue;
   }

   /**
    * Get the maximum value of variable range
    * @return the maximum value
    */
   public String getMaxSignValue ()
   {
      String value = null;
      try
      {
         value = UtilsLeo.trimDoubleToString( m_maxValue, this.getSignDigit() );
      }
      catch(Exception e)
      {
         value = String.valueOf( m_maxValue );
      }
      return value;
   }   
   
   /**
    * Get the point number
    * @return the point number
    */
   public int getNumPoints()
   {
      return numPoints;
   }

   /**
    * Set the point number
    * @param numPoints point number
    */
   public void setNumPoints(int numPoints)
   {
      this.numPoints = numPoints;
      // The cached step is refreshed here, e.g. range 400..800 with 5 points gives step 100. One
      // point or fewer gives step 0.
      if (numPoints > 1)
         cachedStep = (m_maxValue - m_minValue)/(this.numPoints - 1);
      else
         cachedStep = 0;
   }
   
   /**
    * Get the variable name
    * @return the variable name
    */
   public String getName ()
   {
      return m_name;
   }



   /**
    * Get the nt value of a variable in current variable unit
    * @param nt the index of value
    * @return the nt value in current variable unit
    */
   public double getValue (int nt)
   {
      // Computes the step lazily on first use. The index is not range-checked, e.g. min 400, step
      // 100, nt 2 gives 600.
      if (cachedStep == -1)
      {
         if (this.numPoints > 1)
            cachedStep = (m_maxValue - m_minValue)/(this.numPoints - 1);
         else
            cachedStep = 0;
      }
      return m_minValue + nt * cachedStep;
   }

   /**
    * Get the step size in the current variable unit
    * @return the variable step size
    */
   public double getVarStep()
   {
      // Always recomputes from the current range and refreshes the cache.
      if (this.numPoints > 1)
         cachedStep = (m_maxValue - m_minValue)/(this.numPoints - 1);
      else
         cachedStep = 0;

      return cachedStep;
   }
   
   /**
    * Set the step size then calculates the point number
    * @param varStep size to set
    */
   public void setVarStep( double varStep )
   {
      // Step 0 means a single point. A negative step leaves numPoints unchanged. The count
      // truncates, e.g. range 0..10 with step 3 gives (int)(10/3 + 1) = 4 points. The step field
      // is not touched and cachedStep is reset.
      if( varStep == 0)
      {
         this.numPoints = 1;
      }
      else if (varStep > 0)
      {
         this.numPoints = (int)((m_maxValue - m_minValue)/varStep + 1);
      }
      cachedStep = -1;
   }

   /**
    * Get the nt value of a variable in a other unit than current variable unit
    * @param nt the index of value
    * @param unit the unit of the returned value
    * @return the nt value in the entered unit
    */
   public String getValue (int nt, int unit)
   {
      // The value is computed in the current unit, then converted and formatted with the digits of
      // the current unit.
      double value = getValue( nt );

      value = convertValue( m_name, value, m_unit, unit );

      return UtilsLeo.trimDoubleToString( value, this.getSignDigit() );
   }

   /**
    * Get the label for the variable
    * @return the label of the variable
    */
   public String getLabel ()
   {
      String label = "a.u.";

      // m_unit is used directly as an index into the label tables.
      if (m_name.equalsIgnoreCase( "wavelength" ))
         label = Wavelength.Label[m_unit];
      else if (m_name.equalsIgnoreCase( "angle" ))
         label = Angle.Label[m_unit];
      else if (m_name.startsWith( "thickness" ) || m_name.startsWith( "Thickness" ))
         label = Thickness.Label[m_unit];
      else if (m_name.indexOf( "fv" ) != -1)
         label = "%";
      else if (m_name.startsWith( "OptCnst" ))
      {
         // The last letter picks N or K. Units 0 and 1 share one label, and every other unit uses
         // the second label.
         if (m_name.endsWith( "N" ))
            if (m_unit == 1 || m_unit == 0)
               label = OptCnst.Label[0];
            else
               label = OptCnst.Label[2];
         else
         if (m_unit == 1 || m_unit == 0)
            label = OptCnst.Label[1];
         else
            label = OptCnst.Label[3];
      }

      return label;
   }

   /**
    * Get the name of the units for the variable
    * @return the name of the units
    */
   public String[] getUnits ()
   {
      String[] label =
         { "" };

      if (m_name.equalsIgnoreCase( "wavelength" ))
         label = Wavelength.getUnits();
      else if (m_name.equalsIgnoreCase( "angle" ))
         label = Angle.getUnits();
      else if (m_name.startsWith( "thickness" ) || m_name.startsWith( "Thickness" ))
         label = Thickness.getUnits();
      else if (m_name.startsWith( "OptCnst" ))
         try
         {
            // The last character of the name ("N" or "K") selects the unit set. If it is rejected,
            // the default { "" } is returned.
            label = OptCnst.getUnits( m_name.substring( m_name.length() - 1 ) );
         }
         catch (IllegalArgumentException e)
         {
            e.printStackTrace();
         }
      else if (m_name.indexOf( "fv" ) != -1)
         label[0] = "%";

      return label;
   }

   /**
    * Get the sign digit of this variable in its current unit
    * @return sign digit
    */
   public int getSignDigit ()
   {
      // Default is 1 digit and "fv" names use 3. The first matching test wins.
      int sdigit = 1;

      if (m_name.equalsIgnoreCase( "wavelength" ))
      {
         sdigit = Wavelength.getSignDigit( m_unit );
      }
      else if (m_name.equalsIgnoreCase( "angle" ))
      {
         sdigit = Angle.getSignDigit( m_unit );
      }
      else if (m_name.startsWith( "thickness" ) || m_name.startsWith( "Thickness" ) || m_name.endsWith( "Thickness" ))
      {
         sdigit = Thickness.getSignDigit( m_unit );
      }
      else if (m_name.startsWith( "OptCnst" ) || ( m_name.indexOf( "@" ) != -1 ))
      {
         sdigit = OptCnst.getSignDigit( m_unit, m_name.substring( m_name.length() - 1 ) );
      }
      else if (m_name.startsWith( "fv" ) || ( m_name.indexOf( "fv" ) != -1 ))
         sdigit = 3;

      return sdigit;
   }

   /**
    * Get the sign digit of the entered variable in the given unit
    * @param type the variable name
    * @param unit the unit
    * @return sign digit
    */
   public static int getSignDigit (String type, int unit)
   {
      int sdigit = 1;

      if (type.equalsIgnoreCase( "wavelength" ))
      {
         sdigit = Wavelength.getSignDigit( unit );
      }
      else if (type.equalsIgnoreCase( "angle" ))
      {
         sdigit = Angle.getSignDigit( unit );
      }
      else if (type.startsWith( "thickness" ) || type.endsWith( "Thickness" ))
      {
         sdigit = Thickness.getSignDigit( unit );
      }
      else if (type.startsWith( "OptCnst" ) || ( type.indexOf( "@" ) != -1 ))
      {
         sdigit = OptCnst.getSignDigit( unit, type.substring( type.length() - 1 ) );
      }
      else if (type.startsWith( "fv" ) || ( type.indexOf( "fv" ) != -1 ))
         sdigit = 3;

      return sdigit;
   }

   /**
    * Convert N(n value), K(k value) or one value value in other unit.
    * 
    * @param name the variable name
    * @param value min or max entered value of N,K or value
    * @param fromUnit the start unit to convert the value
    * @param toUnit the unit to convert the value to
    * @return nvalue, kvalue and one value in toUnit
    */
   private double convertValue (String name, double value, int fromUnit, int toUnit)
   {
      // If the unit is rejected (IllegalArgumentException), the value is returned unconverted.
      double result = value;

      if (fromUnit == toUnit)
         return value;

      if (name.equalsIgnoreCase( "wavelength" ))
      {
         try
         {
            result = ( new Wavelength( fromUnit, value ) ).getValue( toUnit );
         }
         catch(IllegalArgumentException e)
         {
         }
      }
      else if (name.equalsIgnoreCase( "angle" ))
         result = ( new Angle( fromUnit, value ) ).getValue( toUnit );
      else if (name.startsWith( "Thickness" ))
      {
         try
         {
            result = ( new Thickness( fromUnit, value ) ).getValue( toUnit );
         }
         catch(IllegalArgumentException e)
         {
         }
      }
      else if (name.startsWith( "OptCnst" ))
      {
         try
         {
            // N travels as the first (real) value and K as the second (imaginary). The stored
            // companion value is converted in place as a side effect.
            if (name.endsWith( "N" ))
            {
               OptCnst oc;
               // The companion field is chosen by comparing the value with m_maxValue, so callers
               // must pass the current m_minValue or m_maxValue.
               if (value == m_maxValue)
               {
                  oc = new OptCnst( fromUnit, value, maxValue2OC_ );
                  maxValue2OC_ = oc.getValue( toUnit ).im;
               }
               else
               {
                  oc = new OptCnst( fromUnit, value, minValue2OC_ );
                  minValue2OC_ = oc.getValue( toUnit ).im;
               }
               result = oc.getValue( toUnit ).re;
            }
            else
            {
               OptCnst oc;
               if (value == m_maxValue)
               {
                  oc = new OptCnst( fromUnit, maxValue2OC_, value );
                  maxValue2OC_ = oc.getValue( toUnit ).re;
               }
               else
               {
                  oc = new OptCnst( fromUnit, minValue2OC_, value );
                  minValue2OC_ = oc.getValue( toUnit ).re;
               }
               result = oc.getValue( toUnit ).im;
            }
         }
         catch(IllegalArgumentException e)
         {
         }
      }

      return result;
   }

   
   //==========================================================================
   // CLASS DATA   

   private double  m_minValue;
   private double  m_maxValue;

   //!Values that correspond to the second minimum and maximum for valiable OC1
   private double  maxValue2OC_;
   private double  minValue2OC_;

   private String  m_name;

   /**
    * Writing numPoints directly does not refresh cachedStep; setNumPoints does.
    */
   public int      numPoints;
   public double   step;
   /**
    * Cache of (max - min) / (numPoints - 1); -1 means not yet computed.
    */
   private double  cachedStep;
   private int     m_unit;

   private String  ID;



   //==========================================================================
   // OVERRIDES METHODS


   public Object clone() throws CloneNotSupportedException
   {
      // m_name gets its own String. Every other field is a primitive or an immutable String.
      Variable varClone = (Variable) super.clone();

      varClone.m_name = new String( m_name );
      varClone.ID = ID;
      return varClone;
   }

}
