package org.alrinex.spark.ui;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.event.TableModelEvent;

import org.alrinex.spark.AssetPriceCache;
import org.alrinex.spark.VPAssetConfig;
import org.alrinex.spark.XMLVoucher;

/**
 * This class models the financial voucher table for the display.
 * The vouchers are kept in a private table, together with the
 * check boxes and radio buttons used to select them.
 *
 * Vouchers must be added and removed by the model methods,
 * rather than by direct access to the underlying table.  For
 * this reason, the model is not created directly by subclassing
 * the DefaultTableModel but instead by providing access
 * methods.
 */
public final class VoucherTableModel extends javax.swing.table.AbstractTableModel
{
	// Column names and voucher selection modes
	private String [] m_ColumnNames = {"", "Value - ", "Equivalent - ", "Expiry Date"};
	public static final int M_SelectNone = 0;
	public static final int M_SelectMulti = 1;
	public static final int M_SelectSingle = 2;
	
	// Table data store
	private java.util.Hashtable<XMLVoucher, String> m_VoucherList;  // Private direct voucher access,
			// maps from voucher to voucher file
	private java.security.PublicKey m_SigKey;       // The public signature key for this spark user
	private org.alrinex.spark.WalletClient m_Plugin;  // The Spark Silent Vault wallet client plugin
	private java.util.List<XMLVoucher> m_CommittedVouchers;  // Private voucher access for voucher commit list at CA

	// Table checkbox data store
	private java.util.Hashtable<XMLVoucher, javax.swing.JCheckBox> m_SelectBoxes;  // Maps from vouchers to checkboxes
			
	// Table radiobutton data store
	private java.util.Hashtable<XMLVoucher, javax.swing.JRadioButton> m_SelectButtons; // Maps from vouchers to single radiobuttons

	private int m_SelectMode;                       // The voucher selection mode, using constants above
	private javax.swing.ButtonGroup m_ButtonGroup;  // The button group for radio buttons in single selection

	// Voucher issuer selection
	private String m_SelectedIssuer;                // The selected issuer for issuer-specific voucher lists
	
	/**
	 * This constructor performs data initialization for the voucher
	 * table model, using the loaded vouchers for display (this model
	 * keeps the given table itself, so the caller should not modify
	 * it afterwards).  A public signature key is also given.
	 *
	 * Precondition:
	 * vouchers != null
	 *
	 * Arguments:
	 * vouchers                    == the vouchers to display in the table
	 * pubKey                      == the user public signature key
	 * plugin                      == the plugin and its context for this model
	 *
	 * Postcondition:
	 * A voucher table model for this set of vouchers is constructed.
	 */
	public VoucherTableModel(java.util.Hashtable<XMLVoucher, String> vouchers, java.security.PublicKey pubKey, 
							 org.alrinex.spark.WalletClient plugin)
	{
		// Initialize everything
		m_VoucherList = vouchers;
		m_SigKey = pubKey;
		m_Plugin = plugin;
		m_SelectedIssuer = "";
		// The committed list is synchronized, so single add and remove calls are atomic.
		// getCommittedVouchers copies it without holding the list lock.
		m_CommittedVouchers = java.util.Collections.synchronizedList(new java.util.ArrayList<XMLVoucher>(m_VoucherList.size()));
		m_SelectBoxes = new java.util.Hashtable<XMLVoucher, javax.swing.JCheckBox>();
		m_SelectButtons = new java.util.Hashtable<XMLVoucher, javax.swing.JRadioButton>();
		m_ButtonGroup = new javax.swing.ButtonGroup();
		
		m_SelectMode = M_SelectNone;
			
		// Set up the selection/deselection check boxes
		final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
		while (voucherIt.hasNext())
		{
			final XMLVoucher voucher = voucherIt.next();
			final javax.swing.JCheckBox checkBox = new javax.swing.JCheckBox();
			final javax.swing.JRadioButton radioButton = new javax.swing.JRadioButton();
				
			// Vouchers get checkboxes which are unset initially and selectable only if they aren't already
			// expired.
			checkBox.setEnabled(!voucher.isExpired());
			radioButton.setEnabled(!voucher.isExpired());
			radioButton.setRolloverEnabled(true);

			// Keep copies in the underlying model
			m_SelectBoxes.put(voucher, checkBox);
			m_SelectButtons.put(voucher, radioButton);
			m_ButtonGroup.add(radioButton);
		}
	}
	
	/**
	 * This method returns the number of rows in the voucher table.  This
	 * is the size of the voucher list for the unfiltered view, or the
	 * number of vouchers with the selected issuer in the case of the
	 * filtered view.
	 *
	 * Precondition:
	 * None
	 *
	 * Arguments
	 * None
	 *
	 * Returns:
	 * the number of rows in the voucher table.
	 *
	 * Postcondition:
	 * The return value holds.
	 */
	@Override
	public int getRowCount()
	{
		// Empty selected issuer means unfiltered
		if (m_SelectedIssuer.isEmpty())
		{
			// With no issuer filter, every voucher is a row, including expired and pending ones.
			return m_VoucherList.size();
		}
		else
		{
			// Only count selected vouchers
			int rowCnt = 0;
			final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
			while (voucherIt.hasNext())
			{
				XMLVoucher voucher = voucherIt.next();
				// A voucher whose getIssuer returns null makes this equals call throw
				// NullPointerException.
				if (voucher.getIssuer().equals(m_SelectedIssuer))
				{
					rowCnt++;
				}
			}
			return rowCnt;
		}
	}
	
	/**
	 * This method returns 4, the number of columns in the
	 * voucher table.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * None.
	 *
	 * Returns:
	 * 4, the number of columns in the table.
	 *
	 * Postcondition:
	 * None.
	 */
	@Override
	public int getColumnCount()
	{
		return m_ColumnNames.length;
	}
	
	/**
	 * This method returns the column name for the given
	 * column number.  The column is valid only if it
	 * is at least zero and less than the column count.
	 *
	 * Precondition:
	 * col >= 0.
	 *
	 * Arguments:
	 * col                    == the number of the column to name for
	 *
	 * Returns:
	 * The column name, or null if the column number doesn't correspond
	 * to a valid column.
	 *
	 * Postcondition:
	 * None.
	 */
	@Override
	public String getColumnName(int col)
	{
		if (col >= 0 && col < m_ColumnNames.length)
		{
			return m_ColumnNames[col];
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * This method returns the value of an entry in the voucher
	 * table.  Entries may be check boxes or radio buttons for the
	 * selection column, Floats/Doubles for the voucher values,
	 * or the voucher expiration.
	 *
	 * Precondition:
	 * 0 <= row < m_VoucherList.size()
	 * col >= 0
	 *
	 * Arguments:
	 * row                      == the table row number, indexed from zero
	 * col                      == the column number
	 *
	 * Returns:
	 * The object, as described above (null if the arguments are invalid).
	 *
	 * Postcondition:
	 * None.
	 */
	@Override
	public Object getValueAt(int row, int col)
	{	
		// Bounds checking
		if (row >= m_VoucherList.size() || row < 0 || col < 0)
		{
			return null;
		} 
		else
		{
			// Find the voucher to examine
			ArrayList<XMLVoucher> voucherList = null;
			// Rows are positions in the Hashtable key iteration order, which is rebuilt on every
			// call. Row numbers stay stable only while the voucher set and selected issuer stay
			// unchanged.
			if (m_SelectedIssuer.isEmpty())
			{
				// See unfiltered list
				voucherList = new ArrayList<XMLVoucher>(m_VoucherList.keySet());
			}
			else
			{
				// See filtered list
				voucherList = new ArrayList<XMLVoucher>(m_VoucherList.size());
				final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
				while (voucherIt.hasNext())
				{
					XMLVoucher voucher = voucherIt.next();
					if (voucher.getIssuer().equals(m_SelectedIssuer))
					{
						voucherList.add(voucher);
					}
				}
			}
			if (voucherList.isEmpty())
			{
				return null;
			}
			// The bounds check above uses the unfiltered size, so in the filtered view a row past
			// the filtered count but below the full count makes get throw
			// IndexOutOfBoundsException rather than return null.
			XMLVoucher voucher = voucherList.get(row);
			// getNPV is called before the null test, so the test below only matters if the list
			// can hold null keys.
			double npv = voucher.getNPV();
			if (voucher == null)
			{
				return null;
			}
			else
			{
				Float npvFloat = null;
				Object ret = null;
				switch (col)
				{
				// Check boxes go in the first column if selection is enabled
				case 0:
					// In M_SelectNone this column holds null, which getColumnClass reports as
					// String.
					if (m_SelectMode == M_SelectMulti)
					{
						ret = m_SelectBoxes.get(voucher);
					}
					else if (m_SelectMode == M_SelectSingle)
					{
						ret = m_SelectButtons.get(voucher);
					}
					break;
				// Voucher values are listed in terms of the underlying
				// asset value and may be converted to any supported currency.
				case 1:
					npvFloat = new Float(npv);
					ret = npvFloat;
					break;
				// Equivalent amounts go in column three-- amount times the relative
				// price of the underlying asset in the user's preferred currency.
				// If no price is known, the currency is assumed to be the same.
				case 2:
					{
						// For lookup purposes, we need to convert the voucher value into
						// value for little asset units, or else we won't be able to look
						// up voucher values in other currencies like gold.
						String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
						// The price is looked up by the configured lookup units for this asset and
						// unit, not by the raw asset name.
						String lookUnits = VPAssetConfig.getPriceLookupUnits(voucher.getAsset(), voucher.getUnits());
						AssetPriceCache priceCache = m_Plugin.getPricingModule();
						Double assetPrice = priceCache.getRelativePrice(lookUnits, prefCurrency);
						if (assetPrice == null)
						{
							// A missing price gives a factor of 1, so the equivalent equals the
							// voucher value. For example, an NPV of 2.5 with no price shows 2.5.
							assetPrice = new Double(1);  // Nothing is safer than something
						}
						// Equivalent = relative price × NPV; for example, a price of 1.2 with an
						// NPV of 10 gives 12.0.
						double value = assetPrice.doubleValue()*npv;
						ret = new Double(value);
					}
					break;
				// Expiry dates go in the fourth column
				case 3:
					ret = voucher.getExpiration();
					break;
				// The table has only four columns, so case 4 falls through to the logging default
				// and the cell value stays null.
				case 4:
				default:
					// Error case
					org.jivesoftware.spark.util.log.Log.error("Impossible voucher column number, " + col);
					break;
				}
				return ret;
			}
		}
	}
	
	/**
	 * This method returns the class of an entry in the voucher table.  The
	 * row must be nonempty for the result to be accurate, so there must
	 * be a voucher loaded.
	 *
	 * Precondition:
	 * col >= 0
	 *
	 * Arguments:
	 * col                      == the column number
	 *
	 * Returns:
	 * The class of the object in the first row, or String if there is none.
	 *
	 * Postcondition:
	 * None.
	 */
	@Override
	public Class getColumnClass(int col)
	{
		// The class comes from row 0, so it depends on the select mode and on whether any row is
		// shown. With an empty table, or in M_SelectNone for column 0, the result is String.
		final Object val = getValueAt(0, col);
		if (val != null)
		{
			return val.getClass();
		}
		else
		{
			final String dummy = "";
			return dummy.getClass();  // A dummy column that must be empty anyway
		}
	}
	
	/**
	 * This method returns a copy of the voucher list.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * None.
	 *
	 * Returns:
	 * The copied voucher list (empty if no such vouchers are loaded).
	 *
	 * Postcondition:
	 * None.
	 */
	public java.util.Hashtable<XMLVoucher, String> getVoucherList()
	{
		return new java.util.Hashtable<XMLVoucher, String>(m_VoucherList);
	}
	
	/**
	 * This method returns a copy of the vouchers of the selected issuer, or
	 * the empty list if no vouchers from that issuer are loaded.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * None.
	 *
	 * Returns:
	 * The vouchers with the selected issuer, or empty if there are none.
	 *
	 * Postcondition:
	 * None.
	 */
	public java.util.Hashtable<XMLVoucher, String> getIssuerVouchers()
	{
		Hashtable<XMLVoucher, String> ret = new Hashtable<XMLVoucher, String>();
		final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
		while (voucherIt.hasNext())
		{
			final XMLVoucher voucher = voucherIt.next();
			// When no issuer is selected, the empty string is compared with each issuer, so
			// normally nothing matches and the result is empty.
			if (voucher.getIssuer().equals(m_SelectedIssuer))
			{
				final String file = m_VoucherList.get(voucher);
				ret.put(voucher, file);
			}
		}
		return ret;
	}
	
	/**
	 * This method returns a copy of the vouchers of the given asset, or
	 * the empty list if no such vouchers are loaded.
	 *
	 * Precondition:
	 * asset != null
	 *
	 * Arguments:
	 * asset                     == the asset to select vouchers on
	 *
	 * Returns:
	 * The vouchers with the given asset, or empty if there are none.
	 *
	 * Postcondition:
	 * None.
	 */
	public java.util.Hashtable<XMLVoucher, String> getAssetVouchers(String asset)
	{
		Hashtable<XMLVoucher, String> ret = new Hashtable<XMLVoucher, String>();
		// An asset not in the configured asset set is logged and gives an empty result instead of
		// a null.
		if (asset == null || !VPAssetConfig.getAllAssets().contains(asset))
		{
			org.jivesoftware.spark.util.log.Log.error("Invalid asset type for listing vouchers, " + asset);
			return ret;
		}
		else
		{
			final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
			while (voucherIt.hasNext())
			{
				final XMLVoucher voucher = voucherIt.next();
				if (voucher.getAsset().equals(asset))
				{
					final String file = m_VoucherList.get(voucher);
					ret.put(voucher, file);
				}
			}
		}
		return ret;
	}
	
	/**
	 * This method returns the first XMLVoucher from the list for the
	 * current issuer.  If no such vouchers exist, it returns null.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * None.
	 *
	 * Returns:
	 * The first XMLVoucher for the current issuer, or null if none.
	 *
	 * Postcondition:
	 * None.
	 */
	public XMLVoucher getFirstVoucher()
	{
		XMLVoucher firstVoucher = null;
		final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
		while (voucherIt.hasNext())
		{
			final XMLVoucher voucher = voucherIt.next();
			// The key order of a Hashtable is unspecified, so "first" means first in iteration
			// order, not the oldest or cheapest voucher.
			if (voucher.getIssuer().equals(m_SelectedIssuer))
			{
				firstVoucher = voucher;
				break;
			}
		}
		return firstVoucher;
	}
	
	/**
	 * This method returns the first XMLVoucher from the list for the
	 * given asset.  If no such vouchers exist, it returns null.
	 *
	 * Precondition:
	 * asset != null && VPAssetConfig.getAllAssets().contains(asset)
	 *
	 * Arguments:
	 * asset                            == the asset to get the voucher for
	 *
	 * Returns:
	 * The first XMLVoucher of the given asset, or null if none.
	 *
	 * Postcondition:
	 * None.
	 */
	public XMLVoucher getFirstAssetVoucher(String asset)
	{
		XMLVoucher firstVoucher = null;
		if (asset == null || !VPAssetConfig.getAllAssets().contains(asset))
		{
			org.jivesoftware.spark.util.log.Log.error("Invalid asset for obtaining first voucher, " + asset);
			return firstVoucher;
		}
		else
		{
			final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
			while (voucherIt.hasNext())
			{
				final XMLVoucher voucher = voucherIt.next();
				if (voucher.getAsset().equals(asset))
				{
					firstVoucher = voucher;
					break;
				}
			}
		}
		return firstVoucher;
	}
	
	/**
	 * This method returns the XMLVoucher at the given row.
	 * In the single-issuer filtered case, the rows are counted
	 * in the filtered list.
	 *
	 * Precondition:
	 * row >= 0 && row < m_VoucherList.size()
	 *
	 * Arguments:
	 * row                        == the row of the voucher to look up
	 *
	 * Returns:
	 * The given voucher, or null if there is no such voucher.
	 *
	 * Postcondition:
	 * None.
	 */
	public XMLVoucher getVoucherAtRow(int row)
	{
		if (row >= m_VoucherList.size() || row < 0)
		{
			return null;
		}
		else
		{
			ArrayList<XMLVoucher> voucherList = null;
			if (m_SelectedIssuer.isEmpty())
			{
				// See unfiltered list
				voucherList = new ArrayList<XMLVoucher>(m_VoucherList.keySet());
			}
			else
			{
				// See filtered list
				voucherList = new ArrayList<XMLVoucher>(m_VoucherList.size());
				final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
				while (voucherIt.hasNext())
				{
					XMLVoucher voucher = voucherIt.next();
					if (voucher.getIssuer().equals(m_SelectedIssuer))
					{
						voucherList.add(voucher);
					}
				}
			}
			// Unlike getValueAt, this also checks the row against the filtered list, so an
			// out-of-range filtered row returns null instead of throwing.
			if (voucherList.isEmpty() || row >= voucherList.size())
			{
				return null;
			}
			else
			{
				return voucherList.get(row);
			}
		}
	}
	
	/**
	 * This method returns a copy of the selected vouchers, which may
	 * be of no issuer in particular, or of the selected issuer, in
	 * issuer filtered view.  If no vouchers are
	 * selected, the empty list is returned.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * None.
	 *
	 * Returns:
	 * The selected vouchers (empty if no such vouchers are selected).
	 *
	 * Postcondition:
	 * None.
	 */
	public ArrayList<XMLVoucher> getSelectedVouchers()
	{
		ArrayList<XMLVoucher> retList = new ArrayList<XMLVoucher>(m_VoucherList.size());
		final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
		while (voucherIt.hasNext())
		{
			final XMLVoucher voucher = voucherIt.next();
			// Vouchers outside the selected issuer are left out even if their control is still
			// selected from an earlier view.
			if (m_SelectedIssuer.isEmpty() || m_SelectedIssuer.equals(voucher.getIssuer()))
			{
				if (m_SelectMode == M_SelectMulti)
				{
					final javax.swing.JCheckBox checkBox = m_SelectBoxes.get(voucher);
					if (checkBox != null && checkBox.isSelected())
					{
						retList.add(voucher);
					}
				}
				else if (m_SelectMode == M_SelectSingle)
				{
					final javax.swing.JRadioButton radioButton = m_SelectButtons.get(voucher);
					if (radioButton != null && radioButton.isSelected())
					{
						retList.add(voucher);
					}
				}
				else
				{
					// Nothing to do since no vouchers are selected
				}
			}
		}
		return retList;
	}
	
	/**
	 * This method returns the sum of all voucher NPV's-- this
	 * is the total voucher "money" of the selected issuer,
	 * or of all issuers if no such issuer selection
	 * is made.  The sum is "risk-adjusted" to ignore expired vouchers.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * None.
	 *
	 * Returns:
	 * The total voucher value of the selected issuer, or zero if no such vouchers exist.
	 *
	 * Postcondition:
	 * None.
	 */
	public double getVoucherSum()
	{
		double total = 0.0;
		final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
		while (voucherIt.hasNext())
		{
			final XMLVoucher voucher = voucherIt.next();
			// Expired vouchers count as zero value, so this total can be lower than the sum of the
			// values shown.
			if ((m_SelectedIssuer.isEmpty() || m_SelectedIssuer.equals(voucher.getIssuer())) && 
					!voucher.isExpired())
			{
				total += voucher.getNPV();
			}
		}
		return total;
	}
	
	/**
	 * This method returns the sum of the NPV's of all unexpired vouchers
	 * of the given asset.  If no such vouchers exist, zero
	 * is returned.
	 *
	 * Precondition:
	 * asset != null && VPAssetConfig.getAllAssets().contains(asset)
	 *
	 * Arguments:
	 * asset                           == the asset of the relevant vouchers
	 *
	 * Returns:
	 * The sum of the NPV's of all unexpired vouchers of the given asset.
	 *
	 * Postcondition:
	 * None.
	 */
	public double getVoucherAssetSum(String asset)
	{
		double total = 0.0;
		if (asset == null || !VPAssetConfig.getAllAssets().contains(asset))
		{
			org.jivesoftware.spark.util.log.Log.error("Invalid asset for voucher sum, " + asset);
		}
		else
		{
			final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
			while (voucherIt.hasNext())
			{
				final XMLVoucher voucher = voucherIt.next();
				if (voucher.getAsset().equals(asset) && !voucher.isExpired())
				{
					total += voucher.getNPV();
				}
			}
		}
		return total;
	}
	
	/**
	 * This method returns a copy of the committed vouchers.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * None.
	 *
	 * Returns:
	 * The committed vouchers (empty if none are committed).
	 *
	 * Postcondition:
	 * The return value is a copy of the committed vouchers.
	 */
	public ArrayList<XMLVoucher> getCommittedVouchers()
	{
		return new ArrayList<XMLVoucher>(m_CommittedVouchers);
	}
	
	/**
	 * This method returns the voucher selection mode.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * None.
	 *
	 * Returns:
	 * The voucher selection mode.
	 *
	 * Postcondition:
	 * The return value holds.
	 */
	public int getSelectMode()
	{
		return m_SelectMode;
	}
	
	/**
	 * This method returns the current selected issuer.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * None.
	 *
	 * Returns:
	 * The selected issuer (empty if no issuer is selected, which is the default).
	 *
	 * Postcondition:
	 * The return value holds.
	 */
	public String getSelectedIssuer()
	{
		return m_SelectedIssuer;
	}
	
	/**
	 * This method returns the public key.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * None.
	 *
	 * Returns:
	 * The public signature key for the user.
	 *
	 * Postcondition:
	 * None.
	 */
	public java.security.PublicKey getSigKey()
	{
		return m_SigKey;
	}
	
	/**
	 * This method sets the signature key of this table.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * key                  == the new signature key for this user
	 *
	 * Postcondition:
	 * The signature key is copied to this table instance, if it is non-null.
	 */
	public void setSigKey(java.security.PublicKey key)
	{
		if (key != null)
		{
			m_SigKey = key;
		}
	}
	
	/**
	 * This method adds a voucher and its file to the voucher
	 * table, updating the table display.
	 *
	 * Precondition:
	 * voucher != null
	 * file != null
	 *
	 * Arguments:
	 * voucher                   == the voucher to add
	 * file                      == the file of this voucher
	 *
	 * Postcondition:
	 * The voucher is added to the table; selection controls are created if it was not already there.
	 */
	public void addVoucher(XMLVoucher voucher, String file)
	{
		if (voucher != null && file != null)
		{
			// Hashtable.put returns the previous file for this voucher. Controls are created and a
			// refresh fired only for a voucher that is new; a re-added voucher just has its file
			// replaced and gets no event.
			final String newFile = m_VoucherList.put(voucher, file);
			if (newFile == null)
			{
				// Selection checkbox
				final javax.swing.JCheckBox checkBox = new javax.swing.JCheckBox();
				final javax.swing.JRadioButton radioButton = new javax.swing.JRadioButton();
				
				// Pending vouchers get checkboxes but are unselectable.
				if (file.equals("pending"))
				{
					checkBox.setEnabled(false);
					radioButton.setEnabled(false);
				}
				else
				{
					checkBox.setEnabled(!voucher.isExpired());
					radioButton.setEnabled(!voucher.isExpired());
				}
				radioButton.setRolloverEnabled(true);

				// Keep copies in the underlying model
				m_SelectBoxes.put(voucher, checkBox);
				m_SelectButtons.put(voucher, radioButton);
				m_ButtonGroup.add(radioButton);
				fireTableDataChanged();
			}
		}
	}
	
	
	/**
	 * This method replaces the voucher list with the given vouchers.  Selection controls
	 * are created for new vouchers and re-enabled by expiry for known ones.
	 *
	 * Preconditions:
	 * None.
	 *
	 * Arguments:
	 * vouchList              == the vouchers to merge
	 *
	 * Postcondition:
	 * The voucher list holds exactly the vouchers from the given list.
	 */
	public void mergeVouchers(java.util.Map<XMLVoucher, String> vouchList)
	{
		// The list is cleared first, so a null or empty argument leaves the table empty. Controls
		// of vouchers that are dropped stay in the selection maps and in the button group.
		m_VoucherList.clear();
		
		if (vouchList == null || vouchList.isEmpty())
		{
			fireTableDataChanged();
		}
		else
		{
			m_VoucherList.putAll(vouchList);
			final Iterator<XMLVoucher> newVouchIt = m_VoucherList.keySet().iterator();
			while (newVouchIt.hasNext())
			{
				final XMLVoucher voucher = newVouchIt.next();
				// Existing controls are reused, which keeps their selection state. Only their
				// enabled state is refreshed from the expiry.
				if (m_SelectBoxes.get(voucher) == null)
				{
					final javax.swing.JCheckBox checkBox = new javax.swing.JCheckBox();
					final javax.swing.JRadioButton radioButton = new javax.swing.JRadioButton();
					checkBox.setEnabled(!voucher.isExpired());
					radioButton.setEnabled(!voucher.isExpired());
					radioButton.setRolloverEnabled(true);
					// Keep copies in the underlying model
					m_SelectBoxes.put(voucher, checkBox);
					m_SelectButtons.put(voucher, radioButton);
					m_ButtonGroup.add(radioButton);
				}
				else
				{
					javax.swing.JCheckBox checkBox = m_SelectBoxes.get(voucher);
					checkBox.setEnabled(!voucher.isExpired());
					javax.swing.JRadioButton radioButton = m_SelectButtons.get(voucher);
					radioButton.setEnabled(!voucher.isExpired());
				}
			}
			fireTableDataChanged();
		}
	}
	
	/**
	 * This method copies the given vouchers into the committed vouchers.
	 *
	 * Preconditions:
	 * None.
	 *
	 * Arguments:
	 * vouchList              == the vouchers to copy from
	 *
	 * Postcondition:
	 * The vouchers from the list are copied into the committed voucher list.
	 */
	public void commitVouchers(ArrayList<XMLVoucher> vouchList)
	{
		if (vouchList != null && !vouchList.isEmpty())
		{
			// addAll does not check for duplicates, so committing the same voucher twice keeps two
			// entries. uncommitVouchers' removeAll removes every copy.
			m_CommittedVouchers.addAll(vouchList);
		}
	}
	
	/**
	 * This method removes the given vouchers from the list
	 * of committed vouchers.  It automatically accounts for
	 * duplicates.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * vouchList              == the vouchers to remove.
	 *
	 * Postcondition:
	 * Copies of the given vouchers are removed from the committed
	 * voucher list.
	 */
	public void uncommitVouchers(ArrayList<XMLVoucher> vouchList)
	{
		if (vouchList != null && !vouchList.isEmpty())
		{
			m_CommittedVouchers.removeAll(vouchList);
		}
	}
	
	/**
	 * This method removes vouchers from the table, as well as from
	 * the committed voucher list.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * vouchList              == the vouchers to remove.
	 *
	 * Postcondition:
	 * The given vouchers and their selection controls are removed from the
	 * table and from the committed voucher list.
	 */
	public void removeVouchers(ArrayList<XMLVoucher> vouchList)
	{
		if (vouchList != null && !vouchList.isEmpty())
		{
			// Vouchers are removed from the committed list as well as the table, so a spent
			// voucher cannot stay committed.
			m_CommittedVouchers.removeAll(vouchList);
			final Iterator<XMLVoucher> vouchIt = vouchList.iterator();
			while (vouchIt.hasNext())
			{
				final XMLVoucher spent = vouchIt.next();
				m_VoucherList.remove(spent);
				m_SelectBoxes.remove(spent);
				// The button is fetched before the map entry is removed so it can also be taken
				// out of the ButtonGroup.
				final javax.swing.JRadioButton radioButton = m_SelectButtons.get(spent);
				m_SelectButtons.remove(spent);
				m_ButtonGroup.remove(radioButton);
				
			}
			fireTableDataChanged();
		}
	}
	
	/**
	 * This method sets the selected issuer, so that the
	 * displayed list holds only the given issuer's vouchers.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * issuer                    == the new selected issuer, may be null
	 *
	 * Postcondition:
	 * The selected issuer is updated, unless the issuer is null or "-none-".
	 */
	public void selectIssuer(String issuer)
	{
		// A null issuer and the "-none-" entry are ignored, and nothing here resets to the empty
		// issuer. Once an issuer is chosen, the unfiltered view cannot be restored through this
		// method. No table event is fired, so callers must refresh the display themselves.
		if (issuer != null && !issuer.equals("-none-"))
		{
			m_SelectedIssuer = issuer;
		}
	}

	/**
	 * This method sets the selection mode to either M_SelectNone,
	 * M_SelectMulti or M_SelectSingle.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * mode                       == the value code for select mode
	 *
	 * Postcondition:
	 * The select mode for the model is set to the submitted mode.
	 */
	public void setSelectMode(int mode)
	{
		// Accepts only 0..2, the values of the three M_Select constants. No table event is fired,
		// so column 0 redraws only on the next refresh.
		if (mode < 0 || mode > 2)
		{
			org.jivesoftware.spark.util.log.Log.error("Invalid voucher selection mode, " + mode);
		}
		else
		{
			m_SelectMode = mode;
		}
	}
	
	/**
	 * This method deselects all vouchers in the table.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * None.
	 *
	 * Postcondition:
	 * Without changing the select mode, all check boxes and radio buttons are deselected.
	 */
	public void deselectAll()
	{
		final Iterator<XMLVoucher> voucherIt = m_SelectBoxes.keySet().iterator();
		while (voucherIt.hasNext())
		{
			final XMLVoucher voucher = voucherIt.next();
			final javax.swing.JCheckBox checkBox = m_SelectBoxes.get(voucher);
			if (checkBox != null)
			{
				checkBox.setSelected(false);
			}
		}
		final Iterator<XMLVoucher> butIt = m_SelectButtons.keySet().iterator();
		while (butIt.hasNext())
		{
			final XMLVoucher voucher = butIt.next();
			final javax.swing.JRadioButton radioButton = m_SelectButtons.get(voucher);
			if (radioButton != null)
			{
				radioButton.setSelected(false);
			}
		}
		// After every button is deselected, the group selection is also cleared, since a
		// ButtonGroup can keep one button selected.
		m_ButtonGroup.clearSelection();
		fireTableDataChanged();
	}
	
	/**
	 * This method selects the given vouchers in the voucher table.
	 *
	 * Precondition:
	 * vouchers != null
	 *
	 * Arguments:
	 * vouchers                == the vouchers to select
	 *
	 * Postcondition:
	 * Without changing the select mode, the check boxes of the given vouchers are selected.
	 */
	public void selectVouchers(ArrayList<XMLVoucher> vouchers)
	{
		// Only checkboxes are set here, so this affects multi-select mode only. Unknown vouchers
		// are skipped.
		final Iterator<XMLVoucher> voucherIt = vouchers.iterator();
		while (voucherIt.hasNext())
		{
			final XMLVoucher voucher = voucherIt.next();
			final javax.swing.JCheckBox checkBox = m_SelectBoxes.get(voucher);
			if (checkBox != null)
			{
				checkBox.setSelected(true);
			}
		}
		fireTableDataChanged();
	}

	/**
	 * This method deselects the given voucher in the voucher table.
	 *
	 * Precondition:
	 * unselected != null
	 *
	 * Arguments:
	 * unselected             == the voucher to deselect
	 *
	 * Postcondition:
	 * Without changing the select mode, the voucher is deselected.
	 */
	public void deselectVoucher(XMLVoucher unselected)
	{
		final javax.swing.JCheckBox checkBox = m_SelectBoxes.get(unselected);
		if (checkBox != null)
		{
			checkBox.setSelected(false);
		}
		final javax.swing.JRadioButton radioButton = m_SelectButtons.get(unselected);
		if (radioButton != null)
		{
			radioButton.setSelected(false);
		}
		// In single mode the group selection is cleared too, because deselecting a button on its
		// own may leave the group holding it.
		if (m_SelectMode == M_SelectSingle)
		{
			m_ButtonGroup.clearSelection();
		}
		fireTableDataChanged();
	}
	
	/**
	 * This method updates the equivalent currency to the
	 * new one set by the user.
	 *
	 * Precondition:
	 * currPref != null && !currPref.isEmpty()
	 *
	 * Arguments:
	 * currPref                    == the preferred currency for equivalents
	 *
	 * Postcondition:
	 * The table header is updated accordingly.
	 */
	public void setEquivHeader(String currPref)
	{
		if (currPref == null || currPref.isEmpty())
		{
			org.jivesoftware.spark.util.log.Log.error("Null currency pref for voucher table header");
		}
		else
		{
			// Header text is stored in the shared column name array, so the next getColumnName
			// call returns the new header. The HEADER_ROW event makes JTable rebuild its columns.
			m_ColumnNames[2] = "Equivalent - " + currPref;
			// Update value column to match asset type
			XMLVoucher first = getFirstVoucher();
			// The value header takes its units from the first voucher of the selected issuer; with
			// no issuer selected or no match, it falls back to a generic label.
			if (first != null)
			{
				m_ColumnNames[1] = "Value - " + XMLVoucher.getDisplayUnits(first.getAsset());
			}
			else
			{
				// No voucher of the selected issuer
				m_ColumnNames[1] = "Value - asset";
			}
			// Update the table
			TableModelEvent hdEvent = new TableModelEvent(this, TableModelEvent.HEADER_ROW);
			this.fireTableChanged(hdEvent);
		}
	}
	
	/**
	 * This method auto-selects unexpired vouchers of the selected issuer
	 * for a particular payment, in the case where the customer selects
	 * payment but no vouchers.
	 *
	 * Precondition:
	 * requestedValue > 0.
	 *
	 * Arguments:
	 * requestedValue            == the voucher value that must be selected
	 *
	 * Returns:
	 * The vouchers selected for payment, or null if this payment can't be made with the current selected issuer.
	 *
	 * Postcondition:
	 * None.
	 */
	public ArrayList<XMLVoucher> autoSelectVouchers(double requestedValue)
	{
		if (requestedValue <= 0)
		{
			org.jivesoftware.spark.util.log.Log.error("Illegal requested voucher total, " + requestedValue);
			return null;
		}
		
		// With no issuer selected there is no single issuer to pay from, so auto-selection refuses
		// rather than mixing issuers.
		if (m_SelectedIssuer.isEmpty())
		{
			return null;
		}
		
		// Collect the candidates and check that their total covers the payment
		XMLVoucher [] vouchers;
		double total = 0.0;
		ArrayList<XMLVoucher> candidates = new ArrayList<XMLVoucher>(m_VoucherList.size());
		final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
		while (voucherIt.hasNext())
		{
			final XMLVoucher candidate = voucherIt.next();
			if (candidate.getIssuer().equals(m_SelectedIssuer) &&
				!candidate.isExpired())
			{
				candidates.add(candidate);
				total += candidate.getNPV();
			}
		}
		// The full sum is checked before any selection, so a null return means the unexpired
		// vouchers of this issuer cannot cover the request. The greedy loop below therefore always
		// reaches the requested value.
		if (total < requestedValue)
		{
			org.jivesoftware.spark.util.log.Log.debug("Too much voucher value requested, " + requestedValue +
			" vs. " + total + " available");
			return null;
		}
		
		// Sort the vouchers in their natural order, then take them until the value is met
		vouchers = new XMLVoucher[candidates.size()];
		vouchers = candidates.toArray(vouchers);
		// A null comparator sorts by the vouchers' natural ordering, so XMLVoucher must be
		// Comparable or this throws ClassCastException. The greedy pass below then takes vouchers
		// in that order until the running total reaches the request, so the result can overshoot;
		// for example, NPVs 5, 3, 4 sorted to 3, 4, 5 for a request of 6 yield 3 and 4 (total 7).
		java.util.Arrays.sort(vouchers, null);
		
		ArrayList<XMLVoucher> retList = new ArrayList<XMLVoucher>(candidates.size());
		total = 0.0;
		// candidates is not changed after the array is built, so its size matches the sorted array
		// length.
		for (int index = 0; index < candidates.size(); index++) // Size stays steady
		{
			retList.add(vouchers[index]);
			total += vouchers[index].getNPV();
			if (total >= requestedValue)
			{
				break;
			}
		}
		
		return retList;
	}
	
	/**
	 * This method auto-selects unexpired vouchers
	 * for a payment of a particular asset type.
	 *
	 * Precondition:
	 * asset != null && VPAssetConfig.getAllAssets().contains(asset)
	 * amount > 0.
	 *
	 * Arguments:
	 * asset                      == the asset type of the payment set
	 * amount                     == the total payment amount required for the set of vouchers
	 *
	 * Returns:
	 * The vouchers selected for payment, or null if this payment amount can't be made with the given asset.
	 *
	 * Postcondition:
	 * None.
	 */
	public ArrayList<XMLVoucher> autoSelectAssetVouchers(String asset, double amount)
	{
		if (amount <= 0)
		{
			org.jivesoftware.spark.util.log.Log.error("Illegal requested voucher total, " + amount);
			return null;
		}
		else if (asset == null || !VPAssetConfig.getAllAssets().contains(asset))
		{
			org.jivesoftware.spark.util.log.Log.error("Illegal asset type, " + asset);
			return null;
		}
		else
		{		
			// Collect the candidates and check that their total covers the payment
			XMLVoucher [] vouchers;
			double total = 0.0;
			ArrayList<XMLVoucher> candidates = new ArrayList<XMLVoucher>(m_VoucherList.size());
			final Iterator<XMLVoucher> voucherIt = m_VoucherList.keySet().iterator();
			while (voucherIt.hasNext())
			{
				final XMLVoucher candidate = voucherIt.next();
				if (candidate.getAsset().equals(asset) &&
					!candidate.isExpired())
				{
					candidates.add(candidate);
					total += candidate.getNPV();
				}
			}
			if (total < amount)
			{
				org.jivesoftware.spark.util.log.Log.debug("Too much voucher value requested, " + amount +
				                                          " vs. " + total + " available");
				return null;
			}

			// Sort the vouchers in their natural order, then take them until the amount is met
			vouchers = new XMLVoucher[candidates.size()];
			vouchers = candidates.toArray(vouchers);
			// Same natural-order greedy pass as in autoSelectVouchers: vouchers are taken in
			// sorted order until the running total reaches the amount, so the chosen set may
			// exceed it. The earlier total check guarantees the loop reaches the amount before
			// running out of candidates.
			java.util.Arrays.sort(vouchers, null);

			ArrayList<XMLVoucher> retList = new ArrayList<XMLVoucher>(candidates.size());
			total = 0.0;
			for (int index = 0; index < candidates.size(); index++) // Size stays steady
			{
				retList.add(vouchers[index]);
				total += vouchers[index].getNPV();
				if (total >= amount)
				{
					break;
				}
			}

			return retList;
		}
	}
	
	/**
	 * This method flips the selectability of the radio buttons of
	 * the expired vouchers and the unexpired ones.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * selExp                   == selectability of expired vouchers, false if unavailable
	 *
	 * Postcondition:
	 * If selExp, only expired vouchers are selectable, otherwise only unexpired ones.
	 */
	public void flipExpSelectability(boolean selExp)
	{
		// Only the radio buttons are changed; the checkboxes keep their enabled state.
		final Iterator<XMLVoucher> buttonIt = m_SelectButtons.keySet().iterator();
		while (buttonIt.hasNext())
		{
			final XMLVoucher voucher = buttonIt.next();
			javax.swing.JRadioButton selectBut = m_SelectButtons.get(voucher);
			if (selExp)
			{
				selectBut.setEnabled(voucher.isExpired());
			}
			else
			{
				selectBut.setEnabled(!voucher.isExpired());
			}
		}
	}
	
	/**
	 * This method performs object finalization.
	 *
	 * Precondition:
	 * None.
	 *
	 * Arguments:
	 * None.
	 *
	 * Postcondition:
	 * The committed voucher and selection tables are cleared; the caller's voucher list is left as it is.
	 */
	@Override
    protected void finalize() throws Throwable
	{
		try
		{
			// Each collection is cleared only if present and non-empty, since finalize may run on
			// a partly built object. super.finalize runs in finally so the parent cleanup happens
			// even if a clear throws.
			if (m_CommittedVouchers != null && !m_CommittedVouchers.isEmpty())
			{
				m_CommittedVouchers.clear();
			}
			if (m_SelectBoxes != null && !m_SelectBoxes.isEmpty())
			{
				m_SelectBoxes.clear();
			}
			if (m_SelectButtons != null && !m_SelectButtons.isEmpty())
			{
				m_SelectButtons.clear();
			}
		}
		finally
		{
			super.finalize();
		}
	}
}
