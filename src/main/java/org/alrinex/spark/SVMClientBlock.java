package org.alrinex.spark;

/**
 * Client block for an SVM (marketplace). SVMPlugin creates it by class name,
 * so it needs the public no-argument constructor. No market request is sent
 * by this client yet, so the block carries no fields.
 */
public final class SVMClientBlock
{
	/**
	 * Constructor, used through reflection by SVMPlugin.getClientBlock()
	 */
	public SVMClientBlock()
	{
	}
}
