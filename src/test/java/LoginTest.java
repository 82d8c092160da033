import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends MidletHarness {
    /**
     * Main menu row texts[0] -> login form (6) -> 10 (r=60) -> role list (32) -> server (8) -> 13 -> 14 -> world, as the
     * stand-in's account "neighbor" (a password of digits, as the form takes); close her arena; log out (12, r=18) ends
     * the program.
     */
    @Test
    public void wrongPasswordThenLoginPickRoleServerEnterTheWorldAndLogOut() throws Exception {
        toMainMenu();

        menuRow(1);
        waitFor(6);
        type(0, "neighbor");
        type(1, "111111");
        formCommand(OK);
        waitFor(5);
        assertEquals(text(13), popupText());

        press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        menuRow(1);
        waitFor(6);
        type(0, "neighbor");
        type(1, "135790");
        formCommand(OK);
        waitFor(32);
        assertTrue(lastRequest("r=60").contains("password=135790"));

        press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        waitFor(8);
        assertEquals(server.neighbor.id, get("GameState", "saveKey"));
        formCommand(OK);
        waitFor(13);
        waitUntil(new Check() { public boolean ok() throws Exception { return get("ScrollMenu", "currentInstance") != null; } });
        left();
        waitFor(15);
        assertTrue(lastRequest("r=62").contains("p=" + server.neighbor.id));
        assertNotNull(lastRequest("r=13"));

        // her arena is open: the menu key opens the arena menu; 退擂 (r=81) closes it, then the map menu logs out
        menuRow(5);
        left();
        menuRow(2);
        waitUntil(new Check() { public boolean ok() throws Exception {
            return ((Integer) get(get("Unit", "player"), "flags") & 0x80) == 0; } });
        assertNotNull(lastRequest("r=81"));
        left();
        menuRow(7);
        menuRow(5);
        waitFor(2);
        assertNotNull(lastRequest("r=18"));
    }
}
