package org.alrinex.spark;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

// Class implementing a custom Smack protocol stanza (web_vsc)
// and a custom Smack ExtensionProvider for web_vsc
// for parsing the SV web_vsc stanza
// and creating WebMessages (implementing Smack's PacketExtension class)

public class WebMessageProvider implements PacketExtensionProvider {

	private static final String M_EndTag = "web_vsc";
	
	public WebMessageProvider() {
	}
	
	// Method that smack uses to build Java objects from
	// XML stanzas found in xmpp messages
	// This method constructs a WebMessage object from the
	// parser's data.  This object will be passed on to the
	// WebListener class for processing.  Messages with non-empty
	// <info></info> elements are processed

	public PacketExtension parseExtension(XmlPullParser parser) 
		throws Exception {
		
		String info = "";
		
		// Create the WebMessage object
		WebMessage webMsg = new WebMessage();
		// Records the web_vsc element name and namespace on the message so the listener's
		// getExtension lookup can find it again.
		webMsg.addExtension(
			new DefaultPacketExtension(parser.getName(),
				parser.getNamespace()));
		webMsg.setType(Message.Type.normal);
		
		// Next event should be the start tag of the <info> element
		
		int eventType = parser.next();
		// Exactly one info child must come first; whitespace text before it gives a TEXT event and
		// is rejected as missing info.
		if (eventType == XmlPullParser.START_TAG) {
			if (parser.getName().equals("info")) {
				// nextText leaves the parser on the info end tag, so the next event must be the
				// web_vsc end tag.
				info = parser.nextText().trim();
				webMsg.setInfo(info);
				
			} else {
				throw new Exception(
					"Unexpected element, " + parser.getName()
				);
			}
			
		} else {
			throw new Exception("missing web_vsc info");
		}
		
		// Now get the end of web_vsc element
		// It should be event type 3, end tag
		
		if ((eventType = parser.next()) == XmlPullParser.END_TAG) {
			if (!parser.getName().equals(M_EndTag)) {
				throw new Exception("missing /web_vsc");
			}
					
		} else {
			// Any element or text after info is rejected, so the stanza carries only the single
			// info element.
			throw new Exception("Spurious data after <info/> element");
		}
		
		return webMsg;
	}
}
