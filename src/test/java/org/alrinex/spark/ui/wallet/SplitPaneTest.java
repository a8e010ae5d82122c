package org.alrinex.spark.ui.wallet;

import static org.junit.Assert.assertEquals;

import java.text.NumberFormat;

import org.junit.Test;

public class SplitPaneTest {

    /** A split amount must be a number above zero and below the voucher's value. */
    @Test
    public void splitAmountMustLeaveARemainder() {
        // The number is formatted in the default locale, so the parse sees the same decimal
        // separator.
        String half = NumberFormat.getInstance().format(0.5);
        assertEquals(0.5, SplitPane.parseSplitAmount(half, 2.0), 1e-9);
        // An amount equal to the voucher's value, zero, and text that is not a number all give
        // 0.0.
        assertEquals(0.0, SplitPane.parseSplitAmount("2", 2.0), 0.0);
        assertEquals(0.0, SplitPane.parseSplitAmount("0", 2.0), 0.0);
        assertEquals(0.0, SplitPane.parseSplitAmount("abc", 2.0), 0.0);
    }
}
