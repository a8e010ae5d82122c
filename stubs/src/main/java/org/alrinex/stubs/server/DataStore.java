/*
 * Part of the server stand-in (the wallet's servers can't be had): the secure data store (SDS), answering
 * the vsc_sds IQs of the plugin's anonymous data-store connection. A folder opens with its read cap for
 * reading or its read-write cap for both. One method per opcode; later parts add theirs to the switch.
 */
package org.alrinex.stubs.server;

import java.util.Map;

import org.alrinex.spark.SDSMessage;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.IQ;

public class DataStore implements ServiceModule.Service
{
    public static final String NAMESPACE = "jabber:iq:voucher-safe#vsc-sds";

    private final State m_State;

    public DataStore(State state)
    {
        m_State = state;
    }

    public IQ handle(Element req, String from)
    {
        String op = req.elementTextTrim("opcode");
        SDSMessage rep = new SDSMessage();
        rep.setType(IQ.Type.RESULT);
        try
        {
            switch (op)
            {
            case "REQ_list_vouchers": rep.setOpcode("REP_voucher_list"); listVouchers(req, rep); break;
            case "REQ_list_tokens": rep.setOpcode("REP_token_list"); listTokens(req, rep); break;
            case "REQ_list_pending_pmts": rep.setOpcode("REP_payment_list"); listPayments(req, rep); break;
            case "REQ_list_receipts": rep.setOpcode("REP_receipt_list"); listReceipts(req, rep); break;
            case "REQ_store_pending_pmt": rep.setOpcode("REP_payment_stored"); rep.setFilename(store(req, true)); break;
            case "REQ_store_receipt": rep.setOpcode("REP_receipt_stored"); rep.setFilename(store(req, false)); break;
            case "REQ_delete_pending_pmt": rep.setOpcode("REP_payment_deleted"); deletePayment(req); break;
            case "REQ_delete_receipts": rep.setOpcode("REP_receipts_deleted"); deleteReceipts(req, rep); break;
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

    /** The folder of folder_index if the request's cap opens it (readcap, or readwritecap to write). */
    State.Folder folder(Element req, boolean write) throws ServiceModule.Refusal
    {
        State.Folder folder = m_State.m_Folders.get(Publisher.need(req, "folder_index"));
        String cap = Publisher.need(req, write ? "readwritecap" : "readcap");
        if (folder == null || !(cap.equals(folder.m_RwCap) || (!write && cap.equals(folder.m_RdCap))))
            throw new ServiceModule.Refusal(403, "no such folder, or the cap does not open it");
        return folder;
    }

    private void listVouchers(Element req, SDSMessage rep) throws ServiceModule.Refusal
    {
        for (Map.Entry<String, String> ent : folder(req, false).m_Vouchers.entrySet())
            rep.addVoucherToList(ent.getKey(), ent.getValue());
    }

    private void listTokens(Element req, SDSMessage rep) throws ServiceModule.Refusal
    {
        for (String token : folder(req, false).m_Tokens)
            rep.addTokenToList(token);
    }

    private void listPayments(Element req, SDSMessage rep) throws ServiceModule.Refusal
    {
        for (Map.Entry<String, String> ent : folder(req, false).m_Payments.entrySet())
            rep.addPaymentToList(ent.getKey(), ent.getValue());
    }

    private void listReceipts(Element req, SDSMessage rep) throws ServiceModule.Refusal
    {
        for (Map.Entry<String, String> ent : folder(req, false).m_Receipts.entrySet())
            rep.addReceiptToList(ent.getKey(), ent.getValue());
    }

    /** Stores a pending payment or receipt blob as a new file of the folder, for one token; returns the filename. */
    private String store(Element req, boolean payment) throws ServiceModule.Refusal
    {
        State.Folder folder = folder(req, true);
        String blob = Publisher.need(req, payment ? "payment_blob" : "receipt_blob");
        Payments.spendToken(m_State, req);
        String file = State.newId();
        (payment ? folder.m_Payments : folder.m_Receipts).put(file, blob);
        m_State.save();
        return file;
    }

    private void deletePayment(Element req) throws ServiceModule.Refusal
    {
        if (folder(req, true).m_Payments.remove(Publisher.need(req, "filename")) == null)
            throw new ServiceModule.Refusal(404, "no such pending payment");
        m_State.save();
    }

    /** Deletes the receipts named; the reply lists those deleted. */
    private void deleteReceipts(Element req, SDSMessage rep) throws ServiceModule.Refusal
    {
        State.Folder folder = folder(req, true);
        for (Object obj : req.elements("filename"))
            if (folder.m_Receipts.remove(((Element) obj).getTextTrim()) != null)
                rep.addReceiptToDelList(((Element) obj).getTextTrim());
        m_State.save();
    }
}
