import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private int keyState = 0;
    public static ScrollMenu activeMenu = null;
    private MapView board = null;
    private int frameCount = 0;
    private boolean needsRedraw = true;
    private Graphics graphics;
    public static String[] labels = {"确认", "取消", "请稍等", "女", "男", "错误", "返回", "选单", "输入", "登出"};
    private static final Command okCommand = new Command(labels[0], Command.OK, 1);
    private static final Command cancelCommand = new Command(labels[1], Command.CANCEL, 1);
    private static Command selectCommand = new Command(labels[7], Command.OK, 1);
    private static Command backCommand = new Command(labels[6], Command.CANCEL, 1);
    int state = 0;
    public static byte statusByte;
    public static int statusValue;
    Form form = null;
    List list = null;
    static Form sharedForm;
    static StringBuffer textBuffer;
    int pendingAction = 0;
    int lastIndex = 0;
    int pageIndex = 0;
    ContentFetcher connection = new ContentFetcher();
    byte[] pendingData = null;
    public static int battleTime;
    public static short currentSceneId;
    public static Vector entries;
    public static long nextRefreshTime;
    public static long lastUpdateTime;
    int scrollOffset = 0;
    int scrollLimit = 0;
    public static int[] scores;
    public static byte[] buffer;
    public static int actionType;
    public static int blogId;
    public static String[] messageTexts;
    public static int[] chatCodes;
    int messageCount;
    String[] optionTexts = null;
    public static String[] nameList;
    public static int[] costs;
    ScriptEvent activeUnit = null;
    int currentRow = -1;
    int itemCount = 0;
    int[] itemIds = null;
    String title;
    String[] itemLabels = null;
    int defaultId;
    int[] countList;
    String[] commandTexts = null;
    public static byte cursor;
    private static String[] buttonLabels;
    public static String[] categoryNames;
    public static final String[] exitMenuLabels;
    public static final int[] exitMenuCodes;
    static boolean showingHelp;
    static boolean myTurn;
    static boolean showingProfile;
    static boolean showingShop;
    private void sendGameResult(int i1, short s) {
        // Pending events are exported before the queue is cleared, so each event goes out in
        // exactly one request.
        String s1 = ScriptEvent.exportPending(true);
        ScriptEvent.clearAllEvents();
        String s2 = new StringBuffer().append(buildRequestUrl((byte) 84, Unit.player.serial)).append("&gid=").append(i1).append("&gtype=")
                .append(GameState.selectedSlot).append("&t=").append(battleTime).append("&d=").append(s1).append("&round=").append(s).append("&lf=")
                .append(computeFlags()).append(takeMessageParam()).append("&s=").append(GameState.currentTile).toString();
        connection.enqueue(s2);
    }
    // Reads a game update: optional board state, queued events, then optional player records.
    private int readUpdate(DataInputStream stream) throws Exception {
        Object o1 = null;
        int spare1 = 0;
        int spare2 = 0;
        battleTime = stream.readInt();
        // A negative time marks an error reply. Only the message follows, and nothing else is
        // read.
        if (battleTime < 0) {
            String message;
            showSystemMessage(message = stream.readUTF());
            return 0;
        }
        boolean hasMap;
        if (hasMap = stream.readBoolean()) {
            currentSceneId = stream.readShort();
            GameState.focusY = stream.readInt();
            GameState.selectedSlot = stream.readByte();
            int turnId = stream.readInt();
            byte cols = stream.readByte();
            byte rows;
            // Columns are read before rows to match the stream order, and each row is exactly cols
            // bytes.
            byte[][] cells = new byte[rows = stream.readByte()][cols];
            for (int i = 0; i < rows; i++) {
                GameState.readFully(stream, cells[i], 0, cols);
            }
            // Each value arrives as a signed byte, so its range is -128 to 127 after widening.
            short newTouchX = (short) stream.readByte();
            short newTouchY = (short) stream.readByte();
            short newTouchId = (short) stream.readByte();
            GameState.focusX = turnId;
            // The flag is true when the turn id from the server differs from saveKey. moveCursor
            // ignores keys while it is true, and the turn timer queues its timeout event only
            // while it is false.
            myTurn = GameState.focusX != GameState.saveKey;
            // showingProfile holds the flag from the previous update, so the 30-second countdown
            // and the warning and timeout guards reset only when the flag flips, not on every
            // update.
            if (showingProfile != myTurn) {
                if (MainMidlet.display.getCurrent() == sharedForm && showingProfile) {
                    addChatLine("[提示]轮到你了!");
                }
                GameState.countdown = 30000;
                GameState.timeStamp = System.currentTimeMillis();
                showingShop = false;
                showingHelp = true;
                showingProfile = myTurn;
            }
            MapView.minimapData = cells;
            MapView.gridCols = cols;
            MapView.gridRows = rows;
            // A changed touch column makes the board blink for the next 11 s.
            if (newTouchX != GameState.touchX) {
                MapView.blinkTime = System.currentTimeMillis() + 11000L;
            }
            GameState.touchX = newTouchX;
            GameState.touchY = newTouchY;
            GameState.touchId = newTouchId;
        }
        // The count is a signed byte. Each event is a fixed 12-byte record, queued under its own
        // value.
        byte count = stream.readByte();
        for (int i = 0; i < count; i++) {
            byte[] bytes = new byte[12];
            GameState.readFully(stream, bytes, 0, 12);
            ScriptEvent event;
            ScriptEvent.queueEventFor(event = new ScriptEvent(bytes), new Integer(event.value));
        }
        boolean hasPlayers;
        if (!(hasPlayers = stream.readBoolean())) {
            return 0;
        }
        byte playerCount;
        // Records go into a two-slot array, the own player in slot 0 and the other in slot 1, so a
        // count above 2 aborts the read.
        if ((playerCount = stream.readByte()) > 2) {
            return 0;
        }
        GameState.plots = new Unit[playerCount];
        for (int i = 0; i < playerCount; i++) {
            Unit player;
            (player = new Unit()).serial = stream.readInt();
            player.name = stream.readUTF();
            player.description = stream.readUTF();
            player.speed = stream.readShort();
            player.hp = stream.readShort();
            player.mp = stream.readShort();
            player.maxHp = stream.readShort();
            // The group and the opponent name come from Unit.findById rather than the stream, so
            // every serial here must already be known there.
            player.group = Unit.findById(player.serial).group;
            if (player.serial == GameState.saveKey) {
                GameState.plots[0] = player;
            } else {
                GameState.plots[1] = player;
                GameState.currentName = Unit.findById(player.serial).name;
            }
        }
        // Animation frames follow the player records. 28 is returned only when the packet is read
        // to its end.
        board.loadAnimFrames(stream);
        return 28;
    }
    private int handleStartState(int action, int key) {
        switch (action) {
            case 1:
                frameCount = 0;
                needsRedraw = true;
                setCommands(null, cancelCommand);
                MapView.minimapData = (byte[][]) null;
                // A report is added only while the connection is idle, so repeated ticks do not
                // pile up duplicate requests.
                if (!this.connection.hasWork()) {
                    ScriptEvent event = new ScriptEvent((byte) 38, GameState.focusY, (short) 13, (short) -1, Unit.player.serial);
                    ScriptEvent.savedEvents.addElement(event);
                    sendGameResult(GameState.focusY, (short) -1);
                }
                entries.removeAllElements();
                break;
            case 2:
                // The first tick only sets flag 4 and returns. Polling starts on the following
                // tick.
                if ((Unit.player.flags & 4) == 0) {
                    Unit.player.flags |= 4;
                    return 0;
                }
                // Key 65537 leaves with 14 before any events are processed.
                if (key == 65537) {
                    return 14;
                }
                ScriptEvent.processEvents();
                if (!this.connection.hasWork()) {
                    ScriptEvent event = new ScriptEvent((byte) 38, GameState.focusY, (short) 13, (short) -1, Unit.player.serial);
                    ScriptEvent.savedEvents.addElement(event);
                    sendGameResult(GameState.focusY, (short) -1);
                }
                // The 50 ms sleep bounds how fast this loop polls.
                sleepAtLeast(50L);
                return receivePacket();
            case 3:
                resetSession();
                ScriptEvent.clearAllEvents();
                MapView.selected = null;
                break;
            case 4:
                paintLoading(graphics);
                break;
        }
        return 0;
    }
    private int handleRunState(int action, int key) {
        int returnCode = 0;
        int spare1 = 0;
        int spare2 = 0;
        switch (action) {
            case 1:
                ScriptEvent.pendingEvents.removeAllElements();
                needsRedraw = true;
                ScrollMenu.currentInstance = null;
                // Entering the state polls only once the refresh window has passed.
                if (!this.connection.hasWork() && nextRefreshTime < System.currentTimeMillis()) {
                    sendGameResult(GameState.focusY, currentSceneId);
                    nextRefreshTime = System.currentTimeMillis() + 10000L;
                }
                setCommands(null, selectCommand);
                state = 0;
                GameState.countdown = 30000;
                GameState.timeStamp = System.currentTimeMillis();
                showingShop = false;
                if (MainMidlet.display.getCurrent() == sharedForm) {
                    addChatLine("[提示]游戏开始啦!");
                }
                showingHelp = true;
                break;
            case 2:
                // Count down the turn timer; on timeout a forfeit event is queued once.
                if (System.currentTimeMillis() - GameState.timeStamp > 200L) {
                    long now = System.currentTimeMillis();
                    // The countdown drops by the real elapsed time, checked at most every 200 ms.
                    // From 30000 with 250 ms elapsed it becomes 29750.
                    GameState.countdown = (int) (GameState.countdown - (now - GameState.timeStamp));
                    GameState.timeStamp = now;
                    if (MainMidlet.display.getCurrent() == sharedForm && showingHelp && !myTurn && GameState.countdown <= 5000) {
                        addChatLine("[提示]时间快到了!否则放弃了哦!");
                        showingHelp = false;
                    }
                    if (GameState.countdown <= 0) {
                        // showingShop makes the timeout event queue only once per countdown.
                        // nextRefreshTime = 0 lets the next idle poll send it at once.
                        if (!showingShop && !myTurn) {
                            ScriptEvent event = new ScriptEvent((byte) 38, GameState.focusY, (short) 9, (short) -1, Unit.player.serial);
                            showingShop = true;
                            ScriptEvent.savedEvents.addElement(event);
                            nextRefreshTime = 0L;
                        }
                        GameState.countdown = 0;
                    }
                }
                switch (state) {
                    case 0:
                        moveCursor(key);
                        break;
                    case 84:
                        key = mapKeyAction(key, ScrollMenu.currentInstance, exitMenuCodes);
                        break;
                    case 87:
                        // In the info panel, key 65539 or a handleKey result of 0 closes it
                        // through -9999. A result of -1 becomes 0, so nothing happens.
                        if (key == 65539) {
                            key = -9999;
                        } else if ((key = ScrollMenu.currentInstance.handleKey(key, keyState)) == 0) {
                            key = -9999;
                        } else if (key == -1) {
                            key = 0;
                        }
                        break;
                }
                if (!this.connection.hasWork() && nextRefreshTime < System.currentTimeMillis()) {
                    sendGameResult(GameState.focusY, currentSceneId);
                    // After each send the next poll waits 2 s while myTurn is true, otherwise 10
                    // s.
                    nextRefreshTime = System.currentTimeMillis() + (myTurn ? 2000 : 10000);
                }
                returnCode = handleMenuKey(key);
                int packetCode = receivePacket();
                int eventCode;
                // Event result 1 with pending action 2 takes precedence over any packet code.
                // pendingAction is set to -1 first, so 29 is returned once per such event.
                if ((eventCode = ScriptEvent.processEvents()) == 1 && ScriptEvent.pendingAction == 2) {
                    ScriptEvent.pendingAction = -1;
                    return 29;
                }
                if (packetCode != 0) {
                    return packetCode;
                }
                break;
            case 4:
                board.drawMinimapPanel(graphics);
                board.drawOverlayObjects(graphics);
                if (this.connection.hasWork() && myTurn) {
                    refreshWaitFrames();
                    frameCount++;
                    // Resetting before overflow keeps the modulo non-negative. frameCount % 10 / 5
                    // gives 0 for frames 0-4 and 1 for frames 5-9, so buttonLabels needs at least
                    // two entries.
                    if (frameCount >= Integer.MAX_VALUE) {
                        frameCount = 0;
                    }
                    graphics.drawString(buttonLabels[frameCount % 10 / 5], GameState.halfScreenWidth, GameState.halfScreenHeight, 17);
                }
                if ((Unit.player.flags & 0x800) == 0) {
                    board.drawMessages(graphics);
                }
                if (ScrollMenu.currentInstance != null) {
                    ScrollMenu.currentInstance.paint(graphics);
                }
                break;
        }
        return returnCode;
    }
    private int handleResultState(int action, int key) {
        switch (action) {
            case 1:
                // The result screen returns 14 on its own after 10 s if no key closes it first.
                nextRefreshTime = System.currentTimeMillis() + 10000L;
                String[] resultTexts = {"游戏结束", "没有奖励"};
                int[] resultValues = {-999999, -999999};
                switch (GameState.emptyState) {
                    case 10:
                        resultTexts = new String[]{"玩家已经逃跑"};
                        resultValues = new int[]{-999999};
                        break;
                    case 12:
                        String[] roundTexts = {new StringBuffer().append("你赢了")
                                .append(GameState.opponentFled ? ",对方已逃跑!" : "!")
                                .append("\n分数 +").append(GameState.opponentFled ? "1" : "1").toString(), "和局!\n分数 +0",
                                new StringBuffer().append("你输了")
                                .append(GameState.opponentFled ? ",你已逃跑!" : "!").append("\n分数 -")
                                .append(GameState.opponentFled ? "2" : "1").toString()};
                        // opponentFled is cleared once the texts are built, so it affects a single
                        // result.
                        GameState.opponentFled = false;
                        // pendingPlot equal to the own serial is a win, 0 is a draw, and anything
                        // else is a loss.
                        String roundText = GameState.pendingPlot == Unit.player.serial ? roundTexts[0] : GameState.pendingPlot == 0 ? roundTexts[1] : roundTexts[2];
                        resultTexts = new String[]{roundText};
                        resultValues = new int[]{-999999};
                        break;
                }
                // emptyState is consumed here, so a later entry shows the default texts.
                GameState.emptyState = -1;
                ScrollMenu.currentInstance = new ScrollMenu(10, GameState.screenHeight - 60, GameState.screenWidth - 20, 55, resultTexts, resultValues, -1, -1, -1, -1, null, 1, 0);
                break;
            case 2:
                if (nextRefreshTime < System.currentTimeMillis()) {
                    return 14;
                }
                int choice;
                // Keys count only while this canvas is on screen, not while a form covers it.
                if (ScrollMenu.currentInstance != null && MainMidlet.display.getCurrent() == this && (choice = ScrollMenu.currentInstance.handleKey(key, keyState)) >= 0) {
                    ScrollMenu.currentInstance = null;
                    return 14;
                }
                break;
            case 3:
                MapView.minimapData = (byte[][]) null;
                board.tileImages = null;
                board.objectFrames = null;
                board.tileOverlays = null;
                break;
            case 4:
                board.drawMinimapPanel(graphics);
                board.drawOverlayObjects(graphics);
                if (ScrollMenu.currentInstance != null) {
                    ScrollMenu.currentInstance.paint(graphics);
                }
                break;
        }
        return 0;
    }
    // Keypad 2/4/6/8 move the board cursor; 5 submits the cursor cell when its low bit is set.
    public final void moveCursor(int i1) {
        if (myTurn) {
            return;
        }
        // cursor is the flat index row * gridCols + col. A board update must set gridCols before
        // any key reaches here, or the division fails. Being a byte, the index must stay at or
        // below 127.
        byte col = (byte) (cursor % MapView.gridCols);
        int row = cursor / MapView.gridCols;
        int extra = 0;
        switch (i1) {
            case 50:
                if (row > 0) {
                    row--;
                }
                cursor = (byte) (row * MapView.gridCols + col);
                return;
            case 52:
                cursor--;
                // Left and right clamp inside the current row instead of wrapping into the
                // neighbouring row.
                if (cursor < row * MapView.gridCols) {
                    cursor = (byte) (row * MapView.gridCols);
                    return;
                }
                break;
            case 53:
                byte tile;
                // Only cells with the low bit set accept a move. Setting myTurn blocks further
                // input until an update changes it again.
                if (((tile = MapView.minimapData[row][col]) & 1) == 1) {
                    ScriptEvent event = new ScriptEvent((byte) 38, GameState.focusY, (short) 8, (short) cursor, Unit.player.serial);
                    ScriptEvent.pendingEvents.addElement(event);
                    nextRefreshTime = 0L;
                    myTurn = true;
                }
                break;
            case 54:
                cursor++;
                if (cursor > (row + 1) * MapView.gridCols - 1) {
                    cursor = (byte) ((row + 1) * MapView.gridCols - 1);
                    return;
                }
                break;
            case 56:
                if (row < MapView.gridRows - 1) {
                    row++;
                }
                cursor = (byte) (row * MapView.gridCols + col);
                return;
        }
    }
    private int handleMenuKey(int i1) {
        switch (i1) {
            case -9999:
                resetSession();
                ScrollMenu.currentInstance = null;
                setCommands(selectCommand, null);
                state = 0;
                break;
            case 8995:
                state = 0;
                ScrollMenu.currentInstance = null;
                showChat();
                break;
            case 9973:
                showOpponentInfo(0);
                break;
            case 9974:
                // The event goes to savedEvents, and resetting nextRefreshTime lets the next idle
                // poll carry it.
                ScriptEvent event = new ScriptEvent((byte) 38, Unit.player.serial, (short) 10, (short) -1, GameState.focusY);
                ScriptEvent.savedEvents.addElement(event);
                nextRefreshTime = 0L;
                ScrollMenu.currentInstance = null;
                break;
            case 9976:
                showOpponentInfo(1);
                break;
            case 65536:
                closeDialog();
                break;
            case 65538:
                setCommands(backCommand, null);
                // State 84 routes keys through mapKeyAction with exitMenuCodes.
                ScrollMenu.currentInstance = new ScrollMenu(exitMenuLabels, null, null);
                state = 84;
                break;
            case 65539:
                MainMidlet.display.setCurrent(this);
                setCommands(selectCommand, null);
                form = null;
                break;
        }
        return 0;
    }
    // 0 shows the own player's record, 1 the opponent's.
    final void showOpponentInfo(int i1) {

        if (GameState.plots != null) {

            // Out-of-range selectors return without opening the panel. Otherwise 0 and 1 are
            // remapped to the slot of the own or the other player, and they keep their value if no
            // record matches.
            if (i1 >= GameState.plots.length) {
                return;
            }
            if (i1 < 0) {
                return;
            }

            for (int i2 = 0; i2 < GameState.plots.length; i2++) {

                if (i1 == 0 && GameState.plots[i2].serial == Unit.player.serial) {

                    i1 = i2;
                    break;
                }
                if (i1 == 1 && GameState.plots[i2].serial != Unit.player.serial) {

                    i1 = i2;
                    break;
                }
            }

            String[] ss = {labels[6]};

            String[] infoTexts = {new StringBuffer().append("游戏名称:").append(GameState.plots[i1].name).append("\n")
                    .append("称号:   ").append(GameState.plots[i1].description).append("\n").append("分数:   ")
                    .append(GameState.plots[i1].speed).append("\n").append("赢的局数:").append(GameState.plots[i1].hp).append("\n")
                    .append("输的局数:").append(GameState.plots[i1].mp).append("\n")
                    .append("逃跑次数:").append(GameState.plots[i1].maxHp).toString()};
            ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, ss, null, -1, 75, -1, GameState.screenHeight - 80, infoTexts, 1, 0, 0, 0, 2, 1, 0);

            // State 87 makes the run state pass keys to this panel.
            state = 87;
        }
    }
    final void sendRankRequest() {
        String s = new StringBuffer().append(buildRequestUrl((byte) 90, Unit.player.serial)).append("&s=").append(GameState.currentTile).toString();

        connection.enqueue(s);
    }
    public final void readMenuList(DataInputStream stream) throws Exception {
        int readInt;
        // Slot 0 holds the back label, so the stream entries shift up by one.
        categoryNames = new String[(readInt = stream.readInt()) + 1];
        categoryNames[0] = labels[6];
        for (int index = 0; index < readInt; index++) {
            categoryNames[index + 1] = stream.readUTF();
        }
        GameState.initialState = 2;
        ScrollMenu.currentInstance = new ScrollMenu(categoryNames, null, null);

        state = 86;
        setCommands(backCommand, okCommand);
    }
    public final void handleMenuChoice(int i1) {
        if (i1 == 0) {
            return;
        }
        switch (i1) {
            case 6:
                Hashtable hashtable = new Hashtable();
                Enumeration enumeration = Item2.itemsById.elements();
                while (enumeration.hasMoreElements()) {
                    Item2 item;
                    // Only items whose price category is 7 are listed. Items that share a category
                    // replace each other, and the last one is kept.
                    if (Item2.categoryOfPrice((item = (Item2) enumeration.nextElement()).itemId) == 7) {
                        hashtable.put(new Integer(item.category), item);
                    }
                }
                showBag(hashtable, 6, 0);
                return;
            case 40:
                showPageMenu();
                return;
            case 41:
                showTitleMenu();
                return;
            case 42:
                showReplyList();
                return;
        }
    }
    public final void sendFlag(int i1) {
        String s = new StringBuffer().append(buildRequestUrl((byte) 92, Unit.player.serial)).append("&flag=").append(i1).toString();

        connection.enqueue(s);
    }
    public final int readRecord(DataInputStream stream) throws Exception {
        byte count = stream.readByte();
        String s = stream.readUTF();
        byte[] bytes = new byte[7];
        // A short read drops the record without showing the hint.
        if (stream.read(bytes, 0, 7) < 7) {
            return 0;
        }
        ScriptEvent event;
        ScriptEvent.queueActorEvents(event = new ScriptEvent(bytes));
        showHint(s);
        // A count of -1 ends the session and returns 15. Any other count keeps it running.
        if (count == -1) {
            GameState.started = false;
            return 15;
        }
        GameState.started = true;
        return 0;
    }
}
