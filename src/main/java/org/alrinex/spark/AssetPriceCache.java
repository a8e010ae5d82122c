package org.alrinex.spark;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.PreferencesUI;
import org.alrinex.spark.ui.VSPreferences;
import org.alrinex.spark.ui.wallet.HomePane;
import org.alrinex.spark.ui.wallet.WTabManager;

/**
 * This class is used to increase performance of foreign exchange lookups
 * by caching the most recent prices received from the server, so that the
 * cached data can be consulted to present foreign currency action data
 * in the wallet
 */
public class AssetPriceCache extends TimerTask {
	
	/**
	 * Used both as the first delay and as the repeat period. The first fetch runs 180000 ms (three
	 * minutes) after initPriceFetching, then again every three minutes.
	 */
	private final long M_DataStale = 3*60000;		// 3 minutes, in millisecs
	
	private WalletClient m_Plugin;
	private String m_FetchedXML;
	private Date m_LastFetch;
	private boolean m_FetchStat;
	private Timer m_PriceDownloadTimer;
	/**
	 * Keyed by currency code exactly as the server sends it. Values are prices relative to gold,
	 * which is why GAU is always 1.0.
	 */
	private HashMap<String, Double> m_PriceMap;
	private HashMap<String, String> m_NameMap;
	
/**
 * Constructor; sets plugin pointer, ensures price and name maps are usable
 * 
 * @param plugin
 */
	public AssetPriceCache(WalletClient plugin) {

		m_Plugin = plugin;
		m_PriceMap = new HashMap<String, Double>();
		m_NameMap = new HashMap<String, String>();
		m_FetchedXML = "";
		// This cache is itself the TimerTask. A TimerTask can be scheduled only once, so each
		// instance can be started a single time.
		m_PriceDownloadTimer = new Timer("pricefetch");
	}
	
/**
 * public method to let callers ask for a currency's current price
 * 
 * @param fiatCode
 * @return
 */
	public Double getCurrPrice(String fiatCode) {
		
		// be sure proper arguments arrive
		
		if(fiatCode == null || fiatCode.isEmpty()) return null;
		
		// special case for gold, which always has a price of 1.0
		
		if(fiatCode.equalsIgnoreCase("GAU")) return new Double(1.0);
		// special case for DSO, which is priced as silver
		
		if(fiatCode.equalsIgnoreCase("DSO")) fiatCode = "XAG";
		
		// normal case, return price handed back from server, if any
		
		return m_PriceMap.get(fiatCode);
	}
	
/**
 * public method to get the relative value of two different currencies
 * in terms of each other
 * 
 * @param curr1
 * @param curr2
 * @return
 */
	public Double getRelativePrice(String curr1, String curr2) {
		
		// sanity-check parameters
		
		if(curr1 == null || curr1.isEmpty() || curr2 == null || curr2.isEmpty())
			return null;
		
		// if the currencies match, the price must be 1.0
		
		if(curr1.equals(curr2)) return new Double(1.0);
		
		// if first currency is gold, we can return the price of curr2
		
		if(curr1.equalsIgnoreCase("GAU")) return (getCurrPrice(curr2));
		
		// but if the second curr is gold, price is inverse of curr1 price
		
		if(curr2.equalsIgnoreCase("GAU")) {
			// Inverts the gold price of curr1. For example, a price of 0.5 gives 2.0. A stored 0.0
			// would give Infinity.
			Double cpr = getCurrPrice(curr1);
			return (cpr == null) ? null : new Double(1.0/cpr.doubleValue());
		}
		
		// if we get here, there are two non-gold currencies to compare
		
		Double value1 = getCurrPrice(curr1);
		
		// A missing non-gold price returns 0.0, not null. Null comes back only for bad arguments
		// or a missing price in the gold branches, so callers must handle both.
		if(value1 == null) {
			Log.error("Could not obtain " + curr1 + " price data");
			return new Double(0.0);
		}
		
		// The result is curr2 units per curr1 unit (value2/value1). With XAG at 50.0 and USD at
		// 2000.0, getRelativePrice("XAG","USD") gives 40.0.
		Double value2 = getCurrPrice(curr2);
		
		if(value2 == null) {
			Log.error("Could not obtain " + curr2 + " price data");
			return new Double(0.0);
		}
		
		// what we want is the ratio of value2 to value1
		
		return new Double(value2.doubleValue()/value1.doubleValue());
	}
	
/**
 * private helper routine to set the status bar into download mode
 * 
 * @param starting
 */
	private void setStatBar(boolean starting) {
		// The tab manager must be non-null. Only the home pane is checked, and without it the
		// status bar is left untouched.
		WTabManager tm = m_Plugin.getWalletTabManager();
		HomePane hp = tm.getHomePane();
		JPanel statBar = m_Plugin.getStatusBar();
		
		if(starting) {
			if(hp != null) {
				JProgressBar pb = new JProgressBar();
				pb.setIndeterminate(true);
				pb.setString("Downloading market prices, please wait");
				pb.setStringPainted(true);
				pb.setOpaque(true);
				pb.setBackground(Color.LIGHT_GRAY);
				// The font comes from the home pane, which is why hp is required before building
				// the bar.
				pb.setFont(hp.M_DataFont);
		    
				// prep status bar panel, which is set up by the plugin
				
				statBar.removeAll();
				statBar.add(pb);
				statBar.revalidate();
		    	
				statBar.repaint();
			}
		}
		else {
			if(hp != null) {
				statBar.removeAll();
				statBar.invalidate();
				statBar.revalidate();
				statBar.repaint();
			}
		}
	}
/**
 * private routine to fetch market prices, store them, and set the timestamp
 * 
 * @return
 */
	private synchronized boolean fetchPrices() {
		
	    setStatBar(true);
		   
		// prep data for send/response
		
		VscState state = m_Plugin.getVscState();
		XMPPConnection conn = m_Plugin.getOFSConnection();
		
		// get out if not connected to OFS
		
		if(conn == null || !conn.isConnected()) {
			Log.error("Cannot download asset prices without OFS connection");
			setStatBar(false);
			m_Plugin.setDefaultStatusBar();
			return false;
		}
		
		// set up price REQ
		
		OFSMessage fetch = new OFSMessage();
		fetch.setType(IQ.Type.GET);
		fetch.setFrom(conn.getUser());
		fetch.setTo(conn.getServiceName());
		// The prefix plus the next OFS id gives this request a unique packet ID, so the reply can
		// be matched.
		fetch.setPacketID("prices_" + state.getNextOFSid());
		fetch.setOpcode("REQ_lookup_prices");
				
		// be sure our filter is in place, listen, then send request
		
		PacketIDFilter pFilter = new PacketIDFilter(fetch.getPacketID());
		// The collector is registered before sending, so a reply that arrives at once is not
		// missed.
		PacketCollector repColl = conn.createPacketCollector(pFilter);
		conn.sendPacket(fetch);
				
		// await response
		
		OFSMessage rep = (OFSMessage)repColl.nextResult(m_Plugin.getTimeout());
		repColl.cancel();
			
		// be sure we got an answer
			
		if(rep == null) {
				// A timeout (nextResult returns null) becomes a synthetic ERROR reply with code
				// 504. Timeouts and server errors then share the single error path below.
				rep = new OFSMessage();
				rep.setOpcode("REP_price_data");
				rep.setFrom(fetch.getTo());
				rep.setTo(fetch.getFrom());
				rep.setPacketID(fetch.getPacketID());
				
				// set error result data
				
				rep.setType(IQ.Type.ERROR);
				rep.setErrcode(504);
				rep.setErrmsg("market price data timeout from OFS");
		}
			
		// we got a reply. clear the status bar
		
	    setStatBar(false);
	    m_Plugin.setDefaultStatusBar();	
		
		// be sure it was success
		
		if(rep.getType() == IQ.Type.ERROR) {
			Log.error("Unable to obtain market asset price data, code " + rep.getErrcode() +
					", error: " + rep.getErrmsg());
			return false;
		}
			
		// we have a success response. handle it
		
		String priceData = rep.getPriceData();
		// Price data arrives base64-encoded. The bytes become a String in the platform default
		// charset, and the text is kept in m_FetchedXML even if it fails to parse.
		m_FetchedXML = new String(StringUtils.decodeBase64(priceData));
		
		// process received price XML data
		
		Element pricesElt = EncodingUtils.buildElement(m_FetchedXML);
		
		// if the pricedata has no root or is not valid data, no good!

		if(pricesElt == null ||
		   !pricesElt.getName().equalsIgnoreCase("GoldPrice")) {
				// Reached both for text that does not parse and for a root other than GoldPrice,
				// compared ignoring case.
				Log.error("fetched prices would not parse as XML");
				return false;
		}
		
		return parsePrices(pricesElt);
	}
	
/**
 * helper method to parse a priceData XML blob
 * 
 * @param pricesElt
 * @return
 */
	private boolean parsePrices(Element pricesElt) {
		
		// start fresh
		
		if(!m_PriceMap.isEmpty()) m_PriceMap.clear();
		// Both maps are emptied before parsing. A failure partway therefore leaves only the
		// entries read before the bad element, not the previous fetch.
		if(!m_NameMap.isEmpty()) m_NameMap.clear();
		
		Double price = null;
		String curr = null;
		String name = null;
		
		// iterate through Price elements to set values
		
		for(Iterator priceIt = pricesElt.elementIterator(); priceIt.hasNext(); ) {
		
			// Every child of the root must be a Price element. Any other child aborts the whole
			// parse.
			Element prElt = (Element)priceIt.next();
	
			try {
				if(!prElt.getName().equalsIgnoreCase("Price"))
					throw new DocumentException("non-price element seen");
			
				curr = prElt.attributeValue("currencycode");
				if(curr == null || curr.isEmpty())
					throw new DocumentException("missing currencycode attribute");
				name = prElt.attributeValue("currencyname");
				// A name equal to the literal "currencyname" is rejected the same as a missing
				// one.
				if(name == null || name.equals("currencyname"))
					throw new DocumentException("missing currencyname attribute");
				// The element text must parse as a double. parseDouble ignores surrounding
				// whitespace; any other bad text throws and aborts the parse.
				price = Double.parseDouble(prElt.getText());
								
				// good data. insert in maps
				
				m_PriceMap.put(curr, price);
				// A code repeated later overwrites its earlier entries in both maps.
				m_NameMap.put(curr, name);
			}
			catch (DocumentException de) {
				Log.error("error parsing fetched price", de);
				return false;
			}
			catch (NumberFormatException nfe) {
				Log.error("error parsing price value", nfe);
				return false;
			}
		}
		
		return true;
	}
	
/**
 * public method to get a currency name for a fiat (currency) or other (metal) code
 * @param fiatCode
 * @return
 */
	public String getCurrencyName(String fiatCode) {
		
		if(fiatCode == null || fiatCode.isEmpty())
			return null;
		
		// This is a case-sensitive lookup with no GAU or DSO special handling, unlike
		// getCurrPrice.
		return m_NameMap.get(fiatCode);
	}
	
/**
 * public method to return the set of supported currency codes
 */
	public Set<String> getSupportedCurrencies() {
		
		// Returns the live key view, so it changes with later fetches. GAU and DSO appear only if
		// the server lists them.
		return m_PriceMap.keySet();
	}
	
/**
 * timertask's run method
 */
	@Override
	public void run() {
		
		// Runs on the timer thread. fetchPrices is synchronized, so it never runs twice at once.
		m_FetchStat = fetchPrices();
		
		if(m_FetchStat) {
			// The timestamp is updated only after a successful fetch.
			m_LastFetch = new Date();
			VSPreferences vsp = m_Plugin.getUserPreferences();
			Object prefUI = vsp.getGUI();
			if(prefUI != null && prefUI instanceof PreferencesUI) {
				PreferencesUI ui = (PreferencesUI)prefUI;
				// Refreshes the currency list in an open preferences window, then reloads the
				// stored preferences into it.
				ui.updateCurrencyList();
				vsp.load();
			}
		}
	}

/**
 * public method to enable timer for price fetching
 */
	public void initPriceFetching() {
		
		if(m_PriceDownloadTimer != null) {
			// A second call throws IllegalStateException, because a TimerTask can be scheduled
			// only once. After cancelPriceFetching the timer is null and this does nothing.
			m_PriceDownloadTimer.schedule(this, M_DataStale, M_DataStale);
		}
	}
	
/**
 * public method to disable timer for price fetching
 */	
	public void cancelPriceFetching() {
		
		if(m_PriceDownloadTimer != null) {
			// A cancelled Timer cannot be rescheduled. Nulling it turns later calls to this method
			// and to initPriceFetching into no-ops.
			m_PriceDownloadTimer.cancel();
			m_PriceDownloadTimer.purge();
			m_PriceDownloadTimer = null;
		}
	}

}
