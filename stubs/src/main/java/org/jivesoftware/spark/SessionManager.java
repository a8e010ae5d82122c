/*
 * Stand-in for the Spark XMPP client host (Spark is in no registry): only the members the plugin calls.
 */
package org.jivesoftware.spark;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverItems;

/** The host's session: the disco#items of the server domain, taken at login. */
public class SessionManager
{
    private DiscoverItems m_Items = new DiscoverItems();

    public void discover(XMPPConnection conn) throws XMPPException
    {
        m_Items = ServiceDiscoveryManager.getInstanceFor(conn).discoverItems(conn.getServiceName());
    }

    public DiscoverItems getDiscoveredItems() { return m_Items; }
}
