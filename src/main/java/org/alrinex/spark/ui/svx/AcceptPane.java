/*
 * Runs the exchange's accept-offer workflow for one TradeOffer, in two modes chosen by
 * m_AcceptMode. In accept mode, prepDisplay builds a form where the user picks an asset to
 * provide, and actionPerformed prices it with computeReqAmount. The accept action then sends
 * REQ_accept_offer. processAcceptReply turns the SVX escrow details into a WebMessage for the
 * wallet's PaymentPane and switches tabs. confirmEscrowFunding sends REQ_fund_offer, and
 * processFundingReply either resets everything or clears m_AcceptMode, so the next prepDisplay
 * shows the filled-trade confirmation whose Acknowledged button resets state and removes the
 * offer.
 */
package org.alrinex.spark.ui.svx;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.SVXBlock;
import org.alrinex.spark.SVXClientBlock;
import org.alrinex.spark.SVXListener;
import org.alrinex.spark.TradeOffer;
import org.alrinex.spark.VPAssetConfig;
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

public final class AcceptPane extends WorkPane
{

 private AbstractAction m_AcceptAction;
  private JButton m_AcceptButton;

  private AbstractAction m_BackAction;
  private JButton m_BackButton;
  private AbstractAction m_AckAction;
  private JButton m_AckButton;

  /**
   * True while the user is choosing how to accept (form view); false after a successful funding
   * reply, when prepDisplay shows the confirmation view instead.
   */
  private boolean m_AcceptMode;

  private JComboBox<String> m_ProvidedUI;
  /**
   * Asset chosen to provide; set by the combo handler and the accept action, then read when
   * building both SVX requests and the payment message.
   */
  private String m_Provided;

  private TradeOffer m_TradeOffer;

  // form shown while choosing the asset to provide
  private JLabel m_Required;
  /**
   * Emptied and refilled on every accept-mode prepDisplay, then placed as the scroll area's
   * viewport.
   */
  private JPanel m_FormPane;

  // escrow details returned by the SVX
  private String m_EscrowWalletId;
  /**
   * Starts as the locally computed requirement and is overwritten by the SVX's total in
   * processAcceptReply, so the payment uses the exchange's figure.
   */
  private double m_EscrowAmount;
  /**
   * Taken from the funding reply and shown on the confirmation view; null there only produces a
   * logged error.
   */
  private Date   m_EscrowTimestamp;

  /**
   * True from a successful accept reply until any funding reply arrives; exposed through
   * doingEscrow().
   */
  private boolean m_DoingEscrow;


/**
 * Constructor only builds the pane.
 * @param login
 * @param home
 * @param mgr
 */
  public AcceptPane(WalletClient login, XHomePane home, XTabManager mgr)
	{
	  super(login, home, mgr);

	  // Empty strings rather than null so later equals and isEmpty checks on these fields cannot
	  // fail before the first reply.
	  m_Provided = "";
	  m_EscrowWalletId = "";
	  m_EscrowAmount = 0;

	    // Provided asset selection
      m_ProvidedUI = new JComboBox<String>();
      // Routes selection changes to this pane's actionPerformed, which recomputes the amount shown
      // in m_Required.
      m_ProvidedUI.addActionListener(this);
      m_ProvidedUI.setPreferredSize(new Dimension(50,25));
      m_ProvidedUI.setToolTipText("Select the asset you wish to offer in exchange");

	  m_AcceptMode = true;

	  m_UserInstructs ="To accept this offer, select the asset you will provide in exchange for the offered asset." +
	                   "<br/><br/>" +
	                   "The amount you will need to pay into escrow is shown below, and " +
	                   "includes the commission owed to the SVX." +
	                   "<br/><br/>" +
	                   "Note that you cannot accept your own offers.  (Use cancel from the My Offers screen instead.)";

	  m_AcceptAction = new AbstractAction("Confirm Acceptance")
	   {
	     @Override
	    public void actionPerformed(ActionEvent ae)
        {
          // Guards against clicking before setOffer supplied an offer, or after a reset cleared
          // it.
          if (m_TradeOffer==null)
            {
        	  Log.error("No offer to accept selected");
	          showError("cannot accept offer","none selected", "select a trade offer to accept");
	          return;
            }
    	  String delivAsset = (String)m_ProvidedUI.getSelectedItem();
    	  // The selection must appear in the offer's wanted string, the same colon-separated list
    	  // prepDisplay split to fill the combo box.
    	  if (delivAsset==null || ! m_TradeOffer.getWanted().contains(delivAsset) )
    		{
   	              Log.error("No provided asset picked");
   	              showError("cannot accept offer",
   	            		    "selected provided asset ("+ delivAsset +") "
   	            		    + "is not accepted for this offer",
   	            		    "select a wanted asset type to provide" );
   	              return;
    		}
    	  m_Provided = delivAsset;
    	  // compute the amount required, including commission
    	  double reqAmt = computeReqAmount(m_Provided);
          // Zero is the value computeReqAmount returns when no relative price exists, so it means
          // "cannot price" rather than "free".
          if (reqAmt == 0.0D)
            {
              showError("cannot accept offer",
                        "relative market prices of assets not available");
              return;
            }
          m_EscrowAmount = reqAmt;
          // now see if we have that much of the asset available or not
          HomePane whp = m_ParentHome.getWalletHome();
          VoucherTableModel vtm = whp.getVoucherModel();
          double avail = vtm.getVoucherAssetSum(m_Provided);
          // Checked again at click time against the wallet's voucher total for that asset, not
          // only when the selection changed.
          if (avail < m_EscrowAmount )
            {
              showError("cannot accept offer",
                        "you do not have enough " + m_Provided +
                        " available in your wallet");
              return;
            }

          // finally: send the SVX the REQ_accept_offer
          sendAcceptOffer();
          return;
        }
	   };
	   Font buttonFont = XTabManager.M_ButtonFont;
	   m_AcceptButton = new JButton(m_AcceptAction);
	   m_AcceptButton.setFont(buttonFont);
	   m_AcceptButton.setToolTipText("Accept this trade offer");

	   // Goes back without touching the offer or escrow state; the transition must be queued
	   // before makeTransition runs it.
	   m_BackAction = new AbstractAction("Back")
	     {
          @Override
        public void actionPerformed(ActionEvent ae)
   	      {
          // return to the search results screen
          m_TabManager.queueTransition(new Integer(XTabManager.M_GO_SEARCH));
          m_TabManager.makeTransition();
          return;
         }
         };
	     m_BackButton = new JButton(m_BackAction);
	     m_BackButton.setFont(buttonFont);
	     m_BackButton.setToolTipText("Return to search results");

	   // Final step after the confirmation view: refreshes the wallet tab, restores accept-mode
	   // defaults, and drops the completed offer from the offer table.
	   m_AckAction = new AbstractAction("Acknowledged")
	     {
          @Override
        public void actionPerformed(ActionEvent ae)
          {
            // switch to the wallet tab and refresh its records
            WTabManager wtm = m_Plugin.getWalletTabManager();
            m_Plugin.setSelectedTab(wtm);
            wtm.queryDHTrecords(false);

            // reset the display and the internal UI state
            m_AcceptButton.setEnabled(true);
            m_AcceptButton.setToolTipText("Accept this trade offer");
            m_Provided = m_EscrowWalletId = "";
            m_EscrowAmount = 0.0D;
            m_AcceptMode = true;

            // Removes the accepted offer from the parent's offer list before clearing the
            // reference, since removeOffers needs the object itself.
            OfferTableModel otm = m_ParentHome.getOfferModel();
            ArrayList<TradeOffer> dels = new ArrayList<TradeOffer>(1);
            dels.add(m_TradeOffer);
            otm.removeOffers(dels);
            m_TradeOffer = null;

            // return to the search results screen
            m_TabManager.queueTransition(new Integer(XTabManager.M_GO_SEARCH));
            m_TabManager.makeTransition();
            return;
          }
        };

        m_AckButton = new JButton(m_AckAction);
        m_AckButton.setFont(buttonFont);
        m_AckButton.setToolTipText("Return to search results screen");

  	     // Shows the required payment; actionPerformed rewrites its text and tooltip whenever the
  	     // provided asset changes.
  	     m_Required = new JLabel("0.0",SwingConstants.CENTER);
  	     m_Required.setFont(m_ParentHome.getWalletHome().M_LabelFont);
         m_Required.setForeground(UIManager.getColor("standardGray"));

  	     m_FormPane = new JPanel(new GridBagLayout());
  	     m_FormPane.setBorder(null);
         // These constraints are shared by both views; REMAINDER width puts each added component
         // on its own row.
         m_GBC.fill = GridBagConstraints.NONE;
         m_GBC.anchor = GridBagConstraints.NORTH;
         m_GBC.gridwidth = GridBagConstraints.REMAINDER;
  	     m_WorkArea.setBorder(null);
	}
/**
 * Sets the trade offer to be accepted.
 * @param offer
 */
  public void setOffer(TradeOffer offer)
   {
     // A null offer leaves the mode unchanged; a non-null one forces accept mode, so a pane left
     // in confirmation mode starts over.
     m_TradeOffer = offer;
     if (m_TradeOffer!=null)
         {
           m_AcceptMode = true; // reset if we were in post-accept mode
         }
      return;
   }

  /**
   * Sends REQ_accept_offer naming this user's wallet, the chosen asset and the offer;
   * processAcceptReply checks its reply for REP_accept_entered.
   */
  private void sendAcceptOffer()
    {
      SVXListener svxIface = m_Plugin.getSVXListener();
      SVXClientBlock acceptOffer = new SVXClientBlock();
      acceptOffer.setOpcode("REQ_accept_offer");
      acceptOffer.setWalletId(m_Plugin.getLoginSecrets().getVSnumber());

      acceptOffer.setAsset(m_Provided);
      acceptOffer.setOfferId(m_TradeOffer.getOfferId());

      // The wait cursor is set only around the send call and cleared right after.
      setCursor(M_WaitCursor);
      svxIface.sendRequest(acceptOffer);
      setCursor(null);
      return;
  }

/**
 * Process an accept offer reply: if success, that
 * contains an escrow wallet and total amount we must send there.
 * We create a WebMessage for the PaymentPane with the amount and wallet
 * filled in, then switch to the wallet tab to make the payment.
 * @param reply
 */
  public void processAcceptReply(SVXBlock reply)
    {
      if (reply==null)
        {
          Log.error("Missing SVX config reply");
          return;
        }
      // A wrong opcode is only logged; the reply is still processed if it carries no error.
      if ( ! reply.getOpcode().equalsIgnoreCase("REP_accept_entered"))
             Log.error("Unexpected reply opcode, " + reply.getOpcode());
      if (reply.isError())
        {
          showError("SVX offer accept failed", reply.getErrMsg());
          return;
        }

      // The reply must refer to the offer still held here, or no payment is prepared.
      if (reply.getOfferId() != m_TradeOffer.getOfferId())
        {
          Log.error("Offer Id being accepted changed, was "
                    + m_TradeOffer.getOfferId() + " now " + reply.getOfferId());
          showError("cannot accept offer", "internal inconsistency");
          return;
        }
      // The SVX total replaces the local estimate, e.g. a computed 5.25 becomes 5.30 if the SVX
      // says so.
      if (reply.getTotal() != m_EscrowAmount)
         {
              m_EscrowAmount = reply.getTotal();
         }
      m_EscrowWalletId = reply.getWalletId();
      // Without an escrow wallet there is no payee, so the flow stops before any payment is
      // staged.
      if (m_EscrowWalletId.isEmpty())
        {
          Log.error("No valid escrow wallet Id specified by SVX");
          showError("cannot accept offer", "missing escrow wallet Id");
          return;
        }
      WebMessage webPass = new WebMessage();
      webPass.setAmount(m_EscrowAmount);
      webPass.setVSnumber(m_EscrowWalletId);

      HomePane whp = m_ParentHome.getWalletHome();
      VoucherTableModel vtm = whp.getVoucherModel();
      // pay the full amount using the issuer of the first voucher for the asset
      XMLVoucher firstV = vtm.getFirstAssetVoucher(m_Provided);
      // The whole escrow amount is paid with the issuer of the first voucher found for the asset;
      // no vouchers means nothing to pay with.
      if (firstV==null)
        {
          showError("cannot accept offer", "no vouchers found for asset " + m_Provided);
          Log.error("No vouchers found to accept offer " + m_TradeOffer.getOfferId() + " with " + m_Provided);
          return;
        }

      // Records what is being paid on the offer itself, so processFundingReply can compare the
      // SVX's funded asset and quantity against it.
      m_TradeOffer.setExAsset(m_Provided);
      m_TradeOffer.setExQuantity(m_EscrowAmount);

      // Selects the same issuer in the voucher table that the payment message names.
      vtm.selectIssuer(firstV.getIssuer());
      webPass.setIssuer(firstV.getIssuer());
      webPass.setCurrency(XMLVoucher.getDisplayUnits(m_Provided));
      // Declares offerId as baggage and adds it as an order record, so the payment carries the
      // offer id alongside amount and payee.
      webPass.setBaggageFields("offerId");
      webPass.addOrderRecord("offerId", new Integer(m_TradeOffer.getOfferId()).toString());
      webPass.setDecoded(true);

      // Registers the message with the web listener and hands it to the PaymentPane as the
      // selected site message.
      m_Plugin.getWebListener().addWebMessage(webPass);

      final WTabManager wtm = m_Plugin.getWalletTabManager();
      PaymentPane pp = wtm.getPaymentPane();
      pp.setSelectedSiteMsg(webPass);
      // Accept stays disabled until a funding reply re-enables it or the Acknowledged action
      // resets the pane.
      m_AcceptButton.setEnabled(false);
      m_AcceptButton.setToolTipText("Please make your escrow payment in the Wallet tab.");
      m_DoingEscrow = true; // escrow payment now pending
      // switch to the wallet tab's payment screen
      Runnable goPay = new Runnable()
        {
          @Override
          public void run()
           {
      	   wtm.queueTransition(new Integer(WTabManager.M_PAYMENTS1));
           m_Plugin.setSelectedTab(wtm);
           wtm.makeTransition();
           return;
           }
        };
      // The tab switch is queued on the event thread rather than run inline.
      SwingUtilities.invokeLater(goPay);
      return;
    }

  /**
   * Notifies the SVX that the escrow payment has been made,
   * and tells the user about the payment.
   */
  public void confirmEscrowFunding()
    {
      // Without an offer there is no offer id to report, so nothing is sent.
      if (m_TradeOffer==null)
        {
           Log.error("No offer selected");
            return;
        }
      SVXListener svxIface = m_Plugin.getSVXListener();
      // REQ_fund_offer tells the SVX the escrow payment was made for this offer, using the asset
      // recorded in m_Provided.
      SVXClientBlock fundOffer = new SVXClientBlock();
      fundOffer.setOpcode("REQ_fund_offer");
      fundOffer.setWalletId(m_Plugin.getLoginSecrets().getVSnumber());
      fundOffer.setOfferId(m_TradeOffer.getOfferId());
      fundOffer.setAsset(m_Provided);

      // Brings the user back to this pane's tab before showing the notice.
      m_Plugin.setSelectedTab(m_TabManager);
      WTabManager wtm = m_Plugin.getWalletTabManager();
      PaymentPane pp = wtm.getPaymentPane();
      StringBuilder popTxt = new StringBuilder(256);
      XMLConfirmPayment conf = pp.getLatestConfirmation();
      // Describes the most recent PaymentPane confirmation if one exists; otherwise falls back to
      // a generic message built from the offer id.
      if (conf != null)
        {
            popTxt.append("Your payment of " + conf.getQuantity());
            popTxt.append(" " + conf.getUnits() + " of " + conf.getAsset());
            // The issuer is named only when it differs from the asset name.
            if (! conf.getAsset().equals(conf.getIssuer()))
                  popTxt.append(" at " + conf.getIssuer());
            popTxt.append("\nwas sent to ");
            popTxt.append(conf.getPayee() + " successfully.");
            if (conf.getVoucher() != null)
                 popTxt.append("\nYou have received a voucher back as change.");
        }
      else
        {
          Log.error("Unexpected: no XMLConfirmPayment found in PaymentPane" );
          popTxt.append("Your escrow payment to accept offer ID ");
          popTxt.append(m_TradeOffer.getOfferId() + " succeeded.");
        }
      popTxt.append("\n\n");
      popTxt.append("The SVX is now processing the escrow payment.  ");
      popTxt.append("This may take a few moments.\n" );
      popTxt.append("Please wait for the ");
      popTxt.append("confirmation screen, read it carefully, and acknowledge.");

      // Copied to a final variable so the anonymous Runnable can read it.
      final StringBuilder msg = popTxt;
      Runnable notice = new Runnable()
        {
          @Override
          public void run()
           {
          JOptionPane.showMessageDialog(m_TabManager ,msg.toString(),
                  "Escrow Payment Completed", JOptionPane.INFORMATION_MESSAGE);
          return;
         }
        };
      // The dialog is queued on the event thread, so the funding request below is sent before the
      // user dismisses it.
      SwingUtilities.invokeLater(notice);
      ConfirmPane cp = wtm.getConfirmPane();
      // Tells the wallet's ConfirmPane not to defer its popup before the funding request goes out.
      cp.setDeferPopup(false);
      setCursor(M_WaitCursor);
      svxIface.sendRequest(fundOffer);
      setCursor(null);

      return;
    }
  /**
   * This is broken out separately so the GUI can be updated,
   * i.e. you are always pre phase 2 or post phase 2 when an
   * offer is funded.
   * @param reply
   */
  public void processFundingReply(SVXBlock reply)
    {
      // A null reply changes no state, so m_DoingEscrow stays set.
      if (reply==null)
        {
          Log.error("Missing SVX offer funding reply");
          return;
        }
      // A wrong opcode is only logged; the reply is still treated as a funding result.
      if ( ! reply.getOpcode().equalsIgnoreCase("REP_offer_funded"))
             Log.error("Unexpected reply opcode, " + reply.getOpcode());
      // Cleared before branching, so both failure and success end the pending escrow state.
      m_DoingEscrow = false; // escrow payment no longer pending
      OfferTableModel otm = m_ParentHome.getOfferModel();
      // On failure every accept field returns to its default, but unlike the Acknowledged action
      // the offer stays in the offer table.
      if (reply.isError())
         {
           showError("SVX offer funding failed", reply.getErrMsg());
           m_AcceptButton.setEnabled(true);
           m_AcceptButton.setToolTipText("Accept this trade offer");
           m_TradeOffer = null;
           m_EscrowWalletId = "";
           m_Provided = "";
           m_EscrowAmount = 0.0;
           m_AcceptMode = true;
           Runnable goBack = new Runnable()
           {
                  @Override
               public void run()
                 {
                   // return to the search results screen
                   m_TabManager.queueTransition(new Integer(XTabManager.M_GO_SEARCH));
                   m_TabManager.makeTransition();
                   return;
                }
           };
           // The return to search results is queued on the event thread.
           SwingUtilities.invokeLater(goBack);
           return;
         }
      // sanity check that same offer and amt funded
      else if (m_TradeOffer != null)
        {
         boolean same = true;
         // Each check compares the reply with the asset and quantity set in processAcceptReply; a
         // mismatch is logged but does not stop the flow.
         if (m_TradeOffer.getOfferId() != reply.getOfferId())
            {
              Log.error("AP: funding oId inconsistent, "+ m_TradeOffer.getOfferId() + " vs. "
                          + reply.getOfferId() );
              same = false;
            }
         if ( ! m_TradeOffer.getExAsset().equals(reply.getAsset()) )
           {
             Log.error("AP: funding asset inconsistent, "+ m_TradeOffer.getExAsset() + " vs. "
                       + reply.getAsset() );
             same = false;
           }
         // Exact double comparison: 5.25 against 5.2500001 counts as inconsistent.
         if ( m_TradeOffer.getExQuantity() != reply.getQuantity() )
           {
             Log.error("AP: funding amount inconsistent, "+ m_TradeOffer.getExQuantity() + " vs. "
                         + reply.getQuantity() );
             same = false;
           }
         // The offer is marked filled only if all three checks agreed; the timestamp, deselection
         // and mode switch happen either way.
         if (same)
             m_TradeOffer.setStatus("filled");
         m_EscrowTimestamp = reply.getTimestamp();


         otm.deselectOffer(m_TradeOffer);

         // Switching modes here makes the next prepDisplay build the confirmation view.
         m_AcceptMode = false;

         // Queues the accept transition on the event thread, after this reply's handling returns.
         Runnable goPhase2 = new Runnable()
           {
                  @Override
               public void run()
                 {
                   // switch to phase 2 and go
                   m_TabManager.queueTransition(new Integer(XTabManager.M_GO_ACCEPT));
                   m_TabManager.makeTransition();
                   return;
                }
           };
         SwingUtilities.invokeLater(goPhase2);
         return;
        }
     else
        Log.error("Successful accept funding but no trade offer set!");


      // Reached only when the reply succeeded but no offer was held; the failure is just logged.
      return;

    }

  /**
   * Reports whether an escrow payment is pending between the accept reply and the funding reply.
   */
  public boolean doingEscrow()
   {
     return(m_DoingEscrow);
   }

	/**
	 * Rebuilds the work area for the current mode and revalidates; the early error returns skip
	 * revalidation.
	 */
	@Override
	  public void prepDisplay()
     {
       buildScreenLabel("Accept an existing funded trade offer");
        HomePane whp = m_ParentHome.getWalletHome();

       if (m_AcceptMode)
       {
    	   // Re-entering accept mode drops any pending-escrow flag left by an abandoned payment.
    	   m_DoingEscrow = false; // clear this condition if reentering

          if (m_TradeOffer==null)
             {
               Log.error("No trade offer set, cannot prep display form");
               showError("cannot accept offer","none selected", "select an offer from the Search results screen");
               return;
             }

          // The button row is rebuilt each time because the confirmation view replaces it with the
          // Acknowledged button.
          m_ButtonPane.removeAll();
          m_ButtonPane.add(Box.createHorizontalStrut(20));
          m_ButtonPane.add(m_BackButton);
          m_ButtonPane.add(Box.createHorizontalStrut(235));
          m_ButtonPane.add(m_AcceptButton);
          m_AckButton.setVisible(false);
          m_BackButton.setVisible(true);
          m_AcceptButton.setVisible(true);
          m_AcceptButton.setToolTipText("Accept this trade offer");

          // (re)build the form every time as its content depends on the offer
          m_FormPane.removeAll();
          // Shared m_GBC is mutated here; the confirmation view sets its own gridheight of 5.
          m_GBC.gridheight = 15;
          m_FormPane.add(Box.createVerticalGlue(),m_GBC);

          Color labColor = UIManager.getColor("standardGray");
          Dimension rowSize = new Dimension(450, 25);
          JLabel headLab = new JLabel("Please indicate how you would like to accept this offer:",
                                      SwingConstants.CENTER);
          headLab.setFont(whp.M_LabelFont);
          headLab.setForeground(labColor);
          m_FormPane.add(headLab, m_GBC);
          m_FormPane.add(Box.createVerticalStrut(10), m_GBC);

          JPanel oIdPane = new JPanel(new GridLayout(1,2));
          oIdPane.setPreferredSize(rowSize);
          oIdPane.setBorder(null);
          JLabel oIdLab = new JLabel("Offer Id: ", SwingConstants.LEFT);
          oIdLab.setFont(whp.M_LabelFont);
          oIdLab.setForeground(labColor);
          oIdPane.add(oIdLab);
          JLabel oId = new JLabel(m_TradeOffer.getOfferId() + " ", SwingConstants.CENTER);
          oId.setFont(whp.M_LabelFont);
          oId.setForeground(labColor);
          oIdPane.add(oId);
          m_FormPane.add(oIdPane,m_GBC);

          m_FormPane.add(Box.createVerticalStrut(5), m_GBC);
          JPanel offeredPane = new JPanel(new GridLayout(1,2));
          offeredPane.setPreferredSize(rowSize);
          offeredPane.setBorder(null);
          JLabel offLab = new JLabel("Offered asset: ", SwingConstants.LEFT);
          offLab.setFont(whp.M_LabelFont);
          offLab.setForeground(labColor);
          offeredPane.add(offLab);
          JLabel offeredLab = new JLabel(m_TradeOffer.getOffered(), SwingConstants.CENTER);
          offeredLab.setFont(whp.M_LabelFont);
          offeredLab.setForeground(labColor);
          offeredLab.setToolTipText("Held in escrow by the SVX");
          offeredPane.add(offeredLab);
          m_FormPane.add(offeredPane, m_GBC);
          m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

          JPanel offAmtPane = new JPanel(new GridLayout(1,2));
          offAmtPane.setBorder(null);
          offAmtPane.setPreferredSize(rowSize);
          JLabel amtLab = new JLabel("Amount offered: ", SwingConstants.LEFT);
          amtLab.setFont(whp.M_LabelFont);
          amtLab.setForeground(labColor);
          offAmtPane.add(amtLab);
          // Four fixed decimals for the offered amount and price ratio in the default locale.
          DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
          df.setMaximumFractionDigits(4);
          df.setMinimumFractionDigits(4);
          // A grouping size of 0 means no group separators, so 1234.5 shows as 1234.5000 here,
          // while actionPerformed's size of 3 shows 1,234.5000 in an English locale.
          df.setGroupingSize(0);
          JLabel quanLab = new JLabel(df.format(m_TradeOffer.getQuantity()), SwingConstants.CENTER);
          quanLab.setFont(whp.M_LabelFont);
          quanLab.setForeground(labColor);
          quanLab.setToolTipText("Amount you will receive");
          offAmtPane.add(quanLab);
          m_FormPane.add(offAmtPane, m_GBC);
          m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

          JPanel ratioPane = new JPanel(new GridLayout(1,2));
          ratioPane.setPreferredSize(rowSize);
          ratioPane.setBorder(null);
          JLabel ratioLab = new JLabel("Price ratio: ", SwingConstants.LEFT);
          ratioLab.setFont(whp.M_LabelFont);
          ratioLab.setForeground(labColor);
          ratioPane.add(ratioLab);
          JLabel priceLab = new JLabel(df.format(m_TradeOffer.getPrice()), SwingConstants.CENTER);
          priceLab.setFont(whp.M_LabelFont);
          priceLab.setForeground(labColor);
          priceLab.setToolTipText("the ratio of Offered to Provided");
          ratioPane.add(priceLab);
          m_FormPane.add(ratioPane, m_GBC);
          m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

          JPanel wantedPane= new JPanel(new GridLayout(1,3));
          wantedPane.setPreferredSize(rowSize);
          wantedPane.setBorder(null);
          JLabel wantLab = new JLabel("You provide: ", SwingConstants.LEFT);
          wantLab.setFont(whp.M_LabelFont);
          wantLab.setForeground(labColor);
          wantedPane.add(wantLab);
          wantedPane.add(Box.createHorizontalStrut(75));
   	      whp.getVoucherModel();

          m_ParentHome.getSVXConfig();

          // use the offer's list of allowed assets
          m_ProvidedUI.removeAllItems();
          String wanted = m_TradeOffer.getWanted();
          // The wanted assets are stored colon-separated, e.g. "gold:silver" yields two combo
          // entries; an empty string yields one empty entry, which actionPerformed ignores.
          String[] allWanted = wanted.split(":");

          for (int i = 0; i < allWanted.length; i++)
          {
         String wAsset = allWanted[i];
              	m_ProvidedUI.addItem(wAsset);
          }
         wantedPane.add(m_ProvidedUI);
          m_FormPane.add(wantedPane, m_GBC);
          m_FormPane.add(Box.createVerticalStrut(5), m_GBC);

          JPanel acceptPane= new JPanel(new GridLayout(1,2));
          acceptPane.setBorder(null);
          acceptPane.setPreferredSize(rowSize);
          JLabel pAmtLab = new JLabel("Amount you will pay: ", SwingConstants.LEFT);
          pAmtLab.setFont(whp.M_LabelFont);
          pAmtLab.setForeground(labColor);
          acceptPane.add(pAmtLab);
          // Selecting the first wanted asset lets actionPerformed fill in m_Required and set the
          // accept button's enabled state before display.
          m_ProvidedUI.setSelectedIndex(0);
          acceptPane.add(m_Required);
          m_FormPane.add(acceptPane, m_GBC);

          m_FormPane.add(Box.createVerticalGlue(),m_GBC);

          // The rebuilt form replaces whatever the scroll area showed before.
          m_WorkArea.setViewportView(m_FormPane);
       }
       else // after the offer was accepted and funded
       {
      // A confirmation with no offer cannot be shown, so the pane falls back to accept mode for
      // the next display.
      if (m_TradeOffer==null)
      {
        Log.error("Accept conf display with no trade offer!");
        showError("cannot display confirmation", "trade offer accepted, but error encountered displaying results");
        m_AcceptMode = true; // put self into ready for choosing
        return;
      }
        m_ButtonPane.removeAll();
        m_ButtonPane.add(Box.createHorizontalStrut(180));
        m_ButtonPane.add(m_AckButton);
        m_AckButton.setVisible(true);
        m_AcceptButton.setVisible(false);
        m_BackButton.setVisible(false);

        JPanel confPane = new JPanel(new GridBagLayout());
        confPane.setBorder(null);
        confPane.setPreferredSize(new Dimension(470, 250));
        m_GBC.gridheight = 5;
        confPane.add(Box.createVerticalGlue(),m_GBC);

        JLabel confLab = new JLabel("Trade Order Now Filled and Settled", SwingConstants.CENTER);
        Color labColor = UIManager.getColor("standardGray");
        confLab.setFont(whp.M_LabelFont);
        confLab.setForeground(labColor);
        confPane.add(confLab, m_GBC);
        confPane.add(Box.createVerticalStrut(5), m_GBC);

        StringBuilder confTxt = new StringBuilder(128);
        confTxt.append("Trade offer ID # " + m_TradeOffer.getOfferId());
        confTxt.append(" has been filled at the SVX, and your side of the ");
        confTxt.append("escrow\nhas now been funded.\n\n");
        confTxt.append("Now we will go pick up the incoming voucher payment.");
        // The timestamp line is added only when the funding reply supplied one.
        if (m_EscrowTimestamp !=null)
        {
          confTxt.append("\nThis was sent by the SVX at:\n\n");
          confTxt.append(m_EscrowTimestamp.toString() +".\n");
        }
        else
          Log.error("No escrow payout timestamp found");

        JTextArea confBlurb = new JTextArea(confTxt.toString(),8, 40);
        confBlurb.setEditable(false);
        confPane.add(confBlurb,m_GBC);
        confPane.add(Box.createVerticalGlue(),m_GBC);

        m_WorkArea.setViewportView(confPane);
      }

      revalidate(); // re-lay out the rebuilt components
      return;
     }

	  /**
	   * Handles only combo-box events; any other source falls through with no effect.
	   */
	  @Override
	  public void actionPerformed(ActionEvent ae)
       {
         Object evSrc = ae.getSource();
         if (evSrc instanceof JComboBox )
           {
             // provided asset changed: recompute the required amount
        	 String provAsset = (String)m_ProvidedUI.getSelectedItem();
        	 if (provAsset==null || provAsset.isEmpty()) return;
        	 // ignore empty selections, which occur while the
        	 // combo box is being populated

        	 if (m_TradeOffer == null)
        	    {
        		  Log.error("No selected offer for computing accept amount");
        		  return;
        	    }
        	 // Stores the pick so a later accept uses this asset even before the button is
        	 // clicked.
        	 m_Provided = provAsset;
     	      double reqAmt = computeReqAmount(m_Provided);
        	  DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
              df.setMaximumFractionDigits(4);
              df.setMinimumFractionDigits(4);
              // Unlike prepDisplay's formats, this one groups thousands with the locale's
              // separator.
              df.setGroupingSize(3);
              m_Required.setText(df.format(reqAmt));
      	      HomePane whp = m_ParentHome.getWalletHome();
      	      VoucherTableModel vtm = whp.getVoucherModel();
              double avail = vtm.getVoucherAssetSum(m_Provided) ;
              String unitLab = "In " + XMLVoucher.getDisplayUnits(m_Provided);
              // The button is disabled when the wallet holds less than required, e.g. 4.0
              // available against 5.25 required, and the tooltip says why.
              if (avail < reqAmt)
              {
                 m_Required.setToolTipText(unitLab
                                           + " (you do not have this much available)");
                 m_AcceptButton.setEnabled(false);
              }
              else
              {
                 m_Required.setToolTipText(unitLab
                                           + " (you can accept this offer)");
                 m_AcceptButton.setEnabled(true);
              }

           }

         return;
       }


  /**
   * Returns the amount of asset needed to take the whole offer, commission included, or 0.0 when
   * no relative price is available.
   */
  private double computeReqAmount(String asset)
      {
        double ret = 0.0;

        AssetPriceCache pricer = m_Plugin.getPricingModule();

        // multiply qty * relative price, then divide by the offer's price ratio

        String offeredLookup = VPAssetConfig.getBasePriceLookupUnits(m_TradeOffer.getOffered());
        String providedLookup = VPAssetConfig.getBasePriceLookupUnits(asset);

        Double relPrice = pricer.getRelativePrice(offeredLookup, providedLookup);
        // A missing or zero relative price returns 0.0, which both callers treat as "cannot
        // price".
        if (relPrice == null || relPrice.doubleValue() == 0.0)
           {
             return(ret);
           }
        // Offered quantity times relative price, divided by the offer's price ratio: quantity 10,
        // relative price 2.0 and ratio 4 give 5.0.
        double rawAmt = m_TradeOffer.getQuantity() * relPrice;
        rawAmt /= (double) m_TradeOffer.getPrice();

        // determine commission for the provided asset type
        SVXAsset delivConf = null;
        Hashtable<String, SVXAsset> svxConfig = m_ParentHome.getSVXConfig();
       delivConf = svxConfig.get(asset);

       // The SVX config stores commission as a percentage, so 1.0 on a raw 5.0 gives 0.05.
       double commission = rawAmt * (delivConf.m_ExchangeCommission/100.0);

        // ret = rawAmt + max(25 tokens' worth, commission)
        double twentyFiveTokens = VPAssetConfig.get25TokensWorth(asset);
        // The larger of commission and the asset's 25-token value is added: with 0.05 and 0.25,
        // the result is 5.0 + 0.25 = 5.25.
        ret = rawAmt + Math.max(twentyFiveTokens, commission);
        return(ret);
      }


}
