/**
 * Holds one menu or header entry: its title and hint text, the screen command it leads to, an item
 * id, width, flags, two colours and left/right navigation targets. setText stores both strings,
 * using the title as the hint when no hint is given, and resets timestamp to 0 and textWidth to
 * -1.
 */
public final class MenuItem {

	public int flags;
	public String hint;
	public String title;
	
	public int command;
	public int itemId;
	public int width;
	public long timestamp;
	public int lineStart;
	public int nextLineStart;
	public boolean enabled;
	public int colorSelected;
	public int colorNormal;
	public int leftTarget;
	public int rightTarget;
	public int textWidth;
	
	public MenuItem(String title, String hint, int command, int itemId,
			int width, int flags) {
		
		this.flags = flags;
		this.hint = null;
		this.title = null;
		setText(title, hint);
		this.command = command;
		this.itemId = itemId;
		this.width = width;
		this.lineStart = 0;
		this.nextLineStart = 0;
		this.enabled = true;
		this.colorSelected = 0x00ffff00;
		this.colorNormal = 0x00969632;
		this.leftTarget = 0;
		this.rightTarget = 0;
	}
	
	public final void setText(String title, String hint) {

		timestamp = 0;
		if (hint == null) {
			hint = title;
		}

		this.title = title;
		this.hint = hint;

		textWidth = -1;
	}

}
