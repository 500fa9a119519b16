/*
 * Holds the menu background image and draws the loading bar, the background and the menu labels
 * for a 120 by 130 screen area. advance is the step function GameController and GameScreen use for
 * loading progress. It returns the new progress value, reloading the image for action 0. Image
 * load failures are swallowed, leaving the previous image, or none, in place.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {

    private Image image;

    public Renderer() {
        loadImage();
    }

    /**
     * Action 0 reloads the image and action 2 jumps to the full value 5; action 1 adds one, and
     * any other action returns progress unchanged.
     */
    public final int advance(int action, int progress) {
        try {
            switch (action) {
                case 0:
                    loadImage();
                    progress = 5;
                    break;
                case 1:
                    progress++;
                    break;
                case 2:
                    progress = 5;
                    break;
            }
        } catch (Exception e) {
        }
        System.gc();
        return progress;
    }

    private void loadImage() {
        try {
            image = Image.createImage("/main.png");
        } catch (Exception e) {
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void drawLoadingBar(Graphics g, int progress) {
        g.setColor(51, 153, 255);
        g.fillRect(0, 0, 120, 130);
        g.setColor(0, 102, 204);
        g.fillRect(20, 63, 83, 10);
        g.setColor(102, 255, 0);
        // The green fill is proportional to progress out of 5 in whole pixels, e.g. progress 2
        // gives 83*2/5 = 33.
        g.fillRect(20, 63, (83 * progress / 5), 10);
        g.setColor(255, 255, 255);
        g.drawRect(20, 63, 83, 10);
        g.drawString("Loading...", 20, 59, (Graphics.LEFT | Graphics.BOTTOM));
    }

    public final void drawBackground(Graphics g) {
        g.drawImage(image, 0, 0, 0);
    }

    /**
     * Item numbers match GameScreen's selectedItem, 0 being Continue and 5 Exit; other values draw
     * nothing.
     */
    public static void drawMenuItem(Graphics g, int item, int x, int y) {
        g.setColor(255, 153, 0);
        switch (item) {
            case 0:
                g.drawString("Continue", x, y, (Graphics.LEFT | Graphics.TOP));
                break;
            case 1:
                g.drawString("Start", x, y, (Graphics.LEFT | Graphics.TOP));
                break;
            case 2:
                g.drawString("High Scores", x, y, (Graphics.LEFT | Graphics.TOP));
                break;
            case 3:
                g.drawString("Help", x, y, (Graphics.LEFT | Graphics.TOP));
                break;
            case 4:
                g.drawString("About", x, y, (Graphics.LEFT | Graphics.TOP));
                break;
            case 5:
                g.drawString("Exit", x, y, (Graphics.LEFT | Graphics.TOP));
                break;
        }
    }
}
