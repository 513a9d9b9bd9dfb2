/*
 * Shows the game canvas whenever the MIDlet starts and runs it on one background thread; the
 * stored thread keeps a later startApp call from starting a second one.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private Display display = Display.getDisplay(this);
    private GameCanvas canvas = new GameCanvas(this, display);
    private Thread thread;
    
    public Main() {
    }

    protected void startApp() {
        display.setCurrent(canvas);
        if(thread==null){
	        thread=new Thread(canvas);
	        thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

}
