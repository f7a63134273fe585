package lordano.core.Math;

import VisualNumerics.math.DoubleMatrix;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * provides statistics on parameters using conf. interval and chi^2 values
 *
 */
public class Statistics implements Cloneable, Serializable
{
   private static Category logger = Category.getInstance( Statistics.class.getName());
   /** name of this statistics set */
   private String m_name;

   static private final long serialVersionUID = -9140191266206257759L;
   
   /**
    * Deep copy: the outer vectors and every Record and ParameterStatistics are cloned, so edits
    * made through the copy do not reach this instance. If CloneNotSupportedException is thrown, it
    * is logged and null is returned.
    */
   public Object clone()
   {
      Statistics sttClone = null;
      
      try
      {
         sttClone = (Statistics) super.clone();
         
         //first clone m_record
         Vector newRecord = new Vector( m_record.size() );
         
         // m_record holds one inner Vector per film name, each with that film's Records in
         // insertion order. The copy rebuilds both levels so neither vector is shared.
         for (Iterator iterator = m_record.iterator(); iterator.hasNext();)
         {
            Vector workVector = (Vector) iterator.next();
            Vector recVect = new Vector( workVector.size() );
            for (Iterator iterator2 = workVector.iterator(); iterator2.hasNext();)
            {
               Record rec = (Record) iterator2.next();
               recVect.add( rec.clone() );
            }
            newRecord.add( recVect );
         }
         // Replaces the reference that super.clone() left shared with the original.
         sttClone.m_record = newRecord;
         
         //now clone m_statRecord, which exists only after a calculation
         if (m_statRecord != null)
         {
            Vector newStOnly = new Vector( m_statRecord.size() );
            
            for (Iterator iterator = m_statRecord.iterator(); iterator.hasNext();)
            {
               Vector workVector = (Vector) iterator.next();
               Vector pstVect = new Vector( workVector.size() );
               for (Iterator iterator2 = workVector.iterator(); iterator2.hasNext();)
               {
                  ParameterStatistics st = (ParameterStatistics) iterator2.next();
                  pstVect.add( st.clone() );
               }
               newStOnly.add( pstVect );
            }
            // When m_statRecord is null, the clone keeps the null it got from super.clone(), and
            // statistics are computed on first use.
            sttClone.m_statRecord = newStOnly;
         }
      }
      catch (CloneNotSupportedException e)
      {
         logger.error( "Problem clonning Statistics class", e );
      }
      return sttClone;
   }

   /**
    * Inner class, so every Record refers to its enclosing Statistics and is serialized together
    * with it.
    */
   public class Record implements Cloneable, Serializable
   {
      static private final long serialVersionUID = 4458395044694997812L;

      /**
       * Record constructor
       * @param param - vector of the Parameter values
       * @param flmName - filmstack name
       * @param measName - measurement name
       * @param conf - array of confidence limits
       * @param chi - chi^2 of the fit
       */
      public Record( Vector param, String flmName, String measName, double[] conf, double chi )
      {
         m_flmName = flmName;
         m_param = param;
         m_measName = measName;
         m_confLimits = conf;
         m_chiSq = chi;
      }

      /**
       * @return array Strings containing the parameter names
       */
      public String[] getParameterNames()
      {
         // Returns null, not an empty array, when m_param is null.
         String[] pNames = null;

         if (m_param != null)
         {
            int numParams = m_param.size();

            pNames = new String[numParams];

            for (int i = 0; i < numParams; i++)
            {
               pNames[i] = ( (Parameter) m_param.get( i )).getName();
            }
         }

         return pNames;
      }

      /** name of the filmstack */
      public String m_flmName;
      /** group of parameter within one filmstack */
      public Vector m_param;
      /** name of the measurement */
      public String m_measName;
      /** confidence limits */
      public double[] m_confLimits;
      /** chi^2 value */
      public double m_chiSq;

      /**
       * method used to clone an object, so the original and new one do not share the parameters<br/>
       * implements Cloneable
       *
       */
      public Object clone()
      {
         Record recClone = null;
         
         try
         {
            // Only m_param is deep-copied. The m_confLimits array and the strings stay shared with
            // the original.
            recClone = (Record) super.clone();
            
            //clone parameters
            int psize = m_param.size();
            // Requires m_param to be non-null; a null vector throws NullPointerException here.
            Vector newParam = new Vector( psize );
            
            for (Iterator iterator = m_param.iterator(); iterator.hasNext();)
            {
               Parameter p = (Parameter) iterator.next();
               newParam.add( p.clone() );
            }
            recClone.m_param = newParam;
         }
         catch (CloneNotSupportedException e)
         {
            logger.error( "Problem clonning Record class", e );
         }
         
         return recClone;
      }

   }
   
   /**
    * All fields are primitives or Strings, so the shallow super.clone() is enough for an
    * independent copy.
    */
   public class ParameterStatistics implements Cloneable, Serializable
   {
      static private final long serialVersionUID = -1731882600777739720L;
      /** parameter Name, including the film name */
      public String paramName;
      /** average value over the measurements */
      public double mean;
      /** standard deviation of the parameter value over the measurements */
      public double std;
      /** average confidence limit of the error */
      public double avCI;
      /** minimum value over the measurements */
      public double minValue;
      /** maximum value over the measurements */
      public double maxValue;
      /** number of digits the parameters needs to be displayed at */
      public int signDigit;

      public Object clone()
      {
         ParameterStatistics stClone = null;
         
         try
         {
            stClone = (ParameterStatistics) super.clone();
         }
         catch (CloneNotSupportedException e)
         {
            logger.error( "Problem clonning ParameterStatistics class", e );
         }
         
         return stClone;
      }
   }
   
   //!the raw data
   private Vector m_record = new Vector();
   //!the processed values
   private Vector m_statRecord;

   public void setName( String name )
   {
      m_name = name;
   }

   public String getName()
   {
      return m_name;
   }

   public Vector getRecords()
   {
      return m_record;
   }

   /**
    * Get the last parameter vector recorded for the given film name
    *
    */
   public Vector getLastParameterRecord(String flmName)
   {
      Vector vFilm;

      // A group is matched by the film name of its first record. Returns null when no group
      // matches.
      for (int ii = 0, siFilms = m_record.size(); ii < siFilms; ii++)
      {
         vFilm = (Vector) m_record.elementAt( ii );

         // insertRecord only adds groups that already hold one record, so index 0 always exists.
         if (( (Record) vFilm.elementAt( 0 )).m_flmName.equals( flmName ))
         {
            //return the last parameter vector
            return ( (Record) vFilm.lastElement()).m_param;
         }
      }

      return null;
   }

   /** reset all records */
   public void purgeData()
   {
      // m_statRecord is emptied but kept, so getFlatStatRecords recomputes on its next call.
      m_record.clear();
      if (m_statRecord != null)
      {
         m_statRecord.clear();
      }
   }

   /**
    * Calculate mean, std deviation for each film, parameter index refers to the overall parameters
    */
   public Vector calculate( Vector param, String flmName, String measName, double[] conf, double chi )
   {
      //insert values into record hierarchy
      insertRecord(new Record( param, flmName, measName, conf, chi ));
      // Every call recomputes the statistics of all film groups, not only the group just extended.
      return recomputeStatRecords();
   }

   private Vector recomputeStatRecords()
   {
      if (m_statRecord == null)
      {
         m_statRecord = new Vector();
      }
      else
      {
         // The same vector is reused, so a Vector returned earlier by calculate shows the new
         // content.
         m_statRecord.clear();
      }
      
      int numStats = m_record.size();
      
      for (int i = 0; i < numStats; i++)
      {
         //calculate the results for each filmstack
         m_statRecord.addElement(
               computeParameterStatistics( (Vector) m_record.elementAt( i )) );
      }
      
      return m_statRecord;
   }

   /**
    * get all parameter statistics as a flat vector of ParameterStatistics
    */
   public Vector getFlatStatRecords()
   {
      Vector resVect = new Vector();
      
      // An empty result triggers a recompute. With no records it stays empty and an empty vector
      // is returned.
      if (m_statRecord == null || m_statRecord.isEmpty())
      {
         recomputeStatRecords();
      }
      
      int limit = m_statRecord.size();
             
      for (int i = 0; i < limit ; i++)
      {
         Vector localvect = (Vector) m_statRecord.elementAt( i );
         
         int limit2 = localvect.size();
         
         for (int j = 0; j < limit2; j++)
         {
            resVect.addElement( localvect.elementAt( j ) );
         }
      }
      
      return resVect;
   }
   

   /**
    * compute mean, std, minimum and maximum for the measurement group
    * @param workvect - each vector component is a record
    * @return vector with the statistical information of each parameter
    */
   private Vector computeParameterStatistics(Vector workvect)
   {
      //! workvect is a Vector containing the record data
      Vector resVect = new Vector();
      
      int siRecords = workvect.size();

      //number of parameters of the 1st record
      int siParam = ((Record) workvect.elementAt( 0 )).m_param.size();

      // The parameter count comes from the first record. Extra parameters in later records are
      // ignored, and a record with fewer parameters throws ArrayIndexOutOfBoundsException.
      double[][] X = new double[siRecords][siParam];

      int ii = 0, jj;
      Vector vector;
      for (ii = 0; ii < siRecords; ii++)
      {
         vector = ( (Record) workvect.elementAt( ii )).m_param;

         for (jj = 0; jj < siParam; jj++)
         {
            X[ii][jj] = ( (Parameter) vector.elementAt( jj )).getDisplayValueNumber();
         }
      }

      // Transposing gives one row per parameter, e.g. 3 records of 2 parameters become a 2x3
      // array, so W[ii] holds every measured value of parameter ii.
      double[][] W = DoubleMatrix.transpose( X );

      double[] umean = new double[siParam];
      double[] ustd = new double[siParam];
      double[] umin = new double[siParam];
      double[] umax = new double[siParam];

      for (ii = 0; ii < siParam; ii++)
      {
         umean[ii] = VisualNumerics.math.Statistics.average( W[ii] );
         ustd[ii] = VisualNumerics.math.Statistics.standardDeviation( W[ii] );
         //! add the new minimum and maximum
         umin[ii] = VisualNumerics.math.Statistics.minimum( W[ii] );
         umax[ii] = VisualNumerics.math.Statistics.maximum( W[ii] );

         ParameterStatistics pstRecord = new ParameterStatistics();

         pstRecord.mean = umean[ii];
         pstRecord.std = ustd[ii];
         pstRecord.minValue = umin[ii];
         pstRecord.maxValue = umax[ii];

         //contains the film type and the parameter
         Parameter par = ( (Parameter) ( (Record) workvect.elementAt( 0 )).m_param.
                          elementAt( ii ));
         // Name and significant digits come from the first record's parameter.
         String name = par.getName();

         // E.g. parameter "Thickness" in film "film1" gives "Thickness_film1".
         pstRecord.paramName = name + "_" + ( (Record) workvect.elementAt( 0 )).m_flmName;
         //!keep track of the necessary digits to display this value
         pstRecord.signDigit = par.getSignDigit();

         resVect.addElement( pstRecord );
      }
      
      return resVect;
   }

   /**
    * insert each new record in the appropriate position
    */
   public void addRecord(Vector _param, String _flmName, String _measName, double [] _conf, double _chi)
   {
      insertRecord(new Record( _param, _flmName, _measName, _conf, _chi ));
      // Emptied as in purgeData, so getFlatStatRecords recomputes on its next call.
      if (m_statRecord != null)
      {
         m_statRecord.clear();
      }
   }

   /**
    * insert the next vector into the appropriate film name
    * @param record
    */
   private void insertRecord(Record record)
   {
      Vector vFilm;
      int ii = 0;

      // The first record always starts a new group.
      if (m_record.isEmpty())
      {
         vFilm = new Vector();
         vFilm.addElement( record );
         m_record.addElement( vFilm );
      }
      else
      {
         // Linear search by film name. Groups keep the order in which their film names first
         // appeared.
         for (int siFilms = m_record.size(); ii < siFilms; ii++)
         {
            vFilm = (Vector) m_record.elementAt( ii );

            //make the distinction by the film name
            if( ( (Record) vFilm.elementAt( 0 )).m_flmName.equals( record.m_flmName ))
            {
               vFilm.addElement( record );
               return;
            }
         }
         //a film name not seen before starts a new group
         vFilm = new Vector();
         vFilm.addElement( record );
         m_record.addElement( vFilm );
      }
   }

   /** @return the logger */
   static Category getLogger()
   {
      return logger;
   }
}
