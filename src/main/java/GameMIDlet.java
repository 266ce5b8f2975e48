/*
 * Creates the single GameCanvas and keeps it, the MIDlet and the Display in static fields.
 * startApp shows the canvas, and quit clears the display before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;

	public static GameCanvas gameCanvas;

	public static Display display;  

  public GameMIDlet() {
    instance = this;

    gameCanvas = new GameCanvas();

    display = Display.getDisplay(this); 
  }

  public void startApp() {
  	display.setCurrent(gameCanvas);
  }

  public void pauseApp() {
    // do nothing
  }

  public void destroyApp(boolean unconditional) {
  	display.setCurrent(null);
  }

  public void quit() {
    destroyApp(true);
    this.notifyDestroyed();
  }
}
