/*
 * Renders one token table cell on a single shared JLabel, either as a quantity with a fixed number
 * of fraction digits or as a Yes/No signature check, with striped rows.
 */
package org.alrinex.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.alrinex.spark.XMLToken;

/**
 * Renders the token table's quantity column (numeric) or its
 * valid-signature column (check), in the style of the voucher table.
 */
@SuppressWarnings("serial")
public final class TokenRenderer extends JLabel implements TableCellRenderer {

    private final boolean m_Numeric;

    /**
     * @param numeric true for the quantity column, false for the signature check column
     */
    public TokenRenderer(final boolean numeric) {
        m_Numeric = numeric;
        // A JLabel paints no background unless opaque, so the striping and red highlight would not
        // show.
        setOpaque(true);
        setBorder(new EmptyBorder(5, 3, 5, 3));
        setFont(new Font("SansSerif", Font.PLAIN, 13));
    }

    @Override
    public Component getTableCellRendererComponent(final JTable tokTable, final Object colValue,
                                                   final boolean isSelected, final boolean hasFocus,
                                                   final int row, final int column) {
        // Row striping relative to the view, as in the voucher table
        if (isSelected) {
            setBackground(tokTable.getSelectionBackground());
            setForeground(tokTable.getSelectionForeground());
        } else {
            // Unselected rows alternate by view row: row 0 white, row 1 the look-and-feel
            // alternate colour, row 2 white again.
            setBackground(row % 2 != 1 ? Color.WHITE : UIManager.getColor("Table.alternateRowColor"));
            setForeground(UIManager.getColor("Table.foreground"));
        }
        // The same label draws every cell, so an invalid cell's tooltip must be cleared before the
        // next cell is drawn.
        setToolTipText(null);
        if (colValue == null) {
            setText("");
        } else if (m_Numeric) {
            final DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
            df.setGroupingUsed(false);
            // Minimum and maximum are equal, so with a precision of 2 the value 1234.5 shows as
            // 1234.50, ungrouped.
            df.setMaximumFractionDigits(XMLToken.M_Precision);
            df.setMinimumFractionDigits(XMLToken.M_Precision);
            setHorizontalAlignment(TRAILING);
            setText(df.format(((Number) colValue).doubleValue()));
        } else {
            // Only Boolean.TRUE is valid; anything else shows No on red, even in a selected row.
            final boolean valid = Boolean.TRUE.equals(colValue);
            setHorizontalAlignment(CENTER);
            setText(valid ? "Yes" : "No");
            if (!valid) {
                setBackground(Color.RED);
                setToolTipText("Signature is invalid!");
            }
        }
        return this;
    }
}
