import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Canvas that turns server responses into ScrollMenu screens and keeps the current screen number
 * in state. Edit and text forms report back through the handlers at the end of this class.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private MapView board = null;
    /**
     * labels[6] is the back-entry text used as row 0 in several lists. The command captions copy
     * labels[0], [1] and [6] when the class loads.
     */
    public static String[] labels = {"确认", "取消", "请稍等", "女", "男",
            "错误", "返回", "选单", "输入", "登出"};
    static private final Command okCommand = new Command(labels[0], Command.OK,
            1);
    static private final Command cancelCommand = new Command(labels[1],
            Command.CANCEL, 1);
    private static Command backCommand = new Command(labels[6], Command.CANCEL,
            1);
    int state = 0;
    int returnState = 0;
    public static byte mode;
    Form form = null;
    List list = null;
    int selectedItem = 0;
    int faceIndex = 0;
    int columnCount = 0;
    ContentFetcher connection = new ContentFetcher();
    byte[] buffer2 = null;
    public static int battleTime;
    int pendingAction = 0;
    int lastIndex = 0;
    public static int[] scores;
    public static int blogId;
    public static String[] chatLabels;
    public static String[] friendNames;
    int currentRow = -1;
    int[] itemIds = null;
    String title;
    private static TextField searchField;
    boolean loaded = false;
    private static String loginName;
    private static String articleText;
    public static int goldAmount;
    public static int coinAmount;
    int[] itemCounts;
    int defaultId;
    int[] countList;
    String[] commandTexts = null;
    static int mainState;
    static int nextPage;
    static int currentChannel;
    private static int selectedIndex;
    static private String chatTitle;
    static private String bodyText;
    static private String editTitle;
    static private String editBody;
    static private String[] cachedOptions;
    private static int[] menuCodesC;
    private static TextField searchField2;
    private static TextField bodyField;
    private static TextField messageField;
    private static byte formKind;
    private static int iconId1;
    private static int actionCount;
    String[] answerTexts;
    int[] answerCodes;
    public final String[] iconLabels;

    private void readHouseList(DataInputStream _dis) throws Exception {
        byte itemCount;
        if ((itemCount = _dis.readByte()) == 0) {
            this.appendChat("没有家居出售");
            return;
        }
        int prevId = _dis.readInt();
        int nextId = _dis.readInt();
        int _index;
        String[] houseLabels;
        String[] descriptions;
        int[] costs;
        // The list starts with a back entry; page entries frame the item rows
        if (prevId > 0 && nextId > 0) {
            houseLabels = new String[itemCount + 3];
            this.itemCounts = new int[itemCount + 3];
            descriptions = new String[itemCount + 3];
            costs = new int[itemCount + 3];
            houseLabels[0] = GameCanvas.labels[6];
            houseLabels[1] = "上一页";
            houseLabels[itemCount + 2] = "下一页";
            descriptions[0] = "";
            descriptions[1] = "上一页";
            descriptions[itemCount + 2] = "下一页";
            // The back entry is marked -99 in itemCounts and -999999 in costs. Page entries get
            // the same cost marker and their page id as the count, so only item rows carry real
            // counts and prices.
            this.itemCounts[0] = -99;
            this.itemCounts[1] = prevId;
            this.itemCounts[itemCount + 2] = nextId;
            costs[0] = -999999;
            costs[1] = -999999;
            costs[itemCount + 2] = -999999;
            _index = 2;
            // With a previous page, defaultId is prevId plus the number of rows read. For example,
            // prevId 10 with 5 rows gives 15.
            this.defaultId = prevId + itemCount;
        } else if (prevId <= 0 && nextId <= 0) {
            houseLabels = new String[itemCount + 1];
            this.itemCounts = new int[itemCount + 1];
            descriptions = new String[itemCount + 1];
            costs = new int[itemCount + 1];
            houseLabels[0] = GameCanvas.labels[6];
            this.itemCounts[0] = -99;
            descriptions[0] = "";
            costs[0] = -999999;
            _index = 1;
            // With no page links there is a single page, and defaultId starts at 1.
            this.defaultId = 1;
        } else {
            houseLabels = new String[itemCount + 2];
            this.itemCounts = new int[itemCount + 2];
            descriptions = new String[itemCount + 2];
            costs = new int[itemCount + 2];
            if (prevId > 0) {
                houseLabels[0] = GameCanvas.labels[6];
                houseLabels[1] = "上一页";
                descriptions[0] = "";
                descriptions[1] = "上一页";
                this.itemCounts[0] = -99;
                this.itemCounts[1] = prevId;
                costs[0] = -999999;
                costs[1] = -999999;
                _index = 2;
                this.defaultId = prevId + itemCount;
            } else {
                houseLabels[0] = GameCanvas.labels[6];
                houseLabels[itemCount + 1] = "下一页";
                descriptions[0] = "";
                descriptions[itemCount + 1] = "下一页";
                this.itemCounts[0] = -99;
                this.itemCounts[itemCount + 1] = nextId;
                costs[0] = -999999;
                costs[itemCount + 1] = -999999;
                _index = 1;
                // With only a next page it counts back from nextId instead, so nextId 21 with 5
                // rows gives 16.
                this.defaultId = nextId - itemCount;
            }
        }

        // Item rows fill the slots after the back and previous entries and before an optional
        // trailing next entry. Each row is read in wire order: label, count, description, cost.
        byte stop = (byte) (_index + itemCount);
        while (_index < stop) {
            houseLabels[_index] = _dis.readUTF();
            this.itemCounts[_index] = _dis.readInt();
            descriptions[_index] = _dis.readUTF();
            costs[_index] = _dis.readInt();
            _index++;
        }

        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, houseLabels, costs, -1,
                -1, -1, -1, descriptions, 0, 0);
        this.state = 78;
        // The house list gets only the OK command.
        this.setCommands(okCommand, null);
    }

    private void readArticles(DataInputStream _dis) throws Exception {
        short wordCount;
        // 0 means no articles and -1 means no such player. Neither case reads anything further
        // from the stream.
        if ((wordCount = (short) _dis.readByte()) == 0) {
            this.appendChat("没有文章!!");
            if (GameState.initialState == 1) {
                this.resetState();
            } else {
                if (currentChannel != 0) {
                    this.commandTexts = new String[]{"上一页"};
                    // Offers only a previous-page entry. It points at the last stored mainState,
                    // or page 1 when that is 0.
                    countList = new int[]{mainState == 0 ? 1 : mainState};
                    ScrollMenu.customBackColor = goldAmount;
                    ScrollMenu.customForeColor = coinAmount;
                    this.showPageMenu();
                    this.loaded = true;
                } else {
                    this.commandTexts = new String[]{GameCanvas.labels[6]};
                    ScrollMenu.customBackColor = goldAmount;
                    ScrollMenu.customForeColor = coinAmount;
                    this.showPageMenu();
                    this.loaded = true;
                    // -95 marks the lone back entry. showPageMenu does not read countList, so
                    // setting it afterwards is enough.
                    countList = new int[]{-95};
                }
            }
        } else if (wordCount == -1) {
            this.appendChat("没有该玩家");
        } else {
            mainState = _dis.readInt();
            nextPage = _dis.readInt();
            int _index = 0;
            if (mainState > 0 && nextPage > 0) {
                this.commandTexts = new String[wordCount + 2];
                countList = new int[wordCount + 2];
                this.commandTexts[0] = "上一页";
                this.commandTexts[wordCount + 1] = "下一页";
                countList[0] = mainState;
                countList[wordCount + 1] = nextPage;
                _index = 1;
            } else if (mainState <= 0 && nextPage <= 0) {
                this.commandTexts = new String[wordCount];
                countList = new int[wordCount];
            } else {
                this.commandTexts = new String[wordCount + 1];
                countList = new int[wordCount + 1];
                if (mainState > 0) {
                    this.commandTexts[0] = "上一页";
                    countList[0] = mainState;
                    _index = 1;
                } else {
                    this.commandTexts[wordCount] = "下一页";
                    countList[wordCount] = nextPage;
                }
            }

            short stop = (short) (_index + wordCount);
            while (_index < stop) {
                this.commandTexts[_index] = _dis.readUTF();
                // Article codes are stored with 1000 added, while page entries keep their page id
                // as read. For example, article 7 becomes 1007 and previous page 3 stays 3.
                this.countList[_index] = _dis.readInt() + 1000;
                _index++;
            }

            articleText = _dis.readUTF();
            goldAmount = _dis.readInt();
            coinAmount = _dis.readInt();
            byte i = 0;

            // Two side images follow, each as a short length and then that many bytes. A length of
            // zero or less leaves the existing image in place.
            while (true) {
                if (i >= 2) {
                    // The custom colors are set before the menu is shown, as in the empty-list
                    // case.
                    ScrollMenu.customBackColor = goldAmount;
                    ScrollMenu.customForeColor = coinAmount;
                    this.showPageMenu();
                    this.loaded = true;
                    return;
                }

                short byteLength;
                if ((byteLength = _dis.readShort()) > 0) {
                    byte[] imageBytes = new byte[byteLength];
                    _dis.read(imageBytes, 0, byteLength);
                    this.board.sideImages[i] = Image.createImage(imageBytes, 0,
                            imageBytes.length);
                }

                i = (byte) (i + 1);
            }
        }
    }

    final void showPageMenu() {
        // The mode-2 tabs below take blogImages 0 to 3. showTitleMenu and showReplyList read
        // blogImages without this load.
        if (MapView.blogImages == null) {
            this.board.loadBlogImages();
        }

        // Only initialState 1 and 2 build a menu. Any other value keeps the current ScrollMenu but
        // still sets state 40.
        if (GameState.initialState == 1) {
            ScrollMenu.currentInstance = new ScrollMenu(5, 40,
                    GameState.screenWidth - 10, GameState.screenHeight - 55,
                    this.commandTexts, null, -1, -1, -1, -1, (String[]) null,
                    1, 11, 0, 1, 0, 0, 0);
            this.setCommands(okCommand, cancelCommand);
        } else if (GameState.initialState == 2) {
            ScrollMenu.currentInstance = new ScrollMenu(5, 5 + GameState.lineHeight,
                    GameState.screenWidth - 10, GameState.screenHeight - (28 + GameState.lineHeight),
                    this.commandTexts, null, -1, -1, -1, -1, (String[]) null,
                    1, 11, 0, 1, 0, 0, 0);
            String[] menuLabels = new String[]{this.iconLabels[0],
                    this.iconLabels[1], this.iconLabels[2], this.iconLabels[3]};
            Image[] tabIcons = new Image[]{MapView.blogImages[0],
                    MapView.blogImages[1], MapView.blogImages[2],
                    MapView.blogImages[3]};
            ScrollMenu.currentInstance.setTabs(-1, GameState.screenHeight - 18, -1, -1,
                    tabIcons, menuLabels, true);
            this.setCommands(okCommand, backCommand);
        }

        this.state = 40;
    }

    final static String buildPostListUrl(int _chatTitleId, int _startIndex) {
        // flag=2 is appended only when initialState is 2.
        String string = buildRequestUrl((byte) 56, GameState.saveKey) + "&titleid=" + _chatTitleId + "&startindex=" + _startIndex;
        if (GameState.initialState == 2) {
            string = string + "&flag=2";
        }

        return string;
    }

    final static String buildTitleUrl(int chatTitleId) {
        return buildRequestUrl((byte) 52, GameState.saveKey) + "&titleid=" + chatTitleId;
    }

    private void readTitleInfo(DataInputStream _dis) throws Exception {
        // The leading int is read and dropped to stay aligned with the fields that follow.
        _dis.readInt();
        chatTitle = _dis.readUTF();
        bodyText = _dis.readUTF();
        this.showTitleMenu();
    }

    private void showTitleMenu() {
        String string = "[" + chatTitle + "]\n" + bodyText;
        // In mode 1 loginName must be set before this runs, because it is dereferenced below.
        if (GameState.initialState == 1) {
            String[] menuLabels;
            String[] menuTexts;
            // Only the author may edit or delete the post
            if (loginName.equals(Unit.player.name)) {
                menuLabels = new String[]{GameCanvas.labels[6], "查看回帖",
                        "发表回帖", "编辑正文", "删除正文"};
                // Every row carries the same post text, so the detail pane shows the post
                // whichever row is selected.
                menuTexts = new String[]{string, string, string, string,
                        string};
            } else {
                menuLabels = new String[]{GameCanvas.labels[6], "查看回帖",
                        "发表回帖"};
                menuTexts = new String[]{string, string, string};
            }

            ScrollMenu.currentInstance = new ScrollMenu(5, 40,
                    GameState.screenWidth - 10, GameState.lineHeight + 2, menuLabels,
                    null, 10, 40 + GameState.lineHeight + 14,
                    GameState.screenWidth - 20, GameState.screenHeight - GameState.lineHeight - 60, menuTexts,
                    1, 12, 0, 1, 2, 0, 0);
            this.setCommands(okCommand, cancelCommand);
        } else if (GameState.initialState == 2) {
            String[] menuTexts = new String[]{string};
            ScrollMenu.currentInstance = new ScrollMenu(5, 40,
                    GameState.screenWidth - 10, GameState.lineHeight + 2, (String[]) null,
                    null, 10, 5 + GameState.lineHeight, GameState.screenWidth - 20,
                    GameState.screenHeight - 28 - GameState.lineHeight, menuTexts, 1, 12, 0, 1, 2, 0, 0);
            String[] menuLabels = new String[]{this.iconLabels[4],
                    "查看回贴", this.iconLabels[5], this.iconLabels[6],
                    this.iconLabels[7], this.iconLabels[3]};
            Image[] tabIcons = new Image[]{MapView.blogImages[4],
                    MapView.blogImages[0], MapView.blogImages[5],
                    MapView.blogImages[6], MapView.blogImages[7],
                    MapView.blogImages[3]};
            ScrollMenu.currentInstance.setTabs(-1, GameState.screenHeight - 18, -1, -1, tabIcons, menuLabels, true);
            this.setCommands(okCommand, backCommand);
        }

        this.state = 41;
    }

    private void readReplies(DataInputStream _dis) throws Exception {
        byte replyCount;
        // A zero or negative count shows one placeholder row coded -99, and no page ids are read.
        if ((replyCount = _dis.readByte()) <= 0) {
            cachedOptions = new String[]{"没有回复"};
            menuCodesC = new int[]{-99};
        } else {
            int prevId = _dis.readInt();
            int nextId = _dis.readInt();
            int _index = 0;
            if (prevId > 0 && nextId > 0) {
                cachedOptions = new String[replyCount + 2];
                menuCodesC = new int[replyCount + 2];
                cachedOptions[0] = "上一页";
                cachedOptions[replyCount + 1] = "下一页";
                menuCodesC[0] = prevId;
                menuCodesC[replyCount + 1] = nextId;
                _index = 1;
            } else if (prevId <= 0 && nextId <= 0) {
                cachedOptions = new String[replyCount];
                menuCodesC = new int[replyCount];
            } else {
                cachedOptions = new String[replyCount + 1];
                menuCodesC = new int[replyCount + 1];
                if (prevId > 0) {
                    cachedOptions[0] = "上一页";
                    menuCodesC[0] = prevId;
                    _index = 1;
                } else {
                    cachedOptions[replyCount] = "下一页";
                    menuCodesC[replyCount] = nextId;
                }
            }

            byte stop = (byte) (_index + replyCount);
            while (_index < stop) {
                // Java evaluates operands left to right, so the first readUTF is the part before
                // the colon and the second the text after it. Numbering starts at prevId and rises
                // by one per row, so prevId 20 with three replies gives [20], [21], [22].
                cachedOptions[_index] = "[" + (prevId++) + "] " + _dis.readUTF() + ": " + _dis.readUTF();
                // Reply rows share the -99 code of the placeholder; only page entries carry a page
                // id.
                menuCodesC[_index] = -99;
                _index++;
            }
        }

        this.showReplyList();
    }

    public final void showReplyList() {
        ScrollMenu.currentInstance = new ScrollMenu(5, 40,
                GameState.screenWidth - 10, GameState.screenHeight - 55,
                cachedOptions, null, (GameState.lineHeight << 1) + 28,
                GameState.lineHeight + 20,
                GameState.screenWidth - (GameState.lineHeight << 1) - 38,
                GameState.screenHeight - GameState.lineHeight - 60,
                (String[]) null, 1, 12, 0, 1, 2, 0, 0);
        if (GameState.initialState == 2) {
            String[] menuLabels = new String[]{this.iconLabels[4],
                    this.iconLabels[1], this.iconLabels[7], this.iconLabels[3]};
            Image[] tabIcons = new Image[]{MapView.blogImages[4],
                    MapView.blogImages[1], MapView.blogImages[7],
                    MapView.blogImages[3]};
            this.setCommands(okCommand, backCommand);
            ScrollMenu.currentInstance.setTabs(-1, GameState.screenHeight - 18, -1, -1,
                    tabIcons, menuLabels, true);
        } else if (GameState.initialState == 1) {
            this.setCommands(okCommand, cancelCommand);
        }

        // The highlight starts on the first row, which is the previous-page entry when there is
        // one.
        ScrollMenu.currentInstance.selectItem(0);
        this.state = 42;
    }

    private static Form createEditForm(byte _formKind) {
        formKind = _formKind;
        Form form;
        // Kind 50 asks for a player name of at most 10 characters, prefilled with loginName. Kind
        // 55 asks for a reply of up to 50. The fields go into static members that
        // handleEditCommand reads back.
        if (_formKind == 50) {
            String string = "";
            if (loginName != null) {
                string = loginName;
            }

            form = new Form("输入玩家姓名");
            messageField = new TextField("玩家姓名", string, 10, 0);
            form.append(messageField);
            return form;
        } else if (_formKind == 55) {
            form = new Form("回帖");
            messageField = new TextField("输入回复内容", "", 50, 0);
            form.append(messageField);
            return form;
        } else {
            // Other kinds edit a title and body. These start from the draft saved when kind 51 is
            // left with code 65539.
            String titleText = editTitle;
            String body = editBody;
            // Editing an existing post starts from its current text
            if (_formKind == 53) {
                titleText = chatTitle;
                body = bodyText;
            }

            form = new Form("Blog编写");
            if (GameState.initialState == 2) {
                form = new Form("发表新贴");
            }

            searchField2 = new TextField("题目", titleText, 50, 0);
            bodyField = new TextField("内容", body, 300, 0);
            form.append(searchField2);
            form.append(bodyField);
            return form;
        }
    }

    private int handleEditCommand(int command, byte _formKind) {
        switch (command) {
            case 65536:
                if (_formKind == 50) {
                    String playerName;
                    // Blank input skips the request and reaches return 0 with the form still
                    // shown.
                    if ((playerName = messageField.getString().trim()) != null
                            && !"".equals(playerName)) {
                        this.connection.enqueue(buildSearchUrl(playerName, 1));
                        MainMidlet.display.setCurrent(this);
                        this.form = null;
                        return -999;
                    }
                } else if (_formKind == 55) {
                    String replyText;
                    if ((replyText = messageField.getString().trim()) != null
                            && !"".equals(replyText)) {
                        String url = buildRequestUrl(_formKind, GameState.saveKey);
                        // The reply targets the post id held in selectedIndex, and the text is
                        // sent as hex of its UTF bytes.
                        url = url + "&titleid=" + selectedIndex + "&reply="
                                + GameState.toHex(GameState.toUtfBytes(replyText));
                        this.connection.enqueue(url);
                        MainMidlet.display.setCurrent(this);
                        this.form = null;
                        // After a reply the post screen is rebuilt from chatTitle and bodyText,
                        // which this path leaves unchanged.
                        this.showTitleMenu();
                        return 0;
                    }
                } else {
                    String titleText = searchField2.getString().trim();
                    String contentText = bodyField.getString().trim();
                    // Both title and body must be non-blank; otherwise return 0 keeps the form
                    // open.
                    if (titleText != null && !"".equals(titleText) && contentText != null
                            && !"".equals(contentText)) {
                        String url = buildRequestUrl(_formKind, GameState.saveKey);
                        url = url + "&title="
                                + GameState.toHex(GameState.toUtfBytes(titleText)) + "&content="
                                + GameState.toHex(GameState.toUtfBytes(contentText));
                        // Kind 53 names the post being updated; other kinds send no titleid.
                        if (_formKind == 53) {
                            url = url + "&titleid=" + selectedIndex;
                        }

                        if (GameState.initialState == 2) {
                            // loginName is hex-encoded here, so in mode 2 it must not be null.
                            url = url + "&flag=2&pname="
                                    + GameState.toHex(GameState.toUtfBytes(loginName));
                        }
                        this.connection.enqueue(url);
                        if (GameState.initialState == 2) {
                            this.form = null;
                            MainMidlet.display.setCurrent(this);
                            // The article list for articleText, page 1, is queued right after the
                            // post request. pendingAction 15 and -95 then go back to the caller.
                            this.connection.enqueue(buildSearchUrl(articleText, 1));
                            this.pendingAction = 15;
                            return -95;
                        }
                        // In mode 1 a sent post leaves through the common exit below and returns
                        // -999.
                        break;
                    }
                }

                return 0;
            case 65539:
                // Leaving kind 51 this way keeps the typed title and body as the draft for the
                // next createEditForm.
                if (_formKind == 51) {
                    editTitle = searchField2.getString().trim();
                    editBody = bodyField.getString().trim();
                    if (GameState.initialState == 2) {
                        this.form = null;
                        this.handleMenuChoice(this.returnState);
                        MainMidlet.display.setCurrent(this);
                        return 0;
                    }

                    this.resetState();
                    break;
                }
                // Kinds 53 and 55 return to the post screen; kind 50 takes the common exit.
                if (_formKind != 50) {
                    this.showTitleMenu();
                    MainMidlet.display.setCurrent(this);
                    this.form = null;
                    return 0;
                }
                break;
            default:
                break;
        }

        // Common exit: the canvas is shown again, the form is released and loaded is cleared.
        MainMidlet.display.setCurrent(this);
        this.form = null;
        this.loaded = false;
        return -999;
    }

    final static String buildStyleUrl(int _part, int _styleId) {
        return buildRequestUrl((byte) 57, GameState.saveKey) + "&ptype=" + _part + "&styleid=" + _styleId;
    }

    private void readBlogSettings(DataInputStream _dis) throws Exception {
        byte type = _dis.readByte();
        int color;
        // A negative color keeps the previous value. These two statics are the custom back and
        // fore colors that the blog menus pass to ScrollMenu.
        if ((color = _dis.readInt()) >= 0) {
            goldAmount = color;
        }

        if ((color = _dis.readInt()) >= 0) {
            coinAmount = color;
        }

        byte[] bytes;
        short byteLength;
        if ((byteLength = _dis.readShort()) > 0) {
            bytes = new byte[byteLength];
            _dis.read(bytes, 0, byteLength);
            // Same length-prefixed image format as the article list. A length of zero or less
            // keeps the old image.
            this.board.sideImages[0] = Image.createImage(bytes, 0,
                    bytes.length);
        }

        int iconId;
        // A non-positive icon id or action count keeps the stored value.
        if ((iconId = _dis.readInt()) > 0) {
            iconId1 = iconId;
        }

        if ((byteLength = _dis.readShort()) > 0) {
            bytes = new byte[byteLength];
            _dis.read(bytes, 0, byteLength);
            board.sideImages[1] = Image.createImage(bytes, 0, bytes.length);
        }

        int actionCount;
        if ((actionCount = _dis.readInt()) > 0) {
            GameCanvas.actionCount = actionCount;
        }

        // Only type 0 carries a trailing article string; other types end after the action count.
        if (type == 0) {
            articleText = _dis.readUTF();
        }

        this.showSettingsMenu();
        this.loaded = true;
    }

    final void showSettingsMenu() {
        String[] menuLabels = new String[]{GameCanvas.labels[6],
                "设置左图案", "设置右图案", "设置背景色", "更改名称", "设置完成"};
        ScrollMenu.customBackColor = goldAmount;
        ScrollMenu.customForeColor = coinAmount;
        ScrollMenu.currentInstance = new ScrollMenu(10, 40,
                GameState.screenWidth - 20, GameState.screenHeight - 55,
                menuLabels, null, -1, -1, -1, -1, (String[]) null, 1, 10, 2, 0, 1, 0, 0);
        ScrollMenu.currentInstance.selectItem(0);
        this.state = 45;
        this.setCommands(okCommand, cancelCommand);
    }

    final static String buildItemListUrl(int _costType, int _startIndex) {
        // saveKey is sent through buildRequestUrl and again as p.
        return buildRequestUrl((byte) 58, GameState.saveKey) + "&ptype=" + _costType + "&startindex="
                + _startIndex + "&p=" + GameState.saveKey;
    }

    private void readItems(DataInputStream _dis) throws Exception {
        int itemCount;
        // A zero or negative count shows one placeholder row coded -99 under state 37. Real
        // listings use state 46.
        if ((itemCount = _dis.readByte()) <= 0) {
            this.answerTexts = new String[]{"没有该项"};
            this.answerCodes = new int[]{-99};
            ScrollMenu.currentInstance = new ScrollMenu(-1, GameState.lineHeight, -1,
                    GameState.screenHeight - (GameState.lineHeight << 1), this.answerTexts,
                    null, -1, -1, -1, -1, (String[]) null, 1, 10, 2, 0, 1, 0, 0);
            this.state = 37;
            this.setCommands(okCommand, cancelCommand);
        } else {
            int prevId = _dis.readInt();
            int nextId = _dis.readInt();
            int _index = 0;
            if (prevId > 0 && nextId > 0) {
                this.answerTexts = new String[itemCount + 2];
                this.answerCodes = new int[itemCount + 2];
                this.answerTexts[0] = "上一页";
                this.answerTexts[itemCount + 1] = "下一页";
                this.answerCodes[0] = prevId;
                this.answerCodes[itemCount + 1] = nextId;
                _index = 1;
            } else if (prevId <= 0 && nextId <= 0) {
                this.answerTexts = new String[itemCount];
                this.answerCodes = new int[itemCount];
            } else {
                this.answerTexts = new String[itemCount + 1];
                this.answerCodes = new int[itemCount + 1];
                if (prevId > 0) {
                    this.answerTexts[0] = "上一页";
                    this.answerCodes[0] = prevId;
                    _index = 1;
                } else {
                    this.answerTexts[itemCount] = "下一页";
                    this.answerCodes[itemCount] = nextId;
                }
            }

            byte stop = (byte) (_index + itemCount);
            while (true) {
                if (_index >= stop) {
                    ScrollMenu.currentInstance = new ScrollMenu(-1,
                            GameState.lineHeight + 20, -1,
                            GameState.screenHeight - GameState.lineHeight - 40, this.answerTexts,
                            null, -1, -1, -1, -1, (String[]) null, 1, 4);
                    ScrollMenu.currentInstance.selectItem(0);
                    this.state = 46;
                    this.setCommands(okCommand, cancelCommand);
                    break;
                }

                this.answerTexts[_index] = _dis.readUTF();
                // Same 1000 offset as the article list; page entries keep the raw id.
                this.answerCodes[_index] = _dis.readInt() + 1000;
                _index++;
            }
        }
    }

    final static String buildBlogSettingsUrl(int _backgroundColor,
                                             int _sideColor, int _backgroundImage, int _sideImage, String _blogName) {
        // Colors and icon ids go as decimal; only the blog name is sent as hex of its UTF bytes.
        return buildRequestUrl((byte) 59, GameState.saveKey) + "&blogcolor1=" + _backgroundColor
                + "&blogcolor2=" + _sideColor + "&blogiconid1=" + _backgroundImage
                + "&blogiconid2=" + _sideImage + "&blogname="
                + GameState.toHex(GameState.toUtfBytes(_blogName));
    }

    private int handleTextCommand(int _command) {
        switch (_command) {
            case 65536:
                String string;
                // Blank input returns 0 and keeps the form shown.
                if ((string = searchField.getString().trim()) == null
                        || "".equals(string)) {
                    return 0;
                }

                articleText = string;
            // A non-blank entry is stored, then execution falls through to close the form the same
            // way any other command does.
            default:
                MainMidlet.display.setCurrent(this);
                this.form = null;
                return -999;
        }
    }

}
