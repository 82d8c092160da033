import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas
    implements Runnable, CommandListener
{

    public int screenId = -1;
    private int key = 0;
    private int keyState = 0;
    public static ScrollMenu activeMenu = null;
    private int frameCount = 0;
    private boolean needsRedraw = true;
    private long deadline = 0L;
    private Graphics graphics;
    public static String labels[] = {
        "\u786e\u8ba4", "\u53d6\u6d88", "\u8bf7\u7a0d\u7b49", "\u5973", "\u7537", "\u9519\u8bef", "\u8fd4\u56de", "\u9009\u5355", "\u8f93\u5165", 
        "\u767b\u51fa"
    };
    private static final Command okCommand = new Command(labels[0], 4, 1);
    private static final Command cancelCommand = new Command(labels[1], 3, 1);
    private static Command backCommand = new Command(labels[6], 3, 1);
    int state = 0;
    public static byte mode;
    Form form = null;
    static Form sharedForm;
    static StringItem infoItem;
    static Vector messageList;
    static TextField inputField;
    static String inputText;
    int gender = 0;
    int columnCount = 0;
    ContentFetcher connection = new ContentFetcher();
    byte buffer2[] = null;
    public static int battleTime;
    public static byte roundNumber;
    public static short currentSceneId;
    public static Vector entries;
    public static long nextRefreshTime;
    int pendingAction = 0;
    String title;
    boolean busy2 = false;
    int itemCounts[];
    private static String buttonLabels[];
    byte loginState = 0;
    String filterText = null;
    byte retryCount = 0;
    public static String texts[];

    /**
     * Logout scene. Phase 1 sends the request, 2 waits for the answer,
     * 3 cleans up and 4 paints.
     */
    final int createScene(int i, int j)
    {
        switch(i)
        {
        case 1: // '\001'
        {
            needsRedraw = true;
            String s = buildRequestUrl((byte)18, Container.accountId);
            connection.enqueue(s);
            deadline = System.currentTimeMillis() + 15000L;
            break;
        }

        case 2: // '\002'
        {
            if(j == 0x10001)
            {
                return 2;
            }
            byte abyte0[];
            if((abyte0 = connection.takeResult()) == null || System.currentTimeMillis() <= deadline && (abyte0.length < 1 || abyte0[0] != 18))
            {
                break;
            }
            if(abyte0.length >= 2 && abyte0[1] == -1)
            {
                return 31;
            }
            return 2;
        }

        case 3: // '\003'
            battleTime = -1;
            break;

        case 4: // '\004'
            Renderer.resetFilter(graphics);
            graphics.setColor(15756970);
            graphics.drawString(labels[9], Container.halfScreenWidth, Container.halfScreenHeight, 65);
            break;

        default:
            break;
        }
        return 0;
    }

    final int handleAccountDialog(int i, int j)
    {
        int k = 0;
        byte result;
        switch(i)
        {
        default:
            break;

        case 1: // '\001'
        {
            String as[] = {
                "\u4fdd\u5b58", "\u4e0d\u4fdd\u5b58"
            };
            String as1[] = {
                "\u76ee\u524d\u5c1a\u4e3a\u4e34\u65f6\u5e10\u53f7,\u662f\u5426\u4fdd\u7559\u6b64\u5e10\u53f7\u4fe1\u606f\u4ee5\u4fbf\u4e0b\u6b21\u767b\u5f55?"
            };
            ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, as, null, -1, -1, -1, -1, as1, 1, 0);
            state = 0;
            setCommands(null, okCommand);
            break;
        }

        case 2: // '\002'
            switch(state)
            {
            case 0: // '\0'
                if(ScrollMenu.currentInstance != null)
                {
                    if((k = ScrollMenu.currentInstance.handleKey(j, keyState)) == 0)
                    {
                        String as2[] = {
                            "\u786e\u8ba4", "\u4fee\u6539"
                        };
                        String as3[] = {
                            (new StringBuffer()).append("\u8bf7\u786e\u8ba4\u6216\u8f93\u5165\u60a8\u7684\u7528\u6237\u540d\u5bc6\u7801,\u4ee5\u4fbf\u4e0b\u6b21\u767b\u5f55\n\u5206\u533a:").append(Container.regionNames[Container.region]).append("\n\u7528\u6237\u540d:").append(Actor.self.name).append("\n").append("\u5bc6\u7801: ").append(Container.password).toString()
                        };
                        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, as2, null, -1, Container.screenHeight - Container.lineHeight * 4 - 2, -1, Container.lineHeight * 4, as3, 1, 0);
                        state = 1;
                        break;
                    }
                    if(k == 1)
                    {
                        if(!connection.hasWork())
                        {
                            sendAccountRequest(0, null, null, null);
                        }
                        ScrollMenu.currentInstance = null;
                    }
                }
                if((result = handleResponse()) != 0)
                {
                    Container.deleteSave();
                    return result;
                }
                break;

            case 1: // '\001'
                if(ScrollMenu.currentInstance != null)
                {
                    if((k = ScrollMenu.currentInstance.handleKey(j, keyState)) == 0)
                    {
                        if(!connection.hasWork())
                        {
                            sendAccountRequest(1, null, null, null);
                        }
                        ScrollMenu.currentInstance = null;
                    } else
                    if(k == 1)
                    {
                        showEditAccount();
                        state = 2;
                        ScrollMenu.currentInstance = null;
                    }
                }
                if((result = handleResponse()) != 0)
                {
                    return result;
                }
                break;

            case 2: // '\002'
                String as[] = null;
                switch(j)
                {
                case 65536: 
                    if((as = readFormValues(form)).length != 3)
                    {
                        break;
                    }
                    if(!connection.hasWork())
                    {
                        sendAccountRequest(2, as[0], as[1], as[2]);
                    }
                    MainMidlet.display.setCurrent(this);
                    break;

                case 65537: 
                    if(!connection.hasWork())
                    {
                        sendAccountRequest(1, null, null, null);
                    }
                    MainMidlet.display.setCurrent(this);
                    break;
                }
                if((result = handleResponse()) != 0)
                {
                    Container.saveGame();
                    return result;
                }
                break;
            }
            break;

        case 3: // '\003'
            form = null;
            ScrollMenu.currentInstance = null;
            break;

        case 4: // '\004'
            graphics.setColor(15650013);
            graphics.fillRect(0, 0, Container.screenWidth, Container.screenHeight);
            if(ScrollMenu.currentInstance != null)
            {
                ScrollMenu.currentInstance.paint(graphics);
            }
            if(connection.hasWork())
            {
                paintLoading(graphics);
            }
            break;
        }
        return 0;
    }

    public final void showEditAccount()
    {
        form = new Form("\u4fee\u6539");
        TextField textfield = new TextField("\u7528\u6237\u540d", Container.playerName, 10, 0);
        TextField textfield1 = new TextField("\u5bc6\u7801", Container.password, 10, 65538);
        TextField textfield2 = new TextField("\u6635\u79f0", Container.nickName, 10, 0);
        form.append(textfield);
        form.append(textfield1);
        form.append(textfield2);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void sendAccountRequest(int i, String s, String s1, String s2)
    {
        if(s != null)
        {
            Container.playerName = s;
        } else
        {
            s = "";
        }
        if(s1 != null)
        {
            Container.password = s1;
        } else
        {
            s1 = "";
        }
        String s3 = (new StringBuffer()).append(buildRequestUrl((byte)96, Container.accountId)).append("&username=").append(Container.urlEncode(Container.encodeUtf8(s))).append("&pname=").append(Container.urlEncode(Container.encodeUtf8(s2 != null ? s2 : ""))).append("&msisdn=").append(Container.urlEncode(Container.encodeUtf8(s1))).append("&lf=").append(i).append("&pw=").append(Container.urlEncode(Container.encodeUtf8(Container.password != null ? Container.password : ""))).toString();
        connection.enqueue(s3);
    }

    /**
     * Reads the account/registration response.
     * Returns 0 to continue, or 5 on success.
     */
    public final byte handleResponse()
    {
        byte abyte0[] = connection.takeResult();
        sleepAtLeast(50L);
        if(abyte0 == null)
        {
            return 0;
        }
        if(abyte0.length >= 2 && abyte0[0] == 96)
        {
            String s;
            switch(abyte0[1])
            {
            default:
                form = null;
                ScrollMenu.currentInstance = null;
                MainMidlet.display.setCurrent(this);
                return 5;

            case -13: // '\363'
                s = "\u5bc6\u7801\u592a\u77ed";
                break;

            case -8: // '\370'
                s = "\u975e\u6cd5\u7528\u6237\u540d";
                break;

            case -1: // '\377'
                s = "\u7528\u6237\u540d\u91cd\u590d\u6216\u89d2\u8272\u540d\u91cd\u590d!";
                break;
            }
            showAlert(s, form);
        }
        return 0;
    }

    public final void showError(String s, Exception exception)
    {
        needsRedraw = true;
        String as[] = {
            labels[0], "Details"
        };
        String as1[] = {
            s, (new StringBuffer()).append("stage=").append(screenId).append(" key=").append(key).append(" p=").append(Container.accountId).append("  ver=").append(Container.version).append("  region=").append(Container.region).append("  server=").append(Container.server).append("  Http.lastError=").append(ContentFetcher.status).toString()
        };
        if(exception != null)
        {
            as1[1] = (new StringBuffer()).append(as1[1]).append(exception.toString()).toString();
        }
        Displayable displayable;
        if((displayable = MainMidlet.display.getCurrent()) instanceof Form)
        {
            MainMidlet.display.setCurrent(this);
        }
        activeMenu = new ScrollMenu(-1, -1, -1, -1, as, null, -1, -1, -1, -1, as1, 1, 0);
        activeMenu.itemCount = 1;
    }

    public final void showAlert(String s, Displayable displayable)
    {
        Alert alert;
        (alert = new Alert("", s, null, AlertType.INFO)).setTimeout(-2);
        if(displayable == null)
        {
            displayable = this;
        }
        MainMidlet.display.setCurrent(alert, displayable);
    }

    private static DataInputStream toStream(byte abyte0[])
    {
        try
        {
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream;
            return datainputstream = new DataInputStream(bytearrayinputstream);
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static final int readRoleList(DataInputStream datainputstream)
    {
        int readInt;
        byte readByte;
        try
        {
            if((readInt = datainputstream.readInt()) < 0)
            {
                return readInt;
            }
            if((readByte = datainputstream.readByte()) == 0)
            {
                return -1;
            }
        }
        catch(Exception exception)
        {
            return -9;
        }
        Container.loginCode = readInt;
        Container.serverLabels = new String[readByte];
        Container.serverAddresses = new String[readByte];
        Container.serverIps = new int[readByte];
        for(int i = 0; i < readByte; i++)
        {
            int ip;
            byte load;
            try
            {
                ip = datainputstream.readInt();
                load = datainputstream.readByte();
            }
            catch(Exception exception1)
            {
                ip = 0;
                load = -1;
            }
            Container.serverIps[i] = ip;
            Container.serverAddresses[i] = Container.ipToString(ip);
            Container.serverLabels[i] = (new StringBuffer()).append(i + 1).append(texts[17]).append(" ").append(texts[18]).append(load).append("%").toString();
        }

        try
        {
            byte byte0;
            if((byte0 = datainputstream.readByte()) > mode)
            {
                byte0 = mode;
            } else
            if(byte0 < 0)
            {
                return -9;
            }
            if(Actor.roleList == null)
            {
                Actor.roleList = new Vector();
            }
            Actor.roleList.removeAllElements();
            for(int j = 0; j < byte0; j++)
            {
                Actor f1;
                (f1 = new Actor()).id = datainputstream.readInt();
                f1.name = datainputstream.readUTF();
                byte byte3 = datainputstream.readByte();
                short word0 = datainputstream.readShort();
                f1.note = (new StringBuffer()).append("\u6027\u522b:").append(byte3 == 0 ? "\u5973" : "\u7537").append("  \u7b49\u7ea7:").append(word0).toString();
                f1.mode = 2;
                f1.iconIndex = 10;
                f1.startTime = 0;
                f1.gender = byte3;
                f1.width = 10;
                f1.height = Container.halfScreenHeight;
                f1.quantity = datainputstream.readByte();
                f1.currentHp = datainputstream.readByte();
                Actor.roleList.addElement(f1);
            }

            if(byte0 < mode)
            {
                Actor f2;
                (f2 = new Actor()).id = -1;
                f2.name = "\u521b\u5efa\u89d2\u8272";
                f2.note = (new StringBuffer()).append("\u4f60\u8fd8\u53ef\u4ee5\u521b\u5efa").append(mode).append("\u4e2a\u89d2\u8272").toString();
                Actor.roleList.addElement(f2);
            }
            if(byte0 > 0)
            {
                Actor f3;
                (f3 = new Actor()).id = -2;
                f3.name = "\u5220\u9664\u89d2\u8272";
                f3.note = "\u5220\u9664\u89d2\u8272";
                Actor.roleList.addElement(f3);
            }
            return readInt;
        }
        catch(Exception exception2)
        {
            return -9;
        }
    }

    public static final void loadAccount(String as[], boolean flag)
    {
        int i = 0;
        try
        {
            i++;
            Container.playerName = as[0];
            i++;
            Container.password = as[1];
            if(flag)
            {
                i++;
                Container.msisdn = as[2];
            }
            Container.region = (byte)Container.parseIntSafe(as[i++]);
            Container.enabled = "true".equals(as[i++]);
            Container.hasPartner = "true".equals(as[i]);
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    public final void showChat()
    {
        if(sharedForm == null)
        {
            Form form1 = new Form("\u804a\u5929\u5ba4");
            inputField = new TextField(labels[8], "", 40, 0);
            form1.append(inputField);
            infoItem = new StringItem("\n", "");
            inputText = "";
            form1.append(infoItem);
            form1.addCommand(okCommand);
            form1.addCommand(backCommand);
            form1.setCommandListener(this);
            sharedForm = form1;
        }
        refreshChat();
        MainMidlet.display.setCurrent(sharedForm);
    }

    public static final void appendChat(String s)
    {
        ScriptEvent.showSpeechBubble(s);
        addChatLine(s);
    }

    public static final void addChatLine(String s)
    {
        if(s == null)
        {
            return;
        }
        if(messageList == null)
        {
            return;
        }
        for(; messageList.size() >= 10; messageList.removeElementAt(9));
        messageList.insertElementAt((new StringBuffer()).append(s).append("\n").toString(), 0);
        if(MainMidlet.display.getCurrent() == sharedForm)
        {
            refreshChat();
        }
    }

    public static final void refreshChat()
    {
        if(messageList == null)
        {
            return;
        }
        if(infoItem == null)
        {
            return;
        }
        String s = "";
        String s1;
        for(Enumeration enumeration = messageList.elements(); enumeration.hasMoreElements(); s = (new StringBuffer()).append(s).append(s1).toString())
        {
            s1 = (String)enumeration.nextElement();
        }

        infoItem.setText(s);
        if(ScrollMenu.summaryText != null)
        {
            inputField.setString(ScrollMenu.summaryText);
            ScrollMenu.summaryText = null;
        }
    }

    /**
     * Login scene. Phase 1 initialises, 2 steps the login state machine,
     * 3 cleans up and 4 paints the progress text.
     */
    public final int processLogin(int i, int j)
    {
        label0:
        switch(i)
        {
        case 1: // '\001'
            buttonLabels = (new String[] {
                ".", "..", "..."
            });
            loginState = 0;
            retryCount = 0;
            break;

        case 2: // '\002'
            switch(loginState)
            {
            case -1: 
                filterText = texts[39];
                frameCount = 0;
                loginState = -99;
                break;

            case 0: // '\0'
                filterText = texts[31];
                if(frameCount % 30 == 29)
                {
                    loginState = 1;
                }
                break label0;

            case 1: // '\001'
                filterText = texts[32];
                byte abyte0[];
                if((abyte0 = Container.accessRecord(1, null, "oldwish3")) != null)
                {
                    Container.loadSave();
                    loginState = 4;
                    break label0;
                }
                setCommands(cancelCommand, null);
                loginState = 2;
                filterText = texts[33];
                break label0;

            case 2: // '\002'
                sleepAtLeast(200L);
                Container.region = 0;
                Container.server = 0;
                Container.hasPartner = true;
                if(j == 0x10001)
                {
                    return 5;
                }
                Container.msisdn = "";
                String s = (new StringBuffer()).append(Container.regionUrls[Container.region]).append("/k/h?r=").append(95).append("&msisdn=").append(Container.msisdn).append("&op=").append(Container.operator).append("&ver=").append(Container.version).toString();
                connection.enqueue(s);
                loginState = 3;
                break label0;

            case 3: // '\003'
                sleepAtLeast(200L);
                if(j == 0x10001)
                {
                    return 5;
                }
                byte abyte1[];
                if((abyte1 = connection.takeResult()) == null)
                {
                    break label0;
                }
                if(abyte1.length < 1)
                {
                    loginState = -1;
                    break label0;
                }
                if(abyte1.length == 1 && abyte1[0] == 99)
                {
                    Container.enabled = !Container.enabled;
                    filterText = Container.enabled ? texts[34] : texts[35];
                    loginState = 2;
                    retryCount++;
                    if(retryCount >= 2)
                    {
                        loginState = -1;
                    }
                    break label0;
                }
                DataInputStream datainputstream = toStream(abyte1);
                try
                {
                    datainputstream.readByte();
                    Container.playerName = datainputstream.readUTF();
                    Container.password = datainputstream.readUTF();
                    Container.server = datainputstream.readByte();
                    Container.accountId = datainputstream.readInt();
                    Container.dirty = true;
                }
                catch(IOException ioexception)
                {
                    loginState = -1;
                    break label0;
                }
                if(Container.region >= Container.regionUrls.length)
                {
                    Container.region = 0;
                }
                Container.saveGame();
                loginState = 4;
                break label0;

            case 4: // '\004'
                filterText = texts[36];
                Container.loadSave();
                if(Container.region >= Container.regionUrls.length || Container.region < 0)
                {
                    Container.region = 0;
                }
                String s2 = buildLoginUrl((byte)60, Container.playerName, Container.password);
                connection.enqueue(s2);
                setCommands(null, cancelCommand);
                loginState = 6;
                break label0;

            case 6: // '\006'
                sleepAtLeast(200L);
                if(j == 0x10001)
                {
                    return 5;
                }
                byte abyte2[];
                if((abyte2 = connection.takeResult()) == null)
                {
                    break label0;
                }
                if(abyte2.length < 1)
                {
                    loginState = -1;
                    break label0;
                }
                if(abyte2.length == 1 && abyte2[0] == 99)
                {
                    showError(texts[37], null);
                    return 5;
                }
                DataInputStream datainputstream1;
                int k = readRoleList(datainputstream1 = toStream(abyte2));
                Container.readLoginData(datainputstream1);
                if(k > 0)
                {
                    if(Container.server >= Container.serverIps.length || Container.server < 0)
                    {
                        Container.server = 0;
                    }
                    return 13;
                }
                switch(k)
                {
                case -12: // '\364'
                    showError("\u4e0d\u80fd\u4f7f\u7528\u6a21\u62df\u5668\u8fdb\u884c\u6e38\u620f", null);
                    break;

                case -17: // '\357'
                    showError(texts[38], null);
                    break;

                case -9: // '\367'
                    showError(texts[20], null);
                    break;

                case -7: // '\371'
                case -3: // '\375'
                    showError(texts[14], null);
                    break;

                case -6: // '\372'
                    showError(texts[24], null);
                    break;

                case -5: // '\373'
                    showError(texts[12], null);
                    break;

                case -4: // '\374'
                    showError(texts[11], null);
                    break;

                case -2: // '\376'
                case -1: // '\377'
                    showError(texts[13], null);
                    break;

                default:
                    showError((new StringBuffer()).append(texts[15]).append(Container.accountId).toString(), null);
                    break;
                }
                return 5;

            case 7: // '\007'
                break label0;

            default:
                break;
            }
            if(frameCount % 30 == 29)
            {
                return 5;
            }
            break;

        case 3: // '\003'
            filterText = null;
            break;

        case 4: // '\004'
            Renderer.resetFilter(graphics);
            graphics.setColor(15650013);
            graphics.fillRect(0, 0, Container.screenWidth, Container.screenHeight);
            graphics.setColor(0xffbbcc);
            graphics.fillRect(0, Container.halfScreenHeight - Container.lineHeight, Container.screenWidth, (Container.lineHeight << 1) + 1);
            graphics.setColor(0xffffff);
            graphics.drawString((new StringBuffer()).append(filterText).append(buttonLabels[frameCount % 30 / 10]).toString(), Container.halfScreenWidth, Container.halfScreenHeight - (Container.lineHeight >> 1), 17);
            frameCount++;
            break;

        default:
            break;
        }
        return 0;
    }

}
