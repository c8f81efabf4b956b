import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The last item of the main menu ends the MIDlet. */
public class QuitTest
{
    @Test
    public void quitDestroysTheMidlet() throws Exception
    {
        Handset.start();
        Handset.awaitScreen(2);
        // from New game, left goes round to the last item
        Handset.slide(Handset.LEFT);
        assertEquals(6, Handset.num("menuIndex"));
        Handset.press(Handset.SELECT);
        final long end = System.currentTimeMillis() + 10000;
        while(MIDletBridge.getMIDletContext(Midlet.instance) != null && System.currentTimeMillis() < end)
        {
            Thread.sleep(5);
        }
        assertNull("the host has destroyed the MIDlet", MIDletBridge.getMIDletContext(Midlet.instance));
        assertTrue("the game loop ends", Midlet.destroyed);
    }
}
