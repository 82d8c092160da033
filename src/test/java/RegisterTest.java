/*
 * Drives the midlet through registration, character creation and deletion, checking each step's
 * screen number, popup or alert text, the request the client sent, and what the server's account
 * and pack records then hold. Each step waits for the next screen before acting, so the input
 * lands on the menu or form it is meant for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class RegisterTest extends MidletHarness {
    /**
     * Register (row texts[1]: form 7 -> 16 verify r=66 -> agree -> 11 r=61 nr=1) to an empty role list, after a taken
     * user name is refused; create a character (33 region list and profile form, an empty nickname refused, 9 looks,
     * r=61 nr=0 keeps its region and profile); delete it (34, r=94).
     */
    @Test
    public void registerCreateAndDeleteACharacter() throws Exception {
        toMainMenu();
        menuRow(2);
        waitFor(7);
        // The server refuses this name, so OK returns to screen 5 with popup text 23 instead of
        // reaching verification.
        type(0, "neighbor");
        type(1, "246810");
        type(2, "138001");
        formCommand(OK);
        waitFor(5);
        assertEquals(text(23), popupText());
        // Five closes the refusal popup; the second try keeps the same password fields with a new
        // name.
        press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        menuRow(2);
        waitFor(7);
        type(0, "bob");
        type(1, "246810");
        type(2, "138001");
        formCommand(OK);
        waitFor(16);
        // Row 0 is chosen only once the agreement menu exists, or the press could reach an earlier
        // screen.
        waitUntil(new Check() { public boolean ok() throws Exception { return get("ScrollMenu", "currentInstance") != null; } });
        menuRow(0);
        waitFor(32);
        assertTrue(lastRequest("r=61").contains("nr=1"));
        GameServer.Account bob = server.accounts.get("bob");
        assertNotNull(bob);

        menuRow(0);
        waitFor(33);
        waitUntil(new Check() { public boolean ok() throws Exception { return shown() instanceof List; } });
        ((List) shown()).setSelectedIndex(1, true);
        formCommand(OK);
        // Kept because the empty-nickname alert replaces the form, which is then shown again by
        // hand.
        Form profile = form();
        formCommand(OK);
        waitUntil(new Check() { public boolean ok() throws Exception { return shown() instanceof Alert; } });
        assertEquals(text(41), ((Alert) shown()).getString());
        ((Display) get("MainMidlet", "display")).setCurrent(profile);

        type(0, "\u5c0f\u9c8d");
        type(1, "30");
        type(2, "0501");
        type(3, "qq123");
        type(4, "hello");
        formCommand(OK);
        waitFor(9);
        menuRow(3);
        waitFor(32);
        assertEquals(1, bob.roles.size());
        int id = bob.roles.get(0).id;
        assertTrue(lastRequest("r=61").contains("nr=0"));
        // The expected region comes from list index 1 chosen above, not from any form field.
        BagRequests.Pack pack = server.packs.get(id);
        assertEquals(30, pack.age);
        assertEquals("0501", pack.birthday);
        assertEquals("\u4e0a\u6d77", pack.region);
        assertEquals("qq123", pack.contact);
        assertEquals("hello", pack.intro);

        menuRow(2);
        waitFor(34);
        // Screen 34 needs two row-1 choices before r=94 goes out with the role id.
        menuRow(1);
        menuRow(1);
        waitFor(32);
        assertTrue(lastRequest("r=94").contains("p=" + id));
        assertEquals(0, bob.roles.size());
    }
}
