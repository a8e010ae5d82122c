/*
 * Part of the server stand-in (the wallet's servers can't be had): the voucher publisher (VP) behind the
 * gateway, answering the vsc_ofs IQs sent to the server domain. One method per opcode; later parts add
 * theirs to the switch in handle.
 */
package org.alrinex.stubs.server;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class Publisher implements ServiceModule.Service
{
    public static final String NAMESPACE = "jabber:iq:voucher-safe#vsc-ofs";
    static final short PIN_LENGTH = 6;
    static final String[] QUESTIONS = { "Your mother's maiden name", "The city where you were born",
            "The name of your first pet", "Your favourite teacher's name", "The make of your first car" };

    private final State m_State;
    private final String m_Id;
    private final String m_Domain;
    private final int m_Port;
    private final String m_NetworkConf;
    private final Payments m_Payments;
    private final Vouchers m_Vouchers;

    /**
     * The data store, record store and key server are given as "localhost:port": the plugin skips a key
     * server whose host string is the gateway's (once 120 s have passed), and resolving 127.0.0.1 turns
     * its host string into "localhost", so the plugin must reach the gateway as 127.0.0.1.
     *
     * @param domain the wallets' domain: the publisher is "vp@domain" and issues "prefix-n@domain"
     * @param port the gateway's port; the data store, record store and key server are on the next three
     */
    public Publisher(State state, String domain, int port)
    {
        m_State = state;
        m_Domain = domain;
        m_Id = "vp@" + domain;
        m_Port = port;
        m_NetworkConf = "<network_conf>"
                + "<sds-gateway-list><sds_gateway domain=\"sds." + domain + "\">localhost:" + (port + 1)
                + "</sds_gateway></sds-gateway-list>"
                + "<dht-node-list><dht_node domain=\"dht." + domain + "\">localhost:" + (port + 2)
                + "</dht_node></dht-node-list>"
                + "<key-server-list><key_server domain=\"pks." + domain + "\">localhost:" + (port + 3)
                + "</key_server></key-server-list>"
                + "<VoucherAssets>GAU:XAG</VoucherAssets><VoucherUnits>GRAM:OZT</VoucherUnits>"
                + "<GAU>" + unit("GRAM", "1", "grams", "GAU") + unit("OZT", "31.1034768", "troy oz", "XAU") + "</GAU>"
                + "<XAG>" + unit("GRAM", "1", "grams", "XAG") + "</XAG>"
                + "<TokenValues><GAU>0.0100:GRAM</GAU><XAG>1.0000:GRAM</XAG></TokenValues>"
                + "</network_conf>";
        state.m_Keys.put(m_Id, StringUtils.encodeBase64(state.m_PublisherKeys.getPublic().getEncoded(), false));
        m_Payments = new Payments(state, m_Id, m_NetworkConf);
        m_Vouchers = new Vouchers(state, m_Payments);
    }

    private static String unit(String name, String conv, String disp, String lookup)
    {
        return "<" + name + "><conversion>" + conv + "</conversion><display>" + disp + "</display><lookup>"
                + lookup + "</lookup></" + name + ">";
    }

    public String getId() { return m_Id; }

    /** The voucher, token and payment work (see Payments). */
    Payments payments() { return m_Payments; }

    public IQ handle(Element req, String from)
    {
        String op = req.elementTextTrim("opcode");
        OFSMessage rep = new OFSMessage();
        rep.setType(IQ.Type.RESULT);
        try
        {
            switch (op)
            {
            case "REQ_lookup_prices": rep.setOpcode("REP_price_data"); lookupPrices(rep); break;
            case "REQ_create_safe": rep.setOpcode("REP_publisher_list"); rep.addVoucherPublisher(m_Id); break;
            case "REQ_select_publisher": rep.setOpcode("REP_key_params"); selectPublisher(req, rep); break;
            case "REQ_init_key": rep.setOpcode("REP_safe_data"); initKey(req, rep); break;
            case "REQ_init_safe": rep.setOpcode("REP_safe_init"); initSafe(req); break;
            case "REQ_long-phrase_challenge": rep.setOpcode("REP_long-phrase_challenge"); challenge(req, rep); break;
            case "REQ_login-blob": rep.setOpcode("REP_login-blob"); loginBlob(req, rep); break;
            case "REQ_discover_net": rep.setOpcode("REP_network_details"); discoverNet(req, rep); break;
            case "REQ_recovery_ques": rep.setOpcode("REP_questions"); recoveryQuestions(req, rep); break;
            case "REQ_lookup_recovery": rep.setOpcode("REP_recovery_blob"); lookupRecovery(req, rep); break;
            case "REQ_send_payment": rep.setOpcode("REP_payment_sent"); m_Payments.sendPayment(req, rep); break;
            case "REQ_pickup_payment": rep.setOpcode("REP_payment_confirmed"); m_Payments.pickupPayment(req, rep); break;
            case "REQ_revert_payment": rep.setOpcode("REP_payment_reverted"); m_Payments.revertPayment(req, rep); break;
            case "REQ_purchase_tokens": rep.setOpcode("REP_tokens_purchased"); m_Payments.purchaseTokens(req, rep); break;
            case "REQ_revalidate": rep.setOpcode("REP_validation"); m_Vouchers.revalidate(req, rep); break;
            case "REQ_redeem_voucher": rep.setOpcode("REP_voucher_redeemed"); m_Vouchers.redeemVoucher(req, rep); break;
            case "REQ_delete_voucher": rep.setOpcode("REP_voucher_deleted"); m_Vouchers.deleteVoucher(req, rep); break;
            case "REQ_close_safe": rep.setOpcode("REP_safe_closed"); m_Vouchers.closeSafe(req, rep); break;
            case "REQ_delete_spent_tokens": rep.setOpcode("REP_tokens_purged"); m_Vouchers.deleteSpentTokens(req, rep); break;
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

    /** The text of a required child, else a 400 refusal. */
    static String need(Element parent, String name) throws ServiceModule.Refusal
    {
        String text = parent.elementTextTrim(name);
        if (text == null || text.isEmpty())
            throw new ServiceModule.Refusal(400, "missing " + name);
        return text;
    }

    private void checkPublisher(Element req) throws ServiceModule.Refusal
    {
        if (!m_Id.equalsIgnoreCase(need(req, "voucher_publisher")))
            throw new ServiceModule.Refusal(404, "unknown voucher publisher");
    }

    /** The price of one gram of gold in each currency of the price table. */
    private void lookupPrices(OFSMessage rep)
    {
        StringBuilder xml = new StringBuilder("<GoldPrice>");
        for (Map.Entry<String, Double> ent : m_State.m_Prices.entrySet())
        {
            String name;
            try
            {
                name = Currency.getInstance(ent.getKey()).getDisplayName(Locale.US);
            }
            catch (IllegalArgumentException iae)
            {
                name = ent.getKey();
            }
            xml.append("<Price currencycode=\"" + ent.getKey() + "\" currencyname=\""
                    + StringUtils.escapeForXML(name) + "\">" + ent.getValue() + "</Price>");
        }
        xml.append("</GoldPrice>");
        rep.setPriceData(StringUtils.encodeBase64(xml.toString().getBytes(), false));
    }

    private void selectPublisher(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        checkPublisher(req);
        rep.setAlgorithm("RSA");
        rep.setMin_length(2048);
    }

    /**
     * Assigns the wallet number, issues the certificate for the wallet's key, creates the voucher and
     * receipts folders and sends their caps encrypted to the wallet's key.
     */
    private void initKey(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        checkPublisher(req);
        PublicKey key = EncodingUtils.getPubkeyFromBase64Str(need(req, "public_key"));
        if (key == null)
            throw new ServiceModule.Refusal(400, "bad public key");
        String prefix = need(req, "VSprefix").toLowerCase(Locale.US);
        if (!prefix.matches("[a-z][a-z0-9]{2,23}"))
            throw new ServiceModule.Refusal(400, "wallet prefix must be 3 to 24 letters and digits, first a letter");
        State.Wallet wallet = new State.Wallet();
        wallet.m_VS = prefix + "-" + (m_State.m_NextWallet++) + "@" + m_Domain;
        try
        {
            Date now = new Date();
            wallet.m_Cert = new JcaX509v3CertificateBuilder(new X500Name("CN=" + m_Id),
                    BigInteger.valueOf(m_State.m_NextSerial++), now, new Date(now.getTime() + 3650L * 86400000L),
                    new X500Name("CN=" + wallet.m_VS), key)
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(m_State.m_PublisherKeys.getPrivate()))
                    .getEncoded();
        }
        catch (Exception e)
        {
            throw new ServiceModule.Refusal(500, "cannot issue certificate: " + e.getMessage());
        }
        wallet.m_VoucherFolder = m_State.newFolder();
        wallet.m_ReceiptsFolder = m_State.newFolder();
        State.Folder vf = m_State.m_Folders.get(wallet.m_VoucherFolder);
        State.Folder rf = m_State.m_Folders.get(wallet.m_ReceiptsFolder);
        String caps = "<vs_caps><VS_number>" + wallet.m_VS + "</VS_number>"
                + "<voucher_index>" + wallet.m_VoucherFolder + "</voucher_index>"
                + "<voucher_rd_cap>" + vf.m_RdCap + "</voucher_rd_cap>"
                + "<voucher_rw_cap>" + vf.m_RwCap + "</voucher_rw_cap>"
                + "<receipts_index>" + wallet.m_ReceiptsFolder + "</receipts_index>"
                + "<receipts_rd_cap>" + rf.m_RdCap + "</receipts_rd_cap><receipts_rw_cap>" + rf.m_RwCap
                + "</receipts_rw_cap></vs_caps>";
        m_State.m_Wallets.put(wallet.m_VS, wallet);
        m_State.save();

        rep.setCertificate(StringUtils.encodeBase64(wallet.m_Cert, false));
        rep.setKey_server_domain("pks." + m_Domain);
        rep.addKey_server_addr(new InetSocketAddress("localhost", m_Port + 3));
        rep.setCap_blob(EncodingUtils.makeBase64PubkeyEncStr(caps, key));
        rep.setPin_length(PIN_LENGTH);
        rep.setRecovery_ques_1(QUESTIONS[0]);
        rep.setRecovery_ques_2(QUESTIONS[1]);
        rep.setRecovery_ques_3(QUESTIONS[2]);
        rep.setRecovery_ques_4(QUESTIONS[3]);
        rep.setRecovery_ques_5(QUESTIONS[4]);
    }

    /** Stores the login and recovery data of a wallet made by REQ_init_key and publishes its cert. */
    private void initSafe(Element req) throws ServiceModule.Refusal
    {
        checkPublisher(req);
        String plain = EncodingUtils.getStrFromBase64PubkeyEnc(need(req, "details_blob"),
                m_State.m_PublisherKeys.getPrivate());
        Element det = EncodingUtils.buildElement(plain);
        if (det == null)
            throw new ServiceModule.Refusal(400, "wallet details do not decrypt");
        State.Wallet wallet = m_State.m_Wallets.get(need(det, "VS_number"));
        if (wallet == null || !wallet.m_Status.equals("init"))
            throw new ServiceModule.Refusal(404, "no new wallet " + det.elementTextTrim("VS_number"));
        String[] login = { wallet.m_VS, need(det, "long-phrase") };
        m_State.m_Logins.put(need(det, "hashkey"), login);
        m_State.m_LoginBlobs.put(need(det, "login_index"), need(det, "secret_details"));
        m_State.m_Recovery.put(need(det, "recovery_index"), need(det, "recovery_details"));
        wallet.m_Status = "active";
        m_State.save();
    }

    private void challenge(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        checkPublisher(req);
        String[] login = m_State.m_Logins.get(need(req, "hashkey"));
        if (login == null)
            throw new ServiceModule.Refusal(404, "no wallet with this ID and PIN");
        rep.setChallenge(login[1]);
    }

    private void loginBlob(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        checkPublisher(req);
        String blob = m_State.m_LoginBlobs.get(need(req, "login_index"));
        if (blob == null)
            throw new ServiceModule.Refusal(404, "no wallet with these credentials");
        rep.setLoginblob(blob);
    }

    private void discoverNet(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        checkPublisher(req);
        rep.setNetwork_conf_blob(StringUtils.encodeBase64(m_NetworkConf.getBytes(), false));
    }

    private void recoveryQuestions(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        checkPublisher(req);
        rep.setRecovery_ques_1(QUESTIONS[0]);
        rep.setRecovery_ques_2(QUESTIONS[1]);
        rep.setRecovery_ques_3(QUESTIONS[2]);
        rep.setRecovery_ques_4(QUESTIONS[3]);
        rep.setRecovery_ques_5(QUESTIONS[4]);
    }

    private void lookupRecovery(Element req, OFSMessage rep) throws ServiceModule.Refusal
    {
        checkPublisher(req);
        String blob = m_State.m_Recovery.get(need(req, "recovery_index"));
        if (blob == null)
            throw new ServiceModule.Refusal(404, "no wallet matches this wallet ID and these answers");
        rep.setRecovery_blob(blob);
    }
}
