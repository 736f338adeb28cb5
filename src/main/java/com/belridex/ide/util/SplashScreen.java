package com.belridex.ide.util;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * A borderless window showing an image, a message and the start-up progress.
 */
public class SplashScreen
{
	private final JWindow _window = new JWindow ();
	private final JLabel _message;
	/**
	 * Ranges from 0 to 100, so update can pass a percent as it is.
	 */
	private final JProgressBar _progress = new JProgressBar (0, 100);

	public SplashScreen (ImageIcon image, String message)
	{
		_message = new JLabel (message, SwingConstants.CENTER);
		JPanel panel = new JPanel (new BorderLayout ());
		panel.setBorder (BorderFactory.createRaisedBevelBorder ());
		// With a null image, only the message and the progress bar show.
		if (image != null)
			panel.add (new JLabel (image), BorderLayout.NORTH);
		panel.add (_message, BorderLayout.CENTER);
		panel.add (_progress, BorderLayout.SOUTH);
		_window.setContentPane (panel);
	}

	/**
	 * Show the window in the middle of the screen.
	 */
	public void show ()
	{
		// Packed first, because setLocationRelativeTo(null) centres the window by its current
		// size.
		_window.pack ();
		_window.setLocationRelativeTo (null);
		_window.setVisible (true);
	}

	/**
	 * Show a new message and the percent of start-up done.
	 */
	public void update (String message, int percent)
	{
		_message.setText (message);
		_progress.setValue (percent);
	}

	public void close ()
	{
		_window.setVisible (false);
		// Hidden first, then its native window resources are released.
		_window.dispose ();
	}
}
