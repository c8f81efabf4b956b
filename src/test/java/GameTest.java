/*
 * Plays whole turns on boards built by hand. Each test writes a saved game through Handset.play,
 * continues it from the main menu, drives the cursor with key presses, then reads LinesGame's
 * statics and private fields to check moves, removals, landing balls, saving, pausing and the end
 * of the game. The helpers here only build boards: Handset.savedGame turns them into records, and
 * Handset.move and selectCell turn them into key sequences. All tests share the one MIDlet started
 * in @BeforeClass, so each test first returns to the main menu. No test writes LISETRS, so the
 * default difficulty of 2 applies throughout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Games on known boards: each is written as a saved game and continued from the main menu. */
public class GameTest
{
    @BeforeClass
    public static void startHandset() throws Exception
    {
        Handset.start();
        Handset.awaitScreen(2);
    }

    /**
     * Reads balls as (col, row, colour) triples into a [col][row] board. Cells that are not named
     * stay 0, and savedGame counts 0 as empty.
     */
    private static byte[][] board(final int... balls)
    {
        final byte[][] board = new byte[9][9];
        for(int i = 0; i < balls.length; i += 3)
        {
            board[balls[i]][balls[i + 1]] = (byte) balls[i + 2];
        }
        return board;
    }

    /**
     * A board with four free corners and no equal neighbours in any direction; the ball at (1, 0)
     * moves into the corner beside it, the four queued balls land, and the board is full.
     */
    private static byte[][] fullBoard()
    {
        final byte[][] board = new byte[9][9];
        for(int col = 0; col < 9; ++col)
        {
            for(int row = 0; row < 9; ++row)
            {
                // Stepping one column changes the value mod 5 by 1, one row by 2, and a diagonal
                // by 3 or by -1. None of these is 0, so no neighbours share a colour. For example,
                // (0, 0) is 1, (1, 0) is 2 and (0, 1) is 3.
                board[col][row] = (byte) ((col + 2 * row) % 5 + 1);
            }
        }
        // This leaves 77 balls. After the move, the ball queued for (0, 0) lands on (1, 0), where
        // the mover was, so all 81 cells fill.
        board[0][0] = board[8][0] = board[0][8] = board[8][8] = 0;
        return board;
    }

    /** Continues a game on the board with one ball of colour 1 queued for each free corner. */
    private static void playWithCornersQueued(final byte[][] board, final int score) throws Exception
    {
        // Mode 3 is the one that removes a line of five, as the shape cases below show. The twelve
        // queue values are four (col, row, colour) triples, one for each corner.
        Handset.play(Handset.savedGame(board, 3, score, 0, 0, 1, 8, 0, 1, 0, 8, 1, 8, 8, 1));
    }

    private static void fillBoard(final int score) throws Exception
    {
        playWithCornersQueued(fullBoard(), score);
        Handset.selectCell(1, 0);
        Handset.selectCell(0, 0);
        // Only waits for the flag; the tests that call this then wait for the screen that follows.
        Handset.await("game over", () -> Handset.flag("gameOver"));
    }

    @Test
    public void newGameAsksModeThenPaletteThenDealsTheFirstBalls() throws Exception
    {
        Handset.toMenu();
        // This saved game exists only to show that starting a new game deletes it.
        Handset.write("LINESRS", Handset.savedGame(board(), 1, 0));
        Handset.choose(1);
        Handset.awaitScreen(5);
        while(LinesGame.modeChoice != 3)
        {
            Handset.key(Handset.RIGHT);
        }
        Handset.key(Handset.SELECT);
        Handset.awaitScreen(7);
        // Palette choice 2 is stored as paletteIndex 1.
        while(LinesGame.paletteChoice != 2)
        {
            Handset.key(Handset.DOWN);
        }
        Handset.key(Handset.SELECT);
        Handset.awaitScreen(3);
        assertEquals(3, Handset.num("gameMode"));
        assertEquals(1, Handset.num("paletteIndex"));
        // pendingSpawnCount counts queue values, three per ball, so 12 means four balls are
        // queued.
        Handset.await("the next balls", () -> Handset.num("pendingSpawnCount") == 12);
        int balls = 0;
        for(final byte[] column : Handset.board())
        {
            for(final byte cell : column)
            {
                balls += cell > 0 ? 1 : 0;
            }
        }
        assertEquals(4, balls);
        assertNull("the old saved game is dropped", Handset.read("LINESRS"));
    }

    @Test
    public void aTurnMovesTheBallThenTheQueuedBallsLand() throws Exception
    {
        Handset.play(Handset.savedGame(board(0, 0, 1), 3, 0, 8, 8, 2, 8, 7, 3, 7, 8, 4, 6, 8, 5));
        Handset.move(0, 0, 2, 0);
        final byte[][] board = Handset.board();
        assertEquals(0, board[0][0]);
        assertEquals(1, board[2][0]);
        assertEquals(2, board[8][8]);
        assertEquals(3, board[8][7]);
        assertEquals(4, board[7][8]);
        assertEquals(5, board[6][8]);
        // One moved ball plus four landed balls gives 5.
        assertEquals(5, Handset.num("filledCount"));
        assertEquals(0, LinesGame.score);
        assertEquals("the next group is queued", 12, Handset.num("pendingSpawnCount"));
    }

    @Test
    public void aBallTakesTheShortestFreePathAndStaysWhenThereIsNone() throws Exception
    {
        // a wall in column 1, rows 0..6: the way round through row 7 is 16 cells, through row 8 18
        Handset.play(Handset.savedGame(board(0, 0, 1, 1, 0, 2, 1, 1, 3, 1, 2, 2, 1, 3, 3, 1, 4, 2, 1, 5, 3, 1, 6, 2), 3, 0));
        Handset.move(0, 0, 2, 0);
        assertEquals(1, Handset.board()[2][0]);
        // The test expects twice the cell count, so the 16-cell route through row 7 reads 32. The
        // 18-cell route through row 8 would read 36.
        assertEquals(16 * 2, Handset.num("pathLength"));

        // walled in by two balls
        Handset.play(Handset.savedGame(board(0, 0, 1, 1, 0, 2, 0, 1, 3), 3, 0));
        Handset.move(0, 0, 5, 5);
        assertEquals(1, Handset.board()[0][0]);
        assertEquals(0, Handset.board()[5][5]);
        // With no path, the ball stays at its cell and remains selected, so the next select can
        // pick a new target.
        assertTrue(Handset.flag("ballSelected"));
        assertFalse(Handset.flag("ballMoving"));
    }

    @Test
    public void eachModeRemovesItsShapeAndScoresItAtTheDifficulty() throws Exception
    {
        // {mode, three or four balls of the shape, the mover's start and target, score at difficulty 2}
        final int[][] cases = {
            {1, 0, 0, 1, 0, 0, 1, -1, -1, 8, 8, 1, 1, 24},
            {2, 4, 0, 3, 1, 5, 1, -1, -1, 8, 8, 4, 2, 24},
            {3, 0, 4, 1, 4, 2, 4, 3, 4, 8, 8, 4, 4, 45},
            {4, 5, 4, 6, 4, 4, 5, 4, 6, 0, 0, 4, 4, 45},
        };
        for(final int[] c : cases)
        {
            // c[9], c[10] place the mover in colour 1, the same colour as the shape.
            final byte[][] board = board(c[9], c[10], 1);
            for(int i = 1; i < 9; i += 2)
            {
                // A -1 pair marks an unused slot in the three-ball shapes.
                if(c[i] >= 0)
                {
                    board[c[i]][c[i + 1]] = 1;
                }
            }
            Handset.play(Handset.savedGame(board, c[0], 0));
            Handset.move(c[9], c[10], c[11], c[12]);
            assertEquals("mode " + c[0], c[13], LinesGame.score);
            // The mover is part of the removed shape, so the board ends empty and its target cell
            // is 0 again.
            assertEquals("mode " + c[0], 0, Handset.num("filledCount"));
            assertEquals("mode " + c[0], 0, Handset.board()[c[11]][c[12]]);
        }
    }

    @Test
    public void landingBallsCompleteShapesToo() throws Exception
    {
        // Row 4 holds colour 1 in columns 0 to 3, and the queued ball at (4, 4) completes the line
        // of five. The colour-2 mover only triggers the turn.
        Handset.play(Handset.savedGame(board(0, 4, 1, 1, 4, 1, 2, 4, 1, 3, 4, 1, 8, 0, 2), 3, 0, 4, 4, 1));
        Handset.move(8, 0, 8, 1);
        assertEquals(45, LinesGame.score);
        assertEquals(0, Handset.board()[4][4]);
        // Only the mover is left, because the line and its completing ball are gone.
        assertEquals(1, Handset.num("filledCount"));
        assertEquals("balls follow the removal", 12, Handset.num("pendingSpawnCount"));
    }

    @Test
    public void landingBallsThatFillTheBoardButCompleteAShapeAreRemovedAndTheGameGoesOn() throws Exception
    {
        // the ball queued for (8, 0) makes a line of five with the four below it
        final byte[][] board = fullBoard();
        // Column 8 rows 1 to 4 become colour 1, so the corner ball queued for (8, 0) completes
        // five in a column.
        board[8][1] = board[8][2] = board[8][3] = board[8][4] = 1;
        playWithCornersQueued(board, 0);
        Handset.move(1, 0, 0, 0);
        assertFalse(Handset.flag("gameOver"));
        // 81 cells minus the five removed balls gives 76.
        assertEquals(76, Handset.num("filledCount"));
        assertEquals(45, LinesGame.score);
    }

    @Test
    public void aQueuedBallWhoseCellTheMoverTookLandsWhereTheMoverWas() throws Exception
    {
        // The mover (colour 2) takes (2, 0), which is also queued for a colour-3 ball, so the
        // colour-3 ball lands on (0, 0) instead.
        Handset.play(Handset.savedGame(board(0, 0, 2), 3, 0, 2, 0, 3));
        Handset.move(0, 0, 2, 0);
        assertEquals(2, Handset.board()[2][0]);
        assertEquals(3, Handset.board()[0][0]);
        assertEquals(2, Handset.num("filledCount"));
    }

    @Test
    public void pauseMenuSavesOnTheNextFrameOpensSettingsAndQuits() throws Exception
    {
        Handset.play(Handset.savedGame(board(4, 4, 3), 3, 40));
        Handset.key(Handset.MENU);
        assertTrue(Handset.flag("paused"));
        Handset.key(Handset.DOWN, Handset.SELECT);
        // noContinue becomes true when the save has been written, so waiting on it waits for the
        // next frame.
        Handset.await("the save", () -> Handset.flag("noContinue"));
        assertEquals(0, LinesGame.pauseIndex);
        final DataInputStream saved = Handset.read("LINESRS");
        // The board is written column by column, so board[4][4] is at offset 4 * 9 + 4 = 40. After
        // the 40 remaining cells, the score int starts at offset 81.
        saved.skipBytes(4 * 9 + 4);
        assertEquals(3, saved.readByte());
        saved.skipBytes(40);
        assertEquals(40, saved.readInt());

        // the hidden save item is passed over
        Handset.key(Handset.DOWN);
        // Once saved, the cursor is back on item 0 and item 1 is hidden, so one DOWN reaches item
        // 2.
        assertEquals(2, LinesGame.pauseIndex);
        Handset.key(Handset.SELECT);
        // Item 2 opens settings (screen 4). BACK from there returns to the game, which is still
        // paused.
        Handset.awaitScreen(4);
        Handset.key(Handset.BACK);
        Handset.awaitScreen(3);
        assertTrue(Handset.flag("paused"));
        Handset.key(Handset.DOWN, Handset.SELECT);
        Handset.awaitScreen(2);
        // The save made above now exists, so the re-entered menu starts on Continue.
        assertEquals("Continue is offered", 0, Handset.num("menuIndex"));
    }

    @Test
    public void continueBringsBackTheSavedGameAsItWasSaved() throws Exception
    {
        final byte[] saved = Handset.savedGame(board(0, 0, 1, 3, 5, 2, 8, 8, 7), 2, 120, 1, 1, 4, 2, 2, 5);
        Handset.play(saved);
        assertEquals(7, Handset.board()[8][8]);
        assertEquals(120, LinesGame.score);
        assertEquals(2, Handset.num("gameMode"));
        // The two queued triples give 6 queue values.
        assertEquals(6, Handset.num("pendingSpawnCount"));
        // At least the 7 seconds that savedGame writes.
        assertTrue(LinesGame.playSeconds >= 7);

        // saved again, it is the same game; only the clock has gone on
        Handset.key(Handset.MENU, Handset.DOWN, Handset.SELECT);
        Handset.await("the save", () -> Handset.flag("noContinue"));
        final byte[] again = new byte[saved.length];
        Handset.read("LINESRS").readFully(again);
        // Bytes 87 to 90 are the seconds int: 81 board cells, a 4-byte score, then mode and
        // palette bytes. Zeroing them in both copies leaves every other byte to compare.
        Arrays.fill(saved, 87, 91, (byte) 0);
        Arrays.fill(again, 87, 91, (byte) 0);
        assertArrayEquals(saved, again);
    }

    @Test
    public void hiddenCanvasPausesTheGameAndContinuingTakesBackASecond() throws Exception
    {
        Handset.play(Handset.savedGame(board(4, 4, 3), 3, 0));
        final Display display = Display.getDisplay(Midlet.instance);
        // Showing any other Displayable hides the canvas, and the game pauses itself.
        display.setCurrent(new Form(""));
        Handset.await("the pause", () -> Handset.flag("paused"));
        display.setCurrent(LinesGame.instance);
        while(LinesGame.pauseIndex != 0)
        {
            Handset.key(Handset.UP);
        }
        final int seconds = LinesGame.playSeconds;
        // press queues the key without key's extra wait, so the next serial call is the first
        // check after the key is handled.
        Handset.press(Handset.SELECT);
        assertTrue(Handset.between(() -> Handset.flag("paused") == false && LinesGame.playSeconds == seconds - 1));
    }

    @Test
    public void fullBoardShowsGameOverForThreeSecondsThenNameEntry() throws Exception
    {
        // All three places hold 0, so a score of 10 earns one and name entry follows.
        Handset.write("HSRS", Handset.highScores("", 0, "", 0, "", 0));
        fillBoard(10);
        // The board is full: 81 cells, none removed.
        assertEquals(81, Handset.num("filledCount"));
        // secondTimer holds the time the board filled, animTime the time name entry opened
        final long full = Handset.time("secondTimer");
        Handset.awaitScreen(10);
        assertTrue(Handset.time("animTime") - full > 3000);
        assertNull("the saved game is dropped", Handset.read("LINESRS"));
    }

    @Test
    public void nameEntryPutsTheBestScoreFirstAndSavesTheTable() throws Exception
    {
        // Scores of 300, 200 and 100 put the new 500 first. The 100 entry drops off the
        // three-place table.
        Handset.write("HSRS", Handset.highScores("А", 300, "Б", 200, "В", 100));
        fillBoard(500);
        Handset.awaitScreen(10);
        // the backspace cell (7, 3) empties the name, then letters (0, 0) and (1, 0) are taken and
        // the second is taken back
        while(LinesGame.nameCol != 7 || LinesGame.nameRow != 3)
        {
            // These moves only reach the named cells if the cursor wraps at both edges. From (7,
            // 3), RIGHT then DOWN lands on (0, 0). From (1, 0), LEFT, LEFT, UP lands back on (7,
            // 3).
            Handset.key(LinesGame.nameCol != 7 ? Handset.RIGHT : Handset.DOWN);
        }
        // Five backspaces are enough to empty the name that name entry starts with.
        Handset.key(Handset.SELECT, Handset.SELECT, Handset.SELECT, Handset.SELECT, Handset.SELECT);
        assertEquals("", LinesGame.playerName);
        Handset.key(Handset.RIGHT, Handset.DOWN, Handset.SELECT, Handset.RIGHT, Handset.SELECT);
        assertEquals("АБ", LinesGame.playerName);
        Handset.key(Handset.LEFT, Handset.LEFT, Handset.UP, Handset.SELECT);
        assertEquals("А", LinesGame.playerName);
        Handset.key(Handset.BACK);
        Handset.awaitScreen(2);
        final DataInputStream table = Handset.read("HSRS");
        assertEquals("А", table.readUTF());
        assertEquals(500, table.readInt());
        assertEquals("А", table.readUTF());
        assertEquals(300, table.readInt());
        assertEquals("Б", table.readUTF());
        assertEquals(200, table.readInt());
    }

    @Test
    public void aScoreThatBeatsNoPlaceGoesStraightToTheMenu() throws Exception
    {
        final byte[] table = Handset.highScores("А", 300, "Б", 200, "В", 100);
        Handset.write("HSRS", table);
        // A score of 100 only ties the third place, so the table stays byte for byte the same and
        // name entry is skipped.
        fillBoard(100);
        Handset.awaitScreen(2);
        final byte[] after = new byte[table.length];
        Handset.read("HSRS").readFully(after);
        assertArrayEquals(table, after);
    }
}
