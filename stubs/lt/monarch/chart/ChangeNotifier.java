// Stand-in for the chart library: the listener list shared by data models and axis mappers, so that
// a change repaints every chart that shows them.
package lt.monarch.chart;

import java.util.ArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChangeNotifier {
    private final ArrayList listeners = new ArrayList();

    public void addChangeListener(ChangeListener l) {
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    public void fireChange() {
        ChangeEvent e = new ChangeEvent(this);
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) ((ChangeListener) ls[i]).stateChanged(e);
    }
}
