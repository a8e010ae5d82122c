/*
 * Checks LoginPane's static helpers against the scheme that wallet creation uses. makeVSnumber
 * joins the user part with the publisher's domain. makeHashkey and makeLoginIndex are compared
 * with a chained SHA-512 computed here. decryptSecrets opens a DES-encrypted secrets string with
 * the right passphrase and returns null with a wrong one.
 */
package org.alrinex.spark.ui.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.MessageDigest;

import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.alrinex.spark.EncodingUtils;
import org.junit.Test;

public class LoginPaneTest {

    /** The login requests must carry the hashes NewSafePane.sendInitSafe stores at creation. */
    @Test
    public void loginHashesAreTheOnesWalletCreationStores() throws Exception {
        String vs = LoginPane.makeVSnumber(" abc-12345@typo.example", "vp@walletnet.example");
        assertEquals("abc-12345@walletnet.example", vs);
        String pin = "4711", longPhrase = "Lp12345678";
        // as NewSafePane: hashkey = SHA-512(VS# || PIN), login_index = SHA-512(hashkeyBytes || LP)
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        // getBytes uses the platform default charset here as well, so both sides hash the same
        // bytes.
        md.update(vs.getBytes());
        md.update(pin.getBytes());
        byte[] hashkeyBytes = md.digest();
        // The reset starts the second digest fresh, fed with the first digest's bytes and then the
        // long phrase.
        md.reset();
        md.update(hashkeyBytes);
        md.update(longPhrase.getBytes());
        String loginIndex = StringUtils.encodeBase64(md.digest(), false);

        byte[] hashkey = LoginPane.makeHashkey(vs, pin);
        // The arrays are compared through Base64 strings, since assertEquals on arrays would
        // compare identity.
        assertEquals(StringUtils.encodeBase64(hashkeyBytes, false), StringUtils.encodeBase64(hashkey, false));
        assertEquals(loginIndex, LoginPane.makeLoginIndex(hashkey, longPhrase));
    }

    /** secret_details is DES-encrypted under the passphrase bytes (NewSafePane) and opened with the passphrase. */
    @Test
    public void loginBlobOpensWithThePassphraseOnly() {
        String secret = "<voucher_publisher>vp@walletnet.example</voucher_publisher>\n"
                + "<voucher_index>IDX1</voucher_index>\n";
        // The secrets are encrypted with the passphrase's bytes as the DES key, as at creation.
        String blob = EncodingUtils.makeBase64DESkeyEncStr(secret, "pass-phrase1".getBytes());
        Element sec = LoginPane.decryptSecrets(blob, "pass-phrase1");
        assertEquals("IDX1", sec.elementTextTrim("voucher_index"));
        assertEquals("vp@walletnet.example", sec.elementTextTrim("voucher_publisher"));
        // A wrong passphrase yields null rather than an exception.
        assertNull(LoginPane.decryptSecrets(blob, "wrong-phrase"));
    }
}
