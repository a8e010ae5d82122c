/*
 * Builds the wallet overview screen: a toolbar with Payment, Receipts and Refresh actions, a
 * per-issuer summary table, and a Show Vouchers button that opens one popup listing the selected
 * issuer's vouchers. The toolbar actions close any open popup before switching screens through the
 * tab manager. The Receipts action first sends a receipt-list request over the SDS connection,
 * with a packet ID filter registered so the reply can be matched. prepDisplay rebuilds the work
 * bar, button pane and summary on every call. While it tallies, it temporarily selects each issuer
 * in the shared voucher model and then restores the earlier selection.
 */
package org.alrinex.spark.ui.wallet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.SDSMessage;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.VoucherTableModel;

/**
 * Menu pane user interaction for the wallet.
 *
 */

public final class MenuPane extends WorkPane
{
	private AbstractAction m_ActivityAction;
	private AbstractAction m_PaymentsAction;
	private AbstractAction m_ReceiptsAction;
	private AbstractAction m_ShowVouchersAction;
	/**
	 * The single voucher popup, or null when none is open; the Show Vouchers action checks it so a
	 * second popup is never opened.
	 */
	private JFrame m_VoucherPopup;
	/**
	 * Kept as a field so prepDisplay can re-add it to the work bar and enableMenu/disableMenu can
	 * toggle its buttons.
	 */
	private JToolBar m_MenuToolbar;

	/**
	 * Handles closing from the window frame: it deregisters the popup and clears m_VoucherPopup so
	 * Show Vouchers can open a fresh one; DISPOSE_ON_CLOSE disposes the frame itself.
	 */
	private class PopupCloser extends WindowAdapter
	{
		@Override
		public void windowClosing(WindowEvent we)
		{
			JFrame popup = (JFrame)we.getWindow();
			m_Plugin.deregisterPopup(popup);
			m_VoucherPopup = null;
		}
	}

	/**
	 * The actions are created before the buttons because each JButton takes its text and behavior
	 * from the action passed to its constructor.
	 */
	public MenuPane(WalletClient plugin, HomePane home, WTabManager mgr)
	{
		super(plugin, home, mgr);

		setActivityAction();
		setPaymentsAction();
		setReceiptsAction();
		setShowVouchersAction();

		final Font buttonFont = new Font("SansSerif", Font.BOLD, 13);

		final JButton payments = new JButton(m_PaymentsAction);
		payments.setToolTipText("Make a payment to another wallet");
		payments.setFont(buttonFont);
		payments.setRolloverEnabled(true);
		final JButton receipts = new JButton(m_ReceiptsAction);
		receipts.setToolTipText("View receipts (payment history)");
		receipts.setFont(buttonFont);
		receipts.setRolloverEnabled(true);
		final JButton activity = new JButton(m_ActivityAction);
		activity.setToolTipText("Check for new items");
		activity.setFont(buttonFont);
		activity.setRolloverEnabled(true);

		m_MenuToolbar = new JToolBar(JToolBar.HORIZONTAL);
		final Dimension sepSz = new Dimension(20, 30);
		m_MenuToolbar.setFloatable(false);
		m_MenuToolbar.setRollover(true);
		m_MenuToolbar.setBorderPainted(false);
		m_MenuToolbar.setOpaque(true);
		m_MenuToolbar.add(payments);
		m_MenuToolbar.addSeparator(sepSz);
		m_MenuToolbar.add(receipts);
		m_MenuToolbar.addSeparator(sepSz);
		m_MenuToolbar.add(activity);
		// The trailing strut pads the toolbar on the right; it is not a separator, so enableMenu
		// and disableMenu toggle it too.
		m_MenuToolbar.add(Box.createHorizontalStrut(250));

		m_UserInstructs = "Select an Issuer and click the Show Vouchers button below, "
				+ "to see the additional details of the vouchers from that Issuer."
				+ "<br/><br/>"
				+ "To begin an action, click on the rollover menu above.";

		m_WorkArea.setBorder(null);
	}

	private void setActivityAction()
	{
		// Refresh closes the popup, shows the wait cursor, then asks the housekeeping pane to
		// refresh and start processing, in that order.
		m_ActivityAction = new AbstractAction("Refresh")
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				MenuPane.this.closeVoucherPopup();
				m_ParentHome.setCursor(M_WaitCursor);
				final HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
				hkp.refreshDHT(false);
				hkp.initProcessing();
			}
		};
	}

	private void setPaymentsAction()
	{
		m_PaymentsAction = new AbstractAction("Payment")
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				MenuPane.this.closeVoucherPopup();
				// The target screen is queued first and makeTransition then performs it.
				m_TabManager.queueTransition(new Integer(WTabManager.M_PAYMENTS1));
				m_TabManager.makeTransition();
			}
		};
	}

	private void setReceiptsAction()
	{
		m_ReceiptsAction = new AbstractAction("Receipts")
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				MenuPane.this.closeVoucherPopup();
				m_ParentHome.setCursor(M_WaitCursor);
				// The transition to the receipt list happens even when queryReceipts returns early
				// on an error, so the screen changes whether or not a request was sent.
				MenuPane.this.queryReceipts();
				m_TabManager.queueTransition(new Integer(WTabManager.M_RECEIPT_LIST));
				m_TabManager.makeTransition();
			}
		};
	}

	private void setShowVouchersAction()
	{
		m_ShowVouchersAction = new AbstractAction("Show Vouchers")
		{
			@Override
			public void actionPerformed(ActionEvent actionEvent)
			{
				// popup is already open
				if (m_VoucherPopup != null) return;

				final VoucherTableModel vtm = m_ParentHome.getVoucherModel();
				m_VoucherPopup = new JFrame(vtm.getSelectedIssuer() + " Vouchers");
				m_VoucherPopup.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				m_VoucherPopup.setSize(new Dimension(450, 300));
				m_VoucherPopup.addWindowListener(new PopupCloser());
				// A Swing component has only one parent, so wrapping the home pane's shared
				// voucher table here moves it out of any container it was in.
				final JScrollPane sp = new JScrollPane(m_ParentHome.getVoucherTable());
				sp.setBorder(null);
				m_VoucherPopup.setContentPane(sp);
				m_VoucherPopup.setLocationRelativeTo(m_TabManager);
				m_VoucherPopup.setVisible(true);
				// Registered after it is shown; both PopupCloser and closeVoucherPopup deregister
				// it, depending on how it closes.
				m_Plugin.registerPopup(m_VoucherPopup);
			}
		};
	}

	/**
	 * Sends a REQ_list_receipts GET to the SDS service, addressed from the connection's user.
	 * Login is checked first. If the listener has no connection, one is opened, and an error is
	 * shown if that also yields null.
	 */
	private void queryReceipts()
	{
		final VscState state = m_Plugin.getVscState();
		if (!state.isLoggedIn())
		{
			Log.error("Cannot list receipts while not logged in!");
			showError("cannot list receipts", "not logged in", "log in first");
			return;
		}
		XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
		if (sdsConn == null) sdsConn = m_Plugin.openSDS();
		if (sdsConn == null)
		{
			Log.error("Cannot list receipts without SDS connection!");
			showError("cannot list receipts", "SDS unavailable", "try again later");
			return;
		}
		final VsSecrets secrets = m_Plugin.getLoginSecrets();
		final SDSMessage getReceipts = new SDSMessage();
		getReceipts.setType(IQ.Type.GET);
		getReceipts.setFrom(sdsConn.getUser());
		getReceipts.setTo(sdsConn.getServiceName());
		// The packet ID is built from the next SDS id and serves both as the reply filter key and
		// as the filter's match value.
		getReceipts.setPacketID("rlist_" + state.getNextSDSid());
		getReceipts.setOpcode("REQ_list_receipts");
		final String rIdx = new String(secrets.getReceiptIndex());
		// The folder index and read capability come from the login secrets, so the request is only
		// built after the login check above.
		getReceipts.setFolder_index(rIdx);
		final String rCap = new String(secrets.getReceiptRWCap());
		getReceipts.setReadcap(rCap);

		final PacketIDFilter pFilter = new PacketIDFilter(getReceipts.getPacketID());
		// The filter is added before sendPacket so a reply cannot arrive before the listener knows
		// its ID.
		m_Plugin.getSDSListener().addFilter(getReceipts.getPacketID(), pFilter);
		sdsConn.sendPacket(getReceipts);
		state.setLastActivity(getReceipts);
	}

	/**
	 * Everything is cleared and re-added on each call, so repeated calls do not stack duplicate
	 * toolbars, buttons or rows.
	 */
	@Override
	public void prepDisplay()
	{
		m_WorkBar.removeAll();
		m_WorkBar.add(Box.createHorizontalGlue());
		m_WorkBar.add(m_MenuToolbar);
		m_WorkBar.add(Box.createHorizontalGlue());
		m_WorkBar.setVisible(true);

		buildValueHeader();
		buildScreenLabel("Wallet Overview");

		m_ButtonPane.removeAll();
		final JButton showButton = new JButton(m_ShowVouchersAction);
		final VoucherTableModel vtm = m_ParentHome.getVoucherModel();
		showButton.setToolTipText("<html>Click here to show all<br/>vouchers from selected Issuer</html>");
		showButton.setFont(m_Plugin.M_ButtonFont);
		m_ButtonPane.add(Box.createHorizontalStrut(310));
		m_ButtonPane.add(showButton);

		vtm.setSelectMode(0);
		vtm.deselectAll();

		// voucher issuer names
		final TreeSet<String> issuers = new TreeSet<String>();
		final Hashtable<XMLVoucher, String> vouchList = vtm.getVoucherList();
		for (XMLVoucher vouch : vouchList.keySet())
		{
			issuers.add(vouch.getIssuer());
		}

		// token issuer names
		final TokenTableModel ttm = m_ParentHome.getTokenModel();
		final List<XMLToken> allToks = ttm.getAllTokens();
		for (XMLToken tok : allToks) issuers.add(tok.getIssuer());

		final JPanel sumPane = new JPanel(new GridBagLayout());
		sumPane.setBorder(null);
		m_GBC.fill = GridBagConstraints.NONE;
		m_GBC.anchor = GridBagConstraints.NORTH;
		// REMAINDER puts every component added to sumPane on its own row. The shared m_GBC can be
		// reused because GridBagLayout copies the constraints on each add.
		m_GBC.gridwidth = GridBagConstraints.REMAINDER;
		// Two cells per issuer (row plus strut) plus five for the fixed items; with 3 issuers this
		// is 11.
		m_GBC.gridheight = (issuers.size() * 2) + 5;
		sumPane.add(Box.createVerticalGlue(), m_GBC);
		sumPane.add(Box.createVerticalStrut(20), m_GBC);

		final Color labColor = UIManager.getColor("standardGray");
		// Six equal columns, matching the six cells each issuer row adds below.
		final JPanel titlePane = new JPanel(new GridLayout(1, 6));
		titlePane.setBorder(null);
		final Dimension rowSize = new Dimension(470, 15);
		titlePane.setPreferredSize(rowSize);
		final JLabel issLab = new JLabel("Issuer", SwingConstants.CENTER);
		issLab.setFont(m_ParentHome.M_LabelFont);
		issLab.setForeground(labColor);
		issLab.setToolTipText("The voucher Issuer");
		titlePane.add(issLab);
		final JLabel vCntLab = new JLabel("Vouchers", SwingConstants.CENTER);
		vCntLab.setFont(m_ParentHome.M_LabelFont);
		vCntLab.setForeground(labColor);
		vCntLab.setToolTipText("The number of vouchers from this Issuer");
		titlePane.add(vCntLab);
		final JLabel valLab = new JLabel("Value", SwingConstants.CENTER);
		valLab.setFont(m_ParentHome.M_LabelFont);
		valLab.setForeground(labColor);
		valLab.setToolTipText("The total value of the vouchers, in asset units");
		titlePane.add(valLab);
		final JLabel equivLab = new JLabel("Equivalent", SwingConstants.CENTER);
		equivLab.setFont(m_ParentHome.M_LabelFont);
		equivLab.setForeground(labColor);
		equivLab.setToolTipText("The equivalent in your preferred currency");
		titlePane.add(equivLab);
		final JLabel expLab = new JLabel("Exp", SwingConstants.CENTER);
		expLab.setFont(m_ParentHome.M_LabelFont);
		expLab.setForeground(labColor);
		expLab.setToolTipText("The closest voucher expiration, in days");
		titlePane.add(expLab);
		final JLabel tokLab = new JLabel("Tokens", SwingConstants.CENTER);
		tokLab.setFont(m_ParentHome.M_LabelFont);
		tokLab.setForeground(labColor);
		tokLab.setToolTipText("The number of tokens from this Issuer");
		titlePane.add(tokLab);
		sumPane.add(titlePane, m_GBC);
		sumPane.add(Box.createVerticalStrut(10), m_GBC);

		// no issuers means we have an empty wallet, so return
		if (issuers.isEmpty())
		{
			String emptyTxt = null;
			if ((m_TabManager != null) && m_TabManager.getLoginInitState())
			{
				emptyTxt = new String("Downloading wallet contents, please wait");
			}
			else emptyTxt = new String("Your wallet is presently empty");
			final JLabel emptyLab = new JLabel(emptyTxt);
			emptyLab.setFont(m_ParentHome.M_HeaderFont);
			sumPane.add(Box.createVerticalStrut(10), m_GBC);
			sumPane.add(emptyLab, m_GBC);
			sumPane.add(Box.createVerticalStrut(150), m_GBC);
			m_WorkArea.setViewportView(sumPane);
			showButton.setEnabled(false);
			showButton.setToolTipText("There are no vouchers to display");
			return;
		}

		// use current selected issuer to restore after list scan
		final String selectedIss = vtm.getSelectedIssuer();
		final DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
		// A grouping size of 0 keeps grouping separators out of the formatted totals.
		df.setGroupingSize(0);
		String prefCurrency = null;

		for (String iss : issuers)
		{
			// Reloaded on each pass because the no-price fallback below overwrites prefCurrency
			// with display units, which would otherwise leak into later issuers' tooltips.
			prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
			final JPanel rowPane = new JPanel(new GridLayout(1, 6));
			rowPane.setBorder(null);
			rowPane.setPreferredSize(rowSize);

			// Make this the selected issuer so we get a proper voucher tally.
			final JLabel iLab = new JLabel(iss, SwingConstants.CENTER);
			iLab.setFont(m_ParentHome.M_DataFont);
			iLab.setToolTipText("Issuer of vouchers and tokens");
			rowPane.add(iLab);
			// getIssuerVouchers, getFirstVoucher and getVoucherSum all read the issuer selected
			// here.
			vtm.selectIssuer(iss);
			final Hashtable<XMLVoucher, String> issVouchers = vtm.getIssuerVouchers();
			final Integer vCnt = new Integer(issVouchers.size());
			// The asset stays empty for a token-only issuer; the tooltip then says "asset units"
			// and the price lookup is skipped.
			String asset = new String();
			if (!issVouchers.isEmpty())
			{
				final XMLVoucher first = vtm.getFirstVoucher();
				asset = first.getAsset();
			}
			final JLabel vLab = new JLabel(vCnt.toString(), SwingConstants.CENTER);
			vLab.setFont(m_ParentHome.M_DataFont);
			vLab.setToolTipText("Number of vouchers from " + iss);
			rowPane.add(vLab);
			final double val = vtm.getVoucherSum();
			// The formatter is shared, so its precision is set just before each use: 4 places for
			// the value, 2 for the equivalent. A sum of 1.5 shows as 1.5000.
			df.setMaximumFractionDigits(4);
			df.setMinimumFractionDigits(4);
			final JLabel gauLab = new JLabel(df.format(val), SwingConstants.CENTER);
			gauLab.setFont(m_ParentHome.M_DataFont);
			String dispUnits = new String("asset units");
			if (!asset.isEmpty()) dispUnits = XMLVoucher.getDisplayUnits(asset);
			gauLab.setToolTipText("Voucher total in " + dispUnits);
			rowPane.add(gauLab);

			// get the current rate for this asset and apply to display
			final AssetPriceCache apc = m_Plugin.getPricingModule();
			Double assetPrice = null;
			if (vCnt > 0)
			{
				final String lookUnits = VPAssetConfig.getBasePriceLookupUnits(asset);
				assetPrice = apc.getRelativePrice(lookUnits, prefCurrency);
			}
			// With no vouchers or no cached price, the factor is 1.0 and the tooltip names the
			// asset's display units. Otherwise, for example, 1.5 at a price of 2.0 shows as 3.00.
			if (assetPrice == null)
			{
				assetPrice = new Double(1.0);
				prefCurrency = dispUnits;
			}
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);
			final JLabel eqLab = new JLabel(df.format(val * assetPrice), SwingConstants.CENTER);
			eqLab.setFont(m_ParentHome.M_DataItalFont);
			eqLab.setToolTipText("Voucher total in " + prefCurrency);
			rowPane.add(eqLab);

			// find the earliest voucher for this Issuer
			Calendar cal = Calendar.getInstance();
			int offGMTmillis = cal.get(Calendar.ZONE_OFFSET);
			int offDSTmillis = cal.get(Calendar.DST_OFFSET);
			final Date now = new Date();
			Date earliest = null;
			// Each expiration is shifted by the zone and DST offsets for the comparison, while the
			// unshifted date is what gets stored in earliest.
			for (XMLVoucher vouch : issVouchers.keySet())
			{
				final Date voucherExp = vouch.getExpiration();
				final Date vExp = new Date(voucherExp.getTime() + offGMTmillis + offDSTmillis);
				if ((earliest == null) || earliest.after(vExp)) earliest = voucherExp;
			}
			final JLabel exLab = new JLabel();
			exLab.setHorizontalAlignment(SwingConstants.CENTER);
			exLab.setFont(m_ParentHome.M_DataFont);
			if (earliest == null) exLab.setText("N/A");
			else
			{
				// Integer division truncates toward zero: an expiration 36 hours ahead shows 1,
				// one 12 hours past shows 0, and one 36 hours past shows -1.
				final long secs = (earliest.getTime() - now.getTime()) / 1000;
				final Long days = new Long(secs / 86400);
				// 2592000000 ms is 30 × 86400 × 1000, thirty days; 864000000 ms is ten days.
				final Date thirtyDaysHence = new Date(now.getTime() + 2592000000L);
				final Date tenDaysHence = new Date(now.getTime() + 864000000L);

				exLab.setText(days.toString());
				// The checks go from most to least urgent, so an expired voucher gets only the
				// expired highlight, not the ten- or thirty-day one.
				if (earliest.before(now))
				{
					exLab.setBackground(Color.RED);
					exLab.setForeground(Color.DARK_GRAY);
					exLab.setOpaque(true);
					exLab.setToolTipText("You have an expired voucher!");
				}
				else if(earliest.before(tenDaysHence))
				{
					exLab.setBackground(new Color(16689549));
					exLab.setOpaque(true);
					exLab.setToolTipText("<html>You have a voucher expiring in less<br/>" +
							"than ten days, please revalidate now</html>");
				}
				else if(earliest.before(thirtyDaysHence))
				{
					exLab.setBackground(new Color(16704111));
					exLab.setOpaque(true);
					exLab.setToolTipText("<html>You have a voucher expiring in less<br/>" +
							"than thirty days, please revalidate now</html>");
				}
				else exLab.setToolTipText("Days to your earliest voucher expiration");
			}
			rowPane.add(exLab);
			// Token counts come from the token model per issuer and do not depend on the voucher
			// selection.
			final Integer tokCnt = new Integer(ttm.getAvailableCount(iss));
			final JLabel tLab = new JLabel(tokCnt.toString(), SwingConstants.CENTER);
			tLab.setFont(m_ParentHome.M_DataFont);
			tLab.setToolTipText("Number of tokens from " + iss);
			rowPane.add(tLab);

			sumPane.add(rowPane, m_GBC);
			sumPane.add(Box.createVerticalStrut(10), m_GBC);
		}

		vtm.selectIssuer(selectedIss);

		// Pads the summary so short lists still fill the view: 3 issuers give 15 × 5 = 75 pixels,
		// and 8 give 0.
		int rowSpace = (15 * (8 - issuers.size()));
		sumPane.add(Box.createVerticalStrut(rowSpace), m_GBC);
		sumPane.add(Box.createVerticalGlue(), m_GBC);
		m_WorkArea.setViewportView(sumPane);
	}

	/**
	 * Does nothing when no popup is open; otherwise it deregisters, disposes and clears the popup.
	 * Each toolbar action calls it before changing screens.
	 */
	public void closeVoucherPopup()
	{
		if (m_VoucherPopup != null)
		{
			m_Plugin.deregisterPopup(m_VoucherPopup);
			m_VoucherPopup.dispose();
			m_VoucherPopup = null;
		}
	}

	/**
	 * Every toolbar component except separators is disabled, meaning the three buttons and the
	 * trailing strut.
	 */
	public void disableMenu()
	{
		final int cnt = m_MenuToolbar.getComponentCount();
		for (int i = 0; i < cnt; i++)
		{
			final Component comp = m_MenuToolbar.getComponentAtIndex(i);
			if (!(comp instanceof JToolBar.Separator)) comp.setEnabled(false);
		}
	}

	/**
	 * Mirrors disableMenu, re-enabling the same components.
	 */
	public void enableMenu()
	{
		final int cnt = m_MenuToolbar.getComponentCount();
		for (int i = 0; i < cnt; i++)
		{
			final Component comp = m_MenuToolbar.getComponentAtIndex(i);
			if (!(comp instanceof JToolBar.Separator)) comp.setEnabled(true);
		}
	}
}
