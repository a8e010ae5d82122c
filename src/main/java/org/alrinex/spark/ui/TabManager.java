package org.alrinex.spark.ui;

import java.awt.GridLayout;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;

/**
 * Base of the plugin's tab managers: the panel shown in one Spark tab, driven by a state machine.
 * Any thread queues a state with queueTransition; makeTransition then takes the oldest queued
 * state and runs doState for it on the calling thread. A doState may itself queue and make a
 * transition, which runs nested inside it.
 */
@SuppressWarnings("serial")
public abstract class TabManager extends JPanel {
	/** The info icon shown in the screen label of whichever pane is displayed. */
	public final JLabel M_InfoIcon;

	protected WalletClient m_Plugin;
	/* Last state recorded by doState, 0 before the first */
	protected volatile int m_State;
	/* True while the wallet login sequence is still running */
	protected volatile boolean m_LoginInit;

	/**
	 * This is a lock-free concurrent queue, so listener threads can offer states while another
	 * thread polls them.
	 */
	private final ConcurrentLinkedQueue<Integer> m_Transitions;

	/**
	 * Only stores the plugin and builds the panel: subclasses create their panes in field
	 * initialisers that run after this constructor, so no overridable method is called here.
	 */
	public TabManager(WalletClient plugin) {
		m_Plugin = plugin;
		m_Transitions = new ConcurrentLinkedQueue<Integer>();
		setLayout(new GridLayout());
		// One label per tab manager, since a component lives in one container at a time
		M_InfoIcon = new JLabel(plugin != null ? plugin.M_InfoIcon.getIcon() : null);
	}

	/**
	 * Enters the given state: builds or updates the panes for it and records it in m_State.
	 */
	public abstract void doState(int state);

	/**
	 * Releases the panes before the session ends.
	 */
	public abstract void deallocatePanes();

	/**
	 * Adds a state to the end of the transition queue; safe from any thread.
	 */
	public void queueTransition(Integer state) {
		if (state == null) {
			Log.error("Null state queued for transition");
			return;
		}
		m_Transitions.offer(state);
	}

	/**
	 * Takes the oldest queued state and enters it on the calling thread. No lock is held while
	 * doState runs, so a transition may be made from inside another one.
	 */
	public void makeTransition() {
		// Each makeTransition consumes exactly one queued state, so every queueTransition needs a
		// matching makeTransition; an extra call finds the queue empty and only logs.
		final Integer state = m_Transitions.poll();
		if (state == null) {
			Log.error("No queued transition to make");
			return;
		}
		// doState runs on whichever thread called makeTransition; a caller that needs Swing work
		// defers this call to the event thread.
		doState(state.intValue());
	}

	public int getCurrentState() {
		return m_State;
	}

	public boolean getLoginInitState() {
		return m_LoginInit;
	}

	public void showError(String errMsg) {
		showMessage(errMsg, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showError(String errMsg, String cause) {
		showMessage(errMsg + "\nCause: " + cause, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public void showError(String errMsg, String cause, String action) {
		showMessage(errMsg + "\nCause: " + cause + "\nAction: " + action, "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	public void showInfo(String msg) {
		showMessage(msg, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	public void showWarning(String msg) {
		showMessage(msg, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Shows a message dialog over this tab. Callers run on listener and timer threads too: those
	 * hand the dialog to the event thread and go on without waiting for it.
	 */
	private void showMessage(final String msg, final String title, final int type) {
		// On the event thread the modal dialog blocks the caller until it is dismissed; other
		// threads queue it and return at once.
		if (SwingUtilities.isEventDispatchThread()) {
			JOptionPane.showMessageDialog(this, msg, title, type);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(TabManager.this, msg, title, type);
				}
			});
		}
	}
}
