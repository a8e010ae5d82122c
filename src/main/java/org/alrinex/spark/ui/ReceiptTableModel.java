package org.alrinex.spark.ui;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLReceipt;

/**
 * Table model over the stored receipts, mapped to their SDS file names. Each receipt has its own
 * radio button for the select column; the buttons are independent, so several can be selected.
 * @see ReceiptRenderer
 */
@SuppressWarnings("serial")
public final class ReceiptTableModel extends AbstractTableModel {
    private final String[] M_ColumnNames = { "", "Direction", "Wallet ID", "Amount", "Date" };
    private Hashtable<XMLReceipt, String> m_ReceiptList;
    private Hashtable<XMLReceipt, JRadioButton> m_SelectButtons;
    private WalletClient m_Plugin;

    /**
     * Constructor; the map is held by reference.
     */
    public ReceiptTableModel(Hashtable<XMLReceipt, String> receipts, WalletClient plugin) {
	m_ReceiptList = receipts;
	m_Plugin = plugin;
	m_SelectButtons = new Hashtable<XMLReceipt, JRadioButton>();
	// Every receipt in the map gets its button up front, so column 0 always has a button to
	// return.
	for (XMLReceipt receipt : receipts.keySet()) {
	    m_SelectButtons.put(receipt, new JRadioButton());
	}
    }

    @Override
    public int getRowCount() {
	return m_ReceiptList.size();
    }

    @Override
    public int getColumnCount() {
	return M_ColumnNames.length;
    }

    @Override
    public String getColumnName(int col) {
	if (col >= 0 && col < M_ColumnNames.length) {
	    return M_ColumnNames[col];
	} else {
	    return null;
	}
    }

    /**
     * Column 0 holds the select button, for ReceiptSelector.
     */
    @Override
    public boolean isCellEditable(int row, int col) {
	return col == 0;
    }

    @Override
    public Object getValueAt(int row, int col) {
	XMLReceipt receipt = getReceiptAtRow(row);
	if (receipt == null) {
	    return null;
	}
	// My own copy of a receipt I issued names me as payee: it goes "Out" to the payer.
	// A receipt issued to me names the payee who issued it.
	boolean mine = receipt.getPayee().equals(m_Plugin.getLoginSecrets().getVSnumber());
	switch (col) {
	    case 0:
		return m_SelectButtons.get(receipt);
	    case 1:
		return mine ? "Out" : "In";
	    case 2:
		return mine ? receipt.getPayer() : receipt.getPayee();
	    case 3:
		return new Double(receipt.getQuantity());
	    case 4:
		// The timestamp is in seconds
		return new Date(receipt.getTimestamp() * 1000L);
	    default:
		Log.error("Impossible receipt column number, " + col);
		return null;
	}
    }

    @Override
    public Class<?> getColumnClass(int col) {
	// The class is taken from row 0, so column 0 reports JRadioButton; an empty table gives null
	// there and falls back to String.
	Object val = getValueAt(0, col);
	return (val != null) ? val.getClass() : String.class;
    }

    /**
     * Adds a receipt stored under the given SDS file name.
     */
    public void addReceipt(XMLReceipt receipt, String filename) {
	if (receipt == null || filename == null) {
	    Log.error("Null receipt or file name to add to receipt table");
	    return;
	}
	// A receipt added again keeps its existing button, so its selection state survives the update.
	if (!m_SelectButtons.containsKey(receipt)) {
	    m_SelectButtons.put(receipt, new JRadioButton());
	}
	m_ReceiptList.put(receipt, filename);
	fireLater();
    }

    /**
     * Removes the receipts stored under the given SDS file names.
     */
    public void removeReceipts(ArrayList<String> filenames) {
	if (filenames == null || filenames.isEmpty()) {
	    return;
	}
	// This loops over a copy, because removing from the Hashtable while iterating its own key set
	// would fail fast.
	for (XMLReceipt receipt : getReceiptList().keySet()) {
	    // A receipt is matched by its stored file name, so several receipts under one listed name
	    // all go.
	    if (filenames.contains(m_ReceiptList.get(receipt))) {
		m_ReceiptList.remove(receipt);
		m_SelectButtons.remove(receipt);
	    }
	}
	fireLater();
    }

    /* Receipts change on reply listener threads; table events go out on the event thread */
    private void fireLater() {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		fireTableDataChanged();
	    }
	});
    }

    /**
     * Returns the receipt of a model row, null if out of range. Rows follow the map's key order,
     * rebuilt on every call.
     */
    public XMLReceipt getReceiptAtRow(int row) {
	// Rows follow the Hashtable's key order, which changes as receipts are added or removed, so a
	// row index holds only until the next change; each call copies all keys.
	ArrayList<XMLReceipt> receipts = new ArrayList<XMLReceipt>(m_ReceiptList.keySet());
	if (row >= 0 && row < receipts.size()) {
	    return receipts.get(row);
	} else {
	    return null;
	}
    }

    /**
     * Returns a copy of the receipt to file name map.
     */
    public Hashtable<XMLReceipt, String> getReceiptList() {
	return new Hashtable<XMLReceipt, String>(m_ReceiptList);
    }
}
