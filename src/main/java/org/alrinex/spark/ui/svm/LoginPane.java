package org.alrinex.spark.ui.svm;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.alrinex.spark.WalletClient;

/**
 * This class is implementing the first pane of the Marketplaces tab. It lists
 * the SVM Ids that the server advertises; the list is usable only while the
 * wallet is logged in.
 */
@SuppressWarnings("serial")
public final class LoginPane extends JPanel
{
  // Member variables
  private MTabManager m_TabManager;
  private WalletClient m_Plugin;
  private JComboBox<String> m_SVMselector;

  /**
   * Class constructor
   * @param client Caller plugin client instance
   * @param mgr Tab manager instance
   */
  public LoginPane(WalletClient client, MTabManager mgr)
  {
    super();
    m_Plugin = client;
    m_TabManager = mgr;
    m_SVMselector = new JComboBox<String>();
    m_SVMselector.setFocusable(false);

    setLayout(new GridLayout());
    setBorder(BorderFactory.createTitledBorder("AlriNex Marketplaces"));
  }

  /**
   * Prepare the components of the pane for display in GUI.
   */
  public void prepDisplay()
  {
    // Clean out old stuff and rebuild
    removeAll();

    // Set up the selector according to whether the wallet is logged in
    if (m_Plugin.getVscState().isLoggedIn() == true)
    {
      // The enabled state is reset on every display, since login can change between calls.
      m_SVMselector.setEnabled(true);
      m_SVMselector.setToolTipText("The AlriNex Markets on this server");
    }
    else
    {
      m_SVMselector.setEnabled(false);
      m_SVMselector.setToolTipText("You must log into your wallet first");
    }

    JPanel listPane = new JPanel(new GridBagLayout());
    listPane.setBorder(null);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.CENTER;
    // With no list recorded yet, or an empty one, a label replaces the selector.
    if (m_SVMselector.getItemCount() == 0)
    {
      listPane.add(new JLabel("No AlriNex Market found on this server"), gbc);
    }
    else
    {
      listPane.add(m_SVMselector, gbc);
    }

    JScrollPane scrollPane = new JScrollPane(listPane);
    scrollPane.setBorder(null);
    add(scrollPane);
    // The pane was emptied and refilled, so its layout must be redone.
    revalidate();
  }

  /**
   * Record the list of all SVM Ids and transition in the GUI.
   * @param svmList List of SVM Ids found on the server
   */
  public void recordSVMList(final List<String> svmList)
  {
    // A null list keeps the previously recorded model.
    if (svmList != null)
    {
      m_SVMselector.setModel(
          new DefaultComboBoxModel<String>(new Vector<String>(svmList)));
    }

    // Show the list now; it stays disabled until the wallet is logged in
    m_TabManager.queueTransition(new Integer(MTabManager.M_LOGIN));
    // The state is queued on the calling thread before this runs, so the poll on the event thread
    // finds it; each call queues one state and schedules one transition, keeping them paired.
    Runnable goList = new Runnable()
    {
      public void run()
      {
        m_TabManager.makeTransition();
      }
    };
    SwingUtilities.invokeLater(goList);
  }
}
