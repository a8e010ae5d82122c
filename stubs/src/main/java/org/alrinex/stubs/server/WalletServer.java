/*
 * The server stand-in (the wallet's servers can't be had): an embedded XMPP server (Apache Vysper) on
 * 127.0.0.1 with the user accounts given at start, STARTTLS, SASL PLAIN and ANONYMOUS, and disco#items
 * of the server domain naming the wallet components the plugin looks for.
 */
package org.alrinex.stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.Anonymous;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.server.XMPPServer;

public class WalletServer
{
    public static final String VP_NAME = "Voucher Publisher (VP) Interface Component";
    public static final String SDS_NAME = "Secure Data Store (SDS) Interface Component";
    public static final String SVX_NAME = "Silent Vault Exchange (SVX) Interface Component";
    public static final String SVM_NAME = "Silent Vault Market (SVM) Interface Component";

    private final String m_Domain;
    private final int m_Port;
    private final List<XMPPServer> m_Servers = new ArrayList<XMPPServer>();

    public WalletServer(String domain, int port)
    {
        m_Domain = domain;
        m_Port = port;
    }

    public String getDomain() { return m_Domain; }

    /** The exchange's id, listed after "::" in its component name; it shares the wallets' domain. */
    public String getSVXId() { return "exchange@" + m_Domain; }

    /** The market's id, listed after "::" in its component name. */
    public String getSVMId() { return "market@" + m_Domain; }

    /** Starts an XMPP server for one domain on 127.0.0.1 with the given "user:password" accounts. */
    public XMPPServer startXmpp(String domain, int port, List<String> users) throws Exception
    {
        // Smack 3.2.1 stalls on its first TLS 1.3 session until its reply timeout, then logs in without SASL
        System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
        XMPPServer server = new XMPPServer(domain);
        server.addEndpoint(new LoopbackEndpoint(port));
        StorageProviderRegistry reg = new MemoryStorageProviderRegistry();
        AccountManagement accounts = (AccountManagement) reg.retrieve(AccountManagement.class);
        for (String user : users)
        {
            int colon = user.indexOf(':');
            accounts.addUser(EntityImpl.parseUnchecked(user.substring(0, colon) + "@" + domain), user.substring(colon + 1));
        }
        server.setStorageProviderRegistry(reg);
        server.setSASLMechanisms(Arrays.<SASLMechanism>asList(new Plain(), new Anonymous()));
        server.setTLSCertificateInfo(keystoreFile(), "standin");
        server.start();
        m_Servers.add(server);
        return server;
    }

    /** The keystore as a file: Vysper reads it again for each TLS session, which a stream does only once. */
    private static File keystoreFile() throws IOException
    {
        File file = File.createTempFile("standin-server", ".jks");
        file.deleteOnExit();
        InputStream in = WalletServer.class.getResourceAsStream("/standin-server.jks");
        try
        {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        finally
        {
            in.close();
        }
        return file;
    }

    /** Starts the gateway server: the users' own server, which lists the wallet components. */
    public void start(List<String> users) throws Exception
    {
        XMPPServer gateway = startXmpp(m_Domain, m_Port, users);
        DiscoItemsModule disco = new DiscoItemsModule(m_Domain);
        disco.addItem("vp." + m_Domain, VP_NAME);
        disco.addItem("sds." + m_Domain, SDS_NAME);
        disco.addItem("svx." + m_Domain, SVX_NAME + "::" + getSVXId());
        disco.addItem("svm." + m_Domain, SVM_NAME + "::" + getSVMId());
        gateway.addModule(disco);
    }

    public void stop()
    {
        for (XMPPServer server : m_Servers)
            server.stop();
        m_Servers.clear();
    }

    /**
     * Arguments: [--domain D] [--port P] user:password ...
     */
    public static void main(String[] args) throws Exception
    {
        String domain = "localhost";
        int port = 5222;
        List<String> users = new ArrayList<String>();
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("--domain"))
                domain = args[++i];
            else if (args[i].equals("--port"))
                port = Integer.parseInt(args[++i]);
            else
                users.add(args[i]);
        }
        WalletServer server = new WalletServer(domain, port);
        server.start(users);
        System.out.println("Server stand-in ready: domain " + domain + " on 127.0.0.1:" + port + ", users " + users);
    }
}
