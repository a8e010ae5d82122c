package org.alrinex.spark.ui.svx;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.security.PublicKey;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.SVXListener;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.WalletClient;

/**
 * This class is implementing the first pane that the user sees when
 * connecting to SV with Spark.  We only need enough information to see
 * the SV choice list and to send a request for configuration info for
 * a given SV ID.
 */
public final class ConnectPane extends JPanel
{
  // Member variables
  private final Cursor M_WaitCursor;
  private XTabManager m_TabManager;
  private WalletClient m_Plugin;
  private JComboBox<String> m_SVXselector;
  private JButton m_ConnectButton;
  private AbstractAction m_ConnectAction;
  private JScrollPane m_ScrollPane;
  private Vector<String> m_SVXIdList;

  /**
   * Class constructor
   * @param client Caller plugin client instance
   * @param mgr Tab manager instance
   */
  public ConnectPane(WalletClient client, XTabManager mgr)
  {
    super();
    M_WaitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    m_Plugin = client;
    m_TabManager = mgr;
    m_SVXIdList = new Vector<String>();
    m_SVXselector = new JComboBox<String>();

    // Setup our basic border
    setLayout(new GridLayout());
    setBorder(null);

    // Create our connect action and related items
    m_ConnectAction = new AbstractAction("Connect to SVX")
    {
      public void actionPerformed(final ActionEvent ae)
      {
        // An empty selector means no SVX list was received, or the list was empty.
        if (m_SVXselector.getItemCount() == 0)
        {
          m_TabManager.showError("cannot connect to SVX",
              "no available SVX found", "try a different gateway");
        }
        else
        {
          // Validate that the selected SVX is in our VS network
          VsSecrets secrets = m_Plugin.getLoginSecrets();
          String vsNum = secrets.getVSnumber();
          int atIdx = vsNum.indexOf('@');
          // The domain keeps the '@', so "a@b" gives "@b". The test below then needs the selected
          // SVX Id to contain "@b" somewhere in it.
          String domain = vsNum.substring(atIdx);
          String selSVX = (String)m_SVXselector.getSelectedItem();
          if (selSVX.contains(domain) == false)
          {
            atIdx = selSVX.indexOf('@');
            String svxDom = selSVX.substring(atIdx);
            m_TabManager.showError("cannot connect to SVX",
                "this SVX serves another network",
                "log into a wallet " + svxDom);
            return;
          }

          // Set the cursor to show we're working and make the request to
          // read the SVX config for this SVX ID
          setCursor(M_WaitCursor);
          sendGetConfig();
          setCursor(null);
        }
      }
    };
    m_ConnectButton = new JButton(m_ConnectAction);
    m_ConnectButton.setFont(XTabManager.M_ButtonFont);
    m_ConnectButton.setDefaultCapable(true);
  }

  /**
   * Prepare the components of the pane for display in GUI.
   */
  public void prepDisplay()
  {
    // Clean out old stuff and rebuild
    removeAll();

    // Set up the button according to whether the wallet is logged in
    if (m_Plugin.getVscState().isLoggedIn() == true)
    {
      m_ConnectButton.setEnabled(true);
      m_ConnectButton.setToolTipText(
          "Click here to connect to the selected exchange");
    }
    else
    {
      m_ConnectButton.setEnabled(false);
      m_ConnectButton.setToolTipText(
          "You must log into your wallet first");
    }

    // Start the list-build by creating a scrollable containing panel
    JPanel connPane = new JPanel();
    connPane.setBorder(null);
    GridBagLayout gbl = new GridBagLayout();
    connPane.setLayout(gbl);
    GridBagConstraints gbc = new GridBagConstraints();
    // Each item ends its row, so the items are stacked vertically
    gbc.gridwidth = GridBagConstraints.REMAINDER; // end row
    // Every component gets the same constraints. REMAINDER ends each row, so the glue, selector,
    // strut, button and glue stack vertically, with the glue centering them.
    gbc.gridheight = 5;
    gbc.anchor = GridBagConstraints.CENTER;
    connPane.add(Box.createVerticalGlue(), gbc);
    connPane.add(m_SVXselector, gbc);
    connPane.add(Box.createVerticalStrut(25), gbc);
    connPane.add(m_ConnectButton, gbc);
    connPane.add(Box.createVerticalGlue(), gbc);
    connPane.setPreferredSize(new Dimension(480, 100));

    // Put the overall pane together with border
    setBorder(BorderFactory
        .createTitledBorder("Connect to AlriNex Exchange"));
    m_ScrollPane = new JScrollPane(connPane);
    m_ScrollPane.setBorder(null);
    add(m_ScrollPane);
    // The root pane is null until this panel sits in a window. Enter only triggers Connect if
    // prepDisplay() runs after the panel is attached.
    JRootPane jrp = getRootPane();
    if (jrp != null)
    {
      jrp.setDefaultButton(m_ConnectButton);
    }

    // Give the selector the focus
    m_SVXselector.requestFocusInWindow();
    // The pane is re-laid out because its whole content was removed and rebuilt above.
    revalidate();
  }

  /**
   * Process the incoming list of all SVX Ids and transition in the GUI.
   * @param svxList List of SVX Ids to offer as available for user selection
   */
  public void recordSVXList(final List<String> svxList)
  {
    // Record the received SVX Id list and prepare the related GUI
    // presentation for display when the GUI transition is complete
    if (svxList != null)
    {
      m_SVXIdList.clear();
      m_SVXIdList.addAll(svxList);
      // The selector is replaced rather than refilled, so the combo box added by an earlier
      // prepDisplay() stays on screen until prepDisplay() runs again. The new box's model is built
      // over m_SVXIdList.
      m_SVXselector = new JComboBox<String>(m_SVXIdList);
      m_SVXselector.setFocusable(false);
      m_SVXselector.setToolTipText(
          "<html>Select the AlriNex Exchange<br/>" +
              "to which you wish to connect</html>");
    }

    // Prepare to transition even if no SVX list was received
    m_TabManager.queueTransition(new Integer(XTabManager.M_CONNECT));
    Runnable goConn = new Runnable()
    {
      public void run()
      {
        m_TabManager.makeTransition();
      }
    };
    // The transition is deferred to the event dispatch thread so it runs after the current event
    // has finished.
    SwingUtilities.invokeLater(goConn);
  }

  /**
   * Get configuration for the designated SV ID. This is our first act of
   * interaction with the SV that we are actually connecting to. This is
   * only an unsecured SV discovery request.  Setting up a secured
   * interaction with the SV will be a second step taken later.
   */
  private void sendGetConfig()
  {
    // We must be connected to the OFS gateway to do this
    XMPPConnection conn = m_Plugin.getOFSConnection();
    // The discovery request goes over the OFS gateway, so it needs a live connection first.
    if ((conn != null) && (conn.isConnected() == true))
    {
      // Get the SVX ID to which we are connecting
      String svxId = (String)m_SVXselector.getSelectedItem();

      // If this is a different SVX Id than we were already using or we didn't
      // have a pubkey stored yet, let's query the key server to get the pub
      // key for the new SV exchange.
      VsSecrets secrets = m_Plugin.getLoginSecrets();
      // A key server lookup happens only when the SVX Id changes or no key is stored yet.
      // Otherwise the stored key is reused.
      if ((svxId.equals(secrets.getSVXId()) == false) ||
          (secrets.getSVXKey() == null))
      {
        PublicKey svxKey = m_Plugin.getPKSListener().obtainVPpubkey(svxId);
        if (svxKey == null)
        {
          Log.error("Could not obtain pubkey for SVX Id " + svxId);
          m_TabManager.showError("cannot connect to SVX",
              "SVX pubkey not found on key server");
          return;
        }
        // The Id and key are stored together, and only after a successful lookup. A failed lookup
        // leaves the previous pair untouched.
        secrets.setSVXId(svxId);
        secrets.setSVXKey(svxKey);
      }

      // Instantiate an SVX message object to request configuration info for
      // the selected SVX ID
      SVXClientBlock discBlock = new SVXClientBlock();
      // This opcode asks only for unsecured discovery. The matching reply is expected to be
      // REP_config.
      discBlock.setOpcode("REQ_discover_config");
      discBlock.setWalletId(secrets.getVSnumber());
      discBlock.setJID(conn.getUser());

      // Send the discover config request to the SV identified in the selected
      // SVX ID
      SVXListener svxListener = m_Plugin.getSVXListener();
      // sendRequest() returning false means the request was not sent. No reply will come, so the
      // user is told now.
      if (svxListener.sendRequest(discBlock) == false)
      {
        Log.error("Disco request failed to SVX Id " + svxId);
        m_TabManager.showError("cannot connect to SVX",
            "discovery request failed");
      }
    }
    else
    {
      Log.error("Cannot connect to SVX without OFS gateway connection");
      m_TabManager.showError("cannot connect to SVX",
          "no OFS gateway connection", "connect to OFS first");
    }
  }

  /**
   * This method is used to process config reply messages from
   * whichever SVX the user chose to connect to.
   * @param svxRep Reply message decoded by caller
   */
  public void processConfigReply(final SVXBlock svxRep)
  {
    // Only process if we got something back
    if (svxRep == null)
    {
      Log.error("Missing SVX config reply");
      return;
    }

    // Check that this is the expected reply opcode
    String opCode = svxRep.getOpcode();
    // A wrong opcode is only logged. The reply is still checked for errors and passed to the home
    // pane.
    if (opCode.equalsIgnoreCase("REP_config") == false)
    {
      Log.error("Unexpected reply opcode, " + svxRep.getOpcode());
    }

    // Did we get a valid config reply from the SV gateway?
    if (svxRep.isError() == true)
    {
      m_TabManager.showError("SVX config discovery failed",
          svxRep.getErrMsg());
      return;
    }

    // Get the homepane and tell it to record the config info we got,
    // in preparation for display once we've made the GUI transition
    XHomePane homePane = m_TabManager.getHomePane();
    // The home pane only records the config here. Display happens after the GUI transition.
    homePane.recordConfig(svxRep);
  }
}
