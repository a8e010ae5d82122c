package org.alrinex.spark;

import java.security.PublicKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.spark.util.log.Log;

// Class representing an XML Payment

public final class XMLPayment implements Cloneable {

	private static final int M_Precision = 4;
	/**
	 * Whitelist of lower-cased element names; parsing rejects anything outside it.
	 */
	private static Vector<String> M_PaymentElements = getPaymentElements();
	
	private Double m_Quantity;		// Value of this payment

	private String m_Issuer;		// Issuer of the payment
		
	private String m_Units;			// Units of this payment
	
	private String m_Asset;			// Asset type of the payment
	
	private String m_PayeeVS;		// Payee Voucher Safe address
	
	private String m_SerialNumber;	// Payment serial number
	
	private long m_TTL;			// TTL of the payment in ms
	
	private Hashtable<String, String> m_BaggageFields;
									// Baggage fields
									// Contained in <baggage> XML element
	
	private boolean m_Initialized;	// Flag set when payment is initialized
	
	// Names of the elements allowed in a payment
	
	private static Vector<String> getPaymentElements() {
		
		Vector<String> pElts = new Vector<String>(9);
		pElts.add(new String("payment"));		
		pElts.add(new String("amount"));
		pElts.add(new String("units"));
		pElts.add(new String("asset"));
		pElts.add(new String("issuer"));
		pElts.add(new String("payee_vs"));
		pElts.add(new String("serial"));
		pElts.add(new String("ttl"));
		pElts.add(new String("baggage"));
		return pElts;
	}
	
	// Constructor
	
	public XMLPayment() {
		
		m_Quantity = new Double(0);
		m_Issuer = new String();
		m_PayeeVS = new String();
		m_SerialNumber = new String();
		m_Asset = new String();
		m_Units = new String();
		
		m_BaggageFields = new Hashtable<String, String>();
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
	
	public String getPayee() {
		
		return m_PayeeVS;
	}
	
	public String getSerialNumber() {
		
		return m_SerialNumber;
	}
	
	public long getTTL() {
		
		return m_TTL;
	}
	
	public String getIssuer() {
		
		return m_Issuer;
	}
	
	public boolean isExpired() {

		// Return false if not initialized
		
		if (!isInit()) {
			
			return false;
		}
		
		Date now = new Date();
		// m_TTL is compared with the current epoch time in ms, so it is an absolute expiry instant
		// rather than a duration; zero counts as already expired.
		if (m_TTL > now.getTime()) {
			
			return false;
		}
		return true;
	}
	
	public Hashtable<String, String> getBaggageList() {
		
		return m_BaggageFields;
	}
	
	public boolean isInit() {
	
		return m_Initialized;
	}

	// Returns the name for the units
	
	public String getDisplayUnits() {
		
		return XMLVoucher.getDisplayUnits(m_Asset);
	}		
	// Create a new payment object from a
	// an XML String or dom4j Element containing an XML payment
	// Throws DocumentException if parser
	// runs into problems
	
	public static XMLPayment getPaymentRep(String xmlRep) throws DocumentException {
	
		// Create the DOM object from the string 
		final Element pmtElt = EncodingUtils.buildElement(xmlRep);
		if (pmtElt == null) {
			
			throw new DocumentException("payment parse error");
		}
		
		// Call the other form of this factory method to do
		// the heavy lifting
		return getPaymentRep(pmtElt);
	}
	
	public static XMLPayment getPaymentRep(Element pmtElt) throws DocumentException {

		final XMLPayment payment = new XMLPayment();
		
		// Get the subelements of the <payment> element
		
		Iterator<Element> eltIt = pmtElt.elementIterator();
		
		// Get a decimal format object in US locale
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
		
		while (eltIt.hasNext()) {
			
			Element thisElt = eltIt.next();
			// Names are matched case-insensitively, so AMOUNT and amount are both accepted.
			String eltName = thisElt.getName().toLowerCase();
			
			// If this element doesn't belong to a payment, barf
			
			if (!M_PaymentElements.contains(eltName)) {
				
				throw new DocumentException(
					"Illegal payment element: " + eltName
				);
			}
			
			// Do I have a currency amount?
			
			if (eltName.equals("amount")) {
				
				Number quan = null;
				try {
					// parse reads a leading number and ignores trailing text, so "5abc" yields 5;
					// a non-numeric start leaves quan null and is rejected below.
					quan = df.parse(thisElt.getText());
					
				} catch (ParseException pe) {
					Log.error("Payment amount parse error", pe);
				}
				
				// Store only if the value is appropriate
				if (quan != null && quan.doubleValue() > 0) {
				
					payment.m_Quantity = new Double(quan.doubleValue());
					
				} else {
					
					throw new DocumentException(
						"Illegal amount value: " + thisElt.getText()
					);
				}
				
			} else if (eltName.equals("units")) {

				// Set the units name, change to uppercase
				final String unitNm = thisElt.getTextTrim().toUpperCase();
				payment.m_Units = unitNm;
				
			} else if (eltName.equals("asset")) {

				// Set the asset name, change to uppercase
				final String assetNm = thisElt.getTextTrim().toUpperCase();
				payment.m_Asset = assetNm;
				
			} else if (eltName.equals("issuer")) {
				
				// Set the issuing site name
				final String issuer = thisElt.getTextTrim();
				payment.m_Issuer = issuer;
					
			} else if (eltName.equals("payee_vs")) {
				
				payment.m_PayeeVS = thisElt.getTextTrim();
				// Payee safe # cannot be empty, throw an exception
				if (payment.m_PayeeVS.isEmpty()) {
					
					throw new DocumentException("Empty payee safe number");
				}
				
			} else if (eltName.equals("serial")) {
				
				final String serialNum = thisElt.getTextTrim();
				
				if (!serialNum.isEmpty()) {
					
					payment.m_SerialNumber = serialNum;
					
				} else {
					
					// Serial number can't be empty...
					throw new DocumentException("Empty serial number");
				}
				
			} else if (eltName.equals("ttl")) {

				// A non-numeric TTL throws NumberFormatException here rather than
				// DocumentException.
				final Long ttl = Long.parseLong(thisElt.getText());
				if (ttl >= 0) {
					
					payment.m_TTL = ttl;
					
				} else {
					
					Log.error(
						"Bad TTL value in XMLPayment: \"" +
							pmtElt.asXML() + "\""
					);
					
					throw new DocumentException("Illegal or missing TTL");
				}
				
			} else if (eltName.equals("baggage")) {
				
				// Parse each element of the baggage element
				Iterator<Element> bagIt = thisElt.elementIterator();
				while (bagIt.hasNext()) {
					
					Element bagElt = bagIt.next();
					
					// Get the field name, then the field value
					String fldVal = bagElt.getTextTrim();
					
					// Replace ;lt; and ;gt; with < and > for the field value
					
					fldVal = fldVal.replaceAll(";lt;", "<");
					fldVal = fldVal.replaceAll(";gt;", ">");
					
					// Duplicate baggage field names keep only the last value.
					payment.m_BaggageFields.put(
						bagElt.getName(),
						fldVal
					);
				}
			} else {
				
				throw new DocumentException(
					"Unrecognized payment element, " + eltName
				);
			}
		}
		
		// Validate the values set so far
		
		if (payment.m_Quantity <= 0) {
		
			throw new DocumentException("Missing amount");
		}
		
		if (payment.m_Units.isEmpty()) {
			
			throw new DocumentException("Missing units");
		}
		
		if (payment.m_Asset.isEmpty()) {
			
			throw new DocumentException("Missing asset type");
		}
		
		if (payment.m_Issuer.isEmpty()) {
			
			throw new DocumentException("Missing issuer");
		}
		
		if (payment.m_PayeeVS.isEmpty()) {
			
			throw new DocumentException("Missing payee safe number");
		}
		
		if (payment.m_SerialNumber.isEmpty()) {
			
			throw new DocumentException("Missing serial number");
		}
				
		// Non-zero TTLs are desirable.  I can get away with zero TTLs.
		// Log it.
		
		if (payment.m_TTL == 0) {
			
			Log.error("Zero TTL encountered in parsed XMLPayment");
		}
		
		// Ok, seems reasonable.  I guess I'll return it.
		payment.m_Initialized = true;
		return payment;
	}
	
	// Convert this payment to an XML string
	// Returns "" if not yet initialized
	
	public String toXML() {
		
		if (!m_Initialized) {
			
			Log.error("Payment is not properly initialized!");
			
			return "";
		}
		
		final StringBuilder xml = new StringBuilder(1024);
		
		// Insert the payment element
		xml.append("<payment>");
		
		// Amount
		
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
		// Fixed four decimals without grouping, e.g. 1234.5 is written as 1234.5000.
		df.setMaximumFractionDigits(M_Precision);
		df.setMinimumFractionDigits(M_Precision);
		df.setGroupingSize(0);
		xml.append("<amount>" + df.format(m_Quantity) + "</amount>");
		
		// Units name
		
		xml.append("<units>" + m_Units + "</units>");
		
		// Asset type
		
		xml.append("<asset>" + m_Asset + "</asset>");
		
		// Issuing site name
		
		xml.append("<issuer>" + m_Issuer + "</issuer>");
		
		// Payee safe #
		
		xml.append("<payee_vs>" + m_PayeeVS + "</payee_vs>");

		// Serial number
		
		xml.append("<serial>" + m_SerialNumber + "</serial>");
		
		// TTL (time to live)
		
		xml.append("<ttl>" + m_TTL + "</ttl>");
		
		// Baggage Fields
		
		if (!m_BaggageFields.isEmpty()) {
			
			xml.append("<baggage>");
			
			// Hashtable key order is unspecified, so the order of baggage fields can change
			// between runs.
			for (String bagFieldName : m_BaggageFields.keySet()) {
				
				// Filter out newline characters from field value
				String bagFieldValue =
					m_BaggageFields.get(bagFieldName).replace('\n', ' ');				
				
				// Replace < and > signs with ;lt; and ;gt;
				
				bagFieldValue = bagFieldValue.replaceAll("<", ";lt;");
				bagFieldValue = bagFieldValue.replaceAll(">", ";gt;"); 
				
				// Field names become element names, so they must be valid XML names.
				xml.append("<" + bagFieldName + ">");
				xml.append(bagFieldValue);
				xml.append("</" + bagFieldName + ">");
			}
			
			xml.append("</baggage>");
		
		} else {
			
			xml.append("<baggage/>");
		}
		
		// Close the payment element
		
		xml.append("</payment>");
		
		return xml.toString();
	}
	
	// Setter methods

	public void setQuantity(double quan) {
		
		// Values of zero or below are silently ignored, leaving the earlier quantity in place.
		if (quan > 0) {
			
			m_Quantity = new Double(quan);
		}
	}
	
	public void setUnits(String units) {
		
		if (units != null && !units.isEmpty()) {
			
			m_Units = new String(units);
		}
	}
	
	public void setAsset(String asset) {
		
		if (asset != null && !asset.isEmpty()) {
			
			m_Asset = new String(asset);
		}
	}
	
	public void setIssuer(String iss) {
		
		if (iss != null && !iss.isEmpty()) {
			
			m_Issuer = new String(iss);
		}
	}
	
	public void setSerialNumber(String snum) {
		
		if (snum != null && !snum.isEmpty()) {
			
			m_SerialNumber = new String(snum);
		}
		
	}
	
	public void setPayee(String vsnum) {
		
		if (vsnum != null && !vsnum.isEmpty()) {
			
			m_PayeeVS = new String(vsnum);
		}
	}
	
	public void setTTL(long ttl) {
		
		// Not validated here, unlike the parser, which rejects negative values.
		m_TTL = ttl;
	}
	
	// The name/value are added if they're both nonnull and not empty
	// If name or value are null or empty, they're not added.
	// Trailing and leading whitespace is removed

	public void addBaggageField(String name, String val) {
		
		// Emptiness is checked before trimming, so whitespace-only values are stored as empty
		// strings.
		if (name == null || val == null) { 
			
			return;
		}
		
		if (name.isEmpty() || val.isEmpty()) {
			
			return;
		}

		m_BaggageFields.put(
			name.trim(),
			val.trim()
		);		
	}
	
	/**
	 * Callers that build a payment through the setters must call this before toXML, which
	 * otherwise returns "".
	 */
	public void setInit() {
		
		m_Initialized = true;
	}
	
	// Convert this payment to a Base64 string encrypted for pkey
	// Returns "" if pkey is null, the payment is not initialized
	// or the encryption fails
	
	public String getEncryptedBase64(PublicKey pkey) {
		
		// Encryption of this Payment for the
		// target's Voucher Safe Public Key.
		// Do this only if pkey is non-null
		
		if (pkey == null) {
			
			return "";
		}
		
		// Get the XML representation of this Payment
		
		String xmlRep = this.toXML();
		if (xmlRep.isEmpty()) {
			
			return xmlRep;
		}
		
		// Encrypt it
		
		String encRep = EncodingUtils.makeBase64PubkeyEncStr(xmlRep, pkey);
		
		if (encRep == null) {
			
			return "";
		}
		
		return encRep;
	}

	// Make a copy of this XMLPayment object
	
	@Override
	public Object clone() {
		
		try {
			XMLPayment nPayment = (XMLPayment)super.clone();
			
			// Data members are all immutable so just make new ones
			// as needed
			
			nPayment.m_Quantity = new Double(m_Quantity.doubleValue());
			nPayment.m_Units = new String(m_Units);
			nPayment.m_Asset = new String(m_Asset);
			nPayment.m_Issuer = new String(m_Issuer);
			nPayment.m_SerialNumber = new String(m_SerialNumber);
			nPayment.m_PayeeVS = new String(m_PayeeVS);
			
			// The baggage table is copied so that the clone and the original can be changed
			// independently.
			nPayment.m_BaggageFields = 
				new Hashtable<String, String>(m_BaggageFields);
			
			return nPayment;
			
		} catch (CloneNotSupportedException cnse) {

			// Should never happen
			throw new InternalError(cnse.toString());
		}
	}

	@Override
	public boolean equals(Object obj) {

		// A null argument fails the instanceof check and returns false.
		if (!(obj instanceof XMLPayment)) {
			return false;
		}

		// Two payments are equal if
		//
		//	quantity, payee, serial number,
		//	issuer, and ttl fields are equal
		//
		// NOT if other baggage fields are.

		XMLPayment pmt = (XMLPayment)obj;

		// Quantities

		if (m_Quantity.compareTo(pmt.getQuantity()) != 0) {
			return false;
		}

		// Payee

		if (!m_PayeeVS.equals(pmt.getPayee())) {
			return false;
		}

		// Serial number

		if (!m_SerialNumber.equals(pmt.getSerialNumber())) {
			return false;
		}

		// issuer

		if (!m_Issuer.equals(pmt.getIssuer())) {
			return false;
		}

		// ttl

		if (m_TTL != pmt.getTTL()) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {

		int hc = 0;

		// Sums only fields used by equals, which keeps hashCode consistent with it.
		hc += m_Quantity.hashCode();
		hc += m_PayeeVS.hashCode();
		hc += m_SerialNumber.hashCode();
		hc += m_Issuer.hashCode();
		
		Long ttl = new Long(m_TTL);
		hc += ttl.hashCode();

		return hc;
	}
}
