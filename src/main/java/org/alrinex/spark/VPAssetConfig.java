/*
 * Static registry mapping asset names to their units, each unit carrying a display name, a factor
 * to the base unit, a per-token value and a price lookup name. Every query goes through
 * getAssetConfig and falls back to an empty string, an empty list, 1 or 0 when the asset or unit
 * is unknown. The base unit is the unit whose conversion is 1, and the token unit is one whose
 * token value is nonzero. Because units sit in a HashMap, which of several matching units is found
 * first is not fixed.
 */
package org.alrinex.spark;

import java.util.ArrayList;
import java.util.HashMap;

// Unit conversion/type definition class
public final class VPAssetConfig {
    public static final class AssetConfig {
        /**
         * Non-static inner class, so an instance must be created through an AssetConfig object, as
         * in aConf.new UnitConfig().
         */
        public final class UnitConfig {
            public String m_Unit = "";
            public String m_Display = "";
            /**
             * Factor to the base unit; exactly 1 marks the base unit.
             */
            public double m_Conversion = 1.0;
            /**
             * Zero means no token value is defined for this unit.
             */
            public double m_TokenValue = 0;
            public String m_Lookup = "";
        }

        public String m_Asset = "";
        public HashMap<String, UnitConfig> m_Units = 
            new HashMap<String, UnitConfig> ();
    }

    /**
     * Keyed by asset name; every static query reads this public map directly.
     */
    public static HashMap<String, AssetConfig> m_AssetConfig = new HashMap<String, AssetConfig> ();

    public static AssetConfig getAssetConfig (final String asset) {
        if( asset == null || asset.isEmpty () )
            return null;
        return m_AssetConfig.get ( asset );
    }

    public static String getBaseUnits (final String asset) {
        String ret = "";
        AssetConfig aConf = getAssetConfig ( asset );
        if( aConf == null )
            return ret;
        for (AssetConfig.UnitConfig uConf : aConf.m_Units.values ()) {
            // Exact comparison with 1, so a unit whose factor only rounds to 1 is not taken as the
            // base.
            if( uConf.m_Conversion == 1 ) {
                ret = uConf.m_Unit;
                break;
            }
        }

        return ret;
    }

    public static double getBaseUnitConversion (
        final String asset, final String unit) {
        // Defaults to 1, so an unknown asset or unit converts unchanged.
        double conv = 1;
        AssetConfig aConf = getAssetConfig ( asset );
        if( aConf == null )
            return conv;
        if( unit == null || unit.isEmpty () )
            return conv;
        AssetConfig.UnitConfig uConf = aConf.m_Units.get ( unit );
        if( uConf == null )
            return conv;
        return uConf.m_Conversion;
    }

    public static String getDisplayUnits (
        final String asset, final String unit) {
        String disp = "";
        AssetConfig aConf = getAssetConfig ( asset );
        if( aConf == null )
            return disp;
        if( unit == null || unit.isEmpty () )
            return disp;
        // An unknown unit of a known asset displays as its own name, while an unknown asset or an
        // empty unit gives an empty string.
        disp = unit; // Use this as backup
        AssetConfig.UnitConfig uConf = aConf.m_Units.get ( unit );
        if( uConf == null )
            return disp;
        return uConf.m_Display;
    }

    public static String getPriceLookupUnits (
        final String asset, final String unit) {
        String look = "";
        AssetConfig aConf = getAssetConfig ( asset );
        if( aConf == null )
            return look;
        if( unit == null || unit.isEmpty () )
            return look;
        // Falls back to the unit name itself when the unit is not configured for the asset.
        look = unit; // default
        AssetConfig.UnitConfig uConf = aConf.m_Units.get ( unit );
        if( uConf == null )
            return look;
        return uConf.m_Lookup;
    }

    public static String getBasePriceLookupUnits (final String asset) {
        // When no unit has factor 1, the base unit is empty and the empty-unit check returns an
        // empty string.
        return getPriceLookupUnits ( asset, getBaseUnits ( asset ) );
    }

    public static ArrayList<String> getAllAssets () {
        ArrayList<String> aList = new ArrayList<String> ();
        aList.addAll ( m_AssetConfig.keySet () );
        return aList;
    }

    public static ArrayList<String> getAllAssetUnits (final String asset) {
        ArrayList<String> uList = new ArrayList<String> ();
        AssetConfig aConf = getAssetConfig ( asset );
        if( aConf == null )
            return uList;
        uList.addAll ( aConf.m_Units.keySet () );
        return uList;
    }

    /**
     * Concatenates each asset's unit names without removing duplicates, so a name used by two
     * assets appears twice.
     */
    public static ArrayList<String> getAllUnits () {
        ArrayList<String> uList = new ArrayList<String> ( 20 );
        for (AssetConfig aConf : m_AssetConfig.values ()) {
            uList.addAll ( aConf.m_Units.keySet () );
        }
        return uList;
    }

    public static String getTokenUnits (final String asset) {
        String tUnit = "";
        AssetConfig aConf = getAssetConfig ( asset );
        if( aConf == null )
            return tUnit;
        for (AssetConfig.UnitConfig uConf : aConf.m_Units.values ()) {
            if( uConf.m_TokenValue != 0 ) {
                tUnit = uConf.m_Unit;
                break;
            }
        }
        return tUnit;
    }

    /**
     * Adds at most one unit per asset, the first one found with a nonzero token value.
     */
    public static ArrayList<String> getAllTokenUnits () {
        ArrayList<String> uList = new ArrayList<String> ();
        for (AssetConfig aConf : m_AssetConfig.values ()) {
            for (AssetConfig.UnitConfig uConf : aConf.m_Units.values ()) {
                if( uConf.m_TokenValue != 0 ) {
                    uList.add ( uConf.m_Unit );
                    break;
                }
            }
        }
        return uList;
    }

    public static double getValueOfOneToken (
        final String asset, final String unit) {
        double token = 0;
        AssetConfig aConf = getAssetConfig ( asset );
        if( aConf == null )
            return token;
        // An empty unit picks the first unit with a nonzero token value; a named unit returns its
        // own value, which may be 0.
        if( unit == null || unit.isEmpty () ) {
            for (AssetConfig.UnitConfig uConf : aConf.m_Units.values ()) {
                if( uConf.m_TokenValue != 0 ) {
                    token = uConf.m_TokenValue;
                    break;
                }
            }
            return token;
        }
        AssetConfig.UnitConfig uConf = aConf.m_Units.get ( unit );
        if( uConf == null )
            return token;
        return uConf.m_TokenValue;
    }

    public static double get25TokensWorth (final String asset) {
        // Example: a token value of 0.5 gives 12.5, and an asset with no token values gives 0.
        return 25 * getValueOfOneToken ( asset, "" );
    }

    public static boolean isTokenValueRecognized (double tokVal) {
        if( tokVal <= 0 ) // XXX: Do we *actually* want this? XXX:
            return false;
        for( AssetConfig aConf : m_AssetConfig.values() ) {
            for( AssetConfig.UnitConfig uConf : aConf.m_Units.values() ) {
                // Exact double equality, so a computed value must match a configured one bit for
                // bit.
                if( uConf.m_TokenValue == tokVal )
                    return true;
            }
        }
        return false;
    }

    // Sets the value of one token for an existing asset unit
    public static boolean addTokenDefinition (final String asset,
    											final String unit,
												double tokVal) {
    	if( asset == null || asset.isEmpty()
    		|| unit == null || unit.isEmpty()
    		|| tokVal <= 0 )
    		return false;
    	AssetConfig aConf = getAssetConfig (asset);
    	if( aConf == null )
    		return false;
    	AssetConfig.UnitConfig uConf = aConf.m_Units.get (unit);
    	if( uConf == null )
    		return false;
    	// Returns false when the value is unchanged, so true always means the stored value
    	// changed.
    	if( uConf.m_TokenValue == tokVal )
    		return false;
    	uConf.m_TokenValue = tokVal;
    	return true;
    }
}
