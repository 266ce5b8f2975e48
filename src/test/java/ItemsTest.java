/*
 * Walks set routes through levels 2, 3, 4 and 14. It checks which tiles block the player, what
 * gets picked up and how a pushed box changes the map.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Keys, doors, the coin door, boxes, obstacles and the "!" tile. */
public class ItemsTest {
	GameCanvas c = Phone.start();

	@Test
	public void eachDoorOpensOnlyWithTheKeyOfItsColourAndSpendsIt() {
		Phone.level(2);
		// RRRR stops at column 4 with key B held, because the door at column 5 stays shut. The
		// detour collects the key that opens it, and that key is spent.
		Phone.walk("RRRR");
		assertEquals(1, GameCanvas.keyB);
		assertEquals(4, c.col);
		Phone.walk("LLLDDRRRRLLLLUURRRR");
		assertEquals(5, c.col);
		assertEquals(0, GameCanvas.keyA);
		Phone.walk("RRR");
		assertEquals(8, c.col);
		assertEquals(0, GameCanvas.keyB + GameCanvas.keyC + GameCanvas.keyD);
	}

	@Test
	public void coinDoorOpensOnceEveryCoinOfTheLevelIsTaken() {
		// The coin door at column 5 blocks until the detour has taken the level's coins; then it
		// opens and its cell holds 45.
		Phone.level(3);
		Phone.walk("RRRR");
		assertEquals(4, c.col);
		Phone.walk("LLLDDUURRRR");
		assertEquals(5, c.col);
		assertEquals(45, c.mapObjects[1][5]);
	}

	@Test
	public void pushedBoxFillsWaterAndFireButStopsAtAWallOrAnItem() {
		Phone.level(4);
		Phone.step(Phone.DOWN);
		assertEquals(1, c.row);
		assertEquals(2, c.mapObjects[2][1]);
		// Putting 40 in the box's path makes the push fail, so the player stays at column 1.
		// Clearing it lets the next push move the box onto row 1, column 3, which sets that cell's
		// background to 45.
		c.mapObjects[1][3] = 40;
		Phone.step(Phone.RIGHT);
		assertEquals(1, c.col);
		assertEquals(40, c.mapObjects[1][3]);
		c.mapObjects[1][3] = 0;
		Phone.step(Phone.RIGHT);
		assertEquals(45, c.mapBg[1][3]);
		assertEquals(0, c.mapObjects[1][3]);
		Phone.walk("RRR");
		assertEquals(45, c.mapBg[1][6]);
		Phone.walk("RR");
		assertEquals(7, c.col);
	}

	@Test
	public void exclamationTakesKeysAndPotionsAndObstaclesBlock() {
		// Stepping onto the "!" tile takes away the water potion and key A just picked up; the
		// routes after it check that obstacles block.
		Phone.level(14);
		Phone.step(Phone.DOWN);
		assertEquals(1, c.row);
		Phone.walk("RR");
		assertTrue(GameCanvas.waterPotion);
		assertEquals(1, GameCanvas.keyA);
		Phone.step(Phone.RIGHT);
		assertFalse(GameCanvas.waterPotion);
		assertEquals(0, GameCanvas.keyA);
		Phone.walk("DRR");
		assertEquals(5, c.col);
		Phone.walk("LLLD");
		assertEquals(2, c.row);
		Phone.walk("RRRURR");
		assertEquals(1, c.row);
		assertEquals(7, c.col);
	}
}
