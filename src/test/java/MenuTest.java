/*
 * Checks that starting passes through states 1, 2 and 3 before the title, and that five opens the
 * menu with music and frees the logo. It also checks that each next and previous key slides the
 * menu round its six items.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MenuTest {
	@Test
	public void startShowsSplashesThenTitleAndFiveOpensMenuWithMusic() {
		Phone.start();
		assertEquals(Arrays.asList((byte) 1, (byte) 2, (byte) 3), Phone.started);
		Phone.mainMenu();
		assertEquals(1, Phone.canvas.currentMusic);
		assertNull(Phone.canvas.logo_1);
	}

	@Test
	public void menuSlidesToNextAndPreviousItemAndWrapsAround() {
		Phone.mainMenu();
		// 54, 56, 52 and 50 are the MIDP key codes of 6, 8, 4 and 2.
		int[] next = { Phone.RIGHT, Phone.DOWN, 54, 56 };
		int[] previous = { Phone.LEFT, Phone.UP, 52, 50 };
		for (int i = 0; i < 4; i++) {
			slide(previous[i], 5);
			slide(next[i], 0);
			slide(next[i], 1);
			slide(previous[i], 0);
		}
	}

	private void slide(int key, int item) {
		Phone.press(key);
		Phone.waitFor(() -> GameCanvas.keysEnabled);
		assertEquals(item, GameCanvas.itemIndex);
	}
}
