/*
 * Checks that UnclaimedPane.pendingVoucher turns a payment into a voucher whose XML, written under
 * the "pending" tag, names the payment's serial and its quantity.
 */
package org.alrinex.spark.ui.wallet;

import static org.junit.Assert.assertTrue;

import org.alrinex.spark.XMLPayment;
import org.junit.Test;

public class UnclaimedPaneTest {

    /** The reclaim request names the expired payment by its voucher serial and amount. */
    @Test
    public void reclaimRequestNamesThePaymentBySerial() {
        XMLPayment pmt = new XMLPayment();
        pmt.setQuantity(2.5);
        pmt.setUnits("GRAM");
        pmt.setAsset("GAU");
        pmt.setIssuer("ISS");
        pmt.setSerialNumber("S-42");
        pmt.setTTL(1000L);
        // Quantity 2.5 is written with four decimals, as "2.5000".
        String vx = UnclaimedPane.pendingVoucher(pmt).toXML("pending");
        assertTrue(vx, vx.contains("<serial>S-42</serial>") && vx.contains("<quantity>2.5000</quantity>"));
    }
}
