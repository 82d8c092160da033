/*
 * Holds the client's shared static state and helpers: screen and tile geometry, random numbers,
 * text wrapping and splitting, byte, hex and int encoding, and persistence in MIDP record stores.
 * Login settings live in the store "oldwish3", which is kept at exactly one record. saveGame first
 * calls ensureSaveStore and then overwrites record 1, and loadSave reads the same fields back in
 * the same order. A second store, "cache", holds up to nine keyed blobs. Its record 1 stores
 * cacheTable, an index from record id to key that is tied to saveKey. findCacheSlot loads that
 * index lazily before loadCacheRecord and saveCacheRecord use it. packMessage writes message
 * records in a fixed field order, and unpackMessage and formatMessage read them back in that same
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

//家园类
public final class GameState {
    public static int clientVersion = 32;

    public static String lastMessage = null;
    //主视图
    public static byte mode = 0;
    //屏幕宽度
    public static short screenWidth = 176;
    //屏幕高度
    public static short screenHeight = 144;
    //地图宽度
    public static short mapWidth = screenWidth;
    //地图高度
    public static short mapHeight = screenHeight;
    //屏幕宽度一半
    public static short halfScreenWidth = (short) (screenWidth >> 1);
    //屏幕高度一半
    public static short halfScreenHeight = (short) (screenHeight >> 1);
    //可用图格宽
    public static byte tileCols = (byte) (mapWidth / 24 + 1);
    //可用图格高
    public static byte tileRows = (byte) (mapHeight / 24 + 1);
    //可用宽格一半
    public static byte halfTileCols = (byte) (tileCols >> 1);
    //可用高格一半
    public static byte halfTileRows = (byte) (tileRows >> 1);
    //偏移x
    public static final byte slotCols[] = {
            0, 1, 0,
            1, 0, 1, 3, 4, 3, 4, 3, 4
    };
    //偏移y
    public static final byte slotRows[] = {
            1, 1, 2,
            2, 3, 3, 1, 1, 2, 2, 3, 3
    };
    //家园偏移x
    public static int offsetX;
    //家园偏移y
    public static int offsetY;
    public static int selectedIndex = -1;
    public static String roleName = "";
    public static String accountName = "";
    public static String accountPassword = "";
    public static String phoneNumber = "";
    public static boolean rememberPassword = true;
    public static boolean useCmwap = true;
    public static boolean ready = false;
    public static boolean started = false;
    public static long nextAutoTime = 0L;
    public static long autoInterval = 5000L;
    public static boolean visitorLogin = false;
    public static byte zoneIndex = 0;
    public static byte gameServerIndex = 0;
    public static boolean tutorialDone = false;
    public static boolean tutorialShown = false;
    public static int currentTile = 0;
    public static int battleId = 0;
    public static byte arenaGameType = -1;
    public static int turnPlayerId = -1;
    public static int reversiGameId = -1;
    public static short lastMoveCell = -1;
    public static short pieceCount1 = -1;
    public static short pieceCount2 = -1;
    public static Unit reversiPlayers[] = null;
    public static int winnerId = -1;
    public static boolean growState = false;
    // 1 while a player's blog is shown, 2 while the forum boards (r=90) are browsed.
    public static byte blogForumMode = 1;
    public static byte searchFlag = 2;
    public static byte outcome = 0;
    public static int countdown = 0;
    public static long timeStamp = 0L;
    public static int saveKey = 0;
    public static int selectedPlotId = -1;
    public static String currentName = "";
    public static int selectedIdx = -1;
    public static int activeSceneId = 0;
    public static int arenaQueryId = -1;
    public static int pendingTeamAction = -1;
    public static final String[] zoneNames = new String[]{"凯蒂猫"};
    public static final String[] serverHosts = new String[]{"203.0.113.1"};
    public static String[] gameServerNames = null;
    public static String[] gameServerAddresses = null;
    public static int[] gameServerIps = null;
    /**
     * The initializer sets 0, but the static block further down runs after all field initializers
     * above it and sets phase to 3.
     */
    public static byte phase = 0;
    /**
     * 0xFFFFFFFF is the int -1. The static block assigns the same value again.
     */
    public static int arenaOwnerId = 0xFFFFFFFF;
    public static boolean autoMode = false;
    public static byte baseResourceFlags = 112;
    public static String systemMessage = "";
    /**
     * Created in the static block and used only through randomBelow and randomSigned.
     */
    private static Random rng;
    public static final Font font;
    /**
     * Set once in the static block to the height of font plus 2 pixels of spacing.
     */
    public static final int lineHeight;
    /**
     * Layout of the cache index: [0] is 0 until the table has been loaded or reset, and afterwards
     * holds 1 or the last record id touched. [1] is the saveKey that owns the cache. [2..10] hold
     * the key stored in the "cache" record with that same id.
     */
    public static int[] cacheTable;
    public static byte statusCode;
    public static String errorText;

    /**
     * Returns 0..n-1 for positive n. The n == 0 guard avoids the ArithmeticException that % 0
     * would throw. Example: nextInt() = -7 and n = 5 give -7 % 5 = -2, and abs makes it 2.
     */
    public static final int randomBelow(int n) {
        if (n == 0)
            return 0;
        return Math.abs(rng.nextInt() % n);
    }

    /**
     * Doubles the range and shifts it so the result is centred on zero. Example: n = 3 gives
     * randomBelow(6) in 0..5, minus 3, which is -3..2.
     */
    public static final int randomSigned(int n) {
        return randomBelow(n << 1) - n;
    }
//设置屏幕尺寸
    public static final void setScreenSize(short w, short h) {
        screenWidth = w;
        screenHeight = h;
        // Centres a 120x120 pixel area on the screen. A 176x144 screen gives offsetX =
        // (176-120)>>1 = 28 and offsetY = (144-120)>>1 = 12. placeInSlot adds these offsets to
        // grid positions.
        offsetX = (screenWidth - 120) >> 1;
        offsetY = (screenHeight - 120) >> 1;
        halfScreenWidth = (short) (screenWidth >> 1);
        halfScreenHeight = (short) (screenHeight >> 1);
        // Only the map size is capped at 240x320. The screen fields above keep the full size, so
        // on a 320x480 screen the map is 240x320.
        if (w > 240)
            w = 240;
        if (h > 320)
            h = 320;
        setMapSize(w, h);
    }

    //设置家园地图尺寸
    public static final void setMapSize(short w, short h) {
        mapWidth = w;
        mapHeight = h;
        // Tiles are 24 pixels, and one extra column and row are added below to cover partial
        // tiles. Example: 176x144 gives 176/24 = 7 and 144/24 = 6, so 8 columns and 7 rows, with
        // halves 4 and 3.
        tileCols = (byte) (mapWidth / 24);
        tileRows = (byte) (mapHeight / 24);
        tileCols++;
        tileRows++;
        halfTileCols = (byte) (tileCols >> 1);
        halfTileRows = (byte) (tileRows >> 1);
    }

    /**
     * Each character costs its font width plus 1 pixel. When the running width exceeds width, a
     * break is inserted before that character, which then starts the next line. Example with
     * 4-pixel characters and width 10: "abc" reaches 5 and 10, then 15 > 10, so the result is
     * ["ab", "c"]. Existing '\n' characters reset the width and count as lines. A null string or
     * font returns one diagnostic line.
     */
    public static final String[] wrapText(String str, Font f, int width) {
        if (str == null || f == null)
            return new String[]{"BUG split: " + str};
        StringBuffer sb = new StringBuffer(str);
        char ch[] = str.toCharArray();
        int count = 0;
        int currentWidth = 0;
        int newlineAdded = 0;
        for (int i = 0; i < ch.length; i++) {
            if (ch[i] == '\n') {
                currentWidth = 0;
                count++;
            } else {
                currentWidth += f.charWidth(ch[i]) + 1;
                if (currentWidth > width) {
                    // The buffer grows by one character per inserted break, so the source index is
                    // shifted by newlineAdded to land before ch[i].
                    sb.insert(i + newlineAdded, '\n');
                    newlineAdded++;
                    currentWidth = f.charWidth(ch[i]) + 1;
                    count++;
                }
            }
        }
        // Counts the last line, which ends without a break. The appended '\n' terminates it, so
        // splitByChar cuts exactly count pieces and none of them keeps a trailing separator.
        count++;
        sb.append('\n');
        str = sb.toString();
        return splitByChar(str, '\n', count);
    }
//切割字符
    public static final String[] splitByChar(String s, char ch, int parts) {
        // A non-positive parts means count the separators and add one. With an explicit count,
        // extra separators are dropped: "a,b,c" with 2 gives ["a","b"]. Once no separator is left,
        // the remaining slots all get the leftover text: "a,b" with 3 gives ["a","b","b"].
        if (parts <= 0) {
            parts = 1;
            int i = -1;
            while ((i = s.indexOf(ch, i + 1)) >= 0)
                parts++;
            if (parts < 0)
                return new String[]{s};
        }
        String labels[] = new String[parts];
        for (int j = 0; j < parts; j++) {
            int i = s.indexOf(ch);
            if (i == -1) {
                labels[j] = s;
            } else {
                labels[j] = s.substring(0, i);
                s = s.substring(i + 1);
            }
        }
        return labels;
    }

    /**
     * Returns DataOutputStream.writeUTF output, a 2-byte big-endian length followed by modified
     * UTF-8. Example: "ab" becomes 00 02 61 62. A null or whitespace-only string gives null, and
     * so does a write failure.
     */
    public static final byte[] toUtfBytes(String str) {
        if (str != null && !"".equals(str.trim())) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte bytes[] = null;
            try {
                dos.writeUTF(str);
                bytes = baos.toByteArray();
                dos.close();
                baos.close();
            } catch (Exception e) {
            }
            return bytes;
        }
        return null;
    }

    /**
     * Each byte becomes two uppercase hex digits, after mapping negative bytes to 0..255. Example:
     * {10, -1} gives "0AFF". A null array gives "".
     */
    public static final String toHex(byte bytes[]) {
        if (bytes == null)
            return "";
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            int ch = bytes[i];
            if (ch < 0)
                ch += 256;
            String str = Integer.toHexString(ch).toUpperCase();
            if (str.length() < 2)
                str = "0" + str;
            result += str;
        }
        return result;
    }

    /**
     * The store must hold exactly one record so that record 1 exists for accessRecord. Any other
     * count means the store is deleted and recreated with a one-byte placeholder. saveGame then
     * overwrites that placeholder. saveGame calls back into this method, but on that inner call
     * the count is already 1, so it returns without recursing further.
     */
    public static final void ensureSaveStore() {
        RecordStore rs = null;
        byte bytes[] = new byte[1];
        try {
            rs = RecordStore.openRecordStore("oldwish3", true);
            if (rs.getNumRecords() != 1) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("oldwish3");
                rs = RecordStore.openRecordStore("oldwish3", true);
                rs.addRecord(bytes, 0, 1);
                saveGame();
            }
        } catch (Exception exception) {
        }
        closeStore(rs);
    }

    public static final void deleteSave() {
        try {
            // Resets the in-memory login fields as well as deleting the store. With saveKey set to
            // -1, the next findCacheSlot compares the cache owner against -1.
            saveKey = -1;
            accountName = "";
            accountPassword = "";
            gameServerIndex = 0;
            zoneIndex = 0;
            RecordStore.deleteRecordStore("oldwish3");
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Reads record 1 in the exact order saveGame writes it. If a read fails partway, the fields
     * already read keep their new values and the rest keep their old ones.
     */
    public static final void loadSave() {
        byte data[] = accessRecord(1, null, "oldwish3");
        if (data == null) {
            // With no record only zoneIndex is reset. The other fields keep their current values.
            zoneIndex = 0;
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dais = new DataInputStream(bais);
        try {
            rememberPassword = dais.readBoolean();
            accountName = dais.readUTF();
            accountPassword = dais.readUTF();
            zoneIndex = dais.readByte();
            gameServerIndex = dais.readByte();
            // A negative stored server index is treated as the first server.
            if (gameServerIndex < 0)
                gameServerIndex = 0;
            tutorialDone = dais.readBoolean();
            tutorialShown = dais.readBoolean();
            useCmwap = dais.readBoolean();
            saveKey = dais.readInt();
        } catch (Exception e) {
        }
        closeInputStream(dais);
        closeInputStream(bais);
    }

    public static final void saveGame() {
        ensureSaveStore();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(rememberPassword);
            // The password is written only when it is remembered. Otherwise an empty string keeps
            // the record layout the same, so loadSave still finds zoneIndex at the same position
            // and restores an empty password.
            if (rememberPassword) {
                dos.writeUTF(accountName.trim());
                dos.writeUTF(accountPassword.trim());
            } else {
                dos.writeUTF(accountName.trim());
                dos.writeUTF("");
            }
            dos.writeByte(zoneIndex);
            dos.writeByte(gameServerIndex);
            dos.writeBoolean(tutorialDone);
            dos.writeBoolean(tutorialShown);
            dos.writeBoolean(useCmwap);
            dos.writeInt(saveKey);
            // Overwrites record 1, which the ensureSaveStore call at the top guarantees exists.
            accessRecord(1, baos.toByteArray(), "oldwish3");
            dos.close();
            baos.close();
        } catch (Exception e) {
        }
    }

    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception exception) {
        }
    }

//操作本地记录
    public static final byte[] accessRecord(int index, byte data[], String storeName) {
        // Opens the store without creating it. With data == null it reads record index and returns
        // a copy. Otherwise it overwrites that record and returns null. Any failure, such as a
        // missing store or record, returns null.
        RecordStore rs = null;
        byte[] recordData = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            if (data == null) {
                int len = rs.getRecordSize(index);
                recordData = new byte[len];
                rs.getRecord(index, recordData, 0);
            } else {
                rs.setRecord(index, data, 0, data.length);
            }
        } catch (Exception e) {
        }
        closeStore(rs);
        return recordData;
    }
//读取缓存记录
    public static final byte[] loadCacheRecord(int key) {
        // The record id equals the slot index that findCacheSlot returns, because record 1 is the
        // index and data records get ids 2..10. The id read is remembered in cacheTable[0].
        RecordStore rs = null;
        byte[] recordData = null;
        int recordNum = 0;
        if ((recordNum = findCacheSlot(key)) == 0)
            return null;
        try {
            rs = RecordStore.openRecordStore("cache", true);
            recordData = rs.getRecord(recordNum);
            cacheTable[0] = recordNum;
        } catch (Exception e) {
        }
        closeStore(rs);
        return recordData;
    }
//清除缓存
    public static final void clearCache() {
        // Resets the index in memory to an empty table owned by the current saveKey and deletes
        // the whole store. Because the store is deleted, record ids restart at 1, and the next
        // saveCacheRecord writes this table back as record 1.
        try {
            cacheTable[0] = 1;
            cacheTable[1] = saveKey;
            for (int i = 2; i <= 10; i++)
                cacheTable[i] = 0;
            RecordStore.deleteRecordStore("cache");
        } catch (Exception exception) {
        }
    }

    /**
     * On first use, cacheTable[0] == 0 and the index is loaded from record 1. An older, shorter
     * table is padded to 11 ints. If the store is empty, the in-memory table stays as it is.
     * Returns the slot 2..10 holding key, or 0 if the key is absent.
     */
    public static final int findCacheSlot(int key) {
        if (cacheTable[0] == 0) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("cache", true);
                if (rs.getNumRecords() >= 1) {
                    byte tableBytes[] = rs.getRecord(1);
                    if (tableBytes != null) {
                        cacheTable = bytesToInts(tableBytes);
                        if (cacheTable.length < 11) {
                            int newTable[] = new int[11];
                            for (int i = 0; i < cacheTable.length; i++)
                                newTable[i] = cacheTable[i];
                            cacheTable = newTable;
                        }
                        // Marks the table as loaded so later calls skip the store read.
                        cacheTable[0] = 1;
                    }
                }
            } catch (Exception e) {
            }
            closeStore(rs);
        }
        // Cached records belong to one saveKey. After a different save is loaded, the whole cache
        // is wiped and nothing is found.
        if (cacheTable[1] != saveKey) {
            clearCache();
            return 0;
        }
        for (int i = 2; i <= 10; i++) {
            if (cacheTable[i] == key)
                return i;
        }
        return 0;
    }
//保存缓存记录
    public static final boolean saveCacheRecord(int key, byte data[]) {
        // A key already cached returns true without writing. A record is added only if at least
        // data.length + 100 bytes are free. Example: an empty store and a 500-byte blob need 600
        // free bytes. The index then goes to record 1, the blob to record 2, and cacheTable[2] =
        // key.
        boolean saved = false;
        RecordStore rs = null;
        int bytesAvailable = 0;
        try {
            int recordId = -1;
            if ((recordId = findCacheSlot(key)) > 0)
                return true;
            boolean isEmpty = false;
            // The first pass accepts the store only if there is enough space and fewer than 10
            // records, which leaves room for ids up to 10 in cacheTable. Otherwise the cache is
            // cleared once, and the second pass breaks regardless. The space check below then
            // decides whether anything is added.
            do {
                rs = RecordStore.openRecordStore("cache", true);
                bytesAvailable = rs.getSizeAvailable();
                if (isEmpty || bytesAvailable >= data.length + 100 && rs.getNumRecords() < 10)
                    break;
                closeStore(rs);
                clearCache();
                isEmpty = true;
            } while (true);
            // Only a freshly created store is empty, so the index becomes record id 1.
            if (rs.getNumRecords() < 1) {
                byte tableBytes[] = intsToBytes(cacheTable);
                rs.addRecord(tableBytes, 0, tableBytes.length);
            }
            if (bytesAvailable >= data.length + 100) {
                recordId = rs.addRecord(data, 0, data.length);
                cacheTable[recordId] = key;
                cacheTable[0] = recordId;
                saved = true;
            }
            // The index is rewritten even when the blob did not fit, so record 1 always matches
            // cacheTable.
            byte tableBytes[] = intsToBytes(cacheTable);
            rs.setRecord(1, tableBytes, 0, tableBytes.length);
        } catch (Exception e) {
        }
        closeStore(rs);
        return saved;
    }

    public static final String ipToString(int ip) {
        return "" + (ip >> 24 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip & 0xff);
    }

    /**
     * Close errors are ignored, and a null stream is skipped.
     */
    public static final void closeInputStream(InputStream is) {
        try {
            if (is != null)
                is.close();
        } catch (Exception exception) {
        }
    }

    public static final void closeOutputStream(OutputStream os) {
        try {
            if (os != null)
                os.close();
        } catch (Exception exception) {
        }
    }
//坐标移动
    public static final byte[] moveCoord(byte x, byte y, byte dir) {
        // Direction 0 decreases y, 1 increases x, 2 increases y and 3 decreases x. Any other value
        // returns the coordinate unchanged. Example: (5,5) with dir 3 gives {4,5}.
        byte newX = x;
        byte newY = y;
        switch (dir) {
            case 0:
                newY--;
                break;
            case 1:
                newX++;
                break;
            case 2:
                newY++;
                break;
            case 3:
                newX--;
                break;
        }
        return new byte[]{newX, newY};
    }

    /**
     * Keeps reading until len bytes have arrived or read returns 0 or -1. The return value is the
     * number actually read, which can be less than len at end of stream. Stream exceptions
     * propagate to the caller.
     */
    public static final int readFully(DataInputStream is, byte[] buf, int offset, int len) throws Exception {
        int bytesRead = 0;
        int start = offset;
        while (len > 0 && (bytesRead = is.read(buf, offset, len)) > 0) {
            len -= bytesRead;
            offset += bytesRead;
        }
        return offset - start;
    }

    /**
     * Ignores null units and slot indexes outside 0..11, which is the length of slotCols and
     * slotRows.
     */
    public static final void placeInSlot(Unit unit) {
        if (unit == null)
            return;
        byte slot = unit.slotIndex;
        if (slot < 0 || slot >= 12)
            return;
        // The slot index picks a grid cell from slotCols/slotRows. Slot 6 maps to cell (3,1),
        // which is pixel (72+offsetX, 24+offsetY). Slots 0-5 get facingDir 1, slots 6-11 get facingDir 3.
        unit.gridX = slotCols[slot];
        unit.gridY = slotRows[slot];
        unit.pixelX = unit.gridX * 24 + offsetX;
        unit.pixelY = unit.gridY * 24 + offsetY;
        unit.facingDir = slot < 6 ? (byte) 1 : (byte) 3;
    }
//放置田地
    public static final void placeAllInSlots(Unit units[]) {
        // Arrays that are not exactly 16 long are ignored entirely. Null entries are skipped by
        // placeInSlot.
        if (units == null || units.length != 16)
            return;
        // The array has 16 entries but only 12 slots exist, so only units whose slotIndex is 0..11
        // get positioned.
        for (int i = 0; i < units.length; i++)
            placeInSlot(units[i]);
    }

    /**
     * Trims before parsing. Null, empty or unparseable text gives 0. Example: " 42 " gives 42 and
     * "4x" gives 0.
     */
    public static final int parseIntSafe(String str) {
        if (str == null || str.length() <= 0)
            return 0;
        int result = 0;
        try {
            result = Integer.parseInt(str.trim());
        } catch (Exception exception) {
        }
        return result;
    }
//编码
    public static final byte[] intsToBytes(int[] src) {
        // Little-endian, four bytes per int. Example: 0x01020304 becomes 04 03 02 01. This is the
        // format of the cache index in record 1, and bytesToInts reverses it.
        int len = src.length;
        byte result[] = new byte[len << 2];
        int idx = 0;
        for (int i = 0; i < len; i++) {
            result[idx + 0] = (byte) (src[i] & 0xff);
            result[idx + 1] = (byte) (src[i] >> 8 & 0xff);
            result[idx + 2] = (byte) (src[i] >> 16 & 0xff);
            result[idx + 3] = (byte) (src[i] >> 24 & 0xff);
            idx += 4;
        }
        return result;
    }
//解码整型
    public static final int[] bytesToInts(byte src[]) {
        // Trailing bytes beyond a multiple of four are ignored because of len >> 2. The top byte
        // stays signed, so shifting it by 24 restores the sign. Example: FF FF FF FF gives -1.
        int len = src.length;
        int result[] = new int[len >> 2];
        int srcIdx = 0;
        for (int i = 0; i < result.length; i++) {
            int lo = src[srcIdx] >= 0 ? src[srcIdx] : src[srcIdx] + 256;
            int mid1 = src[srcIdx + 1] >= 0 ? src[srcIdx + 1] : src[srcIdx + 1] + 256;
            int mid2 = src[srcIdx + 2] >= 0 ? src[srcIdx + 2] : src[srcIdx + 2] + 256;
            int hi = src[srcIdx + 3];
            result[i] = lo & 0xff | (mid1 << 8 & 0xffff) | (mid2 << 16 & 0xffffff) | hi << 24;
            srcIdx += 4;
        }
        return result;
    }
//查看物品类型
    public static final String categoryName(int category) {
        // Only single-bit values 1..32 and 0 have names. Any combination, such as 3, gives "".
        switch (category) {
            case 0:
                return "无";
            case 1:
                return "时装";
            case 2:
                return "工程";
            case 4:
                return "料理";
            case 8:
                return "工艺";
            case 16:
                return "礼仪";
            case 32:
                return "杂货";
        }
        return "";
    }
//查看编号为n的物品名称
    public static final String materialName(byte material) {
        // Defined only for 1..12. Any other value gives "".
        switch (material) {
            case 1:
                return "水";
            case 2:
                return "小鱼";
            case 3:
                return "野果";
            case 4:
                return "杂草";
            case 5:
                return "碎石";
            case 6:
                return "柴枝";
            case 7:
                return "肉干";
            case 8:
                return "树皮";
            case 9:
                return "煤矿";
            case 10:
                return "棉花";
            case 11:
                return "蘑菇";
            case 12:
                return "铜矿";
        }
        return "";
    }
//提取开头的标记段(以标记符开头,截到下一个标记符为止)
    public static final String extractTag(String path) {
        // The marks are tried in array order, not by position, so the first mark in the list that
        // occurs after index 0 ends the tag. Example: ".全.abc" gives ".全.", but "#ab.cd#" gives
        // "#ab." because '.' is checked before '#'. Text that starts with no mark, or has no later
        // mark, gives "".
        String marks[] = {
                ".", "#", "*", "。"
        };
        if (path.startsWith(marks[0]) || path.startsWith(marks[1])
                || path.startsWith(marks[2]) || path.startsWith(marks[3])) {
            for (int i = 0; i < marks.length; i++) {
                int j = path.indexOf(marks[i], 1);
                if (j >= 0)
                    return path.substring(0, j + 1);
                if (i == marks.length - 1)
                    return "";
            }
        }
        return "";
    }
//聊天频道
//1:全  2:密  3:帮  4:队  5:普通  6:系统
public static final int classifyChannel(String msg) {
    // The prefixes are checked in this order. A leading "." with no known channel word gives 5,
    // and so does any other text.
    if (msg.startsWith(".全.") || msg.startsWith(".w.") || msg.startsWith("[全]") || msg.startsWith("[w]"))
        return 1;
    if (msg.startsWith(".帮.") || msg.startsWith("[帮]"))
        return 3;
    if (msg.startsWith(".队.") || msg.startsWith("[队]"))
        return 4;
    if (msg.startsWith(".密.") || msg.startsWith("[密]"))
        return 2;
    if (msg.startsWith("系统"))
        return 6;
    if (msg.startsWith("."))
        return 5;
    return 5;
}
//打包邮件
    public static final byte[] packMessage(int id, String sender, String dateTime,
                                           String content, byte avatar, byte flag) {
        // Field order is id, sender, dateTime, content, avatar, flag. unpackMessage and
        // formatMessage depend on this order. On a write failure, whatever bytes were written so
        // far are returned.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bo);
        try {
            os.writeInt(id);
            os.writeUTF(sender);
            os.writeUTF(dateTime);
            os.writeUTF(content);
            os.writeByte(avatar);
            os.writeByte(flag);
        } catch (Exception ex) {
        }
        return bo.toByteArray();
    }
//读取邮件中的某个字段
    public static final Object unpackMessage(int field, byte data[]) {
        // Reads and discards the fields before the requested one. Fields 1, 5 and 6 come back as
        // Integer, and fields 2 to 4 as String. Example: field 4 returns the content text. Any
        // other field number or truncated data gives null.
        ByteArrayInputStream bi = new ByteArrayInputStream(data);
        DataInputStream is = new DataInputStream(bi);
        try {
            switch (field) {
                case 1: // int
                    return new Integer(is.readInt());
                case 2: // int, utf
                    is.readInt();
                    return is.readUTF();
                case 3:
                    is.readInt();
                    is.readUTF();
                    return is.readUTF();
                case 4:
                    is.readInt();
                    is.readUTF();
                    is.readUTF();
                    return is.readUTF();
                case 5:
                    is.readInt();
                    is.readUTF();
                    is.readUTF();
                    is.readUTF();
                    return new Integer(is.readByte());
                case 6:
                    is.readInt();
                    is.readUTF();
                    is.readUTF();
                    is.readUTF();
                    is.readByte();
                    return new Integer(is.readByte());
            }
        } catch (Exception ex) {
        }
        return null;
    }
//格式化邮件内容
    public static final String formatMessage(byte data[]) {
        ByteArrayInputStream bi = new ByteArrayInputStream(data);
        DataInputStream is = new DataInputStream(bi);
        // Kept as the result if any field fails to read.
        String result = "异常";
        try {
            is.readInt();
            String sender = is.readUTF();
            String sendTime = is.readUTF();
            String text = is.readUTF();
            is.readByte();
            is.readByte();
            result = "发件人:" + sender + "\n" + "时间:" + sendTime + "\n" + "内容:" + text;
        } catch (Exception ex) {
        }
        return result;
    }
//测量字符长度
    public static final int measureWidth(String text, Font f) {
        // Sums plain character widths without the extra pixel per character that wrapText adds.
        // Example: "ab" with 5-pixel glyphs measures 10 here but 12 in wrapText. A null text gives
        // 0.
        int total = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++)
                total += f.charWidth(text.charAt(i));
        }
        return total;
    }


    static {
        // Runs after every field initializer above it, so phase ends up 3. The next three
        // assignments repeat the values already set.
        phase = 3;
        arenaOwnerId = 0xffffffff;
        baseResourceFlags = 112;
        systemMessage = "";
        rng = new Random();
        // In MIDP, 0, 0 and 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        font = Font.getFont(0, 0, 8);
        lineHeight = font.getHeight() + 2;
        // Eleven ints: the state flag, the owner saveKey and nine key slots. All start at 0, so
        // the first findCacheSlot loads the table from the store.
        cacheTable = new int[11];
        statusCode = -1;
        errorText = null;
    }
    public static String nickName = "";
    public static int loginCode = 0;

    public static final void closeLoginReply(DataInputStream in) {
        // Nothing follows the role list in the login replies, so this only closes the reply stream.
        closeInputStream(in);
    }
    public static boolean resyncPending = false;
    public static int shopId = -1;
    public static int startPx = 0;
    public static int sessionId = 0;
    public static boolean vip = false;
    public static boolean inGame = false;
    public static int roomId = -1;
    public static int tableId = -1;
    public static String versionText = null;
    public static boolean endedByFleeing = false;
    public static boolean animating = false;
    public static int encounterId = -1;
    public static int selectedUnitId = -1;
}
