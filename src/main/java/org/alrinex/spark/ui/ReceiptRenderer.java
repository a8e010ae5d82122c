/*
 * Draws each receipts-table cell according to its value's type: dates as timestamps, the model's
 * radio buttons as themselves, direction and counterparty strings with explanatory tooltips, and
 * amounts with four decimals plus an HTML tooltip of voucher details. The view row is mapped to
 * the model row to fetch the receipt, while the striping uses the view row. One label is shared by
 * every cell except radio-button cells, so its font, alignment and colours are set again on each
 * call.
 */
package org.alrinex.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLReceipt;
import org.alrinex.spark.ui.wallet.HousekeepingPane;

/**
 * Renderer for the cells in the receipts table.
 * @see ReceiptTableModel
 */
@SuppressWarnings("serial")
public final class ReceiptRenderer extends JLabel 
	implements TableCellRenderer {

    /**
     * Padding is applied to the label at the end of each rendering; radio-button cells return
     * before it is applied.
     */
    private Border m_Border = null;
    private SimpleDateFormat m_DateFormatter = null;

    private ReceiptTableModel m_ReceiptModel;
    private WalletClient m_Plugin;

    /**
     * Constructor
     */
    public ReceiptRenderer(ReceiptTableModel receiptModel, 
	    WalletClient plugin) {
	m_ReceiptModel = receiptModel;
	m_Plugin = plugin;
	setOpaque(true);
	m_Border = new EmptyBorder(5, 3, 5, 3);
	// The pattern gives a four-digit year, an abbreviated month name, the day, and 24-hour time to
	// the second; the month name follows the default locale.
	m_DateFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    }

    @Override
    public Component getTableCellRendererComponent(JTable receiptTable,
	    Object colValue, boolean isSelected, boolean hasFocus,
	    int row, int column) {
	/**
	 * the table may be sorted, so map the view row to the model row
	 */
	int realRow = receiptTable.convertRowIndexToModel(row);
	// Returns null when the model has no receipt at that row.
	XMLReceipt receipt = m_ReceiptModel.getReceiptAtRow(realRow);
	if (receipt == null) {
	    return null;
	}
	if (colValue == null) {
	    return null;
	}
	// Font and alignment are reset here because an earlier cell may have left the shared label
	// bold or centred.
	setFont(m_Plugin.getWalletTabManager().getHomePane().M_TableFont);
	setForeground(UIManager.getColor("Table.foreground"));
	setHorizontalAlignment(JLabel.TRAILING);
	Color offWhite = UIManager.getColor("Table.alternateRowColor");
	// Odd view rows are white and even rows use the look-and-feel's alternate colour, so the
	// stripes follow the displayed order even after sorting.
	if (row%2 != 0) {
	    setBackground(Color.WHITE);
	} else {
	    setBackground(offWhite);
	}
	if (colValue instanceof Date) {
	    Date dt = (Date)colValue;
	    setText(m_DateFormatter.format(dt));
	    setToolTipText("The date and time the receipt was issued");
	} else if (colValue instanceof JRadioButton) {
	    // The model's own button is returned so that its selection state shows; its background is
	    // matched to the row stripe.
	    JRadioButton rb = (JRadioButton)colValue;
	    rb.setToolTipText("Click here to select this receipt");
	    rb.setOpaque(true);
	    rb.setHorizontalAlignment(SwingConstants.CENTER);
	    if (row%2 != 0) {
		rb.setBackground(Color.WHITE);
	    } else {
		rb.setBackground(offWhite);
	    }
	    return rb;
	} else if (colValue instanceof String) {
	    String cVal = (String)colValue;
	    if (column == 1) {
		setText(cVal);
		setHorizontalAlignment(JLabel.CENTER);
		// Only "In", in any letter case, counts as incoming; any other text in column 1 gets the
		// outgoing tooltip.
		if (cVal.equalsIgnoreCase("In")) {
		    setToolTipText("<html>This receipt was issued to you"
			    + "<br/> by the indicated wallet ID.</html>");
		} else {
		    setToolTipText("<html>This receipt was issued by you"
			    + "<br/> to the indicated wallet ID.</html>");
		}
	    } else if (column == 2) {
		setText(cVal);
		setToolTipText("<html>The wallet ID which was the"
			+ "<br/>counterparty to the transaction represented"
			+ "<br/>by the receipt.</html>");
	    } else {
		Log.error("String not expected for receipt column " 
			+ column);
		setText("column value error");
	    }
	} else if (colValue instanceof Double) {
	    // Shown with exactly four decimals, no grouping and the default locale's format; for
	    // example 1234.5 becomes "1234.5000".
	    Double val = (Double)colValue;
	    DecimalFormat df = 
		    (DecimalFormat)NumberFormat.getInstance();
	    df.setGroupingUsed(false);
	    df.setMaximumFractionDigits(4);
	    df.setMinimumFractionDigits(4);
	    setText(df.format(val.doubleValue()));
	    setFont(new Font("SansSerif", Font.BOLD, 13));
	    setToolTipText(this.buildReceiptDetails(receipt));
	} else {
	    Log.error("Unexpected column type in receipt renderer, "
		    + colValue.getClass());
	    setText("column type error");
	}
	setBorder(m_Border);
	return this;
    }

    /**
     * Returns null, and so no tooltip, when the receipt is missing or not initialised.
     */
    private String buildReceiptDetails(XMLReceipt rct) {
	if (rct != null && rct.isInit()) {
	    StringBuilder details = new StringBuilder(1024);
	    /**
	     * value the voucher in the user's preferred currency, falling
	     * back to the voucher's own display units if there's no price
	     */
	    String prefCurr = 
		    m_Plugin.getUserPreferences().getValueCurrency();
	    AssetPriceCache apc = m_Plugin.getPricingModule();
	    String dispUnits = rct.getDisplayUnits();
	    String lookUnits = 
		    VPAssetConfig.getPriceLookupUnits(rct.getAsset(), 
			    rct.getUnits());
	    // The price is looked up using units derived from the receipt's asset and units, relative
	    // to the preferred currency.
	    Double assetPrice = 
		    apc.getRelativePrice(lookUnits, prefCurr);
	    // Without a price, a factor of 1 is used and the label switches to the voucher's display
	    // units, so the market value equals the quantity.
	    if (assetPrice == null) {
		assetPrice = new Double(1.0d);
		prefCurr = dispUnits;
	    }
	    // For example, a quantity of 2.5 at a price of 40 gives 100.0, which is shown as "100.00".
	    double value = assetPrice.doubleValue() * rct.getQuantity();
	    DecimalFormat df = 
		    (DecimalFormat)NumberFormat.getInstance();
	    df.setGroupingUsed(false);
	    df.setMaximumFractionDigits(4);
	    // The quantity is shown with two to four decimals: 2.5 becomes "2.50" and 0.123456 becomes
	    // "0.1235".
	    df.setMinimumFractionDigits(2);
	    details.append("<html>Voucher value: " + df.format(
		    rct.getQuantity()));
	    details.append(" " + rct.getUnits() + " of ");
	    details.append(rct.getAsset() + ".<br/>");
	    // Because the minimum stays at two, the market value is then shown with exactly two
	    // decimals.
	    df.setMaximumFractionDigits(2);
	    details.append("Equivalent market value: " 
		    + df.format(value));
	    details.append(" " + prefCurr + ".<br/>");
	    details.append("Voucher serial number: "
		    + rct.getVoucherSerial());
	    details.append(".<br/>");
	    TreeMap<String, String> baggage = rct.getBaggageList();
	    // When the receipt has details, they are formatted by the housekeeping pane's table
	    // builder.
	    if (baggage.isEmpty()) {
		details.append("No details for this receipt.");
	    } else {
		HousekeepingPane hkp = m_Plugin.getWalletTabManager()
			.getHousekeepingPane();
		details.append(hkp.buildBaggageTable(baggage, true));
	    }
	    details.append("</html>");
	    return details.toString();
	}
	return null;
    }
}
