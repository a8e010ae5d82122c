package org.alrinex.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.spark.util.log.Log;

/**
 * <p><code>SVXClientBlock</code> represents a client block for transmitting
 * to the Silent Vault Exchange. It is basically just a thin wrapper around
 * a data object to transport information, but has a bit of logic to do 
 * formatting and data creation or validation regarding signatures for the 
 * data objects.
 * </p><p>
 * The client block has an opcode associated with it, then a number of fields
 * may be set depending on the opcode.
 * </p><p>
 * When ready to transmit the block to the Exchange, call buildSigData to create
 * the XML only portion of the block. At that point, it can can be signed, this 
 * signature will then be added on the end, at which point it is ready to encrypt
 * and send.
 * </p>
 */
public final class SVXClientBlock {
   
   /**
    * Holds the output of buildSigData and stays empty until then. signXML refuses to sign while it
    * is empty.
    */
   private String m_ClientBlockXML;
   private String m_Opcode;
   private String m_Signature;
   private String m_WalletId;
   /**
    * The constructor gives this field no default, so it stays null until setJID gets a non-empty
    * value. The REQ_discover_config block writes it as it stands.
    */
   private String m_JID;
   private String m_Asset;
   private String m_Currency;
   private String m_ExtWallet;
   private Integer m_OrderId;
   private Double m_Quantity;
   private String m_WantedAssets;
   private Float m_Price;
   /**
    * This field also has no default. The REQ_make_offer branch calls getTime() on it, so
    * setExpiration must get a positive value before that block is built.
    */
   private Date m_Expiration;
   private Integer m_OfferId;
   private String m_OfferedAssets;
   private Double m_MinAmount;
   private Double m_MaxAmount;
      
   
   /**
    * Public constructor
    */
   public SVXClientBlock() {
      m_Currency = "";
      m_Asset = "";
      m_Signature = "";
      m_WalletId = "";
      m_Opcode = "";
      m_ClientBlockXML = "";
      m_OfferedAssets = "";
      m_WantedAssets = "";
      m_ExtWallet = "";
      // Numeric fields start at zero, and their setters accept only positive values (price may
      // also be zero), so zero here means the value was never set.
      m_OrderId = new Integer(0);
      m_OfferId = new Integer(0);
      m_Quantity = new Double(0.0);
      m_Price = new Float(0.0);
      m_MinAmount = new Double(0.0);
      m_MaxAmount = new Double(0.0);
   }

   public String getClientBlockXML() {
      return m_ClientBlockXML;
   }

   public String getOpcode() {
      return m_Opcode;
   }

   public String getSignature() {
      return m_Signature;
   }

   public String getWalletId() {
      return m_WalletId;
   }


   public String getJID() {
      return m_JID;
   }
 
   public String getAsset() {
      return m_Asset;
   }
 

   public String getCurrency() {
      return m_Currency;
   }
   

   public String getExtWallet() {
      return m_ExtWallet;
   }
   

   public int getOrderId() {
      return m_OrderId.intValue();
   }

   /**
    * Get the quantity as a double value
    * @return the quantity set in the object, 0 default if unset
    */
   public double getQuantity() {
      return m_Quantity.doubleValue();
   }

   public String getWantedAssets() {
      return m_WantedAssets;
   }
   
   /**
    * Get the price as a float value
    * @return the price set, 0 default if unset
    */
   public float getPrice() {
      return m_Price.floatValue();
   }

   public Date getExpiration() {
      return m_Expiration;
   }
   

   public int getOfferId() {
      return m_OfferId.intValue();
   }


   public String getOfferedAssets() {
      return m_OfferedAssets;
   }

   public double getMinAmount() {
      return m_MinAmount.doubleValue();
   }

   public double getMaxAmount() {
      return m_MaxAmount.doubleValue();
   }

   /**
    * Null or empty input is ignored and the previous value is kept. Every string setter below
    * follows the same rule.
    */
   public void setClientBlockXML(String xml) {
      if (xml != null && !xml.isEmpty()) {
         m_ClientBlockXML = new String(xml);
      }
   }

   /**
    * Set an opcode value, this will check for the 'REQ_' prefix and reject
    * if it's missing
    * @param op A new opcode to set, must be a non-null entry with REQ_ prefix
    */
   public void setOpcode(String op) {
      // The prefix check is case-sensitive, but buildSigData matches opcodes ignoring case. A
      // rejected opcode leaves the previous one in place.
      if (op != null && op.startsWith("REQ_")) {
         m_Opcode = new String(op);
      } else {
         Log.error("Improper incoming opcode, " + op);
      }
   }

   public void setSignature(String sig) {
      if (sig != null && !sig.isEmpty()) {
         m_Signature = new String(sig);
      }
   }

   /**
    * Set wallet id, valid wallet ids must contain the '-' character and
    * must be non-null. Improper values will be rejected and logged.
    * @param wId A unique id for the wallet
    */
   public void setWalletId(String wId) {
      // The only requirement is a '-' somewhere in the id. A rejected value leaves the previous id
      // unchanged.
      if (wId != null && wId.indexOf('-') != -1) {
         m_WalletId = new String(wId);
      } else {
         Log.error("Illegal wallet Id, " + wId);
      }
   }

   public void setJID(String jid) {
      if (jid != null && !jid.isEmpty()) {
         m_JID = new String(jid);
      }
   }
 
   public void setAsset(String asset) {
      if (asset != null && !asset.isEmpty()) {
         m_Asset = new String(asset);
      }
   }
 

   public void setCurrency(String curr) {
      if (curr != null && !curr.isEmpty()) {
         m_Currency = new String(curr);
      }
   }
   

   public void setExtWallet(String extWallet) {
      if (extWallet != null && !extWallet.isEmpty()) {
         // The trim happens after the emptiness check, so input made only of spaces is stored as
         // an empty string.
         m_ExtWallet = new String(extWallet.trim());
      }
   }
   

   public void setOrderId(int oId) {
      // Zero or negative ids are ignored and the earlier id stays.
      if (oId > 0) {
         m_OrderId = new Integer(oId);
      }
   }

   /**
    * Set quantity
    * @param amt Quantity for the desired field, must be a positive number
    */
   public void setQuantity(double amt) {
      if (amt > 0) {
         m_Quantity = new Double(amt);
      }
   }

   public void setWantedAssets(String wanted) {
      if (wanted != null && !wanted.isEmpty()) {
         m_WantedAssets = new String(wanted);
      }
   }
   
   /**
    * Set price
    * @param price Price for the offered asset, must not be negative
    */
   public void setPrice(float price) {
      // A zero price is accepted, unlike quantities and amounts, which must be positive.
      if (price >= 0) {
         m_Price = new Float(price);
      }
   }

   /**
    * Set a future date at which the offer expires
    * @param date A positive timestamp to set the expiration date
    */
   public void setExpiration(long date) {
      if (date > 0) {
         m_Expiration = new Date(date);
      }
   }
   

   public void setOfferId(int oId) {
      if (oId > 0) {
         m_OfferId = new Integer(oId);
      }
   }


   public void setOfferedAssets(String offered) {
      if (offered != null && !offered.isEmpty()) {
         m_OfferedAssets = new String(offered);
      }
   }

   
   /**
    * Set the minimum amount of the desired asset bought, based on the asset
    * @param amt Min amount to buy of the offered asset, must be positive
    */
   public void setMinAmount(double amt) {
      if (amt > 0) {
         m_MinAmount = new Double(amt);
      }
   }

   public void setMaxAmount(double amt) {
      if (amt > 0) {
         m_MaxAmount = new Double(amt);
      }
   }
   
   
   /**
    * Build the XML only signed data segment for this message
    * The resulting XML can be signed for later transport
    */
   public void buildSigData() {
      //Any attempt to stringify a floating point number runs the risks of locales
      //assuming a different decimal point character (ie, a comma instead of a 
      // period for the fractional component)
      DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
      // Exactly 4 fraction digits are written, so a quantity of 2.5 becomes "2.5000" and any
      // further digits are rounded. The signed text depends on this exact form.
      df.setMaximumFractionDigits(4);
      df.setMinimumFractionDigits(4);
      // A grouping size of 0 inserts no separators, so 12345.0 formats as "12345.0000" and not
      // "12,345.0000".
      df.setGroupingSize(0);
      
      StringBuilder sigData = new StringBuilder(1024);
      
      // The element order in each branch is part of the signed bytes. Reordering fields changes
      // the signature.
      sigData.append("<opcode>" + m_Opcode + "</opcode>");
      
      if (m_Opcode.equalsIgnoreCase("REQ_discover_config")) {
         sigData.append("<walletId>" + m_WalletId + "</walletId>");
         sigData.append("<JID>" + m_JID + "</JID>");
         
      } else if (m_Opcode.equalsIgnoreCase("REQ_voucher_purchase")) {
         sigData.append("<asset>" + m_Asset + "</asset>");
         sigData.append("<currency>" + m_Currency + "</currency>");
         sigData.append("<quantity>" + df.format(m_Quantity)); sigData.append("</quantity>");
         sigData.append("<walletId>" + m_WalletId + "</walletId>");
         sigData.append("<extWallet>" + m_ExtWallet + "</extWallet>");
         
      } else if (m_Opcode.equalsIgnoreCase("REQ_voucher_sale")) {
         sigData.append("<asset>" + m_Asset + "</asset>");
         sigData.append("<currency>" + m_Currency + "</currency>");
         sigData.append("<quantity>" + df.format(m_Quantity)); sigData.append("</quantity>");
         sigData.append("<walletId>" + m_WalletId + "</walletId>");
         sigData.append("<extWallet>" + m_ExtWallet + "</extWallet>");
         
      } else if (m_Opcode.equalsIgnoreCase("REQ_voucher_sold")) {
         sigData.append("<orderId>" + m_OrderId + "</orderId>");
         sigData.append("<walletId>" + m_WalletId + "</walletId>");
         
      } else if (m_Opcode.equalsIgnoreCase("REQ_make_offer")) {
         sigData.append("<asset>" + m_Asset + "</asset>");
         sigData.append("<quantity>" + df.format(m_Quantity)); sigData.append("</quantity>");
         sigData.append("<wantedAssets>" + m_WantedAssets + "</wantedAssets>");
         sigData.append("<price>" + df.format(m_Price) + "</price>");
         // The expiration is written as epoch milliseconds, not as a formatted date.
         sigData.append("<expiration>" + m_Expiration.getTime()); sigData.append("</expiration>");
         sigData.append("<walletId>" + m_WalletId + "</walletId>");
         
      } else if (m_Opcode.equalsIgnoreCase("REQ_fund_offer")) {
         sigData.append("<offerId>" + m_OfferId + "</offerId>");
         sigData.append("<walletId>" + m_WalletId + "</walletId>");
         sigData.append("<asset>" + m_Asset + "</asset>");
         
      } else if (m_Opcode.equalsIgnoreCase("REQ_cancel_offer") || 
               m_Opcode.equalsIgnoreCase("REQ_offer_pickup")) {
         sigData.append("<offerId>" + m_OfferId + "</offerId>");
         sigData.append("<walletId>" + m_WalletId + "</walletId>");
         
      } else if (m_Opcode.equalsIgnoreCase("REQ_offer_status")) {
         sigData.append("<walletId>" + m_WalletId + "</walletId>");
         
      } else if (m_Opcode.equalsIgnoreCase("REQ_accept_offer")) {
         sigData.append("<offerId>" + m_OfferId + "</offerId>");
         sigData.append("<asset>" + m_Asset + "</asset>");
         sigData.append("<walletId>" + m_WalletId + "</walletId>");
         
      } else if (m_Opcode.equalsIgnoreCase("REQ_get_offers")) {
         sigData.append("<offeredAssets>" + m_OfferedAssets);
         sigData.append("</offeredAssets>");
         sigData.append("<wantedAssets>" + m_WantedAssets + "</wantedAssets>");
         sigData.append("<price>" + df.format(m_Price)); sigData.append("</price>");
         sigData.append("<minAmount>" + df.format(m_MinAmount)); sigData.append("</minAmount>");
         sigData.append("<maxAmount>" + df.format(m_MaxAmount)); sigData.append("</maxAmount>");
         
      } else {
         // An unknown or empty opcode still yields a block holding only the opcode element. That
         // block is not empty, so signXML will not reject it for emptiness.
         Log.error("Unsupported outgoing ClientBlock opcode, " + m_Opcode);
      }
      // This replaces any previous XML, but m_Signature is not cleared here. The block must be
      // signed again after every rebuild.
      m_ClientBlockXML = sigData.toString();
   }
   
   /**
    * Sign the XML only client block data
    * @param privKey The private key to use for signing the message
    * @return boolean True if the block was successfully signed, false otherwise
    */
   public boolean signXML(PrivateKey privKey) {
      if (m_ClientBlockXML.isEmpty()) {
         Log.error("No client block XML to sign");
         return false;
      }
      
      // These two opcodes go out unsigned. m_Signature is left as it was, and the method still
      // reports success.
      if (m_Opcode.equalsIgnoreCase("REQ_get_offers") || 
            m_Opcode.equalsIgnoreCase("REQ_discover_config")) {
         return true;
      }

      Signature vSig = null;
      byte [] sig = null;
      
      try {
         vSig = Signature.getInstance("SHA1withRSA");
         vSig.initSign(privKey); 
         // getBytes() with no charset encodes with the platform default, so non-ASCII field values
         // are signed in that encoding.
         vSig.update(m_ClientBlockXML.getBytes());
         sig = vSig.sign();
         
      } catch (NoSuchAlgorithmException nsae) {
         Log.error("No such sig algorithm", nsae);
         
      } catch (InvalidKeyException ike) {
         Log.error("Invalid pubkey for signature validation", ike);
         
      } catch (SignatureException se) {
         Log.error("Unable to validate client signature", se);
         
      }
      
      // Any of the caught exceptions leaves sig null, and the error has already been logged above.
      if (sig == null) {
         return false;
      }

      // DONT_BREAK_LINES keeps the Base64 signature on one line inside the <signature> element.
      setSignature(Base64.encodeBytes(sig, Base64.DONT_BREAK_LINES));
      return true;
   }
   
} //class SVXClientBlock
