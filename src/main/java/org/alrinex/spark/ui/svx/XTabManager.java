package org.alrinex.spark.ui.svx;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.TabManager;

/**
 * Manager of workspace panes for the SVX plugin.
 */
public class XTabManager extends TabManager {
    // UI states
    public static final int M_CONNECT = 1;
    public static final int M_HOME_INIT = 2;
    public static final int M_GO_MAIN_MENU = 3;
    public static final int M_TUTORIALS = 4;
    public static final int M_LOGOUT_EXCHANGE = 5;
    public static final int M_GO_OFFERS = 6;
    public static final int M_GO_BUY = 7;
    public static final int M_GO_SELL = 8;
    public static final int M_GO_TRADE = 9;
    public static final int M_GO_SEARCH = 10;
    public static final int M_GO_ACCEPT = 11;    

    // Consistent button font
    public static final Font M_ButtonFont = new Font("SansSerif", Font.BOLD, 12);


    // Workspace panes
    private ConnectPane m_ConnectPane = new ConnectPane(m_Plugin, this);
    private XHomePane m_HomePane = new XHomePane(m_Plugin, this);
    private XMenuPane m_MenuPane = new XMenuPane(m_Plugin, m_HomePane, this);
    /**
     * These panes stay null until M_HOME_INIT creates them, so their getters return null before
     * the first home initialization.
     */
    private OffersPane m_OffersPane;
    private SearchPane m_SearchPane;
    private TradePane m_TradePane;
    private AcceptPane m_AcceptPane;
    private BuyPane m_BuyPane;
    private SellPane m_SellPane;


    public XTabManager(WalletClient parent) {
        super(parent);

        // Start with the main menu as the home work pane
        m_HomePane.setWorkPane(m_MenuPane);
    } // end constructor


    // Implementations of module manager and parent frame handlers
    @Override
    public void doState(int state) {
        switch (state) {
        case M_CONNECT:
            removeAll();
            add(m_ConnectPane);
            m_ConnectPane.prepDisplay();
            break;

        case M_HOME_INIT:
            removeAll();
            add(m_HomePane);

            // Create work pane sub-menu and transaction views
            m_OffersPane = new OffersPane(m_Plugin, m_HomePane, this);
            m_SearchPane = new SearchPane(m_Plugin, m_HomePane, this);
            m_TradePane = new TradePane(m_Plugin, m_HomePane, this);
            m_AcceptPane = new AcceptPane(m_Plugin, m_HomePane, this);
            m_BuyPane = new BuyPane(m_Plugin, m_HomePane, this);
            m_SellPane = new SellPane(m_Plugin, m_HomePane, this);

            // Display home screen
            m_HomePane.setWorkPane(m_MenuPane);
            m_HomePane.updateTitleText();
            m_MenuPane.prepDisplay();
            break;

        case M_GO_MAIN_MENU:
            m_HomePane.setWorkPane(m_MenuPane);
            m_MenuPane.prepDisplay();
            break;

        case M_TUTORIALS:
            // Fire browser to access tutorials
            URI tutURI = null;
            boolean needManual = false;
            try {
                tutURI = new URI("https://www.wallet-help.example");
            } catch (URISyntaxException use) {
                Log.error("Bad URI for tutorials");
                needManual = true;
            }

            // Make sure some kind of browser is installed
            Desktop browser = null;
            try {
                browser = Desktop.getDesktop();
            } catch (UnsupportedOperationException uoe) {
                needManual = true;
            }
            finally {
                if (!needManual && !browser.isSupported(Desktop.Action.BROWSE))
                    needManual = true;
            }

            // Show manual URL if anything is wrong
            if (needManual) {
                // Display location and text in new window
                JFrame tutPop = new JFrame("SVX Tutorials");
                tutPop.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

                JEditorPane tutViewer = new JEditorPane("text/html", null);
                tutViewer.setBackground(Color.LIGHT_GRAY);
                StringBuilder content = new StringBuilder(512);
                content.append("<html><body bgcolor=\"silver\">");
                content.append("<center><br/><br/><p>");
                content.append("For tutorials help, paste the following URL ");
                content.append("into your browser:</p><br/><br/>");
                content.append("https://www.wallet-help.example<br/>");
                content.append("</center></body></html>");
                tutViewer.setText(content.toString());

                tutPop.add(tutViewer);
                tutPop.setSize(new Dimension(400, 200));
                tutPop.setLocationRelativeTo(this);
                tutPop.setVisible(true);
                m_Plugin.registerPopup(tutPop);

                // Leave the switch here so the browse call is not also attempted.
                break;
            } // end IF browser non-functional

            // Try to fire the browser via Desktop
            try {
                browser.browse(tutURI);
            } catch (IOException ioe) {
                Log.error("Could not invoke browser on tutorials page", ioe);
                showError("Could not display tutorials",
                            "Error opening default browser",
                            "Point your browser to: https://www.wallet-help.example");
            }
            break;

        case M_LOGOUT_EXCHANGE:
            removeAll();
            add(m_ConnectPane);

            // Clear config reference
            m_HomePane.recordConfig(null);

            // Restart login cycle
            m_ConnectPane.prepDisplay();
            break;

        case M_GO_OFFERS:
            m_HomePane.setWorkPane(m_OffersPane);
            // Offers are queried before the display is prepared, so the pane draws current
            // results.
            m_OffersPane.queryOffers();
            m_OffersPane.prepDisplay();
            break;

        case M_GO_BUY:
            m_HomePane.setWorkPane(m_BuyPane);
            m_BuyPane.prepDisplay();
            break;

        case M_GO_SELL:
            m_HomePane.setWorkPane(m_SellPane);
            m_SellPane.prepDisplay();
            break;

        case M_GO_TRADE:
            m_HomePane.setWorkPane(m_TradePane);
            m_TradePane.prepDisplay();
            break;

        case M_GO_SEARCH:
            m_HomePane.setWorkPane(m_SearchPane);
            m_SearchPane.prepDisplay();
            break;

        case M_GO_ACCEPT:
            m_HomePane.setWorkPane(m_AcceptPane);
            m_AcceptPane.prepDisplay();
            break;

        default:
            Log.error("Unsupported SVM UI state " + state);
            break;
        }

        // Save new state and redraw, unless only showing tutorials
        if (state != M_TUTORIALS) {
            m_State = state;
            revalidate();
            repaint();
        }

    } // end doState


    /**
     * @return panel where user connects to a specified exchange
     */
    public ConnectPane getConnectPane() {
        return m_ConnectPane;
    } // end getConnectPane

    /**
     * @return parent pane for other SVX operations
     */
    public XHomePane getHomePane() {
        return m_HomePane;
    } // end getHomePane


    /**
     * @return the main menu pane
     */
    public XMenuPane getMenuPane() {
        return m_MenuPane;
    } // end getMenuPane

    /** Getters for primary embedded work panes */
    public OffersPane getOffersPane() {
        return m_OffersPane;
    }
    public SearchPane getSearchPane() {
        return m_SearchPane;
    }
    public TradePane getTradePane() {
        return m_TradePane;
    }
    public AcceptPane getAcceptPane() {
        return m_AcceptPane;
    }
    public BuyPane getBuyPane() {
        return m_BuyPane;
    }
    public SellPane getSellPane() {
        return m_SellPane;
    }


    /**
     * @return Pane (supplied work pane) currently active for operations,
     * null if not initialized yet
     */
    public WorkPane getWorkPane() {
        // Active work pane held by home screen
        if (m_HomePane == null)
            return null;
        return m_HomePane.getWorkPane();
    } // end getWorkPane


    // Implementation of hook to clean up before session shutdown
    @Override
    public void deallocatePanes() {
        // Detach pane contents and reclaim storage
        if (m_ConnectPane != null) {
            m_ConnectPane.removeAll();
            m_ConnectPane = null;
        }
        if (m_HomePane != null) {
            m_HomePane.removeAll();
            m_HomePane = null;
        }
        if (m_MenuPane != null) {
            m_MenuPane.removeAll();
            m_MenuPane = null;
        }
        if (m_OffersPane != null) {
            m_OffersPane.removeAll();
            m_OffersPane = null;
        }
        if (m_SearchPane != null) {
            m_SearchPane.removeAll();
            m_SearchPane = null;
        }
        if (m_TradePane != null) {
            m_TradePane.removeAll();
            m_TradePane = null;
        }
        if (m_AcceptPane != null) {
            m_AcceptPane.removeAll();
            m_AcceptPane = null;
        }
        if (m_BuyPane != null) {
            m_BuyPane.removeAll();
            m_BuyPane = null;
        }
        if (m_SellPane != null) {
            m_SellPane.removeAll();
            m_SellPane = null;
        }
    } // end deallocatePanes

}
