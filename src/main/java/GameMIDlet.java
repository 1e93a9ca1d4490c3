/*
 * Starts the application: the constructor builds the GameCanvas, puts it on the display and starts
 * a thread that sleeps frameDelay milliseconds (70, so at most about 14 ticks a second) and then
 * asks for a repaint, forever. The static instance lets exitGame end the MIDlet from any code.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    GameCanvas canvas;
    static GameMIDlet instance;
    Thread thread;
    static short frameDelay = 70;
    static int frameCount = 0;
    static int spare;
    int spare2;

    long startTime;

    public GameMIDlet() {
        this.canvas = new GameCanvas();
        instance = this;
        this.thread = new Thread(this);
        Display.getDisplay(this).setCurrent(this.canvas);
        this.thread.start();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Sets instance to null after notifyDestroyed, so it can run only once.
     */
    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // frameCount advances only while state is 7; on other screens it stays
                // put.
                if (GameCanvas.state == GameCanvas.STATE_GAME) {
                    frameCount++;
                }
                Thread.sleep(frameDelay);
                this.canvas.repaint();
            } catch (Exception e) {
            }
        }
    }
}
