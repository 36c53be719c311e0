/*
 * Plays whole games through Phone as a player would: the game options, the texts and countdown,
 * moving and landing pairs, a level end, game over, the pause menu and a game kept across a
 * restart. Each test starts the MIDlet through options, reaches a falling pair, then lays out the
 * jar with jar so that the next landing has a known outcome. It reads the game's fields through
 * game, cell and textBuffer. Screen and state numbers are values of the game's own fields, which
 * waitScreen and waitState poll for.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 5 to 10: new game, playing, level end, game over, pause menu, saved game. */
public class GameTest {

	private final Phone phone = new Phone();

	@AfterEach
	public void stop() {
		phone.stop();
	}

	private static String eng(int entry) {
		return Phone.text("eng", entry);
	}

	/**
	 * Booleans come back as 1 or 0, so pieceVertical and pieceActive are compared with 1.
	 */
	private int game(String field) {
		return phone.num("playScreen.state." + field);
	}

	private String textBuffer() {
		return phone.get("playScreen.state.textBuffer").toString();
	}

	/** A first start in English, on to the game options, with levels up to `reached` + 1 open. */
	private Phone options(int reached) throws Exception {
		// With no descriptor the first start stops at the language list, where FIRE takes the
		// highlighted entry on to the main menu, screen 6.
		phone.start().boot().key(Phone.FIRE).waitScreen(6);
		// Set while the main menu shows, before the options screen is built; with 1 the start
		// level runs from 1 to 2 and wraps.
		phone.set("levelReached", reached);
		return phone.choose(eng(12)).waitScreen(26).choose(eng(14)).waitScreen(29);
	}

	/** From the game's start through its texts and the countdown to the falling pair. */
	private Phone toFallingPair() {
		// Pages past the texts until state 31, 33 or 34 shows, then waits for the pair to fall in
		// state 34.
		phone.waitScreen(8).fireUntil(31, 33, 34).waitState(34);
		return phone;
	}

	/** Lays out the jar (see Phone.jar) with a new pair a, b at the top. */
	private void jar(int a, int b, String... rows) {
		// Runs on the event thread so no fall tick or repaint sees a half-laid jar; row 12 is the
		// top of the 13 rows, and column 3 puts half B at column 4.
		phone.run(() -> {
			phone.jar(rows);
			phone.set("playScreen.state.pieceValueA", a);
			phone.set("playScreen.state.pieceValueB", b);
			phone.set("playScreen.state.pieceCol", 3);
			phone.set("playScreen.state.pieceRow", 12);
			return phone.set("playScreen.state.pieceVertical", false);
		});
	}

	private int cell(int col, int row) {
		// Each row is an int of eight 4-bit cells with column 0 in the lowest bits: for row
		// "11400005", cell(2, 0) is boardBits[0] >> 8 & 15 = 4.
		return ((int[]) phone.get("playScreen.state.boardBits"))[row] >> 4 * col & 15;
	}

	/** Presses down until the pair lands. */
	private void drop() {
		while (game("state") == 34 && game("pieceActive") == 1) phone.key(Phone.DOWN);
	}

	/** The distinct states the game goes through until it reaches this one. */
	private List<Integer> statesUntil(int state) {
		List<Integer> seen = new ArrayList<>();
		Phone.waitFor(() -> {
			int now = game("state");
			// Polling every 20 ms can miss a state that lasts less; only changes are added, so a
			// state held over many polls appears once.
			if (seen.isEmpty() || seen.get(seen.size() - 1) != now) seen.add(now);
			return now == state;
		});
		return seen;
	}

	@Test
	public void newGameOptionsSetSpeedAndStartLevelThenFireStartsTheGame() throws Exception {
		options(1);
		// Items 1 and 3 are the speed and start-level values; LEFT and RIGHT build a new screen
		// for each change, hence again().
		assertEquals(Arrays.asList(eng(33), eng(34), eng(37), "1"), phone.items());
		phone.again(Phone.RIGHT);
		assertEquals(eng(35), phone.items().get(1));
		// LEFT from eng(34) wraps below the first speed to the last, eng(36).
		phone.again(Phone.LEFT).again(Phone.LEFT);
		assertEquals(eng(36), phone.items().get(1));
		phone.key(Phone.DOWN).again(Phone.RIGHT);
		assertEquals("2", phone.items().get(3));
		phone.again(Phone.RIGHT);
		assertEquals("1", phone.items().get(3), "no level above the one reached");
		// LEFT from 1 wraps back to 2.
		phone.again(Phone.LEFT).key(Phone.FIRE).waitScreen(8);
		assertEquals("PlayScreen", phone.screenClass());
		// Stage counts from 0: start level 2 gives stage 1, as start level 3 gives stage 2 in the
		// level-end test.
		assertEquals(1, game("stage"));
		assertEquals(3, game("speedLevel"));
		assertEquals(600, game("dropInterval"));
		assertEquals(22, game("state"));
	}

	@Test
	public void playingShowsTheTextsAndCountdownThenThePairMovesTurnsDropsAndFourInALineClear() throws Exception {
		options(0).key(Phone.FIRE).waitScreen(8).waitState(22);
		assertEquals(eng(56), textBuffer());
		phone.fireUntil(3);
		assertEquals(eng(55), textBuffer());
		phone.fireUntil(1);
		assertEquals(eng(71) + "1", textBuffer());
		phone.fireUntil(6, 31);
		// Counts the targets, the cells holding 4 or more, in the level's own jar.
		int targets = 0;
		for (int row = 0; row < 13; row++) {
			for (int col = 0; col < 8; col++) targets += cell(col, row) >= 4 ? 1 : 0;
		}
		assertEquals(3, targets);
		assertEquals(3, game("targetsLeft"));
		assertTrue(statesUntil(34).contains(31), "the countdown");

		// Row 0 holds 1, 1, a target 4 and a target 5 at column 7; pair values 0 and 1 land as 1
		// and 2.
		jar(0, 1, "11400005");
		phone.key(Phone.LEFT);
		assertEquals(2, game("pieceCol"));
		phone.key(Phone.RIGHT).key(Phone.FIRE);
		assertTrue(game("pieceVertical") == 1);
		phone.key(Phone.UP);
		assertFalse(game("pieceVertical") == 1);
		Object canvas = phone.get("canvas");
		// Reading the row and pressing DOWN in one event-thread job keeps any fall tick out from
		// between them, so pieceRow drops by exactly one.
		int row = phone.run(() -> {
			int before = game("pieceRow");
			Phone.call(canvas, "keyPressed", Phone.DOWN);
			Phone.call(canvas, "keyReleased", Phone.DOWN);
			return before;
		});
		assertEquals(row - 1, game("pieceRow"));
		// Half A lands at column 3 and completes 1, 1, 4, 1 across columns 0 to 3: one target
		// cleared for 100 points, and the jar's 2 targets fall to 1.
		drop();
		phone.waitState(34);
		assertEquals(100, game("score"));
		assertEquals(1, game("targetsLeft"));
		assertEquals(Arrays.asList(0, 0, 0, 0, 2, 0, 0, 5), Arrays.asList(cell(0, 0), cell(1, 0), cell(2, 0), cell(3, 0),
				cell(4, 0), cell(5, 0), cell(6, 0), cell(7, 0)));
	}

	@Test
	public void clearingTheLastTargetCountsEmptyCellsAndTimeBonusThenTheStoryAndTheNextLevel() throws Exception {
		// With levelReached 2 the levels run 1 to 3, and LEFT from 1 wraps to 3.
		options(2).key(Phone.DOWN).again(Phone.LEFT);
		assertEquals("3", phone.items().get(3));
		phone.key(Phone.FIRE);
		toFallingPair();
		// A single target, so this landing ends the level.
		jar(0, 1, "11400000");
		drop();
		assertEquals(Arrays.asList(37, 36, 8, 7), statesUntil(7).subList(0, 4));
		// 8 × 13 = 104 cells, all empty but half B left at column 4.
		assertEquals(3 * 103, game("emptyCellScore"), "3 points for each of the 103 empty cells");
		int elapsed = game("levelTime");
		phone.fireUntil(9);
		// Whole seconds left of 75, times 100: after 20500 ms, 100 × (75 − 20) = 5500.
		assertEquals(100 * (75 - elapsed / 1000), game("timeBonus"));
		assertEquals(100 + 3 * 103 + game("timeBonus"), game("score"));
		// Stage goes from 2 to 3, and the next level text shows 4.
		assertEquals(3, game("stage"));
		assertTrue(textBuffer().startsWith(eng(70)));
		// 01:15 is 75 seconds, the figure the bonus counts down from.
		assertTrue(textBuffer().contains(eng(69) + "01:15\\"));
		assertTrue(textBuffer().endsWith(eng(74) + game("score")));
		phone.fireUntil(21);
		assertEquals(eng(57), textBuffer());
		phone.fireUntil(1);
		assertEquals(eng(71) + "4", textBuffer());
	}

	@Test
	public void aPileThatReachesTheTopEndsTheGameAndTheGameOverMenuLeadsToTheMainMenu() throws Exception {
		options(0).key(Phone.FIRE);
		toFallingPair();
		String[] rows = new String[12];
		// Columns 3 and 4 alternate 1, 2 and 2, 1 up the jar, and column 0 has a target on every
		// other row, so no line of four forms across the 12 rows.
		for (int row = 0; row < 12; row++) rows[row] = row % 2 == 0 ? "60012000" : "00021000";
		// The pair of two 1s lands on row 11 with only two 1s in column 4, so nothing clears and
		// the pile reaches the top.
		jar(0, 0, rows);
		drop();
		phone.waitState(23);
		assertEquals(eng(67), textBuffer());
		assertEquals(0, phone.num("mode"), "the saved game is gone");
		phone.confirm(54);
		assertEquals(eng(81), phone.title());
		phone.choose(eng(82)).waitScreen(6);
	}

	@Test
	public void pauseMenuResumesRestartsAtMostThreeTimesShowsHelpQuitsAndGoesToTheMainMenu() throws Exception {
		options(0).key(Phone.FIRE);
		// LEFT_SOFT during play opens the pause menu, screen 41.
		toFallingPair().key(Phone.LEFT_SOFT).waitScreen(41);
		assertEquals(eng(31), phone.title());
		assertEquals(Arrays.asList(eng(27), eng(28), eng(29), eng(16), eng(10)), phone.items());
		phone.choose(eng(27)).waitScreen(12).waitState(34);
		phone.key(Phone.LEFT_SOFT).waitScreen(41).choose(eng(16)).waitScreen(17).key(Phone.LEFT_SOFT).waitScreen(41);
		// The first two restarts go straight back to state 1 and count tries.
		for (int tries = 1; tries <= 2; tries++) {
			phone.choose(eng(28)).waitScreen(12).waitState(1);
			assertEquals(tries, phone.num("tries"));
			phone.key(Phone.LEFT_SOFT).waitScreen(41);
		}
		// The third restart asks first on screen 60: LEFT_SOFT backs out without restarting,
		// confirming restarts.
		phone.choose(eng(28)).waitScreen(60);
		assertEquals(eng(50), phone.body());
		phone.key(Phone.LEFT_SOFT).waitScreen(41).choose(eng(28)).waitScreen(60).confirm(12);
		assertEquals(3, phone.num("tries"));
		phone.key(Phone.LEFT_SOFT).waitScreen(41);
		assertFalse(phone.items().contains(eng(28)));
		phone.choose(eng(10)).waitScreen(6);

		// A second game, this time to be quit.
		phone.choose(eng(12)).waitScreen(26).choose(eng(14)).waitScreen(29).key(Phone.FIRE);
		toFallingPair().key(Phone.LEFT_SOFT).waitScreen(41).choose(eng(29)).waitScreen(72);
		assertEquals(eng(51) + eng(49) + eng(52) + eng(54) + eng(53), phone.body());
		phone.key(Phone.LEFT_SOFT).waitScreen(41).choose(eng(29)).waitScreen(72);
		assertEquals(2, phone.num("mode"));
		// mode 2 marked the kept game; confirming the quit drops it, so screen 26 offers only
		// eng(14).
		phone.confirm(26);
		assertEquals(Arrays.asList(eng(14)), phone.items());
		assertEquals(0, phone.num("mode"));
	}

	@Test
	public void aGameLeftRunningIsKeptAndContinuesAtItsLevelSpeedAndScore() throws Exception {
		// Speed eng(36) after two RIGHTs and start level 2, so after one cleared level the stage
		// is 2.
		options(1).again(Phone.RIGHT).again(Phone.RIGHT).key(Phone.DOWN).again(Phone.RIGHT).key(Phone.FIRE);
		toFallingPair();
		jar(0, 1, "11400000");
		drop();
		phone.fireUntil(1);
		int score = game("score");
		assertEquals(2, game("stage"));
		phone.key(Phone.LEFT_SOFT).waitScreen(41).choose(eng(10)).waitScreen(6);

		// restart keeps the memory record stores, so the stored language skips the language list
		// and the kept game is offered as eng(84).
		phone.restart().boot().choose(eng(12)).waitScreen(26);
		assertEquals(Arrays.asList(eng(84), eng(14)), phone.items());
		phone.choose(eng(84)).waitScreen(58);
		assertEquals(eng(83), phone.title());
		assertEquals(eng(33) + "\\" + eng(36) + "\\\\" + eng(37) + "\\3\\\\" + eng(75) + "\\" + score, phone.body());
		phone.confirm(7).waitState(1);
		assertEquals(2, game("stage"));
		assertEquals(3, game("speedLevel"));
		assertEquals(score, game("score"));

		phone.key(Phone.LEFT_SOFT).waitScreen(41).choose(eng(10)).waitScreen(6).choose(eng(12)).waitScreen(26);
		// With a game kept, a new game asks first on screen 31; LEFT_SOFT returns to screen 26 and
		// confirming goes on to the options, screen 29.
		phone.choose(eng(14)).waitScreen(31);
		assertEquals(eng(51) + eng(54) + eng(52) + eng(54) + eng(53), phone.body());
		phone.key(Phone.LEFT_SOFT).waitScreen(26).choose(eng(14)).waitScreen(31).confirm(29);
	}
}
