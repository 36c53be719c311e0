public final class MenuItem {

	public int flags;
	public String hint;
	public String title;
	
	public int command;
	public int align;
	public int width;
	public long timestamp;
	public int scrollX;
	public int scrollY;
	public boolean enabled;
	public int colorNormal;
	public int colorSelected;
	public int marginX;
	public int marginY;
	public int lineIndex;
	
	public MenuItem(String title, String hint, int command, int align,
			int width, int flags) {
		
		this.flags = flags;
		this.hint = null;
		this.title = null;
		setText(title, hint);
		this.command = command;
		this.align = align;
		this.width = width;
		this.scrollX = 0;
		this.scrollY = 0;
		this.enabled = true;
		this.colorNormal = 0x00ffff00;
		this.colorSelected = 0x00969632;
		this.marginX = 0;
		this.marginY = 0;
	}
	
	public final void setText(String title, String hint) {

		timestamp = 0;
		if (hint == null) {
			hint = title;
		}

		this.title = title;
		this.hint = hint;

		lineIndex = -1;
	}

}
