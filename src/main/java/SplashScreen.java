/*
 * Shows a full-screen image or a navigator-drawn splash, starts loading the next screen, and
 * leaves on timeout or key press. onEnter(1) loads a .png and places it, and onTick later releases
 * it. render paints the frame, sets game.pendingLoad, and navigates to timeoutTarget once totalMs
 * has passed, the load was started and pendingLoad is 0. Key presses after autoNavMs can jump to
 * okTarget, timeoutTarget or defaultTarget.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Screen
{
    private ScreenManager navigator;
    private long autoNavMs;
    private long totalMs;
    private int okTarget;
    private int timeoutTarget;
    private int defaultTarget;
    private String imagePath;
    private Image image;
    private boolean keepImage;
    private long startTime;
    private long elapsed;
    private int frameCount;
    private int background;
    private boolean triggered;
    private boolean keyPressed;
    private boolean ready;
    private int flags;
    private int imageX;
    private int imageY;

    public final void onEnter(int phase)
    {
        // Flag 0x10000 means drawSplash paints the whole screen, so no image is loaded.
        if (phase == 1 && (flags & 0x10000) == 0)
        {
            int imgW = 0;
            int imgH = 0;
            if (imagePath.endsWith(".png"))
            {
                try
                {
                    image = Image.createImage(imagePath);
                } catch (Exception e) {}
                imgW = image.getWidth();
                imgH = image.getHeight();
                // keepImage false is what lets render draw the image; for paths without .png it
                // stays true and nothing is drawn.
                keepImage = false;
            }

            imageX = (176 - imgW) >> 1;
            // With 0x100, an image taller than the screen is top-aligned instead of being centred
            // at a negative y.
            if ((flags & 0x100) != 0 && 220 < imgH)
            {
                imageY = 0;
            }
            else
            {
                imageY = (220 - imgH) >> 1;
            }
        }
    }

    public final void onTick(int phase)
    {
        // Drops the loaded image on any non-zero phase.
        if (phase != 0 && !keepImage) image = null;
    }

    public final void onKeyPressed(int key)
    {
        keyPressed = true;
        // Keys act only after autoNavMs, once the load has been requested and pendingLoad is 0
        // again.
        boolean canNav = game.elapsedTime() - startTime > autoNavMs
                && triggered && game.pendingLoad == 0;

        if (key == 2)
        {
            // An okTarget of -1 (exit) is allowed at any time.
            if (canNav || okTarget == -1)
            {
                navigator.busy = true;
                navigator.navigate(okTarget);
            }
        }
        else if (key == 1)
        {
            if (canNav) navigator.navigate(timeoutTarget);
        }
        else if (canNav)
        {
            navigator.navigate(defaultTarget);
        }
    }

    public final void render()
    {
        // A key press after autoNavMs moves startTime back by totalMs, so elapsed exceeds totalMs
        // and the timeout branch below fires; e.g. totalMs 3000 and a key at 1200 ms give elapsed
        // 4200. elapsed here is the previous frame's value.
        if (keyPressed && elapsed >= autoNavMs)
        {
            startTime -= totalMs;
            keyPressed = false;
        }

        boolean newEffect;
        if ((flags & 0x200) != 0)
        {
            newEffect = elapsed > totalMs;
        }
        else
        {
            // Without 0x200 the load is requested on the second render, after one frame has been
            // shown.
            newEffect = frameCount++ == 1;
            ready = true;
        }

        if (newEffect && !triggered && ready)
        {
            game.pendingLoad = navigator.nextScreen;
            triggered = true;
        }

        if ((flags & 0x10000) != 0)
        {
            navigator.drawSplash(navigator.nextScreen);
        }
        else
        {
            game.setColor(background);
            game.fillRect(0, 0, 176, 220);

            if (!keepImage)
            {
                game.graphics.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (startTime == 0) startTime = game.elapsedTime();
        elapsed = game.elapsedTime() - startTime;
        if (elapsed > totalMs && triggered && game.pendingLoad == 0)
            navigator.navigate(timeoutTarget);
        else
            game.scheduleRepaint(200L, true);
    }

    public SplashScreen(gs60dex midlet, ScreenManager navigator, int background,
                        long autoNavMs, long totalMs, int okTarget, int timeoutTarget,
                        int defaultTarget, String imagePath, int flags)
    {
        super(midlet);
        this.navigator = navigator;
        this.background = background;
        this.autoNavMs = autoNavMs;
        this.totalMs = totalMs;
        this.okTarget = okTarget;
        this.timeoutTarget = timeoutTarget;
        this.defaultTarget = defaultTarget;
        this.imagePath = imagePath;
        this.keepImage = true;
        this.flags = flags;
        this.startTime = 0;
        this.elapsed = 0;
        this.frameCount = 0;
        this.triggered = false;
        this.keyPressed = false;
        this.ready = false;
    }
}
