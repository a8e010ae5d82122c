/*
 * Stand-in for the Spark XMPP client host (Spark is in no registry): only the members the plugin calls.
 */
package org.jivesoftware.spark;

import org.jivesoftware.MainWindow;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.spark.preference.PreferenceManager;

/** The host's registry of its parts, filled by the host's main. */
public final class SparkManager
{
    private static XMPPConnection s_Connection;
    private static final SessionManager s_Session = new SessionManager();
    private static PreferenceManager s_Prefs;
    private static MainWindow s_Window;

    private SparkManager() {}

    public static void setConnection(XMPPConnection conn) { s_Connection = conn; }

    public static XMPPConnection getConnection() { return s_Connection; }

    public static SessionManager getSessionManager() { return s_Session; }

    public static synchronized PreferenceManager getPreferenceManager()
    {
        if (s_Prefs == null)
            s_Prefs = new PreferenceManager();
        return s_Prefs;
    }

    public static synchronized MainWindow getMainWindow()
    {
        if (s_Window == null)
            s_Window = new MainWindow();
        return s_Window;
    }

    public static Workspace getWorkspace() { return getMainWindow().getWorkspace(); }
}
