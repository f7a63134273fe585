/*
 * Abstract base for an ellipsometric layer. Subclasses supply the material, the thickness
 * parameter, the parameter enumeration and the matrix calculation. This class keeps the search
 * settings, the coherence flag and the link and master flags. Linking first links the materials,
 * then makes this layer hold the other layer's Parameter objects through changeParameter;
 * unlinking swaps in renamed clones. setLinked and setMaster copy their flags into the material,
 * so getMaterial must be non-null before they run. Thickness search ranges live in the inner
 * OrderSearch, which precomputes evenly spaced thicknesses and is saved to and loaded from XML
 * with the search type.
 */
package lordano.core.Ellipsometry;

import VisualNumerics.math.Complex;

import java.io.Serializable;
import java.util.Enumeration;

import org.apache.log4j.Category;
import org.jdom.Element;

import lordano.core.Math.Parameter;
import lordano.utils.Handler;
import lordano.utils.LordaNoException;
import lordano.utils.UtilsLeo;
import lordano.utils.config.TFPropMgr;

/**
 * A Layer defines the ellipsometric parameters of the layer, such as its
 * material and the layer thickness.
 */

public abstract class Layer implements Cloneable, Serializable {
	static final long serialVersionUID = 8906067209282693423L;
	/** Type of searching */
	public static final int NO_SEARCH = 0;
	public static final int RESTRICTED_SEARCH = 1;
	public static final int CUSTOM_SEARCH = 2;
	public static final String HOMOGEN_LAYER = "homogen";
	public static final String GRADED_LAYER = "graded";
	/**
	 * Indexed by the search type constants, so searchLabel[RESTRICTED_SEARCH] is
	 * "RESTRICTED_SEARCH".
	 */
	public static final String[] searchLabel = { "NO_SEARCH", "RESTRICTED_SEARCH",
			"CUSTOM_SEARCH" };

	private static Category logger = Category.getInstance("lordano.core.Ellipsometry.Layer");

	/** Ordered list of thickness searches in this layer */
	protected OrderSearch orderSearch_ = null;
	/** Type of searching in this layer */
	protected int searchType = NO_SEARCH;
	/**
	 * When true, setInCoherent has switched off calculation of the thickness parameter.
	 */
	protected boolean m_incoherent = false;
	protected boolean m_linked;
	protected boolean m_master;

	public abstract void calCLMat(CLMatrix first, CLMatrix second, Wavelength w, Complex c);

	public abstract double getThickness();

	public abstract void setThickness(double d);

	public abstract Parameter getThicknessParam();

	public abstract void setThicknessParam(Parameter t);

	public abstract Enumeration parameters();

	public abstract Material getMaterial();

	public abstract void setMaterial(Material m);

	public abstract boolean changeParameter(Parameter t, int index);

	public abstract Profile getProfile();

	/**
	 * centralize here what in common for all layers subclasses
	 *
	 * @return Object
	 * @throws CloneNotSupportedException
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so the material, thickness parameter and order
		// search are replaced with clones below and the copy shares none of them with this layer.
		Layer l = (Layer) super.clone();
		l.searchType = searchType;
		l.setMaterial((Material) this.getMaterial().clone());
		l.setThicknessParam((Parameter) this.getThicknessParam().clone());
		if (this.orderSearch_ != null)
			l.orderSearch_ = (OrderSearch) this.orderSearch_.clone();
		// The copy always starts unlinked and not master, and these flags are also pushed into the
		// cloned material.
		l.setLinked(false);
		l.setMaster(false);
		return l;
	}

	/**
	 * Method linkLayer
	 *
	 * @param l
	 *            a Layer
	 * @return true if this layer is linked afterwards
	 * @throws LordaNoException
	 */
	public boolean linkLayers(Layer l) throws LordaNoException {
		boolean ok = true;
		// A layer can be linked only once; it must be unlinked before it is linked again.
		if (this.isLinked())
			throw new LordaNoException("Problem linking Layer",
					"This Layer is already linked",
					"Please unlink it and try again");

		// A material that is already the master of a link cannot be linked to another material.
		if (this.getMaterial().isLinked() && this.getMaterial().isMaster())
			throw new LordaNoException("Problem linking Layer",
					"Material in this Layer is already linked and is Master",
					"Please unlink it first and try again");

		// Materials and parameters are shared only when l is already linked and passes
		// isConsistent.
		if (l.isLinked() && this.isConsistent(l)) {

			// Materials are linked first, and parameters are relinked only if that succeeds.
			ok = this.getMaterial().linkMaterials(l.getMaterial());

			if (ok) // relink parameters
			{
				int p = 0;
				Enumeration pars = l.parameters();
				// Position p follows the order of l.parameters(), so both layers must list their
				// parameters in the same order; afterwards this layer holds the same Parameter
				// objects as l.
				while (pars.hasMoreElements()) {
					this.changeParameter((Parameter) pars.nextElement(), p);
					p++;
				}
			}
		}
		// setLinked also marks the material, and a false result clears the master flag.
		this.setLinked(ok);
		return ok;
	}

	/**
	 * Method restoreLinkLayer
	 *
	 * @param l
	 * @return True if the linking process went without error
	 * @throws LordaNoException
	 */
	public boolean restoreLinkLayer(Layer l) throws LordaNoException {
		// Unlike linkLayers, there are no checks on link state or consistency, and reLinkMaterials
		// is used instead of linkMaterials.
		boolean ok = this.getMaterial().reLinkMaterials(l.getMaterial());

		if (ok) // relink parameters
		{
			int p = 0;
			Enumeration pars = l.parameters();
			while (pars.hasMoreElements()) {
				this.changeParameter((Parameter) pars.nextElement(), p);
				p++;
			}
		}
		this.setLinked(ok);
		return ok;
	}

	public boolean unlinkLayer() {
		boolean ok = true;

		// A layer that is not linked is left alone, and the call returns true.
		if (this.isLinked()) {
			try {
				ok = this.getMaterial().unlinkMaterial();
				if (ok) {
					Enumeration pars = this.parameters();
					int p = 0;
					while (pars.hasMoreElements()) {
						// Each parameter is cloned so that this layer stops sharing the object
						// with the layers it was linked to.
						Parameter par = (Parameter) ((Parameter) pars
								.nextElement()).clone();
						String name = par.getName();
						// The prefix up to the first underscore is dropped, so "L1_thickness"
						// becomes "thickness"; a name without an underscore is kept.
						int k = name.indexOf('_');
						if (k != -1)
							par.setName(name.substring(k + 1));
						// A failed change makes the result false, but the loop still goes on to
						// the remaining parameters.
						ok = this.changeParameter(par, p) && ok;
						p++;
					}
				}
			} catch (Exception e) {
				// Any exception is logged and reported as false instead of being thrown.
				logger.error("Problem unlinking layer", e);
				ok = false;
			}
			// The layer stays marked as linked when unlinking fails.
			this.setLinked(!ok);
		}
		return ok;
	}

	/**
	 * Method isLinkedTo
	 *
	 * @param l
	 * @return boolean
	 */
	public boolean isLinkedTo(Layer l) {
		// Three checks, each run only if the previous one passed: consistency, linked materials,
		// and the same parameter objects at each position.
		boolean ok = this.isConsistent(l);
		if (ok) // are materials linked?
			ok = this.getMaterial().isLinkedTo(l.getMaterial());
		if (ok) // are parameters linked?
		{
			Enumeration lpars = l.parameters();
			Enumeration pars = this.parameters();
			while (lpars.hasMoreElements()) {
				// This compares identity, not value, and the loop follows l's parameters, so this
				// layer must have at least as many.
				if (lpars.nextElement() != pars.nextElement()) {
					ok = false;
					break;
				}
			}
		}
		return ok;
	}

	public void setInCoherent(boolean incoherent) {
		m_incoherent = incoherent;
		// Turning incoherence on disables thickness calculation, but turning it off does not turn
		// calculation back on.
		if (m_incoherent == true) {
			Parameter t = getThicknessParam();
			t.setCalculate(false);
		}
	}

	public boolean isInCoherent() {
		return m_incoherent;
	}

	/**
	 * Method determineCoherence
	 *
	 * @return false if the user cancelled the coherence dialog
	 */
	public boolean determineCoherence() {
		boolean ok = true;

		// Reads a wavelength value and its unit code from the configuration.
		double minw 	= UtilsLeo.stringToDouble(TFPropMgr.instance().getConfig(null).getProperty(42, false)
															.getValue());
		int wlUnit 		= (int)UtilsLeo.stringToDouble(TFPropMgr.instance().getConfig(null).getProperty(40, false)
														.getValue());
		double maxw 	= minw;

		// A non-zero unit code converts the value to angstroms; unit 0 leaves it unconverted.
		if (wlUnit != 0) {
			minw = new Wavelength(wlUnit, minw).getValue(Wavelength.ANGSTROM);
		}

		double thk 		= getThickness();
		Wavelength w 	= getMaterial().getMinWavelength();
		getMaterial().getMaxWavelength();

		// The coherence length is λ² / (minw · calOC value at index 3), with λ the material's
		// minimum wavelength. For example, λ = 5000, minw = 50 and a value of 2 give 250000.
		double ncoh = w.getValue(0) * w.getValue(0) / (minw * getMaterial().calOC(w).getValue1(3));
		// A coherent layer thicker than the coherence length prompts a switch to incoherent.
		// Option 0 sets it, option 1 leaves it as it is, and option 2 makes the method return
		// false.
		if ((ncoh < thk) && (m_incoherent == false)) {
			String msg[] = new String[7];
			msg[0] = ("Coherence length of the light at "+ w.getDisplayValue(Wavelength.NM));
			msg[1] = "Is less than the thickness of the layer";
			msg[2] = "Coherence length = "
					+ UtilsLeo.trimDoubleToString(ncoh, 1) + ", Angstrom";
			msg[3] = "It is suggested that you set this layer as incoherent";
			msg[4] = "Note. You will not be able to calculate the thickness of incoherent layer";
			msg[5] = "If you do need to measure thickness of the layer, you may  change default wavelength";
			msg[6] = "in current configuration and/or change low wavelength";
			String options[] = { "Set Incoherent", "Leave Coherent", "Cancel" };
			String dft = options[0];
			int rtn = Handler.instance().popOptionDialog(msg, "Coherence check", "info",
					options, dft);
			if (rtn == 0) {
				setInCoherent(true);
			} else if (rtn == 2) {
				ok = false;
			}

		} else if ((ncoh > thk) && (m_incoherent == true)) {
			String msg[] = new String[3];
			msg[0] = ("Coherence length of the light at "+ w.getDisplayValue(Wavelength.NM));
			msg[1] = "Exceeds the thickness of the layer that is current set as incoherent";
			msg[2] = "It is suggested that change this layer to a coherent type";
			String options[] = { "Set Coherent", "NO change", "Cancel" };
			String dft = options[0];
			int rtn = Handler.instance().popOptionDialog(msg, "Coherence check", "info",
					options, dft);
			if (rtn == 0) {
				setInCoherent(false);
			} else if (rtn == 2) {
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * This overloads rather than overrides Object.equals. Thickness is compared exactly, and the
	 * parameter objects and order search are not compared.
	 */
	public boolean equals(Layer l) {
		return ((this.getLayerType().equals(l.getLayerType()))
				&& (this.searchType == l.searchType)
				&& (this.getMaterial().equals(l.getMaterial()))
				&& (this.m_incoherent == l.m_incoherent)
				&& (this.getThickness() == l.getThickness())
				&& (this.isLinked() == l.isLinked()) && (this.isMaster() == l
				.isMaster()));
	}

	/**
	 * @param n_
	 * @param thickness
	 *            double
	 * @return Complex
	 */
	public static Complex FilmPhaseThickness(OptCnst.Normalized n_,
			double thickness) {
		Complex y = n_.m_s;
		// The phase is 2π · thickness · m_s; for example, m_s = 0.25 and thickness 2 give π.
		return Complex.multiply(y, 2.0 * Math.PI * thickness);
	}

	/**
	 * @param n_
	 *            Normalized
	 * @param w
	 *            Wavelength
	 * @return Thickness
	 */
	public Thickness FilmCycleThickness(OptCnst.Normalized n_, Wavelength w) {
		double re = n_.m_s.re;
		// This is one thickness cycle, λ / (2·Re m_s); for example, 6000 Å with Re = 1.5 gives
		// 2000 Å.
		double c = w.getValue(Wavelength.ANGSTROM) / (2.0 * re);
		return new Thickness(Thickness.ANGSTROM, c);
	}

	/**
	 * @param s
	 */
	public void setSearchType(int s) {
		searchType = s;
	}

	public int getSearchType() {
		return searchType;
	}

	public void setOrderSearch(int type, Thickness min, Thickness max,
			int pts) {
		// Only RESTRICTED_SEARCH (1) or CUSTOM_SEARCH (2) is accepted.
		if (type > Layer.CUSTOM_SEARCH || type <= Layer.NO_SEARCH)
			throw new IllegalArgumentException(
					"Layer::setOrderSearch::Type=" + type);
		// Any previous search is replaced.
		orderSearch_ = new OrderSearch(min, max, pts);
		setSearchType(type);
	}

	public int getNumSearchPoints() {
		// This needs an order search from setOrderSearch or importXML; otherwise orderSearch_ is
		// null and the call throws.
		return orderSearch_.list_.length;
	}

	public Thickness[] getSearchThicknesses() {
		return orderSearch_.getList();
	}

	public Element exportXML() {
		Element layerEl = new Element("layer");
		layerEl.addContent(new Element("searchType")
				.setText(String.valueOf(searchType)));
		// The order_search child is left out when no search is set; importXML accepts that.
		if (orderSearch_ != null)
			layerEl.addContent(orderSearch_.exportXML());

		return layerEl;
	}

	public boolean importXML(Element layerEl) {
		boolean ok = true;
		try {
			/* get searchType */
			searchType = Integer.parseInt(layerEl
					.getChildTextTrim("searchType"));
			/* now get order search if there is one */
			Element orderSearchEl = layerEl.getChild("order_search");
			// When there is no order_search element, the current orderSearch_ is kept. The point
			// list is rebuilt from min, max and numPts, not read back.
			if (orderSearchEl != null) {
				Thickness maxT_;
				Thickness minT_;

				/* maxT_ */
				maxT_ = new Thickness();
				maxT_.importXML(orderSearchEl.getChild("max").getChild("thickness"));
				/* minT_ */
				minT_ = new Thickness();
				minT_.importXML(orderSearchEl.getChild("min").getChild("thickness"));
				/* numPts */
				int numPts = Integer.parseInt(orderSearchEl
						.getChildTextTrim("numPts"));
				orderSearch_ = new OrderSearch(minT_, maxT_, numPts);
			}
		} catch (Exception e) {
			// searchType may already have been overwritten when a later step fails.
			ok = false;
			logger.error("Problem importing ...", e);
		}
		return ok;
	}

	/**
	 * This is a non-static inner class, so each instance is tied to its enclosing Layer.
	 */
	public class OrderSearch implements Cloneable, Serializable {
		private static final long serialVersionUID = 7161718868014536239L;
		protected Thickness maxT_;
		protected Thickness minT_;
		protected Thickness[] list_;
		protected int numPoints_;

		public OrderSearch(Thickness min, Thickness max, int pts) {
			minT_ = min;
			maxT_ = max;
			numPoints_ = pts;
			// The thickness list is computed at construction, so the bounds and point count are
			// fixed afterwards.
			buildList();
		}

		public Element exportXML() {
			Element orderSearchEl = new Element("order_search");
			orderSearchEl.addContent(new Element("min").addContent(this.minT_
					.exportXML()));
			orderSearchEl.addContent(new Element("max").addContent(this.maxT_
					.exportXML()));
			orderSearchEl.addContent(new Element("numPts")
					.setText(String.valueOf(this.numPoints_)));
			return orderSearchEl;
		}

		/* evenly spaced thicknesses from minT_ to maxT_ */
		private void buildList() {
			list_ = new Thickness[numPoints_];
			// The step is (max − min)/(pts − 1); for example, min 100, max 200 and 5 points give a
			// step of 25 and the thicknesses 100, 125, 150, 175, 200. With 1 point the loop never
			// runs and the list holds only min; 0 points makes the list_[0] store throw.
			double s = (maxT_.getValue(Thickness.ANGSTROM) - minT_.getValue(Thickness.ANGSTROM))
					/ (new Integer(numPoints_).doubleValue() - 1.);
			// The first entry is the min object itself, not a copy.
			list_[0] = minT_;
			double d = minT_.getValue(Thickness.ANGSTROM);
			for (int n = 1; n < numPoints_; n++) {
				d += s;
				list_[n] = new Thickness(Thickness.ANGSTROM, d);
			}
		}

		protected Thickness[] getList() {
			// Returns the internal array, so changes made by callers affect this search.
			return list_;
		}

		/*
		 * just centralize here what is in common among subclasses
		 */
		public Object clone() throws CloneNotSupportedException {
			// numPoints_ is copied by super.clone; the bounds and every list entry are
			// deep-cloned.
			OrderSearch os = (OrderSearch) super.clone();
			os.minT_ = (Thickness) this.minT_.clone();
			os.maxT_ = (Thickness) this.maxT_.clone();
			int n = list_.length;
			os.list_ = new Thickness[n];
			for (int i = 0; i < n; i++)
				os.list_[i] = (Thickness) this.list_[i].clone();
			return os;
		}
	}

	public boolean isLinked() {
		return m_linked;
	}

	public void setLinked(boolean linked) {
		m_linked = linked;
		// Unlinking also drops the master role.
		if (!m_linked)
			setMaster(false);
		this.getMaterial().setLinked(m_linked);
	}

	/**
	 * Method isMaster
	 *
	 * @return True if master
	 */
	public boolean isMaster() {
		return m_master;
	}

	/**
	 * Method setMaster
	 *
	 * @param b
	 */
	public void setMaster(boolean b) {
		m_master = b;
		// The material always carries the same master flag as its layer.
		this.getMaterial().setMaster(m_master);
	}

	public abstract String getLayerType();

	public boolean isConsistent(Layer l) {
		// Like equals, but the material only has to pass isConsistent, and the link flags are
		// ignored.
		return ((getLayerType().equals(l.getLayerType()))
				&& (this.searchType == l.searchType)
				&& this.getMaterial().isConsistent(l.getMaterial())
				&& (this.m_incoherent == l.m_incoherent) && (this.getThickness() == l
				.getThickness()));
	}
}
