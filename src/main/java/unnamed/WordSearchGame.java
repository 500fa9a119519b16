/*
 * Runs one word-search session on a 120×130 canvas. Each level loads a 7×8 letter grid, a category
 * and word/hint pairs from a resource. The player drags a straight-line selection with the move
 * methods and confirms it with press. The int state picks what paint draws and what press does: 1
 * clears the solved grid under a ready banner, 2 is play, 3 shows level stats, 4 a hint overlay, 5
 * game over and 6 the end-of-levels screen. A Timer thread calls consumeTime each second on the
 * same fields that paint and the key methods use. Only loadLevel (via nextLevel) builds the grid,
 * so nextLevel must run before reset, board drawing or moves.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Word search game engine.
 */
public final class WordSearchGame {

    /**
     * Line index in the level resource where the following level's block starts; it is copied into
     * wordOffset only once every word of the current level is found.
     */
    private int nextWordOffset;
    /**
     * Top of the game-over banner; it slides down 2 px per frame from 22 and stops at 66.
     */
    private int transitionY;
    /**
     * Sweep count of the game-over wipe: 0, 1 and 2 reveal one, two and then three boxes' worth of
     * the banner per window, and 3 or more shows it unclipped with icon rows.
     */
    private int wipeStage;
    /**
     * Level currently loaded, 1..20 once nextLevel has run; it also selects the time budget in
     * updateTimeText and the theme.
     */
    private int level;
    /**
     * Number of resource entries loadLines reads and discards before this level's block; it is
     * read from and saved back to screen.
     */
    private int wordOffset;
    /**
     * Zero shows score and time in the header; any other value shows found/total words and counts
     * up one per board frame, wrapping to 0 at 15, so a value of 1 shows the word count for 14
     * frames.
     */
    private int toggleCounter;
    /**
     * Cursor column 0..7; together with cursorRow (0..6) it indexes grid[cursorRow][cursorCol].
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Column where the active drag started, or -1 when none; with anchorRow it tells the move
     * methods when the cursor is back on the starting cell.
     */
    private int anchorCol;
    private int anchorRow;
    /**
     * Left edge of the game-over wipe window; it steps 2, 16, 30, 44, 61, 75, 89, 103 and then
     * back to 2, always one pixel left of a blinking box.
     */
    private int wipeX;
    private String category;
    private int wordCount;
    /**
     * Lower-cased words of the current level, parallel to hints and found.
     */
    private String[] words;
    private String[] hints;
    /**
     * Flipped every game-over frame to swap the two colours of the blinking boxes.
     */
    private boolean blinkPhase;
    /**
     * While true, drawLetterDrop draws nothing; press sets it around nextLevel so the grid being
     * replaced is not painted.
     */
    private boolean hidden;
    /**
     * Toggled on every board paint during a drag so the cursor cell blinks.
     */
    private boolean cursorVisible;
    private boolean[] found;
    /**
     * Set in the constructor, reset, press, resumeGame, showHints, checkWord and gameOver; paint
     * and press dispatch on it.
     */
    private int state;
    /**
     * Index of the word whose hint is shown, or -1 when selectNextWord finds no candidate.
     */
    private int selectedIndex;
    /**
     * 0 while only the anchor is selected, 1 horizontal, 2 vertical, 3 the up-left/down-right
     * diagonal, 4 the up-right/down-left diagonal; a drag can only grow or shrink along its axis.
     */
    private int dragDirection;
    private int score;
    private int foundCount;
    /**
     * Always 1..4; picks the palette, the frame of shared sprite sheets and the header, face and
     * char image files.
     */
    private int theme;
    /**
     * Counts down once per letter-drop frame from 55; 56 minus this value is the index of the
     * first cell still drawn in place.
     */
    private int dropOffset;
    private Image headerImage;
    private Image charsImage;
    private Image cursorImage;
    private Image digitsImage;
    private Image readyImage;
    private Image wordsImage;
    private Image scoreImage;
    private Image timeImage;
    private Image gameIconsImage;
    public GameScreen screen;
    /**
     * Indexed [row][col], 7 rows by 8 columns; each cell is 15 px, with the board top at y 23, so
     * 8 columns fill the 120 px width.
     */
    private Tile[][] grid;
    /**
     * Letters of the selected cells in selection order, one per entry of selectedCells.
     */
    private StringBuffer selectedLetters;
    private Vector selectedCells;
    /**
     * Each entry is an int[]{x, y} for a dot falling through the header band.
     */
    private Vector particles;
    private boolean selecting;
    private Image faceImage;
    private Image gameOverImage;
    private Image gameCompleteImage;
    private Image completeFrame1;
    private Image completeFrame2;
    private Image completeFrame3;
    private Image completeFrame4;
    private Image letterBgImage;
    private Image charCombineImage;
    /**
     * Remaining time encoded as minutes * 100 + seconds, so 245 means 2'45''.
     */
    private int timeLeft;
    /**
     * The full time budget as text for the stats screen; only updateTimeText sets it, so it does
     * not follow the ticks.
     */
    private String timeText;
    private Timer timer;
    private TimerTask tickTask;
    private boolean paused;
    /**
     * Cycles 0..14, one step per face draw; divided by 3 it gives face frames 0..4.
     */
    private int animFrame;

    /**
     * Sets first-level defaults, reads the saved level and word offset from screen, loads the
     * theme 1 images and starts the one-second ticker without building the grid. Its state 3 draws
     * the stats screen, which does not touch the grid.
     */
    public WordSearchGame(GameScreen screen) {
        this.category = null;
        this.nextWordOffset = 0;
        this.wordOffset = 0;
        this.theme = 1;
        this.cursorVisible = true;
        this.cursorCol = 4;
        this.cursorRow = 3;
        this.selecting = false;
        this.selectedLetters = new StringBuffer(8);
        this.selectedCells = new Vector();
        this.particles = new Vector();
        this.score = 0;
        this.foundCount = 0;
        this.state = 3;
        this.dropOffset = 55;
        this.selectedIndex = 0;
        this.timeLeft = 300;
        this.paused = false;
        this.animFrame = 0;
        this.screen = screen;
        // Holds the last completed level, as saved by setProgress(level - 1, ...); nextLevel adds
        // one before it loads.
        this.level = screen.getLevel();
        this.wordOffset = screen.getWordOffset();
        this.loadImages();
        this.transitionY = 22;
        this.blinkPhase = true;
        this.wipeX = 2;
        this.wipeStage = 0;
        this.toggleCounter = 0;
        this.dragDirection = 0;
        this.anchorCol = -1;
        this.anchorRow = -1;
        this.hidden = false;
        // Ticks begin at once, but consumeTime ignores them until the state is 2 or 4.
        this.startTimer();
    }

    /**
     * Replays the loaded level: words, hints and letters stay, while the selection, found marks
     * and score are cleared, the time is refilled for the level and the stats screen (state 3) is
     * shown again.
     */
    public final void reset() {
        this.selectedLetters = new StringBuffer(8);
        this.selectedCells = new Vector();
        this.particles = new Vector();
        this.selecting = false;

        int index;
        // A fresh array sized to this level's word count.
        this.found = new boolean[this.wordCount];
        for (index = 0; index < this.wordCount; ++index) {
            this.found[index] = false;
        }

        this.cursorCol = 4;
        this.cursorRow = 3;
        this.score = 0;
        this.updateTimeText();

        for (index = 0; index < 7; ++index) {
            for (int col = 0; col < 8; ++col) {
                this.grid[index][col].setSelected(false);
                this.grid[index][col].setFound(false);
            }
        }

        this.dropOffset = 55;
        this.selectedIndex = 0;
        this.paused = false;
        this.foundCount = 0;
        this.state = 3;
        // Drops the game-over banner; loadEndImages loads it again at the next game over.
        this.releaseGameOver();
        this.transitionY = 22;
        this.blinkPhase = true;
        this.wipeX = 2;
        this.wipeStage = 0;
        this.toggleCounter = 0;
        this.dragDirection = 0;
        this.anchorCol = -1;
        this.anchorRow = -1;
        this.hidden = false;
        System.gc();
    }

    /**
     * Drops the image references and stops the ticker for good: startTimer is private and called
     * only from the constructor, so this instance never ticks again.
     */
    public final void release() {
        this.headerImage = null;
        this.faceImage = null;
        this.charsImage = null;
        this.cursorImage = null;
        this.digitsImage = null;
        this.gameOverImage = null;
        this.stopTimer();
        this.timer = null;
        this.completeFrame1 = null;
        this.completeFrame2 = null;
        this.completeFrame3 = null;
        this.completeFrame4 = null;
        this.wordsImage = null;
        this.letterBgImage = null;
        this.charCombineImage = null;
        this.scoreImage = null;
        this.timeImage = null;
        this.gameIconsImage = null;
        this.readyImage = null;
        System.gc();
    }

    /**
     * Moves to the next level block, loads it, resets per-level counters and time, saves progress
     * through screen, then picks the new theme and reloads the header and face. The char sprites
     * for that theme are loaded later, by resumeGame.
     */
    public final void nextLevel() {
        this.particles.removeAllElements();
        this.selecting = false;
        this.cursorCol = 4;
        this.cursorRow = 3;

        // After level 20 the sequence starts over at level 1 from the first entry of the resource.
        if (this.level == 20) {
            this.level = 0;
            this.wordOffset = 0;
            this.nextWordOffset = 0;
        }

        // Incremented before loadLevel so the loaded block belongs to the new level number.
        ++this.level;
        this.loadLevel();
        this.foundCount = 0;
        this.selectedIndex = 0;
        this.animFrame = 0;
        this.updateTimeText();
        // The saved level is one below the loaded one, matching the constructor's getLevel value,
        // which is incremented here before loading.
        this.screen.setProgress(this.level - 1, this.wordOffset);
        this.screen.saveScores();
        System.gc();
        // Maps the level onto themes 1..4 with 0 becoming 4: level 5 gives 1 and level 8 gives 4.
        this.theme = this.level % 4;

        if (this.theme == 0) {
            this.theme = 4;
        }

        this.loadFaces();
    }

    /**
     * Reads up to ten UTF strings of this level's block from a resource whose first UTF string is
     * the count of entries after it; entries before wordOffset are read and thrown away.
     */
    private String[] loadLines(String path) {
        String[] lines = new String[10];

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

            try {
                int total = Integer.parseInt(stream.readUTF());
                // Caps reading at the end of the resource: total 25 and wordOffset 20 give count
                // 5, and the other five slots stay null.
                int count = this.wordOffset + 10 <= total ? 10 : total - this.wordOffset;

                for (int skipped = 0; skipped < this.wordOffset; ++skipped) {
                    stream.readUTF();
                }

                for (int index = 0; index < count; ++index) {
                    lines[index] = stream.readUTF();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            stream.close();
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
            lines = null;
        }

        return lines;
    }

    /**
     * Block layout: entry 0 is "category|wordCount", entry 1 holds the 56 letters row by row, then
     * one "word|hint" per word. Since loadLines returns at most ten entries, wordCount must not
     * exceed 8.
     */
    private void loadLevel() {
        String[] lines = this.loadLines("/Matrix.txt");
        String[] fields = split(lines[0], '|');
        this.category = fields[0];
        this.wordCount = Integer.parseInt(fields[1]);
        this.grid = new Tile[7][8];
        int letterIndex = 0;

        for (int row = 0; row < 7; ++row) {
            for (int col = 0; col < 8; ++col) {
                this.grid[row][col] = new Tile();
                // Row-major order: the letter at index row * 8 + col goes to grid[row][col].
                this.grid[row][col].setLetter(lines[1].charAt(letterIndex));
                ++letterIndex;
            }
        }

        this.words = new String[this.wordCount];
        this.hints = new String[this.wordCount];
        this.found = new boolean[this.wordCount];

        for (int index = 0; index < this.wordCount; ++index) {
            fields = split(lines[index + 2], '|');
            // Words are lower-cased and checkWord lower-cases the selection, so letter case in the
            // grid line does not affect matching.
            this.words[index] = fields[0].toLowerCase();
            this.hints[index] = fields[1];
            this.found[index] = false;
        }

        System.gc();
        // Skips this block's header, letter line and word lines: wordOffset 0 with 5 words gives
        // 7.
        this.nextWordOffset = this.wordOffset + this.wordCount + 2;
    }

    /**
     * Splits at every separator and keeps empty parts: "a||b" gives {"a", "", "b"}, and text with
     * no separator gives {text}.
     */
    private static String[] split(final String text, final int separator) {
        final Vector parts = new Vector();
        int start = 0;

        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }

        // The text after the last separator is always added, so "a|" ends with an empty part.
        parts.addElement(text.substring(start));
        final String[] result = new String[parts.size()];

        for (int index = 0; index < parts.size(); ++index) {
            result[index] = (String)parts.elementAt(index);
        }

        return result;
    }

    private void loadImages() {
        this.loadFaces();
        this.loadCharImages();
    }

    /**
     * Loads the header and face for the current theme; both fields are nulled first so the old
     * images can be collected before the new ones are created.
     */
    private void loadFaces() {
        this.headerImage = null;
        this.faceImage = null;
        String headerPath = "/header" + String.valueOf(this.theme) + ".png";
        String facePath = "/face" + String.valueOf(this.theme) + ".png";

        try {
            this.headerImage = Image.createImage(headerPath);
            this.faceImage = Image.createImage(facePath);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        System.gc();
    }

    /**
     * Loads the theme's letter sheet plus the theme-independent sprites; if one load fails, that
     * image and the ones after it keep their previous values.
     */
    private void loadCharImages() {
        String charsPath = "/char" + String.valueOf(this.theme) + ".png";

        try {
            this.charsImage = Image.createImage(charsPath);
            this.charCombineImage = Image.createImage("/char_combine.png");
            this.cursorImage = Image.createImage("/cursor.png");
            this.digitsImage = Image.createImage("/digits.png");
            this.wordsImage = Image.createImage("/words.png");
            this.scoreImage = Image.createImage("/score.png");
            this.timeImage = Image.createImage("/time.png");
            this.letterBgImage = Image.createImage("/letter_bg.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        System.gc();
    }

    /**
     * Loaded when a level is cleared, for the letter-drop screen.
     */
    private void loadReadyImage() {
        try {
            this.readyImage = Image.createImage("/ready.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        System.gc();
    }

    /**
     * Each theme's face sheet has its own position and frame size; the frame advances every third
     * call, so five frames repeat every 15 paints.
     */
    private void drawFaceAnimation(final Graphics g) {
        final int frame = this.animFrame / 3;
        switch (this.theme) {
            case 1:
                drawSprite(this.faceImage, 96, 7, 8, 6, frame, 0, g);
                break;
            case 2:
                drawSprite(this.faceImage, 98, 7, 7, 6, frame, 0, g);
                break;
            case 3:
                drawSprite(this.faceImage, 97, 8, 6, 6, frame, 0, g);
                break;
            case 4:
                drawSprite(this.faceImage, 98, 3, 6, 7, frame, 0, g);
        }

        if (this.animFrame == 14) {
            this.animFrame = 0;
        } else {
            ++this.animFrame;
        }
    }

    /**
     * Drawn in state 1 after a level is cleared: the header as on the board, the ready banner in
     * the theme's row, and grid cells vanishing from the top-left corner one per frame. Cells more
     * than three places before the reveal index are skipped entirely.
     */
    private void drawLetterDrop(final Graphics g) {
        if (!this.hidden) {
            this.setBackgroundColor(g);
            g.fillRect(0, 0, 120, 130);
            g.drawImage(this.headerImage, -4, 0, Graphics.LEFT | Graphics.TOP);
            this.drawFaceAnimation(g);
            this.drawParticles(g);
            g.drawImage(this.scoreImage, 3, 2, 0);
            g.drawImage(this.timeImage, 50, 2, 0);
            drawDigits(this.digitsImage, this.score, 29, 10, 7, 9, g);
            this.drawTimer(g);
            g.setColor(0, 0, 0);
            drawSprite(this.readyImage, 32, 59, 56, 12, 0, this.theme - 1, g);
            int cellIndex = 0;
            // Starts at 1 on the first frame and rises by one each frame; once it reaches 59
            // (dropOffset -3) no cell is drawn.
            int revealed = 56 - this.dropOffset;
            int x = 0;
            int y = 23;
            this.setBackgroundColor(g);

            for (int row = 0; row < 7; ++row) {
                for (int col = 0; col < 8; ++col) {
                    final boolean cellSelected = this.grid[row][col].isSelected();
                    final boolean cellFound = this.grid[row][col].isFound();
                    // the last three cells before the reveal line are drawn shifted inside a frame
                    if (cellIndex >= revealed - 3) {
                        if (cellIndex >= revealed) {
                            if (cellFound) {
                                drawSprite(this.letterBgImage, x, y, 18, 20, this.theme - 1, 0, g);
                                g.setColor(255, 255, 255);
                                g.fillRect(x + 2, y + 2, 9, 9);
                                drawSprite(this.charsImage, x + 1, y + 1, 11, 11, this.grid[row][col].getOffset(), this.grid[row][col].getGroup(), g);
                            }

                            if (cellSelected) {
                                drawSprite(this.letterBgImage, x, y, 18, 20, this.theme - 1, 0, g);
                                g.fillRect(x + 2, y + 2, 9, 9);
                                drawSprite(this.charsImage, x + 1, y + 1, 11, 11, this.grid[row][col].getOffset(), this.grid[row][col].getGroup(), g);
                                drawSprite(this.cursorImage, x, y, 13, 13, this.theme - 1, 0, g);
                            }

                            if (!cellSelected && !cellFound) {
                                drawSprite(this.letterBgImage, x, y, 18, 20, this.theme - 1, 0, g);
                                drawSprite(this.charCombineImage, x + 1, y + 1, 11, 11, this.grid[row][col].getOffset(), this.grid[row][col].getGroup(), g);
                            }
                        } else {
                            // Shift is revealed - cellIndex + 5 px right and down: with revealed
                            // 10, cell 9 moves by 6 px and cell 7 by 8 px.
                            final int popX = x - cellIndex + revealed + 5;
                            final int popY = y - cellIndex + revealed + 5;
                            this.setDarkColor(g);
                            g.fillRoundRect(popX, popY, 15, 15, 5, 5);
                            g.setColor(255, 255, 255);
                            if (cellFound) {
                                g.setColor(255, 255, 255);
                                drawSprite(this.letterBgImage, popX, popY, 18, 20, this.theme - 1, 0, g);
                                g.fillRect(popX + 2, popY + 2, 9, 9);
                                drawSprite(this.charsImage, popX + 1, popY + 1, 11, 11, this.grid[row][col].getOffset(), this.grid[row][col].getGroup(), g);
                            }

                            if (cellSelected) {
                                drawSprite(this.letterBgImage, popX, popY, 18, 20, this.theme - 1, 0, g);
                                g.fillRect(popX + 2, popY + 2, 9, 9);
                                drawSprite(this.charsImage, popX + 1, popY + 1, 11, 11, this.grid[row][col].getOffset(), this.grid[row][col].getGroup(), g);
                                drawSprite(this.cursorImage, popX, popY, 13, 13, this.theme - 1, 0, g);
                            }

                            if (!cellSelected && !cellFound) {
                                drawSprite(this.letterBgImage, popX, popY, 18, 20, this.theme - 1, 0, g);
                                drawSprite(this.charCombineImage, popX + 1, popY + 1, 11, 11, this.grid[row][col].getOffset(), this.grid[row][col].getGroup(), g);
                            }

                            // Undoes the shift so the cells after it on the row keep their grid
                            // positions.
                            x = popX + cellIndex - revealed - 5;
                            y = popY + cellIndex - revealed - 5;
                        }
                    }

                    x += 15;
                    ++cellIndex;
                }

                x = 0;
                y += 15;
            }

            // Has no lower bound; the drop keeps running until press leaves state 1.
            --this.dropOffset;
        }

        System.gc();
    }

    /**
     * Draws the screen for the current state; a state outside 1..6 draws nothing.
     */
    public final void paint(final Graphics g) {
        switch (this.state) {
            case 1:
                this.drawLetterDrop(g);
                break;

            case 2:
                this.drawBoard(g);
                break;

            case 3:
                this.drawStats(g);
                break;

            case 4:
                this.drawHints(g);
                break;

            case 5:
                this.drawGameOver(g);
                break;

            case 6:
                this.drawComplete(g);
        }
    }

    /**
     * Clips to the 21 px header band, colours each dot by the parity of its x, then advances the
     * dots for the next frame and restores the full-screen clip.
     */
    private void drawParticles(final Graphics g) {
        g.setClip(0, 0, 120, 21);

        for (int index = 0; index < this.particles.size(); ++index) {
            int[] particle = (int[])this.particles.elementAt(index);
            // Dots keep falling until y 30 but only show while inside the band.
            if (particle[1] < 21) {
                if (particle[0] % 2 == 0) {
                    this.setYellowColor(g);
                } else {
                    this.setPeachColor(g);
                }

                g.fillRoundRect(particle[0], particle[1], 1, 1, 5, 5);
            }
        }

        this.updateParticles();
        g.setClip(0, 0, 120, 130);
    }

    /**
     * Draws the header, the grid and the cursor. A found cell gets a white square behind its
     * letter from the theme letter sheet, a selected cell gets the same plus the theme's cursor
     * frame, and any other cell uses the combined letter sheet.
     */
    private void drawBoard(final Graphics g) {
        int x = 0;
        int y = 23;
        this.setBackgroundColor(g);
        g.fillRect(0, 0, 120, 130);
        g.drawImage(this.headerImage, -4, 0, Graphics.LEFT | Graphics.TOP);
        this.drawFaceAnimation(g);
        this.drawParticles(g);
        // Zero shows score and time; after a word is found the header shows found/total until the
        // counter wraps.
        if (this.toggleCounter == 0) {
            g.drawImage(this.scoreImage, 3, 2, 0);
            g.drawImage(this.timeImage, 50, 2, 0);
            drawDigits(this.digitsImage, this.score, 29, 10, 7, 9, g);
            this.drawTimer(g);
        } else {
            g.drawImage(this.wordsImage, 7, 2, 0);
            drawDigits(this.digitsImage, this.foundCount, 11, 10, 7, 9, g);
            drawSprite(this.digitsImage, 19, 10, 7, 9, 11, 0, g);
            drawDigits(this.digitsImage, this.wordCount, 27, 10, 7, 9, g);
            ++this.toggleCounter;
            if (this.toggleCounter == 15) {
                this.toggleCounter = 0;
            }
        }

        // White is set once here for the fillRect calls in the loop; drawSprite changes only the
        // clip, not the colour.
        g.setColor(255, 255, 255);

        for (int row = 0; row < 7; ++row) {
            for (int col = 0; col < 8; ++col) {
                final boolean cellSelected = this.grid[row][col].isSelected();
                final boolean cellFound = this.grid[row][col].isFound();
                if (cellFound) {
                    drawSprite(this.letterBgImage, x, y, 18, 20, this.theme - 1, 0, g);
                    g.fillRect(x + 2, y + 2, 9, 9);
                    drawSprite(this.charsImage, x + 1, y + 1, 11, 11, this.grid[row][col].getOffset(), this.grid[row][col].getGroup(), g);
                }

                if (cellSelected) {
                    drawSprite(this.letterBgImage, x, y, 18, 20, this.theme - 1, 0, g);
                    g.fillRect(x + 2, y + 2, 9, 9);
                    drawSprite(this.charsImage, x + 1, y + 1, 11, 11, this.grid[row][col].getOffset(), this.grid[row][col].getGroup(), g);
                    drawSprite(this.cursorImage, x, y, 13, 13, this.theme - 1, 0, g);
                }

                if (!cellSelected && !cellFound) {
                    drawSprite(this.letterBgImage, x, y, 18, 20, this.theme - 1, 0, g);
                    drawSprite(this.charCombineImage, x + 1, y + 1, 11, 11, this.grid[row][col].getOffset(), this.grid[row][col].getGroup(), g);
                }

                x += 15;
            }

            x = 0;
            y += 15;
        }

        // The cursor's pixel position follows the 15 px grid pitch from the board top at y 23.
        final int cursorX = 15 * this.cursorCol;
        final int cursorY = 15 * this.cursorRow + 23;
        // During a drag the cursor cell is drawn on every other paint with cursor frame 4 over its
        // highlighted letter; otherwise the theme's cursor frame is drawn.
        if (this.selecting) {
            if (this.cursorVisible) {
                g.fillRect(cursorX + 2, cursorY + 2, 9, 9);
                drawSprite(this.charsImage, cursorX + 1, cursorY + 1, 11, 11, this.grid[this.cursorRow][this.cursorCol].getOffset(), this.grid[this.cursorRow][this.cursorCol].getGroup(), g);
                drawSprite(this.cursorImage, cursorX, cursorY, 13, 13, 4, 0, g);
            }

            this.cursorVisible = !this.cursorVisible;
        } else {
            drawSprite(this.cursorImage, cursorX, cursorY, 13, 13, this.theme - 1, 0, g);
        }
    }

    /**
     * The screen shown before each level's play: the level number, word count, full time budget
     * and the category, wrapped to the right of the labels.
     */
    private void drawStats(final Graphics g) {
        this.setBackgroundColor(g);
        g.fillRect(0, 0, 120, 130);
        g.drawImage(this.headerImage, -4, 0, Graphics.LEFT | Graphics.TOP);
        this.drawParticles(g);
        this.setAccentColor(g);
        g.drawRect(0, 0, 119, 129);
        this.drawFaceAnimation(g);
        this.setDarkColor(g);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.setTextColor(g);
        g.drawString("Level", 1, 28, Graphics.LEFT | Graphics.TOP);
        g.drawString("Words", 1, 42, Graphics.LEFT | Graphics.TOP);
        g.drawString("Time", 1, 56, Graphics.LEFT | Graphics.TOP);
        g.drawString("Category", 1, 70, Graphics.LEFT | Graphics.TOP);
        g.drawString(":", 49, 28, Graphics.LEFT | Graphics.TOP);
        g.drawString(":", 49, 42, Graphics.LEFT | Graphics.TOP);
        g.drawString(":", 49, 56, Graphics.LEFT | Graphics.TOP);
        g.drawString(":", 49, 70, Graphics.LEFT | Graphics.TOP);
        this.setLightColor(g);
        g.drawString(String.valueOf(this.level), 54, 28, Graphics.LEFT | Graphics.TOP);
        g.drawString(String.valueOf(this.wordCount), 54, 42, Graphics.LEFT | Graphics.TOP);
        g.drawString(this.timeText, 54, 56, Graphics.LEFT | Graphics.TOP);
        drawWrappedText(g, this.category, 60, 70, 123, 128);
        System.gc();
    }

    /**
     * Draws the board, then a white panel with the current hint; with selectedIndex -1 the hint is
     * null and drawWrappedText draws nothing.
     */
    private void drawHints(final Graphics g) {
        this.drawBoard(g);
        g.setColor(255, 255, 255);
        g.fillRect(5, 17, 110, 110);
        this.setAccentColor(g);
        g.drawRect(5, 17, 110, 110);
        this.setDarkColor(g);
        g.drawString("HINTS", 42, 18, Graphics.LEFT | Graphics.TOP);
        g.drawLine(9, 30, 111, 30);
        g.drawString("*", 10, 35, Graphics.LEFT | Graphics.TOP);
        drawWrappedText(g, this.currentHint(), 26, 35, 120, 130);
    }

    /**
     * Lays text out word by word: a word that would pass right starts a new line (font height + 1
     * lower) and drawing stops once y passes bottom. Characters are drawn 6 px left of the running
     * x, and each word is followed by a space.
     */
    private static void drawWrappedText(final Graphics g, final String text, final int left, int y, final int right, final int bottom) {
        if (text != null) {
            final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);
            final String[] textWords = split(text, ' ');
            int x = left;

            for (int wordIndex = 0; wordIndex < textWords.length; ++wordIndex) {
                int wordWidth = 0;
                boolean lineBreak = false;

                for (int charIndex = 0; charIndex < textWords[wordIndex].length(); ++charIndex) {
                    final char ch = textWords[wordIndex].charAt(charIndex);
                    // A newline inside a word moves to a new line at left and stops measuring the
                    // rest of that word.
                    if (ch == '\n') {
                        lineBreak = true;
                        x = left;
                        y += font.getHeight() + 1;
                    }

                    if (!lineBreak) {
                        wordWidth += font.charWidth(ch);
                    }
                }

                // The wrap test uses the measured width, so a word wider than the whole line is
                // still drawn on its own line.
                if (x + wordWidth > right) {
                    x = left;
                    y += font.getHeight() + 1;
                    if (y > bottom) {
                        break;
                    }
                }

                for (int charIndex = 0; charIndex < textWords[wordIndex].length(); ++charIndex) {
                    final char ch = textWords[wordIndex].charAt(charIndex);
                    g.drawChar(ch, x - 6, y, Graphics.LEFT | Graphics.TOP);
                    x += font.charWidth(ch);
                }

                g.drawChar(' ', x - 6, y, Graphics.LEFT | Graphics.TOP);
                x += font.charWidth(' ');
            }
        }
    }

    /**
     * Border colour per theme; a theme outside 1..4 leaves the current colour, as do the other
     * colour setters below.
     */
    private void setAccentColor(final Graphics g) {
        switch (this.theme) {
            case 1:
                g.setColor(219, 89, 135);
                break;

            case 2:
                g.setColor(255, 204, 0);
                break;

            case 3:
                g.setColor(49, 173, 16);
                break;

            case 4:
                g.setColor(51, 153, 255);
        }
    }

    /**
     * Moves the hint to the next unfound word after selectedIndex and otherwise wraps to lower
     * indices; when exactly one word is left it scans from 0. Example: five words, selectedIndex
     * 1, word 2 unfound gives 2. It stores and returns -1 when no candidate is found.
     */
    private int selectNextWord() {
        int next = -1;
        int index;
        if (this.foundCount == this.wordCount - 1) {
            for (index = 0; index < this.wordCount; ++index) {
                if (!this.found[index]) {
                    next = index;
                    break;
                }
            }
        } else {
            for (index = this.selectedIndex + 1; index < this.wordCount; ++index) {
                if (!this.found[index]) {
                    next = index;
                    break;
                }
            }

            if (next == -1) {
                for (index = 0; index < this.selectedIndex - 1; ++index) {
                    if (!this.found[index]) {
                        next = index;
                        break;
                    }
                }
            }
        }

        this.selectedIndex = next;
        return this.selectedIndex;
    }

    private String currentHint() {
        if (this.selectedIndex == -1) {
            return null;
        } else {
            return this.hints[this.selectedIndex];
        }
    }

    /**
     * Draws cell (frameX, frameY) of a sheet of width×height frames by clipping to the target cell
     * and offsetting the whole image: frame 2 of the 11 px letters is drawn with the sheet at x -
     * 22. The clip is always reset to the full 120×130 screen.
     */
    private static void drawSprite(final Image image, final int x, final int y, final int width, final int height, final int frameX, final int frameY, final Graphics g) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - width * frameX, y - frameY * height, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 120, 130);
    }

    /**
     * In play only, moves the cursor up one row. During a drag it acts only while the drag is free
     * or vertical: stepping onto an already-selected cell retracts by unselecting the cell being
     * left, otherwise the new cell is added. Example: anchor at column 3 row 2, up selects row 1
     * (axis 2); down then unselects row 1 and, back on the anchor, frees the axis.
     */
    public final void moveUp() {
        if (this.state == 2 && this.cursorRow != 0) {
            if (this.selecting) {
                if (this.dragDirection == 0 || this.dragDirection == 2) {
                    if (this.grid[this.cursorRow - 1][this.cursorCol].isSelected()) {
                        // deselectCell works on the cursor cell, so it must run before the cursor
                        // moves.
                        this.deselectCell();
                        --this.cursorRow;
                    } else {
                        --this.cursorRow;
                        this.selectCell();
                    }

                    // Back on the anchor, the selection is the anchor alone, so any axis may be
                    // chosen next.
                    if (this.anchorCol == this.cursorCol && this.anchorRow == this.cursorRow) {
                        this.dragDirection = 0;
                    } else {
                        this.dragDirection = 2;
                    }
                }
            } else {
                // Outside a drag the cursor just moves, and no cell is marked.
                --this.cursorRow;
            }
        }
    }

    /**
     * Mirror of moveUp toward row 6, sharing vertical axis 2, so a downward drag can be retracted
     * with moveUp.
     */
    public final void moveDown() {
        if (this.state == 2 && this.cursorRow != 6) {
            if (this.selecting) {
                if (this.dragDirection == 0 || this.dragDirection == 2) {
                    if (this.grid[this.cursorRow + 1][this.cursorCol].isSelected()) {
                        this.deselectCell();
                        ++this.cursorRow;
                    } else {
                        ++this.cursorRow;
                        this.selectCell();
                    }

                    if (this.anchorCol == this.cursorCol && this.anchorRow == this.cursorRow) {
                        this.dragDirection = 0;
                    } else {
                        this.dragDirection = 2;
                    }
                }
            } else {
                ++this.cursorRow;
            }
        }
    }

    /**
     * Horizontal counterpart of moveUp; only free or horizontal (1) drags move, and column 0 is
     * the left edge.
     */
    public final void moveLeft() {
        if (this.state == 2 && this.cursorCol != 0) {
            if (this.selecting) {
                if (this.dragDirection == 0 || this.dragDirection == 1) {
                    if (this.grid[this.cursorRow][this.cursorCol - 1].isSelected()) {
                        this.deselectCell();
                        --this.cursorCol;
                    } else {
                        --this.cursorCol;
                        this.selectCell();
                    }

                    if (this.anchorCol == this.cursorCol && this.anchorRow == this.cursorRow) {
                        this.dragDirection = 0;
                    } else {
                        this.dragDirection = 1;
                    }
                }
            } else {
                --this.cursorCol;
            }
        }
    }

    /**
     * Mirror of moveLeft toward column 7, on the same horizontal axis 1.
     */
    public final void moveRight() {
        if (this.state == 2 && this.cursorCol != 7) {
            if (this.selecting) {
                if (this.dragDirection == 0 || this.dragDirection == 1) {
                    if (this.grid[this.cursorRow][this.cursorCol + 1].isSelected()) {
                        this.deselectCell();
                        ++this.cursorCol;
                    } else {
                        ++this.cursorCol;
                        this.selectCell();
                    }

                    if (this.anchorCol == this.cursorCol && this.anchorRow == this.cursorRow) {
                        this.dragDirection = 0;
                    } else {
                        this.dragDirection = 1;
                    }
                }
            } else {
                ++this.cursorCol;
            }
        }
    }

    /**
     * Diagonal moves need room on both coordinates; up-left and down-right share axis 3, so a drag
     * can go back the way it came.
     */
    public final void moveUpLeft() {
        if (this.state == 2 && this.cursorCol != 0 && this.cursorRow != 0) {
            if (this.selecting) {
                if (this.dragDirection == 0 || this.dragDirection == 3) {
                    if (this.grid[this.cursorRow - 1][this.cursorCol - 1].isSelected()) {
                        this.deselectCell();
                        --this.cursorCol;
                        --this.cursorRow;
                    } else {
                        --this.cursorCol;
                        --this.cursorRow;
                        this.selectCell();
                    }

                    if (this.anchorCol == this.cursorCol && this.anchorRow == this.cursorRow) {
                        this.dragDirection = 0;
                    } else {
                        this.dragDirection = 3;
                    }
                }
            } else {
                --this.cursorCol;
                --this.cursorRow;
            }
        }
    }

    /**
     * Up-right shares axis 4 with down-left, so these two moves extend and retract the same
     * diagonal.
     */
    public final void moveUpRight() {
        if (this.state == 2 && this.cursorCol != 7 && this.cursorRow != 0) {
            if (this.selecting) {
                if (this.dragDirection == 0 || this.dragDirection == 4) {
                    if (this.grid[this.cursorRow - 1][this.cursorCol + 1].isSelected()) {
                        this.deselectCell();
                        ++this.cursorCol;
                        --this.cursorRow;
                    } else {
                        ++this.cursorCol;
                        --this.cursorRow;
                        this.selectCell();
                    }

                    if (this.anchorCol == this.cursorCol && this.anchorRow == this.cursorRow) {
                        this.dragDirection = 0;
                    } else {
                        this.dragDirection = 4;
                    }
                }
            } else {
                ++this.cursorCol;
                --this.cursorRow;
            }
        }
    }

    /**
     * Down-left uses axis 4 like moveUpRight, the opposite step on the same diagonal.
     */
    public final void moveDownLeft() {
        if (this.state == 2 && this.cursorCol != 0 && this.cursorRow != 6) {
            if (this.selecting) {
                if (this.dragDirection == 0 || this.dragDirection == 4) {
                    if (this.grid[this.cursorRow + 1][this.cursorCol - 1].isSelected()) {
                        this.deselectCell();
                        --this.cursorCol;
                        ++this.cursorRow;
                    } else {
                        --this.cursorCol;
                        ++this.cursorRow;
                        this.selectCell();
                    }

                    if (this.anchorCol == this.cursorCol && this.anchorRow == this.cursorRow) {
                        this.dragDirection = 0;
                    } else {
                        this.dragDirection = 4;
                    }
                }
            } else {
                --this.cursorCol;
                ++this.cursorRow;
            }
        }
    }

    /**
     * Down-right uses axis 3 like moveUpLeft.
     */
    public final void moveDownRight() {
        if (this.state == 2 && this.cursorCol != 7 && this.cursorRow != 6) {
            if (this.selecting) {
                if (this.dragDirection == 0 || this.dragDirection == 3) {
                    if (this.grid[this.cursorRow + 1][this.cursorCol + 1].isSelected()) {
                        this.deselectCell();
                        ++this.cursorCol;
                        ++this.cursorRow;
                    } else {
                        ++this.cursorCol;
                        ++this.cursorRow;
                        this.selectCell();
                    }

                    if (this.anchorCol == this.cursorCol && this.anchorRow == this.cursorRow) {
                        this.dragDirection = 0;
                    } else {
                        this.dragDirection = 3;
                    }
                }
            } else {
                ++this.cursorCol;
                ++this.cursorRow;
            }
        }
    }

    /**
     * Fire key: on the drop screen it loads the next level and shows its stats, in play it starts
     * or finishes a drag, from stats it starts play, on the hint overlay it returns to play, and
     * after the final level it shows the first level's stats. In game over it does nothing.
     */
    public final void press() {
        switch (this.state) {
            case 1:
                this.hidden = true;
                this.nextLevel();
                this.state = 3;
                this.hidden = false;
                break;

            case 2:
                // The first press anchors a drag on the cursor cell, the second checks the
                // selected letters; selecting flips on each press.
                if (this.selecting) {
                    this.checkWord();
                } else {
                    this.selectCell();
                    this.anchorCol = this.cursorCol;
                    this.anchorRow = this.cursorRow;
                }

                this.selecting = !this.selecting;
                return;

            case 3:
                this.resumeGame();
                // The time budget is set again as play begins, so each level starts with its full
                // time.
                this.updateTimeText();
                return;

            case 4:
                this.state = 2;
                return;

            // nextLevel already ran in checkWord, so this only frees the end images and loads the
            // face for the new theme.
            case 6:
                this.releaseComplete();
                System.gc();
                this.loadFaces();
                this.state = 3;
                break;

            default:
                return;
        }

        // Reached only from cases 1 and 6, so the new level's header starts on score and time.
        this.toggleCounter = 0;
    }

    /**
     * level / 5 picks the budget: levels 0–4 get 300 (3'00''), 5–9 get 245, 10–14 get 230, 15–19
     * get 215 and 20 gets 200; level 25 and above keep the previous values.
     */
    private void updateTimeText() {
        switch (this.level / 5) {
            case 0:
                this.timeLeft = 300;
                this.timeText = "3'00''";
                break;

            case 1:
                this.timeLeft = 245;
                this.timeText = "2'45''";
                break;

            case 2:
                this.timeLeft = 230;
                this.timeText = "2'30''";
                break;

            case 3:
                this.timeLeft = 215;
                this.timeText = "2'15''";
                break;

            case 4:
                this.timeLeft = 200;
                this.timeText = "2'00''";
                break;

            default:
                return;
        }
    }

    private void releaseComplete() {
        this.gameCompleteImage = null;
        this.completeFrame1 = null;
        this.completeFrame2 = null;
        this.completeFrame3 = null;
        this.completeFrame4 = null;
        System.gc();
    }

    public final boolean isGameOver() {
        return this.state == 5;
    }

    /**
     * Reloads what drawGameOver needs, plus the banner and the icon sheet, for the current theme.
     */
    private void loadEndImages() {
        String headerPath = "/header" + String.valueOf(this.theme) + ".png";
        String facePath = "/face" + String.valueOf(this.theme) + ".png";

        try {
            this.gameOverImage = Image.createImage("/game_over.png");
            this.headerImage = Image.createImage(headerPath);
            this.faceImage = Image.createImage(facePath);
            this.digitsImage = Image.createImage("/digits.png");
            this.gameIconsImage = Image.createImage("/game_icons.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        System.gc();
    }

    private void releaseGameOver() {
        this.gameOverImage = null;
        System.gc();
    }

    /**
     * Animates the game-over screen: the banner slides down while a clip window sweeps right
     * across eight blinking boxes, and each sweep reveals more at once; then the header, face,
     * score and a zero clock are drawn unclipped.
     */
    public final void drawGameOver(final Graphics g) {
        this.setBackgroundColor(g);
        g.fillRect(0, 0, 120, 130);
        int x = 3;
        final int y = this.transitionY;
        // 22 frames bring the banner from 22 to 66, where it stays.
        if (this.transitionY < 66) {
            this.transitionY += 2;
        }

        switch (this.wipeStage) {
            case 0:
                g.setClip(this.wipeX, y - 1, 15, 15);
                break;

            case 1:
                // A window starting at 44 spans the wider gap between boxes 3 and 4, so it is 3 px
                // wider; in stage 2 the same holds for starts at 30 and 44.
                if (this.wipeX != 44) {
                    g.setClip(this.wipeX, y - 1, 29, 15);
                } else {
                    g.setClip(this.wipeX, y - 1, 32, 15);
                }
                break;

            case 2:
                if (this.wipeX != 30 && this.wipeX != 44) {
                    g.setClip(this.wipeX, y - 1, 43, 15);
                } else {
                    g.setClip(this.wipeX, y - 1, 46, 15);
                }
                break;

            // No wipe clip from here on, so the whole banner shows, with rows of seven icons 30 px
            // above and 35 px below it.
            default: {
                int iconX = 12;

                for (int icon = 0; icon < 7; ++icon) {
                    drawSprite(this.gameIconsImage, iconX, y - 30, 8, 9, this.theme - 1, 0, g);
                    drawSprite(this.gameIconsImage, iconX, y + 35, 8, 9, this.theme - 1, 0, g);
                    iconX += 15;
                }
            }
        }

        // Eight 13 px boxes at x 3, 17, 31, 45, 62, 76, 90 and 104; parity and blinkPhase choose
        // the colour, so neighbours differ and swap each frame.
        for (int box = 0; box < 8; ++box) {
            if (box % 2 == 0) {
                if (this.blinkPhase) {
                    this.setHighlightColor(g);
                } else {
                    this.setPinkColor(g);
                }
            } else if (this.blinkPhase) {
                this.setPinkColor(g);
            } else {
                this.setHighlightColor(g);
            }

            g.fillRect(x, y, 13, 13);
            if (box == 3) {
                x += 17;
            } else {
                x += 14;
            }
        }

        // Still under the wipe clip, so only the window's part of the banner and boxes appears in
        // stages 0 to 2.
        g.drawImage(this.gameOverImage, 1, y - 2, 0);
        g.setColor(0, 0, 0);
        g.setClip(0, 0, 120, 130);
        g.drawImage(this.headerImage, -4, 0, Graphics.LEFT | Graphics.TOP);
        this.drawFaceAnimation(g);
        g.drawImage(this.scoreImage, 3, 2, 0);
        g.drawImage(this.timeImage, 50, 2, 0);
        drawDigits(this.digitsImage, this.score, 29, 10, 7, 9, g);
        this.drawTimer(g);
        this.blinkPhase = !this.blinkPhase;
        // Steps match the box spacing, including the 17 px gap after x 44.
        if (this.wipeX == 44) {
            this.wipeX += 17;
        } else {
            this.wipeX += 14;
        }

        // Once the window passes the last box at 103 it restarts at the first box, and the next
        // stage widens it.
        if (this.wipeX >= 117) {
            this.wipeX = 2;
            ++this.wipeStage;
        }
    }

    /**
     * Reached from consumeTime on the timer thread when time runs out: it ends the drag, loads the
     * end images, switches to state 5 and records and saves the score, printing any failure.
     */
    private void gameOver() {
        this.dragDirection = 0;
        this.anchorCol = -1;
        this.anchorRow = -1;
        this.loadEndImages();
        this.state = 5;

        try {
            this.screen.addScore(this.score);
            this.screen.saveScores();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * From play, opens the hint overlay on the next unfound word and costs 5 seconds; the loop
     * repeats until selectNextWord yields an index.
     */
    public final void showHints() {
        if (this.state == 2) {
            this.state = 4;
            boolean searching = true;

            do {
                if (this.selectNextWord() != -1) {
                    searching = false;
                }
                System.out.println(this.selectedIndex + "in hints command");
            } while (searching);

            // Example: 203 (2'03'') becomes 158 (1'58'').
            this.consumeTime(5);
        }
    }

    /**
     * During a drag in play, drops the whole selection and restarts it at the cursor cell, which
     * becomes the new anchor with no axis.
     */
    public final void clearSelection() {
        if (this.state == 2 && this.selecting) {
            this.dragDirection = 0;
            this.anchorCol = this.cursorCol;
            this.anchorRow = this.cursorRow;

            for (int index = 0; index < this.selectedCells.size(); ++index) {
                final Position position = (Position)this.selectedCells.elementAt(index);
                this.grid[position.row][position.col].setSelected(false);
            }

            this.selectedCells.removeAllElements();
            this.selectedLetters.delete(0, this.selectedLetters.length());
            this.selectCell();
        }
    }

    /**
     * Leaves the stats screen: reloads the letter sheets, which carry the theme nextLevel chose,
     * enters play, unpauses and rewinds the drop counter for the next cleared level.
     */
    private void resumeGame() {
        this.loadCharImages();
        this.state = 2;
        this.paused = false;
        this.dropOffset = 55;
    }

    /**
     * Marks the cursor cell selected and appends its position and letter, keeping selectedCells
     * and selectedLetters the same length and order.
     */
    private void selectCell() {
        this.grid[this.cursorRow][this.cursorCol].setSelected(true);
        final Position position = new Position();
        position.row = this.cursorRow;
        position.col = this.cursorCol;
        if (!this.selectedCells.contains(position)) {
            this.selectedCells.addElement(position);
            this.selectedLetters.append(this.grid[this.cursorRow][this.cursorCol].getLetter());
        }

        System.gc();
    }

    /**
     * Unmarks the cursor cell and removes its entry, trimming the last letter for each removal;
     * this relies on the cursor cell being the latest one added, which holds because the move
     * methods retract only from the moving end of the line.
     */
    private void deselectCell() {
        this.grid[this.cursorRow][this.cursorCol].setSelected(false);

        for (int index = 0; index < this.selectedCells.size(); ++index) {
            final Position position = (Position)this.selectedCells.elementAt(index);
            if (position.col == this.cursorCol && position.row == this.cursorRow) {
                this.selectedCells.removeElement(position);
                this.selectedLetters.deleteCharAt(this.selectedLetters.length() - 1);
            }
        }

        System.gc();
    }

    /**
     * Returns a new buffer with the characters reversed, "tac" giving "cat", so a word can be
     * selected from either end.
     */
    private static StringBuffer reverse(final StringBuffer buffer) {
        final StringBuffer reversed = new StringBuffer();

        for (int index = buffer.length() - 1; index >= 0; --index) {
            reversed.append(buffer.charAt(index));
        }

        return reversed;
    }

    /**
     * Compares the selection with every word forwards and backwards. On a new match it marks the
     * cells found, scores and, when it was the level's last word, adds the time bonus and moves
     * on. Any other result unmarks the cells. The selection is emptied and the anchor cleared in
     * every case.
     */
    private void checkWord() {
        int matchIndex = -1;
        boolean missed = true;
        this.dragDirection = 0;
        this.anchorCol = -1;
        this.anchorRow = -1;

        int index;
        // The first word equal to either direction wins.
        for (index = 0; index < this.wordCount; ++index) {
            final StringBuffer reversed = reverse(this.selectedLetters);
            final String forward = this.selectedLetters.toString().toLowerCase();
            final String backward = reversed.toString().toLowerCase();
            if (this.words[index].equals(forward)) {
                matchIndex = index;
                break;
            }

            if (this.words[index].equals(backward)) {
                matchIndex = index;
                break;
            }
        }

        // A word that was already found counts as a miss: its cells lose the selection but keep
        // their found mark from before.
        if (matchIndex != -1 && !this.found[matchIndex]) {
            for (index = 0; index < this.selectedCells.size(); ++index) {
                final Position position = (Position)this.selectedCells.elementAt(index);
                this.grid[position.row][position.col].setFound(true);
                this.grid[position.row][position.col].setSelected(false);
            }

            this.found[matchIndex] = true;
            this.score += 20;
            missed = false;
            ++this.foundCount;
            // Makes the header show found/total right away.
            this.toggleCounter = 1;
            if (this.foundCount == this.wordCount) {
                // The next block is used from now on; nextLevel reads it.
                this.wordOffset = this.nextWordOffset;
                // Bonus is the remaining time in seconds: timeLeft 132 (1'32'') adds 60 + 32 = 92.
                this.score += this.timeLeft / 100 * 60 + this.timeLeft % 100;
                // After level 20 the end screen shows and nextLevel wraps to level 1 at once;
                // otherwise the letter-drop screen waits for a press.
                if (this.level == 20) {
                    this.loadCompleteImages();
                    this.state = 6;
                    this.nextLevel();
                } else {
                    this.state = 1;
                    this.loadReadyImage();
                }
            }
        }

        if (missed) {
            for (index = 0; index < this.selectedCells.size(); ++index) {
                final Position position = (Position)this.selectedCells.elementAt(index);
                this.grid[position.row][position.col].setSelected(false);
            }
        }

        this.selectedCells.removeAllElements();
        this.selectedLetters.delete(0, this.selectedLetters.length());
        System.gc();
    }

    /**
     * Draws |value| right-aligned at x with a 1 px gap, digit d being the d-th frame of the strip:
     * 120 at x 29 with width 7 puts 1 at 13, 2 at 21 and 0 at 29.
     */
    private static void drawDigits(final Image image, final int value, final int x, final int y, final int digitWidth, final int digitHeight, final Graphics g) {
        String digits = "" + Math.abs(value);
        final int length = digits.length();
        int last = length - 1;

        for (int index = length - 1; index >= 0; --index) {
            g.setClip(x - (last - index) * (digitWidth + 1), y, digitWidth, digitHeight);
            g.drawImage(image, x - (last - index) * (digitWidth + 1) - digitWidth * (digits.charAt(index) - '0'), y, Graphics.LEFT | Graphics.TOP);
        }

        g.setClip(0, 0, 120, 130);
    }

    private void setBackgroundColor(final Graphics g) {
        switch (this.theme) {
            case 1:
                g.setColor(255, 182, 205);
                break;

            case 2:
                g.setColor(255, 204, 0);
                break;

            case 3:
                g.setColor(42, 168, 0);
                break;

            case 4:
                g.setColor(255, 255, 255);
        }

    }

    private void setTextColor(final Graphics g) {
        switch (this.theme) {
            case 1:
                g.setColor(167, 3, 54);
                break;

            case 2:
                g.setColor(153, 51, 0);
                break;

            case 3:
                g.setColor(29, 99, 9);
                break;

            case 4:
                g.setColor(20, 61, 102);
        }

    }

    private void setDarkColor(final Graphics g) {
        switch (this.theme) {
            case 1:
                g.setColor(167, 3, 54);
                break;

            case 2:
                g.setColor(153, 51, 0);
                break;

            case 3:
                g.setColor(0, 102, 0);
                break;

            case 4:
                g.setColor(51, 153, 255);
        }
    }

    private void setLightColor(final Graphics g) {
        switch (this.theme) {
            case 1:
                g.setColor(239, 111, 151);
                break;

            case 2:
                g.setColor(255, 255, 255);
                break;

            case 3:
                g.setColor(255, 255, 255);
                break;

            case 4:
                g.setColor(51, 153, 255);
        }
    }

    private void setHighlightColor(final Graphics g) {
        switch (this.theme) {
            case 1:
                g.setColor(239, 111, 151);
                break;

            case 2:
                g.setColor(255, 204, 0);
                break;

            case 3:
                g.setColor(153, 255, 0);
                break;

            case 4:
                g.setColor(102, 204, 255);
        }
    }

    /**
     * Draws the clock as a fixed 0, the minute digit, frame 10 of the digit sheet, then the tens
     * and ones of the seconds; 245 shows 0, 2, frame 10, 4, 5. Game over or a non-positive time
     * shows all zeros.
     */
    private void drawTimer(final Graphics g) {
        int time = this.state == 5 ? 0 : this.timeLeft;
        if (this.timeLeft <= 0) {
            time = 0;
        }

        final int minutes = time / 100;
        drawDigits(this.digitsImage, 0, 44, 10, 7, 9, g);
        drawDigits(this.digitsImage, minutes, 51, 10, 7, 9, g);
        time %= 100;
        g.setColor(255, 255, 255);
        drawSprite(this.digitsImage, 56, 10, 7, 9, 10, 0, g);
        drawDigits(this.digitsImage, time / 10, 61, 10, 7, 9, g);
        drawDigits(this.digitsImage, time % 10, 68, 10, 7, 9, g);
    }

    private void setPinkColor(final Graphics g) {
        switch (this.theme) {
            case 1:
                g.setColor(203, 95, 129);
                break;

            case 2:
                g.setColor(255, 164, 35);
                break;

            case 3:
                g.setColor(49, 173, 16);
                break;

            case 4:
                g.setColor(51, 153, 255);
        }

    }

    /**
     * Loaded by checkWord when level 20 is cleared and freed by releaseComplete on the next press.
     */
    private void loadCompleteImages() {
        try {
            this.gameCompleteImage = Image.createImage("/game_complete.png");
            this.completeFrame1 = Image.createImage("/complete1.png");
            this.completeFrame2 = Image.createImage("/complete2.png");
            this.completeFrame3 = Image.createImage("/complete3.png");
            this.completeFrame4 = Image.createImage("/complete4.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Each paint picks one of seven pose combinations at random for the four sprites; a draw of 0
     * falls to the default poses.
     */
    private void drawComplete(final Graphics g) {
        g.drawImage(this.gameCompleteImage, 0, 0, 0);
        switch (randomInt(7)) {
            case 1:
                drawSprite(this.completeFrame1, 14, 113, 14, 17, 0, 0, g);
                drawSprite(this.completeFrame2, 37, 107, 19, 23, 0, 0, g);
                drawSprite(this.completeFrame3, 63, 110, 21, 20, 0, 0, g);
                drawSprite(this.completeFrame4, 91, 110, 15, 20, 0, 0, g);
                break;

            case 2:
                drawSprite(this.completeFrame1, 14, 113, 14, 17, 1, 0, g);
                drawSprite(this.completeFrame2, 37, 107, 19, 23, 2, 0, g);
                drawSprite(this.completeFrame3, 63, 110, 21, 20, 2, 0, g);
                drawSprite(this.completeFrame4, 91, 110, 15, 20, 1, 0, g);
                break;

            case 3:
                drawSprite(this.completeFrame1, 14, 113, 14, 17, 2, 0, g);
                drawSprite(this.completeFrame2, 37, 107, 19, 23, 1, 0, g);
                drawSprite(this.completeFrame3, 63, 110, 21, 20, 1, 0, g);
                drawSprite(this.completeFrame4, 91, 110, 15, 20, 1, 0, g);
                break;

            case 4:
                drawSprite(this.completeFrame1, 14, 113, 14, 17, 1, 0, g);
                drawSprite(this.completeFrame2, 37, 107, 19, 23, 0, 0, g);
                drawSprite(this.completeFrame3, 63, 110, 21, 20, 0, 0, g);
                drawSprite(this.completeFrame4, 91, 110, 15, 20, 1, 0, g);
                break;

            case 5:
                drawSprite(this.completeFrame1, 14, 113, 14, 17, 2, 0, g);
                drawSprite(this.completeFrame2, 37, 107, 19, 23, 1, 0, g);
                drawSprite(this.completeFrame3, 63, 110, 21, 20, 1, 0, g);
                drawSprite(this.completeFrame4, 91, 110, 15, 20, 2, 0, g);
                break;

            case 6:
                drawSprite(this.completeFrame1, 14, 113, 14, 17, 0, 0, g);
                drawSprite(this.completeFrame2, 37, 107, 19, 23, 2, 0, g);
                drawSprite(this.completeFrame3, 63, 110, 21, 20, 2, 0, g);
                drawSprite(this.completeFrame4, 91, 110, 15, 20, 2, 0, g);
                break;

            default:
                drawSprite(this.completeFrame1, 14, 113, 14, 17, 1, 0, g);
                drawSprite(this.completeFrame2, 37, 107, 19, 23, 1, 0, g);
                drawSprite(this.completeFrame3, 63, 110, 21, 20, 1, 0, g);
                drawSprite(this.completeFrame4, 91, 110, 15, 20, 1, 0, g);
        }

    }

    // timeLeft holds minutes * 100 + seconds, so crossing a minute subtracts 40 extra
    private void consumeTime(int seconds) {
        // Ticks count only in play and on the hint overlay, and never while paused.
        if (this.state == 2 || this.state == 4) {
            if (this.paused) {
                return;
            }

            if (!this.paused) {
                if (this.timeLeft == 0) {
                    return;
                }

                int secondsPart = this.timeLeft % 100;
                if (secondsPart == 99) {
                    this.timeLeft -= 40;
                    this.timeLeft -= seconds;
                    return;
                }

                // Example: 201 minus 1 gives 200; 201 minus 5 gives 201 - 5 - 40 = 156 (1'56'').
                if (secondsPart == 1) {
                    if (this.timeLeft == 1) {
                        this.timeLeft = 0;
                    }

                    if (seconds != 1) {
                        this.timeLeft -= seconds;
                        this.timeLeft -= 40;
                        return;
                    }

                    this.timeLeft -= seconds;
                } else if (secondsPart < seconds || this.timeLeft <= seconds) {
                    if (this.timeLeft < seconds) {
                        this.timeLeft = 0;
                        if (this.state != 5) {
                            this.gameOver();
                        }
                    }

                    this.timeLeft -= seconds;
                    this.timeLeft -= 40;
                } else {
                    // No minute is crossed: 245 minus 5 gives 240.
                    this.timeLeft -= seconds;
                }
            }
        }
    }

    /**
     * On about 7 of 20 calls (draws 0, 3, ..., 18 of 0..19) it spawns a dot at x 0..115 on the top
     * edge, then moves every dot down 1 px and drops those below y 30; failures are printed and
     * the frame goes on.
     */
    private void updateParticles() {
        try {
            if (randomInt(20) % 3 == 0) {
                int[] particle = new int[2];
                particle[0] = randomInt(116);
                particle[1] = 0;
                this.particles.addElement(particle);
            }

            for (int index = 0; index < this.particles.size(); ++index) {
                int[] particle = (int[])this.particles.elementAt(index);
                particle[1]++;
                this.particles.setElementAt(particle, index);
            }

            for (int index = 0; index < this.particles.size(); ++index) {
                int[] particle = (int[])this.particles.elementAt(index);
                if (particle[1] > 30) {
                    this.particles.removeElementAt(index);
                }
            }

            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Returns a value in 0..bound-1 from a fresh Random on every call.
     */
    private static int randomInt(int bound) {
        return Math.abs(new Random().nextInt()) % bound;
    }

    /**
     * Cancels the tick task and the Timer thread, then drops both references.
     */
    private void stopTimer() {
        this.tickTask.cancel();
        this.timer.cancel();
        this.tickTask = null;
        this.timer = null;
        System.gc();
    }

    /**
     * The first tick runs at once, then one every 1000 ms on the Timer's own thread.
     */
    private void startTimer() {
        this.timer = new Timer();
        this.tickTask = new TimerTask() {
            public final void run() {
                // Each tick removes one second.
                WordSearchGame.this.consumeTime(1);
            }
        };
        this.timer.schedule(this.tickTask, 0L, 1000L);
    }

    /**
     * First of the two particle colours, used for dots at an even x.
     */
    private void setYellowColor(final Graphics g) {
        switch (this.theme) {
            case 1:
                g.setColor(239, 111, 151);
                break;

            case 2:
                g.setColor(255, 153, 0);
                break;

            case 3:
                g.setColor(255, 242, 0);
                break;

            case 4:
                g.setColor(255, 255, 255);
        }
    }

    /**
     * Second particle colour, used for dots at an odd x.
     */
    private void setPeachColor(final Graphics g) {
        switch (this.theme) {
            case 1:
                g.setColor(255, 182, 205);
                break;

            case 2:
                g.setColor(255, 204, 0);
                break;

            case 3:
                g.setColor(255, 175, 67);
                break;

            case 4:
                g.setColor(218, 218, 218);
        }

    }

    /**
     * Grid coordinates of one selected cell, stored in selectedCells in the order the cells were
     * selected.
     */
    private static final class Position {
        int col;
        int row;

        private Position() {
        }
    }
}
