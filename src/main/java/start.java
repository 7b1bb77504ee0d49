/*
 * Starts the game on first activation, quitting if it asks to exit, then shows the canvas and runs
 * its loop when no thread exists; destruction stops it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {
	GameCanvas game;

	public start() {
		game = new GameCanvas();
		game.setMidlet(this);
	}

	public void startApp() {
		if (!game.initialized) {
			game.startGame(this);
			if (game.exitRequested) {
				notifyDestroyed();
				return;
			}
		}
        Display.getDisplay(this).setCurrent(game);

		if (game.gameThread == null) {
			game.runGame();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		game.stopGame();
	}
}
