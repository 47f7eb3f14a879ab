/*
 * Checks two process-wide singletons: DataBudget's remaining seconds after a negative, a whole and
 * an added fractional budget, and HttpClientHolder keeping the client from its first init.
 */
package app.webrtc.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NetTest {

    @Test
    public void theBudgetCountsWholeSecondsAndClampsNegativeFloats() {
        DataBudget budget = DataBudget.getInstance();
        budget.markStart();
        budget.setBudget(-3f);
        // The one-second tolerance covers time passing since markStart; -3 reads as about zero,
        // and 5 plus 2.5 reads as 7.5.
        assertEquals(0f, budget.getRemaining(), 1f);
        budget.setBudget(5L);
        budget.addBudget(2.5f);
        assertEquals(7.5f, budget.getRemaining(), 1f);
    }

    @Test
    public void theFirstInitMakesTheOneClient() {
        HttpClientHolder holder = HttpClientHolder.init(1500);
        assertSame(holder, HttpClientHolder.init(99));
        assertSame(holder, HttpClientHolder.getInstance());
        assertEquals(1500, holder.getClient().readTimeoutMillis());
    }
}
