/*
 * Calls TetrisGame's methods directly on the event thread, on jars laid out by Phone.jar, and
 * checks the cells, masks and counters they leave. One MIDlet serves every test: it is booted once
 * to the main menu, where nothing else drives the game. Each helper resets the jar before its
 * call, but score and other counters carry over unless a test sets them. A pair value lands one
 * higher (0 as 1, 1 as 2), and a target matches the halves three below it, 4 with 1s and 5 with
 * 2s.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: TetrisGame's matching, settling, scoring, moving and saving, MenuScreen.wrapValue. */
public class RulesTest {

	private static final Phone phone = new Phone();
	/**
	 * The TetrisGame object, read once after boot; every helper works on it.
	 */
	private static Object game;

	/** The game's TetrisGame, attached to the MIDlet; the main menu shows, so no one else plays it. */
	@BeforeAll
	public static void start() throws Exception {
		phone.start().boot().key(Phone.FIRE).waitScreen(6);
		game = phone.get("playScreen.state");
	}

	@AfterAll
	public static void stop() {
		phone.stop();
	}

	private static <T> T run(Callable<T> job) {
		return phone.run(job);
	}

	private static int field(String name) {
		return Phone.num(game, name);
	}

	private static void set(String name, Object value) {
		phone.set("playScreen.state." + name, value);
	}

	private static int cell(int col, int row) {
		return ((int[]) Phone.get(game, "boardBits"))[row] >> 4 * col & 15;
	}

	private static boolean marked(int col, int row) {
		// One byte per column: columns 0 to 3 in lowColumnMasks, 4 to 7 in highColumnMasks, so
		// column 5 is bits 8 to 15 of highColumnMasks[row].
		int masks = ((int[]) Phone.get(game, col < 4 ? "lowColumnMasks" : "highColumnMasks"))[row];
		return (masks >> 8 * (col % 4) & 0xff) != 0;
	}

	/** Lays out the jar and asks clearMatches about the cell placed last. */
	private static boolean matches(int col, int row, String... rows) {
		return run(() -> {
			phone.jar(rows);
			((byte[]) Phone.get(game, "placedCols"))[0] = (byte) col;
			((byte[]) Phone.get(game, "placedRows"))[0] = (byte) row;
			set("pendingCount", 1);
			// True when a line was found; the marks stay in the column masks for marked() to read.
			return (Boolean) Phone.call(game, "clearMatches");
		});
	}

	@Test
	public void fourOfOneColourInARowOrColumnMatchTargetsIncluded() {
		// Three 1s and a 4 across columns 0 to 3: all four are marked, and columns 4 to 7 are not.
		assertTrue(matches(2, 0, "11140000"));
		for (int col = 0; col < 8; col++) assertEquals(col < 4, marked(col, 0), "column " + col);
		// Column 0 from the bottom: target 5 under three 2s, placed at row 3, so rows 0 to 3 are
		// marked.
		assertTrue(matches(0, 3, "50000000", "20000000", "20000000", "20000000"));
		for (int row = 0; row < 5; row++) assertEquals(row < 4, marked(0, row), "row " + row);
		assertTrue(matches(5, 0, "02222200"), "five in a row");
		assertFalse(matches(2, 0, "11100000"), "three are not enough");
		assertFalse(matches(2, 0, "11150000"), "a target of another colour");
		assertFalse(matches(3, 0, "11011000"), "a gap");
		assertFalse(matches(0, 1, "30000000", "30000000", "30000000"), "three in a column");
	}

	/** Lays out the jar, joins the halves at columns 0 and 1 of row 1 into a pair if asked, and settles it once. */
	private static boolean settles(boolean pair, String... rows) {
		return run(() -> {
			phone.jar(rows);
			if (pair) {
				byte[][] flags = (byte[][]) Phone.get(game, "cellFlags");
				// Joins the two halves into a pair; jar gave each half flag 0 and every other cell
				// 5.
				flags[0][1] = 2;
				flags[1][1] = 1;
			}
			return (Boolean) Phone.call(game, "settleBlocks");
		});
	}

	@Test
	public void halvesWithoutSupportFallPairsOnlyTogetherTargetsNever() {
		// One settle step moves the lone half one row, from row 3 to row 2, not to the floor.
		assertTrue(settles(false, "", "", "", "3"));
		assertEquals(3, cell(0, 2));
		assertEquals(0, cell(0, 3));
		// Column 1 rests on the 1 below, so its partner at column 0 stays too; the target at
		// column 3, row 2 floats yet never falls, and false means nothing moved.
		assertFalse(settles(true, "01", "22", "00040"), "a pair with one half supported stays, and so does a target");
		assertTrue(settles(true, "", "22"));
		assertEquals(2, cell(0, 0));
		assertEquals(2, cell(1, 0));
	}

	@Test
	public void aClearedTargetScoresHundredTimesTheSpeedAndEachFurtherOneInTheFallDoubles() {
		run(() -> {
			phone.jar("41005");
			set("speedLevel", 2);
			set("score", 0);
			set("doubleCount", 0);
			((int[]) Phone.get(game, "lowColumnMasks"))[0] = 0x0101;
			// The first clear at speed 2 scores 100 × 2 = 200.
			Phone.call(game, "landPiece");
			((int[]) Phone.get(game, "highColumnMasks"))[0] = 0x01;
			return Phone.call(game, "landPiece");
		});
		assertEquals(200 + 400, field("score"));
		assertEquals(2, field("doubleCount"));
		assertEquals(0, field("targetsLeft"));
		assertEquals(0, cell(0, 0) + cell(1, 0) + cell(4, 0));
		// No targets are left, so the level ends in state 36, which GameTest also sees after the
		// last clear.
		assertEquals(36, field("state"));
	}

	/** Lays out the jar with the pair a, b at this place, and moves it. */
	private static void move(int action, int col, int row, boolean vertical, String... rows) {
		run(() -> {
			phone.jar(rows);
			set("pieceValueA", 0);
			set("pieceValueB", 1);
			set("pieceCol", col);
			set("pieceRow", row);
			set("pieceVertical", vertical);
			set("pieceActive", true);
			// The actions, as the test shows them: 0 down, 1 left, 2 right, 3 and 4 turn one way
			// and the other.
			return Phone.call(game, "handleKey", action);
		});
	}

	private static String piece() {
		return field("pieceCol") + "," + field("pieceRow") + (field("pieceVertical") == 1 ? " vertical" : "") + " "
				+ field("pieceValueA") + field("pieceValueB");
	}

	@Test
	public void thePairMovesAndTurnsUnlessBlockedAndLandsWhenItCannotFall() {
		move(1, 0, 5, false);
		assertEquals("0,5 01", piece(), "the left wall");
		move(1, 3, 5, false, "", "", "", "", "", "00100000");
		assertEquals("3,5 01", piece(), "a half on the left");
		move(2, 3, 5, false);
		assertEquals("4,5 01", piece());
		move(2, 3, 5, false, "", "", "", "", "", "00000100");
		assertEquals("3,5 01", piece(), "a half on the right");
		move(2, 7, 5, true);
		assertEquals("7,5 vertical 01", piece(), "the right wall");
		move(0, 3, 5, false);
		assertEquals("3,4 01", piece(), "down");
		// Turning a flat pair at 3,5 stands it up with pieceRow one higher, 6.
		move(3, 3, 5, false);
		assertEquals("3,6 vertical 01", piece(), "turned");
		// A half at column 3, row 6 leaves no room to stand up.
		move(3, 3, 5, false, "", "", "", "", "", "", "00010000");
		assertEquals("3,5 01", piece(), "no room to turn");
		move(3, 3, 5, true);
		assertEquals("3,4 10", piece(), "turned back, the halves change sides");
		move(4, 3, 5, true);
		assertEquals("3,4 01", piece(), "turned the other way");
		// At column 7 a standing pair turns flat into columns 6 and 7, since there is no column 8.
		move(3, 7, 5, true);
		assertEquals("6,4 10", piece(), "at the right wall it turns to the left");
		// At row 0 the pair cannot fall, so DOWN lands it: A as 1 at column 3, B as 2 at column 4.
		move(0, 3, 0, false, "00000004");
		assertFalse(field("pieceActive") == 1 && field("pieceRow") == 0, "landed");
		assertEquals(1, cell(3, 0));
		assertEquals(2, cell(4, 0));
	}

	@Test
	public void saveAndLoadKeepSettingsAndTheRunningGameUntilItsTriesAreUsedUp() {
		// Every value differs from 0, so only a real save and load can bring it back after the
		// zeroing.
		Object[][] values = { { "language", 19 }, { "levelReached", 7 }, { "speedOption", 2 }, { "levelOption", 3 },
				{ "pilotY", 1 }, { "mode", 2 }, { "tries", 1 }, { "speed", 3 }, { "level", 5 } };
		run(() -> {
			for (Object[] value : values) phone.set((String) value[0], value[1]);
			set("savedScore", 12345);
			set("savedElapsed", 67000);
			Phone.call(game, "saveGlobal");
			for (Object[] value : values) phone.set((String) value[0], 0);
			set("savedScore", 0);
			set("savedElapsed", 0);
			return Phone.call(game, "loadGlobal");
		});
		for (Object[] value : values) assertEquals(value[1], phone.num((String) value[0]), (String) value[0]);
		assertEquals(12345, field("savedScore"));
		assertEquals(67000, field("savedElapsed"));
		run(() -> {
			// With three tries used, loading clears mode to 0 but keeps the other settings,
			// language among them.
			phone.set("tries", 3);
			Phone.call(game, "saveGlobal");
			phone.set("mode", 2);
			return Phone.call(game, "loadGlobal");
		});
		assertEquals(0, phone.num("mode"), "a level tried three times is no saved game");
		assertEquals(19, phone.num("language"));
	}

	@Test
	public void wrapValueKeepsAValueInItsRange() {
		MenuScreen menu = new MenuScreen(null);
		// Arguments as the cases show: value, step, number of values, lowest value; (3, 1, 3, 1)
		// steps to 4, past 1..3, and wraps to 1.
		assertEquals(2, menu.wrapValue(1, 1, 3, 1));
		assertEquals(1, menu.wrapValue(3, 1, 3, 1), "past the top to the bottom");
		assertEquals(3, menu.wrapValue(1, -1, 3, 1), "below the bottom to the top");
		// Only 0 is in range, so 0 + 1 wraps back to 0.
		assertEquals(0, menu.wrapValue(0, 1, 1, 0), "a range of one");
	}
}
