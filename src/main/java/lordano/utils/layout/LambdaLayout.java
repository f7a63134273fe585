package lordano.utils.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;

/**
 * Grid layout whose constraints are strings "x,y,w,h,align,fill,pad":
 * <ul>
 * <li>x, y: column and row of the top-left cell; w, h: number of columns and rows spanned</li>
 * <li>align: place of a component that does not fill its cells, as the compass values of
 * SwingConstants: 0 centre, 1 north, 2 north-east, 3 east, 4 south-east, 5 south,
 * 6 south-west, 7 west, 8 north-west</li>
 * <li>fill: "w" fills the width of the cells, "h" the height, "wh" both, "" neither</li>
 * <li>pad: free pixels on each side of the component</li>
 * </ul>
 * A column (row) is as wide (high) as its widest (highest) component plus padding, unless
 * setColumnWidth (setRowHeight) fixed it. Space beyond the preferred size goes in equal parts
 * to the columns (rows) that are not fixed and hold a component filling in that direction.
 * Components registered with addLayoutComponent but never added to the container (struts)
 * only reserve space.
 */
public class LambdaLayout implements LayoutManager2 {

	private static final int PREFERRED = 0;
	private static final int MINIMUM = 1;

	/** Component to its Constraint, in order of registration */
	private Map m_constraints = new HashMap();
	private ArrayList m_order = new ArrayList();
	/** fixed sizes, Integer index to Integer pixels */
	private Map m_colWidths = new HashMap();
	private Map m_rowHeights = new HashMap();

	public LambdaLayout() {
	}

	public void setColumnWidth(int column, int width) {
		m_colWidths.put(new Integer(column), new Integer(width));
	}

	public void setRowHeight(int row, int height) {
		m_rowHeights.put(new Integer(row), new Integer(height));
	}

	/**
	 * An invisible component of fixed size.
	 */
	public static Component createStrut(int width, int height) {
		return Box.createRigidArea(new Dimension(width, height));
	}

	public static JComponent createJStrut(int width, int height) {
		return (JComponent) Box.createRigidArea(new Dimension(width, height));
	}

	public void addLayoutComponent(Component comp, Object constraints) {
		String spec = (constraints == null) ? "0,0,1,1,0,,0" : constraints.toString();
		Constraint c = Constraint.parse(spec);
		if (!m_constraints.containsKey(comp)) {
			m_order.add(comp);
		}
		m_constraints.put(comp, c);
	}

	public void addLayoutComponent(String name, Component comp) {
		addLayoutComponent(comp, name);
	}

	public void removeLayoutComponent(Component comp) {
		m_constraints.remove(comp);
		m_order.remove(comp);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, PREFERRED);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, MINIMUM);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int[] cols = sizes(true, PREFERRED);
			int[] rows = sizes(false, PREFERRED);
			distribute(cols, true, parent.getWidth() - in.left - in.right - sum(cols));
			distribute(rows, false, parent.getHeight() - in.top - in.bottom - sum(rows));
			int[] colX = offsets(cols, in.left);
			int[] rowY = offsets(rows, in.top);

			for (Iterator it = m_order.iterator(); it.hasNext();) {
				Component comp = (Component) it.next();
				if (comp.getParent() != parent) {
					continue;
				}
				Constraint c = (Constraint) m_constraints.get(comp);
				int cellX = colX[c.x] + c.pad;
				int cellY = rowY[c.y] + c.pad;
				int cellW = Math.max(0, colX[c.x + c.w] - colX[c.x] - 2 * c.pad);
				int cellH = Math.max(0, rowY[c.y + c.h] - rowY[c.y] - 2 * c.pad);
				Dimension pref = comp.getPreferredSize();
				int w = c.fillW ? cellW : Math.min(pref.width, cellW);
				int h = c.fillH ? cellH : Math.min(pref.height, cellH);
				int x = cellX + c.alignX() * (cellW - w) / 2;
				int y = cellY + c.alignY() * (cellH - h) / 2;
				comp.setBounds(x, y, w, h);
			}
		}
	}

	private Dimension layoutSize(Container parent, int kind) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			return new Dimension(sum(sizes(true, kind)) + in.left + in.right,
					sum(sizes(false, kind)) + in.top + in.bottom);
		}
	}

	/**
	 * Column widths (or row heights) from the fixed sizes and the components.
	 */
	private int[] sizes(boolean columns, int kind) {
		Map fixed = columns ? m_colWidths : m_rowHeights;
		int n = 0;
		for (Iterator it = m_constraints.values().iterator(); it.hasNext();) {
			Constraint c = (Constraint) it.next();
			n = Math.max(n, columns ? c.x + c.w : c.y + c.h);
		}
		for (Iterator it = fixed.keySet().iterator(); it.hasNext();) {
			n = Math.max(n, ((Integer) it.next()).intValue() + 1);
		}
		int[] size = new int[n];
		for (Iterator it = fixed.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			size[((Integer) e.getKey()).intValue()] = ((Integer) e.getValue()).intValue();
		}
		// narrow spans first (single cells, then 2, 3...): a span only spreads over its free
		// cells what the cells it covers do not give already
		for (int pass = 1; pass <= n; pass++) {
			for (Iterator it = m_order.iterator(); it.hasNext();) {
				Component comp = (Component) it.next();
				if (!comp.isVisible()) {
					continue;
				}
				Constraint c = (Constraint) m_constraints.get(comp);
				int first = columns ? c.x : c.y;
				int span = columns ? c.w : c.h;
				if (span != pass) {
					continue;
				}
				Dimension d = (kind == MINIMUM) ? comp.getMinimumSize() : comp.getPreferredSize();
				int need = (columns ? d.width : d.height) + 2 * c.pad;
				int have = 0;
				int free = 0;
				for (int i = first; i < first + span; i++) {
					have += size[i];
					if (!fixed.containsKey(new Integer(i))) {
						free++;
					}
				}
				if (need <= have || free == 0) {
					continue;
				}
				int extra = need - have;
				for (int i = first; i < first + span && free > 0; i++) {
					if (!fixed.containsKey(new Integer(i))) {
						int part = extra / free;
						size[i] += part;
						extra -= part;
						free--;
					}
				}
			}
		}
		return size;
	}

	/**
	 * Adds the extra space (negative: takes it away) in equal parts to the growing cells:
	 * not fixed and holding a component that fills in that direction.
	 */
	private void distribute(int[] size, boolean columns, int extra) {
		if (extra == 0 || size.length == 0) {
			return;
		}
		Map fixed = columns ? m_colWidths : m_rowHeights;
		boolean[] grow = new boolean[size.length];
		int count = 0;
		for (Iterator it = m_constraints.values().iterator(); it.hasNext();) {
			Constraint c = (Constraint) it.next();
			if (!(columns ? c.fillW : c.fillH)) {
				continue;
			}
			int first = columns ? c.x : c.y;
			int span = columns ? c.w : c.h;
			for (int i = first; i < first + span; i++) {
				if (!grow[i] && !fixed.containsKey(new Integer(i))) {
					grow[i] = true;
					count++;
				}
			}
		}
		for (int i = 0; i < size.length && count > 0; i++) {
			if (grow[i]) {
				int part = extra / count;
				size[i] = Math.max(0, size[i] + part);
				extra -= part;
				count--;
			}
		}
	}

	private static int sum(int[] a) {
		int s = 0;
		for (int i = 0; i < a.length; i++) {
			s += a[i];
		}
		return s;
	}

	private static int[] offsets(int[] size, int start) {
		int[] off = new int[size.length + 1];
		off[0] = start;
		for (int i = 0; i < size.length; i++) {
			off[i + 1] = off[i] + size[i];
		}
		return off;
	}

	/**
	 * One parsed constraint string.
	 */
	static final class Constraint {
		int x, y, w, h, align, pad;
		boolean fillW, fillH;

		static Constraint parse(String spec) {
			// empty fields (",,") are kept, so split instead of a tokenizer
			String[] f = spec.split(",", -1);
			if (f.length != 7) {
				throw new IllegalArgumentException("LambdaLayout constraint needs 7 fields: " + spec);
			}
			Constraint c = new Constraint();
			try {
				c.x = Integer.parseInt(f[0].trim());
				c.y = Integer.parseInt(f[1].trim());
				c.w = Integer.parseInt(f[2].trim());
				c.h = Integer.parseInt(f[3].trim());
				c.align = f[4].trim().length() == 0 ? 0 : Integer.parseInt(f[4].trim());
				c.pad = f[6].trim().length() == 0 ? 0 : Integer.parseInt(f[6].trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid LambdaLayout constraint: " + spec);
			}
			String fill = f[5].trim().toLowerCase();
			c.fillW = fill.indexOf('w') != -1;
			c.fillH = fill.indexOf('h') != -1;
			if (c.x < 0 || c.y < 0 || c.w < 1 || c.h < 1 || c.align < 0 || c.align > 8 || c.pad < 0) {
				throw new IllegalArgumentException("Invalid LambdaLayout constraint: " + spec);
			}
			return c;
		}

		/** 0 left, 1 centre, 2 right */
		int alignX() {
			switch (align) {
			case 2: case 3: case 4:
				return 2;
			case 6: case 7: case 8:
				return 0;
			default:
				return 1;
			}
		}

		/** 0 top, 1 centre, 2 bottom */
		int alignY() {
			switch (align) {
			case 8: case 1: case 2:
				return 0;
			case 4: case 5: case 6:
				return 2;
			default:
				return 1;
			}
		}
	}
}
