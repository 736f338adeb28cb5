/*
 * Hooks JDO enhancement into the NetBeans compile and build actions for a metadata file. addToJob
 * makes this compiler depend on a job that first compiles every class the file describes, then
 * adds itself. The IDE groups these compilers into Group, whose start method parses each file's
 * metadata and runs the enhancer over the named classes. Progress and failures are printed to an
 * output tab.
 */
package kodo.jdbc.integration.netbeans;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOException;

import kodo.conf.JDOConfiguration;
import kodo.enhance.JDOEnhancer;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataParser;

import org.openide.TopManager;
import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerGroup;
import org.openide.compiler.CompilerJob;
import org.openide.cookies.CompilerCookie;
import org.openide.execution.NbClassLoader;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.MultiDataObject;
import org.openide.src.ClassElement;
import org.openide.src.Element;
import org.openide.windows.InputOutput;

import serp.util.Localizer;

/**
 * Compiler that enhances classes.
 *
 */
public class JDOCompilerSupport 
	extends Compiler
	implements CompilerCookie.Build, CompilerCookie.Compile {

	private static Localizer _loc =
		Localizer.forPackage(JDOCompilerSupport.class);
	
	/**
	 * Package-visible so Group.start can reach the metadata file of each compiler it holds.
	 */
	JDODataObject dataObject = null;

	public JDOCompilerSupport(MultiDataObject.Entry entry) {
		dataObject = (JDODataObject) entry.getDataObject();
	}

	public void addToJob(CompilerJob job, Depth depth) {
		// Registering the dependency first makes the described classes compile before enhancement
		// runs on them.
		dependsOn( createDependencies() );
		job.add(this);
	}
	
	private CompilerJob createDependencies() {
		CompilerJob job = new CompilerJob(Compiler.DEPTH_INFINITE);
		String[] dependents = extractClassNames( dataObject );
		for (int i = 0; i < dependents.length; i++) {
			ClassElement ce = ClassElement.forName(dependents[i]);			
			// Names with no matching class element are skipped, so they get no compile step.
			if ( ce !=null ) {               
				CompilerCookie compiler = (CompilerCookie)((Element)ce).
					getCookie(CompilerCookie.Compile.class);
				compiler.addToJob(job, DEPTH_INFINITE);
			}
		}
		return job;
	}
	
	public Class compilerGroupClass() {
		return Group.class;
	}

	public boolean isDepthSupported(Depth depth) {
		// Only DEPTH_ONE is accepted, matched either by identity or by equals.
		return DEPTH_ONE == depth ||
			DEPTH_ONE.equals(depth);
	}

	public boolean isUpToDate() {
		// Always false, so every compile or build request reruns enhancement.
		return false;
	}

	/**
	 * Parses the file with a metadata parser using the JDBC configuration and a dynamic class
	 * loader, then returns the fully qualified name of each described type in repository order.
	 */
	static String[] extractClassNames(JDODataObject jdo) {
		final File f = FileUtil.toFile (jdo.getPrimaryFile());
		final JDOMetaDataParser parser = 
			new JDOMetaDataParser(KodoSettings.getJDBCConfiguration());
		NbDynamicClassLoader loader = new NbDynamicClassLoader ();
        parser.setClassLoader (loader);
        parser.setPMClassLoader (loader);
		try {
			parser.parse (f);
		} catch (Exception ioe) {
			// Any parse failure, not only I/O, is rethrown unchecked with the file in the message.
			throw new JDOException
				(_loc.get("compiler-io-error", f), ioe);
		}
		ClassMetaData[] metas = parser.getRepository().getMetaDatas();
		String[] names = new String[metas.length];
		for (int i = 0; i < names.length; i++)
			names[i] = metas[i].getDescribedType().getName();
		return names;
	}

	public static class Group 
		extends CompilerGroup {

		private List _compilers = new ArrayList();

		/**
		 * Every compiler added is kept and enhanced in turn.
		 */
		public void add(Compiler c) {
			_compilers.add(c);
		}

		public boolean start() {
			InputOutput io = TopManager.getDefault ().
				getIO (_loc.get ("compiler-io-name"),
					   true);
			KodoSettings.getDefault();
			JDOConfiguration conf = KodoSettings.getJDBCConfiguration();
			NbClassLoader loader =
				new NbClassLoader(io);
			// Files are enhanced in the order their compilers were added.
			for (Iterator it = _compilers.iterator(); it.hasNext();) {
				JDOCompilerSupport compiler = (JDOCompilerSupport) it.next();
				final FileObject fo = compiler.dataObject.getPrimaryFile();
				final String[] names = extractClassNames (compiler.dataObject);
				try {
					// The enhancer receives the class names and writes the changed bytecode
					// through NetBeansBytecodeWriter.
					JDOEnhancer.run 
						(conf, names, null, null, loader, 
						 new NetBeansBytecodeWriter(), true);
					((PrintWriter) io.getOut ()).
						println(_loc.get("compiler-done", 
							fo.getName()));
				} catch (Exception re) {
					((PrintWriter) io.getErr ()).
						println(_loc.get("compiler-error", 
							new Object[]{fo.getName(), re}));
					// The first failure prints the file name and exception to the error stream and
					// stops the group, so later files are not enhanced.
					return false;
				}
			}
			return true;
		}
	}
}
