package org.alrinex.spark.ui;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLToken;

/**
 * This class models the token table for the display.  Tokens held
 * but not committed to an operation are available; committed tokens
 * stay in the table until they are spent or uncommitted.
 *
 * Both lists are synchronized, since the tokens are changed from the
 * reply listener threads as well as from the event thread.
 */
@SuppressWarnings("serial")
public final class TokenTableModel extends AbstractTableModel
{
	private final String [] m_ColumnNames = {"Serial Number", "Quantity", "Asset", "Issuer", "Valid"};
	private final Class<?> [] m_ColumnClasses = {String.class, Double.class, String.class, String.class, Boolean.class};

	private final List<XMLToken> m_TokenList;       // The tokens held in the wallet
	private final List<XMLToken> m_CommittedTokens; // Tokens committed to operations in progress
	private volatile PublicKey m_SigKey;            // The publisher key that signs tokens

	/**
	 * This constructor keeps a copy of the given tokens.  The plugin
	 * argument is taken for symmetry with the other models; tokens need
	 * none of its context.
	 *
	 * Arguments:
	 * tokens                      == the tokens to display in the table
	 * plugin                      == the plugin and its context for this model
	 */
	public TokenTableModel(ArrayList<XMLToken> tokens, WalletClient plugin)
	{
		// The given list is copied, so later changes to the caller's list do not reach the table.
		m_TokenList = Collections.synchronizedList(new ArrayList<XMLToken>(tokens));
		m_CommittedTokens = Collections.synchronizedList(new ArrayList<XMLToken>());
	}

	@Override
	public int getRowCount()
	{
		return m_TokenList.size();
	}

	@Override
	public int getColumnCount()
	{
		return m_ColumnNames.length;
	}

	@Override
	public String getColumnName(int col)
	{
		return (col >= 0 && col < m_ColumnNames.length) ? m_ColumnNames[col] : null;
	}

	@Override
	public Class<?> getColumnClass(int col)
	{
		return (col >= 0 && col < m_ColumnClasses.length) ? m_ColumnClasses[col] : String.class;
	}

	/**
	 * Returns the serial number, quantity, asset, issuer, or whether the
	 * signature is valid; null for a row or column out of range.
	 */
	@Override
	public Object getValueAt(int row, int col)
	{
		XMLToken token = null;
		// The lock covers only the lookup; the token's getters and signature check run outside it.
		synchronized (m_TokenList)
		{
			if (row >= 0 && row < m_TokenList.size())
			{
				token = m_TokenList.get(row);
			}
		}
		if (token == null)
		{
			return null;
		}
		switch (col)
		{
		case 0:
			return token.getSerialNumber();
		case 1:
			return new Double(token.getQuantity());
		case 2:
			return token.getAsset();
		case 3:
			return token.getIssuer();
		case 4:
			// Until a key is set every token shows as invalid; setSigKey fires a change so the
			// column is redrawn.
			return Boolean.valueOf(m_SigKey != null && token.validateSig(m_SigKey));
		default:
			Log.error("Impossible token column number, " + col);
			return null;
		}
	}

	/**
	 * Returns the number of uncommitted tokens of the given issuer
	 * (of any issuer if the issuer is null or empty).
	 */
	public int getAvailableCount(String issuer)
	{
		// Integer.MAX_VALUE serves as no limit on the count.
		return findAvailable(Integer.MAX_VALUE, issuer).size();
	}

	/**
	 * Returns exactly count uncommitted tokens of the given issuer, or
	 * null if there are fewer.  The tokens are not committed: the
	 * caller commits them once they are used.
	 */
	public ArrayList<XMLToken> getAvailableTokens(int count, String issuer)
	{
		final ArrayList<XMLToken> found = findAvailable(count, issuer);
		// A count of zero or less gives an empty list, not null.
		return (found.size() < count) ? null : found;
	}

	private ArrayList<XMLToken> findAvailable(int count, String issuer)
	{
		final ArrayList<XMLToken> found = new ArrayList<XMLToken>();
		// The committed copy is taken before m_TokenList is locked, so this method never holds
		// both list locks at once.
		final List<XMLToken> committed = getCommittedTokens();
		synchronized (m_TokenList)
		{
			for (XMLToken token : m_TokenList)
			{
				if (found.size() >= count)
				{
					break;
				}
				if ((issuer == null || issuer.isEmpty() || issuer.equals(token.getIssuer()))
					&& !committed.contains(token))
				{
					found.add(token);
				}
			}
		}
		return found;
	}

	/**
	 * Adds the given tokens to the committed list (null or empty is ignored).
	 */
	public void commitTokens(ArrayList<XMLToken> tokens)
	{
		if (tokens == null)
		{
			return;
		}
		// Holding the lock across the check and the add keeps two threads from committing the same
		// token twice.
		synchronized (m_CommittedTokens)
		{
			for (XMLToken token : tokens)
			{
				if (!m_CommittedTokens.contains(token))
				{
					m_CommittedTokens.add(token);
				}
			}
		}
	}

	/**
	 * Returns the given tokens from the committed list to the available ones.
	 */
	public void uncommitTokens(ArrayList<XMLToken> tokens)
	{
		if (tokens != null && !tokens.isEmpty())
		{
			// removeAll on the synchronized list runs under its lock, so no other thread sees a
			// partial removal.
			m_CommittedTokens.removeAll(tokens);
		}
	}

	/**
	 * Removes the given tokens from the table and the committed list;
	 * null spends every committed token.
	 */
	public void spendTokens(ArrayList<XMLToken> tokens)
	{
		// With null, a copy of the committed list is spent, so removeAll never works on the list
		// it is reading.
		final List<XMLToken> spent = (tokens == null) ? getCommittedTokens() : tokens;
		if (spent.isEmpty())
		{
			return;
		}
		// Spent tokens leave the committed list first, then the table; only the table change fires
		// an event.
		m_CommittedTokens.removeAll(spent);
		m_TokenList.removeAll(spent);
		fireChanged();
	}

	/**
	 * Returns a copy of the committed tokens.
	 */
	public ArrayList<XMLToken> getCommittedTokens()
	{
		synchronized (m_CommittedTokens)
		{
			return new ArrayList<XMLToken>(m_CommittedTokens);
		}
	}

	/**
	 * Replaces the held tokens with those read from the wallet folder;
	 * the committed list is kept.
	 */
	public void mergeTokens(ArrayList<XMLToken> tokens)
	{
		synchronized (m_TokenList)
		{
			// Clearing and refilling under one lock means readers never see a half-filled list;
			// committed tokens missing from the new list stay committed.
			m_TokenList.clear();
			if (tokens != null)
			{
				m_TokenList.addAll(tokens);
			}
		}
		fireChanged();
	}

	/**
	 * Returns a copy of every held token, committed or not.
	 */
	public List<XMLToken> getAllTokens()
	{
		synchronized (m_TokenList)
		{
			return new ArrayList<XMLToken>(m_TokenList);
		}
	}

	public void setSigKey(PublicKey key)
	{
		m_SigKey = key;
		fireChanged();
	}

	/* Table events go out on the event thread, whichever thread changed the tokens */
	private void fireChanged()
	{
		// On the event thread the event fires at once; from any other thread it is queued there.
		if (SwingUtilities.isEventDispatchThread())
		{
			fireTableDataChanged();
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					fireTableDataChanged();
				}
			});
		}
	}
}
