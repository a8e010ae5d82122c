package org.alrinex.spark.ui.wallet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.SDSMessage;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLConfirmPayment;
import org.alrinex.spark.XMLPayment;
import org.alrinex.spark.XMLPendingPayment;
import org.alrinex.spark.XMLReceipt;
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.PaymentTableModel;
import org.alrinex.spark.ui.PreferencesUI;
import org.alrinex.spark.ui.ReceiptTableModel;

public final class HousekeepingPane extends WorkPane 
{
  private XMLPendingPayment m_PendPayRecord;
  private XMLPayment m_PaymentRecord;
  private XMLReceipt m_ReceiptRecord;
  private XMLConfirmPayment m_PaymentConfirm;
  private AbstractAction m_StartAction;
  private JButton m_StartButton;

  private ArrayList<XMLToken> m_PaymentTokens;
  private PaymentTableModel m_PaymentTableModel;
  private ReceiptTableModel m_ReceiptTableModel;
  private Hashtable<String, String> m_OutstandingPayments;
  private ArrayList<XMLPendingPayment> m_IncomingPayments;
  private ArrayList<XMLReceipt> m_IncomingReceipts;
  private ArrayList<XMLConfirmPayment> m_IncomingConfirmations;
  private ConcurrentHashMap<Integer, String> m_DecodedDHTRecs;
  private boolean m_GotDHTreply;
  private boolean m_GotSDSreply;
  //organize the data in an array so it can be treated uniformly
  private ArrayList<Object> m_ProcessingList;
  private ArrayList<Object> m_ProcessedList;
  //index of current object being worked on
  private int m_CurrItemIdx;
  private boolean m_Automation;
  private int m_TokensUsed;
  private boolean m_ResetInit;
  private int m_OrgItemCnt;
  private JProgressBar m_AutoProgress;
  private ArrayList<XMLPayment> m_SuccessfulReclaims;
  
  /**
   * A new form instance.
   */
  public HousekeepingPane(WalletClient plugin, HomePane home, WTabManager mgr)
  {
    super(plugin, home, mgr);
    m_HeadingPane.setLayout(new GridLayout(1, 3));

    m_Automation = true;
    m_AutoProgress = new JProgressBar();
    m_AutoProgress.setFont(m_ParentHome.M_DataFont);
    m_AutoProgress.setStringPainted(true);
    m_AutoProgress.setBackground(Color.LIGHT_GRAY);
    m_AutoProgress.setOpaque(true);
    m_AutoProgress.setMinimum(0);

    String housekeepTxt = 
      "Housekeeping keeps your wallet up to date.<br/><br/>" +
          "You need to do these tasks regularly or they may expire and " +
          "will no longer be available to you.";
    m_UserInstructs = housekeepTxt;

    m_PaymentTokens = new ArrayList<XMLToken>();
    m_PaymentTableModel = new PaymentTableModel(new Hashtable<>());
    m_ReceiptTableModel = new ReceiptTableModel(new Hashtable<>(), plugin);
    m_OutstandingPayments = new Hashtable<String, String>();
    m_IncomingPayments = new ArrayList<XMLPendingPayment>();
    m_IncomingReceipts = new ArrayList<XMLReceipt>();
    m_IncomingConfirmations = new ArrayList<XMLConfirmPayment>();
    m_DecodedDHTRecs = new ConcurrentHashMap<Integer, String>();
    m_ProcessingList = new ArrayList<Object>();
    m_ProcessedList = new ArrayList<Object>();
    m_SuccessfulReclaims = new ArrayList<XMLPayment>();

    setStartAction();

    AbstractAction mainReturn = new AbstractAction("Back to Overview")
      {
        @Override
        public void actionPerformed(ActionEvent actionEvent)
        {
          m_TokensUsed = 0;
          m_ProcessedList.clear();
          m_TabManager.queueTransition(Integer.valueOf(WTabManager.M_GO_MAIN_MENU));
          m_TabManager.makeTransition();
        }
      };

    m_MainButton.setAction(mainReturn);

    m_WorkArea.setBorder(null);
  }
  
  /**
   * Set up the action for the Start button
   */
  private void setStartAction()
  {
    m_StartAction = new AbstractAction("Start Housekeeping")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        if(m_ProcessingList.isEmpty())
        {
          showError("cannot do housekeeping", 
              "there are no housekeeping items", 
              "use Back to Overview to return to main menu");
          return;
        }
        processNextItem(0);
      }
    };
  }
  
  /**
   * Kicks off the housekeeping processing of the next payment or payment
   * confirmation in preparation for display.  Determines the item type and sets
   * the common payment record member variable and calls makeTransition() to set
   * up DefaultTabManager.  This can either be called sequentially, or called to
   * start at any index of the processing list
   * 
   * @param idx zero-based index of the current list item.  If this contains a
   *        value no less than zero, then the index is set to that value.  If the
   *        value is -1, then the existing index is auto-incremented
   */
  public void processNextItem(int idx)
  {
    int item = idx;
    if(idx == -1)
    {
      item = ++m_CurrItemIdx;
    }
    else
    {
      m_CurrItemIdx = item;
    }
    // An index of -1 on an empty list still reaches this branch with the index at 0, so the get
    // below throws. Callers must guarantee the list is non-empty; the Start action checks this,
    // and prepDisplay only calls with a non-empty list.
    if(m_CurrItemIdx >= m_ProcessingList.size())
    {
      // end of list: wrap back to the start
      m_CurrItemIdx = 0;
      // With exactly one item, running past the end queues state 33 and transitions at once, then
      // returns without reprocessing item 0.
      if(m_ProcessingList.size() == 1)
      {
        m_TabManager.queueTransition(Integer.valueOf(WTabManager.M_HOUSEKEEPING_RETURN));
        m_TabManager.makeTransition();
        return;
      }
    }
    // get() throws on an out-of-range index rather than returning null, so the null branch below
    // only catches null elements stored in the list.
    Object item1 = m_ProcessingList.get(m_CurrItemIdx);
    if(item1 == null)
    {
      Log.error("Bad housekeeping list index, " + m_CurrItemIdx);
      if(m_ProcessingList.isEmpty())
      {
        showError("cannot do housekeeping", 
            "no housekeeping items exist", 
            "skip Housekeeping and return to main menu");
      }
      else
      {
        showError("error processing housekeeping item " + (m_CurrItemIdx + 1), 
            "item not found",
            "skip Housekeeping and try again");
      }
      return;
    }

    // The target tab state depends on the item type. XMLPayment is tested after XMLPendingPayment
    // and XMLReceipt, so if either of those ever extends XMLPayment, the order of these tests
    // decides which branch runs.
    int tmState = 0;
    if(item1 instanceof XMLPendingPayment)
    {
      m_PendPayRecord = (XMLPendingPayment) item1;
      tmState = 29;
    }
    else if(item1 instanceof XMLReceipt)
    {
      m_ReceiptRecord = (XMLReceipt)item1;
      tmState = 30;
    }
    else if(item1 instanceof XMLPayment)
    {
      m_PaymentRecord = (XMLPayment)item1;
      tmState = 31;
    }
    else if(item1 instanceof XMLConfirmPayment)
    {
      Log.warning("XMLConfirmPayment not expected in general housekeeping");
      m_PaymentConfirm = (XMLConfirmPayment)item1; 
      tmState = 34;
    }
    else
    {
      showError("error processing housekeeping item", "unexpected item type");
      return;
    }
 
    // The transition is queued now but performed later on the event thread, so the record field
    // set above must stay unchanged until the target pane reads it.
    m_TabManager.queueTransition(Integer.valueOf(tmState));
    //perform the transition later on the event thread
    Runnable doTrans = new Runnable()
    {
      @Override
      public void run()
      {
        m_TabManager.makeTransition();
      }
    };

    SwingUtilities.invokeLater(doTrans);
  }

  /**
   * Checks that both the DHT and SDS servers have responded and populated the
   * required data sets, then proceeds to display this housekeeping pane with
   * collected data.
   */
  public void doHousekeeping()
  {
    // Both flags must be set before the pane is shown. The DHT flag is cleared only by refreshDHT;
    // the SDS flag is set by recordPayments and never cleared in this class.
    if(!m_GotDHTreply) 
    {
      showError("cannot do housekeeping", 
          "no reply received from DHT yet", 
          "wait a few moments and click Refresh again");
      return;
    }
    if(!m_GotSDSreply)
    {
      showError("cannot do housekeeping", 
          "no reply received from SDS yet", 
          "wait a few moments and click Refresh again");
      return;
    }

    //revert to default status bar
    m_Plugin.setDefaultStatusBar();
    m_ParentHome.setWorkPane(this);
  }

  /**
   * top-level method for updating internal ArrayLists of incoming transactions
   * from data returned from the DHT
   */
  public void updateDHTrecords()
  {
    ConcurrentHashMap<Integer, String> dhtList = m_Plugin.getDHTListener().getDHTrecs();
    VsSecrets secrets = m_Plugin.getLoginSecrets();

    // The decode and progress-bar work is skipped on an empty list, but the reply flag is still
    // set and every cached record is purged below.
    if(!dhtList.isEmpty())
    {
      m_ParentHome.setCursor(M_WaitCursor);
      MenuPane mp = m_Plugin.getWalletTabManager().getMenuPane();
      mp.disableMenu();
      //Create a progress bar in case this takes a long time and replace the default
      // status bar with it
      JProgressBar decodeProg = new JProgressBar(0, dhtList.size());
      decodeProg.setString("Decoding " + dhtList.size() + " records from DHT, please wait");
      decodeProg.setStringPainted(true);
      decodeProg.setOpaque(true);
      decodeProg.setBackground(Color.LIGHT_GRAY);
      decodeProg.setFont(m_ParentHome.M_DataFont);
      JPanel statBar = m_Plugin.getStatusBar();
      statBar.removeAll();
      statBar.add(decodeProg);
      statBar.revalidate();
      statBar.repaint();
      //step through the records, decode ones not already known,
      //and cache decoded records in private storage.
      //then distribute records to private storage
      int idx = 0;
      int dCnt = 0;
      // idx counts records that are already cached or decoded and parsed. A record that fails to
      // decrypt, parse or match a known type is not counted, so dhtList.size() - idx is the
      // failure count reported afterwards.
      for(Integer dhtId : dhtList.keySet())
      {
        //need to find and parse any new records - log any record that does not decrypt
        dCnt++;
        decodeProg.setValue(dCnt);
        // An already-decoded id is skipped, so a record is added to an incoming list only once
        // even when the DHT keeps returning it.
        if(m_DecodedDHTRecs.containsKey(dhtId))
        {
          idx++;
          continue;
        }
        //new record
        String encRec = dhtList.get(dhtId);
        String decRec = EncodingUtils.getStrFromBase64PubkeyEnc(encRec, secrets.getPrivKey());
        if((decRec == null) || (decRec.isEmpty()))
        {
          Log.error("Could not decrypt a DHT record, id " + dhtId + ", raw = " + encRec);
          continue;
        }
        //cache the decoded record so at this level we never redo decodes on good records
        m_DecodedDHTRecs.put(dhtId, decRec);
        XMLPendingPayment pendPay = null;
        XMLReceipt receipt = null;
        XMLConfirmPayment confPay = null;
        // The record type comes only from the leading element name of the decrypted XML. Any other
        // prefix is logged and dropped.
        if(decRec.startsWith("<payment"))
        {
          try { pendPay = XMLPendingPayment.getPaymentRep(decRec, 
              secrets.getPrivKey(), m_Plugin.getPKSListener()); }
          catch(DocumentException de)
          {
            Log.error("Unable to parse pending payment", de);
            continue;
          }
          pendPay.setDHTid(dhtId);
          m_IncomingPayments.add(pendPay);
        }
        else if(decRec.startsWith("<receipt"))
        {
          try
          {
            receipt = XMLReceipt.getReceiptRep(decRec);
          }
          catch(DocumentException de)
          {
            Log.error("Unable to parse receipt", de);
            continue;
          }
          receipt.setDHTid(dhtId);
          m_IncomingReceipts.add(receipt);
        }
        else if(decRec.startsWith("<confirmDetails"))
        {
          try
          {
            confPay = XMLConfirmPayment.getConfirmRep(decRec);
          }
          catch(DocumentException de)
          {
            Log.error("Unable to parse payment confirmation", de);
            continue;
          }
          confPay.setDHTid(dhtId);
          m_IncomingConfirmations.add(confPay);
        }
        else
        {
          Log.error("Unrecognized DHT record type, decrypted record was: " + decRec);
          continue;
        }
        idx++;
      }
      mp.enableMenu();
      m_ParentHome.setCursor(null);

      statBar.remove(decodeProg);
      m_Plugin.setDefaultStatusBar();

      // Example: with 10 DHT records, 7 known or newly parsed and 3 failed, idx is 7 and the
      // warning reports 3.
      if(dhtList.size() > idx)
      {
        Log.error((dhtList.size() - idx) + " records on DHT did not parse");
        showError(
            "warning: " + (dhtList.size() - idx) + " records on " +
                "DHT would not decrypt or did not parse");
      }
    }

    m_GotDHTreply = true;
    //purge old records
    for(Integer dhtId : m_DecodedDHTRecs.keySet())
    {
      if(!dhtList.containsKey(dhtId))
      {
        //old record
        m_DecodedDHTRecs.remove(dhtId);
      }
    }
  }

  /**
   * Records the outstanding payments returned from the SDS and marks the SDS
   * reply as received.
   * 
   * @param payments map of filenames to encoded payment records
   */
  public void recordPayments(Hashtable<String, String> payments)
  {
    if(payments == null)
    {
      Log.error("Null payments hashtable from callback");
      return;
    }

    // The pending set is replaced, not merged, so it always matches the latest SDS reply.
    // updatePaymentRecords clears it again once the records are consumed.
    m_OutstandingPayments.clear();
    m_OutstandingPayments.putAll(payments);
    m_GotSDSreply = true;
  }

  /**
   * Updates list of cached outstanding payments (asset transactions the user
   * has authorized to be shipped off to a payee) from data returned from the
   * SDS
   */
  public void updatePaymentRecords()
  {
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    // This is the table model's own map, and new payments are put straight into it, so decoded
    // payments persist across refreshes while the raw SDS set is discarded.
    Hashtable<XMLPayment, String> existingPayments = m_PaymentTableModel.getPaymentList();
    //count of records that are known or were decoded successfully
    int pCnt = 0;
    JProgressBar decodeProg = new JProgressBar();
    decodeProg.setString("Decoding " + m_OutstandingPayments.size() + 
        " pending payment records in wallet, please wait");
    decodeProg.setStringPainted(true);
    decodeProg.setMinimum(0);
    decodeProg.setMaximum(m_OutstandingPayments.size());
    decodeProg.setOpaque(true);
    decodeProg.setBackground(Color.LIGHT_GRAY);
    decodeProg.setFont(m_ParentHome.M_DataFont);
    JPanel statBar = m_Plugin.getStatusBar();
    MenuPane mp = m_Plugin.getWalletTabManager().getMenuPane();
    if(!m_OutstandingPayments.isEmpty())
    {
      m_ParentHome.setCursor(M_WaitCursor);
      mp.disableMenu();
      //replace default status bar with a progress bar while processing records
      statBar.removeAll();
      statBar.add(decodeProg);
      statBar.revalidate();
      statBar.repaint();
    }

    for(String fname : m_OutstandingPayments.keySet())
    {
      // The value is pCnt + 1 rather than the loop position, so after a failed record the bar lags
      // the true position by the number of failures.
      decodeProg.setValue(pCnt + 1);
      // containsValue scans every filename in the table, so a payment already decoded under this
      // filename is counted as good without being decrypted again.
      if(existingPayments.containsValue(fname))
      {
        //old record
        pCnt++;
        continue;
      }
      //new record
      String encRec = m_OutstandingPayments.get(fname);
      XMLPayment pmt = null;
      String decRec = EncodingUtils.getStrFromBase64PubkeyEnc(encRec, secrets.getPrivKey());
      if(decRec != null && !decRec.isEmpty())
      {
        try
        {
          pmt = XMLPayment.getPaymentRep(decRec);
          pCnt++;
          existingPayments.put(pmt, fname);
        } 
        catch(DocumentException de)
        {
          Log.error("Unable to parse pending payment", de);
        }
      }
      else
      {
        Log.error("Could not decrypt a pending payment, filename " + fname);
      }
    }

    if(!m_OutstandingPayments.isEmpty())
    {
      //clean up progress bar
      mp.enableMenu();
      m_ParentHome.setCursor(null);
      statBar.remove(decodeProg);
      m_Plugin.setDefaultStatusBar();
    }

    // Example: with 5 SDS records, 3 known, 1 new and parsed, and 1 undecryptable, pCnt is 4 and
    // diff is 1.
    int diff = m_OutstandingPayments.size() - pCnt;
    if(diff > 0)
    {
      Log.error("Error parsing " + diff + " payments");
      showError(
          "warning: " + diff + " pending payments " +
              "would not decrypt or did not parse");
    }
    // Cleared so that a later call without a fresh recordPayments does not decode or count the
    // same set again.
    m_OutstandingPayments.clear();
  }

  /**
   * Post-processing for a payment deletion operation.  The payment record is
   * removed from the payment table model if the indicated action was
   * successful.
   * 
   * @param success Indicates whether the payment deletion was successful.
   */
  public void confirmPaymentDeletion(boolean success)
  {
    m_ParentHome.setCursor(null);
    if(m_PaymentRecord == null)
    {
      Log.error("conf del cannot find saved XMLPayment record");
      showError("deletion of pending payment record may have failed",
          "internal error, missing data",
          "try clicking on Refresh again to update the payment list");
      return;
    }

    // The payment leaves the table only on success. In automation it also goes to the processed
    // list, where the end-of-run report picks it up.
    if(success)
    {
      Hashtable<XMLPayment, String> tData = m_PaymentTableModel.getPaymentList();
      tData.remove(m_PaymentRecord);
      if(m_Automation)
      {
        m_ProcessedList.add(m_PaymentRecord);
      }
    }
    else
    {
      showError("warning: deletion of pending payment record failed");
    }
    // The working record is cleared either way, so a second confirmation for the same deletion
    // hits the null-record error above.
    m_PaymentRecord = null;
  }

  /**
   * Called when a receipt has been picked up (either accepted or rejected) and
   * the housekeeping items should now be updated.
   * 
   * @param receipt XMLReceipt to be discarded
   */
  public void discardReceipt(XMLReceipt receipt) 
  {
    // A mismatch is only logged. The given receipt is still removed, and the working record is
    // still cleared.
    if(receipt != m_ReceiptRecord)
    {
      //the housekeeping processing may have gone awry
      Log.error("Receipt being deleted is not the one being worked on");
    }
    m_IncomingReceipts.remove(receipt);
    if(m_Automation)
    {
      m_ProcessedList.add(receipt);
      // Each handled receipt is counted as one token in the report total.
      m_TokensUsed++;
    }
    m_ReceiptRecord = null;
  }


  /**
   * Called when a payment confirmation has been picked up (either
   * accepted or rejected) and the housekeeping items should now be updated.
   * 
   * @param conf XMLConfirmPayment to be discarded
   */
  public void discardConfirmation(XMLConfirmPayment conf) 
  {
    if(conf != m_PaymentConfirm)
    {
      //the housekeeping processing may have gone awry
      Log.error("Confirmation being deleted is not the one being worked on");
    }
    // Confirmations are never added to the processed list, so they do not appear in the automation
    // report or its token total.
    m_IncomingConfirmations.remove(conf);
    m_PaymentConfirm = null;
  }

  /**
   * Called when a pending payment has been picked up (either by this user or
   * the authorized payee) and the housekeeping items should now be updated.
   * 
   * @param payment XMLPendingPayment to be discarded
   * @param tokCost number of tokens the operation used
   */
  public void discardPayment(XMLPendingPayment payment, int tokCost) 
  {
    if(payment != m_PendPayRecord)
    {
      //the housekeeping processing may have gone awry
      Log.error("Pendpay being deleted is not the one being worked on");
    }
    m_IncomingPayments.remove(payment);
    if(m_Automation)
    {
      m_ProcessedList.add(payment);
      // The token count is added only in automation mode. With automation off, the report shows no
      // tokens for this operation.
      m_TokensUsed += tokCost;
    }

    m_PendPayRecord = null;
  }

  /**
   * returns the list of any received XMLReceipt records
   * 
   * @return ArrayList&lt;XMLReceipt&gt;
   */
  public ArrayList<XMLReceipt> getReceiptList()
  {
    return m_IncomingReceipts;
  }
  
  public ArrayList<XMLPendingPayment> getPaymentList()
  {
    return m_IncomingPayments;
  }

  /**
   * @return persistent reference to the incoming confirmations list
   */
  public ArrayList<XMLConfirmPayment> getConfirmationList()
  {
    return m_IncomingConfirmations;
  }
  
  /**
   * @return persistent reference to the receipt table model
   */
  public ReceiptTableModel getReceiptModel()
  {
    return m_ReceiptTableModel;
  }
  
  public PaymentTableModel getPaymentModel()
  {
    return m_PaymentTableModel;
  }
  
  public XMLPendingPayment getPendPayRecord()
  {
    return m_PendPayRecord;
  }

  public XMLReceipt getReceiptRecord()
  {
    return m_ReceiptRecord;
  }
  
  public XMLPayment getPaymentRecord()
  {
    return m_PaymentRecord;
  }

  public XMLConfirmPayment getConfRecord()
  {
    return m_PaymentConfirm;
  }

  public boolean automating()
  {
    return m_Automation;
  }
  
  /**
   * fire up a query for pending payments list to SDS
   */
  public SDSMessage queryPayments(boolean synch)
  {
    SDSMessage rep = null;

    VscState state = m_Plugin.getVscState();
    if(!state.isLoggedIn())
    {
      Log.error("Cannot list payments while not logged in!");
      showError("cannot list payments", "not logged in", "log in first");
      return rep;
    }

    // An existing SDS connection is reused, and one is opened only when there is none. If both
    // give null, nothing is sent.
    XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
    //go ahead and create one if needed
    if(sdsConn == null)
    {
      sdsConn = m_Plugin.openSDS();
    }
    if(sdsConn == null)
    {
      Log.error("Cannot list payments without SDS connection!");
      showError("cannot list payments", "SDS unavailable", "try again later");
      return rep;
    }
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    SDSMessage getPmts = new SDSMessage();
    getPmts.setType(IQ.Type.GET);
    getPmts.setFrom(sdsConn.getUser());
    getPmts.setTo(sdsConn.getServiceName());
    getPmts.setPacketID("plist_" + state.getNextSDSid());
    getPmts.setOpcode("REQ_list_pending_pmts");
    String rIdx = new String(secrets.getReceiptIndex());
    getPmts.setFolder_index(rIdx);
    String rCap = new String(secrets.getReceiptRWCap());
    getPmts.setReadcap(rCap);
    PacketIDFilter pFilter = new PacketIDFilter(getPmts.getPacketID());
    PacketCollector repColl = null;      
    // In synch mode a collector waits here for the reply. Otherwise the packet id is registered
    // with the SDS listener, which handles the reply, and this method returns null.
    if(synch)
    {
      repColl = sdsConn.createPacketCollector(pFilter);
    }
    else
    {
      m_Plugin.getSDSListener().addFilter(getPmts.getPacketID(), pFilter);
    }

    sdsConn.sendPacket(getPmts);
    state.setLastActivity(getPmts);
    if(synch)
    {
      // A timeout is turned into a made-up ERROR reply with code 504, so synch callers always get
      // a non-null message to inspect.
      IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
      repColl.cancel();
      if(reply == null)
      { //timed out!
        rep = new SDSMessage();
        rep.setOpcode("REP_payment_list");
        rep.setFrom(getPmts.getTo());
        rep.setTo(getPmts.getFrom());
        rep.setType(IQ.Type.ERROR);
        rep.setPacketID(getPmts.getPacketID());
        rep.setErrcode(504); //service timeout
        rep.setErrmsg("timed out");
      }
      else
      { //reply arrived
        rep = (SDSMessage) reply;
      }
    }

    return rep;
  }
  
  /**
   * @param pmt Valid XMLPayment record to be deleted
   * @param synch whether to wait for the reply
   * @return the reply (or a timeout error reply) when synch is set, null
   *         otherwise or on failure.  Does not mean pending payment record was
   *         actually deleted: caller should process returned SDSMessage for
   *         further action
   */
  public SDSMessage sendDelPendPmt(XMLPayment pmt, boolean synch)
  {
    SDSMessage rep = null;
    
    if(pmt == null)
    {
      Log.error("Null payment supplied for deletion");
      return rep;
    }

    VscState state = m_Plugin.getVscState();
    if(!state.isLoggedIn())
    {
      Log.error("Cannot purge pending payments while not logged in!");
      showError("cannot delete pending payments", 
          "not logged in", "please log in first");
      return rep;
    }
    Hashtable<XMLPayment, String> tData = m_PaymentTableModel.getPaymentList();
    // The SDS deletes by filename, so a payment missing from the table model cannot be deleted
    // even if the object is valid.
    String fName = tData.get(pmt);
    if((fName == null) || (fName.isEmpty()))
    {
      Log.error("Cannot find filename for pend payment to be deleted");
      showError("cannot delete pending payments", "filename not found");
      return rep;
    }

    XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
    //go ahead and create one if needed
    if(sdsConn == null)
    {
      sdsConn = m_Plugin.openSDS();
    }
    if(sdsConn == null)
    {
      Log.error("Cannot purge pending payments without SDS connection!");
      showError("cannot delete pending payments",
          "SDS unavailable", "try again later");
      return rep;
    }
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    SDSMessage delPmt = new SDSMessage();
    delPmt.setType(IQ.Type.SET);
    delPmt.setFrom(sdsConn.getUser());
    delPmt.setTo(sdsConn.getServiceName());
    delPmt.setPacketID("pdel_" + state.getNextSDSid());
    delPmt.setOpcode("REQ_delete_pending_pmt");
    String rIdx = new String(secrets.getReceiptIndex());
    delPmt.setFolder_index(rIdx);
    String rwCap = new String(secrets.getReceiptRWCap());
    delPmt.setReadwritecap(rwCap);
    delPmt.setFilename(fName);
    PacketIDFilter pFilter = new PacketIDFilter(delPmt.getPacketID());
    PacketCollector repColl = null;      
    if(synch)
    {
      repColl = sdsConn.createPacketCollector(pFilter);
    }
    else
    {
      m_Plugin.getSDSListener().addFilter(delPmt.getPacketID(), pFilter);
    }

    sdsConn.sendPacket(delPmt);
    state.setLastActivity(delPmt);
    if(synch)
    {
      IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
      repColl.cancel();
      if(reply == null)
      { //timed out!
        rep = new SDSMessage();
        rep.setOpcode("REP_payment_deleted");
        rep.setFrom(delPmt.getTo());
        rep.setTo(delPmt.getFrom());
        rep.setPacketID(delPmt.getPacketID());
        rep.setType(IQ.Type.ERROR);
        rep.setErrcode(504); //service timeout
        rep.setErrmsg("timed out");
      }
      else
      { //reply arrived
        rep = (SDSMessage) reply;
      }
    }
    
    return rep;
  }

  public void refreshDHT(boolean noDisplay)
  {
    // The flag is cleared before the query, so doHousekeeping refuses to run until
    // updateDHTrecords sets it again.
    m_GotDHTreply = false;
    m_Plugin.getWalletTabManager().queryDHTrecords(noDisplay);
  }
  
  @Override
  public void prepDisplay()
  {
    // Automation follows the user preference each time the pane is prepared, not only at start-up.
    m_Automation = m_Plugin.getUserPreferences().getAutoHousekeeping();
    //go through confirmations first
    if(!m_IncomingConfirmations.isEmpty())
    {
      m_PaymentConfirm = m_IncomingConfirmations.get(0);
      ConfirmPane cp = m_TabManager.getConfirmPane();
      if(m_TabManager.getLoginInitState())
      {
        cp.setDisplayOverride(true);
      }
      else
      {
        cp.setDisplayOverride(false);
      }
      m_TabManager.queueTransition(Integer.valueOf(WTabManager.M_CONFIRMATION));
      Runnable doConf = new Runnable()
      {
        @Override
        public void run()
        {
          m_TabManager.makeTransition();
        }
      };

      SwingUtilities.invokeLater(doConf);
      return; 
    }

    buildValueHeader();
    m_WorkBar.removeAll();
    m_WorkBar.add(m_MainButton);
    m_WorkBar.setVisible(true);
    m_ButtonPane.removeAll();
    buildScreenLabel("Incoming items");
    
    Hashtable<XMLPayment, String> outPayments = m_PaymentTableModel.getPaymentList();
    ArrayList<XMLPayment> expPayments = new ArrayList<XMLPayment>(outPayments.size());
    ArrayList<XMLPayment> unexpPayments = new ArrayList<XMLPayment>(outPayments.size());
    //split outstanding payments into expired and unexpired ones
    for(XMLPayment pmt : outPayments.keySet())
    {
      if(pmt.isExpired())
      {
        expPayments.add(pmt);
      }
      else
      {
        unexpPayments.add(pmt);
      }
    }
    //fill with payments, receipts, and expired payments, in that order
    m_ProcessingList.clear();
    m_ProcessingList.addAll(m_IncomingPayments);
    m_ProcessingList.addAll(m_IncomingReceipts);
    m_ProcessingList.addAll(expPayments);
    
    JPanel statBar = m_Plugin.getStatusBar();
    // The item count is captured once per run, right after initProcessing. Later displays show
    // progress as original count minus remaining items. Example: 6 original and 4 left sets the
    // bar to 2.
    if(m_ResetInit)
    {
      m_OrgItemCnt = m_ProcessingList.size();
      m_ResetInit = false;
      if(m_Automation && m_OrgItemCnt > 0)
      {
        m_AutoProgress.setMaximum(m_OrgItemCnt);
        m_AutoProgress.setString("Processing " + m_OrgItemCnt + " new incoming items");
        //replace default status bar with a progress bar while processing records
        statBar.removeAll();
        statBar.add(m_AutoProgress);
        statBar.invalidate();
        statBar.revalidate();
        statBar.repaint();
      }
    }
    else
    {
      if(m_Automation)
      {
        int itemNum = m_OrgItemCnt - m_ProcessingList.size();
        m_AutoProgress.setValue(itemNum);
        statBar.removeAll();
        statBar.add(m_AutoProgress);
        statBar.invalidate();
        statBar.revalidate();
        statBar.repaint();
      }
    }

    
    // In automation the pane does not show the list. It moves straight to item 0, and each
    // completed item reduces the next rebuilt list.
    if(!m_ProcessingList.isEmpty() && m_Automation)
    {
      //automation: go straight to processing the first item
      processNextItem(0);
      return;
    }
    //if we get here, one of three things has happened:
    //1. automation is turned off, 2. no items found,
    //3. all automation items have been processed and we're displaying a report
    ArrayList<Object> displayList = m_ProcessingList;
    boolean doingReport = false;
    // When automation has drained the list, the processed items are shown as a report and the
    // count is reset, so the next run starts fresh.
    if(m_Automation && !m_ProcessedList.isEmpty())
    {
      displayList = m_ProcessedList;
      doingReport = true;
      m_OrgItemCnt = 0;
      m_Plugin.setDefaultStatusBar();
    }
    m_StartButton = new JButton(m_StartAction);
    m_StartButton.setToolTipText("Click here to process the next item in your refresh list");
    m_StartButton.setFont(m_Plugin.M_ButtonFont);
    //this will push Start button to the right
    m_ButtonPane.add(Box.createHorizontalStrut(290));
    if(!m_ProcessingList.isEmpty())
    {
      m_ButtonPane.add(m_StartButton);
    }

    m_ButtonPane.revalidate();
    m_ButtonPane.repaint();

    JPanel hkDisp = new JPanel();
    hkDisp.setLayout(new GridBagLayout());
    hkDisp.setOpaque(true);
    hkDisp.setBorder(null);
    m_GBC.fill = GridBagConstraints.NONE;
    m_GBC.anchor = GridBagConstraints.NORTH;
    m_GBC.gridwidth = GridBagConstraints.REMAINDER;
    if(displayList.isEmpty() && unexpPayments.isEmpty())
    {
      hkDisp.setLayout(new GridLayout());
      m_Plugin.getDHTListener().getDHTrecs();
      JTextArea noItems = new JTextArea( "\nThere are no incoming items.", 2, 30);
      noItems.setEditable(false);
      noItems.setBorder(m_InsetBorder);
      noItems.setOpaque(false);
      noItems.setBackground(m_Plugin.m_LabelBackColor);
      noItems.setFocusable(false);
      hkDisp.add(noItems);
    }
    else
    {
      JPanel itemPane = new JPanel();
      itemPane.setLayout(new BoxLayout(itemPane, BoxLayout.Y_AXIS));
      itemPane.setOpaque(false);
      boolean firstPend = true;
      boolean firstRct = true;
      boolean firstPmt = true;
      boolean firstExp = true;
      boolean firstConf = true;
      Dimension itemDim = new Dimension(450, 25);
      String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
      AssetPriceCache apc = m_Plugin.getPricingModule();
      Double price = null;
      // The cast assumes the default locale's NumberFormat is a DecimalFormat.
      DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
      df.setMinimumFractionDigits(0);
      df.setGroupingSize(3);
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
      
      if(doingReport)
      {
        installLeftLabel("The following new items were processed:", itemPane);
      }
      for(Object hkObj : displayList)
      {
        JTextField hkObjFld = new JTextField();
        hkObjFld.setEditable(false);
        hkObjFld.setFont(m_ParentHome.M_DataFont);
        hkObjFld.setOpaque(true);
        hkObjFld.setBorder(m_InsetBorder);

        StringBuilder itemTxt = new StringBuilder(128);
        StringBuilder tipTxt = new StringBuilder(256);
        tipTxt.append("<html>");

        // The maximum is reset to 4 for each row because the price line below lowers it to 2 on
        // the same shared formatter.
        df.setMaximumFractionDigits(4);
        if(hkObj instanceof XMLPendingPayment)
        {
          if(firstPend)
          {
            if(!doingReport)
            {
              installLeftLabel("Vouchers sent to me: " + 
                  m_IncomingPayments.size(), itemPane);
            }
            else
            {
              installLeftLabel("Vouchers sent to me:", itemPane);
            }
            firstPend = false;
          }
          XMLPendingPayment ppay = (XMLPendingPayment)hkObj;
          XMLVoucher incVouch = ppay.getVoucher();
          itemTxt.append("From: ");
          tipTxt.append("From:  ");
          // A payer equal to the login's publisher is marked as VP.
          boolean newMintage = ppay.getPayer().equals(m_Plugin.getLoginSecrets().getPublisher());
          if(newMintage)
          {
            itemTxt.append(ppay.getPayer() + " (VP).  ");
            tipTxt.append(htmlText(ppay.getPayer()) + " (VP).<br/>");
          }
          else
          {
            itemTxt.append(ppay.getPayer() + ".  ");
            tipTxt.append(htmlText(ppay.getPayer()) + ".<br/>");
          }
          itemTxt.append("Amount: ");
          tipTxt.append("Amount:   ");
          String asset = incVouch.getAsset();
          String dispUnits = XMLVoucher.getDisplayUnits(asset);
          double vAmt = incVouch.getNPV();
          itemTxt.append(df.format(vAmt) + " ");
          itemTxt.append(dispUnits + " " + asset + ". ");
          tipTxt.append(df.format(vAmt) + " ");
          tipTxt.append(dispUnits + " of " + asset + " = ");
          df.setMaximumFractionDigits(2);
          String lookUnits = VPAssetConfig.getPriceLookupUnits(asset, 
              incVouch.getUnits()); 
          // The price lookup result is unboxed without a null check, so a missing price throws
          // here.
          price = apc.getRelativePrice(lookUnits, prefCurrency);
          tipTxt.append(df.format(vAmt * price.doubleValue()));
          tipTxt.append(" " + prefCurrency + ".<br/>");
          if(!doingReport)
          {
            Date picDt = new Date(ppay.getTTL());
            tipTxt.append("Pick up by: " + sdf.format(picDt) + ".<br/>");
          }
          TreeMap<String,String> bags = ppay.getBaggageList();
          tipTxt.append(buildBaggageTable(bags, false));
        }
        else if(hkObj instanceof XMLReceipt)
        {
          if(firstRct)
          {
            if(!doingReport)
            {
              installLeftLabel("Receipts sent to me: " + 
                  m_IncomingReceipts.size(), itemPane);
            }
            else
            {
              installLeftLabel("Receipts sent to me:", itemPane);
            }
            firstRct = false;
          }
          XMLReceipt receipt = (XMLReceipt)hkObj;
          itemTxt.append("From: " + receipt.getPayee() + ".  ");
          tipTxt.append("From:  " + htmlText(receipt.getPayee()) + ".<br/>");

          double quan = receipt.getQuantity();
          String dispUnits = receipt.getDisplayUnits();
          String asset = receipt.getAsset(); 
          itemTxt.append("Amount: " + df.format(quan) + " ");
          itemTxt.append(dispUnits + " " + asset + ". ");
          tipTxt.append("Amount:   " + df.format(quan) + " ");
          tipTxt.append(dispUnits + " of " + asset + " = ");
          df.setMaximumFractionDigits(2);
          String lookUnits = VPAssetConfig.getPriceLookupUnits(asset, 
              receipt.getUnits());
          price = apc.getRelativePrice(lookUnits, prefCurrency);
          tipTxt.append(df.format(quan * price.doubleValue()));
          tipTxt.append(" " + prefCurrency + ".<br/>");
          TreeMap<String,String> bags = receipt.getBaggageList();
          tipTxt.append(buildBaggageTable(bags, true));
        }
        else if(hkObj instanceof XMLPayment)
        {
          if(firstPmt)
          {
            if(doingReport)
            {
              installLeftLabel("Reclaimed Vouchers I'd sent:", itemPane);
            }
            else
            {
              installLeftLabel("Unclaimed Vouchers I've sent: " + expPayments.size(), itemPane);
            }
            firstPmt = false;
          }
          XMLPayment pmt = (XMLPayment)hkObj;
          itemTxt.append("To: " + pmt.getPayee() + ".  ");
          tipTxt.append("To:  " + htmlText(pmt.getPayee()) + ".<br/>");
          double quan = pmt.getQuantity();
          String dispUnits = pmt.getDisplayUnits();
          itemTxt.append("Amount: " + df.format(quan) + " ");
          String asset = pmt.getAsset(); 
          itemTxt.append(dispUnits + " " + asset + ". ");
          tipTxt.append("Amount:  " + df.format(quan) + " ");
          tipTxt.append(dispUnits + " of " + asset + " = ");
          df.setMaximumFractionDigits(2);
          String lookUnits = VPAssetConfig.getPriceLookupUnits(asset, pmt.getUnits());
          price = apc.getRelativePrice(lookUnits, prefCurrency);
          tipTxt.append(df.format(quan * price.doubleValue()));
          tipTxt.append(" " + prefCurrency + ".<br/>");
          if(!doingReport)
          {
            Date pickupDate = new Date(pmt.getTTL());
            tipTxt.append("Pick up by:  " + sdf.format(pickupDate) + " = ");
            tipTxt.append("Unclaimed.<br/>");
            hkObjFld.setBackground(Color.PINK);
          }
          else
          {
            //report mode: was the reclaim successful?
            if(m_SuccessfulReclaims.contains(pmt))
            {
              tipTxt.append("Successfully reclaimed.<br/>");
            }
            else
            {
              hkObjFld.setBackground(Color.LIGHT_GRAY);
              tipTxt.append("This payment was picked up by the payee, and therefore not reclaimed.<br/>");
            }
          }
          Hashtable<String,String> bags = pmt.getBaggageList();
          tipTxt.append(buildBaggageTable(bags, false));
        }
        else
        {
          Log.error("Unexpected object type in refresh list");
          itemTxt.append("Unexpected object type!");
          hkObjFld.setBackground(Color.RED);
        }

        tipTxt.append("</html>");
        hkObjFld.setText(itemTxt.toString());
        hkObjFld.setMaximumSize(itemDim);
        hkObjFld.setToolTipText(tipTxt.toString());
        itemPane.add(hkObjFld);
        itemPane.add(Box.createVerticalStrut(3));
      }

      if(doingReport)
      {
        installLeftLabel(
            "These operations cost a total of " + m_TokensUsed + " tokens.", 
            itemPane);
      }
      
      // The flag is reused so that the unexpired section gets its own heading once, after the
      // processed or expired items.
      firstPmt = true;
      for(XMLPayment pmt : unexpPayments)
      {
        JTextField pmtObjFld = new JTextField();
        pmtObjFld.setEditable(false);
        pmtObjFld.setFont(m_ParentHome.M_DataFont);
        pmtObjFld.setOpaque(true);
        pmtObjFld.setBorder(m_InsetBorder);

        StringBuilder itemTxt = new StringBuilder(128);
        StringBuilder tipTxt = new StringBuilder(256);
        tipTxt.append("<html>");

        df.setMaximumFractionDigits(4);
        if(firstPmt)
        {
          installLeftLabel("Outstanding Vouchers I've sent: " + 
              unexpPayments.size(), itemPane);
          firstPmt = false;
        }
        itemTxt.append("To: " + pmt.getPayee() + ".  ");
        tipTxt.append("To:  " + htmlText(pmt.getPayee()) + ".<br/>");
        double quan = pmt.getQuantity();
        String dispUnits = pmt.getDisplayUnits();
        itemTxt.append("Amount: " + df.format(quan) + " ");
        String asset = pmt.getAsset(); 
        itemTxt.append(dispUnits + " " + asset + ". ");
        tipTxt.append("Amount:  " + df.format(quan) + " ");
        tipTxt.append(dispUnits + " of " + asset + " = ");
        df.setMaximumFractionDigits(2);
        String lookUnits = VPAssetConfig.getPriceLookupUnits(asset, pmt.getUnits());
        price = apc.getRelativePrice(lookUnits, prefCurrency);
        tipTxt.append(df.format(quan * price.doubleValue()));
        tipTxt.append(" " + prefCurrency + ".<br/>");
        Date pickupDate = new Date(pmt.getTTL());
        tipTxt.append("Pick up by:  " + sdf.format(pickupDate) + " = ");
        tipTxt.append("Awaiting Pickup<br/>");
        pmtObjFld.setBackground(Color.GREEN);
        Hashtable<String,String> bags = pmt.getBaggageList();
        tipTxt.append(buildBaggageTable(bags, false));

        tipTxt.append("</html>");
        pmtObjFld.setText(itemTxt.toString());
        pmtObjFld.setMaximumSize(itemDim);
        pmtObjFld.setToolTipText(tipTxt.toString());
        itemPane.add(pmtObjFld);
        itemPane.add(Box.createVerticalStrut(3));
      }

      JScrollPane hkSummary = new JScrollPane(itemPane);
      hkSummary.setOpaque(true);
      hkSummary.setPreferredSize(new Dimension(450, 235));
      hkSummary.setBorder(null);
      hkDisp.add(hkSummary, m_GBC);
    }
    m_WorkArea.setViewportView(hkDisp);
  }
  
  private void installLeftLabel(String labelTxt, JPanel pane)
  {
    if((labelTxt == null) || (pane == null))
    {
      Log.error("Missing arguments");
      return;
    }
    Dimension labelDim = new Dimension(450, 20);
    JLabel secTitle = new JLabel(labelTxt);
    secTitle.setFont(m_ParentHome.M_LabelFont);
    secTitle.setBorder(m_InsetBorder);
    secTitle.setMinimumSize(labelDim);
    JPanel tPane = new JPanel();
    tPane.setLayout(new GridLayout(1, 0));
    tPane.add(secTitle);
    tPane.setMaximumSize(labelDim);
    pane.add(tPane);
  }

  /**
   * Builds a table using HTML that shows all the baggage parameters and values
   * passed in a Map like TreeMap or Hashtable. Long values are written over
   * multiple lines to save space. Restores &lt; and &gt; characters that were
   * encoded as ;lt; and ;gt;.
   * 
   * @param bags Map containing name-value pairs, use either TreeMap or Hashtable
   * @param multiMsg Indicates whether both payee and payer messages may be present
   * @return String containing table (may be longer than one row), or empty
   *         string.
   */
  public String buildBaggageTable(Map<String, String> bags, boolean multiMsg)
  {
    if((bags == null) || (bags.isEmpty()))
    {
      return "";
    }

    //limit line length, automatically break at spaces
    int lineLen = 30;
    StringBuilder tabTxt = new StringBuilder(1024);
    tabTxt.append("<table width=\"350\" border=\"1\">");
    for(String field : bags.keySet())
    {
      String val = bags.get(field);
      // These are regex replacements, but the patterns contain no special characters. The restored
      // brackets are escaped again by htmlText below.
      val = val.replaceAll(";lt;", "<");
      val = val.replaceAll(";gt;", ">");
      StringBuilder valTxt = new StringBuilder(val.length() + 64);
      if(val.length() <= lineLen)
      {
        valTxt.append(htmlText(val));
      }
      else
      {
        //insert breaks between words for a crude wrap
        int cnt = 0;
        StringTokenizer st = new StringTokenizer(val);
        while(st.hasMoreTokens())
        {
          String tok = st.nextToken();
          if((cnt + tok.length()) <= lineLen)
          {
            valTxt.append(htmlText(tok) + " ");
            cnt += (tok.length() + 1); //tok + one space
          }
          else
          {
            valTxt.append("<br/>");
            valTxt.append(htmlText(tok) + " ");
            cnt = tok.length() + 1; //"tok "
          }
        }
      }
      tabTxt.append("<tr align=\"left\" valign=\"middle\">");
      // The key "Message" is the payee message when multiMsg is set. "BMessage" is shown as the
      // payer message only in that mode; otherwise it falls through to the generic branch.
      if(field.equals("Message"))
      {
        if(multiMsg)
        {
          tabTxt.append("<th align=\"left\">Payee " + field + ":</th>");
        }
        else
        {
          tabTxt.append("<th align=\"left\">" + field + ":</th>");
        }
        tabTxt.append("<td align=\"left\">" + valTxt.toString() + "</td>");
      }
      else if(multiMsg && (field.equals("BMessage")))
      {
        tabTxt.append("<th align=\"left\">Payer Message:</th>");
        tabTxt.append("<td align=\"left\">" + valTxt.toString() + "</td>");
      }
      else if(!field.equals("field_names"))
      {
        // Generic keys drop their first character for display, so every key must be at least one
        // character long. "field_names" is skipped but still writes an empty table row.
        tabTxt.append("<th align=\"left\">" + htmlText(field.substring(1)) + ":</th>");
        tabTxt.append("<td align=\"left\">" + valTxt.toString() + "</td>");
      }
      tabTxt.append("</tr>");
    }

    tabTxt.append("</table>");
    return tabTxt.toString();
  }

  /**
   * Escapes the five HTML-significant characters so that payer text and baggage cannot inject
   * markup into the HTML tooltips. A null input becomes an empty string.
   */
  private static String htmlText(String s)
  {
    if(s == null)
    {
      return "";
    }
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for(int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch(c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  /**
   * Prepares data structures in preparation for automated processing.
   */
  public void initProcessing()
  {
    // Arms prepDisplay to capture the original item count on its next call and clears report state
    // from the previous run.
    m_ResetInit = true;
    m_TokensUsed = 0;
    m_ProcessedList.clear();
    m_SuccessfulReclaims.clear();
  }
  
  /**
   * Records a payment that was reclaimed successfully
   * @param payment the reclaimed payment
   */
  public void recordReclaimSuccess(XMLPayment payment)
  {
    if(payment != null)
    {
      m_SuccessfulReclaims.add(payment);
    }
  }
  
  /**
   * Turns automatic housekeeping off through the preferences GUI so that the next prepDisplay
   * reads the preference as false, then returns to state 33 on the event thread.
   */
  public void manualOverride()
  {
    //turn off automatic housekeeping through the preferences GUI
    PreferencesUI pui = (PreferencesUI) m_Plugin.getUserPreferences().getGUI();
    pui.setAutoHousekeeping("false");
    m_TabManager.queueTransition(Integer.valueOf(WTabManager.M_HOUSEKEEPING_RETURN));
    Runnable doHKReturn = new Runnable()
    {
      @Override
      public void run()
      {
        m_TabManager.makeTransition();
      }
    };

    SwingUtilities.invokeLater(doHKReturn);
  }
}
