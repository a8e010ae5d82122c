/*
 * Part of the server stand-in (the wallet's servers can't be had): the exchange (SVX), answering the
 * REQ_svx_message IQs tunnelled through the gateway, and the pushes an exchange or a merchant site sends
 * (exchange broadcasts, web orders) from the console. Requests are decrypted with the exchange's key and
 * checked against the wallet's certificate; replies are built and signed with the plugin's own SVXBlock,
 * so the signature covers exactly what the plugin re-serialises. One method per request opcode.
 */
package org.alrinex.stubs.server;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.SVXBlock;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class Exchange implements ServiceModule.Service
{
    public static final String NAMESPACE = "jabber:iq:silent-vault#vsc-ofs";
    static final String MSG_NAMESPACE = "jabber:message:silent-vault#vsc-ofs";
    static final String WEB_NAMESPACE = "jabber:message:voucher-safe#web-vsc";
    static final long DAY = 86400000L;
    /** asset, min trade, trade commission %, min sale to users, sale commission %, min purchase, purchase commission % */
    static final Object[][] ASSETS = { { "GAU", 0.1, 0.5f, 0.1, 1.0f, 0.5, 1.0f }, { "XAG", 10.0, 0.5f, 10.0, 1.0f, 50.0, 1.0f } };
    /** the external currencies the exchange takes and pays, their gold prices added to the table if missing */
    static final String CURRENCIES = "BTC:LTC";
    private static final SecureRandom M_Random = new SecureRandom();

    /** What the exchange keeps in the state: keys, its escrow wallet, orders, offers and the offer clock. */
    static class Book implements Serializable
    {
        private static final long serialVersionUID = 1L;
        KeyPair m_Keys;
        String m_Escrow;
        KeyPair m_EscrowKeys;
        int m_NextId = 1;
        TreeMap<Integer, Order> m_Orders = new TreeMap<Integer, Order>();
        TreeMap<Integer, Offer> m_Offers = new TreeMap<Integer, Offer>();
        /** days the offers' clock runs ahead of the real one */
        double m_ClockDays;
    }

    static class Order implements Serializable
    {
        private static final long serialVersionUID = 1L;
        String m_Wallet, m_Asset, m_Currency, m_ExtWallet;
        double m_Quantity, m_Total;
        boolean m_Sale, m_Done;
    }

    static class Offer implements Serializable, Cloneable
    {
        private static final long serialVersionUID = 1L;
        int m_Id;
        String m_Wallet, m_Asset, m_Wanted;
        double m_Quantity;
        float m_Price;
        long m_Expiry;
        String m_Status = "open";
        /** the pending or done accept: accepter, the asset provided, what the accepter pays and the offerer gets */
        String m_Accepter, m_ExAsset = "";
        double m_AcceptTotal, m_ExQuantity;
        long m_ExTime;

        Offer copy() throws CloneNotSupportedException
        {
            return (Offer) clone();
        }
    }

    private final State m_State;
    private final Book m_Book;
    private final String m_Id;
    private final String m_Domain;
    private final Payments m_Payments;
    private XMPPServer m_Gateway;
    private List<String> m_Users;

    /** Makes the exchange's key pair and escrow wallet at the first start and publishes the key. */
    public Exchange(State state, String domain, Payments payments) throws Exception
    {
        m_Payments = payments;
        m_State = state;
        m_Domain = domain;
        m_Id = "exchange@" + domain;
        if (state.m_Exchange == null)
        {
            Book book = new Book();
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            book.m_Keys = kpg.generateKeyPair();
            book.m_EscrowKeys = kpg.generateKeyPair();
            State.Wallet wallet = new State.Wallet();
            wallet.m_VS = book.m_Escrow = "svxescrow-" + (state.m_NextWallet++) + "@" + domain;
            Date now = new Date();
            wallet.m_Cert = new JcaX509v3CertificateBuilder(new X500Name("CN=vp@" + domain),
                    BigInteger.valueOf(state.m_NextSerial++), now, new Date(now.getTime() + 3650L * DAY),
                    new X500Name("CN=" + wallet.m_VS), book.m_EscrowKeys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(state.m_PublisherKeys.getPrivate()))
                    .getEncoded();
            wallet.m_VoucherFolder = state.newFolder();
            wallet.m_ReceiptsFolder = state.newFolder();
            wallet.m_Status = "active";
            state.m_Wallets.put(wallet.m_VS, wallet);
            // These gold prices for BTC and LTC are fixed numbers written into the state only when
            // the book is first made. Unlike a real exchange, this stub never fetches market
            // quotes, so rel() keeps using these numbers until something else in the state changes
            // them.
            state.m_Prices.put("BTC", 0.00105);
            state.m_Prices.put("LTC", 0.92);
            state.m_Exchange = book;
        }
        m_Book = state.m_Exchange;
        state.m_Keys.put(m_Id, StringUtils.encodeBase64(m_Book.m_Keys.getPublic().getEncoded(), false));
        state.save();
    }

    /** The gateway the pushes go out on, and its users; set at each start. */
    public void setGateway(XMPPServer gateway, List<String> users)
    {
        m_Gateway = gateway;
        m_Users = users;
    }

    /** The request opcodes and their reply opcodes. */
    private static final Map<String, String> M_Replies = new HashMap<String, String>();
    static
    {
        String[] ops = { "REQ_discover_config", "REP_config", "REQ_voucher_purchase", "REP_purchase_terms",
                "REQ_voucher_sale", "REP_sale_terms", "REQ_voucher_sold", "REP_voucher_sold", "REQ_make_offer",
                "REP_offer_entered", "REQ_fund_offer", "REP_offer_funded", "REQ_accept_offer", "REP_accept_entered",
                "REQ_offer_status", "REP_offer_status", "REQ_cancel_offer", "REP_offer_canceled", "REQ_offer_pickup",
                "REP_offer_pickup", "REQ_get_offers", "REP_offers" };
        for (int i = 0; i < ops.length; i += 2)
            M_Replies.put(ops[i], ops[i + 1]);
    }

    public IQ handle(Element req, String from)
    {
        if (!"REQ_svx_message".equals(req.elementTextTrim("opcode")))
            return null;
        if (!m_Id.equals(req.elementTextTrim("sv_exchange")))
            return reply(IQ.Type.ERROR, "<errcode>404</errcode><errmsg>no such exchange</errmsg>");
        String plain = EncodingUtils.getStrFromBase64PubkeyEnc(req.elementTextTrim("msg_blob"),
                m_Book.m_Keys.getPrivate());
        Element blk = plain == null ? null : EncodingUtils.buildElement(plain);
        String op = blk == null ? null : blk.elementTextTrim("opcode");
        String repOp = M_Replies.get(op);
        if (repOp == null)
            return reply(IQ.Type.ERROR, "<errcode>400</errcode><errmsg>request does not decrypt or is unknown</errmsg>");
        System.out.println("  exchange: " + op);
        SVXBlock rep = new SVXBlock(false);
        rep.setOpcode(repOp);
        PublicKey userKey = null;
        try
        {
            if (!op.equals("REQ_get_offers"))
                userKey = Payments.key(m_Payments.activeWallet(Publisher.need(blk, "walletId"), "wallet"));
            if (!op.equals("REQ_get_offers") && !op.equals("REQ_discover_config"))
                checkSignature(plain, userKey);
            switch (op)
            {
            case "REQ_discover_config": config(rep); break;
            case "REQ_voucher_purchase": purchase(blk, rep); break;
            case "REQ_voucher_sale": sale(blk, rep); break;
            case "REQ_voucher_sold": sold(blk, rep); break;
            case "REQ_make_offer": makeOffer(blk, rep); break;
            case "REQ_fund_offer": fundOffer(blk, rep); break;
            case "REQ_accept_offer": acceptOffer(blk, rep); break;
            case "REQ_offer_status": offerStatus(blk, rep); break;
            case "REQ_cancel_offer": cancelOffer(blk, rep); break;
            case "REQ_offer_pickup": pickup(blk, rep); break;
            case "REQ_get_offers": getOffers(blk, rep); break;
            }
        }
        catch (Exception e)
        {
            // the error block, for the pane of its opcode: encrypted to the wallet, or in the clear
            SVXBlock err = new SVXBlock(true);
            err.setOpcode(repOp);
            err.setErrCode(ServiceModule.code(e));
            err.setErrMsg(ServiceModule.message(e));
            return reply(IQ.Type.ERROR, "<errcode>" + err.getErrCode() + "</errcode><errmsg>" + StringUtils.escapeForXML(err.getErrMsg())
                    + "</errmsg><rep_blob>" + (userKey == null ? StringUtils.escapeForXML(err.getXML())
                            : EncodingUtils.makeBase64PubkeyEncStr(err.getXML(), userKey)) + "</rep_blob>");
        }
        m_State.save();
        String text = rep.getXML() + "<signature>" + sign(rep.getXML()) + "</signature>";
        // REP_offers goes in the clear (the search names no wallet), all others encrypted to the wallet
        String blob = userKey == null ? StringUtils.encodeBase64(text.getBytes(), false)
                : EncodingUtils.makeBase64PubkeyEncStr(text, userKey);
        return reply(IQ.Type.RESULT, "<rep_blob>" + blob + "</rep_blob>");
    }

    private static IQ reply(IQ.Type type, final String fields)
    {
        IQ iq = new IQ()
        {
            public String getChildElementXML()
            {
                return "<vsc_ofs xmlns=\"" + NAMESPACE + "\"><opcode>REP_svx_message</opcode>" + fields + "</vsc_ofs>";
            }
        };
        iq.setType(type);
        return iq;
    }

    private String sign(String text)
    {
        try
        {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(m_Book.m_Keys.getPrivate());
            sig.update(text.getBytes());
            return StringUtils.encodeBase64(sig.sign(), false);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Checks the wallet's signature over the block's data, which is the text before its signature. */
    private static void checkSignature(String plain, PublicKey key) throws ServiceModule.Refusal
    {
        int end = plain.indexOf("<signature>");
        if (end < 0 || !Payments.verify(plain.substring("<clientBlock>".length(), end), Payments.text(plain, "signature"), key))
            throw new ServiceModule.Refusal(403, "request signature does not match the wallet");
    }

    private static Object[] asset(String name)
    {
        for (Object[] a : ASSETS)
            if (a[0].equals(name))
                return a;
        return null;
    }

    /** The configured asset, else a 400 refusal. */
    private static Object[] traded(String name) throws ServiceModule.Refusal
    {
        Object[] a = asset(name);
        if (a == null)
            throw new ServiceModule.Refusal(400, "asset " + name + " is not traded here");
        return a;
    }

    private static double round(double d)
    {
        return Math.round(d * 10000.0) / 10000.0;
    }

    private static double number(Element blk, String name) throws ServiceModule.Refusal
    {
        try
        {
            return Double.parseDouble(Publisher.need(blk, name));
        }
        catch (NumberFormatException nfe)
        {
            throw new ServiceModule.Refusal(400, "bad " + name);
        }
    }

    private static int id(Element blk, String name) throws ServiceModule.Refusal
    {
        return (int) number(blk, name);
    }

    /** Units of cur for one unit of the asset looked up as asset, as the plugin's price cache computes it. */
    private double rel(String asset, String cur)
    {
        if (asset.equals(cur))
            return 1.0;
        Double p1 = asset.equals("GAU") ? Double.valueOf(1.0) : m_State.m_Prices.get(asset);
        Double p2 = cur.equals("GAU") ? Double.valueOf(1.0) : m_State.m_Prices.get(cur);
        return p1 == null || p2 == null ? 1.0 : p2 / p1;
    }

    /** The offers' clock. */
    private long now()
    {
        return System.currentTimeMillis() + (long) (m_Book.m_ClockDays * DAY);
    }

    /** A time of the offers' clock as the plugin is told it: as if that much time had passed. */
    private long told(long time)
    {
        return time - (long) (m_Book.m_ClockDays * DAY);
    }

    private void config(SVXBlock rep)
    {
        rep.setSVXId(m_Id);
        for (Object[] a : ASSETS)
        {
            SVXBlock.TradeAsset t = rep.new TradeAsset((String) a[0]);
            t.m_MinTrade = (Double) a[1];
            t.m_Commission = (Float) a[2];
            rep.addTradeAsset(t);
            SVXBlock.SaleAsset s = rep.new SaleAsset((String) a[0], CURRENCIES);
            s.m_MinTrade = (Double) a[3];
            s.m_Commission = (Float) a[4];
            rep.addSaleAsset(s);
            SVXBlock.PurchAsset p = rep.new PurchAsset((String) a[0], CURRENCIES);
            p.m_MinTrade = (Double) a[5];
            p.m_Commission = (Float) a[6];
            rep.addPurchAsset(p);
        }
    }

    /** Checks an order for external currency; col is the column of the asset's minimum. */
    private Order order(Element blk, int col, boolean sale) throws ServiceModule.Refusal
    {
        Order order = new Order();
        order.m_Sale = sale;
        order.m_Wallet = blk.elementTextTrim("walletId");
        order.m_Asset = Publisher.need(blk, "asset");
        Object[] a = traded(order.m_Asset);
        order.m_Currency = Publisher.need(blk, "currency");
        if (!Arrays.asList(CURRENCIES.split(":")).contains(order.m_Currency))
            throw new ServiceModule.Refusal(400, "currency " + order.m_Currency + " is not taken here");
        order.m_Quantity = round(number(blk, "quantity"));
        if (order.m_Quantity < (Double) a[col])
            throw new ServiceModule.Refusal(400, "the least amount of " + order.m_Asset + " is " + a[col]);
        order.m_ExtWallet = Publisher.need(blk, "extWallet");
        return order;
    }

    /** A purchase: the test network takes the external payment as made and issues the vouchers at once. */
    private void purchase(Element blk, SVXBlock rep) throws ServiceModule.Refusal
    {
        Order order = order(blk, 3, false);
        double comm = round(order.m_Quantity * (Float) asset(order.m_Asset)[4] / 100.0);
        order.m_Total = round((order.m_Quantity + comm) * rel(order.m_Asset, order.m_Currency));
        int id = m_Book.m_NextId++;
        m_Book.m_Orders.put(id, order);
        m_Payments.issuerPayment(order.m_Wallet, order.m_Quantity, order.m_Asset);
        order.m_Done = true;
        rep.setOrderId(id);
        // No deposit address in the external currency is created here. The string is built only
        // from the currency and the two counters, and the vouchers were already issued above,
        // before any deposit. For example, with order id 1 and next id 2, a BTC order gives
        // btc-deposit-2-1, which is not an address on that currency's network.
        rep.setExtWallet(order.m_Currency.toLowerCase() + "-deposit-" + m_Book.m_NextId + "-" + id);
        rep.setQuantity(order.m_Quantity);
        rep.setCommission(comm);
        rep.setTotal(order.m_Total);
    }

    private void sale(Element blk, SVXBlock rep) throws ServiceModule.Refusal
    {
        Order order = order(blk, 5, true);
        double comm = round(Math.max(order.m_Quantity * (Float) asset(order.m_Asset)[6] / 100.0,
                25 * m_Payments.tokenValue(order.m_Asset)));
        order.m_Total = round(order.m_Quantity + comm);
        int id = m_Book.m_NextId++;
        m_Book.m_Orders.put(id, order);
        rep.setOrderId(id);
        rep.setWalletId(m_Book.m_Escrow);
        rep.setQuantity(order.m_Quantity);
        rep.setCommission(comm);
        rep.setTotal(order.m_Total);
    }

    /** A sale whose vouchers were paid to escrow: takes them and pays the external amount (logged). */
    private void sold(Element blk, SVXBlock rep) throws ServiceModule.Refusal
    {
        int id = id(blk, "orderId");
        Order order = m_Book.m_Orders.get(id);
        String wallet = blk.elementTextTrim("walletId");
        if (order == null || !order.m_Sale || !order.m_Wallet.equals(wallet))
            throw new ServiceModule.Refusal(404, "no sale order " + id + " for this wallet");
        if (order.m_Done)
            throw new ServiceModule.Refusal(409, "sale order " + id + " is settled already");
        takeEscrow(wallet, order.m_Asset, order.m_Total, "orderId", id);
        order.m_Done = true;
        double paid = round(order.m_Quantity * rel(order.m_Asset, order.m_Currency));
        // No transfer is made on the external currency's network. The txid is only the SHA-256 hex
        // of the external wallet, the order id and the amount, so the same three values always
        // give the same txid. The payment exists only in the console line below, where a real
        // exchange would report a transaction that was actually broadcast.
        String txid = hex(order.m_ExtWallet + ":" + id + ":" + paid);
        System.out.println("  exchange: paid " + paid + " " + order.m_Currency + " to " + order.m_ExtWallet + ", txid " + txid);
        rep.setOrderId(id);
        rep.setQuantity(paid);
        rep.setSpendId(txid);
    }

    private static String hex(String text)
    {
        try
        {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes())));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void makeOffer(Element blk, SVXBlock rep) throws ServiceModule.Refusal
    {
        Offer offer = new Offer();
        offer.m_Wallet = blk.elementTextTrim("walletId");
        offer.m_Asset = Publisher.need(blk, "asset");
        Object[] a = traded(offer.m_Asset);
        offer.m_Quantity = round(number(blk, "quantity"));
        if (offer.m_Quantity < (Double) a[1])
            throw new ServiceModule.Refusal(400, "the least amount of " + offer.m_Asset + " to trade is " + a[1]);
        offer.m_Wanted = Publisher.need(blk, "wantedAssets");
        for (String w : offer.m_Wanted.split(":"))
            if (asset(w) == null || w.equals(offer.m_Asset))
                throw new ServiceModule.Refusal(400, "cannot trade " + offer.m_Asset + " for " + w);
        offer.m_Price = (float) number(blk, "price");
        offer.m_Expiry = (long) number(blk, "expiration");
        if (!(offer.m_Price > 0) || offer.m_Expiry <= now() || offer.m_Expiry > now() + 62 * DAY)
            throw new ServiceModule.Refusal(400, "bad price ratio or expiration");
        offer.m_Id = m_Book.m_NextId++;
        m_Book.m_Offers.put(offer.m_Id, offer);
        rep.setOfferId(offer.m_Id);
        rep.setTotal(offer.m_Quantity);
        rep.setWalletId(m_Book.m_Escrow);
    }

    /**
     * The offer as the offers' clock sees it: an open or funded offer past its expiry is shown expired
     * (a copy: setting the clock back brings it back), its escrow held for pickup.
     */
    private Offer offer(int id)
    {
        Offer offer = m_Book.m_Offers.get(id);
        if (offer == null || offer.m_Expiry > now() || !(offer.m_Status.equals("open") || offer.m_Status.equals("funded")))
            return offer;
        try
        {
            Offer expired = offer.copy();
            expired.m_ExAsset = offer.m_Asset;
            expired.m_ExQuantity = offer.m_Status.equals("funded") ? offer.m_Quantity : 0;
            expired.m_ExTime = offer.m_Expiry;
            expired.m_Status = "expired";
            return expired;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private Offer ownOffer(Element blk) throws ServiceModule.Refusal
    {
        Offer offer = offer(id(blk, "offerId"));
        if (offer == null || !offer.m_Wallet.equals(blk.elementTextTrim("walletId")))
            throw new ServiceModule.Refusal(404, "no offer " + blk.elementTextTrim("offerId") + " of this wallet");
        return offer;
    }

    /** The offerer's escrow makes an open offer funded; the accepter's fills it and pays out the offer. */
    private void fundOffer(Element blk, SVXBlock rep) throws ServiceModule.Refusal
    {
        int id = id(blk, "offerId");
        Offer offer = offer(id);
        String wallet = blk.elementTextTrim("walletId");
        if (offer == null)
            throw new ServiceModule.Refusal(404, "no offer " + id);
        if (wallet.equals(offer.m_Wallet))
        {
            if (!offer.m_Status.equals("open"))
                throw new ServiceModule.Refusal(409, "offer " + id + " is " + offer.m_Status);
            takeEscrow(wallet, offer.m_Asset, offer.m_Quantity, "offerId", id);
            offer.m_Status = "funded";
            rep.setAsset(offer.m_Asset);
            rep.setQuantity(offer.m_Quantity);
        }
        else if (wallet.equals(offer.m_Accepter))
        {
            double paid = takeEscrow(wallet, offer.m_ExAsset, offer.m_AcceptTotal, "offerId", id);
            if (!offer.m_Status.equals("funded"))
            {
                payOut(wallet, offer.m_ExAsset, paid);
                throw new ServiceModule.Refusal(409, "offer " + id + " is no longer available; your payment was refunded");
            }
            offer.m_Status = "filled";
            offer.m_ExTime = now();
            payOut(wallet, offer.m_Asset, offer.m_Quantity);
            rep.setAsset(offer.m_ExAsset);
            rep.setQuantity(offer.m_AcceptTotal);
        }
        else
            throw new ServiceModule.Refusal(403, "this wallet neither made nor accepted offer " + id);
        rep.setOfferId(id);
        rep.setTimestamp(new Date(told(now())));
    }

    private void acceptOffer(Element blk, SVXBlock rep) throws ServiceModule.Refusal
    {
        int id = id(blk, "offerId");
        Offer offer = offer(id);
        String wallet = blk.elementTextTrim("walletId");
        String provided = Publisher.need(blk, "asset");
        if (offer == null || !offer.m_Status.equals("funded"))
            throw new ServiceModule.Refusal(404, "offer " + id + " is not available");
        if (wallet.equals(offer.m_Wallet))
            throw new ServiceModule.Refusal(403, "you cannot accept your own offer");
        if (!Arrays.asList(offer.m_Wanted.split(":")).contains(provided))
            throw new ServiceModule.Refusal(400, "offer " + id + " does not take " + provided);
        double raw = offer.m_Quantity * rel(offer.m_Asset, provided) / offer.m_Price;
        double comm = Math.max(25 * m_Payments.tokenValue(provided), raw * (Float) asset(provided)[2] / 100.0);
        offer.m_Accepter = wallet;
        offer.m_ExAsset = provided;
        offer.m_AcceptTotal = round(raw + comm);
        offer.m_ExQuantity = round(raw);
        rep.setOfferId(id);
        rep.setTotal(offer.m_AcceptTotal);
        rep.setWalletId(m_Book.m_Escrow);
    }

    private void offerStatus(Element blk, SVXBlock rep)
    {
        String wallet = blk.elementTextTrim("walletId");
        for (Integer id : m_Book.m_Offers.keySet())
        {
            Offer offer = offer(id);
            if (!offer.m_Wallet.equals(wallet))
                continue;
            SVXBlock.OfferStatus st = rep.new OfferStatus(id);
            st.m_Status = offer.m_Status;
            st.m_Offered.m_EscrowAsset = offer.m_Asset;
            st.m_Offered.m_Quantity = offer.m_Quantity;
            st.m_Offered.m_WantedAssets = offer.m_Wanted;
            st.m_Offered.m_Price = offer.m_Price;
            st.m_Offered.m_Expiry = new Date(told(offer.m_Expiry));
            st.m_EscrowWallet = m_Book.m_Escrow;
            if (offer.m_Status.equals("filled") || offer.m_Status.equals("expired"))
            {
                st.m_ExAsset = offer.m_ExAsset;
                st.m_ExQuantity = offer.m_ExQuantity;
                st.m_ExTimestamp = new Date(told(offer.m_ExTime));
            }
            rep.addWalletOffer(st);
        }
    }

    /** Withdraws an open or funded offer; a funded one's escrow goes back to the offerer. */
    private void cancelOffer(Element blk, SVXBlock rep) throws ServiceModule.Refusal
    {
        Offer offer = ownOffer(blk);
        if (!offer.m_Status.equals("open") && !offer.m_Status.equals("funded"))
            throw new ServiceModule.Refusal(409, "offer " + offer.m_Id + " is " + offer.m_Status + ": pick up its escrow");
        double refund = offer.m_Status.equals("funded") ? offer.m_Quantity : 0;
        if (refund > 0)
            payOut(offer.m_Wallet, offer.m_Asset, refund);
        m_Book.m_Offers.remove(offer.m_Id);
        rep.setOfferId(offer.m_Id);
        rep.setQuantity(refund);
    }

    /** Pays out what a filled (the accepter's asset) or expired (the offer's escrow) offer holds. */
    private void pickup(Element blk, SVXBlock rep) throws ServiceModule.Refusal
    {
        Offer offer = ownOffer(blk);
        if (!offer.m_Status.equals("filled") && !offer.m_Status.equals("expired"))
            throw new ServiceModule.Refusal(409, "offer " + offer.m_Id + " is " + offer.m_Status);
        if (offer.m_ExQuantity > 0)
            payOut(offer.m_Wallet, offer.m_ExAsset, offer.m_ExQuantity);
        m_Book.m_Offers.remove(offer.m_Id);
        rep.setOfferId(offer.m_Id);
        rep.setQuantity(offer.m_ExQuantity);
    }

    /** Funded offers matching the search: assets offered and wanted, least price ratio, amount range. */
    private void getOffers(Element blk, SVXBlock rep) throws ServiceModule.Refusal
    {
        List<String> offered = list(blk.elementTextTrim("offeredAssets"));
        List<String> wanted = list(blk.elementTextTrim("wantedAssets"));
        double price = number(blk, "price");
        double min = number(blk, "minAmount");
        double max = number(blk, "maxAmount");
        for (Integer id : m_Book.m_Offers.keySet())
        {
            Offer offer = offer(id);
            if (!offer.m_Status.equals("funded") || (!offered.isEmpty() && !offered.contains(offer.m_Asset))
                    || offer.m_Price < price - 0.0001 || offer.m_Quantity < min || (max > 0 && offer.m_Quantity > max))
                continue;
            boolean takes = wanted.isEmpty();
            for (String w : offer.m_Wanted.split(":"))
                takes |= wanted.contains(w);
            if (!takes)
                continue;
            SVXBlock.OpenOffer o = rep.new OpenOffer(id);
            o.m_EscrowAsset = offer.m_Asset;
            o.m_Quantity = offer.m_Quantity;
            o.m_WantedAssets = offer.m_Wanted;
            o.m_Price = offer.m_Price;
            o.m_Expiry = new Date(told(offer.m_Expiry));
            rep.addMatchingOffer(o);
        }
    }

    private static List<String> list(String names)
    {
        return names == null || names.isEmpty() ? Arrays.<String>asList() : Arrays.asList(names.split(":"));
    }

    /**
     * Picks up the payer's payment to the escrow wallet whose baggage names this order or offer, of at
     * least the amount; returns its value.
     */
    private double takeEscrow(String payer, String asset, double amount, String field, int id) throws ServiceModule.Refusal
    {
        for (Payments.Pending pmt : m_Payments.pendingFor(m_Book.m_Escrow))
        {
            String bag = EncodingUtils.getStrFromBase64PubkeyEnc(pmt.m_Baggage, m_Book.m_EscrowKeys.getPrivate());
            if (!pmt.m_Payer.equals(payer) || bag == null || !Payments.text(bag, "B" + field).equals("" + id)
                    || !Payments.text(pmt.m_Voucher, "asset").equals(asset))
                continue;
            double value = Double.parseDouble(Payments.text(pmt.m_Voucher, "quantity"));
            if (value < amount - 0.00005)
                throw new ServiceModule.Refusal(402, "the escrow payment of " + value + " " + asset + " is less than " + amount);
            m_Payments.collect(pmt, m_State.m_Wallets.get(m_Book.m_Escrow));
            return value;
        }
        throw new ServiceModule.Refusal(404, "no escrow payment of " + asset + " for " + field + " " + id + " has arrived");
    }

    /** Pays out of escrow: a payment of new vouchers from the escrow wallet. */
    private void payOut(String payee, String asset, double amount) throws ServiceModule.Refusal
    {
        m_Payments.pay(m_Book.m_Escrow, m_Payments.activeWallet(payee, "payee"),
                m_Payments.mintVoucher(amount, m_Payments.tokenUnits(asset), asset, 0), Payments.ISSUER_TTL, "");
    }

    /** Console commands of the exchange and the merchant sites; null when the command is not one of them. */
    public String command(String[] cmd) throws Exception
    {
        if (cmd[0].equals("broadcast") && cmd.length > 2 && cmd[1].matches("info|warning|error"))
            return broadcast(cmd[1], join(cmd, 2));
        if (cmd[0].equals("shutdown"))
            return broadcast("error", "The exchange " + m_Id + " is shutting down NOW");
        if (cmd[0].equals("offerclock") && cmd.length == 2)
        {
            m_Book.m_ClockDays = Double.parseDouble(cmd[1]);
            m_State.save();
            return "the offers' clock runs " + cmd[1] + " days ahead";
        }
        if (cmd[0].equals("weborder") && cmd.length >= 5)
            return webOrder(cmd);
        return null;
    }

    private static String join(String[] words, int from)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < words.length; i++)
            sb.append(i > from ? " " : "").append(words[i]);
        return sb.toString();
    }

    private String broadcast(String level, String text)
    {
        int sent = 0;
        for (String user : m_Users)
            sent += push(user.substring(0, user.indexOf(':')), null, "vsc_ofs", MSG_NAMESPACE,
                    "<opcode>NFY_sys_broadcast</opcode><level>" + level + "</level><text>" + StringUtils.escapeForXML(text) + "</text>");
        return "broadcast (" + level + ") sent to " + sent + " sessions";
    }

    /**
     * A merchant site's order: weborder USER PAYEE AMOUNT CURRENCY [ISSUER]. The order goes to the user
     * encrypted with a new code, which the site shows its customer (printed here).
     */
    private String webOrder(String[] cmd)
    {
        String payee = cmd[2].contains("@") ? cmd[2] : cmd[2] + "@" + m_Domain;
        double amount = Double.parseDouble(cmd[3]);
        int id = m_Book.m_NextId++;
        m_State.save();
        String order = "<web_order><VS_number>" + payee + "</VS_number><amount>" + amount + "</amount><currency>"
                + cmd[4].toUpperCase() + "</currency>" + (cmd.length > 5 ? "<issuer>" + cmd[5] + "</issuer>" : "")
                + "<baggage_fields>orderId</baggage_fields><orderId>" + id + "</orderId></web_order>";
        // 8 letters and digits: the plugin takes the code's bytes as the DES key, which needs 8
        String code = Long.toString(78364164096L + (M_Random.nextLong() & Long.MAX_VALUE) % 2742745743360L, 36)
                .toUpperCase();
        String info = EncodingUtils.makeBase64DESkeyEncStr(order, code.getBytes());
        int sent = push(cmd[1], "Web order " + id + ": " + amount + " " + cmd[4].toUpperCase() + " to " + payee,
                "web_vsc", WEB_NAMESPACE, "<info>" + info + "</info>");
        return "web order " + id + " sent to " + sent + " sessions of " + cmd[1] + "; the website's code is " + code;
    }

    /** Sends a normal message with this extension to each session of the user; returns how many. */
    private int push(String user, String subject, String element, String namespace, String inner)
    {
        Element ext = EncodingUtils.buildElement("<" + element + ">" + inner + "</" + element + ">");
        int sent = 0;
        for (SessionContext session : m_Gateway.getServerRuntimeContext().getResourceRegistry()
                .getSessions(EntityImpl.parseUnchecked(user + "@" + m_Domain)))
        {
            StanzaBuilder sb = new StanzaBuilder("message", NamespaceURIs.JABBER_CLIENT);
            sb.addAttribute("from", m_Domain);
            sb.addAttribute("to", user + "@" + m_Domain);
            sb.addAttribute("type", "normal");
            if (subject != null)
                sb.startInnerElement("subject", NamespaceURIs.JABBER_CLIENT).addText(subject).endInnerElement();
            sb.startInnerElement(element, namespace);
            for (Object child : ext.elements())
                sb.startInnerElement(((Element) child).getName(), namespace).addText(((Element) child).getText())
                        .endInnerElement();
            sb.endInnerElement();
            session.getResponseWriter().write(sb.build());
            sent++;
        }
        return sent;
    }
}
