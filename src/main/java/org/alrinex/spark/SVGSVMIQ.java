package org.alrinex.spark;

import org.jivesoftware.smack.packet.IQ;

/**
 * SVM (marketplace) IQ to or from the OFS gateway. Only its opcode is kept,
 * which VscState uses to record the last OFS activity.
 */
public final class SVGSVMIQ extends IQ 
{
	private String	m_Opcode;		// opcode of the command
	
	/**
	 * Constructor
	 */
	public SVGSVMIQ()
	{
		m_Opcode = "";
	}
	
	public String getOpcode()		{ return m_Opcode; }

	public void setOpcode(		final String		opcode)
	{
		// Null or empty is ignored, so the opcode stays "" until a real one arrives; the provider
		// treats "" as a missing opcode.
		if ( (opcode != null) && (!opcode.isEmpty()) )
			m_Opcode = opcode;
	}
	
	/**
	 * @return	the XML block for the IQ message
	 * @see	org.jivesoftware.smack.packet.IQ#getChildElementXML()
	 */
	@Override
	public String getChildElementXML() 
	{
		return "<vsc_ofs xmlns=\"jabber:iq:silent-market#vsc-ofs\"><opcode>"
				+ m_Opcode + "</opcode></vsc_ofs>";
	}
}
