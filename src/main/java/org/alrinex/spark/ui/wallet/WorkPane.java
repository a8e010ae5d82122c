package org.alrinex.spark.ui.wallet;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.VoucherTableModel;

/**
 * Base panel for the wallet work screens: title bar, value header,
 * scrollable work area and button row.
 */
public abstract class WorkPane extends JPanel implements ActionListener {

	protected final Cursor M_WaitCursor = Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR );

	private final int M_WpWidth = 485;

	protected WalletClient m_Plugin;
	protected WTabManager m_TabManager;
	protected HomePane m_ParentHome;

	protected JPanel m_WorkBar;			// Menu header bar
	private JPanel m_WorkPane;			// Main pane container
	protected GridBagConstraints m_GBC;
	private GridBagLayout m_GBLayout;

	protected JPanel m_HeadingPane;
	// Put the main workArea in a scroll pane in case to much stuff comes up
	protected JScrollPane m_WorkArea;
	private JLabel m_ScreenTitle;
	private JPanel m_ScreenLabel;
	protected String m_UserInstructs;
	protected JLabel m_TokenCost;
	protected JLabel m_TokenCount;
	protected JPanel m_ButtonPane;
	protected JComboBox<String> m_IssuerSel;	// Issuer selections

	// button for the screen bar
	protected JButton m_MainButton;
	// To make a border around the heading Components
	protected EmptyBorder m_InsetBorder;

	/**
	 * Constructor
	 * @param plugin
	 */
	public WorkPane(WalletClient plugin, HomePane home, WTabManager manager) {
		m_Plugin = plugin;
		m_ParentHome = home;
		m_TabManager = manager;
		// Now all the UI
		m_WorkBar = m_ParentHome.getMenuBar();
		m_IssuerSel = new JComboBox<String>();
		setLayout ( new GridLayout() );		// Mainpanel with GridLayout and add JPanels as necessary
		setOpaque( true );
		// All objects have a name and an action
		AbstractAction goMain =  new AbstractAction( "Back to Overview" ) {
			public void actionPerformed( ActionEvent actionEvent ) {
				WTabManager tm = m_Plugin.getWalletTabManager();
				// The back button asks the tab manager for transition 28 and runs it right away.
				tm.queueTransition(new Integer(WTabManager.M_GO_MAIN_MENU));
				tm.makeTransition();
			}
		};
		m_MainButton = new JButton( goMain );
		m_MainButton.setToolTipText("Return to the main menu");
		m_MainButton.setFont( m_Plugin.M_ButtonFont );

		m_WorkPane = new JPanel();
		m_InsetBorder = new EmptyBorder(4,8,4,8);
		m_WorkPane.setPreferredSize( new Dimension(M_WpWidth, 350) );
		m_GBLayout = new GridBagLayout(); 
		m_WorkPane.setLayout( m_GBLayout );
		m_GBC = new GridBagConstraints();
		m_GBC.gridwidth = GridBagConstraints.REMAINDER;
		m_GBC.anchor = GridBagConstraints.CENTER;
		m_GBC.fill = GridBagConstraints.NONE;
		//  This hold the main prompt line
		m_ScreenTitle = new JLabel( "Default WorkPane" );
		m_ScreenTitle.setFont( m_ParentHome.M_HeaderFont );
		// Token cost label
		m_TokenCost = new JLabel( "No tokens required" );
		m_TokenCost.setHorizontalAlignment( SwingConstants.LEADING );
		m_TokenCost.setFont( m_ParentHome.M_HeaderFont );
		// Hook into token list so we know we have enough to spend
		TokenTableModel ttm = m_ParentHome.getTokenModel();
		VoucherTableModel vtm = m_ParentHome.getVoucherModel();
		// The count depends on the issuer selected when the pane is created; buildValueHeader and
		// buildScreenLabel update it later.
		String tokCnt = " (" + ttm.getAvailableCount( vtm.getSelectedIssuer() ) + ")";
		m_TokenCount = new JLabel( tokCnt );
		m_TokenCount.setFont( m_ParentHome.M_HeaderFont );
		m_TokenCount.setHorizontalAlignment( SwingConstants.TRAILING );
		
		m_ScreenLabel = new JPanel();
		// BoxLayout gives you a Horizontal or a Vertical layout 'X_AXIS'
		m_ScreenLabel.setLayout( new BoxLayout(m_ScreenLabel, BoxLayout.X_AXIS) );
		m_ScreenLabel.setPreferredSize( new Dimension(M_WpWidth,23) );
		m_ScreenLabel.setBackground( m_ParentHome.M_TitleBackgroundColor );
		EmptyBorder margin = new EmptyBorder(0, 4, 0, 4);
		m_ScreenLabel.setBorder( margin );
		m_ScreenLabel.setVisible( true );

		// 2nd Big horizontal container pane
		m_HeadingPane = new JPanel();
		m_HeadingPane.setPreferredSize( new Dimension(M_WpWidth,20) );
		m_HeadingPane.setBackground( m_ParentHome.M_TitleBackgroundColor );
		m_HeadingPane.setBorder( margin );
		m_WorkArea = new JScrollPane();		// The selected or active main work of this pane
		m_WorkArea.setPreferredSize( new Dimension(M_WpWidth,260) );
		m_WorkArea.setOpaque( true );
		// The footer buttons
		m_ButtonPane = new JPanel();
		// Pos of modes need to be left & right, so use Xaxis BoxLayout
		m_ButtonPane.setLayout( new BoxLayout(m_ButtonPane, BoxLayout.X_AXIS) );
		m_ButtonPane.setPreferredSize( new Dimension(M_WpWidth,25) );
		
		// Seven rows: title, spacer, headings, spacer, work area, spacer, buttons
		m_GBC.gridheight = 7;
		m_WorkPane.add( m_ScreenLabel , m_GBC );
		m_WorkPane.add( Box.createVerticalStrut(3), m_GBC );
		m_WorkPane.add( m_HeadingPane , m_GBC );
		m_WorkPane.add( Box.createVerticalStrut(5), m_GBC );
		m_WorkPane.add( m_WorkArea , m_GBC );
		m_WorkPane.add( Box.createVerticalStrut(5), m_GBC );
		m_WorkPane.add( m_ButtonPane , m_GBC );
		
		//  Finally add the anchorpane
		add( m_WorkPane );
	}

	/**
	 * Prepares the screen for display
	 */
	abstract void prepDisplay();
	

	/**
	 * select header is created from voucherTableModel
	 */
	protected void buildValueHeader() {
		// Collect the top header selection list
		TreeSet<String> issuers = new TreeSet<String>();		// List of issuers
		VoucherTableModel vtm = m_ParentHome.getVoucherModel();
		Hashtable<XMLVoucher, String> vouchList = vtm.getVoucherList();
		String currIssuer = vtm.getSelectedIssuer();
		for ( XMLVoucher vouch : vouchList.keySet() ) {
			String iss = vouch.getIssuer();
			issuers.add( iss );
		}	
		// Now we have a list of issuers, ensure the selected one is set.
		if ( issuers.isEmpty() ) 
			issuers.add("-none-");
		// Inject into JCombo box .. 
		m_IssuerSel = new JComboBox<String>( new Vector<String>(issuers)  );
		// If currently set issuer is missing from list then set the first entry
		int idx = 0;
		int sel = 0;
		for (String iss : issuers ) {
			if ( iss.equals( vtm.getSelectedIssuer() ) ) {
				sel = idx;
				break;
			}
			idx++;
		}
		m_IssuerSel.setSelectedIndex( sel );

		
		// Get the selected issuer
		String iss = (String) m_IssuerSel.getSelectedItem();
		if ( ! iss.equals("-none-") ) {
			// If currently selected is not set, set it to 1st selected.
			// This makes sure we have an issuer to work with
			if ( currIssuer.isEmpty() || currIssuer.equals("-none-") ) {
				vtm.selectIssuer(iss);
			}
			
			// Fix table & model headings
			vtm.setEquivHeader( m_Plugin.getUserPreferences().getValueCurrency() );
	
			// Fix table column widths
			JTable vouchTab = m_ParentHome.getVoucherTable();
			m_ParentHome.configTableColumns( vouchTab );
		}
	
		m_IssuerSel.addActionListener( this );
		m_IssuerSel.setToolTipText( "Select voucher/token Issuer" );
		m_IssuerSel.setFont( m_ParentHome.M_HeaderFont );
			
		m_HeadingPane.removeAll();
		m_HeadingPane.setLayout(new BoxLayout(m_HeadingPane, BoxLayout.X_AXIS) );
		m_HeadingPane.add( m_IssuerSel );

		double vTot = vtm.getVoucherSum();
		XMLVoucher vouch = vtm.getFirstVoucher();
		// lookUnits are the units used for price lookups
		String dispUnits = "GAU";
		String asset = "GOLD";
		String lookUnits = dispUnits;
		
		if ( vouch != null ) {
			asset = vouch.getAsset();
			dispUnits = XMLVoucher.getDisplayUnits(asset);
			lookUnits = VPAssetConfig.getPriceLookupUnits(asset, vouch.getUnits());
		}
		// NumberFormat.getInstance is locale-dependent, and this cast assumes the locale returns a
		// DecimalFormat.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		df.setMaximumFractionDigits(4);
		df.setMinimumFractionDigits(4);
		// A grouping size of zero turns off thousands separators, so 1234.5 shows as 1234.5000.
		df.setGroupingSize(0);
		
		// Asset Value
		String val = "Balance: " + df.format(vTot) + " " + dispUnits;
		JLabel valFld = new JLabel(val);
		valFld.setFont( m_ParentHome.M_HeaderFont );
		valFld.setBorder( m_InsetBorder );
		m_HeadingPane.add( valFld );
		
		String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
		AssetPriceCache apc = m_Plugin.getPricingModule();
		// If there is no price, show the value in the asset's own units
		Double assetPrice = apc.getRelativePrice(lookUnits, prefCurrency);
		// With no price for the pair, a rate of 1 and the asset's own display units are used; for
		// example a balance of 2.5 shows as "( 2.50 GAU )" instead of a converted value.
		if ( assetPrice == null ) {
			// Set it to straight 1 for same asset
			assetPrice = new Double(1);
			prefCurrency = dispUnits;
		}
		
		// The same formatter is reused with two decimals for the currency amount, so this step has
		// to come after the balance label is built.
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		val = "( " + df.format( vTot * assetPrice.doubleValue() ) + " " + prefCurrency + " )";
		JLabel equivFld = new JLabel(val);
		equivFld.setHorizontalAlignment(SwingConstants.TRAILING);
		equivFld.setFont( new Font(Font.SANS_SERIF, Font.ITALIC, 14) );
		equivFld.setBorder( m_InsetBorder );
		m_HeadingPane.add( equivFld );
		m_HeadingPane.add( Box.createHorizontalStrut(150) );
		
		// Update the number of tokens available
		TokenTableModel ttm = m_ParentHome.getTokenModel();
		m_TokenCount.setText( " (" + ttm.getAvailableCount( vtm.getSelectedIssuer() ) + ")" );

		m_HeadingPane.revalidate();
		m_HeadingPane.repaint();
	}
	
	/**
	 * builds info about the screen
	 * Tip btn build & user instructions
	 * @param screenLabel
	 */
	protected void buildScreenLabel(String screenLabel) {
		if ( screenLabel == null ) {
			Log.error( "Null screen label" );
			return;
		}
		m_ScreenTitle.setText( screenLabel );
		
		// The voucher table model for the selected issuer
		VoucherTableModel vtm = m_ParentHome.getVoucherModel();
		// The token table model for number of tokens left
		TokenTableModel ttm = m_ParentHome.getTokenModel();
		m_TokenCount.setText( " (" + ttm.getAvailableCount( vtm.getSelectedIssuer() ) + ")" );

		StringBuilder instTip = new StringBuilder(512);
		// Wrapping the instructions in a fixed-width HTML table makes the tooltip wrap at 300
		// pixels, and lets the instructions contain HTML such as line breaks.
		instTip.append( "<html><table border=\"0\" width=\"300\"><tr><td>" );
		instTip.append( m_UserInstructs );
		instTip.append( "</td></tr></table></html>" );
		// The info icon belongs to the tab manager and is shared by every pane, so each screen
		// resets its tooltip here and moves the icon into its own label.
		m_TabManager.M_InfoIcon.setToolTipText( instTip.toString() );

		// There are two: a label with tip & a label with tokens needed
		JPanel part1 = new JPanel(new FlowLayout(FlowLayout.LEADING) );
		part1.setOpaque( false );
		EmptyBorder eb = new EmptyBorder(0, 0, 4, 0);
		part1.setBorder( eb );
		m_ScreenLabel.removeAll();
		part1.add( m_ScreenTitle );
		part1.add( Box.createHorizontalStrut(5));
		part1.add( m_TabManager.M_InfoIcon );
		m_ScreenLabel.add( part1 );

		JPanel part2 = new JPanel(new FlowLayout(FlowLayout.TRAILING) );
		part2.setOpaque( false );
		part2.setBorder( eb );
		part2.add( m_TokenCost );
		part2.add( Box.createHorizontalStrut(5));
		part2.add( m_TokenCount );
		m_ScreenLabel.add( part2 );
	}
	
	/**
	 * utility method to enable/disable all buttons
	 * @param enabled
	 */
	protected void setButtonState( boolean enabled ) {
		// setup the button with enabled state
		Component[] buttons = m_ButtonPane.getComponents();
		for (int i=0; i<buttons.length; i++ )
			buttons[i].setEnabled( enabled );
	}


	/**
	 * Handles issuer selector changes: selects the issuer and rebuilds the header
	 */
	public void actionPerformed(ActionEvent ae) {
		// Sync the vtm selected issuer
		VoucherTableModel vtm = m_ParentHome.getVoucherModel();
		String iss = (String) m_IssuerSel.getSelectedItem();
		
		// The placeholder entry only stands for "no issuers", so it never becomes the selected
		// issuer; the header is rebuilt in either case.
		if ( ! iss.equals("-none-") ) {
			vtm.selectIssuer( iss );
		}
		// And update the header info
		buildValueHeader();
	}
	
	/**
	 * Convenience wrapper for tab manager error display
	 * @param errMsg
	 */
	protected void showError( String errMsg ) {
		// this is the busy cursor in dodgy cases
		m_ParentHome.setCursor( null );
		m_Plugin.getWalletTabManager().showError( errMsg );
	}

	protected void showError( String errMsg, String cause ) {
		// this is the busy cursor in dodgy cases
		m_ParentHome.setCursor( null );
		m_Plugin.getWalletTabManager().showError( errMsg, cause );
	}

	protected void showError( String errMsg, String cause, String action ) {
		// this is the busy cursor in dodgy cases
		m_ParentHome.setCursor( null );
		m_Plugin.getWalletTabManager().showError( errMsg, cause, action );
	}
}
