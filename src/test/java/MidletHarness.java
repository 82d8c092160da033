import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game server stand-in and the real MainMidlet in MicroEmulator's headless device, once per test class
 * (surefire forks a JVM per class), and drives it as a player does: keys, soft keys, form fields. The emulator loads
 * the MIDlet's classes in its own class loader (which serves the MIDlet's resources), so the game's state is read
 * through reflection on those classes.
 */
public abstract class MidletHarness {
    static GameServer server;
    static ClassLoader loader;
    /** The labels of the game's OK and Cancel commands. */
    static final String OK = "\u786e\u8ba4";
    static final String CANCEL = "\u53d6\u6d88";

    static synchronized Object start() throws Exception {
        if (server == null) {
            server = GameServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--device", "org/microemu/device/default/game.xml", "--rms", "memory",
                        "MainMidlet"});
                }
            });
            host.setDaemon(true);
            host.start();
        }
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        while (game() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return game();
    }

    /** The game's class of that name, as the emulator loaded it. */
    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    /** The running GameCanvas (MainMidlet.gameLoop). */
    static Object game() throws Exception {
        return get("MainMidlet", "gameLoop");
    }

    static int screen() throws Exception {
        return (Integer) get(game(), "screenId");
    }

    /** A static field of the game's class. */
    static Object get(String className, String name) throws Exception {
        return field(type(className), name).get(null);
    }

    /** A field of one of the game's objects. */
    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of one of the game's objects, or a static one when target is a class name. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** From a fresh start to the main menu (screen 5). */
    static void toMainMenu() throws Exception {
        start();
        if (screen() != 5) {
            waitFor(3);
            press(Canvas.KEY_NUM5);
            waitFor(5);
        }
    }

    /** Main menu, quick login with a new account, the server's notice box, into the world map (screen 15). */
    static void enterWorld() throws Exception {
        toMainMenu();
        menuRow(0);
        waitFor(13);
        waitUntil(new Check() { public boolean ok() throws Exception {
            return get("ScrollMenu", "currentInstance") != null && get("GameCanvas", "softKeyLeft") != null; } });
        left();
        waitFor(15);
    }

    /** Waits until the canvas shows the given screen, else fails; then lets its first frames (and the display) settle. */
    static void waitFor(final int screen) throws Exception {
        if (!waitForScreen(screen, 15000)) {
            throw new AssertionError("screen " + screen + " not reached; at " + screen());
        }
        Thread.sleep(300);
    }

    static boolean waitForScreen(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (screen() == screen) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached; at screen " + screen());
            }
            Thread.sleep(20);
        }
    }

    /**
     * One key press and release, as the phone's keypad gives it: held until a frame of the game has taken it and a
     * frame more (a key held three frames repeats), then let go for three frames, the time a key's screen takes.
     */
    static void press(int keyCode) throws Exception {
        call(game(), "keyPressed", keyCode);
        for (long end = System.currentTimeMillis() + 1000; (Integer) get(game(), "key") != 0 && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        Thread.sleep(80);
        call(game(), "keyReleased", keyCode);
        Thread.sleep(150);
    }

    /**
     * Walks the player to cell (x, y) of its map with 2/4/6/8, by a shortest way around walls, map entries and tall
     * grass (the cells it leaves and reaches may be any), and stops there or where a step leaves the map screen (a
     * warp, a battle).
     */
    static void walkTo(int x, int y) throws Exception {
        GameServer.GameMap map = server.maps.get(server.roles.get((Integer) get("GameState", "saveKey")).mapId);
        int w = map.tiles[0].length;
        int from = cell(w);
        int[] toward = new int[w * map.tiles.length];
        java.util.Arrays.fill(toward, -1);
        java.util.LinkedList<Integer> queue = new java.util.LinkedList<Integer>();
        toward[y * w + x] = 4;
        queue.add(y * w + x);
        int[][] steps = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        while (!queue.isEmpty()) {
            int cell = queue.poll();
            for (int dir = 0; dir < 4; dir++) {
                int cx = cell % w - steps[dir][0], cy = cell / w - steps[dir][1];
                if (cx >= 0 && cy >= 0 && cx < w && cy < map.tiles.length && toward[cy * w + cx] < 0
                        && (map.cells[map.tiles[cy][cx] & 0x7F] == 0 && !entryAt(map, cx, cy) || cy * w + cx == from)) {
                    toward[cy * w + cx] = dir;
                    queue.add(cy * w + cx);
                }
            }
        }
        int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM4};
        Object mapId = get("MapView", "mapId");
        for (int i = 0, at = from; i < 60 && at != y * w + x && screen() == 15 && get("MapView", "mapId").equals(mapId); i++) {
            press(keys[toward[at]]);
            for (long end = System.currentTimeMillis() + 2000; screen() == 15 && cell(w) == at && System.currentTimeMillis() < end;) {
                Thread.sleep(20);
            }
            at = cell(w);
        }
    }

    /** The player's cell as y * w + x. */
    static int cell(int w) throws Exception {
        Object player = get("Unit", "player");
        return (Byte) get(player, "gridY") * w + (Byte) get(player, "gridX");
    }

    static boolean entryAt(GameServer.GameMap map, int x, int y) {
        for (byte[] entry : map.entries) {
            if (entry[1] == x && entry[0] == y) {
                return true;
            }
        }
        return false;
    }

    /** Moves the open menu to the given row (from its first) and picks it with 5. */
    static void menuRow(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM5);
    }

    /** The game's left soft key (the first command it installs), as the device delivers it. */
    static void left() throws Exception {
        command("softKeyLeft");
    }

    /** The game's right soft key (the second command). */
    static void right() throws Exception {
        command("softKeyRight");
    }

    private static void command(String field) throws Exception {
        Command c = (Command) get("GameCanvas", field);
        if (c == null) {
            throw new AssertionError("no command on " + field);
        }
        call(game(), "commandAction", c, shown());
        Thread.sleep(300);
    }

    /** The command with this label on the shown form, as the device delivers it. */
    static void formCommand(final String label) throws Exception {
        for (String name : new String[] {"okCommand", "cancelCommand", "backCommand", "sendCommand", "selectCommand"}) {
            Command c = (Command) get("GameCanvas", name);
            if (c.getLabel().equals(label)) {
                call(game(), "commandAction", c, shown());
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** What the phone shows. */
    static Displayable shown() throws Exception {
        return ((javax.microedition.lcdui.Display) get("MainMidlet", "display")).getCurrent();
    }

    /** The form on screen once it shows. */
    static Form form() throws Exception {
        waitUntil(new Check() { public boolean ok() throws Exception { return shown() instanceof Form; } });
        return (Form) shown();
    }

    /** Fills the n-th text field of the shown form. */
    static void type(int n, String text) throws Exception {
        Form form = form();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField && n-- == 0) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no such text field");
    }

    /** Sets the n-th choice group of the shown form. */
    static void choose(int n, int index, boolean selected) throws Exception {
        Form form = form();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof ChoiceGroup && n-- == 0) {
                ((ChoiceGroup) form.get(i)).setSelectedIndex(index, selected);
                return;
            }
        }
        throw new AssertionError("no such choice group");
    }

    /** The saved account's RMS record (GameState's store "oldwish3", record 1), or null. */
    static Object savedAccount() throws Exception {
        return call("GameState", "accessRecord", 1, null, "oldwish3");
    }

    /** Entry n of the game's text table (/l). */
    static String text(int n) throws Exception {
        return ((String[]) get("GameCanvas", "texts"))[n];
    }

    /** The first page of the open popup (GameCanvas.activeMenu, as showError opens it), its wrapped lines joined. */
    static String popupText() throws Exception {
        Object popup = get("GameCanvas", "activeMenu");
        if (popup == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        for (String line : ((String[][]) get(popup, "pageLines"))[0]) {
            text.append(line);
        }
        return text.toString();
    }

    /** The state of the screen's menu/dialog machine (GameCanvas.state). */
    static int state() throws Exception {
        return (Integer) get(game(), "state");
    }

    static void waitState(final int state) throws Exception {
        waitUntil(new Check() { public boolean ok() throws Exception { return state() == state; } });
    }

    /** The open menu's rows and pages as the player reads them, rows joined with |. */
    static String menuText() throws Exception {
        Object menu = get("ScrollMenu", "currentInstance");
        StringBuffer text = new StringBuffer();
        for (String field : new String[] {"itemLines", "pageLines"}) {
            String[][] lines = menu == null ? null : (String[][]) get(menu, field);
            for (int i = 0; lines != null && i < lines.length; i++) {
                for (String line : lines[i]) {
                    text.append(line);
                }
                text.append('|');
            }
        }
        return text.toString();
    }

    /** A text parameter as the client sends it (hex of its writeUTF bytes). */
    static String hex(String text) throws Exception {
        return (String) call("GameState", "toHex", call("GameState", "toUtfBytes", text));
    }

    /** A request of 邻居小美's own phone (r and its parameters), through the JVM's proxy settings as the client's go. */
    static void neighborsPhone(String query) throws Exception {
        phone(server.neighbor.id, query);
    }

    /** A request of the phone playing role id, through the JVM's proxy settings as the client's go: its answer. */
    static java.io.DataInputStream phone(int id, String query) throws Exception {
        java.io.InputStream in = new java.net.URL("http://" + server.defaultGameHost + "/k/h?" + query + "&p=" + id)
            .openStream();
        java.io.ByteArrayOutputStream answer = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            answer.write(b);
        }
        in.close();
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(answer.toByteArray()));
    }

    /** Waits until the player's phone has role id's unit on its map (present), or no longer has it. */
    static void waitForUnit(final int id, final boolean present) throws Exception {
        waitUntil(new Check() { public boolean ok() throws Exception {
            return (call("Unit", "findById", id) != null) == present; } });
    }

    /** A second phone: a quick login (r=95) whose role enters the world on the start map (r=62, r=13); its role id. */
    static int anotherPhone() throws Exception {
        java.io.DataInputStream login = phone(0, "r=95");
        login.readByte();
        login.readUTF();
        login.readUTF();
        login.readByte();
        int id = login.readInt();
        phone(id, "r=62");
        phone(id, "r=13");
        return id;
    }

    /** 邻居小美's phone sends a chat line on its poll (r=12 msg=, encoded as the client encodes it). */
    static void neighborSays(String line) throws Exception {
        neighborsPhone("r=12&msg=" + hex(line));
    }

    /** How many requests the stand-in received whose address holds the given text. */
    static int count(String part) {
        int n = 0;
        synchronized (server.requests) {
            for (String request : server.requests) {
                n += request.contains(part) ? 1 : 0;
            }
        }
        return n;
    }

    /** The last request the stand-in received whose address holds the given text. */
    static String lastRequest(String part) {
        synchronized (server.requests) {
            for (int i = server.requests.size() - 1; i >= 0; i--) {
                if (server.requests.get(i).contains(part)) {
                    return server.requests.get(i);
                }
            }
        }
        return null;
    }
}
