package org.alrinex.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/** Convenience class for composing voucher requests.
 */
final public 
class VoucherRequest implements Cloneable {
// Constants
    // Types of actions allowed on a voucher request
    private static Vector <String> m_ActionTypes = getActionTypes();
    /**
     * Token counts each action must carry, checked by checkTokens() against the number of payment
     * tokens added; validate needs at least 4, split and merge at least 12.
     */
    public static final int M_ValidateCost = 4; // In micro-$DC
    public static final int M_MergeCost = 12;
    public static final int M_SplitCost = 12;
    public static final int M_BothCost = M_MergeCost;
    public static final int M_PaymentCost = 13;
    public static final int M_CloseCost = 25;
    public static final int M_ReceiveCost = 6;
    public static final int M_ReceiptCost = 1;
    /**
     * With 4 digits, addOutputValue(2.5, units) emits "2.5000", and 1234567.891 emits
     * "1234567.8910".
     */
    private static final int M_ValuePrecision = 4; // # of Decimal digits used in VR output values when formatting as XML
// State
    private String m_Action; // validate, split, or merge; case-sensitive
    private String m_Details; // Signed details block, encrypted by encryptDetails()
    private boolean m_DetailsEncrypted; // toXML() will emit m_Details only if true
    private HashMap<String,XMLVoucher> m_Vouchers; // Input vouchers, keyed by file name
    private String m_SigningVS; // VS number of vouchers to extend
    private String m_FolderHash; // 160-bit hash, hex encoded
    private String m_FolderCap; // Folder index capability; UC_HEX, no delimiter
    private String m_Signature = ""; // Base64, no delimiters
    private ArrayList<XMLToken> m_PaymentTokens; // Used to validate VR size requirements
    private StringBuffer m_Values; // Comprised of VR <value> blocks
    private String m_PayerVS; // VS number if user pay
    private boolean m_Initialized;
// Methods
    /** Return constant actions list */
    private static Vector <String> 
    getActionTypes() {
        // Lowercase entries; setAction() lowercases its argument before the lookup, while
        // checkTokens() compares m_Action exactly.
        Vector <String> vActions = new Vector<> (3);
        vActions.add(new String("validate"));
        vActions.add(new String("split"));
        vActions.add(new String("merge"));
        return vActions;
    }
    /** Constructor. 
     */
    public
    VoucherRequest() {
        // Empty strings rather than null, so signDetails() and toXML() can concatenate every field
        // and call isEmpty() on m_Action and m_PayerVS without null checks.
        m_FolderCap = m_FolderHash = m_Details = m_Action = m_PayerVS = m_SigningVS = "";
        m_Vouchers = new HashMap <> ();
        m_PaymentTokens = new ArrayList <> (12); 
        m_Values = new StringBuffer(1024); 
    }
    /** Return details block */
    public
    String 
    getDetails() {
        return m_Details; 
    }
    /** Return bool representing whether details are encrypted */
    public
    boolean
    isEncrypted() {
        return m_DetailsEncrypted;
    }
    /** Return action */
    public
    String
    getAction() {
        return m_Action;
    }
    /** Return Vouchers */
    public
    HashMap <String, XMLVoucher>
    getVouchers() {
        return m_Vouchers;
    }
    /** Return signing VS */
    public
    String
    getSigningVS() {
        return m_SigningVS; 
    }
    /** Return the folder hash header value */
    public
    String
    getFolderHash() {
        return m_FolderHash; 
    }
    /** Return the folder capability */
    public
    String
    getFolderCap() { 
        return m_FolderCap; 
    }
    /** Return the cryptographic signature */
    public
    String 
    getSignature() { 
        return m_Signature; 
    }
    /** Return the VS number of the user to pay in the case of paymentRequest */
    public
    String 
    getPayerVS() {
        return m_PayerVS; 
    }
    /** Return bool representing init state */
    public
    boolean
    isInit() {
        return m_Initialized;
    }
    /** Set signing VS number */
    public
    void
    setSigningVS( String vsnum ) {
        if ( vsnum == null || vsnum.isEmpty() )
            return;
        m_SigningVS = new String(vsnum);
    }
    /** Set action, one of the allowed action types
     * @return false if action type is not valid */
    public
    boolean
    setAction( String action ) {
        // The check is case-insensitive, and the action is stored lowercased, so "Validate" is kept
        // as "validate" for the exact-case test in checkTokens() and the payer_vs test in
        // signDetails().
        if ( action == null ||
            m_ActionTypes.contains(action.toLowerCase()) == false ) {
            Log.error("Illegal voucher request action type, " + action);
            return false;
        }
        m_Action = action.toLowerCase();
        return true;
    }
    /** Set destination folder hash header value */
    public
    void
    setFolderHash(String hash) {
        if ( hash == null || hash.isEmpty() )
            return;
        m_FolderHash = new String(hash);
    }
    /** Set folder capability */
    public 
    void
    setFolderCap(String cap) {
        if ( cap == null || cap.isEmpty() )
            return;
        m_FolderCap = new String(cap);
    }
    /** Add an XML value block for inclusion in signature */
    public
    boolean
    addOutputValue(double val, String units) {
        // Verify good data
        if ( val <= 0.0 ) {
            Log.error(val + " is an illegal VR output value");
            return false;
        }
        // A null units argument throws NullPointerException here, because no null check comes
        // first.
        if ( VPAssetConfig.getAllUnits().contains(units.toUpperCase()) == false ) {
            Log.error(units + " is an illegal VR value unit");
            return false;
        }
        // Append with proper format
        m_Values.append("<value units=\"" + units.toUpperCase() + "\">" ); 
        // Locale.US fixes the decimal separator as '.', so the signed text does not change with
        // the platform locale.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df.setMaximumFractionDigits(M_ValuePrecision);
        df.setMinimumFractionDigits(M_ValuePrecision);
        // With grouping size 0, no thousands separators appear in the formatted value.
        df.setGroupingSize(0);
        m_Values.append(df.format(val) + "</value>");
        return true;
    }
    /** Add a payment token for movement via OFS */
    public 
    void 
    addPaymentToken(XMLToken tok) {
        if ( tok == null )
            return;
        m_PaymentTokens.add(tok);
    }
    /** Set signing VS number for user-pays operations */
    public void setPayerVS( String vsnum ) {
        if ( vsnum == null || vsnum.isEmpty() )
            return;
        m_PayerVS = new String(vsnum);
    }
    /** Set initialized toggle */
    public 
    void 
    setInitialized() {
        m_Initialized = true;
    }
    /** Compose the signature string from the rest of the VR, and sign it using the given private key */
    public
    boolean
    signDetails(PrivateKey privKey) {
        // setInitialized() must be called before signing; encryptDetails() needs the same flag.
        if ( m_Initialized == false ) {
            Log.error("Cannot encrypt details on uninitialized VR block");
            return false;
        }
        // Do the signing input
        StringBuilder signBuff = new StringBuilder(3072);
        // The signed text is the input block, then the output block, then vs_number, sdshash, cap,
        // and payer_vs only for the exact action "validate". Any change to this order changes the
        // bytes that get signed.
        if ( m_Vouchers.isEmpty() )
            signBuff.append("<input/>"); // Extra empty blocks allowed
        else {
            signBuff.append("<input>");
            String fname;
            XMLVoucher voucher;
            // HashMap iteration order is unspecified, so two requests with the same vouchers can
            // produce different signing text and different signatures.
            for ( Iterator <String> it = m_Vouchers.keySet().iterator(); it.hasNext(); ) {
                fname = it.next();
                voucher = m_Vouchers.get(fname);
                signBuff.append(voucher.toXML(fname));
            }
            signBuff.append("</input>");
        }
        if ( m_Values.toString().isEmpty() )
            signBuff.append("<output/>");
        else {
            signBuff.append("<output>");
            signBuff.append(m_Values.toString());
            signBuff.append("</output>");
        }
        signBuff.append("<vs_number>" + m_SigningVS + "</vs_number>");
        signBuff.append("<sdshash>" + m_FolderHash + "</sdshash>");
        signBuff.append("<cap>" + m_FolderCap + "</cap>");
        if ( m_Action.equals("validate") == true &&
            m_PayerVS.isEmpty() == false )
            signBuff.append("<payer_vs>" + m_PayerVS + "</payer_vs>");
        // Do the signing
        Signature dSign = null;
        byte[] sig = null;
        try {
            dSign = Signature.getInstance("SHA1withRSA");
            dSign.initSign(privKey);
            // getBytes() uses the platform default charset, so any non-ASCII content in the block
            // depends on that charset.
            dSign.update(signBuff.toString().getBytes());
            sig = dSign.sign(); // No verify needed immediately after this
        } catch ( NoSuchAlgorithmException nsae ) {
            Log.error("No such sig algorithm",nsae);
            return false;
        } catch ( InvalidKeyException ike ) {
            Log.error("Invalid privkey for signature creation",ike);
            return false;
        } catch ( SignatureException se ) {
            Log.error("Unable to sign voucher request",se);
            return false;
        }
        if ( sig == null )
            return false;
        m_Signature = StringUtils.encodeBase64(sig, false);
        // The signature is appended after signing, so it covers everything before it but not
        // itself.
        signBuff.append("<signature>" + m_Signature + "</signature>");
        // State
        m_Details = signBuff.toString();
        m_Initialized = true;
        return true;
    }
    /** Check the tokens contained in this VR for sufficiency, based on VR type
     * @return false on insufficiency
     */
    private
    boolean
    checkTokens() {
        if ( m_Action.isEmpty() ||
            m_ActionTypes.contains(m_Action) == false ) {
            Log.error("action type not valid; cannot check token sufficiency");
            return false;
        }
        if ( m_Action.equals("validate") ) {
            if ( m_PaymentTokens.size() < M_ValidateCost ) {
                Log.error("Insufficient tokens (" + m_PaymentTokens.size() + ") provided for " + m_Action);
                return false;
            }
        }
        else if ( m_Action.equals("merge") ) {
            if ( m_PaymentTokens.size() < M_MergeCost ) {
                Log.error("Insufficient tokens (" + m_PaymentTokens.size() + ") provided for " + m_Action);
                return false;
            }
        }
        else if ( m_Action.equals("split") ) {
            if ( m_PaymentTokens.size() < M_SplitCost ) {
                Log.error("Insufficient tokens (" + m_PaymentTokens.size() + ") provided for " + m_Action);
                return false;
            }
        }
        return true;
    }// ::checkTokens
    /** Encrypt the details blob to a vprovider, and check for VR size minimums */
    public
    boolean
    encryptDetails(PublicKey vpPub, boolean payReq) {
        // Check initialization
        if ( m_Initialized == false ) {
            Log.error("Cannot encrypt details on uninitialized VR block");
            return false;
        }
        // Make sure we don't re-encrypt
        if ( m_DetailsEncrypted ) {
            Log.warning("Redundant call to VoucherRequest.encryptDetails()");
            return true;
        }
        // Check for payment tokens if this is a payment request
        if ( payReq ) {
            // Token sufficiency is only enforced when payReq is true.
            if ( checkTokens() == false ) {
                Log.error("Could not validate payment tokens for VR action");
                return false;
            }
        }
        // Encrypt sign/pay details
        String encDet = EncodingUtils.makeBase64PubkeyEncStr(m_Details, vpPub);
        if ( encDet == null ) {
            Log.error("Unable to encrypt <details/> blob in <voucherRequest/>");
            return false;
        }
        // The plaintext details are replaced, so any later signDetails() call would overwrite the
        // ciphertext, and m_DetailsEncrypted would still read true.
        m_Details = encDet;
        m_DetailsEncrypted = true;
        return true;
    }// ::encryptDetails
    /** Output the XML representation of the request, for transmission to OFS
     * Format: voucherRequest - action - details(encrypted) - payment(token...)
     */
    public
    String
    toXML() {
        // The request is emitted only after encryptDetails() has succeeded; otherwise an empty
        // string is returned.
        if ( m_DetailsEncrypted == false ) {
            Log.error("VR not prepared for emitting as XML");
            return "";
        }
        StringBuilder xml = new StringBuilder(10*1024);
        xml.append("<voucherRequest>");
        xml.append("<action>" + m_Action + "</action>");
        xml.append("<details>" + m_Details + "</details>");
        xml.append("<payment>");
        for ( XMLToken token : m_PaymentTokens )
            xml.append(token.toXML());
        xml.append("</payment>");
        xml.append("</voucherRequest>");
        return xml.toString();
    }// ::toXML
    /** Clone this VR */
    @Override
    public
    Object
    clone() {
        try {
            VoucherRequest nReq = (VoucherRequest) super.clone();
            // The new XMLVoucher and XMLToken collections hold the same element objects as the
            // original, so elements are shared between the clone and the original.
            nReq.m_Details = new String(m_Details); // immutable
            nReq.m_FolderHash = new String(m_FolderHash); // immutable
            nReq.m_FolderCap = new String(m_FolderCap); // immutable
            nReq.m_Signature = new String(m_Signature);
            nReq.m_Vouchers = new HashMap <> (m_Vouchers);
            nReq.m_Values = new StringBuffer(m_Values);
            nReq.m_PaymentTokens= new ArrayList <> (m_PaymentTokens);
            return nReq;
        }
        catch ( CloneNotSupportedException cnse ) {
            throw new InternalError(cnse.toString());
        }
    }// ::clone
}
