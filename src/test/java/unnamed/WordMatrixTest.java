/*
 * Drives Word Matrix end to end through MicroEmulator's headless host: each test starts the
 * MIDlet, sends keypad presses and commands on the host's event thread, then checks the screen and
 * puzzle by reading their private fields through reflection. The helpers build on one another:
 * keys and play queue input with callSerially, waitFor polls for work done on other threads,
 * locate and select find a word in the grid and trace it with the cursor, and stored reads ints
 * back from the RMS2 record store. The puzzle's timeLeft packs a clock as minutes*100 plus
 * seconds, which seconds() unpacks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import platform.MidletHost;

/**
 * The jobs of Word Matrix, played through the MIDlet as MicroEmulator's window-less host starts it
 * (record stores in memory); the host repaints the game every 200 ms as its RepaintTimer asks.
 */
public class WordMatrixTest {

    /**
     * Keypad digits act as directions: 2, 4, 6 and 8 move straight and 5 fires, while move() also
     * uses the corner digits for diagonals; 0 asks for a hint and # restarts the selection.
     */
    private static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, HINT = Canvas.KEY_NUM0, CANCEL = Canvas.KEY_POUND;

    /**
     * Rebound by attach() after each launch, because a relaunch brings a new MIDlet and a new
     * screen.
     */
    private GameMIDlet midlet;
    private GameScreen screen;

    @Before
    public void start() {
        // The MIDlet is loaded by the system class loader, so its classes, including MidletHost's
        // static midlet, are the ones this test reads.
        Headless.main(new String[] {"--usesystemclassloader", "unnamed.GameMIDlet"});
        attach();
    }

    private void attach() {
        midlet = MidletHost.midlet;
        screen = midlet.gameScreen;
        // Start-up runs on the host's threads, so keys are sent only once the game screen is
        // current.
        waitFor(() -> midlet.display.getCurrent() == screen);
    }

    /**
     * Ends the screen's timer thread and releases the puzzle;
     * savedScoresAndLevelComeBackOnTheNextRun also calls it before relaunching, so it then runs
     * again on the relaunched screen.
     */
    @After
    public void stop() {
        ((Thread) field(screen, "timerThread")).interrupt();
        screen.controller.releasePuzzle();
    }

    @Test
    public void startShowsTheMenuAndItsKeysCycleTheEntries() {
        assertEquals(0, screen.state);
        // The menu opens on entry 1; DOWN walks 1 to 5 and wraps to 1, and UP from 1 wraps back to
        // 5.
        assertEquals(1, field(screen, "selectedItem"));
        keys(DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, field(screen, "selectedItem"));
        keys(DOWN);
        assertEquals(1, field(screen, "selectedItem"));
        keys(UP);
        assertEquals(5, field(screen, "selectedItem"));
    }

    @Test
    public void newGameLoadsThenShowsTheLevelScreenThenTheBoard() {
        // FIRE on entry 1 starts loading: screen state 1 and controller phase 1 hold until the
        // puzzle is built and phase becomes 2.
        keys(FIRE);
        assertEquals(1, screen.state);
        assertEquals(1, GameController.phase);
        waitFor(() -> GameController.phase == 2);
        // Puzzle state 3 is the level screen; level 1 has five Fruit words and a three-minute
        // clock shown as 3'00''.
        assertEquals(3, num("state"));
        assertEquals(1, num("level"));
        assertEquals(5, num("wordCount"));
        assertEquals("3'00''", field(puzzle(), "timeText"));
        assertEquals("Fruit", field(puzzle(), "category"));
        keys(FIRE);
        // FIRE passes to the board, state 2, with the cursor at row 3, column 4.
        assertEquals(2, num("state"));
        assertEquals(3, num("cursorRow"));
        assertEquals(4, num("cursorCol"));
    }

    @Test
    public void findingAWordMarksItAndScores20() {
        board();
        select(words()[0], false);
        assertTrue(((boolean[]) field(puzzle(), "found"))[0]);
        assertEquals(20, num("score"));
        assertEquals(1, num("foundCount"));
    }

    @Test
    public void selectionRules() {
        board();
        select(words()[1], true);
        assertEquals("a word is accepted backwards", 20, num("score"));
        select(words()[1], false);
        assertEquals("a word found already scores nothing", 20, num("score"));
        // From (0,0), FIRE anchors a selection and each RIGHT adds a letter, so two steps give
        // three letters.
        moveTo(0, 0);
        keys(FIRE, RIGHT, RIGHT);
        assertEquals("moving on extends", 3, selected().length());
        keys(LEFT);
        assertEquals("moving back shrinks", 2, selected().length());
        // # restarts the selection at the cursor, which is (0,1) after the LEFT, and unmarks the
        // old anchor at (0,0).
        keys(CANCEL);
        assertEquals("# starts again at the cursor", 1, selected().length());
        Tile[][] grid = (Tile[][]) field(puzzle(), "grid");
        assertTrue(grid[0][1].isSelected());
        assertFalse(grid[0][0].isSelected());
        // FIRE on a selection that spells no word leaves the score alone but still empties the
        // selection and unmarks every tile.
        keys(DOWN, FIRE);
        assertEquals("anything else is dropped", 20, num("score"));
        assertEquals(0, selected().length());
        for (Tile[] tiles : grid) {
            for (Tile tile : tiles) {
                assertFalse(tile.isSelected());
            }
        }
    }

    @Test
    public void hintShowsAWordNotFoundAndCostsFiveSeconds() {
        board();
        String[] words = words();
        // With all words but the last found, the hint can only show the last one.
        for (int i = 0; i < words.length - 1; i++) {
            select(words[i], false);
        }
        int before = seconds();
        keys(HINT);
        assertEquals(4, num("state"));
        assertEquals(words.length - 1, num("selectedIndex"));
        int taken = before - seconds();
        // A clock tick may fall between the two readings, so either 5 or 6 seconds may have gone.
        assertTrue(String.valueOf(taken), taken == 5 || taken == 6);
        keys(FIRE);
        assertEquals(2, num("state"));
    }

    @Test
    public void clockRunsOnlyWhileShownThenGameOverSavesTheScore() {
        board();
        // Waiting for the first tick proves the clock is running before it is hidden.
        waitFor(() -> num("timeLeft") < 300);
        screen.hideNotify();
        // pause returns timeLeft from before the sleep; with the screen hidden it must still match
        // 1.5 s later.
        int left = pause(1500);
        assertEquals(left, num("timeLeft"));
        screen.showNotify();
        waitFor(() -> num("timeLeft") < left);
        select(words()[0], false);
        gameOver();
        // The score reaches both the top of the table and record 1 of the store.
        assertEquals(20, screen.highScores[0]);
        assertEquals(20, stored(1));
    }

    @Test
    public void retryReplaysTheLevelAndExitReturnsToTheMenu() {
        board();
        select(words()[0], false);
        gameOver();
        // Retry reopens level 1 at its level screen with a zero score and a full 3:00 clock.
        play(() -> screen.commandAction(screen.retryCommand, screen));
        assertEquals(1, screen.state);
        assertEquals(3, num("state"));
        assertEquals(0, num("score"));
        assertEquals(300, num("timeLeft"));
        assertEquals(1, num("level"));
        keys(FIRE);
        gameOver();
        // Exit from game over returns to the menu with entry 1 selected.
        play(() -> screen.commandAction(screen.exitCommand, screen));
        assertEquals(0, screen.state);
        assertEquals(1, field(screen, "selectedItem"));
    }

    @Test
    public void levelCompleteAddsTheTimeLeftAndStartResumesAtTheNextLevel() {
        board();
        completeLevel();
        assertEquals(1, num("state"));
        // Five words at 20 each make 100, plus the seconds left: with 2:40 left that adds 160.
        assertEquals(100 + seconds(), num("score"));
        keys(FIRE);
        assertEquals(3, num("state"));
        assertEquals(2, num("level"));
        assertEquals(2, num("theme"));
        // Record 7 now holds 1; from the paused menu, which opens on entry 0, DOWN and FIRE pick
        // New game, and play resumes at level 2 with Animal words.
        assertEquals(1, stored(7));
        play(() -> screen.commandAction(screen.menuCommand, screen));
        keys(DOWN, FIRE);
        waitFor(() -> GameController.phase == 2);
        assertEquals(2, num("level"));
        assertEquals("Animal", field(puzzle(), "category"));
    }

    @Test
    public void everyLevelPlaysThroughToGameCompleteThenLevelOne() {
        board();
        for (int level = 1; level <= 20; level++) {
            assertEquals(level, num("level"));
            // Levels 1 to 10 have 5 words, 11 to 15 have 6, and 16 to 20 have 7.
            assertEquals(level <= 10 ? 5 : level <= 15 ? 6 : 7, num("wordCount"));
            completeLevel();
            // Each level ends in state 1 and the last one in state 6; the two FIREs pass that
            // screen and the next level screen.
            assertEquals(level == 20 ? 6 : 1, num("state"));
            keys(FIRE, FIRE);
        }
        assertEquals(2, num("state"));
        assertEquals(1, num("level"));
        assertEquals("Fruit", field(puzzle(), "category"));
    }

    @Test
    public void menuPausesTheGameAndContinueResumesIt() {
        keys(FIRE);
        play(() -> screen.commandAction(screen.menuCommand, screen));
        // The menu command does nothing while loading.
        assertEquals("no menu while loading", 1, screen.state);
        waitFor(() -> GameController.phase == 2);
        keys(FIRE);
        play(() -> screen.commandAction(screen.menuCommand, screen));
        assertEquals(0, screen.state);
        // A paused game reopens the menu on entry 0, whose FIRE goes back to the board directly
        // instead of the level screen.
        assertEquals(0, field(screen, "selectedItem"));
        int left = pause(1500);
        assertEquals(left, num("timeLeft"));
        keys(FIRE);
        assertEquals(1, screen.state);
        waitFor(() -> GameController.phase == 2);
        assertEquals(2, num("state"));
        waitFor(() -> num("timeLeft") < left);
    }

    @Test
    public void highScoresHelpAndAboutOpenTheirFormsAndMenuReturns() {
        String[] titles = {"High Scores", "Help", "About"};
        for (int i = 0; i < titles.length; i++) {
            // The forms are menu entries 2, 3 and 4, and the selection is kept on return, so each
            // pass needs only one more DOWN.
            keys(DOWN, FIRE);
            waitFor(() -> midlet.display.getCurrent() instanceof Form);
            Form form = (Form) midlet.display.getCurrent();
            assertEquals(titles[i], form.getTitle());
            if (i == 0) {
                // The score form holds one item per table place, each 0 on a fresh store.
                assertEquals(5, form.size());
                assertEquals("No.1: 0\n", ((StringItem) form.get(0)).getText());
            }
            play(() -> midlet.commandAction(midlet.menuCommand, form));
            waitFor(() -> midlet.display.getCurrent() == screen);
        }
    }

    @Test
    public void exitSavesAndEndsTheMidlet() {
        board();
        play(() -> screen.commandAction(screen.menuCommand, screen));
        // UP then FIRE from the paused menu exits: the MIDlet is gone, the puzzle released and
        // record 7 set to 0.
        keys(UP, FIRE);
        assertNull(MIDletBridge.getCurrentMIDlet());
        assertNull(field(screen.controller, "puzzle"));
        assertEquals(0, stored(7));
    }

    @Test
    public void savedScoresAndLevelComeBackOnTheNextRun() throws Exception {
        // Record stores live in memory here, so a fresh run finds eight records, all 0.
        RecordStore store = RecordStore.openRecordStore("RMS2", false);
        assertEquals(8, store.getNumRecords());
        store.closeRecordStore();
        for (int id = 1; id <= 8; id++) {
            assertEquals(0, stored(id));
        }
        board();
        completeLevel();
        keys(FIRE, FIRE);
        gameOver();
        int score = num("score");
        play(() -> screen.commandAction(screen.exitCommand, screen));
        keys(UP, FIRE);
        // Simulates a second run: stop the old screen, relaunch the MIDlet in the same emulator
        // and rebind the fields.
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
        // The high score and the level reached both survive, so New game starts at level 2.
        assertEquals(score, screen.highScores[0]);
        keys(FIRE);
        waitFor(() -> GameController.phase == 2);
        assertEquals(2, num("level"));
    }

    @Test
    public void clockBorrowsAMinuteOnlyWhenTheSecondsRunOut() {
        board();
        ((java.util.Timer) field(puzzle(), "timer")).cancel();
        // With the puzzle's timer cancelled, the test runs one tick per call to tickTask.
        TimerTask tick = (TimerTask) field(puzzle(), "tickTask");
        // Each pair is timeLeft before and after one tick: 3:00 becomes 2:59 and 2:00 becomes 1:59
        // by borrowing a minute, while 2:01 simply drops to 2:00.
        int[][] ticks = {{300, 259}, {201, 200}, {200, 159}};
        for (int[] t : ticks) {
            set("timeLeft", t[0]);
            tick.run();
            assertEquals(t[1], num("timeLeft"));
        }
        // A hint costs 5 seconds and borrows when needed: 2:01 is 121 s, less 5 gives 116 s,
        // stored as 156.
        int[][] hints = {{205, 200}, {201, 156}, {203, 158}, {105, 100}};
        for (int[] h : hints) {
            set("timeLeft", h[0]);
            keys(HINT, FIRE);
            assertEquals(h[1], num("timeLeft"));
        }
        set("timeLeft", 5);
        // With 5 seconds left, a hint takes the clock to 0, yet the game ends only on the next
        // tick.
        keys(HINT, FIRE);
        tick.run();
        assertEquals("game over one tick after the clock reaches 0", 5, num("state"));
    }

    @Test
    public void highScoresKeepTheTopFiveInOrderWithoutDuplicates() {
        // The duplicate 60 is kept once, while 10 and 5 fall below the top five.
        int[] scores = {50, 80, 60, 60, 10, 20, 5, 90};
        for (int score : scores) {
            screen.addScore(score);
        }
        assertEquals("[90, 80, 60, 50, 20]", java.util.Arrays.toString(screen.highScores));
    }

    /**
     * Starts a new game, waits for loading and passes the level screen to reach the board.
     */
    private void board() {
        keys(FIRE);
        waitFor(() -> GameController.phase == 2);
        keys(FIRE);
        assertEquals(2, num("state"));
    }

    private void completeLevel() {
        for (String word : words()) {
            select(word, false);
        }
    }

    private void gameOver() {
        // Each hint takes 5 s off a 180 s clock, so about 36 rounds end the game; 60 caps the
        // loop.
        for (int i = 0; i < 60 && num("state") != 5; i++) {
            keys(HINT, FIRE);
        }
        assertEquals(5, num("state"));
        // The tests send retry and exit only once the screen has reached state 2 after game over.
        waitFor(() -> screen.state == 2);
    }

    private void select(String word, boolean backwards) {
        // Moves the cursor to the first letter, or to the last when backwards, fires, steps n =
        // length-1 cells and fires again; a five-letter word at (1,2) running right, done
        // backwards, starts at (1,6) and steps left four times.
        int[] at = locate(word.toUpperCase());
        assertNotNull(word, at);
        int n = word.length() - 1;
        moveTo(backwards ? at[0] + n * at[2] : at[0], backwards ? at[1] + n * at[3] : at[1]);
        keys(FIRE);
        for (int i = 0; i < n; i++) {
            move(backwards ? -at[2] : at[2], backwards ? -at[3] : at[3]);
        }
        keys(FIRE);
    }

    private int[] locate(String word) {
        Tile[][] grid = (Tile[][]) field(puzzle(), "grid");
        // Scans each cell of the 7 by 8 grid in the eight directions; i counts the letters
        // matched, and the zero direction matches nothing.
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 8; c++) {
                for (int dr = -1; dr <= 1; dr++) {
                    for (int dc = -1; dc <= 1; dc++) {
                        int i = 0;
                        while ((dr != 0 || dc != 0) && i < word.length() && r + i * dr >= 0 && r + i * dr < 7
                                && c + i * dc >= 0 && c + i * dc < 8 && grid[r + i * dr][c + i * dc].getLetter() == word.charAt(i)) {
                            i++;
                        }
                        if (i == word.length()) {
                            // Start row, start column, and the row and column step per letter.
                            return new int[] {r, c, dr, dc};
                        }
                    }
                }
            }
        }
        return null;
    }

    private void moveTo(int row, int col) {
        while (num("cursorRow") != row || num("cursorCol") != col) {
            // signum keeps each step to one cell, so the cursor goes diagonally while both
            // coordinates differ, then straight.
            move(Integer.signum(row - num("cursorRow")), Integer.signum(col - num("cursorCol")));
        }
    }

    private void move(int dr, int dc) {
        // Keypad digit is 1 + 3*(dr+1) + (dc+1): (-1,-1) gives 1, (0,1) gives 6 and (1,-1) gives
        // 7; (0,0) would give 5, FIRE, but moveTo never sends it.
        keys(Canvas.KEY_NUM1 + 3 * (dr + 1) + dc + 1);
    }

    private void keys(int... codes) {
        play(() -> {
            for (int code : codes) {
                // All codes run in order inside a single event-thread task.
                screen.keyPressed(code);
            }
        });
    }

    /** Runs the action on the host's event thread, between its paints, as key presses and commands run. */
    private void play(Runnable action) {
        // The latch lets the test thread wait for the event thread, and the test fails if the
        // action has not run within 5 s.
        CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(() -> {
            action.run();
            done.countDown();
        });
        try {
            assertTrue("the event thread did not run it", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private Object puzzle() {
        return field(screen.controller, "puzzle");
    }

    private String[] words() {
        return (String[]) field(puzzle(), "words");
    }

    private StringBuffer selected() {
        return (StringBuffer) field(puzzle(), "selectedLetters");
    }

    private int num(String name) {
        // Each helper fetches the controller's current puzzle again before reading.
        return (Integer) field(puzzle(), name);
    }

    private int seconds() {
        int left = num("timeLeft");
        // 259 means 2 minutes 59 seconds: 2*60 + 59 = 179 s.
        return left / 100 * 60 + left % 100;
    }

    private int pause(long millis) {
        int left = num("timeLeft");
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return left;
    }

    private void set(String name, int value) {
        try {
            // Overwrites an int field of the puzzle, such as timeLeft.
            Field f = puzzle().getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(puzzle(), value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the owner's own class, not its superclasses.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int stored(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("RMS2", false);
            // Reads the big-endian int at the start of record id.
            int value = new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readInt();
            store.closeRecordStore();
            return value;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 5 s and fails the test on timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
