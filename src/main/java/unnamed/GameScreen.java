/*
 * Canvas that hosts the main menu, the running puzzle and the game-over screen, switching among
 * them with state 0, 1 and 2. RepaintTimer repaints it about every 200 ms, and each paint in state
 * 1 also calls controller.update, so game ticks and loading advance at the repaint rate. Key
 * presses move the menu selection or go to the controller. The soft commands Menu, Exit and Retry
 * are added and removed as the state changes. High scores and level progress are loaded from
 * ScoreStore at construction and written back by saveScores.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements CommandListener {

    private GameMIDlet midlet;
    private RepaintTimer repaintTimer;
    private Thread timerThread;
    public Renderer renderer = new Renderer();
    public GameController controller = new GameController(this, renderer);
    public Command exitCommand = new Command("Exit", Command.BACK, 1);
    public Command retryCommand = new Command("Retry", Command.OK, 1);
    public Command menuCommand = new Command("Menu", Command.BACK, 1);
    /**
     * State saved when the Menu, Exit or Retry command leaves a screen; it is -1 until then, and
     * Continue restores nothing while it is -1.
     */
    private int savedState = -1;
    public int state = 0;
    /**
     * Menu row shown; 0 (Continue) is reachable only while gameInProgress is true.
     */
    private int selectedItem = 1;
    private boolean gameInProgress = false;
    private ScoreStore scores = new ScoreStore();
    /**
     * Kept in descending order by addScore; slots 0 to 4 map to records 1 to 5.
     */
    public int[] highScores = {0, 0, 0, 0, 0};
    public int level = 0;
    public int wordOffset = 0;

    private void loadScores() {
        scores.reopenStore();
        int[] values = scores.readScores();
        scores.closeStore();
        for (int i = 0; i < 5; i++) {
            highScores[i] = values[i];
        }
        // Entries 5 and 6 come from records 6 and 7.
        wordOffset = values[5];
        level = values[6];
        System.gc();

    }

    public final void saveScores() {
        scores.reopenStore();
        for (int i = 0; i < 5; i++) {
            scores.writeScore(highScores[i], i + 1);
        }
        scores.writeScore(wordOffset, 6);
        scores.writeScore(level, 7);
        scores.closeStore();
    }

    public final void setProgress(int level, int wordOffset) {
        this.level = level;
        this.wordOffset = wordOffset;
    }

    /**
     * A score equal to any listed one is ignored, so the list holds no duplicates. Otherwise the
     * score goes before the first smaller entry, e.g. 35 into [50,40,30,20,10] gives
     * [50,40,35,30,20]. A score not above the last entry is dropped.
     */
    public final void addScore(int score) {
        for (int i = 0; i < 5; i++) {
            if (score == highScores[i]) {
                return;
            }
        }
        for (int j = 0; j < 5; j++) {
            if (score > highScores[j]) {
                insertScore(score, j);
                return;
            }
        }
    }

    private void insertScore(int score, int index) {
        // Shifts from the bottom up so each entry is copied before it is overwritten; the old
        // fifth entry falls off.
        for (int i = 4; i > index; i--) {
            highScores[i] = highScores[i - 1];
        }
        highScores[index] = score;
    }

    public GameScreen(GameMIDlet m) {
        midlet = m;
        repaintTimer = new RepaintTimer(this);
        timerThread = new Thread(repaintTimer);
        timerThread.start();
        // Action 0 reloads the menu background image before the first menu paint.
        renderer.advance(0, 5);
        loadScores();
    }

    public final int getLevel() {
        return level;
    }

    public final int getWordOffset() {
        return wordOffset;
    }

    public final void paint(Graphics g) {
        System.gc();
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (state) {
            case 0:
                renderer.drawBackground(g);
                Renderer.drawMenuItem(g, selectedItem, 13, 116);
                break;
            case 1:
                // Game logic runs inside paint, so it advances only when the canvas is repainted.
                controller.update();
                controller.render(g);
                // On game over the Menu command is swapped for Exit and Retry, which commandAction
                // acts on only in state 2.
                if (controller.isGameOver()) {
                    state = 2;
                    removeCommand(menuCommand);
                    addCommand(exitCommand);
                    addCommand(retryCommand);
                    setCommandListener(this);
                }
                break;
            case 2:
                controller.drawGameOver(g);
                break;
        }
    }

    public final void commandAction(Command command, Displayable disp) {
        if (command == menuCommand) {
            // Menu is ignored while GameController.phase is 1, so the menu cannot open during
            // loading.
            if (GameController.phase == 1) {
                return;
            }
            removeCommand(menuCommand);
            setCommandListener(this);
            controller.setPaused(true);
            savedState = state;
            gameInProgress = true;
            // Opening the menu mid-game preselects Continue and reloads the background image.
            selectedItem = 0;
            state = 0;
            renderer.advance(0, 5);
        } else if (state == 2) {
            if (command == exitCommand) {
                savedState = state;
                gameInProgress = false;
                selectedItem = 1;
                state = 0;
                renderer.advance(0, 5);
                removeCommand(exitCommand);
                removeCommand(retryCommand);
            } else if (command == retryCommand) {
                savedState = state;
                gameInProgress = false;
                selectedItem = 1;
                state = 1;
                // Retry resets the existing puzzle instead of creating a new one, and restores the
                // Menu command.
                controller.retry();
                removeCommand(exitCommand);
                removeCommand(retryCommand);
                addCommand(menuCommand);
            } else {
                return;
            }
            setCommandListener(this);
        } else {
            return;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        switch (state) {
            case 0:
                // Without a game the selection wraps between 1 and 5, e.g. UP from 1 goes to 5;
                // with a game in progress it wraps between 0 and 5.
                if (action == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                    selectedItem--;
                    if (!gameInProgress) {
                        if (selectedItem < 1) {
                            selectedItem = 5;
                        }
                    } else {
                        if (selectedItem < 0) {
                            selectedItem = 5;
                        }
                    }
                } else if (action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                    selectedItem++;
                    if (selectedItem > 5) {
                        if (gameInProgress) {
                            selectedItem = 0;
                        } else {
                            selectedItem = 1;
                        }
                    }
                } else if (action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    switch (selectedItem) {
                        case 0:
                            if (savedState != -1) {
                                controller.setPaused(false);
                                // Returns to the saved screen; setting phase 1 for the game state
                                // blocks the Menu command until the controller's update returns it
                                // to phase 2.
                                state = savedState;
                                if (state == 1) {
                                    GameController.phase = 1;
                                    Renderer.collectGarbage();
                                }
                            }
                            addCommand(menuCommand);
                            setCommandListener(this);
                            break;
                        case 1:
                            Renderer.collectGarbage();
                            startGame();
                            addCommand(menuCommand);
                            setCommandListener(this);
                            break;
                        case 2:
                            midlet.showHighScores();
                            break;
                        case 3:
                            midlet.showHelp();
                            break;
                        case 4:
                            midlet.showAbout();
                            break;
                        case 5:
                            // The puzzle is released before destroyApp saves scores and shuts
                            // down.
                            controller.releasePuzzle();
                            midlet.destroyApp(true);
                            break;
                    }
                }
                break;
            case 1:
                controller.handleKey(keyCode);
                break;
        }
    }

    private void startGame() {
        controller.startNewGame();
        state = 1;
    }

    /**
     * The puzzle is paused whenever the canvas is hidden, including while the help, about or score
     * forms are shown.
     */
    public final void hideNotify() {
        controller.setPaused(true);
    }

    public final void showNotify() {
        if (controller != null) {
            controller.setPaused(false);
        }
    }
}
