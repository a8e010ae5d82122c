/*
 * Stand-in for the Spark XMPP client host (Spark is in no registry): only the members the plugin calls.
 */
package org.jivesoftware;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.jivesoftware.spark.Workspace;
import org.jivesoftware.spark.preference.Preference;
import org.jivesoftware.spark.preference.PreferenceManager;

/** The host's main window: a menu bar with "Spark" and "Help" menus, the workspace and a status line. */
public class MainWindow extends JFrame
{
    private final Workspace m_Workspace = new Workspace();
    private final JMenu m_SparkMenu = new JMenu("Spark");
    private final JMenu m_HelpMenu = new JMenu("Help");
    private final JLabel m_Status = new JLabel(" ");

    public MainWindow()
    {
        super("Spark");
        JMenuBar bar = new JMenuBar();
        bar.add(m_SparkMenu);
        bar.add(m_HelpMenu);
        setJMenuBar(bar);
        getContentPane().add(m_Workspace, BorderLayout.CENTER);
        getContentPane().add(m_Status, BorderLayout.SOUTH);
        setSize(900, 700);
    }

    public Workspace getWorkspace() { return m_Workspace; }

    public void setStatus(String text) { m_Status.setText(text); }

    public JMenu getMenuByName(String name)
    {
        JMenuBar bar = getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
        {
            JMenu menu = bar.getMenu(i);
            if (menu != null && name.equals(menu.getText()))
                return menu;
        }
        return null;
    }

    /** Adds a "Preferences: title" item to the Spark menu that shows the preference's dialog. */
    public void addPreferenceItem(final Preference pref)
    {
        JMenuItem item = new JMenuItem("Preferences: " + pref.getTitle());
        item.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                PreferenceManager.showDialog(pref);
            }
        });
        m_SparkMenu.add(item);
    }
}
