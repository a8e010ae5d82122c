package org.alrinex.spark.ui.svx;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;

/**
 * Class which holds the various temporary workspaces displayed on the Wallet 
 * homepage, for use with the XTabManager
 */
abstract public class WorkPane
	extends JPanel
	implements ActionListener 	//will never be used, is here to catch sys default
	{
	protected final Cursor M_WaitCursor = Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR );
	private final int M_WpWidth = 485; //width of the workpane
	
	protected WalletClient m_Plugin;
	protected XHomePane m_ParentHome;
	protected XTabManager m_TabManager;
	
	private JPanel m_WorkPane;
	private JPanel m_WorkBar;
	protected GridBagConstraints m_GBC;
	private GridBagLayout m_GBLayout;
	protected JScrollPane m_WorkArea;
	private JLabel m_ScreenTitle;
	private JPanel m_ScreenLabel;
	protected String m_UserInstructs;
	protected JPanel m_ButtonPane;
	protected EmptyBorder m_InsetBorder;
	
	/**
	 * 
	 * @param plugin the instance of WalletClient running
	 * @param home pointer to the parent XHomePane
	 * @param mgr the running XTabManager
	 */
	public WorkPane( WalletClient plugin, XHomePane home, XTabManager mgr ) {
		super();
		
		m_Plugin = plugin;
		m_ParentHome = home;
		m_TabManager = mgr;
		// The menu bar is taken from the parent home pane, so the home pane must be fully
		// constructed before any WorkPane is built from it.
		m_WorkBar = m_ParentHome.getMenuBar(); //bar houses Home, Buy, Sell, etc...
		
		//setup workspace pane
		this.setLayout( new GridLayout() );
		this.setOpaque( true ); 
		
		//create the Swing UI Components, etc..
		m_WorkPane = new JPanel();
		m_InsetBorder = new EmptyBorder( 4, 8, 4, 8 );
		
		m_WorkPane.setPreferredSize( new Dimension( M_WpWidth, 360 ) );
		
		m_GBLayout = new GridBagLayout();
		m_WorkPane.setLayout( m_GBLayout );
		m_GBC = new GridBagConstraints();

		// REMAINDER puts every component added with these constraints on its own row, so the five
		// children below stack vertically in add order.
		m_GBC.gridwidth = GridBagConstraints.REMAINDER;
		m_GBC.anchor = GridBagConstraints.CENTER;
		m_GBC.fill = GridBagConstraints.NONE;
		
		//basic label at top, subclass will modify
		m_ScreenTitle = new JLabel( "Default WorkPane" );
		// The header font and title colour come from the Wallet home pane, so getWalletHome() must
		// not be null when a WorkPane is created.
		m_ScreenTitle.setFont( m_ParentHome.getWalletHome().M_HeaderFont );

		//JPanel to hold the workspace title label
		m_ScreenLabel = new JPanel();
		m_ScreenLabel.setLayout( new BoxLayout( m_ScreenLabel, BoxLayout.X_AXIS ) );
		m_ScreenLabel.setPreferredSize( new Dimension( M_WpWidth, 23 ) ); //tweaked to display full label
		m_ScreenLabel.setBackground( m_ParentHome.getWalletHome().M_TitleBackgroundColor ); //same as Wallet default
		EmptyBorder margin = new EmptyBorder( 0, 4, 0, 4 );
		m_ScreenLabel.setBorder( margin );
		m_ScreenLabel.setVisible( true ); 
		
		//primary workspace
		m_WorkArea = new JScrollPane();
		m_WorkArea.setPreferredSize( new Dimension( M_WpWidth, 260 ) );
		m_WorkArea.setOpaque( true );
		
		//button bar at end
		m_ButtonPane = new JPanel();
		m_ButtonPane.setLayout(new BoxLayout(m_ButtonPane, BoxLayout.X_AXIS));
		m_ButtonPane.setPreferredSize( new Dimension( M_WpWidth, 25 ) ); //tweaked to display buttons correctly
		
		//set up GridBagLayout and add subcomponents
		m_GBC.gridheight = 5;  //arbitrary
		// The add order is the display order: title, 3px gap, scrolling work area, 5px gap, button
		// bar. The preferred heights (23 + 3 + 260 + 5 + 25 = 316) fit inside the 360 px work
		// panel.
		m_WorkPane.add( m_ScreenLabel, m_GBC );
		m_WorkPane.add( Box.createVerticalStrut(3), m_GBC );
		m_WorkPane.add( m_WorkArea, m_GBC );
		m_WorkPane.add( Box.createVerticalStrut(5), m_GBC );
		m_WorkPane.add( m_ButtonPane, m_GBC );
		
		this.add( m_WorkPane );
		}//end WorkPane constructor 
	
	/**
	 * Sets the workspace title label
	 * @param screenLabel the new label to use
	 */
	protected void buildScreenLabel( String screenLabel ) {
		// A null label leaves the previous title and tooltip in place and only logs the problem.
		if( screenLabel==null ) {
			Log.error( "Null screen label" );
			return; //!! TODO - throw exception
			}
		m_ScreenTitle.setText( screenLabel );
		
		//set tooltip string with compiled instructions
		StringBuilder instTip = new StringBuilder( 512 );
		// Wrapping the instructions in an HTML table of fixed width 300 makes the tooltip wrap
		// long text instead of showing one wide line. A null m_UserInstructs is appended as the
		// text "null", so subclasses should set it before calling this.
		instTip.append( "<html><table border=\"0\" width=\"300\"><tr><td>" );
		instTip.append( m_UserInstructs );
		instTip.append( "</td></tr></table></html>" );
		m_TabManager.M_InfoIcon.setToolTipText( instTip.toString() );
		
		//prep components
		JPanel part1 = new JPanel( new FlowLayout( FlowLayout.LEADING ) );
		part1.setOpaque( false );
		EmptyBorder eb = new EmptyBorder( 0, 0, 4, 0 ); 
		part1.setBorder( eb );
		// The title row is rebuilt on every call; clearing first stops repeated calls from
		// stacking duplicate title rows.
		m_ScreenLabel.removeAll();
		
		//add components
		part1.add( m_ScreenTitle );
		part1.add( Box.createHorizontalStrut(5) ); 
		// The info icon is shared through the tab manager, so adding it here takes it out of
		// whichever title panel held it before.
		part1.add( m_TabManager.M_InfoIcon );
		
		m_ScreenLabel.add( part1 );
		return;
		}//end method
	
	/**
	 * Enables/disables all controls in the button pane
	 * @param enabled the enabled/disabled state
	 */
	protected void setButtonState( boolean enabled ) {
		// Every component in the button pane is toggled, including any spacer or non-button a
		// subclass adds there.
		Component[] buttons = m_ButtonPane.getComponents();
		for( int i=0; i< buttons.length; i++ ) 
			buttons[ i ].setEnabled( enabled );
		return;
		}//end method
	
	@Override
	public void actionPerformed( ActionEvent ae ) {
		// Subclasses register themselves as listeners and are expected to override this; reaching
		// it means an event was not handled.
		Log.warning( "Hit superclass actionPerformed(), should not happen" ); 
		return;
		}//end method
	
	/**
	 * Prepares the display for the WorkPane - must be overriden by subclass
	 */
	abstract void prepDisplay();
	
	/**
	 * Pass through to XTabManager error dialog methods
	 * @param errMsg error message to show. bold/header text
	 */
	protected void showError( String errMsg ) {
		// Each error path first resets the parent cursor, so a wait cursor set before a long
		// operation does not remain while the dialog is shown.
		m_ParentHome.setCursor( null );
		m_TabManager.showError( errMsg );
		}
	protected void showError( String errMsg, String cause ) {
		m_ParentHome.setCursor( null );
		m_TabManager.showError( errMsg, cause );
		}
	protected void showError( String errMsg, String cause, String action ) {
		m_ParentHome.setCursor( null );
		m_TabManager.showError( errMsg, cause, action );
		}
	
	}//end class
