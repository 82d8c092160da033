import org.microemu.app.Headless;

/** Starts the real MainMidlet once in MicroEmulator's headless device and drives it as a player does. */
public abstract class MidletHarness {
    private static boolean started;

    static synchronized GameCanvas start() throws Exception {
        if (!started) {
            started = true;
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--device", "org/microemu/device/default/game.xml", "--rms", "memory", "--appclassloader", "system", "MainMidlet"});
                }
            });
            host.setDaemon(true);
            host.start();
        }
        long end = System.currentTimeMillis() + 20000;
        while (MainMidlet.gameLoop == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return MainMidlet.gameLoop;
    }

    /** Waits until the canvas shows the given screen; false on time-out. */
    static boolean waitForScreen(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (MainMidlet.gameLoop != null && MainMidlet.gameLoop.screenId == screen) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** One key press and release, as the phone's keypad gives it. */
    static void press(int keyCode) throws InterruptedException {
        MainMidlet.gameLoop.keyPressed(keyCode);
        Thread.sleep(150);
        MainMidlet.gameLoop.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
