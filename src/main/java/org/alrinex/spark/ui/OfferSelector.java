/*
 * Cell editor for the select column that mirrors a click onto the model's visible select button.
 * getTableCellEditorComponent records the clicked cell's button and returns a hidden toggle reset
 * to unselected. When the hidden toggle fires its action, actionPerformed sets it to the opposite
 * of the visible button's state and stops editing. JTable then calls getCellEditorValue, which
 * copies that state onto the visible button, notifies the pane currently showing the table when in
 * single-select mode, and repaints. Editing is refused when the model's select mode is none.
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
import org.alrinex.spark.ui.svx.OffersPane;
import org.alrinex.spark.ui.svx.SearchPane;
import org.alrinex.spark.ui.svx.XTabManager;

// use a JToggleButton for the invisible editor cell, and transfer the state to the visible
// renderer button on click...
public final class OfferSelector 
        extends AbstractCellEditor
        implements TableCellEditor, ActionListener {

    /**
     * Action command set on the hidden toggle and checked in actionPerformed.
     */
    protected static final String SELECT = "select";

    private JToggleButton m_CellEditor; // cell activated when toggling on,
                                        // invisible

    private JToggleButton m_CellValue; // cell to be selected or deselected,
                                       // what you see

    private WalletClient m_Plugin;
    private OfferTableModel m_OfferModel;


    public OfferSelector(WalletClient plugin, OfferTableModel offerModel) {
        super();
        m_Plugin = plugin;
        m_OfferModel = offerModel;

        m_CellEditor = new JToggleButton();
        m_CellEditor.setVisible(false);
        m_CellEditor.setActionCommand(OfferSelector.SELECT);
        m_CellEditor.addActionListener(this);
        m_CellEditor.setBorderPainted(false);
    }


    public void actionPerformed(ActionEvent e) {
        if (SELECT.equals(e.getActionCommand())) {

            if (m_CellValue == null) {
                Log.error("Null cell value on click to start edit");
            } else if (m_CellValue.isEnabled()) {
                // Only an enabled button flips, so a disabled button keeps its state. For example,
                // a selected visible button makes the editor false.
                m_CellEditor.setSelected(!m_CellValue.isSelected());
            }
            // Editing stops even when the value is null or disabled, so the table always leaves
            // edit mode.
            fireEditingStopped();
         } else {
            Log.error("Unexpected action on select button");
        }
    }


    public Object getCellEditorValue() {
        // Depends on getTableCellEditorComponent having set m_CellValue for this edit.
        if (m_CellValue.isEnabled()) {
            m_CellValue.setSelected(m_CellEditor.isSelected());
        }

        XTabManager tm = m_Plugin.getExchangeTabManager();
        JTable ot = tm.getHomePane().getOfferTable();

        int mode = m_OfferModel.getSelectMode();
        if (mode == OfferTableModel.M_SelectMulti) {

            Log.error("Unexpected select mode, multi");
            
        } else if (mode == OfferTableModel.M_SelectSingle) {

            // notify whichever pane is showing the offer table
            int curScreen = tm.getCurrentState();
            // Current state 6 notifies the offers pane and state 10 the search pane; any other
            // state is only logged.
            if (curScreen == 6) {
                OffersPane op = tm.getOffersPane();
                op.offerSelectChanged();
            } else if (curScreen == 10) {
                SearchPane sp = tm.getSearchPane();
                sp.offerSelectChanged();
            } else {
                Log.error("Unexpected screen up (" + curScreen +
                          ") on offer select");
            }
        }

        ot.revalidate();
        ot.repaint();

        // The hidden toggle, not the visible button, is handed back to the table as the edited
        // value.
        return m_CellEditor;
    }


    public Component getTableCellEditorComponent(
                        JTable offerTable,
                        Object colValue,
                        boolean isSelected,
                        int row,
                        int column) {

        if (column == 0) {
            m_CellValue = (JToggleButton)colValue;
            // The toggle is reset at the start of each edit so that the inversion in
            // actionPerformed starts from a known state.
            m_CellEditor.setSelected(false);
            return m_CellEditor;
        } else {
            Log.error("getTableCellEditorComponent() invoked on column " + 
                column);
            return null;
        }
    }


    public boolean isCellEditable(EventObject anEvent) {
        if (m_OfferModel.getSelectMode() == OfferTableModel.M_SelectNone) {
            return false;
        }
        return true;
    }


    /**
     * Returning false keeps a click on the select cell from changing the table's row selection.
     */
    public boolean shouldSelectCell(EventObject anEvent) {
        return false;
    }

}
