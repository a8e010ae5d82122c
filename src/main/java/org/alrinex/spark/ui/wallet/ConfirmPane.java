/*
 * Finishes a payment using a signed payment confirmation record. prepDisplay gets the record from
 * the housekeeping pane, checks its signature and registers any change voucher. It then either
 * builds a review screen or fires the submit action at once. The submit action copies the
 * confirmation and any stored baggage into a new XMLPayment, reserves one token and runs
 * sendStorePayment on its own thread; that method sends the encrypted record over the SDS
 * connection and passes the reply, or a made-up timeout error, to the SDS listener.
 * processPmtStoreReply then spends or releases the token, files the record and marks the
 * confirmation read, sharing m_PaymentConf, m_PaymentRecord and m_PaymentTokens with the other
 * steps.
 */
package org.alrinex.spark.ui.wallet;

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
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.SDSMessage;
import org.alrinex.spark.SpentTokenCache;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLConfirmPayment;
import org.alrinex.spark.XMLPayment;
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.VoucherTableModel;

/**
 * One instance holds one confirmation at a time; the fields below carry it from prepDisplay
 * through the submit action to the reply handler, and m_PaymentConf is cleared once the store
 * succeeds.
 */
public final class ConfirmPane extends WorkPane {
    /**
     * Built once in the constructor and shared by both buttons prepDisplay creates, so either
     * button runs the same logic against the same fields.
     */
    private AbstractAction m_SubmitAction;

    /**
     * Holds the single token reserved for the store request; it is filled by the submit action or
     * the 402 retry and emptied by every reply path that ends or restarts the attempt.
     */
    private ArrayList<XMLToken> m_PaymentTokens;
    /**
     * Built fresh on each submit from m_PaymentConf; sendStorePayment refuses it unless setInit
     * has been called, and it is nulled once filed in the housekeeping payment list.
     */
    private XMLPayment m_PaymentRecord;
    /**
     * Stays null until prepDisplay loads it; the submit action and the success path both depend on
     * it, and it is reset to null after a successful store so the workflow cannot repeat.
     */
    private XMLConfirmPayment m_PaymentConf;
    /**
     * False by default, which makes prepDisplay submit on its own without building the screen; it
     * also decides whether a completion notice is shown.
     */
    private boolean m_ShowDisplay;
    /**
     * Only consulted when no screen is shown: true sends the finished confirmation to the payment
     * pane instead of opening an info popup.
     */
    private boolean m_DeferPopup;

    /**
     * Sets only static text and the action; no confirmation is loaded here, so prepDisplay must
     * run before the action can do anything useful.
     */
    public ConfirmPane(WalletClient plugin, HomePane home, WTabManager mgr) {
        super(plugin, home, mgr);

        m_PaymentTokens = new ArrayList<XMLToken>();
        String instTxt = "Your payment was made successfully and you will "
                + "receive a receipt from the payee once the payment has been picked up."
                + "<br/><br/>To complete the payment a pending payment record is stored "
                + "in your wallet.  This is used to reclaim the payment if it's not "
                + "picked up in time.";
        m_UserInstructs = instTxt;

        // show token cost and set up the submit action
        m_TokenCost.setText("Complete costs 1 token");
        // The action must exist before prepDisplay wraps it in buttons or calls it directly.
        setSubmitAction();

        m_WorkArea.setBorder(null);
        
    }

    private void setSubmitAction() {
        m_SubmitAction = new AbstractAction("Complete Payment") {
            public void actionPerformed(ActionEvent actionEvent) {

                // This guard catches a click after prepDisplay found no record, and any second run
                // after a successful store has set m_PaymentConf back to null.
                if (m_PaymentConf == null) {
                    Log.error("Missing conf proc record");
                    showError("cannot process payment confirmation",
                            "internal error, no confirm record exists");
                    return;
                }

                // validate signature from VP
                VsSecrets sekrits = m_Plugin.getLoginSecrets();
                // The signature is checked again here even though prepDisplay already did so,
                // because the automatic path calls this action without looking at the disabled
                // button state.
                if (!m_PaymentConf.validateSig(sekrits.getVPKey())) {
                    Log.error("Bad signature on payment confirmation object");
                    showError("cannot process payment confirmation",
                            "publisher signature did not verify",
                            "please report to customer service");
                    return;
                }

                // copy values into payment record for upload
                m_PaymentRecord = new XMLPayment();
                // Every field is taken from the signed confirmation, not from user input, so the
                // stored record matches what the VP signed.
                m_PaymentRecord.setQuantity(m_PaymentConf.getQuantity());
                m_PaymentRecord.setUnits(m_PaymentConf.getUnits());
                m_PaymentRecord.setAsset(m_PaymentConf.getAsset());
                m_PaymentRecord.setSerialNumber(m_PaymentConf.getVoucherSerial());
                m_PaymentRecord.setPayee(m_PaymentConf.getPayee());
                m_PaymentRecord.setIssuer(m_PaymentConf.getIssuer());
                m_PaymentRecord.setTTL(m_PaymentConf.getTTL());
                // Marks the record complete; without this sendStorePayment logs an error and
                // returns without sending anything.
                m_PaymentRecord.setInit();
                
                // copy any payment baggage into the record
                PaymentPane pp = m_TabManager.getPaymentPane();
                Hashtable<String, String> bagHash = pp.getPaymentBaggage();
                // Baggage is keyed by payee, so only the baggage recorded for this confirmation's
                // payee is attached; a missing or empty entry just leaves the record without
                // baggage.
                String bagXML = bagHash.get(m_PaymentConf.getPayee());
                if (bagXML != null && !bagXML.isEmpty()) {
                    Element bagElt = EncodingUtils.buildElement(bagXML);
                    // A parse failure is reported but does not stop the payment; the record is
                    // stored with no baggage fields.
                    if (bagElt == null) {
                        Log.error("Stored payment baggage did not parse: " + bagXML);
                        showError("problem processing payment confirmation",
                                "parse error in baggage fields",
                                "item will be shown without full baggage info");
                    } else {
                        // Unlike the display code in prepDisplay, element names are copied as they
                        // are, with no leading character removed and no unescaping of the text.
                        for (Iterator fldIt = bagElt.elementIterator(); fldIt.hasNext();) {
                            Element fldElt = (Element) fldIt.next();
                            String eltNm = fldElt.getName();
                            // skip fields that aren't actual baggage
                            if (eltNm.equalsIgnoreCase("field_names")) {
                                continue;
                            }
                            if (eltNm.equalsIgnoreCase("signature")) {
                                continue;
                            }
                            m_PaymentRecord.addBaggageField(eltNm, fldElt.getTextTrim());
                        }
                    }
                }

                // check for sufficient tokens
                TokenTableModel ttm = m_ParentHome.getTokenModel();
                VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                // Asks for one token from the issuer currently selected in the voucher table; a
                // null or empty result means none are free.
                m_PaymentTokens = ttm.getAvailableTokens(1,
                        vtm.getSelectedIssuer());

                // With no token, the confirm pane is registered as the pane waiting for tokens and
                // the workflow switches to token purchase; the payment record built above stays in
                // m_PaymentRecord.
                if (m_PaymentTokens == null || m_PaymentTokens.isEmpty()) {
                    // throw a workflow transition to grab tokens and return
                    m_TabManager.setPendingTokens(m_TabManager.getConfirmPane());
                    m_TabManager.queueTransition(new Integer(WTabManager.M_PURCHASE_TOKENS));
                    m_TabManager.makeTransition();
                    return;
                }

                // sendStorePayment() blocks while waiting for the reply, so it runs on its own
                // thread.
                Runnable store = new Runnable() {
                    public void run() {
                        sendStorePayment();
                    }
                };
                // The action returns straight away; cursor, button state and the result are all
                // handled later by sendStorePayment and processPmtStoreReply.
                new Thread(store).start();
            }
        };
    }

    // send up the spark payment record for storage
    private void sendStorePayment() {
        // check that payment record exists and is valid
        if (m_PaymentRecord == null || !m_PaymentRecord.isInit()) {
            // Only logged, with no dialog, because this runs on a background thread after the
            // action has already returned.
            Log.error("Missing or uninitialized payment record cannot be stored");
            return;
        }

        String genErr = "cannot store pending payment";
        // get the current login state
        VscState state = m_Plugin.getVscState();
        // Checked on every call, including 402 retries, so a logout between attempts stops the
        // retry here.
        if (!state.isLoggedIn()) {
            Log.error("Cannot store pending payments while not logged in!");
            showError("cannot store pending payment", "not logged in",
                    "please log in first");
            return;
        }
        
        // check SDS connection
        XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
        // An existing connection is reused; only when the listener has none is openSDS tried, and
        // a second null ends the attempt.
        if (sdsConn == null) {
            // try to open a new one
            sdsConn = m_Plugin.openSDS();
        }
        if (sdsConn == null) {
            Log.error("Cannot store pending payment without SDS connection!");
            showError("cannot store pending payment", "SDS unavailable",
                    "try again later");
            return;
        }

        // encrypt payment record
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        // The record is encrypted under the user's own public key from the login secrets; an empty
        // string is how a failed encryption is detected.
        String encPmtRec = m_PaymentRecord.getEncryptedBase64(secrets.getPubKey());
        if (encPmtRec.isEmpty()) {
            Log.error("error encrypting XMLPayment record with public key");
            showError("cannot store pending payment", "encrypt failed");
            return;
        }

        // set up the store pending payment message
        SDSMessage storePmt = new SDSMessage();
        storePmt.setType(IQ.Type.SET);
        storePmt.setFrom(sdsConn.getUser());
        storePmt.setTo(sdsConn.getServiceName());
        // The packet ID joins a fixed prefix with the state's next SDS id, and the collector below
        // filters on this exact ID, so only the reply to this request is taken.
        storePmt.setPacketID("pstore_" + state.getNextSDSid());
        storePmt.setOpcode("REQ_store_pending_pmt");

        // Folder index and read-write capability come from the login secrets and tell the SDS
        // where the pending record goes.
        String rIdx = new String(secrets.getReceiptIndex());
        storePmt.setFolder_index(rIdx);
        String rwCap = new String(secrets.getReceiptRWCap());
        storePmt.setReadwritecap(rwCap);
        storePmt.setPayment_blob(encPmtRec);

        // attach the payment tokens
        XMLToken pmtTok = m_PaymentTokens.get(0);
        storePmt.addPaymentToken(pmtTok.toXML());

        // cursor to wait
        m_ParentHome.setCursor(M_WaitCursor);
        setButtonState(false);

        // set a collector
        PacketIDFilter pFilter = new PacketIDFilter(storePmt.getPacketID());
        // The collector is made before sendPacket so a fast reply cannot arrive before anything is
        // listening for it.
        PacketCollector repColl = sdsConn.createPacketCollector(pFilter);

        sdsConn.sendPacket(storePmt);
        state.setLastActivity(storePmt);

        // retrieve a reply or time out
        SDSMessage rep = null;
        // Waits at most the plugin's timeout; a null result means no matching packet arrived in
        // that time.
        IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
        // Cancelling right after the wait stops the collector from gathering more packets,
        // whatever the result.
        repColl.cancel();

        m_ParentHome.setCursor(null);
        setButtonState(true);
        // A timeout becomes an ERROR reply with code 504 and the request's packet ID, addressed
        // back to the sender, so it goes through the same processPacket call as a real reply;
        // processPmtStoreReply handles any such non-402 code by releasing the tokens.
        if (reply == null) {
            rep = new SDSMessage();
            rep.setOpcode("REP_payment_stored");
            rep.setFrom(storePmt.getTo());
            rep.setTo(storePmt.getFrom());
            rep.setPacketID(storePmt.getPacketID());
            rep.setType(IQ.Type.ERROR);
            rep.setErrcode(504);
            rep.setErrmsg("timed out");
        } else {
            rep = (SDSMessage) reply;
        }

        // send it to the global listener to be processed
        m_Plugin.getSDSListener().processPacket(rep);
    }

    // process an SDS REP_payment_stored message
    public void processPmtStoreReply(SDSMessage storeRep) {
        // Resets the cursor first so it is cleared even when the reply turns out to be invalid.
        m_ParentHome.setCursor(null);

        // check for valid response message
        if (storeRep == null
                || !storeRep.getOpcode().equalsIgnoreCase("REP_payment_stored")) {
            Log.error("Bad payment store reply received");
            return;
        }

        // update the token model, uncommit in case of error
        TokenTableModel ttm = m_ParentHome.getTokenModel();
        HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
        SpentTokenCache stc = m_Plugin.getTokenCache();
        // The user's VS number tags each token written to the spent-token cache.
        String vsNo = m_Plugin.getLoginSecrets().getVSnumber();

        // check type of reply
        if (storeRep.getType() == IQ.Type.ERROR) {
            // Code 402 means the token was rejected: it is marked spent locally and in the cache
            // so it is not chosen again, then one new token is requested and the store is retried
            // on a new thread; with none left the token-purchase transition runs instead.
            if (storeRep.getErrcode() == 402) {
                // token rejected: record it as spent and retry with another
                ttm.spendTokens(m_PaymentTokens);
                stc.recordToken(m_PaymentTokens.get(0), vsNo);
                m_PaymentTokens.clear();

                VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                m_PaymentTokens = ttm.getAvailableTokens(1,
                        vtm.getSelectedIssuer());
                Runnable retry = new Runnable() {
                    public void run() {
                        if (m_PaymentTokens == null || m_PaymentTokens.isEmpty()) {
                            // throw a workflow transition to grab tokens and return
                            m_TabManager.setPendingTokens(m_TabManager.getConfirmPane());
                            m_TabManager.queueTransition(new Integer(WTabManager.M_PURCHASE_TOKENS));
                            m_TabManager.makeTransition();
                            return;
                        }
                        sendStorePayment();
                    }
                };
                new Thread(retry).start();
                return;
            }
            // Any other error, including the 504 made for a timeout, releases the reserved token
            // for later use instead of spending it.
            ttm.uncommitTokens(m_PaymentTokens);
            m_PaymentTokens.clear();
            // While housekeeping is automating, the message adds advice to switch to manual
            // processing.
            if (hkp.automating()) {
                showError("error storing pending payment", "code "
                        + storeRep.getErrcode() + ": " + storeRep.getErrmsg(),
                        "switch to manual processing");
            } else {
                showError("error storing pending payment", "code "
                        + storeRep.getErrcode() + ": " + storeRep.getErrmsg());
            }
            return;
        }
        // On success the token is spent and recorded in the cache before the list is cleared,
        // since recordToken reads the list's first entry.
        ttm.spendTokens(m_PaymentTokens);
        stc.recordToken(m_PaymentTokens.get(0), vsNo);
        m_PaymentTokens.clear();

        // cache the payment record and file name in the housekeeping payment list
        if (m_PaymentRecord != null) {
            Hashtable<XMLPayment, String> pmtTabData = hkp.getPaymentModel().getPaymentList();
            if (pmtTabData == null) {
                Log.error("payment table model data is null");
            } else {
                // The payment list maps the record to the file name the SDS returned;
                // m_PaymentRecord is cleared only when the list exists, so a null list keeps the
                // record in this pane.
                pmtTabData.put(m_PaymentRecord, storeRep.getFilename());
                m_PaymentRecord = null;
            }

            // discard the record in housekeeping that generated the confirmation
            hkp.discardConfirmation(m_PaymentConf);

            // remove this payment's baggage from the hash
            m_TabManager.getPaymentPane().getPaymentBaggage().remove(m_PaymentConf.getPayee());

            // A notice is raised only when no screen was shown, since the shown screen already
            // described the payment.
            if (!m_ShowDisplay) {
                if (!m_DeferPopup) {
                    // pop up a payment completion confirmation
                    StringBuilder popTxt = new StringBuilder(256);
                    popTxt.append("Your payment of " + m_PaymentConf.getQuantity());
                    popTxt.append(" " + m_PaymentConf.getUnits() + " of ");
                    popTxt.append(m_PaymentConf.getAsset());
                    // show issuer if different from asset
                    if (!m_PaymentConf.getAsset().equals(m_PaymentConf.getIssuer())) {
                        popTxt.append(" at " + m_PaymentConf.getIssuer());
                    }
                    popTxt.append("\nwas sent to ");
                    popTxt.append(m_PaymentConf.getPayee() + " successfully.");
                    if (m_PaymentConf.getVoucher() != null) {
                        popTxt.append("\nYou have received a voucher back as change.");
                    }
                    Runnable notice = new Runnable() {
                        public void run() {
                            m_TabManager.showInfo(popTxt.toString());
                        }
                    };
                    // Queued on the Swing event thread because this handler may run on a
                    // background thread.
                    SwingUtilities.invokeLater(notice);
                } else {
                    // defer the message to the payment pane
                    PaymentPane pp = m_TabManager.getPaymentPane();
                    // The payment pane receives the confirmation to report later instead of an
                    // immediate popup.
                    pp.setLatestConfirmation(m_PaymentConf);
                }                
            }

            // now mark the payment confirmation(s) read from the DHT
            Integer dhtId = m_PaymentConf.getDHTid();
            // The wait cursor stays set while markReadOnDHT works; with no DHT id the record
            // cannot be marked, and an error is shown instead.
            if (dhtId != null) {
                m_ParentHome.setCursor(M_WaitCursor);
                m_TabManager.markReadOnDHT(dhtId, true);
            } else {
                Log.error("No DHT id found on confirmation record: "
                        + m_PaymentConf.toXML());
                showError("could not mark payment confirmation record read on DHT",
                        "no DHT id found");
            }

            // don't permit operation a second time
            m_ButtonPane.removeAll();
            m_WorkBar.removeAll();
            m_PaymentConf = null;
        } else {
            Log.error("Null confirm payment object, cannot mark read on DHT");
        }
    }

    public void prepDisplay() {
        // fetch the confirmation record from housekeeping
        HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
        // Each call replaces any earlier confirmation with the one housekeeping holds now.
        m_PaymentConf = hkp.getConfRecord();

        if (m_PaymentConf == null) {
            showError("cannot process payment confirmation",
                    "no confirmation record found on DHT",
                    "try again later using the Refresh function");
            return;
        }

        // set up any buttons that may be needed
        JButton submit = new JButton(m_SubmitAction);
        submit.setToolTipText("Click here to store your pending payment record");
        submit.setFont(m_Plugin.M_ButtonFont);

        // verify signature on confirm record - need user VP publ key
        VsSecrets sekrits = m_Plugin.getLoginSecrets();
        // An invalid signature disables the on-screen button but does not end the method, so the
        // screen is still built; the submit action checks the signature again on every path.
        boolean validSig = m_PaymentConf.validateSig(sekrits.getVPKey());
        if (!validSig) {
            showError("cannot process payment confirmation",
                    "payment confirmation signature by VP is not valid!",
                    "please report problem to customer service");
            submit.setEnabled(false);
        }

        // is a new voucher destined for this user?
        XMLVoucher chnge = m_PaymentConf.getVoucher();
        // A change voucher is added as pending and a voucher query is started so that the voucher
        // can be activated later in the workflow.
        if (chnge != null) {
            m_ParentHome.addVoucher(chnge, "pending");
            // this workflow will keep going, so at some point this new
            // voucher has to be activated by the callback function.
            XMPPConnection sdsConn = m_Plugin.getSDSListener().getSDSConnection();
            m_TabManager.queryVouchers(sdsConn, false);
        }

        // add the Asset and amount header
        buildValueHeader();

        // With no screen requested, the action runs at once on this thread with a made-up event,
        // and nothing below is built; storing still runs on the thread the action starts.
        if (!m_ShowDisplay) {
            // automate this workflow and send off the store call
            ActionEvent trigger = new ActionEvent(submit, 0,
                    "AUTOCOMPLETE");
            m_SubmitAction.actionPerformed(trigger);
            return;
        }
        
        super.buildScreenLabel("Complete Your Payment");

        // clear the buttons and put a copy at the bottom
        m_ButtonPane.removeAll();
        m_WorkBar.removeAll();
        // A fixed 300-pixel strut pushes the top submit button to the right; a second button made
        // from the same action is put in the work bar.
        m_ButtonPane.add(Box.createHorizontalStrut(300));
        m_ButtonPane.add(submit);

        JButton dupSubmit = new JButton(m_SubmitAction);
        dupSubmit.setToolTipText("Click here to store your pending payment record");
        dupSubmit.setFont(m_Plugin.M_ButtonFont);
        m_WorkBar.add(dupSubmit);

        // Build the main confirmation display area
        JPanel confForm = new JPanel(new GridBagLayout());
        // m_GBC is shared by every add in this method, so gridwidth and fill are set again before
        // each row: RELATIVE for a label and REMAINDER for its value, giving two-column rows.
        m_GBC.fill = GridBagConstraints.NONE;
        m_GBC.anchor = GridBagConstraints.NORTHWEST;
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        confForm.add(Box.createVerticalGlue(), m_GBC);
        confForm.add(Box.createVerticalStrut(10), m_GBC);

        // add the payee recipient info
        JLabel payeeLab = new JLabel("Payment to");
        payeeLab.setFont(m_ParentHome.M_LabelFont);
        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        confForm.add(payeeLab, m_GBC);

        // show the pickup days remaining
        Date now = new Date();
        // TTL is compared with Date.getTime, so both are milliseconds; whole days are counted and
        // one added, so 36 hours left gives 129600000 / 86400000 = 1, shown as 2 days.
        long pickupusec = m_PaymentConf.getTTL() - now.getTime();
        long days = (pickupusec / 86400000L) + 1;
        String payeeVS = m_PaymentConf.getPayee();
        // Only the text before the first '@' is shown, so "payee@host" displays as "payee"; an ID
        // without '@' is shown whole.
        int atIdx = payeeVS.indexOf('@');
        if (atIdx != -1) {
            payeeVS = payeeVS.substring(0, atIdx);
        }
        String payeeDays = " :  " + payeeVS + "  (Pickup " + days + " days)";
        JLabel payee = new JLabel(payeeDays, SwingConstants.LEADING);
        payee.setFont(m_ParentHome.M_DataFont);
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        confForm.add(payee, m_GBC);
        confForm.add(Box.createVerticalStrut(5), m_GBC);

        // add the amount sent
        JLabel amtLab = new JLabel("Payment amount ");
        amtLab.setFont(m_ParentHome.M_LabelFont);
        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        confForm.add(amtLab, m_GBC);

        StringBuilder amtStr = new StringBuilder(32);
        // Uses the default locale's format with up to four decimals and no trailing zeros, so
        // 1234.56789 shows as 1,234.5679 with comma grouping and 12.5 as 12.5.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(0);
        df.setGroupingSize(3);
        double amt = m_PaymentConf.getQuantity();
        amtStr.append(" = " + df.format(amt) + " ");
        amtStr.append(m_PaymentConf.getDisplayUnits() + " ");
        JLabel amount = new JLabel(amtStr.toString());
        amount.setFont(m_ParentHome.M_DataFont);

        // convert this voucher amount to user's fiat currency
        String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
        // Prices are looked up by units derived from the asset and units, converted to the user's
        // preferred currency.
        String lookUnits = VPAssetConfig.getPriceLookupUnits(m_PaymentConf.getAsset(),
                m_PaymentConf.getUnits());
        AssetPriceCache apc = m_Plugin.getPricingModule();
        Double price = apc.getRelativePrice(lookUnits, prefCurrency);
        // With no price known, the rate is 1.0 and the label uses the display units, so the
        // bracket repeats the amount in the asset's own units rather than a currency.
        if (price == null) {
            price = new Double(1.0);
            prefCurrency = m_PaymentConf.getDisplayUnits();
        }
        // Currency is shown with exactly two decimals: 12.5 at a price of 0.8 gives "( 10.00 ...
        // )".
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        StringBuilder fiatAmt = new StringBuilder(32);
        fiatAmt.append("( ");
        fiatAmt.append(df.format(amt * price.doubleValue()));
        fiatAmt.append(" " + prefCurrency + " )");
        JLabel fiat = new JLabel(fiatAmt.toString());
        fiat.setFont(m_ParentHome.M_DataItalFont);
        JPanel amtPane = new JPanel(new GridLayout(1, 2));
        amtPane.setBorder(null);
        amtPane.add(amount);
        amtPane.add(fiat);
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        confForm.add(amtPane, m_GBC);
        confForm.add(Box.createVerticalStrut(15), m_GBC);

        // add the payment baggage that went with this payment
        JLabel msgLab = new JLabel("Message:");
        msgLab.setFont(m_ParentHome.M_LabelFont);
        confForm.add(msgLab, m_GBC);
        confForm.add(Box.createVerticalStrut(5), m_GBC);

        PaymentPane pp = m_TabManager.getPaymentPane();
        Hashtable<String, String> bagHash = pp.getPaymentBaggage();
        String bagXML = bagHash.get(m_PaymentConf.getPayee());
        if (bagXML != null && !bagXML.isEmpty()) {
            // parse this into an Element
            Element bagElt = EncodingUtils.buildElement(bagXML);
            if (bagElt == null) {
                Log.error("Stored payment baggage did not parse: " + bagXML);
            } else {
                // The count includes every child element, including the field_names and signature
                // entries skipped below.
                List bagElements = bagElt.elements();
                for (Iterator fldIt = bagElt.elementIterator(); fldIt.hasNext();) {
                    Element fldElt = (Element) fldIt.next();
                    String eltNm = fldElt.getName();
                    // skip fields that aren't actual baggage
                    if (eltNm.equalsIgnoreCase("field_names")) {
                        continue;
                    }
                    if (eltNm.equalsIgnoreCase("signature")) {
                        continue;
                    }
                    // strip the leading character of field names
                    if (!eltNm.equals("Message")) {
                        // Every field except "Message" loses its first character, so an element
                        // named "xColor" is labelled "Color".
                        eltNm = eltNm.substring(1);
                    }
                    String eltVal = fldElt.getTextTrim();
                    // unescape embedded ; gt/lt
                    eltVal = eltVal.replaceAll(";lt;", "<");
                    eltVal = eltVal.replaceAll(";gt;", ">");

                    // format the message as a left justified flow of text
                    if (bagElements.size() == 3 && eltNm.equals("Message")) {
                        JTextArea msg = new JTextArea(1, 40);
                        msg.setEditable(false);
                        msg.setLineWrap(true);
                        msg.setWrapStyleWord(true);
                        msg.setFont(m_ParentHome.M_DataFont);
                        msg.setBorder(null);
                        msg.setBackground(m_Plugin.m_LabelBackColor);
                        msg.setFocusable(false);
                        msg.setText(eltVal);
                        m_GBC.fill = GridBagConstraints.HORIZONTAL;
                        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
                        confForm.add(msg, m_GBC);
                    } else {
                        // add the label
                        JLabel bagLab = new JLabel(eltNm);
                        bagLab.setFont(m_ParentHome.M_LabelFont);
                        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
                        m_GBC.fill = GridBagConstraints.NONE;
                        confForm.add(bagLab, m_GBC);
                        // contruct the value text area
                        JTextArea bagValue = new JTextArea(1, 20);
                        bagValue.setEditable(false);
                        bagValue.setLineWrap(true);
                        bagValue.setWrapStyleWord(true);
                        bagValue.setBackground(m_Plugin.m_LabelBackColor);
                        bagValue.setFont(m_ParentHome.M_DataFont);
                        bagValue.setBorder(null);
                        bagValue.setFocusable(false);

                        // set the text to the parsed element
                        bagValue.setText(":  " + eltVal);
                        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
                        confForm.add(bagValue, m_GBC);
                    }
                }
            }
        }

        // do the voucher and change fields separately
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        m_GBC.fill = GridBagConstraints.NONE;
        confForm.add(Box.createVerticalStrut(50), m_GBC);

        // build up the payment and change voucher serial numbers
        JPanel sysPane = new JPanel(new GridBagLayout());
        sysPane.setBorder(null);

        // show the payee's serial number
        JLabel serialLab = new JLabel("Serial number of payee voucher:");
        serialLab.setFont(m_ParentHome.M_DetailFont);
        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        sysPane.add(serialLab, m_GBC);
        JLabel serialNum = new JLabel(m_PaymentConf.getVoucherSerial());
        serialNum.setFont(m_ParentHome.M_DetailFont);
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        sysPane.add(serialNum, m_GBC);
        sysPane.add(Box.createVerticalStrut(5), m_GBC);

        // add the expiration time/date
        JLabel expLab = new JLabel("Payment available for pickup until:  ");
        expLab.setFont(m_ParentHome.M_DetailFont);
        m_GBC.gridwidth = GridBagConstraints.RELATIVE;
        sysPane.add(expLab);
        // The expiry instant is the same millisecond TTL used for the day count above, formatted
        // in the default time zone with the locale's month abbreviation.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        String expStr = sdf.format(new Date(m_PaymentConf.getTTL()));
        JLabel expDate = new JLabel(expStr);
        expDate.setFont(m_ParentHome.M_DetailFont);
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        sysPane.add(expDate, m_GBC);
        sysPane.add(Box.createVerticalStrut(5), m_GBC);

        // add the change voucher serial and amount if present
        if (chnge != null) {
            // add the serial number label and value
            serialLab = new JLabel("Change voucher serial number:");
            serialLab.setFont(m_ParentHome.M_DetailFont);
            m_GBC.gridwidth = GridBagConstraints.RELATIVE;
            sysPane.add(serialLab, m_GBC);
            serialNum = new JLabel(chnge.getSerialNumber());
            serialNum.setFont(m_ParentHome.M_DetailFont);
            m_GBC.gridwidth = GridBagConstraints.REMAINDER;
            sysPane.add(serialNum, m_GBC);
            sysPane.add(Box.createVerticalStrut(5), m_GBC);

            // add the amount = label and value
            amtLab = new JLabel("Amount of your change:");
            amtLab.setFont(m_ParentHome.M_DetailFont);
            m_GBC.gridwidth = GridBagConstraints.RELATIVE;
            sysPane.add(amtLab, m_GBC);

            amtStr = new StringBuilder(64);
            // The shared formatter was switched to two fixed decimals for the currency amount, so
            // it is set back to four maximum and zero minimum before formatting the change
            // quantity.
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(0);
            amtStr.append(df.format(chnge.getQuantity()) + " ");
            amtStr.append(chnge.getUnits() + " of " + chnge.getAsset());
            amount = new JLabel(amtStr.toString());
            amount.setFont(m_ParentHome.M_DetailFont);
            m_GBC.gridwidth = GridBagConstraints.REMAINDER;
            sysPane.add(amount, m_GBC);
        }
        // These last anchor and weight settings stay on the shared m_GBC after this method
        // returns.
        m_GBC.anchor = GridBagConstraints.NORTH;
        m_GBC.weightx = 0.0;
        confForm.add(sysPane, m_GBC);

        confForm.add(Box.createVerticalGlue(), m_GBC);

        // The finished form replaces whatever the scrolling work area showed before.
        m_WorkArea.setViewportView(confForm);
    }

    /**
     * True makes prepDisplay build the review screen and wait for a click, and also stops
     * processPmtStoreReply from showing or deferring a completion notice; false gives the
     * automatic path.
     */
    public void setDisplayOverride(boolean override) {
        m_ShowDisplay = override;
    }

    /**
     * Affects only the automatic path; when the screen is shown the notice is skipped whatever
     * this flag holds.
     */
    public void setDeferPopup(boolean defer) {
        m_DeferPopup = defer;
    }
}
