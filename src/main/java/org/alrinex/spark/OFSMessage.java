package org.alrinex.spark;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * This class implements an XML::IQ::VSC::OFS message, exchanged with the voucher
 * publisher (VP) gateway. The IQ carries a 'vsc_ofs' element in the namespace
 * "jabber:iq:voucher-safe#vsc-ofs", with the opcode first.
 *
 * Each field travels as an element of the same name. M_Layout is the one place
 * that says which elements each opcode carries, in order: getChildElementXML
 * writes from it and OFSMessageProvider reads by it.
 */
public final class OFSMessage extends IQ
{
	/** the VoucherRequest, written as its own raw XML */
	static final String M_VR = "voucherRequest";
	/**
	 * These names are shared by the REP_safe_data and REP_questions rows and by the getters and
	 * setters, so each is spelled only once.
	 */
	private static final String[] M_Ques = { "recovery_ques_1", "recovery_ques_2",
		"recovery_ques_3", "recovery_ques_4", "recovery_ques_5" };

	/**
	 * opcode, then its elements. voucher_publisher is a list in REP_publisher_list and
	 * key_server_addr ("host:port") may repeat; empty fields are left out.
	 */
	static final String[][] M_Layout = {
		// requests
		{ "REQ_lookup_prices" }, { "REQ_create_safe" },
		{ "REQ_discover_net", "voucher_publisher" },
		{ "REQ_select_publisher", "voucher_publisher" },
		{ "REQ_recovery_ques", "voucher_publisher" },
		{ "REQ_init_key", "voucher_publisher", "public_key", "VSprefix" },
		{ "REQ_init_safe", "voucher_publisher", "details_blob" },
		{ "REQ_lookup_recovery", "voucher_publisher", "recovery_index" },
		{ "REQ_long-phrase_challenge", "voucher_publisher", "hashkey" },
		{ "REQ_login-blob", "voucher_publisher", "login_index" },
		{ "REQ_send_payment", "voucher_publisher", "payDetails", M_VR },
		{ "REQ_pickup_payment", "voucher_publisher", M_VR },
		{ "REQ_revalidate", "voucher_publisher", M_VR },
		{ "REQ_purchase_tokens", "voucher_publisher", M_VR },
		{ "REQ_revert_payment", "voucher_publisher", M_VR },
		{ "REQ_redeem_voucher", "voucher_publisher", M_VR },
		{ "REQ_delete_voucher", "voucher_publisher", M_VR },
		{ "REQ_close_safe", "voucher_publisher", M_VR, "closure_block", "signature" },
		{ "REQ_delete_spent_tokens", "voucher_publisher", "purgeDetails" },
		// replies
		{ "REP_long-phrase_challenge", "challenge" },
		{ "REP_login-blob", "loginblob" },
		{ "REP_publisher_list", "voucher_publisher" },
		{ "REP_key_params", "algorithm", "min_length" },
		{ "REP_safe_data", "certificate", "key_server_domain", "key_server_addr", "cap_blob",
			"pin_length", M_Ques[0], M_Ques[1], M_Ques[2], M_Ques[3], M_Ques[4] },
		{ "REP_safe_init" },
		{ "REP_network_details", "network_conf_blob" },
		{ "REP_questions", M_Ques[0], M_Ques[1], M_Ques[2], M_Ques[3], M_Ques[4] },
		{ "REP_recovery_blob", "recovery_blob" },
		{ "REP_safe_closed", "sync_pending" },
		{ "REP_payment_sent", "sync_pending" },
		{ "REP_payment_confirmed", "confirmation", "sync_pending" },
		{ "REP_validation", "validation", "sync_pending" },
		{ "REP_tokens_purchased", "purchased", "sync_pending" },
		{ "REP_tokens_purged", "purged" },
		{ "REP_price_data", "price_data" },
		{ "REP_payment_reverted" }, { "REP_voucher_redeemed" }, { "REP_voucher_deleted" },
	};

	/**
	 * The opcode decides how voucher_publisher is stored and written, so set it before any field.
	 */
	private String m_opcode;
	private int m_errcode;
	private String m_errmsg;
	/** every single-valued text field, keyed by its element name */
	private Hashtable<String, String> m_Fields;
	private VoucherRequest m_VouchReq;
	private ArrayList<String> m_VoucherPublishers;
	private ArrayList<InetSocketAddress> m_KeyServerAddr;

	public OFSMessage()
	{
		m_opcode = "";
		m_errmsg = "";
		m_Fields = new Hashtable<String, String>();
		m_VoucherPublishers = new ArrayList<String>();
		m_KeyServerAddr = new ArrayList<InetSocketAddress>();
	}

	/**
	 * @return	the element names for the opcode (case ignored), or null if unknown
	 */
	static String[] getLayout(String opcode)
	{
		// This is a linear scan where the first matching row wins. A null opcode never matches and
		// gives null.
		for (String[] row : M_Layout)
			if (row[0].equalsIgnoreCase(opcode))
				return row;
		return null;
	}

	/** field text by element name, "" if unset */
	String getField(String name)
	{
		String val = m_Fields.get(name);
		return val == null ? "" : val;
	}

	/**
	 * Sets a field by element name; null or empty input is ignored. The list
	 * elements are added to their lists, a bad "host:port" is logged and dropped.
	 */
	void setField(String name, String val)
	{
		// Because empty input is ignored, a single-valued field cannot be cleared once set.
		if (val == null || val.isEmpty())
			return;
		// Only for REP_publisher_list is voucher_publisher a list. Elsewhere it is one value, and
		// a later set replaces it. If the opcode is not yet set, values go to m_Fields and are not
		// written as a list.
		if (name.equals("voucher_publisher") && m_opcode.equalsIgnoreCase("REP_publisher_list"))
			m_VoucherPublishers.add(val);
		else if (name.equals("key_server_addr"))
		{
			// also accepts the "h:p::h:p" form of network_conf
			for (String path : val.split("::"))
			{
				// For example, "h1:5222::h2:5223" adds two addresses. A missing port, a
				// non-numeric port or one outside 0-65535 throws a RuntimeException, and only that
				// path is dropped. The list is never cleared here.
				String[] addr = path.split(":");
				try
				{
					m_KeyServerAddr.add(new InetSocketAddress(addr[0], Integer.parseInt(addr[1])));
				}
				catch (RuntimeException re)
				{
					Log.error("Improper key server address " + path);
				}
			}
		}
		else
			m_Fields.put(name, val);
	}

	// getters

	public String getOpcode()		{ return m_opcode; }
	public int getErrcode()			{ return m_errcode; }
	public String getErrmsg()		{ return m_errmsg; }
	public String getDetails_blob()	{ return getField("details_blob"); }
	public String getChallenge()	{ return getField("challenge"); }
	public String getLoginblob()	{ return getField("loginblob"); }
	public List<String> getVoucherPublishers()	{ return m_VoucherPublishers; }
	public String getAlgorithm()	{ return getField("algorithm"); }
	/**
	 * number() gives a long, and the cast keeps only the low 32 bits.
	 */
	public int getMin_length()		{ return (int) number("min_length"); }
	public String getNetwork_conf_blob()	{ return getField("network_conf_blob"); }
	public String getCertificate()	{ return getField("certificate"); }
	public String getKey_server_domain()	{ return getField("key_server_domain"); }
	/** the live list: callers reorder it in place and keep it */
	public ArrayList<InetSocketAddress> getKey_server_addr()	{ return m_KeyServerAddr; }
	public String getCap_blob()		{ return getField("cap_blob"); }
	/**
	 * Values above 32767 wrap when cast to short.
	 */
	public short getPin_length()	{ return (short) number("pin_length"); }
	public String getRecovery_ques_1()	{ return getField(M_Ques[0]); }
	public String getRecovery_ques_2()	{ return getField(M_Ques[1]); }
	public String getRecovery_ques_3()	{ return getField(M_Ques[2]); }
	public String getRecovery_ques_4()	{ return getField(M_Ques[3]); }
	public String getRecovery_ques_5()	{ return getField(M_Ques[4]); }
	public String getRecovery_blob()	{ return getField("recovery_blob"); }
	public String getConfirmation()	{ return getField("confirmation"); }
	public String getPurchased()	{ return getField("purchased"); }
	public String getValidation()	{ return getField("validation"); }
	public String getPurged()		{ return getField("purged"); }
	public String getPriceData()	{ return getField("price_data"); }
	/** true when the reply says a folder update is still queued */
	public boolean syncPending()	{ return getField("sync_pending").equalsIgnoreCase("true"); }

	/** a numeric field, 0 when absent or not a number */
	private long number(String name)
	{
		try
		{
			// An absent field is "", which parseLong rejects, so the result is 0. Surrounding
			// spaces are also rejected; the provider trims its values.
			return Long.parseLong(getField(name));
		}
		catch (NumberFormatException nfe)
		{
			return 0;
		}
	}

	// setters

	public void setOpcode(String opcode)
	{
		// A null or empty opcode keeps the previous one.
		if (opcode != null && !opcode.isEmpty())
			m_opcode = new String(opcode);
	}
	public void setErrcode(int ecode)	{ m_errcode = ecode; }
	public void setErrmsg(String emsg)
	{
		if (emsg != null)
			m_errmsg = new String(emsg);
	}
	public void setVoucher_publisher(String vp)	{ setField("voucher_publisher", vp); }
	/** the reference is kept, so later changes to the request are sent too */
	public void setVouchReq(VoucherRequest vReq)	{ m_VouchReq = vReq; }
	public void setPayDetails(String det)	{ setField("payDetails", det); }
	public void setPurgeDetails(String det)	{ setField("purgeDetails", det); }
	public void setClosure_block(String blk)	{ setField("closure_block", blk); }
	public void setSignature(String sig)	{ setField("signature", sig); }
	public void setPublic_key(String key)	{ setField("public_key", key); }
	public void setVSprefix(String prefix)	{ setField("VSprefix", prefix); }
	public void setDetails_blob(String blob)	{ setField("details_blob", blob); }
	public void setRecovery_index(String idx)	{ setField("recovery_index", idx); }
	public void setHashkey(String hash)	{ setField("hashkey", hash); }
	public void setLogin_index(String idx)	{ setField("login_index", idx); }
	public void setChallenge(String chal)	{ setField("challenge", chal); }
	public void setLoginblob(String blob)	{ setField("loginblob", blob); }
	public void addVoucherPublisher(String vp)
	{
		if (vp != null && !vp.isEmpty())
			m_VoucherPublishers.add(vp);
	}
	public void setAlgorithm(String algo)	{ setField("algorithm", algo); }
	/**
	 * A length of 0 is stored as "0", so it is still written.
	 */
	public void setMin_length(int len)	{ setField("min_length", Integer.toString(len)); }
	public void setNetwork_conf_blob(String blob)	{ setField("network_conf_blob", blob); }
	public void setCertificate(String cert)	{ setField("certificate", cert); }
	public void setKey_server_domain(String dom)	{ setField("key_server_domain", dom); }
	public void addKey_server_addr(InetSocketAddress isa)
	{
		if (isa != null)
			m_KeyServerAddr.add(isa);
	}
	public void setCap_blob(String blob)	{ setField("cap_blob", blob); }
	public void setPin_length(short len)	{ setField("pin_length", Short.toString(len)); }
	public void setRecovery_ques_1(String q)	{ setField(M_Ques[0], q); }
	public void setRecovery_ques_2(String q)	{ setField(M_Ques[1], q); }
	public void setRecovery_ques_3(String q)	{ setField(M_Ques[2], q); }
	public void setRecovery_ques_4(String q)	{ setField(M_Ques[3], q); }
	public void setRecovery_ques_5(String q)	{ setField(M_Ques[4], q); }
	public void setRecovery_blob(String blob)	{ setField("recovery_blob", blob); }
	public void setConfirmation(String conf)	{ setField("confirmation", conf); }
	public void setPurchased(String purch)	{ setField("purchased", purch); }
	public void setValidation(String val)	{ setField("validation", val); }
	public void setPurged(String purged)	{ setField("purged", purged); }
	public void setPriceData(String data)	{ setField("price_data", data); }
	public void setSyncPending(boolean pending)
	{
		// Removing the entry, rather than storing "false", keeps the element out of the XML and
		// makes syncPending() return false.
		if (pending)
			m_Fields.put("sync_pending", "true");
		else
			m_Fields.remove("sync_pending");
	}

	/**
	 * Writes the opcode, then errcode and errmsg for an ERROR, or else the
	 * opcode's elements from M_Layout. Text is XML-escaped; the VoucherRequest
	 * is written as its raw XML at the time of the call.
	 */
	@Override
	public String getChildElementXML()
	{
		// This is only an initial capacity; the builder grows as needed.
		StringBuilder xml = new StringBuilder(10240);
		xml.append("<vsc_ofs xmlns=\"jabber:iq:voucher-safe#vsc-ofs\">");
		// The opcode is written without XML escaping, unlike the field text.
		xml.append("<opcode>" + m_opcode + "</opcode>");

		String[] layout = getLayout(m_opcode);
		// ERROR is checked first, so an error carries no layout fields even when its opcode is
		// known.
		if (getType() == IQ.Type.ERROR)
		{
			xml.append("<errcode>" + m_errcode + "</errcode>");
			xml.append("<errmsg>" + StringUtils.escapeForXML(m_errmsg) + "</errmsg>");
		}
		else if (layout == null)
		{
			// An unknown opcode still yields a vsc_ofs element holding only the opcode.
			Log.error("invalid opcode, " + m_opcode);
		}
		else
		{
			// The loop starts at 1 because row[0] is the opcode. Output order follows the row.
			for (int idx = 1; idx < layout.length; ++idx)
			{
				String name = layout[idx];
				if (name.equals(M_VR))
				{
					// With no VoucherRequest set, its element is simply left out.
					if (m_VouchReq != null)
						xml.append(m_VouchReq.toXML());
				}
				else if (name.equals("key_server_addr"))
				{
					// getHostString gives the host name or literal as given, without a reverse
					// lookup.
					for (InetSocketAddress isa : m_KeyServerAddr)
						xml.append("<" + name + ">" + isa.getHostString() + ":" + isa.getPort()
								+ "</" + name + ">");
				}
				else if (name.equals("voucher_publisher") && m_opcode.equalsIgnoreCase("REP_publisher_list"))
				{
					for (String vp : m_VoucherPublishers)
						xml.append("<" + name + ">" + StringUtils.escapeForXML(vp) + "</" + name + ">");
				}
				else if (!getField(name).isEmpty())
					xml.append("<" + name + ">" + StringUtils.escapeForXML(getField(name))
							+ "</" + name + ">");
			}
		}
		xml.append("</vsc_ofs>");

		return xml.toString();
	}
}
