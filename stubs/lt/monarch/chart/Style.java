// Stand-in for the chart library: a style holds the fonts and colours of a chart element by key.
package lt.monarch.chart;

import java.awt.Font;
import java.util.HashMap;

public class Style {
    private final HashMap fonts = new HashMap();

    public void setFont(String key, Font font) {
        fonts.put(key, font);
    }

    /** Sets the font used when no font is given for a key. */
    public void setFont(Font font) {
        fonts.put("", font);
    }

    public Font getFont(String key, Font fallback) {
        Font f = (Font) fonts.get(key);
        if (f == null) f = (Font) fonts.get("");
        return f != null ? f : fallback;
    }
}
