/*
 * Tests for XMLReceipt. A receipt is filled in, signed with the payee's private key, and encrypted
 * to its public key. It is then decrypted and parsed back, and must equal the original and still
 * verify. Editing the text or using another key must fail verification, and a receipt without a
 * payee must fail to parse.
 */
package org.alrinex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;

import org.dom4j.DocumentException;
import org.junit.Test;

public class XMLReceiptTest {

    @Test
    public void signedReceiptSurvivesEncryptionAndFailsWhenChanged() throws Exception {
        // One key pair serves both for signing and for the encryption round trip.
        KeyPair payee = EncodingUtilsTest.newKeyPair();
        XMLReceipt r = new XMLReceipt();
        r.setQuantity(2.5);
        r.setUnits("GRAM");
        r.setAsset("GAU");
        r.setPayee("1234567");
        r.setPayer("7654321");
        r.setVoucherSerial("S42");
        r.setTimestamp(1700000000L);
        // Baggage text with markup characters tests the escaping, and BMessage holds text already
        // in escaped form.
        r.addBaggageField("Message", "thanks <&> bye");
        r.addBaggageField("BMessage", "for ;lt;b;gt;");
        r.setInit();
        assertTrue(r.signDetails(payee.getPrivate()));

        // Encrypts to the payee's public key and decrypts with its private key, giving back the
        // receipt XML.
        String xml = EncodingUtils.getStrFromBase64PubkeyEnc(
            r.getEncryptedBase64(payee.getPublic()), payee.getPrivate());
        XMLReceipt back = XMLReceipt.getReceiptRep(xml);
        assertTrue(back.validateSig(payee.getPublic()));
        assertEquals(r, back);
        // "<" and ">" come back as ;lt; and ;gt;, while the "&" is kept.
        assertEquals("thanks ;lt;&;gt; bye", back.getBaggageList().get("Message"));
        assertEquals(1700000000L, back.getTimestamp());

        // The quantity is written with four decimals, so 2.5000 becomes 25.0000 and the signature
        // fails.
        assertFalse(XMLReceipt.getReceiptRep(xml.replace("2.5000", "25.0000"))
            .validateSig(payee.getPublic()));
        assertFalse(back.validateSig(EncodingUtilsTest.newKeyPair().getPublic()));
    }

    @Test(expected = DocumentException.class)
    public void receiptWithoutPayeeThrows() throws Exception {
        // Every element but the payee is present, so the parse fails only because the payee is
        // missing.
        XMLReceipt.getReceiptRep("<receipt><amount>1.0</amount><units>GRAM</units><asset>GAU</asset>"
            + "<serial>S</serial><timestamp>1</timestamp><signature>x</signature></receipt>");
    }
}
