package lordano.pse.model;

import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.JLabel;

import lordano.utils.Handler;
import lordano.utils.UtilsLeo;

/**
 * Keeps two parallel lists: every text in m_list has a Boolean at the same index in m_selected.
 * Each method that adds or clears changes both lists, so getElementAt and isSelected can index
 * m_selected without a bounds mismatch.
 */
public class LabelListModel extends AbstractListModel {

    // keep labels ( so far only text) of list elements
    private ArrayList m_list = new ArrayList();

    // keep info about selected element
    private ArrayList m_selected = new ArrayList();


    // get size of collection at any point
    public int getSize() {
        return m_list.size();
    }

    // return element itself defined by its index
    public  Object getElementAt(int intIndex){
        String strText  = (String) m_list.get(intIndex);

        // labels are built from the stored text on each request
        JLabel label = new JLabel (strText);

        // Relies on m_selected being the same length as m_list.
        if( ((Boolean) m_selected.get(intIndex)).booleanValue()) {
            // mark selected element with check icon
            label.setIcon(Handler.instance().getImage("check.gif"));
        }
        
        return label;
    }

    // convenience methods, each one syncs by calling fireContentsChanged

    // add element to collection (and sync with selected )
    public void addElement (String strNewLabel) {
        m_list.add(strNewLabel);
        m_selected.add(new Boolean(false));

        // probably not very efficient but not too many elements anyways
        fireContentsChanged(this, 0, getSize());
    }


    // add whole array of elements and sync selected
    public void addElementArray (String[] arr) {
        for(int i = 0; i < arr.length; i++) {
            m_list.add(arr[i]);
            m_selected.add(new Boolean(false));
        }

        // probably not very efficient but not too many elements anyways
        fireContentsChanged(this, 0, getSize());
    }

    // clear all elements
    public void clear() {
        // The size is read before clearing so listeners are told the range of rows that was
        // removed.
        int nSize = getSize();

        m_list.clear();
        m_selected.clear();

        if (nSize > 0) {
            fireIntervalRemoved(this, 0, nSize - 1);
        }
    }

    // set element specified by item index to check state
    // selected -> true for checked, false -> not checked
    public void setSelected (boolean selected, int index) {

        m_selected.set(index, new Boolean(selected));
        // probably not very efficient but not too many elements anyways
        fireContentsChanged(this, 0, getSize());
    }

    public boolean isSelected (int index) {
        return ((Boolean) m_selected.get(index)).booleanValue();
    }

    // returns null when nothing is selected
    public String[] getSelected () {
        int nSize = getSize();
        String[] arrStrings = null;

        for (int nIndex = 0; nIndex < nSize; nIndex++) {
            if(((Boolean) m_selected.get(nIndex)).booleanValue())
                arrStrings = UtilsLeo.addToArray(arrStrings, (String) m_list.get(nIndex));
        }

        return arrStrings;
    }


    public String[] getAllItems () {
        // Returns a fresh array sized to the list; an empty model gives a zero-length array.
        String[] arrRet = new String[getSize()];
        m_list.toArray(arrRet);
        return arrRet;
    }

    public boolean isEmpty () {
        return m_list.isEmpty();
    }
}
