/*
 * Drives the game's MIDlet lifecycle: the first startApp builds, starts and shows one GameState
 * canvas, later calls re-show and resume it, pausing stops sound, and destroy clears the run flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftDOD2 extends MIDlet {

    public static GloftDOD2 instance;
    public static GameState canvas;

    public GloftDOD2() {
        instance = this;
    }

    public final void startApp() {
        // Only the first start builds the canvas; the static field keeps it for later resumes
        // after a pause.
        if (canvas == null) {
            canvas = new GameState(this, null);
            canvas.startLoop();
            GameCanvasBase.display = Display.getDisplay(this);
            GameCanvasBase.display.setCurrent(canvas);
            if (Config.startSerially) {
                GameCanvasBase.display.callSerially(canvas);
            }
        } else {
            GameCanvasBase.display.setCurrent(canvas);
            canvas.resume();
        }
    }

    /**
     * Sound is stopped before the canvas is paused; the canvas itself stays alive for the next
     * startApp.
     */
    public final void pauseApp() {
        SoundManager.stopAll();
        GameCanvasBase.pause();
    }

    public final void destroyApp(boolean unconditonal) {
        if (canvas != null) {
            GameCanvasBase.resetRunFlag();
        }
    }

}
