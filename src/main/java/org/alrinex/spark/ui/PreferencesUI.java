/*
 * Builds a wallet preferences panel: a scrollable, vertically stacked form in which read-only
 * explanatory text sits above each input for token lot size, display currency, request timeout,
 * inactivity logout and automatic Refresh processing. Values go in through the set methods, which
 * range-check numbers and substitute defaults, and come back out through the get methods as raw
 * field text or selection state. The currency choices come from the plugin's pricing module plus a
 * fixed grams-of-gold entry, and updateCurrencyList can refill them later. buildUI can run again;
 * it clears the panel and reuses fields that already exist, so typed values survive.
 */
package org.alrinex.spark.ui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.WalletClient;

@SuppressWarnings("serial")
public class PreferencesUI extends JPanel {

    /**
     * Supplies the pricing module, the stored user preferences and the background colour used for
     * the text labels.
     */
    private WalletClient m_Plugin;

    private JTextField m_TokenLotSize;
    private JComboBox<String> m_ValueCurrency;
    private JTextField m_Timeout;
    private JTextField m_Inactivity;
    private JRadioButton m_ShowKeysDisplay;
    private JTextField m_PrefPublisher;
    private JRadioButton m_AutoHousekeeping;

    /**
     * Constructor
     */
    public PreferencesUI(WalletClient plugin) {
	m_Plugin = plugin;
	// These two controls are created once here rather than in buildUI, so their state is kept
	// across rebuilds.
	m_ShowKeysDisplay = new JRadioButton();
	m_PrefPublisher = new JTextField();
	m_PrefPublisher.setDropTarget(null);
	// A default GridLayout has a single cell, so the scroll pane added at the end fills the whole
	// panel.
	setLayout(new GridLayout());
	buildUI();
    }

    public void buildUI() {
	// Clearing first lets buildUI be called repeatedly without stacking a second copy of the form.
	removeAll();
	// Each input field is created only on the first build; later builds re-add the same instance
	// with its current text.
	if (m_TokenLotSize == null) {
	    m_TokenLotSize = new JTextField(5);
	    // Passing null removes the field's drop target, so nothing can be dragged into it.
	    m_TokenLotSize.setDropTarget(null);
	    m_TokenLotSize.setMinimumSize(new Dimension(30,20));
	}
	AssetPriceCache priceCache = m_Plugin.getPricingModule();
	Set<String> fiatCurrCodes = priceCache.getSupportedCurrencies();
	// The extra slot of capacity is for the gold entry appended after the loop.
	Vector<String> fiats = new Vector<String>(fiatCurrCodes.size() + 1);
	int idx = 0;
	for (String fCode : fiatCurrCodes) {
	    String item = fCode + " - " 
		    + priceCache.getCurrencyName(fCode);
	    fiats.add(item);
	}
	// Gold is always the last item, which setValueCurrency relies on as its fallback selection.
	fiats.add("GAU - grams of gold");
	// The combo box is recreated only when it doesn't exist yet or holds just one item, meaning
	// only the gold entry because no currencies were reported before; otherwise its items and
	// selection are kept.
	if (m_ValueCurrency == null || m_ValueCurrency.getItemCount() == 1) {
	    m_ValueCurrency = new JComboBox<String>(fiats);
	}
	if (m_Timeout == null) {
	    m_Timeout = new JTextField(5);
	    m_Timeout.setDropTarget(null);
	    m_Timeout.setMinimumSize(new Dimension(20,20));
	}
	if (m_Inactivity == null) {
	    m_Inactivity = new JTextField(5);
	    m_Inactivity.setDropTarget(null);
	    m_Inactivity.setMinimumSize(new Dimension(20,20));
	}
	setBorder(BorderFactory.createTitledBorder(
		"Preferences for Your Wallet Client"));
	JPanel contents = new JPanel(new GridBagLayout());
	contents.setBorder(null);
	EmptyBorder eb = new EmptyBorder(4,8,4,8);
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.anchor = GridBagConstraints.CENTER;
	// REMAINDER ends the row after every component, so each strut, label and field gets its own
	// centred row.
	gbc.gridwidth = GridBagConstraints.REMAINDER;
	contents.add(Box.createVerticalStrut(15), gbc);
	String txt = 
		"Enter the lot size in which you wish to purchase tokens.  "
		+ "(10-200)";
	// Non-editable, non-focusable text areas serve as labels that can wrap; this one is a single
	// unwrapped line because its text is short.
	JTextArea tokLab = new JTextArea(txt, 1, 35);
	tokLab.setLineWrap(false);
	tokLab.setEditable(false);
	tokLab.setBorder(eb);
	tokLab.setBackground(m_Plugin.m_LabelBackColor);
	tokLab.setFocusable(false);
	m_TokenLotSize.setToolTipText(
		"the number of tokens you want to buy at one time");
	contents.add(tokLab, gbc);
	contents.add(Box.createVerticalStrut(5), gbc);
	contents.add(m_TokenLotSize, gbc);
	contents.add(Box.createVerticalStrut(10), gbc);
	txt = "Select the currency in which you prefer to see voucher values "
		+ "represented.  All vouchers are actually denominated in "
		+ "asset quantity, so this setting is merely for display "
		+ "purposes.";
	JTextArea currLab = new JTextArea(txt, 4, 35);
	currLab.setLineWrap(true);
	currLab.setWrapStyleWord(true);
	currLab.setEditable(false);
	currLab.setBorder(eb);
	currLab.setBackground(m_Plugin.m_LabelBackColor);
	currLab.setFocusable(false);
	contents.add(currLab, gbc);
	m_ValueCurrency.setToolTipText("pick a currency from the drop-down list");
	contents.add(Box.createVerticalStrut(5), gbc);
	contents.add(m_ValueCurrency, gbc);
	contents.add(Box.createVerticalStrut(10), gbc);
	txt = "Enter the number of seconds which your client will wait for a "
		+ "response before timing out.  Your location and the quality"
		+ " of your internet connection may affect this.  For most "
		+ "users, the one minute default should be acceptable.  "
		+ "(10-120)";
	JTextArea timeLab = new JTextArea(txt, 4, 35);
	timeLab.setLineWrap(true);
	timeLab.setWrapStyleWord(true);
	timeLab.setEditable(false);
	timeLab.setBorder(eb);
	timeLab.setBackground(m_Plugin.m_LabelBackColor);
	timeLab.setFocusable(false);
	contents.add(timeLab, gbc);
	m_Timeout.setToolTipText("seconds before a server request times out");
	contents.add(Box.createVerticalStrut(5), gbc);
	contents.add(m_Timeout, gbc);
	contents.add(Box.createVerticalStrut(10), gbc);
	txt = "Enter the number of minutes which your client will wait "
		+ "without message activity before automatically logging out "
		+ "of your wallet. (5-60)";
	JTextArea inactLab = new JTextArea(txt, 3, 35);
	inactLab.setLineWrap(true);
	inactLab.setWrapStyleWord(true);
	inactLab.setEditable(false);
	inactLab.setBorder(eb);
	inactLab.setBackground(m_Plugin.m_LabelBackColor);
	inactLab.setFocusable(false);
	contents.add(inactLab, gbc);
	m_Inactivity.setToolTipText(
		"<html>minutes before your wallet<br/>"
		+ "times out without user input</html>");
	contents.add(Box.createVerticalStrut(5), gbc);
	contents.add(m_Inactivity, gbc);
	contents.add(Box.createVerticalStrut(10), gbc);
	txt = "Check the button to auto-process incoming items found on the "
		+ "DHT at login or when Refresh is clicked.  Uncheck to "
		+ "process Refresh items manually.";
	JTextArea autoLab = new JTextArea(txt, 3, 35);
	autoLab.setLineWrap(true);
	autoLab.setWrapStyleWord(true);
	autoLab.setEditable(false);
	autoLab.setBorder(eb);
	autoLab.setBackground(m_Plugin.m_LabelBackColor);
	autoLab.setFocusable(false);
	// This button is built anew on every buildUI call, so after a rebuild it is unselected until
	// setAutoHousekeeping runs again.
	m_AutoHousekeeping = new JRadioButton(
		"Automatic processing of Refresh items");
	m_AutoHousekeeping.setToolTipText(
		"disable to process incoming items manually");
	contents.add(autoLab, gbc);
	contents.add(Box.createVerticalStrut(5), gbc);
	contents.add(m_AutoHousekeeping, gbc);
	contents.add(Box.createVerticalStrut(15), gbc);
	JScrollPane conScroll = new JScrollPane(contents);
	conScroll.setBorder(null);
	add(conScroll);
	// Revalidation is needed because the children were replaced, possibly while the panel was
	// already showing.
	revalidate();
    }

    /**
     * Refills the existing combo box from the pricing module instead of replacing it, then tries
     * to restore the stored preference.
     */
    public void updateCurrencyList() {
	AssetPriceCache priceCache = m_Plugin.getPricingModule();
	Set<String> fiatCurrCodes = priceCache.getSupportedCurrencies();
	Vector<String> fiats = new Vector<String>(fiatCurrCodes.size() + 1);
	int idx = 0;
	for (String fCode : fiatCurrCodes) {
	    String item = fCode + " - " 
		    + priceCache.getCurrencyName(fCode);
	    fiats.add(item);
	}
	fiats.add("GAU - grams of gold");
	VSPreferences prefs = m_Plugin.getUserPreferences();
	String curSelected = prefs.getValueCurrency();
	// With the default combo model, the first item added to an empty list becomes selected, so
	// that currency stays selected when no item matches the stored preference.
	m_ValueCurrency.removeAllItems();
	for (String currency : fiats) {
	    m_ValueCurrency.addItem(currency);
	    // The match is against the whole item text, such as "GAU - grams of gold", not just the
	    // code.
	    if (currency.equals(curSelected)) {
		m_ValueCurrency.setSelectedItem(currency);
	    }
	}
	revalidate();
    }

    /**
     * The getters return text exactly as entered; range checking happens only in the setters.
     */
    public String getTokenLotSize() {
	return m_TokenLotSize.getText();
    }
    public String getValueCurrency() {
	// Items are always strings; the result is null when the combo box is empty.
	String sel = (String)m_ValueCurrency.getSelectedItem();
	return sel;
    }
    public String getTimeout() {
	return m_Timeout.getText();
    }
    public String getInactivity() {
	return m_Inactivity.getText();
    }
    public boolean getSafeKeysDisp() {
	return m_ShowKeysDisplay.isSelected();
    }
    public String getPrefPublisher() {
	return m_PrefPublisher.getText();
    }
    public boolean getAutoHousekeeping() {
	return m_AutoHousekeeping.isSelected();
    }
    /**
     * A lot size that fails to parse or falls outside 10 to 200 inclusive is logged and replaced
     * with "50"; for example "abc" and "5" both become "50", while "200" is kept.
     */
    public void setTokenLotSize(String lotSize) {
	Integer lot = null;
	try {
	    lot = Integer.parseInt(lotSize);
	} catch (NumberFormatException nfe) {
	    Log.error("Invalid token lot size, " + lotSize);
	    lotSize = "50";
	}
	// After a parse failure lot is null, so tokens takes 50, which passes the range check and
	// leaves the "50" already chosen.
	int tokens = (lot != null) ? lot.intValue() : 50;
	if (tokens < 10 || tokens > 200) {
	    Log.error("Invalid token lot size, " + tokens 
		    + ", must be between 10 and 200");
	    lotSize = "50";
	}
	m_TokenLotSize.setText(lotSize);
    }
    /**
     * Selects the first item whose text starts with the given code, so "EUR" matches "EUR - "
     * followed by the name. Nothing changes when the list holds one item or none.
     */
    public void setValueCurrency(String cCode) {
	int cnt = m_ValueCurrency.getItemCount();
	boolean set = false;
	if (cnt > 1) {
	    for (int iii = 0; iii < cnt; iii++) {
		String item = m_ValueCurrency.getItemAt(iii);
		if (item.startsWith(cCode)) {
		    m_ValueCurrency.setSelectedIndex(iii);
		    set = true;
		    break;
		}
	    }
	}
	// With no match, the last item is selected, which is the gold entry.
	if (!set && cnt > 1) {
	    m_ValueCurrency.setSelectedIndex(cnt - 1);
	}
    }
    /**
     * Follows the same pattern as the lot size with a range of 10 to 120 seconds and a default of
     * "60"; for example "0" becomes "60".
     */
    public void setTimeout(String timeout) {
	Integer tout = null;
	try {
	    tout = Integer.parseInt(timeout);
	} catch (NumberFormatException nfe) {
	    Log.error("Invalid timeout value, " + timeout);
	    timeout = "60";
	}
	int seconds = (tout != null) ? tout.intValue() : 60;
	if (seconds < 10 || seconds > 120) {
	    Log.error("Invalid timeout value, " + seconds 
		    + ", must be between 10 and 120 seconds");
	    timeout = "60";
	}
	m_Timeout.setText(timeout);
    }
    /**
     * Same pattern again with a range of 5 to 60 minutes and a default of "20"; for example "90"
     * becomes "20".
     */
    public void setInactivity(String inactive) {
	Integer inact = null;
	try {
	    inact = Integer.parseInt(inactive);
	} catch (NumberFormatException nfe) {
	    Log.error("Invalid inactivity value, " + inactive);
	    inactive = "20";
	}
	int minutes = (inact != null) ? inact.intValue() : 20;
	if (minutes < 5 || minutes > 60) {
	    Log.error("Invalid inactivity value, " + minutes 
		    + ", must be between 5 and 60 minutes");
	    inactive = "20";
	}
	m_Inactivity.setText(inactive);
    }
    /**
     * parseBoolean is true only for "true" in any letter case, so null or any other text unselects
     * the button.
     */
    public void setSafeKeysDisp(String display) {
	Boolean disp = Boolean.parseBoolean(display);
	m_ShowKeysDisplay.setSelected(disp);
    }
    public void setPrefPublisher(String pub) {
	m_PrefPublisher.setText(pub);
    }
    public void setAutoHousekeeping(String automate) {
	Boolean autoH = Boolean.parseBoolean(automate);
	m_AutoHousekeeping.setSelected(autoH);
    }
}
