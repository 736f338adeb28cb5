package com.belridex.ide;

import com.belridex.conf.Configurations;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * Environment-specific integration for OS-specific application menus and the like.
 *
 */
public abstract class IdePlatform
{
	private static final Localizer _loc = Localizer.forPackage (IdePlatform.class);
	
	/**
	 * Set system properties.  This method is called before all other operations
	 * on an IdePlatform instance.  Many of these system properties go directly to
	 * widgets such as the menu manager to get the desired effect.  Luckily
	 * these don't have to be reflective—creation of the widgets happens (at the
	 * earliest) after this method is called. See {@link #setSystemProperty} for
	 * a facility to set properties in a uniform manner, allowing overrides from
	 * the command-line.
	 */
	public abstract void setSystemProperties (IdePlatformAdapter adapter);

	/**
	 * Handle application-specific events.  The adapter allows common behaviors
	 * in each platform that are handled by that particular platform's window
	 * manager, but with common underlying behavior.
	 */
	public abstract void handleAdapter (IdePlatformAdapter adapter);

	/**
	 * Set a system property IF it doesn't already exist.  This allows powerful overrides
	 * from the command-line so that things like menu item formatting can be customized.
	 */
	public static void setSystemProperty (String property, String value)
	{
		// A value already set, for example with -D on the command line, always wins over the
		// default passed here.
		if (System.getProperty (property) == null)
			System.setProperty (property, value);
	}

	/**
	 * Registers the adapter with the platform-specific IdePlatform
	 * implementation for the running platform.  The implementation is
	 * created through reflection, so there is only a weak dependency on it.
	 */
	public static void registerAdapter (IdePlatformAdapter adapter, Log log)
	{
		// This is sort of a weak configuration approach because we're not
		// passing in an overriding option, but for some MacOS specifics we don't
		// really care.  If we suddenly need more, we might have to redo it so
		// that a configuration instance can be passed in.
		String cls = null;
		// This property exists only on the Apple Java runtime, so only that platform gets an
		// implementation class.
		if (System.getProperty ("mrj.version") != null)
			cls = "com.belridex.ide.plaf.IdeApple";
		
		if (cls == null)
		{
			log.info (_loc.get ("ideplatform-noplatform"));
			return;
		}
		
		try
		{
			// Any failure here is logged as a warning and start-up continues without platform
			// integration.
			IdePlatform plat = (IdePlatform) Configurations.createInstance (cls,
				IdePlatform.class.getClassLoader());
			plat.setSystemProperties(adapter);
			plat.handleAdapter(adapter);
		}
		catch (Exception e)
		{
			log.warn(_loc.get ("ideplatform-error"), e);
		}
	}
}
