/*
 * Stand-in for the Spark XMPP client host (Spark is in no registry): only the members the plugin calls.
 */
package org.jivesoftware.spark.preference;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.jivesoftware.spark.SparkManager;

/**
 * Keeps the preferences by namespace; each is shown by the Preferences menu item of the main window.
 * OK calls isDataValid() then commit(), else shows getErrorMessage(), as the host does.
 */
public class PreferenceManager
{
    private final Map<String, Preference> m_Prefs = new LinkedHashMap<String, Preference>();

    public void addPreference(final Preference pref)
    {
        m_Prefs.put(pref.getNamespace(), pref);
        SparkManager.getMainWindow().addPreferenceItem(pref);
    }

    public Preference getPreference(String namespace)
    {
        return m_Prefs.get(namespace);
    }

    /** Shows the dialog of one preference; true when it was committed. */
    public static boolean showDialog(Preference pref)
    {
        pref.load();
        while (true)
        {
            int choice = JOptionPane.showConfirmDialog(SparkManager.getMainWindow(), pref.getGUI(),
                    pref.getTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, pref.getIcon());
            if (choice != JOptionPane.OK_OPTION)
                return false;
            if (pref.isDataValid())
            {
                pref.commit();
                return true;
            }
            JOptionPane.showMessageDialog(SparkManager.getMainWindow(), pref.getErrorMessage(),
                    pref.getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }
}
