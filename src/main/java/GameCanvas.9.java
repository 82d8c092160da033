import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    private int keyState = 0;
    private MapView board = null;
    private int frameCount = 0;
    private Graphics graphics;
    /**
     * Indices used here: 0 and 1 label the commands, 6 is the first mail row, and 9 prefixes error
     * text.
     */
    public static String[] labels = new String[] {
        "\u786e\u8ba4",
        "\u53d6\u6d88",
        "\u8bf7\u7a0d\u7b49",
        "\u5973",
        "\u7537",
        "\u9519\u8bef",
        "\u8fd4\u56de",
        "\u9009\u5355",
        "\u8f93\u5165",
        "\u767b\u51fa"};
    /**
     * Command types 4 and 3 are the MIDP OK and CANCEL types.
     */
    private static final Command okCommand = new Command(labels[0], 4, 1);
    private static final Command cancelCommand = new Command(labels[1], 3, 1);
    int state = 0;
    public static byte mode;
    public static int counter;
    Form form = null;
    static Form sharedForm;
    static String inputText;
    static StringBuffer textBuffer;
    int gender = 0;
    ContentFetcher connection = new ContentFetcher();
    byte[] buffer2 = null;
    public static int battleTime;
    public static byte roundNumber;
    public static Vector entries;
    public static long nextRefreshTime;
    int pendingAction = 0;
    public static String[] buyLabels;
    public static String[] chatLabels;
    public static String[] menuLabels;
    String[] lines = null;
    public static Vector records;
    ScriptEvent activeUnit = null;
    int itemCount = 0;
    boolean loaded = false;
    private static String articleText;
    public static int goldAmount;
    public static int coinAmount;
    static int currentChannel;
    private static int selectedIndex;
    private static String chatTitle;
    private static String bodyText;
    private static String[] cachedOptions;
    private static byte formKind;
    private static int iconId1;
    private static int actionCount;
    private static int actionLimit;
    String[] answerTexts;
    private static String defaultName;
    public static int[] followCodes;
    public static Hashtable attachments;
    public static int lastTileX;
    public static int lastTileY;
    public static byte cursor;

    /**
     * board must be set. -1 marks "none" for the index and id fields.
     */
    private void resetState() {
        loaded = false;
        articleText = null;
        goldAmount = 0;
        coinAmount = 0;
        board.panelImages[0] = null;
        board.panelImages[1] = null;
        selectedIndex = -1;
        chatTitle = null;
        bodyText = null;
        formKind = -1;
        iconId1 = -1;
        actionCount = -1;
        actionLimit = -1;
        answerTexts = null;
        cachedOptions = null;
        GameState.listMode = 1;
        GameState.listRows = 2;
        currentChannel = 0;
        board.sideLoad = null;
        MapView.blogImages = null;
    }

    private String buildNameUrl(String name) {
        // Also stores the name in defaultName as a side effect. The name is sent as hex of its UTF
        // bytes.
        defaultName = name;
        String base = buildRequestUrl((byte) 67, GameState.saveKey);
        String result = new StringBuffer().append(base).append("&pname=").append(GameState.toHex(GameState.toUtfBytes(defaultName))).toString();
        return result;
    }


    final void showMainMenu2() {
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, menuLabels, null, -1, -1, -1, -1, null, 1, 0);
        state = 57;
        setCommands(okCommand, cancelCommand);
    }

    private String buildUserUrl(int kind, String name) {
        String prefix = GameState.recordLabels[GameState.stage];
        String result = new StringBuffer().append(prefix).append("/k/h?r=65&p=").append(GameState.saveKey).append("&rtype=").append(kind).append("&username=").append(GameState.toHex(GameState.toUtfBytes(name))).toString();
        return result;
    }

    final void showChatSettings(int index, int flags) {
        String[] names = {"\u6e38\u620f\u7ade\u6280", "\u7ec4\u961f",
                         "\u7adf\u6280\u52a8\u753b", "\u6eda\u52a8\u804a\u5929",
                         "\u4e16\u754c\u804a\u5929",
                         "\u672c\u5730\u804a\u5929",
                         "\u516c\u4f1a\u804a\u5929"
        };
        String[] extra = new String[]{"\u804a\u5929\u63d0\u793a"};
        String[] items = new String[names.length + 1 + extra.length];
        // Row 0 holds labels[0], so a setting's row number is one more than its index in names.
        items[0] = labels[0];
        // Channel switches live in bits 8 and up, the extra switches in bits 16 and up
        int bit = 0x100;
        for (int i = 0; i < names.length; i++) {
            items[i + 1] = new StringBuffer().append(names[i]).append((flags & bit) == 0 ? ":\u5f00" : ":\u5173").toString();
            bit <<= 1;
        }
        bit = 0x10000;
        for (int i = 0; i < extra.length; ++i) {
            items[i + names.length + 1] = new StringBuffer().append(extra[i]).append((flags & bit) == 0 ? ":\u5f00" : ":\u5173").toString();
            bit <<= 1;
        }
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, items, null, -1, -1, -1, -1, null, 1, 0);
        ScrollMenu.currentInstance.selectItem(index);

        setCommands(cancelCommand, okCommand);
        state = 16;
    }

    final ScriptEvent resolveAction(Unit unit, byte group, byte index) {
        byte[] entry = null;
        ScriptEvent result = null;
        if ((entry = board.findMapEntry(group, index)) == null) {
            return null;
        }
        // Type 2 builds an event from entry bytes 4, 5 and 3. Type 4 loads a record and returns
        // null. Any other type also returns null.
        switch (entry[2]) {
            case 2:
                result = new ScriptEvent((byte) 4, unit.serial, (short) entry[4], (short) entry[5], (short) entry[3]);
                break;
            case 4:
                loadRecord(entry[4]);
                // With no event list loaded, the resume is deferred through pendingAction 271.
                if (ScriptEvent.eventList == null) {
                    pendingAction = 271;
                } else {
                    resumeGame();
                }
                break;
        }
        return result;
    }

    private String buildBattleUrl(int action, int arg) {
        String packedIds = "";
        Enumeration en;
        String uri;

        // With nothing pending and a queued player action, a type 19 event is queued instead and
        // the queued action is cleared, so the request still carries an event.
        if (ScriptEvent.pendingEvents.isEmpty() && (Unit.player != null && Unit.player.queuedAction >= 0)) {
            Unit.player.queuedAction = -1;
            ScriptEvent event = new ScriptEvent((byte) 19, GameState.saveKey, -1);
            ScriptEvent.pendingEvents.addElement(event);
        }
        String serializedEvents = ScriptEvent.exportPending(true);
        byte flags = computeFlags();
        en = MapView.imageCache.keys();
        // Image ids are listed with a trailing comma, for example "3,7,".
        while (en.hasMoreElements()) {
            packedIds = new StringBuffer().append(packedIds).append((Integer) en.nextElement()).append(",").toString();
        }
        String prefix = GameState.recordLabels[GameState.stage];
        uri = new StringBuffer().append(prefix).append("/k/h?r=").toString();
        uri = new StringBuffer().append(uri).append("12&p=").append(action).append("&t=").append(arg).append("&mapID=").append(MapView.mapId).append("&lf=").append(flags).append("&m=").append(packedIds).toString();
        if (serializedEvents != null && serializedEvents.length() > 0) {
            uri = new StringBuffer().append(uri).append("&d=").append(serializedEvents).toString();
        }
        // The chat text goes last and is drained by this call.
        uri = new StringBuffer().append(uri).append(takeMessageParam()).toString();
        return uri;
    }

    static final String buildStypeUrl(int style) {
        String address = buildRequestUrl((byte) 9, GameState.saveKey);
        String result = new StringBuffer().append(address).append("&stype=").append(style).toString();
        return result;
    }

    static final String buildRtypeUrl(int kind) {
        String address = buildRequestUrl((byte) 45, GameState.saveKey);
        String result = new StringBuffer().append(address).append("&rtype=").append(kind).toString();
        return result;
    }

    /**
     * textBuffer must be non-null. Clearing it before returning means each message is sent at most
     * once.
     */
    static final String takeMessageParam() {
        if (textBuffer.length() <= 0) {
            return "";
        }
        String text = textBuffer.toString();
        textBuffer.setLength(0);
        String result = new StringBuffer().append("&msg=").append(GameState.toHex(GameState.toUtfBytes(text))).toString();
        return result;
    }

    final void sendStateUpdate(boolean clear) {
        String uri = buildRequestUrl((byte) 13, GameState.saveKey);
        String result = new StringBuffer().append(uri).append("&mapID=").append(MapView.mapId).append("&t=").append(battleTime).toString();
        Object savedData;
        // true exports pending events and clears savedEvents. false sends entries and clears them.
        if (clear) {
            String events = ScriptEvent.exportPending(true);
            savedData = events;
            ScriptEvent.savedEvents.removeAllElements();
        } else {
            String encoded = GameState.toHex(ScriptEvent.encodeAll(entries.elements(), true));
            savedData = encoded;
            entries.removeAllElements();
        }
        if (savedData != null && ((String) savedData).length() > 0) {
            result = new StringBuffer().append(result).append("&d=").append(savedData).toString();
        }
        result = new StringBuffer().append(result).append(takeMessageParam()).toString();
        byte flags = computeFlags();
        String ids = "";
        Enumeration it = MapView.imageCache.keys();
        while (it.hasMoreElements()) {
            ids = new StringBuffer().append(ids).append((Integer) it.nextElement()).append(",").toString();
        }
        result = new StringBuffer().append(result).append("&lf=").append(flags).append("&m=").append(ids).toString();
        connection.enqueue(result);
    }

    // Flags telling the server which map resources the client still lacks
    public final byte computeFlags() {
        byte lf;
        lf = GameState.speed;
        if (Unit.player != null) {
            lf &= ~(byte) (Unit.player.statusFlags >> 8);
        }
        if (board.tileImages == null) {
            lf |= 0x0c;
        }
        if (MapView.mapData == null) {
            lf |= 0x01;
        }
        if (MapView.pendingMapId != MapView.mapId || MapView.minimapData == null) {
            lf |= 0x02;
        }
        if (Unit.player == null) {
            return lf;
        } else {
            // Bit 0x08 is requested for missing frames, overlays or minimap only when the player's
            // statusFlags bit 4 is set, but tileImages == null sets it anyway through 0x0c.
            if ((board.objectFrames == null || board.tileOverlays == null || MapView.minimapData == null) && (Unit.player.statusFlags & 4) != 0) {
                lf |= 0x08;
            }
            return lf;
        }
    }

    final int handleInit(int action, int arg) {
        switch (action) {
            case 1:
                if (!connection.hasWork()) {
                    sendStateUpdate(true);
                }
                ScriptEvent.tick();
                Unit.resetAll();
                frameCount = 0;
                break;

            case 2: {
                // Sends only when the connection is idle, so repeated frames do not queue
                // duplicate updates.
                if (!connection.hasWork()) {
                    sendStateUpdate(true);
                }
                int result;
                buffer2 = connection.takeResult();
                // Nothing has arrived yet, so the method waits and returns 0 to poll again next
                // frame.
                if (buffer2 == null) {
                    sleepAtLeast(300L);
                    break;
                } else
                if (buffer2[0] == 19) {
                    showError(new StringBuffer().append(labels[9]).append(buffer2[0]).toString(), (Exception) null);
                    buffer2 = null;
                    return 5;
                }
                try {
                    if ((result = handlePacket()) != 0) {
                        return result;
                    }
                }
                catch (Exception ex) {
                    break;
                }
                // With no event list to play, the method returns 15. Otherwise it returns 271.
                if (ScriptEvent.eventIndex < 0 || ScriptEvent.eventList == null) {
                    return 15;
                }
                return 271;
            }
            case 3:
                ScriptEvent.removeTimedMessage();
                ScriptEvent.showSpeechBubble(MapView.playerName);
                if (!Unit.loaded && Unit.unreadMail > 0) {
                    ScriptEvent.showSpeechBubble(new StringBuffer().append("\u4f60\u6709").append(Unit.unreadMail).append("\u5c01\u90ae\u4ef6,\u8bf7\u6ce8\u610f\u67e5\u6536!").toString());
                    Unit.loaded = true;
                }
                break;

            case 4:
                paintLoading(graphics);
                break;

        }
        return 0;
    }


    public final void readSnapshot(DataInputStream stream) throws Exception {
        battleTime = stream.readInt();

        // Both unit indexes are emptied before loading, so units from an earlier snapshot do not
        // remain.
        Unit.byName.clear();
        Unit.byKey.clear();
        Unit.loadAll(stream, true, GameState.saveKey);
        Unit.linkTree(true);

        boolean hasData;
        // When there is no map data, entries and cells are not read from the stream.
        if (!(hasData = board.loadMapData(stream, false))) {
            return;
        }
        board.loadMapEntries(stream);
        board.loadMapCells(stream);
    }

    public final void applyPayloads(byte[] first, byte[] second)
throws Exception {
    // The first payload replaces the tile set and the second is appended to it, so the order of
    // these calls matters. Null or empty payloads are skipped.
    if (first != null && first.length > 0) {
        board.loadTileSet(first);
    }
    if (second != null && second.length > 0) {
        board.appendTileSet(second);
    }
}


    final void readNotice(DataInputStream stream) throws Exception {
        int kind = stream.read();
        String text = stream.readUTF();
        // Kind 0 costs one unit of money before the hint is shown.
        if (kind == 0) {
            Unit.money--;
        }
        showHint(text);
    }

    final void readMailList(DataInputStream stream) throws Exception {
        int count = stream.read();
        String[] list1;
        attachments.clear();
        String[] detailList = null;
        boolean first = true;
        int i = 0;
        lastTileX = -1;
        lastTileY = -1;
        // stream.read() returns 0 to 255, or -1 at end of stream, so -1 also leads to the single
        // placeholder row.
        if (count <= 0) {
            list1 = new String[] {"\u65e0\u90ae\u4ef6"};
            followCodes = new int[] {-99};
        } else {
            // Layout: row 0 is the back item (code -99), row 1 is previous page (9983), rows 2 to
            // count+1 are mails keyed by id, and row count+2 is next page (9984). Example: count 3
            // gives 6 rows with next page at row 5.
            list1 = new String[count + 3];
            detailList = new String[count + 3];
            followCodes = new int[count + 3];
            list1[0] = labels[6];
            detailList[0] = new StringBuffer().append("\u603b\u90ae\u4ef6\u6570:").append(count).toString();
            followCodes[0] = -99;
            list1[1] = "\u4e0a\u4e00\u9875";
            detailList[1] = "\u4e0a\u4e00\u9875";
            followCodes[1] = 9983;
            list1[count + 2] = "\u4e0b\u4e00\u9875";
            detailList[count + 2] = "\u4e0b\u4e00\u9875";
            followCodes[count + 2] = 9984;
            i = 0;
            while (i < count) {
                    int id = stream.readInt();
                    String from = stream.readUTF();
                    String time = stream.readUTF();
                    String msg = stream.readUTF();
                    byte avatar = stream.readByte();
                    byte newFlag = stream.readByte();
                    String detail = new StringBuffer().append("\u53d1\u4ef6\u4eba:").append(from).append("\n").append("\u65f6\u95f4:").append(time).append("\n").append("\u5185\u5bb9:").append(msg).toString();
                    list1[i + 2] = new StringBuffer().append(newFlag == 1 ? "[\u4fdd\u62a4]" : "").append(from).toString();
                    detailList[i + 2] = detail;
                    followCodes[i + 2] = id;
                    // lastTileY starts at -1, which no smaller id would replace, so the first id
                    // seeds it. It ends as the smallest id and lastTileX as the largest.
                    if (first) {
                        first = false;
                        lastTileY = id;
                    }
                    if (lastTileX < id) {
                        lastTileX = id;
                    }
                    if (lastTileY > id) {
                        lastTileY = id;
                    }
                    byte[] packed = GameState.packMessage(id, from, time, msg, avatar, newFlag);
                    // Mails with the same id replace each other in attachments but still fill
                    // separate rows.
                    attachments.put(new Integer(id), packed);
                    i++;
            }
        }
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, list1, (int[]) null, -1, -1, -1, -1, detailList, 0, 0);
        state = 67;
        setCommands(okCommand, null);
    }

    final void showMailList(Hashtable table) {
        String[] list1 = null;
        String[] list2 = null;
        int count = table.size();
        if (table == null || count == 0) {
            list1 = new String[] {"\u65e0\u90ae\u4ef6"};
            followCodes = new int[] {-99};
        } else {
            list1 = new String[count + 3];
            list2 = new String[count + 3];
            followCodes = new int[count + 3];
            list1[0] = labels[6];
            list2[0] = new StringBuffer().append("\u603b\u90ae\u4ef6\u6570:").append(count).toString();
            followCodes[0] = -99;
            list1[1] = "\u4e0a\u4e00\u9875";
            list2[1] = "\u4e0a\u4e00\u9875";
            followCodes[1] = 9983;
            list1[count + 2] = "\u4e0b\u4e00\u9875";
            list2[count + 2] = "\u4e0b\u4e00\u9875";
            followCodes[count + 2] = 9984;
            int i = 0;
            byte[] in = null;
            int id = 0;
            // Rows follow Hashtable enumeration order, not id order. The row layout matches
            // readMailList.
            Enumeration en = table.elements();
            while (en.hasMoreElements()) {
                in = (byte[]) en.nextElement();
                id = ((Integer) GameState.unpackMessage(1, in)).intValue();
                int flag = ((Integer) GameState.unpackMessage(6, in)).intValue();
                String from = (String) GameState.unpackMessage(2, in);
                list1[i + 2] = new StringBuffer().append(flag == 1 ? "[\u4fdd\u62a4]" : "").append(from).toString();
                list2[i + 2] = GameState.formatMessage(in);
                followCodes[i + 2] = id;
                i++;
            }
        }
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, list1, (int[]) null, -1, -1, -1, -1, list2, 0, 0);
        state = 67;
        setCommands(okCommand, null);
    }

    private int readTurnData(DataInputStream stream)
throws Exception {
    battleTime = stream.readInt();
    byte round = stream.readByte();
    Unit.dirtyFlag = stream.readByte();
    roundNumber = round;
    // The countdown starts 5000 below the value sent and is measured from lastAction, which is set
    // on the next line.
    GameState.remainingTime = stream.readInt() - 5000;
    GameState.lastAction = System.currentTimeMillis();
    // The count is a signed byte, so values above 127 read as negative and the loop reads no
    // records.
    byte eventCount = stream.readByte();
    // Only this turn's events remain. Each is a fixed 12-byte record, and records with type 0 are
    // dropped.
    ScriptEvent.pendingEvents.removeAllElements();
    for (byte n = 0; n < eventCount; n++) {
        byte[] data = new byte[12];
        GameState.readFully(stream, data, 0, 12);
        ScriptEvent event;
        if ((event = new ScriptEvent(data)).type != 0) {
            ScriptEvent.queueEvent(event);
        }
    }
    GameState.emptyState = stream.readByte();
    byte hasDlg;
    // When the flag byte is positive, the rest of the packet is the stats panel.
    if ((hasDlg = stream.readByte()) > 0) {
        ScrollMenu.currentInstance = readStatsPanel(stream);
    }
    return 0;
}


    final int handleBattleEvent(int action, int arg) {
        switch (action) {
            case 1: {
                if (MainMidlet.display.getCurrent() == sharedForm) {
                    String text = "\u6218\u6597\u5b8c\u7ed3:";
                    switch (GameState.emptyState) {
                        case 0:
                            text = new StringBuffer().append(text).append("\u80dc\u5229").toString();
                            break;
                        case 1:
                        case 2:
                            text = new StringBuffer().append(text).append("\u6b7b\u4ea1").toString();
                            break;
                        case 3:
                            text = new StringBuffer().append(text).append("\u5e73\u624b").toString();
                            break;
                    }
                    addChatLine(text);
                }
                frameCount = 0;
                // Sets the end time 10000 ms ahead. Case 2 returns 14 once that time has passed.
                GameState.lastAction = System.currentTimeMillis() + 10000L;
                break;
            }
            case 2: {
                Unit unit1;
                int offset = 0;
                // Key 35 is handled as 8995 before it reaches processCommand.
                if (arg == 35) {
                    arg = 8995;
                }
                cursor = processCommand(arg, cursor, false);
                if (GameState.lastAction < System.currentTimeMillis()) {
                    return 14;
                }
                frameCount++;
                if (GameState.emptyState == 0) {
                    // A player in slot 6 or higher animates slots 6-13. Otherwise slots 0-7 are
                    // animated.
                    if (Unit.player.teamSlot >= 6) {
                        offset = 6;
                    }
                    for (int k = 0 + offset; k < 8 + offset; k++) {
                        if ((unit1 = Unit.slots[k]) != null) {
                            // Poses cycle every two frames. Frames 0-7 give 2,2,1,1,0,0,1,1.
                            unit1.pose = (byte) ((frameCount >> 1 & 3) == 0 ? 2 : frameCount >> 1 & 1);
                        }
                    }
                }
                ScriptEvent.processEvents();
                int hit;
                // A menu key ends the wait only while this canvas is the displayed screen.
                if (ScrollMenu.currentInstance != null && MainMidlet.display.getCurrent() == this && (hit = ScrollMenu.currentInstance.handleKey(arg, keyState)) >= 0) {
                    ScrollMenu.currentInstance = null;
                    return 14;
                }
                break;
            }
            case 3:
                ScrollMenu.currentInstance = null;
                GameState.currentRow = -1;
                Unit.player.pose = 0;
                board.releaseImages();
                break;

            case 4:
                if (ScrollMenu.currentInstance != null) {
                    board.topBarText = "\u7ed3\u675f";
                    board.drawFullScene(graphics);
                    board.drawOverlayObjects(graphics);
                    ScrollMenu.currentInstance.paint(graphics);
                }
                break;


        }
        return 0;
    }


    public static final ScrollMenu readStatsPanel(DataInputStream stream)
throws Exception {
    int gold = stream.readInt();
    int exp = stream.readInt();
    Unit.experience += exp;
    byte level = stream.readByte();
    byte count = stream.readByte();
    int i = 0;
    String[] labels;
    int[] values;
    // A level-up adds a leading row. Example: count 2 with a level-up gives 5 rows: level,
    // experience, gold and two read items. Without a level-up it gives 4 rows.
    if (Unit.player == null || level <= Unit.player.level) {
        labels = new String[count + 2];
        values = new int[count + 2];
    } else {
        labels = new String[count + 3];
        values = new int[count + 3];
        labels[i] = "\u5347\u7ea7!";
        values[i] = level;
        i++;
    }
    labels[i] = "\u7ecf\u9a8c";
    values[i] = exp;
    i++;
    labels[i] = "\u661f\u5e01";
    values[i] = gold;
    i++;
    if (count > 0) {
            for (int j = 0; j < count; j++) {
                labels[i] = stream.readUTF();
                values[i] = stream.readByte();
                i++;
            }
    }
    // Any bytes left after the item rows are read as buffs.
    if (stream.available() > 0) {
        Unit.readBuffs(stream);
    }
    ScrollMenu menu = new ScrollMenu(10, GameState.screenWidth - 60,
                                     GameState.screenHeight - 20, 55,
                                     labels, values, -1, -1, -1, -1, (String[]) null,
                                     1, 0);
    return menu;
}


    final int handleTurnEvent(int action, int arg) {
        switch (action) {
            case 1:
                // The update is skipped when emptyState is -1, and a finished run then returns 21
                // instead of 24.
                if (GameState.emptyState != -1) {
                    sendStateUpdate(false);
                }
                break;

            case 2: {
                int result;
                cursor = processCommand(arg, cursor, false);
                if ((result = ScriptEvent.runPending()) <= 0) {
                    if (GameState.emptyState == -1) {
                        return 21;
                    }
                    return 24;
                }
                break;
            }

            case 4:
                board.topBarText = new StringBuffer().append("\u56de\u5408").append(roundNumber).append(" \u8fdb\u884c\u4e2d").toString();
                board.drawFullScene(graphics);
                board.drawOverlayObjects(graphics);
                break;

        }
        return 0;
    }

    final int handleTimerEvent(int action, int arg) {
        String url;
        switch (action) {
            case 1: {
                url = GameState.toHex(ScriptEvent.encodeAll(ScriptEvent.pendingEvents.elements(), false));
                url = buildRequestUrl(31, GameState.saveKey, GameState.currentRow, url);
                url = new StringBuffer().append(url).append(takeMessageParam()).toString();
                connection.enqueue(url);
                // The next poll in case 2 waits until 1000 ms after this request.
                nextRefreshTime = System.currentTimeMillis() + 1000L;
                break;
            }

            case 2: {
                int result;
                sleepAtLeast(100L);
                // 65537 ends the wait at once, and 10794 toggles map labels before the command is
                // processed.
                if (arg == 65537) {
                    return 14;
                }
                if (arg == 10794) {
                    MapView.showLabels = !MapView.showLabels;
                }
                cursor = processCommand(arg, cursor, false);
                if ((result = receivePacket()) != 0) {
                    return result;
                }
                // Poll the server again once the refresh interval has passed
                if (!connection.hasWork() && System.currentTimeMillis() > nextRefreshTime) {
                    url = GameState.toHex(ScriptEvent.encodeAll(ScriptEvent.pendingEvents.elements(), false));
                    url = buildRequestUrl(31, GameState.saveKey, GameState.currentRow, url);
                    connection.enqueue(url);
                }
                break;
            }

            case 4:
                paintTurnWait(graphics);
                break;


            case 3:
                Unit.dirtyFlag = 0;
                break;

        }
        return 0;
    }


}
