package org.alrinex.spark;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.spark.util.log.Log;

/**
 * <p>The <code>SVMListener</code> receives the SVM (marketplace) messages
 * that the WalletClient's SVM message filter passes on: message type packets
 * with a <code>vsc_ofs</code> extension in the silent-market namespace.
 * </p><p>
 * No market message is handled by this client yet, so each one is logged.
 * </p>
 */
public final class SVMListener implements PacketListener
{
	private WalletClient	m_Plugin;	// Wallet Plugin

	/**
	 * Constructor
	 * 
	 * @param	plugin	the top-level WalletClient plugin created by Spark
	 */
	public SVMListener(final WalletClient		plugin)
	{
		m_Plugin = plugin;
	}

	/**
	 * implements org.jivesoftware.smack.PacketListener::processPacket().
	 * 
	 * @param	packet	SVM message received from the OFS gateway
	 */
	public void processPacket(final Packet		packet)
	{
		// Every SVM message is only logged, at debug level, with its full XML. Nothing is sent
		// back from here.
		Log.debug("Unhandled SVM message, " + packet.toXML());
	}
}
