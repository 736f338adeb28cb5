package com.belridex.manage;

import com.belridex.conf.Configuration;
import com.belridex.conf.ConfigurationImpl;
import com.belridex.conf.Configurations;

import java.io.IOException;

import serp.util.Localizer;
import serp.util.Options;

/**
 * <p>Makes a "client side" Manager instance available using the Swing-based Stat
 * Manager user interface. The user interface is updated in realtime with values
 * from Managers in a separate JVM.</p>
 *
 * <p>A remote management tool is started as so:</p>
 *
 * <p>java <a href="RemoteManagementTool.html">com.belridex.manage.RemoteManagementTool</a> -h<i>host</i> -p<i>
 * <i>port</i></p>
 *
 * <p><i>host</i> is the host name of the machine hosting the
 * {@link Manager} instance.</p>
 *
 * <p><i>port</i> is the port to use. If you leave this parameter out, the default
 * is 1234.</p>
 *
 * <p>For more information, see {@link ManagerServer}.</p>
 */
public class RemoteManagementTool
{
    private static Localizer _loc =
        Localizer.forPackage(RemoteManagementTool.class);

    public static void main (String[] args)
        throws IOException
    {
        Options opts = new Options ();
        // Recognised options are read into opts, and the remaining arguments are returned.
        args = opts.setFromCmdLine (args);

        if (opts.containsKey ("help") || opts.containsKey ("-help")) {
            System.out.println (_loc.get ("remote-management-tool-usage"));
            return;
        }

        // The long or short name may be used, so -host and -h both work. Defaults are localhost
        // and port 1234.
        String host = opts.removeProperty ("host", "h", "localhost");
        int port = opts.removeIntProperty ("port", "p", 1234);

        Configuration conf = new ConfigurationImpl ();
        try {
            Configurations.populateConfiguration (conf, opts);
            Manager managerInstance = new Manager ();
            conf.getLog ("com.belridex.Manage")
                .info (_loc.get("client-attempt-connect", host,
                    new Integer(port).toString()));
            ManagerClient managerClient =
                new ManagerClientImpl (managerInstance, host, port);

            // start the client
            managerClient.startConfiguration ();
            // setConfiguration is called between startConfiguration and endConfiguration,
            // following the Configurable order.
            managerClient.setConfiguration (conf);
            managerClient.endConfiguration ();

            // The client and the UI each run on their own thread, so main returns as soon as both
            // have started.
            new Thread (managerClient).start ();

            // start the UI
            ManagerUI managerUI = new ManagerUIImpl ();
            managerUI.setManagerInstance (managerInstance);

            managerUI.startConfiguration ();
            managerUI.setConfiguration (conf);
            managerUI.endConfiguration ();

            new Thread (managerUI).start ();
        } finally {
            // This runs once both threads have been started, not when they finish.
            conf.close ();
        }
    }
}
