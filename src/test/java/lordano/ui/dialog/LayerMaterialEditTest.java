package lordano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Test;

import lordano.core.Ellipsometry.Cauchy;
import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.Material;
import lordano.core.Ellipsometry.OptCnst;
import lordano.core.Ellipsometry.ParamMaterialFactory;
import lordano.core.Ellipsometry.Tabular;
import lordano.core.Ellipsometry.Wavelength;
import lordano.ui.controls.MaterialLayerCtrl;
import lordano.utils.UtilsLeo;
import lordano.utils.table.LayerTableModel;
import lordano.utils.table.MaterialTableModel;

/**
 * The layer dialog edits a layer's thickness through its profile table and the filmstack takes
 * the new value as TFCompanion.editLayer does; the material dialog switches a dispersion model
 * to its n,k table and the table's values and edits follow the material.
 */
public class LayerMaterialEditTest {

	private MaterialLayerBaseDialog dlg;
	private Throwable failure;

	private static Cauchy cauchy(double n0) {
		Cauchy c = (Cauchy) ParamMaterialFactory.instance().getMaterial(ParamMaterialFactory.CAUCHY, 0);
		c.setParameter(Cauchy.N0, n0);
		return c;
	}

	private void onEdt(final Runnable r) throws Throwable {
		failure = null;
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					failure = t;
				}
			}
		});
		if (failure != null)
			throw failure;
	}

	private static AbstractButton findButton(Container c, String command) {
		Component[] comps = c.getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof AbstractButton
					&& command.equals(((AbstractButton) comps[i]).getActionCommand()))
				return (AbstractButton) comps[i];
			if (comps[i] instanceof Container) {
				AbstractButton b = findButton((Container) comps[i], command);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@After
	public void close() throws Throwable {
		onEdt(new Runnable() {
			public void run() {
				if (dlg != null)
					dlg.dispose();
				MaterialLayerCtrl.kill();
			}
		});
	}

	@Test
	public void thicknessEditedInProfileTableReachesFilmstack() throws Throwable {
		final FilmStack flm = new FilmStack(cauchy(1.0), cauchy(3.8));
		flm.addLayer(new Homogen(cauchy(1.46), 1000.0));
		onEdt(new Runnable() {
			public void run() {
				LayerCreator lc = new LayerCreator(new Frame(), true);
				dlg = lc;
				lc.setLayer(flm.getLayer(0));
				JTable profile = MaterialLayerCtrl.instance().getProfileTable();
				LayerTableModel model = (LayerTableModel) profile.getModel();
				assertEquals("1000.0", model.getValueAt(1, 1));
				model.setValueAt("1234.5", 1, 1);
				// the user presses O.K.: the dialog reads its thickness field and hides
				lc.OK_ActionPerformed();
				assertTrue(lc.isDisplayable());
				// the dialog worked on a copy until the caller takes the layer
				assertEquals(1000.0, flm.getLayer(0).getThickness(), 1e-9);
				flm.changeLayer(0, lc.getLayer());
			}
		});
		assertEquals(1234.5, flm.getLayer(0).getThickness(), 1e-9);
	}

	@Test
	public void modelSwitchedToNKTableFollowsTheMaterial() throws Throwable {
		final Cauchy c = cauchy(1.5);
		c.setParameter(Cauchy.N2, 1e4);
		onEdt(new Runnable() {
			public void run() {
				MaterialCreator mc = new MaterialCreator(new Frame(), true);
				dlg = mc;
				mc.setMaterial(c);
				JTable table = MaterialLayerCtrl.instance().getTable();
				MaterialTableModel model = (MaterialTableModel) table.getModel();
				assertTrue(model.getMaterial() instanceof Cauchy);

				// "NKTable" turns the dispersion model into its table of n,k
				findButton(mc.getContentPane(), "NKTable").doClick();
				model = (MaterialTableModel) table.getModel();
				Material m = model.getMaterial();
				assertTrue(m instanceof Tabular);
				Tabular tab = (Tabular) m;
				assertEquals(c.getWavelengths().length + 1, model.getRowCount());
				for (int i = 0; i < tab.size(); i += Math.max(1, tab.size() / 5)) {
					Wavelength wl = tab.getWavelength(i);
					double n = c.calOC(wl).getValue1(OptCnst.RI_O);
					assertEquals(n, UtilsLeo.stringToDouble((String) model.getValueAt(i + 1, 2)), 1e-3);
					assertEquals(0.0, UtilsLeo.stringToDouble((String) model.getValueAt(i + 1, 3)), 1e-9);
				}

				// n,k typed into row 1 change the material there
				Wavelength wl0 = tab.getWavelength(0);
				model.setValueAt("2.5", 1, 2);
				model.setValueAt("0.1", 1, 3);
				OptCnst oc = m.calOC(wl0);
				assertEquals(2.5, oc.getValue1(OptCnst.RI_O), 1e-9);
				assertEquals(0.1, oc.getValue2(OptCnst.RI_O), 1e-9);

				// in e1,e2 the same point reads n^2-k^2 and 2nk
				model.setUnit("0", OptCnst.DC_O);
				assertEquals(2.5 * 2.5 - 0.01, UtilsLeo.stringToDouble((String) model.getValueAt(1, 2)), 1e-3);
				assertEquals(2 * 2.5 * 0.1, UtilsLeo.stringToDouble((String) model.getValueAt(1, 3)), 1e-3);
			}
		});
	}

	/**
	 * The save prompt's result protocol: Rename hides the dialog and returns the very literal the
	 * callers compare with ==; Cancel disposes it.
	 */
	@Test
	public void savePromptHidesOnRenameAndDisposesOnCancel() throws Throwable {
		onEdt(new Runnable() {
			public void run() {
				SaveOptionsDialog save = new SaveOptionsDialog(new Frame(), true);
				save.setDialogType(2);
				save.setOldName("old.flm");
				save.setNewName("new.flm");
				findButton(save.getContentPane(), "Rename").doClick();
				assertTrue(save.isDisplayable());
				assertTrue(save.getFlag() == "Rename");
				assertEquals("new.flm", save.getNewName());
				findButton(save.getContentPane(), "Cancel").doClick();
				assertFalse(save.isDisplayable());
			}
		});
	}
}
