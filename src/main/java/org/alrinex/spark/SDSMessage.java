/*
 * Holds one vsc_sds request or reply and renders it as XML. Callers set the opcode, the string
 * fields and the filename-keyed lists through the setters, and getChildElementXML picks by opcode
 * which of them to write. Request opcodes write their fields as escaped elements. Reply opcodes
 * write lists in the shape SDSMessageProvider reads. Every setter and add method drops null or
 * empty input, so a field once set can only be replaced, never cleared.
 */
package org.alrinex.spark;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * This class implements an XML::IQ::VSC::SDS message, exchanged with the secure
 * data store. The IQ carries a 'vsc_sds' element in the namespace
 * "jabber:iq:voucher-safe#vsc-sds", with the opcode first. Each request field
 * travels as an element of the same name; the reply elements are those
 * SDSMessageProvider reads.
 */
public final class SDSMessage extends IQ
{
	private String m_opcode;
	private int m_errcode;
	private String m_errmsg;
	private String m_folder_index;
	private String m_readcap;
	private String m_readwritecap;
	private String m_payment_blob;
	private String m_receipt_blob;
	private String m_filename;
	/** token XML, written unchanged as in DHTMessage */
	private StringBuilder m_tokens;
	private Hashtable<String, String> m_voucher_list;
	private ArrayList<String> m_token_list;
	private Hashtable<String, String> m_payment_list;
	private Hashtable<String, String> m_receipt_list;
	private ArrayList<String> m_receipt_del_list;

	public SDSMessage()
	{
		// Every string starts as "" so the request branches always write their elements, empty
		// when a field was never set.
		m_opcode = "";
		m_errmsg = "";
		m_folder_index = "";
		m_readcap = "";
		m_readwritecap = "";
		m_payment_blob = "";
		m_receipt_blob = "";
		m_filename = "";
		// addPaymentToken appends each token's XML with no separator. Nothing here clears it, so
		// tokens pile up across calls.
		m_tokens = new StringBuilder();
		m_voucher_list = new Hashtable<String, String>();
		m_token_list = new ArrayList<String>();
		m_payment_list = new Hashtable<String, String>();
		m_receipt_list = new Hashtable<String, String>();
		m_receipt_del_list = new ArrayList<String>();
	}

	// getters; the collections are live

	public String getOpcode()		{ return m_opcode; }
	public int getErrcode()			{ return m_errcode; }
	public String getErrmsg()		{ return m_errmsg; }
	public String getFilename()		{ return m_filename; }
	/** filename to encrypted voucher */
	public Hashtable<String, String> getVoucher_list()	{ return m_voucher_list; }
	/** token XML, already base64-decoded */
	public ArrayList<String> getToken_list()	{ return m_token_list; }
	/** filename to encrypted pending payment */
	public Hashtable<String, String> getPayment_list()	{ return m_payment_list; }
	/** filename to encrypted receipt */
	public Hashtable<String, String> getReceipt_list()	{ return m_receipt_list; }
	public ArrayList<String> getReceipt_del_list()	{ return m_receipt_del_list; }

	// setters; null or empty input is ignored, except by setErrmsg

	public void setOpcode(String opcode)
	{
		// A null or empty opcode keeps the previous one. A message whose opcode was never set
		// stays at "", matches no branch and logs an improper opcode.
		if (opcode != null && !opcode.isEmpty())
			m_opcode = new String(opcode);
	}
	public void setErrcode(int ecode)	{ m_errcode = ecode; }
	public void setErrmsg(String emsg)
	{
		if (emsg != null)
			m_errmsg = new String(emsg);
	}
	public void setFolder_index(String idx)	{ m_folder_index = keep(idx, m_folder_index); }
	public void setReadcap(String cap)	{ m_readcap = keep(cap, m_readcap); }
	public void setReadwritecap(String cap)	{ m_readwritecap = keep(cap, m_readwritecap); }
	public void setPayment_blob(String blob)	{ m_payment_blob = keep(blob, m_payment_blob); }
	public void setReceipt_blob(String blob)	{ m_receipt_blob = keep(blob, m_receipt_blob); }
	public void setFilename(String fname)	{ m_filename = keep(fname, m_filename); }
	/** the filenames of REQ_delete_receipts, replacing any set before */
	public void setReceipt_del_list(List<String> fnames)
	{
		// Clearing first means a null list leaves the delete list empty rather than keeping the
		// old names.
		m_receipt_del_list.clear();
		if (fnames != null)
			for (String fname : fnames)
				addReceiptToDelList(fname);
	}
	public void addPaymentToken(String tokenXml)
	{
		if (tokenXml != null)
			m_tokens.append(tokenXml);
	}
	public void addVoucherToList(String fname, String blob)	{ add(m_voucher_list, fname, blob); }
	public void addTokenToList(String tokenXml)
	{
		if (tokenXml != null && !tokenXml.isEmpty())
			m_token_list.add(tokenXml);
	}
	public void addPaymentToList(String fname, String blob)	{ add(m_payment_list, fname, blob); }
	public void addReceiptToList(String fname, String blob)	{ add(m_receipt_list, fname, blob); }
	public void addReceiptToDelList(String fname)
	{
		if (fname != null && !fname.isEmpty())
			m_receipt_del_list.add(fname);
	}

	/**
	 * keep("", "abc") returns "abc" and keep("x", "abc") returns "x", which is how every string
	 * setter ignores empty input.
	 */
	private static String keep(String val, String old)
	{
		return (val != null && !val.isEmpty()) ? new String(val) : old;
	}

	/**
	 * Hashtable.put replaces the blob of a filename added twice, so the last blob for a name wins.
	 */
	private static void add(Hashtable<String, String> list, String fname, String blob)
	{
		if (fname != null && !fname.isEmpty() && blob != null && !blob.isEmpty())
			list.put(fname, blob);
	}

	private static String elt(String name, String text)
	{
		return "<" + name + ">" + StringUtils.escapeForXML(text) + "</" + name + ">";
	}

	/** a reply list in the form SDSMessageProvider reads: list, then item filename="f" */
	private static void appendList(StringBuilder xml, String list, String item,
	                               Hashtable<String, String> blobs)
	{
		xml.append("<" + list + ">");
		// Hashtable iteration order is unspecified, so items may not come out in the order they
		// were added. Both the filename attribute and the blob text go through escapeForXML.
		for (Map.Entry<String, String> ent : blobs.entrySet())
			xml.append("<" + item + " filename=\"" + StringUtils.escapeForXML(ent.getKey()) + "\">"
					+ StringUtils.escapeForXML(ent.getValue()) + "</" + item + ">");
		xml.append("</" + list + ">");
	}

	/**
	 * Writes the opcode, then errcode and errmsg for an ERROR, or else the fields
	 * of the opcode. Request tokens are written as raw token XML.
	 */
	@Override
	public String getChildElementXML()
	{
		StringBuilder xml = new StringBuilder(10240);
		String op = m_opcode;
		xml.append("<vsc_sds xmlns=\"jabber:iq:voucher-safe#vsc-sds\">");
		xml.append("<opcode>" + op + "</opcode>");

		// The ERROR type is checked before the opcode, so an error message carries only errcode
		// and errmsg, whatever fields are set.
		if (getType() == IQ.Type.ERROR)
		{
			xml.append("<errcode>" + m_errcode + "</errcode>");
			xml.append(elt("errmsg", m_errmsg));
		}
		else if (op.equalsIgnoreCase("REQ_list_vouchers") || op.equalsIgnoreCase("REQ_list_tokens")
				|| op.equalsIgnoreCase("REQ_list_pending_pmts") || op.equalsIgnoreCase("REQ_list_receipts"))
		{
			// The opcode tests use equalsIgnoreCase, so "req_list_tokens" selects the same branch
			// as "REQ_list_tokens".
			xml.append(elt("folder_index", m_folder_index));
			xml.append(elt("readcap", m_readcap));
		}
		else if (op.equalsIgnoreCase("REQ_store_pending_pmt") || op.equalsIgnoreCase("REQ_store_receipt"))
		{
			xml.append(elt("folder_index", m_folder_index));
			xml.append(elt("readwritecap", m_readwritecap));
			if (op.equalsIgnoreCase("REQ_store_pending_pmt"))
				xml.append(elt("payment_blob", m_payment_blob));
			else
				xml.append(elt("receipt_blob", m_receipt_blob));
			// The token XML is appended raw, after the blob element, so it must already be
			// well-formed. It is written for either store opcode.
			xml.append(m_tokens);
		}
		else if (op.equalsIgnoreCase("REQ_delete_pending_pmt") || op.equalsIgnoreCase("REQ_delete_receipts"))
		{
			xml.append(elt("folder_index", m_folder_index));
			xml.append(elt("readwritecap", m_readwritecap));
			// A pending-payment delete names one filename. A receipt delete repeats the filename
			// element once per entry, and writes none when the list is empty.
			if (op.equalsIgnoreCase("REQ_delete_pending_pmt"))
				xml.append(elt("filename", m_filename));
			else
				for (String fname : m_receipt_del_list)
					xml.append(elt("filename", fname));
		}
		else if (op.equalsIgnoreCase("REP_voucher_list"))
			appendList(xml, "voucher_list", "voucher_blob", m_voucher_list);
		else if (op.equalsIgnoreCase("REP_token_list"))
		{
			// the provider base64-decodes each token
			xml.append("<token_list>");
			// getBytes uses the platform default charset, so the Base64 depends on it for
			// non-ASCII token text.
			for (String tok : m_token_list)
				xml.append("<token>" + StringUtils.encodeBase64(tok.getBytes(), false) + "</token>");
			xml.append("</token_list>");
		}
		else if (op.equalsIgnoreCase("REP_payment_list"))
			appendList(xml, "payment_list", "payment_blob", m_payment_list);
		else if (op.equalsIgnoreCase("REP_receipt_list"))
			appendList(xml, "receipt_list", "receipt_blob", m_receipt_list);
		else if (op.equalsIgnoreCase("REP_payment_stored") || op.equalsIgnoreCase("REP_receipt_stored"))
			xml.append(elt("filename", m_filename));
		else if (op.equalsIgnoreCase("REP_receipts_deleted"))
		{
			// The reply form wraps the filenames in receipt_del_list, while the
			// REQ_delete_receipts form writes them directly under vsc_sds.
			xml.append("<receipt_del_list>");
			for (String fname : m_receipt_del_list)
				xml.append(elt("filename", fname));
			xml.append("</receipt_del_list>");
		}
		else if (op.equalsIgnoreCase("REP_payment_deleted"))
		{
			// no data
		}
		else
			Log.error("Improper opcode " + op);
		// The closing tag is written on every path, so an unknown opcode still yields a vsc_sds
		// element holding only the opcode.
		xml.append("</vsc_sds>");

		return xml.toString();
	}
}
