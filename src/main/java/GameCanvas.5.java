import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private MapView board = null;
    public static String[] labels = {"确认", "取消", "请稍等", "女", "男", "错误", "返回", "选单", "输入", "登出"};
    /**
     * In MIDP, command type 4 is OK and type 3 is BACK.
     */
    private static final Command okCommand = new Command(labels[0], 4, 1);
    private static final Command cancelCommand = new Command(labels[1], 3, 1);
    private static Command backCommand = new Command(labels[6], 3, 1);
    private static String[] itemNames;
    private static int[] itemCodes;
    int state = 0;
    public static byte mode;
    public static int counter;
    static TextField inputField;
    static String inputText;
    static StringBuffer textBuffer;
    int gender = 0;
    int columnCount = 0;
    ContentFetcher connection = new ContentFetcher();
    public static int battleTime;
    public static Vector entries;
    public static long nextRefreshTime;
    int pendingAction = 0;
    int subState = 0;
    public static String[] buyLabels;
    public static String[] menuLabels;
    public static String[] chatLabels;
    String[] optionLabels = null;
    int[] optionValues;
    public static Vector recentNames;
    int[] optionIds = null;
    String statusText;
    boolean busy2 = false;
    boolean loaded = false;
    private static int selectedIndex;
    private static int lastItemId;
    static boolean allowAllMenus;

    /**
     * Returns -1 for non-positive ids and for the refusals in case 11 and case 33. Other refusals
     * only post a chat message and still return 0.
     */
    final int handleTeamAction(int i1, int i2) {
        if (i1 <= 0 || i2 <= 0) return -1;
        switch (i1) {
            case 7:
            case 32: {
                Unit lb;
                if ((lb = Unit.findById(i2)) == null) {
                    showSystemMessage("对方不见了");
                } else if (Unit.player.hasParent()) {
                    if (i1 == 32)
                        showSystemMessage("不是队长不能邀请");
                    else
                        showSystemMessage("你已在队伍中");
                } else if (lb.parent != null && lb.parent != lb) {
                    if (Unit.player.isOrphan()) {
                        ScriptEvent lf = new ScriptEvent((byte) 7, Unit.player.serial, lb.parent.serial);
                        showHint(new StringBuffer().append("正在加入[").append(lb.name).append("]的队伍...").toString());
                        ScriptEvent.pendingEvents.addElement(lf);
                    } else
                        showSystemMessage("对方已经在队伍");
                } else if (i1 == 32) {
                    if (lb.isRoot())
                        showSystemMessage("对方已经在队伍");
                    else {
                        showHint(new StringBuffer().append("正在邀请[").append(lb.name).append("]加入...").toString());
                        ScriptEvent lf = new ScriptEvent((byte) 32, Unit.player.serial, lb.serial);
                        ScriptEvent.pendingEvents.addElement(lf);
                    }
                } else if (Unit.player.isRoot())
                    showSystemMessage("队长不能加入其他队伍");
                else {
                    ScriptEvent lf = new ScriptEvent((byte) 7, Unit.player.serial, i2);
                    showHint(new StringBuffer().append("正在加入[").append(lb.name).append("]的队伍...").toString());
                    ScriptEvent.pendingEvents.addElement(lf);
                }
            }
            break;
            case 11: {
                if (Unit.player.hasParent()) {
                    showSystemMessage("队伍中只有队长才能进行游戏竞技");
                    return -1;
                }
                Unit lb;
                if ((lb = Unit.findById(i2)) == null) {
                    showSystemMessage("对方不见了");
                    return -1;
                }
                if (Unit.player.parent != null && lb.parent == Unit.player.parent) {
                    showSystemMessage("不能跟队友竞技");
                    return -1;
                }
                ScriptEvent lf = new ScriptEvent((byte) 11, Unit.player.serial, (short) -1, (short) 0, i2);
                ScriptEvent.pendingEvents.addElement(lf);
                nextRefreshTime = 0L;
                showHint(new StringBuffer().append("正在发出竞技通知:").append(GameState.currentName).toString());
                break;
            }
            case 33:
                // A leader ends the team with one event, subtype 1. A member instead sends type 8
                // to leave their leader.
                if (Unit.player.isRoot()) {
                    ScriptEvent lf;
                    (lf = new ScriptEvent((byte) 33, Unit.player.serial, GameState.selectedPlotId)).subType = 1;
                    ScriptEvent.queueActorEvents(lf);
                    ScriptEvent.pendingEvents.addElement(lf);
                    showHint(new StringBuffer().append("你和[").append(GameState.currentName).append("]终止组队").toString());
                } else {
                    if (Unit.player.parent == null) {
                        showSystemMessage("你不在队伍当中");
                        return -1;
                    }
                    ScriptEvent lf = new ScriptEvent((byte) 8, Unit.player.serial, Unit.player.parent.serial);
                    ScriptEvent.pendingEvents.addElement(lf);
                    nextRefreshTime = 0L;
                    showHint("正在发出离队通知");
                }
                // Clears bit 0x80; -129 is every bit except 0x80.
                if ((Unit.player.flags & 0x80) != 0)
                    Unit.player.flags &= -129;
                break;
        }
        return 0;
    }

    /**
     * Returns -95 while waiting on a server reply with pendingAction set to 15, and -99 once
     * handled here. Unlisted codes are passed back unchanged.
     */
    private int handleCommandAction(int i1, int ac) {
        switch (i1) {
            case 53: {
                Unit lb;
                if ((lb = Unit.findById(ac)) != null && ((lb.flags & 0x40) != 0)) {
                    GameState.selectedIdx = lb.serial;
                    requestShopInfo(GameState.selectedIdx);
                    pendingAction = 15;
                    return -95;
                }
                showSystemMessage("对方没有开商店");
                break;
            }
            case 60: {
                Unit lb;
                String s;
                if ((lb = Unit.findById(ac)) != null && (s = lb.name) != null && !"".equals(s))
                    connection.enqueue(buildNameUrl(s));
            }
            break;
            case 90: {
                Unit lb;
                if ((lb = Unit.findById(ac)) != null) {
                    ScriptEvent lf = new ScriptEvent((byte) 15, GameState.saveKey, (short) 10, (short) 1, lb.serial);
                    ScriptEvent.pendingEvents.addElement(lf);
                    nextRefreshTime = 0L;
                    pendingAction = 15;
                    return -95;
                }
                showSystemMessage("对方不在了");
                break;
            }
            case 80: {
                Unit lb;
                if ((lb = Unit.findById(ac)) != null) {
                    GameState.selectedIdx = lb.serial;
                    doCommand(Item2.itemsById, 49, 0);
                    return 0;
                }
                showSystemMessage("对方不在了");
                break;
            }
            // Stores the slot, then takes the default path and returns the code.
            case 9977:
                GameState.cacheSlot = ac;
                // falls through: the action code itself is returned
            default:
                return i1;
            case 10802: {
                Unit lb;
                if ((lb = Unit.findById(ac)) != null) {
                    connection.enqueue(buildProfileUrl(lb.name, 1));
                    pendingAction = 15;
                }
                break;
            }
            case 10804:
                handleTeamAction(11, ac);
                break;
            case 10806: {
                Unit lb;
                if ((lb = Unit.findById(ac)) == null) {
                    showSystemMessage("对方不见了");
                    break;
                }
                showChat();
                // Prefills the chat input with ".name." to address that unit.
                inputField.setString(new StringBuffer().append(".").append(lb.name).append(".").toString());
                break;
            }
            case 10807: {
                Unit lb;
                if ((lb = Unit.findById(ac)) != null) {
                    connection.enqueue(buildUserUrl(lb.name));
                    pendingAction = 15;
                }
                break;
            }
            case 11012:
                handleTeamAction(33, ac);
                break;
            case 11014:
                handleTeamAction(7, ac);
                break;
            case 11015:
                handleTeamAction(32, ac);
                break;
        }
        return -99;
    }

    /**
     * Returns 0 when refused, 1 when applied, 2 when a request was sent, and 3 when the same item
     * was already requested last.
     */
    final int useItem(int i1, Item2 le, byte b1, Hashtable hashtable) {
        ScriptEvent lf = null;
        int i2 = 0;
        switch (i1) {
            case 10787:
                i2 = le.amount - 10;
            case 10800:
                i2 += 9;
            case 10801:
                i2++;
                // Refuses without sending anything when the stack holds fewer than the count to
                // take.
                if (le.amount - i2 < 0) {
                    return 0;
                }
                // The three cases fall through to one total: 10801 takes 1, 10800 takes 10 and
                // 10787 takes the whole stack (amount 25 gives 15 + 9 + 1 = 25). The event carries
                // the count as a negative value.
                lf = new ScriptEvent((byte) 15, GameState.saveKey, (short) 5, (short) b1, -i2);
                le.amount -= i2;
                break;
            case 10802:
                if (!Unit.player.meetsRequirement(le)) {
                    GameState.serverMessage = new StringBuffer().append("\u4e0d\u80fd\u4f7f\u7528: ").append(le.name).toString();
                    return 0;
                }
                lf = new ScriptEvent((byte) 15, GameState.saveKey, (short) 4, (short) b1, -1);
                le.amount--;
                break;
            case 10803: {
                if (!Unit.player.meetsRequirement(le)) {
                    if (!Unit.player.isInTable(hashtable)) {
                        GameState.serverMessage = "\u6761\u4ef6\u4e0d\u7b26";
                        return 0;
                    }
                }
                byte b = Item2.categoryOfPrice(le.itemId);
                // Only items whose price category is 5 go on. The event value is 1 when self is in
                // the table and 0 otherwise.
                if (b != 5) {
                    return 0;
                }
                if (Unit.player.isInTable(hashtable)) {
                    lf = new ScriptEvent((byte) 15, GameState.saveKey, (short) 6, (short) b1, 1);
                    break;
                }
                if (!Unit.player.isInTable(hashtable)) {
                    lf = new ScriptEvent((byte) 15, GameState.saveKey, (short) 6, (short) b1, 0);
                    break;
                }
            }
            break;
            case 10804:
                // A second request for the same item id sends nothing.
                if (le.itemId == lastItemId) return 3;
                lastItemId = le.itemId;
                String s = buildStypeUrl((byte) 63, GameState.saveKey);
                String s1 = new StringBuffer().append(s).append("&it=").append(lastItemId).toString();
                connection.enqueue(s1);
                return 2;
            case 11006:
                // Allowed only outside a team. Without loaded, category 7 items are refused and
                // the selection is reset to -1.
                if (Unit.player.parent == null && Unit.player.members == null) {
                    if (!loaded && Item2.categoryOfPrice(le.itemId) == 7) {
                        GameState.serverMessage = "只能在论坛里才能使用该道具!";
                        return 0;
                    }
                    if (!loaded) {
                        selectedIndex = -1;
                    }
                    if (!Unit.player.meetsRequirement(le)) {
                        GameState.serverMessage = new StringBuffer().append("\u4e0d\u80fd\u4f7f\u7528: ").append(le.name).toString();
                        if (loaded) {
                            resetState();
                        }
                        return 0;
                    }
                    int dc1 = selectedIndex;
                    lf = new ScriptEvent((byte) 15, GameState.saveKey, (short) 4, (short) b1, dc1);
                    le.amount--;
                    resetState();
                    nextRefreshTime = 0L;
                    break;
                }
                GameState.serverMessage = "组队状态,不能采集!";
                return 0;
            default:
                GameState.serverMessage = new StringBuffer().append("itemHandler unknown action: ").append(i1).toString();
                return 0;
        }
        if (lf != null) {
            ScriptEvent.completedEvents.addElement(lf);
        }
        // An empty stack is removed from itemsById under its slot key b1.
        if (le.amount <= 0) {
            Item2.itemsById.remove(new Integer(b1));
        }
        if (le.itemId == 3019) {
            GameState.muted = true;
        }
        return 1;
    }

    private static void showHint(String s) {
        appendChat(new StringBuffer().append("[提示] ").append(s).toString());
    }

    private static void showSystemMessage(String s) {
        appendChat(new StringBuffer().append("[系统] ").append(s).toString());
    }

    private void readPackets(DataInputStream stream) throws Exception {
        // savedEvents is emptied before parsing, even if the stream later fails.
        ScriptEvent.savedEvents.removeAllElements();
        int readInt = stream.readInt();
        Unit[] lbs = Unit.readArray(stream);
        // This byte is read only to keep the stream aligned for the event count that follows.
        stream.readByte();
        int i1 = stream.readInt();
        byte[] bs1 = new byte[12];
        int i2 = 0;
        for (int i3 = 0; i3 < i1; i3++) {
            GameState.readFully(stream, bs1, 0, 12);
            ScriptEvent lf;
            // Each event is a fixed 12-byte record. Type 36, and type 39 subtype 2 aimed at
            // saveKey, are dropped before any other handling.
            if ((lf = new ScriptEvent(bs1)).type == 36 || (lf.type == 39 && lf.subType == 2 && lf.targetId == GameState.saveKey)) {
                continue;
            }
            if (lf.type == 4 && lf.mode == 2) {
                // For type 4 in mode 2, targetId packs four indexes into lbs, high byte first:
                // 0x01020304 selects lbs[1], lbs[2], lbs[3] and lbs[4].
                byte b1 = (byte) (lf.targetId >> 24 & 255);
                byte b2 = (byte) (lf.targetId >> 16 & 255);
                byte b3 = (byte) (lf.targetId >> 8 & 255);
                byte b4 = (byte) (lf.targetId & 255);
                lf.members = new Unit[4];
                lf.members[0] = lbs[b1];
                lf.members[1] = lbs[b2];
                lf.members[2] = lbs[b3];
                lf.members[3] = lbs[b4];
                // targetId is replaced by the first member's serial, so the self-filter below
                // compares against that serial, not the packed indexes.
                lf.targetId = lf.members[0].serial;
            }
            if (lf.targetId == Unit.player.serial && (lf.type == 2 || lf.type == 3 || lf.type == 19)) {
                continue;
            }
            if (lf.targetId == GameState.saveKey && lf.type == 11) {
                // A type 11 value equal to the current row is a repeat and is skipped. A new value
                // sets pendingAction to 20.
                if (GameState.currentRow == lf.value) {
                    continue;
                }
                GameState.currentRow = lf.value;
                pendingAction = 20;
                // Echoes the value into messages only when the previous script entry is also type
                // 11. The index is bounds-checked against eventList first.
                if (ScriptEvent.eventIndex > 0 && ScriptEvent.eventIndex - 1 < ScriptEvent.eventList.length && ScriptEvent.eventList[ScriptEvent.eventIndex - 1].type == 11) {
                    ScriptEvent.messages.addElement(ScriptEvent.encodeRecord((byte) (ScriptEvent.eventIndex - 1), (byte) 11, lf.value));
                }
            }

            if (lf.targetId == Unit.player.serial && lf.type == 33 && lf.subType == 1) {
                continue;
            }
            if (lf.type == 7) {
                // Type 7 is re-queued as type 32 with the two ids swapped, so secondaryId becomes
                // the target.
                lf = new ScriptEvent((byte) 32, lf.secondaryId, lf.targetId);
            }
            ScriptEvent.queueActorEvents(lf);
        }
        // battleTime is set only after every event has been read. If a read throws, the earlier
        // value stays.
        battleTime = readInt;

    }

    private void readMessages(DataInputStream stream) throws Exception {
        if (stream.available() <= 0) {
            return;
        }
        byte readByte = stream.readByte();
        for (int i1 = 0; i1 < readByte; i1++) {
            String s = stream.readUTF();
            String s1 = stream.readUTF();
            ScriptEvent lf;
            int b1;
            // A sender of the form "%n" attaches the text to pending event n, when n is below the
            // queue size, and nothing is shown in chat.
            if (s.startsWith("%") && (lf = (b1 = GameState.parseIntSafe(s.substring(1))) < ScriptEvent.pendingEvents.size() ? (ScriptEvent) ScriptEvent.pendingEvents.elementAt(b1) : null) != null) {
                lf.pendingMessage = s1;
                continue;
            }
            Unit lb;
            // Text from a known unit that starts with "#" becomes that unit's shop description.
            // The chat line is rewritten as a shop-opening notice.
            if (s1.startsWith("#") && (lb = Unit.findByName(s)) != null) {
                lb.description = s1.substring(1).trim();
                s1 = new StringBuffer().append("商店开张 ").append(lb.description).toString();
            }
            String s2;
            // The name after the three-character private prefix goes to the recent list unless it
            // equals the player's own title.
            if (s.startsWith(".密.") && !(s2 = s.substring(3, s.length())).equals(GameState.title)) {
                addRecent(s2);
            }
            String s3;
            appendChat(s3 = new StringBuffer().append(s).append(": ").append(s1).toString());
            int d1;
            // Setting flag 0x10000 on self turns off the popup. Only channels 1 and 5 pop up. For
            // channel 1, the sender "系统" is skipped and the first three characters of the sender
            // are removed.
            if ((Unit.player.flags & 0x10000) == 0 && ((d1 = GameState.classifyChannel(s3)) == 1 || d1 == 5)) {
                if (d1 == 1) {
                    if (s.equals("系统")) {
                        continue;
                    }
                    s = s.trim().substring(3);
                }
                ScriptEvent.showTitledMessage(s, s1);
            }
        }
    }

    /**
     * Keeps at most five names, newest first. A name already in the list moves to the front
     * instead of being added twice. Null is ignored.
     */
    public final void addRecent(String s) {
        if (s == null) {
            return;
        }
        if (recentNames.size() > 0) {
            Enumeration enumeration = recentNames.elements();
            int i1 = 0;
            while (enumeration.hasMoreElements()) {
                String s1 = (String) enumeration.nextElement();
                if (s.equals(s1)) {
                    // Changing the Vector while enumerating is harmless here because the method
                    // returns right after.
                    recentNames.removeElement(s1);
                    recentNames.insertElementAt(s, 0);
                    return;
                }
            }
        }
        // At five entries, the oldest one at index 4 is dropped before the insert.
        if (recentNames.size() >= 5) {
            recentNames.removeElementAt(4);
        }
        recentNames.insertElementAt(s, 0);
    }

    /**
     * Returns null rather than an empty array when there are no names.
     */
    public final String[] getRecentNames() {
        int size;
        if ((size = recentNames.size()) <= 0) {
            return null;
        }
        String[] ss = new String[size];
        Enumeration enumeration = recentNames.elements();
        Object o1 = null;
        int i1 = 0;
        while (enumeration.hasMoreElements()) {
            ss[i1] = (String) enumeration.nextElement();
            i1++;
        }
        return ss;
    }

    public final String getLastRecentName() {
        if (recentNames.size() <= 0) {
            return null;
        }
        return (String) recentNames.firstElement();
    }

    /**
     * Lists lb's team members first, at any distance. Then it adds other units inside the square
     * of half-width i1 around lb. itemCodes runs parallel to itemNames.
     */
    final int showPlayerMenu(Unit lb, int i1, String[] ss) {
        int i2 = lb.gridX - i1;
        int i3 = lb.gridY - i1;
        int i4 = lb.gridX + i1;
        int i5 = lb.gridY + i1;
        Vector vector = new Vector();
        if (lb.parent != null && lb.parent.members != null) {
            Unit lb1;
            Enumeration enumeration = lb.parent.members.elements();
            while (enumeration.hasMoreElements()) {
                if ((lb1 = (Unit) enumeration.nextElement()) == lb || vector.contains(lb1)) continue;
                vector.addElement(lb1);
            }
        }
        Unit lb1;
        Enumeration enumeration = Unit.byName.elements();
        while (enumeration.hasMoreElements()) {
            // Serials below 1000 are left out of the nearby list.
            if ((lb1 = (Unit) enumeration.nextElement()) == lb || lb1.serial < '\u03E8' || lb1.gridX < i2 || lb1.gridX > i4 || lb1.gridY < i3 || lb1.gridY > i5 || vector.contains(lb1)) continue;
            vector.addElement(lb1);
        }
        int size;
        if ((size = vector.size()) >= 1) {
            Unit[] lbs = new Unit[size];
            vector.copyInto(lbs);
            itemNames = new String[size + 1];
            itemCodes = new int[size + 1];
            // Entry 0 is always the back label with code -999, so unit entries are shifted by one.
            itemNames[0] = labels[6];
            itemCodes[0] = -999;
            for (int i6 = 0; i6 < size; i6++) {
                itemNames[i6 + 1] = new StringBuffer().append(lbs[i6].name).append(" (").append(lbs[i6].armor).append(")").toString();
                itemCodes[i6 + 1] = lbs[i6].serial;
                if ((lbs[i6].flags & 0x40) != 0) {
                    // Each prefix goes in front of the previous ones, so the last tag added is
                    // shown first.
                    itemNames[i6 + 1] = new StringBuffer().append("[店] ").append(itemNames[i6 + 1]).toString();
                }
                if ((lbs[i6].flags & 0x80) != 0) {
                    itemNames[i6 + 1] = new StringBuffer().append("[擂]").append(itemNames[i6 + 1]).toString();
                }
                if (!lbs[i6].isOrphan() && lbs[i6].parent != lb.parent) {
                    itemNames[i6 + 1] = new StringBuffer().append("[队] ").append(itemNames[i6 + 1]).toString();
                }
                if (lb.parent != null) {
                    if (lbs[i6] == lb.parent) {
                        itemNames[i6 + 1] = new StringBuffer().append("[队长] ").append(itemNames[i6 + 1]).toString();
                    } else if (lb.parent == lbs[i6].parent) {
                        itemNames[i6 + 1] = new StringBuffer().append("[队友] ").append(itemNames[i6 + 1]).toString();
                    }
                }
            }
        } else {
            // With nobody to list, the menu holds one entry, still coded -999.
            itemNames = new String[]{"没有人"};
            itemCodes = new int[]{-999};
        }
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, itemNames, null, -1, -1, -1, -1, ss, 1, 0);
        state = 3;
        setCommands(okCommand, cancelCommand);
        return 0;
    }

    final void addDirectionPacket(int i1, int i2, Vector vector) {
        // Keys are ignored while events are pending, a menu is open, busy2 is set, self has flag
        // 0x40, 0x80 or 4, or the game has started.
        if (!ScriptEvent.hasNoPendingEvents(Unit.player) || ScrollMenu.currentInstance != null || busy2) {
            return;
        }
        if ((Unit.player.flags & 0x40) != 0 || (Unit.player.flags & 0x80) != 0 || (Unit.player.flags & 4) != 0 || GameState.started) {
            return;
        }
        if (Unit.player.kind == 1 && !allowAllMenus) {
            return;
        }
        Object o1 = null;
        byte b1;
        // keypad keys 2, 4, 6 and 8 map to the movement directions
        switch (i1) {
            case '6':
                b1 = 1;
                break;
            case '8':
                b1 = 2;
                break;
            case '4':
                b1 = 3;
                break;
            case '2':
                b1 = 0;
                break;
            default:
                return;
        }

        // Type 2 is a step, used only when self already faces that way, can move and is not a team
        // member. Any other press becomes type 3, a turn.
        int i4 = (Unit.player.side == b1 && board.canMove(Unit.player, b1) && !Unit.player.hasParent()) ? 2 : 3;

        ScriptEvent lf;
        ScriptEvent.queueActorEvents(lf = new ScriptEvent((byte) i4, Unit.player.serial, (byte) b1));
        // The event is always queued locally. It is added to the outgoing vector only for a step
        // or when i1 equals i2, and never for a team member.
        if (i1 == i2 || i4 != 3) {
        } else return;

        if (!Unit.player.hasParent()) {
            vector.addElement(lf);
        }
    }

    final void showMenu(String[] ss, int d1) {
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, ss, null, -1, -1, -1, -1, null, 1, 0);
        setCommands(backCommand, okCommand);
        state = d1;
    }

    /**
     * Ready whenever MapView.menuState is non-zero.
     */
    public static final boolean isReady() {
        if (MapView.menuState == 0) {
            return false;
        }
        return true;
    }
}
