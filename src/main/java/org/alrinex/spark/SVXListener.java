package org.alrinex.spark;

import java.security.PublicKey;
import java.util.Hashtable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.svx.XTabManager;

/**
 * <p>The <code>SVXListener</code> is an XMPP and SVX reply listener
 * implementation. It listens to the XMPP point to point connection
 * for reply messages (IQ type packets with SVGSVXIQ extensions) and 
 * SVX broadcasts (message type packets with SVGSVXMessage extensions).
 * The messages will then be (decrypted or validated if necessary, and
 * then) passed to the appropriate UI elements or methods to refresh
 * the user interfaces.
 * </p><p>
 * This handler also handles the various packet filters for the XMPP 
 * connection. It will add and remove filters for IQ packets as requested,
 * so that the queue of packets doesn't accumulate.
 * </p><p>
 * Note that a typical discipline when interacting with the XMPP receive 
 * listener thread is to place the XMPP packet filters with the callback in
 * place before the request, send the request, then expect the listener thread
 * to handle with passing the response from the packet queue into appropriate
 * UI calls, ie <code>processConfigReply()</code>, <code>processOffersReply()</code>
 * etc. Then respective filters removed from the listener immediately to keep
 * the packet queue from accumulating packets.
 * </p>
 */
public final class SVXListener implements PacketListener, Runnable {
   
   private WalletClient m_Plugin;
   private Hashtable<String, PacketIDFilter> m_FilterMap;
   
   
   /**
    * Constructor, pass in the plugin
    * @param plugin A reference to the top-level WalletClient plugin 
    * object created by Spark
    */
   public SVXListener(WalletClient plugin) {
      m_Plugin = plugin;
      m_FilterMap = new Hashtable<String, PacketIDFilter>();
   }

    /**
    * Process a packet received in the XMPP channel. Normally, this
    * would be a Message consisting of Information, Warning, or Error
    * messages duplicating and on the system Channel, or an IQ 
    * type packet, which will require more detailed processing based 
    * on the message pending.
    * @param packet A packet of data received from XMPP
    */
   public void processPacket(Packet packet) {
      XTabManager xtm = m_Plugin.getExchangeTabManager();
      VscState stData = m_Plugin.getVscState();

      if (packet instanceof Message) {
         PacketExtension pExt = packet.getExtension("vsc_ofs", 
               "jabber:message:silent-vault#vsc-ofs");

         if (pExt == null || !(pExt instanceof SVGSVXMessage)) {
            Log.error("Message from OFS without valid extension");
            return;
         }

         //The payload of this message is stuffed into xml entities and
         //is unencrypted. Its contents are a SYS_BROADCAST message
         SVGSVXMessage broadCst = (SVGSVXMessage)pExt;

         if (!broadCst.getOpcode().equalsIgnoreCase("NFY_sys_broadcast")) {
            Log.error("Weird opcode on Message packet extension, " + 
                  broadCst.getOpcode());
            return;
         }

         String level = broadCst.getLevel();
         if (level.equals("info")) {
            xtm.showInfo(broadCst.getText());
         } else if (level.equals("warning")) {
            xtm.showWarning(broadCst.getText());
         } else {
            xtm.showError(broadCst.getText());
            if (broadCst.getText().endsWith("shutting down NOW")) {
               xtm.getMenuPane().pushDisconnect();
            }
         }

      } else if (packet instanceof IQ) {
         if (!(packet instanceof SVGSVXIQ)) {
            Log.error("Unexpected IQ packet, " + packet.toXML());
            return;
         }
         SVGSVXIQ svxMsg = (SVGSVXIQ)packet;

         //Record the last activity for connection diagnostics
         stData.setLastActivity(svxMsg);

         String repBlob = svxMsg.getRepBlob();
         if (repBlob.isEmpty() && svxMsg.getType() != IQ.Type.ERROR) {
            //Nothing to process without data, unless it is an error reply
            Log.debug("Empty SVX reply blob, cannot process");
            return;
         }

         SVXBlock svxReply = null;
         String reply = null;
         String opcode = null;
         VsSecrets secrets = m_Plugin.getLoginSecrets();
         String decBlob = EncodingUtils.getStrFromBase64PubkeyEnc(repBlob, 
               secrets.getPrivKey());

         if (decBlob == null) {
            //Some error responses can come in the clear instead of encrypted
            if (svxMsg.getType() == IQ.Type.ERROR) { 
               svxReply = new SVXBlock(true);
               reply = "<svxBlock>" + repBlob + "</svxBlock>";
               if (!svxReply.parseBlock(reply)) { 
                  xtm.showError(svxMsg.getErrMsg(), 
                     "code " + svxMsg.getErrCode());
                  return;
               }

               //Doesn't matter what the opcode is for error messages,
               //because the handlers depend on whether we're here in
               //error state or not
               opcode = svxReply.getOpcode();
            } else { //ie, not "error" type
               //If it's not an encrypted error response, it should
               //be 'clear' block, Base64 encoded, but not crypto signed
               svxReply = new SVXBlock(false);
               reply = "<svxBlock>" +
                           new String(Base64.decode(repBlob)) +
                        "</svxBlock>";
               if (!svxReply.parseBlock(reply)) {
                  Log.error("Unable to parse clear SVX reply");
                  xtm.showError("SVX clear reply message did not parse");
                  return;
               }

               opcode = svxReply.getOpcode();

               //Clear messages other than REP_offers are not trusted,
               //they need to be encrypted and signed
               if (!opcode.equalsIgnoreCase("REP_offers")) {
                  Log.error("SVX reply opcode " + opcode + " not encrypted!");
                  xtm.showError("SVX reply message wasn't encrypted, ignored");
                  return;
               }
            }
         } else {
            //Message decrypted
            svxReply = new SVXBlock(false);
            reply = "<svxBlock>" + decBlob + "</svxBlock>";
            if (!svxReply.parseBlock(reply)) {
               Log.error("Unable to parse SVX reply block");
               xtm.showError("SVX encrypted reply message did not parse");
               return;
            }
            opcode = svxReply.getOpcode();
         }

         if (!svxReply.isError()) {
            //Attempt to validate the signature on the blob
            PublicKey svxKey = secrets.getSVXKey();
            if (svxKey == null) {
               Log.error("No SVX pubkey available for sig check");
               return;
            }
            if (!svxReply.sigVerify(svxKey)) {
               Log.error("SVX signature check failed on " + opcode);
               return;
            }
         }

         //Hand the reply to the pane handling its opcode
         if (opcode.equalsIgnoreCase("REP_config")) {
            xtm.getConnectPane().processConfigReply(svxReply);
            if (!svxReply.isError()) {
               xtm.queueTransition(new Integer(XTabManager.M_HOME_INIT));
               new Thread(this).run();
            }

         } else if (opcode.equalsIgnoreCase("REP_purchase_terms")) {
            xtm.getBuyPane().processPurchaseTerms(svxReply);

         } else if (opcode.equalsIgnoreCase("REP_sale_terms")) {
            xtm.getSellPane().processSaleTerms(svxReply);

         } else if (opcode.equalsIgnoreCase("REP_voucher_sold")) {
            xtm.getSellPane().processFundingReply(svxReply);

         } else if (opcode.equalsIgnoreCase("REP_offer_entered")) {
            xtm.getTradePane().processOfferReply(svxReply);

         } else if (opcode.equalsIgnoreCase("REP_offer_funded")) {
            //Funding replies can come by through three separate screens
            int xTabState = xtm.getCurrentState();
            if (xTabState == 9) {
               xtm.getTradePane().processFundingReply(svxReply);

            } else if (xTabState == 6) {
               xtm.getOffersPane().processFundingReply(svxReply);                  

            } else if (xTabState == 11) {
               xtm.getAcceptPane().processFundingReply(svxReply);

            } else {
               Log.error("Unexpected XTab state on " + opcode + ": " + xTabState);                  
            }

         } else if (opcode.equalsIgnoreCase("REP_offers")) {
            xtm.getSearchPane().processOffersReply(svxReply);

         } else if (opcode.equalsIgnoreCase("REP_accept_entered")) {
            xtm.getAcceptPane().processAcceptReply(svxReply);

         } else if (opcode.equalsIgnoreCase("REP_offer_status")) {
            xtm.getOffersPane().processOffersReply(svxReply);

         } else if (opcode.equalsIgnoreCase("REP_offer_pickup")) {
            xtm.getOffersPane().processPickupReply(svxReply);

         } else if (opcode.equalsIgnoreCase("REP_offer_canceled")) {
            xtm.getOffersPane().processCancelReply(svxReply);

         } else {
            Log.error("Unrecognized SVX reply opcode, " + opcode);
         }
      } else {
         Log.error("Unexpected (Presence?) packet: " + packet.toXML());
      }
      //Drop the filter for this packet ID, if there is one
      removeFilter(packet.getPacketID());
   } //processPacket()
   

   
   /**
    * Send the request message and then block waiting for the reply message
    * if the message sent is of IQ type
    * @param cBlock A pre-signed client block to send to the Exchange
    * @return boolean True if the send and any responding was received without errors,
    * otherwise false.
    */
   public boolean sendRequest(SVXClientBlock cBlock) {
      if (cBlock == null || !cBlock.getOpcode().startsWith("REQ_")) {
         Log.error("Missing or improper SVX client block");
         return false;
      }
      
      cBlock.buildSigData();
      
      //Sign the data portion
      VsSecrets secrets = m_Plugin.getLoginSecrets();
      if (!cBlock.signXML(secrets.getPrivKey())) {
         Log.error("Unable to sign output XML");
         return false;
      }
      
      //Now seal the data
      StringBuilder clearBlock = new StringBuilder(5120);
      clearBlock.append("<clientBlock>");
      clearBlock.append(cBlock.getClientBlockXML());
      if (!cBlock.getSignature().isEmpty()) {
         clearBlock.append("<signature>" + cBlock.getSignature());
         clearBlock.append("</signature>");
      }
      clearBlock.append("</clientBlock>");
      String encBlock = EncodingUtils.makeBase64PubkeyEncStr(clearBlock.toString(), 
                                                            secrets.getSVXKey());
      
      if (encBlock == null || encBlock.isEmpty()) {
         Log.error("Error encrypting client block for SVX");
         return false;
      }
      
      XMPPConnection conn = m_Plugin.getOFSConnection();
      VscState stData = m_Plugin.getVscState();
      String opcode = cBlock.getOpcode();

      SVGSVXIQ svxReq = new SVGSVXIQ();
      if (opcode.equals("REQ_discover_config") || 
            opcode.equals("REQ_get_offers") ||
            opcode.equals("REQ_offer_status")) {
         svxReq.setType(IQ.Type.GET);
      } else {
         svxReq.setType(IQ.Type.SET);
      }
      svxReq.setFrom(conn.getUser());
      svxReq.setTo(conn.getServiceName());
      String pId = "svx_" + stData.getNextOFSid();
      svxReq.setPacketID(pId);
      svxReq.setOpcode("REQ_svx_message");
      svxReq.setSVXId(secrets.getSVXId());
      svxReq.setMsgBlob(encBlock);
      
      //Collect the reply matching this packet ID
      PacketIDFilter pFilter = new PacketIDFilter(pId);
      PacketCollector repColl = conn.createPacketCollector(pFilter);
      
      //Send the request now
      conn.sendPacket(svxReq);
      
      //Record the last activity for conn diagnostic use
      stData.setLastActivity(svxReq);
      
      //Block until the receive thread gives a packet or times out
      SVGSVXIQ rep = null;
      IQ reply = (IQ)repColl.nextResult(m_Plugin.getTimeout());
      repColl.cancel();
      if (reply == null) {
         rep = new SVGSVXIQ();
         rep.setOpcode("REP_svx_message");
         rep.setFrom(svxReq.getTo());
         rep.setTo(svxReq.getFrom());
         rep.setPacketID(pId);
         rep.setType(IQ.Type.ERROR);

         //Fake a timeout error reply under the opcode of the reply awaited, so
         //the pane waiting for it handles it like any other error reply
         String[] awaited = { "REQ_discover_config", "REP_config",
               "REQ_voucher_purchase", "REP_purchase_terms", "REQ_voucher_sale", "REP_sale_terms",
               "REQ_voucher_sold", "REP_voucher_sold", "REQ_make_offer", "REP_offer_entered",
               "REQ_fund_offer", "REP_offer_funded", "REQ_accept_offer", "REP_accept_entered",
               "REQ_offer_status", "REP_offer_status", "REQ_cancel_offer", "REP_offer_canceled",
               "REQ_offer_pickup", "REP_offer_pickup", "REQ_get_offers", "REP_offers" };
         SVXBlock fakeRep = new SVXBlock(true);
         fakeRep.setErrCode(504);
         fakeRep.setErrMsg("timed out");
         fakeRep.setOpcode("REP_timeout");
         for (int i = 0; i < awaited.length; i += 2) {
            if (awaited[i].equals(opcode)) {
               fakeRep.setOpcode(awaited[i + 1]);
            }
         }
            
         rep.setRepBlob(fakeRep.getXML());
      } else {
         rep = (SVGSVXIQ)reply;
      }

      processPacket(rep);
      return true;
   } //sendRequest()

   
   /**
    * Runs the pending transition of the exchange tab manager.
    */
   @Override
   public void run() {
      m_Plugin.getExchangeTabManager().makeTransition();
   }
   
   
   /**
    * Add a filter and request ID for a response from OFS, it will then
    * be filtered out from the packet queue. Note the request ID 
    * (&lt;message> id in the object) must be a unique non-colliding 
    * identifier, otherwise the callback for this will never fire.
    * @param ID The message ID for a request. Cannot be null/empty.
    * @param filter A packet filter based on the message ID. Must not
    * be null.
    */
   public void addFilter(String ID, PacketIDFilter filter) {
      if (ID == null || ID.isEmpty() || filter == null || m_FilterMap.containsKey(ID)) {
         return;
      }
      
      m_FilterMap.put(ID, filter);
      resetConnFilter();
   }
   
   
   public void removeFilter(String ID) {
      if (ID == null || ID.isEmpty() || !m_FilterMap.containsKey(ID)) {
         return;
      }
      
      m_FilterMap.remove(ID);
      resetConnFilter();
   }
   
   
   /**
    * Reset the connection's filter set. This listener is registered
    * for the SVX message filter and for the pending request IDs.
    */
   private synchronized void resetConnFilter() {
      OrFilter of = new OrFilter();

      for (String packetId : m_FilterMap.keySet()) {
         PacketIDFilter filt = m_FilterMap.get(packetId);
         of.addFilter(filt);
      }
      
      XMPPConnection conn = m_Plugin.getOFSConnection();
      conn.removePacketListener(this);
      PacketFilter msgFilter = m_Plugin.getSVXMsgFilter();
      if (msgFilter != null) {
         conn.addPacketListener(this, msgFilter);
      }
      if (!m_FilterMap.isEmpty()) {
         conn.addPacketListener(this, of);
      }
   }
} //class SVXListener
