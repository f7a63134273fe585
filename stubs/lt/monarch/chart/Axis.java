// Stand-in for the chart library: base of the 2D and 3D axes, an axis mapper with a title.
package lt.monarch.chart;

import java.awt.Font;

import lt.monarch.chart.mapper.MathAxisMapper;

public abstract class Axis extends ChartObject {
    protected MathAxisMapper mapper;
    protected String title;
    /** 0 = title at the end of the axis, 1 = centred along it. */
    protected int titlePosition = 0;

    protected static final Font LABEL_FONT = new Font("dialog", Font.PLAIN, 10);
    protected static final Font TITLE_FONT = new Font("dialog", Font.BOLD, 11);

    protected Axis(MathAxisMapper mapper) {
        this.mapper = mapper;
        watch(mapper);
    }

    public MathAxisMapper getMapper() {
        return mapper;
    }

    public void setTitle(String title) {
        this.title = title;
        if (chart != null) chart.repaint();
    }

    public String getTitle() {
        return title;
    }

    public void setTitlePosition(int pos) {
        titlePosition = pos;
    }

    protected Font labelFont() {
        return style.getFont("label", LABEL_FONT);
    }

    protected Font titleFont() {
        return style.getFont("title", TITLE_FONT);
    }
}
