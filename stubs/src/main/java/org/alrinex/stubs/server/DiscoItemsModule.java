/*
 * Part of the server stand-in (the wallet's servers can't be had): answers disco#items of the server
 * domain with the wallet components the plugin looks for by name.
 */
package org.alrinex.stubs.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.modules.DefaultDiscoAwareModule;
import org.apache.vysper.xmpp.modules.servicediscovery.management.InfoRequest;
import org.apache.vysper.xmpp.modules.servicediscovery.management.Item;
import org.apache.vysper.xmpp.modules.servicediscovery.management.ItemRequestListener;

public class DiscoItemsModule extends DefaultDiscoAwareModule implements ItemRequestListener
{
    private final Entity m_Domain;
    private final List<Item> m_Items = new ArrayList<Item>();

    public DiscoItemsModule(String domain)
    {
        m_Domain = EntityImpl.parseUnchecked(domain);
    }

    /** Lists a component under its exact name. */
    public void addItem(String jid, String name)
    {
        m_Items.add(new Item(EntityImpl.parseUnchecked(jid), name));
    }

    @Override
    public String getName()
    {
        return "wallet components";
    }

    @Override
    public String getVersion()
    {
        return "1.0";
    }

    @Override
    protected void addItemRequestListeners(List<ItemRequestListener> listeners)
    {
        listeners.add(this);
    }

    public List<Item> getItemsFor(InfoRequest request)
    {
        if (request.getNode() != null || request.getTo() == null || !m_Domain.equals(request.getTo()))
            return null;
        return m_Items;
    }
}
