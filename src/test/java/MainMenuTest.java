/*
 * From the main menu, opens help and checks its title and text against the game's text table,
 * saves and then clears the saved account record, and exits the program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class MainMenuTest extends MidletHarness {
    /** Help (row texts[2], screen 4) and back; clear the saved account (row texts[30], 35); exit (row texts[4], 2). */
    @Test
    public void helpThenClearSavedAccountThenExit() throws Exception {
        toMainMenu();
        menuRow(4);
        waitFor(4);
        Form help = form();
        assertEquals(text(2), help.getTitle());
        assertEquals(text(27) + "\n" + text(25), ((StringItem) help.get(0)).getText());
        formCommand("\u8fd4\u56de");
        waitFor(5);

        // Saves directly so that a record exists to clear.
        call("GameState", "saveGame");
        assertNotNull(savedAccount());
        menuRow(3);
        waitFor(35);
        menuRow(1);
        waitFor(5);
        assertNull(savedAccount());

        menuRow(5);
        waitFor(2);
        waitUntil(new Check() {
            public boolean ok() {
                // Exit is proven by scanning every thread's stack: the check passes only once no
                // frame is GameCanvas.run.
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
    }
}
