package org.alrinex.spark.ui.svx;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.wallet.HomePane;

/**
 * Decorated work pane showing a home menu of SVX operations,
 * with drop-down lists of the assets sold, bought and traded
 * at the exchange along with their currencies and fees.
 */
public final class XMenuPane extends WorkPane {
    // No selection string
    private final String M_None = "--None--";

    private JComboBox<String> m_SoldList;
    private JLabel m_SellPmtLabel;
    private JLabel m_SellCommLabel;
    private JComboBox<String> m_BoughtList;
    private JLabel m_PurchPmtLabel;
    private JLabel m_PurchCommLabel;
    private JComboBox<String> m_TradedList;
    private JLabel m_TradeCommLabel;

    // Logout from SVX
    private AbstractAction m_DisconnectAction = new AbstractAction("Disconnect") {
        @Override
        public void actionPerformed(ActionEvent ae) {
            // The logout state is queued and then applied at once, so the tab manager's doState
            // handles the return to the connect screen.
            m_TabManager.queueTransition(new Integer(XTabManager.M_LOGOUT_EXCHANGE));
            m_TabManager.makeTransition();
        }
    };
    private JButton m_DisconnButton = new JButton(m_DisconnectAction);


    /**
     * Construct a main menu screen with a disconnect button and
     * asset selection lists.
     */
    public XMenuPane(WalletClient parent, XHomePane home, XTabManager tabMgr) {
        super(parent, home, tabMgr);

        m_DisconnButton.setFont(XTabManager.M_ButtonFont);

        // Configure button row at bottom of home screen
        m_ButtonPane.removeAll();
        // The fixed strut pushes the lone Disconnect button away from the left edge of the button
        // row.
        m_ButtonPane.add(Box.createHorizontalStrut(195));
        m_ButtonPane.add(m_DisconnButton);

        // Build choice lists out of supported assets
        Hashtable<String, SVXAsset> svxConfig = m_ParentHome.getSVXConfig();
        Set<String> assets = svxConfig.keySet();
        Vector<String> soldHere = new Vector<>(assets.size());
        Vector<String> purchHere = new Vector<>(assets.size());
        Vector<String> tradedHere = new Vector<>(assets.size());
        SVXAsset aConf;
        // Each asset is listed only under the operations whose minimum amount is above zero, so an
        // asset with all three minimums at zero appears in no list.
        for (String asset : assets) {
            aConf = svxConfig.get(asset);
            // Customer may "trade" assets with qualified holders
            if (aConf.m_MinExchange > 0)
                tradedHere.add(asset);
            // Customer may buy assets for external currency
            if (aConf.m_MinSale > 0)
                soldHere.add(asset);
            // Customer may sell assets for external currency
            if (aConf.m_MinPurchase > 0)
                purchHere.add(asset);
        } // end FOR all assets

        // Ensure no list is empty
        if (soldHere.isEmpty())
            soldHere.add(M_None);
        if (tradedHere.isEmpty())
            tradedHere.add(M_None);
        if (purchHere.isEmpty())
            purchHere.add(M_None);

        Dimension boxSz = new Dimension(50, 25);

        m_SoldList = new JComboBox<String>(soldHere);
        m_SoldList.addActionListener(this);
        m_SoldList.setActionCommand("sold");
        m_SoldList.setPreferredSize(boxSz);

        m_BoughtList = new JComboBox<String>(purchHere);
        m_BoughtList.addActionListener(this);
        m_BoughtList.setActionCommand("bought");
        m_BoughtList.setPreferredSize(boxSz);

        m_TradedList = new JComboBox<String>(tradedHere);
        m_TradedList.addActionListener(this);
        m_TradedList.setActionCommand("traded");
        m_TradedList.setPreferredSize(boxSz);

        // Build row labels for currencies and fees,
        // but wait to fill them in with asset config
        Color labColor = UIManager.getColor("standardGray");
        m_SellPmtLabel = new JLabel();
        HomePane whp = m_ParentHome.getWalletHome();
        m_SellPmtLabel.setFont(whp.M_LabelFont);
        m_SellPmtLabel.setForeground(labColor);
        m_SellPmtLabel.setHorizontalAlignment(SwingConstants.CENTER);
        m_SellPmtLabel.setToolTipText("External currencies accepted as payment");
        m_SellCommLabel = new JLabel();
        m_SellCommLabel.setFont(whp.M_LabelFont);
        m_SellCommLabel.setForeground(labColor);
        m_SellCommLabel.setHorizontalAlignment(SwingConstants.CENTER);
        m_SellCommLabel.setToolTipText("Sale commission charged by exchange");
        m_PurchPmtLabel = new JLabel();
        m_PurchPmtLabel.setFont(whp.M_LabelFont);
        m_PurchPmtLabel.setForeground(labColor);
        m_PurchPmtLabel.setHorizontalAlignment(SwingConstants.CENTER);
        m_PurchPmtLabel.setToolTipText("External currencies offered as payment");
        m_PurchCommLabel = new JLabel();
        m_PurchCommLabel.setFont(whp.M_LabelFont);
        m_PurchCommLabel.setForeground(labColor);
        m_PurchCommLabel.setHorizontalAlignment(SwingConstants.CENTER);
        m_PurchCommLabel.setToolTipText("Repurchase commission charged by exchange");        
        m_TradeCommLabel = new JLabel();
        m_TradeCommLabel.setFont(whp.M_LabelFont);
        m_TradeCommLabel.setForeground(labColor);
        m_TradeCommLabel.setHorizontalAlignment(SwingConstants.CENTER);
        m_TradeCommLabel.setToolTipText("Escrow fee charged by exchange");

        // Prepare help text in advance
        m_UserInstructs = "Select assets and currencies from the drop-down lists to view "
                        + "operations and fees supported at this SVX.<br/><br/>"
                        + "To begin an action, click on the rollover menu above.";

        // Remove excess borders from embedded view scroll area
        m_WorkArea.setBorder(null);

    } // end constructor


    // Implementation of tab manager callout
    @Override
    public void prepDisplay() {
        // Standard low-profile label and item colors
        Color labColor = UIManager.getColor("standardGray");

        // Draw informative header text
        String svxId = m_Plugin.getLoginSecrets().getSVXId();
        buildScreenLabel("Silent-Vault Exchange (SVX): " + svxId);

        // Name the exchange the disconnect button applies to
        m_DisconnButton.setToolTipText("<html>Click here to disconnect from<br/>"
                + m_Plugin.getLoginSecrets().getSVXId() + "</html>");

        // Configure decimal formatting to show commission
        // with — at least — 2, but no more than 4 digits
        DecimalFormat df = (DecimalFormat)
                NumberFormat.getInstance(Locale.US);
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(4);
        df.setGroupingSize(0);

        // Populate each product row with configuration data
        Hashtable<String, SVXAsset> svxConfig = m_ParentHome.getSVXConfig();

        // Pack a borderless configuration view
        JPanel confPane = new JPanel(new GridBagLayout());
        confPane.setBorder(null);

        // The shared constraints use REMAINDER width, which gives each added component its own row
        // in the single column.
        m_GBC.fill = GridBagConstraints.NONE;
        m_GBC.anchor = GridBagConstraints.NORTH;
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        m_GBC.gridheight = 8;
        confPane.add(Box.createVerticalGlue(), m_GBC);

        HomePane whp = m_ParentHome.getWalletHome();
        JLabel headLab = new JLabel("Supported Assets and Rates on This Exchange",
                SwingConstants.CENTER);
        headLab.setFont(whp.M_LabelFont);
        headLab.setForeground(labColor);
        confPane.add(headLab, m_GBC);
        confPane.add(Box.createVerticalStrut(25), m_GBC);

        // Asset sale line includes the name of the base asset
        // sold by the exchange and currencies offered in return
        JPanel sellPane = new JPanel(new GridLayout(1, 4));

        sellPane.setBorder(null);
        Dimension rowSize = new Dimension(450, 25);
        sellPane.setPreferredSize(rowSize);

        JLabel sellLab = new JLabel("Sells:", SwingConstants.CENTER);
        sellLab.setFont(whp.M_LabelFont);
        sellLab.setForeground(labColor);
        sellLab.setLabelFor(m_SoldList);

        sellPane.add(sellLab);
        sellPane.add(m_SoldList);

        String pmtCurrs = "";
        // A placeholder or unknown selection finds no config. The row then shows an empty currency
        // text and a 0.00 % fee instead of stale values.
        SVXAsset aConf = svxConfig.get((String) m_SoldList.getSelectedItem());
        float comm = 0;
        if (aConf != null) {
            pmtCurrs = aConf.m_SaleCurrencies;
            comm = aConf.m_SaleCommission;
        }

        m_SellPmtLabel.setText(" for " + pmtCurrs);
        sellPane.add(m_SellPmtLabel);
        m_SellCommLabel.setText(" fee: " + df.format(comm) + " %");
        sellPane.add(m_SellCommLabel);

        confPane.add(sellPane, m_GBC);
        confPane.add(Box.createVerticalStrut(25), m_GBC);

        // Asset purchase line includes the name of the base asset
        // bought by the exchange and choices of currency to pay with
        JPanel buyPane = new JPanel(new GridLayout(1, 4));
        buyPane.setBorder(null);
        buyPane.setPreferredSize(rowSize);

        JLabel buyLab = new JLabel("Buys:", SwingConstants.CENTER);
        buyLab.setFont(whp.M_LabelFont);
        buyLab.setForeground(labColor);
        buyLab.setLabelFor(m_BoughtList);

        buyPane.add(buyLab);
        buyPane.add(m_BoughtList);

        aConf = svxConfig.get((String) m_BoughtList.getSelectedItem());
        String purchCurrs = "";
        comm = 0;
        if (aConf != null) {
            purchCurrs = aConf.m_PurchCurrencies;
            comm = aConf.m_PurchCommission;
        }

        m_PurchPmtLabel.setText(" with " + purchCurrs);
        buyPane.add(m_PurchPmtLabel);
        m_PurchCommLabel.setText(" fee: " + df.format(comm) + " %");
        buyPane.add(m_PurchCommLabel);

        confPane.add(buyPane, m_GBC);
        confPane.add(Box.createVerticalStrut(25), m_GBC);

        // Asset trade line includes the name of the base asset
        // traded via escrow and the escrow fee
        JPanel tradePane = new JPanel(new GridLayout(1, 4));
        tradePane.setBorder(null);
        tradePane.setPreferredSize(rowSize);

        JLabel tradeLab = new JLabel("Trades:", SwingConstants.CENTER);
        tradeLab.setFont(whp.M_LabelFont);
        tradeLab.setForeground(labColor);
        tradeLab.setLabelFor(m_TradedList);

        // Force extra blank space on the centering grid
        tradePane.add(tradeLab);
        tradePane.add(m_TradedList);
        tradePane.add(Box.createHorizontalStrut(50));

        aConf = svxConfig.get((String) m_TradedList.getSelectedItem());
        comm = 0;
        if (aConf != null)
            comm = aConf.m_ExchangeCommission;

        m_TradeCommLabel.setText(" fee: " + df.format(comm) + " %");
        tradePane.add(m_TradeCommLabel);

        confPane.add(tradePane, m_GBC);

        confPane.add(Box.createVerticalGlue(), m_GBC);

        // Display the configuration pane
        m_WorkArea.setViewportView(confPane);
   } // end prepDisplay

    /**
     * Return the base asset name of a token sold by the SVX.
     * @return blank or the asset name
     */
    public String getSellAsset() {
        // All three getters return an empty string, never null, for a missing selection, the
        // placeholder or a blank name.
        String asset = (String) m_SoldList.getSelectedItem();
        if ((asset == null) || asset.equals(M_None) || asset.isEmpty())
            return "";
        return asset;
    } // end getSellAsset

    /**
     * Return the base asset name of a token bought by the SVX.
     * @return blank or the asset name
     */
    public String getBuyAsset() {
        String asset = (String) m_BoughtList.getSelectedItem();
        if ((asset == null) || asset.equals(M_None) || asset.isEmpty())
            return "";
        return asset;
    } // end getBuyAsset

    /**
     * Return the base asset name of a token traded via the SVX.
     * @return blank or the asset name
     */
    public String getTradeAsset() {
        String asset = (String) m_TradedList.getSelectedItem();
        if ((asset == null) || asset.equals(M_None) || asset.isEmpty())
            return "";
        return asset;
    } // end getTradeAsset


    /**
     * Rebuild the combo boxes according to the supported asset
     * configuration of an SVX.
     * @param svxConfig - raw asset data fetched from exchange
     */
    public void updateControls(Hashtable<String, SVXAsset> svxConfig) {
        SVXAsset aConf;

        // Build new choice lists out of supported assets
        Vector<String> soldHere = new Vector<>(svxConfig.size());
        Vector<String> purchHere = new Vector<>(svxConfig.size());
        Vector<String> tradedHere = new Vector<>(svxConfig.size());
        // Here names come from each asset's m_AssetName rather than the table key, as the
        // constructor uses. The two agree only if the exchange data keys each asset by its own
        // name.
        for (Enumeration<SVXAsset> en = svxConfig.elements();
                en.hasMoreElements(); ) {
            aConf = en.nextElement();
            // Customer may "trade" assets with qualified holders
            if (aConf.m_MinExchange > 0)
                tradedHere.add(aConf.m_AssetName);
            // Customer may buy assets for external currency
            if (aConf.m_MinSale > 0)
                soldHere.add(aConf.m_AssetName);
            // Customer may sell assets for external currency
            if (aConf.m_MinPurchase > 0)
                purchHere.add(aConf.m_AssetName);
        } // end FOR all assets

        // Ensure no list is empty
        if (soldHere.isEmpty())
            soldHere.add(M_None);
        if (tradedHere.isEmpty())
            tradedHere.add(M_None);
        if (purchHere.isEmpty())
            purchHere.add(M_None);

        Dimension boxSz = new Dimension(50, 25);

        // These are fresh combo boxes replacing the fields. prepDisplay adds whatever the fields
        // hold at that moment to the row panels, so the replacements appear only after the next
        // prepDisplay.
        m_SoldList = new JComboBox<String>(soldHere);
        m_SoldList.addActionListener(this);
        m_SoldList.setActionCommand("sold");
        m_SoldList.setPreferredSize(boxSz);
        m_SoldList.setToolTipText("Asset types sold by this exchange");

        m_BoughtList = new JComboBox<String>(purchHere);
        m_BoughtList.addActionListener(this);
        m_BoughtList.setActionCommand("bought");
        m_BoughtList.setPreferredSize(boxSz);
        m_BoughtList.setToolTipText("Asset types repurchased by this exchange");

        m_TradedList = new JComboBox<String>(tradedHere);
        m_TradedList.addActionListener(this);
        m_TradedList.setActionCommand("traded");
        m_TradedList.setPreferredSize(boxSz);
        m_TradedList.setToolTipText("Asset types traded on this exchange");
    } // end updateControls


    /**
     * Fire the Disconnect Button programmatically.
     */
    public void pushDisconnect() {
        if (m_DisconnButton != null)
            m_DisconnButton.doClick();
    } // end pushDisconnect


    // Implementation of selector list handling
    @Override
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();

        // Only the three combo boxes register this pane as a listener. Any other source is logged
        // and ignored.
        if (! (src instanceof JComboBox)) {
            Log.error("Non drop-down action source");
            return;
        }
        JComboBox selector = (JComboBox) src;

        String asset = (String) selector.getSelectedItem();
        // Skipping the placeholder leaves the row's currency and fee labels as they were. The
        // label fields are shared with prepDisplay, so the text set here is what the rows show.
        if (asset.equals(M_None) || asset.isEmpty())
            return;

        Hashtable<String, SVXAsset> config = m_ParentHome.getSVXConfig();
        SVXAsset aConf = config.get(asset);
        // Reaching this means the list holds an asset absent from the current config, for example
        // if the config changed after the lists were built.
        if (aConf == null) {
            Log.error("No such configured asset, " + asset);
            return;
        }

        // Configure decimal formatting to show commission
        // with — at least — 2, but no more than 4 digits
        DecimalFormat df = (DecimalFormat)
                NumberFormat.getInstance(Locale.US);
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(4);
        df.setGroupingSize(0);

        // Action command tells which list was changed
        String cmd = ae.getActionCommand();
        // The action command set on each combo box when it is built selects which row's labels
        // change. The three lists must keep the commands "sold", "bought" and "traded".
        if (cmd.equals("sold")) {
            m_SellPmtLabel.setText(" for " + aConf.m_SaleCurrencies);
            m_SellCommLabel.setText(" fee: " + df.format(aConf.m_SaleCommission) + " %");
        } else if (cmd.equals("bought")) {
            m_PurchPmtLabel.setText(" with " + aConf.m_PurchCurrencies);
            m_PurchCommLabel.setText(" fee: " + df.format(aConf.m_PurchCommission) + " %");
        } else if (cmd.equals("traded")) {
            m_TradeCommLabel.setText(" fee: " + df.format(aConf.m_ExchangeCommission) + " %");
        } else
            Log.error("Unrecognized action command, " + cmd);

        // Force redraw of updated panes
        revalidate();
        repaint();
        
    } // end actionPerformed callback

}
