package org.alrinex.spark.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.wallet.WTabManager;

/**
 * Cell editor for the selection column; each click inverts the clicked row's button and ends
 * editing at once.
 */
@SuppressWarnings("serial")
public final class ReceiptSelector extends AbstractCellEditor 
	implements TableCellEditor, ActionListener {

    protected static final String SELECT = "select";
    private JRadioButton m_CellEditor;//editor component
    private JRadioButton m_CellValue;//from model
    private WalletClient m_Plugin;
    private ReceiptTableModel m_ReceiptModel;

    /**
     * Constructor
     */
    public ReceiptSelector(WalletClient plugin, 
	    ReceiptTableModel receiptModel) {
	m_Plugin = plugin;
	m_ReceiptModel = receiptModel;
	m_CellEditor = new JRadioButton();
	// The editor button stays hidden, so during an edit the cell shows nothing and the click only
	// toggles state.
	m_CellEditor.setVisible(false);
	m_CellEditor.setActionCommand(SELECT);
	m_CellEditor.addActionListener(this);
	m_CellEditor.setBorderPainted(false);
    }

    /**
     * Invoked when the button is pushed.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
	if (SELECT.equals(e.getActionCommand())) {
	    /**
	     * The user has clicked the cell, so 
	     * invert the cell's state.
	     */
	    if (m_CellValue == null) {
		Log.error("Null cell value on click to start edit");
	    } else {
		// The editor always starts unselected, so its state is set from the model button inverted
		// rather than toggled.
		m_CellEditor.setSelected(!m_CellValue.isSelected());
	    }
	    fireEditingStopped();
	} else {
	    Log.error("Unexpected action on select button");
	}
    }

    /**
     * Return the value contained in the cell editor, in this
     * case, just the JRadioButton component
     */
    @Override
    public Object getCellEditorValue() {
	// Copies the toggled state back into the model's button, then repaints the table so the change
	// shows at once.
	m_CellValue.setSelected(m_CellEditor.isSelected());
	WTabManager tm = m_Plugin.getWalletTabManager();
	JTable rt = tm.getReceiptsPane().getReceiptTable();
	Graphics tgr = rt.getGraphics();
	// A null Graphics means the table is not displayable, so painting is skipped.
	if (tgr != null) {//null when the table isn't displayable
	    rt.paint(tgr);
	}
	return m_CellEditor;
    }

    /**
     * Implement the one method defined by TableCellEditor.
     */
    @Override
    public Component getTableCellEditorComponent(JTable receiptTable,
	    Object colValue, boolean isSelected, int row, int column) {
	if (column != 0) {
	    Log.error("getTableCellEditorComponent() invoked on column "
		    + column);
	    return null;
	} else {
	    // Remembers the model's button so the click handler can invert it and getCellEditorValue
	    // can update it.
	    m_CellValue = (JRadioButton)colValue;
	    m_CellEditor.setSelected(false);
	    return m_CellEditor;
	}
    }
    
    @Override
    public boolean isCellEditable(EventObject anEvent) {
	return true;
    }

    /**
     * Clicks edit the cell without selecting the row.
     */
    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
	// False so a click toggles the button without changing the table's row selection.
	return false;
    }
}
