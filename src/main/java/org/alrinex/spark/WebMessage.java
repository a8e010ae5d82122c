package org.alrinex.spark;

import java.util.Hashtable;

import org.dom4j.Element;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * A website order pushed to the wallet as a 'web_vsc' message extension. Its
 * info text is opened with the code the website gives the user: info is the
 * base64 DES encryption, under the bytes of that code, of
 * <pre>
 * &lt;web_order&gt;&lt;VS_number/&gt;&lt;amount/&gt;&lt;currency/&gt;[&lt;issuer/&gt;]
 *   [&lt;baggage_fields&gt;N1:N2&lt;/baggage_fields&gt;&lt;N1&gt;v&lt;/N1&gt;&lt;N2&gt;v&lt;/N2&gt;]&lt;/web_order&gt;
 * </pre>
 * (root name not checked). The exchange panes also build decoded orders locally.
 */
public final class WebMessage extends Message implements PacketExtension
{
	private String		m_Info;			// encrypted order, as received
	private boolean		m_Decoded;
	private String		m_VSnumber;		// payee wallet ID
	private double		m_Amount;
	private String		m_Currency;		// ISO code or GAU
	private String		m_Issuer;
	private String[]	m_BaggageFields;	// names of the order fields that are baggage
	private Hashtable<String,String>	m_OrderData;	// baggage name to value

	public WebMessage()
	{
		m_Info = "";
		m_VSnumber = "";
		m_Currency = "";
		m_Issuer = "";
		// Empty rather than null, so addOrderRecord keeps nothing until setBaggageFields names
		// some fields.
		m_BaggageFields = new String[0];
		m_OrderData = new Hashtable<String,String>();
	}

	/**
	 * Getters
	 */
	public String getInfo()			{ return m_Info; }
	public boolean isDecoded()		{ return m_Decoded; }
	public String getVSnumber()		{ return m_VSnumber; }
	public double getAmount()		{ return m_Amount; }
	public String getCurrency()		{ return m_Currency; }
	public String getIssuer()		{ return m_Issuer; }
	public Hashtable<String,String> getOrderData()	{ return m_OrderData; }

	/**
	 * Setters; null or empty strings are ignored
	 */
	public void setInfo(String info)	{ m_Info = keep(info, m_Info); }
	public void setDecoded(boolean dec)	{ m_Decoded = dec; }
	public void setVSnumber(String vs)	{ m_VSnumber = keep(vs, m_VSnumber); }
	public void setAmount(double amt)	{ m_Amount = amt; }
	public void setCurrency(String cur)	{ m_Currency = keep(cur, m_Currency); }
	public void setIssuer(String iss)	{ m_Issuer = keep(iss, m_Issuer); }
	/** ':'-separated names of the order fields that travel as baggage */
	public void setBaggageFields(String names)
	{
		// Null or empty keeps the previous names. "A:B" gives {"A", "B"}; split drops trailing
		// empty names, so "A:B:" gives the same.
		if ( (names != null) && (!names.isEmpty()) )
			m_BaggageFields = names.split(":");
	}
	/** records an order field; only the baggage fields named before are kept */
	public void addOrderRecord(String name, String value)
	{
		if ( (name == null) || (value == null) )
			return;
		// Only names already listed by setBaggageFields are kept, so set the names first. A
		// repeated name keeps the last value.
		for (String bag : m_BaggageFields)
			if ( bag.equals(name) )
				m_OrderData.put(name, value);
	}

	private static String keep(String val, String old)
	{
		// Returning old on null or empty means no setter can clear a field once it is set.
		return ( (val != null) && (!val.isEmpty()) ) ? new String(val) : old;
	}

	/**
	 * Decrypts the info with the code from the website and fills in the order.
	 *
	 * @return	false, leaving the order undecoded, on a wrong key or bad format
	 */
	public boolean decodeInfo(String key)
	{
		if ( (key == null) || key.isEmpty() || m_Info.isEmpty() )
			return false;
		// The key is the base64 of the code's bytes in the platform default charset.
		String order = EncodingUtils.getStrFromBase64DESEnc(m_Info,
				StringUtils.encodeBase64(key.getBytes(), false));
		Element ordElt = (order == null) ? null : EncodingUtils.buildElement(order);
		if ( ordElt == null )
			return false;
		String vs = ordElt.elementTextTrim("VS_number");
		String cur = ordElt.elementTextTrim("currency");
		double amt;
		try
		{
			// A missing amount makes parseDouble throw NullPointerException rather than
			// NumberFormatException, hence the wider catch.
			amt = Double.parseDouble(ordElt.elementTextTrim("amount"));
		}
		catch (RuntimeException re)
		{
			Log.error("Bad amount in web order, " + order);
			return false;
		}
		// !(amt > 0) rejects zero, negatives and NaN. All checks come before any setter, so a
		// failed decode leaves earlier fields unchanged.
		if ( (vs == null) || vs.isEmpty() || (cur == null) || cur.isEmpty() || !(amt > 0) )
		{
			Log.error("Incomplete web order, " + order);
			return false;
		}
		setVSnumber(vs);
		setAmount(amt);
		setCurrency(cur);
		// A missing issuer or baggage_fields leaves the earlier value, since the setters ignore
		// null.
		setIssuer(ordElt.elementTextTrim("issuer"));
		setBaggageFields(ordElt.elementTextTrim("baggage_fields"));
		// A listed field with no element of that name gives null, which addOrderRecord drops.
		for (String bag : m_BaggageFields)
			addOrderRecord(bag, ordElt.elementTextTrim(bag));
		m_Decoded = true;
		return true;
	}

	/**
	 * @see	org.jivesoftware.smack.packet.PacketExtension
	 */
	public String getElementName()
	{
		return "web_vsc";
	}

	/**
	 * @see	org.jivesoftware.smack.packet.PacketExtension
	 */
	public String getNamespace()
	{
		return "jabber:message:voucher-safe#web-vsc";
	}

	/**
	 * @return	the extension XML, as WebMessageProvider reads it
	 */
	@Override
	public String toXML()
	{
		// Only the encrypted info is written; decoded fields never travel, so the receiver must
		// decode again.
		return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\"><info>"
				+ StringUtils.escapeForXML(m_Info) + "</info></" + getElementName() + ">";
	}

	/**
	 * Identity, not Message's value equality: orders built locally carry no
	 * packet fields, and WebListener.purgeWebMessage must remove the one given.
	 */
	@Override
	public boolean equals(Object other)
	{
		return this == other;
	}

	/**
	 * Identity hash, to agree with the identity equals above.
	 */
	@Override
	public int hashCode()
	{
		return System.identityHashCode(this);
	}
}
