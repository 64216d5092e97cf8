/*
 * MIDlet entry point that publishes the display and itself through GameData, builds the
 * GameCanvas, makes it the current screen and pushes the main screen before the platform calls
 * startApp.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameData;

public class GameMidlet extends MIDlet {
	private GameCanvas engine;
	private Display display;

	public GameMidlet() {
		display = Display.getDisplay(this);

		GameData.display = display;
		GameData.midlet = this;
		engine = new GameCanvas();

		GameData.currentScreen = engine;
		GameCanvas.pushMainScreen();
	}

	public void startApp() {
		// Calls setCurrent only when the canvas is not already shown, which covers both first
		// start and resume after a pause.
		if (engine != display.getCurrent())
			display.setCurrent(engine);
	}

	public void pauseApp() {
		engine.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
	}

}
