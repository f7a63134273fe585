package lordano.core.Math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParameterInter;

/**
 * <p>
 * This class contains static methods for handling the Variable classes
 */

public class VariableUtil
{
   private static Category logger = Category.getInstance( VariableUtil.class.getName() );

   /**
    * Make sure the passed name contains the right type name
    * @param typeName
    * @return the passed name and the type name
    */
   public static String[] checkVariableName(String typeName)
   {
      // Returns { original name, canonical type }. Names not recognised come back twice, e.g.
      // "fv1" gives { "fv1", "fv1" }.
      String name;
      String parameterversion = null;
      
      if( typeName.startsWith( "Thickness" ) || typeName.startsWith( "thickness" ))
      {
         parameterversion = new String( typeName );
         name = "Thickness";
      }
      else if( typeName.startsWith( "OptCnst" ))
      {
         parameterversion = new String( typeName );
         name = "OptCnst";
      }
      else if (typeName.equalsIgnoreCase( "angle" ))
      {
         parameterversion = new String(typeName);
         name = "Angle";
      }
      else if (typeName.equalsIgnoreCase( "wavelength" ))
      {
         parameterversion = new String(typeName);
         name = "Wavelength";
      }
      else
      {
         //the typeName is not a parameter type
         parameterversion = typeName;
         name = typeName;
      }

      String [] array = new String[2];
      array[0] = parameterversion;
      array[1] = name;

      return array;
   }
   /**
    * Get the default unit of a certain parameter type
    * @param typeName name of the parameter type
    * @return the default unit
    */
   public static int getDefaultVarUnit( String typeName )
   {
      //type the parameter
      ParameterInter param = getParameterInstance( typeName );

      // Falls back to unit 1 when no class exists for the type name.
      int unit = 1;
      if (param != null)
      {
         unit = param.getDefaultUnit();
      }

      return unit;
   }
   
   
   /**<p>
    * This function fixes some dependencies between the N and K of the OpticalConstants.
    * Setting a new K level automatically sets the old N level. And vice versa.
    * 
    * The problem here is that the K- and N-values are not always found in the same order.
    * For example NOC2@.5eV is the optical constant N at 0.5eV. The reference to
    * this constant can be KOC0_1@.5eV
    * <br>
    * Two parameters are related if the wavelength or energy in there names is the
    * same.
    */
   public static void updateCalcParameters( Collection params)
   {
      // Compares every pair, so the cost grows with the square of the size. Only names containing
      // "N@" or "K@" are compared, so indexOf("@") is never -1. An N and a K are paired when the
      // text from "@" onward matches, e.g. "NOC2@.5eV" and "KOC0_1@.5eV" both end in "@.5eV". Each
      // side then receives the other's value as its value2.
      Parameter scndParam, fjParam;
      String scndName, fjName;

      for (Iterator iterator = params.iterator(); iterator.hasNext();)
      {
         fjParam = (Parameter) iterator.next();

         fjName = fjParam.getName();
         if (fjName.indexOf( "N@" ) != -1)
         {
            for (Iterator iterator2 = params.iterator(); iterator2.hasNext();)
            {
               scndParam = (Parameter) iterator2.next();

               scndName = scndParam.getName();
               if (scndName.indexOf( "K@" ) != -1)
               {
                  if (fjName.substring( fjName.indexOf( "@" )).equals( scndName.substring( scndName.indexOf( "@" ) ) ))
                  {
                     fjParam.setValue2( scndParam.getValue() );
                     scndParam.setValue2( fjParam.getValue() );
                  }
               }
            }
         }
      }
   }
   
   /**
    * Returns the name of the sitting parameter, not the type.
    * @return the names of the sitting parameters (all)
    */
   public static String[] getParametersNames(Collection params)
   {
      // The array is sized before iterating, so the collection must not change during the loop.
      String[] paramsNames = new String[params.size()];
      int iPar = 0;
      
      for (Iterator iterator = params.iterator(); iterator.hasNext();)
      {
         Parameter par = (Parameter) iterator.next();
         paramsNames[iPar] = par.getName();
         iPar +=1;
      }

      return paramsNames;
   }
   
   
   /**
    * get a List of the parameter names
    */
   public static List getParametersNamesList(Collection params)
   {
      ArrayList list = new ArrayList();
      for (Iterator iterator = params.iterator(); iterator.hasNext();)
      {
         Parameter par = (Parameter) iterator.next();
         list.add( par.getName() );
      }

      return list;
   }
   
   /**
    * convert a (FunState) enumeration into a list of parameter names
    * @param paramEnum ; expected return of parameters
    * @return List of parameter names
    */
   public static List getParametersNames(Enumeration paramEnum)
   {
      ArrayList list = new ArrayList();
      
      while( paramEnum.hasMoreElements() )
      {
         Parameter par = (Parameter) paramEnum.nextElement();
         list.add( par.getName() );
      }
      
      return list;
   }
   
   public static boolean containsNamedParameter(Collection params, String name)
   {
      boolean contains = false;
      for (Iterator iterator = params.iterator(); iterator.hasNext();)
      {
         Parameter par = (Parameter) iterator.next();
         if( par.getName().equals(name) )
         {
            contains = true;
            break;
         }
      }
      
      return contains;
   }

   
   /**
    * Get the parameter value for a particular unit, looking at its variable type
    * @param param
    * @param unit
    */
   public static double getParameterValueForUnit( Parameter param, int unit )
   {
      // If the unit already matches, the raw value is returned. Without a variable type the result
      // is 0, not the stored value.
      if (unit == param.getUnit())
         return param.getValue();
      
      String variableType = param.getVariableType();
      //read the parameter at hand
      if( variableType == null)
         //can not convert until the variable type is chosen
         return 0d;

      ParameterInter interParam = VariableUtil.getParameterInstance( variableType );
      if( interParam == null)
         //no class exists for the variable type, so it can not be converted
         return 0d;

      String paramName = param.getName();
      int paramUnit = param.getUnit();
      // A negative unit means none has been chosen, so the type's default unit is used.
      if (paramUnit < 0)
      {
         paramUnit = interParam.getDefaultUnit();
      }
      
      // N names return the first optical value and K names the second, both from the same (value,
      // value2) pair.
      if( paramName.indexOf( "N@" ) != -1 || paramName.indexOf( "K@" ) != -1 )
      {
         if( paramName.indexOf( "N@" ) != -1 )
         {
            //is N
            ( (OptCnst) interParam ).setValue( paramUnit,
                                               param.getValue(),
                                               param.getValue2());
            return( (OptCnst)interParam ).getValue1( unit );
         }
         else
         {
            //this is K
            ( (OptCnst) interParam ).setValue( paramUnit,
                                               param.getValue2(),
                                               param.getValue());
            return( (OptCnst)interParam ).getValue2( unit );
         }
      }
      else
      {
         //this is a simple value
         interParam.setValue( paramUnit, param.getValue() );
         return interParam.getValue1( unit );
      }
   }
   
   /**
    * set up the ParameterInter class having the right Parameter Type definition
    * @param typeName short type name of the parameter, without the package name
    * @return the new instance, or null if it could not be created
    */
   public static ParameterInter getParameterInstance( String typeName )
   {
      //type the parameter
      ParameterInter parLeo = null;

      try
      {
         // The type name is resolved inside lordano.core.Ellipsometry, e.g. "Angle" gives
         // lordano.core.Ellipsometry.Angle. The class needs an accessible no-arg constructor. On
         // failure the error is logged and null is returned.
         parLeo = (ParameterInter) Class.forName( "lordano.core.Ellipsometry." + typeName ).newInstance();
      }
      catch (ClassNotFoundException e)
      {
         logger.error( "class name " + typeName + " is incorrect", e);
      }
      catch (InstantiationException e)
      {
         logger.error( "Problem instantiating class " + typeName, e );
      }
      catch (IllegalAccessException e)
      {
         logger.error( "Access violation problem", e );
      }

      return parLeo;
   }

   /**
    * Work out the duplicate elements in an array of parameters
    * @param array
    * @return list without consecutive duplicates
    */
   public static List cleanParametersArray( ParameterInter[] array )
   {
      //!Here we throw away consecutive values which look the same, i.e. refer to the same parameter
      int sizeFull = array.length;
      // Removes only consecutive duplicates, compared with equals, e.g. [A, A, B, A] gives [A, B,
      // A]. An empty array throws ArrayIndexOutOfBoundsException at array[0].
      List cleanedArray = new ArrayList( sizeFull );
      //!add the 1st item to the array
      ParameterInter lastPar = array[0];
      cleanedArray.add( array[0] );

      if( sizeFull == 1 )
      {
         return cleanedArray;
      }
      
      for (int i = 1; i < sizeFull; i++)
      {
         if( !array[i].equals( lastPar ) )
         {
            lastPar = array[i];
            cleanedArray.add( array[i] );
         }
      }
      
      return cleanedArray;
   }
   
}
