package platform;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.GameMIDlet;

/**
 * Glue between the MIDlet and the Java ME host that runs it.
 */
public final class MidletHost {

    public static GameMIDlet midlet;
    public static final Launcher launcher = new Launcher();

    public static void show(Display display, Displayable displayable) {
        display.setCurrent(displayable);
    }

    public static void shutdown() {
        midlet.notifyDestroyed();
    }

    public static final class Launcher {

        public final void launch() {
            midlet.showGameScreen();
        }
    }
}
