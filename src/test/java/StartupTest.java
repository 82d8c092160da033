import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest extends MidletHarness {
    /** Splash (1, 26), the title (3) and, after a key, the main menu (5) with its six rows. */
    @Test
    public void splashTitleThenMainMenu() throws Exception {
        toMainMenu();
        assertEquals(6, get(get("ScrollMenu", "currentInstance"), "itemCount"));
    }
}
