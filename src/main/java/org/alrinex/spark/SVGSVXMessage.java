/*
 * Outgoing system notice in the vsc_ofs message namespace that is both a Smack Message and a
 * PacketExtension, carrying an opcode, a level and a text. Its toXML writes only the vsc_ofs
 * element, and fills in level and text only for the NFY_sys_broadcast opcode.
 */
package org.alrinex.spark;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.spark.util.log.Log;

public final class SVGSVXMessage extends Message implements PacketExtension 
{
	private String		m_Opcode;		// opcode of the command
	private String		m_Level;		// message level 
	private String		m_Text;			// message text
	
	/**
	 * Constructor
	 */
	public SVGSVXMessage()
	{
		m_Text = "";
		m_Level = "";
		m_Opcode = "";
	}
	
	/**
	 * Getters
	 */
	public String getOpcode()		{ return m_Opcode; }
	public String getLevel()		{ return m_Level; }
	public String getText()			{ return m_Text; }
	
	/**
	 * Setters
	 */
	public void setOpcode(		final String		opcode)
	{
		// Null or empty values are ignored, so each field keeps its previous value, which starts
		// as the empty string.
		if ( (opcode != null) && (!opcode.isEmpty()) )
			m_Opcode = (new String(opcode));
	}
	public void setLevel(		final String		level)
	{
		if ( (level != null) && (!level.isEmpty()) )
			m_Level = (new String(level));
	}
	public void setText(		final String		text)
	{
		if ( (text != null) && (!text.isEmpty()) )
			m_Text = (new String(text));
	}
	
	/**
	 * @see	org.jivesoftware.smack.packet.PacketExtension
	 */
	public String getElementName() 
	{
		return "vsc_ofs";
	}

	/**
	 * @see	org.jivesoftware.smack.packet.PacketExtension
	 */
	public String getNamespace() 
	{
		return "jabber:message:silent-vault#vsc-ofs";
	}
	
	/**
	 * @return	the XML block for the Message
	 * @see	org.jivesoftware.smack.packet.PacketExtension
	 */
	@Override
	public String toXML() 
	{
		final int		XMLBlob_Size = (1024 * 2);
		StringBuilder	xml = new StringBuilder(XMLBlob_Size);

		// Field values are appended as-is without escaping, so they must already be valid XML
		// character data.
		xml.append("<"+getElementName()+" xmlns=\""+getNamespace()+"\">");
		xml.append("<opcode>"+m_Opcode+"</opcode>");
		
		// Any other opcode is logged and produces an element holding only the opcode, for example
		// <vsc_ofs xmlns="...">&lt;opcode>X</opcode></vsc_ofs>.
		if ( m_Opcode.equalsIgnoreCase("NFY_sys_broadcast") )
		{
			xml.append("<level>"+m_Level+"</level>");
			xml.append("<text>"+m_Text+"</text>");
		}
		else
			Log.error("Improper Message opcode " + m_Opcode);

		xml.append("</"+getElementName()+">");

		return xml.toString();
	}
}
