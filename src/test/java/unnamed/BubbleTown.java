package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;

import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertEquals;

import game.ui.BitmapFont2;
import unity.Phone;

/** Drives Bubble Town (bundle menu index 1) past its demo intro and reads what its menu shows. */
final class BubbleTown {
    private BubbleTown() {
    }

    /** Launches it from the bundle menu, with the record stores holding these (when not null), and
     *  waits for the demo's splash at this stage (0 intro, 2 expired). */
    static void launch(Integer plays, byte[] saved, int stage) throws Exception {
        // The bundle is started first so its record stores exist. They are written before the game
        // is chosen and reads them.
        javax.microedition.lcdui.List list = Phone.menu(Collections.<String, String>emptyMap());
        if (plays != null) {
            // The play count is a 4-byte big-endian int: 3 becomes 00 00 00 03.
            write("UN_BubbleTown", java.nio.ByteBuffer.allocate(4).putInt(plays).array());
        }
        if (saved != null) {
            write("BubbleTown", saved);
        }
        Phone.choose(list, 1, "Ok");
        // Waiting for "ready" as well as the stage makes the next key reach a splash that takes
        // it.
        Phone.waitFor("the demo splash", () -> Phone.current() instanceof ObrBT.SplashCanvas
                && ((ObrBT.SplashCanvas) Phone.current()).stage == stage && Boolean.TRUE.equals(get(Phone.current(), "ready")), 5000);
    }

    private static void write(String name, byte[] record) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // The record always has id 1: an existing one is overwritten, otherwise the first record
        // added to a store gets id 1.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
        } else {
            store.addRecord(record, 0, record.length);
        }
        store.closeRecordStore();
    }

    /** The saved settings record as Hud writes it: version, language, then the progress. */
    static byte[] saved(String version, int language, int playerCount, int phase, int stage) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(version);
        out.writeByte(language);
        // Six ints follow the language byte. LevelEndTest reads the second and fifth.
        for (int v : new int[] {0, playerCount, 0, phase, stage, 1}) {
            out.writeInt(v);
        }
        return bytes.toByteArray();
    }

    static DataInputStream read(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            // The record's bytes are fetched before the store closes; the stream reads them
            // afterwards.
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
    }

    /** Plays past the demo intro and waits for the menu's state. */
    static void play(Integer plays, byte[] saved, int state) throws Exception {
        launch(plays, saved, 0);
        // The right soft key leaves the intro for the game.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the game canvas", () -> Phone.current() instanceof game.ui.Game, 5000);
        await(state);
    }

    /** Plays on to the main menu: English (when asked), no sound. */
    static void mainMenu() throws Exception {
        play(null, null, 9);
        Phone.waitFor("the language or sound question", () -> state() == 12 || state() == 13, 6000);
        // The language question may not come. When it does, the left soft key takes the first
        // item, English.
        if (state() == 12) {
            Phone.press(Phone.SOFT_LEFT);
            await(13);
        }
        // Down then the left soft key picks the second answer, no sound.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        await(11);
    }

    /** Plays on from the main menu into a new game's first level. */
    static game.ui.GameCore newGame() throws Exception {
        choose("NEW GAME");
        Phone.waitFor("the story or the question over saved progress", () -> state() == 8 || state() == 31, 3000);
        // With saved progress a question comes before the story; YES starts over.
        if (state() == 31) {
            choose("YES");
            await(8);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the playfield", () -> core() != null, 3000);
        return core();
    }

    static game.ui.GameCore core() {
        return (game.ui.GameCore) get(ObrBT.instance.gameCanvas, "core");
    }

    static Object menu() {
        return get(ObrBT.instance.gameCanvas, "menu");
    }

    /** The menu's state, read between two of the canvas's ticks: a tick sets the state first and then what it shows. */
    static int state() {
        // Holding the canvas's lock keeps the read from falling between a tick setting the state
        // and what it shows.
        synchronized (get(ObrBT.instance.gameCanvas, "lock")) {
            return (Integer) get(menu(), "screenState");
        }
    }

    static void await(int state) {
        // Each part is null-checked because the canvas and its menu appear some time after the
        // game starts.
        Phone.waitFor("menu state " + state, () -> ObrBT.instance != null && ObrBT.instance.gameCanvas != null
                && get(ObrBT.instance.gameCanvas, "menu") != null && state() == state, 6000);
    }

    /** The title banner's text. */
    static String banner() {
        byte[] text = (byte[]) get(menu(), "bannerBytes");
        return text == null ? null : BitmapFont2.decodeText(text);
    }

    /** The menu list's items, as text without switch markers. */
    static String items() {
        StringBuilder s = new StringBuilder();
        for (byte[] item : (byte[][]) get(game.ui.PetScene.class, "items")) {
            // Items are joined with commas and selectedItem splits at them, so an item holding a
            // comma would shift the indexes.
            s.append(s.length() == 0 ? "" : ",").append(BitmapFont2.decodeText(item).replaceAll("[\\x1c-\\x1e]", ""));
        }
        return s.toString();
    }

    /** Moves the list's choice to the item with this text and fires it. */
    static void choose(String item) {
        // At most 8 presses. The assertion fails if the item was not reached.
        for (int i = 0; i < 8 && !selectedItem().equals(item); i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(item, selectedItem());
        Phone.press(Phone.FIRE);
    }

    static int selected() {
        return (Integer) get(game.ui.PetScene.class, "selected");
    }

    static String selectedItem() {
        return items().split(",")[selected()];
    }

    /** The text laid over the screen (about, questions, story), lines joined by spaces. */
    static String layer() {
        StringBuilder s = new StringBuilder();
        for (byte[] line : (byte[][]) get(menu(), "layerBytes")) {
            s.append(s.length() == 0 ? "" : " ").append(BitmapFont2.decodeText(line));
        }
        return s.toString();
    }

    static Object get(Object owner, String name) {
        try {
            // A Class looks up a static field, and any other owner an instance field. Only fields
            // declared on that exact class are found.
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
