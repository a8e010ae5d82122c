package org.alrinex.spark.ui.wallet;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;

/**
 * This JPanel manages the process of recovering a user's login secrets (PIN,
 * long phrase, and passphrase), if he or she has forgotten one (or more) of
 * them. It relies on the saved secrets (answers to the 5 standard questions),
 * if provided originally at wallet creation.
 *
 */
final public class RecoveryPane extends JPanel implements ActionListener {

    private WalletClient m_Plugin; // The parent plugin
    private WTabManager m_TabManager; // Enclosing tab manager

    /**
     * This holds entries of m_AllPublishers from their first '@' on, in the same order.
     */
    private ArrayList<String> m_PubList; // Stripped proper list of voucher publishers
    private List<String> m_AllPublishers; // Full voucher publishers list
    private JComboBox<String> m_PubSelect;
    /**
     * This is still encrypted. It stays empty until a REP_recovery_blob reply arrives, and
     * initPhase3 refuses to go on while it is empty.
     */
    private String m_RecoveryBlob;
    private OFSMessage m_RecoveryQues; // Recovery question list
    /**
     * This is the Base64 SHA-512 of wallet ID and answers. It is the decryption key for the blob
     * and, hashed again, the lookup index.
     */
    private String m_RecoveryHash;
    /**
     * This is the full wallet ID including the publisher's '@' suffix. Phase 3 requires the
     * decrypted VS_number to match it.
     */
    private String m_RecoverySafe;

    private String m_TitlebarText;  // Text for this screen's titlebar
    private final Font M_PromptFont;  // Font to use for static prompt text

    private JTextField m_VSnumUI;   // User entry fields
    private JTextField m_Answer1UI;
    private JTextField m_Answer2UI;
    private JTextField m_Answer3UI;
    private JTextField m_Answer4UI;
    private JTextField m_Answer5UI;

    private JButton m_SubmitButton;
    private Action m_Phase1Submit;
    private Action m_Phase2Submit;
    private JScrollPane m_ScrollPane;

    private AnswerDocumentListener m_AnswerListener; // Dynamic listener for Doc events
    /**
     * Only SafeDocumentListener sets this; initPhase2 resets it to false.
     */
    private boolean m_HaveVSnumber;
    private SafeDocumentListener m_VSnumberListener; // Dynamic listener for VS# changes

    /**
     * Inner class to assess when to enable login button, on answer and
     * number completion, and disable on a change -- or, if either of the
     * other input fields are empty.
     *
     */
    final class AnswerDocumentListener implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent de) {
            Document doc = de.getDocument();
            int curLen = doc.getLength();

            // After any insert the length is above zero, so every insert re-checks the answers.
            if (curLen > 0) {
                updateSubmitButtonStatus();
            }
        }

        @Override
        public void removeUpdate(DocumentEvent de) {
            Document doc = de.getDocument();
            int curLen = doc.getLength();

            // Only a removal that empties a field can turn the all-answered result false. Other
            // removals skip the re-check.
            if (curLen == 0) {
                updateSubmitButtonStatus();
            }
        }

        @Override
        public void changedUpdate(DocumentEvent de) {
            Log.debug("Got unexpected changedUpdate event from JTextField");
        }
    }

    /**
     * Inner class to assess when to enable login button on wallet ID completion
     * and disable on a change -- "insert" and "remove" events.
     *
     */
    final class SafeDocumentListener implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent de) {
            Document doc = de.getDocument();
            int curLen = doc.getLength();
            String curTxt = "";

            // If the text cannot be read, the flag and the button state are left as they were.
            try {
                curTxt = doc.getText(0, curLen);
            } catch (BadLocationException ble) {
                return;
            }

            // A wallet ID counts as present when it has at least 7 characters and contains a
            // hyphen. For example, "abc-def" passes and "abcdefg" does not. The remove handler
            // uses the same test and must stay in step.
            if ((curLen >= 7) && (curTxt.indexOf('-') != -1)) { // XXX: can do better than this!
                m_HaveVSnumber = true;
            } else {
                m_HaveVSnumber = false;
            }
            updateSubmitButtonStatus();
        }

        @Override
        public void removeUpdate(DocumentEvent de) {
            Document doc = de.getDocument();
            int curLen = doc.getLength();
            String curTxt = "";

            try {
                curTxt = doc.getText(0, curLen);
            } catch (BadLocationException ble) {
                return;
            }

            // This is the same test as on insert, so the flag always reflects the current text.
            if ((curLen >= 7) && (curTxt.indexOf('-') != -1)) { // XXX: can do better than this!
                m_HaveVSnumber = true;
            } else {
                m_HaveVSnumber = false;
            }
            updateSubmitButtonStatus();
        }

        @Override
        public void changedUpdate(DocumentEvent de) {
            Log.debug("Got unexpected changedUpdate event from JTextField");
        }
    }

    /**
     * The only constructor.
     *
     * @param plugin the Wallet plugin
     * @param mgr the tab manager context
     */
    public RecoveryPane(WalletClient plugin, WTabManager mgr) {
        super();

        m_Plugin = plugin;
        m_TabManager = mgr;
        // Empty strings, not null, so the isEmpty checks work before any server data arrives.
        m_RecoverySafe = "";
        m_RecoveryBlob = "";
        m_RecoveryHash = "";
        m_TitlebarText = "";
        M_PromptFont = new Font("SansSerif", Font.BOLD, 13);
        m_AnswerListener = new AnswerDocumentListener();
        m_VSnumberListener = new SafeDocumentListener();

        // This starts empty so that the first initPhase1 fetches the publisher list.
        m_PubList = new ArrayList<String>();

        // One cell, so the single scroll pane each phase adds fills the whole pane.
        setLayout(new GridLayout(1, 1));
    }

    /**
     * Get user to pick from among selectable voucher publishers. However, if
     * only one voucher publisher is defined (the general case), the user will
     * not be asked to do this.
     *
     */
    public void initPhase1() {
        // An empty list means the publishers have not been fetched yet. On success sendCreateSafe
        // calls this method again. An empty server list makes setPubList fail, so this does not
        // loop.
        if ((m_PubList == null) || m_PubList.isEmpty()) {
            // PubList is not initialized - get it from the server
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            sendCreateSafe();
            return;
        }

        // With a single publisher the selection screen is skipped. m_PubSelect is still built
        // because initPhase3 reads its selected item to check the publisher.
        if (m_PubList.size() == 1) {
            // There is only one, and we know it.
            m_Plugin.getLoginSecrets().setPublisher(m_AllPublishers.get(0));
            m_PubSelect = new JComboBox<>(new Vector<>(m_PubList));
            m_PubSelect.setSelectedIndex(0);
            // This only sends the request. The reply reaches this pane through the plugin's OFS
            // listener, not from this call.
            sendGetQuestions();
            return;
        }

        m_TitlebarText = "Wallet Recovery (Step 1)";

        // Both the old scroll pane and this pane's children are cleared, so re-entry does not
        // stack old screens.
        if (m_ScrollPane != null) {
            m_ScrollPane.removeAll();
        }
        removeAll();

        JLabel pubPrompt = new JLabel("Select the publisher where your wallet was created", SwingConstants.CENTER);
        pubPrompt.setFont(M_PromptFont);

        m_PubSelect = new JComboBox<>(new Vector<>(m_PubList));
        m_PubSelect.setToolTipText("Pick desired publisher from list");
        m_PubSelect.addActionListener(this);

        /*
         *   Define the back to login button
         */
        AbstractAction retAction = new AbstractAction("Abort") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                RecoveryPane.this.m_ScrollPane.removeAll();
                RecoveryPane.this.removeAll();
                // The transition is queued first, then carried out.
                RecoveryPane.this.m_TabManager.queueTransition(new Integer(WTabManager.M_LOGIN1));
                RecoveryPane.this.m_TabManager.makeTransition();
            }
        };
        JButton retButton = new JButton(retAction);
        retButton.setToolTipText("<html>Click here to abort recovery<br/>and return to login screen</html>");
        retButton.setFont(m_Plugin.M_ButtonFont);

        /*
         *   Define and init the "submit" button for phase 1
         */
        m_Phase1Submit = new AbstractAction("Select") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                String pub = (String) RecoveryPane.this.m_PubSelect.getSelectedItem();

                if ((pub == null) || pub.isEmpty()) {
                    // Issue a complaint!
                    RecoveryPane.this.showError("missing voucher publisher", "none selected", "please pick a voucher publisher");
                    return;
                }

                // Find actual selected voucher publisher
                for (String vPub : RecoveryPane.this.m_AllPublishers) {
                    if (vPub.endsWith(pub)) {
                        RecoveryPane.this.m_Plugin.getLoginSecrets().setPublisher(vPub);
                        break;
                    }
                }
                RecoveryPane.this.sendGetQuestions();
            }
        };
        m_SubmitButton = new JButton(m_Phase1Submit);
        m_SubmitButton.setToolTipText("<html>Select your publisher from<br/>the list and click here</html>");
        m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
        m_SubmitButton.setDefaultCapable(true);

        /*
         *   Now build the panel contents
         */
        setBorder(BorderFactory.createTitledBorder(m_TitlebarText));

        JPanel selectPane = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        selectPane.setLayout(gbl);
        // REMAINDER puts every component on its own row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.NONE;

        selectPane.add(Box.createVerticalGlue(), gbc);

        selectPane.add(Box.createVerticalStrut(10), gbc);
        selectPane.add(pubPrompt, gbc);

        selectPane.add(Box.createVerticalStrut(5), gbc);
        selectPane.add(m_PubSelect, gbc);

        selectPane.add(Box.createVerticalStrut(50), gbc);
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setPreferredSize(new Dimension(450, 30));
        buttonPane.setBorder(null);

        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(retButton);

        buttonPane.add(Box.createHorizontalStrut(130));
        buttonPane.add(m_SubmitButton);

        buttonPane.add(Box.createHorizontalGlue());
        selectPane.add(buttonPane, gbc);

        selectPane.add(Box.createVerticalStrut(100), gbc);
        selectPane.add(Box.createVerticalGlue(), gbc);

        m_ScrollPane = new JScrollPane(selectPane);
        m_ScrollPane.setBorder(null);
        add(m_ScrollPane);

        // The root pane is null while the pane is not in a window. In that case ENTER is not bound
        // to the submit button.
        JRootPane jrp = getRootPane();

        if (jrp != null) {
            jrp.setDefaultButton(m_SubmitButton);
        }
        return;
    }

    /**
     * This pane allows the user to enter the wallet ID and the answers to the
     * five standard recovery questions. It requires the question data from the
     * server to have arrived already.
     *
     */
    public void initPhase2() {
        // This clears the wait cursor set while the publisher list or the questions were fetched.
        this.setCursor(null);
        removeAll();

        // Without a REP_questions reply there is nothing to build.
        if (m_RecoveryQues == null) {
            Log.error("Null recovery questions reply, cannot init recovery");
            return; // Cannot proceed!
        }
        String initErr = "cannot recover wallet";

        // All five questions must be present, because the hash needs exactly five answers.
        if (m_RecoveryQues.getRecovery_ques_1().isEmpty()) {
            Log.error("First recovery question is missing!");
            showError(initErr, "first recovery question is missing");
            return;
        }
        if (m_RecoveryQues.getRecovery_ques_2().isEmpty()) {
            Log.error("Second recovery question is missing!");
            showError(initErr, "second recovery question is missing");
            return;
        }
        if (m_RecoveryQues.getRecovery_ques_3().isEmpty()) {
            Log.error("Third recovery question is missing!");
            showError(initErr, "third recovery question is missing");
            return;
        }
        if (m_RecoveryQues.getRecovery_ques_4().isEmpty()) {
            Log.error("Fourth recovery question is missing!");
            showError(initErr, "fourth recovery question is missing");
            return;
        }
        if (m_RecoveryQues.getRecovery_ques_5().isEmpty()) {
            Log.error("Fifth recovery question is missing!");
            showError(initErr, "fifth recovery question is missing");
            return;
        }
        m_TitlebarText = "Wallet Recovery (Step 2)";

        if (m_ScrollPane != null) {
            m_ScrollPane.removeAll();
        }
        /*
         *   Define layout constraints
         */
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        /*
         *   Create prompt for VS number
         */
        JLabel vsPrompt = new JLabel("Enter the wallet ID to be recovered", SwingConstants.CENTER);
        vsPrompt.setFont(M_PromptFont);

        /*
         *   Construct the actual entry fields for VS number
         */
        JPanel vsGrp = new JPanel();
        vsGrp.setLayout(new BoxLayout(vsGrp, BoxLayout.X_AXIS));
        vsGrp.setBorder(null);

        m_VSnumUI = new JTextField(20);
        m_VSnumUI.setDropTarget(null);
        m_VSnumUI.setToolTipText("<html>A VS number resembles an email<br/>address, and is case-insensitive</html>");
        m_VSnumUI.getDocument().addDocumentListener(m_VSnumberListener);
        m_VSnumUI.addActionListener(this);
        vsGrp.add(m_VSnumUI);

        // XXX: Set color to match standard text highlight
        String pub = m_Plugin.getLoginSecrets().getPublisher();
        int atIdx = pub.indexOf('@');
        JLabel suffixLab = new JLabel(pub.substring(atIdx));
        suffixLab.setLabelFor(m_VSnumUI);
        suffixLab.setForeground(Color.LIGHT_GRAY.darker());
        vsGrp.add(suffixLab);

        /*
         *   Construct user instructions 
         */
        JPanel recovGrp = new JPanel();
        recovGrp.setLayout(gbl);
        String recovDesc = "Please enter your answers to the following five standard questions.\n\n"
                + "Your answers must match the answers you gave when you created your wallet,"
                + " including punctuation and spaces.\n\n"
                + "(However, case is not significant.)\n";
        JTextArea recovExpl = new JTextArea(recovDesc, 5, 40);

        recovExpl.setEditable(false);
        recovExpl.setLineWrap(true);
        recovExpl.setWrapStyleWord(true);
        recovExpl.setBackground(m_Plugin.m_LabelBackColor);
        recovExpl.setBorder(null);
        recovExpl.setFocusable(false); // Not a field - prevent focus

        lastItemConstraints(gbc);
        recovGrp.add(recovExpl, gbc);

        recovGrp.add(Box.createVerticalStrut(20), gbc);

        /*
         *   First question prompt and entry field
         */
        JLabel q1Lab = new JLabel(m_RecoveryQues.getRecovery_ques_1() + ": ", SwingConstants.RIGHT);
        q1Lab.setFont(M_PromptFont);

        m_Answer1UI = new JTextField(15);
        m_Answer1UI.setDropTarget(null);
        String qTTtxt = "Enter your answer to this question";
        m_Answer1UI.setToolTipText("Enter your answer to this question");
        m_Answer1UI.getDocument().addDocumentListener(m_AnswerListener);
        m_Answer1UI.addActionListener(this);
        q1Lab.setLabelFor(m_Answer1UI);

        // The label takes RELATIVE and the field REMAINDER, so each question and its field share
        // one row.
        firstItemConstraints(gbc);
        recovGrp.add(q1Lab, gbc);
        lastItemConstraints(gbc);
        recovGrp.add(m_Answer1UI, gbc);

        /*
         *   Second question prompt and entry field
         */
        JLabel q2Lab = new JLabel(m_RecoveryQues.getRecovery_ques_2() + ": ", SwingConstants.RIGHT);
        q2Lab.setFont(M_PromptFont);

        m_Answer2UI = new JTextField(15);
        m_Answer2UI.setDropTarget(null);
        m_Answer2UI.setToolTipText("Enter your answer to this question");
        m_Answer2UI.getDocument().addDocumentListener(m_AnswerListener);
        m_Answer2UI.addActionListener(this);
        q2Lab.setLabelFor(m_Answer2UI);

        firstItemConstraints(gbc);
        recovGrp.add(q2Lab, gbc);
        lastItemConstraints(gbc);
        recovGrp.add(m_Answer2UI, gbc);

        /*
         *   Third question prompt and entry field
         */
        JLabel q3Lab = new JLabel(m_RecoveryQues.getRecovery_ques_3() + ": ", SwingConstants.RIGHT);
        q3Lab.setFont(M_PromptFont);

        m_Answer3UI = new JTextField(15);
        m_Answer3UI.setDropTarget(null);
        m_Answer3UI.setToolTipText("Enter your answer to this question");
        m_Answer3UI.getDocument().addDocumentListener(m_AnswerListener);
        m_Answer3UI.addActionListener(this);
        q3Lab.setLabelFor(m_Answer3UI);

        firstItemConstraints(gbc);
        recovGrp.add(q3Lab, gbc);
        lastItemConstraints(gbc);
        recovGrp.add(m_Answer3UI, gbc);

        /*
         *   Fourth question prompt and entry field
         */
        JLabel q4Lab = new JLabel(m_RecoveryQues.getRecovery_ques_4() + ": ", SwingConstants.RIGHT);
        q4Lab.setFont(M_PromptFont);

        m_Answer4UI = new JTextField(15);
        m_Answer4UI.setDropTarget(null);
        m_Answer4UI.setToolTipText("Enter your answer to this question");
        m_Answer4UI.getDocument().addDocumentListener(m_AnswerListener);
        m_Answer4UI.addActionListener(this);
        q4Lab.setLabelFor(m_Answer4UI);

        firstItemConstraints(gbc);
        recovGrp.add(q4Lab, gbc);
        lastItemConstraints(gbc);
        recovGrp.add(m_Answer4UI, gbc);

        /*
         *   Fifth question prompt and entry field
         */
        JLabel q5Lab = new JLabel(m_RecoveryQues.getRecovery_ques_5() + ": ", SwingConstants.RIGHT);
        q5Lab.setFont(M_PromptFont);

        m_Answer5UI = new JTextField(15);
        m_Answer5UI.setDropTarget(null);
        m_Answer5UI.setToolTipText("Enter your answer to this question");
        m_Answer5UI.getDocument().addDocumentListener(m_AnswerListener);
        m_Answer5UI.addActionListener(this);
        q5Lab.setLabelFor(m_Answer5UI);

        firstItemConstraints(gbc);
        recovGrp.add(q5Lab, gbc);
        lastItemConstraints(gbc);
        recovGrp.add(m_Answer5UI, gbc);

        // Create the action for button 
        setPhase2Action();
        m_SubmitButton = new JButton(m_Phase2Submit);
        m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
        m_SubmitButton.setDefaultCapable(true); // Link to ENTER key
        // The flag is reset because this pane may be rebuilt after an earlier visit. It is not
        // recomputed from the fresh, empty ID field.
        m_HaveVSnumber = false;
        // This must follow creation of all five answer fields and the submit button, because it
        // reads all of them. The button starts disabled.
        updateSubmitButtonStatus(); // Set initial state of login button

        /*
         *   Define the back to login button
         */
        AbstractAction retAction = new AbstractAction("Abort") {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                RecoveryPane.this.m_ScrollPane.removeAll();
                RecoveryPane.this.removeAll();
                RecoveryPane.this.m_TabManager.queueTransition(new Integer(WTabManager.M_LOGIN1));
                RecoveryPane.this.m_TabManager.makeTransition();
            }
        };
        JButton retButton = new JButton(retAction);
        retButton.setToolTipText("<html>Click here to abort recovery<br/>and return to login screen</html>");
        retButton.setFont(m_Plugin.M_ButtonFont);
        // The Abort button is not focusable, so tabbing goes from the fields straight to Submit.
        retButton.setFocusable(false);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setPreferredSize(new Dimension(450, 30));
        buttonPane.setBorder(null);

        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(retButton);

        buttonPane.add(Box.createHorizontalStrut(180)); // XXX: fix, form only
        buttonPane.add(m_SubmitButton);

        buttonPane.add(Box.createHorizontalGlue());

        /*
         *   Now, create the actual panel
         */
        setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
        JPanel recovPane = new JPanel();
        recovPane.setLayout(gbl);
        recovPane.setBorder(null);

        recovPane.add(Box.createVerticalGlue(), gbc);
        recovPane.add(vsPrompt, gbc);
        recovPane.add(Box.createVerticalStrut(5), gbc);
        recovPane.add(vsGrp, gbc);

        recovPane.add(Box.createVerticalStrut(20), gbc);
        recovPane.add(recovGrp, gbc);

        recovPane.add(Box.createVerticalStrut(10), gbc);
        recovPane.add(buttonPane, gbc);
        recovPane.add(Box.createVerticalGlue(), gbc);

        m_ScrollPane = new JScrollPane(recovPane);
        m_ScrollPane.setBorder(null);
        add(m_ScrollPane);

        JRootPane jrp = getRootPane();

        if (jrp != null) {
            jrp.setDefaultButton(m_SubmitButton);
        }
        // The wallet ID field takes focus first because it is the first entry.
        m_VSnumUI.requestFocusInWindow();

        return;
    }

    /**
     * After a simple wallet ID and answers to recovery questions pass muster,
     * this builds the recovered wallet data, and presents it to the user for
     * recording and securing.
     *
     */
    public void initPhase3() {
        if ((m_RecoveryBlob == null) || m_RecoveryBlob.isEmpty()) {
            Log.error("No recovery data, cannot provide user confirmation");
            return;
        }
        String err = "could not process recovery details";
        // The key is m_RecoveryHash, so decryption only succeeds with the same wallet ID and
        // answers that produced the lookup index. Any change to computeHash must keep these two
        // uses in step.
        String recData = EncodingUtils.getStrFromBase64DESEnc(m_RecoveryBlob, m_RecoveryHash);

        if ((recData == null) || recData.isEmpty()) {
            Log.error("Recovery blob decrypt failed");
            showError(err, "decrypt failed");
            return;
        }
        // Prepare to extract recovery data
        Element recElt = EncodingUtils.buildElement("<recovery_details>" + recData + "</recovery_details>");

        if (recElt == null) {
            Log.error("Recovery data failed to parse");
            showError(err, "parse failed");
            return;
        }
        String vsNum = null;
        String pub = null;
        String pin = null;
        String lphrase = null;
        String pphrase = null;

        try {
            Element vsElt = recElt.element("VS_number");
            if (vsElt == null) {
                throw new DocumentException("missing wallet ID");
            }
            vsNum = vsElt.getTextTrim();
            // The ID is compared ignoring case, in line with computeHash lower-casing it.
            if (!vsNum.equalsIgnoreCase(m_RecoverySafe)) {
                throw new DocumentException("VS# " + vsNum + " does not match!");
            }
            Element pubElt = recElt.element("voucher_publisher");
            if (pubElt == null) {
                throw new DocumentException("missing voucher publisher");
            }
            pub = pubElt.getTextTrim();
            // The stripped selection is mapped back to its full publisher entry the same way as in
            // phase 1. Only then is it compared exactly with the decrypted publisher.
            String vp = (String) m_PubSelect.getSelectedItem();
            for (String vPub : m_AllPublishers) {
                if (vPub.endsWith(vp)) {
                    vp = vPub;
                    break;
                }
            }
            if (!pub.equals(vp)) {
                throw new DocumentException("VP " + pub + " does not match!");
            }
            Element pinElt = recElt.element("pin");
            if (pinElt == null) {
                throw new DocumentException("missing PIN");
            }
            // The PIN keeps any surrounding whitespace, unlike the other fields, which are
            // trimmed.
            pin = pinElt.getText();

            Element lpElt = recElt.element("long-phrase");
            if (lpElt == null) {
                throw new DocumentException("missing long phrase");
            }
            lphrase = lpElt.getTextTrim();

            Element ppElt = recElt.element("passphrase");
            if (ppElt == null) {
                throw new DocumentException("missing passphrase");
            }
            pphrase = ppElt.getTextTrim();
        } catch (DocumentException de) {
            Log.error("recovery data parse error", de);
            showError(err, de.getMessage());
            return;
        }

        /*
         *   We have extracted the relevant recovery data
         */
        m_TitlebarText = "Wallet Recovery (Success)";

        if (m_ScrollPane != null) {
            m_ScrollPane.removeAll();
        }
        removeAll();
        setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
        // This clears the wait cursor set when the answers were submitted.
        this.setCursor(null); // Reset the cursor

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        JPanel confPane = new JPanel(gbl);
        confPane.setBorder(null);

        // Every row spans the full width. Fill is switched to NONE later so the button is not
        // stretched.
        lastItemConstraints(gbc);
        confPane.add(Box.createVerticalGlue(), gbc);
        confPane.add(Box.createVerticalStrut(25), gbc);

        JLabel header = new JLabel("Your wallet's login data", SwingConstants.CENTER);
        header.setFont(M_PromptFont);
        confPane.add(header, gbc);

        confPane.add(Box.createVerticalStrut(20), gbc);

        StringBuilder loginTxt = new StringBuilder(1024);
        JTextArea loginData = new JTextArea(7, 40);
        loginData.setEditable(false);
        loginData.setLineWrap(true);
        loginData.setWrapStyleWord(true);
        loginData.setBackground(m_Plugin.m_LabelBackColor);

        loginTxt.append("Your wallet ID is:  ").append(vsNum).append("\n\n");
        loginTxt.append("Your PIN is:\t\t   ").append(pin).append("\n\n");
        loginTxt.append("Your long-phrase is:\t   ").append(lphrase).append("\n\n");
        loginTxt.append("Your passphrase is:\t   ").append(pphrase).append("\n");
        loginData.setText(loginTxt.toString());

        confPane.add(loginData, gbc);
        confPane.add(Box.createVerticalStrut(50), gbc);

        JLabel instructs = new JLabel("Please record this data securely, and keep it strictly private.", SwingConstants.CENTER);
        instructs.setFont(M_PromptFont);

        // Establish the approval button to return to login screen
        AbstractAction confirmed = new AbstractAction("Acknowledged") {

            // Acknowledging returns to the login screen in the same way as Abort.
            @Override
            public void actionPerformed(ActionEvent ae) {
                RecoveryPane.this.m_ScrollPane.removeAll();
                RecoveryPane.this.removeAll();
                RecoveryPane.this.m_TabManager.queueTransition(new Integer(WTabManager.M_LOGIN1));
                RecoveryPane.this.m_TabManager.makeTransition();
            }
        };
        m_SubmitButton = new JButton(confirmed);
        m_SubmitButton.setToolTipText("Click here to proceed to login screen");
        m_SubmitButton.setFont(m_Plugin.M_ButtonFont);
        m_SubmitButton.setDefaultCapable(true); // Link to ENTER key

        // From here on items keep their natural width.
        gbc.fill = GridBagConstraints.NONE;
        confPane.add(instructs, gbc);
        confPane.add(Box.createVerticalStrut(40), gbc);
        confPane.add(m_SubmitButton, gbc);
        confPane.add(Box.createVerticalStrut(10), gbc);
        confPane.add(Box.createVerticalGlue(), gbc);

        m_ScrollPane = new JScrollPane(confPane);
        m_ScrollPane.setBorder(null);
        add(m_ScrollPane);

        JRootPane jrp = getRootPane();

        if (jrp != null) {
            jrp.setDefaultButton(m_SubmitButton);
        }
        return;
    }

    /**
     * The first item in a line must set both gw and fill properties.
     *
     * @param gbc
     */
    private void firstItemConstraints(GridBagConstraints gbc) {
        // A null argument is ignored.
        if (gbc == null) {
            return;
        }
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.NONE;
    }

    /**
     * The last item in a line needs to specify REMAINDER and HORIZONTAL.
     *
     * @param gbc
     */
    private void lastItemConstraints(GridBagConstraints gbc) {
        // A null argument is ignored.
        if (gbc == null) {
            return;
        }
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
    }

    /**
     * Set the proper action for phase 2 (must also be called after re/init)
     */
    private void setPhase2Action() {
        /*
         *   Define and init the Abstract action for the button 
         */
        m_Phase2Submit = new AbstractAction("Submit") {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                String vsStr = m_VSnumUI.getText();

                if (vsStr.isEmpty()) {
                    RecoveryPane.this.showError("missing wallet ID", "none entered", "please enter your wallet ID");
                    return;
                }
                // Anything the user typed from '@' onward is dropped and replaced by the
                // publisher's '@' suffix. For example, "ab-cdef@zz" becomes "ab-cdef" plus that
                // suffix.
                int atIdx = vsStr.indexOf('@');
                if (atIdx != -1) {
                    vsStr = vsStr.substring(0, atIdx);
                }
                // XXX: will want to rationalize this
                String pub = m_Plugin.getLoginSecrets().getPublisher();
                atIdx = pub.indexOf('@');
                vsStr += pub.substring(atIdx);

                // The '@' and '.' come after the suffix is appended, so this test mostly depends
                // on the publisher entry.
                if ((vsStr.indexOf('@') == -1) || (vsStr.indexOf('.') == -1)) {
                    RecoveryPane.this.showError("missing wallet ID", "wallet ID entered was improper", "please try again");
                    return;
                }
                // This is set before the answers are validated and is overwritten on every submit.
                // computeHash and initPhase3 both read it.
                m_RecoverySafe = vsStr;
                String notEmp = "answer cannot be empty";

                String ans1 = m_Answer1UI.getText();
                if ((ans1 == null) || ans1.isEmpty()) {
                    RecoveryPane.this.showError("unsuitable answer to first recovery question", notEmp, "please re-enter your answer");
                    return;
                }
                String ans2 = m_Answer2UI.getText();

                if ((ans2 == null) || ans2.isEmpty()) {
                    RecoveryPane.this.showError("unsuitable answer to second recovery question", notEmp, "please re-enter your answer");
                    return;
                }
                String ans3 = m_Answer3UI.getText();

                if ((ans3 == null) || ans3.isEmpty()) {
                    RecoveryPane.this.showError("unsuitable answer to third recovery question", notEmp, "please re-enter your answer");
                    return;
                }
                String ans4 = m_Answer4UI.getText();

                if ((ans4 == null) || ans4.isEmpty()) {
                    RecoveryPane.this.showError("unsuitable answer to fourth recovery question", notEmp, "please re-enter your answer");
                    return;
                }
                String ans5 = m_Answer5UI.getText();

                if ((ans5 == null) || ans5.isEmpty()) {
                    RecoveryPane.this.showError("unsuitable answer to fifth recovery question", notEmp, "please re-enter your answer");
                    return;
                }
                // We do have non-empty answer fields
                RecoveryPane.this.computeHash();
                // The wait cursor stays on until initPhase3 resets it.
                RecoveryPane.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                RecoveryPane.this.sendLookupRecovery();
            }
        };
    }

    /**
     * Set up the publisher list from full list, removing the user part.
     *
     * @param publishers : full list
     *
     * @return true for success, false for failure
     */
    public boolean setPubList(List<String> publishers) {
        // Null or empty input leaves both lists unchanged and reports failure.
        if ((publishers == null) || publishers.isEmpty()) {
            return false;
        }
        // The caller's list itself is kept, so later changes to it show up here.
        m_AllPublishers = publishers;

        m_PubList.clear();
        for (String vPub : publishers) {
            // An entry without '@' is kept whole, so the same index still names the same publisher
            // in both lists.
            int atIdx = vPub.indexOf('@');
            if (atIdx != -1) {
                vPub = vPub.substring(atIdx);
            }
            m_PubList.add(vPub);
        }
        return true;
    }

    /**
     * Sets up the recovery blob for later processing. The recovery blob holds
     * the recovery details for the user's wallet, before they have been
     * decrypted.
     *
     * @param safeData : the OFS reply containing the recovery blob
     */
    public void setRecoveryBlob(OFSMessage safeData) {
        // A reply with any other opcode is ignored, and the earlier blob is kept.
        if ((safeData == null) || !safeData.getOpcode().equals("REP_recovery_blob")) {
            return;
        }
        m_RecoveryBlob = safeData.getRecovery_blob();
    }

    /**
     * Sets up the recovery questions for later display.
     *
     * @param quesRep : the full OFS reply containing the questions
     */
    public void setRecoveryQues(OFSMessage quesRep) {
        // A reply with any other opcode is ignored, and the earlier questions are kept.
        if ((quesRep == null) || !quesRep.getOpcode().equals("REP_questions")) {
            return;
        }
        m_RecoveryQues = quesRep;
    }

    /**
     * Gets from the publisher the list of all valid voucher publishers that may
     * hold our wallet, waiting for the reply.
     */
    private void sendCreateSafe() {
        XMPPConnection conn = m_Plugin.getOFSConnection();
        VscState stData = m_Plugin.getVscState();

        OFSMessage creS = new OFSMessage();
        creS.setType(IQ.Type.GET);
        creS.setFrom(conn.getUser());
        creS.setTo(conn.getServiceName());
        // The packet ID is a prefix plus the next OFS id, so each request gets a distinct ID for
        // the filter.
        creS.setPacketID("create_" + stData.getNextOFSid());
        creS.setOpcode("REQ_create_safe");

        // The collector is created before sending, so a fast reply is not missed.
        PacketIDFilter pFilter = new PacketIDFilter(creS.getPacketID());
        PacketCollector repColl = conn.createPacketCollector(pFilter);

        // Send the request and await the reply    
        conn.sendPacket(creS);
        stData.setLastActivity(creS);

        // Blocks for up to the plugin's timeout. A null result means no reply arrived in that
        // time.
        OFSMessage rep = (OFSMessage) repColl.nextResult(m_Plugin.getTimeout());
        // The collector is cancelled whether or not a reply came, so it stops gathering packets.
        repColl.cancel();
        this.setCursor(null); // Reset the cursor

        if (rep == null) { // Put up the failure panel
            this.showError("cannot recover wallet data", "timeout asking for publisher list", "please try again later");
            return;
        }
        stData.setLastActivity(rep);

        // Process the actual reply message
        if (this.setPubList(rep.getVoucherPublishers())) {
            initPhase1(); // (Re)init the panel now that we have the publisher list
        } else {
            this.showError("cannot recover wallet data", "null publisher list");
            Log.error("null publisher list");
        }
    }

    /**
     * Sends request for recovery question list to the publisher.
     */
    private void sendGetQuestions() {
        XMPPConnection conn = m_Plugin.getOFSConnection();
        VscState stData = m_Plugin.getVscState();

        OFSMessage getQues = new OFSMessage();
        getQues.setType(IQ.Type.GET);
        getQues.setFrom(conn.getUser());
        getQues.setTo(conn.getServiceName());
        getQues.setPacketID("ques_" + stData.getNextOFSid());
        getQues.setOpcode("REQ_recovery_ques");
        getQues.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher());

        PacketIDFilter pFilter = new PacketIDFilter(getQues.getPacketID());
        // The filter is registered before sending so the listener recognises the reply by its
        // packet ID. Nothing here waits for the reply.
        m_Plugin.getOFSListener().addFilter(getQues.getPacketID(), pFilter);

        // Send the request
        conn.sendPacket(getQues);
        stData.setLastActivity(getQues);
    }

    /**
     * Sends request to look up wallet recovery blob based on the recovery hash.
     * The index sent is the SHA-512 hash of the recovery hash.
     */
    private void sendLookupRecovery() {
        // The index is derived from the hash, so there is nothing to look up without it.
        if (m_RecoveryHash.isEmpty()) {
            Log.error("Cannot lookup recovery blob without hash index!");
            return;
        }
        XMPPConnection conn = m_Plugin.getOFSConnection();
        VscState stData = m_Plugin.getVscState();

        OFSMessage lookupRec = new OFSMessage();
        lookupRec.setType(IQ.Type.GET);
        lookupRec.setFrom(conn.getUser());
        lookupRec.setTo(conn.getServiceName());
        lookupRec.setPacketID("recov_" + stData.getNextOFSid());
        lookupRec.setOpcode("REQ_lookup_recovery");

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("Cannot find SHA-512 hash algorithm", nsae);
            showError("can't construct SHA512 hash", nsae.getMessage());
            return;
        }
        // The index sent is SHA-512 over the decoded bytes of m_RecoveryHash, so it is a second
        // hash. The value sent is never m_RecoveryHash itself, which initPhase3 uses as the
        // decryption key.
        byte[] recovIdx = md.digest(StringUtils.decodeBase64(m_RecoveryHash));
        // false asks for Base64 output without line breaks.
        lookupRec.setRecovery_index(StringUtils.encodeBase64(recovIdx, false));
        lookupRec.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher());

        PacketIDFilter pFilter = new PacketIDFilter(lookupRec.getPacketID());
        // As with the questions request, the reply is matched by packet ID in the plugin's
        // listener.
        m_Plugin.getOFSListener().addFilter(lookupRec.getPacketID(), pFilter);

        // Send the request
        conn.sendPacket(lookupRec);
        stData.setLastActivity(lookupRec);
    }

    /**
     * Combines the user's answers and relevant data to form a recovery hash.
     * This is done by generating a SHA512 hash of the wallet ID and the
     * lower-cased answers, each separated by a colon (":"), and storing it
     * Base64-encoded.
     *
     */
    private void computeHash() {
        StringBuilder rh = new StringBuilder(1024);

        // The hash input is the lower-cased wallet ID followed by the five lower-cased answers,
        // separated by colons with none at the end. For example, ID "Id" with answers "A", "b",
        // "C", "d", "E" gives "id:a:b:c:d:e". Answers are not trimmed, so spaces and punctuation
        // count. Changing the order, the separator or the case folding changes the hash, and
        // lookup of blobs stored under the old form then fails.
        rh.append(m_RecoverySafe.toLowerCase() + ":");
        rh.append(m_Answer1UI.getText().toLowerCase() + ":");
        rh.append(m_Answer2UI.getText().toLowerCase() + ":");
        rh.append(m_Answer3UI.getText().toLowerCase() + ":");
        rh.append(m_Answer4UI.getText().toLowerCase() + ":");
        rh.append(m_Answer5UI.getText().toLowerCase());

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("Cannot find SHA-512 hash algorithm", nsae);
            showError("can't construct SHA512 hash", nsae.getMessage());
            return;
        }
        byte[] recovHash = md.digest(rh.toString().getBytes());
        m_RecoveryHash = StringUtils.encodeBase64(recovHash, false);
    }

    /**
     * This routine is called when the entry fields change. It then checks all
     * the fields, and if both the wallet ID and the answers to the five
     * questions appear complete, it enables the submit button.
     *
     */
    private void updateSubmitButtonStatus() {
        // This reads all five answer fields and the submit button. It may only run once initPhase2
        // has created them.
        String a1 = m_Answer1UI.getText();
        String a2 = m_Answer2UI.getText();
        String a3 = m_Answer3UI.getText();
        String a4 = m_Answer4UI.getText();
        String a5 = m_Answer5UI.getText();

        boolean questionsAnswered = !a1.isEmpty()
                && !a2.isEmpty()
                && !a3.isEmpty()
                && !a4.isEmpty()
                && !a5.isEmpty();

        if (m_HaveVSnumber) {
            if (questionsAnswered) {
                m_SubmitButton.setEnabled(true);
                m_SubmitButton.setToolTipText("<html>Click here to submit your VS#<br/>and answers for recovery</html>");
            } else {
                m_SubmitButton.setEnabled(false);
                m_SubmitButton.setToolTipText("Enter all of your five answers");
            }
        } else if (questionsAnswered) {
            m_SubmitButton.setEnabled(false);
            m_SubmitButton.setToolTipText("Enter your wallet ID");
        } else {
            m_SubmitButton.setEnabled(false);
            m_SubmitButton.setToolTipText("<html>Enter your wallet ID<br/>and answers to all questions</html>");
        }
    }

    // ENTER in a text field or a selection in the combo box moves focus onward
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Each field has this listener, so ENTER in a field moves focus onward instead of pressing
        // the default button.
        Object src = ae.getSource();
        if (src instanceof JTextField) {
            JTextField input = (JTextField) src;
            input.transferFocus();
        } else if (src instanceof JComboBox) {
            JComboBox box = (JComboBox) src;
            box.transferFocus();
        }
    }

    private void showError(String errMsg) {
        m_TabManager.showError(errMsg);
    }

    private void showError(String errMsg, String cause) {
        m_TabManager.showError(errMsg, cause);
    }

    private void showError(String errMsg, String cause, String action) {
        m_TabManager.showError(errMsg, cause, action);
    }
}
