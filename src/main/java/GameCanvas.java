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
		new Vector();
		new Vector();
		friendNames2 = new Vector();
		friendIds = new Vector();
		friendList = new Vector();
		softKeyLeft = null;
		noCommand = null;
		itemNames = null;
		itemCodes = null;
		entryNames = null;
		menuIds = null;
		currentLabels = null;
		currentIds = null;
		extraNames = null;
		gameNames = null;
		cachedNames = null;
		idList = null;
		// mode is a byte, so values outside -128..127 would wrap if assigned.
		mode = 5;
		counter = -1;
		sharedForm = null;
		infoItem = null;
		messageList = new Vector();
		inputField = null;
		inputText = "";
		textBuffer = new StringBuffer();
		new Vector();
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
		buyLabels = null;
		menuLabels = null;
		actionType = -1;
		blogId = -1;
		pendingPackets = new Vector();
		// Entry 0 reuses labels[6]; most menus below start with it, so changing that label changes
		// the first entry of all of them.
		chatTabs = new String[]{
			labels[6], 
			"\u804a\u5929", 
			"\u52a0\u4e3a\u597d\u53cb"};
		loginStep = -1;
		loginResult = -1;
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
		loginName = "";
		articleText = "";
		goldAmount = 0;
		coinAmount = 0;
		mainState = 0;
		nextPage = 0;
		currentChannel = 0;
		editTitle = "";
		editBody = "";
		defaultName = "";
		keyword = "";
		connected = false;
		// The first entry 65536 is the value doCommand turns into 53 (Canvas.KEY_NUM5) while a
		// popup is open.
		keyMap = new int[]{
			65536, 1, 2, 3, 4, 5, 6, 7, 
			9};
		followCodes = null;
		attachments = new Hashtable();
		lastTileX = -1;
		lastTileY = -1;
		cursor = 0;
		helpText = null;
		// Both slots start as null, so any reader must handle a missing label.
		buttonLabels = new String[2];
		debugMode = false;
		texts = null;
		// Same length (9) as gridCodes, entry for entry; adding or removing a label needs the
		// matching code.
		mainMenuItems = new String[]{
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
		gridCodes = new int[]{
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
		codes61 = new int[]{
			-99, 
			11014, 
			11015};
		inviteMenuLabels = new String[]{
			labels[6], 
			"\u9080\u8bf7\u5165\u961f", 
			"\u7ec8\u6b62\u7ec4\u961f"};
		codes62 = new int[]{
			-99, 
			11015, 
			11012};
		disbandMenuLabels = new String[]{
			labels[6], 
			"\u7ec8\u6b62\u7ec4\u961f"};
		codes65 = new int[]{
			-99, 
			11012};
		// Eight labels matched by position with the eight codes in codes63.
		mailLabels = new String[]{
			labels[6], 
			"\u597d\u53cb", 
			"\u5728\u7ebf\u901f\u914d(*9)", 
			"\u9644\u8fd1\u73a9\u5bb6(*5)", 
			"\u961f\u4f0d", 
			"\u4f34\u4fa3", 
			"\u67e5\u627e\u540d\u7247", 
			"\u67e5\u627e\u7167\u7247"};
		codes63 = new int[]{
			-99, 
			11011, 
			10809, 
			10805, 
			10002, 
			11010, 
			11013, 
			11003};
		friendLabels = new String[]{
			labels[6], 
			"\u8bbe\u5b9a", 
			"\u8d44\u6599\u663e\u793a(**)", 
			"\u66f4\u65b0(*8)", 
			"\u6e38\u620f\u8bf4\u660e", 
			"\u767b\u51fa\u6e38\u620f"};
		codes64 = new int[]{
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
		// Eight labels matched by position with backpackMenuCodes; codes 49, 51, 55 and 57 equal
		// Canvas.KEY_NUM1, KEY_NUM3, KEY_NUM7 and KEY_NUM9.
		backpackMenuLabels = new String[]{
			labels[6], 
			"\u4eba\u7269(1)", 
			"\u80cc\u5305(3)", 
			"\u4e92\u52a8\u793e\u533a(7)", 
			"\u793e\u4ea4(9)", 
			"\u6e38\u620f\u64c2\u53f0(*4)", 
			"\u8868\u60c5(*6)", 
			"\u7cfb\u7edf"};
		backpackMenuCodes = new int[]{
			-99, 
			49, 
			51, 
			55, 
			57, 
			10804, 
			10806, 
			10005};
		closeMenuCodes = new int[]{
			-999, 
			8995, 
			99};
		// Thirteen labels matched by position with codes4, whose entry 0 is -95 instead of the -99
		// most other menus use.
		friendMenu3 = new String[]{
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
		codes4 = new int[]{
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
		String[] ss = new String[]{
			labels[6], 
			"\u66f4\u65b0(*8)"};
		codes5 = new int[]{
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
		blogPending = false;
		// Six labels matched by position with friendActions4.
		friendActions3 = new String[]{
			"\u4eba\u7269\u8d44\u6599", 
			"\u751c\u8a00[\u5bc6]\u8bed", 
			"\u67e5\u770b\u540d\u7247", 
			"\u67e5\u770b\u7167\u7247", 
			"\u67e5\u770b\u535a\u5ba2", 
			"\u52a0\u4e3a\u597d\u53cb"};
		friendActions4 = new int[]{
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
		menuCodes77 = new String[]{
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
		submenu72 = new String[]{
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
		codes75 = new int[]{
			11011, 
			8995};
		menu79 = new String[]{
			labels[6], 
			"\u9884\u89c8", 
			"\u8d2d\u4e70"};
		// Here labels[6] is the last entry, and codes74 keeps -99 last to match.
		menu4 = new String[]{
			"\u4eba\u7269", 
			"\u670d\u88c5", 
			"\u80cc\u5305", 
			labels[6]};
		codes74 = new int[]{
			49, 
			10800, 
			51, 
			-99};
		String[] ss1 = new String[]{
			"\u6295\u63b7(0)", 
			"\u79fb\u52a8(7)", 
			"\u6321\u683c(9)", 
			"\u5f03\u6743(*3)", 
			"\u804a\u5929(##)"};
		bagSlots = new int[]{
			-99, 
			9982, 
			1, 
			2, 
			5, 
			3, 
			8, 
			7, 
			6};
		// Five labels matched by position with codes90.
		forumMenuLabels = new String[]{
			labels[6], 
			"\u8bba\u575b(*1)", 
			"\u804a\u5929\u5ba4(##)", 
			"\u535a\u5ba2(*2)", 
			"\u90ae\u7bb1(*3)"};
		codes90 = new int[]{
			-99, 
			10801, 
			8995, 
			10802, 
			10803};
		// Six labels matched by position with codes89; entry 0 is an ordinary label, yet its code
		// is still the negative -95.
		dialogLabels = new String[]{
			"\u7ee7\u7eed\u91c7\u96c6", 
			"\u804a\u5929", 
			"\u8bba\u575b", 
			"\u535a\u5ba2", 
			"\u751f\u6d3b\u7269\u54c1", 
			"\u505c\u6b62\u91c7\u96c6"};
		codes89 = new int[]{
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
		String[] ss2 = new String[]{
			labels[6], 
			"\u64c2\u53f0\u4fe1\u606f", 
			"\u9000\u64c2"};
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
		showingHelp = false;
		showingProfile = false;
		showingChat = false;
		showingMenu = false;
	}

	/**
	 * The screen size is fixed at 176 x 197 and not read from getWidth()/getHeight(), so layout
	 * uses that size on every device.
	 */
	GameCanvas(int spareA, int spareB)
	{
		int[] keyCodes = new int[] {
			48, 55, 57, 10803, 8995
		};
		iconLabels = new String[] {
			"\u67e5\u770b", "\u53d1\u8d34", "\u67e5\u770b\u7cbe\u8d34", "\u79bb\u5f00", "\u56de\u5e16", "\u7f16\u8f91", "\u8f6c\u8f7d", "\u9053\u5177"
		};
		int spareC = 0;
		int spareD = 0;
		GameState.setScreenSize((short)176, (short)197);
		needsRedraw = true;
		// Drops any ScrollMenu instance left from earlier so the new canvas starts without one.
		ScrollMenu.currentInstance = null;
		board = new MapView();
		// Only the first argument is kept; it picks the screen doCommand dispatches to.
		screenId = spareA;
		GameState.started = false;
	}

	// Routes an event to the handler of the given screen; an open popup menu takes key and paint events first.
	public final int doCommand(int spareA, int battleResult, int spareB)
	{
		int status = 0;
		// Popup handling only happens while this canvas is the displayed screen; other event kinds
		// still go to the screen handler below.
		if (activeMenu != null && MainMidlet.display.getCurrent() == this)
		{
			switch (battleResult)
			{
				case 2: 
					// 65536 is turned into Canvas.KEY_NUM5 (53) before the popup sees it.
					if (spareB == 65536)
					{
						spareB = 53;
					}
					// Canvas.KEY_STAR (42) sets the popup's itemCount to 2 before the key is
					// handled.
					if (spareB == 42)
					{
						activeMenu.itemCount = 2;
					}
					// A 0 result from handleKey closes the popup and asks for a full redraw so the
					// screen under it is painted again.
					if ((status = activeMenu.handleKey(spareB, keyState)) == 0)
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
			switch (spareA)
			{
				case 1: 
					// Screens 1 and 26 share runSplash; on event 1 the third argument is replaced
					// by 1 or 2 so runSplash can tell which screen called it.
					if (battleResult == 1)
					{
						return runSplash(battleResult, 1);
					}
					return runSplash(battleResult, spareB);
				case 2: 
					return 2;
				case 3: 
					return runVerifyAccount(battleResult, spareB);
				case 4: 
					return runAnimation(battleResult, spareB);
				case 5: 
					return runMainMenu(battleResult, spareB);
				// Screens 6 and 7 share handleLoginState.
				case 6: 
					return handleLoginState(battleResult, spareB);
				case 7: 
					return handleLoginState(battleResult, spareB);
				case 8: 
					return handleSettingsState(battleResult, spareB);
				case 9: 
					return handleCreateCharacter(battleResult, spareB);
				case 10: 
					return runLoginRequest(battleResult, spareB);
				case 11: 
					return runCreateRole(battleResult, spareB);
				case 12: 
					return processConnection(battleResult, spareB);
				case 13: 
					return runServerLogin(battleResult, spareB);
				case 14: 
					return handleInit(battleResult, spareB);
				case 15: 
					return handleMenuInput(battleResult, spareB);
				case 16: 
					return handleRoundEvent(battleResult, spareB);
				case 20: 
					return handleBattleEvent(battleResult, spareB);
				case 21: 
					return handleBattleAction(battleResult, spareB);
				case 22: 
					return handleTimerEvent(battleResult, spareB);
				case 23: 
					return handleTurnEvent(battleResult, spareB);
				case 24: 
					return handleBattleUpdate(battleResult, spareB);
				case 25: 
					return handleStartState(battleResult, spareB);
				case 26: 
					if (battleResult == 1)
					{
						return runSplash(battleResult, 2);
					}
					return runSplash(battleResult, spareB);
				case 28: 
					return handleRunState(battleResult, spareB);
				case 29: 
					return handleResultState(battleResult, spareB);
				case 30: 
					return processLogin(battleResult, spareB);
				case 31: 
					return handleAccountDialog(battleResult, spareB);
				case 32: 
					return handleChatAction(battleResult, spareB);
				case 33: 
					return handleFriendAction(battleResult, spareB);
				case 34: 
					return handleItemAction(battleResult, spareB);
				case 35: 
					return handleLobbyAction(battleResult, spareB);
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
	private static Vector friendNames2;
	private static Vector friendIds;
	private static Vector friendList;
	private static Command softKeyLeft;
	private static Command noCommand;
	private static String[] itemNames;
	private static int[] itemCodes;
	private static String[] entryNames;
	private static int[] menuIds;
	private static String[] currentLabels;
	private static int[] currentIds;
	private static String[] extraNames;
	int state;
	int returnState;
	public static String[] gameNames;
	public static String[] cachedNames;
	public static int[] idList;
	public static byte mode;
	public static int counter;
	Form form;
	List list;
	static Form sharedForm;
	static StringItem infoItem;
	static Vector messageList;
	static TextField inputField;
	static String inputText;
	static StringBuffer textBuffer;
	int currentRow;
	int currentPage;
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
	public static int[] scores;
	public static String[] buyLabels;
	public static String[] menuLabels;
	public static byte[] buffer;
	public static int actionType;
	public static int blogId;
	public static String[] chatLabels;
	public static int[] chatCodes;
	int itemCount;
	String[] itemLabels;
	int[] itemIds;
	public static Vector pendingPackets;
	public static String[] friendNames;
	public static int[] costs;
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
	private static String[] eventNames;
	private static int[] eventCodes;
	private static int[] effectCodes;
	private static int loginStep;
	private static int loginResult;
	private static String[] profileLabels;
	private static int[] profileCodes;
	boolean busy2;
	int cursor2;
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
	private static byte genderIndex;
	private static String[] bagNames;
	private static int[] bagCounts;
	byte[] bagFlags;
	int[] bagValues;
	boolean loaded;
	private static String loginName;
	private static String articleText;
	public static int goldAmount;
	public static int coinAmount;
	int[] itemCounts;
	int defaultId;
	int[] countList;
	String[] extraLabels;
	static int mainState;
	static int nextPage;
	static int currentChannel;
	private static int selectedIndex;
	private static String chatTitle;
	private static String bodyText;
	private static String editTitle;
	private static String editBody;
	private static String[] cachedOptions;
	private static int[] menuCodesC;
	private static TextField searchField2;
	private static TextField bodyField;
	private static TextField messageField;
	private static byte formKind;
	private static int iconId1;
	private static int actionCount;
	private static int actionLimit;
	String[] optionLabels;
	int[] answerCodes;
	private boolean waiting;
	private static String defaultName;
	private static String keyword;
	private static boolean connected;
	public static int[] keyMap;
	public static int[] followCodes;
	public static Hashtable attachments;
	public static int lastTileX;
	public static int lastTileY;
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
	private static boolean debugMode;
	private static String notifyText;
	private static int lastItemId;
	static boolean showingHelp;
	static boolean showingProfile;
	public static String[] texts;
	public static final String[] mainMenuItems;
	public static final int[] gridCodes;
	public static String[] categoryNames;
	public static final String[] cardMenuLabels;
	public static final int[] cardMenuCodes;
	public static final String[] teamMenuLabels;
	public static final int[] codes61;
	public static final String[] inviteMenuLabels;
	public static final int[] codes62;
	public static final String[] disbandMenuLabels;
	public static final int[] codes65;
	public static final String[] mailLabels;
	public static final int[] codes63;
	public static final String[] friendLabels;
	public static final int[] codes64;
	public static final String[] chatMenuLabels;
	public static final int[] chatMenuCodes;
	public static final String[] messageMenuLabels;
	public static final int[] messageMenuCodes;
	public static final String[] backpackMenuLabels;
	public static final int[] backpackMenuCodes;
	public static final int[] closeMenuCodes;
	public static final String[] friendMenu3;
	public static final int[] codes4;
	public static final int[] codes5;
	public static final String[] actionLabels;
	static boolean allowAllMenus;
	public static int menuTab;
	static boolean blogPending;
	static boolean closing;
	static boolean dataReady;
	private boolean busy3;
	private byte busyIndex;
	private String progressMessage;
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
	/**
	 * Instance field, so it is built again for every GameCanvas; 48, 55 and 57 equal
	 * Canvas.KEY_NUM0, KEY_NUM7 and KEY_NUM9.
	 */
	public final int[] menuKeys = {48, 55, 57, 10805, 8995, 10803};
	public static final int[] bagSlots;
	/**
	 * Final instance field; it has to be assigned in the constructor, which is where it gets its
	 * value.
	 */
	public final String[] iconLabels;
	public static final String[] forumMenuLabels;
	public static final int[] codes90;
	public static final String[] dialogLabels;
	public static final int[] codes89;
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
}
