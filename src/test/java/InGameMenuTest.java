/*
 * Drives the in-game menu during play and checks that leaving it returns to the level as it was.
 * Save and load are menu items 2 and 3. The tests check what a load brings back: the level, the
 * place, the items, the death count, the tiles and the bee groups.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The in-game menu: continue, help, ranking, save and load. */
public class InGameMenuTest {
	@Test
	public void menuScreensReturnToItAndContinueGoesOnWithTheLevelAsItWas() {
		Phone.level(1);
		GameCanvas c = Phone.canvas;
		Phone.walk("RRRR");
		// Soft left opens the menu in state 15, and the menu music replaces the level's.
		Phone.press(Phone.SOFT_LEFT, 15);
		assertEquals(1, c.currentMusic);
		Phone.choose(6, 9);
		Phone.press(Phone.SOFT_RIGHT, 15);
		// Going back from the screen that item 6 opens must leave the menu on item 6.
		assertEquals(6, GameCanvas.itemIndex);
		Phone.choose(4, 11);
		Phone.press(Phone.SOFT_RIGHT, 15);
		Phone.choose(1, 14);
		assertEquals(4, c.currentMusic);
		assertEquals(5, c.col);
		assertEquals(1, GameCanvas.keyCoin);
		Phone.step(Phone.RIGHT);
		assertEquals(6, c.col);
	}

	@Test
	public void loadRestoresTheSavedLevelPlaceItemsAndLives() {
		Phone.level(5);
		GameCanvas c = Phone.canvas;
		// RD dies once on level 5. The save made next is what the later load restores, after RRR
		// has moved the player and taken the fire potion.
		Phone.walk("RD");
		assertEquals(1, c.deathCount);
		Phone.press(Phone.SOFT_LEFT, 15);
		Phone.choose(2, 57);
		Phone.waitStatus(15);
		Phone.choose(1, 14);
		Phone.walk("RRR");
		assertTrue(GameCanvas.firePotion);
		Phone.press(Phone.SOFT_LEFT, 15);
		Phone.choose(3, 13);
		Phone.waitStatus(14);
		assertEquals(5, c.GameLevel);
		assertEquals(2, c.col);
		assertEquals(1, c.deathCount);
		assertTrue(GameCanvas.waterPotion);
		assertFalse(GameCanvas.firePotion);
		assertEquals(20, c.mapObjects[1][5]);
		assertEquals(0, c.mapObjects[1][2]);
		Phone.walk("RRR");
		assertEquals(5, c.col);
		assertTrue(GameCanvas.firePotion);
	}

	@Test
	public void loadKeepsOnlyTheBeeGroupsOfTheSavedLevel() {
		// Saves level 9 and then level 8, so the second save replaces the first. The load must
		// bring back no group B bees, and only level 8's bee at row 1, column 6.
		for (int level = 9; level >= 8; level--) {
			Phone.level(level);
			Phone.press(Phone.SOFT_LEFT, 15);
			Phone.choose(2, 57);
			Phone.waitStatus(15);
		}
		Phone.choose(3, 13);
		Phone.waitStatus(14);
		assertNull(Phone.canvas.beesB);
		Phone.waitFor(() -> Phone.canvas.mapObjects[1][6] == 43);
	}
}
