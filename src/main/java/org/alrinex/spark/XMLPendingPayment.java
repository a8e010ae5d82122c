package org.alrinex.spark;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Iterator;
import java.util.TreeMap;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * An incoming payment waiting for pickup, read by the payee from a DHT record the VP wrote.
 *
 * <payment><payer_VS>P</payer_VS><ttl>MS</ttl><voucher>...</voucher>
 * <baggage_fields>BAG</baggage_fields><signature>B64</signature></payment>
 *
 * P is the payer's wallet id, MS the absolute pickup deadline in ms since the epoch, the voucher
 * (XMLVoucher format) is the one minted for the payee. BAG is empty, or exactly the content of
 * <baggage_fields> in the payer's payDetails: encrypted to the payee with
 * EncodingUtils.makeBase64PubkeyEncStr, clear text
 * <field_names>A:B</field_names><A>v</A><B>v</B><signature>B64</signature>, signed by the payer
 * (SHA1withRSA over the text before "<signature"). <baggage_fields> may be left out.
 * The VP signs, with SHA1withRSA, the exact text before the last "<signature" (the <payment>
 * start tag included); the signature must be the last element.
 * A record whose baggage cannot be decrypted or verified with the payer's key is rejected.
 */
public final class XMLPendingPayment {

	private String m_PayerVS;		// Payer wallet id

	private long m_TTL;				// Pickup deadline, ms since the epoch

	private XMLVoucher m_Voucher;	// Voucher to pick up

	/**
	 * TreeMap keeps baggage names in sorted order. It stays empty when the record has no baggage.
	 */
	private TreeMap<String, String> m_BaggageFields = new TreeMap<String, String>();

	private String m_Signature;		// VP signature, Base64

	private String m_XML;			// The record as received

	private String m_SignedText;	// Text the signature covers

	private Integer m_DHTid;		// DHT record id

	private XMLPendingPayment() {
	}

	// Getter methods

	public String getPayer() {

		return m_PayerVS;
	}

	public long getTTL() {

		return m_TTL;
	}

	public XMLVoucher getVoucher() {

		return m_Voucher;
	}

	// Decrypted baggage fields, values as sent (with ;lt; ;gt;), field_names included

	public TreeMap<String, String> getBaggageList() {

		return m_BaggageFields;
	}

	public Integer getDHTid() {

		return m_DHTid;
	}

	public void setDHTid(Integer id) {

		m_DHTid = id;
	}

	// The record as received

	public String toXML() {

		return m_XML;
	}

	// Create a pending payment from its XML text, decrypting the baggage with privKey
	// and checking the payer's baggage signature with the key pks finds for the payer.
	// Throws DocumentException on any defect

	public static XMLPendingPayment getPaymentRep(String xmlRep, PrivateKey privKey, PKSListener pks)
		throws DocumentException {

		Element pElt = EncodingUtils.buildElement(xmlRep);
		if (pElt == null) {

			throw new DocumentException("pending payment parse error");
		}
		XMLPendingPayment payment = new XMLPendingPayment();
		payment.m_XML = xmlRep;
		payment.m_SignedText = EncodingUtils.getSignedText(xmlRep, pElt);
		payment.m_Signature = EncodingUtils.getText(pElt, "signature");
		payment.m_PayerVS = EncodingUtils.getText(pElt, "payer_VS");
		try {
			payment.m_TTL = Long.parseLong(EncodingUtils.getText(pElt, "ttl"));

		} catch (NumberFormatException nfe) {

			throw new DocumentException("Bad pending payment TTL", nfe);
		}
		Element vElt = pElt.element("voucher");
		// Unlike the change voucher in a confirmation, this voucher is required.
		if (vElt == null) {

			throw new DocumentException("Missing pending payment voucher");
		}
		payment.m_Voucher = XMLVoucher.getVoucherRep(vElt);

		String encBag = pElt.elementTextTrim("baggage_fields");
		// Without baggage, neither privKey nor pks is used and no payer signature is checked.
		if (encBag == null || encBag.isEmpty()) {

			return payment;
		}
		String bag = EncodingUtils.getStrFromBase64PubkeyEnc(encBag, privKey);
		// The clear text is a run of sibling elements with no single root, hence the wrapper
		// element. A null bag becomes the text "null" here and still parses, so bag is checked as
		// well.
		Element bagElt = EncodingUtils.buildElement("<baggage_fields>" + bag + "</baggage_fields>");
		if (bag == null || bagElt == null) {

			throw new DocumentException("Pending payment baggage did not decrypt");
		}
		// A null pks or an unknown payer key rejects the record instead of skipping the check.
		PublicKey payerKey = (pks == null) ? null : pks.obtainVSpubkey(payment.m_PayerVS);
		// The payer's signature covers the decrypted clear text before its "<signature",
		// field_names included.
		if (payerKey == null || !EncodingUtils.verifySig(EncodingUtils.getSignedText(bag, bagElt),
			EncodingUtils.getText(bagElt, "signature"), payerKey)) {

			throw new DocumentException("Pending payment baggage signature did not verify");
		}
		for (Iterator<?> it = bagElt.elementIterator(); it.hasNext(); ) {

			Element fld = (Element)it.next();
			// field_names is kept in the map; only the signature is left out.
			if (!fld.getName().equals("signature")) {

				payment.m_BaggageFields.put(fld.getName(), fld.getText());
			}
		}
		// The VP signature is not checked here; callers must call validateSig.
		return payment;
	}

	// Check the VP signature; false on any error

	public boolean validateSig(PublicKey pubKey) {

		return EncodingUtils.verifySig(m_SignedText, m_Signature, pubKey);
	}
}
