/*
 * Shows the wallet's stored receipts in a sortable table backed by the housekeeping pane's receipt
 * model, and deletes chosen ones through the SDS. recordReceipts keeps the latest folder listing
 * of filenames to encrypted receipts. rebuildReceiptList later decrypts that listing with the
 * login private key, adds receipts the model lacks and empties the listing. Deleting collects the
 * filenames of rows whose selector in column 0 is checked and sends one REQ_delete_receipts
 * request. It blocks until the reply or the plugin timeout, and processDeleteReply then removes
 * only the filenames the reply lists.
 */
package org.alrinex.spark.ui.wallet;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.SDSMessage;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLReceipt;
import org.alrinex.spark.ui.ReceiptHeaderRenderer;
import org.alrinex.spark.ui.ReceiptRenderer;
import org.alrinex.spark.ui.ReceiptSelector;
import org.alrinex.spark.ui.ReceiptTableModel;

/**
 * Work pane listing the receipts stored in the wallet's receipts folder (the housekeeping pane's
 * receipt model), from which selected receipts can be deleted.
 */
public final class ReceiptsPane extends WorkPane {

	/**
	 * The object the housekeeping pane returns; its receipt list maps each XMLReceipt to its
	 * stored filename, which deleteSelected relies on.
	 */
	private ReceiptTableModel m_ReceiptModel;
	private JTable m_ReceiptTable;
	/**
	 * Replaced whole by recordReceipts and emptied after each rebuildReceiptList, so a listing is
	 * applied only once.
	 */
	private Hashtable<String, String> m_IncomingReceipts;	// filename -> encrypted receipt
	private AbstractAction m_DeleteAction;

	public ReceiptsPane(WalletClient plugin, HomePane home, WTabManager manager) {
		super(plugin, home, manager);
		m_HeadingPane.setLayout(new GridLayout(1, 3));
		m_UserInstructs = "These are the receipts stored in your wallet: \"In\" receipts were "
				+ "issued to you by payees, \"Out\" receipts are your copies for payments you "
				+ "picked up.<br/><br/>Select receipts and click Delete to remove them.";
		m_IncomingReceipts = new Hashtable<String, String>();
		m_ReceiptModel = m_TabManager.getHousekeepingPane().getReceiptModel();
		// Only column 0, the selector, is editable; every other cell is display only.
		m_ReceiptTable = new JTable(m_ReceiptModel) {
			@Override
			public boolean isCellEditable(int row, int col) {
				return col == 0;
			}
		};
		m_ReceiptTable.setCellSelectionEnabled(false);
		m_ReceiptTable.setPreferredScrollableViewportSize(new Dimension(485, 260));
		m_ReceiptTable.setFillsViewportHeight(true);
		ReceiptRenderer rr = new ReceiptRenderer(m_ReceiptModel, m_Plugin);
		// One renderer serves each column class the model reports: selector, text, amounts and
		// dates.
		m_ReceiptTable.setDefaultRenderer(JRadioButton.class, rr);
		m_ReceiptTable.setDefaultRenderer(String.class, rr);
		m_ReceiptTable.setDefaultRenderer(Double.class, rr);
		m_ReceiptTable.setDefaultRenderer(Date.class, rr);
		TableColumnModel tcm = m_ReceiptTable.getColumnModel();
		ReceiptHeaderRenderer rhr = new ReceiptHeaderRenderer();
		// The same header renderer is set on every column.
		for (int col = 0; col < tcm.getColumnCount(); col++) {
			tcm.getColumn(col).setHeaderRenderer(rhr);
		}
		tcm.getColumn(0).setMaxWidth(35);
		// Editing column 0 goes through ReceiptSelector, which is given the same model.
		tcm.getColumn(0).setCellEditor(new ReceiptSelector(m_Plugin, m_ReceiptModel));
		// Sorting changes only the view order; deleteSelected reads model rows, so selections
		// still map to the right receipts.
		m_ReceiptTable.setAutoCreateRowSorter(true);
		m_ReceiptTable.setRowHeight(20);

		// Built once and shared by the Delete button that prepDisplay creates anew on each
		// display.
		m_DeleteAction = new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent actionEvent) {
				deleteSelected();
			}
		};
	}

	public JTable getReceiptTable() {
		return m_ReceiptTable;
	}

	/**
	 * Keeps the receipts folder listing from REP_receipt_list for the next rebuildReceiptList.
	 *
	 * @param receipts filenames mapped to their encrypted receipts
	 */
	public void recordReceipts(Hashtable<String, String> receipts) {
		// A null listing leaves the previous one in place.
		if (receipts != null) {
			m_IncomingReceipts = receipts;
		}
	}

	/**
	 * Decrypts and parses the recorded receipts not yet in the receipt model and adds them.
	 */
	public void rebuildReceiptList() {
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		Hashtable<XMLReceipt, String> known = m_ReceiptModel.getReceiptList();
		int bad = 0;
		for (String fname : m_IncomingReceipts.keySet()) {
			// containsValue scans the model's filenames, so a receipt already shown is neither
			// decrypted again nor added twice.
			if (known.containsValue(fname)) {
				continue;
			}
			// stored copies are encrypted to this wallet's own key
			String decRct = EncodingUtils.getStrFromBase64PubkeyEnc(m_IncomingReceipts.get(fname),
					secrets.getPrivKey());
			try {
				// A failed decryption becomes the same DocumentException as a parse failure, so
				// both are counted in bad and the loop moves on to the next file.
				if (decRct == null) {
					throw new DocumentException("receipt " + fname + " did not decrypt");
				}
				m_ReceiptModel.addReceipt(XMLReceipt.getReceiptRep(decRct), fname);
			} catch (DocumentException de) {
				Log.error("Stored receipt unusable", de);
				bad++;
			}
		}
		// Cleared even when some files failed, so those are not retried until a new listing is
		// recorded. Example: 5 files, 2 already known, 1 not decrypting: 2 are added, bad is 1 and
		// one warning appears.
		m_IncomingReceipts = new Hashtable<String, String>();
		if (bad > 0) {
			showError("warning: " + bad + " stored receipts would not decrypt or did not parse");
		}
	}

	/**
	 * Rebuilds the work bar and button row on each display; the strut pushes Delete to the right,
	 * and the receipt table fills the work area.
	 */
	public void prepDisplay() {
		m_WorkBar.removeAll();
		m_WorkBar.add(m_MainButton);
		m_WorkBar.setVisible(true);
		buildValueHeader();
		buildScreenLabel("Receipts");
		m_ButtonPane.removeAll();
		m_ButtonPane.add(Box.createHorizontalStrut(375));
		JButton delButton = new JButton(m_DeleteAction);
		delButton.setToolTipText("Click here to delete the selected receipts");
		delButton.setFont(m_Plugin.M_ButtonFont);
		m_ButtonPane.add(delButton);
		m_WorkArea.setViewportView(m_ReceiptTable);
	}

	/**
	 * Sends REQ_delete_receipts for the selected receipts, waiting for the reply.
	 */
	private void deleteSelected() {
		ArrayList<String> fnames = new ArrayList<String>();
		Hashtable<XMLReceipt, String> known = m_ReceiptModel.getReceiptList();
		// Indices here are model rows, independent of any sort applied to the table.
		for (int row = 0; row < m_ReceiptModel.getRowCount(); row++) {
			Object sel = m_ReceiptModel.getValueAt(row, 0);
			XMLReceipt rct = m_ReceiptModel.getReceiptAtRow(row);
			// A row counts only if its selector is a checked JRadioButton and its receipt still
			// has a filename in the model.
			if ((sel instanceof JRadioButton) && ((JRadioButton) sel).isSelected() && (rct != null)
					&& (known.get(rct) != null)) {
				fnames.add(known.get(rct));
			}
		}
		if (fnames.isEmpty()) {
			showError("no receipts to delete", "none selected", "please select the receipts to delete");
			return;
		}
		// Anything but OK, including closing the dialog, cancels before the SDS is contacted.
		if (JOptionPane.showConfirmDialog(this, "Delete " + fnames.size() + " receipt(s) for good?",
				"Delete receipts", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		VscState state = m_Plugin.getVscState();
		XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
		// With no connection from the listener one is opened; if that also gives null, or the
		// wallet is not logged in, nothing is sent.
		if (sdsConn == null) {
			sdsConn = m_Plugin.openSDS();
		}
		if (!state.isLoggedIn() || (sdsConn == null)) {
			Log.error("Cannot delete receipts: not logged in or no SDS connection");
			showError("cannot delete receipts", "not logged in, or SDS unavailable", "try again later");
			return;
		}
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		SDSMessage delRct = new SDSMessage();
		delRct.setType(IQ.Type.SET);
		delRct.setFrom(sdsConn.getUser());
		delRct.setTo(sdsConn.getServiceName());
		delRct.setPacketID("rdel_" + state.getNextSDSid());
		delRct.setOpcode("REQ_delete_receipts");
		delRct.setFolder_index(new String(secrets.getReceiptIndex()));
		delRct.setReadwritecap(new String(secrets.getReceiptRWCap()));
		delRct.setReceipt_del_list(fnames);
		// The collector filters on this request's packet ID and exists before sending, so a fast
		// reply is not missed.
		PacketCollector repColl = sdsConn.createPacketCollector(new PacketIDFilter(delRct.getPacketID()));
		m_ParentHome.setCursor(M_WaitCursor);
		setButtonState(false);
		sdsConn.sendPacket(delRct);
		state.setLastActivity(delRct);
		// Blocks until a matching reply or the plugin timeout; afterwards the collector is
		// cancelled and cursor and buttons are restored.
		IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
		repColl.cancel();
		m_ParentHome.setCursor(null);
		setButtonState(true);
		SDSMessage rep;
		// A timeout becomes a synthetic ERROR reply with code 504, so processDeleteReply reports
		// it like a server error.
		if (reply == null) {
			rep = new SDSMessage();
			rep.setOpcode("REP_receipts_deleted");
			rep.setFrom(delRct.getTo());
			rep.setTo(delRct.getFrom());
			rep.setPacketID(delRct.getPacketID());
			rep.setType(IQ.Type.ERROR);
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		} else {
			rep = (SDSMessage) reply;
			state.setLastActivity(rep);
		}
		processDeleteReply(rep);
	}

	/**
	 * Handles REP_receipts_deleted: the receipts whose filenames it lists leave the model.
	 */
	public void processDeleteReply(SDSMessage rep) {
		// A null reply or a different opcode is only logged and leaves the model unchanged.
		if ((rep == null) || !rep.getOpcode().equalsIgnoreCase("REP_receipts_deleted")) {
			Log.error("Bad receipt delete reply received");
			return;
		}
		if (rep.getType() == IQ.Type.ERROR) {
			showError("could not delete receipts", "code " + rep.getErrcode() + ": " + rep.getErrmsg());
			return;
		}
		// Removes what the reply lists rather than what was selected, so the model follows the
		// SDS's result.
		m_ReceiptModel.removeReceipts(rep.getReceipt_del_list());
	}
}
