/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves. Only the call the game makes is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	/** manipulation 0x2000 mirrors the image left to right */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
