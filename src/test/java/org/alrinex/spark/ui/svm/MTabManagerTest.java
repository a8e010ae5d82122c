/*
 * Drives MTabManager's market tab through wallet login and logout. A VscState put into the plugin
 * by reflection lets the test flip the logged-in flag. Each step queues a transition number, runs
 * makeTransition, and checks that the current state and the login pane stay in front. The market
 * selector, found by a component-tree search, is disabled before login, enabled with the recorded
 * market listed after transition 1, and disabled again after transition 5.
 */
package org.alrinex.spark.ui.svm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.junit.Test;

public class MTabManagerTest {

    @Test
    public void marketTabFollowsWalletLoginAndLogout() throws Exception {
        WalletClient plugin = new WalletClient();
        VscState state = new VscState();
        Field stateField = WalletClient.class.getDeclaredField("m_StateData");
        stateField.setAccessible(true);
        // The plugin's state field is private, so it is set by reflection to keep a handle the
        // test can change between transitions.
        stateField.set(plugin, state);

        // Discovery at start-up shows the market list, inert before wallet login
        MTabManager mtm = new MTabManager(plugin);
        // One discovered market address is recorded before any wallet login.
        mtm.getLoginPane().recordSVMList(new ArrayList<String>(Arrays.asList("market@example.com")));
        // An empty task run with invokeAndWait returns only after the work already queued on the
        // Swing event thread has run, so the checks below see that work done.
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        assertEquals(1, mtm.getCurrentState());
        assertFalse(selector(mtm).isEnabled());

        // Wallet login (OFSListener): M1 enables the list
        state.setLoggedIn(true);
        // The transition is queued first and only takes effect when makeTransition runs.
        mtm.queueTransition(new Integer(1));
        mtm.makeTransition();
        assertEquals(1, mtm.getCurrentState());
        // The login pane stays the tab's first child both after login and after logout.
        assertSame(mtm.getLoginPane(), mtm.getComponent(0));
        JComboBox<?> list = selector(mtm);
        assertTrue(list.isEnabled());
        assertEquals("market@example.com", list.getItemAt(0));

        // Wallet logout (WalletClient.doLogout): M5 returns to the start
        state.setLoggedIn(false);
        mtm.queueTransition(new Integer(5));
        mtm.makeTransition();
        assertEquals(5, mtm.getCurrentState());
        assertSame(mtm.getLoginPane(), mtm.getComponent(0));
        assertFalse(selector(mtm).isEnabled());
    }

    /** @return the market selector shown in the tab, or null if none is shown */
    private static JComboBox<?> selector(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JComboBox)
                return (JComboBox<?>) child;
            if (child instanceof Container) {
                JComboBox<?> found = selector((Container) child);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
