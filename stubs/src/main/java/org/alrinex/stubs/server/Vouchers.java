/*
 * Part of the server stand-in (the wallet's servers can't be had): the publisher's work on a wallet's
 * own vouchers and tokens: validate, split and merge, expired vouchers (redeem, delete), closing a
 * wallet and the spent-token purge. Publisher dispatches to these; the voucher and token work itself
 * is in Payments. Called with the state's lock held.
 */
package org.alrinex.stubs.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class Vouchers
{
    /** what closing a wallet costs */
    static final int CLOSE_COST = 25;

    private final State m_State;
    private final Payments m_Pay;

    public Vouchers(State state, Payments payments)
    {
        m_State = state;
        m_Pay = payments;
    }

    private static int generation(List<XMLVoucher> vouchers)
    {
        int gen = 0;
        for (XMLVoucher voucher : vouchers)
            gen = Math.max(gen, voucher.getGeneration());
        return gen + 1;
    }

    /**
     * REQ_revalidate: validate (one voucher, 4 tokens) gives a fresh voucher of the same value, merge
     * (several, 12 tokens) one voucher for the sum, split (one, 12 tokens) one voucher per output value
     * and one for the rest. The new vouchers go into the folder and back to the wallet, encrypted.
     */
    void revalidate(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        m_Pay.checkPublisher(req);
        Payments.Request vr = m_Pay.activeRequest(req.element("voucherRequest"));
        List<XMLVoucher> inputs = m_Pay.inputs(vr, false);
        XMLVoucher first = inputs.get(0);
        long sum = Payments.total(inputs);
        List<Long> outputs = new ArrayList<Long>();
        int cost = 12;
        if (vr.m_Action.equals("validate") && inputs.size() == 1 && vr.m_Outputs.isEmpty())
        {
            cost = 4;
            outputs.add(Long.valueOf(sum));
        }
        else if (vr.m_Action.equals("merge") && inputs.size() > 1
                && (vr.m_Outputs.isEmpty() || (vr.m_Outputs.size() == 1 && vr.m_Outputs.get(0).longValue() == sum)))
            outputs.add(Long.valueOf(sum));
        else if (vr.m_Action.equals("split") && inputs.size() == 1 && !vr.m_Outputs.isEmpty()
                && vr.m_OutUnits.equals(first.getUnits()))
        {
            long rest = sum;
            for (Long out : vr.m_Outputs)
            {
                if (out.longValue() <= 0)
                    throw new ServiceModule.Refusal(400, "a split value must be more than 0");
                rest -= out.longValue();
                outputs.add(out);
            }
            if (rest < 0)
                throw new ServiceModule.Refusal(400, "the split values are more than the voucher's value");
            if (rest > 0)
                outputs.add(Long.valueOf(rest));
        }
        else
            throw new ServiceModule.Refusal(400, "bad " + vr.m_Action + " request: " + inputs.size() + " vouchers, "
                    + vr.m_Outputs.size() + " values");
        List<XMLToken> tokens = m_Pay.checkTokens(vr, cost);
        m_Pay.spendInputs(vr);
        m_Pay.spendTokens(vr, tokens);
        StringBuilder list = new StringBuilder("<validation><voucherList>");
        int gen = generation(inputs);
        for (Long out : outputs)
        {
            String voucher = m_Pay.mintVoucher(out.longValue() / 10000.0, first.getUnits(), first.getAsset(), gen);
            String file = m_Pay.storeVoucher(vr.m_Wallet, voucher);
            list.append("<voucher filename=\"" + file + "\">" + voucher.substring("<voucher>".length()));
        }
        list.append("</voucherList></validation>");
        rep.setValidation(EncodingUtils.makeBase64PubkeyEncStr(list.toString(), Payments.key(vr.m_Wallet)));
    }

    /** The one input voucher of an expired-voucher request (which may have expired). */
    private XMLVoucher expiredInput(Payments.Request vr) throws ServiceModule.Refusal
    {
        List<XMLVoucher> inputs = m_Pay.inputs(vr, true);
        if (inputs.size() != 1)
            throw new ServiceModule.Refusal(400, "one voucher at a time");
        return inputs.get(0);
    }

    /** The redeem request ExpiredPane sends: an expired voucher is replaced by a current one of its value. */
    void redeemVoucher(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        m_Pay.checkPublisher(req);
        Payments.Request vr = m_Pay.activeRequest(req.element("voucherRequest"));
        XMLVoucher voucher = expiredInput(vr);
        if (!voucher.isExpired())
            throw new ServiceModule.Refusal(403, "voucher " + voucher.getSerialNumber() + " has not expired");
        m_Pay.spendInputs(vr);
        m_Pay.storeVoucher(vr.m_Wallet, m_Pay.mintVoucher(voucher.getQuantity(), voucher.getUnits(),
                voucher.getAsset(), voucher.getGeneration() + 1));
    }

    /** The delete request ExpiredPane sends: the voucher file is deleted. */
    void deleteVoucher(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        m_Pay.checkPublisher(req);
        Payments.Request vr = m_Pay.activeRequest(req.element("voucherRequest"));
        expiredInput(vr);
        m_Pay.spendInputs(vr);
        m_State.save();
    }

    /**
     * REQ_close_safe: the merge request and the closure block, both signed by the closing wallet. The
     * merged value and the tokens beyond the 25 the closure costs go to the successor wallet named in
     * the block (a folder and cap of its own); without a successor there must be neither. The wallet
     * is then closed: its certificate is revoked and payments to it are refused.
     */
    void closeSafe(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        m_Pay.checkPublisher(req);
        Payments.Request vr = m_Pay.activeRequest(req.element("voucherRequest"));
        String blk = m_Pay.decrypt(Publisher.need(req, "closure_block"), "closure block");
        if (!Payments.verify("<closure_block>" + blk + "</closure_block>", Publisher.need(req, "signature"),
                Payments.key(vr.m_Wallet)))
            throw new ServiceModule.Refusal(403, "closure block signature does not verify");
        Element cb = EncodingUtils.buildElement("<closure_block>" + blk + "</closure_block>");
        if (cb == null || cb.element("voucherRequest") == null
                || !vr.m_Details.equals(cb.element("voucherRequest").elementTextTrim("details")))
            throw new ServiceModule.Refusal(400, "the closure block does not hold this voucher request");
        List<XMLVoucher> inputs = vr.m_Inputs.isEmpty() ? new ArrayList<XMLVoucher>() : m_Pay.inputs(vr, false);
        long sum = Payments.total(inputs);
        if (!vr.m_Outputs.isEmpty() && (vr.m_Outputs.size() != 1 || vr.m_Outputs.get(0).longValue() != sum))
            throw new ServiceModule.Refusal(400, "the value to transfer is not the vouchers' value");
        List<String> tokens = new ArrayList<String>();
        for (String token : vr.m_Folder.m_Tokens)
            if (!m_State.m_SpentTokens.contains(Payments.text(token, "serial")))
                tokens.add(token);
        int surplus = tokens.size() - CLOSE_COST;
        String newVS = cb.elementTextTrim("new_VS");
        State.Wallet successor = null;
        if (newVS != null && !newVS.isEmpty())
        {
            successor = m_Pay.activeWallet(newVS, "successor");
            State.Folder folder = m_State.m_Folders.get(successor.m_VoucherFolder);
            if (!successor.m_VoucherFolder.equals(cb.elementTextTrim("new_VS_index"))
                    || !folder.m_RwCap.equals(cb.elementTextTrim("newVS_rwcap")))
                throw new ServiceModule.Refusal(403, "the successor's folder or cap is wrong");
            if (successor == vr.m_Wallet)
                throw new ServiceModule.Refusal(400, "a wallet can't be its own successor");
        }
        else if (sum > 0 || surplus > 0)
            throw new ServiceModule.Refusal(400, "a successor wallet must take the vouchers' value and surplus tokens");

        m_Pay.spendInputs(vr);
        if (sum > 0)
            m_Pay.storeVoucher(successor, m_Pay.mintVoucher(sum / 10000.0, inputs.get(0).getUnits(),
                    inputs.get(0).getAsset(), 0));
        for (int i = 0; i < tokens.size(); i++)
            if (i < CLOSE_COST)
                m_State.m_SpentTokens.add(Payments.text(tokens.get(i), "serial"));
            else
                m_State.m_Folders.get(successor.m_VoucherFolder).m_Tokens.add(tokens.get(i));
        vr.m_Folder.m_Tokens.clear();
        vr.m_Wallet.m_Status = "closed";
        m_State.save();
    }

    /**
     * REQ_delete_spent_tokens: the wallet's signed list of tokens it has spent. Those the stand-in knows
     * as spent leave the wallet's folder and are listed back, signed by the publisher, encrypted to the
     * wallet.
     */
    void deleteSpentTokens(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        m_Pay.checkPublisher(req);
        String plain = m_Pay.decrypt(Publisher.need(req, "purgeDetails"), "purge details");
        Element det = EncodingUtils.buildElement(plain);
        int sigAt = plain.lastIndexOf("<signature");
        if (det == null || sigAt < 0 || det.element("spentTokens") == null)
            throw new ServiceModule.Refusal(400, "purge details do not parse");
        State.Wallet wallet = m_State.m_Wallets.get(Publisher.need(det, "vs_number"));
        if (wallet == null || wallet.m_Cert == null
                || !Payments.verify(plain.substring(0, sigAt), Publisher.need(det, "signature"), Payments.key(wallet)))
            throw new ServiceModule.Refusal(403, "purge details signature does not verify");
        State.Folder folder = m_State.m_Folders.get(wallet.m_VoucherFolder);
        if (!wallet.m_VoucherFolder.equals(Publisher.need(det, "sdshash"))
                || !folder.m_RwCap.equals(Publisher.need(det, "cap")))
            throw new ServiceModule.Refusal(403, "the cap does not open the wallet's voucher folder");
        StringBuilder purged = new StringBuilder();
        for (Object obj : det.element("spentTokens").elements("token"))
        {
            XMLToken token;
            try
            {
                token = XMLToken.getTokenRep((Element) obj, true);
            }
            catch (DocumentException de)
            {
                continue;
            }
            if (!m_State.m_SpentTokens.contains(token.getSerialNumber()))
                continue;
            for (Iterator<String> it = folder.m_Tokens.iterator(); it.hasNext(); )
                if (Payments.text(it.next(), "serial").equals(token.getSerialNumber()))
                    it.remove();
            purged.append(token.toXML());
        }
        m_State.save();
        rep.setPurged(EncodingUtils.makeBase64PubkeyEncStr(
                "<purged>" + purged + "<signature>" + m_Pay.sign(purged.toString()) + "</signature></purged>",
                Payments.key(wallet)));
    }
}
