/*
 * Adapts ellipsometric data to the Marquardt fitting interface. The fit varies the Parameter
 * objects collected from a film stack plus measurement-level parameters, and for each measured
 * point it computes a model point and a weighted residual. measPoints and bestFitPoints are
 * parallel lists matched by index, and every residual pass overwrites the best-fit points.
 * setParameters or setData must run first: they build the parameter list, choose the isotropic or
 * anisotropic path from the stack's class, and snapshot starting values for resetParameters.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Statistics;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lordano.core.Math.FilmstackMatrix4x4;
import lordano.core.Math.MarqFitFunc;
import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.core.Math.VariableUtil;
import lordano.utils.Matrix4x4Pool;

public class ElliFitFunc implements MarqFitFunc, Cloneable {

  private FilmStack stack;
  private List measPoints;
  /**
   * Parallel to measPoints: entry i holds the model result for measured point i and is overwritten
   * by each residual pass.
   */
  private List bestFitPoints;
  private List params;
  private boolean stopped;
  private boolean isotropic;

  /**
   * Value and second value of each entry of params, in list order, taken when the list is built
   * and written back by resetParameters.
   */
  private double[] savedValues;
  private double[] savedValues2;

  /**
   * Best-fit points start as copies of the measured ones, so both lists have equal length and
   * order before setParameters runs.
   */
  public ElliFitFunc(FilmStack aStack, List aPoints) {
	this();
	measPoints = aPoints;
	int  iNum = measPoints.size();
	this.bestFitPoints = new Vector(iNum);
	for(int i = 0; i < iNum; i++)
	  this.bestFitPoints.add(new ElliPt((ElliPt)(measPoints.get(i))));
	setParameters(aStack);
  }

  public ElliFitFunc(FilmStack aStack, List aPoints, List aFitPoints,
					  List aParamsVector) {
	this();
	setData(aStack, aPoints, aFitPoints, aParamsVector);
  }

  /**
   * Clones each point into both lists and takes its parameters from the given stack; the stopped
   * flag copied from src is cleared again inside setParameters.
   */
  public ElliFitFunc(ElliFitFunc src, FilmStack stack) {
	measPoints = new Vector();
	bestFitPoints = new Vector();

	Iterator iter = src.measPoints.iterator();
	while (iter.hasNext()) {
	  ElliPt pt = (ElliPt) iter.next();
	  try {
		measPoints.add(pt.clone());
		bestFitPoints.add(pt.clone());
	  }
	  catch (CloneNotSupportedException ex) {
		//shouldn't happen
	  }
	}

	this.stopped = src.isStopIteration();
	isotropic = src.isIsotropic();
	setParameters(stack);
  }

  public ElliFitFunc() {
	isotropic = true;
  }

  private void saveParamValues() {
	if (params == null || params.isEmpty())
	  return;

	savedValues = new double[params.size()];
	savedValues2 = new double[params.size()];
	for (int i = 0; i < savedValues.length; i++) {
	  Parameter p = (Parameter) params.get(i);
	  savedValues[i] = p.getValue();
	  savedValues2[i] = p.getValue2();
	}
  }

  public void resetParameters() {
	if (savedValues == null || savedValues.length == 0)
	  return;

	for (int i = 0; i < savedValues.length; i++) {
	  Parameter p = (Parameter) params.get(i);
	  p.setValue(savedValues[i]);
	  p.setValue2(savedValues2[i]);
	}
  }

  /**
   * The caller's lists are used directly, so measurement parameters are appended to the caller's
   * params list. bestFitPoints must match points in size and order.
   */
  public void setData(FilmStack stack, List points, List bestFitPoints,
					  List params) {
	this.stack = stack;
	measPoints = points;
	this.bestFitPoints = bestFitPoints;
	this.params = params;
	Iterator iter = this.params.iterator();
	while (iter.hasNext()) {
	  Parameter p = (Parameter) iter.next();
	  p.convertConstraints();
	}
	stopped = false;
	addMeasParameters();
	updateIsotropic();
	saveParamValues();
  }

  public List getMeasData() {return measPoints; }

  /**
   * Measured minus best-fit raw value per index, so the result reflects the last residual pass.
   */
  public double[] getDifference() {
	double result[] = new double[measPoints.size()];
	for (int i = 0; i < result.length; i++) {
	  ElliPt p = (ElliPt) measPoints.get(i);
	  ElliPt bp = (ElliPt) bestFitPoints.get(i);
	  result[i] = p.getValue() - bp.getValue();
	}
	return result;
  }

  /**
   * Each point's fixed measurement parameter and variable offset are added unless they are the
   * same object as the last one of their kind. A shared parameter is therefore added only once
   * when the points using it are consecutive.
   */
  private void addMeasParameters() {
	Iterator iter = measPoints.iterator();
	Parameter oldFix = null;
	Parameter oldVO = null;
	while (iter.hasNext()) {
	  ElliPt pt = (ElliPt) iter.next();
	  if (pt.hasFixedParameter() && pt.getFixedMesParameter() != oldFix) {
		params.add(pt.getFixedMesParameter());
		oldFix = pt.getFixedMesParameter();
	  }
	  if (pt.hasVariableOffset() && pt.getSpecVariableOffset() != oldVO) {
		params.add(pt.getSpecVariableOffset());
		oldVO = pt.getSpecVariableOffset();
	  }
	}
  }

  /**
   * Only stack parameters flagged isCalculate are fitted, and their constraints are converted
   * before use.
   */
  public void setParameters(FilmStack aStack) {
	stack = aStack;
	params = new Vector();
	stopped = false;
	Parameter tempParam;
	for (Enumeration enu = aStack.parameters(); enu.hasMoreElements(); ) {
	  tempParam = (Parameter) enu.nextElement();
	  if (tempParam.isCalculate()) {
		tempParam.convertConstraints();
		params.add(tempParam);
	  }
	}

	addMeasParameters();
	updateIsotropic();
	saveParamValues();
  }

  private void updateIsotropic() {
	if (stack instanceof AnisoFilmStack) {
	  isotropic = false;
	}
	else {
	  isotropic = true;
	}
  }

  //------------------------------- Interface MarqFitFunc -------------------

  public int getNumberObserved() {
	return(measPoints.size());
  }

  public int getNumberParam() {
	return(params.size());
  }

  /**
   * Anisotropic path: a pooled 4x4 matrix is evaluated at the measured point's wavelength and
   * angle, and its first two values feed the best-fit point. Unlike the isotropic path, it does
   * not call updateConditionsValue.
   */
  private boolean calcAnisoResiduals(double residuals[], double[][] deriv) {

	FilmstackMatrix4x4 matrix = Matrix4x4Pool.instance().getFilmMatrix();
	final boolean isError = false;

	int iNumOfValues = this.measPoints.size();

	for (int i = 0; i < iNumOfValues; i++) {
	  ElliPt mp = (ElliPt) measPoints.get(i);
	  ((AnisoFilmStack) stack).evaluate(matrix, mp.getWavelength(), mp.getAngle());

	  ElliPt fitP = (ElliPt) bestFitPoints.get(i);
	  fitP.setValue(mp.getUnit(), matrix.getValue(0), matrix.getValue(1),
					mp.getBidrant());

	  residuals[i] = Math.sqrt(mp.getWeight()) * (fitP.getValue() - mp.getValue()) / mp.getSD();

	}

	  return isError;
  }

  /**
   * Each residual is sqrt(weight) times (model minus measured) divided by SD. For example, weight
   * 4, model 0.52, measured 0.50 and SD 0.01 give 2 x 0.02 / 0.01 = 4. The return value is always
   * false.
   */
  public boolean calcResiduals(double residuals[], double[][] deriv) {

	if (!isotropic)
	  return calcAnisoResiduals(residuals, deriv);

	FilmStack.Results res = new FilmStack.Results();

	final boolean isError = false;
	int iNumOfValues = this.measPoints.size();
	for (int i = 0; i < iNumOfValues; i++) {
	  ElliPt mp = (ElliPt) measPoints.get(i);

	  ElliPt fitP = (ElliPt) bestFitPoints.get(i);

	  fitP.updateConditionsValue();
	  // The stack is evaluated at the best-fit point's conditions, refreshed just above, so fitted
	  // measurement parameters take effect.
	  stack.evaluate(res, fitP.getWavelength(), fitP.getAngle());

	  int unit = mp.getUnit();
	  // reflection units: tan Psi, delta, etc.
	  if (unit < 11) {
		fitP.setValue(unit, res.getrp(), res.getrs(), mp.getBidrant());
	  }
	  else {
		// transmission units
		fitP.setValue(unit, res.gettp(), res.getts(), mp.getBidrant());
	  }

	  residuals[i] = Math.sqrt(mp.getWeight()) * (fitP.getValue() - mp.getValue()) / mp.getSD();
	}

	return isError;
  }

  /**
   * Same model pass, but the stack is evaluated at the measured point's own wavelength and angle,
   * and the residual uses the converted getValue2 values instead of the raw ones.
   */
  public boolean calcStandardResiduals(double residuals[]) {

	FilmStack.Results res = new FilmStack.Results();

	final boolean isError = false;
	int iNumOfValues = this.measPoints.size();
	for (int i = 0; i < iNumOfValues; i++) {
	  ElliPt mp = (ElliPt) measPoints.get(i);
	  stack.evaluate(res, mp.getWavelength(), mp.getAngle());

	  ElliPt fitP = (ElliPt) bestFitPoints.get(i);
	  fitP.updateConditionsValue();
	  int unit = mp.getUnit();
	  // Rp, Rs
	  if (unit < 11) {
		fitP.setValue(unit, res.getrp(), res.getrs(), mp.getBidrant());
	  }
	  else {
		// Tp, ts
		fitP.setValue(unit, res.gettp(), res.getts(), mp.getBidrant());
	  }
	  residuals[i] = Math.sqrt(mp.getWeight()) * (fitP.getValue2() - mp.getValue2()) / mp.getSD();
	}

	return isError;
  }

  public double getAverageWeight() {
	int size = measPoints.size();
	double w[] = new double[size];
	for (int i = 0; i < size; i++) {
	  ElliPt p = (ElliPt) measPoints.get(i);
	  w[i] = p.getWeight();
	}
	return Statistics.average(w);
  }

  /**
   * bArg must hold at least as many entries as params.
   */
  public void getParams(double[] bArg) {
    int size = params.size();
    for (int i = 0; i < size; i++) {
      bArg[i] = ((Parameter) params.get(i)).getValue();
    }
  }

  public void updateParameters(double[] confLimits) {
	int n = confLimits.length;
	for (int i = 0; i < n; i++) {
	  Parameter p = (Parameter) params.get(i);
	  // Values go to setConfLimit, not setValue. confLimits must not be longer than params.
	  p.setConfLimit(confLimits[i]);
	}
	VariableUtil.updateCalcParameters(params);
  }

  public List getParameters() {
	return params;
  }

  public String[] getParameterNames() {
	int size = params.size();
	String[] result = new String[size];
	for (int i = 0; i < size; i++) {
	  Parameter p = (Parameter) params.get(i);
	  result[i] = p.getName();
	}
	return result;
  }

  public void setParam(int index, double value) {
    ( (Parameter) params.get(index)).setValue(value);
  }

  /**
   * Row i receives parameter i's minimum in column 0 and its maximum in column 1.
   */
  public void copyConstraints(double[][] constraints) {
    int n = params.size();
    Parameter p = null;
    for (int i = 0; i < n; i++) {
      p = (Parameter) params.get(i);
      constraints[i][0] = p.getConstraintMin();
      constraints[i][1] = p.getConstraintMax();
    }
  }

  /**
   * Returns the flag set by stopIteration; setData and setParameters clear it.
   */
  public boolean toDoAfterIteration(Marquardt filter) {
	return stopped;
  }

  public List getBestFit() {return bestFitPoints; }

  public void stopIteration() {
	stopped = true;
  }

  public boolean isStopIteration() {return stopped; }

  public boolean isIsotropic() {
	return isotropic;
  }

  //--------------------------------------------------------------------------

  public Object clone() throws CloneNotSupportedException {
	// The stack and every point are copied, but params and the saved value arrays remain shared
	// with this object through the shallow super.clone.
	ElliFitFunc f = (ElliFitFunc) super.clone();
	if (stack != null)
	  f.stack = (FilmStack) stack.clone();
	f.measPoints = new Vector();
	f.bestFitPoints = new Vector();
	for (int i = 0; i < measPoints.size(); i++) {
	  f.measPoints.add( ( (ElliPt) measPoints.get(i)).clone());
	  f.bestFitPoints.add( ( (ElliPt) bestFitPoints.get(i)).clone());
	}
	return f;
  }

}
