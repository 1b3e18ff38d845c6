/*
 * MIDlet entry point: startApp shows the game canvas and starts it, while pauseApp and destroyApp
 * both only pause it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class gameMidlet extends MIDlet implements CommandListener {
    private Display display = Display.getDisplay(this); // 引き受け皿の取得
    private GameCanvas canvas = new GameCanvas(this);        // 引き受け皿にのせるコンポーネント

    protected void startApp() throws MIDletStateChangeException {
        System.out.println("In StartApp");
        display.setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.onPause();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        System.out.println("In destoryApp");
        canvas.onPause();

    }

    /**
     * Runs destroyApp's cleanup and ignores its state-change exception, so notifyDestroyed always
     * runs afterwards.
     */
    public void quitGame(){
        try {
            destroyApp(false);
        } catch (MIDletStateChangeException ex) {
            }
            notifyDestroyed();
    }

        // 実装なし。
    public void commandAction(Command c, Displayable s) {}

}
