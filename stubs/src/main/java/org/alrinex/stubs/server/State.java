/*
 * Part of the server stand-in (the wallet's servers can't be had): everything the services keep, saved
 * by Java serialization in the data folder after each change, so that a restart keeps it. A field added
 * later comes back null from an older file (load can fill it in).
 */
package org.alrinex.stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class State implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final SecureRandom M_Random = new SecureRandom();

    /** A wallet (VS): its certificate once issued, its status and its two folders. */
    static class Wallet implements Serializable
    {
        private static final long serialVersionUID = 1L;
        String m_VS;
        byte[] m_Cert;
        /** "init" after REQ_init_key, "active" after REQ_init_safe (cert published), later "closed" */
        String m_Status = "init";
        String m_VoucherFolder;
        String m_ReceiptsFolder;
    }

    /** An SDS folder: its caps and files (vouchers and tokens, or pending payments and receipts). */
    static class Folder implements Serializable
    {
        private static final long serialVersionUID = 1L;
        String m_RdCap;
        String m_RwCap;
        LinkedHashMap<String, String> m_Vouchers = new LinkedHashMap<String, String>();
        /** plain token XML */
        ArrayList<String> m_Tokens = new ArrayList<String>();
        LinkedHashMap<String, String> m_Payments = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> m_Receipts = new LinkedHashMap<String, String>();
    }

    /** A DHT mailbox: its secret hash (bound at first use) and its unmarked records by id. */
    static class Mailbox implements Serializable
    {
        private static final long serialVersionUID = 1L;
        String m_Secret;
        TreeMap<Integer, String> m_Records = new TreeMap<Integer, String>();
        int m_NextId = 1;
    }

    KeyPair m_PublisherKeys;
    long m_NextWallet = 100001;
    long m_NextSerial = 1;
    HashMap<String, Wallet> m_Wallets = new HashMap<String, Wallet>();
    /** hashkey to { VS#, long-phrase } */
    HashMap<String, String[]> m_Logins = new HashMap<String, String[]>();
    /** login_index to secret_details */
    HashMap<String, String> m_LoginBlobs = new HashMap<String, String>();
    /** recovery_index to recovery_details */
    HashMap<String, String> m_Recovery = new HashMap<String, String>();
    HashMap<String, Folder> m_Folders = new HashMap<String, Folder>();
    /** recipient_hash to mailbox */
    HashMap<String, Mailbox> m_Mailboxes = new HashMap<String, Mailbox>();
    /** key ID (publisher, exchange) to the public key, b64 X.509 SubjectPublicKeyInfo */
    HashMap<String, String> m_Keys = new HashMap<String, String>();
    /** currency code to the price of one gram of gold in it */
    LinkedHashMap<String, Double> m_Prices = new LinkedHashMap<String, Double>();
    /** the exchange's keys, escrow wallet, orders and offers (made by Exchange at its first start) */
    Exchange.Book m_Exchange;

    /** serial of each voucher in a folder to { folder index, filename } */
    HashMap<String, String[]> m_Live = new HashMap<String, String[]>();
    /** payments waiting for pickup, by the serial of the payee's voucher */
    HashMap<String, Payments.Pending> m_Pending = new HashMap<String, Payments.Pending>();
    /** serials of the spent tokens */
    HashSet<String> m_SpentTokens = new HashSet<String>();
    /** how long a minted voucher lasts, ms */
    long m_VoucherLifetime = 365 * Payments.DAY;
    /** the longest time a payee has to pick up a payment, ms; 0 for no limit */
    long m_PickupLimit;

    private transient File m_File;

    /** Reads the state from the data folder, or starts a new one with a publisher key pair. */
    static State load(File dir) throws Exception
    {
        dir.mkdirs();
        File file = new File(dir, "state.ser");
        State state;
        if (file.exists())
        {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try
            {
                state = (State) in.readObject();
            }
            finally
            {
                in.close();
            }
        }
        else
        {
            state = new State();
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            state.m_PublisherKeys = kpg.generateKeyPair();
            String[] prices = { "USD", "75.00", "EUR", "69.00", "GBP", "59.00", "CHF", "66.00", "JPY", "11500",
                    "XAG", "85.00", "XAU", "0.0321507" };
            for (int i = 0; i < prices.length; i += 2)
                state.m_Prices.put(prices[i], Double.valueOf(prices[i + 1]));
        }
        if (state.m_Pending == null)
        {
            state.m_Live = new HashMap<String, String[]>();
            state.m_Pending = new HashMap<String, Payments.Pending>();
            state.m_SpentTokens = new HashSet<String>();
            state.m_VoucherLifetime = 365 * Payments.DAY;
        }
        state.m_File = file;
        state.save();
        return state;
    }

    /** Writes the state (call it after each change, holding the state's lock). */
    void save()
    {
        try
        {
            File tmp = new File(m_File.getPath() + ".tmp");
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
            try
            {
                out.writeObject(this);
            }
            finally
            {
                out.close();
            }
            Files.move(tmp.toPath(), m_File.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException ioe)
        {
            System.err.println("Server stand-in: cannot save state: " + ioe);
        }
    }

    /** A new random name: folder indexes, caps and filenames (hex, 32 digits). */
    static String newId()
    {
        byte[] bytes = new byte[16];
        M_Random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Creates a folder with new caps; returns its index. */
    String newFolder()
    {
        Folder folder = new Folder();
        folder.m_RdCap = newId();
        folder.m_RwCap = newId();
        String index = newId();
        m_Folders.put(index, folder);
        return index;
    }
}
