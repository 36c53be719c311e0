/*
 * Builds the game's menu screens from numeric screen ids and carries out the actions behind them.
 * For each id, createScreen either returns a new ListScreen, ListScreen2, SplashScreen or
 * MessageScreen, or does some work, calls navigate and returns null. Several cases fall through
 * into the next one to share code. The fields mode, returnScreen, errorCode, stage and level keep
 * state between calls, such as where a key leads later and which row to preselect when a menu is
 * rebuilt. drawItem, drawFrame and loadResources are callbacks that change option values, switch
 * language or load data for a screen.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen extends ScreenManager {

	/**
	 * Screen id that later steps return to: case 70 navigates to it, and case 17 uses it as its
	 * back target.
	 */
	public int mode;
	/**
	 * Both buffers are emptied at the start of every createScreen call, so their text is only
	 * valid until the next screen is built.
	 */
	public StringBuffer textBuffer = new StringBuffer(1023);
	public StringBuffer labelBuffer = new StringBuffer(255);
	public int level;
	public int stage;
	public int score;
	/**
	 * Screen id that the right soft key of the error screen 76 leads to.
	 */
	public int errorCode;
	/**
	 * Target of case 62, of the 30/71 branch and of a selection in the option menu 29, which sets
	 * it to 8.
	 */
	public int returnScreen;

	public final Screen createScreen(int screenId) {
		textBuffer.setLength(0);
		labelBuffer.setLength(0);

		switch (screenId) {

		case 77:
		{
			// The right key (command 0) opens 78, and the left key (command 5) goes to the main
			// menu 6.
			ListScreen screen = new ListScreen(midlet, midlet.menu, //
					midlet.getLocalizedProperty("Operator-Menu", true), midlet
							.getLocalizedProperty("Operator-Prompt", true), 6, //
					5, 78, 0, 224);
			return screen;
		}

		case 78: {
			// Hands the operator URL to the platform. In operator mode 1 the application exits
			// afterwards; otherwise it returns to 6. A failure stores 6 in errorCode and shows
			// screen 76, whose right key then leads to 6.
			String url = midlet.getLocalizedProperty("Operator-URL", false);
			try {
				midlet.platformRequest(url);
				if (midlet.getOperatorMode() == 1) {
					midlet.requestExit();
				} else {
					navigate(6);
				}
			} catch (Exception ex) {
				errorCode = 6;
				navigate(76);
			}
			return null;
		}

		case 76: {
			labelBuffer.append(midlet
					.getLocalizedProperty("Operator-Message", true));
			labelBuffer.append(" ");
			labelBuffer.append(midlet.getLocalizedProperty("Operator-URL",
					false));
			// The left soft key is disabled by command -1, and the right key goes to errorCode.
			ListScreen screen = new ListScreen(midlet, midlet.menu, //
					"", //
					labelBuffer.toString(), 0, //
					-1, errorCode, 4, //
					96);
			return screen;
		}

		case 75:
		{
			// Only operator mode 3 shows a logo splash. Without an Operator-Logo property, screen
			// 76 is shown with 22 as its exit. Other modes go straight to 22, which forwards to
			// the main menu 6.
			if (midlet.getOperatorMode() == 3) {
				String logo = midlet.getLocalizedProperty("Operator-Logo",
						false);
				if (logo != null) {
					SplashScreen screen = new SplashScreen(midlet, midlet.menu, 0,
							10L, 200000000L, -1, 22, 22, "/"
									+ logo, 0);
					return screen;
				} else {
					errorCode = 22;
					navigate(76);
					return null;
				}
			} else {
				navigate(22);
			}
			return null;
		}

		/*
		 * Splash graphics
		 */

		case 63:
		{
			SplashScreen screen = new SplashScreen(midlet, midlet.menu,
					0x00ffffff, 1000, 2000, -1, 2, 2, "/s_gs60.png", 0);
			return screen;
		}

		case 1:
		{
			SplashScreen screen = new SplashScreen(midlet, midlet.menu,
					0x00ffffff, 1000, 2000, -1, 63, 63,
					"/cn_splash.png", 0);
			return screen;
		}

		case 2:
		{
			SplashScreen screen = new SplashScreen(midlet, midlet.menu,
					0x00000000, 1000, 2000, -1, 4, 4, null,
					65536);
			return screen;
		}

		case 4: {
			MessageScreen screen = new MessageScreen(midlet, midlet.menu,
					midlet.localizer.getString(0, 32), 1L, 73, 32);
			return screen;
		}

		case 73: {
			// Drops the title images loaded by drawSplash. When a language is already set the list
			// is skipped; otherwise control falls into case 74.
			midlet.spareImage1 = null;
			midlet.spareImage2 = null;
			midlet.spareImage3 = null;
			if (midlet.language != 0) {
				navigate(75);
				return null;
			}
		}
		case 74: { /* language list */
			int flags, body;
			// From 73 the list has no back command (-1) and a choice continues to 75. From 74,
			// back and choice both lead to the main menu 6.
			switch (screenId) {
			case 74:
				flags = 6;
				body = 6;
				break;
			default:
				flags = -1;
				body = 75;
			}

			int currentLanguage = 0;
			ListScreen2 menu = new ListScreen2(midlet, midlet.menu, //
					midlet.localizer.getString(0, 7), //
					flags, //
					0, //
					8);
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 0), null, body, 17, 0,
					4));
			// An unset language (0) becomes 17, the first row. Item ids 17 to 23 are the codes
			// drawFrame loads tables for, and currentLanguage is the row of the current one.
			if (midlet.language == 0) {
				midlet.language = 17;
			}
			if (midlet.language == 17) {
				currentLanguage = 0;
			}
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 1), null, body, 18, 0,
					4));
			if (midlet.language == 18) {
				currentLanguage = 1;
			}
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 5), null, body, 19, 0,
					4));
			if (midlet.language == 19) {
				currentLanguage = 2;
			}
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 3), null, body, 20, 0,
					4));
			if (midlet.language == 20) {
				currentLanguage = 3;
			}
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 2), null, body, 21, 0,
					4));
			if (midlet.language == 21) {
				currentLanguage = 4;
			}
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 4), null, body, 22, 0,
					4));
			if (midlet.language == 22) {
				currentLanguage = 5;
			}
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 6), null, body, 23, 0,
					4));
			if (midlet.language == 23) {
				currentLanguage = 6;
			}
			menu.initialSelected = currentLanguage;
			return menu;
		}

		case 72:
			// Falls into 31 with mode 71. The right key leads to screenId-2: 70 for 72, which then
			// follows mode to 71, and 29 for 31.
			mode = 71;
		case 31: {
			midlet.localizer.appendString(textBuffer, 0, 51);
			if (screenId == 72) {
				midlet.localizer.appendString(textBuffer, 0, 49);
			} else {
				midlet.localizer.appendString(textBuffer, 0, 54);
			}
			midlet.localizer.appendString(textBuffer, 0, 52);
			midlet.localizer.appendString(textBuffer, 0, 54);
			midlet.localizer.appendString(textBuffer, 0, 53);

			// Flags 33000 include 0x8000, so the text is centred. The left key returns to 41 from
			// 72 and to 26 from 31.
			ListScreen menu = new ListScreen(midlet, midlet.menu, //
					midlet.localizer.getString(0, 48), //
					textBuffer.toString(), //
					screenId == 72 ? 41 : 26, //
					5, //
					screenId - 2, //
					0, //
					33000);
			return menu;
		}

		case 30:
			// Case 30 sets returnScreen to 29 and falls through, while case 71 overrides it with
			// 26. Both save global state, leave mode naming a later return screen, and navigate to
			// returnScreen.
			returnScreen = 29;
		case 71:
		{
			if (screenId == 71) {
				returnScreen = 26;
				mode = 6;
			} else {
				mode = 26;
			}
			midlet.mode = 0;
			midlet.playScreen.state.saveGlobal();
			navigate(returnScreen);
		}
			return null;

		case 29:
		{
			midlet.mode = 0;
			ListScreen2 menu = new ListScreen2(midlet, midlet.menu, //
					midlet.localizer.getString(0, 13), //
					26, //
					0, //
					8);

			// Rows alternate between a label (flags 0x20004) and a value (0x40004). The value rows
			// carry item ids 9 and 14, which drawItem changes, so speed is row 1 and level is row
			// 3, shown 1-based.
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 33), null, 0, 0, 0,
					131076));

			menu.addItem(new MenuItem(midlet.localizer.getString(0, 33 + midlet.speedOption), null, 0, 9, 0,
					262148));

			labelBuffer.append(midlet.levelOption + 1);
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 37), null, 0, 0, 0,
					131076));
			menu.addItem(new MenuItem(labelBuffer.toString(), null, 0, 14, 0,
					262148));

			// screenId is always 29 here, so a choice in this menu starts a new game through
			// screen 8 (see drawFrame) in game mode 2.
			if (screenId == 29) {
				returnScreen = 8;
				midlet.playScreen.state.gameMode = 2;
			}
			// stage is the row drawItem last changed, so the cursor stays in place when drawItem
			// rebuilds the menu.
			menu.initialSelected = stage;
			return menu;
		}

		case 26: {
			// pseudo-random number taken from the clock (one LCG step)
			int current = (int) (midlet.elapsedTime() & 0x7FFFFFFFL);
			// For example, a clock value of 1000 gives 2678429223, which wraps to -1616538073.
			// Masking leaves 530945575, and (530945575 >> 8) % 100000 = 74006, so the result is
			// always between 0 and 99999.
			current = current * 1664525 + 1013904223;
			current = current & 0x7FFFFFFF;
			score = (current >> 8) % 100000;
			level = midlet.speedOption;
			stage = 1;
			ListScreen2 menu = new ListScreen2(midlet, midlet.menu, //
					midlet.localizer.getString(0, 11), //
					6, //
					0, //
					8);

			// The entry leading to 56 appears only in mode 2, with fewer than 3 tries and showHint
			// false.
			if (!midlet.showHint && midlet.tries < 3
					&& midlet.mode == 2) {
				menu.addItem(new MenuItem(midlet.localizer.getString(0, 84),
						null, 56, 0, 0, 4));
			}

			// The entry goes straight to the option menu 29 when mode is 0, showHint is set or 3
			// tries are used; otherwise it passes through screen 31 first.
			if (midlet.mode == 0
					|| midlet.showHint
					|| midlet.tries >= 3) {
				menu.addItem(new MenuItem(midlet.localizer.getString(0, 14), null, 29, 0,
						0, 4));
			} else {
				menu.addItem(new MenuItem(midlet.localizer.getString(0, 14), null, 31, 0,
						0, 4));
			}
			return menu;
		}

		case 22:
			navigate(6);
			return null;
		case 24: {
			ListScreen screen = new ListScreen(midlet, midlet.menu, //
					null, //
					midlet.localizer.getString(0, 30), //
					6, //
					5, //
					-1, //
					0, //
					32992);
			return screen;
		}

		case 12:
			midlet.setScreen(midlet.playScreen);
			return null;

		case 62:
			// Game mode 2 always returns to 26; other modes use returnScreen as last set.
			if (midlet.playScreen.state.gameMode == 2) {
				returnScreen = 26;
			}
			navigate(returnScreen);
			return null;

		case 70: {
			midlet.playScreen.state.saveGlobal();
			navigate(mode);
		}
			return null;

		case 68:
		case 67:
		case 66:
		case 65:
		case 64: {
			// Ids 64 to 68 map to title strings 20 to 24 and text strings 78 to 82. The left key
			// leads back to the list 17.
			int menuIndex = screenId - 64;
			ListScreen screen = new ListScreen(midlet, midlet.menu, //
					midlet.localizer.getString(0, 20 + menuIndex), //
					midlet.localizer.getString(0, 78 + menuIndex), //
					17, //
					1, //
					0,//
					-1, //
					168);
			return screen;

		}

		case 16: {
			// Records 16 as mode so that the list 17 returns here.
			mode = screenId;
			ListScreen2 menu = new ListScreen2(midlet, midlet.menu, //
					midlet.localizer.getString(0, 25), //
					6, //
					0, //
					8);
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 16), null,
					17, 0, 0, 4));
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 24), null,
					18, 0, 0, 4));
			return menu;
		}

		case 17: {
			ListScreen2 menu = new ListScreen2(midlet, midlet.menu, //
					midlet.localizer.getString(0, 15), //
					mode, //
					0, //
					8);
			// Three entries, leading to screens 64 to 66.
			for (int i = 0; i <= 2; i++) {
				menu.addItem(new MenuItem(midlet.localizer.getString(0, 20 + i),
						null, 64 + i, 0, 0, 4));
			}
			return menu;
		}

		case 18: {
			midlet.localizer.appendString(textBuffer, 0, 76);
			textBuffer.append("1.0.4");
			midlet.localizer.appendString(textBuffer, 0, 77);
			ListScreen screen = new ListScreen(midlet, midlet.menu, //
					midlet.localizer.getString(0, 23), //
					textBuffer.toString(), //
					16, //
					1, //
					0,//
					-1, //
					168);
			return screen;

		}

		case 6: {
			// Resets stage so the option menu opens on the speed row, and records 6 as mode.
			stage = 1;
			mode = screenId;
			ListScreen2 menu = new ListScreen2(midlet, midlet.menu, //
					midlet.localizer.getString(0, 9), //
					24, //
					0, //
					524296);
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 12), null,
					26, 0, 0, 4));
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 7), null,
					74, 0, 0, 4));
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 26), null,
					16, 0, 0, 4));
			// In operator modes 1 and 2 an operator entry is added. It opens the prompt 77 when
			// Operator-Prompt exists, and otherwise goes straight to 78.
			if (midlet.getOperatorMode() == 1
					|| midlet.getOperatorMode() == 2) {

				menu.addItem(new MenuItem( //
						midlet.getLocalizedProperty("Operator-Menu", true), //
						null, //
						midlet.getLocalizedProperty("Operator-Prompt", true) == null ? 78
								: 77,//
						0,//
						0,//
						4));
			}
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 43), null,
					24, 0, 0, 4));
			midlet.showHint = false;
			return menu;
		}

		case 19:
			navigate(20);
			return null;

		case 41: {
			mode = screenId;
			ListScreen2 menu = new ListScreen2(midlet, midlet.menu, //
					midlet.localizer.getString(0, 31), //
					12, //
					0, //
					8);
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 27), null,
					12, 0, 0, 4));
			// The entry appears in game mode 2 with fewer than 3 tries. On try 2 it leads through
			// 60; otherwise 61 restarts directly.
			if (midlet.tries < 3 && midlet.playScreen.state.gameMode == 2) {
				menu.addItem(new MenuItem(midlet.localizer.getString(0, 28),
						null, midlet.tries == 2 ? 60 : 61, 0, 0,
						4));
			}
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 29), null,
					72, 0, 0, 4));
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 16), null,
					17, 0, 0, 4));
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 10), null,
					6, 0, 0, 4));
			return menu;
		}

		case 14: {
			midlet.playScreen.state.gameMode = midlet.mode;
			midlet.playScreen.state.speedLevel = midlet.speed;
			midlet.playScreen.state.stage = midlet.level;
			// Difficulty is capped at 20, while stage keeps the full level.
			if (midlet.level < 21) {
				midlet.playScreen.state.difficulty = midlet.level;
			} else {
				midlet.playScreen.state.difficulty = 20;
			}
			midlet.playScreen.state.seed = 0;
			midlet.tries++;
			navigate(7);
		}
			return null;

		case 61: {
			midlet.tries++;
			midlet.playScreen.state.seed = 0;
			midlet.playScreen.state.resetState(false, true, false);
			navigate(12);
			return null;
		}
		case 60:
		case 56: {
			// With fewer than 2 tries used, no extra screen is shown and the summary 58 follows.
			if (midlet.tries < 2) {
				navigate(58);
				return null;
			}
			int left = 26;
			int right = 58;
			// Case 56 pairs 26 with 58, and case 60 pairs 41 with 61: the left key returns to the
			// calling menu and the right key continues.
			if (screenId == 60) {
				left = 41;
				right = 61;
			}
			ListScreen screen = new ListScreen(midlet, midlet.menu, //
					midlet.localizer.getString(0, 48), //
					midlet.localizer.getString(0, 50), //
					left, //
					5, //
					right,//
					0, //
					33000);
			return screen;
		}

		case 58: {
			midlet.localizer.appendString(labelBuffer, 0, 33);
			// Three pairs are assembled, each as a label, a backslash, a value and then two
			// backslashes: speed, level (shown 1-based) and saved score.
			labelBuffer.append("\\");
			midlet.localizer.appendString(labelBuffer, 0, 33
					+ midlet.speed);
			labelBuffer.append("\\\\");
			midlet.localizer.appendString(labelBuffer, 0, 37);
			labelBuffer.append("\\");
			labelBuffer.append(midlet.level + 1);
			labelBuffer.append("\\\\");
			midlet.localizer.appendString(labelBuffer, 0, 75);
			labelBuffer.append("\\");
			labelBuffer.append(midlet.playScreen.state.savedScore);

			// The right key goes to screenId - 44 = 14, which starts the next try.
			ListScreen screen = new ListScreen(midlet, midlet.menu, //
					midlet.localizer.getString(0, 83), //
					labelBuffer.toString(), //
					26, //
					1, //
					screenId - 44,//
					4, //
					33000);
			return screen;
		}

		case 54: {
			mode = screenId;
			ListScreen2 menu = new ListScreen2(midlet, midlet.menu, //
					midlet.localizer.getString(0, 81), //
					6, //
					0, //
					8);
			menu.addItem(new MenuItem(midlet.localizer.getString(0, 82), null,
					6, 0, 0, 4));
			return menu;
		}

		case 7: {
			midlet.playScreen.state.beginGame();
			midlet.setScreen(midlet.playScreen);
		}
			return null;

		case 8: {
			midlet.tries = 0;
			// A fresh game from the option menu: tries and the saved score are cleared, and level
			// and speed come from the option values.
			midlet.playScreen.state.savedScore = 0;
			midlet.playScreen.state.savedElapsed = 0L;
			midlet.playScreen.state.difficulty = midlet.levelOption;
			midlet.playScreen.state.stage = midlet.levelOption;
			midlet.playScreen.state.speedLevel = midlet.speedOption;
			midlet.playScreen.state.seed = 0;
			midlet.playScreen.state.beginGame();
			midlet.setScreen(midlet.playScreen);
		}
			return null;
		}

		return null;

	}

	public final void drawSplash(int screenId) {
		// The background is loaded once and kept. The three title images are reloaded on every
		// call and released again by case 73.
		if (background == null) {
			try {
				background = Image.createImage("/menu_bg.png");
			} catch (Exception ex) {
			}
		}

		try {
			midlet.spareImage1 = Image.createImage("/s_title1.png");
		} catch (Exception ex) {
		}
		try {
			midlet.spareImage2 = Image.createImage("/s_title2.png");
		} catch (Exception ex) {
		}
		try {
			midlet.spareImage3 = Image.createImage("/s_title3.png");
		} catch (Exception ex) {
		}
		// (h+1)>>1 plus h>>1 always equals h, so the background's top edge lands at 220-h, aligned
		// to the bottom. x gives 176-w for even widths, e.g. w=176 draws at 0.
		final int x1 = 176 - (background.getWidth() >> 1);
		final int y1 = 220 - ((background.getHeight() + 1) >> 1);

		midlet.graphics.drawImage(background, x1
				- (background.getWidth() >> 1), y1
				- (background.getHeight() >> 1), 20);

		// The subtractions centre each title on x 88 at heights 26, 117 and 184.
		midlet.graphics.drawImage(midlet.spareImage1, 88
				- (midlet.spareImage1.getWidth() >> 1), 26
				- (midlet.spareImage1.getHeight() >> 1), 20);

		midlet.graphics.drawImage(midlet.spareImage2, 88
				- (midlet.spareImage2.getWidth() >> 1), 117
				- (midlet.spareImage2.getHeight() >> 1), 20);

		midlet.graphics.drawImage(midlet.spareImage3, 88
				- (midlet.spareImage3.getWidth() >> 1), 368 / 2
				- (midlet.spareImage3.getHeight() >> 1), 20);

	}

	public final int measureWidth(int index, boolean selectedState, int width,
			int height, int flags, int itemIndex, int menuFlags) {
		return 0;
	}

	public final void drawFrame(int screenId, int selected, int count, int firstVisible, int itemId, int width,
			boolean active) {

		// A selection in the option menu 29 leaves for returnScreen. Elsewhere the item id picks a
		// language table, which is loaded, stored and saved.
		if (screenId == 29) {
			navigate(returnScreen);
			return;
		}

		switch (itemId) {

		case 17:
			midlet.localizer.load("eng");
			midlet.language = itemId;
			midlet.playScreen.state.saveGlobal();
			break;
		case 18:
			midlet.localizer.load("spa");
			midlet.language = itemId;
			midlet.playScreen.state.saveGlobal();
			break;
		case 19:
			midlet.localizer.load("fra");
			midlet.language = itemId;
			midlet.playScreen.state.saveGlobal();
			break;
		case 20:
			midlet.localizer.load("ger");
			midlet.language = itemId;
			midlet.playScreen.state.saveGlobal();
			break;
		case 21:
			midlet.localizer.load("czh");
			midlet.language = itemId;
			midlet.playScreen.state.saveGlobal();
			break;
		case 22:
			midlet.localizer.load("ita");
			midlet.language = itemId;
			midlet.playScreen.state.saveGlobal();
			break;
		case 23:
			midlet.localizer.load("por");
			midlet.language = itemId;
			midlet.playScreen.state.saveGlobal();
			break;
		}
	}

	/* wraps base + incCount into the range [step, step + range - 1] */
	public final int wrapValue(int base, int incCount, int range, int step) {
		int x = base + incCount;
		if (x > range + step - 1) {
			x = step;
		} else if (x < step) {
			x = range + step - 1;
		}
		return x;
	}

	public final void drawItem(MenuItem item, int screenId, int selected, int count,
			int firstVisible, int itemId, int width, int direction) {
		switch (itemId) {
		case 5:
			// level cycles through 1 to 3, and stage records the changed row so the rebuilt menu
			// keeps it selected.
			level = wrapValue(level, direction, 3, 1);
			stage = 0;
			break;
		case 9:
			midlet.speedOption = wrapValue(midlet.speedOption, direction, 3, 1);
			stage = 1;
			break;
		case 14:
			// The level range is 0 to min(levelReached+1, 21)-1. For example, levelReached 4
			// allows 0 to 4, shown as 1 to 5.
			int max = midlet.levelReached + 1 > 21 ? 21 : midlet.levelReached + 1;
			midlet.levelOption = wrapValue(midlet.levelOption, direction, max, 0);
			stage = 3;
			break;
		}

		// Rebuilds the same menu so that the new value is displayed.
		navigate(screenId);
	}

	public MenuScreen(gs60dex midlet) {
		super(midlet);
	}

	public final void loadResources(int screenId) {

		switch (screenId) {

		case 1:
			// Restores saved data first. A stored language then reloads its table through
			// drawFrame (screen 0 skips the 29 branch) before the global table is loaded.
			midlet.playScreen.state.canvas = midlet;
			midlet.playScreen.state.loadGlobal();
			if (midlet.language != 0) {
				drawFrame(0, 0, 0, 0, midlet.language, 0, false);
			}
			midlet.localizer.loadTable(0, "global");
			break;

		case 4:
			// Loads images, then attaches the game state to the canvas.
			midlet.loadImages();
			midlet.playScreen.init();
			break;
		}
	}

}
