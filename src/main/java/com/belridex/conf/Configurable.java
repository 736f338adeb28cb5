package com.belridex.conf;

/**
 * A plugin that takes part in its configuration. {@link Configurations}
 * calls {@link #startConfiguration}, then sets the bean properties, then
 * {@link #setConfiguration} and at last {@link #endConfiguration}.
 */
public interface Configurable
{
    /**
     * Called before any bean property is set.
     */
    public void startConfiguration ();

    /**
     * Hands the owning configuration to the plugin.
     */
    public void setConfiguration (Configuration conf);

    /**
     * Called once every property and the configuration are set.
     */
    public void endConfiguration ();
}
