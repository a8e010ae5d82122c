/*
 * Draws receipts-table header cells as a single right-aligned, read-only grey text field holding
 * the header text, bold for column 3 and plain otherwise. Columns outside 0 to 4 get null.
 */
package org.alrinex.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

@SuppressWarnings("serial")
public final class ReceiptHeaderRenderer extends JPanel 
	implements TableCellRenderer {

    /**
     * Constructor
     */
    public ReceiptHeaderRenderer() {
	setLayout(new GridLayout());
	setCursor(null);
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable rtab, 
	    Object colValue, boolean isSelected, boolean hasFocus, int row,
	    int column) {
	if (column < 0 || column > 4) {
	    return null;
	} else {
	    String header = (String)colValue;
	    // The panel is reused for every header, so the old field is removed before the new one is
	    // added.
	    removeAll();
	    JTextField head = new JTextField(header);
	    head.setDropTarget(null);
	    head.setHorizontalAlignment(JTextField.TRAILING);
	    head.setEditable(false);
	    head.setBackground(new Color(214, 217, 223));
	    Font disp = null;
	    int sz = 13;
	    if (column == 3) {
		disp = new Font("SansSerif", Font.BOLD, 13);
	    } else {
		disp = new Font("SansSerif", Font.PLAIN, 13);
	    }
	    head.setFont(disp);
	    add(head);
	    return this;
	}
    }
}
