import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// Main game canvas.
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    private int keyState = 0;
    private int clickPosition = 0;
    public static ScrollMenu activeMenu = null;
    private MapView board = null;
    private int frameCount = 0;
    private boolean needsRedraw = true;
    private boolean active = true;
    private Graphics graphics;
    public static String[] labels = {"\u786e\u8ba4", "\u53d6\u6d88", "\u8bf7\u7a0d\u7b49", "\u5973", "\u7537", "\u9519\u8bef", "\u8fd4\u56de", "\u9009\u5355", "\u8f93\u5165", "\u767b\u51fa"};
    private static final Command okCommand = new Command(labels[0], 4, 1);
    private static final Command cancelCommand = new Command(labels[1], 3, 1);
    private static Command selectCommand = new Command(labels[7], 4, 1);
    private static Command backCommand = new Command(labels[6], 3, 1);
    private static Command softKeyLeft;
    private static Command noCommand;
    int state = 0;
    int returnState = 0;
    public static String[] gameNames;
    public static String[] cachedNames;
    public static int[] idList;
    public static byte mode;
    public static int counter;
    private static String[] itemNames;
    private static int[] itemCodes;
    private static String[] entryNames;
    private static int[] menuIds;
    Form form = null;
    List list = null;
    static StringItem infoItem;
    static Vector messageList;
    static String inputText;
    int gender = 0;
    int columnCount = 0;
    ContentFetcher connection = new ContentFetcher();
    byte[] buffer2 = null;
    public static int battleTime;
    public static long nextRefreshTime;
    public static long lastLoadTime;
    int pendingAction = 0;
    public static String[] regionNames;
    int lastIndex = 0;
    public static int[] scores;
    public static String[] buyLabels;
    public static int actionType;
    public static String[] chatLabels;
    public static String[] friendNames;
    int[] itemIds = null;
    String title;
    short maxCount = 0;
    boolean busy2 = false;
    int cursor2;
    int cursorMax;
    private static final String[] profileFields;
    private static String[] hintTexts;
    private static byte provinceCode;
    public static int cursorIndex;
    boolean dirty = false;
    private static TextField ageField;
    private static TextField birthField;
    private static TextField ageField2;
    private static TextField dobField;
    private static TextField introField;
    boolean loaded = false;
    private static String articleText;
    public static int goldAmount;
    public static int coinAmount;
    private boolean confirmPending = false;
    private static String defaultName;
    private boolean busy3 = false;
    private String progressMessage = null;
    private static boolean debugMode;
    private static String notifyText;
    public static String[] texts;
    static boolean allowAllMenus;

    private int handleClearInfo(int state, int key) // confirm clearing the stored account
    {
        switch (state)
        {
            case 1: // init
                needsRedraw = true;
                String[] items = {labels[1], labels[0]};
                String[] messages = {"\u6e05\u9664\u672c\u673a\u4fe1\u606f\u5417?(\u9700\u91cd\u8f93\u5e10\u53f7\u5bc6\u7801)"};
                ScrollMenu.currentInstance = new ScrollMenu(items, null, messages);
                setCommands(null, okCommand);
                break;
            case 2: // input
                int result;
                if ((result = ScrollMenu.currentInstance.handleKey(key, keyState)) == 0)
                {
                    return 5;
                }
                if (result == 1)
                {
                    GameState.deleteSave();
                    return 5;
                }
                break;
            case 3: // cleanup
                clearCommands();
                ScrollMenu.currentInstance = null;
                break;
            case 4: // draw
                if (ScrollMenu.currentInstance != null)
                {
                    ScrollMenu.currentInstance.paint(graphics);
                }
                break;
        }
        return 0;
    }

    private int handleCharacterSelect(int state, int key) // char select
    {
        String title = "";
        int fillColor = 0xFEFEFE;
        int strokeColor = 0xC8447A;
        if (Unit.player != null)
        {
            title = Unit.player.description;
        }
        switch (state)
        {
            case 1: // init
                String[] names = {"\u89d2\u8272\u5217\u8868\u9519\u8bef"};
                idList = new int[]{-3};
                Unit.player = null;
                if (Unit.pending != null && Unit.pending.size() != 0)
                {
                    names = new String[Unit.pending.size()];
                    idList = new int[Unit.pending.size()];
                    int index = 0;
                    Enumeration elements = Unit.pending.elements();
                    while (elements.hasMoreElements())
                    {
                        Unit unit;
                        if ((unit = (Unit) elements.nextElement()) == null)
                        {
                            continue;
                        }
                        if (index == 0 && unit.serial > 0)
                        {
                            Unit.player = unit;
                        }
                        names[index] = unit.name;
                        idList[index] = unit.serial;
                        index++;
                    }
                }
                frameCount = 0;
                int listHeight = GameState.screenWidth * 3 / 4 - 12;
                ScrollMenu.currentInstance = new ScrollMenu(GameState.screenWidth / 4, GameState.halfScreenHeight >> 1, listHeight, GameState.halfScreenHeight, names, null, -1, -1, -1, -1, null, -1, 6, 1, 1, 0, 0, 0);
                setCommands(okCommand, cancelCommand);
                MainMidlet.display.setCurrent(this);
                needsRedraw = true;
                return 0;
            case 3: // cleanup
                Unit.player = null;
                clearCommands();
                ScrollMenu.currentInstance = null;
                return 0;
            case 2: // input
                if (key == 65537)
                {
                    return 5;
                }
                if (Unit.player != null)
                {
                    frameCount++;
                    if (frameCount > Integer.MAX_VALUE)
                    {
                        frameCount = 0;
                    }
                    Unit.player.visible = (byte) (frameCount % 10 / 5);
                    Unit.player.side = (byte) (frameCount % 20 / 10 + (1 - frameCount % 40 / 20) * 2);
                }
                int keyCode = key;
                int result = mapKeyAction(key, ScrollMenu.currentInstance, idList);
                if (keyCode == 0x32 || keyCode == 0x38)
                {
                    int unitId;
                    if ((unitId = idList[ScrollMenu.currentInstance.selectedIndex]) <= 0)
                    {
                        return 0;
                    }
                    Unit unit;
                    if ((unit = Unit.findPending(unitId)) != null)
                    {
                        Unit.player = unit;
                        frameCount = 0;
                    }
                }
                if (result == -9999)
                {
                    return 6;
                }
                if (result == -3)
                {
                    return 6;
                }
                if (result > 0)
                {
                    GameState.saveKey = result;
                    return 8;
                }
                if (result == -1)
                {
                    return 33;
                }
                if (result == -2)
                {
                    return 34;
                }
                return 0;
            case 4: // draw
                graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                if (Unit.player != null && Unit.player.level == 0)
                {
                    MapView.drawCheckerboard(graphics, 0xFCCF9F, 0xFDE8CF, 16, 16);
                }
                else
                {
                    MapView.drawCheckerboard(graphics, 0x9FDCFC, 0xCFECFD, 16, 16);
                }
                board.drawFramedPanel(graphics, 0xD9D9FE, 0xE45893, 8, 4, GameState.screenWidth - 16, 24);
                MapView.drawColoredOutlinedText(graphics, 0xC8447A, 0xFEFEFE, texts[40], GameState.halfScreenWidth, 8, 17);
                board.drawFramedPanel(graphics, 0xFEFED4, 0xC8447A, 8, GameState.screenHeight - 28, GameState.screenWidth - 16, 24);
                MapView.drawColoredOutlinedText(graphics, strokeColor, fillColor, title, GameState.halfScreenWidth, GameState.screenHeight - 24, 17);
                if (Unit.player != null)
                {
                    board.drawActorBody(graphics, Unit.player, 0, 0);
                }
                if (ScrollMenu.currentInstance != null)
                {
                    ScrollMenu.currentInstance.paint(graphics);
                }
                else
                {
                    paintLoading(graphics);
                }
                return 0;
        }
        return 0;
    }

    private int handleProfileFormState(int state, int key) // profile form input
    {
        switch (state)
        {
            case 1: // init
                showRegionList(true);
                return 0;
            case 2: // input
                if (form != null)
                {
                    if (key <= 0)
                    {
                        return 0;
                    }
                    if (key == 65536)
                    {
                        hintTexts[3] = ageField2.getString().trim();
                        hintTexts[4] = dobField.getString().trim();
                        hintTexts[6] = ageField.getString().trim();
                        hintTexts[7] = birthField.getString().trim();
                        GameState.title = introField.getString().trim();
                        if ("".equals(GameState.title))
                        {
                            showAlert(texts[41], form);
                            return 0;
                        }
                        if ("".equals(hintTexts[3]))
                        {
                            showAlert(texts[42], form);
                            return 0;
                        }
                        return 9;
                    }
                    if (key == 65537)
                    {
                        form = null;
                        return 6;
                    }
                    return 0;
                }
                if (list != null && key >= 0)
                {
                    if (key == 65536)
                    {
                        provinceCode = (byte) list.getSelectedIndex();
                        hintTexts = new String[profileFields.length];
                        for (int index = 0; index < hintTexts.length; index++)
                        {
                            hintTexts[index] = "";
                        }
                        form = createProfileForm(true);
                        ((Displayable)form).addCommand(okCommand);
                        ((Displayable)form).addCommand(cancelCommand);
                        ((Displayable)form).setCommandListener(this);
                        MainMidlet.display.setCurrent(form);
                        list = null;
                    }
                    return 0;
                }
                return 0;
            case 3: // cleanup
                form = null;
                MainMidlet.display.setCurrent(this);
                return 0;
        }
        return 0;
    }

    private int handleDeleteCharacter(int state, int key) // delete character
    {
        switch (state)
        {
            case 1: // init
            {
                int count = 0;
                Enumeration elements = Unit.pending.elements();
                while (elements.hasMoreElements())
                {
                    Unit unit;
                    if ((unit = (Unit) elements.nextElement()) != null && unit.serial > 0)
                    {
                        count++;
                    }
                }
                String[] names = new String[count + 1];
                String[] prompt = {"\u5220\u9664\u89d2\u8272"};
                idList = new int[count + 1];
                names[0] = labels[6];
                idList[0] = -9999;
                int slot = 1;
                Enumeration secondElements = Unit.pending.elements();
                while (secondElements.hasMoreElements())
                {
                    Unit unit;
                    if ((unit = (Unit) secondElements.nextElement()) != null && unit.serial > 0)
                    {
                        names[slot] = unit.name;
                        idList[slot] = unit.serial;
                        slot++;
                    }
                }
                ScrollMenu.currentInstance = new ScrollMenu(names, null, prompt);
                setCommands(backCommand, okCommand);
                this.state = 1;
                return 0;
            }
            case 3: // cleanup
                ScrollMenu.currentInstance = null;
                clearCommands();
                idList = null;
                return 0;
            case 2: // input
                int chosen = mapKeyAction(key, ScrollMenu.currentInstance, idList);
                if (this.state == 1)
                {
                    if (chosen == -9999)
                    {
                        return 32;
                    }
                    if (chosen > 0)
                    {
                        Unit unit;
                        if ((unit = Unit.findPending(chosen)) == null)
                        {
                            showError(texts[43], (Exception) null);
                            return 32;
                        }
                        String[] choices = {"\u5426", "\u662f\u7684"};
                        String[] prompt = {"\u4f60\u786e\u5b9a\u8981\u5220\u9664\u89d2\u8272 " + unit.name + " \u5417?"};
                        ScrollMenu.currentInstance = new ScrollMenu(choices, null, prompt);
                        idList = new int[]{-9999, chosen};
                        this.state = 2;
                    }
                }
                else if (this.state == 2)
                {
                    if (chosen == -9999)
                    {
                        return 32;
                    }
                    if (chosen > 0)
                    {
                        sendCharacterRequest(chosen);
                    }
                }
                byte[] payload;
                if ((payload = connection.takeResult()) == null)
                {
                    return 0;
                }
                DataInputStream stream;
                int errorCode;
                if ((errorCode = readRoleList(stream = toStream(payload))) > 0)
                {
                    return 32;
                }
                showError("\u5220\u9664\u51fa\u9519!(" + errorCode + ")", (Exception) null);
                return 5;
            case 4: // draw
                MapView.drawCheckerboard(graphics, 0xFCCF9F, 0xFDE8CF, 16, 16);
                if (ScrollMenu.currentInstance != null)
                {
                    ScrollMenu.currentInstance.paint(graphics);
                }
                if (connection.hasWork())
                {
                    paintLoading(graphics);
                }
                return 0;
        }
        return 0;
    }

    private void sendCharacterRequest(int id)
    {
        String url = GameState.serverHosts[GameState.level] + "/k/h?r=" + 94 + "&username=" + GameState.toHex(GameState.toUtfBytes(GameState.playerName)) + "&password=" + GameState.partnerName + "&op=" + GameState.phase + "&ver=" + GameState.maxItems + "&p=" + id;
        connection.enqueue(url);
    }

    private void readCharacterInfo(DataInputStream stream) throws Exception
    {
        byte gridX = Unit.player.gridX;
        byte gridY = Unit.player.gridY;
        int pixelX = Unit.player.pixelX;
        int pixelY = Unit.player.pixelY;
        byte side = Unit.player.side;
        String description = Unit.player.description;
        Vector children = Unit.player.children;
        Unit parent = Unit.player.parent;
        Unit.readOne(stream, true, Unit.player.serial, true);
        Unit.readBuffs(stream);
        Unit.player.gridX = gridX;
        Unit.player.gridY = gridY;
        Unit.player.pixelX = pixelX;
        Unit.player.pixelY = pixelY;
        Unit.player.side = side;
        Unit.player.parent = parent;
        Unit.player.children = children;
        Unit.player.description = description;
        String text = stream.readUTF();
        if (busy3 || "".equals(text))
        {
            progressMessage = text;
        }
        else
        {
            appendChat(text);
        }
    }

    // ===== Menu / flag handling =====
    final void sendPendingMail() // sends the completed script events
    {
        if (ScriptEvent.completedEvents.isEmpty())
        {
            ScriptEvent.messages.removeAllElements();
            return;
        }
        String encoded = GameState.toHex(ScriptEvent.encodeAll(ScriptEvent.completedEvents.elements(), false));
        String url = buildRequestUrl((byte) 20, GameState.saveKey);
        String withData = url + "&d=" + encoded;
        String withFlags = withData + "&lf=" + computeFlags();
        String withEntry = withFlags + "&e=" + GameState.lastAction;
        String withPassword = withEntry + "&pw=" + GameState.partnerName;
        String full = withPassword + "&in=" + GameState.toHex(ScriptEvent.concatRecords(ScriptEvent.messages));
        ScriptEvent.messages.removeAllElements();
        connection.enqueue(full);
        ScriptEvent.completedEvents.removeAllElements();
    }

    public final void setCommands(Command left, Command right)
    {
        clearCommands();
        softKeyLeft = left;
        noCommand = right;
        if (left != null)
        {
            addCommand(left);
        }
        if (right != null)
        {
            addCommand(right);
        }
    }

    public final void updateSoftKeys() // soft-key update
    {
        if (MapView.menuState == 1 && !allowAllMenus)
        {
            setCommands(okCommand, null);
        }
        else
        {
            setCommands(selectCommand, null);
        }
    }

    private void clearCommands()
    {
        removeCommand(okCommand);
        removeCommand(cancelCommand);
        removeCommand(selectCommand);
        removeCommand(backCommand);
        softKeyLeft = null;
        noCommand = null;
    }

    final void cancelSelection() // cancel current selection
    {
        setCommands(okCommand, null);
        ScrollMenu.currentInstance = null;
        ScrollMenu.lastChosenIndex = -1;
        state = 8;
    }

    final int handleFlags()
    {
        int flags;
        if ((flags = ScriptEvent.runNextEvent()) < 0)
        {
            return 0;
        }
        if ((flags & 0x10) != 0)
        {
            boolean hadMessages = true;
            if (ScriptEvent.completedEvents.isEmpty())
            {
                hadMessages = false;
            }
            sendPendingMail();
            updateSoftKeys();
            state = 0;
            ScriptEvent.eventIndex = -1;
            ScriptEvent.eventList = null;
            ScrollMenu.currentInstance = null;
            if (hadMessages)
            {
                return 15;
            }
            return 0;
        }
        else if ((flags & 2) != 0)
        {
            if (ScriptEvent.pendingEvents.size() > 0)
            {
                String url = buildBattleUrl(GameState.saveKey, battleTime);
                connection.enqueue(url);
            }
            sendPendingMail();
            ScriptEvent.eventIndex = -1;
            ScriptEvent.eventList = null;
            Unit.statsLoaded = false;
            return 14;
        }
        else if ((flags & 4) != 0)
        {
            String url = buildBattleUrl(GameState.saveKey, battleTime);
            connection.enqueue(url);
            return 15;
        }
        else if ((flags & 0x20) != 0)
        {
            sendPendingMail();
            ScriptEvent.eventIndex = -1;
            ScriptEvent.eventList = null;
            openEventScreen();
            return 0;
        }
        else if ((flags & 0x40) != 0)
        {
            sendPendingMail();
            ScriptEvent.eventIndex = -1;
            ScriptEvent.eventList = null;
            openEventList();
            return 0;
        }
        else
        {
            return 0;
        }
    }

    // ===== State transition =====
    final int handleStateChange(int state, int arg)
    {
        switch (state)
        {
            case 1: // init
                lastIndex = 0;
                board.pulse = 0;
                MapView.selected = Unit.player;
                if (!Unit.statsLoaded && !MapView.paused)
                {
                    String url = buildRequestUrl((byte) 27, GameState.saveKey);
                    connection.enqueue(url);
                }
                pendingAction = 0;
                if (arg == 1 && ScriptEvent.nextIndex != MapView.mapId)
                {
                    arg = 2;
                }
                switch (arg)
                {
                    case 1:
                        cancelSelection();
                        return 0;
                    case 2:
                        updateSoftKeys();
                        frameCount = GameState.screenHeight;
                        this.state = 0;
                        ScriptEvent.eventIndex = -1;
                        ScriptEvent.eventList = null;
                        return 0;
                    case 0:
                        updateSoftKeys();
                        ScrollMenu.currentInstance = null;
                        itemNames = null;
                        itemCodes = null;
                        entryNames = null;
                        menuIds = null;
                        GameState.cacheIndex = -1;
                        GameState.selectedPlotId = -1;
                        if (dirty)
                        {
                            resetProfile();
                        }
                        if (loaded)
                        {
                            resetState();
                        }
                        if (busy2)
                        {
                            busy2 = false;
                        }
                        if (debugMode)
                        {
                            debugMode = false;
                        }
                        if (confirmPending)
                        {
                            confirmPending = false;
                        }
                        if (active)
                        {
                            active = false;
                            String[] menuItems = {"\u5728\u7ebf\u901f\u914d", "\u8bba\u575b", "\u804a\u5929\u5ba4", "\u535a\u5ba2", "\u90ae\u7bb1", "\u865a\u62df\u4e16\u754c"};
                            idList = new int[]{10809, 10801, 8995, 10802, 10803, -0x63};
                            ScrollMenu.currentInstance = new ScrollMenu(menuItems, null, null);
                            this.state = 0x5D;
                            setCommands(backCommand, okCommand);
                        }
                        break;
                }
                return 0;
            case 2: // input
                return handleInput(arg);
            case 3: // cleanup
                clearCommands();
                return 0;
            case 4: // draw
                board.drawScene(graphics);
                board.drawDebugInfo(graphics, (char) (clickPosition >> 8), connection.hasWork());
                board.drawOverlayObjects(graphics);
                if ((Unit.player.flags & 0x800) == 0)
                {
                    board.drawMessages(graphics);
                }
                if (frameCount < GameState.screenHeight)
                {
                    int step = 0;
                    frameCount += 16;
                    graphics.setColor(0xF6D2E2);
                    graphics.fillRect(0, 0, GameState.screenWidth, GameState.halfScreenHeight - (frameCount >> 1));
                    graphics.fillRect(0, GameState.halfScreenHeight + (frameCount >> 1), GameState.screenWidth, GameState.halfScreenHeight - (frameCount >> 1) + 2);
                }
                else
                {
                    frameCount++;
                }
                if (busy3)
                {
                    paintProgress(graphics);
                    return 0;
                }
                if (dirty)
                {
                    MapView.drawCheckerboard(graphics, 0xFDE8CF, 0xFCCF9F, 16, 16);
                    board.drawButtons(graphics, cursorIndex, 8, 8);
                }
                if (loaded)
                {
                    board.drawTopBarText(graphics, goldAmount, coinAmount, articleText);
                }
                if (debugMode)
                {
                    board.drawSpeechBubble(graphics, notifyText);
                }
                if (confirmPending)
                {
                    board.drawInfoBox(graphics, defaultName);
                }
                if (busy2)
                {
                    board.drawSelectPrompt(graphics, cursor2, cursorMax);
                }
                if (pendingAction != 0)
                {
                    paintLoading(graphics);
                    return 0;
                }
                if (ScrollMenu.currentInstance != null)
                {
                    ScrollMenu.currentInstance.paint(graphics);
                }
                if (loaded)
                {
                    board.drawLabels(graphics);
                    board.drawMessages(graphics);
                }
                break;
        }
        return 0;
    }
}
