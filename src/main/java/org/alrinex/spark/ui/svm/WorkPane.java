package org.alrinex.spark.ui.svm;

import javax.swing.JPanel;

/**
 * Base of the market work panes. The wallet hands control back to the pane
 * returned by MTabManager.getEscrowHandler() once an escrow payment made in
 * the Wallet tab has been confirmed.
 */
@SuppressWarnings("serial")
abstract public class WorkPane
	extends JPanel
	{
	/**
	 * @return true while an escrow payment for this pane is in progress
	 */
	abstract public boolean doingEscrow();

	/**
	 * Called after the user's escrow payment has been confirmed.
	 */
	abstract public void confirmEscrowFunding();
	}
