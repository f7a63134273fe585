package lordano.utils.layout;

import static org.junit.Assert.assertEquals;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.Test;

public class LambdaLayoutTest {

	/** The content pane of saveFilmStackDialog: left buttons, name panel beside, comment below. */
	@Test
	public void placesPanelsOfTheSaveDialog() {
		JPanel content = new JPanel(new LambdaLayout());
		JPanel left = panel(120, 110), top = panel(300, 110), bottom = panel(400, 60);
		content.add(left, "0,0,1,1,0,wh,2");
		content.add(bottom, "0,1,4,1,0,wh,2");
		content.add(top, "1,0,3,1,0,wh,2");

		Dimension pref = content.getPreferredSize();
		assertEquals(new Dimension(124 + 304, 114 + 64), pref);

		content.setSize(485, 250);
		content.doLayout();
		assertEquals(new Rectangle(2, 2, 120 + 14, 110 + 36), left.getBounds());
		assertEquals(new Rectangle(124 + 14 + 2, 2, 300 + 43, 110 + 36), top.getBounds());
		// the comment row spans all four columns, below both
		assertEquals(new Rectangle(2, 114 + 36 + 2, 485 - 4, 60 + 36), bottom.getBounds());
	}

	/** The data panel of ErrorEstDialog: struts only registered with the layout keep the gaps. */
	@Test
	public void strutsAndFixedCellsOfTheErrorDialog() {
		LambdaLayout layout = new LambdaLayout();
		layout.setRowHeight(0, 40);
		layout.setColumnWidth(2, 130);
		JPanel data = new JPanel(layout);
		JLabel title = new JLabel("Available Data");
		data.add(title, "0,0,1,1,1,,10");
		JScrollPane list = new JScrollPane(new JList());
		list.setPreferredSize(new Dimension(150, 150));
		data.add(list, "0,1,1,3,1,wh,10");
		layout.addLayoutComponent(LambdaLayout.createStrut(50, 200), "1,0,1,1,5,wh,0");
		JButton add = new JButton("Add");
		add.setPreferredSize(new Dimension(100, 25));
		data.add(add, "2,1,1,1,0,w,10");
		assertEquals(3, data.getComponentCount());

		data.setSize(data.getPreferredSize());
		data.doLayout();
		// column 0 = list + 2*10, column 1 = strut 50, column 2 fixed at 130
		assertEquals(170 + 50 + 130, data.getWidth());
		// row 1 is 86 high (the button's 45 plus its share of the list's three rows): the button
		// fills the width of its fixed column and is centred in the height
		assertEquals(new Rectangle(170 + 50 + 10, 40 + 10 + (86 - 20 - 25) / 2, 110, 25), add.getBounds());
		// the title is centred at the top of its 40 pixel row
		Dimension t = title.getPreferredSize();
		assertEquals(new Rectangle(10 + (150 - t.width) / 2, 10, t.width, t.height), title.getBounds());
		assertEquals(new Rectangle(10, 50, 150, list.getHeight()), list.getBounds());
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsAShortConstraint() {
		new JPanel(new LambdaLayout()).add(new JLabel(), "0,0,1,1");
	}

	private static JPanel panel(int w, int h) {
		JPanel p = new JPanel();
		p.setPreferredSize(new Dimension(w, h));
		p.setMinimumSize(new Dimension(w, h));
		return p;
	}
}
