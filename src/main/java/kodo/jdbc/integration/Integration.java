/*
 * Lazily creates one shared instance whose icon manager is built for its own runtime class, and
 * exposes that manager through a static getter.
 */
package kodo.jdbc.integration;

import com.belridex.ide.util.IconManager;

import kodo.jdbc.ide.Icons;

public class Integration extends Icons {
    private IconManager _integration;
    
    private static Integration _instance;
    
    private Integration() {
        _integration = IconManager.forClass(getClass());
    }
    
    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    private static Integration getInstance() {
        if (_instance == null)
            _instance = new Integration();
        return _instance;
    }
    
    public static IconManager getIntegration() {
        return getInstance()._integration;
    }
}
