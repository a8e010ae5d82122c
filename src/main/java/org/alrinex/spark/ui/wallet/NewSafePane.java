/*
 * Runs the multi-screen wallet login creation flow inside one Swing panel, trading OFSMessage IQ
 * requests with the server over the plugin's XMPP connection. The four initPhase methods each
 * build one screen. Phase 1 takes a wallet prefix and a publisher. Phase 2 shows progress while a
 * worker thread makes and sends a key pair. Phase 3 unpacks the server's data and shows the PIN,
 * long-phrase, passphrase and recovery form, and phase 4 reports the outcome. Replies are handed
 * in through setPubList, setKeySpecs, setSafeData and setInitRep, and the later phases read what
 * those stored; the field listeners check keystrokes, back out rejected characters through a
 * deferred edit guarded by the shared m_DoingUndo flag, and keep the submit button current via
 * updateSubmitButtonState.
 */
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
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.VSPreferences;

/**
 * The panel is also the ActionListener for every text field and for the publisher combo box, so
 * their action events only move focus on (see actionPerformed).
 */
public final class NewSafePane extends JPanel implements ActionListener
{
	/**
	 * Prefix length range in characters, inclusive at both ends; SafeDocumentListener enforces it
	 * while typing and the phase-1 Continue action checks it again in full.
	 */
	public static final int M_Prefix_Min = 3;
	public static final int M_Prefix_Max = 24;
	/**
	 * Long-phrase length range, inclusive; the field listener caps typing at the maximum and
	 * setLongPhrase rechecks both bounds.
	 */
	public static final int M_Longphrase_Min = 8;
	public static final int M_Longphrase_Max = 15;
	/**
	 * Passphrase length range, inclusive; PhraseDocumentListener caps typing at the maximum and
	 * setPassphrase rechecks with the same 8 and 24 written as literals.
	 */
	public static final int M_Passphrase_Min = 8;
	public static final int M_Passphrase_Max = 24;
	/**
	 * Bold 13-point SansSerif font shared by the prompt labels and description areas on every
	 * screen.
	 */
	private final Font M_PromptFont;
	private WalletClient m_Plugin;
	private WTabManager m_TabManager; // for pane transitions and errors

	/**
	 * Set by setPIN only after its length and digit checks pass; sendInitSafe hashes it with the
	 * wallet number and puts it in the recovery details, and initPhase4 shows it.
	 */
	private String m_PIN; // plaintext PIN
	/**
	 * Bytes of the accepted passphrase in the platform default charset, from setPassphrase; the
	 * key for the secret-details encryption and part of the DHT hash, zero-filled in finalize.
	 */
	private byte[] m_Passphrase;
	/**
	 * Characters of the accepted long-phrase from setLongPhrase; sent by sendInitSafe and
	 * overwritten with spaces in finalize.
	 */
	private char[] m_LongPhrase;
	/**
	 * Holds each entry from setPubList cut down to its part from '@' onward, or whole if it has no
	 * '@'; a size of one hides the combo box.
	 */
	private ArrayList<String> m_PubList; // list for select combo
	/**
	 * Full publisher strings as passed to setPubList; the Continue action searches it for the
	 * first entry that ends with the chosen short form.
	 */
	private List<String> m_AllPublishers; // straight from user plugin
	private JComboBox<String> m_PubSelect;

	/**
	 * Prefix field; its listener is attached once in the constructor, and sendInitKey sends its
	 * raw text.
	 */
	private JTextField m_VSprefix;
	/**
	 * Key parameter reply kept by setKeySpecs; supplies the algorithm name and key size to
	 * KeygenTask and the progress text.
	 */
	private OFSMessage m_KeySpecs;
	private JProgressBar m_KeyProgress;
	/**
	 * Reply kept by setSafeData; initPhase3 reads the certificate, key servers, encrypted caps
	 * block, PIN length and five recovery questions from it, and setPIN and initPhase4 read it
	 * again later.
	 */
	private OFSMessage m_SafeData;
	private String m_CapsBlob; // plaintext caps-block
	private String m_TitlebarText; // notify the user of the current task

	// create-wallet-phase-2 UI elements
	private JTextField m_PINUI, m_PINUIConf;
	/**
	 * Copied from the reply in initPhase3 and required to be positive; it sizes the PIN fields and
	 * is the exact digit count the listener and the button check demand.
	 */
	private short m_PINLength; // VP-specified PIN length
	private JTextField m_LPhUI, m_LPhUIConf, m_PPhUI, m_PPhUIConf;
	private JTextField m_Answer1UI, m_Answer2UI, m_Answer3UI, m_Answer4UI, m_Answer5UI;
	private JButton m_SubmitButton;
	private Action m_Phase1Submit;
	private Action m_Phase2Submit;
	private JScrollPane m_ScrollPane;
	/**
	 * Reply kept by setInitRep; initPhase4 branches on whether its IQ type is ERROR.
	 */
	private OFSMessage m_SafeInitRep;
	/**
	 * True when making a successor wallet; it changes the titles, the Abort path and where the
	 * final Acknowledged button leads.
	 */
	private boolean m_IsSuccessor;
	/**
	 * Picks the rule set used by updateSubmitButtonState: true checks only m_HavePrefix, false
	 * checks the whole phase-3 form. initPhase1 sets it and initPhase3 clears it.
	 */
	private boolean m_FirstPage;
	/**
	 * Set true when an insert leaves the prefix length in range, false when a removal leaves it
	 * out of range; reset to false each time initPhase1 builds its screen.
	 */
	private boolean m_HavePrefix;
	private SafeDocumentListener m_PrefixListener;
	/**
	 * Re-entrancy guard shared by the listeners: queueTextMod sets it when a corrective edit is
	 * posted and TextComponentMod clears it after the edit lands; the prefix, PIN, long-phrase and
	 * passphrase listeners ignore every event while it is true.
	 */
	private boolean m_DoingUndo;
	private AnswerDocumentListener m_AnswerListener;

	/**
	 * Runs on its own thread, started by initPhase2: it builds a key pair with the algorithm and
	 * size from m_KeySpecs, stores it in the login secrets and then calls sendInitKey. Every
	 * failure path logs, reports through showError and returns without sending anything.
	 */
	class KeygenTask implements Runnable
	{
		public void run()
		{
			KeyPairGenerator kpg = null;
			try
			{
				// getInstance throws NoSuchAlgorithmException for an unknown algorithm name and
				// initialize throws InvalidParameterException for a size the provider refuses;
				// both are caught below.
				kpg = KeyPairGenerator.getInstance(m_KeySpecs.getAlgorithm());
				kpg.initialize(m_KeySpecs.getMin_length());
			}
			catch ( NoSuchAlgorithmException nsae )
			{
				Log.error("Bad key algorithm supplied", nsae);
				showError("cannot generate key pair", nsae.getMessage());
				return;
			}
			catch ( InvalidParameterException ipe )
			{
				Log.error("Invalid keysize supplied", ipe);
				showError("cannot generate key pair", ipe.getMessage());
				return;
			}
			
			// Generation happens on this worker thread, so the event thread stays free and the
			// indeterminate progress bar keeps moving meanwhile.
			KeyPair kp = kpg.generateKeyPair();
			if ( kp == null )
			{
				Log.error("Unable to generate specified key pair");
				showError("unable to generate specified key pair");
				m_ScrollPane.remove(m_KeyProgress);
				return;
			}

			// (re)set keys in VsSecrets
			m_Plugin.getLoginSecrets().setKeys(kp);
			
			// tell VP the public key & voucher safe prefix
			sendInitKey();

		} // run()
	} // class KeygenTask

	/**
	 * Checks the prefix field as the user types: the first character must be a letter, every later
	 * text may hold only a-z and 0-9, and length may not pass M_Prefix_Max. A rejected insert is
	 * backed out through queueTextMod; an accepted one that brings the length into range enables
	 * Continue.
	 */
	final class SafeDocumentListener implements DocumentListener
	{
		public void insertUpdate(DocumentEvent de)
		{
			if ( m_DoingUndo )
				return;

			Document doc = de.getDocument();
			int curLen = doc.getLength();
			String curTxt = "";
			try
			{
				curTxt = doc.getText(0, curLen);
			}
			catch ( BadLocationException ble )
			{
				// do nothing
				return;
			}

			boolean needUndo = false;
			// A length of one means only the first character exists, so only the letter test
			// applies; typing "7" into an empty field is backed out. Character.isLetter here also
			// accepts upper case and non-ASCII letters.
			if ( curLen == 1 )
			{
				// first character must be a letter
				if ( !Character.isLetter(curTxt.charAt(0)) )
					needUndo = true;
			}
			else
			{
				//  otherwise must be alphanumeric
				String alteredPref = curTxt.replaceAll("[^a-z0-9]", "");
				// Stripping everything outside a-z and 0-9 and comparing finds any other
				// character; "abC" strips to "ab", the strings differ, and the insert is undone.
				if ( !curTxt.equals(alteredPref) )
					needUndo = true;
			}
			
			// Checked after the character tests so an over-long but otherwise valid insert is
			// undone as well.
			if ( curLen > M_Prefix_Max )
				needUndo = true;

			if ( needUndo )
			{
				// Rebuilds the text without the one character at the insert offset; "ab#" with
				// offset 2 becomes "ab" + "" = "ab". The corrected text is applied later on the
				// event thread, not inside this callback.
				int changeAt = de.getOffset();
				String modTxt =
					curTxt.substring(0, changeAt) +
					curTxt.substring(changeAt + 1);
				queueTextMod(m_VSprefix, modTxt);

				return;
			}

			// Only inserts set the flag; typing the third character of "abc" makes it true.
			// Lengths past the maximum never get here because they returned above.
			if ( (curLen >= M_Prefix_Min) && (curLen <= M_Prefix_Max) )
			{
				m_HavePrefix = true;
				updateSubmitButtonState();
			}
		}

		public void removeUpdate(DocumentEvent de)
		{
			if ( m_DoingUndo )
				return;

			Document doc = de.getDocument();
			int curLen = doc.getLength();
			// A removal leaving fewer than M_Prefix_Min characters, such as "abc" to "ab", clears
			// the flag and disables Continue; removals that stay in range change nothing.
			if ( (curLen < M_Prefix_Min) || (curLen > M_Prefix_Max) )
			{
				m_HavePrefix = false;
				updateSubmitButtonState();
			}
		}

		public void changedUpdate(DocumentEvent de)
		{
			// should not see this from plain-text widget
			Log.debug("Got unexpected changedUpdate event from JTextField");
		}
	} // class SafeDocumentListener

	/**
	 * Guards one PIN field: after each insert the whole field must parse as an unsigned int and be
	 * no longer than m_PINLength, else the inserted character is backed out; each accepted edit
	 * and each removal refreshes the Create button. initPhase3 makes one instance per PIN field.
	 */
	final class PINDocumentListener implements DocumentListener
	{
		JTextField m_TextUI;

		public PINDocumentListener(JTextField textField)
		{
			m_TextUI = textField;
		}

		public void insertUpdate(DocumentEvent de)
		{
			if ( m_DoingUndo )
				return;

			Document doc = de.getDocument();
			String curTxt = "";
			boolean needUndo = false;
			
			// parseValue re-reads the field rather than the event, so it judges the full contents
			// after the insert.
			if( !parseValue() )
			{
				needUndo = true;
			}
			else
			{
				int curLen = doc.getLength();
				// With m_PINLength 4, typing a fifth digit into "1234" gives length 5 and is
				// undone.
				if ( curLen > m_PINLength )
					needUndo = true;
			}

			if ( needUndo )
			{
				// Same one-character removal as the prefix listener: "12a4" with offset 2 becomes
				// "12" + "4" = "124".
				int changeAt = de.getOffset();
				try
				{
					curTxt = doc.getText(0, doc.getLength());
					String modTxt =
						curTxt.substring(0, changeAt) +
						curTxt.substring(changeAt + 1);
					queueTextMod(m_TextUI, modTxt);
				}
				catch ( BadLocationException ble )
				{
					Log.error("Cannot undo bad PIN edit", ble);
				}
			}
			else
				updateSubmitButtonState();
		}

		public void removeUpdate(DocumentEvent de)
		{
			if ( m_DoingUndo )
				return;

			// Deletions are never refused; the button state is just recomputed, which disables
			// Create once the PIN falls short of its length.
			updateSubmitButtonState();
		}

		public void changedUpdate(DocumentEvent de)
		{
			// should not see this from plain-text widget
			Log.debug("Got unexpected changedUpdate event from JTextField");
		}

		// true if the field holds an unsigned integer value
		private boolean parseValue() 
		{
			// Returns false for empty text, for any 'l' or 'L', or for a leading sign, and
			// otherwise defers to Integer.parseInt; a digit string above 2147483647, such as
			// eleven nines, throws NumberFormatException and is refused.
			String pin = m_TextUI.getText();
			if ( pin.isEmpty() )
			{
				return false;
			}
			
			if ( (pin.indexOf('l') != -1) || (pin.indexOf('L') != -1) )
			{
				return false;
			}
			
			if ( pin.startsWith("-") || pin.startsWith("+") )
			{
				return false;
			}
			
            int pinVal = 0;
            try
            {
                Integer val = Integer.parseInt(pin);
                pinVal = val;
                // valid number format
                return true;
            } 
            catch (NumberFormatException nfe) 
            {
                return false;
            }
	    } // parseValue()

	} // class PINDocumentListener

	/**
	 * Guards one long-phrase field: inserts must keep the text to ASCII letters and digits and at
	 * most M_Longphrase_Max characters, else the inserted character is backed out. The button is
	 * refreshed when the length lies between the two bounds.
	 */
	final class LongDocumentListener implements DocumentListener
	{
		JTextField m_TextUI;

		public LongDocumentListener(JTextField txtField)
		{
			m_TextUI = txtField;
		}

		public void insertUpdate(DocumentEvent de)
		{
			if ( m_DoingUndo )
				return;

			Document doc = de.getDocument();
			String curTxt = "";
			int curLen = doc.getLength();
			try
			{
				curTxt = doc.getText(0, curLen);
			}
			catch ( BadLocationException ble )
			{
				// do nothing
				return;
			}

			boolean needUndo = false;
			// only alphanumerics allowed
			String alteredLong = curTxt.replaceAll("[^a-zA-Z0-9]", "");
			// "abc-" strips to "abc", so the hyphen is undone; valid text of 8 to 15 characters
			// refreshes the button, and a sixteenth character is undone.
			if ( !curTxt.equals(alteredLong) )
				needUndo = true;
			else
			{
				if ( (curLen >= M_Longphrase_Min) &&
					 (curLen <= M_Longphrase_Max) )
					updateSubmitButtonState();
				else if ( curLen > M_Longphrase_Max )
					needUndo = true;
			}

			if ( needUndo )
			{
				int changeAt = de.getOffset();
				String modTxt =
					curTxt.substring(0, changeAt) +
					curTxt.substring(changeAt + 1);
				queueTextMod(m_TextUI, modTxt);
			}
		}

		public void removeUpdate(DocumentEvent de)
		{
			if ( m_DoingUndo )
				return;

			Document doc = de.getDocument();
			int curLen = doc.getLength();
			// Only removals that leave between 8 and M_Longphrase_Max characters refresh the
			// button here.
			if ( (curLen >= 8) && (curLen <= M_Longphrase_Max) )
				updateSubmitButtonState();
		}

		public void changedUpdate(DocumentEvent de)
		{
			// should not see this from plain-text widget
			Log.debug("Got unexpected changedUpdate event from JTextField");
		}
	} // class LongDocumentListener

	/**
	 * Guards one passphrase field: any character is allowed and only length is limited; an insert
	 * past M_Passphrase_Max is backed out, and one that leaves the length in range refreshes the
	 * button.
	 */
	final class PhraseDocumentListener implements DocumentListener
	{
		JTextField m_TextUI;

		public PhraseDocumentListener(JTextField txtField)
		{
			m_TextUI = txtField;
		}

		public void insertUpdate(DocumentEvent de)
		{
			if ( m_DoingUndo )
				return;

			Document doc = de.getDocument();
			int curLen = doc.getLength();
			if ( (curLen >= M_Passphrase_Min) &&
				 (curLen <= M_Passphrase_Max) )
			{
				// limit is OK
				updateSubmitButtonState();
			}
			else if ( curLen > M_Passphrase_Max )
			{
				// back out last character
				int changeAt = de.getOffset();
				// Twenty-four characters plus one typed at offset 10 give 25; the text is rebuilt
				// without the character at index 10 and queued for the field.
				try
				{
					String curTxt = doc.getText(0, doc.getLength());
					String modTxt =
						curTxt.substring(0, changeAt) +
						curTxt.substring(changeAt + 1);
					queueTextMod(m_TextUI, modTxt);
				}
				catch ( BadLocationException ble )
				{
					Log.error("Cannot undo bad passphrase edit", ble);
				}
			}
		}

		public void removeUpdate(DocumentEvent de)
		{
			if ( m_DoingUndo )
				return;

			Document doc = de.getDocument();
			int curLen = doc.getLength();
			// As with inserts, a removal refreshes the button only when the remaining length is in
			// range.
			if ( (curLen >= M_Passphrase_Min) &&
				 (curLen <= M_Passphrase_Max) )
				updateSubmitButtonState();
		}

		public void changedUpdate(DocumentEvent de)
		{
			// should not see this from plain-text widget
			Log.debug("Got unexpected changedUpdate event from JTextField");
		}
	} // class PhraseDocumentListener

	/**
	 * One instance is shared by all five answer fields; it applies no content rules and does not
	 * consult m_DoingUndo. Every insert refreshes the button, and a removal refreshes it only when
	 * the field becomes empty, the one point where the all-answers test can change.
	 */
	final class AnswerDocumentListener implements DocumentListener
	{
		public void insertUpdate(DocumentEvent de)
		{
			Document doc = de.getDocument();
			int curLen = doc.getLength();
			if ( curLen > 0 )
				updateSubmitButtonState();
		}

		public void removeUpdate(DocumentEvent de)
		{
			Document doc = de.getDocument();
			int curLen = doc.getLength();
			if ( curLen == 0 )
				updateSubmitButtonState();
		}

		public void changedUpdate(DocumentEvent de)
		{
			// should not see this from plain-text widget
			Log.debug("Got unexpected changedUpdate event from JTextField");
		}
	} // class AnswerDocumentListener

	/**
	 * Runnable posted by queueTextMod that replaces a field's whole text after the listener
	 * callback that refused an edit has returned.
	 */
	class TextComponentMod implements Runnable
	{
		JTextComponent m_ModComponent;
		String m_NewContents;

		public TextComponentMod(JTextComponent txtComp, String newText)
		{
			m_ModComponent = txtComp;
			m_NewContents = new String(newText);
		}

		public void run()
		{
			// Pauses briefly on the event thread before the edit; an interrupt just cuts the wait
			// short.
			try
			{
				// brief pause before applying the edit
				Thread.sleep(25L);
			}
			catch ( InterruptedException ie ) { } // no need to handle this

			// setText fires remove and insert events while m_DoingUndo is still true, so the
			// guarded listeners ignore them; the flag is cleared only afterwards, and the button
			// is refreshed directly because those events were skipped.
			m_ModComponent.setText(m_NewContents);
			m_DoingUndo = false;
			// Caret goes to the end of the corrected text, position 2 for "ab".
			m_ModComponent.setCaretPosition(m_NewContents.length());
			updateSubmitButtonState();

		} // run()

	} // class TextComponentMod


	/**
	 * Constructor for new voucher safe creation UI.
	 *
	 * @param plugin      ref back to the wallet client plugin
	 * @param replacement flag for whether this is a successor wallet
	 * @param mgr         tab manager ref, for pane transitions and errors
	 */
	public NewSafePane(WalletClient plugin, boolean replacement, WTabManager mgr)
	{
		// Every reusable field and listener is made once here; the phase methods only place them
		// in fresh layouts, so typed text and listeners carry across screen rebuilds. The combo
		// box and the submit button are made later, by initPhase1.
		m_Plugin = plugin;
		m_TabManager = mgr;
		m_IsSuccessor = replacement;
		m_PIN = "";
		m_TitlebarText = "";
		M_PromptFont = new Font("SansSerif", Font.BOLD, 13);
		// First-page mode is on from the start so any early button refresh applies the prefix
		// rule.
		m_FirstPage = true;
		// Kept non-null so setPubList can clear it and initPhase1's empty test works before any
		// list arrives.
		m_PubList = new ArrayList<String>();
		setLayout(new GridLayout());
		setBorder(null);
		
		// define UI action to set name prefix and pub., and then proceed
		m_Phase1Submit = new AbstractAction("Continue")
		{
			// Continue handler for phase 1: rechecks the prefix in full, maps the chosen short
			// publisher back to its full entry, then disables the button and sends
			// REQ_select_publisher.
			public void actionPerformed(ActionEvent actionEvent)
			{
				String badPref = "invalid wallet ID prefix";
				// Lowercased before the checks, so "Abc" is validated as "abc"; the field itself
				// keeps what was typed.
				String vsPref = m_VSprefix.getText().toLowerCase();
				if ( (vsPref == null) || vsPref.isEmpty() )
				{
					showError("missing wallet ID prefix",
							  "none entered",
							  "please enter an identifier for your wallet");
					return;
				}
				
				// "ab" (2 characters) or 25 characters fail; 3 to 24 pass.
				if ( (vsPref.length() < M_Prefix_Min) ||
					 (vsPref.length() > M_Prefix_Max) )
				{
					showError("invalid wallet ID prefix",
							  "length must be between " + M_Prefix_Min +
								  " and " + M_Prefix_Max + " characters",
							  "please try again");
					return;
				}
				
				// first character must be a letter
				if ( !Character.isLetter(vsPref.charAt(0)) )
				{
					showError(badPref,
							  "wallet identifier must begin with a letter",
							  "please try again");
					return;
				}
				
				// only alphanumerics allowed
				String alteredPref = vsPref.replaceAll("[^a-zA-Z0-9]", "");
				// After lowercasing, only a-z and 0-9 survive the strip, so any space, punctuation
				// or non-ASCII letter makes the two strings differ.
				if ( !vsPref.equals(alteredPref) )
				{
					showError(badPref,
							  "can use only upper and lower case letters, " +
					            "and digits",
							  "please try again");
					return;
				}

				// Null when nothing is selected, which the check below treats like an empty
				// choice.
				String pub = (String)m_PubSelect.getSelectedItem();
				if ( (pub == null) || pub.isEmpty() )
				{
					showError("missing voucher publisher",
							  "none selected",
							  "please pick a voucher publisher");
					return;
				}

				// m_PubList entries are suffixes from '@', so the first full publisher ending with
				// the chosen text wins; choosing "@p" matches "n@p". If none matches, the secrets
				// keep the publisher they held before.
				for ( String vPub : m_AllPublishers )
				{
					if ( vPub.endsWith(pub) )
					{
						m_Plugin.getLoginSecrets().setPublisher(vPub);
						break;
					}
				}
				
				// wait for server acknowledgement first
				m_SubmitButton.setEnabled(false);
				sendSelectPublisher();
				
			} // actionPerformed()
		}; // m_Phase1Submit

		// set up to create new safe
		m_PrefixListener = new SafeDocumentListener();
		m_VSprefix = new JTextField(18);
		m_VSprefix.setDropTarget(null); // disable dnd
		m_VSprefix.setHorizontalAlignment(SwingConstants.LEFT);
		m_VSprefix.setToolTipText("<html>Enter " + M_Prefix_Min + "-" +
								  M_Prefix_Max + " lower case letters and" +
								  "<br/>numbers only, " +
								  "beginning with a letter</html>");
		// The listener is attached only here; later initPhase1 calls place the same field again
		// without adding listeners.
		m_VSprefix.getDocument().addDocumentListener(m_PrefixListener);
		// Enter in the field goes to actionPerformed, which moves focus on.
		m_VSprefix.addActionListener(this);
		
		// The long-phrase field and its confirmation each get their own listener bound to that
		// field, because the listener rebuilds text for its own m_TextUI.
		m_LPhUI = new JTextField(12);
		m_LPhUI.setDropTarget(null); // disable dnd
		m_LPhUI.setHorizontalAlignment(SwingConstants.LEFT);
		m_LPhUI.setToolTipText("Please enter only A-Z, a-z, or 0-9 characters");
		m_LPhUI.getDocument().addDocumentListener
			(new LongDocumentListener(m_LPhUI));
		m_LPhUI.addActionListener(this);
		
		m_LPhUIConf = new JTextField(12);
		m_LPhUIConf.setDropTarget(null); // disable dnd
		m_LPhUIConf.setHorizontalAlignment(SwingConstants.LEFT);
		m_LPhUIConf.setToolTipText("Please re-enter your long-phrase to confirm");
		m_LPhUIConf.getDocument().addDocumentListener
			(new LongDocumentListener(m_LPhUIConf));
		m_LPhUIConf.addActionListener(this);

		m_PPhUI = new JTextField(16);
		m_PPhUI.setDropTarget(null); // disable dnd
		m_PPhUI.setHorizontalAlignment(SwingConstants.LEFT);
		m_PPhUI.setToolTipText("Please enter " + M_Passphrase_Min +
							   " to " + M_Passphrase_Max + " characters");
		m_PPhUI.getDocument().addDocumentListener
			(new PhraseDocumentListener(m_PPhUI));
		m_PPhUI.addActionListener(this);
		
		m_PPhUIConf = new JTextField(16);
		m_PPhUIConf.setDropTarget(null); // disable dnd
		m_PPhUIConf.setHorizontalAlignment(SwingConstants.LEFT);
		m_PPhUIConf.setToolTipText("Please re-enter your passphrase to confirm");
		m_PPhUIConf.getDocument().addDocumentListener
			(new PhraseDocumentListener(m_PPhUIConf));
		m_PPhUIConf.addActionListener(this);

		// One answer listener serves all five fields since it keeps no per-field state.
		final String qTTtxt = "Enter your answer to this question";
		m_AnswerListener = new AnswerDocumentListener();
		m_Answer1UI = new JTextField(15);
		m_Answer1UI.setDropTarget(null); // disable dnd
		m_Answer1UI.setHorizontalAlignment(SwingConstants.LEFT);
		m_Answer1UI.setToolTipText(qTTtxt);
		m_Answer1UI.getDocument().addDocumentListener(m_AnswerListener);
		m_Answer1UI.addActionListener(this);

		m_Answer2UI = new JTextField(15);
		m_Answer2UI.setDropTarget(null); // disable dnd
		m_Answer2UI.setHorizontalAlignment(SwingConstants.LEFT);
		m_Answer2UI.setToolTipText(qTTtxt);
		m_Answer2UI.getDocument().addDocumentListener(m_AnswerListener);
		m_Answer2UI.addActionListener(this);

		m_Answer3UI = new JTextField(15);
		m_Answer3UI.setDropTarget(null); // disable dnd
		m_Answer3UI.setHorizontalAlignment(SwingConstants.LEFT);
		m_Answer3UI.setToolTipText(qTTtxt);
		m_Answer3UI.getDocument().addDocumentListener(m_AnswerListener);
		m_Answer3UI.addActionListener(this);

		m_Answer4UI = new JTextField(15);
		m_Answer4UI.setDropTarget(null); // disable dnd
		m_Answer4UI.setHorizontalAlignment(SwingConstants.LEFT);
		m_Answer4UI.setToolTipText(qTTtxt);
		m_Answer4UI.getDocument().addDocumentListener(m_AnswerListener);
		m_Answer4UI.addActionListener(this);

		m_Answer5UI = new JTextField(15);
		m_Answer5UI.setDropTarget(null); // disable dnd
		m_Answer5UI.setHorizontalAlignment(SwingConstants.LEFT);
		m_Answer5UI.setToolTipText(qTTtxt);
		m_Answer5UI.getDocument().addDocumentListener(m_AnswerListener);
		m_Answer5UI.addActionListener(this);

	} // NewSafePane()

	// set up the initial UI elements
	public void initPhase1()
	{
		// reset cursor in case it was hourglass/watch/thinking
		setCursor(null);
		
		// With no publisher list it sends REQ_create_safe and returns before touching the layout,
		// so this method builds nothing until m_PubList holds at least one entry.
		if ( (m_PubList == null) || m_PubList.isEmpty() )
		{
			// try again, let's see if we can get a voucher-pub
			sendCreateSafe();
			return;
		}
	
		m_FirstPage = true; // init so we don't jam the submit button
		
		// we have a list to pick from
		boolean needPubSelect = true;
		// A fresh combo box is built on each call from a copy of the current short publisher list.
		m_PubSelect = new JComboBox<String>(new Vector<String>(m_PubList));
	
		// if just one item, pick it as the selected choice and do
		// not require selection by the user
		if ( m_PubList.size() == 1 )
		{
			// With one publisher, needPubSelect turns off the combo and its prompt in the layout
			// and changes the button tooltip.
			m_PubSelect.setSelectedItem(0);
			needPubSelect = false;
		}
		
		// make the wallet pane
		if ( m_IsSuccessor )
			m_TitlebarText = "Creating a Successor Wallet (Step 1)";
		else
			m_TitlebarText = "Wallet Login Creation (Step 1)";
		setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
		// Emptying the old scroll pane and then the panel discards whatever screen was shown
		// before, from an earlier phase or a repeated call.
		if ( m_ScrollPane != null )
			m_ScrollPane.removeAll();
		removeAll();
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTH;
		JPanel selectPane = new JPanel(gbl);
		// REMAINDER gridwidth with glue at top and bottom stacks one component per row, centred in
		// a single column.
		selectPane.add(Box.createVerticalGlue(), gbc);
		
		// put the voucher-prefix chooser in
		m_HavePrefix = false;
		// The prefix flag was reset just above, so Continue starts disabled even when the reused
		// field still holds text.
		String prefTxt = "Enter an identifying name for your new wallet";
		JLabel prefPrompt = new JLabel(prefTxt, SwingConstants.CENTER);
		prefPrompt.setFont(M_PromptFont);
		selectPane.add(prefPrompt, gbc);
		selectPane.add(Box.createVerticalStrut(10), gbc);
		selectPane.add(m_VSprefix, gbc);
	
		// add voucher publisher selection UI elements
		if ( needPubSelect )
		{
			selectPane.add(Box.createVerticalStrut(45), gbc);
			JLabel pubPrompt = new JLabel
				("Select the voucher publisher for your wallet login",
				 SwingConstants.CENTER);
			pubPrompt.setFont(M_PromptFont);
			m_PubSelect.setToolTipText("Pick desired publisher from list");
			// The combo box sends its action events to actionPerformed, which moves focus off it
			// after a pick.
			m_PubSelect.addActionListener(this);
			pubPrompt.setLabelFor(m_PubSelect);
			selectPane.add(pubPrompt, gbc);
			selectPane.add(Box.createVerticalStrut(5), gbc);
			selectPane.add(m_PubSelect, gbc);
		}
	
		selectPane.add(Box.createVerticalStrut(55), gbc);
		
		// Abort clears the panel and returns to login, or for a successor wallet makes two
		// transitions in turn, home-return and then main menu, each queued and then made.
		AbstractAction abort = new AbstractAction("Abort")
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				// abort creating the wallet
				removeAll();
				if ( !m_IsSuccessor )
				{
					m_TabManager.queueTransition(new Integer(WTabManager.M_LOGIN1));
					m_TabManager.makeTransition();
				}
				else
				{
					// successor wallet creation aborted
					m_TabManager.queueTransition(new Integer(WTabManager.M_HOME_RETURN));
					m_TabManager.makeTransition();
					m_TabManager.queueTransition(new Integer(WTabManager.M_GO_MAIN_MENU));
					m_TabManager.makeTransition();
				}
			}
		};
		JButton abortButton = new JButton(abort);
		abortButton.setToolTipText("Click here to abort wallet creation");
		abortButton.setFont(m_Plugin.M_ButtonFont);    
		abortButton.setFocusable(false);
		
		// Built on the Continue action from the constructor and disabled until the prefix listener
		// reports a valid length.
		m_SubmitButton = new JButton(m_Phase1Submit);
		String buttonTtext = null;
		if ( !needPubSelect )
			buttonTtext = "Enter the identifying name for your wallet";
		else
			buttonTtext = "<html>Select your publisher, and enter<br/>" +
						  "your wallet identifying name</html>";
		m_SubmitButton.setToolTipText(buttonTtext);
		m_SubmitButton.setFont(m_Plugin.M_ButtonFont);    
		m_SubmitButton.setDefaultCapable(true);
		m_SubmitButton.setEnabled(false); // until user selects a name or pub
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.setBorder(null); 
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(abortButton);
		buttonPane.add(Box.createHorizontalStrut(135));
		buttonPane.add(m_SubmitButton);
		buttonPane.add(Box.createHorizontalGlue());
		
		selectPane.add(buttonPane, gbc);
		selectPane.add(Box.createVerticalGlue(), gbc);
		m_ScrollPane = new JScrollPane(selectPane);
		m_ScrollPane.setBorder(null); 
		add(m_ScrollPane);
		// The default button is set only when the panel already sits in a window with a root pane.
		JRootPane jrp = getRootPane(); 
		if ( jrp != null )
		{
			jrp.setDefaultButton(m_SubmitButton);
		}
		m_VSprefix.requestFocusInWindow();
		
	} // initPhase1()

	// set up the next UI screen
	public void initPhase2()
	{
		// Needs the key parameters stored by setKeySpecs; without them it logs and leaves the
		// current screen in place.
		if ( m_KeySpecs == null )
		{
			Log.error("Null key specs reply, cannot init phase 2 wallet creation");
			return;
		}
		
		// Clears the phase-1 screen before the progress bar is shown.
		if ( m_ScrollPane != null )
			m_ScrollPane.removeAll();
		removeAll();
		
		// show keygen progress, and spawn a thread to do keygen
		m_KeyProgress = new JProgressBar(JProgressBar.HORIZONTAL);
		m_KeyProgress.setIndeterminate(true);
		// Algorithm "EC" with minimum length 256 would read "Generating EC key pair size 256,
		// please wait".
		m_KeyProgress.setString("Generating " + m_KeySpecs.getAlgorithm() + 
								" key pair size " + m_KeySpecs.getMin_length() +
								", please wait");
		m_KeyProgress.setStringPainted(true);
		m_KeyProgress.setBackground(Color.LIGHT_GRAY);
		m_KeyProgress.setOpaque(true);
		m_KeyProgress.setFont(new Font("SansSerif", Font.BOLD, 16));
		m_KeyProgress.setPreferredSize(new Dimension(450, 50));

		// The worker thread starts here and runs apart from this method, which returns right after
		// adding the progress panel.
		KeygenTask kgt = new KeygenTask();
		(new Thread(kgt)).start();
		
		// make sure the user knows we are doing stuff
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		// let's do it!
		JPanel prog = new JPanel();
		prog.setLayout(new BoxLayout(prog, BoxLayout.Y_AXIS));
		prog.setBorder(null);
		prog.add(Box.createVerticalStrut(160));
		prog.add(m_KeyProgress);
		add(prog);
		
		// note completion in phase-3 UI setup

	} // initPhase2()

	// set up the remaining UI elements
	public void initPhase3()
	{
		// The progress screen is removed and the cursor reset before any check, so an early return
		// below leaves an empty panel.
		removeAll(); // clears key prog UI
		revalidate();
		setCursor(null);

		// Needs the reply stored by setSafeData.
		if ( m_SafeData == null )
		{
			Log.error("Null safe data reply, cannot init phase 3 wallet creation");
			return;
		}
		
		m_FirstPage = false; // submit button now tracks the phase 2 fields
		
		// try to parse the cert, and reject if unable
		String certStr = m_SafeData.getCertificate();
		// The certificate arrives base64 encoded; a null result means it did not decode, and the
		// phase ends after logging.
		X509Certificate vsCert = EncodingUtils.getCertFromBase64Str(certStr);
		if ( vsCert == null )
		{
			Log.error("Unable to parse signed certificate");
			return;
		}
		
		// store needed items
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		HashMap<String, ArrayList<InetSocketAddress>> keyServers =
			secrets.getKeyServers();
		String pksDomain = m_SafeData.getKey_server_domain();
		ArrayList<InetSocketAddress> vpKS =
			m_SafeData.getKey_server_addr();
		String VSnumber = null, vouchIndex = null, vouchRdCap = null,
			   receiptIndex = null, receiptRdCap = null,
			   receiptRwCap = null, vouchRwCap = null;
		// Both the key-server domain and its address list must be non-empty; otherwise the else
		// branch reports a missing key server.
		if ( !pksDomain.isEmpty() && !vpKS.isEmpty() )
		{
			ArrayList<InetSocketAddress> keyList =
				keyServers.get(pksDomain);
			// A new domain takes the reply's list directly; a known domain has the reply's
			// addresses appended without removing duplicates.
			if ( keyList == null )
			{
				keyServers.put(pksDomain, vpKS);
			}
			else
			{
				keyList.addAll(vpKS);
			}

			// Gets the VP public key through the plugin's key-server listener; a null key ends the
			// phase with no error shown.
			PublicKey vpKey =
				m_Plugin.getPKSListener().obtainVPpubkey(null); // get VP's key
			if ( vpKey == null )
				return;
			
			secrets.setVPKey(vpKey);
			String verfErr = "unable to verify certificate from VP";
			try
			{
				// Checks that the wallet certificate was signed with the VP key just stored; each
				// failure type is logged and shown under the same headline.
				vsCert.verify(secrets.getVPKey());
			}
			catch ( CertificateException ce )
			{
				Log.error(verfErr , ce);
				showError(verfErr, ce.getMessage());
				return;
			}
			catch ( InvalidKeyException ike )
			{
				Log.error(verfErr , ike);
				showError(verfErr, ike.getMessage());
				return;
			}
			catch ( SignatureException se )
			{
				Log.error(verfErr , se);
				showError(verfErr, se.getMessage());
				return;
			}
			catch ( NoSuchAlgorithmException nsae )
			{
				Log.error(verfErr , nsae);
				showError(verfErr, nsae.getMessage());
				return;
			}
			catch ( NoSuchProviderException nspe )
			{
				Log.error(verfErr , nspe);
				showError(verfErr, nspe.getMessage());
				return;
			}
			
			// The caps block was encrypted to the public key made by KeygenTask, so the matching
			// private key from the secrets decrypts it; null means decryption failed.
			PrivateKey privKey = secrets.getPrivKey();
			String vsCap = EncodingUtils.getStrFromBase64PubkeyEnc
				(m_SafeData.getCap_blob(), privKey);
			if ( vsCap == null )
			{
				Log.error("Unable to decrypt vs_caps block with private key");
				return;
			}
			
			// decrypted block to text, parse it
			Element vsCapsElt = EncodingUtils.buildElement(vsCap);
			if ( vsCapsElt == null )
			{
				Log.error("<vs_caps> block did not parse");
				showError("could not set voucher safe caps block", "parse error");
				return;
			}

			try
			{
				// Every listed element must be present, and the two index elements must also be
				// non-empty after trimming; any gap throws DocumentException, caught below to show
				// its message.
				Element vsNumElt = vsCapsElt.element("VS_number");
				if ( vsNumElt == null )
					throw new DocumentException("VS number missing");
				VSnumber = vsNumElt.getTextTrim();
				
				Element vsIdxElt = vsCapsElt.element("voucher_index");
				if ( vsIdxElt == null )
					throw new DocumentException("voucher index is missing");
				vouchIndex = vsIdxElt.getTextTrim();
				if ( vouchIndex.isEmpty() )
					throw new DocumentException("voucher index is empty");
				
				Element vouchRdElt = vsCapsElt.element("voucher_rd_cap");
				if ( vouchRdElt == null )
					throw new DocumentException("voucher read cap is missing");
				vouchRdCap = vouchRdElt.getTextTrim();

				Element vouchRwElt = vsCapsElt.element("voucher_rw_cap");
				if ( vouchRwElt == null )
					throw new DocumentException("voucher readwrite cap missing");
				vouchRwCap = vouchRwElt.getTextTrim();

				Element recIdxElt = vsCapsElt.element("receipts_index");
				if ( recIdxElt == null )
					throw new DocumentException("receipt index is missing");
				receiptIndex = recIdxElt.getTextTrim();
				if ( receiptIndex.isEmpty() )
					throw new DocumentException("receipt index is empty");
				
				Element rectRdElt = vsCapsElt.element("receipts_rd_cap");
				if ( rectRdElt == null )
					throw new DocumentException("receipt read cap is missing");
				receiptRdCap = rectRdElt.getTextTrim();

				Element rectRwElt = vsCapsElt.element("receipts_rw_cap");
				if ( rectRwElt == null )
					throw new DocumentException("receipt readwrite cap missing");
				receiptRwCap = rectRwElt.getTextTrim();
			}
			catch ( DocumentException de )
			{
				Log.error("Error parsing <vs_caps/> blob", de);
				showError("could not parse safe capabilities", de.getMessage());
				return;
			}

			// if we get this far, it appears that everything went alright,
			// so save the secrets
			if ( !secrets.initialize(VSnumber, vsCert, privKey, vouchIndex.toCharArray(),
									 vouchRdCap.toCharArray(), receiptIndex.toCharArray(),
									 receiptRwCap.toCharArray(),
									 "**temp**".toCharArray(), vouchRwCap) )
			{
				// Secrets are stored only after every parse step above has passed; initialize
				// returning false ends the phase without showing an error.
				Log.error("Unable to initialize login secrets");
				return;
			}
		}
		else
		{
			Log.error("Missing or invalid VP key server");
			showError("unable to init new wallet", "cannot find key server");
			return;
		}
		
		// set up for user to input PIN, long-phrase, and passphrase
		m_PINLength = m_SafeData.getPin_length();
		String initErr = "cannot initialize wallet";
		// A zero or negative PIN length from the reply is refused, since the PIN fields and checks
		// rely on it being positive.
		if ( m_PINLength <= 0 )
		{
			Log.error("Illegal PIN length specified, " + m_PINLength);
			showError(initErr, "illegal zero PIN length specified by VP");
			return;
		}
		
		// The five questions are checked in order, so the first missing one is the one reported.
		if ( m_SafeData.getRecovery_ques_1().isEmpty() )
		{
			Log.error("First recovery question is missing!");
			showError(initErr, "first recovery question is missing");
			return;
		}
		
		if ( m_SafeData.getRecovery_ques_2().isEmpty() )
		{
			Log.error("Second recovery question is missing!");
			showError(initErr, "second recovery question is missing");
			return;
		}
	
		if ( m_SafeData.getRecovery_ques_3().isEmpty() )
		{
			Log.error("Third recovery question is missing!");
			showError(initErr, "third recovery question is missing");
			return;
		}
	
		if ( m_SafeData.getRecovery_ques_4().isEmpty() )
		{
			Log.error("Fourth recovery question is missing!");
			showError(initErr, "fourth recovery question is missing");
			return;
		}
	
		if ( m_SafeData.getRecovery_ques_5().isEmpty() )
		{
			Log.error("Fifth recovery question is missing!");
			showError(initErr, "fifth recovery question is missing");
			return;
		}
		
		if ( m_IsSuccessor )
			m_TitlebarText = "Creating a Successor Wallet (Step 2)";
		else
			m_TitlebarText = "Wallet Login Creation (Step 2)";

		if ( m_ScrollPane != null )
			m_ScrollPane.removeAll();
		removeAll();
		setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		JPanel createPane = new JPanel(gbl);
		createPane.add(Box.createVerticalGlue(), gbc);

		// show new wallet number
		JPanel vsGrp = new JPanel(gbl);
		vsGrp.setBorder(BorderFactory.createTitledBorder("Your new wallet ID"));
		// The wallet number is shown in a read-only text field styled like a label, so it can
		// still be selected and copied.
		JTextField vsNum = new JTextField(VSnumber);
		vsNum.setDropTarget(null); // disable dnd
		vsNum.setFont(new Font("SansSerif", Font.BOLD, 18));
		vsNum.setBorder(null);
		vsNum.setEditable(false);
		vsNum.setBackground(m_Plugin.m_LabelBackColor);
		vsGrp.add(vsNum, gbc);
		JLabel showVS = new JLabel("Please record this in a safe place.");
		showVS.setFont(M_PromptFont);
		vsGrp.add(Box.createVerticalStrut(5), gbc);
		vsGrp.add(showVS, gbc);
		createPane.add(vsGrp, gbc);
		
		createPane.add(Box.createVerticalStrut(10), gbc);

		// prompt for PIN, long-phrase, and passphrase
		gbc.anchor = GridBagConstraints.NORTHWEST;
		// PIN fields are made anew on each call, sized in columns to the PIN length, each with its
		// own listener.
		m_PINUI = new JTextField(m_PINLength);
		m_PINUI.setDropTarget(null); // disable dnd
		m_PINUI.setHorizontalAlignment(SwingConstants.LEFT);
		m_PINUI.setToolTipText
			 ("A valid PIN is all digits");
		m_PINUI.getDocument().addDocumentListener(new PINDocumentListener(m_PINUI));
		m_PINUI.addActionListener(this);
		
		m_PINUIConf = new JTextField(m_PINLength);
		m_PINUIConf.setDropTarget(null); // disable dnd
		m_PINUIConf.setHorizontalAlignment(SwingConstants.LEFT);
		m_PINUIConf.setToolTipText("Please re-enter your PIN to confirm");
		m_PINUIConf.getDocument().addDocumentListener
			(new PINDocumentListener(m_PINUIConf));
		m_PINUIConf.addActionListener(this);
		
		JLabel pinLab = new JLabel
			("Please enter a PIN of " + m_PINLength + " digits:",
			 SwingConstants.RIGHT);
		pinLab.setLabelFor(m_PINUI);
		pinLab.setFont(M_PromptFont);
		// RELATIVE for the label and REMAINDER for its field put each prompt and field on one row;
		// the same pattern repeats for every pair below.
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		createPane.add(pinLab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		createPane.add(m_PINUI, gbc);
		
		JLabel confLab = new JLabel("Confirm PIN:", SwingConstants.RIGHT);
		confLab.setFont(M_PromptFont);
		confLab.setLabelFor(m_PINUIConf);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		createPane.add(confLab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		createPane.add(m_PINUIConf, gbc);

		createPane.add(Box.createVerticalStrut(10), gbc);
		
		JTextArea lpDesc = new JTextArea("Please enter a long-phrase of between " +
										 M_Longphrase_Min + " and " +
										 M_Longphrase_Max + " characters, " +
										 "which must be upper or " +
										 "lower case letters, or digits.");
		lpDesc.setEditable(false);
		lpDesc.setLineWrap(true);
		lpDesc.setWrapStyleWord(true);
		lpDesc.setFocusable(false);
		lpDesc.setBackground(m_Plugin.m_LabelBackColor);
		lpDesc.setFont(M_PromptFont);
		lpDesc.setBorder(null);
		// HORIZONTAL fill lets the wrapping description span the row; fill is set back to NONE
		// before the next label.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		createPane.add(lpDesc, gbc);
		
		createPane.add(Box.createVerticalStrut(5), gbc);
		
		JLabel lpLab = new JLabel("Enter your long-phrase:", SwingConstants.RIGHT);
		lpLab.setLabelFor(m_LPhUI);
		lpLab.setFont(M_PromptFont);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.NONE;
		createPane.add(lpLab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		createPane.add(m_LPhUI, gbc);
		final JLabel lpConfLab = new JLabel("Confirm long-phrase:",
											SwingConstants.RIGHT);
		lpConfLab.setFont(M_PromptFont);
		lpConfLab.setLabelFor(m_LPhUIConf);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		createPane.add(lpConfLab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		createPane.add(m_LPhUIConf, gbc);

		createPane.add(Box.createVerticalStrut(10), gbc);
		
		JTextArea ppDesc = new JTextArea("Please enter a passphrase of " +
										 M_Passphrase_Min + "-" +
										 M_Passphrase_Max + " characters.  " +
										 "This phrase accesses your private key.");
		ppDesc.setEditable(false);
		ppDesc.setLineWrap(true);
		ppDesc.setWrapStyleWord(true);
		ppDesc.setFocusable(false);
		ppDesc.setBackground(m_Plugin.m_LabelBackColor);
		ppDesc.setFont(M_PromptFont);
		ppDesc.setBorder(null);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		createPane.add(ppDesc, gbc);

		createPane.add(Box.createVerticalStrut(5), gbc);
		
		final JLabel ppLab = new JLabel("Enter your passphrase:",
										SwingConstants.RIGHT);
		ppLab.setFont(M_PromptFont);
		ppLab.setLabelFor(m_PPhUI);
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		createPane.add(ppLab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		createPane.add(m_PPhUI, gbc);
		
		final JLabel ppConfLab = new JLabel("Confirm passphrase:",
											SwingConstants.RIGHT);
		ppConfLab.setFont(M_PromptFont);
		ppConfLab.setLabelFor(m_PPhUIConf);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		createPane.add(ppConfLab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		createPane.add(m_PPhUIConf, gbc);

		createPane.add(Box.createVerticalStrut(10), gbc);

		String recovDesc = "Please enter your answers to the following " +
						   "five standard questions.  Should you ever lose " +
						   "your PIN, long-phrase, or passphrase, " +
						   "you can recover them by entering the same " +
						   "answers to these questions.  Your answers must " +
						   "match exactly (including punctuation and spaces " +
						   "but not case), so please record your answers " +
						   "in a safe place for future reference.";
		JTextArea recovExpl = new JTextArea(recovDesc);
		recovExpl.setEditable(false);
		recovExpl.setLineWrap(true);
		recovExpl.setWrapStyleWord(true);
		recovExpl.setFocusable(false);
		recovExpl.setBackground(m_Plugin.m_LabelBackColor);
		recovExpl.setBorder(null);
		recovExpl.setFont(M_PromptFont);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		createPane.add(recovExpl, gbc);
		
		createPane.add(Box.createVerticalStrut(10), gbc);

		// The question texts come straight from the reply and become the answer labels.
		JLabel q1Lab = new JLabel(m_SafeData.getRecovery_ques_1() + ": ",
								  SwingConstants.RIGHT);
		q1Lab.setFont(M_PromptFont);
		q1Lab.setLabelFor(m_Answer1UI);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.NONE;
		createPane.add(q1Lab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		createPane.add(m_Answer1UI, gbc);

		JLabel q2Lab = new JLabel(m_SafeData.getRecovery_ques_2() + ": ",
								  SwingConstants.RIGHT);
		q2Lab.setFont(M_PromptFont);
		q2Lab.setLabelFor(m_Answer2UI);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		createPane.add(q2Lab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		createPane.add(m_Answer2UI, gbc);

		JLabel q3Lab = new JLabel(m_SafeData.getRecovery_ques_3() + ": ",
								  SwingConstants.RIGHT);
		q3Lab.setFont(M_PromptFont);
		q3Lab.setLabelFor(m_Answer3UI);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		createPane.add(q3Lab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		createPane.add(m_Answer3UI, gbc);

		JLabel q4Lab = new JLabel(m_SafeData.getRecovery_ques_4() + ": ",
								  SwingConstants.RIGHT);
		q4Lab.setFont(M_PromptFont);
		q4Lab.setLabelFor(m_Answer4UI);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		createPane.add(q4Lab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		createPane.add(m_Answer4UI, gbc);

		JLabel q5Lab = new JLabel(m_SafeData.getRecovery_ques_5() + ": ",
								  SwingConstants.RIGHT);
		q5Lab.setFont(M_PromptFont);
		q5Lab.setLabelFor(m_Answer5UI);
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		createPane.add(q5Lab, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		createPane.add(m_Answer5UI, gbc);

		createPane.add(Box.createVerticalStrut(10), gbc);
		
		// need a submit button, set action to ensure all fields meet requirements
		setPhase3Action();

		// The Create action must exist before the button is built on it, which is why
		// setPhase3Action runs just above.
		m_SubmitButton = new JButton(m_Phase2Submit);
		m_SubmitButton.setFont(m_Plugin.M_ButtonFont);    
		m_SubmitButton.setDefaultCapable(true);
		// Sets the starting enabled state and the tooltip listing what is still missing, since the
		// reused fields may already hold text.
		updateSubmitButtonState();
		gbc.anchor = GridBagConstraints.NORTH;
		createPane.add(m_SubmitButton, gbc);
		createPane.add(Box.createVerticalGlue(), gbc);
		m_ScrollPane = new JScrollPane(createPane);
		m_ScrollPane.setBorder(null);
		add(m_ScrollPane);
		JRootPane jrp = getRootPane();
		if ( jrp != null )
			jrp.setDefaultButton(m_SubmitButton);
		m_PINUI.requestFocusInWindow();
		
	} // initPhase3()

	// final screen, showing success/failure of wallet creation
	public void initPhase4()
	{
		m_TitlebarText = "Wallet Login Creation (Confirmation)";

		if ( m_ScrollPane != null )
			m_ScrollPane.removeAll();
		setBorder(BorderFactory.createTitledBorder(m_TitlebarText));

		removeAll();
		setCursor(null);

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTH;
		// lastItemConstraints gives REMAINDER width and HORIZONTAL fill, so each item below fills
		// its own row.
		lastItemConstraints(gbc);
		JPanel confPane = new JPanel(gbl);
		confPane.setBorder(null);
		confPane.add(Box.createVerticalGlue(), gbc);
		// Needs the reply stored by setInitRep; an ERROR type shows the server's code and message
		// with a Return to Login button and returns.
		if ( m_SafeInitRep.getType() == IQ.Type.ERROR )
		{
			String errMsg =
				"\nUnable to initialize your new wallet.\n" +
				"Error code " + m_SafeInitRep.getErrcode() + ": " +
				m_SafeInitRep.getErrmsg() + ".\n\n" +
				"Please try again later.\n";
			JTextArea errTxt = new JTextArea(errMsg, 8, 40);
			errTxt.setEditable(false);
			errTxt.setLineWrap(true);
			errTxt.setWrapStyleWord(true);
			confPane.add(errTxt, gbc);
			confPane.add(Box.createVerticalStrut(20), gbc);

			AbstractAction confirmed = new AbstractAction("Return to Login")
			{
				public void actionPerformed(ActionEvent actionEvent)
				{
					m_TabManager.queueTransition(new Integer(WTabManager.M_LOGIN1));
					m_TabManager.makeTransition();
				}
			};

			m_SubmitButton = new JButton(confirmed);
			m_SubmitButton.setToolTipText("Click here to return to login screen");
			m_SubmitButton.setFont(m_Plugin.M_ButtonFont);    
			confPane.add(m_SubmitButton, gbc);
			m_ScrollPane = new JScrollPane(confPane);
			m_ScrollPane.setBorder(null);
			add(m_ScrollPane);
			return;
		}
		
		// wallet creation went OK, show the login data to the user, and
		// request that it be recorded
		JLabel header = new JLabel("Your new wallet's login data",
								   SwingConstants.CENTER);
		header.setFont(M_PromptFont);
		confPane.add(header, gbc);
		confPane.add(Box.createVerticalStrut(10), gbc);
		StringBuilder loginTxt = new StringBuilder(1024);
		JTextArea loginData = new JTextArea(5, 40);
		loginData.setEditable(false);
		loginData.setLineWrap(true);
		loginData.setWrapStyleWord(true);
		loginData.setBackground(m_Plugin.m_LabelBackColor);
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		// Shows the wallet number, the accepted PIN and the raw text of the long-phrase and
		// passphrase fields.
		loginTxt.append("Your wallet ID is:  " + secrets.getVSnumber());
		loginTxt.append("\n\nYour PIN is:\t\t   " + m_PIN + "\n");
		loginTxt.append("Your long-phrase is:\t   " + m_LPhUI.getText() + "\n");
		loginTxt.append("Your passphrase is:\t   " + m_PPhUI.getText());
		loginData.setText(loginTxt.toString());
		confPane.add(loginData, gbc);
		confPane.add(Box.createVerticalStrut(30), gbc);
		JLabel rheader = new JLabel("Your wallet's recovery data",
								   SwingConstants.CENTER);
		rheader.setFont(M_PromptFont);
		confPane.add(rheader, gbc);
		confPane.add(Box.createVerticalStrut(10), gbc);
		StringBuilder recovTxt = new StringBuilder(1024);
		JTextArea recovData = new JTextArea(5, 40);
		recovData.setEditable(false);
		recovData.setLineWrap(true);
		recovData.setWrapStyleWord(true);
		recovData.setBackground(m_Plugin.m_LabelBackColor);
		
		// Pads each question toward 32 characters with tabs of width 8: a 10-character question
		// gives diff 22, 22 / 8 = 2 tabs, then ":\t" and the answer; a question of 32 or more
		// characters gets no padding.
		int desLen = 32, tabLen = 8;
		String ques = m_SafeData.getRecovery_ques_1();
		recovTxt.append(ques);
		int diff = desLen - ques.length();
		if ( diff > 0 )
		{
			for ( int i = 0; i < (diff / tabLen); i++)
			  recovTxt.append("\t");
		}
		recovTxt.append(":\t");
		// Answers are lowercased as in the recovery key built by sendInitSafe, but not trimmed.
		recovTxt.append(m_Answer1UI.getText().toLowerCase() + "\n");
		
		ques = m_SafeData.getRecovery_ques_2();
		diff = desLen - ques.length();
		recovTxt.append(ques);
		if ( diff > 0 )
		{
			for ( int i = 0; i < (diff / tabLen); i++)
			  recovTxt.append("\t");
		}
		recovTxt.append(":\t");
		recovTxt.append(m_Answer2UI.getText().toLowerCase() + "\n");

		ques = m_SafeData.getRecovery_ques_3();
		diff = desLen - ques.length();
		recovTxt.append(ques);
		if ( diff > 0 )
		{
			for ( int i = 0; i < (diff / tabLen); i++)
			  recovTxt.append("\t");
		}
		recovTxt.append(":\t");
		recovTxt.append(m_Answer3UI.getText().toLowerCase() + "\n");

		ques = m_SafeData.getRecovery_ques_4();
		diff = desLen - ques.length();
		recovTxt.append(ques);
		if ( diff > 0 )
		{
			for ( int i = 0; i < (diff / tabLen); i++)
			  recovTxt.append("\t");
		}
		recovTxt.append(":\t");
		recovTxt.append(m_Answer4UI.getText().toLowerCase() + "\n");

		ques = m_SafeData.getRecovery_ques_5();
		diff = desLen - ques.length();
		recovTxt.append(ques);
		if ( diff > 0 )
		{
			for ( int i = 0; i < (diff / tabLen); i++)
			  recovTxt.append("\t");
		}
		recovTxt.append(":\t");
		recovTxt.append(m_Answer5UI.getText().toLowerCase());
		recovData.setText(recovTxt.toString());

		confPane.add(recovData, gbc);
		confPane.add(Box.createVerticalStrut(10), gbc);
		JLabel instructs = new JLabel
			("Please record this data securely, and keep it strictly private.");
		instructs.setFont(M_PromptFont);
		confPane.add(instructs, gbc);
		confPane.add(Box.createVerticalStrut(20), gbc);

		VSPreferences prefs = m_Plugin.getUserPreferences();
		// Only when the user preference is on does it show the voucher index, the voucher
		// read-write cap and the base64 private key.
		if ( prefs.getSafeKeysDisp() )
		{
			JPanel capGrp = new JPanel(gbl);
			capGrp.setBorder(BorderFactory.createTitledBorder("Your wallet's cap/key data"));
			JLabel hashLab = new JLabel("SDS Voucher/Token folder hash: ",
										SwingConstants.RIGHT);
			// The voucher index is held as a char array and turned into a String for display.
			String hashVal = new String(secrets.getVoucherIndex());
			JTextArea hash = new JTextArea(hashVal, 2, 30);
			hash.setEditable(false);
			hash.setLineWrap(true);
			firstItemConstraints(gbc);
			capGrp.add(hashLab, gbc);
			lastItemConstraints(gbc);
			capGrp.add(hash, gbc);
			capGrp.add(Box.createVerticalStrut(20), gbc);
			JLabel capLab = new JLabel("SDS Voucher/Token folder enc cap: ",
										SwingConstants.RIGHT);
			JTextArea cap = new JTextArea(secrets.getVouchRWCap(), 6, 40);
			cap.setEditable(false);
			cap.setLineWrap(true);
			firstItemConstraints(gbc);
			capGrp.add(capLab, gbc);
			lastItemConstraints(gbc);
			capGrp.add(cap, gbc);
			capGrp.add(Box.createVerticalStrut(20), gbc);
			JLabel keyLab = new JLabel("VS private key: ",
										SwingConstants.RIGHT);
			String keyVal = StringUtils.encodeBase64
				(secrets.getPrivKey().getEncoded(), false);
			JTextArea key = new JTextArea(keyVal, 23, 40);
			key.setEditable(false);
			key.setLineWrap(true);
			firstItemConstraints(gbc);
			capGrp.add(keyLab, gbc);
			lastItemConstraints(gbc);
			capGrp.add(key, gbc);
	
			confPane.add(capGrp, gbc);
			confPane.add(Box.createVerticalStrut(10), gbc);
		}

		// Acknowledged clears this screen; for a successor wallet it first hands the new wallet
		// number, voucher index and read-write cap to the close-safe pane and goes to
		// M_CLOSE_SAFE2, otherwise it goes to login.
		AbstractAction confirmed = new AbstractAction("Acknowledged")
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				m_ScrollPane.removeAll();
				removeAll();
				if ( m_IsSuccessor )
				{
					// pass the successor wallet data to the close safe pane
					m_TabManager.getCloseSafePane().
						setSuccessorSafeData(secrets.getVSnumber(),
											 secrets.getVoucherIndex(),
											 secrets.getVouchRWCap());
					m_TabManager.queueTransition(new Integer(WTabManager.M_CLOSE_SAFE2));
				}
				else
				{
					// NOT closing the original
					m_TabManager.queueTransition(new Integer(WTabManager.M_LOGIN1));
				}
				m_TabManager.makeTransition();
			}
		};
		
		m_SubmitButton = new JButton(confirmed);
		if ( m_IsSuccessor )
			m_SubmitButton.setToolTipText
				("Click here to continue closing your original wallet");
		else
			m_SubmitButton.setToolTipText("Click here to proceed to login screen");
		m_SubmitButton.setFont(m_Plugin.M_ButtonFont);    
		m_SubmitButton.setDefaultCapable(true);
		// Fill NONE keeps the button at its preferred size instead of stretching across the row as
		// lastItemConstraints set.
		gbc.fill = GridBagConstraints.NONE;
		confPane.add(m_SubmitButton, gbc);
		confPane.add(Box.createVerticalGlue(), gbc);
		m_ScrollPane = new JScrollPane(confPane);
		m_ScrollPane.setBorder(null);
		add(m_ScrollPane);
		JRootPane jrp = getRootPane();
		if ( jrp != null )
			jrp.setDefaultButton(m_SubmitButton);
		
	} // initPhase4()

	/**
	 * Sets gbc for the first cell of a two-cell row, next-to-last width with no fill; a null
	 * argument is ignored.
	 */
	private void firstItemConstraints(GridBagConstraints gbc)
	{
		if ( gbc != null )
		{
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.fill = GridBagConstraints.NONE;
		}
	} // firstItemConstraints()

	/**
	 * Sets gbc for the last cell of a row, taking the rest of the row and stretching horizontally;
	 * a null argument is ignored.
	 */
	private void lastItemConstraints(GridBagConstraints gbc)
	{
		if ( gbc != null )
		{
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
		}
	} // lastItemConstraints()

	/**
	 * Builds the Create action for phase 3; each call replaces m_Phase2Submit, so it must run
	 * before the submit button is built on it.
	 */
	private void setPhase3Action()
	{
		m_Phase2Submit = new AbstractAction("Create")
		{
			// Checks in a fixed order, PIN, long-phrase, passphrase and then the five answers,
			// stopping at the first failure with a message. Each group turns read-only as soon as
			// it passes, before later groups are checked; on full success the button is disabled,
			// the wait cursor shown and sendInitSafe called.
			public void actionPerformed(ActionEvent actionEvent)
			{
				// verify and set the PIN
				String pinStr = new String(m_PINUI.getText().trim());
				if ( !setPIN(pinStr) )
					return;

				// verify that PIN confirmation is the same
				String pinConfStr = new String(m_PINUIConf.getText().trim());
				if ( !pinStr.equals(pinConfStr) )
				{
					showError("cannot set PIN",
							  "PIN and PIN confirmation do not match",
							  "please re-enter PIN");
					return;
				}
				
				m_PINUI.setEditable(false);
				m_PINUIConf.setEditable(false);
				
				// PIN OK, verify and set the long-phrase
				String lpStr = m_LPhUI.getText().trim();
				// setLongPhrase both checks the text and stores it in m_LongPhrase.
				if ( !setLongPhrase(lpStr) )
					return;

				// verify that the LP confirmation is the same
				String lpConfStr = m_LPhUIConf.getText().trim();
				if ( !lpConfStr.equals(lpStr) )
				{
					showError("cannot set long-phrase",
							  "long-phrase and its confirmation do not match",
							  "please re-enter long-phrase");
					return;
				}
				m_LPhUI.setEditable(false);
				m_LPhUIConf.setEditable(false);
				
				// verify and set the passphrase
				String ppStr = new String(m_PPhUI.getText().trim());
				if ( !setPassphrase(ppStr) )
					return;

				// verify that the passphrase confirmation is the same
				String ppConfStr = new String(m_PPhUIConf.getText().trim());
				if ( !ppConfStr.equals(ppStr) )
				{
					showError("cannot set passphrase",
							  "passphrase and its confirmation do not match",
							  "please re-enter passphrase");
					return;
				}
				m_PPhUI.setEditable(false);
				m_PPhUIConf.setEditable(false);

				// verify the answers to the recovery questions are present
				final String notEmp = "answer cannot be empty";
				// Trimmed, so an answer of spaces alone is refused here.
				String ans1 = m_Answer1UI.getText().trim();
				if ( (ans1 == null) || ans1.isEmpty() )
				{
					showError("unsuitable answer to first recovery question",
							  notEmp, "please re-enter your answer");
					return;
				}
	
				m_Answer1UI.setEditable(false);
				
				String ans2 = m_Answer2UI.getText().trim();
				if ( (ans2 == null) || ans2.isEmpty() )
				{
					showError("unsuitable answer to second recovery question",
							  notEmp, "please re-enter your answer");
					return;
				}
	
				m_Answer2UI.setEditable(false);
				
				String ans3 = m_Answer3UI.getText().trim();
				if ( (ans3 == null) || ans3.isEmpty() )
				{
					showError("unsuitable answer to third recovery question",
							  notEmp, "please re-enter your answer");
					return;
				}
	
				m_Answer3UI.setEditable(false);
				
				String ans4 = m_Answer4UI.getText().trim();
				if ( (ans4 == null) || ans4.isEmpty() )
				{
					showError("unsuitable answer to fourth recovery question",
							  notEmp, "please re-enter your answer");
					return;
				}
				
				m_Answer4UI.setEditable(false);
				
				String ans5 = m_Answer5UI.getText().trim();
				if ( (ans5 == null) || ans5.isEmpty() )
				{
					showError("unsuitable answer to fifth recovery question",
							  notEmp, "please re-enter your answer");
					return;
				}
	
				m_Answer5UI.setEditable(false);
				// The button stays disabled and the fields read-only while the init request is
				// outstanding.
				m_SubmitButton.setEnabled(false);

				// signal user we're doing something
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				// send request to safe to initialize (VP creates voucher safe)
				sendInitSafe();

			} // actionPerformed()
		}; // m_Phase2Submit

	} // setPhase3Action()

	// force the user's PIN to be of fixed length
	public boolean setPIN(String pinStr)
	{
		// Null or empty fails first; the length must then equal the reply's PIN length, so with 4
		// "0123" is accepted. parseInt only confirms the digits, and m_PIN keeps the string with
		// its leading zero.
		if ( (pinStr == null) || (pinStr.isEmpty()) )
		{
			showError("cannot set PIN", "not entered", "please select a PIN");
			return false;
		}

		if ( pinStr.length() != m_SafeData.getPin_length() )
		{
			showError("cannot set PIN", "incorrect length",
					  "please enter indicated number of digits");
			return false;
		}

		try
		{
			Integer.valueOf(Integer.parseInt(pinStr));
		}
		catch ( NumberFormatException nfe )
		{
			// returned string does not have correct form,
			// something other than digits are present
			showError("cannot set PIN", "illegal characters",
					  "please enter numeric digits only");
			return false;
		}

		m_PIN = pinStr;
		return true;
	} // setPIN()

	/**
	 * Accepts any characters, 8 to 24 long, matching M_Passphrase_Min and M_Passphrase_Max, and
	 * stores the bytes in the platform default charset in m_Passphrase; no trimming is done here.
	 */
	public boolean setPassphrase(String pph)
	{
		if ( (pph == null) || (pph.isEmpty()) )
		{
			showError("cannot set passphrase", "none entered",
					  "please enter your passphase");
			return false;
		}

		if ( pph.length() < 8 )
		{
			showError("cannot set passphrase", "phrase entered is too short",
					  "please enter at least 8 characters");
			return false;
		}

		if ( pph.length() > 24 )
		{
			showError("cannot set passphrase", "phrase entered is too long",
					  "please enter no more than 24 characters");
			return false;
		}

		m_Passphrase = pph.getBytes();
		return true;
	} // setPassphrase()

	/**
	 * Requires 8 to 15 characters, each a digit or an upper or lower case letter by Character's
	 * Unicode tests, then stores the characters in m_LongPhrase; "abc12345" passes and "abc 1234"
	 * fails on the space.
	 */
	public boolean setLongPhrase(String lph)
	{
		if ( (lph == null) || (lph.isEmpty()) )
		{
			showError("cannot set long-phrase", "none entered", "please enter your long-phrase");
			return false;
		}

		int len = lph.length();
		if ( (len < 8) || (len > 15) )
		{
			showError("cannot set long-phrase",
					  "must be between " + M_Longphrase_Min +
						  " and " + M_Longphrase_Max + " characters long",
					  "please enter a long-phrase of suitable length");
			return false;
		}
		
		boolean goodChars = true;
		for ( int i = 0; i < len; i++ )
		{
			char ch = lph.charAt(i);
			if ( !Character.isDigit(ch) &&
				 !Character.isLowerCase(ch) &&
				 !Character.isUpperCase(ch) )
			{
				goodChars = false;
				break;
			}
		}
		
		if ( !goodChars )
		{
			showError("cannot set long-phrase",
					  "illegal character entered",
					  "please use only upper and lower case letters and digits");
			return false;
		}

		m_LongPhrase = lph.toCharArray();
		return true;
	} // setLongPhrase()

	// update safe initialization UI with voucher-publisher info from server
	public boolean setPubList(List<String> publishers)
	{
		// A null or empty list is refused without touching the stored lists; otherwise the full
		// list is kept as given and m_PubList is rebuilt, "n@p" becoming "@p".
		if ( (publishers == null) || publishers.isEmpty() )
			return false;
		
		m_AllPublishers = publishers;
		
		m_PubList.clear();
		int atIdx;
		
		for ( String vPub : publishers )
		{
			atIdx = vPub.indexOf('@');
			if ( atIdx != -1 )
				vPub = vPub.substring(atIdx);
			m_PubList.add(vPub);
		}
		
		return true;
	} // setPubList()

	/**
	 * Keeps the message only when its opcode is REP_key_params, ignoring case; a null or other
	 * message leaves any earlier value in place.
	 */
	public void setKeySpecs(OFSMessage keySpec)
	{
		// save it if it's good
		if ( keySpec != null )
		{
			String opcode = keySpec.getOpcode();
			if ( opcode.equalsIgnoreCase("REP_key_params") )
				m_KeySpecs = keySpec;
		}
	} // setKeySpecs()

	/**
	 * Stores a REP_safe_data reply and moves the key server that shares the OFS host's domain to
	 * the front of the address list the reply returns.
	 */
	public void setSafeData(OFSMessage safeData)
	{
		if ( (safeData != null) &&
			 safeData.getOpcode().equalsIgnoreCase("REP_safe_data") )
		{
			m_SafeData = safeData;
			
			// fix up key server paths to put key server on same
			// domain as OFS to the front of the list
			ArrayList<InetSocketAddress> pksPaths =  m_SafeData.getKey_server_addr();
			// The host becomes a domain suffix: "a.b.c" becomes ".b.c" with the dot kept, while a
			// host starting with a digit, such as a numeric address, is used whole.
			String ofsDomain = m_Plugin.getOFSConnection().getHost();
			char d1st = ofsDomain.charAt(0);
			if ( !Character.isDigit(d1st) )
			{
				int dotIdx = ofsDomain.indexOf('.');
				if ( dotIdx != -1 )
					ofsDomain = ofsDomain.substring(dotIdx);
			}
			
			InetSocketAddress prefPath = null;
			for ( InetSocketAddress isa : pksPaths )
			{
				// The first address whose host name contains that suffix is moved to index 0, the
				// others keeping their order; getHostName may do a reverse lookup for an address
				// given numerically.
				if ( isa.getHostName().contains(ofsDomain) )
				{
					prefPath = isa;
					break;
				}
			}
			
			if ( prefPath != null )
			{
				pksPaths.remove(prefPath);
				pksPaths.add(0, prefPath);
			}
		}
	} // setSafeData()

	/**
	 * Keeps only REP_safe_init replies, ignoring case; other messages are dropped.
	 */
	public void setInitRep(OFSMessage initSafe)
	{
		if ( (initSafe != null) &&
			 initSafe.getOpcode().equalsIgnoreCase
			 	("REP_safe_init") )
			m_SafeInitRep = initSafe;
	} // setInitRep()

	/**
	 * Requests wallet creation with a GET IQ. Like the other send methods it takes a fresh
	 * "create_" packet id, registers a PacketIDFilter for that id with the OFS listener before
	 * sending so the reply can be matched, sends, and records the message as the last activity.
	 */
	private void sendCreateSafe()
	{
		XMPPConnection conn = m_Plugin.getOFSConnection();
		VscState stData = m_Plugin.getVscState();
		OFSMessage creS = new OFSMessage();
		creS.setType(IQ.Type.GET);
		creS.setFrom(conn.getUser());
		creS.setTo(conn.getServiceName());
		creS.setPacketID("create_" + stData.getNextOFSid());
		creS.setOpcode("REQ_create_safe");
		PacketIDFilter pFilter = new PacketIDFilter(creS.getPacketID());
		m_Plugin.getOFSListener().addFilter(creS.getPacketID(), pFilter);
		conn.sendPacket(creS);
		stData.setLastActivity(creS);
	} // sendCreateSafe()

	/**
	 * Sends a SET carrying the publisher that the Continue action already stored in the login
	 * secrets.
	 */
	private void sendSelectPublisher()
	{
		XMPPConnection conn = m_Plugin.getOFSConnection();
		VscState stData = m_Plugin.getVscState();
		OFSMessage specPub = new OFSMessage();
		specPub.setType(IQ.Type.SET);
		specPub.setFrom(conn.getUser());
		specPub.setTo(conn.getServiceName());
		specPub.setPacketID("create_" + stData.getNextOFSid());
		specPub.setOpcode("REQ_select_publisher");
		specPub.setVoucher_publisher(m_Plugin.getLoginSecrets().getPublisher());
		PacketIDFilter pFilter = new PacketIDFilter(specPub.getPacketID());
		m_Plugin.getOFSListener().addFilter(specPub.getPacketID(), pFilter);
		conn.sendPacket(specPub);
		stData.setLastActivity(specPub);
	} // sendSelectPublisher()

	// send public key, publisher, and prefix to the server
	private void sendInitKey()
	{
		// Sends the publisher, the new public key base64 encoded with line breaks off, and the raw
		// text of the prefix field.
		XMPPConnection conn = m_Plugin.getOFSConnection();
		VscState stData = m_Plugin.getVscState();
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		OFSMessage keyInit = new OFSMessage();
		keyInit.setType(IQ.Type.SET);
		keyInit.setFrom(conn.getUser());
		keyInit.setTo(conn.getServiceName());
		keyInit.setPacketID("create_" + stData.getNextOFSid());
		keyInit.setOpcode("REQ_init_key");
		keyInit.setVoucher_publisher(secrets.getPublisher());
		String pubkeyTxt =
			StringUtils.encodeBase64(secrets.getPubKey().getEncoded(), false);
		keyInit.setPublic_key(pubkeyTxt);
		keyInit.setVSprefix(m_VSprefix.getText());
		PacketIDFilter pFilter = new PacketIDFilter(keyInit.getPacketID());
		m_Plugin.getOFSListener().addFilter(keyInit.getPacketID(), pFilter);
		conn.sendPacket(keyInit);
		stData.setLastActivity(keyInit);
	} // sendInitKey()

	/**
	 * Sends REQ_init_safe. A vs_details XML text holds the wallet number, secret details encrypted
	 * with the passphrase, a PIN hash key, the long-phrase, recovery details encrypted with a hash
	 * of the answers, and two index hashes, and the whole text is encrypted with the VP public
	 * key. Any failure is shown and nothing is sent.
	 */
	private void sendInitSafe()
	{
		XMPPConnection conn = m_Plugin.getOFSConnection();
		VscState stData = m_Plugin.getVscState();
		VsSecrets secrets = m_Plugin.getLoginSecrets();
		OFSMessage safeInit = new OFSMessage();
		safeInit.setType(IQ.Type.SET);
		safeInit.setFrom(conn.getUser());
		safeInit.setTo(conn.getServiceName());
		safeInit.setPacketID("create_" + stData.getNextOFSid());
		safeInit.setOpcode("REQ_init_safe");
		safeInit.setVoucher_publisher(secrets.getPublisher());
		StringBuilder detBuff = new StringBuilder(4096);
		
		// construct the details blob
		detBuff.append("<vs_details>\n");
		detBuff.append("\t<VS_number>" + secrets.getVSnumber());
		detBuff.append("</VS_number>\n");
		detBuff.append("\t<secret_details>\n");
		
		// build the secret details block, DES-encrypted below
		StringBuilder secDets = new StringBuilder(4096);
		secrets.getPubKey();
		byte[] certEnc = null;
		try
		{
			// A certificate that cannot be encoded stops the request before anything more is
			// built.
			certEnc = secrets.getCertificate().getEncoded();
		}
		catch ( CertificateEncodingException cee )
		{
			Log.error("Could not get encoded bytes of VS cert", cee);
			showError("bad certificate encoding", cee.getMessage());
			return;
		}
		
		// The secret details block carries the publisher, certificate, private key, indexes and
		// caps, and is encrypted as one string below.
		secDets.append("<voucher_publisher>");
		secDets.append(secrets.getPublisher());
		secDets.append("</voucher_publisher>\n");

		secDets.append("<certificate>");
		secDets.append(StringUtils.encodeBase64(certEnc));
		secDets.append("</certificate>\n");
		
		// get the private key (plaintext copy)
		PrivateKey privKey = secrets.getPrivKey();
		secDets.append("<private_key>");
		secDets.append(StringUtils.encodeBase64(privKey.getEncoded(), false));
		secDets.append("</private_key>\n");
		
		secDets.append("<voucher_index>");
		secDets.append(new String(secrets.getVoucherIndex()));
		secDets.append("</voucher_index>\n");
		
		secDets.append("<voucher_rd_cap>");
		secDets.append(new String(secrets.getVoucherReadCap()));
		secDets.append("</voucher_rd_cap>\n");
		
		secDets.append("<receipts_index>");
		secDets.append(new String(secrets.getReceiptIndex()));
		secDets.append("</receipts_index>\n");
		
		secDets.append("<receipts_rw_cap>");
		secDets.append(new String(secrets.getReceiptRWCap()));
		secDets.append("</receipts_rw_cap>\n");
		
		secDets.append("<voucher_rw_cap>");
		secDets.append(secrets.getVouchRWCap());
		secDets.append("</voucher_rw_cap>\n");

		// encrypt details blob with user-provided passphrase
		String encDetails = EncodingUtils.makeBase64DESkeyEncStr
			(secDets.toString(), m_Passphrase);
		// Null from makeBase64DESkeyEncStr means encryption failed, and the request is abandoned.
		if ( encDetails == null )
		{
			Log.error("Unable to encrypt secret details blob");
			showError("unable to encrypt secret details blob");
			return;
		}
		
		detBuff.append(encDetails + "\n");
		detBuff.append("\t</secret_details>\n");
		
		// get SHA-512 hash of voucher safe number and PIN
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA-512");
		}
		catch ( NoSuchAlgorithmException nsae )
		{
			Log.error("Cannot find SHA-512 hash algorithm", nsae);
			showError("can't construct SHA512 hash", nsae.getMessage());
			return;
		}
			
		// hashkey is SHA-512 over the wallet number bytes followed by the PIN bytes; digest() also
		// resets md for its next use.
		md.update(secrets.getVSnumber().getBytes());
		md.update(m_PIN.getBytes());
		byte[] hashkeyBytes = md.digest();
		detBuff.append("\t<hashkey>");
		detBuff.append(StringUtils.encodeBase64(hashkeyBytes, false));
		detBuff.append("</hashkey>\n");
		
		String LPstr = new String(m_LongPhrase);
		// The long-phrase goes into the outer blob as plain text, protected only by the final
		// VP-key encryption.
		detBuff.append("\t<long-phrase>" + LPstr + "</long-phrase>\n");
		
		detBuff.append("\t<recovery_details>");
		StringBuilder recovDet = new StringBuilder(2048);
		recovDet.append("<VS_number>" + secrets.getVSnumber());
		recovDet.append("</VS_number>\n");
		recovDet.append("<voucher_publisher>");
		recovDet.append(secrets.getPublisher());
		recovDet.append("</voucher_publisher>\n");
		recovDet.append("<pin>" + m_PIN + "</pin>\n");
		recovDet.append("<long-phrase>" + LPstr + "</long-phrase>\n");
		// Only the passphrase is XML-escaped, since it may hold any character, while the PIN is
		// digits and the long-phrase letters and digits.
		recovDet.append("<passphrase>" +
						StringUtils.escapeForXML(new String(m_Passphrase)));
		recovDet.append("</passphrase>\n");
		recovDet.toString().getBytes();
		
		// encrypt the details blob with the hash of the answers
		StringBuilder rh = new StringBuilder(1024);
		// Joins the wallet number and the five lowercased answer fields with ':'; wallet "V1" with
		// answers "Red", "Paris", "Rex", "Blue", "Elm" gives "V1:red:paris:rex:blue:elm". Answers
		// are not trimmed here.
		rh.append(secrets.getVSnumber() + ":");
		rh.append(m_Answer1UI.getText().toLowerCase() + ":");
		rh.append(m_Answer2UI.getText().toLowerCase() + ":");
		rh.append(m_Answer3UI.getText().toLowerCase() + ":");
		rh.append(m_Answer4UI.getText().toLowerCase() + ":");
		rh.append(m_Answer5UI.getText().toLowerCase());
		
		// message digest of the answers and vs number serves as secret key
		md.reset();
		// The 64-byte SHA-512 of that text is the key handed to makeBase64DESkeyEncStr for the
		// recovery details.
		byte[] recovHash = md.digest(rh.toString().getBytes());
		String encRecov =
			EncodingUtils.makeBase64DESkeyEncStr(recovDet.toString(), recovHash);
		if ( encRecov == null )
		{
			Log.error("Could not encrypt recovery details to answer hash");
			showError("unable to encrypt recovery details to answer hash");
			return;
		}
		
		detBuff.append(encRecov);
		detBuff.append("</recovery_details>\n");
		
		md.reset();
		// recovery_index is the SHA-512 of recovHash, a second hash over the recovery key bytes.
		byte[] recovIdx = md.digest(recovHash);
		detBuff.append("\t<recovery_index>");
		detBuff.append(StringUtils.encodeBase64(recovIdx, false));
		detBuff.append("</recovery_index>\n");
			
		md.reset();
		// login_index hashes hashkey followed by the long-phrase bytes.
		md.update(hashkeyBytes);
		md.update(LPstr.getBytes());
		byte[] secDetHash = md.digest();
		detBuff.append("\t<login_index>");
		detBuff.append(StringUtils.encodeBase64(secDetHash, false));
		detBuff.append("</login_index>\n");
		detBuff.append("</vs_details>");
			
		// hash of VS number, PIN, and passphrase, kept in the secrets
		md.reset();
		// DHT hash over wallet number, PIN and passphrase bytes, stored in the secrets before the
		// VP encryption step, so it is set even if sending fails below.
		md.update(secrets.getVSnumber().getBytes());
		md.update(m_PIN.getBytes());
		md.update(m_Passphrase);
		byte[] dhtHash = md.digest();
		String hashStr = StringUtils.encodeBase64(dhtHash, false);
		secrets.setDHThash(hashStr);
			
		PublicKey vpPubkey = secrets.getVPKey();
		if ( vpPubkey != null )
		{
			// The complete vs_details text is encrypted to the VP public key stored in initPhase3;
			// without that key nothing is sent.
			String encDetBlob =
				EncodingUtils.makeBase64PubkeyEncStr(detBuff.toString(), vpPubkey);
			if ( encDetBlob == null )
			{
				Log.error("Could not encrypt details blob for VP");
				showError("error encrypting details blob with VP pubkey");
				return;
			}
		
			safeInit.setDetails_blob(encDetBlob);
			PacketIDFilter pFilter = new PacketIDFilter(safeInit.getPacketID());
			m_Plugin.getOFSListener().addFilter(safeInit.getPacketID(), pFilter);
			conn.sendPacket(safeInit);
			stData.setLastActivity(safeInit);
		}
		else
		{
			Log.error("VP pubkey not available");
			showError("missing VP pubkey");
		}
		
	} // sendInitSafe()

	// need to perform textfield editing out-of-band, to avoid nasty exceptions
	private void queueTextMod(JTextComponent txtComp, String newText)
	{
		// Null input is ignored, and while one corrective edit is pending any further request is
		// dropped, so at most one TextComponentMod is queued; m_DoingUndo is set before posting so
		// the guarded listeners ignore events until it runs.
		if ( (txtComp == null) || (newText == null) )
			return;

		// repurpose "undo" flag to keep from getting re-entrant
		// document update exceptions
		if ( m_DoingUndo )
			return;

		TextComponentMod modifier = new TextComponentMod(txtComp, newText);
		m_DoingUndo = true;
		SwingUtilities.invokeLater(modifier);

	} // queueTextMod()

	private void updateSubmitButtonState()
	{
		// On the first page only the prefix flag matters; the tooltip of a disabled button
		// mentions the publisher only when there is more than one.
		if ( m_FirstPage )
		{
			// set button according to presence of prefix
			if ( m_HavePrefix )
			{
				m_SubmitButton.setEnabled(true);
				m_SubmitButton.setToolTipText
					("Click here to create your wallet");
			}
			else
			{
				m_SubmitButton.setEnabled(false);
				if ( m_PubList.size() == 1 )
					m_SubmitButton.setToolTipText
						("Enter your wallet identifying name");
				else
					m_SubmitButton.setToolTipText
						("<html>Select your publisher, and enter<br/>" +
						 "your wallet identifying name</html>");
			}
			
			return;
		}
		
		// sets button according to if all items (PIN, LPh, PPh) are present
		String pin = m_PINUI.getText();
		String pinConf = m_PINUIConf.getText();
		boolean havePin = false;
		if ( (pin.length() == m_PINLength) && pin.equals(pinConf) )
			havePin = true;

		String longPh = m_LPhUI.getText();
		String longPhConf = m_LPhUIConf.getText();
		boolean haveLongphrase = false;
		if ( (longPh.length() >= M_Longphrase_Min) &&
			 (longPh.length() <= M_Longphrase_Max) &&
			 longPh.equals(longPhConf) )
			haveLongphrase = true;
		
		boolean havePassphrase = false;
		String passPh = m_PPhUI.getText();
		String passPhConf = m_PPhUIConf.getText();
		if ( (passPh.length() >= M_Passphrase_Min) &&
			 (passPh.length() <= M_Passphrase_Max) &&
			 passPh.equals(passPhConf) )
			havePassphrase = true;

		boolean haveAnswers = false;
		String ans1 = m_Answer1UI.getText();
		String ans2 = m_Answer2UI.getText();
		String ans3 = m_Answer3UI.getText();
		String ans4 = m_Answer4UI.getText();
		String ans5 = m_Answer5UI.getText();
		if ( !ans1.isEmpty() && !ans2.isEmpty() && !ans3.isEmpty() &&
			 !ans4.isEmpty() && !ans5.isEmpty() )
			haveAnswers = true;
		
		// The tip lists each missing group in order; with the PIN and the answers missing it reads
		// "Enter and confirm your PIN, recovery answers".
		StringBuilder tip = new StringBuilder(256);
		tip.append("Enter and confirm your ");
		if ( !havePin )
			tip.append("PIN, ");
		if ( !haveLongphrase )
			tip.append("long-phrase, ");
		if ( !havePassphrase )
			tip.append("passphrase, ");
		if ( !haveAnswers )
			tip.append("recovery answers");
			
		if ( havePin && haveLongphrase && havePassphrase && haveAnswers )
		{
			m_SubmitButton.setEnabled(true);
			m_SubmitButton.setToolTipText("Click here to create your wallet");
		}
		else
		{
			m_SubmitButton.setEnabled(false);
			m_SubmitButton.setToolTipText(tip.toString());
		}

	} // updateSubmitButtonState()

	// handle text field action events by transferring focus
	public void actionPerformed(ActionEvent ae)
	{
		// Sources other than text fields and combo boxes are ignored.
		Object src = ae.getSource();
		
		if ( src instanceof JTextField )
		{
			JTextField input = (JTextField)src;
			input.transferFocus();
		}
		else if ( src instanceof JComboBox )
		{
			final JComboBox box = (JComboBox)src;
			box.transferFocus();
		}
	} // actionPerformed(ActionEvent ae)

	/**
	 * The showError overloads pass one, two or three message parts straight to the tab manager.
	 */
	private void showError(String errMsg)
	{
		m_TabManager.showError(errMsg);
	}

	private void showError(String errMsg, String cause)
	{
		m_TabManager.showError(errMsg, cause);
	}

	private void showError(String errMsg, String cause, String action)
	{
		m_TabManager.showError(errMsg, cause, action);
	}

	protected void finalize() throws Throwable
	{
		// Overwrites the passphrase bytes with zeros and the long-phrase with spaces when the
		// panel is finalized, and always calls the superclass finalizer afterwards.
		try
		{
			if ( m_Passphrase != null )
				Arrays.fill(m_Passphrase, (byte)0);
			if ( m_LongPhrase != null )
				Arrays.fill(m_LongPhrase, ' ');
		}
		finally
		{
			super.finalize();
		}
	} // finalize()

} // class NewSafePane
