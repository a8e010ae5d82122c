package org.alrinex.spark.ui.svx;

/**
 * The SVXAsset stores asset transaction details of the SVX.
 */
public final class SVXAsset {

  public String m_AssetName;
  public double m_MinExchange;
  public float m_ExchangeCommission;

  public double m_MinSale;
  public String m_SaleCurrencies;
  public float m_SaleCommission;

  public double m_MinPurchase;
  public String m_PurchCurrencies;
  public float m_PurchCommission;

  public SVXAsset(String name) {
    // The name is copied, so later changes to the caller's string reference do not affect this
    // asset.
    m_AssetName = new String(name);
    m_PurchCurrencies = "";
    m_SaleCurrencies = "";
  }

  /**
   * Tests for SVXAsset equality based on the asset name.
   *
   * @param obj object to compare this asset to.
   */
  public boolean equals(Object obj) {
    if (obj instanceof SVXAsset) {
      SVXAsset other = (SVXAsset)obj;
      if (m_AssetName.equals(other.m_AssetName))
        return true;
    }
    return false;
  }

  /**
   * Returns a hash code based on the asset name, consistent with equals.
   */
  public int hashCode() {
    return m_AssetName.hashCode();
  }
}
