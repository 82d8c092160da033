import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends MidletHarness {
    /** Main menu row texts[0] -> login form (6) -> 10 (r=60) -> role list (32) -> server (8) -> 13 -> 14 -> world; log out (12, r=18) ends the program. */
    @Test
    public void wrongPasswordThenLoginPickRoleServerEnterTheWorldAndLogOut() throws Exception {
        start();
        GameServer.Account account = server.newAccount("alice", "654321");
        server.newRole(account, 2001, "\u7231\u4e3d\u4e1d", 0, 1, 2);
        toMainMenu();

        menuRow(1);
        waitFor(6);
        type(0, "alice");
        type(1, "111111");
        formCommand(OK);
        waitFor(5);
        assertEquals(text(13), popupText());

        press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        menuRow(1);
        waitFor(6);
        type(0, "alice");
        type(1, "654321");
        formCommand(OK);
        waitFor(32);
        assertTrue(lastRequest("r=60").contains("password=654321"));

        press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        waitFor(8);
        assertEquals(2001, get("GameState", "saveKey"));
        formCommand(OK);
        waitFor(13);
        waitUntil(new Check() { public boolean ok() throws Exception { return get("ScrollMenu", "currentInstance") != null; } });
        left();
        waitFor(15);
        assertTrue(lastRequest("r=62").contains("p=2001"));
        assertNotNull(lastRequest("r=13"));

        menuRow(5);
        left();
        menuRow(7);
        menuRow(5);
        waitFor(2);
        assertNotNull(lastRequest("r=18"));
    }
}
