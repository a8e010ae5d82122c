/*
 * Renders a cell's string value as a read-only, right-aligned text field on a grey-blue
 * background, placed inside this panel through a one-cell grid. The same panel is reused for every
 * call. Only columns 0 to 3 are rendered: column 2 gets italic text, column 1 bold and the rest
 * plain, all 13-point sans-serif.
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

public final class ExpColRenderer extends JPanel implements TableCellRenderer {

    public ExpColRenderer() {
        setLayout(new GridLayout());
    }

    public Component getTableCellRendererComponent(
                        JTable vtab,
                        Object colValue,
                        boolean isSelected,
                        boolean hasFocus,
                        int row,
                        int column) {

        // Any column outside 0..3 gets null, so the table receives no component for that cell.
        if ((column < 0) || (column > 3)) {
            return null;
        }

        String header = (String)colValue;
        // The panel is shared by all cells, so the field from the previous call must be removed
        // before a fresh one is added.
        this.removeAll();
        JTextField head = new JTextField(header);
        head.setDropTarget(null);
        head.setHorizontalAlignment(SwingConstants.TRAILING);
        head.setEditable(false);
        head.setBackground(new Color(0xd6,0xd9,0xdf));
        int sz = 13;
        Font disp = null;
        if (column == 2) {
            disp = new Font(Font.SANS_SERIF,Font.ITALIC,sz);
        } else if (column == 1) {
            disp = new Font(Font.SANS_SERIF,Font.BOLD,sz);
        } else {
            disp = new Font(Font.SANS_SERIF,Font.PLAIN,sz);
        }
        head.setFont(disp);

        this.add(head);

        return this;
    }
}
