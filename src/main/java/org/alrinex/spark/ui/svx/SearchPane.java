/*
 * Builds a Swing screen that collects criteria for finding other users' trade offers, sends them
 * as one request and lists the matching offers so one can be accepted. The constructor lays out a
 * check box for each tradable asset under Offered and under Wanted, plus a ratio choice and
 * quantity bounds, in a criteria panel, and wires three buttons. The Search action validates the
 * fields into m_Ratio, m_Minimum and m_Maximum, then queryOffers packs these and the checked
 * assets into an offers request. processOffersReply turns the reply's offers into rows of the
 * shared offer table. The m_ShowResults flag decides whether prepDisplay shows the criteria panel
 * or that table, while offerSelectChanged and itemStateChanged keep the Accept button and the
 * ratio controls in line with the current selections.
 */
package org.alrinex.spark.ui.svx;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.SVXListener;
import org.alrinex.spark.TradeOffer;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.OfferTableModel;
import org.alrinex.spark.ui.wallet.HomePane;

/**
 * Search screen that uses the parent home's offer model and table for its results rather than
 * holding its own.
 */
public final class SearchPane extends WorkPane
    implements ItemListener
{
  private AbstractAction m_ReturnAction;
  private JButton m_ReturnButton;

  private AbstractAction m_AcceptAction;
  private JButton m_AcceptButton;

  private AbstractAction m_SearchAction;
  private JButton m_SearchButton;

  /**
   * Set by the Search action just before prepDisplay so that one call shows the results table;
   * prepDisplay clears it again, and New Search clears it before switching screens.
   */
  private boolean m_ShowResults;

  private ArrayList<JCheckBox> m_OfferedBoxes;
  private ArrayList<JCheckBox> m_WantedBoxes;

  private JTextField m_PercentUI;

  /**
   * Ratio sent as the request price: 0 comes from Ignore, 1 from Equal, above 1 from a discount
   * and below 1 from a premium.
   */
  private float m_Ratio = 0.0F;
  private JRadioButton m_EqualRatio;
  private JRadioButton m_PremiumRatio;
  private JRadioButton m_DiscountRatio;
  private JRadioButton m_IgnoreRatio;
  private ButtonGroup m_RatioGroup;

  private JTextField m_MinimumUI;
  /**
   * Quantity bounds parsed from the text fields; 0 means the bound is unset, and queryOffers then
   * leaves it out of the request.
   */
  private double m_Minimum;
  private JTextField m_MaximumUI;
  private double m_Maximum;

  private JPanel m_CriteriaPane;

  public SearchPane( WalletClient plugin, XHomePane home, XTabManager mgr )
  {
    super( plugin, home, mgr );

    m_ReturnAction = new AbstractAction( "New Search" )
    {
      public void actionPerformed( ActionEvent ae )
      {
        // Clearing the flag first makes the next prepDisplay on this pane show the criteria panel
        // instead of the old results.
        m_ShowResults = false;
        m_TabManager.queueTransition( new Integer( 10 ) );
        m_TabManager.makeTransition();
      }
    };
    Font buttonFont = XTabManager.M_ButtonFont;
    m_ReturnButton = new JButton( m_ReturnAction );
    m_ReturnButton.setFont( buttonFont );
    m_ReturnButton.setToolTipText( "Make another search" );
    m_ReturnButton.setEnabled( true );

    m_AcceptAction = new AbstractAction( "Accept" )
    {
      public void actionPerformed( ActionEvent ae )
      {
        OfferTableModel otm = m_ParentHome.getOfferModel();
        ArrayList<TradeOffer> selOffers = otm.getSelectedOffers();
        if( selOffers.isEmpty() )
        {
          showError( "cannot accept offer",  "none selected", "select an offer to accept" );
          return;
        }
        // Only the first selected offer is passed on; offerSelectChanged enables this button only
        // when a single selected offer has status funded.
        TradeOffer selected = selOffers.get( 0 );
        AcceptPane ap = m_TabManager.getAcceptPane();
        // The accept pane receives its offer before the transition, so it has an offer once it is
        // shown.
        ap.setOffer( selected );

        m_TabManager.queueTransition( new Integer( 11 ) );
        m_TabManager.makeTransition();
      } 
    };
    m_AcceptButton = new JButton( m_AcceptAction );
    m_AcceptButton.setFont( buttonFont );
    m_AcceptButton.setToolTipText( "Accept the selected funded offer" );
    m_AcceptButton.setEnabled( false );

    m_SearchAction = new AbstractAction( "Search" )
    {
      public void actionPerformed( ActionEvent ae )
      {
        // The ratio choice is turned into m_Ratio first; any parse or range error shows a message
        // and returns before the quantity fields are read or a request is sent.
        if( m_EqualRatio.isSelected() )
          m_Ratio = 1.0F;
        else
        if( m_IgnoreRatio.isSelected() )
          m_Ratio = 0.0F;
        else
        if( m_PremiumRatio.isSelected() )
        {
          String ratioTxt = m_PercentUI.getText();
          // An empty percentage under Premium gives 0, the same value as Ignore.
          if( !ratioTxt.isEmpty() )
          {
            try
            {
              Float pct = Float.parseFloat( ratioTxt );
              float prem = pct;
              if( prem < 0F )
              {
                showError( "illegal premium value", "enter a positive percentage" );
                return;
              }
              // For example, a premium of 25 gives 1 / 1.25 = 0.8; a premium of 0 passes the check
              // above and gives exactly 1, the same as Equal.
              m_Ratio = 1.0F / ( 1.0F + ( prem / 100F ) ); 
            }
            catch( NumberFormatException nfe )
            {
              showError( "illegal premium value", "enter a positive percentage" );
              return;
            }
          }
          else
            m_Ratio = 0.0F;
        }
        else
        if( m_DiscountRatio.isSelected() )
        { 
          String ratioTxt = m_PercentUI.getText();
          if( !ratioTxt.isEmpty() )
          {
            try
            {
              Float pct = Float.parseFloat( ratioTxt );
              float disc = pct;
              // Zero is refused here, while the premium branch accepts it.
              if( disc <= 0F )
              {
                showError( "illegal discount value", "enter a positive percentage" );
                return;
              }
              // A discount of d percent gives 1 + d/100, so 20 gives 1.2; an empty field falls
              // back to 1, the same as Equal.
              m_Ratio = 1.0F + ( disc / 100F ); 
            }
            catch( NumberFormatException nfe )
            {
              showError( "illegal discount value", "enter a positive percentage" );
              return;
            }
          }
          else
            m_Ratio = 1.0F;
        }

        // Empty min or max text stores 0, meaning no bound; any typed value must parse and be
        // strictly positive.
        String minTxt = m_MinimumUI.getText();
        if( !minTxt.isEmpty() )
        {
          try
          {
            Double min = Double.parseDouble( minTxt );
            if( min <= 0D )
            {
              showError( "illegal minimum value", "enter a positive number" );
              return;
            }
            m_Minimum = min.doubleValue();
          }
          catch( NumberFormatException nfe )
          {
            showError( "illegal minimum value", "enter a positive number" );
            return;
          }
        }
        else
          m_Minimum = 0D;

        String maxTxt = m_MaximumUI.getText();
        if( !maxTxt.isEmpty() )
        {
          try
          {
            Double max = Double.parseDouble( maxTxt );
            if( max <= 0D )
            {
              showError( "illegal maximum value", "enter a positive number" );
              return;
            }
            m_Maximum = max.doubleValue();
          }
          catch( NumberFormatException nfe )
          {
            showError( "illegal maximum value", "enter a positive number" );
            return;
          }
        }
        else
          m_Maximum = 0D;

        // The order check applies only when a maximum is set, so min 50 with an empty max passes,
        // while min 50 with max 10 is refused.
        if( m_Minimum > m_Maximum && m_Maximum > 0D )
        {
          showError( "minimum offer amount cannot exceed maximum", "enter a smaller min or larger max" );
          return;
        } 

        // queryOffers may still change m_Ratio and the ratio buttons when several Wanted assets
        // are checked.
        queryOffers();

        // Setting the flag and then calling prepDisplay swaps the criteria panel for the results
        // table at once.
        m_ShowResults = true;
        prepDisplay();
      }
    };
    m_SearchButton = new JButton( m_SearchAction );
    m_SearchButton.setFont( buttonFont );
    m_SearchButton.setToolTipText( "Search for offers based on your selection criteria" );
    m_SearchButton.setEnabled( true );

    // The inherited button row is emptied and refilled, so this pane shows only its own three
    // buttons, spaced by fixed struts.
    m_ButtonPane.removeAll();
    m_ButtonPane.add( Box.createHorizontalStrut( 15 ) );
    m_ButtonPane.add( m_SearchButton );
    m_ButtonPane.add( Box.createHorizontalStrut( 105 ) );
    m_ButtonPane.add( m_AcceptButton );
    m_ButtonPane.add( Box.createHorizontalStrut( 85 ) );
    m_ButtonPane.add( m_ReturnButton );

    m_CriteriaPane = new JPanel( new GridBagLayout() );
    m_CriteriaPane.setBorder( null );
    // The shared constraints are reused unchanged for every component added below, so with
    // REMAINDER each takes a full row of its own, stacked from the top.
    m_GBC.fill = GridBagConstraints.NONE;
    m_GBC.anchor = GridBagConstraints.NORTH;
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    Color labColor = UIManager.getColor( "standardGray" );
    HomePane whp = m_ParentHome.getWalletHome();
    JLabel headLab = new JLabel( "Restrict matches by these criteria:", JLabel.LEFT );
    headLab.setFont( whp.M_LabelFont );
    headLab.setForeground( labColor );

    // Only assets whose configured minimum exchange is above zero get check boxes; the name comes
    // from the config entry rather than the table key, and the order follows Hashtable key
    // iteration, which is unspecified.
    Hashtable<String, SVXAsset> svxConfig = m_ParentHome.getSVXConfig();
    ArrayList<String> trAssets = new ArrayList<String>( svxConfig.size() );
    for( String asset : svxConfig.keySet() )
    {
      SVXAsset aConf = svxConfig.get( asset );
      if( aConf.m_MinExchange > 0D )
        trAssets.add( aConf.m_AssetName );
    }

    final int wd = 470;
    final int ht = 25;
    Dimension rowSize = new Dimension( wd, ht );
    m_OfferedBoxes = new ArrayList<JCheckBox>( trAssets.size() );
    int maxBoxes = 3;
    // There is one row more than size/3 because the first row holds the label and only two boxes;
    // for example, 7 assets give 3 rows holding 2, 3 and 2 boxes.
    int rowCnt = trAssets.size() / maxBoxes + 1;
    m_GBC.gridheight = 9 + 2 * rowCnt; // offered and wanted box rows plus nine other rows
    m_CriteriaPane.add( Box.createVerticalGlue(), m_GBC );
    m_CriteriaPane.add( headLab, m_GBC );
    m_CriteriaPane.add( Box.createVerticalStrut( 10 ), m_GBC );
    int aItem = 0;
    for( int row = 0; row < rowCnt; row++ )
    {
      int rStart = aItem;
      int rEnd = Math.min( rStart + maxBoxes, trAssets.size() );
      int rCnt = rEnd - rStart;
      // Because the row count is set to one, GridLayout ignores the column argument and splits the
      // width evenly among however many components are added.
      JPanel offPane = new JPanel( new GridLayout( 1, rCnt ) ); // gives equal width to cells
      offPane.setBorder( null );
      offPane.setPreferredSize( rowSize ); 
      if( row == 0 )
      {
        JLabel offLab = new JLabel( "Offered assets: ", JLabel.LEFT );
        offLab.setFont( whp.M_LabelFont );
        offLab.setForeground( labColor );
        offPane.add( offLab );
        // The label takes one of the three cells on the first row, so that row stops one asset
        // early.
        rEnd = Math.min( rStart + maxBoxes - 1, trAssets.size() );
      }
      int onRow = 0;
      for( int aaa = aItem; aaa < rEnd; aaa++ )
      {
        String asset = trAssets.get( aaa );
        JCheckBox oBox = new JCheckBox( asset );
        oBox.addItemListener( this );
        oBox.setToolTipText( "Check to find trades offering " + asset );
        // Boxes are added in asset order, and queryOffers reads them back in that same order when
        // it joins the names.
        m_OfferedBoxes.add( oBox );
        offPane.add( oBox );
        onRow++;
      }
      // The next row resumes after the last asset placed, so that no asset is skipped or repeated.
      aItem = rEnd;
      // Later rows are padded with struts up to three cells, so a short last row keeps the same
      // cell widths as a full one; a row with one box gets two struts.
      if( row != 0 )
      {
        int boxesShort = maxBoxes - onRow;
        for( int sss = 0; sss < boxesShort; sss++ )
          offPane.add( Box.createHorizontalStrut( 30 ) );
      } 
      m_CriteriaPane.add( offPane, m_GBC );
    }
    m_CriteriaPane.add( Box.createVerticalStrut( 5 ), m_GBC );

    // Wanted boxes follow the same row rules as the Offered boxes, so both lists hold the same
    // assets in the same order.
    m_WantedBoxes = new ArrayList<JCheckBox>( trAssets.size() );
    aItem = 0;
    for( int row = 0; row < rowCnt; row++ )
    {
      int rStart = aItem;
      int rEnd = Math.min( rStart + maxBoxes, trAssets.size() );
      int rCnt = rEnd - rStart;
      JPanel wantPane = new JPanel( new GridLayout( 1, rCnt ) ); // gives equal width to cells
      wantPane.setBorder( null );
      wantPane.setPreferredSize( rowSize );
      if( row == 0 )
      {
        JLabel wantLab = new JLabel( "Wanted assets: ", JLabel.LEFT );
        wantLab.setFont( whp.M_LabelFont );
        wantLab.setForeground( labColor );
        wantPane.add( wantLab );
        rEnd = Math.min( rStart + maxBoxes - 1, trAssets.size() );
      }
      int onRow = 0;
      for( int aaa = aItem; aaa < rEnd; aaa++ )
      {
        String asset = trAssets.get( aaa );
        JCheckBox wBox = new JCheckBox( asset );
        // Both box sets notify itemStateChanged, which rechecks the ratio controls after every
        // toggle.
        wBox.addItemListener( this );
        wBox.setToolTipText( "Check to find trades accepting " + asset );
        m_WantedBoxes.add( wBox );
        wantPane.add( wBox );
        onRow++;
      }
      aItem = rEnd;
      if( row != 0 )
      {
        int boxesShort = maxBoxes - onRow;
        for( int sss = 0; sss < boxesShort; sss++ )
          wantPane.add( Box.createHorizontalStrut( 30 ) );
      } 
      m_CriteriaPane.add( wantPane, m_GBC );
    }
    m_CriteriaPane.add( Box.createVerticalStrut( 5 ), m_GBC );

    JPanel ratioPane = new JPanel( new GridLayout( 1, 6 ) ); // gives equal width to cells
    ratioPane.setBorder( null );
    ratioPane.setPreferredSize( rowSize );
    // Ignore starts selected, so from the start the Search action finds a ratio choice.
    m_IgnoreRatio = new JRadioButton( "Ignore", true );
    m_IgnoreRatio.setToolTipText( "Find all matching trades" );

    m_EqualRatio = new JRadioButton( "Equal", false );
    m_EqualRatio.setToolTipText( "Find trades at par (1:1) or better" );

    m_DiscountRatio = new JRadioButton( "Disc.", false );
    m_DiscountRatio.setToolTipText( "Find trades offered at a percentage discount" );

    m_PremiumRatio = new JRadioButton( "Prem.", false );
    m_PremiumRatio.setToolTipText( "Include trades requiring a premium percentage" );

    m_RatioGroup = new ButtonGroup();
    m_RatioGroup.add( m_IgnoreRatio );
    m_RatioGroup.add( m_EqualRatio );
    m_RatioGroup.add( m_DiscountRatio );
    m_RatioGroup.add( m_PremiumRatio );

    ratioPane.setPreferredSize( rowSize );

    // One percentage field serves both Discount and Premium; the Search action reads it only when
    // one of those two is selected.
    m_PercentUI = new JTextField( "", 2 );
    m_PercentUI.setDropTarget( null ); // disable drop
    String ratioTip = "<html>This ratio is between Offered and Wanted assets.<br/><br/>"
        + "To ignore this criterion and return all otherwise matching trades, use the Ignore button.<br/><br/>"
        + "To restrict your search to trades specifying equal exchange or better, use the Equal button.<br/><br/>"
        + "To restrict your search to trades offering a given discount (more of Offered than Wanted),<br/>"
        + "click the Discount button and enter a percentage for the minimum discount.<br/><br/>"
        + "To include in your search trades demanding a premium (less of Offered than Wanted),<br/>"
        + "click the Premium button an enter a percentage for the maximum premium.<br/><br/>"
        + "Note that if you check multiple boxes for Offered or Wanted assets, you must use Ignore.<br/></html>";
    m_PercentUI.setToolTipText( ratioTip );
    JLabel ratioLab = new JLabel( "Ratio:", JLabel.CENTER ); 
    ratioLab.setToolTipText( "To specify ratio of Offered to Wanted" );
    ratioLab.setFont( whp.M_LabelFont );
    ratioLab.setForeground( labColor );
    ratioPane.add( ratioLab );
    ratioPane.add( m_IgnoreRatio );
    ratioPane.add( m_EqualRatio );
    ratioPane.add( m_DiscountRatio );
    ratioPane.add( m_PremiumRatio );
    ratioPane.add( m_PercentUI );
    m_CriteriaPane.add( ratioPane, m_GBC );
    m_CriteriaPane.add( Box.createVerticalStrut( 10 ), m_GBC );

    JPanel quanPane = new JPanel( new GridLayout( 1, 4 ) ); // gives equal width to cells
    quanPane.setPreferredSize( rowSize );

    m_MinimumUI = new JTextField( 5 );
    m_MinimumUI.setDropTarget( null ); // disable drop
    m_MinimumUI.setToolTipText( "Specify minimum offer amount" );
 
    m_MaximumUI = new JTextField( 5 );
    m_MaximumUI.setDropTarget( null ); // disable drop
    m_MaximumUI.setToolTipText( "Specify maximum offer amount" );

    JLabel qLab1 = new JLabel( "Quantity:  min. ", JLabel.CENTER ); 
    qLab1.setFont( whp.M_LabelFont );
    qLab1.setForeground( labColor );
    qLab1.setLabelFor( m_MinimumUI );
    quanPane.add( qLab1 );
    quanPane.add( m_MinimumUI );

    JLabel qLab2 = new JLabel( " max. ", JLabel.CENTER ); 
    qLab2.setFont( whp.M_LabelFont );
    qLab2.setForeground( labColor );
    qLab2.setLabelFor( m_MaximumUI );
    quanPane.add( qLab2 );
    quanPane.add( m_MaximumUI );

    m_CriteriaPane.add( quanPane, m_GBC );
    m_CriteriaPane.add( Box.createVerticalGlue(), m_GBC );

    m_UserInstructs = "Specify search criteria using the controls below.<br/><br/>"
      + "Note that you can specify a desired premium or discount ratio for only one asset at a time.";
    m_WorkArea.setBorder( null ); // no viewport margin
  } 

  private void queryOffers()
  {
    // Builds a single offers request from the current box states and the values the Search action
    // validated, then sends it.
    SVXListener svxIface = m_Plugin.getSVXListener();
    SVXClientBlock getOffers = new SVXClientBlock();
    getOffers.setOpcode( "REQ_get_offers" );

    // Checked names are joined with colons in box order, so checked boxes A and B give "A:B"; with
    // no box checked the string is empty.
    StringBuilder offered = new StringBuilder( 128 );
    boolean first = true;
    for( JCheckBox oBox : m_OfferedBoxes )
    {
      if( oBox.isSelected() )
      {
        if( !first )
          offered.append( ":" + oBox.getText() );
        else
        {
          offered.append( oBox.getText() );
          first = false;
        }
      }
    }
    getOffers.setOfferedAssets( offered.toString() );

    StringBuilder wanted = new StringBuilder( 128 );
    first = true;
    int wTally = 0;
    for( JCheckBox wBox : m_WantedBoxes )
    {
      if( wBox.isSelected() )
      {
        wTally++;
        if( !first ){
          wanted.append( ":" + wBox.getText() );
        } 
        else
        {
          wanted.append( wBox.getText() );
          first = false;
        }
      }
    }
    getOffers.setWantedAssets( wanted.toString() );

    // a ratio only applies to a single wanted asset
    if( wTally > 1 )
    {
      // With several Wanted assets the percentage is discarded, and any ratio other than Equal
      // falls back to Ignore (0), even if Discount or Premium had been chosen.
      m_PercentUI.setText( "" );
      if( !m_EqualRatio.isSelected() )
      {
        m_IgnoreRatio.setSelected( true );
        m_Ratio = 0F;
      }
      else
        m_Ratio = 1.0F;
    }
    // m_Ratio is sent as the price whatever the choice, so 0 goes out when the ratio is ignored.
    getOffers.setPrice( m_Ratio );

    // Bounds of 0 are not set on the request.
    if( m_Minimum > 0D )
      getOffers.setMinAmount( m_Minimum );
    if( m_Maximum > 0D )
      getOffers.setMaxAmount( m_Maximum );
 
    // The wait cursor covers only the send call; nothing is returned here, and the reply's offers
    // are handled by processOffersReply.
    setCursor( M_WaitCursor );
    svxIface.sendRequest( getOffers );
    setCursor( null );
  } 

  /**
   * Turns an offers reply into rows of the shared offer model; a null reply or an error reply
   * leaves the model untouched.
   */
  public void processOffersReply( SVXBlock reply )
  {
    if( reply == null )
    {
      Log.error( "Missing SVX config reply" );
      return;
    }   
    // A wrong opcode is only logged; processing continues with this reply.
    if( !reply.getOpcode().equalsIgnoreCase( "REP_offers" ) )
      Log.error( "Unexpected reply opcode, " + reply.getOpcode() );

    if( reply.isError() )
    {
      m_TabManager.showError( "SVX offer search failed", reply.getErrMsg() );
      return;
    }

    OfferTableModel otm = m_ParentHome.getOfferModel();
    ArrayList<SVXBlock.OpenOffer> repOffers = reply.getMatchingOffers();
    // An empty match list still updates the model, passing null to mergeOffers.
    if( repOffers.isEmpty() )
    {
      otm.mergeOffers( null );
      return;
    }

    ArrayList<TradeOffer> offers = new ArrayList<TradeOffer>( repOffers.size() ); 
    for( SVXBlock.OpenOffer off : repOffers )   // convert replies to table offers
    {
      TradeOffer offer = new TradeOffer();

      offer.setOfferId( off.m_OfferId );
      // Every converted offer is marked funded, the status offerSelectChanged requires before it
      // enables Accept.
      offer.setStatus( "funded" );
      offer.setOffered( off.m_EscrowAsset );
      offer.setQuantity( off.m_Quantity );
      offer.setWanted( off.m_WantedAssets );
      offer.setPrice( off.m_Price );
      offer.setExpiration( off.m_Expiry );

      offers.add( offer );
    }

    otm.mergeOffers( offers );
  }

  /**
   * Shows either the criteria panel or the results table depending on m_ShowResults, and sets the
   * three buttons to match.
   */
  public void prepDisplay()
  {
    buildScreenLabel( "Search trade offers entered by other users" );

    if( m_ShowResults )
    {
      m_ReturnButton.setEnabled( true );
      m_AcceptButton.setEnabled( false );
      m_SearchButton.setEnabled( false );

      OfferTableModel otm = m_ParentHome.getOfferModel();
      otm.deselectAll(); // may be holdovers
      // Mode 2 is the only mode in which offerSelectChanged reacts to selection changes.
      otm.setSelectMode( 2 );

      JTable vt = m_ParentHome.getOfferTable();
      m_WorkArea.setViewportView( vt );
      // Resetting the flag here means a later prepDisplay without a new search falls back to the
      // criteria panel.
      m_ShowResults = false;
    }
    else
    {
      m_ReturnButton.setEnabled( false );
      m_AcceptButton.setEnabled( false );
      m_SearchButton.setEnabled( true );
      m_WorkArea.setViewportView( m_CriteriaPane );
    }

    // The viewport content has just changed, so the layout is redone.
    revalidate();
  }

  /**
   * Enables Accept for a single selected funded offer and disables it when none is selected; with
   * several selected it only logs, and a single non-funded offer also leaves the button as it was.
   */
  public void offerSelectChanged()
  {
    OfferTableModel otm = m_ParentHome.getOfferModel();
    if( otm.getSelectMode() != 2 )
      return;

    ArrayList<TradeOffer> selOffers = otm.getSelectedOffers();
    if( selOffers.isEmpty() )
    {
      m_AcceptButton.setEnabled( false );
      return;
    }

    if( selOffers.size() > 1 )
    {
      Log.error( "Unexpected number of offer selections, " + selOffers.size() ); 
      return;
    }

    TradeOffer offer = selOffers.get( 0 );
    String stat = offer.getStatus();
    if( stat.equals( "funded" ) )
      m_AcceptButton.setEnabled( true );
  }

  /**
   * Runs on every toggle of any Offered or Wanted box, recounting both lists from scratch instead
   * of reading the event.
   */
  public void itemStateChanged( ItemEvent ie )
  {
    // only one asset at a time for wanted so set and forget
    int wchkd = 0;
    for( JCheckBox wBox : m_WantedBoxes )
    {
      if( wBox.isSelected() )
        wchkd++;
    }
    // A second checked Wanted box clears and disables the percentage field and forces Ignore; the
    // ratio buttons stay enabled, so another choice can still be picked afterwards.
    if( wchkd > 1 )
    {
      m_PercentUI.setText( "" );
      m_PercentUI.setEnabled( false );
      m_IgnoreRatio.setSelected( true );
      m_Ratio = 0F;
    }

    // only one asset at a time for offered so set and forget
    int ochkd = 0;
    for( JCheckBox wBox : m_OfferedBoxes )
    {
      if( wBox.isSelected() )
        ochkd++;
    }
    if( ochkd > 1 )
    {
      m_PercentUI.setText( "" );
      m_PercentUI.setEnabled( false );
      m_IgnoreRatio.setSelected( true );
      m_Ratio = 0F;
    }

    if( ochkd > 1 || wchkd > 1 )
      return;

    // The field is enabled again only when each list has at most one box checked, for example
    // after unchecking back down to one.
    m_PercentUI.setEnabled( true );
  }

}
