/*
 * Stand-in for the JClass chart library's bean jclass.chart.MultiDataSourceWrapper (commercial,
 * not served by any registry): data given inline in the vendor's text form
 *   (ARRAY 'name' <rows> <points> 'point label'... 'row label' value... 'row label' value... )
 * where the first data row holds the X values shared by the series that follow.
 */
package jclass.chart;

import java.util.Vector;

public class MultiDataSourceWrapper implements Chartable {

	private String name = "";
	private final Vector rows = new Vector();
	private final Vector labels = new Vector();

	public MultiDataSourceWrapper(String text) {
		Vector tokens = tokenize(text);
		// tokens: "(" "ARRAY" 'name' rows points labels... then row label + values...
		int i = 0;
		while (i < tokens.size() && !"ARRAY".equals(tokens.elementAt(i))) i++;
		i++;
		if (i < tokens.size()) name = unquote((String) tokens.elementAt(i++));
		i += 1; // number of rows, taken from the data instead
		int points = (i < tokens.size()) ? Integer.parseInt((String) tokens.elementAt(i++)) : 0;
		i += points; // point labels
		Vector row = null;
		for (; i < tokens.size(); i++) {
			String t = (String) tokens.elementAt(i);
			if (t.startsWith("'")) {
				row = new Vector();
				rows.addElement(row);
				labels.addElement(unquote(t));
			}
			else if (!t.equals(")") && row != null) {
				row.addElement(Double.valueOf(t));
			}
		}
	}

	private static Vector tokenize(String text) {
		Vector out = new Vector();
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			}
			else if (c == '(' || c == ')') {
				out.addElement(String.valueOf(c));
				i++;
			}
			else if (c == '\'') {
				int j = text.indexOf('\'', i + 1);
				if (j < 0) j = n - 1;
				out.addElement(text.substring(i, j + 1));
				i = j + 1;
			}
			else {
				int j = i;
				while (j < n && !Character.isWhitespace(text.charAt(j)) && text.charAt(j) != ')') j++;
				out.addElement(text.substring(i, j));
				i = j;
			}
		}
		return out;
	}

	private static String unquote(String s) {
		return (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) ? s.substring(1, s.length() - 1) : s;
	}

	public int getDataInterpretation() {
		return ARRAY;
	}

	public Object getDataItem(int row, int column) {
		return getRow(row).elementAt(column);
	}

	public Vector getRow(int row) {
		return (Vector) rows.elementAt(row);
	}

	public int getNumRows() {
		return rows.size();
	}

	public String getSeriesName(int series) {
		return (String) labels.elementAt(series + 1);
	}

	public String getSeriesLabel(int series) {
		return getSeriesName(series);
	}

	public String getName() {
		return name;
	}
}
