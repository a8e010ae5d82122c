/*
 * Holds what one SVM registers with the wallet client: a listener, a home pane, a tab manager and
 * two block classes loaded by name. The block classes are resolved through the WalletClient's
 * class loader when they are set. Each getter for them builds a new instance by reflection,
 * returning null instead of throwing when no class is set or construction fails. A non-null client
 * must be present before setClientBlock or setReplyBlock is called, since both read its class
 * loader.
 */
package org.alrinex.spark;

import javax.swing.JPanel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.svm.MTabManager;

/**
 * A SVMPlugin holds all the information needed to 
 * allow the SVM to interact with a Spark::WalletClient
 */
public class SVMPlugin 
{
	protected WalletClient		m_Plugin;		// Wallet Plugin
	protected SVMListener		m_SVMListener;	// SVM Listener
	protected Class				m_ClientBlockClass;	// SVMClientBlock class
	protected Class				m_SVMBlockClass;	// SVMBlock class
	protected JPanel			m_SVMHomePane;	// SVM home pane
	protected MTabManager		m_SVMTabManager;// SVM tab manager
	
	/**
	 * Constructor
	 * 
	 * @param	plugin	Spark plugin that is the parent of the SVM
	 */
	public SVMPlugin(final WalletClient		plugin)
	{
		m_Plugin = plugin;
	}
	
	public SVMListener getSVMListener()
	{
		return m_SVMListener;
	}

	/**
	 * Returns a new instance on every call, built with the class's no-argument constructor. If the
	 * loaded class is not an SVMClientBlock, the cast fails inside the try and null is returned.
	 */
	public SVMClientBlock getClientBlock()
	{
		if ( m_ClientBlockClass == null )
			return null;
		
		Object		newBlock = null;
		
		try
		{
			newBlock = m_ClientBlockClass.newInstance();
			return (SVMClientBlock)newBlock;
		}
		catch ( Exception		eee )
		{
			Log.error ( "Unable to create " + m_ClientBlockClass.getName() + " instance", eee );
			return null;
		}
	}

	/**
	 * Same pattern as getClientBlock: a new SVMBlock per call, or null when no class is loaded or
	 * creation or the cast fails.
	 */
	public SVMBlock getReplyBlock()
	{
		if ( m_SVMBlockClass == null )
			return null;
		
		Object		newBlock = null;
		
		try
		{
			newBlock =  m_SVMBlockClass.newInstance();
			return (SVMBlock)newBlock;
		}
		catch ( Exception		eee )
		{
			Log.error ( "Unable to create " + m_SVMBlockClass.getName() + " instance", eee );
			return null;
		}
	}
	
	public JPanel getHomePane()
	{
		return m_SVMHomePane;
	}
	
	public MTabManager getTabManager()
	{
		return m_SVMTabManager;
	}
	
	
	/**
	 * Unlike the other setters, this accepts null, which would make later class-name setters fail
	 * when they read the plugin's class loader.
	 */
	public void setPlugin(			final WalletClient		plugin)
	{
		m_Plugin = plugin;
	}

	/**
	 * Null is ignored, so once a listener is set it can be replaced but not cleared.
	 */
	public void setSVMListener(		final SVMListener		listener)
	{
		if ( listener != null )
			m_SVMListener = listener;
	}
	
	public void setClientBlock(	final String			clientBlock)
	{
		if ( (clientBlock != null) && (!clientBlock.isEmpty()) )
		{
			try
			{
				// On ClassNotFoundException the previously loaded class, if any, is kept and only
				// a log entry is written.
				m_ClientBlockClass = m_Plugin.getClass().getClassLoader().loadClass(clientBlock);
			}
			catch ( ClassNotFoundException			cnfe )
			{
				Log.error("Could not load SVM client block class, " + clientBlock, cnfe);
			}
		}		
	}
	
	public void setReplyBlock(		final String			replyBlock)
	{
		if ( (replyBlock != null) && (!replyBlock.isEmpty()) )
		{
			try
			{
				// Loaded through the same class loader as the client block, so both names must be
				// visible to the WalletClient's loader.
				m_SVMBlockClass = m_Plugin.getClass().getClassLoader().loadClass(replyBlock);
			}
			catch ( ClassNotFoundException			cnfe )
			{
				Log.error("Could not load SVM block class, " + replyBlock, cnfe);
			}
		}		
	}
	
	public void setHomePane(		final JPanel			hPane)
	{
		if ( hPane != null )
			m_SVMHomePane = hPane;
	}
	
	public void setTabManager(		final MTabManager		mTabMgr)
	{
		if ( mTabMgr != null )
			m_SVMTabManager = mTabMgr;		
	}
}
