package kodo.jdbc.integration.netbeans;

import org.openide.modules.ModuleInstall;

/**
 * Installer class for the Kodo Netbeans Module.
 */
public class KodoModule extends ModuleInstall {

    /**
     * A fresh install runs the same setup as a restore.
     */
    public void installed () {
        restored ();
    }
}
