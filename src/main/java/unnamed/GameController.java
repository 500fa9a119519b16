/*
 * Drives one puzzle session for the game screen. While phase is 1, update advances a five-step
 * loading count and then switches to phase 2. render draws either the loading bar or the puzzle,
 * and handleKey forwards keypad input to the puzzle only in phase 2. The static phase is shared
 * with GameScreen, which reads it to ignore the Menu command during loading and sets it when
 * resuming. startNewGame must run before render, isGameOver, retry or drawGameOver, since those
 * call the puzzle without a null check.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameController {

    public GameScreen gameScreen;
    public Renderer renderer;
    /**
     * Static, so GameScreen can read and set it without a controller reference; 1 means loading
     * and 2 means playing.
     */
    public static int phase = 1;
    public int loadProgress = 0;
    public int ticks = 0;
    private WordSearchGame puzzle;

    public GameController(GameScreen screen, Renderer r) {
        gameScreen = screen;
        renderer = r;
        System.gc();
    }

    public final void releasePuzzle() {
        if (puzzle != null) {
            puzzle.release();
            puzzle = null;
        }
        System.gc();
    }

    public final void update() {
        switch (phase) {
            case 1:
                // Each call adds one through the renderer, so from 0 the bar fills over five
                // updates and the sixth switches to phase 2.
                if (loadProgress < 5) {
                    loadProgress = renderer.advance(1, loadProgress);
                } else {
                    phase = 2;
                }
                break;
            case 3:
                ticks++;
                break;
        }
    }

    public final void render(Graphics g) {
        switch (phase) {
            case 1:
                Renderer.drawLoadingBar(g, loadProgress);
                break;
            case 2:
                puzzle.paint(g);
                break;
        }
    }

    public final boolean isGameOver() {
        return puzzle.isGameOver();
    }

    public final void startNewGame() {
        loadProgress = 0;
        // The old puzzle is released and garbage collected before the new one is built, so the two
        // are not held at the same time.
        releasePuzzle();
        puzzle = new WordSearchGame(gameScreen);
        // Phase 1 with loadProgress 0 makes the next updates replay the loading bar before the
        // puzzle is drawn.
        phase = 1;
        startPuzzle();
        System.gc();
    }

    public final void retry() {
        loadProgress = 0;
        puzzle.reset();
    }

    private void startPuzzle() {
        puzzle.nextLevel();
    }

    public final void drawGameOver(Graphics g) {
        puzzle.drawGameOver(g);
    }

    public final void setPaused(boolean paused) {
        if (puzzle != null) {
            puzzle.setPaused(paused);
        }
    }

    // Key codes are compared against both the numeric keys and the game action values.
    public final void handleKey(int key) {
        switch (phase) {
            case 2:
                // The keypad maps to directions by position in its 3x3 layout: 1, 3, 7 and 9 are
                // the diagonals, 5 presses, 0 shows hints and # clears the selection.
                if (key == Canvas.KEY_NUM1) {
                    puzzle.moveUpLeft();
                } else if (key == Canvas.KEY_NUM2 || key == Canvas.UP) {
                    puzzle.moveUp();
                } else if (key == Canvas.KEY_NUM3) {
                    puzzle.moveUpRight();
                } else if (key == Canvas.KEY_NUM4 || key == Canvas.LEFT) {
                    puzzle.moveLeft();
                } else if (key == Canvas.KEY_NUM5 || key == Canvas.FIRE) {
                    puzzle.press();
                } else if (key == Canvas.KEY_NUM6 || key == Canvas.RIGHT) {
                    puzzle.moveRight();
                } else if (key == Canvas.KEY_NUM7) {
                    puzzle.moveDownLeft();
                } else if (key == Canvas.KEY_NUM8 || key == Canvas.DOWN) {
                    puzzle.moveDown();
                } else if (key == Canvas.KEY_NUM9) {
                    puzzle.moveDownRight();
                } else if (key == Canvas.KEY_NUM0) {
                    puzzle.showHints();
                } else if (key == Canvas.KEY_POUND) {
                    puzzle.clearSelection();
                }
                break;
        }
    }
}
