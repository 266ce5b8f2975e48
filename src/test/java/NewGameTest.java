/*
 * Starts a new game from the main menu, skips the story and checks the first level. It then hides
 * the canvas behind a Form, checks that play pauses and the music stops, and checks that both go
 * on once the canvas is shown again.
 */
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NewGameTest {
	@BeforeClass
	public static void menu() {
		Phone.mainMenu();
	}

	@Test
	public void storyIsSkippedThenLoadingBarThenLevelOneWithMusic() {
		GameCanvas c = Phone.canvas;
		Phone.choose(0, 32);
		assertEquals(0, c.currentMusic);
		// The story object is only checked once counter passes 3; soft right then frees it.
		Phone.waitFor(() -> GameCanvas.counter > 3);
		assertNotNull(c.introduce);
		Phone.press(Phone.SOFT_RIGHT, 13);
		assertNull(c.introduce);
		Phone.waitStatus(14);
		assertEquals(1, c.GameLevel);
		assertEquals(4, c.currentMusic);
		assertEquals(3, c.coinTotal);
		assertEquals(42, c.mapObjects[c.row][c.col]);
	}

	@Test
	public void hiddenGameStopsMusicAndPausesThenGoesOnWhenShown() {
		GameCanvas c = Phone.canvas;
		// Starts a game only if none is in play, so the test does not depend on running after the
		// first one.
		if (GameCanvas.status != 14) {
			Phone.newGame();
		}
		Phone.screen().setCurrent(new Form("call"));
		Phone.waitFor(() -> !GameCanvas.GameRunFlag);
		assertNull(GameCanvas.dataManager.player);
		// A short call: long enough for the JIT to compile the loop that waits while hidden.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		Phone.screen().setCurrent(c);
		Phone.waitFor(() -> GameCanvas.GameRunFlag);
		assertEquals(4, c.currentMusic);
		assertNotNull(GameCanvas.dataManager.player);
		int col = c.col;
		// One step right moving one column shows that key input works again after resuming.
		Phone.step(Phone.RIGHT);
		assertEquals(col + 1, c.col);
	}
}
