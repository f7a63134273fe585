/*
 * Stand-in for the wizard listener interface com.zfqjava.swing.event.WizardListener of an
 * outside Swing wizard component (not served by any registry). The program only keeps and
 * removes these listeners (Handler.releaseWizard), so the interface declares no events.
 */
package com.zfqjava.swing.event;

import java.util.EventListener;

public interface WizardListener extends EventListener {
}
