package com.belridex.ide;

import java.io.File;

import javax.swing.UIManager;

import serp.util.Localizer;

/**
 *
 * This class represents a configuration for an IDE module
 *
 */
public class IdeConfig
{
	private static final Localizer _loc = Localizer.forPackage (IdeConfig.class);

	private File _storage;
	/**
	 * Defaults to the working directory of the running process.
	 */
	private File _ideDir = new File (System.getProperty ("user.dir"));
	private String _ui = UIManager.getSystemLookAndFeelClassName ();

	public IdeConfig()
	{
	}

	/**
	 * The IDE tends to store configuration information—it stores the window
	 * state, for example.  This is a path to a directory where this
	 * configuration information should go.
	 */
	public void setIdeDir (final String ideDir)
	{
		_ideDir = new File (ideDir);
	}

	/**
	 * @see #setIdeDir
	 */
	public File getIdeDir ()
	{
		return _ideDir;
	}

	/**
	 * The user's root directory to be populated with user-defined projects,
	 * modules, jobs, etc.
	 *
	 * @see	#setStorage
	 */
	public void setStorageDir (String storage)
	{
		setStorage (storage);
	}

	/**
	 * @see #setStorage
	 * @see #setStorageDir
	 */
	public void setStorage (String storage)
	{
		_storage = new File (storage);
	}

	/**
	 * @see #setStorage
	 * @see #setStorageDir
	 */
	public File getStorageDir ()
	{
		// Without an explicit storage directory, storage falls back to the IDE directory.
		if (_storage == null)
			return getIdeDir ();

		return _storage;
	}        

	/**
	 * The UI used by the {@link UIManager}. This defaults to the system look
	 * and feel.
	 *
	 * @see	UIManager#setLookAndFeel
	 */
	public String getUI ()
	{
		return _ui;
	}

	public void setUI (String ui)
	{
		_ui = ui;
	}

	/** @see #setUI */
	public void setUi (String ui)
	{
		setUI (ui);
	}

	public void validate () throws IdeConfigException
	{
		// ideDir must be a directory—if it doesn't exist, try to create it
		if (_ideDir.exists () && !_ideDir.isDirectory ())
			throw new IdeConfigException (_loc.get ("idedir-notdir", _ideDir));

		if (!_ideDir.exists ())
		{
			try
			{
				// mkdir creates only the last path element; missing parents make it fail, which
				// the exists check below then reports.
				_ideDir.mkdir ();
			}
			catch (SecurityException se)
			{
				throw new IdeConfigException (_loc.get ("idedir-security", _ideDir), se);
			}

			if (!_ideDir.exists ())
				throw new IdeConfigException (_loc.get ("idedir-failed", _ideDir));
		}

		// the storage directory also must exist
		if (getStorageDir().exists() && !getStorageDir().isDirectory ())
			throw new IdeConfigException (_loc.get ("storage-notdir", _storage));
		else if (!getStorageDir().exists ())
		{
			try
			{
				// Reached only when storage was set explicitly, since an unset storage resolves to
				// the IDE directory, which already exists by this point.
				_storage.mkdir ();
			}
			catch (SecurityException se)
			{
				throw new IdeConfigException (_loc.get ("storage-security", _storage), se);
			}

			if (!_storage.exists ())
				throw new IdeConfigException (_loc.get ("storage-failed", _storage));
		}
	}
	
	public static class IdeConfigException extends IdeException
	{
		public IdeConfigException (String msg)
		{
			super (msg);
		}

		public IdeConfigException (Throwable t)
		{
			super (t);
		}

		public IdeConfigException (String msg, Throwable t)
		{
			super (msg, t);
		}
	}
}
