package org.alrinex.spark.ui.svx;

import static org.alrinex.spark.PluginHarness.click;
import static org.alrinex.spark.PluginHarness.dialog;
import static org.alrinex.spark.PluginHarness.fill;
import static org.alrinex.spark.PluginHarness.select;
import static org.alrinex.spark.PluginHarness.text;
import static org.alrinex.spark.PluginHarness.until;
import static org.alrinex.spark.PluginHarness.untilShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.alrinex.spark.PluginHarness;
import org.alrinex.stubs.server.Console;
import org.junit.Before;
import org.junit.Test;

/** The exchange jobs and the web order through the exchange and wallet panes. */
public class ExchangeJobsTest
{
    private PluginHarness h;
    private XTabManager x;

    @Before
    public void setUp() throws Exception
    {
        h = PluginHarness.get();
        x = h.m_Plugin.getExchangeTabManager();
    }

    private String console(String line) throws Exception
    {
        return new Console(h.m_Server, Arrays.asList(PluginHarness.USER + ":secret1")).command(line.split(" "));
    }

    private void show(final Component tab) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                h.m_Plugin.setSelectedTab(tab);
            }
        });
    }

    /** Connects the logged-in wallet to the exchange afresh: the exchange's menu shows. */
    private void connected() throws Exception
    {
        show(x);
        if (x.getCurrentState() != XTabManager.M_CONNECT && x.getCurrentState() != XTabManager.M_LOGOUT_EXCHANGE)
        {
            click(x, "Home");
            click(x, "Disconnect");
        }
        click(x, "Connect to SVX");
        untilShows(x, "Supported Assets and Rates on This Exchange");
    }

    /** Clicks the selection button of the offer table's row of this offer, as a user does. */
    private void pick(final int offerId) throws Exception
    {
        final JTable table = x.getHomePane().getOfferTable();
        until("offer " + offerId, new Callable<Boolean>()
        {
            public Boolean call()
            {
                for (int row = 0; row < table.getRowCount(); row++)
                    if (Integer.valueOf(offerId).equals(table.getValueAt(row, 1)) && table.editCellAt(row, 0))
                    {
                        ((AbstractButton) table.getEditorComponent()).doClick();
                        return true;
                    }
                return false;
            }
        });
    }

    /** Logs in to this wallet, unless it is the one logged in. */
    private void as(String[] wallet) throws Exception
    {
        if (!h.m_Plugin.getVscState().isLoggedIn() || !wallet[0].equals(h.m_Plugin.getLoginSecrets().getVSnumber()))
        {
            h.loggedOut();
            h.login(wallet);
        }
    }

    /** A new wallet, logged in; tests that pay use their own. */
    private String[] fresh(String prefix) throws Exception
    {
        h.loggedOut();
        String[] wallet = h.createWallet(prefix);
        click(h.wallet(), "Acknowledged");
        h.login(wallet);
        return wallet;
    }

    /** The issuer pays the logged-in wallet; a refresh picks it up. */
    private void issue(String amount, String asset) throws Exception
    {
        console("issue " + h.m_Plugin.getLoginSecrets().getVSnumber() + " " + amount + " " + asset);
        refresh("Amount: " + amount + " grams " + asset);
    }

    /** Refreshes the wallet from its overview and waits for the text. */
    private void refresh(String expect) throws Exception
    {
        show(h.wallet());
        if (text(h.wallet()).contains("Back to Overview"))
            click(h.wallet(), "Back to Overview");
        click(h.wallet(), "Refresh");
        untilShows(h.wallet(), expect);
    }

    /** Makes the escrow payment the exchange pane set up in the wallet tab; returns the pane's notice. */
    private String payEscrow() throws Exception
    {
        click(h.wallet(), "Continue Payment");
        click(h.wallet(), "Confirm Payment");
        return dialog();
    }

    /** Posts and funds an offer of an amount of GAU for XAG at par; returns its ID. */
    private int offer(String amount) throws Exception
    {
        connected();
        click(x, "Trade");
        fill(x, amount);
        click(x, "XAG");
        click(x, "Enter Offer");
        assertTrue(payEscrow().contains("The SVX is now processing the escrow payment."));
        untilShows(x, "Trade Offer Now Funded and Available");
        String shown = text(x);
        int at = shown.indexOf("Your trade offer, ID # ") + 23;
        int id = Integer.parseInt(shown.substring(at, shown.indexOf(' ', at)));
        click(x, "Acknowledged");
        return id;
    }

    /** Shows My Offers and waits for an offer with this status; returns the newest such. */
    private int myOffer(final String status) throws Exception
    {
        click(x, "My Offers");
        final int[] id = new int[1];
        until("an offer " + status, new Callable<Boolean>()
        {
            public Boolean call()
            {
                JTable t = x.getHomePane().getOfferTable();
                for (int row = 0; row < t.getRowCount(); row++)
                    if (status.equals(t.getValueAt(row, 6)))
                        id[0] = Math.max(id[0], (Integer) t.getValueAt(row, 1));
                return id[0] > 0;
            }
        });
        return id[0];
    }

    /** Connect shows the exchange's assets and fees; disconnect goes back to the connect pane. */
    @Test
    public void connectAndDisconnect() throws Exception
    {
        h.loggedIn();
        connected();
        String shown = text(x);
        assertTrue(shown, shown.contains("Silent-Vault Exchange (SVX): exchange@wallet.test"));
        assertTrue(shown, shown.contains(" for BTC:LTC") && shown.contains(" fee: 1.00 %") && shown.contains(" fee: 0.50 %"));
        click(x, "Disconnect");
        untilShows(x, "Connect to AlriNex Exchange");

        // An exchange that does not answer within the timeout: the connect pane reports it
        PluginHarness.timeout("10");
        synchronized (h.m_Server.getState())
        {
            click(x, "Connect to SVX");
            assertTrue(dialog("SVX config discovery failed").contains("timed out"));
        }
        PluginHarness.timeout("60");
    }

    /** The exchange's broadcasts are shown by level; the shutdown one also disconnects. */
    @Test
    public void broadcasts() throws Exception
    {
        h.loggedIn();
        connected();
        assertTrue(console("broadcast info Maintenance at noon").contains("sent to 1"));
        assertEquals("Maintenance at noon", dialog());
        console("broadcast warning Slow & steady");
        assertEquals("Slow & steady", dialog());
        console("shutdown");
        assertEquals("The exchange exchange@wallet.test is shutting down NOW", dialog());
        untilShows(x, "Connect to SVX");
    }

    /** A purchase shows the order and where to pay; the vouchers come as an issuer payment. */
    @Test
    public void buyVouchers() throws Exception
    {
        h.loggedIn();
        connected();
        click(x, "Buy");
        fill(x, "2", "tb1-refund-address");
        click(x, "Enter Purchase");
        untilShows(x, "Purchase Order Now Entered");
        assertTrue(text(x), text(x).contains("Please make an external payment of 0.0021 BTC to this address:"));
        click(x, "Acknowledged");
        refresh("Amount: 2 grams GAU");
    }

    /**
     * An offer is posted and funded (by a maker holding fewer tokens than the escrow
     * payment needs), shows in My Offers, and its cancel refunds the escrow.
     */
    @Test
    public void postAndCancelOffer() throws Exception
    {
        fresh("maker");
        // a lot of 10 tokens at the first pickup: the escrow payment buys tokens before it is made
        PluginHarness.lotSize("10");
        try
        {
            issue("5", "GAU");
        }
        finally
        {
            PluginHarness.lotSize("50");
        }
        int id = offer("1");
        assertEquals(id, myOffer("funded"));
        pick(id);
        click(x, "Cancel");
        assertTrue(dialog().startsWith("An escrow refund of 1.0 GAU has been sent to your wallet."));
        untilShows(h.wallet(), "Amount: 1 grams GAU");
    }

    /** An offer left open when its payment was given up is funded from My Offers. */
    @Test
    public void fundOpenOffer() throws Exception
    {
        fresh("funder");
        issue("3", "GAU");
        connected();
        click(x, "Trade");
        fill(x, "1");
        click(x, "XAG");
        click(x, "Enter Offer");
        click(h.wallet(), "Back to Overview");
        show(x);
        int id = myOffer("open");
        pick(id);
        click(x, "Fund");
        assertTrue(payEscrow().contains("The SVX is now processing the escrow payment."));
        assertEquals(id, myOffer("funded"));
    }

    /**
     * A sale pays the vouchers to escrow (one larger than the wallet is refused); the confirmation
     * shows the external payment made.
     */
    @Test
    public void sellVouchers() throws Exception
    {
        fresh("seller");
        issue("3", "GAU");
        connected();
        click(x, "Sell");
        // 2.5 grams held: 500 grams are refused before any request
        fill(x, "500", "tb1-payout-address");
        click(x, "Enter Sale");
        assertEquals("illegal order amount\nCause: you do not have this much GAU in your wallet", dialog());
        fill(x, "2");
        click(x, "Enter Sale");
        assertTrue(payEscrow().contains("The SVX is now processing the voucher payment."));
        untilShows(x, "Sale Order Now Fulfilled");
        assertTrue(text(x), text(x).contains("has been made in the amount of 0.0021 BTC."));
    }

    /**
     * Another wallet's offer is found and accepted (refused while it has expired), then
     * filled; its maker picks up the accepter's payment 7 days on.
     */
    @Test
    public void searchAcceptAndPickUp() throws Exception
    {
        String[] trader = fresh("trader");
        issue("2", "GAU");
        int id = offer("1");
        fresh("buyer");
        issue("200", "XAG");
        connected();
        click(x, "Search");
        // the second of the two assets: its wanted box is the last "XAG"
        click(x.getSearchPane(), "XAG");
        click(x.getSearchPane(), "Search");
        pick(id);
        click(x, "Accept");
        untilShows(x, "110.0000");
        try
        {
            console("offerclock 31");
            click(x, "Confirm Acceptance");
            assertEquals("SVX offer accept failed\nCause: offer " + id + " is not available", dialog());
        }
        finally
        {
            console("offerclock 0");
        }
        click(x, "Confirm Acceptance");
        assertTrue(payEscrow().contains("The SVX is now processing the escrow payment."));
        untilShows(x, "Trade Order Now Filled and Settled");
        click(x, "Acknowledged");
        untilShows(h.wallet(), "Amount: 1 grams GAU");
        as(trader);
        connected();
        assertEquals(id, myOffer("filled"));
        pick(id);
        assertFalse(enabled(x, "Pickup"));
        try
        {
            console("offerclock 8");
            click(x, "Refresh");
            myOffer("filled");
            pick(id);
            click(x, "Pickup");
            assertTrue(dialog().startsWith("An escrow payment of 85.0 XAG has been sent to your wallet."));
            untilShows(h.wallet(), "Amount: 85 grams XAG");
        }
        finally
        {
            console("offerclock 0");
        }
    }

    /** A website's order is decoded with its code (a wrong code refused) and paid. */
    @Test
    public void payWebOrder() throws Exception
    {
        String payee = h.loggedIn()[0];
        fresh("shopper");
        issue("3", "GAU");
        String sent = console("weborder " + PluginHarness.USER + " " + payee + " 1.5 GAU");
        click(h.wallet(), "Back to Overview");
        click(h.wallet(), "Payment");
        untilShows(h.wallet(), "Once decoded, the order details will populate the form below");
        select(h.wallet(), "Web order ");
        fill(h.wallet(), "WRONGCODE");
        click(h.wallet(), "Decode Web Order Info");
        assertTrue(dialog().contains("incorrect key or bad message format"));
        fill(h.wallet(), sent.substring(sent.lastIndexOf(' ') + 1));
        click(h.wallet(), "Decode Web Order Info");
        click(h.wallet(), "Continue Payment");
        click(h.wallet(), "Confirm Payment");
        String paid = dialog();
        assertTrue(paid, paid.startsWith("Your payment of 1.5 GRAM of GAU") && paid.contains("sent to " + payee));
    }

    private static boolean enabled(Component c, String label)
    {
        if (c instanceof AbstractButton && label.equals(((AbstractButton) c).getText()) && c.isShowing())
            return c.isEnabled();
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                if (enabled(child, label))
                    return true;
        return false;
    }
}
