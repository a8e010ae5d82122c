package org.alrinex.spark;

/**
 * Reply block from an SVM (marketplace). SVMPlugin creates it by class name,
 * so it needs the public no-argument constructor. No market reply is read by
 * this client yet, so the block carries no fields.
 */
public final class SVMBlock
{
	/**
	 * Constructor, used through reflection by SVMPlugin.getReplyBlock()
	 */
	public SVMBlock()
	{
	}
}
