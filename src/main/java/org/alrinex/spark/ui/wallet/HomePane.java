package org.alrinex.spark.ui.wallet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.OFSMessage;
import org.alrinex.spark.SpentTokenCache;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.XMLToken;
import org.alrinex.spark.XMLVoucher;
import org.alrinex.spark.ui.ExpColRenderer;
import org.alrinex.spark.ui.TokenRenderer;
import org.alrinex.spark.ui.TokenTableModel;
import org.alrinex.spark.ui.VoucherRenderer;
import org.alrinex.spark.ui.VoucherSelector;
import org.alrinex.spark.ui.VoucherTableModel;

/**
 * This is the main Wallet pane. It holds the work bar, the currently
 * displayed WorkPane and the status bar inside a scrollable panel, and
 * owns the voucher and token tables and their models.
 */
@SuppressWarnings("serial")

public final class HomePane extends JPanel {

  public final Font 	       M_HeaderFont;
  public final Font 	       M_TableFont;
  public final Font 	       M_LabelFont;
  public final Font 	       M_DataFont;
  public final Font 	       M_DataItalFont;
  public final Font 	       M_TitleFont;
  public final Font 	       M_DetailFont;
  public final Color 	       M_TitleBackgroundColor;

  protected final String[]     M_VoucherTooltips = {
    "Click here to select this voucher",
    "The quantity of backing asset represented by the voucher",
    "The equivalent value in your chosen currency",
    "The expiration date of the voucher"
  };

  protected final String[]     M_TokenTooltips = {
    "The unique serial number of your token",
    "The quantity of backing asset represented by the token",
    "The type of backing asset",
    "The Issuer where the backing assets are stored",
    "Whether the token bears a valid signature from the publisher"
  };
  private WalletClient	       m_Plugin;
  private WTabManager	       m_TabManager;
  private String        	       m_TitlebarText;
  private VoucherTableModel    m_VoucherModel;
  private JTable        	       m_VoucherTable;
  private TokenTableModel      m_TokenModel;
  private JTable        	       m_TokenTable;
  private JPanel               m_WorkPane;
  private JPanel               m_WorkBar;
  private JPanel               m_HomePane;
  private JScrollPane          m_ScrollPane;
  private Hashtable<String,String> m_IncomingVouchers; // Filename to base64-encrypted-voucher-XML
  private JPanel               m_StatusBar;

  /**
   * Build the pane, its tables and its work/status bars.
   *
   * @param plugin   the Spark instance of this plugin
   * @param mgr      the manager that in turn holds this Pane (our parent)
   */
  public HomePane(WalletClient plugin, WTabManager mgr) {

    m_Plugin = plugin;
    m_TabManager = mgr;

    // A single GridLayout cell makes the scroll pane fill this panel.
    setLayout(new GridLayout());  // size is meaningless, derives from parent
    // The models must exist before the mkNew*Table calls, which pass them to the JTables and
    // renderers.
    m_VoucherModel = new VoucherTableModel(new Hashtable<XMLVoucher,String>(),
	m_Plugin.getLoginSecrets().getVPKey(), m_Plugin);
    m_VoucherTable = mkNewVoucherTable();
    m_TokenModel = new TokenTableModel(new ArrayList<XMLToken>(), m_Plugin);
    m_TokenTable = mkNewTokenTable();
    M_HeaderFont = new Font("SansSerif", Font.BOLD, 14);
    M_TableFont = new Font("SansSerif", Font.PLAIN, 13);
    M_LabelFont = new Font("SansSerif", Font.BOLD, 13);
    M_DataFont = new Font("SansSerif", Font.PLAIN, 12);
    M_DataItalFont = new Font("SansSerif", Font.ITALIC, 12);
    M_TitleFont = new Font("SansSerif", Font.PLAIN, 16);
    M_DetailFont = new Font("SansSerif", Font.PLAIN, 10);
    M_TitleBackgroundColor = new Color(10079487);
    // set preferred dims of my table
    UIManager.put("vouchTableDim", new Dimension(450, 240));
    // This is the shared manager, so these delays apply to every tooltip in the application: 200
    // ms to show, 60 s before hiding, 1 s to reshow.
    ToolTipManager ttm = ToolTipManager.sharedInstance();
    ttm.setInitialDelay(200);  // PENDING -- parameterize!
    ttm.setDismissDelay(60000);
    ttm.setReshowDelay(1000);

    // Create the workBar inititally hidden, so it can be shown or hidden later
    m_WorkBar = new JPanel();
    m_WorkBar.setLayout(new BoxLayout(m_WorkBar, BoxLayout.X_AXIS));
    m_WorkBar.setBorder(null);
    // Hidden until a caller fetches it through getMenuBar() and shows it.
    m_WorkBar.setVisible(false);
    m_WorkBar.setPreferredSize(new Dimension(485, 25)); // PENDING temp height

    // Create the mainPane -- all supplementary windows will live here, including
    // the home screen.
    m_WorkPane = new JPanel();
    // One grid cell, so the single WorkPane fills the work area.
    m_WorkPane.setLayout(new GridLayout());
    m_StatusBar = new JPanel();
    m_StatusBar.setLayout(new BoxLayout(m_StatusBar, BoxLayout.X_AXIS));
    m_StatusBar.setPreferredSize(new Dimension(485, 20));
    m_StatusBar.setVisible(true);
    m_StatusBar.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY.darker(), 1));
    m_StatusBar.setBackground(Color.LIGHT_GRAY); // hack

    buildHomePane();

    // Attach our JPanel viewport
    m_ScrollPane = new JScrollPane(m_HomePane);
    m_ScrollPane.setBorder(null);
    add(m_ScrollPane);

  }  // end constructor

  private void buildHomePane() {

    // Use gridbag and prepare the constraints for use with the variously-
    // sized WorkPanes.
    GridBagLayout gbl = new GridBagLayout();
    m_HomePane = new JPanel(gbl);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.weighty = 1;
    // REMAINDER puts each component on its own row, so the parts stack vertically between the two
    // glue fillers.
    gbc.gridwidth = gbc.REMAINDER;
    gbc.gridheight = 5;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.NONE;

    // Start assembling the panel.
    m_HomePane.add(Box.createVerticalGlue(), gbc);
    m_HomePane.add(m_WorkBar, gbc);
    m_HomePane.add(m_WorkPane, gbc);
    m_HomePane.add(m_StatusBar, gbc);
    m_HomePane.add(Box.createVerticalGlue(), gbc);
    m_HomePane.setBorder(null);

  }

  /**
   * Make a new Voucher JTable, with the equivalent-value header set to the
   * user's preferred currency.
   */
  private JTable mkNewVoucherTable() {

    String prefCurrency = m_Plugin.getUserPreferences().getValueCurrency();
    // Set before the JTable is built, so the created columns pick up the currency header.
    m_VoucherModel.setEquivHeader(prefCurrency);
    JTable newTab =new JTable(m_VoucherModel) {

      protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {
          public String getToolTipText(MouseEvent e) {
            String tip = null;
            Point ppp = e.getPoint();
            int index = columnModel.getColumnIndexAtX(ppp.x);
            int realIndex =
              columnModel.getColumn(index).getModelIndex();
            // The view index is mapped to the model index, so tooltips follow the column after the
            // user drags columns around. The array is indexed in model column order.
            return M_VoucherTooltips[realIndex];
          }
        };
      }

      // Column 0 can only be edited while the model is in a select mode other than 0. Its editor
      // is the VoucherSelector set in configTableColumns.
      public boolean isCellEditable(int row, int col) {
        // only the selection column is editable, and only in a selection mode
        if (col == 0 &&
          m_VoucherModel.getSelectMode() != 0) {
          return true;
        }
        else {
          return false;
        }
      }  // end VoucherTable.isCellEditable

    };  // end jTable instantiation

    // Set up the renderers. Note that all the renderers are the same
    // VoucherRenderer!
    newTab.setCellSelectionEnabled(false);
    newTab.setPreferredScrollableViewportSize
       (UIManager.getDimension("vouchTableDim"));
    newTab.setFillsViewportHeight(true);
    VoucherRenderer vr = new VoucherRenderer(m_VoucherModel, m_Plugin);
    // One renderer instance serves every column class, so it must handle each of these value
    // types.
    newTab.setDefaultRenderer(JCheckBox.class, vr);
    newTab.setDefaultRenderer(JRadioButton.class, vr);
    newTab.setDefaultRenderer(Float.class, vr);
    newTab.setDefaultRenderer(Double.class, vr);
    newTab.setDefaultRenderer(Date.class, vr);
    // Column settings must be set again after every model change: with autoCreateColumnsFromModel
    // on, a structure change rebuilds the TableColumns from the model and drops these widths,
    // header renderers and the column 0 editor. That is why addVoucher, spendVouchers,
    // rebuildVoucherList and processValidateReply all call configTableColumns again.
    configTableColumns(newTab);
    newTab.setAutoCreateRowSorter(true);
    newTab.setAutoCreateColumnsFromModel(true);
    newTab.setRowHeight(20);
    newTab.setIntercellSpacing(new Dimension(2,2));
    newTab.setShowGrid(true);
    newTab.setGridColor(UIManager.getColor("TableHeader.background"));
    m_VoucherModel.addTableModelListener(newTab);

    return newTab;

  }

  /**
   * Create the token display table.
   */
  private JTable mkNewTokenTable() {

    JTable newTab = new JTable(m_TokenModel) {

      protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {
          public String getToolTipText(MouseEvent e) {
            String tip = null;
            Point ppp = e.getPoint();
            int index = columnModel.getColumnIndexAtX(ppp.x);
            int realIndex = 0;
            // getColumnIndexAtX returns -1 past the last column, and getColumn(-1) throws. That
            // case gives no tooltip.
            try {
              realIndex = columnModel.getColumn(index).getModelIndex();
            } catch (ArrayIndexOutOfBoundsException aioobe) {
              return null;
            }
            return M_TokenTooltips[realIndex];
          }
        };
      }

    };
    newTab.setRowSelectionAllowed(true);
    newTab.setColumnSelectionAllowed(false);
    // Only a contiguous range of rows can be selected.
    newTab.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    newTab.setSelectionBackground(Color.LIGHT_GRAY);
    newTab.setSelectionForeground(Color.RED);
    newTab.setDefaultRenderer(Boolean.class, new TokenRenderer(false));
    newTab.setDefaultRenderer(Double.class, new TokenRenderer(true));
    newTab.setFillsViewportHeight(true);
    newTab.setAutoCreateRowSorter(true);
    newTab.setAutoCreateColumnsFromModel(true);
    // Columns keep their widths, and the table scrolls sideways rather than squeezing them.
    newTab.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    newTab.setShowGrid(true);
    newTab.setIntercellSpacing(new Dimension(2,2));
    m_TokenModel.addTableModelListener(newTab);

    return newTab;

  }

  /**
   * Configure the column widths, headers, and cell renderers/editors. Note
   * that column 0, the selection box, uses the VoucherSelector class as its
   * cell editor. 
   *
   * @param tab   the voucherTable
   */
  public void configTableColumns(JTable tab) {

    ExpColRenderer ecr = new ExpColRenderer();
    TableColumnModel tcm = tab.getColumnModel();
    // Needs at least four columns; getColumn(3) throws otherwise. By the tooltip order these are 3
    // expiration, 2 equivalent value, 1 quantity and 0 the selection box, which is capped at 30
    // pixels.
    TableColumn tc = tcm.getColumn(3);
    tc.setMinWidth(135);
    tc.setHeaderRenderer(ecr);
    tc = tcm.getColumn(2);
    tc.setMinWidth(100);
    tc.setHeaderRenderer(ecr);
    tc = tcm.getColumn(1);
    tc.setMinWidth(80);
    tc.setHeaderRenderer(ecr);
    tc = tcm.getColumn(0);
    tc.setMaxWidth(30);
    tc.setHeaderRenderer(ecr);
    VoucherSelector vs = new VoucherSelector(m_Plugin, m_VoucherModel);
    tc.setCellEditor(vs);

  }

  /**
   * Update the titlebar text with the current wallet ID.
   */
  public void updateTitleText() {

    m_TitlebarText = "Wallet ID: " + 
      m_Plugin.getLoginSecrets().getVSnumber() + " ";
    setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
    // Needed so the new titled border is laid out and drawn.
    revalidate();  // Redraw the titlebar boundary

  }

  /**
   * Return the currently active WorkPane, if any.
   *
   * @return a reference to the contained JPanel's first component 
   */
  public WorkPane getWorkPane() {
    if (m_WorkPane == null)
      return null;
    Component comp = null;
    try {
      comp = m_WorkPane.getComponent(0);
    } catch (ArrayIndexOutOfBoundsException aioobe) {
      Log.error("Missing WorkPane subclass in enclosing JPanel!", aioobe);
    }
    // The cast holds because only setWorkPane adds to m_WorkPane, and it adds only WorkPanes. Null
    // is returned when none has been set yet.
    return (WorkPane)comp;
  }

  public TokenTableModel getTokenModel() { return m_TokenModel; }
  public VoucherTableModel getVoucherModel() { return m_VoucherModel; }
  public JTable getVoucherTable() { return m_VoucherTable; }
  public JTable getTokenTable() { return m_TokenTable; }
  public JPanel getMenuBar() { return m_WorkBar; }
  public JPanel getStatusBar() { return m_StatusBar; }

  /**
   * Replace the displayed WorkPane with <param>workPane</param>, if it is
   * not null, and refresh the scrollable view.
   */
  public void setWorkPane(WorkPane workPane) {

    if (workPane != null) {
      // removeAll keeps exactly one child, which getWorkPane reads at index 0. A null argument
      // only refreshes the view.
      workPane.prepDisplay();
      m_WorkPane.removeAll();
      m_WorkPane.add(workPane);
    }

    m_HomePane.revalidate();
    // Setting the viewport view again makes the scroll pane re-measure the new content.
    m_ScrollPane.setViewportView(m_HomePane);

  }

  /**
   * Add a recently-received voucher to the current list and refresh the
   * display. Null, uninitialized or file-less vouchers are ignored.
   *
   * @param voucher    the newly-received voucher
   * @param file       the filename the voucher is stored under
   */
  public void addVoucher(XMLVoucher voucher, String file) {

    // Filenames are the model's keys for reuse in rebuildVoucherList, so a voucher without one is
    // dropped.
    if (voucher == null || !voucher.isInit() || file == null || file.isEmpty()) {
      return;
    }

    m_VoucherModel.addVoucher(voucher, file);
    configTableColumns(m_VoucherTable); // in case we have a new format

  }

  /**
   * Remove the <param>vouchList</param> from the current list. A null or
   * empty list is ignored.
   *
   * @param vouchList     the vouchers we've just uploaded to the SDS
   */
  public void spendVouchers(ArrayList<XMLVoucher> vouchList) {

    if (vouchList == null || vouchList.isEmpty()) {
      return;
    }

    m_VoucherModel.removeVouchers(vouchList);
    configTableColumns(m_VoucherTable);

  }

  /**
   * Record the vouchers read from the folder, still encrypted, for a later
   * rebuildVoucherList().
   *
   * @param vouchers     the filenames mapped to their encrypted vouchers
   */
  public void recordVouchers(Hashtable<String,String> vouchers) {

    // The caller's table itself is kept, not a copy, so the clear() at the end of
    // rebuildVoucherList() also empties the caller's table.
    m_IncomingVouchers = vouchers;
    // Restore the cursor
    setCursor(null);

  }

  /**
   * Merge the tokens into the token model, commit those found in the
   * SpentTokenCache, and change the cursor back from a waiting cursor.
   * Tokens in the cache that are no longer in the folder are removed
   * from the cache.
   */
  public void recordTokens(ArrayList<XMLToken> tokens, int trueCnt) {

    m_TokenModel.mergeTokens(tokens);
    SpentTokenCache stc = m_Plugin.getTokenCache();
    String vsNo = m_Plugin.getLoginSecrets().getVSnumber();
    ArrayList<XMLToken> tbPurged = stc.getSpentTokens(vsNo);
    // Spent tokens from the cache are committed only after the merge, so tokens still in the
    // folder show as committed. tbPurged is reused below, so it must be fetched before the
    // removeAll.
    m_TokenModel.commitTokens(tbPurged);
    // trueCnt is the number of token entries found. For example, trueCnt 7 with 5 parsed tokens
    // warns about 2.
    if (trueCnt > tokens.size()) {
      Log.error((trueCnt - tokens.size()) + " tokens in wallet did not parse");
      String err = "warning: " + (trueCnt - tokens.size())
        + " tokens in wallet would not parse";
      m_TabManager.showError(err);
    }
    setCursor(null);

    // Stop if no tokens were loaded from the folder.
    if (tokens.isEmpty()) {
      return;
    }

    // Remove any tokens that we no longer hold in the folder.
    tbPurged.removeAll(tokens);
    if (stc.removeTokens(tbPurged)) {
      Log.debug("Removed " + tbPurged.size()
        + " tokens from SpentTokenCache which are no longer in folder");
    }

  }

  /**
   * Rebuild the voucher list from the recorded incoming vouchers. Each
   * one is decrypted with the wallet's private key and parsed into an
   * XMLVoucher, unless its filename is already in the voucher model, in
   * which case the existing voucher is reused. The results are merged
   * into the model and the incoming vouchers are cleared. A progress bar
   * is shown in the status bar meanwhile.
   */
  public void rebuildVoucherList() {

    // Returns before the wait cursor or the disabled menu are set, so nothing needs restoring.
    if (m_IncomingVouchers == null || m_IncomingVouchers.isEmpty()) {
      return;
    }

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    MenuPane mp = m_TabManager.getMenuPane();
    mp.disableMenu(); // gets re-enabled just before exit
    VsSecrets secrets = m_Plugin.getLoginSecrets();
    Hashtable<XMLVoucher,String> existingVouchers = m_VoucherModel.getVoucherList();
    Hashtable<XMLVoucher,String> newVouchers = new Hashtable<XMLVoucher,String>();

    // Initialize and activate the progress bar.
    JProgressBar jpb = new JProgressBar();
    jpb.setMinimum(0);
    jpb.setMaximum(m_IncomingVouchers.size());
    jpb.setString("Decoding " + m_IncomingVouchers.size() + " vouchers in wallet, please wait");
    jpb.setStringPainted(true);
    jpb.setBackground(Color.LIGHT_GRAY); // hack
    jpb.setFont(M_DataFont);
    jpb.setOpaque(true);
    // The status bar's normal contents are removed here and restored by setDefaultStatusBar() once
    // the loop ends.
    m_StatusBar.removeAll();  // slight hack...
    m_StatusBar.add(jpb);
    m_StatusBar.revalidate();
    m_StatusBar.repaint();

    int vCnt = 0;
    for (String vouchFile : m_IncomingVouchers.keySet()) {

      // Move the progress bar.
      jpb.setValue(vCnt + 1);
      // Bypass most of the processing if possible
      if (existingVouchers.containsValue(vouchFile)) {
        vCnt++;
        for (XMLVoucher keyVouch : existingVouchers.keySet()) {
          if (existingVouchers.get(keyVouch).equals(vouchFile)) {
            newVouchers.put(keyVouch, vouchFile);
            break;  // we should only have one match, so skip the rest of iteration
          }
        }
        continue;   // loop force
      }
      String encVoucher = m_IncomingVouchers.get(vouchFile);
      String decVoucher = 
	EncodingUtils.getStrFromBase64PubkeyEnc(encVoucher, secrets.getPrivKey());
      // A failed decrypt or parse leaves vCnt unchanged, so the entry is counted in diff after the
      // loop.
      if (decVoucher == null || decVoucher.isEmpty()) {
        Log.error("Voucher index " + vCnt + " would not decode with the wallet's private key!");
        continue;  // loop force to next in list
      }

      XMLVoucher vouch = null;
      try {
        vouch = XMLVoucher.getVoucherRep(decVoucher);
        vCnt++;
        newVouchers.put(vouch, vouchFile);
      } catch (DocumentException de) {
        Log.error("Voucher index " + vCnt + " would not parse! XML was: " + decVoucher);
        continue;  // loop force to next in list
      }

    }  // end XMLVoucher rebuild
    m_StatusBar.remove(jpb);
    m_Plugin.setDefaultStatusBar();  // just a tad hack...
    mp.enableMenu();

    // Note that the changes to the MenuPane, McStatusPane are done
    // prior to set cursor normal, this may be a mistake
    setCursor(null);
    // Simply merge the new hashtable into the one maintained in the model
    m_VoucherModel.mergeVouchers(newVouchers);
    configTableColumns(m_VoucherTable);

    // Be very conspicuous about vouchers that don't decode
    int diff = m_IncomingVouchers.size() - vCnt;
    if (diff > 0) {
      Log.error(diff + " vouchers in wallet did not decrypt, or parse");
      String err = "warning: " + diff
        + " vouchers in wallet would not decrypt or would not parse";
      m_TabManager.showError(err);
    }

    // Relieve the Garbage Collector from a referencing label
    m_IncomingVouchers.clear();

  }

  /**
   * Process a Validate/Split/Merge reply message from the publisher.
   *
   * On an error reply, the committed vouchers and tokens are uncommitted.
   * Otherwise the committed vouchers are removed and the committed tokens
   * spent, and the base64-encrypted validation block is decrypted into an
   * XML block containing a new voucher list, whose vouchers are added to
   * the voucher model.
   *
   * @param valRep    the validate reply message from publisher
   */
  public void processValidateReply(OFSMessage valRep) {

    if (valRep == null 
      || !valRep.getOpcode().equalsIgnoreCase("REP_validation")) {
      Log.error("processValidateReply, bad input message");
      return;
    }

    // Note that whether success or failure, we should zap the 
    // already-committed items in the token and voucher tables.
    ArrayList<XMLVoucher> vList = m_VoucherModel.getCommittedVouchers();
    // An error reply rolls the commit back so the items can be chosen again. A success removes
    // them instead.
    if (valRep.getType() == IQ.Type.ERROR) {
      m_VoucherModel.uncommitVouchers(vList);
      ArrayList<XMLToken> tList = m_TokenModel.getCommittedTokens();
      m_TokenModel.uncommitTokens(tList);
      m_TokenTable.clearSelection();
    } else {

      // Note that this would have been set on the upload
      // side. We just touch it up here at refresh.
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      m_VoucherModel.removeVouchers(vList);
      configTableColumns(m_VoucherTable);
      m_TokenModel.spendTokens(null);
      m_TokenTable.clearSelection();
      // Build the Validation XML bloc -- should be one per. The other
      // returned fields are unused.
      VsSecrets secrets = m_Plugin.getLoginSecrets();
      // We need some common variables for a boilerplate exception, because the exceptions
      // all need to be treated the same and the messages will be replicated quite a lot.
      String err = "error processing validate/split/merge reply";
      String remedy = "log in again to update voucher/token lists";
      String decVal = EncodingUtils.getStrFromBase64PubkeyEnc
        (valRep.getValidation(), secrets.getPrivKey());
      if (decVal == null || decVal.isEmpty()) {
        Log.error("Unable to decrypt voucher validate/split/merge reply");
        m_TabManager.showError(err, "could not decrypt validation block", remedy);
        return;
      }
      Element valElt = EncodingUtils.buildElement(decVal);
      if (valElt == null) {
        Log.error("Unparseable <validation/>");
        m_TabManager.showError(err, "validation block did not parse", remedy);
        return;
      }

      // Loop through <voucherList/>
      Element vListElt = valElt.element("voucherList");
      if (vListElt == null) {
        Log.error("Missing <validation/> voucherList");
        m_TabManager.showError(err, "new voucher list missing", remedy);
        return;
      }

      // Recover a list of new returned vouchers
      Iterator vIt = vListElt.elementIterator();
      boolean ok = true;
      while (vIt.hasNext()) {
        XMLVoucher vouch = null; // must nullify on reuse!
        Element vElt = (Element)vIt.next();
        // Lower-cased, so "Voucher" or "VOUCHER" is accepted too.
        String eltName = vElt.getName().toLowerCase();
        if (!eltName.equals("voucher")) {
          ok = false;
          Log.error("Illegal element in <voucherList/> section, "
            + eltName);
        } else {
          String fname = vElt.attributeValue("filename");
          if (fname == null || fname.isEmpty()) {
            Log.error("Empty filename attribute in <voucherList>");
            ok = false;
          } else {
            try {
              vouch = XMLVoucher.getVoucherRep(vElt);
            } catch (DocumentException de) {
              Log.error("Voucher parse error", de);
              ok = false;
              // A bad voucher is skipped and the rest are still added. ok collects failures so the
              // user gets one error after the loop.
              continue;
            }
            // addVoucher ignores an uninitialised voucher without a word, and it reapplies the
            // column settings for each voucher.
            addVoucher(vouch, fname);
          }  // end else for good element
        }  // end else for good elementName
      }   // end vElt loop

      setCursor(null);
      if (!ok) {
        m_TabManager.showError(err, "parse error on one or more vouchers", remedy);
      }
      // Shown on its own, whether or not the parse error above was reported.
      if (valRep.syncPending()) {
        String title = "warning: synchronization pending";
        String msg = "the voucher validate/split/merge succeeded, but the publisher\n"
          + "has queued one or more operations due to a connectivity loss at the SDS.";
        String remedy2 = "wait a few minutes before performing further operations";
        m_TabManager.showError(title, msg, remedy2);
      }
    }  // end valRep OK

  }  // end processValidateReply

}  // end class
