/*
 * Tests IDE helpers: window bounds saved to and restored from a storage directory, a status label
 * that shows the newest running task, label descriptions that fall back to the label text, and
 * whole-entry matching in array properties.
 */
package com.belridex.ide.util;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import serp.util.Localizer;

import static org.junit.Assert.*;

/**
 * Rules of the IDE helpers: window bounds kept in storage, status tasks, label descriptions.
 */
public class IdeUtilTest
{
	@Test
	public void testWindowBoundsRoundTrip ()
		throws Exception
	{
		// A temp file is deleted and made into a directory, which gives a unique, empty storage
		// root.
		File dir = File.createTempFile ("ideutil", "");
		dir.delete ();
		dir.mkdir ();
		Storage.initialize (dir);

		JInternalFrame frame = new JInternalFrame ();
		// With nothing stored under "win", restore applies the given location and size.
		WindowManager.restore ("win", frame, new Point (5, 6), new Dimension (70, 80));
		assertEquals (new Rectangle (5, 6, 70, 80), frame.getBounds ());
		frame.setBounds (10, 20, 300, 200);
		WindowManager.remember (frame);
		// A frame never passed to restore is accepted without error, and so is null; the stored
		// "win" entry still holds the remembered bounds.
		WindowManager.remember (new JInternalFrame ());
		WindowManager.remember (null);

		// Bounds are stored as x,y,width,height in a file named after the WindowManager class.
		File file = new File (dir, WindowManager.class.getName () + ".storage");
		assertEquals ("10,20,300,200", new Storage (file, "").getProperty ("win"));
		JInternalFrame next = new JInternalFrame ();
		WindowManager.restore ("win", next, new Point (5, 6), new Dimension (70, 80));
		assertEquals (new Rectangle (10, 20, 300, 200), next.getBounds ());
	}

	@Test
	public void testStatusShowsRunningTasks ()
		throws Exception
	{
		Status status = new Status ();
		JLabel label = (JLabel) status.getComponent ().getComponent (0);
		StatusTask a = status.addTask ("first");
		StatusTask b = status.addTask ("second");
		// The newest task is shown; when it finishes, the label falls back to the older task and
		// then to the idle text.
		assertTrue (textOf (label), textOf (label).startsWith ("second"));
		b.done ();
		assertTrue (textOf (label), textOf (label).startsWith ("first"));
		a.done ();
		assertEquals (Localizer.forPackage (Status.class).get ("status-idle"), textOf (label));
	}

	@Test
	public void testLabelWithoutDescription ()
	{
		SLabel label = SLabel.get (Localizer.forPackage (Status.class), "status-idle");
		assertEquals (label.getLabel (), label.getDesc ());
		assertNull (SLabel.getJLabel (Localizer.forPackage (Status.class), "status-idle").
			getToolTipText ());
	}

	@Test
	public void testArrayPropertiesTakeWholeEntries ()
		throws Exception
	{
		File file = File.createTempFile ("storage", ".storage");
		file.deleteOnExit ();
		Storage sto = new Storage (file, "");
		sto.addArrayProperty ("all", "KEEPERS");
		sto.addArrayProperty ("all", "KEEPER");
		// Removing KEEPER must leave KEEPERS alone, and lookups match whole entries, not
		// substrings.
		sto.removeArrayProperty ("all", "KEEPER");
		assertArrayEquals (new String[]{ "KEEPERS" }, sto.getArrayProperty ("all"));
		assertTrue (sto.hasArrayProperty ("all", "KEEPERS"));
		assertFalse (sto.hasArrayProperty ("all", "KEEPER"));
		assertFalse (sto.hasArrayProperty ("all", "EEPERS"));
	}

	/**
	 * Waits on an empty event-queue task, so label updates already posted to the event thread have
	 * run before the text is read.
	 */
	private static String textOf (final JLabel label)
		throws Exception
	{
		SwingUtilities.invokeAndWait (new Runnable ()
		{
			public void run ()
			{
			}
		});
		return label.getText ();
	}
}
