import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	private static final int ACTION_BACK = -9999;
	private static final int KEY_NUM1 = 49;
	private static final int KEY_NUM5 = 53;
	private static final int KEY_NUM7 = 55;
	private static final int KEY_POUND = 35, KEY_STAR = 42;

	static final int KEY_NUM4 = 52, KEY_NUM6 = 54, KEY_NUM8 = 56, KEY_NUM2 = 50;
	static final int KEY_SOFT1 = 65536, KEY_SOFT2 = 65537;

	public int screenId = -1;
	private int key = 0;
	private int keyState = 0;
	private int clickPosition = 0;
	private long keyPrefixTime = 0;
	private MapView board = null;
	private boolean needsRedraw = true;
	private long nextBlinkTime = 0;
	private long deadline = 0;

	private Graphics graphics;

	public static String[] labels = { "\u786e\u8ba4", "\u53d6\u6d88", "\u8bf7\u7a0d\u7b49", "\u5973", "\u7537", "\u9519\u8bef", "\u8fd4\u56de", "\u9009\u5355", "\u8f93\u5165", "\u767b\u51fa" };

	private static final Command okCommand = new Command(labels[0], Command.OK, 1);
	private static final Command sendCommand = new Command("\u53d1\u9001", Command.OK, 1);
	private static final Command cancelCommand = new Command(labels[1], Command.CANCEL, 1);
	private static Command selectCommand = new Command(labels[7], Command.OK, 1);
	private static Command backCommand = new Command(labels[6], Command.CANCEL, 1);
	private static Command softKeyLeft = null;
	private static Command noCommand = null;

	int state = 0;

	public static byte mode = 0;

	Form form = null;

	int gender = 0;

	int faceIndex = 0;

	int columnCount = 0;

	ContentFetcher connection = new ContentFetcher();

	public static int battleTime = 0;

	public static byte roundNumber;

	public static short currentSceneId = 0;

	public static Vector entries;

	public static long lastLoadTime = 0;

	int pendingAction = 0;

	public static final int MSECONDS_WAIT = 50;

	private static final int KEY_STATE_KEEP_TIME = 1500;

	public static String[] regionNames = null;

	public static int[] scores = null;

	public static String[] menuLabels = null;

	public static byte[] buffer = null;

	int[] extraIds;

	byte[] bagFlags;

	public static int goldAmount = 0;

	public Form mailForm = null;

	public TextField addressField = null;

	public TextField contentField = null;

	public static String[] texts;

	static boolean allowAllMenus = false;

	public static int menuTab = 0;

	public static final String[] chessMenuLabels;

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
				if (("".equals(GameState.playerName)) || ("".equals(GameState.partnerName))) {
					showAlert("\u7528\u6237\u540d\u6216\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a", form);
					return 0;
				}
				if (registerMode) {
					if ("".equals(GameState.notice)) {
						showAlert("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801", form);
						return 0;
					}

					if (GameState.partnerName.length() < 6) {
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
		int code = 0;
		String strIDText = (gender == 0 ? labels[3] : labels[4]) + " \u53d1\u578b:" + (columnCount + 1) + " \u9020\u578b:" + (faceIndex + 1);
		int fontColor = 0xfefefe;
		int strokeColor = 0xc8447a;
		final long nTimeElapsed = System.currentTimeMillis();
		switch (phase) {
		case 1:
			String[] menuLabelsLocal = { texts[21], texts[22], texts[28], "\u521b\u5efa\u89d2\u8272" };
			// The menu is at least four lines wide, e.g. lineHeight 12 gives 48 when half the
			// screen width is smaller.
			int size = GameState.halfScreenWidth > GameState.lineHeight * 4 ? (int) GameState.halfScreenWidth : GameState.lineHeight * 4;
			ScrollMenu.currentInstance = new ScrollMenu(GameState.screenWidth / 3, GameState.halfScreenHeight >> 1, size, GameState.halfScreenHeight, menuLabelsLocal, null, -1, -1, -1, -1, null, -1, 6, 1, 1, 0, 1, 0);
			Unit.player = new Unit();
			Unit.player.pixelX = 10;
			Unit.player.pixelY = GameState.halfScreenHeight;
			Unit.player.hp = 10;
			Unit.player.side = 2;
			// tier and group stay in 0..5: gender picks a block of three and the face or hair
			// index (0..2) picks within it.
			Unit.player.tier = (byte) (gender * 3 + faceIndex);
			Unit.player.group = (byte) (gender * 3 + columnCount);
			nextBlinkTime = nTimeElapsed + 200;
			deadline = nTimeElapsed + 5000;
			setCommands(okCommand, cancelCommand);
			MainMidlet.display.setCurrent(this);
			needsRedraw = true;
			return 0;

		case 2:
			// The preview blinks by toggling visibility every 200 ms.
			if (nTimeElapsed >= nextBlinkTime) {
				Unit.player.visible = (byte) (1 - Unit.player.visible);
				nextBlinkTime = nTimeElapsed + 200;
			}
			// the preview turns to the next direction every five seconds
			if (nTimeElapsed >= deadline) {
				Unit.player.side++;
				if (Unit.player.side > 3) {
					Unit.player.side = 0;
				}
				deadline = nTimeElapsed + 5000;
			}

			if (input == KEY_SOFT2)
				return 5;
			// The left soft key acts as the menu's select key.
			if (input == KEY_SOFT1)
				input = KEY_NUM5;
			// Keys 7 and 1 turn the preview one direction either way, wrapping within 0..3.
			if (input == KEY_NUM7) {
				Unit.player.side--;
				if (Unit.player.side < 0)
					Unit.player.side = 3;
				return 0;
			}
			if (input == KEY_NUM1) {
				Unit.player.side++;
				if (Unit.player.side > 3)
					Unit.player.side = 0;
				return 0;
			}
			switch (code = ScrollMenu.currentInstance.handleKey(input, keyState)) {
			case 0:
				gender = 1 - gender;
				break;
			case 1:
				columnCount++;
				if (columnCount >= 3)
					columnCount = 0;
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
			clearState();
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

		String status = "\u521b\u5efa\u4eba\u7269     " + GameState.title;
		board.drawFramedPanel(graphics, 0xd9d9fe, 0xe45893, 8, 4, GameState.screenWidth - 16, 24);
		MapView.drawColoredOutlinedText(graphics, strokeColor, fontColor, status, GameState.halfScreenWidth, 8, Graphics.HCENTER | Graphics.TOP);
		board.drawFramedPanel(graphics, 0xfefed4, strokeColor, 8, GameState.screenHeight - 28, GameState.screenWidth - 16, 24);
		MapView.drawColoredOutlinedText(graphics, strokeColor, fontColor, strIDText, GameState.halfScreenWidth, GameState.screenHeight - 24, Graphics.HCENTER | Graphics.TOP);
		if (Unit.player != null) {
			Unit.player.tier = (byte) (gender * 3 + faceIndex);
			Unit.player.group = (byte) (gender * 3 + columnCount);
			board.drawActorBody(graphics, Unit.player, 0, 0);
		}
		if (ScrollMenu.currentInstance != null)
			ScrollMenu.currentInstance.paint(graphics);
		return 0;
	}

	private int handleSettingsState(int phase, int input) {
		switch (phase) {
		case 1:
			form = buildChoiceForm(GameState.playerName, GameState.recordNames, GameState.stage);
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
				GameState.stage = (byte) ((ChoiceGroup) form.get(1)).getSelectedIndex();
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
			addressField = new TextField("\u6536\u4fe1\u4eba(\u53d1\u4fe1\u6d88\u80171\u4e2a\u661f\u5e01)", "", 10, 0);
			contentField = new TextField("\u5185\u5bb9", "", 30, 0);
			mailForm = new Form("\u90ae\u4ef6");
			mailForm.append(addressField);
			mailForm.append(contentField);
			mailForm.addCommand(sendCommand);
			mailForm.addCommand(backCommand);
			mailForm.setCommandListener(this);
		}
		MainMidlet.display.setCurrent(mailForm);
	}

	public static final Form buildChoiceForm(String nickName, String[] items, int currentIndex) {
		Form form = null;

		form = new Form(texts[0]);

		form.append(texts[5] + " " + nickName + "\n");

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

		TextField userName = null;

		TextField partnerName = null;

		ChoiceGroup ServerURL = null;

		ChoiceGroup backSounds = null;

		ChoiceGroup partner = null;

		if (isNew) {
			form = new Form(texts[1]);
		} else {
			form = new Form(texts[0]);
		}

		userName = new TextField(texts[5], GameState.playerName, 10, TextField.ANY);

		partnerName = new TextField(texts[6] + "(\u81f3\u5c11\u9700\u89816\u4f4d)", GameState.partnerName, 10, TextField.NUMERIC | TextField.PASSWORD);
		ServerURL = new ChoiceGroup(texts[7], Choice.EXCLUSIVE, GameState.levelNames, null);
		// An out-of-range saved level is reset to 0 before setSelectedIndex, which would otherwise
		// throw.
		if (GameState.level >= GameState.levelNames.length)
			GameState.level = 0;
		ServerURL.setSelectedIndex(GameState.level, true);

		backSounds = new ChoiceGroup(texts[8], Choice.MULTIPLE);
		backSounds.append(" ", null);
		backSounds.setSelectedIndex(0, GameState.soundOn);

		partner = new ChoiceGroup(texts[9], Choice.MULTIPLE);
		partner.append(" ", null);
		partner.setSelectedIndex(0, GameState.hasPartner);
		form.append(userName);
		form.append("\n");
		form.append(partnerName);
		form.append("\n");
		if (isNew) {

			TextField mobileNumber = new TextField(texts[19], GameState.notice, 12, TextField.NUMERIC);
			form.append(mobileNumber);
		}

		form.append(ServerURL);

		form.append(backSounds);

		form.append(partner);

		return form;
	}

	public static final String[] readFormValues(Form form) {

		// Text fields give their string. Single-entry choice groups give "true" or "false", others
		// the selected index. Values follow the form's item order.
		int count = 0;

		for (int a = form.size(), i = 0; i < a; i++) {
			if (form.get(i) instanceof ChoiceGroup || form.get(i) instanceof TextField) {
				count++;
			}
		}

		String[] pairs = new String[count];
		int n = 0;
		for (int a = form.size(), i = 0; i < a; i++) {
			Item item = form.get(i);
			if (item instanceof ChoiceGroup) {
				ChoiceGroup group = (ChoiceGroup) item;
				if (group.size() == 1)
					pairs[n] = "" + group.isSelected(0);
				else
					pairs[n] = "" + group.getSelectedIndex();
				n++;
			} else if (item instanceof TextField) {
				TextField text = (TextField) item;
				pairs[n] = text.getString();
				n++;
			}
		}
		return pairs;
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

	public final void keyPressed(int keyCode) {
		if (clickPosition == 0) {
			// A prefix is only recorded while no ScrollMenu is open, so menus always get plain key
			// codes.
			key = mapKeyCode(getGameAction(keyCode), keyCode);
			if (ScrollMenu.currentInstance == null) {
				// '*' or '#' is kept as a prefix for the next key
				clickPosition = (keyCode == KEY_STAR || keyCode == KEY_POUND) ? (keyCode << 8) : 0;
				keyPrefixTime = System.currentTimeMillis();
			}
		} else {
			// A pending '*' or '#' prefix is ORed into the next key, e.g. '*' (42 << 8 = 10752)
			// then '1' (49) gives 10801. The next key is sent raw, without mapKeyCode.
			key = keyCode | clickPosition;
			clickPosition = 0;
		}
		// keyState holds the last pressed key until release and is passed to ScrollMenu.handleKey;
		// tick clears key but not keyState.
		keyState = key;
	}

	public final void keyReleased(final int keyCode) {
		keyState = 0;
	}

	public final int mapKeyCode(final int keyCode, final int keyChar) {
		int b = keyChar;
		switch (keyCode) {
		case UP:
			b = KEY_NUM2;
			break;
		case DOWN:
			b = KEY_NUM8;
			break;
		case LEFT:
			b = KEY_NUM4;
			break;
		case RIGHT:
			b = KEY_NUM6;
			break;
		case FIRE:
			b = KEY_NUM5;
			break;
		default:
			break;
		}
		// Raw codes -22 and -21 become soft-key actions only while the matching command is
		// installed; otherwise the raw code passes through.
		switch (keyChar) {
		case -22:
			if (softKeyLeft == okCommand)
				b = KEY_SOFT1;
			if (softKeyLeft == selectCommand)
				b = 65538;
			break;
		case -21:
			if (noCommand == cancelCommand)
				b = KEY_SOFT2;
			break;
		default:
			break;
		}
		return b;
	}

	/**
	 * Commands only set key for the next tick. The checks are not exclusive, so at most one of
	 * them matches one command.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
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
		// seen during this tick is not repeated.
		int i = key;
		key = 0;
		int nextScreen = doCommand(screenId, 2, i);
		String temp = GameState.serverMessage;
		GameState.serverMessage = "";
		if (!"".equals(temp))
			showSystemMessage(temp);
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
			if ((dt = System.currentTimeMillis()) - keyPrefixTime > KEY_STATE_KEEP_TIME)
				clickPosition = 0;
			dt -= t;
			// Aims at a 50 ms frame. A tick that takes 45 ms still sleeps 20 ms, because
			// sleepAtLeast never sleeps less.
			sleepAtLeast(MSECONDS_WAIT - dt);

		}
		((MIDlet) MainMidlet.instance).notifyDestroyed();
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
		String[] t = null;
		InputStream s = null;
		DataInputStream ds = null;
		try {
			s = ("").getClass().getResourceAsStream(path);
			ds = new DataInputStream(s);
			final int n;
			// The first byte is the entry count, so at most 255 strings. An empty stream returns
			// null; a read error keeps any strings read so far and leaves the rest null.
			if ((n = ds.read()) < 0)
				return null;
			t = new String[n];
			for (int i = 0; i < n; i++) {
				t[i] = ds.readUTF();
			}
		} catch (Exception e) {
		} finally {
			GameState.closeInputStream(s);
		}
		return t;
	}

	public static final void setGameMode(byte typeValue) {
		// Setting the current mode again does nothing, so menu state and tab are kept.
		if (MapView.menuState == typeValue)
			return;
		MapView.menuState = typeValue;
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
			MapView.menuCache = null;
		MainMidlet.gameLoop.refresh();
	}

	public final String buildProfileUrl(String content) {
		String v = buildRequestUrl((byte) 68, GameState.saveKey);
		// The content goes as hex of its UTF bytes to keep it URL-safe.
		v += "&pname=" + GameState.toHex(GameState.toUtfBytes(content));
		v += "&t=" + battleTime;
		v += "&lf=" + computeFlags();
		return v;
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

	final void sendMapAction(String text, int i, int action) {
		// A null text is sent as an empty d parameter.
		if (text == null)
			text = "";
		String url = buildRequestUrl((byte) 80, Unit.player.serial);
		url += "&t=" + battleTime;
		url += "&gid=" + i;
		url += "&gtype=" + action;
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

	final void sendGroupRequest(int parentId) {
		// Negative ids send nothing.
		if (parentId < 0)
			return;
		String url = buildRequestUrl((byte) 82, Unit.player.serial);
		url += "&gid=" + parentId;
		url += "&s=" + GameState.currentTile;
		connection.enqueue(url);
	}

	private void readGameInfo(DataInputStream ds) {
		if (ds == null)
			return;
		int c = 0;

		String titleText = null;
		String infoText = null;
		String[] menu = null;
		String[] items = null;
		int value = 0;
		int id = 0;
		int wins = 0;
		int loses = 0;
		int escapes = 0;
		try {
			// An empty stream leaves the current menu and state unchanged.
			if ((c = ds.available()) <= 0)
				return;
			// Field order must match the response: int, byte, then, only when the int is positive,
			// four ints, a byte and two UTF strings.
			GameState.tick = ds.readInt();
			GameState.selectedSlot = ds.readByte();
			final String[] menuItems;

			if (GameState.tick > 0) {

				// Only the back entry is offered when the record is the player's own or the
				// parent's.
				if ((GameState.tick == Unit.player.serial)
						|| (Unit.player.parent != null && GameState.tick == Unit.player.parent.serial))
					menuItems = new String[] { labels[6] };
				else
					menuItems = new String[] { labels[6], "\u6311\u6218" };
				final byte mb_id = GameState.selectedSlot;

				wins = ds.readInt();
				loses = ds.readInt();
				escapes = ds.readInt();
				value = ds.readInt();
				id = ds.readByte();
				titleText = ds.readUTF();
				items = new String[1];
				String name;
				items[0] = ds.readUTF();
				// Slot 0 and out-of-range slots use the fallback name.
				if (mb_id > 0 && mb_id < chessMenuLabels.length)
					name = chessMenuLabels[mb_id];
				else
					name = "\u672a\u77e5";
				infoText = "\u6e38\u620f\u540d\u79f0:" + name + "\n";
				infoText += "\u73a9\u5bb6\u540d\u79f0:" + items[0] + "\n";
				infoText += "\u7b49\u7ea7:　　" + id + "\n";
				infoText += "\u79f0\u53f7:　　" + titleText + "\n";
				infoText += "\u5206\u6570:　　" + value + "\n";
				infoText += "\u8d62:　　　" + wins + "\u5c40\n";
				infoText += "\u8f93:　　　" + loses + "\u5c40\n";
				infoText += "\u9003\u8dd1:　　" + escapes + "次\n";
				final String statusText = infoText;
				menu = new String[] { infoText, statusText };
			} else {
				menuItems = new String[] { "\u786e\u5b9a" };
				menu = new String[] { "\u65e0\u64c2\u53f0\u4fe1\u606f" };
			}
			ScrollMenu.currentInstance = ScrollMenu.currentInstance = new ScrollMenu(-1, -1, -1, -1, menuItems, null, -1, -1, -1, -1, menu, 1, 0);
			state = 82;
			setCommands(null, okCommand);
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	final void sendMessageRequest(int id, int len) {
		if (id < 0)
			return;
		// The new event is exported with every pending saved event and all are cleared, so each is
		// sent only once.
		ScriptEvent.savedEvents.addElement(new ScriptEvent((byte) 0X25, len, id));
		final String s = ScriptEvent.exportPending(true);
		ScriptEvent.clearAllEvents();
		String url = buildRequestUrl((byte) 83, Unit.player.serial);
		url += "&gid=" + id;
		url += "&t=" + battleTime;
		url += "&d=" + s;
		url += "&s=" + GameState.currentTile;
		connection.enqueue(url);
	}
}
