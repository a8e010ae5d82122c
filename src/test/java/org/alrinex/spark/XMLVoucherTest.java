/*
 * Tests for XMLVoucher parsing, signature checks and expiry. The static key pair and the sign and
 * voucherXML helpers build vouchers that are signed over the exact details text.
 * XMLConfirmPaymentTest reuses those helpers, so their output format and key are shared by both
 * test classes.
 */
package org.alrinex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class XMLVoucherTest {

    /**
     * Set once per class by makeKeys; XMLConfirmPaymentTest calls makeKeys before using it.
     */
    static KeyPair s_VP;

    @BeforeClass
    public static void makeKeys() throws Exception {
        s_VP = EncodingUtilsTest.newKeyPair();
    }

    /**
     * Signs the text's bytes in the platform default charset with SHA1withRSA and returns the
     * signature as Base64 text.
     */
    static String sign(String text, PrivateKey key) throws Exception {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(key);
        sig.update(text.getBytes());
        return StringUtils.encodeBase64(sig.sign(), false);
    }

    /** A voucher as the VP writes it, signed with the VP key. */
    static String voucherXML(String quantity, long expiration) throws Exception {
        // Only the details element is signed, byte for byte as written here, and generation is
        // fixed at 2.
        String details = "<details><quantity>" + quantity + "</quantity><units>GRAM</units>"
            + "<asset>GAU</asset><issuer>ISSUER-1</issuer><serial>S42</serial><expiration>"
            + expiration + "</expiration><generation>2</generation></details>";
        return "<voucher>" + details + "<signature>" + sign(details, s_VP.getPrivate())
            + "</signature></voucher>";
    }

    @Test
    public void changedVoucherFailsSignatureCheck() throws Exception {
        long exp = System.currentTimeMillis() + 86400000L;
        String xml = voucherXML("5.0000", exp);
        XMLVoucher v = XMLVoucher.getVoucherRep(xml);
        assertTrue(v.validateSig(s_VP.getPublic()));
        // toXML, sent back to the VP in a voucher request, keeps the signature valid
        assertTrue(XMLVoucher.getVoucherRep(v.toXML("f1")).validateSig(s_VP.getPublic()));
        // A change to the quantity or to the serial must each break the signature.
        assertFalse(XMLVoucher.getVoucherRep(xml.replace("5.0000", "6.0000"))
            .validateSig(s_VP.getPublic()));
        assertFalse(XMLVoucher.getVoucherRep(xml.replace("S42", "S43"))
            .validateSig(s_VP.getPublic()));
        assertFalse(v.validateSig(EncodingUtilsTest.newKeyPair().getPublic()));
    }

    @Test
    public void expiry() throws Exception {
        long now = System.currentTimeMillis();
        // An expiration one second in the past counts as expired.
        assertTrue(XMLVoucher.getVoucherRep(voucherXML("1.0", now - 1000)).isExpired());
        XMLVoucher live = XMLVoucher.getVoucherRep(voucherXML("1.0", now + 60000));
        assertFalse(live.isExpired());
        // The expiration is read back in milliseconds, unchanged.
        assertEquals(now + 60000, live.getExpiration().getTime());
    }

    @Test(expected = DocumentException.class)
    public void unparseableVoucherThrows() throws Exception {
        // Truncated XML is refused with a DocumentException.
        XMLVoucher.getVoucherRep("<voucher><details>");
    }

    @Test(expected = DocumentException.class)
    public void voucherWithoutSerialThrows() throws Exception {
        // Dropping the serial makes the parse fail; the signature is not reached.
        XMLVoucher.getVoucherRep(voucherXML("1.0", 0).replace("<serial>S42</serial>", ""));
    }

    @Test(expected = DocumentException.class)
    public void voucherWithBadQuantityThrows() throws Exception {
        // A negative quantity is refused at parse time.
        XMLVoucher.getVoucherRep(voucherXML("-1.0", 0));
    }
}
