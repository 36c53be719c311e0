import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The game in MicroEmulator without a window (../shared/host.md), driven as a player does. */
public final class Phone {

	/**
	 * These are the negative key codes MicroEmulator's default device passes to the canvas.
	 */
	public static final int FIRE = -5, LEFT_SOFT = -6, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * Every URL the game passed to platformRequest, in order.
	 */
	public final List<String> requests = new ArrayList<>();
	/** The screens that boot() saw, in order. */
	public final List<Integer> seen = new ArrayList<>();
	/**
	 * This is kept across restart() so a new MIDlet finds what the last one stored. It is null in
	 * a new Phone, so each Phone starts with empty stores.
	 */
	private RecordStoreManager rms;
	private String jad;
	public MIDlet midlet;

	/** Starts the game with the properties of a descriptor made of these lines (none: no descriptor). */
	public Phone start(String... properties) throws Exception {
		// jad is reset so that a start without properties runs without a descriptor, even after a
		// start with one.
		jad = null;
		if (properties.length > 0) {
			File file = File.createTempFile("gs60dex", ".jad");
			file.deleteOnExit();
			Files.write(file.toPath(), Arrays.asList(properties), StandardCharsets.UTF_8);
			jad = file.getPath();
		}
		return restart();
	}

	/** Ends the running game, if any, and starts it again on the same record stores. */
	public Phone restart() {
		stop();
		// This is set before any device object is built, so AWT runs without a display.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			final DisplayComponent component = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Resources load through the running MIDlet's class, which means from target/classes.
			public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
			// Answering false opens nothing and tells the MIDlet it need not exit.
			public boolean platformRequest(String url) { requests.add(url); return false; }
		};
		Common common = new Common(context);
		// "memory" keeps the record stores in this process only. gs60dex is the MIDlet class.
		List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes", "gs60dex"));
		if (jad != null) params.addAll(Arrays.asList("--propertiesjad", jad));
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// This must come after initParams, which makes a new manager, and before initMIDlet, which
		// starts the game on that manager.
		if (rms != null) common.setRecordStoreManager(rms);
		rms = common.getRecordStoreManager();
		common.initMIDlet(true);
		// Wait until the bridge's current MIDlet is the game before keeping it.
		waitFor(() -> current().getClass().getName().equals("gs60dex"));
		midlet = current();
		return this;
	}

	public void stop() {
		// A MIDlet that ended itself is not destroyed again. midlet is then null, so a second
		// stop() does nothing.
		if (midlet != null && !(Boolean) get("exitNotified")) call(midlet, "destroyApp", true);
		midlet = null;
	}

	private static MIDlet current() {
		return (MIDlet) read(MIDletBridge.class, null, "currentMIDlet");
	}

	public static void waitFor(BooleanSupplier condition) {
		// The wait is 30 seconds, polled every 20 ms. Timing out fails the test instead of hanging
		// it.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs on the host's event thread, between two paints, as the game's own key and paint handling does. */
	public <T> T run(Callable<T> job) {
		CompletableFuture<T> result = new CompletableFuture<>();
		// result.get() blocks until the job has run, so never call run() from the event thread,
		// which would wait on itself.
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				result.complete(job.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		try {
			return result.get();
		} catch (Exception e) {
			// The job's own exception arrives as the cause.
			throw new AssertionError(e.getCause());
		}
	}

	/** Presses and releases a key on the game's canvas. */
	public Phone key(int code) {
		Object canvas = get("canvas");
		// Press and release are two events, as from a real key, so the game handles each in its
		// own turn.
		run(() -> call(canvas, "keyPressed", code));
		run(() -> call(canvas, "keyReleased", code));
		return this;
	}

	/** Waits until the menu has gone to this screen and the game takes keys again. */
	public Phone waitScreen(int id) {
		// The menu's target alone is not enough: the transition must also be over and a screen
		// built.
		waitFor(() -> num("menu.nextScreen") == id && get("nextScreen") == null && num("screenState") == 0
				&& get("currentScreen") != null);
		return this;
	}

	/** Presses a key that builds the screen that shows anew, and waits for the new one. */
	public Phone again(int code) {
		// Screens are compared by identity, since the key builds a new screen object of the same
		// kind.
		Object before = get("currentScreen");
		key(code);
		waitFor(() -> get("currentScreen") != before && get("nextScreen") == null && num("screenState") == 0);
		return this;
	}

	/** Presses fire, a page at a time, until the menu goes to this screen. */
	public Phone confirm(int id) {
		while (num("menu.nextScreen") != id) key(FIRE).pause(300);
		return waitScreen(id);
	}

	/** Presses fire, a page of text at a time, until the game is in one of these states. */
	public Phone fireUntil(int... states) {
		// fireUntil has its own deadline so the failure can name the state it stuck in.
		long end = System.currentTimeMillis() + 30000;
		while (Arrays.stream(states).noneMatch(s -> s == num("playScreen.state.state"))) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out in state " + num("playScreen.state.state"));
			key(FIRE).pause(300);
		}
		return this;
	}

	public Phone pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		return this;
	}

	/** Waits until the game plays in this state. */
	public Phone waitState(int state) {
		waitFor(() -> num("playScreen.state.state") == state && num("screenState") == 0);
		return this;
	}

	/** Moves the game's clock on, as if that much time had passed. */
	public void later(long ms) {
		// Elapsed time counts from startTime, so moving startTime back by ms adds ms to every time
		// read from it.
		run(() -> set("startTime", num("startTime") - ms));
	}

	public String screenClass() {
		return get("currentScreen").getClass().getName();
	}

	/** The title of the menu or text screen that shows. */
	public String title() {
		Object screen = get("currentScreen");
		// ListScreen2 keeps its title in header.hint, and the other screens keep theirs in
		// menuItem.hint.
		return (String) get(screen, screen.getClass().getName().equals("ListScreen2") ? "header.hint" : "menuItem.hint");
	}

	/** The text of the text screen that shows. */
	public String body() {
		return (String) get(get("currentScreen"), "text");
	}

	public List<String> items() {
		List<String> titles = new ArrayList<>();
		for (Object item : (Vector<?>) get(get("currentScreen"), "items")) titles.add((String) get(item, "title"));
		return titles;
	}

	/** Moves the selection of the menu that shows to this item and confirms it. */
	public Phone choose(String item) {
		// Items are matched by title, and an absent one fails with the list shown.
		int index = items().indexOf(item);
		if (index < 0) throw new AssertionError(item + " not in " + items());
		while (num(get("currentScreen"), "selected") != index) key(DOWN);
		return key(FIRE);
	}

	/** Line `entry` of text/<loc>.txt, the source of the text tables. */
	public static String text(String loc, int entry) {
		try {
			// Entries count from 0. The path is relative, so the tests run from the project root.
			return Files.readAllLines(Paths.get("text", loc + ".txt"), StandardCharsets.UTF_8).get(entry);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** From the start: the splashes and the title, to the language list or the main menu. */
	public Phone boot() {
		seen.clear();
		waitFor(() -> {
			// menu is null until the MIDlet has built it.
			if (get("menu") == null) return false;
			int id = num("menu.nextScreen");
			if (seen.isEmpty() || seen.get(seen.size() - 1) != id) seen.add(id);
			// Screens 6, 74 and 73 end the start.
			if (id == 6 || id == 74 || id == 73) return true;
			// On each settled screen except 4, the clock moves a second on, so timed splashes pass
			// without waiting.
			if (id != 4 && num("screenState") == 0) later(1000);
			return false;
		});
		// Keys go in only after the last transition has finished.
		waitFor(() -> num("screenState") == 0 && get("nextScreen") == null);
		return this;
	}

	/**
	 * Lays out the jar of the game, a string a row from the bottom, a digit a column (1-3 capsule halves, 4-6
	 * targets; what a row leaves out is empty); the halves stand alone. Call it inside run().
	 */
	public void jar(String... rows) {
		Object game = get("playScreen.state");
		int[] board = (int[]) get(game, "boardBits");
		byte[][] flags = (byte[][]) get(game, "cellFlags");
		// All bits and masks are cleared, so nothing of an earlier layout stays marked.
		Arrays.fill(board, 0);
		Arrays.fill((int[]) get(game, "lowColumnMasks"), 0);
		Arrays.fill((int[]) get(game, "highColumnMasks"), 0);
		int targets = 0;
		for (int row = 0; row < 13; row++) {
			for (int col = 0; col < 8; col++) {
				// Missing rows and columns are 0: jar("", "22") leaves row 0 empty.
				int value = row < rows.length && col < rows[row].length() ? rows[row].charAt(col) - '0' : 0;
				// Column c takes bits 4c to 4c + 3, so "11400005" makes 0x50000411.
				board[row] |= value << 4 * col;
				flags[col][row] = (byte) (value >= 1 && value <= 3 ? 0 : 5);
				targets += value >= 4 ? 1 : 0;
			}
		}
		set("playScreen.state.targetsLeft", targets);
		set("forceRepaint", true);
	}

	public Object get(String path) {
		return get(midlet, path);
	}

	public int num(String path) {
		return num(midlet, path);
	}

	public boolean set(String path, Object value) {
		int dot = path.lastIndexOf('.');
		// With no dot the field belongs to the MIDlet. Otherwise the path before the last dot
		// names the owner.
		Object owner = dot < 0 ? midlet : get(path.substring(0, dot));
		String name = path.substring(dot + 1);
		try {
			Field f = field(owner.getClass(), name);
			Class<?> type = f.getType();
			// Primitive fields take any Number, narrowed to their type.
			if (type == byte.class) f.setByte(owner, ((Number) value).byteValue());
			else if (type == int.class) f.setInt(owner, ((Number) value).intValue());
			else if (type == long.class) f.setLong(owner, ((Number) value).longValue());
			else f.set(owner, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		// set returns true so it can be the value of a run() job.
		return true;
	}

	public static Object get(Object owner, String path) {
		// Each name reads a field of the previous value, and a null on the way throws
		// NullPointerException.
		for (String name : path.split("\\.")) owner = read(owner.getClass(), owner, name);
		return owner;
	}

	public static int num(Object owner, String path) {
		Object value = get(owner, path);
		// Booleans read as 1 and 0.
		return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
	}

	private static Object read(Class<?> type, Object owner, String name) {
		try {
			return field(type, name).get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> type, String name) {
		// The search runs up the superclasses, so inherited private fields are found too.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name + " in " + type);
	}

	public static Object call(Object target, String name, Object... args) {
		// Only public methods count, matched by name and argument count. The first overload found
		// is called, whatever its types.
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					// a method handle: JDK reflection would define its accessors in MicroEmulator's class loader, which refuses them
					m.setAccessible(true);
					return MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
				} catch (Throwable e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}
}
