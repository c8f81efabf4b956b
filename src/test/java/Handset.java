import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, once per test JVM (the game keeps all its
 * state in statics), with record stores in memory, and drives it as a player does: the handset's
 * raw key codes go through the emulator's display, so they reach keyPressed in turn with paint.
 */
final class Handset
{
    static final int LEFT = -2, RIGHT = -5, UP = -1, DOWN = -6, SELECT = -20, MENU = -21, BACK = -22;

    private Handset()
    {
    }

    /** Starts the MIDlet; stores holds name, record pairs written before it starts. */
    static void start(final Object... stores) throws Exception
    {
        new Headless();
        final Common emulator = (Common) MIDletBridge.getMicroEmulator();
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--device",
                                                          "org/microemu/device/default/handset.xml",
                                                          "--appclassloader", "system", "Midlet")),
                            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                            J2SEDevice.class);
        for(int i = 0; i < stores.length; i += 2)
        {
            write((String) stores[i], (byte[]) stores[i + 1]);
        }
        emulator.initMIDlet(true);
    }

    /** Presses and releases each key, then waits until the game has handled them. */
    static void key(final int... codes) throws Exception
    {
        for(final int code : codes)
        {
            press(code);
        }
        between(() -> true);
    }

    /** Queues a press and a release of the key for the game. */
    static void press(final int code)
    {
        final DisplayAccess display = MIDletBridge.getMIDletAccess(Midlet.instance).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
    }

    /** Evaluates the condition on the thread that paints, between two frames. */
    static boolean between(final BooleanSupplier condition) throws Exception
    {
        final boolean[] result = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Midlet.instance).callSerially(() ->
        {
            result[0] = condition.getAsBoolean();
            done.countDown();
        });
        assertTrue("the game's event thread does not answer", done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    /** Polls until the condition holds; the game runs on its own frames. */
    static void await(final String what, final BooleanSupplier condition) throws Exception
    {
        final long end = System.currentTimeMillis() + 15000;
        while(between(condition) == false)
        {
            if(System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void awaitScreen(final int screen) throws Exception
    {
        await("screen " + screen, () -> LinesGame.screenState == screen);
    }

    /** A static field of LinesGame, private ones too. */
    @SuppressWarnings("unchecked")
    static <T> T get(final String name)
    {
        try
        {
            final Field field = LinesGame.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(null);
        }
        catch(final ReflectiveOperationException ex)
        {
            throw new AssertionError(ex);
        }
    }

    static int num(final String name)
    {
        return ((Number) get(name)).intValue();
    }

    static long time(final String name)
    {
        return ((Number) get(name)).longValue();
    }

    static boolean flag(final String name)
    {
        return (Boolean) get(name);
    }

    static byte[][] board()
    {
        return get("board");
    }

    /** On the main menu: slides to the item, then selects it. */
    static void choose(final int item) throws Exception
    {
        awaitScreen(2);
        while(num("menuIndex") != item)
        {
            slide(RIGHT);
        }
        key(SELECT);
    }

    /** On the main menu: waits for the last slide to end, then presses the key. */
    static void slide(final int code) throws Exception
    {
        await("menu slide", () -> num("scrollStep") == 0);
        key(code);
    }

    /** Leaves a game (pause, quit) or a sub-screen for the main menu. */
    static void toMenu() throws Exception
    {
        if(LinesGame.screenState == 3)
        {
            if(flag("paused") == false)
            {
                key(MENU);
            }
            key(UP, SELECT);
        }
        else
        if(LinesGame.screenState != 2)
        {
            key(BACK);
        }
        awaitScreen(2);
    }

    /** Record 1 of a store, or null when the store has none. */
    static DataInputStream read(final String name)
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore(name, false);
            final byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        catch(final Exception ex)
        {
            return null;
        }
    }

    /** Replaces a store with one record. */
    static void write(final String name, final byte[] data) throws Exception
    {
        RecordStore.openRecordStore(name, true).closeRecordStore();
        RecordStore.deleteRecordStore(name);
        final RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    /**
     * A saved game in saveGame's layout: board[col][row], score, mode, palette 1, 7 seconds, four
     * next colours 1, 2, 3, 4 and the queue of (col, row, colour) triples.
     */
    static byte[] savedGame(final byte[][] board, final int mode, final int score, final int... queue) throws Exception
    {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);
        int filled = 0;
        for(final byte[] column : board)
        {
            for(final byte cell : column)
            {
                out.writeByte(cell);
                filled += cell > 0 ? 1 : 0;
            }
        }
        out.writeInt(score);
        out.writeByte(mode);
        out.writeByte(1);
        out.writeInt(7);
        out.write(new byte[] {1, 2, 3, 4});
        out.writeShort(filled);
        out.writeByte(queue.length);
        for(final int value : queue)
        {
            out.writeByte(value);
        }
        return buffer.toByteArray();
    }

    /** A high-score table in saveHighScores' layout: name, score for each of the three places. */
    static byte[] highScores(final Object... table) throws Exception
    {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);
        for(int i = 0; i < 6; i += 2)
        {
            out.writeUTF((String) table[i]);
            out.writeInt((Integer) table[i + 1]);
        }
        return buffer.toByteArray();
    }

    /** Writes the saved game and continues it from the main menu, as a player does. */
    static void play(final byte[] saved) throws Exception
    {
        toMenu();
        write("LINESRS", saved);
        // The menu offers Continue once it is entered again
        choose(2);
        key(BACK);
        choose(0);
        awaitScreen(3);
    }

    /** Moves the cursor to (col, row) and presses select there. */
    static void selectCell(final int col, final int row) throws Exception
    {
        while(num("cursorCol") != col)
        {
            key(num("cursorCol") < col ? RIGHT : LEFT);
        }
        while(num("cursorRow") != row)
        {
            key(num("cursorRow") < row ? DOWN : UP);
        }
        key(SELECT);
    }

    /** Selects the ball at one cell, sends it to another, and waits until the turn is over. */
    static void move(final int fromCol, final int fromRow, final int toCol, final int toRow) throws Exception
    {
        selectCell(fromCol, fromRow);
        selectCell(toCol, toRow);
        await("the turn", () -> flag("ballMoving") == false && num("removedCount") == 0
                                && num("spawnPhase") == 0 && flag("needsRecalc") == false);
    }
}
