/*
 * Project builder that runs the JDO enhancer over files with the configured extension, on full
 * builds only. build walks every project resource with BuildVisitor. The visitor reads the
 * preference-page configuration once and enhances each matching file with a new PluginClassLoader.
 * A failure is wrapped in an error CoreException carrying the plugin id, which ends the walk and
 * leaves build.
 */
package kodo.jdbc.integration.eclipse;

import java.util.Map;

import kodo.conf.JDOConfiguration;
import kodo.enhance.JDOEnhancer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import serp.util.Localizer;

/**
 * An implementation of IncrementalProjectBuilder for enhancing resources 
 * of a particular extension.
 */
public class EnhancerBuilder
    extends IncrementalProjectBuilder {

    private static Localizer _loc = Localizer.forPackage
        (EnhancerBuilder.class);


    /**
     * Trimmed so stray whitespace in the resource text cannot break the equality test against
     * getFileExtension, which returns the extension without its dot.
     */
    public static final String EXT = _loc.get("enhancerbuilder.ext").trim();

    public IProject[] build(int kind, Map args, IProgressMonitor monitor) 
        throws CoreException {
        if (kind != FULL_BUILD) {
            return null;
        }

        getProject().accept(new BuildVisitor());
        // Returning null asks for no deltas from other projects on later builds.
        return null;
    }

    private class BuildVisitor
        implements IResourceVisitor {

        private final JDOConfiguration conf =
            KodoPreferencePage.getConfiguration();

        public boolean visit(IResource res)
            throws CoreException {
            String ext = res.getFileExtension();
            // Folders and files with no extension give null here, which never equals EXT.
            if (EXT.equals(ext)) {
                try {
                    JDOEnhancer.run(conf,
                        new String[]{ res.getLocation().toFile().
                            getAbsolutePath() },
                        null, null, new PluginClassLoader(), null, true);
                } catch (Exception e) {
                    throw new CoreException(new Status(IStatus.ERROR, 
                        KodoPlugin.getId(), 0, 
                        _loc.get("enhancer.failure", e), e));
                }
            }
            // Returning true descends into children, so files in nested folders are visited too.
            return true;
        }
    }
}
