package org.alrinex.spark;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.alrinex.spark.ui.PreferencesUI;
import org.alrinex.spark.ui.VSPreferences;
import org.alrinex.spark.ui.wallet.WTabManager;
import org.alrinex.stubs.server.WalletServer;
import org.jivesoftware.Spark;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.spark.SparkManager;

/**
 * The server stand-in on free ports with a fresh data folder, and the plugin as the host stand-in loads
 * it, logged in to the gateway as USER; one of each per test JVM (SparkManager is static). Tests drive
 * the panes' own fields and buttons and read what the user sees; dialog() reads and closes a dialog.
 */
public final class PluginHarness
{
    public static final String USER = "alice";
    public static final List<String> USERS = Arrays.asList(USER + ":secret1");
    private static PluginHarness s_Harness;

    public final WalletServer m_Server;
    public final WalletClient m_Plugin;
    /** { wallet ID, PIN, long-phrase, passphrase } of the wallet loggedIn() uses */
    private String[] m_Wallet;

    public static synchronized PluginHarness get() throws Exception
    {
        if (s_Harness == null)
            s_Harness = new PluginHarness();
        return s_Harness;
    }

    private PluginHarness() throws Exception
    {
        File dir = Files.createTempDirectory("harness").toFile();
        int port = freePorts();
        m_Server = new WalletServer("wallet.test", port, new File(dir, "data"));
        m_Server.start(USERS);
        Field home = Spark.class.getDeclaredField("s_UserHome");
        home.setAccessible(true);
        home.set(null, new File(dir, "home"));
        // as the host's main does; the gateway is reached as 127.0.0.1 (see Publisher)
        XMPPConnection conn = Spark.login("127.0.0.1", port, "wallet.test", USER, "secret1");
        SparkManager.setConnection(conn);
        SparkManager.getSessionManager().discover(conn);
        Object[] plugin = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try
            {
                plugin[0] = Spark.loadPlugin();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
            SparkManager.getMainWindow().setVisible(true);
        });
        m_Plugin = (WalletClient) plugin[0];
    }

    /** A base port with the next three free too. */
    private static int freePorts() throws Exception
    {
        for (int tries = 0; ; tries++)
        {
            ServerSocket ss = new ServerSocket(0);
            int port = ss.getLocalPort();
            ss.close();
            try
            {
                for (int i = 1; i < 4; i++)
                    new ServerSocket(port + i).close();
                return port;
            }
            catch (Exception e)
            {
                if (tries > 20)
                    throw e;
            }
        }
    }

    public WTabManager wallet()
    {
        return m_Plugin.getWalletTabManager();
    }

    /** Sets the preferred token lot, as the preferences panel does. */
    public static void lotSize(String tokens) throws Exception
    {
        VSPreferences prefs = get().m_Plugin.getUserPreferences();
        SwingUtilities.invokeAndWait(() -> ((PreferencesUI) prefs.getGUI()).setTokenLotSize(tokens));
        prefs.commit();
    }

    /** Sets the reply timeout in seconds, as the preferences panel does. */
    public static void timeout(String seconds) throws Exception
    {
        VSPreferences prefs = get().m_Plugin.getUserPreferences();
        SwingUtilities.invokeAndWait(() -> ((PreferencesUI) prefs.getGUI()).setTimeout(seconds));
        prefs.commit();
    }

    /** Waits up to 30 s for the condition, checked on the event thread. */
    public static void until(String what, Callable<Boolean> cond) throws Exception
    {
        until(what, cond, 30);
    }

    public static void until(String what, Callable<Boolean> cond, int seconds) throws Exception
    {
        boolean[] ok = new boolean[1];
        for (int i = 0; i < seconds * 10; i++)
        {
            SwingUtilities.invokeAndWait(() -> {
                try
                {
                    ok[0] = cond.call();
                }
                catch (Exception e)
                {
                    ok[0] = false;
                }
            });
            if (ok[0])
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the component shows the text. */
    public static void untilShows(Container c, String text) throws Exception
    {
        until("\"" + text + "\"", () -> text(c).contains(text));
    }

    /** The components of a type in c, c included, depth first. */
    public static <T> List<T> all(Component c, Class<T> type)
    {
        List<T> out = new ArrayList<T>();
        if (type.isInstance(c))
            out.add(type.cast(c));
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                out.addAll(all(child, type));
        return out;
    }

    /** What the user sees in a component: its labels, texts (not passwords), buttons and titled borders. */
    public static String text(Component c)
    {
        StringBuilder sb = new StringBuilder();
        for (Component v : all(c, Component.class))
        {
            if (!v.isShowing() && v != c)
                continue;
            if (v instanceof JComponent && ((JComponent) v).getBorder() instanceof TitledBorder)
                sb.append(((TitledBorder) ((JComponent) v).getBorder()).getTitle()).append('\n');
            if (v instanceof JLabel)
                sb.append(((JLabel) v).getText()).append('\n');
            else if (v instanceof JTextComponent && !(v instanceof JPasswordField))
                sb.append(((JTextComponent) v).getText()).append('\n');
            else if (v instanceof AbstractButton && !(v instanceof JMenu))
                sb.append(((AbstractButton) v).getText()).append('\n');
        }
        return sb.toString();
    }

    /** Presses the showing, enabled button with this text, later on the event thread (it may open a dialog). */
    public static void click(Container c, String label) throws Exception
    {
        press(c, label, true);
    }

    /** Chooses an item of the host's menu bar: menu, then item. */
    public static void menu(String menu, String item) throws Exception
    {
        JMenuBar bar = SparkManager.getMainWindow().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (bar.getMenu(i).getText().equals(menu))
                press(bar.getMenu(i).getPopupMenu(), item, false);
    }

    private static void press(Container c, String label, boolean showing) throws Exception
    {
        AbstractButton[] found = new AbstractButton[1];
        until("button " + label, () -> {
            for (AbstractButton b : all(c, AbstractButton.class))
                if (label.equals(b.getText()) && b.isEnabled() && (b.isShowing() || !showing))
                    found[0] = b;
            return found[0] != null;
        });
        SwingUtilities.invokeLater(() -> found[0].doClick());
    }

    /** Types into the showing, editable text fields of the component, in order; a null value skips one. */
    public static void fill(Container c, String... values) throws Exception
    {
        List<JTextField> fields = new ArrayList<JTextField>();
        until(values.length + " fields", () -> {
            fields.clear();
            for (JTextField f : all(c, JTextField.class))
                if (f.isShowing() && f.isEditable())
                    fields.add(f);
            return fields.size() >= values.length;
        });
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < values.length; i++)
                if (values[i] != null)
                    fields.get(i).setText(values[i]);
        });
    }

    /** Selects the first item starting with the text in a combo box of the component. */
    public static void select(Container c, String item) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            for (JComboBox<?> combo : all(c, JComboBox.class))
                for (int i = 0; i < combo.getItemCount(); i++)
                    if (String.valueOf(combo.getItemAt(i)).startsWith(item))
                    {
                        combo.setSelectedIndex(i);
                        return;
                    }
        });
    }

    /** Waits for a showing frame or dialog whose title starts with the text. */
    public static <T extends Window> T window(Class<T> type, String title) throws Exception
    {
        List<T> found = new ArrayList<T>();
        until("window " + title, () -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && String.valueOf(
                        w instanceof JFrame ? ((JFrame) w).getTitle() : ((JDialog) w).getTitle()).startsWith(title))
                    found.add(type.cast(w));
            return !found.isEmpty();
        });
        return found.get(0);
    }

    public static JFrame frame(String title) throws Exception
    {
        return window(JFrame.class, title);
    }

    /** Waits for a message dialog, returns its text and closes it (OK). */
    public static String dialog() throws Exception
    {
        return dialog("");
    }

    /**
     * Waits for a dialog whose title or message contains the text (so that a dialog another test
     * left open is not taken for it), returns its message and closes it (OK).
     */
    public static String dialog(String text) throws Exception
    {
        JOptionPane[] pane = new JOptionPane[1];
        until("a dialog with " + text, () -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    for (JOptionPane p : all(w, JOptionPane.class))
                        if (((JDialog) w).getTitle().contains(text) || String.valueOf(p.getMessage()).contains(text))
                            pane[0] = p;
            return pane[0] != null;
        });
        String[] message = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            message[0] = String.valueOf(pane[0].getMessage());
            pane[0].setValue(Integer.valueOf(JOptionPane.OK_OPTION));
        });
        return message[0];
    }

    /**
     * Creates a wallet through the wallet tab as a user does (from the login screen): New Wallet,
     * the prefix, then PIN, phrases and answers. Leaves the confirmation screen showing.
     *
     * @return { wallet ID, PIN, long-phrase, passphrase }
     */
    public String[] createWallet(String prefix) throws Exception
    {
        return createWallet(prefix, "pass-phrase1");
    }

    /** Creates a wallet with this passphrase; returns its ID, PIN, long-phrase and passphrase. */
    public String[] createWallet(String prefix, String passphrase) throws Exception
    {
        WTabManager tm = wallet();
        click(tm, "New Wallet");
        fill(tm, prefix);
        click(tm, "Continue");
        untilShows(tm, "Please enter a PIN of 6 digits");
        fill(tm, "246810", "246810", "LongPhrase1", "LongPhrase1", passphrase, passphrase,
                "Smith", "Paris", "Rex", "Jones", "Ford");
        click(tm, "Create");
        untilShows(tm, "Your wallet ID is:");
        String shown = text(tm);
        int at = shown.indexOf("Your wallet ID is:") + "Your wallet ID is:".length();
        String id = shown.substring(at, shown.indexOf('\n', at)).trim();
        return new String[] { id, "246810", "LongPhrase1", passphrase };
    }

    /** Logs in through the login screen and waits for the wallet overview. */
    public void login(String[] wallet) throws Exception
    {
        enter(wallet);
        untilShows(wallet(), "Connected to OFS gateway - Ready");
    }

    /** Enters the wallet's ID, PIN and passphrase on the login screen and presses Log In. */
    public void enter(String[] wallet) throws Exception
    {
        WTabManager tm = wallet();
        fill(tm, wallet[0].substring(0, wallet[0].indexOf('@')), wallet[1]);
        click(tm, "Continue");
        untilShows(tm, "Your long-phrase is:   " + wallet[2]);
        fill(tm, wallet[3]);
        click(tm, "Log In");
    }

    /** Logs in to the harness's wallet (made on first use) unless logged in already. */
    public String[] loggedIn() throws Exception
    {
        if (m_Plugin.getVscState().isLoggedIn())
            return m_Wallet;
        loggedOut();
        if (m_Wallet == null)
        {
            m_Wallet = createWallet("harness");
            click(wallet(), "Acknowledged");
            untilShows(wallet(), "Enter your wallet ID");
        }
        login(m_Wallet);
        return m_Wallet;
    }

    /** Logs out if logged in, else goes back to the login screen, and waits for it. */
    public void loggedOut() throws Exception
    {
        if (m_Plugin.getVscState().isLoggedIn())
            menu("Wallet", "Logout");
        else if (!text(wallet()).contains("Enter your wallet ID"))
            SwingUtilities.invokeAndWait(() -> {
                wallet().queueTransition(Integer.valueOf(1));
                wallet().makeTransition();
            });
        untilShows(wallet(), "Enter your wallet ID");
    }
}
