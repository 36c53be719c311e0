/*
 * Shows a block of text one page at a time under a header, with soft-key commands. Key presses
 * only set scroll flags or navigate the owning ScreenManager, and render applies the flags, so a
 * scroll takes effect on the next repaint. The first render measures the pages by calling drawRow
 * without drawing, which fills rowPositions with each page's start offset until a negative one
 * marks the end. Later renders draw only the page at selectedRow. On its second frame the screen
 * asks the owner to load resources for the next screen.
 */
import javax.microedition.lcdui.Font;

public final class ListScreen extends Screen {

	private MenuItem menuItem;
	private String text;
	private ScreenManager owner;
	private boolean scrollUp;
	private boolean scrollDown;
	private int flags;
	private int rowCount;
	/**
	 * Start offset of each page in text: drawRow(i) writes entry i+1, and a negative entry ends
	 * the text, so at most 63 pages fit.
	 */
	private int[] rowPositions = new int[64];
	/**
	 * Stays -1 until the first render has measured the pages.
	 */
	private int selectedRow;
	private int softKeyLeft;
	private int softKeyRight;
	private int leftCmd;
	private int rightCmd;
	private int frameCount;

	public ListScreen(gs60dex midlet, ScreenManager owner, String title,
			String text, int softKeyLeft, int leftCmd, int softKeyRight,
			int rightCmd, int flags) {
		super(midlet);
		this.flags = flags;
		this.owner = owner;
		// The title is passed as the hint with a null title, and flag 0x1000 is added to this
		// screen's flags.
		menuItem = new MenuItem(null, title, 0, 0, 0, this.flags
				| 0x1000);
		this.text = text;
		this.softKeyLeft = softKeyLeft;
		this.softKeyRight = softKeyRight;

		rowPositions[0] = 0;
		this.selectedRow = -1;
		scrollUp = false;
		scrollDown = false;
		this.rightCmd = rightCmd;
		this.leftCmd = leftCmd;
		frameCount = 0;
	}

	public final void onEnter(int trigger) {
	}

	public final void onKeyPressed(int code) {
		if (code == 56) {
			code = 11;
		}
		if (code == 50) {
			code = 10;
		}
		if (code == 53) {
			code = 1;
		}
		if (code == 52) {
			code = 12;
		}
		if (code == 54) {
			code = 13;
		}

		// Keys 4 and 3 become confirm (1) and back (2), and are ignored when their command is -1.
		if (code == 4) {
			if (rightCmd == -1) {
				return;
			}
			code = 1;
		}
		if (code == 3) {
			if (leftCmd == -1) {
				return;
			}
			code = 2;
		}
		// while more rows follow, confirming scrolls down instead
		if ((code == 1) && (rowPositions[selectedRow + 1] >= 0)) {
			code = 11;
		}

		if (code == 2) {
			if (softKeyLeft != 0) {
				owner.busy = true;
				owner.navigate(softKeyLeft);
			}
		} else if (code == 1) {
			if (softKeyRight != 0) {
				owner.navigate(softKeyRight);
			}
		} else if ((code == 12)
				&& (menuItem.leftTarget != 0)) {
			owner.navigate(menuItem.leftTarget);
		} else if ((code == 13)
				&& (menuItem.rightTarget != 0)) {
			owner.navigate(menuItem.rightTarget);
		} else if (code == 10) {
			scrollUp = true;
			game.scheduleRepaintNow();
		} else if (code == 11) {
			scrollDown = true;
			game.scheduleRepaintNow();
		}
	}

	private void drawRow(int row, boolean render, boolean nowrap, int topPadding) {
		int viewportX;
		int viewportY;
		int width;
		int height;
		if ((flags & 0x2000) != 0) {
			viewportX = 3;
			viewportY = topPadding + 0 + 2;
			width = 170;
			height = 220 - topPadding - game.menuHeight - 2;
		} else {
			viewportX = 7 + game.panelX;
			viewportY = 43 + game.panelY;
			width = 162;
			height = 136;
		}
		game.wrapping = true;
		// 20 is Graphics TOP|LEFT. With flag 0x8000 it becomes TOP|HCENTER (17) and x moves to the
		// middle of the width, e.g. 3+85=88 in the full-screen layout.
		int alignment = 20;
		if ((flags & 0x8000) != 0) {
			alignment = 17;
			viewportX += (width >> 1);
		}
		// With render false this only measures; the returned offset is where the next page starts.
		rowPositions[row + 1] = game.drawWrappedText(render, text, viewportX,
				viewportY, width, height, 0, 0, 4, 0,
				alignment, rowPositions[row]);

	}

	public final void render() {
		// Runs once, on the second call, after the first frame has been shown.
		if (frameCount++ == 1) {
			owner.loadResources(owner.nextScreen);
		}
		int topPadding = game.drawItemHeader(menuItem, menuItem.flags);

		if ((flags & 0x2000) != 0) {
			game.setColor(0x00215c89);
			game.fillRect(0, 0, 176, 220);
		} else {
			game.drawBackground();
		}

		game
				.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
						Font.SIZE_MEDIUM));
		if (selectedRow < 0) {
			rowCount = 0;
			do {
				// count the pages, drawing nothing
				drawRow(rowCount++, false, true, topPadding);
			} while (rowPositions[rowCount] >= 0);
			selectedRow = 0;
		} else {
			if (scrollUp) {
				if (selectedRow > 0) {
					selectedRow--;
				}
				scrollUp = false;
			}

			if (scrollDown) {
				// Moving past the last page is ignored.
				if (rowPositions[selectedRow + 1] >= 0) {
					selectedRow++;
				}
				scrollDown = false;
			}
		}

		game.setColor(0x00ffff00);
		drawRow(selectedRow, true, rowCount > 1, topPadding);

		game.drawSymbolIcons(0x00775f1e, 0, leftCmd, rightCmd, 0);
		game.drawItemHeader(menuItem, menuItem.flags | 0x4000);

		final int panelY;
		final int panelX;
		final int panelHeight;

		if ((flags & 0x2000) != 0) {
			panelX = 88;
			panelY = topPadding + 1;
			panelHeight = 220 - game.menuHeight - topPadding - 2;
		} else {
			panelX = 88 + game.panelX;
			panelY = 42 + game.panelY;
			panelHeight = 138;
		}
		game.drawScrollArrows(rowCount, selectedRow, 1, selectedRow, panelX,
				panelY + 0, panelHeight - 0, 0, 0xf05858,
				0xd1ab2a, 0xd1ab2a, 0);

		game.scheduleRepaint(100L, true);

	}

}
