/*
 * Shows a centred, bevelled box with one yellow title line while the next screen loads, then moves
 * on. The second render sets game.pendingLoad to the navigator's nextScreen. Once timeout ms have
 * passed since the first render, at least two frames have been drawn and pendingLoad is 0, it
 * navigates to the stored nextScreen; until then it asks for another repaint in 200 ms.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends Screen
{
    private ScreenManager navigator;
    private long timeout;
    private int nextScreen;
    private long startTime;
    private int frames;
    private String title;

    public MessageScreen(gs60dex midlet, ScreenManager navigator, String title, long timeout, int nextScreen, int param)
    {
        super(midlet);
        this.navigator = navigator;
        this.timeout = timeout;
        this.nextScreen = nextScreen;
        this.startTime = 0;
        this.frames = 0;
        this.title = title;
    }

    public final void render()
    {
        if (frames++ == 1) game.pendingLoad = navigator.nextScreen;

        game.screenState = 4;
        game.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

        int width = 160;
        // A 160 px box centred on a 176x220 screen: x is 8, and y centres a box one font height
        // plus 6 tall.
        int x = (176 - width) >> 1;
        int h = game.currentFontHeight() + 6;
        int y = (220 - h) >> 1;

        game.setColor(0);
        // Two-pixel black shadow to the right and below; 9 + i equals x + 1 + i for x = 8.
        for (int i = 0; i < 2; i++) { game.fillRect(x + width + i, y + 1 + i, 1, h); game.fillRect(9 + i, y + h + i, width, 1); }
        game.setColor(0x215C89);
        game.fillRect(x, y, width, h);
        game.setColor(0x35709D);
        // Lighter top and left edges, then darker bottom and right edges, give the raised look.
        for (int i = 0; i < 2; i++) { game.drawRect(x + i, y + i, width - (i << 1), 1); game.drawRect(x + i, y + i, 1, h - (i << 1)); }
        game.setColor(0x114C78);
        for (int i = 0; i < 2; i++) { game.drawRect(x + 1 + i, y + (h - 1) - i, (width - 1) - (i << 1), 1); game.drawRect(x + (width - 1) - i, y + 1 + i, 1, (h - 1) - (i << 1)); }
        game.setColor(0xFFFF00);
        game.drawText(title, 88, y + 3, Graphics.HCENTER | Graphics.TOP);

        if (startTime == 0) startTime = game.elapsedTime();
        long elapsed = game.elapsedTime() - startTime;
        if (elapsed > timeout && frames >= 2 && game.pendingLoad == 0)
        {
            navigator.navigate(nextScreen);
        }
        else
        {
            game.scheduleRepaint(200L, true);
        }
    }
}
