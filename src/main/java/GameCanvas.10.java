import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	private int clickPosition = 0;

	public static ScrollMenu activeMenu = null;
	private MapView board = null;
	private int currentRow = 0;
	private boolean needsRedraw = true;
	private Graphics graphics;
	private static final Command okCommand = new Command(labels[0], 4, 1);
	private static final Command cancelCommand = new Command(labels[1], 3, 1);
	private static Command backCommand = new Command(labels[6], 3, 1);

	private static int[] menuIds;
	int state = 0;
	public static byte mode;
	public static int counter;
	Form form = null;
	List list = null;
	static Form sharedForm;
	int selection = 0;
	int selectionSize = 0;
	ContentFetcher connection = new ContentFetcher();
	byte[] pendingData = null;

	public static int battleTime;
	public static byte roundNumber;
	public static Vector entries;
	public static long nextRefreshTime;
	int tickCount = 0;
	public static int[] scores;
	public static String[] menuLabels;
	public static byte[] buffer;
	String[] textLines = null;
	public static Vector pendingList;
	public static String[] friendNames;
	public static int[] values;
	ScriptEvent activeUnit = null;
	int targetIndex = -1;
	int targetCount = 0;
	int[] itemIds = null;

	public static byte cursor;
	int pageIndex = 0;
	boolean busy = false;
	int menuIndex = 0;
	boolean menuActive = false;
	int hoverIndex = -1;
	public static final String[] actionLabels;
	public final int[] menuKeys = { 48, 55, 57, 10805, 8995, 10803 };

	final int handleBattleAction(int ctx, int mode) {
		int ret = 0;

		switch (ctx) {
			case 1:
				ScriptEvent.pendingEvents.removeAllElements();
				needsRedraw = true;

				if (cursor < 0 || cursor > 11)
					cursor = 0;

				// target the side opposite to our own slot
				int minPos;
				int maxPos;
				if (Unit.player.slot >= 6)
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
				for (boolean bContinue = true; bContinue == true;) {
					for (int j = 0; j < Unit.slots.length; j++) {
						if (Unit.slots[j] != null)
							if ((Unit.slots[j].slot == cursor)) {
								if ((Unit.slots[j].hp <= 0)) {
									cursor = nextOccupiedSlot(cursor, (byte) minPos, (byte) maxPos);
								} else {
									bContinue = false;
								}
							}

						if ((j + 1) == Unit.slots.length) {
							bContinue = false;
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

				Unit.dirtyFlag = 0;
				pageIndex = 0;
				menuActive = true;
				menuIndex = 0;
				busy = false;
				state = 10;

				setCommands(okCommand, null);
				break;
			case 2:
				if (Unit.player.hp <= 0)
				{
					return 22;
				}

				if (Unit.slots[Unit.player.slot] == null) {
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
						ScriptEvent qbm = new ScriptEvent((byte) 25, Unit.player.serial, (short) 3, (short) -1, -1);
						ScriptEvent.pendingEvents.addElement(qbm);
						if (ScriptEvent.pendingEvents.size() == 1)
							ScriptEvent.pendingEvents.addElement(qbm);

						return 22;
					}

				}

				// Keys drive the battle menus only while no popup is open and this canvas is on
				// screen.
				if ((ScrollMenu.currentInstance == null) && (MainMidlet.display.getCurrent() == this)) {
					switch (state) {
						case 10:
						{
							switch (mode) {
								case 52:
									--menuIndex;
									if (menuIndex < 0) {
										menuIndex = actionLabels.length - 1;
									}
									break;
								// 65536 is handled the same as the 53 select key throughout.
								case 65536:
								case 53:
									// menuIndex wraps on actionLabels.length but indexes menuKeys.
									// actionLabels must therefore not be longer than menuKeys,
									// which has six entries.
									mode = menuKeys[menuIndex];
									state = 0;
									menuActive = false;
									break;
								case 54:
									++menuIndex;
									if (menuIndex > (actionLabels.length - 1))
										menuIndex = 0;
									break;
							}
							break;
						}
						case 52:
							switch (mode) {
								case 50:
								case 52:
									if(Unit.player.side == 3)
										cursor = prevOccupiedSlot(cursor, (byte)0,(byte)5);
									else
										cursor = nextOccupiedSlot(cursor, (byte)6,(byte)11);
									break;
								case 65536:
								case 53:
									mode = 555;
									break;
								case 54:
								case 56:
									if(Unit.player.side == 3)
										cursor = nextOccupiedSlot(cursor, (byte)0,(byte)5);
									else
										cursor = prevOccupiedSlot(cursor, (byte)6,(byte)11);
									break;
							}
							break;
						case 54: {
							switch (mode) {
								case 49:
									cursor = nextOccupiedSlot(cursor, (byte) 0, (byte) 5);
									break;
								case 50:
								case 52:
									cursor = prevOccupiedSlot(cursor, (byte) 0, (byte) 11);
									break;
								case 51:
									cursor = nextOccupiedSlot(cursor, (byte) 6, (byte) 11);
									break;
								case 65536:
								case 53:
									// A type 7 event carries the target slot and the item id
									// chosen in state 6.
									ScriptEvent qbm2 = new ScriptEvent((byte) 25, GameState.saveKey, (short) 7, (short) cursor, hoverIndex);
									ScriptEvent.pendingEvents.addElement(qbm2);
									mode = 777;
									break;
								case 54:
								case 56:
									cursor = nextOccupiedSlot(cursor, (byte) 0, (byte) 11);
									break;
							}
							break;
						}
						// While the gauge runs, pageIndex cycles 0..8 on each tick. Confirming, or
						// the countdown running out, turns the current value into the power of the
						// type 1 action built for 888.
						case 53: {
							if ((mode != 53) && (mode != 65536) && (GameState.countdown > 0))
							{
								if (busy == true)
									++pageIndex;

								if (pageIndex > 8)
									pageIndex = 0;
							}
							else {
								mode = 888;
							}

							break;
						}
					}

					if (mode == 65539) {
						menuActive = true;
						state = 10;
						setCommands(okCommand, null);
					} else if (mode == 555) {
						state = 53;
						setCommands(okCommand, null);
						busy = true;
						break;
					} else if (mode == 888) {
						sleepAtLeast(500L);
						menuActive = true;
						busy = false;
						state = 10;
					} else if ((mode != 777) && (
							(menuActive) || (state == 53) || (state == 52) || (state == 54)))
							break;
				}

				if ((ScrollMenu.currentInstance != null) && (MainMidlet.display.getCurrent() == this)) {
					if (mode == 65537)

					{
						ScrollMenu.currentInstance = null;
						menuActive = true;
						state = 10;
						setCommands(okCommand, null);
						break;
					}

					if (mode == 65536)
						mode = 53;

					switch (state) {
						case 6:
							mode = mapKeyAction(mode, ScrollMenu.currentInstance, menuIds);
							if (mode <= 0) {
								break;
							}

							// mapKeyAction yields menu ids. Subtracting 1000 gives the item id.
							mode -= 1000;

							Item2 itm2 = Item2.findFirstByItemId(mode);
							// Only items in price categories 1, 2 or 4 can be used in battle. Any
							// other item shows a message and leaves the menu open.
							if((Item2.categoryOfPrice(itm2.itemId) != 1) && (Item2.categoryOfPrice(itm2.itemId) != 2) && (Item2.categoryOfPrice(itm2.itemId) != 4)){
								showSystemMessage("不能使用:" + itm2.name);
								break;
							}
							hoverIndex = itm2.itemId;

							// 222 moves on to target selection in state 54, with hoverIndex
							// holding the chosen item.
							mode = 222;
							break;
						case 11: {
							mode = mapKeyAction(mode, ScrollMenu.currentInstance, itemIds);
							if (mode <= 0) {
								break;
							}

							ScriptEvent qbm = new ScriptEvent((byte) 25, GameState.saveKey, (short) 2, (short) cursor, (short) mode);
							ScriptEvent.pendingEvents.addElement(qbm);
						}
					}

					if (mode != 0) {
						if (mode == 222) {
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

				if (mode != 0)
					cursor = processCommand(mode, cursor, true);

				// If the map is not paused and events are queued or time is out, the turn is
				// closed with an end-turn event instead of reopening the menu.
				if ((MapView.paused) || ((ScriptEvent.pendingEvents.size() < 1) && (GameState.countdown > 0))) {
					if ((ScrollMenu.currentInstance == null) && (mode != 48) && (state != 53) &&
							(state != 52)) {

						menuActive = true;
						menuIndex = 0;
						state = 10;
					}
				} else {
					ScriptEvent qbm = new ScriptEvent((byte) 25, Unit.player.serial, (short) 3, (short) -1, -1);

					ScriptEvent.pendingEvents.addElement(qbm);
					if (ScriptEvent.pendingEvents.size() == 1)
						ScriptEvent.pendingEvents.addElement(qbm);
					return 22;
				}

				break;
			case 3:
				resetBattle();
				ScrollMenu.currentInstance = null;
				break;
			case 4: {
				String ps = "回合" + (roundNumber + 1);
				switch (ScriptEvent.pendingEvents.size()) {
					case 0:
					case 1:
						ps = new StringBuffer().append(ps).append(" 计划").toString();
						break;
					case 2:
						ps = new StringBuffer().append(ps).append(" 结束").toString();
						break;
					default:
						ps = new StringBuffer().append(ps).append("[BUG]").append(ScriptEvent.pendingEvents.size()).toString();
				}

				if (busy) {
					ps = "请确定力量";
				}

				// The countdown is in milliseconds. For example, 12500 is shown as 12.
				String tp = new StringBuffer().append(ps).append(" (").append(GameState.countdown / 1000).append(")").toString();

				board.topBarText = tp;

				board.drawFullScene(graphics);

				if (!menuActive) {
					board.drawCellLabel(graphics, cursor);
				}

				board.drawDebugInfo(graphics, (char) (clickPosition >> 8), connection.hasWork());
				board.drawOverlayObjects(graphics);

				// Screens 128 pixels wide or narrower draw the energy bar only while the gauge is
				// active.
				if (GameState.screenWidth <= 128) {
					if (busy)
						board.drawEnergyBar(graphics, pageIndex, GameState.screenWidth, 0);
				} else {
					board.drawEnergyBar(graphics, pageIndex, GameState.screenWidth, 0);
				}

				board.drawBottomMenuAlt(graphics, menuIndex, menuActive);

				if (ScrollMenu.currentInstance == null) {
					break;
				}

				ScrollMenu.currentInstance.paint(graphics);

				break;
			}
		}

		return ret;
	}

	/**
	 * The first switch moves the cursor or toggles the UI. With move false, it returns before any
	 * action is built.
	 */
	final byte processCommand(int mode, byte pendingSlot, boolean move) {

		ScriptEvent ac = null;
		switch (mode) {
			case 65536:
				commitChatInput();
				break;
			case 10794:
				MapView.showLabels = !MapView.showLabels;
				break;
			case 8995:
				showChat();
				break;
			case 51:
				pendingSlot = nextOccupiedSlot(pendingSlot, (byte) 6, (byte) 11);
				break;
			case 49:
				pendingSlot = nextOccupiedSlot(pendingSlot, (byte) 0, (byte) 5);
				break;
			case 50:
				// step back by two, staying inside the same group of six slots
				int gr = pendingSlot / 6;
				// Worked example: slot 7 gives group 1 and (7 - 2 + 6) % 6 = 5, so the result is
				// 11. Slot 2 gives 0.
				pendingSlot = (byte) (((pendingSlot - 2 + 6) % 6) + gr * 6);
				break;
			case 52:
				// Even slots jump to the other group of six: slot 6 goes to 1, and slot 0 goes to
				// -5 + 12 = 7. Odd slots step down by one.
				if ((pendingSlot & 0x1) == 0) {
					byte k = (byte) (pendingSlot - 5);
					pendingSlot = (byte) ((k + 12) % 12);
				} else {
					--pendingSlot;
				}
				break;
			case 56:
				// step forward by two, staying inside the same group of six slots
				int gr2 = pendingSlot / 6;
				// Worked example: slot 10 gives group 1 and (10 + 2) % 6 = 0, so the result is 6.
				pendingSlot = (byte) (((pendingSlot + 2) % 6) + gr2 * 6);
				break;
			case 54:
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

		if (!move) {
			return pendingSlot;
		}

		switch (mode) {
			case 48:
				state = 52;
				setCommands(backCommand, null);
				break;
			case 55:
				ac = new ScriptEvent((byte) 25, Unit.player.serial, (short) 5, (short) -1, -1);
				break;
			case 57:
				ac = new ScriptEvent((byte) 25, Unit.player.serial, (short) 3, (short) -1, -1);
				break;
			case 888:
				ac = new ScriptEvent((byte) 25, Unit.player.serial, (short) 1, (short) pendingSlot, pageIndex);
				break;
			case 10803:
				ac = new ScriptEvent((byte) 25, Unit.player.serial, (short) 6, (short) -1, -1);
				break;
			case 10805:
				showItemList(Item2.itemsById, 6);

				setCommands(okCommand, cancelCommand);
				break;
		}

		if (ac != null) {
			// At most two events may be pending per round. A third action is refused and leaves
			// the queue unchanged.
			if (ScriptEvent.pendingEvents.size() >= 2) {
				showSystemMessage("不能再行动");
				return pendingSlot;
			}

			ScriptEvent.pendingEvents.addElement(ac);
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
	 * sBuffer is appended as the last parameter without escaping. A null sBuffer leaves d empty.
	 */
	static final String buildRequestUrl(int iCmd, int iPlayerId, int iBattleId, String sBuffer) {
		String URL = new StringBuffer().append(GameState.recordLabels[GameState.stage]).append("/k/h?r=").toString();

		URL = new StringBuffer().append(URL).append(iCmd).append("&p=").append(iPlayerId).append("&battleID=").append(iBattleId).
				append("&round=").append(GameCanvas.roundNumber).append("&t=").append(GameCanvas.battleTime).append("&d=").toString();

		if (sBuffer != null) {
			URL = new StringBuffer().append(URL).append(sBuffer).toString();
		}
		return URL;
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

		String sBuffer = ScriptEvent.exportPending(true);
		// The pending events are exported before the queue is cleared, so none are lost or sent
		// twice.
		ScriptEvent.clearAllEvents();

		byte flags = computeFlags();

		String strImgIds = "";
		Enumeration enumImages = MapView.imageCache.keys();

		// Each cached image id is followed by a comma, including the last one.
		while (enumImages.hasMoreElements()) {
			strImgIds = new StringBuffer().append(strImgIds).append((Integer) enumImages.nextElement()).append(",").toString();
		}

		String URL = new StringBuffer().append(GameState.recordLabels[GameState.stage]).append("/k/h?r=").toString();

		URL = new StringBuffer().append(URL).append(37).append("&p=").append(GameState.saveKey).append("&t=").append(GameCanvas.battleTime).append("&mapID=").append(MapView.mapId).
				append("&lf=").append(flags).append("&m=").append(strImgIds).append("&d=").append(sBuffer).append("&battleID=").
				append(battleId).toString();
		URL = new StringBuffer().append(URL).append(takeMessageParam()).toString();
		connection.enqueue(URL);
	}

	final int handleRoundEvent(int nState, int mode) {
		int res = 0;
		switch (nState) {
			case 1:
				board.loadBtImages();
				currentRow = 0;

				needsRedraw = true;

				setCommands(null, cancelCommand);

				if (!connection.hasWork())
					sendBattleReport(GameState.currentRow);

				entries.removeAllElements();
				break;
			case 3:
				resetBattle();
				ScriptEvent.clearAllEvents();
				MapView.selected = null;
				break;
			case 4:
				board.drawScene(graphics);
				board.drawDebugInfo(graphics, (char) (clickPosition >> 8), connection.hasWork());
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

				if (mode == 65537) {
					return 14;
				}

				ScriptEvent.processEvents();

				if (!connection.hasWork()) {
					sendBattleReport(GameState.currentRow);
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
		Unit.dirtyFlag = packet.readByte();

		// A negative round aborts before the rest of the packet is read.
		if (roundNumber < 0) {
			showError(new StringBuffer().append("错误战斗回合:").append(roundNumber).toString(), (Exception) null);
			return -1;
		}

		GameState.countdown = packet.readInt();
		// A 5000 ms margin is taken off the server countdown. For example, 30000 becomes 25000.
		GameState.countdown -= 5000;
		GameState.timeStamp = System.currentTimeMillis();

		if (MainMidlet.display.getCurrent() == sharedForm) {
			addChatLine("[提示]你受到袭击");
		}

		GameState.currentRow = packet.readInt();
		GameState.emptyState = packet.readByte();
		Unit.clearAll();
		Unit.loadAll(packet, false, GameState.saveKey);

		board.loadMapData(packet, true);

		short len = packet.readShort();
		// Lengths of zero or below carry no data and are skipped.
		if (len > 0) {
			byte[] ctr = new byte[len];
			GameState.readFully(packet, ctr, 0, len);
			board.loadTileSet(ctr);
		}

		len = packet.readShort();
		if (len > 0) {
			byte[] ctr2 = new byte[len];
			GameState.readFully(packet, ctr2, 0, len);
			board.appendTileSet(ctr2);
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

		GameState.initPlots(Unit.slots);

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
		Enumeration s = MapView.imageCache.keys();
		while (s.hasMoreElements()) {
			if (MapView.imageCache.size() <= max) {
				break;
			}

			Integer str = (Integer) s.nextElement();
			boolean reserve = false;
			for (int i = 0; i < Unit.slots.length; i++) {
				Unit peer;
				// Only units with a serial from 100 to 999 keep an image, matched by their tier
				// against the key's byte value.
				if (((peer = Unit.slots[i]) != null) && (peer.serial < 1000) && (peer.serial >= 100) &&
						(str.byteValue() == peer.tier)) {
					reserve = true;
					break;
				}
			}
			if (reserve)
				continue;
			MapView.imageCache.remove(str);
		}
	}
}
