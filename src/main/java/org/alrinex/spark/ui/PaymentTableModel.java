package org.alrinex.spark.ui;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.XMLPayment;

/**
 * Table model over a caller-owned payment map; rows are the map's keys and the map's values are
 * never shown.
 */
public final class PaymentTableModel extends AbstractTableModel {
    private final String[] M_ColumnNames = { "Payee", "Amount",
	    "Serial no.", "Expiration", "Transaction info" };
    private Hashtable<XMLPayment, String> m_PaymentList;
    private ArrayList<XMLPayment> m_Payments;

    /**
     * Constructor
     */
    public PaymentTableModel(Hashtable<XMLPayment, String> payments) {
	// The map is held by reference, so the table reflects later changes to it, but no table event
	// is fired for them.
	m_PaymentList = payments;
    }
    
    @Override
    public int getRowCount() {
	return m_PaymentList.size();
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

    @Override
    public Object getValueAt(int row, int col) {
	if (row >= m_PaymentList.size() || row < 0 
		|| col < 0 || col >= M_ColumnNames.length) {
	    return null;
	} else {
	    // Row order comes from the Hashtable's key iteration, which is unspecified; the key list
	    // is rebuilt on every cell read so a row always indexes the current map contents.
	    m_Payments = new ArrayList<XMLPayment>(m_PaymentList.keySet());
	    XMLPayment payment = m_Payments.get(row);
	    Object ret = null;
	    switch (col) {
		case 0 : {
		    ret = payment.getPayee();
		    break;
		}
		case 1 : {
		    // Example: quantity 5, units "g", asset "gold" gives "5 g of gold".
		    String amt = payment.getQuantity() + " " 
			+ payment.getUnits() + " of " + payment.getAsset();
		    ret = amt;
		    break;
		}
		case 2 : {
		    ret = payment.getSerialNumber();
		    break;
		}
		case 3 : {
		    // The TTL is taken as milliseconds since the epoch, as the Date constructor requires.
		    ret = new Date(payment.getTTL());
		    break;
		}
		case 4 : {
		    StringBuilder transInfo = new StringBuilder(512);
		    Hashtable<String,String> baggage = payment.getBaggageList();
		    // An empty baggage list yields an empty string for this column.
		    if (!baggage.isEmpty()) {
			for (String field : baggage.keySet()) {
			    if (field.equals("field_names")) 
				continue;/* <-- NEED BETTER TEST! */
			    /**
			     * baggage field keys carry a one-character
			     * prefix, which is stripped for display
			     */
			    transInfo.append(field.substring(1) 
				    + ": " + baggage.get(field) + " | ");
			}
		    }
		    ret = transInfo.toString();
		    break;
		}
		default : {
		    Log.error("Impossible column number, " + col);
		    break;
		}
	    }
	    return ret;
	}
    }

    /*
     *  JTable uses this method to determine the default renderer/
     *  editor for each cell; the class is taken from the first row,
     *  or String if there is none.
     */
    @Override
    public Class getColumnClass(int col) {
	// With no rows getValueAt returns null, so every column then reports String.
	Object val = getValueAt(0, col);
	if (val != null) {
	    return val.getClass();
	} else {
	    String dummy = "";
	    return dummy.getClass();
	}
    }

    public Hashtable<XMLPayment,String> getPaymentList() {
	return m_PaymentList;
    }

    public XMLPayment getPaymentAtRow(int row) {
	if (row < m_PaymentList.size() && row >= 0) {
	    m_Payments = new ArrayList<XMLPayment>(m_PaymentList.keySet());
	    return m_Payments.get(row);
	} else {
	    return null;
	}
    }

    /**
     * Empties this model's own key list when it is collected; the shared map is left untouched
     * for any other holder of the same map.
     */
    @Override
    protected void finalize() throws Throwable {
	try {
	    if (m_Payments != null && !m_Payments.isEmpty()) {
		m_Payments.clear();
	    }
	} finally {
	    super.finalize();
	}
    }
}
