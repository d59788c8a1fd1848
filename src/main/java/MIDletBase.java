/*
 * The MIDlet that the phone starts: it creates the game canvas once, initializes it and starts its
 * thread. The canvas calls destroyApp(true) to leave the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletBase extends MIDlet
{
        private ResourceLoader canvas = null;

        protected void startApp()
        {
                if (this.canvas == null)
                {
                        this.canvas = new ResourceLoader(this, Display.getDisplay(this));
                        this.canvas.initialize();
                        this.canvas.start();
                }
        }

        protected void pauseApp()
        {
        }

        public void destroyApp(boolean unconditional)
        {
                this.notifyDestroyed();
        }
}
