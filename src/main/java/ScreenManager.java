/*
 * Base for the object that builds screens by id and hands them to the midlet, plus drawing hooks
 * that list and splash screens call. navigate records the id in nextScreen in every case. -1
 * requests exit, 0 keeps the current screen, and other ids replace it when createScreen returns
 * non-null. busy is cleared at the end of each navigate.
 */
import javax.microedition.lcdui.Image;

public abstract class ScreenManager
{
	public gs60dex midlet;
	public int nextScreen;

    public boolean busy;

    public Image background;
    public Image overlay;

    public ScreenManager(gs60dex m)
	{
        midlet = m;
        busy = false;
    }

	public abstract Screen createScreen(int screenId);
	public abstract void drawFrame(int screenId, int selected, int count, int firstVisible, int itemId, int width, boolean active);
	public abstract void drawItem(MenuItem item, int screenId, int selected, int count, int firstVisible, int itemId, int width, int direction);
    public abstract void loadResources(int screenId);
    public abstract void drawSplash(int screenId);

    public int measureWidth(int screenId, boolean text, int x, int y, int index, int maxWidth, int width)
	{
        return 0;
    }

	public final void navigate(int screenId)
	{
		nextScreen = screenId;

		if (screenId == -1)
		{
			busy = false;
			midlet.requestExit();
		}
		else if (screenId != 0)
		{
			Screen s = createScreen(screenId);
			if (s != null) midlet.setScreen(s);
		}

        if (busy) busy = false;
	}
}
