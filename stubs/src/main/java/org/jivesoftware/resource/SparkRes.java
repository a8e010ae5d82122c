/*
 * Stand-in for the Spark XMPP client host (Spark is in no registry): only the members the plugin calls.
 */
package org.jivesoftware.resource;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/** The host's images: each key gives a blank 16x16 placeholder. */
public final class SparkRes
{
    private SparkRes() {}

    public static ImageIcon getImageIcon(String key)
    {
        // The key only names the icon: the image is always blank, unlike Spark, which loads the
        // named image.
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), key);
    }
}
