package org.alrinex.spark.ui.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.alrinex.spark.EncodingUtils;
import org.junit.Test;

public class UnclaimedPaneTest {

    /** Reclaim and redeem replies are accepted only with the publisher's signature over the text before it. */
    @Test
    public void confirmationNeedsPublisherSignature() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair vp = kpg.generateKeyPair(), user = kpg.generateKeyPair();
        String signed = "<confirmation><voucher>V</voucher><voucherFile>f7</voucherFile>";
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(vp.getPrivate());
        sig.update(signed.getBytes());
        String conf = signed + "<signature>" + StringUtils.encodeBase64(sig.sign(), false)
                + "</signature></confirmation>";
        String enc = EncodingUtils.makeBase64PubkeyEncStr(conf, user.getPublic());

        Element elt = UnclaimedPane.verifyConfirmation(enc, user.getPrivate(), vp.getPublic());
        assertEquals("f7", elt.elementTextTrim("voucherFile"));
        assertNull(UnclaimedPane.verifyConfirmation(enc, user.getPrivate(), user.getPublic()));
        String forged = EncodingUtils.makeBase64PubkeyEncStr(conf.replace("f7", "f8"), user.getPublic());
        assertNull(UnclaimedPane.verifyConfirmation(forged, user.getPrivate(), vp.getPublic()));
    }
}
