/*
 * Stand-in for the Spark XMPP client host (Spark is in no registry): only the members the plugin calls.
 */
package org.jivesoftware.spark.plugin;

/** A plugin the host creates by its class name from plugin.xml. */
public interface Plugin
{
    void initialize();

    void shutdown();

    boolean canShutDown();

    void uninstall();
}
