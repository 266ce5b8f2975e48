import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Runs the MIDlet in MicroEmulator's headless device and drives it by its key codes. */
public class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, FIVE = 53;

	static GameCanvas canvas;

	/** The states the game went through while it started. */
	static List<Byte> started = new ArrayList<Byte>();

	/** Starts the phone once for the test class and waits for the title screen. */
	static synchronized GameCanvas start() {
		if (canvas == null) {
			Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
			waitFor(() -> {
				if (started.isEmpty() || started.get(started.size() - 1) != GameCanvas.status) {
					started.add(GameCanvas.status);
				}
				return GameCanvas.status == 3;
			});
			canvas = GameMIDlet.gameCanvas;
		}
		return canvas;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
	}

	static Display screen() {
		return display().getDisplay();
	}

	/** Presses and releases a key, and waits until a frame of the game has read it. */
	static void press(int code) {
		AtomicBoolean delivered = new AtomicBoolean();
		display().keyPressed(code);
		display().keyReleased(code);
		screen().callSerially(() -> delivered.set(true));
		waitFor(() -> delivered.get() && GameCanvas.last_key == 0);
	}

	/** Presses a key and waits until the game is in the given state. */
	static void press(int code, int status) {
		press(code);
		waitStatus(status);
	}

	static void waitStatus(int status) {
		waitFor(() -> GameCanvas.status == status);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out in state " + GameCanvas.status);
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** From the title screen, opens the main menu. */
	static void mainMenu() {
		start();
		if (GameCanvas.status == 3) {
			press(FIVE, 4);
		}
	}

	/** Slides the menu to the item, the shorter way round. */
	static void slideTo(int item) {
		int items = GameCanvas.status == 4 ? GameCanvas.titleMenuCount
				: GameCanvas.gameMenuCount;
		while (GameCanvas.itemIndex != item) {
			int before = GameCanvas.itemIndex;
			press((item - before + items) % items <= items / 2 ? RIGHT : LEFT);
			waitFor(() -> GameCanvas.itemIndex != before && GameCanvas.keysEnabled);
		}
	}

	/** In a menu, chooses the item and waits for the state it opens. */
	static void choose(int item, int status) {
		slideTo(item);
		press(SELECT, status);
	}

	/** From the main menu, starts a new game, skips the story and waits for level 1. */
	static void newGame() {
		choose(0, 32);
		press(SOFT_RIGHT);
		waitStatus(14);
	}

	/** Starts level n the way the game starts the next level, from the in-game menu. */
	static void level(int n) {
		mainMenu();
		if (GameCanvas.status == 9) {
			press(SOFT_RIGHT);
		}
		if (GameCanvas.status == 4) {
			newGame();
		}
		if (GameCanvas.status == 14) {
			press(SOFT_LEFT, 15);
		}
		canvas.showpop = false;
		canvas.iniItems();
		canvas.GameLevel = (byte) n;
		GameCanvas.status = 12;
		waitStatus(14);
	}

	/** Walks a route of steps: R, L, U and D. */
	static void walk(String route) {
		for (int i = 0; i < route.length(); i++) {
			step(new int[] { RIGHT, LEFT, UP, DOWN }["RLUD".indexOf(route.charAt(i))]);
		}
	}

	/** In play, steps once and waits until the step, and whatever it set off, is over. */
	static void step(int code) {
		press(code);
		settle();
	}

	static boolean moving() {
		return GameCanvas.status >= 17 && GameCanvas.status <= 25;
	}

	/** Waits until two frames in a row are drawn with the player standing still. */
	static void settle() {
		do {
			waitFor(() -> !moving());
			for (int frame = 0; frame < 2 && !moving(); frame++) {
				boolean drawn = canvas.movesign;
				waitFor(() -> canvas.movesign != drawn || moving());
			}
		} while (moving());
	}
}
