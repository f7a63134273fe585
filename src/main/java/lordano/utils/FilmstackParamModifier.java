package lordano.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Category;

import lordano.core.Ellipsometry.FilmStack;
import lordano.core.Math.Parameter;

/**
 * Changes parameters of the batch filmstacks as a modification file (*.fmf) says.
 * <p>
 * The file is plain text, one change per line, fields separated by ';':
 * <pre>
 * # comment
 * filmstack ; parameter name ; value [; fit|fix]
 * </pre>
 * filmstack is the 1-based number of the batch filmstack or '*' for all of them; value is
 * in the unit the parameter is displayed in, or '-' to keep the value; the optional last
 * field sets the calculate flag. The whole file is checked before anything is changed: an
 * unreadable file or an invalid line (unknown filmstack or parameter, bad number) leaves
 * all filmstacks unchanged.
 */
public class FilmstackParamModifier {

	private static Category log = Category.getInstance("lordano.utils.FilmstackParamModifier");

	private Vector m_filmStacks;

	public FilmstackParamModifier(Vector filmStacks) {
		m_filmStacks = filmStacks;
	}

	/**
	 * Asks for the modification file and applies it.
	 * @return true when the file was applied, false when cancelled or invalid
	 */
	public boolean doModification() {
		File file = Handler.instance().getFile(Constants.getBatchMesDirectory(),
				"Selecting Filmstack Modification File", "fmf");
		if (file == null || !file.isFile()) {
			return false;
		}
		return applyFile(file);
	}

	/**
	 * Checks every line of the file, then applies all changes.
	 */
	boolean applyFile(File file) {
		List changes = new ArrayList();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			int lineNo = 0;
			while ((line = reader.readLine()) != null) {
				lineNo++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				if (!parseLine(line, changes)) {
					log.error("Invalid line " + lineNo + " in " + file.getName() + ": " + line);
					return false;
				}
			}
		} catch (IOException e) {
			log.error("Problem reading filmstack modification file " + file, e);
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		for (int i = 0; i < changes.size(); i++) {
			((Change) changes.get(i)).apply();
		}
		return true;
	}

	private boolean parseLine(String line, List changes) {
		String[] f = line.split(";");
		if (f.length < 3 || f.length > 4) {
			return false;
		}
		String stack = f[0].trim();
		String name = f[1].trim();
		String value = f[2].trim();
		Boolean calc = null;
		if (f.length == 4) {
			String flag = f[3].trim();
			if (flag.equalsIgnoreCase("fit")) {
				calc = Boolean.TRUE;
			} else if (flag.equalsIgnoreCase("fix")) {
				calc = Boolean.FALSE;
			} else {
				return false;
			}
		}
		Double number = null;
		if (!value.equals("-")) {
			try {
				number = new Double(Double.parseDouble(value.replace(',', '.')));
			} catch (NumberFormatException e) {
				return false;
			}
		}
		int first, last;
		if (stack.equals("*")) {
			first = 0;
			last = m_filmStacks.size() - 1;
		} else {
			try {
				first = Integer.parseInt(stack) - 1;
			} catch (NumberFormatException e) {
				return false;
			}
			if (first < 0 || first >= m_filmStacks.size()) {
				return false;
			}
			last = first;
		}
		for (int i = first; i <= last; i++) {
			FilmStack flm = (FilmStack) m_filmStacks.elementAt(i);
			Parameter p = flm.getParameterByName(name, true);
			if (p == null) {
				return false;
			}
			changes.add(new Change(p, number, calc));
		}
		return true;
	}

	private static class Change {
		private Parameter m_param;
		private Double m_value;
		private Boolean m_calc;

		Change(Parameter param, Double value, Boolean calc) {
			m_param = param;
			m_value = value;
			m_calc = calc;
		}

		void apply() {
			if (m_value != null) {
				m_param.setDisplayValueNumber(m_value.doubleValue());
			}
			if (m_calc != null) {
				m_param.setCalculate(m_calc.booleanValue());
			}
		}
	}
}
