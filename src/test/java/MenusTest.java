/*
 * Walks the screens outside play: the first start's language list and the stored choice, changing
 * language from the main menu, the exit question and the help pages. Each test boots a fresh
 * MIDlet and picks menu items by their text from the text/<loc>.txt files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 1 to 4: start, language, main menu and exit, help. */
public class MenusTest {

	private final Phone phone = new Phone();

	@AfterEach
	public void stop() {
		phone.stop();
	}

	private static String eng(int entry) {
		return Phone.text("eng", entry);
	}

	@Test
	public void firstRunShowsTheLanguageListThenTheMainMenuOnceALanguageIsStored() throws Exception {
		phone.start().boot();
		// Screen ids from boot(): the splashes and title, then 73, the language list, since no
		// language is stored yet.
		assertEquals(Arrays.asList(1, 63, 2, 4, 73), phone.seen);
		assertEquals(eng(7), phone.title());
		assertEquals(Arrays.asList(eng(0), eng(1), eng(5), eng(3), eng(2), eng(4), eng(6)), phone.items());
		phone.key(Phone.FIRE).waitScreen(6);
		phone.restart().boot();
		// The second start on the same record stores skips the list and goes straight to the main
		// menu.
		assertEquals(Arrays.asList(1, 63, 2, 4, 6), phone.seen);
		assertEquals(eng(9), phone.title());
	}

	@Test
	public void chosenLanguageLoadsItsTextsAndIsUsedAtTheNextStart() throws Exception {
		// eng(3) is the entry that loads the ger texts.
		phone.start().boot().choose(eng(3)).waitScreen(6);
		assertEquals("ger", phone.get("localizer.locale"));
		assertEquals(Arrays.asList(Phone.text("ger", 12), Phone.text("ger", 7), Phone.text("ger", 26), Phone.text("ger", 43)),
				phone.items());
		phone.choose(Phone.text("ger", 7)).waitScreen(74);
		assertEquals(Phone.text("ger", 7), phone.title());
		// The language list's entries equal their eng lines even under ger; picking eng(2)
		// switches the texts to czh.
		phone.choose(eng(2)).waitScreen(6);
		assertEquals(Phone.text("czh", 12), phone.items().get(0));
		// The czh choice was stored, so a restart comes back in czh.
		phone.restart().boot();
		assertEquals("czh", phone.get("localizer.locale"));
		assertEquals(Phone.text("czh", 26), phone.items().get(2));
	}

	@Test
	public void exitAsksFirstAndEndsTheMidletWhenConfirmed() throws Exception {
		phone.start().boot().key(Phone.FIRE).waitScreen(6);
		phone.choose(eng(43)).waitScreen(24);
		assertEquals(eng(30), phone.body());
		// LEFT_SOFT backs out of the exit question; FIRE on it ends the MIDlet.
		phone.key(Phone.LEFT_SOFT).waitScreen(6);
		phone.choose(eng(43)).waitScreen(24).key(Phone.FIRE);
		Phone.waitFor(() -> (Boolean) phone.get("exitNotified"));
	}

	@Test
	public void helpShowsTheThreeHowToPlayPagesAndTheVersion() throws Exception {
		phone.start().boot().key(Phone.FIRE).waitScreen(6);
		phone.choose(eng(26)).waitScreen(16);
		assertEquals(eng(25), phone.title());
		phone.choose(eng(16)).waitScreen(17);
		assertEquals(Arrays.asList(eng(20), eng(21), eng(22)), phone.items());
		for (int page = 0; page < 3; page++) {
			// Pages 0 to 2 are screens 64 to 66, with bodies eng(78) to eng(80).
			phone.choose(eng(20 + page)).waitScreen(64 + page);
			assertEquals(eng(20 + page), phone.title());
			assertEquals(eng(78 + page), phone.body());
			phone.key(Phone.LEFT_SOFT).waitScreen(17);
		}
		phone.key(Phone.LEFT_SOFT).waitScreen(16).choose(eng(24)).waitScreen(18);
		assertEquals(eng(76) + "1.0.4" + eng(77), phone.body());
		phone.key(Phone.LEFT_SOFT).waitScreen(16).key(Phone.LEFT_SOFT).waitScreen(6);
	}
}
