/*
 * Runs the wallet's token purchase screen in one of two modes. When prepDisplay finds an operation
 * pane waiting for tokens, it runs in auto mode: it picks vouchers that cover the lot value and
 * fires the purchase action itself. Otherwise the user picks a voucher and types a quantity;
 * TokDocumentListener checks each edit and undoes bad insertions through a queued
 * TextComponentMod. The purchase action validates the lot, builds a signed and encrypted split or
 * merge voucher request, commits the vouchers and sends it as an OFS packet.
 * processPurchTokenReply then decrypts and verifies the reply, records any change voucher, spends
 * the committed vouchers and moves to the pending-tokens transition. m_LotSize and m_AutoMode are
 * shared by all these steps, and m_LotSize returns to 0 after an abort or a finished purchase.
 */
package org.alrinex.spark.ui.wallet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.VoucherRequest;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.VoucherTableModel;

/**
 * Token purchase pane, used automatically when another operation lacks tokens, or manually otherwise.
 *
 */
public final class TokensPane extends WorkPane {
    /**
     * Inclusive lower bound on a lot. The purchase action rejects smaller lots, and
     * buildEquivStrings and voucherSelectChanged disable the Buy button below it.
     */
    private static final int M_MinTokens = 10; // lowest token lot size we allow
    /**
     * Inclusive upper bound, checked in the same three places. A lot of 200 is accepted and 201 is
     * rejected.
     */
    private static final int M_MaxTokens = 200; // max tokens we allow to be purchased in one lot
    private AbstractAction      m_PurchTokensAction;
    private AbstractAction      m_AbortAction;
    private JButton             m_PurchaseButton;
    private JButton             m_AbortButton;
    private JPanel              m_TokBuy;
    private JPanel              m_QuanPane;
    private JTextField          m_TokenQuantity;
    private JLabel              m_TokenValue;
    private JLabel              m_TokenEquiv;
    /**
     * Current lot in tokens, shared by the edit listener, the purchase action and the reply
     * handler. A value of 0 means no lot has been chosen yet, so prepDisplay loads the user's
     * preferred lot size.
     */
    private int                 m_LotSize;
    /**
     * True from the moment an undo is queued until TextComponentMod has rewritten the field. While
     * it is set, the listener ignores the document events that the rewrite fires, and queueTextMod
     * refuses to queue a second undo.
     */
    private boolean             m_DoingUndo;
    private TokDocumentListener m_TokQuantListener;
    /**
     * Set by prepDisplay. When true, the purchase action logs failures instead of showing dialogs,
     * and the progress bar is shown in the status bar while the purchase runs.
     */
    private boolean             m_AutoMode = true; // auto when accessed from another panel, manual otherwise
    private JProgressBar        m_AutoProgress; // status bar progress indicator when buying tokens automatically

    /**
     * Validates edits of the token quantity field, undoing invalid insertions.
     */
    final class TokDocumentListener implements DocumentListener {
        /**
         * Edits made by an undo in progress are ignored. Otherwise a valid entry refreshes the
         * value labels and the Buy button state.
         */
        public void insertUpdate(DocumentEvent de) {
            if(m_DoingUndo)
                return;
            Document doc = de.getDocument();
            String curTxt = "";
            if(parseValue()) {
                buildEquivStrings();
                return;
            }
            // if it got here, the entered text isn't a valid number, so need to undo the insertion
            int changeAt = de.getOffset(); // where the change occurred is where the new text was inserted
            try {
                curTxt = doc.getText(0, doc.getLength());
                String modTxt = curTxt.substring(0, changeAt) + curTxt.substring(changeAt + de.getLength());
                // Swing does not allow a document to be changed from inside its own listener
                // notification, so the restore is queued to run later on the event thread.
                queueTextMod(m_TokenQuantity, modTxt);
            } catch(BadLocationException ble) {
                Log.error("Cannot undo bad token quantity edit", ble);
            }
        }

        /**
         * Deletions are never undone. If the remaining text fails to parse, m_LotSize keeps its
         * previous value and the labels are left unchanged.
         */
        public void removeUpdate(DocumentEvent de) {
            if(m_DoingUndo)
                return;
            if(parseValue()) {
                buildEquivStrings();
                return;
            }
        }

        public void changedUpdate(DocumentEvent de) {
            Log.debug("Got unexpected changedUpdate event from JTextField");
        }

        // parse the user input and return true if value is an unsigned integer, false otherwise
        private boolean parseValue() {
            // m_LotSize is changed only on a successful parse, so a failed parse leaves the last
            // good value in place.
            String enteredVal = m_TokenQuantity.getText();
            // first, we allow empty string since this represents a transitional state
            if(enteredVal.isEmpty() || enteredVal.equals("0")) {
                m_LotSize = 0;
                return true;
            }
            // next, reject long-literal suffixes
            if(enteredVal.indexOf('l') != -1 || enteredVal.indexOf('L') != -1)
                return false;
            // reject signed values
            if(enteredVal.startsWith("-") || enteredVal.startsWith("+"))
                return false;
            Integer val = 0;
            try {
                // Any text that parseInt rejects makes the insertion be undone, including letters,
                // spaces, decimals and values beyond Integer.MAX_VALUE. Leading zeros are
                // accepted, so "010" becomes 10.
                val = Integer.parseInt(enteredVal);
            } catch(NumberFormatException nfe) {
                return false;
            }
            m_LotSize = val;
            return true;
        }
    }

    /**
     * This class modifies a JTextComponent after a short delay on the event dispatch thread.
     */
    class TextComponentMod implements Runnable {
        JTextComponent m_ModComponent;
        String         m_NewContents;

        /**
         * Constructor instantiates the modification to perform.
         * 
         * @param txtComp - text component to modify
         * @param newText - string to set the component to
         */
        public TextComponentMod(JTextComponent txtComp, String newText) {
            m_ModComponent = txtComp;
            m_NewContents = new String(newText);
        }

        /**
         * Runs the text component update.
         */
        public void run() {
            // This runs on the event dispatch thread through invokeLater, so the pause also holds
            // up other UI events for 25 ms before the field is rewritten.
            try {
                Thread.sleep(25);
            } catch(InterruptedException e) {
            }
            m_ModComponent.setText(m_NewContents);
            // The flag is cleared only after setText, so the listener skips the remove and insert
            // events that setText fires. The caret then moves to the end, and the labels are
            // rebuilt from m_LotSize, which still holds the last valid value.
            m_DoingUndo = false;
            m_ModComponent.setCaretPosition(m_NewContents.length());
            buildEquivStrings();
        }
    }

    /**
     * Creates the widgets once; prepDisplay later fills m_TokBuy and chooses between auto and
     * manual layouts.
     */
    public TokensPane(WalletClient plugin, HomePane home, WTabManager mgr) {
        super(plugin, home, mgr);
        String buyTxt = "You don't have enough tokens to perform the last operation you requested.<br/><br/>" + "Please select a voucher and enter the number of tokens you wish to buy " + "(minimum " + M_MinTokens + ").  "
                + "You will receive a voucher back for any change.";

        m_UserInstructs = buyTxt;

        setPurchTokensAction();
        m_PurchaseButton = new JButton(m_PurchTokensAction);
        m_PurchaseButton.setFont(m_Plugin.M_ButtonFont);
        // Stays disabled until buildEquivStrings or voucherSelectChanged finds a lot within range
        // and a voucher large enough to pay for it.
        m_PurchaseButton.setEnabled(false);

        // Aborting clears m_LotSize so the next display starts from the preferred lot size. It
        // also clears the pending pane, so no waiting operation resumes after the move to the main
        // menu.
        m_AbortAction = new AbstractAction("Abort Purchase") {
            public void actionPerformed(ActionEvent ae) {
                m_LotSize = 0;
                m_ButtonPane.removeAll();
                m_TabManager.setPendingTokens(null);
                m_TabManager.queueTransition(new Integer(WTabManager.M_GO_MAIN_MENU));
                m_TabManager.makeTransition();
            }
        };
        m_AbortButton = new JButton(m_AbortAction);
        m_AbortButton.setToolTipText("<html>Click here to abort token purchase<br/>" + "and return to the main menu</html>");
        m_AbortButton.setFont(m_Plugin.M_ButtonFont);

        m_HeadingPane.setLayout(new GridLayout(1, 3));

        m_TokQuantListener = new TokDocumentListener();
        m_TokenQuantity = new JTextField(6);
        // With the drop target removed, text cannot be dragged and dropped into the field.
        m_TokenQuantity.setDropTarget(null);
        m_TokenQuantity.setToolTipText("Enter the number of tokens you want");
        m_TokenQuantity.setHorizontalAlignment(JTextField.RIGHT);
        m_TokenQuantity.setPreferredSize(new Dimension(40, 30));
        m_TokenQuantity.setMaximumSize(new Dimension(40, 30));
        // Pressing Enter in the field reaches actionPerformed at the end of the class, which moves
        // focus to the next component.
        m_TokenQuantity.addActionListener(this);
        m_TokenValue = new JLabel();
        m_TokenValue.setHorizontalAlignment(JLabel.CENTER);
        m_TokenValue.setFont(m_ParentHome.M_TableFont);
        m_TokenEquiv = new JLabel();
        m_TokenEquiv.setHorizontalAlignment(JLabel.CENTER);
        m_TokenEquiv.setFont(new Font("SansSerif", Font.ITALIC, 13));
        m_TokenEquiv.setBorder(m_InsetBorder);

        m_TokBuy = new JPanel(new GridBagLayout());
        m_TokBuy.setBorder(null);
        m_TokBuy.setPreferredSize(UIManager.getDimension("vouchTableDim"));
        m_QuanPane = new JPanel();
        m_QuanPane.setLayout(new BoxLayout(m_QuanPane, BoxLayout.X_AXIS));
        m_QuanPane.setBorder(m_InsetBorder);
        m_QuanPane.setOpaque(false);
        m_AutoProgress = new JProgressBar();
        m_AutoProgress.setStringPainted(true);
        m_AutoProgress.setFont(m_ParentHome.M_DataFont);
        m_AutoProgress.setBackground(Color.LIGHT_GRAY);
        m_AutoProgress.setOpaque(true);
        // Indeterminate because the wait for the VP reply has no measurable progress. The bar is
        // placed in the status bar only in auto mode.
        m_AutoProgress.setIndeterminate(true);

        m_WorkArea.setBorder(null);
    }

    /**
     * Creates the Buy Now action. The button uses it, and in auto mode prepDisplay calls it
     * directly with a synthetic event.
     */
    private void setPurchTokensAction() {
        final String stdErr = "could not buy tokens";
        m_PurchTokensAction = new AbstractAction("Buy Now") {
            public void actionPerformed(ActionEvent ae) {
                Integer lotSz = null;
                try {
                    // Reparses the field instead of trusting m_LotSize, because the listener also
                    // accepts an empty field and values outside the allowed range.
                    lotSz = Integer.parseInt(m_TokenQuantity.getText());
                } catch(NumberFormatException nfe) {
                    showError("cannot purchase tokens", "invalid token lot size entered, " + m_TokenQuantity.getText(), "please enter a positive integral number");
                    return;
                }
                int sz = lotSz.intValue();
                if(sz < M_MinTokens) {
                    showError("cannot purchase tokens", "invalid token lot size entered, " + sz, "please enter a positive integral number at least " + M_MinTokens);
                    return;
                }
                if(sz > M_MaxTokens) {
                    showError("cannot purchase tokens", "too many tokens requested, " + sz, "please enter a number <= " + M_MaxTokens);
                    return;
                }
                // Keeps m_LotSize in step with the text that passed these checks, because the
                // request below is built from m_LotSize.
                if(sz != m_LotSize) {
                    m_LotSize = sz;
                }
                VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                // Get the selected vouchers
                ArrayList<XMLVoucher> pmtVouchers = vtm.getSelectedVouchers();
                // With nothing selected the purchase stops. In auto mode there is no user to show
                // a dialog to, so the failure is only logged.
                if(pmtVouchers.isEmpty()) {
                    if(!m_AutoMode)
                        showError(stdErr, "no vouchers selected", "please select exactly one voucher to use for payment");
                    else
                        Log.error("No vouchers for auto-token purchase");
                    return;
                }
                double vVal = 0;
                String asset = null, unit = null;
                // The vouchers' values are summed, but the asset and units come from the first
                // voucher alone. These price the token and label the output value.
                for(XMLVoucher voucher : pmtVouchers) {
                    vVal += voucher.getNPV();
                    if(asset == null) {
                        asset = voucher.getAsset();
                        unit = voucher.getUnits();
                    }
                }
                Integer tQuant = new Integer(m_LotSize);
                Double oneToken = XMLToken.getValueOfOneToken(asset, unit);
                // Gross value needed for the lot. For example, 20 tokens at 0.05 per token gives
                // 1.0 in the voucher's units, and the summed NPV must be at least that.
                double grVal = tQuant.doubleValue() * oneToken.doubleValue();
                if(vVal < grVal) {
                    if(!m_AutoMode)
                        showError(stdErr, "your voucher is of insufficient size", "please select a voucher worth at least " + grVal + " grams");
                    else
                        Log.error("Insufficient vouchers for auto-token purchase");
                    return;
                }
                // Maps each voucher to its stored file name; those names key the request's input
                // vouchers.
                Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();
                VsSecrets secData = m_Plugin.getLoginSecrets();
                VoucherRequest vReq = new VoucherRequest();
                // A single input voucher is split into the purchase value and any change; several
                // input vouchers are merged.
                if(pmtVouchers.size() == 1)
                    vReq.setAction("split");
                else
                    vReq.setAction("merge");
                vReq.setSigningVS(secData.getVSnumber());
                vReq.setFolderHash(new String(secData.getVoucherIndex()));
                vReq.setFolderCap(secData.getVouchRWCap());
                HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();
                for(XMLVoucher pmtVoucher : pmtVouchers) {
                    String sdsFile = vouchers.get(pmtVoucher);
                    inpVouchers.put(sdsFile, pmtVoucher);
                }
                // Only the purchase value is listed as an output.
                vReq.addOutputValue(grVal, unit);
                vReq.setInitialized();

                // Signing comes before encryption, and sendPurchaseTokens refuses any request that
                // is not encrypted.
                if(!vReq.signDetails(secData.getPrivKey())) {
                    Log.error("Unable to sign VR with VS privkey");
                    showError(stdErr, "error signing token purchase request");
                    return;
                }
                if(!vReq.encryptDetails(secData.getVPKey(), false)) {
                    Log.error("Unable to encrypt VR with VP pubkey");
                    showError(stdErr, "error encrypting purchase request for VP");
                    return;
                }
                // Login is checked after the local signing and encryption. The vouchers are
                // committed only once every check has passed, so a failure at any earlier step
                // leaves them uncommitted.
                if(!m_Plugin.getVscState().isLoggedIn()) {
                    Log.error("Cannot buy tokens while not logged in!");
                    showError("cannot buy tokens", "not logged in", "log in first");
                    return;
                }
                // mark the selected vouchers as committed
                vtm.commitVouchers(pmtVouchers);
                // send the purchase request to the VP
                sendPurchaseTokens(vReq);
            }
        };
    }

    /**
     * Sends the encrypted request to the OFS server and returns without waiting. The UI stays busy
     * (wait cursor, buttons off, and the progress bar in auto mode) until processPurchTokenReply
     * restores it.
     */
    private void sendPurchaseTokens(VoucherRequest vReq) {
        // A null or unencrypted request is an error on the client side, so it is only logged.
        if(vReq == null || !vReq.isEncrypted()) {
            Log.error("Null or unencrypted <voucherRequest/> for token purchase");
            return; // client error, no dialog
        }
        VscState state = m_Plugin.getVscState();
        if(!state.isLoggedIn()) {
            Log.error("Cannot buy tokens while not logged in!");
            showError("cannot buy tokens", "not logged in", "log in first");
            return;
        }
        // Send the packet to the OFS server
        m_ParentHome.setCursor(M_WaitCursor);
        setButtonState(false);
        if(m_AutoMode) {
            m_AutoProgress.setString("Purchasing " + m_LotSize + " tokens, please wait");
            // Replaces the status bar's contents with the progress bar; processPurchTokenReply
            // removes it and restores the default bar.
            JPanel statBar = m_Plugin.getStatusBar();
            statBar.removeAll();
            statBar.add(m_AutoProgress);
            statBar.invalidate();
            statBar.revalidate();
            statBar.repaint();
        }
        XMPPConnection conn = m_Plugin.getOFSConnection();
        OFSMessage buyTok = new OFSMessage();
        buyTok.setType(IQ.Type.SET);
        buyTok.setFrom(conn.getUser());
        buyTok.setTo(conn.getServiceName());
        // The packet id is "purch_" plus the session's next OFS id, for example purch_42, and the
        // filter below matches replies by this id.
        buyTok.setPacketID("purch_" + state.getNextOFSid());
        buyTok.setOpcode("REQ_purchase_tokens");
        buyTok.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher());
        buyTok.setVouchReq(vReq);
        PacketIDFilter pFilter = new PacketIDFilter(buyTok.getPacketID());
        // The filter is registered before sending, so a reply that arrives at once can already be
        // matched.
        m_Plugin.getOFSListener().addFilter(buyTok.getPacketID(), pFilter);
        conn.sendPacket(buyTok);
        // Records this packet as the session's last activity.
        state.setLastActivity(buyTok);
    }

    /**
     * Process a token purchase response from VP.
     * 
     * @param purchRep the REP_tokens_purchased packet
     */
    public void processPurchTokenReply(OFSMessage purchRep) {
        // Rejects any reply other than REP_tokens_purchased before the cursor, buttons and status
        // bar are touched.
        if(purchRep == null || !purchRep.getOpcode().equalsIgnoreCase("REP_tokens_purchased")) {
            Log.error("Bad token purchase reply received");
            return;
        }
        // Undoes the busy state set in sendPurchaseTokens before any outcome is handled.
        m_ParentHome.setCursor(null);
        setButtonState(true);
        if(m_AutoMode) {
            JPanel statBar = m_Plugin.getStatusBar();
            statBar.remove(m_AutoProgress);
            m_Plugin.setDefaultStatusBar();
        }
        final String err = "could not process token purchase";
        // A server error leaves the committed vouchers untouched and drops the pending operation.
        if(purchRep.getType() == IQ.Type.ERROR) {
            Log.error("Error purchasing tokens, code " + purchRep.getErrcode() + ": " + purchRep.getErrmsg());
            // the server responded to our request with an error
            showError(err, "code " + purchRep.getErrcode() + ": " + purchRep.getErrmsg());
            m_TabManager.setPendingTokens(null);
            return;
        }
        m_ParentHome.setCursor(M_WaitCursor);
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        // Decodes the <purchased/> payload with the login private key; a null or empty result
        // counts as failure.
        String decPurch = EncodingUtils.getStrFromBase64PubkeyEnc(purchRep.getPurchased(), secrets.getPrivKey());
        if(decPurch == null || decPurch.isEmpty()) {
            Log.error("Unable to decode <purchased/> of " + purchRep.getOpcode());
            m_ParentHome.setCursor(null);
            showError(err, "could not decrypt reply confirmation", "log in again to recheck your voucher and token lists");
            m_TabManager.setPendingTokens(null);
            return;
        }
        Element purchElt = EncodingUtils.buildElement(decPurch);
        if(purchElt == null) {
            Log.error("Unable to parse <purchased/> of " + purchRep.getOpcode());
            m_ParentHome.setCursor(null);
            showError(err, "could not parse confirmation details");
            m_TabManager.setPendingTokens(null);
            return;
        }
        int tokenCount = 0;
        XMLVoucher changeVoucher = null;
        String chngVouchFile = null;
        // Every failure below, including a missing element or a bad signature, becomes a
        // DocumentException. The one handler after this block logs it, shows the message and drops
        // the pending operation.
        try {
            Element newToksElt = purchElt.element("tokenCount");
            if(newToksElt == null)
                throw new DocumentException("Missing tokenCount list");
            tokenCount = Integer.parseInt(newToksElt.getText());
            Element vouchElt = purchElt.element("voucher");
            if(vouchElt == null)
                throw new DocumentException("Missing change voucher");
            // An empty <voucher/> means the inputs matched the purchase value exactly. In that
            // case there is no change voucher and no <voucherFile/> is required.
            if(!vouchElt.asXML().equals("<voucher/>")) { // no change if VP got exact amount of tokens in voucher
                changeVoucher = XMLVoucher.getVoucherRep(vouchElt);
                Element fileElt = purchElt.element("voucherFile");
                if(fileElt == null)
                    throw new DocumentException("Missing change voucher filename");
                chngVouchFile = fileElt.getTextTrim();
            }
            Element sigElt = purchElt.element("signature");
            if(sigElt == null)
                throw new DocumentException("Missing VP signature");
            String b64Sig = sigElt.getTextTrim();
            // verify the VP signature over the data preceding it
            int sigIdx = decPurch.lastIndexOf("<signature");
            // The signed data is the decrypted text up to the last "<signature" tag, so the check
            // depends on the signature element coming after all the signed content.
            String sigData = decPurch.substring(0, sigIdx);
            Signature vpSig = null;
            try {
                // Verifies SHA1withRSA over that prefix with the VP public key from the login
                // secrets. Each crypto exception is rewrapped so it takes the common error path.
                vpSig = Signature.getInstance("SHA1withRSA");
                vpSig.initVerify(secrets.getVPKey());
                vpSig.update(sigData.getBytes());
                if(!vpSig.verify(StringUtils.decodeBase64(b64Sig))) {
                    throw new DocumentException("Invalid VP signature on reply");
                }
            } catch(NoSuchAlgorithmException nsae) {
                throw new DocumentException("No such sig algorithm", nsae);
            } catch(InvalidKeyException ike) {
                throw new DocumentException("Invalid VP pubkey", ike);
            } catch(SignatureException se) {
                throw new DocumentException("Unable to validate token purchase reply signature", se);
            }
        } catch(DocumentException de) {
            Log.error("Parse error on token purchase reply", de);
            m_ParentHome.setCursor(null);
            showError(err, "parse error: " + de.getMessage());
            m_TabManager.setPendingTokens(null);
            return;
        }
        if(changeVoucher != null)
            m_ParentHome.addVoucher(changeVoucher, chngVouchFile);
        m_ParentHome.setCursor(null);
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        // Spending uses the vouchers the purchase action committed, not the current selection. Any
        // change voucher has already been added just above.
        ArrayList<XMLVoucher> commitList = vtm.getCommittedVouchers();
        m_ParentHome.spendVouchers(commitList);
        if(!m_AutoMode)
            m_TabManager.showInfo("Your purchase of " + tokenCount + " tokens was successful.");
        // When syncPending is true, folder updates were queued and only a warning is shown.
        // Otherwise the buttons are disabled for the token query, and the cursor is reset once the
        // call returns.
        if(purchRep.syncPending()) {
            showError("warning: folder updates were queued", "SDS timeout", "wait a few minutes for tokens to appear");
        } else {
            // sync tokens from SDS
            XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
            m_ParentHome.setCursor(M_WaitCursor);
            setButtonState(false);
            m_TabManager.queryTokens(sdsConn, true);
            m_ParentHome.setCursor(null);
        }
        // Resetting the lot means the next prepDisplay reloads the preferred lot size, the same as
        // after an abort.
        m_LotSize = 0; // reset the lot size for next time
        m_ButtonPane.removeAll();
        // Both modes end with the pending-tokens transition.
        m_TabManager.queueTransition(new Integer(WTabManager.M_PENDING_TOKENS));
        m_TabManager.makeTransition();
        return;
    }

    /**
     * Builds the screen for this showing. Whether a pending operation pane is set decides between
     * auto and manual mode.
     */
    public void prepDisplay() {
        buildValueHeader();
        buildScreenLabel("Buy Tokens");
        // Note how many tokens are needed for the pending operation
        JPanel pendPane = m_TabManager.getPendingTokensPane();
        int tokReq = 0;
        String what = "";
        // The waiting operation's token need depends on its pane type. For example, a pending
        // MergePane shows "12 tokens to merge vouchers", while a null or unmatched pane shows "0
        // tokens ".
        if(pendPane instanceof ValidatePane) {
            tokReq = 4;
            what = "to validate a voucher";
        } else if(pendPane instanceof MergePane) {
            tokReq = 12;
            what = "to merge vouchers";
        } else if(pendPane instanceof SplitPane) {
            tokReq = 12;
            what = "to split a voucher";
        } else if(pendPane instanceof PaymentPane) {
            tokReq = 13;
            what = "to make a payment";
        } else if(pendPane instanceof NewReceiptPane) {
            tokReq = 1;
            what = "to store a receipt";
        } else if(pendPane instanceof IncomingPane) {
            tokReq = 6;
            what = "to receive a payment";
        } else if(pendPane instanceof ConfirmPane) {
            tokReq = 1;
            what = "to confirm a payment";
        } else if(pendPane instanceof CloseSafePane) {
            tokReq = 25;
            what = "to close a wallet";
        }
        m_TokenCost.setText(tokReq + " tokens " + what);

        Integer tokLotSize = null;
        // A lot of 0 means none has been chosen, so the preferred lot size is loaded. A lot left
        // from an earlier unfinished visit is kept.
        if(m_LotSize == 0) {
            tokLotSize = new Integer(m_Plugin.getUserPreferences().getTokenLotSize());
            m_LotSize = tokLotSize.intValue();
        } else {
            tokLotSize = new Integer(m_LotSize);
        }
        m_TokenQuantity.setText(tokLotSize.toString());

        // A non-null pane means another operation stopped for lack of tokens and is waiting to
        // resume.
        JPanel fromPane = m_TabManager.getPendingTokensPane();
        if(fromPane != null) {
            // Work is already halted while waiting for tokens, just do purchase and set another transition
            m_AutoMode = true;
            JLabel whatLab = new JLabel("Purchasing tokens " + what);
            whatLab.setFont(m_ParentHome.M_HeaderFont);
            m_TokBuy.removeAll();
            // Places the message between two 150-pixel struts in a single full-width column.
            m_GBC.gridheight = 3;
            m_GBC.fill = GridBagConstraints.HORIZONTAL;
            m_GBC.gridwidth = GridBagConstraints.REMAINDER;
            m_GBC.anchor = GridBagConstraints.NORTH;
            m_TokBuy.add(Box.createVerticalStrut(150), m_GBC);
            m_TokBuy.add(whatLab, m_GBC);
            m_TokBuy.add(Box.createVerticalStrut(150), m_GBC);
            m_WorkArea.setViewportView(m_TokBuy);
            revalidate();
            repaint();
            Integer tQuant = new Integer(m_LotSize);
            VoucherTableModel vtm = m_ParentHome.getVoucherModel();
            Hashtable<XMLVoucher, String> issuerVouchers = vtm.getIssuerVouchers();
            // With no vouchers the purchase cannot be priced, so the pending operation is dropped.
            if(issuerVouchers.isEmpty()) {
                showError("unable to purchase tokens for requested operation", "your wallet contains no vouchers");
                m_TabManager.setPendingTokens(null);
                return;
            }
            XMLVoucher firstVouch = vtm.getFirstVoucher();
            // The lot is priced in the first voucher's asset and units. For example, a lot of 50
            // at 0.05 per token asks autoSelectVouchers for vouchers worth 2.5.
            Double oneToken = XMLToken.getValueOfOneToken(firstVouch.getAsset(), firstVouch.getUnits());
            double grVal = tQuant.doubleValue() * oneToken.doubleValue();
            // auto-select vouchers covering the purchase value
            vtm.deselectAll();
            // Mode 1 is used for automatic selection. voucherSelectChanged reacts only in mode 2,
            // so it leaves the button alone here.
            vtm.setSelectMode(1);
            ArrayList<XMLVoucher> selVouchers = vtm.autoSelectVouchers(grVal);
            // A null result means the wallet cannot cover the lot, and the user is pointed to a
            // smaller preferred lot size.
            if(selVouchers == null) {
                showError("unable to purchase tokens for requested operation", "your wallet contains insufficient voucher value", "reduce the token lot size in your user preferences");
                m_TabManager.setPendingTokens(null);
            } else {
                vtm.selectVouchers(selVouchers);
                // proceed with token purchase
                ActionEvent trigger = new ActionEvent(m_PurchaseButton, m_LotSize, "AUTOBUY");
                m_PurchTokensAction.actionPerformed(trigger);
            }
            return;
        } else {
            // Manual mode: the user picks vouchers in the table and types a lot, and the Buy
            // button starts disabled.
            m_AutoMode = false;
            m_WorkBar.removeAll();
            m_WorkBar.add(m_AbortButton);
            m_ButtonPane.removeAll();
            m_ButtonPane.add(Box.createHorizontalStrut(350));
            m_PurchaseButton.setEnabled(false);
            m_PurchaseButton.setToolTipText("Select a voucher to pay for your token purchase");
            m_ButtonPane.add(m_PurchaseButton);
            VoucherTableModel vtm = m_ParentHome.getVoucherModel();
            vtm.deselectAll();
            // Mode 2 lets voucherSelectChanged update the Buy button as the user selects vouchers.
            vtm.setSelectMode(2);
            JTable vt = m_ParentHome.getVoucherTable();
            JScrollPane vouchSelect = new JScrollPane(vt);
            vouchSelect.setOpaque(true);
            vouchSelect.setBorder(null);
            vouchSelect.setPreferredSize(new Dimension(450, 150));
            m_TokBuy.removeAll();
            m_GBC.gridheight = 4;
            m_GBC.fill = GridBagConstraints.HORIZONTAL;
            m_GBC.gridwidth = GridBagConstraints.REMAINDER;
            m_GBC.anchor = GridBagConstraints.WEST;
            m_TokBuy.add(vouchSelect, m_GBC);
            m_TokBuy.add(Box.createVerticalStrut(20), m_GBC);
            m_QuanPane.removeAll();
            JLabel tokCntLab = new JLabel("Buy: ");
            tokCntLab.setLabelFor(m_TokenQuantity);
            tokCntLab.setFont(m_ParentHome.M_LabelFont);
            m_QuanPane.add(tokCntLab);
            // Cleared before the listener is attached, so the user's first edit is checked.
            m_DoingUndo = false;
            m_TokenQuantity.getDocument().addDocumentListener(m_TokQuantListener);
            m_QuanPane.add(m_TokenQuantity);
            // Fills the value labels for the lot shown before the user makes any edit.
            buildEquivStrings();
            m_QuanPane.add(m_TokenValue);
            m_TokBuy.add(m_QuanPane, m_GBC);
            m_TokBuy.add(m_TokenEquiv, m_GBC);
            m_WorkArea.setViewportView(m_TokBuy);
        }
    }

    // Constructs the user interface label giving the equivalent value to the # of tokens selected.
    private void buildEquivStrings() {
        // Formats with at least 2 and at most 4 decimals, no grouping, and the default locale's
        // separators. For example, 0.05 shows as 0.05 and 2.5 as 2.50.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(2);
        df.setMinimumIntegerDigits(1);
        df.setGroupingUsed(false);

        // Get one of the vouchers because the token unit value is based on the voucher asset
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        Hashtable<XMLVoucher, String> issuerVouchers = vtm.getIssuerVouchers();
        // This method also runs after every accepted edit, so an empty wallet shows this error
        // each time.
        if(issuerVouchers.isEmpty()) {
            showError("unable to purchase tokens for requested operation", "your wallet contains no vouchers");
            return;
        }
        // Only the first voucher is used for the human-readable label
        XMLVoucher firstv = vtm.getFirstVoucher();
        String asset = firstv.getAsset();
        Double oneToken = XMLToken.getValueOfOneToken(asset, firstv.getUnits());
        String dispUnits = XMLVoucher.getDisplayUnits(asset);
        StringBuilder eqv = new StringBuilder(32);
        eqv.append(" Tokens @ " + df.format(oneToken.doubleValue()) + " ");
        eqv.append(dispUnits + " = ");
        // Example: a lot of 20 at 0.05 per token gives tokTot 1.0, shown as " Tokens @ 0.05
        // <units> = 1.00 <units>".
        double tokTot = m_LotSize * oneToken.doubleValue();
        eqv.append(df.format(tokTot) + " " + dispUnits);
        m_TokenValue.setText(eqv.toString());
        // Buy is enabled only when the lot is in range and the first selected voucher's NPV covers
        // tokTot. Only that first voucher is checked here, while the purchase action sums all
        // selected vouchers.
        if((m_LotSize >= M_MinTokens) && (m_LotSize <= M_MaxTokens)) {
            m_TokenQuantity.setForeground(Color.BLACK);
            m_TokenQuantity.setToolTipText("Enter the number of tokens you want");
            ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
            if(!selVouchers.isEmpty()) {
                XMLVoucher voucher = selVouchers.get(0);
                if(voucher.getNPV() >= tokTot) {
                    m_PurchaseButton.setToolTipText("Click here to perform your token purchase");
                    m_PurchaseButton.setEnabled(true);
                } else {
                    m_PurchaseButton.setToolTipText("Select a voucher at least " + tokTot + " " + dispUnits + " in value");
                    m_PurchaseButton.setEnabled(false);
                }
            } else {
                m_PurchaseButton.setToolTipText("Select a voucher to pay for your token purchase");
                m_PurchaseButton.setEnabled(false);
            }
        } else {
            // Out-of-range lots, including 0 from an empty field, turn the field red and disable
            // Buy.
            m_TokenQuantity.setForeground(Color.RED);
            m_TokenQuantity.setToolTipText("Enter at least " + M_MinTokens + " and at most " + M_MaxTokens + " tokens");
            m_PurchaseButton.setEnabled(false);
            m_PurchaseButton.setToolTipText("Enter a number of tokens between " + M_MinTokens + " and " + M_MaxTokens);
        }
        // Now do the equivalent user preference value conversion
        String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
        // Look up the grams (or other broad asset type to lookup)
        String lookUnits = VPAssetConfig.getPriceLookupUnits(asset, firstv.getUnits());
        AssetPriceCache apc = m_Plugin.getPricingModule();
        // Looks up the price of the lookup unit in the preferred currency; null means the cache
        // has no entry for it.
        Double price = apc.getRelativePrice(lookUnits, prefCurrency);
        if(price == null) {
            price = new Double(1.0); // use a neutral price so the asset value shows instead
            prefCurrency = dispUnits; // label the value in asset units if no price entry
        }
        // Reuses df with at most 2 decimals. For example, tokTot 1.0 at price 60 gives "(
        // Equivalent to 60.00 <currency> )"; with no price entry it shows 1.00 in asset units.
        df.setMaximumFractionDigits(2); // we only use 2 digits for displaying a fiat price
        final String fiat = "( Equivalent to " + df.format(tokTot * price.doubleValue()) + " " + prefCurrency + " )";
        m_TokenEquiv.setText(fiat);
    }

    /**
     * Responds to a change in user voucher selection.
     */
    public void voucherSelectChanged() {
        // Acts only in mode 2 with a non-empty selection, so clearing the selection leaves the Buy
        // button as it was. Only the first selected voucher is compared with the lot value.
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
        if(!selVouchers.isEmpty() && (vtm.getSelectMode() == 2)) {
            Integer tQuant = new Integer(m_LotSize);
            XMLVoucher voucher = selVouchers.get(0);
            String dispUnits = XMLVoucher.getDisplayUnits(voucher.getAsset());
            Double oneToken = XMLToken.getValueOfOneToken(voucher.getAsset(), voucher.getUnits());
            double grVal = tQuant.doubleValue() * oneToken.doubleValue();
            double vVal = voucher.getNPV();
            // A voucher that is too small, or a lot out of range, disables Buy, and the range
            // message takes priority. For example, a lot of 20 at 0.05 needs 1.0, so a 0.8 voucher
            // gives the "at least 1.0" tip.
            if(vVal < grVal) {
                if((m_LotSize < M_MinTokens) || (m_LotSize > M_MaxTokens)) {
                    m_PurchaseButton.setToolTipText("Enter a number of tokens between " + M_MinTokens + " and " + M_MaxTokens);
                } else {
                    m_PurchaseButton.setToolTipText("Select a voucher at least " + grVal + " " + dispUnits + " in value");
                }
                m_PurchaseButton.setEnabled(false);
            } else {
                if((m_LotSize < M_MinTokens) || (m_LotSize > M_MaxTokens)) {
                    m_PurchaseButton.setToolTipText("Enter a number of tokens between " + M_MinTokens + " and " + M_MaxTokens);
                    m_PurchaseButton.setEnabled(false);
                } else {
                    m_PurchaseButton.setToolTipText("Click here to perform your token purchase");
                    m_PurchaseButton.setEnabled(true);
                }
            }
            return;
        }
    }

    // Queue up a modification to be made to a JTextComponent after some time elapses.
    private void queueTextMod(JTextComponent txtComp, String newText) {
        // While an earlier undo is still queued, nothing new is queued. Any keystrokes typed
        // before it runs are overwritten when that restore replaces the whole text.
        if(txtComp == null || newText == null)
            return;
        if(m_DoingUndo)
            return; // just in case user keeps hitting the key really fast
        TextComponentMod modifier = new TextComponentMod(txtComp, newText);
        // The flag is raised before invokeLater so it is already set when the queued run executes;
        // TextComponentMod clears it.
        m_DoingUndo = true;
        SwingUtilities.invokeLater(modifier);
    }

    /**
     * Passes the issuer selector to the base class. Any other source is treated as the quantity
     * field registered in the constructor, and Enter moves focus to the next component.
     */
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        if(src == m_IssuerSel) { // issuer selection is handled by the base class
            super.actionPerformed(ae);
            return;
        }
        JTextField input = (JTextField)src;
        input.transferFocus();
    }
}
