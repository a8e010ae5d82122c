/*
 * Turns an incoming vsc_sds IQ payload into an SDSMessage. parseIQ reads the opcode element, which
 * must come first, and picks a branch by that opcode. It then walks events until the closing
 * vsc_sds tag, copying error fields and handing each recognised list element to a matching private
 * helper. Each helper consumes events up to its own list's end tag and returns with the parser on
 * that tag, so the outer loop resumes right after the list. The message starts as a RESULT and
 * becomes ERROR only when an errcode element is seen. An unknown opcode, a missing opcode or a
 * malformed list entry ends parsing with an exception.
 */
package org.alrinex.spark;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public final class SDSMessageProvider implements IQProvider
{
	/**
	 * Name of the wrapping element. Its END_TAG is the only exit from every opcode loop in
	 * parseIQ, so the parser sits on that tag when the method returns.
	 */
	private static final String M_EndTag = "vsc_sds";
	
	/**
	 * implements org.jivesoftware.smack.provider.IQProvider::parseIQ().
	 * Creates an SDSMessage object from the SDS provided XML block
	 * 
	 * @param	parser		element parser for the XML block
	 * @return				an SDSMessage reflecting the provided XML block
	 * @throws				Exception if parsing fails
	 */
	public IQ parseIQ(final XmlPullParser		parser)
			throws Exception
	{
		SDSMessage	sdsMsg;
		boolean		done = false;
		int			eventType;
		String		opcode = "";
		
		sdsMsg = new SDSMessage();
		// The parser is still on the wrapping start tag here, so the extension records that
		// element's name and namespace before next() moves past it.
		sdsMsg.addExtension(new DefaultPacketExtension(parser.getName(),parser.getNamespace()));
		// RESULT is the default. Only an errcode child switches it to ERROR; an errmsg on its own
		// leaves it RESULT.
		sdsMsg.setType(IQ.Type.RESULT);
		
		// The opcode must be the very first event after the wrapping tag. next() reports any text
		// in between, whitespace included, as TEXT, which falls through to the missing-opcode
		// exception below.
		eventType = parser.next();
		if ( eventType == XmlPullParser.START_TAG )
		{
			if ( parser.getName().equals("opcode") )
			{
				// nextText() consumes the text and the closing opcode tag, so the next call to
				// next() sees the element after it.
				opcode = parser.nextText().trim();
				sdsMsg.setOpcode(opcode);

				// Opcodes are matched without regard to case, so rep_voucher_list also takes this
				// branch, while the stored opcode keeps the spelling that was sent.
				if ( opcode.equalsIgnoreCase("REP_voucher_list") )
				{
					done = false;
					// Every opcode branch runs this same loop shape: it stops only at the vsc_sds
					// END_TAG and passes over the end tags of all other elements.
					while ( ! done )
					{
						eventType = parser.next();
						// Start tags other than the ones each branch checks are ignored, but the
						// loop still visits any elements nested inside them.
						if ( eventType == XmlPullParser.START_TAG )
						{
							if ( parser.getName().equals("errcode") )
							{
								// parseInt gets the untrimmed text, so a value such as " 7" throws
								// NumberFormatException out of parseIQ.
								sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
								sdsMsg.setType(IQ.Type.ERROR);
							}
							else if ( parser.getName().equals("errmsg") )
							{
								sdsMsg.setErrmsg(parser.nextText());
							}
							else if ( parser.getName().equals("voucher_list") )
								parseVoucherList(parser,sdsMsg);
						}
						else if ( (eventType == XmlPullParser.END_TAG) )
						{
							if ( parser.getName().equals(M_EndTag) )
								done = true;
						}
					}
				}
				else if ( opcode.equalsIgnoreCase("REP_token_list") )
				{
					done = false;
					while ( ! done )
					{
						eventType = parser.next();
						if ( eventType == XmlPullParser.START_TAG )
						{
							if ( parser.getName().equals("errcode") )
							{
								sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
								sdsMsg.setType(IQ.Type.ERROR);
							}
							else if ( parser.getName().equals("errmsg") )
							{
								sdsMsg.setErrmsg(parser.nextText());
							}
							else if ( parser.getName().equals("token_list") )
								parseTokenList(parser,sdsMsg);
						}
						else if ( eventType == XmlPullParser.END_TAG  )
						{
							if ( parser.getName().equals(M_EndTag) )
								done = true;
						}
					}
				}
				else if ( opcode.equalsIgnoreCase("REP_payment_list") )
				{
					// Same shape as the voucher branch, with payment_list handed to
					// parsePaymentList.
					done = false;
					while ( ! done )
					{
						eventType = parser.next();
						if ( eventType == XmlPullParser.START_TAG )
						{
							if ( parser.getName().equals("errcode") )
							{
								sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
								sdsMsg.setType(IQ.Type.ERROR);
							}
							else if ( parser.getName().equals("errmsg") )
							{
								sdsMsg.setErrmsg(parser.nextText());
							}
							else if ( parser.getName().equals("payment_list") )
								parsePaymentList(parser,sdsMsg);
						}
						else if ( eventType == XmlPullParser.END_TAG )
						{
							if ( parser.getName().equals(M_EndTag) )
								done = true;
						}
					}
				}
				else if ( opcode.equalsIgnoreCase("REP_receipt_list") )
				{
					// Same shape again, with receipt_list handed to parseReceiptList.
					done = false;
					while ( ! done )
					{
						eventType = parser.next();
						if ( eventType == XmlPullParser.START_TAG )
						{
							if ( parser.getName().equals("errcode") )
							{
								sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
								sdsMsg.setType(IQ.Type.ERROR);
							}
							else if ( parser.getName().equals("errmsg") )
							{
								sdsMsg.setErrmsg(parser.nextText());
							}
							else if ( parser.getName().equals("receipt_list") )
								parseReceiptList(parser,sdsMsg);
						}
						else if ( eventType == XmlPullParser.END_TAG )
						{
							if ( parser.getName().equals(M_EndTag) )
								done = true;
						}
					}
				}
				else if ( opcode.equalsIgnoreCase("REP_payment_stored") ||
						     opcode.equalsIgnoreCase("REP_receipt_stored") )
				{
					// Both stored opcodes share one branch. Their reply carries only the error
					// fields and a single filename.
					done = false;
					while ( ! done )
					{
						eventType = parser.next();
						if ( eventType == XmlPullParser.START_TAG )
						{
							if ( parser.getName().equals("errcode") )
							{
								sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
								sdsMsg.setType(IQ.Type.ERROR);
							}
							else if ( parser.getName().equals("errmsg") )
							{
								sdsMsg.setErrmsg(parser.nextText());
							}
							else if ( parser.getName().equals("filename") )
							{
								// The filename is kept trimmed; if more than one filename element
								// arrives, each is passed to setFilename in document order.
								sdsMsg.setFilename(parser.nextText().trim());
							}
						}
						else if ( eventType == XmlPullParser.END_TAG )
						{
							if ( parser.getName().equals(M_EndTag) )
								done = true;
						}
					}
				}
				else if ( opcode.equalsIgnoreCase("REP_receipts_deleted") )
				{
					// Deleted receipts come back as a receipt_del_list of plain filename elements,
					// handled by parseReceiptDelList.
					done = false;
					while ( ! done )
					{
						eventType = parser.next();
						if ( eventType == XmlPullParser.START_TAG )
						{
							if ( parser.getName().equals("errcode") )
							{
								sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
								sdsMsg.setType(IQ.Type.ERROR);
							}
							else if ( parser.getName().equals("errmsg") )
							{
								sdsMsg.setErrmsg(parser.nextText());
							}
							else if ( parser.getName().equals("receipt_del_list") )
								parseReceiptDelList(parser,sdsMsg);
						}
						else if ( eventType == XmlPullParser.END_TAG )
						{
							if ( parser.getName().equals(M_EndTag) )
								done = true;
						}
					}
				}
				else if ( opcode.equalsIgnoreCase("REP_payment_deleted") )
				{
					// The payment deletion reply is read for its error fields only; any other
					// children are skipped.
					done = false;
					while ( ! done )
					{
						eventType = parser.next();
						if ( eventType == XmlPullParser.START_TAG )
						{
							if ( parser.getName().equals("errcode") )
							{
								sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
								sdsMsg.setType(IQ.Type.ERROR);
							}
							else if ( parser.getName().equals("errmsg") )
							{
								sdsMsg.setErrmsg(parser.nextText());
							}
						}
						else if ( eventType == XmlPullParser.END_TAG )
						{
							if ( parser.getName().equals(M_EndTag) )
								done = true;
						}
					}
				}
				else
					throw new Exception("Unsupported vsc_sds opcode " + opcode);
			}
			else
				throw new Exception("missing vsc_sds opcode");
		}
		else
			throw new Exception("missing vsc_sds opcode");

		// Reached only through one of the opcode branches, with the parser on the closing vsc_sds
		// tag.
		return sdsMsg;
	}
	
	/**
	 * Fills in the passed SDSMessage via the XmlPullParser
	 * 
	 * @param   parser	element parser to pull from
	 * @param	sdsMsg	SDSMessage to fill in
	 * @throws			Exception if parsing fails
	 */
	private void parseVoucherList(		final XmlPullParser		parser,
			                            		  SDSMessage	sdsMsg)
			throws Exception
	{
		// Null arguments are rejected before any event is consumed.
		if ( (parser == null) || (sdsMsg == null) )
			throw new Exception("Null input passed");

		int			eventType;
		boolean		done = false;
		// Index of the attribute read as the filename. It stays 0, so the first attribute is used
		// whatever its name.
		int			idx=0;
		String		fname;
		String		voucher;

		while ( ! done )
		{
			// Every START_TAG inside the list must be a voucher_blob; any other element aborts the
			// whole parse with an exception.
			eventType = parser.next();
			if ( eventType == XmlPullParser.START_TAG )
			{
				if ( parser.getName().equals("voucher_blob") )
				{
					if ( parser.getAttributeCount() < 1 )
						throw new Exception("filename missing on <voucher_blob>");
					// The first attribute's value, trimmed, is the filename. For example,
					// <voucher_blob name=" a.v ">...</voucher_blob> gives "a.v", and a blank value
					// throws.
					fname = parser.getAttributeValue(idx).trim();
					if ( fname.isEmpty() )
						throw new Exception("filename missing on <voucher_blob>");
					// nextText() leaves the parser on the blob's END_TAG. The loop then passes
					// over that tag, because only voucher_list ends it.
					voucher = parser.nextText().trim();
					if ( voucher.isEmpty() )
						throw new Exception("Empty <voucher_blob/>");
					sdsMsg.addVoucherToList(fname,voucher);
				}
				else
					throw new Exception("Invalid element in voucher_list, " + parser.getName());
			}
			else if ( eventType == XmlPullParser.END_TAG )
			{
				// Returning on the list's own end tag hands the parser back to parseIQ's loop,
				// which continues after the list.
				if ( parser.getName().equals("voucher_list") )
					done = true;
			}
		}
	}

	/**
	 * Fills in the passed SDSMessage via the XmlPullParser
	 * 
	 * @param   parser	element parser to pull from
	 * @param	sdsMsg	SDSMessage to fill in
	 * @throws			Exception if parsing fails
	 */
	private void parseTokenList(	   final XmlPullParser		parser,
			                         		 SDSMessage		sdsMsg)
			throws Exception
	{
		if ( (parser == null) || (sdsMsg == null) )
			throw new Exception("Null input passed");

		int			eventType;
		boolean		done = false;
		String		tagNm;
		String		tokenContents;
		String		token;

		while ( ! done )
		{
			eventType = parser.next();
			if ( eventType == XmlPullParser.START_TAG )
			{
				tagNm = parser.getName();
				if ( tagNm.equals("token") )
				{
					// A token with no text, or only whitespace, throws instead of adding an empty
					// entry.
					tokenContents = parser.nextText().trim();
					if ( tokenContents.isEmpty() )
						throw new Exception("Empty <token/>");

					// The trimmed text is Base64-decoded by Smack's StringUtils, and the bytes
					// become a String in the platform default charset, so any non-ASCII token
					// bytes depend on that charset.
					token = (new String(StringUtils.decodeBase64(tokenContents)));
					sdsMsg.addTokenToList(token);
				}
				else
					throw new Exception("Invalid element in token_list, " + tagNm);
			}
			else if ( eventType == XmlPullParser.END_TAG )
			{
				if ( parser.getName().equals("token_list") )
					done = true;
			}
		}
	}

	/**
	 * Fills in the passed SDSMessage via the XmlPullParser
	 * 
	 * @param   parser	element parser to pull from
	 * @param	sdsMsg	SDSMessage to fill in
	 * @throws			Exception if parsing fails
	 */
	private void parsePaymentList(	   final XmlPullParser		parser,
			                         		 SDSMessage		sdsMsg)
			throws Exception
	{
		if ( (parser == null) || (sdsMsg == null) )
			throw new Exception("Null input passed");

		int			eventType;
		boolean		done = false;
		int			idx=0;
		String		fname;
		String		payment;

		while ( ! done )
		{
			eventType = parser.next();
			if ( eventType == XmlPullParser.START_TAG )
			{
				// The rules match voucher_list: the first attribute is the filename, the trimmed
				// text is the body, and both must be non-empty.
				if ( parser.getName().equals("payment_blob") )
				{
					if ( parser.getAttributeCount() < 1 )
						throw new Exception("filename missing on <payment_blob>");
					fname = parser.getAttributeValue(idx).trim();
					if ( fname.isEmpty() )
						throw new Exception("filename missing on <payment_blob>");
					payment = parser.nextText().trim();
					if ( payment.isEmpty() )
						throw new Exception("Empty <payment_blob/>");
					sdsMsg.addPaymentToList(fname,payment);
				}
				else
					throw new Exception("Invalid element in payment_list, " + parser.getName());
			}
			else if ( eventType == XmlPullParser.END_TAG )
			{
				// Only the payment_list end tag returns; the blob end tags in between are passed
				// over.
				if ( parser.getName().equals("payment_list") )
					done = true;
			}
		}
	}

	/**
	 * Fills in the passed SDSMessage via the XmlPullParser
	 * 
	 * @param   parser	element parser to pull from
	 * @param	sdsMsg	SDSMessage to fill in
	 * @throws			Exception if parsing fails
	 */
	private void parseReceiptList(	   final XmlPullParser		parser,
			                         		 SDSMessage		sdsMsg)
			throws Exception
	{
		if ( (parser == null) || (sdsMsg == null) )
			throw new Exception("Null input passed");

		int			eventType;
		boolean		done = false;
		int			idx=0;
		String		fname;
		String		receipt;

		while ( ! done )
		{
			eventType = parser.next();
			if ( eventType == XmlPullParser.START_TAG )
			{
				// The rules match voucher_list: the first attribute is the filename, the trimmed
				// text is the body, and both must be non-empty.
				if ( parser.getName().equals("receipt_blob") )
				{
					if ( parser.getAttributeCount() < 1 )
						throw new Exception("filename missing on <receipt_blob>");
					fname = parser.getAttributeValue(idx).trim();
					if ( fname.isEmpty() )
						throw new Exception("filename missing on <receipt_blob>");
					receipt = parser.nextText().trim();
					if ( receipt.isEmpty() )
						throw new Exception("Empty <receipt_blob/>");

					sdsMsg.addReceiptToList(fname,receipt);
				}
				else
					throw new Exception("Invalid element in receipt_list, " + parser.getName());
			}
			else if ( eventType == XmlPullParser.END_TAG )
			{
				if ( parser.getName().equals("receipt_list") )
					done = true;
			}
		}
	}

	/**
	 * Fills in the passed SDSMessage via the XmlPullParser
	 * 
	 * @param   parser	element parser to pull from
	 * @param	sdsMsg	SDSMessage to fill in
	 * @throws			Exception if parsing fails
	 */
	private void parseReceiptDelList(	   final XmlPullParser		parser,
			                         		 	  SDSMessage		sdsMsg)
			throws Exception
	{
		if ( (parser == null) || (sdsMsg == null) )
			throw new Exception("Null input passed");

		int			eventType;
		boolean		done = false;
		String		fname;

		while ( ! done )
		{
			eventType = parser.next();
			if ( eventType == XmlPullParser.START_TAG )
			{
				// Entries here are plain filename elements with no attribute, and an empty or
				// whitespace-only name throws.
				if ( parser.getName().equals("filename") )
				{
					fname = parser.nextText().trim();
					if ( fname.isEmpty() )
						throw new Exception("filename missing in <receipt_del_list>");
					sdsMsg.addReceiptToDelList(fname);
				}
				else
					throw new Exception("Invalid element in receipt_del_list, " + parser.getName());
			}
			else if ( eventType == XmlPullParser.END_TAG )
			{
				// The list may be empty, in which case the first event seen is this end tag and
				// nothing is added.
				if ( parser.getName().equals("receipt_del_list") )
					done = true;
			}
		}
	}
}
