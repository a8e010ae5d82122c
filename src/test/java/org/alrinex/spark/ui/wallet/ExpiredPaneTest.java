/*
 * Checks how ExpiredPane changes the selection radio buttons of the home pane's shared voucher
 * table. Two vouchers, one with a tiny and one with a huge expiration value, are added in
 * single-select mode. While the pane sits in a parent panel, only the row whose voucher reports
 * expired matches its enabled state. Once removed, row 0 no longer matches. The plugin's private
 * secrets, price cache and preferences are injected by reflection so the panes can be built
 * without a running client.
 */
package org.alrinex.spark.ui.wallet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.VSPreferences;
import org.alrinex.spark.ui.VoucherTableModel;
import org.junit.Test;

public class ExpiredPaneTest {

    /** Only expired vouchers are selectable while the pane is shown; the shared table is restored after. */
    @Test
    public void expiredVouchersSelectableOnlyWhileShown() throws Exception {
        WalletClient plugin = new WalletClient();
        set(plugin, "m_LoginSecrets", new VsSecrets());
        set(plugin, "m_PricingModule", new AssetPriceCache(plugin));
        set(plugin, "m_UserPrefs", new VSPreferences(plugin));
        // The home pane owns the VoucherTableModel that ExpiredPane changes and later restores.
        HomePane home = new HomePane(plugin, null);
        VoucherTableModel vtm = home.getVoucherModel();
        vtm.addVoucher(voucher("s1", 1000L), "f1");
        // Half of Long.MAX_VALUE keeps this voucher far from expiry without risk of overflow in
        // any sum over the value.
        vtm.addVoucher(voucher("s2", Long.MAX_VALUE / 2), "f2");
        // Single-select mode makes column 0 hold a JRadioButton, which radio() casts to.
        vtm.setSelectMode(VoucherTableModel.M_SelectSingle);

        ExpiredPane ep = new ExpiredPane(plugin, home, null);
        JPanel work = new JPanel();
        work.add(ep);
        // Exactly one of the two rows is enabled while the pane is in a parent.
        assertTrue(radio(vtm, 0).isEnabled() != radio(vtm, 1).isEnabled());
        assertTrue(radio(vtm, 0).isEnabled() == vtm.getVoucherAtRow(0).isExpired());
        work.removeAll();
        // Removing the pane from its parent undoes the expiry-based enabling, so row 0's enabled
        // state stops matching its expiry.
        assertFalse(radio(vtm, 0).isEnabled() == vtm.getVoucherAtRow(0).isExpired());
    }

    private static void set(WalletClient plugin, String name, Object value) throws Exception {
        Field fld = WalletClient.class.getDeclaredField(name);
        fld.setAccessible(true);
        fld.set(plugin, value);
    }

    /**
     * Builds a one-gram GAU voucher from XML with the given serial and expiration. The signature
     * is a placeholder, so these vouchers are only usable where no check is made.
     */
    private static XMLVoucher voucher(String serial, long expiry) throws Exception {
        return XMLVoucher.getVoucherRep("<voucher><details><quantity>1.0000</quantity><units>GRAM</units>"
                + "<asset>GAU</asset><issuer>ISS</issuer><serial>" + serial + "</serial><expiration>"
                + expiry + "</expiration><generation>0</generation></details><signature>x</signature></voucher>");
    }

    /**
     * Column 0 holds the selection control, and the cast holds only in a select mode.
     */
    private static JRadioButton radio(VoucherTableModel vtm, int row) {
        return (JRadioButton) vtm.getValueAt(row, 0);
    }
}
