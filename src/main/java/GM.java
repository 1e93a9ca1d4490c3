import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GM extends MIDlet
implements Runnable
{
    public void pauseApp(){}
    public void destroyApp(boolean unconditional){}
    public static void exit()
    {
        instance.destroyApp( true );
        instance.notifyDestroyed();
        instance = null;
    }
    Thread gameThread;
    static short sleepMillis = 70;
    static int frameCount = 0;
    static GM instance;

    GameCanvas canvas;

    static int byteField;
    int intField;
    long longField;

    public void startApp() {
        // A resume calls startApp again: the canvas and thread of the first start go on.
        if (gameThread != null)
            return;
        canvas = new GameCanvas();

	// Set before the thread starts, so exit() can reach this MIDlet.
	instance = this;

        //Create a thread
        gameThread = new Thread(this);

	Display.getDisplay(this).setCurrent(canvas);
        //Start the thread
        gameThread.start();
    }

    public void run()
    {
        // an exception only ends the current pass, the loop keeps running
        while(true)
        {
            try
            {
                while(true)
                {
		    // Only the increment depends on state 7; the sleep and repaint below run on every
		    // pass.
		    if(GameCanvas.state == 7)
                    frameCount = frameCount + 1;
                    // Pauses gameThread between frames; 70 ms gives roughly 14 repaints a second.
                    gameThread.sleep(sleepMillis);
                    canvas.repaint();
                }
            }
            catch(Exception e)
            {
            }
        }
    } 
}
