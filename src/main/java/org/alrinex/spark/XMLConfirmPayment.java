package org.alrinex.spark;

import java.security.PublicKey;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * The VP's confirmation of a payment, read by the payer from a DHT record.
 *
 * <confirmDetails><payee_VS>P</payee_VS><amount>Q</amount><units>U</units><asset>A</asset>
 * <issuer>I</issuer><serial>S</serial><ttl>MS</ttl>[<voucher>...</voucher> | <voucher/>]
 * <signature>B64</signature></confirmDetails>
 *
 * P is the payee id exactly as the payer sent it in <payee_VS> of its payDetails, Q the amount
 * paid (decimal), S the serial of the voucher minted for the payee, MS the absolute pickup
 * deadline in ms since the epoch. The optional <voucher> is the payer's change voucher
 * (XMLVoucher format); absent or empty means no change. Units, asset and issuer are
 * upper-cased. The VP signs, with SHA1withRSA, the exact text before "<signature" (the
 * <confirmDetails> start tag included); the signature must be the last element.
 */
public final class XMLConfirmPayment {

	private String m_PayeeVS;		// Payee wallet id

	private double m_Quantity;		// Amount paid

	private String m_Units;			// Units of the amount

	private String m_Asset;			// Asset type

	private String m_Issuer;		// Issuer of the paid voucher

	private String m_VoucherSerial;	// Serial of the payee's voucher

	private long m_TTL;				// Pickup deadline, ms since the epoch

	private XMLVoucher m_Voucher;	// Change voucher or null

	private String m_Signature;		// VP signature, Base64

	private String m_XML;			// The record as received

	private String m_SignedText;	// Text the signature covers

	private Integer m_DHTid;		// DHT record id

	/**
	 * Instances come only from getConfirmRep.
	 */
	private XMLConfirmPayment() {
	}

	// Getter methods

	public String getPayee() {

		return m_PayeeVS;
	}

	public double getQuantity() {

		return m_Quantity;
	}

	public String getUnits() {

		return m_Units;
	}

	public String getAsset() {

		return m_Asset;
	}

	public String getDisplayUnits() {

		return XMLVoucher.getDisplayUnits(m_Asset);
	}

	public String getIssuer() {

		return m_Issuer;
	}

	public String getVoucherSerial() {

		return m_VoucherSerial;
	}

	public long getTTL() {

		return m_TTL;
	}

	public XMLVoucher getVoucher() {

		return m_Voucher;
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

	// Create a confirmation from its XML text; throws DocumentException on any defect

	public static XMLConfirmPayment getConfirmRep(String xmlRep) throws DocumentException {

		Element cElt = EncodingUtils.buildElement(xmlRep);
		if (cElt == null) {

			throw new DocumentException("payment confirmation parse error");
		}
		XMLConfirmPayment conf = new XMLConfirmPayment();
		conf.m_XML = xmlRep;
		// The signed text is cut from the received string, not rebuilt, so validateSig checks the
		// text exactly as the VP sent it, whitespace included.
		conf.m_SignedText = EncodingUtils.getSignedText(xmlRep, cElt);
		conf.m_Signature = EncodingUtils.getText(cElt, "signature");
		conf.m_PayeeVS = EncodingUtils.getText(cElt, "payee_VS");
		// Upper-cased like XMLVoucher's fields, so units, asset and issuer compare with voucher
		// values whatever case was sent.
		conf.m_Units = EncodingUtils.getText(cElt, "units").toUpperCase();
		conf.m_Asset = EncodingUtils.getText(cElt, "asset").toUpperCase();
		conf.m_Issuer = EncodingUtils.getText(cElt, "issuer").toUpperCase();
		conf.m_VoucherSerial = EncodingUtils.getText(cElt, "serial");
		try {
			conf.m_Quantity = Double.parseDouble(EncodingUtils.getText(cElt, "amount"));
			conf.m_TTL = Long.parseLong(EncodingUtils.getText(cElt, "ttl"));

		} catch (NumberFormatException nfe) {

			throw new DocumentException("Bad number in payment confirmation", nfe);
		}
		// Rejects zero, negatives and NaN, which parseDouble accepts as "NaN".
		if (!(conf.m_Quantity > 0)) {

			throw new DocumentException("Illegal payment confirmation amount");
		}
		// An absent voucher, an empty one, or one holding only text means no change and leaves
		// m_Voucher null. A change voucher that fails to parse rejects the whole confirmation.
		Element vElt = cElt.element("voucher");
		if (vElt != null && !vElt.elements().isEmpty()) {

			conf.m_Voucher = XMLVoucher.getVoucherRep(vElt);
		}
		// The VP signature is not checked here; callers must call validateSig.
		return conf;
	}

	// Check the VP signature; false on any error

	public boolean validateSig(PublicKey pubKey) {

		return EncodingUtils.verifySig(m_SignedText, m_Signature, pubKey);
	}
}
