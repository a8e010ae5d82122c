/*
 * Merges two to 25 selected vouchers into one new voucher by sending a signed and encrypted merge
 * request to the OFS service. prepDisplay resets the shared voucher table to select mode 1 and
 * disables the merge button. voucherSelectChanged then enables the button once two or more
 * vouchers are checked. The merge action takes 12 tokens for the selected issuer, or switches to
 * the token purchase tab if they are not available. It builds and secures the request, commits the
 * vouchers and tokens, waits up to the plugin timeout for the reply, and passes that reply, or a
 * made-up timeout error, to the OFS listener.
 */
package org.alrinex.spark.ui.wallet;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.VoucherRequest;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.VoucherTableModel;

public final class MergePane extends WorkPane {


  private AbstractAction m_MergeAction;

  private JButton        m_MergeButton;


  public MergePane(WalletClient plugin, HomePane home, WTabManager mgr) {

    super(plugin, home, mgr);

    m_HeadingPane.setLayout(new GridLayout(1,3));

    String mergeTxt = "Check the boxes for at least two vouchers "+
    "(max 25).  The selected vouchers will be added "+
    "together to form one new voucher.";

    mergeTxt += "<br/><br/>"+
    "Note: Merging is not usually necessary.  Vouchers are merged automatically when multiple vouchers are selected to make a payment.";

    m_UserInstructs = mergeTxt;

    //
    // display current cost
    ///

    m_TokenCost.setText("Merge uses 12 tokens");


    // The action must exist before the button is built, because the JButton takes its label and
    // handler from it.
    setMergeAction();
    m_MergeButton = new JButton(m_MergeAction);
    m_MergeButton.setFont(m_Plugin.M_ButtonFont);

  } // ctor


  private void setMergeAction() {

    m_MergeAction = new AbstractAction("Merge Now") {

      @Override
      public void actionPerformed(ActionEvent e) {

        
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();


        //
        // verify that there are selected vouchers
        ///

        if (selVouchers.size() <= 1) {

          // The button is normally disabled below two selections, but this check still guards the
          // action itself.
          showError("no vouchers for merge", "less than two selected", "please select two or more vouchers to merge");
          return;
        }



        //
        // check mintoken level and obtain tokens
        ///

        TokenTableModel ttm = m_ParentHome.getTokenModel();
        // A null result is taken to mean that fewer than 12 tokens are available for the selected
        // issuer.
        ArrayList<XMLToken> safeTokens = ttm.getAvailableTokens(12, vtm.getSelectedIssuer());
        if (safeTokens == null) {

          // not enough tokens: switch to the token purchase tab, returning here afterwards
          m_TabManager.setPendingTokens(m_TabManager.getMergePane());
          // The pending-tokens record points back at this pane, so the purchase flow can return
          // here once tokens are bought.
          m_TabManager.queueTransition(new Integer(WTabManager.M_PURCHASE_TOKENS));
          m_TabManager.makeTransition();
          return;
        }


        //
        // create merge request
        ///

        XMPPConnection   conn   = m_Plugin.getOFSConnection();
        VscState         stData = m_Plugin.getVscState();
        VsSecrets        secData= m_Plugin.getLoginSecrets();

        OFSMessage merge = new OFSMessage();
        merge.setType(IQ.Type.SET);
        merge.setFrom(conn.getUser());
        merge.setTo(conn.getServiceName());
        // The reply is matched by this ID through the PacketIDFilter below, so the ID must be set
        // before the filter is built.
        merge.setPacketID("valid_"+stData.getNextOFSid());
        merge.setOpcode("REQ_revalidate");
        merge.setVoucher_publisher(secData.getPublisher());

        VoucherRequest vReq = new VoucherRequest();
        vReq.setAction("merge");
        vReq.setSigningVS(secData.getVSnumber());
        // The voucher index bytes become a String using the platform default charset.
        vReq.setFolderHash(new String(secData.getVoucherIndex()));
        vReq.setFolderCap(secData.getVouchRWCap());

        merge.setVouchReq(vReq);

        // Each selected voucher is keyed in the request by the file name the table model holds for
        // it.
        Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();
        HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();
        for (XMLVoucher voucher : selVouchers) {

          String sdsFile = vouchers.get(voucher);
          inpVouchers.put(sdsFile,voucher);
        }


        vReq.setInitialized();

        //
        // add safe tokens to VR
        ///

        for (int i=0; i<12; i++) {
          // This relies on safeTokens holding at least 12 entries; any entry past index 11 is not
          // added but is still committed below.
          vReq.addPaymentToken(safeTokens.get(i));
        }


        //
        // sign and encrypt
        ///

        if (!vReq.signDetails(secData.getPrivKey())) {

          Log.error("Unable to sign VR with VS privkey");
          showError("could not sign voucherRequest!");
          return;
        }

        // Signing comes before encryption, and both run before the commit. Either failure returns
        // with no vouchers or tokens consumed.
        if (!vReq.encryptDetails(secData.getVPKey(),true)) {

          Log.error("Unable to encrypt VR with VP pubkey");
          showError("could not encrypt voucherRequest for VP!");
          return;
        }

        //
        // discard input vouchers and tokens
        ///

        vtm.commitVouchers(selVouchers);
        // The inputs are committed before the packet is sent, so they stay consumed even when the
        // reply times out or reports an error.
        ttm.commitTokens(safeTokens);


        // remove selection highlights
        /// 

        vtm.deselectAll();

        //
        // submit to OFS and wait for the reply
        ///

        PacketIDFilter pFilter = new PacketIDFilter(merge.getPacketID());
        // The collector is created before sendPacket so that a fast reply is not missed.
        PacketCollector repColl = conn.createPacketCollector(pFilter);
        
        m_ParentHome.setCursor(M_WaitCursor);
        setButtonState(false);

        conn.sendPacket(merge);
        stData.setLastActivity(merge);

        OFSMessage rep = null;
        IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
        // Cancelling stops the collector from queueing any later packets that carry the same ID.
        repColl.cancel();
        

        //
        // check that we have a reply (or timeout)
        ///

        m_ParentHome.setCursor(null);
	setButtonState(true);

        // A null from nextResult means that no reply arrived within the timeout.
        if (reply == null) {

          rep = new OFSMessage();
          rep.setOpcode("REP_validation");
          rep.setFrom(merge.getTo());
          rep.setTo(merge.getFrom());
          rep.setPacketID(merge.getPacketID());
          rep.setType(IQ.Type.ERROR);
          rep.setErrcode(504);
          rep.setErrmsg("timed out");
        }
        else {

          // The cast assumes the connection delivers OFS replies as OFSMessage instances.
          rep = (OFSMessage) reply;
        }


        m_Plugin.getOFSListener().processPacket(rep);

      } // actionPerformed - merge action


    };

  } // setMergeAction 



  @Override
  public void prepDisplay() {

    
    //
    // superclass display prep
    ///

    buildValueHeader(); 

    m_WorkBar.removeAll();
    m_WorkBar.add(m_MainButton);
    m_WorkBar.setVisible(true);

    buildScreenLabel("Merge Vouchers");

    m_ButtonPane.removeAll();

    m_MergeButton.setToolTipText("Select two or more vouchers to merge");
    // The button stays disabled until voucherSelectChanged sees at least two selections.
    m_MergeButton.setEnabled(false);   // default

    m_ButtonPane.add(Box.createHorizontalStrut(335));
    m_ButtonPane.add(m_MergeButton);


    //
    // setup voucher display
    ///

    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    vtm.deselectAll();
    // Mode 1 is the only mode in which voucherSelectChanged reacts, so merge selection depends on
    // this setting.
    vtm.setSelectMode(1);

    JTable vt = m_ParentHome.getVoucherTable();

    m_WorkArea.setViewportView(vt);

  } // prepDisplay


  public void voucherSelectChanged() {

    VoucherTableModel vtm = m_ParentHome.getVoucherModel();
    ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();

    // Selection changes made while the table is in another mode leave the merge button untouched.
    if (vtm.getSelectMode() != 1) {
      return;
    }

    int selCount = selVouchers.size();

    //
    // barf if over 25 vouchers selected
    ///

   if (selCount > 25) {

      showError("too many vouchers selected for merge", "limit is 25", "perform multiple merge operations");

      // deselect the last selected voucher
      
      XMLVoucher unchecked = selVouchers.remove(selCount-1);
      vtm.deselectVoucher(unchecked);
      return;
    }

    //
    // we have two or more vouchers
    ///

    if (selCount > 1) {

      // Any count from 2 to 25 reaches here and enables merging, while 0 or 1 disables it.
      m_MergeButton.setToolTipText("Click here to merge the selected vouchers");
      m_MergeButton.setEnabled(true);
    }
    else {
      m_MergeButton.setToolTipText("Select two or more vouchers to merge");
      m_MergeButton.setEnabled(false);
    }


  } // voucherSelectChanged 


} // class MergePane
