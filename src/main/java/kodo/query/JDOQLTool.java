/*
 * Command-line tool that runs JDOQL queries through a persistence manager built from a set of
 * properties, and prints the results as text tables. main loads the properties from a file or a
 * classpath resource, overlays the command-line options, and hands the leftover arguments to
 * execute. execute dispatches to list or query, and the persistence manager is closed in a finally
 * block afterward. query passes the result collection to printResults, which splits it into
 * batches. Each instance becomes a table row whose columns are persistent field names and whose
 * cells come from public getters called through reflection.
 */
package kodo.query;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jdo.Extent;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import kodo.util.ImplHelper;

import serp.util.Options;

/**
 * <p>JDOQLTool offers a command line interface to executing JDOQL queries.</p>
 */
public class JDOQLTool {
    /**
     * Taken from a factory that is built anew from the constructor's properties; main calls close
     * in a finally block, so it is released even when a command throws.
     */
    private final PersistenceManager pm;
    /**
     * Maximum number of results per printed table; each batch gets its own header and column
     * widths, so widths can differ between batches.
     */
    private int batchSize = 10000;
    /**
     * Supplies the field names and persistent superclasses walked in getAllFieldNames.
     */
    private JDOImplHelper helper = ImplHelper.getJDOHelper();

    /**
     * Compared against the first argument in execute to choose a command.
     */
    private static String COMMAND_LIST = "list";
    private static String COMMAND_EXIT = "exit";
    private static String COMMAND_QUERY = "query";

    /**
     * Constructor.
     */
    public JDOQLTool(Properties props) {
        pm = JDOHelper.getPersistenceManagerFactory(props).
            getPersistenceManager();
    }

    /**
     * Print a report using STDOUT.
     */
    public static void println(String str) {
        System.out.println(str);
    }

    /**
     * Print the given collection.
     */
    public void printResults(Class cls, Collection result) {
        List batch = new LinkedList();
        Table table = new Table();
        // The total count is printed once, before any batch table.
        println(result.size() + " results");

        for (Iterator i = result.iterator(); i.hasNext();) {
            // A full batch is rendered and a fresh list and table are started, so the rows held in
            // memory stay bounded by batchSize; with 25000 results, tables of 10000, 10000 and
            // 5000 rows print.
            if (batch.size() == batchSize) {
                addBatch(batch, table);
                System.out.println(table);
                batch = new LinkedList();
                table = new Table();
            }

            batch.add(i.next());
        }

        // Flushes the final, possibly partial batch; with no results this prints a table with an
        // empty header and no rows.
        addBatch(batch, table);
        System.out.println(table);
    }
    
    /**
     * Adds a batch to be printed.
     */
    public void addBatch(List batch, Table table) {
        for (Iterator i = batch.iterator(); i.hasNext();) {
            // Each element must be a PersistenceCapable instance; any other result type raises
            // ClassCastException here.
            addResult((PersistenceCapable)i.next(), table);
        }
    }

    /**
     * Return the field names for all superclasses and the class itself.
     */
    private String[] getAllFieldNames(PersistenceCapable result) {
        List list = new ArrayList();
        Class clazz = result.getClass();
        // Walks from the concrete class up through its persistent superclasses, inserting each
        // class's names at the front so ancestors come first; Sub extends Base with Base fields
        // [a] and Sub fields [b] gives [class, a, b].
        while (clazz != null) {
            list.addAll(0, Arrays.asList(helper.getFieldNames(clazz)));
            clazz = helper.getPersistenceCapableSuperclass(clazz);
        }
        // The pseudo-field class resolves through getClass(), so the first column shows the
        // instance's simple class name.
        list.add(0, "class");
        return (String[])list.toArray(new String[0]);
    }

    /**
     * Add a result to the table.
     */
    public void addResult(PersistenceCapable result, Table table) {
        String[] fields = getAllFieldNames(result);
        String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++)
            values[i] = getField(result, fields[i]);
        table.addRow(fields, values);
    }

    /**
     * Lazily filled caches of Class objects used by getField and usage, each loaded through
     * classForName on first use.
     */
    static Class listClass,
        setClass,
        mapClass,
        numberClass,
        classClass,
        stringClass,
        jdoqlToolClass;

    /**
     * Return the field value associated with the given field name, or
     * [no getter] if that field does not have a public getter method.
     */
    private String getField(PersistenceCapable result, String field) {
        StateManager sm = null;
        Class clazz = result.getClass();
        try {
            // Builds a bean getter name by upper-casing the first letter, so name becomes getName;
            // getMethod finds only public methods, and a missing one lands in the catch.
            Method method =
                clazz.getMethod("get" + field.substring(0, 1).toUpperCase() +
                    field.substring(1), null);

            // prevent invocation of field values that may be very large in
            // any case
            Class returnType = method.getReturnType();
            // isAssignableFrom here matches List itself or any supertype of List, so a getter
            // declared to return Collection also prints [list] without being invoked.
            if (returnType.isAssignableFrom(listClass == null
                ? (listClass = classForName("java.util.List"))
                : listClass))
                return "[list]";
            if (returnType.isAssignableFrom(setClass == null
                ? (setClass = classForName("java.util.Set"))
                : setClass))
                return "[set]";
            if (returnType.isAssignableFrom(mapClass == null
                ? (mapClass = classForName("java.util.Map"))
                : mapClass))
                return "[map]";
            
            // Only primitives, Number and its subclasses, Class and String types (or types those
            // can be assigned to) are invoked. Any other type prints [object] without calling the
            // getter.
            if (returnType.isPrimitive() || (numberClass == null
                ? (numberClass = classForName("java.lang.Number"))
                : numberClass).isAssignableFrom(returnType)
                || returnType.isAssignableFrom(classClass == null
                ? (classClass = classForName("java.lang.Class"))
                : classClass) || returnType.isAssignableFrom(stringClass ==
                null ? (stringClass = classForName("java.lang.String"))
                : stringClass)) {
                // A null argument array means a no-argument call; any exception the getter throws
                // is reported as [no getter].
                Object value = method.invoke(result, null);
                if (value instanceof Class) {
                    // for class values, print just the classname, not the
                    // fully qualified name
                    String val = ((Class)value).getName();
                    // Keeps the text after the last dot, so a.b.Person becomes Person; a name
                    // without a dot gives lastIndexOf -1 and is kept whole.
                    val = val.substring(val.lastIndexOf('.') + 1);
                    value = val;
                }

                return (value == null) ? "[null]" : value.toString();
            }
            return "[object]";
        } catch (Exception e) {
            // Every failure, including a field name too short to capitalize or an exception from
            // the getter, collapses to this marker.
            return "[no getter]";
        }
    }
    
    /**
     * Return <code>args</code> but with the first element missing.
     */
    private static String[] clip(String[] args) {
        // Null or empty input yields an empty array rather than failing.
        if (args == null || args.length < 1)
            return new String[] { };
        String[] newArgs = new String[args.length - 1];
        for (int i = 1; i < args.length; i++)
            newArgs[i - 1] = args[i];
        return newArgs;
    }

    public void close() {
        pm.close();
    }
    
    public void execute(String[] args)
        throws Exception {
        // The first argument selects the command and the rest are passed on; an unrecognized
        // command prints usage.
        if (args[0].equals(COMMAND_LIST))
            list(clip(args));
        else if (args[0].equals(COMMAND_QUERY))
            query(clip(args));
        else
            usage();
    }
    
    private void list(String[] args) {
        // Copies the registered persistence-capable classes into a HashSet, so the print order is
        // not defined.
        Collection classes =
            new HashSet(ImplHelper.getJDOHelper().getRegisteredClasses());
        for (Iterator i = classes.iterator(); i.hasNext();)
            println(i.next().toString());
    }
    
    private void query(String[] args)
        throws ClassNotFoundException {
        // Positional arguments are the class name, then an optional filter, includeSubclasses and
        // ordering; missing ones become empty strings and are skipped below.
        String className = args[0];
        String filter = args.length > 1 ? args[1] : "";
        String subclasses = args.length > 2 ? args[2] : "";
        String order = args.length > 3 ? args[3] : "";
        Class clazz = Class.forName(className);
        
        // new Boolean(String) is true only for "true" ignoring case, so an omitted or any other
        // value excludes subclasses.
        Extent extent = pm.getExtent(clazz, new Boolean(subclasses));
        Query query = pm.newQuery();
        query.setCandidates(extent);
        query.setClass(clazz);
        
        try {
            if (filter.length() > 0)
                query.setFilter(filter);
            
            if (order.length() > 0)
                query.setOrdering(order);
        
            Collection results = (Collection)query.execute();
            printResults(clazz, results);
        } finally {
            // Both are closed even when parsing or execution throws, releasing any open result
            // iterators.
            query.closeAll();
            extent.closeAll();
        }
    }
    
    public void interactive() {
    }
    
    private static void usage() {
        println("Usage: ");
        println(" java " +
            (jdoqlToolClass == null ? (jdoqlToolClass =
            classForName("kodo.query.JDOQLTool")) : jdoqlToolClass).getName() +
            " -properties <properties> list"); 
        println(" java " +
            (jdoqlToolClass == null ? (jdoqlToolClass =
            classForName("kodo.query.JDOQLTool")) : jdoqlToolClass).getName() +
            " -properties <properties> query <class>" +
            " [filter] [includeSubclasses] [order]"); 
    }

    public static void main(String[] args)
        throws Exception {

        if (args.length == 0) {
            usage();
            return;
        }

        // Use Options to process command line arguments
        Options opts = new Options();
        // The returned array replaces args, and it is what execute later receives as the command.
        args = opts.setFromCmdLine(args);

        // The only required property is properties, it contains all the
        // information needed to set things up
        Properties props = new Properties();
        String propsName = opts.getProperty("properties");
        
        // Read the properties from a file, or else from a resource
        // of the same name
        try {
            // A missing or unreadable file throws IOException, which falls back to a classpath
            // resource of the same name.
            InputStream in = new FileInputStream(propsName);
            props.load(in);
        } catch (IOException ioe) {
            InputStream in = (jdoqlToolClass == null ? (jdoqlToolClass =
                classForName("kodo.query.JDOQLTool")) : jdoqlToolClass).
                getClassLoader().getResourceAsStream(propsName);
            if (in == null) {
                System.err.println("Error: no properties data could be found " +
                    "in the file / resource named '" + propsName + "'");
                return;
            }
            
            props.load(in);
        }
        
        // Override any properties in the properties data with those set
        // from the command line
        props.putAll(opts);

        // Run the application
        JDOQLTool jdoql = new JDOQLTool(props);
        try {
            if (args != null)
                jdoql.execute(args);
            else
                jdoql.interactive();
        } finally {
            jdoql.close();
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the lazy
     * caches can be filled inside expressions.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * <p>Table representation used internally by {@link JDOQLTool}.</p>
     */
    private class Table {
    	/**
    	 * Each row is a map from column name to cell text, so a row can lack columns that other
    	 * rows have.
    	 */
    	private List rows = new ArrayList();
    	/**
    	 * Union of all column names seen so far, in first-seen order.
    	 */
    	private String[] header = new String[0];

    	/**
    	 * Adds a row to the table.
    	 */
    	public void addRow(String[] columns, String[] values) {
    	    // A row with column names not yet in the header adds its new names after the existing
    	    // ones, skipping duplicates.
    	    if (!Arrays.asList(header).containsAll(Arrays.asList(columns))) {
                List reheader = new ArrayList();
        	    for (int i = 0; i < header.length; i++)
        	        reheader.add(header[i]);
        	    
        	    for (int i = 0; i < columns.length; i++)
        	        if (reheader.indexOf(columns[i]) == -1)
        	            reheader.add(columns[i]);

                header = (String[])reheader.toArray(new String[0]);
    	    }
    	    
    	    Map map = new HashMap();
    	    for (int i = 0; i < columns.length; i++)
    	        map.put(columns[i], values[i]);
    	    rows.add(map);
    	}
    	
    	/**
    	 * Returns the column width for the given column.
    	 */
    	private int getColumnWidth(String column) {
    	    // Width is the longer of the column name and the longest value stored under it across
    	    // all rows; a header class with value Person gives 6.
    	    int max = column.length();
    	    for (Iterator i = rows.iterator(); i.hasNext();) {
        		Map map = (Map)i.next();
        		String value = (String)map.get(column);
        		if (value != null && value.length() > max)
        		    max = value.length();
    	    }

    	    return max;
    	}
    	
    	public String toString() {
    	    String delimiter = " | ";
    	    int[] width = new int[header.length];
    	    StringBuffer buf = new StringBuffer();
    	    String nl = System.getProperty("line.separator");
    	    for (int i = 0; i < header.length; i++) {
    	        width[i] = getColumnWidth(header[i]);
    	        buf.append(pad(header[i], width[i])).append(delimiter);  
    	    }
    	    
    	    // Measured after the header, so the underline of = signs spans the header including
    	    // its trailing delimiters.
    	    int totalWidth = buf.length();
    	    buf.append(nl);
    	    buf.append(pad("", totalWidth, "="));
    	    buf.append(nl);
    	    for (Iterator i = rows.iterator(); i.hasNext();) {
        		Map row = (Map)i.next();
        		for (int j = 0; j < header.length; j++) {
        		    String val = (String)row.get(header[j]);
        		    // A row from a class lacking this column shows [n/a].
        		    if (val == null)
        		        val = "[n/a]";
        		    buf.append(pad(val, width[j])).append(delimiter);
        		}
        		buf.append(nl);
    	    }

    	    return buf.toString(); 
    	}
        
    	private String pad(String str, int len) {
    	    return pad(str, len, " ");
    	}
    	
        private String pad(String str, int len, String pad) {
    	    if (str == null)
    	        str = "";
    	    StringBuffer buf = new StringBuffer(str);
    	    // Appends until at least len characters; strings that are already longer are returned
    	    // unchanged, never truncated.
    	    while (buf.length() < len)
    	        buf.append(pad);
    	    return buf.toString();
    	}
    }
}
