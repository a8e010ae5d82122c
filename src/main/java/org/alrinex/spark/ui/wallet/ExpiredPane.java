package org.alrinex.spark.ui.wallet;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.VoucherRequest;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.VoucherTableModel;

/**
 * Work pane for expired vouchers: one selected expired voucher can be redeemed (the publisher
 * replaces it with a current voucher) or deleted.
 */
public final class ExpiredPane extends WorkPane {

	private AbstractAction m_RedeemAction;
	private AbstractAction m_DeleteAction;
	/**
	 * Vouchers committed for the request in flight. An error reply uncommits them and a success
	 * spends them. The list is empty between requests.
	 */
	private ArrayList<XMLVoucher> m_Pending;	// voucher of the request in flight

	public ExpiredPane(WalletClient plugin, HomePane home, WTabManager manager) {
		super(plugin, home, manager);
		m_HeadingPane.setLayout(new GridLayout(1, 3));
		m_UserInstructs = "Select an expired voucher."
				+ "<br/><br/>Redeem asks the publisher to replace it with a current voucher."
				+ "  Delete discards it and its value for good.";
		m_Pending = new ArrayList<XMLVoucher>();
		m_RedeemAction = new AbstractAction("Redeem") {
			public void actionPerformed(ActionEvent actionEvent) {
				sendRequest("REQ_redeem_voucher", "REP_voucher_redeemed");
			}
		};
		m_DeleteAction = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent actionEvent) {
				int ans = JOptionPane.showConfirmDialog(ExpiredPane.this,
						"Delete the selected voucher?  Its value will be lost.",
						"Delete expired voucher", JOptionPane.OK_CANCEL_OPTION);
				// Only OK sends the request; Cancel or closing the dialog does nothing.
				if (ans == JOptionPane.OK_OPTION) {
					sendRequest("REQ_delete_voucher", "REP_voucher_deleted");
				}
			}
		};
		// Only expired vouchers are selectable while this pane is shown; the other panes share the
		// voucher table, so their selectability comes back when this pane is taken off screen.
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent he) {
				// Reacts only when this pane's own parent changes, not its ancestors' or
				// children's. A null parent means the pane was taken off screen.
				if ((he.getChanged() == ExpiredPane.this)
						&& ((he.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0)) {
					m_ParentHome.getVoucherModel().flipExpSelectability(getParent() != null);
				}
			}
		});
	}

	public void prepDisplay() {
		m_WorkBar.removeAll();
		m_WorkBar.add(m_MainButton);
		m_WorkBar.setVisible(true);
		buildValueHeader();
		buildScreenLabel("Expired Vouchers");
		m_ButtonPane.removeAll();
		m_ButtonPane.add(Box.createHorizontalStrut(260));
		JButton delButton = new JButton(m_DeleteAction);
		delButton.setToolTipText("Click here to delete the selected expired voucher");
		delButton.setFont(m_Plugin.M_ButtonFont);
		m_ButtonPane.add(delButton);
		m_ButtonPane.add(Box.createHorizontalStrut(20));
		JButton redButton = new JButton(m_RedeemAction);
		redButton.setToolTipText("Click here to redeem the selected expired voucher");
		redButton.setFont(m_Plugin.M_ButtonFont);
		m_ButtonPane.add(redButton);
		VoucherTableModel vtm = m_ParentHome.getVoucherModel();
		// Clears any selection left by another pane before only expired vouchers are made
		// selectable.
		vtm.deselectAll();
		vtm.setSelectMode(2);
		vtm.flipExpSelectability(true);
		m_WorkArea.setViewportView(m_ParentHome.getVoucherTable());
	}

	/** Also makes only expired vouchers selectable again: a voucher list rebuilt while shown resets that. */
	@Override
	protected void buildValueHeader() {
		super.buildValueHeader();
		m_ParentHome.getVoucherModel().flipExpSelectability(true);
	}

	/**
	 * Sends a signed "validate" voucher request for the selected expired voucher (no tokens) under
	 * the given opcode, waiting for the reply.
	 */
	private void sendRequest(String opcode, String repOpcode) {
		VoucherTableModel vtm = m_ParentHome.getVoucherModel();
		ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
		// Exactly one voucher must be selected, and it must still be expired. Otherwise nothing is
		// committed or sent.
		if ((selVouchers.size() != 1) || !selVouchers.get(0).isExpired()) {
			showError("no expired voucher selected", "select exactly one expired voucher");
			return;
		}
		VsSecrets secData = m_Plugin.getLoginSecrets();
		VoucherRequest vReq = new VoucherRequest();
		vReq.setAction("validate");
		vReq.setSigningVS(secData.getVSnumber());
		vReq.setFolderHash(new String(secData.getVoucherIndex()));
		vReq.setFolderCap(secData.getVouchRWCap());
		vReq.getVouchers().put(vtm.getVoucherList().get(selVouchers.get(0)), selVouchers.get(0));
		vReq.setInitialized();
		// A signing or encryption failure returns before anything is committed.
		if (!vReq.signDetails(secData.getPrivKey())
				|| !vReq.encryptDetails(secData.getVPKey(), false)) {
			Log.error("Unable to sign or encrypt VR for " + opcode);
			showError("could not sign or encrypt voucherRequest!");
			return;
		}
		XMPPConnection conn = m_Plugin.getOFSConnection();
		VscState stData = m_Plugin.getVscState();
		OFSMessage req = new OFSMessage();
		req.setType(IQ.Type.SET);
		req.setFrom(conn.getUser());
		req.setTo(conn.getServiceName());
		req.setPacketID("expd_" + stData.getNextOFSid());
		req.setOpcode(opcode);
		req.setVoucher_publisher(secData.getPublisher());
		req.setVouchReq(vReq);
		// The voucher is committed and recorded before sending. That way checkReply can uncommit
		// it on any error reply, including the local timeout reply below.
		m_Pending = selVouchers;
		vtm.commitVouchers(selVouchers);
		vtm.deselectAll();

		// The collector is made before sending, so a fast reply cannot be missed. It matches only
		// this packet ID.
		PacketCollector repColl = conn.createPacketCollector(new PacketIDFilter(req.getPacketID()));
		m_ParentHome.setCursor(M_WaitCursor);
		setButtonState(false);
		conn.sendPacket(req);
		stData.setLastActivity(req);
		IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
		// Cancelled after one result, so the collector stops gathering packets.
		repColl.cancel();
		m_ParentHome.setCursor(null);
		setButtonState(true);
		OFSMessage rep;
		// With no reply within the timeout, a local ERROR reply with code 504 and the expected
		// opcode is built. The timeout then takes the same path as a server error.
		if (reply == null) {
			rep = new OFSMessage();
			rep.setOpcode(repOpcode);
			rep.setFrom(req.getTo());
			rep.setTo(req.getFrom());
			rep.setPacketID(req.getPacketID());
			rep.setType(IQ.Type.ERROR);
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		} else {
			rep = (OFSMessage) reply;
		}
		// reaches processRedeemReply / processDeleteReply through the listener
		m_Plugin.getOFSListener().processPacket(rep);
	}

	/**
	 * Handles REP_voucher_redeemed: on success the expired voucher leaves the list and the voucher
	 * folder, where the publisher put the replacement voucher, is listed again.
	 */
	public void processRedeemReply(OFSMessage rep) {
		if (checkReply(rep, "REP_voucher_redeemed", "could not redeem expired voucher")) {
			finishReply();
			// The publisher puts the replacement in the voucher folder, so the folder is queried
			// again rather than adding a voucher here.
			m_TabManager.queryVouchers(null, true);
		}
	}

	/**
	 * Handles REP_voucher_deleted: on success the expired voucher leaves the list.
	 */
	public void processDeleteReply(OFSMessage rep) {
		if (checkReply(rep, "REP_voucher_deleted", "could not delete expired voucher")) {
			finishReply();
		}
	}

	/**
	 * Checks the opcode, and on an error reply uncommits the voucher and shows the error.
	 *
	 * @return true for a success reply
	 */
	private boolean checkReply(OFSMessage rep, String opcode, String err) {
		// A missing reply, or one with another opcode, changes nothing: the voucher stays
		// committed and m_Pending is kept.
		if ((rep == null) || !rep.getOpcode().equalsIgnoreCase(opcode)) {
			Log.error("Bad " + opcode + " reply received");
			return false;
		}
		if (rep.getType() == IQ.Type.ERROR) {
			m_ParentHome.getVoucherModel().uncommitVouchers(m_Pending);
			showError(err, "code " + rep.getErrcode() + ": " + rep.getErrmsg());
			return false;
		}
		return true;
	}

	/** Removes the expired voucher of a successful request and refreshes the screen. */
	private void finishReply() {
		m_ParentHome.spendVouchers(m_Pending);
		// A new list rather than clear(), because the old list object was passed to commitVouchers
		// and spendVouchers.
		m_Pending = new ArrayList<XMLVoucher>();
		m_ParentHome.getVoucherModel().flipExpSelectability(true);
		buildValueHeader();
	}
}
