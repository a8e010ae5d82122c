/*
 * A Swing work pane for entering an order to sell a held voucher asset for an external currency,
 * then following that order through escrow funding to a confirmation screen. A document listener
 * filters the amount field and reverts bad keystrokes by queueing a replacement text. Each
 * accepted edit or combo box change recomputes two values: the commission, which is a percentage
 * rate or a 25-token floor, and the payment total, converted at a cached relative price. The Enter
 * action validates the form and sends a sale request, and processSaleTerms, confirmEscrowFunding
 * and processFundingReply carry the order forward through shared state. prepDisplay renders either
 * the form or the confirmation, according to m_EnterMode.
 */
package org.alrinex.spark.ui.svx;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.SVXListener;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.WebMessage;
import org.alrinex.spark.XMLConfirmPayment;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.VoucherTableModel;
import org.alrinex.spark.ui.wallet.ConfirmPane;
import org.alrinex.spark.ui.wallet.HomePane;
import org.alrinex.spark.ui.wallet.PaymentPane;
import org.alrinex.spark.ui.wallet.WTabManager;

/**
 * Relies on inherited fields (m_Plugin, m_ParentHome, m_TabManager, m_ButtonPane, m_WorkArea,
 * m_GBC, m_UserInstructs). It passes itself to addActionListener without declaring ActionListener,
 * so the superclass must implement that interface; the actionPerformed below handles both combo
 * boxes.
 */
public final class SellPane extends WorkPane {

    private AbstractAction m_EnterAction;
    private JButton m_EnterButton;
    private AbstractAction m_AckAction;
    private JButton m_AckButton;
    /**
     * prepDisplay reads this flag to choose its layout. The constructor and the Acknowledged
     * action are the only places that set it to true; processSaleTerms and processFundingReply set
     * it to false.
     */
    private boolean m_EnterMode; // Otherwise, confirm mode
    private JComboBox<String> m_OrderedUI;
    private JComboBox<String> m_ExtPaymentUI;
    private JTextField m_AmountUI;
    private JTextField m_PaymentUI;
    /**
     * Last amount parsed from the field by updateValueDisplays. processSaleTerms overwrites it
     * with the quantity the SVX accepted.
     */
    private double m_Amount;
    /**
     * Holds the percentage commission, the 25-token floor, or 0 when the amount is not positive.
     * The Enter action always takes the larger of percentage and floor.
     */
    private double m_Commission;
    private JLabel m_CommRate;
    /**
     * (m_Amount + m_Commission) times the relative price, so it is expressed in the selected
     * external currency, not in the asset.
     */
    private double m_PaymentAmount;
    private JLabel m_TotalOwed; // Amount + Commission converted
    private JPanel m_FormPane;
    /**
     * Order ID assigned by the sale terms reply. It is sent back in the funding request, shown on
     * the confirmation screen, and zeroed on acknowledge.
     */
    private int m_OrderId;
    /**
     * Wallet ID taken from the sale terms reply and passed as the VS number of the queued payment
     * message.
     */
    private String m_WalletId;
    /**
     * Cleared just before the funding request is sent and set by a successful funding reply. The
     * confirmation branch of prepDisplay reads its quantity and spend ID.
     */
    private SVXBlock m_SaleReply;
    /**
     * Parses typed amounts. Built from a pattern alone, it uses the default locale's separators;
     * the pattern allows grouping and up to four fraction digits.
     */
    private DecimalFormat m_AmtFormatter;
    private AmtDocumentListener m_AmountListener;
    /**
     * True from the moment a replacement text is queued until the Runnable has applied it. While
     * it is set, the document listener ignores every event and queueTextMod refuses further
     * replacements.
     */
    private boolean m_DoingUndo;
    /**
     * True while an escrow payment for this order is pending: set when sale terms are accepted,
     * cleared by the funding reply or by the Acknowledged action.
     */
    private boolean m_DoingEscrow;

    /**
     * Validates each amount edit after it is already in the document. A DocumentListener may not
     * change its document during notification, so every correction goes through queueTextMod and
     * is applied later on the event thread.
     */
    final class AmtDocumentListener implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent de) {

            // Ignores the events raised while a queued replacement is pending, including those
            // fired by its own setText.
            if (m_DoingUndo)
                return;
            final Document doc = de.getDocument();
            String curTxt = "";
            final int curLen = doc.getLength();
            // A lone "." cannot be parsed, so it becomes "0."; for example, typing "." into an
            // empty field leaves "0." with the caret at the end.
            if (curLen == 1) {
                try {
                    curTxt = doc.getText(0, 1);
                } catch (BadLocationException ble) {
                    Log.error("Bad insert doc location", ble);
                }
                if (curTxt.equals(".")) {
                    queueTextMod(m_AmountUI, "0.");
                    return;
                }
            }
            // The check looks at the character at the insertion offset; typing inserts one
            // character at a time.
            final int changeAt = de.getOffset();
            try {
                curTxt = doc.getText(0, doc.getLength());
            } catch (BadLocationException ble) {
                Log.error("Cannot undo bad value edit", ble);
                return;
            }
            final char chg = curTxt.charAt(changeAt);
            // Only digits, '.' and ',' are kept. Typing "x" at offset 2 of "12" gives "12x", and
            // "12" is queued back.
            if (!Character.isDigit(chg) && (chg != '.') && (chg != ',')) {
                // Invalid character inserted
                final String modTxt = curTxt.substring(0, changeAt) + curTxt.substring(changeAt + 1);
                queueTextMod(m_AmountUI, modTxt);
                return;
            }
            // parseValue fails only on a ParseException or a negative number; in that case the
            // character just inserted is taken out again.
            if (parseValue())
                updateValueDisplays();
            else {
                // Remove latest entered char to bring to a good value
                final String modTxt = curTxt.substring(0, changeAt) + curTxt.substring(changeAt + 1);
                queueTextMod(m_AmountUI, modTxt);
            }
        }

        @Override
        public void removeUpdate(DocumentEvent de) {
            if (m_DoingUndo)
                return;
            final Document doc = de.getDocument();
            final int curLen = doc.getLength();
            // If a deletion leaves only a separator, it is prefixed with a zero, so "." becomes
            // "0." and "," becomes "0,".
            if (curLen == 1) {
                String curTxt = "";
                try {
                    curTxt = doc.getText(0, 1);
                } catch (BadLocationException ble) {
                    Log.error("Bad remove doc location", ble);
                }
                if (curTxt.equals(".")) {
                    queueTextMod(m_AmountUI, "0.");
                    return;
                } else if (curTxt.equals(",")) {
                    queueTextMod(m_AmountUI, "0,");
                    return;
                }
            }
            // Deletions are never reverted: a text that does not parse simply leaves the
            // commission and total displays as they were.
            if (parseValue())
                updateValueDisplays();
        }

        /**
         * Plain text fields report only character edits through insertUpdate and removeUpdate, so
         * this event is only logged.
         */
        @Override
        public void changedUpdate(DocumentEvent de) {
            // Apparently not called from JTextField
            Log.debug("Got unexpected changedUpdate event from JTextField");
        }

        /**
         * Returns true without parsing for "", "0", "0.00" and "0,00". Otherwise it parses with
         * m_AmtFormatter and rejects exceptions and negative results. It stores nothing;
         * updateValueDisplays parses the text again.
         */
        private boolean parseValue() {
            final String enteredVal = m_AmountUI.getText();
            if (!enteredVal.isEmpty() && !enteredVal.equals("0.00") && !enteredVal.equals("0")
                    && !enteredVal.equals("0,00")) {
                double parsed = 0.0;
                try {
                    Number val = m_AmtFormatter.parse(enteredVal);
                    parsed = val.doubleValue();
                } catch (ParseException pe) {
                    // thrown when, e.g., ".00000000000001."
                    return false;
                }
                if (parsed < 0.0)
                    return false;
            }
            return true;
        }
    }

    /**
     * Runnable that replaces a text component's contents on the event thread once the current
     * document notification has finished.
     */
    class TextComponentMod implements Runnable {

        JTextComponent m_ModComponent;
        String m_NewContents;

        public TextComponentMod(JTextComponent txtComp, String newText) {
            m_ModComponent = txtComp;
            m_NewContents = new String(newText);
        }

        public void run() {
            try {
                // Waits 25 ms on the thread it runs on before applying the text; an interruption
                // is ignored and the text is still set.
                Thread.sleep(25);
            } catch (InterruptedException ie) {
            }
            // setText fires remove and insert events while m_DoingUndo is still true, so the
            // listener skips them and the replacement is not re-validated.
            m_ModComponent.setText(m_NewContents);
            // The flag is cleared only after setText; clearing it first would let the listener
            // validate and possibly requeue the replacement.
            m_DoingUndo = false;
            // Puts the caret after the last character so typing continues at the end.
            m_ModComponent.setCaretPosition(m_NewContents.length());
            // Called directly because the listener skipped the events from setText, so m_Amount
            // and the displays would otherwise be stale.
            updateValueDisplays();
        }
    }

    /**
     * Builds both buttons and the entry form. The pane starts in entry mode with no wallet ID;
     * prepDisplay fills the combo boxes and lays out the buttons before each showing.
     */
    public SellPane(WalletClient plugin, XHomePane home, XTabManager mgr) {
        super(plugin, home, mgr);
        m_EnterMode = true;
        m_WalletId = "";
        // Used only for parsing. "1,234.5" parses to 1234.5 where the default locale uses those
        // separators.
        m_AmtFormatter = new DecimalFormat("#,###,##0.0###");
        // Checks run in this order: asset selected, minimum amount, commission and converted
        // total, wallet balance, then payment address. The first failure shows an error and sends
        // nothing.
        m_EnterAction = new AbstractAction("Enter Sale") {
            public void actionPerformed(ActionEvent ae) {
                String ordered = (String) m_OrderedUI.getSelectedItem();
                if ((ordered == null) || ordered.isEmpty()) {
                    showError("no asset to be sold selected",
                            "select a voucher asset type from the drop-down list");
                    return;
                }
                // The selected name is used as the key into the SVX configuration.
                final SVXAsset offConf = m_ParentHome.getSVXConfig().get(ordered);
                // Any value below the asset's minimum purchase is refused, including zero.
                if (m_Amount < offConf.m_MinPurchase) {
                    showError("illegal offer amount", "enter " + offConf.m_MinPurchase
                            + " or more");
                    return;
                }
                // The commission is a percentage of m_Amount. With a 1.5 rate and 200 units it is
                // 3.0, and if 25 tokens are worth 5.0, m_Commission becomes 5.0.
                final double commission = (offConf.m_PurchCommission / 100.0) * m_Amount;
                final double twentyFiveTokens = VPAssetConfig.get25TokensWorth(ordered);
                m_Commission = Math.max(commission, twentyFiveTokens);
                AssetPriceCache apc = m_Plugin.getPricingModule();
                final String asPayment = (String) m_ExtPaymentUI.getSelectedItem();
                final String lUnits = VPAssetConfig.getBasePriceLookupUnits(ordered);
                // When no price is cached the rate falls back to 1.0, so the total equals the
                // asset amount.
                Double relPrice = apc.getRelativePrice(lUnits, asPayment);
                if (relPrice == null)
                    relPrice = new Double(1.0);
                // Example: amount 200, commission 5 and relative price 0.01 give a payment amount
                // of 2.05 in the external currency.
                m_PaymentAmount = (m_Amount + m_Commission) * relPrice;
                HomePane whp = m_ParentHome.getWalletHome();
                VoucherTableModel vtm = whp.getVoucherModel();
                double avail = vtm.getVoucherAssetSum(ordered);
                // The check compares the grams the escrow payment needs (the amount plus the
                // commission) against the wallet's holding of the asset being sold.
                if (m_Amount + m_Commission > avail) {
                    showError("illegal order amount", "you do not have this much " + ordered
                            + " in your wallet");
                    return;
                }
                // Only emptiness is checked; the text of the address is passed on as it is.
                String refHash = m_PaymentUI.getText();
                if (refHash.isEmpty()) {
                    showError("missing payment address", "enter your " + asPayment
                            + " wallet address");
                    return;
                }
                // processSaleTerms expects the reply to this request and checks it for
                // REP_sale_terms.
                sendEnterSale();
            }
        };
        Font buttonFont = XTabManager.M_ButtonFont;
        m_EnterButton = new JButton(m_EnterAction);
        m_EnterButton.setFont(buttonFont);
        m_EnterButton.setToolTipText("Submit the sale order");
        // Resets all order state and the amount field, re-enables Enter and re-enters the sell
        // screen. Because m_EnterMode is now true, prepDisplay shows the form again. Clearing the
        // field fires removeUpdate, so an empty text leads to updateValueDisplays setting m_Amount
        // to 0.
        m_AckAction = new AbstractAction("Acknowledged") {
            public void actionPerformed(ActionEvent ae) {
                m_EnterMode = true;
                m_OrderId = 0;
                m_Amount = m_Commission = m_PaymentAmount = 0.0;
                m_AmountUI.setText("");
                m_WalletId = "";
                m_DoingEscrow = false;
                m_EnterButton.setEnabled(true);
                // queueTransition has to come before makeTransition, which carries out the queued
                // target.
                m_TabManager.queueTransition(new Integer(XTabManager.M_GO_SELL));
                m_TabManager.makeTransition();
            }
        };
        m_AckButton = new JButton(m_AckAction);
        m_AckButton.setFont(buttonFont);
        m_AckButton.setToolTipText("Return to sale order entry screen");
        // The initial button row holds both buttons; prepDisplay rebuilds it with only the one its
        // mode needs.
        m_ButtonPane.removeAll();
        m_ButtonPane.add(Box.createHorizontalStrut(150));
        m_ButtonPane.add(m_EnterButton);
        m_ButtonPane.add(Box.createHorizontalStrut(30));
        m_ButtonPane.add(m_AckButton);

        // Build submit sale form
        m_FormPane = new JPanel(new GridBagLayout());
        m_FormPane.setBorder(null);
        // m_GBC is shared with the superclass and with prepDisplay. REMAINDER puts each added
        // component on its own row.
        m_GBC.fill = GridBagConstraints.NONE;
        m_GBC.anchor = GridBagConstraints.NORTH;
        m_GBC.gridwidth = GridBagConstraints.REMAINDER; // End rows
        m_GBC.gridheight = 16;
        m_FormPane.add(Box.createVerticalGlue(), m_GBC);
        Color labColor = UIManager.getColor("standardGray");
        HomePane whp = m_ParentHome.getWalletHome();
        JLabel headLab = new JLabel("Enter an order to sell a voucher as follows:",
                SwingConstants.LEFT);
        headLab.setFont(whp.M_LabelFont);
        headLab.setForeground(labColor);
        m_FormPane.add(headLab, m_GBC);
        m_FormPane.add(Box.createVerticalStrut(25), m_GBC);
        // Find assets we accept in exchange
        Hashtable<String, SVXAsset> svxConfig = m_ParentHome.getSVXConfig();
        Vector<String> trAssets = new Vector<String>(svxConfig.size());
        SVXAsset aConf;
        for (String asset : svxConfig.keySet()) {
            aConf = svxConfig.get(asset);
            if (aConf.m_MinPurchase > 0.0)
                trAssets.add(aConf.m_AssetName);
        }
        Dimension rowSize = new Dimension(450, 25);
        Dimension boxSz = new Dimension(50, 25);
        JPanel offPane = new JPanel(new GridLayout(1, 3));
        offPane.setBorder(null);
        offPane.setPreferredSize(rowSize);
        JLabel ordLab = new JLabel("Selling: ", SwingConstants.CENTER);
        ordLab.setFont(whp.M_LabelFont);
        ordLab.setForeground(labColor);
        ordLab.setToolTipText("Voucher asset you wish to sell");
        offPane.add(ordLab);
        m_OrderedUI = new JComboBox<String>(trAssets);
        // Selecting an asset fires actionPerformed, which refreshes the currency list, the tooltip
        // and the totals.
        m_OrderedUI.addActionListener(this);
        m_OrderedUI.setPreferredSize(boxSz);
        m_OrderedUI.setToolTipText("Select the asset you wish to sell");
        ordLab.setLabelFor(m_OrderedUI);
        offPane.add(m_OrderedUI);
        offPane.add(Box.createHorizontalStrut(15));
        m_FormPane.add(offPane, m_GBC);
        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);
        JPanel extPayPane = new JPanel(new GridLayout(1, 3));
        extPayPane.setBorder(null);
        extPayPane.setPreferredSize(rowSize);
        JLabel payLab = new JLabel("For: ", SwingConstants.CENTER);
        payLab.setFont(whp.M_LabelFont);
        payLab.setForeground(labColor);
        payLab.setToolTipText("External currency you want to be paid in");
        extPayPane.add(payLab);
        m_ExtPaymentUI = new JComboBox<String>();
        m_ExtPaymentUI.setPreferredSize(boxSz);
        m_ExtPaymentUI.setToolTipText("Select the currency you wish to receive as payment for your sale");
        m_ExtPaymentUI.addActionListener(this);
        payLab.setLabelFor(m_ExtPaymentUI);
        extPayPane.add(m_ExtPaymentUI);
        extPayPane.add(Box.createHorizontalStrut(15));
        m_FormPane.add(extPayPane, m_GBC);
        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);
        JPanel amtPane = new JPanel(new GridLayout(1, 3));
        amtPane.setPreferredSize(rowSize);
        m_AmountUI = new JTextField(6);
        m_AmountUI.setDropTarget(null); // No input copy/paste/drag/drop
        // The tooltip is built from whatever asset is first in the list; actionPerformed rebuilds
        // it when the selection changes.
        String selAsset = (String) m_OrderedUI.getSelectedItem();
        String dUnits = XMLVoucher.getDisplayUnits(selAsset);
        VoucherTableModel vtm = whp.getVoucherModel();
        double avail = vtm.getVoucherAssetSum(selAsset);
        // Default locale number format with exactly four fraction digits and groups of three, so
        // 1234.5 shows as "1,234.5000" in a locale using those separators.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(3);
        m_AmountUI.setToolTipText("<html>Enter the amount (in " + dUnits + ") of " + selAsset
                + " you wish to sell." + "<br/>You have up to " + df.format(avail)
                + " available.</html>");
        m_AmountUI.setPreferredSize(boxSz);
        // Set before the listener is attached, so this initial text is never validated.
        m_AmountUI.setText("0.0");
        // No UI input filter; do user input chars destructively here
        m_AmountListener = new AmtDocumentListener();
        m_AmountUI.getDocument().addDocumentListener(m_AmountListener);
        JLabel amtLab = new JLabel("Amount: ", SwingConstants.CENTER);
        amtLab.setFont(whp.M_LabelFont);
        amtLab.setForeground(labColor);
        amtLab.setLabelFor(m_AmountUI);
        amtLab.setToolTipText("Quantity you wish to sell");
        amtPane.add(amtLab);
        amtPane.add(m_AmountUI);
        amtPane.add(Box.createHorizontalStrut(15));
        m_FormPane.add(amtPane, m_GBC);
        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);
        JPanel commPane = new JPanel(new GridLayout(1, 3));
        commPane.setBorder(null);
        commPane.setPreferredSize(rowSize);
        JLabel comLab = new JLabel("Commission: ", SwingConstants.CENTER);
        comLab.setFont(whp.M_LabelFont);
        comLab.setForeground(labColor);
        comLab.setToolTipText("<html>The repurchase commission charged by<br/> the SVX for this voucher asset</html>");
        commPane.add(comLab);
        m_CommRate = new JLabel("0.0", SwingConstants.LEFT);
        m_CommRate.setFont(whp.M_LabelFont);
        m_CommRate.setForeground(labColor);
        m_CommRate.setToolTipText("The commission amount");
        commPane.add(m_CommRate);
        commPane.add(Box.createHorizontalStrut(15));
        m_FormPane.add(commPane, m_GBC);
        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);
        JPanel totPane = new JPanel(new GridLayout(1, 3));
        totPane.setBorder(null);
        totPane.setPreferredSize(rowSize);
        JLabel costLab = new JLabel("Net sale: ", SwingConstants.CENTER);
        costLab.setFont(whp.M_LabelFont);
        costLab.setForeground(labColor);
        costLab.setToolTipText("<html>The total cost of your order in<br/>the selected voucher asset type</html>");
        totPane.add(costLab);
        m_TotalOwed = new JLabel("0.0", SwingConstants.LEFT);
        m_TotalOwed.setFont(whp.M_LabelFont);
        m_TotalOwed.setForeground(labColor);
        m_TotalOwed.setToolTipText("The total voucher cost of your order");
        totPane.add(m_TotalOwed);
        totPane.add(Box.createHorizontalStrut(15));
        m_FormPane.add(totPane, m_GBC);
        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);
        JPanel refPane = new JPanel();
        BoxLayout rbl = new BoxLayout(refPane, BoxLayout.X_AXIS);
        refPane.setLayout(rbl);
        refPane.setBorder(null);
        refPane.setPreferredSize(rowSize);
        JLabel refLab = new JLabel("Wallet address: ", SwingConstants.CENTER);
        refLab.setFont(whp.M_LabelFont);
        refLab.setForeground(labColor);
        refLab.setToolTipText("The external wallet address (hash) where you want your payment to be sent");
        m_PaymentUI = new JTextField(40);
        m_PaymentUI.setDropTarget(null); // No input copy/paste/drag/drop
        m_PaymentUI.setPreferredSize(new Dimension(150, 25));
        m_PaymentUI.setToolTipText("<html>The external wallet address hash where you want your sale proceeds sent.<br/>"
                + "This address will be paid by the SVX once your voucher payment has been received.</html>");
        refLab.setLabelFor(m_PaymentUI);
        refPane.add(refLab);
        refPane.add(Box.createHorizontalStrut(30));
        refPane.add(m_PaymentUI);
        m_FormPane.add(refPane, m_GBC);
        m_FormPane.add(Box.createVerticalGlue(), m_GBC);
        // Help text for this screen, which the superclass is expected to display.
        m_UserInstructs = "<html>Enter your sale order below.<br/><br/>"
                + "Note that you must fulfill the indicated<br/>"
                + "voucher payment, and this must be<br/>"
                + "confirmed, before your proceeds will be<br/>" + "sent to your external wallet.<br/>"
                + "<br/>Unfulfilled sale orders expire 24 hours<br/>" + "after entry.</html>";
        m_WorkArea.setBorder(null);
    }

    /**
     * Does nothing for null arguments. Only one replacement may be pending; any request made
     * before it runs is dropped.
     */
    private void queueTextMod(JTextComponent txtComp, String newText) {
        if ((txtComp == null) || (newText == null))
            return;
        if (m_DoingUndo) {
            // Reject new events till queued-up one finishes
            return;
        }
        TextComponentMod modifier = new TextComponentMod(txtComp, newText);
        // The flag is set before queueing, so events raised in the meantime are ignored by the
        // listener.
        m_DoingUndo = true;
        SwingUtilities.invokeLater(modifier);
    }

    /**
     * Builds the REQ_voucher_sale block from the form. The quantity is m_Amount alone; the
     * commission is left to the SVX. The wait cursor is restored once sendRequest returns.
     */
    private void sendEnterSale() {
        SVXListener svxIface = m_Plugin.getSVXListener();
        SVXClientBlock mkOffer = new SVXClientBlock();
        mkOffer.setOpcode("REQ_voucher_sale");
        mkOffer.setWalletId(m_Plugin.getLoginSecrets().getVSnumber());
        String ordered = (String) m_OrderedUI.getSelectedItem();
        mkOffer.setAsset(ordered);
        mkOffer.setQuantity(m_Amount);
        String asPayment = (String) m_ExtPaymentUI.getSelectedItem();
        mkOffer.setCurrency(asPayment);
        String refHash = m_PaymentUI.getText();
        mkOffer.setExtWallet(refHash);
        setCursor(M_WaitCursor);
        svxIface.sendRequest(mkOffer);
        setCursor(null);
    }

    /**
     * A null reply is logged and ignored. An unexpected opcode is only logged, and processing
     * continues. On an error reply the pane state is left unchanged.
     */
    public void processSaleTerms(SVXBlock reply) {
        if (reply == null) {
            Log.error("Missing SVX offer search reply");
            return;
        }
        String opcode = reply.getOpcode();
        if (!opcode.equalsIgnoreCase("REP_sale_terms"))
            Log.error("Unexpected reply opcode, " + opcode);
        if (reply.isError()) {
            m_TabManager.showError("SVX sale entry failed", reply.getErrMsg());
        } else {
            // The SVX's order ID, wallet ID, quantity and commission replace the local values.
            m_OrderId = reply.getOrderId();
            m_WalletId = reply.getWalletId();
            // Check acceptance terms
            if (reply.getQuantity() != m_Amount) {
                m_Amount = reply.getQuantity();
            }
            if (m_Commission != reply.getCommission()) {
                m_Commission = reply.getCommission();
            }
            // Grouping size 0 suppresses separators. Formatting the total to four decimals and
            // parsing it back rounds it, for example 2.05000001 becomes "2.0500" and then 2.05, so
            // the comparison below is made at that precision.
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(4);
            df.setGroupingSize(0);
            double expected = m_PaymentAmount;
            final String amtStr = df.format(m_PaymentAmount);
            try {
                final Number quan = df.parse(amtStr);
                expected = quan.doubleValue();
            } catch (ParseException pe) {
                Log.error("Error parsing 4-digit total, " + amtStr, pe);
            }
            // When the rounded local total differs from the SVX total, the SVX total is kept.
            if (expected != reply.getTotal()) {
                m_PaymentAmount = reply.getTotal();
            }
            // Queue message for display in PaymentPane
            WebMessage webPass = new WebMessage();
            // The escrow payment is the asset amount plus commission, in asset units rather than
            // the external currency.
            webPass.setAmount(m_Amount + m_Commission);
            webPass.setVSnumber(m_WalletId);
            final String asset = (String) m_OrderedUI.getSelectedItem();
            HomePane whp = m_ParentHome.getWalletHome();
            VoucherTableModel vtm = whp.getVoucherModel();
            XMLVoucher firstV = vtm.getFirstAssetVoucher(asset);
            // Without a voucher of this asset there is nothing to pay from, so the order stops
            // here without leaving entry mode.
            if (firstV == null) {
                m_TabManager.showError("Cannot fund sale order", "no vouchers found for asset "
                        + asset);
                Log.error("No vouchers found to fund order " + m_OrderId + " with " + asset);
                return;
            }
            // B/c of this selection, escrow payment will debit this issuer's balance
            vtm.selectIssuer(firstV.getIssuer());
            webPass.setIssuer(firstV.getIssuer());
            webPass.setCurrency(XMLVoucher.getDisplayUnits(asset));
            // Attaches the order ID as a named record on the message so the payment carries it.
            webPass.setBaggageFields("orderId");
            webPass.addOrderRecord("orderId", new Integer(m_OrderId).toString());
            webPass.setDecoded(true);
            // Registers the message and preselects it in the wallet's payment pane before the tab
            // switch below.
            m_Plugin.getWebListener().addWebMessage(webPass);
            final WTabManager wtm = m_Plugin.getWalletTabManager();
            PaymentPane pp = wtm.getPaymentPane();
            pp.setSelectedSiteMsg(webPass);
            m_EnterMode = false;
            // Runs later on the event thread: it disables Enter, then selects the wallet tab and
            // moves it to its first payment screen.
            Runnable goPay = new Runnable() {
                public void run() {
                    // Disable button that's hit before tab, which stays active
                    m_EnterButton.setEnabled(false);
                    m_EnterButton.setToolTipText("<html>Your trade has been entered.<br/>"
                            + "Please make your voucher payment in the Wallet tab.</html>");
                    revalidate();
                    wtm.queueTransition(new Integer(WTabManager.M_PAYMENTS1));
                    m_Plugin.setSelectedTab(wtm);
                    wtm.makeTransition();
                }
            };
            // Set before the tab switch is queued, so doingEscrow already reports true when the
            // payment screen opens.
            m_DoingEscrow = true;
            SwingUtilities.invokeLater(goPay);
        }
    }

    /**
     * Reports whether an escrow payment for the current order is still pending.
     */
    public boolean doingEscrow() {
        return m_DoingEscrow;
    }

    /**
     * Sends REQ_voucher_sold for m_OrderId and returns to this tab. It also queues a notice built
     * from the payment pane's latest confirmation and turns off the confirm pane's deferred popup.
     * m_SaleReply is cleared before sending.
     */
    public void confirmEscrowFunding() {
        SVXListener svxIface = m_Plugin.getSVXListener();
        SVXClientBlock fundOrder = new SVXClientBlock();
        fundOrder.setOpcode("REQ_voucher_sold");
        fundOrder.setWalletId(m_Plugin.getLoginSecrets().getVSnumber());
        fundOrder.setOrderId(m_OrderId);
        m_Plugin.setSelectedTab(m_TabManager);
        WTabManager wtm = m_Plugin.getWalletTabManager();
        PaymentPane pp = wtm.getPaymentPane();
        StringBuilder popTxt = new StringBuilder(256);
        XMLConfirmPayment conf = pp.getLatestConfirmation();
        if (conf != null) {
            popTxt.append("Your payment of " + conf.getQuantity());
            popTxt.append(" " + conf.getUnits() + " of " + conf.getAsset());
            // The issuer is shown only when it differs from the asset name.
            if (!conf.getAsset().equals(conf.getIssuer()))
                popTxt.append(" at " + conf.getIssuer());
            popTxt.append("\nwas sent to ");
            popTxt.append(conf.getPayee() + " successfully.");
            if (conf.getVoucher() != null) {
                popTxt.append("\nYou have received a voucher back as change.");
            }
        } else {
            // Without a confirmation record, the notice falls back to the order ID in the request
            // block.
            Log.error("Unexpected: no XMLConfirmPayment found in PaymentPane");
            popTxt.append("Your escrow payment to fund order ID ");
            popTxt.append(fundOrder.getOrderId() + " succeeded.");
        }
        popTxt.append("\n\nThe SVX is now processing the voucher payment.  ");
        popTxt.append("This may take a few moments.\nPlease wait for the ");
        popTxt.append("confirmation screen, read it carefully, and acknowledge.");
        Runnable notice = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(m_TabManager, popTxt.toString(),
                        "Sale Payment Completed", JOptionPane.INFORMATION_MESSAGE);
            }
        };
        // invokeLater defers the dialog to the event thread; if this method already runs there,
        // the dialog appears only after the request below has been sent.
        SwingUtilities.invokeLater(notice);
        ConfirmPane cp = wtm.getConfirmPane();
        cp.setDeferPopup(false);
        setCursor(M_WaitCursor);
        // Cleared so that a reply from an earlier order cannot be shown for this one.
        m_SaleReply = null;
        svxIface.sendRequest(fundOrder);
        setCursor(null);
    }

    /**
     * m_DoingEscrow is cleared whatever the result. An error is shown, then a click on
     * Acknowledged resets the form. On success the reply is stored and the sell screen is
     * re-entered out of entry mode, so prepDisplay shows the confirmation.
     */
    public void processFundingReply(SVXBlock reply) {
        if (reply == null) {
            Log.error("Missing SVX order entry reply");
            return;
        }
        String opcode = reply.getOpcode();
        if (!opcode.equalsIgnoreCase("REP_voucher_sold"))
            Log.error("Unexpected reply opcode, " + opcode);
        m_DoingEscrow = false;
        if (reply.isError()) {
            m_TabManager.showError("SVX order funding failed", reply.getErrMsg());
            m_AckButton.doClick();
        } else {
            m_SaleReply = reply;
            // Switch to confirmation screen
            m_EnterMode = false;
            Runnable goConf = new Runnable() {
                @Override
                public void run() {
                    m_TabManager.queueTransition(new Integer(XTabManager.M_GO_SELL));
                    m_TabManager.makeTransition();
                }
            };
            SwingUtilities.invokeLater(goConf);
        }
    }

    /**
     * In entry mode this rebuilds the asset and currency lists, recomputes commission and total
     * from the current m_Amount, and shows the form. Otherwise it shows the confirmation built
     * from m_OrderId, the address and m_SaleReply.
     */
    @Override
    public void prepDisplay() {
        buildScreenLabel("Enter a voucher asset sale order");
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(3);
        HomePane whp = m_ParentHome.getWalletHome();
        if (m_EnterMode) {
            m_ButtonPane.removeAll();
            m_ButtonPane.add(Box.createHorizontalStrut(185));
            m_ButtonPane.add(m_EnterButton);
            m_AckButton.setVisible(false);
            m_EnterButton.setVisible(true);
            // Replaces the "trade entered" tooltip that processSaleTerms may have set.
            m_EnterButton.setToolTipText("Submit the sale order"); // undo possible SVX confirmation msg
            VoucherTableModel vtm = whp.getVoucherModel();
            // Update asset list to match held voucher assets
            Hashtable<String, SVXAsset> svxConfig = m_ParentHome.getSVXConfig();
            // The asset list is rebuilt on every showing so it tracks the current wallet holdings.
            m_OrderedUI.removeAllItems();
            for (String tAsset : svxConfig.keySet()) {
                SVXAsset tConf = svxConfig.get(tAsset);
                double sum = vtm.getVoucherAssetSum(tAsset);
                // Only show tradeable asset types we actually own
                if ((sum > 0.0) && (tConf.m_MinPurchase > 0.0))
                    m_OrderedUI.addItem(tAsset);
            }
            // Check to see whether an asset was passed in from XMenuPane
            XMenuPane xmp = m_TabManager.getMenuPane();
            String asset = xmp.getBuyAsset(); // Not necessarily a "buy" asset in this case!
            String dUnits = "";
            // The asset passed from the menu pane is selected only if the wallet holds some;
            // otherwise the first listed asset is used.
            if (vtm.getVoucherAssetSum(asset) > 0.0) {
                m_OrderedUI.setSelectedItem(asset);
            } else {
                if (m_OrderedUI.getItemCount() > 0) {
                    m_OrderedUI.setSelectedIndex(0);
                    asset = m_OrderedUI.getItemAt(0);
                }
            }
            dUnits = XMLVoucher.getDisplayUnits(asset);
            SVXAsset aConf = svxConfig.get(asset);
            // The accepted currencies are stored as one colon-separated string, so "X:Y" gives the
            // two entries X and Y.
            String[] accepted = aConf.m_PurchCurrencies.split(":");
            // Don't handle combo box change events!
            m_ExtPaymentUI.removeActionListener(this);
            m_ExtPaymentUI.removeAllItems();
            for (int i = 0; i < accepted.length; ++i) {
                m_ExtPaymentUI.addItem(accepted[i]);
            }
            // Adding to an empty combo box selects the first item, so this is the first accepted
            // currency.
            String asPayment = (String) m_ExtPaymentUI.getSelectedItem();
            m_ExtPaymentUI.addActionListener(this);
            // Update commission display
            double commission = (aConf.m_PurchCommission / 100.0) * m_Amount;
            final double twentyFiveTokens = VPAssetConfig.get25TokensWorth(asset);
            String rate = "";
            // The percentage applies only when it is strictly above the floor. Otherwise a
            // non-positive amount means zero commission, and any other amount pays the floor. With
            // a 2% rate, 100 units gives 2.0, so a floor of 5.0 wins. Each label ends with ")",
            // which closes the "(" in the tooltip.
            if (commission > twentyFiveTokens) { 
                m_Commission = commission;
                rate = "@ " + df.format(aConf.m_PurchCommission) + " %)";
            } else if (m_Amount <= 0.0) {
                m_Commission = 0.0;
                rate = "none)"; // Don't show wrong minimum
            } else { // Use minimum commission
                m_Commission = twentyFiveTokens;
                rate = " = 25 tokens)";
            }
            m_CommRate.setText(df.format(m_Commission));
            m_CommRate.setToolTipText("The commission amount (" + rate);
            // Update Total display
            AssetPriceCache apc = m_Plugin.getPricingModule();
            String lUnits = VPAssetConfig.getBasePriceLookupUnits(asset);
            Double relPrice = apc.getRelativePrice(lUnits, asPayment);
            if (relPrice == null)
                relPrice = new Double(1.0);
            // Same conversion as the Enter action, shown with the currency name after it.
            m_PaymentAmount = (m_Amount + m_Commission) * relPrice;
            m_TotalOwed.setText(df.format(m_PaymentAmount) + " " + asPayment);
            m_TotalOwed.setToolTipText("<html>The total cost of your order in " + asset + " at "
                    + df.format(relPrice) + " per " + dUnits + "</html>");
            m_WorkArea.setViewportView(m_FormPane);
        } else {
            // Display sale confirmation
            m_ButtonPane.removeAll();
            m_ButtonPane.add(Box.createHorizontalStrut(185));
            m_ButtonPane.add(m_AckButton);
            m_AckButton.setVisible(true);
            m_EnterButton.setVisible(false);
            JPanel confPane = new JPanel(new GridBagLayout());
            confPane.setBorder(null);
            confPane.setPreferredSize(new Dimension(470, 250));
            // Changes the shared m_GBC.gridheight to 5 for this layout.
            m_GBC.gridheight = 5;
            confPane.add(Box.createVerticalGlue(), m_GBC);
            JLabel confLab = new JLabel("Sale Order Now Fulfilled", SwingConstants.CENTER);
            Color labColor = UIManager.getColor("standardGray");
            confLab.setFont(whp.M_LabelFont);
            confLab.setForeground(labColor);
            confPane.add(confLab, m_GBC);
            confPane.add(Box.createVerticalStrut(5), m_GBC);
            StringBuilder confTxt = new StringBuilder(512);
            String vehicle = (String) m_ExtPaymentUI.getSelectedItem();
            confTxt.append("Thank you for your sale order, ID # " + m_OrderId);
            confTxt.append(".\nYour voucher payment for this order has been ");
            confTxt.append("received.\n\n");
            confTxt.append("A payment to your " + vehicle + " address hash:\n\n");
            confTxt.append(m_PaymentUI.getText() + "\n\nhas been made in the ");
            // The quantity in the funding reply is shown as the amount paid in the external
            // currency.
            confTxt.append("amount of " + m_SaleReply.getQuantity() + " ");
            confTxt.append(vehicle + ".\n\n");
            confTxt.append("The transaction ID (txid) was:\n");
            String txid = m_SaleReply.getSpendId();
            int txidLen = txid.length();
            // Long transaction IDs are split into two halves; a 64-character ID becomes two lines
            // of 32.
            if (txidLen > 40) {
                // Pretty up long txid by wrapping it
                final int half = txidLen / 2;
                confTxt.append(txid.substring(0, half) + "\n");
                confTxt.append(txid.substring(half));
            } else
                confTxt.append(txid);
            JTextArea confBlurb = new JTextArea(confTxt.toString(), 10, 40);
            confBlurb.setDropTarget(null); // No input copy/paste/drag/drop
            confBlurb.setEditable(false);
            confPane.add(confBlurb, m_GBC);
            confPane.add(Box.createVerticalGlue(), m_GBC);
            m_WorkArea.setViewportView(confPane);

            // On a test network an extra notice is queued for after the confirmation screen is
            // laid out.
            if (m_Plugin.isTestNetwork()) {
                StringBuilder popTxt = new StringBuilder(128);
                popTxt.append("Because this is a test environment, you did not \n");
                popTxt.append("get an actual bitcoin/litecoin payment.\n\n");
                popTxt.append("Your voucher was simply de-issued automatically.\n");
                popTxt.append("If you'd like to replace it, use the Buy screen.\n");
                Runnable notice = new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(m_TabManager, popTxt.toString(),
                                "Voucher Sale Completed", JOptionPane.INFORMATION_MESSAGE);
                    }
                };
                SwingUtilities.invokeLater(notice);
            }
        }
        // Relays out after either branch has swapped buttons or contents.
        revalidate();
    }

    /**
     * Parses the field again, treating empty text as "0.0", and stores the result in m_Amount even
     * when no asset is selected. It then applies the same commission rule and conversion as
     * prepDisplay and refreshes both labels.
     */
    private void updateValueDisplays() {
        // Update Commission and Total displays with field values
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(3);
        String txtAmt = m_AmountUI.getText();
        if (txtAmt.isEmpty())
            txtAmt = "0.0";
        double parsed = 0.0;
        try {
            final Number val = m_AmtFormatter.parse(txtAmt);
            parsed = val.doubleValue();
        } catch (ParseException pe) {
            // On a parse failure m_Amount and the displays keep their previous values.
            Log.error("Pre-parsed value did not parse, " + txtAmt, pe);
            return;
        }
        m_Amount = parsed;
        final String trAsset = (String) m_OrderedUI.getSelectedItem();
        // With no asset selected there is no configuration to price with, so only m_Amount
        // changes.
        if ((trAsset == null) || trAsset.isEmpty()) {
            return;
        }
        SVXAsset aConf = m_ParentHome.getSVXConfig().get(trAsset);
        final String dUnits = XMLVoucher.getDisplayUnits(aConf.m_AssetName);
        final String asPayment = (String) m_ExtPaymentUI.getSelectedItem();
        AssetPriceCache apc = m_Plugin.getPricingModule();
        String lUnits = VPAssetConfig.getBasePriceLookupUnits(aConf.m_AssetName);
        Double relPrice = apc.getRelativePrice(lUnits, asPayment);
        if (relPrice == null)
            relPrice = new Double(1.0);
        double commission = (aConf.m_PurchCommission / 100.0) * m_Amount;
        final double twentyFiveTokens = VPAssetConfig.get25TokensWorth(trAsset);
        String rate = "";
        if (commission > twentyFiveTokens) {
            m_Commission = commission;
            rate = "@ " + df.format(aConf.m_PurchCommission) + " %)";
        } else if (m_Amount <= 0.0) {
            m_Commission = 0.0;
            rate = "none)"; // Don't show wrong minimum
        } else { // Use minimum
            m_Commission = twentyFiveTokens;
            rate = " = 25 tokens)";
        }
        m_CommRate.setText(df.format(m_Commission));
        m_CommRate.setToolTipText("The commission amount (" + rate);
        m_PaymentAmount = (m_Amount + m_Commission) * relPrice;
        m_TotalOwed.setText(df.format(m_PaymentAmount) + " " + asPayment);
        m_TotalOwed.setToolTipText("<html>The total cost of your order in " + trAsset + " at "
                + df.format(relPrice) + " per " + dUnits + "</html>");
    }

    /**
     * This is for the combo boxes that select the asset to sell, as well as the
     * payment currency
     */
    public void actionPerformed(ActionEvent ae) {
        Object evSrc = ae.getSource();
        if (evSrc instanceof JComboBox<?>) {
            @SuppressWarnings("unchecked")
            JComboBox<String> src = (JComboBox<String>) evSrc;
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(4);
            df.setGroupingSize(3);
            // Get asset-specific configuration
            Hashtable<String, SVXAsset> svxConfig = m_ParentHome.getSVXConfig();
            // The asset always comes from m_OrderedUI, even when the event came from the currency
            // combo.
            final String trAsset = (String) m_OrderedUI.getSelectedItem();
            if ((trAsset == null) || trAsset.isEmpty()) {
                return;
            }
            SVXAsset aConf = svxConfig.get(trAsset);
            // A missing configuration is logged, and nothing on the form is changed.
            if (aConf == null) {
                Log.error("Config for sold asset " + trAsset + " not found");
                return;
            }
            final String dUnits = XMLVoucher.getDisplayUnits(trAsset);
            HomePane whp = m_ParentHome.getWalletHome();
            VoucherTableModel vtm = whp.getVoucherModel();
            double avail = vtm.getVoucherAssetSum(trAsset);
            m_AmountUI.setToolTipText("<html>Enter the amount (in " + dUnits + ") of " + trAsset
                    + " you wish to sell." + "<br/>You have up to " + df.format(avail)
                    + " available.</html>");
            // The currency list is rebuilt only when the asset changed; choosing a currency keeps
            // the list and only reprices.
            if (src == m_OrderedUI) {
                // Update payment acceptance combo
                String[] accepted = aConf.m_PurchCurrencies.split(":");
                // Don't handle combo box change events!
                m_ExtPaymentUI.removeActionListener(this);
                m_ExtPaymentUI.removeAllItems();
                for (int i = 0; i < accepted.length; ++i) {
                    m_ExtPaymentUI.addItem(accepted[i]);
                }
                m_ExtPaymentUI.addActionListener(this);
            }
            final String asPayment = (String) m_ExtPaymentUI.getSelectedItem();
            AssetPriceCache apc = m_Plugin.getPricingModule();
            String lUnits = VPAssetConfig.getBasePriceLookupUnits(trAsset);
            Double relPrice = apc.getRelativePrice(lUnits, asPayment);
            if (relPrice == null)
                relPrice = new Double(1.0);
            // Uses the stored m_Amount without parsing again; the commission rule and conversion
            // match updateValueDisplays.
            double commission = (aConf.m_PurchCommission / 100.0) * m_Amount;
            final double twentyFiveTokens = VPAssetConfig.get25TokensWorth(trAsset);
            String rate = "";
            if (commission > twentyFiveTokens) {
                m_Commission = commission;
                rate = "@ " + df.format(aConf.m_PurchCommission) + " %)";
            } else if (m_Amount <= 0.0) {
                m_Commission = 0.0;
                rate = "none)"; // Don't show wrong minimum
            } else { // Use minimum commission
                m_Commission = twentyFiveTokens;
                rate = " = 25 tokens)";
            }
            m_CommRate.setText(df.format(m_Commission));
            m_CommRate.setToolTipText("The commission amount (" + rate);
            m_PaymentAmount = (m_Amount + m_Commission) * relPrice;
            m_TotalOwed.setText(df.format(m_PaymentAmount) + " " + asPayment);
            m_TotalOwed.setToolTipText("<html>The total cost of your order in " + trAsset + " at "
                    + df.format(relPrice) + " per " + dUnits + "</html>");
        }
    }
}
