/*
 * Holds one reply block of a message protocol whose opcodes start with "REP_". A block is either
 * an error, carrying a code and a message, or one of a fixed set of reply kinds, each with its own
 * fields and nested asset or offer records. parseBlock reads an XML string through the setters,
 * which drop invalid values, and getXML writes the same fields back out in a fixed order without
 * the outer wrapper or the signature. sigVerify checks the stored Base64 SHA1withRSA signature
 * against that regenerated text, so it succeeds only if getXML reproduces, byte for byte, the text
 * that was signed.
 */
package org.alrinex.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.dom4j.Element;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.spark.util.log.Log;

public final class SVXBlock {

	// Inner classes
	public final class TradeAsset {
		public String m_AssetName;
		public double m_MinTrade;
		public float m_Commission;

		/**
		 * Only the name is set here; parseBlock fills minimum trade and commission right after. As
		 * a non-static inner class it needs an enclosing block, e.g. block.new TradeAsset(name).
		 */
		public TradeAsset(String asset) {
			m_AssetName = new String(asset);
		}
	}

	/**
	 * Built from a <saleAssets> entry; m_Currencies keeps the trimmed <currencies> text as one
	 * string and getXML writes it back unchanged, with no splitting.
	 */
	public final class SaleAsset {
		public String m_AssetName;
		public String m_Currencies;
		public double m_MinTrade;
		public float m_Commission;

		public SaleAsset(String asset, String currs) {
			m_AssetName = new String(asset);
			m_Currencies = new String(currs);
		}
	}

	/**
	 * Built from a <buyAssets> entry and has the same shape as SaleAsset, including the single
	 * unsplit currencies string.
	 */
	public final class PurchAsset {
		public String m_AssetName;
		public String m_Currencies;
		public double m_MinTrade;
		public float m_Commission;

		public PurchAsset(String asset, String currs) {
			m_AssetName = new String(asset);
			m_Currencies = new String(currs);
		}
	}

	/**
	 * Both asset strings start empty so getXML prints nothing rather than "null" for them, while
	 * m_Expiry stays null until it is assigned.
	 */
	public final class OpenOffer {
		public int m_OfferId;
		public String m_EscrowAsset;
		public double m_Quantity;
		public String m_WantedAssets;
		public float m_Price;
		public Date m_Expiry;

		public OpenOffer(int oId) {
			m_OfferId = oId;
			m_WantedAssets = "";
			m_EscrowAsset = "";
		}
	}

	/**
	 * Wraps the offered side in its own OpenOffer with the same id; the m_Ex fields get values
	 * only when the status is exactly "filled" or "expired".
	 */
	public final class OfferStatus {
		public int m_OfferId;
		public String m_Status;
		public OpenOffer m_Offered;
		public String m_EscrowWallet;
		public String m_ExAsset;
		public double m_ExQuantity;
		public Date m_ExTimestamp;

		public OfferStatus(int oId) {
			m_OfferId = oId;
			m_Offered = new OpenOffer(oId);
			m_EscrowWallet = "";
			m_ExAsset = "";
			m_Status = "";
		}
	}

	/**
	 * Set by the constructor or switched on by setErrCode or setErrMsg and never cleared
	 * afterward; it gates the two error getters and the short error form of getXML.
	 */
	private boolean m_IsError;
	private String m_Opcode;
	private int m_ErrCode;
	private String m_ErrMsg;
	private String m_SVXId;		// for REP_config
	/**
	 * Base64 text taken from <signature>; getXML leaves it out, so it covers every other element
	 * of the block.
	 */
	private String m_Signature;
	private ArrayList<TradeAsset> m_TradeAssets;	// for REP_config
	private ArrayList<SaleAsset> m_SaleAssets;		// for REP_config
	private ArrayList<PurchAsset> m_PurchAssets;	// for REP_config
	// For purchase/sale terms
	private Integer m_OrderId;			// REP_purchase_terms/REP_sale_terms
	private String m_ExtWallet;			// REP_purchase_terms
	/**
	 * These boxed numbers start at zero in the constructor and no setter ever stores null, so the
	 * unboxing getters cannot throw.
	 */
	private Double m_Quantity;			// REP_*_terms,  REP_voucher_sold
	private Double m_Commission;		// REP_*_terms
	private Double m_Total;				// REP_*_terms, REP_offer_entered
	// REP_sale_terms, REP_offer_entered/REP_accept_entered
	private String m_WalletId;
	private String m_SpendId;			// REP_voucher_sold
	private Integer m_OfferId;			// REP_offer_entered / REP_offer_[funded]
	private String m_Asset;				// REP_offer_funded
	/**
	 * Unlike the other scalar fields it starts null; getXML then writes an empty <timestamp/> and
	 * logs the gap.
	 */
	private java.util.Date m_Timestamp;	// REP_offer_funded
	/**
	 * The 100 is only an initial capacity; the list grows past it.
	 */
	private ArrayList<OpenOffer> m_MatchingOffers;	// REP_offers
	private ArrayList<OfferStatus> m_WalletOffers;	// REP_offer_status

	// Constructor
	public SVXBlock(boolean isErr) {
		// Empty strings and empty lists let getXML and the isEmpty checks run before any setter
		// does. Passing isErr as true marks the block as an error before any errcode is read.
		m_IsError = isErr;
		m_ExtWallet = "";
		m_WalletId = "";
		m_Signature = "";
		m_ErrMsg = "";
		m_Opcode = "";
		m_Asset = "";
		m_SpendId = "";
		m_SVXId = "";
		m_TradeAssets = new ArrayList<TradeAsset>();
		m_SaleAssets = new ArrayList<SaleAsset>();
		m_PurchAssets = new ArrayList<PurchAsset>();
		m_OrderId = new Integer(0);
		m_Quantity = (new Double(0));
		m_Commission = (new Double(0));
		m_Total = (new Double(0));
		m_OfferId = (new Integer(0));
		m_MatchingOffers = new ArrayList<OpenOffer>(100);
		m_WalletOffers = new ArrayList<OfferStatus>();
	}

	// Getters and Setters
	public String getOpcode() {
		return m_Opcode;
	}

	public int getErrCode() {
		// A non-error block reports 0 here and "" from getErrMsg, whatever the fields hold.
		return ((m_IsError) ? m_ErrCode : 0);
	}

	public String getErrMsg() {
		return ((m_IsError) ? m_ErrMsg : "");
	}

	public boolean isError() {
		return m_IsError;
	}

	public String getSVXId() {
		return m_SVXId;
	}

	public String getSignature() {
		return m_Signature;
	}

	/**
	 * Returns the live list, not a copy, so changes made by callers show up in later getXML
	 * output; the other list getters behave the same way.
	 */
	public ArrayList<TradeAsset> getTradeAssets() {
		return m_TradeAssets;
	}

	public ArrayList<SaleAsset> getSaleAssets() {
		return m_SaleAssets;
	}
	public ArrayList<PurchAsset> getPurchAssets() {
		return m_PurchAssets;
	}

	public int getOrderId() {
		// Auto-unboxes the Integer field, which is never null.
		return m_OrderId;
	}

	public String getExtWallet() {
		return m_ExtWallet;
	}

	public double getQuantity() {
		return m_Quantity;
	}

	public double getCommission() {
		return m_Commission;
	}

	public double getTotal() {
		return m_Total;
	}

	public String getWalletId() {
		return m_WalletId;
	}

	public String getSpendId() {
		return m_SpendId;
	}

	public int getOfferId() {
		return m_OfferId;
	}

	public String getAsset() {
		return m_Asset;
	}

	public java.util.Date getTimestamp() {
		return m_Timestamp;
	}

	public ArrayList<OpenOffer> getMatchingOffers() {
		return m_MatchingOffers;
	}

	public ArrayList<OfferStatus> getWalletOffers() {
		return m_WalletOffers;
	}

	public void setOpcode(String op) {
		// The prefix test is case-sensitive. A rejected value is only logged, and m_Opcode keeps
		// its earlier value, which is "" on a fresh block.
		if ((op != null) && op.startsWith("REP_"))
			m_Opcode = new String(op);
		else
			Log.error("Improper outgoing opcode, " + op);
	}

	public void setErrCode(int code) {
		// Codes of zero or below are ignored, so <errcode>0</errcode> does not turn the block into
		// an error.
		if (code > 0) {
			m_ErrCode = code;
			m_IsError = true;
		}
	}

	public void setErrMsg(String text) {
		// A non-empty message alone also marks the block as an error even when no code was set;
		// getErrCode then returns 0.
		if ((text != null) && !text.isEmpty()) {
			m_ErrMsg = new String(text);
			m_IsError = true;
		}
	}

	public void setSVXId(String id) {
		// Ids without an '@' are dropped without any log, and the old value stays.
		if ((id != null) && (id.indexOf('@') != -1)) {
			m_SVXId = new String(id);
		}
	}


	public void setSignature(String sig) {
		if ((sig != null) && !sig.isEmpty())
			m_Signature = new String(sig);
	}

	public void addTradeAsset(TradeAsset tAsset) {
		if (tAsset != null)
			m_TradeAssets.add(tAsset);
	}

	public void addSaleAsset(SaleAsset sAsset) {
		if (sAsset != null)
			m_SaleAssets.add(sAsset);
	}

	public void addPurchAsset(PurchAsset pAsset) {
		if (pAsset != null)
			m_PurchAssets.add(pAsset);
	}

	public void setOrderId(int oId) {
		// A value of zero or less is dropped without a log, leaving the earlier id, which is 0 at
		// first.
		if (oId > 0)
			m_OrderId = new Integer(oId);
	}

	public void setExtWallet(String extWallet) {
		if ((extWallet != null) && !extWallet.isEmpty())
			m_ExtWallet = new String(extWallet);
	}

	public void setQuantity(double amt) {
		// Zero and negative amounts are ignored without a log, so the earlier value stays;
		// setCommission below is the one setter here that also accepts zero.
		if (amt > 0)
			m_Quantity = new Double(amt);
	}

	public void setCommission(double comm) {
		if (comm >= 0)
			m_Commission = new Double(comm);
	}

	public void setTotal(double total) {
		if (total > 0)
			m_Total = new Double(total);
	}

	public void setWalletId(String wId) {
		// An id with no '-' is dropped without a log; getXML later logs the empty walletId.
		if ((wId != null) && (wId.indexOf('-') != -1))
			m_WalletId = new String(wId);
	}

	public void setSpendId(String id) {
		// Accepts the empty string, which getXML replaces with the order id for REP_voucher_sold.
		if (id != null)
			m_SpendId = new String(id);
	}

	public void setOfferId(int oId) {
		if (oId > 0)
			m_OfferId = new Integer(oId);
	}

	public void setAsset(String asset) {
		if ((asset != null) && !asset.isEmpty())
			m_Asset = new String(asset);
	}

	public void setTimestamp(java.util.Date tstamp) {
		// Stores the caller's Date object itself, so later changes to it show in this block.
		if (tstamp != null)
			m_Timestamp = tstamp;
	}

	public void addMatchingOffer(OpenOffer offer) {
		if (offer != null) {
			m_MatchingOffers.add(offer);
		}
	}

	public void addWalletOffer(OfferStatus offer) {
		if (offer != null) {
			m_WalletOffers.add(offer);
		}
	}


	// Deserialize block
	public boolean parseBlock(String svxBlock) {
		// Needs the exact prefix, with no leading whitespace or XML declaration before it.
		if ((svxBlock == null) || !svxBlock.startsWith("<svxBlock>")) {
			Log.error("Missing or improper SSM block, cannot parse");
			return false;
		}

		Element svxElt = EncodingUtils.buildElement(svxBlock);
		if (svxElt == null) {
			Log.error("<svxBlock/> parse failure");
			return false;
		}
		Element opElt = svxElt.element("opcode");
		// A block with no <opcode> element fails here without logging.
		if (opElt == null)
			return false;
		String opcode = opElt.getTextTrim();

		// setOpcode may reject the value, but dispatch below always uses the local opcode string.
		setOpcode(opcode);
		// Check for error
		Element eCodeElt = svxElt.element("errcode");
		// Integer.parseInt does not trim its input, and no parse in this method is caught, so
		// malformed numeric text throws NumberFormatException out of parseBlock rather than
		// returning false.
		if (eCodeElt != null)
			setErrCode(Integer.parseInt(eCodeElt.getText()));
		else if (m_IsError) {
			Log.error("Missing errcode for error " + opcode);
			return false;
		}
		Element eMsgElt = svxElt.element("errmsg");
		if (eMsgElt != null)
			setErrMsg(eMsgElt.getTextTrim());
		else if (m_IsError) {
			Log.error("Missing errmsg for error " + opcode);
			return false;
		}
		// Error blocks stop here and read no signature, so m_Signature stays empty and sigVerify
		// on them returns false.
		if (m_IsError)
			return true;

		// Most kinds match case-insensitively, but the entered and pickup/canceled pairs below use
		// exact equals.
		if (opcode.equalsIgnoreCase("REP_config")) {
			// Config response
			Element idElt = svxElt.element("svxId");
			if (idElt == null) {
				Log.error("Missing svxId for " + opcode);
				return false;
			}
			setSVXId(idElt.getTextTrim());

			// Each container element is required but may hold no <asset> children. A failure
			// partway returns false, with the assets read so far already added to the lists.
			Element tradeElt = svxElt.element("tradeAssets");
			if (tradeElt == null) {
				Log.error("Missing tradeAssets for " + opcode);
				return false;
			}
			Iterator trAssetIt = tradeElt.elementIterator("asset");
			while (trAssetIt.hasNext()) {
				Element trAssetElt = (Element)trAssetIt.next();
				String asset = trAssetElt.attributeValue("name");
				if ((asset == null) || asset.isEmpty()) {
					Log.error("Missing asset name for tradeAsset");
					return false;
				}
				TradeAsset tAsset = new TradeAsset(asset);

				Element minElt = trAssetElt.element("minTrade");
				if (minElt == null) {
					Log.error("Missing minTrade for tradeAsset");
					return false;
				}
				// Double.parseDouble trims surrounding whitespace itself, unlike Integer.parseInt
				// and Long.parseLong.
				tAsset.m_MinTrade = Double.parseDouble(minElt.getText());

				Element commElt = trAssetElt.element("commission");
				if (commElt == null) {
					Log.error("Missing commission for tradeAsset");
					return false;
				}
				// Commissions are stored as float; getXML widens them to double before formatting.
				tAsset.m_Commission = Float.parseFloat(commElt.getText());
				addTradeAsset(tAsset);
			}

			Element saleElt = svxElt.element("saleAssets");
			if (saleElt == null) {
				Log.error("Missing saleAssets for " + opcode);
				return false;
			}
			Iterator saleAssIt = saleElt.elementIterator("asset");
			while (saleAssIt.hasNext()) {
				Element saleAssElt = (Element)saleAssIt.next();
				String asset = saleAssElt.attributeValue("name");
				if ((asset == null) || asset.isEmpty()) {
					Log.error("Missing asset name for saleAsset");
					return false;
				}
				Element currElt = saleAssElt.element("currencies");
				if (currElt == null) {
					Log.error("Missing currencies for saleAsset");
					return false;
				}
				SaleAsset saleAsset = new SaleAsset(asset, currElt.getTextTrim());

				Element minElt = saleAssElt.element("minTrade");
				if (minElt == null) {
					Log.error("Missing minTrade for saleAsset");
					return false;
				}
				saleAsset.m_MinTrade = Double.parseDouble(minElt.getText());

				Element commElt = saleAssElt.element("commission");
				if (commElt == null) {
					Log.error("Missing commission for saleAsset");
					return false;
				}
				saleAsset.m_Commission = Float.parseFloat(commElt.getText());

				addSaleAsset(saleAsset);
			}

			Element purchElt = svxElt.element("buyAssets");
			if (purchElt == null) {
				Log.error("Missing buyAssets for " + opcode);
				return false;
			}
			Iterator buyAssIt = purchElt.elementIterator("asset");
			while (buyAssIt.hasNext()) {
				Element buyAssElt = (Element)buyAssIt.next();
				String asset = buyAssElt.attributeValue("name");
				if ((asset == null) || asset.isEmpty()) {
					Log.error("Missing asset name for buyAsset");
					return false;
				}
				Element currElt = buyAssElt.element("currencies");
				if (currElt == null) {
					Log.error("Missing currencies for buyAsset");
					return false;
				}
				PurchAsset buyAsset = new PurchAsset(asset, currElt.getTextTrim());

				Element minElt = buyAssElt.element("minTrade");
				if (minElt == null) {
					Log.error("Missing minTrade for buyAsset");
					return false;
				}
				buyAsset.m_MinTrade = Double.parseDouble(minElt.getText());

				Element commElt = buyAssElt.element("commission");
				if (commElt == null) {
					Log.error("Missing commission for buyAsset");
					return false;
				}
				buyAsset.m_Commission = Float.parseFloat(commElt.getText());

				addPurchAsset(buyAsset);
			}
			Element sigElt = svxElt.element("signature");
			if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return false;
			}
			setSignature(sigElt.getTextTrim());
		}
		else if (opcode.equalsIgnoreCase("REP_purchase_terms")) {
			// Purchase terms response
			Element oIdElt = svxElt.element("orderId");
			if (oIdElt == null) {
				Log.error("Missing orderId for " + opcode);
				return false;
			}
			// Parsed as int; a non-positive value is parsed but then dropped by setOrderId.
			setOrderId(Integer.parseInt(oIdElt.getText()));
			Element wallElt = svxElt.element("extWallet");
			if (wallElt == null) {
				Log.error("Missing extWallet for " + opcode);
				return false;
			}
			setExtWallet(wallElt.getTextTrim());
			Element quanElt = svxElt.element("quantity");
			if (quanElt == null) {
				Log.error("Missing quantity for " + opcode);
				return false;
			}
			setQuantity(Double.parseDouble(quanElt.getText()));
			Element commElt = svxElt.element("commission");
			if (commElt == null) {
				Log.error("Missing commission for " + opcode);
				return false;
			}
			setCommission(Double.parseDouble(commElt.getText()));
			Element totElt = svxElt.element("total");
			if (totElt == null) {
				Log.error("Missing total for " + opcode);
				return false;
			}
			setTotal(Double.parseDouble(totElt.getText()));
			Element sigElt = svxElt.element("signature");
			if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return false;
			}
			setSignature(sigElt.getTextTrim());
		}
		else if (opcode.equalsIgnoreCase("REP_sale_terms")) {
			// Sale terms response
			Element oIdElt = svxElt.element("orderId");
			if (oIdElt == null) {
				Log.error("Missing orderId for " + opcode);
				return false;
			}
			setOrderId(Integer.parseInt(oIdElt.getText()));
			Element wallElt = svxElt.element("walletId");
			if (wallElt == null) {
				Log.error("Missing walletId for " + opcode);
				return false;
			}
			// setWalletId drops an id without '-', so a missing dash still passes the parse with
			// walletId left empty.
			setWalletId(wallElt.getTextTrim());
			Element quanElt = svxElt.element("quantity");
			if (quanElt == null) {
				Log.error("Missing quantity for " + opcode);
				return false;
			}
			setQuantity(Double.parseDouble(quanElt.getText()));
			Element commElt = svxElt.element("commission");
			if (commElt == null) {
				Log.error("Missing commission for " + opcode);
				return false;
			}
			setCommission(Double.parseDouble(commElt.getText()));
			Element totElt = svxElt.element("total");
			if (totElt == null) {
				Log.error("Missing total for " + opcode);
				return false;
			}
			setTotal(Double.parseDouble(totElt.getText()));
			Element sigElt = svxElt.element("signature");
			if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return false;
			}
			setSignature(sigElt.getTextTrim());
		}
		else if (opcode.equalsIgnoreCase("REP_voucher_sold")) {
			// Sale confirmed
			Element oIdElt = svxElt.element("orderId");
			if (oIdElt == null) {
				Log.error("Missing orderId for " + opcode);
				return false;
			}
			setOrderId(Integer.parseInt(oIdElt.getText()));
			Element quanElt = svxElt.element("quantity");
			if (quanElt == null) {
				Log.error("Missing quantity for " + opcode);
				return false;
			}
			setQuantity(Double.parseDouble(quanElt.getText()));
			Element spendElt = svxElt.element("spendId");
			if (spendElt == null) {
				Log.error("Missing spendId for " + opcode);
				return false;
			}
			// Unlike the other strings, an empty spendId is stored as "" here.
			setSpendId(spendElt.getTextTrim());
			Element sigElt = svxElt.element("signature");
			if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return false;
			}
			setSignature(sigElt.getTextTrim());
		}
		else if (opcode.equals("REP_offer_entered") || opcode.equals("REP_accept_entered")) {
			// Offer/accept entered
			Element oIdElt = svxElt.element("offerId");
			if (oIdElt == null) {
				Log.error("Missing offerId for " + opcode);
				return false;
			}
			// offerId is shared with the funded, pickup and canceled replies and is stored through
			// the same setter.
			setOfferId(Integer.parseInt(oIdElt.getText()));
			Element totElt = svxElt.element("total");
			if (totElt == null) {
				Log.error("Missing total for " + opcode);
				return false;
			}
			setTotal(Double.parseDouble(totElt.getText()));
			Element wallElt = svxElt.element("walletId");
			if (wallElt == null) {
				Log.error("Missing walletId for " + opcode);
				return false;
			}
			setWalletId(wallElt.getTextTrim());
			Element sigElt = svxElt.element("signature");
			if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return false;
			}
			setSignature(sigElt.getTextTrim());
		}
		else if (opcode.equalsIgnoreCase("REP_offer_funded")) {
			// Offer funded
			Element oIdElt = svxElt.element("offerId");
			if (oIdElt == null) {
				Log.error("Missing offerId for " + opcode);
				return false;
			}
			setOfferId(Integer.parseInt(oIdElt.getText()));
			Element assetElt = svxElt.element("asset");
			if (assetElt == null) {
				Log.error("Missing asset for " + opcode);
				return false;
			}
			setAsset(assetElt.getTextTrim());
			Element quanElt = svxElt.element("quantity");
			if (quanElt == null) {
				Log.error("Missing quantity for " + opcode);
				return false;
			}
			setQuantity(Double.parseDouble(quanElt.getText()));
			Element tsElt = svxElt.element("timestamp");
			if (tsElt == null) {
				Log.error("Missing timestamp for " + opcode);
				return false;
			}
			// The timestamp is milliseconds since the epoch; getXML writes getTime() back, so the
			// value round-trips exactly.
			setTimestamp(new java.util.Date(Long.parseLong(tsElt.getText())));
			Element sigElt = svxElt.element("signature");
			if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return false;
			}
			setSignature(sigElt.getTextTrim());
		}
		else if (opcode.equalsIgnoreCase("REP_offers")) {
			// Matching offers response
			Iterator offersIt = svxElt.elementIterator("offer");
			while (offersIt.hasNext()) {
				Element offerElt = (Element)offersIt.next();
				String oId = offerElt.attributeValue("offerId");
				if ((oId == null) || oId.isEmpty()) {
					Log.error("Missing offerId for offer in " + opcode);
					return false;
				}
				// The offerId comes from an attribute here rather than from a child element.
				OpenOffer opOff = new OpenOffer(Integer.parseInt(oId));

				Element assetElt = offerElt.element("asset");
				if (assetElt == null) {
					Log.error("Missing asset for offer in " + opcode);
					return false;
				}
				opOff.m_EscrowAsset = assetElt.getTextTrim();

				Element quanElt = offerElt.element("quantity");
				if (quanElt == null) {
					Log.error("Missing quantity for offer in " + opcode);
					return false;
				}
				opOff.m_Quantity = Double.parseDouble(quanElt.getText());

				Element wantElt = offerElt.element("wantedAssets");
				if (wantElt == null) {
					Log.error("Missing wantedAssets for offer in " + opcode);
					return false;
				}
				opOff.m_WantedAssets = wantElt.getTextTrim();

				Element priceElt = offerElt.element("price");
				if (priceElt == null) {
					Log.error("Missing price for offer in " + opcode);
					return false;
				}
				opOff.m_Price = Float.parseFloat(priceElt.getText());

				Element expElt = offerElt.element("expiry");
				if (expElt == null) {
					Log.error("Missing expiry for offer in " + opcode);
					return false;
				}
				opOff.m_Expiry = new java.util.Date(Long.parseLong(expElt.getText()));

				addMatchingOffer(opOff);
			}
			Element sigElt = svxElt.element("signature");
			if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return false;
			}
			setSignature(sigElt.getTextTrim());
		}
		else if (opcode.equalsIgnoreCase("REP_offer_status")) {
			// Wallet's offers and status
			Iterator offersIt = svxElt.elementIterator("offer");
			while (offersIt.hasNext()) {
				Element offerElt = (Element)offersIt.next();
				String oId = offerElt.attributeValue("offerId");
				if ((oId == null) || oId.isEmpty()) {
					Log.error("Missing offerId for offer in " + opcode);
					return false;
				}
				// The status text is compared below with exact, case-sensitive equals.
				OfferStatus oStat = new OfferStatus(Integer.parseInt(oId));
				Element statElt = offerElt.element("status");
				if (statElt == null) {
					Log.error("Missing status for offer in " + opcode);
					return false;
				}
				oStat.m_Status = statElt.getTextTrim();

				Element offeredElt = offerElt.element("offered");
				if (offeredElt == null) {
					Log.error("Missing offered for offer in " + opcode);
					return false;
				}
				// asset, quantity, wantedAssets, price and walletId are read from inside
				// <offered>, not from the <offer> element itself.
				Element assetElt = offeredElt.element("asset");
				if (assetElt == null) {
					Log.error("Missing asset for offer in " + opcode);
					return false;
				}
				oStat.m_Offered.m_EscrowAsset = assetElt.getTextTrim();

				Element quanElt = offeredElt.element("quantity");
				if (quanElt == null) {
					Log.error("Missing quantity for offer in " + opcode);
					return false;
				}
				oStat.m_Offered.m_Quantity = Double.parseDouble(quanElt.getText());

				Element wantElt = offeredElt.element("wantedAssets");
				if (wantElt == null) {
					Log.error("Missing wantedAssets for offer in " + opcode);
					return false;
				}
				oStat.m_Offered.m_WantedAssets = wantElt.getTextTrim();

				Element priceElt = offeredElt.element("price");
				if (priceElt == null) {
					Log.error("Missing price for offer in " + opcode);
					return false;
				}
				oStat.m_Offered.m_Price = Float.parseFloat(priceElt.getText());

				// walletId sits inside <offered> but is stored on the OfferStatus, not on its
				// OpenOffer.
				Element escElt = offeredElt.element("walletId");
				if (escElt == null) {
					Log.error("Missing walletId for offer in " + opcode);
					return false;
				}
				oStat.m_EscrowWallet = escElt.getTextTrim();

				// expiry is read from the <offer> element, outside <offered>, which matches where
				// getXML writes it.
				Element expElt = offerElt.element("expiry");
				if (expElt == null) {
					Log.error("Missing expiry for offer in " + opcode);
					return false;
				}
				oStat.m_Offered.m_Expiry = new java.util.Date(Long.parseLong(expElt.getText()));

				// <received> is required for every status, but its children are read only for
				// "filled" and "expired"; for example, status "open" leaves m_ExAsset empty and
				// m_ExTimestamp null.
				Element rcvElt = offerElt.element("received");
				if (rcvElt == null) {
					Log.error("Missing received for offer in " + opcode);
					return false;
				}
				// getXML checks the same two statuses, so what is read here and what is written
				// there line up.
				if (oStat.m_Status.equals("filled") || oStat.m_Status.equals("expired")) {
					Element assElt = rcvElt.element("asset");
					if (assElt == null) {
						Log.error("Missing received asset for offer in " + opcode);
						return false;
					}
					oStat.m_ExAsset = assElt.getTextTrim();

					Element rQuanElt = rcvElt.element("quantity");
					if (rQuanElt == null) {
						Log.error("Missing received quantity for offer in " + opcode);
						return false;
					}
					oStat.m_ExQuantity = Double.parseDouble(rQuanElt.getText());

					Element tsElt = rcvElt.element("timestamp");
					if (tsElt == null) {
						Log.error("Missing escrow timestamp for offer in " + opcode);
						return false;
					}
					oStat.m_ExTimestamp = new java.util.Date(Long.parseLong (tsElt.getText()));
				}
				addWalletOffer(oStat);
			}
			Element sigElt = svxElt.element("signature");
			if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return false;
			}
			setSignature(sigElt.getTextTrim());
		}
		else if (opcode.equals("REP_offer_pickup") || opcode.equals("REP_offer_canceled")) {
			Element oIdElt = svxElt.element("offerId");
			if (oIdElt == null) {
				Log.error("Missing offerId for " + opcode);
				return false;
			}
			setOfferId(Integer.parseInt(oIdElt.getText()));
			Element quanElt = svxElt.element("quantity");
			if (quanElt == null) {
				Log.error("Missing quantity for " + opcode);
				return false;
			}
			setQuantity(Double.parseDouble(quanElt.getText()));
			Element sigElt = svxElt.element("signature");
			if (sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return false;
			}
			setSignature(sigElt.getTextTrim());
		}
		else {
			// Any other opcode, including one setOpcode rejected, ends the parse as a failure.
			Log.error("Unrecognized reply opcode, " + opcode);
			return false;
		}

		return true;
	}

	// Serialize block
	public String getXML() {
		// The output has no <svxBlock> wrapper and no <signature>. It is the text sigVerify
		// checks, so changing element order, spacing or number format here changes what verifies.
		StringBuilder xml = new StringBuilder(2048);
		xml.append("<opcode>" + m_Opcode + "</opcode>");

		// Error blocks serialize only the opcode, errcode and errmsg elements.
		if (m_IsError) {
			xml.append("<errcode>" + m_ErrCode + "</errcode>");
			xml.append("<errmsg>" + m_ErrMsg + "</errmsg>");
			return xml.toString();
		}

		// The US locale fixes '.' as the decimal separator, exactly four fraction digits are
		// always printed, and a grouping size of 0 suppresses thousands separators. For example,
		// 1234567.891 prints as 1234567.8910 and 0.1f widened to double prints as 0.1000.
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US); 
		df.setMaximumFractionDigits(4);
		df.setMinimumFractionDigits(4);
		df.setGroupingSize(0);

		if (m_Opcode.equals("REP_config")) {
			// A missing svxId is only logged; the element is still written, empty.
			if (m_SVXId.isEmpty())
				Log.error("Missing svxId for " + m_Opcode);
			xml.append("<svxId>" + m_SVXId + "</svxId>");

			// An empty trade list is logged but still written as <tradeAssets/>; empty sale and
			// buy lists are written the same way without a log.
			if (m_TradeAssets.isEmpty()) {
				Log.error("Missing tradeAssets for " + m_Opcode);
				xml.append("<tradeAssets/>");
			}
			else {
				xml.append("<tradeAssets>");
				for (TradeAsset tAsset : m_TradeAssets) {
					xml.append("<asset name=\"" + tAsset.m_AssetName + "\">");
					xml.append("<minTrade>" + df.format(tAsset.m_MinTrade));
					xml.append("</minTrade>");
					xml.append("<commission>" + df.format(tAsset.m_Commission));
					xml.append("</commission>");
					xml.append("</asset>");
				}
				xml.append("</tradeAssets>");
			}		

			if (m_SaleAssets.isEmpty()) {
				xml.append("<saleAssets/>");
			}
			else {
				xml.append("<saleAssets>");
				for (SaleAsset sAsset : m_SaleAssets) {
					xml.append("<asset name=\"" + sAsset.m_AssetName + "\">");
					xml.append("<currencies>" + sAsset.m_Currencies);
					xml.append("</currencies>");
					xml.append("<minTrade>" + df.format(sAsset.m_MinTrade));
					xml.append("</minTrade>");
					xml.append("<commission>" + df.format(sAsset.m_Commission));
					xml.append("</commission>");
					xml.append("</asset>");
				}
				xml.append("</saleAssets>");
			}

			if (m_PurchAssets.isEmpty()) {
				xml.append("<buyAssets/>");
			}
			else {
				xml.append("<buyAssets>");
				for (PurchAsset pAsset : m_PurchAssets) {
					xml.append("<asset name=\"" + pAsset.m_AssetName + "\">");
					xml.append("<currencies>" + pAsset.m_Currencies);
					xml.append("</currencies>");
					xml.append("<minTrade>" + df.format(pAsset.m_MinTrade));
					xml.append("</minTrade>");
					xml.append("<commission>" + df.format(pAsset.m_Commission));
					xml.append("</commission>");
					xml.append("</asset>");
				}
				xml.append("</buyAssets>");
			}
		}
		else if (m_Opcode.equals("REP_purchase_terms")) {
			xml.append("<orderId>" + m_OrderId + "</orderId>");
			if (m_ExtWallet.isEmpty())
				Log.error("Missing extWallet for " + m_Opcode);
			xml.append("<extWallet>" + m_ExtWallet + "</extWallet>");
			// The getters unbox the stored values, which are 0.0000 when no positive value was
			// ever set.
			xml.append("<quantity>" + df.format(getQuantity()) + "</quantity>");
			xml.append("<commission>" + df.format(getCommission()));
			xml.append("</commission>");
			xml.append("<total>" + df.format(getTotal()) + "</total>");
		}
		else if (m_Opcode.equals("REP_sale_terms")) {
			xml.append("<orderId>" + m_OrderId + "</orderId>");
			if (m_WalletId.isEmpty())
				Log.error("Missing walletId for " + m_Opcode);
			xml.append("<walletId>" + m_WalletId + "</walletId>");
			xml.append("<quantity>" + df.format(getQuantity()) + "</quantity>");
			xml.append("<commission>" + df.format(getCommission()));
			xml.append("</commission>");
			xml.append("<total>" + df.format(getTotal()) + "</total>");
		}
		else if (m_Opcode.equals("REP_voucher_sold")) {
			xml.append("<orderId>" + m_OrderId + "</orderId>");
			xml.append("<quantity>" + df.format(getQuantity()) + "</quantity>");
			if (m_SpendId.isEmpty()) {
				Log.warning("Missing spendId for opcode " + m_Opcode);
				// With no spendId, the order id is written in its place; for example, orderId 42
				// yields <spendId>42</spendId>.
				xml.append("<spendId>" + m_OrderId + "</spendId>");
			}
			else
				xml.append("<spendId>" + m_SpendId + "</spendId>");
		}
		else if (m_Opcode.equals("REP_offer_entered") || m_Opcode.equals("REP_accept_entered")) {
			xml.append("<offerId>" + m_OfferId + "</offerId>");
			xml.append("<total>" + df.format(getTotal()) + "</total>");
			if (m_WalletId.isEmpty())
				Log.error("Missing walletId for " + m_Opcode);
			xml.append("<walletId>" + m_WalletId + "</walletId>");
		}
		else if (m_Opcode.equals("REP_offer_funded")) {
			xml.append("<offerId>" + m_OfferId + "</offerId>");
			xml.append("<asset>" + m_Asset + "</asset>");
			xml.append("<quantity>" + df.format(getQuantity()) + "</quantity>");
			// A null timestamp becomes an empty element rather than failing the whole
			// serialization.
			if (m_Timestamp != null )
				xml.append("<timestamp>" + m_Timestamp.getTime() + "</timestamp>");
			else {
				Log.error("Missing timestamp for " + m_Opcode);
				xml.append("<timestamp/>");
			}
		}
		else if (m_Opcode.equals("REP_offers")) {
			// Offers are written in list order, which is the order parseBlock added them.
			for (OpenOffer off : m_MatchingOffers) {
				xml.append("<offer offerId=\"" + off.m_OfferId + "\">");
				xml.append("<asset>" + off.m_EscrowAsset + "</asset>");
				xml.append("<quantity>" + df.format(off.m_Quantity));
				xml.append("</quantity>");
				xml.append("<wantedAssets>" + off.m_WantedAssets);
				xml.append("</wantedAssets>");
				xml.append("<price>" + df.format(off.m_Price) + "</price>");
				// Expiry is written as epoch milliseconds, the same form parseBlock reads.
				xml.append("<expiry>" + off.m_Expiry.getTime() + "</expiry>");
				xml.append("</offer>");
			}
		}
		else if (m_Opcode.equals("REP_offer_status")) {
			for (OfferStatus off : m_WalletOffers) {
				xml.append("<offer offerId=\"" + off.m_OfferId + "\">");
				xml.append("<status>" + off.m_Status + "</status>");
				xml.append("<offered>");
				OpenOffer offered = off.m_Offered;
				xml.append("<asset>" + offered.m_EscrowAsset + "</asset>");
				xml.append("<quantity>" + df.format(offered.m_Quantity));
				xml.append("</quantity>");
				xml.append("<wantedAssets>" + offered.m_WantedAssets);
				xml.append("</wantedAssets>");
				xml.append("<price>" + df.format(offered.m_Price) + "</price>");
				xml.append("<walletId>" + off.m_EscrowWallet + "</walletId>");
				xml.append("</offered>");
				// A null expiry becomes <expiry/> with a log entry, unlike REP_offers above, which
				// calls getTime() directly.
				if (offered.m_Expiry != null) {
					xml.append("<expiry>" + offered.m_Expiry.getTime());
					xml.append("</expiry>");
				}
				else {
					Log.error("Missing expiry date for offerId " + off.m_OfferId);
					xml.append("<expiry/>");
				}
				// For any other status an empty <received/> is written, matching parseBlock's rule
				// that the element must be present.
				if (off.m_Status.equals("filled") || off.m_Status.equals("expired")) {
					xml.append("<received>");
					xml.append("<asset>" + off.m_ExAsset + "</asset>");
					xml.append("<quantity>" + df.format(off.m_ExQuantity));
					xml.append("</quantity>");
					if (off.m_ExTimestamp == null) {
						Log.error("Missing fulfillment tstamp for offerId " + off.m_OfferId);
						xml.append("<timestamp/>");
					}
					else {
						xml.append("<timestamp>" + off.m_ExTimestamp.getTime());
						xml.append("</timestamp>");
					}
					xml.append("</received>");
				}
				else
					xml.append("<received/>");
				xml.append("</offer>");
			}
		}
		else if (m_Opcode.equals("REP_offer_pickup") || m_Opcode.equals("REP_offer_canceled")) {
			xml.append("<offerId>" + m_OfferId + "</offerId>");
			xml.append("<quantity>" + df.format(getQuantity()) + "</quantity>");
		}
		else
			Log.error("Unrecognized reply opcode, " + m_Opcode);

		// For an unrecognized opcode only the <opcode> element is returned, after the log entry.
		return xml.toString();
	}


	// Verify response signature
	public boolean sigVerify(PublicKey pubKey) {
		// Rebuilds the text from the fields rather than keeping the received XML, so any value a
		// setter dropped or altered during parsing makes verification fail.
		String blockXML = getXML();
		if (blockXML.isEmpty() || m_Signature.isEmpty()) {
			Log.error("Missing block data or signature for sig check");
			return false;
		}

		if (pubKey == null) {
			Log.error("No key passed for sig check");
			return false;
		}

		Signature vSig = null;
		try {
			vSig = Signature.getInstance("SHA1withRSA");
			vSig.initVerify(pubKey);
			// getBytes() uses the JVM's default charset, which decides the bytes of any non-ASCII
			// field text.
			vSig.update(blockXML.getBytes());

			// The stored signature is Base64-decoded before the check; verify returns false on a
			// mismatch and throws SignatureException when the signature is improperly encoded.
			return vSig.verify(Base64.decode(m_Signature));
		}
		catch (NoSuchAlgorithmException nsae) {
			Log.error("No such sig algorithm", nsae);
		}
		catch (InvalidKeyException ike) {
			Log.error("Invalid pubkey for signature validation", ike);
		}
		catch (SignatureException se) {
			Log.error("Unable to validate client signature", se);
		}

		// Every caught exception is logged and reported as a failed check, the same result as a
		// mismatch.
		return false;
	}

}
