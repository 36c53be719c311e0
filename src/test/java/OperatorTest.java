/*
 * Starts the MIDlet with Operator-* descriptor properties and checks what each Operator-Mode adds:
 * a main-menu item with or without a prompt, or a logo or message screen at start. Phone lists
 * each platform request in requests and answers false, so no link is opened.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 11: the operator link, from the Operator-* properties of the descriptor. */
public class OperatorTest {

	private static final String URL = "http://localhost/games";

	private final Phone phone = new Phone();

	@AfterEach
	public void stop() {
		phone.stop();
	}

	/** A first start with these properties, English chosen from the language list. */
	private Phone start(String... properties) throws Exception {
		// FIRE picks the highlighted entry of the first start's language list.
		return phone.start(properties).boot().key(Phone.FIRE);
	}

	@Test
	public void modeTwoOffersTheItemAndItsPromptAsksTheHostToOpenTheUrlThenTheMainMenuReturns() throws Exception {
		// The menu text comes from the -en key and the prompt from the -gn key in the same English
		// run.
		start("Operator-Mode: 2", "Operator-Menu-en: More games", "Operator-Prompt-gn: Visit the shop?", "Operator-URL: " + URL)
				.waitScreen(6);
		assertEquals("More games", phone.items().get(3));
		phone.choose("More games").waitScreen(77);
		assertEquals("More games", phone.title());
		assertEquals("Visit the shop?", phone.body());
		// Confirming the prompt makes one platform request for the URL and returns to the main
		// menu.
		phone.confirm(6);
		assertEquals(Arrays.asList(URL), phone.requests);
	}

	@Test
	public void modeOneWithoutPromptEndsTheMidletAfterTheRequest() throws Exception {
		start("Operator-Mode: 1", "Operator-Menu-gn: More games", "Operator-URL: " + URL).waitScreen(6);
		phone.choose("More games");
		// Without a prompt, choosing the item requests the URL at once and the MIDlet exits.
		Phone.waitFor(() -> (Boolean) phone.get("exitNotified"));
		assertEquals(Arrays.asList(URL), phone.requests);
	}

	@Test
	public void modeThreeShowsTheOperatorLogoAtStart() throws Exception {
		start("Operator-Mode: 3", "Operator-Logo: s_gs60.png").waitScreen(75);
		assertEquals("SplashScreen", phone.screenClass());
		// The resource path gets a leading slash.
		assertEquals("/s_gs60.png", Phone.get(phone.get("currentScreen"), "imagePath"));
		int first = phone.num("currentScreen.frameCount") + 1;
		// Timing starts at a repaint: ten more frames at 200 ms take about 2000 ms, and 2200 are
		// allowed.
		Phone.waitFor(() -> phone.num("currentScreen.frameCount") >= first);
		long start = System.currentTimeMillis();
		Phone.waitFor(() -> phone.num("currentScreen.frameCount") >= first + 10);
		assertTrue(System.currentTimeMillis() - start < 2200, "the logo repaints every 200 ms, as it asks");
		phone.key(Phone.FIRE).waitScreen(6);
	}

	@Test
	public void modeThreeWithoutLogoShowsTheOperatorMessage() throws Exception {
		start("Operator-Mode: 3", "Operator-Message-gn: Get more games at", "Operator-URL: " + URL).waitScreen(76);
		// The message and the URL are joined with one space.
		assertEquals("Get more games at " + URL, phone.body());
		phone.confirm(6);
	}
}
