package examples.runtime;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;

/**
 * The JDO runtime as an application calls it: gets the factory of the
 * properties file named by the first argument, stores two books, and
 * queries and prints the books written after a year, newest first.
 */
public class RuntimeExample
{
    public static void main (String[] args)
        throws IOException
    {
        Properties props = new Properties ();
        // args[0] must name a readable properties file; with no arguments this throws.
        InputStream in = new FileInputStream (args[0]);
        try
        {
            props.load (in);
        }
        finally
        {
            in.close ();
        }

        PersistenceManagerFactory pmf = JDOHelper.
            getPersistenceManagerFactory (props);
        PersistenceManager pm = pmf.getPersistenceManager ();
        try
        {
            Transaction tx = pm.currentTransaction ();
            tx.begin ();
            pm.makePersistent (new Book ("Middlemarch", "George Eliot",
                1871));
            pm.makePersistent (new Book ("Ulysses", "James Joyce", 1922));
            // Committed before querying, so both books are stored when the query runs.
            tx.commit ();

            // The filter compares year with the parameter after, which is declared next as int.
            Query query = pm.newQuery (Book.class, "year > after");
            query.declareParameters ("int after");
            query.setOrdering ("year descending");
            // With 1800 both books pass, and Ulysses (1922) prints before Middlemarch (1871).
            Collection books = (Collection) query.execute
                (Integer.valueOf (1800));
            for (Iterator itr = books.iterator (); itr.hasNext ();)
                System.out.println (itr.next ());
            // Releases the query's results before the manager closes.
            query.closeAll ();
        }
        finally
        {
            // The manager closes before its factory, even after a failure.
            pm.close ();
            pmf.close ();
        }
    }
}
