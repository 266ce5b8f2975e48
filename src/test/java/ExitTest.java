/*
 * Chooses the last main-menu item, then checks that the frame thread ends, the music stops, the
 * player is released and the MIDlet is no longer current.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

public class ExitTest {
	@Test
	public void exitStopsMusicEndsFrameLoopAndDestroysMidlet() {
		Phone.mainMenu();
		Phone.choose(5, 100);
		Phone.waitFor(() -> !GameCanvas.thread.isAlive());
		assertFalse(Phone.canvas.bPlayingSound);
		assertNull(GameCanvas.dataManager.player);
		assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
