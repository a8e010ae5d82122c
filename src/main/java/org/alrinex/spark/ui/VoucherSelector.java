/*
 * Edits the voucher selection column through one hidden toggle button that stands in for the
 * cell's own button. The table first calls getTableCellEditorComponent, which remembers the cell's
 * button and clears the editor. A click then makes actionPerformed set the editor to the opposite
 * of the cell's state and stop editing. After that, getCellEditorValue copies the state back to
 * the cell button and notifies the panes for the current select mode. Select mode 0 makes no cell
 * editable.
 */
package org.alrinex.spark.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.TableCellEditor;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.wallet.MergePane;
import org.alrinex.spark.ui.wallet.PaymentPane;
import org.alrinex.spark.ui.wallet.SplitPane;
import org.alrinex.spark.ui.wallet.TokensPane;
import org.alrinex.spark.ui.wallet.ValidatePane;
import org.alrinex.spark.ui.wallet.WTabManager;

public final class VoucherSelector extends AbstractCellEditor implements TableCellEditor, ActionListener {
    protected static final String SELECT = "select";

    private JToggleButton     m_CellEditor   = null;
    /**
     * m_CellValue is the model's button for the cell now being edited; it is set at the start of
     * each edit and read by the other two editor methods.
     */
    private JToggleButton     m_CellValue    = null;
    private VoucherTableModel m_VoucherModel = null;
    private WalletClient      m_Plugin       = null;

    public VoucherSelector(final WalletClient plugin, final VoucherTableModel vouchModel) {
        m_Plugin            = plugin;
        m_VoucherModel      = vouchModel;

        m_CellEditor        = new JToggleButton();
        m_CellEditor.setVisible(false);
        m_CellEditor.setActionCommand(SELECT);
        m_CellEditor.addActionListener(this);
        m_CellEditor.setBorderPainted(false);
    }
    @Override
    public void actionPerformed(final ActionEvent e) {
        if(SELECT.equals(e.getActionCommand())) {
            // A click before any edit has started has no cell to read, so it is logged and editing
            // still stops.
            if(m_CellValue == null) {
                Log.error("Null cell value on click to start edit");
            }
            else if(m_CellValue.isEnabled()) {
                // A click toggles the current selection state of the cell
                m_CellEditor.setSelected(!m_CellValue.isSelected());
            }

            // Stopping the edit makes the table ask for getCellEditorValue, which commits the
            // toggle.
            fireEditingStopped();
        }
        else {
            Log.error("Unexpected action on select button");
        }
    }
    @Override
    public Object getCellEditorValue() {
        // Expects getTableCellEditorComponent to have set m_CellValue for this edit.
        if(m_CellValue.isEnabled()) {
            m_CellValue.setSelected(m_CellEditor.isSelected());
        }
        // Inform waiting panes that the selection has changed
        final WTabManager tm = m_Plugin.getWalletTabManager();
        final JTable vt = tm.getHomePane().getVoucherTable();
        final int mode = m_VoucherModel.getSelectMode();
        // Mode 1 notifies the payment and merge panes, and mode 2 the split, validate and tokens
        // panes; any other mode commits the cell state without notifying anyone. Revalidating and
        // repainting make the renderer show the new state.
        if(mode == 1) {
            final PaymentPane pp = tm.getPaymentPane();
            pp.voucherSelectChanged();
            final MergePane mp = tm.getMergePane();
            mp.voucherSelectChanged();
            vt.revalidate();
            vt.repaint();
        }
        else if(mode == 2) {
            final SplitPane sp = tm.getSplitPane();
            sp.voucherSelectChanged();
            final ValidatePane vp = tm.getValidatePane();
            vp.voucherSelectChanged();
            final TokensPane tp = tm.getTokensPane();
            tp.voucherSelectChanged();
            vt.revalidate();
            vt.repaint();
        }

        // The table receives this shared editor button as the value, not a Boolean.
        return m_CellEditor;
    }
    @Override
    public Component getTableCellEditorComponent(final JTable vouchTable, final Object colValue,
                                                 final boolean isSelected, final int row, final int column) {
        // Only column 0 is handled, and its value is cast to a toggle button; any other column is
        // logged and gets null.
        if(column == 0) {
            // The selection column holds the toggle button itself
            m_CellValue     = (JToggleButton)colValue;
            // Our editing widget starts unselected
            m_CellEditor.setSelected(false);
            return  m_CellEditor;
        }
        Log.error("getTableCellEditorComponent() invoked on column "+column);
        return null;
    }
    @Override
    public boolean isCellEditable(final EventObject anEvent) {
        // Only select mode 0 blocks editing; any other mode allows it, whatever the event.
        if(m_VoucherModel.getSelectMode() == 0) {
            return false; // impossible to change
        }
        return true;
    }
    @Override
    public boolean shouldSelectCell(final EventObject anEvent) {
        // Toggling a voucher leaves the table's row selection unchanged.
        return false; // editing does not select the cell
    }
}
