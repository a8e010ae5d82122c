/*
 * Stand-in for the Spark XMPP client host (Spark is in no registry): only the members the plugin calls,
 * and a main that plays the host's part: connect, log in, discover, load the plugin named in plugin.xml,
 * show the window.
 */
package org.jivesoftware;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.plugin.Plugin;
import org.jivesoftware.spark.util.log.Log;

public final class Spark
{
    private static File s_UserHome = new File(System.getProperty("user.home"), ".spark-standin");

    private Spark() {}

    /** The user's own folder (set per user by main). */
    public static String getSparkUserHome()
    {
        s_UserHome.mkdirs();
        return s_UserHome.getAbsolutePath();
    }

    public static File getLogDirectory()
    {
        File dir = new File(getSparkUserHome(), "logs");
        dir.mkdirs();
        return dir;
    }

    /** Connects over TLS and logs in, as the host does before any plugin starts. */
    public static XMPPConnection login(String host, int port, String domain, String user, String password)
        throws XMPPException, InterruptedException
    {
        ConnectionConfiguration config = new ConnectionConfiguration(host, port, domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPConnection conn = new XMPPConnection(config);
        conn.connect();
        // Smack 3.2.1 falls back to non-SASL auth when login comes before the SASL mechanisms
        for (int i = 0; i < 100 && !conn.getSASLAuthentication().hasNonAnonymousAuthentication(); i++)
            Thread.sleep(50);
        conn.login(user, password, "Spark");
        return conn;
    }

    /** Reads the plugin class from plugin.xml on the classpath, creates it and initializes it. */
    public static Plugin loadPlugin() throws Exception
    {
        InputStream in = Spark.class.getClassLoader().getResourceAsStream("plugin.xml");
        if (in == null)
            throw new IllegalStateException("plugin.xml not found on the classpath");
        Document doc = new SAXReader().read(in);
        String className = doc.getRootElement().elementTextTrim("class");
        Plugin plugin = (Plugin) Class.forName(className).newInstance();
        Log.debug("Loading plugin " + className);
        plugin.initialize();
        return plugin;
    }

    /**
     * Starts the host: server host, port, XMPP domain, user and password.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 5)
        {
            System.err.println("usage: Spark <host> <port> <domain> <user> <password>");
            System.exit(2);
        }
        String user = args[3];
        s_UserHome = new File(System.getProperty("spark.home",
                new File(System.getProperty("user.home"), ".spark-standin").getPath()), user);
        final XMPPConnection conn = login(args[0], Integer.parseInt(args[1]), args[2], user, args[4]);
        Log.debug("Logged in as " + conn.getUser());
        SparkManager.setConnection(conn);
        SparkManager.getSessionManager().discover(conn);
        Iterator<DiscoverItems.Item> it = SparkManager.getSessionManager().getDiscoveredItems().getItems();
        while (it.hasNext())
        {
            DiscoverItems.Item item = it.next();
            Log.debug("Discovered " + item.getEntityID() + " : " + item.getName());
        }

        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                final MainWindow window = SparkManager.getMainWindow();
                window.setTitle("Spark - " + conn.getUser());
                window.setStatus("Logged in as " + conn.getUser());
                window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                try
                {
                    final Plugin plugin = loadPlugin();
                    window.addWindowListener(new WindowAdapter()
                    {
                        public void windowClosing(WindowEvent e)
                        {
                            if (plugin.canShutDown())
                                plugin.shutdown();
                            conn.disconnect();
                            window.dispose();
                            System.exit(0);
                        }
                    });
                }
                catch (Exception e)
                {
                    Log.error("Unable to load the plugin", e);
                }
                window.setVisible(true);
            }
        });
    }
}
