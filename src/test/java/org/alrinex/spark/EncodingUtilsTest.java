/*
 * Tests EncodingUtils. Public-key encryption must round trip and return null for a wrong key or
 * clear text. DES encryption must round trip with a raw key for encrypting and its Base64 form for
 * decrypting. buildElement must return null for malformed XML.
 */
package org.alrinex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;

public class EncodingUtilsTest {

    /** Key pair made as NewSafePane makes the wallet key (algorithm and length from the VP). */
    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    @Test
    public void pubkeyEncryptionRoundTripsLongTextAndFailsWithWrongKey() throws Exception {
        KeyPair mine = newKeyPair();
        StringBuilder sb = new StringBuilder();
        // 300 repetitions with a non-ASCII character make the text far longer than one RSA block
        // and check that the character survives.
        for (int i = 0; i < 300; i++) {
            sb.append("<value units=\"GRAM\">").append(i).append(" \u00e9</value>");
        }
        String plain = sb.toString(); // several KB, beyond one RSA block
        String enc = EncodingUtils.makeBase64PubkeyEncStr(plain, mine.getPublic());
        assertEquals(plain, EncodingUtils.getStrFromBase64PubkeyEnc(enc, mine.getPrivate()));
        assertNull(EncodingUtils.getStrFromBase64PubkeyEnc(enc, newKeyPair().getPrivate()));
        // SVXListener relies on null for a reply that is clear text
        assertNull(EncodingUtils.getStrFromBase64PubkeyEnc("code 500: error", mine.getPrivate()));
    }

    @Test
    public void desEncryptionRoundTripsWithBase64KeyAndFailsWithWrongKey() {
        byte[] key = "passphrase12".getBytes();
        String enc = EncodingUtils.makeBase64DESkeyEncStr("<pin>1234</pin>", key);
        // The key is passed as raw bytes to encrypt but as Base64 text to decrypt.
        assertEquals("<pin>1234</pin>",
            EncodingUtils.getStrFromBase64DESEnc(enc, StringUtils.encodeBase64(key, false)));
        String wrong = EncodingUtils.getStrFromBase64DESEnc(enc,
            StringUtils.encodeBase64("otherphrase1".getBytes(), false));
        // A wrong key is only required not to give back the plaintext; the result may be null or
        // garbage.
        assertFalse("<pin>1234</pin>".equals(wrong));
    }

    @Test
    public void malformedXmlGivesNull() {
        assertNull(EncodingUtils.buildElement("<voucher><details></voucher>"));
        assertNull(EncodingUtils.buildElement(""));
    }
}
