/*
 * Runs the wallet's two-phase payment screen. In phase 1 the user enters a payee, an amount in a
 * chosen currency (converted live into voucher units), a pickup time in days, and either a message
 * or field/value pairs; a decoded website order can prefill and lock these. Continue checks that
 * input, fetches and caches the payee's public key, auto-selects vouchers and switches to phase 2.
 * In phase 2 Confirm signs the details, encrypts them, reserves tokens, builds a voucher request,
 * commits tokens and vouchers, and sends the request while blocking for a reply.
 * processPaymentReply then either releases or spends what was committed. prepDisplay rebuilds the
 * whole form after every phase change, driven by the shared fields m_Phase, m_Advanced and
 * m_SelectedSiteMsg.
 */
package org.alrinex.spark.ui.wallet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.VoucherRequest;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.WebMessage;
import org.alrinex.spark.XMLConfirmPayment;
import org.alrinex.spark.XMLReceipt;
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.ReceiptTableModel;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.VoucherTableModel;

/**
 * Provides the Payment panel for the wallet plugin, which is used to enter 
 * and initiate payments to other wallets.
 */
public final class PaymentPane extends WorkPane {
    
    /**
     * Number of field/value rows offered in manual advanced mode. When a website order is used,
     * prepDisplay replaces the row arrays with one row per order field.
     */
    private final int M_RegBagFields = 5;
    /**
     * Longest allowed baggage field name. Each name field's MessageDocumentListener enforces it,
     * and the expand toggle uses it to reset the character counter.
     */
    private final int M_MaxFieldLen = 14;
    /**
     * Longest allowed message or baggage value. It is enforced as the user types and checked again
     * by Continue before the value enters m_BagFields.
     */
    private final int M_MaxBagLen = 256;
    
    /**
     * Parses and formats every amount string on this pane, with up to four fraction digits and
     * grouping. parse() reads only a leading number and ignores the rest, so "12abc" gives 12
     * without a ParseException. The separators come from the default locale.
     */
    private final DecimalFormat M_AmtFormatter = new DecimalFormat("#,###,##0.0###");
    
    /**
     * 1 is the entry form and 2 is the confirmation summary. Continue, Back, Decode and
     * resetForNextPayment set it, and prepDisplay chooses its layout from it.
     */
    private int m_Phase;
    /**
     * When true, the form shows field/value rows instead of the single message box. A decoded
     * website order forces it on.
     */
    private boolean m_Advanced;
    
    /**
     * Website messages offered for decoding. The Decode action uses the selected index of
     * m_WebsiteMessages directly as an index into this list, so the combo must be built in the
     * list's order.
     */
    private ArrayList<WebMessage> m_SiteMessages;
    /**
     * The decoded order currently prefilling the form, or null when there is none.
     * resetForNextPayment purges it once it is decoded.
     */
    private WebMessage m_SelectedSiteMsg;
    private AbstractAction m_MenuAction;
    private AbstractAction m_AbortAction;
    private AbstractAction m_ContinueAction;
    private AbstractAction m_SubmitAction;
    private AbstractAction m_DecodeWebOrderAction;
    private AbstractAction m_ExpandAction;
    private AbstractAction m_BackAction;
    private AbstractAction m_SelectAction;
    
    /**
     * Amount in voucher units, written by updateGAUdisplay from the typed amount and currency.
     * Continue, phase 2 and voucherSelectChanged parse this label rather than the typed value.
     */
    private JLabel m_PaymentAmount;
    /**
     * Holds the payee text that Continue reads. It is filled from m_PrevPayeeSelect selections and
     * from website orders, and its document listener keeps m_HavePayee current.
     */
    private JTextField m_PaymentPayee;
    private JComboBox<String> m_PrevPayeeSelect;
    /**
     * Amount typed in the currency chosen in m_FiatSelection. PmtDocumentListener rejects
     * characters that would make it unparseable.
     */
    private JTextField m_ValueEntry;
    private JComboBox<String> m_FiatSelection;
    /**
     * Rows currently shown in advanced mode. They start as the regular five-row arrays and are
     * swapped for order-sized arrays when a website order is used.
     */
    private JTextField[] m_BaggageFields;
    private JTextField[] m_BaggageValues;
    /**
     * Keep the original five-row arrays so resetForNextPayment can restore them after a website
     * order has replaced m_BaggageFields and m_BaggageValues.
     */
    private JTextField[] m_RegBaggageFields;
    private JTextField[] m_RegBaggageValues;
    /**
     * Pickup period in whole days. The first entry, 7, is the default, and setSelectedSiteMsg
     * forces "1".
     */
    private JComboBox<String> m_TTLdays;
    private JComboBox<String> m_WebsiteMessages;
    private JTextField m_WebDecodeKey;
    /**
     * Holds text of the form "<total> [<units>]", optionally followed by a change note. Confirm
     * parses the part before '[' to recheck coverage, so the text layout set in
     * voucherSelectChanged must keep that shape.
     */
    private JLabel m_TotalVoucherValue;
    
    /**
     * Labels either side of m_PaymentAmount. prepDisplay replaces the suffix text and the tooltips
     * with the display units of the current voucher asset.
     */
    private final JLabel M_GAUpreface;
    private final JLabel M_GAUsuffix;
    private JTextArea m_MessageField;
    private JPanel m_MessagePane;
    private JCheckBox m_ExpandButton;

    private JButton m_BackButton;
    private JButton m_ContButton;
    private JButton m_AbortButton;
    private JButton m_SubmitButton;
    private JButton m_SelectButton;
    
    /**
     * Tokens reserved for the payment in flight. They are committed just before sending and are
     * spent on success or uncommitted on an error reply.
     */
    private ArrayList<XMLToken> m_PaymentTokens;
    /**
     * Baggage to send, keyed "B"+name in advanced mode or "Message" in simple mode. The TreeMap's
     * sorted key order fixes the order of field_names and of the signed baggage string.
     */
    private TreeMap<String, String> m_BagFields;
    /**
     * Pickup time in milliseconds, computed by Continue from m_TTLdays.
     */
    private long m_TTL;
    /**
     * Payment amount in voucher units, set by Continue. Confirm compares it against the selected
     * voucher total and uses it as the request's output value.
     */
    private double m_Amount;
    /**
     * Full payee id with the publisher suffix appended by Continue. m_VSKeyFetched records which
     * id the cached m_PayeeKey belongs to, so the key is fetched again only when the payee
     * changes.
     */
    private String m_PayeeVS;
    private String m_VSKeyFetched;
    private PublicKey m_PayeeKey;

    /**
     * Clear baggage XML per payee id, used to populate local receipts. A later payment to the same
     * payee replaces the earlier entry, and Abort empties the table.
     */
    private Hashtable<String, String> m_PaymentBaggage;

    private PmtDocumentListener m_PaymentListener;
    private PayeeDocumentListener m_PayeeListener;
    /**
     * True when the payee text is at least 7 characters long and contains '-'. prepDisplay and
     * updateGAUdisplay use it to enable Continue.
     */
    private boolean m_HavePayee;
    private MessageDocumentListener m_MessageListener;
    private JLabel m_CharCount;
    /**
     * Set while a queued text rewrite is pending. While it is set, the amount listener ignores
     * events and queueTextMod drops new requests.
     */
    private boolean m_DoingUndo;
    /**
     * Set after an indeterminate error reply (500, 503, 504). The next Confirm then asks the tab
     * manager to requery tokens once before reserving any.
     */
    private boolean m_NeedTokenSync;
    /**
     * The manual voucher-selection window; at most one is open at a time. It is null when closed,
     * which lets Select Manually open it again.
     */
    private JFrame m_VoucherPopup;
    /**
     * Asset of the first voucher of the selected issuer. It decides the display units and the
     * price lookup units used in conversions.
     */
    private String m_VoucherAssetType;
    /**
     * True when setSelectedSiteMsg picked an order to fund. It changes labels and tooltips, locks
     * the issuer selector, and is cleared by resetForNextPayment.
     */
    private boolean m_InternalTabPmt;
    private XMLConfirmPayment m_LatestConfirmation;
    
    /**
     * Inner class used to handle textfield modification events on 
     * the payment amount field.
     */
    final class PmtDocumentListener implements DocumentListener {
    
        /**
         * Checks each insertion into the amount field. A rejected character is removed by queueing
         * a rewrite instead of editing the document here, because Swing refuses document changes
         * made from inside a document notification.
         */
        @Override
        public void insertUpdate(DocumentEvent de) {
            
            // Events caused by a queued rewrite arrive while this flag is still set, so they are
            // ignored here and not checked again.
            if (m_DoingUndo) return;
            
            Document doc = de.getDocument();
            
            // quick kludge to handle first digit entered typed as a period
            String curTxt = "";
            int curLen = doc.getLength();
            
            // A lone "." or "," typed first becomes "0." or "0,". The queued rewrite places the
            // caret after it, so typing "." then "5" yields "0.5".
            if (curLen == 1) {
                try {
                    curTxt = doc.getText(0, 1);
                } catch(BadLocationException ble) {
                    Log.error("Bad insert doc location", ble);
                }
                if (curTxt.equals(".")) {
                    queueTextMod(m_ValueEntry, "0.");
                    return;
                } else if (curTxt.equals(",")) {
                    queueTextMod(m_ValueEntry, "0,");
                    return;
                }
            }
            
            // Only the character at the insertion offset is tested and removed. For a
            // multi-character paste, the remaining characters are left to parseValue.
            int changeAt = de.getOffset();            
            
            try {
                curTxt = doc.getText(0, doc.getLength());
            } catch(BadLocationException ble) {
                Log.error("Cannot undo bad value edit", ble);
                return;
            }
            
            // Example: with "12" in the field, typing 'x' at offset 2 gives "12x", and the queued
            // rewrite restores "12". Digits and both separator characters pass on to parseValue.
            char chg = curTxt.charAt(changeAt);
            if (!Character.isDigit(chg) && (chg != '.') && (chg != ',')) {
                // undo this character addition
                String modTxt = curTxt.substring(0, changeAt) + 
                        curTxt.substring(changeAt+1);
                queueTextMod(m_ValueEntry, modTxt);
            } else {
                // Because parse() accepts a leading number, text such as "1.2.3" still passes.
                // Only text with no leading number, or a negative value, is rolled back.
                if (parseValue()) {
                    updateGAUdisplay(true);  
                } else {
                    // undo this character addition
                    String modTxt = curTxt.substring(0, changeAt) + 
                            curTxt.substring(changeAt+1);
                    queueTextMod(m_ValueEntry, modTxt);
                }
            }
        }
        
        /**
         * Deletions are never undone; they only refresh the converted amount. If a deletion leaves
         * just a separator, the field is rewritten to "0." or "0,".
         */
        @Override
        public void removeUpdate(DocumentEvent de) {
            if (m_DoingUndo) return;
            
            Document doc = de.getDocument();
            
            // quick kludge to handle first digit entered typed as a period
            int curLen = doc.getLength();
            if (curLen == 1) {
                String curTxt = "";
                try {
                    curTxt = doc.getText(0, 1);
                } catch(BadLocationException ble) {
                    Log.error("Bad remove doc location", ble);
                }
                if (curTxt.equals(".")) {
                    queueTextMod(m_ValueEntry, "0.");
                    return;
                } else if (curTxt.equals(",")) {
                    queueTextMod(m_ValueEntry, "0,");
                    return;
                }
            }
            
            if (parseValue()) {
                updateGAUdisplay(true);
            }
        }
        
        @Override
        public void changedUpdate(DocumentEvent de) {
            Log.debug("Got unexpected changedUpdate event from JTextField");
        }        
        
        /**
         * Returns true for empty text and the zero spellings without parsing. Otherwise it
         * requires a leading number that is not negative. Zero is let through here;
         * updateGAUdisplay's minimum check keeps Continue disabled for it.
         */
        private boolean parseValue() {
            String enteredVal = m_ValueEntry.getText();
            if (enteredVal.isEmpty() || enteredVal.equals("0.00") ||
                enteredVal.equals("0") || enteredVal.equals("0,00")) 
            {
                return true;
            }
            
            double value=0;
            try {
                Number val = M_AmtFormatter.parse(enteredVal);
                value = val.doubleValue();
            } catch (ParseException pe) {
                return false;
            }
            
            if (value < 0) return false;
            
            return true;
        }
    }
    
    /**
     * Inner class used to provide a standard handler for 
     * textfield modification events on the pay-to field.
     */
    final class PayeeDocumentListener implements DocumentListener {

        /**
         * Recomputes m_HavePayee from the whole text, so "ab-1234" counts as a payee and "abc1234"
         * does not. It then refreshes only the Continue button, because the amount has not
         * changed.
         */
        @Override
        public void insertUpdate(DocumentEvent de) {
            Document doc = de.getDocument();
            int curLen = doc.getLength();
            String curTxt = null;
            try {
                curTxt = doc.getText(0, curLen);
            } catch(BadLocationException ble) {
                return;
            }
            m_HavePayee =  (curLen >= 7) && (curTxt.indexOf('-') != -1);
            updateGAUdisplay(false);
        }

        @Override
        public void removeUpdate(DocumentEvent de) {
            Document doc = de.getDocument();
            int curLen = doc.getLength();
            String curTxt = null;
            try {
                curTxt = doc.getText(0, curLen);
            } catch(BadLocationException ble) {
                return;
            }
            m_HavePayee =  (curLen >= 7) && (curTxt.indexOf('-') != -1);
            updateGAUdisplay(false);
        }

        @Override
        public void changedUpdate(DocumentEvent de) {
            Log.debug("Got unexpected changedUpdate event from JTextField");
        }    
    }
    
    /**
     * Tracks one text component's length against its limit and truncates any overflow. Every
     * instance writes into the single shared m_CharCount label, so the counter shows whichever
     * component was edited last.
     */
    final class MessageDocumentListener implements DocumentListener {
    
        JTextComponent m_TextComp;
        int m_MaxLen;
        
        public MessageDocumentListener(JTextComponent txtComp, int maxLen) {
            super();
            m_TextComp = txtComp;
            m_MaxLen = maxLen;
        }
        
        @Override
        public void insertUpdate(DocumentEvent de) {
            Document doc = de.getDocument();
            // Example: a name field limited to 14 that receives 16 characters shows -2, then the
            // queued rewrite keeps the first 14 and the counter returns to 0.
            int remaining = m_MaxLen - doc.getLength();
            Integer rem = new Integer(remaining);
            m_CharCount.setText(rem.toString());

            if (remaining < 0) {
                // message is too long, throw away excess chars
                String maxText="";
                try {
                    maxText = doc.getText(0, m_MaxLen);
                } catch (BadLocationException ble) {
                    Log.error("Error stripping excess text from message box", ble);
                    return;
                }
                // The rewrite goes through queueTextMod, which drops the request if another
                // rewrite is still pending.
                queueTextMod(m_TextComp, maxText);
            }
        }

        @Override
        public void removeUpdate(DocumentEvent de) {
            Document doc = de.getDocument();
            // Deletions only update the counter; nothing can exceed the limit by shrinking.
            int remaining = m_MaxLen - doc.getLength();
            Integer rem = new Integer(remaining);
            m_CharCount.setText(rem.toString());            
        }

        @Override
        public void changedUpdate(DocumentEvent de) {
            Log.debug("Got unexpected changedUpdate event from JTextArea");
        } 
    }
    
    /**
     * Runnable class used to perform asynchronous modifications
     * on a JTextComponent contents.
     */
    class TextComponentMod implements Runnable {
        
        /**
         * Component and text to install when the event thread runs this. The text is copied when
         * the object is constructed.
         */
        JTextComponent m_ModComponent;
        String m_NewContents;
        
        public TextComponentMod(JTextComponent txtComp, String newText) {
            m_ModComponent = txtComp;
            m_NewContents = new String(newText);
        }
        
        @Override
        public void run() {
            try {
                // Pauses 25 ms on the event thread before replacing the text. An interruption only
                // shortens the pause.
                Thread.sleep(25);
            } catch(InterruptedException ie) {
                // not a problem
            }
            // setText fires removal and insertion events while m_DoingUndo is still true, so the
            // amount listener skips them. The flag is cleared only after the new text is in place.
            m_ModComponent.setText(m_NewContents);
            m_DoingUndo = false;
            // Puts the caret at the end so typing continues after the corrected text.
            m_ModComponent.setCaretPosition(m_NewContents.length());
            // The amount listener ignored the rewrite's own events, so the conversion is refreshed
            // here, once, for the amount field.
            if (m_ModComponent == m_ValueEntry) {
                updateGAUdisplay(true);
            }
        }
    }

    /**
     * A private WindowAdapter class used to close the popup window for displaying
     * the Voucher table, and for deregistering it from the plugin's window list.
     */
    private class PopupCloser extends WindowAdapter {
        /**
         * A close from the window controls deregisters the popup and clears m_VoucherPopup so
         * Select Manually can open a new one. The frame disposes itself through DISPOSE_ON_CLOSE.
         */
        @Override
        public void windowClosing(WindowEvent we) {
            JFrame popup = (JFrame) we.getWindow();
            m_Plugin.deregisterPopup(popup);
            m_VoucherPopup = null;
        }
    }
    
    /**
     * Creates a new instance of PaymentPane.
     * 
     * @param plugin A reference to the WalletClient object which created this panel.
     */
    public PaymentPane(WalletClient plugin, HomePane home, WTabManager mgr) 
    {
        super(plugin, home, mgr);

        // An empty m_VSKeyFetched never matches a built payee id, which always carries the
        // publisher suffix. The first Continue therefore always fetches the payee key.
        m_VSKeyFetched = "";
        m_PayeeVS = "";

        m_Phase = 1;
        
        m_PaymentTokens = new ArrayList<XMLToken>();
        
        m_BagFields = new TreeMap<String, String>();
        
        m_PaymentBaggage = new Hashtable<String, String>();
        
        m_VoucherAssetType = "";
        
        // The website message list is obtained once, here; later decoding and Abort work on this
        // reference.
        m_SiteMessages = m_Plugin.getWebListener().getWebsiteMessages();
        
        // Fixed label text. Confirm computes the actual cost, which is 5 tokens for a validate and
        // 13 for a split or merge.
        m_TokenCost.setText("Payment uses 13 tokens");
        
        // Abort clears the form and the stored baggage, and drops the oldest website message when
        // no order is selected. It also closes any voucher popup and returns to the main menu.
        m_AbortAction = new AbstractAction("Abort Payment") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                resetForNextPayment();
                m_PaymentBaggage.clear();
                
                if (m_SelectedSiteMsg == null) {
                    if (!m_SiteMessages.isEmpty()) {
                        // if no message selected, expunge oldest one
                        m_SiteMessages.remove(0);
                    }
                }
                
                if (m_VoucherPopup != null) {
                    m_Plugin.deregisterPopup(m_VoucherPopup);
                    m_VoucherPopup.dispose();
                    m_VoucherPopup = null;
                }
                // A transition is first queued and then performed; the tab manager needs both
                // calls.
                m_TabManager.queueTransition(new Integer(WTabManager.M_GO_MAIN_MENU));
                m_TabManager.makeTransition();
            }
        };
        m_AbortButton = new JButton(m_AbortAction);
        m_AbortButton.setToolTipText("Click here to abort making payment");
        m_AbortButton.setFont(m_Plugin.M_ButtonFont);
        m_AbortButton.setFocusable(false);
        
        setContinueAction();
        m_ContButton = new JButton(m_ContinueAction);
        m_ContButton.setFont(m_Plugin.M_ButtonFont);
        m_ContButton.setEnabled(false);
        // Default-capable so prepDisplay can make Continue, or later Confirm, the root pane's
        // default button for the Enter key.
        m_ContButton.setDefaultCapable(true);
        
        setSubmitAction();
        m_SubmitButton = new JButton(m_SubmitAction);
        m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
        m_SubmitButton.setEnabled(false);
        m_SubmitButton.setDefaultCapable(true);
        
        setSelectAction();
        m_SelectButton = new JButton(m_SelectAction);
        m_SelectButton.setFont(m_Plugin.M_ButtonFont);
        m_SelectButton.setEnabled(false);
        m_SelectButton.setToolTipText("<html>Click here to override<br/>automatic voucher selection</html>");
        m_VoucherPopup = null;
        
        setWebOrderAction();
                
        // Toggles between the message box and field/value rows. The counter is reset to the room
        // left in the first name field or in the message, for example 251 for a 5-character
        // message, and the message pane is rebuilt.
        m_ExpandAction = new AbstractAction("Advanced message fields") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                m_Advanced = !m_Advanced;
                int len=0;
                if (m_Advanced) {
                    len = M_MaxFieldLen - m_BaggageFields[0].getText().length();
                } else {
                    len = M_MaxBagLen - m_MessageField.getText().length();
                }
                Integer leng = new Integer(len);
                m_CharCount.setText(leng.toString());
                buildMessagePane();
                m_MessagePane.revalidate();
            }
        };
        m_ExpandButton = new JCheckBox(m_ExpandAction);
        m_ExpandButton.setToolTipText("Click here to toggle advanced field mode");
        m_ExpandButton.setHorizontalTextPosition(SwingConstants.LEADING);
        m_ExpandButton.setHorizontalAlignment(SwingConstants.TRAILING);
        m_ExpandButton.setFocusable(false);
        
        // Returns to phase 1 keeping everything entered. The issuer selector is re-enabled except
        // when funding an internal order.
        m_BackAction = new AbstractAction("Back") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                m_Phase = 1;
                if (!m_InternalTabPmt) {
                    m_IssuerSel.setEnabled(true);
                }
                // The rebuilt payee combo also inserts the current payee at index 0, so the
                // previous entry reappears selected.
                m_PrevPayeeSelect.setSelectedItem(m_PaymentPayee.getText());
                prepDisplay();
            }
        };   
        m_BackButton = new JButton(m_BackAction);
        m_BackButton.setFont(m_Plugin.M_ButtonFont);
        m_BackButton.setToolTipText("Return to the previous screen");
        m_BackButton.setFocusable(false);
        
        m_TotalVoucherValue = new JLabel();
        m_TotalVoucherValue.setBorder(m_InsetBorder);
        m_TotalVoucherValue.setFont(m_ParentHome.M_LabelFont);
        m_TotalVoucherValue.setOpaque(true);
        
        m_PayeeListener = new PayeeDocumentListener();
        m_PaymentPayee = new JTextField(25);
        // Drag-and-drop is turned off, so text reaches these fields only by typing or pasting,
        // which the document listeners check.
        m_PaymentPayee.setDropTarget(null);
        m_PaymentPayee.getDocument().addDocumentListener(m_PayeeListener);
        
        m_PaymentListener = new PmtDocumentListener();
        m_ValueEntry = new JTextField(12);
        m_ValueEntry.setDropTarget(null);
        m_ValueEntry.setHorizontalAlignment(SwingConstants.RIGHT);
        // The initial "0" is set before the listener is attached, so it is not validated and no
        // conversion runs for it.
        m_ValueEntry.setText("0");
        m_ValueEntry.setToolTipText("Enter a positive decimal number");
        m_ValueEntry.getDocument().addDocumentListener(m_PaymentListener);
        // Pressing Enter in this field reaches actionPerformed's JTextField branch, which moves
        // focus to the next component.
        m_ValueEntry.addActionListener(this);
        
        Font gauFont = new Font("SansSerif", Font.BOLD, 12);
        M_GAUpreface = new JLabel(" = ");
        M_GAUpreface.setFont(gauFont);
        M_GAUpreface.setHorizontalAlignment(SwingConstants.TRAILING);
        M_GAUpreface.setToolTipText("payment equivalent amount in grams of gold");
        M_GAUsuffix = new JLabel(" GAU (grams of gold)");
        M_GAUsuffix.setFont(gauFont);
        M_GAUsuffix.setToolTipText("payment weight in GAU");
        M_GAUsuffix.setHorizontalAlignment(SwingConstants.TRAILING);
        
        m_PaymentAmount = new JLabel();
        m_PaymentAmount.setPreferredSize(new Dimension(100, 25));
        m_PaymentAmount.setToolTipText("payment amount in asset units");
        m_PaymentAmount.setFont(gauFont);
        m_PaymentAmount.setHorizontalAlignment(SwingConstants.TRAILING);
        
        String[] ttlVals = { "7", "6", "5", "4", "3", "2", "1" };
        m_TTLdays = new JComboBox<String>(ttlVals);
        m_TTLdays.setToolTipText("Select number of days from list");
        m_TTLdays.setPreferredSize(new Dimension(50, 25));

        m_MessageField = new JTextArea(3, 36);
        m_MessageField.setToolTipText("Enter any message to the payee here");
        m_MessageField.setBorder(m_InsetBorder);
        m_MessageField.setLineWrap(true);
        m_MessageField.setWrapStyleWord(true);
        // The message box is limited to M_MaxBagLen characters and shares the m_CharCount label
        // with every baggage row.
        m_MessageListener = new MessageDocumentListener(m_MessageField, M_MaxBagLen);
        m_MessageField.getDocument().addDocumentListener(m_MessageListener);
        
        m_MessagePane = new JPanel(new GridBagLayout());
        m_MessagePane.setBorder(null);
        
        // Builds the regular rows. Each name field is limited to M_MaxFieldLen and each value to
        // M_MaxBagLen through its own listener, and Enter in any of them moves focus onward.
        m_BaggageFields = new JTextField[M_RegBagFields];
        m_BaggageValues = new JTextField[M_RegBagFields];
        for (int i=0; i < M_RegBagFields; i++) {
            m_BaggageFields[i] = new JTextField(10);
            m_BaggageFields[i].setDropTarget(null);
            m_BaggageFields[i].setToolTipText("<html>enter a field name here<br/>"
                    + "(max " + M_MaxFieldLen + " chars)</html>");
            MessageDocumentListener listen = new MessageDocumentListener(m_BaggageFields[i], M_MaxFieldLen);
            m_BaggageFields[i].getDocument().addDocumentListener(listen);
            m_BaggageFields[i].addActionListener(this);
            m_BaggageValues[i] = new JTextField(25);
            m_BaggageValues[i].setDropTarget(null);
            m_BaggageValues[i].setToolTipText("<html>enter the corresponding value here<br/>"
                    + "(max " + M_MaxBagLen + " chars)</html>");
            listen = new MessageDocumentListener(m_BaggageValues[i], M_MaxBagLen);
            m_BaggageValues[i].getDocument().addDocumentListener(listen);
            m_BaggageValues[i].addActionListener(this);
        }
        
        // These are aliases, not copies. They keep a handle on the five-row arrays that
        // resetForNextPayment restores.
        m_RegBaggageFields = m_BaggageFields;
        m_RegBaggageValues = m_BaggageValues;
        
        // The counter starts at the full message allowance, matching the empty simple-mode message
        // box.
        Integer ilen = new Integer(M_MaxBagLen);
        m_CharCount = new JLabel(ilen.toString());
        m_CharCount.setHorizontalAlignment(SwingConstants.CENTER);
        m_CharCount.setFont(m_ParentHome.M_DataFont);
        m_CharCount.setToolTipText("The number of field characters remaining");
    } 
    
    /**
     * Continue turns phase-1 input into the fields Confirm relies on: m_PayeeVS, m_PayeeKey,
     * m_Amount, m_TTL and m_BagFields. It then auto-selects vouchers and moves to phase 2. Any
     * failed check shows an error and stays in phase 1.
     */
    private void setContinueAction() {
        m_ContinueAction = new AbstractAction("Continue Payment") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                final String genericErr = "cannot process payment";
                // first step is to handle gathered information
                
                // make sure VS is cool and fetch corresponding pubkey if have not already done so
                String payeeVS = m_PaymentPayee.getText().toLowerCase();
                // The payee was lower-cased above, so later comparisons with m_VSKeyFetched are
                // case-insensitive in effect.
                if (payeeVS.isEmpty()) {
                    showError(genericErr, "no payee wallet specified", "enter your desired payee");
                    return;
                }
                
                VsSecrets sekrits = m_Plugin.getLoginSecrets();
                String vp = sekrits.getPublisher();
                int atIdx = vp.lastIndexOf('@');
                vp = vp.substring(atIdx);
                if (payeeVS.endsWith(vp)) {
                    int vpIdx = payeeVS.indexOf(vp);
                    payeeVS = payeeVS.substring(0, vpIdx);
                }
                // Normalizes the payee to a name plus the publisher suffix taken from the last
                // '@'. With suffix "@host", both "ab-123" and "ab-123@host" become "ab-123@host".
                m_PayeeVS = payeeVS.concat(vp);
                
                // fetch pubkey and cache
                if (!m_VSKeyFetched.equals(m_PayeeVS) || (m_PayeeKey == null)) {
                    // The key is fetched only when the payee id differs from the cached one or no
                    // key is held. A null result leaves m_VSKeyFetched unchanged, so the next
                    // attempt fetches again.
                    m_PayeeKey = m_Plugin.getPKSListener().obtainVSpubkey(m_PayeeVS);
                    if (m_PayeeKey == null) {
                        showError(genericErr, 
                                "could not obtain payee wallet's public key", 
                                "check validity of payee, or try again later");
                        return;
                    }
                    m_VSKeyFetched = new String(m_PayeeVS);
                }
                
                String amtStr = m_PaymentAmount.getText();
                if (amtStr.isEmpty()) {
                    showError(genericErr, "no payment amount entered", "enter payment amount");
                    return;
                }
                Number amount=null;
                try {
                    amount = M_AmtFormatter.parse(amtStr);
                } catch (ParseException pe) {
                    Log.error("Error formatting payment amount", pe);
                    showError(genericErr, "improper amount entered", "enter positive decimal payment amount");
                    return;
                }
                // Zero passes the typing checks but is refused here, so m_Amount is positive
                // whenever phase 2 is reached.
                if (amount.doubleValue() <= 0) {                  
                    showError(genericErr, "illegal amount entered", "enter positive decimal payment amount");
                    return;
                }
                m_Amount = amount.doubleValue();
                
                String selStr = (String) m_TTLdays.getSelectedItem();
                // Days are converted to milliseconds: 24*60*60*1000 is 86,400,000 and fits in an
                // int before the cast. "3" gives 259,200,000.
                Integer days = Integer.parseInt(selStr.trim());
                m_TTL = days.longValue() * (long) (24*60*60*1000);
                
                // process gathered baggage info
                m_BagFields.clear();
                // Advanced mode keeps only [a-zA-Z0-9_] in each name and adds "B", so "order id"
                // becomes "Borderid". Empty names are skipped. Two names that filter to the same
                // key collapse, and the later row's value wins.
                if (m_Advanced) {
                    for (int i=0; i < m_BaggageFields.length; i++) {
                        String field = m_BaggageFields[i].getText();
                        if (field.isEmpty()) continue;
                        // filter out any non-alphanumeric chars
                        String alteredFld = field.replaceAll("[^a-zA-Z0-9_]", "");
                        if (alteredFld.isEmpty()) {
                            // The advice differs because website-order names are not editable by
                            // the user.
                            if (m_SelectedSiteMsg != null) {
                                showError(genericErr, "improper baggage field name: " + field,
                                        "notify vendor website administrator");
                            } else {
                                showError(genericErr, "improper baggage field name: " + field,
                                        "please enter only alphanumeric characters");
                            }

                            return;
                        }
                        String fieldName = "B" + alteredFld;
                        String fldVal = m_BaggageValues[i].getText();
                        if (fldVal.length() > M_MaxBagLen) {
                            showError(genericErr, field + " value is too long", 
                                    "enter a value of " + M_MaxBagLen + " chars or less");
                            return;
                        }
                        // Once a name is present its value is required; an empty value aborts
                        // Continue.
                        if (fldVal.isEmpty()) {
                            showError(genericErr, "no value entered for " + field, 
                                    "enter a value for this baggage field");
                            return;
                        }
                        // Newlines are flattened to spaces so each value stays on one line in the
                        // payload and in the summary labels.
                        String val = fldVal.replace('\n', ' ');
                        m_BagFields.put(fieldName, val);
                    }
                } else {
                    // Simple mode sends the message under the single key "Message", and only when
                    // it is non-empty.
                    String msgTxt = m_MessageField.getText();
                    if (!msgTxt.isEmpty()) {
                        if (msgTxt.length() > M_MaxBagLen) {
                            showError(genericErr, "message text is too long",
                                    "enter a message of " + M_MaxBagLen + " chars or less");
                            return;
                        }
                        String val = msgTxt.replace('\n', ' ');
                        m_BagFields.put("Message", val);
                    }
                }
                
                // time to do autoselection
                VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                // voucherSelectChanged updates the summary only while the model is in mode 1, as
                // set here.
                vtm.setSelectMode(1);
                // A null result means the wallet cannot cover m_Amount. Otherwise the returned
                // vouchers become the model's selection.
                ArrayList<XMLVoucher> selVouchers = vtm.autoSelectVouchers(m_Amount);
                
                if (selVouchers == null) {
                    showError(genericErr, "your wallet contains insufficient voucher value",
                            "please reduce the amount of your payment");
                    return;
                }
                vtm.selectVouchers(selVouchers);
                
                // we're ready to go into payment mode
                m_Phase = 2;
                // Phase 2 is drawn by prepDisplay, which also refreshes the voucher total and the
                // state of Confirm.
                prepDisplay();
            } 
        };
    }

    /**
     * Confirm rechecks that the selected total covers m_Amount, chooses a spend type and token
     * cost, and reserves tokens. It signs baggage for the payee and payment details for the VP,
     * builds and encrypts a voucher request, commits tokens and vouchers, then sends.
     */
    private void setSubmitAction() {
        // this action SPENDs the payment
        m_SubmitAction = new AbstractAction("Confirm Payment") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                final String genErr = "cannot perform payment";
                
                // Takes the number before '[', so "12.5000 [u] (includes change)" gives 12.5. A
                // ParseException only logs and leaves the screen as it is.
                String vVal = m_TotalVoucherValue.getText();
                int unitsIdx = vVal.indexOf('[');
                Double vouchTotal = null;
                try {
                    Number amt = M_AmtFormatter.parse(vVal.substring(0, unitsIdx));
                    vouchTotal = new Double(amt.doubleValue());
                } catch (ParseException pe) {
                    Log.error("Error parsing value amount", pe);
                    return;
                }
                
                if (vouchTotal < m_Amount) {
                    showError(genErr, "insufficient voucher value selected", 
                            "please select more voucher value");
                    return;
                }
                
                VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
                
                // determine spend type and token cost
                String spendTyp = null;
                int tokCost = 1;
                // An exact amount from one voucher is a "validate" costing 5 tokens. Otherwise one
                // voucher is a "split" and several are a "merge", each costing 13. Example: paying
                // 10 from a single 15 is a split, and from 6 plus 4 is a merge.
                if (m_Amount == vouchTotal) {
                    if (selVouchers.size() == 1) {
                        spendTyp = "validate";
                        tokCost += 4;
                    } else {
                        spendTyp = "merge";
                        tokCost += 12;
                    }
                } else {
                    // split or merge req
                    if (selVouchers.size() == 1) {
                        spendTyp = "split";
                        tokCost += 12;
                    } else {
                        spendTyp = "merge";
                        tokCost += 12;
                    }
                }
                
                // After an indeterminate failure the token list is requeried once before tokens
                // are reserved again.
                if (m_NeedTokenSync) {
                    m_TabManager.queryTokens(null, true);
                    m_NeedTokenSync = false;
                }
                
                TokenTableModel ttm = m_ParentHome.getTokenModel();
                // Null means not enough tokens for the selected issuer. The pane registers itself
                // as waiting on tokens and switches to the purchase screen, leaving the payment
                // uncommitted.
                m_PaymentTokens = ttm.getAvailableTokens(tokCost, vtm.getSelectedIssuer());
                if (m_PaymentTokens == null) {
                    // need to reget tokens
                    ttm.spendTokens(null);
                    m_TabManager.setPendingTokens(m_TabManager.getPaymentPane());
                    m_TabManager.queueTransition(new Integer(WTabManager.M_PURCHASE_TOKENS));
                    m_TabManager.makeTransition();
                    return;                 
                }
                
                VsSecrets secrets = m_Plugin.getLoginSecrets();
                Signature dSig = null;
                byte[] sig=null;
                
                boolean ok = false;
                try {
                    // A single SHA1withRSA signer keyed with the login private key is used twice.
                    // sign() resets it to the just-initialized state, so the baggage signature
                    // does not mix into the details signature.
                    dSig = Signature.getInstance("SHA1withRSA");
                    dSig.initSign(secrets.getPrivKey());
                    ok = true;
                } catch(NoSuchAlgorithmException nsae) {
                    Log.error("No such signature algorithm", nsae);
                } catch(InvalidKeyException ike) {
                    Log.error("Invalid privkey for details signature", ike);
                }
                
                if (!ok) {
                    showError(genErr, "internal error signing with private key");
                    return;
                }
                
                // The details are signed in this order: payer, payee, ttl, baggage. The signature
                // element is appended afterwards, so it covers exactly those elements.
                StringBuilder payDets = new StringBuilder(2048); 
                payDets.append("<payer_VS>" + secrets.getVSnumber());
                payDets.append("</payer_VS>");
                payDets.append("<payee_VS>" + m_PayeeVS + "</payee_VS>");
                payDets.append("<ttl>" + m_TTL + "</ttl>");
                // setup baggage fields if any
                if (m_BagFields.isEmpty()) {
                    // An empty baggage element is still included, so the details always carry the
                    // same set of elements.
                    payDets.append("<baggage_fields></baggage_fields>");
                } else {
                    StringBuilder baggage = new StringBuilder(1024);
                    // Names are joined with ':' in the TreeMap's sorted order, for example
                    // "BColor:BSize", and the value elements follow in that same order.
                    baggage.append("<field_names>");
                    boolean firstFld = true;
                    for (String field : m_BagFields.keySet()) {
                        if (!firstFld) baggage.append(":");
                        baggage.append(field);
                        firstFld = false;
                    }
                    baggage.append("</field_names>");
                    for (String field : m_BagFields.keySet()) {
                        String fldVal = m_BagFields.get(field);
                        
                        // PREVENT PAYLOAD CORRUPTION BY REMOVING UNACCEPTABLE CHARACTERS
                        fldVal = fldVal.replace('\n', ' ');
                        // Angle brackets become ";lt;" and ";gt;", so "a<b>" becomes "a;lt;b;gt;"
                        // and a value cannot open or close an element. Names need no such step
                        // because Continue already filtered them.
                        fldVal = fldVal.replaceAll("<", ";lt;");
                        fldVal = fldVal.replaceAll(">", ";gt;"); // hack to prevent XML "injection"
                        
                        baggage.append("<" + field + ">");
                        baggage.append(fldVal);
                        baggage.append("</" + field + ">");
                    }
                    String signedBaggage = baggage.toString();
                    
                    try {
                        // The baggage signature covers the names list and the value elements, not
                        // the signature element added next.
                        dSig.update(signedBaggage.getBytes());
                        sig = dSig.sign();
                    } catch(SignatureException se) {
                        Log.error("Unable to create baggage fields signature", se);
                        showError(genErr, "error signing baggage field details");
                        return;
                    }
                    
                    // build signed string                    
                    baggage.append("<signature>");
                    // The signature is Base64-encoded; the false argument is passed to Smack's
                    // encodeBase64.
                    baggage.append(StringUtils.encodeBase64(sig, false));
                    baggage.append("</signature>");
                    
                    // now encrypt
                    String encBaggage = EncodingUtils.makeBase64PubkeyEncStr(baggage.toString(), m_PayeeKey);
                    // The signed baggage is encrypted with the payee key cached by Continue. A
                    // null or empty result stops the payment before anything is committed.
                    if ((encBaggage == null)||encBaggage.isEmpty()) {
                        Log.error("could not encrypt baggage fields for payee " + m_PayeeVS);
                        showError(genErr, "unable to encrypt baggage fields to payee");
                        return;
                    }
                    payDets.append("<baggage_fields>" + encBaggage);
                    payDets.append("</baggage_fields>");
                    
                    // save baggage for populating receipts on this end
                    String clearBaggage = "<baggage_fields>" + baggage.toString() + "</baggage_fields>";
                    // The unencrypted copy is stored per payee for local receipts and replaces any
                    // earlier entry for the same payee.
                    m_PaymentBaggage.put(m_PayeeVS, clearBaggage);
                }
                
                // The details signature covers the encrypted baggage when there is any, or the
                // empty element otherwise.
                String signedDets = payDets.toString();
                ok = false;               
                try {
                    dSig.update(signedDets.getBytes());
                    sig = dSig.sign(); 
                    ok = true;
                } catch(SignatureException se) {
                    Log.error("Unable to create payment details signature", se);
                }
                if (!ok) {
                    showError(genErr, "error signing payment details");
                    return;
                }
                
                payDets.append("<signature>");
                payDets.append(StringUtils.encodeBase64(sig, false));
                payDets.append("</signature>");
                // The signed details are wrapped in payDetails and encrypted with the VP key,
                // which is separate from the payee key used for the baggage.
                String payDetails = "<payDetails>" + payDets.toString() + "</payDetails>";
                String encPay = org.alrinex.spark.EncodingUtils.
                        makeBase64PubkeyEncStr(payDetails, secrets.getVPKey());
                if ((encPay == null)||encPay.isEmpty()) {
                    showError(genErr, "error encrypting payment details for VP");
                    return;
                }
                
                // The request carries the spend type, the signer id and the voucher folder
                // credentials from the login secrets.
                VoucherRequest vReq = new VoucherRequest();
                vReq.setAction(spendTyp);
                vReq.setSigningVS(secrets.getVSnumber());
                
                vReq.setFolderHash(new String(secrets.getVoucherIndex()));
                vReq.setFolderCap(secrets.getVouchRWCap());
                Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();
                HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();
                String units = "";
                for (XMLVoucher voucher : selVouchers) {
                    // Each selected voucher is keyed by the storage file name held in the model's
                    // voucher list.
                    String storeFile = vouchers.get(voucher);
                    inpVouchers.put(storeFile, voucher);
                    if (units.isEmpty()) {
                        units = voucher.getUnits();
                    }
                }
                // A single output of m_Amount, in the units of the first selected voucher.
                vReq.addOutputValue(m_Amount, units);
                vReq.setInitialized();
                
                // The request is signed with the private key first and then encrypted with the VP
                // key. Either failure stops the payment before tokens or vouchers are committed.
                if (!vReq.signDetails(secrets.getPrivKey())) {
                    showError(genErr, "error signing voucher request");
                    return;
                }
                
                // encrypt with VP pubkey
                if (!vReq.encryptDetails(secrets.getVPKey(), false)) {
                    showError(genErr, "error encrypting voucher request");
                    return;
                }
                
                // do a little token repacking
                int diff = m_PaymentTokens.size() - (tokCost - 1);
                for (int t=0; t < diff; t++) {
                    m_PaymentTokens.remove(t);
                }
                // Each token left in m_PaymentTokens is attached to the request as payment.
                for (XMLToken tok : m_PaymentTokens) {
                    vReq.addPaymentToken(tok);
                }
                // The login check comes before the commits, so a logged-out attempt leaves no
                // tokens or vouchers marked in use.
                if (!m_Plugin.getVscState().isLoggedIn()) {
                    Log.error("Cannot send payments while not logged in!");
                    showError("cannot send payment", "not logged in", "log in first");
                    return;
                }
                // Committed tokens and vouchers stay marked in use until processPaymentReply
                // uncommits them on an error or spends them on success.
                ttm.commitTokens(m_PaymentTokens);
                vtm.commitVouchers(selVouchers);
                
                // The selection window is closed because the selection is now committed.
                if (m_VoucherPopup != null) {
                    m_Plugin.deregisterPopup(m_VoucherPopup);
                    m_VoucherPopup.dispose();
                    m_VoucherPopup = null;
                }
                
                // sendMakePayment blocks this event-thread handler until a reply arrives or the
                // plugin timeout expires.
                sendMakePayment(encPay, vReq);
            } 
        };
    }
    
    private void setWebOrderAction() {
        // Decode uses the user's key on the selected message. It requires the order's issuer to be
        // one held in m_IssuerSel, then selects the order, forces advanced mode and redraws phase
        // 1 prefilled.
        m_DecodeWebOrderAction = new AbstractAction("Decode Web Order Info") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_SiteMessages.isEmpty()) {
                    Log.error("Decode action without messages to decode!");
                    return;
                }
                
                // The combo's index equals the list index because prepDisplay builds the combo by
                // walking m_SiteMessages in order.
                int sel = m_WebsiteMessages.getSelectedIndex();
                if (sel == -1) {
                    showError("cannot decode web message", "none selected", 
                        "please select a website message to decode");
                    return;
                }
                WebMessage selMsg = m_SiteMessages.get(sel);
                
                String decKey = m_WebDecodeKey.getText();
                if ((decKey == null)||decKey.isEmpty()) {
                    showError("cannot decode web message", "missing decrypt key",
                            "please enter the decryption code from the website");
                    return;
                }
                
                // decodeInfo returns false for a wrong key or a malformed message; the user can
                // then retry with another key.
                if (!selMsg.decodeInfo(decKey)) {
                    showError("cannot decode web message", "incorrect key or bad message format", 
                            "please try again");
                    return;
                }
                
                // make sure the order's issuer is one we hold vouchers for,
                // and select it
                String issuer = selMsg.getIssuer();
                // An order with an empty issuer skips the check. Otherwise the issuer must match a
                // combo entry exactly, and that entry is selected.
                if (!issuer.isEmpty()) {
                    int issCnt = m_IssuerSel.getItemCount();
                    boolean found = false;
                    for (int i=0; i < issCnt; i++) {
                        Object selObj = m_IssuerSel.getItemAt(i);
                        String iss = (String) selObj;
                        if (iss.equals(issuer)) {
                            m_IssuerSel.setSelectedItem(selObj);
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        showError("cannot make payment for this website order", 
                                "you do not have any vouchers from Issuer " + issuer,
                                "obtain appropriate vouchers or make other payment arrangements with the vendor");
                        return;
                    }
                }
                
                // Phase 1 is redrawn with the decoded order, which prepDisplay uses to fill and
                // lock the payee, amount, currency and fields.
                m_Phase = 1;
                m_IssuerSel.setEnabled(true);
                m_SelectedSiteMsg = selMsg;
                m_Advanced = true;
                prepDisplay();                
            }  
        };
    }
    
    private void setSelectAction() {
        m_SelectAction = new AbstractAction("Select Manually") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // A second click while the window is open is ignored, so only one selection window
                // exists.
                if (m_VoucherPopup != null) return;
                
                VoucherTableModel vtm = m_ParentHome.getVoucherModel();
                // Mode 1 is set again so manual changes update the summary through
                // voucherSelectChanged.
                vtm.setSelectMode(1);
                
                // The window is disposed on close, and PopupCloser deregisters it and clears
                // m_VoucherPopup.
                m_VoucherPopup = new JFrame("Payment Vouchers");
                m_VoucherPopup.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                m_VoucherPopup.setSize(new Dimension(450, 300));
                m_VoucherPopup.addWindowListener(new PopupCloser());
                
                m_ParentHome.getVoucherTable();
                
                // The home pane's voucher table is shown in the popup's scroll pane.
                JScrollPane sp = new JScrollPane(m_ParentHome.getVoucherTable());
                sp.setBorder(null);
                m_VoucherPopup.setContentPane(sp);
                m_VoucherPopup.setLocationRelativeTo(m_TabManager);
                m_VoucherPopup.setVisible(true);
                
                // register the popup with the plugin
                m_Plugin.registerPopup(m_VoucherPopup);
            }  
        };
    }
    
    /**
     * Adds the work buttons to the work area, and gets other 
     * sundry GUI design details ready.
     */
    @Override
    public void prepDisplay() {
        
        // The header is rebuilt first; the form below is created from scratch on every call.
        buildValueHeader();
        
        // set advanced message mode checkbox accordingly
        m_ExpandButton.setSelected(m_Advanced);
        
        // The asset of the first voucher is kept for unit names and price lookups. When the issuer
        // has no vouchers, the previous asset stays.
        VoucherTableModel vtm = m_TabManager.getHomePane().getVoucherModel();
        String issuer = vtm.getSelectedIssuer();
        XMLVoucher firstVouch = vtm.getFirstVoucher();
        if (firstVouch != null) {
            m_VoucherAssetType = firstVouch.getAsset();
        }
        
        StringBuilder uTxt = new StringBuilder(256);
        // The instruction text depends on the phase: entry guidance in phase 1, voucher-selection
        // hints in phase 2.
        if (m_Phase == 1) {
            uTxt.append("Select the voucher type (" + issuer + ") and enter the ");
            uTxt.append("wallet ID you wish to send it to.<br/><br/>");
            uTxt.append("Enter the payment amount.  ");
            uTxt.append("If the payee doesn't pick up payment within the ");
            uTxt.append("set time, you can reclaim it.");
        } else {
            uTxt.append("Select one or more vouchers to cover the payment value.");
            uTxt.append("  (Hint: use your oldest vouchers first.)<br/><br/>");
            uTxt.append("If you select a voucher(s) with greater value than the ");
            uTxt.append("payment, you will receive a new voucher as \"change\".");
        }
        m_UserInstructs = uTxt.toString();
        
        if (m_Phase == 1) {
            buildScreenLabel("Make a Payment");
        } else {
            buildScreenLabel("Confirm Your Payment");
        }
        
        // get rid of pre-existing buttons
        m_WorkBar.removeAll();
        // The work bar and button pane are emptied and refilled on every call, so buttons never
        // accumulate.
        m_ButtonPane.removeAll();
        
        JRootPane jrp = m_ParentHome.getRootPane();
        if (m_Phase == 1) {
            m_WorkBar.add(m_MainButton);
            String curTxtAmt = m_PaymentAmount.getText();
            
            // Continue is enabled only with a payee and a non-zero amount label. This is the same
            // rule as updateGAUdisplay without the minimum-amount check.
            if (m_HavePayee) {
                if (curTxtAmt.isEmpty() || curTxtAmt.equals("0.00") || 
                    curTxtAmt.equals("0,00") || curTxtAmt.equals("0"))
                {
                    m_ContButton.setToolTipText("Enter a payment amount");
                    m_ContButton.setEnabled(false);
                } else {
                    m_ContButton.setToolTipText("Click here to continue payment");
                    m_ContButton.setEnabled(true);
                }
            } else {
                m_ContButton.setEnabled(false);
                if (curTxtAmt.isEmpty() || curTxtAmt.equals("0.00") || 
                    curTxtAmt.equals("0,00") || curTxtAmt.equals("0")) 
                {
                    m_ContButton.setToolTipText("Enter a payee and a payment amount");
                } else {
                    m_ContButton.setToolTipText("Enter a payee");
                }
            }   
            m_ButtonPane.add(Box.createHorizontalStrut(290));
            m_ButtonPane.add(m_ContButton);
            // The root pane can be null before the home pane is placed in a window, so the default
            // button is set only when it exists.
            if (jrp != null) {
                jrp.setDefaultButton(m_ContButton);
            }
        } else {
            m_WorkBar.add(m_AbortButton);
            m_ButtonPane.add(Box.createHorizontalStrut(25));
            m_ButtonPane.add(m_BackButton);
            m_ButtonPane.add(Box.createHorizontalStrut(230));
            m_SubmitButton.setToolTipText("Select voucher(s) to cover payment");
            m_SubmitButton.setEnabled(false);
            m_ButtonPane.add(m_SubmitButton);
            if (jrp != null) {
                jrp.setDefaultButton(m_SubmitButton);
            }
        }
        // Hiding and showing the bars again forces the rebuilt contents to lay out and repaint.
        m_WorkBar.setVisible(false);
        m_WorkBar.setVisible(true);
        
        m_ButtonPane.setVisible(false);
        m_ButtonPane.setVisible(true);
        
        // now set up work area
        JPanel pmtForm = new JPanel(new GridBagLayout());
        pmtForm.setBorder(null);
        // The preferred size comes from the "vouchTableDim" UIManager key.
        pmtForm.setPreferredSize(UIManager.getDimension("vouchTableDim")); 
        m_GBC.gridwidth = GridBagConstraints.REMAINDER;
        m_GBC.anchor = GridBagConstraints.NORTHWEST;
        m_GBC.fill = GridBagConstraints.NONE;
        
        /*
         * Phase 1: Input info (if select automatically chosen)
         */
        
        boolean webDecodeOnly = false;
        // In phase 1 with undecoded messages waiting, only the order chooser and Abort are shown,
        // and webDecodeOnly skips the rest of the entry form.
        if ((m_Phase == 1) && !m_SiteMessages.isEmpty() && 
            ((m_SelectedSiteMsg == null)||(!m_SelectedSiteMsg.isDecoded()))) 
        {
            JPanel webOrderPane = new JPanel();
            webOrderPane.setLayout(new BoxLayout(webOrderPane, BoxLayout.Y_AXIS));
            
            Border titled = BorderFactory.createTitledBorder(
                    "Select Website Order Details");
            Border padded = BorderFactory.createEmptyBorder(5, 5, 5, 5);
            Border compound = BorderFactory.createCompoundBorder(titled, padded);
            webOrderPane.setBorder(compound);
            
            String insTxt = "Select message, enter secret from website, and click " +
                    "on Decode.\n\nOnce decoded, the order details will " +
                    "populate the form below, and grey out the unmodifiable fields.";
            JTextArea ordPrompt = new JTextArea(insTxt, 5, 35);           
            ordPrompt.setLineWrap(true);
            ordPrompt.setWrapStyleWord(true);
            ordPrompt.setEditable(false);
            ordPrompt.setBackground(m_Plugin.m_LabelBackColor);
            ordPrompt.setFocusable(false);
            
            // The subject combo is rebuilt when missing or when no order is selected, in
            // m_SiteMessages order, so its indices stay valid for Decode.
            if (m_WebsiteMessages == null || (m_SelectedSiteMsg == null)) {
                String[] siteSubjects = new String[m_SiteMessages.size()];
                int idx = 0;
                for (WebMessage wmsg : m_SiteMessages) {
                    siteSubjects[idx++] = wmsg.getSubject();
                }
                m_WebsiteMessages = new JComboBox<String>(siteSubjects);
            }
            
            // The key field is created once and cleared on every later display, so a key does not
            // remain visible.
            if (m_WebDecodeKey == null) {
                m_WebDecodeKey = new JTextField(16);
                m_WebDecodeKey.setDropTarget(null);
                m_WebDecodeKey.setToolTipText("<html>Enter the decryption code<br/>"
                        + "displayed on the vendor's website</html>");
            } else {
                m_WebDecodeKey.setText("");
            }
            
            webOrderPane.add(ordPrompt);
            webOrderPane.add(Box.createVerticalStrut(5));
            webOrderPane.add(m_WebsiteMessages);
            webOrderPane.add(Box.createVerticalStrut(5));
            webOrderPane.add(m_WebDecodeKey);
            webOrderPane.add(Box.createVerticalStrut(5));
            JButton decode = new JButton(m_DecodeWebOrderAction);
            decode.setToolTipText("<html>Click here to decrypt the website<br/>"
                    + "message using the decryption code</html>");
            decode.setFont(m_Plugin.M_ButtonFont);
            webOrderPane.add(decode);
            
            pmtForm.add(webOrderPane, m_GBC);
            pmtForm.add(Box.createVerticalStrut(10), m_GBC);
            
            webDecodeOnly = true;
            m_WorkBar.add(m_AbortButton);
        }
        
        boolean useWeb = false;
        // A decoded order forces advanced mode and locks the checkbox, because order fields can
        // only be shown as rows.
        if ((m_SelectedSiteMsg != null) && m_SelectedSiteMsg.isDecoded()) {
            useWeb = true;
            m_Advanced = true;
            m_ExpandButton.setSelected(true);
            m_ExpandButton.setEnabled(false);        
        } else {
            m_ExpandButton.setSelected(false);
            m_ExpandButton.setEnabled(true);
        }
        int idx;
        // The default-locale formatter is cast to DecimalFormat and reconfigured for each label it
        // formats below.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        VsSecrets sekrits = m_Plugin.getLoginSecrets();
        AssetPriceCache apc = m_Plugin.getPricingModule();
        Set<String> fiatCurrCodes = apc.getSupportedCurrencies();
        
        // first half of working panel
        if ((m_Phase == 1) && !webDecodeOnly) {
            // Payees come from downloaded receipts. Null means there are none yet, and the tooltip
            // then asks the user to download receipts.
            Vector<String> prevPayees = getPreviousPayees();
            if (prevPayees == null) {
                m_PrevPayeeSelect = new JComboBox<String>();
                m_PrevPayeeSelect.setToolTipText("<html>Download your receipts first<br/>"
                        + "to populate this list</html>"); 
            } else {
                m_PrevPayeeSelect = new JComboBox<String>(prevPayees);
                m_PrevPayeeSelect.setToolTipText("Select a previous payee, or enter a new one"); 
            }
            String curPayee = m_PaymentPayee.getText();
            // The current payee is inserted at index 0 and selected before the listener is added,
            // so rebuilding the combo does not feed the text back into m_PaymentPayee.
            m_PrevPayeeSelect.insertItemAt(curPayee, 0);
            m_PrevPayeeSelect.setSelectedIndex(0);
            m_PrevPayeeSelect.setPreferredSize(new Dimension(287, 25));
            m_PrevPayeeSelect.addActionListener(this);
            m_PrevPayeeSelect.setEditable(true);
            JLabel payeeLab=null;
            if (m_InternalTabPmt) {
                JLabel preface = new JLabel("To fund your order you must make the following payment -");
                pmtForm.add(preface, m_GBC);
                pmtForm.add(Box.createVerticalStrut(10), m_GBC);
                payeeLab = new JLabel("The escrow wallet ID assigned to your order is: ");
            } else {
                payeeLab = new JLabel("Enter the wallet ID you wish to pay: ");                
            }
            payeeLab.setLabelFor(m_PrevPayeeSelect);
            pmtForm.add(payeeLab, m_GBC);
            
            // An order's payee is cut at '@' and installed with the listener detached. m_HavePayee
            // is therefore set directly, and the combo is locked to that payee.
            if (useWeb) {
                String webPayee = m_SelectedSiteMsg.getVSnumber();
                int atIdx = webPayee.indexOf('@');
                if (atIdx != -1) {
                    webPayee = webPayee.substring(0, atIdx);
                }
                m_PaymentPayee.getDocument().removeDocumentListener(m_PayeeListener);
                m_PaymentPayee.setText(webPayee);
                m_PaymentPayee.getDocument().addDocumentListener(m_PayeeListener);
                m_HavePayee = true;
                m_PrevPayeeSelect.removeAllItems();
                m_PrevPayeeSelect.insertItemAt(webPayee, 0);
                m_PrevPayeeSelect.setSelectedIndex(0);
                m_PrevPayeeSelect.setEditable(false);
                if (!m_InternalTabPmt) {
                    m_PrevPayeeSelect.setToolTipText("This payee is from your website order");
                } else {
                    m_PrevPayeeSelect.setToolTipText("This payee is from your SVX/SVM order");                    
                }
            }
            
            JPanel promptPane = new JPanel();
            promptPane.setLayout(new BoxLayout(promptPane, BoxLayout.X_AXIS));
            promptPane.add(m_PrevPayeeSelect);
            // Shows the publisher suffix from the first '@' beside the payee combo.
            String vp = sekrits.getPublisher();
            int atIdx = vp.indexOf('@');
            JLabel pubLab = new JLabel(vp.substring(atIdx));
            pubLab.setForeground(UIManager.getColor("standardGray"));
            promptPane.add(pubLab);
            
            if (useWeb) {
                m_GBC.fill = GridBagConstraints.HORIZONTAL;
            }
            pmtForm.add(promptPane, m_GBC);
            pmtForm.add(Box.createVerticalStrut(5), m_GBC);
            
            // Funding an internal order keeps the issuer fixed.
            if (m_InternalTabPmt) {
                m_IssuerSel.setEnabled(false);
            }
            
            JLabel valLab=null;
            if (m_InternalTabPmt) {
                valLab = new JLabel("The amount owed (including fees) to fund your order is: ");
            } else {
                valLab = new JLabel("Enter payment amount and pick currency code from list:");
            }
            valLab.setLabelFor(m_ValueEntry);
            pmtForm.add(valLab, m_GBC);
            
            JPanel valuePane = new JPanel();
            valuePane.setLayout(new BoxLayout(valuePane, BoxLayout.X_AXIS));
 
            // avoid overwriting web value with NON-web default
            if (useWeb) {
                // An order amount is shown with 2 to 4 decimals and no grouping, so 1234.5 appears
                // as "1234.50". The listener is detached while it is set, and the field is made
                // read-only.
                df.setMaximumFractionDigits(4);
                df.setMinimumFractionDigits(2);
                df.setGroupingUsed(false);
                
                m_ValueEntry.getDocument().removeDocumentListener(m_PaymentListener);
                m_ValueEntry.setText(df.format(m_SelectedSiteMsg.getAmount()));
                m_ValueEntry.getDocument().addDocumentListener(m_PaymentListener);
                m_ValueEntry.setEditable(false);
                if (!m_InternalTabPmt) {
                    m_ValueEntry.setToolTipText("This amount comes from your website order");
                } else {
                    m_ValueEntry.setToolTipText("This amount comes from your SVX/SVM order");                    
                }              
            } else {
                m_ValueEntry.setEditable(true);
            } 
            // Any rewrite flag left over from earlier typing is cleared, so it cannot silence the
            // amount listener on the new form.
            m_DoingUndo = false;
            valuePane.add(m_ValueEntry);
            
            // The currency list is every supported code plus "GAU" last, so the array has one
            // extra slot.
            String[] fiats = new String[fiatCurrCodes.size()+1];
            idx=0;
            for (String fCode : fiatCurrCodes) {
                fiats[idx++] = new String(fCode);
            }
            fiats[idx++] = "GAU";
            // The combo is built only on the first call, with the user's preferred currency
            // selected. Later calls reuse it and its current selection.
            if (m_FiatSelection == null) {
                m_FiatSelection = new JComboBox<String>(fiats);
                m_FiatSelection.setToolTipText("Select desired currency code");
                m_FiatSelection.setPreferredSize(new Dimension(120, 25));
                String currDflt = m_Plugin.getUserPreferences().getValueCurrency();
                m_FiatSelection.setSelectedItem(currDflt);
            }            
            // An internal order gives its currency as the voucher asset's lookup units; a website
            // order names a currency. Anything other than GAU or a supported code resets the pane
            // and returns without installing a form.
            if (useWeb) {
                // SVX/SVM orders give the amount in the voucher's own units (their currency is
                // those units' display name): priced as the vouchers' asset, so it counts 1:1
                String orderCur = m_InternalTabPmt ? VPAssetConfig.getBasePriceLookupUnits(m_VoucherAssetType)
                        : m_SelectedSiteMsg.getCurrency();
                // check to ensure vendor & CS are using common currency scheme
                if (!orderCur.equalsIgnoreCase("GAU") && 
                        !fiatCurrCodes.contains(orderCur)) 
                {
                    Log.error("Website order specified unrecognized currency code, " + orderCur);
                    showError("Cannot pre-process website order", 
                            "unknown currency code in order details: " + orderCur, 
                            "report to vendor website administrator");
                    resetForNextPayment();
                    return;
                }
                // The order's currency is selected and the combo is disabled, so the conversion
                // cannot be changed.
                m_FiatSelection.setSelectedItem(orderCur);
                m_FiatSelection.setEnabled(false);
                if (!m_InternalTabPmt) {
                    m_FiatSelection.setToolTipText("This currency comes from your website order");
                } else {
                    m_FiatSelection.setToolTipText("This currency comes from your SVX/SVM order");                    
                }
            } else {
                // Without an order, currency changes reach actionPerformed, which recomputes the
                // converted amount.
                m_FiatSelection.addActionListener(this);
            }
            valuePane.add(m_FiatSelection);
            
            // The order amount is divided by the currency's price, for example 100 at price 50
            // gives 2. With no price the currency falls back to GAU and the ratio is 1.
            // updateGAUdisplay then recomputes the label from the entry field and selected
            // currency.
            if (useWeb) {
                // if using website details, calc GAU amount
                String selectedCurr = (String) m_FiatSelection.getSelectedItem();
                double ratio=1;
                Double price = apc.getCurrPrice(selectedCurr);
                if (price != null) {
                    ratio = price.doubleValue();
                } else {
                    selectedCurr = "GAU";
                    m_FiatSelection.setSelectedItem(selectedCurr);
                }
                Double weight = new Double(m_SelectedSiteMsg.getAmount() / ratio);
                m_PaymentAmount.setText(df.format(weight.doubleValue()));
                updateGAUdisplay(true);
            }
            
            // Unit labels follow the voucher asset rather than a fixed unit name.
            String dispUnits = XMLVoucher.getDisplayUnits(m_VoucherAssetType);
            M_GAUpreface.setToolTipText("payment amount in " + dispUnits);
            M_GAUsuffix.setText(" " + dispUnits);
            M_GAUsuffix.setToolTipText("payment amount in " + dispUnits);
            
            valuePane.add(M_GAUpreface);
            valuePane.add(m_PaymentAmount);
            valuePane.add(M_GAUsuffix);
            
            pmtForm.add(valuePane, m_GBC);
            pmtForm.add(Box.createVerticalStrut(10), m_GBC);
            
            JPanel ttlPane = new JPanel();
            ttlPane.setLayout(new BoxLayout(ttlPane, BoxLayout.X_AXIS));
            JLabel ttlLab = new JLabel("Select time for payee to pick up this payment: ");
            ttlLab.setLabelFor(m_TTLdays);
            ttlPane.add(ttlLab);
            ttlPane.add(m_TTLdays);
            JLabel dayLab = new JLabel(" days.");
            ttlPane.add(dayLab);
            
            if (useWeb) {
                m_GBC.fill = GridBagConstraints.NONE;
            }
            pmtForm.add(ttlPane, m_GBC);
            pmtForm.add(Box.createVerticalStrut(10), m_GBC);
            
            // add message field area
            int numBagFields = M_RegBagFields;
            Hashtable<String, String> orderBaggage=null;
            // An order replaces the row arrays with one row per order field. These rows have no
            // length listeners. Fields with empty values are skipped, which leaves blank rows at
            // the end.
            if (useWeb) {
                orderBaggage = m_SelectedSiteMsg.getOrderData();
                numBagFields = orderBaggage.size();
                
                m_BaggageFields = new JTextField[numBagFields];
                m_BaggageValues = new JTextField[numBagFields];
                for (int i=0; i < numBagFields; i++) {
                    m_BaggageFields[i] = new JTextField(10);
                    m_BaggageFields[i].setDropTarget(null);
                    m_BaggageFields[i].setToolTipText("enter a field name here");
                    m_BaggageValues[i] = new JTextField(25);
                    m_BaggageValues[i].setDropTarget(null);
                    m_BaggageValues[i].setToolTipText("<html>enter the corresponding value here<br/>"
                            + "(max " + M_MaxBagLen + " chars)</html>");
                }
                
                idx=0;
                for (String bagFld : orderBaggage.keySet()) {
                    String webValue = orderBaggage.get(bagFld);
                    if (webValue.isEmpty()) continue;
                    // Field names are shown XML-escaped. Continue later keeps only [A-Za-z0-9_]
                    // and adds "B", so "a&b" shows as "a&amp;b" and is sent as "Baampb".
                    m_BaggageFields[idx].setText(StringUtils.escapeForXML(bagFld));
                    m_BaggageFields[idx].setEditable(false);
                    String src = "website";
                    if (m_InternalTabPmt) {
                        src = "SVX/SVM";
                    }
                    m_BaggageFields[idx].setToolTipText("this field comes from your " + src + " order");
                    m_BaggageValues[idx].setText(webValue);
                    m_BaggageValues[idx].setEditable(false);
                    m_BaggageValues[idx].setToolTipText("this value comes from your " + src + " order");
                    ++idx;
                }
            }          
            // The message pane is built for the current mode and for whichever row arrays are now
            // current.
            buildMessagePane();
            pmtForm.add(m_MessagePane, m_GBC);

        } else if (m_Phase == 2) {
            // phase 2: confirm and submit
            
            // do auto selection (again, if an automatic token purchase spent the selection)
            if (vtm.getSelectedVouchers().isEmpty()) {
                // If the selection is empty, auto-selection runs again. A null result leaves it
                // empty, and Confirm stays disabled.
                ArrayList<XMLVoucher> reselected = vtm.autoSelectVouchers(m_Amount);
                if (reselected != null) {
                    vtm.selectVouchers(reselected);
                }
            }
            // Refreshes the voucher total and enables Confirm only when the selection covers the
            // amount.
            voucherSelectChanged(); // auto behaviour is default
            
            JPanel sumPane = new JPanel(new GridBagLayout());
            sumPane.setBorder(m_InsetBorder);
            sumPane.setPreferredSize(new Dimension(450, 235));
            m_GBC.anchor = GridBagConstraints.NORTHWEST;
            m_GBC.fill = GridBagConstraints.NONE;
            m_GBC.gridwidth = GridBagConstraints.REMAINDER;
            sumPane.add(Box.createVerticalGlue(), m_GBC);
            sumPane.add(Box.createVerticalStrut(20), m_GBC);

            String payee = m_PaymentPayee.getText();
            JLabel pLab = new JLabel("Payment to");
            pLab.setFont(m_ParentHome.M_LabelFont);
            m_GBC.gridwidth=GridBagConstraints.RELATIVE;
            sumPane.add(pLab, m_GBC);
            String pickupDays = "  (Pickup " + (String)m_TTLdays.getSelectedItem() + " days)";
            JLabel payeeLab = new JLabel("  :  " + payee + pickupDays, SwingConstants.TRAILING);
            payeeLab.setFont(m_ParentHome.M_DataFont);
            m_GBC.gridwidth=GridBagConstraints.REMAINDER;
            sumPane.add(payeeLab, m_GBC);
            
            sumPane.add(Box.createVerticalStrut(5), m_GBC);
            
            JLabel amtLab = new JLabel("Payment amount");
            amtLab.setFont(m_ParentHome.M_LabelFont);
            m_GBC.gridwidth=GridBagConstraints.RELATIVE;
            m_GBC.weightx = 0;
            sumPane.add(amtLab, m_GBC);

            // If either parse fails, the typed amount shows as 0. A failure on the first parse
            // also leaves the voucher amount at 0.
            double amt = 0.0;
            Number enteredAmt=null;
            try {
                Number pmtAmt = M_AmtFormatter.parse(m_PaymentAmount.getText());
                amt = pmtAmt.doubleValue();
                enteredAmt = M_AmtFormatter.parse(m_ValueEntry.getText());
            } catch(ParseException pe) {
                enteredAmt = new Double(0);
                Log.error("Amount parse error", pe);
            }
            // The voucher amount gets up to 4 decimals and the typed amount exactly 2, so 2.5
            // appears as "2.5" and "2.50".
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(0);
            df.setGroupingUsed(false);
            ArrayList<XMLVoucher> pmtVouchers = vtm.getSelectedVouchers();
            // Units come from the first selected voucher, or from the stored asset when nothing is
            // selected.
            String dispUnits = XMLVoucher.getDisplayUnits(pmtVouchers.isEmpty()
                    ? m_VoucherAssetType : pmtVouchers.get(0).getAsset());
            JLabel gauLab = new JLabel(" = " + df.format(amt) + " " + dispUnits + "  ");
            gauLab.setFont(m_ParentHome.M_DataFont);
            
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            JLabel fiatLab = new JLabel("( " + df.format(enteredAmt.doubleValue()) + " " +
                    (String)m_FiatSelection.getSelectedItem() + " )");
            fiatLab.setFont(m_ParentHome.M_DataItalFont);
            
            JPanel amtPane = new JPanel(new GridLayout(1, 2));
            amtPane.setBorder(null);
            amtPane.add(gauLab);
            amtPane.add(fiatLab);
            
            m_GBC.gridwidth=GridBagConstraints.REMAINDER;
            m_GBC.weightx = 1.0;
            sumPane.add(amtPane, m_GBC);

            sumPane.add(Box.createVerticalStrut(15), m_GBC);
            
            JLabel mselLab = new JLabel("Vouchers have been auto-selected. ");
            mselLab.setFont(m_ParentHome.M_LabelFont);
            FlowLayout fLay = new FlowLayout(FlowLayout.LEADING);
            fLay.setAlignOnBaseline(true);
            JPanel selPane = new JPanel(fLay);
            selPane.setBorder(null);
            selPane.add(mselLab);
            // Manual selection is offered only in phase 2, after auto-selection has run.
            m_SelectButton.setEnabled(true);
            
            selPane.add(m_SelectButton);
            sumPane.add(selPane, m_GBC);
            
            m_GBC.weightx = 0;
            sumPane.add(Box.createVerticalStrut(5), m_GBC);
            
            JLabel msgLab = new JLabel("Message:");
            msgLab.setFont(m_ParentHome.M_LabelFont);
            sumPane.add(msgLab, m_GBC);
            sumPane.add(Box.createVerticalStrut(5), m_GBC);
            // Advanced mode lists each field with its leading "B" removed. Values longer than 35
            // characters get a tooltip wrapped in a 200-pixel table so the full text can be read.
            if (m_Advanced) {
                if (!m_BagFields.isEmpty()) {
                    for (String fld : m_BagFields.keySet()) {
                        String fldNm = fld.substring(1);
                        JLabel fldLab = new JLabel(fldNm);
                        fldLab.setFont(m_ParentHome.M_DataFont);
                        m_GBC.gridwidth=GridBagConstraints.RELATIVE;
                        m_GBC.fill = GridBagConstraints.NONE;
                        sumPane.add(fldLab, m_GBC);
                        String bagVal = m_BagFields.get(fld);
                        JLabel valLab = new JLabel(bagVal);
                        valLab.setFont(m_ParentHome.M_DataFont);
                        if (bagVal.length() > 35) {
                            // need multiline tool tip
                            StringBuilder tipTxt = new StringBuilder(256);
                            tipTxt.append("<html><table border=\"0\" width=\"200\">");
                            tipTxt.append("<tr><td>" + bagVal + "</td></tr>");                           
                            tipTxt.append("</table></html>");
                            valLab.setToolTipText(tipTxt.toString());
                        }
                        m_GBC.gridwidth=GridBagConstraints.REMAINDER;
                        m_GBC.fill = GridBagConstraints.HORIZONTAL;
                        sumPane.add(valLab, m_GBC);
                        sumPane.add(Box.createVerticalStrut(5), m_GBC);
                    }
                }
            } else {
                JTextArea msg = new JTextArea(1, 70);
                msg.setEditable(false);
                msg.setLineWrap(true);
                msg.setWrapStyleWord(true);
                msg.setFont(m_ParentHome.M_DataFont);
                msg.setBorder(null);
                msg.setBackground(m_Plugin.m_LabelBackColor);
                msg.setFocusable(false);
                // Simple mode shows the "Message" value, which is null and displays as empty when
                // no message was given.
                msg.setText(m_BagFields.get("Message"));
                m_GBC.fill = GridBagConstraints.HORIZONTAL;
                sumPane.add(msg, m_GBC);
            }
                
            m_GBC.fill = GridBagConstraints.NONE;
            sumPane.add(Box.createVerticalStrut(10), m_GBC);
            
            JLabel selLab = new JLabel("Vouchers selected   =");
            selLab.setFont(m_ParentHome.M_LabelFont);
            selLab.setBorder(new EmptyBorder(4, 0, 4, 8));
            m_GBC.gridwidth=GridBagConstraints.RELATIVE;
            sumPane.add(selLab, m_GBC);
            m_GBC.gridwidth=GridBagConstraints.REMAINDER;
            sumPane.add(m_TotalVoucherValue, m_GBC);
            
            sumPane.add(Box.createVerticalStrut(20), m_GBC);
            
            pmtForm.add(sumPane, m_GBC);
             
            // The issuer stays locked while confirming, because the vouchers were selected for
            // that issuer.
            m_IssuerSel.setEnabled(false);
        }
        pmtForm.add(Box.createVerticalGlue(), m_GBC);
        
        m_WorkArea.setBorder(null);
        // The finished form replaces whatever the work area showed before.
        m_WorkArea.setViewportView(pmtForm);
        m_Plugin.setDefaultStatusBar();
    }
    
    /**
     * Rebuilds m_MessagePane from m_Advanced and the current row arrays. It uses its own
     * constraints object, so the shared m_GBC settings in prepDisplay are untouched.
     */
    private void buildMessagePane() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.NONE;
        
        // The panel is emptied first; the expand toggle calls this repeatedly on the same panel.
        m_MessagePane.removeAll();
        
        Color labColor = UIManager.getColor("standardGray");

        if (!m_Advanced) {
            JPanel labelPane = new JPanel();
            labelPane.setLayout(new BoxLayout(labelPane, BoxLayout.X_AXIS));
            JLabel msgLab = new JLabel("Message");
            msgLab.setForeground(labColor);
            labelPane.add(msgLab);
            labelPane.add(Box.createHorizontalStrut(30));
            labelPane.add(m_CharCount);
            labelPane.add(Box.createHorizontalStrut(175));
            
            // Simple mode is a label row with the counter, followed by the scrollable message box.
            gbc.gridheight = 3;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            m_MessagePane.add(labelPane, gbc);
        
            JScrollPane msgScroll = new JScrollPane(m_MessageField);
            m_MessagePane.add(msgScroll, gbc);
            
        } else {
            // Advanced mode has a header row, then one name/value row per array entry; value cells
            // take all the horizontal weight.
            int numBags = m_BaggageFields.length;
            gbc.gridheight = numBags + 2;
            
            if (!m_InternalTabPmt) {
                // top headers
                JLabel fldLab = new JLabel("Field");
                fldLab.setForeground(labColor);
                gbc.gridwidth = GridBagConstraints.RELATIVE;
                gbc.fill = GridBagConstraints.NONE;
                gbc.weightx = 0;
                m_MessagePane.add(fldLab, gbc);
                
                JLabel valLab = new JLabel("Value");
                valLab.setForeground(labColor);
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                gbc.weightx = 1;
                m_MessagePane.add(valLab, gbc);
                
            } else {
                // top header
                JLabel orderLab = new JLabel("The order you are funding by making this payment is:");
                orderLab.setForeground(labColor);
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                gbc.weightx = 1;
                m_MessagePane.add(orderLab, gbc);
            }
            
            // Names keep their natural width and values stretch, because the value constraint uses
            // weight 1 and HORIZONTAL fill.
            for (int i=0; i < numBags; i++) {
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridwidth = GridBagConstraints.RELATIVE;
                gbc.weightx = 0;
                m_MessagePane.add(m_BaggageFields[i], gbc);
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                gbc.weightx = 1;
                m_MessagePane.add(m_BaggageValues[i], gbc);
            }
        }
        // A trailing strut gives the pane a minimum width.
        m_MessagePane.add(Box.createHorizontalStrut(100), gbc);
    }
    
    /**
     * Called whenever the selected vouchers change to update the 
     * summary label and enable or disable the Submit button.
     */
    public void voucherSelectChanged() {
        // Leaves the summary unchanged when nothing is selected or the model is not in mode 1.
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
        if (selVouchers.isEmpty() || 
                (vtm.getSelectMode() != 1)) 
        {
            return;
        }
        double tot = 0.0;
        String units="";
        // The total is the sum of each voucher's NPV, labelled with the display units of the first
        // voucher.
        for (XMLVoucher vouch : selVouchers) {
            tot += vouch.getNPV();
            if (units.isEmpty()) {
                units = XMLVoucher.getDisplayUnits(vouch.getAsset());
            }
        }
        Number pmtAmt=null;
        double amt = 0;
        try {
            pmtAmt = M_AmtFormatter.parse(m_PaymentAmount.getText());
            amt = pmtAmt.doubleValue();
        } catch(ParseException pe) {
            // should never occur
        }
        // Example: amount 10 with 12 selected shows "12.0000 [u] (includes change)" in black and
        // enables Confirm. With 8 selected the text turns red and Confirm is disabled.
        if (tot >= amt) {
            m_TotalVoucherValue.setForeground(Color.BLACK);
            m_SubmitButton.setEnabled(true);
            m_SubmitButton.setToolTipText("Click here to submit your payment");
        } else {
            m_TotalVoucherValue.setForeground(Color.RED);
            m_SubmitButton.setEnabled(false);
            m_SubmitButton.setToolTipText("Select voucher(s) to cover payment");
        }
        // Four decimals with locale grouping; Confirm parses this text back with M_AmtFormatter,
        // which accepts the same grouping.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(3);
        String valText = "";
        if (tot > amt) {
            valText = df.format(tot) + " [" + units + "] (includes change)";
        } else {
            valText = df.format(tot) + " [" + units + "]";
        }
        m_TotalVoucherValue.setText(valText);
    }
    
    /**
     * Disables the buttons and sends the OFS-MakePayment protocol message 
     * to the OFS to execute the payment to the VP.  The method waits 
     * up to the plugin's timeout for a reply to arrive, and passes the actual
     * or fabricated timeout reply to the OFS listener for processing.
     * 
     * @param payDetails Encrypted and signed payment details
     * @param vReq The signed and encrypted voucher request for the payment
     */
    private void sendMakePayment(String payDetails, 
            VoucherRequest vReq) 
    {
        // Invalid arguments return silently, leaving tokens and vouchers committed by the caller.
        if ((payDetails == null) || payDetails.isEmpty() || 
            (vReq == null) || !vReq.isInit()) 
        {
            return;
        }
        
        VscState state = m_Plugin.getVscState();
        if (!state.isLoggedIn()) {
            Log.error("Cannot send payments while not logged in!");
            showError("cannot send payment", "not logged in", "log in first");
            return;
        }
        
        // disable UI
        m_ParentHome.setCursor(M_WaitCursor);
        // The wait cursor and disabled buttons cover the blocking wait below.
        setButtonState(false);
        
        // create payment message
        XMPPConnection conn = m_Plugin.getOFSConnection();
        OFSMessage pmt = new OFSMessage();
        pmt.setType(IQ.Type.SET);
        pmt.setFrom(conn.getUser());
        pmt.setTo(conn.getServiceName());
        // The packet id combines a prefix with a counter from the shared state, and the reply is
        // matched by that id.
        pmt.setPacketID("pmt_" + state.getNextOFSid());
        pmt.setOpcode("REQ_send_payment");
        pmt.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher()); 
        pmt.setPayDetails(payDetails);
        pmt.setVouchReq(vReq);
        
        // set PacketFilter for reply
        PacketIDFilter pFilter = new PacketIDFilter(pmt.getPacketID());
        PacketCollector repColl = conn.createPacketCollector(pFilter);
        
        // send payment message
        conn.sendPacket(pmt);
        // The sent packet is recorded as the last activity in the shared state.
        state.setLastActivity(pmt);

        // wait for reply
        OFSMessage rep = (OFSMessage) repColl.nextResult(m_Plugin.getTimeout());
        // After waiting up to the plugin timeout, the collector is cancelled so it stops gathering
        // packets.
        repColl.cancel();
        
        // cancel payment monitors and reenable buttons
        m_ParentHome.setCursor(null);
        setButtonState(true);
        
        // Check message arrival status
        if (rep == null) {
            // no reply received, fabricate one
            rep = new OFSMessage();
            // A missing reply is replaced by an ERROR reply with code 504 and the same ids. The
            // OFS listener then handles it like a real server error, and processPaymentReply
            // treats it as indeterminate.
            rep.setOpcode("REP_payment_sent");
            rep.setFrom(pmt.getTo());
            rep.setTo(pmt.getFrom());
            rep.setPacketID(pmt.getPacketID());
            rep.setType(IQ.Type.ERROR);
            rep.setErrcode(504);
            rep.setErrmsg("timed out");
        }

        // send it for delegation to appropriate handler
        m_Plugin.getOFSListener().processPacket(rep);
    }
    
    /**
     * Processes the server's reply to a payment request, including a fabricated
     * timeout reply.  Notes success, or the state of indeterminate payment
     * success if the request timed out.
     * 
     * @param pmtRep Reply packet containing servers response for payment.
     */
    public void processPaymentReply(OFSMessage pmtRep) {
        // Null replies and replies with another opcode are logged and ignored.
        if ((pmtRep == null) || !pmtRep.getOpcode().equalsIgnoreCase("REP_payment_sent")) {
            Log.error("Bad payment reply received");
            return;
        }
        
        VoucherTableModel vtm = m_ParentHome.getVoucherModel();
        // The vouchers committed by Confirm are taken from the model, to be released or spent
        // below.
        ArrayList<XMLVoucher> usedVouchers = vtm.getCommittedVouchers();
        
        TokenTableModel ttm = m_ParentHome.getTokenModel();
        
        // On any error, tokens and vouchers are uncommitted first so they can be used again. Code
        // 500 and codes 503 or 504 also flag a token resync, because the payment may still have
        // gone through.
        if (pmtRep.getType() == IQ.Type.ERROR) {
            int code = pmtRep.getErrcode(); 
            ttm.uncommitTokens(m_PaymentTokens);
            m_PaymentTokens.clear();
            vtm.uncommitVouchers(usedVouchers);
            
            switch (code) {
                case 500:
                    showError("internal error processing payment", "code " + 
                            code + ": " + pmtRep.getErrmsg(),
                            "Wait a few minutes, then look in Housekeeping (Refresh)" +
                            " for a confirmation.\nIf none found, try again. If" +
                            " having token problems, relog into your wallet first.");
                    m_NeedTokenSync = true;
                    break;
                case 503:
                case 504:
                    showError("timeout processing payment", "code " + 
                            code + ": " + pmtRep.getErrmsg(),
                            "wait a few minutes, then look in Housekeeping (Refresh)" +
                            " for a confirmation");
                    m_NeedTokenSync = true;
                    break;
                default:
                    showError("error processing payment", "code " + 
                            code + ": " + pmtRep.getErrmsg(), 
                            "wait a few minutes and try again");
            }
        } else {
            // success: nuke spent tokens and vouchers immediately
            ttm.spendTokens(m_PaymentTokens);
            // On success the tokens are spent and the committed vouchers removed through the home
            // pane before the form is reset.
            m_PaymentTokens.clear();
            m_ParentHome.spendVouchers(usedVouchers);
            
            // For an internal order, the old confirmation is cleared and the confirm pane is told
            // to defer its popup.
            if (m_InternalTabPmt) {
                m_LatestConfirmation = null;
                ConfirmPane cp = m_TabManager.getConfirmPane();
                cp.setDeferPopup(true);
            }
            // resetForNextPayment purges any decoded order and returns the form to phase 1
            // defaults.
            resetForNextPayment();
            m_ButtonPane.removeAll();
            
            // When folder updates were only queued, the user is warned to refresh later. Otherwise
            // a refresh starts immediately under the wait cursor, which is not cleared here.
            if (pmtRep.syncPending()) {
               showError("warning: payment succeeded but folder updates were queued", 
                       "internal server timeout", "wait a few minutes and click Refresh to complete your payment");
            } else {
                m_ParentHome.setCursor(M_WaitCursor);
                HousekeepingPane hkp = m_TabManager.getHousekeepingPane();
                hkp.refreshDHT(true);
            }
        }
    }
    
    /**
     * Returns the clear baggage fields of payments made, keyed by payee.
     * 
     * @return The map of payee to clear baggage fields
     */
    public Hashtable<String, String> getPaymentBaggage() {
        // Returns the live table, so callers see later additions and the clearing done by Abort.
        return m_PaymentBaggage;
    }
   
    /**
     * Returns the most recent payment confirmation.
     * 
     * @return The ConfirmPayment object for the most recent confirmed payment
     */
    public XMLConfirmPayment getLatestConfirmation() {
        // Returns the confirmation set through setLatestConfirmation; a successful internal
        // payment resets it to null.
        return m_LatestConfirmation;
    }
    
    /**
     * Sets the latest payment confirmation.
     * @param conf The confirmation to keep
     */
    public void setLatestConfirmation(XMLConfirmPayment conf) {
        m_LatestConfirmation = conf;
    }
    
    @Override
    public void actionPerformed(ActionEvent ae) {
        
        // Routes actions by source component; text fields get focus traversal and unknown sources
        // are only logged.
        Object src = ae.getSource();
                        
        // An issuer change is handled by the superclass, then the form is rebuilt and the amount
        // converted for the new issuer's asset.
        if (src == m_IssuerSel) {
            super.actionPerformed(ae);
            prepDisplay();
            updateGAUdisplay(true);
        } else if (src == m_FiatSelection) {
            updateGAUdisplay(true);
        } else if (src == m_PrevPayeeSelect) {
            // Copying the selection into m_PaymentPayee fires its listener, which updates
            // m_HavePayee and the Continue button.
            String payee = (String) m_PrevPayeeSelect.getSelectedItem();
            m_PaymentPayee.setText(payee);
        } else if (src instanceof JTextField) {
            // Enter in a text field moves focus instead of triggering the default button.
            JTextField input = (JTextField) src;
            input.transferFocus();
        } else {
            Log.error("Unexpected source for combo box action");
        }    
    }
    
    private void updateGAUdisplay(boolean amtChanged) {
        // With amtChanged true the label is recomputed from the typed amount and currency. With
        // false only the Continue button is refreshed from the current label and m_HavePayee.
        boolean belowMin = false;
        // calc fiat amount
        if (amtChanged) {
            String selectedCurr = (String) m_FiatSelection.getSelectedItem();
            AssetPriceCache apc = m_Plugin.getPricingModule();
            double ratio=1;
            String dispUnits = XMLVoucher.getDisplayUnits(m_VoucherAssetType);
            String lookUnits = VPAssetConfig.getBasePriceLookupUnits(m_VoucherAssetType);
            // The price is the voucher asset's lookup units expressed in the selected currency;
            // with no price the ratio stays 1. For example, 30 typed at a price of 60 gives
            // 0.5000.
            Double price = apc.getRelativePrice(lookUnits, selectedCurr);
            if (price != null) {
                ratio = price.doubleValue();
            }
            String enteredVal = m_ValueEntry.getText();
            double value=0;
            if (!enteredVal.isEmpty()) {
                try {
                    Number val = M_AmtFormatter.parse(enteredVal);
                    value = val.doubleValue();
                } catch (ParseException pe) {
                    Log.error("Could not parse pmt amount value", pe);
                    return;
                }
            }
            // Amounts under 1/14 of a unit (about 0.0714) disable Continue. Typing "0" gives
            // "0.0000", which none of the zero spellings below matches, so this minimum check is
            // what keeps Continue disabled.
            double baseAmt = value / ratio;
            double minimum = 1.0 / 14;
            if ((baseAmt < minimum) && amtChanged) {
                // no pmt amount < 1/14th unit
                belowMin = true;
                m_ContButton.setEnabled(false);
                m_ContButton.setToolTipText("Enter a payment amount more than " 
                        + minimum + " " + dispUnits);
            }
            // Always four decimals without grouping, so the label reads like "0.5000".
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(4);
            df.setGroupingUsed(false);
            m_PaymentAmount.setText(df.format(baseAmt));
        }
        // The empty and zero spellings disable Continue with a prompt that depends on whether a
        // payee exists. Any other amount above the minimum enables Continue only with a payee.
        String curAmtTxt = m_PaymentAmount.getText();
        if (curAmtTxt.isEmpty() || curAmtTxt.equals("0.00") ||
            curAmtTxt.equals("0,00") || curAmtTxt.equals("0"))
        {
            if (m_HavePayee) {
               m_ContButton.setToolTipText("Enter an amount for your payment");
               m_ContButton.setEnabled(false);
            } else {
               m_ContButton.setToolTipText("Enter a payee and a payment amount"); 
               m_ContButton.setEnabled(false);
            }
        } else if (!belowMin) {
            if (m_HavePayee) {
               m_ContButton.setToolTipText("Click here to continue payment");
               m_ContButton.setEnabled(true);
            } else {
               m_ContButton.setToolTipText("Enter a payee for your payment"); 
               m_ContButton.setEnabled(false);
            }            
        }
    }
    
    private Vector<String> getPreviousPayees() {
        // Returns distinct payees from downloaded receipts in sorted order, excluding the user's
        // own id and with the publisher suffix removed. It returns null when there are no receipts
        // or none qualify.
        ReceiptTableModel rtm = m_TabManager.getHousekeepingPane().getReceiptModel();
        if (rtm.getRowCount() == 0) return null;
        VsSecrets sekrits = m_Plugin.getLoginSecrets();
        String vp = sekrits.getPublisher();
        int atIdx = vp.lastIndexOf('@');
        vp = vp.substring(atIdx);
        Hashtable<XMLReceipt, String> receipts = rtm.getReceiptList();
        TreeSet<String> payees = new TreeSet<String>();
        for (XMLReceipt receipt : receipts.keySet()) {
            String payeeVS = receipt.getPayee();
            // Receipts whose payee is the user's own id are left out of the list.
            if (!payeeVS.equals(sekrits.getVSnumber())) {
                int vpIdx = payeeVS.indexOf(vp);
                payeeVS = payeeVS.substring(0, vpIdx);
                payees.add(payeeVS);
            }
        }
        // Null rather than an empty list lets prepDisplay show its download-receipts tooltip.
        if (payees.isEmpty()) return null;
        return new Vector<String>(payees);
    }
    
    private void resetForNextPayment() {
        // Returns the pane to phase 1 defaults, with simple message mode and the issuer selector
        // enabled.
        m_Phase = 1;
        m_IssuerSel.setEnabled(true);
        m_Advanced = false;
        // Listeners are detached while fields are cleared, so resetting does not queue rewrites or
        // trigger conversions.
        m_ValueEntry.getDocument().removeDocumentListener(m_PaymentListener);
        m_ValueEntry.setText("0");
        m_ValueEntry.getDocument().addDocumentListener(m_PaymentListener);
        m_ValueEntry.setToolTipText("Enter a positive decimal number");
        if (m_FiatSelection != null) {
            m_FiatSelection.setToolTipText("Select desired currency code");
            m_FiatSelection.setEnabled(true);
        }
        // Restores the regular five-row arrays in case a website order replaced them, then clears
        // them.
        m_BaggageFields = m_RegBaggageFields;
        m_BaggageValues = m_RegBaggageValues;
        m_MessageField.setText("");
        for (int i=0; i < m_BaggageFields.length; i++) {
            m_BaggageFields[i].setText("");
        }
        for (int j=0; j < m_BaggageValues.length; j++) {
            m_BaggageValues[j].setText("");
        }
        m_PaymentAmount.setText("");
        m_BagFields.clear();
        
        if (m_WebDecodeKey != null) {
            m_WebDecodeKey.setText("");
        }
        
        m_TotalVoucherValue.setText("");
        
        // The payee is cleared with its listener detached, so m_HavePayee is not recomputed here.
        m_PaymentPayee.getDocument().removeDocumentListener(m_PayeeListener);
        m_PaymentPayee.setText("");
        m_PaymentPayee.getDocument().addDocumentListener(m_PayeeListener);
        
        // A decoded order is purged through the web listener and forgotten, so it cannot prefill
        // the next payment.
        if ((m_SelectedSiteMsg != null) && m_SelectedSiteMsg.isDecoded()) {
            // scrub message and associated info
            m_Plugin.getWebListener().purgeWebMessage(m_SelectedSiteMsg);
            m_SelectedSiteMsg = null;
        }
        // Discarding the combo makes the next prepDisplay rebuild it from the current message
        // list.
        if (m_WebsiteMessages != null) {
            m_WebsiteMessages.removeAllItems();
            m_WebsiteMessages = null;
        }
        // Later payments are ordinary ones unless setSelectedSiteMsg is called again.
        m_InternalTabPmt = false;
    }
    
    /**
     * Modifies the text in a component asynchronously to avoid textfield document 
     * listener reentrancy conflicts.
     * 
     * @param txtComp The component whose text should be modified
     * @param newText The new text to install as the component's text
     */
    private void queueTextMod(JTextComponent txtComp, String newText) {
        // Null arguments are ignored.
        if ((txtComp == null) || (newText == null)) return;
        // Only one rewrite can be pending; requests made while one waits are dropped.
        if (m_DoingUndo) return;
        
        TextComponentMod modifier = new TextComponentMod(txtComp, newText);
        // The flag is set before posting, so the events caused by the rewrite are ignored by the
        // amount listener until TextComponentMod clears it.
        m_DoingUndo = true;
        SwingUtilities.invokeLater(modifier);
    }

    /**
     * Selects a decoded web order message to be funded by an internal payment.
     * 
     * @param webMsg Reference to the decoded WebMessage object containing the
     * order the caller wants to fund
     */
    public void setSelectedSiteMsg(WebMessage webMsg) {
        // Only a decoded message is accepted; null or undecoded input leaves the pane unchanged.
        // The display is not rebuilt here.
        if ((webMsg != null) && webMsg.isDecoded()) {
            m_SelectedSiteMsg = webMsg;
            // Internal order payments default to a one-day pickup time.
            m_TTLdays.setSelectedItem("1");
            m_InternalTabPmt = true;
        }
    }

}
