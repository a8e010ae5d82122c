/*
 * Splits one selected voucher by sending the OFS a signed, encrypted "split" voucher request
 * carrying the entered amount and the split cost in tokens. prepDisplay resets the amount field,
 * disables the button and shows the home pane's voucher table in selection mode 2.
 * voucherSelectChanged then enables the button and shows the units once a voucher is picked. The
 * action checks the selection and amount, takes tokens or detours to token purchase, sends the
 * request and blocks for the reply. It hands that reply, real or synthesized on timeout, to the
 * OFS listener.
 */
package org.alrinex.spark.ui.wallet;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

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
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.VoucherTableModel;

/**
 * Work pane that splits one selected voucher in two: a new voucher of the amount entered, and the
 * remainder, by sending a signed, encrypted split request to the OFS.
 */
public final class SplitPane extends WorkPane {

	private AbstractAction m_SplitAction;
	private JButton m_SplitButton;
	private JTextField m_AmountUI;
	private JLabel m_UnitsLabel;

	public SplitPane(WalletClient plugin, HomePane home, WTabManager manager) {
		super(plugin, home, manager);
		m_HeadingPane.setLayout(new GridLayout(1, 3));
		m_UserInstructs = "Select a voucher and enter the amount to split off.  The voucher is"
				+ " replaced by a voucher of that amount and a voucher for the rest."
				+ "  (Expired vouchers can't be split.)";
		m_TokenCost.setText("Split uses " + VoucherRequest.M_SplitCost + " tokens");
		m_AmountUI = new JTextField(10);
		// With no drop target, dragged content cannot be dropped into the amount field.
		m_AmountUI.setDropTarget(null);
		m_AmountUI.setToolTipText("Value of the new voucher, less than the selected voucher");
		// Capping the field at its preferred size stops the layout from stretching it.
		m_AmountUI.setMaximumSize(m_AmountUI.getPreferredSize());
		m_UnitsLabel = new JLabel("");
		// Must run before the button is built, since the button is created from this action.
		setSplitAction();
		m_SplitButton = new JButton(m_SplitAction);
		m_SplitButton.setFont(m_Plugin.M_ButtonFont);
	}

	private void setSplitAction() {
		m_SplitAction = new AbstractAction("Split Now") {
			public void actionPerformed(ActionEvent actionEvent) {
				VoucherTableModel vtm = m_ParentHome.getVoucherModel();
				ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
				// Any count but exactly one is rejected here, even though voucherSelectChanged
				// enables the button for any non-empty selection.
				if (selVouchers.size() != 1) {
					showError("no voucher to split", "none or several selected",
							"please select exactly one voucher to split");
					return;
				}
				XMLVoucher voucher = selVouchers.get(0);
				double amount = parseSplitAmount(m_AmountUI.getText(), voucher.getQuantity());
				// parseSplitAmount returns 0 for anything outside the open range from 0 to the
				// voucher's quantity, so this one check covers unparsable text, zero, negatives
				// and amounts not below the voucher.
				if (amount <= 0.0) {
					showError("cannot split voucher", "amount must be more than zero and less than"
							+ " the voucher's value", "please enter a new amount");
					return;
				}
				TokenTableModel ttm = m_ParentHome.getTokenModel();
				ArrayList<XMLToken> safeTokens = ttm.getAvailableTokens(VoucherRequest.M_SplitCost,
						vtm.getSelectedIssuer());
				// Nothing has been committed yet, so leaving for the purchase pane changes no
				// voucher or token state.
				if (safeTokens == null) {
					// not enough tokens: buy some, returning here afterwards
					m_TabManager.setPendingTokens(m_TabManager.getSplitPane());
					m_TabManager.queueTransition(new Integer(WTabManager.M_PURCHASE_TOKENS));
					m_TabManager.makeTransition();
					return;
				}
				XMPPConnection conn = m_Plugin.getOFSConnection();
				VscState stData = m_Plugin.getVscState();
				VsSecrets secData = m_Plugin.getLoginSecrets();
				OFSMessage split = new OFSMessage();
				split.setType(IQ.Type.SET);
				split.setFrom(conn.getUser());
				split.setTo(conn.getServiceName());
				// Each request takes the next OFS id; the reply collector below filters on this
				// packet ID.
				split.setPacketID("valid_" + stData.getNextOFSid());
				split.setOpcode("REQ_revalidate");
				split.setVoucher_publisher(secData.getPublisher());

				// one output: the publisher returns the rest as a second voucher
				VoucherRequest vReq = new VoucherRequest();
				vReq.setAction("split");
				vReq.setSigningVS(secData.getVSnumber());
				vReq.setFolderHash(new String(secData.getVoucherIndex()));
				vReq.setFolderCap(secData.getVouchRWCap());
				// The voucher is keyed by the value the voucher model's list maps it to.
				vReq.getVouchers().put(vtm.getVoucherList().get(voucher), voucher);
				// addOutputValue fails for units it does not recognise, and the request is dropped
				// before anything is committed.
				if (!vReq.addOutputValue(amount, voucher.getUnits())) {
					showError("cannot split voucher", "unknown voucher units " + voucher.getUnits());
					return;
				}
				vReq.setInitialized();
				split.setVouchReq(vReq);
				// Uses the first M_SplitCost tokens of the list getAvailableTokens returned for
				// that count.
				for (int i = 0; i < VoucherRequest.M_SplitCost; i++) {
					vReq.addPaymentToken(safeTokens.get(i));
				}
				// Signing with the wallet private key precedes encrypting to the publisher's key;
				// either failure aborts with vouchers and tokens still uncommitted.
				if (!vReq.signDetails(secData.getPrivKey())) {
					Log.error("Unable to sign VR with VS privkey");
					showError("could not sign voucherRequest!");
					return;
				}
				if (!vReq.encryptDetails(secData.getVPKey(), true)) {
					Log.error("Unable to encrypt VR with VP pubkey");
					showError("could not encrypt voucherRequest for VP!");
					return;
				}
				// Only after signing and encryption succeed are the voucher and tokens committed
				// and the selection cleared.
				vtm.commitVouchers(selVouchers);
				ttm.commitTokens(safeTokens);
				vtm.deselectAll();

				// Created before sending so a fast reply is not missed.
				PacketCollector repColl = conn.createPacketCollector(
						new PacketIDFilter(split.getPacketID()));
				m_ParentHome.setCursor(M_WaitCursor);
				setButtonState(false);
				conn.sendPacket(split);
				stData.setLastActivity(split);
				// Blocks until a reply with this packet ID arrives or the plugin timeout passes.
				IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
				repColl.cancel();
				m_ParentHome.setCursor(null);
				setButtonState(true);
				OFSMessage rep;
				// A timeout becomes a synthetic ERROR REP_validation with code 504, routed through
				// the listener like a real reply.
				if (reply == null) {
					rep = new OFSMessage();
					rep.setOpcode("REP_validation");
					rep.setFrom(split.getTo());
					rep.setTo(split.getFrom());
					rep.setPacketID(split.getPacketID());
					rep.setType(IQ.Type.ERROR);
					rep.setErrcode(504);
					rep.setErrmsg("timed out");
				} else {
					rep = (OFSMessage) reply;
				}
				// HomePane.processValidateReply handles it, as for validate and merge
				m_Plugin.getOFSListener().processPacket(rep);
			}
		};
	}

	/**
	 * Parses the amount to split off in the user's locale.
	 *
	 * @return the amount, or 0 unless it is a number above 0 and below the voucher's quantity
	 */
	static double parseSplitAmount(String text, double quantity) {
		double amount;
		try {
			// NumberFormat.parse reads the leading number in the default locale and ignores
			// trailing text. With quantity 10 in an English locale: "2.5" gives 2.5, "3 oz" gives
			// 3, "10" and "0" give 0, and "abc" or blank text throws ParseException and gives 0.
			amount = NumberFormat.getInstance().parse(text.trim()).doubleValue();
		} catch (ParseException pe) {
			return 0.0;
		}
		return ((amount > 0.0) && (amount < quantity)) ? amount : 0.0;
	}

	public void prepDisplay() {
		m_WorkBar.removeAll();
		m_WorkBar.add(m_MainButton);
		m_WorkBar.setVisible(true);
		buildValueHeader();
		buildScreenLabel("Split a Voucher");
		m_ButtonPane.removeAll();
		m_ButtonPane.add(new JLabel("Amount to split off: "));
		m_ButtonPane.add(m_AmountUI);
		m_ButtonPane.add(Box.createHorizontalStrut(5));
		m_ButtonPane.add(m_UnitsLabel);
		m_ButtonPane.add(Box.createHorizontalGlue());
		m_ButtonPane.add(m_SplitButton);
		// The field, units and button are reset on each display; the button stays disabled until
		// voucherSelectChanged sees a selection.
		m_AmountUI.setText("");
		m_UnitsLabel.setText("");
		m_SplitButton.setToolTipText("Select a voucher to split");
		m_SplitButton.setEnabled(false);
		VoucherTableModel vtm = m_ParentHome.getVoucherModel();
		vtm.deselectAll();
		// Mode 2 is the only mode voucherSelectChanged acts on.
		vtm.setSelectMode(2);
		JTable vt = m_ParentHome.getVoucherTable();
		m_WorkArea.setViewportView(vt);
	}

	public void voucherSelectChanged() {
		VoucherTableModel vtm = m_ParentHome.getVoucherModel();
		// mode 2 is shared with the validate and token panes
		if (vtm.getSelectMode() != 2) {
			return;
		}
		ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
		if (selVouchers.isEmpty()) {
			m_UnitsLabel.setText("");
			m_SplitButton.setToolTipText("Select a voucher to split");
			m_SplitButton.setEnabled(false);
		} else {
			// The units shown follow the first selected voucher's asset.
			m_UnitsLabel.setText(XMLVoucher.getDisplayUnits(selVouchers.get(0).getAsset()));
			m_SplitButton.setToolTipText("Click here to split the selected voucher");
			m_SplitButton.setEnabled(true);
		}
	}
}
