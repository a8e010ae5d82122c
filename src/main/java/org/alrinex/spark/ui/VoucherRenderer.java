/*
 * Draws every cell of the voucher table with one reused label, looking up each voucher by turning
 * the view row into a model row. Each call resets font, foreground and alignment, stripes the
 * background by view row, then recolors it by how near the voucher's zone-corrected expiration is.
 * The type of the column value then picks the formatting: dates with an expiry tooltip, four-digit
 * amounts with a signature tooltip, or two-digit currency estimates. The stored check box or radio
 * button is returned as the cell itself when the model's select mode matches.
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
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLVoucher;

/**
 * The same label is returned for every text cell, so any property a branch sets stays until a
 * later call overwrites it; that is why font, foreground, alignment, background and border are set
 * again on each call.
 */
public final class VoucherRenderer extends JLabel implements TableCellRenderer {

    private VoucherTableModel m_VoucherModel = null;
    private WalletClient      m_Plugin       = null;
    private Border            m_Border       = null;
    /**
     * SimpleDateFormat keeps mutable state while formatting, and this one is created once and only
     * used from this renderer's calls.
     */
    private SimpleDateFormat  m_DateFormatter= null;

    public VoucherRenderer(final VoucherTableModel vouchModel, final WalletClient plugin) {
        m_VoucherModel  = vouchModel;
        m_Plugin        = plugin;
        setOpaque(true);
        // Five pixels top and bottom and three left and right, applied at the end to label cells
        // only; components returned early never get it.
        m_Border         = new EmptyBorder(5,3,5,3);
        m_DateFormatter  = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
    }

    @Override
    public Component getTableCellRendererComponent(final JTable vouchTable, final Object colValue,
                                                   final boolean isSelected, final boolean hasFocus, final int row,
                                                   final int column) {
        // The table may be sorted by voucher fields, so we cannot assume that
        // row is relative to the underlying model
        final int realRow = vouchTable.convertRowIndexToModel(row);

        // A missing voucher or a null value returns null, so the caller gets no component for that
        // cell.
        final XMLVoucher voucher = m_VoucherModel.getVoucherAtRow(realRow);
        if(voucher == null) {
            return null;
        }
        if(colValue == null ) {
            // null value, quick return without rendering
            return null;
        }
        // Checked against the model's signature key on every call, but read only in the Float
        // branch, where a failure turns the cell red.
        final boolean vouchValid = voucher.validateSig(m_VoucherModel.getSigKey());

        // Taken from the home pane each call because the date, amount and estimate branches
        // replace it with their own fonts.
        setFont(m_Plugin.getWalletTabManager().getHomePane().M_TableFont);
        setForeground(UIManager.getColor("Table.foreground"));
        setHorizontalAlignment(TRAILING);

        final Color offWhite = UIManager.getColor("Table.alternateRowColor");

        // row is relative to the view
        if(row%2 != 1) {
            // Striping uses the view row, so it follows the displayed order: rows 0, 2 and 4 are
            // white, while 1, 3 and 5 take the look-and-feel alternate color.
            setBackground(Color.WHITE);
        }
        else {
            setBackground(offWhite);
        }

        // Expiration date has distinctive colors. Red: expired, yellow: expires soon
        // Correct the expiration date by the local zone and DST offsets.
        final Date voucherExp = voucher.getExpiration();
        final Calendar cal = Calendar.getInstance();
        final int offGMTmillis = cal.get(Calendar.ZONE_OFFSET);
        final int offDSTmillis = cal.get(Calendar.DST_OFFSET);
        // The zone and DST offsets are read for the current moment, not for the expiration
        // instant; with a one-hour zone offset and one hour of DST, 7,200,000 ms are added before
        // comparing.
        Date expDate2 = new Date(voucherExp.getTime() + offGMTmillis + offDSTmillis);
        final Date now = new Date();
        // Thirty days is 30 × 86,400,000 = 2,592,000,000 ms, and the ten-day bound below is
        // 864,000,000 ms.
        final Date thirtyDaysHence = new Date(now.getTime() + 2592000000L);
        final Date tenDaysHence = new Date(now.getTime() + 864000000L);
        // The checks run from most to least urgent so each voucher gets one color: a voucher 5
        // days from expiry is under both bounds but stops at the ten-day branch.
        if(expDate2.before(now)) {
            // Expired voucher
            setBackground(Color.RED);
            // The dark gray text lasts only for this call, since the next call restores the table
            // foreground.
            setForeground(Color.DARK_GRAY);
        }
        else if(expDate2.before(tenDaysHence)) {
            // Expires very soon
            setBackground(new Color(254, 169, 141));
        }
        else if(expDate2.before(thirtyDaysHence)) {
            // Expires soon
            setBackground(new Color(0xfe,0xe2,0x6f));
        }

        if (colValue instanceof Date ) {
            // If m_DateFormatter gets to be used also by the session thread, it should
            // be provided by a ThreadLocal<SimpleDateFormat> to avoid synchronizing
            // threads during the formatting call
            final Date expDate  = (Date)colValue;
            // Days come from the uncorrected column date and are truncated by integer division, so
            // 10 days and 20 hours show as 10; the branch choice below uses the corrected date
            // instead.
            final long secs = (expDate.getTime() - now.getTime())/1000L;
            final long days = secs/86400L;
            expDate2 = new Date(expDate.getTime() + offGMTmillis + offDSTmillis);
            if(expDate2.before(now)) {
                setToolTipText("This voucher has expired!");
            }
            else if(expDate2.before(tenDaysHence)) {
                // Expires very soon
                setToolTipText("<html>This voucher expires in " + days + " days." +
                               "<br/>Please revalidate it to prevent loss of value.</html>");
                setFont(new Font( "SansSerif", Font.ITALIC|Font.BOLD, 13));
            }
            else if(expDate2.before(thirtyDaysHence)) {
                // Expires soon
                setToolTipText("<html>This voucher expires in " + days + " days." +
                               "<br/>Please revalidate it to prevent loss of value.</html>");
                setFont(new Font( "SansSerif", Font.ITALIC, 13));
            }
            else {
                setToolTipText("This voucher expires in " + days + " days.");
            }
            // The cell text shows the uncorrected date, formatted in the formatter's default time
            // zone.
            setText(m_DateFormatter.format(expDate));
        }
        else if(colValue instanceof Float) {
            final Float     val = (Float)colValue;
            // A new default-locale formatter is made on each call, and the cast expects that
            // locale to yield a DecimalFormat; with four fixed decimals and no grouping, 1234.5
            // shows as 1234.5000, using the locale's decimal separator.
            final DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
            df.setGroupingUsed(false);
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(4);
            setText(df.format(val.doubleValue()));
            setFont(new Font( "SansSerif", Font.BOLD, 13));
            final StringBuilder ttb = new StringBuilder(256);
            ttb.append("<html>");
            ttb.append("Amount: " + df.format(val.doubleValue()) + " ");
            ttb.append(voucher.getUnits() + " of ");
            ttb.append(voucher.getAsset() + ".<br/>");

            ttb.append("Serial number: " + voucher.getSerialNumber() + ".<br/>");
            ttb.append("Generation since minting: " + voucher.getGeneration());
            ttb.append(".<br/>");
            if(vouchValid) {
                ttb.append("Signature is valid.");
            }
            else {
                // Signature is invalid, shame on you, voucher!
                setBackground(Color.RED);
                ttb.append("Signature is invalid!");
            }
            ttb.append("</html>");

            setToolTipText(ttb.toString());
        }
        else if(colValue instanceof Double) {
            final Double    val = (Double)colValue;
            final DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
            df.setGroupingUsed(false);
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);
            setText(df.format(val.doubleValue()));

            // The preferred currency name appears only in the tooltip, not in the cell text.
            final String currPref = m_Plugin.getUserPreferences().getValueCurrency();
            final StringBuilder ttb = new StringBuilder(256);
            ttb.append("<html>");
            ttb.append("Equivalent: " + df.format(val.doubleValue()) + " ");
            ttb.append(currPref + ".<br/>");
            ttb.append("Note: this is an estimated value<br/>");
            ttb.append("based on available exchange rates.<br/>");
            ttb.append("The true value of your voucher is<br/>");
            ttb.append("reflected in the Value column.");
            ttb.append("</html>");

            setToolTipText(ttb.toString());
            final Font itFont = new Font("SansSerif", Font.ITALIC, 13);
            setFont(itFont);
        }
        else if (colValue instanceof JCheckBox) {
            // This is the selection box, which appears only in mode 1 of the table
            final JCheckBox cb = (JCheckBox)colValue;
            // In mode 1 the check box held by the model is itself the rendered component, striped
            // like the labels; in any other mode the cell gets null.
            if(m_VoucherModel.getSelectMode() == 1) {
                cb.setToolTipText("<html>Click here to include this voucher<br/>" +
                                  "in your list of selected vouchers</html>");
                cb.setText(" ");
                cb.setOpaque(true);
                cb.setHorizontalAlignment(CENTER);
                if(row%2 != 1) {
                    cb.setBackground(Color.WHITE);
                }
                else {
                    cb.setBackground(offWhite);
                }
                return cb;
            }
            else {
                return null;
            }
        }
        else if (colValue instanceof JRadioButton) {
            // This is the selection radiobutton, which appears only in mode 2 of the table
            final JRadioButton rb = (JRadioButton)colValue;
            // Same as the check box case, but for mode 2.
            if(m_VoucherModel.getSelectMode() == 2) {
                rb.setToolTipText("Click here to select this voucher");
                rb.setText(" ");
                rb.setOpaque(true);
                rb.setHorizontalAlignment(CENTER);
                if(row%2 != 1) {
                    rb.setBackground(Color.WHITE);
                }
                else {
                    rb.setBackground(offWhite);
                }
                return rb;
            }
            else {
                return null;
            }
        }
        else {
            // Any other value type is logged and shown as error text instead of being thrown, so
            // one odd column does not stop the table from painting.
            Log.error("Unexpected column type in voucher renderer, "+colValue.getClass());
            setText("column type error");
        }

        setBorder(m_Border);
        return this;
    }
}
