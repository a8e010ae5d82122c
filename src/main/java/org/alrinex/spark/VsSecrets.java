package org.alrinex.spark;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.spark.util.log.Log;

/** Container class for VS secrets 
 */
final public
class VsSecrets {
// State
    private String m_VSnumber;
    private KeyPair m_KeyPair = null; // Set on login
    private X509Certificate m_Certificate;
    private char[] m_VoucherIndex;
    private char[] m_VoucherReadCap;
    private char[] m_ReceiptIndex;
    private char[] m_ReceiptRWCap;
    private char[] m_DHTMarkHash; // DHT mark hash
    private String m_EncVouchRWCap;
    private String m_SDSDomain;
    private final ArrayList <InetSocketAddress> m_SDSGateways = new ArrayList <> ();
    private String m_DHTDomain;
    private final ArrayList <InetSocketAddress> m_DHTNodes = new ArrayList <> ();
    private final HashMap <String,ArrayList<InetSocketAddress> > m_KeyServers = new HashMap <> ();
    private String m_SelectedVP;
    private PublicKey m_VPPubKey;
    private String m_ConnectedSVM;
    private PublicKey m_SVMPubKey;
    private String m_ConnectedSVX;
    private PublicKey m_SVXPubKey;
    private boolean m_IsInitialized;
// Methods
    /** Constructor. */
    public 
    VsSecrets () {
        // m_VoucherIndex and m_ReceiptIndex stay null until initialize(), so their getters throw
        // NullPointerException when called on a fresh instance.
        m_DHTMarkHash = m_ReceiptRWCap = m_VoucherReadCap = null;
        m_ConnectedSVM = m_SelectedVP = m_EncVouchRWCap = m_VSnumber = m_SDSDomain = m_DHTDomain = m_ConnectedSVX = "";
        m_IsInitialized = false;
    }
    /** Return VS number */
    public
    String 
    getVSnumber() {
        return m_VSnumber; 
    }
    /** Return VS public key */
    public
    PublicKey
    getPubKey() {
        return m_KeyPair == null ? null : m_KeyPair.getPublic();
    }
    public
    PrivateKey
    getPrivKey() {
        return m_KeyPair == null ? null : m_KeyPair.getPrivate();
    }
    public 
    X509Certificate
    getCertificate() {
        return m_Certificate;
    }
    /** Return voucher folder index cap */
    public
    char[] 
    getVoucherIndex() {
        // A copy is returned so callers cannot modify the stored secret.
        return m_VoucherIndex.clone();
    }
    /** Return voucher folder read secret */
    public
    char[] 
    getVoucherReadCap() {
        return m_VoucherReadCap.clone();
    }
    /** Return receipt index cap */
    public
    char[] 
    getReceiptIndex() {
        return m_ReceiptIndex.clone();
    }
    /** Return receipt folder read-write cap */
    public
    char[] 
    getReceiptRWCap() {
        return m_ReceiptRWCap.clone();
    }
    /** Return DHTmark */
    public
    char[]
    getDHTMarkHash() {
        return m_DHTMarkHash.clone();
    }
    /** Return VS's vault RW cap */
    public
    String 
    getVouchRWCap() {
        return m_EncVouchRWCap; 
    }
    /** Return SDS guardian domain */
    public
    String
    getSDSDomain() {
        return m_SDSDomain;
    }
    /** Return SDS gateway address list */
    public
    ArrayList <InetSocketAddress> 
    getSDSGateways() { 
        // This is the live list and not a copy, so changes made by callers alter the stored state.
        return m_SDSGateways; 
    }
    /** Return DHT guardian domain */
    public
    String
    getDHTDomain() {
        return m_DHTDomain;
    }
    /** Return DHT node address list */
    public
    ArrayList <InetSocketAddress> 
    getDHTNodes() { 
        return m_DHTNodes; 
    }
    /** Return list of known key servers */
    public
    HashMap <String, ArrayList<InetSocketAddress> >
    getKeyServers() {
        return m_KeyServers;
    }
    /** Return publisher domain of VP */
    public 
    String 
    getPublisher() {
        return m_SelectedVP; 
    }
    /** Return VPpubkey */
    public
    PublicKey
    getVPKey() {
        return m_VPPubKey; 
    }
    /** Return JID of connected SVM */
    public
    String
    getSVMId() {
        return m_ConnectedSVM;
    }
    public
    PublicKey
    getSVMKey() {
        return m_SVMPubKey;
    }
    /** Return SVXid */
    public
    String
    getSVXId() {
        return m_ConnectedSVX;
    }
    /** Return pubkey of currently connected SVX */
    public
    PublicKey
    getSVXKey() {
        return m_SVXPubKey;
    }
    /** Return bool representing whether state parse as well as simple field settings have been done */
    public
    boolean 
    isInit() {
        return m_IsInitialized;
    }
    /** Store sensitive info */
    public 
    boolean 
    initialize ( String VSnum, X509Certificate cert, PrivateKey privKey, char[] vouchIndex, char[] vouchReadCap, char[] receiptIndex, char[] receiptRWCap, char[] DHThash, String vouchRWCap ) {
        // Every secret must be non-null and non-empty. On rejection no field is changed and the
        // instance stays uninitialized.
        if ( cert == null ||
            privKey == null ||
            vouchIndex == null || vouchIndex.length == 0 ||
            vouchReadCap == null || vouchReadCap.length == 0 ||
            receiptIndex == null || receiptIndex.length == 0 ||
            receiptRWCap == null || receiptRWCap.length == 0 ||
            DHThash == null || DHThash.length == 0 ||
            vouchRWCap == null || vouchRWCap.isEmpty() ||
            VSnum == null || VSnum.isEmpty() )
            return false;
        // Dump in data
        m_VSnumber = new String(VSnum);
        m_Certificate = cert;
        // The public half of the key pair comes from the certificate, so the pair matches the
        // certificate only if privKey belongs to it.
        m_KeyPair = new KeyPair(cert.getPublicKey(),privKey);
        // Defensive copies are stored, so the caller can wipe its own arrays after this call.
        m_VoucherIndex = vouchIndex.clone();
        m_VoucherReadCap = vouchReadCap.clone();
        m_ReceiptIndex = receiptIndex.clone();
        m_ReceiptRWCap = receiptRWCap.clone();
        m_DHTMarkHash = DHThash.clone();
        m_EncVouchRWCap = new String(vouchRWCap);
        m_IsInitialized = true;
        return true;
    }// ::initialize
    /** Set network state after login */
    public
    boolean
    initNetwork(String SDSdomain, List <InetSocketAddress> SDSlist, 
        String DHTdomain, List <InetSocketAddress> DHTlist, HashMap <String, ArrayList<InetSocketAddress> > PKSlist) {
        // This only logs a warning; the network fields are still set without a prior initialize().
        if ( m_IsInitialized == false )
            Log.warning("Init network conf without login blob");
        // The lists are cleared first, so a failed or partial call leaves none of the old entries
        // behind.
        m_SDSGateways.clear();
        m_DHTNodes.clear();
        m_KeyServers.clear();
        boolean gotErr = false;
        // A null domain or a null list throws NullPointerException here, and the lists have
        // already been cleared by then.
        m_SDSDomain = new String(SDSdomain);
        // addAll returns false for an empty list, so an empty gateway or node list makes this
        // method report failure even though the domain is stored.
        if ( m_SDSGateways.addAll(SDSlist) == false )
            gotErr = true;
        m_DHTDomain = new String(DHTdomain);
        if ( m_DHTNodes.addAll(DHTlist) == false )
            gotErr = true;
        m_KeyServers.putAll(PKSlist);
        return ! gotErr;
    }// ::initNetwork
    /** Clear out all sensitive fields, and set init toggle */
    public void deinitialize() {
        // Nothing is wiped unless initialize() succeeded, so secrets set only through setDHThash()
        // or setKeys() are kept.
        if ( m_IsInitialized == false )
            return;
        m_KeyPair = null;
        m_VPPubKey = m_SVMPubKey = m_SVXPubKey = null;
        // The arrays are overwritten before the references are dropped, so the secret characters
        // do not linger in these arrays.
        Arrays.fill(m_VoucherIndex, ' ');
        Arrays.fill(m_VoucherReadCap, ' ');
        Arrays.fill(m_ReceiptIndex, ' ');
        Arrays.fill(m_ReceiptRWCap, ' ');
        Arrays.fill(m_DHTMarkHash, ' ');
        // m_VoucherIndex and m_ReceiptIndex keep their blank-filled arrays and are not set to
        // null.
        m_DHTMarkHash = m_ReceiptRWCap = m_VoucherReadCap = null;
        m_ConnectedSVX = m_ConnectedSVM = m_SelectedVP = m_EncVouchRWCap = m_DHTDomain = m_SDSDomain = "";
        m_IsInitialized = false;
        // State
        m_SDSGateways.clear();
        m_DHTNodes.clear();
        m_KeyServers.clear();
    }// ::deinitialize
    /** Set the selected VP after VBM selection */
    public
    void 
    setPublisher( String publisher ) {
        if ( publisher != null )
            m_SelectedVP = new String(publisher);
    }
    /** Set the VP public key */
    public
    void
    setVPKey( PublicKey vpKey ) {
        if ( vpKey != null )
            m_VPPubKey = vpKey;
    }
    /** Set the SVMJID */
    public
    void
    setSVMId( String svmId ) {
        if ( svmId != null )
            m_ConnectedSVM = new String(svmId);
    }
    /** Set SVM pubkey */
    public
    void
    setSVMKey( PublicKey svmKey ) {
        // Unlike the other setters, null is accepted here, which clears the key.
        m_SVMPubKey = svmKey;
    }
    /** Set SVXid */
    public
    void
    setSVXId( String svxId ) {
        if ( svxId != null )
            m_ConnectedSVX = new String(svxId);
    }
    /** Set SVX pubkey */
    public
    void
    setSVXKey( PublicKey svxKey ) {
        m_SVXPubKey = svxKey;
    }
    /** Set keys */
    public
    void 
    setKeys( KeyPair kp ) {
        if ( kp == null || 
            kp.getPrivate() == null ||
            kp.getPublic() == null )
            return;
        m_KeyPair = kp;
    }
    /** Set DHT mark hash */
    public 
    void
    setDHThash(String hash) {
        if ( hash == null || hash.isEmpty() )
            return;
        // toCharArray gives a fresh array, which deinitialize() can then fill.
        m_DHTMarkHash = hash.toCharArray();
    }
    /** Destructor. Wipes sensitive info if we did not go through proper cleanup and shutdown */
    @Override
    protected
    void
    finalize() throws Throwable {
        // This wipes the same secrets as deinitialize(), but only if that method has not already
        // run.
        if ( m_IsInitialized ) {
            try {
                Arrays.fill(m_VoucherIndex, ' ');
                Arrays.fill(m_VoucherReadCap, ' ');
                Arrays.fill(m_ReceiptIndex, ' ');
                Arrays.fill(m_ReceiptRWCap, ' ');
                Arrays.fill(m_DHTMarkHash, ' ');
                m_DHTMarkHash = m_ReceiptRWCap = m_VoucherReadCap = null;
                m_ConnectedSVM = m_SelectedVP = m_EncVouchRWCap = m_DHTDomain = m_SDSDomain = m_ConnectedSVX = "";
                m_SDSGateways.clear();
                m_DHTNodes.clear();
                m_KeyServers.clear();
            }
            finally {
                // The finally block makes sure the flag is reset and the superclass finalizer runs
                // even if wiping throws.
                m_IsInitialized = false;
                super.finalize();
            }
        }
        else
            super.finalize();
    }// ::finalize
}
