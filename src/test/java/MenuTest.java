/*
 * Checks the main menu and the screens it opens, with no game played. @BeforeClass starts the
 * MIDlet once, and @Before brings it back to the main menu, so tests can run in any order on the
 * shared state. Menu items are chosen by Handset.choose, which slides right until menuIndex
 * matches. Some tests read private fields of LinesGame directly, or swap a sound's player for a
 * proxy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens, with no game played. */
public class MenuTest
{
    @BeforeClass
    public static void startHandset() throws Exception
    {
        Handset.start();
    }

    @Before
    public void atMenu() throws Exception
    {
        Handset.toMenu();
    }

    @Test
    public void leftAndRightSlideThroughItemsAndContinueNeedsSavedGame() throws Exception
    {
        // Opening a screen and backing out re-enters the menu. That makes it check again for a
        // saved game, which a previous test may have left.
        Handset.choose(1);
        Handset.toMenu();
        Handset.slide(Handset.RIGHT);
        assertEquals(2, Handset.num("menuIndex"));
        assertTrue(Handset.num("scrollStep") > 0);
        // This press is dropped because scrollStep is still nonzero.
        Handset.key(Handset.LEFT);
        // input waits for the slide to end
        assertEquals(2, Handset.num("menuIndex"));
        Handset.slide(Handset.LEFT);
        // From 2, LEFT goes to 1. The next LEFT skips the missing Continue item and wraps to the
        // last item, 6.
        Handset.slide(Handset.LEFT);
        // no saved game: Continue is passed over
        assertEquals(6, Handset.num("menuIndex"));

        Handset.write("LINESRS", Handset.savedGame(new byte[9][9], 1, 0));
        // Opening high scores and going back re-enters the menu, which now finds the saved game.
        Handset.choose(2);
        Handset.key(Handset.BACK);
        Handset.slide(Handset.LEFT);
        Handset.slide(Handset.LEFT);
        assertEquals(0, Handset.num("menuIndex"));
    }

    @Test
    public void highScoresScreenShowsTheStoredTable() throws Exception
    {
        Handset.write("HSRS", Handset.highScores("ИВАН", 300, "ОЛЯ", 200, "", 0));
        Handset.choose(2);
        Handset.awaitScreen(9);
        assertEquals("ИВАН", LinesGame.highScoreNames[0]);
        assertEquals(200, LinesGame.highScores[1]);
        assertEquals("", LinesGame.highScoreNames[2]);
    }

    @Test
    public void helpTextScrollsWithUpAndDownWithinItsLength() throws Exception
    {
        Handset.choose(4);
        Handset.awaitScreen(12);
        assertEquals(0, Handset.num("helpScroll"));
        Handset.key(Handset.DOWN, Handset.DOWN);
        // Each DOWN scrolls 15 pixels, so two give 30.
        assertEquals(30, Handset.num("helpScroll"));
        for(int i = 0; i < 40; ++i)
        {
            Handset.key(Handset.DOWN);
        }
        assertEquals(LinesGame.maxScroll, Handset.num("helpScroll"));
        Handset.key(Handset.UP);
        assertEquals(LinesGame.maxScroll - 15, Handset.num("helpScroll"));
        for(int i = 0; i < 40; ++i)
        {
            Handset.key(Handset.UP);
        }
        assertEquals(0, Handset.num("helpScroll"));
    }

    @Test
    public void helpTextWrapsAtMarkersAndSpacesToTheBoxWidth()
    {
        final String[] lines = Handset.get("helpLines");
        final StringBuilder joined = new StringBuilder();
        for(int i = 0; i <= LinesGame.helpLineCount; ++i)
        {
            // Every wrapped line fits the 118-pixel box.
            assertTrue(lines[i], LinesGame.listFont.stringWidth(lines[i]) <= 118);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        final String text = GameData.texts[39];
        // Joining the lines with spaces gives the text without its final two characters, with each
        // two-character \n marker turned into a space.
        assertEquals(text.substring(0, text.length() - 2).replace("\\n", " "), joined.toString());
        // more lines than the 64-pixel box shows
        assertEquals((LinesGame.helpLineCount + 1) * LinesGame.lineHeight - 64, LinesGame.maxScroll);
        assertTrue(LinesGame.maxScroll > 0);
        // the last line needs no marker after it
        final String last = DrawUtil.wrapText("один\\nдва")[1];
        DrawUtil.wrapText(text);
        assertEquals("два", last);
    }

    @Test
    public void itemFiveOpensScreenElevenAndBackReturns() throws Exception
    {
        Handset.choose(5);
        Handset.awaitScreen(11);
        Handset.key(Handset.BACK);
        Handset.awaitScreen(2);
    }

    @Test
    public void selectSoundPlaysOnlyWhenSoundIsOn() throws Exception
    {
        final int[] starts = new int[1];
        final Field player = SoundPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        // The proxy counts start calls and returns null for every method, so sounds make no noise.
        player.set(GameData.selectSound, Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
            (proxy, method, args) ->
            {
                starts[0] += method.getName().equals("start") ? 1 : 0;
                return null;
            }));
        // sound off in the settings; past the one-second guard against restarting the same sound
        Handset.choose(3);
        // DOWN moves to the sound item and SELECT switches it off. BACK saves the setting and
        // returns to the menu.
        Handset.key(Handset.DOWN, Handset.SELECT, Handset.BACK);
        starts[0] = 0;
        Thread.sleep(1100);
        Handset.slide(Handset.RIGHT);
        assertEquals(0, starts[0]);

        // and on again
        Handset.choose(3);
        // The settings cursor is still on the sound item, so a single SELECT switches the sound on
        // again.
        Handset.key(Handset.SELECT, Handset.BACK);
        Handset.slide(Handset.RIGHT);
        assertEquals(1, starts[0]);
    }
}
