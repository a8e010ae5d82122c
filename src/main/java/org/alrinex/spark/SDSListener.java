package org.alrinex.spark;

import java.util.ArrayList;
import java.util.Hashtable;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.wallet.HomePane;
import org.alrinex.spark.ui.wallet.WTabManager;

/**
 * This class holds the connection to the secure data store (SDS) and decides
 * what to do with its replies: each reply is handed to the pane that waits for
 * it, and the tab transition that follows is queued. Replies arrive through a
 * filter of the pending packet IDs, or are passed in directly by callers that
 * waited for them (or made up a timeout reply).
 */
public final class SDSListener implements PacketListener, Runnable {

	private WalletClient m_PluginPtr;
	private XMPPConnection m_SDSConn;
	/**
	 * Maps packet ID to filter for each request still awaiting a reply.
	 */
	private Hashtable<String, PacketIDFilter> m_FilterMap;

	public SDSListener(WalletClient plugin) {

		m_PluginPtr = plugin;
		m_FilterMap = new Hashtable<String, PacketIDFilter>();
	}

/**
 * PacketListener interface method; called with each SDS reply
 */
	public void processPacket(Packet packet) {

		// Other packets are only logged, but their filter is still removed below.
		if(!(packet instanceof SDSMessage)) {
			Log.error("Non-SDSMessage packet received, with XML: " + packet.toXML());
		}
		else {
			SDSMessage thisMsg = (SDSMessage)packet;
			String opcode = thisMsg.getOpcode();
			// Activity is recorded for every SDS reply, errors included, before it is dispatched.
			m_PluginPtr.getVscState().setLastActivity(thisMsg);

			WTabManager tm = m_PluginPtr.getWalletTabManager();
			HomePane hp = tm.getHomePane();
			boolean error = thisMsg.getType() == IQ.Type.ERROR;

			// these panes handle their error replies themselves
			if(opcode.equalsIgnoreCase("REP_payment_stored"))
				tm.getConfirmPane().processPmtStoreReply(thisMsg);
			else if(opcode.equalsIgnoreCase("REP_receipt_stored"))
				tm.getNewReceiptPane().processRctStoreReply(thisMsg);
			else if(opcode.equalsIgnoreCase("REP_payment_deleted"))
				tm.getHousekeepingPane().confirmPaymentDeletion(!error);
			else if(opcode.equalsIgnoreCase("REP_receipts_deleted"))
				tm.getReceiptsPane().processDeleteReply(thisMsg);
			else if(error) {
				Log.error("Got an error on " + opcode + ": code " + thisMsg.getErrcode() +
						", " + thisMsg.getErrmsg());
				tm.showError("SDS error code " + thisMsg.getErrcode() +
						", " + thisMsg.getErrmsg());
				// A null cursor makes the pane inherit its parent's cursor, ending any busy
				// cursor.
				hp.setCursor(null);
			}
			else if(opcode.equalsIgnoreCase("REP_voucher_list")) {
				// the pane keeps (and later clears) this message's own table
				hp.recordVouchers(thisMsg.getVoucher_list());
				queue(tm, WTabManager.M_HOME_VOUCH_REGEN, packet.getPacketID());
			}
			else if(opcode.equalsIgnoreCase("REP_token_list")) {
				ArrayList<String> rawToks = thisMsg.getToken_list();
				ArrayList<XMLToken> tokens = new ArrayList<XMLToken>();
				for(String tokXml : rawToks) {
					try {
						tokens.add(XMLToken.getTokenRep(tokXml, false));
					}
					catch(DocumentException de) {
						Log.error("Token in wallet did not parse: " + tokXml, de);
					}
				}
				// recorded before returning, as synchronous callers read the token model next
				hp.recordTokens(tokens, rawToks.size());
				queue(tm, WTabManager.M_HOME_TOKEN_REGEN, packet.getPacketID());
			}
			else if(opcode.equalsIgnoreCase("REP_payment_list")) {
				tm.getHousekeepingPane().recordPayments(thisMsg.getPayment_list());
				queue(tm, WTabManager.M_WORK_PAYMENT_REGEN, packet.getPacketID());
			}
			else if(opcode.equalsIgnoreCase("REP_receipt_list")) {
				tm.getReceiptsPane().recordReceipts(thisMsg.getReceipt_list());
				queue(tm, WTabManager.M_WORK_RECEIPT_REGEN, packet.getPacketID());
			}
			else {
				Log.error("Unrecognized SDS reply opcode " + opcode +
						", XML: " + packet.toXML());
				tm.showError("Bad SDS reply opcode: " + opcode);
			}
		}

		// whatever reply was processed, remove its filter
		removeFilter(packet.getPacketID());
	}

	/**
	 * queues the transition, then makes it on a new thread; for a reply that a caller waited
	 * for (it has no filter), on the caller's thread, before the caller's own next transition
	 */
	private void queue(WTabManager tm, int transition, String ID) {

		// The transition is queued before makeTransition runs, on either path, so it is there to
		// be made.
		tm.queueTransition(new Integer(transition));
		// queue() runs before processPacket removes the filter, so the key is present only for
		// replies delivered through the connection listener. Those get a new thread so
		// processPacket returns without waiting for the transition.
		if(m_FilterMap.containsKey(ID))
			(new Thread(this)).start();
		else
			run();
	}

	@Override
	public void run() {

		m_PluginPtr.getWalletTabManager().makeTransition();
	}

/**
 * @return the SDS connection, or null if there is none or it has dropped
 */
	public XMPPConnection getSDSConnection() {

		// A dropped connection is closed and forgotten, so callers see null and must connect
		// again.
		if(m_SDSConn != null && !m_SDSConn.isConnected()) {
			m_SDSConn.disconnect();
			m_SDSConn = null;
		}

		return m_SDSConn;
	}

/**
 * Keeps the passed connection only if it is connected, closing any earlier one,
 * and listens on it for the pending IDs.
 */
	public void setSDSConnection(XMPPConnection conn) {

		if(conn != null && conn.isConnected()) {
			// Passing the current connection again does not disconnect it.
			if(m_SDSConn != null && m_SDSConn != conn) m_SDSConn.disconnect();
			m_SDSConn = conn;
			// Filters added while there was no connection are put on the new one here.
			resetConnFilter();
		}
	}

	public void closeSDSConnection() {

		if(m_SDSConn != null) {
			m_SDSConn.disconnect();
			m_SDSConn = null;
		}
	}

	/**
	 * Adds a listening filter for the given packet ID. A duplicate ID is ignored.
	 */
	public void addFilter(String ID, PacketIDFilter filter) {

		if(ID == null || ID.isEmpty() || filter == null) return;

		// On a duplicate ID the first filter stays.
		if(!m_FilterMap.containsKey(ID)) {
			m_FilterMap.put(ID, filter);
			resetConnFilter();
		}
	}

	private void removeFilter(String ID) {

		if(ID == null || ID.isEmpty()) return;

		if(m_FilterMap.containsKey(ID)) {
			m_FilterMap.remove(ID);
			resetConnFilter();
		}
	}

	/**
	 * Re-registers this listener on the connection with an OR of the pending IDs,
	 * or leaves it off when none are pending.
	 */
	private synchronized void resetConnFilter() {

		if(m_SDSConn == null) return;

		OrFilter of = new OrFilter();
		for(PacketIDFilter filt : m_FilterMap.values())
			of.addFilter(filt);

		// The listener is removed first so it is never registered twice. With no pending IDs it
		// stays off.
		m_SDSConn.removePacketListener(this);
		if(!m_FilterMap.isEmpty())
			m_SDSConn.addPacketListener(this, of);
	}
}
