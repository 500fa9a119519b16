/*
 * Application entry point that shows the game canvas and three text forms (help, about and high
 * scores) on the shared Display through MidletHost. The constructor registers the instance with
 * MidletHost, and startApp hands control to MidletHost's launcher. showGameScreen builds the
 * display, canvas and Menu command on its first call only. Each form is created anew on demand and
 * carries the single Menu command with this object as listener. commandAction drops all three form
 * references and returns to the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import platform.MidletHost;

public class GameMIDlet extends MIDlet implements CommandListener {

    public Display display;
    public GameScreen gameScreen;
    public Command menuCommand;
    public Form helpForm, aboutForm, scoresForm;
    private boolean started;

    public void initialize() {
        display = Display.getDisplay(this);
        gameScreen = new GameScreen(this);
        menuCommand = new Command("Menu", Command.BACK, 1);
    }

    public void showGameScreen() {
        if (!started) {
            started = true;
            // Runs once, so the canvas with its repaint thread and score load is created a single
            // time.
            initialize();
        }
        MidletHost.show(display, gameScreen);
    }

    public final void showHelp() {
        helpForm = new Form("Help");
        helpForm.append("Game\n");
        helpForm.append("1) Locate 5 words in\npuzzles from the 1st\nto 10th levels; 6 \nwords from the 11th to\n15th, and 7 words\nfrom the 16th to 20th.\n");
        helpForm.append("2) Word selection:\nfrom left to right, from\ntop to bottom, or\ndiagonal.\n");
        helpForm.append("3)\tSearch the words\naccording to the\nCATEGORY. All words\nare SINGULAR and in \nBritish English. NO\nABBREVIATIONS.\n");
        helpForm.append("4) Timer: the game is timed; 5 seconds will\nbe deducted per hint.\n");
        helpForm.append("5) Scoring: 20 points\nper word. If users can\nfinish a puzzle ahead\nof the pre-set time,\nthe remaining time will\nbe converted to score.\n1 second equals 1\npoint.\n");
        helpForm.append("\n");
        helpForm.append("Key Controls\n");
        helpForm.append("1) Press 2, 8 to move\nup/down; 4, 6 to move\nleft/right; use 1,3,7,9\nfor diagonal direction.\n");
        helpForm.append("2) Press 5 to start\nselecting a word;\npress 5 again to\nCONFIRM the selected\nword.\n");
        helpForm.append("3) Press 0 for HINTS\nand # to CANCEL a\nword selection.\n");
        helpForm.addCommand(menuCommand);
        helpForm.setCommandListener(this);
        MidletHost.show(display, helpForm);
    }

    public final void showAbout() {
        aboutForm = new Form("About");
        aboutForm.append("Game Name:\nWord Matrix\n\nGame Provider:\nNorthwind Studio Ltd.\n\nVersion:\n1.0 (c)\n\n2004 Northwind Studio Ltd.\nAll rights reserved.");
        aboutForm.addCommand(menuCommand);
        aboutForm.setCommandListener(this);
        MidletHost.show(display, aboutForm);
    }

    public final void showHighScores() {
        scoresForm = new Form("High Scores");
        scoresForm.addCommand(menuCommand);
        scoresForm.setCommandListener(this);
        for (int i = 0; i < 5; i++) {
            // Reads the five in-memory high scores from the canvas, numbered from 1, so the list
            // includes scores added since the last save.
            scoresForm.append("No." + (i + 1) + ": " + gameScreen.highScores[i] + "\n");
        }
        MidletHost.show(display, scoresForm);
    }

    public void commandAction(Command command, Displayable disp) {
        // Every form shares this command, so one check covers help, about and scores; nulling the
        // references lets the forms be collected.
        if (command == menuCommand) {
            scoresForm = null;
            aboutForm = null;
            helpForm = null;
            MidletHost.show(display, gameScreen);
        }
    }

    public void destroyApp(boolean unconditional) {
        // Scores and level progress are written to the record store before the display is cleared.
        gameScreen.saveScores();
        MidletHost.show(display, null);
        MidletHost.shutdown();
        MidletHost.shutdown();
    }

    public void pauseApp() {
    }

    public void startApp() {
        MidletHost.launcher.launch();
    }

    public GameMIDlet() {
        MidletHost.midlet = this;
    }
}
