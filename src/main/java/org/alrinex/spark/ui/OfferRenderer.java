/*
 * Renders every offer-table cell through this one shared label, choosing text, tooltip, colours
 * and font by the runtime type of the value the OfferTableModel returns. It maps the view row to a
 * model row to fetch the TradeOffer, whose status shapes most tooltips. Dates get expiry warnings
 * in colour bands, Float ratios premium or discount text, Double amounts escrow or exchange text,
 * Integers the ID, and Strings a tooltip chosen by column. For the select column it returns the
 * model's own check box or radio button instead of the label, depending on the model's select
 * mode.
 */
package org.alrinex.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.TradeOffer;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLVoucher;

// show expiration warning(s), tooltips for escrow hold (in and out),
// pricing, etc.
public final class OfferRenderer extends JLabel implements TableCellRenderer {

    /**
     * Padding applied at the end of every label render; button cells return before reaching it.
     */
    private Border m_Border = null;
    private SimpleDateFormat m_DateFormatter = null;
    private OfferTableModel m_OfferModel;
    private WalletClient m_Plugin;

    public OfferRenderer(OfferTableModel offerModel, WalletClient plugin) {
        super();
        m_OfferModel = offerModel;
        m_Plugin = plugin;
        setOpaque(true);

        // 5 pixels top and bottom, 3 left and right.
        m_Border = new EmptyBorder(5,3,5,3);
        m_DateFormatter = new SimpleDateFormat("dd-MMM-yy HH:mm");
    }

    public Component getTableCellRendererComponent(
                        JTable offerTable,
                        Object colValue,
                        boolean isSelected,
                        boolean hasFocus,
                        int row,
                        int column) {

        // The view may be sorted or filtered, so the view row is converted before asking the model
        // for its offer.
        int realRow = offerTable.convertRowIndexToModel(row);
        TradeOffer offer = m_OfferModel.getOfferAtRow(realRow);
        if (offer == null) {
            return null;
        }

        if (colValue == null) {
            return null;
        }

        // Requires a non-null status on every offer. A filled offer changes the wording of several
        // tooltips and suppresses expiry warnings.
        boolean isFilled = offer.getStatus().equals("filled");

        // The label is shared, so font, colour and alignment are reset on each call; otherwise a
        // bold or italic font set for an earlier cell would carry over.
        setFont(
            m_Plugin.getExchangeTabManager().getHomePane().M_TableFont);
        setForeground(UIManager.getColor("Table.foreground"));
        setHorizontalAlignment(SwingConstants.TRAILING);

        Color offWhite = UIManager.getColor("Table.alternateRowColor");
        // Striping uses the view row, so the stripes stay in screen order after sorting: odd rows
        // are white and even rows use the look-and-feel alternate colour.
        if ((row % 2) != 0) {
            setBackground(Color.WHITE);
        } else {
            setBackground(offWhite);
        }

        Calendar cal = Calendar.getInstance();
        // Local zone and daylight-saving offsets in milliseconds, used below to shift the expiry
        // date.
        int offGMTmillis = cal.get(Calendar.ZONE_OFFSET);
        int offDSTmillis = cal.get(Calendar.DST_OFFSET);
        Date now = new Date();
        // 864000 seconds is 10 days and 259200 seconds is 3 days; each is multiplied by 1000 to
        // get milliseconds.
        Date tenDaysHence = new Date(now.getTime() + (864000L * 1000L));
        Date threeDaysHence = new Date(now.getTime() + (259200L * 1000L));
        // Grouping is turned off so that, for example, 1234.5 formats as "1234.50" rather than
        // with a locale separator.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.setGroupingUsed(false);

        // yes, this could just as well be some ugly nested if...elses
        if (colValue instanceof Date) {
            Date expDate = (Date)colValue;
            setText(m_DateFormatter.format(expDate));
            // Integer division truncates, so an expiry 2.9 days away reports 2 days. The count
            // comes from the unshifted date.
            long secs = (expDate.getTime() - now.getTime()) / 1000L;
            long days = secs / (24L * 60L * 60L);
            // dates are reported in GMT
            Date expDate2 = new Date(expDate.getTime() + offGMTmillis + offDSTmillis);
            // Filled is tested first, so a filled offer never shows an expiry warning, whatever
            // its date.
            if (isFilled) {
                setToolTipText("A filled offer cannot expire");
                setBackground(Color.LIGHT_GRAY);
            } else if (expDate2.before(now)) {
                setToolTipText("This offer has expired!");
                setBackground(Color.RED);
                setForeground(Color.DARK_GRAY);
            } else if (expDate2.before(threeDaysHence)) {
                setBackground(new Color(0xfe,0xa9,0x8d));
                setToolTipText(m_DateFormatter.format(expDate2) +
                               " (in only " + days + " days!)");
                setFont(new Font(Font.SANS_SERIF,Font.BOLD|Font.ITALIC,13));
            } else if (expDate2.before(tenDaysHence)) {
                setBackground(new Color(0xfe,0xe2,0x6f));
                setToolTipText(m_DateFormatter.format(expDate2) +
                               " (in only " + days + " days)");
                setFont(new Font(Font.SANS_SERIF,Font.ITALIC,13));
            } else {
                setToolTipText(m_DateFormatter.format(expDate2) +
                               " (in " + days + " days)");
            }
        } else if (colValue instanceof Float) {
            Float val = (Float)colValue;
            df.setMaximumFractionDigits( 2 );
            df.setMinimumFractionDigits( 2 );
            setText(df.format(val.floatValue()));
            // The ratio is compared to 1. For example, 0.8 gives diff 20, a premium computed from
            // the reciprocal: (1/0.8 - 1) * 100 = 25 percent. A ratio of 1.25 gives diff -25,
            // shown as a 25 percent discount.
            float diff = (1.0f - val.floatValue()) * 100.0f;
            if (diff > 0.0f) {
                float prem = ((1.0f/val.floatValue()) - 1.0f) * 100.0f;
                if (isFilled) {
                    setToolTipText("You have received a premium of " +
                                   df.format(prem) +
                                   " percent vs. " +
                                   offer.getExAsset());
                } else {
                    setToolTipText("Trader is demanding a premium of " +
                                   df.format(prem) +
                                   " percent");
                }
            } else if (diff < 0.0f) {
                if (isFilled) {
                    setToolTipText("You have received a discount of " +
                                   df.format(-diff) +
                                   " percent vs. " +
                                   offer.getExAsset());
                } else {
                    setToolTipText("Trader is offering a discount of " +
                                   df.format(-diff) +
                                   " percent");
                }
            } else if (isFilled) {
                setToolTipText("You exchanged at par for " + offer.getExAsset());
            } else {
                setToolTipText("Trader is offering an exchange at par");
            }
        } else if (colValue instanceof Double) {
            Double val = (Double)colValue;
            // Amounts show four decimals, so 12.5 appears as "12.5000".
            df.setMaximumFractionDigits( 4 );
            df.setMinimumFractionDigits( 4 );
            setText(df.format(val.doubleValue()));
            // Units default to the offered asset; a filled offer switches them to the asset it was
            // exchanged for.
            String units = XMLVoucher.getDisplayUnits(offer.getOffered());
            if (isFilled) {
                units = XMLVoucher.getDisplayUnits(offer.getExAsset());
                setToolTipText("You have exchanged " + 
                               df.format(offer.getExQuantity()) +
                               " " +
                               units + " of " +
                               offer.getExAsset() +
                               " for this");
            } else if (offer.getStatus().equals("funded")) {
                setToolTipText(units + 
                               " of " + 
                               offer.getOffered() + 
                               " held in escrow");
            } else {
                setToolTipText(units + 
                            " of " + 
                            offer.getOffered() + 
                            " trader is offering");
            }
            // Every amount cell is bold, whichever tooltip branch ran.
            setFont(new Font(Font.SANS_SERIF,Font.BOLD,13));
        } else if (colValue instanceof JCheckBox) {
            JCheckBox cb = (JCheckBox)colValue;
            // The model's own check box is returned as the renderer, so its text, background and
            // alignment are set on that shared button. Outside multi-select mode the cell renders
            // nothing.
            if (m_OfferModel.getSelectMode() == OfferTableModel.M_SelectMulti) {
                cb.setToolTipText("<html>Click here to select this offer<br/>" +
                                  "in your list of selected offers</html>");
                cb.setText("");
                cb.setOpaque(true);
                cb.setHorizontalAlignment(SwingConstants.CENTER);
                if ((row % 2) != 0) {
                    cb.setBackground(Color.WHITE);
                } else {
                    cb.setBackground(offWhite);
                }
                return cb;
            } else {
                return null;
            }
        } else if (colValue instanceof JRadioButton) {
            JRadioButton rb = (JRadioButton)colValue;
            // Same handling for the radio button, which renders only in single-select mode.
            if (m_OfferModel.getSelectMode() == OfferTableModel.M_SelectSingle) {
                rb.setToolTipText("Click here to select this offer");
                rb.setText("");
                rb.setOpaque(true);
                rb.setHorizontalAlignment(SwingConstants.CENTER);
                if ((row % 2) != 0) {
                    rb.setBackground(Color.WHITE);
                } else {
                    rb.setBackground(offWhite);
                }
                return rb;
            } else {
                return null;
            }
        } else if (colValue instanceof Integer) {
            Integer oId = (Integer)colValue;
            setText(oId.toString());
            setToolTipText("The ID of the offer");
        } else if (colValue instanceof String) {
            String sVal = (String)colValue;
            setText(sVal);
            // String cells are told apart by column index: 2 is the offered asset, 4 the accepted
            // assets, and 6 the status.
            switch (column) {
                case 2:
                    setToolTipText("Asset offered");
                    break;
                case 4:
                    // Colon-separated asset lists are shown with commas, so "A:B" becomes "A,B".
                    setToolTipText("Asset(s) accepted: " +
                                   sVal.replace(':',','));
                    break;
                case 6:
                    if (sVal.equals("open")) { 
                        setToolTipText("You have not yet funded escrow");
                    } else if (sVal.equals("funded")) { 
                        setToolTipText("Escrow funded, awaiting acceptance");
                    } else if (sVal.equals("filled")) { 
                        setToolTipText("Accepted by another user, payment sent");
                    } else if (sVal.equals("expired")) { 
                        setToolTipText("Expired, your escrow payment refunded");
                    } else {
                        setToolTipText("unexpected status");
                    }
                    break;
                default:
                    setToolTipText("undefined column");
                    break;
            }

        } else { // those are the only data types we put into the cells,
                 // so if we get here it's an error
            Log.error("Unexpected column data type in offer renderer, " +
                      colValue.getClass());
            setText("column type error");
        }

        // Only label paths reach this point; the button branches have already returned.
        setBorder(m_Border);
        return this;
    }
}
