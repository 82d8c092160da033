import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import java.io.DataInputStream;
import java.util.Enumeration;
import javax.microedition.lcdui.Displayable;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import java.io.InputStream;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Item;

/**
 * Single canvas for every game screen; doCommand picks the handler from the screen id. Most state
 * is static, so it is shared by every instance and survives a new GameCanvas being built.
 */
public final class GameCanvas extends Canvas implements Runnable , CommandListener 
{

	public static String[] labels;
	static 
	{
		// labels must be filled first: the Commands below and many menus read labels[0], [1], [6]
		// and [7], so moving this later would throw a NullPointerException during class loading.
		labels = new String[]{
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
		// The second Command argument is the MIDP command type: 4 is OK and 3 is BACK, which lets
		// the device place these soft keys itself.
		okCommand = new Command(labels[0], 4, 1);
		sendCommand = new Command("\u53d1\u9001", 4, 1);
		cancelCommand = new Command(labels[1], 3, 1);
		selectCommand = new Command(labels[7], 4, 1);
		backCommand = new Command(labels[6], 3, 1);
		senderNames = new Vector();
		senderIds = new Vector();
		readFlags = new Vector();
		softKeyLeft = null;
		softKeyRight = null;
		nearbyNames = null;
		nearbySerials = null;
		entryNames = null;
		menuIds = null;
		currentLabels = null;
		currentIds = null;
		searchValues = null;
		gameNames = null;
		gameDescriptions = null;
		idList = null;
		// maxRoles is a byte, so values outside -128..127 would wrap if assigned.
		maxRoles = 5;
		selectedMailId = -1;
		sharedForm = null;
		infoItem = null;
		messageList = new Vector();
		inputField = null;
		inputText = "";
		textBuffer = new StringBuffer();
		battleTime = -1;
		roundNumber = -1;
		currentSceneId = -1;
		entries = new Vector();
		nextRefreshTime = 0L;
		lastLoadTime = 0L;
		regionNames = new String[]{
			"\u5317\u4eac", 
			"\u4e0a\u6d77", 
			"\u5929\u6d25", 
			"\u91cd\u5e86", 
			"\u56db\u5ddd", 
			"\u8d35\u5dde", 
			"\u5e7f\u4e1c", 
			"\u6d59\u6c5f", 
			"\u798f\u5efa", 
			"\u6e56\u5357", 
			"\u6e56\u5317", 
			"\u5c71\u4e1c", 
			"\u5c71\u897f", 
			"\u6cb3\u5357", 
			"\u6cb3\u5317", 
			"\u5409\u6797", 
			"\u8fbd\u5b81", 
			"\u9ed1\u9f99\u6c5f", 
			"\u5b89\u5fbd", 
			"\u6c5f\u82cf", 
			"\u6c5f\u897f", 
			"\u6d77\u5357", 
			"\u9655\u897f", 
			"\u4e91\u5357", 
			"\u9752\u6d77", 
			"\u5b81\u590f", 
			"\u7518\u8083", 
			"\u65b0\u7586", 
			"\u897f\u85cf", 
			"\u5e7f\u897f", 
			"\u5185\u8499\u53e4", 
			"\u6df1\u5733", 
			"\u9999\u6e2f", 
			"\u6fb3\u95e8", 
			"\u5176\u5b83"};
		playerNames = null;
		menuLabels = null;
		actionType = -1;
		playerRow = -1;
		pendingPackets = new Vector();
		// Entry 0 reuses labels[6]; most menus below start with it, so changing that label changes
		// the first entry of all of them.
		chatTabs = new String[]{
			labels[6], 
			"\u804a\u5929", 
			"\u52a0\u4e3a\u597d\u53cb"};
		craftCategory = -1;
		craftChoice = -1;
		profileFields = new String[]{
			"\u59d3\u540d:", 
			"\u95ea\u907f\u7403\u7b49\u7ea7:", 
			"\u6240\u5728\u5730:", 
			"\u5e74\u9f84:", 
			"\u751f\u65e5:", 
			"\u5730\u533a:", 
			"\u8054\u7cfb\u65b9\u5f0f:", 
			"\u4e2a\u4eba\u4ecb\u7ecd:", 
			"\u914d\u5076:"};
		hintTexts = null;
		provinceCode = 0;
		cursorIndex = 0;
		blogOwner = "";
		blogName = "";
		blogBackColor = 0;
		blogSideColor = 0;
		prevPage = 0;
		nextPage = 0;
		currentChannel = 0;
		editTitle = "";
		editBody = "";
		defaultName = "";
		keyword = "";
		connected = false;
		// The first entry 65536 is the value doCommand turns into 53 (Canvas.KEY_NUM5) while a
		// popup is open.
		chatSettingCodes = new int[]{
			65536, 1, 2, 3, 4, 5, 6, 7, 
			9};
		mailListCodes = null;
		attachments = new Hashtable();
		highestMailId = -1;
		lowestMailId = -1;
		cursor = 0;
		helpText = null;
		// Both slots start as null, so any reader must handle a missing label.
		buttonLabels = new String[2];
		showingPreview = false;
		texts = null;
		// Same length (9) as shopMenuCodes, entry for entry; adding or removing a label needs the
		// matching code.
		shopMenuLabels = new String[]{
			labels[6], 
			"\u67e5\u770b\u5546\u5e97(5)", 
			"\u5173\u95ed\u5546\u5e97", 
			"\u627e\u5bfb\u540c\u4f34(*5)", 
			"\u6211\u7684\u8d44\u6599(1)", 
			"\u95ea\u907f\u7403\u5c5e\u6027\u5206\u914d", 
			"\u804a\u5929(##)", 
			"\u8d44\u6599\u663e\u793a(**)", 
			"\u66f4\u65b0(*8)"};
		// Index 0 holds a negative value while all other codes are positive, so it can be told
		// apart from a real action.
		shopMenuCodes = new int[]{
			-99, 
			53, 
			9982, 
			10805, 
			10001, 
			11005, 
			8995, 
			10794, 
			10808};
		categoryNames = null;
		// Six entries, matched by position with the six in cardMenuCodes.
		cardMenuLabels = new String[]{
			labels[6], 
			"\u540d\u7247(*7)", 
			"\u670d\u88c5(*0)", 
			"\u76f8\u7247", 
			"\u6e38\u620f\u4fe1\u606f", 
			"\u95ea\u907f\u7403\u5c5e\u6027\u5206\u914d"};
		cardMenuCodes = new int[]{
			-99, 
			10807, 
			10800, 
			11002, 
			11016, 
			11005};
		// Menu arrays and the int arrays that follow keep equal lengths (3 and 3, 3 and 3, 2 and
		// 2); index i of one goes with index i of the other.
		teamMenuLabels = new String[]{
			labels[6], 
			"\u52a0\u5165\u961f\u4f0d(7)", 
			"\u9080\u8bf7\u5165\u961f(9)"};
		teamMenuCodes = new int[]{
			-99, 
			11014, 
			11015};
		inviteMenuLabels = new String[]{
			labels[6], 
			"\u9080\u8bf7\u5165\u961f", 
			"\u7ec8\u6b62\u7ec4\u961f"};
		inviteMenuCodes = new int[]{
			-99, 
			11015, 
			11012};
		disbandMenuLabels = new String[]{
			labels[6], 
			"\u7ec8\u6b62\u7ec4\u961f"};
		disbandMenuCodes = new int[]{
			-99, 
			11012};
		// Eight labels matched by position with the eight codes in socialMenuCodes.
		socialMenuLabels = new String[]{
			labels[6], 
			"\u597d\u53cb", 
			"\u5728\u7ebf\u901f\u914d(*9)", 
			"\u9644\u8fd1\u73a9\u5bb6(*5)", 
			"\u961f\u4f0d", 
			"\u4f34\u4fa3", 
			"\u67e5\u627e\u540d\u7247", 
			"\u67e5\u627e\u7167\u7247"};
		socialMenuCodes = new int[]{
			-99, 
			11011, 
			10809, 
			10805, 
			10002, 
			11010, 
			11013, 
			11003};
		systemMenuLabels = new String[]{
			labels[6], 
			"\u8bbe\u5b9a", 
			"\u8d44\u6599\u663e\u793a(**)", 
			"\u66f4\u65b0(*8)", 
			"\u6e38\u620f\u8bf4\u660e", 
			"\u767b\u51fa\u6e38\u620f"};
		systemMenuCodes = new int[]{
			-99, 
			11009, 
			10794, 
			10808, 
			11001, 
			65537};
		// Seven labels matched by position with chatMenuCodes.
		chatMenuLabels = new String[]{
			labels[6], 
			"\u6700\u8fd1\u5bc6\u804a(#0)", 
			"\u5168\u804a(#1)", 
			"\u961f\u804a(#2)", 
			"\u4f1a\u804a(#3)", 
			"\u6700\u8fd15\u6b21\u5bc6\u804a(#4)", 
			"\u804a\u5929\u5ba4(##)"};
		chatMenuCodes = new int[]{
			-99, 
			9008, 
			9009, 
			9010, 
			9011, 
			9012, 
			8995};
		messageMenuLabels = new String[]{
			labels[6], 
			"\u56de\u590d", 
			"\u4fdd\u62a4/\u89e3\u9664\u4fdd\u62a4", 
			"\u5220\u9664", 
			"\u5220\u9664\u5168\u90e8"};
		messageMenuCodes = new int[]{
			-99, 
			9988, 
			9985, 
			9987, 
			9986};
		// Eight labels matched by position with mainMenuCodes; codes 49, 51, 55 and 57 equal
		// Canvas.KEY_NUM1, KEY_NUM3, KEY_NUM7 and KEY_NUM9.
		mainMenuLabels = new String[]{
			labels[6], 
			"\u4eba\u7269(1)", 
			"\u80cc\u5305(3)", 
			"\u4e92\u52a8\u793e\u533a(7)", 
			"\u793e\u4ea4(9)", 
			"\u6e38\u620f\u64c2\u53f0(*4)", 
			"\u8868\u60c5(*6)", 
			"\u7cfb\u7edf"};
		mainMenuCodes = new int[]{
			-99, 
			49, 
			51, 
			55, 
			57, 
			10804, 
			10806, 
			10005};
		relationMenuCodes = new int[]{
			-999, 
			8995, 
			99};
		// Thirteen labels matched by position with playerMenuCodes, whose entry 0 is -95 instead of the -99
		// most other menus use.
		playerMenuLabels = new String[]{
			labels[6], 
			"\u52a0\u5165\u961f\u4f0d", 
			"\u9080\u8bf7\u5165\u961f", 
			"\u7ec8\u6b62\u7ec4\u961f", 
			"\u95ea\u907f\u7403PK", 
			"\u751c\u8a00[\u5bc6]\u8bed", 
			"\u67e5\u770b\u5546\u5e97", 
			"\u67e5\u770b\u540d\u7247", 
			"\u67e5\u770b\u7167\u7247", 
			"\u67e5\u770b\u535a\u5ba2", 
			"\u52a0\u4e3a\u597d\u53cb", 
			"\u7ed9\u4e88\u7269\u54c1", 
			"\u67e5\u64c2"};
		playerMenuCodes = new int[]{
			-95, 
			11014, 
			11015, 
			11012, 
			10804, 
			10806, 
			53, 
			10807, 
			60, 
			10802, 
			90, 
			80, 
			9977};
		refreshMenuCodes = new int[]{
			-99, 
			10808};
		actionLabels = new String[]{
			"\u6295\u63b7", 
			"\u95ea\u907f", 
			"\u6863\u683c", 
			"\u9053\u5177", 
			"\u804a\u5929", 
			"\u5f03\u6743"};
		allowAllMenus = false;
		menuTab = 0;
		previewPending = false;
		// Six labels matched by position with playerActionCodes.
		playerActionLabels = new String[]{
			"\u4eba\u7269\u8d44\u6599", 
			"\u751c\u8a00[\u5bc6]\u8bed", 
			"\u67e5\u770b\u540d\u7247", 
			"\u67e5\u770b\u7167\u7247", 
			"\u67e5\u770b\u535a\u5ba2", 
			"\u52a0\u4e3a\u597d\u53cb"};
		playerActionCodes = new int[]{
			49, 
			10806, 
			10807, 
			60, 
			10802, 
			90};
		homeMenuLabels = new String[]{
			labels[6], 
			"\u4e0a\u8857\u901b\u901b", 
			"\u767b\u51fa"};
		leaveMenuLabels = new String[]{
			labels[6], 
			"\u56de\u5bb6", 
			"\u4e0a\u8857\u901b\u901b", 
			"\u767b\u51fa"};
		mainTabLabels = new String[]{
			"\u535a\u5ba2", 
			"\u793e\u4ea4", 
			"\u4fe1\u4ef6", 
			"\u6211\u7684\u5bb6", 
			"\u8863\u7269\u548c\u72b6\u6001", 
			"\u79bb\u5f00"};
		houseMenuLabels = new String[]{
			"\u6d4f\u89c8", 
			"\u88c5\u4fee", 
			"\u62dc\u8bbf", 
			labels[6]};
		// Eight labels matched by position with bagMenuCodes.
		bagMenuLabels = new String[]{
			labels[6], 
			"\u90ae\u4ef6(*3)", 
			"\u4eba\u7269(1)", 
			"\u670d\u88c5(*0)", 
			"\u80cc\u5305(3)", 
			"\u535a\u5ba2(#7)", 
			"\u804a\u5929", 
			"\u79bb\u5f00"};
		bagMenuCodes = new int[]{
			-99, 
			10803, 
			49, 
			10800, 
			51, 
			10802, 
			10007, 
			8};
		friendMenuLabels = new String[]{
			"\u6211\u7684\u597d\u53cb", 
			"\u804a\u5929\u5ba4"};
		friendMenuCodes = new int[]{
			11011, 
			8995};
		buyMenuLabels = new String[]{
			labels[6], 
			"\u9884\u89c8", 
			"\u8d2d\u4e70"};
		// Here labels[6] is the last entry, and statusMenuCodes keeps -99 last to match.
		statusMenuLabels = new String[]{
			"\u4eba\u7269", 
			"\u670d\u88c5", 
			"\u80cc\u5305", 
			labels[6]};
		statusMenuCodes = new int[]{
			49, 
			10800, 
			51, 
			-99};
		bagCategoryCodes = new int[]{
			-99, 
			9982, 
			1, 
			2, 
			5, 
			3, 
			8, 
			7, 
			6};
		// Five labels matched by position with forumMenuCodes.
		forumMenuLabels = new String[]{
			labels[6], 
			"\u8bba\u575b(*1)", 
			"\u804a\u5929\u5ba4(##)", 
			"\u535a\u5ba2(*2)", 
			"\u90ae\u7bb1(*3)"};
		forumMenuCodes = new int[]{
			-99, 
			10801, 
			8995, 
			10802, 
			10803};
		// Six labels matched by position with dialogCodes; entry 0 is an ordinary label, yet its code
		// is still the negative -95.
		dialogLabels = new String[]{
			"\u7ee7\u7eed\u91c7\u96c6", 
			"\u804a\u5929", 
			"\u8bba\u575b", 
			"\u535a\u5ba2", 
			"\u751f\u6d3b\u7269\u54c1", 
			"\u505c\u6b62\u91c7\u96c6"};
		dialogCodes = new int[]{
			-95, 
			8995, 
			10801, 
			10802, 
			11007, 
			11008};
		chessMenuLabels = new String[]{
			labels[6], 
			"\u9ed1\u767d\u68cb"};
		chessMenuCodes = new int[]{
			-95, 
			11};
		boothMenuCodes = new int[]{
			-99, 
			9977, 
			9978};
		// Five labels matched by position with exitMenuCodes.
		exitMenuLabels = new String[]{
			labels[6], 
			"\u5bf9\u624b\u8d44\u6599", 
			"\u672c\u4eba\u8d44\u6599", 
			"\u804a\u5929\u5ba4", 
			"\u5f3a\u9000\u6e38\u620f"};
		exitMenuCodes = new int[]{
			-9999, 
			9976, 
			9973, 
			8995, 
			9974};
		timeWarningDue = false;
		lastOpponentTurn = false;
		showingChat = false;
		showingMenu = false;
	}

	/**
	 * The screen size is fixed at 176 x 197 and not read from getWidth()/getHeight(), so layout
	 * uses that size on every device.
	 */
	GameCanvas(int startScreen, int ignored)
	{
		iconLabels = new String[] {
			"\u67e5\u770b", "\u53d1\u8d34", "\u67e5\u770b\u7cbe\u8d34", "\u79bb\u5f00", "\u56de\u5e16", "\u7f16\u8f91", "\u8f6c\u8f7d", "\u9053\u5177"
		};
		GameState.setScreenSize((short)176, (short)197);
		needsRedraw = true;
		// Drops any ScrollMenu instance left from earlier so the new canvas starts without one.
		ScrollMenu.currentInstance = null;
		board = new MapView();
		// Only the first argument is kept; it picks the screen doCommand dispatches to.
		screenId = startScreen;
		GameState.started = false;
	}

	// Routes an event to the handler of the given screen; an open popup menu takes key and paint events first.
	public final int doCommand(int screen, int eventType, int arg)
	{
		// Popup handling only happens while this canvas is the displayed screen; other event kinds
		// still go to the screen handler below.
		if (activeMenu != null && MainMidlet.display.getCurrent() == this)
		{
			switch (eventType)
			{
				case 2: 
					// 65536 is turned into Canvas.KEY_NUM5 (53) before the popup sees it.
					if (arg == 65536)
					{
						arg = KEY_NUM5;
					}
					// Canvas.KEY_STAR (42) sets the popup's itemCount to 2 before the key is
					// handled.
					if (arg == KEY_STAR)
					{
						activeMenu.itemCount = 2;
					}
					// A 0 result from handleKey closes the popup and asks for a full redraw so the
					// screen under it is painted again.
					if (activeMenu.handleKey(arg, keyState) == 0)
					{
						activeMenu = null;
						needsRedraw = true;
					}
					// The key is used up here; the screen handler never gets it while the popup is
					// open.
					return 0;
				case 4: 
					// Only the popup is painted on this event; the screen's own paint handler is
					// not called.
					activeMenu.paint(graphics);
					return 0;
			}
		}
		try
		{
			switch (screen)
			{
				case 1: 
					// Screens 1 and 26 share runSplash; on event 1 the third argument is replaced
					// by 1 or 2 so runSplash can tell which screen called it.
					if (eventType == 1)
					{
						return runSplash(eventType, 1);
					}
					return runSplash(eventType, arg);
				case 2: 
					return 2;
				case 3: 
					return runAnimation(eventType, arg);
				case 4: 
					return runHelpForm(eventType, arg);
				case 5: 
					return runMainMenu(eventType, arg);
				// Screens 6 and 7 share handleLoginState.
				case 6: 
					return handleLoginState(eventType, arg);
				case 7: 
					return handleLoginState(eventType, arg);
				case 8: 
					return handleServerChoice(eventType, arg);
				case 9: 
					return handleCreateCharacter(eventType, arg);
				case 10: 
					return runLoginRequest(eventType, arg);
				case 11: 
					return runCreateRole(eventType, arg);
				case 12: 
					return runLogout(eventType, arg);
				case 13: 
					return runServerLogin(eventType, arg);
				case 14: 
					return handleInit(eventType, arg);
				case 15: 
					return handleStateChange(eventType, arg);
				case 16: 
					return runVerifyAccount(eventType, arg);
				case 20: 
					return handleRoundEvent(eventType, arg);
				case 21: 
					return handleBattleAction(eventType, arg);
				case 22: 
					return handleTimerEvent(eventType, arg);
				case 23: 
					return handleTurnEvent(eventType, arg);
				case 24: 
					return handleBattleEvent(eventType, arg);
				case 25: 
					return handleStartState(eventType, arg);
				case 26: 
					if (eventType == 1)
					{
						return runSplash(eventType, 2);
					}
					return runSplash(eventType, arg);
				case 28: 
					return handleRunState(eventType, arg);
				case 29: 
					return handleResultState(eventType, arg);
				case 30: 
					return processLogin(eventType, arg);
				case 31: 
					return handleAccountDialog(eventType, arg);
				case 32: 
					return handleCharacterSelect(eventType, arg);
				case 33: 
					return handleProfileFormState(eventType, arg);
				case 34: 
					return handleDeleteCharacter(eventType, arg);
				case 35: 
					return handleClearInfo(eventType, arg);
			}
			// Screen ids with no case (such as 17-19 and 27) get 2, the same value screen 2
			// returns.
			return 2;
		}
		catch (Exception ex)
		{
			// No error is shown while a popup is open, so it is not covered; 0 is returned either
			// way.
			if (activeMenu == null)
			{
				showError("\u9519\u8bef doIt()", ex);
			}
			return 0;
		}
	}

	public int screenId = -1;
	private int key;
	private int keyState;
	private int lastKey;
	private long keyPrefixTime;
	/**
	 * Only one popup can be open at a time, shared by every GameCanvas; null means none is open.
	 */
	public static ScrollMenu activeMenu;
	private MapView board;
	private int frameCount;
	private boolean needsRedraw = true;
	private boolean active = true;
	private Image backBuffer;
	private Image[] arrowImages;
	private long nextBlinkTime;
	private long deadline;
	private boolean flashOn;
	private Graphics graphics;
	private static final Command okCommand;
	private static final Command sendCommand;
	private static final Command cancelCommand;
	private static Command selectCommand;
	private static Command backCommand;
	private static Vector senderNames;
	private static Vector senderIds;
	private static Vector readFlags;
	private static Command softKeyLeft;
	private static Command softKeyRight;
	private static String[] nearbyNames;
	private static int[] nearbySerials;
	private static String[] entryNames;
	private static int[] menuIds;
	private static String[] currentLabels;
	private static int[] currentIds;
	private static String[] searchValues;
	int state;
	int returnState;
	public static String[] gameNames;
	public static String[] gameDescriptions;
	public static int[] idList;
	public static byte maxRoles;
	public static int selectedMailId;
	Form form;
	List list;
	static Form sharedForm;
	static StringItem infoItem;
	static Vector messageList;
	static TextField inputField;
	static String inputText;
	static StringBuffer textBuffer;
	int currentRow;
	int rankChoice;
	int actionIndex;
	ContentFetcher connection = new ContentFetcher();
	byte[] data;
	public static int battleTime;
	public static byte roundNumber;
	public static short currentSceneId;
	public static Vector entries;
	public static long nextRefreshTime;
	public static long lastLoadTime;
	int regionIndex;
	public static String[] regionNames;
	int listIndex;
	public static int[] playerIds;
	public static String[] playerNames;
	public static String[] menuLabels;
	public static byte[] buffer;
	public static int actionType;
	public static int playerRow;
	public static String[] rankLabels;
	public static int[] rankCodes;
	int itemCount;
	String[] statLabels;
	int[] statCodes;
	public static Vector pendingPackets;
	public static String[] recentChatNames;
	public static int[] recentChatCodes;
	ScriptEvent activeUnit;
	private static int[] buyCounts;
	int selectedAction = -1;
	int actionTotal;
	int[] actionIds;
	String title;
	String[] lines;
	int[] extraIds;
	short key1;
	short key2;
	short key3;
	private static final String[] chatTabs;
	private static String[] craftLabels;
	private static int[] craftCodes;
	private static int[] craftMaxAmounts;
	private static int craftCategory;
	private static int craftChoice;
	private static String[] rangeLabels;
	private static int[] rangeCodes;
	boolean pickingAmount;
	int pickedAmount;
	int cursorMax;
	int cursorRepeat;
	private static final String[] profileFields;
	private static String[] hintTexts;
	private static byte provinceCode;
	public static int cursorIndex;
	private static TextField loginField;
	boolean editing;
	private static TextField searchField;
	private static TextField nicknameField;
	private static TextField ageField;
	private static TextField birthField;
	private static TextField introField;
	private static byte itemSlot;
	private static String[] storedNames;
	private static int[] storedCodes;
	byte[] storedSlots;
	int[] storedAmounts;
	boolean loaded;
	private static String blogOwner;
	private static String blogName;
	public static int blogBackColor;
	public static int blogSideColor;
	int[] houseCodes;
	int defaultId;
	int[] articleCodes;
	String[] extraLabels;
	static int prevPage;
	static int nextPage;
	static int currentChannel;
	private static int selectedIndex;
	private static String chatTitle;
	private static String bodyText;
	private static String editTitle;
	private static String editBody;
	private static String[] replyLabels;
	private static int[] replyCodes;
	private static TextField titleField;
	private static TextField bodyField;
	private static TextField messageField;
	private static byte formKind;
	private static int blogBackImage;
	private static int blogSideImage;
	private static int styleCategory;
	String[] optionLabels;
	int[] styleCodes;
	private boolean waiting;
	private static String defaultName;
	private static String keyword;
	private static boolean connected;
	public static int[] chatSettingCodes;
	public static int[] mailListCodes;
	public static Hashtable attachments;
	public static int highestMailId;
	public static int lowestMailId;
	public static byte cursor;
	int scrollPos;
	boolean scrolling;
	int scrollTarget;
	boolean dragging;
	int pressedIndex = -1;
	/**
	 * Row height in pixels used for list rows.
	 */
	int rowHeight = 26;
	static String helpText;
	private static String[] buttonLabels;
	private static boolean showingPreview;
	private static String notifyText;
	private static int lastItemId;
	static boolean timeWarningDue;
	static boolean lastOpponentTurn;
	public static String[] texts;
	public static final String[] shopMenuLabels;
	public static final int[] shopMenuCodes;
	public static String[] categoryNames;
	public static final String[] cardMenuLabels;
	public static final int[] cardMenuCodes;
	public static final String[] teamMenuLabels;
	public static final int[] teamMenuCodes;
	public static final String[] inviteMenuLabels;
	public static final int[] inviteMenuCodes;
	public static final String[] disbandMenuLabels;
	public static final int[] disbandMenuCodes;
	public static final String[] socialMenuLabels;
	public static final int[] socialMenuCodes;
	public static final String[] systemMenuLabels;
	public static final int[] systemMenuCodes;
	public static final String[] chatMenuLabels;
	public static final int[] chatMenuCodes;
	public static final String[] messageMenuLabels;
	public static final int[] messageMenuCodes;
	public static final String[] mainMenuLabels;
	public static final int[] mainMenuCodes;
	public static final int[] relationMenuCodes;
	public static final String[] playerMenuLabels;
	public static final int[] playerMenuCodes;
	public static final int[] refreshMenuCodes;
	public static final String[] actionLabels;
	static boolean allowAllMenus;
	public static int menuTab;
	static boolean previewPending;
	static boolean closing;
	static boolean dataReady;
	private boolean showingProgress;
	private byte progressPercent;
	private String progressMessage;
	public static final String[] playerActionLabels;
	public static final int[] playerActionCodes;
	public static final String[] homeMenuLabels;
	public static final String[] leaveMenuLabels;
	public static final String[] mainTabLabels;
	public static final String[] houseMenuLabels;
	public static final String[] bagMenuLabels;
	public static final int[] bagMenuCodes;
	public static final String[] friendMenuLabels;
	public static final int[] friendMenuCodes;
	public static final String[] buyMenuLabels;
	public static final String[] statusMenuLabels;
	public static final int[] statusMenuCodes;
	/**
	 * Instance field, so it is built again for every GameCanvas; 48, 55 and 57 equal
	 * Canvas.KEY_NUM0, KEY_NUM7 and KEY_NUM9.
	 */
	public final int[] menuKeys = {48, 55, 57, 10805, 8995, 10803};
	public static final int[] bagCategoryCodes;
	/**
	 * Final instance field; it has to be assigned in the constructor, which is where it gets its
	 * value.
	 */
	public final String[] iconLabels;
	public static final String[] forumMenuLabels;
	public static final int[] forumMenuCodes;
	public static final String[] dialogLabels;
	public static final int[] dialogCodes;
	public static final String[] chessMenuLabels;
	public static final int[] chessMenuCodes;
	public static final int[] boothMenuCodes;
	public static final String[] exitMenuLabels;
	public static final int[] exitMenuCodes;
	static boolean showingChat;
	static boolean showingMenu;
	byte loginState;
	String filterText;
	byte retryCount;
	public Form mailForm;
	public TextField addressField;
	public TextField contentField;

    private int prefixKey = 0;
    int gender = 0;
    int hairIndex = 0;
    byte[] packetBytes = null;
    int pendingAction = 0;
    int skippedRolls = 0;
    short wisdomBonus = 0;
    boolean profileOpen = false;
    private static TextField profileAgeField;
    private static TextField dobField;
    private boolean showingPhoto = false;

    private int handleClearInfo(int eventType, int key) // confirm clearing the stored account
    {
        switch (eventType)
        {
            case 1: // init
                needsRedraw = true;
                String[] items = {labels[1], labels[0]};
                String[] messages = {"\u6e05\u9664\u672c\u673a\u4fe1\u606f\u5417?(\u9700\u91cd\u8f93\u5e10\u53f7\u5bc6\u7801)"};
                ScrollMenu.currentInstance = new ScrollMenu(items, null, messages);
                setCommands(null, okCommand);
                break;
            case 2: // input
                int result;
                if ((result = ScrollMenu.currentInstance.handleKey(key, keyState)) == 0)
                {
                    return 5;
                }
                if (result == 1)
                {
                    GameState.deleteSave();
                    return 5;
                }
                break;
            case 3: // cleanup
                clearCommands();
                ScrollMenu.currentInstance = null;
                break;
            case 4: // draw
                if (ScrollMenu.currentInstance != null)
                {
                    ScrollMenu.currentInstance.paint(graphics);
                }
                break;
        }
        return 0;
    }

    private int handleCharacterSelect(int eventType, int key) // char select
    {
        String title = "";
        int fillColor = 0xFEFEFE;
        int strokeColor = 0xC8447A;
        if (Unit.player != null)
        {
            title = Unit.player.description;
        }
        switch (eventType)
        {
            case 1: // init
                String[] names = {"\u89d2\u8272\u5217\u8868\u9519\u8bef"};
                idList = new int[]{-3};
                Unit.player = null;
                if (Unit.pending != null && Unit.pending.size() != 0)
                {
                    names = new String[Unit.pending.size()];
                    idList = new int[Unit.pending.size()];
                    int index = 0;
                    Enumeration elements = Unit.pending.elements();
                    while (elements.hasMoreElements())
                    {
                        Unit unit;
                        if ((unit = (Unit) elements.nextElement()) == null)
                        {
                            continue;
                        }
                        if (index == 0 && unit.serial > 0)
                        {
                            Unit.player = unit;
                        }
                        names[index] = unit.name;
                        idList[index] = unit.serial;
                        index++;
                    }
                }
                frameCount = 0;
                int listHeight = GameState.screenWidth * 3 / 4 - 12;
                ScrollMenu.currentInstance = new ScrollMenu(GameState.screenWidth / 4, GameState.halfScreenHeight >> 1, listHeight, GameState.halfScreenHeight, names, null, -1, -1, -1, -1, null, -1, 6, 1, 1, 0, 0, 0);
                setCommands(okCommand, cancelCommand);
                MainMidlet.display.setCurrent(this);
                needsRedraw = true;
                return 0;
            case 3: // cleanup
                Unit.player = null;
                clearCommands();
                ScrollMenu.currentInstance = null;
                return 0;
            case 2: // input
                if (key == 65537)
                {
                    return 5;
                }
                if (Unit.player != null)
                {
                    frameCount++;
                    if (frameCount > Integer.MAX_VALUE)
                    {
                        frameCount = 0;
                    }
                    Unit.player.spriteFrame = (byte) (frameCount % 10 / 5);
                    Unit.player.facingDir = (byte) (frameCount % 20 / 10 + (1 - frameCount % 40 / 20) * 2);
                }
                int result = mapKeyAction(key, ScrollMenu.currentInstance, idList);
                if (key == KEY_NUM2 || key == KEY_NUM8)
                {
                    int unitId;
                    if ((unitId = idList[ScrollMenu.currentInstance.selectedIndex]) <= 0)
                    {
                        return 0;
                    }
                    Unit unit;
                    if ((unit = Unit.findPending(unitId)) != null)
                    {
                        Unit.player = unit;
                        frameCount = 0;
                    }
                }
                if (result == -9999)
                {
                    return 6;
                }
                if (result == -3)
                {
                    return 6;
                }
                if (result > 0)
                {
                    GameState.saveKey = result;
                    return 8;
                }
                if (result == -1)
                {
                    return 33;
                }
                if (result == -2)
                {
                    return 34;
                }
                return 0;
            case 4: // draw
                graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                if (Unit.player != null && Unit.player.level == 0)
                {
                    MapView.drawCheckerboard(graphics, 0xFCCF9F, 0xFDE8CF, 16, 16);
                }
                else
                {
                    MapView.drawCheckerboard(graphics, 0x9FDCFC, 0xCFECFD, 16, 16);
                }
                board.drawFramedPanel(graphics, 0xD9D9FE, 0xE45893, 8, 4, GameState.screenWidth - 16, 24);
                MapView.drawColoredOutlinedText(graphics, 0xC8447A, 0xFEFEFE, texts[40], GameState.halfScreenWidth, 8, 17);
                board.drawFramedPanel(graphics, 0xFEFED4, 0xC8447A, 8, GameState.screenHeight - 28, GameState.screenWidth - 16, 24);
                MapView.drawColoredOutlinedText(graphics, strokeColor, fillColor, title, GameState.halfScreenWidth, GameState.screenHeight - 24, 17);
                if (Unit.player != null)
                {
                    board.drawActorBody(graphics, Unit.player, 0, 0);
                }
                if (ScrollMenu.currentInstance != null)
                {
                    ScrollMenu.currentInstance.paint(graphics);
                }
                else
                {
                    paintLoading(graphics);
                }
                return 0;
        }
        return 0;
    }

    private int handleProfileFormState(int eventType, int key) // profile form input
    {
        switch (eventType)
        {
            case 1: // init
                showRegionList(true);
                return 0;
            case 2: // input
                if (form != null)
                {
                    if (key <= 0)
                    {
                        return 0;
                    }
                    if (key == 65536)
                    {
                        hintTexts[3] = profileAgeField.getString().trim();
                        hintTexts[4] = dobField.getString().trim();
                        hintTexts[6] = contactField.getString().trim();
                        hintTexts[7] = introField.getString().trim();
                        GameState.roleName = roleNameField.getString().trim();
                        if ("".equals(GameState.roleName))
                        {
                            showAlert(texts[41], form);
                            return 0;
                        }
                        if ("".equals(hintTexts[3]))
                        {
                            showAlert(texts[42], form);
                            return 0;
                        }
                        return 9;
                    }
                    if (key == 65537)
                    {
                        form = null;
                        return 6;
                    }
                    return 0;
                }
                if (list != null && key >= 0)
                {
                    if (key == 65536)
                    {
                        provinceCode = (byte) list.getSelectedIndex();
                        hintTexts = new String[profileFields.length];
                        for (int index = 0; index < hintTexts.length; index++)
                        {
                            hintTexts[index] = "";
                        }
                        form = createForm(true);
                        form.addCommand(okCommand);
                        form.addCommand(cancelCommand);
                        form.setCommandListener(this);
                        MainMidlet.display.setCurrent(form);
                        list = null;
                    }
                    return 0;
                }
                return 0;
            case 3: // cleanup
                form = null;
                MainMidlet.display.setCurrent(this);
                return 0;
        }
        return 0;
    }

    private int handleDeleteCharacter(int eventType, int key) // delete character
    {
        switch (eventType)
        {
            case 1: // init
            {
                int count = 0;
                Enumeration elements = Unit.pending.elements();
                while (elements.hasMoreElements())
                {
                    Unit unit;
                    if ((unit = (Unit) elements.nextElement()) != null && unit.serial > 0)
                    {
                        count++;
                    }
                }
                String[] names = new String[count + 1];
                String[] prompt = {"\u5220\u9664\u89d2\u8272"};
                idList = new int[count + 1];
                names[0] = labels[6];
                idList[0] = -9999;
                int slot = 1;
                Enumeration secondElements = Unit.pending.elements();
                while (secondElements.hasMoreElements())
                {
                    Unit unit;
                    if ((unit = (Unit) secondElements.nextElement()) != null && unit.serial > 0)
                    {
                        names[slot] = unit.name;
                        idList[slot] = unit.serial;
                        slot++;
                    }
                }
                ScrollMenu.currentInstance = new ScrollMenu(names, null, prompt);
                setCommands(backCommand, okCommand);
                this.state = 1;
                return 0;
            }
            case 3: // cleanup
                ScrollMenu.currentInstance = null;
                clearCommands();
                idList = null;
                return 0;
            case 2: // input
                int chosen = mapKeyAction(key, ScrollMenu.currentInstance, idList);
                if (this.state == 1)
                {
                    if (chosen == -9999)
                    {
                        return 32;
                    }
                    if (chosen > 0)
                    {
                        Unit unit;
                        if ((unit = Unit.findPending(chosen)) == null)
                        {
                            showError(texts[43], null);
                            return 32;
                        }
                        String[] choices = {"\u5426", "\u662f\u7684"};
                        String[] prompt = {"\u4f60\u786e\u5b9a\u8981\u5220\u9664\u89d2\u8272 " + unit.name + " \u5417?"};
                        ScrollMenu.currentInstance = new ScrollMenu(choices, null, prompt);
                        idList = new int[]{-9999, chosen};
                        this.state = 2;
                    }
                }
                else if (this.state == 2)
                {
                    if (chosen == -9999)
                    {
                        return 32;
                    }
                    if (chosen > 0)
                    {
                        sendDeleteRole(chosen);
                    }
                }
                byte[] payload;
                if ((payload = connection.takeResult()) == null)
                {
                    return 0;
                }
                int errorCode;
                if ((errorCode = readRoleList(toStream(payload))) > 0)
                {
                    return 32;
                }
                showError("\u5220\u9664\u51fa\u9519!(" + errorCode + ")", null);
                return 5;
            case 4: // draw
                MapView.drawCheckerboard(graphics, 0xFCCF9F, 0xFDE8CF, 16, 16);
                if (ScrollMenu.currentInstance != null)
                {
                    ScrollMenu.currentInstance.paint(graphics);
                }
                if (connection.hasWork())
                {
                    paintLoading(graphics);
                }
                return 0;
        }
        return 0;
    }

    private void sendDeleteRole(int id)
    {
        String url = GameState.serverHosts[GameState.zoneIndex] + "/k/h?r=" + 94 + "&username=" + GameState.toHex(GameState.toUtfBytes(GameState.accountName)) + "&password=" + GameState.accountPassword + "&op=" + GameState.phase + "&ver=" + GameState.clientVersion + "&p=" + id;
        connection.enqueue(url);
    }

    private void readCharacterInfo(DataInputStream stream) throws Exception
    {
        byte gridX = Unit.player.gridX;
        byte gridY = Unit.player.gridY;
        int pixelX = Unit.player.pixelX;
        int pixelY = Unit.player.pixelY;
        byte facingDir = Unit.player.facingDir;
        String description = Unit.player.description;
        Vector children = Unit.player.children;
        Unit parent = Unit.player.parent;
        Unit.readOne(stream, true, Unit.player.serial, true);
        Unit.readPlayerStats(stream);
        Unit.player.gridX = gridX;
        Unit.player.gridY = gridY;
        Unit.player.pixelX = pixelX;
        Unit.player.pixelY = pixelY;
        Unit.player.facingDir = facingDir;
        Unit.player.parent = parent;
        Unit.player.children = children;
        Unit.player.description = description;
        String text = stream.readUTF();
        if (showingProgress || "".equals(text))
        {
            progressMessage = text;
        }
        else
        {
            appendChat(text);
        }
    }

    // ===== Menu / flag handling =====
    final void sendCompletedEvents() // sends the completed script events
    {
        if (ScriptEvent.completedEvents.isEmpty())
        {
            ScriptEvent.answerRecords.removeAllElements();
            return;
        }
        String encoded = GameState.toHex(ScriptEvent.encodeAll(ScriptEvent.completedEvents.elements(), false));
        String url = buildRequestUrl((byte) 20, GameState.saveKey);
        String withData = url + "&d=" + encoded;
        String withFlags = withData + "&lf=" + computeFlags();
        String withEntry = withFlags + "&e=" + GameState.activeSceneId;
        String withPassword = withEntry + "&pw=" + GameState.accountPassword;
        String full = withPassword + "&in=" + GameState.toHex(ScriptEvent.concatRecords(ScriptEvent.answerRecords));
        ScriptEvent.answerRecords.removeAllElements();
        connection.enqueue(full);
        ScriptEvent.completedEvents.removeAllElements();
    }

    public final void setCommands(Command left, Command right)
    {
        clearCommands();
        softKeyLeft = left;
        softKeyRight = right;
        if (left != null)
        {
            addCommand(left);
        }
        if (right != null)
        {
            addCommand(right);
        }
    }

    public final void updateSoftKeys() // soft-key update
    {
        if (MapView.menuState == 1 && !allowAllMenus)
        {
            setCommands(okCommand, null);
        }
        else
        {
            setCommands(selectCommand, null);
        }
    }

    private void clearCommands()
    {
        removeCommand(okCommand);
        removeCommand(cancelCommand);
        removeCommand(selectCommand);
        removeCommand(backCommand);
        softKeyLeft = null;
        softKeyRight = null;
    }

    final void cancelSelection() // cancel current selection
    {
        setCommands(okCommand, null);
        ScrollMenu.currentInstance = null;
        ScrollMenu.lastChosenIndex = -1;
        state = 8;
    }

    final int handleFlags()
    {
        int flags;
        if ((flags = ScriptEvent.runNextEvent()) < 0)
        {
            return 0;
        }
        if ((flags & 0x10) != 0)
        {
            boolean hadEvents = true;
            if (ScriptEvent.completedEvents.isEmpty())
            {
                hadEvents = false;
            }
            sendCompletedEvents();
            updateSoftKeys();
            state = 0;
            ScriptEvent.eventIndex = -1;
            ScriptEvent.eventList = null;
            ScrollMenu.currentInstance = null;
            if (hadEvents)
            {
                return 15;
            }
            return 0;
        }
        else if ((flags & 2) != 0)
        {
            if (ScriptEvent.pendingEvents.size() > 0)
            {
                String url = buildBattleUrl(GameState.saveKey, battleTime);
                connection.enqueue(url);
            }
            sendCompletedEvents();
            ScriptEvent.eventIndex = -1;
            ScriptEvent.eventList = null;
            Unit.statsLoaded = false;
            return 14;
        }
        else if ((flags & 4) != 0)
        {
            String url = buildBattleUrl(GameState.saveKey, battleTime);
            connection.enqueue(url);
            return 15;
        }
        else if ((flags & 0x20) != 0)
        {
            sendCompletedEvents();
            ScriptEvent.eventIndex = -1;
            ScriptEvent.eventList = null;
            showStorage();
            return 0;
        }
        else if ((flags & 0x40) != 0)
        {
            sendCompletedEvents();
            ScriptEvent.eventIndex = -1;
            ScriptEvent.eventList = null;
            showCategoryMenu();
            return 0;
        }
        else
        {
            return 0;
        }
    }

    // ===== State transition =====
    final int handleStateChange(int eventType, int arg)
    {
        switch (eventType)
        {
            case 1: // init
                skippedRolls = 0;
                board.pulse = 0;
                MapView.selected = Unit.player;
                if (!Unit.statsLoaded && !MapView.paused)
                {
                    String url = buildRequestUrl((byte) 27, GameState.saveKey);
                    connection.enqueue(url);
                }
                pendingAction = 0;
                if (arg == 1 && ScriptEvent.sceneMapId != MapView.mapId)
                {
                    arg = 2;
                }
                switch (arg)
                {
                    case 1:
                        cancelSelection();
                        return 0;
                    case 2:
                        updateSoftKeys();
                        frameCount = GameState.screenHeight;
                        this.state = 0;
                        ScriptEvent.eventIndex = -1;
                        ScriptEvent.eventList = null;
                        return 0;
                    case 0:
                        updateSoftKeys();
                        ScrollMenu.currentInstance = null;
                        nearbyNames = null;
                        nearbySerials = null;
                        entryNames = null;
                        menuIds = null;
                        GameState.pendingTeamAction = -1;
                        GameState.selectedPlotId = -1;
                        if (profileOpen)
                        {
                            resetProfile();
                        }
                        if (loaded)
                        {
                            resetState();
                        }
                        if (pickingAmount)
                        {
                            pickingAmount = false;
                        }
                        if (showingPreview)
                        {
                            showingPreview = false;
                        }
                        if (showingPhoto)
                        {
                            showingPhoto = false;
                        }
                        if (active)
                        {
                            active = false;
                            String[] menuItems = {"\u5728\u7ebf\u901f\u914d", "\u8bba\u575b", "\u804a\u5929\u5ba4", "\u535a\u5ba2", "\u90ae\u7bb1", "\u865a\u62df\u4e16\u754c"};
                            idList = new int[]{10809, 10801, 8995, 10802, 10803, -0x63};
                            ScrollMenu.currentInstance = new ScrollMenu(menuItems, null, null);
                            this.state = 0x5D;
                            setCommands(backCommand, okCommand);
                        }
                        break;
                }
                return 0;
            case 2: // input
                return handleInput(arg);
            case 3: // cleanup
                clearCommands();
                return 0;
            case 4: // draw
                board.drawScene(graphics);
                board.drawDebugInfo(graphics, (char) (prefixKey >> 8), connection.hasWork());
                board.drawOverlayObjects(graphics);
                if ((Unit.player.flags & 0x800) == 0)
                {
                    board.drawChatLines(graphics);
                }
                if (frameCount < GameState.screenHeight)
                {
                    frameCount += 16;
                    graphics.setColor(0xF6D2E2);
                    graphics.fillRect(0, 0, GameState.screenWidth, GameState.halfScreenHeight - (frameCount >> 1));
                    graphics.fillRect(0, GameState.halfScreenHeight + (frameCount >> 1), GameState.screenWidth, GameState.halfScreenHeight - (frameCount >> 1) + 2);
                }
                else
                {
                    frameCount++;
                }
                if (showingProgress)
                {
                    paintProgress(graphics);
                    return 0;
                }
                if (profileOpen)
                {
                    MapView.drawCheckerboard(graphics, 0xFDE8CF, 0xFCCF9F, 16, 16);
                    board.drawButtons(graphics, cursorIndex, 8, 8);
                }
                if (loaded)
                {
                    board.drawTopBarText(graphics, blogBackColor, blogSideColor, blogName);
                }
                if (showingPreview)
                {
                    board.drawSpeechBubble(graphics, notifyText);
                }
                if (showingPhoto)
                {
                    board.drawInfoBox(graphics, defaultName);
                }
                if (pickingAmount)
                {
                    board.drawSelectPrompt(graphics, pickedAmount, cursorMax);
                }
                if (pendingAction != 0)
                {
                    paintLoading(graphics);
                    return 0;
                }
                if (ScrollMenu.currentInstance != null)
                {
                    ScrollMenu.currentInstance.paint(graphics);
                }
                if (loaded)
                {
                    board.drawOverlayText(graphics);
                    board.drawChatLines(graphics);
                }
                break;
        }
        return 0;
    }

    int faceIndex = 0;
    short bodyBonus = 0; // body bonus
    short agileBonus = 0;

    /**
    * This canvas runs the dialog state machine. state selects the active menu or form, and
    * handleInput turns each key or command into 0 (stay) or a follow-up code for the caller. Most
    * dialog data is static, so it is shared across instances.
    */
    // Handles a key or command for the current dialog state and returns a follow-up code.
    final int handleInput(int key) {
        // The order of steps matters: a received packet first, then a deferred action, then
        // map-level menu keys, then the per-state dialog, then the shared exit, and finally the
        // idle game loop.
        String requestUrl;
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
        // A deferred action is held while the network worker is busy or showingProgress is set, sleeping at
        // least 200 ms per call. It is then returned once and cleared. Everything below, including
        // this key, is skipped meanwhile.
        if (pendingAction != 0) {
            if (connection.hasWork() || showingProgress) {
                sleepAtLeast(200L);
                return 0;
            }
            int action = pendingAction;
            pendingAction = 0;
            return action;
        }
        // In map menu mode 2 the menu key opens the bag menu. key is zeroed so the dialog switch
        // gives the new menu no key and the menu branch at the end does not open a second one.
        if (ScrollMenu.currentInstance == null && MapView.menuState == 2 && MainMidlet.display.getCurrent() == this) {
            switch (key) {
                case 65538:
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, bagMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
                    state = 77;
                    showingPreview = false;
                    showingPhoto = false;
                    key = 0;
                    break;
                default:
                    break;
            }
        }
        // Map menu mode 1 acts only while no menu is open and this canvas is on screen.
        // allowAllMenus and previewPending take precedence over the tab bar.
        if (ScrollMenu.currentInstance == null && MapView.menuState == 1 && MainMidlet.display.getCurrent() == this) {
            if (allowAllMenus) {
                switch (key) {
                    case 65538:
                        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, houseMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
                        setCommands(null, okCommand);
                        state = 72;
                        showingPreview = false;
                        showingPhoto = false;
                        key = 0;
                        break;
                    default:
                        break;
                }
            } else if (previewPending) {
                // Any key reopens the house menu with the saved id. previewPending is then cleared,
                // so this happens once.
                if (key != 0) {
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, buyMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
                    ScrollMenu.currentInstance.chosenEntryId = ScrollMenu.savedEntryId;
                    state = 79;
                    showingPreview = false;
                    showingPhoto = false;
                    key = 0;
                    previewPending = false;
                }
            } else {
                switch (key) {
                    // 52, 53 and 54 are Canvas.KEY_NUM4, KEY_NUM5 and KEY_NUM6. Keys 4 and 6 move
                    // between tabs with wrap-around; with six tabs, left from 0 lands on 5. Key 5
                    // or the confirm code 65536 opens the current tab.
                    case KEY_NUM4:
                        menuTab--;
                        if (menuTab < 0) {
                            menuTab = mainTabLabels.length - 1;
                        }
                        break;
                    case KEY_NUM5:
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
                                showingPreview = false;
                                showingPhoto = false;
                                key = 0;
                                break;
                            case 2:
                                key = 10803;
                                break;
                            case 3:
                                ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, houseMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
                                setCommands(null, okCommand);
                                state = 72;
                                showingPreview = false;
                                showingPhoto = false;
                                key = 0;
                                break;
                            case 4:
                                ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, statusMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
                                state = 74;
                                showingPreview = false;
                                showingPhoto = false;
                                key = 0;
                                break;
                            case 5:
                                ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, homeMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
                                state = 76;
                                showingPreview = false;
                                showingPhoto = false;
                                key = 0;
                                break;
                            default:
                                key = 0;
                                break;
                        }
                        break;
                    case KEY_NUM6:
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
                key = mapKeyAction(key, ScrollMenu.currentInstance, mainMenuCodes);
                break;
            case 3:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, nearbySerials)) > 0) {
                    // If a team action is waiting in pendingTeamAction, the chosen unit is its target and
                    // no follow-up menu opens.
                    GameState.selectedIdx = key;
                    GameState.currentName = nearbyNames[ScrollMenu.currentInstance.selectedIndex];
                    if (GameState.pendingTeamAction > 0) {
                        handleTeamAction(GameState.pendingTeamAction, GameState.selectedIdx);
                        GameState.pendingTeamAction = 0;
                        GameState.selectedIdx = 0;
                        key = -99;
                        break;
                    }
                    // The follow-up menu depends on the unit's kind. Case 4 repeats the same test
                    // so its code array lines up with the labels shown here.
                    state = 4;
                    Unit unit;
                    if ((unit = Unit.findById(GameState.selectedIdx)) != null && unit.kind != 0) {
                        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, playerActionLabels, null, -1, -1, -1, -1, null, 1, 0);
                    } else {
                        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, playerMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
                    }
                    return 0;
                }
                break;
            case 4:
                {
                    Unit unit;
                    // This test must match the one in case 3: playerActionCodes belongs to
                    // playerActionLabels, and playerMenuCodes to playerMenuLabels.
                    if ((unit = Unit.findById(GameState.selectedIdx)) != null && unit.kind != 0) {
                        key = mapKeyAction(key, ScrollMenu.currentInstance, playerActionCodes);
                    } else {
                        key = mapKeyAction(key, ScrollMenu.currentInstance, playerMenuCodes);
                    }
                    if (key != 0) {
                        key = handleCommandAction(key, GameState.selectedIdx);
                    }
                    break;
                }
            case 5:
                key = mapKeyAction(key, ScrollMenu.currentInstance, refreshMenuCodes);
                break;
            case 6:
            case 27:
                {
                    // States 6 and 27 list the same way but read from different tables: 6 from
                    // Item2.bagItems, 27 from Item2.wornItems. In loaded mode, back or cancel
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
                        hashtable = Item2.bagItems;
                    }
                    if (state == 27) {
                        hashtable = Item2.wornItems;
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
                        hashtable = Item2.bagItems;
                    }
                    if (state == 28) {
                        hashtable = Item2.wornItems;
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
                    GameState.activeSceneId = -1;
                    sendCompletedEvents();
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
                updateSoftKeys();
                break;
            case 9:
                // Codes 10804..10806 raise constitution, agility and wisdom; selectedRow is 1..3 for
                // showStatus. The three pending bonuses may not sum past Unit.attributePoints.
                // With 3 points and bonuses 2 + 1 + 0, another press only shows the points-used-up
                // text.
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, statCodes)) >= 10804 && key <= 10806) {
                    String info = "";
                    int selectedRow = key - 10804 + 1;
                    if (bodyBonus + agileBonus + wisdomBonus >= Unit.attributePoints) {
                        info = "属性点用完";
                    } else {
                        switch (key) {
                            case 10804:
                                bodyBonus++;
                                break;
                            case 10805:
                                agileBonus++;
                                break;
                            case 10806:
                                wisdomBonus++;
                                break;
                            default:
                                break;
                        }
                    }
                    showStatus(selectedRow, info);
                    return 0;
                }
                // Confirm commits the pending bonuses, deducts them from the free points and
                // queues an event of type 30 carrying all three. With nothing allocated, it just
                // closes.
                if (key == 65536) {
                    key = -99;
                    if (bodyBonus + agileBonus + wisdomBonus <= 0) {
                        break;
                    }
                    Unit.constitution += bodyBonus;
                    Unit.agility += agileBonus;
                    Unit.wisdom += wisdomBonus;
                    Unit.attributePoints -= bodyBonus + agileBonus + wisdomBonus;
                    ScriptEvent event = new ScriptEvent((byte)30, GameState.saveKey, bodyBonus, agileBonus, wisdomBonus);
                    ScriptEvent.completedEvents.addElement(event);
                    Unit.statsLoaded = false;
                    GameState.activeSceneId = -1;
                    sendCompletedEvents();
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
                    // on the player. That flag later picks the shop menu and the 30 s poll. A "#
                    // description" line is added to textBuffer, newline-separated from earlier
                    // lines. If nothing encodes, only a hint is shown.
                    if (key == 65536) {
                        key = -99;
                        String encoded;
                        if ((encoded = Item2.encodeItems(Item2.bagItems)) != null && encoded.length() != 0) {
                            sendShopAction(encoded);
                            Unit.player.flags |= 64;
                            String shopLine = new StringBuffer().append("# ").append(Unit.player.description).toString();
                            if (textBuffer.length() > 0) {
                                textBuffer.append('\n');
                            }
                            textBuffer.append(shopLine);
                            break;
                        }
                        showHint("没有物品销售");
                        break;
                    }
                    GameState.selectedIdx = key - 1000;
                    Item2 item;
                    // Items whose category is 2 are not offered for sale; the menu stays
                    // open.
                    if (Item2.categoryOfId((item = Item2.findBySlot(GameState.selectedIdx)).itemId) == 2) {
                        return 0;
                    }
                    form = buildSaleForm(item.name, item.amount, item.price, item.shopCount, Unit.player.description);
                    form.addCommand(okCommand);
                    form.addCommand(backCommand);
                    form.setCommandListener(this);
                    MainMidlet.display.setCurrent(form);
                    return 0;
                }
            case 13:
                key = mapKeyAction(key, ScrollMenu.currentInstance, shopMenuCodes);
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
                    if ((item = (Item2) Item2.stallItems.get(new Integer(GameState.selectedIdx))) == null) {
                        // -1099 is appended to the error text as an identifier.
                        showError(new StringBuffer().append("无效物品").append(-1099).toString(), null);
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
                        showBag(Item2.stallItems, 14, 0);
                        return 0;
                    }
                    Item2 item = (Item2)Item2.stallItems.get(new Integer(GameState.selectedIdx));
                    // The count is clamped to the stock. The cost is computed in long so price
                    // times count cannot overflow int; for example, 100000 × 50000 =
                    // 5,000,000,000.
                    if (key > item.amount) {
                        key = item.amount;
                    }
                    long cost;
                    if ((cost = (long)item.price * key) > Unit.money) {
                        key = -99;
                        showError("星币不足", null);
                        break;
                    }
                    // Only the chosen entry's shopCount is set, but the whole stallItems table
                    // is encoded into the request.
                    item.shopCount = (byte)key;
                    String encoded = Item2.encodeItems(Item2.stallItems);
                    String baseUrl = buildRequestUrl((byte)22, GameState.saveKey);
                    String url = new StringBuffer().append(baseUrl).append("&shopID=").append(GameState.shopId).append("&d=").append(encoded)
                            .toString();
                    connection.enqueue(url);
                    key = -99;
                    break;
                }
            case 16:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, chatSettingCodes)) <= 0) {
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
                    // Additive operators bind tighter than shift, so this is 256 << (key - 1).
                    // Keys 1..8 toggle bits 8..15; for example, key 3 toggles 1024.
                    GameState.selectedIdx ^= 256 << key - 1;
                    showChatSettings(key, GameState.selectedIdx);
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
                    // result is therefore the row index into playerIds and playerNames.
                    int[] indexes;
                    (indexes = new int[playerIds.length])[0] = -99;
                    for (int value = 1; value < indexes.length; value++) {
                        indexes[value] = value;
                    }
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, indexes)) > 0) {
                        playerRow = key;
                        // actionType 10 only opens the chosen entry's profile and skips the action
                        // menu.
                        if (actionType == 10) {
                            connection.enqueue(buildProfileUrl(playerNames[playerRow]));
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
                                menuItems = new String[]{labels[6], "聊天"};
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
                    String name = playerNames[playerRow];
                    switch (key = ScrollMenu.currentInstance.handleKey(key, keyState)) {
                        case 0:
                            key = -95;
                            break;
                        case 1:
                            showChat();
                            inputField.setString(new StringBuffer().append(".").append(name).append(".").toString());
                            key = -95;
                            break;
                        case 2:
                            showMail();
                            addressField.setString(name);
                            updateSoftKeys();
                            break;
                        case 3:
                            connection.enqueue(buildUserUrl(name));
                            break;
                        case 4:
                            connection.enqueue(buildSearchUrl(name, 1));
                            pendingAction = 15;
                            break;
                        case 5:
                            connection.enqueue(buildPhotoUrl(name));
                            pendingAction = 15;
                            break;
                        case 6:
                            {
                                ScriptEvent event = new ScriptEvent((byte)15, GameState.saveKey, (short)10, (short)1, playerIds[playerRow]);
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
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, relationMenuCodes)) == 8995) {
                    showChat();
                    inputField.setString(new StringBuffer().append(".").append(playerNames[playerRow]).append(".").toString());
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
                            connection.enqueue(buildUserUrl(playerNames[playerRow]));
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
                            ScriptEvent event = new ScriptEvent((byte)15, GameState.saveKey, (short)10, (short)value, playerIds[playerRow]);
                            ScriptEvent.pendingEvents.addElement(event);
                            nextRefreshTime = 0L;
                        }
                    }
                    // actionType and playerRow are cleared only now, because both are read above.
                    actionType = 0;
                    playerRow = 0;
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 20:
                {
                    // Codes 1..9 are price categories; 9982 and anything else close the dialog.
                    // The bag then shows only items of that category, keyed by slot.
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, bagCategoryCodes)) == 9982 || key <= 0 || key > 9) {
                        break;
                    }
                    Hashtable hashtable = new Hashtable<>();
                    Enumeration enumeration = Item2.bagItems.elements();
                    while (enumeration.hasMoreElements()) {
                        Item2 item;
                        if (Item2.categoryOfId((item = (Item2)enumeration.nextElement()).itemId) == key) {
                            hashtable.put(new Integer(item.slotKey), item);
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
                    // showingProgress holds back the deferred action at the top of handleInput until it is
                    // cleared elsewhere.
                    showingProgress = true;
                    progressPercent = 0;
                    buttonLabels[0] = "探索中";
                    // The unit event is added to completedEvents, and the whole list is
                    // hex-encoded into one request. The list is cleared afterwards so the same
                    // events are not sent twice.
                    ScriptEvent.completedEvents.addElement(activeUnit);
                    activeUnit = null;
                    String encoded = GameState.toHex(ScriptEvent.encodeAll(ScriptEvent.completedEvents.elements(), false));
                    String baseUrl = buildRequestUrl((byte)20, GameState.saveKey);
                    String url = new StringBuffer().append(baseUrl).append("&d=").append(encoded).toString();
                    connection.enqueue(url);
                    ScriptEvent.completedEvents.removeAllElements();
                    pendingAction = 15;
                    key = -98;
                }
                break;
            case 22:
                // States 22 to 25 form one sequence. 22 picks the value sent as prof, 23 a
                // selection within it, 24 the result item (opening an amount range from
                // craftMaxAmounts), and 25 sends the amount as code minus 1000.
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, craftCodes)) > 0) {
                    craftCategory = key;
                    String baseUrl = buildRequestUrl((byte)42, GameState.saveKey);
                    String url = new StringBuffer().append(baseUrl).append("&prof=").append(craftCategory).toString();
                    connection.enqueue(url);
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 23:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, craftCodes)) > 0) {
                    String baseUrl = buildRequestUrl((byte)43, GameState.saveKey);
                    String url = new StringBuffer().append(baseUrl).append("&prof=").append(craftCategory).append("&select=").append(key)
                            .toString();
                    connection.enqueue(url);
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 24:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, craftCodes)) > 0) {
                    craftChoice = key;
                    showRange(craftMaxAmounts[craftChoice], 1, 25, 0);
                    return 0;
                }
                break;
            case 25:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, rangeCodes)) > 0) {
                    showingProgress = true;
                    progressPercent = 0;
                    buttonLabels[0] = "合成中";
                    String baseUrl = buildRequestUrl((byte)44, GameState.saveKey);
                    String url = new StringBuffer().append(baseUrl).append("&prof=").append(craftCategory).append("&select=").append(craftChoice)
                            .append("&amount=").append(key - 1000).toString();
                    connection.enqueue(url);
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 29:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, new int[]{-99, 1, 2})) == 1) {
                    showBag(Item2.bagItems, 30, 0);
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
                    itemSlot = (item = (Item2)Item2.bagItems.get(new Integer(GameState.selectedIdx))).slotKey;
                    // With a stack of one, the amount picker is skipped and a count of 1 is sent
                    // at once.
                    if (item.amount == 1) {
                        ScriptEvent event = new ScriptEvent((byte)15, GameState.saveKey, (short)13, (short)itemSlot, 1);
                        ScriptEvent.completedEvents.addElement(event);
                        GameState.activeSceneId = -1;
                        sendCompletedEvents();
                        pendingAction = 15;
                        key = -90;
                        break;
                    }
                    startAmountPicker(item.amount, 31);
                    return 0;
                }
                break;
            case 31:
            case 33:
                // States 31 and 33 share the picker. 31 sends event subtype 13 and 33 sends
                // subtype 12, both for the slot kept in itemSlot.
                if ((key = handleCursorKey(keyState, key)) > 0) {
                    int subtype = 13;
                    if (state == 33) {
                        subtype = 12;
                    }
                    ScriptEvent event = new ScriptEvent((byte)15, GameState.saveKey, (short)subtype, (short)itemSlot, key);
                    ScriptEvent.completedEvents.addElement(event);
                    GameState.activeSceneId = -1;
                    sendCompletedEvents();
                    pendingAction = 15;
                    key = -90;
                }
                break;
            case 32:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, storedCodes)) > 0) {
                    // Here the code is an index into the parallel arrays storedSlots and storedAmounts,
                    // not an id.
                    itemSlot = storedSlots[key];
                    ScrollMenu.currentInstance = null;
                    if (storedAmounts[key] == 1) {
                        ScriptEvent event = new ScriptEvent((byte)15, GameState.saveKey, (short)12, (short)itemSlot, 1);
                        ScriptEvent.completedEvents.addElement(event);
                        GameState.activeSceneId = -1;
                        sendCompletedEvents();
                        pendingAction = 15;
                        key = -90;
                        break;
                    }
                    startAmountPicker(storedAmounts[key], 33);
                    return 0;
                }
                break;
            case 36:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, rankCodes)) > 0) {
                    rankChoice = key;
                    String baseUrl = buildRtypeUrl(rankChoice);
                    String url = new StringBuffer().append(baseUrl).append("&startindex=1").toString();
                    connection.enqueue(url);
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 37:
                {
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, extraIds)) > 0) {
                        String baseUrl = buildRtypeUrl(rankChoice);
                        // The code is the start index of the page to load.
                        String url = new StringBuffer().append(baseUrl).append("&startindex=").append(key).toString();
                        connection.enqueue(url);
                        pendingAction = 15;
                        key = -95;
                        break;
                    }
                    String line;
                    int indexOf;
                    // Other negative codes point at a text line: key + 999 is the index, so -999
                    // is lines[0] and -998 is lines[1]. -9999 is excluded. The second
                    // space-separated word becomes title; for example, "12 alice text" gives
                    // "alice". A line without a space after that word is ignored.
                    if (key < 0 && key != -9999 && lines[key + 999] != null && !"".equals(lines[key + 999])
                            && (indexOf = (line = lines[key + 999]).indexOf(" ")) >= 0) {
                        String rest;
                        if ((rest = line.substring(indexOf + 1)) != null && !"".equals(rest)) {
                            indexOf = rest.indexOf(" ");
                        }
                        String secondWord;
                        if (indexOf < 0 || ((secondWord = rest.substring(0, indexOf)) == null || "".equals(secondWord))) {
                            break;
                        }
                        title = secondWord;
                        showRankPlayerMenu();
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
                    String commandLine = new StringBuffer().append(".c.relation addfriend ").append(title).toString();
                    if (textBuffer.length() > 0) {
                        textBuffer.append('\n');
                    }
                    textBuffer.append(commandLine);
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
                if (key == KEY_POUND) {
                    returnState = 40;
                    key = 8995;
                    break;
                }
                if (key == KEY_STAR) {
                    ScriptEvent.chatLines.removeAllElements();
                }
                if (GameState.blogForumMode == 2) {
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
                    int row = key / 10;
                    switch (key %= 10) {
                        case 0:
                            // In column 0 the row's articleCodes code decides the action. -95
                            // switches searchFlag to 2 and returns 15 at once. 1..999 loads that
                            // channel page. Codes from 1000 up are title ids offset by 1000.
                            if ((key = articleCodes[row]) == -95) {
                                GameState.searchFlag = 2;
                                connection.enqueue(buildSearchUrlWithFlag(blogOwner, 1, GameState.searchFlag));
                                return 15;
                            }
                            if (key < 0) {
                                break;
                            }
                            if (key > 0 && key < 1000) {
                                currentChannel = key;
                                connection.enqueue(buildSearchUrlWithFlag(blogOwner, key, GameState.searchFlag));
                                pendingAction = 15;
                                key = -95;
                            }
                            if (key >= 1000) {
                                selectedIndex = key - 1000;
                                String url = buildTitleUrl(selectedIndex);
                                connection.enqueue(url);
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
                            GameState.searchFlag = 4;
                            connection.enqueue(buildSearchUrlWithFlag(blogOwner, 1, GameState.searchFlag));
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
                if (GameState.blogForumMode == 1) {
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, articleCodes)) == -9999) {
                        resetState();
                        break;
                    }
                    // The ranges match board mode: 1..999 is a page, and 1000 and above is a title
                    // id plus 1000.
                    if (key > 0 && key < 1000) {
                        connection.enqueue(buildSearchUrl(blogOwner, key));
                        pendingAction = 15;
                        key = -95;
                    }
                    if (key >= 1000) {
                        selectedIndex = key - 1000;
                        String url = buildTitleUrl(selectedIndex);
                        connection.enqueue(url);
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
                if (GameState.blogForumMode == 1) {
                    if ((key = mapKeyAction(key, ScrollMenu.currentInstance, new int[]{1, 2, 3, 4, 5})) < 0) {
                        resetState();
                        break;
                    }
                    if (key == 1) {
                        showPageMenu();
                        return 0;
                    }
                    if (key == 2) {
                        String url = buildPostListUrl(selectedIndex, 1);
                        connection.enqueue(url);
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
                        if (blogOwner.equals(GameState.roleName)) {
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
                if (GameState.blogForumMode == 2) {
                    if (key == KEY_POUND) {
                        returnState = 41;
                        key = 8995;
                        break;
                    }
                    if (key == KEY_STAR) {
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
                                String url = buildPostListUrl(selectedIndex, 1);
                                connection.enqueue(url);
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
                                String url = new StringBuffer().append(buildRequestUrl((byte)91, Unit.player.serial)).append("&title=")
                                        .append(GameState.toHex(GameState.toUtfBytes(new StringBuffer().append("[转载]").append(chatTitle)
                                        .toString()))).append("&content=").append(GameState.toHex(GameState.toUtfBytes(bodyText))).append("&flag=")
                                        .append(1).toString();
                                connection.enqueue(url);
                                showPageMenu();
                                return 0;
                            }
                        case 4:
                            {
                                Hashtable hashtable = new Hashtable<>();
                                Enumeration enumeration = Item2.bagItems.elements();
                                while (enumeration.hasMoreElements()) {
                                    Item2 item;
                                    if (Item2.categoryOfId((item = (Item2)enumeration.nextElement()).itemId) == 7) {
                                        hashtable.put(new Integer(item.slotKey), item);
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
                if (GameState.blogForumMode == 2) {
                    if (key == KEY_POUND) {
                        returnState = 42;
                        key = 8995;
                        break;
                    }
                    if (key == KEY_STAR) {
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
                    // The row's code comes from replyCodes. A positive code loads that page;
                    // otherwise the column picks the action.
                    int rowCode = replyCodes[result / 10];
                    key = result % 10;
                    if (rowCode > 0) {
                        String url = buildPostListUrl(selectedIndex, rowCode);
                        connection.enqueue(url);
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
                                Enumeration enumeration = Item2.bagItems.elements();
                                while (enumeration.hasMoreElements()) {
                                    Item2 item;
                                    if (Item2.categoryOfId((item = (Item2)enumeration.nextElement()).itemId) == 7) {
                                        hashtable.put(new Integer(item.slotKey), item);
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
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, replyCodes)) < 0) {
                    resetProfile();
                    return 0;
                }
                if (key > 0) {
                    String url = buildPostListUrl(selectedIndex, key);
                    connection.enqueue(url);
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
                    String baseUrl = buildRequestUrl((byte)54, GameState.saveKey);
                    String url = new StringBuffer().append(baseUrl).append("&titleid=").append(selectedIndex).toString();
                    connection.enqueue(url);
                    key = -99;
                    resetState();
                }
                break;
            case 44:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, rangeCodes)) > 0) {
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
                    if (handleTextCommand(key) == 0) {
                        return 0;
                    }
                    showSettingsMenu();
                    return 0;
                }
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, new int[]{-9999, 1, 2, 3, 4, 5})) == -9999) {
                    resetState();
                    break;
                }
                // Codes 1..3 choose a category, kept in styleCategory for paging in state 46.
                if (key > 0 && key <= 3) {
                    styleCategory = key;
                    connection.enqueue(buildStyleListUrl(styleCategory, 1));
                    pendingAction = 15;
                    key = -95;
                    break;
                }
                if (key == 4) {
                    form = createForm("BLOG名称", "输入新的BLOG名称:", blogName, 10);
                    form.addCommand(okCommand);
                    form.addCommand(backCommand);
                    form.setCommandListener(this);
                    MainMidlet.display.setCurrent(form);
                    return 0;
                }
                if (key == 5) {
                    connection.enqueue(buildBlogSettingsUrl(blogBackColor, blogSideColor, blogBackImage, blogSideImage, blogName));
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 46:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, styleCodes)) < 0) {
                    showSettingsMenu();
                    return 0;
                }
                // Codes above 1000 choose a style (code minus 1000), and codes 1..999 choose a
                // page. 1000 itself does neither.
                if (key > 1000) {
                    connection.enqueue(buildStyleUrl(styleCategory, key - 1000));
                    pendingAction = 15;
                    key = -95;
                    break;
                }
                if (key > 0 && key < 1000) {
                    connection.enqueue(buildStyleListUrl(styleCategory, key));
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
                    if ((key = handleProfileCommand(key)) == -99) {
                        resetProfile();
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
                        form = createForm(false);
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
                    resetProfile();
                    key = -99;
                }
                break;
            case 49:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, menuIds)) > 0) {
                    GameState.selectedIdx = key - 1000;
                    ScrollMenu.currentInstance = null;
                    // stallItems is emptied so the encoded request carries only the chosen
                    // item.
                    Item2.stallItems.clear();
                    Item2 item = (Item2)Item2.bagItems.get(new Integer(GameState.selectedIdx));
                    Item2.stallItems.put(new Integer(item.slotKey), item);
                    // A single item skips the count picker and is sent with price 0 and count 1.
                    if (item.amount == 1) {
                        item.price = 0;
                        item.shopCount = 1;
                        String encoded = Item2.encodeItems(Item2.stallItems);
                        String baseUrl = buildRequestUrl((byte)64, GameState.saveKey);
                        String url = new StringBuffer().append(baseUrl).append("&shopID=").append(GameState.shopId).append("&d=")
                                .append(encoded).append("&pw=").append(GameState.accountPassword).append("&t=").append(battleTime).toString();
                        connection.enqueue(url);
                        pendingAction = 15;
                        key = -90;
                        break;
                    }
                    startAmountPicker(item.amount, 50);
                    return 0;
                }
                break;
            case 50:
                if ((key = handleCursorKey(keyState, key)) > 0) {
                    Item2 item = (Item2)Item2.stallItems.get(new Integer(GameState.selectedIdx));
                    if (key > item.amount) {
                        key = item.amount;
                    }
                    item.shopCount = (byte)key;
                    String encoded = Item2.encodeItems(Item2.stallItems);
                    String baseUrl = buildRequestUrl((byte)64, GameState.saveKey);
                    String url = new StringBuffer().append(baseUrl).append("&shopID=").append(GameState.shopId).append("&d=").append(encoded)
                            .append("&pw=").append(GameState.accountPassword).append("&t=").append(battleTime).toString();
                    connection.enqueue(url);
                    pendingAction = 15;
                    key = -90;
                }
                break;
            case 51:
                // States 51 and 55 wait for any key. 51 ends with -97 (showingPreview off, return 15)
                // and 55 with -94 (showingPhoto off, return 15).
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
                                    connection.enqueue(buildPhotoUrl(text));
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
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, rankCodes)) > 0) {
                    String url = buildUserUrl(key, keyword);
                    connection.enqueue(url);
                    pendingAction = 15;
                    key = -95;
                }
                break;
            case 58:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, recentChatCodes)) > 0) {
                    showChat();
                    inputField.setString(new StringBuffer().append(".").append(recentChatNames[key - 1000]).append(".").toString());
                }
                break;
            case 60:
                key = mapKeyAction(key, ScrollMenu.currentInstance, cardMenuCodes);
                break;
            case 61:
                key = mapKeyAction(key, ScrollMenu.currentInstance, teamMenuCodes);
                break;
            case 62:
                key = mapKeyAction(key, ScrollMenu.currentInstance, inviteMenuCodes);
                break;
            case 63:
                key = mapKeyAction(key, ScrollMenu.currentInstance, socialMenuCodes);
                break;
            case 64:
                key = mapKeyAction(key, ScrollMenu.currentInstance, systemMenuCodes);
                break;
            case 65:
                key = mapKeyAction(key, ScrollMenu.currentInstance, disbandMenuCodes);
                break;
            case 66:
                key = mapKeyAction(key, ScrollMenu.currentInstance, chatMenuCodes);
                break;
            case 67:
                // 9984 and 9983 are list-wide operations 4 and 5, taking highestMailId and lowestMailId.
                // Any positive code is a message id and opens the per-message menu.
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, mailListCodes)) == 9984) {
                    requestMailOp(4, highestMailId, -1);
                    break;
                }
                if (key == 9983) {
                    requestMailOp(5, lowestMailId, -1);
                    break;
                }
                if (key > 0) {
                    selectedMailId = key;
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, messageMenuLabels, null, -1, -1, -1, -1, null, 0, 0);
                    state = 68;
                    return 0;
                }
                selectedMailId = -1;
                break;
            case 68:
                {
                    key = mapKeyAction(key, ScrollMenu.currentInstance, messageMenuCodes);
                    switch (key) {
                        case 9985:
                            requestMailOp(2, selectedMailId, -1);
                            break;
                        case 9986:
                            requestMailOp(3, highestMailId, lowestMailId);
                            break;
                        case 9987:
                            {
                                // Field 6 of the stored attachment equal to 1 marks a protected
                                // mail, which cannot be deleted; the dialog stays open.
                                if (((Integer)GameState.unpackMessage(6, (byte[])attachments.get(new Integer(selectedMailId))))
                                        .intValue() == 1) {
                                    showHint("不能删除受保护邮件");
                                    return 0;
                                }
                                requestMailOp(1, selectedMailId, -1);
                                break;
                            }
                        case 9988:
                            {
                                showMail();
                                // Field 2 of the attachment fills the reply address.
                                String address = (String)GameState.unpackMessage(2, (byte[])attachments.get(new Integer(selectedMailId)));
                                addressField.setString(address);
                                break;
                            }
                        default:
                            break;
                    }
                    // Every handled choice closes the dialog and forgets the current message id.
                    if (key != 0) {
                        key = -99;
                        selectedMailId = -1;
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
                            String url = new StringBuffer().append(buildRequestUrl((byte)29, GameState.saveKey)).append("&op=0").append("&s=")
                                    .append(GameState.currentTile).toString();
                            connection.enqueue(url);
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
                    if (((Integer)readFlags.elementAt(currentRow)).intValue() == 0) {
                        itemCount--;
                        readFlags.setElementAt(new Integer(1), currentRow);
                    }
                    key = -95;
                    break;
                }
                if (key == 1) {
                    if (((Integer)readFlags.elementAt(currentRow)).intValue() == 0) {
                        itemCount--;
                        readFlags.setElementAt(new Integer(1), currentRow);
                    }
                    showChat();
                    inputField.setString(new StringBuffer().append(".").append((String)senderNames.elementAt(currentRow)).append(".").toString());
                    key = -95;
                    break;
                }
                if (key == 2) {
                    if (((Integer)readFlags.elementAt(currentRow)).intValue() == 0) {
                        itemCount--;
                    }
                    // All three vectors are trimmed at the same index so they stay parallel.
                    readFlags.removeElementAt(currentRow);
                    senderIds.removeElementAt(currentRow);
                    senderNames.removeElementAt(currentRow);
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
                            showMessageActions();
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
                        updateSoftKeys();
                        return 0;
                    case 1:
                        connection.enqueue(buildHouseListUrl(1));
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
                            updateSoftKeys();
                            return 15;
                        }
                        MapView.menuVisible = true;
                        ScrollMenu.currentInstance = null;
                        state = 0;
                        updateSoftKeys();
                        return 0;
                    default:
                        break;
                }
                break;
            case 74:
                key = mapKeyAction(key, ScrollMenu.currentInstance, statusMenuCodes);
                break;
            case 75:
                key = mapKeyAction(key, ScrollMenu.currentInstance, friendMenuCodes);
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
                            String url = new StringBuffer().append(buildRequestUrl((byte)70, GameState.saveKey)).append("&t=").append(battleTime)
                                    .append("&lf=").append(computeFlags()).toString();
                            connection.enqueue(url);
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
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, leaveMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
                    state = 80;
                    showingPreview = false;
                    showingPhoto = false;
                    key = 0;
                }
                break;
            case 78:
                // Here -99 is not a plain close: it sends request type 69 and sets dataReady.
                // Codes from 1000 up are entry ids, carried to buyMenuLabels in chosenEntryId.
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, houseCodes)) == -99) {
                    String url = new StringBuffer().append(buildRequestUrl((byte)69, GameState.saveKey)).append("&t=").append(battleTime)
                            .append("&lf=").append(computeFlags()).toString();
                    connection.enqueue(url);
                    dataReady = true;
                    pendingAction = 15;
                    key = -95;
                    break;
                }
                if (key > 0 && key < 1000) {
                    connection.enqueue(buildHouseListUrl(key));
                    pendingAction = 15;
                    key = -95;
                }
                if (key >= 1000) {
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, buyMenuLabels, null, -1, -1, -1, -1, null, 1, 0);
                    ScrollMenu.currentInstance.chosenEntryId = key;
                    state = 79;
                    showingPreview = false;
                    showingPhoto = false;
                    key = 0;
                }
                break;
            case 79:
                switch (key = ScrollMenu.currentInstance.handleKey(key, keyState)) {
                    case -1:
                        key = 0;
                        break;
                    case 0:
                        connection.enqueue(buildHouseListUrl(defaultId));
                        previewPending = false;
                        showingPreview = false;
                        showingPhoto = false;
                        pendingAction = 15;
                        key = -95;
                        break;
                    case 1:
                        {
                            String url = new StringBuffer().append(buildRequestUrl((byte)72, GameState.saveKey)).append("&hid=").append(ScrollMenu.currentInstance.chosenEntryId)
                                    .append("&t=").append(battleTime).append("&lf=").append(computeFlags()).toString();
                            // The id is also saved in savedEntryId and previewPending is set. The
                            // next key in map menu mode 1 then reopens this menu for the same id.
                            previewPending = true;
                            ScrollMenu.savedEntryId = ScrollMenu.currentInstance.chosenEntryId;
                            connection.enqueue(url);
                            pendingAction = 15;
                            key = -95;
                            break;
                        }
                    case 2:
                        {
                            String url = new StringBuffer().append(buildRequestUrl((byte)73, GameState.saveKey)).append("&hid=").append(ScrollMenu.currentInstance.chosenEntryId)
                                    .append("&t=").append(battleTime).append("&lf=").append(computeFlags()).toString();
                            connection.enqueue(url);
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
                            String url = new StringBuffer().append(buildRequestUrl((byte)70, GameState.saveKey)).append("&t=").append(battleTime)
                                    .append("&lf=").append(computeFlags()).toString();
                            connection.enqueue(url);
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
                // Codes from 10 up are game types offset by 10; for example, 13 selects game type 3.
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, chessMenuCodes)) >= 10) {
                    GameState.arenaGameType = (byte)(key - 10);
                    sendMapAction(ScriptEvent.exportPending(true), Unit.player.serial, GameState.arenaGameType);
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
                        sendMessageRequest(GameState.arenaOwnerId, Unit.player.serial);
                        // arenaOwnerId and arenaGameType are reset to -1 once the request is queued.
                        GameState.arenaOwnerId = -1;
                        GameState.arenaGameType = -1;
                        pendingAction = 15;
                        key = -95;
                        break;
                    default:
                        break;
                }
                break;
            case 83:
                if ((key = mapKeyAction(key, ScrollMenu.currentInstance, boothMenuCodes)) == 9977) {
                    GameState.arenaQueryId = Unit.player.serial;
                }
                break;
            case 86:
                if (key == 65539) {
                    GameState.blogForumMode = 1;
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
                    GameState.blogForumMode = 1;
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
                    // Row n selects emote n - 1. Any result giving 7 or more means no emote (-1).
                    Unit.player.emote = (byte)(result - 1);
                    if (Unit.player.emote >= 7) {
                        Unit.player.emote = -1;
                    }
                    ScriptEvent event = new ScriptEvent((byte)19, GameState.saveKey, Unit.player.emote);
                    ScriptEvent.pendingEvents.addElement(event);
                    key = -95;
                    break;
                }
            case 89:
                key = mapKeyAction(key, ScrollMenu.currentInstance, dialogCodes);
                break;
            case 90:
                key = mapKeyAction(key, ScrollMenu.currentInstance, forumMenuCodes);
                break;
            case 91:
                // The search runs in two steps: the form puts min, max and sex into searchValues,
                // then the region list picks the location. Region 0 sends an empty location, and
                // region n uses regionNames[n - 1].
                if (list != null && key == 65536) {
                    provinceCode = (byte)list.getSelectedIndex();
                    list = null;
                    requestUrl = new StringBuffer().append(buildStypeUrl(7)).append("&min=").append(searchValues[0]).append("&max=")
                            .append(searchValues[1]).append("&sex=").append(searchValues[2]).append("&location=")
                            .append(GameState.toHex(GameState.toUtfBytes(provinceCode == 0 ? "" : regionNames[provinceCode - 1]))).toString();
                    connection.enqueue(requestUrl);
                    MainMidlet.display.setCurrent(this);
                    list = null;
                    searchValues = null;
                    key = -95;
                    actionType = 7;
                    pendingAction = 15;
                    break;
                }
                if (form != null && key == 65536) {
                    // A null from readFormValues keeps the form open.
                    searchValues = readFormValues(form);
                    if (searchValues == null) {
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
                    if (ScrollMenu.currentInstance.handleKey(key, keyState) == 0) {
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
        // the selection arrays, selectedIdx, activeSceneId and pendingTeamAction. The negative codes below
        // then pick the return value. Any other code continues to the key switch.
        if (key != 0) {
            state = 0;
            if (ScrollMenu.currentInstance != null) {
                ScrollMenu.currentInstance = null;
                updateSoftKeys();
            }
            nearbyNames = null;
            nearbySerials = null;
            entryNames = null;
            menuIds = null;
            GameState.selectedIdx = -1;
            GameState.activeSceneId = GameState.pendingTeamAction = -1;
            if (key == -90) {
                pickingAmount = false;
                updateSoftKeys();
                return 0;
            }
            if (key == -94) {
                showingPhoto = false;
                updateSoftKeys();
                return 15;
            }
            if (key == -95) {
                return 0;
            }
            // State 51 is set after the reset above, so it survives and the next call waits in
            // case 51 for a key.
            if (key == -96) {
                state = 51;
                showingPreview = true;
                return 0;
            }
            if (key == -97) {
                showingPreview = false;
                updateSoftKeys();
                return 15;
            }
            if (key == -98) {
                return 15;
            }
        }
        switch (key) {
            // Back: if a session is running, inGame is cleared and any pending events are flushed
            // with one battle request before returning 12. Otherwise 5 is returned.
            case 65537:
                if (GameState.inGame) {
                    GameState.inGame = false;
                    if (!ScriptEvent.pendingEvents.isEmpty()) {
                        connection.enqueue(buildBattleUrl(GameState.saveKey, battleTime));
                    }
                    return 12;
                }
                return 5;
            case 65538:
                // For the menu key, flag 128 opens the arena menu and autoMode opens the dialog menu.
                // Otherwise flag 64 chooses between the main menu and the shop menu.
                if ((Unit.player.flags & 128) != 0) {
                    String[] menuItems = {labels[6], "擂台信息", "退擂"};
                    ScrollMenu.currentInstance = new ScrollMenu(menuItems, null, null);
                    state = 83;
                } else if (GameState.autoMode) {
                    ScrollMenu.currentInstance = new ScrollMenu(dialogLabels, null, null);
                    state = 89;
                } else if ((Unit.player.flags & 64) == 0) {
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, mainMenuLabels, null, -1, -1, -1, -1, null, 1, 0, 2, 0, 1, 0, 0);
                    state = 1;
                } else {
                    ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, shopMenuLabels, null, -1, -1, -1, -1, null, 1, 0, 2, 0, 1, 1, 0);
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
                        addDirectionPacket(keyState, key, ScriptEvent.pendingEvents);
                        pendingAction = handleCommand(key);
                        if (pendingAction != 0) {
                            return 0;
                        }
                    }
                    if (ScriptEvent.eventIndex >= 0 && ScriptEvent.eventList != null) {
                        pendingAction = handleFlags();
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
                        requestUrl = buildBattleUrl(GameState.saveKey, battleTime);
                        connection.enqueue(requestUrl);
                    }
                    // Request type 93 is sent at most every 120 s, and only while the worker is
                    // idle.
                    if (!connection.hasWork() && System.currentTimeMillis() > lastLoadTime) {
                        requestUrl = buildRequestUrl((byte)93, GameState.saveKey);
                        connection.enqueue(requestUrl);
                        lastLoadTime = System.currentTimeMillis() + 120000L;
                    }
                    if (GameState.autoMode && !connection.hasWork() && System.currentTimeMillis() > GameState.nextAutoTime) {
                        GameState.nextAutoTime = System.currentTimeMillis() + GameState.autoInterval;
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
                        if ((event = resolveAction(Unit.player, Unit.player.gridX, Unit.player.gridY)) != null) {
                            ScriptEvent.queueActorEvents(event);
                            ScriptEvent.pendingEvents.addElement(event);
                            pendingAction = 14;
                        }
                        if (pendingAction != 0) {
                            return 0;
                        }
                        if (checkRandomHit()) {
                            GameState.battleId = -1;
                            pendingAction = 20;
                            return 0;
                        }
                    }
                    return 0;
                }
        }
    }

    private static boolean altMenuPending;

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
            ++this.skippedRolls;
            return false;
        }
        
        int tileKind = MapView.mapData[Unit.player.gridY][Unit.player.gridX] & 0x7f;
        byte hitChance = this.board.extraData[tileKind];
        boolean hit = false;
        
        for (int i = 0; i <= this.skippedRolls; ++i) {
            hit = hitChance > GameState.randomBelow(100);
            if (hit) {
                break;
            }
        }
        
        this.skippedRolls = 0;
        return !MapView.noRandomBattles && hit;
    }

    /**
     * 处理数据包
     */
    private int handlePacket() throws Exception {
        int result = 0;
        
        ByteArrayInputStream byteStream = new ByteArrayInputStream(this.packetBytes);
        DataInputStream inputStream = new DataInputStream(byteStream);
        
        int packetType = inputStream.read();
        
        switch (packetType) {
            case 9:
                this.readPlayerList(inputStream);
                break;
            case 12:
                this.readEvents(inputStream);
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
                    byte[] baseTileData = null;
                    byte[] extraTileData = null;
                    
                    int tileDataLength = inputStream.readShort();
                    if (tileDataLength > 0) {
                        baseTileData = new byte[tileDataLength];
                        inputStream.read(baseTileData, 0, tileDataLength);
                    }
                    
                    tileDataLength = inputStream.readShort();
                    if (tileDataLength > 0) {
                        extraTileData = new byte[tileDataLength];
                        inputStream.read(extraTileData, 0, tileDataLength);
                    }
                    
                    this.readMessages(inputStream);
                    
                    if (packetType == 69) {
                        inputStream.readByte();
                        this.readProfile(inputStream, false);
                        dataReady = false;
                    }
                    
                    inputStream.close();
                    inputStream = null;
                    byteStream.close();
                    byteStream = null;
                    this.packetBytes = null;
                    
                    this.applyTileSets(baseTileData, extraTileData);
                    MapView.selected = Unit.player;
                    break;
                }
                
            case 16:
                this.readSceneData(inputStream);
                int cacheKey = 14680064 | (MapView.mapId << 8) | GameState.activeSceneId;
                if (GameState.activeSceneId >= 0) {
                    GameState.saveCacheRecord(cacheKey, this.packetBytes);
                }
                break;
            case 20:
                this.readCharacterInfo(inputStream);
                this.readMessages(inputStream);
                break;
            case 21:
                GameCanvas.battleTime = inputStream.readInt();
                this.readMessages(inputStream);
                break;
            case 23:
                this.readStallItems(inputStream);
                break;
            case 27:
                Unit.readPlayerStats(inputStream);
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
                Unit.status = inputStream.readByte();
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
                if (GameState.outcome != -1) {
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
                ScrollMenu.currentInstance = readStatsPanel(inputStream);
                break;
            case 59:
                this.resetState();
            case 39:
            case 51:
            case 53:
            case 54:
            case 55:
            case 65:
                this.appendChat(inputStream.readUTF());
                break;

            case 40:
                this.readProfile(inputStream, true);
                dataReady = false;
                break;
            case 41:
                this.readStoredList(inputStream);
                break;
            case 42:
            case 43:
                this.readMaterialList(inputStream, packetType);
                break;
            case 45:
                this.readRankList(inputStream);
                break;
            case 46:
                int itemCount = inputStream.readByte();
                if (itemCount > 0) {
                    GameCanvas.rankLabels = new String[itemCount + 1];
                    GameCanvas.rankCodes = new int[itemCount + 1];
                    GameCanvas.rankLabels[0] = GameCanvas.labels[6];
                    GameCanvas.rankCodes[0] = -99;
                    
                    for (int i = 1; i < itemCount + 1; i++) {
                        GameCanvas.rankCodes[i] = inputStream.readByte();
                        GameCanvas.rankLabels[i] = inputStream.readUTF();
                    }
                    
                    if (altMenuPending) {
                        altMenuPending = false;
                        this.showKeywordSearchMenu();
                    } else {
                        this.showRankMenu();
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
                this.readStyleList(inputStream);
                break;
            case 63:
                GameCanvas.notifyText = inputStream.readUTF();
                int dataLen = inputStream.readShort();
                if (dataLen > 0) {
                    byte[] previewData = new byte[dataLen];
                    inputStream.read(previewData, 0, dataLen);
                    this.board.speechIcon = Image.createImage(previewData, 0, previewData.length);
                    this.state = 51;
                    this.setCommands(okCommand, cancelCommand);
                    GameCanvas.showingPreview = true;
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
                    this.showingPhoto = true;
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
                this.showSystemMessage("网络不稳定" + packetType);
                if (ContentFetcher.errorCount >= 5) {
                    result = 12;
                }
        }
        
        GameState.closeInputStream(inputStream);
        GameState.closeInputStream(byteStream);
        this.packetBytes = null;
        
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
            GameCanvas.gameDescriptions = new String[gameCount + 2];

            GameCanvas.gameNames[0] = GameCanvas.labels[6]; // 返回
            GameCanvas.gameDescriptions[0] = "游戏信息";

            GameCanvas.gameNames[1] = "闪避球";
            GameCanvas.gameDescriptions[1] = describeRole(Unit.player);

            for (int idx = 0; idx < gameCount; ++idx) {
                GameCanvas.gameNames[idx + 2] = input.readUTF();
                GameCanvas.gameDescriptions[idx + 2] = input.readUTF();
            }

            ScrollMenu.currentInstance = new ScrollMenu(GameCanvas.gameNames, null, GameCanvas.gameDescriptions);
            this.state = 92; // 显示游戏列表
            this.setCommands(cancelCommand, okCommand);
            
        } catch (IOException ex) {
        }

        return resultState;
    }

    private void readStatusUpdate(DataInputStream input) {
        try {
            byte status = input.readByte();
            int argument = input.readInt();
            String message = input.readUTF();
            
            this.showHint(message);
            GameState.statusCode = status;            
            switch (status) {
                case 0:
                case 1:
                case 4:
                    GameState.errorText = input.readUTF();
                    break;
                case 3:
                    GameState.arenaQueryId = argument;
                    break;
                case 5:
                    GameState.selectedIdx = argument;
                    break;
            }
        } catch (IOException ex) {
        }
    }

    final int receivePacket() {
        this.packetBytes = this.connection.takeResult();
        if (this.packetBytes == null) {
            return 0;
        } else if (this.packetBytes.length <= 0) {
            this.showSystemMessage("网络不稳定");
            return 0;
        }
        if (this.packetBytes[0] == 19) {
            int errorCode = this.packetBytes[0];
            this.showError(GameCanvas.labels[9] + errorCode, null);
            this.packetBytes = null;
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
        GameCanvas.playerIds = new int[playerCount + 1];
        GameCanvas.playerNames = new String[playerCount + 1];
        GameCanvas.menuLabels = new String[playerCount + 1];
        GameCanvas.buffer = new byte[playerCount + 1];

        if (playerCount >= 1) {
            GameCanvas.playerNames[0] = "";
            GameCanvas.menuLabels[0] = GameCanvas.labels[6];
            GameCanvas.playerIds[0] = -999;
            GameCanvas.buffer[0] = -99;

            for (int i = 0; i < playerCount; ++i) {
                GameCanvas.playerIds[i + 1] = input.readInt();
                GameCanvas.playerNames[i + 1] = input.readUTF();
                GameCanvas.menuLabels[i + 1] = GameCanvas.playerNames[i + 1] + " " + input.readUTF();
                GameCanvas.buffer[i + 1] = input.readByte();
            }
        } else {
            GameCanvas.menuLabels = new String[] { "没有人" };
            GameCanvas.playerIds = new int[] { -999 };
        }

        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, GameCanvas.menuLabels, null, -1, -1, -1, -1, null, 1, 0);
        this.state = 18;
        this.setCommands(okCommand, cancelCommand);
    }

    final void readMaterialList(DataInputStream input, int messageType) throws Exception {
        int materialCount = input.readByte();

        if (materialCount <= 0) {
            GameCanvas.craftLabels = new String[] { "不能合成物品" };
            GameCanvas.craftCodes = new int[] { -99 };
            ScrollMenu.currentInstance = new ScrollMenu(-1, GameState.lineHeight, -1, 
                GameState.screenHeight - (GameState.lineHeight << 1), 
                GameCanvas.craftLabels, null, -1, -1, -1, -1, null, 1, 0);
            ScrollMenu.currentInstance.selectItem(0);
            this.state = 22;
            this.setCommands(okCommand, cancelCommand);
            return;
        }

        String[] requirementTexts = null;
        GameCanvas.craftLabels = new String[materialCount + 1];
        GameCanvas.craftCodes = new int[materialCount + 1];
        if (messageType == 43) {
            requirementTexts = new String[materialCount + 1];
            GameCanvas.craftMaxAmounts = new int[materialCount + 1];
            requirementTexts[0] = "合成物品";
        }

        GameCanvas.craftLabels[0] = GameCanvas.labels[6]; // 返回
        GameCanvas.craftCodes[0] = -99;

        for (int i = 0; i < materialCount; ++i) {
            GameCanvas.craftLabels[i + 1] = input.readUTF();
            if (messageType == 43) {
                requirementTexts[i + 1] = input.readUTF();
            }
            GameCanvas.craftCodes[i + 1] = input.readByte();
            if (messageType == 43) {
                GameCanvas.craftMaxAmounts[i + 1] = input.readByte();
            }
        }

        ScrollMenu.currentInstance = new ScrollMenu(-1, GameState.lineHeight, 
            -1, GameState.screenHeight - (GameState.lineHeight << 1), 
            GameCanvas.craftLabels, null, -1, -1, -1, -1, requirementTexts, 1, 0);
        ScrollMenu.currentInstance.selectItem(0);

        if (messageType == 42) {
            this.state = 23;
        }
        if (messageType == 43) {
            this.state = 24;
        }

        this.setCommands(okCommand, cancelCommand);
    }

    final void readStoredList(DataInputStream input) throws Exception {
        int itemCount = input.readByte();

        if (itemCount <= 0) {
            GameCanvas.storedNames = new String[] { "你没有寄存物品" };
            GameCanvas.storedCodes = new int[] { -99 };
            ScrollMenu.currentInstance = new ScrollMenu(-1, GameState.lineHeight, -1, 
                GameState.screenHeight - (GameState.lineHeight << 1), 
                GameCanvas.storedNames, null, -1, -1, -1, -1, null, 1, 0);
            ScrollMenu.currentInstance.selectItem(0);
            this.state = 32;
            this.setCommands(okCommand, cancelCommand);
            return;
        }

        GameCanvas.storedNames = new String[itemCount + 1];
        GameCanvas.storedCodes = new int[itemCount + 1];
        this.storedSlots = new byte[itemCount + 1];
        this.storedAmounts = new int[itemCount + 1];
        GameCanvas.storedNames[0] = GameCanvas.labels[6]; // 返回
        GameCanvas.storedCodes[0] = -99;
        this.storedAmounts[0] = -999999;

        for (int i = 0; i < itemCount; ++i) {
            GameCanvas.storedNames[i + 1] = input.readUTF();
            this.storedAmounts[i + 1] = input.readByte();
            this.storedSlots[i + 1] = input.readByte();
            GameCanvas.storedCodes[i + 1] = i + 1;
        }

        ScrollMenu.currentInstance = new ScrollMenu(6, 6, GameState.screenWidth - 12, 
            GameState.halfScreenHeight, GameCanvas.storedNames, this.storedAmounts, 
            -1, -1, -1, -1, null, 1, 0);
        ScrollMenu.currentInstance.selectItem(0);
        this.state = 32;
        this.setCommands(okCommand, cancelCommand);
    }

    final void readRankList(DataInputStream input) throws Exception {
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

        int prevId = input.readInt();
        int nextId = input.readInt();
        int offset = 0;

        if (prevId > 0 && nextId > 0) {
            this.lines = new String[itemCount + 2];
            this.extraIds = new int[itemCount + 2];
            this.lines[0] = "上一页";
            this.lines[itemCount + 1] = "下一页";
            this.extraIds[0] = prevId;
            this.extraIds[itemCount + 1] = nextId;
            offset = 1;
        } else if (prevId <= 0 && nextId <= 0) {
            this.lines = new String[itemCount];
            this.extraIds = new int[itemCount];
        } else {
            this.lines = new String[itemCount + 1];
            this.extraIds = new int[itemCount + 1];
            if (prevId > 0) {
                this.lines[0] = "上一页";
                this.extraIds[0] = prevId;
                offset = 1;
            } else {
                this.lines[itemCount] = "下一页";
                this.extraIds[itemCount] = nextId;
            }
        }

        final byte stop = (byte)(itemCount + offset);
        for (int j = offset; j < stop; ++j) {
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

    final void readStallItems(DataInputStream input) throws Exception {
        byte entryCount = input.readByte();
        Item2.stallItems.clear();

        for (int i = 0; i < entryCount; ++i) {
            Item2 entry = Item2.readItem(input);
            entry.listId = input.readInt();
            Item2.stallItems.put(new Integer(entry.slotKey), entry);
        }

        this.showBag(Item2.stallItems, 14, 0);
    }

    public final void readSceneData(DataInputStream input) throws Exception {
        short scriptCount = input.readShort();
        byte[] eventBuffer = new byte[12];
        ScriptEvent.eventList = new ScriptEvent[scriptCount];
        ScriptEvent.sceneMapId = MapView.mapId;

        for (int i = 0; i < scriptCount; ++i) {
            GameState.readFully(input, eventBuffer, 0, 12);
            ScriptEvent.eventList[i] = new ScriptEvent(eventBuffer);
        }

        ScriptEvent.loadTexts(input);
        ScriptEvent.eventIndex = 0;
        ScriptEvent.slotsUsed = (byte) Item2.bagItems.size();
        ScriptEvent.moneyLeft = Unit.money;

        this.setCommands(okCommand, null);
        ScrollMenu.currentInstance = null;
        ScrollMenu.lastChosenIndex = -1;
        this.state = 8;
    }

    int subState = 0;
    int[] optionValues;
    public static Vector recentNames = new Vector();
    int[] optionIds = null;
    String statusText;

    /**
     * Returns -1 for non-positive ids and for the refusals in case 11 and case 33. Other refusals
     * only post a chat message and still return 0.
     */
    final int handleTeamAction(int action, int unitId) {
        if (action <= 0 || unitId <= 0) return -1;
        switch (action) {
            case 7:
            case 32: {
                Unit target;
                if ((target = Unit.findById(unitId)) == null) {
                    showSystemMessage("对方不见了");
                } else if (Unit.player.hasParent()) {
                    if (action == 32)
                        showSystemMessage("不是队长不能邀请");
                    else
                        showSystemMessage("你已在队伍中");
                } else if (target.parent != null && target.parent != target) {
                    if (Unit.player.isOrphan()) {
                        ScriptEvent event = new ScriptEvent((byte) 7, Unit.player.serial, target.parent.serial);
                        showHint(new StringBuffer().append("正在加入[").append(target.name).append("]的队伍...").toString());
                        ScriptEvent.pendingEvents.addElement(event);
                    } else
                        showSystemMessage("对方已经在队伍");
                } else if (action == 32) {
                    if (target.isRoot())
                        showSystemMessage("对方已经在队伍");
                    else {
                        showHint(new StringBuffer().append("正在邀请[").append(target.name).append("]加入...").toString());
                        ScriptEvent event = new ScriptEvent((byte) 32, Unit.player.serial, target.serial);
                        ScriptEvent.pendingEvents.addElement(event);
                    }
                } else if (Unit.player.isRoot())
                    showSystemMessage("队长不能加入其他队伍");
                else {
                    ScriptEvent event = new ScriptEvent((byte) 7, Unit.player.serial, unitId);
                    showHint(new StringBuffer().append("正在加入[").append(target.name).append("]的队伍...").toString());
                    ScriptEvent.pendingEvents.addElement(event);
                }
            }
            break;
            case 11: {
                if (Unit.player.hasParent()) {
                    showSystemMessage("队伍中只有队长才能进行游戏竞技");
                    return -1;
                }
                Unit target;
                if ((target = Unit.findById(unitId)) == null) {
                    showSystemMessage("对方不见了");
                    return -1;
                }
                if (Unit.player.parent != null && target.parent == Unit.player.parent) {
                    showSystemMessage("不能跟队友竞技");
                    return -1;
                }
                ScriptEvent event = new ScriptEvent((byte) 11, Unit.player.serial, (short) -1, (short) 0, unitId);
                ScriptEvent.pendingEvents.addElement(event);
                nextRefreshTime = 0L;
                showHint(new StringBuffer().append("正在发出竞技通知:").append(GameState.currentName).toString());
                break;
            }
            case 33:
                // A leader ends the team with one event, subtype 1. A member instead sends type 8
                // to leave their leader.
                if (Unit.player.isRoot()) {
                    ScriptEvent event;
                    (event = new ScriptEvent((byte) 33, Unit.player.serial, unitId)).subType = 1;
                    ScriptEvent.queueActorEvents(event);
                    ScriptEvent.pendingEvents.addElement(event);
                    showHint(new StringBuffer().append("你和[").append(GameState.currentName).append("]终止组队").toString());
                } else {
                    if (Unit.player.parent == null) {
                        showSystemMessage("你不在队伍当中");
                        return -1;
                    }
                    ScriptEvent event = new ScriptEvent((byte) 8, Unit.player.serial, Unit.player.parent.serial);
                    ScriptEvent.pendingEvents.addElement(event);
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
    private int handleCommandAction(int action, int unitId) {
        switch (action) {
            case 53: {
                Unit unit;
                if ((unit = Unit.findById(unitId)) != null && ((unit.flags & 0x40) != 0)) {
                    GameState.selectedIdx = unit.serial;
                    requestShopInfo(GameState.selectedIdx);
                    pendingAction = 15;
                    return -95;
                }
                showSystemMessage("对方没有开商店");
                break;
            }
            case 60: {
                Unit unit;
                String name;
                if ((unit = Unit.findById(unitId)) != null && (name = unit.name) != null && !"".equals(name))
                    connection.enqueue(buildPhotoUrl(name));
            }
            break;
            case 90: {
                Unit unit;
                if ((unit = Unit.findById(unitId)) != null) {
                    ScriptEvent event = new ScriptEvent((byte) 15, GameState.saveKey, (short) 10, (short) 1, unit.serial);
                    ScriptEvent.pendingEvents.addElement(event);
                    nextRefreshTime = 0L;
                    pendingAction = 15;
                    return -95;
                }
                showSystemMessage("对方不在了");
                break;
            }
            case 80: {
                Unit unit;
                if ((unit = Unit.findById(unitId)) != null) {
                    GameState.shopId = unit.serial;
                    showBag(Item2.bagItems, 49, 0);
                    return 0;
                }
                showSystemMessage("对方不在了");
                break;
            }
            // Stores the arena query id, then takes the default path and returns the code.
            case 9977:
                GameState.arenaQueryId = unitId;
                // falls through: the action code itself is returned
            default:
                return action;
            case 10802: {
                Unit unit;
                if ((unit = Unit.findById(unitId)) != null) {
                    connection.enqueue(buildSearchUrl(unit.name, 1));
                    pendingAction = 15;
                }
                break;
            }
            case 10804:
                handleTeamAction(11, unitId);
                break;
            case 10806: {
                Unit unit;
                if ((unit = Unit.findById(unitId)) == null) {
                    showSystemMessage("对方不见了");
                    break;
                }
                showChat();
                // Prefills the chat input with ".name." to address that unit.
                inputField.setString(new StringBuffer().append(".").append(unit.name).append(".").toString());
                break;
            }
            case 10807: {
                Unit unit;
                if ((unit = Unit.findById(unitId)) != null) {
                    connection.enqueue(buildUserUrl(unit.name));
                    pendingAction = 15;
                }
                break;
            }
            case 11012:
                handleTeamAction(33, unitId);
                break;
            case 11014:
                handleTeamAction(7, unitId);
                break;
            case 11015:
                handleTeamAction(32, unitId);
                break;
        }
        return -99;
    }

    /**
     * Returns 0 when refused, 1 when applied, 2 when a request was sent, and 3 when the same item
     * was already requested last.
     */
    final int useItem(int action, Item2 item, byte slot, Hashtable hashtable) {
        ScriptEvent event = null;
        int count = 0;
        switch (action) {
            case 10787:
                count = item.amount - 10;
            case 10800:
                count += 9;
            case 10801:
                count++;
                // Refuses without sending anything when the stack holds fewer than the count to
                // take.
                if (item.amount - count < 0) {
                    return 0;
                }
                // The three cases fall through to one total: 10801 takes 1, 10800 takes 10 and
                // 10787 takes the whole stack (amount 25 gives 15 + 9 + 1 = 25). The event carries
                // the count as a negative value.
                event = new ScriptEvent((byte) 15, GameState.saveKey, (short) 5, (short) slot, -count);
                item.amount -= count;
                break;
            case 10802:
                if (!Unit.player.meetsRequirement(item)) {
                    GameState.systemMessage = new StringBuffer().append("\u4e0d\u80fd\u4f7f\u7528: ").append(item.name).toString();
                    return 0;
                }
                event = new ScriptEvent((byte) 15, GameState.saveKey, (short) 4, (short) slot, -1);
                item.amount--;
                break;
            case 10803: {
                if (!Unit.player.meetsRequirement(item)) {
                    if (!Unit.player.isInTable(hashtable)) {
                        GameState.systemMessage = "\u6761\u4ef6\u4e0d\u7b26";
                        return 0;
                    }
                }
                byte category = Item2.categoryOfId(item.itemId);
                // Only items whose category is 5 go on. The event value is 1 when self is in
                // the table and 0 otherwise.
                if (category != 5) {
                    return 0;
                }
                if (Unit.player.isInTable(hashtable)) {
                    event = new ScriptEvent((byte) 15, GameState.saveKey, (short) 6, (short) slot, 1);
                    break;
                }
                if (!Unit.player.isInTable(hashtable)) {
                    event = new ScriptEvent((byte) 15, GameState.saveKey, (short) 6, (short) slot, 0);
                    break;
                }
            }
            break;
            case 10804:
                // A second request for the same item id sends nothing.
                if (item.itemId == lastItemId) return 3;
                lastItemId = item.itemId;
                String base = buildRequestUrl((byte) 63, GameState.saveKey);
                String url = new StringBuffer().append(base).append("&it=").append(lastItemId).toString();
                connection.enqueue(url);
                return 2;
            case 11006:
                // Allowed only outside a team. Without loaded, category 7 items are refused and
                // the selection is reset to -1.
                if (Unit.player.parent == null && Unit.player.children == null) {
                    if (!loaded && Item2.categoryOfId(item.itemId) == 7) {
                        GameState.systemMessage = "只能在论坛里才能使用该道具!";
                        return 0;
                    }
                    if (!loaded) {
                        selectedIndex = -1;
                    }
                    if (!Unit.player.meetsRequirement(item)) {
                        GameState.systemMessage = new StringBuffer().append("\u4e0d\u80fd\u4f7f\u7528: ").append(item.name).toString();
                        if (loaded) {
                            resetState();
                        }
                        return 0;
                    }
                    event = new ScriptEvent((byte) 15, GameState.saveKey, (short) 4, (short) slot, selectedIndex);
                    item.amount--;
                    resetState();
                    nextRefreshTime = 0L;
                    break;
                }
                GameState.systemMessage = "组队状态,不能采集!";
                return 0;
            default:
                GameState.systemMessage = new StringBuffer().append("itemHandler unknown action: ").append(action).toString();
                return 0;
        }
        if (event != null) {
            ScriptEvent.completedEvents.addElement(event);
        }
        // An empty stack is removed from bagItems under its slot key.
        if (item.amount <= 0) {
            Item2.bagItems.remove(new Integer(slot));
        }
        if (item.itemId == 3019) {
            GameState.autoMode = true;
        }
        return 1;
    }

    private static void showHint(String text) {
        appendChat(new StringBuffer().append("[提示] ").append(text).toString());
    }

    private static void showSystemMessage(String text) {
        appendChat(new StringBuffer().append("[系统] ").append(text).toString());
    }

    private void readEvents(DataInputStream stream) throws Exception {
        // savedEvents is emptied before parsing, even if the stream later fails.
        ScriptEvent.savedEvents.removeAllElements();
        int newBattleTime = stream.readInt();
        Unit[] units = Unit.readArray(stream);
        // This byte is read only to keep the stream aligned for the event count that follows.
        stream.readByte();
        int eventCount = stream.readInt();
        byte[] record = new byte[12];
        for (int i = 0; i < eventCount; i++) {
            GameState.readFully(stream, record, 0, 12);
            ScriptEvent event;
            // Each event is a fixed 12-byte record. Type 36, and type 39 subtype 2 aimed at
            // saveKey, are dropped before any other handling.
            if ((event = new ScriptEvent(record)).type == 36 || (event.type == 39 && event.subType == 2 && event.targetId == GameState.saveKey)) {
                continue;
            }
            if (event.type == 4 && event.mode == 2) {
                // For type 4 in mode 2, targetId packs four indexes into units, high byte first:
                // 0x01020304 selects units[1], units[2], units[3] and units[4].
                byte first = (byte) (event.targetId >> 24 & 255);
                byte second = (byte) (event.targetId >> 16 & 255);
                byte third = (byte) (event.targetId >> 8 & 255);
                byte fourth = (byte) (event.targetId & 255);
                event.members = new Unit[4];
                event.members[0] = units[first];
                event.members[1] = units[second];
                event.members[2] = units[third];
                event.members[3] = units[fourth];
                // targetId is replaced by the first member's serial, so the self-filter below
                // compares against that serial, not the packed indexes.
                event.targetId = event.members[0].serial;
            }
            if (event.targetId == Unit.player.serial && (event.type == 2 || event.type == 3 || event.type == 19)) {
                continue;
            }
            if (event.targetId == GameState.saveKey && event.type == 11) {
                // A type 11 value equal to the current row is a repeat and is skipped. A new value
                // sets pendingAction to 20.
                if (GameState.battleId == event.value) {
                    continue;
                }
                GameState.battleId = event.value;
                pendingAction = 20;
                // Echoes the value into messages only when the previous script entry is also type
                // 11. The index is bounds-checked against eventList first.
                if (ScriptEvent.eventIndex > 0 && ScriptEvent.eventIndex - 1 < ScriptEvent.eventList.length && ScriptEvent.eventList[ScriptEvent.eventIndex - 1].type == 11) {
                    ScriptEvent.answerRecords.addElement(ScriptEvent.encodeRecord((byte) (ScriptEvent.eventIndex - 1), (byte) 11, event.value));
                }
            }

            if (event.targetId == Unit.player.serial && event.type == 33 && event.subType == 1) {
                continue;
            }
            if (event.type == 7) {
                // Type 7 is re-queued as type 32 with the two ids swapped, so secondaryId becomes
                // the target.
                event = new ScriptEvent((byte) 32, event.secondaryId, event.targetId);
            }
            ScriptEvent.queueActorEvents(event);
        }
        // battleTime is set only after every event has been read. If a read throws, the earlier
        // value stays.
        battleTime = newBattleTime;

    }

    private void readMessages(DataInputStream stream) throws Exception {
        if (stream.available() <= 0) {
            return;
        }
        byte count = stream.readByte();
        for (int i = 0; i < count; i++) {
            String sender = stream.readUTF();
            String text = stream.readUTF();
            ScriptEvent event;
            int eventIndex;
            // A sender of the form "%n" attaches the text to pending event n, when n is below the
            // queue size, and nothing is shown in chat.
            if (sender.startsWith("%") && (event = (eventIndex = GameState.parseIntSafe(sender.substring(1))) < ScriptEvent.pendingEvents.size() ? (ScriptEvent) ScriptEvent.pendingEvents.elementAt(eventIndex) : null) != null) {
                event.pendingMessage = text;
                continue;
            }
            Unit unit;
            // Text from a known unit that starts with "#" becomes that unit's shop description.
            // The chat line is rewritten as a shop-opening notice.
            if (text.startsWith("#") && (unit = Unit.findByName(sender)) != null) {
                unit.description = text.substring(1).trim();
                text = new StringBuffer().append("商店开张 ").append(unit.description).toString();
            }
            String peerName;
            // The name after the three-character private prefix goes to the recent list unless it
            // equals the player's own title.
            if (sender.startsWith(".密.") && !(peerName = sender.substring(3, sender.length())).equals(GameState.roleName)) {
                addRecent(peerName);
            }
            String line;
            appendChat(line = new StringBuffer().append(sender).append(": ").append(text).toString());
            int channel;
            // Setting flag 0x10000 on self turns off the popup. Only channels 1 and 5 pop up. For
            // channel 1, the sender "系统" is skipped and the first three characters of the sender
            // are removed.
            if ((Unit.player.flags & 0x10000) == 0 && ((channel = GameState.classifyChannel(line)) == 1 || channel == 5)) {
                if (channel == 1) {
                    if (sender.equals("系统")) {
                        continue;
                    }
                    sender = sender.trim().substring(3);
                }
                ScriptEvent.showTitledMessage(sender, text);
            }
        }
    }

    /**
     * Keeps at most five names, newest first. A name already in the list moves to the front
     * instead of being added twice. Null is ignored.
     */
    public final void addRecent(String name) {
        if (name == null) {
            return;
        }
        if (recentNames.size() > 0) {
            Enumeration enumeration = recentNames.elements();
            while (enumeration.hasMoreElements()) {
                String entry = (String) enumeration.nextElement();
                if (name.equals(entry)) {
                    // Changing the Vector while enumerating is harmless here because the method
                    // returns right after.
                    recentNames.removeElement(entry);
                    recentNames.insertElementAt(name, 0);
                    return;
                }
            }
        }
        // At five entries, the oldest one at index 4 is dropped before the insert.
        if (recentNames.size() >= 5) {
            recentNames.removeElementAt(4);
        }
        recentNames.insertElementAt(name, 0);
    }

    /**
     * Returns null rather than an empty array when there are no names.
     */
    public final String[] getRecentNames() {
        int size;
        if ((size = recentNames.size()) <= 0) {
            return null;
        }
        String[] names = new String[size];
        Enumeration enumeration = recentNames.elements();
        int i = 0;
        while (enumeration.hasMoreElements()) {
            names[i] = (String) enumeration.nextElement();
            i++;
        }
        return names;
    }

    public final String getLastRecentName() {
        if (recentNames.size() <= 0) {
            return null;
        }
        return (String) recentNames.firstElement();
    }

    /**
     * Lists center's team members first, at any distance. Then it adds other units inside the square
     * of half-width range around center. nearbySerials runs parallel to nearbyNames.
     */
    final int showPlayerMenu(Unit center, int range, String[] header) {
        int minX = center.gridX - range;
        int minY = center.gridY - range;
        int maxX = center.gridX + range;
        int maxY = center.gridY + range;
        Vector vector = new Vector();
        if (center.parent != null && center.parent.children != null) {
            Unit other;
            Enumeration enumeration = center.parent.children.elements();
            while (enumeration.hasMoreElements()) {
                if ((other = (Unit) enumeration.nextElement()) == center || vector.contains(other)) continue;
                vector.addElement(other);
            }
        }
        Unit other;
        Enumeration enumeration = Unit.bySerial.elements();
        while (enumeration.hasMoreElements()) {
            // Serials below 1000 are left out of the nearby list.
            if ((other = (Unit) enumeration.nextElement()) == center || other.serial < 1000 || other.gridX < minX || other.gridX > maxX || other.gridY < minY || other.gridY > maxY || vector.contains(other)) continue;
            vector.addElement(other);
        }
        int size;
        if ((size = vector.size()) >= 1) {
            Unit[] units = new Unit[size];
            vector.copyInto(units);
            nearbyNames = new String[size + 1];
            nearbySerials = new int[size + 1];
            // Entry 0 is always the back label with code -999, so unit entries are shifted by one.
            nearbyNames[0] = labels[6];
            nearbySerials[0] = -999;
            for (int i = 0; i < size; i++) {
                nearbyNames[i + 1] = new StringBuffer().append(units[i].name).append(" (").append(units[i].armor).append(")").toString();
                nearbySerials[i + 1] = units[i].serial;
                if ((units[i].flags & 0x40) != 0) {
                    // Each prefix goes in front of the previous ones, so the last tag added is
                    // shown first.
                    nearbyNames[i + 1] = new StringBuffer().append("[店] ").append(nearbyNames[i + 1]).toString();
                }
                if ((units[i].flags & 0x80) != 0) {
                    nearbyNames[i + 1] = new StringBuffer().append("[擂]").append(nearbyNames[i + 1]).toString();
                }
                if (!units[i].isOrphan() && units[i].parent != center.parent) {
                    nearbyNames[i + 1] = new StringBuffer().append("[队] ").append(nearbyNames[i + 1]).toString();
                }
                if (center.parent != null) {
                    if (units[i] == center.parent) {
                        nearbyNames[i + 1] = new StringBuffer().append("[队长] ").append(nearbyNames[i + 1]).toString();
                    } else if (center.parent == units[i].parent) {
                        nearbyNames[i + 1] = new StringBuffer().append("[队友] ").append(nearbyNames[i + 1]).toString();
                    }
                }
            }
        } else {
            // With nobody to list, the menu holds one entry, still coded -999.
            nearbyNames = new String[]{"没有人"};
            nearbySerials = new int[]{-999};
        }
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, nearbyNames, null, -1, -1, -1, -1, header, 1, 0);
        state = 3;
        setCommands(okCommand, cancelCommand);
        return 0;
    }

    final void addDirectionPacket(int heldKey, int key, Vector vector) {
        // Keys are ignored while events are pending, a menu is open, pickingAmount is set, self has flag
        // 0x40, 0x80 or 4, or the game has started.
        if (!ScriptEvent.hasNoPendingEvents(Unit.player) || ScrollMenu.currentInstance != null || pickingAmount) {
            return;
        }
        if ((Unit.player.flags & 0x40) != 0 || (Unit.player.flags & 0x80) != 0 || (Unit.player.flags & 4) != 0 || GameState.started) {
            return;
        }
        if (Unit.player.kind == 1 && !allowAllMenus) {
            return;
        }
        byte direction;
        // keypad keys 2, 4, 6 and 8 map to the movement directions
        switch (heldKey) {
            case KEY_NUM6:
                direction = 1;
                break;
            case KEY_NUM8:
                direction = 2;
                break;
            case KEY_NUM4:
                direction = 3;
                break;
            case KEY_NUM2:
                direction = 0;
                break;
            default:
                return;
        }

        // Type 2 is a step, used only when self already faces that way, can move and is not a team
        // member. Any other press becomes type 3, a turn.
        int eventType = (Unit.player.facingDir == direction && board.canMove(Unit.player, direction) && !Unit.player.hasParent()) ? 2 : 3;

        ScriptEvent event;
        ScriptEvent.queueActorEvents(event = new ScriptEvent((byte) eventType, Unit.player.serial, direction));
        // The event is always queued locally. It is added to the outgoing vector only for a step
        // or when heldKey equals key, and never for a team member.
        if (heldKey == key || eventType != 3) {
        } else return;

        if (!Unit.player.hasParent()) {
            vector.addElement(event);
        }
    }

    final void showMenu(String[] options, int nextState) {
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, options, null, -1, -1, -1, -1, null, 1, 0);
        setCommands(backCommand, okCommand);
        state = nextState;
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

  String[] articleTitles = null;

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
            // Prefills the input with the name wrapped in dots.
            inputField.setString(".".concat(recentName).concat("."));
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
          String[] names;
          if ((names = getRecentNames()) != null && names.length > 0) {
            int rows;
            // Row 0 is the back entry with id -99, and each name gets id index+1000. For example,
            // three names give four rows with ids -99, 1001, 1002 and 1003.
            recentChatNames = new String[rows = names.length + 1];
            recentChatCodes = new int[rows];
            recentChatNames[0] = labels[6];
            recentChatCodes[0] = -99;
            for (int i = 0; i < rows - 1; i++) {
              recentChatNames[i + 1] = names[i];
              recentChatCodes[i + 1] = i + 1 + 1000;
            }
            ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, recentChatNames, null, -1, -1, -1, -1, null, 1, 0);
            state = 58;
            setCommands(okCommand, null);
            break;
          }
          showSystemMessage("\u6ca1\u6709\u6700\u8fd1\u5bc6\u804a\u73a9\u5bb6");
          break;
        }
      case 9977:
        sendGroupRequest(GameState.arenaQueryId);
        // The id is reset to -1 right after sending so the same id is not sent twice.
        GameState.arenaQueryId = -1;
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
          showBag(Item2.bagItems, 12, 0);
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
        showMenu(systemMenuLabels, 64);
        break;
      case 10007:
        showMenu(chatMenuLabels, 66);
        break;
      case 10794:
        // toggle labels; clear chat lines when they are switched on
        if (MapView.showLabels = !MapView.showLabels) {
          ScriptEvent.chatLines.removeAllElements();
        }
        break;
      case 10800:
        showBag(Item2.wornItems, 27, 0);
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
          TextField minAgeField = new TextField("\u5e74\u9f84", "0", 2, 2);
          TextField maxAgeField = new TextField("\u81f3", "99", 2, 2);
          String[] genders = {
            "\u5973", "\u7537"
          };
          ChoiceGroup genderGroup;
          (genderGroup = new ChoiceGroup("\u6027\u522b", 1, genders, null))
            .setSelectedIndex(0, true);
          form.addCommand(okCommand);
          form.append(minAgeField);
          form.append(maxAgeField);
          form.append(genderGroup);
          MainMidlet.display.setCurrent(form);
          form.setCommandListener(this);
          state = 91;
          break;
        }
      case KEY_SOFT1:
        commitChatInput();
        break;
      case 11001:
        {
          form = new Form("\u6e38\u620f\u8bf4\u660e");
          form.append(helpText);
          form.addCommand(backCommand);
          form.setCommandListener(this);
          MainMidlet.display.setCurrent(form);
          break;
        }
      case 11002:
        connection.enqueue(buildPhotoUrl(Unit.player.name));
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
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
        state = 56;
        break;
      case 11005:
        if (ScrollMenu.currentInstance == null) {
          bodyBonus = 0;
          wisdomBonus = 0;
          agileBonus = 0;
          showStatus(0, "");
        }
        break;
      case 11007:
        {
          Hashtable hashtable = new Hashtable();
          Enumeration enumeration = Item2.bagItems.elements();
          while (enumeration.hasMoreElements()) {
            Item2 item;
            // Keyed by slotKey, so each slotKey keeps one item. Which item survives depends on
            // Hashtable enumeration order.
            if (Item2.categoryOfId((item = (Item2) enumeration.nextElement())
              .itemId) == 1)
              hashtable.put(new Integer(item.slotKey), item);
          }
          // Saved so the back path can return to the current screen.
          returnState = state;
          showBag(hashtable, 6, 0);
          break;
        }
      case 11008:
        // Off at once, so the tick sends no round before the stop's answer turns it off.
        GameState.autoMode = false;
        sendFlag(11);
        return 15;
      case 11009:
        if (ScrollMenu.currentInstance != null) {
          break;
        }
        GameState.selectedIdx = Unit.player.flags;
        showChatSettings(0, GameState.selectedIdx);
        break;
      case 11010:
        actionType = 2;
        connection.enqueue(buildStypeUrl(2));
        return 15;
      case 11011:
        actionType = 1;
        connection.enqueue(buildStypeUrl(1));
        return 15;
      case 11012:
        if (isReady()) break;
        if (Unit.player.parent == null) {
          showSystemMessage("\u4f60\u4e0d\u5728\u961f\u4f0d\u4e2d");
          break;
        }
        if (Unit.player.isRoot()) {
          GameState.pendingTeamAction = 33;
          showPlayerMenu(Unit.player, -1, new String[] {
            "\u8ddf\u90a3\u4f4d\u7ec8\u6b62\u7ec4\u961f?"
          });
          break;
        }
        handleTeamAction(33, Unit.player.serial);
        break;
      case 11013:
        form = createForm("\u4eba\u7269\u540d\u7247", "\u8f93\u5165\u73a9\u5bb6\u59d3\u540d:", "", 10);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
        state = 47;
        break;
      case 11014:
        {
          if (isReady()) break;
          GameState.pendingTeamAction = 7;
          showPlayerMenu(Unit.player, 1, new String[] {
            "\u52a0\u5165\u8c01\u7684\u961f\u4f0d?"
          });
          break;
        }
      case 11015:
        {
          if (isReady()) break;
          GameState.pendingTeamAction = 32;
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
        connection.enqueue(buildStypeUrl(1));
        return 15;
      case KEY_NUM0:
        // An unknown status returns 0 without sending anything.
        switch (GameState.statusCode) {
          case -1:
          case 0:
          case 1:
            sendRankRequest();
            return 15;
          case 2:
            {
              // Example URL: base request + "&op=0&s=" + currentTile.
              String url =
                new StringBuffer(buildRequestUrl((byte) 29, GameState.saveKey)
                   ).append("&op=").append("0").append("&s=").append(GameState.currentTile)
                 .toString();
              connection.enqueue(url);
              return 15;
            }
          case 3:
            sendGroupRequest(GameState.arenaQueryId);
            GameState.arenaQueryId = -1;
            return 15;
          case 4:
            showChat();
            inputField.setString("." + GameState.errorText + ".");
            return 15;
          case 5:
            requestShopInfo(GameState.selectedIdx);
            GameState.selectedIdx = -1;
            return 15;
          default:
            return 0;
        }
      case KEY_NUM1:
        showMenu(cardMenuLabels, 60);
        break;
      case KEY_NUM3:
        if (ScrollMenu.currentInstance != null) {
          break;
        }
        showInventory();
        break;
      case KEY_NUM5:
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
            GameState.arenaQueryId = GameState.saveKey;
            sendGroupRequest(GameState.arenaQueryId);
            return 15;
          }
          // map cell in front of the selected unit
          byte[] coords = GameState.moveCoord(
            MapView.selected.gridX, MapView.selected.gridY, MapView.selected.facingDir);
          byte[] entry = board.findMapEntry(coords[0], coords[1]);
          // Map entries of type 3 or 5 act only when self has no parent.
          if (!Unit.player.hasParent() && entry != null && (entry[2] == 3 || entry[2] == 5)) {
            if (entry[2] == 5) {
              // Packs the cell into one short. For example, coords 2,3 give 0x0203 = 515.
              short sceneId = (short) (coords[0] << 8 | coords[1]);
              // Two bytes form the amount. For example, entry[4]=1 and entry[5]=44 give 300.
              int amount = entry[4] << 8 | entry[5] & 0xFF;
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
            cancelSelection();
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
            GameState.arenaQueryId = flagOwner.serial;
            sendGroupRequest(GameState.arenaQueryId);
            return 15;
          }
          showPlayerMenu(Unit.player, 1, null);
          break;
        }
      case KEY_NUM7:
        ScrollMenu.currentInstance = new ScrollMenu(forumMenuLabels, null, null);
        setCommands(backCommand, okCommand);
        state = 90;
        break;
      case KEY_NUM9:
        showMenu(socialMenuLabels, 63);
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
        new StringBuffer(buildRequestUrl((byte) 28, GameState.saveKey)
           ).append("&d=").append(GameState.toHex(GameState.toUtfBytes(content)))
         .append("&receiver=")
         .append(GameState.toHex(GameState.toUtfBytes(receiver)))
         .append("&s=").append(GameState.currentTile).toString();
      connection.enqueue(url);
    }
    updateSoftKeys();
    contentField.setString("");
    MainMidlet.display.setCurrent(this);
  }

  final void requestMailOp(int op, int mailId, int minMailId) {
    String url;
    // Only op 3 carries the extra minMailID parameter.
    if (op != 3) {
      url =
        new StringBuffer(buildRequestUrl((byte) 29, GameState.saveKey)
           ).append("&op=").append(op).append("&mailID=").append(mailId).append("&s=")
         .append(GameState.currentTile)
         .toString();
    } else {
      url =
        new StringBuffer(buildRequestUrl((byte) 29, GameState.saveKey)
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
      case KEY_SOFT1:
        {
          Item2 item = Item2.findBySlot(GameState.selectedIdx);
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
            showBag(Item2.bagItems, 12, ScrollMenu.currentInstance.selectedIndex);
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
      new TextField("\u4ef7\u503c(\u6bcf\u4e2a)", String.valueOf(price), 9, 2);
    TextField countField =
      new TextField("\u6570\u91cf(\u6700\u591a" + maxCount + "\u4e2a)", "" + count, 2, 2);
    TextField keywordField = new TextField("\u5e7f\u544a\u8bcd", keywords, 10, 0);
    form.append(priceField);
    form.append(countField);
    form.append(keywordField);
    return form;
  }

  private void showBuyDialog(String itemName, int total) {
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
        itemName
      }, 1, 0);
    state = 15;
  }

  private void requestShopInfo(int shopId) {
    GameState.shopId = shopId;
    String base = buildRequestUrl((byte) 23, GameState.saveKey);
    String url = new StringBuffer(base).append("&shopID=").append(shopId).toString();
    connection.enqueue(url);
  }

  private void requestSync() {
    connection.enqueue(buildRequestUrl((byte) 24, GameState.saveKey));
    Unit.statsLoaded = false;
  }

  private void sendShopAction(String action) {
    String base = buildRequestUrl((byte) 22, GameState.saveKey);
    String url =
      new StringBuffer(base).append("&shopID=")
         .append(GameState.saveKey)
         .append("&pw=")
         .append(GameState.accountPassword)
         .append("&d=")
         .append(action)
         .toString();
    connection.enqueue(url);
  }

  private void commitChatInput() {
    if (inputField != null) {
      inputText = inputField.getString();
      // The field keeps what extractTag returns, so the channel prefix stays for the next message.
      String tag = GameState.extractTag(inputText);
      inputField.setString(tag);
      // a bare channel prefix without text is not sent
      if (tag.equals(inputText)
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
    GameState.activeSceneId = entryId;
    // use the cached record if present, otherwise request it
    packetBytes = GameState.loadCacheRecord(0xe00000 | MapView.mapId << 8 | entryId);
    if (packetBytes != null) {
      try {
        DataInputStream stream;
        (stream = toStream(packetBytes)).read();
        readSceneData(stream);
        stream.close();
        packetBytes = null;
        return;
      } catch (Exception ex) {
      }
    }
    // Reached when there is no cached record or reading it threw, so the record is requested from
    // the server instead.
    connection.enqueue(
      new StringBuffer(buildRequestUrl((byte) 16, GameState.saveKey)).append("&e=")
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
      if (Item2.categoryOfId((item = (Item2) enumeration.nextElement()).itemId) == 4) count++;
    }
    String[] descriptions;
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
      descriptions = null;
      counts = null;
    } else {
      entryNames = new String[count + 1];
      menuIds = new int[count + 1];
      counts = new int[count + 1];
      descriptions = new String[count + 1];
      entryNames[0] = labels[6];
      menuIds[0] = -99;
      counts[0] = -999999;
      descriptions[0] = "";
    }
    int index = 1;
    Enumeration fillEnumeration = table.elements();
    while (fillEnumeration.hasMoreElements()) {
      Item2 item;
      if (Item2.categoryOfId((item = (Item2) fillEnumeration.nextElement()).itemId) != 4) continue;
      // Menu ids are itemId+1000, so item 5 becomes 1005. Row 0 stays back with -99.
      menuIds[index] = item.itemId + 1000;
      entryNames[index] = item.name;
      counts[index] = item.amount;
      descriptions[index] = item.description;
      index++;
    }
    ScrollMenu.currentInstance = new ScrollMenu(
      4, -1, GameState.screenWidth - 8, GameState.halfScreenHeight, entryNames, counts, -1, -1, -1,
      -1, descriptions, 1, 0);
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
    // bagCategoryCodes needs at least two entries, because rows 0 and 1 are fixed.
    entryNames = new String[length = bagCategoryCodes.length];
    entryNames[0] = labels[6];
    // menuIds shares the bagCategoryCodes array itself, not a copy.
    menuIds = bagCategoryCodes;
    int[] counts = new int[length];
    String[] descriptions = new String[length];
    counts[0] = -999999;
    // Shows the bag size against a fixed 20, for example "7 / 20".
    descriptions[0] =
      "\u80cc\u5305\u5bb9\u91cf: ".concat(String.valueOf(Item2.bagItems.size()))
         .concat(" / ")
         .concat(String.valueOf(20));
    counts[1] = -999999;
    descriptions[1] = "\u5f00\u8bbe\u5546\u5e97";
    entryNames[1] = "\u5f00\u8bbe\u5546\u5e97";
    // From row 2 on, each row reads its name and count through its bagCategoryCodes category.
    for (int i = 2; i < length; i++) {
      int category = bagCategoryCodes[i];
      entryNames[i] = Item2.categoryNames[category];
      descriptions[i] =
        Item2.categoryNames[category].concat(" \u6570\u91cf: ")
           .concat(String.valueOf(Item2.categoryCounts[category]));
      counts[i] = Item2.categoryCounts[category];
    }
    ScrollMenu.currentInstance = new ScrollMenu(
      6, 6, GameState.screenWidth - 12, GameState.halfScreenHeight, entryNames, counts,
      -1, -1, -1, -1, descriptions, 1, 0);
    ScrollMenu.currentInstance.selectItem(0);
    state = 20;
    setCommands(okCommand, cancelCommand);
  }

    public static int cursorValue;
    int tickCount = 0;
    public static int lastValue;
    private static TextField contactField;
    private static TextField roleNameField;

    // Game canvas: item and bag lists, item actions, role descriptions, profile editing forms
    // and the URL builders for the server requests.
    final void showBag(Hashtable items, int newState, int selected) {
        // Before unit data is loaded, only a single placeholder row with id -99 is shown, and the
        // item table is not read.
        if (!Unit.statsLoaded) {
            entryNames = new String[]{"资料更新中"};
            menuIds = new int[]{-99};
            ScrollMenu.currentInstance = new ScrollMenu(2, 2, GameState.screenWidth - 4, GameState.halfScreenHeight, entryNames, null, -1, -1, -1, -1, null, 1, 0);
            ScrollMenu.currentInstance.selectItem(selected);
            this.state = newState;
            this.setCommands(okCommand, cancelCommand);
            return;
        }
        // Items are grouped by category 0 to 8; within one category the order is whatever
        // the Hashtable enumeration yields.
        int size = items.size();
        Vector sorted = new Vector();
        // Order the items by their category, 0 to 8.
        for (int category = 0; category < 9; category++) {
            Enumeration enumeration = items.elements();
            while (enumeration.hasMoreElements()) {
                Item2 item;
                if (Item2.categoryOfId((item = (Item2) enumeration.nextElement()).itemId) == category) {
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
        // Capacity counts Item2.bagItems, not the table being shown, against a limit of 20.
        details[0] = new StringBuffer().append("背包容量: ").append(Item2.bagItems.size()).append(" / ").append(20).toString();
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
            byte slot = (item = (Item2) enumeration.nextElement()).slotKey;
            byte category = Item2.categoryOfId(item.itemId);
            // The menu id uses the item's own slotKey field plus 1000, not the category
            // used for grouping and labels.
            menuIds[index] = slot + 1000;
            entryNames[index] = new StringBuffer().append(item.name).append(" (").append(Item2.categoryNames[category]).append(")").toString();
            if (category == 5) {
                entryNames[index] = new StringBuffer().append(item.name).append(" (").append(Item2.slotNameOf(item.itemId)).append(")").toString();
            }
            amounts[index] = item.amount;
            details[index] = item.description;
            // In sell mode, category 2 items, and every item when the table belongs to Unit.player,
            // get menu id 0 and no [卖] prefix. sellCount counts items with shopCount above zero.
            if (newState == 12) {
                String prefix = "";
                if (category != 2 && !Unit.player.isInTable(items)) {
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
     * its category is not 1 to 8. The chosen labels and ids stay in static fields for the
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
        switch (Item2.categoryOfId(item.itemId)) {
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
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, currentLabels, null, -1, -1, -1, -1, header, 1, 0);
        return true;
    }

    final void showMessageActions() {
        String[] entries;
        (entries = new String[4])[0] = "标记为已读";
        entries[1] = "回复";
        entries[2] = "删除";
        entries[3] = labels[6];
        this.setCommands(okCommand, null);
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, entries, null, -1, -1, -1, -1, null, 0, 0);
        this.state = 71;
    }

    final void showExplore(byte material) {
        String[] entries = new String[]{new StringBuffer().append("探索").append(GameState.materialName(material)).toString(), labels[6]};
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, entries, null, -1, -1, -1, -1, null, 1, 0);
        this.state = 21;
        this.setCommands(okCommand, cancelCommand);
    }

    final void showRankMenu() {
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, rankLabels, null, -1, -1, -1, -1, null, 1, 0);
        this.state = 36;
        this.setCommands(okCommand, cancelCommand);
    }

    final void showRankPlayerMenu() {
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, chatTabs, null, -1, -1, -1, -1, null, 1, 0);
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
            text = new StringBuffer().append(text).append("经验:").append(Unit.experience).append("/").append(Unit.nextLevelExperience).append("\n").toString();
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
        this.statLabels = new String[4];
        this.statLabels[0] = labels[6];
        this.statLabels[1] = new StringBuffer().append("++体质:").append(Unit.constitution + this.bodyBonus).toString();
        this.statLabels[2] = new StringBuffer().append("++灵巧:").append(Unit.agility + this.agileBonus).toString();
        this.statLabels[3] = labels[0];
        this.statCodes = new int[4];
        // 65539 and 65536 match the cancel and select codes handled in handleCursorKey.
        this.statCodes[0] = 65539;
        this.statCodes[1] = 10804;
        this.statCodes[2] = 10805;
        this.statCodes[3] = 65536;
        // Pending bonuses are subtracted from the remaining points and added to the displayed
        // stats. Example: 10 points with bodyBonus 3, agileBonus 2 and wisdomBonus 0 shows 5
        // remaining.
        String points = new StringBuffer().append("剩余属性点:").append(Unit.attributePoints - this.bodyBonus - this.agileBonus - this.wisdomBonus).toString();
        String text = new StringBuffer().append(points).append("\n").append(info).toString();
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, this.statLabels, null, -1, -1, -1, -1, new String[]{text}, 1, 0);
        ScrollMenu.currentInstance.selectItem(selected);
        this.state = 9;
        this.setCommands(okCommand, null);
    }

    final void showCategoryMenu() {
        craftLabels = new String[7];
        craftCodes = new int[7];
        craftLabels[0] = labels[6];
        craftCodes[0] = -99;
        for (int index = 1; index <= 6; index++) {
            // The shift binds after the subtraction: entry 1 names bit 1, entry 6 names bit 32,
            // while the code stays the plain index.
            craftLabels[index] = GameState.categoryName(1 << index - 1);
            craftCodes[index] = index;
        }
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, craftLabels, null, -1, -1, -1, -1, null, 1, 0);
        this.state = 22;
        this.setCommands(okCommand, cancelCommand);
    }

    /**
     * Needs max >= min - 1. Builds back plus one row per value from min to max inclusive, each
     * with code value + 1000. Example: min 18, max 20 gives four rows with codes -99, 1018, 1019,
     * 1020.
     */
    final void showRange(int max, int min, int newState, int selected) {
        rangeLabels = new String[max - min + 2];
        rangeCodes = new int[max - min + 2];
        rangeLabels[0] = labels[6];
        rangeCodes[0] = -99;
        int value = min;
        int index = 0;
        while (index < max - min + 1) {
            rangeLabels[index + 1] = new StringBuffer().append(" ").append(value).toString();
            rangeCodes[index + 1] = value + 1000;
            index++;
            value++;
        }
        // selected is passed as the initial position rather than through selectItem.
        ScrollMenu.currentInstance = new ScrollMenu(-1, 40, -1, GameState.screenHeight - 55, rangeLabels, null, -1, -1, -1, -1, null, 1, selected);
        this.state = newState;
        this.setCommands(okCommand, null);
    }

    public final void startAmountPicker(int max, int newState) {
        if (max <= 0) {
            return;
        }
        // The cursor starts at 0, outside 1 to max, so confirming does nothing until a step key
        // has moved it. A max of zero or less leaves state and commands unchanged.
        this.pickedAmount = 0;
        this.cursorMax = max;
        this.pickingAmount = true;
        this.state = newState;
        this.setCommands(okCommand, cancelCommand);
    }

    // Keys 4 and 6 step the cursor with wrap-around; a held key repeats after three calls.
    private int handleCursorKey(int heldKey, int key) {
        switch (key) {
            case KEY_NUM4:
                this.cursorRepeat = 0;
                this.pickedAmount--;
                if (this.pickedAmount < 1) {
                    this.pickedAmount = this.cursorMax;
                }
                break;
            case KEY_NUM5:
            case KEY_SOFT1:
                if (this.pickedAmount <= this.cursorMax && this.pickedAmount > 0) {
                    return this.pickedAmount;
                }
                break;
            case KEY_NUM6:
                this.cursorRepeat = 0;
                this.pickedAmount++;
                if (this.pickedAmount > this.cursorMax) {
                    this.pickedAmount = 1;
                }
                break;
            case KEY_SOFT2:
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
                case KEY_NUM4:
                    this.pickedAmount--;
                    if (this.pickedAmount < 1) {
                        this.pickedAmount = this.cursorMax;
                    }
                    break;
                case KEY_NUM6:
                    this.pickedAmount++;
                    if (this.pickedAmount > this.cursorMax) {
                        this.pickedAmount = 1;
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
        return new StringBuffer().append(GameState.gameServerAddresses[GameState.gameServerIndex]).append("/k/h?r=").append(40).append("&pname=").append(GameState.toHex(GameState.toUtfBytes(name))).toString();
    }

    static final String buildRegisterUrl(String name, String age, String dob, String contact, String intro) {
        // Age is appended as-is, while the other text fields are hex-encoded.
        String withName = new StringBuffer().append(GameState.gameServerAddresses[GameState.gameServerIndex]).append("/k/h?r=").append(39).append("&pname=").append(GameState.toHex(GameState.toUtfBytes(name))).toString();
        String withAge = new StringBuffer().append(withName).append("&age=").append(age).toString();
        String withDob = new StringBuffer().append(withAge).append("&dob=").append(GameState.toHex(GameState.toUtfBytes(dob))).toString();
        String withContact = new StringBuffer().append(withDob).append("&contact=").append(GameState.toHex(GameState.toUtfBytes(contact))).toString();
        return new StringBuffer().append(withContact).append("&intro=").append(GameState.toHex(GameState.toUtfBytes(intro))).toString();
    }

    /**
     * Reads must follow the server's field order exactly: a success flag (on failure, one message
     * shown only when non-empty), then name, a short, a string, a byte, five more strings, then an
     * image count with one length-prefixed block each.
     */
    final void readProfile(DataInputStream stream, boolean show) throws Exception {
        if (!stream.readBoolean()) {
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
            MapView.bottomImages = new Image[imageCount];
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
                    MapView.bottomImages[index] = Image.createImage(data, 0, data.length);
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
        ScrollMenu.currentInstance = new ScrollMenu(60, 8, GameState.halfScreenWidth, GameState.halfScreenHeight, entries, null, -1, 75, -1, GameState.screenHeight - 80, texts, 1, 0, 0, 0, 2, 1, 0);
        this.state = 48;
        this.setCommands(okCommand, cancelCommand);
        // profileOpen marks profile data as held until resetProfile clears it.
        this.profileOpen = true;
    }

    /**
     * Age uses constraint 2, TextField.NUMERIC, limited to two digits. The other fields accept any
     * text.
     */
    private static Form createForm(boolean withName) {
        Form result = new Form("修改个人资料");
        if (withName) {
            roleNameField = new TextField("角色名", "", 10, 0);
            result.append(roleNameField);
        }
        profileAgeField = new TextField(profileFields[3], hintTexts[3], 2, 2);
        result.append(profileAgeField);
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
            case KEY_SOFT1:
                hintTexts[3] = profileAgeField.getString().trim();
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
        this.profileOpen = false;
        hintTexts = null;
        // hintTexts is always dropped, but portraits and the list are freed only when
        // MapView.menuState is zero.
        if (MapView.menuState != 0) {
            return;
        }
        cursorIndex = 1;
        MapView.bottomImages = null;
        this.list = null;
    }

    final void showStorage() {
        itemSlot = -1;
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, new String[]{labels[6], "寄存物品", "提取物品"}, null, -1, -1, -1, -1, null, 1, 0);
        this.state = 29;
        this.setCommands(okCommand, null);
    }

    final void showBlog() {
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, new String[]{"我的博客", "玩家博客", "最新博客", "人气博客", "编写文章", "博客设定"}, null, -1, -1, -1, -1, null, 1, 0);
        this.state = 39;
        this.setCommands(okCommand, cancelCommand);
    }

    static final String buildSearchUrl(String name, int startIndex) {
        // Records the searched name in blogOwner as a side effect.
        blogOwner = name;
        String base = buildRequestUrl((byte) 50, GameState.saveKey);
        String url = new StringBuffer().append(base).append("&pname=").append(GameState.toHex(GameState.toUtfBytes(name))).append("&startindex=").append(startIndex).toString();
        // The flag parameter is sent only when blogForumMode is 2.
        if (GameState.blogForumMode == 2) {
            url = new StringBuffer().append(url).append("&flag=2").toString();
        }
        return url;
    }

    static final String buildSearchUrlWithFlag(String name, int startIndex, int flag) {
        blogOwner = name;
        String base = buildRequestUrl((byte) 50, GameState.saveKey);
        String url = new StringBuffer().append(base).append("&pname=").append(GameState.toHex(GameState.toUtfBytes(name))).append("&startindex=").append(startIndex).toString();
        // Same as buildSearchUrl, except that the caller's flag replaces the fixed value 2.
        if (GameState.blogForumMode == 2) {
            url = new StringBuffer().append(url).append("&flag=").append(flag).toString();
        }
        return url;
    }

    static final String buildHouseListUrl(int startIndex) {
        // battleTime is sent as the t parameter.
        return new StringBuffer().append(buildRequestUrl((byte) 71, GameState.saveKey)).append("&startindex=").append(startIndex).append("&t=").append(battleTime).toString();
    }

    int selectedItem = 0;
    String[] styleLabels;

    /**
    * Canvas that turns server responses into ScrollMenu screens and keeps the current screen number
    * in state. Edit and text forms report back through the handlers at the end of this class.
    */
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
            this.houseCodes = new int[itemCount + 3];
            descriptions = new String[itemCount + 3];
            costs = new int[itemCount + 3];
            houseLabels[0] = GameCanvas.labels[6];
            houseLabels[1] = "上一页";
            houseLabels[itemCount + 2] = "下一页";
            descriptions[0] = "";
            descriptions[1] = "上一页";
            descriptions[itemCount + 2] = "下一页";
            // The back entry is marked -99 in houseCodes and -999999 in costs. Page entries get
            // the same cost marker and their page id as the code, so only item rows carry real
            // codes and prices.
            this.houseCodes[0] = -99;
            this.houseCodes[1] = prevId;
            this.houseCodes[itemCount + 2] = nextId;
            costs[0] = -999999;
            costs[1] = -999999;
            costs[itemCount + 2] = -999999;
            _index = 2;
            // With a previous page, defaultId is prevId plus the number of rows read. For example,
            // prevId 10 with 5 rows gives 15.
            this.defaultId = prevId + itemCount;
        } else if (prevId <= 0 && nextId <= 0) {
            houseLabels = new String[itemCount + 1];
            this.houseCodes = new int[itemCount + 1];
            descriptions = new String[itemCount + 1];
            costs = new int[itemCount + 1];
            houseLabels[0] = GameCanvas.labels[6];
            this.houseCodes[0] = -99;
            descriptions[0] = "";
            costs[0] = -999999;
            _index = 1;
            // With no page links there is a single page, and defaultId starts at 1.
            this.defaultId = 1;
        } else {
            houseLabels = new String[itemCount + 2];
            this.houseCodes = new int[itemCount + 2];
            descriptions = new String[itemCount + 2];
            costs = new int[itemCount + 2];
            if (prevId > 0) {
                houseLabels[0] = GameCanvas.labels[6];
                houseLabels[1] = "上一页";
                descriptions[0] = "";
                descriptions[1] = "上一页";
                this.houseCodes[0] = -99;
                this.houseCodes[1] = prevId;
                costs[0] = -999999;
                costs[1] = -999999;
                _index = 2;
                this.defaultId = prevId + itemCount;
            } else {
                houseLabels[0] = GameCanvas.labels[6];
                houseLabels[itemCount + 1] = "下一页";
                descriptions[0] = "";
                descriptions[itemCount + 1] = "下一页";
                this.houseCodes[0] = -99;
                this.houseCodes[itemCount + 1] = nextId;
                costs[0] = -999999;
                costs[itemCount + 1] = -999999;
                _index = 1;
                // With only a next page it counts back from nextId instead, so nextId 21 with 5
                // rows gives 16.
                this.defaultId = nextId - itemCount;
            }
        }

        // Item rows fill the slots after the back and previous entries and before an optional
        // trailing next entry. Each row is read in wire order: label, code, description, cost.
        byte stop = (byte) (_index + itemCount);
        while (_index < stop) {
            houseLabels[_index] = _dis.readUTF();
            this.houseCodes[_index] = _dis.readInt();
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
        short articleCount;
        // 0 means no articles and -1 means no such player. Neither case reads anything further
        // from the stream.
        if ((articleCount = _dis.readByte()) == 0) {
            this.appendChat("没有文章!!");
            if (GameState.blogForumMode == 1) {
                this.resetState();
            } else {
                if (currentChannel != 0) {
                    this.articleTitles = new String[]{"上一页"};
                    // Offers only a previous-page entry. It points at the last stored prevPage,
                    // or page 1 when that is 0.
                    articleCodes = new int[]{prevPage == 0 ? 1 : prevPage};
                    ScrollMenu.customBackColor = blogBackColor;
                    ScrollMenu.customForeColor = blogSideColor;
                    this.showPageMenu();
                    this.loaded = true;
                } else {
                    this.articleTitles = new String[]{GameCanvas.labels[6]};
                    ScrollMenu.customBackColor = blogBackColor;
                    ScrollMenu.customForeColor = blogSideColor;
                    this.showPageMenu();
                    this.loaded = true;
                    // -95 marks the lone back entry. showPageMenu does not read articleCodes, so
                    // setting it afterwards is enough.
                    articleCodes = new int[]{-95};
                }
            }
        } else if (articleCount == -1) {
            this.appendChat("没有该玩家");
        } else {
            prevPage = _dis.readInt();
            nextPage = _dis.readInt();
            int _index = 0;
            if (prevPage > 0 && nextPage > 0) {
                this.articleTitles = new String[articleCount + 2];
                articleCodes = new int[articleCount + 2];
                this.articleTitles[0] = "上一页";
                this.articleTitles[articleCount + 1] = "下一页";
                articleCodes[0] = prevPage;
                articleCodes[articleCount + 1] = nextPage;
                _index = 1;
            } else if (prevPage <= 0 && nextPage <= 0) {
                this.articleTitles = new String[articleCount];
                articleCodes = new int[articleCount];
            } else {
                this.articleTitles = new String[articleCount + 1];
                articleCodes = new int[articleCount + 1];
                if (prevPage > 0) {
                    this.articleTitles[0] = "上一页";
                    articleCodes[0] = prevPage;
                    _index = 1;
                } else {
                    this.articleTitles[articleCount] = "下一页";
                    articleCodes[articleCount] = nextPage;
                }
            }

            short stop = (short) (_index + articleCount);
            while (_index < stop) {
                this.articleTitles[_index] = _dis.readUTF();
                // Article codes are stored with 1000 added, while page entries keep their page id
                // as read. For example, article 7 becomes 1007 and previous page 3 stays 3.
                this.articleCodes[_index] = _dis.readInt() + 1000;
                _index++;
            }

            blogName = _dis.readUTF();
            blogBackColor = _dis.readInt();
            blogSideColor = _dis.readInt();
            byte i = 0;

            // Two side images follow, each as a short length and then that many bytes. A length of
            // zero or less leaves the existing image in place.
            while (true) {
                if (i >= 2) {
                    // The custom colors are set before the menu is shown, as in the empty-list
                    // case.
                    ScrollMenu.customBackColor = blogBackColor;
                    ScrollMenu.customForeColor = blogSideColor;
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

        // Only blogForumMode 1 and 2 build a menu. Any other value keeps the current ScrollMenu but
        // still sets state 40.
        if (GameState.blogForumMode == 1) {
            ScrollMenu.currentInstance = new ScrollMenu(5, 40,
                    GameState.screenWidth - 10, GameState.screenHeight - 55,
                    this.articleTitles, null, -1, -1, -1, -1, null,
                    1, 11, 0, 1, 0, 0, 0);
            this.setCommands(okCommand, cancelCommand);
        } else if (GameState.blogForumMode == 2) {
            ScrollMenu.currentInstance = new ScrollMenu(5, 5 + GameState.lineHeight,
                    GameState.screenWidth - 10, GameState.screenHeight - (28 + GameState.lineHeight),
                    this.articleTitles, null, -1, -1, -1, -1, null,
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
        // flag=2 is appended only when blogForumMode is 2.
        String url = buildRequestUrl((byte) 56, GameState.saveKey) + "&titleid=" + _chatTitleId + "&startindex=" + _startIndex;
        if (GameState.blogForumMode == 2) {
            url = url + "&flag=2";
        }

        return url;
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
        String postText = "[" + chatTitle + "]\n" + bodyText;
        // In mode 1 blogOwner must be set before this runs, because it is dereferenced below.
        if (GameState.blogForumMode == 1) {
            String[] menuLabels;
            String[] menuTexts;
            // Only the author may edit or delete the post
            if (blogOwner.equals(Unit.player.name)) {
                menuLabels = new String[]{GameCanvas.labels[6], "查看回帖",
                        "发表回帖", "编辑正文", "删除正文"};
                // Every row carries the same post text, so the detail pane shows the post
                // whichever row is selected.
                menuTexts = new String[]{postText, postText, postText, postText,
                        postText};
            } else {
                menuLabels = new String[]{GameCanvas.labels[6], "查看回帖",
                        "发表回帖"};
                menuTexts = new String[]{postText, postText, postText};
            }

            ScrollMenu.currentInstance = new ScrollMenu(5, 40,
                    GameState.screenWidth - 10, GameState.lineHeight + 2, menuLabels,
                    null, 10, 40 + GameState.lineHeight + 14,
                    GameState.screenWidth - 20, GameState.screenHeight - GameState.lineHeight - 60, menuTexts,
                    1, 12, 0, 1, 2, 0, 0);
            this.setCommands(okCommand, cancelCommand);
        } else if (GameState.blogForumMode == 2) {
            String[] menuTexts = new String[]{postText};
            ScrollMenu.currentInstance = new ScrollMenu(5, 40,
                    GameState.screenWidth - 10, GameState.lineHeight + 2, null,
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
            replyLabels = new String[]{"没有回复"};
            replyCodes = new int[]{-99};
        } else {
            int prevId = _dis.readInt();
            int nextId = _dis.readInt();
            int _index = 0;
            if (prevId > 0 && nextId > 0) {
                replyLabels = new String[replyCount + 2];
                replyCodes = new int[replyCount + 2];
                replyLabels[0] = "上一页";
                replyLabels[replyCount + 1] = "下一页";
                replyCodes[0] = prevId;
                replyCodes[replyCount + 1] = nextId;
                _index = 1;
            } else if (prevId <= 0 && nextId <= 0) {
                replyLabels = new String[replyCount];
                replyCodes = new int[replyCount];
            } else {
                replyLabels = new String[replyCount + 1];
                replyCodes = new int[replyCount + 1];
                if (prevId > 0) {
                    replyLabels[0] = "上一页";
                    replyCodes[0] = prevId;
                    _index = 1;
                } else {
                    replyLabels[replyCount] = "下一页";
                    replyCodes[replyCount] = nextId;
                }
            }

            byte stop = (byte) (_index + replyCount);
            while (_index < stop) {
                // Java evaluates operands left to right, so the first readUTF is the part before
                // the colon and the second the text after it. Numbering starts at prevId and rises
                // by one per row, so prevId 20 with three replies gives [20], [21], [22].
                replyLabels[_index] = "[" + (prevId++) + "] " + _dis.readUTF() + ": " + _dis.readUTF();
                // Reply rows share the -99 code of the placeholder; only page entries carry a page
                // id.
                replyCodes[_index] = -99;
                _index++;
            }
        }

        this.showReplyList();
    }

    public final void showReplyList() {
        ScrollMenu.currentInstance = new ScrollMenu(5, 40,
                GameState.screenWidth - 10, GameState.screenHeight - 55,
                replyLabels, null, (GameState.lineHeight << 1) + 28,
                GameState.lineHeight + 20,
                GameState.screenWidth - (GameState.lineHeight << 1) - 38,
                GameState.screenHeight - GameState.lineHeight - 60,
                null, 1, 12, 0, 1, 2, 0, 0);
        if (GameState.blogForumMode == 2) {
            String[] menuLabels = new String[]{this.iconLabels[4],
                    this.iconLabels[1], this.iconLabels[7], this.iconLabels[3]};
            Image[] tabIcons = new Image[]{MapView.blogImages[4],
                    MapView.blogImages[1], MapView.blogImages[7],
                    MapView.blogImages[3]};
            this.setCommands(okCommand, backCommand);
            ScrollMenu.currentInstance.setTabs(-1, GameState.screenHeight - 18, -1, -1,
                    tabIcons, menuLabels, true);
        } else if (GameState.blogForumMode == 1) {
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
        // Kind 50 asks for a player name of at most 10 characters, prefilled with blogOwner. Kind
        // 55 asks for a reply of up to 50. The fields go into static members that
        // handleEditCommand reads back.
        if (_formKind == 50) {
            String initialName = "";
            if (blogOwner != null) {
                initialName = blogOwner;
            }

            form = new Form("输入玩家姓名");
            messageField = new TextField("玩家姓名", initialName, 10, 0);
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
            if (GameState.blogForumMode == 2) {
                form = new Form("发表新贴");
            }

            titleField = new TextField("题目", titleText, 50, 0);
            bodyField = new TextField("内容", body, 300, 0);
            form.append(titleField);
            form.append(bodyField);
            return form;
        }
    }

    private int handleEditCommand(int command, byte _formKind) {
        switch (command) {
            case KEY_SOFT1:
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
                    String titleText = titleField.getString().trim();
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

                        if (GameState.blogForumMode == 2) {
                            // blogOwner is hex-encoded here, so in mode 2 it must not be null.
                            url = url + "&flag=2&pname="
                                    + GameState.toHex(GameState.toUtfBytes(blogOwner));
                        }
                        this.connection.enqueue(url);
                        if (GameState.blogForumMode == 2) {
                            this.form = null;
                            MainMidlet.display.setCurrent(this);
                            // The article list for blogName, page 1, is queued right after the
                            // post request. pendingAction 15 and -95 then go back to the caller.
                            this.connection.enqueue(buildSearchUrl(blogName, 1));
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
                    editTitle = titleField.getString().trim();
                    editBody = bodyField.getString().trim();
                    if (GameState.blogForumMode == 2) {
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
            blogBackColor = color;
        }

        if ((color = _dis.readInt()) >= 0) {
            blogSideColor = color;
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

        int backImageId;
        // A non-positive image id keeps the stored value.
        if ((backImageId = _dis.readInt()) > 0) {
            blogBackImage = backImageId;
        }

        if ((byteLength = _dis.readShort()) > 0) {
            bytes = new byte[byteLength];
            _dis.read(bytes, 0, byteLength);
            board.sideImages[1] = Image.createImage(bytes, 0, bytes.length);
        }

        int sideImageId;
        if ((sideImageId = _dis.readInt()) > 0) {
            GameCanvas.blogSideImage = sideImageId;
        }

        // Only type 0 carries a trailing article string; other types end after the side image id.
        if (type == 0) {
            blogName = _dis.readUTF();
        }

        this.showSettingsMenu();
        this.loaded = true;
    }

    final void showSettingsMenu() {
        String[] menuLabels = new String[]{GameCanvas.labels[6],
                "设置左图案", "设置右图案", "设置背景色", "更改名称", "设置完成"};
        ScrollMenu.customBackColor = blogBackColor;
        ScrollMenu.customForeColor = blogSideColor;
        ScrollMenu.currentInstance = new ScrollMenu(10, 40,
                GameState.screenWidth - 20, GameState.screenHeight - 55,
                menuLabels, null, -1, -1, -1, -1, null, 1, 10, 2, 0, 1, 0, 0);
        ScrollMenu.currentInstance.selectItem(0);
        this.state = 45;
        this.setCommands(okCommand, cancelCommand);
    }

    final static String buildStyleListUrl(int _part, int _startIndex) {
        // saveKey is sent through buildRequestUrl and again as p.
        return buildRequestUrl((byte) 58, GameState.saveKey) + "&ptype=" + _part + "&startindex="
                + _startIndex + "&p=" + GameState.saveKey;
    }

    private void readStyleList(DataInputStream _dis) throws Exception {
        int itemCount;
        // A zero or negative count shows one placeholder row coded -99 under state 37. Real
        // listings use state 46.
        if ((itemCount = _dis.readByte()) <= 0) {
            this.styleLabels = new String[]{"没有该项"};
            this.styleCodes = new int[]{-99};
            ScrollMenu.currentInstance = new ScrollMenu(-1, GameState.lineHeight, -1,
                    GameState.screenHeight - (GameState.lineHeight << 1), this.styleLabels,
                    null, -1, -1, -1, -1, null, 1, 10, 2, 0, 1, 0, 0);
            this.state = 37;
            this.setCommands(okCommand, cancelCommand);
        } else {
            int prevId = _dis.readInt();
            int nextId = _dis.readInt();
            int _index = 0;
            if (prevId > 0 && nextId > 0) {
                this.styleLabels = new String[itemCount + 2];
                this.styleCodes = new int[itemCount + 2];
                this.styleLabels[0] = "上一页";
                this.styleLabels[itemCount + 1] = "下一页";
                this.styleCodes[0] = prevId;
                this.styleCodes[itemCount + 1] = nextId;
                _index = 1;
            } else if (prevId <= 0 && nextId <= 0) {
                this.styleLabels = new String[itemCount];
                this.styleCodes = new int[itemCount];
            } else {
                this.styleLabels = new String[itemCount + 1];
                this.styleCodes = new int[itemCount + 1];
                if (prevId > 0) {
                    this.styleLabels[0] = "上一页";
                    this.styleCodes[0] = prevId;
                    _index = 1;
                } else {
                    this.styleLabels[itemCount] = "下一页";
                    this.styleCodes[itemCount] = nextId;
                }
            }

            byte stop = (byte) (_index + itemCount);
            while (true) {
                if (_index >= stop) {
                    ScrollMenu.currentInstance = new ScrollMenu(-1,
                            GameState.lineHeight + 20, -1,
                            GameState.screenHeight - GameState.lineHeight - 40, this.styleLabels,
                            null, -1, -1, -1, -1, null, 1, 4);
                    ScrollMenu.currentInstance.selectItem(0);
                    this.state = 46;
                    this.setCommands(okCommand, cancelCommand);
                    break;
                }

                this.styleLabels[_index] = _dis.readUTF();
                // Same 1000 offset as the article list; page entries keep the raw id.
                this.styleCodes[_index] = _dis.readInt() + 1000;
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
            case KEY_SOFT1:
                String text;
                // Blank input returns 0 and keeps the form shown.
                if ((text = searchField.getString().trim()) == null
                        || "".equals(text)) {
                    return 0;
                }

                blogName = text;
            // A non-blank entry is stored, then execution falls through to close the form the same
            // way any other command does.
            default:
                MainMidlet.display.setCurrent(this);
                this.form = null;
                return -999;
        }
    }

    public static Vector records;

    /**
     * board must be set. -1 marks "none" for the index and id fields.
     */
    private void resetState() {
        loaded = false;
        blogName = null;
        blogBackColor = 0;
        blogSideColor = 0;
        board.sideImages[0] = null;
        board.sideImages[1] = null;
        selectedIndex = -1;
        chatTitle = null;
        bodyText = null;
        formKind = -1;
        blogBackImage = -1;
        blogSideImage = -1;
        styleCategory = -1;
        styleLabels = null;
        replyLabels = null;
        GameState.blogForumMode = 1;
        GameState.searchFlag = 2;
        currentChannel = 0;
        board.sideLoad = null;
        MapView.blogImages = null;
    }

    private String buildPhotoUrl(String name) {
        // Also stores the name in defaultName as a side effect. The name is sent as hex of its UTF
        // bytes.
        defaultName = name;
        String base = buildRequestUrl((byte) 67, GameState.saveKey);
        return new StringBuffer().append(base).append("&pname=").append(GameState.toHex(GameState.toUtfBytes(defaultName))).toString();
    }

    final void showKeywordSearchMenu() {
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, menuLabels, null, -1, -1, -1, -1, null, 1, 0);
        state = 57;
        setCommands(okCommand, cancelCommand);
    }

    private String buildUserUrl(int rankType, String name) {
        String prefix = GameState.gameServerAddresses[GameState.gameServerIndex];
        return new StringBuffer().append(prefix).append("/k/h?r=65&p=").append(GameState.saveKey).append("&rtype=").append(rankType).append("&username=").append(GameState.toHex(GameState.toUtfBytes(name))).toString();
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

    final ScriptEvent resolveAction(Unit unit, byte x, byte y) {
        byte[] entry = null;
        ScriptEvent result = null;
        if ((entry = board.findMapEntry(x, y)) == null) {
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
                    cancelSelection();
                }
                break;
        }
        return result;
    }

    private String buildBattleUrl(int playerId, int time) {
        String packedIds = "";
        Enumeration en;
        String uri;

        // With nothing pending and a queued player action, a type 19 event is queued instead and
        // the queued action is cleared, so the request still carries an event.
        if (ScriptEvent.pendingEvents.isEmpty() && (Unit.player != null && Unit.player.emote >= 0)) {
            Unit.player.emote = -1;
            ScriptEvent event = new ScriptEvent((byte) 19, GameState.saveKey, -1);
            ScriptEvent.pendingEvents.addElement(event);
        }
        String serializedEvents = ScriptEvent.exportPending(true);
        byte flags = computeFlags();
        en = MapView.imageCache.keys();
        // Image ids are listed with a trailing comma, for example "3,7,".
        while (en.hasMoreElements()) {
            packedIds = new StringBuffer().append(packedIds).append(en.nextElement()).append(",").toString();
        }
        String prefix = GameState.gameServerAddresses[GameState.gameServerIndex];
        uri = new StringBuffer().append(prefix).append("/k/h?r=").toString();
        uri = new StringBuffer().append(uri).append("12&p=").append(playerId).append("&t=").append(time).append("&mapID=").append(MapView.mapId).append("&lf=").append(flags).append("&m=").append(packedIds).toString();
        if (serializedEvents != null && serializedEvents.length() > 0) {
            uri = new StringBuffer().append(uri).append("&d=").append(serializedEvents).toString();
        }
        // The chat text goes last and is drained by this call.
        uri = new StringBuffer().append(uri).append(takeMessageParam()).toString();
        return uri;
    }

    static final String buildStypeUrl(int style) {
        String address = buildRequestUrl((byte) 9, GameState.saveKey);
        return new StringBuffer().append(address).append("&stype=").append(style).toString();
    }

    static final String buildRtypeUrl(int rankType) {
        String address = buildRequestUrl((byte) 45, GameState.saveKey);
        return new StringBuffer().append(address).append("&rtype=").append(rankType).toString();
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
        return new StringBuffer().append("&msg=").append(GameState.toHex(GameState.toUtfBytes(text))).toString();
    }

    final void sendStateUpdate(boolean clear) {
        String uri = buildRequestUrl((byte) 13, GameState.saveKey);
        String result = new StringBuffer().append(uri).append("&mapID=").append(MapView.mapId).append("&t=").append(battleTime).toString();
        String savedData;
        // true exports pending events and clears savedEvents. false sends entries and clears them.
        if (clear) {
            savedData = ScriptEvent.exportPending(true);
            ScriptEvent.savedEvents.removeAllElements();
        } else {
            savedData = GameState.toHex(ScriptEvent.encodeAll(entries.elements(), true));
            entries.removeAllElements();
        }
        if (savedData != null && savedData.length() > 0) {
            result = new StringBuffer().append(result).append("&d=").append(savedData).toString();
        }
        result = new StringBuffer().append(result).append(takeMessageParam()).toString();
        byte flags = computeFlags();
        String ids = "";
        Enumeration it = MapView.imageCache.keys();
        while (it.hasMoreElements()) {
            ids = new StringBuffer().append(ids).append(it.nextElement()).append(",").toString();
        }
        result = new StringBuffer().append(result).append("&lf=").append(flags).append("&m=").append(ids).toString();
        connection.enqueue(result);
    }

    // Flags telling the server which map resources the client still lacks
    public final byte computeFlags() {
        byte flags;
        flags = GameState.baseResourceFlags;
        if (Unit.player != null) {
            flags &= ~(byte) (Unit.player.flags >> 8);
        }
        if (board.tileImages == null) {
            flags |= 0x0c;
        }
        if (MapView.mapData == null) {
            flags |= 0x01;
        }
        if (MapView.pendingMapId != MapView.mapId || MapView.minimapData == null) {
            flags |= 0x02;
        }
        if (Unit.player == null) {
            return flags;
        } else {
            // Bit 0x08 is requested for missing frames, overlays or minimap only when the player's
            // flags bit 4 is set, but tileImages == null sets it anyway through 0x0c.
            if ((board.objectFrames == null || board.tileOverlays == null || MapView.minimapData == null) && (Unit.player.flags & 4) != 0) {
                flags |= 0x08;
            }
            return flags;
        }
    }

    final int handleInit(int phase, int arg) {
        switch (phase) {
            case 1:
                if (!connection.hasWork()) {
                    sendStateUpdate(true);
                }
                ScriptEvent.tick();
                Unit.clearAll();
                frameCount = 0;
                break;

            case 2: {
                // Sends only when the connection is idle, so repeated frames do not queue
                // duplicate updates.
                if (!connection.hasWork()) {
                    sendStateUpdate(true);
                }
                int result;
                packetBytes = connection.takeResult();
                // Nothing has arrived yet, so the method waits and returns 0 to poll again next
                // frame.
                if (packetBytes == null) {
                    sleepAtLeast(300L);
                    break;
                } else
                if (packetBytes[0] == 19) {
                    showError(new StringBuffer().append(labels[5]).append(packetBytes[0]).toString(), null);
                    packetBytes = null;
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
                ScriptEvent.showSpeechBubble(MapView.mapName);
                if (!Unit.mailNoticeShown && Unit.mailCount > 0) {
                    ScriptEvent.showSpeechBubble(new StringBuffer().append("\u4f60\u6709").append(Unit.mailCount).append("\u5c01\u90ae\u4ef6,\u8bf7\u6ce8\u610f\u67e5\u6536!").toString());
                    Unit.mailNoticeShown = true;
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
        Unit.bySerial.clear();
        Unit.byCell.clear();
        Unit.loadAll(stream, true, GameState.saveKey);
        Unit.linkTree(true);

        // When there is no map data, entries and cells are not read from the stream.
        if (!board.loadMapData(stream, false)) {
            return;
        }
        board.loadMapEntries(stream);
        board.loadMapCells(stream);
    }

    public final void applyTileSets(byte[] first, byte[] second)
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
        String[] rows;
        attachments.clear();
        String[] detailList = null;
        boolean first = true;
        int i = 0;
        highestMailId = -1;
        lowestMailId = -1;
        // stream.read() returns 0 to 255, or -1 at end of stream, so -1 also leads to the single
        // placeholder row.
        if (count <= 0) {
            rows = new String[] {"\u65e0\u90ae\u4ef6"};
            mailListCodes = new int[] {-99};
        } else {
            // Layout: row 0 is the back item (code -99), row 1 is previous page (9983), rows 2 to
            // count+1 are mails keyed by id, and row count+2 is next page (9984). Example: count 3
            // gives 6 rows with next page at row 5.
            rows = new String[count + 3];
            detailList = new String[count + 3];
            mailListCodes = new int[count + 3];
            rows[0] = labels[6];
            detailList[0] = new StringBuffer().append("\u603b\u90ae\u4ef6\u6570:").append(count).toString();
            mailListCodes[0] = -99;
            rows[1] = "\u4e0a\u4e00\u9875";
            detailList[1] = "\u4e0a\u4e00\u9875";
            mailListCodes[1] = 9983;
            rows[count + 2] = "\u4e0b\u4e00\u9875";
            detailList[count + 2] = "\u4e0b\u4e00\u9875";
            mailListCodes[count + 2] = 9984;
            i = 0;
            while (i < count) {
                    int id = stream.readInt();
                    String from = stream.readUTF();
                    String time = stream.readUTF();
                    String msg = stream.readUTF();
                    byte avatar = stream.readByte();
                    byte protectedFlag = stream.readByte();
                    String detail = new StringBuffer().append("\u53d1\u4ef6\u4eba:").append(from).append("\n").append("\u65f6\u95f4:").append(time).append("\n").append("\u5185\u5bb9:").append(msg).toString();
                    rows[i + 2] = new StringBuffer().append(protectedFlag == 1 ? "[\u4fdd\u62a4]" : "").append(from).toString();
                    detailList[i + 2] = detail;
                    mailListCodes[i + 2] = id;
                    // lowestMailId starts at -1, which no smaller id would replace, so the first id
                    // seeds it. It ends as the smallest id and highestMailId as the largest.
                    if (first) {
                        first = false;
                        lowestMailId = id;
                    }
                    if (highestMailId < id) {
                        highestMailId = id;
                    }
                    if (lowestMailId > id) {
                        lowestMailId = id;
                    }
                    byte[] packed = GameState.packMessage(id, from, time, msg, avatar, protectedFlag);
                    // Mails with the same id replace each other in attachments but still fill
                    // separate rows.
                    attachments.put(new Integer(id), packed);
                    i++;
            }
        }
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, rows, null, -1, -1, -1, -1, detailList, 0, 0);
        state = 67;
        setCommands(okCommand, null);
    }

    final void showMailList(Hashtable table) {
        String[] rows = null;
        String[] details = null;
        int count = table.size();
        if (table == null || count == 0) {
            rows = new String[] {"\u65e0\u90ae\u4ef6"};
            mailListCodes = new int[] {-99};
        } else {
            rows = new String[count + 3];
            details = new String[count + 3];
            mailListCodes = new int[count + 3];
            rows[0] = labels[6];
            details[0] = new StringBuffer().append("\u603b\u90ae\u4ef6\u6570:").append(count).toString();
            mailListCodes[0] = -99;
            rows[1] = "\u4e0a\u4e00\u9875";
            details[1] = "\u4e0a\u4e00\u9875";
            mailListCodes[1] = 9983;
            rows[count + 2] = "\u4e0b\u4e00\u9875";
            details[count + 2] = "\u4e0b\u4e00\u9875";
            mailListCodes[count + 2] = 9984;
            int i = 0;
            byte[] packed = null;
            int id = 0;
            // Rows follow Hashtable enumeration order, not id order. The row layout matches
            // readMailList.
            Enumeration en = table.elements();
            while (en.hasMoreElements()) {
                packed = (byte[]) en.nextElement();
                id = ((Integer) GameState.unpackMessage(1, packed)).intValue();
                int flag = ((Integer) GameState.unpackMessage(6, packed)).intValue();
                String from = (String) GameState.unpackMessage(2, packed);
                rows[i + 2] = new StringBuffer().append(flag == 1 ? "[\u4fdd\u62a4]" : "").append(from).toString();
                details[i + 2] = GameState.formatMessage(packed);
                mailListCodes[i + 2] = id;
                i++;
            }
        }
        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, rows, null, -1, -1, -1, -1, details, 0, 0);
        state = 67;
        setCommands(okCommand, null);
    }

    private int readTurnData(DataInputStream stream)
throws Exception {
    battleTime = stream.readInt();
    byte round = stream.readByte();
    Unit.status = stream.readByte();
    roundNumber = round;
    // The countdown starts 5000 below the value sent and is measured from timeStamp, which is set
    // on the next line.
    GameState.countdown = stream.readInt() - 5000;
    GameState.timeStamp = System.currentTimeMillis();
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
    GameState.outcome = stream.readByte();
    // When the flag byte is positive, the rest of the packet is the stats panel.
    if (stream.readByte() > 0) {
        ScrollMenu.currentInstance = readStatsPanel(stream);
    }
    return 0;
}

    final int handleBattleEvent(int phase, int arg) {
        switch (phase) {
            case 1: {
                if (MainMidlet.display.getCurrent() == sharedForm) {
                    String text = "\u6218\u6597\u5b8c\u7ed3:";
                    switch (GameState.outcome) {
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
                GameState.timeStamp = System.currentTimeMillis() + 10000L;
                break;
            }
            case 2: {
                Unit unit;
                int offset = 0;
                // Key 35 is handled as 8995 before it reaches processCommand.
                if (arg == KEY_POUND) {
                    arg = 8995;
                }
                cursor = processCommand(arg, cursor, false);
                if (GameState.timeStamp < System.currentTimeMillis()) {
                    return 14;
                }
                frameCount++;
                if (GameState.outcome == 0) {
                    // A player in slot 6 or higher animates slots 6-13. Otherwise slots 0-7 are
                    // animated.
                    if (Unit.player.slotIndex >= 6) {
                        offset = 6;
                    }
                    for (int k = 0 + offset; k < 8 + offset; k++) {
                        if ((unit = Unit.slots[k]) != null) {
                            // Poses cycle every two frames. Frames 0-7 give 2,2,1,1,0,0,1,1.
                            unit.spriteFrame = (byte) ((frameCount >> 1 & 3) == 0 ? 2 : frameCount >> 1 & 1);
                        }
                    }
                }
                ScriptEvent.processEvents();
                // A menu key ends the wait only while this canvas is the displayed screen.
                if (ScrollMenu.currentInstance != null && MainMidlet.display.getCurrent() == this && ScrollMenu.currentInstance.handleKey(arg, keyState) >= 0) {
                    ScrollMenu.currentInstance = null;
                    return 14;
                }
                break;
            }
            case 3:
                ScrollMenu.currentInstance = null;
                GameState.battleId = -1;
                Unit.player.spriteFrame = 0;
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
    // Any bytes left after the item rows are read as player stats.
    if (stream.available() > 0) {
        Unit.readPlayerStats(stream);
    }
    return new ScrollMenu(10, GameState.screenWidth - 60,
                                     GameState.screenHeight - 20, 55,
                                     labels, values, -1, -1, -1, -1, null,
                                     1, 0);
}

    final int handleTurnEvent(int phase, int arg) {
        switch (phase) {
            case 1:
                // The update is skipped when outcome is -1, and a finished run then returns 21
                // instead of 24.
                if (GameState.outcome != -1) {
                    sendStateUpdate(false);
                }
                break;

            case 2: {
                cursor = processCommand(arg, cursor, false);
                if (ScriptEvent.tick() <= 0) {
                    if (GameState.outcome == -1) {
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

    final int handleTimerEvent(int phase, int arg) {
        String url;
        switch (phase) {
            case 1: {
                url = GameState.toHex(ScriptEvent.encodeAll(ScriptEvent.pendingEvents.elements(), false));
                url = buildRequestUrl(31, GameState.saveKey, GameState.battleId, url);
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
                if (arg == KEY_SOFT2) {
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
                    url = buildRequestUrl(31, GameState.saveKey, GameState.battleId, url);
                    connection.enqueue(url);
                }
                break;
            }

            case 4:
                paintTurnWait(graphics);
                break;

            case 3:
                Unit.status = 0;
                break;

        }
        return 0;
    }

	int selection = 0;
	int selectionSize = 0;
	byte[] pendingData = null;

	String[] textLines = null;
	public static Vector pendingList;
	public static int[] values;
	int targetIndex = -1;
	int targetCount = 0;

	int powerLevel = 0;
	boolean gaugeActive = false;
	int menuIndex = 0;
	boolean menuActive = false;
	int chosenItemId = -1;

	final int handleBattleAction(int phase, int input) {
		switch (phase) {
			case 1:
				ScriptEvent.pendingEvents.removeAllElements();
				needsRedraw = true;

				if (cursor < 0 || cursor > 11)
					cursor = 0;

				// target the side opposite to our own slot
				int minPos;
				int maxPos;
				if (Unit.player.slotIndex >= 6)
				{
					minPos = 0;
					maxPos = 5;
				} else {
					minPos = 6;
					maxPos = 11;
				}

				// Because the start is maxPos, the forward scan is empty. This picks the lowest
				// occupied slot below maxPos, or maxPos itself if there is none.
				cursor = nextOccupiedSlot((byte) maxPos, (byte) minPos, (byte) maxPos);

				// skip over units that are already dead
				for (boolean searching = true; searching == true;) {
					for (int j = 0; j < Unit.slots.length; j++) {
						if (Unit.slots[j] != null)
							if ((Unit.slots[j].slotIndex == cursor)) {
								if ((Unit.slots[j].hp <= 0)) {
									cursor = nextOccupiedSlot(cursor, (byte) minPos, (byte) maxPos);
								} else {
									searching = false;
								}
							}

						if ((j + 1) == Unit.slots.length) {
							searching = false;
						}
					}

				}

				for (int i = 0; i < Unit.slots.length; i++)
					if ((Unit.slots[i] != null)) {
						Unit.slots[i].flags &= ~0x10;
					}

				state = 0;
				ScrollMenu.currentInstance = null;

				nextRefreshTime = System.currentTimeMillis() + 2000L;

				Unit.status = 0;
				powerLevel = 0;
				menuActive = true;
				menuIndex = 0;
				gaugeActive = false;
				state = 10;

				setCommands(okCommand, null);
				break;
			case 2:
				if (Unit.player.hp <= 0)
				{
					return 22;
				}

				if (Unit.slots[Unit.player.slotIndex] == null) {
					return 22;
				}

				ScriptEvent.processEvents();

				long timeNow = System.currentTimeMillis();
				// The countdown is charged only after more than 200 ms have passed. The elapsed
				// time is then subtracted in one step.
				if ((timeNow - GameState.timeStamp) > 200L) {
					timeNow = System.currentTimeMillis();
					GameState.countdown -= (timeNow - GameState.timeStamp);
					GameState.timeStamp = timeNow;
				}

				if (!MapView.paused) {
					// State 53 is exempt from the timeout so the power gauge can still be
					// confirmed. A lone end-turn event is queued twice so the queue reaches size
					// 2, the size that the round label in case 4 shows as finished.
					if ((ScriptEvent.pendingEvents.size() >= 1) || ((GameState.countdown <= 0) && (state != 53)))
					{
						ScriptEvent endTurn = new ScriptEvent((byte) 25, Unit.player.serial, (short) 3, (short) -1, -1);
						ScriptEvent.pendingEvents.addElement(endTurn);
						if (ScriptEvent.pendingEvents.size() == 1)
							ScriptEvent.pendingEvents.addElement(endTurn);

						return 22;
					}

				}

				// Keys drive the battle menus only while no popup is open and this canvas is on
				// screen.
				if ((ScrollMenu.currentInstance == null) && (MainMidlet.display.getCurrent() == this)) {
					switch (state) {
						case 10:
						{
							switch (input) {
								case KEY_NUM4:
									--menuIndex;
									if (menuIndex < 0) {
										menuIndex = actionLabels.length - 1;
									}
									break;
								// 65536 is handled the same as the 53 select key throughout.
								case KEY_SOFT1:
								case KEY_NUM5:
									// menuIndex wraps on actionLabels.length but indexes menuKeys.
									// actionLabels must therefore not be longer than menuKeys,
									// which has six entries.
									input = menuKeys[menuIndex];
									state = 0;
									menuActive = false;
									break;
								case KEY_NUM6:
									++menuIndex;
									if (menuIndex > (actionLabels.length - 1))
										menuIndex = 0;
									break;
							}
							break;
						}
						case 52:
							switch (input) {
								case KEY_NUM2:
								case KEY_NUM4:
									if(Unit.player.facingDir == 3)
										cursor = prevOccupiedSlot(cursor, (byte)0,(byte)5);
									else
										cursor = nextOccupiedSlot(cursor, (byte)6,(byte)11);
									break;
								case KEY_SOFT1:
								case KEY_NUM5:
									input = 555;
									break;
								case KEY_NUM6:
								case KEY_NUM8:
									if(Unit.player.facingDir == 3)
										cursor = nextOccupiedSlot(cursor, (byte)0,(byte)5);
									else
										cursor = prevOccupiedSlot(cursor, (byte)6,(byte)11);
									break;
							}
							break;
						case 54: {
							switch (input) {
								case KEY_NUM1:
									cursor = nextOccupiedSlot(cursor, (byte) 0, (byte) 5);
									break;
								case KEY_NUM2:
								case KEY_NUM4:
									cursor = prevOccupiedSlot(cursor, (byte) 0, (byte) 11);
									break;
								case KEY_NUM3:
									cursor = nextOccupiedSlot(cursor, (byte) 6, (byte) 11);
									break;
								case KEY_SOFT1:
								case KEY_NUM5:
									// A type 7 event carries the target slot and the item id
									// chosen in state 6.
									ScriptEvent useItem = new ScriptEvent((byte) 25, GameState.saveKey, (short) 7, (short) cursor, chosenItemId);
									ScriptEvent.pendingEvents.addElement(useItem);
									input = 777;
									break;
								case KEY_NUM6:
								case KEY_NUM8:
									cursor = nextOccupiedSlot(cursor, (byte) 0, (byte) 11);
									break;
							}
							break;
						}
						// While the gauge runs, powerLevel cycles 0..8 on each tick. Confirming, or
						// the countdown running out, turns the current value into the power of the
						// type 1 action built for 888.
						case 53: {
							if ((input != KEY_NUM5) && (input != KEY_SOFT1) && (GameState.countdown > 0))
							{
								if (gaugeActive == true)
									++powerLevel;

								if (powerLevel > 8)
									powerLevel = 0;
							}
							else {
								input = 888;
							}

							break;
						}
					}

					if (input == 65539) {
						menuActive = true;
						state = 10;
						setCommands(okCommand, null);
					} else if (input == 555) {
						state = 53;
						setCommands(okCommand, null);
						gaugeActive = true;
						break;
					} else if (input == 888) {
						sleepAtLeast(500L);
						menuActive = true;
						gaugeActive = false;
						state = 10;
					} else if ((input != 777) && (
							(menuActive) || (state == 53) || (state == 52) || (state == 54)))
							break;
				}

				if ((ScrollMenu.currentInstance != null) && (MainMidlet.display.getCurrent() == this)) {
					if (input == KEY_SOFT2)

					{
						ScrollMenu.currentInstance = null;
						menuActive = true;
						state = 10;
						setCommands(okCommand, null);
						break;
					}

					if (input == KEY_SOFT1)
						input = KEY_NUM5;

					switch (state) {
						case 6:
							input = mapKeyAction(input, ScrollMenu.currentInstance, menuIds);
							if (input <= 0) {
								break;
							}

							// mapKeyAction yields menu ids. Subtracting 1000 gives the item id.
							input -= 1000;

							Item2 item = Item2.findFirstByItemId(input);
							// Only items in categories 1, 2 or 4 can be used in battle. Any
							// other item shows a message and leaves the menu open.
							if((Item2.categoryOfId(item.itemId) != 1) && (Item2.categoryOfId(item.itemId) != 2) && (Item2.categoryOfId(item.itemId) != 4)){
								showSystemMessage("不能使用:" + item.name);
								input = 0;
								break;
							}
							chosenItemId = item.itemId;

							// 222 moves on to target selection in state 54, with chosenItemId
							// holding the chosen item.
							input = 222;
							break;
						case 11: {
							input = mapKeyAction(input, ScrollMenu.currentInstance, statCodes);
							if (input <= 0) {
								break;
							}

							ScriptEvent action = new ScriptEvent((byte) 25, GameState.saveKey, (short) 2, (short) cursor, (short) input);
							ScriptEvent.pendingEvents.addElement(action);
						}
					}

					if (input != 0) {
						if (input == 222) {
							state = 54;
							ScrollMenu.currentInstance = null;
							setCommands(okCommand, backCommand);
							break;
						} else if (ScrollMenu.currentInstance != null) {
							ScrollMenu.currentInstance = null;
							state = 0;
							menuActive = true;
							state = 10;
							setCommands(okCommand, null);
						}
					}
				}

				if (input != 0)
					cursor = processCommand(input, cursor, true);

				// If the map is not paused and events are queued or time is out, the turn is
				// closed with an end-turn event instead of reopening the menu.
				if ((MapView.paused) || ((ScriptEvent.pendingEvents.size() < 1) && (GameState.countdown > 0))) {
					if ((ScrollMenu.currentInstance == null) && (input != KEY_NUM0) && (state != 53) &&
							(state != 52)) {

						menuActive = true;
						menuIndex = 0;
						state = 10;
					}
				} else {
					ScriptEvent endTurn = new ScriptEvent((byte) 25, Unit.player.serial, (short) 3, (short) -1, -1);

					ScriptEvent.pendingEvents.addElement(endTurn);
					if (ScriptEvent.pendingEvents.size() == 1)
						ScriptEvent.pendingEvents.addElement(endTurn);
					return 22;
				}

				break;
			case 3:
				clearCommands();
				ScrollMenu.currentInstance = null;
				break;
			case 4: {
				String barText = "回合" + (roundNumber + 1);
				switch (ScriptEvent.pendingEvents.size()) {
					case 0:
					case 1:
						barText = new StringBuffer().append(barText).append(" 计划").toString();
						break;
					case 2:
						barText = new StringBuffer().append(barText).append(" 结束").toString();
						break;
					default:
						barText = new StringBuffer().append(barText).append("[BUG]").append(ScriptEvent.pendingEvents.size()).toString();
				}

				if (gaugeActive) {
					barText = "请确定力量";
				}

				// The countdown is in milliseconds. For example, 12500 is shown as 12.
				board.topBarText = new StringBuffer().append(barText).append(" (").append(GameState.countdown / 1000).append(")").toString();

				board.drawFullScene(graphics);

				if (!menuActive) {
					board.drawCellLabel(graphics, cursor);
				}

				board.drawDebugInfo(graphics, (char) (prefixKey >> 8), connection.hasWork());
				board.drawOverlayObjects(graphics);

				// Screens 128 pixels wide or narrower draw the energy bar only while the gauge is
				// active.
				if (GameState.screenWidth <= 128) {
					if (gaugeActive)
						board.drawEnergyBar(graphics, powerLevel, GameState.screenWidth, 0);
				} else {
					board.drawEnergyBar(graphics, powerLevel, GameState.screenWidth, 0);
				}

				board.drawBottomMenuAlt(graphics, menuIndex, menuActive);

				if (ScrollMenu.currentInstance == null) {
					break;
				}

				ScrollMenu.currentInstance.paint(graphics);

				break;
			}
		}

		return 0;
	}

	/**
	 * The first switch moves the cursor or toggles the UI. With buildActions false, it returns before any
	 * action is built.
	 */
	final byte processCommand(int command, byte pendingSlot, boolean buildActions) {

		ScriptEvent event = null;
		switch (command) {
			case KEY_SOFT1:
				commitChatInput();
				break;
			case 10794:
				MapView.showLabels = !MapView.showLabels;
				break;
			case 8995:
				showChat();
				break;
			case KEY_NUM3:
				pendingSlot = nextOccupiedSlot(pendingSlot, (byte) 6, (byte) 11);
				break;
			case KEY_NUM1:
				pendingSlot = nextOccupiedSlot(pendingSlot, (byte) 0, (byte) 5);
				break;
			case KEY_NUM2:
				// step back by two, staying inside the same group of six slots
				int group = pendingSlot / 6;
				// Worked example: slot 7 gives group 1 and (7 - 2 + 6) % 6 = 5, so the result is
				// 11. Slot 2 gives 0.
				pendingSlot = (byte) (((pendingSlot - 2 + 6) % 6) + group * 6);
				break;
			case KEY_NUM4:
				// Even slots jump to the other group of six: slot 6 goes to 1, and slot 0 goes to
				// -5 + 12 = 7. Odd slots step down by one.
				if ((pendingSlot & 0x1) == 0) {
					byte k = (byte) (pendingSlot - 5);
					pendingSlot = (byte) ((k + 12) % 12);
				} else {
					--pendingSlot;
				}
				break;
			case KEY_NUM8:
				// step forward by two, staying inside the same group of six slots
				int slotGroup = pendingSlot / 6;
				// Worked example: slot 10 gives group 1 and (10 + 2) % 6 = 0, so the result is 6.
				pendingSlot = (byte) (((pendingSlot + 2) % 6) + slotGroup * 6);
				break;
			case KEY_NUM6:
				// Odd slots jump to the other group of six: slot 1 goes to 6, and slot 11 goes to
				// 16 % 12 = 4. Even slots step up by one.
				if ((pendingSlot & 0x1) != 0) {
					byte j = (byte) (pendingSlot + 5);
					pendingSlot = (byte) ((j + 12) % 12);
				} else {
					++pendingSlot;
				}
				break;
			case 65539:
				MainMidlet.display.setCurrent(this);
				form = null;
				break;
		}

		if (!buildActions) {
			return pendingSlot;
		}

		switch (command) {
			case KEY_NUM0:
				state = 52;
				setCommands(backCommand, null);
				break;
			case KEY_NUM7:
				event = new ScriptEvent((byte) 25, Unit.player.serial, (short) 5, (short) -1, -1);
				break;
			case KEY_NUM9:
				event = new ScriptEvent((byte) 25, Unit.player.serial, (short) 3, (short) -1, -1);
				break;
			case 888:
				event = new ScriptEvent((byte) 25, Unit.player.serial, (short) 1, (short) pendingSlot, powerLevel);
				break;
			case 10803:
				event = new ScriptEvent((byte) 25, Unit.player.serial, (short) 6, (short) -1, -1);
				break;
			case 10805:
				showItemList(Item2.bagItems, 6);

				setCommands(okCommand, cancelCommand);
				break;
		}

		if (event != null) {
			// At most two events may be pending per round. A third action is refused and leaves
			// the queue unchanged.
			if (ScriptEvent.pendingEvents.size() >= 2) {
				showSystemMessage("不能再行动");
				return pendingSlot;
			}

			ScriptEvent.pendingEvents.addElement(event);
		}

		return pendingSlot;
	}

	/**
	 * Scans forward from the slot after pendingSlot to maxPos, then wraps from minPos. If no other
	 * slot in range is occupied, the start slot is returned, whether or not it is occupied.
	 * Unit.slots must have at least maxPos + 1 entries.
	 */
	final byte nextOccupiedSlot(byte pendingSlot, byte minPos, byte maxPos) {
		if ((pendingSlot < minPos) || (pendingSlot > maxPos)) {
			pendingSlot = minPos;
		}

		for (byte i = (byte) (pendingSlot + 1); i <= maxPos; i = (byte) (i + 1)) {
			if (Unit.slots[i] != null) {
				return i;
			}
		}

		for (byte i = minPos; i < pendingSlot; i = (byte) (i + 1)) {
			if (Unit.slots[i] != null) {
				return i;
			}
		}

		return pendingSlot;
	}

	final byte prevOccupiedSlot(byte pendingSlot, byte minPos, byte maxPos) {
		if ((pendingSlot < minPos) || (pendingSlot > maxPos)) {
			pendingSlot = minPos;
		}

		for (byte i = (byte) (pendingSlot - 1); i >= minPos; i = (byte) (i - 1)) {
			if (Unit.slots[i] != null) {
				return i;
			}
		}

		for (byte i = maxPos; i > pendingSlot; i = (byte) (i - 1)) {
			if (Unit.slots[i] != null) {
				return i;
			}
		}

		return pendingSlot;
	}

	/**
	 * eventData is appended as the last parameter without escaping. A null eventData leaves d empty.
	 */
	static final String buildRequestUrl(int type, int playerId, int battleId, String eventData) {
		String url = new StringBuffer().append(GameState.gameServerAddresses[GameState.gameServerIndex]).append("/k/h?r=").toString();

		url = new StringBuffer().append(url).append(type).append("&p=").append(playerId).append("&battleID=").append(battleId).
				append("&round=").append(GameCanvas.roundNumber).append("&t=").append(GameCanvas.battleTime).append("&d=").toString();

		if (eventData != null) {
			url = new StringBuffer().append(url).append(eventData).toString();
		}
		return url;
	}

	final void sendBattleReport(int battleId) {
		ScriptEvent pending = null;

		// Id -1 queues a type 11 event with the low 7 bits of the map byte under the player.
		// mapData is indexed by row, then column.
		if(battleId == -1){
			byte x = Unit.player.gridX;
			byte y = Unit.player.gridY;

			byte data = (byte)(MapView.mapData[y][x] & 0x7f);
			pending = new ScriptEvent((byte) 11, Unit.player.serial, (short)data, (short) -1, -1);

			ScriptEvent.pendingEvents.addElement(pending);
		}

		String eventData = ScriptEvent.exportPending(true);
		// The pending events are exported before the queue is cleared, so none are lost or sent
		// twice.
		ScriptEvent.clearAllEvents();

		byte flags = computeFlags();

		String imageIds = "";
		Enumeration imageKeys = MapView.imageCache.keys();

		// Each cached image id is followed by a comma, including the last one.
		while (imageKeys.hasMoreElements()) {
			imageIds = new StringBuffer().append(imageIds).append(imageKeys.nextElement()).append(",").toString();
		}

		String url = new StringBuffer().append(GameState.gameServerAddresses[GameState.gameServerIndex]).append("/k/h?r=").toString();

		url = new StringBuffer().append(url).append(37).append("&p=").append(GameState.saveKey).append("&t=").append(GameCanvas.battleTime).append("&mapID=").append(MapView.mapId).
				append("&lf=").append(flags).append("&m=").append(imageIds).append("&d=").append(eventData).append("&battleID=").
				append(battleId).toString();
		url = new StringBuffer().append(url).append(takeMessageParam()).toString();
		connection.enqueue(url);
	}

	final int handleRoundEvent(int phase, int input) {
		int res = 0;
		switch (phase) {
			case 1:
				board.loadBtImages();
				currentRow = 0;

				needsRedraw = true;

				setCommands(null, cancelCommand);

				if (!connection.hasWork())
					sendBattleReport(GameState.battleId);

				entries.removeAllElements();
				break;
			case 3:
				clearCommands();
				ScriptEvent.clearAllEvents();
				MapView.selected = null;
				break;
			case 4:
				board.drawScene(graphics);
				board.drawDebugInfo(graphics, (char) (prefixKey >> 8), connection.hasWork());
				board.drawOverlayObjects(graphics);
				break;
			case 2:
			{
				// On the first tick, this only sets flag bit 0 and returns. Reports and packets
				// start on the next tick.
				if ((Unit.player.flags & 0x1) == 0) {
					Unit.player.flags |= 1;
					return 0;
				}

				if (input == KEY_SOFT2) {
					return 14;
				}

				ScriptEvent.processEvents();

				if (!connection.hasWork()) {
					sendBattleReport(GameState.battleId);
				}

				sleepAtLeast(50L);
				res = receivePacket();
			}
		}

		return res;
	}

	/**
	 * The read order is the packet layout and must match the sender field for field.
	 */
	final int readBattleTurn(DataInputStream packet) throws Exception {
		battleTime = packet.readInt();
		roundNumber = packet.readByte();
		Unit.status = packet.readByte();

		// A negative round aborts before the rest of the packet is read.
		if (roundNumber < 0) {
			showError(new StringBuffer().append("错误战斗回合:").append(roundNumber).toString(), null);
			return -1;
		}

		GameState.countdown = packet.readInt();
		// A 5000 ms margin is taken off the server countdown. For example, 30000 becomes 25000.
		GameState.countdown -= 5000;
		GameState.timeStamp = System.currentTimeMillis();

		if (MainMidlet.display.getCurrent() == sharedForm) {
			addChatLine("[提示]你受到袭击");
		}

		GameState.battleId = packet.readInt();
		GameState.outcome = packet.readByte();
		Unit.clearAll();
		Unit.loadAll(packet, false, GameState.saveKey);

		board.loadMapData(packet, true);

		short len = packet.readShort();
		// Lengths of zero or below carry no data and are skipped.
		if (len > 0) {
			byte[] tiles = new byte[len];
			GameState.readFully(packet, tiles, 0, len);
			board.loadTileSet(tiles);
		}

		len = packet.readShort();
		if (len > 0) {
			byte[] tiles = new byte[len];
			GameState.readFully(packet, tiles, 0, len);
			board.appendTileSet(tiles);
		}

		int numImages;
		// read() returns 0..255, or -1 at end of stream, which skips the loop.
		if ((numImages = packet.read()) > 0) {
			for (int i = 0; i < numImages; i++) {
				byte idx = packet.readByte();
				Image image = MapView.readImage(packet);
				MapView.imageCache.put(new Integer(idx), image);
			}
		}

		pruneImages(5);

		GameState.placeAllInSlots(Unit.slots);

		// The stats panel is optional. It is read only if bytes remain and its flag byte is
		// positive.
		if ((packet.available() > 0) &&
				(packet.readByte() > 0)) {
			ScrollMenu.currentInstance = readStatsPanel(packet);
		}

		return 0;
	}

	// drops cached images no unit on the board still refers to, down to max entries
	public final void pruneImages(int max) {
		Enumeration keys = MapView.imageCache.keys();
		while (keys.hasMoreElements()) {
			if (MapView.imageCache.size() <= max) {
				break;
			}

			Integer imageId = (Integer) keys.nextElement();
			boolean inUse = false;
			for (int i = 0; i < Unit.slots.length; i++) {
				Unit peer;
				// Only units with a serial from 100 to 999 keep an image, matched by their tier
				// against the key's byte value.
				if (((peer = Unit.slots[i]) != null) && (peer.serial < 1000) && (peer.serial >= 100) &&
						(imageId.byteValue() == peer.tier)) {
					inUse = true;
					break;
				}
			}
			if (inUse)
				continue;
			MapView.imageCache.remove(imageId);
		}
	}

    int splashNextScreen = 26;

    // GameCanvas runs the login, menu and loading screens.
    // Each screen handler takes a phase (1 enter, 2 update, 3 leave, 4 paint)
    // and returns the id of the next screen, or 0 to stay.
    public final int runServerLogin(int phase, int action) {
        int result = 0;
        String message = "";
        byte[] serverReply = null;
        switch (phase) {
            case 1: {
                needsRedraw = true;
                String loginUrl = buildLoginUrl((byte) 62, GameState.accountName, GameState.accountPassword);
                String request = new StringBuffer().append(loginUrl).append("&server=").append(GameState.gameServerNames[GameState.gameServerIndex]).append("&p=").append(GameState.saveKey).toString();
                if (GameState.visitorLogin) {
                    request = new StringBuffer().append(request).append("&visitor=true").toString();
                    GameState.visitorLogin = false;
                }
                this.connection.enqueue(request);
                this.frameCount = 0;
                this.flashOn = action != 0;
                break;
            }
            case 2: {
                if (action == KEY_SOFT2) {
                    return 5;
                }
                if (ScrollMenu.currentInstance != null) {
                    if (action == KEY_SOFT1) {
                        action = KEY_NUM5;
                    }
                    if (ScrollMenu.currentInstance.handleKey(action, this.keyState) == 0) {
                        return 14;
                    }
                    break;
                }
                this.sleepAtLeast(500L);
                serverReply = this.connection.takeResult();
                if (serverReply == null) break;
                DataInputStream input = this.toStream(serverReply);
                try {
                    if ((result = input.readInt()) > 0) {
                        GameState.sessionId = input.readInt();
                        Unit.status = input.readByte();
                        message = input.readUTF();
                    }
                }
                catch (Exception ex) {
                    this.showError(texts[20], null);
                    return 5;
                }
                if (result > 0) {
                    GameState.saveKey = result;
                    GameState.inGame = true;
                    String[] buttons = {labels[0]};
                    String[] pages = {message};
                    ScrollMenu.currentInstance = new ScrollMenu(-1, 4, -1, -1, buttons, null, -1, GameState.lineHeight + GameState.lineHeight, -1, GameState.screenHeight - GameState.lineHeight - GameState.lineHeight - 4, pages, 1, 0);
                    setCommands(okCommand, null);
                    this.needsRedraw = true;
                    break;
                }
                if (result == -3) {
                    this.showError(texts[14], null);
                    return 5;
                }
                if (result == -4) {
                    this.showError(texts[11], null);
                    return 5;
                }
                if (result == -9) {
                    this.showError("\u4eba\u6570\u5df2\u6ee1", null);
                    return 5;
                }
                if (result == -12) {
                    this.showError("\u4e0d\u80fd\u4f7f\u7528\u6a21\u62df\u5668\u8fdb\u884c\u6e38\u620f", null);
                    return 5;
                }
                if (result == -2) {
                    this.showError("\u89d2\u8272\u4e0d\u5b58\u5728", null);
                    return 5;
                }
                this.showError(new StringBuffer().append(labels[5]).append(result).toString(), null);
                return 5;
            }
            case 3: {
                if (ScrollMenu.currentInstance != null) {
                    ScrollMenu.currentInstance = null;
                }
                this.texts = null;
                Unit.bySerial = null;
                this.clearCommands();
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

    public final int runVerifyAccount(int phase, int action) {
        String accountText = null;
        switch (phase) {
            case 1: {
                String serverHost = GameState.serverHosts[GameState.zoneIndex];
                String request = new StringBuffer().append(serverHost).append("/k/h?r=").toString();
                request = new StringBuffer().append(request).append("66&msisdn=").append(GameState.phoneNumber).append("&username=").append(GameState.toHex(GameState.toUtfBytes(GameState.accountName))).toString();
                this.connection.enqueue(request);
                this.frameCount = 0;
                setCommands(null, cancelCommand);
                break;
            }
            case 2: {
                if (action == KEY_SOFT2) {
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
                        GameState.vip = true;
                    } else if (status == 0) {
                        GameState.vip = false;
                    }
                    accountText = new StringBuffer().append("\u4f60\u662f").append(GameState.vip ? "VIP" : "\u666e\u901a").append("\u7528\u6237\n").toString();
                    String desc = input.readUTF();
                    accountText = new StringBuffer().append(accountText).append(desc).toString();
                }
                catch (IOException ex) {
                    this.showAlert("\u68c0\u67e5\u9519\u8bef", this.form);
                    return 5;
                }
                String[] buttons = {"\u540c\u610f", "\u4e0d\u540c\u610f"};
                String[] pages = {accountText, accountText};
                ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, buttons, null, -1, GameState.halfScreenHeight - 8, -1, GameState.halfScreenHeight, pages, -1, 2);
                setCommands(okCommand, cancelCommand);
                MainMidlet.display.setCurrent(this);
                this.needsRedraw = true;
                break;
            }
            case 3: {
                ScrollMenu.currentInstance = null;
                this.clearCommands();
                break;
            }
            case 4: {
                MapView.drawCheckerboard(this.graphics, 16636644, 16561611, 16, 16);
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
                this.splashNextScreen = action == 1 ? 26 : 3;
                this.deadline = System.currentTimeMillis() + 1000L;
                break;
            }
            case 2: {
                if (action == KEY_POUND) {
                    return this.splashNextScreen;
                }
                if (System.currentTimeMillis() > this.deadline) {
                    return this.splashNextScreen;
                }
                break;
            }
            case 3: {
                this.backBuffer = null;
                break;
            }
            case 4: {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                if (this.backBuffer == null) break;
                this.graphics.drawImage(this.backBuffer, GameState.halfScreenWidth, GameState.halfScreenHeight, 3);
            }
        }
        return 0;
    }

    public final int runAnimation(int phase, int key) {
        switch (phase) {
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
                this.board.drawAnimatedCheckerboard(this.graphics, 16636644, 16561611, 16, 16);
                this.graphics.setColor(13124730);
                this.graphics.drawRect(0, 0, GameState.screenWidth - 2, GameState.screenHeight - 2);
                this.graphics.drawRect(1, 1, GameState.screenWidth - 4, GameState.screenHeight - 4);
                this.graphics.drawRect(2, 2, GameState.screenWidth - 6, GameState.screenHeight - 6);
                this.graphics.setColor(14964883);
                this.graphics.drawRoundRect(2, 2, GameState.screenWidth - 6, GameState.screenHeight - 6, 10, 10);
                if (this.arrowImages != null) {
                    this.graphics.drawImage(this.arrowImages[0], GameState.halfScreenWidth, GameState.screenHeight - 36 >> 1, 3);
                    if (GameState.screenHeight > 129) {
                        this.graphics.drawImage(this.arrowImages[1], GameState.halfScreenWidth, GameState.screenHeight - 4, 33);
                    }
                }
                if (this.flashOn) {
                    this.graphics.setColor(16711808);
                    this.graphics.drawString("\u6309\u4efb\u610f\u952e", GameState.halfScreenWidth, (GameState.screenHeight > 129 ? 93 + (GameState.screenHeight - 36 - 93 >> 2) * 3 : GameState.screenHeight - 5), 33);
                }
            }
        }
        return 0;
    }

    public final int runMainMenu(int phase, int action) {
        switch (phase) {
            case 1: {
                Unit.clearAll();
                Unit.player = null;
                Unit.mailNoticeShown = false;
                ScriptEvent.clearAllEvents();
                ScriptEvent.eventList = null;
                ScriptEvent.eventIndex = -1;
                ScriptEvent.sceneMapId = -1;
                GameState.roomId = -1;
                GameState.tableId = -1;
                ScriptEvent.messageEvents.removeAllElements();
                GameState.inGame = false;
                this.board.pulse = 0;
                this.active = true;
                if (this.texts == null) {
                    this.texts = this.loadStringArray("/l");
                }
                GameState.versionText = new StringBuffer().append(MainMidlet.instance.getAppProperty("MIDlet-Version")).append("  ").append(this.texts[26]).toString();
                helpText = this.texts[25];
                setCommands(okCommand, null);
                setCommandListener(this);
                String[] labels = new String[]{this.texts[29], this.texts[0], this.texts[1], this.texts[30], this.texts[2], this.texts[4]};
                ScrollMenu.currentInstance = new ScrollMenu(GameState.halfScreenWidth - 50, GameState.lineHeight + (GameState.screenHeight > 161 ? 20 : 0), 100, GameState.screenHeight - (GameState.lineHeight << 1) - 10, labels, null, -1, -1, -1, -1, null, -1, 2, 3, 1, 0, 1, 1);
                this.needsRedraw = true;
                this.board.pulse = 0;
                break;
            }
            case 2: {
                this.connection.takeResult();
                if (ScrollMenu.currentInstance == null || action == 0) break;
                if (action == KEY_SOFT2) {
                    return 2;
                }
                if (action == KEY_SOFT1) {
                    action = KEY_NUM5;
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
                this.clearCommands();
                ScrollMenu.currentInstance = null;
                GameState.versionText = null;
                System.gc();
                break;
            }
            case 4: {
                MapView.drawBackground(this.graphics);
                this.board.drawAnimatedCheckerboard(this.graphics, 16699617, 16621765, 16, 16);
                this.graphics.setColor(13124730);
                this.graphics.drawRect(0, 0, GameState.screenWidth - 2, GameState.screenHeight - 2);
                this.graphics.drawRect(1, 1, GameState.screenWidth - 4, GameState.screenHeight - 4);
                this.graphics.drawRect(2, 2, GameState.screenWidth - 6, GameState.screenHeight - 6);
                this.graphics.setColor(14964883);
                this.graphics.drawRoundRect(2, 2, GameState.screenWidth - 6, GameState.screenHeight - 6, 10, 10);
                if (ScrollMenu.currentInstance != null) {
                    ScrollMenu.currentInstance.paint(this.graphics);
                    MapView.resetGraphics(this.graphics);
                    MapView.drawColoredOutlinedText(this.graphics, 16224175, 16777215, GameState.versionText, GameState.halfScreenWidth, GameState.screenHeight - 4, 33);
                }
                if (GameState.screenHeight <= 161) break;
                this.graphics.drawImage(board.arrowImages[0], GameState.halfScreenWidth, GameState.lineHeight + 20, 33);
            }
        }
        return 0;
    }

    final int runHelpForm(int phase, int action) {
        switch (phase) {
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
        String url = type != 60 && type != 61 ? GameState.gameServerAddresses[GameState.gameServerIndex] : GameState.serverHosts[GameState.zoneIndex];
        url = new StringBuffer().append(url).append("/k/h?r=").toString();
        url = new StringBuffer().append(url).append(type).append("&username=").append(GameState.toHex(GameState.toUtfBytes(account))).append("&password=").append(password).append("&op=").append(GameState.phase).append("&ver=").append(GameState.clientVersion).toString();
        return url;
    }

    static final String buildRequestUrl(byte type, int playerId) {
        String url;
        url = GameState.gameServerAddresses[GameState.gameServerIndex];
        url = new StringBuffer().append(url).append("/k/h?r=").toString();
        url = new StringBuffer().append(url).append(type).append("&p=").append(playerId).toString();
        return url;
    }

    final int runLoginRequest(int phase, int action) {
        switch (phase) {
            case 1: {
                this.needsRedraw = true;
                String url = GameCanvas.buildLoginUrl((byte) 60, GameState.accountName, GameState.accountPassword);
                this.connection.enqueue(url);
                this.frameCount = 0;
                setCommands(null, cancelCommand);
                break;
            }
            case 2: {
                this.sleepAtLeast(200L);
                ++this.frameCount;
                if (action == KEY_SOFT2) {
                    return 5;
                }
                byte[] serverReply = this.connection.takeResult();
                if (serverReply == null) break;
                DataInputStream serverReplyStream = this.toStream(serverReply);
                int result = this.readRoleList(serverReplyStream);
                GameState.closeLoginReply(serverReplyStream);
                if (result > 0) {
                    return 32;
                }
                if (result == -3 || result == -7) {
                    this.showError(this.texts[14], null);
                    return 5;
                }
                if (result == -4) {
                    this.showError(this.texts[11], null);
                    return 5;
                }
                if (result == -6) {
                    this.showError(this.texts[24], null);
                    return 5;
                }
                if (result == -17) {
                    this.showError(this.texts[38], null);
                    return 5;
                }
                if (result == -1 || result == -2) {
                    this.showError(this.texts[13], null);
                    return 5;
                }
                if (result == -9) {
                    this.showError(this.texts[20], null);
                    return 5;
                }
                if (result == -5) {
                    this.showError(this.texts[12], null);
                    return 5;
                }
                if (result == -12) {
                    this.showError("\u4e0d\u80fd\u4f7f\u7528\u6a21\u62df\u5668\u8fdb\u884c\u6e38\u620f", null);
                    return 5;
                }
                this.showError(new StringBuffer().append(this.texts[15]).append(result).toString(), null);
                return 5;
            }
            case 3: {
                this.clearCommands();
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
            buttonLabels[0] = new StringBuffer().append(buttonLabels[0]).append(" /").toString();
            buttonLabels[1] = new StringBuffer().append(buttonLabels[1]).append(" -").toString();
        }
        int i = 0;
        while (i < this.connection.results.size()) {
            buttonLabels[0] = new StringBuffer().append(buttonLabels[0]).append(" \\").toString();
            buttonLabels[1] = new StringBuffer().append(buttonLabels[1]).append(" |").toString();
            ++i;
        }
        if ("".equals(buttonLabels[0])) {
            buttonLabels[0] = "O";
            buttonLabels[1] = "o";
        }
    }

    private void paintTurnWait(Graphics g) {
        this.board.topBarText = new StringBuffer().append("\u56de\u5408").append(roundNumber + 1).append(" \u7b49\u5f85\u4e2d").toString();
        this.board.drawFullScene(g);
        this.board.drawDebugInfo(g, (char)(this.prefixKey >> 8), this.connection.hasWork());
        this.board.drawOverlayObjects(g);
        g.setColor(16777215);
        this.refreshWaitFrames();
        ++this.frameCount;
        g.drawString(buttonLabels[this.frameCount % 2], GameState.halfScreenWidth, GameState.halfScreenHeight, 17);
    }

    private void paintLoading(Graphics g) {
        MapView.resetGraphics(g);
        g.setColor(16432079);
        g.fillRect(0, GameState.halfScreenHeight - GameState.lineHeight, GameState.screenWidth, (GameState.lineHeight << 1) + 1);
        g.setColor(16777215);
        this.refreshWaitFrames();
        ++this.frameCount;
        g.setColor(15756970);
        g.drawString(new StringBuffer().append("\u8f7d\u5165\u4e2d").append(buttonLabels[this.frameCount % 2]).toString(), GameState.halfScreenWidth, GameState.halfScreenHeight - (GameState.lineHeight >> 1), 17);
        g.drawImage(this.board.arrowImages[0], GameState.screenWidth - (GameState.lineHeight >> 1), GameState.halfScreenHeight - GameState.lineHeight + 3, 40);
    }

    private void paintProgress(Graphics g) {
        this.progressPercent = (byte)(this.progressPercent + 25);
        if (this.progressPercent > 100) {
            this.progressPercent = 100;
        }
        if (this.progressPercent == 100 && this.progressMessage == null) {
            this.progressPercent = 99;
        }
        this.board.drawProgress(g, this.progressPercent, buttonLabels[0]);
        if (this.progressPercent == 100) {
            this.showingProgress = false;
            ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, null, null, 20, GameState.halfScreenHeight >> 1, GameState.screenWidth - 40, GameState.halfScreenHeight, new String[]{this.progressMessage}, -1, 1);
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
                    url = GameCanvas.buildLoginUrl((byte) 61, GameState.roleName, GameState.accountPassword);
                    url = new StringBuffer().append(url).append("&uid=").append(GameState.loginCode).append("&msisdn=").append(GameState.phoneNumber).append("&iconb=").append(this.gender * 3 + this.faceIndex).append("&icon=").append(this.gender * 3 + this.hairIndex).append("&sex=").append(this.gender).append("&age=").append(this.hintTexts[3]).toString();
                    url = new StringBuffer().append(url).append("&dob=").append(GameState.toHex(GameState.toUtfBytes(this.hintTexts[4]))).toString();
                    url = new StringBuffer().append(url).append("&contact=").append(GameState.toHex(GameState.toUtfBytes(this.hintTexts[6]))).toString();
                    url = new StringBuffer().append(url).append("&intro=").append(GameState.toHex(GameState.toUtfBytes(this.hintTexts[7]))).toString();
                    url = new StringBuffer().append(url).append("&province=").append(GameCanvas.provinceCode).toString();
                    url = new StringBuffer().append(url).append("&nr=0").toString();
                } else {
                    url = GameCanvas.buildLoginUrl((byte) 61, GameState.accountName, GameState.accountPassword);
                    url = new StringBuffer().append(url).append("&msisdn=").append(GameState.phoneNumber).toString();
                    url = new StringBuffer().append(url).append("&nr=1").toString();
                }
                this.connection.enqueue(url);
                setCommands(null, cancelCommand);
                break;
            }
            case 2: {
                if (action == KEY_SOFT2) {
                    return 5;
                }
                byte[] serverReply = this.connection.takeResult();
                if (serverReply == null) break;
                DataInputStream serverReplyStream = this.toStream(serverReply);
                int result = this.readRoleList(serverReplyStream);
                GameState.closeLoginReply(serverReplyStream);
                if (result > 0) {
                    GameState.saveKey = result;
                    return 32;
                }
                if (result == -3 || result == -1) {
                    this.showError(this.texts[23], null);
                    return 5;
                }
                if (result == -4) {
                    this.showError(this.texts[11], null);
                    return 5;
                }
                if (result == -16) {
                    this.showError("\u89d2\u8272\u540d\u5df2\u7ecf\u5b58\u5728", null);
                    return 5;
                }
                if (result == -17) {
                    this.showError(this.texts[38], null);
                    return 5;
                }
                if (result == -9) {
                    this.showError(this.texts[20], null);
                    return 5;
                }
                if (result == -5) {
                    this.showError(this.texts[12], null);
                    return 5;
                }
                if (result == -6) {
                    this.showError("\u5167\u6d4b\u671f\u95f4,\u6682\u65f6\u4e0d\u80fd\u6ce8\u518c\u6e38\u620f,\u8bf7\u7559\u610f\u5b98\u65b9\u516c\u62a5", null);
                    return 5;
                }
                if (result == -8) {
                    this.showError("\u975e\u6cd5\u7528\u6237\u540d", null);
                    return 5;
                }
                this.showError(new StringBuffer().append(this.texts[15]).append(result).toString(), null);
                return 5;
            }
            case 3: {
                this.clearCommands();
                break;
            }
            case 4: {
                this.paintLoading(this.graphics);
            }
        }
        return 0;
    }

    /**
     * Logout scene. Phase 1 sends the request, 2 waits for the answer,
     * 3 cleans up and 4 paints.
     */
    final int runLogout(int phase, int input)
    {
        switch(phase)
        {
        case 1:
        {
            needsRedraw = true;
            connection.enqueue(buildRequestUrl((byte)18, GameState.saveKey));
            deadline = System.currentTimeMillis() + 15000L;
            break;
        }

        case 2:
        {
            if(input == KEY_SOFT2)
            {
                return 2;
            }
            byte reply[];
            if((reply = connection.takeResult()) == null || System.currentTimeMillis() <= deadline && (reply.length < 1 || reply[0] != 18))
            {
                break;
            }
            if(reply.length >= 2 && reply[1] == -1)
            {
                return 31;
            }
            return 2;
        }

        case 3:
            battleTime = -1;
            break;

        case 4:
            MapView.resetGraphics(graphics);
            graphics.setColor(15756970);
            graphics.drawString(labels[9], GameState.halfScreenWidth, GameState.halfScreenHeight, 65);
            break;

        default:
            break;
        }
        return 0;
    }

    final int handleAccountDialog(int phase, int input)
    {
        int choice = 0;
        byte result;
        switch(phase)
        {
        default:
            break;

        case 1:
        {
            String choices[] = {
                "\u4fdd\u5b58", "\u4e0d\u4fdd\u5b58"
            };
            String question[] = {
                "\u76ee\u524d\u5c1a\u4e3a\u4e34\u65f6\u5e10\u53f7,\u662f\u5426\u4fdd\u7559\u6b64\u5e10\u53f7\u4fe1\u606f\u4ee5\u4fbf\u4e0b\u6b21\u767b\u5f55?"
            };
            ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, choices, null, -1, -1, -1, -1, question, 1, 0);
            state = 0;
            setCommands(null, okCommand);
            break;
        }

        case 2:
            switch(state)
            {
            case 0:
                if(ScrollMenu.currentInstance != null)
                {
                    if((choice = ScrollMenu.currentInstance.handleKey(input, keyState)) == 0)
                    {
                        String choices[] = {
                            "\u786e\u8ba4", "\u4fee\u6539"
                        };
                        String details[] = {
                            (new StringBuffer()).append("\u8bf7\u786e\u8ba4\u6216\u8f93\u5165\u60a8\u7684\u7528\u6237\u540d\u5bc6\u7801,\u4ee5\u4fbf\u4e0b\u6b21\u767b\u5f55\n\u5206\u533a:").append(GameState.zoneNames[GameState.zoneIndex]).append("\n\u7528\u6237\u540d:").append(Unit.player.name).append("\n").append("\u5bc6\u7801: ").append(GameState.accountPassword).toString()
                        };
                        ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, choices, null, -1, GameState.screenHeight - GameState.lineHeight * 4 - 2, -1, GameState.lineHeight * 4, details, 1, 0);
                        state = 1;
                        break;
                    }
                    if(choice == 1)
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
                    GameState.deleteSave();
                    return result;
                }
                break;

            case 1:
                if(ScrollMenu.currentInstance != null)
                {
                    if((choice = ScrollMenu.currentInstance.handleKey(input, keyState)) == 0)
                    {
                        if(!connection.hasWork())
                        {
                            sendAccountRequest(1, null, null, null);
                        }
                        ScrollMenu.currentInstance = null;
                    } else
                    if(choice == 1)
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

            case 2:
                String fields[] = null;
                switch(input)
                {
                case KEY_SOFT1:
                    if((fields = readFormValues(form)).length != 3)
                    {
                        break;
                    }
                    if(!connection.hasWork())
                    {
                        sendAccountRequest(2, fields[0], fields[1], fields[2]);
                    }
                    MainMidlet.display.setCurrent(this);
                    break;

                case KEY_SOFT2:
                    if(!connection.hasWork())
                    {
                        sendAccountRequest(1, null, null, null);
                    }
                    MainMidlet.display.setCurrent(this);
                    break;
                }
                if((result = handleResponse()) != 0)
                {
                    GameState.saveGame();
                    return result;
                }
                break;
            }
            break;

        case 3:
            form = null;
            ScrollMenu.currentInstance = null;
            break;

        case 4:
            graphics.setColor(15650013);
            graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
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
        TextField nameField = new TextField("\u7528\u6237\u540d", GameState.accountName, 10, TextField.ANY);
        TextField passwordField = new TextField("\u5bc6\u7801", GameState.accountPassword, 10, TextField.NUMERIC | TextField.PASSWORD);
        TextField nickField = new TextField("\u6635\u79f0", GameState.nickName, 10, TextField.ANY);
        form.append(nameField);
        form.append(passwordField);
        form.append(nickField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        MainMidlet.display.setCurrent(form);
    }

    public final void sendAccountRequest(int choice, String userName, String password, String nickName)
    {
        if(userName != null)
        {
            GameState.accountName = userName;
        } else
        {
            userName = "";
        }
        if(password != null)
        {
            GameState.accountPassword = password;
        } else
        {
            password = "";
        }
        String url = (new StringBuffer()).append(buildRequestUrl((byte)96, GameState.saveKey)).append("&username=").append(GameState.toHex(GameState.toUtfBytes(userName))).append("&pname=").append(GameState.toHex(GameState.toUtfBytes(nickName != null ? nickName : ""))).append("&msisdn=").append(GameState.toHex(GameState.toUtfBytes(password))).append("&lf=").append(choice).append("&pw=").append(GameState.toHex(GameState.toUtfBytes(GameState.accountPassword != null ? GameState.accountPassword : ""))).toString();
        connection.enqueue(url);
    }

    /**
     * Reads the account/registration response.
     * Returns 0 to continue, or 5 on success.
     */
    public final byte handleResponse()
    {
        byte reply[] = connection.takeResult();
        sleepAtLeast(50L);
        if(reply == null)
        {
            return 0;
        }
        if(reply.length >= 2 && reply[0] == 96)
        {
            String message;
            switch(reply[1])
            {
            default:
                form = null;
                ScrollMenu.currentInstance = null;
                MainMidlet.display.setCurrent(this);
                return 5;

            case -13:
                message = "\u5bc6\u7801\u592a\u77ed";
                break;

            case -8:
                message = "\u975e\u6cd5\u7528\u6237\u540d";
                break;

            case -1:
                message = "\u7528\u6237\u540d\u91cd\u590d\u6216\u89d2\u8272\u540d\u91cd\u590d!";
                break;
            }
            showAlert(message, form);
        }
        return 0;
    }

    public final void showError(String message, Exception exception)
    {
        needsRedraw = true;
        String buttons[] = {
            labels[0], "Details"
        };
        String pages[] = {
            message, (new StringBuffer()).append("stage=").append(screenId).append(" key=").append(key).append(" p=").append(GameState.saveKey).append("  ver=").append(GameState.clientVersion).append("  region=").append(GameState.zoneIndex).append("  server=").append(GameState.gameServerIndex).append("  Http.lastError=").append(ContentFetcher.lastError).toString()
        };
        if(exception != null)
        {
            pages[1] = (new StringBuffer()).append(pages[1]).append(exception.toString()).toString();
        }
        if(MainMidlet.display.getCurrent() instanceof Form)
        {
            MainMidlet.display.setCurrent(this);
        }
        activeMenu = new ScrollMenu(-1, -1, -1, -1, buttons, null, -1, -1, -1, -1, pages, 1, 0);
        activeMenu.itemCount = 1;
    }

    public final void showAlert(String message, Displayable displayable)
    {
        Alert alert;
        (alert = new Alert("", message, null, AlertType.INFO)).setTimeout(Alert.FOREVER);
        if(displayable == null)
        {
            displayable = this;
        }
        MainMidlet.display.setCurrent(alert, displayable);
    }

    private static DataInputStream toStream(byte bytes[])
    {
        try
        {
            return new DataInputStream(new ByteArrayInputStream(bytes));
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static final int readRoleList(DataInputStream stream)
    {
        int loginCode;
        byte serverCount;
        try
        {
            if((loginCode = stream.readInt()) < 0)
            {
                return loginCode;
            }
            if((serverCount = stream.readByte()) == 0)
            {
                return -1;
            }
        }
        catch(Exception exception)
        {
            return -9;
        }
        GameState.loginCode = loginCode;
        GameState.gameServerNames = new String[serverCount];
        GameState.gameServerAddresses = new String[serverCount];
        GameState.gameServerIps = new int[serverCount];
        for(int i = 0; i < serverCount; i++)
        {
            int ip;
            byte load;
            try
            {
                ip = stream.readInt();
                load = stream.readByte();
            }
            catch(Exception exception)
            {
                ip = 0;
                load = -1;
            }
            GameState.gameServerIps[i] = ip;
            GameState.gameServerAddresses[i] = GameState.ipToString(ip);
            GameState.gameServerNames[i] = (new StringBuffer()).append(i + 1).append(texts[17]).append(" ").append(texts[18]).append(load).append("%").toString();
        }

        try
        {
            byte roleCount;
            if((roleCount = stream.readByte()) > maxRoles)
            {
                roleCount = maxRoles;
            } else
            if(roleCount < 0)
            {
                return -9;
            }
            if(Unit.pending == null)
            {
                Unit.pending = new Vector();
            }
            Unit.pending.removeAllElements();
            for(int j = 0; j < roleCount; j++)
            {
                Unit role;
                (role = new Unit()).serial = stream.readInt();
                role.name = stream.readUTF();
                byte sex = stream.readByte();
                short level = stream.readShort();
                role.description = (new StringBuffer()).append("\u6027\u522b:").append(sex == 0 ? "\u5973" : "\u7537").append("  \u7b49\u7ea7:").append(level).toString();
                role.facingDir = 2;
                role.hp = 10;
                role.spriteFrame = 0;
                role.level = sex;
                role.pixelX = 10;
                role.pixelY = GameState.halfScreenHeight;
                role.tier = stream.readByte();
                role.hairStyle = stream.readByte();
                Unit.pending.addElement(role);
            }

            if(roleCount < maxRoles)
            {
                Unit createEntry;
                (createEntry = new Unit()).serial = -1;
                createEntry.name = "\u521b\u5efa\u89d2\u8272";
                createEntry.description = (new StringBuffer()).append("\u4f60\u8fd8\u53ef\u4ee5\u521b\u5efa").append(maxRoles - roleCount).append("\u4e2a\u89d2\u8272").toString();
                Unit.pending.addElement(createEntry);
            }
            if(roleCount > 0)
            {
                Unit deleteEntry;
                (deleteEntry = new Unit()).serial = -2;
                deleteEntry.name = "\u5220\u9664\u89d2\u8272";
                deleteEntry.description = "\u5220\u9664\u89d2\u8272";
                Unit.pending.addElement(deleteEntry);
            }
            return loginCode;
        }
        catch(Exception exception)
        {
            return -9;
        }
    }

    public static final void loadAccount(String fields[], boolean withPhoneNumber)
    {
        int i = 0;
        try
        {
            i++;
            GameState.accountName = fields[0];
            i++;
            GameState.accountPassword = fields[1];
            if(withPhoneNumber)
            {
                i++;
                GameState.phoneNumber = fields[2];
            }
            GameState.zoneIndex = (byte)GameState.parseIntSafe(fields[i++]);
            GameState.useCmwap = "true".equals(fields[i++]);
            GameState.rememberPassword = "true".equals(fields[i]);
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
            Form chatForm = new Form("\u804a\u5929\u5ba4");
            inputField = new TextField(labels[8], "", 40, TextField.ANY);
            chatForm.append(inputField);
            infoItem = new StringItem("\n", "");
            inputText = "";
            chatForm.append(infoItem);
            chatForm.addCommand(okCommand);
            chatForm.addCommand(backCommand);
            chatForm.setCommandListener(this);
            sharedForm = chatForm;
        }
        refreshChat();
        MainMidlet.display.setCurrent(sharedForm);
    }

    public static final void appendChat(String line)
    {
        ScriptEvent.showSpeechBubble(line);
        addChatLine(line);
    }

    public static final void addChatLine(String line)
    {
        if(line == null)
        {
            return;
        }
        if(messageList == null)
        {
            return;
        }
        for(; messageList.size() >= 10; messageList.removeElementAt(9));
        messageList.insertElementAt((new StringBuffer()).append(line).append("\n").toString(), 0);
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
        String text = "";
        String line;
        for(Enumeration enumeration = messageList.elements(); enumeration.hasMoreElements(); text = (new StringBuffer()).append(text).append(line).toString())
        {
            line = (String)enumeration.nextElement();
        }

        infoItem.setText(text);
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
    public final int processLogin(int phase, int input)
    {
        phaseSwitch:
        switch(phase)
        {
        case 1:
            buttonLabels = (new String[] {
                ".", "..", "..."
            });
            loginState = 0;
            retryCount = 0;
            break;

        case 2:
            switch(loginState)
            {
            case -1: 
                filterText = texts[39];
                frameCount = 0;
                loginState = -99;
                break;

            case 0:
                filterText = texts[31];
                if(frameCount % 30 == 29)
                {
                    loginState = 1;
                }
                break phaseSwitch;

            case 1:
                filterText = texts[32];
                if(GameState.accessRecord(1, null, "oldwish3") != null)
                {
                    GameState.loadSave();
                    loginState = 4;
                    break phaseSwitch;
                }
                setCommands(cancelCommand, null);
                loginState = 2;
                filterText = texts[33];
                break phaseSwitch;

            case 2:
                sleepAtLeast(200L);
                GameState.zoneIndex = 0;
                GameState.gameServerIndex = 0;
                GameState.rememberPassword = true;
                if(input == KEY_SOFT2)
                {
                    return 5;
                }
                GameState.phoneNumber = "";
                String url = (new StringBuffer()).append(GameState.serverHosts[GameState.zoneIndex]).append("/k/h?r=").append(95).append("&msisdn=").append(GameState.phoneNumber).append("&op=").append(GameState.phase).append("&ver=").append(GameState.clientVersion).toString();
                connection.enqueue(url);
                loginState = 3;
                break phaseSwitch;

            case 3:
                sleepAtLeast(200L);
                if(input == KEY_SOFT2)
                {
                    return 5;
                }
                byte accountReply[];
                if((accountReply = connection.takeResult()) == null)
                {
                    break phaseSwitch;
                }
                if(accountReply.length < 1)
                {
                    loginState = -1;
                    break phaseSwitch;
                }
                if(accountReply.length == 1 && accountReply[0] == 99)
                {
                    GameState.useCmwap = !GameState.useCmwap;
                    filterText = GameState.useCmwap ? texts[34] : texts[35];
                    loginState = 2;
                    retryCount++;
                    if(retryCount >= 2)
                    {
                        loginState = -1;
                    }
                    break phaseSwitch;
                }
                DataInputStream accountStream = toStream(accountReply);
                try
                {
                    accountStream.readByte();
                    GameState.accountName = accountStream.readUTF();
                    GameState.accountPassword = accountStream.readUTF();
                    GameState.gameServerIndex = accountStream.readByte();
                    GameState.saveKey = accountStream.readInt();
                    GameState.visitorLogin = true;
                }
                catch(IOException ioexception)
                {
                    loginState = -1;
                    break phaseSwitch;
                }
                if(GameState.zoneIndex >= GameState.serverHosts.length)
                {
                    GameState.zoneIndex = 0;
                }
                GameState.saveGame();
                loginState = 4;
                break phaseSwitch;

            case 4:
                filterText = texts[36];
                GameState.loadSave();
                if(GameState.zoneIndex >= GameState.serverHosts.length || GameState.zoneIndex < 0)
                {
                    GameState.zoneIndex = 0;
                }
                connection.enqueue(buildLoginUrl((byte)60, GameState.accountName, GameState.accountPassword));
                setCommands(null, cancelCommand);
                loginState = 6;
                break phaseSwitch;

            case 6:
                sleepAtLeast(200L);
                if(input == KEY_SOFT2)
                {
                    return 5;
                }
                byte loginReply[];
                if((loginReply = connection.takeResult()) == null)
                {
                    break phaseSwitch;
                }
                if(loginReply.length < 1)
                {
                    loginState = -1;
                    break phaseSwitch;
                }
                if(loginReply.length == 1 && loginReply[0] == 99)
                {
                    showError(texts[37], null);
                    return 5;
                }
                DataInputStream loginStream;
                int result = readRoleList(loginStream = toStream(loginReply));
                GameState.closeLoginReply(loginStream);
                if(result > 0)
                {
                    if(GameState.gameServerIndex >= GameState.gameServerIps.length || GameState.gameServerIndex < 0)
                    {
                        GameState.gameServerIndex = 0;
                    }
                    return 13;
                }
                switch(result)
                {
                case -12:
                    showError("\u4e0d\u80fd\u4f7f\u7528\u6a21\u62df\u5668\u8fdb\u884c\u6e38\u620f", null);
                    break;

                case -17:
                    showError(texts[38], null);
                    break;

                case -9:
                    showError(texts[20], null);
                    break;

                case -7:
                case -3:
                    showError(texts[14], null);
                    break;

                case -6:
                    showError(texts[24], null);
                    break;

                case -5:
                    showError(texts[12], null);
                    break;

                case -4:
                    showError(texts[11], null);
                    break;

                case -2:
                case -1:
                    showError(texts[13], null);
                    break;

                default:
                    showError((new StringBuffer()).append(texts[15]).append(GameState.saveKey).toString(), null);
                    break;
                }
                return 5;

            case 7:
                break phaseSwitch;

            default:
                break;
            }
            if(frameCount % 30 == 29)
            {
                return 5;
            }
            break;

        case 3:
            filterText = null;
            break;

        case 4:
            MapView.resetGraphics(graphics);
            graphics.setColor(15650013);
            graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            graphics.setColor(0xffbbcc);
            graphics.fillRect(0, GameState.halfScreenHeight - GameState.lineHeight, GameState.screenWidth, (GameState.lineHeight << 1) + 1);
            graphics.setColor(0xffffff);
            graphics.drawString((new StringBuffer()).append(filterText).append(buttonLabels[frameCount % 30 / 10]).toString(), GameState.halfScreenWidth, GameState.halfScreenHeight - (GameState.lineHeight >> 1), 17);
            frameCount++;
            break;

        default:
            break;
        }
        return 0;
    }

	private static final int ACTION_BACK = -9999;
	private static final int KEY_NUM1 = 49;
	private static final int KEY_NUM5 = 53;
	private static final int KEY_NUM7 = 55;
	private static final int KEY_POUND = 35, KEY_STAR = 42;

	static final int KEY_NUM4 = 52, KEY_NUM6 = 54, KEY_NUM8 = 56, KEY_NUM2 = 50;
	static final int KEY_SOFT1 = 65536, KEY_SOFT2 = 65537;

	public static final int MSECONDS_WAIT = 50;

	private static final int KEY_PREFIX_TIMEOUT = 1500;

	public final int handleLoginState(int phase, int input) {
		switch (phase) {
		case 1:
			GameState.loadSave();
			if (input == 0) {
				form = buildLoginForm(false);
			} else {
				form = buildLoginForm(true);
			}
			form.addCommand(okCommand);
			form.addCommand(cancelCommand);
			form.setCommandListener(this);

			MainMidlet.display.setCurrent(form);
			break;

		case 2:
			if (input == 0) {
				return 0;
			}

			switch (input) {
			case KEY_SOFT1:
				String[] values = readFormValues(form);
				// readFormValues counts only text fields and choice groups: five on the login
				// form, six when the register form adds its extra numeric field.
				boolean registerMode = values.length == 6;
				loadAccount(values, registerMode);

				// The entered values are saved before validation, so rejected input still shows
				// when the form is rebuilt.
				GameState.saveGame();

				// Input 0 means no key this tick. The second text field must have at least 6
				// characters only when registering; 16 registers and 10 logs in.
				if (("".equals(GameState.accountName)) || ("".equals(GameState.accountPassword))) {
					showAlert("\u7528\u6237\u540d\u6216\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a", form);
					return 0;
				}
				if (registerMode) {
					if ("".equals(GameState.phoneNumber)) {
						showAlert("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801", form);
						return 0;
					}

					if (GameState.accountPassword.length() < 6) {
						showAlert("\u5bc6\u7801\u81f3\u5c11\u9700\u89816\u4f4d", form);
						return 0;
					}

					return 16;
				} else {
					return 10;
				}

			case KEY_SOFT2:
				return 5;

			default:
				return 0;
			}
		case 3:
			MainMidlet.display.setCurrent(this);
			form = null;
			System.gc();
			break;
		}
		return 0;
	}

	// phase: 1 init, 2 handle input, 3 clear, 4 paint
	private int handleCreateCharacter(int phase, int input) {
		String appearanceText = (gender == 0 ? labels[3] : labels[4]) + " \u53d1\u578b:" + (hairIndex + 1) + " \u9020\u578b:" + (faceIndex + 1);
		int fontColor = 0xfefefe;
		int strokeColor = 0xc8447a;
		final long now = System.currentTimeMillis();
		switch (phase) {
		case 1:
			String[] menuLabelsLocal = { texts[21], texts[22], texts[28], "\u521b\u5efa\u89d2\u8272" };
			// The menu is at least four lines wide, e.g. lineHeight 12 gives 48 when half the
			// screen width is smaller.
			int size = GameState.halfScreenWidth > GameState.lineHeight * 4 ? GameState.halfScreenWidth : GameState.lineHeight * 4;
			ScrollMenu.currentInstance = new ScrollMenu(GameState.screenWidth / 3, GameState.halfScreenHeight >> 1, size, GameState.halfScreenHeight, menuLabelsLocal, null, -1, -1, -1, -1, null, -1, 6, 1, 1, 0, 1, 0);
			Unit.player = new Unit();
			Unit.player.pixelX = 10;
			Unit.player.pixelY = GameState.halfScreenHeight;
			Unit.player.hp = 10;
			Unit.player.facingDir = 2;
			// tier and hairStyle stay in 0..5: gender picks a block of three and the face or hair
			// index (0..2) picks within it.
			Unit.player.tier = (byte) (gender * 3 + faceIndex);
			Unit.player.hairStyle = (byte) (gender * 3 + hairIndex);
			nextBlinkTime = now + 200;
			deadline = now + 5000;
			setCommands(okCommand, cancelCommand);
			MainMidlet.display.setCurrent(this);
			needsRedraw = true;
			return 0;

		case 2:
			// The preview blinks by toggling visibility every 200 ms.
			if (now >= nextBlinkTime) {
				Unit.player.spriteFrame = (byte) (1 - Unit.player.spriteFrame);
				nextBlinkTime = now + 200;
			}
			// the preview turns to the next direction every five seconds
			if (now >= deadline) {
				Unit.player.facingDir++;
				if (Unit.player.facingDir > 3) {
					Unit.player.facingDir = 0;
				}
				deadline = now + 5000;
			}

			if (input == KEY_SOFT2)
				return 5;
			// The left soft key acts as the menu's select key.
			if (input == KEY_SOFT1)
				input = KEY_NUM5;
			// Keys 7 and 1 turn the preview one direction either way, wrapping within 0..3.
			if (input == KEY_NUM7) {
				Unit.player.facingDir--;
				if (Unit.player.facingDir < 0)
					Unit.player.facingDir = 3;
				return 0;
			}
			if (input == KEY_NUM1) {
				Unit.player.facingDir++;
				if (Unit.player.facingDir > 3)
					Unit.player.facingDir = 0;
				return 0;
			}
			switch (ScrollMenu.currentInstance.handleKey(input, keyState)) {
			case 0:
				gender = 1 - gender;
				break;
			case 1:
				hairIndex++;
				if (hairIndex >= 3)
					hairIndex = 0;
				break;
			case 2:
				faceIndex++;
				if (faceIndex >= 3)
					faceIndex = 0;
				break;
			case 3:
				// 267 switches screens with an init argument; see tick.
				return 267;
			default:
				break;
			}
			break;

		case 3:
			Unit.player = null;
			clearCommands();
			ScrollMenu.currentInstance = null;
			return 0;
		case 4:
			break;
		default:
			return 0;
		}
		// Only phases 2 and 4 reach this drawing code.
		graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		if (gender == 0)
			MapView.drawCheckerboard(graphics, 0xfccf9f, 0xfde8cf, 16, 16);
		else
			MapView.drawCheckerboard(graphics, 0x9fdcfc, 0xcfecfd, 16, 16);

		String status = "\u521b\u5efa\u4eba\u7269     " + GameState.roleName;
		board.drawFramedPanel(graphics, 0xd9d9fe, 0xe45893, 8, 4, GameState.screenWidth - 16, 24);
		MapView.drawColoredOutlinedText(graphics, strokeColor, fontColor, status, GameState.halfScreenWidth, 8, Graphics.HCENTER | Graphics.TOP);
		board.drawFramedPanel(graphics, 0xfefed4, strokeColor, 8, GameState.screenHeight - 28, GameState.screenWidth - 16, 24);
		MapView.drawColoredOutlinedText(graphics, strokeColor, fontColor, appearanceText, GameState.halfScreenWidth, GameState.screenHeight - 24, Graphics.HCENTER | Graphics.TOP);
		if (Unit.player != null) {
			Unit.player.tier = (byte) (gender * 3 + faceIndex);
			Unit.player.hairStyle = (byte) (gender * 3 + hairIndex);
			board.drawActorBody(graphics, Unit.player, 0, 0);
		}
		if (ScrollMenu.currentInstance != null)
			ScrollMenu.currentInstance.paint(graphics);
		return 0;
	}

	private int handleServerChoice(int phase, int input) {
		switch (phase) {
		case 1:
			form = buildChoiceForm(GameState.accountName, GameState.gameServerNames, GameState.gameServerIndex);
			form.addCommand(okCommand);
			form.addCommand(cancelCommand);
			form.setCommandListener(this);

			MainMidlet.display.setCurrent(form);
			break;
		case 2:
			if (input == 0) {
				break;
			}
			switch (input) {
			case KEY_SOFT1:
				// Item 0 is the name string appended by buildChoiceForm, so the choice group is
				// item 1.
				GameState.gameServerIndex = (byte) ((ChoiceGroup) form.get(1)).getSelectedIndex();
				GameState.saveGame();
				return 13;

			case KEY_SOFT2:
				return 32;
			}

			return 0;
		case 3:
			form = null;
			MainMidlet.display.setCurrent(this);
			System.gc();
			break;
		}
		return 0;
	}

	public final void showMail() {
		state = 0;
		if (ScrollMenu.currentInstance != null)
			ScrollMenu.currentInstance = null;
		// The form is built once and reused, so typed text is kept between openings; the fields
		// take at most 10 and 30 characters.
		if (mailForm == null) {
			addressField = new TextField("\u6536\u4fe1\u4eba(\u53d1\u4fe1\u6d88\u80171\u4e2a\u661f\u5e01)", "", 10, TextField.ANY);
			contentField = new TextField("\u5185\u5bb9", "", 30, TextField.ANY);
			mailForm = new Form("\u90ae\u4ef6");
			mailForm.append(addressField);
			mailForm.append(contentField);
			mailForm.addCommand(sendCommand);
			mailForm.addCommand(backCommand);
			mailForm.setCommandListener(this);
		}
		MainMidlet.display.setCurrent(mailForm);
	}

	public static final Form buildChoiceForm(String userName, String[] items, int currentIndex) {
		Form form = null;

		form = new Form(texts[0]);

		form.append(texts[5] + " " + userName + "\n");

		ChoiceGroup group = new ChoiceGroup(texts[16], Choice.EXCLUSIVE, items, null);
		// An out-of-range index leaves the group's default selection.
		if (currentIndex >= 0 && currentIndex < items.length) {
			group.setSelectedIndex(currentIndex, true);
		}
		form.append(group);

		return form;
	}

	public static final Form buildLoginForm(boolean isNew) {

		Form form = null;

		TextField nameField = null;

		TextField passwordField = null;

		ChoiceGroup zoneChoice = null;

		ChoiceGroup cmwapChoice = null;

		ChoiceGroup rememberChoice = null;

		if (isNew) {
			form = new Form(texts[1]);
		} else {
			form = new Form(texts[0]);
		}

		nameField = new TextField(texts[5], GameState.accountName, 10, TextField.ANY);

		passwordField = new TextField(texts[6] + "(\u81f3\u5c11\u9700\u89816\u4f4d)", GameState.accountPassword, 10, TextField.NUMERIC | TextField.PASSWORD);
		zoneChoice = new ChoiceGroup(texts[7], Choice.EXCLUSIVE, GameState.zoneNames, null);
		// An out-of-range saved zoneIndex is reset to 0 before setSelectedIndex, which would otherwise
		// throw.
		if (GameState.zoneIndex >= GameState.zoneNames.length)
			GameState.zoneIndex = 0;
		zoneChoice.setSelectedIndex(GameState.zoneIndex, true);

		cmwapChoice = new ChoiceGroup(texts[8], Choice.MULTIPLE);
		cmwapChoice.append(" ", null);
		cmwapChoice.setSelectedIndex(0, GameState.useCmwap);

		rememberChoice = new ChoiceGroup(texts[9], Choice.MULTIPLE);
		rememberChoice.append(" ", null);
		rememberChoice.setSelectedIndex(0, GameState.rememberPassword);
		form.append(nameField);
		form.append("\n");
		form.append(passwordField);
		form.append("\n");
		if (isNew) {

			TextField mobileNumber = new TextField(texts[19], GameState.phoneNumber, 12, TextField.NUMERIC);
			form.append(mobileNumber);
		}

		form.append(zoneChoice);

		form.append(cmwapChoice);

		form.append(rememberChoice);

		return form;
	}

	public static final String[] readFormValues(Form form) {

		// Text fields give their string. Single-entry choice groups give "true" or "false", others
		// the selected index. Values follow the form's item order.
		int count = 0;

		for (int size = form.size(), i = 0; i < size; i++) {
			if (form.get(i) instanceof ChoiceGroup || form.get(i) instanceof TextField) {
				count++;
			}
		}

		String[] fieldValues = new String[count];
		int n = 0;
		for (int size = form.size(), i = 0; i < size; i++) {
			Item item = form.get(i);
			if (item instanceof ChoiceGroup) {
				ChoiceGroup group = (ChoiceGroup) item;
				if (group.size() == 1)
					fieldValues[n] = "" + group.isSelected(0);
				else
					fieldValues[n] = "" + group.getSelectedIndex();
				n++;
			} else if (item instanceof TextField) {
				TextField text = (TextField) item;
				fieldValues[n] = text.getString();
				n++;
			}
		}
		return fieldValues;
	}

	public final void paint(final Graphics g) {
		try {
			graphics = g;
			// The full background is drawn only after needsRedraw is set; later frames draw only
			// the screen's own phase 4.
			if (needsRedraw) {
				needsRedraw = false;
				MapView.drawBackground(graphics);
			}
			doCommand(screenId, 4, 0);
		} catch (final Exception e) {
			showSystemMessage("" + screenId + "画图错误:" + e);
		}
	}

	public final synchronized void keyPressed(int keyCode) {
		if (prefixKey == 0) {
			// A prefix is only recorded while no ScrollMenu is open, so menus always get plain key
			// codes.
			key = mapKeyCode(getGameAction(keyCode), keyCode);
			if (ScrollMenu.currentInstance == null) {
				// '*' or '#' is kept as a prefix for the next key
				prefixKey = (keyCode == KEY_STAR || keyCode == KEY_POUND) ? (keyCode << 8) : 0;
				keyPrefixTime = System.currentTimeMillis();
			}
		} else {
			// A pending '*' or '#' prefix is ORed into the next key, e.g. '*' (42 << 8 = 10752)
			// then '1' (49) gives 10801. The next key is sent raw, without mapKeyCode.
			key = keyCode | prefixKey;
			prefixKey = 0;
		}
		// keyState holds the last pressed key until release and is passed to ScrollMenu.handleKey;
		// tick clears key but not keyState.
		keyState = key;
	}

	public final void keyReleased(final int keyCode) {
		keyState = 0;
	}

	public final int mapKeyCode(final int gameAction, final int keyCode) {
		int mapped = keyCode;
		switch (gameAction) {
		case UP:
			mapped = KEY_NUM2;
			break;
		case DOWN:
			mapped = KEY_NUM8;
			break;
		case LEFT:
			mapped = KEY_NUM4;
			break;
		case RIGHT:
			mapped = KEY_NUM6;
			break;
		case FIRE:
			mapped = KEY_NUM5;
			break;
		default:
			break;
		}
		// Raw codes -22 and -21 become soft-key actions only while the matching command is
		// installed; otherwise the raw code passes through.
		switch (keyCode) {
		case -22:
			if (softKeyLeft == okCommand)
				mapped = KEY_SOFT1;
			if (softKeyLeft == selectCommand)
				mapped = 65538;
			break;
		case -21:
			if (softKeyRight == cancelCommand)
				mapped = KEY_SOFT2;
			break;
		default:
			break;
		}
		return mapped;
	}

	/**
	 * Commands only set key for the next tick. The checks are not exclusive, so at most one of
	 * them matches one command.
	 */
	public final synchronized void commandAction(final Command command, final Displayable displayable) {
		if (command == okCommand) {
			key = KEY_SOFT1;
		}
		if (command == sendCommand) {
			key = 9990;
		}
		if (command == cancelCommand) {
			key = KEY_SOFT2;
		}
		if (command == selectCommand) {
			key = 65538;
		}
		if (command == backCommand) {
			key = 65539;
		}
	}

	public final void tick() {
		// The key is consumed exactly once: it is cleared before dispatch, so a press or command
		// seen during this tick is not repeated. keyPressed and commandAction take the same lock,
		// so a press that comes between the read and the clear is not lost.
		int pressed;
		synchronized (this) {
			pressed = key;
			key = 0;
		}
		int nextScreen = doCommand(screenId, 2, pressed);
		String message = GameState.systemMessage;
		GameState.systemMessage = "";
		if (!"".equals(message))
			showSystemMessage(message);
		// The old screen gets phase 3 to release its form or menu before the new one gets phase 1;
		// returning 0 or the current id keeps the screen.
		if (nextScreen != 0 && nextScreen != screenId) {
			doCommand(screenId, 3, 0);
			state = 0;
			// low byte is the next screen, the next byte its init argument
			screenId = nextScreen & 0xff;
			doCommand(screenId, 1, (nextScreen >> 8) & 0xff);
		}
	}

	public final void run() {
		long t, dt;
		doCommand(screenId, 1, 0);
		// Screen 2 ends the loop and destroys the MIDlet.
		while (screenId != 2) {
			t = System.currentTimeMillis();

			tick();

			// While a Form is shown the canvas is not repainted, but tick still runs so the form's
			// commands are handled.
			if (MainMidlet.display.getCurrent() == this) {
				repaint();
				serviceRepaints();
			}
			// A '*' or '#' prefix left unused for 1.5 s is dropped, so a stray prefix cannot alter
			// a much later key.
			if ((dt = System.currentTimeMillis()) - keyPrefixTime > KEY_PREFIX_TIMEOUT)
				prefixKey = 0;
			dt -= t;
			// Aims at a 50 ms frame. A tick that takes 45 ms still sleeps 20 ms, because
			// sleepAtLeast never sleeps less.
			sleepAtLeast(MSECONDS_WAIT - dt);

		}
		MainMidlet.instance.notifyDestroyed();
	}

	private static void sleepAtLeast(long timeMillis) {
		// Even a late frame sleeps 20 ms, so the loop never runs without pausing.
		if (timeMillis < 20)
			timeMillis = 20;
		try {
			Thread.sleep(timeMillis);
		} catch (Exception e) {
		}
	}

	public final String[] loadStringArray(String path) {
		String[] strings = null;
		InputStream in = null;
		DataInputStream ds = null;
		try {
			in = ("").getClass().getResourceAsStream(path);
			ds = new DataInputStream(in);
			final int n;
			// The first byte is the entry count, so at most 255 strings. An empty stream returns
			// null; a read error keeps any strings read so far and leaves the rest null.
			if ((n = ds.read()) < 0)
				return null;
			strings = new String[n];
			for (int i = 0; i < n; i++) {
				strings[i] = ds.readUTF();
			}
		} catch (Exception e) {
		} finally {
			GameState.closeInputStream(in);
		}
		return strings;
	}

	public static final void setGameMode(byte gameMode) {
		// Setting the current mode again does nothing, so menu state and tab are kept.
		if (MapView.menuState == gameMode)
			return;
		MapView.menuState = gameMode;
		// Mode 0 drops the home button images and menu cache; mode 1 starts with the menu shown.
		if (MapView.menuState == 0)
			MapView.homeButtons = null;
		else
			MapView.loadHomeBtImages();
		allowAllMenus = false;
		menuTab = 0;
		MapView.menuVisible = false;
		if (MapView.menuState == 1) {
			MapView.menuVisible = true;
		}
		if (MapView.menuState == 0)
			MapView.bottomImages = null;
		MainMidlet.gameLoop.updateSoftKeys();
	}

	public final String buildProfileUrl(String content) {
		String url = buildRequestUrl((byte) 68, GameState.saveKey);
		// The content goes as hex of its UTF bytes to keep it URL-safe.
		url += "&pname=" + GameState.toHex(GameState.toUtfBytes(content));
		url += "&t=" + battleTime;
		url += "&lf=" + computeFlags();
		return url;
	}

	private int mapKeyAction(int key, ScrollMenu menu, int[] actions) {
		// Without a menu the key passes through. Back keys give ACTION_BACK, the left soft key
		// acts as select, and -1 from handleKey gives 0. Other codes index actions and must be
		// within its length.
		if (menu == null)
			return key;
		else if (key == KEY_SOFT2 || key == 65539)
			return ACTION_BACK;
		else if (key == KEY_SOFT1)
			key = KEY_NUM5;
		int code = menu.handleKey(key, keyState);
		if (code == -1)
			return 0;
		return actions[code];
	}

	final void sendMapAction(String text, int gameId, int gameType) {
		// A null text is sent as an empty d parameter.
		if (text == null)
			text = "";
		String url = buildRequestUrl((byte) 80, Unit.player.serial);
		url += "&t=" + battleTime;
		url += "&gid=" + gameId;
		url += "&gtype=" + gameType;
		url += "&mapID=" + (MapView.mapId);
		url += "&d=" + text;
		url += "&s=" + GameState.currentTile;
		connection.enqueue(url);
	}

	final void requestStatus() {
		String url = buildRequestUrl((byte) 81, Unit.player.serial);
		url += "&s=" + GameState.currentTile;
		connection.enqueue(url);
	}

	final void sendGroupRequest(int unitId) {
		// Negative ids send nothing.
		if (unitId < 0)
			return;
		String url = buildRequestUrl((byte) 82, Unit.player.serial);
		url += "&gid=" + unitId;
		url += "&s=" + GameState.currentTile;
		connection.enqueue(url);
	}

	private void readGameInfo(DataInputStream ds) {
		if (ds == null)
			return;

		String titleText = null;
		String infoText = null;
		String[] menu = null;
		String[] items = null;
		int score = 0;
		int level = 0;
		int wins = 0;
		int loses = 0;
		int escapes = 0;
		try {
			// An empty stream leaves the current menu and state unchanged.
			if (ds.available() <= 0)
				return;
			// Field order must match the response: int, byte, then, only when the int is positive,
			// four ints, a byte and two UTF strings.
			GameState.arenaOwnerId = ds.readInt();
			GameState.arenaGameType = ds.readByte();
			final String[] menuItems;

			if (GameState.arenaOwnerId > 0) {

				// Only the back entry is offered when the record is the player's own or the
				// parent's.
				if ((GameState.arenaOwnerId == Unit.player.serial)
						|| (Unit.player.parent != null && GameState.arenaOwnerId == Unit.player.parent.serial))
					menuItems = new String[] { labels[6] };
				else
					menuItems = new String[] { labels[6], "\u6311\u6218" };
				final byte gameIndex = GameState.arenaGameType;

				wins = ds.readInt();
				loses = ds.readInt();
				escapes = ds.readInt();
				score = ds.readInt();
				level = ds.readByte();
				titleText = ds.readUTF();
				items = new String[1];
				String name;
				items[0] = ds.readUTF();
				// Slot 0 and out-of-range slots use the fallback name.
				if (gameIndex > 0 && gameIndex < chessMenuLabels.length)
					name = chessMenuLabels[gameIndex];
				else
					name = "\u672a\u77e5";
				infoText = "\u6e38\u620f\u540d\u79f0:" + name + "\n";
				infoText += "\u73a9\u5bb6\u540d\u79f0:" + items[0] + "\n";
				infoText += "\u7b49\u7ea7:　　" + level + "\n";
				infoText += "\u79f0\u53f7:　　" + titleText + "\n";
				infoText += "\u5206\u6570:　　" + score + "\n";
				infoText += "\u8d62:　　　" + wins + "\u5c40\n";
				infoText += "\u8f93:　　　" + loses + "\u5c40\n";
				infoText += "\u9003\u8dd1:　　" + escapes + "次\n";
				menu = new String[] { infoText, infoText };
			} else {
				menuItems = new String[] { "\u786e\u5b9a" };
				menu = new String[] { "\u65e0\u64c2\u53f0\u4fe1\u606f" };
			}
			ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, menu, 1, 0);
			state = 82;
			setCommands(null, okCommand);
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	final void sendMessageRequest(int id, int playerSerial) {
		if (id < 0)
			return;
		// The new event is exported with every pending saved event and all are cleared, so each is
		// sent only once.
		ScriptEvent.savedEvents.addElement(new ScriptEvent((byte) 0X25, playerSerial, id));
		final String eventData = ScriptEvent.exportPending(true);
		ScriptEvent.clearAllEvents();
		String url = buildRequestUrl((byte) 83, Unit.player.serial);
		url += "&gid=" + id;
		url += "&t=" + battleTime;
		url += "&d=" + eventData;
		url += "&s=" + GameState.currentTile;
		connection.enqueue(url);
	}

    public static byte statusByte;
    public static int statusValue;
    public static long lastUpdateTime;
    int scrollOffset = 0;
    int scrollLimit = 0;
    public static String[] messageTexts;
    int messageCount;
    String[] optionTexts = null;
    public static String[] nameList;
    static boolean opponentTurn;
    static boolean timeoutQueued;

    private void sendGameResult(int gameId, short round) {
        // Pending events are exported before the queue is cleared, so each event goes out in
        // exactly one request.
        String eventData = ScriptEvent.exportPending(true);
        ScriptEvent.clearAllEvents();
        String url = new StringBuffer().append(buildRequestUrl((byte) 84, Unit.player.serial)).append("&gid=").append(gameId).append("&gtype=")
                .append(GameState.arenaGameType).append("&t=").append(battleTime).append("&d=").append(eventData).append("&round=").append(round).append("&lf=")
                .append(computeFlags()).append(takeMessageParam()).append("&s=").append(GameState.currentTile).toString();
        connection.enqueue(url);
    }

    // Reads a game update: optional board state, queued events, then optional player records.
    private int readUpdate(DataInputStream stream) throws Exception {
        battleTime = stream.readInt();
        // A negative time marks an error reply. Only the message follows, and nothing else is
        // read.
        if (battleTime < 0) {
            showSystemMessage(stream.readUTF());
            return 0;
        }
        if (stream.readBoolean()) {
            currentSceneId = stream.readShort();
            GameState.reversiGameId = stream.readInt();
            GameState.arenaGameType = stream.readByte();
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
            short newLastMoveCell = stream.readByte();
            short newPieceCount1 = stream.readByte();
            short newPieceCount2 = stream.readByte();
            GameState.turnPlayerId = turnId;
            // The flag is true when the turn id from the server differs from saveKey. moveCursor
            // ignores keys while it is true, and the turn timer queues its timeout event only
            // while it is false.
            opponentTurn = GameState.turnPlayerId != GameState.saveKey;
            // lastOpponentTurn holds the flag from the previous update, so the 30-second countdown
            // and the warning and timeout guards reset only when the flag flips, not on every
            // update.
            if (lastOpponentTurn != opponentTurn) {
                if (MainMidlet.display.getCurrent() == sharedForm && lastOpponentTurn) {
                    addChatLine("[提示]轮到你了!");
                }
                GameState.countdown = 30000;
                GameState.timeStamp = System.currentTimeMillis();
                timeoutQueued = false;
                timeWarningDue = true;
                lastOpponentTurn = opponentTurn;
            }
            MapView.minimapData = cells;
            MapView.gridCols = cols;
            MapView.gridRows = rows;
            // A changed lastMoveCell makes the board blink for the next 11 s.
            if (newLastMoveCell != GameState.lastMoveCell) {
                MapView.blinkTime = System.currentTimeMillis() + 11000L;
            }
            GameState.lastMoveCell = newLastMoveCell;
            GameState.pieceCount1 = newPieceCount1;
            GameState.pieceCount2 = newPieceCount2;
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
        if (!stream.readBoolean()) {
            return 0;
        }
        byte playerCount;
        // Records go into a two-slot array, the own player in slot 0 and the other in slot 1, so a
        // count above 2 aborts the read.
        if ((playerCount = stream.readByte()) > 2) {
            return 0;
        }
        GameState.reversiPlayers = new Unit[playerCount];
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
            player.hairStyle = Unit.findById(player.serial).hairStyle;
            if (player.serial == GameState.saveKey) {
                GameState.reversiPlayers[0] = player;
            } else {
                GameState.reversiPlayers[1] = player;
                GameState.currentName = Unit.findById(player.serial).name;
            }
        }
        // Animation frames follow the player records. 28 is returned only when the packet is read
        // to its end.
        board.loadAnimFrames(stream);
        return 28;
    }

    private int handleStartState(int phase, int key) {
        switch (phase) {
            case 1:
                frameCount = 0;
                needsRedraw = true;
                setCommands(null, cancelCommand);
                MapView.minimapData = null;
                // A report is added only while the connection is idle, so repeated ticks do not
                // pile up duplicate requests.
                if (!this.connection.hasWork()) {
                    ScriptEvent event = new ScriptEvent((byte) 38, GameState.reversiGameId, (short) 13, (short) -1, Unit.player.serial);
                    ScriptEvent.savedEvents.addElement(event);
                    sendGameResult(GameState.reversiGameId, (short) -1);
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
                if (key == KEY_SOFT2) {
                    return 14;
                }
                ScriptEvent.processEvents();
                if (!this.connection.hasWork()) {
                    ScriptEvent event = new ScriptEvent((byte) 38, GameState.reversiGameId, (short) 13, (short) -1, Unit.player.serial);
                    ScriptEvent.savedEvents.addElement(event);
                    sendGameResult(GameState.reversiGameId, (short) -1);
                }
                // The 50 ms sleep bounds how fast this loop polls.
                sleepAtLeast(50L);
                return receivePacket();
            case 3:
                clearCommands();
                ScriptEvent.clearAllEvents();
                MapView.selected = null;
                break;
            case 4:
                paintLoading(graphics);
                break;
        }
        return 0;
    }

    private int handleRunState(int phase, int key) {
        int returnCode = 0;
        switch (phase) {
            case 1:
                ScriptEvent.pendingEvents.removeAllElements();
                needsRedraw = true;
                ScrollMenu.currentInstance = null;
                // Entering the state polls only once the refresh window has passed.
                if (!this.connection.hasWork() && nextRefreshTime < System.currentTimeMillis()) {
                    sendGameResult(GameState.reversiGameId, currentSceneId);
                    nextRefreshTime = System.currentTimeMillis() + 10000L;
                }
                setCommands(null, selectCommand);
                state = 0;
                GameState.countdown = 30000;
                GameState.timeStamp = System.currentTimeMillis();
                timeoutQueued = false;
                if (MainMidlet.display.getCurrent() == sharedForm) {
                    addChatLine("[提示]游戏开始啦!");
                }
                timeWarningDue = true;
                break;
            case 2:
                // Count down the turn timer; on timeout a forfeit event is queued once.
                if (System.currentTimeMillis() - GameState.timeStamp > 200L) {
                    long now = System.currentTimeMillis();
                    // The countdown drops by the real elapsed time, checked at most every 200 ms.
                    // From 30000 with 250 ms elapsed it becomes 29750.
                    GameState.countdown = (int) (GameState.countdown - (now - GameState.timeStamp));
                    GameState.timeStamp = now;
                    if (MainMidlet.display.getCurrent() == sharedForm && timeWarningDue && !opponentTurn && GameState.countdown <= 5000) {
                        addChatLine("[提示]时间快到了!否则放弃了哦!");
                        timeWarningDue = false;
                    }
                    if (GameState.countdown <= 0) {
                        // timeoutQueued makes the timeout event queue only once per countdown.
                        // nextRefreshTime = 0 lets the next idle poll send it at once.
                        if (!timeoutQueued && !opponentTurn) {
                            ScriptEvent event = new ScriptEvent((byte) 38, GameState.reversiGameId, (short) 9, (short) -1, Unit.player.serial);
                            timeoutQueued = true;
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
                            key = ACTION_BACK;
                        } else if ((key = ScrollMenu.currentInstance.handleKey(key, keyState)) == 0) {
                            key = ACTION_BACK;
                        } else if (key == -1) {
                            key = 0;
                        }
                        break;
                }
                if (!this.connection.hasWork() && nextRefreshTime < System.currentTimeMillis()) {
                    sendGameResult(GameState.reversiGameId, currentSceneId);
                    // After each send the next poll waits 2 s while opponentTurn is true, otherwise 10
                    // s.
                    nextRefreshTime = System.currentTimeMillis() + (opponentTurn ? 2000 : 10000);
                }
                returnCode = handleMenuKey(key);
                int packetCode = receivePacket();
                // Event result 1 with pending action 2 takes precedence over any packet code.
                // pendingAction is set to -1 first, so 29 is returned once per such event.
                if (ScriptEvent.processEvents() == 1 && ScriptEvent.pendingAction == 2) {
                    ScriptEvent.pendingAction = -1;
                    return 29;
                }
                if (packetCode != 0) {
                    return packetCode;
                }
                break;
            case 4:
                board.drawDuelBoard(graphics);
                board.drawOverlayObjects(graphics);
                if (this.connection.hasWork() && opponentTurn) {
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
                    board.drawChatLines(graphics);
                }
                if (ScrollMenu.currentInstance != null) {
                    ScrollMenu.currentInstance.paint(graphics);
                }
                break;
        }
        return returnCode;
    }

    private int handleResultState(int phase, int key) {
        switch (phase) {
            case 1:
                // The result screen returns 14 on its own after 10 s if no key closes it first.
                nextRefreshTime = System.currentTimeMillis() + 10000L;
                String[] resultTexts = {"游戏结束", "没有奖励"};
                int[] resultValues = {-999999, -999999};
                switch (GameState.outcome) {
                    case 10:
                        resultTexts = new String[]{"玩家已经逃跑"};
                        resultValues = new int[]{-999999};
                        break;
                    case 12:
                        String[] roundTexts = {new StringBuffer().append("你赢了")
                                .append(GameState.endedByFleeing ? ",对方已逃跑!" : "!")
                                .append("\n分数 +").append(GameState.endedByFleeing ? "1" : "1").toString(), "和局!\n分数 +0",
                                new StringBuffer().append("你输了")
                                .append(GameState.endedByFleeing ? ",你已逃跑!" : "!").append("\n分数 -")
                                .append(GameState.endedByFleeing ? "2" : "1").toString()};
                        // endedByFleeing is cleared once the texts are built, so it affects a single
                        // result.
                        GameState.endedByFleeing = false;
                        // winnerId equal to the own serial is a win, 0 is a draw, and anything
                        // else is a loss.
                        String roundText = GameState.winnerId == Unit.player.serial ? roundTexts[0] : GameState.winnerId == 0 ? roundTexts[1] : roundTexts[2];
                        resultTexts = new String[]{roundText};
                        resultValues = new int[]{-999999};
                        break;
                }
                // outcome is consumed here, so a later entry shows the default texts.
                GameState.outcome = -1;
                ScrollMenu.currentInstance = new ScrollMenu(10, GameState.screenHeight - 60, GameState.screenWidth - 20, 55, resultTexts, resultValues, -1, -1, -1, -1, null, 1, 0);
                break;
            case 2:
                if (nextRefreshTime < System.currentTimeMillis()) {
                    return 14;
                }
                // Keys count only while this canvas is on screen, not while a form covers it.
                if (ScrollMenu.currentInstance != null && MainMidlet.display.getCurrent() == this && ScrollMenu.currentInstance.handleKey(key, keyState) >= 0) {
                    ScrollMenu.currentInstance = null;
                    return 14;
                }
                break;
            case 3:
                MapView.minimapData = null;
                board.tileImages = null;
                board.objectFrames = null;
                board.tileOverlays = null;
                break;
            case 4:
                board.drawDuelBoard(graphics);
                board.drawOverlayObjects(graphics);
                if (ScrollMenu.currentInstance != null) {
                    ScrollMenu.currentInstance.paint(graphics);
                }
                break;
        }
        return 0;
    }

    // Keypad 2/4/6/8 move the board cursor; 5 submits the cursor cell when its low bit is set.
    public final void moveCursor(int key) {
        if (opponentTurn) {
            return;
        }
        // cursor is the flat index row * gridCols + col. A board update must set gridCols before
        // any key reaches here, or the division fails. Being a byte, the index must stay at or
        // below 127.
        byte col = (byte) (cursor % MapView.gridCols);
        int row = cursor / MapView.gridCols;
        switch (key) {
            case KEY_NUM2:
                if (row > 0) {
                    row--;
                }
                cursor = (byte) (row * MapView.gridCols + col);
                return;
            case KEY_NUM4:
                cursor--;
                // Left and right clamp inside the current row instead of wrapping into the
                // neighbouring row.
                if (cursor < row * MapView.gridCols) {
                    cursor = (byte) (row * MapView.gridCols);
                    return;
                }
                break;
            case KEY_NUM5:
                // Only cells with the low bit set accept a move. Setting opponentTurn blocks further
                // input until an update changes it again.
                if ((MapView.minimapData[row][col] & 1) == 1) {
                    ScriptEvent event = new ScriptEvent((byte) 38, GameState.reversiGameId, (short) 8, (short) cursor, Unit.player.serial);
                    ScriptEvent.pendingEvents.addElement(event);
                    nextRefreshTime = 0L;
                    opponentTurn = true;
                }
                break;
            case KEY_NUM6:
                cursor++;
                if (cursor > (row + 1) * MapView.gridCols - 1) {
                    cursor = (byte) ((row + 1) * MapView.gridCols - 1);
                    return;
                }
                break;
            case KEY_NUM8:
                if (row < MapView.gridRows - 1) {
                    row++;
                }
                cursor = (byte) (row * MapView.gridCols + col);
                return;
        }
    }

    private int handleMenuKey(int code) {
        switch (code) {
            case ACTION_BACK:
                clearCommands();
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
                showPlayerRecord(0);
                break;
            case 9974:
                // The event goes to savedEvents, and resetting nextRefreshTime lets the next idle
                // poll carry it.
                ScriptEvent event = new ScriptEvent((byte) 38, GameState.reversiGameId, (short) 10, (short) -1, Unit.player.serial);
                ScriptEvent.savedEvents.addElement(event);
                nextRefreshTime = 0L;
                ScrollMenu.currentInstance = null;
                break;
            case 9976:
                showPlayerRecord(1);
                break;
            case KEY_SOFT1:
                commitChatInput();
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
    final void showPlayerRecord(int index) {

        if (GameState.reversiPlayers != null) {

            // Out-of-range selectors return without opening the panel. Otherwise 0 and 1 are
            // remapped to the slot of the own or the other player, and they keep their value if no
            // record matches.
            if (index >= GameState.reversiPlayers.length) {
                return;
            }
            if (index < 0) {
                return;
            }

            for (int i = 0; i < GameState.reversiPlayers.length; i++) {

                if (index == 0 && GameState.reversiPlayers[i].serial == Unit.player.serial) {

                    index = i;
                    break;
                }
                if (index == 1 && GameState.reversiPlayers[i].serial != Unit.player.serial) {

                    index = i;
                    break;
                }
            }

            String[] buttons = {labels[6]};

            String[] infoTexts = {new StringBuffer().append("游戏名称:").append(GameState.reversiPlayers[index].name).append("\n")
                    .append("称号:   ").append(GameState.reversiPlayers[index].description).append("\n").append("分数:   ")
                    .append(GameState.reversiPlayers[index].speed).append("\n").append("赢的局数:").append(GameState.reversiPlayers[index].hp).append("\n")
                    .append("输的局数:").append(GameState.reversiPlayers[index].mp).append("\n")
                    .append("逃跑次数:").append(GameState.reversiPlayers[index].maxHp).toString()};
            ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, buttons, null, -1, 75, -1, GameState.screenHeight - 80, infoTexts, 1, 0, 0, 0, 2, 1, 0);

            // State 87 makes the run state pass keys to this panel.
            state = 87;
        }
    }

    final void sendRankRequest() {
        String url = new StringBuffer().append(buildRequestUrl((byte) 90, Unit.player.serial)).append("&s=").append(GameState.currentTile).toString();

        connection.enqueue(url);
    }

    public final void readMenuList(DataInputStream stream) throws Exception {
        int count;
        // Slot 0 holds the back label, so the stream entries shift up by one.
        categoryNames = new String[(count = stream.readInt()) + 1];
        categoryNames[0] = labels[6];
        for (int index = 0; index < count; index++) {
            categoryNames[index + 1] = stream.readUTF();
        }
        GameState.blogForumMode = 2;
        ScrollMenu.currentInstance = new ScrollMenu(categoryNames, null, null);

        state = 86;
        setCommands(backCommand, okCommand);
    }

    public final void handleMenuChoice(int choice) {
        if (choice == 0) {
            return;
        }
        switch (choice) {
            case 6:
                Hashtable bySlotKey = new Hashtable();
                Enumeration enumeration = Item2.bagItems.elements();
                while (enumeration.hasMoreElements()) {
                    Item2 item;
                    // Only items whose category is 7 are listed. Items that share a slotKey
                    // replace each other, and the last one is kept.
                    if (Item2.categoryOfId((item = (Item2) enumeration.nextElement()).itemId) == 7) {
                        bySlotKey.put(new Integer(item.slotKey), item);
                    }
                }
                showBag(bySlotKey, 6, 0);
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

    public final void sendFlag(int flag) {
        String url = new StringBuffer().append(buildRequestUrl((byte) 92, Unit.player.serial)).append("&flag=").append(flag).toString();

        connection.enqueue(url);
    }

    public final int readRecord(DataInputStream stream) throws Exception {
        byte count = stream.readByte();
        String hint = stream.readUTF();
        byte[] bytes = new byte[7];
        // A short read drops the record without showing the hint.
        if (stream.read(bytes, 0, 7) < 7) {
            return 0;
        }
        ScriptEvent.queueActorEvents(new ScriptEvent(bytes));
        showHint(hint);
        // A count of -1 ends the session and returns 15. Any other count keeps it running.
        if (count == -1) {
            GameState.started = false;
            return 15;
        }
        GameState.started = true;
        return 0;
    }

}
