/*
 * Runs a round-based falling-pair puzzle. A two-cell piece drops into an 8-column, 13-row jar
 * whose cells are packed four bits each into boardBits, and runs of four matching colors, where a
 * target block counts as its color's match, explode and score. beginGame resets the board through
 * resetState, and each call to render advances a numeric state machine: text boxes, countdown,
 * falling piece, clear animation, settling and the round-end sweep. A lock goes from handleKey to
 * clearMatches and updateBounds, then to the explosion in render, then landPiece, then repeated
 * settleBlocks and clearMatches in state 36 until nothing falls; advancePiece then spawns the next
 * pair, or startNewRound starts the sweep. Play time is elapsedTime plus the time since pauseStart
 * while state is 33 or above, and the steps that leave that phase fold the difference in; drawing
 * is incremental through dirtyMasks and redraw flags, and saveGlobal/loadGlobal keep settings and
 * a resumable run in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

public final class TetrisGame
{
	/**
	 * Source of the clock, graphics, images, layout positions and stored settings; attach must set
	 * it before any method that reads it.
	 */
	public gs60dex canvas;
	/**
	 * Only value 2 has handling in the switch statements here (game over, round progression).
	 */
	public byte gameMode;

	/**
	 * Round counter shown as stage+1; startNewRound caps it at 99.
	 */
	public int stage;
	/**
	 * Index 0..20 into speedTable and blockCounts; startNewRound stops raising it at 20.
	 */
	public int difficulty;
	public int score;
	/**
	 * Score restored by resetState on a retry and written with the resumable run by saveGlobal.
	 */
	public int savedScore;
	/**
	 * Milliseconds between automatic one-row drops; each speed-up multiplies it by
	 * speedMultiplier/1000 while it is still above speedThreshold.
	 */
	public int dropInterval;
	public int speedThreshold;
	public int speedMultiplier;
	/**
	 * Start of the random sequence: taken from the clock when 0, kept across retries so resetState
	 * replays the same sequence, and increased by startNewRound in mode 2.
	 */
	public int seed;
	/**
	 * Target blocks still on the board; landPiece decrements it and a round ends when it reaches
	 * 0.
	 */
	public int targetsLeft;
	/**
	 * Targets cleared in the current chain; each one doubles the points of the next, and it is
	 * reset only when settling ends without a new match.
	 */
	public int doubleCount;
	/**
	 * Nesting count for pauseTimer/resumeTimer; the clock base moves only at depth 0.
	 */
	public int pauseDepth;
	public int speedLevel;
	/**
	 * Digit drawn in state 31, counting down from 2 at 800 ms per step.
	 */
	public int countdown;
	/**
	 * Pieces spawned since the last speed-up; the call of advancePiece that takes it past 10
	 * triggers a speed-up instead of a spawn.
	 */
	public int spawnCount;
	public int state;
	/**
	 * Number of valid entries in placedCols/placedRows, the cells clearMatches must test.
	 */
	public int pendingCount;
	/**
	 * Animation steps since the current clear began; state 37 shows no explosion frames until it
	 * reaches 8.
	 */
	public int settleCount;
	/**
	 * Bounding box of cells whose animation value is neither 0 nor 255, set by updateBounds; no
	 * such cell leaves minX 20 and maxX -1, so no cell is marked.
	 */
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	public int columnCount;
	public int boxWidth;
	public int boxHeight;
	public int boxX;
	public int boxY;
	public int textOffsetY;
	public int scrollOffset;
	public int lastTextRow;
	/**
	 * Last explosion value a cell shows before it is marked done with 255: 18 gives eleven frames,
	 * 12 gives five.
	 */
	public int maxBlockValue;
	/**
	 * Preview colors 0..2 for the next pair, rolled by resetState and advancePiece.
	 */
	public byte nextColorA;
	public byte nextColorB;
	/**
	 * First cell of the falling pair; the second cell is at pieceCol+1 when horizontal and at
	 * pieceRow-1 when vertical. Row 13 lies above the jar and is not drawn.
	 */
	public byte pieceCol;
	public byte pieceRow;
	/**
	 * Colors 0..2 of the first and second cell; the board stores them as value+1, giving 1..3.
	 */
	public byte pieceValueA;
	public byte pieceValueB;
	public boolean pieceVertical;
	public boolean pieceActive;
	public boolean redrawScore;
	public boolean redrawBoard;
	public boolean redrawNext;
	/**
	 * True in states 6, 8 and 37, where drawCell widens its clip at the jar edges so explosions
	 * reaching outside the jar get erased.
	 */
	public boolean isPlayPhase;
	/**
	 * Set when explosion frames must be redrawn; render then marks the bounding box plus one cell
	 * dirty, because an explosion sprite covers three cells.
	 */
	public boolean flashPending;
	public boolean textInitialized;
	public boolean scrollDirty;
	public boolean showHud;
	public boolean scrollDone;
	public boolean redrawText;
	public boolean redrawTop;
	/**
	 * Clock reading when the current timed step began; most states reuse it.
	 */
	public long phaseTime;
	/**
	 * Time of the last drop; gravity fires once the clock passes it by more than dropInterval.
	 */
	public long lastDropTime;
	/**
	 * Clock reading when play time last started running; the running total is elapsedTime + now -
	 * pauseStart.
	 */
	public long pauseStart;
	/**
	 * Play time in milliseconds, excluding the run since pauseStart.
	 */
	public long elapsedTime;
	/**
	 * Untruncated play time at the end of the round, shown by showStatus.
	 */
	public long levelTime;
	public long savedElapsed;
	public long lastBlinkTime;
	/**
	 * Speed-ups taken, capped at 18; selects the speed bar frame.
	 */
	public int speedUps;
	public int speedUpStep;
	public long speedUpTime;
	public boolean redrawSpeed;
	public boolean speedIconFlip;
	public int timeBonus;
	/**
	 * Next row the end-of-round sweep visits, from 12 downward.
	 */
	public int fillRow;
	/**
	 * Points the sweep awarded for empty cells, 3 each.
	 */
	public int emptyCellScore;
	public int dexterX;
	public int dexterY;
	/**
	 * Dexter's y before the latest move; render erases a 64x64 area there.
	 */
	public int prevDexterY;
	/**
	 * Row Dexter should stand on; displayStackHeight follows it one row at a time in render.
	 */
	public int stackHeight;
	public int displayStackHeight;
	/**
	 * Highest occupied row seen by landing or settling.
	 */
	public int maxStackRow;
	public int dexterPose;
	public int dexterStep;
	/**
	 * Pieces spawned since the last clear; landPiece resets it.
	 */
	public int piecesSinceClear;
	public boolean redrawDexter;
	public long poseStartTime;
	public long stackMoveTime;
	public StringBuffer textBuffer;
	public int randomState;
	/**
	 * Link flag per cell, indexed [col][row]: 2 and 1 mark the left and right half of a horizontal
	 * pair, 4 and 3 the upper and lower half of a vertical pair, 0 a loose cell, and 5 the value
	 * resetState fills in.
	 */
	public byte cellFlags[][];
	/**
	 * Cells clearMatches must check, filled by handleKey and settleBlocks; 104 entries is one per
	 * cell of 8 columns by 13 rows.
	 */
	public byte placedCols[];
	public byte placedRows[];
	// one row per entry, 4 bits per column
	public int boardBits[];
	/**
	 * One bit per column for each visible row whose cell render must repaint; render clears each
	 * row after drawing it.
	 */
	public int dirtyMasks[];
	public int speedTable[];
	public int blockCounts[];
	// animation state per cell, 8 bits per column: columns 0-3 here, 4-7 in highColumnMasks
	public int lowColumnMasks[];
	public int highColumnMasks[];
	/**
	 * Key-repeat timers for actions 0..2; while active, render calls handleKey(i) every
	 * timerPeriod[i] ms, and an active timer 0 replaces gravity.
	 */
	public boolean timerActive[];
	public long timerDeadline[];
	public int timerPeriod[];

	/**
	 * Names aside, it appends minutes and seconds: 125000 ms gives 125 s, written "02:05"; minutes
	 * above 99 print with three digits.
	 */
	public final void formatTime(StringBuffer sb, long packed)
	{
		int totalSeconds = (int)(packed / 1000L);
		int tensDigit = totalSeconds / 60;
		int unitsDigit = totalSeconds % 60;
		if (tensDigit < 10)
			sb.append(0);
		sb.append(tensDigit);
		sb.append(":");
		if (unitsDigit < 10)
			sb.append(0);
		sb.append(unitsDigit);
	}

	/**
	 * Sizes boardBits and cellFlags for rows 0..13, one more than the 13 drawn rows, and fills the
	 * two tables indexed by difficulty 0..20.
	 */
	public TetrisGame()
	{
		textBuffer = new StringBuffer(255);
		cellFlags = new byte[8][14];
		placedCols = new byte[104];
		placedRows = new byte[104];
		boardBits = new int[14];
		dirtyMasks = new int[13];
		speedTable = new int[21];
		blockCounts = new int[21];
		lowColumnMasks = new int[14];
		highColumnMasks = new int[14];
		timerActive = new boolean[3];
		timerDeadline = new long[3];
		timerPeriod = new int[3];
		speedLevel = 1;
		savedScore = 0;
		savedElapsed = 0L;
		difficulty = 0;
		// speedTable[difficulty] is the number of targets resetState places, from 3 at difficulty
		// 0 to 68 at 20.
		speedTable[0] = 3;
		speedTable[1] = 5;
		speedTable[2] = 7;
		speedTable[3] = 9;
		speedTable[4] = 11;
		speedTable[5] = 14;
		speedTable[6] = 17;
		speedTable[7] = 20;
		speedTable[8] = 23;
		speedTable[9] = 26;
		speedTable[10] = 29;
		speedTable[11] = 32;
		speedTable[12] = 35;
		speedTable[13] = 38;
		speedTable[14] = 41;
		speedTable[15] = 45;
		speedTable[16] = 49;
		speedTable[17] = 53;
		speedTable[18] = 57;
		speedTable[19] = 62;
		speedTable[20] = 68;
		// blockCounts[difficulty] is how many bottom rows scatterBlocks may fill, 8 cells each,
		// e.g. 80 cells for 68 targets at difficulty 20.
		blockCounts[0] = 6;
		blockCounts[1] = 6;
		blockCounts[2] = 6;
		blockCounts[3] = 6;
		blockCounts[4] = 6;
		blockCounts[5] = 7;
		blockCounts[6] = 7;
		blockCounts[7] = 7;
		blockCounts[8] = 7;
		blockCounts[9] = 7;
		blockCounts[10] = 8;
		blockCounts[11] = 8;
		blockCounts[12] = 8;
		blockCounts[13] = 8;
		blockCounts[14] = 8;
		blockCounts[15] = 9;
		blockCounts[16] = 9;
		blockCounts[17] = 9;
		blockCounts[18] = 9;
		blockCounts[19] = 10;
		blockCounts[20] = 10;
	}

	/**
	 * Binds the canvas and puts all three key-repeat timers idle with a 100 ms period.
	 */
	public final void attach(gs60dex g)
	{
		canvas = g;
		pauseDepth = 0;
		timerPeriod[0] = 100;
		timerPeriod[1] = 100;
		timerPeriod[2] = 100;
		timerActive[0] = false;
		timerActive[1] = false;
		timerActive[2] = false;
	}

	/**
	 * Starts or restarts a round from gameMode and speedLevel, then picks the speed-up limits for
	 * that speed.
	 */
	public final void beginGame()
	{
		canvas.mode = gameMode;
		canvas.speed = speedLevel;
		// With no tries yet, score and time reset and the start prompt shows; otherwise score
		// comes from savedScore, time resets only in mode 2, and the level text shows.
		if (canvas.tries == 0)
			resetState(true, true, true);
		else
			resetState(false, gameMode == 2, false);
		canvas.gameRunning = true;
		// dropInterval starts at 1000, 800 or 600 ms (resetState); at speed 1 it goes 1000, 914,
		// 835 and so on while above 200.
		if (speedLevel == 1)
		{
			speedThreshold = 200;
			speedMultiplier = 914;
		} else
			if (speedLevel == 2)
			{
				speedThreshold = 133;
				speedMultiplier = 905;
			} else
			{
				speedThreshold = 66;
				speedMultiplier = 885;
			}
	}

	/**
	 * Fills textBuffer with a localized prompt and enters state 22 for a new game or 21 otherwise,
	 * forcing a full repaint.
	 */
	public final void showPrompt(boolean newGame)
	{
		canvas.forceRepaint = true;
		textInitialized = false;
		int textY;
		if (!newGame)
		{
			state = 21;
			textY = 56;
			// The string index grows by one every three difficulty steps, capped at 66; e.g.
			// difficulty 7 gives 56 + 2 = 58.
			textY += difficulty / 3;
			if (textY > 66)
				textY = 66;
		} else
		{
			state = 22;
			textY = 56;
		}
		scrollOffset = 0;
		textBuffer.setLength(0);
		canvas.localizer.appendString(textBuffer, 0, textY);
	}

	/**
	 * Returns false if giving the cell the value level would make a run of three or more of that
	 * value in its row or column; the cell itself is not read.
	 */
	public final boolean checkRunLength(int col, int row, int level)
	{
		int leftRun;
		for (leftRun = 1; col >= leftRun && (boardBits[row] >> 4 * (col - leftRun) & 0xf) == level; leftRun++)
			;
		int rightRun;
		for (rightRun = 1; col + rightRun <= 7 && (boardBits[row] >> 4 * (col + rightRun) & 0xf) == level; rightRun++)
			;
		// leftRun and rightRun each count the cell once, so the run length is their sum minus 1;
		// e.g. two matches on the left give 3 + 1 - 1 = 3, rejected.
		if (leftRun + rightRun - 1 > 2)
			return false;
		int upRun;
		for (upRun = 1; row >= upRun && (boardBits[row - upRun] >> 4 * col & 0xf) == level; upRun++)
			;
		int downRun;
		for (downRun = 1; row + downRun <= 12 && (boardBits[row + downRun] >> 4 * col & 0xf) == level; downRun++)
			;
		if (upRun + downRun - 1 > 2)
			return false;
		return true;
	}

	/**
	 * Places targetsLeft targets at random empty cells in the bottom blockCounts[difficulty] rows,
	 * avoiding runs of three equal values, starts their appearance animation and enters state 6.
	 */
	public final void scatterBlocks()
	{
		int x = 0;
		// Number of candidate cells, 8 per allowed row.
		int t = 8 * blockCounts[difficulty];
		boolean flag = false;
		while (!flag)
		{
			for (int r = 0; r < 13; r++)
			{
				lowColumnMasks[r] = 0;
				highColumnMasks[r] = 0;
			}

			stackHeight = 3;
			byte blocker = 0;
			for (int placed = 0; placed < targetsLeft; placed++)
			{
				byte flagLevel;
				// The first third of targets get value 4, the next third 5, the rest 6; with 9
				// targets, indices 0-2, 3-5 and 6-8.
				if (placed * 3 < targetsLeft)
					flagLevel = 4;
				else
					if (placed * 3 < targetsLeft * 2)
						flagLevel = 5;
					else
						flagLevel = 6;
				int freeCount = 0;
				// Linear congruential step kept to 31 bits; the low 8 bits are dropped before use.
				randomState = randomState * 1664525 + 1013904223 & 0x7fffffff;
				int chosen = randomState >> 8;
				// Once failed scans have used up the whole range, remaining targets are not
				// placed.
				if (t - placed - blocker == 0)
					break;
				// Picks the limit-th acceptable empty cell in row-major order, 1-based.
				int limit = chosen % (t - placed - blocker) + 1;
				int y;
				for (y = 0; y < blockCounts[difficulty]; y++)
				{
					for (x = 0; x < 8; x++)
					{
						// Empty cells that would form a run count as blocker, narrowing the random
						// range on later draws.
						if ((boardBits[y] >> 4 * x & 0xf) == 0)
							if (checkRunLength(x, y, flagLevel))
								freeCount++;
							else
								blocker++;
						if (freeCount >= limit)
							break;
					}

					if (freeCount >= limit)
						break;
				}

				// y below the row count means an acceptable cell was found at (x, y).
				if (y < blockCounts[difficulty])
				{
					// stackHeight becomes the highest row used, but only rows 4..8 raise it from
					// its start of 3.
					if (stackHeight < y && y <= 8)
						stackHeight = y;
					// Value 8 starts the appearance animation that state 6 plays.
					boardBits[y] = boardBits[y] & ~(15 << 4 * x) | flagLevel << 4 * x;
					if (x < 4)
						lowColumnMasks[y] = lowColumnMasks[y] & ~(255 << 8 * x) | 8 << 8 * x;
					else
						highColumnMasks[y] = highColumnMasks[y] & ~(255 << 8 * (x - 4)) | 8 << 8 * (x - 4);
					blocker = 0;
					flag = true;
				} else
				{
					// Retries the same index; blocker keeps growing until a success resets it, so
					// each retry draws from a smaller range.
					placed--;
				}
			}

		}
		maxStackRow = displayStackHeight = stackHeight;
		// Stands Dexter on the stack: with stackHeight 5, y is jarY + 7 * 13 - 41 = jarY + 50.
		dexterY = canvas.jarY + (12 - stackHeight) * 13 - 41;
		prevDexterY = dexterY;
		state = 6;
	}

	/**
	 * Clears the board for a new attempt and spawns the first pair; reset and resetTime choose
	 * zero or the saved score and time, and setLevel chooses the start prompt over the level text.
	 */
	public final void resetState(boolean reset, boolean resetTime, boolean setLevel)
	{
		if (!setLevel)
			showLevelText();
		else
			showPrompt(true);
		canvas.level = stage;
		if (gameMode == 2)
		{
			// Mode 2 records the highest difficulty reached for the level menu.
			if (difficulty > canvas.levelReached)
				canvas.levelReached = difficulty;
			canvas.levelOption = difficulty;
		}
		dropInterval = speedLevel != 1 ? speedLevel != 2 ? 600 : 800 : 1000;
		targetsLeft = speedTable[difficulty];
		doubleCount = 0;
		for (int i = 0; i < 14; i++)
		{
			// Row 13 above the jar is cleared too, since a vertical piece can lock there.
			boardBits[i] = 0;
			for (int j = 0; j < 8; j++)
				cellFlags[j][i] = 5;

		}

		if (reset)
			score = 0;
		else
			score = savedScore;
		if (resetTime)
			elapsedTime = 0L;
		else
			elapsedTime = savedElapsed;
		// A zero seed is replaced by the clock, so the first game differs from run to run.
		if (seed == 0)
			seed = (int)canvas.elapsedTime();
		randomState = seed & 0x7fffffff;
		randomState = randomState * 1664525 + 1013904223 & 0x7fffffff;
		int d = randomState >> 8;
		// One roll 0..8 gives two colors: 7 gives A = 7/3 = 2 and B = 7%3 = 1.
		byte cb = (byte)(d % 9);
		nextColorA = (byte)(cb / 3);
		nextColorB = (byte)(cb % 3);
		pieceActive = false;
		redrawScore = true;
		countdown = 2;
		spawnCount = 0;
		textInitialized = false;
		flashPending = false;
		// Moves the preview into the piece and rolls a new preview, so this spawn needs nextColor
		// set above.
		advancePiece();
		speedUps = 0;
		stackHeight = 3;
		displayStackHeight = 3;
		dexterPose = 0;
		redrawDexter = true;
		piecesSinceClear = 0;
		dexterX = canvas.jarX + 13 * 8 - 10;
		dexterY = canvas.jarY + (12 - stackHeight) * 13 - 41;
		prevDexterY = dexterY;
		// Stores the run right away so a restart can resume it.
		saveGlobal();
	}

	/**
	 * Spawns the next pair, or ends the game when the spawn cells are taken, or every eleventh
	 * call runs a speed-up instead.
	 */
	public final void advancePiece()
	{
		// Spawn cells are columns 3 and 4 of row 12; either one taken ends the game.
		if ((boardBits[12] >> 12 & 0xf) != 0 || (boardBits[12] >> 16 & 0xf) != 0)
		{
			textBuffer.setLength(0);
			long p = canvas.elapsedTime();
			// Folds the running play time in before the clock stops.
			elapsedTime += p - pauseStart;
			switch (gameMode)
			{
			case 2:
				canvas.mode = 0;
				saveGlobal();
				canvas.localizer.appendString(textBuffer, 0, 67);
				state = 23;
				break;
			}
		} else
		{
			lastDropTime = canvas.elapsedTime();
			spawnCount++;
			dirtyMasks[12] = 1044480;
			// Speed-up: dropInterval shrinks and state 32 shows the animation; render calls
			// advancePiece again afterwards, which spawns because spawnCount is now 0.
			if (spawnCount > 10)
			{
				spawnCount = 0;
				if (dropInterval > speedThreshold)
					dropInterval = dropInterval * speedMultiplier / 1000;
				speedUpStep = 0;
				speedUpTime = lastDropTime;
				state = 32;
				// Folds in play time, as state 32 is below the running range.
				elapsedTime += speedUpTime - pauseStart;
			} else
			{
				pieceValueA = nextColorA;
				pieceValueB = nextColorB;
				pieceRow = 12;
				pieceCol = 3;
				pieceVertical = false;
				pieceActive = true;
				randomState = randomState * 1664525 + 1013904223 & 0x7fffffff;
				int c = randomState >> 8;
				byte cb = (byte)(c % 9);
				nextColorA = (byte)(cb / 3);
				nextColorB = (byte)(cb % 3);
				redrawNext = true;
				// Leaves the match and settle states (35-37) for a falling-piece state.
				if (state > 34)
					if ((boardBits[12] >> 12 & 0xf) != 0)
						state = 34;
					else
						state = 33;
				phaseTime = canvas.elapsedTime();
				piecesSinceClear++;
			}
		}
	}

	/**
	 * Sets the explosion length for the current state, starts the clear animation after a match,
	 * and recomputes the bounding box of animated cells.
	 */
	public final void updateBounds()
	{
		if (state == 6)
			maxBlockValue = 18;
		else
			if (state == 8)
				maxBlockValue = 12;
			else
			{
				// Neither state 6 nor 8, so this is a match from handleKey or state 36: Dexter
				// changes pose and state 37 waits eight steps before the explosions.
				setDexterPose(1);
				settleCount = 0;
				state = 37;
				maxBlockValue = 18;
			}
		minX = minY = 20;
		maxX = maxY = -1;
		for (int j = 0; j < 8; j++)
		{
			for (int i = 0; i < 13; i++)
			{
				// Cells at 0 (not animating) or 255 (finished) do not count.
				if ((j < 4 ? lowColumnMasks[i] >> 8 * j & 0xff : highColumnMasks[i] >> 8 * (j - 4) & 0xff) == 0 || (j < 4 ? lowColumnMasks[i] >> 8 * j & 0xff : highColumnMasks[i] >> 8 * (j - 4) & 0xff) == 255)
					continue;
				if (minX > j)
					minX = j;
				if (minY > i)
					minY = i;
				if (maxX < j)
					maxX = j;
				if (maxY < i)
					maxY = i;
			}

		}

	}

	/**
	 * Applies action 0 (drop one row or lock), 1 (left), 2 (right), or 3/4 (rotate in opposite
	 * senses) to the falling pair.
	 */
	public final void handleKey(int action)
	{
		if (pieceActive)
		{
			boolean flag = false;
			// The pair's current cells are marked dirty before moving and unmarked if the move
			// fails; row 13 has no dirty row.
			if (pieceRow < 13)
				dirtyMasks[pieceRow] |= 1 << pieceCol;
			if (pieceVertical)
				dirtyMasks[pieceRow - 1] |= 1 << pieceCol;
			else
				if (pieceRow < 13)
					dirtyMasks[pieceRow] |= 1 << pieceCol + 1;
			switch (action)
			{
			case 0:
				if (canMoveBlock(pieceCol, pieceRow, pieceVertical, false))
				{
					pieceRow--;
					lastDropTime = canvas.elapsedTime();
					flag = true;
				} else
				{
					// Locks the pair: colors are stored as value+1 and the two halves get link
					// flags so they fall together until one is cleared.
					boardBits[pieceRow] = boardBits[pieceRow] & ~(15 << 4 * pieceCol) | pieceValueA + 1 << 4 * pieceCol;
					if (pieceVertical)
					{
						boardBits[pieceRow - 1] = boardBits[pieceRow - 1] & ~(15 << 4 * pieceCol) | pieceValueB + 1 << 4 * pieceCol;
						cellFlags[pieceCol][pieceRow] = 4;
						cellFlags[pieceCol][pieceRow - 1] = 3;
					} else
					{
						boardBits[pieceRow] = boardBits[pieceRow] & ~(15 << 4 * (pieceCol + 1)) | pieceValueB + 1 << 4 * (pieceCol + 1);
						cellFlags[pieceCol][pieceRow] = 2;
						cellFlags[pieceCol + 1][pieceRow] = 1;
					}
					pieceActive = false;
					// Both locked cells go to clearMatches as pending.
					pendingCount = 2;
					placedCols[0] = pieceCol;
					placedRows[0] = pieceRow;
					if (pieceVertical)
					{
						placedCols[1] = pieceCol;
						placedRows[1] = (byte)(pieceRow - 1);
					} else
					{
						placedCols[1] = (byte)(pieceCol + 1);
						placedRows[1] = pieceRow;
					}
					if (clearMatches())
						updateBounds();
					else
					{
						// No match: note the stack top and spawn right away.
						if (maxStackRow < pieceRow)
							maxStackRow = pieceRow;
						advancePiece();
					}
				}
				break;

			case 1:
				if (pieceCol > 0)
				{
					boolean cullFlag = false;
					// Row 13 is above the jar and counts as free.
					if (pieceRow == 13)
						cullFlag = true;
					else
						if ((boardBits[pieceRow] >> 4 * (pieceCol - 1) & 0xf) == 0)
							cullFlag = true;
					if (cullFlag && (!pieceVertical || (boardBits[pieceRow - 1] >> 4 * (pieceCol - 1) & 0xf) == 0))
					{
						pieceCol--;
						flag = true;
					}
				}
				break;

			case 2:
				if (pieceVertical)
				{
					if (pieceCol < 7)
					{
						boolean rightFree = false;
						if (pieceRow == 13)
							rightFree = true;
						else
							if ((boardBits[pieceRow] >> 4 * (pieceCol + 1) & 0xf) == 0)
								rightFree = true;
						if (rightFree && (boardBits[pieceRow - 1] >> 4 * (pieceCol + 1) & 0xf) == 0)
						{
							pieceCol++;
							flag = true;
						}
					}
				} else
					if (pieceCol < 6 && (boardBits[pieceRow] >> 4 * (pieceCol + 2) & 0xf) == 0)
					{
						pieceCol++;
						flag = true;
					}
				break;

			case 3:
			case 4:
				if (pieceVertical)
				{
					// Vertical to horizontal: lay the pair on the lower row, extending right if
					// that cell is free, otherwise shifted one column left.
					if (pieceCol < 7)
						if ((boardBits[pieceRow - 1] >> 4 * (pieceCol + 1) & 0xf) == 0)
						{
							flag = true;
							pieceRow--;
						}
					if (!flag && pieceCol > 0 && (boardBits[pieceRow - 1] >> 4 * (pieceCol - 1) & 0xf) == 0)
					{
						pieceCol--;
						pieceRow--;
						flag = true;
					}
					if (flag)
					{
						// The swap puts the former lower color in the first cell.
						pieceVertical = false;
						byte swap = pieceValueA;
						pieceValueA = pieceValueB;
						pieceValueB = swap;
					}
				} else
				{
					// Horizontal to vertical: the first cell goes up a row, and from row 12 it may
					// enter row 13.
					if (pieceRow > 11)
						flag = true;
					else
						if ((boardBits[pieceRow + 1] >> 4 * pieceCol & 0xf) == 0)
							flag = true;
					if (flag)
					{
						pieceRow++;
						pieceVertical = true;
					}
				}
				break;
			}
			if (!flag)
			{
				if (pieceRow < 13)
					dirtyMasks[pieceRow] &= ~(1 << pieceCol);
				if (pieceVertical)
					dirtyMasks[pieceRow - 1] &= ~(1 << pieceCol);
				else
					if (pieceRow < 13)
						dirtyMasks[pieceRow] &= ~(1 << pieceCol + 1);
			} else
				if (action == 4)
				{
					byte swap = pieceValueA;
					pieceValueA = pieceValueB;
					pieceValueB = swap;
				}
		}
	}

	/**
	 * Tells whether the shape can move down one row: a vertical pair tests below its lower cell
	 * (row-2), a horizontal pair both cells of row-1, and singleCell one cell.
	 */
	public final boolean canMoveBlock(int col, int row, boolean vertical, boolean singleCell)
	{
		boolean flag = false;
		if (!singleCell)
		{
			if (vertical)
			{
				if (row > 1 && (boardBits[row - 2] >> 4 * col & 0xf) == 0)
					flag = true;
			} else
				if (row > 0 && (boardBits[row - 1] >> 4 * col & 0xf) == 0 && (boardBits[row - 1] >> 4 * (col + 1) & 0xf) == 0)
					flag = true;
		} else
			if (row > 0 && (boardBits[row - 1] >> 4 * col & 0xf) == 0)
				flag = true;
		return flag;
	}

	/**
	 * Tests each pending cell for a horizontal or vertical run of four or more, marks the run in
	 * the animation masks with staggered delays, and returns whether any run was found.
	 */
	public final boolean clearMatches()
	{
		state = 35;
		boolean rowMatch = false;
		boolean colMatch = false;
		for (int row = 0; row < 14; row++)
		{
			// Every call starts from clean masks, so only this call's matches animate.
			lowColumnMasks[row] = 0;
			highColumnMasks[row] = 0;
		}

		// Pending entries are consumed from the end; pendingCount is 0 afterwards.
		for (; pendingCount > 0; pendingCount--)
		{
			int col = placedCols[pendingCount - 1];
			int row = placedRows[pendingCount - 1];
			if ((boardBits[row] >> 4 * col & 0xf) != 0)
			{
				byte runLeft;
				// A neighbor matches if equal or exactly 3 higher, so a piece color c matches the
				// target c+3. Row 2,2,5,2 with the last cell pending gives runLeft 4 and marks all
				// four.
				for (runLeft = 1; col >= runLeft && ((boardBits[row] >> 4 * (col - runLeft) & 0xf) - (boardBits[row] >> 4 * col & 0xf) == 0 || (boardBits[row] >> 4 * (col - runLeft) & 0xf) - (boardBits[row] >> 4 * col & 0xf) == 3); runLeft++)
					;
				byte runRight;
				for (runRight = 1; col + runRight <= 7 && ((boardBits[row] >> 4 * (col + runRight) & 0xf) - (boardBits[row] >> 4 * col & 0xf) == 0 || (boardBits[row] >> 4 * (col + runRight) & 0xf) - (boardBits[row] >> 4 * col & 0xf) == 3); runRight++)
					;
				// runLeft + runRight counts the pending cell twice, so a sum above 4 means a run
				// of at least 4.
				if (runLeft >= 4 || runLeft + runRight > 4)
				{
					for (int i = 0; i < runLeft; i++)
						if (col - i < 4)
							lowColumnMasks[row] = lowColumnMasks[row] & ~(255 << 8 * (col - i)) | 1 << 8 * (col - i);
						else
							highColumnMasks[row] = highColumnMasks[row] & ~(255 << 8 * (col - i - 4)) | 1 << 8 * (col - i - 4);

					rowMatch = true;
				}
				if (runRight >= 4 || runLeft + runRight > 4)
				{
					for (int j = 0; j < runRight; j++)
						if (col + j < 4)
							lowColumnMasks[row] = lowColumnMasks[row] & ~(255 << 8 * (col + j)) | 1 << 8 * (col + j);
						else
							highColumnMasks[row] = highColumnMasks[row] & ~(255 << 8 * (col + j - 4)) | 1 << 8 * (col + j - 4);

					rowMatch = true;
				}
				int order;
				if (rowMatch)
				{
					for (int k = 0; k < 13; k++)
					{
						// Re-stamps every marked cell with delays 7, 6, ... down to 1 from left to
						// right; higher values count up to the first explosion frame sooner, so
						// runs explode left to right.
						order = 7;
						for (int l = 0; l < 8; l++)
						{
							if ((l < 4 ? lowColumnMasks[k] >> 8 * l & 0xff : highColumnMasks[k] >> 8 * (l - 4) & 0xff) == 0)
								continue;
							if (l < 4)
								lowColumnMasks[k] = lowColumnMasks[k] & ~(255 << 8 * l) | order << 8 * l;
							else
								highColumnMasks[k] = highColumnMasks[k] & ~(255 << 8 * (l - 4)) | order << 8 * (l - 4);
							if (--order == 0)
								order = 1;
						}

					}

				}
				byte runUp;
				for (runUp = 1; row >= runUp && ((boardBits[row - runUp] >> 4 * col & 0xf) - (boardBits[row] >> 4 * col & 0xf) == 0 || (boardBits[row - runUp] >> 4 * col & 0xf) - (boardBits[row] >> 4 * col & 0xf) == 3); runUp++)
					;
				byte runDown;
				// Goes up to row 13 as well, so a lock above the jar can join a vertical run.
				for (runDown = 1; row + runDown <= 13 && ((boardBits[row + runDown] >> 4 * col & 0xf) - (boardBits[row] >> 4 * col & 0xf) == 0 || (boardBits[row + runDown] >> 4 * col & 0xf) - (boardBits[row] >> 4 * col & 0xf) == 3); runDown++)
					;
				if (runUp >= 4 || runUp + runDown > 4)
				{
					for (int i = 0; i < runUp; i++)
						if (col < 4)
							lowColumnMasks[row - i] = lowColumnMasks[row - i] & ~(255 << 8 * col) | 1 << 8 * col;
						else
							highColumnMasks[row - i] = highColumnMasks[row - i] & ~(255 << 8 * (col - 4)) | 1 << 8 * (col - 4);

					colMatch = true;
				}
				if (runDown >= 4 || runUp + runDown > 4)
				{
					for (int j = 0; j < runDown; j++)
						if (col < 4)
							lowColumnMasks[row + j] = lowColumnMasks[row + j] & ~(255 << 8 * col) | 1 << 8 * col;
						else
							highColumnMasks[row + j] = highColumnMasks[row + j] & ~(255 << 8 * (col - 4)) | 1 << 8 * (col - 4);

					colMatch = true;
				}
				if (colMatch)
				{
					for (int markCol = 0; markCol < 8; markCol++)
					{
						order = 7;
						for (int markRow = 0; markRow < 13; markRow++)
						{
							if ((markCol < 4 ? lowColumnMasks[markRow] >> 8 * markCol & 0xff : highColumnMasks[markRow] >> 8 * (markCol - 4) & 0xff) == 0)
								continue;
							if (markCol < 4)
								lowColumnMasks[markRow] = lowColumnMasks[markRow] & ~(255 << 8 * markCol) | order << 8 * markCol;
							else
								highColumnMasks[markRow] = highColumnMasks[markRow] & ~(255 << 8 * (markCol - 4)) | order << 8 * (markCol - 4);
							if (--order == 0)
								order = 1;
						}

					}

				}
			}
		}

		if (!colMatch && !rowMatch)
			return false;
		return true;
	}

	/**
	 * Moves each loose or linked colored cell down one row where space allows, queuing moved cells
	 * for clearMatches; returns whether anything moved.
	 */
	public final boolean settleBlocks()
	{
		boolean dropped = false;
		// Scanning from the bottom up moves each cell at most one row per call, and the lower half
		// of a vertical pair moves before the upper.
		for (byte row = 1; row < 14; row++)
		{
			for (byte col = 0; col < 8; col++)
			{
				// Only colors 1..3 fall; targets 4..6 stay where they are.
				if ((boardBits[row] >> 4 * col & 0xf) < 1 || (boardBits[row] >> 4 * col & 0xf) > 3)
					continue;
				// Flag 0 is loose and 3/4 are vertical halves; each falls alone into an empty cell
				// below. Flag 1 is moved with its left partner.
				if (cellFlags[col][row] == 0 || cellFlags[col][row] == 3 || cellFlags[col][row] == 4)
				{
					if ((boardBits[row - 1] >> 4 * col & 0xf) == 0)
					{
						boardBits[row - 1] = boardBits[row - 1] & ~(15 << 4 * col) | (boardBits[row] >> 4 * col & 0xf) << 4 * col;
						boardBits[row] = boardBits[row] & ~(15 << 4 * col);
						cellFlags[col][row - 1] = cellFlags[col][row];
						dropped = true;
						placedCols[pendingCount] = col;
						placedRows[pendingCount] = (byte)(row - 1);
						pendingCount++;
						if (row < 13)
							dirtyMasks[row] |= 1 << col;
						dirtyMasks[row - 1] |= 1 << col;
						continue;
					}
				} else
					if (cellFlags[col][row] == 2 && (boardBits[row - 1] >> 4 * col & 0xf) == 0 && (boardBits[row - 1] >> 4 * (col + 1) & 0xf) == 0)
					{
						boardBits[row - 1] = boardBits[row - 1] & ~(15 << 4 * col) | (boardBits[row] >> 4 * col & 0xf) << 4 * col;
						boardBits[row - 1] = boardBits[row - 1] & ~(15 << 4 * (col + 1)) | (boardBits[row] >> 4 * (col + 1) & 0xf) << 4 * (col + 1);
						boardBits[row] = boardBits[row] & ~(15 << 4 * col);
						boardBits[row] = boardBits[row] & ~(15 << 4 * (col + 1));
						cellFlags[col][row - 1] = 2;
						cellFlags[col + 1][row - 1] = 1;
						dropped = true;
						placedCols[pendingCount] = col;
						placedRows[pendingCount] = (byte)(row - 1);
						pendingCount++;
						placedCols[pendingCount] = (byte)(col + 1);
						placedRows[pendingCount] = (byte)(row - 1);
						pendingCount++;
						dirtyMasks[row] |= 1 << col;
						dirtyMasks[row] |= 1 << col + 1;
						dirtyMasks[row - 1] |= 1 << col;
						dirtyMasks[row - 1] |= 1 << col + 1;
					}
			}

		}

		return dropped;
	}

	/**
	 * Scores and removes all animated cells and unlinks their partners so those fall singly, then
	 * enters state 36 to settle.
	 */
	public final void landPiece()
	{
		// Each cleared target gives twice the one before, across the whole chain: speed 2 with
		// doubleCount 0 gives 200 then 400, and a later clear in the chain starts at 800.
		int points = 100 * speedLevel;
		for (int i = 0; i < doubleCount; i++)
			points *= 2;

		for (int col = 0; col < 8; col++)
		{
			for (int row = 0; row < 14; row++)
			{
				if ((col < 4 ? lowColumnMasks[row] >> 8 * col & 0xff : highColumnMasks[row] >> 8 * (col - 4) & 0xff) == 0)
					continue;
				if ((boardBits[row] >> 4 * col & 0xf) >= 4 && (boardBits[row] >> 4 * col & 0xf) <= 6)
				{
					targetsLeft--;
					score += points;
					points *= 2;
					doubleCount++;
				}
				boardBits[row] = boardBits[row] & ~(15 << 4 * col);
				if (row < 13)
				{
					dirtyMasks[row] |= 1 << col;
					// Clearing one half of a pair sets the other half's flag to 0, so settleBlocks
					// drops it alone.
					if (cellFlags[col][row] == 1)
					{
						cellFlags[col - 1][row] = 0;
						dirtyMasks[row] |= 1 << col - 1;
					} else
						if (cellFlags[col][row] == 2)
						{
							cellFlags[col + 1][row] = 0;
							dirtyMasks[row] |= 1 << col + 1;
						} else
							if (cellFlags[col][row] == 3)
							{
								cellFlags[col][row + 1] = 0;
								if (row < 12)
									dirtyMasks[row + 1] |= 1 << col;
							} else
								if (cellFlags[col][row] == 4)
								{
									cellFlags[col][row - 1] = 0;
									dirtyMasks[row - 1] |= 1 << col;
								}
				}
			}

		}

		redrawScore = true;
		piecesSinceClear = 0;
		state = 36;
		phaseTime = canvas.elapsedTime();
	}

	/**
	 * Folds in play time and moves to the next round; in mode 2 it starts the end-of-round sweep
	 * in state 8.
	 */
	public final void startNewRound()
	{
		long p = canvas.elapsedTime();
		elapsedTime += p - pauseStart;
		textBuffer.setLength(0);
		if (stage < 99)
			stage++;
		if (difficulty < 20)
			difficulty++;
		canvas.tries = 0;
		savedElapsed = elapsedTime;
		switch (gameMode)
		{
		case 2:
			// Backdating by 200 ms makes the first sweep row due at once.
			lastBlinkTime = p - 200L;
			for (int i = 0; i < 13; i++)
			{
				lowColumnMasks[i] = 0;
				highColumnMasks[i] = 0;
			}

			fillRow = 12;
			levelTime = elapsedTime;
			timeBonus = 0;
			// Whole seconds only, e.g. 65432 becomes 65000, so the time bonus in state 7 counts in
			// full seconds; levelTime keeps the exact value.
			elapsedTime = elapsedTime / 1000L * 1000L;
			emptyCellScore = 0;
			phaseTime = p;
			state = 8;
			// The next round gets a different random sequence.
			seed++;
			break;
		}
	}

	/**
	 * Draws one frame and advances the state machine; forceRepaint redraws everything, otherwise
	 * only cells in dirtyMasks and parts whose redraw flags are set.
	 */
	public final void render()
	{
		long cp = canvas.elapsedTime();
		boolean forceRepaint = canvas.forceRepaint;
		// The flag is read and cleared first, so a step below may request another full repaint for
		// the next frame.
		canvas.forceRepaint = false;
		if (forceRepaint)
		{
			canvas.graphics.drawImage(canvas.backgroundImage, canvas.offsetX, canvas.offsetY, 20);
			// Prompt states 21 and 22 show no board.
			if (state != 21 && state != 22)
			{
				for (int row = 0; row < 13; row++)
				{
					for (int col = 0; col < 8; col++)
						drawCell(col, row);

				}

			}
			canvas.setClip(canvas.softKeyX, canvas.softKeyY, 46, 11);
			canvas.graphics.drawImage(canvas.menu.overlay, canvas.softKeyX - 138, canvas.softKeyY, 20);
			canvas.resetClip();
		} else
		{
			if (flashPending)
			{
				for (int row = minY - 1; row <= maxY + 1; row++)
				{
					for (int col = minX - 1; col <= maxX + 1; col++)
						if (row >= 0 && row < 13 && col >= 0 && col < 8)
							dirtyMasks[row] |= 1 << col;

				}

			}
			if (redrawDexter)
			{
				// Erases Dexter's old position; board cells in column 7 near the stack height
				// overlap that area and are marked dirty so they are drawn again.
				canvas.setClip(dexterX, prevDexterY, 64, 64);
				canvas.graphics.drawImage(canvas.backgroundImage, canvas.offsetX, canvas.offsetY, 20);
				canvas.resetClip();
				boolean marked = false;
				for (int row = displayStackHeight - 2; row < 13 && row <= displayStackHeight + 3 + 1; row++)
					if ((boardBits[row] >> 28 & 0xf) != 0 && (boardBits[row] >> 28 & 0xf) != 255)
					{
						dirtyMasks[row] |= 0x10000080;
						marked = true;
					}

				// Those cells may hold explosion frames, which must be redrawn over them.
				if (state == 8 || state == 37 && marked)
					flashPending = true;
			}
			if (state != 22 && state != 21)
			{
				isPlayPhase = state == 6 || state == 37 || state == 8;
				for (int row = 0; row < 13; row++)
				{
					for (int col = 0; col < 8; col++)
						if ((dirtyMasks[row] >> col & 1) != 0)
							drawCell(col, row);

					dirtyMasks[row] = 0;
				}

			}
		}
		if (redrawSpeed || forceRepaint)
		{
			if (speedUps > 0)
			{
				// One of three 6-frame strips by speedUps: 1-6 strip 0, 7-12 strip 1, 13 and above
				// strip 2; speedUps 8 gives frame 2, a clip 15 px high starting 20 px down.
				int frame = speedUps;
				int srcOffsetX = 0;
				if (speedUps > 0)
					frame = (speedUps - 1) % 6 + 1;
				if (speedUps > 6)
				{
					if (speedUps > 12)
						srcOffsetX = 2;
					else
						srcOffsetX = 1;
				}
				canvas.setClip(canvas.speedBarX, canvas.speedBarY + (6 - frame) * 5, 9, 5 + frame * 5);
				canvas.graphics.drawImage(canvas.speed2Image, canvas.speedBarX - 9 * srcOffsetX, canvas.speedBarY, 20);
				canvas.resetClip();
			}
			canvas.setClip(canvas.speedIconX, canvas.speedIconY, 13, 9);
			canvas.graphics.drawImage(canvas.speed1Image, canvas.speedIconX, canvas.speedIconY - (speedIconFlip ? 9 : 0), 20);
			canvas.resetClip();
			redrawSpeed = false;
		}
		if (redrawScore || forceRepaint)
		{
			int number = score;
			int px = canvas.scoreX;
			// Seven digits right to left from 7-px glyphs; leading zeros are drawn and higher
			// digits are not shown.
			for (int i = 0; i < 7; i++)
			{
				int remainder = number % 10;
				canvas.setClip(px, canvas.scoreY, 7, 8);
				canvas.graphics.drawImage(canvas.scoreFont, px - 7 * remainder, canvas.scoreY, 20);
				canvas.resetClip();
				number /= 10;
				px = px - 7 - 0;
			}

			redrawScore = false;
		}
		if (redrawNext || forceRepaint)
		{
			canvas.setClip(canvas.nextFirstX, canvas.nextFirstY, 13, 13);
			canvas.graphics.drawImage(canvas.pillar2Image, canvas.nextFirstX - 13 * nextColorA, canvas.nextFirstY, 20);
			canvas.resetClip();
			canvas.setClip(canvas.nextSecondX, canvas.nextSecondY, 13, 13);
			canvas.graphics.drawImage(canvas.pillar2Image, canvas.nextSecondX - 13 * nextColorB, canvas.nextSecondY, 20);
			canvas.resetClip();
			redrawNext = false;
		}
		// states 6 and 37 (and 8 unless a full row was skipped) run the clear animation,
		// states 31, 33 and 34 draw the falling pair
		boolean explode = false;
		boolean drawFalling = false;
		switch (state)
		{
		case 1:
		case 3:
		case 9:
		case 23:
		case 27:
			if (!textInitialized)
			{
				scrollDone = false;
				textInitialized = true;
				boxWidth = 0;
				int step = 2;
				if (state == 1)
					step = 0;
				// Tries widths 88 + 10*step, starting from 88 in state 1 and 108 otherwise, until
				// the text fits in under 154 px and canvas.wrapCount is 0. Width 108 gives 8 tile
				// columns and a 112-px box.
				for (; step < 8; step++)
				{
					columnCount = (88 + step * 10) / 14 + 1;
					int textHeight = canvas.drawWrappedText(false, textBuffer.toString(), 0, 0, 88 + step * 10 - 12, 220, 0, 0, 0, 0, 17, -1);
					// Height rounded down to whole 14-px rows plus two: text 30 px gives 56 px,
					// with the text offset (56-30)/2 = 13.
					boxHeight = (textHeight / 14 + 2) * 14;
					textOffsetY = (boxHeight - textHeight) >> 1;
					if (boxHeight < 154 && canvas.wrapCount == 0)
						break;
				}
				scrollOffset = 0;
				if (boxHeight > 154)
					boxHeight = 154;
				boxY = ((220 - boxHeight) >> 1) - textOffsetY;
				boxWidth = columnCount * 14;
				// Starts half the box left of x 0 and slides right.
				boxX = -(boxWidth >> 1);
				phaseTime = cp;
			}
			int passed = (int)(cp - phaseTime);
			if (passed > 75)
			{
				phaseTime = cp;
				// Moves 5 px per elapsed 75 ms step, so a slow frame catches up; reaching the jar
				// center fixes the box and advances state by one.
				int steps = passed / 75;
				int nextX = boxX + 5 * steps;
				if (nextX >= canvas.jarX + 52 - (boxWidth >> 1))
				{
					boxX = canvas.jarX + 52 - (boxWidth >> 1);
					state++;
					scrollDone = true;
				} else
				{
					boxX = nextX;
				}
				scrollDirty = true;
			}
			break;

		case 6:
		case 37:
			explode = true;
			break;

		case 7:
			if ((int)(cp - phaseTime) > 75)
			{
				// Counts remaining time under the target as bonus: each 75 ms step adds up to one
				// second to elapsedTime and 100 points per whole second, e.g. 2500 ms remaining
				// gives +100, +100, then 500 ms with no points.
				int remaining = canvas.targetTimes[difficulty - 1] - (int)elapsedTime;
				if (remaining <= 0)
				{
					showStatus();
				} else
				{
					int tick = 1000;
					if (remaining < 1000)
						tick = remaining;
					elapsedTime += tick;
					int bonusSeconds = tick / 1000;
					score += 100 * bonusSeconds;
					timeBonus += 100 * bonusSeconds;
					redrawScore = true;
					phaseTime = cp;
				}
			}
			break;

		case 8:
			// Sweep: every 200 ms one row from the top is visited; each empty cell earns 3 points
			// and animates, occupied cells get no animation.
			if (fillRow >= 0 && (int)(cp - lastBlinkTime) > 200)
			{
				lastBlinkTime = cp;
				boolean unchecked = false;
				lowColumnMasks[fillRow] = 117901063;
				highColumnMasks[fillRow] = 117901063;
				for (int col = 0; col < 8; col++)
					if ((boardBits[fillRow] >> 4 * col & 0xf) == 0)
					{
						unchecked = true;
						emptyCellScore += 3;
						score += 3;
						redrawScore = true;
					} else
						if (col < 4)
							lowColumnMasks[fillRow] = lowColumnMasks[fillRow] & ~(255 << 8 * col) | 0 << 8 * col;
						else
							highColumnMasks[fillRow] = highColumnMasks[fillRow] & ~(255 << 8 * (col - 4)) | 0 << 8 * (col - 4);

				// If the row had an empty cell its explosion runs with five frames; a full row
				// moves on without one.
				fillRow--;
				if (unchecked)
				{
					updateBounds();
					explode = true;
				}
			} else
			{
				explode = true;
			}
			break;

		case 31:
			canvas.setClip(canvas.countdownX, canvas.countdownY, 17, 23);
			canvas.graphics.drawImage(canvas.readyNumbers, canvas.countdownX - 17 * countdown, canvas.countdownY, 20);
			canvas.resetClip();
			// Each digit shows for 800 ms; after 0 the pair appears, state 33 starts and play time
			// begins counting.
			if (cp - phaseTime > 800L)
			{
				phaseTime = cp;
				countdown--;
				canvas.forceRepaint = true;
			}
			if (countdown < 0)
			{
				state = 33;
				pauseStart = cp;
			}
			// fall through
		case 33:
			// State 33 waits 200 ms without timers or gravity; setting lastDropTime 300 ms ahead
			// then delays the first automatic drop.
			if (state == 33 && (int)(cp - lastDropTime) > 200)
			{
				state = 34;
				lastDropTime = cp + 300L;
			}
			// fall through
		case 34:
			drawFalling = true;
			break;

		case 36:
			// Every 100 ms: settle one row; only when nothing moves are matches tested; with none,
			// the stack height is updated and the next piece or round follows.
			if ((int)(cp - phaseTime) > 100)
			{
				phaseTime = canvas.elapsedTime();
				if (!settleBlocks())
				{
					if (clearMatches())
					{
						updateBounds();
					} else
					{
						boolean foundTarget = false;
						boolean foundTop = false;
						int row;
						// Rows 12 down to 4: the first non-empty row gives maxStackRow, and the
						// scan stops at the first row at or below stackHeight that holds a target;
						// that row becomes the new stackHeight, 3 if none is found.
						for (row = 12; row > 3; row--)
						{
							if (row <= stackHeight)
							{
								for (int col = 0; col < 8; col++)
								{
									if ((boardBits[row] >> 4 * col & 0xf) >= 4 && (boardBits[row] >> 4 * col & 0xf) <= 6)
									{
										foundTarget = true;
										break;
									}
								}
							}
							if (boardBits[row] != 0 && !foundTop)
							{
								maxStackRow = row;
								foundTop = true;
							}
							if (foundTarget)
								break;
						}
						if (row != stackHeight)
						{
							dexterStep = 0;
							stackHeight = row;
							stackMoveTime = phaseTime;
						}
						if (targetsLeft == 0)
						{
							startNewRound();
						} else
						{
							// The chain has ended, so the next piece starts doubling from the base
							// again.
							doubleCount = 0;
							advancePiece();
						}
					}
				}
			}
			break;
		}
		if (explode)
		{
			// Animation steps come every 100 ms, or 200 ms in the sweep.
			boolean stepDue = (int)(cp - phaseTime) > (state != 8 ? 100 : 200);
			// In state 37 the first eight steps only count settleCount, a pause before the
			// explosions.
			boolean animating = settleCount >= 8 || state != 37;
			if (animating && (flashPending || forceRepaint))
			{
				flashPending = false;
				// The multiplier label starts at 2 to the power doubleCount and doubles per target
				// cell in scan order; it is drawn only above 1.
				int chainMultiplier = 1 + doubleCount;
				int scoreMultiplier = 1;
				if (chainMultiplier > 1)
				{
					for (int i = 1; i < chainMultiplier; i++)
						scoreMultiplier *= 2;

				}
				for (int row = 12; row >= 0; row--)
				{
					if (lowColumnMasks[row] == 0 && highColumnMasks[row] == 0)
						continue;
					for (int col = 0; col < 8; col++)
					{
						int val = col < 4 ? lowColumnMasks[row] >> 8 * col & 0xff : highColumnMasks[row] >> 8 * (col - 4) & 0xff;
						// Values 1..7 are still delays and draw nothing.
						if (val <= 7 || val > maxBlockValue)
							continue;
						// A 39-px explosion frame centered on the cell, reaching one cell out on
						// every side.
						int sx = canvas.jarX + (col - 1) * 13;
						int sy = canvas.jarY + (11 - row) * 13;
						canvas.setClip(sx, sy, 39, 39);
						canvas.graphics.drawImage(canvas.explosionImage, sx - 39 * (val - 8), sy, 20);
						canvas.resetClip();
						if (state == 37 && (boardBits[row] >> 4 * col & 0xf) >= 4 && (boardBits[row] >> 4 * col & 0xf) <= 6)
						{
							if (scoreMultiplier > 1)
							{
								canvas.setClip(sx, sy + 13, 8, 5);
								canvas.graphics.drawImage(canvas.fontNumbers, sx, sy + 13, 20);
								canvas.resetClip();
								int ones = scoreMultiplier;
								if (scoreMultiplier > 9)
								{
									ones = scoreMultiplier / 10;
									int tens = scoreMultiplier % 10;
									canvas.setClip(sx + 2 + 16 + 1, sy + 13, 8, 5);
									canvas.graphics.drawImage(canvas.fontNumbers, sx + 2 + 1 - (tens - 1) * 8, sy + 13, 20);
									canvas.resetClip();
								}
								canvas.setClip(sx + 2 + 8, sy + 13, 8, 5);
								canvas.graphics.drawImage(canvas.fontNumbers, sx - ones * 8 + 2, sy + 13, 20);
								canvas.resetClip();
							}
							scoreMultiplier *= 2;
						}
					}

				}

			}
			boolean finished = true;
			if (stepDue)
			{
				phaseTime = cp;
				if (animating)
				{
					for (int row = 0; row < 13; row++)
					{
						if (lowColumnMasks[row] == 0 && highColumnMasks[row] == 0)
							continue;
						for (int col = 0; col < 8; col++)
						{
							int val = col < 4 ? lowColumnMasks[row] >> 8 * col & 0xff : highColumnMasks[row] >> 8 * (col - 4) & 0xff;
							if (val == 0 || val == 255)
								continue;
							// Each step raises live values by one; once past maxBlockValue a cell
							// is set to 255. finished stays true only when no cell changed.
							int newVal = val + 1;
							if (newVal > maxBlockValue + 1)
								continue;
							finished = false;
							if (newVal <= maxBlockValue)
							{
								if (col < 4)
									lowColumnMasks[row] = lowColumnMasks[row] & ~(255 << 8 * col) | newVal << 8 * col;
								else
									highColumnMasks[row] = highColumnMasks[row] & ~(255 << 8 * (col - 4)) | newVal << 8 * (col - 4);
								continue;
							}
							if (col < 4)
								lowColumnMasks[row] = lowColumnMasks[row] & ~(255 << 8 * col) | 255 << 8 * col;
							else
								highColumnMasks[row] = highColumnMasks[row] & ~(255 << 8 * (col - 4)) | 255 << 8 * (col - 4);
						}

					}

				} else
				{
					finished = false;
				}
				settleCount++;
				if (finished)
				{
					// The explosion is done: state 37 scores it, the sweep waits until fillRow
					// reaches 0 and then counts the bonus, and the appearance in state 6 leads to
					// the countdown.
					if (state == 37)
						landPiece();
					else
						if (state == 8)
						{
							if (fillRow <= 0)
								state = 7;
						} else
						{
							countdown = 2;
							state = 31;
						}
				} else
					if (animating)
						flashPending = true;
			}
		}
		if (drawFalling)
		{
			// Row 12 is the top of the jar: pieceCol 3, pieceRow 12 gives (jarX + 39, jarY).
			int firstX = canvas.jarX + pieceCol * 13;
			int firstY = canvas.jarY + (12 - pieceRow) * 13;
			int secondX;
			int secondY;
			if (pieceVertical)
			{
				secondX = firstX;
				secondY = firstY + 13;
			} else
			{
				secondX = firstX + 13;
				secondY = firstY;
			}
			if (pieceRow != 13)
			{
				canvas.setClip(firstX, firstY, 13, 13);
				canvas.graphics.drawImage(canvas.pillar1Image, firstX - 13 * (pieceValueA - 0), firstY, 20);
				canvas.resetClip();
			}
			canvas.setClip(secondX, secondY, 13, 13);
			canvas.graphics.drawImage(canvas.pillar1Image, secondX - 13 * (pieceValueB - 0), secondY, 20);
			canvas.resetClip();
			// Timers and gravity run only once the pair is live, not during the countdown or the
			// 200 ms of state 33.
			if (state != 31 && state != 33)
			{
				for (int i = 0; i < 3; i++)
					if (timerActive[i] && timerDeadline[i] <= cp)
					{
						timerDeadline[i] = cp + timerPeriod[i];
						handleKey(i);
					}

				if (!timerActive[0] && (int)(cp - lastDropTime) > dropInterval)
					handleKey(0);
			}
		}
		if (state != 32 || forceRepaint)
		{
			if (forceRepaint || redrawTop)
			{
				canvas.graphics.drawImage(canvas.timeIcons, canvas.timePanelX, canvas.timePanelY, 20);
				redrawTop = false;
			}
			int seconds;
			// While running, the shown time includes the part since pauseStart.
			if (state >= 33)
				seconds = (int)(elapsedTime + cp - pauseStart);
			else
				seconds = (int)elapsedTime;
			seconds /= 1000;
			int minutes = seconds / 60;
			// Beyond 99 minutes it shows hours and minutes: 7230 s gives minutes 120, shown as
			// 02:00.
			if (minutes > 99)
			{
				seconds = minutes % 60;
				minutes /= 60;
			} else
			{
				seconds %= 60;
			}
			int px = (canvas.clockX + 15) - 18;
			canvas.setClip(px, canvas.clockY, 7, 8);
			canvas.graphics.drawImage(canvas.clockFont, px - 70, canvas.clockY, 20);
			canvas.resetClip();
			px -= 15;
			canvas.setClip(px, canvas.clockY, 7, 8);
			canvas.graphics.drawImage(canvas.clockFont, px - 7 * (minutes / 10), canvas.clockY, 20);
			canvas.resetClip();
			px += 8;
			canvas.setClip(px, canvas.clockY, 7, 8);
			canvas.graphics.drawImage(canvas.clockFont, px - 7 * (minutes % 10), canvas.clockY, 20);
			canvas.resetClip();
			px = canvas.clockX + 3 - 1 + 1;
			canvas.setClip(px, canvas.clockY, 7, 8);
			canvas.graphics.drawImage(canvas.clockFont, px - 7 * (seconds / 10), canvas.clockY, 20);
			canvas.resetClip();
			px += 8;
			canvas.setClip(px, canvas.clockY, 7, 8);
			canvas.graphics.drawImage(canvas.clockFont, px - 7 * (seconds % 10), canvas.clockY, 20);
			canvas.resetClip();
		}
		if (dexterPose != -1)
		{
			if (forceRepaint || redrawDexter)
			{
				canvas.graphics.drawImage(canvas.baseImage, dexterX + 12, dexterY + 41, 20);
				// Pose 0 uses a 31-px slice of the sprite, other poses a 51-px slice; any other
				// pose returns to 0 after one second.
				canvas.setClip(dexterX + (dexterPose == 0 ? 15 : 0), dexterY, dexterPose == 0 ? 31 : 51, 40);
				canvas.graphics.drawImage(canvas.dexterImage, dexterX - (dexterPose == 0 ? -15 : 31), dexterY, 20);
				canvas.resetClip();
				redrawDexter = false;
			}
			if (textInitialized)
				showHud = true;
			if (state != 21 || state != 22)
				redrawText = true;
			if (dexterPose != 0 && (int)(cp - poseStartTime) > 1000)
			{
				dexterPose = 0;
				redrawDexter = true;
				poseStartTime = cp;
			}
			// Every 200 ms Dexter moves 3 px toward stackHeight; after four such steps
			// displayStackHeight changes by one row.
			if (stackHeight != displayStackHeight && (int)(cp - stackMoveTime) > 200)
			{
				prevDexterY = dexterY;
				int deltaY = 3;
				if (displayStackHeight < stackHeight)
					deltaY = -deltaY;
				dexterY += deltaY;
				dexterStep++;
				stackMoveTime = cp;
				if (dexterStep >= 4)
				{
					if (displayStackHeight < stackHeight)
						displayStackHeight++;
					else
						displayStackHeight--;
					dexterStep = 0;
				}
				redrawDexter = true;
			}
		}
		if (state == 21 || state == 22)
		{
			if (forceRepaint || redrawText)
			{
				canvas.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				canvas.setColor(15208207);
				canvas.graphics.drawImage(canvas.headImage, canvas.headX, canvas.headY, 20);
				canvas.wrapping = true;
				lastTextRow = canvas.drawWrappedText(true, textBuffer.toString(), canvas.jarX + 52, canvas.headY + 54 + 2, 104, 113, 0, 0, 0, 0, 17, scrollOffset);
				redrawText = false;
			}
		} else
			if (state == 32)
			{
				// Steps 0 and 1 show a frame of deeImage; the readyNumbers glyphs are drawn at
				// fixed positions each frame.
				if (speedUpStep < 2)
				{
					canvas.setClip(canvas.deeX, canvas.deeY, 59, 76);
					canvas.graphics.drawImage(canvas.deeImage, canvas.deeX - speedUpStep * 59, canvas.deeY, 20);
					canvas.resetClip();
				}
				canvas.setClip(40, 34, 17, 23);
				canvas.graphics.drawImage(canvas.readyNumbers, -11, 34, 20);
				canvas.resetClip();
				canvas.setClip(59, 34, 17, 23);
				canvas.graphics.drawImage(canvas.readyNumbers, -9, 34, 20);
				canvas.resetClip();
				canvas.setClip(78, 34, 17, 23);
				canvas.graphics.drawImage(canvas.readyNumbers, -7, 34, 20);
				canvas.resetClip();
				canvas.setClip(97, 34, 17, 23);
				canvas.graphics.drawImage(canvas.readyNumbers, 12, 34, 20);
				canvas.resetClip();
				canvas.setClip(116, 34, 17, 23);
				canvas.graphics.drawImage(canvas.readyNumbers, 14, 34, 20);
				canvas.resetClip();
				canvas.setClip(68, 62, 17, 23);
				canvas.graphics.drawImage(canvas.readyNumbers, -51, 62, 20);
				canvas.resetClip();
				canvas.setClip(87, 62, 17, 23);
				canvas.graphics.drawImage(canvas.readyNumbers, 19, 62, 20);
				canvas.resetClip();
				// Every 300 ms: step 1 adds a speed-up and flips the icon, step 2 flips it back,
				// step 3 restarts the clock base and spawns the pair.
				if (state == 32 && (int)(cp - speedUpTime) > 300)
				{
					speedUpStep++;
					canvas.forceRepaint = true;
					if (speedUpStep > 2)
					{
						lastDropTime = cp;
						pauseStart = cp;
						state = 33;
						advancePiece();
					} else
					{
						redrawSpeed = true;
						if (speedUpStep == 1)
						{
							if (speedUps < 18)
								speedUps++;
							speedIconFlip = true;
						} else
							if (speedUpStep == 2)
								speedIconFlip = false;
						speedUpTime = cp;
					}
				}
			}
		if (textInitialized)
		{
			if (forceRepaint || showHud)
				drawTextBox(textBuffer, 17);
			// A moving box leaves old pixels, so the next frame is fully repainted.
			if (scrollDirty)
			{
				canvas.forceRepaint = true;
				scrollDirty = false;
			}
		}
	}

	/**
	 * Shows a pose for one second; render returns it to pose 0.
	 */
	public final void setDexterPose(int pose)
	{
		dexterPose = pose;
		redrawDexter = true;
		poseStartTime = canvas.elapsedTime();
	}

	/**
	 * Level text for the sliding box in state 1, ending with the 1-based stage number.
	 */
	public final void showLevelText()
	{
		state = 1;
		textBuffer.setLength(0);
		canvas.localizer.appendString(textBuffer, 0, 71);
		textBuffer.append(stage + 1);
	}

	/**
	 * Builds the round summary (time, target time, bonuses when positive, score) separated by
	 * backslashes and enters state 9 to slide the box in.
	 */
	public final void showStatus()
	{
		textBuffer.setLength(0);
		canvas.localizer.appendString(textBuffer, 0, 70);
		formatTime(textBuffer, levelTime);
		textBuffer.append("\\");
		canvas.localizer.appendString(textBuffer, 0, 69);
		formatTime(textBuffer, canvas.targetTimes[difficulty - 1]);
		textBuffer.append("\\");
		if (timeBonus > 0)
		{
			canvas.localizer.appendString(textBuffer, 0, 72);
			textBuffer.append(timeBonus);
			textBuffer.append("\\");
		}
		if (emptyCellScore > 0)
		{
			canvas.localizer.appendString(textBuffer, 0, 73);
			textBuffer.append(emptyCellScore);
			textBuffer.append("\\");
		}
		canvas.localizer.appendString(textBuffer, 0, 74);
		textBuffer.append(score);
		redrawScore = true;
		state = 9;
	}

	/**
	 * Tiles the box from level1Image 14-px pieces, first and last rows and columns taking the
	 * border parts, then draws the wrapped text and a decoration above the box.
	 */
	public final void drawTextBox(StringBuffer text, int anchor)
	{
		canvas.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		canvas.setColor(15208207);
		int cx = boxX + (boxWidth >> 1);
		int rows = boxHeight / 14;
		for (int row = 0; row < rows; row++)
		{
			int sy;
			if (row == 0)
				sy = boxY;
			else
				if (row == rows - 1)
					sy = (boxY + boxHeight) - 48;
				else
					sy = (boxY + (row - 1) * 14);
			for (int col = 0; col < boxWidth / 14; col++)
			{
				int sx;
				if (col == 0)
					sx = boxX;
				else
					if (col == columnCount - 1)
						sx = (boxX + boxWidth) - 48;
					else
						sx = (boxX + (col - 1) * 14);
				canvas.setClip(boxX + col * 14, boxY + row * 14, 14, 14);
				canvas.graphics.drawImage(canvas.level1Image, sx, sy, 20);
				canvas.resetClip();
			}

		}

		canvas.wrapping = true;
		lastTextRow = canvas.drawWrappedText(true, text.toString(), cx, textOffsetY + boxY, boxWidth - 12, boxHeight - 14 - 2, 0, 0, 0, 0, anchor, scrollOffset);
		canvas.graphics.drawImage(canvas.level2Image, boxX - 69, boxY - 30, 20);
	}

	/**
	 * Repaints one cell: background first, then a piece color (values 1-3) or target (4-6), unless
	 * the cell is mid-explosion or not yet revealed.
	 */
	public final void drawCell(int col, int row)
	{
		int x = canvas.jarX + col * 13;
		int y = canvas.jarY + (12 - row) * 13;
		int cellValue = boardBits[row] >> 4 * col & 0xf;
		int animMask = col < 4 ? lowColumnMasks[row] >> 8 * col & 0xff : highColumnMasks[row] >> 8 * (col - 4) & 0xff;
		boolean lastCol = col == 7;
		// In play phases edge cells also clear one cell beyond the jar, where explosions spill
		// over.
		canvas.setClip(x - (col == 0 && isPlayPhase ? 13 : 0), y - (row == 12 && isPlayPhase ? 13 : 0), 13 + ((col == 0 || lastCol) && isPlayPhase ? 13 : 0), 13 + ((row == 0 || row == 12) && isPlayPhase ? 13 : 0));
		canvas.graphics.drawImage(canvas.backgroundImage, canvas.offsetX, canvas.offsetY, 20);
		canvas.resetClip();
		// Repainting the background there can cover the preview, Dexter or the time panel, so
		// their redraw flags are set.
		if (isPlayPhase && col == 0 && row == 12)
			redrawNext = true;
		if (isPlayPhase && lastCol && row <= 3 + stackHeight)
			redrawDexter = true;
		if (row == 0 && (lastCol || col == 6))
			redrawTop = true;
		// Cleared cells vanish after the explosion starts in state 37, and in state 6 a cell draws
		// only once its appearance value reaches 11.
		if (state == 37 && animMask != 0 && settleCount > 8 || state == 6 && animMask < 11)
			return;
		switch (cellValue)
		{
		case 1:
		case 2:
		case 3:
			canvas.setClip(x, y, 13, 13);
			canvas.graphics.drawImage(canvas.pillar1Image, x - (cellValue - 1) * 13, y, 20);
			canvas.resetClip();
			// fall through

		case 0:
		default:
			return;

		case 4:
		case 5:
		case 6:
			canvas.setClip(x, y, 13, 13);
			break;
		}
		// Target sprites step 14 px per value, piece sprites 13 px.
		canvas.graphics.drawImage(canvas.versusImage, x - (cellValue - 4) * 14, y, 20);
		canvas.resetClip();
	}

	/**
	 * Nested pause: only the outermost call in a running state folds play time into elapsedTime.
	 */
	public final void pauseTimer()
	{
		if (pauseDepth == 0 && state >= 33)
		{
			long p = canvas.elapsedTime();
			elapsedTime += p - pauseStart;
		}
		pauseDepth++;
	}

	/**
	 * The outermost resume restarts the clock base; depth is clamped at 0 so an extra resume does
	 * no harm.
	 */
	public final void resumeTimer()
	{
		pauseDepth--;
		if (pauseDepth <= 0)
		{
			pauseStart = canvas.elapsedTime();
			pauseDepth = 0;
		}
	}

	/**
	 * Writes version byte 3, settings, and, when a run is in progress, tries, speed, level, saved
	 * score and time, replacing the whole record store; errors skip only the step that failed, and
	 * it returns true either way.
	 */
	public final boolean saveGlobal()
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(byteOut);
		try
		{
			data.writeByte(3);
		}
		catch (Exception exception) { }
		try
		{
			data.writeShort(canvas.language);
			data.writeByte(canvas.levelReached);
			data.writeBoolean(false);
			data.writeByte(canvas.speedOption - 1);
			data.writeByte(canvas.levelOption);
			data.writeByte(canvas.pilotY);
			// Three tries used means no resumable run is stored.
			if (canvas.tries >= 3)
				canvas.mode = 0;
			data.writeByte(canvas.mode);
			if (canvas.mode != 0)
			{
				data.writeByte(canvas.tries);
				data.writeByte(canvas.speed - 1);
				data.writeByte(canvas.level);
				data.writeInt(savedScore);
				data.writeInt((int)savedElapsed);
			}
		}
		catch (Exception exception) { }
		try
		{
			try
			{
				// Recreating the store makes this its only record, which loadGlobal reads as
				// record 1.
				RecordStore.deleteRecordStore("global.sav");
			}
			catch (Exception exception) { }
			RecordStore record = RecordStore.openRecordStore("global.sav", true);
			byte[] rv = byteOut.toByteArray();
			try
			{
				record.addRecord(rv, 0, rv.length);
			}
			catch (Exception exception) { }
			record.closeRecordStore();
		}
		catch (Exception e) { }
		try
		{
			data.close();
		}
		catch (Exception exception) { }
		return true;
	}

	/**
	 * Reads the record from saveGlobal in the same field order, only if the version byte is 3; an
	 * exception at any read ends loading, and the fields not yet read keep their values.
	 */
	public final void loadGlobal()
	{
		DataInputStream data = null;
		RecordStore record = null;
		try
		{
			record = RecordStore.openRecordStore("global.sav", false);
			byte prData[] = record.getRecord(1);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(prData);
			data = new DataInputStream(byteIn);
			record.closeRecordStore();
			if (canvas.readUnsignedByte(data) != 3)
			{
				try
				{
					data.close();
				}
				catch (Exception exception) { }
				data = null;
			}
		}
		catch (Exception exception)
		{
			try
			{
				record.closeRecordStore();
			}
			catch (Exception closeException) { }
			try
			{
				if (data != null)
				{
					data.close();
					data = null;
				}
			}
			catch (Exception closeException)
			{
				data = null;
			}
		}
		try
		{
			canvas.language = canvas.readUnsignedShort(data);
			canvas.levelReached = canvas.readUnsignedByte(data);
			canvas.readBoolean(data);
			canvas.speedOption = canvas.readUnsignedByte(data) + 1;
			canvas.levelOption = canvas.readUnsignedByte(data);
			canvas.pilotY = canvas.readUnsignedByte(data);
			canvas.mode = (byte)canvas.readUnsignedByte(data);
			if (canvas.mode != 0)
			{
				canvas.tries = (byte)canvas.readUnsignedByte(data);
				canvas.speed = canvas.readUnsignedByte(data) + 1;
				canvas.level = canvas.readUnsignedByte(data);
				savedScore = canvas.readInt(data);
				savedElapsed = canvas.readInt(data);
			}
		}
		catch (Exception exception) { }
		if (data != null)
			try
			{
				data.close();
			}
			catch (Exception exception) { }
	}
}
