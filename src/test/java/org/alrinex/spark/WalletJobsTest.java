/*
 * Session and wallet lifecycle tests that drive the plugin inside the Spark host against a test
 * server. Each test starts from the shared PluginHarness, brings the wallet to the state it needs
 * with loggedIn, loggedOut or createWallet, and then works the UI through menus, fills and clicks.
 * Results are checked in the shown text, in the plugin's state objects, and in the server console.
 * A wallet credential array holds the JID, PIN, first phrase and passphrase, in that order.
 */
package org.alrinex.spark;

import static org.alrinex.spark.PluginHarness.click;
import static org.alrinex.spark.PluginHarness.dialog;
import static org.alrinex.spark.PluginHarness.fill;
import static org.alrinex.spark.PluginHarness.frame;
import static org.alrinex.spark.PluginHarness.menu;
import static org.alrinex.spark.PluginHarness.text;
import static org.alrinex.spark.PluginHarness.untilShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.alrinex.spark.ui.wallet.WTabManager;
import org.alrinex.stubs.server.Console;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.component.tabbedPane.SparkTabbedPane;
import org.junit.Before;
import org.junit.Test;

/** The session and wallet-lifecycle jobs against the server stand-in. */
public class WalletJobsTest
{
    private PluginHarness h;
    private WTabManager tm;

    @Before
    public void setUp() throws Exception
    {
        h = PluginHarness.get();
        tm = h.wallet();
    }

    /** The host loads the plugin from plugin.xml; its tabs, menus, login pane and prices. */
    @Test
    public void startShowsTabsMenusLoginPaneAndFetchesPrices() throws Exception
    {
        // Starts from the login screen so that the tab and pane checks see the logged-out state.
        h.loggedOut();
        SparkTabbedPane tabs = SparkManager.getWorkspace().getWorkspacePane();
        assertEquals(3, tabs.getTabCount());
        assertTrue(tabs.getTitleAt(0).startsWith("Wallet"));
        assertEquals("Exchanges", tabs.getTitleAt(1));
        assertEquals("Marketplaces", tabs.getTitleAt(2));
        assertTrue(text(tm).contains("Enter your PIN"));
        assertTrue(SparkManager.getMainWindow().getMenuByName("Wallet").getItemCount() > 10);
        // The price fetched at start is the server's USD price.
        assertEquals(Double.valueOf(75.0), h.m_Plugin.getPricingModule().getCurrPrice("USD"));
    }

    /** A new wallet through the creation panes; its data is shown, and the stand-in keeps it. */
    @Test
    public void createWallet() throws Exception
    {
        h.loggedOut();
        String[] w = h.createWallet("bob");
        // The JID is the given name, then a number, then the wallet domain.
        assertTrue(w[0], w[0].matches("bob-\\d+@wallet\\.test"));
        String shown = text(tm);
        // The creation result pane shows the PIN and both phrases.
        assertTrue(shown.contains("246810") && shown.contains("LongPhrase1") && shown.contains("pass-phrase1"));
        click(tm, "Acknowledged");
        untilShows(tm, "Enter your wallet ID");
        assertTrue(console("wallets").contains(w[0] + "  active"));
    }

    /** Logging in shows the wallet overview and the gateway status. */
    @Test
    public void logIn() throws Exception
    {
        String[] w = h.loggedIn();
        h.loggedOut();
        h.login(w);
        String shown = text(tm);
        assertTrue(shown.contains("Wallet ID: " + w[0]));
        assertTrue(shown.contains("Your wallet is presently empty"));
        assertTrue(h.m_Plugin.getVscState().isLoggedIn());
        // the wallet ID typed in capitals
        h.loggedOut();
        // A wallet ID typed in capitals must still log in and show the lower-case JID.
        h.login(new String[] { w[0].toUpperCase(), w[1], w[2], w[3] });
        assertTrue(text(tm).contains("Wallet ID: " + w[0]));
    }

    @Test
    public void wrongPinIsRefused() throws Exception
    {
        String[] w = h.loggedIn();
        h.loggedOut();
        // The login pane takes only the part of the JID before the '@', then a PIN that does not
        // match the wallet's.
        fill(tm, w[0].substring(0, w[0].indexOf('@')), "999999");
        click(tm, "Continue");
        dialog("no match using entered wallet ID and PIN");
        // A refused PIN leaves the wallet ID pane showing.
        assertTrue(text(tm).contains("Enter your wallet ID"));
    }

    @Test
    public void wrongPassphraseIsRefused() throws Exception
    {
        String[] w = h.loggedIn();
        h.loggedOut();
        // The right PIN moves on to the passphrase pane, where the wrong one is entered.
        fill(tm, w[0].substring(0, w[0].indexOf('@')), w[1]);
        click(tm, "Continue");
        untilShows(tm, "Enter your passphrase");
        fill(tm, "not-the-passphrase");
        click(tm, "Log In");
        dialog("wrong passphrase");
        assertFalse(h.m_Plugin.getVscState().isLoggedIn());
    }

    /** The recovery answers bring back the PIN and phrases. */
    @Test
    public void recoverCredentials() throws Exception
    {
        String[] w = h.loggedIn();
        h.loggedOut();
        click(tm, "Recover");
        // The answers differ in case from those given at creation ("Smith", "Paris"), so the check
        // shows that answers match regardless of case.
        fill(tm, w[0], "smith", "PARIS", "Rex", "Jones", "Ford");
        click(tm, "Submit");
        untilShows(tm, "Wallet Recovery (Success)");
        String shown = text(tm);
        assertTrue(shown.contains(w[1]) && shown.contains(w[2]) && shown.contains(w[3]));
        click(tm, "Acknowledged");
        untilShows(tm, "Enter your wallet ID");
        // the wallet ID typed in capitals
        click(tm, "Recover");
        fill(tm, w[0].toUpperCase(), "smith", "PARIS", "Rex", "Jones", "Ford");
        click(tm, "Submit");
        untilShows(tm, "Wallet Recovery (Success)");
        click(tm, "Acknowledged");
        // a passphrase with a character XML escapes
        String[] amp = h.createWallet("amp", "fish&chips1");
        click(tm, "Acknowledged");
        click(tm, "Recover");
        fill(tm, amp[0], "smith", "PARIS", "Rex", "Jones", "Ford");
        click(tm, "Submit");
        untilShows(tm, "fish&chips1");
    }

    @Test
    public void wrongRecoveryAnswersAreRefused() throws Exception
    {
        String[] w = h.loggedIn();
        h.loggedOut();
        click(tm, "Recover");
        // Only the last answer differs from the one set, and that is enough to refuse.
        fill(tm, w[0], "Smith", "Paris", "Rex", "Jones", "Fiat");
        click(tm, "Submit");
        dialog("incorrect recovery answers");
        assertFalse(text(tm).contains("Wallet Recovery (Success)"));
    }

    /** The JID without its resource. */
    @Test
    public void showJid() throws Exception
    {
        h.loggedIn();
        menu("Wallet", "Show JID");
        JFrame pop = frame("Your Jabber ID");
        // The newlines on both sides show the JID printed alone, with no resource after it.
        assertTrue(text(pop).contains("\nalice@wallet.test\n"));
        pop.dispose();
    }

    /** The JID on the clipboard. */
    @Test
    public void copyJid() throws Exception
    {
        h.loggedIn();
        menu("Wallet", "Get JID");
        dialog("copied to the clipboard");
        assertEquals("alice@wallet.test",
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    /** Prices are fetched again from the stand-in's table, per gram and per troy ounce. */
    @Test
    public void goldPrices() throws Exception
    {
        h.loggedIn();
        console("price", "GBP", "60");
        menu("Wallet", "Show Prices");
        untilShows(tm, "Gold Market Spot Prices");
        untilShows(tm, "60.0000");
        // Prices are shown per gram and per troy ounce; 60 per gram times 31.1034768 grams per
        // ounce gives 1866.2086.
        assertTrue(text(tm).contains("1866.2086")); // 60 x 31.1034768
        click(tm, "Back to Overview");
    }

    /** The token snapshot of the logged-in wallet. */
    @Test
    public void tokenSnapshot() throws Exception
    {
        String[] w = h.loggedIn();
        menu("Wallet", "Show Tokens");
        JFrame pop = frame("Snapshot of Tokens in " + w[0]);
        // The popup's content pane holds a scroll pane whose view is the token table; a freshly
        // created wallet has no rows.
        JTable table = (JTable) ((JScrollPane) pop.getContentPane().getComponent(0)).getViewport().getView();
        assertEquals(0, table.getRowCount());
        assertEquals("Serial Number", table.getColumnName(0));
        pop.dispose();
    }

    /** Logging out returns to the login screen and closes the wallet's popups. */
    @Test
    public void logout() throws Exception
    {
        h.loggedIn();
        menu("Wallet", "Show JID");
        JFrame pop = frame("Your Jabber ID");
        menu("Wallet", "Logout");
        untilShows(tm, "Enter your wallet ID");
        // Logging out also disposes the JID popup opened before.
        assertFalse(pop.isShowing());
        assertFalse(h.m_Plugin.getVscState().isLoggedIn());
    }

    /** The inactivity timer's run logs out a wallet idle past the preference. */
    @Test
    public void inactivityLogout() throws Exception
    {
        h.loggedIn();
        // A last-activity time of 0 puts the wallet idle since the epoch, past any preference, so
        // calling the timer's run once logs it out without waiting.
        h.m_Plugin.getVscState().getLastActivity().setTime(0);
        h.m_Plugin.run();
        untilShows(tm, "logged out of your wallet after a period of inactivity");
        click(tm, "Log In Again");
        untilShows(tm, "Enter your wallet ID");
    }

    /** The gateway stops (logged out, disconnected screen) and starts again (login screen). */
    @Test
    public void connectionLossAndRecovery() throws Exception
    {
        h.loggedIn();
        // Stopping the server must log the wallet out and show the disconnected screen.
        h.m_Server.stop();
        untilShows(tm, "You are disconnected from the gateway");
        assertFalse(h.m_Plugin.getVscState().isLoggedIn());
        h.m_Server.start(PluginHarness.USERS);
        // Reconnection is given up to 60 seconds, and then a fresh login must work.
        PluginHarness.until("reconnection", () -> text(tm).contains("Enter your wallet ID"), 60);
        h.loggedIn();
    }

    /** No browser here, so the tutorials address is shown. */
    @Test
    public void tutorials() throws Exception
    {
        menu("Help", "Tutorials");
        JFrame pop = frame("VSC Tutorials");
        assertTrue(text(pop).contains("https://www.tutorials.example"));
        pop.dispose();
    }

    /** A preference set in the host's Preferences dialog is used by the wallet. */
    @Test
    public void preferences() throws Exception
    {
        h.loggedIn();
        menu("Spark", "Preferences: Wallet Preferences");
        PluginHarness.select(PluginHarness.window(JDialog.class, "Wallet Preferences"), "EUR");
        dialog("Wallet Preferences");
        // The currency shown on the wallet pane changes to EUR.
        untilShows(tm, "EUR )");
        assertEquals("EUR", h.m_Plugin.getUserPreferences().getValueCurrency());
    }

    /**
     * Runs a server console command against the live server and its users, and returns the printed
     * output.
     */
    private String console(String... cmd) throws Exception
    {
        return new Console(h.m_Server, PluginHarness.USERS).command(cmd);
    }
}
