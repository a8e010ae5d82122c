/*
 * Part of the server stand-in (the wallet's servers can't be had): one Vysper module per wallet
 * service. It hands the IQ child of the service's element and namespace to the service as a dom4j
 * element and sends back the reply child the service builds with the plugin's own message class.
 */
package org.alrinex.stubs.server;

import java.util.List;

import org.apache.vysper.xml.fragment.Renderer;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.core.base.handler.DefaultIQHandler;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.jivesoftware.smack.packet.IQ;

public class ServiceModule extends DefaultModule
{
    /** A wallet service: answers one request child. */
    public interface Service
    {
        /**
         * @param req the request child (opcode first)
         * @param from the requester's JID
         * @return the reply, whose type (RESULT or ERROR) and child are sent; null for no such opcode
         */
        IQ handle(Element req, String from);
    }

    /** A refused request: the service answers with its reply opcode, this code and message. */
    public static class Refusal extends Exception
    {
        final int m_Code;

        public Refusal(int code, String msg)
        {
            super(msg);
            m_Code = code;
        }
    }

    /** The error code for a refusal, 500 for any other failure. */
    public static int code(Exception e)
    {
        return (e instanceof Refusal) ? ((Refusal) e).m_Code : 500;
    }

    /** The error message for a refusal, a plain one (the failure is printed) for any other. */
    public static String message(Exception e)
    {
        if (e instanceof Refusal)
            return e.getMessage();
        e.printStackTrace();
        return "internal error";
    }

    private final String m_Element;
    private final String m_Namespace;
    private final Service m_Service;
    private final Object m_Lock;

    /** lock: held while the service runs, so all services of one state run one at a time */
    public ServiceModule(String element, String namespace, Service service, Object lock)
    {
        m_Element = element;
        m_Namespace = namespace;
        m_Service = service;
        m_Lock = lock;
    }

    @Override
    public String getName()
    {
        return m_Element + " " + m_Namespace;
    }

    @Override
    public String getVersion()
    {
        return "1.0";
    }

    @Override
    protected void addHandlerDictionaries(List<HandlerDictionary> dictionary)
    {
        dictionary.add(new NamespaceHandlerDictionary(m_Namespace, new Handler()));
    }

    private class Handler extends DefaultIQHandler
    {
        @Override
        protected boolean verifyNamespace(Stanza stanza)
        {
            return verifyInnerNamespace(stanza, m_Namespace);
        }

        @Override
        protected boolean verifyInnerElement(Stanza stanza)
        {
            return verifyInnerElementWorker(stanza, m_Element);
        }

        @Override
        protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext ctx, SessionContext session)
        {
            return answer(stanza, ctx, session);
        }

        @Override
        protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext ctx, SessionContext session)
        {
            return answer(stanza, ctx, session);
        }
    }

    private Stanza answer(IQStanza stanza, ServerRuntimeContext ctx, SessionContext session)
    {
        Entity from = stanza.getFrom() != null ? stanza.getFrom() : DefaultIQHandler.extractSenderJID(stanza, session);
        IQ reply = null;
        String op = "?";
        try
        {
            Element req = DocumentHelper.parseText(new Renderer(stanza.getFirstInnerElement()).getComplete())
                    .getRootElement();
            op = req.elementTextTrim("opcode");
            synchronized (m_Lock)
            {
                reply = m_Service.handle(req, from.getFullQualifiedName());
            }
        }
        catch (Exception e)
        {
            System.err.println("Server stand-in: " + m_Element + " request failed: " + e);
            e.printStackTrace();
        }
        if (reply == null)
        {
            System.out.println(from + ": " + op + " -> not served");
            return StanzaBuilder.createIQStanza(ctx.getServerEnitity(), from, IQStanzaType.ERROR, stanza.getID())
                    .startInnerElement("error").addAttribute("type", "cancel")
                    .startInnerElement("feature-not-implemented", "urn:ietf:params:xml:ns:xmpp-stanzas")
                    .endInnerElement().endInnerElement().build();
        }
        StanzaBuilder sb = StanzaBuilder.createIQStanza(ctx.getServerEnitity(), from,
                reply.getType() == IQ.Type.ERROR ? IQStanzaType.ERROR : IQStanzaType.RESULT, stanza.getID());
        try
        {
            Element child = DocumentHelper.parseText(reply.getChildElementXML()).getRootElement();
            System.out.println(from + ": " + op + " -> " + child.elementText("opcode")
                    + (reply.getType() == IQ.Type.ERROR
                    ? " error " + child.elementText("errcode") + " " + child.elementText("errmsg") : ""));
            sb.startInnerElement(child.getName(), child.getNamespaceURI());
            copy(child, sb);
            sb.endInnerElement();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("bad reply " + reply.getChildElementXML(), e);
        }
        return sb.build();
    }

    /** Copies the attributes, text and children of a dom4j element into the open builder element. */
    private static void copy(Element elt, StanzaBuilder sb)
    {
        for (Object attr : elt.attributes())
            sb.addAttribute(((Attribute) attr).getName(), ((Attribute) attr).getValue());
        for (Object obj : elt.content())
        {
            Node node = (Node) obj;
            if (node instanceof Element)
            {
                Element child = (Element) node;
                sb.startInnerElement(child.getName(), child.getNamespaceURI());
                copy(child, sb);
                sb.endInnerElement();
            }
            else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
                sb.addText(node.getText());
        }
    }
}
