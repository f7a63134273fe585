// Stand-in for the chart library: a horizontal axis that shows the visible window of its mapper
// (moved by a scroll bar through the mapper's view range); ticks outside the window are not drawn.
package lt.monarch.chart.chart2D;

import lt.monarch.chart.mapper.MathAxisMapper;

public class ScrollableAxis2DX extends Axis2DX {
    public ScrollableAxis2DX(MathAxisMapper mapper) {
        super(mapper);
        watch(mapper.getViewRange());
    }
}
