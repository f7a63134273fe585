package lordano.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.JLabel;

import org.junit.Test;

public class LordanoListModelTest {

	/** The check-box list of LibraryDialog's import and SimulationDialog's variables. */
	@Test
	public void labelStatesSelectRecords() {
		LordanoListModel model = new LordanoListModel();
		model.addLabelArray(new String[] { "Si", "SiO2", "TiO2" });
		assertNull(model.getSelectedIndices());
		assertNull(model.getSelectedRecords());

		model.toggleLabelState(2);
		model.updateLabelState(0, true);
		// a name that is not listed gives -1, which is ignored
		model.updateLabelState(model.getRecordIndex("Ge"), true);
		assertArrayEquals(new int[] { 0, 2 }, model.getSelectedIndices());
		assertArrayEquals(new String[] { "Si", "TiO2" }, model.getSelectedRecords());
		assertFalse(model.isRecordSelected(1));

		model.toggleLabelState(0);
		assertArrayEquals(new String[] { "TiO2" }, model.getSelectedRecords());

		// a fresh array replaces the rows
		model.addLabelList(Arrays.asList(new String[] { "Au" }));
		assertEquals(1, model.getSize());
		assertNull(model.getSelectedIndices());
	}

	/** Records of plain rows and of labels added by the callers (CompareDataPanel, BatchRunCntl). */
	@Test
	public void recordsOfStringsAndLabels() {
		LordanoListModel model = new LordanoListModel();
		model.addFreshArray(new String[] { "Delta", "Psi" });
		model.addElement(new JLabel("batch_1"));
		assertEquals("batch_1", model.getRecord(2));
		assertEquals(1, model.getRecordIndex("Psi"));
		assertTrue(model.containsRecord("batch_1"));
		assertNull(model.getRecord(-1));

		model.updateLabelState(1, true);
		assertTrue(model.get(1) instanceof JLabel);
		assertEquals("Psi", model.getRecord(1));
		assertArrayEquals(new String[] { "Psi" }, model.getSelectedRecords());
	}
}
