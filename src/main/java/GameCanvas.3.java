import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * This canvas runs the dialog state machine. state selects the active menu or form, and
 * handleInput turns each key or command into 0 (stay) or a follow-up code for the caller. Most
 * dialog data is static, so it is shared across instances.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private int keyState = 0;
    public static ScrollMenu activeMenu = null;
    private int frameCount = 0;
    /**
     * okCommand and cancelCommand take labels[0] and labels[1], and backCommand takes labels[6],
     * so the order of this array must stay fixed.
     */
    public static String[] labels = {"确认", "取消", "请稍等", "女", "男", "错误", "返回", "选单", "输入", "登出"};
    /**
     * Command type 4 is Command.OK. Type 3, used here and by the back command, is Command.CANCEL.
     */
    private static final Command okCommand = new Command(labels[0], 4, 1);
    private static final Command cancelCommand = new Command(labels[1], 3, 1);
    private static Command backCommand = new Command(labels[6], 3, 1);
    /**
     * friendNames2, friendIds and friendList are parallel vectors indexed by the same row.
     * friendList holds Integer 0 for an unread row and 1 for a read one.
     */
    private static Vector friendNames2;
    private static Vector friendIds;
    private static Vector friendList;
    private static String[] itemNames;
    private static int[] itemCodes;
    private static String[] entryNames;
    private static int[] menuIds;
    private static int[] currentIds;
    private static String[] extraNames;
    /**
     * 0 means no dialog. The shared exit at the end of handleInput resets state to 0 whenever a
     * dialog ends with a nonzero key.
     */
    int state = 0; // current dialog state
    /**
     * This is the dialog to return to after a nested item view, or after '#' leaves a board view.
     */
    int returnState = 0;
    public static String[] cachedNames;
    public static int[] idList;
    public static byte mode;
    public static int counter;
    Form form = null;
    List list = null;
    static Form sharedForm;
    static StringItem infoItem;
    static Vector messageList;
    static TextField inputField;
    static String inputText;
    static StringBuffer textBuffer;
    int gender = 0;
    int faceIndex = 0;
    int columnCount = 0;
    ContentFetcher connection = new ContentFetcher(); // network worker
    public static int battleTime;
    public static short currentSceneId;
    public static Vector entries;
    public static long nextRefreshTime; // next poll time (ms)
    public static long lastLoadTime;    // next periodic request time (ms)
    int pendingAction = 0; // action to resume after async work
    public static String[] regionNames; // region name list
    int lastIndex = 0;
    public static int[] scores;
    public static String[] buyLabels;
    public static String[] menuLabels;
    public static byte[] buffer;
    public static int actionType;
    public static int blogId;
    public static String[] chatLabels;
    public static int[] chatCodes;
    int currentPage;
    String[] lines = null;
    int[] extraIds;
    public static String[] friendNames;
    public static int[] costs;
    ScriptEvent activeUnit = null;
    private static int[] buyCounts;
    int currentRow = -1;
    /**
     * This counts the unread rows in friendList and drops once per row when that row is read or
     * removed.
     */
    int itemCount = 0;
    int[] itemIds = null;
    String title;
    String[] itemLabels = null;
    int[] actionIds = null;
    short bodyBonus = 0; // body bonus
    short agileBonus = 0; // agile bonus
    /**
     * This is the third pending attribute bonus; on confirm it is added to Unit.wisdom.
     */
    short maxCount = 0;
    private static int[] eventCodes;
    private static int[] effectCodes;
    private static int loginStep;
    private static int loginResult;
    private static int[] profileCodes;
    boolean busy2 = false;
    private static byte provinceCode;
    private static TextField searchField;
    private static byte genderIndex;
    private static int[] bagCounts;
    byte[] bagFlags;
    int[] bagValues;
    boolean loaded = false;
    private static String loginName;
    private static String articleText;
    public static int goldAmount;
    public static int coinAmount;
    int[] itemCounts;
    int defaultId;
    int[] countList;
    static int currentChannel;
    private static int selectedIndex;
    private static String chatTitle;
    private static String bodyText;
    private static int[] menuCodesC;
    private static byte formKind;
    private static int iconId1;
    private static int actionCount;
    private static int actionLimit;
    int[] answerCodes;
    private boolean confirmPending = false;
    private static String keyword;
    public static int[] keyMap;
    public static int[] followCodes;
    public static Hashtable attachments;
    public static int lastTileX;
    public static int lastTileY;
    private static String[] buttonLabels;
    private boolean busy3 = false;
    private byte busyIndex = 0;
    private static boolean debugMode;
    public TextField addressField = null;
    public static final String[] mainMenuItems;
    public static final int[] gridCodes;
    public static String[] categoryNames;
    public static final int[] cardMenuCodes;
    public static final int[] codes61;
    public static final int[] codes62;
    public static final int[] codes65;
    public static final int[] codes63;
    public static final int[] codes64;
    public static final int[] chatMenuCodes;
    public static final String[] messageMenuLabels;
    public static final int[] messageMenuCodes;
    public static final String[] backpackMenuLabels;
    public static final int[] backpackMenuCodes;
    public static final int[] closeMenuCodes;
    public static final String[] friendMenu3;
    public static final int[] codes4;
    public static final int[] codes5;
    static boolean allowAllMenus;
    /**
     * This is the selected tab on the main tab bar, kept within 0..mainTabLabels.length - 1 by
     * wrap-around.
     */
    public static int menuTab;
    /**
     * This is set when a house entry is opened from menu79. The next key in map menu mode 1 then
     * reopens menu79 for the id saved in ScrollMenu.spareStaticValue.
     */
    static boolean blogPending;
    static boolean closing;
    static boolean dataReady;
    public static final String[] friendActions3;
    public static final int[] friendActions4;
    public static final String[] homeMenuLabels;
    public static final String[] menuCodes77;
    public static final String[] mainTabLabels;
    public static final String[] submenu72;
    public static final String[] bagMenuLabels;
    public static final int[] bagMenuCodes;
    public static final String[] friendMenuLabels;
    public static final int[] codes75;
    public static final String[] menu79;
    public static final String[] menu4;
    public static final int[] codes74;
    public static final int[] bagSlots;
    public static final int[] codes90;
    public static final String[] dialogLabels;
    public static final int[] codes89;
    public static final int[] chessMenuCodes;
    public static final int[] boothMenuCodes;

    // Handles a key or command for the current dialog state and returns a follow-up code.
    final int handleInput(int key) {
        // The order of steps matters: a received packet first, then a deferred action, then
        // map-level menu keys, then the per-state dialog, then the shared exit, and finally the
        // idle game loop.
        Object spare = null;
        String message;
        int packet;
        // A nonzero packet result returns before anything else, so the key is not handled on this
        // call.
        if ((packet = receivePacket()) != 0) {
            return packet;
        }
        // Queue pruning runs only on frames that are multiples of 100; frameCount is not advanced
        // here.
        if (frameCount % 100 == 0) {
            ScriptEvent.pruneEmptyQueues();
        }
        // A deferred action is held while the network worker is busy or busy3 is set, sleeping at
        // least 200 ms per call. It is then returned once and cleared. Everything below, including
        // this key, is skipped meanwhile.
        if (pendingAction != 0) {
            if (connection.hasWork() || busy3) {
                sleepAtLeast(200L);
                return 0;
            }
            int value = pendingAction;
            pendingAction = 0;
            return value;
        }
        // In map menu mode 2 the menu key opens the bag menu. key is zeroed so the dialog switch
        // gives the new menu no key and the menu branch at the end does not open a second one.
        if (ScrollMenu.currentInstance == null && MapView.menuState == 2 && MainMidlet.display.getCurrent() == this) {
            switch (key) {
                case 65538:
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, bagMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
                    state = 77;
                    debugMode = false;
                    confirmPending = false;
                    key = 0;
                    break;
                default:
                    break;
            }
        }
        // Map menu mode 1 acts only while no menu is open and this canvas is on screen.
        // allowAllMenus and blogPending take precedence over the tab bar.
        if (ScrollMenu.currentInstance == null && MapView.menuState == 1 && MainMidlet.display.getCurrent() == this) {
            if (allowAllMenus) {
                switch (key) {
                    case 65538:
                        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, submenu72, null, -1, -1, -1, -1, null, 1, 0);
                        setCommands(null, okCommand);
                        state = 72;
                        debugMode = false;
                        confirmPending = false;
                        key = 0;
                        break;
                    default:
                        break;
                }
            } else if (blogPending) {
                // Any key reopens the house menu with the saved id. blogPending is then cleared,
                // so this happens once.
                if (key != 0) {
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, menu79, null, -1, -1, -1, -1, null, 1, 0);
                    ScrollMenu.currentInstance.spareValue = ScrollMenu.spareStaticValue;
                    state = 79;
                    debugMode = false;
                    confirmPending = false;
                    key = 0;
                    blogPending = false;
                }
            } else {
                switch (key) {
                    // 52, 53 and 54 are Canvas.KEY_NUM4, KEY_NUM5 and KEY_NUM6. Keys 4 and 6 move
                    // between tabs with wrap-around; with six tabs, left from 0 lands on 5. Key 5
                    // or the confirm code 65536 opens the current tab.
                    case 52:
                        menuTab--;
                        if (menuTab < 0) {
                            menuTab = mainTabLabels.length - 1;
                        }
                        break;
                    case 53:
                    case 65536:
                        switch (menuTab) {
                            case 0:
                                // Tabs 0 and 2 open no menu here. They become action codes 10802
                                // and 10803, which are handled further down like any other key.
                                key = 10802;
                                break;
                            case 1:
                                ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, friendMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
                                state = 75;
                                debugMode = false;
                                confirmPending = false;
                                key = 0;
                                break;
                            case 2:
                                key = 10803;
                                break;
                            case 3:
                                ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, submenu72, null, -1, -1, -1, -1, null, 1, 0);
                                setCommands(null, okCommand);
                                state = 72;
                                debugMode = false;
                                confirmPending = false;
                                key = 0;
                                break;
                            case 4:
                                ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, menu4, null, -1, -1, -1, -1, null, 1, 0);
                                state = 74;
                                debugMode = false;
                                confirmPending = false;
                                key = 0;
                                break;
                            case 5:
                                ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, homeMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
                                state = 76;
                                debugMode = false;
                                confirmPending = false;
                                key = 0;
                                break;
                            default:
                                key = 0;
                                break;
                        }
                        break;
                    case 54:
                        menuTab++;
                        if (menuTab > mainTabLabels.length - 1) {
                            menuTab = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Each case reads the key against the active menu. mapKeyAction returns the code at the
        // selected row's index in the given array. The cases treat a positive result as a choice
        // and 0 as staying open. Negative values close the dialog through the shared exit.
        switch (state) {
            case 1:
                key = mapKeyAction(key, ScrollMenu.currentInstance, backpackMenuCodes);
                break;
            case 3:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, itemCodes)) > 0) {
                    // If a team action is waiting in lastAction, the chosen unit is its target and
                    // no follow-up menu opens.
                    GameState.selectedIdx = key;
                    GameState.currentName = itemNames[ScrollMenu.currentInstance.selectedIndex];
                    if (GameState.lastAction > 0) {
                        handleTeamAction(GameState.lastAction, GameState.selectedIdx);
                        GameState.lastAction = 0;
                        GameState.selectedIdx = 0;
                        key = -99;
                        break;
                    }
                    // The follow-up menu depends on the unit's kind. Case 4 repeats the same test
                    // so its code array lines up with the labels shown here.
                    state = 4;
                    Unit unit;
                    if ((unit = Unit.findById(GameState.selectedIdx)) != null && unit.kind != 0) {
                        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, friendActions3, null, -1, -1, -1, -1, null, 1, 0);
                    } else {
                        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, friendMenu3, null, -1, -1, -1, -1, null, 1, 0);
                    }
                    return 0;
                }
                break;
            case 4:
                {
                    Unit unit;
                    // This test must match the one in case 3: friendActions4 belongs to
                    // friendActions3, and codes4 to friendMenu3.
                    if ((unit = Unit.findById(GameState.selectedIdx)) != null && unit.kind != 0) {
                        key = mapKeyAction(key, ScrollMenu.currentInstance, friendActions4);
                    } else {
                        key = mapKeyAction(key, ScrollMenu.currentInstance, codes4);
                    }
                    if (key != 0) {
                        key = handleCommandAction(key, GameState.selectedIdx);
                    }
                    break;
                }
            case 5:
                key = mapKeyAction(key, ScrollMenu.currentInstance, codes5);
                break;
            case 6:
            case 27:
                {
                    // States 6 and 27 list the same way but read from different tables: 6 from
                    // Item2.itemsById, 27 from Item2.cachedItems. In loaded mode, back or cancel
                    // reopens menu choice 41 instead of closing.
                    key = mapKeyAction(key, ScrollMenu.currentInstance, menuIds);
                    if (loaded && (key == -99 || key == -9999)) {
                        handleMenuChoice(41);
                        return 0;
                    }
                    if (key <= 0) {
                        break;
                    }
                    // Menu codes carry the item id plus 1000; for example, code 1012 selects id
                    // 12.
                    GameState.selectedIdx = key - 1000;
                    key = -999;
                    GameState.currentName = entryNames[ScrollMenu.currentInstance.selectedIndex];
                    ScrollMenu.currentInstance = null;
                    Hashtable hashtable = null;
                    if (state == 6) {
                        hashtable = Item2.itemsById;
                    }
                    if (state == 27) {
                        hashtable = Item2.cachedItems;
                    }
                    if (showItemActions((Item2)hashtable.get(new Integer(GameState.selectedIdx)), GameState.selectedIdx)) {
                        // returnState is recorded only in loaded mode, where cases 7 and 28 go
                        // back to it.
                        if (loaded) {
                            returnState = state;
                        }
                        // State 6 moves to 7 and 27 moves to 28. Each pair must stay in step with
                        // the table chosen above.
                        if (state == 6) {
                            state = 7;
                        }
                        if (state == 27) {
                            state = 28;
                        }
                        return 0;
                    }
                    state = 0;
                    ScrollMenu.currentInstance = null;
                    break;
                }
            case 7:
            case 28:
                {
                    key = mapKeyAction(key, ScrollMenu.currentInstance, currentIds);
                    if (loaded && key == -99) {
                        handleMenuChoice(returnState);
                        return 0;
                    }
                    if (key <= 0) {
                        break;
                    }
                    Hashtable hashtable = null;
                    if (state == 7) {
                        hashtable = Item2.itemsById;
                    }
                    if (state == 28) {
                        hashtable = Item2.cachedItems;
                    }
                    int result;
                    // Only the low 8 bits of selectedIdx reach the byte argument. Result 2 waits
                    // for the server, 3 switches to the wait state 51 via -96, and anything else
                    // refreshes at once.
                    if ((result = useItem(key, (Item2)hashtable.get(new Integer(GameState.selectedIdx)), (byte)GameState.selectedIdx, hashtable)) == 2) {
                        pendingAction = 15;
                        key = -95;
                        break;
                    }
                    if (result == 3) {
                        key = -96;
                        break;
                    }
                    GameState.cursor = -1;
                    refreshScreen();
                    // A resync requested during the refresh also waits for the server.
                    if (GameState.resyncPending) {
                        pendingAction = 15;
                        key = -95;
                        GameState.resyncPending = false;
                        break;
                    }
                    key = -999;
                    break;
                }
            case 8:
                if (ScrollMenu.currentInstance != null) {
                    // While a script event runs, this dialog stays in state 8 and only forwards
                    // keys to the menu. Once no event is active, it returns to state 0.
                    ScrollMenu.currentInstance.handleKey(key, keyState);
                }
                key = 0;
                if (ScriptEvent.eventIndex >= 0 && ScriptEvent.eventList != null) {
                    break;
                }
                state = 0;
                redraw();
                break;
            case 9:
                // Codes 10804..10806 raise constitution, agility and wisdom; value is 1..3 for
                // showStatus. The three pending bonuses may not sum past Unit.attributePoints.
                // With 3 points and bonuses 2 + 1 + 0, another press only shows the points-used-up
                // text.
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, actionIds)) >= 10804 && key <= 10806) {
                    String text = "";
                    int value = key - 10804 + 1;
                    if (bodyBonus + agileBonus + maxCount >= Unit.attributePoints) {
                        text = "属性点用完";
                    } else {
                        switch (key) {
                            case 10804:
                                bodyBonus++;
                                break;
                            case 10805:
                                agileBonus++;
                                break;
                            case 10806:
                                maxCount++;
                                break;
                            default:
                                break;
                        }
                    }
                    showStatus(value, text);
                    return 0;
                }
                // Confirm commits the pending bonuses, deducts them from the free points and
                // queues an event of type 30 carrying all three. With nothing allocated, it just
                // closes.
                if (key == 65536) {
                    key = -99;
                    if (bodyBonus + agileBonus + maxCount <= 0) {
                        break;
                    }
                    Unit.constitution += bodyBonus;
                    Unit.agility += agileBonus;
                    Unit.wisdom += maxCount;
                    Unit.attributePoints -= bodyBonus + agileBonus + maxCount;
                    ScriptEvent event = new ScriptEvent((byte)30, GameState.saveKey, bodyBonus, agileBonus, maxCount);
                    ScriptEvent.completedEvents.addElement(event);
                    Unit.statsLoaded = false;
                    GameState.cursor = -1;
                    refreshScreen();
                }
                break;
            case 12:
                {
                    // While the sale form is up, positive commands go to handleSaleCommand and the
                    // dialog stays open.
                    if (form != null) {
                        if (key <= 0) {
                            break;
                        }
                        handleSaleCommand(key);
                        return 0;
                    }
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, menuIds)) <= 0) {
                        break;
                    }
                    // Confirm opens the stall: all items are encoded and sent, and flag 64 is set
                    // on the player. That flag later picks the main menu and the 30 s poll. A "#
                    // description" line is added to textBuffer, newline-separated from earlier
                    // lines. If nothing encodes, only a hint is shown.
                    if (key == 65536) {
                        key = -99;
                        String text;
                        if ((text = Item2.encodeItems(Item2.itemsById)) != null && text.length() != 0) {
                            sendShopAction(text);
                            Unit.player.flags |= 64;
                            String text1 = new StringBuffer().append("# ").append(Unit.player.description).toString();
                            if (textBuffer.length() > 0) {
                                textBuffer.append('\n');
                            }
                            textBuffer.append(text1);
                            break;
                        }
                        showHint("没有物品销售");
                        break;
                    }
                    GameState.selectedIdx = key - 1000;
                    Item2 item;
                    // Items whose price category is 2 are not offered for sale; the menu stays
                    // open.
                    if (Item2.categoryOfPrice((item = Item2.findById(GameState.selectedIdx)).itemId) == 2) {
                        return 0;
                    }
                    form = createForm(item.name, item.amount, item.price, item.shopCount, Unit.player.description);
                    form.addCommand(okCommand);
                    form.addCommand(backCommand);
                    form.setCommandListener(this);
                    MainMidlet.display.setCurrent(form);
                    return 0;
                }
            case 13:
                key = mapKeyAction(key, ScrollMenu.currentInstance, gridCodes);
                break;
            case 14:
                {
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, menuIds)) <= 0) {
                        break;
                    }
                    // Buying from one's own shop closes the dialog instead.
                    if (GameState.shopId == GameState.saveKey) {
                        key = -99;
                        break;
                    }
                    GameState.selectedIdx = key - 1000;
                    key = -99;
                    Item2 item;
                    if ((item = (Item2) Item2.cachedEntries.get(new Integer(GameState.selectedIdx))) == null) {
                        // -1099 is appended to the error text as an identifier.
                        showError(new StringBuffer().append("无效物品").append(-1099).toString());
                        break;
                    }
                    GameState.currentName = item.name;
                    showBuyDialog(new StringBuffer().append("确认买入多少?\n").append(item.name).append(" 价值:").append(item.price)
                            .toString(), item.amount);
                    return 0;
                }
            case 15:
                {
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, buyCounts)) == 0) {
                        break;
                    }
                    // A negative count returns to the shop list (state 14) instead of closing.
                    if (key < 0) {
                        showBag(Item2.cachedEntries, 14, 0);
                        return 0;
                    }
                    Item2 item = (Item2)Item2.cachedEntries.get(new Integer(GameState.selectedIdx));
                    // The count is clamped to the stock. The cost is computed in long so price
                    // times count cannot overflow int; for example, 100000 × 50000 =
                    // 5,000,000,000.
                    if (key > item.amount) {
                        key = item.amount;
                    }
                    long cost;
                    if ((cost = (long)item.price * key) > Unit.money) {
                        key = -99;
                        showError("星币不足");
                        break;
                    }
                    // Only the chosen entry's shopCount is set, but the whole cachedEntries table
                    // is encoded into the request.
                    item.shopCount = (byte)key;
                    String text = Item2.encodeItems(Item2.cachedEntries);
                    String text1 = buildRequestUrl((byte)22, GameState.saveKey);
                    String text2 = new StringBuffer().append(text1).append("&shopID=").append(GameState.shopId).append("&d=").append(text)
                            .toString();
                    connection.enqueue(text2);
                    key = -99;
                    break;
                }
            case 16:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, keyMap)) <= 0) {
                    break;
                }
                // selectedIdx holds a working copy of the chat flags while this dialog is open.
                // Code 9 toggles bit 16 (65536).
                if (key == 9) {
                    GameState.selectedIdx ^= 65536;
                    showChatSettings(8, GameState.selectedIdx);
                    return 0;
                }
                if (key >= 1 && key <= 8) {
                    int value = key;
                    // Additive operators bind tighter than shift, so this is 256 << (key - 1).
                    // Keys 1..8 toggle bits 8..15; for example, key 3 toggles 1024.
                    GameState.selectedIdx ^= 256 << key - 1;
                    showChatSettings(value, GameState.selectedIdx);
                    return 0;
                }
                // Confirm sends an event only if the flags changed. Setting nextRefreshTime to 0
                // makes the idle branch poll on its next pass.
                if (key == 65536) {
                    key = -99;
                    if (GameState.selectedIdx == Unit.player.flags) {
                        break;
                    }
                    Unit.player.flags = GameState.selectedIdx;
                    ScriptEvent event = new ScriptEvent((byte)15, GameState.saveKey, (short)7, (short)0, Unit.player.flags);
                    ScriptEvent.pendingEvents.addElement(event);
                    nextRefreshTime = 0L;
                }
                break;
            case 18:
                {
                    // This is an identity code table: row 0 maps to -99 (back) and row n to n. The
                    // result is therefore the row index into scores and buyLabels.
                    int[] indexes;
                    (indexes = new int[scores.length])[0] = -99;
                    for (int value = 1; value < indexes.length; value++) {
                        indexes[value] = value;
                    }
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, indexes)) > 0) {
                        blogId = key;
                        // actionType 10 only opens the chosen entry's profile and skips the action
                        // menu.
                        if (actionType == 10) {
                            connection.enqueue(buildProfileUrl(buyLabels[blogId]));
                            pendingAction = 15;
                            key = -95;
                            break;
                        }
                        // The third entry depends on actionType. Types 2, 5 and 7 replace the
                        // whole list; other types keep an empty third row.
                        String[] menuItems = {labels[6], "聊天", ""};
                        switch (actionType) {
                            case 1:
                                menuItems[2] = "解除好友";
                                break;
                            case 2:
                            case 5:
                                menuItems = new String[]{"G_TEXT[G_BACK]", "聊天"};
                                break;
                            case 3:
                                menuItems[2] = "逐出师门";
                                break;
                            case 4:
                                menuItems[2] = "背叛师门";
                                break;
                            case 6:
                                menuItems[2] = "帮会聊天";
                                break;
                            case 7:
                                menuItems = new String[]{labels[6], "甜言蜜语", "发送邮件", "查看名片", "查看博客", "查看相片", "加为好友"};
                                break;
                            default:
                                break;
                        }
                        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, null, 1, 0);
                        state = 19;
                        setCommands(okCommand, cancelCommand);
                        return 0;
                    }
                    break;
                }
            case 19:
                // For actionType 7 the menu result is the row itself, matching the seven labels
                // built in case 18. 65537 cancels.
                if (actionType == 7) {
                    if (key == 65537) {
                        key = -9999;
                        break;
                    }
                    String text = buyLabels[blogId];
                    switch (key = ScrollMenu.currentInstance.handleKey(key, keyState)) {
                        case 0:
                            key = -95;
                            break;
                        case 1:
                            showChat();
                            inputField.setString(new StringBuffer().append(".").append(text).append(".").toString());
                            key = -95;
                            break;
                        case 2:
                            showMail();
                            addressField.setString(text);
                            redraw();
                            break;
                        case 3:
                            connection.enqueue(buildUserUrl(text));
                            break;
                        case 4:
                            connection.enqueue(buildSearchUrl(text, 1));
                            pendingAction = 15;
                            break;
                        case 5:
                            connection.enqueue(buildNameUrl(text));
                            pendingAction = 15;
                            break;
                        case 6:
                            {
                                ScriptEvent event = new ScriptEvent((byte)15, GameState.saveKey, (short)10, (short)1, scores[blogId]);
                                ScriptEvent.pendingEvents.addElement(event);
                                nextRefreshTime = 0L;
                                pendingAction = 15;
                                break;
                            }
                        default:
                            break;
                    }
                    // -1 from handleKey means no row was picked yet, so the dialog stays open.
                    if (key == -1) {
                        key = 0;
                    }
                    break;
                }
                // 8995 starts a chat with the chosen name wrapped in dots.
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, closeMenuCodes)) == 8995) {
                    showChat();
                    inputField.setString(new StringBuffer().append(".").append(buyLabels[blogId]).append(".").toString());
                    key = -95;
                }
                // 99 runs the third-row action for the current actionType. Types 1, 2 and 3 or 4
                // map to event values 2, 4 and 6. Type 5 does nothing, and type 7 opens the user
                // page.
                if (key == 99) {
                    if (actionType == 6) {
                        showChat();
                        inputField.setString(".帮.");
                    } else if (actionType != 5) {
                        if (actionType == 7) {
                            connection.enqueue(buildUserUrl(buyLabels[blogId]));
                        } else {
                            int value = 0;
                            switch (actionType) {
                                case 1:
                                    value = 2;
                                    break;
                                case 2:
                                    value = 4;
                                    break;
                                case 3:
                                case 4:
                                    value = 6;
                                    break;
                                default:
                                    break;
                            }
                            ScriptEvent event = new ScriptEvent((byte)15, GameState.saveKey, (short)10, (short)value, scores[blogId]);
                            ScriptEvent.pendingEvents.addElement(event);
                            nextRefreshTime = 0L;
                        }
                    }
                    // actionType and blogId are cleared only now, because both are read above.
                    actionType = 0;
                    blogId = 0;
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 20:
                {
                    // Codes 1..9 are price categories; 9982 and anything else close the dialog.
                    // The bag then shows only items of that category, keyed by slot.
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, bagSlots)) == 9982 || key <= 0 || key > 9) {
                        break;
                    }
                    Hashtable hashtable = new Hashtable<>();
                    Enumeration enumeration = Item2.itemsById.elements();
                    while (enumeration.hasMoreElements()) {
                        Item2 item;
                        if (Item2.categoryOfPrice((item = (Item2)enumeration.nextElement()).itemId) == key) {
                            hashtable.put(new Integer(item.slot), item);
                        }
                    }
                    showBag(hashtable, 6, 0);
                    return 0;
                }
            case 21:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, new int[]{1, -99})) == 1) {
                    if (activeUnit == null) {
                        key = -99;
                        break;
                    }
                    // busy3 holds back the deferred action at the top of handleInput until it is
                    // cleared elsewhere.
                    busy3 = true;
                    busyIndex = 0;
                    buttonLabels[0] = "探索中";
                    // The unit event is added to completedEvents, and the whole list is
                    // hex-encoded into one request. The list is cleared afterwards so the same
                    // events are not sent twice.
                    ScriptEvent.completedEvents.addElement(activeUnit);
                    activeUnit = null;
                    String text = GameState.toHex(ScriptEvent.encodeAll(ScriptEvent.completedEvents.elements(), false));
                    String text1 = buildRequestUrl((byte)20, GameState.saveKey);
                    String text2 = new StringBuffer().append(text1).append("&d=").append(text).toString();
                    connection.enqueue(text2);
                    ScriptEvent.completedEvents.removeAllElements();
                    pendingAction = 15;
                    key = -98;
                }
                break;
            case 22:
                // States 22 to 25 form one sequence. 22 picks the value sent as prof, 23 a
                // selection within it, 24 the result item (opening an amount range from
                // effectCodes), and 25 sends the amount as code minus 1000.
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, eventCodes)) > 0) {
                    loginStep = key;
                    String text = buildRequestUrl((byte)42, GameState.saveKey);
                    String text1 = new StringBuffer().append(text).append("&prof=").append(loginStep).toString();
                    connection.enqueue(text1);
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 23:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, eventCodes)) > 0) {
                    String text = buildRequestUrl((byte)43, GameState.saveKey);
                    String text1 = new StringBuffer().append(text).append("&prof=").append(loginStep).append("&select=").append(key)
                            .toString();
                    connection.enqueue(text1);
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 24:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, eventCodes)) > 0) {
                    loginResult = key;
                    showRange(effectCodes[loginResult], 1, 25, 0);
                    return 0;
                }
                break;
            case 25:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, profileCodes)) > 0) {
                    busy3 = true;
                    busyIndex = 0;
                    buttonLabels[0] = "合成中";
                    String text = buildRequestUrl((byte)44, GameState.saveKey);
                    String text1 = new StringBuffer().append(text).append("&prof=").append(loginStep).append("&select=").append(loginResult)
                            .append("&amount=").append(key - 1000).toString();
                    connection.enqueue(text1);
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 29:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, new int[]{-99, 1, 2})) == 1) {
                    showBag(Item2.itemsById, 30, 0);
                    return 0;
                }
                if (key == 2) {
                    connection.enqueue(buildRequestUrl((byte)41, GameState.saveKey));
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 30:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, menuIds)) > 0) {
                    GameState.selectedIdx = key - 1000;
                    GameState.currentName = entryNames[ScrollMenu.currentInstance.selectedIndex];
                    ScrollMenu.currentInstance = null;
                    Item2 item;
                    genderIndex = (item = (Item2)Item2.itemsById.get(new Integer(GameState.selectedIdx))).slot;
                    // With a stack of one, the amount picker is skipped and a count of 1 is sent
                    // at once.
                    if (item.amount == 1) {
                        ScriptEvent event = new ScriptEvent((byte)15, GameState.saveKey, (short)13, (short)genderIndex, 1);
                        ScriptEvent.completedEvents.addElement(event);
                        GameState.cursor = -1;
                        refreshScreen();
                        pendingAction = 15;
                        key = -90;
                        break;
                    }
                    startCycle(item.amount, 31);
                    return 0;
                }
                break;
            case 31:
            case 33:
                // States 31 and 33 share the picker. 31 sends event subtype 13 and 33 sends
                // subtype 12, both for the slot kept in genderIndex.
                if ((key = handleCursorKey(keyState, key)) > 0) {
                    int value = 13;
                    if (state == 33) {
                        value = 12;
                    }
                    ScriptEvent event = new ScriptEvent((byte)15, GameState.saveKey, (short)value, (short)genderIndex, key);
                    ScriptEvent.completedEvents.addElement(event);
                    GameState.cursor = -1;
                    refreshScreen();
                    pendingAction = 15;
                    key = -90;
                }
                break;
            case 32:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, bagCounts)) > 0) {
                    // Here the code is an index into the parallel arrays bagFlags and bagValues,
                    // not an id.
                    genderIndex = bagFlags[key];
                    ScrollMenu.currentInstance = null;
                    if (bagValues[key] == 1) {
                        ScriptEvent event = new ScriptEvent((byte)15, GameState.saveKey, (short)12, (short)genderIndex, 1);
                        ScriptEvent.completedEvents.addElement(event);
                        GameState.cursor = -1;
                        refreshScreen();
                        pendingAction = 15;
                        key = -90;
                        break;
                    }
                    startCycle(bagValues[key], 33);
                    return 0;
                }
                break;
            case 36:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, chatCodes)) > 0) {
                    currentPage = key;
                    String text = buildRtypeUrl(currentPage);
                    String text1 = new StringBuffer().append(text).append("&startindex=1").toString();
                    connection.enqueue(text1);
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 37:
                {
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, extraIds)) > 0) {
                        String text = buildRtypeUrl(currentPage);
                        // The code is the start index of the page to load.
                        String text1 = new StringBuffer().append(text).append("&startindex=").append(key).toString();
                        connection.enqueue(text1);
                        pendingAction = 15;
                        key = -95;
                        break;
                    }
                    String text;
                    int indexOf;
                    // Other negative codes point at a text line: key + 999 is the index, so -999
                    // is lines[0] and -998 is lines[1]. -9999 is excluded. The second
                    // space-separated word becomes title; for example, "12 alice text" gives
                    // "alice". A line without a space after that word is ignored.
                    if (key < 0 && key != -9999 && lines[key + 999] != null && !"".equals(lines[key + 999])
                            && (indexOf = (text = lines[key + 999]).indexOf(" ")) >= 0) {
                        String text1;
                        if ((text1 = text.substring(indexOf + 1)) != null && !"".equals(text1)) {
                            indexOf = text1.indexOf(" ");
                        }
                        String text2;
                        if (indexOf < 0 || ((text2 = text1.substring(0, indexOf)) == null || "".equals(text2))) {
                            break;
                        }
                        title = text2;
                        showSubMenu();
                        return 0;
                    }
                    break;
                }
            case 38:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, new int[]{-99, 1, 2, 3})) == 1) {
                    showChat();
                    inputField.setString(new StringBuffer().append(".").append(title).append(".").toString());
                    key = -95;
                    break;
                }
                if (key == 2) {
                    // A relation command is queued as a text line in textBuffer and sent on the
                    // next poll, which clearing nextRefreshTime forces.
                    String text = new StringBuffer().append(".c.relation addfriend ").append(title).toString();
                    if (textBuffer.length() > 0) {
                        textBuffer.append('\n');
                    }
                    textBuffer.append(text);
                    nextRefreshTime = 0L;
                    key = -95;
                }
                break;
            case 39:
                // While an edit form is open, positive commands go to handleEditCommand. A result
                // of 0 keeps the form open; anything else closes the dialog.
                if (form != null && formKind > 0) {
                    if (key <= 0 || (key = handleEditCommand(key, formKind)) != 0) {
                        break;
                    }
                    return 0;
                }
                switch (key = mapKeyAction(key, ScrollMenu.currentInstance, new int[]{1, 2, 3, 4, 5, 6})) {
                    case 1:
                        connection.enqueue(buildSearchUrl(Unit.player.name, 1));
                        pendingAction = 15;
                        key = -95;
                        break;
                    case 2:
                        form = createEditForm((byte)50);
                        form.addCommand(okCommand);
                        form.addCommand(backCommand);
                        form.setCommandListener(this);
                        MainMidlet.display.setCurrent(form);
                        return 0;
                    case 3:
                        connection.enqueue(buildSearchUrl("/latest", 1));
                        pendingAction = 15;
                        key = -95;
                        break;
                    case 4:
                        connection.enqueue(buildSearchUrl("/reply", 1));
                        pendingAction = 15;
                        key = -95;
                        break;
                    case 5:
                        form = createEditForm((byte)51);
                        form.addCommand(okCommand);
                        form.addCommand(backCommand);
                        form.setCommandListener(this);
                        MainMidlet.display.setCurrent(form);
                        return 0;
                    case 6:
                        connection.enqueue(buildStyleUrl(0, 0));
                        pendingAction = 15;
                        key = -95;
                        break;
                    default:
                        break;
                }
                break;
            case 40:
                // Canvas.KEY_POUND (35) leaves with code 8995 and remembers this state in
                // returnState. Canvas.KEY_STAR (42) clears the chat lines, and processing
                // continues.
                if (key == 35) {
                    returnState = 40;
                    key = 8995;
                    break;
                }
                if (key == 42) {
                    ScriptEvent.chatLines.removeAllElements();
                }
                if (GameState.initialState == 2) {
                    if (form != null && formKind > 0) {
                        if (key <= 0) {
                            break;
                        }
                        if ((key = handleEditCommand(key, formKind)) == 0) {
                            return 0;
                        }
                        if (key == -95) {
                            pendingAction = 15;
                        }
                        break;
                    }
                    // 65537 and 65539 count as cancel (-9999) without going through the menu.
                    if (key != 65537 && key != 65539) {
                        key = ScrollMenu.currentInstance.handleKey(key, keyState);
                    } else {
                        key = -9999;
                    }
                    if (key == -9999) {
                        resetState();
                        sendRankRequest();
                        pendingAction = 15;
                        key = -95;
                        break;
                    }
                    if (key == -1) {
                        key = 0;
                        break;
                    }
                    if (key < 0) {
                        break;
                    }
                    // Results pack row and column as row * 10 + column; for example, 37 is row 3,
                    // column 7.
                    int value = key / 10;
                    switch (key %= 10) {
                        case 0:
                            // In column 0 the row's countList code decides the action. -95
                            // switches growState to 2 and returns 15 at once. 1..999 loads that
                            // channel page. Codes from 1000 up are title ids offset by 1000.
                            if ((key = countList[value]) == -95) {
                                GameState.growState = 2;
                                connection.enqueue(buildSearchUrlWithFlag(loginName, 1, GameState.growState));
                                return 15;
                            }
                            if (key < 0) {
                                break;
                            }
                            if (key > 0 && key < 1000) {
                                currentChannel = key;
                                connection.enqueue(buildSearchUrlWithFlag(loginName, key, GameState.growState));
                                pendingAction = 15;
                                key = -95;
                            }
                            if (key >= 1000) {
                                selectedIndex = key - 1000;
                                String text = buildTitleUrl(selectedIndex);
                                connection.enqueue(text);
                                pendingAction = 15;
                                key = -95;
                            }
                            break;
                        case 1:
                            form = createEditForm((byte)51);
                            form.addCommand(okCommand);
                            form.addCommand(backCommand);
                            form.setCommandListener(this);
                            MainMidlet.display.setCurrent(form);
                            return 0;
                        case 2:
                            currentChannel = 0;
                            GameState.growState = 4;
                            connection.enqueue(buildSearchUrlWithFlag(loginName, 1, GameState.growState));
                            pendingAction = 15;
                            key = -95;
                            break;
                        case 3:
                            resetState();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (GameState.initialState == 1) {
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, countList)) == -9999) {
                        resetState();
                        break;
                    }
                    // The ranges match board mode: 1..999 is a page, and 1000 and above is a title
                    // id plus 1000.
                    if (key > 0 && key < 1000) {
                        connection.enqueue(buildSearchUrl(loginName, key));
                        pendingAction = 15;
                        key = -95;
                    }
                    if (key >= 1000) {
                        selectedIndex = key - 1000;
                        String text = buildTitleUrl(selectedIndex);
                        connection.enqueue(text);
                        pendingAction = 15;
                        key = -95;
                    }
                }
                break;
            case 41:
                if (form != null && formKind > 0) {
                    if (key <= 0 || (key = handleEditCommand(key, formKind)) != 0) {
                        break;
                    }
                    return 0;
                }
                if (GameState.initialState == 1) {
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, new int[]{1, 2, 3, 4, 5})) < 0) {
                        resetState();
                        break;
                    }
                    if (key == 1) {
                        showPageMenu();
                        return 0;
                    }
                    if (key == 2) {
                        String text = buildPostListUrl(selectedIndex, 1);
                        connection.enqueue(text);
                        pendingAction = 15;
                        key = -95;
                        break;
                    }
                    if (key == 3) {
                        form = createEditForm((byte)55);
                        form.addCommand(okCommand);
                        form.addCommand(backCommand);
                        form.setCommandListener(this);
                        MainMidlet.display.setCurrent(form);
                        return 0;
                    }
                    if (key == 4) {
                        if (loginName.equals(GameState.title)) {
                            form = createEditForm((byte)53);
                            form.addCommand(okCommand);
                            form.addCommand(backCommand);
                            form.setCommandListener(this);
                            MainMidlet.display.setCurrent(form);
                            return 0;
                        }
                        showRange(5, 0, 44, 5);
                        return 0;
                    }
                    if (key == 5) {
                        // The delete confirmation lists cancel first, so row 1 is the confirm in
                        // state 43.
                        ScrollMenu.currentInstance = new ScrollMenu(5, GameState.startPx + 20, GameState.screenWidth - 10, GameState.screenHeight - GameState.startPx - 20,
                                new String[]{"取消", "确认删除"}, null, -1, -1, -1, -1, null, 1,
                                11);
                        state = 43;
                        setCommands(okCommand, cancelCommand);
                        return 0;
                    }
                    break;
                }
                if (GameState.initialState == 2) {
                    if (key == 35) {
                        returnState = 41;
                        key = 8995;
                        break;
                    }
                    if (key == 42) {
                        ScriptEvent.chatLines.removeAllElements();
                    }
                    if (key == -95) {
                        pendingAction = 15;
                        break;
                    }
                    if (key != 65537 && key != 65539) {
                        key = ScrollMenu.currentInstance.handleKey(key, keyState);
                    } else {
                        key = -9999;
                    }
                    if (key == -9999) {
                        showPageMenu();
                        return 0;
                    }
                    if (key == -1) {
                        key = 0;
                        break;
                    }
                    if (key < 0) {
                        break;
                    }
                    // Only the column (key % 10) selects the action here; the row is ignored.
                    int value = 0;
                    switch (key %= 10) {
                        case 0:
                            form = createEditForm((byte)55);
                            form.addCommand(okCommand);
                            form.addCommand(backCommand);
                            form.setCommandListener(this);
                            MainMidlet.display.setCurrent(form);
                            return 0;
                        case 1:
                            {
                                String text = buildPostListUrl(selectedIndex, 1);
                                connection.enqueue(text);
                                pendingAction = 15;
                                key = -95;
                                break;
                            }
                        case 2:
                            form = createEditForm((byte)53);
                            form.addCommand(okCommand);
                            form.addCommand(backCommand);
                            form.setCommandListener(this);
                            MainMidlet.display.setCurrent(form);
                            return 0;
                        case 3:
                            {
                                // A repost sends the current title with a prefix, plus the body.
                                // Both are converted to UTF-8 bytes, hex-encoded and sent with
                                // flag 1.
                                String text = new StringBuffer().append(buildRequestUrl((byte)91, Unit.player.serial)).append("&title=")
                                        .append(GameState.toHex(GameState.toUtfBytes(new StringBuffer().append("[转载]").append(chatTitle)
                                        .toString()))).append("&content=").append(GameState.toHex(GameState.toUtfBytes(bodyText))).append("&flag=")
                                        .append(1).toString();
                                connection.enqueue(text);
                                showPageMenu();
                                return 0;
                            }
                        case 4:
                            {
                                Hashtable hashtable = new Hashtable<>();
                                Enumeration enumeration = Item2.itemsById.elements();
                                while (enumeration.hasMoreElements()) {
                                    Item2 item;
                                    if (Item2.categoryOfPrice((item = (Item2)enumeration.nextElement()).itemId) == 7) {
                                        hashtable.put(new Integer(item.slot), item);
                                    }
                                }
                                returnState = state;
                                showBag(hashtable, 6, 0);
                                return 0;
                            }
                        case 5:
                            resetState();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 42:
                if (GameState.initialState == 2) {
                    if (key == 35) {
                        returnState = 42;
                        key = 8995;
                        break;
                    }
                    if (key == 42) {
                        ScriptEvent.chatLines.removeAllElements();
                    }
                    int result;
                    if (key != 65537 && key != 65539) {
                        result = ScrollMenu.currentInstance.handleKey(key, keyState);
                    } else {
                        result = -9999;
                    }
                    if (result == -9999) {
                        resetProfile();
                        return 0;
                    }
                    if (result == -1) {
                        key = 0;
                        break;
                    }
                    // The row's code comes from menuCodesC. A positive code loads that page;
                    // otherwise the column picks the action.
                    int value = menuCodesC[result / 10];
                    key = result % 10;
                    if (value > 0) {
                        String text = buildPostListUrl(selectedIndex, value);
                        connection.enqueue(text);
                        pendingAction = 15;
                        key = -95;
                        break;
                    }
                    switch (key) {
                        case 0:
                            form = createEditForm((byte)55);
                            form.addCommand(okCommand);
                            form.addCommand(backCommand);
                            form.setCommandListener(this);
                            MainMidlet.display.setCurrent(form);
                            state = 41;
                            return 0;
                        case 1:
                            form = createEditForm((byte)51);
                            form.addCommand(okCommand);
                            form.addCommand(backCommand);
                            form.setCommandListener(this);
                            MainMidlet.display.setCurrent(form);
                            showPageMenu();
                            return 0;
                        case 2:
                            {
                                Hashtable hashtable = new Hashtable<>();
                                Enumeration enumeration = Item2.itemsById.elements();
                                while (enumeration.hasMoreElements()) {
                                    Item2 item;
                                    if (Item2.categoryOfPrice((item = (Item2)enumeration.nextElement()).itemId) == 7) {
                                        hashtable.put(new Integer(item.slot), item);
                                    }
                                }
                                returnState = state;
                                showBag(hashtable, 6, 0);
                                return 0;
                            }
                        case 3:
                            resetState();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, menuCodesC)) < 0) {
                    resetProfile();
                    return 0;
                }
                if (key > 0) {
                    String text = buildPostListUrl(selectedIndex, key);
                    connection.enqueue(text);
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 43:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, new int[]{-99, 1})) < 0) {
                    resetProfile();
                    return 0;
                }
                if (key == 1) {
                    String text = buildRequestUrl((byte)54, GameState.saveKey);
                    String text1 = new StringBuffer().append(text).append("&titleid=").append(selectedIndex).toString();
                    connection.enqueue(text1);
                    key = -99;
                    resetState();
                }
                break;
            case 44:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, profileCodes)) > 0) {
                    resetProfile();
                    return 0;
                }
                if (key == -99) {
                    resetProfile();
                    return 0;
                }
                break;
            case 45:
                if (form != null) {
                    if (key <= 0) {
                        break;
                    }
                    int status;
                    if ((status = handleTextCommand(key)) == 0) {
                        return 0;
                    }
                    showSettingsMenu();
                    return 0;
                }
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, new int[]{-9999, 1, 2, 3, 4, 5})) == -9999) {
                    resetState();
                    break;
                }
                // Codes 1..3 choose a category, kept in actionLimit for paging in state 46.
                if (key > 0 && key <= 3) {
                    actionLimit = key;
                    connection.enqueue(buildItemListUrl(actionLimit, 1));
                    pendingAction = 15;
                    key = -95;
                    break;
                }
                if (key == 4) {
                    form = createForm("BLOG名称", "输入新的BLOG名称:", articleText, 10);
                    form.addCommand(okCommand);
                    form.addCommand(backCommand);
                    form.setCommandListener(this);
                    MainMidlet.display.setCurrent(form);
                    return 0;
                }
                if (key == 5) {
                    connection.enqueue(buildBlogSettingsUrl(goldAmount, coinAmount, iconId1, actionCount, articleText));
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 46:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, answerCodes)) < 0) {
                    showSettingsMenu();
                    return 0;
                }
                // Codes above 1000 choose a style (code minus 1000), and codes 1..999 choose a
                // page. 1000 itself does neither.
                if (key > 1000) {
                    connection.enqueue(buildStyleUrl(actionLimit, key - 1000));
                    pendingAction = 15;
                    key = -95;
                    break;
                }
                if (key > 0 && key < 1000) {
                    connection.enqueue(buildItemListUrl(actionLimit, key));
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 47:
                // 65536 with non-empty trimmed text sends the lookup and closes the form; empty
                // text keeps it open. Any other positive command closes without a request.
                if (form != null && key > 0) {
                    switch (key) {
                        case 65536:
                            {
                                String text;
                                if ((text = searchField.getString().trim()) != null && !"".equals(text)) {
                                    connection.enqueue(buildUserUrl(text));
                                    break;
                                }
                                return 0;
                            }
                        default:
                            break;
                    }
                    MainMidlet.display.setCurrent(this);
                    form = null;
                    key = -999;
                }
                break;
            case 48:
                // Three layers share this state, checked in order: the profile form, the region
                // list, then the menu.
                if (form != null) {
                    if (key <= 0) {
                        break;
                    }
                    if ((key = handleRoundEvent(key)) == -99) {
                        closeSearchForm();
                        break;
                    }
                    return 0;
                }
                if (list != null) {
                    if (key < 0) {
                        break;
                    }
                    if (key == 65536) {
                        // The list index is stored as provinceCode.
                        provinceCode = (byte)list.getSelectedIndex();
                        form = createProfileForm(false);
                        form.addCommand(okCommand);
                        form.addCommand(backCommand);
                        form.setCommandListener(this);
                        MainMidlet.display.setCurrent(form);
                        list = null;
                    }
                    return 0;
                }
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, new int[]{-9999, 1})) == 1) {
                    showRegionList(true);
                    return 0;
                }
                if (key == -9999) {
                    closeSearchForm();
                    key = -99;
                }
                break;
            case 49:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, menuIds)) > 0) {
                    GameState.selectedIdx = key - 1000;
                    ScrollMenu.currentInstance = null;
                    // cachedEntries is emptied so the encoded request carries only the chosen
                    // item.
                    Item2.cachedEntries.clear();
                    Item2 item = (Item2)Item2.itemsById.get(new Integer(GameState.selectedIdx));
                    Item2.cachedEntries.put(new Integer(item.slot), item);
                    // A single item skips the count picker and is sent with price 0 and count 1.
                    if (item.amount == 1) {
                        item.price = 0;
                        item.shopCount = 1;
                        String text = Item2.encodeItems(Item2.cachedEntries);
                        String text1 = buildRequestUrl((byte)64, GameState.saveKey);
                        String text2 = new StringBuffer().append(text1).append("&shopID=").append(GameState.shopId).append("&d=")
                                .append(text).append("&pw=").append(GameState.partnerName).append("&t=").append(battleTime).toString();
                        connection.enqueue(text2);
                        pendingAction = 15;
                        key = -90;
                        break;
                    }
                    startCycle(item.amount, 50);
                    return 0;
                }
                break;
            case 50:
                if ((key = handleCursorKey(keyState, key)) > 0) {
                    Item2 item = (Item2)Item2.cachedEntries.get(new Integer(GameState.selectedIdx));
                    if (key > item.amount) {
                        key = item.amount;
                    }
                    item.shopCount = (byte)key;
                    String text = Item2.encodeItems(Item2.cachedEntries);
                    String text1 = buildRequestUrl((byte)64, GameState.saveKey);
                    String text2 = new StringBuffer().append(text1).append("&shopID=").append(GameState.shopId).append("&d=").append(text)
                            .append("&pw=").append(GameState.partnerName).append("&t=").append(battleTime).toString();
                    connection.enqueue(text2);
                    pendingAction = 15;
                    key = -90;
                }
                break;
            case 51:
                // States 51 and 55 wait for any key. 51 ends with -97 (debugMode off, return 15)
                // and 55 with -94 (confirmPending off, return 15).
                if (key != 0) {
                    key = -97;
                    break;
                }
                return 0;
            case 55:
                if (key != 0) {
                    key = -94;
                    break;
                }
                return 0;
            case 56:
                if (form != null && key > 0) {
                    switch (key) {
                        case 65536:
                            {
                                String text;
                                if ((text = searchField.getString().trim()) != null && !"".equals(text)) {
                                    connection.enqueue(buildNameUrl(text));
                                    break;
                                }
                                return 0;
                            }
                        default:
                            break;
                    }
                    MainMidlet.display.setCurrent(this);
                    form = null;
                    key = -999;
                }
                break;
            case 57:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, chatCodes)) > 0) {
                    String text = buildKeywordUrl(key, keyword);
                    connection.enqueue(text);
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 58:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, costs)) > 0) {
                    showChat();
                    inputField.setString(new StringBuffer().append(".").append(friendNames[key - 1000]).append(".").toString());
                }
                break;
            case 60:
                key = mapKeyAction(key, ScrollMenu.currentInstance, cardMenuCodes);
                break;
            case 61:
                key = mapKeyAction(key, ScrollMenu.currentInstance, codes61);
                break;
            case 62:
                key = mapKeyAction(key, ScrollMenu.currentInstance, codes62);
                break;
            case 63:
                key = mapKeyAction(key, ScrollMenu.currentInstance, codes63);
                break;
            case 64:
                key = mapKeyAction(key, ScrollMenu.currentInstance, codes64);
                break;
            case 65:
                key = mapKeyAction(key, ScrollMenu.currentInstance, codes65);
                break;
            case 66:
                key = mapKeyAction(key, ScrollMenu.currentInstance, chatMenuCodes);
                break;
            case 67:
                // 9984 and 9983 are list-wide operations 4 and 5, taking lastTileX and lastTileY.
                // Any positive code is a message id and opens the per-message menu.
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, followCodes)) == 9984) {
                    requestMailOp(4, lastTileX, -1);
                    break;
                }
                if (key == 9983) {
                    requestMailOp(5, lastTileY, -1);
                    break;
                }
                if (key > 0) {
                    counter = key;
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, messageMenuLabels, null, -1, -1, -1, -1, null, 0, 0);
                    state = 68;
                    return 0;
                }
                counter = -1;
                break;
            case 68:
                {
                    key = mapKeyAction(key, ScrollMenu.currentInstance, messageMenuCodes);
                    Object spare2 = null;
                    Object spare3 = null;
                    Object spare4 = null;
                    switch (key) {
                        case 9985:
                            requestMailOp(2, counter, -1);
                            break;
                        case 9986:
                            requestMailOp(3, lastTileX, lastTileY);
                            break;
                        case 9987:
                            {
                                int intValue;
                                // Field 6 of the stored attachment equal to 1 marks a protected
                                // mail, which cannot be deleted; the dialog stays open.
                                if ((intValue = ((Integer)GameState.unpackMessage(6, (byte[])attachments.get(new Integer(counter))))
                                        .intValue()) == 1) {
                                    showHint("不能删除受保护邮件");
                                    return 0;
                                }
                                requestMailOp(1, counter, -1);
                                break;
                            }
                        case 9988:
                            {
                                showMail();
                                // Field 2 of the attachment fills the reply address.
                                String text = (String)GameState.unpackMessage(2, (byte[])attachments.get(new Integer(counter)));
                                addressField.setString(text);
                                break;
                            }
                        default:
                            break;
                    }
                    // Every handled choice closes the dialog and forgets the current message id.
                    if (key != 0) {
                        key = -99;
                        counter = -1;
                    }
                    break;
                }
            case 69:
                switch (key = ScrollMenu.currentInstance.handleKey(key, keyState)) {
                    case -1:
                        key = 0;
                        break;
                    case 0:
                        key = -99;
                        break;
                    case 1:
                        showMail();
                        return 0;
                    case 2:
                        showMailList(attachments);
                        return 0;
                    case 3:
                        {
                            String text = new StringBuffer().append(buildRequestUrl((byte)29, GameState.saveKey)).append("&op=0").append("&s=")
                                    .append(GameState.started).toString();
                            connection.enqueue(text);
                            key = -99;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 71:
                if (key == 65537) {
                    key = -99;
                    break;
                }
                // The rows are: 0 marks read, 1 marks read and starts a chat, 2 deletes, 3 backs
                // out. Any other result falls through into case 70.
                if ((key = ScrollMenu.currentInstance.handleKey(key, keyState)) == -1) {
                    key = 0;
                    break;
                }
                if (key == 3) {
                    key = -99;
                    break;
                }
                // A row turns read only once, so itemCount drops once per unread row.
                if (key == 0) {
                    if (((Integer)friendList.elementAt(currentRow)).intValue() == 0) {
                        itemCount--;
                        friendList.setElementAt(new Integer(1), currentRow);
                    }
                    key = -95;
                    break;
                }
                if (key == 1) {
                    if (((Integer)friendList.elementAt(currentRow)).intValue() == 0) {
                        itemCount--;
                        friendList.setElementAt(new Integer(1), currentRow);
                    }
                    showChat();
                    inputField.setString(new StringBuffer().append(".").append((String)friendNames2.elementAt(currentRow)).append(".").toString());
                    key = -95;
                    break;
                }
                if (key == 2) {
                    if (((Integer)friendList.elementAt(currentRow)).intValue() == 0) {
                        itemCount--;
                    }
                    // All three vectors are trimmed at the same index so they stay parallel.
                    friendList.removeElementAt(currentRow);
                    friendIds.removeElementAt(currentRow);
                    friendNames2.removeElementAt(currentRow);
                    key = -95;
                    break;
                }
            case 70:
                if (key == 65537) {
                    key = -99;
                } else {
                    int result;
                    if ((result = ScrollMenu.currentInstance.handleKey(key, keyState)) == -1) {
                        key = 0;
                    } else {
                        if (result != 0) {
                            // Menu rows run in reverse of the vector order. With 5 menu items,
                            // result 1 is vector row 3.
                            currentRow = ScrollMenu.currentInstance.itemCount - result - 1;
                            showUnreadMessageMenu();
                            return 0;
                        }
                        key = -99;
                    }
                }
                break;
            case 72:
                switch (key = ScrollMenu.currentInstance.handleKey(key, keyState)) {
                    case -1:
                        key = 0;
                        break;
                    case 0:
                        // Row 0 turns on all map menus and hides the map menu bar.
                        allowAllMenus = true;
                        MapView.menuVisible = false;
                        ScrollMenu.currentInstance = null;
                        state = 0;
                        redraw();
                        return 0;
                    case 1:
                        connection.enqueue(buildListUrl(1));
                        pendingAction = 15;
                        key = -95;
                        break;
                    case 2:
                        key = 40002;
                        break;
                    case 3:
                        // Leaving with all menus on sets closing and requests the player's own
                        // page, then returns 15. Otherwise it only restores the menu bar.
                        if (allowAllMenus) {
                            closing = true;
                            connection.enqueue(buildUserUrl(Unit.player.name));
                            allowAllMenus = false;
                            MapView.menuVisible = true;
                            ScrollMenu.currentInstance = null;
                            state = 0;
                            redraw();
                            return 15;
                        }
                        MapView.menuVisible = true;
                        ScrollMenu.currentInstance = null;
                        state = 0;
                        redraw();
                        return 0;
                    default:
                        break;
                }
                break;
            case 74:
                key = mapKeyAction(key, ScrollMenu.currentInstance, codes74);
                break;
            case 75:
                key = mapKeyAction(key, ScrollMenu.currentInstance, codes75);
                break;
            case 76:
                switch (key = ScrollMenu.currentInstance.handleKey(key, keyState)) {
                    case -1:
                        key = 0;
                        break;
                    case 0:
                        key = -99;
                        break;
                    case 1:
                        {
                            String text = new StringBuffer().append(buildRequestUrl((byte)70, GameState.saveKey)).append("&t=").append(battleTime)
                                    .append("&lf=").append(computeFlags()).toString();
                            connection.enqueue(text);
                            pendingAction = 15;
                            key = -95;
                            break;
                        }
                    case 2:
                        // Row 2 becomes the back code 65537, which is handled after the switch.
                        key = 65537;
                        break;
                    default:
                        break;
                }
                break;
            case 77:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, bagMenuCodes)) == 8) {
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, menuCodes77, null, -1, -1, -1, -1, null, 1, 0);
                    state = 80;
                    debugMode = false;
                    confirmPending = false;
                    key = 0;
                }
                break;
            case 78:
                // Here -99 is not a plain close: it sends request type 69 and sets dataReady.
                // Codes from 1000 up are entry ids, carried to menu79 in spareValue.
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, itemCounts)) == -99) {
                    String text = new StringBuffer().append(buildRequestUrl((byte)69, GameState.saveKey)).append("&t=").append(battleTime)
                            .append("&lf=").append(computeFlags()).toString();
                    connection.enqueue(text);
                    dataReady = true;
                    pendingAction = 15;
                    key = -95;
                    break;
                }
                if (key > 0 && key < 1000) {
                    connection.enqueue(buildListUrl(key));
                    pendingAction = 15;
                    key = -95;
                }
                if (key >= 1000) {
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, menu79, null, -1, -1, -1, -1, null, 1, 0);
                    ScrollMenu.currentInstance.spareValue = key;
                    state = 79;
                    debugMode = false;
                    confirmPending = false;
                    key = 0;
                }
                break;
            case 79:
                switch (key = ScrollMenu.currentInstance.handleKey(key, keyState)) {
                    case -1:
                        key = 0;
                        break;
                    case 0:
                        connection.enqueue(buildListUrl(defaultId));
                        blogPending = false;
                        debugMode = false;
                        confirmPending = false;
                        pendingAction = 15;
                        key = -95;
                        break;
                    case 1:
                        {
                            String text = new StringBuffer().append(buildRequestUrl((byte)72, GameState.saveKey)).append("&hid=").append(ScrollMenu.currentInstance.spareValue)
                                    .append("&t=").append(battleTime).append("&lf=").append(computeFlags()).toString();
                            // The id is also saved in spareStaticValue and blogPending is set. The
                            // next key in map menu mode 1 then reopens this menu for the same id.
                            blogPending = true;
                            ScrollMenu.spareStaticValue = ScrollMenu.currentInstance.spareValue;
                            connection.enqueue(text);
                            pendingAction = 15;
                            key = -95;
                            break;
                        }
                    case 2:
                        {
                            String text = new StringBuffer().append(buildRequestUrl((byte)73, GameState.saveKey)).append("&hid=").append(ScrollMenu.currentInstance.spareValue)
                                    .append("&t=").append(battleTime).append("&lf=").append(computeFlags()).toString();
                            connection.enqueue(text);
                            pendingAction = 15;
                            key = -95;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 80:
                switch (key = ScrollMenu.currentInstance.handleKey(key, keyState)) {
                    case -1:
                        key = 0;
                        break;
                    case 0:
                        key = -99;
                        break;
                    case 1:
                        {
                            Unit unit;
                            if ((unit = Unit.findById(GameState.saveKey)) != null) {
                                connection.enqueue(buildProfileUrl(unit.name));
                                pendingAction = 15;
                                key = -95;
                                break;
                            }
                            key = -99;
                            break;
                        }
                    case 2:
                        {
                            String text = new StringBuffer().append(buildRequestUrl((byte)70, GameState.saveKey)).append("&t=").append(battleTime)
                                    .append("&lf=").append(computeFlags()).toString();
                            connection.enqueue(text);
                            pendingAction = 15;
                            key = -95;
                            break;
                        }
                    case 3:
                        key = 65537;
                        break;
                    default:
                        break;
                }
                break;
            case 81:
                // Codes from 10 up are slot numbers offset by 10; for example, 13 selects slot 3.
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, chessMenuCodes)) >= 10) {
                    GameState.selectedSlot = (byte)(key - 10);
                    sendMapAction(ScriptEvent.exportPending(true), Unit.player.serial, GameState.selectedSlot);
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 82:
                switch (key = ScrollMenu.currentInstance.handleKey(key, keyState)) {
                    case -1:
                        key = 0;
                        break;
                    case 0:
                        key = -95;
                        break;
                    case 1:
                        sendMessageRequest(GameState.tick, Unit.player.serial);
                        // tick and selectedSlot are reset to -1 once the request is queued.
                        GameState.tick = -1;
                        GameState.selectedSlot = -1;
                        pendingAction = 15;
                        key = -95;
                        break;
                    default:
                        break;
                }
                break;
            case 83:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, boothMenuCodes)) == 9977) {
                    GameState.currentTile = Unit.player.serial;
                }
                break;
            case 86:
                if (key == 65539) {
                    key = -99;
                    break;
                }
                if ((key = ScrollMenu.currentInstance.handleKey(key, keyState)) > 0) {
                    connection.enqueue(buildSearchUrl(categoryNames[key], 1));
                    pendingAction = 15;
                    key = -95;
                    break;
                }
                if (key == 0) {
                    GameState.initialState = 1;
                    key = -99;
                    break;
                }
                if (key == -1) {
                    key = 0;
                }
                break;
            case 87:
                {
                    if (key == 65539) {
                        key = -99;
                        break;
                    }
                    int result;
                    if ((result = ScrollMenu.currentInstance.handleKey(key, keyState)) == 0) {
                        key = -95;
                        break;
                    }
                    if (result < 0) {
                        key = 0;
                        break;
                    }
                    // Row n selects slot n - 1. Any result giving 7 or more means no parent (-1).
                    Unit.player.parentSlot = (byte)(result - 1);
                    if (Unit.player.parentSlot >= 7) {
                        Unit.player.parentSlot = -1;
                    }
                    ScriptEvent event = new ScriptEvent((byte)19, GameState.saveKey, Unit.player.parentSlot);
                    ScriptEvent.pendingEvents.addElement(event);
                    key = -95;
                    break;
                }
            case 89:
                key = mapKeyAction(key, ScrollMenu.currentInstance, codes89);
                break;
            case 90:
                key = mapKeyAction(key, ScrollMenu.currentInstance, codes90);
                break;
            case 91:
                // The search runs in two steps: the form puts min, max and sex into extraNames,
                // then the region list picks the location. Region 0 sends an empty location, and
                // region n uses regionNames[n - 1].
                if (list != null && key == 65536) {
                    provinceCode = (byte)list.getSelectedIndex();
                    list = null;
                    message = new StringBuffer().append(buildFindUrl(7)).append("&min=").append(extraNames[0]).append("&max=")
                            .append(extraNames[1]).append("&sex=").append(extraNames[2]).append("&location=")
                            .append(GameState.toHex(GameState.toUtfBytes(provinceCode == 0 ? "" : regionNames[provinceCode - 1]))).toString();
                    connection.enqueue(message);
                    MainMidlet.display.setCurrent(this);
                    list = null;
                    extraNames = null;
                    key = -95;
                    actionType = 7;
                    pendingAction = 15;
                    break;
                }
                if (form != null && key == 65536) {
                    // A null from readFormValues keeps the form open.
                    extraNames = readFormValues(form);
                    if (extraNames == null) {
                        return 0;
                    }
                    showRegionList(false);
                    form = null;
                } else if (key == 65537) {
                    list = null;
                    MainMidlet.display.setCurrent(this);
                    key = -95;
                    break;
                }
                return 0;
            case 92:
                {
                    if (key == 65537) {
                        key = -95;
                        break;
                    }
                    int result;
                    if ((result = ScrollMenu.currentInstance.handleKey(key, keyState)) == 0) {
                        key = -95;
                        break;
                    }
                    key = 0;
                    break;
                }
            case 93:
                key = mapKeyAction(key, ScrollMenu.currentInstance, idList);
                break;
            default:
                break;
        }
        // This is the shared exit. Any nonzero key ends the dialog, closes its menu, and clears
        // the selection arrays, selectedIdx and lastAction. The negative codes below then pick the
        // return value. Any other code continues to the key switch.
        if (key != 0) {
            state = 0;
            if (ScrollMenu.currentInstance != null) {
                ScrollMenu.currentInstance = null;
                redraw();
            }
            itemNames = null;
            itemCodes = null;
            entryNames = null;
            menuIds = null;
            GameState.selectedIdx = -1;
            GameState.lastAction = -1;
            if (key == -90) {
                busy2 = false;
                redraw();
                return 0;
            }
            if (key == -94) {
                confirmPending = false;
                redraw();
                return 15;
            }
            if (key == -95) {
                return 0;
            }
            // State 51 is set after the reset above, so it survives and the next call waits in
            // case 51 for a key.
            if (key == -96) {
                state = 51;
                debugMode = true;
                return 0;
            }
            if (key == -97) {
                debugMode = false;
                redraw();
                return 15;
            }
            if (key == -98) {
                return 15;
            }
        }
        switch (key) {
            // Back: if a session is running, started is cleared and any pending events are flushed
            // with one battle request before returning 12. Otherwise 5 is returned.
            case 65537:
                if (GameState.started != 0) {
                    GameState.started = 0;
                    if (!ScriptEvent.pendingEvents.isEmpty()) {
                        connection.enqueue(buildBattleUrl(GameState.saveKey, battleTime));
                    }
                    return 12;
                }
                return 5;
            case 65538:
                // For the menu key, flag 128 opens the arena menu and muted opens the dialog menu.
                // Otherwise flag 64 chooses between the backpack menu and the main menu.
                if ((Unit.player.flags & 128) != 0) {
                    String[] menuItems = {labels[6], "擂台信息", "退擂"};
                    ScrollMenu.currentInstance = new ScrollMenu(menuItems, null, null);
                    state = 83;
                } else if (GameState.muted) {
                    ScrollMenu.currentInstance = new ScrollMenu(dialogLabels, null, null);
                    state = 89;
                } else if ((Unit.player.flags & 64) == 0) {
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, backpackMenuLabels, null, -1, -1, -1, -1, null, 1, 0, 2, 0, 1, 0, 0);
                    state = 1;
                } else {
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, mainMenuItems, null, -1, -1, -1, -1, null, 1, 0, 2, 0, 1, 1, 0);
                    state = 13;
                }
                setCommands(okCommand, backCommand);
                return 0;
            default:
                {
                    // Keys are queued and handled as commands only while no script event runs;
                    // during an event the frame update runs instead. A nonzero result becomes the
                    // deferred action.
                    if (ScriptEvent.eventIndex < 0 || ScriptEvent.eventList == null) {
                        queueKeyEvent(keyState, key, ScriptEvent.pendingEvents);
                        pendingAction = handleCommand(key);
                        if (pendingAction != 0) {
                            return 0;
                        }
                    }
                    if (ScriptEvent.eventIndex >= 0 && ScriptEvent.eventList != null) {
                        pendingAction = updateFrame();
                        if (pendingAction != 0) {
                            return 0;
                        }
                    }
                    int flags;
                    // Polling runs only while not paused and with the worker idle. It fires every
                    // 20 s while sharedForm is shown, every 30 s with flag 64, and every 10 s
                    // otherwise. Setting nextRefreshTime to 0 forces the next pass to poll.
                    if (!MapView.paused && System.currentTimeMillis() > nextRefreshTime && !connection.hasWork()) {
                        if (MainMidlet.display.getCurrent() == sharedForm) {
                            nextRefreshTime = System.currentTimeMillis() + 20000L;
                        } else if ((Unit.player.flags & 64) != 0) {
                            nextRefreshTime = System.currentTimeMillis() + 30000L;
                        } else {
                            nextRefreshTime = System.currentTimeMillis() + 10000L;
                        }
                        message = buildBattleUrl(GameState.saveKey, battleTime);
                        connection.enqueue(message);
                    }
                    // Request type 93 is sent at most every 120 s, and only while the worker is
                    // idle.
                    if (!connection.hasWork() && System.currentTimeMillis() > lastLoadTime) {
                        message = buildRequestUrl((byte)93, GameState.saveKey);
                        connection.enqueue(message);
                        lastLoadTime = System.currentTimeMillis() + 120000L;
                    }
                    if (GameState.muted && !connection.hasWork() && System.currentTimeMillis() > GameState.lastTime) {
                        GameState.lastTime = System.currentTimeMillis() + GameState.interval;
                        sendFlag(0);
                    }
                    // Only a result of exactly 1, with a pending action of 1, returns 25, and
                    // pendingAction is reset so this happens once. Bits 2 and 4 are tested
                    // separately.
                    if ((flags = ScriptEvent.processEvents()) == 1 && ScriptEvent.pendingAction == 1) {
                        ScriptEvent.pendingAction = -1;
                        return 25;
                    }
                    if ((flags & 2) != 0) {
                        pendingAction = 14;
                        return 0;
                    }
                    if ((flags & 4) != 0) {
                        return 20;
                    }
                    if (ScriptEvent.errorCode != 0) {
                        ScriptEvent.errorCode = 0;
                    }
                    // When the player has moved and has no parent, the move is queued as an event.
                    // Only when that yields nothing is a random encounter checked.
                    if (Unit.player.dirty && !Unit.player.hasParent()) {
                        Unit.player.dirty = false;
                        ScriptEvent event;
                        if ((event = queueEvent(Unit.player, Unit.player.gridX, Unit.player.gridY)) != null) {
                            ScriptEvent.queueActorEvents(event);
                            ScriptEvent.pendingEvents.addElement(event);
                            pendingAction = 14;
                        }
                        if (pendingAction != 0) {
                            return 0;
                        }
                        if (checkRandomHit()) {
                            GameState.currentRow = -1;
                            pendingAction = 20;
                            return 0;
                        }
                    }
                    return 0;
                }
        }
    }
}
