package org.alrinex.spark.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jivesoftware.Spark;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.spark.preference.Preference;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.wallet.WTabManager;

/**
 * The plugin's page in Spark's Preferences dialog.  The committed values
 * are kept in a properties file named after the namespace, in the Spark
 * user folder, and shown in the one PreferencesUI panel.
 */
public final class VSPreferences implements Preference
{
	/**
	 * The namespace also names the file, vswallet.properties, in the Spark user folder.
	 */
	public static final String M_Namespace = "vswallet";

	private final WalletClient m_Plugin;
	private final PreferencesUI m_UI;
	private final File m_File;
	private final Properties m_Props = new Properties();  // Committed values
	private String m_ErrorMsg = "";

	public VSPreferences(WalletClient plugin)
	{
		m_Plugin = plugin;
		m_UI = new PreferencesUI(plugin);
		m_File = new File(Spark.getSparkUserHome(), M_Namespace + ".properties");
	}

	/**
	 * Reads the stored values and shows them in the panel.  The panel's
	 * setters replace out-of-range values by the defaults, and the values
	 * kept are read back from it.
	 */
	public synchronized void load()
	{
		// With no file yet, every value takes its default.
		if (m_File.exists())
		{
			InputStream in = null;
			try
			{
				in = new FileInputStream(m_File);
				// If reading fails partway, the keys already loaded are kept and the defaults fill
				// in the rest.
				m_Props.load(in);
			}
			catch (IOException ioe)
			{
				Log.error("Unable to read preferences from " + m_File, ioe);
			}
			finally
			{
				close(in);
			}
		}
		// These defaults (50, 60, 20) match the ones in getTokenLotSize, getTimeout and
		// getInactivity.
		m_UI.setTokenLotSize(m_Props.getProperty("tokenLotSize", "50"));
		m_UI.setValueCurrency(getValueCurrency());
		m_UI.setTimeout(m_Props.getProperty("timeout", "60"));
		m_UI.setInactivity(m_Props.getProperty("inactivity", "20"));
		m_UI.setSafeKeysDisp(m_Props.getProperty("safeKeysDisp", "false"));
		m_UI.setPrefPublisher(m_Props.getProperty("prefPublisher", ""));
		m_UI.setAutoHousekeeping(m_Props.getProperty("autoHousekeeping", "true"));
		// Only the three numeric values are read back, so the values kept are the ones the panel
		// settled on; the other keys stay as loaded.
		m_Props.setProperty("tokenLotSize", m_UI.getTokenLotSize());
		m_Props.setProperty("timeout", m_UI.getTimeout());
		m_Props.setProperty("inactivity", m_UI.getInactivity());
	}

	/**
	 * Checks the panel's entries; false (with an error message) if one is out of range.
	 */
	public boolean isDataValid()
	{
		// The first failing check sets the message: lot size 10 to 200, timeout 10 to 120 seconds,
		// inactivity 5 to 60 minutes.
		if (!inRange(m_UI.getTokenLotSize(), 10, 200))
		{
			m_ErrorMsg = "The token lot size must be a number from 10 to 200.";
		}
		else if (!inRange(m_UI.getTimeout(), 10, 120))
		{
			m_ErrorMsg = "The timeout must be a number of seconds from 10 to 120.";
		}
		else if (!inRange(m_UI.getInactivity(), 5, 60))
		{
			m_ErrorMsg = "The inactivity limit must be a number of minutes from 5 to 60.";
		}
		else if (m_UI.getValueCurrency() == null)
		{
			m_ErrorMsg = "Please select a currency.";
		}
		else
		{
			m_ErrorMsg = "";
			return true;
		}
		return false;
	}

	/**
	 * Stores the panel's entries if they are valid, then redraws the
	 * wallet's home pane in the (possibly new) currency.
	 */
	public void commit()
	{
		// The lock covers only validation and saving; the Smack timeout and the home pane redraw
		// run outside it.
		synchronized (this)
		{
			if (!isDataValid())
			{
				Log.error("Preferences not saved: " + m_ErrorMsg);
				return;
			}
			m_Props.setProperty("tokenLotSize", m_UI.getTokenLotSize().trim());
			// The panel shows "CODE - name"; only the code is kept
			final String curr = m_UI.getValueCurrency();
			final int sep = curr.indexOf(" - ");
			// For example, "USD - US Dollar" is kept as "USD"; text without the separator is kept
			// whole, trimmed.
			m_Props.setProperty("valueCurrency", (sep < 0) ? curr.trim() : curr.substring(0, sep));
			m_Props.setProperty("timeout", m_UI.getTimeout().trim());
			m_Props.setProperty("inactivity", m_UI.getInactivity().trim());
			m_Props.setProperty("safeKeysDisp", String.valueOf(m_UI.getSafeKeysDisp()));
			m_Props.setProperty("prefPublisher", m_UI.getPrefPublisher());
			m_Props.setProperty("autoHousekeeping", String.valueOf(m_UI.getAutoHousekeeping()));
			OutputStream out = null;
			try
			{
				out = new FileOutputStream(m_File);
				// If writing fails, the new values still stay in memory until the next load.
				m_Props.store(out, "Wallet client preferences");
			}
			catch (IOException ioe)
			{
				Log.error("Unable to save preferences to " + m_File, ioe);
			}
			finally
			{
				close(out);
			}
		}
		// Smack waits a little longer than the plugin, as set at start-up
		SmackConfiguration.setPacketReplyTimeout(((int) getTimeout() + 2) * 1000);

		// Redraw the home pane, unless a wallet is being created or closed
		final VscState state = m_Plugin.getVscState();
		final WTabManager wtm = m_Plugin.getWalletTabManager();
		if (state != null && state.isLoggedIn() && wtm != null)
		{
			final int cur = wtm.getCurrentState();
			// This assumes the M_NEW_SAFE1 to M_NEW_SAFE4 states are numbered as one range; those
			// states and M_CLOSE_SAFE2 are left undisturbed.
			if ((cur < WTabManager.M_NEW_SAFE1 || cur > WTabManager.M_NEW_SAFE4) && cur != WTabManager.M_CLOSE_SAFE2)
			{
				wtm.queueTransition(new Integer(WTabManager.M_HOME_RETURN));
				// The transition runs on the committing thread.
				wtm.makeTransition();
			}
		}
	}

	public long getTimeout()
	{
		return getInt("timeout", 60);
	}

	public int getInactivity()
	{
		return getInt("inactivity", 20);
	}

	public int getTokenLotSize()
	{
		return getInt("tokenLotSize", 50);
	}

	/**
	 * Returns the bare currency code, such as "USD".
	 */
	public String getValueCurrency()
	{
		return m_Props.getProperty("valueCurrency", "USD");
	}

	public boolean getSafeKeysDisp()
	{
		return Boolean.parseBoolean(m_Props.getProperty("safeKeysDisp", "false"));
	}

	/**
	 * Reads the panel itself, so switching automation off there takes effect at once.
	 */
	public boolean getAutoHousekeeping()
	{
		return m_UI.getAutoHousekeeping();
	}

	public String getTitle()
	{
		return "Wallet Preferences";
	}

	public Icon getIcon()
	{
		return m_Plugin.M_VSIcon.getIcon();
	}

	public String getTooltip()
	{
		return "Preferences for your wallet client";
	}

	public String getListName()
	{
		return "Wallet";
	}

	public String getNamespace()
	{
		return M_Namespace;
	}

	public JComponent getGUI()
	{
		return m_UI;
	}

	public String getErrorMessage()
	{
		return m_ErrorMsg;
	}

	public Object getData()
	{
		// Callers get a copy, so changing it leaves the committed values alone.
		return m_Props.clone();
	}

	public void shutdown()
	{
	}

	private int getInt(String key, int dflt)
	{
		try
		{
			// A missing or unparsable value gives the default; the value is not range checked
			// here.
			return Integer.parseInt(m_Props.getProperty(key, String.valueOf(dflt)).trim());
		}
		catch (NumberFormatException nfe)
		{
			return dflt;
		}
	}

	private static boolean inRange(String text, int min, int max)
	{
		try
		{
			final int val = Integer.parseInt(text.trim());
			return val >= min && val <= max;
		}
		catch (NumberFormatException nfe)
		{
			return false;
		}
	}

	private static void close(java.io.Closeable stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException ioe)
			{
				Log.error("Unable to close preferences file", ioe);
			}
		}
	}
}
