// Stand-in for the chart library: the Swing component that shows a view. Repaints draw the view
// afresh, so model and mapper changes show at once; tooltips come from the hot spot map.
package lt.monarch.chart.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;

import lt.monarch.chart.ChartContainer;
import lt.monarch.chart.HotSpotMap;
import lt.monarch.chart.View;

public class JChartPanel extends JComponent implements ChartContainer {
    protected final View view;
    private HotSpotMap hotSpots;

    public JChartPanel(View view) {
        this.view = view;
        setOpaque(true);
        setBackground(java.awt.Color.white);
        setPreferredSize(new Dimension(400, 300));
        view.setContainer(this);
    }

    public View getView() {
        return view;
    }

    public void setHotSpotMap(HotSpotMap map) {
        hotSpots = map;
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public HotSpotMap getHotSpotMap() {
        return hotSpots;
    }

    public String getToolTipText(MouseEvent e) {
        return hotSpots != null ? hotSpots.getText(e.getPoint()) : null;
    }

    public Graphics getUpdateGraphics() {
        return getGraphics();
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (isOpaque()) {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, getWidth(), getHeight());
        }
        if (hotSpots != null) hotSpots.clear();
        view.draw(g2, new Rectangle(0, 0, getWidth(), getHeight()));
        g2.dispose();
    }
}
