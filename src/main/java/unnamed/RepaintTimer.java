/*
 * Runnable that asks the canvas to repaint its 120 by 130 area every interval milliseconds,
 * looping until the sleep is interrupted or throws.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class RepaintTimer implements Runnable {

    public Canvas canvas;
    public int counter = 0;
    public int interval = 200;

    public RepaintTimer(Canvas c) {
        canvas = c;
    }

    public final void run() {
        while (true) {
            try {
                Thread.sleep(interval);
            } catch (Exception e) {
                return;
            }
            canvas.repaint(0, 0, 120, 130);
        }
    }
}
