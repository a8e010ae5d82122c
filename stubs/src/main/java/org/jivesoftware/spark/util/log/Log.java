/*
 * Stand-in for the Spark XMPP client host (Spark is in no registry): only the members the plugin calls.
 */
package org.jivesoftware.spark.util.log;

/** The host's log: lines go to standard error. */
public final class Log
{
    private Log() {}

    /**
     * Spark also writes its log to files; this stub never does.
     */
    public static void error(String msg) { System.err.println("ERROR " + msg); }

    public static void error(String msg, Throwable t)
    {
        System.err.println("ERROR " + msg);
        if (t != null)
            t.printStackTrace();
    }

    public static void warning(String msg) { System.err.println("WARN " + msg); }

    public static void debug(String msg) { System.err.println("DEBUG " + msg); }
}
