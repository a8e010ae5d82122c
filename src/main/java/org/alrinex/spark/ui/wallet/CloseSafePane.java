/*
 * Closes a wallet in three phases and sends its value to a successor wallet. initPhase1 copies the
 * plugin's secrets and network settings into a private VsSecrets and refreshes tokens, contents,
 * payments and housekeeping records. It returns to the main menu if anything blocks closure, or
 * diverts to token purchase when too few tokens are available. initPhase2 builds the terms text in
 * m_Statement and shows Agree/Reject buttons, and it shows a transfer summary only when
 * setSuccessorSafeData has supplied a non-empty successor number. Agree triggers sendCloseSafe,
 * which signs, encrypts and sends REQ_close_safe, and processCloseReply handles the
 * REP_safe_closed answer.
 */
package org.alrinex.spark.ui.wallet;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.SDSMessage;
import org.alrinex.spark.VoucherRequest;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.PaymentTableModel;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.VoucherTableModel;

/**
 * Class to put up GUI for closing a voucher safe (wallet).
 * This class has three phases of user interaction:
 * <ul>
 * <li>Phase 1: Preflight sequence to check for tokens and housekeeping.</li>
 * <li>Phase 2: Summary of successor wallet transfer, finality warning, and prompt for Agree/Reject</li>
 * <li>Phase 3: Confirmation by VS server that wallet closure has taken place via REP_safe_closed</li>
 * </ul>
 * <p>
 * During the first phase a surrogate VsSecrets instance is created to sign and
 * encrypt the request that will be directed to the VS server. Its settings
 * are copied from the plugin's VsSecrets at the time of closing.
 * <p>
 * All unexpired vouchers in this wallet will be transferred to the
 * successor wallet.
 */
public final class CloseSafePane
  extends JPanel
{
  /**
   * Values for m_CurrentPhase; processCloseReply expects M_Phase3 once Agree has been clicked, and
   * only logs if it finds another phase.
   */
  private static final byte M_Phase1 = 1;
  private static final byte M_Phase2 = 2;
  private static final byte M_Phase3 = 3;

  /**
   * Copy of the plugin's VsSecrets as they were when initPhase1() ran.
   * Used for signing and encrypting the closure request, so that changes
   * made elsewhere after phase 1 do not affect the closure activities.
   */
  private VsSecrets m_OldVSsecrets;
  /**
   * Successor wallet number; empty until setSuccessorSafeData runs, and initPhase2 tests for
   * emptiness to choose between the transfer and no-transfer texts.
   */
  private String m_NewVSnumber;
  /**
   * Successor index phrase held by reference, not copied; finalize overwrites it with spaces.
   */
  private char[] m_NewVSindex;
  private String m_NewVSrwCap;
  /**
   * Vouchers to move, each mapped to the string that sendCloseSafe uses as its key in the voucher
   * request; filled by needSuccessor or initPhase2, and cleared on Reject, Acknowledge and
   * finalize.
   */
  private Hashtable<XMLVoucher,String> m_XferVouchers;
  /**
   * Sum of getNPV over unexpired transfer vouchers; set only in initPhase2's successor branch, so
   * it stays 0 otherwise and no output value is added to the request.
   */
  private double m_XferGrams;
  /**
   * Every terms text shown in phase 2 is appended here and then sent inside the closure block as
   * the signed statement.
   */
  private StringBuilder m_Statement;
  private String m_TitlebarText;
  private JButton m_SubmitButton;
  private AbstractAction m_SubmitAction;
  private JScrollPane m_ScrollPane;

  private WalletClient m_Plugin;
  private byte m_CurrentPhase;
  private WTabManager m_TabManager;

  /**
   * Constructor.
   * @param plugin WalletClient instance.
   * @param mgr WTabManager instance.
   */
  public CloseSafePane(WalletClient plugin, WTabManager mgr)
  {
    // Empty strings rather than null let initPhase2 call isEmpty and let sendCloseSafe concatenate
    // these fields even if no successor data was set.
    m_Plugin = plugin;
    m_TabManager = mgr;
    m_CurrentPhase = M_Phase1;
    m_TitlebarText = "";
    m_NewVSrwCap = "";
    m_NewVSnumber = "";
    m_Statement = new StringBuilder(2048);

    removeAll();
    setLayout(new GridLayout());
  }

  /**
   * Initialize phase 1 of the wallet closure.
   * @param secrets VsSecrets to be copied into the new surrogate instance.
   * @return true if the closure may proceed.
   */
  public boolean initPhase1(VsSecrets secrets)
  {
    // Resets the phase so that a repeated closure attempt starts from phase 1.
    m_CurrentPhase = M_Phase1;
    // Builds a separate VsSecrets from the plugin's values, so later changes to the plugin's
    // secrets cannot change what signs and encrypts the closure.
    m_OldVSsecrets = new VsSecrets();
    m_OldVSsecrets.setPublisher(secrets.getPublisher());
    m_OldVSsecrets.setVPKey(secrets.getVPKey());
    // If the copy cannot be initialized, closure stops without any screen transition, so the
    // caller must handle the false result.
    if(!m_OldVSsecrets.initialize(secrets.getVSnumber(),
        secrets.getCertificate(),
        secrets.getPrivKey(),
        secrets.getVoucherIndex(),
        secrets.getVoucherReadCap(),
        secrets.getReceiptIndex(),
        secrets.getReceiptRWCap(),
        secrets.getDHTMarkHash(),
        secrets.getVouchRWCap()))
    {
      Log.error("Could not make copy of closing wallet secrets!");
      return false;
    }

    // Copies the address lists into new collections so the surrogate does not share list objects
    // with the plugin's secrets; the key-server map copy is shallow, so its inner lists are still
    // shared.
    ArrayList<InetSocketAddress> sdsList =
      new ArrayList<InetSocketAddress>(secrets.getSDSGateways());
    ArrayList<InetSocketAddress> dhtList =
      new ArrayList<InetSocketAddress>(secrets.getDHTNodes());
    HashMap<String,ArrayList<InetSocketAddress>> pksList = 
      new HashMap<String, ArrayList<InetSocketAddress>>(secrets.getKeyServers());
    if(!m_OldVSsecrets.initNetwork(secrets.getSDSDomain(),
        sdsList,
        secrets.getDHTDomain(),
        dhtList,
        pksList))
    {
      Log.error("Could not make copy of closing VS network config!");
      return false;
    }

    HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
    // The wait cursor covers the blocking refresh queries below and is reset after the payment
    // query.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // A purge failure is only logged; closure continues with whatever tokens remain.
    if(!m_Plugin.getTokenCache().purgeSpentTokens())
    {
      Log.error("Could not purge spent tokens in wallet about to close!");
    }
    
    // Wallet contents are refreshed first so that the voucher and token models checked below
    // reflect the server state.
    if(!m_TabManager.querySafeContents(true))
    {
      Log.error("Unable to update wallet contents prior to closeout");
      return false;
    }

    hkp.refreshDHT(true);
    // Instead of returning at the first problem, every blocking condition gets its own showError
    // and the method then makes a single transition to the main menu.
    boolean mustAbort = false;
    // A null reply means the outstanding payment list is unknown, which is treated as blocking.
    SDSMessage pmtRep = hkp.queryPayments(true);
    if(pmtRep != null)
    {
      hkp.recordPayments(pmtRep.getPayment_list());
      hkp.updatePaymentRecords();
    }
    else
    {
      mustAbort = true;
      showError("cannot close wallet",
          "could not obtain outstanding payment list",
          "please try again later");
    }

    setCursor(null);
    PaymentTableModel ptm = hkp.getPaymentModel();
    // Any row left in the payment model after the update counts as an outstanding payment.
    if(ptm.getRowCount() > 0)
    {
      mustAbort = true;
      showError("cannot close wallet",
          "outstanding payments to other wallets exist",
          "wait for all payments to be picked up or to be reclaimed");
    }

    ConcurrentHashMap<Integer,String> dhtRawRecs = 
      m_Plugin.getDHTListener().getDHTrecs();
    // Any raw DHT record held by the listener counts as an unresolved housekeeping item.
    if(!dhtRawRecs.isEmpty())
    {
      mustAbort = true;
      showError("cannot close wallet",
          "housekeeping items exist",
          "please go to Housekeeping and take care of all items");
    }

    HomePane hp = m_TabManager.getHomePane();
    VoucherTableModel vtm = hp.getVoucherModel();
    // Copies the voucher key set so the loop walks a snapshot that model updates cannot change
    // mid-loop.
    ArrayList<XMLVoucher> allVouchers = 
      new ArrayList<XMLVoucher>(vtm.getVoucherList().keySet());
    ArrayList<String> allIssuers = new ArrayList<String>();
    boolean foundExp = false;
    for(XMLVoucher vvv : allVouchers)
    {
      if(vvv.isExpired()) foundExp = true;
      String iss = vvv.getIssuer();
      if(!allIssuers.contains(iss)) allIssuers.add(iss);
    }

    // Only one issuer may remain; vouchers from issuers A, A and B give two distinct issuers, and
    // closure is blocked.
    if(allIssuers.size() > 1)
    {
      showError("cannot close wallet",
          "this wallet contains vouchers from more than one Issuer",
          "please spend the vouchers from all but one Issuer to " +
          "other wallets manually, then close this wallet");
      mustAbort = true;
    }

    if(foundExp)
    {
      showError("cannot close wallet",
          "this wallet contains one or more expired vouchers",
          "please use Advanced/Expired Vouchers to deal " +
          "with all expired vouchers first");
      mustAbort = true;
    }

    if(mustAbort)
    {
      // The main menu transition runs only after all checks, so the user sees every error message
      // first.
      m_TabManager.queueTransition(new Integer(WTabManager.M_GO_MAIN_MENU));
      m_TabManager.makeTransition();
      return false;
    }

    /**
     * If tokens must be acquired, register this pane as pending so that
     * the user can be brought back here after obtaining tokens.
     */
    TokenTableModel ttm = hp.getTokenModel();
    // With vouchers present and fewer than 25 tokens from the selected issuer (e.g. 24), the user
    // is sent to buy tokens; with no voucher rows, a low count does not block.
    if((ttm.getAvailableCount(vtm.getSelectedIssuer()) < 25) &&
        (vtm.getRowCount() > 0))
    {
      // Registers this pane so that token purchase can come back to it; initPhase1 then reports
      // false because closure is not yet ready.
      m_TabManager.setPendingTokens(this);
      m_TabManager.queueTransition(new Integer(WTabManager.M_PURCHASE_TOKENS));
      m_TabManager.makeTransition();
      return false;
    }

    return true;
  }

  /**
   * Build the UI for Phase 2.
   * Generate data for confirmation and prompt for "Agree"/"Reject"
   */
  public void initPhase2()
  {
    m_TitlebarText = "Voucher Safe Closure";
    // The Agree action later moves the phase to M_Phase3, which processCloseReply checks.
    m_CurrentPhase = M_Phase2;

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    setBorder(BorderFactory.createTitledBorder(m_TitlebarText));

    JPanel closePane = new JPanel(gbl);
    closePane.setBorder(null);

    HomePane hp = m_TabManager.getHomePane();
    VoucherTableModel vtm = hp.getVoucherModel();
    // Reuses the map that needSuccessor may already have loaded; otherwise takes the voucher
    // model's list.
    if(m_XferVouchers == null) m_XferVouchers = vtm.getVoucherList();
    TokenTableModel ttm = hp.getTokenModel();
    Font taFont = new Font("SansSerif", Font.PLAIN, 12);
    EmptyBorder taBord = new EmptyBorder(4,8,4,8);
    // A successor number means value or surplus tokens will move, so the summary states amounts;
    // otherwise the no-transfer text is used.
    if(!m_NewVSnumber.isEmpty())
    {
      // Reset before summing so that a repeated call does not add the totals twice.
      m_XferGrams = 0;
      String asset = "";
      String units = "";
      Iterator<XMLVoucher> vouchIt = m_XferVouchers.keySet().iterator();
      while(vouchIt.hasNext())
      {
        XMLVoucher vvv = vouchIt.next();
        // Expired vouchers are removed from the transfer map through the iterator, which avoids
        // concurrent modification, so sendCloseSafe never puts them in the request.
        if(vvv.isExpired())
        {
          vouchIt.remove();
          continue;
        }

        // Asset and units come from the first unexpired voucher; initPhase1 has already required a
        // single issuer.
        if(asset.isEmpty()) asset = vvv.getAsset();
        if(units.isEmpty()) units = vvv.getUnits();
        m_XferGrams += vvv.getNPV();
      }

      // Surplus tokens after the 25-token closing fee; for example, 40 available gives 15 to
      // transfer.
      int extraToks = ttm.getAvailableCount(vtm.getSelectedIssuer()) - 
        25;

      StringBuilder summaryTxt = new StringBuilder(512);
      // Locale-default number format fixed at four decimals, so a total of 12.5 prints as 12.5000
      // with the locale's separators.
      DecimalFormat df = 
        (DecimalFormat)NumberFormat.getInstance();
      df.setMaximumFractionDigits(4);
      df.setMinimumFractionDigits(4);
      summaryTxt.append("Value Transfer Terms:\n\n");
      summaryTxt.append("Closing a wallet costs ");
      summaryTxt.append("25 tokens.\n\n");
      summaryTxt.append("This closing wallet, ID \"");
      summaryTxt.append(m_OldVSsecrets.getVSnumber());
      summaryTxt.append("\", contains vouchers totaling ");
      summaryTxt.append(df.format(m_XferGrams) + " " + units + " of ");
      summaryTxt.append(asset + ".\n\n");
      summaryTxt.append("This value, together with " + extraToks);
      summaryTxt.append(" surplus tokens, will be transferred "
          + "to your new ");
      summaryTxt.append("wallet, ID \"" + m_NewVSnumber + "\".\n");
      summaryTxt.append("\nThis transfer will be irrevocable.\n");
      // The summary is recorded as well as displayed, because the server receives it as part of
      // the signed statement.
      m_Statement.append(summaryTxt.toString());

      JTextArea summary = new JTextArea(summaryTxt.toString());
      summary.setEditable(false);
      summary.setLineWrap(true);
      summary.setWrapStyleWord(true);
      summary.setFont(taFont);
      summary.setBorder(taBord);
      closePane.add(summary, gbc);
    }
    else
    {
      String txt = "Value Transfer Terms:\n\n" +
      "Closing a wallet costs 25" +
      " tokens, or the number in your wallet (whichever is less).\n\n" +
      "This closing wallet, ID \"" + m_OldVSsecrets.getVSnumber() +
      "\", does not contain any unexpired vouchers or excess tokens.  "
      + "Therefore no transfer of value to a successor wallet will occur.\n";
      // In the no-transfer case this text becomes the statement instead.
      m_Statement.append(txt.toString());

      JTextArea summary = new JTextArea(txt);
      summary.setEditable(false);
      summary.setLineWrap(true);
      summary.setWrapStyleWord(true);
      summary.setFont(taFont);
      summary.setBorder(taBord);
      closePane.add(summary, gbc);
    }

    closePane.add(Box.createVerticalStrut(10), gbc);

    StringBuilder agreeTxt = new StringBuilder(1024);
    agreeTxt.append("After closing this wallet, you will still be able to ");
    agreeTxt.append("log in, but it will no longer be able to receive ");
    agreeTxt.append("voucher payments.  Payment history records (receipts) ");
    agreeTxt.append("will be retained indefinitely, unless you purge them ");
    agreeTxt.append("manually.\n\nBy clicking on the Agree button below, you warrant ");
    agreeTxt.append("and acknowledge that:\n\n\t1. You are the owner of this wallet, and as ");
    agreeTxt.append("such entitled to perform this operation.\n");
    agreeTxt.append("\t2. You agree to the value transfer terms above.\n");
    agreeTxt.append("\t3. You understand that any transfer of value ");
    agreeTxt.append("to a new successor wallet is irrevocable.\n");
    agreeTxt.append("\t4. Your closed wallet will no longer be able to ");
    agreeTxt.append("receive voucher payments.\n");
    agreeTxt.append("\t5. Your closed wallet's public key certificate on ");
    agreeTxt.append("the publisher's public key server will be marked ");
    agreeTxt.append("as revoked.\n\n");
    agreeTxt.append("Your private key will be used to attest to this ");
    agreeTxt.append("agreement with your digital signature.");
    // The agreement text follows the summary in m_Statement, so the statement holds exactly what
    // the user saw on screen.
    m_Statement.append(agreeTxt.toString());

    JTextArea agreement = new JTextArea(agreeTxt.toString());
    agreement.setEditable(false);
    agreement.setLineWrap(true);
    agreement.setWrapStyleWord(true);
    agreement.setFont(taFont);
    agreement.setBorder(taBord);
    closePane.add(agreement, gbc);
    closePane.add(Box.createVerticalStrut(15), gbc);

    JPanel buttonPane = new JPanel();
    buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
    buttonPane.setPreferredSize(new Dimension(450, 30));
    buttonPane.setBorder(null);
    buttonPane.add(Box.createHorizontalGlue());

    // Reject discards the closure: it logs out, wipes the surrogate secrets, clears the transfer
    // list, resets the plugin secrets and goes to the first login screen.
    AbstractAction reject = new AbstractAction("Rejected")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        // abort closeout and go to login screen
        removeAll();
        m_Plugin.getVscState().setLoggedIn(false);
        m_OldVSsecrets.deinitialize();
        m_XferVouchers.clear();
        m_Plugin.resetSecrets();
        m_TabManager.queueTransition(new Integer(WTabManager.M_LOGIN1));
        m_TabManager.makeTransition();
      }
    };

    JButton rejButton = new JButton(reject);
    rejButton.setToolTipText("<html>Click here to reject closing this wallet " +
    "<br/>and return to login screen</html>");
    rejButton.setFont(m_Plugin.M_ButtonFont);
    buttonPane.add(rejButton);
    buttonPane.add(Box.createVerticalStrut(40));

    // The phase is set before sending so that processCloseReply finds M_Phase3 when the reply
    // arrives.
    m_SubmitAction = new AbstractAction("Agreed")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        // proceed with closing wallet
        m_CurrentPhase = M_Phase3;
        sendCloseSafe();
      }
    };
    m_SubmitButton = new JButton(m_SubmitAction);
    m_SubmitButton.setToolTipText("<html>Click here to confirm that you want " +
    "<br/>to close this wallet as specified</html>");
    m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
    buttonPane.add(m_SubmitButton);
    buttonPane.add(Box.createHorizontalGlue());

    // NONE keeps the button row at its preferred 450x30 size instead of stretching it across the
    // grid width.
    gbc.fill = GridBagConstraints.NONE;
    closePane.add(buttonPane, gbc);
    closePane.add(Box.createVerticalStrut(20), gbc);

    m_ScrollPane = new JScrollPane(closePane);
    m_ScrollPane.setBorder(null);
    m_ScrollPane.setPreferredSize(new Dimension(450, 450));
    add(m_ScrollPane);
  }

  /**
   * Determine if a successor wallet is needed for post-closure
   * token or value transfer.
   * @return true if there is value transfer or token transfer.
   */
  public boolean needSuccessor()
  {
    // Decides whether successor data must be gathered before phase 2.
    HomePane hp = m_TabManager.getHomePane();
    TokenTableModel ttm = hp.getTokenModel();
    VoucherTableModel vtm = hp.getVoucherModel();
    /**
     * If we have surplus tokens we'll need a token transfer
     * to a successor.
     */
    if(ttm.getAvailableCount(vtm.getSelectedIssuer()) >
      25)
    {
      return true;
    }
    else
    {
      /**
       * If we have unexpired vouchers we'll need a transfer
       * of value to a successor.
       */
      m_XferVouchers = vtm.getVoucherList();
      for(XMLVoucher vvv : m_XferVouchers.keySet())
      {
        // One unexpired voucher is enough to require a successor.
        if(!vvv.isExpired()) return true;
      }
    }

    return false;
  }

  /**
   * Set data for the successor wallet that will receive the 
   * surplus NPV/tokens.
   * @param newVS successor VS number
   * @param newVSindex successor index phrase (unencrypted)
   * @param newVScap successor rwcap.
   */
  public void setSuccessorSafeData(String newVS, char[] newVSindex,
    String newVScap)
  {
    // The number and rwcap are copied into new strings, while the index array is stored by
    // reference so finalize can wipe it; a null newVS or newVScap throws here.
    m_NewVSnumber = new String(newVS);
    m_NewVSindex = newVSindex;
    m_NewVSrwCap = new String(newVScap);
  }

  /**
   * Send REQ_close_safe to the OFS service.
   */
  private void sendCloseSafe()
  {
    // Builds the request from the surrogate secrets and m_XferVouchers, so initPhase1 and
    // initPhase2 must have run first.
    XMPPConnection conn = m_Plugin.getOFSConnection();
    VscState stData = m_Plugin.getVscState();
    String err = "could not close wallet";
    OFSMessage vsClos = new OFSMessage();
    vsClos.setType(IQ.Type.GET);
    vsClos.setFrom(conn.getUser());
    vsClos.setTo(conn.getServiceName());
    // The packet ID is unique per OFS request and is reused below to register the reply filter.
    vsClos.setPacketID("close_" + stData.getNextOFSid());
    vsClos.setOpcode("REQ_close_safe");
    vsClos.setVoucher_publisher(m_OldVSsecrets.getPublisher());

    VoucherRequest vr = new VoucherRequest();
    // The voucher request merges all transfer vouchers into one output signed by the closing
    // wallet.
    vr.setAction("merge");
    vr.setSigningVS(m_OldVSsecrets.getVSnumber());
    vr.setFolderHash(new String(m_OldVSsecrets.getVoucherIndex()));
    vr.setFolderCap(m_OldVSsecrets.getVouchRWCap());
    HashMap<String,XMLVoucher> inpList = vr.getVouchers();
    String units = "";
    for(XMLVoucher vvv : m_XferVouchers.keySet())
    {
      // Each voucher is stored under its mapped string from m_XferVouchers; a duplicate string
      // would overwrite an earlier voucher in the request.
      inpList.put(m_XferVouchers.get(vvv), vvv);
      if(units.isEmpty()) units = vvv.getUnits();
    }

    // if there is value to transfer, add it as an output
    if(m_XferGrams > 0)
    {
      vr.addOutputValue(m_XferGrams, units);
    }

    // The request is marked initialized before signing; signing comes before encryption, so the
    // signature covers the cleartext details.
    vr.setInitialized();
    if(!vr.signDetails(m_OldVSsecrets.getPrivKey()))
    {
      Log.error("Could not sign closing voucher request");
      showError("could not close wallet", "error signing voucher request");
      return;
    }

    if(!vr.encryptDetails(m_OldVSsecrets.getVPKey(), false))
    {
      Log.error("Could not encrypt closing voucher request");
      showError("could not close wallet", "error encrypting voucher request");
      return;
    }

    vsClos.setVouchReq(vr);
    // The closure block combines the request XML, the successor number, index and rwcap, and the
    // full statement.
    StringBuilder closBlk = new StringBuilder(10240);
    closBlk.append(vr.toXML()); // vouchreq present in XML form in the closure block
    closBlk.append("<new_VS>" + m_NewVSnumber + "</new_VS>");
    // A null index is sent as an empty element so the block keeps the same structure.
    if(m_NewVSindex != null)
    {
      closBlk.append("<new_VS_index>" + new String(m_NewVSindex));
      closBlk.append("</new_VS_index>");
    }
    else closBlk.append("<new_VS_index/>");

    closBlk.append("<newVS_rwcap>" + m_NewVSrwCap + "</newVS_rwcap>");
    closBlk.append("<statement>" + m_Statement.toString() + "</statement>");
    // The whole block is encrypted to the publisher's key and base64-encoded; a null or empty
    // result stops the send.
    String encClos = EncodingUtils.makeBase64PubkeyEncStr(closBlk.toString(),
      m_OldVSsecrets.getVPKey());
    if(encClos == null || encClos.isEmpty())
    {
      Log.error("Could not encrypt closing block");
      showError("could not close wallet", "error encrypting closure block");
      return;
    }

    vsClos.setClosure_block(encClos);

    // here we sign the cleartext closure block
    String encTxt = "<closure_block>" + closBlk.toString() + "</closure_block>";
    Signature cSign = null;
    byte[] sig = null;
    try
    {
      cSign = Signature.getInstance("SHA1withRSA");
      cSign.initSign(m_OldVSsecrets.getPrivKey());
      cSign.update(encTxt.getBytes());
      sig = cSign.sign();
    }
    catch(NoSuchAlgorithmException nsae)
    {
      Log.error("No such sig algorithm", nsae);
      return;
    }
    catch(InvalidKeyException ike)
    {
      Log.error("Invalid privkey for signature creation", ike);
      showError("could not close wallet", "invalid sig private key: " + ike.getMessage());
      return;
    }
    catch(SignatureException se)
    {
      Log.error("Unable to sign closure block", se);
      showError("could not close wallet", "error signing closure block: " + se.getMessage());
      return;
    }
    // The signature is base64-encoded without line breaks for the packet field.
    vsClos.setSignature(StringUtils.encodeBase64(sig, false));

    // The filter is registered before sending so that the reply with this packet ID can be
    // matched.
    PacketIDFilter pFilter = new PacketIDFilter(vsClos.getPacketID());
    m_Plugin.getOFSListener().addFilter(vsClos.getPacketID(), pFilter);
    // The wait cursor stays on until processCloseReply resets it.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    conn.sendPacket(vsClos);
    stData.setLastActivity(vsClos);
  }

  /**
   * Process REP_safe_closed, and notify the user regarding success/failure.
   * @param reply OFSMessage of type REP_safe_closed.
   */
  public void processCloseReply(OFSMessage reply)
  {
    // A missing reply or the wrong opcode is ignored apart from a log entry and a cursor reset,
    // which leaves the phase-2 screen in place.
    if((reply == null) || !reply.getOpcode().equalsIgnoreCase("REP_safe_closed"))
    {
      Log.error("Bad closure reply received");
      setCursor(null);
      return;
    }

    // A wrong phase is only logged; the reply is still processed.
    if(m_CurrentPhase != M_Phase3) // bad state
    {
      Log.error("Bad state handling closure reply");
    }

    // A server error shows its code and message but keeps the phase-2 screen, so the user can
    // click Agree again.
    if(reply.getType() == IQ.Type.ERROR)
    {
      setCursor(null);
      showError("error closing wallet",
          "code " + reply.getErrcode() + ": " + reply.getErrmsg());
      return;
    }

    m_TitlebarText = "Wallet Closure Succeeded";
    // Replaces the agreement screen with the success screen.
    m_ScrollPane.removeAll();
    removeAll();
    setCursor(null);
    JPanel successPane = new JPanel();
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
    successPane.setLayout(gbl);
    StringBuilder successTxt = new StringBuilder(256);
    successTxt.append("\nYour wallet closure succeeded.\n");
    // Warns that transferred value may arrive late when the server reports that sync is still
    // pending.
    if(reply.syncPending())
    {
      successTxt.append("\nDue to network latency, any value transferred ");
      successTxt.append("may not appear in your new wallet immediately.\n");
    }
    successTxt.append("\nClick on the button below to log in to your new ");
    successTxt.append("wallet.\n");
    JTextArea conf = new JTextArea(successTxt.toString(), 5, 30);
    conf.setEditable(false);
    conf.setLineWrap(true);
    conf.setWrapStyleWord(true);
    successPane.add(conf, gbc);
    successPane.add(Box.createVerticalStrut(10), gbc);

    // Acknowledge tears down the session: it wipes the surrogate secrets, closes the DHT and SDS
    // connections, clears cached DHT records and returns to login.
    m_SubmitAction = new AbstractAction("Acknowledged")
    {
      @Override
      public void actionPerformed(ActionEvent actionEvent)
      {
        // proceed with logging in
        m_Plugin.getVscState().setLoggedIn(false);
        m_OldVSsecrets.deinitialize();
        m_XferVouchers.clear();
        m_Plugin.resetSecrets();
        m_Plugin.getDHTListener().closeDHTConnection();
        m_Plugin.getDHTListener().getDHTrecs().clear();
        m_Plugin.getSDSListener().closeSDSConnection();
        removeAll();
        m_TabManager.queueTransition(new Integer(WTabManager.M_LOGIN1));
        m_TabManager.makeTransition();
        m_SubmitAction = null;
        // Only a request to the JVM to collect garbage, which may lead to this pane's finalize
        // running.
        System.gc();
      }
    };
    m_SubmitButton = new JButton(m_SubmitAction);
    m_SubmitButton.setToolTipText("Click here to go to the login screen");
    m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
    gbc.fill = GridBagConstraints.NONE;
    successPane.add(m_SubmitButton, gbc);
    m_ScrollPane = new JScrollPane(successPane);
    add(m_ScrollPane);
  }

  /**
   * Use the Tab Manager to notify user about error condition.
   * @param errMsg error message.
   */
  private void showError(String errMsg)
  {
    m_TabManager.showError(errMsg);
  }

  /**
   * Use the Tab Manager to notify user about error condition.
   * @param errMsg error message.
   * @param cause error cause.
   */
  private void showError(String errMsg, String cause)
  {
    m_TabManager.showError(errMsg, cause);
  }

  /**
   * Use the Tab Manager to notify user about error condition.
   * @param errMsg error message.
   * @param cause error cause.
   * @param purpose suggested action for the user.
   */
  private void showError(String errMsg, String cause, String purpose)
  {
    m_TabManager.showError(errMsg, cause, purpose);
  }

  /**
   * Free external resources (the surrogate VsSecrets object), since this
   * class is no longer used.
   */
  @Override
  protected void finalize()
    throws Throwable
  {
    // Runs only if the garbage collector finalizes this pane; it wipes the surrogate secrets and
    // the successor index chars, and the finally block ensures the superclass finalizer still
    // runs.
    try
    {
      if(m_OldVSsecrets != null) m_OldVSsecrets.deinitialize();
      if((m_XferVouchers != null) && !m_XferVouchers.isEmpty()) m_XferVouchers.clear();
      // Overwrites the index phrase with spaces in place, which also affects the caller's array
      // because it was stored by reference.
      if((m_NewVSindex != null) && (m_NewVSindex.length != 0))
        Arrays.fill(m_NewVSindex, ' ');
    }
    finally
    {
      super.finalize();
    }
  }
}
