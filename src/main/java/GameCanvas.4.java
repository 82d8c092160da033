import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * 游戏主Canvas类
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static ScrollMenu activeMenu = null;
    /** 地图视图 */
    private MapView board = null;
    
    /** 当前游戏状态 */
    int state = 0;

    /** 游戏名称列表 */
    public static String[] gameNames;
    /** 游戏说明列表 */
    public static String[] cachedNames;
    public static byte mode;
    public static int counter;

    /** 表单 */
    Form form = null;
    /** 列表 */
    List list = null;
    
    static Form sharedForm;
    static StringItem infoItem;
    static Vector  messageList;
    /** 输入框 */
    static TextField inputField;
    static String inputText;
    static StringBuffer textBuffer;
    
    int gender = 0;
    
    int faceIndex = 0;
    
    int columnCount = 0;

    /** 网络连接 */
    ContentFetcher connection = new ContentFetcher();
    
    /** 接收数据缓冲区 */
    byte[] buffer2 = null;

    public static int battleTime;
    public static byte roundNumber;

    public static short currentSceneId;

    public static Vector entries;
    /** 下次刷新时间 */
    public static long nextRefreshTime;
    
    int pendingAction = 0;
    
    /** 区域名称列表 */
    public static String[] regionNames;

    int lastIndex = 0;
    
    public static int[] scores;
    public static String[] buyLabels;
    public static String[] menuLabels;
    public static byte[] buffer;

    public static String[] chatLabels;
    public static int[] chatCodes;

    /** 标签数组 */
    public static String[] labels = { 
        "确认", "取消", "请稍等", "女", "男", "错误", "返回", "选单", "输入", "登出" 
    };
    
    /** 确认命令 */
    private static final Command okCommand = new Command(labels[0], 4, 1);
    
    /** 取消命令 */
    private static final Command cancelCommand = new Command(labels[1], 3, 1);
    
    /** 当前行数据 */
    String[] lines = null;
    
    int[] extraIds;
    
    ScriptEvent activeUnit = null;

    String title;
    
    short bodyBonus = 0;

    private static String[] eventNames;

    private static int[] eventCodes;
    private static int[] effectCodes;

    boolean busy2 = false;

    public static int cursorIndex;
    /** 寄存物品名称列表 */
    private static String[] bagNames;

    private static int[] bagCounts;

    byte[] bagFlags;
    int[] bagValues;
    
    int[] itemCounts;

    private boolean confirmPending = false;
    private static String notifyText;
    private static boolean altMenuPending;
    private static boolean debugMode;
    private static String defaultName;
    static boolean assetsLoaded;

    /**
     * 显示区域列表
     */
    private void showRegionList(boolean isSearch) {
        String[] items;

        if (!isSearch) {
            int len = GameCanvas.regionNames.length;
            items = new String[len + 1];
            items[0] = "全部";
            for (int i = 0; i < len; i++) {
                items[i + 1] = GameCanvas.regionNames[i];
            }
        } else {
            items = GameCanvas.regionNames;
        }

        this.list = new List("选择地区", List.IMPLICIT, items, null);
        this.list.addCommand(okCommand);
        if (!isSearch) {
            this.list.addCommand(cancelCommand);
        }
        this.list.setCommandListener(this);
        MainMidlet.display.setCurrent(this.list);
    }

    /**
     * 检查随机出现概率
     */
    final boolean checkRandomHit() {
        
        if (this.connection.hasWork()) {
            ++this.lastIndex;
            return false;
        }
        
        int mapVal = MapView.mapData[Unit.player.gridY][Unit.player.gridX] & 0x7f;
        byte extraVal = this.board.extraData[mapVal];
        boolean hit = false;
        
        for (int i = 0; i <= this.lastIndex; ++i) {
            hit = extraVal > GameState.randomBelow(100);
            if (hit) {
                break;
            }
        }
        
        this.lastIndex = 0;
        return !MapView.loaded && hit;
    }

    /**
     * 处理数据包
     */
    private int handlePacket() throws Exception {
        int result = 0;
        
        ByteArrayInputStream byteStream = new ByteArrayInputStream(this.buffer2);
        DataInputStream inputStream = new DataInputStream(byteStream);
        
        int packetType = inputStream.read();
        
        switch (packetType) {
            case 9:
                this.readPlayerList(inputStream);
                break;
            case 12:
                this.readPackets(inputStream);
                this.readMessages(inputStream);
                break;
            case 69:
                inputStream.readByte();
            case 13:
            case 68:
                {
                    ScriptEvent.clearAllEvents();
                    Unit.clearAll();
                    
                    this.readSnapshot(inputStream);
                    byte[] loadData = null;
                    byte[] battleData = null;
                    
                    int loadLen = inputStream.readShort();
                    if (loadLen > 0) {
                        loadData = new byte[loadLen];
                        inputStream.read(loadData, 0, loadLen);
                    }
                    
                    loadLen = inputStream.readShort();
                    if (loadLen > 0) {
                        battleData = new byte[loadLen];
                        inputStream.read(battleData, 0, loadLen);
                    }
                    
                    this.readMessages(inputStream);
                    
                    if (packetType == 69) {
                        inputStream.readByte();
                        this.readProfile(inputStream, false);
                        assetsLoaded = false;
                    }
                    
                    inputStream.close();
                    inputStream = null;
                    byteStream.close();
                    byteStream = null;
                    this.buffer2 = null;
                    
                    this.applyPayloads(loadData, battleData);
                    MapView.selected = Unit.player;
                    break;
                }
                
            case 16:
                this.readSceneData(inputStream);
                int cacheKey = 14680064 | (MapView.mapId << 8) | GameState.lastAction;
                if (GameState.lastAction >= 0) {
                    GameState.saveCacheRecord(cacheKey, this.buffer2);
                }
                break;
            case 20:
                this.readServerInfo(inputStream);
                this.readMessages(inputStream);
                break;
            case 21:
                GameCanvas.battleTime = inputStream.readInt();
                this.readMessages(inputStream);
                break;
            case 23:
                this.readEntryList(inputStream);
                break;
            case 27:
                Unit.readBuffs(inputStream);
                break;
            case 28:
                this.readNotice(inputStream);
                break;
            case 29:
                this.readMailList(inputStream);
                break;
            case 31:
            case 34:
                ScriptEvent.pendingEvents.removeAllElements();
                GameCanvas.battleTime = inputStream.readInt();
                inputStream.readByte();
                Unit.dirtyFlag = inputStream.readByte();
                inputStream.readByte();
                this.readMessages(inputStream);
                GameCanvas.nextRefreshTime = System.currentTimeMillis() + 2000L;
                break;
            case 32:
            case 37:
                ScriptEvent.clearAllEvents();
                this.readBattleTurn(inputStream);
                if (this.board.homeIcons == null) {
                    this.board.loadBtImages();
                }
                if (GameState.emptyState != -1) {
                    result = 24;
                } else {
                    result = 21;
                }
                this.readMessages(inputStream);
                break;
            case 33:
                int animValue = this.readTurnData(inputStream);
                this.readMessages(inputStream);
                if (animValue == 0) {
                    result = 23;
                } else {
                    this.showSystemMessage("动画" + animValue);
                    result = 14;
                }
                break;
            case 35:
                this.appendChat("战斗结束");
                result = 14;
                break;
            case 36:
                ScrollMenu.currentInstance = readMenu(inputStream);
                break;
            case 59:
                this.resetState();
            case 39:
            case 51:
            case 53:
            case 54:
            case 55:
            case 65:
                String message = inputStream.readUTF();
                this.appendChat(message);
                break;

            case 40:
                this.readProfile(inputStream, true);
                assetsLoaded = false;
                break;
            case 41:
                this.readBagList(inputStream);
                break;
            case 42:
            case 43:
                this.readMaterialList(inputStream, packetType);
                break;
            case 45:
                this.readPageList(inputStream);
                break;
            case 46:
                int itemCount = inputStream.readByte();
                if (itemCount > 0) {
                    GameCanvas.chatLabels = new String[itemCount + 1];
                    GameCanvas.chatCodes = new int[itemCount + 1];
                    GameCanvas.chatLabels[0] = GameCanvas.labels[6];
                    GameCanvas.chatCodes[0] = -99;
                    
                    for (int i = 1; i < itemCount + 1; i++) {
                        GameCanvas.chatCodes[i] = inputStream.readByte();
                        GameCanvas.chatLabels[i] = inputStream.readUTF();
                    }
                    
                    if (altMenuPending) {
                        altMenuPending = false;
                        this.showMainMenu2();
                    } else {
                        this.showMainMenu();
                    }
                } else {
                    this.appendChat("没有排名");
                }
                break;
                
            case 50:
                this.readArticles(inputStream);
                break;
            case 52:
                this.readTitleInfo(inputStream);
                break;
            case 56:
                this.readReplies(inputStream);
                break;
            case 57:
                this.readBlogSettings(inputStream);
                break;
            case 58:
                this.readItems(inputStream);
                break;
            case 63:
                GameCanvas.defaultName = inputStream.readUTF();
                int dataLen = inputStream.readShort();
                if (dataLen > 0) {
                    byte[] tempData = new byte[dataLen];
                    inputStream.read(tempData, 0, dataLen);
                    this.board.speechIcon = Image.createImage(tempData, 0, tempData.length);
                    this.state = 51;
                    this.setCommands(okCommand, cancelCommand);
                    GameCanvas.debugMode = true;
                } else {
                    this.appendChat("不能预览");
                }
                
                break;
            case 67:
                GameCanvas.notifyText = inputStream.readUTF();
                int imgLen = inputStream.readShort();
                if (imgLen > 0) {
                    byte[] imgData = new byte[imgLen];
                    inputStream.read(imgData, 0, imgLen);
                    this.board.infoImage = Image.createImage(imgData, 0, imgData.length);
                    this.state = 55;
                    this.setCommands(okCommand, cancelCommand);
                    this.confirmPending = true;
                } else {
                	this.appendChat("没有照片");
                }
                break;
            case 71:
                this.readHouseList(inputStream);
                break;
            case 82:
                this.readGameInfo(inputStream);
                break;
            case 84:
                result = this.readUpdate(inputStream);
                this.readMessages(inputStream);
                break;
            case 85:
                result = this.readGameList(inputStream);
                break;
            case 90:
                this.readMenuList(inputStream);
                break;
            case 92:
                result = this.readRecord(inputStream);
                break;
            case 93:
                this.readStatusUpdate(inputStream);
                break;
            default:
                if (inputStream.available() > 0) {
                    packetType += inputStream.read() * 256;
                }
                String errorMsg = "网络不稳定" + packetType;
                this.showSystemMessage(errorMsg);
                if (ContentFetcher.errorCount >= 5) {
                    result = 12;
                }
        }
        
        GameState.closeInputStream(inputStream);
        GameState.closeInputStream(byteStream);
        this.buffer2 = null;
        
        return result;
    }

    private int readGameList(DataInputStream input) {
        int resultState = 0;

        try {
            int gameCount = input.readByte();

            if (gameCount < 0) {
                this.showSystemMessage("没有游戏列表");
                return resultState;
            }

            GameCanvas.gameNames = new String[gameCount + 2];
            GameCanvas.cachedNames = new String[gameCount + 2];

            GameCanvas.gameNames[0] = GameCanvas.labels[6]; // 返回
            GameCanvas.cachedNames[0] = "游戏信息";

            GameCanvas.gameNames[1] = "闪避球";
            GameCanvas.cachedNames[1] = describeRole(Unit.player);

            for (int idx = 0; idx < gameCount; ++idx) {
                GameCanvas.gameNames[idx + 2] = input.readUTF();
                GameCanvas.cachedNames[idx + 2] = input.readUTF();
            }

            ScrollMenu.currentInstance = new ScrollMenu(GameCanvas.gameNames, null, GameCanvas.cachedNames);
            this.state = 92; // 显示游戏列表
            this.setCommands(cancelCommand, okCommand);
            
        } catch (IOException ex) {
        }

        return resultState;
    }

    private void readStatusUpdate(DataInputStream input) {
        try {
            byte status = input.readByte();
            int param1 = input.readInt();
            String message = input.readUTF();
            
            this.showHint(message);
            GameState.lastStatus = status;            
            switch (status) {
                case 0:
                case 1:
                case 4:
                    GameState.lastError = input.readUTF();
                    break;
                case 3:
                    GameState.cacheSlot = param1;
                    break;
                case 5:
                    GameState.selectedIdx = param1;
                    break;
            }
        } catch (IOException ex) {
        }
    }

    final int receivePacket() {
        this.buffer2 = this.connection.takeResult();
        if (this.buffer2 == null) {
            return 0;
        } else if (this.buffer2.length <= 0) {
            this.showSystemMessage("网络不稳定");
            return 0;
        }
        if (this.buffer2[0] == 19) {
            int errorCode = this.buffer2[0];
            this.showError(GameCanvas.labels[9] + errorCode, (Exception) null);
            this.buffer2 = null;
            return 5;
        }
        try {
            return this.handlePacket();
        } catch (Exception ex) {
            this.showError(GameCanvas.labels[5], ex);
            return 0;
        }
    }

    final void readPlayerList(DataInputStream input) throws Exception {
        input.readByte();
        int playerCount = input.readByte();
        GameCanvas.scores = new int[playerCount + 1];
        GameCanvas.buyLabels = new String[playerCount + 1];
        GameCanvas.menuLabels = new String[playerCount + 1];
        GameCanvas.buffer = new byte[playerCount + 1];

        if (playerCount >= 1) {
            GameCanvas.buyLabels[0] = "";
            GameCanvas.menuLabels[0] = GameCanvas.labels[6];
            GameCanvas.scores[0] = -999;
            GameCanvas.buffer[0] = -99;

            for (int i = 0; i < playerCount; ++i) {
                GameCanvas.scores[i + 1] = input.readInt();
                GameCanvas.buyLabels[i + 1] = input.readUTF();
                GameCanvas.menuLabels[i + 1] = GameCanvas.buyLabels[i + 1] + " " + input.readUTF();
                GameCanvas.buffer[i + 1] = input.readByte();
            }
        } else {
            GameCanvas.menuLabels = new String[] { "没有人" };
            GameCanvas.scores = new int[] { -999 };
        }

        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, GameCanvas.menuLabels, null, -1, -1, -1, -1, null, 1, 0);
        this.state = 18;
        this.setCommands(okCommand, cancelCommand);
    }

    final void readMaterialList(DataInputStream input, int messageType) throws Exception {
        int materialCount = input.readByte();

        if (materialCount <= 0) {
            GameCanvas.eventNames = new String[] { "不能合成物品" };
            GameCanvas.eventCodes = new int[] { -99 };
            ScrollMenu.currentInstance = new ScrollMenu(-1, GameState.lineHeight, -1, 
                GameState.screenHeight - (GameState.lineHeight << 1), 
                GameCanvas.eventNames, null, -1, -1, -1, -1, null, 1, 0);
            ScrollMenu.currentInstance.selectItem(0);
            this.state = 22;
            this.setCommands(okCommand, cancelCommand);
            return;
        }

        String[] efficiencyNames = null;
        GameCanvas.eventNames = new String[materialCount + 1];
        GameCanvas.eventCodes = new int[materialCount + 1];
        if (messageType == 43) {
            efficiencyNames = new String[materialCount + 1];
            GameCanvas.effectCodes = new int[materialCount + 1];
            efficiencyNames[0] = "合成物品";
        }

        GameCanvas.eventNames[0] = GameCanvas.labels[6]; // 返回
        GameCanvas.eventCodes[0] = -99;

        for (int i = 0; i < materialCount; ++i) {
            GameCanvas.eventNames[i + 1] = input.readUTF();
            if (messageType == 43) {
                efficiencyNames[i + 1] = input.readUTF();
            }
            GameCanvas.eventCodes[i + 1] = input.readByte();
            if (messageType == 43) {
                GameCanvas.effectCodes[i + 1] = input.readByte();
            }
        }

        ScrollMenu.currentInstance = new ScrollMenu(-1, GameState.lineHeight, 
            -1, GameState.screenHeight - (GameState.lineHeight << 1), 
            GameCanvas.eventNames, null, -1, -1, -1, -1, efficiencyNames, 1, 0);
        ScrollMenu.currentInstance.selectItem(0);

        if (messageType == 42) {
            this.state = 23;
        }
        if (messageType == 43) {
            this.state = 24;
        }

        this.setCommands(okCommand, cancelCommand);
    }

    final void readBagList(DataInputStream input) throws Exception {
        int itemCount = input.readByte();

        if (itemCount <= 0) {
            GameCanvas.bagNames = new String[] { "你没有寄存物品" };
            GameCanvas.bagCounts = new int[] { -99 };
            ScrollMenu.currentInstance = new ScrollMenu(-1, GameState.lineHeight, -1, 
                GameState.screenHeight - (GameState.lineHeight << 1), 
                GameCanvas.bagNames, null, -1, -1, -1, -1, null, 1, 0);
            ScrollMenu.currentInstance.selectItem(0);
            this.state = 32;
            this.setCommands(okCommand, cancelCommand);
            return;
        }

        GameCanvas.bagNames = new String[itemCount + 1];
        GameCanvas.bagCounts = new int[itemCount + 1];
        this.bagFlags = new byte[itemCount + 1];
        this.bagValues = new int[itemCount + 1];
        GameCanvas.bagNames[0] = GameCanvas.labels[6]; // 返回
        GameCanvas.bagCounts[0] = -99;
        this.bagValues[0] = -999999;

        for (int i = 0; i < itemCount; ++i) {
            GameCanvas.bagNames[i + 1] = input.readUTF();
            this.bagValues[i + 1] = input.readByte();
            this.bagFlags[i + 1] = input.readByte();
            GameCanvas.bagCounts[i + 1] = i + 1;
        }

        ScrollMenu.currentInstance = new ScrollMenu(6, 6, GameState.screenWidth - 12, 
            GameState.halfScreenHeight, GameCanvas.bagNames, this.bagValues, 
            -1, -1, -1, -1, null, 1, 0);
        ScrollMenu.currentInstance.selectItem(0);
        this.state = 32;
        this.setCommands(okCommand, cancelCommand);
    }

    final void readPageList(DataInputStream input) throws Exception {
        input.readByte();
        byte itemCount = input.readByte();

        if (itemCount <= 0) {
            this.lines = new String[] { "没有该排名" };
            this.extraIds = new int[] { -9999 };
            ScrollMenu.currentInstance = new ScrollMenu(-1, GameState.lineHeight, -1, 
                GameState.screenHeight - (GameState.lineHeight << 1), 
                this.lines, null, -1, -1, -1, -1, null, 1, 0);
            this.state = 37;
            this.setCommands(okCommand, cancelCommand);
            return;
        }

        int startIndex = input.readInt();
        int endIndex = input.readInt();
        int offset = 0;

        if (startIndex > 0 && endIndex > 0) {
            this.lines = new String[itemCount + 2];
            this.extraIds = new int[itemCount + 2];
            this.lines[0] = "上一页";
            this.lines[itemCount + 1] = "下一页";
            this.extraIds[0] = startIndex;
            this.extraIds[itemCount + 1] = endIndex;
            offset = 1;
        } else if (startIndex <= 0 && endIndex <= 0) {
            this.lines = new String[itemCount];
            this.extraIds = new int[itemCount];
        } else {
            this.lines = new String[itemCount + 1];
            this.extraIds = new int[itemCount + 1];
            if (startIndex > 0) {
                this.lines[0] = "上一页";
                this.extraIds[0] = startIndex;
                offset = 1;
            } else {
                this.lines[itemCount] = "下一页";
                this.extraIds[itemCount] = endIndex;
            }
        }

        final byte totalCount = (byte)(itemCount + offset);
        for (int j = offset; j < totalCount; ++j) {
            this.lines[j] = input.readUTF();
            this.extraIds[j] = j - 999;
        }

        ScrollMenu.currentInstance = new ScrollMenu(-1, GameState.lineHeight, -1, 
            GameState.screenHeight - (GameState.lineHeight << 1), 
            this.lines, null, -1, -1, -1, -1, null, 1, 0);
        ScrollMenu.currentInstance.selectItem(0);
        this.state = 37;
        this.setCommands(okCommand, cancelCommand);
    }

    final void readEntryList(DataInputStream input) throws Exception {
        byte entryCount = input.readByte();
        Item2.cachedEntries.clear();

        for (int i = 0; i < entryCount; ++i) {
            Item2 entry = Item2.readItem(input);
            int listId = input.readInt();
            entry.listId = listId;
            Item2.cachedEntries.put(new Integer(entry.category), entry);
        }

        this.showBag(Item2.cachedEntries, 14, 0);
    }

    public final void readSceneData(DataInputStream input) throws Exception {
        short scriptCount = input.readShort();
        byte[] eventBuffer = new byte[12];
        ScriptEvent.eventList = new ScriptEvent[scriptCount];
        ScriptEvent.nextIndex = MapView.mapId;

        for (int i = 0; i < scriptCount; ++i) {
            GameState.readFully(input, eventBuffer, 0, 12);
            ScriptEvent event = new ScriptEvent(eventBuffer);
            ScriptEvent.eventList[i] = event;
        }

        ScriptEvent.loadTexts(input);
        ScriptEvent.eventIndex = 0;
        ScriptEvent.counterA = (byte) Item2.itemsById.size();
        ScriptEvent.counterB = Unit.money;

        this.setCommands(okCommand, null);
        ScrollMenu.currentInstance = null;
        ScrollMenu.lastChosenIndex = -1;
        this.state = 8;
    }

}
