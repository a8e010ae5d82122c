/*
 * Tests VSPreferences against a temporary user home. Values set through its PreferencesUI panel
 * and committed are read back from the same instance and from a fresh instance loaded afterwards,
 * and a properties file is left in that home. A value out of range fails validation, and
 * committing then keeps the earlier value. Panel fields are found by walking the component tree
 * for a text field with a given tooltip.
 */
package org.alrinex.spark.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JTextField;

import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.WalletClient;
import org.jivesoftware.Spark;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VSPreferencesTest {

    @Rule
    public TemporaryFolder m_Home = new TemporaryFolder();

    /**
     * Builds a plugin whose preferences land in the temporary folder. It does this by writing
     * Spark's private static home field through reflection and by giving the plugin a price cache,
     * which the preferences' currency value draws on.
     */
    private WalletClient plugin() throws Exception {
        Field home = Spark.class.getDeclaredField("s_UserHome");
        home.setAccessible(true);
        // The field is static, so the target is null, and the change outlives this call.
        home.set(null, m_Home.getRoot());
        WalletClient plugin = new WalletClient();
        Field prices = WalletClient.class.getDeclaredField("m_PricingModule");
        prices.setAccessible(true);
        prices.set(plugin, new AssetPriceCache(plugin));
        return plugin;
    }

    @Test
    public void committedValuesAreReadBackAndPersist() throws Exception {
        WalletClient plugin = plugin();
        VSPreferences prefs = new VSPreferences(plugin);
        prefs.load();
        // The cast relies on getGUI returning the PreferencesUI panel that the setters below fill.
        PreferencesUI ui = (PreferencesUI) prefs.getGUI();
        ui.setTokenLotSize("120");
        ui.setTimeout("30");
        ui.setInactivity("15");
        ui.setAutoHousekeeping("true");
        assertTrue(prefs.isDataValid());
        prefs.commit();
        assertEquals(120, prefs.getTokenLotSize());
        assertEquals(30, prefs.getTimeout());
        assertEquals(15, prefs.getInactivity());
        assertEquals("GAU", prefs.getValueCurrency()); // the code of "GAU - grams of gold"
        // Housekeeping switches automation off through the panel alone
        ui.setAutoHousekeeping("false");
        // The false comes straight from the panel without a commit. That is why the fresh instance
        // loaded below still reads the committed true.
        assertFalse(prefs.getAutoHousekeeping());

        // A second instance over the same plugin and home reads the committed values back from
        // disk, not from the first instance.
        VSPreferences again = new VSPreferences(plugin);
        again.load();
        assertEquals(120, again.getTokenLotSize());
        assertEquals(30, again.getTimeout());
        assertEquals(15, again.getInactivity());
        assertTrue(again.getAutoHousekeeping());
        // The file name is the preferences' namespace plus ".properties", placed at the root of
        // the temporary home.
        assertTrue(new File(m_Home.getRoot(), prefs.getNamespace() + ".properties").exists());
    }

    @Test
    public void outOfRangeInputIsRefused() throws Exception {
        VSPreferences prefs = new VSPreferences(plugin());
        prefs.load();
        // The field is located by its tooltip, since the panel exposes no setter for a raw text.
        field(prefs.getGUI(), "the number of tokens you want to buy at one time").setText("300");
        assertFalse(prefs.isDataValid());
        prefs.commit();
        // 50 is what a fresh home loads with, so the refused 300 never replaced it.
        assertEquals(50, prefs.getTokenLotSize());
    }

    /** @return the text field of the panel with the given tooltip */
    private static JTextField field(Container c, String tip) {
        // The search is depth first in component order and stops at the first text field whose
        // tooltip matches exactly.
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField && tip.equals(((JTextField) child).getToolTipText())) {
                return (JTextField) child;
            }
            // Every Swing component is a Container, so this also descends into non-matching text
            // fields, which usually have no children.
            if (child instanceof Container) {
                JTextField found = field((Container) child, tip);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null means no match in this subtree, which lets the caller go on to the next sibling.
        return null;
    }
}
