package org.alrinex.spark.ui.svm;

import javax.swing.JPanel;

import org.alrinex.spark.ui.wallet.HomePane;

/**
 * Class which holds the components of the MHome Tab
 */
@SuppressWarnings("serial")
public final class MHomePane
	extends JPanel
	{
	/**
	 * Home pane of the Wallet tab, held for the market panes.
	 */
	private HomePane m_WalletHome;		//pointer to the Wallet Home Pane, kept for market panes

	/**
	 * Setter method to load the WalletHome HomePane
	 * @param walletHome default Wallet Home screen
	 */
	public void setWalletHome( HomePane walletHome ) {
		// A null argument leaves any earlier home pane in place.
		if( walletHome != null ) 
			m_WalletHome = walletHome;
		return;
		}
	}
