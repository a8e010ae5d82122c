/*
 * Renders a cell's string value as a read-only, right-aligned text field on a grey-blue
 * background, inside this panel through a one-cell grid. The same panel is reused for every call.
 * Columns 0 to 7 are accepted; column 3 is shown in bold and every other column plain, all
 * 13-point sans-serif.
 */
package org.alrinex.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public final class OffColRenderer extends JPanel implements TableCellRenderer {

    public OffColRenderer() {
        setLayout(new GridLayout());
    }

    public Component getTableCellRendererComponent(
                        JTable vtab,
                        Object colValue,
                        boolean isSelected,
                        boolean hasFocus,
                        int row,
                        int column) {
        // sanity/safety check
        if ((column < 0) || (column > 7)) {
            // Any column outside 0..7 yields null, so no component is drawn.
            return null;
        }

        String header = (String)colValue;
        // The panel is shared across cells, so the previous field is cleared before the new one is
        // added.
        this.removeAll();
        JTextField head = new JTextField(header);
        head.setDropTarget(null);
        head.setHorizontalAlignment(SwingConstants.TRAILING);
        head.setEditable(false);
        head.setBackground(new Color(0xd6,0xd9,0xdf));
        int sz = 13;
        Font disp = null;
        // Only column 3 stands out in bold; for example, column 2 falls to the plain branch.
        if (column == 3) {
            disp = new Font(Font.SANS_SERIF,Font.BOLD,sz);
        } else {
            disp = new Font(Font.SANS_SERIF,Font.PLAIN,sz);
        }
        head.setFont(disp);

        this.add(head);

        return this;
    }

}
