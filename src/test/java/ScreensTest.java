/*
 * Opens each screen of the main menu in turn and checks its keys. These are the help scrolling,
 * the sound setting, loading with nothing saved and the ranking, and each screen returns to the
 * menu in state 4.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The screens of the main menu: help, sound and ranking. */
public class ScreensTest {
	@BeforeClass
	public static void menu() {
		Phone.mainMenu();
	}

	@Test
	public void helpScrollsWithinItsLinesAndReturns() {
		Phone.choose(2, 11);
		assertTrue(GameCanvas.helpLineCount > 5);
		for (int i = 0; i < GameCanvas.helpLineCount; i++) {
			Phone.press(Phone.DOWN);
		}
		// Scrolling stops at 5 - helpLineCount. With 8 lines, counter stops at -3 after eight
		// presses, and UP raises it to -2.
		assertEquals(5 - GameCanvas.helpLineCount, GameCanvas.counter);
		Phone.press(Phone.UP);
		assertEquals(6 - GameCanvas.helpLineCount, GameCanvas.counter);
		for (int i = 0; i < GameCanvas.helpLineCount; i++) {
			// Key 50, the MIDP code of 2, scrolls up like UP and stops at 0.
			Phone.press(50);
		}
		assertEquals(0, GameCanvas.counter);
		Phone.press(Phone.SOFT_RIGHT, 4);
	}

	@Test
	public void soundTurnsOffAndOnAndBackReturns() {
		Phone.choose(3, 10);
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameCanvas.soundIndex);
		// Select with sound off returns to the menu with the music stopped and the player
		// released. Later, five confirms sound on just as select does and restarts music 1.
		Phone.press(Phone.SELECT, 4);
		assertFalse(Phone.canvas.bPlayingSound);
		assertNull(GameCanvas.dataManager.player);
		Phone.press(Phone.SELECT, 10);
		Phone.press(Phone.LEFT);
		assertEquals(0, GameCanvas.soundIndex);
		Phone.press(Phone.FIVE, 4);
		assertTrue(Phone.canvas.bPlayingSound);
		assertEquals(1, Phone.canvas.currentMusic);
		Phone.press(Phone.SELECT, 10);
		Phone.press(Phone.SOFT_RIGHT, 4);
	}

	@Test
	public void loadWithNothingSavedShowsNoRecordMessageThenMenu() {
		Phone.choose(1, 29);
		Phone.waitStatus(4);
	}

	@Test
	public void rankingShowsFiveZeroScoresAndBackReturnsToItsItem() {
		Phone.choose(4, 9);
		assertArrayEquals(new String[] { "0", "0", "0", "0", "0" }, GameCanvas.rankShow);
		Phone.press(Phone.SOFT_RIGHT, 4);
		// Back returns to the menu on the item that opened the ranking.
		assertEquals(4, GameCanvas.itemIndex);
	}
}
