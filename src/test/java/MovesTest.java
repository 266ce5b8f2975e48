/*
 * Plays the movement levels and checks where the player stops after each step, with and without
 * the potion that cancels a tile's effect.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Ice, conveyors, portals, switches and toggles. */
public class MovesTest {
	GameCanvas c = Phone.start();

	@Test
	public void iceSlidesTurningAsideThenOneStepButNotWithTheIcePotion() {
		Phone.level(6);
		// One step right on ice ends at row 4, column 5, because the slide turns aside and carries
		// on.
		Phone.step(Phone.RIGHT);
		assertEquals(4, c.row);
		assertEquals(5, c.col);
		assertFalse(GameCanvas.icePotion);
		// Stepping left reaches column 3 and takes the ice potion; after that, a step right moves
		// just one tile.
		Phone.step(Phone.LEFT);
		assertEquals(3, c.col);
		assertTrue(GameCanvas.icePotion);
		Phone.step(Phone.RIGHT);
		assertEquals(4, c.col);
	}

	@Test
	public void conveyorsCarryThePlayerButNotWithTheBeltPotion() {
		Phone.level(7);
		Phone.step(Phone.RIGHT);
		assertEquals(2, c.row);
		assertEquals(2, c.col);
		Phone.walk("LRRU");
		assertTrue(GameCanvas.beltPotion);
		assertEquals(1, c.row);
		assertEquals(3, c.col);
	}

	@Test
	public void portalLandsThePlayerOnePastItsDestination() {
		Phone.level(12);
		// RRR ends at row 5, column 3, and one step left lands at row 1, column 5, one tile past
		// the portal's destination.
		Phone.walk("RRR");
		assertEquals(5, c.row);
		assertEquals(3, c.col);
		Phone.step(Phone.LEFT);
		assertEquals(1, c.row);
		assertEquals(5, c.col);
	}

	@Test
	public void eitherTriggerOfASwitchTurnsItOnAndOff() {
		Phone.level(10);
		// DD reaches one trigger and RR the other, and each moves the 25 between row 1 and row 3
		// of column 5.
		Phone.walk("DD");
		assertEquals(0, c.mapObjects[1][5]);
		assertEquals(25, c.mapObjects[3][5]);
		Phone.walk("RR");
		assertEquals(25, c.mapObjects[1][5]);
		assertEquals(0, c.mapObjects[3][5]);
		Phone.walk("LRLUURRR");
		assertEquals(5, c.col);
	}

	@Test
	public void toggleSwapsItsTwoTilesOnEachPress() {
		Phone.level(11);
		// Each press moves 26 between row 2, column 1 and row 1, column 5.
		Phone.step(Phone.RIGHT);
		assertEquals(0, c.mapObjects[1][5]);
		assertEquals(26, c.mapObjects[2][1]);
		Phone.walk("DD");
		assertEquals(26, c.mapObjects[1][5]);
		assertEquals(0, c.mapObjects[2][1]);
		Phone.walk("UURRR");
		assertEquals(5, c.col);
	}
}
