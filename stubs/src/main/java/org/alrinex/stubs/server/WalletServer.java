/*
 * The server stand-in (the wallet's servers can't be had): embedded XMPP servers (Apache Vysper) on
 * 127.0.0.1 with STARTTLS, SASL PLAIN and ANONYMOUS. The gateway (the users' own server, with the user
 * accounts given at start) lists the wallet components in the disco#items of its domain and serves the
 * publisher; the data store, record store and key server are servers of their own on the next three
 * ports, for the plugin's anonymous connections. Their state is kept in the data folder.
 */
package org.alrinex.stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.Anonymous;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.server.XMPPServer;

public class WalletServer
{
    public static final String VP_NAME = "Voucher Publisher (VP) Interface Component";
    public static final String SDS_NAME = "Secure Data Store (SDS) Interface Component";
    public static final String SVX_NAME = "Silent Vault Exchange (SVX) Interface Component";
    public static final String SVM_NAME = "Silent Vault Market (SVM) Interface Component";

    private final String m_Domain;
    private final int m_Port;
    private final File m_DataDir;
    private final List<XMPPServer> m_Servers = new ArrayList<XMPPServer>();
    private State m_State;
    private Publisher m_Publisher;
    private Exchange m_Exchange;

    /** dataDir: where the state is kept; it is read at the first start */
    public WalletServer(String domain, int port, File dataDir)
    {
        m_Domain = domain;
        m_Port = port;
        m_DataDir = dataDir;
    }

    public String getDomain() { return m_Domain; }

    public State getState() { return m_State; }

    public Publisher getPublisher() { return m_Publisher; }

    public Exchange getExchange() { return m_Exchange; }

    /** The exchange's id, listed after "::" in its component name; it shares the wallets' domain. */
    public String getSVXId() { return "exchange@" + m_Domain; }

    /** The market's id, listed after "::" in its component name. */
    public String getSVMId() { return "market@" + m_Domain; }

    /** Starts an XMPP server for one domain on 127.0.0.1 with the given "user:password" accounts. */
    public XMPPServer startXmpp(String domain, int port, List<String> users) throws Exception
    {
        // Smack 3.2.1 stalls on its first TLS 1.3 session until its reply timeout, then logs in without SASL.
        // This takes effect only before the JVM's first TLS use; .mvn/jvm.config sets it for Maven's JVM.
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
        // Vysper hands each stanza to a pool of ten threads, so the reply to one stanza can go out
        // before the stream header written for the one before it is marked sent, and then carries a
        // second XML prolog that Smack refuses. One thread takes the server's stanzas in order.
        Field pool = QueuedStanzaProcessor.class.getDeclaredField("executor");
        pool.setAccessible(true);
        pool.set(server.getServerRuntimeContext().getStanzaProcessor(), Executors.newSingleThreadExecutor());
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

    /**
     * Starts the gateway server (the users' own server, which lists the wallet components and serves the
     * publisher), then the data store, record store and key server. Can be called again after stop.
     */
    public void start(List<String> users) throws Exception
    {
        if (m_State == null)
        {
            m_State = State.load(m_DataDir);
            m_Publisher = new Publisher(m_State, m_Domain, m_Port);
            m_Exchange = new Exchange(m_State, m_Domain, m_Publisher.payments());
        }
        XMPPServer gateway = startXmpp(m_Domain, m_Port, users);
        DiscoItemsModule disco = new DiscoItemsModule(m_Domain);
        disco.addItem("vp." + m_Domain, VP_NAME);
        disco.addItem("sds." + m_Domain, SDS_NAME);
        disco.addItem("svx." + m_Domain, SVX_NAME + "::" + getSVXId());
        disco.addItem("svm." + m_Domain, SVM_NAME + "::" + getSVMId());
        gateway.addModule(disco);
        gateway.addModule(new ServiceModule("vsc_ofs", Publisher.NAMESPACE, m_Publisher, m_State));
        gateway.addModule(new ServiceModule("vsc_ofs", Exchange.NAMESPACE, m_Exchange, m_State));
        m_Exchange.setGateway(gateway, users);
        List<String> none = new ArrayList<String>();
        startXmpp("sds." + m_Domain, m_Port + 1, none)
                .addModule(new ServiceModule("vsc_sds", DataStore.NAMESPACE, new DataStore(m_State), m_State));
        startXmpp("dht." + m_Domain, m_Port + 2, none)
                .addModule(new ServiceModule("vsc_dht", RecordStore.NAMESPACE, new RecordStore(m_State), m_State));
        startXmpp("pks." + m_Domain, m_Port + 3, none)
                .addModule(new ServiceModule("sys_pks", KeyServer.NAMESPACE, new KeyServer(m_State), m_State));
    }

    public void stop()
    {
        for (XMPPServer server : m_Servers)
            server.stop();
        m_Servers.clear();
    }

    /**
     * Arguments: [--domain D] [--port P] [--data DIR] user:password ... Then reads console commands
     * from standard input.
     */
    public static void main(String[] args) throws Exception
    {
        // a domain with a dot: the plugin's recovery pane rejects wallet IDs without one
        String domain = "wallet.test";
        int port = 5222;
        File data = new File(System.getProperty("user.home"), ".wallet-standin");
        List<String> users = new ArrayList<String>();
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("--domain"))
                domain = args[++i];
            else if (args[i].equals("--port"))
                port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--data"))
                data = new File(args[++i]);
            else
                users.add(args[i]);
        }
        WalletServer server = new WalletServer(domain, port, data);
        try
        {
            server.start(users);
        }
        catch (Exception e)
        {
            // Vysper leaves threads running that would keep the process alive
            System.err.println("Server stand-in could not start: " + e);
            System.exit(1);
        }
        System.out.println("Server stand-in ready: domain " + domain + " on 127.0.0.1:" + port + "-" + (port + 3)
                + ", users " + users + ", data in " + data + ". Type help for the console commands.");
        new Console(server, users).run(System.in, System.out);
    }
}
