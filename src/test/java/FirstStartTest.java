/*
 * Checks a first start on a handset whose record stores are all missing. The @BeforeClass method
 * starts the MIDlet once and records the animTime value when the logo screen (screenState 0) is
 * entered and again when the main menu (screen 2) opens. Both tests only read state afterwards and
 * press no keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/** The handset starts the MIDlet with no record stores at all. */
public class FirstStartTest
{
    private static long logoShown;

    private static long menuShown;

    @BeforeClass
    public static void startHandset() throws Exception
    {
        Handset.start();
        // animTime holds the time each screen was entered
        Handset.await("the logo", () -> LinesGame.screenState == 0);
        logoShown = Handset.time("animTime");
        Handset.awaitScreen(2);
        menuShown = Handset.time("animTime");
    }

    @Test
    public void startShowsLogoForASecondThenLoadsTilesAndOpensMenu()
    {
        assertEquals(40, GameData.texts.length);
        assertSame(LinesGame.instance, Display.getDisplay(Midlet.instance).getCurrent());
        // The logo stays up more than 1000 ms before the tiles are loaded and the menu opens.
        assertTrue(menuShown - logoShown > 1000);
        for(int i = 0; i < 5; ++i)
        {
            assertNotNull(DrawUtil.imageCache[i]);
        }
    }

    @Test
    public void withNoStoresDefaultsHoldAndContinueIsNotOffered()
    {
        // Starting on item 1 rather than 0 shows that Continue is skipped when there is no saved
        // game.
        assertEquals(1, Handset.num("menuIndex"));
        assertEquals(1, Handset.num("menuMin"));
        assertEquals(2, Handset.num("difficulty"));
        assertTrue(SoundPlayer.enabled);
        // Handset.read opens the store without creating it and turns the failure into null, so
        // null means no settings were written.
        assertNull(Handset.read("LISETRS"));
        for(int i = 0; i < 3; ++i)
        {
            assertEquals("", LinesGame.highScoreNames[i]);
            assertEquals(0, LinesGame.highScores[i]);
        }
    }
}
