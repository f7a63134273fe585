package lordano.ui.controls;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.Angle;
import lordano.core.Ellipsometry.AnisoFilmStack;
import lordano.core.Ellipsometry.AnisoHomogenLayer;
import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Ellipsometry.ElliPt;
import lordano.core.Ellipsometry.ElliSpectrum;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Layer;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.Thickness;
import lordano.core.Ellipsometry.Wavelength;
import lordano.core.Math.CLMatrix4x4;
import lordano.core.Math.ElliSolver;
import lordano.core.Math.MarqControl;
import lordano.core.Math.Marquardt;
import lordano.core.Math.Parameter;
import lordano.ui.dialog.CalculationMonitor;
import lordano.ui.dialog.LoadDialog;
import lordano.ui.dialog.MultipleCalculationMonitor;
import lordano.utils.Cache;
import lordano.utils.CacheMgr;
import lordano.utils.EventQueue;
import lordano.utils.Handler;
import lordano.utils.ObjectsPool;
import lordano.utils.ParameterCheck;
import lordano.utils.Plot;
import lordano.utils.Sorter;
import lordano.utils.LordaNoException;
import lordano.utils.ThreadPool;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;
import lordano.utils.config.TFProperties;
import lordano.utils.myVector;
import lordano.utils.parse.FileReadException;
import lordano.utils.parse.FileReaderUtil;

public class OptimizationCntl {
	private static Category logger = Category
		.getInstance("lordano.ui.controls.OptimizationCntl");

	private FilmStack filmStack;

	private MarqControl marqControl;

	public ThreadPool m_pool;

	// needed for orderSearch
	Vector filmStacks;

	ElliFitFunc fitFuncs[];

	Runnable solvers[];

	// needed for afterIteration
	private EventQueue queue;

	private boolean afterIteration = false; //plot after iteration

	private List dataPoints = null; //holds the data points to be used.

	private List copiedPoints = null; //holds deep copies of Ellipoints

	private List calcParameters = null; //holds Parameters that will be calculated.

	private List bestFit = null;

	private double[] confInterval;

	Marquardt marquardt;

	private ElliSpectrum[] spectra;

	public OptimizationCntl(FilmStack fs, ElliSpectrum[] spectrums)
		throws LordaNoException {

		this.filmStack = fs;
		spectra = new ElliSpectrum[spectrums.length];

		ElliSpectrum[] limitedSpectra = null;

		//check if optical constants have valid wavelength ranges
		filmStack.scaleWavelengthRange();

		Wavelength minW = filmStack.getMinWavelength();
		Wavelength maxW = filmStack.getMaxWavelength();

		Boolean remind =
			(Boolean) CacheMgr.instance().getCurrentCache().getRecord(Cache.REMINDERS,
				"data_range_reminder");

		// The check runs while the reminder is unset or true. Choosing "Don't show again" stores
		// false, and later runs skip the dialog and the check.
		if ((remind == null || remind.booleanValue())
			&& !checkWavelengthRange(spectrums, minW, maxW))
			throw new LordaNoException(
				"Filmstack wavelength range is limited",
				"Some measured data cannot be used",
				"Optimization stopped by the user");

		for (int i = 0; i < spectrums.length; i++) {

			// spectra[i] is the caller's own object, so any change made by limitVarRangePlus is
			// seen through the caller's array too.
			spectra[i] = spectrums[i];

			//now if the spectrum is wavelength spectrum
			//limit the wavelength range to OC wavelength range
			if (spectrums[i].m_type.equals("Wavelength")) {
				spectra[i].limitVarRangePlus(minW, maxW);
			} else {
				//fixed wavelength - drop the spectrum if it lies outside the range
				Wavelength fixedWav = (Wavelength) spectra[i].getFixedVarValue();
				// A fixed wavelength is kept only when minW <= value <= maxW. Both ends are
				// inclusive.
				if (fixedWav.lessThan(minW) || !fixedWav.lessThanEqual(maxW))
					spectra[i] = null;
			}
		}

		//remove spectra that we could not limit to new range
		compactSpectra();

		// marqControl must exist before collectParameters, which may tighten its convergence
		// settings.
		marqControl = new MarqControl();
		ObjectsPool pool = ObjectsPool.instance();
		// This local array shadows the dataPoints field. It is a sorted copy, so ParameterCheck
		// sees sorted points, while the field list that the fit functions use keeps the order from
		// convertSpecToData.
		ElliPt[] dataPoints = prepareData();
		loadClasses();
		collectParameters();

		//check user's selection and issue warinig when choise is invalid
		Vector invalidParams =
			new ParameterCheck(calcParameters, dataPoints, filmStack)
				.checkParamConsistency();

		//the calculation is about to stop. Ask what to do
		if (null != invalidParams) {

			String paramStr = "";
			for (int i = 0; i < invalidParams.size(); i++)
				paramStr += ((Parameter) invalidParams.elementAt(i)).getName() + ",";

			String[] msg =
				new String[] {
					"You have Selected Calculation of the ",
					"Following Parameters " + paramStr,
					"No Measured Data is Available at These Wavelengths",
					"Optical Constant Corresponding to the Closest Measured ",
					"Will be Selected and Calculated",
				"Do you Want to Proceed?"};

			int answer = Handler.instance().popConfirmDialog(msg, "Invalid Calculation Parameters", "YES_NO", JOptionPane.ERROR_MESSAGE);
			if (answer != JOptionPane.YES_OPTION)
				throw new LordaNoException(
					paramStr,
					"Invalid Calculation Parameters",
					"Optimization Stoped");

		}

	}

	/**
	 * This routine compares measurement data range with limit of filmstack predefined range.
	 * If the measured range exceeds it, the user is warned and asked whether to proceed.
	 * @param spectra
	 * @param minW
	 * @param maxW
	 * @return <code>false</code> if the user chose to exit the calculation
	 */
	private boolean checkWavelengthRange(
		ElliSpectrum[] spectra,
		Wavelength minW,
		Wavelength maxW) {

		boolean proceed = true;

		//find the range of measured spectra
		double[] range = findMeasuredRange(spectra);

		// An empty spectra array gives a null range, so the check is skipped and the calculation
		// proceeds.
		if (range != null) {

			if (range[0] < minW.getValue1(Wavelength.NM) || range[1] > maxW.getValue1(Wavelength.NM)) {

				String[] mess =
					new String[] {
						"Measurement data range is [ "
							+ UtilsLeo.trimDoubleToString(range[0], 2)
							+ " , "
							+ UtilsLeo.trimDoubleToString(range[1], 2)
							+ " ]",
						"While filmstack defined in ["
							+ UtilsLeo.trimDoubleToString(
								minW.getValue1(Wavelength.NM),
								2)
							+ " , "
							+ UtilsLeo.trimDoubleToString(
								maxW.getValue1(Wavelength.NM),
								2)
						+ " ]",
						"The measured data will be limited to filmstack defined wavelength range before the calculation",
					"Alternatively, you can modify the filmstack materials and extend the wavelength range before calculation" };

				String[] options =
					new String[] { "Continue", "Exit Calculation", "Don't show again" };

				int ret =
					Handler.instance().popOptionDialog(mess, "Data Wavelength range", "warning", options, options[0]);

				// Only 1 ("Exit Calculation") returns false. 2 stores the reminder and proceeds,
				// and any value not above 0 also proceeds.
				if (ret > 0) {
					//remind the user about his decision for this case
					if (ret == 2)
						CacheMgr.instance().getCurrentCache().addCacheRecord(
							Cache.REMINDERS,
							"data_range_reminder",
							new Boolean(false));

					else //ret==1
						proceed = false;

				}

			}

		}

		return proceed;
	}

	/**
	 * Finds the range min , max border that defines wavelength range of the spectra array
	 * @param spectra
	 * @return
	 */
	private double[] findMeasuredRange(ElliSpectrum[] spectra) {

		double[] range = null;

		for (int i = 0; i < spectra.length; i++) {
			if (spectra[i].m_type.equals("Wavelength")) {

				double[] spRange = spectra[i].getMinMaxVariable(Wavelength.NM);

				if (spRange != null && range == null) {

					range = new double[2];

					range[0] = spRange[0];
					range[1] = spRange[1];
				} else if (spRange != null && range != null) {
					if (spRange[0] < range[0])
						range[0] = spRange[0];

					if (spRange[1] > range[1])
						range[1] = spRange[1];
				}

			} else { //fixed wavelength
				// A fixed-wavelength spectrum adds a single point. For example, a scan over [300,
				// 800] plus a fixed 900 gives the range [300, 900].
				double fixValue =
					spectra[i].getFixedVarValue().getValue1(Wavelength.NM);

				if (range == null) {
					range = new double[2];
					range[0] = fixValue;
					range[1] = fixValue;
				} else {
					if (fixValue < range[0])
						range[0] = fixValue;
					if (fixValue > range[1])
						range[1] = fixValue;
				}
			}

		}

		return range;
	}

	/**
	 * prep run to check for high parameter correlations.
	 */
	public void makePrepRun() {
		FilmStack f = null;
		if (!calcParameters.isEmpty()) {
			try {
				f = (FilmStack) filmStack.clone();
			} catch (CloneNotSupportedException ce) {
				System.out.println("Problem cloning");
			} catch (Exception e) {
				System.out.println("Exception in Filmstack  cloning");
			}
			ElliFitFunc prep_fit = new ElliFitFunc(f, dataPoints);
			// Iteration is stopped before fitTo. This run is used only for its correlation matrix.
			prep_fit.stopIteration();
			Marquardt prepMarq = new Marquardt();
			prepMarq.setMarqCtrl(marqControl);
			int error_status = prepMarq.fitTo(prep_fit);
			System.out.println("error status= " + error_status);
			// Row and column i of corr are taken to match calcParameters.get(i).
			double[][] corr = prepMarq.correlation();
			int size = calcParameters.size();
			Object ob;
			String part1, part2;
			ArrayList hpc = new ArrayList();
			for (int i = 0; i < size; i++) {
				ob = calcParameters.get(i);
				part1 = ((Parameter) ob).getName();
				for (int j = 0; j < size; j++) {
					// Only the upper triangle is read, so each pair is reported once.
					if (j > i) {
						ob = calcParameters.get(j);
						part2 = ((Parameter) ob).getName();
						// The magnitude is compared, so both 0.98 and -0.99 are reported.
						if (Math.abs(corr[i][j])> .97) {
                            String stat = part1 +
                                    " and " + part2 +
                                    " = " +
                                    UtilsLeo.trimDoubleToString(corr[i][j], 2);
                            hpc.add(stat);
						}
					}
				}
			}
            if (!hpc.isEmpty()){
                // There are three extra lines: a heading and two closing lines. With 2 pairs the
                // array has 5 entries: heading at 0, pairs at 1 and 2, closing lines at 3 and 4.
                String[] hpc1 = new String[hpc.size() + 3];
                hpc1[0] = "Correlation Between Following Parameters:";
                int ii = 1;
                for (Iterator iterator = hpc.iterator(); iterator.hasNext();) {
                    hpc1[ii] = (String) iterator.next();
                    ii++;
                }
                hpc1[ii] = "Selected Parameters may be Calculated With Significant Errors";
                hpc1[ii+1] = "Please Check if the filmStack Model is Correct";
                Handler.instance().popMessage(hpc1, "Correlation Warning", "warn");
            }

		} //if
	} //makePrepRun

	/** Converts spectra to Ellipoints and sorts them.
	 *  Also makes deep copies for Brute force grid search.
	 */
	public ElliPt[] prepareData() {

		ElliPt[] dataPt = null;
		dataPoints = ElliSpectrum.convertSpecToData(spectra);
		int size = dataPoints.size();
		dataPt = new ElliPt[size];
		dataPoints.toArray(dataPt);
		Sorter.sort(dataPt, 0, size);
		// The copies are rebuilt on every call, so setSpectra refreshes them along with
		// dataPoints.
		copyDataPoints(); //for Brute force grid search
		return dataPt;
	}

	//makes deep copies of data points for Brute Force line search
	private void copyDataPoints() {

		int size = dataPoints.size();
		copiedPoints = new Vector(size);
		ElliPt pt;
		for (int k = 0; k < size; k++) {
			pt = (ElliPt) dataPoints.get(k);
			copiedPoints.add(new ElliPt(pt));
		}

	}

	/**  Collects displayed or calculated parameters into a Vector <br>
	 * Calculated parameters are also kept for the fit; if one of them is not
	 * a thickness, the Marquardt convergence criteria are tightened.
	 * @return <code>Vector</code> parameters
	 */
	private Vector collectParameters() {
		Vector parameters = new Vector();
		boolean first = true;
		// The existing list object is cleared and reused rather than replaced.
		if (calcParameters == null)
			calcParameters = new Vector();
		else
			calcParameters.clear();

		Enumeration enumeration = filmStack.parameters();
		while (enumeration.hasMoreElements()) {
			Parameter parameter = (Parameter) enumeration.nextElement();
			if (parameter.isDisplayed() || parameter.isCalculate()) {
				parameters.addElement(parameter);
			}
			if (parameter.isCalculate()) {
				calcParameters.add(parameter);
				// The first calculated parameter whose name does not end in "Thickness" tightens
				// the settings once. Nothing here restores them on a later call that has only
				// thickness parameters.
				if (first) {
					String s = parameter.getName();
					if (!s.endsWith("Thickness")) {
						marqControl.SetConvNSig(4);
						marqControl.SetConvGrad(-10.0);
						marqControl.SetConvSumSq(-10.0);
						first = false;
					}
				}
			}
		}
		return parameters;
	}

	/**
	 * Returns the displayed or calculated parameters of the layer stack.
	 * @return <code>Vector</code> parameters
	 */
	public Vector getParameters() {
		// Each call rebuilds calcParameters and may tighten marqControl.
		return collectParameters();

	}

	/**
	 * Returns the adjusted mesurement data.
	 *@return <code>ElliSpectrum[]</code> spectra
	 */
	public ElliSpectrum[] getAdjustedMeasData() {
		return spectra;
	}

	private void loadClasses() {
		// Load required classes early
		try {
			Class.forName("lordano.core.Ellipsometry.ElliFitFunc");
			Class.forName("lordano.core.Math.MarqFitFunc");
			Class.forName("lordano.core.Math.ElliSolver");
			Class.forName("java.util.Observer");
			Class.forName("lordano.core.Math.Marquardt");
			Class.forName("java.util.Observable");
			Class.forName("lordano.utils.EventQueue");
			Class.forName("lordano.utils.Plot");
			Class.forName("lordano.utils.ResultsData");
			Class.forName("VisualNumerics.math.DoubleVector");
			Class.forName("VisualNumerics.math.DoubleMatrix");
			Class.forName("VisualNumerics.math.DoubleCholesky");
			Class.forName("VisualNumerics.math.MathException");
			Class.forName("lordano.core.Ellipsometry.FilmStack$Results");
			Class.forName("lordano.core.Ellipsometry.OptCnst$Normalized");
			Class.forName("VisualNumerics.math.Sfun");
			Class.forName("VisualNumerics.math.ComplexMatrix");
			Class.forName("java.util.EmptyStackException");
			Class.forName("java.io.InterruptedIOException");
		} catch (ClassNotFoundException e) {
			System.out.println("Problem Loading Class");
		}
	} //end of loadClasses

	/** Sets plot after each iteration option.
	 * @param b
	 */
	public void setAfterIter(boolean b) {
		afterIteration = b;

	}

	boolean running = true;

	/** Sets plot none option.
	 * @param plotNone
	 */
	public void setPlotNone(boolean plotNone) {
		this.plotNone = plotNone;
	}

	private boolean plotNone = false;

	/** Remove all null's in spectra array.
	 */
	private void compactSpectra() {
		int num = spectra.length;
		myVector spect = new myVector(num);
		spect.importArray(spectra);
		// The array is replaced only when the imported vector is shorter than it. Otherwise the
		// original array stays.
		if (num != spect.size()) {
			spectra = new ElliSpectrum[spect.size()];
			spect.copyInto(spectra);
		}

	}

	/** Replaces measured data array with supplied array.
	 * @param spectrums
	 */
	public void setSpectra(ElliSpectrum[] spectrums) {
		// The array is copied, but the spectra themselves are shared. No range limiting or
		// compaction is redone here.
		int size = spectrums.length;
		spectra = new ElliSpectrum[size];
		for (int i = 0; i < size; i++) {
			spectra[i] = spectrums[i];
		}
		ElliPt[] dataPt = prepareData();
	}

	/** Returns confidence interval
	 * @return <code>double[]</code>
	 */
	public double[] getConfInterval() {
		return confInterval;
	}

	/** Checks order search and restricts search range for inside
	 *  variable thickness layers.  Criteria used are
	 *   thickness less than 1/2 or less than one order.
	 */
	public void checkOrderSearch() {

		int nl = filmStack.getNumLayers();
		Layer layer;
		Thickness max;
		Thickness min;
		Thickness current_order;
		Angle angle = null;
		Wavelength wavelength = null;
		// The first spectrum decides the type, so spectra must be non-empty. For an "Angle" scan,
		// the largest fixed wavelength among "Ellipsometry" spectra is used. Any other type leaves
		// angle and wavelength null.
		if (spectra[0].m_type.equals("Wavelength")) {
			angle = (Angle) spectra[0].getFixedVarValue();
			wavelength = (Wavelength) spectra[0].getMedianVar();
		} else if (spectra[0].m_type.equals("Angle")) {
			angle = (Angle) spectra[0].getMedianVar();
			int nrec = spectra.length;
			wavelength = (Wavelength) spectra[0].getFixedVarValue();
			for (int i = 0; i < nrec; i++) {
				if (spectra[i].m_valueType.equals(
					"Ellipsometry")
					&& wavelength.lessThan(
						(Wavelength) spectra[i].getFixedVarValue()))
					wavelength = (Wavelength) spectra[i].getFixedVarValue();
			}
		}

		boolean do_os = false;

		for (int i = 0; i < nl; i++) {
			layer = filmStack.getLayer(i);
			if (layer.getSearchType() == Layer.RESTRICTED_SEARCH) {
				current_order = filmStack.getCycleThickness(layer, wavelength, angle);
				// The range is restricted as follows, with cycle 200. Thickness 80 gives min 80,
				// max 180, mode 3. Thickness 150 gives min 50, max 250, mode 4. Thickness 450
				// gives min 350, max 550, mode 4.
				max =
					new Thickness(
						Thickness.ANGSTROM,
						layer.getThickness() + current_order.getValue(Thickness.ANGSTROM) / 2.0);
				if (layer.getThickness()< current_order.getValue(Thickness.ANGSTROM)) {
					if (layer.getThickness()< current_order.getValue(Thickness.ANGSTROM) / 2.0) {
						min =
							new Thickness(Thickness.ANGSTROM, layer.getThickness());
						layer.setOrderSearch(Layer.RESTRICTED_SEARCH, min, max, 3);
					} else {
						min =
							new Thickness(
								Thickness.ANGSTROM,
								layer.getThickness()- current_order.getValue(Thickness.ANGSTROM) / 2.0);
						layer.setOrderSearch(Layer.RESTRICTED_SEARCH, min, max, 4);
					}
				} else {
					int orderNum =
						(int) (layer.getThickness()/ current_order.getValue(Thickness.ANGSTROM));
					double orderRes =
						layer.getThickness()
							- current_order.getValue(Thickness.ANGSTROM) * orderNum;
					min =
						new Thickness(
							Thickness.ANGSTROM,
							layer.getThickness()- current_order.getValue(Thickness.ANGSTROM) / 2.0);
					layer.setOrderSearch(Layer.RESTRICTED_SEARCH, min, max, 4);
				}
				System.out.println(
					"Restric search:  min= "
						+ min.getValue(Thickness.ANGSTROM)
						+ " max= "
						+ max.getValue(Thickness.ANGSTROM));
			}
			// Any nonzero search type turns on order search, not only type 1.
			if (layer.getSearchType() != Layer.NO_SEARCH)
				do_os = true;
		} //for
		filmStack.setOrderSearch(do_os);
		m_pool = ThreadPool.instance();
		if (do_os)
			buildFitFunctions();
	}

	/**
	 * Builds a filmstack, fit function and solver for each search thickness.
	 */
	private void buildFitFunctions() {

		filmStacks = new Vector();
		Thickness[] searchPts;
		Layer layer;
		int nl = filmStack.getNumLayers();
		for (int i = 0; i < nl; i++) {
			layer = filmStack.getLayer(i);
			if (layer.getSearchType() != Layer.NO_SEARCH) {
				searchPts = new Thickness[layer.getNumSearchPoints()];
				searchPts = layer.getSearchThicknesses();
				for (int j = 0; j < searchPts.length; j++) {

					try {
						// One clone is made per search thickness of each searching layer. Stacks
						// are added layer by layer, then point by point. The fitFuncs and solvers
						// built below share these indexes, and runOrderSearch relies on that when
						// it maps minIndex back to a stack.
						FilmStack fs = (FilmStack) filmStack.clone();
						Layer lay = fs.getLayer(i);
						lay.setThickness(searchPts[j].getValue(Thickness.ANGSTROM));
						filmStacks.addElement(fs);
					} catch (CloneNotSupportedException ce) {
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		int nStacks = filmStacks.size();

		fitFuncs = new ElliFitFunc[nStacks];
		MarqControl loopControl = null;
		solvers = new ElliSolver[nStacks];
		for (int i = 0; i < nStacks; i++) {

			// All fit functions share the same dataPoints list.
			fitFuncs[i] =
				new ElliFitFunc((FilmStack) filmStacks.get(i), dataPoints);
			try {
				// Each solver gets its own clone of marqControl.
				loopControl = (MarqControl) marqControl.clone();
			} catch (CloneNotSupportedException e) {
			}
			solvers[i] = new ElliSolver(loopControl, fitFuncs[i]);
		}
		long startTime = System.currentTimeMillis();

	}

	/** Returns calculated FilmStack
	 * @return <code>FilmStack</code> filmstack
	 */
	public FilmStack getFilmstack() {
		return filmStack;
	}

	public Marquardt getMarquardt() {
		return marquardt;
	}

	public void setMarqControls(MarqControl mc) {
		marqControl = mc;
	}

	public MarqControl getMarqControls() {
		if (marqControl == null)
			marqControl = new MarqControl();
		return marqControl;
	}

	private boolean optimDone = false;

	public boolean isOptimDone() {
		return optimDone;
	}

	public List getBestFit() {
		return bestFit;
	}

	private Marquardt runOrderSearch() {

		marquardt = null;
		int nStacks = filmStacks.size();
		double chiSq[] = new double[nStacks];
		MultipleCalculationMonitor cm = null;
		running = true;
		int minIndex;
		try {

			//create calc progress dialog
			cm = new MultipleCalculationMonitor("Calculation -Order Search");
			cm.setMaximum(nStacks);

			/*
			 * Set cancel listener: on cancel stop current
			 * iteration and set 'running' to false, so that
			 * the solver loop exits.
			 */
			cm.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					for (int k = 0; k < solvers.length; k++) {
						Marquardt m = ((ElliSolver) solvers[k]).getMarquardt();
						if (m != null)
							m.stopIteration();
					}
					running = false;
				}
			});

			//run calc proc monitor
			ThreadPool.instance().addRequest(cm);

			// run all ElliSolvers one after another
			for (int i = 0; i < nStacks; i++) {

				// Solvers run one after another on this thread. Cancel stops the current
				// Marquardt, and the loop checks running only after that solver returns.
				solvers[i].run();

				// Returning null makes optimize throw "Calculation stopped". The finally block
				// still closes the monitor.
				if (!running) //current thread is stopped
					return null;

				// chiSq array must correspond to solvers for minIndex to work
				marquardt = ((ElliSolver) solvers[i]).getMarquardt();
				if (marquardt != null && ((ElliSolver) solvers[i]).isSuccessful())
					chiSq[i] = marquardt.chiSq();
				else
					chiSq[i] = Double.MAX_VALUE;

				System.out.println(
					"Solution #: " + i + " ChiSq= " + chiSq[i]);

				//update calc progress dialog
				cm.updateProgress(i + 1);

			}

			minIndex = UtilsLeo.minIndex(chiSq);

			marquardt = ((ElliSolver) solvers[minIndex]).getMarquardt();
			int errStatus = ((ElliSolver) solvers[minIndex]).getErrStatus();

			bestFit = fitFuncs[minIndex].getBestFit();

		} catch (Exception e) {

			logger.error("Problem order search calculations", e);
			throw new LordaNoException(
				e.getMessage(),
				"Exception in OptimizationCntl",
				"Multiple calculation threads");
		} finally {

			//on error, jus stop prog monitor
			if (cm != null)
				cm.stopProgressMonitor();
		}

		try {
			// The stack with the lowest chi-square is cloned and replaces filmStack.
			// collectParameters then rebuilds calcParameters from the clone's parameters, not from
			// the stack passed to the constructor.
			FilmStack fs =
				(FilmStack) ((FilmStack) filmStacks.elementAt(minIndex))
					.clone();
			filmStack = fs;
			collectParameters();

		} catch (CloneNotSupportedException ce) {
			logger.error(ce);
			throw new LordaNoException(
				ce.getMessage(),
				"Exception OptimizationCntl",
				"This is internal error:cloning");
		} catch (Exception ex) {
			logger.error(ex);
			throw new LordaNoException(
				ex.getMessage(),
				"Exception OptimizationCntl",
				"Cloning filmstacks & creating parameters");
		}

		return marquardt;

	}

	public Marquardt optimize() throws LordaNoException {
		marquardt = null;
		int errStatus = 0;
		long startTime = System.currentTimeMillis();
		running = true;
		// This is true only after checkOrderSearch found a layer with a nonzero search type.
		if (filmStack.getOrderSearch()) {

			marquardt = runOrderSearch();

			if (marquardt == null)
				throw new LordaNoException(
					"Calculation stopped",
					"Order Search Option",
					"");

		} else {

			try {

				ElliFitFunc fitFunc =
					new ElliFitFunc(
						filmStack,
						dataPoints,
						copiedPoints,
						calcParameters);
				// This enforces at least 5 function calls per parameter. With 3 parameters and a
				// limit of 12, 12/3 is below 5, so the limit becomes 15. The change stays in
				// marqControl for later runs.
				if (marqControl.getMaxFuncCalls()/ fitFunc.getNumberParam()
					< 5)
					marqControl.setMaxFuncCalls(5 * fitFunc.getNumberParam());

				ElliSolver solver = new ElliSolver(marqControl, fitFunc);
				solver.setAfterIteration(afterIteration);
				solver.setSpectra(spectra);
				if (afterIteration) {
					queue = new EventQueue();
					solver.setQueue(queue);
				}

				//run the solver in its own thread so it can be monitored
				Thread solThr = new Thread(solver, "solve");
				solThr.start();

				//let the calculation start
				try {
					// tmpMarq is read only after this pause. A fit that finishes within it skips
					// the monitor entirely.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					logger.error(e1);
					throw new LordaNoException(
						e1.getMessage(),
						"Exception OptimizationCntl",
						"This internal error - should not happen");
				}

				CalculationMonitor cm = null;

				Marquardt tmpMarq = solver.getMarquardt();
				if (!tmpMarq.isDone()) {

					// In headless mode no dialog is made, but the loop below still waits for the
					// solver.
					if (!Handler.instance().isHeadlessMode()) {
						//create calc progress dialog
						cm = new CalculationMonitor();

						/*
						 * Set cancel listener: on cancel stop current
						 * iteration of marquardt and set 'running' to
						 * false, so that the monitoring loop exits.
						 */
						final Marquardt marq = tmpMarq;
						cm.addListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								marq.stopIteration();
								running = false;

							}
						});

						Thread monitorThread = new Thread(cm, "calc_monitor");
						monitorThread.start();

					}

					// monitors the calculation in progress in a loop.
					// If no dialog for monitoring is created, this loop
					// just waits for thread to complete  
					while (!tmpMarq.isDone() && running) {

						//get the current chisq
						String chisq = "N/A"; //not available at the moment
						double val = tmpMarq.chiSq();
						// A chi-square of 0 is shown as "N/A".
						if (val != 0)
							chisq = UtilsLeo.trimDoubleToString(val, 4);

						if (cm != null) {
							//update calc progress dialog - function calls and chi 
							cm.updateState(
								tmpMarq.funcCalls(),
								tmpMarq.numIterations(),
								chisq);
						}

						//go to sleep for a while
						try {
							// The state is polled every half second.
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							logger.error(e1);
							throw new LordaNoException(
								e1.getMessage(),
								"Exception OptimizationCntl",
								"This internal error - should not happen");
						}

					}

					//stop and dispose the progress dialog
					if (cm != null) {
						cm.stopMonitor();

					}

				}

				// A cancelled or failed run throws here, so bestFit and marquardt keep their
				// earlier values.
				if (!solver.isSuccessful())
					throw new LordaNoException(
						solver.getErrorMessage(),
						"Problem during calculation",
						"");

				marquardt = solver.getMarquardt();
				errStatus = solver.getErrStatus();

				bestFit = fitFunc.getBestFit();

			} catch (LordaNoException tce) {
				// This rewraps the exception with the same id, info and message.
				logger.error("Calculation exception", tce);
				throw new LordaNoException(
					tce.getId(),
					tce.getInfo(),
					tce.getMsg());
			} catch (Exception ex) {
				logger.error("Problem in calculation", ex);
				throw new LordaNoException(
					ex.getMessage(),
					"OptimizationCntl- calculation exception",
					"reported exception");

			}
		} //else
		// The final plot is skipped when plotting after each iteration or when plotNone is set. It
		// runs on this thread.
		if (!afterIteration) {
			long stopTime = System.currentTimeMillis();
			System.out.println(
				"Optimization took " + (stopTime - startTime) + " ms");
			if (!plotNone) {
				Plot pl = new Plot(bestFit, spectra);
				pl.run();
			}
		}

		long stopTime = System.currentTimeMillis();
		// On the order search path, marquardt is non-null here because a null result throws above.
		int numParam = marquardt.numParam();
		System.out.println("err status = " + errStatus);
		System.out.println("num param = " + numParam);
		System.out.println("num obs = " + marquardt.numObserved());
		System.out.println("function calls = " + marquardt.funcCalls());
		System.out.println("itterations = " + marquardt.numIterations());
		System.out.println("|grad| = " + marquardt.normGrad());
		System.out.println("lambda = " + marquardt.lambda());
		System.out.println("sum resid sq = " + marquardt.sumResidSq());
		System.out.println("ChiSq = " + marquardt.chiSq());
		System.out.println("Chi = " + marquardt.chi());
		System.out.println("SigDig = " + marquardt.sigDig());
		System.out.println("convergence = " + marquardt.convergence());
		double[] altParam = marquardt.param();
		// confInterval[i] belongs to parameter i of altParam.
		confInterval = marquardt.confLimits();
		System.out.println("Parameters: ");
		for (int i = 0; i < numParam; i++) {
			System.out.println(
				"P" + (i + 1) + " " + altParam[i] + " +/- " + confInterval[i]);
		}
		// This is set only after a run completes, and it is never cleared.
		optimDone = true;
		return marquardt;
	}

	public static void main(String[] args) {
		Handler.instance().configureLog();
		logger.info("Creating filmstack");
		LoadDialog ld = new LoadDialog(new Frame(), true);
		ld.initList("Material",null);
		// The modal dialog blocks until a choice is made. It is shown three times: the first pick
		// becomes m, the second m0 (the layer), the third m1.
		ld.setVisible(true); //waits for the user to choose an item
		AnisoFilmStack fs = null;
		if (ld != null && ld.isDisplayable()) {
			Material m = (Material) ld.getSelectedElement();
			ld.setVisible(true);
			Material m0 = (Material) ld.getSelectedElement();
			ld.setVisible(true);
			Material m1 = (Material) ld.getSelectedElement();
			ld.dispose();
			fs = new AnisoFilmStack(m1, m);
			AnisoHomogenLayer layer = new AnisoHomogenLayer(m0, 1275.8);
			layer.setType(CLMatrix4x4.ISOTROPIC);
			fs.addLayer(layer);
			fs.getParameterByName("1_Thickness", true).setCalculate(true);
		}
		logger.info("Locate and Load meas. file");
		TFProperties data = TFPropMgr.instance().getConfig(null);
		String path =
			System.getProperty("user.dir")
				+ File.separator
				+ data.getProperty(
					TFProperties.MEASUREMENT_SOURCE_URL,
					false).getValue();
		File measFile =
			Handler.instance().getFile(path, "Measurement", null);
		FileReaderUtil fru = new FileReaderUtil();
		ElliSpectrum[] specData = null;
		try {
			// A read failure leaves specData null.
			specData =
				(ElliSpectrum[]) fru.readMeasurement(measFile);
		} catch (FileReadException wme) {
		}
		logger.info("create instance of  Optimization cntl and calculate");
		try{
		    OptimizationCntl calc =
			new OptimizationCntl(fs, specData);
		    Marquardt result = calc.optimize();
		}
		catch(LordaNoException tfc){
		    
		    
		}
	}

}
