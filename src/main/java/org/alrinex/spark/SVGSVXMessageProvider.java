/*
 * Parses vsc_ofs payloads in two forms. parseIQ builds an SVGSVXIQ for the REP_svx_message reply,
 * and parseExtension builds an SVGSVXMessage for the NFY_sys_broadcast notice. Both require the
 * opcode element as the first event after the wrapping tag and loop until the closing vsc_ofs tag.
 * Both log and then throw on a missing or unsupported opcode, and both ignore unrecognised child
 * elements.
 */
package org.alrinex.spark;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.spark.util.log.Log;
import org.xmlpull.v1.XmlPullParser;

public final class SVGSVXMessageProvider implements IQProvider,PacketExtensionProvider 
{
	/**
	 * Closing element that ends the loops in both parseIQ and parseExtension, leaving the parser
	 * on it.
	 */
	private static final String M_EndTag = "vsc_ofs";
	
	/**
	 * implements org.jivesoftware.smack.provider.IQProvider::parseIQ().
	 * Creates an SVGSVXIQ object from the OFS provided XML block
	 * 
	 * @param	parser		element parser for the XML block
	 * @return				an SVGSVXIQ reflecting the provided XML block
	 * @throws				Exception if parsing fails
	 */
	public IQ parseIQ(final XmlPullParser		parser)
			throws Exception
	{
		SVGSVXIQ	ofsMsg;
		boolean		done = false;
		int			eventType;
		String		opcode = "";
		
		ofsMsg = new SVGSVXIQ();
		// The parser still sits on the wrapping start tag, so its name and namespace are captured
		// before next() advances.
		ofsMsg.addExtension(new DefaultPacketExtension(parser.getName(),parser.getNamespace()));
		ofsMsg.setType(IQ.Type.RESULT);
		
		// Any text, including whitespace, between the wrapping tag and opcode is reported as TEXT
		// and leads to the missing-opcode exception.
		eventType = parser.next();
		if ( eventType == XmlPullParser.START_TAG )
		{
			if ( parser.getName().equals("opcode") )
			{
				opcode = parser.nextText().trim();
				ofsMsg.setOpcode(opcode);

				if ( opcode.equalsIgnoreCase("REP_svx_message") )
				{
					done = false;
					while ( ! done )
					{
						eventType = parser.next();
						if ( eventType == XmlPullParser.START_TAG )
						{
							// Either errcode or errmsg marks the IQ as ERROR; a reply carrying
							// only rep_blob stays RESULT. The rep_blob text is stored untrimmed,
							// and an empty one leaves the blob as the empty string because
							// setRepBlob ignores empty input.
							if ( parser.getName().equals("errcode") )
							{
								// The untrimmed text goes to parseInt, so surrounding whitespace
								// throws NumberFormatException.
								ofsMsg.setErrCode(Integer.parseInt(parser.nextText()));
								ofsMsg.setType(IQ.Type.ERROR);
							}
							else if ( parser.getName().equals("errmsg") )
							{
								ofsMsg.setErrMsg(parser.nextText());
								ofsMsg.setType(IQ.Type.ERROR);
							}
							else if ( parser.getName().equals("rep_blob") )
								ofsMsg.setRepBlob(parser.nextText());
						}
						else if ( eventType == XmlPullParser.END_TAG  )
						{
							if ( parser.getName().equals(M_EndTag) )
								done = true;
						}
					}
				}
				else
				{
					// Each failure is written to the Spark log before the exception is thrown to
					// the caller.
					Log.error("Unsupported opcode " + opcode);
					throw new Exception("Unsupported vsc_ofs opcode " + opcode);
				}
			}
			else
			{
				Log.error("Missing opcode");
				throw new Exception("missing vsc_ofs opcode");
			}
		}
		else
		{
			Log.error("Missing opcode");
			throw new Exception("missing vsc_ofs opcode");
		}

		return ofsMsg;
	}
	
	/**
	 * implements org.jivesoftware.smack.provider.PacketExtensionProvider::parseExtension().
	 * Creates an SVGSVXMessage object from the OFS provided XML block
	 * 
	 * @param	parser		element parser for the XML block
	 * @return				an SVGSVXMessage reflecting the provided XML block
	 * @throws				Exception if parsing fails
	 * @see	org.jivesoftware.smack.provider.PacketExtensionProvider#parseExtension(org.xmlpull.v1.XmlPullParser)
	 */
	public PacketExtension parseExtension(final XmlPullParser		parser)
			throws Exception
	{
		SVGSVXMessage	ofsMsg;
		boolean			done = false;
		int				eventType;
		String			opcode = "";
		
		ofsMsg = new SVGSVXMessage();
		// addExtension is inherited from Smack's packet classes. The extension records the
		// wrapping element's name and namespace while the parser still sits on it.
		ofsMsg.addExtension(new DefaultPacketExtension(parser.getName(),parser.getNamespace()));
		
		eventType = parser.next();
		if ( eventType == XmlPullParser.START_TAG )
		{
			if ( parser.getName().equals("opcode") )
			{
				opcode = parser.nextText().trim();
				ofsMsg.setOpcode(opcode);

				// Only the broadcast notice is accepted. Matching ignores case, but the opcode
				// keeps its received spelling, which is what toXML later tests.
				if ( opcode.equalsIgnoreCase("NFY_sys_broadcast") )
				{
					done = false;
					while ( ! done )
					{
						eventType = parser.next();
						if ( eventType == XmlPullParser.START_TAG )
						{
							// Level and text are passed untrimmed. An empty one leaves its field
							// as the empty string, because the setters ignore empty input.
							if ( parser.getName().equals("level") )
								ofsMsg.setLevel(parser.nextText());
							else if ( parser.getName().equals("text") )
								ofsMsg.setText(parser.nextText());
						}
						else if ( eventType == XmlPullParser.END_TAG  )
						{
							if ( parser.getName().equals(M_EndTag) )
								done = true;
						}
					}
				}
				else
				{
					Log.error("Unsupported opcode " + opcode);
					throw new Exception("Unsupported vsc_ofs opcode " + opcode);
				}
			}
			else
			{
				Log.error("Missing opcode");
				throw new Exception("missing vsc_ofs opcode");
			}
		}
		else
		{
			Log.error("Missing opcode");
			throw new Exception("missing vsc_ofs opcode");
		}
		
		return ofsMsg;
	}
}
