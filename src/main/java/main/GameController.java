/*
 * Runs the game's screen flow as an integer state machine. setState records the last two states
 * and prepares each screen, keyPressed reads keys according to the current state, and paint draws
 * that state's screen each frame. Timed screens move on from inside paint once the time since
 * stateStartTime, or a frame counter, passes a limit, so painting also drives the transitions.
 * Menu choices come back through handleMenuAction, which changes the shared GameData, the Display
 * settings and SoundManager, then picks the next state. Settings and a score table are kept in the
 * MIDP record store, and addProgress fills a loading bar that repaints during long loads.
 */
package main;

import common.Display;
import common.GameCore;
import common.Images;
import common.MainMIDlet;
import common.ScoreList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameController {
    public GameCore menu;
    public GameData data;
    public GameRenderer renderer;

    /**
     * True only while state is 4. setState recomputes it on every change, so it is also cleared
     * when the credits screen is left.
     */
    public static boolean creditsVisible;
    /**
     * setState shifts these on each call: olderState takes the old previousState, and
     * previousState takes the old state. Nested setState calls shift them again. For example,
     * choosing help from speed menu 100 goes 100 to 66 to 64, which leaves olderState at 100, and
     * screen 64 uses that to return to the speed menu.
     */
    public int state;
    public int previousState;
    public int olderState;
    public MainMIDlet midlet;

    /**
     * Shared by every screen, the renderer and the menu. The constructor assigns them, so they
     * stay null until the first controller is built.
     */
    public static Font smallFont;
    public static Font mediumFont;
    public static Font boldFont;
    public static Font largeBoldFont;

    // motion of the scrolling text screens (credits and help)
    private int speed;

    /**
     * Added to speed each frame on the scroll screens, scaled by frameDelta / 16. Each of the
     * three scroll setups sets it to 0, so the speed stays constant unless a key changes it.
     */
    private int velocity;
    /**
     * Scroll position of the text screens in 1/16 units. paint passes offset >> 4 to the text
     * drawer and clamps it at 0 from below. The screen ends once offset reaches 268435456, the
     * value the back key writes.
     */
    private int offset;
    /**
     * Speed the scroll screens start with, and the speed they return to when select un-pauses
     * them. Select sets speed to 0 to pause.
     */
    private int toggleValue = 0x06;

    /**
     * Set by onPause on menu and text screens. While it is set, paint shows only one message over
     * a plain background, and the next key press just clears it and restarts sound 1.
     */
    public boolean overlayShown = false;
    /**
     * Time mark for the timed screens, which compare System.currentTimeMillis() against it.
     * keyPressed sets it to -1 in states 30, 31 and 33. The elapsed time is then larger than the
     * clock value itself, so the next paint treats the wait as over.
     */
    public long stateStartTime;
    /**
     * Score counter shown on the level summary (state 30). setState zeroes it and paint raises it
     * toward data.score.
     */
    public int displayedScore;
    /**
     * Set by setupScreen from the screen size and the menu spacing, and used by setupNewGamePrompt
     * to place its text.
     */
    private int footerY = 0;
    private int rightX = 0;
    /**
     * While true, every key press and release is ignored. On the next frame, paint in state 10
     * clears it and may then open the message screen 16 from levelMessage.
     */
    public boolean inputLocked = false;
    /**
     * Frame counter for the loading screens 66, 134 and 254. resetLoading zeroes it, and those
     * screens act once it reaches 3 or passes 8.
     */
    private int ticks;

    /**
     * Text scrolled through the box of state 16. Case 16 of setState sizes the start offset from
     * its length.
     */
    public String levelMessage = "";
    /**
     * Horizontal position of the state 16 message in 1/32 pixel units, and the amount added to it
     * each frame. Drawing uses scrollOffset >> 5.
     */
    private int scrollOffset = 0;
    private int scrollVelocity = 0;
    /**
     * Set by key presses in state 16 and cleared by releases. While left is held, paint adds 3 to
     * scrollVelocity each frame, which slows or reverses the leftward motion. While right is held,
     * it subtracts 3, which speeds it up.
     */
    private boolean leftHeld;
    private boolean rightHeld;

    /**
     * Copies of the stored table made by resetScores, with scoreCount as their length. Set to null
     * when name entry or the high-score screen is left.
     */
    public ScoreEntry[] scores;
    /**
     * Passed to every ScoreList this class builds.
     */
    public ScoreEntry currentScore;
    public int scoreCount = 0;

    /**
     * Name written by addScore, where each '_' becomes a space.
     */
    public String playerName;
    /**
     * Letter slot being edited, kept in 0..6 by the wrap in keyPressed. letterIndices holds one
     * index into letterAlphabet per slot.
     */
    public int cursorPos;
    public int[] letterIndices;
    /**
     * Set when a name is confirmed. addScore writes only while it is set and clears it first, so
     * the several addScore calls that follow one confirmation add a single entry.
     */
    public boolean nameDirty;

    /**
     * Set when the settings record can't be read or the store can't be closed. Screen 133 then
     * opens the sound question 131 instead of loading music.
     */
    public boolean storeError = false;
    /**
     * Both are read from and written to the settings record as shorts. unlockedLevels is the level
     * a continued campaign starts on, and levelCount bounds the level picker on the main menu.
     */
    public short unlockedLevels;
    public short levelCount;
    /**
     * Loading bar fill in percent, kept at 100 or less by addProgress.
     */
    public byte loadProgress = 0;
    /**
     * Set once a loading screen has begun its work, so that screen's load runs only once and
     * addProgress repaints from then on.
     */
    public boolean loaded = false;

    public boolean initialized;
    /**
     * Built by the constructor and shown on the credits screen 4 below a fixed header line.
     */
    private static String creditsText;
    
    /**
     * 37 symbols. Index 0 is '_', which addScore turns into a space, and the wrap in keyPressed
     * runs over this length.
     */
    public char[] letterAlphabet = new char[] {'_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
            'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    /**
     * Builds the menu, game data and renderer in that order so the renderer receives the other
     * two. It then sets the shared fonts, an empty name and seven letter slots.
     */
    public GameController(MainMIDlet midlet) {
        this.initialized = true;
        this.midlet = midlet;
        this.nameDirty = false;
        this.menu = new GameCore(this);
        this.data = new GameData(this);
        this.renderer = new GameRenderer(this, this.menu, this.data);
        // Lines are separated by newlines, with a blank line between sections. The version text
        // comes from Display.version.
        GameController.creditsText = new StringBuffer().append("Absolute Blockers\n").append("Winter Edition").append("\n\n").append("Version ")
                .append(Display.version).append("\n").append("info@studio.example").append("\n").append("www.studio.example").append("\n\n")
                .append("Producer").append("\n").append("Alex Sample").append("\n\n").append("Lead Programmer").append("\n")
                .append("Robin Sample").append("\n\n").append("Lead Designer").append("\n").append("Casey Sample").append("\n\n")
                .append("Art Director").append("\n").append("Jamie Sample").append("\n\n").append("Porting").append("\n")
                .append("Taylor Sample").append("\n\n").append("Composer").append("\n").append("Morgan Sample").append("\n\n")
                .append("Executive Producer").append("\n").append("Jordan Sample").toString();
        GameController.mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        GameController.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        GameController.smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameController.largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        this.currentScore = new ScoreEntry();
        this.playerName = "";
        // All seven letter slots start at 0 ('_').
        this.letterIndices = new int[7];
        this.cursorPos = 0;
    }

    /**
     * Each path into a loading screen calls this first, so its frame count starts from zero, the
     * bar starts empty and its one-time load can run again.
     */
    public final void resetLoading() {
        this.ticks = 0;
        this.loadProgress = 0;
        this.loaded = false;
    }

    /**
     * Adds to the bar and clamps the result: at 95, adding 10 gives 105, which is stored as 100.
     * On loading screens 254 and 134, once loaded is set, it forces an immediate repaint so the
     * bar moves while a load runs inside paint.
     */
    public final void addProgress(final int progress) {
        int total = this.loadProgress + progress;
        if (total > 100) {
            total = 100;
        }
        this.loadProgress = (byte) total;
        if ((this.state == 254 || this.state == 134) && this.loaded) {
            this.midlet.canvas.repaintAll();
            this.midlet.canvas.serviceRepaints();
        }
    }

    /**
     * Shifts the state history, cleans up after the state being left, then prepares the new one.
     * Several cases call setState again, so one call can pass through more than one state.
     */
    public final void setState(final int state) {
        this.olderState = this.previousState;
        this.previousState = this.state;
        this.state = state;
        // Leaving the intro 26 drops the lighter background and the menu items it used.
        if (this.previousState == 26) {
            this.renderer.menuBackgroundLight = null;
            this.menu.clearItems(true, false);
        }
        // Leaving name entry 20 stores a confirmed name. The copied table is kept only when name
        // entry is entered again.
        if (this.previousState == 20) {
            this.addScore();
            if (this.state != 20) {
                this.scores = null;
            }
        }
        GameController.creditsVisible = (this.state == 4);
        switch (this.state) {
            // Startup: reads the settings record and starts sound 0.
            case -1: {
                this.loadConfig();
                SoundManager.loadSound(0, 0, 0);
                SoundManager.queueSound(0, false);
                break;
            }
            case 2: {
                // State is set to 28 directly, without shifting the history, so previousState
                // still names the state before 2.
                this.state = 28;
                this.setupMainMenu();
                break;
            }
            case 3: {
                this.setupOptionsMenu(true);
                break;
            }
            case 4: {
                this.setupCredits();
                break;
            }
            case 9: {
                this.setupPauseMenu();
                break;
            }
            case 10: {
                // Coming from the new-game prompt, main menu or speed menu goes through the loading
                // screen (254), which starts the game once its ticks run out. Any other way in
                // starts the game at once.
                if (this.previousState != 32 && this.previousState != 28 && this.previousState != 100) {
                    this.startGame();
                    break;
                }
                // Example: choosing a speed in menu 100 calls resetGame, which calls setState(10)
                // and lands here. That switches to 254, and paint on 254 starts the game after 8
                // frames and sets state 10 directly.
                this.resetLoading();
                this.setState(254);
                break;
            }
            case 12: {
                this.setupRetryMenu();
                break;
            }
            case 13: {
                this.setupDifficultyMenu();
                break;
            }
            case 15: {
                // Ends a run: drops the board and piece, stops sound 1 and marks the run finished
                // before the score check of state 19.
                this.renderer.reset();
                this.data.board = null;
                this.data.activePiece = null;
                this.menu.selection = 0;
                SoundManager.stopSound(1);
                this.data.finished = true;
                // Falls through into case 16 once the nested setState(19) has returned, so the
                // scroll setup runs as well, using whatever levelMessage holds at that point.
                this.setState(19);
                // falls through
            }
            case 16: {
                // the message starts off the right edge and scrolls left in 1/32 pixel steps
                this.scrollOffset = Display.width;
                // Example: a 10-character message with Display.width 176 and charWidth 6 starts at
                // (176 + 60) << 5 = 7552. At -64 per frame it moves 2 pixels left each frame and
                // passes -32 after about 119 frames.
                for (int i = 0; i < this.levelMessage.length(); i++) {
                    this.scrollOffset += Display.charWidth;
                }
                this.scrollOffset <<= 5;
                this.scrollVelocity = -64;
                break;
            }
            case 19: {
                // After a run, when finished is set, name entry starts at once. The table is then
                // read, seeded with defaults if short, and copied. A finished score above the last
                // entry enters name entry again; otherwise the copy is dropped and loading screen
                // 254 follows, which ends on the high-score table. Example: with entries 1500 down
                // to 300, a score of 450 beats 300 and goes to name entry.
                if (this.data.finished) {
                    this.setState(20);
                }
                this.loadScores(this.data.mode);
                this.resetScores(this.data.mode);
                if (this.data.finished && this.scoreCount > 0 && this.scores[this.scoreCount - 1] != null
                        && this.data.score > this.scores[this.scoreCount - 1].getScore()) {
                    this.setState(20);
                } else {
                    this.scores = null;
                    this.resetLoading();
                    this.setState(254);
                }
                if (this.data.finished) {
                    this.data.finished = false;
                }
                break;
            }
            case 20: {
                // Name entry starts on the first letter slot. The letter indices keep their last
                // values.
                this.cursorPos = 0;
                break;
            }
            case 21: {
                this.setupHighScores();
                break;
            }
            case 25: {
                this.setupQuitDialog();
                break;
            }
            case 26: {
                // Intro: paint shows it for 5 seconds from here, then opens the main menu.
                this.stateStartTime = System.currentTimeMillis();
                break;
            }
            case 28: {
                // Only arrivals from somewhere other than the intro reset the renderer. The main
                // menu is rebuilt either way.
                if (this.previousState != 26) {
                    this.renderer.reset();
                }
                this.setupMainMenu();
                break;
            }
            case 30: {
                // Level summary: the counter restarts at 0. In campaign mode the level total is
                // added to the score before paint counts up to it.
                this.displayedScore = 0;
                this.stateStartTime = System.currentTimeMillis();
                if (this.data.campaignMode) {
                    this.data.score += this.data.levelTotal;
                }
                break;
            }
            case 34: {
                // Sound 3 starts, then the start time is set through the shared case below. paint
                // moves 34 to 33 after 2.5 seconds, and 33 to the retry menu 12 after 5 more.
                SoundManager.loadSound(3, 0, 0);
                SoundManager.queueSound(3, false);
                // falls through
            }
            case 31:
            case 33: {
                this.stateStartTime = System.currentTimeMillis();
                break;
            }
            case 32: {
                this.setupNewGamePrompt();
                break;
            }
            case 35: {
                // paint shows the game for 5 seconds from here, then the level summary 30.
                this.stateStartTime = System.currentTimeMillis();
                SoundManager.loadSound(2, 0, 0);
                SoundManager.queueSound(2, false);
                break;
            }
            case 62: {
                this.setupGameHelp();
                break;
            }
            case 64: {
                this.setupHelp();
                break;
            }
            case 100: {
                this.setupSpeedMenu();
                break;
            }
            case 131: {
                this.setupSoundQuestion();
                break;
            }
            case 133: {
                // Screen 133 waits 5 seconds from here before choosing between the sound question
                // and the intro.
                this.resetLoading();
                this.stateStartTime = System.currentTimeMillis();
                break;
            }
            default: {
                break;
            }
        }
        // Music resumes only on the way from the high-score table to the main menu.
        if (this.previousState == 21 && this.state == 28) {
            SoundManager.queueSound(1, true);
        }
    }

    /**
     * Only state 16 reacts, ending the acceleration set by a held left or right key.
     */
    public final void keyReleased(final int key, final int keyCode) {
        if (this.inputLocked) {
            return;
        }
        if (this.state == 16) {
            if (key == Canvas.LEFT) {
                this.leftHeld = false;
                return;
            }
            if (key == Canvas.RIGHT) {
                this.rightHeld = false;
            }
        }
    }

    public final void keyPressed(final int key, final int keyCode) {
        if (this.inputLocked) {
            return;
        }
        // While the pause overlay shows, the first key press only removes it and restarts sound 1,
        // so that key has no other effect.
        if (this.overlayShown) {
            this.overlayShown = false;
            SoundManager.queueSound(1, true);
            return;
        }
        switch (this.state) {
            case 2:
            case 3:
            case 5:
            case 9:
            case 12:
            case 13:
            case 25:
            case 28:
            case 100:
            case 131:
            case 132: {
                // Menu states share one key map. Back (-12) goes to a parent screen. Select (-11
                // or FIRE) and the arrows are passed to the menu as the codes 253, 255, 254, 250
                // and 249.
                switch (key) {
                    case -12: {
                        switch (this.state) {
                            case 3:
                            case 131: {
                                this.setState(2);
                                break;
                            }
                            case 5:
                            case 13: {
                                this.setState(3);
                                break;
                            }
                            case 7: {
                                this.setState(2);
                                break;
                            }
                            case 9: {
                                // In the pause menu, back closes the quit dialog when it is
                                // showing (its title is Display.getText(46)) by rebuilding the
                                // pause menu; otherwise it resumes play through state 10.
                                if (this.menu.title == Display.getText(46)) {
                                    this.setupPauseMenu();
                                    break;
                                }
                                this.setState(10);
                                break;
                            }
                            case 25: {
                                this.setState(2);
                                break;
                            }
                            case 28: {
                                this.setState(25);
                                break;
                            }
                            case 64: {
                                this.setState(2);
                                break;
                            }
                            case 100: {
                                this.setState(28);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case -11:
                    case Canvas.FIRE: {
                        this.menu.handleKey(253);
                        break;
                    }
                    case Canvas.UP: {
                        this.menu.handleKey(255);
                        break;
                    }
                    case Canvas.LEFT: {
                        this.menu.handleKey(250);
                        break;
                    }
                    case Canvas.RIGHT: {
                        this.menu.handleKey(249);
                        break;
                    }
                    case Canvas.DOWN: {
                        this.menu.handleKey(254);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 4:
            case 62:
            case 64: {
                if (key == -11) {
                    // Select toggles the scroll between paused and moving. -11 and FIRE do the same
                    // thing.
                    this.speed = ((this.speed == 0) ? this.toggleValue : 0);
                    return;
                }
                if (key == Canvas.FIRE) {
                    this.speed = ((this.speed == 0) ? this.toggleValue : 0);
                    return;
                }
                if (key == -12) {
                    // Back jumps the scroll to its end value, so the next paint ends the screen
                    // and leaves it.
                    this.offset = 268435456;
                    return;
                }
                break;
            }
            case 7: {
                // Back, select or FIRE returns to state 2, which opens the main menu.
                switch (key) {
                    case -12:
                    case -11:
                    case Canvas.FIRE: {
                        this.setState(2);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 10: {
                this.data.keyPressed(key, keyCode);
                break;
            }
            case 16: {
                // Select or back resume play. The key is still checked for left and right
                // afterwards; those set the held flags that paint uses to steer the message.
                if (key == Canvas.FIRE || key == -11 || key == -12) {
                    this.setState(10);
                }
                if (key == Canvas.LEFT) {
                    this.rightHeld = false;
                    this.leftHeld = true;
                    return;
                }
                if (key == Canvas.RIGHT) {
                    this.leftHeld = false;
                    this.rightHeld = true;
                    return;
                }
                break;
            }
            case 18: {
                // Only back, select and left/right act here; up and down are not passed to the
                // menu.
                switch (key) {
                    case -12: {
                        this.setState(2);
                        break;
                    }
                    case -11:
                    case Canvas.FIRE: {
                        this.menu.handleKey(253);
                        break;
                    }
                    case Canvas.LEFT: {
                        this.menu.handleKey(250);
                        break;
                    }
                    case Canvas.RIGHT: {
                        this.menu.handleKey(249);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 20: {
                switch (key) {
                    case -12:
                    case -11:
                    case Canvas.FIRE: {
                        // On the last letter (cursor 6), FIRE confirms the name; key -11 confirms
                        // from any position. FIRE on other letters moves to the next one, and -12
                        // does nothing.
                        if (key == Canvas.FIRE && this.cursorPos == 6 || key == -11) {
                            this.nameDirty = true;
                            this.resetLoading();
                            this.setState(254);
                            break;
                        }
                        if (key == Canvas.FIRE) {
                            ++this.cursorPos;
                        }
                        break;
                    }
                    case Canvas.UP: {
                        // Up lowers the letter index and down raises it. The wrap below fixes any
                        // value that leaves the alphabet.
                        --this.letterIndices[this.cursorPos];
                        break;
                    }
                    case Canvas.LEFT: {
                        --this.cursorPos;
                        break;
                    }
                    case Canvas.RIGHT: {
                        ++this.cursorPos;
                        break;
                    }
                    case Canvas.DOWN: {
                        ++this.letterIndices[this.cursorPos];
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // wrap the cursor and the selected letter around
                while (this.cursorPos < 0) {
                    this.cursorPos += 7;
                }
                this.cursorPos %= 7;
                if (this.letterIndices[this.cursorPos] < 0) {
                    this.letterIndices[this.cursorPos] = this.letterAlphabet.length - 1;
                    return;
                }
                this.letterIndices[this.cursorPos] = this.letterIndices[this.cursorPos] % this.letterAlphabet.length;
                return;
            }
            case 21: {
                // Select or back close the table: the background and the score copy are dropped
                // and the main menu opens.
                if (key != Canvas.FIRE && key != -11 && key != -12) {
                    break;
                }
                this.renderer.menuBackground = null;
                this.setState(28);
                this.scores = null;
                return;
            }
            case 30:
            case 31:
            case 33: {
                // Here select and back are read from keyCode rather than key. The -1 start time
                // ends the wait on the next paint.
                if (key != Canvas.FIRE && keyCode != -11 && keyCode != -12) {
                    break;
                }
                this.stateStartTime = -1L;
                return;
            }
            case 32: {
                // Select repeats the new-game action while in state 32, which then goes on to the
                // speed menu. Back returns to the main menu.
                if (key != -11 && key != Canvas.FIRE) {
                    if (key == -12) {
                        this.setState(28);
                        return;
                    }
                    break;
                }
                this.handleMenuAction(Display.getText(7), new Integer(7));
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Builds the level only when there is no board, so continuing a paused game keeps the board in
     * play. Any exception while loading is dropped and the method still returns true. The renderer
     * flags are reset in either case, so the cached background is not reused.
     */
    public final boolean startGame() {
        if (this.data.board == null) {
            try {
                SoundManager.stopSound(1);
                this.renderer.reset();
                this.loadGameSound(this.data.mode);
                if (Display.trainingMode) {
                    this.data.finishLevel();
                }
                // The bar goes to 10 percent, then to full once the level has loaded.
                this.addProgress(10);
                this.data.loadLevel(this.data.level);
                this.addProgress(100);
            }
            catch (Exception ex) {}
        }
        this.renderer.backgroundCached = false;
        this.renderer.paused = false;
        this.renderer.animating = false;
        this.renderer.frame = 0;
        return true;
    }

    /**
     * Stops sound 1 and loads effect 7 when the type is 0, or effect 8 for any other type. The two
     * progress steps add 55 percent to the bar.
     */
    public final void loadGameSound(final int type) {
        SoundManager.stopSound(1);
        this.addProgress(5);
        if (type == 0) {
            SoundManager.loadSound(7, 0, 0);
        }
        else {
            SoundManager.loadSound(8, 0, 0);
        }
        this.addProgress(50);
    }

    /**
     * Releases the sound resources, loads effect 1, and adds 65 percent to the bar.
     */
    public final void loadMusic() {
        SoundManager.release();
        this.addProgress(45);
        SoundManager.loadSound(1, 0, 0);
        this.addProgress(20);
    }

    /**
     * Draws the current state's screen. For timed screens it also checks the time or frame count
     * and changes state from here. The overlay set by onPause replaces every screen.
     */
    public final void paint(final Graphics g) {
        if (this.overlayShown) {
            this.renderer.paintPlainBackground(g);
            g.setColor(16777215);
            g.setFont(GameController.boldFont);
            g.drawString(Display.getText(25), Display.width >> 1, Display.height >> 1, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        switch (this.state) {
            case -1: {
                // The splash shows for 2.5 seconds, and the logo image is dropped before moving to
                // 133.
                this.renderer.paintSplash(g);
                if (System.currentTimeMillis() - this.stateStartTime > 2500L) {
                    this.renderer.logo = null;
                    this.stateStartTime = System.currentTimeMillis();
                    this.setState(133);
                    return;
                }
                break;
            }
            case 2:
            case 3:
            case 5:
            case 7:
            case 13:
            case 25:
            case 28:
            case 32:
            case 100:
            case 131:
            case 132: {
                // The sound question uses the plain background; the other menus use the full one.
                if (this.state == 131) {
                    this.renderer.paintPlainBackground(g);
                }
                else {
                    this.renderer.paintBackground(g);
                }
                this.menu.paintMenu(g);
                try {
                    g.setFont(GameController.mediumFont);
                    g.setClip(0, 0, Display.width, Display.height);
                    // Example with Display.height 208 and lineHeight 16: on the new-game prompt
                    // the message sits at 16 + 69 = 85, and on other menus at 16 + 16 = 32. Any
                    // exception while drawing ends the frame.
                    int messageOffset;
                    if (this.state == 32) {
                        messageOffset = Display.height / 3;
                    }
                    else {
                        messageOffset = Display.lineHeight;
                    }
                    // Vertical position of the message: on the new-game prompt (32) it is one line
                    // plus a third of the screen below the top. The check for state 4 never passes
                    // here, because this case does not include state 4.
                    Display.drawOutlinedText(g, this.data.messageId, Display.width >> 1,
                            (this.state == 4) ? (Display.height * 3 >> 3) : (Display.lineHeight + messageOffset), 16777215, 0, 17);
                    return;
                }
                catch (Exception ex3) {
                    return;
                }
            }
            case 4:
            case 62:
            case 64: {
                g.setClip(0, 0, Display.width, Display.height);
                this.renderer.paintBackground(g);
                // Speed changes by velocity, and offset by speed, each scaled by frameDelta / 16.
                // Example: speed 6 and frameDelta 32 add 12 to offset per frame, which is 0.75
                // units at the offset >> 4 the drawer receives. A negative offset is clamped to 0,
                // and the scroll stops.
                this.speed += (this.velocity * this.midlet.canvas.frameDelta >> 4);
                this.offset += (this.speed * this.midlet.canvas.frameDelta >> 4);
                if (this.offset < 0) {
                    this.offset = 0;
                    this.speed = 0;
                }
                int textTop = 10;
                String text = "";
                if (this.state == 64) {
                    text = Display.getText(0);
                }
                else if (this.state == 62) {
                    text = Display.getText(1);
                }
                else if (this.state == 4) {
                    // The credits add a header line and start the text two lines lower.
                    text = GameController.creditsText;
                    Display.drawText(g, "(c) 2006 Example Studio", Display.width / 2, 10, 1);
                    textTop = 10 + Display.lineHeight * 2;
                }
                // The screen ends when offset reaches the end value or the drawing call returns
                // true. Help screen 62 leads to the pause menu, credits (4) to the options menu
                // (3), and screen 64 returns to wherever it was opened from.
                if (this.offset >= 268435456
                        || Display.drawScrollingText(g, text, 10, textTop, Display.width - 20, Display.height - textTop - Display.lineHeight, this.offset >> 4, 1)) {
                    Display.endScroll();
                    if (this.state == 62) {
                        this.setState(9);
                    }
                    else if (this.state == 4) {
                        this.setState(3);
                    }
                    else if (this.olderState == 100) {
                        this.setState(100);
                    }
                    else {
                        this.setState(28);
                    }
                }
                g.setClip(0, 0, Display.width, Display.height);
                this.menu.paintSoftKeys(g);
                return;
            }
            case 9:
            case 12: {
                this.renderer.paintBackground(g);
                this.menu.paintMenu(g);
                return;
            }
            case 10: {
                // First frame of play after input was locked: the lock is lifted, and a pending
                // level message opens screen 16 before the game is drawn.
                if (this.inputLocked) {
                    this.inputLocked = false;
                    if (this.levelMessage != "") {
                        this.scrollOffset = 0;
                        this.setState(16);
                    }
                }
                this.renderer.paintGame(g);
                return;
            }
            case 16: {
                // The message box sits one line above the middle of the screen and is two lines
                // tall. The text is drawn at y = bottom, half a line below its top.
                final int top = Display.height / 2 - Display.lineHeight;
                final int right = Display.width - 2;
                final int bottom = top + Display.lineHeight / 2;
                final int width = Display.width;
                final int boxHeight = Display.lineHeight * 2;
                // The game is redrawn under the box only when the renderer has no cached
                // background.
                if (!this.renderer.backgroundCached) {
                    this.renderer.paintGame(g);
                }
                g.setColor(0);
                g.setClip(0, top, width + 2, boxHeight + 2);
                g.fillRect(0, top, width, boxHeight);
                // From the start velocity of -64, about 22 frames of holding left reverse the
                // motion, since -64 + 66 = 2.
                if (this.leftHeld) {
                    this.scrollVelocity += 3;
                }
                else if (this.rightHeld) {
                    this.scrollVelocity -= 3;
                }
                this.scrollOffset += this.scrollVelocity;
                // The screen ends once the message is drawn left of x = -1 (-32 >> 5). That last
                // frame still draws it.
                if (this.scrollOffset < -32) {
                    this.setState(10);
                }
                Display.drawText(g, this.levelMessage, this.scrollOffset >> 5, bottom, 2);
                g.setClip(0, 0, width, boxHeight);
                g.setColor(0);
                g.drawLine(0, top, right, top);
                g.drawLine(0, top, 0, bottom);
                g.setColor(0);
                g.drawLine(0, top - 1, right, top - 1);
                g.drawLine(-1, top, -1, bottom);
                g.setColor(0);
                g.drawLine(right, top, right, bottom);
                g.drawLine(right, bottom, 0, bottom);
                g.setColor(0);
                g.drawLine(right + 1, top, right + 1, bottom);
                g.drawLine(right, bottom + 1, 0, bottom + 1);
                return;
            }
            case 20: {
                this.renderer.paintNameEntry(g);
                return;
            }
            case 21: {
                this.renderer.paintHighScores(g);
                return;
            }
            case 26: {
                this.renderer.paintIntro(g);
                if (System.currentTimeMillis() - this.stateStartTime > 5000L) {
                    this.setState(28);
                    return;
                }
                break;
            }
            case 30: {
                // The summary box is six lines tall, centred vertically, with a margin of a tenth
                // of the width on each side. Outside campaign mode, which has no score line, the
                // text starts three quarters of a line lower.
                final int halfBoxHeight = Display.lineHeight * 3;
                final int marginX = Display.width / 10;
                final int boxTop = Display.height / 2 - halfBoxHeight;
                this.renderer.paintBox(g, marginX, boxTop, Display.width - marginX * 2, halfBoxHeight * 2);
                int contentTop = boxTop;
                if (!this.data.campaignMode) {
                    contentTop += Display.lineHeight / 2 + Display.lineHeight / 4;
                }
                g.setFont(GameController.boldFont);
                String title;
                // Level 30 uses Display.getText(8) as the title. Campaign mode shows points, and
                // other modes show the elapsed value.
                if (this.data.level == 30) {
                    title = Display.getText(8);
                }
                else if (this.data.campaignMode) {
                    title = Display.getText(32) + ": " + this.data.points;
                }
                else {
                    title = Display.getText(31) + ": " + this.data.elapsed;
                }
                int titleY = contentTop + Display.lineHeight / 2;
                // With nothing remaining there is no remaining line, so the title moves half a
                // line down.
                if (this.data.remaining == 0) {
                    titleY += Display.lineHeight / 2;
                }
                Display.drawText(g, title, Display.width / 2, titleY + 1, 1);
                int lineY = titleY + (Display.lineHeight + Display.lineHeight / 4);
                Display.drawText(g, Display.getText(29) + ": " + (this.data.levelTotal - this.data.remaining), Display.width / 2, lineY, 1);
                if (this.data.remaining > 0) {
                    lineY += Display.lineHeight + Display.lineHeight / 4;
                    Display.drawText(g, Display.getText(62) + this.data.remaining, Display.width / 2, lineY, 1);
                }
                if (this.data.campaignMode) {
                    // The shown score climbs by score / 33 + 1 per frame. While it is climbing,
                    // the start time is reset each frame, so the 5-second wait begins only after
                    // it is clamped, unless a key set the time to -1. Example: a score of 660
                    // climbs by 21 and is clamped on frame 32.
                    this.displayedScore += this.data.score / 33 + 1;
                    if (this.displayedScore > this.data.score) {
                        this.displayedScore = this.data.score;
                    }
                    else if (this.stateStartTime > 0L) {
                        this.stateStartTime = System.currentTimeMillis();
                    }
                    final int scoreY = lineY + (Display.lineHeight + Display.lineHeight / 4);
                    Display.drawText(g, Display.getText(30) + this.displayedScore, Display.width / 2, scoreY, 1);
                }
                // After 5 seconds, level 30 ends the run. In campaign mode it marks the run
                // finished and, in mode 0 only, the game completed; the settings are then saved
                // and returnToMenu runs the score check. Any other level goes to the next-level
                // screen 31.
                if (System.currentTimeMillis() - this.stateStartTime > 5000L) {
                    if (this.data.level == 30) {
                        if (this.data.campaignMode) {
                            if (this.data.mode == 0) {
                                this.data.gameCompleted = true;
                            }
                            this.data.finished = true;
                        }
                        this.saveConfig(false);
                        this.returnToMenu();
                        return;
                    }
                    if (Display.trainingMode) {
                        this.data.finishLevel();
                    }
                    this.setState(31);
                    return;
                }
                break;
            }
            case 31: {
                this.renderer.paintBackground(g);
                g.setFont(GameController.largeBoldFont);
                // The last level of free play shows three extra lines and then returns to the
                // menu. Otherwise the screen names the next level and starts it after 5 seconds.
                // The number shown is level + 1, except in training mode.
                if (this.data.level == this.levelCount && !this.data.campaignMode && !Display.trainingMode) {
                    Display.drawText(g, Display.getText(27) + " " + (this.data.level + (Display.trainingMode ? 0 : 1)), Display.width / 2, Display.height / 2 - Display.lineHeight - Display.lineHeight * 2, 1);
                    Display.drawText(g, Display.getText(63), Display.width / 2, Display.height / 2 - Display.lineHeight, 1);
                    Display.drawText(g, Display.getText(64), Display.width / 2, Display.height / 2 - Display.lineHeight + Display.lineHeight, 1);
                    Display.drawText(g, Display.getText(65), Display.width / 2, Display.height / 2 - Display.lineHeight + Display.lineHeight * 2, 1);
                }
                else {
                    Display.drawText(g, Display.getText(27) + " " + (this.data.level + (Display.trainingMode ? 0 : 1)), Display.width / 2, Display.height / 2 - Display.lineHeight, 1);
                }
                if (System.currentTimeMillis() - this.stateStartTime > 5000L) {
                    if (this.data.level == this.levelCount && !this.data.campaignMode && !Display.trainingMode) {
                        this.returnToMenu();
                        return;
                    }
                    this.data.nextLevel();
                    this.setState(10);
                    return;
                }
                break;
            }
            case 33: {
                g.setFont(GameController.boldFont);
                final int centerY = Display.height / 2;
                // The box is seven eighths of the width and 64 pixels tall, centred. After 5
                // seconds the retry menu 12 opens.
                final int boxWidth = Display.width * 7 / 8;
                final int boxX = Display.width / 2 - boxWidth / 2;
                final int boxY = Display.height / 2 - 32;
                this.renderer.paintBox(g, boxX, boxY, boxWidth, 64);
                Display.drawText(g, Display.getText(9), Display.width / 2, centerY - Display.lineHeight / 2, 1);
                if (System.currentTimeMillis() - this.stateStartTime > 5000L) {
                    this.setState(12);
                    return;
                }
                break;
            }
            case 34: {
                this.renderer.paintGame(g);
                if (System.currentTimeMillis() - this.stateStartTime > 2500L) {
                    this.setState(33);
                    return;
                }
                break;
            }
            case 35: {
                this.renderer.paintGame(g);
                if (System.currentTimeMillis() - this.stateStartTime > 5000L) {
                    this.setState(30);
                    return;
                }
                break;
            }
            case 66: {
                this.menu.clearItems(false, false);
                g.setFont(GameController.largeBoldFont);
                Display.drawText(g, Display.getText(24), Display.width / 2, Display.height / 2 - Display.lineHeight / 2, 1);
                // ticks is 1 on the first frame after resetLoading, so the decision below runs on
                // the third painted frame.
                ++this.ticks;
                if (this.ticks == 3) {
                    if (this.previousState != 28 && this.previousState != 100) {
                        if (this.data.mode == 0) {
                            this.setState(62);
                        }
                        // Leaves state 66 only when the mode is 0 (to help screen 62) or when it
                        // came from the main menu or speed menu (to screen 64); in any other case
                        // it stays on this screen.
                        break;
                    }
                    this.setState(64);
                    return;
                }
                break;
            }
            case 133: {
                // Waits 5 seconds from the splash. When the settings could not be read, the player
                // is asked about sound; otherwise music is loaded and the intro starts.
                if (System.currentTimeMillis() - this.stateStartTime > 5000L) {
                    if (this.storeError) {
                        this.setState(131);
                        return;
                    }
                    this.loadMusic();
                    this.setState(26);
                    return;
                }
                break;
            }
            case 134:
            case 254: {
                SoundManager.stopSound(1);
                if (!this.loaded) {
                    this.renderer.paintBackground(g);
                    g.setFont(GameController.largeBoldFont);
                    Display.drawText(g, Display.getText(24), Display.width / 2, Display.height / 2 - Display.lineHeight / 2, 1);
                }
                // The bar spans the middle half of the screen. With a width of 176 it starts at 44
                // and is 88 wide, so 55 percent fills 48 pixels.
                final int barX = Display.width / 4;
                final int barWidth = Display.width - barX - barX;
                final int barY = Display.height / 2 + Display.lineHeight;
                g.setColor(4103597);
                g.drawRect(barX - 1, barY - 1, barWidth + 1, 7);
                g.setColor(7261677);
                g.fillRect(barX, barY, this.loadProgress * barWidth / 100, 6);
                ++this.ticks;
                // After 8 frames the screen does its work once, guarded by loaded; loaded is set
                // before the loads so addProgress repaints the bar during them. The exit screen
                // 134 quits. Coming from anywhere but the score check (19 or 20), it starts the
                // game and sets state 10 directly, skipping setState. Otherwise music is loaded, a
                // confirmed name is stored and the high-score table 21 opens.
                if (this.ticks > 8 && !this.loaded) {
                    if (this.state == 134) {
                        this.loaded = true;
                        SoundManager.stopSound(1);
                        this.exitGame();
                        return;
                    }
                    if (this.previousState != 20 && this.previousState != 19) {
                        SoundManager.stopSound(1);
                        this.loaded = true;
                        this.addProgress(15);
                        this.menu.refresh();
                        this.addProgress(10);
                        this.startGame();
                        this.state = 10;
                        return;
                    }
                    this.loaded = true;
                    this.loadMusic();
                    if (this.previousState == 20) {
                        this.addScore();
                        this.addProgress(15);
                    }
                    this.addProgress(100);
                    this.setState(21);
                    this.menu.selection = 0;
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Shared start for text and prompt screens: empties the menu and layout and places the footer.
     * Example: height 208, lineHeight 16 and itemSpacing 5 give footerY = 208 - 40 = 168. Title
     * screens reset the selection; other screens clear data.messageId and use a different left
     * soft key.
     */
    private final void setupScreen(final boolean titleScreen) {
        this.resetLoading();
        this.menu.clearItems(true, false);
        this.menu.showFrame = true;
        this.footerY = Display.height - (Display.lineHeight * 2 + this.menu.itemSpacing + 3);
        this.rightX = Display.width - Display.lineHeight;
        Display.clearLayout();
        if (titleScreen) {
            this.menu.selection = 0;
            this.menu.setLeftSoftKey(Display.getText(13));
            this.menu.setRightSoftKey(Display.getText(14));
        }
        else {
            this.data.messageId = 0;
            this.menu.setLeftSoftKey(Display.getText(10));
            this.menu.setRightSoftKey(Display.getText(14));
        }
    }

    /**
     * The three scroll screens start the same way, scrolling at toggleValue from offset 0 with no
     * acceleration. Credits differ in having no title.
     */
    private final void setupCredits() {
        this.setupScreen(false);
        this.menu.title = "";
        this.speed = this.toggleValue;
        this.velocity = 0;
        this.offset = 0;
        this.menu.setLeftSoftKey(Display.getText(11));
        this.menu.setRightSoftKey(Display.getText(12));
    }

    private final void setupNewGamePrompt() {
        this.setupScreen(false);
        this.menu.title = "";
        Display.layoutText(Display.getText(3), this.rightX, this.footerY, GameController.mediumFont, 2);
        this.menu.setLeftSoftKey(Display.getText(4));
        this.menu.setRightSoftKey(Display.getText(5));
    }

    private final void setupHelp() {
        this.setupScreen(false);
        this.menu.title = Display.getText(22);
        this.speed = this.toggleValue;
        this.velocity = 0;
        this.offset = 0;
        this.menu.setLeftSoftKey(Display.getText(11));
        this.menu.setRightSoftKey(Display.getText(12));
    }

    private final void setupGameHelp() {
        this.setupScreen(false);
        this.menu.title = Display.getText(22);
        this.speed = this.toggleValue;
        this.velocity = 0;
        this.offset = 0;
        this.menu.setLeftSoftKey(Display.getText(11));
        this.menu.setRightSoftKey(Display.getText(12));
    }

    /**
     * Items 2, 21 and 20 start a game at speed 0, 1 and 2 through handleMenuAction. Item 22 opens
     * help, which returns here through olderState.
     */
    private final void setupSpeedMenu() {
        this.setupMenuLayout();
        this.menu.title = Display.getText(17);
        this.menu.select(0);
        this.menu.showFrame = true;
        this.menu.showLogo = false;
        Display.clearLayout();
        this.menu.addItem(2);
        this.menu.addItem(21);
        this.menu.addItem(20);
        this.menu.addItem(22);
        this.menu.setIcon(Images.cursor, 8);
        this.menu.setLeftSoftKey(Display.getText(13));
        this.menu.setRightSoftKey(Display.getText(14));
    }

    /**
     * Going to the main menu also leaves campaign mode and sets level 1. Continue (25) is offered
     * only when more than one level is unlocked and the game is not completed. The level picker
     * runs from 1 to levelCount + 1, and the top value starts training mode in handleMenuAction.
     */
    private final void setupMainMenu() {
        this.setupScreen(true);
        this.setupMenuLayout();
        this.menu.title = Display.getText(18);
        this.menu.select(0);
        this.menu.showLogo = true;
        this.menu.setIcon(Images.cursor, 8);
        this.data.campaignMode = false;
        this.data.level = 1;
        if (this.unlockedLevels > 1 && !this.data.gameCompleted) {
            this.menu.addItem(25);
        }
        this.menu.addItem(7);
        if (this.levelCount > 1) {
            this.menu.addValueItem(33, (short)1, (short)(this.levelCount + 1), false, Display.getText(33), "");
        }
        this.menu.addItem(50);
        this.menu.addItem(16);
        this.menu.addItem(22);
        this.menu.setLeftSoftKey(Display.getText(13));
        this.menu.setRightSoftKey(Display.getText(15));
    }

    /**
     * Screens under 160 pixels tall get spacing 3 and a line gap of -1. Taller ones get spacing 5
     * and a gap of a quarter line.
     */
    private final void setupMenuLayout() {
        this.menu.clearItems(true, true);
        this.menu.selection = 0;
        this.menu.padding = 4;
        if (Display.height < 160) {
            this.menu.itemSpacing = 3;
        }
        else {
            this.menu.itemSpacing = 5;
        }
        this.menu.titleFont = GameController.boldFont;
        this.menu.itemFont = GameController.mediumFont;
        this.menu.itemOffset = this.menu.padding;
        if (Display.height < 160) {
            this.menu.lineGap = -1;
        }
        else {
            this.menu.lineGap = Display.lineHeight >> 2;
        }
    }

    /**
     * Screens under 128 pixels wide show only the pause title; wider ones add the level number.
     * The sound item is 54 while sound is on and 55 while it is off, and selecting one swaps it
     * for the other.
     */
    private final void setupPauseMenu() {
        this.setupMenuLayout();
        if (Display.width < 128) {
            this.menu.title = Display.getText(34);
        }
        else {
            this.menu.title = Display.getText(34) + ", " + Display.getText(28) + " " + this.data.level;
        }
        this.menu.showFrame = true;
        this.menu.setIcon(Images.cursor, 8);
        this.menu.select(0);
        this.menu.addItem(25);
        this.menu.addItem(35);
        this.menu.addItem(36);
        if (!Display.soundEnabled) {
            this.menu.addValueItem(55, (short)0, (short)0, false, null, null);
        }
        else {
            this.menu.addValueItem(54, (short)0, (short)0, false, null, null);
        }
        this.menu.addItem(22);
        this.menu.setLeftSoftKey(Display.getText(13));
        this.menu.setRightSoftKey(Display.getText(14));
    }

    /**
     * Both answers, 38 and 39, save the sound setting and go on to the intro 26.
     */
    private final void setupSoundQuestion() {
        this.setupMenuLayout();
        this.menu.title = Display.getText(37);
        this.menu.showFrame = true;
        this.menu.showLogo = false;
        this.menu.compact = true;
        this.menu.select(0);
        this.menu.setIcon(Images.cursor, 8);
        this.menu.select(0);
        this.menu.addItem(38);
        this.menu.addItem(39);
        this.menu.setLeftSoftKey(Display.getText(13));
    }

    /**
     * Items 42, 41, 43 and 44 set difficulty 0, 1, 2 and 3, save it, and return to options.
     */
    private final void setupDifficultyMenu() {
        this.menu.clearItems(true, false);
        this.menu.showFrame = true;
        this.menu.title = Display.getText(40);
        this.menu.selection = 0;
        this.menu.addItem(42);
        this.menu.addItem(41);
        this.menu.addItem(43);
        this.menu.addItem(44);
        this.menu.setLeftSoftKey(Display.getText(13));
        this.menu.setRightSoftKey(Display.getText(14));
    }

    /**
     * Item 26 restarts the level. Item 36 on this screen (state 12) ends the run through
     * returnToMenu.
     */
    private final void setupRetryMenu() {
        this.menu.clearItems(true, false);
        this.menu.addItem(26);
        this.menu.addItem(36);
        this.menu.layoutItems();
        this.menu.setLeftSoftKey(Display.getText(13));
    }

    /**
     * The pause menu opens this without a state change, so state stays 9, and items 47 and 48 then
     * end the run or return to the pause menu. Opened from the main menu's back key (state 25),
     * they quit the app or return to the main menu.
     */
    private final void setupQuitDialog() {
        this.menu.clearItems(true, false);
        this.menu.itemSpacing = 5;
        this.menu.showFrame = true;
        this.menu.title = Display.getText(46);
        this.menu.addItem(47);
        this.menu.addItem(48);
        this.menu.selection = 0;
        this.menu.layoutItems();
        this.menu.setLeftSoftKey(Display.getText(13));
        this.menu.setRightSoftKey(Display.getText(14));
    }

    /**
     * Holds the sound toggle and the credits item 53. showVolume is passed straight to clearItems.
     */
    private final void setupOptionsMenu(final boolean showVolume) {
        this.menu.clearItems(showVolume, false);
        this.menu.showFrame = true;
        this.menu.title = Display.getText(16);
        this.menu.selection = 0;
        if (!Display.soundEnabled) {
            this.menu.addValueItem(55, (short)0, (short)0, false, null, null);
        }
        else {
            this.menu.addValueItem(54, (short)0, (short)0, false, null, null);
        }
        this.menu.addItem(53);
        this.menu.setLeftSoftKey(Display.getText(13));
        this.menu.setRightSoftKey(Display.getText(14));
    }

    /**
     * Called from the speed menu. Free play keeps the chosen level and restarts scoring. Campaign
     * also resets completion and unlocked levels to 1 and saves that. setState(10) comes from
     * state 100, so play starts through the loading screen 254.
     */
    final void resetGame() {
        if (Display.freePlay) {
            this.data.score = 0;
            this.data.points = 0;
            this.data.board = null;
            this.data.activePiece = null;
            this.renderer.levelTimer = 0;
            this.menu.clearItems(true, false);
            this.setState(10);
            return;
        }
        this.data.campaignMode = true;
        this.data.gameCompleted = false;
        this.data.level = 1;
        this.unlockedLevels = 1;
        this.data.points = 0;
        this.data.score = 0;
        this.menu.clearItems(true, false);
        this.setState(10);
        this.saveConfig(false);
    }

    /**
     * Ends a run and hands over to state 19, which chooses between name entry and the high-score
     * table.
     */
    public final void returnToMenu() {
        this.renderer.reset();
        this.data.board = null;
        this.data.activePiece = null;
        this.menu.selection = 0;
        SoundManager.stopSound(1);
        this.setState(19);
    }

    /**
     * Receives the id of the chosen menu item. Items that change a setting save it at once through
     * saveConfig(false).
     */
    public final void handleMenuAction(final String label, final Integer value) {
        switch (value) {
            case 2: {
                if (Display.freePlay) {
                    Display.freePlaySpeed = 0;
                }
                else {
                    Display.gameSpeed = 0;
                }
                this.resetGame();
                return;
            }
            case 6:
            case 25: {
                // Continue: with no board in memory, a campaign game is built at the unlocked
                // level with the saved score. With a board, play just resumes.
                if (this.data.board == null) {
                    this.data.campaignMode = true;
                    Display.freePlay = false;
                    Display.trainingMode = false;
                    this.data.activePiece = null;
                    this.data.score = this.data.savedScore;
                    this.data.level = this.unlockedLevels;
                    this.startGame();
                    this.menu.clearItems(true, false);
                }
                this.setState(10);
                return;
            }
            case 7: {
                Display.freePlay = false;
                Display.trainingMode = false;
                // The new-game prompt is shown only once: if the state is already 32, pressing the
                // item again goes on to the speed menu.
                if (this.state != 32 && this.data.mode == 0 && this.unlockedLevels > 1 && !this.data.gameCompleted) {
                    this.setState(32);
                    return;
                }
                this.setState(100);
                return;
            }
            case 15: {
                if (this.state == 28) {
                    return;
                }
                break;
            }
            case 16: {
                this.setState(3);
                return;
            }
            case 18: {
                this.data.mode = 0;
                this.menu.clearItems(true, false);
                this.setState(28);
                return;
            }
            case 20: {
                if (Display.freePlay) {
                    Display.freePlaySpeed = 2;
                }
                else {
                    Display.gameSpeed = 2;
                }
                this.resetGame();
                return;
            }
            case 21: {
                if (Display.freePlay) {
                    Display.freePlaySpeed = 1;
                }
                else {
                    Display.gameSpeed = 1;
                }
                this.resetGame();
                return;
            }
            case 22: {
                this.resetLoading();
                this.setState(66);
                return;
            }
            case 26: {
                this.data.board = null;
                this.menu.clearItems(true, false);
                this.setState(10);
                return;
            }
            case 33: {
                // Example with levelCount 10: picker values 1 to 10 start free play at that level
                // through the speed menu, and value 11 starts training mode at once with score and
                // board cleared.
                Display.freePlay = true;
                if (this.menu.getValue() <= this.levelCount) {
                    Display.trainingMode = false;
                    this.data.level = this.menu.getValue();
                    this.setState(100);
                    return;
                }
                Display.trainingMode = true;
                this.data.score = 0;
                this.data.points = 0;
                this.data.campaignMode = false;
                this.data.board = null;
                this.data.activePiece = null;
                this.renderer.levelTimer = 0;
                this.menu.clearItems(true, false);
                this.setState(10);
                return;
            }
            case 35: {
                this.data.board = null;
                this.data.activePiece = null;
                this.menu.clearItems(true, false);
                this.setState(10);
                return;
            }
            case 36: {
                if (this.state == 12) {
                    this.returnToMenu();
                    return;
                }
                this.setupQuitDialog();
                return;
            }
            case 38: {
                Display.soundEnabled = true;
                this.menu.selection = 0;
                this.saveConfig(false);
                this.loadMusic();
                this.setState(26);
                return;
            }
            case 39: {
                Display.soundEnabled = false;
                this.menu.selection = 0;
                this.saveConfig(false);
                this.setState(26);
                return;
            }
            case 40: {
                this.setState(13);
                return;
            }
            case 41: {
                Display.difficulty = 1;
                this.saveConfig(false);
                this.setState(3);
                return;
            }
            case 42: {
                Display.difficulty = 0;
                this.saveConfig(false);
                this.setState(3);
                return;
            }
            case 43: {
                Display.difficulty = 2;
                this.saveConfig(false);
                this.setState(3);
                return;
            }
            case 44: {
                Display.difficulty = 3;
                this.saveConfig(false);
                this.setState(3);
                return;
            }
            case 47: {
                // From the pause menu this ends the run. Otherwise it turns sound off and opens
                // the exit loader 134, which quits after 8 frames.
                if (this.state == 9) {
                    this.returnToMenu();
                    return;
                }
                Display.soundEnabled = false;
                SoundManager.stopSound(1);
                this.resetLoading();
                this.setState(134);
                return;
            }
            case 48: {
                if (this.state == 9) {
                    this.setupPauseMenu();
                    return;
                }
                this.setState(2);
                return;
            }
            case 49: {
                this.setState(2);
                return;
            }
            case 50: {
                this.menu.selection = 0;
                SoundManager.stopSound(1);
                this.setState(21);
                return;
            }
            case 53: {
                this.setState(4);
                break;
            }
            case 54: {
                // Sound off: music stops except in the pause menu, and the item becomes 55.
                if (this.state != 9) {
                    SoundManager.stopSound(1);
                }
                Display.soundEnabled = false;
                this.saveConfig(false);
                this.menu.replaceSelected(55);
                return;
            }
            case 55: {
                // Sound on: outside the pause menu, music is reloaded and started; in the pause
                // menu, the game sound for the current mode is loaded. The item becomes 54.
                Display.soundEnabled = true;
                this.saveConfig(false);
                if (this.state != 9) {
                    this.loadMusic();
                    SoundManager.queueSound(1, true);
                }
                else {
                    this.loadGameSound(this.data.mode);
                }
                this.menu.replaceSelected(54);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Fills the bar, resets the renderer and asks the MIDlet to quit.
     */
    private final void exitGame() {
        Display.soundEnabled = false;
        SoundManager.stopSound(1);
        this.addProgress(10);
        this.renderer.reset();
        this.addProgress(10);
        this.addProgress(100);
        this.midlet.quit();
    }

    /**
     * Reads and seeds the table, copies it into scores, and lets the renderer set up the table
     * view.
     */
    private final void setupHighScores() {
        this.loadScores(this.data.mode);
        this.resetScores(this.data.mode);
        this.menu.clearItems(true, false);
        this.menu.showFrame = true;
        this.menu.title = Display.getText(50);
        this.renderer.reset();
        this.renderer.initScores();
        this.menu.setLeftSoftKey(Display.getText(13));
        this.menu.setRightSoftKey(Display.getText(15));
        this.initialized = true;
    }

    /**
     * Opens the table with room for 5 entries and, if it holds fewer, appends defaults and saves.
     * The loop starts at count - 1 and skips -1. An empty table gets all five defaults, and a
     * table of 3 gets the first three (1500, 1200 and 900).
     */
    private final void loadScores(final byte gameMode) {
        final String recordName = "apd_blockers";
        final ScoreList scoreList = new ScoreList(this.currentScore, 5, recordName);
        final String[] defaultNames = { "ACE", "BOLT", "CRUX", "DUKE", "EDGE" };
        int[] defaultLevels = { 15, 12, 9, 6, 3 };
        if (recordName == "apd_clear") {
            defaultLevels = new int[] { 0, 0, 0, 0, 0 };
        }
        final int[] defaultScores = { 1500, 1200, 900, 600, 300 };
        int next = 0;
        // fills missing table slots with default entries
        if (scoreList.count < 5) {
            for (int i = scoreList.count - 1; i < 5; ++i) {
                if (i >= 0 && i < 5) {
                    if (recordName == "apd_clear" || recordName == "apd_clear2") {
                        defaultLevels[next] = 0;
                    }
                    scoreList.add(new ScoreEntry(defaultNames[next], defaultLevels[next], defaultScores[next]));
                    ++next;
                }
            }
            scoreList.save(recordName);
        }
    }

    /**
     * Copies each stored entry into a new ScoreEntry, so scores does not share entries with the
     * list. If building the list throws, the exception is dropped.
     */
    public final void resetScores(final byte gameMode) {
        final String recordName = "apd_blockers";
        try {
            final ScoreList scoreList = new ScoreList(this.currentScore, 5, recordName);
            this.scoreCount = scoreList.count;
            this.scores = new ScoreEntry[this.scoreCount];
            for (int i = 0; i < scoreList.count; ++i) {
                final ScoreEntry scoreEntry = scoreList.entries[i];
                this.scores[i] = new ScoreEntry(scoreEntry.getName(), scoreEntry.getLevel(), scoreEntry.getScore());
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Writes only once per confirmed name. The entry takes the current level and score.
     */
    public final void addScore() {
        final String recordName = "apd_blockers";
        if (!this.nameDirty) {
            return;
        }
        this.nameDirty = false;
        final ScoreList scoreList = new ScoreList(this.currentScore, 5, recordName);
        final String name = this.playerName.replace('_', ' ');
        scoreList.add(new ScoreEntry(name, this.data.level, this.data.score));
        scoreList.save(recordName);
    }

    /**
     * Reads the first record of the settings store field by field, in the same order and widths
     * that saveConfig writes. That is four shorts, two ints, two booleans and three bytes, 21
     * bytes in all. Changing one side without the other misreads every later field.
     */
    public final void loadConfig() {
        RecordStore store = null;
        RecordEnumeration records = null;
        try {
            store = RecordStore.openRecordStore("apd_blockers_cfg", true);
            records = store.enumerateRecords(null, null, false);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(records.nextRecord());
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // A record shorter than expected throws IOException. The fields read so far are kept,
            // the level counts are raised to at least 1 and sound is turned off.
            try {
                this.unlockedLevels = dataInputStream.readShort();
                this.levelCount = dataInputStream.readShort();
                this.data.width = dataInputStream.readShort();
                this.data.points = dataInputStream.readShort();
                this.data.seedA = dataInputStream.readInt();
                this.data.savedScore = dataInputStream.readInt();
                this.data.gameCompleted = dataInputStream.readBoolean();
                this.data.flagC = dataInputStream.readBoolean();
                Display.soundEnabled = dataInputStream.readByte() > 0;
                Display.difficulty = dataInputStream.readByte();
                Display.gameSpeed = dataInputStream.readByte();
            }
            catch (IOException ex) {
                if (this.unlockedLevels < 2) {
                    this.unlockedLevels = 1;
                }
                if (this.levelCount < 2) {
                    this.levelCount = 1;
                }
                this.storeError = true;
                Display.soundEnabled = false;
                Display.difficulty = Display.defaultDifficulty;
            }
        }
        catch (RecordStoreException ex2) {
            // no stored configuration yet: start with defaults and create the record
            this.unlockedLevels = 1;
            this.levelCount = 1;
            this.data.points = 0;
            Display.soundEnabled = false;
            this.storeError = true;
            Display.difficulty = Display.defaultDifficulty;
            // On an empty store, nextRecord throws InvalidRecordIDException, a
            // RecordStoreException, which leads here. saveConfig(true) adds the record, which gets
            // ID 1 in a new store, and later saves overwrite it.
            this.saveConfig(true);
        }
        // The enumeration and the store are released whether or not reading worked.
        try {
            if (records != null) {
                records.destroy();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (RecordStoreException ex2) {
            this.storeError = true;
        }
    }

    /**
     * Writes the settings in loadConfig's order. append adds a new record; otherwise record 1 is
     * replaced, which throws if it does not exist. All exceptions are dropped, so a failed save
     * leaves the old record.
     */
    public final void saveConfig(final boolean append) {
        try {
            final RecordStore store = RecordStore.openRecordStore("apd_blockers_cfg", true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                dataOutputStream.writeShort(this.unlockedLevels);
                dataOutputStream.writeShort(this.levelCount);
                dataOutputStream.writeShort(this.data.width);
                dataOutputStream.writeShort(this.data.points);
                dataOutputStream.writeInt(this.data.seedA);
                dataOutputStream.writeInt(this.data.savedScore);
                dataOutputStream.writeBoolean(this.data.gameCompleted);
                dataOutputStream.writeBoolean(this.data.flagC);
                dataOutputStream.writeByte(Display.soundEnabled ? 1 : 0);
                dataOutputStream.writeByte(Display.difficulty);
                dataOutputStream.writeByte(Display.gameSpeed);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                if (append) {
                    store.addRecord(byteArray, 0, byteArray.length);
                }
                else {
                    store.setRecord(1, byteArray, 0, byteArray.length);
                }
            }
            catch (Exception ex) {}
            store.closeRecordStore();
        }
        catch (Exception ex2) {}
    }

    /**
     * Pausing on a menu or text screen shows the overlay on return. In every state, the renderer
     * stops animating and drops its cached background.
     */
    public final void onPause() {
        switch (this.state) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
            case 25:
            case 28:
            case 32:
            case 62:
            case 64: {
                this.overlayShown = true;
                break;
            }
            default: {
                break;
            }
        }
        if (this.renderer != null) {
            this.renderer.backgroundCached = false;
            this.renderer.animating = false;
        }
    }

    /**
     * Stops sound 1 on the same screens; the key press that clears the overlay starts it again.
     */
    public final void onResume() {
        switch (this.state) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 13:
            case 25:
            case 28:
            case 32:
            case 62:
            case 64: {
                SoundManager.stopSound(1);
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void onStop() {
        SoundManager.update();
    }
}
