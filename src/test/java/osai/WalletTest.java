/*
 * Tests the wallet screen's balance and plan text, reached by logging in and choosing action 23
 * from screen 3. Each openWallet call hands its options to startAppAt, so the second case runs
 * with a set balance and an active plan.
 */
package osai;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalletTest extends AppTestBase {

    private void openWallet(String... serverOptions) throws Exception {
        startAppAt(serverOptions);
        login("alice", "secret");
        waitScreen(3);
        act(23);
        waitScreen(10);
    }

    @Test
    public void walletShowsBalanceAndPlan() throws Exception {
        openWallet("--user", "alice:secret");
        assertEquals("100", app.walletBalanceStr);
        assertEquals("Free Plan", app.walletPlanStatus);

        openWallet("--user", "alice:secret", "--balance", "42.5", "--plan", "Gold:5");
        assertEquals("42.5", app.walletBalanceStr);
        assertEquals("Gold (Active) - 5d left", app.walletPlanStatus);
    }
}
