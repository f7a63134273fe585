/*
 * Checks that FilmstackParamModifier applies a modify file to two identical film stacks: a '*' row
 * reaches every stack, and a numbered row reaches only its own stack. A file with a row that
 * cannot be applied is refused as a whole.
 */
package lordano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Test;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Ellipsometry.Homogen;
import lordano.core.Ellipsometry.NoDispRI;
import lordano.core.Math.Parameter;

public class FilmstackParamModifierTest {

	private static FilmStack stack(double thickness) {
		// Builds one NoDispRI layer of 1.46 at the given thickness between two NoDispRI media; the
		// test looks up that layer's thickness as 1_Thickness.
		FilmStack fs = new FilmStack(new NoDispRI(1.0, 0.0), new NoDispRI(3.88, 0.02));
		fs.addLayer(new Homogen(new NoDispRI(1.46, 0.0), thickness));
		return fs;
	}

	private static File fmf(String text) throws Exception {
		File f = File.createTempFile("modify", ".fmf");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/** The batch "ModifyFlmStacks" action: values and fit flags of the batch filmstacks. */
	@Test
	public void fileChangesTheBatchFilmstacks() throws Exception {
		Vector stacks = new Vector();
		stacks.add(stack(1000.0));
		stacks.add(stack(1000.0));
		Parameter t1 = ((FilmStack) stacks.get(0)).getParameterByName("1_Thickness", true);
		Parameter t2 = ((FilmStack) stacks.get(1)).getParameterByName("1_Thickness", true);
		double before = t1.getDisplayValueNumber();

		FilmstackParamModifier mod = new FilmstackParamModifier(stacks);
		// The '-' in the value column leaves the value as it is, so stack 1 only gets the fit flag
		// from the '*' row, while stack 2 gets that flag and also the value 120 from its own row.
		assertTrue(mod.applyFile(fmf("# both stacks fitted, second one starts at 120\n"
				+ "* ; 1_Thickness ; - ; fit\n"
				+ "2 ; 1_Thickness ; 120\n")));
		assertTrue(t1.isCalculate());
		assertTrue(t2.isCalculate());
		assertEquals(before, t1.getDisplayValueNumber(), 1e-9);
		assertEquals(120.0, t2.getDisplayValueNumber(), 1e-9);

		// an unknown parameter in the file changes nothing
		assertFalse(mod.applyFile(fmf("1 ; 1_Thickness ; 50 ; fix\n3 ; 1_Thickness ; 60\n")));
		// Row 3 names a stack the two-element list lacks, so applyFile returns false, and the
		// valid first row (50, fix) is not applied either.
		assertTrue(t1.isCalculate());
		assertEquals(before, t1.getDisplayValueNumber(), 1e-9);
	}
}
