/*
 * Routes replies from the OFS XMPP connection to the wallet UI. A packet that is an OFSMessage is
 * sorted by its opcode string: first through an error branch when the IQ type is ERROR, then
 * through the normal-reply branch, to the matching wallet pane. Most branches queue a wallet tab
 * state and start a new thread that runs this object's run() to perform it. The network-details
 * reply is parsed into server address lists, asset and unit settings and token definitions, which
 * are stored before the safe contents are queried. A table of per-request packet ID filters
 * decides which packets reach this listener; every change to it rebuilds the connection
 * registration, and packets that reach the end of processPacket drop their own ID's filter.
 */
package org.alrinex.spark;

import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.svm.MTabManager;
import org.alrinex.spark.ui.svx.XTabManager;
import org.alrinex.spark.ui.wallet.HomePane;
import org.alrinex.spark.ui.wallet.HousekeepingPane;
import org.alrinex.spark.ui.wallet.LoginPane;
import org.alrinex.spark.ui.wallet.RecoveryPane;
import org.alrinex.spark.ui.wallet.WTabManager;

/**
 * Acts as the connection's PacketListener for OFS replies, and as a Runnable so each queued wallet
 * tab transition runs on a fresh thread rather than the one delivering packets.
 */
public final class OFSListener implements PacketListener, Runnable
  {
  /**
   * Source of the tab managers, OFS connection, session state, login secrets, token cache and
   * key-server listener used while handling replies.
   */
  private WalletClient m_Plugin;
  /**
   * Keys are request packet IDs still awaiting a reply; resetConnFilter ORs all the values into
   * the filter the connection uses for this listener.
   */
  private Hashtable<String,PacketIDFilter> m_FilterMap;
  
  /**
   * No filter is registered yet; the listener is only attached to the connection once addFilter or
   * removeFilter changes the map and calls resetConnFilter.
   */
  public OFSListener(WalletClient plugin)
    {
    m_Plugin = plugin;
    m_FilterMap = new Hashtable<String,PacketIDFilter>();
    }

  @Override
  public void processPacket(Packet packet)
    {
    WTabManager tm = m_Plugin.getWalletTabManager();
    if(packet instanceof OFSMessage)
      {
      OFSMessage thisMsg = (OFSMessage) packet;
      String opcode = thisMsg.getOpcode();
      VscState stateObj = m_Plugin.getVscState();
      // Recorded before any branching, so error replies and unknown opcodes count as activity too.
      stateObj.setLastActivity(thisMsg);
      // Error replies are handled entirely in this block and return early, so they never reach the
      // removeFilter call at the end of the method.
      if(thisMsg.getType() == IQ.Type.ERROR)
        {
        if(opcode.equalsIgnoreCase("REP_long-phrase_challenge"))
          {
          tm.showError("no match using entered wallet ID and PIN", thisMsg.getErrmsg(),
                                                                "please try again");
          }
        else if(opcode.equalsIgnoreCase("REP_login-blob"))
          {
          tm.showError("could not log in", thisMsg.getErrmsg(),
                                        "please try again");
          }
        else if(opcode.equalsIgnoreCase("REP_publisher_list"))
          {
          tm.showError("could not obtain publisher list");
          }
        else if(opcode.equalsIgnoreCase("REP_key_params"))
          {
          tm.showError("could not obtain publisher's key parameters", thisMsg.getErrmsg());
          // On a failed key-parameter request the wizard is sent back to the first new-safe step;
          // the started thread runs run(), which makes the queued transition.
          tm.queueTransition(new Integer(WTabManager.M_NEW_SAFE1));
          new Thread(this).start();
          }
        else if(opcode.equalsIgnoreCase("REP_safe_data"))
          {
          tm.showError("could not obtain new safe data", thisMsg.getErrmsg(),
                     "please change input or try again later");
          tm.queueTransition(new Integer(WTabManager.M_NEW_SAFE1));
          new Thread(this).start();
          }
        else if(opcode.equalsIgnoreCase("REP_safe_init"))
          {
          // The error reply is handed to the new-safe pane exactly as a success reply is, and the
          // same step-4 transition follows.
          tm.getNewSafePane().setInitRep(thisMsg);
          tm.queueTransition(new Integer(WTabManager.M_NEW_SAFE4));
          new Thread(this).start();
          }
        else if(opcode.equalsIgnoreCase("REP_network_details"))
          {
          tm.showError("cannot complete login",
                                        thisMsg.getErrmsg(), "please log out and try again later");
          // A failed network-details request returns the user to the second login step.
          tm.queueTransition(new Integer(WTabManager.M_LOGIN2));
          new Thread(this).start();
          }
        else if(opcode.equalsIgnoreCase("REP_questions"))
          {
          tm.showError("cannot recover safe data", "publisher list unavailable",
                          "please try again later");
          tm.queueTransition(new Integer(WTabManager.M_LOGIN1));
          new Thread(this).start();
          }
        else if(opcode.equalsIgnoreCase("REP_recovery_blob"))
          {
          // could be invalid safe number or recovery answer 
          // TODO: anything else?!
          if(thisMsg.getErrcode() == 504)
            tm.showError("cannot recover safe data",
                          thisMsg.getErrmsg(), "please try again later");
          else
            tm.showError("cannot recover safe data",
                          "incorrect recovery answers, or incorrect safe number",
                          "please try again");
          // setCursor(null) makes the recovery pane use its parent's cursor again.
          tm.getRecoveryPane().setCursor(null);
          }
        else if(opcode.equalsIgnoreCase("REP_safe_closed"))
          {
          tm.getCloseSafePane().processCloseReply(thisMsg);
          }
        else if(opcode.equalsIgnoreCase("REP_payment_sent"))
          {
          tm.getPaymentPane().processPaymentReply(thisMsg);
          }
        else if(opcode.equalsIgnoreCase("REP_payment_confirmed"))
          {
          tm.getIncomingPane().processPickupReply(thisMsg);
          }
        else if(opcode.equalsIgnoreCase("REP_validation"))
          {
          // The reply goes to the home pane and the token-regeneration transition is started
          // before the error dialog is shown.
          tm.getHomePane().processValidateReply(thisMsg);
          tm.queueTransition(new Integer(WTabManager.M_HOME_TOKEN_REGEN));
          new Thread(this).start();
          // extra error dialog to show not just the reply data
          tm.showError("validate/split/merge voucher operation failed",
              "code " + thisMsg.getErrcode() + ": " + thisMsg.getErrmsg());
          }
        else if(opcode.equalsIgnoreCase("REP_payment_reverted"))
          {
          tm.getUnclaimedPane().processReclaimReply(thisMsg);
          }
        else if(opcode.equalsIgnoreCase("REP_tokens_purged"))
          {
          // A purge reply is not expected from this connection; it is logged and otherwise
          // ignored.
          Log.error("Inappropriate opcode: " + opcode);
          }
        else if(opcode.equalsIgnoreCase("REP_tokens_purchased"))
          {
          tm.getTokensPane().processPurchTokenReply(thisMsg);
          }
        else if(opcode.equalsIgnoreCase("REP_voucher_redeemed"))
          {
          tm.getExpiredPane().processRedeemReply(thisMsg);
          }
        else if(opcode.equalsIgnoreCase("REP_voucher_deleted"))
          {
          tm.getExpiredPane().processDeleteReply(thisMsg);
          }
        
        else
          Log.error("Error on unsupported opcode: " + opcode);
        return;
        }

      // process normal replies
      if(opcode.equalsIgnoreCase("REP_long-phrase_challenge"))
        {
        // The challenge is stored on the login pane before the second login step is shown, so that
        // step can use it.
        tm.getLoginPane().setChallenge(thisMsg);
        tm.queueTransition(new Integer(WTabManager.M_LOGIN2));
        new Thread(this).start();
        }
      
      else if(opcode.equalsIgnoreCase("REP_login-blob"))
        {
        LoginPane lp = tm.getLoginPane();
        lp.setLoginblob(thisMsg.getLoginblob());
        // Only a blob that decodes successfully logs the user in; on failure nothing is queued and
        // no error is shown here.
        if(lp.decodeLoginblob())
          {
          stateObj.setLoggedIn(true);
          tm.queueTransition(new Integer(WTabManager.M_HOME_INIT));

          // advance the exchange and marketplace tabs as well
          XTabManager xtm = m_Plugin.getExchangeTabManager();
          // The exchange and marketplace tabs are queued alongside the wallet tab so all three
          // leave their login state together.
          xtm.queueTransition(new Integer(XTabManager.M_CONNECT));

          MTabManager mtm = m_Plugin.getMarketplaceTabManager();
          mtm.queueTransition(new Integer(MTabManager.M_LOGIN));

          // A single thread performs all three transitions in order, wallet first, then exchange,
          // then marketplace.
          Runnable goTrans = new Runnable()
            {
            public void run()
              {
              tm.makeTransition();
              xtm.makeTransition();
              mtm.makeTransition();
              }
            };
          new Thread(goTrans).start();
          }
        }

      else if(opcode.equalsIgnoreCase("REP_publisher_list"))
        {
        List<String> pubs = thisMsg.getVoucherPublishers();
        // An empty publisher list is reported, but the first new-safe step is still shown.
        if(!tm.getNewSafePane().setPubList(pubs))
          {
          Log.error("Voucher publisher list was empty!");
          tm.showError("cannot select publisher",
                      "returned voucher publisher list was empty");
          }
        tm.queueTransition(new Integer(WTabManager.M_NEW_SAFE1));
        new Thread(this).start();
        }

      else if(opcode.equalsIgnoreCase("REP_key_params"))
        {
        String encAlgo = thisMsg.getAlgorithm();
        // An empty algorithm aborts here with no transition queued.
        if(encAlgo.isEmpty())
          {
          Log.error("Key algorithm for VP missing!");
          tm.showError("cannot generate key pair", "missing key algorithm");
          return;
          }
        int keyLen = thisMsg.getMin_length();
        // A minimum length of zero is treated as the length being absent.
        if(keyLen == 0)
          {
          Log.error("Key length for VP missing!");
          tm.showError("cannot generate key pair", "missing key length");
          return;
          }
        tm.getNewSafePane().setKeySpecs(thisMsg);
        tm.queueTransition(new Integer(WTabManager.M_NEW_SAFE2));
        new Thread(this).start();
        }
      
      else if(opcode.equalsIgnoreCase("REP_safe_data"))
        {
        tm.getNewSafePane().setSafeData(thisMsg);
        tm.queueTransition(new Integer(WTabManager.M_NEW_SAFE3));
        new Thread(this).start();
        }
   
      else if(opcode.equalsIgnoreCase("REP_safe_init"))
        {
        tm.getNewSafePane().setInitRep(thisMsg);
        tm.queueTransition(new Integer(WTabManager.M_NEW_SAFE4));
        new Thread(this).start();
        }
      
      else if(opcode.equalsIgnoreCase("REP_network_details"))
        {
        // unbundle the configuration data;
        // storage in loginSecrets, so add there.
        String encNetBlob = thisMsg.getNetwork_conf_blob();
        // The configuration arrives as Base64-encoded XML; the decoded bytes are turned into a
        // String with the platform default charset.
        byte[] netBlob = StringUtils.decodeBase64(encNetBlob);
        String netConf = new String(netBlob);
        List<InetSocketAddress> sdsList;
        List<InetSocketAddress> dhtList;
        HashMap<String,ArrayList<InetSocketAddress>> pksList;
        List<String> assetList, vUnitList, tUnitList;
        // These lists reach the login secrets only after the whole parse succeeds, but
        // VPAssetConfig entries are written during parsing, so a later DocumentException leaves
        // entries for assets parsed earlier in place.
        sdsList = new ArrayList<InetSocketAddress>();
        dhtList = new ArrayList<InetSocketAddress>();
        pksList = new HashMap<String,ArrayList<InetSocketAddress>>();
        assetList = new ArrayList<String>();
        vUnitList = new ArrayList<String>();
        tUnitList = new ArrayList<String>();
        InetSocketAddress isa = null;
        String sdsDomain = "", dhtDomain = "";
        // The OFS host name is compared with each server's host so a server on the same host is
        // moved to the front of its list.
        String ofsDomain = m_Plugin.getOFSConnection().getHost();
        try
          {
          // Every structural problem below is raised as a DocumentException, so the single catch
          // block further down handles all parse failures the same way.
          Element netConfElt = EncodingUtils.buildElement(netConf);
          // addresses are "host:port"; PKS entries may hold several,
          // separated by "::"
          if(netConfElt == null)
            throw new DocumentException("<network_conf/> parse error");
          
          Element sdsListElt = netConfElt.element("sds-gateway-list");
          if(sdsListElt == null)
            throw new DocumentException("Missing <sds-gateway-list>");
          Iterator sdsElts = sdsListElt.elementIterator("sds_gateway");
          String addr = null;
          while(sdsElts.hasNext())
            {
            Element sdsGtwyElt = (Element) sdsElts.next();
            addr = sdsGtwyElt.getTextTrim();
            if(addr == null || addr.isEmpty())
              throw new DocumentException("Null SDS address");

            // Exactly one colon is required: "gw1:7000" gives host "gw1" and port 7000, while an
            // address with no port or with extra colons is rejected.
            String[] address = addr.split(":");
            if(address.length == 2)
              {
              isa = new InetSocketAddress(address[0], Integer.parseInt(address[1]));
              // put the same-host SDS, if it's on the list, first
              if(isa.getHostName().equals(ofsDomain))
                sdsList.add(0, isa);
              else
                sdsList.add(isa);
              String domain = sdsGtwyElt.attributeValue("domain");
              if(domain == null || domain.isEmpty())
                throw new DocumentException("Missing SDS domain");
              // The first domain seen becomes the reference; later differing domains are only
              // logged, not rejected.
              if(sdsDomain.isEmpty())
                {
                sdsDomain = domain;
                continue;
                }
              if(!sdsDomain.equals(domain))
                Log.error("Inconsistent SDS XMPP domain: " + domain);
              continue;
              }
            else
              throw new DocumentException("Improper SDS address: " + addr);
            }
          // DHT nodes follow the same rules as SDS gateways: one host:port per element, same-host
          // node first, first domain kept as the reference.
          Element dhtListElt = netConfElt.element("dht-node-list");
          if(dhtListElt == null)
            throw new DocumentException("Missing <dht-node-list>");
          Iterator dhtElts = dhtListElt.elementIterator("dht_node");
          while(dhtElts.hasNext())
            {
            Element dhtNodeElt = (Element) dhtElts.next();
            addr = dhtNodeElt.getTextTrim();
            if(addr == null || addr.isEmpty())
              throw new DocumentException("Null DHT address");

            String[] address = addr.split(":");
            if(address.length == 2)
              {
              isa = new InetSocketAddress(address[0], Integer.parseInt(address[1]));
              // put the same-host DHT, if it's on the list, first
              if(isa.getHostName().equals(ofsDomain))
                dhtList.add(0, isa);
              else
                dhtList.add(isa);
              String domain = dhtNodeElt.attributeValue("domain");
              if(domain == null || domain.isEmpty())
                throw new DocumentException("Missing DHT domain");
              if(dhtDomain.isEmpty())
                {
                dhtDomain = domain;
                continue;
                }
              if(!dhtDomain.equals(domain))
                Log.error("Inconsistent DHT XMPP domain: " + domain);
              continue;
              }
            else
              throw new DocumentException("Improper DHT address: " + addr);
            }
          // Each key server element may hold several addresses separated by "::", all grouped
          // under its domain attribute; "a:1::b:2" yields two addresses, and elements sharing a
          // domain add to one list.
          Element pksListElt = netConfElt.element("key-server-list");
          if(pksListElt == null)
            throw new DocumentException("Missing <key-server-list>");
          Iterator pksElts = pksListElt.elementIterator("key_server");
          while(pksElts.hasNext())
            {
            Element pksElt = (Element) pksElts.next();
            String pksXMPP =  pksElt.attributeValue("domain");
            if(pksXMPP == null || pksXMPP.isEmpty())
              throw new DocumentException("Missing PKS domain");
            addr = pksElt.getTextTrim();
            // Empty element text splits into a single empty string, which triggers the
            // null-address exception below.
            String pksPaths[] = addr.split("::");
            for(int ppp=0;ppp < pksPaths.length;ppp++)
              {
              String path = pksPaths[ppp];
              if(path == null || path.isEmpty())
                throw new DocumentException("Null PKS address");
              String[] address = path.split(":");
              if(address.length == 2)
                {
                isa = new InetSocketAddress(address[0], Integer.parseInt(address[1]));
                ArrayList<InetSocketAddress> paths =  pksList.get(pksXMPP);
                if(paths == null)
                  {
                  paths = new ArrayList<InetSocketAddress>();
                  pksList.put(pksXMPP, paths);
                  }
                // put the same-host PKS, if it's on the list, first
                if(isa.getHostName().equals(ofsDomain))
                  paths.add(0, isa);
                else
                  paths.add(isa);
                }
              else
                {
                throw new DocumentException("Improper PKS address: " + path);
                }
              }
            }
          // Asset names are colon-separated, and each one must also appear as its own child
          // element of the configuration.
          Element assetsElt = netConfElt.element("VoucherAssets");
          if(assetsElt == null)
            throw new DocumentException("Missing <VoucherAssets>");
          String assets = assetsElt.getTextTrim();
          if(assets.isEmpty())
            throw new DocumentException("Empty voucher asset list");
          // For example "gold:silver" yields two asset names, while text made only of colons
          // splits into none, which the empty-list check after token parsing catches.
          String[] allAssets = assets.split(":");
          for(int iii=0;iii < allAssets.length;iii++)
            assetList.add(allAssets[iii]);

          // Units are optional: a missing or empty element only logs a warning, and duplicate unit
          // names are dropped.
          Element unitsElt = netConfElt.element("VoucherUnits");
          if(unitsElt == null)
            Log.warning("Missing <VoucherUnits/>");
          String units = unitsElt == null ? "" : unitsElt.getTextTrim();
          if(units.isEmpty())
            Log.warning("Empty voucher unit list");
          else
            {
            String[] allUnits = units.split(":");
            for(int jjj=0;jjj < allUnits.length;jjj++)
              if(!vUnitList.contains(allUnits[jjj]))
                vUnitList.add(allUnits[jjj]);
            }
          
          // Every child element of an asset element is a unit, and each needs conversion, display
          // and lookup children.
          for(String vAsset : assetList)
            {
            Element assetElt = netConfElt.element(vAsset);
            if(assetElt == null)
              throw new DocumentException("Missing <" + vAsset + "/>");
            VPAssetConfig.AssetConfig aConf = new VPAssetConfig.AssetConfig();
            aConf.m_Asset = new String(vAsset);
            Iterator unitIt = assetElt.elementIterator();
            while(unitIt.hasNext())
              {
              Element unitElt = (Element) unitIt.next();
              String unit = unitElt.getName();
              Element convElt = unitElt.element("conversion");
              if(convElt == null)
                throw new DocumentException("Missing <conversion/> in <"
                                      + vAsset + "><" + unit + ">");
              Double baseConv = null;
              try
                {
                // A non-numeric conversion is turned into a DocumentException so it takes the same
                // error path as structural faults.
                baseConv = Double.parseDouble(convElt.getText());
                }
              catch(NumberFormatException nfe)
                {
                throw new DocumentException("Invalid conversion value " 
                                + " for <" + vAsset + "><" + unit + ">");
                }
              Element dispElt = unitElt.element("display");
              if(dispElt == null)
                throw new DocumentException("Missing <display/> in <"
                                      + vAsset + "><" + unit + ">");
              String disp = dispElt.getTextTrim();
              Element lookElt = unitElt.element("lookup");
              if(lookElt == null)
                throw new DocumentException("Missing <lookup/> in <"
                                      + vAsset + "><" + unit + ">");
              String lookup = lookElt.getTextTrim();
              
              // create unit config, and add to asset config
              VPAssetConfig.AssetConfig.UnitConfig uConf = aConf.new UnitConfig();
              uConf.m_Unit = new String(unit);
              uConf.m_Conversion = baseConv;
              uConf.m_Display = disp;
              uConf.m_Lookup = lookup;
              aConf.m_Units.put(unit, uConf);
              }
            // add the asset config to global map
            VPAssetConfig.m_AssetConfig.put(vAsset, aConf);
            }
          // Each asset needs a token definition of the form "value:unit"; "0.5000:g" gives value
          // 0.5 in unit "g".
          Element tokListElt = netConfElt.element("TokenValues");
          if(tokListElt == null)
            throw new DocumentException("Missing <TokenValues>");

          for(String vAsset : assetList)
            {
            Element tokDefElt = tokListElt.element(vAsset);
            if(tokDefElt == null)
              throw new DocumentException("Missing token definition for " + vAsset);
            String defn = tokDefElt.getTextTrim();
            if(defn != null && !defn.isEmpty())
              {
              String[] tokVal = defn.split(":");
              if(tokVal.length == 2)
                {
                // value and unit of the token
                String val = tokVal[0];
                String unit = tokVal[1];
                tUnitList.add(unit);
                // The US locale fixes "." as the decimal point; the fraction-digit settings affect
                // only formatting in the log message, not parsing.
                NumberFormat nf = NumberFormat.getInstance(Locale.US);
                nf.setMinimumFractionDigits(4);
                nf.setMaximumFractionDigits(4);
                Number value = null;
                try
                  {
                  // NumberFormat.parse reads from the start and may stop early, so "0.5x" parses
                  // as 0.5, while text that begins with no number throws ParseException.
                  value = nf.parse(val);
                  }
                catch(ParseException pe)
                  {
                  throw new DocumentException("Illegal token value, " + val, pe);
                  }
                // the parse is OK... stash the value
                if(!VPAssetConfig.addTokenDefinition(vAsset, unit, value.doubleValue()))
                  Log.error("Error adding token value " + nf.format(value.doubleValue())
                      + " for " + vAsset + ':' + unit);
                continue;
                }
              // Reached only when the definition does not split into exactly two parts.
              throw new DocumentException("Illegal token value specification, " + defn);
              }
            // Reached only when the definition text is empty.
            throw new DocumentException("Empty token value spec for " + vAsset);
            }
          // TODO: validate the received network config info more
          if(assetList.isEmpty())
            throw new DocumentException("Empty voucher asset list");
          if(vUnitList.isEmpty())
            Log.debug("Empty voucher unit list");
          // Each asset either adds a token unit or throws, so this list is empty only when the
          // asset list is.
          if(tUnitList.isEmpty())
            throw new DocumentException("Empty token definition list");
          }
        catch(DocumentException de)
          {
          // On any parse failure nothing is saved to the login secrets, no transition is queued,
          // and the early return skips removing the packet filter.
          Log.error("Error parsing <network_conf_blob/> data, XML was:\n"
              + netConf, de);
          tm.showError("Could not initialize publisher network",
                      "Error in VP network configuration details");
          return;
          }
        // save the configuration details
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        // The domains and address lists gathered above are handed over only after the whole
        // configuration parsed successfully.
        if(!secrets.initNetwork(sdsDomain, sdsList, dhtDomain, dhtList, pksList))
          {
          Log.error("Error recording <network_conf_blob/> data");
          tm.showError("could not record network configuration details");
          return;
          }
        // Saved spent tokens are loaded only once network details are known; failure stops the
        // login at this point.
        if(!m_Plugin.getTokenCache().initSpentTokens())
          {
          Log.error("Unable to initialize saved spent tokens from file");
          tm.showError("Unable to initialize saved spent tokens file");
          return;
          }
        
        // install the base VP's key into secrets, and to model needing it
        HomePane hp = tm.getHomePane();
        // If the publisher's public key cannot be obtained, the login is unwound and the user is
        // sent back to the first login step.
        PublicKey vpKey = m_Plugin.getPKSListener().obtainVPpubkey(null);
        if(vpKey == null)
          {
          Log.error("Could not get public key for VP following network discovery");
          hp.setCursor(null);
          m_Plugin.setDefaultStatusBar();
          m_Plugin.doLogout();
          tm.queueTransition(new Integer(WTabManager.M_LOGIN1));
          new Thread(this).start();
          return;
          }
        // The key is stored in secrets first, and the voucher and token models then read it back
        // from there.
        secrets.setVPKey(vpKey);
        hp.getVoucherModel().setSigKey(secrets.getVPKey());
        hp.getTokenModel().setSigKey(secrets.getVPKey());
        
        // A successful safe query leads on to the payment query; a failed one unwinds the login
        // the same way a missing key does.
        if(tm.querySafeContents(false))
          {
          // login and asset list succeeded; query the payments
          HousekeepingPane hkp = tm.getHousekeepingPane();
          hkp.queryPayments(false);
          }
        // safe query failed; unwind the login
        else
          {
          hp.setCursor(null);
          m_Plugin.setDefaultStatusBar();
          m_Plugin.doLogout();
          tm.queueTransition(new Integer(WTabManager.M_LOGIN1));
          new Thread(this).start();
          }
        }
      
      else if(opcode.equalsIgnoreCase("REP_questions"))
        {
        RecoveryPane rp = tm.getRecoveryPane();
        rp.setRecoveryQues(thisMsg);
        tm.queueTransition(new Integer(WTabManager.M_RECOV2));
        new Thread(this).start();
        }

      else if(opcode.equalsIgnoreCase("REP_recovery_blob"))
        {
        RecoveryPane rp = tm.getRecoveryPane();
        rp.setRecoveryBlob(thisMsg);
        tm.queueTransition(new Integer(WTabManager.M_RECOV3));
        new Thread(this).start();
        }
        
      else if(opcode.equalsIgnoreCase("REP_safe_closed"))
        {
        tm.getCloseSafePane().processCloseReply(thisMsg);
        }

      else if(opcode.equalsIgnoreCase("REP_payment_sent"))
        {
        tm.getPaymentPane().processPaymentReply(thisMsg);
        tm.queueTransition(new Integer(WTabManager.M_HOME_TOKEN_REGEN));
        new Thread(this).start();
        }
      
      else if(opcode.equalsIgnoreCase("REP_payment_confirmed"))
        {
        tm.getIncomingPane().processPickupReply(thisMsg);
        tm.queueTransition(new Integer(WTabManager.M_HOME_TOKEN_REGEN));
        new Thread(this).start();
        }

      else if(opcode.equalsIgnoreCase("REP_validation"))
        {
        tm.getHomePane().processValidateReply(thisMsg);
        // A successful validation returns to the main menu, whereas a failed one regenerates
        // tokens instead.
        tm.queueTransition(new Integer(WTabManager.M_GO_MAIN_MENU));
        new Thread(this).start();
        }
      
      else if(opcode.equalsIgnoreCase("REP_payment_reverted"))
        {
        tm.getUnclaimedPane().processReclaimReply(thisMsg);
        }

      else if(opcode.equalsIgnoreCase("REP_tokens_purged"))
        {
        Log.error("Inappropriate opcode: " + opcode);
        }
      else if(opcode.equalsIgnoreCase("REP_tokens_purchased"))
        {
        tm.getTokensPane().processPurchTokenReply(thisMsg);
        }
      else if(opcode.equalsIgnoreCase("REP_voucher_redeemed"))
        {
        tm.getExpiredPane().processRedeemReply(thisMsg);
        }
      else if(opcode.equalsIgnoreCase("REP_voucher_deleted"))
        {
        tm.getExpiredPane().processDeleteReply(thisMsg);
        }
      
      else
        {
        // Unknown opcodes are both logged with the full XML and shown to the user.
        Log.error("Unsupported OFS reply opcode " + opcode
                    + ", XML: " + packet.toXML());
        tm.showError("unsupported OFS reply opcode", opcode);
        }
      }
    else
      Log.error("Non-OFSMessage packet received, with XML: " + packet.toXML());
    // each OFS request is presumed to get only one response,
    // so drop the filter when any packet is received
    removeFilter(packet.getPacketID());
    }
 
  /**
   * Runs on a new thread per request and carries out whichever transition the wallet tab manager
   * has queued.
   */
  public void run()
    {
    m_Plugin.getWalletTabManager().makeTransition();
    }
  
  /**
   * Null or empty IDs and null filters are ignored; an ID already present keeps its first filter
   * and triggers no rebuild.
   */
  public void addFilter(String ID, PacketIDFilter filter)
    {
    if(ID == null || ID.isEmpty() || filter == null)
      return;
    if(m_FilterMap.containsKey(ID))
      return;
    m_FilterMap.put(ID, filter);
    resetConnFilter();
    }
  
  /**
   * Removing an unknown ID does nothing, so a second removal for the same reply is harmless.
   */
  public void removeFilter(String ID)
    {
    if(ID == null || ID.isEmpty())
      return;
    if(!m_FilterMap.containsKey(ID))
      return;
    m_FilterMap.remove(ID);
    resetConnFilter();
    }
  
  /**
   * Synchronized so that rebuilds from concurrent add and remove calls do not interleave while the
   * listener is detached and re-attached.
   */
  private synchronized void resetConnFilter()
    {
    // Combines every pending request ID into one filter, so a packet matching any outstanding
    // request reaches this listener.
    OrFilter of = new OrFilter();
    for(String packetId : m_FilterMap.keySet())
      {
      PacketIDFilter filt = m_FilterMap.get(packetId);
      of.addFilter(filt);
      }
    XMPPConnection conn = m_Plugin.getOFSConnection();
    conn.removePacketListener(this); // no-op on first call
    // The web message filter is registered independently of the pending IDs.
    PacketFilter msgFilter = m_Plugin.getWebMsgFilter();
    if(msgFilter != null)
      conn.addPacketListener(this, msgFilter);
    // With no pending IDs, only the web message registration remains; if that filter is also null,
    // the listener stays detached.
    if(!m_FilterMap.isEmpty())
      conn.addPacketListener(this, of);
    }
  }
