/*
 * Round-trip tests for SDSMessage: each message is built with an opcode and IQ type, written with
 * getChildElementXML, and parsed back through SDSMessageProvider using the shared parse helper
 * from OFSMessageTest. Reply tests compare the fields read back, while request tests check the
 * written XML text directly.
 */
package org.alrinex.spark;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;

public class SDSMessageTest {
	/**
	 * Parses the message's own child-element XML, so a field survives only if both the writer and
	 * SDSMessageProvider handle it.
	 */
	private static SDSMessage roundTrip(SDSMessage msg) throws Exception
	{ return (SDSMessage) OFSMessageTest.parse(new SDSMessageProvider(), msg.getChildElementXML()); }

	private static SDSMessage msg(String opcode, IQ.Type type) {
		SDSMessage msg = new SDSMessage();
		msg.setType(type);
		msg.setOpcode(opcode);
		return msg;
	}

	@Test
	public void listRepliesRoundTrip() throws Exception {
		// Each voucher is added as a name with Base64 content, and the whole list is compared
		// after parsing.
		SDSMessage msg = msg("REP_voucher_list", IQ.Type.RESULT);
		msg.addVoucherToList("v1", "QUJD");
		msg.addVoucherToList("v2", "REVG");
		assertEquals(msg.getVoucher_list(), roundTrip(msg).getVoucher_list());

		msg = msg("REP_token_list", IQ.Type.RESULT);
		// A token is added as a raw XML fragment, so the round trip checks that nested markup is
		// kept.
		msg.addTokenToList("<token><details/></token>");
		assertEquals(msg.getToken_list(), roundTrip(msg).getToken_list());

		msg = msg("REP_receipts_deleted", IQ.Type.RESULT);
		msg.addReceiptToDelList("r1");
		msg.addReceiptToDelList("r2");
		assertEquals(Arrays.asList("r1", "r2"), roundTrip(msg).getReceipt_del_list());
	}

	@Test
	public void storedAndErrorRoundTrip() throws Exception {
		SDSMessage msg = msg("REP_payment_stored", IQ.Type.RESULT);
		msg.setFilename("p7");
		assertEquals("p7", roundTrip(msg).getFilename());

		// An ERROR reply carries only the code and text; the unset filename reads back as an empty
		// string, not null.
		msg = msg("REP_receipt_stored", IQ.Type.ERROR);
		msg.setErrcode(402);
		// The angle brackets in the text make the writer escape it and the parser unescape it
		// back.
		msg.setErrmsg("token <spent>");
		SDSMessage rep = roundTrip(msg);
		assertEquals(IQ.Type.ERROR, rep.getType());
		assertEquals(402, rep.getErrcode());
		assertEquals("token <spent>", rep.getErrmsg());
		assertEquals("", rep.getFilename());
	}

	@Test
	public void requestsWriteTheirFields() {
		SDSMessage msg = msg("REQ_delete_receipts", IQ.Type.SET);
		msg.setFolder_index("IDX");
		msg.setReadwritecap("RW");
		// The read capability is set but must not appear, because the expected tail goes straight
		// from readwritecap to the filenames.
		msg.setReadcap("not written");
		msg.setReceipt_del_list(Arrays.asList("r1", "r2"));
		assertTrue(msg.getChildElementXML().endsWith("<opcode>REQ_delete_receipts</opcode>"
				+ "<folder_index>IDX</folder_index><readwritecap>RW</readwritecap>"
				+ "<filename>r1</filename><filename>r2</filename></vsc_sds>"));

		msg = msg("REQ_store_receipt", IQ.Type.SET);
		msg.setFolder_index("IDX");
		msg.setReadwritecap("RW");
		msg.setReceipt_blob("UkNU");
		// The token is written as raw XML after the blob, not escaped into text.
		msg.addPaymentToken("<token><details/></token>");
		assertTrue(msg.getChildElementXML().endsWith("<receipt_blob>UkNU</receipt_blob>"
				+ "<token><details/></token></vsc_sds>"));
	}
}
