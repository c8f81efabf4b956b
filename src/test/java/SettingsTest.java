import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** Settings stored by an earlier run are read at start, and stored again when the screen is left. */
public class SettingsTest
{
    @Test
    public void settingsAreReadAtStartAndSavedWhenTheScreenIsLeft() throws Exception
    {
        Handset.start("LISETRS", new byte[] {4, 0});
        Handset.awaitScreen(2);
        assertEquals(4, Handset.num("difficulty"));
        assertFalse(SoundPlayer.enabled);

        Handset.choose(3);
        Handset.awaitScreen(4);
        // difficulty goes round from 4 to 0, then the sound is switched on
        Handset.key(Handset.SELECT, Handset.DOWN, Handset.SELECT, Handset.BACK);
        Handset.awaitScreen(2);
        final DataInputStream settings = Handset.read("LISETRS");
        assertEquals(0, settings.readByte());
        assertTrue(settings.readBoolean());
    }
}
