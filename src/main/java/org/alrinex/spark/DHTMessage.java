/*
 * Models one vsc_dht IQ packet as plain fields that are either filled by setters or read back
 * through getters. DHTMessageProvider fills these fields from incoming replies through setOpcode,
 * setErrcode, setErrmsg and addRecord. DHTListener reads the opcode, record table and mark list.
 * getChildElementXML turns the current opcode and fields into the child XML for sending. Most
 * string setters ignore null or empty input, so a field keeps its earlier value or its empty
 * default.
 */
package org.alrinex.spark;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;

/**
 * This class implements an XML::IQ::VSC::DHT message. It supports all
 * XMPP message types (GET, SET, RESULT, ERROR), and adds getters and
 * setters for all of the fields used by the VSC DHT service.
 * 
 * @see org.jivesoftware.smack.packet.IQ
 */
public final class DHTMessage extends IQ {
	
	private String m_opcode;
	private int m_errcode;
	private String m_errmsg;
	private String m_recipient_hash;
	/**
	 * Starts empty, so if setSecret_hash never gets text, the request opcodes emit an empty
	 * secret_hash element.
	 */
	private String m_secret_hash = "";
	/**
	 * Maps record id to record text; a second addRecord with the same id replaces the earlier
	 * text.
	 */
	private Hashtable<Integer, String> m_Records;
	private String m_receipt_blob;
	private String m_token_xml;
	/**
	 * Keeps ids in the order markRecord added them, and keeps duplicates.
	 */
	private ArrayList<Integer> m_MarkList;
	
	/**
	 * IQ subclass constructor, sets up what does not need to be set by methods.
	 * Relies in all cases on values being set as parsers or fields proceed, then
	 * forms the XML-ized image for send using getChildElementXML()
	 */
		public DHTMessage() {
			
			m_recipient_hash = "";
			m_errmsg = "";
			m_opcode = "";
			m_token_xml = "";
			m_receipt_blob = "";
			m_Records = new Hashtable<Integer, String>();
			m_MarkList = new ArrayList<Integer>();
		}

		// getters
		
		public String getOpcode() { return m_opcode; }
		public int getErrcode() { return m_errcode; }
		public String getErrmsg() { return m_errmsg; }
		public String getRecipient_hash() { return m_recipient_hash; }
		public String getSecret_hash() { return m_secret_hash; }
		/**
		 * Returns the field itself, so callers such as DHTListener's putAll see and share this
		 * same table.
		 */
		public Hashtable<Integer, String> getRecordList() { return m_Records; }
		public String getReceipt_blob() { return m_receipt_blob; }
		public String getToken() { return m_token_xml; }
		public ArrayList<Integer> getMarkList() { return m_MarkList; }
		
		// setters
		
		public void setOpcode(String opcode) {
			
			// A null or empty opcode leaves the current value; the initial empty opcode matches no
			// branch in getChildElementXML and is logged as improper.
			if(opcode != null && !opcode.isEmpty())
				m_opcode = new String(opcode);
		}
		public void setErrcode(int ecode) { m_errcode = ecode; }
		public void setErrmsg(String emsg) {
			
			// Unlike the other string setters, an empty message is accepted here; only null is
			// ignored.
			if(emsg != null) m_errmsg = new String(emsg);
		}
		public void setRecipient_hash(String hash) {
			
			if(hash != null && !hash.isEmpty())
				m_recipient_hash = new String(hash);
		}
		public void setSecret_hash(String hash) {
			
			if(hash != null && !hash.isEmpty())
				m_secret_hash = new String(hash);
		}
		public void addRecord(int id, String rec) {
			
			// Ids of zero or less and empty text are dropped silently: addRecord(0, "x") adds
			// nothing, while addRecord(5, "a") followed by addRecord(5, "b") leaves "b".
			if(rec != null && !rec.isEmpty() && id > 0) {
				Integer key = new Integer(id);
				m_Records.put(key, rec);
			}
		}
		public void setReceipt_blob(String receipt) {
			
			if(receipt != null && !receipt.isEmpty())
				m_receipt_blob = new String(receipt);
		}
		public void setToken(XMLToken token) {
			
			// The token's XML is captured as a string when this is called, so later changes to the
			// token object are not reflected.
			if(token != null)
				m_token_xml = token.toXML();
		}
		public void markRecord(int id) {
			
			if(id > 0) {
				
				Integer rec = new Integer(id);
				m_MarkList.add(rec);
			}
		}

		/**
		 * This method returns this DHTMessage as an XML string based on its
		 * current opcode and data members
		 */
		@Override
		public String getChildElementXML() {
			
			StringBuilder xml = new StringBuilder(10240);
			
			xml.append("<vsc_dht xmlns=\"jabber:iq:voucher-safe#vsc-dht\">");
			xml.append("<opcode>" + m_opcode + "</opcode>");
			
			// The type is tested before the opcode, so an error packet carries only the code and
			// message, whatever its opcode.
			if(getType() == Type.ERROR) {
				xml.append("<errcode>" + m_errcode + "</errcode>");
				xml.append("<errmsg>" + m_errmsg + "</errmsg>");
			}
			else if(m_opcode.equalsIgnoreCase("REQ_get_records")) {
				xml.append("<recipient_hash>" + m_recipient_hash);
				xml.append("</recipient_hash>");
				xml.append("<secret_hash>" + m_secret_hash + "</secret_hash>");

			}
			else if(m_opcode.equalsIgnoreCase("REP_records")) {
				Enumeration<Integer> recIds;
				
				xml.append("<record_list>");
				
				if(m_Records.size() > 0) {
										
					// Hashtable enumeration order is not insertion order, so record elements may
					// come out in a different order than they were added.
					for(recIds = m_Records.keys(); recIds.hasMoreElements(); ) {
						Integer id = recIds.nextElement();
						String rec = m_Records.get(id);
						xml.append("<record id=\"" + id + "\">");
						xml.append(rec + "</record>");
					}
				}
				
				xml.append("</record_list>");
			}
			else if(m_opcode.equalsIgnoreCase("REQ_store_receipt")) {
				xml.append("<recipient_hash>" + m_recipient_hash);
				xml.append("</recipient_hash>");
				xml.append("<receipt_blob>" + m_receipt_blob + "</receipt_blob>");
				xml.append(m_token_xml);
			}
			else if(m_opcode.equalsIgnoreCase("REP_receipt_stored")) {
				// no data
			}
			else if(m_opcode.equalsIgnoreCase("REQ_mark_records")) {
				Object ids[];
				int idx;

				xml.append("<recipient_hash>" + m_recipient_hash);
				xml.append("</recipient_hash>");				
				xml.append("<secret_hash>" + m_secret_hash + "</secret_hash>");
				xml.append("<mark_list>");
				
				if(m_MarkList.size() > 0) {
					// The order follows the add order: markRecord(3) then markRecord(7) yields
					// <id>3</id><id>7</id>.
					ids = m_MarkList.toArray();
					
					for(idx = 0; idx < ids.length; ++idx) {
						Integer id = (Integer)ids[idx];
						xml.append("<id>" + id + "</id>");
					}
				}

				xml.append("</mark_list>");
			}
			else if(m_opcode.equalsIgnoreCase("REP_records_marked")) {
				// no data
			}
			else {
				// An unrecognised opcode is only logged; the opcode element and the closing tag
				// are still emitted.
				Log.error("Improper opcode " + m_opcode );
			}
			xml.append("</vsc_dht>");
			
			return xml.toString();
		}

}
