import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest extends MidletHarness {
    @Test
    public void splashTitleMainMenuThenQuickLoginIntoTheWorld() throws Exception {
        enterWorld();
        assertNotNull(lastRequest("r=13"));
    }
}
