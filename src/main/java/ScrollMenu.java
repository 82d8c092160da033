/*
 * Draws a framed, scrollable list of word-wrapped entries, with optional numbers on the right,
 * plus an optional second panel of wrapped page text whose page follows the list selection. The
 * constructors derive default geometry from GameState's screen size, let any non-negative argument
 * override it, wrap the entries with setItems, shrink the list to its content and then wrap the
 * pages with setPages. paint draws the list, page and tab strip and advances page auto-scrolling,
 * and handleKey turns keypad input into navigation and returns a chosen index or -1. All colours
 * are static, so the last applyStyle call colours every instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollMenu
{

    /**
     * Shared by every instance and overwritten by each applyStyle call.
     */
    private static int coreFrameColor = 0xFFFFFF;
    private static int textColor = 0x000000;
    private static int selectedTextColor = 0xFFFFFF;
    private static int selectedBackColor = 0x08246B;
    private static int outerFrameColor = 0x000000;
    private static int middleFrameColor = 0x000000;
    private static int innerFrameColor = 0;
    private static int scrollBarColor = 0x848284;
    /**
     * Time in milliseconds before autoScrollStep may move the page again: resetScroll pushes it
     * 1500 ms ahead and each step 300 ms.
     */
    long nextScrollTime;
    public int itemCount;
    /**
     * Pixel height of each entry, lineHeight times its wrapped line count; itemOffsets holds each
     * entry's running top in content pixels.
     */
    int[] itemHeights;
    int[] itemOffsets;
    /**
     * Parallel to the entries and drawn right-aligned on each entry's first line; the value
     * -999999 hides the number for that entry.
     */
    int[] itemValues;
    /**
     * Wrapped text of each page; drawPage shows the page at selectedIndex, or page 0 when there
     * are fewer pages than that.
     */
    String[][] pageLines;
    String[][] itemLines;
    int textWidth;
    int viewHeight;
    int boxX;
    int boxY;
    int pageWidth;
    int pageHeight;
    int pageX;
    int pageY;
    int selectedIndex;
    /**
     * Pixels of list content scrolled above the view. textScrollOffset does the same for the page
     * panel and may go as low as -pageHeight, which lets text re-enter from the bottom.
     */
    int scrollOffset;
    int textScrollOffset;
    boolean autoScroll;
    int totalItemHeight;
    int totalPageHeight;
    /**
     * Written by updateSummary with at most 40 characters of the selected entry.
     */
    public static String summaryText = null;
    int textAlign;
    int decorationMode;
    int frameStyle;
    int iconMode;
    int stripeMode;
    int chosenEntryId;
    static int savedEntryId;
    public static ScrollMenu currentInstance = null;
    /**
     * Set to selectedIndex whenever a confirm key finishes the menu.
     */
    public static int lastChosenIndex = -1;
    /**
     * Used only by colour style 5, so they must be set before a menu is built with that style.
     */
    public static int customBackColor = 0;
    public static int customForeColor = 0xFFFFFF;
    private boolean showScrollMarks;
    int animFrame;
    /**
     * In tab mode holds selectedIndex times 10 plus tabIndex, or -1 when tabIndex is outside 0 to
     * 9.
     */
    public int resultCode;
    public boolean tabsEnabled;
    public Image[] tabImages;
    public String[] tabLabels;
    /**
     * Left edge of the tab strip; each tab takes 18 pixels.
     */
    public int tabX;
    public int tabIndex;

    /**
     * Order matters: colours and default geometry come first, overrides next, then setItems,
     * because wrapping uses the final textWidth. The list is then shrunk to its content, and
     * setPages runs last so resetScroll sees the pages. Passing -1 keeps a default.
     */
    public ScrollMenu(int x, int y, int w, int h, String[] itemTexts, int[] itemValues, 
            int px, int py, int pw, int ph, String[] pages, 
            int scrollMarkEnabled, int colorStyle)
    {
        nextScrollTime = 0L;
        itemCount = 0;
        itemHeights = null;
        itemOffsets = null;
        this.itemValues = null;
        pageLines = null;
        itemLines = null;
        textWidth = GameState.halfScreenWidth + 10;
        // Shift binds looser than subtraction, so this is (screenWidth - textWidth) / 2 and
        // centres the box; for example, screen width 240 and textWidth 130 give boxX 55.
        boxX = GameState.screenWidth - textWidth >> 1;
        pageWidth = GameState.screenWidth - 12;
        pageHeight = GameState.screenHeight / 3;
        pageX = 6;
        pageY = GameState.screenHeight - pageHeight - 5;
        selectedIndex = 0;
        scrollOffset = 0;
        textScrollOffset = 0;
        autoScroll = false;
        totalItemHeight = 0;
        totalPageHeight = 0;
        textAlign = 0;
        decorationMode = 0;
        frameStyle = 0;
        iconMode = 0;
        stripeMode = 0;
        showScrollMarks = true;
        animFrame = 0;
        resultCode = 0;
        tabsEnabled = false;
        tabImages = null;
        tabLabels = null;
        tabX = -1;
        tabIndex = 0;
        applyStyle(colorStyle);
        if(scrollMarkEnabled == -1)
            showScrollMarks = false;
        else
            showScrollMarks = true;
        // With pages the list sits at the top and leaves room for the page panel; for example,
        // screen height 320 gives viewHeight 256 and boxY 32 without pages, or 193 and 6 with
        // them.
        if(pages == null)
        {
            viewHeight = (GameState.screenHeight * 4) / 5;
            boxY = (GameState.screenHeight - viewHeight) >> 1;
        } else
        {
            viewHeight = ((GameState.screenHeight * 2) / 3) - 20;
            boxY = 6;
        }
        if(w >= 0)
            textWidth = w;
        if(h >= 0)
            viewHeight = h;
        if(x >= 0)
            boxX = x;
        if(y >= 0)
            boxY = y;
        if(pw >= 0)
            pageWidth = pw;
        if(ph >= 0)
            pageHeight = ph;
        if(px >= 0)
            pageX = px;
        if(py >= 0)
            pageY = py;
        setItems(itemTexts, itemValues);
        // This local shadows the field but ends with the same sum setItems stored; when there are
        // no entries it is 0 and the view height drops to 0.
        int totalItemHeight = 0;
        for(int i = 0; i < itemCount; i++)
            totalItemHeight += itemHeights[i];

        // The view never exceeds the content, so a short list gets a frame no taller than its
        // lines.
        if(viewHeight > totalItemHeight + 0)
            viewHeight = totalItemHeight + 0;
        setPages(pages);
    }

    /**
     * Same steps as the first constructor, but the icon, frame, decoration, alignment and stripe
     * values are stored before setItems, so icon modes 1 to 3 already narrow the wrap width by 15.
     */
    public ScrollMenu(int x, int y, int w, int h, String[] itemTexts, int[] itemValues, 
            int px, int py, int pw, int ph, String[] pages, 
            int scrollMarkEnabled, int colorStyle, int iconStyle, int frameStyleValue, int decorationStyle, 
            int textAlignStyle, int stripeStyle)
    {
        nextScrollTime = 0L;
        itemCount = 0;
        itemHeights = null;
        itemOffsets = null;
        this.itemValues = null;
        pageLines = null;
        itemLines = null;
        textWidth = GameState.halfScreenWidth + 10;
        boxX = GameState.screenWidth - textWidth >> 1;
        pageWidth = GameState.screenWidth - 12;
        pageHeight = GameState.screenHeight / 3;
        pageX = 6;
        pageY = GameState.screenHeight - pageHeight - 5;
        selectedIndex = 0;
        scrollOffset = 0;
        textScrollOffset = 0;
        autoScroll = false;
        totalItemHeight = 0;
        totalPageHeight = 0;
        textAlign = 0;
        decorationMode = 0;
        frameStyle = 0;
        iconMode = 0;
        stripeMode = 0;
        showScrollMarks = true;
        animFrame = 0;
        resultCode = 0;
        tabsEnabled = false;
        tabImages = null;
        tabLabels = null;
        tabX = -1;
        tabIndex = 0;
        applyStyle(colorStyle);
        iconMode = iconStyle;
        frameStyle = frameStyleValue;
        decorationMode = decorationStyle;
        textAlign = textAlignStyle;
        stripeMode = stripeStyle;
        if(scrollMarkEnabled == -1)
            showScrollMarks = false;
        else
            showScrollMarks = true;
        if(pages == null)
        {
            viewHeight = (GameState.screenHeight * 4) / 5;
            boxY = (GameState.screenHeight - viewHeight) >> 1;
        } else
        {
            viewHeight = ((GameState.screenHeight * 2) / 3) - 20;
            boxY = 6;
        }
        if(w >= 0)
            textWidth = w;
        if(h >= 0)
            viewHeight = h;
        if(x >= 0)
            boxX = x;
        if(y >= 0)
            boxY = y;
        if(pw >= 0)
            pageWidth = pw;
        if(ph >= 0)
            pageHeight = ph;
        if(px >= 0)
            pageX = px;
        if(py >= 0)
            pageY = py;
        setItems(itemTexts, itemValues);
        int totalItemHeight = 0;
        for(int i = 0; i < itemCount; i++)
            totalItemHeight += itemHeights[i];

        if(viewHeight > totalItemHeight + 0)
            viewHeight = totalItemHeight + 0;
        setPages(pages);
        animFrame = 0;
    }

    /**
     * Uses default geometry for both panels, shows the page scroll marks and applies colour style
     * 0, which takes the default branch of applyStyle.
     */
    public ScrollMenu(String[] itemTexts, int[] itemValues, String[] contentText)
    {
        this(-1, -1, -1, -1, itemTexts, itemValues, -1, -1, -1, -1, contentText, 1, 0);
    }

    /**
     * Any style not listed, including 0, takes the default colours. Style 5 builds the scheme from
     * customForeColor and customBackColor, swapping them for the selected entry.
     */
    private void applyStyle(int style)
    {
        switch(style)
        {
        default:
            ScrollMenu.outerFrameColor = ScrollMenu.middleFrameColor = 6461696;
            ScrollMenu.innerFrameColor = 9163264;
            ScrollMenu.coreFrameColor = 16711380;
            ScrollMenu.textColor = 15819809;
            ScrollMenu.selectedTextColor = 16711422;
            ScrollMenu.selectedBackColor = 9950976;
            scrollBarColor = 13089595;
            return;

        case 10:
            ScrollMenu.outerFrameColor = ScrollMenu.middleFrameColor = ScrollMenu.innerFrameColor = 9163264;
            ScrollMenu.coreFrameColor = 16711380;
            ScrollMenu.textColor = 16159516;
            ScrollMenu.selectedTextColor = 16711422;
            selectedBackColor = 9163264;
            scrollBarColor = 9163264;
            return;

        case 11:
            ScrollMenu.outerFrameColor = 13124730;
            ScrollMenu.middleFrameColor = 14964883;
            ScrollMenu.innerFrameColor = 14964883;
            ScrollMenu.coreFrameColor = 16711380;
            ScrollMenu.textColor = 16159516;
            ScrollMenu.selectedTextColor = 16711422;
            selectedBackColor = 9163264;
            scrollBarColor = 9163264;
            return;

        case 12:
            outerFrameColor = 13124730;
            middleFrameColor = 16215724;
            innerFrameColor = 9163264;
            coreFrameColor = 16711380;
            textColor = 16159516;
            selectedTextColor = 16711422;
            selectedBackColor = 14964883;
            scrollBarColor = 9163264;
            return;

        case 1:
            outerFrameColor = 16777215;
            middleFrameColor = 16777215;
            innerFrameColor = 16289968;
            ScrollMenu.coreFrameColor = 16777178;
            ScrollMenu.textColor = 2849338;
            ScrollMenu.selectedTextColor = 0xFFFFFF;
            ScrollMenu.selectedBackColor = 2849338;
            scrollBarColor = 13089595;
            return;

        case 2:
            outerFrameColor = 13190535;
             middleFrameColor = 15030676;
            innerFrameColor = 15030676;
            ScrollMenu.coreFrameColor = 16777173;
            ScrollMenu.textColor = 15030676;
            ScrollMenu.selectedTextColor = 16711422;
            selectedBackColor = 16224175;
            scrollBarColor = 13089595;
            return;

        case 3:
            outerFrameColor = 7381000;
           middleFrameColor = 10016768;
           innerFrameColor = 16777215;
            ScrollMenu.coreFrameColor = 16777181;
            ScrollMenu.textColor = 0;
           selectedTextColor = 16777215;
            selectedBackColor = 2849338;
            scrollBarColor = 13089595;
            return;

        case 4:
            outerFrameColor = 16432079;
            middleFrameColor = 16432079;
            innerFrameColor = 16240607;
            coreFrameColor = 16777215;
            ScrollMenu.textColor = 5218295;
            selectedTextColor = 16777215;
            selectedBackColor = 16240607;
            scrollBarColor = 16432079;
            return;

        case 5:
            outerFrameColor = customForeColor;
            middleFrameColor = customBackColor;
            innerFrameColor = customBackColor;
            coreFrameColor = customBackColor;
            ScrollMenu.textColor = customForeColor;
            selectedTextColor = customBackColor;
            selectedBackColor = customForeColor;
            scrollBarColor = customForeColor;
            return;

        case 6:
            outerFrameColor = 13124730;
            middleFrameColor = 14964883;
            innerFrameColor = 14964883;
            coreFrameColor = 16711380;
            ScrollMenu.textColor = 15819809;
            selectedTextColor = 16777215;
            selectedBackColor = 2849338;
            scrollBarColor = 13089595;
            return;
        }
    }

    /**
     * Wraps each text at textWidth, or at textWidth - 15 in icon modes 1 to 3, and stacks the
     * entries. For example, with lineHeight 16, entries of 1, 2 and 1 lines get heights 16, 32,
     * 16, offsets 0, 16, 48 and a total of 64. Null texts clear itemLines but leave itemCount as
     * it was. Values whose length differs from the texts are dropped, so no numbers are drawn.
     */
    private void setItems(String[] texts, int[] values)
    {
        if(texts == null)
        {
            itemLines = null;
            return;
        }
        itemCount = texts.length;
        itemOffsets = new int[itemCount];
        itemHeights = new int[itemCount];
        itemLines = new String[itemCount][];
        int offset = 0;
        totalItemHeight = 0;
        for(int i = 0; i < itemCount; i++)
        {
            if((iconMode >= 1) && (iconMode <= 3))
                itemLines[i] = GameState.wrapText(texts[i], GameState.font, textWidth - 15);
            else
                itemLines[i] = GameState.wrapText(texts[i], GameState.font, textWidth);
            int lines = itemLines[i].length;
            itemHeights[i] = GameState.lineHeight * lines;
            itemOffsets[i] = offset;
            offset += itemHeights[i];
        }

        totalItemHeight = offset;
        scrollOffset = 0;
        if(values != null && values.length != texts.length)
        {
            itemValues = null;
            return;
        }
        itemValues = values;
    }

    /**
     * Indices at or past itemCount are ignored. When the item's bottom passes the view, that bottom
     * is aligned with the view bottom; an item above the view is aligned with the view top. For
     * example, offset 80, height 16 and viewHeight 64 give scrollOffset 32.
     */
    public final void selectItem(int index)
    {
        if(index >= itemCount)
            return;
        selectedIndex = index;
        if(itemOffsets[selectedIndex] + itemHeights[selectedIndex] >= viewHeight)
            scrollOffset = (itemOffsets[selectedIndex] + itemHeights[selectedIndex]) - viewHeight;
        else if(itemOffsets[selectedIndex] < scrollOffset)
            scrollOffset = itemOffsets[selectedIndex];
        // A new selection restarts the page panel at its top with a fresh delay.
        resetScroll();
    }

    /**
     * Null clears the page panel and stops auto-scrolling. Otherwise every page is wrapped at
     * pageWidth and the selection goes back to 0, so the first page and the first entry line up.
     */
    public final void setPages(String[] pages)
    {
        if(pages == null)
        {
            totalPageHeight = 0;
            pageLines = null;
            autoScroll = false;
            return;
        }
        pageLines = new String[pages.length][];
        for(int i = 0; i < pages.length; i++)
            pageLines[i] = GameState.wrapText(pages[i], GameState.font, pageWidth);

        selectedIndex = 0;
        resetScroll();
    }

    public final void paint(Graphics g)
    {
        if(itemLines != null)
            drawItems(g, boxX, boxY, textWidth, viewHeight);
        if(pageLines != null)
        {
            int pageIdx = 0;
            if(pageLines.length > selectedIndex)
                pageIdx = selectedIndex;
            drawPage(g, pageIdx, pageX, pageY, pageWidth, pageHeight);
        }
        if(tabsEnabled)
            drawTabs(g);
        // Auto-scroll advances only from here, so it moves no faster than paint is called.
        if(autoScroll)
            autoScrollStep();
    }

    /**
     * The frame is drawn under a full-screen clip because it reaches up to 4 pixels outside the
     * box; the clip is then narrowed so entries cannot spill out. Entries wholly above the view
     * are skipped and the loop stops past the bottom. For example, with scrollOffset 40 and
     * 16-pixel entries, entries 0 and 1 are skipped and entry 2 starts at y - 8.
     */
    private void drawItems(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        drawFrame(g, x - 1, y - 1, w + 1, h + 1);
        if(decorationMode == 1 || decorationMode == 3)
            drawDecoration(g, x - 1, y - 1, w + 1, h + 1);
        g.setClip(x, y + 1, w, h - 2);
        // itemTop is the running top of item i in content pixels, and curY is the same top on
        // screen.
        int curY = y - scrollOffset;
        int viewBottom = scrollOffset + h;
        int textX = x + 4;
        g.setColor(textColor);
        int itemTop = 0;
        g.setFont(GameState.font);
        for(int i = 0; i < itemCount; i++)
        {
            int lineCount = itemLines[i].length;
            int iHeight = itemHeights[i];
            if(itemTop + iHeight < scrollOffset)
            {
                curY += iHeight;
                itemTop += iHeight;
                continue;
            }
            if(itemTop > viewBottom)
                break;
            // Icon modes 1, 2 and 3 mark the selection with an icon on the left, right or both
            // sides and draw no highlight bar; every other mode fills a bar in selectedBackColor
            // instead.
            if((iconMode == 1 || iconMode == 3) && i == selectedIndex)
            {
                g.drawImage(MapView.selectionIcons[0], textX + 2, curY + GameState.lineHeight - 4, 36);
                g.setColor(textColor);
            }
            if((iconMode == 2 || iconMode == 3) && i == selectedIndex)
            {
                g.drawImage(MapView.selectionIcons[0], textX + w - 10, curY + GameState.lineHeight - 4, 40);
                g.setColor(textColor);
            }
            if(iconMode <= 0 || iconMode > 3)
            {
                if(i == selectedIndex)
                {
                    g.setColor(selectedBackColor);
                    g.fillRect(x + 1, curY, w - 2, iHeight);
                    g.setColor(selectedTextColor);
                } else
                {
                    g.setColor(textColor);
                }
            }
            for(int j = 0; j < lineCount; j++)
            {
                // Anchor 24 is right and top, 17 is centred and top, and 20 is left and top, so
                // numbers hug the right edge while the text follows textAlign.
                if(j == 0 && itemValues != null && itemValues[i] != -999999)
                    g.drawString(String.valueOf(itemValues[i]), x + w - 3, curY, 24);
                if(textAlign == 1)
                    g.drawString(itemLines[i][j], textX + (textWidth >> 1) - 4, curY, 17);
                else
                if(textAlign == 2)
                {
                    if(iconMode >= 1 && iconMode <= 3)
                        g.drawString(itemLines[i][j], textX + textWidth - 10, curY, 24);
                    else
                        g.drawString(itemLines[i][j], textX + textWidth - 2, curY, 24);
                } else
                if(iconMode >= 1 && iconMode <= 3)
                    g.drawString(itemLines[i][j], textX + 10, curY, 20);
                else
                    g.drawString(itemLines[i][j], textX, curY, 20);
                if(decorationMode == 1 || decorationMode == 3)
                {
                    int keepColor = g.getColor();
                    g.setColor(innerFrameColor);
                    g.drawLine(textX + 10, (curY + GameState.lineHeight) - 2, (textX + w) - 20, (curY + GameState.lineHeight) - 2);
                    g.setColor(keepColor);
                }
                curY += GameState.lineHeight;
            }

            // Restores the normal colour so the next entry is not drawn in the selected text
            // colour.
            if(i == selectedIndex)
                g.setColor(textColor);
            itemTop += iHeight;
        }

        if(h < totalItemHeight)
            drawScrollBar(g, x, y, w, h);
    }

    /**
     * The thumb is scaled to the track: thumbTop = scrollOffset * h / total and height = h * h /
     * total + 1. For example, h 64, total 256 and scrollOffset 96 give a top of 24 and a height of
     * 17. A zero total returns early, so there is no division by zero.
     */
    public final void drawScrollBar(Graphics g, int x, int y, int fullW, int fullH)
    {
        if(totalItemHeight == 0)
            return;
        int scrollX = x + fullW + 1;
        int scrollY = y;
        int scrollHeight = fullH;
        g.setClip(scrollX - 3, scrollY, 3, scrollHeight);
        int thumbTop = (scrollOffset * scrollHeight) / totalItemHeight;
        int thumbH = ((fullH * scrollHeight) / totalItemHeight) + 1;
        int thumbY = scrollY + thumbTop;
        g.setColor(0xFFFFFF);
        g.fillRect(scrollX - 3, scrollY, 3, viewHeight);
        g.setColor(scrollBarColor);
        g.fillRect(scrollX - 2, thumbY, 2, thumbH);
    }

    /**
     * Delays auto-scroll by 1.5 seconds and measures the page to show: the selected page when a
     * list exists and there are several pages, page 0 otherwise. Auto-scroll turns on only when
     * that page is taller than the panel. Without pages nothing changes.
     */
    public final void resetScroll()
    {
        nextScrollTime = System.currentTimeMillis() + 1500L;
        if(pageLines != null && pageLines.length > 0)
        {
            textScrollOffset = 0;
            int lines = pageLines[0].length;
            if(itemLines != null && pageLines.length > 1 && selectedIndex < pageLines.length)
                lines = pageLines[selectedIndex].length;
            totalPageHeight = GameState.lineHeight * lines;
            autoScroll = totalPageHeight > pageHeight;
            return;
        }
    }

    /**
     * Text is indented 5 more pixels when the page carries the coin decoration. Returns after
     * drawing the frame when pageIdx has no page.
     */
    final void drawPage(Graphics g, int pageIdx, int x, int y, int w, int h)
    {
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        drawFrame(g, x - 1, y - 1, w + 1, h + 1);
        if(decorationMode == 2 || decorationMode == 3)
            drawDecoration(g, x - 1, y - 1, w + 1, h + 1);
        g.setClip(x, y, w, h);
        int curY = y - textScrollOffset;
        final int textX = x + 4;
        g.setColor(textColor);
        if(pageLines == null || pageIdx >= pageLines.length || pageIdx < 0)
            return;
        String lines[] = pageLines[pageIdx];
        if(lines == null)
            return;
        g.setFont(GameState.font);
        int totalPageHeight = 0;
        for(final String line : lines)
        {
            g.drawString(line, decorationMode != 2 && decorationMode != 3 ? textX : 5 + textX, curY, 20);
            curY += GameState.lineHeight;
            totalPageHeight += GameState.lineHeight;
        }

        if(showScrollMarks)
            drawScrollMarks(g, x, y, w, h, totalPageHeight);
    }

    /**
     * Draws the two marks at the panel's top-right and bottom-right corners in the highlight
     * colour, then restores the caller's colour.
     */
    private void drawScrollMarks(Graphics g, int x, int y, int w, int h, int total)
    {
        final int keepColor = g.getColor();
        g.setColor(selectedBackColor);
        g.drawString("3", x + w, y, 24);
        g.drawString("9", x + w, y + h, 40);
        g.setColor(keepColor);
    }

    /**
     * Moves the page 6 pixels and stops auto-scroll. Once the text has been pushed a full panel
     * below the top, it wraps to its end.
     */
    final void scrollTextUp()
    {
        autoScroll = false;
        textScrollOffset -= 6;
        if(textScrollOffset < -pageHeight)
            textScrollOffset = totalPageHeight;
    }

    /**
     * Wraps back to -pageHeight past the end so the text re-enters from the bottom. For example,
     * with pageHeight 100 and total 200, offset 198 moves to 204 and becomes -100.
     */
    final void scrollTextDown()
    {
        autoScroll = false;
        textScrollOffset += 6;
        if(textScrollOffset > totalPageHeight)
            textScrollOffset = -pageHeight;
    }

    /**
     * After the first 1500 ms delay, moves 6 pixels at most once every 300 ms, wrapping like
     * scrollTextDown.
     */
    final void autoScrollStep()
    {
        if(System.currentTimeMillis() < nextScrollTime)
            return;
        nextScrollTime = System.currentTimeMillis() + 300L;
        textScrollOffset += 6;
        if(textScrollOffset > totalPageHeight)
            textScrollOffset = -pageHeight;
    }

    /**
     * Returns 0 for confirm and -1 when it only turned the page. With a list it always confirms;
     * in page-only mode it steps through the pages and confirms on the last. pageLines must be set
     * whenever itemLines is null.
     */
    final int nextPage()
    {
        if(itemLines != null)
        {
            return 0;
        }
        if(selectedIndex < pageLines.length - 1)
        {
            selectedIndex++;
            resetScroll();
            return -1;
        } else
        {
            return 0;
        }
    }

    /**
     * Needs at least one entry. While the selected entry is taller than the view and its top is
     * above the view's middle, it scrolls up 6 pixels instead of moving. From the first entry it
     * wraps to the last and aligns that entry's bottom with the view's bottom.
     */
    public final void previousItem()
    {
        if(itemLines == null)
            return;
        if(itemHeights[selectedIndex] > viewHeight && itemOffsets[selectedIndex] < scrollOffset + (viewHeight >> 1))
        {
            scrollOffset -= 6;
            return;
        }
        if(selectedIndex <= 0)
        {
            selectedIndex = itemCount - 1;
            if(itemCount > 1)
                scrollOffset = (itemOffsets[selectedIndex] + itemHeights[selectedIndex]) - viewHeight;
            resetScroll();
            return;
        }
        if(itemHeights[selectedIndex - 1] > viewHeight)
        {
            if(scrollOffset > itemOffsets[selectedIndex - 1] - (viewHeight >> 1) - 6)
                scrollOffset = itemOffsets[selectedIndex] - (viewHeight >> 1) - 6;
        } else
        if(itemOffsets[selectedIndex - 1] < scrollOffset)
        {
            scrollOffset = itemOffsets[selectedIndex - 1];
        }
        selectedIndex--;
        resetScroll();
    }

    /**
     * While the selected entry is taller than the view and its bottom lies below the view's
     * middle, it scrolls down 6 pixels instead of moving. From the last entry it wraps to entry 0
     * at offset 0.
     */
    public final void nextItem()
    {
        if(itemLines == null)
            return;
        if(itemHeights[selectedIndex] > viewHeight && itemOffsets[selectedIndex] + itemHeights[selectedIndex] > scrollOffset + (viewHeight >> 1))
        {
            scrollOffset += 6;
            return;
        }
        if(selectedIndex >= itemCount - 1)
        {
            selectedIndex = 0;
            scrollOffset = itemOffsets[selectedIndex];
            resetScroll();
            return;
        }
        // A tall next entry is placed with its top 6 pixels above the view's middle.
        if(itemHeights[selectedIndex + 1] >= viewHeight)
        {
            if(scrollOffset < itemOffsets[selectedIndex + 1] - (viewHeight >> 1) + 6)
                scrollOffset = itemOffsets[selectedIndex + 1] - (viewHeight >> 1) + 6;
        } else
        if(itemOffsets[selectedIndex + 1] + itemHeights[selectedIndex + 1] > scrollOffset + viewHeight)
        {
            scrollOffset = (itemOffsets[selectedIndex + 1] + itemHeights[selectedIndex + 1]) - viewHeight;
        }
        selectedIndex++;
        resetScroll();
    }

    /**
     * Joins the selected entry's wrapped lines and cuts them to 40 characters. For example, lines
     * of 30 and 25 characters reach 55 and keep the first 40. Null input or a selection outside
     * the array leaves summaryText as it was.
     */
    final void updateSummary(String[][] items)
    {
        if(items == null)
            return;
        if(selectedIndex > items.length - 1 || selectedIndex < 0)
            return;
        String title = "";
        for(int i = 0; i < items[selectedIndex].length; i++)
        {
            title = new StringBuffer().append(title).append(items[selectedIndex][i]).toString();
            if(title.length() > 40)
            {
                title = title.substring(0, 40);
                break;
            }
        }

        summaryText = title;
    }

    /**
     * Four rounded rectangles, each 1 pixel further in, build the border from outer to core
     * colour. Frame style 1 first fills a square-cornered rectangle so the corners are solid.
     * Stripe mode 1 paints four 3-pixel bands along the top, each a step lighter.
     */
    final void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        animFrame++;
        if(animFrame == 9)
            animFrame = 0;
        if(frameStyle == 1)
        {
            g.setColor(outerFrameColor);
            g.fillRect(x - 4, y - 4, w + 9, h + 9);
        }
        g.setColor(outerFrameColor);
        g.fillRoundRect(x - 4, y - 4, w + 9, h + 9, 10, 10);
        g.setColor(middleFrameColor);
        g.fillRoundRect(x - 3, y - 3, w + 7, h + 7, 10, 10);
        g.setColor(innerFrameColor);
        g.fillRoundRect(x - 2, y - 2, w + 5, h + 5, 10, 10);
        g.setColor(coreFrameColor);
        g.fillRoundRect(x - 1, y - 1, w + 3, h + 3, 10, 10);
        if(stripeMode == 1)
        {
            int step=0;
            for(int yPos = y - 1; step < 4; step++)
            {
                int baseColor = 0xFFCC99;
                int colorOffset = 17;
                g.setColor(packColor(baseColor, colorOffset, step));
                g.fillRect(x - 1, yPos, w + 3, 3);
                yPos += 3;
            }

        }
    }

    /**
     * Repeats the coin image centred on the box's left edge, from 10 pixels down to 10 pixels
     * above the bottom, spaced lineHeight - 4 apart.
     */
    final void drawDecoration(Graphics g, int x, int y, int w, int h)
    {
        for(int yPos = 10; yPos < h - 10; yPos += GameState.lineHeight - 4)
            g.drawImage(MapView.coinImage, x - (MapView.coinImage.getWidth() >> 1), y + yPos, 20);

    }

    /**
     * Splits the colour into channels by division, adds shiftStep * shiftIndex to green and blue,
     * and clamps only below 0, leaving red unchanged. For example, 0xFFCC99 with step 17 and index
     * 2 gives green 238 and blue 187, or 0xFFEEBB. There is no upper clamp, so a channel above 255
     * spills into the next one.
     */
    public final int packColor(int baseColor, int shiftStep, int shiftIndex)
    {
        int red = baseColor / 256 / 256;
        int green = baseColor % 65536 / 256;
        int blue = baseColor % 65536 % 256;
        if(((green += shiftStep * shiftIndex) < 0))
            green = 0;
        if(((blue += shiftStep * shiftIndex) < 0))
            blue = 0;
        return blue + green * 256 + red * 256 * 256;
    }

    /**
     * Returns -1 unless a confirm key finishes the menu. In tab mode, keys 4 and 6 cycle the tabs
     * with wrap-around and confirm returns resultCode. Otherwise confirm returns selectedIndex, 2
     * and 8 move the selection, 1 and 7 scroll the page, 0 starts auto-scroll, and # and * fill
     * summaryText from the entries or the pages. The held key is handled in the same call, so one
     * call can both move and scroll.
     */
    public final int handleKey(int key, int heldKey)
    {
        if(tabsEnabled)
        {
            switch(key)
            {
            case Canvas.KEY_NUM4:
                tabIndex--;
                if(tabIndex < 0)
                    tabIndex = tabImages.length - 1;
                break;

            case Canvas.KEY_NUM5:
            case GameCanvas.KEY_SOFT1:
                if(nextPage() == 0)
                {
                    lastChosenIndex = selectedIndex;
                    // A tab index of 10 or more would collide with the next entry's code; for
                    // example, entry 3 on tab 2 gives 32, and anything outside 0 to 9 gives -1.
                    if(tabIndex >= 0 && tabIndex < 10)
                        resultCode = selectedIndex * 10 + tabIndex;
                    else
                        resultCode = -1;
                    return resultCode;
                }
                break;

            case Canvas.KEY_NUM6:
                tabIndex++;
                if(tabIndex >= tabImages.length)
                    tabIndex = 0;
                break;

            case Canvas.KEY_NUM8:
                if(itemLines != null)
                {
                    nextItem();
                } else
                {
                    scrollTextDown();
                }
                break;

            case Canvas.KEY_NUM2:
                if(itemLines != null)
                {
                    previousItem();
                } else
                {
                    scrollTextUp();
                }
                break;
            }
            switch(heldKey)
            {
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
                scrollTextUp();
                break;

            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                scrollTextDown();
                break;
            }
            return -1;
        }
        switch(heldKey)
        {
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
            scrollTextUp();
            break;

        case Canvas.KEY_NUM9:
        case Canvas.KEY_NUM6:
            scrollTextDown();
            break;
        }
        switch(key)
        {
        case Canvas.KEY_NUM0:
            autoScroll = true;
            break;

        case Canvas.KEY_POUND:
            updateSummary(itemLines);
            break;

        case Canvas.KEY_STAR:
            updateSummary(pageLines);
            break;

        case Canvas.KEY_NUM1:
            scrollTextUp();
            break;

        case Canvas.KEY_NUM2:
            previousItem();
            break;

        case Canvas.KEY_NUM5:
        case GameCanvas.KEY_SOFT1:
            if(nextPage() == 0)
            {
                lastChosenIndex = selectedIndex;
                return selectedIndex;
            }
            break;

        case Canvas.KEY_NUM7:
            scrollTextDown();
            break;

        case Canvas.KEY_NUM8:
            nextItem();
            break;
        }
        return -1;
    }

    /**
     * Draws only when tabs are enabled and both arrays are set: four coloured bands across the
     * bottom 18 pixels, then each icon 18 pixels apart from tabX. The current tab gets a white box
     * and its label above. tabLabels must be at least as long as tabImages.
     */
    public final void drawTabs(Graphics g)
    {
        if(((!tabsEnabled ? 1 : 0) | (tabImages == null ? 1 : 0) | (tabLabels == null ? 1 : 0)) != 0)
            return;
        g.setClip(0, GameState.screenHeight - 50, GameState.screenWidth, 50);
        g.setColor(6790148);
        g.fillRect(0, GameState.screenHeight - 18, GameState.screenWidth, 4);
        g.setColor(9295104);
        g.fillRect(0, GameState.screenHeight - 14, GameState.screenWidth, 5);
        g.setColor(7845382);
        g.fillRect(0, GameState.screenHeight - 9, GameState.screenWidth, 5);
        g.setColor(6790150);
        g.fillRect(0, GameState.screenHeight - 4, GameState.screenWidth, 4);
        for(int i = 0; i < tabImages.length; i++)
        {
            if(tabIndex == i)
            {
                g.setColor(0xFFFFFF);
                g.drawRect(tabX + i * 18 - 1, GameState.screenHeight - 18, 18, 18);
                MapView.drawColoredOutlinedText(g, 8036633, 12056107, tabLabels[i], (tabX + i * 18) + 8, GameState.screenHeight - 36, 17);
            }
            if(tabImages[i] != null)
                g.drawImage(tabImages[i], tabX + i * 18, GameState.screenHeight - 17, 20);
        }

    }

    /**
     * An x of -1 centres the strip; for example, screen width 240 and 5 icons give tabX (240 - 90)
     * / 2 = 75.
     */
    public final void setTabs(int x, int w, int itemW, int itemH, Image[] icons, String[] labels, boolean enabled)
    {
        if(x == -1)
            tabX = (GameState.screenWidth - icons.length * 18) / 2;
        else
            tabX = x;
        tabImages = icons;
        tabLabels = labels;
        tabsEnabled = enabled;
    }

}
