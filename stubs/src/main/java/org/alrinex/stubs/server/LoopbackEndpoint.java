/*
 * Part of the server stand-in (the wallet's servers can't be had): an XMPP endpoint like Vysper's
 * TCPEndpoint, bound to 127.0.0.1 only.
 */
package org.alrinex.stubs.server;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;

public class LoopbackEndpoint implements Endpoint
{
    private final int m_Port;
    private ServerRuntimeContext m_Context;
    private NioSocketAcceptor m_Acceptor;

    public LoopbackEndpoint(int port)
    {
        m_Port = port;
    }

    public void setServerRuntimeContext(ServerRuntimeContext context)
    {
        m_Context = context;
    }

    public void start() throws IOException
    {
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
        chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
        acceptor.setFilterChainBuilder(chain);
        XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
        handler.setServerRuntimeContext(m_Context);
        acceptor.setHandler(handler);
        acceptor.setReuseAddress(true);
        // Vysper's TCPEndpoint listens on the port on every interface; this one accepts only local
        // connections, so clients elsewhere on the network cannot connect.
        acceptor.bind(new InetSocketAddress("127.0.0.1", m_Port));
        m_Acceptor = acceptor;
    }

    public void stop()
    {
        if (m_Acceptor != null)
            m_Acceptor.dispose();
    }
}
