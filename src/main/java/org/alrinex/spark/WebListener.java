package org.alrinex.spark;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.spark.util.log.Log;

// Special implementation of a Smack PacketListener
// Used for processing VSC web messages that aren't normal Smack messages

public final class WebListener implements PacketListener {

	private ArrayList<WebMessage> m_OrderMessages = new ArrayList<WebMessage>(10);
	
	// Method defined in Smack's PacketListener interface, implements
	// the filtering of the VSC web messages
	
	public void processPacket(Packet packet) {
		
		if (packet instanceof Message) {
			Message msg = (Message)packet;
			
			PacketExtension pe = msg.getExtension("web_vsc", "jabber:message:voucher-safe#web-vsc");
			if (pe == null) {
				Log.debug("Normal chat message received, ignoring");
				return;
			}						
			
			// The cast relies on the provider registered for this element and namespace returning
			// a WebMessage; any other PacketExtension type here raises ClassCastException.
			WebMessage webMsg = (WebMessage)pe;
			
			// Fill in the web message with the fields from the original message
			// which have not survived the serialization of the packet in the
			// WebMessageProvider class.
			webMsg.setTo(msg.getTo());
			webMsg.setFrom(msg.getFrom());
			webMsg.setType(msg.getType());
			webMsg.setSubject(msg.getSubject());
			webMsg.setBody(msg.getBody());
			
			// Don't add null messages
			if (!webMsg.getInfo().isEmpty()) {
				m_OrderMessages.add(webMsg);
			}
		}
	}
	
	// Returns the list of received web messages
	public ArrayList<WebMessage> getWebsiteMessages() {
		// Returns the live list, not a copy, so callers that iterate it while purging or adding
		// will see those changes.
		return m_OrderMessages;
	}
	
	// Remove a web message after processing
	public void purgeWebMessage(WebMessage webMsg) {
		// Removal uses WebMessage.equals, so only the first matching entry is removed.
		m_OrderMessages.remove(webMsg);
	}
	
	// Add a web message received earlier
	public void addWebMessage(WebMessage webMsg) {
		if (webMsg != null) {
			m_OrderMessages.add(webMsg);
		}
	}
	
    @Override
    protected void finalize() throws Throwable {
       
        try {
            
            if (m_OrderMessages != null && !m_OrderMessages.isEmpty()) {
                
                m_OrderMessages.clear();
            }
        }
        
        finally {
            super.finalize();
        }
    }	
}
