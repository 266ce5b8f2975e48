/*
 * Plays whole levels and checks the score panel and the move to the next level. It also checks
 * what a death costs and how the end screen and the fail screen put the total score into the
 * ranking.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** Playing, winning and losing levels. */
public class PlayTest {
	@Test
	public void levelOneIsWalkedAndWonThenScorePanelAndFiveStartsLevelTwo() {
		Phone.level(1);
		GameCanvas c = Phone.canvas;
		Phone.step(Phone.UP);
		assertEquals(1, c.row);
		Phone.walk("RRRR");
		assertEquals(1, GameCanvas.keyCoin);
		assertEquals(0, c.mapObjects[1][5]);
		Phone.walk("DDRDDRRRRRDDD");
		assertEquals(3, GameCanvas.keyCoin);
		Phone.step(Phone.RIGHT);
		Phone.waitStatus(30);
		// Three coins at 50 each plus 50 more gives 200.
		assertEquals(3 * 50 + 50, c.levelScore);
		Phone.press(Phone.FIVE);
		Phone.waitStatus(14);
		assertEquals(2, c.GameLevel);
		// Level 2 starts with no coins taken and one coin to take.
		assertEquals(0, GameCanvas.keyCoin);
		assertEquals(1, c.coinTotal);
	}

	@Test
	public void deathCostsTwentyAndAfterLevelTwentyTheEndScreenPutsTheScoreIntoTheRanking() {
		Phone.level(19);
		GameCanvas c = Phone.canvas;
		int before = c.totalScore;
		Phone.walk("RRRR");
		assertEquals(1, c.deathCount);
		Phone.step(Phone.DOWN);
		Phone.waitStatus(30);
		// 50 + 50 less 20 for the one death gives 80, and the same 80 is added to the total.
		assertEquals(50 + 50 - 20, c.levelScore);
		assertEquals(before + 80, c.totalScore);
		Phone.press(Phone.FIVE);
		Phone.waitStatus(14);
		Phone.walk("RRRRRRRR");
		Phone.waitStatus(30);
		int total = c.totalScore;
		Phone.press(Phone.FIVE, 31);
		// Reads hearts into a local first, so the null check and the frame check look at the same
		// array.
		Phone.waitFor(() -> {
			FrameAnimation[] hearts = c.hearts;
			return hearts == null || hearts[0].currentFrame == 0;
		});
		assertNotNull(c.endImage);
		Phone.waitStatus(9);
		assertNull(c.endImage);
		// After the end screen the game is back at level 1, and the ranking's first entry is the
		// total from the last level.
		assertEquals(1, c.GameLevel);
		assertEquals("" + total, GameCanvas.rankShow[0]);
	}

	@Test
	public void thirdDeathOnATrapPlaysFailScreenThenFivePutsScoreIntoRanking() {
		Phone.level(13);
		GameCanvas c = Phone.canvas;
		// Setting the total to 70 makes the ranking entry known in advance.
		c.totalScore = 70;
		Phone.step(Phone.RIGHT);
		// Each of the first two deaths sends the player back to column 2; the third press leads
		// through states 27 and 28.
		for (int death = 1; death <= 2; death++) {
			Phone.step(Phone.RIGHT);
			assertEquals(death, c.deathCount);
			assertEquals(2, c.col);
		}
		Phone.press(Phone.RIGHT);
		Phone.waitStatus(27);
		Phone.waitStatus(28);
		Phone.press(Phone.FIVE, 9);
		assertEquals(1, c.GameLevel);
		assertEquals("70", GameCanvas.rankShow[0]);
	}
}
