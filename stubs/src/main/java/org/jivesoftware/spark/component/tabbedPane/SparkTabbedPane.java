/*
 * Stand-in for the Spark XMPP client host (Spark is in no registry): only the members the plugin calls.
 */
package org.jivesoftware.spark.component.tabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** The workspace's tabbed pane: a panel around a JTabbedPane. */
public class SparkTabbedPane extends JPanel
{
    private final JTabbedPane m_Tabs = new JTabbedPane();

    public SparkTabbedPane()
    {
        super(new BorderLayout());
        add(m_Tabs, BorderLayout.CENTER);
    }

    public void addTab(String title, Icon icon, Component component, String tip)
    {
        m_Tabs.addTab(title, icon, component, tip);
    }

    public int indexOfComponent(Component component) { return m_Tabs.indexOfComponent(component); }

    public void setSelectedIndex(int index) { m_Tabs.setSelectedIndex(index); }

    public int getSelectedIndex() { return m_Tabs.getSelectedIndex(); }

    public void removeTabAt(int index) { m_Tabs.removeTabAt(index); }

    public void setIconAt(int index, Icon icon) { m_Tabs.setIconAt(index, icon); }

    public void setTitleAt(int index, String title) { m_Tabs.setTitleAt(index, title); }

    public String getTitleAt(int index) { return m_Tabs.getTitleAt(index); }

    public int getTabCount() { return m_Tabs.getTabCount(); }
}
