/*
 * Part of the server stand-in (the wallet's servers can't be had): the publisher's voucher and token
 * work. It mints vouchers and tokens signed by the publisher key, checks and spends them, reads the
 * plugin's signed voucher requests, holds payments until pickup and writes the records of the record
 * store. The payment opcodes (send, pickup, reclaim, token purchase) are here; Publisher dispatches to
 * them. Called with the state's lock held.
 */
package org.alrinex.stubs.server;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

public class Payments
{
    static final long DAY = 86400000L;
    /** pickup time of a payment from the issuer */
    static final long ISSUER_TTL = 30 * DAY;

    /** A payment held for its payee until pickup, keyed by the serial of the payee's voucher. */
    static class Pending implements Serializable
    {
        private static final long serialVersionUID = 1L;
        String m_Serial;
        String m_Payer;
        String m_Payee;
        /** the voucher minted for the payee (XMLVoucher format) */
        String m_Voucher;
        /** the payer's baggage, encrypted to the payee, or "" */
        String m_Baggage = "";
        /** pickup deadline, ms since the epoch */
        long m_TTL;
        /** "open", "picked" or "reverted" */
        String m_Status = "open";
    }

    /** A voucher request of the plugin (VoucherRequest), decrypted, its signature checked. */
    static class Request
    {
        String m_Action;
        State.Wallet m_Wallet;
        String m_FolderIndex;
        State.Folder m_Folder;
        /** filename to voucher element */
        LinkedHashMap<String, Element> m_Inputs = new LinkedHashMap<String, Element>();
        /** output values, q4 */
        ArrayList<Long> m_Outputs = new ArrayList<Long>();
        String m_OutUnits = "";
        String m_PayerVS;
        List<?> m_Tokens;
        /** the encrypted details, as sent */
        String m_Details;
    }

    private final State m_State;
    private final String m_Id;
    /** asset to { token value, token units } */
    private final LinkedHashMap<String, String[]> m_TokenValues = new LinkedHashMap<String, String[]>();

    /**
     * @param id the publisher's ID
     * @param networkConf the network configuration, for the token value of each asset
     */
    public Payments(State state, String id, String networkConf)
    {
        m_State = state;
        m_Id = id;
        Element tv = EncodingUtils.buildElement(networkConf).element("TokenValues");
        for (Object obj : tv.elements())
            m_TokenValues.put(((Element) obj).getName(), ((Element) obj).getTextTrim().split(":"));
    }

    double tokenValue(String asset)
    {
        String[] tv = m_TokenValues.get(asset);
        return tv == null ? 0 : Double.parseDouble(tv[0]);
    }

    String tokenUnits(String asset)
    {
        String[] tv = m_TokenValues.get(asset);
        return tv == null ? "" : tv[1];
    }

    /** A quantity in ten-thousandths, the precision of vouchers and tokens. */
    static long q4(double qty)
    {
        return Math.round(qty * 10000);
    }

    /** A q4 quantity with 4 decimals, as the plugin writes and signs quantities. */
    static String fmt(long q4)
    {
        return String.format(Locale.US, "%d.%04d", q4 / 10000, q4 % 10000);
    }

    /** The text between the first <tag> and the next </tag>, or "". */
    static String text(String xml, String tag)
    {
        int start = xml.indexOf("<" + tag + ">");
        int end = xml.indexOf("</" + tag + ">", start);
        return (start < 0 || end < 0) ? "" : xml.substring(start + tag.length() + 2, end);
    }

    private String serial()
    {
        return Long.toString(m_State.m_NextSerial++);
    }

    /** SHA1withRSA signature by the publisher key, b64. */
    String sign(String text)
    {
        try
        {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(m_State.m_PublisherKeys.getPrivate());
            sig.update(text.getBytes());
            return StringUtils.encodeBase64(sig.sign(), false);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static boolean verify(String text, String b64Sig, PublicKey key)
    {
        try
        {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(text.getBytes());
            return sig.verify(StringUtils.decodeBase64(b64Sig));
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** The public key of a wallet's certificate. */
    static PublicKey key(State.Wallet wallet)
    {
        return EncodingUtils.getCertFromBase64Str(StringUtils.encodeBase64(wallet.m_Cert, false)).getPublicKey();
    }

    private PrivateKey privateKey()
    {
        return m_State.m_PublisherKeys.getPrivate();
    }

    /** Decrypts a blob encrypted to the publisher key, else a 400 refusal. */
    String decrypt(String blob, String what) throws ServiceModule.Refusal
    {
        String plain = EncodingUtils.getStrFromBase64PubkeyEnc(blob, privateKey());
        if (plain == null)
            throw new ServiceModule.Refusal(400, what + " does not decrypt with the publisher key");
        return plain;
    }

    void checkPublisher(Element req) throws ServiceModule.Refusal
    {
        if (!m_Id.equalsIgnoreCase(Publisher.need(req, "voucher_publisher")))
            throw new ServiceModule.Refusal(404, "unknown voucher publisher");
    }

    /** An active wallet, else a 404 refusal. */
    State.Wallet activeWallet(String vs, String what) throws ServiceModule.Refusal
    {
        State.Wallet wallet = m_State.m_Wallets.get(vs);
        if (wallet == null || !wallet.m_Status.equals("active"))
            throw new ServiceModule.Refusal(404, "no active wallet " + vs + " (" + what + ")");
        return wallet;
    }

    // ---- vouchers and tokens

    /** A new voucher signed by the publisher (XMLVoucher format, no filename); it expires after the lifetime. */
    String mintVoucher(double qty, String units, String asset, int generation)
    {
        String details = "<details><quantity>" + fmt(q4(qty)) + "</quantity><units>" + units.toUpperCase(Locale.US)
                + "</units><asset>" + asset.toUpperCase(Locale.US) + "</asset><issuer>" + asset.toUpperCase(Locale.US)
                + "</issuer><serial>" + serial() + "</serial><expiration>"
                + (System.currentTimeMillis() + m_State.m_VoucherLifetime)
                + "</expiration><generation>" + generation + "</generation></details>";
        return "<voucher>" + details + "<signature>" + sign(details) + "</signature></voucher>";
    }

    /** Writes a voucher into the wallet's voucher folder, encrypted to the wallet; returns its filename. */
    String storeVoucher(State.Wallet wallet, String voucher)
    {
        String file = State.newId();
        m_State.m_Folders.get(wallet.m_VoucherFolder).m_Vouchers.put(file,
                EncodingUtils.makeBase64PubkeyEncStr(voucher, key(wallet)));
        m_State.m_Live.put(text(voucher, "serial"), new String[] { wallet.m_VoucherFolder, file });
        m_State.save();
        return file;
    }

    /** Writes n new tokens of the asset into the wallet's voucher folder. */
    void mintTokens(State.Wallet wallet, int n, String asset)
    {
        State.Folder folder = m_State.m_Folders.get(wallet.m_VoucherFolder);
        for (int i = 0; i < n; i++)
        {
            String details = "<details><quantity>" + fmt(q4(tokenValue(asset))) + "</quantity><units>"
                    + tokenUnits(asset) + "</units><asset>" + asset + "</asset><issuer>" + asset
                    + "</issuer><serial>T" + serial() + "</serial></details>";
            folder.m_Tokens.add("<token>" + details + "<signature>" + sign(details) + "</signature></token>");
        }
        m_State.save();
    }

    /** Parses a token and checks it: signed by the publisher and not spent, else a 402 refusal. */
    static XMLToken checkToken(State state, Element elt) throws ServiceModule.Refusal
    {
        XMLToken token;
        try
        {
            token = XMLToken.getTokenRep(elt, true);
        }
        catch (DocumentException de)
        {
            throw new ServiceModule.Refusal(402, "token does not parse");
        }
        if (!token.validateSig(state.m_PublisherKeys.getPublic()))
            throw new ServiceModule.Refusal(402, "unknown token " + token.getSerialNumber());
        if (state.m_SpentTokens.contains(token.getSerialNumber()))
            throw new ServiceModule.Refusal(402, "token " + token.getSerialNumber() + " is spent");
        return token;
    }

    /**
     * The data store's and record store's charge: the request's one token is checked and marked spent
     * (it stays listed in its folder until REQ_delete_spent_tokens). 402 if missing, unknown or spent.
     */
    static void spendToken(State state, Element req) throws ServiceModule.Refusal
    {
        Element elt = req.element("token");
        if (elt == null)
            throw new ServiceModule.Refusal(402, "a token must be paid");
        state.m_SpentTokens.add(checkToken(state, elt).getSerialNumber());
    }

    /** Checks the request's tokens (at least min of them, no repeats); 402 otherwise. */
    List<XMLToken> checkTokens(Request req, int min) throws ServiceModule.Refusal
    {
        List<XMLToken> tokens = new ArrayList<XMLToken>();
        HashSet<String> serials = new HashSet<String>();
        for (Object obj : req.m_Tokens)
        {
            XMLToken token = checkToken(m_State, (Element) obj);
            if (!serials.add(token.getSerialNumber()))
                throw new ServiceModule.Refusal(402, "token " + token.getSerialNumber() + " is paid twice");
            tokens.add(token);
        }
        if (tokens.size() < min)
            throw new ServiceModule.Refusal(402, min + " tokens must be paid, not " + tokens.size());
        return tokens;
    }

    /** Marks the tokens spent and takes them out of the requester's folder (its plugin drops them too). */
    void spendTokens(Request req, List<XMLToken> tokens)
    {
        for (XMLToken token : tokens)
        {
            m_State.m_SpentTokens.add(token.getSerialNumber());
            for (Iterator<String> it = req.m_Folder.m_Tokens.iterator(); it.hasNext(); )
                if (text(it.next(), "serial").equals(token.getSerialNumber()))
                    it.remove();
        }
    }

    /**
     * Decrypts and checks a voucher request: signed by the wallet of its vs_number, whose voucher folder
     * and read-write cap it names. 400 if it is malformed, 403 if the signature, wallet or cap is wrong.
     */
    Request request(Element vr) throws ServiceModule.Refusal
    {
        if (vr == null)
            throw new ServiceModule.Refusal(400, "missing voucherRequest");
        Request req = new Request();
        req.m_Action = Publisher.need(vr, "action");
        req.m_Details = Publisher.need(vr, "details");
        String plain = decrypt(req.m_Details, "voucher request");
        Element det = EncodingUtils.buildElement("<details>" + plain + "</details>");
        int sigAt = plain.lastIndexOf("<signature");
        if (det == null || sigAt < 0)
            throw new ServiceModule.Refusal(400, "voucher request details do not parse");
        req.m_Wallet = m_State.m_Wallets.get(Publisher.need(det, "vs_number"));
        if (req.m_Wallet == null || req.m_Wallet.m_Cert == null
                || !verify(plain.substring(0, sigAt), Publisher.need(det, "signature"), key(req.m_Wallet)))
            throw new ServiceModule.Refusal(403, "voucher request signature does not verify");
        req.m_FolderIndex = Publisher.need(det, "sdshash");
        req.m_Folder = m_State.m_Folders.get(req.m_FolderIndex);
        if (!req.m_FolderIndex.equals(req.m_Wallet.m_VoucherFolder)
                || !req.m_Folder.m_RwCap.equals(Publisher.need(det, "cap")))
            throw new ServiceModule.Refusal(403, "the cap does not open the wallet's voucher folder");
        if (det.element("input") != null)
            for (Object obj : det.element("input").elements("voucher"))
                req.m_Inputs.put(((Element) obj).attributeValue("filename"), (Element) obj);
        if (det.element("output") != null)
            for (Object obj : det.element("output").elements("value"))
            {
                Element val = (Element) obj;
                req.m_OutUnits = val.attributeValue("units", "");
                try
                {
                    req.m_Outputs.add(Long.valueOf(q4(Double.parseDouble(val.getTextTrim()))));
                }
                catch (NumberFormatException nfe)
                {
                    throw new ServiceModule.Refusal(400, "bad output value " + val.getText());
                }
            }
        req.m_PayerVS = det.elementTextTrim("payer_vs");
        Element pay = vr.element("payment");
        req.m_Tokens = pay == null ? new ArrayList<Object>() : pay.elements("token");
        return req;
    }

    /** A request of an active wallet. */
    Request activeRequest(Element vr) throws ServiceModule.Refusal
    {
        Request req = request(vr);
        if (!req.m_Wallet.m_Status.equals("active"))
            throw new ServiceModule.Refusal(403, "wallet " + req.m_Wallet.m_VS + " is closed");
        return req;
    }

    /**
     * Checks the input vouchers: signed by the publisher, in the requester's folder under these
     * filenames, of one asset, units and issuer, and unexpired unless expired ones are wanted.
     */
    List<XMLVoucher> inputs(Request req, boolean expired) throws ServiceModule.Refusal
    {
        List<XMLVoucher> vouchers = new ArrayList<XMLVoucher>();
        for (Map.Entry<String, Element> ent : req.m_Inputs.entrySet())
        {
            XMLVoucher voucher;
            try
            {
                voucher = XMLVoucher.getVoucherRep(ent.getValue());
            }
            catch (DocumentException de)
            {
                throw new ServiceModule.Refusal(400, "input voucher does not parse");
            }
            String[] live = m_State.m_Live.get(voucher.getSerialNumber());
            if (!voucher.validateSig(m_State.m_PublisherKeys.getPublic()) || live == null
                    || !live[0].equals(req.m_FolderIndex) || !live[1].equals(ent.getKey()))
                throw new ServiceModule.Refusal(404, "voucher " + voucher.getSerialNumber() + " is not in the wallet");
            if (!expired && voucher.isExpired())
                throw new ServiceModule.Refusal(410, "voucher " + voucher.getSerialNumber() + " has expired");
            if (!vouchers.isEmpty() && !(vouchers.get(0).getAsset().equals(voucher.getAsset())
                    && vouchers.get(0).getUnits().equals(voucher.getUnits())
                    && vouchers.get(0).getIssuer().equals(voucher.getIssuer())))
                throw new ServiceModule.Refusal(400, "the vouchers are not all of one asset, units and issuer");
            vouchers.add(voucher);
        }
        if (vouchers.isEmpty())
            throw new ServiceModule.Refusal(400, "no input voucher");
        return vouchers;
    }

    static long total(List<XMLVoucher> vouchers)
    {
        long sum = 0;
        for (XMLVoucher voucher : vouchers)
            sum += q4(voucher.getQuantity());
        return sum;
    }

    /** Deletes the input vouchers from the requester's folder. */
    void spendInputs(Request req)
    {
        for (String file : req.m_Inputs.keySet())
            req.m_Folder.m_Vouchers.remove(file);
        for (Iterator<String[]> it = m_State.m_Live.values().iterator(); it.hasNext(); )
        {
            String[] live = it.next();
            if (live[0].equals(req.m_FolderIndex) && req.m_Inputs.containsKey(live[1]))
                it.remove();
        }
    }

    // ---- payments and records

    /** b64 SHA-1 of a wallet ID: its record store mailbox. */
    static String recipientHash(String vs)
    {
        try
        {
            return StringUtils.encodeBase64(MessageDigest.getInstance("SHA-1").digest(vs.getBytes()), false);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Appends a record, encrypted to the wallet, to its record store mailbox. */
    void record(State.Wallet wallet, String plain)
    {
        State.Mailbox box = new RecordStore(m_State).mailbox(recipientHash(wallet.m_VS));
        box.m_Records.put(Integer.valueOf(box.m_NextId++), EncodingUtils.makeBase64PubkeyEncStr(plain, key(wallet)));
        m_State.save();
    }

    /**
     * Holds a payment of a minted voucher to an active payee and writes the payee's pending-payment
     * record. ttl: the time to pick it up (ms), capped by the pickup limit.
     */
    Pending pay(String payer, State.Wallet payee, String voucher, long ttl, String baggage) throws ServiceModule.Refusal
    {
        if (!payee.m_Status.equals("active"))
            throw new ServiceModule.Refusal(404, "wallet " + payee.m_VS + " is closed");
        Pending pmt = new Pending();
        pmt.m_Serial = text(voucher, "serial");
        pmt.m_Payer = payer;
        pmt.m_Payee = payee.m_VS;
        pmt.m_Voucher = voucher;
        pmt.m_Baggage = baggage == null ? "" : baggage;
        if (m_State.m_PickupLimit > 0)
            ttl = Math.min(ttl, m_State.m_PickupLimit);
        pmt.m_TTL = System.currentTimeMillis() + ttl;
        m_State.m_Pending.put(pmt.m_Serial, pmt);
        String rec = "<payment><payer_VS>" + payer + "</payer_VS><ttl>" + pmt.m_TTL + "</ttl>" + voucher
                + "<baggage_fields>" + pmt.m_Baggage + "</baggage_fields>";
        record(payee, rec + "<signature>" + sign(rec) + "</signature></payment>");
        return pmt;
    }

    /**
     * A payment from the asset's issuer of a new voucher: how a wallet gets its first vouchers. Each
     * asset's vouchers and tokens are issued under the asset code ("GAU"); the payer is that code in lower
     * case at the publisher's domain, which the plugin takes for a payment from the issuer.
     */
    Pending issuerPayment(String payee, double qty, String asset) throws ServiceModule.Refusal
    {
        State.Wallet wallet = activeWallet(payee, "payee");
        if (tokenValue(asset) == 0 || qty <= 0)
            throw new ServiceModule.Refusal(400, "no such asset or amount");
        return pay(asset.toLowerCase(Locale.US) + m_Id.substring(m_Id.indexOf('@')), wallet,
                mintVoucher(qty, tokenUnits(asset), asset, 0), ISSUER_TTL, "");
    }

    /** The open, unexpired payments to a wallet. */
    List<Pending> pendingFor(String payee)
    {
        List<Pending> list = new ArrayList<Pending>();
        for (Pending pmt : m_State.m_Pending.values())
            if (pmt.m_Payee.equals(payee) && pmt.m_Status.equals("open") && pmt.m_TTL > System.currentTimeMillis())
                list.add(pmt);
        return list;
    }

    /** Picks up a payment on the server's side: a fresh voucher of its value into the wallet; returns it. */
    String collect(Pending pmt, State.Wallet into)
    {
        pmt.m_Status = "picked";
        String voucher = revalidated(pmt.m_Voucher);
        storeVoucher(into, voucher);
        return voucher;
    }

    /** A new voucher of the same value, asset and units as a voucher, one generation on. */
    String revalidated(String voucher)
    {
        return mintVoucher(Double.parseDouble(text(voucher, "quantity")), text(voucher, "units"),
                text(voucher, "asset"), Integer.parseInt(text(voucher, "generation")) + 1);
    }

    /** A VP-signed record: the text, then the signature over it, then the closing tag. */
    String signed(String root, String body)
    {
        String text = "<" + root + ">" + body;
        return text + "<signature>" + sign(text) + "</signature></" + root + ">";
    }

    /** A time: a number and s, m, h or d (days if no unit). */
    static long duration(String text)
    {
        String unit = text.replaceAll("[0-9]", "");
        long[] ms = { 1000L, 60000L, 3600000L, DAY };
        int at = "smhd".indexOf(unit.isEmpty() ? "d" : unit);
        if (at < 0 || unit.length() > 1)
            throw new NumberFormatException("not a time: " + text);
        return Long.parseLong(text.substring(0, text.length() - unit.length())) * ms[at];
    }

    static String time(long ms)
    {
        return ms % DAY == 0 ? ms / DAY + "d" : ms % 3600000L == 0 ? ms / 3600000L + "h" : ms / 1000 + "s";
    }

    /** The console's voucher and payment commands (Console.HELP); null for any other command. */
    String command(String[] cmd)
    {
        try
        {
            if (cmd[0].equals("issue") && (cmd.length == 3 || cmd.length == 4))
            {
                Pending pmt = issuerPayment(cmd[1], Double.parseDouble(cmd[2]),
                        cmd.length == 4 ? cmd[3].toUpperCase(Locale.US) : "GAU");
                return "paid " + text(pmt.m_Voucher, "quantity") + " " + text(pmt.m_Voucher, "units") + " of "
                        + text(pmt.m_Voucher, "asset") + " to " + pmt.m_Payee + " from the issuer (voucher serial "
                        + pmt.m_Serial + ")";
            }
        }
        catch (ServiceModule.Refusal r)
        {
            return "refused: " + r.getMessage();
        }
        if (cmd[0].equals("lifetime") && cmd.length <= 2)
        {
            if (cmd.length == 2 && duration(cmd[1]) > 0)
                m_State.m_VoucherLifetime = duration(cmd[1]);
            m_State.save();
            return "new vouchers last " + time(m_State.m_VoucherLifetime);
        }
        if (cmd[0].equals("pickup") && cmd.length <= 2)
        {
            if (cmd.length == 2)
                m_State.m_PickupLimit = duration(cmd[1]);
            m_State.save();
            return m_State.m_PickupLimit == 0 ? "no limit on the time to pick up a payment"
                    : "payments can be picked up for at most " + time(m_State.m_PickupLimit);
        }
        State.Wallet wallet = cmd.length == 2 ? m_State.m_Wallets.get(cmd[1]) : null;
        if (cmd[0].equals("show") && cmd.length == 2 && wallet == null)
            return "no wallet " + cmd[1];
        if (cmd[0].equals("show") && wallet != null)
        {
            State.Folder vf = m_State.m_Folders.get(wallet.m_VoucherFolder);
            State.Folder rf = m_State.m_Folders.get(wallet.m_ReceiptsFolder);
            int spent = 0;
            for (String token : vf.m_Tokens)
                if (m_State.m_SpentTokens.contains(text(token, "serial")))
                    spent++;
            State.Mailbox box = m_State.m_Mailboxes.get(recipientHash(wallet.m_VS));
            return wallet.m_VS + " (" + wallet.m_Status + "): " + vf.m_Vouchers.size() + " vouchers, "
                    + vf.m_Tokens.size() + " tokens (" + spent + " spent), " + rf.m_Payments.size()
                    + " pending payment records, " + rf.m_Receipts.size() + " receipts, "
                    + (box == null ? 0 : box.m_Records.size()) + " records, " + pendingFor(wallet.m_VS).size()
                    + " payments to pick up";
        }
        return null;
    }

    // ---- opcodes

    /**
     * REQ_send_payment: the payer's signed payment details and voucher request. The inputs are deleted
     * and the tokens spent, the payee's voucher held as a pending payment, change written to the
     * payer's folder, and the payee's pending-payment record and the payer's confirmation written to
     * the record store before the reply.
     */
    void sendPayment(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        checkPublisher(req);
        Request vr = activeRequest(req.element("voucherRequest"));
        String plain = decrypt(Publisher.need(req, "payDetails"), "payment details");
        Element det = EncodingUtils.buildElement(plain);
        int sigAt = plain.lastIndexOf("<signature");
        if (det == null || sigAt < 0 || !plain.startsWith("<payDetails>"))
            throw new ServiceModule.Refusal(400, "payment details do not parse");
        if (!vr.m_Wallet.m_VS.equals(Publisher.need(det, "payer_VS"))
                || !verify(plain.substring("<payDetails>".length(), sigAt), Publisher.need(det, "signature"),
                        key(vr.m_Wallet)))
            throw new ServiceModule.Refusal(403, "payment details signature does not verify");
        String payeeId = Publisher.need(det, "payee_VS");
        State.Wallet payee = activeWallet(payeeId, "payee");
        long ttl;
        try
        {
            ttl = Long.parseLong(Publisher.need(det, "ttl"));
        }
        catch (NumberFormatException nfe)
        {
            throw new ServiceModule.Refusal(400, "bad ttl");
        }
        List<XMLVoucher> inputs = inputs(vr, false);
        long sum = total(inputs);
        if (vr.m_Outputs.size() != 1 || vr.m_Outputs.get(0).longValue() <= 0
                || !vr.m_OutUnits.equals(inputs.get(0).getUnits()))
            throw new ServiceModule.Refusal(400, "a payment has one output value in the vouchers' units");
        long amount = vr.m_Outputs.get(0).longValue();
        if (amount > sum)
            throw new ServiceModule.Refusal(400, "the amount is more than the vouchers' value");
        List<XMLToken> tokens = checkTokens(vr, vr.m_Action.equals("validate") ? 4 : 12);

        spendInputs(vr);
        spendTokens(vr, tokens);
        XMLVoucher first = inputs.get(0);
        Pending pmt = pay(vr.m_Wallet.m_VS, payee,
                mintVoucher(amount / 10000.0, first.getUnits(), first.getAsset(), 0), ttl, det.elementTextTrim("baggage_fields"));
        String change = "<voucher/>";
        if (sum > amount)
        {
            change = mintVoucher((sum - amount) / 10000.0, first.getUnits(), first.getAsset(), 0);
            storeVoucher(vr.m_Wallet, change);
        }
        record(vr.m_Wallet, signed("confirmDetails", "<payee_VS>" + payeeId + "</payee_VS><amount>" + fmt(amount)
                + "</amount><units>" + first.getUnits() + "</units><asset>" + first.getAsset() + "</asset><issuer>"
                + first.getIssuer() + "</issuer><serial>" + pmt.m_Serial + "</serial><ttl>" + pmt.m_TTL + "</ttl>"
                + change));
    }

    /**
     * REQ_pickup_payment: the payee names the pending payment by its voucher (input "pending"). A fresh
     * voucher of its value goes into the payee's folder; the confirmation is signed and encrypted to the
     * payee. 404 once picked up, reclaimed or expired.
     */
    void pickupPayment(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        checkPublisher(req);
        Request vr = activeRequest(req.element("voucherRequest"));
        Pending pmt = pending(vr);
        if (!pmt.m_Payee.equals(vr.m_Wallet.m_VS))
            throw new ServiceModule.Refusal(403, "this payment is not to " + vr.m_Wallet.m_VS);
        if (!pmt.m_Status.equals("open") || pmt.m_TTL <= System.currentTimeMillis())
            throw new ServiceModule.Refusal(404, "payment " + pmt.m_Serial + " was picked up, reclaimed or has expired");
        spendTokens(vr, checkTokens(vr, 0));
        String voucher = collect(pmt, vr.m_Wallet);
        String file = m_State.m_Live.get(text(voucher, "serial"))[1];
        rep.setConfirmation(EncodingUtils.makeBase64PubkeyEncStr(
                signed("pickup", voucher + "<voucherFile>" + file + "</voucherFile>"), key(vr.m_Wallet)));
    }

    /** The pending payment a pickup or reclaim request names by the serial of its "pending" input. */
    private Pending pending(Request vr) throws ServiceModule.Refusal
    {
        Element in = vr.m_Inputs.get("pending");
        Pending pmt = in == null ? null : m_State.m_Pending.get(text(in.asXML(), "serial"));
        if (pmt == null)
            throw new ServiceModule.Refusal(404, "no such payment");
        return pmt;
    }

    /**
     * The reclaim request UnclaimedPane sends (REQ_revert_payment): the payer takes back an expired
     * payment nobody picked up; a fresh voucher of its value goes back into the payer's folder.
     */
    void revertPayment(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        checkPublisher(req);
        Request vr = activeRequest(req.element("voucherRequest"));
        Pending pmt = pending(vr);
        if (!pmt.m_Payer.equals(vr.m_Wallet.m_VS))
            throw new ServiceModule.Refusal(403, "this payment is not from " + vr.m_Wallet.m_VS);
        if (!pmt.m_Status.equals("open"))
            throw new ServiceModule.Refusal(404, "payment " + pmt.m_Serial + " was picked up or reclaimed");
        if (pmt.m_TTL > System.currentTimeMillis())
            throw new ServiceModule.Refusal(403, "payment " + pmt.m_Serial + " can still be picked up");
        pmt.m_Status = "reverted";
        storeVoucher(vr.m_Wallet, mintVoucher(Double.parseDouble(text(pmt.m_Voucher, "quantity")),
                text(pmt.m_Voucher, "units"), text(pmt.m_Voucher, "asset"), 0));
    }

    /**
     * REQ_purchase_tokens: the output value buys tokens of the vouchers' asset (value / token value),
     * minted into the folder; the rest comes back as a change voucher.
     */
    void purchaseTokens(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        checkPublisher(req);
        Request vr = activeRequest(req.element("voucherRequest"));
        List<XMLVoucher> inputs = inputs(vr, false);
        XMLVoucher first = inputs.get(0);
        long sum = total(inputs);
        long price = q4(tokenValue(first.getAsset()));
        if (vr.m_Outputs.size() != 1 || !vr.m_OutUnits.equals(tokenUnits(first.getAsset())) || price == 0
                || vr.m_Outputs.get(0).longValue() % price != 0 || vr.m_Outputs.get(0).longValue() <= 0)
            throw new ServiceModule.Refusal(400, "the output must be a number of tokens' value in " + tokenUnits(first.getAsset()));
        long paid = vr.m_Outputs.get(0).longValue();
        if (paid > sum)
            throw new ServiceModule.Refusal(400, "the tokens cost more than the vouchers' value");
        int count = (int) (paid / price);
        spendInputs(vr);
        mintTokens(vr.m_Wallet, count, first.getAsset());
        String change = "<voucher/>";
        if (sum > paid)
        {
            change = mintVoucher((sum - paid) / 10000.0, first.getUnits(), first.getAsset(), 0);
            change += "<voucherFile>" + storeVoucher(vr.m_Wallet, change) + "</voucherFile>";
        }
        rep.setPurchased(EncodingUtils.makeBase64PubkeyEncStr(
                signed("purchased", "<tokenCount>" + count + "</tokenCount>" + change), key(vr.m_Wallet)));
        m_State.save();
    }
}
