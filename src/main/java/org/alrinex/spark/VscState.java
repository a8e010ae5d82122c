package org.alrinex.spark;

import java.util.Date;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.spark.util.log.Log;

/** Utility class for keeping state information for the VSC's connectivity with the network, as well as
 * other PKI servers
 */
final public 
class VscState {
// Constants
    public final static int M_INACTIVITY_TIMEOUT = 600; // seconds
// State
    private boolean m_LoggedIn;
    /**
     * Starting at construction time means a new instance only counts as expired after the timeout
     * passes with no activity.
     */
    private Date m_LastActivity = new Date();
    private IQ m_OFSlastSent;
    private IQ m_OFSlastRecv;
    private PKSMessage m_PKSlastSent;
    private PKSMessage m_PKSlastRecv;
    private SDSMessage m_SDSlastSent;
    private SDSMessage m_SDSlastRecv;
    private DHTMessage m_DHTlastSent;
    private DHTMessage m_DHTlastRecv;
    private long m_NextOFSid;
    private long m_NextPKSid;
    private long m_NextDHTid;
    private long m_NextSDSid;
// Methods
    /** Return bool representing logged in state */
    public
    boolean
    isLoggedIn() {
        return m_LoggedIn;
    }
    /** Return last known time of activity on the XMPP connection 
     */
    public
    Date 
    getLastActivity() {
        return m_LastActivity;
    }
    /** Return bool representing whether inactivity means the connection is dead */
    public 
    boolean
    isExpired(int timeout) {
        Date timeNow = new Date();
        // For example, a timeout of 600 seconds becomes 600000 ms; the 1000L forces long
        // arithmetic so large timeouts do not overflow int.
        long diff = timeNow.getTime() - m_LastActivity.getTime();
        return diff > timeout*1000L ? true : false;
    }
    /** Return bool representing whether inactivity means the connection is dead */
    public 
    boolean
    isExpired() {
        return isExpired(M_INACTIVITY_TIMEOUT);
    }
    /** Return OFS last sent message */
    public
    IQ
    getLastSentOFS() {
        return m_OFSlastSent;
    }
    /** Return OFS last recv message */
    public
    IQ
    getLastRecvOFS() {
        return m_OFSlastRecv;
    }
    /** Return PKS last sent message */
    public
    PKSMessage
    getLastSentPKS() {
        return m_PKSlastSent;
    }
    /** Return PKS last recv message */
    public
    PKSMessage
    getLastRecvPKS() {
        return m_PKSlastRecv;
    }
    /** Return DHT last sent message */
    public
    DHTMessage
    getLastSentDHT() {
        return m_DHTlastSent;
    }
    /** Return DHT last recv message */
    public
    DHTMessage
    getLastRecvDHT() {
        return m_DHTlastRecv;
    }
    /** Return SDS last sent message */
    public
    SDSMessage
    getLastSentSDS() {
        return m_SDSlastSent;
    }
    /** Return SDS last recv message */
    public
    SDSMessage
    getLastRecvSDS() {
        return m_SDSlastRecv;
    }
    /* Return next unused transaction IDs */
    public synchronized
    long
    getNextOFSid() {
        // Pre-increment means the first id returned is 1. Synchronization makes each id unique
        // across threads for the same instance.
        return ++m_NextOFSid;
    }
    public synchronized
    long
    getNextPKSid() {
        return ++m_NextPKSid;
    }
    public synchronized
    long
    getNextDHTid() {
        return ++m_NextDHTid;
    }
    public synchronized
    long
    getNextSDSid() {
        return ++m_NextSDSid;
    }
// Methods
    /** Set state of m_LoggedIn */
    public
    void 
    setLoggedIn(boolean li) {
        m_LoggedIn = li;
    }
    /** Clobbers whatever previous value there was _and_ sets the last message sent/rcvd per OFS.opcode symmetry
     * @param msgContext - appropriate Message-type class. Use for capturing exception scenarios when activity stopped, including during protocol handshakes
     */
    public
    void 
    setLastActivity(IQ msgContext) {
        // The activity time is updated for every call, including null or unrecognized messages.
        m_LastActivity = new Date();
        if ( msgContext == null )
            return;
        String opcode = "";
	if ( msgContext instanceof OFSMessage ) {
	    OFSMessage ofsMsg = (OFSMessage)msgContext;
	    opcode = ofsMsg.getOpcode();
	    // Opcodes starting with REQ count as sent and those starting with REP count as received;
	    // any other opcode only updates the time.
	    if ( opcode.startsWith("REQ") )
		setLastSentOFS(ofsMsg);
	    else if ( opcode.startsWith("REP") )
		setLastRecvOFS(ofsMsg);
	}
        else if ( msgContext instanceof SVGSVXIQ ) {
            SVGSVXIQ svxMsg = (SVGSVXIQ)msgContext;
            opcode = svxMsg.getOpcode();
            if ( opcode.startsWith("REQ") )
                setLastSentOFS(svxMsg);
            else if ( opcode.startsWith("REP") )
                setLastRecvOFS(svxMsg);
        }
        else if ( msgContext instanceof SVGSVMIQ ) {
            SVGSVMIQ svmMsg = (SVGSVMIQ)msgContext;
            opcode = svmMsg.getOpcode();
            if ( opcode.startsWith("REQ") )
                setLastSentOFS(svmMsg);
            else if ( opcode.startsWith("REP") )
                setLastRecvOFS(svmMsg);
        }
	else if ( msgContext instanceof SVGSVMIQ ) {
	    SVGSVMIQ svmMsg = (SVGSVMIQ)msgContext;
	    opcode = svmMsg.getOpcode();
	    if ( opcode.startsWith("REQ") )
		setLastSentOFS(svmMsg);
	    else if ( opcode.startsWith("REP") )
		setLastRecvOFS(svmMsg);
	}
	else if ( msgContext instanceof PKSMessage ) {
	    PKSMessage pksMsg = (PKSMessage)msgContext;
	    opcode = pksMsg.getOpcode();
	    if ( opcode.startsWith("REQ") )
		setLastSentPKS(pksMsg);
	    else if ( opcode.startsWith("REP") )
		setLastRecvPKS(pksMsg);
	}
	else if ( msgContext instanceof DHTMessage ) {
	    DHTMessage dhtMsg = (DHTMessage)msgContext;
	    opcode = dhtMsg.getOpcode();
	    if ( opcode.startsWith("REQ") )
		setLastSentDHT(dhtMsg);
	    else if ( opcode.startsWith("REP") )
		setLastRecvDHT(dhtMsg);
	}
	else if ( msgContext instanceof SDSMessage ) {
	    SDSMessage sdsMsg = (SDSMessage)msgContext;
	    opcode = sdsMsg.getOpcode();
	    if ( opcode.startsWith("REQ") )
		setLastSentSDS(sdsMsg);
	    else if ( opcode.startsWith("REP") )
		setLastRecvSDS(sdsMsg);
	}
        else if ( msgContext instanceof DiscoverItems == false )   // Don't error on unused message type
            Log.error("Unrecognized last message type seen, " + msgContext.getClass().getName());
    }// ::setLastActivity
    /** Clobbers whatever previous value there was */
    public
    void 
    setLastActivity() {
        m_LastActivity = new Date();
    }
    /** Set last message sent via OFS interface */
    private
    void
    setLastSentOFS(IQ msg) {
        m_OFSlastSent = msg;
    }
    /** Set last message received via OFS interface */
    private
    void
    setLastRecvOFS(IQ msg) {
        m_OFSlastRecv = msg;
    }
    /** Set last message sent to PKS */
    private
    void
    setLastSentPKS(PKSMessage msg) {
        m_PKSlastSent = msg;
    }
    /** Set last message received from PKS */
    private
    void
    setLastRecvPKS(PKSMessage msg) {
        m_PKSlastRecv = msg;
    }
    /** Set last message sent to DHT */
    private
    void
    setLastSentDHT(DHTMessage msg) {
        m_DHTlastSent = msg;
    }
    /** Set last message received from DHT */
    private
    void
    setLastRecvDHT(DHTMessage msg) {
        m_DHTlastRecv = msg;
    }
    /** Set last message sent to SDS */
    private
    void
    setLastSentSDS(SDSMessage msg) {
        m_SDSlastSent = msg;
    }
    /** Set last message received from SDS */
    private
    void
    setLastRecvSDS(SDSMessage msg) {
        m_SDSlastRecv = msg;
    }
}// ::class
