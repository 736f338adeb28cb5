/*
 * Fetches ids by running a SQL statement built from a MessageFormat pattern, a sequence name and a
 * table name on a connection taken from the given DataSource. The sequence name comes from a
 * jdbc-sequence-name extension on the mapping or its nearest persistent superclass that has one,
 * else from the configured name. addSchema adds nothing to the schema group. main is a
 * command-line tool: it builds a configuration from the options, resolves each class argument to a
 * mapping and prints that class's next value.
 */
package kodo.jdbc.schema;

import com.belridex.conf.Configurations;
import com.belridex.meta.ClassArgParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import javax.sql.DataSource;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.MappingRepository;
import kodo.meta.JDOEntityResolver;
import kodo.util.FatalUserException;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Generates ids by selecting the next value of a database sequence.
 * The sequence name is taken from the class's
 * <code>jdbc-sequence-name</code> extension, falling back to the
 * configured sequence name.
 */
public class ClassSequenceFactory
    implements SequenceFactory {

    public static final String SEQUENCE_EXT = "jdbc-sequence-name";

	private static Localizer _loc =
		Localizer.forPackage(ClassSequenceFactory.class);

	/**
	 * Used only when neither the mapping nor any persistent superclass carries the extension.
	 */
	private String _seqName = "JDOSEQUENCE";
    private String _dual = "DUAL";
    /**
     * {0} is replaced by the sequence name and {1} by the table name; MessageFormat treats single
     * quotes in the pattern as quoting.
     */
    private String _format = "select {0}.NEXTVAL from {1}";

    public void addSchema (ClassMapping mapping, SchemaGroup group) {}

    public String getTableName (){
        return _dual;
    }

    public void setTableName (String name) {
       _dual = name;
    }

    public String getFormat (){
        return _format;
    }

    public void setFormat (String message) {
       _format = message;
    }

    public String getSequenceName (){
        return _seqName;
    }

    public void setSequenceName (String name) {
       _seqName = name;
    }

    /**
     * Synchronized, so concurrent calls on one instance run one after another.
     */
    public synchronized long getNext (ClassMapping mapping,
        DataSource conn) throws SQLException {

        // check for a "jdbc-sequence-name" extension on the mapping
        // or its persistent superclasses
        String seq = null;
        // Stops at the first mapping with the extension. A null mapping, as passed by main when no
        // classes are given, skips the loop and uses the configured name.
        while (seq == null && mapping != null) {
            seq = mapping.getStringExtension(SEQUENCE_EXT);
            mapping = mapping.getPCSuperclassMapping();
        }
        if (seq == null)
            seq = getSequenceName();

        // With the defaults and no extension, this gives "select JDOSEQUENCE.NEXTVAL from DUAL".
        String nextval = MessageFormat.format(getFormat(), seq, 
            getTableName());
        Connection conn2 = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Each call takes its own connection, which the finally block closes.
            conn2 = conn.getConnection();
            ps = conn2.prepareStatement(nextval);
            rs = ps.executeQuery();
            // Only the first column of the first row is read; an empty result becomes a
            // FatalUserException naming the SQL.
            if (rs.next())
                return rs.getLong(1);
            else
                throw new FatalUserException(_loc.get("invalid-seq-sql", 
                    nextval));
        } finally {
            // Close failures are ignored, so they cannot replace the returned value or an
            // exception thrown above.
            if (rs != null) {
                try { rs.close (); }
                catch (SQLException se) {}
            }
            if (ps != null) {
                try { ps.close (); }
                catch (SQLException se) {}
            }
            if (conn2 != null) {
                try { conn2.close (); }
                catch (SQLException se) {}
            }
        }
    }

    /**
     * Run this tool with the <code>-help</code> option for usage information.
     */
    public static void main(String[] args)
        throws SQLException {
        Options opts = new Options();
        // Options are taken out of the arguments; what is left is treated as class arguments.
        args = opts.setFromCmdLine(args);
        if (opts.containsKey("help") || opts.containsKey("-help")) {
            System.out.println(_loc.get("cls-seq-usage"));
            return;
        }

        JDBCConfiguration conf = new JDBCConfigurationImpl();
        try {
            Configurations.populateConfiguration(conf, opts);
            MappingRepository repos = conf.getMappingRepository();
            ClassSequenceFactory seq = new ClassSequenceFactory();
            ClassArgParser classes = new ClassArgParser();
            classes.setClassLoader(conf.getClassResolverInstance()
                .getClassLoader(ClassSequenceFactory.class, null));
            classes.setEntityResolver(new JDOEntityResolver());
            DataSource ds = conf.getDataSource2(null);
            Class[] cls;
            long num;
            for (int i = 0; i < args.length; i++) {
                // One argument can resolve to several classes, and each gets its own line of
                // output.
                cls = classes.parseClasses(args[i]);
                for (int j = 0; j < cls.length; j++) {
                    num = seq.getNext(repos.getMapping(cls[j], null, true), ds);
                    System.out.println(cls[j].getName() + ": " + num);
                }
            }
            // With no class arguments, the value of the configured default sequence is printed.
            if (args.length == 0)
                System.out.println(seq.getNext(null, ds));
        } finally {
            // Closes the configuration even when a lookup or query fails.
            conf.close();
        }
    }
}
