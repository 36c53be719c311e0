/*
 * Runs a MIDP game application on a 176 by 220 full-screen canvas. The first startApp builds a
 * lookup table, the canvas, two worker threads and the menu. After that, screens are swapped
 * through a nextScreen/currentScreen handoff that applyPendingScreen carries out from the key,
 * paint and lifecycle callbacks. An animation thread polls the nextRepaintTime deadline that
 * scheduleRepaint sets and asks the canvas to repaint, while a second thread polls pendingLoad and
 * passes it to the menu. The graphics field is set only while paint runs, so the drawing,
 * measuring and text helpers work only from inside a screen's render.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class gs60dex extends MIDlet
{
    /**
     * Self reference assigned on the first startApp. resetFrameTimer and several helpers go
     * through it, so they need startApp to have run.
     */
    private gs60dex midlet;
    /**
     * Screen queued by setScreen. applyPendingScreen moves it into currentScreen and clears this
     * field.
     */
    public Screen nextScreen;
    public Screen currentScreen;
    /**
     * Elapsed time at which the current frame began. scheduleRepaint measures its delay from here,
     * so time already spent in the frame counts toward the delay.
     */
    private long frameStartTime;
    public boolean forceRepaint;
    private boolean exitRequested;
    private boolean started;
    /**
     * Set to 2 on each screen switch and decremented once per render in paint. keyPressed ignores
     * keys until it reaches 0, so presses are dropped during a new screen's first two renders.
     */
    public int screenState;
    private boolean paused;
    public boolean symbolsEnabled;
    /**
     * Height of the symbol strip plus four pixels of padding when symbols are enabled, otherwise
     * 0. drawSymbolIcons places the icons this far above the bottom edge.
     */
    public int menuHeight;
    /**
     * Reset on every drawWrappedText call, then counts the breaks made inside a word because the
     * line held no space.
     */
    public int wrapCount;
    /**
     * Reset on every drawWrappedText call, then counts the rows it laid out.
     */
    public int lineCount;
    /**
     * Height of the graphics font at the start of the last drawWrappedText call.
     */
    public int fontHeight;
    /**
     * When true, drawWrappedText in paging mode also stops before a row that would fit only
     * partly. Every exit path of drawWrappedText resets it to false.
     */
    public boolean wrapping;
    public MenuScreen menu;
    public StringTable localizer;
    /**
     * Has 129 entries so that index 128 holds the peak value. It is filled on the first startApp.
     */
    public short[] sinTable;
    public Thread animThread;
    /**
     * Elapsed-time deadline for the next repaint, polled by the animation thread. Setting it to
     * elapsedTime plus Long.MAX_VALUE means "none". The sum wraps, but subtracting the current
     * time in the thread wraps back to a huge positive wait.
     */
    public long nextRepaintTime;
    public boolean stopping;
    public Canvas canvas;
    public Graphics graphics;
    public boolean exitNotified;
    /**
     * Offset subtracted in elapsedTime. It starts at 0, and checkInputTimeout moves it forward so
     * that idle gaps drop out of elapsed time.
     */
    private long startTime;
    /**
     * Wall-clock time of the last key event or paint. A value of 0 turns off the idle check in
     * checkInputTimeout.
     */
    public long lastInputTime;
    public Thread uiThread;
    public boolean uiStopping;
    /**
     * A nonzero value is passed by the background thread to menu.loadResources and then set back
     * to 0.
     */
    public int pendingLoad;
    /**
     * Bit-packed string data decoded by readString and readStringInto. Its first 10 bits give the
     * width of every node field.
     */
    public byte[] rawData;
    /**
     * Shared cursor over rawData. Both string readers rewind it for every character.
     */
    public BitReader bitReader;
    /**
     * panelX and panelY are the top-left corner of the centered menu background, computed by
     * drawBackground and used by the item header and arrow layouts.
     */
    public int panelX;
    public int panelY;
    public PlayScreen playScreen;
    public Image scoreFont;
    public Image clockFont;
    public Image timeIcons;
    public Image readyNumbers;
    public Image fontNumbers;
    public Image backgroundImage;
    public Image level1Image;
    public Image level2Image;
    public Image pillar1Image;
    public Image pillar2Image;
    public Image explosionImage;
    public Image headImage;
    public Image spareImage1;
    public Image spareImage2;
    public Image spareImage3;
    public Image speed1Image;
    public Image speed2Image;
    public Image deeImage;
    /**
     * offsetX and offsetY are the origin added to most play-layout positions in loadImages.
     */
    public int offsetX;
    public int offsetY;
    public int jarX;
    public int jarY;
    public int nextFirstX;
    public int nextFirstY;
    public int nextSecondX;
    public int nextSecondY;
    public int countdownX;
    public int countdownY;
    public int scoreX;
    public int scoreY;
    public int clockX;
    public int clockY;
    public int levelReached;
    public int speedOption;
    public int levelOption;
    public int pilotY;
    public int speedIconX;
    public int speedIconY;
    public int speedBarX;
    public int speedBarY;
    public int deeX;
    public int deeY;
    public int headX;
    public int headY;
    public byte mode;
    public int speed;
    public int level;
    public int timePanelX;
    public int timePanelY;
    public int softKeyX;
    public int softKeyY;
    public boolean showHint;
    public boolean gameRunning;
    public Image versusImage;
    /**
     * Filled with 21 ascending values by loadImages.
     */
    public int[] targetTimes;
    public Image dexterImage;
    public Image baseImage;
    public byte tries;
    public int language;

    /**
     * Only zeroes fields and allocates the string table, the bit reader, the 129-entry table and
     * the 21-entry array. All MIDP setup waits for startApp.
     */
    public gs60dex()
    {
        midlet = null;
        nextScreen = null;
        currentScreen = null;
        forceRepaint = false;
        exitRequested = false;
        started = false;
        screenState = 0;
        paused = false;
        symbolsEnabled = false;
        menuHeight = 0;
        wrapCount = 0;
        lineCount = 0;
        fontHeight = 0;
        wrapping = false;
        menu = null;
        localizer = new StringTable();
        sinTable = new short[129];
        animThread = null;
        stopping = false;
        canvas = null;
        graphics = null;
        exitNotified = false;
        lastInputTime = 0L;
        uiThread = null;
        uiStopping = false;
        pendingLoad = 0;
        rawData = null;
        bitReader = new BitReader();
        panelX = 0;
        panelY = 0;
        playScreen = null;
        scoreFont = null;
        clockFont = null;
        timeIcons = null;
        readyNumbers = null;
        fontNumbers = null;
        backgroundImage = null;
        level1Image = null;
        level2Image = null;
        pillar1Image = null;
        pillar2Image = null;
        explosionImage = null;
        headImage = null;
        spareImage1 = null;
        spareImage2 = null;
        spareImage3 = null;
        speed1Image = null;
        speed2Image = null;
        deeImage = null;
        offsetX = 0;
        offsetY = 0;
        jarX = 0;
        jarY = 0;
        nextFirstX = 0;
        nextFirstY = 0;
        nextSecondX = 0;
        nextSecondY = 0;
        countdownX = 0;
        countdownY = 0;
        scoreX = 0;
        scoreY = 0;
        clockX = 0;
        clockY = 0;
        levelReached = 0;
        speedOption = 0;
        levelOption = 0;
        pilotY = 0;
        speedIconX = 0;
        speedIconY = 0;
        speedBarX = 0;
        speedBarY = 0;
        deeX = 0;
        deeY = 0;
        headX = 0;
        headY = 0;
        speed = 0;
        level = 0;
        timePanelX = 0;
        timePanelY = 0;
        softKeyX = 0;
        softKeyY = 0;
        showHint = false;
        versusImage = null;
        targetTimes = new int[21];
        dexterImage = null;
        baseImage = null;
        language = 0;
    }

    /**
     * Switches currentScreen to nextScreen and returns true when at least one switch happened.
     * With force set, it also schedules a repaint 5 ms out, which is the minimum delay in
     * scheduleRepaint.
     */
    public final boolean applyPendingScreen(boolean force)
    {
        boolean changed = false;
        // Loops because the new screen's onEnter may queue yet another screen. Each screen in such
        // a chain gets its own leave and enter calls.
        while (nextScreen != null)
        {
            // Queuing the screen already shown only clears the request. No onTick or onEnter runs,
            // and it does not count as a change.
            if (currentScreen != nextScreen){
                screenState = 2;
                changed = true;
                if (currentScreen != null)
                    currentScreen.onTick(1);
                currentScreen = nextScreen;
                nextScreen = null;
                currentScreen.onEnter(1);
            }else{
                nextScreen = null;
                continue;
            }
            // A screen queued during onEnter is switched to first. The timers are reset only after
            // the last switch in the chain.
            if (nextScreen != null)
                continue;
            
            resetFrameTimer();
            if (force)
            {
                frameStartTime = elapsedTime();
                scheduleRepaintNow();
            }
        }
        return changed;
    }

    private void resetFrameTimer()
    {
        // Cancels any scheduled repaint (the wrapping sum described at nextRepaintTime) and marks
        // the current time as the start of a new frame.
        nextRepaintTime = midlet.elapsedTime() + Long.MAX_VALUE;
        frameStartTime = midlet.elapsedTime();
    }

    /**
     * Sets the repaint deadline to delay milliseconds after the current frame's start, never less
     * than 5 ms from now. Example: frameStartTime 1000, now 1030, delay 50 gives remaining 20 and
     * a deadline of 1050. If now were 1060, remaining would be -10, clamped to 5, giving 1065.
     */
    public final void scheduleRepaint(long delay, boolean force)
    {
        // Once exit is requested, any delay becomes 10 ms, so the next paint soon reaches
        // checkExit.
        if (exitRequested)
            delay = 10L;
        if (force)
            forceRepaint = true;
        long now = elapsedTime();
        long remaining = delay - (now - frameStartTime);
        // Restarts the frame clock at now. The next scheduleRepaint therefore measures from this
        // call.
        resetFrameTimer();
        if (remaining < 5L)
            remaining = 5L;
        nextRepaintTime = now + remaining;
    }

    public final void pauseGame()
    {
        // The flag makes repeated calls harmless, so onTick(0) fires once per pause. Clearing the
        // deadline stops the animation thread from requesting repaints, which it also skips while
        // paused.
        if (!paused)
        {
            paused = true;
            resetFrameTimer();
            if (currentScreen != null)
                currentScreen.onTick(0);
        }
    }

    public final void resumeGame()
    {
        // Acts only after the first startApp and only while paused. It calls onEnter(0), forces a
        // repaint 5 ms out, then applies any screen queued meanwhile.
        if (started && paused)
        {
            paused = false;
            if (currentScreen != null)
                currentScreen.onEnter(0);
            scheduleRepaint(5L, true);
            applyPendingScreen(true);
        }
    }

    public final void startApp()
    {
        // The first call does all setup. Later calls only apply a pending screen through the last
        // line.
        Thread.yield();
        if (!started)
        {
            started = true;
            midlet = this;
            paused = false;
            // Sets symbolsEnabled before menuHeight is computed below, so the symbol branch is
            // taken.
            enableSymbols();
            // quarter-wave sine table, 0..90 degrees scaled to 16384
            sinTable[0] = 0;
            sinTable[1] = 201;
            sinTable[2] = 402;
            sinTable[3] = 603;
            sinTable[4] = 804;
            sinTable[5] = 1005;
            sinTable[6] = 1205;
            sinTable[7] = 1406;
            sinTable[8] = 1606;
            sinTable[9] = 1806;
            sinTable[10] = 2006;
            sinTable[11] = 2205;
            sinTable[12] = 2404;
            sinTable[13] = 2603;
            sinTable[14] = 2801;
            sinTable[15] = 2999;
            sinTable[16] = 3196;
            sinTable[17] = 3393;
            sinTable[18] = 3590;
            sinTable[19] = 3786;
            sinTable[20] = 3981;
            sinTable[21] = 4176;
            sinTable[22] = 4370;
            sinTable[23] = 4563;
            sinTable[24] = 4756;
            sinTable[25] = 4948;
            sinTable[26] = 5139;
            sinTable[27] = 5330;
            sinTable[28] = 5520;
            sinTable[29] = 5708;
            sinTable[30] = 5897;
            sinTable[31] = 6084;
            sinTable[32] = 6270;
            sinTable[33] = 6455;
            sinTable[34] = 6639;
            sinTable[35] = 6823;
            sinTable[36] = 7005;
            sinTable[37] = 7186;
            sinTable[38] = 7366;
            sinTable[39] = 7545;
            sinTable[40] = 7723;
            sinTable[41] = 7900;
            sinTable[42] = 8076;
            sinTable[43] = 8250;
            sinTable[44] = 8423;
            sinTable[45] = 8595;
            sinTable[46] = 8765;
            sinTable[47] = 8935;
            sinTable[48] = 9102;
            sinTable[49] = 9269;
            sinTable[50] = 9434;
            sinTable[51] = 9598;
            sinTable[52] = 9760;
            sinTable[53] = 9921;
            sinTable[54] = 10080;
            sinTable[55] = 10238;
            sinTable[56] = 10394;
            sinTable[57] = 10549;
            sinTable[58] = 10702;
            sinTable[59] = 10853;
            sinTable[60] = 11003;
            sinTable[61] = 11151;
            sinTable[62] = 11297;
            sinTable[63] = 11442;
            sinTable[64] = 11585;
            sinTable[65] = 11727;
            sinTable[66] = 11866;
            sinTable[67] = 12004;
            sinTable[68] = 12140;
            sinTable[69] = 12274;
            sinTable[70] = 12406;
            sinTable[71] = 12537;
            sinTable[72] = 12665;
            sinTable[73] = 12792;
            sinTable[74] = 12916;
            sinTable[75] = 13039;
            sinTable[76] = 13160;
            sinTable[77] = 13279;
            sinTable[78] = 13395;
            sinTable[79] = 13510;
            sinTable[80] = 13623;
            sinTable[81] = 13733;
            sinTable[82] = 13842;
            sinTable[83] = 13949;
            sinTable[84] = 14053;
            sinTable[85] = 14155;
            sinTable[86] = 14256;
            sinTable[87] = 14354;
            sinTable[88] = 14449;
            sinTable[89] = 14543;
            sinTable[90] = 14635;
            sinTable[91] = 14724;
            sinTable[92] = 14811;
            sinTable[93] = 14896;
            sinTable[94] = 14978;
            sinTable[95] = 15059;
            sinTable[96] = 15137;
            sinTable[97] = 15213;
            sinTable[98] = 15286;
            sinTable[99] = 15357;
            sinTable[100] = 15426;
            sinTable[101] = 15493;
            sinTable[102] = 15557;
            sinTable[103] = 15619;
            sinTable[104] = 15679;
            sinTable[105] = 15736;
            sinTable[106] = 15791;
            sinTable[107] = 15843;
            sinTable[108] = 15893;
            sinTable[109] = 15941;
            sinTable[110] = 15986;
            sinTable[111] = 16029;
            sinTable[112] = 16069;
            sinTable[113] = 16107;
            sinTable[114] = 16143;
            sinTable[115] = 16176;
            sinTable[116] = 16207;
            sinTable[117] = 16235;
            sinTable[118] = 16261;
            sinTable[119] = 16284;
            sinTable[120] = 16305;
            sinTable[121] = 16324;
            sinTable[122] = 16340;
            sinTable[123] = 16353;
            sinTable[124] = 16364;
            sinTable[125] = 16373;
            sinTable[126] = 16379;
            sinTable[127] = 16383;
            sinTable[128] = 16384;
            // The string table is initialised with this midlet before its first load, which uses
            // the locale code "eng".
            localizer.init(this);
            midlet.localizer.load("eng");
            // A full-screen canvas that forwards keys and paints to currentScreen. Each callback
            // first returns early once exit has been requested.
            canvas = new Canvas() {

                private final gs60dex midlet;
                // Digit keys and the 35 and 42 codes pass through unchanged. The negative codes
                // -6, -7, -5 and -8 become 3, 4, 1 and 2. UP, DOWN, LEFT and RIGHT game actions
                // become 10 to 13.
                private int mapKey(int keyCode)
                {
                    if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42)
                        return keyCode;
                    if (keyCode == -6)
                        return 3;
                    if (keyCode == -7)
                        return 4;
                    if (keyCode == -5)
                        return 1;
                    if (keyCode == -8)
                        return 2;
                    // getGameAction can throw IllegalArgumentException for a code it does not
                    // know; any exception maps to 0.
                    try
                    {
                        switch (getGameAction(keyCode))
                        {
                        case UP: 
                            return 10;

                        case DOWN: 
                            return 11;

                        case LEFT: 
                            return 12;

                        case RIGHT: 
                            return 13;
                        }
                        // Keys with no mapping become 0, and that 0 is still passed to the screen,
                        // because the -1 test below never matches.
                        return 0;
                    }
                    catch (Exception e)
                    {
                        return 0;
                    }
                }

                public final void showNotify()
                {
                }

                public final void hideNotify()
                {
                }

                public final void keyPressed(int keyCode)
                {
                    if (gs60dex.getMidlet(midlet).checkExit())
                        return;
                    // The idle check runs first, so a long gap is removed from elapsed time before
                    // the screen handles the key.
                    gs60dex.updateIdle(midlet);
                    // Applying before dispatch sends the key to the newest screen. Applying again
                    // afterwards makes a switch requested by the handler take effect, with a
                    // forced repaint.
                    midlet.applyPendingScreen(true);
                    int mapped;
                    // Presses are dispatched only when screenState is 0, that is, after the new
                    // screen's first two renders.
                    if ((mapped = mapKey(keyCode)) != -1 && midlet.screenState == 0 && midlet.currentScreen != null)
                        midlet.currentScreen.onKeyPressed(mapped);
                    midlet.applyPendingScreen(true);
                    midlet.lastInputTime = System.currentTimeMillis();
                }

                public final void keyReleased(int keyCode)
                {
                    if (gs60dex.getMidlet(midlet).checkExit())
                        return;
                    gs60dex.updateIdle(midlet);
                    midlet.applyPendingScreen(true);
                    int mapped;
                    // Releases are dispatched whatever screenState is, so they are not held back
                    // after a switch the way presses are.
                    if ((mapped = mapKey(keyCode)) != -1 && midlet.currentScreen != null)
                        midlet.currentScreen.onKeyReleased(mapped);
                    midlet.applyPendingScreen(true);
                    midlet.lastInputTime = System.currentTimeMillis();
                }

                public final void paint(Graphics g)
                {
                    if (gs60dex.getMidlet(midlet).checkExit())
                        return;
                    gs60dex.updateIdle(midlet);
                    // graphics is valid only during this call. Helpers that draw through it must
                    // be called from render.
                    midlet.graphics = g;
                    // No forced repaint here, since a paint is already in progress.
                    midlet.applyPendingScreen(false);
                    if (midlet.currentScreen != null)
                    {
                        midlet.currentScreen.render();
                        if (gs60dex.getMidlet(midlet).screenState != 0)
                            gs60dex.getMidlet(midlet).screenState--;
                    }
                    // If render queued another screen, the switch is made and the new screen
                    // rendered within this same paint, without waiting for another repaint.
                    if (midlet.nextScreen != null)
                        if (midlet.applyPendingScreen(false))
                        {
                            midlet.currentScreen.render();
                            if (gs60dex.getMidlet(midlet).screenState != 0)
                                gs60dex.getMidlet(midlet).screenState--;
                        }
                    // Clearing graphics makes setClip and resetClip do nothing outside paint.
                    midlet.graphics = null;
                    // Paint also refreshes the idle timestamp, so the idle check measures time
                    // since the last key or paint.
                    midlet.lastInputTime = System.currentTimeMillis();
                }

            
                {
                    // Instance initializer that captures the enclosing midlet before any callback
                    // can run.
                    midlet = gs60dex.this;
                }
            };
            // The drawing helpers below hard-code a 176 by 220 screen for clips and layout.
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            // Both worker threads start before the menu is created. The UI thread touches menu
            // only when pendingLoad is nonzero.
            startUiThread();
            startAnimThread();
            menu = new MenuScreen(this);
            if (!symbolsEnabled)
            {
                menuHeight = 0;
            } else {
                try
                {
                    menu.overlay = Image.createImage("/menu_sb_symbols.png");
                }
                catch (Exception e) { }
                // The symbol strip's height plus four pixels of padding.
                menuHeight = menu.overlay.getHeight() + 1 + 1 + 2;
            }
            createPlayScreen();
            // Turns off the idle check until the first key or paint sets a real timestamp.
            lastInputTime = 0L;
            menu.navigate(1);
        }
        // Runs on every startApp call, including later ones, so a screen queued since the last
        // call is applied.
        applyPendingScreen(true);
    }

    /**
     * Raises both thread stop flags, tells the current screen with code 2, and drops references
     * before joining both threads. Each group sits in its own try, so a failure in the first still
     * lets the threads be stopped.
     */
    public final void destroyApp(boolean unconditional)
    {
        try
        {
            stopping = true;
            uiStopping = true;
            if (currentScreen != null)
            {
                currentScreen.onTick(2);
                currentScreen = null;
            }
            if (rawData != null)
                rawData = null;
            rawData = null;
        }
        catch (Exception e) { }
        try
        {
            menu = null;
            releasePlayScreen();
        }
        catch (Exception e) { }
        stopAnimThread();
        stopUiThread();
    }

    /**
     * Empty, so a platform pause changes no state. pauseGame is reached only through the idle
     * check in checkInputTimeout.
     */
    public final void pauseApp()
    {
    }

    private void enableSymbols()
    {
        // Called only from startApp, so symbolsEnabled is true from the first start onward.
        symbolsEnabled = true;
    }

    /**
     * Reads a whole resource into a new array of hint bytes. A hint of 0 makes it measure the
     * resource first by skipping through it.
     */
    public final byte[] readResource(String name, int hint)
    {
        if (hint == 0)
        {
            // size unknown: count the bytes by skipping through the resource
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
            int skipped;
            do
            {
                skipped = 0;
                try
                {
                    // skipBytes returns how many bytes it passed, and the loop sums them until it
                    // returns 0. Example: a 3000-byte resource gives 3000, then 0, so hint becomes
                    // 3000.
                    skipped = in.skipBytes(9999999);
                    hint += skipped;
                }
                catch (Exception e) { }
            } while (skipped > 0);
            try
            {
                in.close();
            }
            catch (Exception e) { }
        }
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
        // readFully must fill exactly hint bytes. A resource shorter than hint ends the stream
        // early, and the method then returns null.
        byte[] data = new byte[hint];
        try
        {
            in.readFully(data);
        }
        catch (Exception e)
        {
            data = null;
        }
        try
        {
            in.close();
        }
        catch (Exception e) { }
        return data;
    }

    /**
     * Draws a one-pixel ring of radius r around (cx, cy) in 14-bit fixed point, where 16384 is one
     * pixel. With fill set, it also paints the inside in fillColor.
     */
    public final void drawCircleOutline(int cx, int cy, int r, int color, int fillColor, boolean fill)
    {
        int s = 0;
        int left = 0;
        // Inner and outer edges at r minus and plus half a pixel. Example: r = 1 gives 8192 and
        // 24576, whose fixed-point squares are 4096 and 36864.
        int inner = (r << 14) - 8192;
        int outer = (r << 14) + 8192;
        int innerSq = (int)(((long)inner * (long)inner) >> 14);
        int outerSq = (int)(((long)outer * (long)outer) >> 14);
        // Walks one octant, from y = r down until y drops below the span start. The eight
        // fillRects mirror each span across both axes and the diagonal.
        for (int y = r; y >= left; y--)
        {
            int ys = (int)(((long)(y << 14) * (long)(y << 14)) >> 14);
            // left is the rounded square root of inner squared minus y squared, or 0 when the row
            // lies outside the inner circle. right is the same for the outer circle. Adding 8192
            // before shifting by 14 rounds to the nearest pixel.
            left = ys <= innerSq ? midlet.isqrt(innerSq - ys) + 8192 >> 14 : 0;
            int right = midlet.isqrt(outerSq - ys) + 8192 >> 14;
            // Keeps the span width non-negative.
            if (right < left)
                left = right;
            setColor(color);
            fillRect(cx + left, cy + y, right - left, 1);
            fillRect((cx - right) + 1, cy + y, right - left, 1);
            fillRect(cx + left, cy - y, right - left, 1);
            fillRect((cx - right) + 1, cy - y, right - left, 1);
            fillRect(cx + y, cy + left, 1, right - left);
            fillRect(cx + y, (cy - right) + 1, 1, right - left);
            fillRect(cx - y, cy + left, 1, right - left);
            fillRect(cx - y, (cy - right) + 1, 1, right - left);
            // The fill paints the horizontal run inside the ring at plus and minus y. It then
            // paints a central block 2y+1 wide and 2left-1 tall.
            if (fill)
            {
                setColor(fillColor);
                if (left > 0)
                {
                    fillRect((cx - left) + 1, cy + y, (left << 1) - 1, 1);
                    fillRect((cx - left) + 1, cy - y, (left << 1) - 1, 1);
                }
                fillRect(cx - y, (cy - left) + 1, (y << 1) + 1, (left << 1) - 1);
            }
        }
    }

    // '\\' forces a line break, '}' right-aligns the text that follows it on the line
    public final int drawWrappedText(boolean draw, String text, int x, int y, int width, int height, int scrollY, int lineSpacing, int paraIndent, int firstExtra, int anchor, int startIndex)
    {
        // Has two modes. With startIndex below 0 it lays out the whole text and returns its
        // height. With startIndex 0 or more it pages: it starts at that character and returns
        // where the next page begins, or -1 once the text is done. With draw false it only
        // measures. Example: "ab cd" fitting in width returns fontHeight in layout mode.
        wrapCount = 0;
        lineCount = 0;
        // Paging mode resumes at startIndex.
        int lastSpace = startIndex < 0 ? 0 : startIndex;
        int lineStart = startIndex < 0 ? 0 : startIndex;
        // scrollY shifts every row up by that many pixels.
        int curY = y - scrollY;
        boolean usedSoftBreak = false;
        boolean lineFresh = true;
        boolean alignRight = false;
        int length = 0;
        char chars[] = null;
        if (text != null)
        {
            chars = text.toCharArray();
            length = chars.length;
        }
        fontHeight = currentFontHeight();
        int lineHeight = fontHeight + lineSpacing;
        if (text != null && length != 0 && height > 0)
        {
            // Clips to a full-width band from y to y+height. Every return after this point
            // restores the full-screen clip.
            setClip(0, y, 176, height);
            for (int i = startIndex < 0 ? 0 : startIndex; i <= length; i++)
            {
                // The end of the text is treated as a trailing space, so the last line is flushed
                // by the same code.
                char c = i == length ? ' ' : chars[i];
                if (c == ' ' || c == '\\' || c == '}')
                {
                    // Width from the line start up to this separator. firstExtra is added on the
                    // first line of a paragraph, matching the indent used when drawing it.
                    int lineWidth = measureChars(chars, lineStart, i - lineStart);
                    if (lineFresh)
                        lineWidth += firstExtra;
                    boolean fits = lineWidth <= width;
                    // A space that still fits only records itself as the latest break candidate.
                    if (fits && i != length && c != '\\' && c != '}')
                    {
                        usedSoftBreak = true;
                        lastSpace = i;
                        continue;
                    }
                    int drawStart = lineStart;
                    boolean pendingBreak = false;
                    boolean alignNext = false;
                    int drawLength;
                    // On an overflow or a mid-text space, i is backed up so the next pass
                    // re-examines the same separator against the new line start.
                    if (i != length && c != '\\' && c != '}' || !fits)
                    {
                        i--;
                        // No space fits on this line, so drawEnd shrinks until the prefix fits.
                        // The break then goes just after the last non-alphanumeric character.
                        // Example: if only "abc-def" of "abc-defgh" fits, the row is "abc-".
                        if (!usedSoftBreak)
                        {
                            int drawEnd;
                            for (drawEnd = i; measureChars(chars, lineStart, drawEnd - lineStart) > width; drawEnd--);
                            for(int j = drawEnd - 1; j > lineStart; j--)
                                if ((chars[j] < '0' || chars[j] > '9') && (chars[j] < 'A' || chars[j] > 'Z') && (chars[j] < 'a' || chars[j] > 'z'))
                                {
                                    drawEnd = j + 1;
                                    break;
                                }

                            drawLength = drawEnd - lineStart;
                            lineStart = drawEnd;
                            wrapCount++;
                        } else
                        {
                            // Breaks at the last fitting space, which is not drawn.
                            drawLength = lastSpace - lineStart;
                            lineStart = lastSpace + 1;
                        }
                    } 
                    else
                    {
                        // Forced break or end of text: the row runs up to i. A '\\' marks a
                        // paragraph break and a '}' asks for right alignment.
                        drawLength = i - lineStart;
                        lineStart = i + 1;
                        if (c == '\\')
                            pendingBreak = true;
                        if (c == '}')
                            alignNext = true;
                    }
                    if (drawLength > 0)
                    {
                        // Right-aligned rows anchor at the right edge with TOP|RIGHT (24). Other
                        // rows start at x, shifted by firstExtra on a paragraph's first row.
                        if (draw)
                            if (alignRight)
                                drawChars(chars, drawStart, drawLength, x + width - 1, curY, 24);
                            else
                                drawChars(chars, drawStart, drawLength, x + (lineFresh ? firstExtra : 0), curY, anchor);
                        if (!alignRight)
                            measureChars(chars, drawStart, drawLength);
                        measureChars(chars, drawStart + drawLength - 1, 1);
                    }
                    lineCount++;
                    // For '}', the text up to the next '\\' or the end goes right-aligned on the
                    // same row if it fits with a 3-pixel gap. Otherwise i is restored and
                    // alignRight right-aligns the next row instead.
                    if (alignNext)
                    {
                        int saved = i;
                        for (; i < length && chars[i] != '\\'; i++);
                        if (measureChars(chars, lineStart, i - lineStart) + lineWidth + 3 < width)
                        {
                            if (draw)
                                drawChars(chars, lineStart, i - lineStart, x + width - 1, curY, 24);
                            alignNext = false;
                            if (i < length)
                                pendingBreak = true;
                            lineStart = i + 1;
                        } else
                        {
                            i = saved;
                        }
                    }
                    curY += lineHeight;
                    alignRight = alignNext;
                    lineFresh = false;
                    // Each further '\\' is skipped and adds paraIndent pixels, so n breaks in a
                    // row add (n-1) times paraIndent.
                    if (pendingBreak)
                    {
                        for (; i + 1 < length && chars[i + 1] == '\\'; i++)
                        {
                            lineStart++;
                            curY += paraIndent;
                        }

                        lineFresh = true;
                    }
                    // Paging stops at the end of text, at the bottom edge, or, when wrapping is
                    // set, before a row that would not fully fit. A row that ran past the bottom
                    // is returned so it is drawn again at the top of the next page.
                    if (startIndex >= 0 && (i == length || curY >= y + height || curY + fontHeight > y + height && wrapping))
                    {
                        resetClip();
                        wrapping = false;
                        if (curY > y + height)
                            return drawStart;

                        if (i == length)
                            return -1;
                        else
                            return lineStart;
                    }
                    // The next line starts fresh, with no break candidate yet.
                    usedSoftBreak = false;
                    lastSpace = i;
                }
            }

            resetClip();
            wrapping = false;
            // In layout mode this is the total height of the rows without the final lineSpacing.
            // One row with scrollY 0 gives fontHeight.
            return curY - y + scrollY - lineSpacing;
        }
        wrapping = false;
        // Null or empty text reports one line height in layout mode and -1 in paging mode.
        // Non-empty text with height 0 or less returns 0 or startIndex unchanged.
        if (text == null || length == 0)
        {
            if (startIndex < 0)
                return lineHeight;
            else
                return -1;
        }
        if (startIndex < 0)
            return 0;
        else
            return startIndex;
    }

    public final void drawTruncatedString(String text, int x, int y, int width, int anchor)
    {
        // Text that fits is drawn whole with the caller's anchor. Otherwise the longest prefix
        // that fits with "..." is drawn, followed by "...".
        if (measureString(text) <= width)
        {
            drawText(text, x, y, anchor);
            return;
        }
        int dotsWidth = measureString("...");
        int i;
        // Stops at the first prefix whose width reaches width minus the width of "...". The --i
        // below steps back to the longest prefix under that limit.
        for (i = 0; measureSubstring(text, 0, i) < width - dotsWidth; i++);
        // Nothing at all is drawn when not even one character fits.
        if (--i > 0)
        {
            int truncWidth = measureSubstring(text, 0, i);
            // TOP|HCENTER (17) is turned into a left edge, since both pieces are drawn with
            // TOP|LEFT (20).
            if (anchor == 17)
                x -= width >> 1;
            drawSubstring(text, 0, i, x, y, 20);
            drawText("...", x + truncWidth, y, 20);
        }
    }

    /**
     * Scales each 8-bit channel by num/den and clamps it at 255. Example: channels 120, 60 and 30
     * with num 3 and den 2 give 180, 90 and 45. With num 3 and den 1, 120 becomes 360 and is
     * clamped to 255.
     */
    public final int blendColor(int color, int num, int den)
    {
        int r = ((color >> 16 & 0xff) * num) / den;
        int g = ((color >> 8 & 0xff) * num) / den;
        int b = ((color & 0xff) * num) / den;
        if (r > 255)
            r = 255;
        if (g > 255)
            g = 255;
        if (b > 255)
            b = 255;
        return (r << 16) + (g << 8) + b;
    }

    /**
     * The symbol image is a strip of six equal frames side by side. A frame is shown by clipping a
     * frameWidth window and shifting the image left by frameWidth times the frame index. A
     * negative index hides that side. Example: a 60-pixel strip has 10-pixel frames, so rightX is
     * 158 and right frame 2 is drawn at 138.
     */
    public final void drawSymbolIcons(int index, int color, int leftFrame, int rightFrame, int yOffset)
    {
        if (symbolsEnabled)
        {
            if (menu.overlay == null)
                try
                {
                    menu.overlay = Image.createImage("/menu_sb_symbols.png");
                }
                catch (Exception e) { }
            setColor(color);
            int frameWidth = menu.overlay.getWidth() / 6;
            int rightX = 168 - frameWidth;
            // Puts the icons menuHeight above the 220-pixel bottom edge, plus three pixels of
            // padding and yOffset.
            int baselineY = 220 - menuHeight + 1 + 2 + yOffset;
            if (leftFrame >= 0)
            {
                midlet.setClip(8, baselineY, frameWidth, menuHeight);
                midlet.graphics.drawImage(menu.overlay, 8 - frameWidth * leftFrame, baselineY, 20);
                midlet.resetClip();
            }
            if (rightFrame >= 0)
            {
                midlet.setClip(rightX, baselineY, frameWidth, menuHeight);
                midlet.graphics.drawImage(menu.overlay, rightX - frameWidth * rightFrame, baselineY, 20);
                midlet.resetClip();
            }
        }
    }

    /**
     * Fills the whole screen, then centers the menu background on (88, 110). panelX and panelY
     * keep its top-left corner for later layouts. Example: a 160 by 200 image gives 8 and 10.
     */
    public final void drawBackground()
    {
        setColor(2186377);
        fillRect(0, 0, 176, 220);
        panelX = 88;
        panelY = 110;
        if (menu.background == null)
            try
            {
                menu.background = Image.createImage("/menu_bg.png");
            }
            catch (Exception e) { }
        panelX -= menu.background.getWidth() >> 1;
        panelY -= menu.background.getHeight() >> 1;
        midlet.graphics.drawImage(menu.background, panelX, panelY, 20);
    }

    /**
     * Shows one row of item.hint and pages through it over time. It holds each row for 1250 ms,
     * then scrolls it up by one font height over 500 ms and moves to the next row. After the last
     * row it waits 500 ms and restarts at row 0. Example: with h of 16, 250 ms into the scroll
     * gives scroll 8.
     */
    public final void drawItem(MenuItem item, int x, int y, int width, int anchor)
    {
        long now;
        long elapsed = (now = elapsedTime()) - item.timestamp;
        int h = currentFontHeight();
        int scroll = 0;
        if (item.timestamp == 0L)
        {
            // The first call only stamps the time, so the first row shows unscrolled.
            item.timestamp = now;
        } else
        {
            if (elapsed <= 1250L)
                scroll = 0;
            else if (elapsed > 1250L)
            {
                long waited = elapsed - 1250L;
                if (item.nextLineStart < 0)
                {
                    if (waited > 500L)
                    {
                        item.lineStart = 0;
                        item.timestamp = now;
                    }
                } else
                if (waited >= 500L)
                {
                    item.lineStart = item.nextLineStart;
                    item.timestamp = now;
                } else
                {
                    scroll = (int)((waited * (long)h) / 500L);
                }
            }
        }
        // Leaves 16 pixels for the side arrows drawn by drawItemBorder.
        if (item.leftTarget != 0 || item.rightTarget != 0)
            width -= 16;
        // The window is one font height tall. The returned index tells the next call where the
        // following row starts, and -1 marks the end.
        item.nextLineStart = drawWrappedText(true, item.hint, x, y, width, h, scroll, 0, 0, 0, anchor, item.lineStart);
    }

    /**
     * Draws small triangles left and right of the item when it has a left or right target. Both
     * use the same color in every case.
     */
    public final void drawItemBorder(MenuItem item, int startY)
    {
        if (item.leftTarget != 0 || item.rightTarget != 0)
        {
            int cx;
            int left;
            int right;
            // Without flag 0x2000 the arrows sit inside the menu panel. With it they span the
            // whole screen width, centered on half of startY minus 4.
            if ((item.flags & 0x2000) == 0)
            {
                cx = midlet.panelY + 23 + 10 + 1;
                left = midlet.panelX + 4;
                right = (midlet.panelX + 4 + 168) - 1;
            } else
            {
                cx = (startY - 4 >> 1) + 1;
                left = 3;
                right = 176 - 3;
            }
            int color = 13740842;
            // Column i is 2(4-i)-1 pixels tall, so 7, 5, 3 and 1. The left arrow's columns step
            // leftward as they shrink, so its tip points left; the right arrow mirrors this.
            for (int i = 0; i < 4; i++)
            {
                if (item.leftTarget != 0)
                    setColor(color);
                else
                    setColor(13740842);
                fillRect(left + (4 - i) - 1, cx - (3 - i), 1, (4 - i << 1) - 1);
                if (item.rightTarget != 0)
                    setColor(color);
                else
                    setColor(13740842);
                fillRect((right - 4) + i, cx - (3 - i), 1, (4 - i << 1) - 1);
            }

        }
    }

    /**
     * computeItemOffset always returns 0, so the outer branch always runs. It returns how far
     * below the top the item's body should start.
     */
    public final int drawItemHeader(MenuItem item, int flags)
    {
        int offY;
        if ((offY = computeItemOffset(item, (flags & 0x4000) != 0)) == 0)
        {
            if ((flags & 0x2000) == 0)
            {
                if ((flags & 0x4000) != 0)
                {
                    setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    setColor(16776960);
                    // Title centered (anchor 17) 88 pixels into the panel, in bold yellow, 164
                    // pixels wide.
                    drawItem(item, 4 + panelX + 84, 23 + panelY, 164, 17);
                    drawItemBorder(item, offY + (midlet.measureFontHeight(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)) + 2));
                }
                // Without flag 0x2000 the header always takes a fixed 25 pixels.
                offY = 25;
            } else
            if ((flags & 0x4000) != 0)
            {
                // With both flags set, a full-width black band one bold-font height tall holds the
                // title. Its bottom 2 pixels are overdrawn by a line in blendColor(0, 2, 3), which
                // is 0.
                setColor(0);
                fillRect(0, 0, 176, (offY + (midlet.measureFontHeight(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)) + 2)) - 2);
                setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                setColor(16776960);
                drawItem(item, 88, 0, 176 - 4, 17);
                drawItemBorder(item, offY + (midlet.measureFontHeight(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)) + 2));
                setColor(blendColor(0, 2, 3));
                fillRect(0, (offY + (midlet.measureFontHeight(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)) + 2)) - 2, 176, 2);
                offY += midlet.measureFontHeight(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)) + 2;
            } else
            {
                // With only 0x2000 set, it reserves the bold font height plus 2 without drawing
                // anything.
                offY += (midlet.measureFontHeight(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)) + 2);
            }
        }
        return offY;
    }

    /**
     * Draws a 4-row up triangle above the list when items are hidden above, and a down triangle
     * below it when items remain below. Example: count 10, first 0, visible 4 draws only the down
     * arrow.
     */
    public final void drawScrollArrows(int count, int first, int visible, int selected, int x, int y, int height, int unused1, int unused2, int color, int unused3, int unused4)
    {
        if (visible < count)
        {
            int top;
            // The arrows sit 3 pixels outside the list, clamped to rows 0 and 219.
            if ((top = y - 3) < 0)
                top = 0;
            x -= 2;
            int bottom;
            if ((bottom = y + height + 3) >= 220)
                bottom = 219;
            setColor(color);
            // Row i is 1+2i wide and centered on the original x. The up arrow widens downward from
            // top and the down arrow widens upward from bottom, so both tips point outward.
            for (int i = 0; i <= 3; i++)
            {
                if (first != 0)
                    fillRect((x + 2) - i, top + i, 1 + 2 * i, 1);
                if (first + visible < count)
                    fillRect((x + 2) - i, bottom - i, 1 + 2 * i, 1);
            }

        }
    }

    // fixed-point integer square root
    public final int isqrt(int val)
    {
        // Fixed-point square root with 14 fractional bits, as used by drawCircleOutline. It finds
        // result bits one at a time in two phases of 9 and 7 steps, then adds 64. Example:
        // isqrt(16384) returns 16448, which is 1.0 plus 64.
        int root = 0;
        int remainder = 0x400000;
        int shift = 0x40000000;
        int loops = 9;
        do
        {
            int divisor;
            if ((divisor = (root << loops) + shift) <= val)
            {
                val -= divisor;
                root += remainder;
            }
            remainder >>= 1;
            shift >>= 2;
        }
        while (--loops != 0);
        loops = 7;
        do
        {
            int divisor;
            if ((divisor = (root >> 7 - loops) + shift) <= val)
            {
                val -= divisor;
                root += remainder;
            }
            remainder >>= 1;
            shift >>= 2;
        }
        while (--loops != 0);
        root += 64;
        return root;
    }

    /**
     * Decodes one string by walking a node tree stored in rawData, using reader's bits to choose
     * branches, until it reaches a character of 0. maxLength only sets the buffer's starting
     * capacity.
     */
    public final String readString(BitReader reader, int maxLength)
    {
        char ch = '\0';
        StringBuffer buf = new StringBuffer(maxLength);
        bitReader.setData(rawData);
        // The first 10 bits give width, the size of every node's payload field.
        int width = bitReader.readBits(10);
        do
        {
            // Every character restarts at the root, just past the 10-bit header. Only reader
            // advances from one character to the next.
            bitReader.seekBit(10);
            // A node is a flag bit plus a width-bit field. Flag 0 means branch: a reader bit of 0
            // steps into the node that follows, while 1 skips the field's count of nodes of
            // 1+width bits each. Example: width 8 and count 3 skips 27 bits.
            while (bitReader.readBits(1) == 0) 
                if (reader.readBits(1) != 0)
                {
                    int skip;
                    skip = bitReader.readBits(width);
                    bitReader.skipBits(skip * (1 + width));
                } else
                {
                    bitReader.skipBits(width);
                }
            // Flag 1 means the field holds a character. A 0 character ends the string and is not
            // appended.
            if ((ch = (char)bitReader.readBits(width)) != 0)
                buf.append(ch);
        } while (ch != 0);
        return buf.toString();
    }

    /**
     * Uses the same decoding as readString but appends straight into buf, which the caller may
     * already have filled.
     */
    public final void readStringInto(StringBuffer buf, BitReader reader)
    {
        char ch = '\0';
        bitReader.setData(rawData);
        int width = bitReader.readBits(10);
        do
        {
            bitReader.seekBit(10);
            while (bitReader.readBits(1) == 0) 
                if (reader.readBits(1) != 0)
                {
                    int skip;
                    skip = bitReader.readBits(width);
                    bitReader.skipBits(skip * (1 + width));
                } else
                {
                    bitReader.skipBits(width);
                }
            if ((ch = (char)bitReader.readBits(width)) != 0)
                buf.append(ch);
        } while (ch != 0);
    }

    public final String getLocalizedProperty(String key, boolean localized)
    {
        String value = null;
        if (localized)
        {
            String code = null;
            // Both "eng" and "gbr" map to "en". Any locale not listed maps to "gn", the same
            // suffix used as the fallback.
            if (midlet.localizer.locale.equals("eng"))
                code = "en";
            else
            if (midlet.localizer.locale.equals("gbr"))
                code = "en";
            else
            if (midlet.localizer.locale.equals("spa"))
                code = "es";
            else
            if (midlet.localizer.locale.equals("por"))
                code = "pt";
            else
            if (midlet.localizer.locale.equals("fra"))
                code = "fr";
            else
            if (midlet.localizer.locale.equals("ita"))
                code = "it";
            else
            if (midlet.localizer.locale.equals("ger"))
                code = "de";
            else
                code = "gn";
            value = getAppProperty((new StringBuffer()).append(key).append("-").append(code).toString());
            if (value == null)
                value = getAppProperty((new StringBuffer()).append(key).append("-").append("gn").toString());
            if (value != null)
            {
                int len = value.length();
                StringBuffer out = new StringBuffer();
                for (int i = 0; i < len;)
                {
                    char c;
                    if ((c = value.charAt(i)) != '\\' || i + 6 > len || value.charAt(i + 1) != 'u')
                    {
                        out.append(c);
                        i++;
                    } else
                    {
                        out.append((char)Integer.parseInt(value.substring(i + 2, i + 6), 16));
                        i += 6;
                    }
                }

                value = out.toString();
            }
        } else
        {
            value = getAppProperty(key);
        }
        return value;
    }

    public final int getOperatorMode()
    {
        // A missing attribute or a non-number yields 0, because parseInt throws and the catch
        // keeps the default.
        String str = getAppProperty("Operator-Mode");
        int val = 0;
        try
        {
            val = Integer.parseInt(str);
        }
        catch (Exception e) { }
        return val;
    }

    /**
     * Starts the repaint-pacing thread once. While an earlier thread is still referenced, the call
     * does nothing.
     */
    public final void startAnimThread()
    {
        if (animThread == null)
        {
            nextRepaintTime = midlet.elapsedTime() + Long.MAX_VALUE;
            animThread = new Thread(new Runnable() {

                private final gs60dex midlet;

                public final void run()
                {
                    while (!midlet.stopping)
                    {
                        long now = gs60dex.getMidlet(midlet).elapsedTime();
                        long waited;
                        // Requests a repaint only when the deadline has passed, the game is not
                        // paused and the canvas exists. It records the frame start and cancels the
                        // deadline, so one schedule yields one repaint.
                        if ((waited = midlet.nextRepaintTime - now) < 1L && !gs60dex.isPaused(midlet) && midlet.canvas != null)
                        {
                            gs60dex.setLastTime(midlet, gs60dex.getMidlet(midlet).elapsedTime());
                            midlet.nextRepaintTime = now + Long.MAX_VALUE;
                            
							midlet.canvas.repaint();
                        } else
                        {
                            // Sleeps until the deadline, but at most 120 ms, so stop flags and new
                            // deadlines are noticed. When a repaint is due but blocked by a pause
                            // or a missing canvas, it waits the full 120 ms.
                            if (waited > 120L){
                                waited = 120L;}
                            if (waited < 1L)
                                waited = 120L;
                            try
                            {
                                Thread.sleep(waited);
                            }
                            catch (Exception e) { }
                        }
                    }
                }

            
            {
                midlet = gs60dex.this;
            }
            });
            // Priority 4, below Thread.NORM_PRIORITY (5).
            animThread.setPriority(4);
            animThread.start();
        }
    }

    /**
     * Raises the stop flag, then blocks until the loop sees it, which is after at most one 120 ms
     * sleep.
     */
    public final void stopAnimThread()
    {
        if (animThread != null)
        {
            stopping = true;
            try
            {
                animThread.join();
            }
            catch (Exception e) { }
            animThread = null;
        }
    }

    /**
     * Once exit is requested, the first call calls notifyDestroyed and every call returns true.
     * exitNotified keeps notifyDestroyed to a single call.
     */
    public final boolean checkExit()
    {
        if (midlet.exitRequested)
        {
            if (!exitNotified)
            {
                exitNotified = true;
                notifyDestroyed();
            }
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Milliseconds since startTime. This is wall-clock time minus the idle gaps that
     * checkInputTimeout has removed.
     */
    public final long elapsedTime()
    {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * After more than 2500 ms with no key or paint, the gap is added to startTime so elapsed time
     * skips it. A pause followed by a resume then gives the screen onTick(0) and onEnter(0) and
     * forces a repaint. Example: an idle gap of 4000 makes elapsedTime read 4000 less than before.
     */
    private void checkInputTimeout()
    {
        long idle;
        if (lastInputTime != 0L && (idle = System.currentTimeMillis() - lastInputTime) > 2500L)
        {
            startTime += idle;
            pauseGame();
            resumeGame();
        }
    }

    /**
     * Starts a low-priority thread (3) that checks pendingLoad every 50 ms and loads the menu
     * resources it names.
     */
    public final void startUiThread()
    {
        if (uiThread == null)
        {
            uiThread = new Thread(new Runnable() {

                private final gs60dex midlet;

                public final void run()
                {
                    while (!midlet.uiStopping)
                    {
                        if (midlet.pendingLoad != 0)
                        {
                            gs60dex.getMidlet(midlet).menu.loadResources(midlet.pendingLoad);
                            // Cleared only after loadResources returns, so the thread loads each
                            // request once.
                            midlet.pendingLoad = 0;
                        }
                        try
                        {
                            Thread.sleep(50L);
                        }
                        catch (Exception e) { }
                    }

                }


            
            {
                midlet = gs60dex.this;
            }
            });
            uiThread.setPriority(3);
            uiThread.start();
        }
    }

    /**
     * Raises the stop flag and waits for the loop to end, which is after at most one 50 ms sleep
     * or the load in progress.
     */
    public final void stopUiThread()
    {
        if (uiThread != null)
        {
            uiStopping = true;
            try
            {
                uiThread.join();
            }
            catch (Exception e) { }
            uiThread = null;
        }
    }

    public final void setColor(int rgb)
    {
        // Uses graphics without a null check, so it must be called during paint, like the other
        // drawing and measuring wrappers below.
        graphics.setColor(rgb);
    }

    /**
     * Does nothing outside paint, when graphics is null.
     */
    public final void setClip(int x, int y, int width, int height)
    {
        if (graphics != null)
            graphics.setClip(x, y, width, height);
    }

    public final void resetClip()
    {
        // Restores the full 176 by 220 screen clip.
        if (graphics != null)
            graphics.setClip(0, 0, 176, 220);
    }

    public final void drawRect(int x, int y, int width, int height)
    {
        // MIDP drawRect covers width+1 by height+1 pixels, so subtracting 1 makes the arguments
        // the outer size. Example: drawRect(0, 0, 10, 10) outlines exactly 10 by 10 pixels.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public final void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    public final void setFont(Font font)
    {
        graphics.setFont(font);
    }

    public final int currentFontHeight()
    {
        // The height of whatever font is set on graphics at the time of the call.
        return graphics.getFont().getHeight();
    }

    public final int measureFontHeight(Font font)
    {
        return font.getHeight();
    }

    public final int measureChars(char chars[], int offset, int length)
    {
        // Width of the characters in the current graphics font. drawWrappedText relies on this for
        // every fit test.
        return graphics.getFont().charsWidth(chars, offset, length);
    }

    public final int measureString(String text)
    {
        return graphics.getFont().stringWidth(text);
    }

    public final int measureSubstring(String text, int offset, int length)
    {
        return graphics.getFont().substringWidth(text, offset, length);
    }

    public final void drawChars(char[] chars, int offset, int length, int x, int y, int position)
    {
        graphics.drawChars(chars, offset, length, x, y + 0, position);
    }

    public final void drawSubstring(String str, int offset, int len, int x, int y, int anchor)
    {
        graphics.drawSubstring(str, offset, len, x, y + 0, anchor);
    }

    public final void drawText(String text, int x, int y, int anchor)
    {
        graphics.drawString(text, x, y + 0, anchor);
    }

    public final int readUnsignedByte(DataInputStream in)
    {
        // A null stream or a read failure both give 0, the same as a real zero byte. The three
        // readers below behave the same way with their own types.
        int result = 0;
        if (in != null)
            try
            {
                result = in.readUnsignedByte();
            }
            catch (Exception e) { }
        return result;
    }

    public final int readUnsignedShort(DataInputStream in)
    {
        int result = 0;
        if (in != null)
            try
            {
                result = in.readUnsignedShort();
            }
            catch (Exception e) { }
        return result;
    }

    public final int readInt(DataInputStream in)
    {
        int result = 0;
        if (in != null)
            try
            {
                result = in.readInt();
            }
            catch (Exception e) { }
        return result;
    }

    public final boolean readBoolean(DataInputStream in)
    {
        boolean result = false;
        if (in != null)
            try
            {
                result = in.readBoolean();
            }
            catch (Exception e) { }
        return result;
    }

    /**
     * Applies any screen already queued before queuing this one, so two requests made in a row
     * each get their enter call. Example: setScreen(a) then setScreen(b) switches to a here, and b
     * waits for the next applyPendingScreen.
     */
    public final void setScreen(Screen screen)
    {
        applyPendingScreen(false);
        nextScreen = screen;
    }

    public final void scheduleRepaintNow()
    {
        scheduleRepaint(0L, true);
    }

    /**
     * Raising the flag first makes scheduleRepaint use its 10 ms exit delay. The next paint's
     * checkExit then ends the application.
     */
    public final void requestExit()
    {
        exitRequested = true;
        scheduleRepaintNow();
    }

    private void createPlayScreen()
    {
        // Runs on the first startApp, after midlet is set, so the play screen receives a non-null
        // midlet.
        playScreen = new PlayScreen(midlet);
    }

    private void releasePlayScreen()
    {
        // Drops the play screen, then every game image through unloadImages.
        if (playScreen != null)
            playScreen = null;
        unloadImages();
    }

    /**
     * Loads each image in its own try, so a missing file leaves only that field null. It then sets
     * the play layout and fills targetTimes.
     */
    public final void loadImages()
    {
        try
        {
            backgroundImage = Image.createImage("/g_bg.png");
        }
        catch (Exception e) { }
        try
        {
            pillar2Image = Image.createImage("/g_pil2.png");
        }
        catch (Exception e) { }
        try
        {
            dexterImage = Image.createImage("/c_dexter.png");
        }
        catch (Exception e) { }
        try
        {
            deeImage = Image.createImage("/c_dee.png");
        }
        catch (Exception e) { }
        try
        {
            explosionImage = Image.createImage("/Explosion_Anim.png");
        }
        catch (Exception e) { }
        try
        {
            pillar1Image = Image.createImage("/g_pil1.png");
        }
        catch (Exception e) { }
        try
        {
            headImage = Image.createImage("/m_head.png");
        }
        catch (Exception e) { }
        try
        {
            versusImage = Image.createImage("/g_v_all.png");
        }
        catch (Exception e) { }
        try
        {
            timeIcons = Image.createImage("/g_time1.png");
        }
        catch (Exception e) { }
        try
        {
            level2Image = Image.createImage("/g_lev2.png");
        }
        catch (Exception e) { }
        try
        {
            baseImage = Image.createImage("/g_base.png");
        }
        catch (Exception e) { }
        try
        {
            readyNumbers = Image.createImage("/ready_number.png");
        }
        catch(Exception e){
          
        }
        try
        {
            level1Image = Image.createImage("/g_lev1.png");
        }
        catch (Exception e) { }
        try
        {
            speed1Image = Image.createImage("/g_speed1.png");
        }
        catch (Exception e) { }
        try
        {
            speed2Image = Image.createImage("/g_speed2.png");
        }
        catch (Exception e) { }
        try
        {
            fontNumbers = Image.createImage("/g_font_num.png");
        }
        catch (Exception e) { }
        // Most positions are relative to offsetX and offsetY, or to each other. Example: jarX 36
        // and jarY 21 give a countdown at (79, 94), and a time panel at (121, 194) puts the clock
        // at (150, 205).
        offsetX = 0;
        offsetY = 0;
        jarX = 36 + offsetX;
        jarY = 21 + offsetY;
        nextFirstX = 1 + offsetX;
        nextFirstY = 29 + offsetY;
        nextSecondX = 11 + offsetX;
        nextSecondY = 19 + offsetY;
        speedBarX = 6 + offsetX;
        speedBarY = 125 + offsetY;
        speedIconX = 3 + offsetX;
        speedIconY = 160 + offsetY;
        deeX = speedIconX - 2;
        deeY = speedIconY - 28;
        softKeyY = 209;
        scoreX = 105 + offsetX;
        scoreY = 204 + offsetY;
        timePanelX = 121;
        softKeyX = 0;
        timePanelY = 194;
        clockX = timePanelX + 28 + 1;
        clockY = timePanelY + 9 + 2;
        countdownX = jarX + 43;
        countdownY = jarY + 73;
        headX = jarX + 30;
        headY = jarY;
        try
        {
            scoreFont = Image.createImage("/score_font.png");
        }
        catch (Exception e) { }
        try
        {
            clockFont = Image.createImage("/clock_font.png");
        }
        catch (Exception e) { }
        // Fills all 21 slots allocated in the constructor, in ascending order.
        targetTimes[0] = 40000;
        targetTimes[1] = 60000;
        targetTimes[2] = 75000;
        targetTimes[3] = 90000;
        targetTimes[4] = 105000;
        targetTimes[5] = 120000;
        targetTimes[6] = 140000;
        targetTimes[7] = 160000;
        targetTimes[8] = 190000;
        targetTimes[9] = 205000;
        targetTimes[10] = 225000;
        targetTimes[11] = 245000;
        targetTimes[12] = 275000;
        targetTimes[13] = 300000;
        targetTimes[14] = 325000;
        targetTimes[15] = 350000;
        targetTimes[16] = 380000;
        targetTimes[17] = 405000;
        targetTimes[18] = 435000;
        targetTimes[19] = 465000;
        targetTimes[20] = 500000;
    }

    /**
     * Drops the references to every image field, including the three spare images that loadImages
     * never sets.
     */
    public final void unloadImages()
    {
        pillar1Image = null;
        pillar2Image = null;
        versusImage = null;
        explosionImage = null;
        clockFont = null;
        fontNumbers = null;
        timeIcons = null;
        scoreFont = null;
        readyNumbers = null;
        backgroundImage = null;
        level1Image = null;
        level2Image = null;
        deeImage = null;
        speed1Image = null;
        speed2Image = null;
        headImage = null;
        midlet.spareImage1 = null;
        midlet.spareImage2 = null;
        midlet.spareImage3 = null;
        dexterImage = null;
        baseImage = null;
    }

    private int computeItemOffset(MenuItem item, boolean highlighted)
    {
        // Returns 0 for every item and either highlight state.
        return 0;
    }

    /**
     * The static helpers here let the anonymous Canvas and Runnable classes reach private members
     * of the midlet.
     */
    public static final gs60dex getMidlet(gs60dex gamemidlet)
    {
        return gamemidlet.midlet;
    }

    public static final void updateIdle(gs60dex gamemidlet)
    {
        gamemidlet.checkInputTimeout();
    }

    public static final boolean isPaused(gs60dex gamemidlet)
    {
        return gamemidlet.paused;
    }

    /**
     * Sets frameStartTime and returns the value that was assigned.
     */
    public static final long setLastTime(gs60dex gamemidlet, long l)
    {
        return gamemidlet.frameStartTime = l;
    }

}
