package org.alrinex.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * XMLToken holds static XML VoucherPath-style Token data, typically
 * initialized using getTokenRep().
 */
public final class XMLToken implements Cloneable
{
    /**
     * Number of decimal places used when writing quantities for XML and for signature data;
     * changing it changes the signed bytes.
     */
    public final static int M_Precision = 4;

    /**
     * Lower-case names of the only elements accepted inside a token; the parser lowercases each
     * element name before checking membership.
     */
    private static Vector<String> m_TokenElements = getTokenElements();
    private Double m_Quantity = new Double(0); // The quantity of the token
                                               // units associated with this
                                               // token.
    private String m_Units; // The type of units of which a specified quantity of
                            // this token represents e.g. Units of VOI.
    private String m_Asset; // The asset on which this token is based e.g. VOI.
    private String m_Issuer; // The issuer of the token.
    private String m_SerialNumber; // The serial number of this token as issued
                                   // by the issuing entity.
    private String m_Signature = "";
    private boolean m_Initialized;

    /**
     * Static method that returns token elements of interest.
     * 
     * @return Vector
     */
    private static Vector<String> getTokenElements()
    {
        Vector<String> tElts = new Vector<String>(8);
        tElts.add(new String("token"));
        tElts.add(new String("details"));
        tElts.add(new String("quantity"));
        tElts.add(new String("units"));
        tElts.add(new String("asset"));
        tElts.add(new String("issuer"));
        tElts.add(new String("serial"));
        tElts.add(new String("signature"));

        return tElts;
    }

    /**
     * Initializes the XMLToken with empty data.
     */
    public XMLToken()
    {
        m_SerialNumber = "";
        m_Issuer = "";
        m_Asset = "";
        m_Units = "";
    }

    /**
     * Returns the quantity of Token units represented by this token instance.
     * 
     * @return double
     */
    public double getQuantity()
    {
        return m_Quantity.doubleValue();
    }

    /**
     * Returns a String enumerating the types of token units represented by this
     * token instance.
     * 
     * @return String
     */
    public String getUnits()
    {
        return m_Units;
    }

    /**
     * Returns a String that describes the Asset type this token instance
     * represents.
     * 
     * @return String
     */
    public String getAsset()
    {
        return m_Asset;
    }

    /**
     * Returns the value of one token of the given asset and units, as defined
     * by the asset configuration.
     */
    public static double getValueOfOneToken(String asset, String units)
    {
        return VPAssetConfig.getValueOfOneToken(asset,units);
    }

    /**
     * Returns the value of 25 tokens of the given asset, as defined by the
     * asset configuration.
     */
    public static double get25TokensWorth(String asset)
    {
        return VPAssetConfig.get25TokensWorth(asset);
    }

    /**
     * Returns the String name of the token issuer.
     * 
     * @return String
     */
    public String getIssuer()
    {
        return m_Issuer;
    }

    /**
     * Returns the String serial number of the token.
     * 
     * @return String
     */
    public String getSerialNumber()
    {
        return m_SerialNumber;
    }

    /**
     * Return the signature over the interesting fields in the XMLToken.
     * 
     * @return String the signature.
     */
    public String getSignature()
    {
        return m_Signature;
    }

    /**
     * Returns whether this XMLToken instance has been initialized/set already
     * and can be used in various VP protocol computations.
     * 
     * @return boolean
     */
    public boolean isInit()
    {
        return m_Initialized;
    }

    /**
     * Builds an XMLToken from its XML representation.
     * <token><details><quantity/><units/><asset/><issuer/><serial/></details><signature/></token>
     */
    public static XMLToken getTokenRep(String xmlRep, boolean lenient)
            throws DocumentException
    {
        Element tokElt = EncodingUtils.buildElement(xmlRep);
        if (tokElt != null) {
            return getTokenRep(tokElt, lenient);
        }

        throw new DocumentException("token parse error");
    }

    /**
     * Builds an XMLToken from its XML element representation.
     * 
     * <token> <details>
     * <quantity/><units/><asset/><issuer/><serial/> </details>
     * <signature/> </token>
     */
    @SuppressWarnings({ "unchecked", "deprecation" })
    public static XMLToken getTokenRep(Element tokElt, boolean lenient)
            throws DocumentException
    {
        XMLToken token = new XMLToken();

        Element detailsElt = tokElt.element("details");
        if (detailsElt == null) {
            throw new DocumentException("Missing <details/> element in "
                    + tokElt.asXML());
        }

        Element sigElt = tokElt.element("signature");
        if (sigElt == null) {
            throw new DocumentException("Missing <signature/> element in "
                    + tokElt.asXML());
        }
        String sig = sigElt.getTextTrim();
        if (sig.isEmpty()) {
            throw new DocumentException("Empty <signature/> element in "
                    + tokElt.asXML());
        }
        token.m_Signature = sig;

        Iterator eltIt = detailsElt.elementIterator();

        // The value of the token and the particular asset in which the token is
        // credited (e.g. VOI)
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        while (eltIt.hasNext()) {
            Element thisElt = (Element) eltIt.next();
            String eltName = thisElt.getName().toLowerCase();

            // First there are legitimacy checks...do we recognize the element?
            if (!m_TokenElements.contains(eltName)) {
                throw new DocumentException("Illegal token element: " + eltName);
            }

            if (eltName.equals("quantity")) {
                Double quan = null;
                try {
                    Number val = df.parse(thisElt.getText());
                    quan = new Double(val.doubleValue());
                } catch (ParseException pe) {
                    Log.error("Token quantity did not parse", pe);
                    throw new DocumentException("Unparseable token quantity, " + thisElt.getText());
                }
                
                // In strict mode the quantity, units and asset must all appear in the asset
                // configuration; lenient mode accepts any parsed value. Issuer and serial are
                // checked the same way in both modes.
                if (!lenient) {
                    if (VPAssetConfig.isTokenValueRecognized(quan)) {
                        // These are OK.
                        token.m_Quantity = quan;
                    } else {
                        throw new DocumentException(
                                "Illegal token quantity value: " + thisElt.getText());
                    }
                } else {
                    token.m_Quantity = quan;
                }
            } else if (eltName.equals("units")) {
                // Units, asset and issuer are trimmed and upper-cased, so lookups and equals
                // compare upper-case values.
                String unitNm = thisElt.getTextTrim().toUpperCase();

                if (!lenient) {
                    ArrayList<String> allTokUnits = VPAssetConfig
                            .getAllTokenUnits();

                    if (allTokUnits.contains(unitNm)) {
                        token.m_Units = unitNm;
                    } else {
                        throw new DocumentException("Illegal token units value: " + unitNm);
                    }
                } else {
                    token.m_Units = unitNm;
                }
            } else if (eltName.equals("asset")) {
                String assetNm = thisElt.getTextTrim().toUpperCase();

                if (!lenient) {
                    ArrayList<String> allAssets = VPAssetConfig.getAllAssets();

                    if (allAssets.contains(assetNm)) {
                        token.m_Asset = assetNm;
                    } else {
                        throw new DocumentException("Illegal token asset value: " + assetNm);
                    }
                } else {
                    token.m_Asset = assetNm;
                }
            } else if (eltName.equals("issuer")) {
                String issuerNm = thisElt.getTextTrim().toUpperCase();
                token.m_Issuer = issuerNm;
            } else if (eltName.equals("serial")) {
                String serialNum = thisElt.getTextTrim();
                if (serialNum.isEmpty()) {
                    throw new DocumentException("Empty token serial number");
                }
                token.m_SerialNumber = serialNum;
            } else {
                // Only reached for "token", "details" or "signature" nested inside details, since
                // every other name was already rejected above.
                throw new DocumentException(
                        "Unrecognized token element, " + eltName);
            }
        }

        // Don't send back incomplete tokens!
        if (token.m_Units.isEmpty()) {
            throw new DocumentException("Missing token units");
        } else if (token.m_Asset.isEmpty()) {
            throw new DocumentException("Missing token asset type");
        } else if (token.m_Issuer.isEmpty()) {
            throw new DocumentException("Missing token issuer");
        } else if (token.m_SerialNumber.isEmpty()) {
            throw new DocumentException("Missing token serial number");
        }

        double val = token.m_Quantity;
        // Zero means the quantity element was missing or parsed to zero, because the field starts
        // at 0; either way the token is rejected.
        if (val == 0.0) {
            throw new DocumentException("Missing token quantity");
        }

        double def = getValueOfOneToken(token.m_Asset, token.m_Units);
        // A quantity that differs from the configured value of one token is accepted and only
        // logged, so callers must not assume the two match.
        if (val != def) {
            // Inconsistent quantities are allowed; only warn when an asset
            // configuration is present.
            if (!VPAssetConfig.m_AssetConfig.isEmpty()) {
                Log.warning("Token value " + df.format(val) +
                            " inconsistent with definition of " + def + " for " +
                            token.m_Asset + ":" + token.m_Units);
            }
        }

        // Only set once every check has passed; toXML and validateSig refuse to work on an
        // uninitialized token.
        token.m_Initialized = true;

        return token;
    }

    /**
     * Returns an XML representation of the token.
     * 
     * <token> <details>
     * <quantity/><units/><asset/><issuer/><serial/> </details>
     * <signature/> </token>
     */
    public String toXML()
    {
        // An uninitialized token yields an empty string instead of partial XML.
        if (!m_Initialized) {
            Log.error("Token is not properly initialized!");
            return "";
        }

        StringBuilder xml = new StringBuilder(256);

        xml.append("<token>");
        xml.append("<details>");
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        df.setMaximumFractionDigits(M_Precision);
        df.setMinimumFractionDigits(M_Precision);
        df.setGroupingSize(0);
        // Quantity is written with exactly M_Precision decimals and no grouping separators, e.g.
        // 1234.5 becomes "1234.5000", matching the format that buildSignedDetails(false) signs.
        xml.append("<quantity>" + df.format(m_Quantity) + "</quantity>");
        xml.append("<units>" + m_Units + "</units>");
        xml.append("<asset>" + m_Asset + "</asset>");
        xml.append("<issuer>" + m_Issuer + "</issuer>");
        xml.append("<serial>" + m_SerialNumber + "</serial>");
        xml.append("</details>");
        xml.append("<signature>" + m_Signature + "</signature>");
        xml.append("</token>");

        return xml.toString();
    }

    /**
     * Set the serial number of this XMLToken.
     * 
     * @param snum
     */
    public void setSerialNumber(String snum)
    {
        // Null or empty arguments are ignored and keep the current value; the same applies to
        // setAsset and setIssuer.
        if (snum != null && !snum.isEmpty()) {
            this.m_SerialNumber = new String(snum);
        }
    }

    /**
     * Set the asset type of this XMLToken.
     * 
     * @param asset
     */
    public void setAsset(String asset)
    {
        if (asset != null && !asset.isEmpty()) {
            this.m_Asset = new String(asset);
        }
    }

    /**
     * Set the issuer of this XMLToken.
     * 
     * @param issuer
     */
    public void setIssuer(String issuer)
    {
        if (issuer != null && !issuer.isEmpty()) {
            this.m_Issuer = new String(issuer);
        }
    }

    /**
     * Call this method after manually constructing the XMLToken to mark it as
     * initialized.
     */
    public void setInit()
    {
        // Nothing is checked here; the caller is responsible for filling in all fields and the
        // signature first.
        m_Initialized = true;
    }

    /**
     * XMLToken deep copy cloning method.
     * 
     * @return Object
     */
    public Object clone()
    {
        try {
            XMLToken nToken = (XMLToken) super.clone();

            // Each field gets a fresh object, so the copy shares no references with the original;
            // m_Initialized is copied by super.clone.
            nToken.m_Quantity = new Double(m_Quantity.doubleValue());
            nToken.m_Units = new String(m_Units);
            nToken.m_Asset = new String(m_Asset);
            nToken.m_Issuer = new String(m_Issuer);
            nToken.m_SerialNumber = new String(m_SerialNumber);
            nToken.m_Signature = new String(m_Signature);

            return nToken;
        } catch (CloneNotSupportedException cnse) {
            // Cannot happen because this class implements Cloneable.
            throw new InternalError(cnse.toString());
        }
    }

    /**
     * Internal helper method that builds the "details" element that is signed
     * by the issuer (IN XML ROUGHLY THE FORM AS THE NORMAL "toXML()" METHOD.
     * 
     * @return String
     */
    private String buildSignedDetails(boolean oldStyle)
    {

        StringBuilder sigData = new StringBuilder(256);
        sigData.append("<details>");

        // The old-style form uses Double.toString, e.g. 25.0 gives "25.0", while the new form
        // always gives four decimals with no grouping, e.g. "25.0000". Changing either output
        // invalidates existing signatures.
        if(oldStyle) {
            // Old-style quantity format, kept for backward compatibility
            sigData.append("<quantity>" + m_Quantity + "</quantity>");
        } else {
            // Fixed-precision number format.
            DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
            df.setMaximumFractionDigits(M_Precision);
            df.setMinimumFractionDigits(M_Precision);
            df.setGroupingSize(0);
            sigData.append("<quantity>" + df.format(m_Quantity.doubleValue()));
            sigData.append("</quantity>");
        }

        sigData.append("<units>" + m_Units + "</units>");
        sigData.append("<asset>" + m_Asset + "</asset>");
        sigData.append("<issuer>" + m_Issuer + "</issuer>");
        sigData.append("<serial>" + m_SerialNumber + "</serial>");
        sigData.append("</details>");
        return sigData.toString();
    }

    /**
     * Validates the signature of the XMLToken against the passed in PublicKey
     * 
     * @param pubKey
     *            PublicKey
     * @return boolean
     */
    public boolean validateSig(PublicKey pubKey)
    {
        if (!m_Initialized) {
            Log.error("Token is not properly initialized, cannot validate");
            return false;
        }

        Signature vSig = null;
        // A signature that decodes to garbage still reaches verify, which then returns false or
        // throws SignatureException; either way the method returns false.
        byte[] sig = StringUtils.decodeBase64(m_Signature);

        try {
            // Tries the fixed-precision form of the details first and falls back to the plain
            // Double form only if that fails, so tokens signed under either quantity format still
            // verify. Both forms rebuild the details from the parsed fields, not from the received
            // XML, so any field change that alters formatting breaks verification.
            vSig = Signature.getInstance("SHA1withRSA");
            vSig.initVerify(pubKey);
            // getBytes uses the platform default charset, so verification relies on the details
            // being encoded the same way as when they were signed.
            vSig.update(buildSignedDetails(false).getBytes());

            if (!vSig.verify(sig)) {
                // A Signature cannot be reused for a second check after verify, so it is fetched
                // and initialized again before the old-style attempt.
                vSig = Signature.getInstance("SHA1withRSA");
                vSig.initVerify(pubKey);
                vSig.update(buildSignedDetails(true).getBytes());

                return vSig.verify(sig);
            } else {
                return true;
            }
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("No such sig verify algorithm", nsae);
        } catch (InvalidKeyException ike) {
            Log.error("Invalid pubkey for signature validation", ike);
        } catch (SignatureException se) {
            Log.error("Unable to validate token signature", se);
        }

        return false;
    }

    /**
     * The signature is not compared, so two tokens with identical details but different signatures
     * are equal.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof XMLToken)) {
            return false;
        }

        XMLToken token = (XMLToken) obj;

        if (!m_SerialNumber.equals(token.getSerialNumber())) {
            return false;
        }

        if (!m_Issuer.equals(token.getIssuer())) {
            return false;
        }

        if (!m_Units.equals(token.getUnits())) {
            return false;
        }

        if (!m_Asset.equals(token.getAsset())) {
            return false;
        }
        
        // compareTo treats 0.0 and -0.0 as different and NaN as equal to itself, which keeps
        // equals consistent with Double.hashCode.
        if (this.m_Quantity.compareTo(token.getQuantity()) != 0) {
            return false;
        }
        
        return true;
    }

    public int hashCode()
    {
        // Summing the field hashes means that equal tokens always get the same hash, though
        // swapped field values can collide.
        int hc = 0;

        hc += m_SerialNumber.hashCode();
        hc += m_Issuer.hashCode();
        hc += m_Units.hashCode();
        hc += m_Asset.hashCode();
        hc += m_Quantity.hashCode();

        return hc;
    }
}
