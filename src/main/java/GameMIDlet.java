import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game canvas, which runs its own loop. */
public class GameMIDlet extends MIDlet {
    private MainGame game;

    public void startApp() {
        // startApp also runs on every resume; the canvas is built only once, so a resume keeps the
        // running game.
        if (game == null) {
            game = new MainGame(this);
        }
        Display.getDisplay(this).setCurrent(game);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        if (game != null) {
            game.shutdown();
        }
    }
}
