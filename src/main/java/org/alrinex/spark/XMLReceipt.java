package org.alrinex.spark;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * A receipt the payee writes for a picked-up payment, signed by the payee's wallet key.
 *
 * <receipt><amount>Q</amount><units>U</units><asset>A</asset><payee_VS>P</payee_VS>
 * <payer_VS>P</payer_VS><serial>S</serial><timestamp>T</timestamp>
 * (<baggage/> | <baggage><NAME>VALUE</NAME>...</baggage>)<signature>B64</signature></receipt>
 *
 * Q has 4 decimals, S is the serial of the paid voucher, T is in seconds since the epoch.
 * Baggage fields are in name order; in values newlines become spaces, '&' is written as
 * &amp;amp; and '<', '>' as ;lt; and ;gt; (which are kept as they are when parsed).
 * payer_VS may be empty; all other fields are required.
 * The signature is SHA1withRSA over the exact text before "<signature" (the <receipt>
 * start tag included); it must be the last element.
 */
public final class XMLReceipt {

	/**
	 * Amounts are always written with 4 decimals: 2.5 as "2.5000", and 1234.56789 rounded to
	 * "1234.5679". Signer and verifier must rebuild identical text.
	 */
	private static final int M_Precision = 4;

	private double m_Quantity;		// Value of the paid voucher

	private String m_Units = "";	// Units of the quantity

	private String m_Asset = "";	// Asset type

	private String m_PayeeVS = "";	// Payee wallet id

	private String m_PayerVS = "";	// Payer wallet id

	private String m_VoucherSerial = "";	// Serial of the paid voucher

	private long m_Timestamp;		// Time of pickup, seconds

	private TreeMap<String, String> m_BaggageFields = new TreeMap<String, String>();

	private String m_Signature = "";	// Payee signature, Base64

	private String m_SignedText = "";	// Text the signature covers

	private Integer m_DHTid;		// DHT record id, if read from the DHT

	/**
	 * Gates signDetails, validateSig and toXML. It is set by setInit() or by getReceiptRep().
	 */
	private boolean m_Initialized;

	public XMLReceipt() {
	}

	// Getter methods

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

	public String getPayee() {

		return m_PayeeVS;
	}

	public String getPayer() {

		return m_PayerVS;
	}

	public String getVoucherSerial() {

		return m_VoucherSerial;
	}

	public long getTimestamp() {

		return m_Timestamp;
	}

	public TreeMap<String, String> getBaggageList() {

		return m_BaggageFields;
	}

	public Integer getDHTid() {

		return m_DHTid;
	}

	public boolean isInit() {

		return m_Initialized;
	}

	// Setter methods; null, empty or non-positive values are ignored

	public void setQuantity(double quan) {

		// Non-positive and NaN quantities are ignored, so the quantity stays 0 until a valid one
		// is set.
		if (quan > 0) {

			m_Quantity = quan;
		}
	}

	public void setUnits(String units) {

		if (units != null && !units.isEmpty()) {

			m_Units = units;
		}
	}

	public void setAsset(String asset) {

		if (asset != null && !asset.isEmpty()) {

			m_Asset = asset;
		}
	}

	public void setPayee(String vsnum) {

		if (vsnum != null && !vsnum.isEmpty()) {

			m_PayeeVS = vsnum;
		}
	}

	public void setPayer(String vsnum) {

		if (vsnum != null && !vsnum.isEmpty()) {

			m_PayerVS = vsnum;
		}
	}

	public void setVoucherSerial(String snum) {

		if (snum != null && !snum.isEmpty()) {

			m_VoucherSerial = snum;
		}
	}

	public void setTimestamp(long secs) {

		if (secs > 0) {

			m_Timestamp = secs;
		}
	}

	public void setDHTid(Integer id) {

		m_DHTid = id;
	}

	// Name and value are trimmed; added only if both are non-empty

	public void addBaggageField(String name, String val) {

		// Whitespace-only names or values are rejected. A second field with the same trimmed name
		// replaces the first.
		if (name == null || val == null || name.trim().isEmpty() || val.trim().isEmpty()) {

			return;
		}
		m_BaggageFields.put(name.trim(), val.trim());
	}

	public void setInit() {

		m_Initialized = true;
	}

	// Create a receipt from its XML text; throws DocumentException on any defect

	public static XMLReceipt getReceiptRep(String xmlRep) throws DocumentException {

		Element rElt = EncodingUtils.buildElement(xmlRep);
		if (rElt == null) {

			throw new DocumentException("receipt parse error");
		}
		XMLReceipt receipt = new XMLReceipt();
		// Kept from the received text, so validateSig checks what the payee actually signed, not a
		// rebuild of the parsed fields.
		receipt.m_SignedText = EncodingUtils.getSignedText(xmlRep, rElt);
		receipt.m_Signature = EncodingUtils.getText(rElt, "signature");
		receipt.m_Units = EncodingUtils.getText(rElt, "units");
		receipt.m_Asset = EncodingUtils.getText(rElt, "asset");
		receipt.m_PayeeVS = EncodingUtils.getText(rElt, "payee_VS");
		receipt.m_VoucherSerial = EncodingUtils.getText(rElt, "serial");
		// payer_VS is optional: a missing element gives "", unlike the fields read through
		// getText.
		String payer = rElt.elementTextTrim("payer_VS");
		receipt.m_PayerVS = (payer == null) ? "" : payer;
		try {
			receipt.m_Quantity = Double.parseDouble(EncodingUtils.getText(rElt, "amount"));
			receipt.m_Timestamp = Long.parseLong(EncodingUtils.getText(rElt, "timestamp"));

		} catch (NumberFormatException nfe) {

			throw new DocumentException("Bad number in receipt", nfe);
		}
		// Rejects zero, negatives and NaN.
		if (!(receipt.m_Quantity > 0)) {

			throw new DocumentException("Illegal receipt amount");
		}
		Element bagElt = rElt.element("baggage");
		if (bagElt != null) {

			for (Iterator<?> it = bagElt.elementIterator(); it.hasNext(); ) {

				Element fld = (Element)it.next();
				// Values are not trimmed or filtered as in addBaggageField. The parser turns &amp;
				// back into &, while ;lt; and ;gt; stay as written.
				receipt.m_BaggageFields.put(fld.getName(), fld.getText());
			}
		}
		receipt.m_Initialized = true;
		return receipt;
	}

	// The signed part of the receipt

	private String buildSignedText() {

		// Locale.US fixes '.' as the decimal separator whatever the default locale. Turning off
		// grouping keeps 1234.5 as "1234.5000", not "1,234.5000".
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(M_Precision);
		df.setMinimumFractionDigits(M_Precision);
		df.setGroupingUsed(false);

		StringBuilder xml = new StringBuilder(1024);
		xml.append("<receipt><amount>" + df.format(m_Quantity) + "</amount>");
		xml.append("<units>" + m_Units + "</units>");
		xml.append("<asset>" + m_Asset + "</asset>");
		xml.append("<payee_VS>" + m_PayeeVS + "</payee_VS>");
		xml.append("<payer_VS>" + m_PayerVS + "</payer_VS>");
		xml.append("<serial>" + m_VoucherSerial + "</serial>");
		xml.append("<timestamp>" + m_Timestamp + "</timestamp>");
		if (m_BaggageFields.isEmpty()) {

			xml.append("<baggage/>");

		} else {

			xml.append("<baggage>");
			// TreeMap iterates names in ascending order, so signer and verifier produce the same
			// baggage order.
			for (String name : m_BaggageFields.keySet()) {

				// Example: "a<b & c\n" is written as "a;lt;b &amp; c ". Field names are written as
				// they are.
				String val = m_BaggageFields.get(name).replace('\n', ' ').replace("&", "&amp;")
					.replace("<", ";lt;").replace(">", ";gt;");
				xml.append("<" + name + ">" + val + "</" + name + ">");
			}
			xml.append("</baggage>");
		}
		return xml.toString();
	}

	// Sign the receipt with the payee's private key; false on error

	public boolean signDetails(PrivateKey privKey) {

		if (!m_Initialized) {

			Log.error("Cannot sign uninitialized receipt");
			return false;
		}
		try {
			String signedText = buildSignedText();
			Signature dSig = Signature.getInstance("SHA1withRSA");
			dSig.initSign(privKey);
			dSig.update(signedText.getBytes());
			// m_Signature and m_SignedText change only after sign() succeeds, so a failure leaves
			// the previous pair matched.
			m_Signature = StringUtils.encodeBase64(dSig.sign(), false);
			m_SignedText = signedText;
			return true;

		} catch (Exception e) {
			Log.error("Unable to sign receipt", e);
		}
		return false;
	}

	// Check the payee's signature; false on any error

	public boolean validateSig(PublicKey pubKey) {

		// A receipt built with setters but never signed has no signed text and always fails here.
		if (!m_Initialized || m_SignedText.isEmpty()) {

			return false;
		}
		return EncodingUtils.verifySig(m_SignedText, m_Signature, pubKey);
	}

	// Returns "" if not initialized

	public String toXML() {

		if (!m_Initialized) {

			Log.error("Receipt is not properly initialized!");
			return "";
		}
		// Rebuilt from the fields, so for a parsed receipt the output can differ from the received
		// text: amount "2.5" becomes "2.5000". The stored signature still covers the received
		// text.
		return buildSignedText() + "<signature>" + m_Signature + "</signature></receipt>";
	}

	// Encrypted Base64 of toXML() for pkey; "" on failure

	public String getEncryptedBase64(PublicKey pkey) {

		String xmlRep = toXML();
		// Returns "" for a null key or an uninitialized receipt.
		if (pkey == null || xmlRep.isEmpty()) {

			return "";
		}
		String encRep = EncodingUtils.makeBase64PubkeyEncStr(xmlRep, pkey);
		return (encRep == null) ? "" : encRep;
	}

	// Equal if amount, payee, voucher serial and timestamp are equal

	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof XMLReceipt)) {

			return false;
		}
		XMLReceipt r = (XMLReceipt)obj;
		// Units, asset, payer, baggage and signature take no part in equality. hashCode uses the
		// same four fields.
		return Double.compare(m_Quantity, r.m_Quantity) == 0
			&& m_PayeeVS.equals(r.m_PayeeVS)
			&& m_VoucherSerial.equals(r.m_VoucherSerial)
			&& m_Timestamp == r.m_Timestamp;
	}

	@Override
	public int hashCode() {

		return Double.valueOf(m_Quantity).hashCode() + m_PayeeVS.hashCode()
			+ m_VoucherSerial.hashCode() + Long.valueOf(m_Timestamp).hashCode();
	}
}
