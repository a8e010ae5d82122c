package org.alrinex.spark;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * This IQProvider instance provides a means for the Smack messaging system to
 * parse incoming XMPP packets into DHTMessage "objects" which can be manipulated
 * by handlers in the rest of the application.
 * 
 * @see org.alrinex.spark.DHTMessage
 * @see org.jivesoftware.smack.provider.IQProvider
 */

public class DHTMessageProvider implements IQProvider {
	
	/**
	 * Parsing ends only at this closing tag; inner end tags are skipped.
	 */
	private static final String M_EndTag = "vsc_dht";

	/**
	 * This is the only method this provider needs: it implements a parser for
	 * jabber:iq:voucher-safe#vsc-dht messages.
	 */
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			
			DHTMessage dhtMsg = new DHTMessage();
			// The extension records the root element name and namespace of the incoming packet.
			dhtMsg.addExtension(new DefaultPacketExtension(parser.getName(),
		            parser.getNamespace()));
			// The type defaults to RESULT and switches to ERROR only if an errcode element
			// appears.
			dhtMsg.setType(IQ.Type.RESULT);
			int eventType;
			boolean done = false;
			String opcode = "";
			
			// get opcode to determine incoming message type
			
			eventType = parser.next();					// move to opcode
			// The very next event must be the opcode start tag. Any whitespace text before it
			// makes next() return TEXT, and the parse fails.
			if(eventType == XmlPullParser.START_TAG) {
				if(!parser.getName().equals("opcode")) throw new Exception("missing vsc_dht opcode");
			}
			else throw new Exception("missing vsc_dht opcode");
			// The opcode is trimmed and compared ignoring case. Only REP_records,
			// REP_records_marked and REP_receipt_stored are accepted; any other opcode throws.
			opcode = parser.nextText().trim();			// get opcode data
			dhtMsg.setOpcode(opcode);					// and save it in msgobj

			// handle REP_records
			
			if(opcode.equalsIgnoreCase("REP_records")) {
				
				while(!done) {
					eventType = parser.next();
			
					// is it a start tag?
		
					if(eventType == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						
						if(tag.equals("errcode")) {
							// parseInt does not trim, so whitespace around the errcode text throws
							// NumberFormatException.
							dhtMsg.setErrcode(Integer.parseInt(parser.nextText()));
							dhtMsg.setType(IQ.Type.ERROR);
						}
						else if(tag.equals("errmsg"))
							dhtMsg.setErrmsg(parser.nextText());
						else if(tag.equals("record_list"))
							parseRecordList(parser, dhtMsg);
					}
					else if(eventType == XmlPullParser.END_TAG) {
						
						// be sure its the right one way down at the bottom
						
						if(parser.getName().equals(M_EndTag)) done = true;
							
					}
				}
				
			}
			else if(opcode.equalsIgnoreCase("REP_records_marked") ||
					opcode.equalsIgnoreCase("REP_receipt_stored")) {
				
				// For these replies only errcode and errmsg are read; other elements are ignored.
				while(!done) {
					eventType = parser.next();
					
					// is it a start tag?
					
					if(eventType == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						
						if(tag.equals("errcode")) {
							// As above, errcode text must be a bare integer.
							dhtMsg.setErrcode(Integer.parseInt(parser.nextText()));
							dhtMsg.setType(IQ.Type.ERROR);
						}
						else if(tag.equals("errmsg")) {
							dhtMsg.setErrmsg(parser.nextText());
						}
					}
					else if(eventType == XmlPullParser.END_TAG) {
						
						// be sure it's the right one way down at the bottom
						
						if(parser.getName().equals(M_EndTag)) done = true;
					}

				}
			}
			else throw new Exception("Unsupported vsc_dht opcode " + opcode);

			// if we get here, an XMPP IQ vsc_dht reply has been parsed.
			// return it to the caller
			
			return dhtMsg;
		}
		
/**
 * helper routine to parse out an enclosed REP_records record_list element
 * 
 * @param parser
 * @param dhtMsg
 * @throws Exception
 */
	private void parseRecordList(XmlPullParser parser, DHTMessage dhtMsg)
	throws Exception {
		
		if(parser == null || dhtMsg == null) throw new Exception("Null input passed");
		
		int eventType;
		boolean done = false;
		
		while(!done) {
			
			eventType = parser.next();
			
			if(eventType == XmlPullParser.START_TAG) {
				String tag = parser.getName();
				
				// we start with record, as record_list is already known
				
				if(tag.equals("record")) {
					
					// get record ID
					
					if(parser.getAttributeCount() < 1) throw new Exception("Record id missing on DHT <record>");
					// The first attribute is taken as the id, whatever its name.
					String idTxt = parser.getAttributeValue(0);
					if(idTxt.isEmpty()) throw new Exception("Record id missing on DHT <record>");
					Integer id = null;
					// An id that parses but is not positive is dropped without error by addRecord.
					try { id = Integer.parseInt(idTxt); }
					catch (NumberFormatException nfe) {
						throw new Exception("Non-numeric record id on DHT <record>", nfe);
					}
					
					// we have an id, the record's text follows
					
					String rec = parser.nextText();
					// nextText has consumed through </record>, so the loop continues with the next
					// sibling. Empty record text throws.
					if(rec.isEmpty()) throw new Exception("Empty DHT <record/>");
					
					dhtMsg.addRecord(id, rec);
				}
				
			}
			else if(eventType == XmlPullParser.END_TAG) {
								
				// be sure it's the right one way down at the bottom
				
				if(parser.getName().equals("record_list")) done = true;
				
			}
			
		}
	}
}
