package kodo.meta;

import com.belridex.conf.Configurations;
import com.belridex.meta.ClassArgParser;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import kodo.conf.JDOConfiguration;
import kodo.conf.JDOConfigurationImpl;

import org.apache.commons.logging.Log;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Generates XML metadata for the given classes, merging it with any
 * metadata already present in the target file.
 *
 */
public class JDOMetaDataTool {

    private static Localizer _loc = Localizer.forPackage(JDOMetaDataTool.class);

    /**
     * <P>Generates metadata for the specified classes.</P>
     *
     * <P>Usage:</P>
     *
     * <P>java kodo.meta.JDOMetaDataTool [-properties &lt;properties file
     * or resource&gt;] [&lt;class name&gt;]*</P>
     *
     * <table cellspacing="2" cellpadding="2" border="0">
     * <tr>
     * <th valign="top" align="left"><nobr>-properties/-p</nobr></th>
     * <td valign="top">The configuration properties file or resource.</td>
     * </tr>
     * <tr>
     * <th valign="top" align="left">file/-f</th>
     * <td valign="top">The file to save the generated metadata to. Existing
     * metadata in the file is read and kept. If this option is not set,
     * then the data is written to the standard output.</td>
     * </tr>
     * <tr>
     * <th valign="top" align="left">verbose/-v</th>
     * <td valign="top">Whether the metadata is serialized in verbose
     * mode.</td>
     * </tr>
     * </table>
     */
    public static void main(String[] args) throws IOException {
        Options opts = new Options();
        boolean hasArgs = args.length != 0;
        args = opts.setFromCmdLine(args);
        // The usage text is printed only when there are no arguments at all or help is requested;
        // an empty argument list is caught before option parsing can hide it.
        if (!hasArgs || opts.containsKey("help") || opts.containsKey("-help")) {
            System.out.println(_loc.get("tool-usage"));
            return;
        }

        // find 'verbose' flag
        boolean verbose = opts.removeBooleanProperty("verbose", "v", false);

        // find file option; if not present, assume that we print to stdout
        String fileName = opts.removeProperty("file", "f", "stdout");
        
        Writer w = null;
        // The literal "stdout" doubles as the default, so a file actually named "stdout" cannot be
        // targeted with this option.
        if ("stdout".equals(fileName)) {
            w = new PrintWriter(System.out);
            // Clearing the name routes execution to the Writer overload below rather than
            // resolving a file.
            fileName = null;
        }

        JDOConfiguration conf = new JDOConfigurationImpl();
        try {
            Configurations.populateConfiguration(conf, opts);
            ClassLoader loader = conf.getClassResolverInstance().getClassLoader
                (JDOMetaDataTool.class, null);

            boolean run = false;
            if (w != null)
                run = run(conf, args, verbose, w, loader);
            else {
                // The file is resolved through the configured class loader, so the name may refer
                // to a resource as well as a path.
                File file = Configurations.getFile(fileName, loader);
                run = run(conf, args, verbose, file, loader);
            }
            // A false result means no class arguments remained after option parsing.
            if (!run)
                System.err.println(_loc.get("tool-usage"));
        } finally {
            // The configuration is closed even when parsing, class loading or writing throws.
            conf.close();
        }
    }

    /**
     * Generate metadata for the classes described in the given args.
     */
    public static boolean run(JDOConfiguration conf, String[] args,
        boolean verbose, File file, ClassLoader loader) throws IOException {
        if (args.length == 0)
            return false;

        // read in existing metadata, if it exists
        JDOMetaDataRepository repos = null;
        // An existing file is parsed first so its metadata is merged with, and kept alongside, the
        // newly generated metadata.
        if (file.exists()) {
            Log log = conf.getLog("kodo.Tool");
            log.info(_loc.get("tool-found-meta", file));

            repos = new JDOMetaDataRepositoryImpl(conf);
            repos.getParser().setClassLoader(loader);
            // A file that fails to parse is only logged; generation continues with whatever the
            // repository already holds.
            try {
                repos.getParser().parse(file);
            } catch (Exception e) {
                log.warn(_loc.get("tool-cant-parse", file, e));
            }
        }

        // Passing a null writer here is what makes the private run serialize to the file.
        return run(conf, args, verbose, file, null, repos, loader);
    }

    /**
     * Generate metadata for the classes described in the given args.
     */
    public static boolean run(JDOConfiguration conf, String[] args,
        boolean verbose, Writer out, ClassLoader loader) throws IOException {
        return run(conf, args, verbose, null, out, null, loader);
    }

    private static boolean run(JDOConfiguration conf, String[] args,
        boolean verbose, File file, Writer out, JDOMetaDataRepository repos,
        ClassLoader loader) throws IOException {
        // The license check runs before the empty-argument check, so a missing capability fails
        // even on an empty argument list.
        conf.getLicense().assertCapabilities(512);
        if (args.length == 0)
            return false;

        // parse into classes and create metadata for them
        ClassArgParser cap = new ClassArgParser();
        cap.setClassLoader(loader);
        cap.setEntityResolver(new JDOEntityResolver());
        JDOMetaDataGenerator gen = new JDOMetaDataGenerator(conf);
        Collection metas = new LinkedList();
        Log log = conf.getLog("kodo.Tool");
        for (int i = 0; i < args.length; i++) {
            // One argument may name several classes, so each is expanded and processed in turn.
            Class[] classes = cap.parseClasses(args[i]);
            for (int j = 0; j < classes.length; j++) {
                log.info(_loc.get("tool-running", classes[j]));
                ClassMetaData meta = gen.generateMetaData(classes[j]);
                metas.add(meta);

                // convert object metadata into FCO metadata
                FieldMetaData[] fmds = meta.getDeclaredFields();
                // Every field of the generic object type is rewritten as an FCO field before
                // serialization, so none is written with the object type code.
                for (int k = 0; k < fmds.length; k++)
                    if (fmds[k].getDeclaredTypeCode() == JDOTypes.TYPE_OBJECT)
                        fmds[k].setDeclaredTypeCode(JDOTypes.TYPE_FCO);
            }
        }

        // dump metadata to writer or file
        log.info(_loc.get("tool-write-meta"));
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer(conf);
        ser.setVerbose(verbose);
        // Existing metadata is added before the new metadata, so the new classes follow the
        // previously stored ones in the serializer.
        if (repos != null)
            ser.addMetaDatas(repos);
        Iterator itr = metas.iterator();
        while (itr.hasNext())
            ser.addMetaData((ClassMetaData) itr.next());

        // Exactly one of file and out is non-null, depending on which public overload was called.
        if (file == null) ser.serialize(out, true);
        else ser.serialize(file, false, true);
        return true;
    }
}
