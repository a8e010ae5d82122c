package org.alrinex.spark;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.spark.util.log.Log;
import org.xmlpull.v1.XmlPullParser;

/**
 * Provider for the SVM (marketplace) <code>vsc_ofs</code> elements, in both the
 * IQ (jabber:iq:silent-market#vsc-ofs) and the message
 * (jabber:message:silent-market#vsc-ofs) namespace.
 */
public final class SVGSVMMessageProvider implements IQProvider,PacketExtensionProvider 
{
	private static final String M_EndTag = "vsc_ofs";
	
	/**
	 * implements org.jivesoftware.smack.provider.IQProvider::parseIQ().
	 * Creates an SVGSVMIQ object from the OFS provided XML block; only the
	 * opcode is read, other child elements are skipped.
	 * 
	 * @param	parser		element parser for the XML block
	 * @return				an SVGSVMIQ reflecting the provided XML block
	 * @throws				Exception if parsing fails
	 */
	public IQ parseIQ(final XmlPullParser		parser)
			throws Exception
	{
		SVGSVMIQ	svmMsg = new SVGSVMIQ();
		boolean		done = false;
		
		// Reads until the vsc_ofs end tag, leaving the parser on that end tag as Smack providers
		// must.
		while ( ! done )
		{
			int eventType = parser.next();
			if ( eventType == XmlPullParser.START_TAG )
			{
				// nextText() consumes the opcode's end tag, so that tag never reaches the END_TAG
				// branch. If several opcodes appear, the last non-empty one wins.
				if ( parser.getName().equals("opcode") )
					svmMsg.setOpcode(parser.nextText().trim());
			}
			else if ( eventType == XmlPullParser.END_TAG )
			{
				if ( parser.getName().equals(M_EndTag) )
					done = true;
			}
		}
		// A missing opcode is only logged; the IQ is still returned with opcode "".
		if ( svmMsg.getOpcode().isEmpty() )
			Log.error("Missing SVM opcode");

		return svmMsg;
	}
	
	/**
	 * implements org.jivesoftware.smack.provider.PacketExtensionProvider::parseExtension().
	 * Keeps the text of each simple child element as a named value.
	 * 
	 * @param	parser		element parser for the XML block
	 * @return				a DefaultPacketExtension reflecting the provided XML block
	 * @throws				Exception if parsing fails
	 */
	public PacketExtension parseExtension(final XmlPullParser		parser)
			throws Exception
	{
		DefaultPacketExtension	svmExt;
		boolean					done = false;
		
		// Called with the parser on the extension's start tag, which supplies its name and
		// namespace.
		svmExt = new DefaultPacketExtension(parser.getName(), parser.getNamespace());
		while ( ! done )
		{
			int eventType = parser.next();
			if ( eventType == XmlPullParser.START_TAG )
			{
				// The event after each start tag is consumed below, so a start tag nested one
				// level deeper is skipped and its text is not recorded.
				String name = parser.getName();
				// Elements holding other elements rather than text get no value
				if ( parser.next() == XmlPullParser.TEXT )
					svmExt.setValue(name, parser.getText());
			}
			else if ( eventType == XmlPullParser.END_TAG )
			{
				if ( parser.getName().equals(M_EndTag) )
					done = true;
			}
		}

		return svmExt;
	}
}
