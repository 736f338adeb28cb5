package com.belridex.ide;

import com.belridex.ide.ui.ExceptionPanel;
import com.belridex.ide.ui.SMenu;
import com.belridex.ide.util.ClipboardHelper;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SplashScreen;
import com.belridex.ide.util.Status;
import com.belridex.ide.util.Storage;
import com.belridex.ide.util.WindowManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import serp.util.Localizer;

/**
 * This class coordinates some of the inner workings of an IDE—initialization,
 * UI setup, event handling, etc.
 */
public final class IdeManager
	extends WindowAdapter
{
	private static final Localizer _loc = Localizer.forPackage(IdeManager.class);
	/**
	 * Type codes for raiseException and getErrorString; other values are reported as unknown.
	 */
	public static final int WARNING = 2;
	public static final int ERROR = 0;

	private final Ide _ide;
	private Log _log;
	private boolean _initialized;
	private JFrame _theFrame;
	private SMenu _menu;
	private JComponent _content;
	private Status _status;
	private ClipboardHelper _clipboard = new ClipboardHelper();
	private Set _shutdownListeners = new HashSet();

	/**
	 * @see Ide#main
	 */
	IdeManager (final Ide ide)
	{
		_ide = ide;
		_log = LogFactory.getLog(Ide.class);
	}

	public Ide getIde()
	{
		return _ide;
	}

	/**
	 * The main {@link JFrame} being managed for this IDE module.  Access to this
	 * outside of the IdeManager class should be extremely limited
	 */
	public JFrame getFrame()
	{
		return _theFrame;
	}

	/**
	 * The IDE Manager is not initialized until after the call to Ide to actually
	 * set everything up.  Other IDE manager features are not valid until after
	 * this.
	 */
	public boolean isInitialized()
	{
		return _initialized;
	}

	/**
	 * SMF menu for this application.
	 */
	public SMenu getMenu()
	{
		return _menu;
	}

	public Status getStatus()
	{
		return _status;
	}

	/**
	 * Pass in an exception or stacktrace (or a combination) for display.
	 */
	public void raiseError (String title, Throwable t)
	{
		raiseException (ERROR, title, t);
	}

	/**
	 * As the above, but a more general version
	 */
	public void raiseException (int type, String title, Throwable t)
	{
		ExceptionPanel.showThrowables (getFrame(), type, title, title,
			IdeUtils.parseThrowable(t));
		// The error is both shown in a dialog over the main frame and logged as a warning.
		_log.warn(_loc.get("error-raise", getErrorString (type), t), t);
	}

	public static final String getErrorString (int type)
	{
		switch (type)
		{
		    case ERROR:
				return _loc.get("error-error");
		    case WARNING:
				return _loc.get("error-warning");
		    default:
				return _loc.get("error-unknown", type + "");
		}
	}

	/**
	 * While the manager was designed to hide all UI intimacies from subclasses of
	 * Ide, the log must be publicly settable because environment-specific log
	 * files are to be provided by the Ide, not by the manager.  The default is
	 * the Commons logging log for {@link Ide}.
	 */
	public void setLog (Log log)
	{
		_log = log;
	}

	public Log getLog ()
	{
		return _log;
	}

	public ClipboardHelper getClipboard ()
	{
		return _clipboard;
	}

	public void addShutdownListener (ShutdownListener listener)
	{
		synchronized (_shutdownListeners)
		{
			_shutdownListeners.add (listener);
		}
	}

	public boolean removeShutdownListener (ShutdownListener listener)
	{
		synchronized (_shutdownListeners)
		{
			return _shutdownListeners.remove (listener);
		}
	}

	public boolean startShutdown()
	{
		_log.info(_loc.get("shutdown-start"));

		// Listeners are polled in set order and the first one that returns false vetoes the
		// shutdown; later ones are not asked.
		synchronized (_shutdownListeners)
		{
			boolean cancel = false;
			Iterator i = _shutdownListeners.iterator();
			while (!cancel && i.hasNext())
				cancel = !((ShutdownListener)i.next()).shutdownStarting();
			if (cancel)
				return false;

			try
			{
				// Notification runs only once no listener has vetoed; a runtime exception from one
				// listener is logged and skips the rest.
				i = _shutdownListeners.iterator();
				while (i.hasNext())
					((ShutdownListener)i.next()).shutdownStarted();
			}
			catch (RuntimeException re)
			{
				_log.error(_loc.get("shutdown-error", re), re);
			}
		}

		// give a chance for subclasses to work.  This is a little interface-deficient
		// in that it doesn't help somebody who just needs some final status or
		// reporting done, but covers more extreme needs.
		_ide.shutdown();

		// The frame's position and size are stored before disposal so the next start can restore
		// them; disposing then fires windowClosed, which ends the process.
		WindowManager.remember (_theFrame);
		_theFrame.setVisible (false);
		_theFrame.dispose();

		return true;
	}

	private void shutdownApp()
	{
		_log.info(_loc.get("shutdown-begun"));

		// if status is running, halt it for system exit
		if (_status != null)
			_status.halt();
		try
		{
			Thread.currentThread();
			// Gives the halted status component a short pause before the process exits.
			Thread.sleep(500);
		}
		catch (InterruptedException ie)
		{
		}

		// Detached so no further window events reach this manager while the process exits.
		_theFrame.removeWindowListener(this);
		_theFrame = null;

		_log.info(_loc.get("shutdown-finish"));
		System.exit(0);
	}

	public void windowClosing(WindowEvent we)
	{
		startShutdown();
	}

	public void windowClosed(WindowEvent we)
	{
		shutdownApp();
	}

	void begin()
	{
		// Mac-specific handling, for example
		handlePlatform();

		// Storage is initialized before any UI is built, since later steps and the subclass may
		// use it.
		Storage.initialize (_ide.getConfig().getStorageDir());

		// Install the configured look and feel
		try
		{
			// Any failure installing the configured look and feel aborts start-up with an
			// IdeException.
			UIManager.setLookAndFeel(_ide.getConfig().getUI());
		}
		catch (Exception e)
		{
			throw new IdeException (_loc.get ("manager-ui", e), e);
		}

		// Set up the splash screen with the icon provided by the Ide subclass.
		SplashScreen splash = new SplashScreen(_ide.getSplashScreen(),
			_loc.get("splash-begin", _ide.getName()));
		splash.show();

		// Set up the frame for a bare minimum window
		_theFrame = new JFrame(_ide.getName());
		_theFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		_theFrame.getContentPane().setLayout(new GridBagLayout());
		_theFrame.addWindowListener(this);
		Rectangle bounds = IdeUtils.getScreenBounds ();
		// Restores the saved bounds keyed by the Ide class name, falling back to the screen origin
		// and the default frame size.
		WindowManager.restore (_ide.getClass().getName(), _theFrame,
			new Point (bounds.x, bounds.y), _ide.getDefaultFrameSize());

		// Set up a basic menu for the frame now that we have it somewhere to
		// go.  Create a file menu for use by subclasses here.
		_menu = new SMenu.Bar();
		_theFrame.setJMenuBar(_menu.getMenuBar());
		_menu.get(IdeConstants.FILE, KeyEvent.VK_F);

		// Set up the status bar at the bottom of the frame.  This is a shared
		// component for modification by subclass Ides
		_status = new Status();

		// Ask for the content container once everything else is ready (and
		// once we've displayed the splash screen).  Coupled with the
		// subclass call, we've now got a shell.
		_content = _ide.newContentContainer();
		GridBagConstraints gbc = new GridBagConstraints();
		// The content fills one cell and takes all extra space; the status bar below stretches
		// only horizontally and keeps its height.
		gbc.gridheight = gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		_theFrame.getContentPane().add(_content, gbc);
		gbc.gridy++;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		_theFrame.getContentPane().add(_status.getComponent(), gbc);
		_status.start();

		// Run the subclass's initialization now that everything is prepared.
		// The subclass is provided with the content container and the
		// splash screen.
		splash.update(_loc.get("splash-module"), 40);
		try
		{
			_ide.initialize(_content, splash);
		}
		catch (Throwable t)
		{
			// A failing subclass initialization is reported and shutdown is started; _initialized
			// stays false and the frame is never shown.
			raiseException(ERROR, _loc.get("startup-error"), t);
			startShutdown();
			return;
		}

		_initialized = true;

		// Add an exit item
		_menu.get(IdeConstants.FILE).addItem(_loc.get("manager-exit"), KeyEvent.VK_X, KeyEvent.VK_X, null,
			new ActionListener ()
			{
				public void actionPerformed (ActionEvent ae)
				{
					startShutdown();
				}
			});

		// Everything we know about is in order.  Wait a little while for some
		// aesthetic stuff and then show up.
		try
		{
			splash.update(_loc.get("splash-frame"), 100);
			Thread.sleep(500);
		}
		catch (InterruptedException ie)
		{
		}
		splash.close();
		// The splash is closed before the frame is shown, after a short pause at 100 percent.
		_theFrame.show();
	}

	private void handlePlatform ()
	{
		// Right now, only takes the adapter approach
		IdePlatform.registerAdapter (new IdePlatformAdapter() {
			// The adapter routes platform quit requests through the same veto-able shutdown as
			// closing the window.
			public String getDisplayName ()
			{
				return _ide.getName();
			}
			public boolean handleQuit ()
			{
				return startShutdown ();
			}
			public void handleAbout ()
			{
			} }, _log);
	}
}
