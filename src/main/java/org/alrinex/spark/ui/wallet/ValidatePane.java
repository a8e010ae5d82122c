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

/**
 * JPanel class for validating a voucher
 */

public final class ValidatePane extends WorkPane {

	private AbstractAction m_ValidateAction;
	private JButton m_ValidateButton;

		public ValidatePane(WalletClient plugin, HomePane home, WTabManager manager) {
			super(plugin, home, manager);
			// Heading laid out in three columns
			m_HeadingPane.setLayout(new GridLayout( 1, 3 ));
			// User instructions shown in the info tooltip
			String validTxt =
				"Select a voucher to validate." + 
				"  (Expired vouchers can't be validated.)" + 
				
				"<br/><br/>" +
				"Note: validating is not usually necessary.  Vouchers are validated automatically when used during payments.  When a voucher is nearing its expiry date, validating will renew it." 
				;
			m_UserInstructs = validTxt;
			m_TokenCost.setText("Validation uses 4 tokens");
			setValidateAction();
				m_ValidateButton = new JButton(m_ValidateAction);
				m_ValidateButton.setFont( m_Plugin.M_ButtonFont );
			}

		
		/**
		 * Validate code/action
		 */
		private void setValidateAction() {
			m_ValidateAction = new AbstractAction( "Validate Now" ) {
				public void actionPerformed( ActionEvent actionEvent ){
					
					VoucherTableModel vtm = m_ParentHome.getVoucherModel();
					ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
					
					// The server request carries exactly one voucher, so zero or several
					// selections are rejected before any tokens are reserved.
					if (selVouchers.size() < 1) {
						showError("no vouchers to validate", "none selected", "please select exactly one voucher to validate");
						return;
					}
					
					if (selVouchers.size() > 1) {
						showError("too many vouchers to validate", "more than one selected", "please select exactly one voucher to validate");
						return;
					}
					
					// Ensure we have at least four tokens to spend, else get some tokens and return later
					TokenTableModel ttm = m_ParentHome.getTokenModel();
					// Exactly four tokens from the currently selected issuer are needed; a null
					// result means there are not enough, so the user is diverted to fetch more and
					// this pane is registered to resume afterwards.
					ArrayList<XMLToken> safeTokens = ttm.getAvailableTokens(4, vtm.getSelectedIssuer());
					if (safeTokens == null) {
						// remember this pane so it can be resumed once tokens have been refreshed
						m_TabManager.setPendingTokens( m_TabManager.getValidatePane() );
						m_TabManager.queueTransition(new Integer(WTabManager.M_PURCHASE_TOKENS));
						m_TabManager.makeTransition();
						return;
					}

					// build up the request
					XMLVoucher voucher = selVouchers.get(0);
					Hashtable<XMLVoucher, String> vouchers = vtm.getVoucherList();
					String sdsFile = vouchers.get(voucher);
					XMPPConnection conn = m_Plugin.getOFSConnection();
					VscState stData = m_Plugin.getVscState();
					VsSecrets secData = m_Plugin.getLoginSecrets();

					// construct information ready to transmit to OFS
					OFSMessage val = new OFSMessage();

					// fixed stuff
					val.setType(IQ.Type.SET);
					val.setFrom(conn.getUser());
					val.setTo(conn.getServiceName());
					// The "valid_" prefix plus the next sequence number gives each request its own
					// ID, which the reply filter below depends on.
					val.setPacketID("valid_" + stData.getNextOFSid());
					val.setOpcode("REQ_revalidate");
					val.setVoucher_publisher(secData.getPublisher());

					VoucherRequest vReq = new VoucherRequest();
					vReq.setAction("validate");
					vReq.setSigningVS(secData.getVSnumber());
					vReq.setFolderHash(new String(secData.getVoucherIndex()));
					vReq.setFolderCap(secData.getVouchRWCap());
					HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();
					inpVouchers.put(sdsFile, voucher);
					vReq.setInitialized();
					val.setVouchReq(vReq);

					// tokens from above
					for (int i = 0; i < 4; i++) {
						vReq.addPaymentToken( safeTokens.get(i) );
					}
					
					// sign and encrypt the XML segment
					if (! vReq.signDetails(secData.getPrivKey()) ) {
						Log.error("Unable to sign VR with VS privkey");
						showError("could not sign voucherRequest!");
						return;
					}
					if (! vReq.encryptDetails( secData.getVPKey() , true ) ) {
						Log.error("Unable to encrypt VR with VP pubkey");
						showError("could not encrypt voucherRequest for VP!");
						return;
					}

					//commit transaction, send it, and get a reply
					
					vtm.commitVouchers(selVouchers);
					ttm.commitTokens(safeTokens);
					vtm.deselectAll();  // avoids duplicate selection
					
					// define packet filter for ensuring we get the correct reply
					PacketIDFilter pFilter = new PacketIDFilter( val.getPacketID() );
					PacketCollector repColl = conn.createPacketCollector(pFilter);

					// send transaction request packet
					m_ParentHome.setCursor( M_WaitCursor );
					setButtonState(false);
					conn.sendPacket(val);
					stData.setLastActivity(val);

					// wait for vp response
					OFSMessage rep = null;
					// This blocks the Swing event thread until a reply or the timeout, so the wait
					// cursor and disabled buttons will not repaint until it returns.
					IQ reply = (IQ) repColl.nextResult( m_Plugin.getTimeout() );
					repColl.cancel();
					m_ParentHome.setCursor( null );
					setButtonState(true);
					
					// convert the IQ object to a OFSMessage object
					if (reply == null) {
						rep = new OFSMessage();
						rep.setOpcode("REP_validation");
						rep.setFrom(val.getTo());
						rep.setTo(val.getFrom());
						rep.setPacketID(val.getPacketID());
						rep.setType(IQ.Type.ERROR);
						rep.setErrcode(504);
						rep.setErrmsg( "timed out" );
					}
					else {
						rep = (OFSMessage) reply;
					}
					// pretend the new fake/received packet is being processed
					m_Plugin.getOFSListener().processPacket( rep );
				}
			};
		}
	
	
		/**
		 * Brings in top level menu and updates it
		 * Refreshes the applicable screen elements
		 */
		public void prepDisplay() {
			m_WorkBar.removeAll(); 			// Get menu ready for update
			// Add menu items
			m_WorkBar.add(m_MainButton);
			m_WorkBar.setVisible(true);
			
			buildValueHeader();						// Creates the header from the TableModel
			buildScreenLabel("Validate a Voucher");	// Sets the screen title and token count

			// Remove all screen buttons and recreate
			m_ButtonPane.removeAll();
			m_ValidateButton.setToolTipText("Select a voucher to validate");
			m_ValidateButton.setEnabled(false);
			// This fixed strut pushes the button toward the right of the 485-pixel pane.
			m_ButtonPane.add(Box.createHorizontalStrut(325));
			m_ButtonPane.add(m_ValidateButton);

			// Configure the vouchers table
			VoucherTableModel vtm = m_ParentHome.getVoucherModel();
			vtm.deselectAll();
			// Any other mode makes voucherSelectChanged ignore selection changes.
			vtm.setSelectMode(2);
			JTable vt = m_ParentHome.getVoucherTable();
			m_WorkArea.setViewportView(vt);
		}

		public void voucherSelectChanged() {
			VoucherTableModel vtm = m_ParentHome.getVoucherModel();
			ArrayList<XMLVoucher> selVouchers = vtm.getSelectedVouchers();
			
			// Select mode 2 is set in prepDisplay; in any other mode the table belongs to another
			// pane, so this button is left alone.
			if ( vtm.getSelectMode() != 2)
				return;
			if (! selVouchers.isEmpty()) {
				m_ValidateButton.setToolTipText("Click here to validate the selected voucher");
				m_ValidateButton.setEnabled(true);
			}
			else {
				m_ValidateButton.setToolTipText("Select a voucher to validate");
				m_ValidateButton.setEnabled(false);
			}
		}
		

}
