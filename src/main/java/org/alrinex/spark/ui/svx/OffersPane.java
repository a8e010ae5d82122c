package org.alrinex.spark.ui.svx;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.SVXListener;
import org.alrinex.spark.TradeOffer;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.WebMessage;
import org.alrinex.spark.XMLConfirmPayment;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.OfferTableModel;
import org.alrinex.spark.ui.VoucherTableModel;
import org.alrinex.spark.ui.wallet.ConfirmPane;
import org.alrinex.spark.ui.wallet.HomePane;
import org.alrinex.spark.ui.wallet.PaymentPane;
import org.alrinex.spark.ui.wallet.WTabManager;

/**
 * The OffersPane lets users view and manage the trade offers of their wallet
 * at the Silent Vault Exchange (SVX).  The display list of offers is populated
 * from the SVX server.
 */
public final class OffersPane extends WorkPane {

  // Action buttons
  private AbstractAction m_RefreshAction = new AbstractAction("Refresh") {
    // The query reply arrives later through processOffersReply, so every action button is disabled
    // until a new selection re-enables them through offerSelectChanged().
    public void actionPerformed(ActionEvent ae) {
      queryOffers();
      m_FundButton.setEnabled(false);
      m_CancelButton.setEnabled(false);
      m_PickupButton.setEnabled(false);
      prepDisplay();             // redraw to reflect changes in button status
    }
  };
  private JButton m_RefreshButton;

  private AbstractAction m_FundAction;      // start escrow transaction
  private JButton m_FundButton;

  private AbstractAction m_CancelAction;    // return escrowed trade
  private JButton m_CancelButton;

  private AbstractAction m_PickupAction;    // pickup filled or expired order
  private JButton m_PickupButton;

  // Cross-screen data
  private boolean m_DoingEscrow;
  private TradeOffer m_SelectedOffer;

  /**
   * Initializes the OffersPane object, pre-establishing the JComponents which
   * will be displayed in the target swing container.
   *
   * @param plugin client interface to the Spark infrastructure.
   * @param home parent tab for overall SVX pane actions.
   * @param mgr management object for transitions and callbacks.
   */
  public OffersPane(WalletClient plugin, XHomePane home, XTabManager mgr) {
    super(plugin, home, mgr);

    Font buttonFont = XTabManager.M_ButtonFont;

    m_RefreshButton = new JButton(m_RefreshAction);
    m_RefreshButton.setFont(buttonFont);
    m_RefreshButton.setToolTipText("Refresh offer status");

    m_FundAction = new AbstractAction("Fund") {
      public void actionPerformed(ActionEvent ae) {
        // Ensure we start with a proper selection
        OfferTableModel otm = m_ParentHome.getOfferModel();
        ArrayList<TradeOffer> selOffers = otm.getSelectedOffers();
        if (selOffers.isEmpty()) {
          showError("cannot fund offer", "no offer selected", 
                    "select an offer with open status to be funded");
          return;
        }
        // Only the first selected offer is acted on; prepDisplay puts the table in select mode 2,
        // which offerSelectChanged treats as the single-selection mode.
        m_SelectedOffer = selOffers.get(0);

        // Verify offer status
        if (!m_SelectedOffer.getStatus().equals("open")) {
          showError("cannot fund offer", "offer must have open status");
          return;
        }

        // Switch over to the wallet transaction pane
        WebMessage webPass = new WebMessage();
        // The payment is for the offer's full quantity and is made out to the offer's escrow
        // wallet rather than to the SVX itself.
        webPass.setAmount(m_SelectedOffer.getQuantity());
        webPass.setVSnumber(m_SelectedOffer.getEscrowWallet());

        // Finding needed voucher is bit convoluted
        String asset = m_SelectedOffer.getOffered();

        HomePane whp = m_ParentHome.getWalletHome();      
        VoucherTableModel vtm = whp.getVoucherModel();

        // The first voucher found for the offered asset decides the issuer; with no voucher at all
        // the escrow cannot be paid, so nothing is handed to the wallet.
        XMLVoucher firstV = vtm.getFirstAssetVoucher(asset);
        if (firstV == null) {
          showError("cannot fund escrow for offer", 
                    "no vouchers found for asset " + asset);
          Log.error("No vouchers found to fund offer " +
                    m_SelectedOffer.getOfferId() + " with " + asset);
          return;
        }

        vtm.selectIssuer(firstV.getIssuer());
        webPass.setIssuer(firstV.getIssuer());

        // Units are needed to appear in payment pane
        webPass.setCurrency(XMLVoucher.getDisplayUnits(asset));

        // The offerId travels as baggage on the payment record, so the escrow payment can be tied
        // back to this offer.
        webPass.setBaggageFields("offerId");
        webPass.addOrderRecord("offerId", 
                               new Integer(m_SelectedOffer.getOfferId()).toString());

        // Hand the WebMessage to the web listener so the wallet does our work
        webPass.setDecoded(true);
        m_Plugin.getWebListener().addWebMessage(webPass);

        // Go to offer purchase wallet pane
        WTabManager wtm = m_Plugin.getWalletTabManager();
        PaymentPane pp = wtm.getPaymentPane();
        pp.setSelectedSiteMsg(webPass);
        // Fund stays disabled while the escrow payment is pending; only an error in
        // processFundingReply turns it back on.
        m_FundButton.setEnabled(false);
        m_FundButton.setToolTipText("Please make your escrow payment in the Wallet tab.");
        // This flag is cleared only by processFundingReply, so doingEscrow() stays true from here
        // until the SVX answers the funding request.
        m_DoingEscrow = true;

        // The wallet transition is queued before the Wallet tab is selected, and makeTransition()
        // then runs it.
        wtm.queueTransition(new Integer(WTabManager.M_PAYMENTS1));
        m_Plugin.setSelectedTab(wtm);
        wtm.makeTransition();
      }
    };
    m_FundButton = new JButton(m_FundAction);
    m_FundButton.setFont(buttonFont);
    m_FundButton.setToolTipText("Fund escrow for the selected open offer");
    m_FundButton.setEnabled(false);

    m_CancelAction = new AbstractAction("Cancel") {
      public void actionPerformed(ActionEvent ae) {
        // Ensure we start with a proper selection
        OfferTableModel otm = m_ParentHome.getOfferModel();
        ArrayList<TradeOffer> selOffers = otm.getSelectedOffers();
        if (selOffers.isEmpty()) {
          showError("cannot cancel offer", "no offer selected",
                    "select an offer with open or funded status to be canceled");
          return;
        }
        m_SelectedOffer = selOffers.get(0);

        // Verify offer status
        String stat = m_SelectedOffer.getStatus();
        if (!stat.equals("open") && !stat.equals("funded")) {
          showError("cannot cancel offer", "offer must have open or funded status");
          return;
        }
        // Both open and funded offers can be canceled; for a funded offer the reply may carry an
        // escrow refund quantity.
        sendCancelOffer();
      }
    };
    m_CancelButton = new JButton(m_CancelAction);
    m_CancelButton.setFont(buttonFont);
    m_CancelButton.setEnabled(false);
    m_CancelButton.setToolTipText("Cancel the selected offer");

    m_PickupAction = new AbstractAction("Pickup") {
      public void actionPerformed(ActionEvent ae) {
        // Ensure we have a proper selection
        OfferTableModel otm = m_ParentHome.getOfferModel();
        ArrayList<TradeOffer> selOffers = otm.getSelectedOffers();
        if (selOffers.isEmpty()) {
          showError("cannot pickup offer", "no offer selected", 
                    "select an offer with filled status to pick up");
          return;
        }
        m_SelectedOffer = selOffers.get(0);

        // Verify offer status
        String stat = m_SelectedOffer.getStatus();
        if (!stat.equals("filled") && !stat.equals("expired")) {
          showError("cannot pickup offer", "offer has improper status",
                    "select an offer with filled or expired status to pick up");
          return;
        }

        // Check vs. payment date to ensure delay
        Date payout = m_SelectedOffer.getExTimestamp();

        Calendar cal = Calendar.getInstance();
        int offGMTmillis = cal.get(Calendar.ZONE_OFFSET);
        int offDSTmillis = cal.get(Calendar.DST_OFFSET);
        Date now = new Date();

        // The raw timestamp is treated as GMT and shifted by the local zone and DST offsets. For
        // example, in a zone at GMT+1 with DST active, 3,600,000 + 3,600,000 ms (two hours) are
        // added.
        payout = new Date(payout.getTime() + offGMTmillis + offDSTmillis);
        // 604800000 = 7 * 24 * 60 * 60 * 1000 ms.
        Date weekAgo = new Date(now.getTime() - 604800000);    // 1 week in ms
        if (!payout.before(weekAgo)) {
          showError("cannot pickup offer", "escrow payout was less than 7 days ago",
                    "look for an incoming voucher payment not yet picked up");
          return;
        }
        sendPickupOffer();
      }
    };
    m_PickupButton = new JButton(m_PickupAction);
    m_PickupButton.setFont(buttonFont);
    m_PickupButton.setToolTipText("Pick up escrow from the selected offer");
    m_PickupButton.setEnabled(false);

    // Keep fund as leftmost button.
    m_ButtonPane.removeAll();
    m_ButtonPane.add(Box.createHorizontalStrut(10));
    m_ButtonPane.add(m_FundButton);
    m_ButtonPane.add(Box.createHorizontalStrut(60));
    m_ButtonPane.add(m_PickupButton);
    m_ButtonPane.add(Box.createHorizontalStrut(60));
    m_ButtonPane.add(m_CancelButton);
    m_ButtonPane.add(Box.createHorizontalStrut(50));
    m_ButtonPane.add(m_RefreshButton);

    m_UserInstructs = "Select an offer from the table.<br/>" +
      "Depending upon its status, action buttons may be available.";

    m_WorkArea.setBorder(null);
  }

  /**
   * Requests the wallet's current offer status from the SVX server.  The
   * reply is handled by processOffersReply().
   */
  public void queryOffers() {
    SVXListener svxIface = m_Plugin.getSVXListener();

    SVXClientBlock getOffers = new SVXClientBlock();
    getOffers.setOpcode("REQ_offer_status");
    // The wallet ID comes from the login secrets, so the reply covers only this wallet's offers.
    getOffers.setWalletId(m_Plugin.getLoginSecrets().getVSnumber());
    // sendRequest may block, so the wait cursor is shown around it. It is reset right after the
    // call returns, not when the reply arrives.
    setCursor(M_WaitCursor);
    svxIface.sendRequest(getOffers);    // could take time               
    setCursor(null);
  }

  /**
   * Handles the REP_offer_status response by reformatting the offer data in a
   * TradeOffer object, and then sending the update to the offer table so it 
   * can be reflected in the UI.
   *
   * @param reply the formatted reply received from the SVX server.
   */
  public void processOffersReply(SVXBlock reply) {
    if (reply == null) {
      Log.error("Missing SVX config reply");
      return;
    }

    // A wrong opcode is only logged, and the reply is still processed.
    if (!reply.getOpcode().equalsIgnoreCase("REP_offer_status"))
      Log.error("Unexpected reply opcode, " + reply.getOpcode());

    if (reply.isError()) {
      showError("SVX offer fetch failed", reply.getErrMsg());
      return;
    }

    // Update display table
    OfferTableModel otm = m_ParentHome.getOfferModel();
    ArrayList<SVXBlock.OfferStatus> repOffers = reply.getWalletOffers();

    if (repOffers.isEmpty()) {
      // An empty reply is passed as null, so mergeOffers treats it as a wallet with no offers.
      otm.mergeOffers(null);
      return;
    }

    ArrayList<TradeOffer> offers = new ArrayList<TradeOffer>(repOffers.size());
    for (SVXBlock.OfferStatus off : repOffers) {
      TradeOffer offer = new TradeOffer();
      offer.setOfferId(off.m_OfferId);
      offer.setStatus(off.m_Status);
      offer.setOffered(off.m_Offered.m_EscrowAsset);
      offer.setQuantity(off.m_Offered.m_Quantity);
      offer.setWanted(off.m_Offered.m_WantedAssets);
      offer.setPrice(off.m_Offered.m_Price);
      offer.setEscrowWallet(off.m_EscrowWallet);
      offer.setExpiration(off.m_Offered.m_Expiry);
      offer.setExAsset(off.m_ExAsset);
      offer.setExQuantity(off.m_ExQuantity);
      offer.setExTimestamp(off.m_ExTimestamp);

      offers.add(offer);
    }
    otm.mergeOffers(offers);
  }

  /**
   * Returns true if this pane is expecting a funding payment from the Wallet.
   *
   * @return true if a payment has been initiated and not yet confirmed back.
   */
  public boolean doingEscrow() {
    return m_DoingEscrow;
  }

  /**
   * Finishes off the handling of an offer funding operation, after the escrow
   * payment has been made in the Wallet.  A notice summarizing the payment is
   * shown to the user, and the SVX is sent a REQ_fund_offer request naming the
   * offer and the escrowed asset.
   */
  public void confirmEscrowFunding() {
    if (m_SelectedOffer == null) {
      Log.error("No offer selected");
      return;
    }
    SVXListener svxIface = m_Plugin.getSVXListener();

    SVXClientBlock fundOffer = new SVXClientBlock();
    fundOffer.setOpcode("REQ_fund_offer");
    fundOffer.setWalletId(m_Plugin.getLoginSecrets().getVSnumber());
    fundOffer.setOfferId(m_SelectedOffer.getOfferId());    // client gives
    // The offer ID and asset are sent so the SVX can check them against the escrow payment it
    // received.
    fundOffer.setAsset(m_SelectedOffer.getOffered());    // for verification

    // Use the latest XMLConfirmPayment available in the PaymentPane
    m_Plugin.setSelectedTab(m_TabManager);    // for focus shift
    WTabManager wtm = m_Plugin.getWalletTabManager();
    PaymentPane pp = wtm.getPaymentPane();

    StringBuilder popTxt = new StringBuilder(256);
    XMLConfirmPayment conf = pp.getLatestConfirmation();

    if (conf != null) {
      popTxt.append("Your payment of " + conf.getQuantity());
      popTxt.append(" " + conf.getUnits() + " of " + conf.getAsset());
      if (!conf.getAsset().equals(conf.getIssuer()))
        popTxt.append(" at " + conf.getIssuer());
      popTxt.append("\nwas sent to ");
      popTxt.append(conf.getPayee() + " successfully.");
      if (conf.getVoucher() != null)
        popTxt.append("\nYou have received a voucher back as change.");
    } else {
      Log.error("Unexpected: no XMLConfirmPayment found in PaymentPane");

      popTxt.append("Your escrow payment to fund offer ID ");
      popTxt.append(fundOffer.getOfferId() + " succeeded.");
    }

    popTxt.append("\n\nThe SVX is now processing the escrow payment.  ");
    popTxt.append("This may take a few moments.\nPlease wait for the ");
    popTxt.append("confirmation screen, read it carefully, and acknowledge.");

    // popTxt is captured by the Runnable; it is not changed after this point, so the text the
    // notice shows is final.
    Runnable notice = new Runnable() {
        public void run() {
          JOptionPane.showMessageDialog(m_TabManager, popTxt.toString(), 
                                        "Escrow Payment Completed", 
                                        JOptionPane.INFORMATION_MESSAGE);
        }
      };
    SwingUtilities.invokeLater(notice);

    // Don't defer the confirmation popup
    ConfirmPane cp = wtm.getConfirmPane();
    // The wallet's confirmation popup is shown straight away, so the user sees the SVX
    // confirmation this notice tells them to wait for.
    cp.setDeferPopup(false);

    // Send the funding request to the SVX
    setCursor(M_WaitCursor);
    svxIface.sendRequest(fundOffer);    // could take time               
    setCursor(null);
  }

  /**
   * Handles the REP_offer_funded response by updating the offer as funded in
   * the offers tableModel, and then returning to the offers panel. 
   * An error reported by the SVX is reported to the user here, before the
   * return.
   *
   * @param reply the formatted reply received from the SVX server.
   */
  public void processFundingReply(SVXBlock reply) {
    if (reply == null) {
      Log.error("Missing SVX offer funding reply");
      return;
    }

    if (!reply.getOpcode().equalsIgnoreCase("REP_offer_funded"))
      Log.error("Unexpected reply opcode, " + reply.getOpcode());
    // The flag is cleared for any funding reply, error or not, once the reply is not null.
    m_DoingEscrow = false;

    OfferTableModel otm = m_ParentHome.getOfferModel();
    if (reply.isError()) {
      showError("SVX offer funding failed", reply.getErrMsg());

      // Return UI to pre-funding state
      m_FundButton.setEnabled(true);
      m_FundButton.setToolTipText("Fund escrow for the selected open offer");
      // m_SelectedOffer may already be null here; what deselectOffer does with null depends on
      // OfferTableModel.
      otm.deselectOffer(m_SelectedOffer);
      m_SelectedOffer = null;
      return;
    }

    if (m_SelectedOffer != null) {

      // Verify offerId maps to same offer as before
      boolean same = true;
      if (m_SelectedOffer.getOfferId() != reply.getOfferId()) {
        Log.error("OP: funding oId inconsistent, " +
                  m_SelectedOffer.getOfferId() + " vs. " + reply.getOfferId());
        same = false;
      }
      // Similarly double check the escrowed asset and amount
      if (!m_SelectedOffer.getOffered().equals(reply.getAsset())) {
        Log.error("OP: funding asset inconsistent, " +
                  m_SelectedOffer.getOffered() + " vs. " + reply.getAsset());
        same = false;
      }
      if (m_SelectedOffer.getQuantity() != reply.getQuantity()) {
        Log.error("OP: funding amount inconsistent, " +
                  m_SelectedOffer.getQuantity() + " vs. " + reply.getQuantity());
        same = false;
      }

      // Update the local TradeOffer record
      if (same)
        m_SelectedOffer.setStatus("funded");

      otm.deselectOffer(m_SelectedOffer);
      m_SelectedOffer = null;    // ready for a new selection

      // Status change to funded may be significant enough to now allow
      // offer cancelation, but surely not pickup.
      offerSelectChanged();
    }

    // Go back to the management panel
    Runnable goBack = new Runnable() {
        public void run() {
          // Transition 6 goes back to the management panel; it is queued on the EDT after the
          // table updates above.
          m_TabManager.queueTransition(new Integer(XTabManager.M_GO_OFFERS));
          m_TabManager.makeTransition();
        }
      };
    SwingUtilities.invokeLater(goBack);
  }

  /**
   * Sends the offerId needed for canceling the selected offer, to the SVX.
   */
  public void sendCancelOffer() {
    if (m_SelectedOffer == null) {
      Log.error("No offer selected");
      return;
    }
    SVXListener svxIface = m_Plugin.getSVXListener();

    SVXClientBlock cancOffer = new SVXClientBlock();
    cancOffer.setOpcode("REQ_cancel_offer");
    cancOffer.setWalletId(m_Plugin.getLoginSecrets().getVSnumber());
    cancOffer.setOfferId(m_SelectedOffer.getOfferId());
    setCursor(M_WaitCursor);
    svxIface.sendRequest(cancOffer);    // could take time               
    setCursor(null);
  }

  /**
   * Handles the REP_offer_canceled response by removing the offer from the
   * tableModel, and then returning to the offers panel.  An error reported by
   * the SVX is reported to the user here, before the return.
   *
   * @param reply the formatted reply received from the SVX server.
   */
  public void processCancelReply(SVXBlock reply) {
    if (reply == null) {
      Log.error("Missing SVX offer cancel reply");
      return;
    }

    if (!reply.getOpcode().equalsIgnoreCase("REP_offer_canceled"))
      Log.error("Unexpected reply opcode, " + reply.getOpcode());

    OfferTableModel otm = m_ParentHome.getOfferModel();
    if (reply.isError()) {
      showError("SVX offer cancelation failed", reply.getErrMsg());

      // Return UI to pre-cancel state
      m_CancelButton.setEnabled(true);
      if (m_SelectedOffer != null) {
        if (m_SelectedOffer.getStatus().equals("funded"))
          m_CancelButton.setToolTipText("Withdraw escrow for the selected funded offer");
        else
          m_CancelButton.setToolTipText("Cancel the selected open offer");
        // Clearing the selection means the next attempt must reselect an offer and pass the status
        // checks again.
        m_SelectedOffer = null;
      } else
        m_CancelButton.setToolTipText("Cancel the selected offer");
      return;
    }

    if (m_SelectedOffer != null) {

      // Verify offerId maps to same offer as before
      if (reply.getOfferId() != m_SelectedOffer.getOfferId()) {
        Log.error("Canceled oId inconsistent, " +
                  m_SelectedOffer.getOfferId() + " vs. " + reply.getOfferId());
      }
      // A positive quantity means the SVX refunded the escrow, which happens when a funded offer
      // is canceled.
      double vouchQuan = reply.getQuantity();
      WTabManager wtm = m_Plugin.getWalletTabManager();

      if (vouchQuan > 0.0) {
        wtm.showInfo("An escrow refund of " + vouchQuan + " " +
                     m_SelectedOffer.getOffered() + " has been sent to your wallet.\n\n" +
                     "We will now use Refresh in the Wallet tab to pick " +
                     "it up.");
      }

      // Update the local table model
      ArrayList<TradeOffer> rms = new ArrayList<TradeOffer>(1);
      rms.add(m_SelectedOffer);
      otm.removeOffers(rms);

      // Status change to canceled should prevent further cancelation or 
      // pickup attempts.
      m_SelectedOffer = null;    // ready for a new selection
      offerSelectChanged();

      // Switch to the Wallet tab and refresh its records
      Runnable goHKP = new Runnable() {
          public void run() {
            m_Plugin.setSelectedTab(wtm);
            wtm.queryDHTrecords(false);      // refresh records, get new voucher
          }
        };
      // The wallet refresh runs on a new thread so its record query does not block this reply
      // handler.
      new Thread(goHKP).start();
    }

    // Go back to the management panel
    Runnable goBack = new Runnable() {
        public void run() {
          m_TabManager.queueTransition(new Integer(XTabManager.M_GO_OFFERS));
          m_TabManager.makeTransition();
        }
      };
    SwingUtilities.invokeLater(goBack);
  }

  /**
   * Sends the offerId needed for picking up the selected offer escrow, to the SVX.
   */
  public void sendPickupOffer() {
    if (m_SelectedOffer == null) {
      Log.error("No offer selected");
      return;
    }
    SVXListener svxIface = m_Plugin.getSVXListener();

    SVXClientBlock pickupOffer = new SVXClientBlock();
    pickupOffer.setOpcode("REQ_offer_pickup");
    pickupOffer.setWalletId(m_Plugin.getLoginSecrets().getVSnumber());
    pickupOffer.setOfferId(m_SelectedOffer.getOfferId());
    setCursor(M_WaitCursor);
    svxIface.sendRequest(pickupOffer);    // could take time               
    setCursor(null);
  }

  /**
   * Handles the REP_offer_pickup response by removing the offer from the
   * tableModel and refreshing the Wallet.  An error reported by the SVX is
   * reported to the user here.
   *
   * @param reply the formatted reply received from the SVX server.
   */
  public void processPickupReply(SVXBlock reply) {
    if (reply == null) {
      Log.error("Missing SVX offer pickup reply");
      return;
    }

    if (!reply.getOpcode().equalsIgnoreCase("REP_offer_pickup"))
      Log.error("Unexpected reply opcode, " + reply.getOpcode());

    OfferTableModel otm = m_ParentHome.getOfferModel();
    if (reply.isError()) {
      showError("SVX offer pickup failed", reply.getErrMsg());

      // Return UI to pre-pickup state
      m_PickupButton.setEnabled(true);
      m_PickupButton.setToolTipText("Pick up escrow from the selected offer");
      // m_SelectedOffer may already be null here; what deselectOffer does with null depends on
      // OfferTableModel.
      otm.deselectOffer(m_SelectedOffer);
      m_SelectedOffer = null;
      return;
    }

    if (m_SelectedOffer != null) {

      // Verify offerId maps to same offer as before
      if (reply.getOfferId() != m_SelectedOffer.getOfferId()) {
        Log.error("Picked up oId inconsistent, " +
                  m_SelectedOffer.getOfferId() + " vs. " + reply.getOfferId());
      }
      double vouchQuan = reply.getQuantity();

      // We will follow this up with a complete list refresh, so the user
      // sees the pickup.
      WTabManager wtm = m_Plugin.getWalletTabManager();
      if (vouchQuan > 0.0) {
        // A pickup pays out in the exchange asset (getExAsset), not in the offered escrow asset.
        wtm.showInfo("An escrow payment of " + vouchQuan + " " +
                     m_SelectedOffer.getExAsset() + " has been sent to your wallet.\n\n" +
                     "We will now use Refresh in the Wallet tab to " +
                     "pick it up.");
      }

      // Update the local table model
      ArrayList<TradeOffer> rms = new ArrayList<TradeOffer>(1);
      rms.add(m_SelectedOffer);
      otm.removeOffers(rms);

      m_SelectedOffer = null;    // ready for a new selection
      offerSelectChanged();

      // Switch to the Wallet tab and refresh its records
      Runnable goHKP = new Runnable() {
          public void run() {
            m_Plugin.setSelectedTab(wtm);
            wtm.queryDHTrecords(false);       // refresh records, get new voucher
          }
        };
      new Thread(goHKP).start();

    } else {
      // Go back to the management panel
      Runnable goBack = new Runnable() {
          public void run() {
            m_TabManager.queueTransition(new Integer(XTabManager.M_GO_OFFERS));
            m_TabManager.makeTransition();
          }
        };
      SwingUtilities.invokeLater(goBack);
    }
  }

  /**
   * Does any preparation work needed to invoke the pane: sets the header
   * label and shows the offer table in single selection mode.
   */
  public void prepDisplay() {
    buildScreenLabel("Trade offers outstanding for your wallet");

    OfferTableModel tm = m_ParentHome.getOfferModel();
    // Clearing the selection here is what leaves the buttons in the disabled state that the
    // Refresh action sets.
    tm.deselectAll();    // in case we are returning from a screen
    tm.setSelectMode(2);
    JTable vt = m_ParentHome.getOfferTable();

    m_WorkArea.setViewportView(vt);
    revalidate();
  }

  /**
   * The offer selection has changed, see if we need to update the button
   * activation.
   */
  public void offerSelectChanged() {
    // Configure button availability
    OfferTableModel otm = m_ParentHome.getOfferModel();
    // Button states are managed only in mode 2, the mode set by prepDisplay.
    if (otm.getSelectMode() != 2)
      return;

    ArrayList<TradeOffer> selOffers = otm.getSelectedOffers();

    if (selOffers.isEmpty()) {
      m_FundButton.setEnabled(false);
      m_CancelButton.setEnabled(false);
      m_PickupButton.setEnabled(false);
      return;
    }

    // More than one selection leaves the button states unchanged.
    if (selOffers.size() > 1) {
      Log.error("Unexpected number of offer selections, " + selOffers.size());
      return;
    }
    TradeOffer offer = selOffers.get(0);
    String stat = offer.getStatus();

    Calendar cal = Calendar.getInstance();
    int offGMTmillis = cal.get(Calendar.ZONE_OFFSET);
    int offDSTmillis = cal.get(Calendar.DST_OFFSET);
    Date now = new Date();

    if (stat.equals("open")) {
      m_FundButton.setEnabled(true);
      m_CancelButton.setEnabled(true);
      m_CancelButton.setToolTipText("Cancel the selected open offer");
      m_PickupButton.setEnabled(false);

    } else if (stat.equals("funded")) {
      // A funded offer can be canceled only before it expires; once it has expired, Cancel stays
      // disabled.
      if (offer.getExpiration().after(now)) {
        m_CancelButton.setEnabled(true);
        m_CancelButton.setToolTipText("Cancel and withdraw escrow for " +
                                      "the selected funded offer");
      } else {
        m_CancelButton.setEnabled(false);
        m_CancelButton.setToolTipText("Cancel the selected funded offer");
      }
      m_FundButton.setEnabled(false);
      m_PickupButton.setEnabled(false);

    } else if (stat.equals("filled")) {
      m_CancelButton.setEnabled(false);
      m_FundButton.setEnabled(false);

      Date filled = offer.getExTimestamp();

      // Haven't yet found a better way to account for local timezones
      filled = new Date(filled.getTime() + offGMTmillis + offDSTmillis);
      Date weekAgo = new Date(now.getTime() - 604800000);    // 1 week in ms

      if (filled.before(weekAgo))
        m_PickupButton.setEnabled(true);
      else
        m_PickupButton.setEnabled(false);

    } else if (stat.equals("expired")) {
      // An expired offer does not touch Fund or Cancel here, so they keep their previous state;
      // only Pickup is set, after the same 7-day delay.
      Date refunded = offer.getExTimestamp();
      refunded = new Date(refunded.getTime() + offGMTmillis + offDSTmillis);
      Date weekAgo = new Date(now.getTime() - 604800000);    // 1 week in ms

      if (refunded.before(weekAgo))
        m_PickupButton.setEnabled(true);
      else
        m_PickupButton.setEnabled(false);
    }
  }
}
