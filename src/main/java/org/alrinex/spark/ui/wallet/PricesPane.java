/*
 * Builds an HTML table of gold prices in each supported currency and shows it in a read-only
 * editor pane, with the standard header and the main button in the work bar. Each row gives the
 * currency name, its code, the cached price per gram and the per-troy-ounce price worked out from
 * it.
 */
package org.alrinex.spark.ui.wallet;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;

import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.WalletClient;

/**
 * Prices panel in the wallet.
 */
public final class PricesPane extends WorkPane {
  
  private AbstractAction m_DoneAction;
  
  /**
   * PricesPane constructor.
   * @param plugin the wallet plugin object
   * @param home parent pane in HomePane
   * @param mgr the WTabManager managing the WalletTabbedPane the WorkPane is placed in
   */
  public PricesPane(WalletClient plugin, HomePane home, 
      WTabManager mgr) {
    super(plugin, home, mgr);
    m_UserInstructs = 
        "This list of gold prices in various other currencies is provided solely for reference and comparison." +
        "<br/><br/>Please note that all voucher transactions are carried out in the units of the voucher.  " +
        "Equivalent prices are subject to change in real time as world metals and currency markets fluctuate.";
    m_WorkArea.setBorder(null);
  }
  

  
  /**
   * Prepare the display for showing.
   */
  @Override
  public void prepDisplay() {
    m_WorkBar.removeAll();
    m_WorkBar.add(m_MainButton);
    m_WorkBar.setVisible(true);
    buildValueHeader();
    m_ButtonPane.removeAll();
    buildScreenLabel("Gold Market Spot Prices");
    AssetPriceCache apc = m_Plugin.getPricingModule();
    StringBuilder priceTab = new StringBuilder(4096);
    priceTab.append("<html>\n<body>\n");
    priceTab.append("<table border=\"2\" ");
    priceTab.append("cellspacing=\"10\" cellpadding=\"5\">\n");
    priceTab.append("<caption><b>Gold price quoted in various other ");
    priceTab.append("currencies</b></caption>\n<thead>\n<tr>\n");
    priceTab.append("<th align=\"left\">Currency</th>\n");
    priceTab.append("<th align=\"center\">Code</th>\n");
    priceTab.append("<th align=\"right\">Price per gram (GAU)</th>\n");
    priceTab.append("<th align=\"right\">Price per troy ounce (XAU)</th>\n");
    priceTab.append("</tr>\n</thead>\n<tbody>\n");
    Double price = null;
    // Four fixed decimals with grouping off, so the numbers line up in the table, e.g. 60 prints
    // as 60.0000.
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(4);
    df.setGroupingUsed(false);
    // Prices are per gram; per ounce prices are obtained by multiplying up.
    price = apc.getCurrPrice("USD");
    for (String cCode : apc.getSupportedCurrencies()) {
      priceTab.append("<tr>\n<td align=\"left\">");
      priceTab.append(apc.getCurrencyName(cCode));
      priceTab.append("</td>\n<td align=\"center\">" + cCode);
      priceTab.append("</td>\n<td align=\"right\">");
      price = apc.getCurrPrice(cCode);
      // A currency with no cached price is shown as 0.0000 in both columns and is not left out.
      if (price == null)
        price = new Double("0.0");
      priceTab.append(df.format(price.doubleValue()) + "</td>\n");
      // 31.1034768 is the number of grams in a troy ounce, so 60.0000 per gram gives 1866.2086 per
      // ounce.
      double ozPrice = price * 31.1034768;
      priceTab.append("<td align=\"right\">" + df.format(ozPrice));
      priceTab.append("</td>\n</tr>\n");
    }
    priceTab.append("</tbody>\n<tfoot>\n");
    priceTab.append("<tr><th colspan=\"4\">Metals and currency prices ");
    priceTab.append("courtesy of <i>dgcsc.org</i> and <i>kitco.com</i>.");
    priceTab.append("<br/>");
    priceTab.append("Bitcoin prices courtesy of <i>bitcoincharts.com</i>.");
    priceTab.append("<br/>Litecoin prices courtesy of <i>btc-e.com</i>.");
    priceTab.append("</th></tr>\n</tfoot>\n</table>\n");
    priceTab.append("</body>\n</html>\n");
    JEditorPane jep = new JEditorPane();
    // The content type must be set before setText so the string is rendered as HTML and not as
    // plain text.
    jep.setContentType("text/html");
    jep.setEditable(false);
    jep.setText(priceTab.toString());
    jep.setBorder(null);
    m_WorkArea.setViewportView(jep);
    m_Plugin.getVscState().setLastActivity(null);
  }
}
