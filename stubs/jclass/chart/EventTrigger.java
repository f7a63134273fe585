/*
 * Stand-in for the JClass chart library's mouse trigger jclass.chart.EventTrigger (commercial, not
 * served by any registry). Only the pick action is carried out by the stand-in chart.
 */
package jclass.chart;

public class EventTrigger {

	/** Action code for picking the nearest data point. */
	public static final int PICK = 4;

	private final int modifiers;
	private final int action;

	/**
	 * @param modifiers the InputEvent modifier-key mask that must be held (0 for none)
	 * @param action the action, PICK
	 */
	public EventTrigger(int modifiers, int action) {
		this.modifiers = modifiers;
		this.action = action;
	}

	int getModifiers() {
		return modifiers;
	}

	int getAction() {
		return action;
	}
}
