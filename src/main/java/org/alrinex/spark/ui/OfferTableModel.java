/*
 * Table model over a list of TradeOffers with eight columns. For each offer it keeps a check box
 * and a radio button, and the radio buttons share one ButtonGroup; column 0 shows one or the other
 * according to the select mode. The constructor's list is held by reference, so mergeOffers and
 * the other mutators change the caller's list too. addOffer, mergeOffers and removeOffers keep the
 * list, both maps and the group in step, and the mutators fire a full data-changed event.
 * getSelectedOffers reads whichever kind of widget the current mode uses.
 */
package org.alrinex.spark.ui;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.table.AbstractTableModel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.TradeOffer;
import org.alrinex.spark.WalletClient;

public final class OfferTableModel extends AbstractTableModel {

    /**
     * Column order must match the getValueAt switch and the column indexes the renderers test.
     */
    private final String[] M_ColumnNames = {"", "ID", "Offered", "Amount", 
                                    "Wanted", "Ratio", "Status", "Expiration"};
    /**
     * Modes run from 0 to 2; setSelectMode rejects anything outside that range.
     */
    public static final int M_SelectNone = 0;
    public static final int M_SelectMulti = 1;
    public static final int M_SelectSingle = 2;

    private ArrayList<TradeOffer> m_OfferList;
    private WalletClient m_Plugin;
    /**
     * Both maps are keyed by TradeOffer, so lookups depend on its equals and hashCode. Hashtable
     * also rejects null keys.
     */
    private Hashtable<TradeOffer,JCheckBox> m_SelectBoxes;
    private Hashtable<TradeOffer,JRadioButton> m_SelectButtons;
    private int m_SelectMode;
    /**
     * Grouping the radio buttons lets at most one be selected at a time.
     */
    private ButtonGroup m_ButtonGroup;

    public OfferTableModel(ArrayList<TradeOffer> offers, WalletClient plugin) {
        super();
        m_OfferList = offers;
        m_Plugin = plugin;
        m_SelectBoxes = new Hashtable<TradeOffer,JCheckBox>();
        m_SelectButtons = new Hashtable<TradeOffer,JRadioButton>();
        m_ButtonGroup = new ButtonGroup();
        m_SelectMode = OfferTableModel.M_SelectNone;

        // Each offer gets both widgets up front, so switching modes needs no rebuilding.
        for (TradeOffer offer : m_OfferList) {
            JCheckBox cb = new JCheckBox();
            JRadioButton rb = new JRadioButton();
            cb.setEnabled(true);
            rb.setEnabled(true);
            rb.setRolloverEnabled(true); // shouldn't matter, clicking on a JRadioBut
                                         // should cause cell editing that selects or
                                         // deselects this button appropriately, as
                                         // the one thing in the table that doesn't
                                         // work like a radio button, they can be all
                                         // off simultaneously...
            m_SelectBoxes.put(offer,cb);
            m_SelectButtons.put(offer,rb);
            m_ButtonGroup.add(rb);
        }
    }

    public int getRowCount() {
        return m_OfferList.size();
    }

    public int getColumnCount() {
        return M_ColumnNames.length;
    }

    public String getColumnName(int col) {
        if ((col < 0) || (col >= M_ColumnNames.length)) {
            return null;
        }
        return M_ColumnNames[col];
    }

    public Object getValueAt(int row, int col) {
        // The column's upper bound is not checked here; a column of 8 or more reaches the default
        // case and is logged.
        if ((row >= m_OfferList.size()) || (row < 0) || (col < 0)) {
            return null;
        }

        TradeOffer offer = m_OfferList.get(row);
        if (offer == null) {
            return null;
        }
        Object ret = null;

        switch (col) {
            case 0: // select button
                // In none mode column 0 yields null.
                if (m_SelectMode == OfferTableModel.M_SelectMulti) {
                    ret = m_SelectBoxes.get(offer);
                } else if (m_SelectMode == OfferTableModel.M_SelectSingle) {
                    ret = m_SelectButtons.get(offer);
                }
                break;
            case 1: // offer ID
                Integer oId = new Integer(offer.getOfferId());
                ret = (Object)oId;
                break;
            case 2: // offered
                ret = offer.getOffered();
                break;
            case 3: // quantity
                Double amt = new Double(offer.getQuantity());
                ret = (Object)amt;
                break;
            case 4: // wants
                ret = offer.getWanted();
                break;
            case 5: // prices
                Float ratio = offer.getPrice();
                ret = (Object)ratio;
                break;
            case 6: // status 
                ret = offer.getStatus();
                break;
            case 7: // expiration is a date
                ret = offer.getExpiration();
                break;
            default:
                Log.error("Impossible offer column number, " + col);
                break;
        }
        return ret;
    }

    /**
     * The class comes from row 0's value. An empty table or a null value falls back to String, so
     * column 0 reports String in none mode, and its class depends on the current mode.
     */
    public Class getColumnClass(int col) {
        Object val = getValueAt(0, col);
        if (val != null) {
            return val.getClass();
        } else {
            String dummy = "";
            return dummy.getClass();
        }
    }


    public ArrayList<TradeOffer> getOfferList() {
        // Returns a new list holding the same offer objects, so callers cannot add to or remove
        // from the model's list.
        return new ArrayList<TradeOffer>(m_OfferList);
    }

    public TradeOffer getOfferAtRow(int row) {
        if ((row < m_OfferList.size()) && (row >= 0)) {
            return m_OfferList.get(row);
        } else {
            return null;
        }
    }

    public ArrayList<TradeOffer> getSelectedOffers() {
        ArrayList<TradeOffer> retList = new ArrayList(m_OfferList.size());
        for (TradeOffer offer : m_OfferList) {
            // The mode is checked for each offer, so in none mode the result is always empty.
            if (m_SelectMode == OfferTableModel.M_SelectMulti) {
                JCheckBox chk = m_SelectBoxes.get(offer);
                if ((chk != null) && (chk.isSelected())) {
                    retList.add(offer);
                }
            } else if (m_SelectMode == OfferTableModel.M_SelectSingle) {
                JRadioButton rad = m_SelectButtons.get(offer);
                if ((rad != null) && (rad.isSelected())) {
                    retList.add(offer);
                }
            }
        }
        return retList;
    }

    public int getSelectMode() {
        return m_SelectMode;
    }


    // call swing utilities invoke later on this if called off the EDT,
    // too much must be done for this to be safe in background!
    public void addOffer(TradeOffer offer) {
        // Null offers and offers already present by equals are ignored.
        if ((offer != null) && !m_OfferList.contains(offer)) {
            m_OfferList.add(offer);
            JCheckBox cb = new JCheckBox();
            JRadioButton rb = new JRadioButton();
            cb.setEnabled(true);
            rb.setEnabled(true);
            rb.setRolloverEnabled(true);
            m_SelectBoxes.put(offer,cb);
            m_SelectButtons.put(offer,rb);
            m_ButtonGroup.add(rb);
            fireTableDataChanged();
        }
    }

    public void mergeOffers(List<TradeOffer> offerList) {
        // The list is cleared first, so a null or empty argument leaves the table empty but still
        // fires an event. Offers already known keep their existing widgets, only re-enabled, so
        // their selection state carries over.
        m_OfferList.clear();
        if ((offerList != null) && !offerList.isEmpty()) {
            m_OfferList.addAll(offerList);
            for (TradeOffer offer : m_OfferList) {
                if (m_SelectBoxes.get(offer) == null) {
                    JCheckBox cb = new JCheckBox();
                    JRadioButton rb = new JRadioButton();
                    cb.setEnabled(true);
                    rb.setEnabled(true);
                    rb.setRolloverEnabled(true);
                    m_SelectBoxes.put(offer,cb);
                    m_SelectButtons.put(offer,rb);
                    m_ButtonGroup.add(rb);
                } else {
                    JCheckBox cb = m_SelectBoxes.get(offer);
                    cb.setEnabled(true);
                    JRadioButton rb = m_SelectButtons.get(offer);
                    rb.setEnabled(true);
                }
            }
            fireTableDataChanged();
        } else {
            fireTableDataChanged();
        }
    }



    // call swing utilities invoke later on this if called off the EDT,
    // too much must be done for this to be safe in background!
    public void removeOffers(ArrayList<TradeOffer> offerList) {
        if ((offerList != null) && !offerList.isEmpty()) {
            for (TradeOffer offer :  offerList) {
                // Removal goes by equals, and removes the offer's row, check box and radio button,
                // including the radio's group membership.
                m_OfferList.remove(offer);
                m_SelectBoxes.remove(offer);
                JRadioButton rb = m_SelectButtons.get(offer);
                m_SelectButtons.remove(offer);
                m_ButtonGroup.remove(rb);
            }
            fireTableDataChanged();
        }
    }


    /**
     * An out-of-range mode is logged and the old mode kept. No table event is fired, so callers
     * must repaint themselves.
     */
    public void setSelectMode(int mode) {
        if ((mode < M_SelectNone) || (mode > M_SelectSingle)) {
            Log.error("Invalid offer selection mode, " + mode);
        } else {
            m_SelectMode = mode;
        }
    }


    public void deselectAll() {

        for (TradeOffer offer : m_SelectBoxes.keySet()) {
            JCheckBox chk = m_SelectBoxes.get(offer);
            if (chk != null) {
                chk.setSelected(false);
            }
        }

        for (TradeOffer offer : m_SelectButtons.keySet()) {
            JRadioButton rad = m_SelectButtons.get(offer);
            if (rad != null) {
                rad.setSelected(false);
            }
        }
        // A radio button in a ButtonGroup stays selected after setSelected(false), so the group
        // itself must be cleared to deselect all of them.
        m_ButtonGroup.clearSelection();
        fireTableDataChanged();
    }

    public void selectOffers(ArrayList<TradeOffer> offers) {
        // Only check boxes are selected, so this affects multi-select mode. Offers without a box
        // are skipped.
        for (TradeOffer offer : offers) {
            JCheckBox chk = m_SelectBoxes.get(offer);
            if (chk != null) {
                chk.setSelected(true);
            }
        }
        fireTableDataChanged();
    }


    public void deselectOffer(TradeOffer unselected) {
        if (unselected == null) {
            return;
        }

        JCheckBox chk = m_SelectBoxes.get(unselected);
        if (chk != null) {
            chk.setSelected(false);
        }

        JRadioButton rad = m_SelectButtons.get(unselected);
        if (rad != null) {
            rad.setSelected(false);
        }

        // In single mode the group is cleared so the radio button really becomes unselected.
        if (m_SelectMode == M_SelectSingle) {
            m_ButtonGroup.clearSelection();
        }
        fireTableDataChanged();
    }

    /**
     * Empties both widget maps when the model is finalized, then defers to the superclass even if
     * clearing throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if ((m_SelectBoxes != null) && !m_SelectBoxes.isEmpty()) {
                m_SelectBoxes.clear();
            }
            if ((m_SelectButtons != null) && !m_SelectButtons.isEmpty()) {
                m_SelectButtons.clear();
            }
        } finally {
            super.finalize();
        }
    }
}
