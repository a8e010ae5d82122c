/*
 * End-to-end voucher jobs driven through the wallet UI. Each test funds a wallet with helpers from
 * PaymentJobsTest, opens a job from the Wallet menu, ticks table rows and clicks buttons, then
 * waits for the result. Results are checked both in the tab's voucher model and in the server
 * console's report. The console "lifetime" setting is shared across tests, so it is lowered only
 * around the step that must issue a short-lived voucher.
 */
package org.alrinex.spark;

import static org.alrinex.spark.PaymentJobsTest.console;
import static org.alrinex.spark.PaymentJobsTest.funded;
import static org.alrinex.spark.PaymentJobsTest.showing;
import static org.alrinex.spark.PaymentJobsTest.tick;
import static org.alrinex.spark.PaymentJobsTest.wallet;
import static org.alrinex.spark.PluginHarness.click;
import static org.alrinex.spark.PluginHarness.dialog;
import static org.alrinex.spark.PluginHarness.fill;
import static org.alrinex.spark.PluginHarness.menu;
import static org.alrinex.spark.PluginHarness.until;
import static org.alrinex.spark.PluginHarness.untilShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.alrinex.spark.ui.wallet.WTabManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The voucher jobs, closing a wallet and the spent-token purge at logout. */
public class VoucherJobsTest
{
    private PluginHarness h;
    private WTabManager tm;

    /**
     * PluginHarness.get gives the shared harness, and wallet() gives the wallet tab that every
     * step here drives.
     */
    @Before
    public void setUp() throws Exception
    {
        h = PluginHarness.get();
        tm = h.wallet();
    }

    /**
     * Restores the one-year voucher lifetime even if a test failed while a short lifetime was set,
     * so later tests do not get vouchers that expire mid-test.
     */
    @After
    public void tearDown() throws Exception
    {
        console("lifetime", "365d");
    }

    /** A voucher about to expire is replaced by a fresh one of the same value, for 4 tokens. */
    @Test
    public void voucherIsValidated() throws Exception
    {
        // The funded voucher gets a two-day life, which makes it a candidate for validation; the
        // lifetime is restored before validating so the fresh voucher gets a full year.
        console("lifetime", "2d");
        funded("valid", "5");
        console("lifetime", "365d");
        menu("Wallet", "Validate");
        tick(showing(tm, JTable.class), 0);
        click(tm, "Validate Now");
        // Generation 1 marks the replacement voucher, so waiting on it keeps the original,
        // still-listed voucher from satisfying the wait.
        until("the fresh voucher", () -> vouchers().size() == 1 && vouchers().get(0).getGeneration() == 1);
        XMLVoucher fresh = vouchers().get(0);
        assertEquals(4.5, fresh.getQuantity(), 0);
        // 300 days is well past the two-day original and short of the 365 days now set.
        assertTrue(fresh.getExpiration().getTime() > System.currentTimeMillis() + 300 * 86400000L);
        // 45 is the 49 available tokens less the 4 the validation costs.
        untilShows(tm, "(45)");
    }

    /** A voucher that expires while the validate pane shows it is refused (410) and stays usable. */
    @Test
    public void voucherExpiredMeanwhileIsNotValidated() throws Exception
    {
        // Four seconds is long enough to open the pane and tick the row, but short enough to sleep
        // through.
        console("lifetime", "4s");
        funded("late", "5");
        console("lifetime", "365d");
        menu("Wallet", "Validate");
        tick(showing(tm, JTable.class), 0);
        // Sleeps until 100 ms past the voucher's expiration, so it expires after it was selected
        // and before the click.
        Thread.sleep(vouchers().get(0).getExpiration().getTime() - System.currentTimeMillis() + 100);
        click(tm, "Validate Now");
        assertTrue(dialog("validate/split/merge voucher operation failed").contains("code 410"));
        assertEquals(1, vouchers().size());
        // Nothing is committed and the 49 tokens are untouched, so the refused job cost nothing.
        assertEquals(0, tm.getHomePane().getVoucherModel().getCommittedVouchers().size());
        assertEquals(49, tm.getHomePane().getTokenModel().getAvailableCount(""));
    }

    /** An amount larger than the voucher is refused; a smaller one splits it in two. */
    @Test
    public void voucherIsSplit() throws Exception
    {
        String[] w = funded("split", "5");
        menu("Wallet", "Split");
        tick(showing(tm, JTable.class), 0);
        // 9 is more than the 4.5-gram voucher, which triggers the refusal; the same pane is then
        // reused with a valid amount.
        fill(tm, "9");
        click(tm, "Split Now");
        assertTrue(dialog("cannot split voucher").contains("amount must be more than zero and less than"));
        fill(tm, "1.5");
        click(tm, "Split Now");
        until("two vouchers", () -> vouchers().size() == 2);
        // vouchers() sorts smallest first, so the 1.5 part comes before the 3.0 remainder, which
        // is 4.5 minus 1.5.
        assertEquals(1.5, vouchers().get(0).getQuantity(), 0);
        assertEquals(3.0, vouchers().get(1).getQuantity(), 0);
        assertTrue(console("show", w[0]).contains("2 vouchers, 38 tokens"));
    }

    /** Two vouchers merged into one for their sum. */
    @Test
    public void vouchersAreMerged() throws Exception
    {
        String[] w = funded("merge", "5");
        // Issues 2 more grams to the wallet; after a refresh the balance is 4.5 + 2 = 6.5.
        console("issue", w[0], "2");
        click(tm, "Refresh");
        untilShows(tm, "Balance: 6.5000 grams");
        click(tm, "Back to Overview");
        menu("Wallet", "Merge");
        JTable table = showing(tm, JTable.class);
        // Ticks both rows so the two vouchers go into one merge.
        tick(table, 0);
        tick(table, 1);
        click(tm, "Merge Now");
        until("one voucher", () -> vouchers().size() == 1);
        assertEquals(6.5, vouchers().get(0).getQuantity(), 0);
        assertTrue(console("show", w[0]).contains("1 vouchers"));
    }

    /** Of two expired vouchers, one is redeemed for a current one and the other deleted. */
    @Test
    public void expiredVouchersAreRedeemedOrDeleted() throws Exception
    {
        String[] w = funded("expired", "5");
        // The short lifetime is in force only while splitting, so both vouchers produced by the
        // split expire three seconds later.
        console("lifetime", "3s");
        menu("Wallet", "Split");
        tick(showing(tm, JTable.class), 0);
        fill(tm, "1");
        click(tm, "Split Now");
        until("two vouchers", () -> vouchers().size() == 2);
        console("lifetime", "365d");
        // Sleeps past the expiration of the larger voucher.
        Thread.sleep(vouchers().get(1).getExpiration().getTime() - System.currentTimeMillis() + 100);
        menu("Wallet", "Expired Vouchers");
        JTable table = showing(tm, JTable.class);
        tick(table, 0);
        click(tm, "Redeem");
        // Waits until redemption produces a voucher that has not expired.
        until("a current voucher", () -> vouchers().stream().filter(v -> !v.isExpired()).count() == 1);
        // Row indices are converted to model order because the table view may be sorted; only the
        // vouchers still expired are ticked for deletion.
        for (int row = 0; row < table.getRowCount(); row++)
            if (tm.getHomePane().getVoucherModel().getVoucherAtRow(table.convertRowIndexToModel(row)).isExpired())
                tick(table, row);
        click(tm, "Delete");
        // Confirms the deletion prompt.
        dialog("Delete the selected voucher?");
        until("one voucher", () -> vouchers().size() == 1);
        assertTrue(!vouchers().get(0).isExpired());
        assertTrue(console("show", w[0]).contains("1 vouchers"));
    }

    /** An empty wallet is closed; its certificate is revoked. */
    @Test
    public void emptyWalletIsClosed() throws Exception
    {
        String[] w = wallet("empty");
        PaymentJobsTest.settled(w);
        // Closing an empty wallet goes straight to the agreement, with no successor to create.
        menu("Wallet", "Close Wallet");
        click(tm, "Agreed");
        untilShows(tm, "Your wallet closure succeeded.");
        click(tm, "Acknowledged");
        untilShows(tm, "Enter your wallet ID");
        // The console lists each wallet followed by two spaces and its status.
        assertTrue(console("wallets").contains(w[0] + "  closed"));
    }

    /**
     * A wallet closed into a successor made on the way: its value and the tokens beyond the 25
     * the closure costs move there, and a later payment to it is refused.
     */
    @Test
    public void walletIsClosedIntoSuccessor() throws Exception
    {
        String[] w = funded("closing", "5");
        menu("Wallet", "Close Wallet");
        // Naming a successor leads into the wallet creation panes. The values that follow are the
        // PIN and two phrases, each typed twice, then the five recovery answers.
        fill(tm, "heir");
        click(tm, "Continue");
        untilShows(tm, "Please enter a PIN of 6 digits");
        fill(tm, "246810", "246810", "LongPhrase1", "LongPhrase1", "pass-phrase1", "pass-phrase1",
                "Smith", "Paris", "Rex", "Jones", "Ford");
        click(tm, "Create");
        click(tm, "Acknowledged");
        // The 4.5 grams are what remain in the funded wallet.
        untilShows(tm, "contains vouchers totaling 4.5000 GRAM of GAU");
        click(tm, "Agreed");
        untilShows(tm, "Your wallet closure succeeded.");
        click(tm, "Acknowledged");
        // Picks the successor's generated JID out of the console listing.
        String heir = console("wallets").replaceAll("(?s).*(heir-\\d+@wallet.test).*", "$1");
        // 24 tokens is the 49 that were available less the 25 the closure costs.
        assertTrue(console("show", heir).contains("1 vouchers, 24 tokens"));
        PaymentJobsTest.settled(new String[] { heir, "246810", "LongPhrase1", "pass-phrase1" });
        PaymentJobsTest.pay(w[0], "1");
        // The closed wallet can no longer be fetched, so paying it gets a 404, followed by a
        // second dialog.
        assertTrue(dialog("unable to fetch wallet Id " + w[0]).contains("received error code 404"));
        dialog("cannot process payment");
    }

    /** Logging out purges the tokens spent on stored items from the wallet's folder and the cache. */
    @Test
    public void logoutPurgesSpentTokens() throws Exception
    {
        String[] w = funded("purge", "5");
        // Funding stores one item, which leaves one spent token in the folder.
        assertTrue(console("show", w[0]).contains("50 tokens (1 spent)"));
        h.loggedOut();
        assertTrue(console("show", w[0]).contains("49 tokens (0 spent)"));
        assertTrue(h.m_Plugin.getTokenCache().getSpentTokens(w[0]).isEmpty());
    }

    /** The vouchers of the logged-in wallet, smallest first. */
    private List<XMLVoucher> vouchers()
    {
        // Copies the model's keys so they can be sorted without touching the model.
        List<XMLVoucher> list = new ArrayList<XMLVoucher>(tm.getHomePane().getVoucherModel().getVoucherList().keySet());
        // A null comparator means the vouchers' natural ordering, which the tests rely on as
        // smallest first.
        list.sort(null);
        return list;
    }
}
