/*
 * Keeps a local record of spent tokens, each mapped to the VS number of the account that spent it,
 * mirrored in a text file under the Spark user home where every line is the VS number, "::", and
 * the token's XML. initSpentTokens loads that file into the map, and recordToken adds a token and
 * rewrites the whole file through syncSpentTokens. Once an account holds ten or more tokens,
 * recordToken calls purgeSpentTokens. That method sends a signed, encrypted list of the logged-in
 * account's tokens to the voucher service over XMPP. It drops from the map only the tokens the
 * service returns in a reply whose signature verifies, then rewrites the file.
 */
package org.alrinex.spark;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.wallet.WTabManager;

public final class SpentTokenCache {
	private WalletClient				m_Plugin				= null;
	/**
	 * Maps each token to the VS number that spent it; a concurrent map, so lookups can run while
	 * sync or purge iterate over the keys.
	 */
	private ConcurrentHashMap<XMLToken, String>	m_SpentTokens		= null;
	private String					m_SpentTokensPath	= null;

	public SpentTokenCache (final WalletClient plugin) {
		m_Plugin = plugin;

		m_SpentTokensPath = m_Plugin.getSparkUserHome ()
			+ File.separator + "spentTokens.xml";
		m_SpentTokens = new ConcurrentHashMap<XMLToken, String> ();
	}

	/**
	 * Returns false if the path is unset, the file cannot be opened, or any line failed to read or
	 * parse; lines that did parse are still loaded in that case.
	 */
	public boolean initSpentTokens () {
		if( m_SpentTokensPath == null || m_SpentTokensPath.isEmpty () ) {
			Log.error ( "Spent tokens cache file not set" );
			return false;
		}
		File stFile = new File ( m_SpentTokensPath );
		// A missing file is created empty first, so the reader below opens it and the loop ends at
		// once with an empty cache.
		if( !stFile.exists () ) {
			try {
				if( stFile.createNewFile () == false ) {
					Log.error ( "Could not create empty spent tokens file "
						+ stFile );
				}
			} catch (IOException ioe) {
				Log.error ( "Error creating empty spent tokens file", ioe );
			}
		}
		FileReader fr = null;
		try {
			fr = new FileReader ( m_SpentTokensPath );
		} catch (FileNotFoundException fnfe) {
			Log.error ( "Could not open spent tokens file", fnfe );
			return false;
		}
		BufferedReader br = new BufferedReader ( fr );
		String line = null;
		boolean ok = true;
		do {
			try {
				line = br.readLine ();
				// End of file and an empty line both stop loading, so lines after a blank one are
				// not read.
				if (line == null || line.isEmpty ())
					break;
				// Expects "vsNum::tokenXML"; a line with no separator, or with "::" inside the
				// XML, splits into a different count and is rejected as corrupt.
				String[] tokLine = line.split ( "::" );
				if( tokLine.length != 2 )
					throw new DocumentException ( "Spent token corrupt line: "
						+ line );
				XMLToken token = XMLToken.getTokenRep ( tokLine[ 1 ], true );
				m_SpentTokens.put ( token, tokLine[ 0 ] );
			} catch (IOException ioe) {
				Log.error ( "Spent token read error", ioe );
				ok = false;
			} catch (DocumentException de) {
				Log.error ( "Spent token parse problem", de );
				ok = false;
			}
		} while (line != null);
		try {
			fr.close ();
		} catch (IOException ioe) {} // Do nothing, we're already finished
		return ok;
	}

	/**
	 * Truncates and rewrites the whole file from the map, so an empty map leaves an empty file;
	 * synchronized so concurrent writers cannot interleave lines. Returns false only when the file
	 * cannot be opened.
	 */
	public synchronized boolean syncSpentTokens () {
		PrintWriter pw = null;
		try {
			pw = new PrintWriter ( m_SpentTokensPath );
		} catch (FileNotFoundException fnfe) {
			Log.error ( "Could not open spent tokens file for write", fnfe );
			return false;
		}
		for (XMLToken tok : m_SpentTokens.keySet ()) {
			pw.println ( m_SpentTokens.get ( tok ) + "::" + tok.toXML () );
		}
		pw.flush ();
		pw.close ();
		return true;
	}

	public boolean spentBefore (final XMLToken token) {
		if( token == null )
			return false;
		return m_SpentTokens.containsKey ( token );
	}

	/**
	 * Adds or re-maps the token and persists at once, then counts that account's tokens and tries
	 * a purge at ten or more. The count check runs even for a null token, and the purge acts on
	 * the logged-in account from the login secrets, not on vsNum.
	 */
	public void recordToken (final XMLToken token, final String vsNum) {
		if( token != null ) {
			m_SpentTokens.put ( token, vsNum );
			syncSpentTokens ();
		}
		ArrayList<XMLToken> ourSpentToks = getSpentTokens ( vsNum );
		if (ourSpentToks.size () >= 10 && !purgeSpentTokens ())
			Log.error ( "Could not auto-purge spent tokens from " + vsNum );
	}

	/**
	 * Returns true when there is nothing to purge or a verified reply was processed. Returns false
	 * when offline, when signing or encryption fails, when the request times out or errs, or when
	 * the reply cannot be decrypted, parsed or verified. Blocks the calling thread for up to the
	 * plugin timeout.
	 */
	public boolean purgeSpentTokens () {
		VscState vsState = m_Plugin.getVscState ();
		VsSecrets secrets = m_Plugin.getLoginSecrets ();
		String vsNum = secrets.getVSnumber ();

		// If no spent tokens for this account, call it a done deal
		if( m_SpentTokens.isEmpty () || !m_SpentTokens.containsValue ( vsNum ) ) {
			// Rewrites the file to match the map even though no request is sent.
			syncSpentTokens ();
			return true;
		}

		// If not connected, give up now
		XMPPConnection conn = m_Plugin.getOFSConnection ();
		if( conn == null || !conn.isConnected () ) {
			return false;
		}

		// Build the token purge details struct, starting with VSN and SDS hash
		StringBuilder pDets = new StringBuilder ( 2048 );
		// The signature covers everything appended up to </spentTokens>; the <signature> element
		// and the closing tag are appended only after signing.
		pDets.append ( "<purgeDetails>" );
		pDets.append ( "<vs_number>" + vsNum + "</vs_number>" );
		pDets.append ( "<sdshash>" + new String ( secrets.getVoucherIndex () ) );
		pDets.append ( "</sdshash>" );
		pDets.append ( "<cap>" + secrets.getVouchRWCap () + "</cap>" );

		// Create spent token list for this account
		pDets.append ( "<spentTokens>" );
		int purgeTokCnt = 0;
		for (XMLToken tok : m_SpentTokens.keySet ()) {
			// Only tokens whose stored VS number equals the logged-in account's go into the
			// request.
			if( m_SpentTokens.get ( tok ).equals ( vsNum ) ) {
				pDets.append ( tok.toXML () );
				purgeTokCnt++;
			}
		}
		pDets.append ( "</spentTokens>" );

		// Digitally sign the purge details using the VS privkey
		byte[] sig = null;
		boolean ok = false;
		Signature pSig = null;
		try {
			pSig = Signature.getInstance ( "SHA1withRSA" );
			pSig.initSign ( secrets.getPrivKey () );
			pSig.update ( pDets.toString ().getBytes () );
			sig = pSig.sign ();
			ok = true;
		} catch (NoSuchAlgorithmException nsae) {
			Log.error ( "No such signature algorithm", nsae );
		} catch (InvalidKeyException ike) {
			Log.error ( "Invalid privkey for token purge signature", ike );
		} catch (SignatureException se) {
			Log.error ( "Unable to create token purge signature", se );
		}
		if( !ok ) {
			Log.error ( "Could not place signature on token purge <purgeDetails/>" );
			return false;
		}
		pDets.append ( "<signature>" + StringUtils.encodeBase64 ( sig, false ) );
		pDets.append ( "</signature>" );
		pDets.append ( "</purgeDetails>" );

		// Encrypt the purge details to the Voucher service pubkey
		String encDets = EncodingUtils.makeBase64PubkeyEncStr (
			pDets.toString (), secrets.getVPKey () );
		// A null result from the encryption helper aborts before any packet is sent or the cursor
		// changes.
		if( encDets == null )
			return false;

		// Now send the purge request to the VS
		OFSMessage purgeToks = new OFSMessage ();
		purgeToks.setType ( IQ.Type.SET );
		purgeToks.setFrom ( conn.getUser () );
		purgeToks.setTo ( conn.getServiceName () );
		purgeToks.setPacketID ( "purge_" + vsState.getNextOFSid () );
		purgeToks.setOpcode ( "REQ_delete_spent_tokens" );
		purgeToks.setVoucher_publisher ( secrets.getPublisher () );
		purgeToks.setPurgeDetails ( encDets );

		// The collector is registered before sending so that a reply carrying this packet ID
		// cannot arrive unseen; cancel() afterwards unregisters it.
		PacketIDFilter pFilt = new PacketIDFilter ( purgeToks.getPacketID () );
		PacketCollector repColl = conn.createPacketCollector ( pFilt );

		WTabManager tabm = m_Plugin.getWalletTabManager ();
		// From here on, every return path resets the cursor to null.
		tabm.setCursor ( Cursor.getPredefinedCursor ( Cursor.WAIT_CURSOR ) );
		conn.sendPacket ( purgeToks );
		vsState.setLastActivity ( purgeToks );
		// nextResult returns null when no matching reply arrives within the timeout.
		Packet pRep = repColl.nextResult ( m_Plugin.getTimeout () );
		repColl.cancel ();
		if( pRep == null) {
			Log.error ( "Timeout purging spent tokens" );
			tabm.setCursor ( null );
			tabm.showError ( "cannot purge spent tokens", "timed out" );
			return false;
		}
		OFSMessage purgeRep = (OFSMessage) pRep;
		vsState.setLastActivity ( purgeRep );
		if( purgeRep.getType () == IQ.Type.ERROR ) {
			Log.error ( "Error purging spent tokens, code "
				+ purgeRep.getErrcode () + ": " + purgeRep.getErrmsg () );
			tabm.setCursor ( null );
			tabm.showError ( "warning, cannot purge spent tokens", purgeRep
				.getErrcode () + ": " + purgeRep.getErrmsg (),
				"will retry automatically at next logout" );
			return false;
		}

		// Got a signed list of tokens the VS confirms as purged, allowing
		// us to purge them from our local spent tokens file as well.
		String encRep = purgeRep.getPurged ();
		String decRep = EncodingUtils.getStrFromBase64PubkeyEnc (
			encRep, secrets.getPrivKey () );
		if( decRep == null || decRep.isEmpty () ) {
			Log.error ( "Token purge reply would not decrypt" );
			tabm.setCursor ( null );
			return false;
		}
		Element purgedElt = EncodingUtils.buildElement ( decRep );
		if( purgedElt == null) {
			Log.error ( "Token purge reply was null after decrypt" );
			tabm.setCursor ( null );
			return false;
		}

		// Build a list of tokens confirmed as purged by the VS
		ArrayList<XMLToken> confirmedPurged = 
			new ArrayList<XMLToken> ( m_SpentTokens.size () );

		// Build a StringBuilder in parallel in order to check
		// the signature on the confirmed purged token list.
		StringBuilder signedDets = new StringBuilder ( 1024 * 10 );
		// The reply lists token elements and then a signature element; the signature is checked
		// against the concatenated toXML output of the tokens parsed before it.
		Iterator eltIt = purgedElt.elementIterator ();
		while (eltIt.hasNext ()) {
			Element thisElt = (Element) eltIt.next ();
			String eltName = thisElt.getName ().toLowerCase ();
			XMLToken token = null;

			if( eltName.equals ( "token" ) ) {
				// Base unit conversion is skipped here
				try {
					token = XMLToken.getTokenRep ( thisElt, false );
					confirmedPurged.add ( token );
					signedDets.append ( token.toXML () );
				} catch (DocumentException de) {
					Log.error ( "Unparseable token on purge confirm list: "
						+ thisElt.getText (), de );
					// An unparseable token is neither removed nor part of the text the signature
					// is checked against.
					continue;
				}
			} else if( eltName.equals ( "signature" ) ) {
				Signature vSig = null;
				ok = false;
				try {
					vSig = Signature.getInstance ( "SHA1withRSA" );
					vSig.initVerify ( secrets.getVPKey () );
					vSig.update ( signedDets.toString ().getBytes () );
					ok = vSig.verify ( StringUtils.decodeBase64 ( thisElt
						.getTextTrim () ) );
				} catch (NoSuchAlgorithmException nsae) {
					Log.error ( "No such sig verify algorithm", nsae );
				} catch (InvalidKeyException ike) {
					Log.error ( "Invalid key for token purge confirm sig check", ike );
				} catch (SignatureException se) {
					Log.error ( "Unable to validate token purge confirmation sig", se );
				}
				if( !ok ) {
					Log.error ( "Bad signature on token purge confirmation" );
					tabm.setCursor ( null );
					return false;
				}
				// Tokens are removed only after a signature element that follows them verifies;
				// unconfirmed tokens stay cached for the next purge.
				for (XMLToken tok : confirmedPurged) {
					m_SpentTokens.remove ( tok );
				}
			} else {
				Log.error ( "spurious element in token purge confirm: "
					+ eltName );
			}
		}

		// Tokens not confirmed purged stay in the cache
		tabm.setCursor ( null );
		// Rewrites the file so the removed tokens disappear from disk as well.
		syncSpentTokens ();
		return true;
	}

	/**
	 * Changes only the map; the file keeps these tokens until the next syncSpentTokens. Returns
	 * true if at least one token was present, and false for null or empty input.
	 */
	public boolean removeTokens (ArrayList<XMLToken> delTokens) {
		if( delTokens == null || delTokens.isEmpty () )
			return false;
		boolean changed = false;
		for (XMLToken tok : delTokens) {
			if( m_SpentTokens.remove ( tok ) != null )
				changed = true;
		}
		return changed;
	}

	/**
	 * Scans every cached token and returns an empty list when the account has none.
	 */
	public ArrayList<XMLToken> getSpentTokens (final String vsNum) {
		ArrayList<XMLToken> retList = new ArrayList<XMLToken>(
			m_SpentTokens.size () );
		for (XMLToken tok : m_SpentTokens.keySet ()) {
			if( m_SpentTokens.get ( tok ).equals ( vsNum ) )
				retList.add ( tok );
		}
		return retList;
	}

	@Override
	protected void finalize () throws Throwable {
		try {
			if( m_SpentTokens != null && !m_SpentTokens.isEmpty() ) {
				m_SpentTokens.clear ();
			}
		} finally {
			super.finalize ();
		}
	}
}
