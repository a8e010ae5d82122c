/*
 * Tests OFSMessage writing against OFSMessageProvider parsing. Replies are built, written with
 * getChildElementXML, parsed back through a pull parser positioned as Smack positions it, and
 * compared field by field. Hand-written XML checks wrapper elements, multi-address parsing and
 * rejection of unknown or request opcodes, and one test checks the element order of a request.
 */
package org.alrinex.spark;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class OFSMessageTest {
	/**
	 * The root start tag with the OFS namespace; hand-written inputs append children to it and
	 * close with </vsc_ofs>.
	 */
	private static final String NS = "<vsc_ofs xmlns=\"jabber:iq:voucher-safe#vsc-ofs\">";

	/** a parser standing on the root start tag, as Smack hands it to a provider */
	static XmlPullParser parser(String xml) throws Exception {
		XmlPullParser xpp = new MXParser();
		xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		xpp.setInput(new StringReader(xml));
		// One next() moves from the document start to the root start tag, where the provider
		// begins reading.
		xpp.next();
		return xpp;
	}

	static IQ parse(IQProvider prov, String xml) throws Exception { return prov.parseIQ(parser(xml)); }

	/**
	 * Writes the message's child element and parses it back through a fresh provider.
	 */
	private static OFSMessage roundTrip(OFSMessage msg) throws Exception
	{ return (OFSMessage) parse(new OFSMessageProvider(), msg.getChildElementXML()); }

	/**
	 * RESULT type, as a server reply would carry.
	 */
	private static OFSMessage reply(String opcode) {
		OFSMessage msg = new OFSMessage();
		msg.setType(IQ.Type.RESULT);
		msg.setOpcode(opcode);
		return msg;
	}

	@Test
	public void safeDataRoundTrip() throws Exception {
		OFSMessage msg = reply("REP_safe_data");
		msg.setCertificate("Q0VSVA==");
		msg.setKey_server_domain("pks.example");
		msg.addKey_server_addr(new InetSocketAddress("127.0.0.1", 5223));
		msg.setPin_length((short) 6);
		// The ampersand and angle brackets check that text is escaped on writing and restored on
		// parsing.
		msg.setRecovery_ques_3("Pet's name & <colour>?");
		OFSMessage rep = roundTrip(msg);
		assertEquals(IQ.Type.RESULT, rep.getType());
		assertEquals("Q0VSVA==", rep.getCertificate());
		assertEquals("pks.example", rep.getKey_server_domain());
		assertEquals(5223, rep.getKey_server_addr().get(0).getPort());
		assertEquals(6, rep.getPin_length());
		assertEquals("Pet's name & <colour>?", rep.getRecovery_ques_3());
	}

	@Test
	public void listsAndSyncPending() throws Exception {
		OFSMessage msg = reply("REP_publisher_list");
		msg.addVoucherPublisher("vp@a.example");
		msg.addVoucherPublisher("vp@b.example");
		assertEquals(2, roundTrip(msg).getVoucherPublishers().size());

		msg = reply("REP_validation");
		msg.setSyncPending(true);
		assertTrue(roundTrip(msg).syncPending());
		// A reply that never had setSyncPending called reads back false.
		assertFalse(roundTrip(reply("REP_payment_sent")).syncPending());

		// a wrapper element is stepped over, and "h:p::h:p" gives two addresses
		OFSMessage rep = (OFSMessage) parse(new OFSMessageProvider(), NS + "<opcode>REP_publisher_list</opcode>"
				+ "<publisher_list><voucher_publisher>vp@c</voucher_publisher></publisher_list></vsc_ofs>");
		assertEquals("vp@c", rep.getVoucherPublishers().get(0));
		rep = (OFSMessage) parse(new OFSMessageProvider(), NS + "<opcode>REP_safe_data</opcode>"
				+ "<key_server_addr>a:1::b:2</key_server_addr></vsc_ofs>");
		assertEquals(2, rep.getKey_server_addr().size());
	}

	@Test
	public void errorRoundTrip() throws Exception {
		OFSMessage msg = reply("REP_login-blob");
		msg.setType(IQ.Type.ERROR);
		msg.setErrcode(404);
		msg.setErrmsg("no <such> wallet");
		OFSMessage rep = roundTrip(msg);
		assertEquals(IQ.Type.ERROR, rep.getType());
		assertEquals(404, rep.getErrcode());
		assertEquals("no <such> wallet", rep.getErrmsg());
	}

	@Test
	public void unknownOrRequestOpcodeThrows() {
		// Both an unknown reply opcode and a request opcode must make parsing throw; any exception
		// passes.
		for (String op : new String[] { "REP_bogus", "REQ_create_safe" })
			try {
				parse(new OFSMessageProvider(), NS + "<opcode>" + op + "</opcode></vsc_ofs>");
				fail(op + " accepted");
			} catch (Exception expected) { }
	}

	@Test
	public void requestWritesVoucherRequestAtSerialisation() throws Exception {
		VoucherRequest vr = new VoucherRequest();
		vr.setAction("merge");
		OFSMessage msg = new OFSMessage();
		msg.setType(IQ.Type.GET);
		msg.setOpcode("REQ_close_safe");
		msg.setVoucher_publisher("vp@d.example");
		msg.setVouchReq(vr);
		msg.setSignature("U0lH");
		msg.setClosure_block("QkxL");
		// Set only to check that REQ_close_safe does not write a hashkey.
		msg.setHashkey("not in this request");
		// signed and encrypted only after being handed over, as MergePane does
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// vr is signed and encrypted after setVouchReq, so the XML must reflect the request's
		// state at serialisation time.
		vr.setInitialized();
		assertTrue(vr.signDetails(kp.getPrivate()));
		assertTrue(vr.encryptDetails(kp.getPublic(), false));
		String xml = msg.getChildElementXML();
		// Expected order: opcode, voucher_publisher, voucherRequest, then closure_block and
		// signature last.
		assertTrue(xml, xml.startsWith(NS + "<opcode>REQ_close_safe</opcode>"
				+ "<voucher_publisher>vp@d.example</voucher_publisher><voucherRequest><action>merge</action>"));
		assertTrue(xml, xml.endsWith("</voucherRequest><closure_block>QkxL</closure_block>"
				+ "<signature>U0lH</signature></vsc_ofs>"));
	}
}
