package org.alrinex.spark;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;

/**
 * Generic unit of data into or out of a Jabber server
 */
public final class SVGSVXIQ extends IQ 
{
	private String	m_Opcode;		// opcode of the command
	private int		m_ErrCode;		// error code, if type is ERROR
	private String	m_ErrMsg;		// error message, if type is ERROR
	private String	m_SVXId;		// AlriNex#exchange ID
	private String	m_MsgBlob;		// outgoing blob
	private String	m_RepBlob;		// incoming reply blocks
	
	/**
	 * Constructor
	 */
	public SVGSVXIQ()
	{
		// Strings start empty so the XML never contains "null". m_ErrCode defaults to 0.
		m_MsgBlob = "";
		m_RepBlob = "";
		m_SVXId = "";
		m_ErrMsg = "";
		m_Opcode = "";
	}
	
	/**
	 * Getters
	 */
	public String getOpcode()		{ return m_Opcode; }
	public int getErrCode()			{ return m_ErrCode; }
	public String getErrMsg()		{ return m_ErrMsg; }
	public String getSVXId()		{ return m_SVXId; }
	public String getMsgBlob()		
	{ 
		return m_MsgBlob; 
	}
	public String getRepBlob()			
	{ 
		return m_RepBlob; 
	}
	
	/**
	 * Setters
	 */
	public void setOpcode(		final String		opcode)
	{
		// A null or empty value is ignored, so a set opcode cannot be cleared. setErrMsg alone
		// accepts an empty string.
		if ( (opcode != null) && (!opcode.isEmpty()) )
			m_Opcode = (new String(opcode));
	}
	public void setErrCode(		final int		ecode)
	{
		m_ErrCode = ecode;
	}
	public void setErrMsg(		final String		emsg)
	{
		if ( emsg != null )
			m_ErrMsg = new String(emsg);
	}
	public void setSVXId(		final String		svxId)
	{
		if ( (svxId != null) && (!svxId.isEmpty()) )
			m_SVXId = (new String(svxId));
	}
	public void setMsgBlob(			  String		cBlock)
	{
		if ( (cBlock != null) && (!cBlock.isEmpty()) )
			m_MsgBlob = (new String(cBlock));
	}
	public void setRepBlob(			  String		sBlock)
	{
		if ( (sBlock	 != null) && (!sBlock.isEmpty()) )
			m_RepBlob = (new String(sBlock));
	}
	
	/**
	 * @return	the XML block for the IQ message
	 * @see	org.jivesoftware.smack.packet.PacketExtension
	 * @see	org.jivesoftware.smack.packet.IQ#getChildElementXML()
	 */
	@Override
	public String getChildElementXML() 
	{
		// This is only the starting capacity. The builder grows for larger blobs.
		final int		XMLBLob_Size = (1024 * 10);
		StringBuilder	xml = new StringBuilder(XMLBLob_Size);

		xml.append("<vsc_ofs xmlns=\"jabber:iq:silent-vault#vsc-ofs\">");
		xml.append("<opcode>"+m_Opcode+"</opcode>");
		// An ERROR IQ carries only opcode, errcode and errmsg. The exchange ID and blob are
		// dropped.
		if ( getType() == IQ.Type.ERROR )
		{
			xml.append("<errcode>"+m_ErrCode+"</errcode>");
			xml.append("<errmsg>"+m_ErrMsg+"</errmsg>");
			xml.append("</vsc_ofs>");
			return 	xml.toString();
		}
			
		// Only REQ_svx_message gets a body. Other opcodes are logged and sent with just <opcode>.
		if ( m_Opcode.equalsIgnoreCase("REQ_svx_message") )
		{
			xml.append("<sv_exchange>"+m_SVXId+"</sv_exchange>");
			xml.append("<msg_blob>"+m_MsgBlob+"</msg_blob>");
		}
		else
			Log.error("Unsupported outgoing OFS opcode, " + m_Opcode);
		xml.append("</vsc_ofs>");

		return xml.toString();
	}
}
