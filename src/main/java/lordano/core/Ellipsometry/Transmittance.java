package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;

import org.jdom.Element;

import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;

/**
 * Transmission data from Sample
 * This class handles all possible methods of reporting transmition.
 * Tp,Ts or T
 */
public class Transmittance extends BaseReflTrans implements ElliParameter,Cloneable, Serializable
{
	
	static final long serialVersionUID = 4318029526775301710L;
	// Constants:
        /** Transmission is tp */
        public static  final int Tp = 0;
        /** Transmission is ts */
        public static  final int Ts = 1;
        /** Transmission is t */
        public static  final int T = 2;
        /**
         * These are scale codes (10, 20), kept apart from the unit codes Tp/Ts/T (0..2).
         * getValue(int) rejects anything else.
         */
        public static  final int INTENSITY_PERCENT = 10;
        public static  final int INTENSITY_FRACTION = 20;
        /**
         * This static cache is shared by every instance; 0 means the configured digit count has
         * not been loaded yet.
         */
        static int signDigitCache = 0;
        /** The human readable string: "Tp", "Ts", "T" */
        public static  final String[] Label = { "Tp", "Ts", "T"};

        /** The human readable string: "", "", "%" */
        public static  final String[] unitLabel = { "", "", "%"};
	
        private Complex m_trans; //transmition fraction
        private int     m_unit; //Tp,Ts or T
	private boolean m_absolute; //relative to air, not related to reflection
        /**
         * -1 marks "no intensity set". The 3-argument constructor stores t for INTENSITY_PERCENT
         * and t*100 for INTENSITY_FRACTION, so a fraction of 0.4 is held as 40.
         */
        private double m_trans2 = -1;  //intensity transmittance, is disconnected from previous member once set


 ////////////////////////
 ///Constructors
 ////////////////////////
        /**
        * Default Constructor for Transmittance.  The default is T, T=0
        */
	public Transmittance()
        {
                setValue(T,new Complex(0.));
                m_unit = T;
                m_absolute = false;
        }

         /**
        * Constructor for Transmittance
        * @param unit the unit of this transmition, enum:Tp,Ts,T
        * @param t The value, complex transmittance in the dielectric coeff
        */
	public Transmittance(int unit, Complex t)
        {
                setValue(unit,t);
                m_absolute = false;
        }

         /**
	 * Constructor for Transmittance
          * @param unit the unit of this transmission, enum:Tp,Ts,T
	  * @param t The value, float transmission
	  */
        public Transmittance(int unit, double t)
        {
             // Tp and Ts are marked absolute; T is not.
             if(unit==Tp||unit==Ts)
                 m_absolute = true;
             else
                 m_absolute = false;

             setValue(unit, t);
        }
        /**
	 * Constructor for Transmittance
          * @param unit the unit of this transmission, enum:Tp,Ts,T
	  * @param t The value, intensity transmission
	  * @param scale the scale of t, INTENSITY_PERCENT or INTENSITY_FRACTION
	  */
        public Transmittance(int unit, double t, int scale)
        {
          // This constructor never sets m_trans, so the cached intensity is the only value it
          // holds. With an unrecognised scale, m_trans2 stays -1.
          if(scale == INTENSITY_PERCENT)
             m_trans2 = t;

          else if( scale == INTENSITY_FRACTION)
             m_trans2 = t*100;


              m_unit = unit;

        }

        ///////////////////////////
        //Virtual functions to set values
        //////////////////////////
        /**
        * @param unit the unit of this transmission, enum: Tp,Ts,T
        * @param t sets the transmission fraction as dielectric coefficient
        */
        public void setValue(int unit, Complex t)
         {
              // Only 0..2 are accepted; anything else throws before any field changes.
              if(unit <3 && unit >= 0)
              {
                    m_trans = new Complex(t);
                    m_unit = unit;
              }
              else
                  throw new IllegalArgumentException("Transmittance::Unknown  unit (qualified units =0,1,2): " + unit);

         }

        /**
          *Virtual function to set values
          *(since fraction transmittance is a complex dielectric coefficient, it is not related directly to any intensity)
	  * @param unit the unit of this transmission
          * @param t sets the transmission fraction as dielectric coefficient
          */

        public void setValue(int unit, double t)
         {
              if(unit <3 && unit >= 0)
              {
                    // m_trans2 is not reset here, so an intensity set earlier still takes
                    // precedence in getValue2 and is still exported.
                    m_trans = new Complex(t);
                    m_unit = unit;
              }
              else
                  throw new IllegalArgumentException("Transmittance::Unknown  unit (qualified units =0,1,2): " + unit);

         }


       ///////////////////////////////////////////////////
       //get data
       ///////////////////////////////////////////////////

	/**
	* @return transmission as dielectric coeff
	*/
        public Complex getValue()
        {
            return m_trans;
        }
	/**
	* gets transmission as norm squared(intensity) in the INTENSITY_FRACTION scale
	* @return transmission as norm squared
	*/
        public double getValue2()
        {
            return getValue2(INTENSITY_FRACTION);
        }
	
        /**
         * gets transmission as norm squared(intensity) supports both f and % intensity scale 
         * @param scale frac or %
         * @return transmission as specificed scale
         */
         public double getValue2(int scale)
         {
            double value2;
            // A cached intensity always takes precedence over m_trans. With 40 cached,
            // INTENSITY_PERCENT returns 0.4 and INTENSITY_FRACTION returns 40.
            if(m_trans2 >= 0) //return the cached value
            {
               value2 = m_trans2;
               if(scale == INTENSITY_PERCENT) //frac 
                  value2 /= 100.0;
            }
            else //there is no cached value due to previous setValue, we need to calc intensity and return
            {
               // This is |t|² = re² + im²; for example, t = 0.6+0.3i gives 0.45.
               value2 = m_trans.re*m_trans.re + m_trans.im*m_trans.im;
            }
            
            if(scale == INTENSITY_FRACTION) //%, from calculated or cached frac
            {
                 // Only a computed value is scaled, since a cached value is already held ×100. So
                 // 0.45 becomes 45.
                 if(m_trans2 < 0) //no cached(or just cached), we need to convert from frac to %
                     value2 *= 100.0;
            }
            
            return value2;
         }

      /**
      * gets transmission as norm(amplitude)
      * @param scale may be PERCENT or FRACTION
      * @return transmission as norm
      */
      public double getValue (int scale)
      {
         double norm = -1;
         
         // The amplitude comes from m_trans when present, otherwise from sqrt(m_trans2/100); 25
         // gives 0.5. With neither set, norm stays -1.
         if(m_trans != null) //we have a calculated (ellipsometry model) value
           norm = Complex.abs(m_trans);
         else if(m_trans2 >= 0)  //we only have a cached value, probably set by user as intensity
            norm = java.lang.Math.sqrt(m_trans2/100.0);
         
         // INTENSITY_PERCENT returns the amplitude as is, and INTENSITY_FRACTION multiplies it by
         // 100.
         if(scale == INTENSITY_PERCENT)
            return norm;
         else if( scale == INTENSITY_FRACTION)
            return norm*100.0;
         else
            throw new IllegalArgumentException("Transmittance::Unknown  scale (qualified scale =10,20): " + scale);
      }
	
	/**
	  *@return the unit of transmission (Tp,Ts, or T)
	*/
        public int getUnit()
        {
            return m_unit;
        }

	/**
	  * gets the absolute property of this transmission 
	  * Tp and Ts are always absolute
	  * @return if transmittance is relative to air
	  */
        public boolean  isAbsolute()
        {
            return m_absolute;
        }

	/**
	  * sets the absolute property to true
	  * Free of dispersive medium
	  */
       public void  setAbsolute()
       {
           m_absolute =true;
       }

       /**
        * Sign digit of transmittance depends on transmittance itself
        * @param scale frac or %
        */
       public int  getSignDigit(int scale)
       {
           int digit = 0;
           
           // The configured value for key 501 is loaded on the first call. If the config yields 0,
           // the digit is worked out from the current value below.
           if(signDigitCache==0)
               signDigitCache = TFPropMgr.instance().getConfig(null).getSignificantDigits(501);
           
           if(signDigitCache!=0) //use the config result, add or subtract another sign digit if necessary
           {
               // Any scale other than INTENSITY_PERCENT gets 2 fewer digits than the cached count.
               if(scale == INTENSITY_PERCENT)
                  digit = signDigitCache;
               else
                  digit = signDigitCache-2;
           }
           else //we have to calculate the digit, only do this once
           {
                digit = getSignDigit(scale,getValue2(scale));
                //cache the result in the percent scale, add back the sign digits if necessary
                signDigitCache = scale==INTENSITY_PERCENT? digit: digit+2;
           }
           
           
         return digit;
       }
       
       /**
        * Unlike getSignDigit, this never derives digits from a value; it returns 0 when the config
        * gives 0.
        */
       public static int getSDigit(int scale)
       {
           int digit = 0;
           
           if(signDigitCache==0)
               signDigitCache = TFPropMgr.instance().getConfig(null).getSignificantDigits(501);
           
            if(signDigitCache!=0) //use the config result, add or subtract another sign digit if necessary
               digit = scale==INTENSITY_PERCENT? signDigitCache: signDigitCache-2;
            
            return digit;
       }
        // Object methods:

    /**
     * Copy constructor (Object method)
     */
      public Transmittance  (Transmittance trn)                              
      {                                                                       
        // m_trans is shared with trn, not duplicated, so writing its re/im (as importXML does)
        // changes both objects.
        m_trans=trn.m_trans;     
        m_unit=trn.m_unit;     
        m_absolute=trn.m_absolute;    
        m_trans2=trn.m_trans2;
      }                                                                       

    /**
     * Equality test for two transmissions,
     * compares the complex values
     */

    public boolean equals(Transmittance trn)
    {
        return m_trans==trn.m_trans || (m_trans!=null && trn.m_trans!=null
               && m_trans.re==trn.m_trans.re && m_trans.im==trn.m_trans.im);
    }
        /**
        * Less than or equal comparison, use !Less_than_or_equal() for greater than
        * @param trn
        */

	public boolean lessThanEqual(ElliParameter trn)
        {
            // Both sides use getValue2(), i.e. the INTENSITY_FRACTION scale, which may come from a
            // cached intensity.
            return getValue2() <= trn.getValue2();
        }
	
        public boolean lessThanEqualAbsolute(ElliParameter trn)
        {
            return Math.abs(getValue2()) <= Math.abs(trn.getValue2());
        }

	public String toString()
        {
            // This prints the amplitude from getValue(INTENSITY_FRACTION) with a "%" suffix, so T
            // with t = 0.5 prints "T50.0%".
            return new String(Label[m_unit]+getValue(INTENSITY_FRACTION)+"%");
        }
	public Object clone()                                                  
    {                                                                       
        Transmittance c = (Transmittance)super.clone();                                   
        // m_trans is shared with the original here as well.
        c.m_trans=m_trans;       
        c.m_unit=m_unit;           
        c.m_absolute=m_absolute;   
        return c;                                                         
    }   

    
	public Element exportXML()
    {
            Element root = new Element("ElliParameter");

            root.addContent(new Element("parameter_type").setText("Transmittance"));
            Element transmis = null;
            // "value" is written only when m_trans exists, and "trans2" only when an intensity was
            // set.
            if(m_trans !=null)
            {
               transmis = new Element("value");
               transmis.addContent(new Element("re").setText(String.valueOf(m_trans.re)));
               transmis.addContent(new Element("im").setText(String.valueOf(m_trans.im)));
               root.addContent(transmis);
            }
            if(m_trans2!=-1)
               root.addContent(new Element("trans2").setText(String.valueOf(m_trans2)));
            root.addContent(new Element("absolute").setText(Boolean.toString(m_absolute)));
            

            root.addContent(new Element("unit").setText(String.valueOf(m_unit)));
            return root;
        }

    public boolean importXML(Element node)
    {
        boolean ok=true;
        try
        {
            Element transmis = node.getChild("value");
            if(transmis!=null)
            {
                 // These replace m_trans with a new complex value, so a shared value is not changed.
                 m_trans = new Complex(UtilsLeo.stringToDouble(transmis.getChildTextTrim("re")),
                                       UtilsLeo.stringToDouble(transmis.getChildTextTrim("im")));
            }
            Element node2 = node.getChild("trans2");
            if(node2 != null)
               m_trans2 = UtilsLeo.stringToDouble(node2.getTextTrim());
             
            
            // A missing "absolute" reads as false. A missing or non-numeric "unit" throws, but
            // fields read before it keep their new values.
            m_absolute = Boolean.valueOf(node.getChildTextTrim("absolute")).booleanValue();
            m_unit = Integer.parseInt(node.getChildTextTrim("unit"));
            
        }
        catch(Exception ex)
        {
            ok=false;
        }
        return ok;
    }

}
