import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// GameCanvas runs the login, menu and loading screens.
// Each screen handler takes a phase (1 enter, 2 update, 3 leave, 4 paint)
// and returns the id of the next screen, or 0 to stay.
public final class GameCanvas
extends Canvas
implements Runnable, CommandListener {
    
    private int keyState = 0;
    private int clickPosition = 0;
    private MapView board = null;
    
    private int frameCount = 0;
    private boolean needsRedraw = true;
    private boolean active = true;
    
    private Image backBuffer = null;
    private Image[] arrowImages = null;
    private long nextBlinkTime = 0L;
    private long deadline = 0L;
    private boolean flashOn = false;
    private Graphics graphics; // Game Graphics object

    public static String[] labels = {"\u786e\u8ba4", "\u53d6\u6d88", "\u8bf7\u7a0d\u7b49", "\u5973", "\u7537", "\u9519\u8bef", "\u8fd4\u56de", "\u9009\u5355", "\u8f93\u5165", "\u767b\u51fa"};

    private static final Command okCommand = new Command(labels[0], 4, 1);
    private static final Command cancelCommand = new Command(labels[1], 3, 1);
    private static Command backCommand = new Command(labels[6], 3, 1);
    
    int state = 0;
    public static byte mode;
    Form form = null;
    static StringItem infoItem = null;
    static Vector messageList = null;
    static TextField inputField = null;
    static String inputText = null;
    static StringBuffer textBuffer = null;
    int gender = 0;
    int faceIndex = 0;
    int columnCount = 0;
    ContentFetcher connection = new ContentFetcher();
    public static byte roundNumber;
    int pendingAction = 0;
    public static int[] scores;
    public static int[] chatCodes;

    private static String[] registerFields;
    private static byte provinceCode;
    int keyLimit = 26;
    static String helpText;
    private static String[] buttonLabels;
    private boolean busy3 = false;
    private byte busyIndex = 0;
    private String progressMessage = null;
    public static String[] texts;

    public final int runServerLogin(int pressState, int action) {
        int roleCount = 0;
        String errorMessage = "";
        byte[] serverReply = null;
        switch (pressState) {
            case 1: {
                needsRedraw = true;
                String serverHost = buildLoginUrl((byte) 62, Globals.userName, Globals.password);
                String request = new StringBuffer().append(serverHost).append("&server=").append(Globals.serverNames[Globals.serverIndex]).append("&p=").append(Globals.playerId).toString();
                if (Globals.visitor) {
                    request = new StringBuffer().append(request).append("&visitor=true").toString();
                    Globals.visitor = false;
                }
                this.connection.enqueue(request);
                this.frameCount = 0;
                this.flashOn = action != 0;
                break;
            }
            case 2: {
                if (action == 65537) {
                    return 5;
                }
                if (ScrollMenu.currentInstance != null) {
                    if (action == 65536) {
                        action = 53;
                    }
                    int pressed = ScrollMenu.currentInstance.handleKey(action, this.keyState);
                    if (pressed == 0) {
                        return 14;
                    }
                    break;
                }
                this.sleepAtLeast(500L);
                serverReply = this.connection.takeResult();
                if (serverReply == null) break;
                DataInputStream input = this.toStream(serverReply);
                try {
                    if ((roleCount = input.readInt()) > 0) {
                        Globals.sessionId = input.readInt();
                        GameData.serverFlag = input.readByte();
                        errorMessage = input.readUTF();
                    }
                }
                catch (Exception ex) {
                    this.showError(texts[20], null);
                    return 5;
                }
                if (roleCount > 0) {
                    Globals.playerId = roleCount;
                    String[] labelArr = {labels[0]};
                    String[] valArr = {errorMessage};
                    ScrollMenu.currentInstance = new MenuBox(-1, 4, -1, -1, labelArr, null, -1, Globals.lineHeight + Globals.lineHeight, -1, Globals.screenHeight - Globals.lineHeight - Globals.lineHeight - 4, valArr, 1, 0);
                    setCommands(okCommand, null);
                    this.needsRedraw = true;
                    break;
                }
                if (roleCount == -3) {
                    this.showError(texts[14], null);
                    return 5;
                }
                if (roleCount == -4) {
                    this.showError(texts[11], null);
                    return 5;
                }
                if (roleCount == -9) {
                    this.showError("\u4eba\u6570\u5df2\u6ee1", null);
                    return 5;
                }
                if (roleCount == -12) {
                    this.showError("\u4e0d\u80fd\u4f7f\u7528\u6a21\u62df\u5668\u8fdb\u884c\u6e38\u620f", null);
                    return 5;
                }
                if (roleCount == -2) {
                    this.showError("\u89d2\u8272\u4e0d\u5b58\u5728", null);
                    return 5;
                }
                this.showError(new StringBuffer().append(labels[5]).append(roleCount).toString(), null);
                return 5;
            }
            case 3: {
                if (ScrollMenu.currentInstance != null) {
                    ScrollMenu.currentInstance = null;
                }
                this.texts = null;
                GameData.cache = null;
                this.resetScreen();
                break;
            }
            case 4: {
                if (ScrollMenu.currentInstance != null) {
                    ScrollMenu.currentInstance.paint(this.graphics);
                    break;
                }
                this.paintLoading(this.graphics);
                break;
            }
        }
        return 0;
    }

    public final int runVerifyAccount(int delta, int action) {
        String okString = null;
        switch (delta) {
            case 1: {
                String serverHost = Globals.loginUrls[Globals.loginServerIndex];
                String request = new StringBuffer().append(serverHost).append("/k/h?r=").toString();
                request = new StringBuffer().append(request).append("66&msisdn=").append(Globals.msisdn).append("&username=").append(Globals.encode(Globals.encode(Globals.userName))).toString();
                this.connection.enqueue(request);
                this.frameCount = 0;
                setCommands(null, cancelCommand);
                break;
            }
            case 2: {
                if (action == 65537) {
                    return 263;
                }
                if (ScrollMenu.currentInstance != null) {
                    switch (ScrollMenu.currentInstance.handleKey(action, this.keyState)) {
                        case 0: {
                            return 11;
                        }
                        case 1: {
                            return 263;
                        }
                    }
                    return 0;
                }
                byte[] serverReply = this.connection.takeResult();
                if (serverReply == null) {
                    this.sleepAtLeast(500L);
                    return 0;
                }
                DataInputStream input = this.toStream(serverReply);
                try {
                    input.readByte();
                    byte status = input.readByte();
                    if (status == -1) {
                        this.showError(texts[23], null);
                        return 5;
                    }
                    if (status == -2) {
                        this.showError("\u975e\u6cd5\u7528\u6237\u540d", null);
                        return 5;
                    }
                    if (status == 1) {
                        Globals.vip = true;
                    } else if (status == 0) {
                        Globals.vip = false;
                    }
                    okString = new StringBuffer().append("\u4f60\u662f").append(Globals.vip ? "VIP" : "\u666e\u901a").append("\u7528\u6237\n").toString();
                    String desc = input.readUTF();
                    okString = new StringBuffer().append(okString).append(desc).toString();
                }
                catch (IOException ex) {
                    this.showAlert("\u68c0\u67e5\u9519\u8bef", this.form);
                    return 5;
                }
                String[] btnText = {"\u540c\u610f", "\u4e0d\u540c\u610f"};
                String[] btnHint = {okString, okString};
                ScrollMenu.currentInstance = new MenuBox(-1, -1, -1, -1, btnText, null, -1, Globals.centerY - 8, -1, Globals.centerY, btnHint, -1, 2);
                setCommands(okCommand, cancelCommand);
                MainMidlet.display.setCurrent(this);
                this.needsRedraw = true;
                break;
            }
            case 3: {
                ScrollMenu.currentInstance = null;
                this.resetScreen();
                break;
            }
            case 4: {
                MapView.fillGradient(this.graphics, 16636644, 16561611, 16, 16);
                if (ScrollMenu.currentInstance != null) {
                    ScrollMenu.currentInstance.paint(this.graphics);
                    break;
                }
                this.paintLoading(this.graphics);
            }
        }
        return 0;
    }

    public final int runSplash(int phase, int action) {
        switch (phase) {
            case 1: {
                this.backBuffer = MapView.loadImage("/logo.png");
                this.keyLimit = action == 1 ? 26 : 3;
                this.deadline = System.currentTimeMillis() + 1000L;
                break;
            }
            case 2: {
                if (action == 35) {
                    return this.keyLimit;
                }
                if (System.currentTimeMillis() > this.deadline) {
                    return this.keyLimit;
                }
                break;
            }
            case 3: {
                this.backBuffer = null;
                break;
            }
            case 4: {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);
                if (this.backBuffer == null) break;
                this.graphics.drawImage(this.backBuffer, Globals.centerX, Globals.centerY, 3);
            }
        }
        return 0;
    }

    public final int runAnimation(int action, int key) {
        switch (action) {
            case 1: {
                this.needsRedraw = true;
                this.arrowImages = new Image[2];
                this.arrowImages[0] = MapView.loadImage("/t1.png");
                this.arrowImages[1] = MapView.loadImage("/t2.png");
                this.nextBlinkTime = 0L;
                this.flashOn = true;
                this.board.pulse = 0;
                break;
            }
            case 2: {
                long now = System.currentTimeMillis();
                if (now > this.nextBlinkTime) {
                    this.flashOn = !this.flashOn;
                    if (this.flashOn) {
                        this.nextBlinkTime = now + 800L;
                    } else {
                        this.nextBlinkTime = now + 200L;
                    }
                }
                if (key != 0) return 5;
                break;
            }
            case 3: {
                this.arrowImages = null;
                break;
            }
            case 4: {
                MapView.resetGraphics(this.graphics);
                this.graphics.setColor(16175842);
                this.board.paintTiles(this.graphics, 16636644, 16561611, 16, 16);
                this.graphics.setColor(13124730);
                this.graphics.drawRect(0, 0, Globals.screenWidth - 2, Globals.screenHeight - 2);
                this.graphics.drawRect(1, 1, Globals.screenWidth - 4, Globals.screenHeight - 4);
                this.graphics.drawRect(2, 2, Globals.screenWidth - 6, Globals.screenHeight - 6);
                this.graphics.setColor(14964883);
                this.graphics.drawRoundRect(2, 2, Globals.screenWidth - 6, Globals.screenHeight - 6, 10, 10);
                if (this.arrowImages != null) {
                    this.graphics.drawImage(this.arrowImages[0], Globals.centerX, Globals.screenHeight - 36 >> 1, 3);
                    if (Globals.screenHeight > 129) {
                        this.graphics.drawImage(this.arrowImages[1], Globals.centerX, Globals.screenHeight - 4, 33);
                    }
                }
                if (this.flashOn) {
                    this.graphics.setColor(16711808);
                    this.graphics.drawString("\u6309\u4efb\u610f\u952e", Globals.centerX, (Globals.screenHeight > 129 ? 93 + (Globals.screenHeight - 36 - 93 >> 2) * 3 : Globals.screenHeight - 5), 33);
                }
            }
        }
        return 0;
    }

    public final int runMainMenu(int state, int action) {
        switch (state) {
            case 1: {
                GameData.reset();
                GameData.selection = null;
                GameData.loaded = false;
                Lobby.clear();
                Lobby.list = null;
                Lobby.selectedIndex = -1;
                Lobby.focusIndex = -1;
                Globals.roomId = -1;
                Globals.tableId = -1;
                Lobby.queue.removeAllElements();
                Globals.inGame = false;
                this.board.pulse = 0;
                this.active = true;
                if (this.texts == null) {
                    this.texts = this.loadStringArray("/l");
                }
                Globals.versionText = new StringBuffer().append(((MIDlet)MainMidlet.instance).getAppProperty("MIDlet-Version")).append("  ").append(this.texts[26]).toString();
                helpText = this.texts[25];
                setCommands(okCommand, null);
                setCommandListener(this);
                String[] labels = new String[]{this.texts[29], this.texts[0], this.texts[1], this.texts[30], this.texts[2], this.texts[4]};
                ScrollMenu.currentInstance = new MenuBox(Globals.centerX - 50, Globals.lineHeight + (Globals.screenHeight > 161 ? 20 : 0), 100, Globals.screenHeight - (Globals.lineHeight << 1) - 10, labels, null, -1, -1, -1, -1, null, -1, 2, 3, 1, 0, 1, 1);
                this.needsRedraw = true;
                this.board.pulse = 0;
                break;
            }
            case 2: {
                this.connection.takeResult();
                if (ScrollMenu.currentInstance == null || action == 0) break;
                if (action == 65537) {
                    return 2;
                }
                if (action == 65536) {
                    action = 53;
                }
                switch (ScrollMenu.currentInstance.handleKey(action, this.keyState)) {
                    case 0: {
                        return 30;
                    }
                    case 1: {
                        return 6;
                    }
                    case 2: {
                        return 263;
                    }
                    case 3: {
                        return 35;
                    }
                    case 4: {
                        return 4;
                    }
                    case 5: {
                        return 2;
                    }
                }
                break;
            }
            case 3: {
                this.resetScreen();
                ScrollMenu.currentInstance = null;
                Globals.versionText = null;
                System.gc();
                break;
            }
            case 4: {
                MapView.fillBackground(this.graphics);
                this.board.paintTiles(this.graphics, 16699617, 16621765, 16, 16);
                this.graphics.setColor(13124730);
                this.graphics.drawRect(0, 0, Globals.screenWidth - 2, Globals.screenHeight - 2);
                this.graphics.drawRect(1, 1, Globals.screenWidth - 4, Globals.screenHeight - 4);
                this.graphics.drawRect(2, 2, Globals.screenWidth - 6, Globals.screenHeight - 6);
                this.graphics.setColor(14964883);
                this.graphics.drawRoundRect(2, 2, Globals.screenWidth - 6, Globals.screenHeight - 6, 10, 10);
                if (ScrollMenu.currentInstance != null) {
                    ScrollMenu.currentInstance.paint(this.graphics);
                    MapView.resetGraphics(this.graphics);
                    MapView.drawOutlinedString(this.graphics, 16224175, 16777215, Globals.versionText, Globals.centerX, Globals.screenHeight - 4, 33);
                }
                if (Globals.screenHeight <= 161) break;
                this.graphics.drawImage(board.arrowImages[0], Globals.centerX, Globals.lineHeight + 20, 33);
            }
        }
        return 0;
    }

    final int runHelpForm(int state, int action) {
        switch (state) {
            case 1: {
                String title = this.texts[2];
                String message = new StringBuffer().append(this.texts[27]).append("\n").append(this.texts[25]).toString();
                this.form = new Form(title);
                this.form.append(message);
                this.form.addCommand(backCommand);
                this.form.setCommandListener(this);
                MainMidlet.display.setCurrent(this.form);
                break;
            }
            case 2: {
                if (action != 65539) break;
                return 5;
            }
            case 3: {
                this.form = null;
                MainMidlet.display.setCurrent(this);
                break;
            }
        }
        return 0;
    }

    static final String buildLoginUrl(byte type, String account, String password) {
        String serverHost = type != 60 && type != 61 ? Globals.serverUrls[Globals.serverIndex] : Globals.loginUrls[Globals.loginServerIndex];
        serverHost = new StringBuffer().append(serverHost).append("/k/h?r=").toString();
        serverHost = new StringBuffer().append(serverHost).append(type).append("&username=").append(Globals.encode(Globals.encode(account))).append("&password=").append(password).append("&op=").append(Globals.operator).append("&ver=").append(Globals.version).toString();
        return serverHost;
    }

    static final String buildRequestUrl(byte type, int payload) {
        String serverHost;
        serverHost = Globals.serverUrls[Globals.serverIndex];
        serverHost = new StringBuffer().append(serverHost).append("/k/h?r=").toString();
        serverHost = new StringBuffer().append(serverHost).append(type).append("&p=").append(payload).toString();
        return serverHost;
    }

    final int runLoginRequest(int phase, int action) {
        switch (phase) {
            case 1: {
                this.needsRedraw = true;
                String url = GameCanvas.buildLoginUrl((byte) 60, Globals.userName, Globals.password);
                this.connection.enqueue(url);
                this.frameCount = 0;
                setCommands(null, cancelCommand);
                break;
            }
            case 2: {
                this.sleepAtLeast(200L);
                ++this.frameCount;
                if (action == 65537) {
                    return 5;
                }
                byte[] serverReply = this.connection.takeResult();
                if (serverReply == null) break;
                DataInputStream serverReplyStream = this.toStream(serverReply);
                int roleCount = this.readRoleList(serverReplyStream);
                Globals.readState(serverReplyStream);
                if (roleCount > 0) {
                    return 32;
                }
                if (roleCount == -3 || roleCount == -7) {
                    this.showError(this.texts[14], null);
                    return 5;
                }
                if (roleCount == -4) {
                    this.showError(this.texts[11], null);
                    return 5;
                }
                if (roleCount == -6) {
                    this.showError(this.texts[24], null);
                    return 5;
                }
                if (roleCount == -17) {
                    this.showError(this.texts[38], null);
                    return 5;
                }
                if (roleCount == -1 || roleCount == -2) {
                    this.showError(this.texts[13], null);
                    return 5;
                }
                if (roleCount == -9) {
                    this.showError(this.texts[20], null);
                    return 5;
                }
                if (roleCount == -5) {
                    this.showError(this.texts[12], null);
                    return 5;
                }
                if (roleCount == -12) {
                    this.showError("\u4e0d\u80fd\u4f7f\u7528\u6a21\u62df\u5668\u8fdb\u884c\u6e38\u620f", null);
                    return 5;
                }
                this.showError(new StringBuffer().append(this.texts[15]).append(Globals.playerId).toString(), null);
                return 5;
            }
            case 3: {
                this.resetScreen();
                break;
            }
            case 4: {
                this.paintLoading(this.graphics);
            }
        }
        return 0;
    }

    private void refreshWaitFrames() {
        buttonLabels[1] = "";
        buttonLabels[0] = "";
        for (int i = 0; i < this.connection.pending.size(); ++i) {
            StringBuffer stringBuffer = new StringBuffer();
            String[] stringArray = buttonLabels;
            stringArray[0] = stringBuffer.append(stringArray[0]).append(" /").toString();
            stringBuffer = new StringBuffer();
            stringArray = buttonLabels;
            stringArray[1] = stringBuffer.append(stringArray[1]).append(" -").toString();
        }
        int i = 0;
        while (i < this.connection.results.size()) {
            StringBuffer stringBuffer = new StringBuffer();
            String[] stringArray = buttonLabels;
            stringArray[0] = stringBuffer.append(stringArray[0]).append(" \\").toString();
            stringBuffer = new StringBuffer();
            stringArray = buttonLabels;
            stringArray[1] = stringBuffer.append(stringArray[1]).append(" |").toString();
            ++i;
        }
        if ("".equals(buttonLabels[0])) {
            buttonLabels[0] = "O";
            buttonLabels[1] = "o";
        }
    }

    private void paintTurnWait(Graphics g) {
        this.board.topBarText = new StringBuffer().append("\u56de\u5408").append(roundNumber + 1).append(" \u7b49\u5f85\u4e2d").toString();
        this.board.paintHeader(g);
        this.board.paintStatus(g, (char)(this.clickPosition >> 8), this.connection.status());
        this.board.paintFooter(g);
        g.setColor(16777215);
        this.refreshWaitFrames();
        ++this.frameCount;
        g.drawString(buttonLabels[this.frameCount % 2], Globals.centerX, Globals.centerY, 17);
    }

    private void paintLoading(Graphics g) {
        MapView.resetGraphics(g);
        g.setColor(16432079);
        g.fillRect(0, Globals.centerY - Globals.lineHeight, Globals.screenWidth, (Globals.lineHeight << 1) + 1);
        g.setColor(16777215);
        this.refreshWaitFrames();
        ++this.frameCount;
        g.setColor(15756970);
        g.drawString(new StringBuffer().append("\u8f7d\u5165\u4e2d").append(buttonLabels[this.frameCount % 2]).toString(), Globals.centerX, Globals.centerY - (Globals.lineHeight >> 1), 17);
        g.drawImage(this.board.arrowImages[0], Globals.screenWidth - (Globals.lineHeight >> 1), Globals.centerY - Globals.lineHeight + 3, 40);
    }

    private void paintProgress(Graphics g) {
        this.busyIndex = (byte)(this.busyIndex + 25);
        if (this.busyIndex > 100) {
            this.busyIndex = 100;
        }
        if (this.busyIndex == 100 && this.progressMessage == null) {
            this.busyIndex = 99;
        }
        this.board.paintProgress(g, this.busyIndex, buttonLabels[0]);
        if (this.busyIndex == 100) {
            this.busy3 = false;
            String[] stringArray = new String[]{this.progressMessage};
            ScrollMenu.currentInstance = new MenuBox(-1, -1, -1, -1, null, null, 20, Globals.centerY >> 1, Globals.screenWidth - 40, Globals.centerY, stringArray, -1, 1);
            this.state = 21;
            setCommands(okCommand, null);
            this.progressMessage = null;
        }
    }

    final int runCreateRole(int phase, int action) {
        switch (phase) {
            case 1: {
                this.needsRedraw = true;
                String url = null;
                if (action == 1) {
                    url = GameCanvas.buildLoginUrl((byte) 61, Globals.roleName, Globals.password);
                    url = new StringBuffer().append(url).append("&uid=").append(Globals.uid).append("&msisdn=").append(Globals.msisdn).append("&iconb=").append(this.gender * 3 + this.faceIndex).append("&icon=").append(this.gender * 3 + this.columnCount).append("&sex=").append(this.gender).append("&age=").append(this.registerFields[3]).toString();
                    url = new StringBuffer().append(url).append("&dob=").append(Globals.encode(Globals.encode(this.registerFields[4]))).toString();
                    url = new StringBuffer().append(url).append("&contact=").append(Globals.encode(Globals.encode(this.registerFields[6]))).toString();
                    url = new StringBuffer().append(url).append("&intro=").append(Globals.encode(Globals.encode(this.registerFields[7]))).toString();
                    url = new StringBuffer().append(url).append("&province=").append(GameCanvas.provinceCode).toString();
                    url = new StringBuffer().append(url).append("&nr=0").toString();
                } else {
                    url = GameCanvas.buildLoginUrl((byte) 61, Globals.userName, Globals.password);
                    url = new StringBuffer().append(url).append("&msisdn=").append(Globals.msisdn).toString();
                    url = new StringBuffer().append(url).append("&nr=1").toString();
                }
                this.connection.enqueue(url);
                setCommands(null, cancelCommand);
                break;
            }
            case 2: {
                if (action == 65537) {
                    return 5;
                }
                byte[] serverReply = this.connection.takeResult();
                if (serverReply == null) break;
                DataInputStream serverReplyStream = this.toStream(serverReply);
                int roleCount = this.readRoleList(serverReplyStream);
                Globals.readState(serverReplyStream);
                if (roleCount > 0) {
                    Globals.playerId = roleCount;
                    return 32;
                }
                if (roleCount == -3 || roleCount == -1) {
                    this.showError(this.texts[23], null);
                    return 5;
                }
                if (roleCount == -4) {
                    this.showError(this.texts[11], null);
                    return 5;
                }
                if (roleCount == -16) {
                    this.showError("\u89d2\u8272\u540d\u5df2\u7ecf\u5b58\u5728", null);
                    return 5;
                }
                if (roleCount == -17) {
                    this.showError(this.texts[38], null);
                    return 5;
                }
                if (roleCount == -9) {
                    this.showError(this.texts[20], null);
                    return 5;
                }
                if (roleCount == -5) {
                    this.showError(this.texts[12], null);
                    return 5;
                }
                if (roleCount == -6) {
                    this.showError("\u5167\u6d4b\u671f\u95f4,\u6682\u65f6\u4e0d\u80fd\u6ce8\u518c\u6e38\u620f,\u8bf7\u7559\u610f\u5b98\u65b9\u516c\u62a5", null);
                    return 5;
                }
                if (roleCount == -8) {
                    this.showError("\u975e\u6cd5\u7528\u6237\u540d", null);
                    return 5;
                }
                this.showError(new StringBuffer().append(this.texts[15]).append(roleCount).toString(), null);
                return 5;
            }
            case 3: {
                this.resetScreen();
                break;
            }
            case 4: {
                this.paintLoading(this.graphics);
            }
        }
        return 0;
    }

}
