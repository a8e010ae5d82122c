/*
 * Shows one incoming pending payment from the housekeeping queue, charges tokens to pick it up,
 * and then files receipts for the payee and the payer. prepDisplay reads the pending record from
 * the housekeeping pane and works out the token cost. It then either builds the detail form or,
 * when automating, fires the pickup action itself. The pickup action checks the publisher
 * signatures and sends a signed, encrypted voucher request to the OFS, and processPickupReply
 * handles the payment-confirmed answer by verifying it, storing the new voucher and building the
 * receipts. The payee copy goes to the SDS with a blocking wait, and the payer copy goes to the
 * DHT, whose reply arrives later in recordReceiptUpload. After that the record is marked read.
 * m_PaymentTokens, m_IncPayment and the two receipt fields are shared across these steps, and a
 * lack of tokens sets m_SuppressDisplay so that the next prepDisplay resumes the receipt steps
 * instead of redrawing.
 */
package org.alrinex.spark.ui.wallet;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.DHTMessage;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.SDSMessage;
import org.alrinex.spark.SpentTokenCache;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.VoucherRequest;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLPendingPayment;
import org.alrinex.spark.XMLReceipt;
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.VoucherTableModel;

public final class IncomingPane extends WorkPane {
    /**
     * Upper bound on the payer's receipt message length. The listener counts down from it, text
     * typed past it is cut back to the first 256 characters, and the pickup action refuses a
     * trimmed message longer than this.
     */
    private final int M_MaxMessage = 256;
    /**
     * Tokens reserved for the step in flight. The pickup cost lookup reassigns it, and each SDS
     * and DHT receipt store reassigns it again with a single token, so it only refers to the
     * current step. It is cleared once that step's tokens are spent or released.
     */
    private ArrayList<XMLToken>      m_PaymentTokens;
    /**
     * Pending payment being shown. prepDisplay sets it from the housekeeping pane and
     * markPendPayReadOnDHT sets it to null, after which the pickup action reports a missing
     * record.
     */
    private XMLPendingPayment        m_IncPayment;
    /**
     * Receipt for a payer other than the issuer, later encrypted with the payer's key. It stays
     * non-null until the DHT upload succeeds, and prepDisplay tests it to choose how to resume.
     */
    private XMLReceipt               m_PayerReceipt;
    /**
     * The payee's own receipt copy for the SDS. It stays set until the store succeeds, so a store
     * that found no token can be retried from prepDisplay.
     */
    private XMLReceipt               m_ReceiptCopy;
    private JTextArea                m_ReceiptMsg;
    /**
     * Tokens needed to pick up the payment, set in prepDisplay: 6 normally, 5 for an issuer
     * payment, and 0 when the wallet holds no voucher of that issuer.
     */
    private int                      m_TokCost;
    /**
     * Token count passed to the housekeeping pane when the payment is discarded. For a non-issuer
     * payment with no voucher of that issuer it is 2, while m_TokCost ends at 0.
     */
    private int                      m_TokensSpent;
    private AbstractAction           m_PickupAction;
    private AbstractAction           m_SkipAction;
    /**
     * Set when the SDS receipt store found no token. prepDisplay then resumes the receipt steps
     * instead of redrawing, and processPickupReply holds back the DHT upload or read marking.
     */
    private boolean                  m_SuppressDisplay;
    /**
     * Set after a pickup timeout so that the next prepDisplay requeries the token list before
     * reserving tokens.
     */
    private boolean                  m_NeedTokenSync;
    private MessageDocumentListener  m_MessageListener;
    private JLabel                   m_CharCount;
    /**
     * True while a truncation is queued on the event thread. It stops queueTextMod from queueing
     * another and is reset inside TextAreaMod.run before the caret moves.
     */
    private boolean                  m_DoingUndo;

    /**
     * Keeps the character counter in step with the message area and trims overlong text. For
     * example, a paste that brings the length to 260 shows -4 and queues the first 256 characters
     * as the new contents.
     */
    final class MessageDocumentListener implements DocumentListener {
        public void insertUpdate       (DocumentEvent de) {
            Document doc       = de.getDocument();
            int      remaining = M_MaxMessage - doc.getLength();
            Integer  rem       = new Integer(remaining);

            // The label can briefly show a negative count until the queued truncation replaces the
            // text.
            m_CharCount.setText (rem.toString());
            if (remaining < 0) {
                String maxText = "";
                try {
                    // The text is not changed here because a Swing document may not be mutated
                    // from inside its own listener notification. The cut-down text is handed to
                    // queueTextMod to apply later.
                    maxText = doc.getText(0, M_MaxMessage);
                } catch (BadLocationException ble) {
                    Log.error ("Error stripping excess text from message box", ble);
                    return;
                }
                queueTextMod (maxText);
            }
        }
        public void removeUpdate       (DocumentEvent de) {
            Document doc       = de.getDocument();
            int      remaining = M_MaxMessage - doc.getLength();
            Integer  rem       = new Integer(remaining);

            // Deletions can only raise the count, so no trimming is needed here.
            m_CharCount.setText (rem.toString());
        }
        public void changedUpdate       (DocumentEvent de) {
            //  this is not triggered on plain text changes
            Log.debug ("Got unexpected changedUpdate event from JTextArea");
        }
    }

    /**
     * Replaces the message text with a stored copy and puts the caret at its end. It is posted
     * with SwingUtilities.invokeLater, so it runs on the event thread after the listener has
     * returned.
     */
    class TextAreaMod implements Runnable {
        String  m_NewContents;

        public TextAreaMod (String newText) {
            m_NewContents = new String (newText);
        }
        public void run  () {
            try {
                // A short pause before the replacement. An interrupt only cuts the wait short.
                Thread.sleep(25);
            } catch (InterruptedException ie) {
                //  ignored
            }
            // setText fires remove and insert events. The new length is at most M_MaxMessage, so
            // insertUpdate does not queue another trim, and m_DoingUndo is still true while those
            // events run.
            m_ReceiptMsg.setText (m_NewContents);
            m_DoingUndo = false;
            m_ReceiptMsg.setCaretPosition (m_NewContents.length());
        }
    }

    public IncomingPane               (WalletClient plugin, HomePane home,
        WTabManager mgr) {
        super (plugin, home, mgr);

        m_PaymentTokens = new ArrayList<XMLToken>();

        // The message area is two rows by 36 columns with word wrapping. The document listener
        // registered below drives the remaining-characters label.
        m_ReceiptMsg = new JTextArea (2, 36);
        m_ReceiptMsg.setToolTipText ("Enter any message for payer here");
        m_ReceiptMsg.setLineWrap (true);
        m_ReceiptMsg.setWrapStyleWord (true);
        m_ReceiptMsg.setBorder (m_InsetBorder);
        m_MessageListener = new MessageDocumentListener();
        m_ReceiptMsg.getDocument().addDocumentListener
            (m_MessageListener);
        Integer mlen = new Integer (M_MaxMessage);
        m_CharCount = new JLabel (mlen.toString());
        m_CharCount.setHorizontalAlignment (SwingConstants.CENTER);
        m_CharCount.setFont (m_ParentHome.M_DataFont);
        m_CharCount.setToolTipText ("The number of message characters remaining");

        setPickupAction();

        // The housekeeping pane is captured once so that the skip action can call processNextItem
        // with -1 without looking it up again.
        final HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
        m_SkipAction    = new AbstractAction ("Do this one later") {
            public void actionPerformed      (ActionEvent actionEvent) {
                hkp.processNextItem (-1);
            }
        };

        m_WorkArea.setBorder (null);
    }

    /**
     * Builds the "Pick up payment" action. On each click it checks that a pending record exists
     * and that both the record and its voucher carry valid publisher signatures. It then reserves
     * m_TokCost tokens of the selected issuer and checks the message length before calling
     * sendPickupPayment. Any failed check shows an error and returns without sending.
     */
    private void setPickupAction    () {
        m_PickupAction  = new AbstractAction ("Pick up payment") {
            public void actionPerformed      (ActionEvent actionEvent) {
                if (m_IncPayment == null) {
                    Log.error ("Missing pending payment record");
                    showError ("cannot process pending payment",
                        "internal error, no pending payment record found");
                    return;
                }
                PublicKey vpKey = m_Plugin.getLoginSecrets().getVPKey();
                if (!m_IncPayment.validateSig (vpKey)) {
                    Log.error ("Bad signature on pending payment object");
                    showError ("cannot process pending payment",
                        "publisher signature did not verify");
                    return;
                }
                XMLVoucher  incVouch = m_IncPayment.getVoucher();
                if (!incVouch.validateSig (vpKey)) {
                    Log.error ("Bad signature on pending payment voucher");
                    showError ("cannot process pending payment",
                        "publisher signature on voucher did not verify");
                    return;
                }
                if (m_TokCost > 0) {
                    TokenTableModel ttm  = m_ParentHome.getTokenModel();
                    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                    // Tokens are reserved again at click time. A null result registers the
                    // incoming pane as waiting for tokens and makes the queued transition right
                    // away, so pickup waits for a later prepDisplay.
                    m_PaymentTokens = ttm.getAvailableTokens (m_TokCost,
                        vtm.getSelectedIssuer());
                    if (m_PaymentTokens == null) {
                        //  no tokens available, go wait for some
                        m_TabManager.setPendingTokens (m_TabManager.getIncomingPane());
                        m_TabManager.queueTransition (new Integer (35));
                        m_TabManager.makeTransition();
                        return;
                    }
                    int diff = m_PaymentTokens.size() - 4;
                    for (int ttt = 0; ttt < diff; ttt++)
                        m_PaymentTokens.remove(ttt);
                }
                //  check message size
                String receiptMsg  = m_ReceiptMsg.getText().trim();
                // trim removes spaces only at the ends, so those do not count toward the
                // 256-character limit, while inner text does.
                if (receiptMsg.length() > M_MaxMessage) {
                    showError ("cannot process pending payment",
                        "receipt message is too long",
                        "please enter a payer message of 256 chars or less");
                    return;
                }
                // The voucher whose signature was just checked is the one put into the request.
                sendPickupPayment (incVouch);
            }
        };
    }

    /**
     * Either resumes an interrupted receipt step or builds the pickup screen. On a fresh call it
     * fetches the pending record and decides whether the payer is the issuer and whether the
     * wallet holds vouchers of that issuer. From that it sets the token cost and instructions and
     * reserves tokens. It then either fires pickup on the event thread when automating, or fills
     * the work area with a detail grid and a receipt message box.
     */
    public void prepDisplay         () {
        // The resume follows the same order as processPickupReply: the SDS copy first, then the
        // payer upload if a payer receipt exists, or otherwise marking the record read.
        if (m_SuppressDisplay) {
            //  storing the receipt ran out of tokens earlier; now that
            //  we have some, resume where we left off
            sendReceiptToSDS();
            if (m_PayerReceipt != null) {
                sendReceiptToDHT();
            } else {
                markPendPayReadOnDHT();
            }
            m_SuppressDisplay = false;
            return;
        }
        HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
        // The record is read fresh on each call, so each new housekeeping item replaces the
        // previous one.
        m_IncPayment = m_TabManager.getHousekeepingPane().getPendPayRecord();
        if (m_IncPayment == null) {
            Log.error ("Missing pending payment record, cannot process");
            showError ("cannot do refresh item", "incoming payment not found");
            return;
        }
        // In automated mode the main button is left off the work bar, and pickup is triggered
        // further down without user input.
        final boolean automating = hkp.automating();
        final String usrTxt;

        buildValueHeader();
        m_WorkBar.removeAll();
        if (!automating) {
            m_WorkBar.add (m_MainButton);
            m_WorkBar.setVisible (true);
        }

        XMLVoucher  voucher  = m_IncPayment.getVoucher();
        String      issuer   = voucher.getIssuer();
        String      payer    = m_IncPayment.getPayer();
        boolean     newMintage = false;

        //  a payer ID containing the issuer's short ID (lower case, no
        //  dashes) means the payment comes from the issuer itself
        if (payer.indexOf (issuer.toLowerCase().replace ("-", "")) != -1)
            newMintage = true;

        //  get vouchers in wallet and see if we have one for this issuer
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        //  default tokens spent is 0
        m_TokensSpent = 0;
        // Both counters start at 0 so that each call recomputes them instead of carrying over the
        // previous payment's values.
        m_TokCost  = 0;
        boolean useTokens = true;
        // An empty voucher table means no voucher of any issuer, so no tokens are charged.
        // Otherwise selectIssuer also fixes the issuer that later token lookups use.
        if (vtm.getRowCount() > 0) {
            vtm.selectIssuer (issuer);
            Hashtable<XMLVoucher, String> issVouchers =
                vtm.getIssuerVouchers();
            useTokens = !issVouchers.isEmpty();
        } else {
            useTokens = false;
        }

        // Cost worked for each case: a normal payment with tokens is 6; an issuer payment with
        // tokens is 6 - 1 = 5. With no tokens, both costs are 0 and nothing is charged.
        if (useTokens)
            m_TokCost = 6;

        // The four cases give (cost, spent) as follows: non-issuer with vouchers (6, 6),
        // non-issuer without vouchers (0, 2), issuer with vouchers (5, 5), and issuer without
        // vouchers (0, 0).
        if (!newMintage) {
            if (useTokens) {
                m_TokensSpent = m_TokCost;
                usrTxt = "The payment described has been made to you by another " +
                    "wallet. You must pick up the payment before it expires, or it " +
                    "will revert back to the payer.  Picking up the payment will " +
                    "validate the voucher and store it in your wallet.  It will " +
                    "also generate a receipt and send it back to the payer.  A copy " +
                    "of the receipt will be stored in your wallet for your records. " +
                    " You may delete this receipt later if you wish.";
            } else {
                m_TokCost++;
                m_TokensSpent = 2;
                usrTxt = "The payment described has been made to you by another " +
                    "wallet. You must pick up the payment before it expires, or it " +
                    "will revert back to the payer.  Picking up the payment will " +
                    "validate the voucher and store it in your wallet.  It will " +
                    "also generate a receipt and send it back to the payer.";
            }
        } else {
            //  new voucher from the voucher issuer: one token less, if it costs any
            if (useTokens)
                m_TokCost--;
            m_TokensSpent = m_TokCost;
            usrTxt = "The payment described has been made to you by the voucher " +
                "Issuer. You must pick up the payment before it expires, or it " +
                "will revert back to the Issuer.  A receipt will be stored in " +
                "your wallet for your records.  You may delete this receipt later " +
                "if you wish.";
        }
        m_UserInstructs = usrTxt;
        // This reset is needed because the non-issuer branch raised the cost from 0 to 1 even when
        // no tokens are used.
        if (!useTokens)
            m_TokCost = 0;

        // For example, an issuer payment with vouchers shows "Pick up costs 5 tokens".
        final String tTxt = "Pick up costs " + m_TokCost + " tokens";
        m_TokenCost.setText (tTxt);

        buildScreenLabel ("Incoming Payment");
        if (m_TokCost > 0) {
            // After a pickup timeout the token list may not match the server, so it is requeried
            // once before reserving.
            if (m_NeedTokenSync) {
                m_TabManager.queryTokens (null, true);
                m_NeedTokenSync = false;
            }
            TokenTableModel ttm  = m_ParentHome.getTokenModel();
            // A null result means too few tokens are available. The pane is then parked as waiting
            // for tokens rather than showing the form.
            m_PaymentTokens = ttm.getAvailableTokens (m_TokCost,
                vtm.getSelectedIssuer());
            if (m_PaymentTokens == null) {
                //  no tokens available: wait for some and redo this
                //  later, making the transition on the event thread
                m_TabManager.setPendingTokens (this);
                m_TabManager.queueTransition (new Integer (35));
                // The transition is posted with invokeLater, so it happens after prepDisplay has
                // returned rather than while it is still on the stack.
                Runnable getToks = new Runnable() {
                    public void run() {
                        m_TabManager.makeTransition();
                    }
                };
                SwingUtilities.invokeLater (getToks);
                return;
            }
        }

        m_ButtonPane.removeAll();
        final JButton pickButton = new JButton (m_PickupAction);
        // In automated pickup the work area is cleared and the pickup action is called directly on
        // the event thread with a synthetic event. No detail grid is built in this case.
        if (automating) {
            final Runnable doPickup = new Runnable() {
                public void run      () {
                    m_WorkArea.setViewportView (null);
                    ActionEvent trigger = new ActionEvent (pickButton,
                        0, "AUTOPICKUP");
                    m_PickupAction.actionPerformed (trigger);
                }
            };
            SwingUtilities.invokeLater (doPickup);
            return;
        } else {
            // In manual mode the skip button sits on the left and the pickup button on the right,
            // separated by fixed struts.
            JButton skipButton = new JButton (m_SkipAction);
            skipButton.setToolTipText
                ("Click here to skip to the next refresh item");
            skipButton.setFont (m_Plugin.M_ButtonFont);
            m_ButtonPane.add (Box.createHorizontalStrut (20));
            m_ButtonPane.add (skipButton);
            m_ButtonPane.add (Box.createHorizontalStrut (150));

            pickButton.setToolTipText ("Click here to pick up this payment");
            pickButton.setFont (m_Plugin.M_ButtonFont);
            m_ButtonPane.add (pickButton);
        }

        JPanel payDets     = new JPanel (new GridBagLayout());
        payDets.setBorder (null);

        // m_GBC is an inherited shared constraints object. Each label below is added with
        // gridwidth RELATIVE and each value with REMAINDER, which ends the row, so every label and
        // value pair takes one row.
        m_GBC.fill      = GridBagConstraints.NONE;
        m_GBC.anchor    = GridBagConstraints.NORTHWEST;
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;

        payDets.add (Box.createVerticalGlue(), m_GBC);
        payDets.add (Box.createVerticalStrut (10), m_GBC);

        Color labColor = UIManager.getColor ("standardGray");

        VsSecrets sekrits = m_Plugin.getLoginSecrets();
        // The signature is checked again for display, and a bad one disables the pickup button.
        // The action itself also checks it on every click.
        boolean validSig  = m_IncPayment.validateSig (sekrits.getVPKey());
        if (!validSig) {
            showError ("cannot pick up payment",
                "payment signature by VP is not valid!");
            pickButton.setEnabled (false);
        }

        String payerTxt;
        if (!newMintage) {
            payerTxt = m_IncPayment.getPayer();
        } else {
            // An issuer payer is marked "(Issuer)" using the same newMintage test as the cost
            // calculation.
            payerTxt = m_IncPayment.getPayer() + " (Issuer)";
        }

        JLabel payerLab = new JLabel ("This voucher is from:");
        payerLab.setFont (m_ParentHome.M_LabelFont);
        payerLab.setForeground (labColor);

        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        payDets.add (payerLab, m_GBC);

        JLabel payerFld = new JLabel (payerTxt,
            SwingConstants.TRAILING);
        payerFld.setFont (m_ParentHome.M_DataFont);

        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        payDets.add (payerFld, m_GBC);

        payDets.add (Box.createVerticalStrut (5), m_GBC);

        StringBuilder amtStr = new StringBuilder (32);
        //  amount is in voucher.getUnits() units and is displayed with
        //  between 0 and 4 digits after the decimal point
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits (4);
        df.setMinimumFractionDigits (0);
        df.setGroupingSize (3);
        double vAmt = voucher.getNPV();
        amtStr.append (df.format (vAmt) + " ");
        amtStr.append (voucher.getUnits() + " of " + voucher.getAsset());

        JLabel amtLab = new JLabel ("Amount:");
        amtLab.setFont (m_ParentHome.M_LabelFont);
        amtLab.setForeground (labColor);

        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        payDets.add (amtLab, m_GBC);

        JLabel amount = new JLabel (amtStr.toString(),
            SwingConstants.TRAILING);
        amount.setFont (m_ParentHome.M_DataFont);

        //  set the proper grid (line end)
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        payDets.add (amount, m_GBC);

        //  get the additional value of the product and build
        //  another line that says "(" + value + " " + fiat + ")"
        String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
        AssetPriceCache apc = m_Plugin.getPricingModule();
        // The price is looked up in the units the asset configuration gives for this asset and
        // units, against the user's preferred value currency.
        String lUnits = VPAssetConfig.getPriceLookupUnits (voucher.getAsset(),
            voucher.getUnits());

        //  will return NULL for unknown asset/units or currency/units,
        //  in which case the units text is shown instead
        Double price = apc.getRelativePrice (lUnits, prefCurrency);
        // With no known price, the factor 1.0 leaves the amount unchanged and the display units
        // replace the currency name, so the line restates the voucher amount.
        if (price == null) {
            price = new Double (1.0);
            prefCurrency = VPAssetConfig.getDisplayUnits (voucher.getAsset(),
                voucher.getUnits());
        }

        // The same formatter is reused with exactly two decimals. For example, 1234.56789 at a
        // price of 2.0 gives 2469.13578, shown as "( 2,469.14 ... )".
        df.setMaximumFractionDigits (2);
        df.setMinimumFractionDigits (2);
        StringBuilder fiatAmt = new StringBuilder (32);
        fiatAmt.append ("( ");
        fiatAmt.append (df.format (vAmt * price));
        fiatAmt.append (" " + prefCurrency + " )");

        //  force into third column
        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        payDets.add (Box.createHorizontalStrut (50), m_GBC);
        JLabel fiat = new JLabel (fiatAmt.toString(),
            SwingConstants.TRAILING);
        fiat.setFont (m_ParentHome.M_DataItalFont);
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        payDets.add (fiat, m_GBC);

        payDets.add (Box.createVerticalStrut (5), m_GBC);

        // Baggage rows come in the TreeMap's key order. "field_names" is skipped, "Message" is
        // shown as is, and other keys lose their first character, so a key "XNote" is labelled
        // "Note: ".
        TreeMap<String,String> bagFields = m_IncPayment.getBaggageList();
        if (!bagFields.isEmpty()) {
            for (String bagField : bagFields.keySet()) {
                if (bagField.equals ("field_names"))  continue;

                final String bagFld  = bagField;
                String bagVal = bagFields.get (bagField);
                final JLabel bagLabel;

                if (bagFld.equals ("Message")) {
                    bagLabel = new JLabel (bagFld + ": ");
                } else {
                    bagLabel = new JLabel (bagFld.substring(1) + ": ");
                }
                bagLabel.setFont (m_ParentHome.M_LabelFont);
                bagLabel.setForeground  (labColor);
                m_GBC.gridwidth = GridBagConstraints.RELATIVE;
                payDets.add (bagLabel, m_GBC);

                //  repair any HTML brackets that did get in
                bagVal = bagVal.replaceAll (";lt;", "<");
                bagVal = bagVal.replaceAll (";gt;", ">");
                //  and do a JTextArea
                final JTextArea  bagValue = new JTextArea (1, 20);
                bagValue.setEditable (false);
                bagValue.setLineWrap (true);
                bagValue.setWrapStyleWord (true);
                bagValue.setBackground (m_Plugin.m_LabelBackColor);
                bagValue.setFont (m_ParentHome.M_DataFont);
                bagValue.setBorder (null);
                bagValue.setFocusable (false);
                bagValue.setText (bagVal);

                m_GBC.gridwidth = GridBagConstraints.REMAINDER;
                payDets.add (bagValue, m_GBC);
            }
            payDets.add (Box.createVerticalStrut (10), m_GBC);
        }
        payDets.add (Box.createVerticalStrut (10), m_GBC);
        final JLabel serialLab = new JLabel ("Voucher serial number:");
        serialLab.setFont (m_ParentHome.M_DetailFont);
        serialLab.setForeground (labColor);
        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        payDets.add (serialLab, m_GBC);

        final JLabel serialNum = new JLabel (voucher.getSerialNumber(),
            SwingConstants.TRAILING);
        serialNum.setFont (m_ParentHome.M_DetailFont);
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        payDets.add (serialNum, m_GBC);

        payDets.add (Box.createVerticalStrut (5), m_GBC);

        JLabel expLab = new JLabel ("You must pick up this payment before:  ");
        expLab.setFont (m_ParentHome.M_DetailFont);
        expLab.setForeground (labColor);

        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        payDets.add (expLab, m_GBC);

        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MMM-dd HH:mm:ss");
        // The TTL is read as milliseconds since the epoch and shown in the default time zone, with
        // a month name from the default locale.
        String expStr = sdf.format (new Date (m_IncPayment.getTTL()));
        final JLabel expDate = new JLabel (expStr, SwingConstants.TRAILING);
        expDate.setFont (m_ParentHome.M_DetailFont);

        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        payDets.add (expDate, m_GBC);

        payDets.add (Box.createVerticalStrut (5), m_GBC);

        // Clears any truncation flag left over from an earlier payment so that the new message box
        // can still be trimmed.
        m_DoingUndo = false;
        // Only a payment from someone other than the issuer gets a message box. This matches
        // processPickupReply, which builds a payer receipt only in that case.
        if (!newMintage) {
            JLabel recMsgLab = new JLabel
                ("Optional - enter message to include with payer's receipt:");
            recMsgLab.setLabelFor (m_ReceiptMsg);
            recMsgLab.setForeground (labColor);

            JPanel labelPane = new JPanel();

            labelPane.setLayout (new BoxLayout (labelPane, BoxLayout.X_AXIS));
            labelPane.add (recMsgLab);
            labelPane.add (Box.createHorizontalStrut (20));
            // Clearing the area fires removeUpdate, and the counter is also reset to 256 directly
            // here.
            m_ReceiptMsg.setText ("");
            Integer mlen = new Integer (M_MaxMessage);
            m_CharCount.setText (mlen.toString());
            labelPane.add (m_CharCount);

            JPanel msgPane = new JPanel (new GridBagLayout());
            msgPane.add (labelPane, m_GBC);
            JScrollPane msgScroll = new JScrollPane (m_ReceiptMsg);
            msgPane.add (msgScroll, m_GBC);
            payDets.add (msgPane, m_GBC);
        }

        payDets.add (Box.createVerticalGlue(), m_GBC);

        // Setting the viewport view replaces the previous payment's grid.
        m_WorkArea.setViewportView (payDets);
    }

    /**
     * Sends the pickup request to the OFS and waits for the answer. It builds a "validate" voucher
     * request carrying the pending voucher and the payer, signs it with the wallet's private key,
     * and then encrypts it with the publisher key. It attaches and commits the reserved tokens and
     * blocks on a packet collector for up to the plugin timeout. The reply, whether real or a
     * synthesized 504, is passed to the OFS listener's processPacket.
     */
    private void sendPickupPayment  (XMLVoucher vouch) {
        if ((vouch == null) || !vouch.isInit()) {
            Log.error ("null input pickup voucher");
            return;
        }
        final String genericErr = "could not pick up payment";

        VscState state = m_Plugin.getVscState();
        if (!state.isLoggedIn()) {
            Log.error ("Cannot pickup payments while not logged in!");
            showError (genericErr, "not logged in", "log in first");
            return;
        }

        VsSecrets   secData = m_Plugin.getLoginSecrets();
        VoucherRequest vReq    = new VoucherRequest();
        vReq.setAction ("validate");
        vReq.setSigningVS (secData.getVSnumber());
        vReq.setFolderHash (new String (secData.getVoucherIndex()));
        vReq.setFolderCap (secData.getVouchRWCap());
        HashMap<String,XMLVoucher> inpVouchers = vReq.getVouchers();
        // The voucher is filed under the key "pending" in the request's voucher map.
        inpVouchers.put ("pending", vouch);
        vReq.setPayerVS (m_IncPayment.getPayer());
        vReq.setInitialized();

        // Signing comes before encryption, and a failure in either returns before any tokens are
        // attached or committed.
        if (!vReq.signDetails (secData.getPrivKey())) {
            Log.error ("Unable to sign VR with VS privkey");
            showError (genericErr, "error signing pickup request");
            return;
        }
        if (!vReq.encryptDetails (secData.getVPKey(), false)) {
            Log.error ("Unable to encrypt VR with VP pubkey");
            showError (genericErr, "error encrypting pickup request for VP");
            return;
        }

        // Committing marks the tokens as in use until the reply decides whether they are spent or
        // uncommitted.
        if ((m_PaymentTokens != null) && !m_PaymentTokens.isEmpty()) {
            for (XMLToken tok: m_PaymentTokens) {
                vReq.addPaymentToken (tok);
            }
            m_ParentHome.getTokenModel().commitTokens (m_PaymentTokens);
        }

        XMPPConnection conn = m_Plugin.getOFSConnection();
        OFSMessage pickup  = new OFSMessage();
        pickup.setType (IQ.Type.SET);
        pickup.setFrom (conn.getUser());
        pickup.setTo (conn.getServiceName());
        pickup.setPacketID ("pickup_" + state.getNextOFSid());
        pickup.setOpcode ("REQ_pickup_payment");
        pickup.setVoucher_publisher (secData.getPublisher());
        pickup.setVouchReq (vReq);

        //  we can wait for this one, call blocks with collector
        PacketIDFilter pFilter = new PacketIDFilter (pickup.getPacketID());
        PacketCollector repColl = conn.createPacketCollector (pFilter);

        // The wait cursor and disabled buttons last only for the blocking wait. Both are restored
        // before the reply is handled.
        m_ParentHome.setCursor (M_WaitCursor);
        setButtonState (false);

        conn.sendPacket (pickup);
        state.setLastActivity (pickup);

        OFSMessage rep;
        // nextResult blocks the calling thread for up to the timeout and returns null when it
        // expires. cancel then detaches the collector from the connection.
        IQ reply = (IQ) repColl.nextResult (m_Plugin.getTimeout());
        repColl.cancel ();

        m_ParentHome.setCursor (null);
        setButtonState (true);
        // On timeout a reply is synthesized with the expected opcode, swapped addresses, type
        // ERROR and code 504, so the normal error path handles it.
        if (reply == null) {
            rep = new OFSMessage();
            rep.setOpcode ("REP_payment_confirmed");
            rep.setFrom (pickup.getTo());
            rep.setTo (pickup.getFrom());
            rep.setType (IQ.Type.ERROR);
            rep.setPacketID (pickup.getPacketID());
            rep.setErrcode (504);
            rep.setErrmsg ("timed out");
        } else {
            //  child classes of IQ can be set as response types too
            rep = (OFSMessage) reply;
        }

        m_Plugin.getOFSListener().processPacket (rep);
    }

    /**
     * Handles the publisher's answer to a pickup. An error releases the reserved tokens and
     * reports by error code. On success it decrypts and verifies the confirmation, adds the new
     * voucher, spends the tokens, and builds and signs the receipt copy plus a payer receipt for a
     * non-issuer payer. It then starts the SDS store and, unless tokens ran out, the DHT upload or
     * the read marking.
     */
    public void processPickupReply  (OFSMessage pickupRep) {
        // A reply with any other opcode is logged and ignored without touching the tokens.
        if ((pickupRep == null) || !pickupRep.getOpcode().equalsIgnoreCase
                ("REP_payment_confirmed")) {

            Log.error ("Bad payment pickup reply received");
            return;
        }
        final String err = "could not process payment pickup";

        HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
        if (pickupRep.getType() == IQ.Type.ERROR) {
            //  no tokens spent, uncommit them
            m_ParentHome.getTokenModel().uncommitTokens (m_PaymentTokens);
            if (m_PaymentTokens != null) {
                m_PaymentTokens.clear();
            }
            // A failed pickup in automated mode switches housekeeping to manual handling.
            if (hkp.automating()) {
                //  payment not picked up, forces switch to manual mode
                hkp.manualOverride();
            }
            int code = pickupRep.getErrcode();
            // Code 504 sets m_NeedTokenSync because the request may still have completed. Code 404
            // is reported as an earlier pickup, and the record is then marked read so it leaves
            // the queue. Any other code is only reported.
            if (code == 504) {
                showError (err, "timeout " + code + ": " +
                    pickupRep.getErrmsg(),
                    "Wait a few minutes and try again.  If it fails, " +
                    "your original payment pickup may have completed.");
                m_NeedTokenSync = true;
            } else if (code == 404) {
                showError (err, "code " + code + ": " + pickupRep.getErrmsg(),
                    "this usually indicates that you picked up " +
                    "this payment previously");
            } else {
                showError (err, "code " + code + ": " + pickupRep.getErrmsg());
            }
            //  if the payment item was not found, mark it read
            //  so we don't see it again
            if (code == 404) {
                markPendPayReadOnDHT();
            }
            return;
        }

        VsSecrets secrets = m_Plugin.getLoginSecrets();
        final String remedy = "log in again to rebuild your voucher list";
        // The confirmation is decrypted with the wallet's private key. A null or empty result
        // means it could not be decoded.
        String decConf = EncodingUtils.getStrFromBase64PubkeyEnc
            (pickupRep.getConfirmation(), secrets.getPrivKey());
        if ((decConf == null) || decConf.isEmpty()) {
            Log.error ("Unable to decode <confirmation/> of " + pickupRep.getOpcode());
            showError (err, "could not decode/decrypt confirmation details", remedy);
            if (m_PaymentTokens != null) {
                m_PaymentTokens.clear();
            }
            return;
        }

        Element confElt = EncodingUtils.buildElement (decConf);
        if (confElt == null) {
            Log.error ("Unable to parse <confirmation/> of " + pickupRep.getOpcode());
            showError (err, "could not parse confirmation details", remedy);
            if (m_PaymentTokens != null) {
                m_PaymentTokens.clear();
            }
            return;
        }

        XMLVoucher  newVouch = null;
        String      vouchFile = null;
        // Parse and signature failures are all turned into DocumentException, so one handler
        // reports them and clears the token list.
        try {
            Element vouchElt = confElt.element ("voucher");
            if (vouchElt == null) {
                throw new DocumentException ("Missing new voucher");
            }
            newVouch = XMLVoucher.getVoucherRep (vouchElt);

            vouchElt = confElt.element ("voucherFile");
            if (vouchElt == null) {
                throw new DocumentException ("Missing new voucher filename");
            }
            vouchFile = vouchElt.getTextTrim();

            Element sigElt = confElt.element ("signature");
            if (sigElt == null) {
                throw new DocumentException ("Missing VP signature");
            }
            String b64Sig = sigElt.getTextTrim();
            //  redo the signature generation to validate
            int     sigIdx = decConf.lastIndexOf ("<signature");
            String  sigData = decConf.substring (0, sigIdx);
            Signature vpSig = null;
            try {
                vpSig = Signature.getInstance ("SHA1withRSA");
                vpSig.initVerify (secrets.getVPKey());
                vpSig.update (sigData.getBytes());
                if (!vpSig.verify (StringUtils.decodeBase64 (b64Sig))) {
                    throw new DocumentException ("Invalid VP signature on reply");
                }
            } catch (NoSuchAlgorithmException nsae) {
                throw new DocumentException ("No such sig algorithm", nsae);
            } catch (InvalidKeyException ike) {
                throw new DocumentException ("Invalid VP pubkey", ike);
            } catch (SignatureException se) {
                throw new DocumentException ("Unable to validate " +
                    "payment pickup reply signature", se);
            }
        } catch (DocumentException de) {
            Log.error ("Payment pickup confirmation parse error", de);
            showError (err, de.getMessage(), remedy);
            if (m_PaymentTokens != null) {
                m_PaymentTokens.clear();
            }
            return;
        }
        if (newVouch != null) {
            // The new voucher is added to the wallet under the filename given in the confirmation.
            m_ParentHome.addVoucher (newVouch, vouchFile);
        }

        //  we have a new voucher so the committed tokens are spent
        if ((m_PaymentTokens != null) && !m_PaymentTokens.isEmpty()) {
            m_ParentHome.getTokenModel().spendTokens (m_PaymentTokens);
            m_PaymentTokens.clear();
        }

        // A pending sync flag is only a warning, and processing of the receipts continues.
        if (pickupRep.syncPending()) {
            showError ("warning: folder updates were queued",
                "SDS timeout",
                "wait a few minutes and log in again to see folder updates");
        }
        //  build up our copy of the receipt that we're sending off to SDS
        m_ReceiptCopy  = new XMLReceipt();
        m_ReceiptCopy.setQuantity (newVouch.getQuantity());
        m_ReceiptCopy.setUnits (newVouch.getUnits());
        m_ReceiptCopy.setAsset (newVouch.getAsset());
        m_ReceiptCopy.setPayee (secrets.getVSnumber());
        m_ReceiptCopy.setPayer (m_IncPayment.getPayer());
        m_ReceiptCopy.setVoucherSerial (m_IncPayment.getVoucher().getSerialNumber());
        Date now = new Date();
        // The receipt timestamp is in seconds (milliseconds divided by 1000), unlike the expiry,
        // which is read as milliseconds.
        m_ReceiptCopy.setTimestamp (now.getTime()/1000);

        TreeMap<String,String> pmtBaggage = m_IncPayment.getBaggageList();
        if (!pmtBaggage.isEmpty()) {
            for (String key : pmtBaggage.keySet()) {
                String  bagValue = pmtBaggage.get (key);
                //  if the key is "Message", we have to rename it to "BMessage"
                if (key.equals ("Message")) {
                    // The payer's "Message" is kept as "BMessage" so that the key "Message" stays
                    // free for the payee's own message added below.
                    m_ReceiptCopy.addBaggageField ("BMessage", bagValue);
                    continue;
                }
                //  the key "field_names" is not kept
                if (!key.equals ("field_names")) {
                    m_ReceiptCopy.addBaggageField (key, bagValue);
                }
            }
        }

        // The message is trimmed the same way as in the length check of the pickup action, and an
        // empty message adds no field.
        String receiptMsg  = m_ReceiptMsg.getText().trim();
        if (!receiptMsg.isEmpty())  {
            m_ReceiptCopy.addBaggageField ("Message", receiptMsg);
        }

        m_ReceiptCopy.setInit();
        // The copy is signed after setInit, and a signing failure returns before anything is
        // stored or marked.
        if (!m_ReceiptCopy.signDetails (secrets.getPrivKey())) {
            Log.error ("error signing receipt with private key");
            showError ("could not generate receipt copy", "could not affix signature");
            return;
        }

        // The lower-cased issuer ID without dashes is matched here, the same as in prepDisplay.
        String issuerLC = newVouch.getIssuer().toLowerCase().replace ("-", "");
        // This is the same issuer test as in prepDisplay. A non-issuer payer gets a receipt of
        // their own, while an issuer payment produces only the local copy.
        if (m_IncPayment.getPayer().indexOf (issuerLC) == -1) {
            //  payer is someone other than the issuer, so
            //  we have to send a receipt back to the payer
            m_PayerReceipt  = new XMLReceipt();
            m_PayerReceipt.setQuantity (newVouch.getQuantity());
            m_PayerReceipt.setUnits (newVouch.getUnits());
            m_PayerReceipt.setAsset (newVouch.getAsset());
            m_PayerReceipt.setPayee (secrets.getVSnumber());
            m_PayerReceipt.setPayer (m_IncPayment.getPayer());
            m_PayerReceipt.setVoucherSerial (m_IncPayment.getVoucher().getSerialNumber());
            m_PayerReceipt.setTimestamp (now.getTime()/1000);

            if (!pmtBaggage.isEmpty()) {
                for (String key : pmtBaggage.keySet()) {
                    String  val  = pmtBaggage.get (key);
                    //  if the key is "Message", we have to rename it to "BMessage"
                    if (key.equals ("Message")) {
                        m_PayerReceipt.addBaggageField ("BMessage", val);
                        continue;
                    }
                    //  the key "field_names" is not kept
                    if (!key.equals ("field_names")) {
                        m_PayerReceipt.addBaggageField (key, val);
                    }
                }
            }

            if (!receiptMsg.isEmpty())  {
                m_PayerReceipt.addBaggageField ("Message", receiptMsg);
            }
            m_PayerReceipt.setInit();

            if (!m_PayerReceipt.signDetails (secrets.getPrivKey())) {
                Log.error ("error signing receipt with private key");
                showError ("could not generate payer receipt", "could not affix signature");
                return;
            }

            // The SDS store runs first because running out of tokens there sets m_SuppressDisplay.
            // The DHT step is then left for prepDisplay to resume.
            sendReceiptToSDS();
            if (!m_SuppressDisplay) {
                //  when m_SuppressDisplay is set, we're waiting for tokens
                //  and mustn't mark the payment done yet
                sendReceiptToDHT();
            }
        } else {
            sendReceiptToSDS();
            if (!m_SuppressDisplay) {
                //  when m_SuppressDisplay is set, we're waiting for tokens
                //  and mustn't mark the payment done yet
                markPendPayReadOnDHT();
            }
        }
    }

    /**
     * Stores the payee's receipt copy in the receipt folder on the SDS, encrypted with the
     * wallet's own public key and paid with one token, then waits for the reply. It opens an SDS
     * connection if none exists. When no token is available it sets m_SuppressDisplay, registers
     * this pane as waiting for tokens, and makes the queued transition so that prepDisplay can
     * retry later.
     */
    private void sendReceiptToSDS    () {
        if ((m_ReceiptCopy == null) || !m_ReceiptCopy.isInit()) {
            Log.error ("Missing or uninitialized receipt record " +
                "cannot be stored");
            return;
        }
        final String genErr = "cannot store receipt";
        VscState state = m_Plugin.getVscState();
        if (!state.isLoggedIn()) {
            Log.error ("Cannot store receipts while not logged in!");
            showError (genErr, "not logged in", "please log in first");
            return;
        }
        XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
        if (sdsConn == null) {
            sdsConn = m_Plugin.openSDS();
        }
        if (sdsConn == null) {
            Log.error ("Cannot store receipt without SDS connection!");
            showError (genErr, "SDS unavailable", "try again later");
            return;
        }

        VsSecrets secrets   = m_Plugin.getLoginSecrets();
        String encRctRec  = m_ReceiptCopy.getEncryptedBase64 (secrets.getPubKey());
        // An empty encrypted string signals that encryption failed.
        if (encRctRec.isEmpty()) {
            Log.error ("error encrypting XMLReceipt record with public key");
            showError (genErr, "encrypt failed");
            return;
        }

        SDSMessage storeRct  = new SDSMessage();
        storeRct.setType (IQ.Type.SET);
        storeRct.setFrom (sdsConn.getUser());
        storeRct.setTo (sdsConn.getServiceName());
        storeRct.setPacketID ("rstore_" + state.getNextSDSid());
        storeRct.setOpcode ("REQ_store_receipt");

        String rIdx = new String (secrets.getReceiptIndex());
        storeRct.setFolder_index (rIdx);
        String rwCap = new String (secrets.getReceiptRWCap());
        storeRct.setReadwritecap (rwCap);

        storeRct.setReceipt_blob (encRctRec);

        TokenTableModel ttm  = m_ParentHome.getTokenModel();
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        // Each store costs one token of the currently selected issuer, and that token replaces
        // whatever m_PaymentTokens held before.
        m_PaymentTokens = ttm.getAvailableTokens (1, vtm.getSelectedIssuer());
        if ((m_PaymentTokens == null) || m_PaymentTokens.isEmpty()) {
            m_SuppressDisplay = true;
            m_TabManager.setPendingTokens (this);
            m_TabManager.queueTransition (new Integer (35));
            m_TabManager.makeTransition();
            return;
        }
        // Only the first reserved token is attached, in XML form.
        storeRct.addPaymentToken (m_PaymentTokens.get(0).toXML());

        m_ParentHome.setCursor (M_WaitCursor);
        setButtonState (false);
        PacketIDFilter pFilter = new PacketIDFilter (storeRct.getPacketID());
        PacketCollector repColl = sdsConn.createPacketCollector (pFilter);

        sdsConn.sendPacket (storeRct);
        state.setLastActivity (storeRct);

        SDSMessage rep;
        // This uses the same blocking wait as the pickup request. A timeout becomes a synthesized
        // 504 error, and the reply is handled directly by processRctStoreReply.
        IQ reply = (IQ) repColl.nextResult (m_Plugin.getTimeout());
        repColl.cancel ();
        m_ParentHome.setCursor (null);
        setButtonState (true);
        if (reply == null) {
            rep = new SDSMessage();
            rep.setOpcode ("REP_receipt_stored");
            rep.setFrom (storeRct.getTo());
            rep.setTo (storeRct.getFrom());
            rep.setPacketID (storeRct.getPacketID());
            rep.setType (IQ.Type.ERROR);
            rep.setErrcode (504);
            rep.setErrmsg ("timed out");
        } else {
            //  child classes of IQ can be set as response types too
            rep = (SDSMessage) reply;
        }
        processRctStoreReply (rep);
    }

    /**
     * Handles the SDS answer to a receipt store. Error 402 means the token was already spent: it
     * is spent locally, recorded in the SpentTokenCache, and the store is retried with a fresh
     * token, repeating until a store succeeds, fails another way, or finds no token. Other errors
     * release the token and report the code. On success the token is spent and recorded, and the
     * copy is added to the receipt model under the returned filename.
     */
    private void processRctStoreReply  (SDSMessage storeRep) {
        if ((storeRep == null) || !storeRep.getOpcode().equalsIgnoreCase
                ("REP_receipt_stored")) {

            Log.error ("Bad receipt store reply received");
            return;
        }
        TokenTableModel ttm = m_ParentHome.getTokenModel();
        SpentTokenCache stc = m_Plugin.getTokenCache();
        String vsNo = m_Plugin.getLoginSecrets().getVSnumber();

        HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
        if (storeRep.getType() == IQ.Type.ERROR) {
            if (storeRep.getErrcode() == 402) {
                //  token used, continue and run again
                ttm.spendTokens (m_PaymentTokens);
                //  record the spent token with SpentTokenCache so we
                //  don't see it again
                stc.recordToken (m_PaymentTokens.get(0), vsNo);
                m_PaymentTokens.clear();
                sendReceiptToSDS();
                return;
            }
            ttm.uncommitTokens (m_PaymentTokens);
            m_PaymentTokens.clear();

            showError ("error storing receipt", "code " + storeRep.getErrcode() +
                ": " + storeRep.getErrmsg());
            if (hkp.automating()) {
                showError ("error storing receipt", "code " + storeRep.getErrcode() +
                    ": " + storeRep.getErrmsg(), "switch to manual processing of housekeeping items");
            } else {
                showError ("error storing receipt", "code " + storeRep.getErrcode() +
                    ": " + storeRep.getErrmsg());
            }
            return;
        }
        ttm.spendTokens (m_PaymentTokens);
        //  record the spent token with SpentTokenCache so we
        //  don't see it again
        stc.recordToken (m_PaymentTokens.get(0), vsNo);
        m_PaymentTokens.clear();

        if (m_ReceiptCopy != null) {
            hkp.getReceiptModel().addReceipt (m_ReceiptCopy, storeRep.getFilename());
        }
        // Clearing the copy makes any later sendReceiptToSDS call log and return instead of
        // storing it a second time.
        m_ReceiptCopy = null;
    }

    /**
     * Uploads the payer receipt to the DHT, encrypted with the payer's public key fetched from the
     * PKS and addressed by a hash of the payer ID. Unlike the SDS store it does not wait for an
     * answer. It registers a filter with the DHT listener and returns, leaving the buttons
     * disabled and the wait cursor shown until recordReceiptUpload runs. A lack of tokens here is
     * reported as an error and is not set up for a later resume.
     */
    private void sendReceiptToDHT  () {
        if ((m_PayerReceipt == null) || !m_PayerReceipt.isInit()) {
            Log.error ("cannot send null or uninitialized receipt to DHT");
            return;
        }
        final String err = "cannot upload payer receipt";

        VscState state = m_Plugin.getVscState();
        if (!state.isLoggedIn()) {
            Log.error ("Cannot upload receipts while not logged in!");
            showError ("cannot upload payer receipt", "not logged in",
                "please log in first");
            return;
        }

        PublicKey payerKey = m_Plugin.getPKSListener().obtainVSpubkey
            (m_IncPayment.getPayer());
        if (payerKey == null) {
            showError ("cannot upload payer receipt",
                "could not obtain payer pubkey from PKS");
            return;
        }

        XMPPConnection dhtConn = m_Plugin.getDHTListener().getDHTConnection();
        if (dhtConn == null) {
            dhtConn = m_Plugin.openDHT();
        }
        if (dhtConn == null) {
            Log.error ("Cannot upload receipts without DHT connection!");
            showError ("cannot upload payer receipt", "DHT unavailable", "try again later");
            return;
        }

        String encReceipt = m_PayerReceipt.getEncryptedBase64 (payerKey);
        if ((encReceipt == null) || encReceipt.isEmpty()) {
            Log.error ("Unable to encrypt payer receipt");
            showError (err, "could not encrypt receipt for payer");
            return;
        }

        //  obtain a hash of the payer's VS number to use as DHT addressing
        //  hash because we don't really want our incoming messages being
        //  filed via our user IDs into the DHT (not quite anonymous enough)
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance ("SHA-1");
        } catch (NoSuchAlgorithmException nsae) {
            Log.error ("Can't build SHA-1 hash", nsae);
        }
        md.update (m_IncPayment.getPayer().getBytes());
        // The SHA-1 digest of the payer string's bytes is 20 bytes, which base64 without line
        // breaks turns into a 28-character addressing key.
        String hashKey = StringUtils.encodeBase64 (md.digest(), false);

        m_Plugin.getLoginSecrets();
        DHTMessage uplRec  = new DHTMessage();
        uplRec.setType (IQ.Type.SET);
        uplRec.setFrom (dhtConn.getUser());
        uplRec.setTo (dhtConn.getServiceName());
        uplRec.setPacketID ("store_" + state.getNextDHTid());
        uplRec.setOpcode ("REQ_store_receipt");
        uplRec.setReceipt_blob (encReceipt);
        uplRec.setRecipient_hash (hashKey);

        TokenTableModel ttm  = m_ParentHome.getTokenModel();
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        // The upload also costs one token of the selected issuer, replacing the list left by the
        // SDS step.
        m_PaymentTokens = ttm.getAvailableTokens (1, vtm.getSelectedIssuer());
        if ((m_PaymentTokens == null) || m_PaymentTokens.isEmpty()) {
            Log.error ("No token available to store payer receipt record");
            showError (err, "no token available", "purchase tokens first");
            return;
        }
        uplRec.setToken (m_PaymentTokens.get(0));

        m_ParentHome.setCursor (M_WaitCursor);
        setButtonState (false);
        PacketIDFilter pFilter = new PacketIDFilter (uplRec.getPacketID());
        // The filter is registered under the packet ID with the DHT listener so that it can route
        // the later reply. No collector is created and no wait happens here.
        m_Plugin.getDHTListener().addFilter (uplRec.getPacketID(), pFilter);
        dhtConn.sendPacket (uplRec);
        state.setLastActivity (uplRec);

        //  the response arrives later through recordReceiptUpload()
    }

    /**
     * Handles the DHT answer to the payer receipt upload. Error 402 spends and records the used
     * token and retries the upload on a new thread. Other errors are reported. On success the
     * token is spent and recorded, the pending record is marked read, and the payer receipt is
     * dropped.
     */
    public void recordReceiptUpload  (DHTMessage dhtRep) {
        if ((dhtRep == null) || !dhtRep.getOpcode().equalsIgnoreCase
                ("REP_receipt_stored")) {

            Log.error ("null or improper opcode on DHT receipt upload reply");
            return;
        }
        // Re-enables the buttons that sendReceiptToDHT left disabled.
        setButtonState (true);
        TokenTableModel ttm = m_ParentHome.getTokenModel();
        SpentTokenCache stc = m_Plugin.getTokenCache();
        String vsNo = m_Plugin.getLoginSecrets().getVSnumber();
        if (dhtRep.getType() == IQ.Type.ERROR) {
            if (dhtRep.getErrcode() == 402) {
                //  token used, record the spent token with SpentTokenCache
                //  so we don't see it again and run again
                ttm.spendTokens (m_PaymentTokens);
                stc.recordToken (m_PaymentTokens.get(0), vsNo);
                m_PaymentTokens.clear();
                // The retry runs on a separate thread, so the caller is not blocked by the new
                // upload.
                Runnable retry = new Runnable() {
                    public void run() {
                        sendReceiptToDHT();
                    }
                };
                new Thread (retry).start();
                return;
            }
            HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
            if (hkp.automating()) {
                showError ("unable to upload payer receipt to DHT", "code " +
                    dhtRep.getErrcode() + ": " + dhtRep.getErrmsg(),
                    "switch to manual processing of housekeeping items");
            } else {
                showError ("unable to upload payer receipt to DHT", "code " +
                    dhtRep.getErrcode() + ": " + dhtRep.getErrmsg());
            }
            return;
        }
        ttm.spendTokens (m_PaymentTokens);
        //  record the spent token with SpentTokenCache so we
        //  don't see it again
        stc.recordToken (m_PaymentTokens.get(0), vsNo);
        m_PaymentTokens.clear();

        // The pending record is marked read only after the payer receipt has been stored, which
        // also discards it from housekeeping.
        markPendPayReadOnDHT();
        m_PayerReceipt = null;
    }

    /**
     * Discards the payment from housekeeping with m_TokensSpent, clears the buttons, and asks the
     * tab manager to mark the DHT entry read. The wait cursor is set only when a DHT id exists.
     * m_IncPayment must be non-null on entry and is null afterwards.
     */
    private void markPendPayReadOnDHT	() {
        HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
        hkp.discardPayment (m_IncPayment, m_TokensSpent);
        m_ButtonPane.removeAll();
        Integer dhtId = m_IncPayment.getDHTid();
        if (dhtId != null) {
            m_ParentHome.setCursor (M_WaitCursor);
            m_TabManager.markReadOnDHT (dhtId, false);
        } else {
            Log.error ("No DHT id on pending payment record: " +
                m_IncPayment.toXML());
            showError ("could not mark pending payment record read on DHT",
                "no DHT id found");
        }
        m_IncPayment = null;
    }

    /**
     * Queues one truncation at a time. While one is pending, further overflow events are ignored.
     * Because the replacement sets the whole text, anything typed before it runs is lost.
     */
    private void queueTextMod	(String newText) {
        if (newText == null)	return;

        if (m_DoingUndo)  return;

        TextAreaMod modifier = new TextAreaMod (newText);
        m_DoingUndo = true;
        SwingUtilities.invokeLater (modifier);
    }
}
