import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
  public static ScrollMenu activeMenu = null;
  private MapView board = null;
  public static String[] labels = {
    "\u786e\u8ba4",
    "\u53d6\u6d88",
    "\u8bf7\u7a0d\u7b49",
    "\u5973",
    "\u7537",
    "\u9519\u8bef",
    "\u8fd4\u56de",
    "\u9009\u5355",
    "\u8f93\u5165",
    "\u767b\u51fa"
  };
  /**
   * Static members are reached through a null-typed expression without dereferencing it, so no
   * NullPointerException. labels must stay declared above these lines, because static initializers
   * run in text order. Types 4 and 3 are the MIDP OK and BACK command types.
   */
  private static final Command okCommand = new Command(((GameCanvas) null).labels[0], 4, 1);
  private static final Command cancelCommand = new Command(((GameCanvas) null).labels[1], 3, 1);
  private static Command backCommand = new Command(((GameCanvas) null).labels[6], 3, 1);
  private static String[] entryNames;
  private static int[] menuIds;
  int state = 0;
  int returnState = 0;
  public static String[] gameNames;
  public static byte mode;
  public static int counter;
  Form form = null;
  List list = null;
  static Form sharedForm;
  static Vector messageList;
  static TextField inputField;
  static String inputText;
  static StringBuffer textBuffer;
  int gender = 0;
  int columnCount = 0;
  ContentFetcher connection = new ContentFetcher();
  byte[] buffer2 = null;
  public static short currentSceneId;
  public static Vector entries;
  public static long nextRefreshTime;
  int pendingAction = 0;
  public static String[] regionNames;
  int lastIndex = 0;
  public static String[] buyLabels;
  public static String[] menuLabels;
  public static byte[] buffer;
  public static int actionType;
  int[] extraIds;
  public static String[] friendNames;
  public static int[] costs;
  ScriptEvent activeUnit = null;
  private static int[] buyCounts;
  int[] itemIds = null;
  String title;
  int[] actionIds = null;
  short bodyBonus = 0;
  short agileBonus = 0;
  short maxCount = 0;
  boolean loaded = false;
  int[] itemCounts;
  int[] countList;
  String[] commandTexts = null;
  private static String defaultName;
  static String helpText;
  public TextField addressField = null;
  public TextField contentField = null;
  public static final String[] cardMenuLabels;
  public static final String[] teamMenuLabels;
  public static final String[] inviteMenuLabels;
  public static final String[] disbandMenuLabels;
  public static final String[] mailLabels;
  public static final String[] friendLabels;
  public static final String[] chatMenuLabels;
  public static final int[] bagSlots;
  public static final String[] quickMenuLabels;
  public static final String[] dialogLabels;
  public static final String[] chessMenuLabels;

  /**
   * Dispatches a command code. Paths that enqueue a server request return 15, the cache reset
   * returns 14, and a map record that is not yet loaded returns 271. Every other path falls
   * through to return 0.
   */
  final int handleCommand(int command) {
    switch (command) {
      case 8995:
        showChat();
        break;
      case 9008:
        {
          String recentName;
          if ((recentName = getLastRecentName()) != null) {
            showChat();
            // Prefills the input with the name wrapped in dots. Wrapping a non-null String in
            // String.valueOf leaves it unchanged.
            inputField.setString(".".concat(String.valueOf(String.valueOf(recentName))).concat("."));
            break;
          }
          showSystemMessage("\u6ca1\u6709\u6700\u8fd1\u5bc6\u804a\u73a9\u5bb6");
          break;
        }
      case 9009:
        showChat();
        inputField.setString(".\u5168.");
        break;
      case 9010:
        showChat();
        inputField.setString(".\u961f.");
        break;
      case 9011:
        showChat();
        inputField.setString(".\u4f1a.");
        break;
      case 9012:
        {
          String[] recentNames;
          if ((recentNames = getRecentNames()) != null && recentNames.length > 0) {
            int rows;
            // Row 0 is the back entry with id -99, and each name gets id index+1000. For example,
            // three names give four rows with ids -99, 1001, 1002 and 1003.
            friendNames = new String[rows = recentNames.length + 1];
            costs = new int[rows];
            friendNames[0] = labels[6];
            costs[0] = -99;
            for (int i = 0; i < rows - 1; i++) {
              friendNames[i + 1] = recentNames[i];
              costs[i + 1] = i + 1 + 1000;
            }
            ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, friendNames, null, -1, -1, -1, -1, null, 1, 0);
            state = 58;
            setCommands(okCommand, null);
            break;
          }
          showSystemMessage("\u6ca1\u6709\u6700\u8fd1\u5bc6\u804a\u73a9\u5bb6");
          break;
        }
      case 9977:
        sendGroupRequest(GameState.cacheSlot);
        // The slot is reset to -1 right after sending so the same slot is not sent twice.
        GameState.cacheSlot = -1;
        return 15;
      case 9978:
        requestStatus();
        return 15;
      case 9979:
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, chessMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
        state = 81;
        setCommands(cancelCommand, okCommand);
        return 15;
      case 9982:
        // Does nothing if isReady() holds or flag 0x80 is set. Otherwise, flag 0x40 decides
        // between opening the bag and requesting a sync.
        if (isReady() || (Unit.player.flags & 0x80) != 0) {
          break;
        }
        if ((Unit.player.flags & 0x40) == 0) {
          showBag(Item2.itemsById, 12, 0);
          setCommands(okCommand, null);
          break;
        }
        requestSync();
        break;
      case 9990:
        sendMail();
        break;
      case 10002:
        if (Unit.player.isOrphan()) {
          showMenu(teamMenuLabels, 61);
          break;
        }
        if (Unit.player.isRoot()) {
          showMenu(inviteMenuLabels, 62);
          break;
        }
        showMenu(disbandMenuLabels, 65);
        break;
      case 10005:
        showMenu(friendLabels, 64);
        break;
      case 10007:
        showMenu(chatMenuLabels, 66);
        break;
      case 10794:
        // toggle labels; clear chat lines when they are switched on
        if (MapView.showLabels = MapView.showLabels ? false : true) {
          ScriptEvent.chatLines.removeAllElements();
        }
        break;
      case 10800:
        showBag(Item2.cachedItems, 27, 0);
        break;
      case 10801:
        sendRankRequest();
        return 15;
      case 10802:
        showBlog();
        break;
      case 10803:
        {
          String[] options;
          (options = new String[4])[0] = labels[6];
          options[1] = "\u53d1\u90ae\u4ef6";
          options[2] = "\u90ae\u4ef6\u7bb1";
          options[3] = "\u6536\u90ae\u4ef6";
          ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, options, null, -1, -1, -1, -1, null, 0, 0);
          state = 69;
          break;
        }
      case 10804:
        if (isReady()) {
          break;
        }
        if (Unit.player.hasParent()) {
          showSystemMessage("\u53ea\u6709\u961f\u957f\u624d\u80fd\u780c\u78cb");
          break;
        }
        state = 81;
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, chessMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
        setCommands(cancelCommand, okCommand);
        break;
      case 10805:
        {
          // An open menu is never replaced, so the command is ignored while one is showing.
          if (ScrollMenu.currentInstance != null) {
            break;
          }
          showPlayerMenu(Unit.player, 5, null);
          break;
        }
      case 10806:
        {
          String[] options;
          (options = new String[8])[0] = labels[6];
          options[1] = "\u7591\u60d1";
          options[2] = "\u65e0\u8a00";
          options[3] = "\u60ca\u53f9";
          options[4] = "\u6c57";
          options[5] = "\u7231\u5fc3";
          options[6] = "\u6012";
          options[7] = "\u4e66\u5199";
          ScrollMenu.currentInstance = new ScrollMenu(options, null, null);
          setCommands(backCommand, okCommand);
          state = 87;
          break;
        }
      case 10807:
        connection.enqueue(buildUserUrl(Unit.player.name));
        return 15;
      case 10808:
        // Marking units uninitialized makes other paths show the updating text until new data
        // arrives.
        Unit.statsLoaded = false;
        GameState.clearCache();
        showHint("\u8d44\u6599\u66f4\u65b0\u4e2d");
        return 14;
      case 10809:
        {
          form = new Form("\u5728\u7ebf\u901f\u914d");
          TextField ageField = new TextField("\u5e74\u9f84", "0", 2, 2);
          TextField maxAgeField = new TextField("\u81f3", "99", 2, 2);
          String[] genders = {
            "\u5973", "\u7537"
          };
          ChoiceGroup genderGroup;
          (genderGroup = new ChoiceGroup("\u6027\u522b", 1, genders, null))
            .setSelectedIndex(0, true);
          ((Displayable) form).addCommand(okCommand);
          form.append(ageField);
          form.append(maxAgeField);
          form.append(genderGroup);
          MainMidlet.display.setCurrent(form);
          ((Displayable) form).setCommandListener(this);
          state = 91;
          break;
        }
      case 65536:
        commitChatInput();
        break;
      case 11001:
        {
          form = new Form("\u6e38\u620f\u8bf4\u660e");
          form.append(helpText);
          ((Displayable) form).addCommand(backCommand);
          ((Displayable) form).setCommandListener(this);
          MainMidlet.display.setCurrent(form);
          break;
        }
      case 11002:
        connection.enqueue(buildNameUrl(Unit.player.name));
        return 15;
      case 65539:
        // Back from a form: returns to the canvas, drops the form, and re-runs the saved
        // returnState, but only once loaded is set.
        MainMidlet.display.setCurrent(this);
        form = null;
        if (loaded) {
          handleMenuChoice(returnState);
        }
        break;
      case 11003:
        form = createForm(
          "\u4eba\u7269\u7167\u7247", "\u8f93\u5165\u73a9\u5bb6\u59d3\u540d:", defaultName, 10);
        ((Displayable) form).addCommand(okCommand);
        ((Displayable) form).addCommand(backCommand);
        ((Displayable) form).setCommandListener(this);
        MainMidlet.display.setCurrent(form);
        state = 56;
        break;
      case 11005:
        if (ScrollMenu.currentInstance == null) {
          bodyBonus = 0;
          maxCount = 0;
          agileBonus = 0;
          showStatus(0, "");
        }
        break;
      case 11007:
        {
          Hashtable hashtable = new Hashtable();
          Enumeration enumeration = Item2.itemsById.elements();
          while (enumeration.hasMoreElements()) {
            Item2 item;
            // Keyed by category, so each category keeps one item. Which item survives depends on
            // Hashtable enumeration order.
            if (Item2.categoryOfPrice((item = (Item2) enumeration.nextElement())
              .itemId) == 1)
              hashtable.put(new Integer(item.category), item);
          }
          // Saved so the back path can return to the current screen.
          returnState = state;
          showBag(hashtable, 6, 0);
          break;
        }
      case 11008:
        sendFlag(11);
        return 15;
      case 11009:
        if (ScrollMenu.currentInstance != null) {
          break;
        }
        GameState.selectedPlotId = Unit.player.flags;
        showChatSettings(0, GameState.selectedPlotId);
        break;
      case 11010:
        actionType = 2;
        connection.enqueue(buildQueryUrl(2));
        return 15;
      case 11011:
        actionType = 1;
        connection.enqueue(buildQueryUrl(1));
        return 15;
      case 11012:
        if (isReady()) break;
        if (Unit.player.parent == null) {
          showSystemMessage("\u4f60\u4e0d\u5728\u961f\u4f0d\u4e2d");
          break;
        }
        if (Unit.player.isRoot()) {
          GameState.cacheIndex = 33;
          showPlayerMenu(Unit.player, -1, new String[] {
            "\u8ddf\u90a3\u4f4d\u7ec8\u6b62\u7ec4\u961f?"
          });
          break;
        }
        handleTeamAction(33, Unit.player.serial);
        break;
      case 11013:
        form = createForm("\u4eba\u7269\u540d\u7247", "\u8f93\u5165\u73a9\u5bb6\u59d3\u540d:", "", 10);
        ((Displayable) form).addCommand(okCommand);
        ((Displayable) form).addCommand(backCommand);
        ((Displayable) form).setCommandListener(this);
        MainMidlet.display.setCurrent(form);
        state = 47;
        break;
      case 11014:
        {
          if (isReady()) break;
          GameState.cacheIndex = 7;
          showPlayerMenu(Unit.player, 1, new String[] {
            "\u52a0\u5165\u8c01\u7684\u961f\u4f0d?"
          });
          break;
        }
      case 11015:
        {
          if (isReady()) break;
          GameState.cacheIndex = 32;
          showPlayerMenu(Unit.player, 1, new String[] {
            "\u9080\u8bf7\u8c01\u5165\u961f\u4f0d?"
          });
          break;
        }
      case 11016:
        connection.enqueue(buildRequestUrl((byte) 85, GameState.saveKey));
        return 15;
      case 40002:
        actionType = 10;
        connection.enqueue(buildQueryUrl(1));
        return 15;
      case 48:
        // An unknown status returns 0 without sending anything.
        switch (GameState.lastStatus) {
          case -1:
          case 0:
          case 1:
            sendRankRequest();
            return 15;
          case 2:
            {
              // Example URL: base request + "&op=0&s=" + currentTile.
              String url =
                new StringBuffer(String.valueOf(String.valueOf(buildRequestUrl((byte) 29, GameState.saveKey)))
                   ).append("&op=").append("0").append("&s=").append(GameState.currentTile)
                 .toString();
              connection.enqueue(url);
              return 15;
            }
          case 3:
            sendGroupRequest(GameState.cacheSlot);
            GameState.cacheSlot = -1;
            return 15;
          case 4:
            showChat();
            inputField.setString("." + String.valueOf(GameState.lastError) + ".");
            return 15;
          case 5:
            requestShopInfo(GameState.selectedIdx);
            GameState.selectedIdx = -1;
            return 15;
          default:
            return 0;
        }
      case 49:
        showMenu(cardMenuLabels, 60);
        break;
      case 51:
        if (ScrollMenu.currentInstance != null) {
          break;
        }
        showInventory();
        break;
      case 53:
        {
          // The checks run in priority order: open menu, data not ready, own flag 0x40, started
          // dialog, own flag 0x80, then the cell in front. An earlier match hides all later ones.
          if (ScrollMenu.currentInstance != null) {
            break;
          }
          if (!Unit.statsLoaded) {
            ScriptEvent.showSpeechBubble("\u8d44\u6599\u66f4\u65b0\u4e2d");
            break;
          }
          if ((Unit.player.flags & 0x40) != 0) {
            GameState.selectedIdx = GameState.saveKey;
            requestShopInfo(GameState.selectedIdx);
            return 15;
          }
          if (GameState.started) {
            ScrollMenu.currentInstance = new ScrollMenu(dialogLabels, null, null);
            state = 89;
            return 0;
          }
          if ((Unit.player.flags & 0x80) != 0) {
            GameState.cacheSlot = GameState.saveKey;
            sendGroupRequest(GameState.cacheSlot);
            return 15;
          }
          // map cell in front of the selected unit
          byte[] coords = GameState.moveCoord(
            MapView.selected.gridX, MapView.selected.gridY, MapView.selected.side);
          byte[] entry = board.findMapEntry(coords[0], coords[1]);
          // Map entries of type 3 or 5 act only when self has no parent.
          if (!Unit.player.hasParent() && entry != null && (entry[2] == 3 || entry[2] == 5)) {
            if (entry[2] == 5) {
              // Packs the cell into one short. For example, coords 2,3 give 0x0203 = 515.
              short sceneId = (short) ((short) coords[0] << 8 | coords[1]);
              // Two bytes form the amount. For example, entry[4]=1 and entry[5]=44 give 300.
              int amount = entry[4] << 8 | entry[5];
              activeUnit = new ScriptEvent((byte) 15, GameState.saveKey, (short) 11, sceneId, amount);
              showExplore(entry[3]);
              break;
            }
            loadRecord(entry[4]);
            // loadRecord may only enqueue a request, leaving no event list yet. Returning 271
            // defers the script instead of starting an empty one.
            if (ScriptEvent.eventList == null) {
              return 271;
            }
            startScript();
            break;
          }
          Unit owner;
          if ((owner = Unit.findAt(coords[0], coords[1]))
            != null && (owner.flags & 0x40) != 0) {
            GameState.selectedIdx = owner.serial;
            requestShopInfo(GameState.selectedIdx);
            return 15;
          }
          Unit flagOwner;
          // 128 is the same bit as 0x80, which the condition checks again on the returned unit.
          if ((flagOwner = Unit.findAtWithFlag(coords[0], coords[1], 128))
            != null && (flagOwner.flags & 0x80) != 0) {
            GameState.cacheSlot = flagOwner.serial;
            sendGroupRequest(GameState.cacheSlot);
            return 15;
          }
          showPlayerMenu(Unit.player, 1, null);
          break;
        }
      case 55:
        ScrollMenu.currentInstance = new ScrollMenu(quickMenuLabels, null, null);
        setCommands(backCommand, okCommand);
        state = 90;
        break;
      case 57:
        showMenu(mailLabels, 63);
        break;
    }
    return 0;
  }

  final void sendMail() {
    // With less than 1 money nothing is sent, but the input is still finished and cleared.
    if (Unit.money < 1) {
      showHint("\u62e5\u6709\u91d1\u94b1\u4e0d\u8db31\u661f\u5e01,\u53d1\u9001\u5931\u8d25");
    } else {
      String receiver = addressField.getString();
      String content = contentField.getString();
      // Content and receiver go out as hex of their UTF bytes, which keeps the query string ASCII.
      String url =
        new StringBuffer(String.valueOf(String.valueOf(buildRequestUrl((byte) 28, GameState.saveKey)))
           ).append("&d=").append(GameState.toHex(GameState.toUtfBytes(content)))
         .append("&receiver=")
         .append(GameState.toHex(GameState.toUtfBytes(receiver)))
         .append("&s=").append(GameState.currentTile).toString();
      connection.enqueue(url);
    }
    finishInput();
    contentField.setString("");
    MainMidlet.display.setCurrent(this);
  }

  final void requestMailOp(int op, int mailId, int minMailId) {
    new StringBuffer(String.valueOf(String.valueOf(buildRequestUrl((byte) 29, GameState.saveKey)))
       ).append("&op=").append(op).toString();
    String url;
    // Only op 3 carries the extra minMailID parameter.
    if (op != 3) {
      url =
        new StringBuffer(String.valueOf(String.valueOf(buildRequestUrl((byte) 29, GameState.saveKey)))
           ).append("&op=").append(op).append("&mailID=").append(mailId).append("&s=")
         .append(GameState.currentTile)
         .toString();
    } else {
      url =
        new StringBuffer(String.valueOf(String.valueOf(buildRequestUrl((byte) 29, GameState.saveKey)))
           ).append("&op=")
         .append(3)
         .append("&mailID=")
         .append(mailId)
         .append("&minMailID=")
         .append(minMailId)
         .append("&s=")
         .append(GameState.currentTile)
         .toString();
    }
    connection.enqueue(url);
  }

  private void handleSaleCommand(int command) {
    switch (command) {
      case 65539:
        break;
      case 65536:
        {
          Item2 item = Item2.findById(GameState.selectedPlotId);
          String[] values;
          // Values are read in form order (price, count, keywords), matching the fields appended
          // by buildSaleForm.
          int price = GameState.parseIntSafe((values = readFormValues(form))[0]);
          byte count = (byte) GameState.parseIntSafe(values[1]);
          String keywords = values[2];
          // Count must lie between 0 and the item's amount and price must not be negative.
          // Otherwise an alert shows and the form stays current. The two-character numeric field
          // keeps count within a byte.
          if (count >= 0 && price >= 0 && count <= item.amount) {
            item.price = price;
            item.shopCount = count;
            Unit.player.description = keywords;
            // Reopens the bag at the current menu's selected index, so a menu must be open here.
            showBag(Item2.itemsById, 12, ScrollMenu.currentInstance.selectedIndex);
            break;
          }
          showAlert("\u8f93\u5165\u9519\u8bef", form);
          return;
        }
      default:
        return;
    }
    // Reached only on back or valid input; the invalid case returned above.
    MainMidlet.display.setCurrent(this);
    form = null;
  }

  private static Form buildSaleForm(String label, byte maxCount, int price, byte count, String keywords) {
    Form form;
    (form = new Form("\u9500\u552e")).append(label);
    // A count of 0 means none has been set yet, so it shows the maximum.
    if (count == 0) count = maxCount;
    // Constraint 2 is NUMERIC and 0 is ANY.
    TextField priceField =
      new TextField("\u4ef7\u503c(\u6bcf\u4e2a)", "".concat(String.valueOf(price)), 9, 2);
    TextField countField =
      new TextField("\u6570\u91cf(\u6700\u591a" + maxCount + "\u4e2a)", "" + count, 2, 2);
    TextField keywordField = new TextField("\u5e7f\u544a\u8bcd", keywords, 10, 0);
    form.append(priceField);
    form.append(countField);
    form.append(keywordField);
    return form;
  }

  private void showBuyDialog(String item, int total) {
    String[] choices = {
      labels[6], "\u4e701\u4e2a"
    };
    // buyCounts runs parallel to choices, row for row.
    buyCounts = new int[] {
      -99, 1
    };
    // step is the smaller of total and 10. For total 25 the counts are -99, 1, 10, 25. For total 4
    // they are -99, 1, 4, 4.
    int step = total < 10 ? total : 10;
    // With a total of 1 or less, only back and buy-one are offered.
    if (total > 1) {
      choices = new String[] {
        labels[6],
        "\u4e701\u4e2a",
        "\u4e70" + step + "\u4e2a",
        "\u4e70\u5168\u90e8"
      };
      buyCounts = new int[] {
        -99, 1, step, total
      };
    }
    ScrollMenu.currentInstance = new ScrollMenu(
      -1, -1, -1, -1, choices, null, -1, -1, -1, -1, new String[] {
        item
      }, 1, 0);
    state = 15;
  }

  private void requestShopInfo(int shopId) {
    String s = buildRequestUrl((byte) 23, GameState.saveKey);
    String url = new StringBuffer(String.valueOf(s)).append("&shopID=").append(shopId).toString();
    connection.enqueue(url);
  }

  private void requestSync() {
    String s = buildRequestUrl((byte) 24, GameState.saveKey);
    connection.enqueue(s);
    Unit.statsLoaded = false;
  }

  private void sendShopAction(String action) {
    String s = buildRequestUrl((byte) 22, GameState.saveKey);
    String url =
      new StringBuffer(String.valueOf(s)).append("&shopID=")
         .append(GameState.saveKey)
         .append("&pw=")
         .append(GameState.partnerName)
         .append("&d=")
         .append(action)
         .toString();
    connection.enqueue(url);
  }

  private void commitChatInput() {
    Object unused = null;
    if (inputField != null) {
      inputText = inputField.getString();
      // The field keeps what extractTag returns, so the channel prefix stays for the next message.
      String s = GameState.extractTag(inputText);
      inputField.setString(s);
      // a bare channel prefix without text is not sent
      if (s.equals(inputText)
        && (inputText.startsWith(".")
              || inputText.startsWith("#")
              || inputText.startsWith("*")
              || inputText.startsWith("\u3002"))) return;
    }
    // Blank input is not queued. Queued lines are separated by newlines.
    if (!"".equals(inputText.trim())) {
      if (textBuffer.length() > 0) textBuffer.append('\n');
      textBuffer.append(inputText);
    }
    // Zero is earlier than any real time, so a refresh is due at once.
    nextRefreshTime = 0L;
  }

  private void loadRecord(int entryId) {
    GameState.lastAction = entryId;
    // use the cached record if present, otherwise request it
    buffer2 = GameState.loadCacheRecord(0xe00000 | MapView.mapId << 8 | entryId);
    if (buffer2 != null) {
      try {
        DataInputStream stream;
        (stream = toStream(buffer2)).read();
        readSceneData(stream);
        stream.close();
        buffer2 = null;
        return;
      } catch (Exception ex) {
      }
    }
    // Reached when there is no cached record or reading it threw, so the record is requested from
    // the server instead.
    connection.enqueue(
      new StringBuffer(String.valueOf(buildRequestUrl((byte) 16, GameState.saveKey))).append("&e=")
         .append(entryId)
         .toString());
  }

  final void showItemList(Hashtable table, int nextState) {
    // The first pass counts category-4 items so the arrays can be sized. The second pass fills
    // them.
    int count = 0;
    Enumeration enumeration = table.elements();
    while (enumeration.hasMoreElements()) {
      Item2 item;
      if (Item2.categoryOfPrice((item = (Item2) enumeration.nextElement()).itemId) == 4) count++;
    }
    String[] names;
    int[] counts;
    // With no matching items there is a single placeholder row with id -99, and counts and
    // descriptions stay null.
    if (count == 0) {
      entryNames = new String[] {
        "\u6ca1\u6709\u7528\u54c1"
      };
      menuIds = new int[] {
        -99
      };
      names = null;
      counts = null;
    } else {
      entryNames = new String[count + 1];
      menuIds = new int[count + 1];
      counts = new int[count + 1];
      names = new String[count + 1];
      entryNames[0] = labels[6];
      menuIds[0] = -99;
      counts[0] = -999999;
      names[0] = "";
    }
    int index = 1;
    Enumeration enumeration1 = table.elements();
    while (enumeration1.hasMoreElements()) {
      Item2 item;
      if (Item2.categoryOfPrice((item = (Item2) enumeration1.nextElement()).itemId) != 4) continue;
      // Menu ids are itemId+1000, so item 5 becomes 1005. Row 0 stays back with -99.
      menuIds[index] = item.itemId + 1000;
      entryNames[index] = item.name;
      counts[index] = item.amount;
      names[index] = item.description;
      index++;
    }
    ScrollMenu.currentInstance = new ScrollMenu(
      4, -1, GameState.screenWidth - 8, GameState.halfScreenHeight, entryNames, counts, -1, -1, -1,
      -1, names, 1, 0);
    state = nextState;
  }

  final void showInventory() {
    // Until units are initialized, only a placeholder row is shown.
    if (!Unit.statsLoaded) {
      entryNames = new String[] {
        "\u8d44\u6599\u66f4\u65b0\u4e2d"
      };
      menuIds = new int[] {
        -99
      };
      ScrollMenu.currentInstance = new ScrollMenu(
        -1, GameState.lineHeight, -1, GameState.screenHeight - (GameState.lineHeight << 1),
        entryNames, null, -1, -1, -1, -1,
        null, 1, 0);
      ScrollMenu.currentInstance.selectItem(0);
      state = 20;
      setCommands(okCommand, cancelCommand);
      return;
    }
    int length;
    // bagSlots needs at least two entries, because rows 0 and 1 are fixed.
    entryNames = new String[length = bagSlots.length];
    entryNames[0] = labels[6];
    // menuIds shares the bagSlots array itself, not a copy.
    menuIds = bagSlots;
    int[] counts = new int[length];
    String[] descriptions = new String[length];
    counts[0] = -999999;
    // Shows the bag size against a fixed 20, for example "7 / 20".
    descriptions[0] =
      "\u80cc\u5305\u5bb9\u91cf: ".concat(String.valueOf(Item2.itemsById.size()))
         .concat(" / ")
         .concat(String.valueOf(20));
    counts[1] = -999999;
    descriptions[1] = "\u5f00\u8bbe\u5546\u5e97";
    entryNames[1] = "\u5f00\u8bbe\u5546\u5e97";
    // From row 2 on, each row reads its name and count through its bagSlots category.
    for (int i = 2; i < length; i++) {
      int slot = bagSlots[i];
      entryNames[i] = Item2.categoryNames[slot];
      descriptions[i] =
        Item2.categoryNames[slot].concat(" \u6570\u91cf: ")
           .concat(String.valueOf(Item2.dataBuffer[slot]));
      counts[i] = Item2.dataBuffer[slot];
    }
    ScrollMenu.currentInstance = new ScrollMenu(
      6, 6, GameState.screenWidth - 12, GameState.halfScreenHeight, entryNames, counts,
      -1, -1, -1, -1, descriptions, 1, 0);
    ScrollMenu.currentInstance.selectItem(0);
    state = 20;
    setCommands(okCommand, cancelCommand);
  }
}
