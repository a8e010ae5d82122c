/*
 * Runs a two-stage trade-offer screen. The form's Enter action checks the pricing option, amount,
 * expiration and wanted assets, then sends a REQ_make_offer request. When the REP_offer_entered
 * reply reaches processOfferReply, the offer ID, escrow wallet and total are stored, a payment
 * message is injected into the web listener, the Wallet tab is moved to its payment pane, and
 * m_DoingEscrow is raised. After the payment, confirmEscrowFunding sends REQ_fund_offer, and
 * processFundingReply either resets the form through the Ack button or clears m_EnterMode so that
 * prepDisplay builds a funded-offer confirmation.
 */
package org.alrinex.spark.ui.svx;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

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
 * TradePane displays a panel in which the user can enter details for
 * a new trade offer, and then fund escrow for the offer in the Wallet
 * tab.  After that, the UI displays an "Offer Funded" confirmation,
 * which the user must acknowledge to return to offer entry.
 */
public final class TradePane extends WorkPane implements ItemListener {

    /** UI control for entering a new offer */
    private AbstractAction m_EnterAction;

    /** Offer entry button */
    private JButton m_EnterButton;

    /** UI control for acknowledging entered offer */
    private AbstractAction m_AckAction;

    /** Acknowledgement button */
    private JButton m_AckButton;

    /** true if in 'enter offer' mode, false if in confirm mode */
    private boolean m_EnterMode;

    /** Combo-box for selecting offered asset */
    private JComboBox<String> m_OfferedUI;

    /** Check-boxes for wanted assets */
    private ArrayList<JCheckBox> m_WantedBoxes;

    /** Text box for entering offered amount */
    private JTextField m_AmountUI;

    /** Amount to be offered */
    private double m_Amount;

    /** Text box for entering premium */
    private JTextField m_PremiumUI;

    /** Text box for entering discount */
    private JTextField m_DiscountUI;

    /** Radio button for equal price */
    private JRadioButton m_EqualRatio;

    /** Radio button for premium */
    private JRadioButton m_PremiumRatio;

    /** Radio button for discount */
    private JRadioButton m_DiscountRatio;

    /** Button group for ratio radio buttons */
    private ButtonGroup m_RatioGroup;

    /** Exchange ratio offered */
    private float m_Ratio = 1;

    /** Text box for entering expiration days */
    private JTextField m_ExpDaysUI;

    /** Expiration interval in days from today */
    private short m_ExpDays = 30;

    /** Label for displaying commission rate */
    private JLabel m_CommRate;

    /** Panel containing offer entry form */
    private JPanel m_FormPane;

    /** Newly-created offer's ID */
    private int m_OfferId;

    /** Wallet ID of escrow account */
    private String m_EscrowWalletId = "";

    /** Amount deposited in escrow */
    private double m_EscrowAmount;

    /** true while interacting with wallet to fund escrow */
    private boolean m_DoingEscrow;

    /**
     * Constructor
     *
     * @param plugin pointer to plugin
     * @param home pointer to home pane
     * @param mgr pointer to tab manager
     */
    public TradePane(WalletClient plugin, XHomePane home, XTabManager mgr) {
        // The superclass supplies the shared fields used below, such as m_ButtonPane, m_GBC,
        // m_WorkArea, m_ParentHome and m_TabManager.
        super(plugin, home, mgr);

        // Starting in entry mode makes the first prepDisplay show the form rather than the
        // confirmation view.
        m_EnterMode = true;

        // Checks run in a fixed order: pricing, amount, wallet balance, expiration, then wanted
        // assets. The first failure shows an error and returns, so sendEnterOffer runs only when
        // all pass. m_Ratio and m_Amount are assigned as they are checked, so a later failure
        // leaves them holding the newly parsed values.
        m_EnterAction = new AbstractAction("Enter Offer") {
            public void actionPerformed(ActionEvent ae) {
                // Determine the price ratio from the selected pricing option
                if (m_EqualRatio.isSelected()) {
                    m_Ratio = 1;
                } else if (m_PremiumRatio.isSelected()) {
                    // With Premium selected but its field blank, the ratio falls back to par
                    // instead of raising an error.
                    String ratioTxt = m_PremiumUI.getText();
                    if (!ratioTxt.isEmpty()) {
                        try {
                            Float pct = Float.parseFloat(ratioTxt);
                            float prem = pct.floatValue();
                            // Zero and negative percentages are rejected here; text that does not
                            // parse as a float reaches the catch below with the same message.
                            if (prem <= 0) {
                                showError("illegal premium value",
                                  "enter a positive percentage");
                                return;
                            }
                            // Premium divides: entering 3.5 gives 1 / 1.035, about 0.9662, so any
                            // positive premium yields a ratio below 1.
                            m_Ratio = 1/(1 + (prem / 100));
                        } catch (NumberFormatException nfe) {
                            showError("illegal premium value",
                              "enter a positive percentage");
                            return;
                        }
                    } else {
                        m_Ratio = 1;
                    }
                } else if (m_DiscountRatio.isSelected()) {
                    String ratioTxt = m_DiscountUI.getText();
                    if (!ratioTxt.isEmpty()) {
                        try {
                            Float pct = Float.parseFloat(ratioTxt);
                            float disc = pct.floatValue();
                            if (disc <= 0) {
                                showError("illegal discount value",
                                  "enter a positive percentage");
                                return;
                            }
                            // Discount multiplies: entering 3.5 gives 1.035, so any positive
                            // discount yields a ratio above 1, the mirror of the premium case.
                            m_Ratio = 1 + (disc / 100);
                        } catch (NumberFormatException nfe) {
                            showError("illegal discount value",
                              "enter a positive percentage");
                            return;
                        }
                    } else {
                        m_Ratio = 1;
                    }
                }

                // Validate offered amount
                String offered = (String) m_OfferedUI.getSelectedItem();
                String amtText = m_AmountUI.getText();
                // The minimum is looked up by the combo text, so the configuration table needs an
                // entry under that exact name for the checks below.
                SVXAsset offConf = m_ParentHome.getSVXConfig().get(offered);
                if (amtText.isEmpty()) {
                    // A blank amount becomes zero, which the minimum check then refuses whenever
                    // that minimum is positive.
                    m_Amount = 0.0f;
                } else {
                    try {
                        Double amt = Double.parseDouble(amtText);
                        m_Amount = amt.doubleValue();
                    } catch (NumberFormatException nfe) {
                        showError("illegal offer amount",
                          "enter " + offConf.m_MinExchange + " or more");
                        return;
                    }
                }

                // Example: with a minimum of 0.5, an entry of 0.25 is refused here, while 0.5
                // passes on to the balance check.
                if (m_Amount < offConf.m_MinExchange) {
                    showError("illegal offer amount",
                      "enter " + offConf.m_MinExchange + " or more");
                    return;
                }

                // Check enough vouchers in table
                HomePane whp = m_ParentHome.getWalletHome();
                VoucherTableModel vtm = whp.getVoucherModel();
                // The balance is the sum of this asset over the wallet's voucher table; asking for
                // more than that sum is refused, because escrow is later paid from those vouchers.
                double avail = vtm.getVoucherAssetSum(offered);
                if (m_Amount > avail) {
                    showError("illegal offer amount",
                      "you do not have this much " +
                      offered + " in your wallet");
                    return;
                }

                // Validate expiration days
                String daysTxt = m_ExpDaysUI.getText();
                if (daysTxt.isEmpty()) {
                    // A blank field restores the 30-day default in the stored value only; the text
                    // box is not refilled.
                    m_ExpDays = (short) 30;
                } else {
                    try {
                        // parseShort rejects non-numbers and values beyond the short range, such
                        // as 40000, so both reach the same 1-to-60 message.
                        Short days = Short.parseShort(daysTxt);
                        m_ExpDays = days.shortValue();
                    } catch (NumberFormatException nfe) {
                        showError("illegal expiration days",
                          "enter a number from 1 to 60");
                        return;
                    }
                }

                // Only 1 through 60 days are accepted; 90 parses as a short but fails here.
                if ((m_ExpDays <= 0) || (m_ExpDays > 60)) {
                    showError("illegal expiration days",
                      "enter a number from 1 to 60");
                    return;
                }

                // Ensure at least one wanted asset is specified
                boolean checked = false;
                // The scan stops at the first checked box, since one is enough to pass.
                for (JCheckBox wBox : m_WantedBoxes) {
                    if (wBox.isSelected()) {
                        checked = true;
                        break;
                    }
                }
                if (!checked) {
                    showError("no wanted assets selected",
                      "select at least one asset to accept in trade");
                    return;
                }

                // Do the deal
                sendEnterOffer();
            }
        };
        m_EnterButton = new JButton(m_EnterAction);
        m_EnterButton.setFont(m_TabManager.M_ButtonFont);
        m_EnterButton.setToolTipText("Submit the trade offer");

        // Clears every value the entry flow set, including the offer and escrow fields, and
        // returns to the form. processFundingReply also fires it through doClick to recover from a
        // funding error.
        m_AckAction = new AbstractAction("Acknowledged") {
            public void actionPerformed(ActionEvent ae) {
                // Reset state for the next offer entry
                m_EnterMode = true;

                m_OfferId = 0;

                m_EscrowWalletId = "";
                m_EscrowAmount = 0;

                m_Amount = 0;
                m_AmountUI.setText("");

                m_Ratio = 1;
                m_PremiumUI.setText("");
                m_DiscountUI.setText("");
                m_EqualRatio.setSelected(true);

                // Text box and stored value are both set back to 30 so the form and m_ExpDays
                // agree.
                m_ExpDaysUI.setText("30");
                m_ExpDays = (short) 30;

                // Unchecking a selected box fires itemStateChanged. The last such event counts no
                // checked boxes and re-enables the premium and discount fields that multiple
                // selections had disabled.
                for (JCheckBox wBox : m_WantedBoxes) {
                    wBox.setSelected(false);
                }

                // processOfferReply disables the Enter button while escrow is pending; this is
                // where it becomes usable again.
                m_EnterButton.setEnabled(true);

                // Return to offer entry pane
                m_TabManager.queueTransition(new Integer(XTabManager.M_GO_TRADE));
                // This is the same queue-then-make pair used in processFundingReply. m_EnterMode
                // is set true first, so the entry branch of prepDisplay applies.
                m_TabManager.makeTransition();
            }
        };
        m_AckButton = new JButton(m_AckAction);
        m_AckButton.setFont(m_TabManager.M_ButtonFont);
        m_AckButton.setToolTipText("Return to trade entry screen");

        // This initial layout holds both buttons; prepDisplay clears the pane and adds only the
        // button for the current mode.
        m_ButtonPane.removeAll();
        m_ButtonPane.add(Box.createHorizontalStrut(170));
        m_ButtonPane.add(m_EnterButton);
        m_ButtonPane.add(Box.createHorizontalStrut(30));
        m_ButtonPane.add(m_AckButton);

        // Set up trade entry form

        m_FormPane = new JPanel(new GridBagLayout());
        m_FormPane.setBorder(null);
        m_GBC.fill = GridBagConstraints.NONE;
        m_GBC.anchor = GridBagConstraints.NORTH;
        // REMAINDER puts each component added with m_GBC on its own row, so the form stacks top to
        // bottom in the order of the add calls below.
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;

        Color labColor = UIManager.getColor("standardGray");

        HomePane whp = m_ParentHome.getWalletHome();

        // Column header line
        JLabel headLab = new JLabel("Enter a new trade offer as follows:",
          SwingConstants.LEFT);
        headLab.setFont(whp.M_LabelFont);
        headLab.setForeground(labColor);

        // Build asset list
        Hashtable<String, SVXAsset> svxConfig =
          m_ParentHome.getSVXConfig();
        Vector<String> trAssets = new Vector<String>(svxConfig.size());
        Set<String> thAssets = svxConfig.keySet();
        // Tradable assets are the configured ones with a positive minimum exchange, listed by
        // m_AssetName. Their order follows the Hashtable's key iteration, which is not sorted.
        for (String asset : thAssets) {
            SVXAsset aConf = svxConfig.get(asset);
            if (aConf.m_MinExchange > 0) {
                trAssets.add(aConf.m_AssetName);
            }
        }

        // Build check boxes for the wanted assets
        m_WantedBoxes = new ArrayList<JCheckBox>(trAssets.size());

        // Built with 4 assets per row
        final int maxBoxes = 4;
        // Integer division plus one: 6 assets give 6/4 + 1 = 2 rows (4 boxes, then 2), while 8
        // assets give 3 rows, the last holding no check boxes.
        int rowCnt = (trAssets.size() / maxBoxes) + 1;

        // Grid height covers the fixed form rows plus the wanted-asset rows
        m_GBC.gridheight = 14 + rowCnt;
        // gridheight is set just before this first add; with 2 wanted rows it is 16. GridBagLayout
        // copies the constraints on each add, so later changes to m_GBC do not move components
        // already added.
        m_FormPane.add(Box.createVerticalGlue(), m_GBC);

        // Column header line
        m_FormPane.add(headLab, m_GBC);
        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

        // Row pane control for offered asset
        Dimension rowSize = new Dimension(470,25);
        Dimension boxSz = new Dimension(50,25);
        JPanel offPane = new JPanel(new GridLayout(1,2));
        offPane.setBorder(null);
        offPane.setPreferredSize(rowSize);
        JLabel offLab = new JLabel("Offered: ", SwingConstants.CENTER);
        offLab.setFont(whp.M_LabelFont);
        offLab.setForeground(labColor);
        offLab.setToolTipText("Asset you wish to trade");
        offPane.add(offLab);
        // The combo starts with the tradable list built above; prepDisplay replaces its items with
        // the assets the wallet actually holds.
        m_OfferedUI = new JComboBox<String>(trAssets);
        // Selection changes reach actionPerformed below, which refreshes the commission label, the
        // amount tooltip and the wanted boxes for the chosen asset.
        m_OfferedUI.addActionListener(this);
        m_OfferedUI.setPreferredSize(boxSz);
        m_OfferedUI.setToolTipText("Select the asset you wish to offer");
        offLab.setLabelFor(m_OfferedUI);
        offPane.add(m_OfferedUI);
        m_FormPane.add(offPane, m_GBC);
        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

        // Row pane control for offered amount
        JPanel amtPane = new JPanel(new GridLayout(1,2));
        amtPane.setPreferredSize(rowSize);
        m_AmountUI = new JTextField(6);
        // Clearing the drop target stops drag-and-drop into the field; whatever is typed is still
        // parsed and checked by the Enter action.
        m_AmountUI.setDropTarget(null);
        m_AmountUI.setToolTipText("Enter amount you wish to offer");
        m_AmountUI.setPreferredSize(boxSz);
        JLabel amtLab = new JLabel("Amount: ", SwingConstants.CENTER);
        amtLab.setFont(whp.M_LabelFont);
        amtLab.setForeground(labColor);
        amtLab.setLabelFor(m_AmountUI);
        amtLab.setToolTipText("Quantity you wish to trade");
        amtPane.add(amtLab);
        amtPane.add(m_AmountUI);
        m_FormPane.add(amtPane, m_GBC);
        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

        // Build rows of wanted, 4 per row
        int aItem = 0;
        // aItem walks trAssets across rows: with 6 assets, row 0 takes indexes 0 to 3 and row 1
        // takes 4 and 5, with rEnd capped at the list size.
        for (int row = 0; row < rowCnt; row++) {
            int rStart = aItem;
            int rEnd = Math.min(rStart + maxBoxes, trAssets.size());
            int rCnt = rEnd - rStart;

            // With the row count fixed at one, GridLayout ignores the column count and sizes
            // columns from the number of components: the label plus four cells once padding is
            // added.
            JPanel wantPane = new JPanel(new GridLayout(1,rCnt));
            wantPane.setBorder(null);
            wantPane.setPreferredSize(rowSize);

            JLabel wantLab = new JLabel("Wanted: ", SwingConstants.CENTER);
            wantLab.setFont(whp.M_LabelFont);
            wantLab.setForeground(labColor);
            wantLab.setToolTipText("List of assets you will accept in trade");
            wantPane.add(wantLab);
            // Only the first row shows the Wanted label; later rows keep the label component but
            // hide it.
            if (row != 0) {
                wantLab.setVisible(false);
            }

            int onRow = 0;
            for (int aaa = aItem; aaa < rEnd; aaa++) {
                String asset = trAssets.get(aaa);
                JCheckBox wBox = new JCheckBox(asset);
                wBox.addItemListener(this);
                wBox.setToolTipText("Check to accept " + asset);
                // m_WantedBoxes keeps the same order as trAssets, which is the order wanted assets
                // are joined in sendEnterOffer and listed on the confirmation.
                m_WantedBoxes.add(wBox);
                wantPane.add(wBox);
                ++onRow;
            }
            aItem = rEnd;

            // Short rows are padded with 50-pixel struts up to four cells, so a row of 2 boxes
            // gets 2 struts.
            int boxesShort = maxBoxes - onRow;
            for (int sss = 0; sss < boxesShort; sss++) {
                wantPane.add(Box.createHorizontalStrut(50));
            }

            m_FormPane.add(wantPane, m_GBC);
        }
        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

        // Row pane control for user's commission rate
        JPanel commPane = new JPanel(new GridLayout(1,2));
        commPane.setBorder(null);
        commPane.setPreferredSize(rowSize);
        JLabel comLab = new JLabel("SVX commission rate: ",
          SwingConstants.CENTER);
        comLab.setFont(whp.M_LabelFont);
        comLab.setForeground(labColor);
        comLab.setToolTipText("The commission charged by the " +
          "SVX for trades in your offered asset");
        commPane.add(comLab);
        // This placeholder stays until actionPerformed fills in the selected asset's commission.
        m_CommRate = new JLabel("0.0 %",
          SwingConstants.CENTER);
        m_CommRate.setFont(whp.M_LabelFont);
        m_CommRate.setForeground(labColor);
        m_CommRate.setToolTipText("The commission rate");
        commPane.add(m_CommRate);
        m_FormPane.add(commPane, m_GBC);
        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

        // Row pane control for exchange ratio (equal, premium, discount)
        JPanel ratioPane = new JPanel(new GridLayout(1,6));
        ratioPane.setBorder(null);
        ratioPane.setPreferredSize(rowSize);

        m_EqualRatio = new JRadioButton("Equal", true);
        m_EqualRatio.setToolTipText("Check to trade at par (1:1)");

        m_PremiumRatio = new JRadioButton("Prem.", false);
        m_PremiumRatio.setToolTipText(
          "Check to trade at a premium, in percent");

        m_DiscountRatio = new JRadioButton("Disc.", false);
        m_DiscountRatio.setToolTipText(
          "Check to trade at a discount, in percent");

        // The group makes the three pricing buttons mutually exclusive; the Enter action reads
        // whichever one is selected.
        m_RatioGroup = new ButtonGroup();
        m_RatioGroup.add(m_EqualRatio);
        m_RatioGroup.add(m_PremiumRatio);
        m_RatioGroup.add(m_DiscountRatio);

        m_PremiumUI = new JTextField("", 2);
        m_PremiumUI.setDropTarget(null);
        // The shared note closes the html tag that premTip and discTip open, so it has to stay at
        // the end of each.
        String blurbage = "<br/>Note that if you check multiple boxes for your Wanted assets," +
          "<br/>then this value is ignored, and trades will be entered at par (1:1).<br/><br/>" +
          "All escrow transactions are settled according to the relative market" +
          "<br/>prices between the two asset types involved in the trade, at the time" +
          "<br/>your offer is accepted by another party.</html>";
        String premTip = "<html>Select the button and enter a premium percentage for your Offered asset." +
          "<br/>For example, to require 3.5% more of your Wanted asset, enter 3.5." + blurbage;
        m_PremiumUI.setToolTipText(premTip);

        m_DiscountUI = new JTextField("", 2);
        m_DiscountUI.setDropTarget(null);
        String discTip = "<html>Select the button and enter a discount percentage for your Offered asset." +
          "<br/>For example, to give 3.5% more for your Wanted asset, enter 3.5." + blurbage;
        m_DiscountUI.setToolTipText(discTip);

        JLabel ratioLab = new JLabel("Pricing:",
          SwingConstants.CENTER);
        ratioLab.setFont(whp.M_LabelFont);
        ratioLab.setForeground(labColor);
        ratioLab.setToolTipText(
          "To set ratio at which Offered is traded for Wanted");

        ratioPane.add(ratioLab);
        ratioPane.add(m_EqualRatio);
        ratioPane.add(m_PremiumRatio);
        ratioPane.add(m_PremiumUI);
        ratioPane.add(m_DiscountRatio);
        ratioPane.add(m_DiscountUI);

        m_FormPane.add(ratioPane, m_GBC);
        m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

        // Row pane control for expiration days
        JPanel expPane = new JPanel(new GridLayout(1,2));
        expPane.setBorder(null);
        expPane.setPreferredSize(rowSize);
        JLabel expLab = new JLabel("Days till expiration: ",
          SwingConstants.CENTER);
        expLab.setFont(whp.M_LabelFont);
        expLab.setForeground(labColor);
        expLab.setToolTipText("Number of days till your offer will expire");
        // The field starts at 30, matching the m_ExpDays default used when the field is left
        // blank.
        m_ExpDaysUI = new JTextField("30", 3);
        m_ExpDaysUI.setDropTarget(null);
        m_ExpDaysUI.setToolTipText("Enter 1-60 days in future");
        m_ExpDaysUI.setPreferredSize(boxSz);
        expLab.setLabelFor(m_ExpDaysUI);
        expPane.add(expLab);
        expPane.add(m_ExpDaysUI);
        m_FormPane.add(expPane, m_GBC);

        m_FormPane.add(Box.createVerticalGlue(), m_GBC);

        // Top label text is here
        m_UserInstructs = "Enter your trade offer below.  Note that you " +
          "must fund escrow before your offer will be seen by other " +
          "users, so you can only trade assets and amounts for which " +
          "you have vouchers in your wallet.";
        m_WorkArea.setBorder(null);
    }

    /**
     * Method called by AbstractAction when user clicks the ENTER button.
     * This method builds an SVX REQ_make_offer request and sends it.
     */
    public void sendEnterOffer() {
        SVXListener svxIface = m_Plugin.getSVXListener();

        SVXClientBlock mkOffer = new SVXClientBlock();
        mkOffer.setOpcode("REQ_make_offer");

        String offered = (String) m_OfferedUI.getSelectedItem();
        // The asset comes from the combo's current selection; the Enter action has already checked
        // the amount and balance against it.
        mkOffer.setAsset(offered);

        mkOffer.setQuantity(m_Amount);

        // Checked boxes are joined with colons in list order, so checking the first and third
        // tradable assets sends a string like A:C.
        StringBuilder wanted = new StringBuilder(128);
        boolean first = true;
        int wTally = 0;
        for (JCheckBox wBox : m_WantedBoxes) {
            if (wBox.isSelected()) {
                ++wTally;
                if (!first) {
                    wanted.append(":" + wBox.getText());
                } else {
                    wanted.append(wBox.getText());
                    first = false;
                }
            }
        }
        mkOffer.setWantedAssets(wanted.toString());

        // itemStateChanged already forces par when two or more boxes are checked; repeating it
        // here ensures the price sent is 1.0 and the form shows the same.
        if (wTally > 1) {
            // User checked more than one wanted asset, so force 1:1
            m_Ratio = 1.0f;
            m_PremiumUI.setText("");
            m_DiscountUI.setText("");
            m_EqualRatio.setSelected(true);
        }
        // The ratio from the Enter action is sent as the offer price, for example about 0.9662 for
        // a 3.5 percent premium.
        mkOffer.setPrice(m_Ratio);

        // Calculate zulu date and time
        Calendar cal = Calendar.getInstance();
        // Both offsets are in milliseconds for the default time zone at the current moment, and
        // both are added to the expiration below.
        int gmtOffsetMillis = cal.get(Calendar.ZONE_OFFSET);
        int dstOffsetMillis = cal.get(Calendar.DST_OFFSET);
        Date tNow = new Date();
        // The long literal keeps the product out of int range: 60 days is 5,184,000,000 ms, above
        // Integer.MAX_VALUE. In a zone at UTC-5 without daylight saving, 30 days gives now plus
        // 2,592,000,000 ms minus 18,000,000 ms.
        Date expDate = new Date(tNow.getTime() +
          (m_ExpDays * 86400000L) + gmtOffsetMillis + dstOffsetMillis);
        mkOffer.setExpiration(expDate.getTime());

        // The request carries the logged-in user's wallet number, taken from the login secrets.
        mkOffer.setWalletId(m_Plugin.getLoginSecrets().getVSnumber());

        // Do request, set wait cursor while waiting
        setCursor(M_WaitCursor);
        svxIface.sendRequest(mkOffer);
        // The wait cursor lasts only as long as sendRequest takes to return; the reply is expected
        // later through processOfferReply.
        setCursor(null);
    }

    /**
     * Method called after REP_offer_entered arrives: checks reply,
     * shows error dialog if needed, otherwise switches tab to "Wallet"
     * so that the user can approve the payment.
     */
    public void processOfferReply(SVXBlock reply) {
        // A null reply is only logged; no state changes and the Enter button stays enabled.
        if (reply == null) {
            Log.error("Missing SVX offer search reply");
            return;
        }
        String opcode = reply.getOpcode();
        // A mismatched opcode is logged but not rejected; the reply is still checked for an error
        // and then used.
        if (!opcode.equalsIgnoreCase("REP_offer_entered")) {
            Log.error("Unexpected reply opcode, " + opcode);
        }

        // On error, the offer and escrow fields keep their previous values and m_DoingEscrow is
        // not raised.
        if (reply.isError()) {
            m_TabManager.showError("SVX offer entry failed",
              reply.getErrMsg());
            return;
        }

        // Offer has been entered
        m_OfferId = reply.getOfferId();
        // The escrow wallet and total from the reply become the payee and amount of the payment
        // message built below.
        m_EscrowWalletId = reply.getWalletId();
        m_EscrowAmount = reply.getTotal();

        // Set up payment details for payment tab
        WebMessage webPass = new WebMessage();
        webPass.setAmount(m_EscrowAmount);
        webPass.setVSnumber(m_EscrowWalletId);

        // Set issuer, currency, and baggage
        String asset = (String)  m_OfferedUI.getSelectedItem();
        HomePane whp = m_ParentHome.getWalletHome();
        VoucherTableModel vtm = whp.getVoucherModel();
        // The first voucher for the offered asset decides which issuer pays the escrow. The asset
        // is read again from the combo, so it must still be the one that was offered.
        XMLVoucher firstV = vtm.getFirstAssetVoucher(asset);
        // Without a voucher, the offer stays entered but unfunded, and m_DoingEscrow stays false.
        if (firstV == null) {
            m_TabManager.showError("Cannot fund escrow for offer",
              "no vouchers found for asset " + asset);
            Log.error("No vouchers found to fund offer " +
              m_OfferId + " with " + asset);
            return;
        }

        // Set payment source to first voucher of that issuer
        vtm.selectIssuer(firstV.getIssuer());

        // Issuer, display units and an offerId order record are attached, so the payment carries
        // the offer ID along with the amount.
        webPass.setIssuer(firstV.getIssuer());
        webPass.setCurrency(XMLVoucher.getDisplayUnits(asset));
        webPass.setBaggageFields("offerId");
        webPass.addOrderRecord("offerId", new Integer(m_OfferId).toString());

        // The message is marked decoded before it is injected into the web listener.
        webPass.setDecoded(true);

        // Inject the payment message into the web listener
        m_Plugin.getWebListener().addWebMessage(webPass);

        // Show the payment pane so the user can confirm payment of escrow
        final WTabManager wtm = m_Plugin.getWalletTabManager();
        final PaymentPane pp = wtm.getPaymentPane();
        // The same message object is also handed directly to the payment pane as its selected site
        // message.
        pp.setSelectedSiteMsg(webPass);

        // The UI changes run on the event dispatch thread. The Enter button is disabled with a
        // tooltip pointing to the Wallet tab, then the wallet tab manager moves to its first
        // payment screen and is made the selected tab.
        Runnable goPayment = new Runnable() {
            public void run() {
                m_EnterButton.setEnabled(false);
                m_EnterButton.setToolTipText("<html>Your trade has been " +
                  "entered.<br/>Please make your escrow payment " +
                  "in the Wallet tab.</html>");
                TradePane.this.revalidate();

                wtm.queueTransition(new Integer(WTabManager.M_PAYMENTS1));
                m_Plugin.setSelectedTab(wtm);
                wtm.makeTransition();
            }
        };

        // The flag is raised before the Runnable is queued, so doingEscrow() reports true even
        // before the Wallet tab appears. processFundingReply and entry-mode prepDisplay lower it.
        m_DoingEscrow = true;
        SwingUtilities.invokeLater(goPayment);
    }

    /**
     * @return true while fund escrow interaction is in progress
     */
    public boolean doingEscrow() {
        return m_DoingEscrow;
    }

    /**
     * Method called after user confirms escrow payment of entered offer.
     * This builds and sends a REQ_fund_offer command to the SVX, and
     * shows a notice dialog about the payment.
     */
    public void confirmEscrowFunding() {
        SVXListener svxIface = m_Plugin.getSVXListener();

        SVXClientBlock fundOffer = new SVXClientBlock();
        // The request names the user's wallet, the offer ID stored by processOfferReply, and the
        // asset still selected in the combo.
        fundOffer.setOpcode("REQ_fund_offer");

        // Add the user's wallet ID
        fundOffer.setWalletId(m_Plugin.getLoginSecrets().getVSnumber());

        // Set the offer ID
        fundOffer.setOfferId(m_OfferId);

        // Set the asset being used to escrow the offer
        fundOffer.setAsset((String) m_OfferedUI.getSelectedItem());

        // The plugin's selected tab returns to this trade tab manager before the notice is shown
        // and the request is sent.
        m_Plugin.setSelectedTab(m_TabManager);

        // Before sending the REQ_fund_offer, show a brief info message
        // so the user knows there's a wait while the confirmation
        // screen is prepared.
        final WTabManager wtm = m_Plugin.getWalletTabManager();
        PaymentPane pp = wtm.getPaymentPane();
        final StringBuilder popTxt = new StringBuilder(256);

        // The most recent payment confirmation supplies the figures for the notice; when there is
        // none, a generic message using the offer ID is built instead.
        XMLConfirmPayment conf = pp.getLatestConfirmation();
        if (conf != null) {
            popTxt.append("Your payment of " + conf.getQuantity());
            popTxt.append(" " + conf.getUnits() + " of " + conf.getAsset());
            // The issuer is named only when it differs from the asset name, giving "10 units of X
            // at Y" rather than just "10 units of X".
            if (!conf.getAsset().equals(conf.getIssuer())) {
                popTxt.append(" at " + conf.getIssuer());
            }
            popTxt.append("\nwas sent to ");
            popTxt.append(conf.getPayee() + " successfully.");
            // A voucher on the confirmation means change came back, which the notice mentions.
            if (conf.getVoucher() != null) {
                popTxt.append("\nYou have received a voucher back as change.");
            }
        } else {
            Log.error("Unexpected: no XMLConfirmPayment found in PaymentPane");
            popTxt.append("Your escrow payment to fund offer ID ");
            popTxt.append(fundOffer.getOfferId() + " succeeded.");
        }
        popTxt.append("\n\nThe SVX is now processing the escrow payment.  ");
        popTxt.append("This may take a few moments.\nPlease wait for the ");
        popTxt.append("confirmation screen, read it carefully, and acknowledge.");

        // popTxt is final so the Runnable can read it. The modal dialog is queued with invokeLater
        // rather than shown directly, so it does not hold up the request sent below.
        Runnable notice = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(m_TabManager,
                  popTxt.toString(), "Escrow Payment Completed",
                  JOptionPane.INFORMATION_MESSAGE);
            }
        };
        SwingUtilities.invokeLater(notice);

        // Turn off popup deferral in the ConfirmPane
        ConfirmPane cp = wtm.getConfirmPane();
        // Popup deferral in the confirm pane is switched off before REQ_fund_offer is sent.
        cp.setDeferPopup(false);

        // Do request, set wait cursor while waiting
        setCursor(M_WaitCursor);
        svxIface.sendRequest(fundOffer);
        // As in sendEnterOffer, the wait cursor covers only the sendRequest call; the reply is
        // expected through processFundingReply.
        setCursor(null);
    }

    /**
     * Method called after the REP_offer_funded arrives from the SVX.
     * If the reply code indicates success, we show the "confirm pane",
     * otherwise error dialog showing failure message is displayed.
     */
    public void processFundingReply(SVXBlock reply) {
        // A null reply is only logged, and m_DoingEscrow stays raised.
        if (reply == null) {
            Log.error("Missing SVX offer entry reply");
            return;
        }
        String opcode = reply.getOpcode();
        // An opcode mismatch is logged only; processing continues.
        if (!opcode.equalsIgnoreCase("REP_offer_funded")) {
            Log.error("Unexpected reply opcode, " + opcode);
        }

        // The flag is cleared before the error branch, so a funding reply of either outcome ends
        // the escrow interaction.
        m_DoingEscrow = false;

        if (reply.isError()) {
            // After the error dialog, the Ack click below reruns the full reset and returns to the
            // form, discarding the offer ID.
            m_TabManager.showError("SVX offer funding failed",
              reply.getErrMsg());

            // Reset the UI screen to the offer entry state
            m_AckButton.doClick();
            return;
        }

        // Switch display mode to confirmation
        m_EnterMode = false;

        // With m_EnterMode false, the same M_GO_TRADE transition used by the Ack action leads
        // prepDisplay into the confirmation branch. It runs later, on the event dispatch thread.
        Runnable goConf = new Runnable() {
            public void run() {
                m_TabManager.queueTransition(new Integer(XTabManager.M_GO_TRADE));
                m_TabManager.makeTransition();
            }
        };

        SwingUtilities.invokeLater(goConf);
    }

    /**
     * Method to prepare display contents, either the offer entry form
     * or the funding confirmation.
     */
    public void prepDisplay() {
        // Both modes share this screen label; the branch below chooses the buttons and the
        // viewport contents.
        buildScreenLabel("Enter a new trade offer");

        final HomePane whp = m_ParentHome.getWalletHome();

        // m_EnterMode is true at construction and after Ack, and false only after a successful
        // funding reply.
        if (m_EnterMode) {
            // Show the ENTER button and trading contents

            // Back in entry mode, so no escrow interaction is in progress
            m_DoingEscrow = false;

            // Only the Enter button is added, after a 195-pixel strut. Its default tooltip is
            // restored below in case processOfferReply replaced it.
            m_ButtonPane.removeAll();
            m_ButtonPane.add(Box.createHorizontalStrut(195));
            m_ButtonPane.add(m_EnterButton);

            m_AckButton.setVisible(false);
            m_EnterButton.setVisible(true);
            m_EnterButton.setToolTipText("Submit the trade offer");

            VoucherTableModel vtm = whp.getVoucherModel();
            Hashtable<String, SVXAsset> svxConfig =
              m_ParentHome.getSVXConfig();

            // Only offer assets the user has vouchers for
            m_OfferedUI.removeAllItems();
            // The combo is rebuilt from every configured key with a positive voucher sum, so
            // unlike the constructor's list it is filtered by holdings rather than by minimum
            // exchange. Emptying and refilling it can fire combo events, which actionPerformed's
            // null check absorbs.
            Set<String> svcAssets = svxConfig.keySet();
            for (String tAsset : svcAssets) {
                double sum = vtm.getVoucherAssetSum(tAsset);
                if (sum > 0) {
                    m_OfferedUI.addItem(tAsset);
                }
            }

            XMenuPane xmp = m_TabManager.getMenuPane();
            String asset = xmp.getTradeAsset();
            // The menu pane's trade asset is preselected; on a non-editable combo, an asset not in
            // the list leaves the current selection unchanged.
            m_OfferedUI.setSelectedItem(asset);

            // The form built once in the constructor is reused, so values entered earlier are
            // still there on redisplay.
            m_WorkArea.setViewportView(m_FormPane);
        } else {
            // Show the acknowledge button and confirmation contents

            m_ButtonPane.removeAll();
            m_ButtonPane.add(Box.createHorizontalStrut(180));
            m_ButtonPane.add(m_AckButton);

            m_AckButton.setVisible(true);
            m_EnterButton.setVisible(false);

            // A new confirmation panel is built on each call, using the offer ID, wanted assets
            // and ratio as they stand at that moment.
            JPanel confPane = new JPanel(new GridBagLayout());
            confPane.setBorder(null);
            confPane.setPreferredSize(new Dimension(470,250));
            // This changes gridheight on the shared m_GBC; the form's components already hold
            // their own copies of the constraints.
            m_GBC.gridheight = 5;
            confPane.add(Box.createVerticalGlue(), m_GBC);

            JLabel confLab = new JLabel(
              "Trade Offer Now Funded and Available",
              SwingConstants.CENTER);
            Color labColor = UIManager.getColor("standardGray");
            confLab.setFont(whp.M_LabelFont);
            confLab.setForeground(labColor);
            confPane.add(confLab, m_GBC);
            confPane.add(Box.createVerticalStrut(5), m_GBC);

            StringBuilder confTxt = new StringBuilder(512);
            confTxt.append("Your trade offer, ID # " +
              m_OfferId + " has been ");
            confTxt.append("entered at the SVX, and your side\nof the escrow ");
            confTxt.append("has now been funded.\n\n");
            confTxt.append("When another user accepts your trade and also " +
              "funds escrow, you\nwill receive the asset type provided by " +
              "that user, which will be\none of your wanted assets: ");
            boolean first = true;
            // The wanted boxes are still checked at this point, since only Ack clears them; they
            // are joined with commas, for example "A, C".
            for (JCheckBox wBox : m_WantedBoxes) {
                if (wBox.isSelected()) {
                    if (!first) {
                        confTxt.append(", " + wBox.getText());
                    } else {
                        confTxt.append(wBox.getText());
                        first = false;
                    }
                }
            }
            confTxt.append(".\n\n");
            // The raw float ratio is printed, for example 1.035 for a 3.5 percent discount.
            confTxt.append("The actual amount received will depend " +
              "on the relative market\nprices of the two assets being " +
              "traded, and your ratio (" + m_Ratio + ").\n\n");
            confTxt.append("If your offer is not taken before it expires, " +
              "it will be canceled and\nyour escrow will be refunded " +
              "to your wallet.  You may also cancel\nyour offer manually " +
              "at any time from the My Offers screen.\n");

            // The read-only text area is 10 rows by 40 columns; line breaks come from the text
            // itself.
            JTextArea confBlurb = new JTextArea(confTxt.toString(), 10, 40);
            confBlurb.setEditable(false);
            confPane.add(confBlurb, m_GBC);

            confPane.add(Box.createVerticalGlue(), m_GBC);

            m_WorkArea.setViewportView(confPane);
        }

        // Revalidation lays out the rebuilt button pane and the new viewport contents.
        revalidate();
    }

    /**
     * ItemListener interface method for check box status changes
     *
     * @param ie ItemEvent structure
     */
    public void itemStateChanged(ItemEvent ie) {
        // Checked boxes are counted on every change, including changes made in code by the Ack
        // reset and by actionPerformed.
        int chkd = 0;
        for (JCheckBox wBox : m_WantedBoxes) {
            if (wBox.isSelected()) {
                ++chkd;
            }
        }
        // Two or more wanted assets force par: the pricing fields are cleared and disabled, Equal
        // is selected, and m_Ratio becomes 1. The Premium and Discount radio buttons themselves
        // stay enabled.
        if (chkd > 1) {
            m_Ratio = 1.0f;
            m_PremiumUI.setText("");
            m_PremiumUI.setEnabled(false);
            m_DiscountUI.setText("");
            m_DiscountUI.setEnabled(false);
            m_EqualRatio.setSelected(true);
        } else {
            // With zero or one box checked, both percentage fields are enabled again, but their
            // cleared text is not restored.
            m_PremiumUI.setEnabled(true);
            m_DiscountUI.setEnabled(true);
        }
    }

    /**
     * ActionListener interface method for selections of offered asset
     * by the combo-box.
     *
     * @param ae ActionEvent structure
     */
    public void actionPerformed(ActionEvent ae) {
        // Only combo-box sources are handled; any other action event is ignored.
        Object evSrc = ae.getSource();

        if (evSrc instanceof JComboBox) {
            // We are only interested in the asset combobox events

            Hashtable<String, SVXAsset> svxConfig =
              m_ParentHome.getSVXConfig();

            // A null or empty selection, as while prepDisplay empties the list, ends handling
            // before the configuration lookup.
            String trAsset = (String) m_OfferedUI.getSelectedItem();
            if ((trAsset == null) || (trAsset.isEmpty())) {
                return;
            }
            SVXAsset aConf = svxConfig.get(trAsset);
            if (aConf == null) {
                Log.error("Config for traded asset " +
                  trAsset + " not found");
                return;
            }
            // The configured commission is shown as a percentage, so 0.5 becomes "0.5 %". The
            // asset's 25-token worth appears as the minimum in the tooltip.
            Float comm = new Float(aConf.m_ExchangeCommission);
            double twentyFiveTokens = VPAssetConfig.get25TokensWorth(trAsset);

            m_CommRate.setText(comm + " %");

            // The default-locale format is forced to exactly four decimals, so 0.1 shows as
            // 0.1000.
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(4);
            m_CommRate.setToolTipText("The commission rate for " + trAsset +
              " (min. " + df.format(twentyFiveTokens) + ")");

            // Show available quantity of the asset
            HomePane whp = m_ParentHome.getWalletHome();
            VoucherTableModel vtm = whp.getVoucherModel();
            double avail = vtm.getVoucherAssetSum(trAsset);
            // Grouping is added only after the commission tooltip is built, so a balance of
            // 12345.5 reads 12,345.5000 in a locale that groups with commas.
            df.setGroupingSize(3);
            m_AmountUI.setToolTipText("You have up to " +
              df.format(avail) + " " +
              XMLVoucher.getDisplayUnits(trAsset) + " available");

            // Prevent user from specifying offered asset in the wants
            for (JCheckBox wBox : m_WantedBoxes) {
                String wAsset = wBox.getText();
                // The offered asset's own box is unchecked and disabled so an offer cannot want
                // the asset it gives; unchecking it fires itemStateChanged.
                if (wAsset.equals(trAsset)) {
                    wBox.setSelected(false);
                    wBox.setEnabled(false);
                    wBox.setToolTipText("Cannot accept " +
                      wAsset + " for itself");
                } else {
                    // Every other box is re-enabled, undoing a disable left over from an earlier
                    // selection.
                    wBox.setEnabled(true);

                    // Show current price for toolTip
                    AssetPriceCache apc = m_Plugin.getPricingModule();
                    String units1 = XMLVoucher.getDisplayUnits(trAsset);
                    String units2 = XMLVoucher.getDisplayUnits(wAsset);

                    String lUnits1 = VPAssetConfig.getBasePriceLookupUnits(
                      trAsset);
                    String lUnits2 = VPAssetConfig.getBasePriceLookupUnits(
                      wAsset);
                    // The relative price is looked up with each asset's base lookup units and
                    // shown in display units as wanted per offered, for example 2.5000 B/A.
                    Double relPrice = apc.getRelativePrice(
                      lUnits1, lUnits2);
                    wBox.setToolTipText("<html>Check to accept " +
                      wAsset + "<br/>" +
                      " (current price = " +
                      df.format(relPrice) + " " +
                      units2 + "/" + units1 + ")</html>");
                }
            }
        }
    }
}
