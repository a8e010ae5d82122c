package org.alrinex.spark.ui.wallet;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;

/**
 * This JPanel logs the user in to a wallet. Phase 1 takes the publisher, wallet ID and PIN and asks
 * the publisher for the long-phrase stored under SHA-512(wallet ID, PIN). Phase 2 shows that
 * long-phrase for the user to recognise, takes the passphrase, and fetches the login blob under
 * SHA-512(hashkey, long-phrase). The hashes are the ones NewSafePane stores at wallet creation.
 */
final public class LoginPane extends JPanel {

    private WalletClient m_Plugin; // The parent plugin
    private WTabManager m_TabManager; // Enclosing tab manager

    private ArrayList<String> m_PubList; // Stripped list of voucher publishers ("@domain")
    /**
     * Same order as m_PubList, so the combo index picks the full publisher name from this list.
     */
    private List<String> m_AllPublishers; // Full voucher publishers list
    private final Font M_PromptFont;

    private JComboBox<String> m_PubSelect;
    private JTextField m_VSnumUI;
    private JPasswordField m_PinUI;
    private JPasswordField m_PassphraseUI;
    private JScrollPane m_ScrollPane;

    private String m_VSnumber; // full wallet ID being logged in
    private String m_PIN;
    private byte[] m_Hashkey; // SHA-512(VS# || PIN)
    private String m_Challenge; // long-phrase returned by the publisher
    private String m_Loginblob;
    private String m_Passphrase;

    /**
     * The only constructor. It sends nothing: the tab manager builds one at plugin start.
     *
     * @param plugin the Wallet plugin
     * @param mgr the tab manager context
     */
    public LoginPane(WalletClient plugin, WTabManager mgr) {
        super();
        m_Plugin = plugin;
        m_TabManager = mgr;
        M_PromptFont = new Font("SansSerif", Font.BOLD, 13);
        m_PubList = new ArrayList<String>();
        m_AllPublishers = new ArrayList<String>();
        // Kept non-null: setLoginblob and clearSecrets also store "" rather than null.
        m_Challenge = "";
        m_Loginblob = "";
        setLayout(new GridLayout(1, 1));
    }

    /**
     * Gets from the publisher the list of voucher publishers for the login combo, waiting for the
     * reply. The OFS listener hands REP_publisher_list to NewSafePane, so this uses its own
     * collector. Without an OFS connection the list is left as it was.
     */
    public void getPublisherList() {
        XMPPConnection conn = m_Plugin.getOFSConnection();
        if ((conn == null) || !conn.isConnected()) {
            Log.warning("No OFS connection for the publisher list");
            return;
        }
        VscState stData = m_Plugin.getVscState();
        OFSMessage creS = new OFSMessage();
        creS.setType(IQ.Type.GET);
        creS.setFrom(conn.getUser());
        creS.setTo(conn.getServiceName());
        creS.setPacketID("create_" + stData.getNextOFSid());
        // The publisher list is read from the reply to REQ_create_safe.
        creS.setOpcode("REQ_create_safe");

        // The collector is made before sending, so a fast reply cannot be missed.
        PacketCollector repColl = conn.createPacketCollector(new PacketIDFilter(creS.getPacketID()));
        conn.sendPacket(creS);
        stData.setLastActivity(creS);
        IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
        repColl.cancel();
        // instanceof is false for a null result, so a timeout also keeps the previous list.
        if (!(reply instanceof OFSMessage) || (reply.getType() == IQ.Type.ERROR)) {
            Log.error("No publisher list for login");
            return;
        }
        stData.setLastActivity(reply);
        List<String> pubs = ((OFSMessage) reply).getVoucherPublishers();
        // An empty list keeps the previous one, so the combo does not lose its choices.
        if (pubs.isEmpty()) {
            return;
        }
        m_AllPublishers = pubs;
        m_PubList.clear();
        for (String vPub : pubs) {
            // Only the domain part is shown: "vpub@domain" becomes "@domain". A name with no '@'
            // is shown whole.
            int atIdx = vPub.indexOf('@');
            m_PubList.add(atIdx == -1 ? vPub : vPub.substring(atIdx));
        }
    }

    /**
     * Shown after an automatic logout for inactivity; leads back to phase 1.
     */
    public void initPhase0() {
        JTextArea note = new JTextArea("\nYou were logged out of your wallet after a period of inactivity.\n", 3, 40);
        note.setEditable(false);
        note.setLineWrap(true);
        note.setWrapStyleWord(true);
        note.setBackground(m_Plugin.m_LabelBackColor);
        note.setFocusable(false);
        JButton again = new JButton(transitionAction("Log In Again", 1));
        again.setFont(m_Plugin.M_ButtonFont);
        showScreen("Wallet Logged Out", again, note);
    }

    /**
     * Asks for the publisher, wallet ID and PIN; also offers wallet creation and recovery.
     */
    public void initPhase1() {
        this.setCursor(null);
        // Anything left from an earlier attempt is wiped each time phase 1 is shown, including the
        // hashkey bytes.
        clearSecrets();
        // The combo holds a copy of m_PubList. If the combo is empty, sendChallengeRequest
        // refetches the list and fills it.
        m_PubSelect = new JComboBox<>(new Vector<>(m_PubList));
        m_PubSelect.setToolTipText("The publisher where your wallet was created");
        m_VSnumUI = new JTextField(20);
        m_VSnumUI.setDropTarget(null);
        m_VSnumUI.setToolTipText("<html>A wallet ID resembles an email<br/>address, and is case-insensitive</html>");
        m_PinUI = new JPasswordField(8);
        m_PinUI.setDropTarget(null);

        JPanel vsGrp = new JPanel();
        vsGrp.setLayout(new BoxLayout(vsGrp, BoxLayout.X_AXIS));
        vsGrp.add(m_VSnumUI);
        vsGrp.add(m_PubSelect);

        JButton submit = new JButton(new AbstractAction("Continue") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                LoginPane.this.sendChallengeRequest();
            }
        });
        submit.setToolTipText("Enter your wallet ID and PIN and click here");
        submit.setFont(m_Plugin.M_ButtonFont);
        JButton create = new JButton(transitionAction("New Wallet", 3));
        create.setToolTipText("Click here to create a new wallet");
        create.setFont(m_Plugin.M_ButtonFont);
        JButton recover = new JButton(transitionAction("Recover", 13));
        recover.setToolTipText("<html>Click here if you have forgotten<br/>your PIN or phrases</html>");
        recover.setFont(m_Plugin.M_ButtonFont);

        showScreen("Wallet Login", submit, prompt("Enter your wallet ID"), vsGrp,
                prompt("Enter your PIN"), m_PinUI, create, recover);
        // Focus is requested after showScreen has added the field to this panel.
        m_VSnumUI.requestFocusInWindow();
    }

    /**
     * Shows the long-phrase the publisher holds for this wallet ID and PIN, and asks for the
     * passphrase.
     */
    public void initPhase2() {
        this.setCursor(null);
        // The long-phrase is shown before the passphrase is typed. The passphrase is never sent:
        // the login index is built from the hashkey and the long-phrase, and the passphrase only
        // decrypts the returned blob.
        JTextArea lpInfo = new JTextArea("Your long-phrase is:   " + m_Challenge + "\n\n"
                + "If this is not the long-phrase you chose, do not enter your passphrase.", 4, 40);
        lpInfo.setEditable(false);
        lpInfo.setLineWrap(true);
        lpInfo.setWrapStyleWord(true);
        lpInfo.setBackground(m_Plugin.m_LabelBackColor);
        lpInfo.setFocusable(false);
        m_PassphraseUI = new JPasswordField(24);
        m_PassphraseUI.setDropTarget(null);

        JButton submit = new JButton(new AbstractAction("Log In") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                LoginPane.this.sendLoginblobRequest();
            }
        });
        submit.setToolTipText("Enter your passphrase and click here");
        submit.setFont(m_Plugin.M_ButtonFont);
        JButton back = new JButton(transitionAction("Back", 1));
        back.setToolTipText("Click here to return to the first login screen");
        back.setFont(m_Plugin.M_ButtonFont);

        showScreen("Wallet Login (Step 2)", submit, lpInfo, prompt("Enter your passphrase"),
                m_PassphraseUI, back);
        m_PassphraseUI.requestFocusInWindow();
    }

    /**
     * Records the long-phrase from a REP_long-phrase_challenge reply.
     */
    public void setChallenge(OFSMessage challenge) {
        if (challenge != null) {
            // Trimmed because the login index hashes these exact bytes; surrounding whitespace
            // would give a different index.
            m_Challenge = challenge.getChallenge().trim();
        }
    }

    public void setLoginblob(String blob) {
        // A null blob is stored as "", which decryptSecrets rejects.
        m_Loginblob = (blob == null) ? "" : blob.trim();
    }

    /**
     * Decrypts the login blob with the passphrase and loads the wallet secrets. Shows its own error.
     *
     * @return true when the secrets are initialized
     */
    public boolean decodeLoginblob() {
        String err = "could not log in";
        // Null here covers an empty blob, no passphrase, a failed decryption and unparsable
        // plaintext.
        Element sec = decryptSecrets(m_Loginblob, m_Passphrase);
        if (sec == null) {
            Log.error("Login blob did not decrypt or parse");
            showError(err, "wrong passphrase, or bad login data", "please try again");
            return false;
        }
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        try {
            X509Certificate cert = EncodingUtils.getCertFromBase64Str(sec.elementTextTrim("certificate"));
            byte[] keyBytes = StringUtils.decodeBase64(sec.elementTextTrim("private_key"));
            // The key factory uses whatever algorithm the certificate's public key names, so the
            // key type is never hard-coded.
            PrivateKey privKey = KeyFactory.getInstance(cert.getPublicKey().getAlgorithm())
                    .generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            // DHT hash: SHA-512 over wallet ID, PIN and passphrase in that order, Base64 without
            // line breaks.
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(m_VSnumber.getBytes());
            md.update(m_PIN.getBytes());
            md.update(m_Passphrase.getBytes());
            String dhtHash = StringUtils.encodeBase64(md.digest(), false);
            // A false result is turned into an exception, so it reaches the same error path as a
            // missing element. A missing element shows up as a NullPointerException from
            // toCharArray.
            if (!secrets.initialize(m_VSnumber, cert, privKey,
                    sec.elementTextTrim("voucher_index").toCharArray(),
                    sec.elementTextTrim("voucher_rd_cap").toCharArray(),
                    sec.elementTextTrim("receipts_index").toCharArray(),
                    sec.elementTextTrim("receipts_rw_cap").toCharArray(),
                    dhtHash.toCharArray(), sec.elementTextTrim("voucher_rw_cap"))) {
                throw new IllegalArgumentException("incomplete wallet data");
            }
        } catch (Exception e) { // missing element, bad cert or key
            Log.error("Login blob contents unusable", e);
            showError(err, "wallet data incomplete or damaged", "please contact your publisher");
            return false;
        }
        // Replaces the publisher stored in phase 1 with the one recorded in the wallet data.
        secrets.setPublisher(sec.elementTextTrim("voucher_publisher"));
        // Wiped only on success. After a failure the PIN, passphrase and hashkey stay set until
        // initPhase1 calls clearSecrets.
        clearSecrets();
        return true;
    }

    /**
     * Builds the full wallet ID: the typed ID in lower case, as wallet IDs are made, with any
     * domain replaced by the publisher's.
     */
    static String makeVSnumber(String typed, String publisher) {
        String vsStr = typed.trim().toLowerCase();
        int atIdx = vsStr.indexOf('@');
        if (atIdx != -1) {
            vsStr = vsStr.substring(0, atIdx);
        }
        atIdx = publisher.indexOf('@');
        return vsStr + ((atIdx == -1) ? "" : publisher.substring(atIdx));
    }

    /** SHA-512(VS# || PIN), the hashkey stored at wallet creation. */
    static byte[] makeHashkey(String vsNum, String pin) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        // No separator: the ID bytes are followed directly by the PIN bytes.
        md.update(vsNum.getBytes());
        md.update(pin.getBytes());
        return md.digest();
    }

    /** Base64 SHA-512(hashkey || long-phrase), the login index stored at wallet creation. */
    static String makeLoginIndex(byte[] hashkey, String longPhrase) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        md.update(hashkey);
        md.update(longPhrase.getBytes());
        return StringUtils.encodeBase64(md.digest(), false);
    }

    /**
     * Decrypts the secret details, which NewSafePane DES-encrypted under the passphrase bytes, and
     * parses them (they have no root element).
     *
     * @return the wrapping element, or null on any failure
     */
    static Element decryptSecrets(String loginblob, String passphrase) {
        if ((loginblob == null) || loginblob.isEmpty() || (passphrase == null)) {
            return null;
        }
        // The DES key string is the Base64 of the passphrase bytes, not the passphrase itself.
        String key = StringUtils.encodeBase64(passphrase.getBytes(), false);
        String plain = EncodingUtils.getStrFromBase64DESEnc(loginblob, key);
        if ((plain == null) || plain.isEmpty()) {
            return null;
        }
        // The plaintext holds several top-level elements, so it is wrapped to give a single root
        // for parsing.
        return EncodingUtils.buildElement("<secret_details>" + plain + "</secret_details>");
    }

    /**
     * Sends REQ_long-phrase_challenge with the publisher and hashkey, waiting for the reply.
     */
    private void sendChallengeRequest() {
        String typed = m_VSnumUI.getText();
        String pin = new String(m_PinUI.getPassword());
        if (m_PubSelect.getItemCount() == 0) {
            // the list could not be fetched when this screen was built
            getPublisherList();
            // Adding to an empty combo selects the first item, so the check below passes as soon
            // as any publisher arrives.
            for (String vPub : m_PubList) {
                m_PubSelect.addItem(vPub);
            }
        }
        if (m_PubSelect.getSelectedIndex() < 0) {
            showError("cannot log in", "publisher list unavailable", "please try again later");
            return;
        }
        if (typed.trim().isEmpty() || pin.isEmpty()) {
            showError("cannot log in", "wallet ID or PIN missing", "please enter both");
            return;
        }
        // Combo indices line up with m_AllPublishers, so this gives the full publisher name.
        String pub = m_AllPublishers.get(m_PubSelect.getSelectedIndex());
        m_VSnumber = makeVSnumber(typed, pub);
        m_PIN = pin;
        try {
            m_Hashkey = makeHashkey(m_VSnumber, m_PIN);
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("Cannot find SHA-512 hash algorithm", nsae);
            showError("can't construct SHA512 hash", nsae.getMessage());
            return;
        }
        // Stored now because sendLoginblobRequest reads the publisher back in phase 2.
        m_Plugin.getLoginSecrets().setPublisher(pub);
        OFSMessage req = newRequest("REQ_long-phrase_challenge", pub);
        req.setHashkey(StringUtils.encodeBase64(m_Hashkey, false));
        sendAndWait(req, "REP_long-phrase_challenge");
    }

    /**
     * Sends REQ_login-blob with the publisher and login index, waiting for the reply.
     */
    private void sendLoginblobRequest() {
        String pph = new String(m_PassphraseUI.getPassword());
        // A null hashkey means phase 1 did not finish, or its secrets were cleared since.
        if (pph.isEmpty() || (m_Hashkey == null)) {
            showError("cannot log in", "passphrase missing", "please enter your passphrase");
            return;
        }
        m_Passphrase = pph;
        String pub = m_Plugin.getLoginSecrets().getPublisher();
        OFSMessage req = newRequest("REQ_login-blob", pub);
        try {
            req.setLogin_index(makeLoginIndex(m_Hashkey, m_Challenge));
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("Cannot find SHA-512 hash algorithm", nsae);
            showError("can't construct SHA512 hash", nsae.getMessage());
            return;
        }
        sendAndWait(req, "REP_login-blob");
    }

    private OFSMessage newRequest(String opcode, String publisher) {
        XMPPConnection conn = m_Plugin.getOFSConnection();
        OFSMessage req = new OFSMessage();
        req.setType(IQ.Type.GET);
        req.setFrom(conn.getUser());
        req.setTo(conn.getServiceName());
        // The packet ID comes from the VscState counter, so the collector in sendAndWait matches
        // only this request's reply.
        req.setPacketID("login_" + m_Plugin.getVscState().getNextOFSid());
        req.setOpcode(opcode);
        req.setVoucher_publisher(publisher);
        return req;
    }

    /**
     * Sends a login request and hands the reply, or a 504 timeout reply, to the OFS listener.
     */
    private void sendAndWait(OFSMessage req, String repOpcode) {
        XMPPConnection conn = m_Plugin.getOFSConnection();
        VscState stData = m_Plugin.getVscState();
        PacketCollector repColl = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        conn.sendPacket(req);
        stData.setLastActivity(req);
        // Blocks for up to the plugin timeout.
        IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
        repColl.cancel();
        this.setCursor(null);
        OFSMessage rep;
        // A timeout becomes a local ERROR reply with code 504 carrying the expected reply opcode,
        // so the listener handles it like a server error.
        if (reply == null) {
            rep = new OFSMessage();
            rep.setOpcode(repOpcode);
            rep.setFrom(req.getTo());
            rep.setTo(req.getFrom());
            rep.setPacketID(req.getPacketID());
            rep.setType(IQ.Type.ERROR);
            rep.setErrcode(504);
            rep.setErrmsg("timed out");
        } else {
            rep = (OFSMessage) reply;
        }
        m_Plugin.getOFSListener().processPacket(rep);
    }

    private void clearSecrets() {
        if (m_Hashkey != null) {
            // The hashkey bytes are zeroed before the reference is dropped. The String fields can
            // only be dropped.
            Arrays.fill(m_Hashkey, (byte) 0);
        }
        m_Hashkey = null;
        m_PIN = m_Passphrase = null;
        m_Challenge = m_Loginblob = "";
    }

    private AbstractAction transitionAction(String name, final int state) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent ae) {
                LoginPane.this.m_TabManager.queueTransition(new Integer(state));
                LoginPane.this.m_TabManager.makeTransition();
            }
        };
    }

    private JLabel prompt(String text) {
        JLabel lab = new JLabel(text, SwingConstants.CENTER);
        lab.setFont(M_PromptFont);
        return lab;
    }

    /**
     * Replaces the panel contents: the given items one per line, then a button row with the other
     * buttons on the left and the default button on the right.
     */
    private void showScreen(String title, JButton defButton, Object... items) {
        if (m_ScrollPane != null) {
            m_ScrollPane.removeAll();
        }
        removeAll();
        setBorder(BorderFactory.createTitledBorder(title));
        JPanel pane = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.NORTH;
        pane.add(Box.createVerticalStrut(40), gbc);
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setPreferredSize(new Dimension(450, 30));
        buttonPane.add(Box.createHorizontalGlue());
        // Buttons go into the button row in the given order. Every other item must be a Component
        // and gets its own line, followed by a 10-pixel gap.
        for (Object item : items) {
            if (item instanceof JButton) {
                buttonPane.add((JButton) item);
                buttonPane.add(Box.createHorizontalStrut(20));
            } else {
                pane.add((Component) item, gbc);
                pane.add(Box.createVerticalStrut(10), gbc);
            }
        }
        // The default button always goes last, after a 60-pixel gap.
        buttonPane.add(Box.createHorizontalStrut(60));
        buttonPane.add(defButton);
        buttonPane.add(Box.createHorizontalGlue());
        pane.add(Box.createVerticalStrut(30), gbc);
        pane.add(buttonPane, gbc);
        m_ScrollPane = new JScrollPane(pane);
        m_ScrollPane.setBorder(null);
        add(m_ScrollPane);
        defButton.setDefaultCapable(true);
        JRootPane jrp = getRootPane();
        // getRootPane is null until the panel is in a window; in that case no default button is
        // set for Enter.
        if (jrp != null) {
            jrp.setDefaultButton(defButton);
        }
        revalidate();
        repaint();
    }

    private void showError(String errMsg, String cause) {
        this.setCursor(null);
        m_TabManager.showError(errMsg, cause);
    }

    private void showError(String errMsg, String cause, String action) {
        this.setCursor(null);
        m_TabManager.showError(errMsg, cause, action);
    }
}
