package org.alrinex.spark;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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
 * This class implements a DHT listener, which decides what to do with replies
 * received from the DHT. Depending on the opcode found in the reply, the
 * DHTListener will kick off further activity, such as resuming an import
 * once records arrive, or recording a stored receipt.
 */
public final class DHTListener implements PacketListener, Runnable {
	
	private WalletClient m_PluginPtr;
	private XMPPConnection m_DHTConn;
	/**
	 * Written from the listener when REP_records arrives, and read or changed by callers of
	 * getDHTrecs.
	 */
	private ConcurrentHashMap<Integer, String> m_DHTrecords;
	/**
	 * Maps packet ID to filter for each request still awaiting a reply. The connection listener
	 * hears only the IDs held here.
	 */
	private Hashtable<String, PacketIDFilter> m_FilterMap;
	/**
	 * Holds outstanding REQ_mark_records requests. push adds at the front, so the newest is at the
	 * head.
	 */
	private ArrayDeque<DHTMessage> m_RecordMarks;
	
/**
 * Constructor; sets plugin pointer, initializes other class-scope variables
 * 
 * @param plugin
 */
	public DHTListener(WalletClient plugin) {
		
		m_PluginPtr = plugin;
		m_DHTrecords = new ConcurrentHashMap<Integer, String>();
		m_FilterMap = new Hashtable<String, PacketIDFilter>();
		m_RecordMarks = new ArrayDeque<DHTMessage>();
	}
	
/**
 * PacketListener interface method; called when a DHTMessage is received
 */
	public void processPacket(Packet packet) {
		
		if(!(packet instanceof DHTMessage)) {
			
			// distressing, but not actionable if it happens?
			
			Log.error("Non-DHTMessage packet received, with XML: " + packet.toXML());
		}
		else {
			
			// this is what we expected: a DHT reply. Crack 'er open!
			
			DHTMessage thisMsg = (DHTMessage)packet;
			String opcode = thisMsg.getOpcode();

			// record receipt of reply

			VscState stateObj = m_PluginPtr.getVscState();
			// Every reply updates the last-activity time, including errors and unknown opcodes.
			stateObj.setLastActivity(thisMsg);		// note for aging purposes

			// get ui tab pane info for error & startup(?) conditions
			
			WTabManager tm = m_PluginPtr.getWalletTabManager();
			// hp is used unchecked below, so the home pane must exist whenever replies arrive.
			HomePane hp = tm.getHomePane();
			
		    // on error, report it and be sure cursor is back to normal
			
			if(thisMsg.getType() == IQ.Type.ERROR) {
				Log.error("Got an error: code " + thisMsg.getErrcode() +
						", " + thisMsg.getErrmsg());
				// A failed receipt upload goes to the incoming pane to be recorded, instead of to
				// a generic error display.
				if(opcode.equalsIgnoreCase("REP_receipt_stored"))
					tm.getIncomingPane().recordReceiptUpload(thisMsg);	// special handling
				else
					tm.showError("DHT error code " + thisMsg.getErrcode() +
							", " + thisMsg.getErrmsg());
				// The filter is removed here because the early return skips the removal at the
				// end.
				removeFilter(packet.getPacketID());
				hp.setCursor(null);			// restore mouse cursor to normal
				return;						// nothing else to do here
			}
			
		    // start the import processing loop by setting global list

			if(opcode.equalsIgnoreCase("REP_records")) {				
				// Merged into the existing set rather than replacing it. A record whose ID is
				// already present is overwritten.
				m_DHTrecords.putAll(thisMsg.getRecordList());
				hp.setCursor(null);					// restore normal mouse cursor
				// Transition 10 is queued, then a new thread calls run(), which makes the queued
				// transition.
				tm.queueTransition(new Integer(WTabManager.M_WORK_DHT_REGEN));	// resume import
				(new Thread(this)).start();			// ditto
			}
			else if(opcode.equalsIgnoreCase("REP_receipt_stored")) {
				tm.getIncomingPane().recordReceiptUpload(thisMsg);
				hp.setCursor(null);
			}
			else if(opcode.equalsIgnoreCase("REP_records_marked")) {
				if(m_RecordMarks.isEmpty()) {
					Log.warning("REP_records_marked received from DHT with no extant mark requests");
					hp.setCursor(null);
					return;			// nothing more to do
				}
				else {
					
					// replies may not match the head of the queue, so have a
					// look through the queue for the matching request
					
					Iterator<DHTMessage> recIt = m_RecordMarks.iterator();
										
					// Requests are matched by packet ID, not by position. If none match, the queue
					// is unchanged and no transition is queued.
					while(recIt.hasNext()) {
						DHTMessage lastMark = recIt.next();
						
						if(!thisMsg.getPacketID().equals(lastMark.getPacketID())) {
							Log.warning("Reply ID " + lastMark.getPacketID() + " received" +
									" out of order, expected " + thisMsg.getPacketID());
							
							// tough bagels! this isn't the one we're looking for...
							
							continue;
						}
						
						// be sure to remove all of the marked records from the dhtrecords set
						
						ArrayList<Integer> marklist = lastMark.getMarkList();
						
						// The marked IDs are removed from the shared record set before the import
						// resumes.
						for(Integer recId : marklist) m_DHTrecords.remove(recId);
						
						// remove the queue entry, resume the import
						
						recIt.remove();
						tm.queueTransition(new Integer(WTabManager.M_WORK_DHT_REGEN));	// resume import
						(new Thread(this)).start();		// ditto
						break;
					}
				}
				hp.setCursor(null);		// ensure mouse cursor is back to normal
			}
			else {
				// this shouldn't happen unless the DHTMessage provider has
				// let an unknown opcode through
				
				Log.error("Unrecognized DHT reply opcode " + opcode +
						", XML: " + packet.toXML());
				// An unknown opcode is reported but still falls through to the filter removal
				// below.
				tm.showError("Bad DHT reply opcode: " + opcode);
			}
		}
		
		// whatever reply was processed, remove its filter

		removeFilter(packet.getPacketID());
	}
	
/**
 * public method to get the reference to the DHTlistener's records collection
 * 
 * @return
 */
	public ConcurrentHashMap<Integer, String> getDHTrecs() {
		 
		return m_DHTrecords;
	}
	
/**
 * Public method to make application aware that a record marking request
 * has been sent, so that the response can be picked out from the
 * results from DHT
 * @param request
 */
	public void recordMarkReq(DHTMessage request) {
		
		// Only REQ_mark_records requests are kept; null or any other opcode is ignored. getOpcode
		// never returns null, because it defaults to "".
		if(request != null && request.getOpcode().equalsIgnoreCase("REQ_mark_records"))
			m_RecordMarks.push(request);
	}
	
/**
 * public method to get reference to DHT connection. Checked once first to be
 * sure that the connection is still live
 * 
 * @return
 */
	public XMPPConnection getDHTConnection() {
		
		// A dropped connection is disconnected and forgotten, so callers get null rather than a
		// dead connection.
		if(m_DHTConn != null && !m_DHTConn.isConnected()) {
			m_DHTConn.disconnect();
			m_DHTConn = null;
		}
		
		return m_DHTConn;
	}

/**
 * public method to set the reference to the DHT connection. Will overwrite
 * the reference only if the passed connection is itself current. If an
 * extant connection exists, it will be closed.
 * 
 * @param conn
 */
	public void setDHTConnection(XMPPConnection conn) {
		
		// conn must be non-null. A connection that is not connected is ignored, and the current
		// one is kept.
		if(conn.isConnected()) {
			if(m_DHTConn != null) m_DHTConn.disconnect();
			m_DHTConn = conn;
		}
	}
	
/**
 * public method to shut down and remove the reference to the DHTConnection
 */
	public void closeDHTConnection() {
		
		if(m_DHTConn != null) {
			m_DHTConn.disconnect();
			m_DHTConn = null;
		}
	}
	
/**
 * When we receive some records, we want to fire off an UI transition.
 * Do that when this DHTListener's run method is scheduled.
 */
	@Override
	public void run() {
		
		// Runs on a fresh thread for each REP_records reply and each matched REP_records_marked
		// reply.
		m_PluginPtr.getWalletTabManager().makeTransition();
	}

	/**
	 * Method to add a listening filter to the DHT to listen for the given
	 * message ID
	 * 
	 * @param ID
	 * @param filter
	 */
		public void addFilter(String ID, PacketIDFilter filter) {
			
			// be sure caller has good data
			
			if(ID == null || ID.isEmpty() || filter == null) return;
			
			// A duplicate ID is ignored, and the first filter stays in place.
			if(!m_FilterMap.containsKey(ID)) {
				m_FilterMap.put(ID, filter);
				
				// and reassign connection to filter set
				
				resetConnFilter();
			}
		}
		
	/**
	 * method to remove a listening filter from the list of filters
	 * maintained by the DHT
	 * @param ID
	 */
		public void removeFilter(String ID) {
			
			if(ID == null || ID.isEmpty()) return;
			
			if(m_FilterMap.containsKey(ID)) {
				m_FilterMap.remove(ID);
				
				// and re-set the DHT's listening filters
				
				resetConnFilter();
			}
		}
		
		/**
		 * this method resets the filter used by the DHT connection to
		 * reflect additions or deletions from the filter hashtable
		 */
		private synchronized void resetConnFilter() {
			
			// The listener's filter is rebuilt from scratch each time, as an OR of all pending
			// IDs.
			OrFilter of = new OrFilter();
			Set<String> keys = m_FilterMap.keySet();
			
			for(String packetId : keys) {
				PacketIDFilter filt = m_FilterMap.get(packetId);
				of.addFilter(filt);
			}
			
			// remove extant listener, reassign with current filter list
			
			m_DHTConn.removePacketListener(this);
			// With no pending IDs the listener stays detached and hears nothing until the next
			// addFilter.
			if(!m_FilterMap.isEmpty())
				m_DHTConn.addPacketListener(this, of);
		}

}
