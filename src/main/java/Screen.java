/**
 * Holds a game reference and gives empty, overridable hooks for entry, ticks, rendering and key
 * events.
 */
public class Screen {

	public gs60dex game;

	/**
	 * Private, so outside code must supply a game when creating one.
	 */
	private Screen() {
	}

	public Screen(gs60dex game) {
		this.game = game;
	}

	public void onEnter(int trigger) {
	}

	public void onTick(int timeout) {
	}

	public void render() {
	}

	public void onKeyPressed(int code) {
	}

	public void onKeyReleased(int code) {
	}

}
