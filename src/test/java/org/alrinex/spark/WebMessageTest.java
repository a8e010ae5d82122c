/*
 * Tests for WebMessage and WebListener. The info text round-trips through toXML and
 * WebMessageProvider. An order is DES-encrypted with a key and then decoded only with that key.
 * The listener's message list drops just the message that is purged.
 */
package org.alrinex.spark;

import static org.junit.Assert.*;

import org.junit.Test;

public class WebMessageTest {
	@Test
	public void writtenAndReadBack() throws Exception {
		WebMessage msg = new WebMessage();
		msg.setInfo("QUJD+/=");
		// Reads the written extension back through the provider, using the XML parser helper from
		// OFSMessageTest.
		WebMessage rep = (WebMessage) new WebMessageProvider().parseExtension(OFSMessageTest.parser(msg.toXML()));
		assertEquals("QUJD+/=", rep.getInfo());
	}

	@Test
	public void decodeInfo() {
		// baggage_fields names BorderId as the only baggage field, so "other" must not reach the
		// order data.
		String order = "<web_order><VS_number>shop-1234@vp.example</VS_number><amount>12.5</amount>"
				+ "<currency>USD</currency><issuer>ISS</issuer><baggage_fields>BorderId</baggage_fields>"
				+ "<BorderId>77</BorderId><other>x</other></web_order>";
		WebMessage msg = new WebMessage();
		// Encrypts the order with the key bytes of "webcode1" and stores it Base64-encoded as the
		// info.
		msg.setInfo(EncodingUtils.makeBase64DESkeyEncStr(order, "webcode1".getBytes()));
		// A wrong key returns false and leaves the message undecoded, so a later decode with the
		// right key still works.
		assertFalse(msg.decodeInfo("wrongkey"));
		assertFalse(msg.isDecoded());
		assertTrue(msg.decodeInfo("webcode1"));
		assertTrue(msg.isDecoded());
		assertEquals("shop-1234@vp.example", msg.getVSnumber());
		assertEquals(12.5, msg.getAmount(), 0);
		assertEquals("USD", msg.getCurrency());
		assertEquals("ISS", msg.getIssuer());
		assertEquals(1, msg.getOrderData().size());
		assertEquals("77", msg.getOrderData().get("BorderId"));
	}

	@Test
	public void purgeRemovesTheGivenMessage() {
		WebListener wl = new WebListener();
		WebMessage first = new WebMessage();
		WebMessage second = new WebMessage();
		wl.addWebMessage(first);
		wl.addWebMessage(second);
		// Purges the second message, so the first must stay at index 0.
		wl.purgeWebMessage(second);
		assertSame(first, wl.getWebsiteMessages().get(0));
		assertEquals(1, wl.getWebsiteMessages().size());
	}
}
