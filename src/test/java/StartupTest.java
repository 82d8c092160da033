import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends MidletHarness {
    @Test
    public void splashThenTitleThenMainMenu() throws Exception {
        start();
        assertTrue("title screen", waitForScreen(3, 15000));
        press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        assertTrue("main menu", waitForScreen(5, 5000));
    }
}
