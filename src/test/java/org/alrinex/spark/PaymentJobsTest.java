package org.alrinex.spark;

import static org.alrinex.spark.PluginHarness.all;
import static org.alrinex.spark.PluginHarness.click;
import static org.alrinex.spark.PluginHarness.dialog;
import static org.alrinex.spark.PluginHarness.fill;
import static org.alrinex.spark.PluginHarness.frame;
import static org.alrinex.spark.PluginHarness.text;
import static org.alrinex.spark.PluginHarness.until;
import static org.alrinex.spark.PluginHarness.untilShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.alrinex.spark.ui.PreferencesUI;
import org.alrinex.spark.ui.wallet.WTabManager;
import org.alrinex.stubs.server.Console;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The payment jobs between two wallets against the server stand-in; the
 * payee's side runs in the same plugin after a logout (a second user of the same host).
 */
public class PaymentJobsTest
{
    private PluginHarness h;
    private WTabManager tm;
    /** what housekeeping showed at the last funded wallet's login */
    static String s_Report;

    @Before
    public void setUp() throws Exception
    {
        h = PluginHarness.get();
        tm = h.wallet();
    }

    @After
    public void tearDown() throws Exception
    {
        automatic(true);
        PluginHarness.lotSize("50");
        console("pickup", "0");
    }

    /** From the issuer (tokens bought on a shortfall): a new wallet's first vouchers are picked up at login. */
    @Test
    public void issuerPaymentIsPickedUpAtLogin() throws Exception
    {
        String[] w = funded("fresh");
        String shown = s_Report;
        assertTrue(shown, shown.contains("From: gau@wallet.test.  Amount: 5 grams GAU."));
        // the pickup of an issuer payment into a wallet without that issuer's vouchers costs none
        assertTrue(shown, shown.contains("These operations cost a total of 0 tokens."));
        // 50 tokens (the preferred lot) were bought for 0.5 grams to store the receipt
        assertTrue(shown, shown.contains("Balance: 4.5000 grams"));
        assertTrue(console("show", w[0]).contains("1 vouchers, 50 tokens (1 spent), 0 pending payment records, 1 receipts"));
    }

    /** The payment is sent, its pending record stored and the confirmation shown. */
    @Test
    public void paymentIsSentAndCompleted() throws Exception
    {
        String[] payee = wallet("payee");
        String[] payer = funded("payer");
        send(payee[0], "1.25");
        String conf = dialog("successfully");
        assertTrue(conf, conf.contains("Your payment of 1.25 GRAM of GAU\nwas sent to " + payee[0]));
        assertTrue(conf, conf.contains("You have received a voucher back as change."));
        untilShows(tm, "Balance: 3.2500 grams");
        assertTrue(console("show", payer[0]).contains("1 pending payment records"));
        assertTrue(console("show", payee[0]).endsWith("1 payments to pick up"));
    }

    /**
     * A wallet holding GAU and XAG (each asset its own issuer) pays with its GAU vouchers only; it holds
     * fewer GAU tokens than the payment needs, so Confirm buys them first, and the payment pane comes back.
     */
    @Test
    public void paymentFromWalletOfTwoAssets() throws Exception
    {
        String[] payee = wallet("payee");
        PluginHarness.lotSize("10");
        String[] payer = funded("payer");
        PluginHarness.lotSize("50");
        console("issue", payer[0], "60", "XAG");
        click(tm, "Refresh");
        untilShows(tm, "Amount: 60 grams XAG");
        click(tm, "Back to Overview");
        send(payee[0], "1");
        until("tokens bought", () -> console("show", payer[0]).contains("vouchers, 110 tokens"));
        click(tm, "Confirm Payment");
        String conf = dialog("successfully");
        assertTrue(conf, conf.contains("Your payment of 1.0 GRAM of GAU\nwas sent to " + payee[0]));
    }

    @Test
    public void paymentToUnknownWalletIsRefused() throws Exception
    {
        funded("payer");
        pay("nobody-999999@wallet.test", "1");
        assertTrue(dialog("unable to fetch wallet Id nobody-999999@wallet.test").contains("received error code 404"));
        assertTrue(dialog("cannot process payment").contains("could not obtain payee wallet's public key"));
    }

    /** From another user, the receipt stored: the payee's pickup sends a receipt that the payer files. */
    @Test
    public void pickupSendsReceiptThatPayerStores() throws Exception
    {
        String[] payee = wallet("payee");
        String[] payer = funded("payer");
        send(payee[0], "2");
        dialog("successfully");
        h.loggedOut();
        h.login(payee);
        untilShows(tm, "From: " + payer[0] + ".  Amount: 2 grams GAU.");
        untilShows(tm, "Balance: 1.5000 grams");
        h.loggedOut();
        h.login(payer);
        untilShows(tm, "Receipts sent to me:");
        assertTrue(text(tm).contains("From: " + payee[0] + ".  Amount: 2 grams GAU."));
        until("receipt filed", () -> console("show", payer[0]).contains("0 pending payment records, 2 receipts, 0 records"));
    }

    /** Discarded: housekeeping by hand lists the receipt; Discard drops it and the pending record. */
    @Test
    public void receiptIsDiscardedByHand() throws Exception
    {
        String[] payee = wallet("payee");
        String[] payer = funded("payer");
        send(payee[0], "1");
        dialog("successfully");
        h.loggedOut();
        h.login(payee);
        untilShows(tm, "The following new items were processed");
        h.loggedOut();
        automatic(false);
        h.login(payer);
        untilShows(tm, "Receipts sent to me: 1");
        click(tm, "Start Housekeeping");
        click(tm, "Discard");
        until("receipt dropped", () -> console("show", payer[0]).contains("0 pending payment records, 1 receipts, 0 records"));
        untilShows(tm, "There are no incoming items.");
    }

    /** A payment nobody picked up before it expired goes back to the payer. */
    @Test
    public void unclaimedPaymentIsReclaimed() throws Exception
    {
        String[] payee = wallet("payee");
        String[] payer = funded("payer");
        console("pickup", "2s");
        send(payee[0], "1");
        dialog("successfully");
        untilShows(tm, "Balance: 3.5000 grams");
        Thread.sleep(2500);
        click(tm, "Refresh");
        untilShows(tm, "Reclaimed Vouchers I'd sent:");
        untilShows(tm, "Balance: 4.5000 grams");
        assertTrue(console("show", payer[0]).contains("2 vouchers, 38 tokens (2 spent), 0 pending payment records"));
        assertTrue(console("show", payee[0]).endsWith("0 payments to pick up"));
    }

    /** A payment the payee's other device picked up first: refused (404), its record marked read. */
    @Test
    public void paymentPickedUpTwiceIsRefused() throws Exception
    {
        String[] payee = wallet("payee");
        funded("payer");
        send(payee[0], "1");
        dialog("successfully");
        h.loggedOut();
        automatic(false);
        h.login(payee);
        untilShows(tm, "Vouchers sent to me: 1");
        VsSecrets sec = h.m_Plugin.getLoginSecrets();
        String rec = EncodingUtils.getStrFromBase64PubkeyEnc(
                h.m_Plugin.getDHTListener().getDHTrecs().values().iterator().next(), sec.getPrivKey());
        XMLPendingPayment pmt = XMLPendingPayment.getPaymentRep(rec, sec.getPrivKey(), h.m_Plugin.getPKSListener());
        VoucherRequest vr = new VoucherRequest();
        vr.setAction("validate");
        vr.setSigningVS(sec.getVSnumber());
        vr.setFolderHash(new String(sec.getVoucherIndex()));
        vr.setFolderCap(sec.getVouchRWCap());
        vr.getVouchers().put("pending", pmt.getVoucher());
        vr.setPayerVS(pmt.getPayer());
        vr.setInitialized();
        assertTrue(vr.signDetails(sec.getPrivKey()) && vr.encryptDetails(sec.getVPKey(), false));
        XMPPConnection conn = h.m_Plugin.getOFSConnection();
        OFSMessage pickup = new OFSMessage();
        pickup.setType(IQ.Type.SET);
        pickup.setTo(conn.getServiceName());
        pickup.setOpcode("REQ_pickup_payment");
        pickup.setVoucher_publisher(sec.getPublisher());
        pickup.setVouchReq(vr);
        PacketCollector coll = conn.createPacketCollector(new PacketIDFilter(pickup.getPacketID()));
        conn.sendPacket(pickup);
        assertEquals(IQ.Type.RESULT, ((IQ) coll.nextResult(10000)).getType());
        click(tm, "Start Housekeeping");
        click(tm, "Pick up payment");
        assertTrue(dialog("could not process payment pickup").contains("you picked up this payment previously"));
        until("record marked read", () -> console("show", payee[0]).contains("0 records"));
    }

    /** The receipts list, and one receipt deleted. */
    @Test
    public void receiptsAreListedAndOneDeleted() throws Exception
    {
        String[] w = funded("receipts");
        click(tm, "Receipts");
        untilShows(tm, "Receipts");
        JTable table = showing(tm, JTable.class);
        until("the receipt", () -> table.getRowCount() == 1);
        tick(table, 0);
        click(tm, "Delete");
        dialog("Delete 1 receipt");
        until("receipt deleted", () -> table.getRowCount() == 0);
        assertTrue(console("show", w[0]).contains("0 receipts"));
    }

    /** Tokens bought by hand with a voucher, the change coming back. */
    @Test
    public void tokensAreBought() throws Exception
    {
        String[] w = funded("tokens");
        h.menu("Wallet", "Buy Tokens");
        untilShows(tm, "Buy Tokens");
        JTable table = showing(tm, JTable.class);
        tick(table, 0);
        SwingUtilities.invokeAndWait(() -> all(tm, JTextField.class).stream()
                .filter(f -> f.isShowing() && f.getText().equals("50")).findFirst().get().setText("20"));
        click(tm, "Buy Now");
        assertTrue(dialog("Information").contains("Your purchase of 20 tokens was successful."));
        untilShows(tm, "Balance: 4.3000 grams");
        assertTrue(console("show", w[0]).contains("70 tokens"));
    }

    /**
     * Tokens bought automatically, refused: the wallet can't pay for the preferred lot; Buy Tokens then waits to be asked.
     * The next pickup, an issuer payment, goes on as a first one: its receipt is stored with bought tokens.
     */
    @Test
    public void automaticPurchaseBeyondWalletIsRefused() throws Exception
    {
        String[] w = wallet("small");
        console("issue", w[0], "3", "XAG");
        h.enter(w);
        assertTrue(dialog("unable to purchase tokens").contains("your wallet contains insufficient voucher value"));
        h.menu("Wallet", "Buy Tokens");
        untilShows(tm, "Buy: ");
        assertTrue(console("show", w[0]).contains("0 tokens"));
        console("issue", w[0], "5", "GAU");
        click(tm, "Abort Purchase");
        click(tm, "Refresh");
        dialog("unable to purchase tokens");
        untilShows(tm, "From: gau@wallet.test.  Amount: 5 grams GAU.");
        until("receipt stored, record marked",
                () -> console("show", w[0]).contains("2 vouchers, 50 tokens (1 spent), 0 pending payment records, 1 receipts, 0 records"));
    }

    /** The vouchers of an issuer in a popup. */
    @Test
    public void vouchersOfIssuerAreShown() throws Exception
    {
        funded("shows");
        click(tm, "Show Vouchers");
        JFrame pop = frame("GAU Vouchers");
        assertEquals(1, showing(pop, JTable.class).getRowCount());
        pop.dispose();
    }

    /**
     * A token the data store refuses as spent (402), here because the spent-token cache lost it, is
     * recorded as spent and the pending record is stored with another.
     */
    @Test
    public void refusedTokenIsMarkedSpentAndAnotherUsed() throws Exception
    {
        String[] payee = wallet("payee");
        String[] payer = funded("payer");
        SpentTokenCache cache = h.m_Plugin.getTokenCache();
        XMLToken spent = cache.getSpentTokens(payer[0]).get(0);
        cache.removeTokens(cache.getSpentTokens(payer[0]));
        h.loggedOut();
        settled(payer);
        send(payee[0], "1");
        dialog("successfully");
        assertTrue(cache.getSpentTokens(payer[0]).contains(spent));
        assertTrue(console("show", payer[0]).contains("1 pending payment records"));
    }

    // ---- helpers, also for VoucherJobsTest (one harness per JVM)

    static String console(String... cmd) throws Exception
    {
        return new Console(PluginHarness.get().m_Server, PluginHarness.USERS).command(cmd);
    }

    /** Housekeeping done automatically (the preference), or item by item. */
    static void automatic(boolean on) throws Exception
    {
        PreferencesUI prefs = (PreferencesUI) PluginHarness.get().m_Plugin.getUserPreferences().getGUI();
        SwingUtilities.invokeAndWait(() -> prefs.setAutoHousekeeping(String.valueOf(on)));
    }

    /** A new wallet; left at the login screen. */
    static String[] wallet(String prefix) throws Exception
    {
        PluginHarness h = PluginHarness.get();
        h.loggedOut();
        String[] w = h.createWallet(prefix);
        click(h.wallet(), "Acknowledged");
        untilShows(h.wallet(), "Enter your wallet ID");
        return w;
    }

    /**
     * A new wallet paid grams of GAU by the issuer, logged in: picked up, 50 tokens bought, the
     * overview showing. s_Report keeps what housekeeping showed.
     */
    static String[] funded(String prefix, String grams) throws Exception
    {
        WTabManager tm = PluginHarness.get().wallet();
        String[] w = wallet(prefix);
        console("issue", w[0], grams);
        PluginHarness.get().login(w);
        // the report's last line: housekeeping builds the pane off the event thread
        untilShows(tm, "These operations cost a total of");
        untilShows(tm, "Balance: " + String.format(java.util.Locale.US, "%.4f", Double.parseDouble(grams)
                - 0.01 * PluginHarness.get().m_Plugin.getUserPreferences().getTokenLotSize()) + " grams");
        s_Report = text(tm);
        click(tm, "Back to Overview");
        untilShows(tm, "Wallet Overview");
        return w;
    }

    private static String[] funded(String prefix) throws Exception
    {
        return funded(prefix, "5");
    }

    /** Logs in to a wallet with nothing incoming and waits for the login's housekeeping to be over. */
    static void settled(String[] w) throws Exception
    {
        WTabManager tm = PluginHarness.get().wallet();
        PluginHarness.get().login(w);
        click(tm, "Refresh");
        untilShows(tm, "There are no incoming items.");
        click(tm, "Back to Overview");
        untilShows(tm, "Wallet Overview");
    }

    /** Enters a payment of grams of GAU to a wallet in the payment pane, from the overview. */
    static void pay(String payee, String grams) throws Exception
    {
        WTabManager tm = PluginHarness.get().wallet();
        click(tm, "Payment");
        untilShows(tm, "Enter the wallet ID you wish to pay");
        // the issuer and the currency GAU (each asset is its own issuer)
        SwingUtilities.invokeAndWait(() -> all(tm, JComboBox.class).stream().filter(c -> !c.isEditable())
                .forEach(c -> c.setSelectedItem("GAU")));
        fill(tm, payee, grams);
        // the payee is typed into the previous-payees box and taken (not with Enter, which
        // would press Continue on the event thread and block on an error dialog)
        SwingUtilities.invokeAndWait(() -> all(tm, JComboBox.class).stream()
                .filter(c -> c.isShowing() && c.isEditable()).findFirst().get().setSelectedItem(payee));
        click(tm, "Continue Payment");
    }

    /** Pays and confirms the payment. */
    private void send(String payee, String grams) throws Exception
    {
        pay(payee, grams);
        click(tm, "Confirm Payment");
    }

    /** Clicks the selection cell of a row, as the user does. */
    static void tick(JTable table, int row) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            table.editCellAt(row, 0);
            ((AbstractButton) table.getEditorComponent()).doClick();
        });
    }

    /** Waits for a showing component of the type in c. */
    static <T extends java.awt.Component> T showing(java.awt.Container c, Class<T> type) throws Exception
    {
        Object[] found = new Object[1];
        PluginHarness.until(type.getSimpleName(), () -> {
            for (T t : all(c, type))
                if (t.isShowing())
                    found[0] = t;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }
}
