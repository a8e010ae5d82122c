/*
 * Shows one incoming payment receipt from the housekeeping queue and either stores it on the SDS,
 * paid for with one token, or discards it. prepDisplay loads the receipt, checks its payee
 * signature, and then either sends the store request at once when housekeeping is automated or
 * builds a detail view with Skip, Discard and Store buttons. sendStoreReceipt picks a token, sends
 * the request and waits for the reply, which it passes to the SDS listener; processRctStoreReply
 * then settles the token and, on success, files the receipt, deletes the matching pending payment
 * and marks the receipt read on the DHT. The receipt under work and the tokens taken for its
 * request are kept in fields shared by these steps.
 */
package org.alrinex.spark.ui.wallet;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.security.PublicKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.SDSMessage;
import org.alrinex.spark.SpentTokenCache;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLPayment;
import org.alrinex.spark.XMLReceipt;
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.VoucherTableModel;

/** Screen for handling an incoming receipt. */
public final class NewReceiptPane extends WorkPane {
  
  /**
   * Tokens taken for the store request now in flight; filled by sendStoreReceipt and emptied once
   * processRctStoreReply has spent or returned them.
   */
  private ArrayList<XMLToken> m_PaymentTokens = new ArrayList<XMLToken>();
  /**
   * Receipt being worked on, loaded in prepDisplay and set back to null once it has been stored or
   * discarded.
   */
  private XMLReceipt m_ReceiptRecord;
  private AbstractAction m_StoreAction;
  private AbstractAction m_DiscardAction;
  private AbstractAction m_SkipAction;

  /**
   * NewReceiptPane constructor.
   * @param plugin the wallet plugin object
   * @param home parent pane in HomePane
   * @param mgr the WTabManager managing the WalletTabbedPane the WorkPane is placed in
   */
  public NewReceiptPane(WalletClient plugin, HomePane home, 
      WTabManager mgr) {
    super(plugin, home, mgr);
    String receiptStore =
        "You can store this receipt for your records, or discard it." +
        "<br/><br/>If you store it, you can discard it later if you wish.";
    m_UserInstructs = receiptStore;
    m_TokenCost.setText("To store uses 1 token");
    setStoreAction();
    final HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
    // Discard drops the receipt from housekeeping, deletes its matching pending payment and marks
    // it read on the DHT, then clears the receipt and the buttons so it cannot be acted on twice.
    m_DiscardAction = new AbstractAction("Discard") {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        hkp.discardReceipt(m_ReceiptRecord);
        removeCorrespondingPendingPayment(m_ReceiptRecord);
        m_ParentHome.setCursor(M_WaitCursor);
        m_TabManager.markReadOnDHT(m_ReceiptRecord.getDHTid(), false);
        m_ReceiptRecord = null;
        m_ButtonPane.removeAll();
      }
    };
    m_SkipAction = new AbstractAction("Do this one later") {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        hkp.processNextItem(-1);
      }
    };
    m_HeadingPane.setLayout(new GridLayout(1, 3));
    m_WorkArea.setBorder(null);
  }
  
  
  
  /**
   * Process reply from a receipt store request.
   * @param storeRep SDS reply message
   */
  public void processRctStoreReply(SDSMessage storeRep) {
    // Anything other than a receipt-stored reply is only logged, so the tokens in m_PaymentTokens
    // are left as they are.
    if (storeRep == null || !storeRep.getOpcode().equalsIgnoreCase("REP_receipt_stored")) {
      Log.error("Bad receipt store reply received");
      return;
    }
    TokenTableModel ttm = m_ParentHome.getTokenModel();
    // Cursor and buttons are restored first, because the send step set the wait cursor and
    // disabled the buttons for every outcome.
    m_ParentHome.setCursor(null);
    setButtonState(true);
    HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
    SpentTokenCache stc = m_Plugin.getTokenCache();
    String vsNo = m_Plugin.getLoginSecrets().getVSnumber();
    if (storeRep.getType() == IQ.Type.ERROR) {
      // Code 402 is handled as if the token was used up: it is marked spent and recorded in the
      // spent-token cache, then the store is retried on a new thread, where sendStoreReceipt picks
      // a fresh token.
      if (storeRep.getErrcode() == 402) {
        ttm.spendTokens(m_PaymentTokens);
        stc.recordToken(m_PaymentTokens.get(0), vsNo);
        m_PaymentTokens.clear();
        Runnable retry = new Runnable() {
          public void run() {
            sendStoreReceipt();
          }
        };
        new Thread(retry).start();
        return;
      }
      // For other errors the token goes back to the available pool and the receipt stays in place,
      // so the user can try again.
      ttm.uncommitTokens(m_PaymentTokens);
      m_PaymentTokens.clear();
      // When automating, the error adds a hint to switch to manual processing.
      if (hkp.automating())
        showError("error storing receipt", "code " + storeRep.getErrcode() +
            ": " + storeRep.getErrmsg(), "switch to manual processing");
      else
        showError("error storing receipt", "code " + storeRep.getErrcode() +
            ": " + storeRep.getErrmsg());
      return;
    }
    // It worked!
    ttm.spendTokens(m_PaymentTokens);
    stc.recordToken(m_PaymentTokens.get(0), vsNo);
    m_PaymentTokens.clear();
    // The DHT id is read before the field is cleared, so the receipt can still be marked read
    // afterwards.
    Integer dhtId = null;
    if (m_ReceiptRecord != null) {
      dhtId = m_ReceiptRecord.getDHTid();
      // The receipt is added to the stored list under the file name the SDS returned in its reply.
      hkp.getReceiptModel().addReceipt(m_ReceiptRecord, storeRep.getFilename());
    }
    hkp.discardReceipt(m_ReceiptRecord);
    // Now we have processed the stored receipt, we have to get rid of the pending payment.
    removeCorrespondingPendingPayment(m_ReceiptRecord);
    m_ReceiptRecord = null;
    if (dhtId != null) {
      m_ParentHome.setCursor(M_WaitCursor);
      m_TabManager.markReadOnDHT(dhtId, false);
    } else {
      Log.error("XMLReceipt record from DHT without DHT id on it");
      showError("could not mark receipt record read on DHT", "no DHT id found");
    }
    m_ButtonPane.removeAll();
  }



  /**
   * Remove the pending payment corresponding to this new receipt.
   * @param receipt the new receipt
   */
  private void removeCorrespondingPendingPayment(XMLReceipt receipt) {
    // Needs a non-null, initialised receipt; otherwise it logs and does nothing.
    if (receipt == null || !receipt.isInit()) {
      Log.error("Null or uninitialized receipt object supplied");
      return;
    }
    String err = "unable to remove pending payment corresponding to receipt";
    HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
    Hashtable<XMLPayment, String> payments = hkp.getPaymentModel().getPaymentList();
    boolean matched = false;
    // Loops over a copy so the matched payment can be removed from the live table inside the loop.
    Hashtable<XMLPayment, String> loopHash = new Hashtable<XMLPayment, String>(payments);
    for (XMLPayment pmt : loopHash.keySet()) {
      // A payment matches when both its payee and its voucher serial number equal those of the
      // receipt; only the first match is handled.
      if (pmt.getPayee().equals(receipt.getPayee()) &&
          pmt.getSerialNumber().equals(receipt.getVoucherSerial())) {
        matched = true;
        m_ParentHome.setCursor(M_WaitCursor);
        setButtonState(false);
        // The delete call waits for its reply, so the wait cursor is shown and the buttons are
        // disabled around it.
        SDSMessage delReply = hkp.sendDelPendPmt(pmt, true);
        m_ParentHome.setCursor(null);
        setButtonState(true);
        if (delReply == null)
          showError(err, "deletion of pending payment failed");
        else if (delReply.getType() == IQ.Type.ERROR)
          showError(err, delReply.getErrmsg());
        else
          payments.remove(pmt);
        break;
      }
    }
    if (!matched) {
      Log.error("Could not find pending payment to match this receipt: " + receipt.toXML());
      showError(err, "could not match receipt to a pending payment",
          "this can occur if you tried to reclaim the payment before " +
          "you processed this receipt");
    }
  }
  
  
  
  /**
   * Prepare the display for showing.
   */
  @Override
  public void prepDisplay() {
    HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
    // The receipt comes from whichever item the housekeeping pane currently holds.
    m_ReceiptRecord = hkp.getReceiptRecord();
    if (m_ReceiptRecord == null) {
      Log.error("Missing receipt record, cannot process");
      showError("cannot do housekeeping item", "new receipt not found");
      return;
    }
    
    buildValueHeader();
    buildScreenLabel("Incoming Receipt");
    m_WorkBar.removeAll();
    
    // Firstly, see what mode we are in: manual or automated processing.
    if (hkp.automating()) {
      // If automating housekeeping then verify the payee's signature, and store the receipt STRAIGHT AWAY.
      PublicKey autoPayeeKey = m_Plugin.getPKSListener().obtainVSpubkey(m_ReceiptRecord.getPayee());
      if (autoPayeeKey == null) {
        showError("unable to validate receipt signature", 
            "could not obtain payee wallet's public key",
            "switch to manual processing");
        return;
      }
      if (!m_ReceiptRecord.validateSig(autoPayeeKey)) {
        showError("cannot process receipt", 
            "signature of payee wallet issuing receipt could not be verified",
            "switch to manual processing");
        return;
      }
      final Runnable doStore = new Runnable() {
        public void run() {
          sendStoreReceipt();
        }
      };
      SwingUtilities.invokeLater(doStore);
      return;
    }
    // If Manual, show the work bar, buttons, display the receipt details, and wait for user input.
    m_WorkBar.add(m_MainButton);
    m_WorkBar.setVisible(true);
    m_ButtonPane.removeAll();    // In case of a re-display, e.g. following error.
    JButton skipButton = new JButton(m_SkipAction);
    skipButton.setToolTipText("Click here to skip to the next housekeeping item");
    skipButton.setFont(m_Plugin.M_ButtonFont);
    m_ButtonPane.add(Box.createHorizontalStrut(20));
    m_ButtonPane.add(skipButton);
    m_ButtonPane.add(Box.createHorizontalStrut(105));
    JButton discardButton = new JButton(m_DiscardAction);
    discardButton.setToolTipText("Click here to discard this receipt");
    discardButton.setFont(m_Plugin.M_ButtonFont);
    m_ButtonPane.add(discardButton);
    m_ButtonPane.add(Box.createHorizontalStrut(40));
    JButton storeButton = new JButton(m_StoreAction);
    storeButton.setToolTipText("Click here to store this receipt");
    storeButton.setFont(m_Plugin.M_ButtonFont);
    m_ButtonPane.add(storeButton);
    JPanel rctDets = new JPanel(new GridBagLayout());
    m_GBC.fill = GridBagConstraints.NONE;
    m_GBC.anchor = GridBagConstraints.NORTHWEST;
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    rctDets.add(Box.createVerticalGlue(), m_GBC);
    rctDets.add(Box.createVerticalStrut(10), m_GBC);
    Color labColor = UIManager.getColor("standardGray"); 
     
    // See if we can obtain and validate the payee's public key.
    PublicKey payeeKey = m_Plugin.getPKSListener().obtainVSpubkey(m_ReceiptRecord.getPayee());
    if (payeeKey == null) {
      showError("unable to validate receipt signature", 
          "could not obtain payee wallet's public key",
          "check validity of payee, or try again later");
      storeButton.setEnabled(false);
      discardButton.setEnabled(false);
    } else {
      boolean validSig = m_ReceiptRecord.validateSig(payeeKey);
      if (!validSig) {
        // No point in even storing it!!! Leave it, leave discard button enabled.
        showError("cannot process receipt", 
            "signature of payee wallet issuing receipt could not be verified");
        storeButton.setEnabled(false);
      }
    }
    JLabel sentLab = new JLabel("This receipt is from:  ");
    sentLab.setFont(m_ParentHome.M_LabelFont);
    sentLab.setForeground(labColor);
    // Each row is a label with RELATIVE width followed by a value with REMAINDER width, which ends
    // the row and gives a two-column grid.
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    rctDets.add(sentLab, m_GBC);
    JLabel sent = new JLabel(m_ReceiptRecord.getPayee(), SwingConstants.TRAILING);
    sent.setFont(m_ParentHome.M_DataFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    rctDets.add(sent, m_GBC);
    rctDets.add(Box.createVerticalStrut(5), m_GBC);
    JLabel dateLab = new JLabel("Voucher picked up: ");
    dateLab.setFont(m_ParentHome.M_LabelFont);
    dateLab.setForeground(labColor);
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    rctDets.add(dateLab, m_GBC);
    // The receipt timestamp is in seconds and Date takes milliseconds, so 1700000000 becomes
    // 1700000000000.
    Date pickupDate = new Date(m_ReceiptRecord.getTimestamp() * 1000L);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    JLabel pickup = new JLabel(sdf.format(pickupDate), SwingConstants.TRAILING);
    pickup.setFont(m_ParentHome.M_DataFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    rctDets.add(pickup, m_GBC);
    rctDets.add(Box.createVerticalStrut(5), m_GBC);
    JLabel amtLab = new JLabel("Amount:");
    amtLab.setFont(m_ParentHome.M_LabelFont);
    amtLab.setForeground(labColor);
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    rctDets.add(amtLab, m_GBC);
    double quan = m_ReceiptRecord.getQuantity();
    StringBuilder amtTxt = new StringBuilder(32);
    // Up to four decimals and groups of three in the default locale, so 1234.56789 shows as
    // 1,234.5679 with comma grouping and 2.5 shows as 2.5.
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(0);
    df.setGroupingSize(3);
    String dispUnits = m_ReceiptRecord.getDisplayUnits();
    amtTxt.append(df.format(quan) + " " + dispUnits); 
    JLabel amt = new JLabel(amtTxt.toString());
    amt.setFont(m_ParentHome.M_DataFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    rctDets.add(amt, m_GBC);
    
    // Now deal with the fiat equivalents...
    // In either dollars or as specified in preferences.
    String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency(); 
    // The receipt's asset and units are mapped to the units used for price lookup, and that price
    // is then taken in the preferred currency.
    String lookUnits = VPAssetConfig.getPriceLookupUnits(m_ReceiptRecord.getAsset(), m_ReceiptRecord.getUnits());
    AssetPriceCache apc = m_Plugin.getPricingModule();
    Double price = apc.getRelativePrice(lookUnits, prefCurrency);
    // With no known price, the rate becomes 1 and the label becomes the voucher's own units, so
    // the bracket repeats the amount in those units.
    if (price == null) {
      price = new Double(1.0);
      prefCurrency = dispUnits;
    }
    // Exactly two decimals here, e.g. 2.5 units at a price of 40.0 gives ( 100.00 USD ) when the
    // preferred currency is USD.
    df.setMaximumFractionDigits(2);
    df.setMinimumFractionDigits(2);
    StringBuilder fiatAmt = new StringBuilder(32);
    fiatAmt.append("( ");
    fiatAmt.append(df.format(quan * price));
    fiatAmt.append(" " + prefCurrency + " )");
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    rctDets.add(Box.createHorizontalStrut(50), m_GBC);
    JLabel fiat = new JLabel(fiatAmt.toString(), SwingConstants.TRAILING);
    fiat.setFont(m_ParentHome.M_DataItalFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    rctDets.add(fiat, m_GBC);
    rctDets.add(Box.createVerticalStrut(10), m_GBC);
    
    // Baggage fields appear sorted by key, since the list is a TreeMap.
    TreeMap<String, String> rctBaggage = m_ReceiptRecord.getBaggageList();
    for (String bagFld : rctBaggage.keySet()) {
      String bagVal = rctBaggage.get(bagFld);
      String bagNm = bagFld;
      if (bagFld.equals("Message"))   // messages have purpose from payer's point of view.
        bagNm = "BPayee message";
      else if (bagFld.equals("BMessage"))
        bagNm = "BYour message";
      // The first character of each key is dropped for display, so Message becomes Payee message,
      // BMessage becomes Your message, and any other key loses its leading character.
      JLabel bagLab = new JLabel(bagNm.substring(1) + ":");
      bagLab.setFont(m_ParentHome.M_LabelFont);
      bagLab.setForeground(labColor);
      m_GBC.gridwidth = GridBagConstraints.RELATIVE;
      rctDets.add(bagLab, m_GBC);
      // A read-only, unfocusable text area is used instead of a label so long baggage text wraps
      // at word boundaries.
      JTextArea bagTxt = new JTextArea(1, 20);
      bagTxt.setText(bagVal);
      bagTxt.setFont(m_ParentHome.M_DataFont);
      bagTxt.setEditable(false);
      bagTxt.setBorder(null);
      bagTxt.setBackground(m_Plugin.m_LabelBackColor);
      bagTxt.setLineWrap(true);
      bagTxt.setWrapStyleWord(true);
      bagTxt.setFocusable(false);
      m_GBC.gridwidth = GridBagConstraints.REMAINDER;
      rctDets.add(bagTxt, m_GBC);
      rctDets.add(Box.createVerticalStrut(5), m_GBC);
    }

    rctDets.add(Box.createVerticalStrut(15), m_GBC);
    JLabel serialLab = new JLabel("Voucher serial number:");
    serialLab.setFont(m_ParentHome.M_DetailFont);
    serialLab.setForeground(labColor);
    m_GBC.gridwidth = GridBagConstraints.RELATIVE;
    rctDets.add(serialLab, m_GBC);
    JLabel serial = new JLabel(m_ReceiptRecord.getVoucherSerial(), SwingConstants.TRAILING);
    serial.setFont(m_ParentHome.M_DetailFont);
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    rctDets.add(serial, m_GBC);
    rctDets.add(Box.createVerticalGlue(), m_GBC);
    m_WorkArea.setViewportView(rctDets);
  }

  
  
  /**
   * Set the action to be taken when the "Store" button is pressed.
   */
  private void setStoreAction() {
    m_StoreAction = new AbstractAction("Store") {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        sendStoreReceipt();          
      }
    };
  }
  
  
  
  /**
   * Send the store receipt request.
   */
  private void sendStoreReceipt() {
    // Runs from the Store button, from the automated path and from the 402 retry thread, so it
    // checks the receipt again each time.
    if (m_ReceiptRecord == null || !m_ReceiptRecord.isInit()) {
      Log.error("Missing or uninitialized receipt record cannot be stored");
      return;
    }
    String genErr = "cannot store receipt";
    VscState state = m_Plugin.getVscState();
    if (!state.isLoggedIn()) {
      Log.error("Cannot store receipts while not logged in!");
      showError("cannot store receipt", "not logged in", "please log in first");
      return;    
    }
    // Make sure we are connected to SDS...
    XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
    // If there is no SDS connection, it tries once to open one before giving up.
    if (sdsConn == null)
      sdsConn = m_Plugin.openSDS();
    if (sdsConn == null) {
      Log.error("Cannot store receipt without SDS connection!");
      showError("cannot store receipt", "SDS unavailable", "try again later");
      return;
    }
    // Now let's fill out the store request, and send it away.
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    // The receipt is encrypted with the wallet's own public key; an empty result means encryption
    // failed.
    String encRctRec = m_ReceiptRecord.getEncryptedBase64(secrets.getPubKey());
    if (encRctRec.isEmpty()) {
      Log.error("error encrypting XMLReceipt record with public key");
      showError("cannot store receipt", "encrypt failed");
      return;
    }
    SDSMessage storeRct = new SDSMessage();
    storeRct.setType(IQ.Type.SET);
    storeRct.setFrom(sdsConn.getUser());
    storeRct.setTo(sdsConn.getServiceName());
    // The packet id has a fixed prefix and the next SDS sequence number, and the reply collector
    // below filters on it.
    storeRct.setPacketID("rstore_" + state.getNextSDSid());
    storeRct.setOpcode("REQ_store_receipt");
    String rIdx = new String(secrets.getReceiptIndex());
    storeRct.setFolder_index(rIdx);
    String rwCap = new String(secrets.getReceiptRWCap());
    storeRct.setReadwritecap(rwCap);
    storeRct.setReceipt_blob(encRctRec);
    TokenTableModel ttm = m_ParentHome.getTokenModel();
    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    Hashtable<XMLVoucher,String> allVouchers = vtm.getVoucherList();
    String tokenIssuer = vtm.getSelectedIssuer();
    // The token issuer defaults to the one selected in the voucher table, but the issuer of a
    // voucher with the receipt's asset replaces it; if several such vouchers exist, Hashtable
    // order decides which one is used.
    for (XMLVoucher vouch : allVouchers.keySet()) {
      if (vouch.getAsset().equals(m_ReceiptRecord.getAsset())) {
        tokenIssuer = vouch.getIssuer();
        break;
      }
    }
    vtm.selectIssuer(tokenIssuer);
    m_PaymentTokens = ttm.getAvailableTokens(1, tokenIssuer);
    // With no token available, this pane is registered as waiting for tokens and the view moves to
    // the token purchase screen; nothing is sent.
    if (m_PaymentTokens == null || m_PaymentTokens.isEmpty()) {
      m_TabManager.setPendingTokens(this);
      m_TabManager.queueTransition(new Integer(WTabManager.M_PURCHASE_TOKENS));
      m_TabManager.makeTransition();
      return;
    }
    storeRct.addPaymentToken(m_PaymentTokens.get(0).toXML());
    // OK! we have a store request filled out, now send it off!
    m_ParentHome.setCursor(M_WaitCursor);
    setButtonState(false);
    // The collector is created before the send so that a quick reply is not lost.
    PacketIDFilter pFilter = new PacketIDFilter(storeRct.getPacketID());
    PacketCollector repColl = sdsConn.createPacketCollector(pFilter);
    sdsConn.sendPacket(storeRct);
    state.setLastActivity(storeRct);
    SDSMessage rep = null;
    // Blocks until a matching reply arrives or the plugin timeout runs out; the collector is then
    // cancelled so it stops gathering packets.
    IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
    repColl.cancel();
    if (reply == null) {        // No response, conclude it timed out.
      // A missing reply is turned into a local error reply with the same opcode and packet id, so
      // the reply handling deals with timeouts like any other error.
      rep = new SDSMessage();
      rep.setOpcode("REP_receipt_stored");
      rep.setFrom(storeRct.getTo());
      rep.setTo(storeRct.getFrom());
      rep.setPacketID(storeRct.getPacketID());
      rep.setType(IQ.Type.ERROR);
      rep.setErrcode(504);    // Gateway timeout.
      rep.setErrmsg("timed out");
    } else {
      rep = (SDSMessage) reply;
    }
    m_Plugin.getSDSListener().processPacket(rep);  
  } 
}
