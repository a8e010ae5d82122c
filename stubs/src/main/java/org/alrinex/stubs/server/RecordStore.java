/*
 * Part of the server stand-in (the wallet's servers can't be had): the record store (DHT), answering the
 * vsc_dht IQs of the plugin's anonymous record-store connection. A mailbox is keyed by its recipient hash;
 * its secret hash is bound at its owner's first request. One method per opcode; later parts add theirs.
 */
package org.alrinex.stubs.server;

import java.util.Map;

import org.alrinex.spark.DHTMessage;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.IQ;

public class RecordStore implements ServiceModule.Service
{
    public static final String NAMESPACE = "jabber:iq:voucher-safe#vsc-dht";

    private final State m_State;

    public RecordStore(State state)
    {
        m_State = state;
    }

    public IQ handle(Element req, String from)
    {
        String op = req.elementTextTrim("opcode");
        DHTMessage rep = new DHTMessage();
        rep.setType(IQ.Type.RESULT);
        try
        {
            switch (op)
            {
            case "REQ_get_records": rep.setOpcode("REP_records"); getRecords(req, rep); break;
            case "REQ_mark_records": rep.setOpcode("REP_records_marked"); markRecords(req); break;
            case "REQ_store_receipt": rep.setOpcode("REP_receipt_stored"); storeReceipt(req); break;
            default: return null;
            }
        }
        catch (Exception e)
        {
            rep.setType(IQ.Type.ERROR);
            rep.setErrcode(ServiceModule.code(e));
            rep.setErrmsg(ServiceModule.message(e));
        }
        return rep;
    }

    /** The mailbox of a recipient hash, made empty if new. */
    State.Mailbox mailbox(String recipient)
    {
        State.Mailbox box = m_State.m_Mailboxes.get(recipient);
        if (box == null)
        {
            box = new State.Mailbox();
            m_State.m_Mailboxes.put(recipient, box);
        }
        return box;
    }

    /** The owner's mailbox: its secret hash is bound at the first request and checked after that. */
    State.Mailbox ownMailbox(Element req) throws ServiceModule.Refusal
    {
        State.Mailbox box = mailbox(Publisher.need(req, "recipient_hash"));
        String secret = Publisher.need(req, "secret_hash");
        if (box.m_Secret == null)
        {
            box.m_Secret = secret;
            m_State.save();
        }
        else if (!box.m_Secret.equals(secret))
            throw new ServiceModule.Refusal(403, "wrong secret for this mailbox");
        return box;
    }

    private void getRecords(Element req, DHTMessage rep) throws ServiceModule.Refusal
    {
        for (Map.Entry<Integer, String> ent : ownMailbox(req).m_Records.entrySet())
            rep.addRecord(ent.getKey().intValue(), ent.getValue());
    }

    /** Deletes the owner's records named in the mark list. */
    private void markRecords(Element req) throws ServiceModule.Refusal
    {
        State.Mailbox box = ownMailbox(req);
        Element list = req.element("mark_list");
        if (list != null)
            for (Object obj : list.elements("id"))
                try
                {
                    box.m_Records.remove(Integer.valueOf(((Element) obj).getTextTrim()));
                }
                catch (NumberFormatException nfe)
                {
                    throw new ServiceModule.Refusal(400, "bad record id");
                }
        m_State.save();
    }

    /** A payee's receipt for the payer: appended to the payer's mailbox for one token. */
    private void storeReceipt(Element req) throws ServiceModule.Refusal
    {
        String recipient = Publisher.need(req, "recipient_hash");
        String blob = Publisher.need(req, "receipt_blob");
        Payments.spendToken(m_State, req);
        State.Mailbox box = mailbox(recipient);
        box.m_Records.put(Integer.valueOf(box.m_NextId++), blob);
        m_State.save();
    }
}
