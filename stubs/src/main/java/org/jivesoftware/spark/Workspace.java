/*
 * Stand-in for the Spark XMPP client host (Spark is in no registry): only the members the plugin calls.
 */
package org.jivesoftware.spark;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jivesoftware.spark.component.tabbedPane.SparkTabbedPane;

/** The host's workspace: the tabbed pane the plugins add their tabs to. */
public class Workspace extends JPanel
{
    private final SparkTabbedPane m_Pane = new SparkTabbedPane();

    public Workspace()
    {
        super(new BorderLayout());
        add(m_Pane, BorderLayout.CENTER);
    }

    public SparkTabbedPane getWorkspacePane() { return m_Pane; }
}
