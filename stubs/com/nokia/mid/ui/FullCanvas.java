// Stand-in for the phone maker's FullCanvas, which no package registry serves: an abstract
// Canvas that takes the whole screen, so the game draws its own soft-key labels. Nothing else.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
