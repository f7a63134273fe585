/*
 * Builds side-by-side tables of computed versus source spectra for display or comparison, grouping
 * them as ellipsometry, reflectance or transmission. The constructor first counts the selected
 * spectra in each of 14 data-type slots, allocates one empty Vector per counted spectrum, and has
 * distributePoints walk the flat list of computed points, filling those Vectors spectrum by
 * spectrum. It then walks the selected spectra again in the same order, wraps each filled Vector
 * in a new spectrum tagged "calc", and stores it just before its source spectrum in one of three
 * arrays. The three getters expose those arrays afterwards, and the class keeps no other state.
 */
package lordano.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.ElliDerivConstants;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.ElliVariable;

public class ResultsData
{
  /**
   * Log4j category used only to report selected spectra whose value type matches no known type
   * while counting.
   */
  private static Category logger = Category.getInstance("lordano.utils.ResultsData");
  
  /**
   * Pairs of spectra in the order computed then source: slot 2n holds the "calc" spectrum and slot
   * 2n+1 the source it was built for. Stays null when no selected spectrum belongs to the
   * ellipsometry group.
   */
  private ElliSpectrum[] elliData = null;
  /**
   * Same calc/source pairing as elliData, for Reflectance, Rp and Rs spectra; null when there are
   * none.
   */
  private ElliSpectrum[] refData = null;
  /**
   * Same calc/source pairing, for the T, Tp and Ts labels; null when there are none.
   */
  private ElliSpectrum[] transData = null;

  /** Constructor.
  @param theData: List containing the computed points.
  @param theSpectra: Reference to the array of spectra
  */
  public ResultsData(List theData, ElliSpectrum[] theSpectra)
    {
      // Variable declaration
      Vector[] eData = null;
      // One array per data type, each holding one Vector of points per selected spectrum of that
      // type. Each stays null when its type has no selected spectrum, and only the types that
      // occur are indexed later.
      Vector[] dData = null;
      Vector[] pData = null;
      Vector[] rData = null;
      Vector[] rpData = null;
      Vector[] rsData = null;
      Vector[] xData = null;
      Vector[] yData = null;
      Vector[] phaseData = null;
      Vector[] psiTData = null;
      Vector[] deltaTData = null;
      Vector[] tData = null;
      Vector[] tpData = null;
      Vector[] tsData = null;

      // The size of the first spectrum is used only as the initial capacity of every Vector, so
      // theSpectra must hold at least one element or the array access throws.
      int nbPoints = 0;
      int i = 0;

      // Number of spectra
      int nbSpectra = theSpectra.length;
      // Number of spectra by data type
      int[] nbDataSpectra = countSpectraByType(theSpectra);
      // Number of points for a spectrum
      nbPoints = theSpectra[0].getSize();

      // Data allocation
      if (nbDataSpectra[0] != 0) {
        // Slot numbers follow the order documented on countSpectraByType, where 1 is reflectance
        // and 2 is delta, so the allocation order here differs from the slot order on purpose.
        eData = new Vector[nbDataSpectra[0]];
        allocateVectors(eData, nbPoints, nbDataSpectra[0]);
      }
      if (nbDataSpectra[2] != 0) {
        dData = new Vector[nbDataSpectra[2]];
        allocateVectors(dData, nbPoints, nbDataSpectra[2]);
      }
      if (nbDataSpectra[3] != 0) {
        pData = new Vector[nbDataSpectra[3]];
        allocateVectors(pData, nbPoints, nbDataSpectra[3]);
      }
      if (nbDataSpectra[1] != 0) {
        rData = new Vector[nbDataSpectra[1]];
        allocateVectors(rData, nbPoints, nbDataSpectra[1]);
      }
      if (nbDataSpectra[4] != 0) {
        rpData = new Vector[nbDataSpectra[4]];
        allocateVectors(rpData, nbPoints, nbDataSpectra[4]);
      }
      if (nbDataSpectra[5] != 0) {
        rsData = new Vector[nbDataSpectra[5]];
        allocateVectors(rsData, nbPoints, nbDataSpectra[5]);
      }
      if (nbDataSpectra[6] != 0) {
        xData = new Vector[nbDataSpectra[6]];
        allocateVectors(xData, nbPoints, nbDataSpectra[6]);
      }
      if (nbDataSpectra[7] != 0) {
        yData = new Vector[nbDataSpectra[7]];
        allocateVectors(yData, nbPoints, nbDataSpectra[7]);
      }
      if (nbDataSpectra[8] != 0) {
        phaseData = new Vector[nbDataSpectra[8]];
        allocateVectors(phaseData, nbPoints, nbDataSpectra[8]);
      }
      if (nbDataSpectra[9] != 0) {
        deltaTData = new Vector[nbDataSpectra[9]];
        allocateVectors(deltaTData, nbPoints, nbDataSpectra[9]);
      }
      if (nbDataSpectra[10] != 0) {
        psiTData = new Vector[nbDataSpectra[10]];
        allocateVectors(psiTData, nbPoints, nbDataSpectra[10]);
      }
      if (nbDataSpectra[11] != 0) {
        tData = new Vector[nbDataSpectra[11]];
        allocateVectors(tData, nbPoints, nbDataSpectra[11]);
      }
      if (nbDataSpectra[12] != 0) {
        tpData = new Vector[nbDataSpectra[12]];
        allocateVectors(tpData, nbPoints, nbDataSpectra[12]);
      }
      if (nbDataSpectra[13] != 0) {
        tsData = new Vector[nbDataSpectra[13]];
        allocateVectors(tsData, nbPoints, nbDataSpectra[13]);
      }

      // Point assignation
      distributePoints(theSpectra, theData, eData, dData, pData, xData, yData, rData, rpData, rsData, phaseData, psiTData, deltaTData, tData, tpData, tsData);

      // The ellipsometry table takes Ellipsometry, Delta, Psi, X, Y, all four phase labels, Delta
      // T and Psi T. The reflectance table takes slots 1, 4 and 5, and the transmission table
      // takes slots 11 to 13.
      int nbEllData = nbDataSpectra[0] + nbDataSpectra[2] + nbDataSpectra[3] + nbDataSpectra[6] + nbDataSpectra[7] + nbDataSpectra[8] + nbDataSpectra[9] + nbDataSpectra[10];
      int nbReflData = nbDataSpectra[1] + nbDataSpectra[4] + nbDataSpectra[5];
      int nbTransData = nbDataSpectra[11] + nbDataSpectra[12] + nbDataSpectra[13];

      // Represent the data in three tables: ellipsometry, reflectance and transmission
      if (nbEllData != 0) {
        // Twice the count, because each selected spectrum contributes its computed copy and
        // itself. For example, one Delta and one Psi spectrum give a length of 4.
        elliData = new ElliSpectrum[2 * nbEllData];
      }

      if (nbReflData!= 0) {
        refData = new ElliSpectrum[2 * nbReflData];
      }
      
      if (nbTransData!= 0) {
        transData = new ElliSpectrum[2 * nbTransData];
      }
      
      // Cursor per type slot, pointing at the next unused Vector of that type. The numbering
      // matches countSpectraByType, so the n-th selected spectrum of a type receives the n-th
      // Vector that distributePoints filled for that type.
      int[] indices = new int[14];
      Arrays.fill(indices, 0);

      // Write positions into elliData, refData and transData respectively. Each advances by two
      // per matched spectrum, so each ends equal to its array's length.
      int j = 0;
      int k = 0;
      int l = 0;

      i = 0;

      // Classify the points by data spectra
      while (i < nbSpectra)
      {
        // Unselected spectra are skipped here exactly as in counting and distribution, which keeps
        // the three passes aligned on the same sequence of spectra.
        if (theSpectra[i].isSelectedSpectrum())
        {
          ElliSpectrum aSpectrum = null;
          // Ellipsometry
          if ((theSpectra[i].m_valueType.equalsIgnoreCase("Ellipsometry")) || 
        		  		((theSpectra[i].m_valueType).equals(ElliDerivConstants.ELLIPS_T_LBL)))
          {
              // The computed spectrum takes the value type, type, fixed-variable type and
              // fixed-variable value of its source, so the two entries of a pair describe the same
              // measurement conditions.
              aSpectrum = new ElliSpectrum (eData[indices[0]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),  
                                            theSpectra[i].getFixedVarValue());
              // The "calc" ID is what distinguishes the computed entry from the source entry that
              // is stored next.
              aSpectrum.setID("calc");
              indices[0]++;
              // Computed entry first, source second; consumers of elliData can rely on this
              // even/odd layout.
              elliData[j] = aSpectrum;
              j++;
              elliData[j] = theSpectra[i];
              j++;
           
          }
          // Reflectance
          else if (theSpectra[i].m_valueType.equalsIgnoreCase("Reflectance"))
          {
              aSpectrum = new ElliSpectrum (rData[indices[1]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),  
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[1]++;
              refData[k] = aSpectrum;
              k++;
              refData[k] = theSpectra[i];
              k++;
           
          }
          // T
          else if (theSpectra[i].m_valueType.equalsIgnoreCase(ElliDerivConstants.T_LBL))
          {
              // The T branch uses slot 11, matching the T_LBL count, and writes to the
              // transmission table through cursor l.
              aSpectrum = new ElliSpectrum (tData[indices[11]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),  
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[11]++;
              transData[l] = aSpectrum;
              l++;
              transData[l] = theSpectra[i];
              l++;
           
          }
          // Delta
          else if (theSpectra[i].m_valueType.equalsIgnoreCase("Delta"))
          {
              // Delta comes from slot 2, which distributePoints filled from points whose unit is
              // DEL or COS_DEL.
              aSpectrum = new ElliSpectrum (dData[indices[2]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),  
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[2]++;
              elliData[j] = aSpectrum;
              j++;
              elliData[j] = theSpectra[i];
              j++;
           
          }
          // Psi
          else if (theSpectra[i].m_valueType.equalsIgnoreCase("Psi"))
          {
              aSpectrum = new ElliSpectrum (pData[indices[3]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),  
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[3]++;
              elliData[j] = aSpectrum;
              j++;
              elliData[j] = theSpectra[i];
              j++;
           
          }
          // Rp
          else if (theSpectra[i].m_valueType.equalsIgnoreCase("Rp"))
          {
              // Rp pairs go into the reflectance table alongside Reflectance and Rs, sharing the
              // single cursor k, so pairs keep the order of the spectra.
              aSpectrum = new ElliSpectrum (rpData[indices[4]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),  
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[4]++;
              refData[k] = aSpectrum;
              k++;
              refData[k] = theSpectra[i];
              k++;          }
          // Tp
          else if (theSpectra[i].m_valueType.equalsIgnoreCase(ElliDerivConstants.TP_LBL))
          {
              aSpectrum = new ElliSpectrum (tpData[indices[12]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),  
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[12]++;
              transData[l] = aSpectrum;
              l++;
              transData[l] = theSpectra[i];
              l++;
          
          }
          // Rs
          else if (theSpectra[i].m_valueType.equalsIgnoreCase("Rs"))
          {
              aSpectrum = new ElliSpectrum (rsData[indices[5]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),  
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[5]++;
              refData[k] = aSpectrum;
              k++;
              refData[k] = theSpectra[i];
              k++;          }
          // Ts
          else if (theSpectra[i].m_valueType.equalsIgnoreCase(ElliDerivConstants.TS_LBL))
          {
              aSpectrum = new ElliSpectrum (tsData[indices[13]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),  
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[13]++;
              transData[l] = aSpectrum;
              l++;
              transData[l] = theSpectra[i];
              l++;
           
          }
          // XY
          else if (theSpectra[i].m_valueType.equalsIgnoreCase("XY"))
          {
            // An XY spectrum is filed as X or Y by the isX flag of its first value object.
            // countSpectraByType applies the same test, so the number of Vectors allocated and
            // consumed agree.
            if (((ElliVariable)theSpectra[i].getValueObject(0)).isX)
            {
              aSpectrum = new ElliSpectrum (xData[indices[6]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[6]++;
              elliData[j] = aSpectrum;
              j++;
              elliData[j] = theSpectra[i];
              j++;
            }
            else
            {
              aSpectrum = new ElliSpectrum (yData[indices[7]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[7]++;
              elliData[j] = aSpectrum;
              j++;
              elliData[j] = theSpectra[i];
              j++; 
            }
          }
          // Phase rs, rp, ts, tp
          else if (theSpectra[i].m_valueType.equals(ElliDerivConstants.PHASE_RP_LBL) ||
                   theSpectra[i].m_valueType.equals(ElliDerivConstants.PHASE_RS_LBL) ||
                   theSpectra[i].m_valueType.equals(ElliDerivConstants.PHASE_TP_LBL) ||
                   theSpectra[i].m_valueType.equals(ElliDerivConstants.PHASE_TS_LBL))
          {
              aSpectrum = new ElliSpectrum (phaseData[indices[8]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),  
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[8]++;
              elliData[j] = aSpectrum;
              j++;
              elliData[j] = theSpectra[i];
              j++; 
          }
          // X
          else if (theSpectra[i].m_valueType.equalsIgnoreCase(ElliDerivConstants.X_LBL))
          {
              // Plain X-labelled spectra share slot 6 with XY spectra flagged as X, so both kinds
              // draw from the same xData sequence in order.
              aSpectrum = new ElliSpectrum (xData[indices[6]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[6]++;
              elliData[j] = aSpectrum;
              j++;
              elliData[j] = theSpectra[i];
              j++;
          }
          // Y
          else if (theSpectra[i].m_valueType.equalsIgnoreCase(ElliDerivConstants.Y_LBL))
          {
              aSpectrum = new ElliSpectrum (yData[indices[7]], 
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[7]++;
              elliData[j] = aSpectrum;
              j++;
              elliData[j] = theSpectra[i];
              j++;
          }
          // Delta T (9) and Psi T (10)
          else if (theSpectra[i].m_valueType.equals(ElliDerivConstants.DELTA_T_LBL) ||
                   theSpectra[i].m_valueType.equals(ElliDerivConstants.PSI_T_LBL))
          {
              // n picks both the cursor slot and the array: 9 selects deltaTData and 10 selects
              // psiTData.
              int n = theSpectra[i].m_valueType.equals(ElliDerivConstants.DELTA_T_LBL) ? 9 : 10;
              aSpectrum = new ElliSpectrum ((n == 9 ? deltaTData : psiTData)[indices[n]],
                                            theSpectra[i].m_valueType,
                                            theSpectra[i].m_type,
                                            theSpectra[i].getFixedVarType(),
                                            theSpectra[i].getFixedVarValue());
              aSpectrum.setID("calc");
              indices[n]++;
              elliData[j] = aSpectrum;
              j++;
              elliData[j] = theSpectra[i];
              j++;
          }
          
          // aSpectrum stays null when the value type matched no branch. In that case nothing is
          // written to any table for this spectrum, and only the matched branches receive the
          // source's selection parameter.
          if (aSpectrum != null)
          {
            aSpectrum.setSelectParam(theSpectra[i].getSelectParam());
          }
        }
        i++;
      }
    }


  /** Counts the spectra by data type.
  Index order: 0 ellipsometry, 1 reflectance, 2 delta, 3 psi, 4 Rp, 5 Rs, 6 X, 7 Y,
  8 phase, 9 delta T, 10 psi T, 11 T, 12 Tp, 13 Ts.
  @param theSpectra: Reference to the array of spectra
  @return The number of spectra by data type
  */
private int[] countSpectraByType(ElliSpectrum[] theSpectra)
{
  // Fourteen slots indexed as listed above; each slot ends with the number of selected spectra of
  // that type.
  int[] resultCnt = new int[14];
  Arrays.fill(resultCnt, 0);

  int i = 0;
  int nbSpectra = theSpectra.length;

  while (i < nbSpectra)
  {
    // Only selected spectra are counted, so the Vector arrays are sized for the selected ones
    // alone.
    if (theSpectra[i].isSelectedSpectrum())
    {
      // The ellipsometry-T label is compared case-sensitively and shares slot 0 with
      // "Ellipsometry".
      if ((theSpectra[i].m_valueType.equalsIgnoreCase("Ellipsometry")) ||
    		  (theSpectra[i].m_valueType.equals(ElliDerivConstants.ELLIPS_T_LBL)))
      {
        resultCnt[0]++;
      }
      else if (theSpectra[i].m_valueType.equalsIgnoreCase("Reflectance"))
      {
        resultCnt[1]++;
      }
      else if (theSpectra[i].m_valueType.equalsIgnoreCase("Delta"))
      {
        resultCnt[2]++;
      }
      else if (theSpectra[i].m_valueType.equalsIgnoreCase("Psi"))
      {
        resultCnt[3]++;
      }
      else if (theSpectra[i].m_valueType.equals(ElliDerivConstants.DELTA_T_LBL))
      {
        resultCnt[9]++;
      }
      else if (theSpectra[i].m_valueType.equals(ElliDerivConstants.PSI_T_LBL))
      {
        resultCnt[10]++;
      }
      else if (theSpectra[i].m_valueType.equalsIgnoreCase("Rp"))
      {
        resultCnt[4]++;
      }
      else if (theSpectra[i].m_valueType.equalsIgnoreCase("Rs"))
      {
        resultCnt[5]++;
      }
      else if (theSpectra[i].m_valueType.equalsIgnoreCase("XY"))
      {
        // Same isX split as in the constructor, so an XY spectrum adds to slot 6 or slot 7 but
        // never to both.
        if (((ElliVariable)theSpectra[i].getValueObject(0)).isX)
        {
          resultCnt[6]++;
        }
        else
        {
           resultCnt[7]++;
        }
      }
      else if (theSpectra[i].m_valueType.equals(ElliDerivConstants.X_LBL))
      {
        resultCnt[6]++;
      }
      else if (theSpectra[i].m_valueType.equals(ElliDerivConstants.Y_LBL))
      {
        resultCnt[7]++;
      }
      else if (theSpectra[i].m_valueType.equals(ElliDerivConstants.PHASE_RP_LBL) ||
               theSpectra[i].m_valueType.equals(ElliDerivConstants.PHASE_RS_LBL) ||
               theSpectra[i].m_valueType.equals(ElliDerivConstants.PHASE_TP_LBL) ||
               theSpectra[i].m_valueType.equals(ElliDerivConstants.PHASE_TS_LBL))
      {
        resultCnt[8]++;
      }
      else if (ElliDerivConstants.parameterOfType(theSpectra[i].m_valueType, 2)){
    	     
              	if((theSpectra[i].m_valueType.equals(ElliDerivConstants.T_LBL)))
              	{
              		resultCnt[11]++;
              	}
              	else if((theSpectra[i].m_valueType.equals(ElliDerivConstants.TP_LBL)))
              	{
              		resultCnt[12]++;
              	}
              	else if((theSpectra[i].m_valueType.equals(ElliDerivConstants.TS_LBL)))
              	{
              		resultCnt[13]++;
              	}
      }
      
      else
      {
        // Unmatched selected types are logged and left uncounted, so no Vector is allocated for
        // them.
        logger.error("Problem matching spectra type: " + theSpectra[i].m_valueType);
      }
    }
    i++;
  }

  return resultCnt;
}

  /** Allocates the vector.
    @param data
    @param nbPoints
    @param nbSpectra
  */
  private void allocateVectors(Vector[] data, int nbPoints, int nbSpectra)
  {
    // Fills the first nbSpectra slots with empty Vectors. nbPoints only sets the starting
    // capacity, so each Vector still has size 0 until distributePoints adds points.
    int i = 0;
    while (i < nbSpectra)
    {
      data[i] = new Vector(nbPoints);
      i++;
    }
  }

  /** Distributes the points according to the spectra from where they belong.
    @param theSpectra: Reference to the array of spectra
    @param theData: List containing the data points
    @param eData: Ellipsometry data
    @param dData: Delta data
    @param pData: Psi data
    @param rData: Reflectance data
    @param rpData: Rp data
    @param rsData: Rs data
    @param xData: X data
    @param yData: Y data
    @param phaseData: Phase data
    @param psiTData: Psi T data
    @param deltaTData: Delta T data
    @param tData: T data
	@param tpData: Tp data
	@param tsData: Ts data
  */
  private void distributePoints(ElliSpectrum[] theSpectra,
                                List theData,
                                Vector[] eData,
                                Vector[] dData,
                                Vector[] pData,
                                Vector[] xData,
                                Vector[] yData,
                                Vector[] rData,
                                Vector[] rpData,
                                Vector[] rsData,
                                Vector[] phaseData,
                                Vector[] psiTData,
                                Vector[] deltaTData,
                                Vector[] tData,
                                Vector[] tpData,
                                Vector[] tsData)
  {
    // Per-type cursor into the Vector arrays, numbered as in countSpectraByType. idx counts the
    // points already placed in the current spectrum.
    int[] indices = new int[14];
    int idx = 0;

    Arrays.fill(indices, 0);

    // No selected spectrum yet, we start with the first one
    int selectedSpectraIndex = 0;
    // Points are taken to arrive grouped by spectrum in array order. Spectrum 0's selected size is
    // the first quota, even if spectrum 0 turns out to be unselected and is skipped below.
    int selectedSpectrum = theSpectra[0].getSelectedSize();

    int j = 0;
    int size = theData.size();

    while (j < size)
    {
      ElliPt pt = (ElliPt)theData.get(j);

      // Skips unselected spectra before placing a point. It stops at the last spectrum even if
      // that one is unselected, so the index never runs past the array.
      while ((!theSpectra[selectedSpectraIndex].isSelectedSpectrum()) &&
              (selectedSpectraIndex < theSpectra.length - 1))
      {
        selectedSpectraIndex++;
        selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
      }

      // Ellipsometry
      if ((theSpectra[selectedSpectraIndex].m_valueType.equalsIgnoreCase("Ellipsometry")) ||
    		  (theSpectra[selectedSpectraIndex].m_valueType.equals(ElliDerivConstants.ELLIPS_T_LBL)))
      {
        eData[indices[0]].addElement(pt);
        idx++;
        // Ellipsometry spectra consume two points per selected position. For example, a selected
        // size of 4 moves on to the next spectrum after 8 points, while the other types move on
        // after 4.
        if (idx == 2 * selectedSpectrum)
        {
          // On the last spectrum the indices do not advance, so any further points keep being
          // appended to the current Vector and idx keeps growing.
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[0]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.DEL || pt.getUnit() == ElliPt.COS_DEL)
      {
        dData[indices[2]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[2]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if  (pt.getUnit() == ElliPt.R_TOT)
      {
        rData[indices[1]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[1]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if  (pt.getUnit() == ElliPt.T_TOT)
      {
        tData[indices[11]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[11]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.TAN_PSI || pt.getUnit() == ElliPt.PSI)
      {
        pData[indices[3]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[3]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.R_P)
      {
        rpData[indices[4]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[4]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.T_P)
      {
        tpData[indices[12]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[12]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.R_S)
      {
        rsData[indices[5]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[5]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.T_S)
      {
        tsData[indices[13]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[13]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.X)
      {
        xData[indices[6]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[6]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.Y)
      {
        yData[indices[7]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[7]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.P_Rp)
      {
        phaseData[indices[8]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[8]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.P_Rs)
      {
        phaseData[indices[8]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[8]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.P_Tp)
      {
        phaseData[indices[8]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[8]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.P_Ts)
      {
        phaseData[indices[8]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[8]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.DEL_T)
      {
        deltaTData[indices[9]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[9]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      else if (pt.getUnit() == ElliPt.PSI_T)
      {
        psiTData[indices[10]].addElement(pt);
        idx++;
        if (idx == selectedSpectrum)
        {
          if (selectedSpectraIndex < theSpectra.length - 1)
          {
            indices[10]++;
            selectedSpectraIndex++;
            selectedSpectrum = theSpectra[selectedSpectraIndex].getSelectedSize();
            idx = 0;
          }
        }
      }
      
      // A point whose unit matches no branch, outside an ellipsometry spectrum, is dropped without
      // touching idx, so it does not count toward the current spectrum's quota.
      j++;
    }
  }

  /** Gets the reflectance data
    @return Reflectance data
  */
  public ElliSpectrum[] getRefData()
  {
    // Returns the internal array itself, or null when no reflectance-group spectrum was selected.
    return refData;
  }

  /** Gets the transmission data
    @return Transmission data
  */
  public ElliSpectrum[] getTransData()
  {
    // Returns the internal array itself, or null when no T, Tp or Ts spectrum was selected.
    return transData;
  }

  /** Gets the ellipsometry data.
    @return Ellipsometry data
  */
  public ElliSpectrum[] getElliData()
  {
    // Returns the internal array itself, laid out as calc/source pairs, or null when the
    // ellipsometry group was empty.
    return elliData;
  }
}
