import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// Game canvas: item and bag lists, item actions, role descriptions, profile editing forms
// and the URL builders for the server requests.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Menus take index 0 for confirm rows and index 6 for back rows.
     */
    public static String[] labels = new String[]{"确认", "取消", "请稍等", "女", "男", "错误", "返回", "选单", "输入", "登出"};
    private static final Command okCommand;
    private static final Command cancelCommand;
    private static String[] entryNames;
    private static int[] menuIds;
    private static String[] currentLabels;
    private static int[] currentIds;
    int state = 0;
    public static String[] cachedNames;
    public static byte mode;
    public static int cursorValue;
    Form form = null;
    List list = null;
    static Form sharedForm;
    static StringItem infoItem;
    static Vector messageList;
    static TextField inputField;
    static String inputText;
    static StringBuffer textBuffer;
    int gender = 0;
    ContentFetcher connection = new ContentFetcher();
    public static int battleTime;
    int tickCount = 0;
    public static int[] scores;
    public static int lastValue;
    public static String[] chatLabels;
    private static final String[] chatTabs;
    String title;
    String[] itemLabels = null;
    int[] itemIds = null;
    short bodyBonus = 0;
    short agileBonus = 0;
    short maxCount = 0;
    private static String[] eventNames;
    private static int[] eventCodes;
    private static String[] profileLabels;
    private static int[] profileCodes;
    boolean busy2 = false;
    int cursor2;
    int cursorMax;
    int cursorRepeat;
    private static final String[] profileFields;
    private static String[] hintTexts;
    private static byte provinceCode;
    public static int cursorIndex;
    private static TextField searchField;
    boolean dirty = false;
    private static TextField contactField;
    private static TextField introField;
    private static TextField ageField2;
    private static TextField dobField;
    private static TextField singleEnter;
    private static byte genderIndex;
    private static String loginName;
    static boolean closing;
    static boolean dataReady;

    final void showBag(Hashtable items, int newState, int selected) {
        // Before unit data is loaded, only a single placeholder row with id -99 is shown, and the
        // item table is not read.
        if (!Unit.statsLoaded) {
            entryNames = new String[]{"资料更新中"};
            menuIds = new int[]{-99};
            ScrollMenu.currentInstance = new ScrollMenu(2, 2, GameState.screenWidth - 4, GameState.halfScreenHeight, entryNames, (int[]) null, -1, -1, -1, -1, (String[]) null, 1, 0);
            ScrollMenu.currentInstance.selectItem(selected);
            this.state = newState;
            this.setCommands(okCommand, cancelCommand);
            return;
        }
        // Items are grouped by price category 0 to 8; within one category the order is whatever
        // the Hashtable enumeration yields.
        int size = items.size();
        Vector sorted = new Vector();
        // Order the items by their category, 0 to 8.
        for (int category = 0; category < 9; category++) {
            Enumeration enumeration = items.elements();
            while (enumeration.hasMoreElements()) {
                Item2 item;
                if (Item2.categoryOfPrice((item = (Item2) enumeration.nextElement()).itemId) == category) {
                    sorted.addElement(item);
                }
            }
        }
        // Row 0 is reserved for back, or for confirm when selling, so every array has one slot
        // more than the item count.
        entryNames = new String[size + 1];
        menuIds = new int[size + 1];
        entryNames[0] = labels[6];
        menuIds[0] = -99;
        int[] amounts = new int[size + 1];
        String[] details = new String[size + 1];
        amounts[0] = -999999;
        // Capacity counts Item2.itemsById, not the table being shown, against a limit of 20.
        details[0] = new StringBuffer().append("背包容量: ").append(Item2.itemsById.size()).append(" / ").append(20).toString();
        if (newState == 27) {
            details[0] = new StringBuffer().append("已穿服饰: ").append(items.size()).append(" / ").append(7).toString();
        }
        if (newState == 14) {
            Unit unit;
            if ((unit = Unit.findById(GameState.selectedIdx)) == null) {
                details[0] = "";
            } else {
                details[0] = new StringBuffer().append(unit.description).append("\n").append(unit.name).toString();
            }
        }
        int sellCount = 0;
        int index = 1;
        Enumeration enumeration = sorted.elements();
        while (enumeration.hasMoreElements()) {
            Item2 item;
            byte itemCategory = (item = (Item2) enumeration.nextElement()).category;
            byte priceCategory = Item2.categoryOfPrice(item.itemId);
            // The menu id uses the item's own category field plus 1000, not the price category
            // used for grouping and labels.
            menuIds[index] = itemCategory + 1000;
            entryNames[index] = new StringBuffer().append(item.name).append(" (").append(Item2.categoryNames[priceCategory]).append(")").toString();
            if (priceCategory == 5) {
                entryNames[index] = new StringBuffer().append(item.name).append(" (").append(Item2.slotNameOf(item.itemId)).append(")").toString();
            }
            if (Unit.player.isInTable(items)) {
                entryNames[index] = entryNames[index];
            }
            amounts[index] = item.amount;
            details[index] = item.description;
            // In sell mode, category 2 items, and every item when the table belongs to Unit.player,
            // get menu id 0 and no [卖] prefix. sellCount counts items with shopCount above zero.
            if (newState == 12) {
                String prefix = "";
                if (priceCategory != 2 && !Unit.player.isInTable(items)) {
                    if (item.shopCount > 0) {
                        prefix = "[卖]";
                        details[index] = new StringBuffer().append("卖").append(item.shopCount).append("个, 每个价值:").append(item.price).append("\n").append(details[index]).toString();
                        sellCount++;
                    }
                } else {
                    details[index] = "任务品和已穿服饰不能卖";
                    menuIds[index] = 0;
                }
                entryNames[index] = new StringBuffer().append(prefix).append(entryNames[index]).toString();
            }
            if (newState == 14) {
                details[index] = new StringBuffer().append("每个价值:").append(item.price).append("\n").append(details[index]).toString();
            }
            index++;
        }
        // Selling turns row 0 into confirm with id 65536, the same code handleCursorKey treats as
        // a select key.
        if (newState == 12) {
            entryNames[0] = labels[0];
            menuIds[0] = 65536;
            if (sellCount > 0) {
                details[0] = new StringBuffer().append("一共销售").append(sellCount).append("件物品").toString();
            } else {
                details[0] = "没有物品销售";
            }
        }
        ScrollMenu.currentInstance = new ScrollMenu(6, 6, GameState.screenWidth - 12, GameState.halfScreenHeight, entryNames, amounts, -1, -1, -1, -1, details, 1, 0);
        ScrollMenu.currentInstance.selectItem(selected);
        this.state = newState;
        this.setCommands(okCommand, cancelCommand);
    }

    /**
     * Returns false without opening a menu when one is already open, when item is null, or when
     * its price category is not 1 to 8. The chosen labels and ids stay in static fields for the
     * selection handler.
     */
    final boolean showItemActions(Item2 item, int selected) {
        String[] useLabels = new String[]{labels[6], "使用", "丢掉1个", "丢10个", "丢全部"};
        int[] useIds = new int[]{-99, 10802, 10801, 10800, 10787};
        String[] wearLabels = new String[]{labels[6], "穿上", "预览", "丢掉"};
        // Worn items (state 27) offer take-off and preview but no drop; take-off shares id 10803
        // with wear.
        if (this.state == 27) {
            wearLabels = new String[]{labels[6], "脱下", "预览"};
        }
        int[] wearIds = new int[]{-99, 10803, 10804, 10801};
        if (this.state == 27) {
            wearIds = new int[]{-99, 10803, 10804};
        }
        String[] dropLabels = new String[]{labels[6], "丢掉1个", "丢10个", "丢全部"};
        int[] dropIds = new int[]{-99, 10801, 10800, 10787};
        String[] applyLabels = new String[]{labels[6], "使用"};
        int[] applyIds = new int[]{-99, 11006};
        if (ScrollMenu.currentInstance != null) {
            return false;
        }
        if (item == null) {
            return false;
        }
        byte category;
        switch (category = Item2.categoryOfPrice(item.itemId)) {
            case 1:
                currentLabels = useLabels;
                currentIds = useIds;
                break;
            case 2:
            case 3:
            case 4:
            case 6:
                currentLabels = dropLabels;
                currentIds = dropIds;
                break;
            case 5:
                currentLabels = wearLabels;
                currentIds = wearIds;
                break;
            case 7:
            case 8:
                currentLabels = applyLabels;
                currentIds = applyIds;
                break;
            default:
                return false;
        }
        String[] header;
        (header = new String[1])[0] = new StringBuffer().append("物品: ").append(item.name).toString();
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, currentLabels, (int[]) null, -1, -1, -1, -1, header, 1, 0);
        return true;
    }

    final void showUnreadMessageMenu() {
        String[] entries;
        (entries = new String[4])[0] = "标记为已读";
        entries[1] = "回复";
        entries[2] = "删除";
        entries[3] = labels[6];
        this.setCommands(okCommand, (Command) null);
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, entries, (int[]) null, -1, -1, -1, -1, (String[]) null, 0, 0);
        this.state = 71;
    }

    final void showExplore(byte material) {
        String[] entries = new String[]{new StringBuffer().append("探索").append(GameState.materialName(material)).toString(), labels[6]};
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, entries, (int[]) null, -1, -1, -1, -1, (String[]) null, 1, 0);
        this.state = 21;
        this.setCommands(okCommand, cancelCommand);
    }

    final void showMainMenu() {
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, chatLabels, (int[]) null, -1, -1, -1, -1, (String[]) null, 1, 0);
        this.state = 36;
        this.setCommands(okCommand, cancelCommand);
    }

    final void showSubMenu() {
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, chatTabs, (int[]) null, -1, -1, -1, -1, (String[]) null, 1, 0);
        this.state = 38;
        this.setCommands(okCommand, cancelCommand);
    }

    /**
     * Full stats appear only for Unit.player once Unit.statsLoaded is set. Other units show ??
     * placeholders, and self before initialization gets an extra notice.
     */
    final String describeRole(Unit unit) {
        if (unit == null) {
            return "";
        }
        String text = new StringBuffer().append("闪避球等级:").append(unit.armor).append("\n").toString();
        if (unit == Unit.player && Unit.statsLoaded) {
            text = new StringBuffer().append(text).append("经验:").append(Unit.experience).append("/").append(Unit.version).append("\n").toString();
        }
        String withHp = new StringBuffer().append(text).append("体力:").append(unit.hp).append("/").append(unit.maxHp).append("\n").toString();
        String result;
        if (unit == Unit.player && Unit.statsLoaded) {
            result = new StringBuffer().append(withHp).append("体质:").append(Unit.constitution).append("\n").append("灵巧:").append(Unit.agility).append("\n").append("剩余属性点:").append(Unit.attributePoints).append("\n").append("最大攻击力:").append(Unit.player.strength).append("\n").append("防御力:").append(Unit.player.intellect).append("\n").append("命中率:").append(Unit.player.vitality).append("\n").append("闪避率:").append(Unit.player.spirit).toString();
        } else {
            result = new StringBuffer().append(withHp).append("最大攻击力: ??\n防御力: ??\n命中率: ??\n闪避率: ??").toString();
        }
        if (unit == Unit.player && !Unit.statsLoaded) {
            result = new StringBuffer().append(result).append("资料更新中...\n").toString();
        }
        return result;
    }

    final void showStatus(int selected, String info) {
        this.itemLabels = new String[4];
        this.itemLabels[0] = labels[6];
        this.itemLabels[1] = new StringBuffer().append("++体质:").append(Unit.constitution + this.bodyBonus).toString();
        this.itemLabels[2] = new StringBuffer().append("++灵巧:").append(Unit.agility + this.agileBonus).toString();
        this.itemLabels[3] = labels[0];
        this.itemIds = new int[4];
        // 65539 and 65536 match the cancel and select codes handled in handleCursorKey.
        this.itemIds[0] = 65539;
        this.itemIds[1] = 10804;
        this.itemIds[2] = 10805;
        this.itemIds[3] = 65536;
        // Pending bonuses are subtracted from the remaining points and added to the displayed
        // stats. Example: 10 points with bodyBonus 3, agileBonus 2 and maxCount 0 shows 5
        // remaining.
        String points = new StringBuffer().append("剩余属性点:").append(Unit.attributePoints - this.bodyBonus - this.agileBonus - this.maxCount).toString();
        String text = new StringBuffer().append(points).append("\n").append(info).toString();
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, this.itemLabels, (int[]) null, -1, -1, -1, -1, new String[]{text}, 1, 0);
        ScrollMenu.currentInstance.selectItem(selected);
        this.state = 9;
        this.setCommands(okCommand, (Command) null);
    }

    final void showCategoryMenu() {
        eventNames = new String[7];
        eventCodes = new int[7];
        eventNames[0] = labels[6];
        eventCodes[0] = -99;
        for (int index = 1; index <= 6; index++) {
            // The shift binds after the subtraction: entry 1 names bit 1, entry 6 names bit 32,
            // while the code stays the plain index.
            eventNames[index] = GameState.categoryName(1 << index - 1);
            eventCodes[index] = index;
        }
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, eventNames, (int[]) null, -1, -1, -1, -1, (String[]) null, 1, 0);
        this.state = 22;
        this.setCommands(okCommand, cancelCommand);
    }

    /**
     * Needs max >= min - 1. Builds back plus one row per value from min to max inclusive, each
     * with code value + 1000. Example: min 18, max 20 gives four rows with codes -99, 1018, 1019,
     * 1020.
     */
    final void showRange(int max, int min, int newState, int selected) {
        profileLabels = new String[max - min + 2];
        profileCodes = new int[max - min + 2];
        profileLabels[0] = labels[6];
        profileCodes[0] = -99;
        int value = min;
        int index = 0;
        while (index < max - min + 1) {
            profileLabels[index + 1] = new StringBuffer().append(" ").append(value).toString();
            profileCodes[index + 1] = value + 1000;
            index++;
            value++;
        }
        // selected is passed as the initial position rather than through selectItem.
        ScrollMenu.currentInstance = new ScrollMenu(-1, 40, -1, GameState.screenHeight - 55, profileLabels, (int[]) null, -1, -1, -1, -1, (String[]) null, 1, selected);
        this.state = newState;
        this.setCommands(okCommand, (Command) null);
    }

    public final void startCycle(int max, int newState) {
        if (max <= 0) {
            return;
        }
        // The cursor starts at 0, outside 1 to max, so confirming does nothing until a step key
        // has moved it. A max of zero or less leaves state and commands unchanged.
        this.cursor2 = 0;
        this.cursorMax = max;
        this.busy2 = true;
        this.state = newState;
        this.setCommands(okCommand, cancelCommand);
    }

    // Keys 4 and 6 step the cursor with wrap-around; a held key repeats after three calls.
    private int handleCursorKey(int heldKey, int key) {
        switch (key) {
            case 52:
                this.cursorRepeat = 0;
                this.cursor2--;
                if (this.cursor2 < 1) {
                    this.cursor2 = this.cursorMax;
                }
                break;
            case 53:
            case 65536:
                if (this.cursor2 <= this.cursorMax && this.cursor2 > 0) {
                    return this.cursor2;
                }
                break;
            case 54:
                this.cursorRepeat = 0;
                this.cursor2++;
                if (this.cursor2 > this.cursorMax) {
                    this.cursor2 = 1;
                }
                break;
            case 65537:
            case 65539:
                return -90;
            default:
                break;
        }
        // Step keys reset the counter, so only the fourth and later calls without a fresh step
        // press move the cursor by heldKey.
        this.cursorRepeat++;
        if (this.cursorRepeat > 3) {
            switch (heldKey) {
                case 52:
                    this.cursor2--;
                    if (this.cursor2 < 1) {
                        this.cursor2 = this.cursorMax;
                    }
                    break;
                case 54:
                    this.cursor2++;
                    if (this.cursor2 > this.cursorMax) {
                        this.cursor2 = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Each call replaces the static searchField, so only the most recent form's field can be read.
     */
    private static Form createForm(String formTitle, String label, String text, int maxSize) {
        Form result = new Form(formTitle);
        searchField = new TextField(label, text, maxSize, 0);
        result.append(searchField);
        return result;
    }

    /**
     * Text parameters are sent as hex of their UTF-8 bytes, so non-ASCII names stay valid in the
     * query string.
     */
    static final String buildUserUrl(String name) {
        String url;
        return url = new StringBuffer().append(GameState.recordLabels[GameState.stage]).append("/k/h?r=").append(40).append("&pname=").append(GameState.toHex(GameState.toUtfBytes(name))).toString();
    }

    static final String buildRegisterUrl(String name, String age, String dob, String contact, String intro) {
        // Age is appended as-is, while the other text fields are hex-encoded.
        String withName = new StringBuffer().append(GameState.recordLabels[GameState.stage]).append("/k/h?r=").append(39).append("&pname=").append(GameState.toHex(GameState.toUtfBytes(name))).toString();
        String withAge = new StringBuffer().append(withName).append("&age=").append(age).toString();
        String withDob = new StringBuffer().append(withAge).append("&dob=").append(GameState.toHex(GameState.toUtfBytes(dob))).toString();
        String withContact = new StringBuffer().append(withDob).append("&contact=").append(GameState.toHex(GameState.toUtfBytes(contact))).toString();
        String url;
        return url = new StringBuffer().append(withContact).append("&intro=").append(GameState.toHex(GameState.toUtfBytes(intro))).toString();
    }

    /**
     * Reads must follow the server's field order exactly: a success flag (on failure, one message
     * shown only when non-empty), then name, a short, a string, a byte, five more strings, then an
     * image count with one length-prefixed block each.
     */
    final void readProfile(DataInputStream stream, boolean show) throws Exception {
        boolean success;
        if (!(success = stream.readBoolean())) {
            String message;
            if ((message = stream.readUTF()) != null && !"".endsWith(message)) {
                appendChat(message);
            }
            return;
        }
        // hintTexts is indexed up to 8, so profileFields must have at least nine entries;
        // showProfile and createForm(boolean) both need this array filled first.
        hintTexts = new String[profileFields.length];
        hintTexts[0] = stream.readUTF();
        hintTexts[1] = new StringBuffer().append("").append(stream.readShort()).toString();
        hintTexts[2] = stream.readUTF();
        hintTexts[3] = new StringBuffer().append("").append(stream.readByte()).toString();
        hintTexts[4] = stream.readUTF();
        hintTexts[5] = stream.readUTF();
        hintTexts[6] = stream.readUTF();
        hintTexts[7] = stream.readUTF();
        hintTexts[8] = stream.readUTF();
        byte imageCount = stream.readByte();
        if (!dataReady) {
            MapView.portraitImages = new Image[imageCount];
        }
        // Image bytes are read even when dataReady is set, so the stream stays aligned; only the
        // decode is skipped. A length of -1 or -2 carries no bytes and sets cursorIndex instead,
        // and slots with no data stay null.
        for (int index = 0; index < imageCount; index++) {
            short length;
            if ((length = stream.readShort()) > 0) {
                byte[] data = new byte[length];
                stream.readFully(data, 0, length);
                if (!dataReady) {
                    MapView.portraitImages[index] = Image.createImage(data, 0, data.length);
                }
            }
            if (length == -1) {
                cursorIndex = 1;
            }
            if (length == -2) {
                cursorIndex = 0;
            }
        }
        // A pending close consumes the flag and suppresses the display, even when show is true.
        if (closing) {
            closing = false;
            return;
        }
        if (show) {
            this.showProfile();
        }
    }

    final void showProfile() {
        String[] entries;
        // Editing is offered only when the profile's name equals the player's own, which is also
        // when the money line is inserted after the first field.
        if (hintTexts[0].equals(Unit.player.name)) {
            entries = new String[]{labels[6], "修改个人资料"};
        } else {
            entries = new String[]{labels[6]};
        }
        String text = "";
        for (int index = 0; index < profileFields.length; index++) {
            text = new StringBuffer().append(text).append(profileFields[index]).append(hintTexts[index]).append("\n").toString();
            if (index == 0 && Unit.statsLoaded && hintTexts[0].equals(Unit.player.name)) {
                text = new StringBuffer().append(text).append("星币:").append(Unit.money).append("\n").toString();
            }
        }
        String[] texts = new String[]{text, text};
        ScrollMenu.currentInstance = new ScrollMenu(60, 8, GameState.halfScreenWidth, GameState.halfScreenHeight, entries, (int[]) null, -1, 75, -1, GameState.screenHeight - 80, texts, 1, 0, 0, 0, 2, 1, 0);
        this.state = 48;
        this.setCommands(okCommand, cancelCommand);
        // dirty marks profile data as held until resetProfile clears it.
        this.dirty = true;
    }

    /**
     * Age uses constraint 2, TextField.NUMERIC, limited to two digits. The other fields accept any
     * text.
     */
    private static Form createForm(boolean withName) {
        Form result = new Form("修改个人资料");
        if (withName) {
            singleEnter = new TextField("角色名", "", 10, 0);
            result.append(singleEnter);
        }
        ageField2 = new TextField(profileFields[3], hintTexts[3], 2, 2);
        result.append(ageField2);
        dobField = new TextField(profileFields[4], hintTexts[4], 10, 0);
        result.append(dobField);
        contactField = new TextField(profileFields[6], hintTexts[6], 30, 0);
        result.append(contactField);
        introField = new TextField(profileFields[7], hintTexts[7], 40, 0);
        result.append(introField);
        return result;
    }

    private int handleProfileCommand(int command) {
        switch (command) {
            // Confirm writes the trimmed edits into hintTexts before sending, so the shown profile
            // reflects them. Any other command returns to the canvas and discards the form's
            // edits.
            case 65536:
                hintTexts[3] = ageField2.getString().trim();
                hintTexts[4] = dobField.getString().trim();
                hintTexts[6] = contactField.getString().trim();
                hintTexts[7] = introField.getString().trim();
                if (hintTexts[3] != null && hintTexts[4] != null && hintTexts[6] != null && hintTexts[7] != null) {
                    // The update reuses the register request (r=39) under the player's own name,
                    // with the province code appended.
                    this.connection.enqueue(new StringBuffer().append(buildRegisterUrl(Unit.player.name, hintTexts[3], hintTexts[4], hintTexts[6], hintTexts[7])).append("&province=").append(provinceCode).toString());
                    MainMidlet.display.setCurrent(this);
                    this.form = null;
                    return -99;
                }
                break;
            default:
                break;
        }
        MainMidlet.display.setCurrent(this);
        this.form = null;
        return 0;
    }

    private void resetProfile() {
        this.dirty = false;
        hintTexts = null;
        // hintTexts is always dropped, but portraits and the list are freed only when
        // MapView.loadCount is zero.
        if (MapView.loadCount != 0) {
            return;
        }
        cursorIndex = 1;
        MapView.portraitImages = null;
        this.list = null;
    }

    final void showStorage() {
        genderIndex = -1;
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, new String[]{labels[6], "寄存物品", "提取物品"}, (int[]) null, -1, -1, -1, -1, (String[]) null, 1, 0);
        this.state = 29;
        this.setCommands(okCommand, (Command) null);
    }

    final void showBlog() {
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, new String[]{"我的博客", "玩家博客", "最新博客", "人气博客", "编写文章", "博客设定"}, (int[]) null, -1, -1, -1, -1, (String[]) null, 1, 0);
        this.state = 39;
        this.setCommands(okCommand, cancelCommand);
    }

    static final String buildSearchUrl(String name, int startIndex) {
        // Records the searched name in loginName as a side effect.
        loginName = name;
        String base = buildRequestUrl((byte) 50, GameState.saveKey);
        String url = new StringBuffer().append(base).append("&pname=").append(GameState.toHex(GameState.toUtfBytes(name))).append("&startindex=").append(startIndex).toString();
        // The flag parameter is sent only when initialState is 2.
        if (GameState.initialState == 2) {
            url = new StringBuffer().append(url).append("&flag=2").toString();
        }
        return url;
    }

    static final String buildSearchUrlWithFlag(String name, int startIndex, int flag) {
        loginName = name;
        String base = buildRequestUrl((byte) 50, GameState.saveKey);
        String url = new StringBuffer().append(base).append("&pname=").append(GameState.toHex(GameState.toUtfBytes(name))).append("&startindex=").append(startIndex).toString();
        // Same as buildSearchUrl, except that the caller's flag replaces the fixed value 2.
        if (GameState.initialState == 2) {
            url = new StringBuffer().append(url).append("&flag=").append(flag).toString();
        }
        return url;
    }

    static final String buildListUrl(int startIndex) {
        // battleTime is sent as the t parameter.
        return new StringBuffer().append(buildRequestUrl((byte) 71, GameState.saveKey)).append("&startindex=").append(startIndex).append("&t=").append(battleTime).toString();
    }

    static {
        // Type 4 is Command.OK and type 3 is Command.CANCEL, both at priority 1.
        okCommand = new Command(labels[0], 4, 1);
        cancelCommand = new Command(labels[1], 3, 1);
    }
}
