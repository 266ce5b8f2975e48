/*
 * Plays three hazard levels and checks the deaths, where the player stands afterwards and how the
 * bees move.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Water, fire and bees. */
public class HazardsTest {
	/**
	 * Phone.start only starts the phone the first time, so every test instance shares one running
	 * game.
	 */
	GameCanvas c = Phone.start();

	@Test
	public void waterAndFireKillWithoutTheirPotionAndNotWithIt() {
		Phone.level(5);
		Phone.press(Phone.DOWN);
		Phone.waitStatus(21);
		Phone.settle();
		// The death in state 21 puts the player back on row 1; the next hazard kills in state 22.
		assertEquals(1, c.row);
		assertEquals(1, c.deathCount);
		Phone.walk("R");
		Phone.press(Phone.DOWN);
		Phone.waitStatus(22);
		Phone.settle();
		assertEquals(1, c.row);
		assertEquals(2, c.deathCount);
		Phone.walk("RRRR");
		assertEquals(6, c.col);
		assertEquals(2, c.deathCount);
	}

	@Test
	public void beeMovesAlongItsPathAndStingsThePlayerBackOneTile() {
		Phone.level(8);
		Phone.walk("RRRR");
		// Waits for the cell in column 6 to hold 43 at rows 3, 2 and 1 in turn; r is a final copy
		// for the lambda.
		for (int row = 3; row >= 1; row--) {
			int r = row;
			Phone.waitFor(() -> c.mapObjects[r][6] == 43);
		}
		Phone.press(Phone.RIGHT);
		Phone.waitStatus(25);
		Phone.settle();
		assertEquals(5, c.col);
		assertEquals(1, c.deathCount);
	}

	@Test
	public void beesOfEachTypeMoveInTheirOwnGroup() {
		Phone.level(9);
		int[] cols = { 3, 6, 9, 12 };
		// Each of the four groups has four members, and in each column the 43 must move from row 3
		// to row 1 while row 3 empties.
		for (int i = 0; i < 4; i++) {
			int col = cols[i];
			assertEquals(4, c.beeGroups[i][0]);
			Phone.waitFor(() -> c.mapObjects[3][col] == 43);
			Phone.waitFor(() -> c.mapObjects[1][col] == 43 && c.mapObjects[3][col] == 0);
		}
	}
}
