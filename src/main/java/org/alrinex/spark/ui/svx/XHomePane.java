package org.alrinex.spark.ui.svx;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.OffColRenderer;
import org.alrinex.spark.ui.OfferRenderer;
import org.alrinex.spark.ui.OfferSelector;
import org.alrinex.spark.ui.OfferTableModel;
import org.alrinex.spark.ui.wallet.HomePane;

/**
 * Class which holds the components of the XHome Tab
 */
public final class XHomePane
	extends JPanel
	{
	/**
	 * One tooltip per model column, indexed by model index in the header tooltip lookup; its
	 * length must match the offer table's column count.
	 */
	protected final String[] M_OfferTooltips = { "Click on a radio button to select an offer",
		"The unique ID of the offer at the SVX", 
		"The asset type offered",
		"The quantity offered",
		"The list of assets accepted in trade",
		"The ratio of Offered to Wanted demanded",
		"The status of the offer",
		"The expiration date of the offer" };

	private WalletClient m_Plugin;
	private XTabManager m_TabManager;	//the TabManager/control point for the plugin
	
	private String m_TitlebarText;  	//text that appears in the Titlebox around the HomePane
	private JPanel m_WorkPane;			//visible main workspace
	private JToolBar m_MenuToolbar;  	//menu toolbar; contains buttons for each menu like Home, Trade, etc...
	private JPanel m_WorkBar;   		//JPanel containing toolbar
	private JPanel m_HomePane;			//workspace holding the workbar & workspace
	private JScrollPane m_ScrollPane;	//scroller
	private HomePane m_WalletHome;		//pointer to automagic Wallet Home Pane
	
	private OfferTableModel m_OffersModel;  //table model for offers; unique to m_Offerstable
	private JTable m_OffersTable;  			//user offers
	public final Font M_TableFont;          //font used in table display
	
	private AbstractAction m_HomeAction, m_OffersAction, m_BuyAction, 
						   m_SellAction, m_TradeAction, m_SearchAction;
	/*structure to hold all of the configuration data from the server, keyed by asset name */
	private Hashtable<String, SVXAsset> m_SVXAssetConfig; //fill w/server response during config

	/**
	 * Constructor for XHomePane
	 * @param plugin Plugin object
	 * @param mgr XTabManager object
	 */
	public XHomePane( WalletClient plugin, XTabManager mgr ) {
		super();
		m_Plugin = plugin;
		m_TabManager = mgr;
		// The Wallet home pane is fetched through the wallet tab manager, which must already exist
		// when this pane is built.
		m_WalletHome = m_Plugin.getWalletTabManager().getHomePane(); //yippee automagic Wallet
		m_SVXAssetConfig = new Hashtable<String, SVXAsset>();
		
		//start building homepane w/some initial values
		this.setLayout( new GridLayout() );
		
		M_TableFont = new Font( "SansSerif", Font.PLAIN, 13 );
		// The table model starts empty and is filled later; the table must be created after the
		// model because its renderers and editor hold the model.
		m_OffersModel = new OfferTableModel( new ArrayList<>(), m_Plugin );
		m_OffersTable = mkNewOffersTable();
		
		m_WorkBar = new JPanel();
		m_WorkBar.setLayout( new BoxLayout( m_WorkBar, BoxLayout.X_AXIS ) );
		m_WorkBar.setBorder( null );
		// The bar stays hidden while its contents are assembled and is shown only once the toolbar
		// has been added.
		m_WorkBar.setVisible( false );
		m_WorkBar.setPreferredSize( new Dimension( 485, 25 ) ); //tweak to display WalletHome buttons
		
		// The actions must exist before the toolbar buttons are created from them below.
		setHomeAction(); //prep the menu buttons
		setOffersAction();
		setBuyAction();
		setSellAction();
		setTradeAction();
		setSearchAction();
		
		//prep the buttons
		final Font buttonFont = new Font( "SansSerif", Font.BOLD, 13 );
		m_MenuToolbar = new JToolBar( SwingConstants.HORIZONTAL );
		final Dimension sepSz = new Dimension( 20, 30 );
		m_MenuToolbar.setFloatable( false );
		m_MenuToolbar.setRollover( true );
		m_MenuToolbar.setBorderPainted( false );
		m_MenuToolbar.setOpaque( true );
		 
		JButton goHome = m_MenuToolbar.add( m_HomeAction );
		goHome.setToolTipText( "Return to SVX Homepage" );
		goHome.setFont( buttonFont );
		goHome.setRolloverEnabled( true );
		m_MenuToolbar.addSeparator( sepSz );
		
		JButton offers = m_MenuToolbar.add( m_OffersAction );
		offers.setToolTipText( "View your open trade offers" );
		offers.setFont( buttonFont );
		offers.setRolloverEnabled( true );
		m_MenuToolbar.addSeparator( sepSz );
		
		JButton buy = m_MenuToolbar.add( m_BuyAction );
		buy.setToolTipText( "Purchase vouchers from the SVX using an external currency" );
		buy.setFont( buttonFont );
		buy.setRolloverEnabled( true );
		m_MenuToolbar.addSeparator( sepSz );
		
		JButton sell = m_MenuToolbar.add( m_SellAction );
		sell.setToolTipText( "Sell vouchers to the SVX for external currency" );
		sell.setFont( buttonFont );
		sell.setRolloverEnabled( true );
		m_MenuToolbar.addSeparator( sepSz );
		
		JButton trade = m_MenuToolbar.add( m_TradeAction );
		trade.setToolTipText( "Trade between voucher asset types with other users" );
		trade.setFont( buttonFont );
		trade.setRolloverEnabled( true );
		m_MenuToolbar.addSeparator( sepSz );
		
		JButton search = m_MenuToolbar.add( m_SearchAction );
		search.setToolTipText( "Search open user trade offers" );
		search.setFont( buttonFont );
		search.setRolloverEnabled( true );
		// A trailing 50px strut follows the last button in place of a separator.
		m_MenuToolbar.add( Box.createHorizontalStrut(50) );
		
		//add toolbar & display MenuBar
		m_WorkBar.removeAll();
		m_WorkBar.add( Box.createHorizontalGlue() );
		m_WorkBar.add( m_MenuToolbar );
		m_WorkBar.add( Box.createHorizontalGlue() );
		m_WorkBar.setVisible( true );
		
		//build WorkPane and display default
		m_WorkPane = new JPanel();
		m_WorkPane.setLayout( new GridLayout() );
		
    	// buildHomePane adds m_WorkBar and m_WorkPane, so both must be created before this call.
    	buildHomePane();
    	
    	m_ScrollPane = new JScrollPane(m_HomePane);
    	m_ScrollPane.setBorder(null);
    	add(m_ScrollPane);
		
		}//end constructor
	
	//describes the static layout of the top part of homepane
	private void buildHomePane() 
	{
        final GridBagLayout gbl = new GridBagLayout();
        m_HomePane = new JPanel( gbl );
		
		//build GridBagConstraint for WorkPane
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weighty = 1.0;
	    gbc.gridwidth = GridBagConstraints.REMAINDER;
	    // REMAINDER stacks the glue, menu bar, work pane and glue vertically; the glue above and
	    // below with weighty 1.0 centres the middle rows vertically.
	    gbc.gridheight = 4;
	    gbc.anchor = GridBagConstraints.CENTER;
	    gbc.fill = GridBagConstraints.NONE;
	
	    //add in the components
	    m_HomePane.add( Box.createVerticalGlue(), gbc );
	    m_HomePane.add( m_WorkBar, gbc );
	    m_HomePane.add( m_WorkPane, gbc );
	    m_HomePane.add( Box.createVerticalGlue(), gbc );	
	
	    m_HomePane.setBorder( null );
	    return;
		}//end method
	
	/**
	 * Updates HomePane titlebar text to allow for changed secrets or VSn#
	 */
	public void updateTitleText() {
		//add the VSn, lookup PIN/VSn may change
		m_TitlebarText = "Wallet ID: " + m_Plugin.getLoginSecrets().getVSnumber() + " ";
		this.setBorder( BorderFactory.createTitledBorder( m_TitlebarText ) );
		this.revalidate();
		}//end method
	
	/**
	 * Accessor method to retrieve current WorkPane
	 * @return pointer to subclass of WorkPane in main WorkPane display
	 */
	public WorkPane getWorkPane() {
		// Returns null when no pane has been set, and also when the panel is empty after the error
		// is logged. The cast fails if the first child is not a WorkPane.
		if( m_WorkPane==null ) return null;
		
		Component comp = null;
		try {
			comp = m_WorkPane.getComponent( 0 );
			}
		catch( ArrayIndexOutOfBoundsException aioobe ) {
			Log.error( "Missing WorkPane subclass in enclosing JPanel!", aioobe );
			}
		
		return (WorkPane)comp; 
		}
	
	/**
	 * Accessor method to retrieve menubar, in case another workspace wants to 
	 * insert its buttons, etc... 
	 * @return pointer to the menubar panel, complete w/all menu items
	 */
	public JPanel getMenuBar() {
		return m_WorkBar;
		}
	
	/**
	 * Accessor method to retrieve WalletHome of Spark Wallet
	 * @return pointer to general Wallet HomePane object 
	 */
	public HomePane getWalletHome() {
		return m_WalletHome;
		}
	
	/**
	 * Setter method to display new content in the WorkPane
	 * @param workPane the WorkPane object to display
	 */
	public void setWorkPane( WorkPane workPane ) {
		// A null argument keeps the current content but still relays out and refreshes the scroll
		// viewport.
		if( workPane != null ) 
			{
			m_WorkPane.removeAll(); //remove old content first
			m_WorkPane.add( workPane );
			}
		// Resetting the viewport view makes the scroll pane pick up the new preferred size of the
		// home pane.
		m_HomePane.revalidate();
		m_ScrollPane.setViewportView(m_HomePane);
		return;
		}
	
	/**
	 * Setter method to load the WalletHome HomePane
	 * @param walletHome default Wallet Home screen
	 */
	public void setWalletHome( HomePane walletHome ) {
		if( walletHome != null ) 
			m_WalletHome = walletHome;
		return;
		}
	
	/**
	 * Records the SVX asset configuration from a REP_config server reply and
	 * updates the menu controls with it
	 * @param svxConf the configuration reply block
	 */
	public void recordConfig( SVXBlock svxConf ) {
		// The old configuration is cleared even when the reply is null or has another opcode. In
		// that case the map stays empty and the menu controls are not updated.
		m_SVXAssetConfig.clear();
		if( svxConf != null && svxConf.getOpcode().equals( "REP_config" ) ) {
			//assets tradeable between users
			ArrayList<SVXBlock.TradeAsset> tradeable = svxConf.getTradeAssets();
			for( SVXBlock.TradeAsset trAsset : tradeable ) {
				// The three asset lists can name the same asset; entries are merged by name so one
				// SVXAsset holds its trade, sale and purchase settings together.
				SVXAsset asset = m_SVXAssetConfig.get( trAsset.m_AssetName );
				if( asset == null ) {
					asset = new SVXAsset( trAsset.m_AssetName );
					m_SVXAssetConfig.put( trAsset.m_AssetName, asset );
					}
				asset.m_MinExchange = trAsset.m_MinTrade;
				asset.m_ExchangeCommission = trAsset.m_Commission;
				}
			
			//assets the SVX will buy
			ArrayList<SVXBlock.SaleAsset> saleable = svxConf.getSaleAssets();
			for( SVXBlock.SaleAsset saleAsset : saleable ) {
				SVXAsset asset = m_SVXAssetConfig.get( saleAsset.m_AssetName );
				if( asset == null ) {
					asset = new SVXAsset( saleAsset.m_AssetName );
					m_SVXAssetConfig.put( saleAsset.m_AssetName, asset );
					}
				asset.m_MinSale = saleAsset.m_MinTrade;
				asset.m_SaleCurrencies = saleAsset.m_Currencies;
				asset.m_SaleCommission = saleAsset.m_Commission;
				}
			
			//assets the SVX will sell
			ArrayList<SVXBlock.PurchAsset> purchaseable = svxConf.getPurchAssets();
			for( SVXBlock.PurchAsset purchAsset : purchaseable ) {
				SVXAsset asset = m_SVXAssetConfig.get( purchAsset.m_AssetName );
				if( asset == null ) {
					asset = new SVXAsset( purchAsset.m_AssetName );
					m_SVXAssetConfig.put( purchAsset.m_AssetName, asset );
					}
				asset.m_MinPurchase = purchAsset.m_MinTrade;
				asset.m_PurchCurrencies = purchAsset.m_Currencies;
				asset.m_PurchCommission = purchAsset.m_Commission;
				}
			
			XMenuPane xmp = m_TabManager.getMenuPane();
			// The menu pane receives the live map, not a copy, so later calls to this method
			// change what it sees.
			xmp.updateControls( m_SVXAssetConfig );
			return;
			}
		}//end method
	
	/**
	 * Method to set up the AbstractAction for the Home button
	 */
	private void setHomeAction() {
		m_HomeAction = new AbstractAction( "Home" ) {
			@Override
			public void actionPerformed( ActionEvent ae ) {
				// The number is the transition code passed to the tab manager; each menu action
				// queues its own code and then runs it at once.
				m_TabManager.queueTransition( new Integer( 3 ) );
				m_TabManager.makeTransition();
				}
			};
		return;	
		}//end method
	
	/**
	 * Method to set up the AbstractAction for the Offers button
	 */
	private void setOffersAction() 
		{
		m_OffersAction = new AbstractAction( "My Offers" ) 
			{
			@Override
			public void actionPerformed( ActionEvent ae ) 
				{
				m_TabManager.queueTransition( new Integer( 6 ) );
				m_TabManager.makeTransition();
				return;
				}
			};
			return;	
		}//end method
	
	/**
	 * Method to set up the AbstractAction for the buy button
	 */
	private void setBuyAction() {
		m_BuyAction = new AbstractAction( "Buy" ) {
			@Override
			public void actionPerformed( ActionEvent ae ) {
				m_TabManager.queueTransition( new Integer( 7 ) );
				m_TabManager.makeTransition();
				}
			};
		return;	
		}//end method
	
	/**
	 * Method to set up the AbstractAction for the sell button
	 */
	private void setSellAction() {
		m_SellAction = new AbstractAction( "Sell" ) {
			@Override
			public void actionPerformed( ActionEvent ae ) {
				m_TabManager.queueTransition( new Integer( 8 ) );
				m_TabManager.makeTransition();
				}
			};
		return;	
		}//end method
	
	/**
	 * Method to set up the AbstractAction for the trade button
	 */
	private void setTradeAction() {
		m_TradeAction = new AbstractAction( "Trade" ) {
			@Override
			public void actionPerformed( ActionEvent ae ) {
				m_TabManager.queueTransition( new Integer( 9 ) );
				m_TabManager.makeTransition();
				}
			};
		}
	
	/**
	 * Method to set up the AbstractAction for the Search button
	 */
	private void setSearchAction() {
		m_SearchAction = new AbstractAction( "Search" ) {
			@Override
			public void actionPerformed( ActionEvent ae ) {
				// Merged offers from an earlier search are cleared so a new search starts empty.
				m_OffersModel.mergeOffers( null ); //reset merged offers before searching
				m_TabManager.queueTransition( new Integer( 10 ) );
				m_TabManager.makeTransition();
				}
			};
		return;	
		}//end method		
		
	/**
	 * Accessor method for (Q)SVX configuration hashtable
	 * @return the hashtable configuration data downloaded from server
	 */
	public Hashtable<String, SVXAsset> getSVXConfig() { return m_SVXAssetConfig; }
	
	/**
	 * Returns a pointer to the Table visible on the HomePane
	 * @return JTable being displayed with offer data/status
	 */
	public JTable getOfferTable() {
		return m_OffersTable;
		}
	
	/**
	 * Returns a pointer to the TableModel backing the Offer Table
	 * @return the OfferTableModel holding offer data/status
	 */
	public OfferTableModel getOfferModel() {
		return m_OffersModel;
		}
	
	private JTable mkNewOffersTable() {
		JTable newTab = new JTable( m_OffersModel ) { 
			//header shows a tooltip per column
            @Override
            protected JTableHeader createDefaultTableHeader(){ 
                return new JTableHeader(columnModel){ 
                    public String getToolTipText(MouseEvent e){ 
                        String tip=null; 
                        Point ppp=e.getPoint(); 
                        int index=columnModel.getColumnIndexAtX(ppp.x); 
                        // The view column is mapped to its model index so the right tooltip still
                        // shows after columns are reordered. Outside any column, getColumnIndexAtX
                        // gives -1 and getColumn then throws.
                        int realIndex=columnModel.getColumn(index).getModelIndex(); 
                        return M_OfferTooltips[realIndex]; 
                    }    
                };    
            } 

			
			@Override
			public boolean isCellEditable( int row, int col ) { 
				// Only the selection column is editable, and only while the model is in a non-zero
				// select mode.
				if( col == 0 && m_OffersModel.getSelectMode() != 0 ) return true;
				else return false; }; 
			};
		newTab.setCellSelectionEnabled( false );
		newTab.setPreferredScrollableViewportSize( new Dimension( 485, 260 ) );
		newTab.setFillsViewportHeight( true );
		
		OfferRenderer or = new OfferRenderer( m_OffersModel, m_Plugin );
		// One renderer is shared by all cell classes the model reports, so it must handle each of
		// these types.
		newTab.setDefaultRenderer( JCheckBox.class, or );
		newTab.setDefaultRenderer( JRadioButton.class, or );
		newTab.setDefaultRenderer( Integer.class, or );
		newTab.setDefaultRenderer( Float.class, or );
		newTab.setDefaultRenderer( Double.class, or );
		newTab.setDefaultRenderer( Date.class, or );
		newTab.setDefaultRenderer( String.class, or );
		
		// Columns 0 to 7 must already exist from the model at this point, or getColumn throws.
		configTableColumns( newTab );
		newTab.setAutoCreateRowSorter( true );
		newTab.setAutoCreateColumnsFromModel( true );
		
		//default font is ok
		newTab.setRowHeight( 20 );
		newTab.setIntercellSpacing( new Dimension( 2, 2 ) ); //space out table, add grid lines
		newTab.setShowGrid( true );
		newTab.setGridColor( UIManager.getColor( "TableHeader.background" ));
		
		// The table is re-added as a model listener after setup; its existing registration is
		// removed first, so it receives each change once.
		m_OffersModel.removeTableModelListener( newTab );
		m_OffersModel.addTableModelListener( newTab ); //attach table Listener at the end
		
		return newTab;
		}//end method
	
	private void configTableColumns( JTable tab ) {
		OffColRenderer ocr = new OffColRenderer();
		TableColumnModel tcm = tab.getColumnModel();
		// Column 0 gets the selection editor, which edits only when isCellEditable allows it.
		TableColumn tc = tcm.getColumn( 0 ); //selected column
		tc.setMaxWidth( 35 );
		OfferSelector os = new OfferSelector( m_Plugin, m_OffersModel );
		tc.setCellEditor( os );
		tc.setHeaderRenderer( ocr );
		
		tc = tcm.getColumn( 1 ); //offer ID
		tc.setHeaderRenderer( ocr );
		tc.setMaxWidth( 35 );
		
		tc = tcm.getColumn( 2 ); //asset offered
		tc.setHeaderRenderer( ocr );
		
		tc = tcm.getColumn( 3 ); //quantity offered
		tc.setMinWidth( 70 );
		tc.setHeaderRenderer( ocr );
		
		tc = tcm.getColumn( 4 ); //wantAssets
		tc.setHeaderRenderer( ocr );
		
		tc = tcm.getColumn( 5 ); //rateORD
		tc.setMaxWidth( 55 );
		tc.setHeaderRenderer( ocr );
		
		tc = tcm.getColumn( 6 ); //status
		tc.setHeaderRenderer( ocr );
		
		tc = tcm.getColumn( 7 ); //expiration date
		tc.setMinWidth( 125 );
		tc.setHeaderRenderer( ocr );
		}//end method
	

	}//end class
