/*
 * Starts the game once per JVM in MicroEmulator, on its own thread, with an in-memory record store
 * and the system class loader running the class Midlet. A daemon watcher polls
 * PuzzleGame.currentState and GameEngine.currentMusic every millisecond and appends each change to
 * log. The static block returns only once Midlet.screen exists, so the first test that touches
 * Phone waits for the game. The helpers then press keys through keyPressed on the caller's thread,
 * read private statics of PuzzleGame by reflection, poll conditions against a deadline, and open
 * the save store.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the game once per JVM in MicroEmulator, as the phone does, and presses its keys the way the
 * emulator delivers them.
 */
final class Phone {
    /**
     * Navigation and soft keys use these negative codes; digit keys use the Canvas KEY_NUM
     * constants.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, SELECT = -7;

    /** The states and tracks the game went through since it started, in order: "s0", "s1", "m0", ... */
    static final Vector log = new Vector();

    static {
        // Threads of their own classes: a lambda here would wait for this class to finish starting.
        new Thread() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet"});
            }
        }.start();
        Thread watcher = new Thread() {
            public void run() {
                // PuzzleGame is first touched once the game built its screen, so its fonts are set.
                while (Midlet.screen == null) {
                    pause(1);
                }
                // Starting at -1 makes the first state and track get logged. A state that lasts
                // less than one poll may never appear in the log.
                int state = -1, music = -1;
                while (true) {
                    if (PuzzleGame.currentState != state) {
                        log.addElement("s" + (state = PuzzleGame.currentState));
                    }
                    if (GameEngine.currentMusic != music) {
                        log.addElement("m" + (music = GameEngine.currentMusic));
                    }
                    pause(1);
                }
            }
        };
        // As a daemon, the endless watcher loop does not keep the JVM alive once the tests finish.
        watcher.setDaemon(true);
        watcher.start();
        waitFor("the screen", () -> Midlet.screen != null);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The 30-second deadline turns a hang into a failed assertion that names what was awaited.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(5);
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            // Keys go straight to keyPressed on the calling thread, so whatever the key changes is
            // done by the time press returns.
            Midlet.screen.keyPressed(key);
        }
    }

    /** A private field of PuzzleGame. */
    static Object get(String name) {
        try {
            Field field = PuzzleGame.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are static, so no instance is needed; only fields declared by PuzzleGame
            // itself can be found.
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static int i(String name) {
        return ((Integer) get(name)).intValue();
    }

    static void waitForMenu() {
        // The menu counts as ready only in state 2, with stage at 16 and no pending action delay.
        waitFor("the menu", () -> PuzzleGame.currentState == 2 && i("stage") == 16 && i("actionDelay") == -1);
    }

    /** Moves to a menu item with the right key and runs it with the given key. */
    static void open(int item, int key) {
        waitForMenu();
        // At most six presses, one full turn of the six items, so a missing item cannot loop
        // forever.
        for (int n = 0; n < 6 && i("menuSelection") != item; n++) {
            press(RIGHT);
        }
        press(key);
        // The chosen item runs only after the menu's delay, which ends with actionDelay back at
        // -1.
        waitFor("menu item " + item + " to run", () -> i("actionDelay") == -1);
    }

    static void waitForBoard() {
        waitFor("an idle board", () -> PuzzleGame.currentState == 7 && PuzzleGame.slideTimer == 0
                && PuzzleGame.checkTimer == 0 && PuzzleGame.wrongTimer == 0
                && PuzzleGame.slotPieces[3] == -1);
    }

    /** Builds an arrangement: 4/6 and 5 in even slots, left/right and fire in odd ones. */
    static void place(int code) {
        waitForBoard();
        for (int slot = 0; slot < 4; slot++) {
            // Each slot takes two bits of the code. Variant 3 is reached with one press left, and
            // 1 or 2 with presses right. For code 77 the slots get 1, 3, 0 and 1.
            int variant = code >> slot * 2 & 3;
            boolean digits = slot % 2 == 0;
            if (variant == 3) {
                press(digits ? Canvas.KEY_NUM4 : LEFT);
            }
            for (int n = 0; n < variant && variant != 3; n++) {
                press(digits ? Canvas.KEY_NUM6 : RIGHT);
            }
            press(digits ? Canvas.KEY_NUM5 : FIRE);
        }
    }

    static RecordStore store() throws Exception {
        // False means the store is never created here; opening fails if it does not exist.
        return RecordStore.openRecordStore("PuzzleSaveData", false);
    }

    static String record(int id) throws Exception {
        RecordStore store = store();
        try {
            // The record bytes are decoded with the platform's default charset.
            return new String(store.getRecord(id));
        } finally {
            store.closeRecordStore();
        }
    }
}
