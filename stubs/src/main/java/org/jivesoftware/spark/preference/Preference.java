/*
 * Stand-in for the Spark XMPP client host (Spark is in no registry): only the members the plugin calls.
 */
package org.jivesoftware.spark.preference;

import javax.swing.Icon;
import javax.swing.JComponent;

/** A page of the host's Preferences dialog. */
public interface Preference
{
    String getTitle();

    Icon getIcon();

    String getTooltip();

    String getListName();

    String getNamespace();

    JComponent getGUI();

    void load();

    void commit();

    boolean isDataValid();

    String getErrorMessage();

    Object getData();

    void shutdown();
}
