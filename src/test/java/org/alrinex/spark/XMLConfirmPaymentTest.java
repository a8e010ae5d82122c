/*
 * Signature tests for XMLConfirmPayment, using the voucher-signing key pair and helpers from
 * XMLVoucherTest. A confirmation carries an optional change voucher. Both the confirmation and its
 * embedded voucher must verify with the same key, and any edit to the signed text must break the
 * check.
 */
package org.alrinex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.PublicKey;

import org.dom4j.DocumentException;
import org.junit.BeforeClass;
import org.junit.Test;

public class XMLConfirmPaymentTest {

    @BeforeClass
    public static void makeKeys() throws Exception {
        // Shares XMLVoucherTest's key pair, so the embedded voucher and the confirmation are
        // signed by the same key.
        XMLVoucherTest.makeKeys();
    }

    /** A confirmation as the VP writes it, signed over the text before its last signature. */
    static String confirmXML(String change) throws Exception {
        // The signed text is everything before the signature element, including the change element
        // that the caller passes in.
        String body = "<confirmDetails><payee_VS>alice@vp.example</payee_VS><amount>3.0000</amount>"
            + "<units>gram</units><asset>GAU</asset><issuer>ISSUER-1</issuer><serial>S9</serial>"
            + "<ttl>1700000000000</ttl>" + change;
        return body + "<signature>" + XMLVoucherTest.sign(body, XMLVoucherTest.s_VP.getPrivate())
            + "</signature></confirmDetails>";
    }

    @Test
    public void changedConfirmationFailsSignatureCheck() throws Exception {
        PublicKey vpKey = XMLVoucherTest.s_VP.getPublic();
        // A change voucher of 1 gram with expiration 0, signed separately inside the confirmation.
        String xml = confirmXML(XMLVoucherTest.voucherXML("1.0000", 0));
        XMLConfirmPayment conf = XMLConfirmPayment.getConfirmRep(xml);
        assertTrue(conf.validateSig(vpKey));
        // The units were written in lower case and read back in upper case.
        assertEquals("GRAM", conf.getUnits());
        assertTrue(conf.getVoucher().validateSig(vpKey));
        // Renaming the payee alters the signed text, so the same signature no longer verifies.
        assertFalse(XMLConfirmPayment.getConfirmRep(xml.replace("alice", "mallory")).validateSig(vpKey));
    }

    @Test
    public void emptyVoucherMeansNoChange() throws Exception {
        // An empty voucher element yields no change voucher, not an empty one.
        assertNull(XMLConfirmPayment.getConfirmRep(confirmXML("<voucher/>")).getVoucher());
    }

    @Test(expected = DocumentException.class)
    public void elementAfterSignatureThrows() throws Exception {
        // An element placed after the signature is refused at parse time.
        XMLConfirmPayment.getConfirmRep(confirmXML("").replace("</confirmDetails>",
            "<amount>99</amount></confirmDetails>"));
    }
}
