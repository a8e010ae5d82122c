package org.alrinex.spark;

import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.wallet.WTabManager;

/**
 * Packet listener for the PKS connection. Handles a single PKS reply at a
 * time (such as a VP pubkey needed to finish a pending initSafe message), and
 * also performs synchronous lookups of VP and VS public keys on a key server.
 */

public final class PKSListener implements PacketListener
{

   public PKSListener(WalletClient plugin)
   {
      m_Plugin = plugin;
   }

   /**
    * Handles at most one PKS packet: every path ends by removing this listener from the PKS
    * connection, so setPendingMsg and listener registration must be redone for each initSafe.
    */
   public void processPacket(Packet packet)
   {
      XMPPConnection OFSconn = m_Plugin.getOFSConnection();
      WTabManager tm = m_Plugin.getWalletTabManager();

      if (packet instanceof PKSMessage)
      {
         PKSMessage thisMsg = (PKSMessage) packet;
         String opcode = thisMsg.getOpcode();

         VscState stateObj = m_Plugin.getVscState();
         stateObj.setLastActivity(thisMsg);

         if (thisMsg.getType() == IQ.Type.ERROR)
         {
            Log.error("Got an error: code " + thisMsg.getErrcode() + ", " + thisMsg.getErrmsg());

            tm.showError("PKS error code " + thisMsg.getErrcode() + ", " + thisMsg.getErrmsg());
            // An error reply ends this listener's one-shot job; the pending initSafe is left
            // unsent and stays set.
            m_PKSConn.removePacketListener(this);
            return;
         }

         if (opcode.equalsIgnoreCase("REP_pubkey"))
         {
            // Received a response to a REQ_get_pubkey asking for the
            // VP public key. Check that it's valid, encrypt *only the details
            // blob* in the pending initSafe message to that VP pubkey,
            // then transmit it over the OFS connection.
            PublicKey vpPubkey = EncodingUtils.getPubkeyFromBase64Str(thisMsg.getPublic_key());
            // An unparseable key aborts the pending send; nothing reaches the OFS.
            if (vpPubkey == null)
            {
               Log.error("VP pubkey transmitted was not valid");
               tm.showError("Invalid publisher pubkey");
               m_PKSConn.removePacketListener(this);
               return;
            }
            // Only the details blob is encrypted to the VP key; the rest of the initSafe goes out
            // as it was.
            String encDetBlob = EncodingUtils.makeBase64PubkeyEncStr(m_PendInitSafe.getDetails_blob(),
                                                              vpPubkey);
            // On encryption failure the pending message is left unchanged and is not sent.
            if (encDetBlob == null)
            {
               Log.error("Could not encrypt details blob for VP");
               tm.showError("error encrypting details blob with VP pubkey");
               m_PKSConn.removePacketListener(this);  // finished with PKS
               return;
            }
            m_PendInitSafe.setDetails_blob(encDetBlob);

            // Tell OFS listener to alert us to rejections of this initSafe
            // from OFS.
            PacketIDFilter pFilter = new PacketIDFilter(m_PendInitSafe.getPacketID());
            // The OFS listener is registered by packet ID before sending, so a rejection that
            // arrives right away is not missed.
            OFSconn.addPacketListener(m_Plugin.getOFSListener(), pFilter);

            OFSconn.sendPacket(m_PendInitSafe);

            m_Plugin.getVscState().setLastActivity(m_PendInitSafe);
            // Cleared after sending so a later stray REP_pubkey cannot resend the same initSafe.
            m_PendInitSafe = null;

         }
         else
         {
            Log.error("Unrecognized PKS opcode " + opcode + ", XML: " + packet.toXML());
            tm.showError("PKS reply opcode unrecognized, " + opcode);
         }
      }
      else
      {
         Log.error("Non-PKSMessage packet received, with XML: " + packet.toXML());
      }

      // We always remove ourselves from the packet listener list so we only
      // ever process a single PKS packet.
      m_PKSConn.removePacketListener(this);
   }

   /**
    * Must be called before this listener is registered, since a REP_pubkey reply dereferences the
    * pending message.
    */
   public void setPendingMsg(OFSMessage msg)
   {
      m_PendInitSafe = msg;
   }

   /**
    * A null or unconnected connection is ignored and the current one is kept. Otherwise the old
    * connection is disconnected before being replaced, so only one PKS session is ever held.
    */
   public void setPKSConnection(XMPPConnection conn)
   {
      if (conn != null && conn.isConnected())
      {
         if (m_PKSConn != null)
         {
            m_PKSConn.disconnect();
         }
         m_PKSConn = conn;
      }
   }

   /**
    * Picks a key server domain uniformly at random, spreading lookups across servers. Returns null
    * when no key servers are configured. With one domain the random draw is skipped and index 0 is
    * used.
    */
   private String getRandomPKSDomain()
   {
      VsSecrets secrets = m_Plugin.getLoginSecrets();
      HashMap<String, ArrayList<InetSocketAddress>> keyServers = secrets.getKeyServers();
      
      if (keyServers.isEmpty())
      {
         Log.error("No key servers defined");
         return null;
      }

      ArrayList<String> pksDomains = new ArrayList<String>(keyServers.keySet());

      int numDom = pksDomains.size();
      int domIdx = 0;
      if (numDom > 1)
      {
         Random rng = new Random();
         domIdx = rng.nextInt(numDom);
      }
      String pickedDom = pksDomains.get(domIdx);
      
      return pickedDom;
   }
   
   /**
    * Sends a REQ_get_pubkey request for a Vault Pub (VP) key to a randomly
    * chosen PKS. If the existing PKS connection is not to that PKS domain, it
    * is shut down and a new one is created. This method is synchronous, it
    * waits up to the plugin's timeout before giving up on a reply.
    *
    * @param keyId The key ID of the VP to obtain the key for; the publisher
    *              is used if null or empty.
    * @return VP public key or null if any failure occurs.
    */
   public PublicKey obtainVPpubkey(String keyId)
   {
      VsSecrets secrets = m_Plugin.getLoginSecrets();
      // An empty or null key ID falls back to the publisher's ID from the login secrets.
      if (keyId == null || keyId.isEmpty())
      {
         keyId = secrets.getPublisher();
      }

      VscState vsState = m_Plugin.getVscState();
      WTabManager tm = m_Plugin.getWalletTabManager();

      String pksDomain = getRandomPKSDomain();
      if (pksDomain == null)
      {
         Log.error("Cannot look up pubkey Id " + keyId + ", no key servers defined");
         tm.showError("cannot look up public key for key Id " + keyId, "no key servers defined");
         return null;
      }

      PKSMessage getVPkey = new PKSMessage();
      getVPkey.setType(IQ.Type.GET);
      getVPkey.setTo(pksDomain);
      getVPkey.setOpcode("REQ_get_pubkey");
      getVPkey.setUser_id(keyId);
      // The packet ID is unique per request; the reply collector below matches on it, so it must
      // be set before the collector is created.
      getVPkey.setPacketID("get_" + vsState.getNextPKSid());

      // Now, check if we have an existing connection to the right PKS. If not,
      // abandon existing PKS connection and create a new one.
      boolean needNewConn = true;
      // An existing session is reused only if it is still connected and its service name matches
      // the chosen domain; otherwise a new one is built.
      if (m_PKSConn != null && m_PKSConn.isConnected() && m_PKSConn.getServiceName().equals(pksDomain))
      {
         needNewConn = false;
      }

      if (needNewConn)
      {
         if (m_PKSConn != null && m_PKSConn.isConnected())
         {
            closePKSConnection();
         }

         // reduce wait time so if a key server fails in one manner or another
         //  it fails more quickly
         int orgTimeout = SmackConfiguration.getPacketReplyTimeout();
         // The global Smack reply timeout is lowered to 10 seconds while connecting so a dead key
         // server fails fast. It is global, so it must be restored after the loop whatever the
         // outcome.
         SmackConfiguration.setPacketReplyTimeout(10000);
         
         ArrayList<InetSocketAddress> paths = secrets.getKeyServers().get(pksDomain);
         InetSocketAddress usedServ = null;

         // Paths are tried in order and the loop breaks on the first one that both connects and
         // logs in anonymously.
         for (InetSocketAddress keyServ : paths)
         {
            ConnectionConfiguration cc = new ConnectionConfiguration(keyServ.getHostString(), keyServ.getPort(),
                                                                     pksDomain);
            // TLS is required; a server that cannot negotiate it fails the connect and the next
            // path is tried.
            cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            XMPPConnection pksConn = new XMPPConnection(cc);
            
            
            // For any path other than the first, do a quick ping of the
            //  PKS host on port 80 and skip the path if it doesn't answer.
            String ofsHost = m_Plugin.getOFSConnection().getHost();
            // Once the OFS connection is stale, skip key servers on the same
            // host as the OFS.
            if (m_Plugin.getTimeSinceInit() >= 120 && keyServ.getHostString().equals(ofsHost))
            {
               Log.debug("Skipped over PKS host " + keyServ.getHostString()
                         + " because it's same as OFS domain " + ofsHost
                         + " which is stale by " + m_Plugin.getTimeSinceInit() + " seconds.");
               continue;
            }

            boolean pinged = false;
            // Only the first path is tried without a ping; later ones must answer a port 80 ping
            // first, or they are skipped.
            if (paths.indexOf(keyServ) != 0)
            {
               if (!m_Plugin.port80KitePing(keyServ.getHostString()))
               {
                  Log.error("Ping " + keyServ.getHostString() + ":80 failed");
                  continue;
               }
               pinged = true;
            }

            try
            {
               pksConn.connect();
            }
            catch (XMPPException xe)
            {
               Log.error("Could not connect to PKS " + pksDomain + " at " + keyServ.getHostString() + ":"
                  + keyServ.getPort());
               // If the connect failed and no ping was done yet, a successful ping earns one
               // retry; a host that already passed the ping gets no retry.
               if (!pinged && m_Plugin.port80KitePing(keyServ.getHostString()))
               {
                  // Try once more in case it's just slow
                  try
                  {
                     pksConn.connect();
                  }
                  catch (XMPPException xe2)
                  {
                     Log.error("Also failed after :80 ping");
                     continue;
                  }
               }
               else
               {
                  continue;
               }
            }

            try
            {
               pksConn.loginAnonymously();
               Log.debug("Successful connect to PKS " + pksDomain + " at path " + keyServ.getHostString()
                  + ":" + keyServ.getPort());
               setPKSConnection(pksConn);
               usedServ = keyServ;   // success!
            }
            catch (XMPPException xe)
            {
               Log.error("Could not login anon to PKS " + pksDomain + " at path " + keyServ.getHostString()
                  + ":" + keyServ.getPort(), xe);
               // A failed login leaves the socket open, so it is disconnected here before moving
               // on.
               pksConn.disconnect();
               continue;
            }
            break;
         }

         // Restored on every path out of the loop, including when no server worked.
         SmackConfiguration.setPacketReplyTimeout(orgTimeout);

         // Fails if no path succeeded, because setPKSConnection is only called after a successful
         // login.
         if (m_PKSConn == null || !m_PKSConn.isConnected())
         {
            tm.showError("unable to fetch " + keyId + " pubkey from key server", "PKS connect failed", "log out and try again later");
            return null;
         }
         
         // If it didn't connect to the first gateway, reorder the gateway
         //   lists so the working host is tried first
         String connHost = m_PKSConn.getHost();
         // If a later path worked, that host is moved to the front of the key server list for next
         // time. The SDS and DHT lists are reordered too, but only for services not yet connected,
         // so live sessions are not affected.
         if (paths.indexOf(usedServ) != 0)
         {
            m_Plugin.reorderGateways(paths, connHost);
            if (m_Plugin.getSDSListener().getSDSConnection() == null)
            {
               m_Plugin.reorderGateways(m_Plugin.getLoginSecrets().getSDSGateways(), connHost);
            }
            if (m_Plugin.getDHTListener().getDHTConnection() == null)
            {
               m_Plugin.reorderGateways(m_Plugin.getLoginSecrets().getDHTNodes(), connHost);
            }
         }
      }



      PacketIDFilter pksFilt = new PacketIDFilter(getVPkey.getPacketID());
      // The collector is created before sending so a quick reply cannot be missed.
      PacketCollector repColl = m_PKSConn.createPacketCollector(pksFilt);
      getVPkey.setFrom(m_PKSConn.getUser());
      m_PKSConn.sendPacket(getVPkey);
      vsState.setLastActivity(getVPkey);
      // Blocks up to the plugin timeout; null means no reply in time.
      Packet pksRep = repColl.nextResult(m_Plugin.getTimeout());
      repColl.cancel();

      if (pksRep == null)
      {
         Log.error("PKS not responding");
         tm.showError("unable to fetch " + keyId + " pubkey from key server", "timeout, PKS not responding", "try again later");
         // On timeout the session is dropped so the next lookup picks a domain and connects
         // afresh.
         closePKSConnection();  // this PKS is dead to us. Make a new session next time
         return null;
      }

      if (pksRep instanceof PKSMessage)
      {
         PKSMessage ksRep = (PKSMessage) pksRep;
         String pksOp = ksRep.getOpcode();
         vsState.setLastActivity(ksRep);
         if (ksRep.getType() == IQ.Type.ERROR)
         {
            Log.error("Got an error: code " + ksRep.getErrcode() + ", " + ksRep.getErrmsg());
            tm.showError("unable to fetch " + keyId + " pubkey from key server", "received error code " + ksRep.getErrcode() + " , " + ksRep.getErrmsg());
            return null;
         }

         PublicKey retKey = null;
         // Any opcode other than REP_pubkey yields null without a user-facing error.
         if (pksOp.equalsIgnoreCase("REP_pubkey"))
         {
            retKey = EncodingUtils.getPubkeyFromBase64Str(ksRep.getPublic_key());
            if (retKey == null)
            {
               Log.error("Null pubkey after parsing");
               tm.showError("unable to fetch " + keyId  + " pubkey from key server", "unparseable key received");
            }
         }
         else
         {
            Log.error("Aberrant opcode " + pksOp + " on PKS reply");
         }
         return retKey;
      }
      else
      {
         Log.error("Weird non-PKSMessage IQ received from PKS: " + pksRep.toXML());
         return null;
      }

   }

   /**
    * Sends a REQ_get_cert request to obtain the VS certificate for the given
    * wallet and returns the public key from that certificate.
    *
    * @param vsNum The VS account number.
    * @return VS public key or null if any failure occurs.
    */
   public PublicKey obtainVSpubkey(String vsNum)
   {
      VscState vsState = m_Plugin.getVscState();
      VsSecrets secrets = m_Plugin.getLoginSecrets();
      WTabManager tm = m_Plugin.getWalletTabManager();

      String pksDomain = getRandomPKSDomain();
      if (pksDomain == null)
      {
         Log.error("Cannot look up wallet key, no key servers defined");
         tm.showError("cannot look up public key for wallet Id " + vsNum, "no key servers defined");
         return null;
      }

      PKSMessage getCert = new PKSMessage();
      getCert.setType(IQ.Type.GET);
      getCert.setTo(pksDomain);
      getCert.setPacketID("get_" + vsState.getNextPKSid());
      getCert.setOpcode("REQ_get_cert");
      getCert.setUser_id(vsNum);

      // Now, check if we have an existing connection to the right PKS. If not,
      // abandon existing PKS connection and create a new one.
      boolean needNewConn = true;
      // Same reuse rule as the VP lookup: same domain and still connected.
      if (m_PKSConn != null && m_PKSConn.isConnected() && m_PKSConn.getServiceName().equals(pksDomain))
      {
         needNewConn = false;
      }

      if (needNewConn)
      {
         if (m_PKSConn != null && m_PKSConn.isConnected())
         {
            closePKSConnection();
         }

         // reduce wait time so if a key server fails in one manner or another
         // it fails more quickly
         int orgTimeout = SmackConfiguration.getPacketReplyTimeout();
         // Lowered to 10 seconds for the connect attempts and restored after the loop.
         SmackConfiguration.setPacketReplyTimeout(10000);
         
         ArrayList<InetSocketAddress> paths = secrets.getKeyServers().get(pksDomain);
         InetSocketAddress usedServ = null;
         for (InetSocketAddress keyServ : paths)
         {
            ConnectionConfiguration cc = new ConnectionConfiguration(keyServ.getHostString(), keyServ.getPort(),
                                                                     pksDomain);
            cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            XMPPConnection pksConn = new XMPPConnection(cc);
            
            // For any path other than the first, do a quick ping of the
            //  PKS host on port 80 and skip the path if it doesn't answer.
            
            // Once the OFS connection is stale, skip key servers on the same
            // host as the OFS.
            String ofsHost = m_Plugin.getOFSConnection().getHost();
            if (m_Plugin.getTimeSinceInit() >= 120 && keyServ.getHostString().equals(ofsHost))
            {
               Log.debug("Skipped over PKS host " + keyServ.getHostString()
                         + " because it's same as OFS domain " + ofsHost
                         + " which is stale by " + m_Plugin.getTimeSinceInit() + " seconds.");
               continue;
            }
            boolean pinged = false;
            // The first path gets no ping; later paths must answer a port 80 ping or they are
            // skipped.
            if (paths.indexOf(keyServ) != 0)
            {
               if (!m_Plugin.port80KitePing(keyServ.getHostString()))
               {
                  Log.error("Ping " + keyServ.getHostString() + ":80 failed");
                  continue;
               }
               pinged = true;
            }

            try
            {
               pksConn.connect();
            }
            catch (XMPPException xe)
            {
               Log.error("Could not connect to PKS " + pksDomain + " at " + keyServ.getHostString() + ":"
                  + keyServ.getPort());
               if (!pinged && m_Plugin.port80KitePing(keyServ.getHostString()))
               {
                  // Try again in case it's just slow
                  try
                  {
                     pksConn.connect();
                  }
                  catch (XMPPException xe2)
                  {
                     Log.error("Also failed after :80 ping");
                     continue;
                  }
               }
               else
               {
                  continue;
               }
            }

            try
            {
               pksConn.loginAnonymously();
               Log.debug("Successful connect to PKS " + pksDomain + " at path " + keyServ.getHostString()
                  + ":" + keyServ.getPort());
               setPKSConnection(pksConn);
               usedServ = keyServ;  // success!
            }
            catch (XMPPException xe)
            {
               Log.error("Could not login anon to PKS " + pksDomain + " at path " + keyServ.getHostString()
                  + ":" + keyServ.getPort(), xe);
               pksConn.disconnect();
               continue;
            }
            break;
         }
         
         SmackConfiguration.setPacketReplyTimeout(orgTimeout);

         if (m_PKSConn == null || !m_PKSConn.isConnected())
         {
            tm.showError("unable to fetch wallet Id " + vsNum + " pubkey from key server", "could not connect to PKS", "log out and try again later");
            return null;
         }
         
         // If it didn't connect to the first gateway, reorder the gateway
         //   lists so the working host is tried first
         String connHost = m_PKSConn.getHost();
         // A working host that was not first in the list is moved to the front, along with SDS and
         // DHT lists for services not yet connected.
         if (paths.indexOf(usedServ) != 0)
         {
            m_Plugin.reorderGateways(paths, connHost);
            if (m_Plugin.getSDSListener().getSDSConnection() == null)
            {
               m_Plugin.reorderGateways(m_Plugin.getLoginSecrets().getSDSGateways(), connHost);
            }
            if (m_Plugin.getDHTListener().getDHTConnection() == null)
            {
               m_Plugin.reorderGateways(m_Plugin.getLoginSecrets().getDHTNodes(), connHost);
            }
         }
      }



      PacketIDFilter pksFilt = new PacketIDFilter(getCert.getPacketID());
      // Created before sending so the reply cannot arrive unseen.
      PacketCollector repColl = m_PKSConn.createPacketCollector(pksFilt);
      getCert.setFrom(m_PKSConn.getUser());
      m_PKSConn.sendPacket(getCert);
      vsState.setLastActivity(getCert);
      Packet pksRep = repColl.nextResult(m_Plugin.getTimeout());
      repColl.cancel();

      if (pksRep == null)
      {
         Log.error("PKS not responding");
         tm.showError("unable to fetch wallet Id " + vsNum + " pubkey from key server", "timeout, PKS not responding", "try again later");
         closePKSConnection();
         return null;
      }

      if (pksRep instanceof PKSMessage)
      {
         PKSMessage ksRep = (PKSMessage) pksRep;
         String pksOp = ksRep.getOpcode();
         vsState.setLastActivity(ksRep);
         if (ksRep.getType() == IQ.Type.ERROR)
         {
            tm.showError("unable to fetch wallet Id " + vsNum + " pubkey from key server", "received error code "
               + ksRep.getErrcode() + ", " + ksRep.getErrmsg());
            return null;
         }

         PublicKey vsPubKey = null;
         // Only a REP_cert reply is accepted; the key is taken from the parsed X.509 certificate.
         if (pksOp.equalsIgnoreCase("REP_cert"))
         {
            X509Certificate vsCert = EncodingUtils.getCertFromBase64Str(ksRep.getCertificate());
            if (vsCert != null)
            {
               vsPubKey = vsCert.getPublicKey();
            }
            else
            {
               Log.error("Null VS cert after parsing");
               tm.showError("unable to fetch wallet Id " + vsNum  + " pubkey from key server", "unparseable certificate received");
               return null;
            }
         }
         else
         {
            Log.error("Aberrant opcode " + pksOp + " on PKS reply");
            tm.showError("unable to fetch wallet Id " + vsNum  + " pubkey from key server", "bad reply opcode");
            return null;
         }
         return vsPubKey;
      }
      else
      {
         Log.error("Weird non-PKSMessage IQ received from PKS: " + pksRep.toXML());
         return null;
      }
   }

   /**
    * Disconnects and discards the PKS connection, if any.
    */
   public void closePKSConnection()
   {
      if (m_PKSConn != null)
      {
         m_PKSConn.disconnect();
         m_PKSConn = null;
      }
   }
   
   private WalletClient m_Plugin;
   private XMPPConnection m_PKSConn;
   private OFSMessage m_PendInitSafe;
}
