package org.alrinex.spark.ui.svm;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.TabManager;

/**
 * Manager of workspace panes for the SVM (marketplace) plugin.
 */
@SuppressWarnings("serial")
public class MTabManager extends TabManager {
    // UI states, numbered as their XTabManager twins
    public static final int M_LOGIN = 1;
    public static final int M_LOGOUT_MARKET = 5;


    // Workspace panes
    private LoginPane m_LoginPane = new LoginPane(m_Plugin, this);
    private MHomePane m_HomePane = new MHomePane();


    public MTabManager(WalletClient parent) {
        super(parent);
    } // end constructor


    // Implementations of module manager and parent frame handlers
    @Override
    public void doState(int state) {
        switch (state) {
        case M_LOGIN:
        case M_LOGOUT_MARKET:
            // Both show the market list; the login pane enables it only while the wallet is
            // logged in, so after a logout the tab is back where it started.
            removeAll();
            // removeAll() first, so the tab only ever holds the login pane.
            add(m_LoginPane);
            m_LoginPane.prepDisplay();
            break;

        // Unknown states return before m_State is saved, so the recorded state and the panes on
        // screen stay as they were.
        default:
            Log.error("Unsupported SVM UI state " + state);
            return;
        }

        // Save new state and redraw
        m_State = state;
        revalidate();
        repaint();

    } // end doState


    /**
     * @return panel listing the markets the server advertises
     */
    public LoginPane getLoginPane() {
        return m_LoginPane;
    } // end getLoginPane

    /**
     * @return parent pane for other SVM operations, null after deallocatePanes()
     */
    public MHomePane getHomePane() {
        return m_HomePane;
    } // end getHomePane

    /**
     * @return the market pane whose escrow payment is in progress; always null,
     * as no market pane takes escrow payments yet
     */
    public WorkPane getEscrowHandler() {
        return null;
    } // end getEscrowHandler


    // Implementation of hook to clean up before session shutdown
    @Override
    public void deallocatePanes() {
        // Detach pane contents and reclaim storage
        if (m_LoginPane != null) {
            // Each pane is emptied before its reference is dropped. The null checks make a second
            // call do nothing. Afterwards getLoginPane and getHomePane return null.
            m_LoginPane.removeAll();
            m_LoginPane = null;
        }
        if (m_HomePane != null) {
            m_HomePane.removeAll();
            m_HomePane = null;
        }
    } // end deallocatePanes

}
