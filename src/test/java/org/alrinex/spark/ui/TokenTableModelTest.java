/*
 * Tests TokenTableModel's bookkeeping over four tokens, three from issuer "A" and one from "B". A
 * request for an issuer's tokens returns exactly the number asked for, or null, and reserves
 * nothing. Committing tokens takes them out of the available count until they are uncommitted.
 * Spending removes either the given tokens or, when passed null, the committed ones.
 */
package org.alrinex.spark.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.alrinex.spark.XMLToken;
import org.junit.Test;

public class TokenTableModelTest {

    private static XMLToken token(String serial, String issuer) {
        XMLToken tok = new XMLToken();
        tok.setSerialNumber(serial);
        tok.setIssuer(issuer);
        tok.setAsset("VOI");
        return tok;
    }

    private static TokenTableModel model() {
        ArrayList<XMLToken> toks = new ArrayList<XMLToken>();
        toks.add(token("a1", "A"));
        toks.add(token("a2", "A"));
        toks.add(token("a3", "A"));
        toks.add(token("b1", "B"));
        // Rows are a1, a2, a3 (issuer A) and b1 (issuer B), so A starts with 3 available and B
        // with 1.
        return new TokenTableModel(toks, null);
    }

    @Test
    public void availableTokensAreExactAndReserveNothing() {
        TokenTableModel ttm = model();
        ArrayList<XMLToken> got = ttm.getAvailableTokens(2, "A");
        assertEquals(2, got.size());
        assertEquals("A", got.get(1).getIssuer());
        // The two tokens just returned still count as available, so getting tokens does not hold
        // them.
        assertEquals(3, ttm.getAvailableCount("A"));
        // Asking for 4 when A has only 3 gives null, not a shorter list.
        assertNull(ttm.getAvailableTokens(4, "A"));

        // Committed tokens are no longer available until uncommitted
        ttm.commitTokens(got);
        // 3 available minus the 2 committed leaves 1, so the request for 2 below fails.
        assertEquals(1, ttm.getAvailableCount("A"));
        assertNull(ttm.getAvailableTokens(2, "A"));
        // Copied into a new list so that uncommitting one token leaves the other committed: 1 + 1
        // = 2 available.
        ArrayList<XMLToken> one = new ArrayList<XMLToken>(got.subList(0, 1));
        ttm.uncommitTokens(one);
        assertEquals(2, ttm.getAvailableCount("A"));
    }

    @Test
    public void spendingRemovesGivenOrAllCommittedTokens() {
        TokenTableModel ttm = model();
        ttm.spendTokens(ttm.getAvailableTokens(1, "B"));
        assertEquals(0, ttm.getAvailableCount("B"));
        // Spending B's only token removes its row, so the rows go from 4 to 3.
        assertEquals(3, ttm.getRowCount());

        ttm.commitTokens(ttm.getAvailableTokens(2, "A"));
        // Null spends the two committed A tokens, so the rows go from 3 to 1 and the committed
        // list is emptied.
        ttm.spendTokens(null);
        assertEquals(1, ttm.getRowCount());
        assertTrue(ttm.getCommittedTokens().isEmpty());
        assertEquals(1, ttm.getAvailableCount("A"));
    }
}
