package org.alrinex.spark.ui.wallet;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.SDSMessage;
import org.alrinex.spark.VoucherRequest;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLPayment;
import org.alrinex.spark.XMLVoucher;

/**
 * Housekeeping screen for one of this wallet's own payments that expired without being picked
 * up. Reclaiming it (REQ_revert_payment) returns the voucher to this wallet; either way the pending
 * payment record is then deleted from the SDS.
 */
public final class UnclaimedPane extends WorkPane {

	private XMLPayment m_PaymentRecord;	// the expired payment being handled
	private AbstractAction m_ReclaimAction;
	private AbstractAction m_SkipAction;

	public UnclaimedPane(WalletClient plugin, HomePane home, WTabManager mgr) {
		super(plugin, home, mgr);
		m_HeadingPane.setLayout(new GridLayout(1, 3));
		m_UserInstructs = "The payee did not pick up this payment before it expired."
				+ "<br/><br/>Reclaim it to return the voucher to your wallet.";
		// Final so that the skip action can capture it.
		final HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
		m_ReclaimAction = new AbstractAction("Reclaim") {
			public void actionPerformed(ActionEvent actionEvent) {
				sendReclaim();
			}
		};
		m_SkipAction = new AbstractAction("Do this one later") {
			public void actionPerformed(ActionEvent actionEvent) {
				hkp.processNextItem(-1);
			}
		};
		m_WorkArea.setBorder(null);
	}

	@Override
	public void prepDisplay() {
		HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
		m_PaymentRecord = hkp.getPaymentRecord();
		// Without a record, only the error is shown and the screen is not built.
		if (m_PaymentRecord == null) {
			Log.error("Missing expired payment record, cannot process");
			showError("cannot do housekeeping item", "unclaimed payment not found");
			return;
		}
		buildValueHeader();
		buildScreenLabel("Unclaimed Payment");
		m_WorkBar.removeAll();
		m_ButtonPane.removeAll();
		// When automating, no buttons or details are shown and the reclaim goes out on its own.
		if (hkp.automating()) {
			// deferred so this display pass finishes before the blocking request
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					sendReclaim();
				}
			});
			return;
		}
		m_WorkBar.add(m_MainButton);
		m_WorkBar.setVisible(true);
		JButton skipButton = new JButton(m_SkipAction);
		skipButton.setToolTipText("Click here to skip to the next housekeeping item");
		skipButton.setFont(m_Plugin.M_ButtonFont);
		JButton reclaimButton = new JButton(m_ReclaimAction);
		reclaimButton.setToolTipText("Click here to return this payment's value to your wallet");
		reclaimButton.setFont(m_Plugin.M_ButtonFont);
		m_ButtonPane.add(Box.createHorizontalStrut(20));
		m_ButtonPane.add(skipButton);
		m_ButtonPane.add(Box.createHorizontalStrut(200));
		m_ButtonPane.add(reclaimButton);

		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		df.setMaximumFractionDigits(4);
		df.setGroupingSize(3);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
		StringBuilder dets = new StringBuilder(1024);
		// The payee is escaped because the label renders HTML; a "<" in the name would otherwise
		// be read as markup.
		dets.append("<html>Paid to:  ").append(htmlText(m_PaymentRecord.getPayee()));
		dets.append("<br/><br/>Amount:  ").append(df.format(m_PaymentRecord.getQuantity()));
		dets.append(" ").append(m_PaymentRecord.getDisplayUnits()).append(" of ");
		dets.append(m_PaymentRecord.getAsset());
		// The TTL is used as epoch milliseconds, as Date(long) expects.
		dets.append("<br/><br/>Expired:  ").append(sdf.format(new Date(m_PaymentRecord.getTTL())));
		dets.append("<br/><br/>Voucher serial number:  ").append(m_PaymentRecord.getSerialNumber());
		dets.append("<br/><br/>").append(hkp.buildBaggageTable(m_PaymentRecord.getBaggageList(), false));
		dets.append("</html>");
		JLabel detLab = new JLabel(dets.toString(), SwingConstants.LEADING);
		detLab.setFont(m_ParentHome.M_DataFont);
		detLab.setBorder(m_InsetBorder);
		m_WorkArea.setViewportView(detLab);
	}

	/**
	 * Sends REQ_revert_payment, waiting for the reply. The request is a signed "validate" voucher
	 * request whose one input, keyed "pending" as in a pickup, names the payment's voucher by its
	 * serial; no tokens are paid.
	 */
	private void sendReclaim() {
		XMLPayment pmt = m_PaymentRecord;
		final String genericErr = "could not reclaim payment";
		VscState state = m_Plugin.getVscState();
		if ((pmt == null) || !state.isLoggedIn()) {
			Log.error("Cannot reclaim payment: no record or not logged in");
			showError(genericErr, "not logged in or no payment record");
			return;
		}
		XMLVoucher vouch = pendingVoucher(pmt);
		if (vouch == null) {
			showError(genericErr, "internal error building reclaim request");
			return;
		}
		VsSecrets secData = m_Plugin.getLoginSecrets();
		VoucherRequest vReq = new VoucherRequest();
		vReq.setAction("validate");
		vReq.setSigningVS(secData.getVSnumber());
		vReq.setFolderHash(new String(secData.getVoucherIndex()));
		vReq.setFolderCap(secData.getVouchRWCap());
		vReq.getVouchers().put("pending", vouch);
		vReq.setInitialized();
		// Short-circuits: encryption is tried only if signing succeeded.
		if (!vReq.signDetails(secData.getPrivKey())
				|| !vReq.encryptDetails(secData.getVPKey(), false)) {
			Log.error("Unable to sign or encrypt reclaim VR");
			showError(genericErr, "error signing or encrypting reclaim request");
			return;
		}
		XMPPConnection conn = m_Plugin.getOFSConnection();
		OFSMessage revert = new OFSMessage();
		revert.setType(IQ.Type.SET);
		revert.setFrom(conn.getUser());
		revert.setTo(conn.getServiceName());
		revert.setPacketID("revert_" + state.getNextOFSid());
		revert.setOpcode("REQ_revert_payment");
		revert.setVoucher_publisher(secData.getPublisher());
		revert.setVouchReq(vReq);

		// The collector exists before the send so that a fast reply is not missed.
		PacketCollector repColl = conn.createPacketCollector(new PacketIDFilter(revert.getPacketID()));
		m_ParentHome.setCursor(M_WaitCursor);
		setButtonState(false);
		conn.sendPacket(revert);
		state.setLastActivity(revert);
		IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
		repColl.cancel();
		m_ParentHome.setCursor(null);
		setButtonState(true);
		OFSMessage rep;
		// A timeout becomes a 504 error, which processReclaimReply treats as a failure that keeps
		// the record.
		if (reply == null) {
			rep = new OFSMessage();
			rep.setOpcode("REP_payment_reverted");
			rep.setFrom(revert.getTo());
			rep.setTo(revert.getFrom());
			rep.setPacketID(revert.getPacketID());
			rep.setType(IQ.Type.ERROR);
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		} else {
			rep = (OFSMessage) reply;
		}
		// reaches processReclaimReply through the listener
		m_Plugin.getOFSListener().processPacket(rep);
	}

	/**
	 * Handles REP_payment_reverted. OK: the reclaim is recorded and the voucher folder, where the
	 * publisher put the returned voucher, is listed again. Error 404: the payee picked the payment
	 * up, so there is nothing to reclaim. In both cases the pending payment record is deleted and
	 * housekeeping resumes. Other errors leave the record.
	 */
	public void processReclaimReply(OFSMessage reclaimRep) {
		if ((reclaimRep == null)
				|| !reclaimRep.getOpcode().equalsIgnoreCase("REP_payment_reverted")) {
			Log.error("Bad payment reclaim reply received");
			return;
		}
		final String err = "could not reclaim payment";
		HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
		XMLPayment pmt = m_PaymentRecord;
		// Also catches a second reply for the same payment, since the record is cleared below once
		// one has been handled.
		if (pmt == null) {
			Log.error("Reclaim reply without a payment record");
			return;
		}
		if (reclaimRep.getType() == IQ.Type.ERROR) {
			// 404 is not shown as an error; it falls through to deleting the record.
			if (reclaimRep.getErrcode() != 404) {
				showError(err, "code " + reclaimRep.getErrcode() + ": " + reclaimRep.getErrmsg());
				if (hkp.automating()) {
					hkp.manualOverride();
				}
				return;
			}
			Log.debug("Payment " + pmt.getSerialNumber() + " was picked up, nothing to reclaim");
		} else {
			// the publisher has put the voucher back in this wallet's folder
			hkp.recordReclaimSuccess(pmt);
			m_TabManager.queryVouchers(null, true);
		}
		// the pending payment record is no longer needed
		SDSMessage delRep = hkp.sendDelPendPmt(pmt, true);
		// A null reply or an error reply both count as not deleted.
		boolean deleted = (delRep != null) && (delRep.getType() != IQ.Type.ERROR);
		hkp.confirmPaymentDeletion(deleted);
		// Cleared even when the deletion failed.
		m_PaymentRecord = null;
		if (!deleted && hkp.automating()) {
			// the record would come up again at once
			hkp.manualOverride();
			return;
		}
		m_TabManager.queueTransition(Integer.valueOf(WTabManager.M_HOUSEKEEPING_RETURN));
		// Deferred so that this handler returns before the screen changes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_TabManager.makeTransition();
			}
		});
	}

	/**
	 * Builds the voucher that names the pending payment (by serial) in the reclaim request.
	 */
	static XMLVoucher pendingVoucher(XMLPayment pmt) {
		// Fixed US format with exactly 4 decimals and no grouping, so it does not depend on the
		// user's locale: 1234.5 gives "1234.5000".
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(4);
		df.setMinimumFractionDigits(4);
		df.setGroupingSize(0);
		// Fields are inserted unescaped, so a value containing "<" or "&" makes the parse fail and
		// this returns null.
		String vx = "<voucher><details><quantity>" + df.format(pmt.getQuantity())
				+ "</quantity><units>" + pmt.getUnits() + "</units><asset>" + pmt.getAsset()
				+ "</asset><issuer>" + pmt.getIssuer() + "</issuer><serial>" + pmt.getSerialNumber()
				+ "</serial><expiration>" + pmt.getTTL() + "</expiration><generation>0</generation>"
				+ "</details><signature>none</signature></voucher>";
		try {
			return XMLVoucher.getVoucherRep(vx);
		} catch (DocumentException de) {
			Log.error("Cannot build voucher for reclaim", de);
			return null;
		}
	}

	private static String htmlText(String s) {
		// "&" is replaced first so the ampersands of the other entities are not escaped twice:
		// "a<b" gives "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
