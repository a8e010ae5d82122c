/*
 * Part of the server stand-in (the wallet's servers can't be had): the key server (PKS), answering the
 * sys_pks IQs of the plugin's anonymous key-server connection: the publisher's (and exchanges') public
 * keys by ID, and the certificates of active wallets. One method per opcode; later parts add theirs.
 */
package org.alrinex.stubs.server;

import org.alrinex.spark.PKSMessage;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class KeyServer implements ServiceModule.Service
{
    public static final String NAMESPACE = "jabber:iq:voucher-safe#sys-pks";

    private final State m_State;

    public KeyServer(State state)
    {
        m_State = state;
    }

    public IQ handle(Element req, String from)
    {
        String op = req.elementTextTrim("opcode");
        PKSMessage rep = new PKSMessage();
        rep.setType(IQ.Type.RESULT);
        try
        {
            switch (op)
            {
            case "REQ_get_pubkey": rep.setOpcode("REP_pubkey"); getPubkey(req, rep); break;
            case "REQ_get_cert": rep.setOpcode("REP_cert"); getCert(req, rep); break;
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

    private void getPubkey(Element req, PKSMessage rep) throws ServiceModule.Refusal
    {
        String key = m_State.m_Keys.get(Publisher.need(req, "user_id"));
        if (key == null)
            throw new ServiceModule.Refusal(404, "no key for this ID");
        rep.setPublic_key(key);
    }

    /** The certificate of an active wallet; none for new, unknown or closed ones. */
    private void getCert(Element req, PKSMessage rep) throws ServiceModule.Refusal
    {
        State.Wallet wallet = m_State.m_Wallets.get(Publisher.need(req, "user_id"));
        if (wallet == null || !wallet.m_Status.equals("active"))
            throw new ServiceModule.Refusal(404, "no certificate for this wallet");
        rep.setCertificate(StringUtils.encodeBase64(wallet.m_Cert, false));
    }
}
