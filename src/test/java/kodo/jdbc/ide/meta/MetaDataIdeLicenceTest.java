/*
 * Starts MetaDataIde without a licence on a thread of its own, so the test thread can look for the
 * error dialog while startup is still running. The test passes when that dialog's text mentions
 * LicenseException and the manager ends uninitialized. It borrows dialog and find from
 * MetaDataIdeTest.
 */
package kodo.jdbc.ide.meta;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.belridex.ide.Ide;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import kodo.enhance.TestModel;
import org.junit.Test;

/**
 * The workbench without a licence: a JVM of its own, as a JVM starts one
 * workbench.
 */
public class MetaDataIdeLicenceTest
{
    @Test
    public void testUnlicensedStartStops ()
        throws Exception
    {
        String dir = TestModel.tempDir ("unlicensed").getPath ();
        Thread start = new Thread (() -> MetaDataIde.main (new String[]{
            "-ideDir", dir }));
        start.start ();
        JDialog error = MetaDataIdeTest.dialog (JTextComponent.class);
        try
        {
            assertNotNull (MetaDataIdeTest.find (error, JTextComponent.class,
                c -> ((JTextComponent) c).getText ().contains
                ("LicenseException")));
        }
        finally
        {
            SwingUtilities.invokeAndWait (() -> {
                // the manager's listener would exit the JVM on close
                Ide.getManager ().getFrame ().removeWindowListener
                    (Ide.getManager ());
                error.dispose ();
            });
            // Gives main up to 30 seconds to return once the dialog is gone, before every
            // remaining window is disposed.
            start.join (30000);
            SwingUtilities.invokeAndWait (() -> {
                for (Window w : Window.getWindows ())
                    w.dispose ();
            });
        }
        assertFalse (Ide.getManager ().isInitialized ());
    }
}
