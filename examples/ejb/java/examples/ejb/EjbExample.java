package examples.ejb;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.ejb.ObjectNotFoundException;
import javax.ejb.embeddable.EJBContainer;
import javax.transaction.TransactionManager;

import kodo.conf.JDOConfigurationImpl;
import kodo.enhance.TestModel;

import org.apache.openejb.OpenEJB;

/**
 * Runs the item entity bean (META-INF/ejb-jar.xml) in the embedded EJB
 * container, over a flat-file store whose factory joins the container's
 * transactions.
 */
public class EjbExample
{
    public static final String MODEL = "examples.ejb.model";
    public static final String[] CLASSES = new String[]{ MODEL + ".Item" };

    /**
     * The container's properties: the module ejb of the bean classes and
     * META-INF/ejb-jar.xml, and the resource jdoPMF that
     * {@link PMFResource} makes over the store in <code>dir</code>.
     */
    public static Properties properties (File dir)
        throws Exception
    {
        Properties props = new Properties ();
        // The module is the directory or jar that holds ItemBean's classes.
        File module = new File (ItemBean.class.getProtectionDomain ().
            getCodeSource ().getLocation ().toURI ());
        props.put (EJBContainer.MODULES, module);
        // the module's name in java:global, not its directory's
        props.setProperty (module.getName () + ".moduleId", "ejb");
        // The container builds this resource by calling PMFResource.create, passing the Directory
        // property given below.
        props.setProperty ("jdoPMF", "new://Resource?type="
            + "javax.jdo.PersistenceManagerFactory&class-name="
            + PMFResource.class.getName () + "&factory-name=create"
            + "&constructor=Directory");
        props.setProperty ("jdoPMF.Directory", dir.getPath ());
        return props;
    }

    /**
     * Start the container over the enhanced model of <code>model</code>,
     * create two items, find them by key, change one in a committed and one
     * in a rolled-back transaction, find by query, remove one and print
     * what is seen to <code>out</code>.
     */
    public static void run (ClassLoader model, Properties props,
        PrintStream out)
        throws Exception
    {
        ClassLoader ctx = Thread.currentThread ().getContextClassLoader ();
        // The enhanced model's loader becomes the context loader, so the container and ItemBean's
        // Class.forName find the enhanced Item. The finally block closes the container first, then
        // restores the old loader even on failure.
        Thread.currentThread ().setContextClassLoader (model);
        EJBContainer container = EJBContainer.createEJBContainer (props);
        try
        {
            ItemHome home = (ItemHome) container.getContext ().lookup
                ("java:global/ejb/ItemBean!" + ItemHome.class.getName ());
            Object bolts = home.create ("bolts", 10).getPrimaryKey ();
            Object nuts = home.create ("nuts", 20).getPrimaryKey ();
            out.println ("created: " + bolts + ", " + nuts);
            ItemLocal b = home.findByPrimaryKey (bolts);
            ItemLocal n = home.findByPrimaryKey (nuts);
            out.println ("found by key: " + b.getName () + " "
                + b.getCount () + ", " + n.getName () + " " + n.getCount ());

            // No transaction is begun here, so this change is expected to stay. The next one is
            // undone by the rollback.
            b.setCount (11);
            TransactionManager tm = OpenEJB.getTransactionManager ();
            tm.begin ();
            n.setCount (21);
            tm.rollback ();
            out.println ("committed: bolts " + b.getCount ()
                + ", rolled back: nuts " + n.getCount ());

            // After the rollback nuts is back at 20 and bolts is at 11, so only nuts should be
            // listed.
            Collection found = home.findByQuery ("count > 15");
            out.print ("count > 15:");
            for (Iterator i = found.iterator (); i.hasNext ();)
                out.print (" " + ((ItemLocal) i.next ()).getName ());
            out.println ();

            b.remove ();
            try
            {
                // Finding a removed item is expected to throw ObjectNotFoundException.
                home.findByPrimaryKey (bolts);
                out.println ("removed bolts still found");
            }
            catch (ObjectNotFoundException onfe)
            {
                out.println ("removed bolts: " + onfe);
            }
        }
        finally
        {
            container.close ();
            Thread.currentThread ().setContextClassLoader (ctx);
        }
    }

    /**
     * Usage: EjbExample [store dir]. The model is first compiled and
     * enhanced as the tests do it (TestModel); unlicensed, the enhancer
     * stops at the licence check.
     */
    public static void main (String[] args)
        throws Exception
    {
        File dir = (args.length > 0) ? new File (args[0])
            : Files.createTempDirectory ("ejb-store").toFile ();
        // Creates the given store directory if it does not exist.
        dir.mkdirs ();
        ClassLoader model = TestModel.enhance (new JDOConfigurationImpl (),
            MODEL, CLASSES);
        run (model, properties (dir), System.out);
    }
}
