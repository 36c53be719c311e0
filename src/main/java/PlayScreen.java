/**
 * Runs the game screen: it forwards rendering to a TetrisGame and turns key presses into game
 * actions or menu navigation. Keys 2 and 3 always open menu 41. The confirm key steps the game
 * through its states, for example adding a bonus from remaining time or from empty board cells. In
 * state 34, direction keys call handleKey and arm per-direction timers, which onKeyReleased
 * disarms; every key press and every entry clears them first.
 */
public final class PlayScreen extends Screen {

	public TetrisGame state = new TetrisGame();

	public PlayScreen(gs60dex midlet) {
		super(midlet);
	}

	public final void init() {
		// Called from MenuScreen.loadResources for screen 4.
		state.attach(game);

	}

	public final void render() {

		if (game.forceRepaint) {
			game.setColor(0x00788d99);
			game.fillRect(0, 0, 176, 220);
		}

		state.render();
		// Repaints again after 75 ms while text is showing, otherwise at once.
		game.scheduleRepaint(state.textInitialized ? 75 : 0, false);
	}

	public final void onEnter(int trigger) {
		game.forceRepaint = true;
		for (int i = 0; i < 3; i++) {
			state.timerActive[i] = false;
		}
		if (trigger == 0) {
			int count = 20;
			// On entry with trigger 0, key 2 opens menu 41. The loop stops once a next screen is
			// pending or after 19 tries.
			while (game.nextScreen == null && --count > 0) {
				onKeyPressed(2);
			}
		}
		state.resumeTimer();
	}

	public final void onTick(int tick) {
		state.pauseTimer();
	}

	public final void onKeyPressed(int code) {

		for (int i = 0; i < 3; i++) {
			state.timerActive[i] = false;
		}

		if (code == 2 || code == 3) {
			game.menu.navigate(41);
			return;
		}

		if (code == 4) {
			code = 1;
		}

		// "break keys" continues with the in-game key handling below
		keys: if (code == 1 || code == 53) {
			game.forceRepaint = true;
			// While text rows are showing, confirm jumps the scroll to the last row instead of
			// acting.
			if (state.textInitialized && state.lastTextRow > 0
					&& state.scrollDone) {
				state.scrollOffset = state.lastTextRow;
				return;
			}
			if ((state.state == 21 || state.state == 22)
					&& state.lastTextRow > 0) {
				state.scrollOffset = state.lastTextRow;
				return;
			}
			if (state.textInitialized
					&& (state.state != 21 || state.state != 22)
					&& state.lastTextRow > 0) {
				state.scrollOffset = state.lastTextRow;
				return;
			}
			state.textInitialized = false;
			switch (state.state) {
			case 1:
			case 2:
				state.lastDropTime = game.elapsedTime();
				state.scatterBlocks();
				state.updateBounds();
				state.state = 6;
				return;
			case 3:
			case 4:
				state.showLevelText();
				break keys;
			case 7: {
				// Remaining time becomes score. For example, a target of 60000 ms with 42500
				// elapsed gives a delta of 17500 and 1700 points, and elapsed is then set to the
				// target.
				int delta = game.targetTimes[state.difficulty - 1]
						- (int) state.elapsedTime;
				state.elapsedTime += delta;
				int bonus = (delta / 1000) * 100;
				state.score += bonus;
				state.timeBonus += bonus;
				state.showStatus();
				break keys;
			}
			case 8:
				for (int row = state.fillRow; row >= 0; row--) {
					for (int col = 0; col < 8; col++) {
						// Each row packs 8 cells of 4 bits. Every empty cell from fillRow up to
						// row 0 scores 3, so 6 empty cells in a row add 18.
						int occupied = ((state.boardBits[row] >> (col * 4)) & 15);
						if (occupied == 0) {
							state.emptyCellScore += 3;
							state.score += 3;
						}
					}
				}
				state.redrawBoard = false;
				state.redrawScore = true;
				state.state = 7;
				break keys;
			case 9:
			case 10:
				// Every third stage shows a prompt. Other stages, and state 21, fall out of the
				// switch to save the score and reset.
				if (state.stage % 3 == 0) {
					state.showPrompt(false);
					return;
				}
				break;
			case 21:
				break;
			case 22:
				state.textBuffer.setLength(0);
				game.localizer.appendString(state.textBuffer, 0, 55);
				state.state = 3;
				break keys;
			case 23:
			case 24:
				game.menu.navigate(54);
				return;
			case 31:
				state.pauseStart = game.elapsedTime();
				state.state = 33;
				return;
			default:
				break keys;
			}
			state.savedScore = state.score;
			state.resetState(false, true, false);
			return;
		}
		long now = game.elapsedTime();
		if (state.state == 34) {
			switch (code) {
			case 1:
			case 53:
				state.handleKey(3);
				break;
			case 10:
			case 50:
				state.handleKey(4);
				break;
			case 11:
			case 56:
				// Down, left and right each set a deadline from the current time; left and right
				// wait 100 ms longer.
				state.timerDeadline[0] = now
						+ state.timerPeriod[0];
				state.timerActive[0] = true;
				state.handleKey(0);
				break;
			case 12:
			case 52:
				state.timerDeadline[1] = now
						+ state.timerPeriod[1] + 100L;
				state.timerActive[1] = true;
				state.handleKey(1);
				break;
			case 13:
			case 54:
				state.timerDeadline[2] = now
						+ state.timerPeriod[2] + 100L;
				state.timerActive[2] = true;
				state.handleKey(2);
				break;
			}
		}
		if (state.state == 34) {
			// Runs after every key as long as the state is still 34.
			state.handleKey(-1);
		}
	}

	public final void onKeyReleased(int code) {
		// Releasing a direction key disarms only its own timer.
		switch (code) {
		case 11:
		case 56:
			state.timerActive[0] = false;
			break;
		case 12:
		case 52:
			state.timerActive[1] = false;
			break;
		case 13:
		case 54:
			state.timerActive[2] = false;
			break;
		}
	}
}
