/*
 * Stand-in for the pop-up notifier com.nitido.utils.toaster.Toaster (not served by any
 * registry): a small undecorated window with an icon and a message that appears in the
 * lower right corner of the screen and goes away after a few seconds or on a click.
 */
package com.nitido.utils.toaster;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Toaster {

	private static final int DISPLAY_TIME = 4000;
	private static final int WIDTH = 300;
	private static final int HEIGHT = 80;

	public Toaster() {
	}

	/**
	 * Shows the message; may be called from any thread.
	 */
	public void showToaster(final Icon icon, final String msg) {
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				popUp(icon, msg);
			}
		});
	}

	private void popUp(Icon icon, String msg) {
		final JWindow window = new JWindow();
		JLabel label = new JLabel(msg, icon, JLabel.LEADING);
		label.setOpaque(true);
		label.setBackground(new Color(255, 255, 225));
		label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.darkGray),
				BorderFactory.createEmptyBorder(5, 10, 5, 10)));
		window.getContentPane().add(label, BorderLayout.CENTER);
		window.setSize(new Dimension(WIDTH, HEIGHT));
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		window.setLocation(screen.x + screen.width - WIDTH - 10, screen.y + screen.height - HEIGHT - 10);
		window.setAlwaysOnTop(true);
		final Timer timer = new Timer(DISPLAY_TIME, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				window.dispose();
			}
		});
		timer.setRepeats(false);
		label.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				timer.stop();
				window.dispose();
			}
		});
		window.setVisible(true);
		timer.start();
	}
}
