package org.alrinex.spark;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * This IQProvider parses jabber:iq:voucher-safe#vsc-ofs replies from the VP
 * gateway into OFSMessages.
 *
 * @see org.alrinex.spark.OFSMessage
 */
public class OFSMessageProvider implements IQProvider
{
	private static final String M_EndTag = "vsc_ofs";

	public OFSMessageProvider()
	{
	}

	/**
	 * Parses a reply that begins at the vsc_ofs start tag. The first child must be
	 * opcode, and the opcode a reply opcode of OFSMessage.M_Layout; anything else
	 * throws. Only the elements the layout names for that opcode are read, plus
	 * errcode and errmsg; other elements are stepped over.
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception
	{
		OFSMessage ofsMsg = new OFSMessage();
		// The parser is positioned on the vsc_ofs start tag, so this records its name and
		// namespace.
		ofsMsg.addExtension(new DefaultPacketExtension(parser.getName(),
		                                               parser.getNamespace()));
		// RESULT by default; it becomes ERROR only if an errcode element appears.
		ofsMsg.setType(IQ.Type.RESULT);

		// next() rather than nextTag() is used, so whitespace before <opcode> arrives as TEXT and
		// makes this throw.
		int eventType = parser.next();
		if (eventType != XmlPullParser.START_TAG || !parser.getName().equals("opcode"))
			throw new Exception("missing vsc_ofs opcode");
		String opcode = parser.nextText().trim();
		// The opcode is set before any field, so that REP_publisher_list collects its
		// voucher_publisher list.
		ofsMsg.setOpcode(opcode);

		String[] layout = OFSMessage.getLayout(opcode);
		// Request opcodes are refused as replies; the prefix is compared ignoring case.
		if (layout == null || !opcode.toUpperCase().startsWith("REP_"))
			throw new Exception("Unsupported vsc_ofs opcode " + opcode);

		boolean done = false;
		while (!done)
		{
			eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG)
			{
				String tag = parser.getName();
				if (tag.equals("errcode"))
				{
					// A non-numeric errcode throws NumberFormatException.
					ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
					ofsMsg.setType(IQ.Type.ERROR);
				}
				else if (tag.equals("errmsg"))
					ofsMsg.setErrmsg(parser.nextText());
				else
				{
					// A start tag that is not in the layout is passed over, but its nested start
					// tags are still checked here.
					for (int idx = 1; idx < layout.length; ++idx)
					{
						if (layout[idx].equals(tag))
						{
							// nextText() throws if the element holds child elements rather than
							// text only.
							ofsMsg.setField(tag, parser.nextText().trim());
							break;
						}
					}
				}
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				// Only the closing vsc_ofs tag ends the loop, leaving the parser on it.
				if (parser.getName().equals(M_EndTag))
					done = true;
			}
			else if (eventType == XmlPullParser.END_DOCUMENT)
				throw new Exception("unterminated vsc_ofs");
		}

		return ofsMsg;
	}
}
