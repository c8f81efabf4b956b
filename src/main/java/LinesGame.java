/*
 * Runs a nine-by-nine ball-moving puzzle on a J2ME canvas, with its menus, settings, help,
 * high-score and name-entry screens. A background thread calls repaint and serviceRepaints in a
 * tight loop, and paint chooses what to draw from screenState; every timer and animation is
 * advanced inside paint by comparing System.currentTimeMillis with stored timestamps. Key events
 * change cursor, selection and menu fields, and the next paint acts on them. A move is
 * confirmSelection selecting a ball, computeDistances flooding a distance grid, findMovePath
 * tracing it into pathCells, stepMove walking the ball, then removeMatches or a spawn animation
 * finished by advanceTurn. All state is static, and three record stores hold the saved game, the
 * settings and the high-score table.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas is also the Runnable for its own render loop, and the private constructor starts that
 * thread, so building the static instance is enough to begin painting.
 */
public final class LinesGame extends Canvas implements Runnable
{

// SINGLETON INSTANCE
public static final LinesGame instance = new LinesGame();

// CONFIGURATION CONSTANTS

public static final int[] clipBounds = { 0, 0, 128, 116 };

/** Three key codes per action */
public final static int[] keyCodes = new int[] {
    -2, 52, 0, 
    -5, 54, 0, 
    -1, 50, 0, 
    -6, 56, 0, 
    -20, 53, 0, 
    -21, 0, 0, 
    -22, 0, 0
};

/** Small font */
public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

/** Small bold font */
public static Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

/** Medium font */
public static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

/** Medium bold font */
public static Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

/** Large font */
public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

/** Large bold font */
public static Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

/** Menu item label font */
public static final Font menuFont = smallFont;

/** Always use bold for the title */
public static final Font titleFont = mediumBoldFont;

/** Description text font */
public static final Font labelFont = smallFont;

/** List items font */
public static final Font listFont = smallFont;

/**
 * Main menu labels indexed by menuIndex; activateMenuItem sends index 0 to the saved game, 1 to
 * mode choice, 2 to high scores, 3 to settings, 4 to screen 12, 5 to screen 11 and 6 to quitting.
 */
private static final String[] menuItems = {
GameData.texts[0],
GameData.texts[1],
GameData.texts[2],
GameData.texts[3],
GameData.texts[4],
GameData.texts[5],
GameData.texts[6]
};

/**
 * Pause menu labels indexed by pauseIndex; confirmSelection reads 0 as continue, 1 as save, 2 as
 * settings and 3 as quit, and item 1 is hidden and skipped while noContinue is set.
 */
private static final String[] pauseItems = {
GameData.texts[26],
GameData.texts[27],
GameData.texts[28],
GameData.texts[29]
};

/**
 * Top of the content area under a medium bold title, with one pixel above and one below the font
 * height; drawSettings and drawHighScores place their first rows from it.
 */
public static final int headerY = 1 + mediumBoldFont.getHeight() + 1;

/**
 * Top of a small-font line that ends one pixel above the bottom of the 116-pixel game area.
 */
public static final int footerY = 116 - smallFont.getHeight() - 1;

/**
 * Vertical step between wrapped help lines in drawHelpText.
 */
public static final int lineHeight = smallFont.getHeight();

/**
 * Cursor column, kept within 0 to 8 by every key and auto-repeat handler.
 */
private static byte cursorCol;

/**
 * Cursor row, kept within 0 to 8 in the same way as the column.
 */
private static byte cursorRow;

/**
 * Column of the selected or moving ball, or -1 when none; resetGame and stepMove set -1, and
 * confirmSelection tests it against 0.
 */
private static byte selCol;

/**
 * Row of the selected or moving ball, -1 together with selCol.
 */
private static byte selRow;

/**
 * Column auto-repeat direction: -1, 0 or 1, set on key press and cleared on release or showNotify;
 * updateTimers steps the cursor while it is nonzero.
 */
private static byte colMoveDir;

/**
 * Row auto-repeat direction, handled like colMoveDir.
 */
private static byte rowMoveDir;

/**
 * board[col][row] holds 0 for an empty cell or a color number from 1 up; the number picks sprite
 * 1000 + 7 * paletteIndex + color - 1 and GameData.COLORS[color - 1].
 */
private static byte[][] board;

/**
 * Flood grid of computeDistances: 0 for a ball, 100 for an unreached free cell, 99 for the target,
 * 3 for the start, and 4 and up for steps away from the start.
 */
private static byte[][] pathGrid;

/**
 * Time of the last manual or repeated cursor step; auto-repeat waits 250 ms after it.
 */
private static long lastKeyTime;

/**
 * Count of nonzero cells, changed wherever a ball is placed or cleared; 81 means the board is full
 * and checkBoardSum recounts it.
 */
private static short filledCount;

/**
 * Spawn queue as triples of column, row and color, sized ballsPerTurn * 3 by resetGame.
 */
private static byte[] pendingSpawns;

/**
 * Bytes used in pendingSpawns, three per queued ball, so four balls give 12.
 */
private static byte pendingSpawnCount;

/**
 * Request for advanceTurn to place grown spawns, remove shapes, test for game over and queue more;
 * advanceTurn clears it when done.
 */
private static boolean needsRecalc;

/**
 * Shape rule for removeMatches: 1 squares, 2 diamonds, 3 lines, 4 corners; taken from modeChoice
 * or from a saved game.
 */
private static byte gameMode = 2;

/**
 * Sprite palette 0 to 3, derived as paletteChoice - 1 when a game starts or read from a save.
 */
private static byte paletteIndex = 0;

/**
 * Current screen: 0 logo, 2 main menu, 3 game, 4 settings, 5 mode choice, 6 tile loading, 7
 * palette choice, 9 high scores, 10 name entry, 11 and 12 help; 8 is only passed to setScreen,
 * which turns it into 3.
 */
public static int screenState;

/**
 * Shared timestamp: setScreen stamps it for the logo delay, and updateAnimations uses it to space
 * removal and spawn frames 50 ms apart.
 */
private static long animTime;

/**
 * Set by setScreen(0) so the logo image is drawn on one frame only.
 */
private static boolean showLogo;

/**
 * Menu slide frame from 1 to 10, or 0 when no slide is running; moveUp and moveDown are ignored
 * while it is nonzero.
 */
private static int scrollStep;

/**
 * Slide direction, 1 after moving up and -1 after moving down; it is the sign of the text offset
 * in drawMenuList.
 */
private static int scrollDir;

/**
 * Menu item that slides out during a menu slide.
 */
private static int prevIndex;

/**
 * Selected main menu item; -1 means not chosen yet, so setScreen(2) picks a default from menuMin.
 */
private static int menuIndex = -1;

/**
 * Lowest selectable main menu index: 0 when the saved-game store exists, otherwise 1 so the
 * continue item cannot be reached.
 */
private static int menuMin;

/**
 * Move path as column and row pairs from the target back to the cell next to the start, filled by
 * findMovePath.
 */
private static byte[] pathCells;

/**
 * Bytes written into pathCells, two per path cell.
 */
private static short pathLength;

/**
 * True while a ball is picked and waiting for a target cell.
 */
private static boolean ballSelected;

/**
 * Time of the last pulse frame step of the selected ball.
 */
private static long pulseTime;

/**
 * Pulse counter 0 to 3, stepped every 80 ms and mapped by drawCursor to lifts of 0, 1, 2 and 1
 * pixels.
 */
private static byte pulseFrame;

/**
 * True while the ball walks its path; game keys are ignored meanwhile.
 */
private static boolean ballMoving;

/**
 * Time of the last path step; a new step needs more than 25 ms.
 */
private static long moveTime;

/**
 * In play, the index of the row value in pathCells for the moving ball; on the name entry screen,
 * the high-score slot 0 to 2, or -1 when the score does not qualify.
 */
private static byte pathStep;

/**
 * Removed balls as triples of column, row and color, used to draw the shrinking circles.
 */
private static byte[] removedCells;

/**
 * Bytes used in removedCells; nonzero while the removal animation runs, and it holds back
 * advanceTurn.
 */
private static byte removedCount;

/**
 * Diameter of the removal circles: 9 at the start, 2 less every 50 ms, done once below 3.
 */
private static byte removeAnimSize;

/**
 * Spawn state: -2 while queued balls grow, -1 once grown and waiting for advanceTurn to place
 * them, 0 when idle.
 */
private static byte spawnPhase;

/**
 * Diameter of the queued-ball circles: 4 as a preview, then +2 every 50 ms during growth; 4, 6, 8,
 * 10 ends the growth on the third tick.
 */
private static byte spawnSize = 4;

/**
 * Settings item that was selected before the last change.
 */
public static int lastOption = 0;

/**
 * Selected settings item: 0 difficulty, 1 sound.
 */
public static int optionIndex = 0;

/**
 * Game mode highlighted on the mode screen, 1 to 4 with wrap-around.
 */
public static int modeChoice = 1;

/**
 * Palette highlighted on the palette screen, 1 to 4 with wrap-around.
 */
public static int paletteChoice = 1;

/**
 * Balls added per turn; it sizes nextColors and pendingSpawns and bounds every loop over them,
 * including the save format.
 */
public static int ballsPerTurn = 4;

/**
 * Seconds played, counted by advanceClock only during live play.
 */
public static int playSeconds = 0;

/**
 * Score, increased by removeMatches and saved with the game.
 */
public static int score;

/**
 * Start of the current clock second; advanceTurn also stamps it at game over to time the 3-second
 * game-over frame.
 */
private static long secondTimer;

/**
 * True while the pause menu is shown over the game.
 */
private static boolean paused;

/**
 * True once the board has filled; stops play, hides the cursor and shows the game-over frame.
 */
private static boolean gameOver;

/**
 * High-score names in rank order, three entries.
 */
public static String[] highScoreNames = new String[3];

/**
 * High scores matching highScoreNames by index.
 */
public static int[] highScores = new int[3];

/**
 * Forces drawNameEntry and drawHelpText to redraw parts they otherwise skip; set by setScreen,
 * scrolling and name changes.
 */
public static boolean redrawHud = true;

/**
 * Letter-grid column highlighted on the previous frame, so its highlight can be erased.
 */
public static int prevNameCol = 0;

/**
 * Letter-grid row highlighted on the previous frame.
 */
public static int prevNameRow = 0;

/**
 * Highlighted letter-grid column, 0 to 7 with wrap-around.
 */
public static int nameCol = 0;

/**
 * Highlighted letter-grid row, 0 to 3 with wrap-around.
 */
public static int nameRow = 0;

/**
 * Time the letter selection last moved.
 */
public static long nameChangeTime;

/**
 * Name being typed for the high-score table, at most 5 characters.
 */
public static String playerName = "";

/**
 * Frame counter for the blinking text cursor, cycling 0 to 14.
 */
public static byte cursorBlink = 0;

/**
 * Colors for the next turn's balls, shown in the preview column and copied into the queue by
 * placeRandomBall.
 */
public static byte[] nextColors;

/**
 * Upper bound of helpScroll, also deciding when the down hint is drawn.
 */
public static short maxScroll;

/**
 * Column the last moved ball left; a queued ball whose cell was taken is placed here instead.
 */
private static byte movedFromCol;

/**
 * Row the last moved ball left, paired with movedFromCol.
 */
private static byte movedFromRow;

/**
 * Set to 1 on the mode screen, 2 on the palette screen and 3 when a game starts or resumes.
 */
private static byte viewMode = 1;

/**
 * Off-screen 128 by 116 image made in the constructor.
 */
private static Image backImage;

/**
 * Graphics of backImage.
 */
public static Graphics backBuffer;

/**
 * When true, drawBoard and drawBalls redraw the whole board and preview instead of only the score
 * area.
 */
public static boolean fullRepaint;

/**
 * Requests a score redraw; set by removeMatches, cleared by drawBoard.
 */
public static boolean scoreDirty = false;

/**
 * Requests the same score-area redraw once per clock second.
 */
public static boolean timeDirty = false;

/**
 * Selected pause menu item, 0 to 3.
 */
public static int pauseIndex;

/**
 * Last index of helpLines that drawHelpText draws; its loop includes this index.
 */
public static byte helpLineCount;

/**
 * Help text scroll offset in pixels, changed in steps of 15 and kept between 0 and maxScroll.
 */
private static short helpScroll;

/** Help text lines */
private static final String[] helpLines = DrawUtil.wrapText(GameData.texts[39]);

/**
 * Set whenever the pause menu is entered or returned to.
 */
private static boolean menuDirty;

/** Frame counter of the pending save request */
private static byte pauseTick = 0;

/** When true, the game has just been saved and the save item is hidden */
private static boolean noContinue;

/** When true, the game is on pause because of system event (not by player's wish) */
private static boolean wasHidden;

/**
 * Difficulty 0 to 4: balls take colors 1 to difficulty + 3, scores are multiplied by difficulty +
 * 1, and texts[34 + difficulty] names it; stored with the settings.
 */
private static byte difficulty = 2;

/**
 * Record store handle shared by every save and load method, so they must not overlap.
 */
public static RecordStore store = null;

/**
 * Whether the end of a removal animation should queue new balls; stepMove clears it when the move
 * itself made a shape, so that turn adds no balls.
 */
private static boolean needSpawn = true;

/** Do not allow to create LinesGame instances externally */
private LinesGame()
{
    // Full-screen mode is requested first so the canvas has the whole display for the fixed 128 by
    // 116 layout.
    setFullScreenMode(true);

    try
    {
        // A failure to create the back buffer is only printed and construction goes on.
        backImage = Image.createImage(128, 116);
        backBuffer = backImage.getGraphics();
    }
    catch(final Exception ex)
    {
        ex.printStackTrace();
    }

    // The calling thread runs at maximum priority and the render loop thread at minimum, so the
    // busy loop in run stays below the thread that built the canvas.
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

    // Creates and runs the thread
    final Thread thread = new Thread(this);
    thread.setPriority(Thread.MIN_PRIORITY);
    // Starting here means run begins as soon as the singleton exists, before any screen has been
    // set.
    thread.start();
}

/**
*
* @descr Paints the contents on the canvas
* @param g Graphics object to use for painting the canvas.
*
*/
protected final void paint(final Graphics graphics)
{
    // IN-GAME ACTION
    if(screenState == 3)
    {
        // A save chosen in the pause menu sets pauseTick to 1 and renderFrame raises it each
        // paused frame, so the save runs on the paint after the menu has been drawn once more.
        if(pauseTick >= 2)
        {
            // SAVE GAME STATE
            saveGame();

            // After saving, selection returns to continue and noContinue hides the save item until
            // the next pause.
            pauseIndex = 0;

            noContinue = true;

            pauseTick = 0;
        }

        // DRAW GAME
        renderFrame(graphics);

        // The cursor and selected or moving ball are drawn only during live play, over the board
        // drawn just before.
        if(paused == false && gameOver == false)
        {
            drawCursor(graphics);
        }
    }
    // LOGO SCREEN
    else
    if(screenState == 0)
    {
        // The logo is drawn on one frame; later frames leave it on screen without redrawing.
        if(showLogo)
        {
            try
            {
                graphics.drawImage(Image.createImage("/logo.png"), 0, 0, 0);
            }
            catch(final IOException ex)
            {
                ex.printStackTrace();
            }

            showLogo = false;
        }

        // One second after setScreen(0) stamped animTime the logo gives way to tile loading.
        if(System.currentTimeMillis() - animTime > 1000)
        {
            setScreen(6);
        }
    }
    // TILES LOADING SCREEN
    else
    if(screenState == 6)
    {
        // Images load inside paint, and the next frame shows the main menu.
        loadTiles();
        setScreen(2);
    }
    // MAIN MENU SCREEN
    else
    if(screenState == 2)
    {
        drawMenuList(graphics);
    }
    // SETTINGS SCREEN
    else
    if(screenState == 4)
    {
        drawSettings(graphics);
    }
    // HIGH SCORE SCREEN
    else
    if(screenState == 9)
    {
        drawHighScores(graphics);
    }
    // HELP SCREEN
    else
    if(screenState == 11)
    {
        drawHelp(graphics);
    }
    // HELP TEXT SCREEN
    else
    if(screenState == 12)
    {
        drawHelpText(graphics);
    }
    // NAME INPUT SCREEN
    else
    if(screenState == 10)
    {
        drawNameEntry(graphics);
    }
    // GAME MODE SCREEN
    else
    if(screenState == 5)
    {
        drawModeMenu(graphics);
    }
    // COLOR PALETTE SCREEN
    else
    if(screenState == 7)
    {
        drawPaletteMenu(graphics);
    }
}

public void run()
{
    // The table is blanked before anything else, so screens that find no high-score store show
    // empty names and zero scores.
    for(int i = 0; i < 3; ++i)
    {
        highScoreNames[i] = "";
        highScores[i] = 0;
    }

    // Settings load on the loop thread before the first screen is set; a missing store leaves the
    // defaults.
    loadSettings();

    setScreen(0);

    // Main game loop
    while(Midlet.destroyed == false)
    {
        // No sleep here: frames are drawn as fast as repaint and serviceRepaints allow, which is
        // why all game timing compares clock readings instead of counting frames.
        repaint();
        serviceRepaints();
    }
}

/**
*
* @descr Receives key input events from system.
* @param keyCode the key code of the pressed key.
*
*/
protected void keyPressed(final int keyCode)
{
    // Every key code is printed before being handled.
    System.out.println(keyCode);

    // Name entry receives every key through its own handler.
    if(screenState == 10)
    {
        handleNameInput(keyCode);
    }
    else
    if(screenState == 3)
    {
        // While the ball walks its path every game key is dropped, including pause and back.
        if(ballMoving == false)
        {
            // Action 0 moves left, clamped at column 0, and starts column auto-repeat.
            if(isKeyBound(keyCode, 0))
            {
                --cursorCol;

                if(cursorCol < 0)
                {
                    cursorCol = 0;
                }

                colMoveDir = -1;
            }
            else
            if(isKeyBound(keyCode, 1))
            {
                ++cursorCol;

                if(cursorCol >= 9)
                {
                    cursorCol = 8;
                }

                colMoveDir = 1;
            }
            else
            if(isKeyBound(keyCode, 2))
            {
                // Action 2 moves the pause selection up instead of the cursor; the first usable
                // item is 1 after game over, and item 1 is skipped when noContinue is set, so from
                // 2 with noContinue the selection lands on 0.
                if(paused)
                {
                    --pauseIndex;

                    int first = (gameOver == false) ? 0 : 1;

                    if(pauseIndex == 1 && noContinue)
                    {
                        --pauseIndex;
                    }

                    // Below the first usable item the selection wraps to the last item, 3.
                    if(pauseIndex < first)
                    {
                        pauseIndex = pauseItems.length - 1;        
                    }
                }
                else
                {
                    --cursorRow;

                    if(cursorRow < 0)
                    {
                        cursorRow = 0;
                    }

                    rowMoveDir = -1;
                }
            }
            else
            if(isKeyBound(keyCode, 3))
            {
                if(paused)
                {
                    // Action 3 moves the pause selection down with the same rules as action 2.
                    int first = (gameOver == false) ? 0 : 1;

                    ++pauseIndex;

                    if(pauseIndex == 1 && noContinue)
                    {
                        ++pauseIndex;
                    }

                    // Past item 3 the selection wraps to the first usable item.
                    if(pauseIndex >= pauseItems.length)
                    {
                        pauseIndex = first;
                    }
                }
                else
                {
                    ++cursorRow;

                    if(cursorRow >= 9)
                    {
                        cursorRow = 8;
                    }

                    rowMoveDir = 1;
                }
            }
            else
            if(isKeyBound(keyCode, 4))
            {
                // Action 4 selects a ball, moves it, or runs the highlighted pause item.
                confirmSelection();
            }
            else
            if(isKeyBound(keyCode, 5))
            {
                // Action 5 opens the pause menu, or acts like confirm while it is open.
                togglePause();
            }
            else
            if(isKeyBound(keyCode, 6))
            {
                // Action 6 closes the pause menu.
                goBack();
            }

            // Stamping the key time makes auto-repeat wait 250 ms after any game key before its
            // first repeat.
            lastKeyTime = System.currentTimeMillis();
        }
    }
    else
    {
        // Off the board, actions 0 and 1 go to moveUp and moveDown and actions 2 and 3 change
        // options, so the keys that move the board cursor sideways step through menus.
        if(isKeyBound(keyCode, 0))
        {
            moveUp();
        }
        else
        if(isKeyBound(keyCode, 1))
        {
            moveDown();
        }
        else
        if(isKeyBound(keyCode, 2))
        {
            decreaseOption();
        }
        else
        if(isKeyBound(keyCode, 3))
        {
            increaseOption();
        }
        else
        if(isKeyBound(keyCode, 4))
        {
            activateMenuItem();
        }
        else
        if(isKeyBound(keyCode, 5))
        {
            togglePause();
        }
        else
        if(isKeyBound(keyCode, 6))
        {
            goBack();
        }
    }
}

/**
*
* @descr Receives key input events from system.
* @param keyCode the key code of the released key.
*
*/
protected void keyReleased(final int keyCode)
{
    // Releasing a key of either horizontal action stops column repeat, and either vertical action
    // stops row repeat.
    if(isKeyBound(keyCode, 0))
    {
        colMoveDir = 0;
    }
    else
    if(isKeyBound(keyCode, 1))
    {
        colMoveDir = 0;
    }
    else
    if(isKeyBound(keyCode, 2))
    {
        rowMoveDir = 0;
    }
    else
    if(isKeyBound(keyCode, 3))
    {
        rowMoveDir = 0;
    }
}

/**
*
* @descr Receives key input events from system. Auto-repeat.
* @param keyCode the key code of the pressed key.
*
*/
protected void keyRepeated(final int keyCode)
{
}

/**
 * Action n owns entries 3n to 3n + 2 of keyCodes; action 4, for example, checks entries 12, 13 and
 * 14.
 */
public static final boolean isKeyBound(final int keyCode, final int keyNumber)
{
    final int index = keyNumber * 3;

    if(keyCodes[index] == keyCode)
    {
        return true;
    }
    else
    if(keyCodes[index + 1] == keyCode || keyCodes[index + 2] == keyCode)
    {
        return true;
    }

    return false;         
}

/**
*
* @descr Renders the game screen.
* @param g device context used for drawing.
*
*/
private void renderFrame(final Graphics g)
{
    if(paused)
    {
        fullRepaint = false;
    }

    // The flag is forced on here, so drawBoard and drawBalls redraw the whole board on every game
    // frame whatever was set before.
    fullRepaint = true;

    // Animations and timers advance only during live play, so pause and game over freeze them.
    if(gameOver == false && paused == false)
    {
        updateAnimations();
    }

    if(gameOver == false && paused == false)
    {
        updateTimers();
    }

    if(fullRepaint)
    {
        System.out.println("FULL REPAINT");
    }

    // The board background and preview go down first, then the balls on top of them.
    drawBoard(g);

    if(fullRepaint)
    {
        drawBalls(g);
    }

    // Cleared after drawing, so later parts of this frame see no pending full repaint.
    fullRepaint = false;

    // SHOW GAME-OVER FRAME
    if(gameOver)
    {
        // Game-over frame: a rounded box at 19,48, 90 by 20, with the label centred at 64,58.
        DrawUtil.resetClip(g);

        final int x = 19;
        final int y = 48;
        final int w = 90;
        final int h = 20;
        final int cornerDiameter = 6;

        g.setColor(0x636CE3);
        g.fillRoundRect(x, y, w, h, cornerDiameter, cornerDiameter);
        g.setFont(mediumFont);
        DrawUtil.drawShadowText(GameData.texts[15], g, 64, 58, 5, -1);

        // Three seconds after advanceTurn stamped secondTimer, any saved game is deleted and name
        // entry opens.
        if(System.currentTimeMillis() - secondTimer > 3000)
        {
            // Disable any saved game
            deleteSavedGame();

            // Ask user to enter his name to record to high score table
            setScreen(10);  
        }
    }

    // SHOW PAUSE
    if(paused && gameOver == false)
    {
        // The pause overlay is drawn over a fresh background.
        DrawUtil.resetClip(g);

        g.setFont(smallFont);

        DrawUtil.drawAny(g, 0, 0, 0, 0, DrawUtil.defaultClip);

        DrawUtil.drawFramedText(g, GameData.texts[12], 1, 118, Graphics.BOTTOM | Graphics.LEFT, clipBounds, labelFont, 0xFFFFFF, 0x000000);
        DrawUtil.drawFramedText(g, GameData.texts[13], 126, 118, Graphics.BOTTOM | Graphics.RIGHT, clipBounds, labelFont, 0xFFFFFF, 0x000000);
        drawPauseMenu(g);

        // Advances a pending save so paint runs it on the next frame.
        if(pauseTick > 0)
        {
            ++pauseTick;
        }
    }

    // UPDATE THE CLOCK
    if(gameOver == false && paused == false)
    {
        // The clock advances last, after this frame is drawn.
        advanceClock();
    }
}

private final void updateTimers()
{
    // Auto-repeat steps the cursor once per 250 ms while a direction is held, clamping to 0 to 8;
    // each step restamps lastKeyTime.
    if(System.currentTimeMillis() - lastKeyTime > 250)
    {
        if(colMoveDir != 0)
        {
            if(colMoveDir == 1)
            {
                ++cursorCol;
            }
            else
            {
                --cursorCol;
            }

            if(cursorCol < 0)
            {
                cursorCol = 0;
            }

            if(cursorCol >= 9)
            {
                cursorCol = 8;
            }

            lastKeyTime = System.currentTimeMillis();
        }

        // Row repeat works like column repeat and can step in the same frame, giving diagonal
        // motion.
        if(rowMoveDir != 0)
        {
            if(rowMoveDir == 1)
            {
                ++cursorRow;
            }
            else
            {
                --cursorRow;
            }

            if(cursorRow < 0)
            {
                cursorRow = 0;
            }

            if(cursorRow >= 9)
            {
                cursorRow = 8;
            }

            lastKeyTime = System.currentTimeMillis();
        }
    }

    // The selected ball's pulse steps every 80 ms.
    if(ballSelected)
    {
        // Update animation frames
        if(System.currentTimeMillis() - pulseTime >= 80)
        {
            ++pulseFrame;
            pulseTime = System.currentTimeMillis();
        }
    }

    // The moving ball advances one path cell each time more than 25 ms have passed.
    if(ballMoving)
    {
        // Update ball position
        if(System.currentTimeMillis() - moveTime > 25)
        {
            stepMove();
            moveTime = System.currentTimeMillis();
        }
    }
}

private final void drawCursor(final Graphics g)
{
    // Clip remains as whole canvas (screen)
    DrawUtil.setClipRect(g, DrawUtil.defaultClip);

    // Draw a rectangle indicating cursor position
    g.setColor(0xFF);
    // Cell col,row starts at x = 3 + col * 10 and y = 5 + row * 10, so column 4, row 2 starts at
    // 43,25; the 10 by 10 rectangle covers 11 pixels each way.
    g.drawRect(3 + cursorCol * 10,
               5 + cursorRow * 10,
               10, 10);

    // Draw selected ball separately
    if(ballSelected)
    {
        // Past 3 the pulse wraps to 0.
        if(pulseFrame > 3)
        {
            pulseFrame = 0;
        }

        // Sequence of frames is 0, 1, 2, 1
        int frame;

        // Counter values 0, 1, 2, 3 give lifts of 0, 1, 2, 1 pixels.
        if(pulseFrame < 3)
        {
            frame = pulseFrame;
        }
        else
        {
            frame = pulseFrame - 2;
        }

        // The selected ball is drawn one pixel inside its cell and raised by the lift; drawBalls
        // skips this cell.
        DrawUtil.drawSprite(g, 1000 + 7 * paletteIndex + (board[selCol][selRow] - 1),
                            3 + selCol * 10 + 1,
                            5 + selRow * 10 + 1 - frame, 0, DrawUtil.defaultClip);
    }

    // Draw moving ball according to its current path position
    try
    {
        // The moving ball keeps its color at selCol,selRow until stepMove moves it on the board.
        if(ballMoving)
        {
            // pathStep points at a row value and pathStep - 1 at its column; as stepMove lowers
            // pathStep by 2, the ball goes from the cell next to the start toward the target,
            // which is stored first. The catch below absorbs any index outside pathCells.
            DrawUtil.drawSprite(g, 1000 + 7 * paletteIndex + (board[selCol][selRow] - 1),
                                3 + pathCells[pathStep - 1] * 10 + 1,
                                5 + pathCells[pathStep] * 10 + 1, 0, DrawUtil.defaultClip);             
        }
    }
    catch(final Exception ex)
    {
        ex.printStackTrace();
    }
}

private final void updateAnimations()
{
    // advanceTurn is called each frame but does work only when needsRecalc is set and no removal
    // is animating.
    advanceTurn();

    // Removal circles shrink 9, 7, 5, 3, 1 at 50 ms steps, so the animation ends on the fourth
    // step, about 200 ms.
    if(removedCount > 0)
    {
        // Update animation
        if(System.currentTimeMillis() - animTime >= 50)
        {
            fullRepaint = true;
            removeAnimSize -= 2;

            if(removeAnimSize < 3)
            {
                removeAnimSize = 0;
                removedCount = 0;

                // The queue for the next turn is built only if the move made no shape, and
                // needSpawn is cleared so it happens once.
                if(needSpawn)
                {
                    needSpawn = false;
                    spawnNextBalls();                                
                }
            }

            animTime = System.currentTimeMillis();
        }
    }

    // Queued balls grow from the preview size while spawnPhase is -2.
    if(spawnPhase == -2)
    {
        if(System.currentTimeMillis() - animTime >= 50)
        {
            spawnSize += 2;
            fullRepaint = true;

            // Once grown, needsRecalc and phase -1 let the advanceTurn call just below put the
            // queued balls on the board in the same frame.
            if(spawnSize >= 9)
            {
                spawnSize = 0;
                spawnPhase = -1;
                fullRepaint = true;
                needsRecalc = true;
                advanceTurn();
            }

            animTime = System.currentTimeMillis();
        }
    }
}

private final void drawBalls(final Graphics g)
{
    // Draw spawning newborn balls
    if(pendingSpawnCount > 0 || spawnPhase > 0)
    {
        // Reset clipping region to whole screen
        DrawUtil.resetClip(g);

        // Queued balls appear as circles in their cells; offset (10 - spawnSize) / 2 + 1 centres
        // them, so size 4 starts 4 pixels into the cell.
        for(byte i = 0; i < pendingSpawnCount; i += 3)
        {
            // Set color
            g.setColor(GameData.COLORS[pendingSpawns[i + 2] - 1]);

            // A queued cell taken by the moved ball draws its circle in the cell that ball left,
            // where advanceTurn will place it.
            if(board[pendingSpawns[i]][pendingSpawns[i + 1]] == 0)
            {
                g.fillArc(3 + pendingSpawns[i] * 10 +
                          (10 - spawnSize) / 2 + 1,
                          5 + pendingSpawns[i + 1] * 10 +
                          (10 - spawnSize) / 2 + 1,
                          spawnSize, spawnSize, 0, 360);
            }
            else
            {
                g.fillArc(3 + movedFromCol * 10 +
                          (10 - spawnSize) / 2 + 1,
                          5 + movedFromRow * 10 +
                          (10 - spawnSize) / 2 + 1, 
                          spawnSize, spawnSize, 0, 360);
            }
        }
    }

    // Draw all balls except the selected or moving one
    for(byte col = 0; col < 9; ++col)
    {
        for(byte row = 0; row < 9; ++row)
        {
            // Every ball is drawn unless a ball is selected or moving, and then only its own cell
            // is skipped because drawCursor draws it.
            if(board[col][row] > 0 &&
               ((ballSelected == false && ballMoving == false) ||
                selCol != col || selRow != row))
            {
                // Draw ball
                DrawUtil.drawSprite(g, 1000 + 7 * paletteIndex + (board[col][row] - 1),
                                    3 + col * 10 + 1,
                                    5 + row * 10 + 1, 0, DrawUtil.defaultClip);             
            }
        }
    }

    // Draw removed balls on top of other balls
    if(removedCount > 0)
    {
        // Reset clipping region to whole screen
        DrawUtil.resetClip(g);

        // Animate remove effect in circle
        for(int idx = 0; idx < removedCount; idx += 3)
        {
            // Set color
            g.setColor(GameData.COLORS[removedCells[idx + 2] - 1]);

            // Removal circles are drawn after the balls, centred like the spawn circles but
            // shrinking from 9.
            g.fillArc(3 + removedCells[idx] * 10 +
                      (10 - removeAnimSize) / 2 + 1,
                      5 + removedCells[idx + 1] * 10 +
                      (10 - removeAnimSize) / 2 + 1,
                      removeAnimSize, removeAnimSize, 0, 360);
        }
    }
}

private void advanceClock()
{
    // One second is counted each time more than 1000 ms passed since secondTimer; resuming sets
    // secondTimer back 700 or 800 ms, so the next second comes sooner.
    if(System.currentTimeMillis() - secondTimer > 1000)
    {
        ++playSeconds;
        secondTimer = System.currentTimeMillis();

        // Marks the score area for redrawing each second.
        timeDirty = true;
    }
}

private void drawBoard(final Graphics g)
{
    if(fullRepaint)
    {
        // The background is redrawn over the whole default clip before the preview and labels.
        DrawUtil.drawAny(g, 0, 0, 0, 0, DrawUtil.defaultClip);

        g.setFont(smallFont);
        g.setColor(-1);

        // DRAW NEXT BALLS
        if(pendingSpawnCount > 0 || spawnPhase >= 0)
        {
            // The preview column is drawn while balls are queued or spawnPhase is not negative, so
            // it is hidden during growth and placement.
            DrawUtil.resetClip(g);

            // One preview ball per turn slot at x 106, 12 pixels apart from y 10, so slot 3 sits
            // at y 46.
            for(byte i = 0; i < ballsPerTurn; ++i)
            {
                // New ball
                DrawUtil.drawSprite(g, 1000 + 7 * paletteIndex + (nextColors[i] - 1),
                                    106,
                                    10 + 12 * i, 0, DrawUtil.defaultClip);
            }
        }

        g.setFont(smallFont);

        DrawUtil.drawFramedText(g, GameData.texts[11], 1, 118, Graphics.BOTTOM | Graphics.LEFT, clipBounds, labelFont, 0xFFFFFF, 0x000000);
    }

    // DRAW SCORES
    if(fullRepaint || scoreDirty || timeDirty)
    {
        // The score box has its own clip; off a full repaint its background is restored first so
        // shorter numbers leave no old digits.
        DrawUtil.setClipRect(g, DrawUtil.menuClip);

        // Redraw the background under the score
        if(fullRepaint == false)
        {
            DrawUtil.drawAny(g, 0, 0, 0, 0, DrawUtil.menuClip);
        }

        // Only the score is printed in this area; a clock tick merely forces the redraw.
        DrawUtil.drawShadowText(Integer.toString(score), g, 110, 89, 5, -1);

        timeDirty = false;
        scoreDirty = false;
    }
}

/**
*
* @descr Resets the game state to an empty board.
*
*/
private static final void resetGame()
{
    // A new or resumed game starts with spawning allowed and no pending pause from a hidden
    // canvas.
    needSpawn = true;
    wasHidden = false;

    fullRepaint = true;

    ballMoving = false;
    ballSelected = false;
    paused = false;
    gameOver = false;

    // Default position for cursor
    cursorCol = 0;
    cursorRow = 0;

    // By default, the board is empty
    filledCount = 0;

    // -1 marks no selected ball; confirmSelection tests selCol against 0.
    selCol = -1;
    selRow = -1;

    // Always compute distances according to the new state
    needsRecalc = true;

    // Reset filled cells counter
    filledCount = 0;

    // No removal or spawn in progress
    removedCount = 0;
    spawnPhase = 0;

    // Reset clock and score
    playSeconds = 0;
    score = 0;

    // Arrays are sized from ballsPerTurn here, so every loop bounded by ballsPerTurn, including
    // the save format, needs this reset to have run with the same value.
    nextColors = new byte[ballsPerTurn];

    // Up to 20 removed balls (by 3 values for col, row and color)
    removedCells = new byte[60];

    // Three bytes per queued ball.
    pendingSpawns = new byte[ballsPerTurn * 3];

    // Create empty board
    board = new byte[9][9];

    for(byte col = 0; col < 9; ++col)
    {
        for(byte row = 0; row < 9; ++row)
        {
            board[col][row] = 0;
        }
    }

    // The clock counts from the moment of reset.
    secondTimer = System.currentTimeMillis();
}

/**
*
* @descr Spawns balls in random places.
*
*/
private static final void spawnNextBalls()
{
    // Balls to place
    int toPlace = ballsPerTurn;
    // Available blank cells in the board
    int free = 81 - filledCount;

    // Enough free space?
    if(free < ballsPerTurn)
    {
        // Free cells are 81 minus filledCount; with 79 filled and 4 per turn only 2 balls are
        // queued, and at 81 none.
        toPlace = free;
    }

    // The old queue is dropped before refilling, so any previous queue must already have been
    // placed.
    pendingSpawnCount = 0;

    // Place currently picked balls
    while(isBoardFull() == false && toPlace > 0)
    {
        // Each placement needs a cell that is empty and not queued; limiting the count to the free
        // cells keeps one available for every call.
        placeRandomBall();
        --toPlace;
    }

    // Reset size
    spawnSize = 4;

    // Pick colors of the next balls
    rollNextColors();
}

/**
*
* @descr Queues the next ball at a random free position.
*
*/
private static final void placeRandomBall()
{
    // Random row to spawn
    int row = DrawUtil.randomInt(0, 8);

    // Find next row with a free cell
    while(isRowFull(row))
    {
        // Rows are scanned forward from the random start with wrap-around until one still has a
        // cell that is empty and not queued; this never ends if none exists.
        ++row;

        if(row >= 9)
        {
            row = 0;
        }
    }

    // The column search starts at a random column of that row.
    int col = DrawUtil.randomInt(0, 8);

    boolean placed = false;

    // Find next free cell in the row
    while(placed == false)
    {
        // Cell free?
        if(board[col][row] == 0)
        {
            // An empty cell already in the queue is skipped, so no two queued balls share a cell.
            boolean occupied = false;

            // Check spawn queue
            if(pendingSpawnCount > 0)
            {
                // The queue is searched linearly, three bytes per entry.
                for(byte idx = 0; idx < pendingSpawnCount; idx += 3)
                {
                    // Will spawn soon?
                    if(pendingSpawns[idx] == col && pendingSpawns[idx + 1] == row)
                    {
                        // Do not spawn here
                        occupied = true;                                
                    }
                }
            }

            // If not occupied
            if(occupied == false)
            {
                // Leaving through continue ends the loop with col still pointing at the chosen
                // cell.
                placed = true;
                continue;
            }
        }

        // Free position not found
        ++col;

        // Reached the edge
        if(col >= 9)
        {
            // The column wraps, and because isRowFull found a usable cell in this row the scan
            // always stops.
            col = 0;
        }
    }

    // Pick a color from the next colors
    final byte color = nextColors[pendingSpawnCount / 3];

    // The color comes from nextColors[pendingSpawnCount / 3], the number of balls already queued,
    // so the third queued ball takes nextColors[2].
    pendingSpawns[pendingSpawnCount++] = (byte)col;
    pendingSpawns[pendingSpawnCount++] = (byte)row;
    pendingSpawns[pendingSpawnCount++] = color;
}

/**
 * A row is full when each cell holds a ball or is already queued; placeRandomBall uses this to
 * skip rows.
 */
private static final boolean isRowFull(final int row)
{
    // Same queue test as placeRandomBall, applied to every cell of the row.
    for(byte col = 0; col < 9; ++col)
    {
        // Is cell free?
        if(board[col][row] == 0)
        {
            boolean occupied = false;

            // Check spawn queue
            if(pendingSpawnCount > 0)
            {
                for(byte idx = 0; idx < pendingSpawnCount; idx += 3)
                {
                    // Will spawn soon?
                    if(pendingSpawns[idx] == col && pendingSpawns[idx + 1] == row)
                    {
                        // Do not spawn here
                        occupied = true;                                
                    }
                }
            }

            // If not occupied
            if(occupied == false)
            {
                // Have a free cell
                return false;
            }
        }
    }

    return true; 
}

/**
 * Runs when screenState 3 is set: discards any save, clears the board and puts the first balls
 * down at once.
 */
private static final void startGame()
{
    // Discard any saved game
    deleteSavedGame();

    // Reset game related data
    resetGame();

    // Colors are rolled first because spawnNextBalls copies them into the queue and then rolls the
    // next set.
    rollNextColors();

    // Add some balls
    spawnNextBalls();

    // The first queue goes straight onto the board without animation; resetGame set needsRecalc,
    // so the first advanceTurn checks for shapes and builds the queue for the player's first turn.
    for(byte idx = 0; idx < pendingSpawnCount; idx += 3)
    {
        // Position available?
        if(board[pendingSpawns[idx]][pendingSpawns[idx + 1]] == 0)
        {
            board[pendingSpawns[idx]][pendingSpawns[idx + 1]] = pendingSpawns[idx + 2];
            ++filledCount;
        }
    }

    // Game view mode.
    if(viewMode != 3)
    {
        viewMode = 3;
    }

    // Play select sound
    GameData.selectSound.play();
}

/**
 * Full means filledCount has reached 81; queued balls are not counted.
 */
private static final boolean isBoardFull()
{
    if(filledCount < 81)
    {
        return false;
    }

    return true;
}

/**
*
* @descr Removes all shapes of one color required by the current game mode.
* @return true if some balls were removed.
*
*/
private static final boolean removeMatches()
{
    // Useful to signal when some balls will disappear
    removedCount = 0;

    // Mode 1: squares of 2x2 balls
    if(gameMode == 1)
    {
        // Mode 1 checks the top-left corner of every 2 by 2 block, columns and rows 0 to 7, so c +
        // 1 and r + 1 stay on the board.
        for(byte c = 0; c < 8; ++c)
        {
            for(byte r = 0; r < 8; ++r)
            {
                // Empty cells are skipped by the color > 0 test.
                final byte color = board[c][r];

                // A matching square is cleared at once, so a square found later in the scan cannot
                // reuse those balls.
                if(color > 0 && board[c + 1][r] == color &&
                   board[c][r + 1] == color && board[c + 1][r + 1] == color)
                {
                    // Remember the removed balls and clear their cells
                    removedCells[removedCount++] = c;
                    // removedCells holds 60 bytes, room for 20 removed balls or 5 squares in one
                    // call.
                    removedCells[removedCount++] = r;
                    removedCells[removedCount++] = board[c][r];
                    board[c][r] = 0;

                    removedCells[removedCount++] = (byte)(c + 1);
                    removedCells[removedCount++] = r;
                    removedCells[removedCount++] = board[c + 1][r];
                    board[c + 1][r] = 0;

                    removedCells[removedCount++] = c;
                    removedCells[removedCount++] = (byte)(r + 1);
                    removedCells[removedCount++] = board[c][r + 1];
                    board[c][r + 1] = 0;

                    removedCells[removedCount++] = (byte)(c + 1);
                    removedCells[removedCount++] = (byte)(r + 1);
                    removedCells[removedCount++] = board[c + 1][r + 1];
                    board[c + 1][r + 1] = 0;

                    // Four balls leave the board per square.
                    filledCount -= 4;

                    // Recompute the score
                    score += 4 * 2 * (difficulty + 1);

                    // Each square scores 8 * (difficulty + 1), 24 at difficulty 2.
                    onMatch(11);
                }
            }
        }
    }

    // Mode 2: diamonds of four balls
    if(gameMode == 2)
    {
        // Mode 2 takes (c, r) as the top of a diamond whose sides are at (c - 1, r + 1) and (c +
        // 1, r + 1) and whose bottom is (c, r + 2); columns 1 to 7 and rows 0 to 6 keep it on the
        // board.
        for(byte c = 1; c < 8; ++c)
        {
            for(byte r = 0; r < 7; ++r)
            {
                // Top cell color; the other three must equal it and be nonzero.
                final byte color = board[c][r];

                // Each diamond is cleared as soon as it is found.
                if(color > 0 && board[c - 1][r + 1] == color &&
                   board[c + 1][r + 1] == color && board[c][r + 2] == color)
                {
                    // Remember the removed balls and clear their cells
                    removedCells[removedCount++] = c;
                    removedCells[removedCount++] = r;
                    removedCells[removedCount++] = board[c][r];
                    board[c][r] = 0;

                    removedCells[removedCount++] = (byte)(c - 1);
                    removedCells[removedCount++] = (byte)(r + 1);
                    removedCells[removedCount++] = board[c - 1][r + 1];
                    board[c - 1][r + 1] = 0;

                    removedCells[removedCount++] = c;
                    removedCells[removedCount++] = (byte)(r + 2);
                    removedCells[removedCount++] = board[c][r + 2];
                    board[c][r + 2] = 0;

                    removedCells[removedCount++] = (byte)(c + 1);
                    removedCells[removedCount++] = (byte)(r + 1);
                    removedCells[removedCount++] = board[c + 1][r + 1];
                    board[c + 1][r + 1] = 0;

                    // A diamond scores like a square, 8 * (difficulty + 1).
                    filledCount -= 4;

                    // Recompute the score
                    score += 4 * 2 * (difficulty + 1);

                    onMatch(21);
                }
            }
        }
    }

    // Mode 3: lines of 5 balls and more
    if(gameMode == 3)
    {
        // Check horizontal
        for(byte line = 0; line < 5; ++line)
        {
            // Horizontal runs: line is the starting column 0 to 4 and pos the row, so a run of 5
            // or more starting at line fits within column 8.
            for(byte pos = 0; pos < 9; ++pos)
            {
                // cur walks right while the next cell has the same color, and len counts the run
                // including the start.
                int cur = line;
                int len = 1;

                // An empty start cell stops the walk at length 1.
                while(board[cur][pos] > 0 &&
                      cur < 8 && board[cur][pos] == board[cur + 1][pos])
                {
                    ++cur;
                    ++len;
                }

                // Five or more equal balls form a line; a run of 7 from column 0 is removed whole,
                // and later starts in that row then find empty cells.
                if(len >= 5)
                {
                    // Every cell of the run from line to line + len - 1 is recorded and cleared.
                    for(int j = line; j < line + len; ++j)
                    {
                        removedCells[removedCount++] = (byte)j;
                        removedCells[removedCount++] = pos;
                        removedCells[removedCount++] = board[j][pos];
                        board[j][pos] = 0;
                    }

                    // A line scores 3 * len * (difficulty + 1), so 5 balls at difficulty 2 give
                    // 45.
                    filledCount -= len;

                    // Recompute the score
                    score += 3 * len * (difficulty + 1);

                    onMatch(31);
                    // The break leaves the row loop, so each starting column removes at most one
                    // horizontal line per call.
                    break;
                }
            }
        }

        // Check vertical
        for(byte pos = 0; pos < 9; ++pos)
        {
            // Vertical runs: pos is the column, line the starting row 0 to 4.
            for(byte line = 0; line < 5; ++line)
            {
                int cur = line;
                int len = 1;

                // Same walk as the horizontal case, downwards.
                while(board[pos][cur] > 0 &&
                      cur < 8 && board[pos][cur] == board[pos][cur + 1])
                {
                    ++cur;
                    ++len;
                }

                if(len >= 5)
                {
                    for(int j = line; j < line + len; ++j)
                    {
                        removedCells[removedCount++] = pos;
                        removedCells[removedCount++] = (byte)j;
                        removedCells[removedCount++] = board[pos][j];
                        board[pos][j] = 0;
                    }

                    filledCount -= len;

                    // Recompute the score
                    score += 3 * len * (difficulty + 1);

                    onMatch(32);
                    // At most one vertical line per column per call.
                    break;
                }
            }
        }

        // Diagonal, both indices growing
        for(byte line = 0; line < 5; ++line)
        {
            // Diagonals where column and row both grow, starting from columns and rows 0 to 4.
            for(byte pos = 0; pos < 5; ++pos)
            {
                // curCol and curRow advance together while the next diagonal cell matches.
                int curCol = line;
                int curRow = pos;
                int len = 1;

                // Both bounds are checked before reading the next diagonal cell.
                while(board[curCol][curRow] > 0 &&
                      curCol < 8 &&
                      curRow < 8 &&
                      board[curCol][curRow] == board[curCol + 1][curRow + 1])
                {
                    ++curCol;
                    ++curRow;
                    ++len;
                }

                // Cells line + j, pos + j for j from 0 to len - 1 are cleared.
                if(len >= 5)
                {
                    for(int j = 0; j < len; ++j)
                    {
                        removedCells[removedCount++] = (byte)(line + j);
                        removedCells[removedCount++] = (byte)(pos + j);
                        removedCells[removedCount++] = board[line + j][pos + j];
                        board[line + j][pos + j] = 0;
                    }

                    filledCount -= len;

                    // Recompute the score
                    score += 3 * len * (difficulty + 1);

                    onMatch(33);
                    // At most one such diagonal per starting column per call.
                    break;
                }
            }
        }

        // Diagonal, first index falling
        for(byte line = 8; line >= 4; --line)
        {
            // Diagonals where the column falls from 8 down to 4 while the row grows from 0 to 4.
            for(byte pos = 0; pos < 5; ++pos)
            {
                int curCol = line;
                int curRow = pos;
                int len = 1;

                // curCol > 0 keeps curCol - 1 on the board.
                while(board[curCol][curRow] > 0 &&
                      curCol > 0 &&
                      curRow < 8 &&
                      board[curCol][curRow] == board[curCol - 1][curRow + 1])
                {
                    --curCol;
                    ++curRow;
                    ++len;
                }

                if(len >= 5)
                {
                    for(int j = 0; j < len; ++j)
                    {
                        removedCells[removedCount++] = (byte)(line - j);
                        removedCells[removedCount++] = (byte)(pos + j);
                        removedCells[removedCount++] = board[line - j][pos + j];
                        board[line - j][pos + j] = 0;
                    }

                    filledCount -= len;

                    // Recompute the score
                    score += 3 * len * (difficulty + 1);

                    onMatch(34);
                    // At most one such diagonal per starting column per call.
                    break;
                }
            }
        }
    }

    // Mode 4: corners with two equal arms
    if(gameMode == 4)
    {
        // Mode 4 corners with arms going right and down: each arm needs at least 2 balls past the
        // corner, so corners lie in columns and rows 0 to 6.
        for(byte col = 0; col < 7; ++col)
        {
            // cells counts corner plus both arms and len is arm length plus one, so arms of 2 give
            // len 3 and cells 5.
            for(byte row = 0; row < 7; ++row)
            {
                // Both counters start at the corner alone.
                int cells = 1;
                int len = 1;
                final byte color = board[col][row];

                if(color > 0)
                {
                    // The arms grow together while both next cells match, so the shorter arm
                    // limits the corner.
                    while(col + len < 9 && row + len < 9 &&
                          board[col + len][row] == color && board[col][row + len] == color)
                    {
                        ++len;
                        cells += 2;
                    }
                }

                // At least 5 cells, arms of 2 or more; a corner with arms of 3 is 7 cells and
                // scores 3 * 7 * (difficulty + 1).
                if(cells >= 5)
                {
                    // Remember the corner
                    removedCells[removedCount++] = col;
                    removedCells[removedCount++] = row;
                    removedCells[removedCount++] = board[col][row];
                    board[col][row] = 0;

                    // Arm cells 1 to len - 1 on each side are recorded and cleared.
                    for(byte j = 1; j <= len - 1; ++j)
                    {
                        removedCells[removedCount++] = (byte)(col + j);
                        removedCells[removedCount++] = row;
                        removedCells[removedCount++] = board[col + j][row];
                        board[col + j][row] = 0;

                        removedCells[removedCount++] = col;
                        removedCells[removedCount++] = (byte)(row + j);
                        removedCells[removedCount++] = board[col][row + j];
                        board[col][row + j] = 0;
                    }

                    // filledCount drops by the cells of the corner.
                    filledCount -= cells;

                    // Recompute the score
                    score += 3 * cells * (difficulty + 1);

                    onMatch(41);
                }
            }
        }

        // Corners with arms going right and up, so rows start at 2.
        for(byte col = 0; col < 7; ++col)
        {
            // Rows 2 to 8 leave room for an upward arm of 2.
            for(byte row = 2; row < 9; ++row)
            {
                int cells = 1;
                int len = 1;
                final byte color = board[col][row];

                if(color > 0)
                {
                    // row - len >= 0 keeps the upward arm on the board.
                    while(col + len < 9 && row - len >= 0 &&
                          board[col + len][row] == color && board[col][row - len] == color)
                    {
                        ++len;
                        cells += 2;
                    }
                }

                if(cells >= 5)
                {
                    // Remember the corner
                    removedCells[removedCount++] = col;
                    removedCells[removedCount++] = row;
                    removedCells[removedCount++] = board[col][row];
                    board[col][row] = 0;

                    for(byte j = 1; j <= len - 1; ++j)
                    {
                        removedCells[removedCount++] = (byte)(col + j);
                        removedCells[removedCount++] = row;
                        removedCells[removedCount++] = board[col + j][row];
                        board[col + j][row] = 0;

                        removedCells[removedCount++] = col;
                        removedCells[removedCount++] = (byte)(row - j);
                        removedCells[removedCount++] = board[col][row - j];
                        board[col][row - j] = 0;
                    }

                    filledCount -= cells;

                    // Recompute the score
                    score += 3 * cells * (difficulty + 1);

                    onMatch(42);
                }
            }
        }

        // Corners with arms going left and down, so columns start at 2.
        for(byte col = 2; col < 9; ++col)
        {
            for(byte row = 0; row < 7; ++row)
            {
                int cells = 1;
                int len = 1;
                final byte color = board[col][row];

                if(color > 0)
                {
                    // col - len >= 0 keeps the left arm on the board.
                    while(col - len >= 0 && row + len < 9 &&
                          board[col - len][row] == color && board[col][row + len] == color)
                    {
                        ++len;
                        cells += 2;
                    }
                }

                if(cells >= 5)
                {
                    // Remember the corner
                    removedCells[removedCount++] = col;
                    removedCells[removedCount++] = row;
                    removedCells[removedCount++] = board[col][row];
                    board[col][row] = 0;

                    for(byte j = 1; j <= len - 1; ++j)
                    {
                        removedCells[removedCount++] = (byte)(col - j);
                        removedCells[removedCount++] = row;
                        removedCells[removedCount++] = board[col - j][row];
                        board[col - j][row] = 0;

                        removedCells[removedCount++] = col;
                        removedCells[removedCount++] = (byte)(row + j);
                        removedCells[removedCount++] = board[col][row + j];
                        board[col][row + j] = 0;
                    }

                    filledCount -= cells;

                    // Recompute the score
                    score += 3 * cells * (difficulty + 1);

                    onMatch(43);
                }
            }
        }

        // Corners with arms going left and up.
        for(byte col = 2; col < 9; ++col)
        {
            for(byte row = 2; row < 9; ++row)
            {
                int cells = 1;
                int len = 1;
                final byte color = board[col][row];

                if(color > 0)
                {
                    // Both arms shrink the indexes, so both lower bounds are checked.
                    while(col - len >= 0 && row - len >= 0 &&
                          board[col - len][row] == color && board[col][row - len] == color)
                    {
                        ++len;
                        cells += 2;
                    }
                }

                if(cells >= 5)
                {
                    // Remember the corner
                    removedCells[removedCount++] = col;
                    removedCells[removedCount++] = row;
                    removedCells[removedCount++] = board[col][row];
                    board[col][row] = 0;

                    for(byte j = 1; j <= len - 1; ++j)
                    {
                        removedCells[removedCount++] = (byte)(col - j);
                        removedCells[removedCount++] = row;
                        removedCells[removedCount++] = board[col - j][row];
                        board[col - j][row] = 0;

                        removedCells[removedCount++] = col;
                        removedCells[removedCount++] = (byte)(row - j);
                        removedCells[removedCount++] = board[col][row - j];
                        board[col][row - j] = 0;
                    }

                    filledCount -= cells;

                    // Recompute the score
                    score += 3 * cells * (difficulty + 1);

                    onMatch(44);
                }
            }
        }
    }

    // removedCount was cleared at the start, so any nonzero value means this call removed balls.
    if(removedCount > 0)
    {
        // Set the flag to repaint the score
        scoreDirty = true;

        // Play select sound
        GameData.selectSound.play();

        // true tells callers to start the removal animation at size 9.
        return true;
    }

    // No matches
    return false;
}

/**
*
* @descr Called for each removed shape; does nothing.
* @param matchKind Kind of the removed shape.
*
*/
private static final void onMatch(final int matchKind)
{
}

/**
*
* @descr Changes current screen.
* @param screen number of the screen to set as current.
*
*/
private static final void setScreen(int screen)
{
    // Garbage is collected on every screen change.
    System.gc();

    // Leaving the settings screen through setScreen always stores them.
    switch(screenState)
    {
    // Settings are written when screen 4 is left through setScreen.
    case 4:
    {
        // Store changed settings
        saveSettings();

        break;
    }
    }

    switch(screen)
    {
    // The logo is drawn on the first frame of screen 0.
    case 0:
    {
        showLogo = true;

        break;
    }
    // When openStore finds the saved-game store, index 0 can be chosen; otherwise menuMin is 1 so
    // continue is unreachable, and a fresh menuIndex defaults to the first usable item. A set
    // menuIndex is kept.
    case 2:
    {
        // Set proper value for first-visible item
        if(DrawUtil.openStore("LINESRS"))
        {
            if(menuIndex < 0)
            {
                menuIndex = 0;
            }

            menuMin = 0;
        }
        else
        {
            if(menuIndex < 0)
            {
                menuIndex = 1;
            }

            menuMin = 1;
        }

        // Returning to the menu clears any game pause.
        paused = false;

        break;
    }
    // Screen 3 through setScreen always starts a new game; a saved game resumes through 8, and
    // settings opened from pause return by setting screenState directly.
    case 3:
    {
        startGame();

        break;
    }
    case 5:
    {   
        // Mode screen.
        if(viewMode != 1)
        {
            viewMode = 1;
        }

        break;
    }
    // Palette screen.
    case 7:
    {
        if(viewMode != 2)
        {
            viewMode = 2;
        }

        break;
    }
    // Screen 8 loads the saved game and then becomes the game screen without startGame clearing
    // it.
    case 8:
    {
        continueGame();

        // Continue game
        screen = 3;

        break;
    }
    case 9:
    {
        loadHighScores();

        break;
    }
    // Name entry reuses pathStep as the slot the score earns: the first entry it beats, so with
    // 50, 30, 10 a score of 40 takes slot 1; a zero score or one that beats none leaves -1.
    case 10:
    {
        // The main menu will pick a fresh default item afterwards.
        menuIndex = -1;

        pathStep = -1;

        if(score > 0)
        {
            // The table is reloaded so the comparison uses the stored scores.
            loadHighScores();

            for(int i = 0; i < 3; ++i)
            {
                // We have a new high-score
                if(score > highScores[i])
                {
                    pathStep = (byte)i;
                    break;
                }
            }
        }

        break;
    }
    // Help text starts at the top.
    case 12:
    {
        helpScroll = 0;

        break;
    }
    }

    // Request full repaint of the new screen
    fullRepaint = true;
    // Both redraw flags are set so every screen draws fully on its first frame.
    redrawHud = true;

    // Restamped for the logo delay.
    animTime = System.currentTimeMillis();

    // Set the screen of the game
    screenState = screen;
}

/**
 * Deleting the saved-game store is what takes continue out of the main menu.
 */
private static final void deleteSavedGame()
{
    DrawUtil.deleteStore("LINESRS");
}

/**
 * Static help page: six centred lines at y 15, 30, 42, 59, 74 and 87.
 */
private static final void drawHelp(final Graphics g)
{
    DrawUtil.resetClip(g);

    // Background
    g.setColor(0x636CE3);
    g.fillRect(0, 0, 128, 116);

    // Heading
    DrawUtil.drawFramedText(g, GameData.texts[5], 64, 0, Graphics.HCENTER, clipBounds, titleFont, 0xFFFFD0, 0x000000);

    DrawUtil.drawFramedText(g, GameData.texts[11], 126, 118, Graphics.BOTTOM | Graphics.RIGHT, clipBounds, labelFont, 0xFFFFFF, 0x000000);

    // The gaps between lines are fixed by hand.
    int y = 15;

    DrawUtil.drawShadowText(GameData.texts[20], g, 64, y, Graphics.HCENTER, -1);
    y += 15;
    DrawUtil.drawShadowText(GameData.texts[21], g, 64, y, Graphics.HCENTER, -1);
    y += 12;
    DrawUtil.drawShadowText(GameData.texts[22], g, 64, y, Graphics.HCENTER, -1);
    y += 17;
    DrawUtil.drawShadowText(GameData.texts[23], g, 64, y, Graphics.HCENTER, -1);
    y += 15;
    DrawUtil.drawShadowText(GameData.texts[24], g, 64, y, Graphics.HCENTER, -1);
    y += 13;
    DrawUtil.drawShadowText(GameData.texts[25], g, 64, y, Graphics.HCENTER, -1);
}

/**
 * On the main menu, starts a slide to the previous item; on the mode screen, steps modeChoice
 * down.
 */
private static final void moveUp()
{
    switch(screenState)
    {
    case 2:
    {
        // Slides do not queue; a press during a running slide is ignored.
        if(scrollStep == 0)
        {
            ++scrollStep;
            scrollDir = 1;

            prevIndex = menuIndex;

            // scrollDir 1 makes the old item slide right and the new one come in from the left.
            if(menuIndex > menuMin)
            {
                --menuIndex;
            }
            else
            {
                // From menuMin the selection wraps to the last item, 6.
                menuIndex = menuItems.length - 1;
            }

            // Play select sound
            GameData.selectSound.play();
        }

        break;
    }
    // Mode choice wraps from 1 to 4.
    case 5:
    {
        --modeChoice;

        if(modeChoice < 1)
        {
            modeChoice = 4;
        }

        break;
    }
    }
}

/**
 * Mirror of moveUp: next item, slide to the left, and wrap back to menuMin after item 6.
 */
private static final void moveDown()
{
    switch(screenState)
    {
    case 2:
    {
        if(scrollStep == 0)
        {
            ++scrollStep;
            scrollDir = -1;

            prevIndex = menuIndex;

            // Steps forward until the last item.
            if(menuIndex < menuItems.length - 1)
            {
                ++menuIndex;
            }
            else
            {
                // Wraps to the first usable item, so a missing save keeps continue out of reach.
                menuIndex = menuMin;
            }

            // Play select sound
            GameData.selectSound.play();
        }

        break;
    }
    case 5:
    {
        ++modeChoice;

        if(modeChoice > 4)
        {
            modeChoice = 1;
        }

        break;
    }
    }
}

/**
 * With the pause menu open, runs the highlighted item; otherwise selects a ball or tries to move
 * the selected ball to the empty cell under the cursor.
 */
private static final void confirmSelection()
{
    // Pause menu item chosen
    if(paused)
    {
        GameData.selectSound.play();

        // Items follow pauseItems order.
        switch(pauseIndex)
        {
        case 0: // CONTINUE
        {
            paused = false;
            // Repaint the whole board
            fullRepaint = true;

            // A pause caused by hiding the canvas takes one second off the clock on resume.
            if(wasHidden)
            {
                wasHidden = false;

                // Can go below zero if the pause came before the first second.
                --playSeconds;
            }

            // Reset the clock
            secondTimer = System.currentTimeMillis() - 700;
            break;
        }
        case 1: // SAVE GAME
        {
            // The save is deferred: renderFrame raises pauseTick each paused frame and paint saves
            // once it reaches 2.
            pauseTick = 1;
            break;
        }
        case 2: // SETTINGS
        {
            // Settings open with paused still true, which goBack uses to return to this game.
            setScreen(4);
            break;
        }
        case 3: // QUIT GAME
        {
            // Unpause the game
            paused = false;

            // Keep the saved game if there is one
            if(gameOver == false && DrawUtil.openStore("LINESRS"))
            {
                // A running game with a saved store returns to the menu with continue selected.
                menuIndex = 0;
            }
            else
            {
                // Remove any if game already over
                deleteSavedGame();
                // After game over, or with no save, the store is removed and New Game is selected.
                menuIndex = 1;
            }

            // setScreen(2) recomputes menuMin from the store.
            setScreen(2);

            break;
        }
        }
    }
    else
    if(selCol >= 0 && (ballSelected == false || board[cursorCol][cursorRow] == 0))
    {
        // Move the selected ball to the free cell under the cursor
        if(ballSelected && findMovePath())
        {
            // A found path starts the walk; without a path nothing changes and the ball stays
            // selected.
            ballMoving = true;
            ballSelected = false;
        }
    }
    // Select the ball under the cursor
    else
    {
        // Clicking a ball selects it, replacing any earlier selection; clicking an empty cell with
        // nothing selected does nothing.
        if(board[cursorCol][cursorRow] > 0)
        {
            selCol = cursorCol;
            selRow = cursorRow;

            // Ball selected, no target yet
            ballSelected = true;

            // Full board repaint needed
            fullRepaint = true;
        }
    }
}

/**
 * Recounts balls on the board and compares with filledCount.
 */
private static final void checkBoardSum()
{
    int count = 0;

    for(int row = 0; row < 9; ++row)
    {
        for(int col = 0; col < 9; ++col)
        {
            if(board[col][row] > 0)
            {
                ++count;
            }
        }
    }

    // On a mismatch a message is printed and the calling thread sleeps for one second.
    if(filledCount != count)
    {
        try
        {
            System.out.println("CHECK SUM FAILED");

            Thread.sleep(1000);
        }
        catch(final InterruptedException ex)
        {
            ex.printStackTrace();
        }
    }
}

/**
 * Flood-fills distances from the selected ball to the cursor cell and returns the distance value
 * of the cell next to the target, or 0 when the target cannot be reached.
 */
private static final byte computeDistances()
{
    // Create data for distances
    pathGrid = new byte[9][9];

    // Distances start at 3 so they never equal 0 for balls and stay below the marks 99 and 100, at
    // most 3 + 81.
    byte dist = 3;

    // Build distances map according to board values
    for(byte col = 0; col < 9; ++col)
    {
        // Every cell is reset, so no value from an earlier flood survives.
        for(byte row = 0; row < 9; ++row)
        {
            // Free cell
            pathGrid[col][row] = board[col][row] == 0 ? (byte)100 : (byte)0;
        }
    }

    // Start from chosen ball ...
    pathGrid[selCol][selRow] = 3;

    // To reached free position
    pathGrid[cursorCol][cursorRow] = 99;

    // Each pass spreads from all cells holding dist to neighbours with larger values, free cells
    // or the target; a path crosses at most 81 cells, which bounds the passes.
    for(byte iter = 0; iter < 81; ++iter)
    {
        // Tracks whether this pass reached any new cell.
        int changed = 0;

        for(byte col = 0; col < 9; ++col)
        {
            for(byte row = 0; row < 9; ++row)
            {
                // Only the current frontier spreads, so each cell gets the lowest distance on the
                // first pass that reaches it.
                if(pathGrid[col][row] == dist)
                {
                    // Neighbours are tried right, left, down, up; reaching 99 returns at once.
                    if(col < 8 && pathGrid[col + 1][row] > dist)
                    {
                        if(pathGrid[col + 1][row] == 99)
                        {
                            // Returning dist names the frontier value next to the target; with the
                            // ball at 0,0, a free 1,0 and target 2,0, pass 3 marks 1,0 as 4 and
                            // pass 4 returns 4.
                            return dist;
                        }

                        // Cells take dist + 1, one step further from the start.
                        pathGrid[col + 1][row] = (byte)(dist + 1);

                        changed = 1;
                    }

                    if(col > 0 && pathGrid[col - 1][row] > dist)
                    {
                        if(pathGrid[col - 1][row] == 99)
                        {
                            return dist;
                        }

                        pathGrid[col - 1][row] = (byte)(dist + 1);

                        changed = 1;
                    }

                    if(row < 8 && pathGrid[col][row + 1] > dist)
                    {
                        if(pathGrid[col][row + 1] == 99)
                        {
                            return dist;
                        }

                        pathGrid[col][row + 1] = (byte)(dist + 1);

                        changed = 1;
                    }

                    if(row > 0 && pathGrid[col][row - 1] > dist)
                    {
                        if(pathGrid[col][row - 1] == 99)
                        {
                            return dist;
                        }

                        pathGrid[col][row - 1] = (byte)(dist + 1);

                        changed = 1;
                    }
                }
            }
        }

        // No changes
        if(changed == 0)
        {
            // A pass that reaches nothing new means the target is walled off.
            return 0;
        }

        // Increment distance
        ++dist;
    }

    // Reached only if 81 passes all spread without touching the target.
    return (byte)(dist - 1);
}

/**
 * Turns the distance grid into pathCells and pathStep; returns false when the target is
 * unreachable or the trace cannot continue.
 */
private static final boolean findMovePath()
{
    // Find path for currently selected ball
    pathLength = 0;

    // dist is the value of a cell next to the target.
    final byte dist = computeDistances();

    // 0 from computeDistances means no route.
    if(dist == 0)
    {
        // Cannot get to target
        return false;
    }

    // dist 3 means the target touches the start, so no pathCells are built and pathStep 2 makes
    // the first stepMove land the ball.
    if(dist == 3)
    {
        // 2 minus the 2 subtracted in stepMove reaches 0.
        pathStep = (byte)(dist - 1);
        return true;
    }

    // Trace position, starting at a neighbour of the target.
    short col, row;

    // Find path using distances
    if(cursorCol < 8 && pathGrid[cursorCol + 1][cursorRow] == dist)
    {
        // Neighbours of the target are tried right, left, down, up, the same order as the flood.
        col = (short)(cursorCol + 1);
        row = cursorRow;
    }
    else
    if(cursorCol > 0 && pathGrid[cursorCol - 1][cursorRow] == dist)
    {
        col = (short)(cursorCol - 1);
        row = cursorRow;
    }
    else
    if(cursorRow < 8 && pathGrid[cursorCol][cursorRow + 1] == dist)
    {
        col = cursorCol;
        row = (short)(cursorRow + 1);
    }
    else
    if(cursorRow > 0 && pathGrid[cursorCol][cursorRow - 1] == dist)
    {
        col = cursorCol;
        row = (short)(cursorRow - 1);
    }
    else
    {
        // No neighbour holds dist, so the trace cannot start.
        return false;
    }

    // The path has dist - 2 cells, the target plus cells valued dist down to 4; dist 5 gives 3
    // cells, 6 bytes.
    pathCells = new byte[(dist - 2) * 2];

    // Path starts at the target
    pathCells[pathLength++] = cursorCol;
    pathCells[pathLength++] = cursorRow;

    // Add entry to path, it leads directly to target
    pathCells[pathLength++] = (byte)col;
    pathCells[pathLength++] = (byte)row;

    // Each step moves to a neighbour holding the next lower value until 4, the cell next to the
    // start; the start cell at 3 is not stored.
    for(byte step = (byte)(dist - 1); step > 3; --step)
    {
        // Neighbour order is right, left, down, up again.
        if(col < 8 && pathGrid[col + 1][row] == step)
        {
            ++col;
        }
        else
        if(col > 0 && pathGrid[col - 1][row] == step)
        {
            --col;
        }
        else
        if(row < 8 && pathGrid[col][row + 1] == step)
        {
            ++row;
        }
        else
        if(row > 0 && pathGrid[col][row - 1] == step)
        {
            --row;
        }
        else
        {
            // No neighbour has the expected value, so the trace stops.
            return false;
        }

        pathCells[pathLength++] = (byte)col;
        pathCells[pathLength++] = (byte)row;
    }

    // Set path step accordingly
    pathStep = (byte)(pathLength - 1 + 2);

    // With dist 5 the path holds 6 bytes and pathStep is set to 7, so stepMove brings it to 5, 3
    // and 1 before landing.
    return true;
}

/**
 * Advances the moving ball by one path cell, and on the last step puts it on the board and starts
 * removal or spawning.
 */
private static final void stepMove()
{
    // Two bytes per cell: moving back one pair walks from the cell next to the start toward the
    // target.
    pathStep -= 2;

    // At 0 or below the ball has passed the target entry at index 0 and 1.
    if(pathStep <= 0)
    {
        // Move the ball to the target
        board[cursorCol][cursorRow] = board[selCol][selRow];
        // The ball moves on the board only here, at the end of the walk.
        board[selCol][selRow] = 0;

        // Remember where the ball came from
        movedFromCol = selCol;
        // movedFromCol and movedFromRow receive the cell just emptied, for queued balls whose cell
        // was taken.
        movedFromRow = selRow;

        // No ball is selected after a move.
        selCol = -1;
        selRow = -1;

        // Disable moving flag
        ballMoving = false;

        // Has a match, in that case defer spawning
        if(removeMatches())
        {
            // A shape made by the move starts the removal animation and skips this turn's new
            // balls.
            removeAnimSize = 9;
            needSpawn = false;
        }   
        else
        {
            // No shape means the queued balls spawn this turn.
            needSpawn = true;
        }

        // The move keeps the count, so this check finds the same total.
        checkBoardSum();

        // Growth starts only when nothing was removed; after a removal no balls are added.
        if(removedCount == 0)
        {
            // Start spawn animation
            spawnPhase = -2;
        }
    }
}

/**
 * Places grown queued balls, removes shapes they form, ends the game when the board is full and
 * queues the next balls; it runs once per needsRecalc.
 */
public static final void advanceTurn()
{
    // Nothing happens while a removal animates or before a change requests it.
    if(needsRecalc && removedCount == 0 && spawnPhase <= 0)
    {
        // Next color balls are spawning
        if(spawnPhase == -1)
        {
            // Phase -1 means growth has finished and the queue can go onto the board.
            for(byte idx = 0; idx < pendingSpawnCount; idx += 3)
            {
                // Balls can be spawned without conflict?
                if(board[pendingSpawns[idx]][pendingSpawns[idx + 1]] == 0)
                {
                    // Place the spawned ball
                    board[pendingSpawns[idx]][pendingSpawns[idx + 1]] = pendingSpawns[idx + 2];
                    // Each placed ball adds to filledCount.
                    ++filledCount;
                }
                else
                {
                    // Cell taken by the moved ball: spawn in the cell it left
                    board[movedFromCol][movedFromRow] = pendingSpawns[idx + 2];
                    // A queued cell now holding the moved ball sends its ball to the cell the
                    // moved ball left.
                    ++filledCount;
                }
            }

            // Nullify spawning
            pendingSpawnCount = 0;

            // The queue is emptied and the spawn state returns to idle.
            spawnPhase = 0;
        }

        if(removeMatches())
        {
            // Prepare animation
            removeAnimSize = 9;

            // Reset before creating more
            pendingSpawnCount = 0;
        }

        // Now board is full
        if(filledCount == 81)
        {
            // Remember the time
            secondTimer = System.currentTimeMillis();

            // Mark as game-over to differentiate in screen
            gameOver = true;

            // Game over is decided only after spawns are placed and their shapes removed, at
            // exactly 81 balls. secondTimer then marks the start of the 3-second game-over frame
            // in renderFrame.
            GameData.selectSound.play();
        }

        // Recount after placement and removal.
        checkBoardSum();

        // Add some balls after matches are removed
        if(removedCount == 0 && spawnPhase == 0)
        {
            // Add some balls
            spawnNextBalls();
        }

        // Cleared last, so the next call needs a fresh request.
        needsRecalc = false;
    }
}

/**
 * Runs the confirm action of menu-like screens: main menu item, settings change, mode choice,
 * palette choice.
 */
private static final void activateMenuItem()
{
    switch(screenState)
    {
    case 2:
    {
        // Item numbers match menuItems order; index 0 can only be reached when menuMin is 0.
        switch(menuIndex)
        {
        case 0: // CONTINUE
        {
            // Load saved game
            setScreen(8);

            break;
        }
        case 1: // NEW GAME
        {
            setScreen(5);
            break;
        }
        case 2: // HIGH SCORES
        {
            setScreen(9);
            break;
        }
        case 3: // SETTINGS
        {
            setScreen(4);
            break;
        }
        case 4: // HELP
        {
            setScreen(12);
            break;
        }
        // Item 5 opens screen 11.
        case 5:
        {
            setScreen(11);
            break;
        }
        case 6: // QUIT
        {
            // The flag ends the loop in run before the application is destroyed.
            Midlet.destroyed = true;
            // Destruction goes through the application's own destroyApp.
            Midlet.instance.destroyApp(true);
            break;
        }
        }

        // Play select sound
        GameData.selectSound.play();

        break;
    }
    // Confirm changes the highlighted setting in place; setScreen saves it when the screen is
    // left.
    case 4:
    {
        switch(optionIndex)
        {
        case 0:
        {
            // Difficulty steps 0 to 4 and wraps to 0.
            ++difficulty;

            if(difficulty > 4)
            {
                difficulty = 0;
            }

            break;
        }
        case 1:
        {
            // Enable/disable sounds
            SoundPlayer.enabled = !SoundPlayer.enabled;
            break;
        }
        }

        break;
    }
    case 5:
    {
        // The chosen mode is stored before palette choice.
        gameMode = (byte)modeChoice;
        setScreen(7);
        break;
    }
    case 7:
    {
        // Choosing a palette starts the game through setScreen(3).
        paletteIndex = (byte)(paletteChoice - 1);
        setScreen(3);
        break;
    }
    }
}

/**
*
* @descr Loads and setups tile images.
*
*/
private static final void loadTiles()
{
    // Load and setup tile images
    DrawUtil.loadImage(0);
    // Images 0 to 4 load before the menu; index 1 is the menu background, 3 the mode screen and 4
    // the palette screen.
    DrawUtil.loadImage(1);
    DrawUtil.loadImage(2);
    DrawUtil.loadImage(3);
    DrawUtil.loadImage(4);
}

/**
 * Draws the menu background and the selected item label, sliding between items while scrollStep
 * runs.
 */
private static final void drawMenuList(final Graphics g)
{
    DrawUtil.setClipRect(g, DrawUtil.defaultClip);

    g.setFont(smallBoldFont);

    // Draw main menu background
    DrawUtil.drawImage(g, 1, 0, 0, 0, DrawUtil.defaultClip);

    // Set the clip for the item box
    g.setClip(17, 99, 94, 19);
    // The clip limits the label to the item box, 17 to 111 wide, so sliding text is cut at its
    // edges.
    g.setColor(0xF0F0F0);

    // Scroll the old item out and the new one in
    if(scrollStep > 0)
    {
        // Old item x is 64 + scrollDir * scrollStep * 7; moving up, step 1 puts it at 71 and step
        // 10 at 134.
        g.drawString(menuItems[prevIndex], 64 + ((scrollDir * scrollStep * 70) / 10),
                     99, Graphics.TOP | Graphics.HCENTER);

        // The new item trails 70 pixels behind, so at step 10 it reaches the centre at 64.
        g.drawString(menuItems[menuIndex],
                     64 + ((scrollDir * scrollStep * 70) / 10) - scrollDir * 70,
                     99, Graphics.TOP | Graphics.HCENTER);

        // The slide moves one step per painted frame, so its speed follows the frame rate.
        ++scrollStep;

        // After frame 10 the slide ends and moves are accepted again.
        if(scrollStep > 10)
        {
            scrollStep = 0;
        }
    }
    else
    {
        // At rest only the selected item is drawn, centred.
        g.drawString(menuItems[menuIndex], 64, 99, Graphics.TOP | Graphics.HCENTER);
    }
}

/**
 * Writes the game as one record, replacing the store; loadGame must read the fields in the same
 * order.
 */
public static final void saveGame()
{
    // Remove previous saved game
    deleteSavedGame();

    // Create new record store
    try
    {
        // The old store was deleted, so this new store holds a single record and loadGame reads
        // record 1.
        store = RecordStore.openRecordStore("LINESRS", true);

        try
        {
            // Create buffer and save game data
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(1000);

            // Wrap buffer with data output
            final DataOutputStream out = new DataOutputStream(buffer);

            // Board bytes column by column, 81 in all.
            for(byte col = 0; col < 9; ++col)
            {
                for(byte row = 0; row < 9; ++row)
                {
                    out.writeByte(board[col][row]);
                }
            }

            // Save score
            out.writeInt(score);

            // Save game mode
            out.writeByte(gameMode);

            // Save color palette
            out.writeByte(paletteIndex);

            // Save game time
            out.writeInt(playSeconds);

            // One byte per preview color; the count is ballsPerTurn, which loadGame relies on too.
            for(byte i = 0; i < ballsPerTurn; ++i)
            {
                out.writeByte(nextColors[i]);
            }

            // Save total number of balls on board
            out.writeShort(filledCount);

            // Spawn queue
            out.writeByte(pendingSpawnCount);

            // The queue follows its length byte, up to ballsPerTurn * 3 bytes.
            for(byte i = 0; i < pendingSpawnCount; ++i)
            {
                out.writeByte(pendingSpawns[i]);
            }

            // Write record to storage
            final byte[] data = buffer.toByteArray();
            // The whole buffer becomes record 1.
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch(final IOException ex)
        {
            ex.printStackTrace();
        }
        catch(final RecordStoreException ex)
        {
            ex.printStackTrace();
        }

        // Close record store
        store.closeRecordStore();
    }
    catch(final RecordStoreException ex)
    {
        ex.printStackTrace();
    }
}

/**
 * Reads record 1 of the saved-game store into arrays resetGame just allocated; a missing store
 * throws, is printed and leaves the reset state.
 */
private static final void loadGame()
{
    // Load board record
    try
    {
        // false: an absent store is not created.
        store = RecordStore.openRecordStore("LINESRS", false);

        try
        {
            // Prepare buffer
            final ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(1));

            // Try to load game data
            final DataInputStream in = new DataInputStream(buffer);

            // Load board values
            for(byte col = 0; col < 9; ++col)
            {
                for(byte row = 0; row < 9; ++row)
                {
                    board[col][row] = in.readByte();
                }
            }

            // Restore score
            score = in.readInt();

            // Retrieve game mode
            gameMode = in.readByte();

            // Restore color palette
            paletteIndex = in.readByte();

            // Game clock
            playSeconds = in.readInt();

            // Reads as many colors as ballsPerTurn, matching saveGame only while that count is
            // unchanged.
            for(byte i = 0; i < ballsPerTurn; ++i)
            {
                nextColors[i] = in.readByte();
            }

            // Total number of balls on board
            filledCount = in.readShort();

            // Spawn queue
            pendingSpawnCount = in.readByte();

            // The length byte sets pendingSpawnCount, then that many queue bytes follow.
            for(byte i = 0; i < pendingSpawnCount; ++i)
            {
                pendingSpawns[i] = in.readByte();
            }

            // Close record store
            store.closeRecordStore();
        }
        catch(final IOException ex)
        {
            ex.printStackTrace();
        }
        catch(final RecordStoreException ex)
        {
            ex.printStackTrace();
        }

        // Close record store
        store.closeRecordStore();
    }
    catch(final RecordStoreException ex)
    {
        ex.printStackTrace();
    }
}

/**
 * Action 5: confirm on menu-like screens; in the game, opens the pause menu or confirms its item.
 */
private static final void togglePause()
{
    switch(screenState)
    {
    // Screens 2, 4, 5 and 7 treat action 5 as confirm.
    case 2:
    case 4:
    case 5:
    case 7:
    {
        activateMenuItem();
        break;
    }
    // In the game the same key opens the pause menu and then picks its item.
    case 3:
    {
        if(paused == false)
        {
            // Enter pause
            paused = true;
            // The save item shows again each time the pause menu opens.
            noContinue = false;
            menuDirty = true;

            // After game over, item 0, continue, is skipped.
            if(gameOver == false)
            {
                pauseIndex = 0;
            }
            else
            {
                pauseIndex = 1;
            }
        }
        else
        {
            confirmSelection();
        }

        break;
    }
    }
}

/**
 * Action 6: resumes a paused game, leaves settings, or returns to the main menu.
 */
private static final void goBack()
{
    switch(screenState)
    {
    // In the game, back only closes the pause menu; back on an unpaused board does nothing.
    case 3:
    {
        // Remove pause
        if(paused)
        {
            // Clear pause state
            paused = false;
            // Enforce full screen repaint
            fullRepaint = true;
            // Hurry-up timer restoration
            secondTimer = System.currentTimeMillis() - 800;
        }

        break;
    }
    case 4:
    {
        // Settings opened from pause return to the same game by setting screenState directly,
        // because setScreen(3) would start a new game; settings are saved by hand since setScreen
        // is bypassed.
        if(paused)
        {
            // Always save changes done while in game
            saveSettings();

            // paused stays true, so the pause menu reappears.
            screenState = 3;
            menuDirty = true;
        }
        else
        {
            setScreen(2);
        }

        break;
    }
    // These screens go back to the main menu.
    case 5:
    case 7:
    case 9:       
    case 11:
    case 12:
    {
        setScreen(2);
        break;
    }
    }
}

/**
 * Draws the two settings rows, difficulty and sound, with the selected row filled lighter and
 * framed twice.
 */
private static final void drawSettings(final Graphics g)
{
    DrawUtil.resetClip(g);

    // Background
    g.setColor(0x636CE3);
    g.fillRect(0, 0, 128, 116);

    // Heading
    DrawUtil.drawFramedText(g, GameData.texts[3], 64, 1, Graphics.HCENTER, clipBounds, titleFont, 0xFFFFD0, 0x000000);

    DrawUtil.drawFramedText(g, GameData.texts[12], 1, 118, Graphics.BOTTOM | Graphics.LEFT, clipBounds, labelFont, 0xFFFFFF, 0x000000);
    DrawUtil.drawFramedText(g, GameData.texts[11], 126, 118, Graphics.BOTTOM | Graphics.RIGHT, clipBounds, labelFont, 0xFFFFFF, 0x000000);

    // First item position
    int rowY = headerY + 10;

    DrawUtil.resetClip(g);

    g.setFont(menuFont);

    // Paint selected item in a special color
    if(optionIndex == 0)
    {
        g.setColor(0x404080);
    }
    else
    {
        g.setColor(0x202040);
    }

    // Row 1 box starts 10 pixels below headerY, 3 pixels above its text.
    g.fillRect(10 + 2, rowY - 3, 104, menuFont.getHeight() + 6);

    final int x = 64;
    int y = rowY;

    // The label comes from texts[34 + difficulty], so difficulties 0 to 4 use entries 34 to 38.
    DrawUtil.drawShadowText(GameData.texts[34 + difficulty], g, x, y, Graphics.HCENTER, 0xFFFFFF);

    // Draw selected-option-only border
    if(optionIndex == 0)
    {
        // Inner
        g.setColor(0x404080);
        g.drawRect(10, y - 5, 108, menuFont.getHeight() + 10);

        // Outer
        g.setColor(0x6060D0);
        g.drawRect(10 - 2, y - 5 - 2, 112, menuFont.getHeight() + 10 + 4);
    }

    // Offset next item from first
    y += menuFont.getHeight() + 20;

    // Paint selected item in a special color
    if(optionIndex == 1)
    {
        g.setColor(0x404080);
    }
    else
    {
        g.setColor(0x202040);
    }

    // The sound row sits font height plus 20 below the first row.
    g.fillRect(12, y - 3, 104, menuFont.getHeight() + 6);

    String status;

    // Sound label ends with one of two status texts.
    if(SoundPlayer.enabled)
    {
        status = GameData.texts[9];
    }
    else
    {
        status = GameData.texts[10];
    }

    DrawUtil.drawShadowText(GameData.texts[8] + status, g, x, y, Graphics.HCENTER, 0xFFFFFF);

    // Draw selected-option-only border
    if(optionIndex == 1)
    {
        // Inner
        g.setColor(0x404080);
        g.drawRect(10, y - 5, 108, menuFont.getHeight() + 10);

        // Outer
        g.setColor(0x6060D0);
        g.drawRect(10 - 2, y - 5 - 2, 112, menuFont.getHeight() + 10 + 4);
    }

    // Leaves y below the last row.
    y += menuFont.getHeight() + 10;
}

/**
 * Action 2 off the board: previous settings item, previous palette, or scroll the help text up.
 */
private static final void decreaseOption()
{
    switch(screenState)
    {
    case 4:
    {
        // Remembers the item before changing it; the two items wrap.
        lastOption = optionIndex;

        if(optionIndex > 0)
        {
            --optionIndex;
        }
        else
        {
            optionIndex = 1;
        }

        break;
    }
    case 7:
    {
        // Palette choice wraps from 1 to 4.
        --paletteChoice;

        if(paletteChoice < 1)
        {
            paletteChoice = 4;
        }

        break;
    }
    case 12:
    {
        // Help scrolls up 15 pixels, stopping at 0, and asks for a redraw since drawHelpText skips
        // frames otherwise.
        helpScroll -= 15;

        if(helpScroll < 0)
        {
            helpScroll = 0;
        }

        redrawHud = true;

        break;
    }
    }
}

/**
 * Action 3 off the board: next settings item, next palette, or scroll the help text down.
 */
private static final void increaseOption()
{
    switch(screenState)
    {
    case 4:
    {
        lastOption = optionIndex;

        if(optionIndex < 1)
        {
            ++optionIndex;
        }
        else
        {
            optionIndex = 0;
        }

        break;
    }
    case 7:
    {
        ++paletteChoice;

        if(paletteChoice > 4)
        {
            paletteChoice = 1;
        }

        break;
    }
    case 12:
    {
        // Help scrolls down 15 pixels at a time.
        helpScroll += 15;

        // The scroll stops at maxScroll.
        if(helpScroll >= maxScroll)
        {
            helpScroll = maxScroll;
        }

        redrawHud = true;
        break;
    }
    }
}

/**
 * Draws the pause box with its four items, hiding save when noContinue is set, and marks the
 * selected item with a sprite on each side.
 */
private static final void drawPauseMenu(final Graphics g)
{
    DrawUtil.resetClip(g);

    g.setColor(0x404CE6);
    // Box from 10,10, 108 by 86.
    g.fillRect(10, 10, 108, 86);

    g.setColor(0x000000);
    g.drawRect(10, 10, 108, 86);

    g.setFont(smallFont);

    int y = 25;

    // Items sit 20 pixels apart from y 25, so item 3 is at 85.
    for(int i = 0; i < pauseItems.length; ++i)
    {
        DrawUtil.resetClip(g);

        // After game over no item text is drawn.
        if(gameOver == false && (i != 1 || noContinue == false))
        {
            DrawUtil.drawText(pauseItems[i], g, 64, y + 1, 5, -1);
        }

        // Mark the selected item
        if(pauseIndex == i && gameOver == false)
        {
            // Markers go 3 pixels beyond each end of the centred label.
            final int halfWidth = g.getFont().stringWidth(pauseItems[i]) / 2;

            g.setColor(0xFF0000);

            // LEFT MARKER
            if(i != 1 || noContinue == false)
            {
                // Markers reuse ball sprites, a different one for each item, in the current
                // palette.
                DrawUtil.drawSprite(g, 1000 + 7 * paletteIndex + i + 1,
                                    64 - halfWidth - 3,
                                    y - 1, 6, DrawUtil.defaultClip);
            }

            // RIGHT MARKER
            if(i != 1 || noContinue == false)
            {
                DrawUtil.drawSprite(g, 1000 + 7 * paletteIndex + i + 1,
                                    64 + halfWidth + 3,
                                    y - 1, 4, DrawUtil.defaultClip);
            }
        }

        // Next item row.
        y += 20;
    }
}

/**
 * Draws the mode picture with a double frame over the chosen of four 31-pixel columns.
 */
private static final void drawModeMenu(final Graphics g)
{
    DrawUtil.resetClip(g);

    DrawUtil.drawImage(g, 3, 0, 0, 0, DrawUtil.defaultClip);

    DrawUtil.drawFramedText(g, GameData.texts[12], 1, 118, Graphics.BOTTOM | Graphics.LEFT, clipBounds, labelFont, 0xFFFFFF, 0x000000);
    DrawUtil.drawFramedText(g, GameData.texts[11], 126, 118, Graphics.BOTTOM | Graphics.RIGHT, clipBounds, labelFont, 0xFFFFFF, 0x000000);

    g.setColor(-1);
    // modeChoice 3 puts the frame at x 63.
    g.drawRoundRect(1 + (modeChoice - 1) * 31, 1, 31 - 1, 95 - 1, 4, 4);
    g.drawRoundRect(1 + (modeChoice - 1) * 31 + 1, 2, 31 - 1 - 2, 95 - 1 - 2, 4, 4);
}

/**
 * Draws the palette picture with a double frame over the chosen of four 22-pixel rows.
 */
private static final void drawPaletteMenu(final Graphics g)
{
    DrawUtil.resetClip(g);

    DrawUtil.drawImage(g, 4, 0, 0, 0, DrawUtil.defaultClip);

    DrawUtil.drawFramedText(g, GameData.texts[12], 1, 118, Graphics.BOTTOM | Graphics.LEFT, clipBounds, labelFont, 0xFFFFFF, 0x000000);
    DrawUtil.drawFramedText(g, GameData.texts[11], 126, 118, Graphics.BOTTOM | Graphics.RIGHT, clipBounds, labelFont, 0xFFFFFF, 0x000000);

    g.setColor(-1);
    // paletteChoice 2 puts the frame at y 27.
    g.drawRoundRect(4, 5 + (paletteChoice - 1) * 22, 118, 17, 4, 4);
    g.drawRoundRect(4 + 1, 5 + 1 + (paletteChoice - 1) * 22, 118 - 2, 17 - 2, 4, 4);
}

/**
 * Resumes a saved game: resetGame allocates and clears everything, then loadGame fills the arrays
 * from the store.
 */
public static final void continueGame()
{
    // First start clear game
    resetGame();

    // Load board record
    loadGame();

    // Cleared so the first frame does not run advanceTurn, which would search for shapes and
    // replace the loaded queue.
    needsRecalc = false;

    // Game view mode.
    if(viewMode != 3)
    {
        viewMode = 3;
    }
}

/**
*
* @descr Saves current settings for future reuse.
*
*/
public static final void saveSettings()
{
    // Create new record store
    try
    {
        // Delete
        DrawUtil.deleteStore("LISETRS");
        // Create new record store
        store = RecordStore.openRecordStore("LISETRS", true);

        // Record layout is a difficulty byte then a sound boolean; loadSettings reads them in this
        // order.
        try
        {
            // Create buffer and save settings
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(1000);

            // Wrap buffer with data output
            final DataOutputStream out = new DataOutputStream(buffer);

            // Write settings
            out.writeByte(difficulty);
            // Write sound status
            out.writeBoolean(SoundPlayer.enabled);

            // Write record to storage
            final byte[] data = buffer.toByteArray();
            // The store was deleted first, so this is record 1.
            store.addRecord(data, 0, data.length);
        }
        catch(final IOException ex)
        {
            ex.printStackTrace();
        }
        catch(final RecordStoreException ex)
        {
            ex.printStackTrace();
        }

        // Close record store
        store.closeRecordStore();
    }
    catch(final Exception ex)
    {
        ex.printStackTrace();
    }
}

/**
 * Reads difficulty and the sound flag from record 1 of the settings store; on first run the store
 * is missing, the exception is printed and defaults stay.
 */
public static final void loadSettings()
{
    // Load settings record
    try
    {
        // false: an absent store is not created.
        store = RecordStore.openRecordStore("LISETRS", false);

        // Prepare buffer
        final ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(1));

        // Fields are read in saveSettings order.
        final DataInputStream in = new DataInputStream(buffer);

        // Read settings
        difficulty = in.readByte();
        // Read sound status
        SoundPlayer.enabled = in.readBoolean();

        // Close record store
        store.closeRecordStore();
    }
    catch(final RecordStoreException ex)
    {
        ex.printStackTrace();
    }
    catch(final IOException ex)
    {
        ex.printStackTrace();
    }
}

/**
 * Draws the three high-score rows: rank on the left, name centred at 54, score right-aligned at
 * 125.
 */
public static final void drawHighScores(final Graphics g)
{
    // Rows are two pixels taller than the font.
    final int lineH = smallFont.getHeight() + 2;

    DrawUtil.resetClip(g);

    // Background
    g.setColor(0x636CE3);
    g.fillRect(0, 0, 128, 116);

    // Heading
    DrawUtil.drawFramedText(g, GameData.texts[2], 64, 1, Graphics.HCENTER, clipBounds, titleFont, 0xFFFFD0, 0x000000);

    DrawUtil.drawFramedText(g, GameData.texts[11], 126, 118, Graphics.BOTTOM | Graphics.RIGHT, clipBounds, labelFont, 0xFFFFFF, 0x000000);

    // First row 4 pixels below the title area.
    int y = headerY + 4;

    DrawUtil.resetClip(g);

    g.setFont(smallFont);

    // Three rows in rank order.
    for(int i = 0; i < 3; ++i)
    {
        DrawUtil.setClipRect(g, clipBounds);

        // Draw line separator under each item
        g.setColor(-1);
        // Separator a few pixels above the next row.
        g.drawLine(2, y + lineH - 2 - 1, 126, y + lineH - 2 - 1);

        // Draw player position
        DrawUtil.drawText(Integer.toString(i + 1), g, 2 + 1, y, 0, -1);

        // Player name in middle
        DrawUtil.drawText(highScoreNames[i], g, 54, y, 1, -1);

        final String scoreText;

        // present?
        if(highScoreNames[i] != null)
        {
            // A name that is not null shows its score; a null name shows a dash.
            scoreText = "" + highScores[i];
        }
        else
        {
            scoreText = "-";
        }

        // And right-justified score
        DrawUtil.drawText(scoreText, g, 125, y, 2, -1);  

        y += lineH;
    }
}

/**
*
* @descr Loads high scores table from phone's permanent storage.
*
*/
public static final void loadHighScores()
{
    // Read only if the store exists
    if(DrawUtil.openStore("HSRS"))
    {
        // Read only when openStore reports the store, so a missing table leaves the current
        // arrays.
        try
        {
            // Open a store
            store = RecordStore.openRecordStore("HSRS", false);

            // The input stream to read the entire stream from
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

            // Important: restore items in the order it was added
            for(int i = 0; i < 3; ++i)
            {
                // Name and score pairs are read in the order saveHighScores wrote them.
                highScoreNames[i] = in.readUTF();
                highScores[i] = in.readInt();
            }
        }
        catch(final Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // Closed whether or not reading failed.
            if(store != null)
            {
                store.closeRecordStore();
            }
        }
        catch(final RecordStoreException ex)
        {
            ex.printStackTrace();
        }
    }
}

/**
 * Writes the three name and score pairs as one record, replacing the store.
 */
public static final void saveHighScores()
{
    try
    {
        // The ByteArrayOutputStream to collect the entire stream
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // To write strings and objects into stream
        final DataOutputStream dos = new DataOutputStream(buffer);

        // Important: serialize items in some well-known order
        for(int i = 0; i < 3; ++i)
        {
            // Pairs are serialized in rank order.
            dos.writeUTF(highScoreNames[i]);
            dos.writeInt(highScores[i]);
        } 

        // Delete previous store
        DrawUtil.deleteStore("HSRS");

        // The store is deleted and made again so the table is always record 1.
        try
        {
            // Open a store
            store = RecordStore.openRecordStore("HSRS", true);
            // Writes to the store
            store.addRecord(buffer.toByteArray(), 0, buffer.size());
        }
        catch(final RecordStoreException ex)
        {
            ex.printStackTrace();
        }

        try
        {
            if(store != null)
            {
                store.closeRecordStore();
            }
        }
        catch(final RecordStoreException ex)
        {
            ex.printStackTrace();
        }
    }
    catch(final IOException ex)
    {
        ex.printStackTrace();
    }
}

/**
 * Draws name entry: name box, blinking cursor and a 4 by 8 letter grid whose last cell is
 * backspace; the grid redraws only when redrawHud is set.
 */
private static final void drawNameEntry(final Graphics g)
{
    // No new high score, go to menu
    if(pathStep == -1)
    {
        // A score that earns no slot skips straight to the menu.
        setScreen(2);
    }
    else
    {
        // Background and labels draw only on the first frame or when a full repaint is requested.
        if(fullRepaint)
        {
            DrawUtil.resetClip(g);

            // Background
            g.setColor(0x636CE3);
            g.fillRect(0, 0, 128, 116);

            DrawUtil.drawFramedText(g, GameData.texts[12], 1, 118, Graphics.BOTTOM | Graphics.LEFT, clipBounds, labelFont, 0xFFFFFF, 0x000000);
            DrawUtil.drawFramedText(g, GameData.texts[18], 126, 118, Graphics.BOTTOM | Graphics.RIGHT, clipBounds, labelFont, 0xFFFFFF, 0x000000);
        }

        // Clear clip to screen size
        DrawUtil.resetClip(g);

        // Draw name box
        g.setColor(0x000000);
        // The name box is cleared each frame so edits and the blink redraw cleanly.
        g.fillRect(20, 1, 88, 19);

        DrawUtil.drawFramedText(g, playerName, 64, 2, Graphics.HCENTER, clipBounds, smallFont, 0xD0D0FF, 0x202040);

        // Cursor line one pixel right of the centred name.
        final int cursorX = 64 + g.getFont().stringWidth(playerName) / 2 + 1;
        final int cursorY1 = 1;
        final int cursorY2 = cursorY1 + g.getFont().getHeight() - 3;

        // Draw blinking cursor effect
        if(cursorBlink++ > 7)
        {
            // The counter is tested before it is increased; values 8 to 14 of each 15-frame cycle
            // draw the line.
            g.drawLine(cursorX, cursorY1 + 2, cursorX, cursorY2);
        }

        // After 14 the counter wraps to 0.
        if(cursorBlink > 14)
        {
            cursorBlink = 0;
        }

        // On a grid redraw only the highlighted cell and the one highlighted last frame are
        // repainted, unless a full repaint redraws all 32.
        if(redrawHud)
        {
            DrawUtil.resetClip(g);

            // First letter row position
            int y = 31;

            // texts[17] supplies the 32 grid characters row by row.
            final String letters = GameData.texts[17];

            int letterIndex = 0;

            // Four rows of eight, each one font height plus 1 apart from y 31.
            for(int row = 0; row < 4; ++row)
            {
                for(int col = 0; col < 8; ++col)
                {
                    final String letter = "" + letters.charAt(letterIndex++);

                    DrawUtil.setClipRect(g, clipBounds);

                    // Column centres at 2 + 124 * (col + 1) / 9, so column 0 is at 15 and column 7
                    // at 112.
                    final int x = 2 + (124 * (col + 1)) / 9;

                    // Highlight the selected letter
                    if(col == nameCol && row == nameRow)
                    {
                        // Highlight: outer frame and filled inner box under the letter.
                        g.setColor(0x6060D0);
                        g.drawRect(x - 7, y - 10, 14, 18);

                        g.setColor(0x404080);
                        g.fillRect(x - 6, y - 9, 12, 16);

                        DrawUtil.drawFramedText(g, letter, x, y,
                                                Graphics.HCENTER | Graphics.VCENTER, clipBounds, smallFont, 0xFFFFFF, 0x000000);
                    }
                    // Remove selection if changed
                    else
                    if((col == prevNameCol && row == prevNameRow) || fullRepaint)
                    {
                        // The old highlight is erased in the background color before the letter is
                        // drawn again.
                        g.setColor(0x636CE3);
                        g.drawRect(x - 7, y - 10, 14, 18);

                        g.fillRect(x - 7, y - 10, 14, 18);

                        DrawUtil.drawFramedText(g, letter, x, y,
                                                Graphics.HCENTER | Graphics.VCENTER, clipBounds, smallFont, 0xFFFFFF, 0x000000);
                    }
                }

                // New line
                y += smallFont.getHeight() + 1;
            }

            // Draw backspace sign
            // Drawn over the last cell of the last row; y was stepped one line past it.
            DrawUtil.drawFramedText(g, "<", 109, y - (smallFont.getHeight() + 1),
                                    Graphics.HCENTER | Graphics.VCENTER, clipBounds, smallFont, 0xFFFFFF, 0x000000);

            // Grid is current until the next change.
            redrawHud = false;
        }

        // Later frames keep the static parts and redraw only what changed.
        fullRepaint = false;

        // The current highlight becomes the one to erase after the next move.
        prevNameCol = nameCol;
        prevNameRow = nameRow;
    }
}

/**
 * Moves the letter highlight, adds or removes characters, and with action 6 records the name in
 * the high-score table.
 */
private static final void handleNameInput(final int keyCode)
{
    // Confirm the name
    if(isKeyBound(keyCode, 6))
    {
        // Move items after target one row below
        for(int i = 1; i >= pathStep; --i)
        {
            // Entries from slot 1 down to pathStep move one place down and the old third entry is
            // lost; with pathStep 0, slot 2 takes slot 1 and slot 1 takes slot 0.
            highScoreNames[i + 1] = highScoreNames[i];
            highScores[i + 1] = highScores[i];
        }

        // Save name and score
        highScoreNames[pathStep] = playerName;
        // Name and score go into the freed slot.
        highScores[pathStep] = score;

        // Save high scores table to keep updated list of scores
        saveHighScores();

        // Text has been input, go to menu
        setScreen(2);
    }

    // Columns wrap between 0 and 7, rows between 0 and 3.
    if(isKeyBound(keyCode, 0))
    {
        if(nameCol > 0)
        {
            --nameCol;
        }
        else
        {
            nameCol = 7;
        }
    }
    else
    if(isKeyBound(keyCode, 1))
    {
        // Right wraps from column 7 to 0.
        if(nameCol < 7)
        {
            ++nameCol;
        }
        else
        {
            nameCol = 0;
        }
    }
    else
    if(isKeyBound(keyCode, 2))
    {
        // Up wraps from row 0 to 3.
        if(nameRow > 0)
        {
            --nameRow;
        }
        else
        {
            nameRow = 3;
        }
    }
    else
    if(isKeyBound(keyCode, 3))
    {
        if(nameRow < 3)
        {
            ++nameRow;
        }
        else
        {
            nameRow = 0;
        }
    }
    else
    if(isKeyBound(keyCode, 4) || isKeyBound(keyCode, 5))
    {
        // Actions 4 and 5 both choose the highlighted letter.
        final String letters = GameData.texts[17];
        // Index of the chosen letter
        final int letterIndex = nameCol + nameRow * 8;

        // Index 31, the last grid cell, deletes the last character instead of typing.
        if(letterIndex == 31)
        {
            if(playerName.length() > 0)
            {
                // Redraw HUD
                redrawHud = true;
                // Remove last character from string to simulate backspace
                playerName = playerName.substring(0, playerName.length() - 1);
            }
        }
        else
        if(playerName.length() < 5)
        {
            // Force HUD redraw
            redrawHud = true;
            // Append character
            playerName += letters.charAt(letterIndex);
        }
    }

    // Backspace character
    if(keyCode == -8 && playerName.length() > 0)
    {
        // Redraw HUD
        redrawHud = true;
        // Remove last character from string to simulate backspace
        playerName = playerName.substring(0, playerName.length() - 1);
    }

    // Selection moved
    if(nameCol != prevNameCol || nameRow != prevNameRow)
    {
        // Redraw HUD
        redrawHud = true;
        nameChangeTime = System.currentTimeMillis();
    }
}

/**
 * Rolls a color for every turn slot; these become the preview and the next queue.
 */
private static final void rollNextColors()
{
    for(int i = 0; i < ballsPerTurn; ++i)
    {
        // Colors between 1 and difficulty + 3 as bounded by DrawUtil.randomInt, up to 5 at the
        // default difficulty 2.
        nextColors[i] = (byte)DrawUtil.randomInt(1, difficulty + 3);
    }
}

/**
 * Draws the scrolling help text in a 118 by 64 box with hints above and below; it paints only when
 * redrawHud is set.
 */
private static final void drawHelpText(final Graphics g)
{
    // Frames without a request draw nothing, leaving the last picture.
    if(redrawHud)
    {
        final int OFFSET = 32;

        // The first line sits 2 pixels below the box top, raised by the scroll offset.
        int y = OFFSET - helpScroll + 2;

        DrawUtil.resetClip(g);

        // Background
        g.setColor(0x636CE3);
        g.fillRect(0, 0, 128, 116);

        // Heading
        DrawUtil.drawFramedText(g, GameData.texts[4], 64, 1, Graphics.HCENTER, clipBounds, titleFont, 0xFFFFD0, 0x000000);

        DrawUtil.drawFramedText(g, GameData.texts[11], 126, 118, Graphics.BOTTOM | Graphics.RIGHT, clipBounds, labelFont, 0xFFFFFF, 0x000000);

        // The upper hint shows once scrolled down from 0.
        if(helpScroll > 0)
        {
            g.setFont(smallBoldFont);
            DrawUtil.drawShadowText("\u0432\u0432\u0435\u0440\u0445", g, 64, 14, Graphics.HCENTER, 0xFFFF00);
        }

        if(helpScroll < maxScroll)
        {
            g.setFont(smallBoldFont);
            DrawUtil.drawShadowText("\u0432\u043d\u0438\u0437", g, 64, 114, 9, 0xFFFF00);
        }

        g.setFont(listFont);
        // Clipping to the box cuts lines that cross its edges.
        g.setClip(5, OFFSET, 118, 64);
        g.setColor(0x3B47E2);
        g.fillRect(5, OFFSET, 118, 64);
        g.setColor(0x000000);
        g.drawRect(5, OFFSET, 118, 64);

        // Every line up to helpLineCount advances y, but only visible ones are drawn.
        for(int i = 0; i <= helpLineCount; ++i)
        {
            // Lines between y 22 and 96 are drawn; others only move y on.
            if(y >= OFFSET - 10 && y <= 96)
            {
                DrawUtil.drawShadowText(helpLines[i], g, 64, y, Graphics.HCENTER, -1);
            }

            y += lineHeight;
        }

        // Painted until the next scroll or screen change.
        redrawHud = false;
    }
}

/**
*
* @descr This method is called when canvas is prepared for user interaction.
*
*/
protected void showNotify()
{
    // The first frame after showing redraws everything.
    fullRepaint = true;
    redrawHud = true;

    // Auto-repeat directions are cleared so the cursor does not keep stepping from a key held
    // before the canvas was hidden.
    colMoveDir = 0;
    rowMoveDir = 0;

    super.showNotify();
}

/**
*
* @descr This method is called when canvas is hidden; pauses a running game.
*
*/
protected void hideNotify()
{
    // Hiding the canvas pauses only a running game; wasHidden makes continue take one second off
    // the clock.
    if(screenState == 3 && gameOver == false)
    {
        paused = true;
        wasHidden = true;
        menuDirty = true;
    }

    super.hideNotify();
}

}
