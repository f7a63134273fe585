package lordano.ui.dialog;

/**
 * A view whose content a side panel updates with the item chosen there.
 */
public interface UpdatableTargetInt {

	public void updateContent(Object obj);
}
