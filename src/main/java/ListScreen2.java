/*
 * Shows a vertical menu of MenuItem rows in a 136-pixel-tall list area, with a title header, round
 * markers in style 1, chevrons on rows flagged 0x40000 and scroll arrows. onEnter(1) computes the
 * row geometry, the starting selection and the visible window. render finishes the layout on its
 * first call, while columnX is below 0, then draws rows firstVisible to firstVisible +
 * visibleCount. onKeyPressed moves selected and firstVisible together, skips rows flagged 0x20000,
 * and hands actions to the ScreenManager. Items must be added with addItem before onEnter, since
 * itemCount is taken there.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ListScreen2 extends Screen
{
    private ScreenManager navigator;
    public Vector items;
    public int itemCount;
    public int selected;
    public int firstVisible;
    public int initialSelected;
    public int minWidth;
    private boolean scrollable;
    private MenuItem header;
    private int style;
    private int flags;
    /**
     * Top y of the first visible row; render adds game.panelY to it once.
     */
    private int rowY;
    /**
     * Text x; -1 means render must still measure the items and place the column.
     */
    private int columnX;
    /**
     * Row height before spare pixels are spread, used to centre markers and chevrons vertically
     * within a row.
     */
    private int itemStep;
    private int visibleCount;
    private int rowHeight;
    private int maxTextWidth;
    private int iconOffset;
    private int textWidth;
    /**
     * Downward text shift inside a row when measureWidth reports content taller than the font.
     */
    private int scrollOffset;
    private int focusedIndex;
    /**
     * Time of the last selection change; the selected row is drawn with drawItem only after 500 ms
     * have passed since then.
     */
    private long lastMoveTime;
    private int labelPadding;
    /**
     * Screen id for keys 2 and 3; 0 disables them, and -1 makes navigate request exit.
     */
    private int backTarget;

    public ListScreen2(gs60dex midlet, ScreenManager navigator, String title, int backTarget, int style, int flags)
    {
        super(midlet);
        this.items = new Vector();
        this.flags = flags;
        this.navigator = navigator;
        this.backTarget = backTarget;
        this.style = style;
        this.focusedIndex = 0;
        this.initialSelected = 0;
        // -1 makes onEnter centre the window on the selection; a caller can preset it to keep a
        // scroll position.
        this.firstVisible = -1;
        this.header = new MenuItem(null, title, 0, 0, 0, flags | 0x1000);
        this.minWidth = 88;
    }

    public final void onEnter(int phase)
    {
        // Layout is computed only in phase 1, but the flag at the end is set in every phase.
        if (phase == 1)
        {
            itemCount = items.size();
            game.drawItemHeader(header, header.flags);

            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            rowHeight = game.measureFontHeight(font) + 2;
            maxTextWidth = rowHeight - 2;

            // upper 16 bits: icon offset, lower 16 bits: text width
            int packed = navigator.measureWidth(navigator.nextScreen, false, 0, 0, 0, maxTextWidth, 136 / rowHeight);
            // The (short) casts sign-extend each half; the base measureWidth returns 0, so both
            // come out 0.
            iconOffset = (short)(packed >> 16);
            textWidth = (short)packed;
            // Taller content grows the row to that height plus 2 and shifts the text down by about
            // half the difference; e.g. a font row of 18 and content of 24 give scrollOffset
            // ((24-18)>>1)+1 = 4 and rowHeight 26.
            if (textWidth > rowHeight - 2)
            {
                scrollOffset = (textWidth - rowHeight >> 1) + 1;
                rowHeight = textWidth + 2;
            }
            else
            {
                scrollOffset = 0;
            }
            // Leaves a 2 px gap after a non-zero icon.
            if (iconOffset != 0) iconOffset += 2;

            // Number of rows that fit in 136 px; when every item fits, the list is fixed and
            // render skips the scroll arrows.
            visibleCount = 136 / rowHeight;
            scrollable = true;
            if (visibleCount >= itemCount) { visibleCount = itemCount; scrollable = false; }

            itemStep = rowHeight;
            if (visibleCount < itemCount)
            {
                // When scrolling, spare pixels are spread over the rows; e.g. rowHeight 20 fits 6
                // rows with 16 px spare, 16/7 = 2, so rows become 22 px.
                int extra = 136 - visibleCount * rowHeight;
                rowHeight += extra / (visibleCount + 1);
            }

            // Centres the rows below y 43; 6 rows of 22 leave 4 px, giving rowY 45.
            rowY = 43 + ((136 - visibleCount * rowHeight) >> 1) + 0;
            columnX = -1;

            selected = initialSelected;
            // Steps forward with wrap-around past rows flagged 0x20000; this needs a non-empty
            // list with at least one row lacking that flag.
            while ((((MenuItem)items.elementAt(selected)).flags & 0x20000) != 0)
                selected = (selected + 1) % itemCount;

            if (firstVisible < 0)
            {
                // Puts the selection near the middle, then pulls the window back so it ends at
                // itemCount and starts at 0 or later; e.g. 10 items, 6 visible, selected 9: 9-2 =
                // 7, reduced to 4.
                firstVisible = selected - (visibleCount - 1 >> 1);
                while (firstVisible + visibleCount > itemCount) firstVisible--;
                if (firstVisible < 0) firstVisible = 0;
            }

            lastMoveTime = game.elapsedTime();
        }

        // An exit back target sets 0x80000, which makes render choose soft key icon 2 instead of
        // 1.
        if (backTarget == -1) flags |= 0x80000;
    }

    public final void onTick(int phase) {}

    public final void onKeyPressed(int key)
    {
        // map keypad digits 8, 2, 5, 4, 6 onto down, up, select, left, right
        if (key == 56) key = 11;
        if (key == 50) key = 10;
        if (key == 53) key = 1;
        if (key == 52) key = 12;
        if (key == 54) key = 13;

        // Read before any movement, so actions apply to the row that was selected when the key
        // arrived.
        MenuItem item = (MenuItem)items.elementAt(selected);
        game.scheduleRepaintNow();

        // Keys 1 and 4 act on an enabled row: drawFrame gets the list position, then the row's
        // command screen opens if it is non-zero.
        if (key == 1 || key == 4)
        {
            if (item.enabled)
            {
                navigator.drawFrame(navigator.nextScreen, selected, itemCount, firstVisible, item.itemId, item.width, true);
                if (item.command != 0) navigator.navigate(item.command);
            }
        }
        else if ((key == 12 || key == 13) && (item.flags & 0x40000) != 0 && item.enabled)
        {
            // Left and right on enabled rows flagged 0x40000 pass direction -1 or +1 to
            // ScreenManager.drawItem and do not follow the header targets.
            int dir = 0;
            if (key == 12) dir = -1;
            if (key == 13) dir = 1;
            navigator.drawItem(item, navigator.nextScreen, selected, itemCount, firstVisible, item.itemId, item.width, dir);
        }
        else if (backTarget != 0 && (key == 2 || key == 3))
        {
            // busy is set before navigate, and navigate clears it again at its end.
            navigator.busy = true;
            navigator.navigate(backTarget);
        }
        else
        {
            // Other left and right presses follow the header's targets when those are non-zero.
            if (key == 12 && header.leftTarget != 0) { navigator.navigate(header.leftTarget); return; }
            if (key == 13 && header.rightTarget != 0) { navigator.navigate(header.rightTarget); return; }

            if (key == 10 || key == 11)
            {
                // The step repeats while the new row is flagged 0x20000, so keys never land on
                // such rows.
                do
                {
                    if (key == 10)
                    {
                        // Up wraps to the last item with the window at the end; otherwise the
                        // window scrolls once the selection reaches its top row, keeping one row
                        // visible above it.
                        selected--;
                        if (selected < 0)
                        {
                            selected = itemCount - 1;
                            firstVisible = itemCount - visibleCount;
                        }
                        else
                        {
                            if (selected <= firstVisible) firstVisible--;
                            if (firstVisible < 0) firstVisible = 0;
                        }
                    }
                    else
                    {
                        // Down scrolls once the selection reaches the second-last visible row, and
                        // reaching the last item undoes that scroll; e.g. 10 items, 6 visible,
                        // window at 4: moving 8 to 9 gives 5, then back to 4.
                        selected++;
                        if (selected >= itemCount)
                        {
                            selected = 0;
                            firstVisible = 0;
                        }
                        else
                        {
                            if (selected >= firstVisible + visibleCount - 1) firstVisible++;
                            if (selected == itemCount - 1) firstVisible--;
                        }
                    }
                }
                while ((((MenuItem)items.elementAt(selected)).flags & 0x20000) != 0);

                // Restarting the timer and clearing timestamp makes render show the plain title
                // for 500 ms, then start the new row's drawItem again from lineStart 0.
                lastMoveTime = game.elapsedTime();
                ((MenuItem)items.elementAt(selected)).timestamp = 0;
            }
        }
    }

    public final void render()
    {
        int offset = 0;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        game.setFont(font);

        // Style 1 reserves a marker column about one font height wide.
        if (style == 1) offset = game.currentFontHeight() - 2;

        game.resetClip();
        game.drawBackground();

        // First render after onEnter: each item is measured as the wider of its title and hint,
        // then the column is placed.
        if (columnX < 0)
        {
            labelPadding = 0;
            int maxWidth = 0;
            for (int i = 0; i < itemCount; i++)
            {
                MenuItem m = (MenuItem)items.elementAt(i);
                int w1 = game.measureString(m.title);
                if (w1 > maxWidth) maxWidth = w1;
                int w2 = game.measureString(m.hint);
                if (w2 > maxWidth) maxWidth = w2;
                m.textWidth = w2 > w1 ? w2 : w1;
            }

            if (style != 1)
            {
                columnX = 2;
            }
            else
            {
                // Style 1 centres the widest text plus the marker space within 168 px, but never
                // closer to the left than that space; e.g. maxWidth 100, offset 16, no icon:
                // (168-100+4+16)>>1 = 44.
                columnX = (168 - maxWidth + 4 + offset + iconOffset + labelPadding) >> 1;
                if (columnX < 4 + offset + iconOffset + labelPadding) columnX = 4 + offset + iconOffset + labelPadding;
            }

            // Panel offsets are added only here, because columnX is no longer negative afterwards.
            rowY += game.panelY;
            columnX += 4 + game.panelX;
        }

        game.setColor(0x969632);
        int y = rowY;

        int effW;
        int focusColor = 0, fillColor = 0;
        // Usable text width; in style 1 it shrinks by however far the column has moved right of
        // its base.
        if (style != 1) effW = 164;
        else effW = 166 - (columnX - 4 - game.panelX);

        for (int i = firstVisible; i < firstVisible + visibleCount; i++)
        {
            MenuItem m = (MenuItem)items.elementAt(i);
            // Items whose textWidth is negative are measured when first drawn.
            if (m.textWidth < 0)
            {
                int w1 = game.measureString(m.title);
                int w2 = game.measureString(m.hint);
                m.textWidth = w2 > w1 ? w2 : w1;
            }

            // Rows with chevrons keep 6 px clear on each side.
            int effOffset = (m.flags & 0x40000) != 0 ? 6 : 0;

            int textX = columnX;
            int textW = effW;
            int textH = 17;
            // For styles other than 1, text too wide for the space between the chevrons starts at
            // the left margin in a 20 px box; otherwise x moves to the row's middle.
            if (style != 1)
            {
                if (m.textWidth > effW - effOffset * 2)
                {
                    textX += effOffset;
                    textW = effW - effOffset * 2;
                    textH = 20;
                }
                else
                {
                    textX += effW >> 1;
                }
            }

            if (selected == i)
            {
                if (style != 0)
                {
                    if (focusedIndex == i) { focusColor = 0xFFFFFF; fillColor = 0xFFFFFF; }
                    else { focusColor = -1; fillColor = 0xFFFFFF; }
                }

                game.setColor(m.colorSelected);

                // The selected row changes from a truncated title to drawItem once the selection
                // has rested 500 ms; the first such frame sets timestamp and rewinds lineStart.
                if (game.elapsedTime() - lastMoveTime > 500)
                {
                    if (m.timestamp == 0) { m.timestamp = game.elapsedTime(); m.lineStart = 0; }
                    if (style != 1) game.drawItem(m, textX, y + 1 + scrollOffset, textW, textH);
                    else game.drawItem(m, columnX, y + 1 + scrollOffset, effW, 20);
                }
                else
                {
                    if (style != 1) game.drawTruncatedString(m.title, textX, y + 1 + scrollOffset, textW, textH);
                    else game.drawTruncatedString(m.title, columnX, y + 1 + scrollOffset, effW, 20);
                }
            }
            else
            {
                if (focusedIndex == i) { focusColor = 0xFFFFFF; fillColor = 0xFFFFFF; }
                else { focusColor = -1; fillColor = 0xFFFFFF; }

                game.setColor(m.colorNormal);

                if (style != 1) game.drawTruncatedString(m.title, textX, y + 1 + scrollOffset, textW, textH);
                else game.drawTruncatedString(m.title, columnX, y + 1 + scrollOffset, effW, 20);
            }

            if (style == 1)
            {
                // The marker sits left of the text, past half its width and the icon space, and is
                // centred on the unpadded row height; it is filled when focusColor is not -1.
                int cx = columnX - 2 - (offset >> 1) - iconOffset;
                int cy = y + (itemStep >> 1);
                game.drawCircleOutline(cx, cy, (offset >> 1) - 1, fillColor, focusColor, focusColor != -1);
            }

            if ((m.flags & 0x40000) != 0)
            {
                game.setColor((selected == i) ? m.colorSelected : m.colorNormal);
                // The chevron span follows the text width, capped to the space between the
                // margins, at least minWidth, and centred on screen x 88.
                int chevW = m.textWidth;
                if (chevW > effW - effOffset * 2) chevW = effW - effOffset * 2;
                if (chevW < minWidth) chevW = minWidth;

                int chevCenter = 88 + game.panelX;
                // Each side gets four 1 px columns of heights 7, 5, 3 and 1, centred on the row
                // and stepping outward, forming arrowheads that point away from the text.
                for (int j = 0; j < 4; j++)
                {
                    game.fillRect(chevCenter - (chevW >> 1) - 2 - 1 - j, y + (itemStep >> 1) - (3 - j), 1, (4 - j << 1) - 1);
                    game.fillRect(chevCenter + (chevW >> 1) + 2 + 1 + j, y + (itemStep >> 1) - (3 - j), 1, (4 - j << 1) - 1);
                }
            }

            y += rowHeight;
        }

        int soft1 = -1;
        // -1 shows no back key icon when backTarget is 0.
        if (backTarget != 0) soft1 = (flags & 0x80000) != 0 ? 2 : 1;
        game.drawSymbolIcons(0x775F1E, 0, soft1, 4, 0);

        // The header is drawn again after the rows, with 0x4000 added.
        game.drawItemHeader(header, header.flags | 0x4000);

        if (scrollable)
        {
            game.drawScrollArrows(itemCount, firstVisible, visibleCount, selected, 88 + game.panelX, 42 + game.panelY, 138, 0, 0xF05858, 0xD1AB2A, 0xD1AB2A, 0);
        }

        // Another repaint in 100 ms lets the 500 ms delay pass without any key press.
        game.scheduleRepaint(100L, true);
    }

    public final void addItem(MenuItem item)
    {
        // An item added after onEnter is not counted until the next phase-1 onEnter.
        items.addElement(item);
    }
}
