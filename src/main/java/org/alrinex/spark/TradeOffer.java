/*
 * Holds one trade offer: an offered asset and quantity, the wanted asset or assets, a price ratio,
 * a status and the details of a fill. The offer ID, offered and wanted assets, quantity, exchange
 * quantity and exchange timestamp are set-once, using zero, empty or null as the unset marker and
 * refusing a second value. Price, status, escrow wallet, expiration and exchange asset may be
 * overwritten. Every setter rejects null, empty or non-positive input, returning false or, for the
 * escrow wallet, doing nothing.
 */
package org.alrinex.spark;

import java.util.Date;

import org.jivesoftware.spark.util.log.Log;

public final class TradeOffer {
	/**
	 * setStatus accepts exactly these five strings; a new offer starts open.
	 */
	public static final String M_StatusOpen		= "open";
	public static final String M_StatusFunded	= "funded";
	public static final String M_StatusFilled	= "filled";
	public static final String M_StatusExpired	= "expired";
	public static final String M_StatusCanceled = "canceled";

	private int					m_OfferId;
	private String				m_Offered;
	private double				m_Quantity;
	/**
	 * One asset name, or several joined by ':', which is how setPrice and setExAsset read it.
	 */
	private String				m_Wanted;
	/**
	 * Price ratio; it must be 1.0 when several wanted assets are listed.
	 */
	private float				m_Price;
	private String				m_Status;
	private String				m_EscrowWallet	= "";
	private Date				m_Expiration;
	private String				m_ExAsset		= "";
	private double				m_ExQuantity;
	private Date				m_ExTimestamp;

	public TradeOffer () {
		m_Wanted = "";
		m_Offered = "";
		m_Status = M_StatusOpen;
	}

	public int getOfferId () {
		return m_OfferId;
	}

	public String getOffered () {
		return m_Offered;
	}

	public double getQuantity () {
		return m_Quantity;
	}

	public String getWanted () {
		return m_Wanted;
	}

	public float getPrice () {
		return m_Price;
	}

	public String getEscrowWallet () {
		return m_EscrowWallet;
	}

	public String getStatus () {
		return m_Status;
	}

	public Date getExpiration () {
		return m_Expiration;
	}

	public String getExAsset () {
		return m_ExAsset;
	}

	public double getExQuantity () {
		return m_ExQuantity;
	}

	public Date getExTimestamp () {
		return m_ExTimestamp;
	}

	public boolean setOfferId (int oId) {
		if( oId <= 0 )
			return false;
		// Zero marks an unset ID, so once set the ID cannot change.
		if( m_OfferId != 0 )
			return false;
		m_OfferId = oId;
		return true;
	}

	public boolean setOffered (final String asset) {
		if( asset == null || asset.isEmpty () )
			return false;
		if( !m_Offered.isEmpty () )
			return false;
		m_Offered = new String ( asset );
		return true;
	}

	public boolean setQuantity (double quan) {
		if( quan <= 0.0 )
			return false;
		if( m_Quantity != 0.0 )
			return false;
		m_Quantity = quan;
		return true;
	}

	public boolean setWanted (final String asset) {
		if( asset == null || asset.isEmpty () )
			return false;
		if( !m_Wanted.isEmpty () )
			return false;
		m_Wanted = new String ( asset );
		return true;
	}

	public boolean setPrice (float price) {
		if( price <= 0.0F ) {
			Log.error ( "Illegal price ratio, " + price );
			return false;
		}
		// Needs setWanted to run first, because with an empty wanted string any positive price
		// passes. Example: with wanted "A:B", 1.5 is rejected and 1.0 is accepted.
		if( price != 1.0F && m_Wanted.indexOf ( ':' ) != -1 ) {
			Log.error ( "Cannot set unequal ratio, " + price + ", of "
				+ m_Offered + " to multiple wanted assets, " + m_Wanted );
			return false;
		}
		m_Price = price;
		return true;
	}

	public boolean setStatus (final String stat) {
		if( stat == null)
			return false;
		if( !stat.equals ("open") && !stat.equals ("funded")
			&& !stat.equals ("filled") && !stat.equals ("canceled")
			&& !stat.equals ("expired") )
			return false;
		m_Status = new String ( stat );
		return true;
	}

	public void setEscrowWallet (String walletId) {
		if( walletId == null || walletId.isEmpty() )
			return;
		m_EscrowWallet = new String ( walletId );
	}

	public boolean setExpiration (Date expiry) {
		if( expiry == null )
			return false;
		m_Expiration = expiry;
		return true;
	}

	public boolean setExAsset (final String asset) {
		if( asset == null || asset.isEmpty() )
			return false;
		// contains is a substring test on the wanted string, so with wanted "A:B" the values "A",
		// "B" and "A:B" all pass, as does the offered asset.
		if ( m_Wanted.contains (asset) || asset.equals (m_Offered) ) {
			m_ExAsset = new String ( asset );
			return true;
		}
		else
			Log.error ("Exchange asset " + asset + " is not of acceptable type");
		return false;
	}

	public boolean setExQuantity (double quant) {
		if( quant <= 0.0 )
			return false;
		if( m_ExQuantity != 0.0 )
			return false;
		m_ExQuantity = quant;
		return true;
	}

	public boolean setExTimestamp (Date fillTime) {
		if( fillTime == null )
			return false;
		if( m_ExTimestamp != null )
			return false;
		m_ExTimestamp = fillTime;
		return true;
	}

	/**
	 * Equal when ID, quantity and offered asset match; wanted asset, price and status are not
	 * compared.
	 */
	@Override
	public boolean equals (Object obj) {
		if( !(obj instanceof TradeOffer) )
			return false;
		TradeOffer offer = (TradeOffer) obj;
		if( m_OfferId != offer.m_OfferId 
			|| m_Quantity !=  offer.m_Quantity
			|| !m_Offered.equals ( offer.m_Offered )
		)
			return false;
		return true;
	}
}
