import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickLoginTest extends MidletHarness {
    /**
     * Quick login with nothing saved: r=95 gives an account, saved to RMS, then r=60 and straight to the server
     * login. Logging out of that temporary account asks to save it (31) and saves it with r=96.
     */
    @Test
    public void quickLoginSavesTheGivenAccountAndLogoutOffersToKeepIt() throws Exception {
        toMainMenu();
        assertNull(savedAccount());
        enterWorld();
        GameServer.Account account = server.accounts.get((String) get("GameState", "accountName"));
        assertTrue(lastRequest("r=60").contains("username=" + hex(account.name)));
        assertNotNull(savedAccount());
        assertEquals(account.id, get("GameState", "saveKey"));

        menuRow(5);
        left();
        menuRow(7);
        menuRow(5);
        waitFor(31);
        assertNotNull(lastRequest("r=18"));
        menuRow(0);
        menuRow(0);
        waitFor(5);
        assertFalse(account.temporary);
        assertTrue(lastRequest("r=96").contains("lf=1"));
    }

}
