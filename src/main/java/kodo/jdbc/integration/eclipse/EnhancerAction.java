/*
 * Enhances the classes described by the selected meta-data file by passing its absolute path to
 * JDOEnhancer. It uses the Kodo preference page's configuration and a new PluginClassLoader for
 * each run. Exceptions propagate to the inherited run, which logs them under getErrorString's
 * text.
 */
package kodo.jdbc.integration.eclipse;

import java.io.File;

import kodo.conf.JDOConfiguration;
import kodo.enhance.JDOEnhancer;

import org.eclipse.swt.widgets.Shell;

import serp.util.Localizer;

/**
 * An action for applying the JDO enhancer to a meta-data file.
 */
public class EnhancerAction
    extends AbstractMetadataAction {

    private static Localizer _loc = Localizer.forPackage
        (EnhancerAction.class);


    public void handleFile(File file, KodoView view, Shell shell)
        throws Exception {
        ClassLoader loader = new PluginClassLoader();
        JDOConfiguration conf = KodoPreferencePage.getConfiguration();
        JDOEnhancer.run(conf, new String[]{ file.getAbsolutePath() },
            null, null, loader, null, true);
    }

    protected String getErrorString() {
        return _loc.get("enhancer.failure");
    }
}
