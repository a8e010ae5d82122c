package org.alrinex.spark;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jivesoftware.MainWindow;
import org.jivesoftware.Spark;
import org.jivesoftware.resource.SparkRes;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.spark.SessionManager;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.Workspace;
import org.jivesoftware.spark.component.tabbedPane.SparkTabbedPane;
import org.jivesoftware.spark.plugin.Plugin;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.VSPreferences;
import org.alrinex.spark.ui.svm.MTabManager;
import org.alrinex.spark.ui.svx.XTabManager;
import org.alrinex.spark.ui.wallet.HomePane;
import org.alrinex.spark.ui.wallet.MenuPane;
import org.alrinex.spark.ui.wallet.WTabManager;

///////////////////////////////////////////////////////////////////////////////
/**
*  This is the main class for the Voucher Safe Spark plugin. It is in charge
*  of all client side operations and with the help of the state class,
*  the OFS listener and the tab manager classes, it acts in response to the
   SPark system.
*/


public final class WalletClient extends TimerTask implements Plugin
{
	// constants
private static final String	M_Version = "Spark Plugin AlriNex Client rev. 0.6.0\n Built 24 July, 2015\n";
private static final int	M_Thou  = 1000;

private static final String	M_HelpIconName = "images/help16x16Flat.png";
public static final String 	M_InfoIconName = "images/info16x16Flat.png";
private static final String M_VSIconName   = "images/VS_Logo.png";
private static final String M_SVIconName   = "images/SV_Padlock.png";



	// class variables
public final JLabel M_HelpIcon;
public final JLabel M_InfoIcon;
public final JLabel M_VSIcon;
public final JLabel M_SVIcon;

public final Font	M_ButtonFont;
public Color		m_LabelBackColor;


	// instance variables
private VscState		m_StateData;
private VsSecrets		m_LoginSecrets;
private Date			m_InitTimestamp;
private ProviderManager	m_ProviderManager = ProviderManager.getInstance();
private OFSListener		m_OFSListener;
private SVXListener		m_SVXListener;
private SVMListener		m_SVMListener;
private PKSListener		m_PKSListener;
private DHTListener		m_DHTListener;
private SDSListener		m_SDSListener;
private WebListener		m_WebListener;
private PacketFilter	m_WebMsgFilter;
private PacketFilter	m_SVMMsgFilter;
private PacketFilter	m_SVXMsgFilter;
private WTabManager		m_WalletTabManager;
private XTabManager		m_ExchangeTabManager;
private MTabManager		m_MarketplaceTabManager;
private SpentTokenCache	m_SpentCache;
private AssetPriceCache	m_PricingModule;
private VSPreferences	m_UserPrefs;
private Timer			m_InactivityTimer;

private AbstractAction	m_ConnectAction;
private AbstractAction	m_DisconnectAction;
private AbstractAction	m_ExitAction;
private AbstractAction	m_PreferencesAction;
private AbstractAction	m_LogoutAction;
private AbstractAction	m_ShowJIDAction;
private AbstractAction	m_GetJIDAction;
private AbstractAction	m_CloseSafeAction;
private AbstractAction	m_ShowTokensAction;
private AbstractAction	m_ShowPricesAction;
private AbstractAction	m_TutorialHelpAction;
private AbstractAction	m_ValidateAction;
private AbstractAction	m_SplitAction;
private AbstractAction  m_MergeAction;
private AbstractAction	m_ExpiredAction;
private HashSet<JFrame> m_PopupList;

private OFSConnListener	m_OFSConnectListener;
private boolean			m_TestNet;

private SVMPlugin		m_SVMPlugin;


/////////////////////////////////////////////////////////////////////////
/**
*  Class to monitor the possible loss of the connection to the OFS and
*  handle the recovery if needed.
*/
private class OFSConnListener implements ConnectionListener
{
public final Font 	M_LabFont;

private JLabel 		m_ConLab;
private WalletClient	m_Plugin;

/////////////////////////////////////////////////////////////////////////
/**
*  The basic constructor.
*/
public OFSConnListener(WalletClient plugin)
{
	super();
	m_Plugin = plugin;
	M_LabFont = new Font("SansSerif", Font.BOLD, 13);
	m_ConLab = new JLabel();
	m_ConLab.setFont(M_LabFont);
}

/////////////////////////////////////////////////////////////////////////
/**
*  The interface to the listener indicating the connection has been
*  closed by the OFS server or the client.
*/
public void connectionClosed()
{
	connectionClosedOnError(null);
}


/////////////////////////////////////////////////////////////////////////
/**
*  The interface to the listener indicating the connection has been
*  closed b y the OFS server or as a result of some error.
*/
public void connectionClosedOnError(Exception excep)
{
	// Login state is checked before the status bar is changed; the logout sends the wallet tab to
	// transition 21.
	if (m_StateData != null)
	{
		if (m_StateData.isLoggedIn())
		{  // should give some indication that we have been logged off
			doLogout();
			m_WalletTabManager.queueTransition(new Integer(WTabManager.M_DISCONNECTED));
			m_WalletTabManager.makeTransition();
		}
	}

	m_ConLab.setText(" OFS connection lost - Not ready");
	JPanel statBar = getStatusBar();
	if (statBar != null)
	{
		statBar.removeAll();
	    statBar.add(m_ConLab);
		statBar.add(Box.createHorizontalStrut(300));
	    statBar.revalidate();
		statBar.repaint();
	}
}

/////////////////////////////////////////////////////////////////////////
/**
*  The interface to a listener indicating the time frame before attempting
*  a reconnect to the OFS.
*/
public void reconnectingIn(int secs)
{
	// Reconnect countdowns longer than 7 seconds are not shown, so the status bar keeps its
	// "connection lost" text until then.
	if (secs <= 7)
	{
		m_ConLab.setText(" Reconnecting to OFS in " + secs + " seconds");
		JPanel statBar = getStatusBar();
		if (statBar != null)
		{
			statBar.removeAll();
		    statBar.add(m_ConLab);
			statBar.add(Box.createHorizontalStrut(250));
		    statBar.revalidate();
			statBar.repaint();
		}
	}
}

/////////////////////////////////////////////////////////////////////////
/**
*  The interface to a listener indicating that a reconnect was successful
*  and that we are ready to resume.
*/
public void reconnectionSuccessful()
{
	setDefaultStatusBar();

	if (m_StateData != null)
	{
		// Transition 1 is queued only when no user is logged in. It runs later on the Swing
		// thread, because this callback comes from the connection, not the event thread.
		if (!m_StateData.isLoggedIn())
		{  // meaning we are not at the login tab already
			m_WalletTabManager.queueTransition(new Integer(WTabManager.M_LOGIN1));
		    SwingUtilities.invokeLater
		    (
				new Runnable()
				{
					public void run()
					{
						m_WalletTabManager.makeTransition();
					}
				}
		    );
		}
	}
	// The time returned by getTimeSinceInit restarts from each successful reconnect.
	m_InitTimestamp = new Date();
}

/////////////////////////////////////////////////////////////////////////
/**
*  The interface to a listener indicating that a reconnect was not
*  successful and that we are not ready to resume.
*/
public void reconnectionFailed(Exception excep)
{
	m_ConLab.setText(" OFS reconnection failed - Not ready");
	JPanel statBar = getStatusBar();
	if (statBar != null)
	{
		statBar.removeAll();
	    statBar.add(m_ConLab);
		statBar.add(Box.createHorizontalStrut(240));
	    statBar.revalidate();
		statBar.repaint();
	}

	// Unlike connectionClosedOnError, the status bar text is set before any logout here.
	if (m_StateData != null)
	{
		if (m_StateData.isLoggedIn())
		{  // should give some indication that we have been logged off
			doLogout();
			m_WalletTabManager.queueTransition(new Integer(WTabManager.M_DISCONNECTED));
			m_WalletTabManager.makeTransition();
		}
	}
}

} // end OFSConnListener class


/////////////////////////////////////////////////////////////////////////
/**
*  The constructor for the WalletClient class. Mainly it just obtains resources
*  in the form of icons for use by the client.
*/
public WalletClient()
{
	super();
	M_ButtonFont = new Font("SansSerif", Font.BOLD, 12);
	m_LabelBackColor = new Color(214, 217, 223);
	m_PopupList = new HashSet<JFrame>();
	m_OFSConnectListener = new OFSConnListener(this);

		//initialize the resources for image icons
	ImageIcon helpIcon = null;
	ImageIcon projIcon = null;
	ImageIcon svIcon = null;
	ImageIcon infoIcon = null;

	URL imgURL = getClass().getResource(M_HelpIconName);
	if (imgURL == null)
	{
		Log.error("Could not find " + M_HelpIconName);
	}
	else
	    helpIcon = new ImageIcon(imgURL, "help icon");

	M_HelpIcon = new JLabel(helpIcon);


	imgURL = getClass().getResource(M_InfoIconName);
	if (imgURL == null)
	{
		Log.error("Could not find " + M_InfoIconName);
	}
	else
	    infoIcon = new ImageIcon(imgURL, "info icon");

	M_InfoIcon = new JLabel(infoIcon);


	imgURL = getClass().getClassLoader().getResource(M_VSIconName);
	if (imgURL == null)
	{
		Log.error("Could not find " + M_VSIconName);
	}
	else
	    projIcon = new ImageIcon(imgURL, "Voucher-Safe icon");

	M_VSIcon = new JLabel(projIcon);

	imgURL = getClass().getClassLoader().getResource(M_SVIconName);
	if (imgURL == null)
	{
		Log.error("Could not find " + M_SVIconName);
	}
	else
	    svIcon = new ImageIcon(imgURL, "AlriNex icon");

	M_SVIcon = new JLabel(svIcon);

		// set some global Swing characteristics
	Color stndGrey = Color.LIGHT_GRAY.darker();
    UIManager.put("standardGray", stndGrey);
	UIManager.put("nimbusOrange", stndGrey);
}

/////////////////////////////////////////////////////////////////////////
/**
*  Java necessary interface to run this as a timed task. We use it here
*  to log out anyone that does not do anything logged in for some number
*  of minutes.
*/
public void run()
{
	// Logout is forced only while logged in and after the preference inactivity, converted from
	// minutes to seconds, is exceeded; for example 10 minutes gives 600 seconds.
	if (m_StateData == null)
	{
		Log.error("Inactivity timer has no state data available");
		return;
	}

	// Always true here, because the null case returned just above.
	if (m_StateData != null)
	{
		if (m_StateData.isLoggedIn())
		{
			int inactMin = m_UserPrefs.getInactivity();
			if (m_StateData.isExpired(inactMin * 60))
			{
				doLogout();
				m_WalletTabManager.queueTransition(new Integer(WTabManager.M_LOGOUT_SAFE));
				m_WalletTabManager.makeTransition();
			}
			return;
		}
	}
}

/////////////////////////////////////////////////////////////////////////
/**
*  The interface necessary for Spark to invoke at start up. Initialize
*  everything here. This routine must gets things ready so that when it
*  returns we can expect true operation.
 */
public void initialize()
{
	Log.debug("Welcome to " + M_Version + ".");

	m_StateData = new VscState();
	m_LoginSecrets = new VsSecrets();

	OFSMessageProvider ofsProvider = new OFSMessageProvider();
	m_ProviderManager.addIQProvider("vsc_ofs", "jabber:iq:voucher-safe#vsc-ofs", ofsProvider);
	
	PKSMessageProvider pksProvider = new PKSMessageProvider();
	m_ProviderManager.addIQProvider("sys_pks", "jabber:iq:voucher-safe#sys-pks", pksProvider);
	
	DHTMessageProvider dhtProvider = new DHTMessageProvider();
	m_ProviderManager.addIQProvider("vsc_dht", "jabber:iq:voucher-safe#vsc-dht", dhtProvider);
	
	SDSMessageProvider sdsProvider = new SDSMessageProvider();
	m_ProviderManager.addIQProvider("vsc_sds", "jabber:iq:voucher-safe#vsc-sds", sdsProvider);
	
	SVGSVMMessageProvider svmProvider = new SVGSVMMessageProvider();
	// These share the element name "vsc_ofs" with the OFS provider but differ by namespace, and
	// the provider is keyed on both, so both are kept.
	m_ProviderManager.addIQProvider("vsc_ofs", "jabber:iq:silent-market#vsc-ofs", svmProvider);

	SVGSVXMessageProvider svxProvider = new SVGSVXMessageProvider();
	m_ProviderManager.addIQProvider("vsc_ofs", "jabber:iq:silent-vault#vsc-ofs", svxProvider);

	WebMessageProvider webProvider = new WebMessageProvider();
	m_ProviderManager.addExtensionProvider("web_vsc", "jabber:message:voucher-safe#web-vsc", webProvider);

	m_ProviderManager.addExtensionProvider("vsc_ofs", "jabber:message:silent-market#vsc-ofs", svmProvider);
	m_ProviderManager.addExtensionProvider("vsc_ofs", "jabber:message:silent-vault#vsc-ofs", svxProvider);

	m_OFSListener = new OFSListener(this);
	m_PKSListener = new PKSListener(this);
	m_DHTListener = new DHTListener(this);
	m_SDSListener = new SDSListener(this);
	m_SVXListener = new SVXListener(this);
	m_SVMListener = new SVMListener(this);
	m_WebListener = new WebListener();
	
	m_WebMsgFilter = new PacketFilter()
	{
		public boolean accept(Packet packet)
		{
			if (packet instanceof Message)
			{
				Message msg = (Message) packet;
				if (msg.getType() == Message.Type.normal)
				{
					PacketExtension pkex;
					pkex = msg.getExtension("web_vsc", "jabber:message:voucher-safe#web-vsc");

					if (pkex != null)
						return true;
				}
			}

		    return false;
		}
	};	

	m_SVMMsgFilter = new PacketFilter()
	{
		public boolean accept(Packet packet)
		{
			if (packet instanceof Message)
			{
				Message msg = (Message) packet;
				if (msg.getType() == Message.Type.normal)
				{  // check for a good extension
					PacketExtension pkex;
					pkex = msg.getExtension("vsc_ofs", "jabber:message:silent-market#vsc-ofs");

					if (pkex != null)
						return true;
				}
			}

		    return false;
		}
	};

	m_SVXMsgFilter = new PacketFilter()
	{
		public boolean accept(Packet packet)
		{
			if (packet instanceof Message)
			{
				Message msg = (Message) packet;
				if (msg.getType() == Message.Type.normal)
				{  // check for a good extension
					PacketExtension pkex;
					pkex = msg.getExtension("vsc_ofs", "jabber:message:silent-vault#vsc-ofs");

					if (pkex != null)
						return true;
				}
			}

		    return false;
		}
	};

	XMPPConnection conn = getOFSConnection();

	// The listeners are added before the capability check and stay registered even when the server
	// lacks VP or SDS.
	conn.addPacketListener(m_WebListener, m_WebMsgFilter);
	conn.addPacketListener(m_SVXListener, m_SVXMsgFilter);
	conn.addPacketListener(m_SVMListener, m_SVMMsgFilter);

	conn.addConnectionListener(m_OFSConnectListener);

	// make sure that the server actually supports what we need
	SessionManager sm = SparkManager.getSessionManager();  // Spark stuff
	DiscoverItems discoItems = sm.getDiscoveredItems();

	Iterator<DiscoverItems.Item> dIt = discoItems.getItems();
	boolean foundVP = false;
	boolean foundSDS = false;
	boolean foundSVX = false;
    ArrayList<String> svxIDs = new ArrayList<String>();
	boolean foundSVM = false;
	ArrayList<String> svmIDs = new ArrayList<String>();

	while(dIt.hasNext())
	{
		DiscoverItems.Item di = dIt.next();
		String name = di.getName();
		// Matching is on exact component names, so a server that reports any other text for these
		// components makes the plugin skip setup.
		if(name.equals("Voucher Publisher (VP) Interface Component"))
		{
			foundVP = true;
			continue;
		}
		if(name.equals("Secure Data Store (SDS) Interface Component"))
		{
			foundSDS = true;
			continue;
		}
		// SVX and SVM entries are matched by prefix; the text after the first "::" in the name is
		// recorded as a sub-category ID, and names without "::" add no ID.
		if(name.startsWith("Silent Vault Exchange (SVX) Interface Component"))
		{
			foundSVX = true;
			// parse out the sub-category which will be listed after "::"
            int delimiterIdx = name.indexOf("::");
            if (delimiterIdx != -1)
            {
            	String svxId = name.substring(delimiterIdx + 2);
            	svxIDs.add(svxId);
            }

			continue;
		}
		if (name.startsWith("Silent Vault Market (SVM) Interface Component"))
		{
			foundSVM = true;
			int delimiterIdx = name.indexOf("::");
            if (delimiterIdx != -1)
            {
            	String svmId = name.substring(delimiterIdx + 2);
            	svmIDs.add(svmId);
            }

			continue;
		}
	}

	// Managers, caches, the timer and the tabs are created only when both VP and SDS components
	// are discovered. Otherwise they stay null, and later calls that use them, such as doLogout,
	// would fail.
	if (foundVP &&  foundSDS)
	{
		m_PricingModule = new AssetPriceCache(this);

		m_UserPrefs = new VSPreferences(this);
		m_UserPrefs.load();
		SparkManager.getPreferenceManager().addPreference(m_UserPrefs);
		// The Smack reply timeout is the preference value in seconds plus 2, in milliseconds; for
		// example 30 gives 32000, so Smack waits slightly longer than the plugin timeout.
		SmackConfiguration.setPacketReplyTimeout(( (int) m_UserPrefs.getTimeout()  + 2) * M_Thou);
		m_WalletTabManager = new WTabManager(this);

		m_ExchangeTabManager = new XTabManager(this);
		if (foundSVX)
			m_ExchangeTabManager.getConnectPane().recordSVXList(svxIDs);

		m_MarketplaceTabManager = new MTabManager(this);
		if (foundSVM)
			m_MarketplaceTabManager.getLoginPane().recordSVMList(svmIDs);

		m_SVMPlugin = new SVMPlugin(this);
		m_SVMPlugin.setSVMListener(m_SVMListener);
		m_SVMPlugin.setClientBlock("org.alrinex.spark.SVMClientBlock");
		m_SVMPlugin.setReplyBlock("org.alrinex.spark.SVMBlock");
		m_SVMPlugin.setTabManager(m_MarketplaceTabManager);

		m_SpentCache = new SpentTokenCache(this);
		// If the spent tokens cannot be loaded, shutdown() runs and setup stops here.
		if (!m_SpentCache.initSpentTokens())
		{
			Log.error("Unable to initialize saved spent tokens from file");
			shutdown();
			return;
		}

		m_InactivityTimer = new Timer("inactivity");
		// This object is the TimerTask, so run() is called every 60 seconds after a first delay of
		// 60 seconds. A TimerTask can be scheduled only once, so initialize must not reach this
		// point a second time on the same instance.
		m_InactivityTimer.schedule(this, 60000, 60000);

		// The network is marked as test only when the OFS host name contains this domain text;
		// every other host counts as the main network.
		setTestNetwork(conn.getHost().contains("walletnet.example"));
		m_WalletTabManager.queueTransition(new Integer(WTabManager.M_LOGIN1));
		// this needs to be amongst the final things done, and it needs to be run on the
		// Spark Swing thread
        SwingUtilities.invokeLater
        (
		    new Runnable()
		    {
		        public void run()
		        {
		        	m_PricingModule.run();
		        	m_PricingModule.initPriceFetching();
		        	addTabsToSpark();

		        	m_WalletTabManager.makeTransition();
		        }
		    }
        );

	}
	else
	{
		Log.error("XMPP server does not support voucher safe operations");
	}

	m_InitTimestamp = new Date();
	Log.debug("AlriNex Client Plugin Initialized");
}


/////////////////////////////////////////////////////////////////////////
/**
*  The interface necessary for Spark to invoke at shut down. Do what is
*  necessary to do an orderly shutdown.
 */
public void shutdown()
{
	if (m_InactivityTimer != null)
	{
		m_InactivityTimer.cancel();
		m_InactivityTimer = null;
	}

	// The state is cleared first, so the timer callback and the connection callbacks fall into
	// their null-state branches while the rest is torn down.
	m_StateData = null;
	if (m_ProviderManager == null)
		m_ProviderManager = ProviderManager.getInstance();

	m_ProviderManager.removeIQProvider("vsc_ofs", "jabber:iq:voucher-safe#vsc-ofs");
	m_ProviderManager.removeIQProvider("sys_pks", "jabber:iq:voucher-safe#sys-pks");
	m_ProviderManager.removeIQProvider("vsc_dht", "jabber:iq:voucher-safe#vsc-dht");
	m_ProviderManager.removeIQProvider("vsc_sds", "jabber:iq:voucher-safe#vsc-sds");
	m_ProviderManager.removeIQProvider("vsc_ofs", "jabber:iq:silent-market#vsc-ofs");
	m_ProviderManager.removeIQProvider("vsc_ofs", "jabber:iq:silent-vault#vsc-ofs");

	m_ProviderManager.removeExtensionProvider("web_vsc", "jabber:message:voucher-safe#web-vsc");
	m_ProviderManager.removeExtensionProvider("vsc_ofs", "jabber:message:silent-market#vsc-ofs");
	m_ProviderManager.removeExtensionProvider("vsc_ofs", "jabber:message:silent-vault#vsc-ofs");

	XMPPConnection conn = getOFSConnection();
	if (conn != null)
	{
		// The message listeners are removed only while the OFS connection is up; on a closed
		// connection they remain registered.
		if (conn.isConnected())
		{
			conn.removePacketListener(m_WebListener);
			conn.removePacketListener(m_SVMListener);
			conn.removePacketListener(m_SVXListener);
		}
	}

	m_OFSListener = null;
	if (m_PKSListener != null)
		m_PKSListener.closePKSConnection();
	m_PKSListener = null;

	if (m_DHTListener != null)
		m_DHTListener.closeDHTConnection();
	m_DHTListener = null;

	if (m_SDSListener != null)
		m_SDSListener.closeSDSConnection();
	m_SDSListener = null;
	m_WebListener = null;

	m_WebMsgFilter = null;
	m_SVMMsgFilter = null;
	m_SVXMsgFilter = null;
	m_SVMListener = null;
	m_SVXListener = null;

	// The provider manager is dropped after use, and the check above reacquires it if shutdown
	// runs a second time.
	m_ProviderManager = null;

	if (m_PricingModule != null)
	{
	    m_PricingModule.cancelPriceFetching();
		m_PricingModule = null;
	}

	if (m_WalletTabManager != null)
	{
		m_WalletTabManager.deallocatePanes();
		m_WalletTabManager = null;
	}

	if (m_ExchangeTabManager != null)
	{
		m_ExchangeTabManager.deallocatePanes();
		m_ExchangeTabManager = null;
	}

	if (m_MarketplaceTabManager != null)
	{
		m_MarketplaceTabManager.deallocatePanes();
		m_MarketplaceTabManager = null;
	}

	// The spent tokens are written out before the secrets are reset.
	if (m_SpentCache != null)
		m_SpentCache.syncSpentTokens();

    resetSecrets();

	Log.debug("Silent-Vault Client Plugin De-initialized");
}

/////////////////////////////////////////////////////////////////////////
/**
*  The interface necessary for Spark to invoke to see if we can shutdown.
*  Since we have no issues, mark us as always shutdown ready.
 */
public boolean canShutDown()
{
	return true;
}

/////////////////////////////////////////////////////////////////////////
/**
*  The interface necessary for SPark to invoke on a uninstall. This may
 * ultimately need to do some more stuff, maybe what we do on a shutdown.
*/
public void uninstall()
{
}

/////////////////////////////////////////////////////////////////////////
/**
*  Reset the components that need to go away when the user logs out.
*/
public void resetSecrets()
{
	m_LoginSecrets = new VsSecrets();
}

/////////////////////////////////////////////////////////////////////////
/**
*  Add the tabs managed by this plugin to the Spark frame
*/
private void addTabsToSpark()
{
	GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
	g.preferProportionalFonts();

	Workspace workspace = SparkManager.getWorkspace();  // get stuff from Spark
	SparkTabbedPane tabbedPane = workspace.getWorkspacePane();  // get stuff from Spark

	tabbedPane.addTab("Wallet", SparkRes.getImageIcon("LOGIN_KEY_IMAGE"), m_WalletTabManager, "Perform wallet operations");
	tabbedPane.addTab("Exchanges", M_SVIcon.getIcon(), m_ExchangeTabManager,  "AlriNex Exchange operations");
	tabbedPane.addTab("Marketplaces", M_SVIcon.getIcon(), m_MarketplaceTabManager, "AlriNex Market operations");

	// clear the drop targets on the tab panes
	m_WalletTabManager.setDropTarget(null);
	m_ExchangeTabManager.setDropTarget(null);
	m_MarketplaceTabManager.setDropTarget(null);

	final MainWindow mainWindow = SparkManager.getMainWindow();

		// Wallet menu additions
    JMenu advMenu = new JMenu("Wallet");
    advMenu.setMnemonic(KeyEvent.VK_W);

	final XMPPConnection conn = getOFSConnection();

	m_ShowJIDAction = new AbstractAction("Show JID")
	{
        public void actionPerformed(ActionEvent actionEvent)
        {
        	if ((conn != null) && conn.isConnected())
        	{
				JFrame jPop = new JFrame("Your Jabber ID");
				jPop.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
				JTextArea jid = new JTextArea(9, 30);
				jid.setEditable(false);
				jid.setLineWrap(true);
				jid.setFont(new Font("SansSerif", Font.PLAIN, 12));
				jid.setWrapStyleWord(true);

				StringBuilder jidTxt = new StringBuilder(128);
				jidTxt.append("Your current Jabber ID (JID) is:\n\n");
				String userJID = conn.getUser();
				// The JID is shown without its resource part, which is the text after the last
				// '/'. If the JID has no '/', lastIndexOf returns -1 and substring throws.
				int slash = userJID.lastIndexOf('/');

				jidTxt.append(userJID.substring(0,  slash) + "\n\n");
				jidTxt.append("You may be asked for this to make a payment on ");
				jidTxt.append("a website which accepts vouchers.\n");
				jid.setText(jidTxt.toString());

				jPop.add(jid);
				jPop.setSize(new Dimension(230, 150));
				jPop.setLocationRelativeTo(mainWindow);
				jPop.setVisible(true);
				registerPopup(jPop);
        	}
        	else
	        	m_WalletTabManager.showInfo("You are not presently connected");
        }
    };

	JMenuItem jidItem = new JMenuItem(m_ShowJIDAction);
	jidItem.setMnemonic(KeyEvent.VK_J);
    jidItem.setIcon(SparkRes.getImageIcon("SMALL_USER1_INFORMATION"));
    jidItem.setToolTipText("Display your anonymous Jabber connect ID");
	advMenu.add(jidItem);

	m_GetJIDAction = new AbstractAction("Get JID")
	{
        public void actionPerformed(ActionEvent actionEvent)
        {
        	if ((conn != null) && conn.isConnected())
        	{
				String userJID = conn.getUser();
				// The copied JID is cut at the last '/', the same way as in Show JID, and needs a
				// '/' in the JID.
				int slash = userJID.lastIndexOf('/');
				StringSelection ss = new StringSelection(userJID.substring(0,  slash));
				Toolkit tk = Toolkit.getDefaultToolkit();
				Clipboard sysClip = tk.getSystemClipboard();
				sysClip.setContents(ss, ss);
        		m_WalletTabManager.showInfo("Your JID has been copied to the clipboard.\nYou may use this to make a payment on a website which accepts vouchers.");
        	}
        	else
	        	m_WalletTabManager.showInfo("You are not presently connected");
        }
    };

	JMenuItem jidItem2 = new JMenuItem(m_GetJIDAction);
	jidItem2.setMnemonic(KeyEvent.VK_G);
    jidItem2.setIcon(SparkRes.getImageIcon("NOTEBOOK_IMAGE"));
    jidItem2.setToolTipText("Copy your anonymous Jabber connect ID to the clipboard");
	advMenu.add(jidItem2);

	m_ShowPricesAction = new AbstractAction("Show Prices")
	{
        public void actionPerformed(ActionEvent actionEvent)
        {
        	if ((m_StateData == null) || !m_StateData.isLoggedIn())
	        	m_WalletTabManager.showError("cannot display prices", "not logged in", "please log into your wallet first");
			else
			{
				m_WalletTabManager.queueTransition(new Integer(WTabManager.M_PRICES));
				m_WalletTabManager.makeTransition();
			}
        }
    };

	JMenuItem pricesItem = new JMenuItem(m_ShowPricesAction);
	pricesItem.setMnemonic(KeyEvent.VK_P);
	pricesItem.setToolTipText("Display current gold prices");
	pricesItem.setIcon(SparkRes.getImageIcon("DOWN_ARROW_IMAGE"));
	advMenu.add(pricesItem);

	m_ShowTokensAction = new AbstractAction("Show Tokens")
	{
        public void actionPerformed(ActionEvent actionEvent)
        {
        	if ((m_StateData != null) && m_StateData.isLoggedIn())
    		{
    			JFrame tPop = new JFrame("Snapshot of Tokens in " + m_LoginSecrets.getVSnumber());
    			tPop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    				// give explanation and the board
    			JTable tokTab = m_WalletTabManager.getHomePane().getTokenTable();
    			JScrollPane js = new JScrollPane(tokTab);
    			tPop.setMinimumSize(new Dimension(455, 250));
    			tPop.setPreferredSize(new Dimension(610, 400));
    			tPop.add(js);
    			tPop.setLocationRelativeTo(m_WalletTabManager);
    			tPop.setVisible(true);
    			registerPopup(tPop);
    		}
    		else
        		m_WalletTabManager.showInfo("You are not logged in to a wallet");
        }
    };

	JMenuItem tokensItem = new JMenuItem(m_ShowTokensAction);
	tokensItem.setMnemonic(KeyEvent.VK_T);
	tokensItem.setToolTipText("Display the actual tokens in your safe");
	tokensItem.setIcon(SparkRes.getImageIcon("SMALL_DOCUMENT_VIEW"));
	advMenu.add(tokensItem);

	m_ValidateAction = new AbstractAction("Validate")
	{
        public void actionPerformed(ActionEvent actionEvent)
        {
           	MenuPane mp = m_WalletTabManager.getMenuPane();
           	if (mp != null)  // close any pop-ups from the panel view
           		mp.closeVoucherPopup();

        	if (m_StateData != null && m_StateData.isLoggedIn())
        	{
        		m_WalletTabManager.queueTransition(new Integer(WTabManager.M_VALIDATE));
				m_WalletTabManager.makeTransition();
        	}
        	else
		        m_WalletTabManager.showError("cannot validate", "not logged in", "you must log into your wallet first");
        }
    };

	JMenuItem validateItem = new JMenuItem(m_ValidateAction);
	validateItem.setMnemonic(KeyEvent.VK_V);
	validateItem.setToolTipText("Re-validate a voucher");
	validateItem.setIcon(SparkRes.getImageIcon("CIRCLE_CHECK_IMAGE"));
	advMenu.add(validateItem);

	m_SplitAction = new AbstractAction("Split")
	{
        public void actionPerformed(ActionEvent actionEvent)
        {
           	MenuPane mp = m_WalletTabManager.getMenuPane();
           	if (mp != null)  // close any pop-ups from the panel view
           		mp.closeVoucherPopup();

        	if (m_StateData != null && m_StateData.isLoggedIn())
        	{
        		m_WalletTabManager.queueTransition(new Integer(WTabManager.M_SPLIT));
				m_WalletTabManager.makeTransition();
        	}
        	else
		        m_WalletTabManager.showError("cannot split", "not logged in", "you must log into your wallet first");
        }
    };

	JMenuItem splitItem = new JMenuItem(m_SplitAction);
	splitItem.setMnemonic(KeyEvent.VK_S);
	splitItem.setToolTipText("Split a voucher into smaller vouchers");
	splitItem.setIcon(SparkRes.getImageIcon("SMALL_DOCUMENT_ADD"));
	advMenu.add(splitItem);

	m_MergeAction = new AbstractAction("Merge")
	{
        public void actionPerformed(ActionEvent actionEvent)
        {
           	MenuPane mp = m_WalletTabManager.getMenuPane();
           	if (mp != null)  // close any pop-ups from the panel view
           		mp.closeVoucherPopup();

        	if (m_StateData != null && m_StateData.isLoggedIn())
        	{
        		m_WalletTabManager.queueTransition(new Integer(WTabManager.M_MERGE));
				m_WalletTabManager.makeTransition();
        	}
        	else
		        m_WalletTabManager.showError("cannot merge", "not logged in", "you must log into your wallet first");
        }
    };

	JMenuItem mergeItem = new JMenuItem(m_MergeAction);
	mergeItem.setMnemonic(KeyEvent.VK_M);
	mergeItem.setToolTipText("Consolidate vouchers into one");
	mergeItem.setIcon(SparkRes.getImageIcon("FUNNEL_DOWN_16x16"));
	advMenu.add(mergeItem);

	AbstractAction purchTok = new AbstractAction("Buy Tokens")
	{
        public void actionPerformed(ActionEvent actionEvent)
        {
           	MenuPane mp = m_WalletTabManager.getMenuPane();
           	if (mp != null)  // close any pop-ups from the panel view
           		mp.closeVoucherPopup();

        	if (m_StateData != null && m_StateData.isLoggedIn())
        	{
        		m_WalletTabManager.queueTransition(new Integer(WTabManager.M_PURCHASE_TOKENS));
				m_WalletTabManager.makeTransition();
        	}
        	else
		        m_WalletTabManager.showError("cannot buy tokens", "not logged in", "you must log into your wallet first");
        }
    };

	JMenuItem purchItem = new JMenuItem(purchTok);
	purchItem.setMnemonic(KeyEvent.VK_B);
	purchItem.setToolTipText("Purchase tokens manually");
	purchItem.setIcon(SparkRes.getImageIcon("SMALL_AGENT_IMAGE"));
	advMenu.add(purchItem);

	m_ExpiredAction = new AbstractAction("Expired Vouchers")
	{
        public void actionPerformed(ActionEvent actionEvent)
        {
          	if ((m_StateData == null) || !m_StateData.isLoggedIn())
	        	m_WalletTabManager.showError("cannot process expired vouchers", "not logged in", "please log into your wallet first");
			else
			{
				m_WalletTabManager.queueTransition(new Integer(WTabManager.M_EXPIRED));
				m_WalletTabManager.makeTransition();
			}
         }
    };

	JMenuItem expiredItem = new JMenuItem(m_ExpiredAction);
	expiredItem.setMnemonic(KeyEvent.VK_X);
	expiredItem.setToolTipText("Deal with any expired vouchers");
	expiredItem.setIcon(SparkRes.getImageIcon("RED_FLAG_16x16"));
	advMenu.add(expiredItem);

	m_CloseSafeAction = new AbstractAction("Close Wallet")
	{
        public void actionPerformed(ActionEvent actionEvent)
        {
        	if ((m_StateData != null) && m_StateData.isLoggedIn())
        	{
        		m_WalletTabManager.queueTransition(new Integer(WTabManager.M_CLOSE_SAFE1));
				m_WalletTabManager.makeTransition();
        	}
        	else
		        m_WalletTabManager.showError("cannot close wallet", "not logged in", "you must log into your wallet first");
        }
    };

	JMenuItem closeItem = new JMenuItem(m_CloseSafeAction);
	closeItem.setMnemonic(KeyEvent.VK_C);
	closeItem.setToolTipText("Close out your wallet");
	closeItem.setIcon(SparkRes.getImageIcon("BRICKWALL_IMAGE"));
	advMenu.add(closeItem);

	m_LogoutAction = new AbstractAction("Logout")
	{
        public void actionPerformed(ActionEvent actionEvent)
        {
        	if ((m_StateData != null) && m_StateData.isLoggedIn())
        	{
        		doLogout();
				m_WalletTabManager.queueTransition(new Integer(WTabManager.M_LOGIN1));
				m_WalletTabManager.makeTransition();
        	}
        	else
	        	m_WalletTabManager.showInfo("You are not logged into a wallet");
        }
    };

	JMenuItem logoutItem = new JMenuItem(m_LogoutAction);
	logoutItem.setToolTipText("Log out of your wallet");
	logoutItem.setOpaque(false);
	logoutItem.setIcon(SparkRes.getImageIcon("LINK_DELETE_16x16"));
	logoutItem.setMnemonic(KeyEvent.VK_L);
	advMenu.add(logoutItem);

	JMenuBar jmb = mainWindow.getJMenuBar();
	jmb.add(advMenu);

	m_TutorialHelpAction = new AbstractAction("Tutorials")
	{
        public void actionPerformed(ActionEvent actionEvent)
        {
			m_WalletTabManager.queueTransition(new Integer(WTabManager.M_TUTORIALS));
			m_WalletTabManager.makeTransition();
        }
    };

	JMenuItem tutorialsItem = new JMenuItem(m_TutorialHelpAction);
	// Uses the same T mnemonic as Show Tokens, but in the Help menu, so the two do not clash.
	tutorialsItem.setMnemonic(KeyEvent.VK_T);
	tutorialsItem.setToolTipText("Go to user tutorials");
	tutorialsItem.setIcon(SparkRes.getImageIcon("SMALL_DOCUMENT_VIEW"));

	JMenu helpMenu = mainWindow.getMenuByName("Help");
	if (helpMenu != null)
	{
		helpMenu.addSeparator();
		helpMenu.add(tutorialsItem);
	}
	else
		Log.error("Could not find Spark Help menu to add Tutorials");

	// The connection was captured when the menus were built, so this choice reflects the state at
	// tab setup, not at the time the action runs.
	if (conn != null)  // we should be connected if the plugin initial load is complete
		m_WalletTabManager.queueTransition(new Integer(WTabManager.M_LOGIN1));
	else
		m_WalletTabManager.queueTransition(new Integer(WTabManager.M_DISCONNECTED));
	m_WalletTabManager.makeTransition();
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the "state" of the client.
*/
public VscState getVscState()
{
	return m_StateData;
}

/////////////////////////////////////////////////////////////////////////
/**
 * Get the VS authentication secrets at login time of the user.
 * @return the login secrets
 */
public VsSecrets getLoginSecrets()
{
	return m_LoginSecrets;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the provider manager for this client.
*/
public ProviderManager getProviderManager()
{
	return m_ProviderManager;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the OFS listener so we can tell it what to do when
*  giving us an interesting event.
*/
public OFSListener getOFSListener()
{
	return m_OFSListener;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the PKS listener so we can tell it what to do when
*  giving us an interesting event.
*/
public PKSListener getPKSListener()
{
	return m_PKSListener;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the web connection listener.
*/
public WebListener getWebListener()
{
	return m_WebListener;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the SVX connection listener.
*/
public SVXListener getSVXListener()
{
	return m_SVXListener;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the SVM connection listener.
*/
public SVMListener getSVMListener()
{
	return m_SVMListener;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the wallet tab manager.
*/
public WTabManager getWalletTabManager()
{
	return m_WalletTabManager;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the exchange tab manager.
*/
public XTabManager getExchangeTabManager()
{
	return m_ExchangeTabManager;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the marketplace tab manager.
*/
public MTabManager getMarketplaceTabManager()
{
	return m_MarketplaceTabManager;
}

/////////////////////////////////////////////////////////////////////////
/**
 * Set the selected tab pane in the Spark tabbed pane
 */
public void setSelectedTab(Component comp)
{
	if (comp == null)
		return;

	Workspace workspace = SparkManager.getWorkspace();  // get stuff from Spark
	SparkTabbedPane tabbedPane = workspace.getWorkspacePane();  // get stuff from Spark

    // A component that is not a tab is logged and ignored rather than throwing.
    int tIdx = tabbedPane.indexOfComponent(comp);
	if (tIdx == -1)
	{
		Log.error("No tab for this component");
		return;
	}

	tabbedPane.setSelectedIndex(tIdx);
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the SDS listener to tell it what to do when it 
*  gives us an interesting event.
*/
public SDSListener getSDSListener()
{
	return m_SDSListener;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the DHT listener to tell it what to do when it 
*  gives us an interesting event.
*/
public DHTListener getDHTListener()
{
	return m_DHTListener;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the object that keeps track of spent tokens
*/
public SpentTokenCache getTokenCache()
{
	return m_SpentCache;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the object that keeps track of current asset pricing
*/
public AssetPriceCache getPricingModule()
{
	return m_PricingModule;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get a reference to the user preferences object
*/
public VSPreferences getUserPreferences()
{
	return m_UserPrefs;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Get the current OFS operational timeout value in milliseconds.
*/
public long getTimeout()
{
	// With no preferences loaded the default is 60000 ms; otherwise the preference in seconds is
	// multiplied by 1000.
	long tout = 60000;
	if (m_UserPrefs != null)
		tout = m_UserPrefs.getTimeout() * M_Thou;

	return tout;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Convenience routine to get at the OFS connection. a retrieval of this
 * is the correct way to get at the OFS connection used by other objects
 * in this plugin.
*/
public XMPPConnection getOFSConnection()
{
	return SparkManager.getConnection();
}

/////////////////////////////////////////////////////////////////////////
/**
 * Return the full name of the Spark log directory.
 */
public File getLogDir()
{
	return Spark.getLogDirectory();
}

/////////////////////////////////////////////////////////////////////////
/**
 * Return the full name of the Spark application directory.
 * @return the full name of the Spark user home directory
 */
public String getSparkUserHome()
{
	return Spark.getSparkUserHome();
}

/////////////////////////////////////////////////////////////////////////
/**
 * Return to the caller whether we are connected to the test network or
 * the main network. Valid only when running from an active XMPP connection.
 */
public boolean isTestNetwork()
{
	return m_TestNet;
}

/////////////////////////////////////////////////////////////////////////
/**
*  Return how many seconds it has been since voucher safe initalization.
 * Really it is how long we have been connected to the OFS.
*/
public int getTimeSinceInit()
{
	if (m_InitTimestamp == null)
		return 0;

	Date now = new Date();
	// Elapsed whole seconds, cut to an int; for example 90500 ms gives 90.
	int duration = (int) ((now.getTime() - m_InitTimestamp.getTime()) / M_Thou);

	return duration;
}

////////////////////////////////////////////////////////////////////////////
/**
*  Return the control object for the AlriNex Market plug-in
*/
public SVMPlugin getSVMPlugin()
{
	return m_SVMPlugin;
}

////////////////////////////////////////////////////////////////////////////
/**
*  Return the packet filter for the web connection
*/
public PacketFilter getWebMsgFilter()
{
	return m_WebMsgFilter;
}

////////////////////////////////////////////////////////////////////////////
/**
*  Return the packet filter for the SVX connection
*/
public PacketFilter getSVXMsgFilter()
{
	return m_SVXMsgFilter;
}

////////////////////////////////////////////////////////////////////////////
/**
*  Return the packet filter for the SVM connection
*/
public PacketFilter getSVMMsgFilter()
{
	return m_SVMMsgFilter;
}

////////////////////////////////////////////////////////////////////////////
/**
 * Main purpose is to connect and login to the collection of DHTs.
 * We cycle through the list of DHTs to find one that works. If one works
 * that is not first on the recorded DHT list, it is moved to the front so
 * that a retry at VS login will try to reconnect to the same DHT first.
 */
public XMPPConnection openDHT()
{
	XMPPConnection retConn = m_DHTListener.getDHTConnection();
	if (retConn != null)
		return retConn;

	// make sure we have a list to choose from
	ArrayList<InetSocketAddress> dhtList = m_LoginSecrets.getDHTNodes();
	if (dhtList.isEmpty())
	{
		Log.error("No DHTs recorded!");
		m_WalletTabManager.showError("No DHT set!");
		return retConn;
	}

	// The global Smack reply timeout is shortened to 10 seconds for the search and put back
	// afterwards; every exit after this point must pass the restore, or later requests keep the
	// short timeout.
	int orgTimeout = SmackConfiguration.getPacketReplyTimeout();
	// use a shorter reply timeout while trying the DHTs
	SmackConfiguration.setPacketReplyTimeout(10 * M_Thou);

	String dhtDomain = m_LoginSecrets.getDHTDomain();

	Iterator<InetSocketAddress> dhti = dhtList.iterator();
	InetSocketAddress usedAddr = null;
	while(dhti.hasNext())
	{  // entries after the first, or a failed connect, get a port 80 ping
	   // to kick start the connection
		InetSocketAddress dhtAddr = dhti.next();

		ConnectionConfiguration cc =
				new ConnectionConfiguration(dhtAddr.getHostString(), dhtAddr.getPort(), dhtDomain);
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPConnection dhtConn = new XMPPConnection(cc);

		boolean pinged = false;
		// Only the first list entry is tried directly; later entries must answer an HTTP request
		// on port 80 first or they are skipped without any XMPP attempt.
		if (dhtList.indexOf(dhtAddr) != 0)
		{
			if (!port80KitePing(dhtAddr.getHostString()))
			{
				Log.error("Ping " + dhtAddr.getHostString() + ":80 failed");
				continue;
			}

			pinged = true;
		}

		try
		{
			dhtConn.connect();
		}
		catch (XMPPException xe)
		{
			Log.error("Could not connect to DHT " + dhtDomain + " at " +
					  dhtAddr.getHostString() + ":" + dhtAddr.getPort());

			// A failed connect gets one retry, but only after a port 80 ping that has not already
			// been done for this entry; if that ping fails the entry is skipped.
			if (pinged || !port80KitePing(dhtAddr.getHostString()))
				continue;

			try
			{
				dhtConn.connect();
			}
			catch (XMPPException xe2)
			{
				Log.error("Also failed after :80 ping");
				continue;
			}
		}

		// Reached only after a successful connect; a failed anonymous login disconnects this
		// connection so that no half-open socket is left before the next entry is tried.
		try
		{
			dhtConn.loginAnonymously();
		    retConn = dhtConn;
			Log.debug("Successful connect to DHT " + dhtDomain + " at path " +
				   dhtAddr.getHostString() + ':' + dhtAddr.getPort());
			usedAddr = dhtAddr;
		}
		catch (XMPPException xe)
		{
			Log.error("Could not login anon to DHT " + dhtDomain + " at path " +
					  dhtAddr.getHostString() + ':' + dhtAddr.getPort(), xe);
			dhtConn.disconnect();
			continue;
		}

		// The first entry that connects and logs in ends the loop, so retConn and usedAddr always
		// name the same entry.
		break;
	}

	SmackConfiguration.setPacketReplyTimeout(orgTimeout);

	if (retConn == null)
	{
		m_WalletTabManager.showError("DHT connect failure");
		return retConn;  // no joy
	}

	m_DHTListener.setDHTConnection(retConn);

	String connHost = retConn.getHost();

	// if connection location not the first on the list, put it first to save searching next time
	if (dhtList.indexOf(usedAddr) != 0)
	{
		reorderGateways(dhtList, connHost);

		// if we did not just open a SDS, this connection would have been next, so put it there too
		if (m_SDSListener.getSDSConnection() == null)
			reorderGateways(m_LoginSecrets.getSDSGateways(), connHost);
	}

	return retConn;
}

////////////////////////////////////////////////////////////////////////////
/**
 * Main purpose is to connect and login to the collection of SDSs in the
 * user's metadata. In this version, it is an anonymous login.
 * We cycle through the list of SDSs to find one that works. If one works
 * that is not first on the recorded SDS list, it is moved to the front so
 * that a retry at VS login will try to reconnect to the same SDS first.
 */
public XMPPConnection openSDS()
{
	XMPPConnection retConn = m_SDSListener.getSDSConnection();
	if (retConn != null)
		return retConn;

	// make sure we have a list to choose from
	ArrayList<InetSocketAddress> sdsList = m_LoginSecrets.getSDSGateways();
	if (sdsList.isEmpty())
	{
		Log.error("No SDSs recorded!");
		m_WalletTabManager.showError("No SDS set!");
		return retConn;
	}

	// The reply timeout is shortened to 10 seconds for the search and is restored on every path
	// that gets past this point.
	int orgTimeout = SmackConfiguration.getPacketReplyTimeout();
	// use a shorter reply timeout while trying the SDSs
	SmackConfiguration.setPacketReplyTimeout(10 * M_Thou);
	
	String sdsDomain = m_LoginSecrets.getSDSDomain();

	Iterator<InetSocketAddress> sdsi = sdsList.iterator();
	InetSocketAddress usedAddr = null;
	while(sdsi.hasNext())
	{  // entries after the first, or a failed connect, get a port 80 ping
	   // to kick start the connection
		InetSocketAddress sdsAddr = sdsi.next();

		ConnectionConfiguration cc =
				new ConnectionConfiguration(sdsAddr.getHostString(), sdsAddr.getPort(), sdsDomain);
		cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		XMPPConnection sdsConn = new XMPPConnection(cc);

		boolean pinged = false;
		// Only the first list entry is tried directly; later entries must answer an HTTP request
		// on port 80 first or they are skipped.
		if (sdsList.indexOf(sdsAddr) != 0)
		{
			if (!port80KitePing(sdsAddr.getHostString()))
			{
				Log.error("Ping " + sdsAddr.getHostString() + ":80 failed");
				continue;
			}

			pinged = true;
		}

		try
		{
			sdsConn.connect();
		}
		catch (XMPPException xe)
		{
			Log.error("Could not connect to SDS " + sdsDomain + " at " +
					  sdsAddr.getHostString() + ":" + sdsAddr.getPort());

			// A failed connect gets one retry after a port 80 ping, unless that ping was already
			// made for this entry.
			if (pinged || !port80KitePing(sdsAddr.getHostString()))
				continue;

			try
			{
				sdsConn.connect();
			}
			catch (XMPPException xe2)
			{
				Log.error("Also failed after :80 ping");
				continue;
			}
		}

		try
		{
			sdsConn.loginAnonymously();
		    retConn = sdsConn;
			Log.debug("Successful connect to SDS " + sdsDomain + " at path " +
				   sdsAddr.getHostString() + ':' + sdsAddr.getPort());
			usedAddr = sdsAddr;
		}
		catch (XMPPException xe)
		{
			Log.error("Could not login anon to SDS " + sdsDomain + " at path " +
					  sdsAddr.getHostString() + ':' + sdsAddr.getPort(), xe);
			sdsConn.disconnect();
			continue;
		}
		
		break;
	}

	SmackConfiguration.setPacketReplyTimeout(orgTimeout);

	if (retConn == null)
	{
		m_WalletTabManager.showError("SDS connect failure");
		return retConn;  // no joy
	}

	m_SDSListener.setSDSConnection(retConn);

	String connHost = retConn.getHost();

	// if connection location not the first on the list, put it first to save searching next time
	if (sdsList.indexOf(usedAddr) != 0)
	{
		reorderGateways(sdsList, connHost);

		// if we did not just open a DHT, this connection would have been next, so put it there too
		if (m_DHTListener.getDHTConnection() == null)
			reorderGateways(m_LoginSecrets.getDHTNodes(), connHost);
	}

	return retConn;
}


/////////////////////////////////////////////////////////////////////////
/**
*  Log out of the wallet by making sure all secrets are cleared and the
*  spent token cache is gone.
*/
public void doLogout()
{
	SparkTabbedPane tPane = SparkManager.getWorkspace().getWorkspacePane();
	tPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	// doLogout assumes initialize completed its full setup path; the state, cache, listeners and
	// tab managers it uses are null when the server lacked VP or SDS, or after shutdown.
	m_StateData.setLoggedIn(false);
	m_SpentCache.purgeSpentTokens();
	m_DHTListener.closeDHTConnection();
	m_DHTListener.getDHTrecs().clear();
	m_SDSListener.closeSDSConnection();
	m_PKSListener.closePKSConnection();

	tPane.setCursor(null);


	// Every registered popup is disposed, even one that was hidden with HIDE_ON_CLOSE, and the set
	// is then emptied so that no frame survives a logout.
	for (JFrame popup : m_PopupList)
	{
		popup.dispose();
	}
	m_PopupList.clear();

	// put the marketplace and exchange tabs back to a clean slate
	m_ExchangeTabManager.queueTransition(new Integer(XTabManager.M_LOGOUT_EXCHANGE));
	m_ExchangeTabManager.makeTransition();
	m_MarketplaceTabManager.queueTransition(new Integer(MTabManager.M_LOGOUT_MARKET));
	m_MarketplaceTabManager.makeTransition();

	// The secrets are replaced only after the connections close, so the old secrets stay available
	// to the close calls above.
	resetSecrets();
	VPAssetConfig.m_AssetConfig.clear();

	setSelectedTab(m_WalletTabManager);

	System.gc();
}

/////////////////////////////////////////////////////////////////////////
/**
 * Registers one of the permanent pop-ups with the plugin so that these can
 * be closed on a logout operation.
 */
public void registerPopup(JFrame win)
{
	if (win != null)
		m_PopupList.add(win);
}

/////////////////////////////////////////////////////////////////////////
/**
 * De-register a pop-up from the list. Used when the pop-ups are "temporary"
 * instead of "permanent".
 */
public void deregisterPopup(JFrame win)
{
	if (win != null)
		m_PopupList.remove(win);
}

/////////////////////////////////////////////////////////////////////////
/**
 * Set the internal indicator as to whether we are connected to the test
 * network or the main network.
 */
public void setTestNetwork(boolean stat)
{
	m_TestNet = stat;
}


/////////////////////////////////////////////////////////////////////////
/**
 * Get the status bar on the home pane that is currently active.
 */
public JPanel getStatusBar()
{
	if (m_WalletTabManager != null)
	{
		HomePane hp = m_WalletTabManager.getHomePane();
		if (hp != null)
			return hp.getStatusBar();
	}

	return null;
}

/////////////////////////////////////////////////////////////////////////
/**
 * Set the status bar on the home pane back to the default.
 */
public void setDefaultStatusBar()
{
	String connectTxt = null;
	int strut = 0;

	XMPPConnection conn = getOFSConnection();
	if ((conn != null) && conn.isConnected())
	{
		connectTxt = " Connected to OFS gateway - Ready";
		strut = 260;
	}
	else
	{
		connectTxt = " Not connected";
		strut = 400;
	}

	JLabel conLab = new JLabel(connectTxt);
	conLab.setFont(m_OFSConnectListener.M_LabFont);
	Component strutBox = Box.createHorizontalStrut(strut);

	JPanel statBar = getStatusBar();
	if (statBar != null)
	{
		statBar.removeAll();
	    statBar.add(conLab);
		statBar.add(strutBox);
		statBar.invalidate();
	    statBar.revalidate();
		statBar.repaint();
	}
}

//////////////////////////////////////////////////////////////////////////////
/**
*  Try to get a TCP connection opened before a real protocol connection
 * attempt is made, by making an HTTP request on port 80 of the host.
 */
public boolean port80KitePing(String xmppHost)
{
	boolean ret = false;

	try
	{
		URL pkURL = new URL("http", xmppHost, 80, "/");
		URLConnection pkConn = pkURL.openConnection();

		HttpURLConnection preConn = (HttpURLConnection) pkConn;
		preConn.setRequestMethod("GET");
		preConn.setAllowUserInteraction(false);
		// setDoOutput(true) does not send a body here; the request only forces a TCP connection.
		// Any HTTP answer, including an error status, counts as success.
		preConn.setDoOutput(true);
		// Connect and read timeouts are each 10 seconds, so a ping to an unreachable host can take
		// up to about 20 seconds.
		preConn.setConnectTimeout(10000);
		preConn.setReadTimeout(10000);
		preConn.connect();
		preConn.getResponseCode();  // probably an error page
		preConn.disconnect();
		ret = true;
	}
	catch (MalformedURLException mue)
	{
		Log.error("Could not construct URL for pre-connect step", mue);
	}
	catch (ProtocolException pe)
	{
		Log.error("Could not connect to URL for pre-connect step", pe);
	}
	catch (IOException ioe)
	{
		Log.error("Could not connect to URL for pre-connect step");
	}

	return ret;
}

//////////////////////////////////////////////////////////////////////////////
/**
 * Helper function that reorders a list of inet addresses so that host specified
 * is first on the list. This is done for gateway lists when we are connecting
 * to a host different than the first choice.
 */
public void reorderGateways(ArrayList<InetSocketAddress> gtwyList, String firstHost)
{
	if (gtwyList == null || gtwyList.isEmpty())
		return;

	InetSocketAddress firstEntry = null;
	for (InetSocketAddress isa : gtwyList)
	{
		// The first entry whose host string matches exactly is moved to the front. No DNS lookup
		// is done, so a host stored as an IP never matches a host name.
		if (isa.getHostString().equals(firstHost))
		{
			firstEntry = isa;
			break;
		}
	}

	if (firstEntry != null)
	{
		gtwyList.remove(firstEntry);
		gtwyList.add(0, firstEntry);
	}
	else
		Log.error("Host " + firstHost + " not found on gtwyList");
}

//////////////////////////////////////////////////////////////////////////////
/**
 * Allows for the specification of a AlriNex marketplace listener other than
 * the default, if needed. It also deals with a possibly existing old version
 * of the SVM listener.
 */
public void setSVMListener(SVMListener newListener)
{
	XMPPConnection conn = getOFSConnection();
	// The old listener is removed before the new one is added, so packets are not handled twice;
	// the filter must already exist, meaning initialize has run.
	if ((conn != null) && (m_SVMListener != null))
		conn.removePacketListener(m_SVMListener);

	if (newListener == null)  // throw a new one in
		m_SVMListener = new SVMListener(this);
	else
		m_SVMListener = newListener;

	if (conn != null)
		conn.addPacketListener(m_SVMListener, m_SVMMsgFilter);
}

////////////////////////////////////////////////////////////////////////////
/**
 * Allows for the specification of a new AlriNex marketplace tab manager,
 * if needed. It also deals with a possibly existing old version of the pane
 * - remove the old and add the new.
 */
public void setSVMTabManager(MTabManager tabManager)
{
	if (tabManager != null)
	{
		Workspace workspace = SparkManager.getWorkspace();  // get stuff from Spark
		SparkTabbedPane tabbedPane = workspace.getWorkspacePane();  // get stuff from Spark

		// The old tab must be present; otherwise the new manager is not installed at all.
		int tIdx = tabbedPane.indexOfComponent(m_MarketplaceTabManager);
		if (tIdx == -1)
		{
			Log.error("No tab for old Marketplace tab manager");
			return;
		}
		
		tabbedPane.removeTabAt(tIdx);
		m_MarketplaceTabManager = tabManager;
		tabbedPane.addTab("Marketplaces", M_SVIcon.getIcon(), m_MarketplaceTabManager,
				  "AlriNex Market operations");

		// The new tab is added at the end, so its index is looked up again before it is selected.
		tIdx = tabbedPane.indexOfComponent(m_MarketplaceTabManager);
		tabbedPane.setSelectedIndex(tIdx);
	}
}

//////////////////////////////////////////////////////////////////////////////
/**
 * Allows for the specification of a new version of the client-side logic for
 * dealing with the AlriNex marketplace negotiation. 
 */
public void setSVMPlugin(SVMPlugin svmPlug)
{
	if (svmPlug != null)
		m_SVMPlugin = svmPlug;
}

} // end WalletClient class
