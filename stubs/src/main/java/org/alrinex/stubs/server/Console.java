/*
 * Part of the server stand-in (the wallet's servers can't be had): the administrator's console on standard
 * input. One branch per command in command(); later parts add theirs (and a line to HELP).
 */
package org.alrinex.stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

public class Console
{
    static final String HELP = "Commands:\n"
            + "  wallets              list the wallets and their status\n"
            + "  prices               list the gold price table (price of one gram of gold)\n"
            + "  price CODE VALUE     set the price of one gram of gold in currency CODE\n"
            + "  issue WALLET AMOUNT [ASSET]  pay a wallet new vouchers from the issuer (grams of GAU, or XAG)\n"
            + "  show WALLET          a wallet's vouchers, tokens, payment records, receipts and records\n"
            + "  lifetime [TIME]      show or set how long new vouchers last (TIME: a number and s, m, h or d)\n"
            + "  pickup [TIME]        show or set the longest time to pick up a payment (0: no limit)\n"
            + "  broadcast LEVEL TEXT the exchange's message to all users (LEVEL: info, warning or error)\n"
            + "  shutdown             the exchange's shutdown message (the plugin leaves the exchange)\n"
            + "  weborder USER PAYEE AMOUNT CURRENCY [ISSUER]  a website's order to USER; prints its code\n"
            + "  offerclock DAYS      run the exchange's offer clock DAYS ahead (expiry, 7-day pickup)\n"
            + "  stop                 stop the servers (the plugin loses its connection)\n"
            + "  start                start them again\n"
            + "  quit                 stop the servers and exit";

    private final WalletServer m_Server;
    private final List<String> m_Users;

    public Console(WalletServer server, List<String> users)
    {
        m_Server = server;
        m_Users = users;
    }

    /** Runs commands until the input ends. */
    public void run(InputStream in, PrintStream out) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null)
        {
            if (line.trim().isEmpty())
                continue;
            try
            {
                out.println(command(line.trim().split("\\s+")));
            }
            catch (Exception e)
            {
                out.println("failed: " + e);
            }
        }
    }

    /** Carries out one command; returns what to print. */
    public String command(String[] cmd) throws Exception
    {
        State state = m_Server.getState();
        synchronized (state)
        {
            String done = m_Server.getPublisher().payments().command(cmd);
            if (done == null)
                done = m_Server.getExchange().command(cmd);
            if (done != null)
                return done;
            if (cmd[0].equals("wallets"))
            {
                StringBuilder sb = new StringBuilder(state.m_Wallets.size() + " wallets");
                for (State.Wallet wallet : state.m_Wallets.values())
                    sb.append("\n  " + wallet.m_VS + "  " + wallet.m_Status);
                return sb.toString();
            }
            if (cmd[0].equals("prices"))
            {
                StringBuilder sb = new StringBuilder("Price of one gram of gold:");
                for (Map.Entry<String, Double> ent : state.m_Prices.entrySet())
                    sb.append("\n  " + ent.getKey() + "  " + ent.getValue());
                return sb.toString();
            }
            if (cmd[0].equals("price") && cmd.length == 3)
            {
                try
                {
                    state.m_Prices.put(cmd[1].toUpperCase(), Double.valueOf(cmd[2]));
                }
                catch (NumberFormatException nfe)
                {
                    return "not a number: " + cmd[2];
                }
                state.save();
                return "price of one gram of gold in " + cmd[1].toUpperCase() + " set to " + cmd[2];
            }
        }
        if (cmd[0].equals("stop"))
        {
            m_Server.stop();
            return "servers stopped";
        }
        if (cmd[0].equals("start"))
        {
            m_Server.start(m_Users);
            return "servers started";
        }
        if (cmd[0].equals("quit"))
        {
            m_Server.stop();
            System.exit(0);
        }
        return HELP;
    }
}
