/*
 * Builds and drives a two-state Swing form for ordering a voucher asset from the SVX and paying
 * for it in an external currency. In entry mode the form offers the tradable assets and the
 * currencies accepted for the chosen asset. Its amount field is guarded by a document listener,
 * and its commission and total labels are recomputed from the configured commission percentage and
 * the cached relative price. The Enter Purchase action validates the order and sends a request;
 * processPurchaseTerms then adopts the reply's terms, clears m_EnterMode and queues a transition,
 * so prepDisplay shows a confirmation with the order ID and payment address. The Acknowledged
 * action resets the order state and returns to entry mode. Edits rejected by the amount listener
 * are applied later on the event thread, with m_DoingUndo muting the listener meanwhile.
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
import java.util.Iterator;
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
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.wallet.HomePane;

/**
 * The button pane, scrolling work area, shared GridBagConstraints and the plugin, home and
 * tab-manager references used below are not declared here, so they come from the superclass.
 */
public final class BuyPane extends WorkPane {
    /*==========================================================*/
    /* ***  Instance Variables  ***                             */
    /*==========================================================*/

    /*--------------------------*/
    /*  UI elements             */
    /*--------------------------*/
    /** An action for the "Enter Purchase" button. */
    private AbstractAction m_EnterAction;

    /** Initiate purchase of an item. */
    private JButton m_EnterButton;

    /** An action for the "Acknowledged" button. */
    private AbstractAction m_AckAction;

    /** Return to the purchase order entry screen. */
    private JButton m_AckButton;

    /** Boolean whether we're in entry mode. */
    private boolean m_EnterMode = true;

    /** A drop-down list (combo box) for the asset to be purchased. */
    private JComboBox<String> m_OrderedUI;

    /** Drop-down list (combobox) for the external currency to pay in. */
    private JComboBox<String> m_ExtPaymentUI;

    /** The quantity of the item to be purchased. */
    private JTextField m_AmountUI;

    /** A refund address, for off-network expenditures. */
    private JTextField m_RefundUI;

    /** The local quantity of the purchased item. */
    private double m_Amount;

    /** A sales commission applied to the purchase. */
    private double m_Commission;

    /** Displays the commission amount. */
    private JLabel m_CommRate;

    /** The payment due at current price. */
    private double m_PaymentAmount;

    /** Amount due. */
    private JLabel m_TotalOwed;

    /** The form panel, up until final pane. */
    private JPanel m_FormPane;

    /** The order ID assigned by the SVX. */
    private int m_OrderId;

    /**
     * Payment address the SVX returns in its purchase terms; empty until a reply arrives, then
     * shown on the confirmation page as the destination for the external payment.
     */
    private String m_ExtWalletId = "";

    /** Used to format the quantity. */
    private DecimalFormat m_AmtFormatter = new DecimalFormat("#,###,##0.0###");

    /**
     * Watches the amount field's document, removing rejected characters and keeping m_Amount, the
     * commission and the total in step with the text.
     */
    private AmtDocumentListener m_AmountListener;
    /**
     * True from the moment queueTextMod schedules a replacement until that replacement has been
     * applied; while set, both listener callbacks return at once and further queueTextMod calls
     * are dropped, so the listener never reacts to its own setText.
     */
    private boolean m_DoingUndo;

    /*==========================================================*/
    /* ***  Constructors  ***                                   */
    /*==========================================================*/

    public BuyPane(WalletClient plugin, XHomePane home,
                   XTabManager mgr) {
        // The superclass constructor must run first because everything below adds to its button
        // pane and work area and reads its plugin and home references.
        super(plugin, home, mgr);

        m_EnterAction = new AbstractAction("Enter Purchase") {
            public void actionPerformed(ActionEvent ae) {
                /*------------------------------------------*/
                /* Validate the order and submit it to the  */
                /* SVX.                                     */
                /*------------------------------------------*/
                String ordered = (String)m_OrderedUI.getSelectedItem();
                // A null or empty selection occurs, for instance, when no configured asset
                // qualified for the list, leaving the combo empty.
                if ((ordered != null) && !ordered.isEmpty()) {
                    String amount = m_AmountUI.getText();
                    SVXAsset offConf = m_ParentHome.getSVXConfig().get(ordered);
                    // The check uses m_Amount, the value last parsed from the field by
                    // updateValueDisplays; an empty field counts as zero, so it fails whenever the
                    // minimum is positive, which the constructor requires of each asset it lists.
                    if (m_Amount < offConf.m_MinSale) {
                        showError("illegal offer amount",
                                  "enter " + offConf.m_MinSale +
                                  " or more");
                        return;
                    }

                    /*--------------------------*/
                    /* Compute the payment due. */
                    /*--------------------------*/
                    m_Commission = (offConf.m_SaleCommission/100.0) *
                                   m_Amount;
                    // The commission just computed is a percentage of the quantity, e.g. 2.0 % of
                    // 10 gives 0.2. The total is quantity plus commission times the price of one
                    // asset unit in the chosen currency, so a price of 0.05 gives 10.2 × 0.05 =
                    // 0.51.
                    AssetPriceCache apc = m_Plugin.getPricingModule();
                    String lUnits = VPAssetConfig.getBasePriceLookupUnits(ordered);
                    String asPayment = (String)m_ExtPaymentUI.getSelectedItem();
                    Double relPrice = apc.getRelativePrice(lUnits, asPayment);
                    // With no cached price the rate falls back to 1.0, so the total equals
                    // quantity plus commission, counted in the payment currency.
                    if (relPrice == null)
                        relPrice = new Double(1.0);
                    // m_PaymentAmount is kept so processPurchaseTerms can compare it with the
                    // total the SVX quotes.
                    m_PaymentAmount = ((m_Amount + m_Commission) *
                                        relPrice.doubleValue());

                    String refHash = m_RefundUI.getText();
                    // The refund address is checked only for emptiness; any non-empty text, even
                    // spaces, passes.
                    if (refHash.isEmpty()) {
                        showError("missing refund address",
                                  "enter your " + asPayment + " wallet hash");
                        return;
                    }

                    // The request carries quantity, asset, currency and refund address but not the
                    // commission or total, so the SVX supplies its own figures in the terms reply.
                    sendEnterPurchase();
                } else {
                    showError("no asset to be purchased selected",
                              "select a voucher asset type from the drop-down list");
                }
            }
        };
        Font buttonFont = XTabManager.M_ButtonFont;
        m_EnterButton = new JButton(m_EnterAction);
        m_EnterButton.setFont(buttonFont);
        m_EnterButton.setToolTipText("Submit the purchase order");

        m_AckAction = new AbstractAction("Acknowledged") {
            public void actionPerformed(ActionEvent ae) {
                // Acknowledging returns to entry mode and clears the finished order's ID and
                // amounts, so the next display prices the form from zero.
                m_EnterMode = true;

                m_OrderId = 0;
                m_Amount = m_Commission = m_PaymentAmount = 0.0;
                // If the field held text, clearing it fires removeUpdate; the empty string passes
                // parseValue, so updateValueDisplays reruns and the labels show zero. The refund
                // address and the combo selections are left as they were.
                m_AmountUI.setText("");
                m_EnterButton.setEnabled(true);

                // With m_EnterMode true again, a prepDisplay run for this transition takes the
                // entry branch.
                m_TabManager.queueTransition(new Integer(XTabManager.M_GO_BUY));
                m_TabManager.makeTransition();
            }
        };
        m_AckButton = new JButton(m_AckAction);
        m_AckButton.setFont(buttonFont);
        m_AckButton.setToolTipText("Return to purchase order entry screen");

        // Both buttons are added here; prepDisplay later clears the pane and adds only the one
        // suited to the current mode.
        m_ButtonPane.removeAll();
        m_ButtonPane.add(Box.createHorizontalStrut(150));
        m_ButtonPane.add(m_EnterButton);
        m_ButtonPane.add(Box.createHorizontalStrut(25));
        m_ButtonPane.add(m_AckButton);

        /*------------------------------------------*/
        /* Set up the common form items in the pane */
        /*------------------------------------------*/
        m_FormPane = new JPanel(new GridBagLayout());
        m_FormPane.setBorder(null);
        // m_GBC is the shared constraints object; REMAINDER width puts each component added to the
        // form on its own row, stacked top to bottom.
        m_GBC.fill = GridBagConstraints.NONE;
        m_GBC.anchor = GridBagConstraints.NORTH;
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        m_GBC.gridheight = 16;
        m_FormPane.add(Box.createVerticalGlue(), m_GBC);
        Color labColor = UIManager.getColor("standardGray");

        HomePane whp     = m_ParentHome.getWalletHome();
        JLabel headLab = new JLabel("Enter an order to purchase a voucher as follows:", JLabel.LEFT);
        headLab.setFont(whp.M_LabelFont);
        headLab.setForeground(labColor);
        m_FormPane.add(headLab, m_GBC);
        m_FormPane.add(Box.createVerticalStrut(25), m_GBC);

        /*-----------------------------------------------------*/
        /* Generate an offer-asset combo box from configuration,
         * including only those we are trading.                */
        /*-----------------------------------------------------*/
        Hashtable<String, SVXAsset> svxConfig = m_ParentHome.getSVXConfig();
        // Only assets with a positive minimum sale are offered. The combo lists their m_AssetName
        // values, which later code uses as keys into this same configuration table.
        int sz = svxConfig.size();
        Vector<String> trAssets = new Vector<String>(sz);  // size will likely be shorter
        Iterator<String> its = svxConfig.keySet().iterator();
        while (its.hasNext()) {
            String asset = its.next();
            SVXAsset aConf = svxConfig.get(asset);
            if (aConf.m_MinSale > 0.0) {
                trAssets.add(aConf.m_AssetName);
            }
        }

        // Each three-column grid row below holds a label, its control and a spacer strut at this
        // preferred size.
        Dimension rowSize = new Dimension(450, 25);
        Dimension boxSz = new Dimension(50, 25);

        /*-------------------------*/
        /* Asset to be purchased.  */
        /*-------------------------*/
        JPanel offPane = new JPanel(new GridLayout(1, 3));
        offPane.setBorder(null);
        offPane.setPreferredSize(rowSize);
        JLabel ordLab = new JLabel("Buying: ", JLabel.CENTER);
        ordLab.setFont(whp.M_LabelFont);
        ordLab.setForeground(labColor);
        ordLab.setToolTipText("Voucher asset you wish to purchase");
        offPane.add(ordLab);
        m_OrderedUI = new JComboBox<>(trAssets);
        // The pane itself listens to both combos; actionPerformed rebuilds the currency list and
        // reprices on selection changes.
        m_OrderedUI.addActionListener(this);
        m_OrderedUI.setPreferredSize(boxSz);
        m_OrderedUI.setToolTipText("Select the asset you wish to purchase");
        ordLab.setLabelFor(m_OrderedUI);
        offPane.add(m_OrderedUI);
        offPane.add(Box.createHorizontalStrut(15));
        m_FormPane.add(offPane, m_GBC);

        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

        /*-------------------------*/
        /* Payment Mechanism       */
        /*-------------------------*/
        JPanel extPayPane = new JPanel(new GridLayout(1, 3));
        extPayPane.setBorder(null);
        extPayPane.setPreferredSize(rowSize);
        JLabel payLab = new JLabel("Pay with: ", JLabel.CENTER);
        payLab.setFont(whp.M_LabelFont);
        payLab.setForeground(labColor);
        payLab.setToolTipText("External currency you want to pay with");
        extPayPane.add(payLab);
        // Starts empty; its items are filled from the selected asset's colon-separated currency
        // list by prepDisplay and actionPerformed.
        m_ExtPaymentUI = new JComboBox<>();
        m_ExtPaymentUI.setPreferredSize(boxSz);
        m_ExtPaymentUI.setToolTipText("Select the currency you wish to use to pay for your order");
        m_ExtPaymentUI.addActionListener(this);
        payLab.setLabelFor(m_ExtPaymentUI);
        extPayPane.add(m_ExtPaymentUI);
        extPayPane.add(Box.createHorizontalStrut(15));
        m_FormPane.add(extPayPane, m_GBC);

        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

        /*----------------------------*/
        /* Amount to be purcashed.    */
        /*----------------------------*/
        JPanel amtPane = new JPanel(new GridLayout(1, 3));
        amtPane.setPreferredSize(rowSize);
        m_AmountUI = new JTextField(6);
        m_AmountUI.setDropTarget(null);  // prevents drag/drop interference
        // The tooltip names the asset selected at construction; actionPerformed rewrites it
        // whenever either combo fires.
        String selAsset = (String)m_OrderedUI.getSelectedItem();
        String dUnits = XMLVoucher.getDisplayUnits(selAsset);
        m_AmountUI.setToolTipText("Enter the amount in " + dUnits +
                                  " of " + selAsset + " you wish to purchase");
        m_AmountUI.setPreferredSize(boxSz);
        // The initial text is set before the listener is attached, so it produces no validation
        // event, and m_Amount stays 0.0 until the user edits.
        m_AmountUI.setText("0.0");
        m_AmountListener = new AmtDocumentListener();
        m_AmountUI.getDocument().addDocumentListener(m_AmountListener);
        JLabel amtLab = new JLabel("Amount: ", JLabel.CENTER);
        amtLab.setFont(whp.M_LabelFont);
        amtLab.setForeground(labColor);
        amtLab.setLabelFor(m_AmountUI);
        amtLab.setToolTipText("Quantity you wish to buy");
        amtPane.add(amtLab);
        amtPane.add(m_AmountUI);
        amtPane.add(Box.createHorizontalStrut(15));
        m_FormPane.add(amtPane, m_GBC);

        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

        /*--------------------------*/
        /* SVX sales commission     */
        /*--------------------------*/
        JPanel commPane = new JPanel(new GridLayout(1, 3));
        commPane.setBorder(null);
        commPane.setPreferredSize(rowSize);
        JLabel comLab = new JLabel("Commission: ", JLabel.CENTER);
        comLab.setFont(whp.M_LabelFont);
        comLab.setForeground(labColor);
        comLab.setToolTipText("<html>The sale commission charged by the SVX<br/>" +
                              "on orders for your selected asset</html>");
        commPane.add(comLab);
        // A placeholder until updateValueDisplays, actionPerformed or prepDisplay write a
        // four-decimal commission.
        m_CommRate = new JLabel("0.0", JLabel.LEFT);
        m_CommRate.setFont(whp.M_LabelFont);
        m_CommRate.setForeground(labColor);
        m_CommRate.setToolTipText("The commission amount");
        commPane.add(m_CommRate);
        commPane.add(Box.createHorizontalStrut(15));
        m_FormPane.add(commPane, m_GBC);

        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

        /*--------------------------*/
        /* Amount to pay.           */
        /*--------------------------*/
        JPanel totPane = new JPanel(new GridLayout(1, 3));
        totPane.setBorder(null);
        totPane.setPreferredSize(rowSize);
        JLabel costLab = new JLabel("Total cost: ", JLabel.CENTER);
        costLab.setFont(whp.M_LabelFont);
        costLab.setForeground(labColor);
        costLab.setToolTipText("The total cost of your order");
        totPane.add(costLab);
        // A placeholder until the same methods write the total followed by the currency name.
        m_TotalOwed = new JLabel("0.0", JLabel.LEFT);
        m_TotalOwed.setFont(whp.M_LabelFont);
        m_TotalOwed.setForeground(labColor);
        m_TotalOwed.setToolTipText("<html>The total cost of your order in<br/>" +
                                   "your selected external currency</html>");
        totPane.add(m_TotalOwed);
        totPane.add(Box.createHorizontalStrut(15));
        m_FormPane.add(totPane, m_GBC);

        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

        /*-------------------------*/
        /*  ... finally, external  */
        /*  refund address         */
        /*-------------------------*/
        JPanel refPane = new JPanel();
        BoxLayout rbl  = new BoxLayout(refPane, BoxLayout.X_AXIS);
        refPane.setLayout(rbl);
        refPane.setBorder(null);
        refPane.setPreferredSize(rowSize);
        JLabel refLab = new JLabel("Refund address: ", JLabel.CENTER);
        refLab.setFont(whp.M_LabelFont);
        refLab.setForeground(labColor);
        refLab.setToolTipText("<html>The external wallet address where you want any refund sent.<br/>" +
                               "A refund would be sent if you did not pick up your voucher<br/>" +
                               "within 7 days, or if a technical problem occurred.<br/><br/>" +
                               "(Because our customers might be using a third-party wallet,<br/>" +
                               "we cannot simply reverse a spend to issue a refund.)<br/></html>");
        // The preferred size set below, 150×25, takes precedence over the size the 40 columns
        // would give.
        m_RefundUI = new JTextField(40);
        m_RefundUI.setDropTarget(null);  // prevents drag/drop interference
        m_RefundUI.setToolTipText("The wallet address where you'd want a refund to be sent.");
        m_RefundUI.setPreferredSize(new Dimension(150, 25));
        refLab.setLabelFor(m_RefundUI);
        refPane.add(refLab);
        refPane.add(Box.createHorizontalStrut(30));
        refPane.add(m_RefundUI);
        m_FormPane.add(refPane, m_GBC);

        m_FormPane.add(Box.createVerticalGlue(), m_GBC);

        m_UserInstructs = "<html>Enter your purchase order below.<br/>" +
                          "<br/>" +
                          "Note that you must fulfill the indicated<br/>" +
                          "external payment, and this must be<br/>" +
                          "confirmed, before your voucher will be<br/>" +
                          "issued and sent to your wallet.<br/>" +
                          "<br/>" +
                          "Unpaid purchase orders expire 24 hours<br/>" +
                          "after entry.</html>";

        m_WorkArea.setBorder(null);
    }
    /*==========================================================*/
    /* ***  AmtDocumentListener  ***                            */
    /*==========================================================*/
    final class AmtDocumentListener implements DocumentListener {
        /**
         * Runs after text is inserted into the amount field. Swing does not allow a document to be
         * changed from inside its own notification, so every correction is handed to queueTextMod
         * and applied later on the event thread.
         */
        public void insertUpdate(DocumentEvent de) {
            if (m_DoingUndo)
                return;

            Document doc = de.getDocument();
            String curTxt = "";
            int curLen = doc.getLength();
            // A lone '.' becomes '0.', so typing the decimal point first still leaves a number; a
            // lone ',' instead goes on to the character check below.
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

            /*----------------------*/
            /* Check the inserted   */
            /* character.           */
            /*----------------------*/
            int changeAt = de.getOffset();
            // Only the single character at the event offset is inspected; for a paste of several
            // characters that is the first one, and the rest are left to parseValue.
            try {
                curTxt = doc.getText(0, doc.getLength());
            } catch (BadLocationException ble) {
                Log.error("Cannot undo bad value edit", ble);
                return;
            }
            char chg = curTxt.charAt(changeAt);
            String modTxt;
            // Digits, '.' and ',' are allowed; anything else is cut back out, e.g. 'a' typed after
            // '12' gives '12a', and removing index 2 restores '12'.
            if (!Character.isDigit(chg)  &&
                (chg != '.') && (chg != ',')) {
                /*---------------------*/
                /* Undo the invalid    */
                /* character insert.   */
                /*---------------------*/
                modTxt = curTxt.substring(0, changeAt) +
                         curTxt.substring(changeAt + 1);
                queueTextMod(m_AmountUI, modTxt);
                return;
            }
            // An allowed character that leaves the text unparsable is also removed, again by
            // taking out just the character at the offset.
            if (parseValue()) {
                updateValueDisplays();
            } else {
                modTxt = curTxt.substring(0, changeAt) +
                         curTxt.substring(changeAt + 1);
                queueTextMod(m_AmountUI, modTxt);
            }

        }

        /**
         * Deletions are never undone. A lone '.' or ',' left after a delete becomes '0.' or '0,';
         * otherwise the displays are refreshed when the remaining text still parses.
         */
        public void removeUpdate(DocumentEvent de) {
            if (m_DoingUndo)
                return;

            Document doc = de.getDocument();
            int curLen = doc.getLength();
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
                }
                if (curTxt.equals(",")) {
                    queueTextMod(m_AmountUI, "0,");
                    return;
                }
            }

            if (parseValue())
                updateValueDisplays();
        }

        /**
         * Attribute changes carry no text change, so they are only logged.
         */
        public void changedUpdate(DocumentEvent de) {
            Log.debug("Got unexpected changedUpdate event from JTextField");
        }

        /**
         * See whether the share quantity numeric value
         * is properly formatted.
         *
         * @return true if properly formatted.
         */
        private boolean parseValue() {
            String enteredVal = m_AmountUI.getText();
            // Empty text and a few literal zero spellings are accepted without parsing, so
            // clearing the field is never rejected.
            if (enteredVal.isEmpty() ||
                enteredVal.equals("0.00") ||
                enteredVal.equals("0") ||
                enteredVal.equals("0,00"))
                return(true);

            double vvv = 0.0;
            try {
                // m_AmtFormatter uses the default locale's symbols, and parse reads only the
                // leading number and ignores trailing text, so '12.5x' reads as 12.5; a
                // ParseException comes only when no number begins the text.
                Number val = m_AmtFormatter.parse(enteredVal);
                vvv = val.doubleValue();
            } catch (ParseException pe) {
                return(false);
            }
            // A value that parses but is negative is still refused.
            if (vvv < 0.0)
                return(false);
            return(true);
        }

    }
    /*==========================================================*/
    /* ***  TextComponentMod  ***                               */
    /*==========================================================*/
    /**
     * Deferred replacement of a text component's contents.
     *
     */
    class TextComponentMod implements Runnable {
        /**
         * The component and replacement text captured when queueTextMod schedules the change.
         */
        JTextComponent m_ModComponent;
        String m_NewContents;

        public TextComponentMod(JTextComponent txtComp, String newText) {
            m_ModComponent = txtComp;
            m_NewContents = new String(newText);
        }
        /**
         * Runs on the event thread via invokeLater. It pauses 25 ms, ignoring interruption, then
         * sets the new text while m_DoingUndo is still true so the listener skips the resulting
         * remove and insert events.
         */
        public void run() {
            try {
                Thread.sleep(25);
            } catch (InterruptedException ex) {
            }
            m_ModComponent.setText(m_NewContents);
            // Clearing the flag only after setText keeps the listener from treating its own
            // replacement as user input; edits made after this point are checked again.
            m_DoingUndo = false;
            // The caret moves to the end of the new text, e.g. after '12' once '12a' has been cut
            // back.
            m_ModComponent.setCaretPosition(m_NewContents.length());
            // The listener skipped the setText events, so m_Amount and the labels are refreshed
            // here instead.
            updateValueDisplays();
        }
    }
    /*==========================================================*/
    /* ***  queueTextMod  ***                                   */
    /*==========================================================*/
    private void queueTextMod(JTextComponent txtComp,
                              String newText) {
        // Null arguments are ignored.
        if ((txtComp == null) || (newText == null))
            return;

        /*-------------------------------------*/
        /* We can get lots of updates on the   */
        /* one text component. If we're doing  */
        /* an undo, just take the first one.   */
        /*-------------------------------------*/
        if (m_DoingUndo)
            return;

        TextComponentMod modifier = new TextComponentMod(txtComp, newText);

        // The flag is raised before scheduling, so document events arriving before the replacement
        // runs are ignored as well.
        m_DoingUndo = true;
        SwingUtilities.invokeLater(modifier);
    }
    /*==========================================================*/
    /* ***  sendEnterPurchase  ***                              */
    /*==========================================================*/
    private void sendEnterPurchase() {
        /*----------------------------------*/
        /* Send a purchase request message  */
        /* to the SVX.                      */
        /*----------------------------------*/
        SVXListener svxIface = m_Plugin.getSVXListener();
        SVXClientBlock mkOffer = new SVXClientBlock();
        mkOffer.setOpcode("REQ_voucher_purchase");
        mkOffer.setWalletId(m_Plugin.getLoginSecrets().getVSnumber());
        String ordered = (String)m_OrderedUI.getSelectedItem();
        mkOffer.setAsset(ordered);
        mkOffer.setQuantity(m_Amount);
        String asPayment = (String)m_ExtPaymentUI.getSelectedItem();
        mkOffer.setCurrency(asPayment);
        mkOffer.setExtWallet(m_RefundUI.getText());

        // The wait cursor is shown only while sendRequest runs; a null cursor afterwards makes the
        // pane use its parent's cursor again. The terms reply is handled separately by
        // processPurchaseTerms.
        setCursor(M_WaitCursor);
        svxIface.sendRequest(mkOffer);
        setCursor(null);
    }
    /*==========================================================*/
    /* ***  processPurchaseTerms  ***                           */
    /*==========================================================*/
    /**
     * Process the SVX reply giving the terms of an
     * entered purchase order.
     *
     */
    public void processPurchaseTerms(SVXBlock reply) {
        // A null reply is logged and ignored, leaving the pane in entry mode.
        if (reply == null) {
            Log.error("Missing SVX offer search reply");
            return;
        }
        // A mismatched opcode is only logged; the reply is still processed.
        if (!reply.getOpcode().equalsIgnoreCase("REP_purchase_terms"))
            Log.error("Unexpected reply opcode, " + reply.getOpcode());

        // On an error reply the pane stays in entry mode with the form as entered, so the user can
        // correct it and resubmit.
        if (reply.isError()) {
            m_TabManager.showError("SVX purchase entry failed", reply.getErrMsg());
            return;
        }

        /*----------------------------*/
        /* Get the order ID and other */
        /* coontent from the reply.   */
        /*----------------------------*/
        m_OrderId     = reply.getOrderId();
        m_ExtWalletId = reply.getExtWallet();
        // The SVX's quantity and commission replace the local values whenever they differ, so the
        // confirmation reflects the SVX's terms.
        if (reply.getQuantity() != m_Amount)
            m_Amount = reply.getQuantity();
        if (m_Commission != reply.getCommission())
            m_Commission = reply.getCommission();

        // Before the comparison, the local total is rounded to four decimals by formatting and
        // reparsing with the same locale format, e.g. 0.512345 becomes 0.5123; grouping size zero
        // keeps separators out of the string. If the SVX total still differs, its figure is
        // adopted.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(0); // zero: no thousands separators
        double expected = m_PaymentAmount;
        String amtStr = df.format(m_PaymentAmount);
        try {
            Number quan = df.parse(amtStr);
            expected = quan.doubleValue();
        } catch (ParseException pe) {
            Log.error("Error parsing 4-digit total, " + amtStr, pe);
        }
        if (expected != reply.getTotal())
            m_PaymentAmount = reply.getTotal();

        // Clearing m_EnterMode makes the next prepDisplay build the confirmation page instead of
        // the form.
        m_EnterMode = false;
        /*-------------------------------------------------*/
        /* Go to a confirmation page that displays order   */
        /* number and instructions for external payment    */
        /* Notify user on screen as to what to use as a    */
        /* reference by which to refer back to the order.  */
        /*-------------------------------------------------*/
        Runnable goConf = new Runnable() {
            public void run () {
                m_TabManager.queueTransition(new Integer(XTabManager.M_GO_BUY));
                m_TabManager.makeTransition();
            }
        };
        // The transition runs later on the Swing event thread rather than within this call.
        SwingUtilities.invokeLater(goConf);
    }
    /*==========================================================*/
    /* ***  prepDisplay  ***                                    */
    /*==========================================================*/
    public void prepDisplay() {
        // Rebuilds the pane for the current mode. All amounts are shown with exactly four decimals
        // and thousands grouping in the default locale, e.g. 1234.5 appears as 1,234.5000 in an
        // English locale.
        buildScreenLabel("Enter a voucher asset purchase order");
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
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
            m_EnterButton.setToolTipText("Submit the purchase order");

            // Entry mode reselects the asset named by the menu pane's getSellAsset; changing the
            // selection can fire actionPerformed, which also rebuilds the currency list.
            XMenuPane xmp = m_TabManager.getMenuPane();
            String asset = xmp.getSellAsset();
            m_OrderedUI.setSelectedItem(asset);
            String dUnits = XMLVoucher.getDisplayUnits(asset);

            /*-----------------------------------------*/
            /* Setup for payment currency selection.   */
            /*-----------------------------------------*/
            Hashtable<String, SVXAsset> svxConfig = m_ParentHome.getSVXConfig();
            SVXAsset aConf = svxConfig.get(asset);
            // m_SaleCurrencies is colon-separated, so 'X:Y' gives two items and the first one
            // added becomes the selection. The listener is detached during the rebuild so
            // removeAllItems and addItem do not trigger actionPerformed on a half-filled list.
            String[] accepted = aConf.m_SaleCurrencies.split(":");
            m_ExtPaymentUI.removeActionListener(this);
            m_ExtPaymentUI.removeAllItems();
            for (int aaa=0; aaa<accepted.length; ++aaa)
                m_ExtPaymentUI.addItem(accepted[aaa]);
            String asPayment = (String)m_ExtPaymentUI.getSelectedItem();
            m_ExtPaymentUI.addActionListener(this);

            /*-----------------------------------------*/
            /* The page is display only. We can modify */
            /* its content even while it is displayed. */
            /*-----------------------------------------*/
            m_Commission = (aConf.m_SaleCommission/100.0) *
                           m_Amount;
            // The labels are recomputed from the retained m_Amount, so a returning user sees costs
            // for the amount still in the field; after Acknowledged that amount is zero.
            m_CommRate.setText(df.format(m_Commission));
            m_CommRate.setToolTipText("The commission amount (" +
                                      df.format(aConf.m_SaleCommission) + " %)");
            AssetPriceCache apc = m_Plugin.getPricingModule();
            String lUnits = VPAssetConfig.getBasePriceLookupUnits(asset);
            Double relPrice = apc.getRelativePrice(lUnits, asPayment);
            if (relPrice == null)
                relPrice = new Double(1.0);

            m_PaymentAmount = ((m_Amount + m_Commission) *
                                relPrice.doubleValue());
            m_TotalOwed.setText(df.format(m_PaymentAmount) + " " + asPayment);
            m_TotalOwed.setToolTipText("<html>The total cost of your order in " +
                                       asPayment + " at " +
                                       df.format(relPrice.doubleValue()) +
                                       " per " + dUnits);
            // The form panel built once in the constructor is reused on every entry display.
            m_WorkArea.setViewportView(m_FormPane);

        } else {
            /*----------------------------------------*/
            /* Show the order confirmation with the   */
            /* supplied terms.                        */
            /*----------------------------------------*/
            m_ButtonPane.removeAll();
            // Confirmation mode builds a fresh panel each time from the stored terms; the currency
            // named is whatever is still selected in the payment combo.
            m_ButtonPane.add(Box.createHorizontalStrut(185));
            m_ButtonPane.add(m_AckButton);
            m_AckButton.setVisible(true);
            m_EnterButton.setVisible(false);

            JPanel confPane = new JPanel(new GridBagLayout());
            confPane.setBorder(null);
            confPane.setPreferredSize(new Dimension(470, 250));
            // The shared constraints keep REMAINDER width from the constructor, so each
            // confirmation item also sits on its own row.
            m_GBC.gridheight = 5;
            confPane.add(Box.createVerticalGlue(), m_GBC);
            JLabel confLab = new JLabel("Purchase Order Now Entered", JLabel.CENTER);
            Color labColor = UIManager.getColor("standardGray");
            confLab.setFont(whp.M_LabelFont);
            confLab.setForeground(labColor);
            confPane.add(confLab, m_GBC);
            confPane.add(Box.createVerticalStrut(5), m_GBC);

            StringBuilder confTxt = new StringBuilder(512);
            String vehicle = (String)m_ExtPaymentUI.getSelectedItem();
            confTxt.append("Thank you for your purchase order, ID # " + m_OrderId);
            confTxt.append(".\n\nPlease make an external payment of ");
            // m_PaymentAmount by now holds the SVX's total whenever that differed from the local
            // one.
            confTxt.append(df.format(m_PaymentAmount) + " " + vehicle);
            confTxt.append(" to this address:\n\n" + m_ExtWalletId + "\n\n");
            confTxt.append("You must make your payment within 24 hours.\n\n");
            confTxt.append("After your payment has been confirmed, your voucher ");
            confTxt.append("will be spent\nto your wallet.  To pick it up, use ");
            confTxt.append("the Refesh button in the Wallet tab.\n\n");
            confTxt.append("You must pick up your voucher within 7 days from ");
            confTxt.append("its issuance.\n");

            JTextArea confBlurb = new JTextArea(confTxt.toString(), 13, 40);
            confBlurb.setDropTarget(null);
            confBlurb.setEditable(false);
            confPane.add(confBlurb, m_GBC);

            confPane.add(Box.createVerticalGlue(), m_GBC);
            m_WorkArea.setViewportView(confPane);

            // On a test network a notice is also shown; posting it with invokeLater makes it open
            // after this display pass completes.
            if (m_Plugin.isTestNetwork()) {
                /*-----------------------------------------*/
                /* Notify operator that on a test network, */
                /* a voucher is automagically issued upon  */
                /* confirmation of purchase.               */
                /*-----------------------------------------*/
                final StringBuilder popTxt = new StringBuilder(128);
                popTxt.append("Because this is a test environment, you do not ");
                popTxt.append("need\nto make an actual bitcoin/litecoin payment.");
                popTxt.append("\n\nYour voucher will be issued automatically, ");
                popTxt.append("and should arrive momentarily.\n");
                popTxt.append("Go to the Overview (main) page in ");
                popTxt.append("the Wallet tab and click Refresh to pick it up.\n");

                Runnable notice = new Runnable() {
                    public void run() {
                        JOptionPane.showMessageDialog(m_TabManager, popTxt.toString(),
                            "Voucher Purchase Completed", JOptionPane.INFORMATION_MESSAGE);
                    }
                };
                SwingUtilities.invokeLater(notice);
            }
        }

        // revalidate makes the layout pick up the replaced buttons and viewport contents.
        revalidate();
    }
    /*==========================================================*/
    /* ***  updateValueDisplays  ***                            */
    /*==========================================================*/
    /**
     * On value changes, update the commission and
     * cost displays.
     *
     */
    private void updateValueDisplays() {
        // Called from the amount listener and after each deferred text replacement; it is the only
        // place in this class that sets m_Amount from the field's text.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(3);

        String txtAmt = m_AmountUI.getText();
        // Empty text counts as 0.0.
        if (txtAmt.isEmpty())
            txtAmt = "0.0";

        double vvv = 0.0;
        try {
            Number val = m_AmtFormatter.parse(txtAmt);
            vvv = val.doubleValue();
        } catch (ParseException pe) {
            // The text was already accepted by parseValue or by its literal-zero shortcuts, so a
            // failure here is only logged and leaves the labels unchanged.
            Log.error("Pre-parsed value did not parse, " + txtAmt, pe);
            return;
        }
        // m_Amount is stored before the asset check, so it tracks the text even when no asset is
        // selected.
        m_Amount = vvv;

        String trAsset = (String)m_OrderedUI.getSelectedItem();
        if ((trAsset == null) || trAsset.isEmpty()) {
            return;
        }
        SVXAsset aConf = m_ParentHome.getSVXConfig().get(trAsset);
        String dUnits = XMLVoucher.getDisplayUnits(aConf.m_AssetName);
        String asPayment = (String)m_ExtPaymentUI.getSelectedItem();
        AssetPriceCache apc = m_Plugin.getPricingModule();
        String lUnits = VPAssetConfig.getBasePriceLookupUnits(aConf.m_AssetName);
        Double relPrice = apc.getRelativePrice(lUnits, asPayment);
        // As in the other pricing paths, a missing cached price counts as 1.0.
        if (relPrice == null)
            relPrice = new Double(1.0);

        /*-----------------------------------------*/
        /* The page is display only. We can modify */
        /* its content even while it is displayed. */
        /*-----------------------------------------*/
        m_Commission = (aConf.m_SaleCommission/100.0) *
                       m_Amount;
        // Same formula as the Enter Purchase action: with m_SaleCommission 1.5 and m_Amount 2000,
        // the label shows 30.0000 and the tooltip 1.5000 %.
        m_CommRate.setText(df.format(m_Commission));
        m_CommRate.setToolTipText("The commission amount (" +
                                  df.format(aConf.m_SaleCommission) + " %)");

        m_PaymentAmount = ((m_Amount + m_Commission) *
                            relPrice.doubleValue());
        // The total label names the currency after the figure, e.g. '0.5100 X', and the tooltip
        // gives the unit price to four decimals.
        m_TotalOwed.setText(df.format(m_PaymentAmount) + " " + asPayment);
        m_TotalOwed.setToolTipText("<html>The total cost of your order in " +
                                   asPayment + " at " +
                                   df.format(relPrice.doubleValue()) +
                                   " per " + dUnits);
    }
    /*==========================================================*/
    /* ***  actionPerformed  ***                                */
    /*==========================================================*/
    /**
     * Process events from the drop-down lists of
     * assets for sale and payment currencies.
     */
    public void actionPerformed(ActionEvent ae) {
        // Events from sources other than a combo box are ignored.
        Object evSrc = ae.getSource();
        if (!(evSrc instanceof JComboBox))
            return;

        JComboBox src = (JComboBox)evSrc;
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(3);

        Hashtable<String, SVXAsset> svxConfig = m_ParentHome.getSVXConfig();
        String trAsset = (String)m_OrderedUI.getSelectedItem();
        // With no selected asset, or an asset missing from the configuration (which is logged),
        // the labels are left untouched.
        if ((trAsset == null) || trAsset.isEmpty()) {
            return;
        }
        SVXAsset aConf = svxConfig.get(trAsset);
        if (aConf == null) {
            Log.error("Config for purchased asset " + trAsset + " not found");
            return;
        }
        String dUnits = XMLVoucher.getDisplayUnits(trAsset);

        // The amount tooltip is refreshed on either combo's event, so it names the selected
        // asset's display units.
        m_AmountUI.setToolTipText("Enter the amount in " + dUnits +
                                  " of " + trAsset + " you wish to purchase");

        // Only an asset change rebuilds the currency list; a currency change keeps the list and
        // only reprices.
        if (src == m_OrderedUI) {
            /*-----------------------------------------*/
            /* Setup for payment currency selection.   */
            /*-----------------------------------------*/
            String[] accepted = aConf.m_SaleCurrencies.split(":");
            m_ExtPaymentUI.removeActionListener(this);
            m_ExtPaymentUI.removeAllItems();
            for (int aaa=0; aaa<accepted.length; ++aaa)
                m_ExtPaymentUI.addItem(accepted[aaa]);
            m_ExtPaymentUI.addActionListener(this);
        }

        // After a rebuild this is the first currency of the new list.
        String asPayment = (String)m_ExtPaymentUI.getSelectedItem();
        AssetPriceCache apc = m_Plugin.getPricingModule();
        String lUnits = VPAssetConfig.getBasePriceLookupUnits(trAsset);
        Double relPrice = apc.getRelativePrice(lUnits, asPayment);
        if (relPrice == null)
            relPrice = new Double(1.0);

        /*-----------------------------------------*/
        /* The page is display only. We can modify */
        /* its content even while it is displayed. */
        /*-----------------------------------------*/
        m_Commission = (aConf.m_SaleCommission/100.0) *
                       m_Amount;
        // The amount is not reparsed here; m_Amount from the last valid edit is repriced at the
        // selected asset's commission rate and the chosen currency's price.
        m_CommRate.setText(df.format(m_Commission));
        m_CommRate.setToolTipText("The commission amount (" +
                                  df.format(aConf.m_SaleCommission) + " %)");

        m_PaymentAmount = ((m_Amount + m_Commission) *
                            relPrice.doubleValue());
        m_TotalOwed.setText(df.format(m_PaymentAmount) + " " + asPayment);
        m_TotalOwed.setToolTipText("<html>The total cost of your order in " +
                                   asPayment + " at " +
                                   df.format(relPrice.doubleValue()) +
                                   " per " + dUnits);
    }
}
