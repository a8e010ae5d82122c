/*
 * Runs the wallet tab as a state machine: doState takes one of the M_ constants and either swaps
 * the tab's top-level pane (login, wallet creation, recovery, closing, home) or changes the work
 * pane shown inside the home pane. Logging in goes through several states in turn: M_HOME_INIT
 * builds every work pane and sends a blocking network discovery request, M_WORK_PAYMENT_REGEN
 * under the login flag sends a blocking DHT query, and M_WORK_DHT_REGEN under that flag clears it
 * and enables the menu. The query methods send XMPP IQ packets to the network, sync (SDS) and DHT
 * services. Each either waits on a collector for the reply or registers a filter with the plugin's
 * listener; a timed-out wait becomes a locally built error reply. State carried between calls
 * lives in m_LoginInit, m_PostponeHKP, m_GoMainOnMark, m_PendingTokensPane and the inherited
 * m_State.
 */
package org.alrinex.spark.ui.wallet;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.jivesoftware.resource.SparkRes;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.Workspace;
import org.jivesoftware.spark.component.tabbedPane.SparkTabbedPane;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.DHTListener;
import org.alrinex.spark.DHTMessage;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.SDSMessage;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLPayment;
import org.alrinex.spark.ui.PaymentTableModel;
import org.alrinex.spark.ui.TabManager;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.VoucherTableModel;
import org.alrinex.spark.ui.svm.MHomePane;
import org.alrinex.spark.ui.svm.MTabManager;
import org.alrinex.spark.ui.svx.AcceptPane;
import org.alrinex.spark.ui.svx.OffersPane;
import org.alrinex.spark.ui.svx.SellPane;
import org.alrinex.spark.ui.svx.TradePane;
import org.alrinex.spark.ui.svx.XHomePane;
import org.alrinex.spark.ui.svx.XTabManager;

/**
 * Keeps one instance of each pane. Top-level panes are swapped with removeAll and add on this
 * panel, while work panes are swapped with the home pane's setWorkPane.
 */
public class WTabManager extends TabManager {
	/* Sub-panels for wallet management */
	public static final int M_LOGIN1 = 1;
	public static final int M_LOGIN2 = 2;
	public static final int M_NEW_SAFE1 = 3;
	public static final int M_NEW_SAFE2 = 4;
	public static final int M_NEW_SAFE3 = 5;
	public static final int M_NEW_SAFE4 = 6;
	/**
	 * Builds the home pane and all work panes, puts a progress bar in the status bar and sends the
	 * network discovery request.
	 */
	public static final int M_HOME_INIT = 7;
	public static final int M_HOME_VOUCH_REGEN = 8;
	public static final int M_HOME_TOKEN_REGEN = 9;
	/**
	 * Handling branches on m_LoginInit, then on the combination of m_PostponeHKP and
	 * m_GoMainOnMark.
	 */
	public static final int M_WORK_DHT_REGEN = 10;
	public static final int M_WORK_RECEIPT_REGEN = 11;
	public static final int M_WORK_PAYMENT_REGEN = 12;
	public static final int M_RECOV1 = 13;
	public static final int M_RECOV2 = 14;
	public static final int M_RECOV3 = 15;
	public static final int M_CLOSE_SAFE1 = 16;
	public static final int M_CLOSE_SAFE2 = 17;
	public static final int M_LOGOUT_SAFE = 18;
	/**
	 * No constant has the value 19; doState logs any value without a case as unsupported.
	 */
	public static final int M_HOME_RETURN = 20;
	public static final int M_DISCONNECTED = 21; /* Specifically for wallet */
	public static final int M_PAYMENTS1 = 22;
	public static final int M_RECEIPT_LIST = 23;
	public static final int M_VALIDATE = 24;
	public static final int M_SPLIT = 25;
	public static final int M_MERGE = 26;
	public static final int M_PRICES = 27;
	public static final int M_GO_MAIN_MENU = 28;
	public static final int M_INCOMING_PAYMENT = 29;
	public static final int M_INCOMING_RECEIPT = 30;
	public static final int M_UNCLAIMED = 31;
	public static final int M_EXPIRED = 32;
	public static final int M_HOUSEKEEPING_RETURN = 33;
	public static final int M_CONFIRMATION = 34;
	public static final int M_PURCHASE_TOKENS = 35;
	public static final int M_PENDING_TOKENS = 36;
	/**
	 * The only state that leaves m_State unchanged, so the screen shown before it stays recorded.
	 */
	public static final int M_TUTORIALS = 37;
	/* Major panel areas */
	private LoginPane m_LoginPane;
	/**
	 * Null after logout or after M_LOGIN1 rebuilds the login pane; most work-pane cases
	 * dereference it unchecked, so M_HOME_INIT must have run first.
	 */
	private HomePane m_HomePane;
	private NewSafePane m_NewSafePane;
	private RecoveryPane m_RecoveryPane;
	private CloseSafePane m_CloseSafePane;
	/**
	 * Created in M_HOME_INIT along with the other work panes; M_WORK_DHT_REGEN,
	 * M_WORK_PAYMENT_REGEN and M_HOUSEKEEPING_RETURN use it unchecked.
	 */
	private HousekeepingPane m_HousekeepingPane;
	/* Sub-panels */
	private MenuPane m_MenuPane;
	private ReceiptsPane m_ReceiptsPane;
	private ConfirmPane m_ConfirmPane;
	private ValidatePane m_ValidatePane;
	private SplitPane m_SplitPane;
	private MergePane m_MergePane;
	private PaymentPane m_PaymentPane;
	private TokensPane m_TokensPane;
	private PricesPane m_PricesPane;
	private IncomingPane m_IncomingPane;
	private NewReceiptPane m_NewReceiptPane;
	private UnclaimedPane m_UnclaimedPane;
	private ExpiredPane m_ExpiredPane;
	/**
	 * Set from queryDHTrecords' argument; cleared by M_HOME_INIT and by M_WORK_DHT_REGEN after it
	 * runs the delayed housekeeping.
	 */
	private boolean m_PostponeHKP; // to do housekeeping in DHT callback
	/**
	 * Set by markReadOnDHT; the next M_WORK_DHT_REGEN outside login clears it, shows the menu and
	 * asks the first escrow pane in progress to confirm funding.
	 */
	private boolean m_GoMainOnMark;
	/**
	 * Pane to resume when M_PENDING_TOKENS is entered, recorded when an action lacks enough
	 * tokens; a CloseSafePane here sends control back to M_CLOSE_SAFE1 instead.
	 */
	private JPanel m_PendingTokensPane;

	/**
	 * Login, home and menu panes exist from construction on, so M_LOGIN1 and M_HOME_INIT reuse
	 * them unless a logout or a state change has set them to null.
	 */
	public WTabManager(WalletClient plugin) {
		super(plugin);
		/* Create panes.  MenuPane is sub-panel of HomePane. */
		m_LoginPane = new LoginPane(m_Plugin, this);
		m_HomePane = new HomePane(m_Plugin, this);
		m_MenuPane = new MenuPane(m_Plugin, m_HomePane, this);
		m_HomePane.setWorkPane(m_MenuPane);
	}

	/**
	 * This defines the state machine for the UI panes.
	 *
	 * @param  state  This is entry state of the new panel in
	 *                the state machine.
	 */
	@Override
	public void doState(int state) {
		// The tab's position is looked up on every call rather than cached.
		Workspace workspace = SparkManager.getWorkspace();
		SparkTabbedPane tabbedPane = workspace.getWorkspacePane();
		// Null while no home pane exists; only some of the cases below check it.
		WorkPane wp = getWorkPane();

		// Position of this panel among the workspace tabs, used for every icon, title and
		// selection change below.
		final int wIndex = tabbedPane.indexOfComponent(this);
		switch (state) {
		case M_LOGIN1:
			removeAll();
			// Earlier session panes are dropped only when the login pane was cleared, as
			// M_HOME_INIT, M_NEW_SAFE1 and M_RECOV1 do; a login pane already present is reused as
			// is.
			if (m_LoginPane == null) {
				/* Create store instance of wallet login panel */
				m_HomePane = null;
				m_NewSafePane = null;
				m_CloseSafePane = null; // force re-create
				m_RecoveryPane = null;
				m_LoginPane = new LoginPane(m_Plugin, this);
				tabbedPane.setIconAt(wIndex, SparkRes
						.getImageIcon("LOGIN_KEY_IMAGE"));
				tabbedPane.setTitleAt(wIndex, "Wallet Login");
			}
			/* Get publisher list for login combo */
			m_LoginPane.getPublisherList();
			/* Start over with login panel stage 1 */
			add(m_LoginPane);
			m_LoginPane.initPhase1();
			// Brings the wallet tab to the front.
			tabbedPane.setSelectedIndex(wIndex);
			break;
		case M_LOGIN2:
			if (m_LoginPane == null) {
				Log.error("Should already have LoginPane at phase 2");
			} else {
				m_LoginPane.initPhase2();
			}
			break;
		case M_NEW_SAFE1:
			// Re-entry restarts phase 1 on the existing pane. First entry takes down whichever of
			// the login or home pane is showing, but m_HomePane keeps its reference.
			if (m_NewSafePane != null) {
				/* Start over with new safe panel stage 1 */
				m_NewSafePane.initPhase1();
			} else {
				/* Change from Login pane to New Safe panel */
				if (m_LoginPane != null) {
					m_LoginPane.removeAll();
					remove(m_LoginPane);
					m_LoginPane = null;
				} else if (m_HomePane != null) {
					remove(m_HomePane);
				}
				removeAll();
				// The flag is false here and true in M_CLOSE_SAFE1, where the pane is titled for a
				// successor wallet.
				m_NewSafePane = new NewSafePane(m_Plugin, false, this);
				add(m_NewSafePane);
				m_NewSafePane.initPhase1();
			}
			tabbedPane.setIconAt(wIndex, SparkRes
					.getImageIcon("QUESTIONS_ANSWERS"));
			tabbedPane.setTitleAt(wIndex, "Wallet Creation");
			break;
		case M_NEW_SAFE2:
			// Phases 2 to 4 need the pane created by M_NEW_SAFE1; without it they only log.
			if (m_NewSafePane == null) {
				Log.error("Should already have NewSafePane at phase 2");
			} else {
				m_NewSafePane.initPhase2();
			}
			break;
		case M_NEW_SAFE3:
			if (m_NewSafePane == null) {
				Log.error("Should already have NewSafePane at phase 3");
			} else {
				m_NewSafePane.initPhase3();
			}
			break;
		case M_NEW_SAFE4:
			if (m_NewSafePane == null) {
				Log.error("Should already have NewSafePane at phase 4");
			} else {
				m_NewSafePane.initPhase4();
			}
			break;
		case M_HOME_INIT:
			/* Logged in: discard login pane and build the home pane */
			if (m_LoginPane != null) {
				m_LoginPane.removeAll();
				m_LoginPane = null;
			}
			// Clears any postponement left from an earlier session before the login queries start.
			m_PostponeHKP = false;
			// The home and menu panes are rebuilt only when m_HomePane was cleared, and then the
			// exchange and marketplace home panes are pointed at the new one.
			if (m_HomePane == null) {
				m_HomePane = new HomePane(m_Plugin, this);
				m_MenuPane = new MenuPane(m_Plugin, m_HomePane, this);
				/* Let the exchange and marketplace tabs know the new home */
				XHomePane xhp = m_Plugin.getExchangeTabManager().getHomePane();
				if (xhp != null) {
					xhp.setWalletHome(m_HomePane);
				}
				MHomePane mhp = m_Plugin.getMarketplaceTabManager().getHomePane();
				if (mhp != null) {
					mhp.setWalletHome(m_HomePane);
				}
			}
			removeAll();
			add(m_HomePane);
			tabbedPane.setIconAt(wIndex, m_Plugin.M_VSIcon.getIcon());
			tabbedPane.setTitleAt(wIndex, "Wallet ");
			// Every work pane is recreated on each entry to this state, each bound to the current
			// home pane.
			m_HousekeepingPane = new HousekeepingPane(m_Plugin, m_HomePane, this);
			m_UnclaimedPane = new UnclaimedPane(m_Plugin, m_HomePane, this);
			m_NewReceiptPane = new NewReceiptPane(m_Plugin, m_HomePane, this);
			m_ReceiptsPane = new ReceiptsPane(m_Plugin, m_HomePane, this);
			m_ConfirmPane = new ConfirmPane(m_Plugin, m_HomePane, this);
			m_ValidatePane = new ValidatePane(m_Plugin, m_HomePane, this);
			m_SplitPane = new SplitPane(m_Plugin, m_HomePane, this);
			m_MergePane = new MergePane(m_Plugin, m_HomePane, this);
			m_PaymentPane = new PaymentPane(m_Plugin, m_HomePane, this);
			m_TokensPane = new TokensPane(m_Plugin, m_HomePane, this);
			m_PricesPane = new PricesPane(m_Plugin, m_HomePane, this);
			m_ExpiredPane = new ExpiredPane(m_Plugin, m_HomePane, this);
			m_IncomingPane = new IncomingPane(m_Plugin, m_HomePane, this);
			m_HomePane.setCursor(Cursor
					.getPredefinedCursor(Cursor.WAIT_CURSOR));
			m_HomePane.updateTitleText();
			// Login flag: M_WORK_PAYMENT_REGEN uses it to start the DHT query, and
			// M_WORK_DHT_REGEN clears it.
			m_LoginInit = true;
			/* Show progress in the status bar while login queries run */
			JProgressBar pb = new JProgressBar();
			pb.setIndeterminate(true);
			pb.setString("Querying network config, wallet contents, and housekeeping items");
			pb.setStringPainted(true);
			pb.setFont(m_HomePane.M_DataFont);
			pb.setOpaque(true);
			pb.setBackground(Color.LIGHT_GRAY);
			m_HomePane.setWorkPane(m_MenuPane);
			// Stays disabled until M_WORK_DHT_REGEN re-enables it at the end of the login
			// sequence.
			m_MenuPane.disableMenu();
			JPanel statBar = m_Plugin.getStatusBar();
			statBar.removeAll();
			statBar.add(pb);
			statBar.revalidate();
			statBar.repaint();
			// Blocks on this thread until the reply arrives or the timeout passes, then hands the
			// result to the OFS listener.
			retrieveNetworkConfig();
			break;
		case M_HOME_RETURN:
			/* Start over with home panel stage 2 */
			if (m_HomePane != null) {
				removeAll();
				add(m_HomePane);
				String barTxt = "Wallet ID: "
						+ m_Plugin.getLoginSecrets().getVSnumber() + " ";
				m_HomePane.setBorder(BorderFactory.createTitledBorder(barTxt));
				String prefCurrency = m_Plugin.getUserPreferences()
						.getValueCurrency();
				VoucherTableModel vtm = m_HomePane.getVoucherModel();
				vtm.setEquivHeader(prefCurrency);
				m_HomePane.configTableColumns(m_HomePane.getVoucherTable());
				/* Might have changed valuation currency */
				wp.buildValueHeader();
				tabbedPane.setIconAt(wIndex, m_Plugin.M_VSIcon.getIcon());
				tabbedPane.setTitleAt(wIndex, "Wallet ");
			} else {
				Log.error("No home pane to return to after preferences!");
			}
			break;
		case M_HOME_VOUCH_REGEN:
			/*
			 * Update voucher list after payment or other action has modified
			 * vouchers.
			 */
			m_HomePane.rebuildVoucherList();
			if (wp != null) {
				wp.buildValueHeader();
				m_HomePane.revalidate();
				m_HomePane.repaint();
			}
			break;
		case M_HOME_TOKEN_REGEN:
			/*
			 * Update payment token summary after action has consumed tokens or
			 * modified them.
			 */
			if (wp != null) {
				wp.buildValueHeader();
				m_HomePane.revalidate();
				m_HomePane.repaint();
			}
			break;
		case M_WORK_RECEIPT_REGEN:
			// Clears any wait cursor left by a login or payment query before showing receipts.
			m_HomePane.setCursor(null);
			/* Use this when new payment may have arrived */
			m_ReceiptsPane.rebuildReceiptList();
			m_HomePane.setWorkPane(m_ReceiptsPane);
			break;
		case M_WORK_DHT_REGEN:
			// During login this is the final step: with no DHT records and no expired payment the
			// status bar is restored and the menu shown, otherwise housekeeping processes them.
			// Either way the login flag is cleared and the menu enabled.
			if (m_LoginInit) {
				PaymentTableModel ptm = m_HousekeepingPane.getPaymentModel();
				Hashtable<XMLPayment, String> pmts = ptm.getPaymentList();
				boolean expPay = false;
				// One expired payment is enough to need housekeeping; an empty DHT record map with
				// one expired payment still takes the housekeeping branch.
				for (XMLPayment pmt : pmts.keySet()) {
					if (pmt.isExpired()) {
						expPay = true;
						break;
					}
				}
				ConcurrentHashMap<Integer, String> dhtRawRecs = m_Plugin.getDHTListener().getDHTrecs();
				if (dhtRawRecs.isEmpty() && !expPay) {
					m_Plugin.setDefaultStatusBar();
					m_LoginInit = false;
					m_HomePane.setWorkPane(m_MenuPane); // or home screen
				} else {
					m_HousekeepingPane.updateDHTrecords();
					m_HousekeepingPane.initProcessing();
					m_HousekeepingPane.doHousekeeping();
					m_LoginInit = false;
				}
				m_MenuPane.enableMenu();
			} else {
				/* Coming back from postponement or M_CLOSE_SAFE2 */
				if (!m_PostponeHKP && !m_GoMainOnMark) {
					m_HousekeepingPane.updateDHTrecords();
					m_HousekeepingPane.doHousekeeping();
				} else {
					m_HousekeepingPane.updateDHTrecords();
				}
				if (m_PostponeHKP) {
					m_PostponeHKP = false;
					/* We no longer care about exact list of DHT recs */
					m_HousekeepingPane.doHousekeeping();
				}
				if (m_GoMainOnMark) {
					m_GoMainOnMark = false;
					m_HomePane.setWorkPane(m_MenuPane);
					/*
					 * Let the first escrow workpane that is in progress
					 * confirm its escrow funding.
					 */
					XTabManager xtm = m_Plugin.getExchangeTabManager();
					TradePane tp = xtm.getTradePane();
					OffersPane op = xtm.getOffersPane();
					AcceptPane ap = xtm.getAcceptPane();
					SellPane sp = xtm.getSellPane();
					MTabManager mtm = m_Plugin.getMarketplaceTabManager();
					org.alrinex.spark.ui.svm.WorkPane escHandler = mtm.getEscrowHandler();
					// Only the first pane in this order that reports escrow in progress is asked
					// to confirm; the rest are left as they are.
					if (tp != null && tp.doingEscrow()) {
						tp.confirmEscrowFunding();
					} else if (op != null && op.doingEscrow()) {
						op.confirmEscrowFunding();
					} else if (ap != null && ap.doingEscrow()) {
						ap.confirmEscrowFunding();
					} else if (sp != null && sp.doingEscrow()) {
						sp.confirmEscrowFunding();
					} else if (escHandler != null && escHandler.doingEscrow()) {
						escHandler.confirmEscrowFunding();
					}
				}
			}
			break;
		case M_WORK_PAYMENT_REGEN:
			m_HomePane.setCursor(null);
			/* Use this when we may have sent or issued payment */
			if (wp != null) {
				m_HousekeepingPane.updatePaymentRecords();
				// During login, payment records lead into a DHT query with housekeeping not
				// postponed, since queryDHTrecords(false) clears m_PostponeHKP.
				if (m_LoginInit) {
					/*
					 * During login: start by forcing a DHT communication after
					 * this.
					 */
					m_HomePane.setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
					queryDHTrecords(false);
				} else {
					m_HousekeepingPane.doHousekeeping();
				}
				m_HomePane.revalidate();
				m_HomePane.repaint();
			}
			break;
		case M_PAYMENTS1:
			TokenTableModel ttm = m_HomePane.getTokenModel();
			VoucherTableModel vtm = m_HomePane.getVoucherModel();
			// Each action needs a minimum number of available tokens for the selected issuer: 13
			// to pay, 4 to validate, 12 to split or merge, 1 for a receipt. With 12 available, 12
			// < 13, so the payment pane is saved as pending and the tokens pane is shown.
			if (ttm.getAvailableCount(vtm.getSelectedIssuer()) < 13) {
				setPendingTokens(m_PaymentPane);
				m_HomePane.setWorkPane(m_TokensPane);
			} else {
				m_HomePane.setWorkPane(m_PaymentPane);
			}
			break;
		case M_RECEIPT_LIST:
			m_HomePane.setWorkPane(m_ReceiptsPane);
			break;
		case M_VALIDATE:
			// Locals declared under M_PAYMENTS1 share the switch block's scope, so the later cases
			// assign them instead of redeclaring.
			ttm = m_HomePane.getTokenModel();
			vtm = m_HomePane.getVoucherModel();
			if (ttm.getAvailableCount(vtm.getSelectedIssuer()) < 4) {
				setPendingTokens(m_ValidatePane);
				m_HomePane.setWorkPane(m_TokensPane);
			} else {
				m_HomePane.setWorkPane(m_ValidatePane);
			}
			break;
		case M_SPLIT:
			ttm = m_HomePane.getTokenModel();
			vtm = m_HomePane.getVoucherModel();
			if (ttm.getAvailableCount(vtm.getSelectedIssuer()) < 12) {
				setPendingTokens(m_SplitPane);
				m_HomePane.setWorkPane(m_TokensPane);
			} else {
				m_HomePane.setWorkPane(m_SplitPane);
			}
			break;
		case M_MERGE:
			ttm = m_HomePane.getTokenModel();
			vtm = m_HomePane.getVoucherModel();
			if (ttm.getAvailableCount(vtm.getSelectedIssuer()) < 12) {
				setPendingTokens(m_MergePane);
				m_HomePane.setWorkPane(m_TokensPane);
			} else {
				m_HomePane.setWorkPane(m_MergePane);
			}
			break;
		case M_PRICES:
			AssetPriceCache apc = m_Plugin.getPricingModule();
			if (apc != null) {
				// Called directly, so the price refresh finishes on this thread before the prices
				// pane is shown; it is skipped when no pricing module exists.
				apc.run();
			}
			m_HomePane.setWorkPane(m_PricesPane);
			break;
		case M_INCOMING_PAYMENT:
			m_HomePane.setWorkPane(m_IncomingPane);
			break;
		case M_INCOMING_RECEIPT:
			ttm = m_HomePane.getTokenModel();
			vtm = m_HomePane.getVoucherModel();
			if (ttm.getAvailableCount(vtm.getSelectedIssuer()) < 1) {
				setPendingTokens(m_NewReceiptPane);
				m_HomePane.setWorkPane(m_TokensPane);
			} else {
				m_HomePane.setWorkPane(m_NewReceiptPane);
			}
			break;
		case M_UNCLAIMED:
			m_HomePane.setWorkPane(m_UnclaimedPane);
			break;
		case M_EXPIRED:
			m_HomePane.setWorkPane(m_ExpiredPane);
			break;
		case M_PURCHASE_TOKENS:
			m_HomePane.setWorkPane(m_TokensPane);
			break;
		case M_CONFIRMATION:
			/* Confirm selected action */
			m_HomePane.setWorkPane(m_ConfirmPane);
			break;
		case M_GO_MAIN_MENU:
			m_HomePane.setWorkPane(m_MenuPane);
			break;
		case M_DISCONNECTED:
			// Replaces the whole tab content; the pane fields keep their objects for later states.
			removeAll();
			JPanel discPanel = new JPanel();
			discPanel.setOpaque(true);
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();

			discPanel.setLayout(gbl);
			gbc.weighty = 1.0;
			// REMAINDER ends a row with each component, so glue, strut, text, strut and glue stack
			// vertically with the text centred.
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.gridheight = 5;
			gbc.anchor = GridBagConstraints.CENTER;
			discPanel
					.setBorder(BorderFactory
							.createTitledBorder("Disconnected from network"));
			String discTxt = "\nYou are disconnected from the gateway.\n\n"
					+ "In order to log in, you will need to connect first.\n";
			JTextArea disc = new JTextArea(discTxt, 5, 40);
			disc.setLineWrap(true);
			disc.setWrapStyleWord(true);
			disc.setEditable(false);
			disc.setBorder(null);
			disc.setBackground(m_Plugin.m_LabelBackColor);
			discPanel.add(Box.createVerticalGlue(), gbc);
			discPanel.add(Box.createVerticalStrut(50), gbc);
			discPanel.add(disc, gbc);
			discPanel.add(Box.createVerticalStrut(50), gbc);
			discPanel.add(Box.createVerticalGlue(), gbc);
			add(discPanel);
			break;
		case M_LOGOUT_SAFE:
			removeAll();
			// Starts the new login pane at phase 0 rather than phase 1; m_RecoveryPane keeps its
			// reference.
			m_HomePane = null;
			m_NewSafePane = null;
			m_CloseSafePane = null;
			/* Restart wallet from zero */
			m_LoginPane = new LoginPane(m_Plugin, this);
			add(m_LoginPane);
			m_LoginPane.initPhase0();
			break;
		case M_CLOSE_SAFE1:
			// A new closing pane each time. If phase 1 fails, the method returns before m_State is
			// recorded and before revalidate and repaint.
			m_CloseSafePane = new CloseSafePane(m_Plugin, this);
			if (!m_CloseSafePane.initPhase1(m_Plugin.getLoginSecrets())) {
				/* Could not initialize */
				return;
			}
			// If a successor is needed, the creation pane is shown with the current wallet's
			// publisher as its only choice; otherwise control goes straight to phase 2.
			if (m_CloseSafePane.needSuccessor()) {
				m_NewSafePane = new NewSafePane(m_Plugin, true, this);
				removeAll();
				add(m_NewSafePane);
				tabbedPane.setIconAt(wIndex, SparkRes
						.getImageIcon("QUESTIONS_ANSWERS"));
				tabbedPane.setTitleAt(wIndex, "Create Successor Wallet");
				ArrayList<String> pubList = new ArrayList<String>(1);
				pubList.add(m_Plugin.getLoginSecrets().getPublisher());
				m_NewSafePane.setPubList(pubList);
				m_NewSafePane.initPhase1();
			} else {
				/* The nested call records its own state */
				doState(M_CLOSE_SAFE2);
				// Returning keeps the outer call from overwriting m_State with M_CLOSE_SAFE1 after
				// the nested call has recorded M_CLOSE_SAFE2.
				return;
			}
			break;
		case M_CLOSE_SAFE2:
			if (m_CloseSafePane != null) {
				removeAll();
				add(m_CloseSafePane);
				m_CloseSafePane.initPhase2();
			} else {
				Log.error("Impossible state " + state
						+ " without CloseSafePane " + "object");
			}
			break;
		case M_RECOV1:
			if (m_RecoveryPane != null) {
				/* Start over with Recovery panel stage 1 */
				m_RecoveryPane.initPhase1();
			} else {
				// First entry expects the login pane to be present and dereferences it unchecked.
				m_LoginPane.removeAll();
				m_LoginPane = null;
				/* Change from Login pane to Recovery pane */
				m_RecoveryPane = new RecoveryPane(m_Plugin, this);
				removeAll();
				add(m_RecoveryPane);
				m_RecoveryPane.initPhase1();
			}
			tabbedPane.setIconAt(wIndex, SparkRes
					.getImageIcon("QUESTIONS_ANSWERS"));
			tabbedPane.setTitleAt(wIndex, "Wallet Recovery");
			tabbedPane.setSelectedIndex(wIndex);
			break;
		case M_RECOV2:
			if (m_RecoveryPane == null) {
				Log.error("Should already have RecoveryPane at phase 2");
			} else {
				m_RecoveryPane.initPhase2();
			}
			break;
		case M_RECOV3:
			if (m_RecoveryPane == null) {
				Log.error("Should already have RecoveryPane at phase 3");
			} else {
				m_RecoveryPane.initPhase3();
			}
			break;
		case M_HOUSEKEEPING_RETURN:
			// Needs the housekeeping pane built by M_HOME_INIT.
			m_HousekeepingPane.doHousekeeping();
			break;
		case M_PENDING_TOKENS:
			/*
			 * Something just happened that may have triggered the view of the
			 * pending tokens workpane. How should we proceed now?
			 */
			if (m_PendingTokensPane != null) {
				// A closing pane is not a work pane, so it restarts M_CLOSE_SAFE1 instead; the
				// field is cleared first, so the nested call sees no pending pane.
				if (m_PendingTokensPane instanceof CloseSafePane) {
					m_PendingTokensPane = null;
					doState(M_CLOSE_SAFE1);
				} else {
					// Any other pending pane must be a WorkPane, otherwise the cast throws
					// ClassCastException.
					m_HomePane.setWorkPane((WorkPane)m_PendingTokensPane);
					m_PendingTokensPane = null; // no longer needed
				}
			} else {
				/* Just return to menu */
				m_HomePane.setWorkPane(m_MenuPane);
			}
			break;
		case M_TUTORIALS:
			URI tutURI = null;
			// Set by any reason the browser cannot be used: a bad URI, no Desktop support, or no
			// BROWSE action.
			boolean needManual = false;
			try {
				tutURI = new URI("https://www.tutorials.example");
			} catch (URISyntaxException use) {
				Log.error("Bad URI for tutorials");
				needManual = true;
			}
			Desktop browser = null;
			try {
				browser = Desktop.getDesktop();
			} catch (UnsupportedOperationException uoe) {
				needManual = true;
			} finally {
				// The finally block runs on both paths; when getDesktop threw, needManual is
				// already true, so the short circuit skips the call on the null browser.
				if (!needManual && !browser.isSupported(Desktop.Action.BROWSE)) {
					needManual = true;
				}
			}
			if (needManual) {
				// Fallback window that shows the URL as text for the user to paste.
				JFrame tutPop = new JFrame("VSC Tutorials");
				tutPop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				JEditorPane tutViewer = new JEditorPane("text/html", null);
				tutViewer.setBackground(Color.LIGHT_GRAY);
				StringBuilder content = new StringBuilder(512);
				content.append("<html><body bgcolor=\"silver\">");
				content.append("<center><br/><br/><p>");
				content.append("For tutorials help, paste the following URL ");
				content.append("into your browser:</p><br/><br/>");
				content.append("https://www.tutorials.example<br/>");
				content.append("</center></body></html>");
				tutViewer.setText(content.toString());
				tutPop.add(tutViewer);
				tutPop.setSize(new Dimension(400, 200));
				tutPop.setLocationRelativeTo(this);
				tutPop.setVisible(true);
				m_Plugin.registerPopup(tutPop);
			} else {
				try {
					/* Launch browser with tutorial URL in default page */
					browser.browse(tutURI);
				} catch (IOException ioe) {
					Log.error("Could not invoke browser on tutorials page", ioe);
					// The browser was available but failed to open, so the URL is shown in an
					// error dialog instead.
					showError("Could not display tutorials",
							"Error opening default browser",
							"Point your browser to: "
									+ "https://www.tutorials.example");
				}
			}
			break;
		default:
			Log.error("Unsupported UI state " + state);
			break;
		}
		if (state != M_TUTORIALS) {
			/* Keep tutorials listing tied to prior screen */
			m_State = state; // internal prior state used to return
			// Every state that reaches this point is recorded, including values logged as
			// unsupported.
			revalidate();
			repaint();
		}
	}

	/* Methods */
	public void setPendingTokens(JPanel pane) {
		// The recorded pane is resumed by M_PENDING_TOKENS; a later call replaces an earlier one.
		m_PendingTokensPane = pane;
	}

	public LoginPane getLoginPane() {
		return m_LoginPane;
	}

	public HomePane getHomePane() {
		return m_HomePane;
	}

	public WorkPane getWorkPane() {
		// Returns null rather than failing when there is no home pane, so callers like doState
		// must check the result.
		if (m_HomePane == null) {
			return null;
		} else {
			return m_HomePane.getWorkPane();
		}
	}

	public HousekeepingPane getHousekeepingPane() {
		return m_HousekeepingPane;
	}

	public UnclaimedPane getUnclaimedPane() {
		return m_UnclaimedPane;
	}

	public NewReceiptPane getNewReceiptPane() {
		return m_NewReceiptPane;
	}

	public MenuPane getMenuPane() {
		return m_MenuPane;
	}

	public ReceiptsPane getReceiptsPane() {
		return m_ReceiptsPane;
	}

	public ConfirmPane getConfirmPane() {
		return m_ConfirmPane;
	}

	public ValidatePane getValidatePane() {
		return m_ValidatePane;
	}

	public SplitPane getSplitPane() {
		return m_SplitPane;
	}

	public MergePane getMergePane() {
		return m_MergePane;
	}

	public PaymentPane getPaymentPane() {
		return m_PaymentPane;
	}

	public TokensPane getTokensPane() {
		return m_TokensPane;
	}

	public PricesPane getPricesPane() {
		return m_PricesPane;
	}

	public IncomingPane getIncomingPane() {
		return m_IncomingPane;
	}

	public ExpiredPane getExpiredPane() {
		return m_ExpiredPane;
	}

	public NewSafePane getNewSafePane() {
		return m_NewSafePane;
	}

	public RecoveryPane getRecoveryPane() {
		return m_RecoveryPane;
	}

	public CloseSafePane getCloseSafePane() {
		return m_CloseSafePane;
	}

	public JPanel getPendingTokensPane() {
		return m_PendingTokensPane;
	}

	/**
	 * Initiate communication to retrieve info on overall network.
	 */
	private void retrieveNetworkConfig() {
		// Sends a discovery GET for the wallet's publisher and blocks up to the plugin timeout. A
		// missing reply becomes a locally built error reply with code 504, so the OFS listener
		// always receives one packet per call.
		XMPPConnection conn = m_Plugin.getOFSConnection();
		VscState stateData = m_Plugin.getVscState();
		OFSMessage netDisco = new OFSMessage();
		netDisco.setType(IQ.Type.GET);
		netDisco.setFrom(conn.getUser());
		netDisco.setTo(conn.getServiceName());
		// The prefixed packet ID is what the filter below matches the reply on.
		netDisco.setPacketID("disco_" + stateData.getNextOFSid());
		netDisco.setOpcode("REQ_discover_net");
		netDisco.setVoucher_publisher(m_Plugin.getLoginSecrets()
				.getPublisher());
		PacketIDFilter pFilter = new PacketIDFilter(netDisco.getPacketID());
		// The collector is created before sending, so a fast reply cannot arrive unseen.
		PacketCollector repColl = conn.createPacketCollector(pFilter);
		conn.sendPacket(netDisco);
		stateData.setLastActivity(netDisco);
		/* Blocks for timeout seconds or until packet received */
		OFSMessage rep = null;
		IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
		// Cancelled whether or not a reply came, so the collector stops gathering packets.
		repColl.cancel();
		if (reply == null) {
			rep = new OFSMessage();
			rep.setOpcode("REP_network_details");
			rep.setPacketID(netDisco.getPacketID());
			rep.setType(IQ.Type.ERROR);
			/* Timeout! */
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		} else {
			rep = (OFSMessage) reply;
		}
		/* Process reply or timeout error */
		m_Plugin.getOFSListener().processPacket(rep);
	}

	/**
	 * Needs a logged-in state and an SDS connection, opening one if needed; either failure shows
	 * an error and returns false. Tokens are queried before vouchers. The wait cursor set for
	 * forceSync is not cleared in this method.
	 */
	public boolean querySafeContents(boolean forceSync) {
		VscState state = m_Plugin.getVscState();
		if (!state.isLoggedIn()) {
			/* How did you get here? */
			Log.error("Cannot list wallet contents while not logged in!");
			showError("cannot list wallet contents while not logged in");
			return false;
		}
		XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
		if (sdsConn == null) {
			sdsConn = m_Plugin.openSDS();
		}
		if (sdsConn == null) {
			Log.error("Cannot list wallet contents due to no SDS connection");
			showError("error accessing your wallet",
					"cannot obtain wallet contents due to no SDS connection",
					"please try again later");
			return false;
		}
		if (forceSync) {
			/* Set wait cursor on the home pane */
			m_HomePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		queryTokens(sdsConn, forceSync);
		queryVouchers(sdsConn, forceSync);
		return true;
	}

	/**
	 * A null connection is taken from the listener or newly opened; if that also fails the method
	 * returns without a message. In async mode the reply is left to the SDS listener's filter; in
	 * sync mode this call blocks and passes the reply, or a built timeout error, to the same
	 * listener.
	 */
	public void queryVouchers(XMPPConnection sdsConn, boolean forceSync) {
		/* Query list of vouchers */
		if (sdsConn == null) {
			sdsConn = m_Plugin.getSDSListener().getSDSConnection();
			if (sdsConn == null) {
				sdsConn = m_Plugin.openSDS();
				if (sdsConn == null) {
					return;
				}
			}
		}
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		VscState state = m_Plugin.getVscState();
		SDSMessage getVouchers = new SDSMessage();
		getVouchers.setType(IQ.Type.GET);
		getVouchers.setFrom(sdsConn.getUser());
		getVouchers.setTo(sdsConn.getServiceName());
		getVouchers.setPacketID("vlist_" + state.getNextSDSid());
		getVouchers.setOpcode("REQ_list_vouchers");
		String vIdx = new String(secrets.getVoucherIndex());
		/* authorize sync service to use reader cap as well */
		getVouchers.setFolder_index(vIdx);
		String rCap = new String(secrets.getVoucherReadCap());
		getVouchers.setReadcap(rCap);
		PacketIDFilter pFilter = new PacketIDFilter(getVouchers.getPacketID());
		PacketCollector repColl = null;
		// Exactly one of collector or listener filter is set up, chosen by forceSync, and always
		// before sending.
		if (forceSync) {
			repColl = sdsConn.createPacketCollector(pFilter);
		} else {
			m_Plugin.getSDSListener().addFilter(getVouchers.getPacketID(),
					pFilter);
		}
		sdsConn.sendPacket(getVouchers);
		state.setLastActivity(getVouchers);
		if (forceSync) {
			/* Blocks for timeout seconds or until packet received */
			SDSMessage rep = null;
			IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
			repColl.cancel();
			if (reply == null) {
				rep = new SDSMessage();
				rep.setOpcode("REP_voucher_list");
				// From and To are swapped so the built error reply is addressed as if the service
				// had sent it.
				rep.setFrom(getVouchers.getTo());
				rep.setTo(getVouchers.getFrom());
				rep.setPacketID(getVouchers.getPacketID());
				rep.setType(IQ.Type.ERROR);
				/* Timeout! */
				rep.setErrcode(504);
				rep.setErrmsg("timed out");
			} else {
				rep = (SDSMessage) reply;
			}
			/* Process reply or timeout error */
			m_Plugin.getSDSListener().processPacket(rep);
		}
	}

	/**
	 * Same flow as queryVouchers but for the token list, with its own ID prefix and reply opcode;
	 * querySafeContents calls it first.
	 */
	public void queryTokens(XMPPConnection sdsConn, boolean forceSync) {
		/* Query token stack awaiting payment */
		if (sdsConn == null) {
			sdsConn = m_Plugin.getSDSListener().getSDSConnection();
			if (sdsConn == null) {
				sdsConn = m_Plugin.openSDS();
				if (sdsConn == null) {
					return;
				}
			}
		}
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		VscState state = m_Plugin.getVscState();
		SDSMessage getTokens = new SDSMessage();
		getTokens.setType(IQ.Type.GET);
		getTokens.setFrom(sdsConn.getUser());
		getTokens.setTo(sdsConn.getServiceName());
		getTokens.setPacketID("tlist_" + state.getNextSDSid());
		getTokens.setOpcode("REQ_list_tokens");
		String vIdx = new String(secrets.getVoucherIndex());
		/* authorize sync service to use reader cap as well */
		getTokens.setFolder_index(vIdx);
		String rCap = new String(secrets.getVoucherReadCap());
		getTokens.setReadcap(rCap);
		PacketIDFilter pFilter = new PacketIDFilter(getTokens.getPacketID());
		PacketCollector repColl = null;
		if (forceSync) {
			repColl = sdsConn.createPacketCollector(pFilter);
		} else {
			m_Plugin.getSDSListener().addFilter(getTokens.getPacketID(),
					pFilter);
		}
		sdsConn.sendPacket(getTokens);
		state.setLastActivity(getTokens);
		if (forceSync) {
			/* Blocks for timeout seconds or until packet received */
			SDSMessage rep = null;
			IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
			repColl.cancel();
			if (reply == null) {
				rep = new SDSMessage();
				rep.setOpcode("REP_token_list");
				rep.setFrom(getTokens.getTo());
				rep.setTo(getTokens.getFrom());
				rep.setPacketID(getTokens.getPacketID());
				rep.setType(IQ.Type.ERROR);
				/* Timeout! */
				rep.setErrcode(504);
				rep.setErrmsg("timed out");
			} else {
				rep = (SDSMessage) reply;
			}
			/* Process reply or timeout error */
			m_Plugin.getSDSListener().processPacket(rep);
		}
	}

	/**
	 * Query DHT mailbox for records to process.
	 */
	public void queryDHTrecords(boolean noHKP) {
		// Always blocks up to the timeout and passes the reply, or a built timeout error, to the
		// DHT listener. noHKP is stored in m_PostponeHKP only after the login and connection
		// checks pass; those failures also clear the wait cursor.
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		VscState state = m_Plugin.getVscState();
		if (!state.isLoggedIn()) {
			/* How did you get here? */
			m_HomePane.setCursor(null);
			Log.error("Cannot list DHT records while not logged in!");
			showError("cannot list DHT records", "not logged in",
					"log in first");
			return;
		}
		XMPPConnection dhtConn = m_Plugin.getDHTListener().getDHTConnection();
		if (dhtConn == null) {
			dhtConn = m_Plugin.openDHT();
		}
		if (dhtConn == null) {
			m_HomePane.setCursor(null);
			Log.error("Cannot list DHT records due to no DHT connection");
			showError("cannot list DHT records", "no DHT connection");
			return;
		}
		m_PostponeHKP = noHKP;
		DHTMessage getRecs = new DHTMessage();
		getRecs.setType(IQ.Type.GET);
		getRecs.setFrom(dhtConn.getUser());
		getRecs.setTo(dhtConn.getServiceName());
		getRecs.setPacketID("get_" + state.getNextDHTid());
		getRecs.setOpcode("REQ_get_records");
		/* Digest the current wallet_id as recipient and add to packet */
		MessageDigest md = null;
		try {
			// The recipient hash is the Base64 form of the SHA-1 digest of the wallet ID's bytes,
			// which use the platform default charset.
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException nsae) {
			Log.error("Can't build SHA-1 hash", nsae);
		}
		md.update(secrets.getVSnumber().getBytes());
		String hashKey = StringUtils.encodeBase64(md.digest(), false);
		getRecs.setRecipient_hash(hashKey);
		/* Add hash for secret of mark capability */
		getRecs.setSecret_hash(new String(secrets.getDHTMarkHash()));
		PacketIDFilter pFilter = new PacketIDFilter(getRecs.getPacketID());
		// Registered before sending, so the reply cannot be missed.
		PacketCollector repColl = dhtConn.createPacketCollector(pFilter);
		dhtConn.sendPacket(getRecs);
		state.setLastActivity(getRecs);
		/* Blocks for timeout seconds or until packet received */
		DHTMessage rep = null;
		IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
		repColl.cancel();
		if (reply == null) {
			rep = new DHTMessage();
			rep.setOpcode("REP_records");
			rep.setFrom(getRecs.getTo());
			rep.setTo(getRecs.getFrom());
			rep.setPacketID(getRecs.getPacketID());
			rep.setType(IQ.Type.ERROR);
			/* Timeout! */
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		} else {
			rep = (DHTMessage) reply;
		}
		/* Process reply or timeout error */
		m_Plugin.getDHTListener().processPacket(rep);
	}

	/**
	 * Tell DHT service to mark indicated record as received/processed.
	 */
	public void markReadOnDHT(Integer recId, boolean goMain) {
		// Does not wait: the reply is left to the DHT listener's filter. goMain is stored before
		// the connection check, so m_GoMainOnMark stays set even when no connection can be opened
		// and the method returns.
		if (recId == null) {
			Log.error("Null DHT record specified for marking");
			return;
		}
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		VscState state = m_Plugin.getVscState();
		if (!state.isLoggedIn()) {
			/* How did you get here? */
			Log.error("Cannot mark DHT records while not logged in!");
			showError("cannot mark DHT records", "not logged in",
					"log in first");
			return;
		}
		m_GoMainOnMark = goMain;
		DHTListener dhtl = m_Plugin.getDHTListener();
		XMPPConnection dhtConn = dhtl.getDHTConnection();
		if (dhtConn == null) {
			dhtConn = m_Plugin.openDHT();
		}
		if (dhtConn == null) {
			Log.error("Cannot mark DHT records due to no DHT connection");
			showError("cannot mark DHT records", "no DHT connection");
			return;
		}
		DHTMessage markRec = new DHTMessage();
		// SET, unlike the GET used by the list queries, because the request asks the service to
		// change record state.
		markRec.setType(IQ.Type.SET);
		markRec.setFrom(dhtConn.getUser());
		markRec.setTo(dhtConn.getServiceName());
		markRec.setPacketID("mark_" + state.getNextDHTid());
		markRec.setOpcode("REQ_mark_records");
		markRec.markRecord(recId);
		/* Digest the current wallet_id as recipient and add to packet */
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException nsae) {
			Log.error("Can't build SHA-1 hash", nsae);
		}
		md.update(secrets.getVSnumber().getBytes());
		String hashKey = StringUtils.encodeBase64(md.digest(), false);
		markRec.setRecipient_hash(hashKey);
		/* Add hash for secret of mark capability */
		markRec.setSecret_hash(new String(secrets.getDHTMarkHash()));
		PacketIDFilter pFilter = new PacketIDFilter(markRec.getPacketID());
		m_Plugin.getDHTListener().addFilter(markRec.getPacketID(), pFilter);
		// Recorded with the listener before sending, so the request is known there before any
		// reply can arrive.
		dhtl.recordMarkReq(markRec);
		dhtConn.sendPacket(markRec);
		state.setLastActivity(markRec);
	}

	/**
	 * Deallocate all panels in the workspace, e.g. when
	 * closing Spark even though this tab is still in use.
	 */
	@Override
	public void deallocatePanes() {
		// Each pane field below is emptied and set to null, so the getters and getWorkPane return
		// null until a later state rebuilds the panes.
		if (m_LoginPane != null) {
			m_LoginPane.removeAll();
			m_LoginPane = null;
		}
		if (m_NewSafePane != null) {
			m_NewSafePane.removeAll();
			m_NewSafePane = null;
		}
		if (m_RecoveryPane != null) {
			m_RecoveryPane.removeAll();
			m_RecoveryPane = null;
		}
		if (m_CloseSafePane != null) {
			m_CloseSafePane.removeAll();
			m_CloseSafePane = null;
		}
		if (m_HomePane != null) {
			m_HomePane.removeAll();
			m_HomePane = null;
		}
		if (m_HousekeepingPane != null) {
			m_HousekeepingPane.removeAll();
			m_HousekeepingPane = null;
		}
		if (m_UnclaimedPane != null) {
			m_UnclaimedPane.removeAll();
			m_UnclaimedPane = null;
		}
		if (m_NewReceiptPane != null) {
			m_NewReceiptPane.removeAll();
			m_NewReceiptPane = null;
		}
		if (m_MenuPane != null) {
			m_MenuPane.removeAll();
			m_MenuPane = null;
		}
		if (m_ReceiptsPane != null) {
			m_ReceiptsPane.removeAll();
			m_ReceiptsPane = null;
		}
		if (m_ConfirmPane != null) {
			m_ConfirmPane.removeAll();
			m_ConfirmPane = null;
		}
		if (m_ValidatePane != null) {
			m_ValidatePane.removeAll();
			m_ValidatePane = null;
		}
		if (m_SplitPane != null) {
			m_SplitPane.removeAll();
			m_SplitPane = null;
		}
		if (m_MergePane != null) {
			m_MergePane.removeAll();
			m_MergePane = null;
		}
		if (m_PaymentPane != null) {
			m_PaymentPane.removeAll();
			m_PaymentPane = null;
		}
		if (m_TokensPane != null) {
			m_TokensPane.removeAll();
			m_TokensPane = null;
		}
		if (m_PricesPane != null) {
			m_PricesPane.removeAll();
			m_PricesPane = null;
		}
		if (m_ExpiredPane != null) {
			m_ExpiredPane.removeAll();
			m_ExpiredPane = null;
		}
		if (m_IncomingPane != null) {
			m_IncomingPane.removeAll();
			m_IncomingPane = null;
		}
	}
}
