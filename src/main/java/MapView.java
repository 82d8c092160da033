/*
 * Loads packed image resources, keeps the current map grid with its entrances and per-tile masks,
 * and draws the map scene, actors, HUD, menus, overlays and a duel board through MIDP Graphics.
 * Map content arrives through loadMapData, loadMapEntries, loadMapCells and the tile-set loaders.
 * drawScene then calls updateViewport to get the visible tile range, draws tiles and entrances,
 * and draws actors row by row. Much state is static and shared: the selected unit, the map grid
 * and its size, the minimap grid (also read as the duel board) and useBigMap, which loadMapData
 * sets and drawActor reads. The instance counters frameCounter and pulse are advanced by several
 * draw methods, so the animation rate depends on which of those methods run each frame.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map positions are in 24-pixel tiles. Most draw methods work in map pixels after a translate by
 * -viewX, -viewY, and resetGraphics returns them to screen coordinates.
 */
public final class MapView {

    /**
     * The unit the map view centers on in drawScene and drawSpeech. It is left out of the normal
     * actor pass and drawn separately. When it is null, drawing uses untranslated screen
     * coordinates.
     */
    public static Unit selected = null;
    /**
     * Gates actor name labels in drawActor, the map name in drawScene, and all of drawDebugInfo.
     */
    public static boolean showLabels = false;

    public static boolean noRandomBattles = false;

    /**
     * When true, canMove returns true before any bounds or collision check.
     */
    public static boolean passThrough = false;
    public static boolean paused = false;

    /**
     * -1 until a map loads. loadMapData compares it against a new id to decide whether a
     * minimap-only load must drop mapData.
     */
    public static short mapId = (short) -1;
    public static String mapName = "";

    /**
     * Indexed [row][column]. The low 7 bits of each byte are the tile kind, which drawMapTiles
     * uses as an index into tileImages and canMove as an index into extraData. The high bit marks
     * a tile that animates.
     */
    public static byte[][] mapData = null;
    /**
     * loadMapData rejects negative sizes, so these stay in 0..127 and give the bounds used when
     * drawScene calls updateViewport.
     */
    public static byte mapWidth = 0;
    public static byte mapHeight = 0;

    /**
     * Filled by toMinimap loads. drawMinimapTiles draws it as tiles, and drawDuelBoard reads it as
     * board cells, where bit 0 picks an overlay and bits 3..7 pick a piece mark.
     */
    public static byte[][] minimapData = null;
    /**
     * Set to the id of the latest toMinimap load.
     */
    public static short pendingMapId = (short) -1;

    // ================= 地图控制项 =========================
    /** 地图入口 [行, 列, 类型, ...] */
    public byte[][] entries = null;
    /** 地图扩展数据放在此处 */
    public byte[] extraData = null;

    /**
     * Map-pixel position of the screen's top-left corner, set by updateViewport. drawDuelBoard
     * overwrites it with the board's screen origin.
     */
    public int viewX = 0;
    public int viewY = 0;
    /**
     * Pixel position of tile (minCol, minRow). drawMapTiles starts from it and steps 24 per tile.
     */
    public int startPx = 0;
    public int startPy = 0;

    /**
     * Inclusive tile range visible on screen, clamped to the map by updateViewport. Actor culling
     * and entrance drawing use the same range.
     */
    public int minCol = 0;
    public int maxCol = 0;
    public int minRow = 0;
    public int maxRow = 0;

    /**
     * Eight body strips read from /p, indexed by actor.tier in drawActorBody. The height of entry
     * 0 is the default body height in getActorBounds.
     */
    public Image[] actorHeads = null;
    /**
     * Six hair strips from /p, indexed by actor.hairStyle. drawDuelBoard also uses them for the
     * player portraits.
     */
    public Image[] iconFrames = null;

    /**
     * Keyed by Integer tier. Each value is a strip of three frames side by side. getActorBounds
     * and drawActorImage read it for units with serial below 1000.
     */
    public static Hashtable imageCache = new Hashtable();
    /**
     * Level, money and hp icons, in that order, for drawDebugInfo. drawBattleUnits also uses entry
     * 2 beside each hp bar.
     */
    public Image[] hudIcons = null;

    /**
     * 30 slots, with entries 15..29 aliasing 0..14, so drawActorHalo can add 15 for its second
     * phase and always find an image.
     */
    public Image[] charFrames = null;
    public Image shadowImage = null;
    public Image flagImage = null;
    public Image lockImage = null;
    public Image[] markImages = null;

    /**
     * Indexed by tile kind. Filled by loadTileSet and extended by appendTileSet.
     */
    public Image[] tileImages = null;
    /**
     * Count of base tiles from loadTileSet. appendTileSet keeps exactly this many and puts new
     * tiles after them.
     */
    public static int tileCount = 0;
    /**
     * Screen height in text lines, rounded up. drawChatLines compares the queue length against
     * half of it.
     */
    public static int visibleRows = 6;

    public Image[] bonusImages = null;
    /**
     * Vertical tweak per bonusImages entry, added in drawIcon. It has one value for each of the
     * five bonus images.
     */
    public static final byte[] offsets = { 10, 5, 0, 0, 22 };

    /**
     * Cycles 0..5. Several draw methods treat values of 3 and above as one animation phase and
     * lower values as the other.
     */
    int frameCounter = 0;
    /**
     * One Vector per visible row, reused every frame by drawScene so actors can be drawn top to
     * bottom.
     */
    Vector[] actorBuckets = null;

    /**
     * True draws actors in row order so lower rows overlap higher ones. False draws them in
     * enumeration order.
     */
    public boolean sortByRow = true;
    /**
     * Shared scratch buffer. drawDebugInfo clears it before each use.
     */
    public static StringBuffer textBuffer = new StringBuffer();
    /**
     * Index 0 opens and index 1 closes a bracket, index 2 separates coordinates, and index 3
     * follows the server number.
     */
    public static String[] separators = { "[", "]", ",", "服" };
    public String topBarText = "";

    /**
     * Three buttons in two states read from /p. drawButtons picks entry i + pos * 3, so pos 0 and
     * 1 choose the state set.
     */
    Image[] buttonImages = null;
    /**
     * Optional replacement images for the three buttons. drawButtons creates the array empty on
     * first use, so the buttonImages fallback is drawn until entries are filled.
     */
    public static Image[] bottomImages = null;//按钮

    /**
     * Shared counter with different ranges per user: 1..cellW in drawAnimatedCheckerboard, 0..6 in
     * drawDebugInfo and 0..120 in drawDuelBoard.
     */
    byte pulse = 0;
    /**
     * Left and right banner images, copied lazily from sideLoad by drawTopBarText.
     */
    Image[] sideImages = new Image[2];
    public Image[] sideLoad = null;
    public static Image[] blogImages = null;

    public Image[] arrowImages = null;
    public Image[][] btImages = null;
    public Image speechIcon = null;
    public static Image[] selectionIcons = null;
    public static Image coinImage;
    public static Image energyBarImage = null;
    /**
     * menuState selects what drawScene adds after the actors: 2 draws only the map name, and 1
     * draws the bottom menu, side panel and frame when menuVisible is true.
     */
    public static boolean menuVisible = true;
    public static byte menuState = (byte) 0;
    public Image[] homeIcons;
    public static Image[] homeButtons;
    public Image[] highlightImages;
    int highlightFrame = 0;
    public Image infoImage;
    public Image[][] smallIcons;
    public Image headerImage;
    public Image flyImage;
    /**
     * Set by loadMapData from the map id. When true, drawActor draws ordinary actors riding
     * flyImage.
     */
    public static boolean useBigMap = true;

    /**
     * objectFrames holds piece marks and tileOverlays holds cell backgrounds for drawDuelBoard.
     * Both are replaced by loadAnimFrames.
     */
    public Image[] objectFrames = null;
    public Image[] tileOverlays = null;
    /**
     * Time in milliseconds after which drawChatLines drops the oldest chat line. It is reset to 0
     * when the queue empties.
     */
    public static long nextMessageTime = 0L;
    /**
     * End time for the last-move blink on the duel board.
     */
    public static long blinkTime = 0L;
    /**
     * Duel board size in cells. Each cell is 9 pixels square.
     */
    public static byte gridCols;
    public static byte gridRows;

    /**
     * Only the /p pack loads here. The blog, battle and home-button packs load on demand through
     * their own methods.
     */
    public MapView() {
        loadCoreImages();
    }

    /**
     * load core images from /p
     */
    final void loadCoreImages() {
        // Ceiling division. For example, a screen height of 208 with a line height of 20 gives 10
        // + 1 = 11 rows.
        visibleRows = GameState.screenHeight / GameState.lineHeight + (GameState.screenHeight % GameState.lineHeight == 0 ? 0 : 1);

        int i = 0;
        int len = 0;
        InputStream is = null;
        try {
            is = "".getClass().getResourceAsStream("/p");
            DataInputStream dis = new DataInputStream(is);
            short[] bySize = new short[len = dis.read()];
            for (i = 0; i < len; i++) {
                bySize[i] = dis.readShort();
            }
            // Images are read strictly in pack order, so this sequence must match the layout of
            // the resource exactly.
            flagImage = readImage(dis);
            headerImage = readImage(dis);

            actorHeads = new Image[8];
            for (i = 0; i < 8; i++) {
                actorHeads[i] = readImage(dis);
            }

            iconFrames = new Image[6];
            for (i = 0; i < 6; i++) {
                iconFrames[i] = readImage(dis);
            }

            // Only 15 images are read. Each is stored twice so index i and i + 15 give the same
            // frame.
            charFrames = new Image[30];
            for (i = 0; i < 15; i++) {
                charFrames[i] = readImage(dis);
                charFrames[i + 15] = charFrames[i];
            }

            buttonImages = new Image[3 * 2];
            for (i = 0; i < 3 * 2; i++) {
                buttonImages[i] = readImage(dis);
            }

            hudIcons = new Image[3];
            for (i = 0; i < 3; i++) {
                hudIcons[i] = readImage(dis);
            }

            arrowImages = new Image[2];
            arrowImages[0] = readImage(dis);
            arrowImages[1] = readImage(dis);

            coinImage = readImage(dis);

            selectionIcons = new Image[1];
            selectionIcons[0] = readImage(dis);
            highlightImages = new Image[1];
            highlightImages[0] = readImage(dis);

            bonusImages = new Image[5];
            for (i = 0; i < 5; i++) {
                bonusImages[i] = readImage(dis);
            }

            flyImage = readImage(dis);

            markImages = new Image[1];
            markImages[0] = readImage(dis);
            lockImage = readImage(dis);
        } catch (Exception e) {
            return;
        } finally {
            // Closing in finally releases the stream on both the normal path and the failure path.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * load side and blog images from /p_blog
     */
    public final void loadBlogImages() {
        InputStream is = null;
        DataInputStream dis = null;
        int i = 0;
        int len = 0;
        try {
            is = "".getClass().getResourceAsStream("/p_blog");
            dis = new DataInputStream(is);

            short[] bySize = new short[len = dis.read()];
            for (i = 0; i < len; i++) {
                bySize[i] = dis.readShort();
            }

            // Two banner images that drawTopBarText copies into sideImages.
            sideLoad = new Image[2];
            sideLoad[0] = readImage(dis);
            sideLoad[1] = readImage(dis);

            blogImages = new Image[8];
            for (i = 0; i < 8; i++) {
                blogImages[i] = readImage(dis);
            }

        } catch (Exception e) {
            return;
        } finally {
            GameState.closeInputStream(is);
        }
    }

    /**
     * load battle images from /p_bt
     */
    public final void loadBtImages() {
        InputStream is = null;
        DataInputStream dis = null;
        int i = 0;
        int len = 0;
        try {
            is = "".getClass().getResourceAsStream("/p_bt");
            dis = new DataInputStream(is);

            short[] bySize = new short[len = dis.read()];
            for (i = 0; i < len; i++) {
                bySize[i] = dis.readShort();
            }

            shadowImage = readImage(dis);
            // One image, drawn by overlay command -16 in drawOverlayObjects.
            btImages = new Image[1][1];
            btImages[0][0] = readImage(dis);
            energyBarImage = readImage(dis);

            homeIcons = new Image[6];
            for (i = 0; i < 6; i++) {
                homeIcons[i] = readImage(dis);
            }

        } catch (Exception e) {
            return;
        } finally {
            GameState.closeInputStream(is);
        }
    }

    /**
     * Drops the battle, home and blog images so the memory can be reclaimed. Until the matching
     * loader runs again, methods that use these images without a null check, such as
     * drawTopBarText and drawBattleUnits, cannot be called.
     */
    public final void releaseImages() {
        shadowImage = null;
        btImages = null;
        energyBarImage = null;
        homeIcons = null;
        homeButtons = null;
        sideLoad = null;
        blogImages = null;
    }

    /**
     * home_bt
     */
    public static final void loadHomeBtImages() {
        InputStream is = null;
        DataInputStream dis = null;
        int i = 0;
        int len = 0;
        try {
            is = "".getClass().getResourceAsStream("/p_homebt");
            dis = new DataInputStream(is);

            short[] bySize = new short[len = dis.read()];
            for (i = 0; i < len; i++) {
                bySize[i] = dis.readShort();
            }
            homeButtons = new Image[6];
            // Six images, one for each slot that drawBottomMenu draws.
            for (i = 0; i < homeButtons.length; i += 1) {
                homeButtons[i] = readImage(dis);
            }
        } catch (Exception e) {
            return;
        } finally {
            GameState.closeInputStream(is);
        }
    }

    /**
     * @param g
     */
    public static final void drawBackground(Graphics g) {
        // Resets translation and clip first, so the fill always covers the whole physical screen.
        resetGraphics(g);
        g.setColor(0xf6d2e2);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * fill the screen with a checkerboard of two colors
     *
     * @param g
     * @param color1
     * @param color2
     * @param cellW cell width
     * @param cellH cell height
     */
    public static final void drawCheckerboard(Graphics g, int color1,
                                              int color2, int cellW, int cellH) {
        // Fills color1 everywhere, then paints color2 cells two rows apart, with odd columns
        // shifted down one cell. For example, with 16-pixel cells, column 0 gets cells at y 0, 32,
        // and so on, and column 1 at y 16, 48, and so on. The loops run one cell past each edge.
        g.setColor(color1);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(color2);
        for (int x = 0; x < GameState.screenWidth + cellW; x += cellW) {
            for (int y = 0; y < GameState.screenHeight + cellH; y += cellH * 2) {
                g.fillRect(x, (x / cellW & 1) == 0 ? y : y + cellH, cellW, cellH);
            }
        }
    }

    /**
     * checkerboard that scrolls a little on every call
     *
     * @param g
     * @param color1
     * @param color2
     * @param cellW cell width
     * @param cellH cell height
     */
    public final void drawAnimatedCheckerboard(Graphics g, int color1,
                                               int color2, int cellW, int cellH) {
        // pulse runs 1..cellW, moving the pattern up and left that many pixels. The extra cell in
        // each loop keeps the right and bottom edges covered.
        if (pulse >= cellW) {
            pulse = 0;
        }
        pulse++;

        g.setColor(color1);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setColor(color2);
        for (int x = 0; x < GameState.screenWidth + cellW; x += cellW) {
            for (int y = 0; y < GameState.screenHeight + cellH; y += cellH * 2) {
                g.fillRect(x - pulse, (x / cellW & 1) == 0 ? y - pulse : y + cellH
                           - pulse, cellW, cellH);
            }
        }
    }

    /**
     * draws the actor and, when labels are shown, its name
     *
     * @param g
     * @param actor
     */
    public final void drawActor(Graphics g, Unit actor) {
        // Serial below 100 draws a halo frame. Otherwise the actor rides flyImage on big maps or
        // is drawn as a plain body. Labels follow in every case.
        if (actor.serial < 100) {
            drawActorHalo(g, actor);
        } else if (useBigMap) {
            drawActorOnFlyImage(g, actor, GameState.animating);
        } else {
            drawActorBody(g, actor, 0, 0);
        }

        if (showLabels && GameCanvas.activeMenu == null) {
            String nameText = actor.name == null ? "BUG" : actor.name;
            // Flag 64 adds a framed title line above the name. The box width is the wider of the
            // two strings plus one pixel per character, and its height is two font lines plus 4.
            if ((actor.flags & 64) != 0) {
                String titleText = actor.description == null ? "BUG" : actor.description;
                int w = GameState.font.stringWidth(titleText) + titleText.length();

                int nameWidth;
                if ((nameWidth = GameState.font.stringWidth(nameText) + nameText.length()) > w) {
                    w = nameWidth;
                }
                int fontHeight = GameState.font.getHeight();
                int h = (fontHeight << 1) + 4;
                g.setColor(0xaa);
                g.drawRect((actor.pixelX + 12) - (w >> 1),
                           actor.pixelY - 12 - h + 1, w, h);

                g.drawString(titleText, actor.pixelX + 12, actor.pixelY - 12 - fontHeight - 1, 1|64);
            }

            // Serial below 1000 overrides the default name color, and the player's own serial
            // overrides both.
            g.setColor(8396960);
            if (actor.serial < 1000) {
                g.setColor(0xaf);
            }
            if (actor.serial == Unit.player.serial) {
                g.setColor(0x828200);
            }

            // HCENTER | BASELINE anchor, centered over the middle of the 24-pixel cell and 12
            // pixels above the actor's pixel row.
            g.drawString(nameText, actor.pixelX + 12, actor.pixelY - 12, 1|64);
        }
    }

    /**
     * Draws one charFrames image anchored HCENTER | BOTTOM at the bottom centre of the actor's
     * cell.
     */
    public final void drawActorHalo(Graphics g, Unit actor) {
        int x = actor.pixelX + 12;
        int y = actor.pixelY + 24;

        // A tier of 15 or more wraps to 0 and is written back to the actor, keeping the index
        // inside the first 15 frames.
        if (actor.tier + 1 > 15) {
            actor.tier = 0;
        }

        // frameCounter of 3 or more uses entries 0..14, and lower values add 15. Because the
        // halves alias, both phases show the same image.
        g.drawImage(charFrames[actor.tier + 15 * (frameCounter >= 3 ? 0 : 1)],
                    x, y, 1|32);
    }

    /**
     * actor body block
     *
     * @param g
     * @param actor
     * @param x
     * @param offset
     */
    public final void drawActorBody(Graphics g, Unit actor, int x, int offset) {
        // The actor strip is laid out in 24-pixel cells. Column facingDir + spriteFrame * 4 is
        // shifted under a 24 x 48 clip at pixelX. For example, facingDir 2 and spriteFrame 1 draw
        // the strip at pixelX - 144. Flags 0x40 and 0x80 instead force the cell at pixelX - 48.
        int j = ((actor.facingDir + (actor.spriteFrame << 2)) * 24);
        int headX = (actor.pixelX - j) + x;
        int y = actor.pixelY - 12 + offset;
        boolean withHeader = (actor.flags & 0x40) != 0;
        // The clip is one cell wide and two cells tall, starting 24 pixels above pixelY (shifted
        // by offset). Only one strip cell shows through it.
        g.setClip(actor.pixelX, y - 12, 24, 24 << 1);

        // Tiers 0..7 match the eight actorHeads strips. Other tiers skip the body and still get
        // the emote and flag images.
        if (actor.tier >= 0 && actor.tier < 8) {
            if (withHeader) {
                headX = actor.pixelX - 48;
                // Flag 0x40 lowers the body 14 pixels so headerImage fits above it.
                y += 14;
            }
            if ((actor.flags & 0x80) != 0) {
                headX = actor.pixelX - 48;
            }

            // 角色像素
            g.drawImage(actorHeads[actor.tier], headX, y, 20);
            // The hair strip is stepped by facingDir only, so it does not animate with
            // spriteFrame.
            int iconX = actor.pixelX - actor.facingDir * 24;
            if (withHeader || (actor.flags & 0x80) != 0) {
                iconX = actor.pixelX - 48;
            }
            g.drawImage(iconFrames[actor.hairStyle], iconX, y, 20);

            // 状态图标
            drawIcon(g, actor.faction, iconX, y);
            drawIcon(g, actor.camp, iconX, y);
            drawIcon(g, actor.rarity, iconX, y);

            if (withHeader) {
                g.drawImage(headerImage, actor.pixelX, actor.pixelY - 12 + offset, 20);
            }
            if ((actor.flags & 0x80) != 0) {
                g.drawImage(lockImage, actor.pixelX, actor.pixelY + 8 + offset, 20);
            }
        }
        // 表情
        if (actor.emote >= 0 && actor.emote < 10) {
            // drawCellIcon changes the clip. The full-screen clip on the next line restores it
            // before the flag images draw.
            drawCellIcon(g, actor.emote, actor.pixelX, actor.pixelY + offset);
        }

        // Because the graphics are translated by -viewX, -viewY, this clip covers exactly the
        // visible screen in map coordinates.
        g.setClip(viewX, viewY, GameState.screenWidth, GameState.screenHeight);
        // Bit 1 shows flagImage and bit 4 shows the first mark image, both anchored HCENTER |
        // BOTTOM at the top of the cell.
        if ((actor.flags & 1) != 0) {
            g.drawImage(flagImage, actor.pixelX + 12, actor.pixelY + offset - 12, 1|32);
        }
        if ((actor.flags & 4) != 0) {
            g.drawImage(markImages[0], actor.pixelX + 12, actor.pixelY + offset - 12, 1|32);
        }
        if (actor.marked) {
            drawMarker(g, actor.pixelX, actor.pixelY + offset);
        }
    }

    /**
     * Draws a 5 x 5 filled square with a one-pixel cross through its middle, placed 3 pixels left
     * of and 13 pixels above the given point.
     */
    public final void drawMarker(Graphics g, int x, int y) {
        y -= 13;
        x -= 3;
        int width = 5;
        int height = 5;
        g.setColor(491008);
        g.fillRect(x, y, width, height);
        g.setColor(3407650);
        g.drawLine(x + width / 2, y, x + width / 2, (y + height) - 1);
        g.drawLine(x, y + height / 2, (x + width) - 1, y + height / 2);
    }

    /**
     * centers the view on a pixel position and computes the visible tile range
     *
     * @param x
     * @param y
     * @param w map width in tiles
     * @param h map height in tiles
     */
    public final void updateViewport(int x, int y, int w, int h) {
        // Subtracting half the screen puts the given point at the screen centre.
        viewX = x - GameState.halfScreenWidth;
        viewY = y - GameState.halfScreenHeight;

        // The tile range is centered on the point and clamped to the map. maxCol is taken before
        // minCol is clamped, so the range shrinks near the left and top edges. For x = 30,
        // halfTileCols = 5 and tileCols = 10, the range is columns 0..6.
        minCol = x / 24 - GameState.halfTileCols;
        maxCol = minCol + GameState.tileCols;
        if (minCol < 0) {
            minCol = 0;
        }
        if (maxCol >= w) {
            maxCol = w - 1;
        }

        minRow = y / 24 - GameState.halfTileRows;
        maxRow = minRow + GameState.tileRows;
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxRow >= h) {
            maxRow = h - 1;
        }

        // Pixel origin of the first visible tile, which drawMapTiles uses as its starting
        // position.
        startPx = minCol * 24;
        startPy = minRow * 24;
    }

    /**
     * draws the visible entrances of kind 2
     *
     * @param g
     * @param frame
     */
    public final void drawSpecialTiles(Graphics g, int frame) {
        // Entries are rows of six bytes: row, column, kind, and three more. Only kind 2 inside the
        // visible range gets the second arrow image, drawn at the entrance tile's top-left.
        if (entries == null) {
            return;
        }

        int count = entries.length;
        g.setColor(0xFF);

        // entrance
        for (int i = 0; i < count; i++) {
            if (entries[i][2] == 2 && entries[i][1] >= minCol
                && entries[i][1] <= maxCol && entries[i][0] >= minRow
                && entries[i][0] <= maxRow) {
                int px = entries[i][1] * 24;
                int py = entries[i][0] * 24;
                g.drawImage(arrowImages[1], px, py, 20);
            }
        }
    }

    /**
     * draws the visible tiles; tiles with the high bit set animate with frame
     *
     * @param g
     * @param data
     * @param frame
     */
    public final void drawMapTiles(final Graphics g, final byte[][] data, final int frame) {
        // The clip keeps tiles inside a GameState.mapWidth x GameState.mapHeight window centered
        // on the screen, expressed in translated map coordinates.
        g.setClip(viewX + ((GameState.screenWidth - GameState.mapWidth) >> 1), viewY + ((GameState.screenHeight - GameState.mapHeight) >> 1), GameState.mapWidth, GameState.mapHeight);

        byte kindCount = (byte) (tileImages != null ? tileImages.length : 0);
        for (int py = startPy, y = minRow; y <= maxRow; y++, py += 24) {
            for (int px = startPx, x = minCol; x <= maxCol; x++, px += 24) {
                byte kind;
                // kind = low 7 bits + (frame & high bit). For example, byte 0x85 gives 5 + 1 = 6
                // when frame is 1 and 5 when frame is 0. A kind outside tileImages is drawn as a
                // black cell.
                if ((kind = (byte) ((data[y][x] & 0x7f) + (frame & (data[y][x] >> 7 & 1)))) < 0 || kind >= kindCount) {
                    g.setColor(0);
                    g.fillRect(px, py, 24, 24);
                    continue;
                }

                g.drawImage(tileImages[kind], px, py, 20);
            }
        }
    }

    public final void drawScene(Graphics g) {
        drawBackground(g);
        if (selected != null) {
            // Centers the view on the middle of the selected unit's cell, then translates so map
            // pixels map to screen pixels.
            updateViewport(selected.pixelX + 12, selected.pixelY + 12, mapWidth, mapHeight);
            g.translate(-viewX, -viewY);
        } else {
            resetGraphics(g);
        }
        // frameCounter steps 0..5, and >> 1 gives 0, 0, 1, 1, 2, 2. drawMapTiles uses only bit 0,
        // so animated tiles show their next image only while frameCounter is 2 or 3.
        frameCounter = frameCounter >= 5 ? 0 : frameCounter + 1;

        drawMapTiles(g, mapData, frameCounter>>1);
        drawSpecialTiles(g, frameCounter>>1);

        int rowCount = GameState.tileRows + 1;
        // There is one bucket per visible row, tileRows + 1 in all. The buckets are allocated once
        // and reused each frame. p.gridY - minRow is always below tileRows + 1, because clamping in
        // updateViewport can only shrink the row range.
        if (actorBuckets == null || actorBuckets.length < rowCount) {
            actorBuckets = new Vector[rowCount];
            for (int i = 0; i < rowCount; i++) {
                actorBuckets[i] = new Vector();
            }
        }

        // Actors outside the visible tile range are culled. The selected unit is skipped here so
        // it is drawn only once.
        Enumeration actors = Unit.allEntries();
        while (actors.hasMoreElements()) {
            Unit p;
            if ((p = (Unit) actors.nextElement()).gridX < minCol || p.gridX > maxCol || p.gridY < minRow
                || p.gridY > maxRow || p == selected) {
                continue;
            }
            if (sortByRow) {
                actorBuckets[p.gridY - minRow].addElement(p);
            } else {
                drawActor(g, p);
            }
        }

        // Unsorted drawing puts the selected unit last, so it appears on top of everything else.
        if (!sortByRow) {
            if (selected != null) {
                drawActor(g, selected);
            }

            return;
        }

        // 从上到下逐行绘制, 选中角色插在它所在的行
        int selectedY = selected != null ? selected.gridY - minRow : -1;
        for (int i = 0; i < rowCount; i++) {
            for (Enumeration e = actorBuckets[i].elements(); e.hasMoreElements(); drawActor(g, (Unit) e.nextElement())) {
                ;
            }

            if (selectedY == i) {
                drawActor(g, selected);
            }
        }

        // Buckets are emptied after drawing so the reused vectors start empty on the next frame.
        for (int i = 0; i < rowCount; i++) {
            actorBuckets[i].removeAllElements();
        }
        // Undoes the map translation so the menus and name below are placed in screen coordinates.
        resetGraphics(g);

        if (menuState == 2) {
            if (showLabels) {
                drawColoredOutlinedText(g, 888063, 16777215, mapName, GameState.screenWidth - 2, 0, 24);
            }
            return;
        }

        if (menuState == 1) {
            if (!menuVisible) {
                return;
            }

            // Menu mode draws the bottom bar from homeButtons, a 44-pixel side panel and a framed
            // content area between the top title line and the 24-pixel bottom bar.
            drawBottomMenu(g, GameCanvas.menuTab, homeButtons);

            drawPanel(g, 0, GameState.lineHeight + 9 + 1, 44, GameState.screenHeight - GameState.lineHeight - 9 - 24 - 1);
            drawButtonFrame(g, 48, GameState.lineHeight + 9 + 4, GameState.screenWidth - 44 - 9, GameState.screenHeight - GameState.lineHeight - 9 - 24 - 9, false, true, false);

            if (showLabels) {
                drawColoredOutlinedText(g, 888063, 16777215, mapName, GameState.screenWidth - 2, GameState.lineHeight + 9 + 4, 24);
            }
        }
    }

    /**
     * Draws slantOffset lines fanning from (startX, startY) to a row offsetY lower, starting half
     * of slantOffset to the left. Line tick % slantOffset is white. For example, slantOffset 7 and
     * tick 3 whiten the fourth line.
     */
    public final void drawSlantedLines(Graphics g, int color, int startX, int startY, int offsetY, int slantOffset, int tick) {
        int leftEndX = startX - (slantOffset >> 1);
        int endY = startY + offsetY;
        g.setColor(color);
        int whiteLine = tick % slantOffset;
        for (int x = 0; x < slantOffset; x++) {
            if (x == whiteLine) {
                g.setColor(16777215);
            }
            g.drawLine(startX, startY, leftEndX + x, endY);
            if (x == whiteLine) {
                g.setColor(color);
            }
        }
    }

    public final void drawDebugInfo(Graphics g, char prefixChar, boolean requestPending) {
        if (!showLabels) {
            return;
        }

        if (GameCanvas.activeMenu != null) {
            return;
        }

        // Builds "mapName[x,y]" for the selected unit. When GameState.selectedIndex is 0 or more,
        // "[currentName]" goes in front. For example, "Town[3,4]" with name "abc" becomes
        // "[abc]Town[3,4]".
        textBuffer.delete(0, textBuffer.length());
        int yOff = 0;
        if (selected != null) {
            textBuffer.append(mapName);
            textBuffer.append(separators[0]);
            textBuffer.append(selected.gridX);
            textBuffer.append(separators[2]);
            textBuffer.append(selected.gridY);
            textBuffer.append(separators[1]);
        }

        if (GameState.selectedIndex >= 0) {
            textBuffer.insert(0, separators[0]);
            textBuffer.insert(1, GameState.currentName);
            textBuffer.insert(1 + GameState.currentName.length(), separators[1]);
        }

        // top info
        resetGraphics(g);
        // Anchor 24 is TOP | RIGHT, so both info lines are right-aligned 2 pixels from the
        // screen's right edge, the second one font line lower.
        drawColoredOutlinedText(g, 888063, 16777215, textBuffer.toString(), GameState.screenWidth - 2, yOff, 24);
        textBuffer.delete(0, textBuffer.length());
        // Second line: zone name, the 1-based server number, and separators[3].
        textBuffer.append(GameState.zoneNames[GameState.zoneIndex]);
        textBuffer.append(GameState.gameServerIndex + 1);
        textBuffer.append(separators[3]);
        // bottom info
        drawColoredOutlinedText(g, 888063, 16777215, textBuffer.toString(), GameState.screenWidth - 2,
                                GameState.font.getHeight(), 24);

        if (selected != null && Unit.statsLoaded) {
            int x = 0;
            int y = 0;
            // level
            g.drawImage(hudIcons[0], x + 7, y + 4, 16 + 1);
            drawColoredOutlinedText(g, 888063, 16777215,
                                    Unit.player.level + "", x + 15,
                                    4 + y + hudIcons[0].getHeight(), 64 + 4);
            if (Unit.attributePoints > 0) {
                // pulse cycles 0..6 here, matching the seven lines of drawSlantedLines, so one
                // white line sweeps across while attribute points remain.
                pulse++;
                if (pulse == 7) {
                    pulse = 0;
                }
                drawSlantedLines(g, 5408502, 31, y + 4, 8, 7, pulse);
            }
            y += 4 + GameState.font.getHeight();
            g.drawImage(hudIcons[1], x + 7, y, 16 + 1);
            drawColoredOutlinedText(g, 888063, 0xffff00, Unit.money + "", x + 15,
                                    y + hudIcons[1].getHeight(), 64 + 4);
            // hp
            y += GameState.font.getHeight();
            g.drawImage(hudIcons[2], x + 7, y, 16 + 1);
            drawColoredOutlinedText(g, 888063, 0xffff00, Unit.player.hp + "", x + 15,
                                    y + hudIcons[0].getHeight(), 64 + 4);
        }
    }

    /**
     * @return { x, y, w, h } of the actor's image
     */
    public final int[] getActorBounds(Unit actor) {
        int w = 24;
        // Uses the first body strip's height as the default, so actorHeads must be loaded before
        // this is called.
        int h = actorHeads[0].getHeight();
        Image img;
        if (actor.serial < 1000 && (img = (Image) imageCache.get(new Integer(actor.tier))) != null) {
            // The cached image holds three frames side by side, so one frame is a third of its
            // width. With no cached image for actor.tier the body size above is kept.
            w = img.getWidth() / 3;
            h = img.getHeight();
        }

        // Centers the image on the 24-pixel cell and aligns its bottom with the cell. For example,
        // a 36 x 40 frame gives x = pixelX - 6 and y = pixelY - 16, a 12 x 12 one x = pixelX + 6
        // and y = pixelY + 12.
        int x = actor.pixelX - ((w - 24) >> 1);
        int y = actor.pixelY - (h - 24);

        return new int[] { x, y, w, h };
    }

    /**
     * Clears to black (two pixels past the bottom), then draws the minimap, the top bar and the
     * battle units in that order, so units sit on top of the map.
     */
    public final void drawFullScene(Graphics g) {
        resetGraphics(g);
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight + 2);
        drawMinimapTiles(g);

        // draw top bar
        drawTopBar(g);
        // draw battle units
        drawBattleUnits(g);
    }

    /**
     * Cell index to position: column cell % gridCols and row cell / gridCols, 9 pixels each. For
     * example, gridCols 8 and cell 10 give column 2 and row 1, so x = viewX + 1 + 18.
     */
    public final void drawBlinkCursor(Graphics g, byte cell) {
        int x = viewX + 1 + cell % gridCols * 9;
        int y = viewY + GameState.lineHeight + cell / gridCols * 9;

        // animation cursor pulse
        if (++frameCounter > 5) {
            frameCounter = 0;
        }
        // dv is 1 once frameCounter reaches 3. That enlarges the bracket box by one pixel on each
        // side, so the cursor pulses.
        int dv = frameCounter << 1 >= 5 ? 1 : 0;
        drawCorner(g, x + 5 - dv, y - dv, 9 + dv * 2, 9 + dv * 2);
    }

    /**
     * draw top bar
     *
     * @param g
     */
    private void drawTopBar(Graphics g) {
        // On screens wider than 128 pixels, the text is centered in the space left of an
        // energy-bar-wide area, so energyBarImage must be loaded. Narrower screens center it at x
        // 64.
        int midX = 128;
        if (GameState.screenWidth > 128) {
            midX = GameState.screenWidth - energyBarImage.getWidth();
        }

        resetGraphics(g);
        g.setColor(0x8cd300);
        g.fillRect(0, 0, GameState.screenWidth, 24);
        g.setColor(0x639a00);
        g.drawRect(0, 0, GameState.screenWidth, 24);
        g.fillRect(0, 0, GameState.screenWidth, 3);

        g.setColor(16777215);
        g.drawString(topBarText, midX >> 1, 21, 1|32);
    }

    /**
     * draws the queued draw commands (shapes, texts, banners, speech)
     *
     * @param g
     */
    public final void drawOverlayObjects(Graphics g) {
        // Commands are drawn in a 128 x 128 area centered on the screen. Text and banner commands
        // subtract offX and offY to return to screen coordinates.
        resetGraphics(g);
        int offX = (GameState.screenWidth - 128) >> 1;
        int offY = (GameState.screenHeight - 128) >> 1;
        g.translate(offX, offY);
        int color = g.getColor();
        for (Enumeration e = Unit.pending.elements(); e.hasMoreElements();) {
            Unit p;
            // Color changes only when a command's flags differ from the current color, which saves
            // setColor calls for runs of commands with the same color.
            if ((p = (Unit) e.nextElement()).flags != color) {
                color = p.flags;
                g.setColor(p.flags);
            }

            // Commands are Unit records. pixelX and pixelY are in 1/64 pixel, so pixelX 640 draws at
            // x 10. gridX and gridY are width and height, hp and maxHp are arc start and extent, and
            // flags is the color.
            int x = p.pixelX >> 6;
            int y = p.pixelY >> 6;
            switch (p.tier) {
                case -13:
                    g.fillRect(x, y, p.gridX, p.gridY);
                    break;

                case -12:
                    g.drawRect(x, y, p.gridX, p.gridY);
                    break;

                case -11:
                    g.drawLine(x, y, x + p.gridX, y + p.gridY);
                    break;

                case -10:
                    drawOutlinedText(g, p.flags, p.name, x - offX, y - offY, 20);
                    break;

                // Speech commands are skipped while the player's flag 65536 is set.
                case -21:
                    if ((Unit.player.flags & 65536) == 0) {
                        drawSpeech(g, p);
                    }
                    break;

                case -15:
                    g.fillArc(x, y, p.gridX, p.gridY, p.hp, p.maxHp);
                    break;

                case -14:
                    g.drawArc(x, y, p.gridX, p.gridY, p.hp, p.maxHp);
                    break;

                // A banner spans the full screen width at the command's y, drawn as a filled round
                // rect, an inner outline, the text, and finally an outline in the command's own
                // color.
                case -20:
                    g.setColor(16777178);
                    g.fillRoundRect(0 - offX, y - offY, GameState.screenWidth, GameState.lineHeight, 5, 5);

                    g.setColor(16289968);
                    g.drawRoundRect(0 - offX + 1, y - offY + 1, GameState.screenWidth - 3, GameState.lineHeight - 3, 5, 5);

                    g.setColor(14964883);
                    g.drawString(p.name, x - offX, y - offY, 20);

                    g.setColor(p.flags);
                    g.drawRoundRect(0 - offX, y - offY, GameState.screenWidth, GameState.lineHeight, 5, 5);
                    break;

                case -16:
                    g.drawImage(btImages[0][0], x, y, 20);
                    break;
            }
        }

        resetGraphics(g);
    }

    /**
     * The slot's grid cell gives a default 24 x 24 box. When the slot holds a unit, its image
     * bounds are used instead, so the corners frame the sprite.
     */
    public final void drawCellLabel(Graphics g, int cell) {
        int x = GameState.slotCols[cell] * 24 + GameState.offsetX;
        int y = GameState.slotRows[cell] * 24 + GameState.offsetY;
        int w = 24;
        int h = 24;
        Unit actor;
        if ((actor = Unit.slots[cell]) != null) {
            int[] bounds = getActorBounds(actor);
            x = bounds[0];
            y = bounds[1];
            w = bounds[2];
            h = bounds[3];
        }

        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

        // animated corner marks
        int dv = frameCounter << 1 >= (5) ? 1 : 0;
        // When dv is 1, the box shrinks one pixel on each side, so the corner marks pulse inward.
        drawCorner(g, x + dv, y + dv, w - (dv << 1), h - (dv << 1));

        if ((actor = Unit.slots[cell]) != null) {
            int color = 16777215;
            // The name is read as ending in "(level)". For example, "Wolf(12)" yields 12, and
            // levelGap is the player's level minus 12.
            int levelGap = Unit.player.level - GameState.parseIntSafe(actor.name.substring(actor.name.indexOf("(") + 1, actor.name.length() - 1));
            // Only units with serial below 1000 are colored by level gap: 10 or more, 0..9 and
            // negative each get a different color. Other units keep white.
            if (actor.serial < 1000) {
                if (levelGap >= 10) {
                    color = 13487565;
                }
                if (levelGap >= 0 && levelGap < 10) {
                    color = 9568137;
                }
                if (levelGap < 0) {
                    color = 16745861;
                }
            }

            // Anchor 33 is HCENTER | BOTTOM, so the name sits centered 6 pixels above the box.
            drawOutlinedText(g, color, actor.name, x + (w >> 1), y - 6, 33);
        }
    }

    /**
     * Draws two L-shaped brackets, at the top-left and bottom-right, each a 3-pixel dark backing
     * with a 1-pixel colored line inside.
     */
    public static final void drawCorner(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, 6, 3); // corner 0 h
        g.fillRect(x, y + 3, 3, 3); // corner 0 v
        g.fillRect((x + w) - 5, (y + h) - 2, 6, 3); // corner 1 h
        g.fillRect((x + w) - 2, (y + h) - 5, 3, 3); // corner 1 v
        g.setColor(0xef7a12);
        g.fillRect(x + 1, y + 1, 1, 4); // corner 0 v
        g.fillRect(x + 1, y + 1, 4, 1); // corner 0 h
        g.fillRect((x + w) - 4, (y + h) - 1, 4, 1); // corner 1 h
        g.fillRect((x + w) - 1, (y + h) - 4, 1, 4); // corner 1 v
    }

    /**
     * draws minimapData centered on screen
     *
     * @param g
     */
    public final void drawMinimapTiles(Graphics g) {
        // Centers the viewport on the middle of the minimap grid. For example, 10 columns give x =
        // 120, and the range is clamped to the grid.
        updateViewport(minimapData[0].length * 24 >> 1, minimapData.length * 24 >> 1, minimapData[0].length, minimapData.length);
        g.translate(-viewX, -viewY);

        frameCounter = frameCounter >= 5 ? 0 : frameCounter + 1;
        // The frame is 1 while frameCounter is 3 or more, so animated minimap tiles alternate
        // every three calls.
        drawMapTiles(g, minimapData, frameCounter >= 3 ? 1 : 0);
    }

    /**
     * draws the battle units with their hp bars
     *
     * @param g
     */
    public final void drawBattleUnits(Graphics g) {
        if (Unit.slots == null) {
            return;
        }

        resetGraphics(g);
        // Dead slots show only the shadow. Living ones use the cached three-frame image for serial
        // below 1000, or the body strip otherwise.
        for (byte i = 0; i < Unit.slots.length; i++) {
            Unit actor;
            if ((actor = Unit.slots[i]) == null) {
                continue;
            }
            if (actor.hp <= 0) {
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.drawImage(shadowImage, actor.pixelX + 12, actor.pixelY + 24, 1|32);
            } else {
                if (actor.serial < 1000) {
                    drawActorImage(g, actor);
                } else {
                    drawActorBody(g, actor, 0, 0);
                    // Two consecutive slots share one bit of Unit.markedUnits. For example, slots
                    // 4 and 5 both test bit 2.
                    if ((Unit.markedUnits & 1 << (i >> 1)) != 0) {
                        drawMarker(g, actor.pixelX, actor.pixelY);
                    }
                }

                int x = 0;
                int y = 0;
                int[] bounds;
                x = (bounds = getActorBounds(actor))[0];
                y = bounds[1];

                // Centers a 16-pixel bar over the image and raises it 6 pixels above its top.
                x -= (16 - bounds[2]) >> 1;
                y -= 4;
                y -= 2;

                // A maxHp of 0 or less is treated as 1 so the division cannot fail. hpWidth = hp *
                // 16 / maxHp, so hp 30 of 120 gives 4 pixels.
                int maxhp = actor.maxHp <= 0 ? 1 : actor.maxHp;
                int hpWidth = (actor.hp << 4) / maxhp;
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.setColor(16711680);
                g.fillRect(x + 3, y, hpWidth, 4);
                g.setColor(16777215);
                g.drawRect(x + 3 - 1, y - 1, 17, 5);
                g.drawImage(hudIcons[2], x + 3 - 9, y - 2, 20);
            }
        }
    }

    /**
     * @param g
     * @param actor
     */
    public final void drawActorImage(Graphics g, Unit actor) {
        Image img;
        // A unit with no cached image for its tier draws nothing here.
        if ((img = (Image) imageCache.get(new Integer(actor.tier))) == null) {
            return;
        }

        int x, y, w, h, frameX;
        int[] bounds;
        x = (bounds = getActorBounds(actor))[0];
        y = bounds[1];
        w = bounds[2];
        h = bounds[3];

        // spriteFrame selects one of the three frames in the strip. With w = 32 and spriteFrame 2,
        // the strip is drawn at x - 64 under a clip of one frame.
        frameX = actor.spriteFrame * w;
        g.setClip(x, y, w, h);
        g.drawImage(img, x - frameX, y, 20);
    }

    /**
     * Returns null on any failure, including a missing resource.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param data
     */
    public final void loadTileSet(byte[] data)
        throws Exception {
        // Only the first call loads. While tileImages is non-null, later calls return at once.
        if (tileImages != null) {
            return;
        }

        // Slices a horizontal strip into 24 x 24 tiles. For example, a 240-pixel-wide image gives
        // 10 tiles.
        tileImages = splitImage(Image.createImage(data, 0, data.length), 24, 24);
        tileCount = tileImages.length;

        // Asks for collection after the large decode.
        System.gc();
        return;
    }

    /**
     * appends the tiles after the first tileCount base tiles
     *
     * @param data
     */
    public final void appendTileSet(byte[] data)
        throws Exception {
        Image[] tiles;
        tiles = splitImage(Image.createImage(data, 0, data.length), 24, 24);
        System.gc();

        Image[] newImages;
        // The new tiles follow the first tileCount base tiles, and tileCount itself is unchanged,
        // so a later append replaces rather than extends earlier appended tiles. For example, 10
        // base tiles and 4 new ones give 14 entries, with the new ones at 10..13.
        newImages = new Image[tileCount + tiles.length];
        for (int i = 0; i < newImages.length; i++) {
            if (i < tileCount) {
                newImages[i] = tileImages[i];
            } else {
                newImages[i] = tiles[i - tileCount];
            }

            System.gc();
        }

        tileImages = newImages;
        System.gc();
        return;
    }

    public final boolean loadMapData(DataInputStream dis, boolean toMinimap)
        throws Exception {
        short id = 0;
        // Format: short id, byte width, byte height, height rows of width bytes, then a UTF name.
        // Id 0 means no map, and the method returns false without changing any state.
        if ((id = dis.readShort()) == 0) {
            return false;
        }

        // read() gives 0..255, or -1 at end of stream. The byte cast turns 128..255 and -1 into
        // negatives, which the next check rejects.
        byte w = (byte) dis.read();
        byte h = (byte) dis.read();
        if (w < 0 || h < 0) {
            throw new Exception("loadMap error: W=" + w + "  H=" + h);
        }

        byte[][] data = new byte[h][w];
        String name = "";
        for (int y = 0; y < h; y++) {
            GameState.readFully(dis, data[y], 0, w);
        }

        // The name is always read so the stream stays aligned, but only a full load stores it.
        name = dis.readUTF();
        // A toMinimap load fills only minimapData. If the id changes, the main map is dropped
        // without updating mapWidth or mapHeight. A full load replaces the main map, its size and
        // mapName.
        if (toMinimap) {
            pendingMapId = id;
            minimapData = data;
            if (mapId != id) {
                mapId = id;
                mapData = null;
            }
        } else {
            mapId = id;
            mapData = data;
            mapWidth = w;
            mapHeight = h;
            mapName = name;
        }

        // Ids 201..1000 other than 255 use the big-map drawing and movement speed 2. All others
        // use speed 6. This applies to toMinimap loads as well.
        if (id > 200 && id <= 1000 && id != 255) {
            useBigMap = true;
            ScriptEvent.moveSpeed = 2;
        } else {
            ScriptEvent.moveSpeed = 6;
            useBigMap = false;
        }

        return true;
    }

    /**
     * Linear search for the first entry whose column byte equals x and whose row byte equals y.
     * Returns null when there is none or no entries are loaded.
     */
    public final byte[] findMapEntry(byte x, byte y) {
        if (this.entries == null) {
            return null;
        }

        int count = entries.length;
        for (int i = 0; i < count; i++) {
            if (entries[i][1] == x && entries[i][0] == y) {
                return entries[i];
            }
        }

        return null;
    }

    public final boolean loadMapEntries(DataInputStream dis)
        throws Exception {
        short count;
        // A short count followed by count records of six bytes. This replaces all previous
        // entries, and a negative count fails the array allocation.
        entries = new byte[(count = dis.readShort())][6];
        for (int i = 0; i < count; i++) {
            GameState.readFully(dis, entries[i], 0, 6);
        }
        return true;
    }

    /**
     * One unsigned byte gives the length (0..255), followed by that many bytes. canMove indexes
     * the array by tile kind. At end of stream, read() gives -1 and the allocation fails.
     */
    public final boolean loadMapCells(DataInputStream dis) throws Exception {
        int length = dis.read();
        extraData = new byte[length];
        GameState.readFully(dis, extraData, 0, length);
        return true;
    }

    /**
     * @param img
     * @param sliceW
     * @param sliceH
     * @return
     */
    public static final Image[] splitImage(Image img, int sliceW, int sliceH) {
        if (img == null) {
            return null;
        }

        // Slices run left to right along the top of the image. Any width beyond a whole number of
        // slices is dropped.
        Image[] sliceImages = new Image[img.getWidth() / sliceW];
        for (int sx = 0, i = 0; i < sliceImages.length; i++, sx += sliceW) {
            sliceImages[i] = cropImage(img, sliceW, sliceH, sx);
            // Asking for collection and yielding between slices keeps other threads running while
            // a large sheet is cut.
            System.gc();
            Thread.yield();
        }

        return sliceImages;
    }

    /**
     * @param img
     * @param sliceW
     * @param sliceH
     * @param sx
     * @return
     */
    public static final Image cropImage(Image img, int sliceW, int sliceH,
                                        int sx) {
        Image nimg;
        Graphics g = (nimg = Image.createImage(sliceW, sliceH)).getGraphics();
        g.setClip(0, 0, sliceW, sliceH);
        // TOP | LEFT at -sx shifts the source so only columns sx..sx + sliceW - 1 land in the new
        // image.
        g.drawImage(img, 0 - sx, 0, 16 + 4);
        return nimg;
    }

    /**
     * @param dis
     * @return
     * @throws Exception
     */
    public static final Image readImage(DataInputStream dis) throws Exception {
        short size;
        // A length of 0 stands for an absent image and returns null. A short length limits each
        // image to 32767 bytes, and a negative value fails the allocation.
        if ((size = dis.readShort()) == 0) {
            return null;
        }

        byte[] raw = new byte[size];
        GameState.readFully(dis, raw, 0, size);
        return Image.createImage(raw, 0, size);
    }

    /**
     * @param g
     */
    public static final void resetGraphics(Graphics g) {
        // Cancels any accumulated translation and clips to the whole screen, so later drawing uses
        // plain screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * white text with an outline
     *
     * @param g
     * @param outline
     * @param string
     * @param x
     * @param y
     * @param anchor
     */
    public static final void drawOutlinedText(Graphics g, int outline,
                                              String string, int x, int y, int anchor) {
        // Four one-pixel offset copies in the outline color form a border, and the white copy is
        // drawn last on top. The same anchor applies to all five copies.
        g.setColor(outline);
        g.drawString(string, x - 1, y, anchor);
        g.drawString(string, x + 1, y, anchor);
        g.drawString(string, x, y + 1, anchor);
        g.drawString(string, x, y - 1, anchor);
        g.setColor(16777215);
        g.drawString(string, x, y, anchor);
    }

    public static final void drawColoredOutlinedText(Graphics g, int outline, int fill,
                                                     String string, int x, int y, int anchor) {
        // Same as drawOutlinedText, but the top copy uses the given fill color instead of white.
        g.setColor(outline);
        g.drawString(string, x - 1, y, anchor);
        g.drawString(string, x + 1, y, anchor);
        g.drawString(string, x, y + 1, anchor);
        g.drawString(string, x, y - 1, anchor);
        g.setColor(fill);
        g.drawString(string, x, y, anchor);
    }

    public final boolean canMove(Unit actor, byte direction) {
        // pass-through mode ignores collisions
        if (passThrough) {
            // Checks run in order: pass-through, no map, target inside the grid, exit mask of the
            // current tile, entry mask of the target tile, then blocking entrances.
            return true;
        } else if (mapData == null) {
            return false;
        }

        byte[] target;
        // moveCoord returns the neighbouring cell as {x, y}, and its bounds are checked against
        // the loaded grid.
        if ((target = GameState.moveCoord(actor.gridX, actor.gridY, direction))[0] < 0
            || target[0] >= mapData[0].length || target[1] < 0
            || target[1] >= mapData.length) {
            return false;
        }

        int mask = 0;
        try {
            // A failed lookup (extraData null or too short) leaves mask at its previous value.
            // That value is never negative here, so the tile counts as open.
            mask = extraData[(mapData[actor.gridY][actor.gridX] & 0x7f)];
        } catch (Exception e) {
        }
        // For example, mask -2 becomes 2 with bit 1 set, so an actor facing direction 1 cannot
        // leave this tile.
        if (mask < 0) {
            mask = -mask;
            if ((1 << actor.facingDir & mask) != 0) {
                return false;
            }
        }

        // At this point mask is never negative, because a negative mask was negated above. A
        // failed lookup therefore keeps the target open.
        try {
            mask = extraData[(mapData[target[1]][target[0]] & 0x7f)];
        } catch (Exception e) {
        }
        // Negative extraData entries are direction masks stored as their negation. The current
        // tile blocks leaving along actor.facingDir. The target tile blocks entering from the opposite
        // side, (facingDir + 2) & 3. For example, -5 has bits 0 and 2, so directions 0 and 2 are
        // blocked.
        if (mask < 0 && (1 << (actor.facingDir + 2 & 3) & -mask) != 0) {
            return false;
        }

        byte[] entry;
        // Entrances of kind 3 or 5 on the target cell block entry. Other kinds allow it.
        if ((entry = findMapEntry(target[0], target[1])) != null) {
            if (entry[2] == 3 || entry[2] == 5) {
                return false;
            }
        }

        return true;
    }

    /**
     * Fills a rounded rect, then outlines a second one inset by 2 pixels. Both use arc 10.
     */
    public final void drawRoundPanel(Graphics g, int fill, int stroke, int x, int y, int width, int height) {
        g.setColor(fill);
        g.fillRoundRect(x, y, width, height, 10, 10);
        g.setColor(stroke);
        g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);
    }

    /**
     * A square backing in the stroke color shows at the corners outside the inset rounded fill,
     * giving a framed look.
     */
    public final void drawFramedPanel(Graphics g, int fill, int stroke, int x, int y, int width, int height) {
        g.setColor(stroke);
        g.fillRect(x, y, width, height);
        g.setColor(fill);
        g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);
        g.setColor(stroke);
        g.drawRoundRect(x + 2, y + 2, width - 4, height - 4, 10, 10);
    }

    /**
     * @param g
     * @param percent
     * @param label
     */
    public final void drawProgress(Graphics g, byte percent, String label) {
        resetGraphics(g);
        drawRoundPanel(g, 16777181, 16175842, 20, GameState.halfScreenHeight - 40, GameState.screenWidth - 40, 70);
        g.setColor(16175842);
        g.drawString(label, GameState.halfScreenWidth, GameState.halfScreenHeight - 15, 33);
        g.drawString(percent + "%", GameState.halfScreenWidth, GameState.halfScreenHeight + 20, 33);

        // processing bar
        int barWidth = 50;
        // Screens of 128 pixels or less use a 50-pixel bar filled percent / 2. Wider screens use
        // 100 pixels filled percent. For example, 60 percent fills 30 or 60 pixels.
        int fillWidth = percent >> 1;
        if (GameState.screenWidth > 128) {
            barWidth = 100;
            fillWidth = percent;
        }
        g.drawRect(GameState.halfScreenWidth - (barWidth >> 1), GameState.halfScreenHeight - 15, barWidth, 10);
        g.setColor(16777215);
        g.fillRect(GameState.halfScreenWidth - (barWidth >> 1) + 1, GameState.halfScreenHeight - 15 + 1, barWidth - 1, 9);
        g.setColor(16175842);
        g.fillRect(GameState.halfScreenWidth - (barWidth >> 1), GameState.halfScreenHeight - 15, fillWidth, 10);
    }

    public final void drawButtons(Graphics g, int pos, int x, int y) {
        if (bottomImages == null) {
            // Created with one slot per button (half of buttonImages), all null. Until the slots
            // are filled, the buttonImages fallback below is drawn.
            bottomImages = new Image[buttonImages.length / 2];
        }

        resetGraphics(g);
        int dx = x;
        int dy = y;
        int anchor = 20;
        // Buttons are drawn from last to first. Button 2 is anchored LEFT | BOTTOM 60 pixels
        // lower, and button 1 drops 17 or 16 pixels depending on pos.
        for (int i = bottomImages.length - 1; i >= 0; i--) {
            dx = x;
            dy = y;
            anchor = 20;
            if (i == 2) {
                dy += 60;
                anchor = 36;
            }

            if (bottomImages[i] != null) {
                g.drawImage(bottomImages[i], dx, dy, anchor);
                continue;
            }

            if (i < 3) {
                if (i == 1) {
                    if (pos == 0) {
                        dy += 16 + 1;
                    } else if (pos == 1) {
                        dy += 16;
                    }
                }
                g.drawImage(buttonImages[i + pos * 3], dx, dy, anchor);
            }
        }
    }

    /**
     * @param g
     * @param choice current choice
     * @param count number of choices
     */
    public final void drawSelectPrompt(Graphics g, int choice, int count) {
        resetGraphics(g);
        drawRoundPanel(g, 16777181, 16175842, 20, GameState.halfScreenHeight - 40, GameState.screenWidth - 40, 70);
        g.setColor(16167650);
        g.drawString("请选择 [1~" + count + "]", GameState.halfScreenWidth, GameState.halfScreenHeight - 10, 33);
        g.drawString("<- " + choice + " ->", GameState.halfScreenWidth, GameState.halfScreenHeight + 10, 33);
    }

    /**
     * draw top bar text over an animated background
     *
     * @param g
     * @param color1
     * @param color2
     * @param text
     */
    public final void drawTopBarText(Graphics g, int color1, int color2, String text) {
        drawAnimatedCheckerboard(g, color1, color2, 16, 16);
        // Mode 1 puts the title at y 30 and draws the left banner. Other modes put it at one line
        // height and leave the left banner out.
        if (GameState.mode == 1) {
            drawColoredOutlinedText(g, 0xc8447a, 0xfefefe, text, GameState.halfScreenWidth, 30, 33);
            // The left banner is copied only while the right one is still unset, which is before
            // the first call completes. sideLoad must be loaded by loadBlogImages first.
            if (sideImages[1] == null) {
                sideImages[0] = sideLoad[0];
            }
            g.drawImage(sideImages[0], 0, 0, 20);
        } else {
            drawColoredOutlinedText(g, 0xc8447a, 0xfefefe, text, GameState.halfScreenWidth, GameState.lineHeight, 33);
        }

        if (sideImages[1] == null) {
            sideImages[1] = sideLoad[1];
        }
        // Anchor 24 is TOP | RIGHT, so the right banner hugs the screen's right edge.
        g.drawImage(sideImages[1], GameState.screenWidth, 0, 24);
    }

    /**
     * @param g
     * @param text
     */
    public final void drawSpeechBubble(Graphics g, String text) {
        if (speechIcon == null) {
            return;
        }

        resetGraphics(g);
        // The panel is the text width plus 10, at least 50 pixels wide, centered on screen. The
        // blue inner fill is inset 12 pixels on each side.
        int w = GameState.font.stringWidth(text) + 10;
        int h = 100;
        drawFramedPanel(g, 0xfefed4, 0xe45893, GameState.halfScreenWidth - (w > 40 ? w >> 1 : 20),
                        GameState.halfScreenHeight - 50, w > 50 ? w : 50, h);
        g.setColor(0x6ccef5);
        g.fillRect(GameState.halfScreenWidth - (w > 40 ? w >> 1 : 20) + 12, GameState.halfScreenHeight - 25, w > 50 ? w - 24 : 26,
                   h - 35);
        g.setColor(0xf16421);
        g.drawString(text, GameState.halfScreenWidth, GameState.halfScreenHeight - 30, 33);
        g.drawImage(speechIcon, GameState.halfScreenWidth, GameState.halfScreenHeight - 25, 17);
    }

    /**
     * @param g
     * @param level level, 0 to 8
     * @param right right edge
     * @param top top
     */
    public final void drawEnergyBar(Graphics g, int level, int right, int top) {
        if (energyBarImage == null) {
            return;
        }

        int x = right - energyBarImage.getWidth() + 5;
        int y = top;
        g.setColor(16777215);
        g.fillRect(x, y, 40, 20);
        if (level > 0) {
            g.setColor(0xf7941d);
            // Each level adds 5 pixels of a 40-pixel bar, and later color bands overlay from 15,
            // 25, 30 and 35. For example, level = 5 fills 25 pixels with the second color covering
            // 15..25.
            g.fillRect(x, y, 5 * (level), 20);
        }
        if (level > 3) {
            g.setColor(0xf7c11d);
            g.fillRect(x + 15, y, 5 * (level - 3), 20);
        }
        if (level > 5) {
            g.setColor(16773632);
            g.fillRect(x + 25, y, 5 * (level - 5), 20);
        }
        if (level > 6) {
            g.setColor(12648192);
            g.fillRect(x + 30, y, 5 * (level - 6), 20);
        }
        if (level > 7) {
            g.setColor(7143168);
            g.fillRect(x + 35, y, 5 * (level - 7), 20);
        }
        // The frame image is drawn last, anchored TOP | RIGHT, over the colored bar that starts 5
        // pixels inside its left edge.
        g.drawImage(energyBarImage, right, top, 24);
    }

    public final void drawPanel(Graphics g, int x, int y, int w, int h) {
        // The clip confines the full-screen checkerboard to this panel. The 40 x 60 button group
        // is centered inside, with negative offsets floored at 0.
        g.setClip(x, y, w, h);
        drawCheckerboard(g, 0xfdb3ce, 0xfedbe5, 16, 16);
        int xOffset = w - 40 >> 1;
        if (xOffset <= 0) {
            xOffset = 0;
        }
        int yOffset = h - 60 >> 1;
        if (yOffset <= 0) {
            yOffset = 0;
        }
        drawButtons(g, GameCanvas.cursorIndex, x + xOffset, y + yOffset);
        resetGraphics(g);
    }

    /**
     * @param g
     * @param sel
     * @param buttons
     */
    public final void drawBottomMenu(Graphics g, int sel, Image[] buttons) {
        if (buttons != null && highlightImages != null) {
            highlightFrame++;
            if (highlightFrame >= 2) {
                highlightFrame = 0;
            }

            // bottom bar
            drawBottomStripes(g);

            // Six 21-pixel slots are centered, starting 63 pixels left of center. buttons must hold
            // at least six images.
            int sx = GameState.halfScreenWidth - (21 * 3);
            for (int i = 0; i < 6; i++) {
                g.drawImage(buttons[i], sx + 21 * i, GameState.screenHeight - (17 + 6), 20);
                if (sel == i) {
                    g.drawImage(highlightImages[0], sx + 21 * i, GameState.screenHeight - (17 + 6),
                                20);
                }
            }

            // A framed title line across the top shows the selected tab's label, so sel must be a
            // valid index into GameCanvas.mainTabLabels.
            int th = GameState.lineHeight;
            int w = GameState.screenWidth - 8;
            g.setFont(GameState.font);
            drawButtonFrame(g, 4, 4, w, th, true, true, true);
            g.setColor(0xc8457b);
            g.drawString(GameCanvas.mainTabLabels[sel], GameState.halfScreenWidth, 5, 17);
        }
    }

    /**
     * Resets graphics first, so the frame is placed in screen coordinates with the full-screen
     * clip.
     */
    public static final void drawButtonFrame(Graphics g, int x, int y, int w, int h,
                                             boolean innerBand,
                                             boolean outlined, boolean filled) {
        resetGraphics(g);
        int frame = 0xe65994;
        int light2 = 0xe65994;
        int light1 = 0xf86fad;
        int light = 0xffffd5;
        g.setFont(GameState.font);
        g.setColor(frame);
        // Bands are drawn from outermost to innermost. With filled each fill paints over the
        // previous one, and the innermost light band appears only with innerBand.
        drawRoundRect(g, x - 4, y - 4, w + 9, h + 9, filled);
        if (outlined) {
            g.setColor(0xc8457b);
            g.drawRect(x - 4, y - 4, w + 9, h + 9);
        }
        g.setColor(light2);
        drawRoundRect(g, x - 3, y - 3, w + 7, h + 7, filled);
        g.setColor(light1);
        drawRoundRect(g, x - 2, y - 2, w + 5, h + 5, filled);
        if (innerBand) {
            g.setColor(light);
            drawRoundRect(g, x - 1, y - 1, w + 3, h + 3, filled);
        }
    }

    /**
     * @param g
     * @param x
     * @param y
     * @param w
     * @param h
     * @param filled fill instead of outline
     */
    public static final void drawRoundRect(Graphics g, int x, int y, int w,
                                           int h, boolean filled) {
        // Both branches use arc size 10, the same size the panels use.
        if (filled) {
            g.fillRoundRect(x, y, w, h, 10, 10);
        } else {
            g.drawRoundRect(x, y, w, h, 10, 10);
        }
    }

    /**
     * Four 6-pixel bands fill the bottom 24 pixels, the area where the bottom menus draw their
     * icons.
     */
    public final void drawBottomStripes(Graphics g) {
        g.setColor(0x679C04);
        g.fillRect(0, GameState.screenHeight - 24, GameState.screenWidth, 6);
        g.setColor(0x8DD500);
        g.fillRect(0, GameState.screenHeight - 18, GameState.screenWidth, 6);
        g.setColor(0x77B606);
        g.fillRect(0, GameState.screenHeight - 12, GameState.screenWidth, 6);
        g.setColor(0x679C06);
        g.fillRect(0, GameState.screenHeight - 6, GameState.screenWidth, 6);
    }

    /**
     * @param g
     * @param sel
     * @param showSelected show the highlight and label of the selected item
     */
    public final void drawBottomMenuAlt(Graphics g, int sel, boolean showSelected) {
        // Same six-slot layout as drawBottomMenu, but with homeIcons. When showSelected is true,
        // the selected slot also gets a label centered 11 pixels in and one line above the icons.
        if (homeIcons != null && highlightImages != null) {
            highlightFrame++;
            if (highlightFrame >= 2) {
                highlightFrame = 0;
            }

            drawBottomStripes(g);
            int sx = GameState.halfScreenWidth - (21 * 3);
            for (int i = 0; i < 6; i++) {
                g.drawImage(homeIcons[i], sx + 21 * i, GameState.screenHeight - (17 + 6), 20);
                if (showSelected && sel == i) {
                    g.drawImage(highlightImages[0], sx + 21 * i, GameState.screenHeight - (17 + 6),
                                20);
                    drawColoredOutlinedText(g, 0x7aa119, 0xb7f62b, GameCanvas.actionLabels[i],
                                            sx + 21 * i + 22 / 2, GameState.screenHeight -
                                            (17 + 6 + 1) - GameState.lineHeight, 16 + 1);
                }
            }
        }
    }

    public final void drawIcon(Graphics g, int num, int x, int y) {
        if (bonusImages == null) {
            return;
        }

        // num is 1-based. For example, num 3 draws bonusImages[2] shifted by offsets[2]. A value
        // of 0 or one above the image count draws nothing.
        if (--num < 0 || num >= bonusImages.length) {
            return;
        }

        g.drawImage(bonusImages[num], x, y - 12 + offsets[num], 20);
    }

    /**
     * @param g
     * @param text
     */
    public final void drawInfoBox(Graphics g, String text) {
        if (infoImage == null) {
            return;
        }

        // The panel is the image size plus 10 wide and plus 40 tall, centered. Anchor 3 is HCENTER
        // | VCENTER, so the image centre sits 10 pixels below the screen middle.
        int w = infoImage.getWidth() + 10;
        int h = infoImage.getHeight() + 40;
        resetGraphics(g);
        drawFramedPanel(g, 0xfefed4, 0xe45893, GameState.halfScreenWidth - (w >> 1),
                        GameState.halfScreenHeight - (h >> 1), w, h);
        g.setColor(0xf16421);
        g.drawString(text, GameState.halfScreenWidth, GameState.halfScreenHeight - (h >> 1) + 24 + 4, 33);
        g.drawImage(infoImage, GameState.halfScreenWidth, GameState.halfScreenHeight + 10, 3);
    }

    /**
     * @param g
     * @param icon
     * @param x
     * @param y
     */
    public final void drawCellIcon(Graphics g, int icon, int x, int y) {
        // Icons 0..6 are accepted. The phase is column 0 when frameCounter is 3 or more and column
        // 1 otherwise.
        if (icon >= 7 || icon < 0) {
            return;
        }

        if (smallIcons == null) {
            return;
        }

        if (smallIcons[0][0] == null) {
            return;
        }

        int w = smallIcons[0][0].getWidth();
        int iconX = x + (24 - w >> 1);// 居中
        int iconY = y - 12 - 20;
        // A 20 x 20 clip centered horizontally on the cell, 32 pixels above y. The caller restores
        // the clip afterwards.
        g.setClip(iconX, iconY, 20, 20);

        if (smallIcons[icon][frameCounter >= 3 ? 0 : 1] != null) {
            g.drawImage(smallIcons[icon][frameCounter >= 3 ? 0 : 1], iconX, iconY, 20);
        }
    }

    /**
     * draws the actor riding on the fly image, which is split around the body
     *
     * @param g
     * @param actor
     * @param animating
     */
    final void drawActorOnFlyImage(Graphics g, Unit actor, boolean animating) {
        if (!useBigMap) {
            return;
        }

        int xOffset = 0;
        // A small random vertical offset from GameState.randomSigned is applied to both flyImage
        // parts and to the body, so they bob together each frame.
        int bob = GameState.randomSigned(2);
        int x = actor.pixelX;
        int y = actor.pixelY - 4;
        int cellX = 0;
        int backRows = 0;
        // When not animating, spriteFrame is reset to 0 so the body shows its standing frame.
        if (!animating) {
            actor.spriteFrame = 0;
        }

        // flyImage holds four 30-pixel cells chosen by direction: 0 uses cell 0, 3 uses cell 30, 2
        // uses cell 60, 1 uses cell 90. backRows is how many rows of it are drawn behind the
        // body.
        switch (actor.facingDir) {
            case 0:
                cellX = 0;
                backRows = 20;
                xOffset = -4;
                break;
            case 1:
                cellX = 90;
                backRows = 20;
                break;
            case 2:
                backRows = 13;
                cellX = 60;
                xOffset = -4;
                break;
            case 3:
                backRows = 20;
                cellX = 30;
                xOffset = -5;
                break;
        }

        if (flyImage == null) {
            return;
        }
        // Rows 0..backRows - 1 of the cell are drawn before the body and the remaining rows after
        // it, so the body appears seated inside. For example, facingDir 2 puts rows 0..12 behind
        // and 13..29 in front.
        if (backRows > 0) {
            g.setClip(x + xOffset, y + bob, 30, backRows);
            g.drawImage(flyImage, x + xOffset - cellX, y + bob, 16 + 4);
        }
        drawActorBody(g, actor, 0, bob);
        // Flags 64 and 128 skip the front part, and in that case the method returns without
        // restoring the clip.
        if ((actor.flags & 64) != 0 || (actor.flags & 128) != 0) {
            return;
        }
        g.setClip(x + xOffset, y + bob + backRows, 30, 30 - backRows);
        g.drawImage(flyImage, x + xOffset - cellX, y + bob, 16 + 4);
        g.setClip(viewX, viewY, GameState.screenWidth, GameState.screenHeight);
    }

    /**
     * draws the chat lines from the bottom up and drops the oldest when due
     *
     * @param g
     */
    public final void drawChatLines(Graphics g) {
        resetGraphics(g);
        g.setFont(GameState.font);

        // When due, the oldest line is dropped. The next drop comes in 2 seconds if more than half
        // of visibleRows lines remain, otherwise in 10. For example, with 11 visible rows and 6
        // lines left, the delay is 2 seconds.
        if (nextMessageTime < System.currentTimeMillis() && !ScriptEvent.chatLines.isEmpty()) {
            ScriptEvent.chatLines.removeElementAt(0);
            nextMessageTime = System.currentTimeMillis() + ((ScriptEvent.chatLines.size() > visibleRows / 2) ? 2000 : 10000);
            if (ScriptEvent.chatLines.size() == 0) {
                nextMessageTime = 0L;
            }
        }

        int x = 2;
        int y = GameState.screenHeight;
        Unit p;
        int size = ScriptEvent.chatLines.size();
        for (int i = 0; i < size; i++) {
            p = (Unit) ScriptEvent.chatLines.elementAt(i);
            drawOutlinedText(g, p.flags, p.name, x, y - (size - i) * (GameState.lineHeight - 2), 16 + 4);
        }
    }

    /**
     * draws a speech bubble above the actor named by speak
     *
     * @param g
     * @param speak
     */
    public final void drawSpeech(Graphics g, Unit speak) {
        Unit p;
        if ((p = Unit.findByName(speak.name)) == null) {
            return;
        }

        resetGraphics(g);
        // Uses viewX, viewY and the tile range from the last updateViewport, so drawScene must
        // have run this frame for the position to be current.
        if (selected != null) {
            g.translate(-viewX, -viewY);
        } else {
            resetGraphics(g);
        }

        // out side
        if (p.gridX < minCol || p.gridX > maxCol || p.gridY < minRow || p.gridY > maxRow) {
            return;
        }

        // draw
        int color = g.getColor();
        g.setColor(0xffffff);
        g.setFont(GameState.font);
        // The bubble width comes from speak.maxHp and its text from speak.description. It is
        // centered over the actor found by speak.name.
        g.fillRoundRect(p.pixelX + 12 - (speak.maxHp >> 1), p.pixelY - 10 - GameState.lineHeight,
                        speak.maxHp, GameState.lineHeight - 3, 8, 8);
        g.setColor(0);
        g.drawRoundRect(p.pixelX + 12 - (speak.maxHp >> 1), p.pixelY - 10 - GameState.lineHeight, speak.maxHp,
                        GameState.lineHeight - 3, 8, 8);
        g.drawString(speak.description, p.pixelX + 12 + 1 - (speak.maxHp >> 1), p.pixelY - 10 - GameState.lineHeight, 20);
        // Restores the color read on entry, so the command loop's cached color stays correct.
        g.setColor(color);
    }

    /**
     * load animation frames
     *
     * @param din
     */
    public final void loadAnimFrames(DataInputStream din) throws Exception {
        int count = 0;
        // Both arrays are cleared first. A failure while reading leaves them null or partly
        // filled.
        objectFrames = null;
        tileOverlays = null;
        // Format: a signed byte count of object frames, each frame as an int length followed by
        // its bytes, then the same for tile overlays. A negative count fails the allocation.
        byte frameCount = din.readByte();
        objectFrames = new Image[frameCount];
        for (count = 0; count < frameCount; count++) {
            objectFrames[count] = readFrameImage(din);
        }
        frameCount = din.readByte();
        tileOverlays = new Image[frameCount];
        for (count = 0; count < frameCount; count++) {
            tileOverlays[count] = readFrameImage(din);
        }
    }

    /**
     * get frames by length
     *
     * @param din
     * @return
     * @throws Exception
     */
    public final Image readFrameImage(DataInputStream din) throws Exception {
        int length = 0;
        byte[] data = null;
        if ((length = din.readInt()) < 0) {
            throw new Exception("readFrameImage error: length=" + length);
        }

        // the buffer grows with the bytes actually received
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        // Reads in chunks of at most 4096 bytes. For example, a length of 10000 reads 4096, 4096,
        // then 1808. A short read returns null instead of a partial image.
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            if (GameState.readFully(din, chunk, 0, n) < n) {
                return null;
            }
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        data = bos.toByteArray();

        return Image.createImage(data, 0, data.length);
    }

    /**
     * draws the duel board
     *
     * @param g
     */
    public final void drawDuelBoard(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        drawCheckerboard(g, 0xfed0e1, 0xfda0c5, 16, 16);

        // The 128 x 128 board is centered on screen. If either offset is negative, both x and y
        // fall back to 0.
        viewX = (GameState.screenWidth - 128) >> 1;
        viewY = (GameState.screenHeight - 128) >> 1;

        int x = viewX + 5;
        int y = viewY;
        if (x < 0 || y < 0) {
            x = 0;
            y = 0;
        }

        Unit[] players = GameState.reversiPlayers;
        g.setClip(x - 5, y, 128, 128);
        g.setColor(0xff90bf);
        g.fillRect(x - 5, y, 128, 128);

        g.setColor(16777215);
        g.drawRect(x - 5, y, 127, 127);

        // This is whole seconds left until blinkTime. Odd seconds hide the mark on lastMoveCell. Once
        // the time has passed, the remainder is 0 or -1, so blinking stops.
        long secondsLeft = (blinkTime - System.currentTimeMillis()) / 1000L;
        for (int i = 0; i < gridRows; i++) {
            for (int j = 0; j < gridCols; j++) {
                byte cell = minimapData[i][j];
                int px = x + 1 + j * 9;
                int py = y + GameState.lineHeight + i * 9;
                int overlay = cell & 1;
                // Bit 0 of a cell picks the background overlay, and bits 3..7 give a 1-based mark.
                // For example, 0x11 gives overlay 1 and objectFrames[1].
                int mark = cell >> 3 & 0x1f;

                g.drawImage(tileOverlays[overlay], px, py, 20);

                // blinking
                if (secondsLeft % 2L == 1L) {
                    if (i * gridCols + j == GameState.lastMoveCell) {
                        mark = 0;
                    }
                }

                if (mark > 0) {
                    g.drawImage(objectFrames[mark - 1], px + 1, py + 1, 20);
                }
            }
        }

        // The cursor is drawn only on the local player's turn. pulse cycles 0..120 and, at the end
        // of the method, drives the blinking of the player's portrait.
        if (!GameCanvas.opponentTurn) {
            drawBlinkCursor(g, GameCanvas.cursor);
            pulse += 1;
            if (pulse > 120) {
                pulse = 0;
            }
        }

        g.setColor(10158934);
        String opponentLabel = players[1].description + "-" + GameState.currentName;
        String playerLabel = players[0].description + "-" + Unit.player.name;
        g.drawString(opponentLabel, x + 16, y, 20);
        g.drawString(playerLabel, x + 16, y + 128 - 14 - 3, 20);
        g.drawString(GameState.pieceCount1 + ":" + GameState.pieceCount2, x + 128 - 36, y + 20 + 5, 20);
        g.drawString(!GameCanvas.opponentTurn ? "自己" : "对方", x + 128 - 36, y + 40 + 5, 20);
        g.drawString((GameState.countdown / 1000) + "秒", x + 128 - 36, y + 80 + 5, 20);
        g.setColor(16566385);
        // Countdown bar: 25 * countdown / 30000 pixels, so 30000 ms fills 25 pixels and 12000 ms
        // fills 10.
        g.fillRect(x + 128 - 36 + 1, y + 70, 25 * GameState.countdown / 30000, 6);
        g.setColor(16777215);
        g.drawRect(x + 128 - 36 + 1, y + 70, 24, 5);

        // On the player's turn, the portrait is hidden while pulse % 18 is 9..17. Both portraits
        // use the hair strip cell 48 pixels in under a 24 x 24 clip.
        if (pulse % 18 / 9 != 1 || GameCanvas.opponentTurn) {
            g.setClip(x - 2, y + 128 - 14 - 3, 24, 24);
            g.drawImage(iconFrames[players[0].hairStyle], x - 2 - 48, y + 128 - 14 - 3 + 3, 20);
        }
        g.setClip(x - 2, y, 24, 24);
        g.drawImage(iconFrames[players[1].hairStyle], x - 2 - 48, y + 3, 20);
    }

    /**
     * Handles only the text (-10) and banner (-20) commands of the queue, with the same centered
     * 128 x 128 translation as drawOverlayObjects. It returns with that translation still applied,
     * so later screen-space drawing needs resetGraphics first.
     */
    public final void drawOverlayText(Graphics g) {
        resetGraphics(g);
        int offX = (GameState.screenWidth - 128) >> 1;
        int offY = (GameState.screenHeight - 128) >> 1;
        g.translate(offX, offY);
        int color = g.getColor();
        for (Enumeration e = Unit.pending.elements(); e.hasMoreElements();) {
            Unit p;
            if ((p = (Unit) e.nextElement()).flags != color) {
                color = p.flags;
                g.setColor(p.flags);
            }

            int x = p.pixelX >> 6;
            int y = p.pixelY >> 6;
            if (p.tier == -10) {
                drawOutlinedText(g, p.flags, p.name, x - offX, y - offY, 20);
            } else if (p.tier == -20) {
                g.setColor(16777178);
                g.fillRoundRect(0 - offX, y - offY, GameState.screenWidth, GameState.lineHeight, 5, 5);

                g.setColor(16289968);
                g.drawRoundRect(0 - offX + 1, y - offY + 1, GameState.screenWidth - 3, GameState.lineHeight - 3, 5, 5);

                g.setColor(14964883);
                g.drawString(p.name, x - offX, y - offY, 20);

                g.setColor(p.flags);
                g.drawRoundRect(0 - offX, y - offY, GameState.screenWidth, GameState.lineHeight, 5, 5);
            }
        }
    }
}
