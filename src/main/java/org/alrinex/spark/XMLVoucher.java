package org.alrinex.spark;

import java.security.PublicKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.spark.util.log.Log;

/**
 * A voucher minted and signed by the voucher publisher (VP), built by getVoucherRep().
 *
 * <voucher [filename="F"]><details><quantity>Q</quantity><units>U</units><asset>A</asset>
 * <issuer>I</issuer><serial>S</serial><expiration>MS</expiration><generation>N</generation>
 * </details><signature>B64</signature></voucher>
 *
 * Q is a decimal number (written with 4 decimals, no grouping), MS the expiry in ms since
 * the epoch, N the generation count (0 when minted). Units, asset and issuer are trimmed and
 * upper-cased when parsed. All details fields are required; the filename attribute is ignored
 * when parsing. The VP signs, with SHA1withRSA, exactly the details string as written by
 * toXML(): no whitespace, upper-case units/asset/issuer, quantity with 4 decimals.
 * The net present value (NPV) is the quantity. Natural order is ascending NPV.
 */
public final class XMLVoucher implements Comparable<XMLVoucher> {

	private static final int M_Precision = 4;

	private double m_Quantity;		// Value of the voucher, in m_Units

	private String m_Units;			// Units of the quantity

	private String m_Asset;			// Asset type

	private String m_Issuer;		// Issuer of the voucher

	private String m_SerialNumber;	// Serial number assigned by the VP

	private Date m_Expiration;		// Expiry instant

	private int m_Generation;		// Number of revalidations since minting

	private String m_Signature;		// VP signature over the details, Base64

	private boolean m_Initialized;	// Set once parsed successfully

	/**
	 * Called only by getVoucherRep, which sets m_Initialized after all checks pass, so every
	 * voucher it returns is initialized.
	 */
	private XMLVoucher() {
	}

	// Getter methods

	public double getQuantity() {

		return m_Quantity;
	}

	public double getNPV() {

		return m_Quantity;
	}

	public String getUnits() {

		return m_Units;
	}

	public String getAsset() {

		return m_Asset;
	}

	public String getIssuer() {

		return m_Issuer;
	}

	public String getSerialNumber() {

		return m_SerialNumber;
	}

	public Date getExpiration() {

		return m_Expiration;
	}

	public int getGeneration() {

		return m_Generation;
	}

	public boolean isInit() {

		return m_Initialized;
	}

	public boolean isExpired() {

		if (!m_Initialized) {

			return false;
		}
		// A voucher counts as expired at the exact expiry millisecond, not only after it.
		return m_Expiration.getTime() <= System.currentTimeMillis();
	}

	// Returns the display name of the base units of an asset

	public static String getDisplayUnits(String asset) {

		return VPAssetConfig.getDisplayUnits(asset, VPAssetConfig.getBaseUnits(asset));
	}

	// Create a voucher from its XML text or element
	// Throws DocumentException on any defect

	public static XMLVoucher getVoucherRep(String xmlRep) throws DocumentException {

		Element vElt = EncodingUtils.buildElement(xmlRep);
		if (vElt == null) {

			throw new DocumentException("voucher parse error");
		}
		return getVoucherRep(vElt);
	}

	public static XMLVoucher getVoucherRep(Element vElt) throws DocumentException {

		Element detailsElt = vElt.element("details");
		if (detailsElt == null) {

			throw new DocumentException("Missing <details/> in voucher " + vElt.asXML());
		}
		XMLVoucher voucher = new XMLVoucher();
		voucher.m_Signature = EncodingUtils.getText(vElt, "signature");
		// Upper-cased so that buildDetails reproduces the signed upper-case text and equals
		// matches whatever case was sent.
		voucher.m_Units = EncodingUtils.getText(detailsElt, "units").toUpperCase();
		voucher.m_Asset = EncodingUtils.getText(detailsElt, "asset").toUpperCase();
		voucher.m_Issuer = EncodingUtils.getText(detailsElt, "issuer").toUpperCase();
		voucher.m_SerialNumber = EncodingUtils.getText(detailsElt, "serial");
		try {
			// Parsed values are re-formatted for the signature check. Quantity "1.5" verifies only
			// if the VP signed "<quantity>1.5000</quantity>".
			voucher.m_Quantity = Double.parseDouble(EncodingUtils.getText(detailsElt, "quantity"));
			voucher.m_Expiration = new Date(Long.parseLong(EncodingUtils.getText(detailsElt, "expiration")));
			voucher.m_Generation = Integer.parseInt(EncodingUtils.getText(detailsElt, "generation"));

		} catch (NumberFormatException nfe) {

			throw new DocumentException("Bad number in voucher " + vElt.asXML(), nfe);
		}
		// Rejects zero, negatives and NaN.
		if (!(voucher.m_Quantity > 0)) {

			throw new DocumentException("Illegal voucher quantity " + voucher.m_Quantity);
		}
		voucher.m_Initialized = true;
		return voucher;
	}

	// The details element the VP signs

	private String buildDetails() {

		// Locale.US with no grouping keeps the form the VP signs, for example 1234.5 as
		// "1234.5000".
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(M_Precision);
		df.setMinimumFractionDigits(M_Precision);
		df.setGroupingUsed(false);

		return "<details><quantity>" + df.format(m_Quantity) + "</quantity>"
			+ "<units>" + m_Units + "</units>"
			+ "<asset>" + m_Asset + "</asset>"
			+ "<issuer>" + m_Issuer + "</issuer>"
			+ "<serial>" + m_SerialNumber + "</serial>"
			+ "<expiration>" + m_Expiration.getTime() + "</expiration>"
			+ "<generation>" + m_Generation + "</generation></details>";
	}

	// XML of this voucher with the SDS file name it is stored under

	public String toXML(String filename) {

		if (!m_Initialized) {

			Log.error("Voucher is not properly initialized!");
			return "";
		}
		// The filename is not part of the signed details, and getVoucherRep ignores it.
		return "<voucher filename=\"" + filename + "\">" + buildDetails()
			+ "<signature>" + m_Signature + "</signature></voucher>";
	}

	// Check the VP signature; false on any error

	public boolean validateSig(PublicKey pubKey) {

		if (!m_Initialized) {

			return false;
		}
		// Checks the rebuilt details, not the received text, so whitespace or element order in the
		// received details does not matter.
		return EncodingUtils.verifySig(buildDetails(), m_Signature, pubKey);
	}

	@Override
	public int compareTo(XMLVoucher other) {

		int cmp = Double.compare(m_Quantity, other.m_Quantity);
		// Equal quantities are ordered by serial, so a sorted set keeps both of two vouchers with
		// the same value.
		return (cmp != 0) ? cmp : m_SerialNumber.compareTo(other.m_SerialNumber);
	}

	// Equal if serial, issuer, units, asset and quantity are equal

	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof XMLVoucher)) {

			return false;
		}
		XMLVoucher v = (XMLVoucher)obj;
		// Expiration, generation and signature take no part in equality. hashCode uses the same
		// five fields.
		return m_SerialNumber.equals(v.m_SerialNumber)
			&& m_Issuer.equals(v.m_Issuer)
			&& m_Units.equals(v.m_Units)
			&& m_Asset.equals(v.m_Asset)
			&& Double.compare(m_Quantity, v.m_Quantity) == 0;
	}

	@Override
	public int hashCode() {

		return m_SerialNumber.hashCode() + m_Issuer.hashCode() + m_Units.hashCode()
			+ m_Asset.hashCode() + Double.valueOf(m_Quantity).hashCode();
	}
}
