/*
 * Drives one running copy of the game through the Phone helpers: each test presses keys, waits on
 * static fields of PuzzleGame, GameEngine and GameScreen, and checks screens, music, the unlock
 * bits and the save store. The running game is shared, so each test starts from where the previous
 * one left it, usually the menu. Tests that overwrite GameEngine.unlockedBits or GameEngine.player
 * put the saved values back before they end. The store keeps the volume level as text in record 1,
 * and the 19×4 unlock words as text in records 2 to 77.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One game runs for the whole class, so the tests go in name order: the screens and the music, then
 * the rules they rest on, and last the exit, which ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Phone.store opens the store without creating it, so this throws if the store is missing; the
     * finally closes it so no check leaves the store open.
     */
    private static int records() throws Exception {
        RecordStore store = Phone.store();
        try {
            return store.getNumRecords();
        } finally {
            store.closeRecordStore();
        }
    }

    private static boolean unlocked(int group, int code) {
        // Each group keeps its codes in four longs: word code/64, bit code%64. The shift binds
        // after %, so for code 77 this tests word 1, bit 13.
        return (GameEngine.unlockedBits[group][code / 64] & 1L << code % 64) != 0;
    }

    /**
     * Puts a recorder between the game and the playing track (MicroEmulator's VolumeControl keeps no
     * level to read back) and returns the levels set through it.
     */
    private static Vector recordVolume(Player real) {
        Vector levels = new Vector();
        ClassLoader loader = GameTest.class.getClassLoader();
        // Every call, not only setLevel, is forwarded to the control the real player hands out at
        // that moment, so the volume still changes while each level is recorded in order.
        Object control = Proxy.newProxyInstance(loader, new Class[] {VolumeControl.class}, (proxy, method, args) -> {
            if (method.getName().equals("setLevel")) {
                levels.addElement(args[0]);
            }
            return method.invoke(real.getControl("VolumeControl"), args);
        });
        // Only getControl is intercepted, and it returns the recorder whatever name is asked for;
        // every other call goes to the real player. The caller must put the real player back into
        // GameEngine.player.
        GameEngine.player = (Player) Proxy.newProxyInstance(loader, new Class[] {Player.class},
                (proxy, method, args) -> method.getName().equals("getControl") ? control : method.invoke(real, args));
        return levels;
    }

    /**
     * -1 marks a slot with no piece, and the cursor returns to slot 0 on a fresh board.
     */
    private static void assertEmptyBoard() {
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(-1, PuzzleGame.slotPieces[slot]);
        }
        assertEquals(0, Phone.i("cursorSlot"));
    }

    private static void waitForNewBoard(String what) {
        // A positive slideTimer while the last slot is empty means the old board has been cleared
        // and the next one is sliding in.
        Phone.waitFor(what, () -> PuzzleGame.slideTimer > 0 && PuzzleGame.slotPieces[3] == -1);
    }

    private static long[][] copyBits() {
        // Each row is cloned so that Arrays.fill or writes on the live rows cannot alter the saved
        // copy; callers restore it row by row.
        long[][] copy = new long[19][];
        for (int g = 0; g < 19; g++) {
            copy[g] = GameEngine.unlockedBits[g].clone();
        }
        return copy;
    }

    @Test
    public void test01StartUpPlaysTheIntroAndCreatesTheStore() throws Exception {
        Phone.waitForMenu();
        // Track 1 is taken as the menu track here: later tests expect it after leaving the game or
        // the album.
        Phone.waitFor("track 1", () -> Phone.log.contains("m1"));
        Vector states = new Vector(), tracks = new Vector();
        // A snapshot of the log, since the watcher thread keeps adding to it; "s" entries are
        // states and "m" entries are tracks.
        for (Object entry : Phone.log.toArray()) {
            (entry.toString().startsWith("s") ? states : tracks).addElement(entry);
        }
        // Start-up passes through states 0, 1, 9 in that order before reaching the menu at state
        // 2.
        assertEquals("[s0, s1, s9, s2]", states.subList(0, 4).toString());
        assertEquals("[m0, m1]", tracks.subList(0, 2).toString());
        assertEquals(55, PuzzleGame.introFrame);
        assertNotNull(GameEngine.introTileImages[11]);
        assertNotNull(GameEngine.characters[19]);
        // A new store is made with only the level record, holding the default level 2 as text.
        assertEquals(1, records());
        assertEquals("2", Phone.record(1));
        assertEquals(2, GameEngine.volumeLevel);
    }

    @Test
    public void test02MenuMovesWithWraparoundAndRunsTheItemAfterTheDelay() {
        Phone.waitForMenu();
        assertEquals(0, Phone.i("menuSelection"));
        // The menu has six items, 0 to 5: LEFT from 0 wraps to 5, and KEY_NUM6 from 5 wraps back
        // to 0.
        Phone.press(Phone.LEFT);
        assertEquals(5, Phone.i("menuSelection"));
        Phone.press(Canvas.KEY_NUM6);
        assertEquals(0, Phone.i("menuSelection"));
        // From 0: KEY_NUM4 wraps to 5, RIGHT wraps to 0, then two KEY_NUM6 presses reach 2.
        Phone.press(Canvas.KEY_NUM4, Phone.RIGHT, Canvas.KEY_NUM6, Canvas.KEY_NUM6);
        assertEquals(2, Phone.i("menuSelection"));
        Phone.press(Canvas.KEY_NUM5);
        // The choice does not run at once: the state stays 2 until the menu's delay has passed,
        // and only then becomes 5.
        assertEquals(2, PuzzleGame.currentState);
        Phone.waitFor("the volume screen", () -> PuzzleGame.currentState == 5);
        Phone.press(Phone.BACK);
        assertEquals(2, PuzzleGame.currentState);
    }

    @Test
    public void test03PuzzleShowsWrongMarksThenUnlocksTheSolvedArrangement() throws Exception {
        Phone.open(0, Phone.FIRE);
        Phone.waitForBoard();
        int track = GameEngine.currentMusic;
        assertTrue(track >= 2 && track <= 11);
        int target = PuzzleGame.targetCode, group = Phone.i("groupIndex");
        assertFalse(unlocked(group, target));

        // XOR with 2 flips bit 1, which changes only slot 0's variant, so exactly one slot is
        // wrong. For target 77, slot 0 gets 3 instead of 1.
        Phone.place(target ^ 2);
        // After four placements the cursor sits past the last slot, at 4.
        assertEquals(4, Phone.i("cursorSlot"));
        Phone.waitFor("the wrong marks", () -> PuzzleGame.wrongTimer > 0);
        assertFalse((Boolean) Phone.get("correct"));
        // & binds before ^, so this is slot 0's wrong variant; the loop below checks that the
        // other slots hold the target's own two-bit variants.
        assertEquals(target & 3 ^ 2, PuzzleGame.slotPieces[0]);
        for (int slot = 1; slot < 4; slot++) {
            assertEquals(target >> slot * 2 & 3, PuzzleGame.slotPieces[slot]);
        }
        waitForNewBoard("the board to clear");
        // A wrong answer keeps the same target and only empties the board.
        assertEquals(target, PuzzleGame.targetCode);
        assertEmptyBoard();

        Phone.place(target);
        assertTrue((Boolean) Phone.get("correct"));
        assertTrue((Boolean) Phone.get("newlyUnlocked"));
        assertTrue(unlocked(group, target));
        // The store holds the level record only, so the bit stays in memory until the game is left.
        assertEquals(1, records());
        waitForNewBoard("the next target");
        // The next target is always one still locked in its group.
        assertFalse(unlocked(Phone.i("groupIndex"), PuzzleGame.targetCode));
        assertEmptyBoard();
    }

    @Test
    public void test04LeavingWritesTheUnlockRecordsOnceAndReentersOnAnEmptyBoard() throws Exception {
        Phone.waitForBoard();
        // KEY_NUM6 then KEY_NUM5 places variant 1 in slot 0, and FIRE places variant 0 in slot 1,
        // so the cursor ends at slot 2.
        Phone.press(Canvas.KEY_NUM6, Canvas.KEY_NUM5, Phone.FIRE);
        assertEquals(2, Phone.i("cursorSlot"));
        Phone.press(Phone.SELECT);
        assertTrue(PuzzleGame.paused);
        // After the second SELECT and a BACK the game is still paused and still in state 7, so
        // leaving takes one more BACK.
        Phone.press(Phone.SELECT, Phone.BACK);
        assertTrue(PuzzleGame.paused);
        assertEquals(7, PuzzleGame.currentState);
        Phone.press(Phone.BACK);
        // Leaving moves to state 8, switches to track 1 and lets go of the piece and pause images.
        assertEquals(8, PuzzleGame.currentState);
        assertEquals(1, GameEngine.currentMusic);
        assertNull(GameEngine.pieceImages[0]);
        assertNull(GameEngine.pause);
        Phone.waitForMenu();
        // Leaving writes 76 unlock records after the level record: 1 + 19 × 4 = 77.
        assertEquals(77, records());
        for (int id = 2; id <= 77; id++) {
            // Record id maps to group (id-2)/4 and word (id-2)%4; for example id 77 is group 18,
            // word 3.
            assertEquals(String.valueOf(GameEngine.unlockedBits[(id - 2) / 4][(id - 2) % 4]), Phone.record(id));
        }

        Phone.open(0, Phone.FIRE);
        Phone.waitFor("the game", () -> PuzzleGame.currentState == 7);
        // The half-built board from before leaving is gone when the game is entered again.
        assertEmptyBoard();
        Phone.waitForBoard();
        int target = PuzzleGame.targetCode, group = Phone.i("groupIndex");
        Phone.place(target);
        assertTrue(unlocked(group, target));
        // For example, group 7 and target 77 give 2 + 28 + 1 = 31.
        int id = 2 + group * 4 + target / 64;
        // Once the store holds all 77 records, a new unlock reaches its record at once, without
        // leaving the game.
        assertEquals(String.valueOf(GameEngine.unlockedBits[group][target / 64]), Phone.record(id));

        Phone.waitForBoard();
        Phone.press(Phone.BACK, Phone.BACK);
        // From an idle board two BACK presses reach state 10, and not state 8 as in the paused
        // exit above.
        assertEquals(10, PuzzleGame.currentState);
        Phone.waitForMenu();
        // Leaving again rewrites the existing records rather than adding more.
        assertEquals(77, records());
    }

    @Test
    public void test05AlbumStepsThroughGroupsAndTracks() {
        int first = 0;
        // Finds the first group with any bit set. The earlier tests unlocked at least one code, so
        // the loop stops before running past group 18.
        while (GameEngine.unlockedBits[first][0] == 0 && GameEngine.unlockedBits[first][1] == 0
                && GameEngine.unlockedBits[first][2] == 0 && GameEngine.unlockedBits[first][3] == 0) {
            first++;
        }
        Phone.open(1, Phone.FIRE);
        assertEquals(6, PuzzleGame.currentState);
        // The album opens on the first group that has anything unlocked.
        assertEquals(first, Phone.i("imageIndex"));
        assertFalse((Boolean) Phone.get("groupEmpty"));
        assertEquals(Phone.i("albumTrack"), GameEngine.currentMusic);
        for (int n = 0; n < 19; n++) {
            // Nineteen presses each way show that the group index stops at 0 and at 18 instead of
            // wrapping.
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, Phone.i("imageIndex"));
        for (int n = 0; n < 19; n++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(18, Phone.i("imageIndex"));
        for (int n = 18; n > first; n--) {
            Phone.press(Canvas.KEY_NUM4);
        }
        assertEquals(first, Phone.i("imageIndex"));
        // FIRE enters the group on one of its unlocked codes.
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("inPuzzle"));
        assertTrue(unlocked(first, Phone.i("pieceIndex")));

        // POUND steps the album track up to 12, and one more press wraps it to 1; STAR wraps from
        // 1 back to 12.
        for (int n = Phone.i("albumTrack"); n < 12; n++) {
            Phone.press(Canvas.KEY_POUND);
        }
        Phone.press(Canvas.KEY_POUND);
        assertEquals(1, GameEngine.currentMusic);
        Phone.press(Canvas.KEY_STAR);
        assertEquals(12, GameEngine.currentMusic);

        Phone.press(Phone.BACK);
        assertFalse((Boolean) Phone.get("inPuzzle"));
        // Returning from the pieces to the group view leaves a preview image loaded.
        assertNotNull(GameEngine.previewImage);
        assertEquals(6, PuzzleGame.currentState);
        Phone.press(Phone.BACK);
        assertEquals(2, PuzzleGame.currentState);
        // Leaving the album brings the menu track back.
        assertEquals(1, GameEngine.currentMusic);
    }

    @Test
    public void test06VolumeIsClampedAndAppliedAtOnce() {
        Phone.open(2, Phone.SELECT);
        assertEquals(5, PuzzleGame.currentState);
        assertEquals(2, GameEngine.volumeLevel);
        Player track = GameEngine.player;
        Vector levels = recordVolume(track);
        // Each press sets the player's level even when volumeLevel is already at 0 or 3. That is
        // why 0 and 100 each appear twice in the recorded list, with levels 0 to 3 recorded as 0,
        // 33, 66 and 100.
        Phone.press(Phone.LEFT);
        assertEquals(1, GameEngine.volumeLevel);
        Phone.press(Canvas.KEY_NUM4, Canvas.KEY_NUM4);
        assertEquals(0, GameEngine.volumeLevel);
        Phone.press(Phone.RIGHT, Canvas.KEY_NUM6, Phone.RIGHT, Canvas.KEY_NUM6);
        assertEquals(3, GameEngine.volumeLevel);
        Phone.press(Phone.LEFT);
        assertEquals("[33, 0, 0, 33, 66, 100, 100, 66]", levels.toString());
        // The real player goes back before leaving the screen, so the proxy never outlives this
        // test.
        GameEngine.player = track;
        Phone.press(Phone.BACK);
        assertEquals(2, PuzzleGame.currentState);
    }

    @Test
    public void test07HelpIsWrappedTo160AndPagedWithinBothEnds() {
        Phone.open(3, Canvas.KEY_NUM5);
        assertEquals(4, PuzzleGame.currentState);
        String text = (String) Phone.get("HELP_TEXT");
        Vector lines = (Vector) Phone.get("textLines");
        // textLines holds line start offsets, followed by one final entry equal to the text
        // length.
        assertEquals(text.length(), ((Integer) lines.lastElement()).intValue());
        for (int k = 0; k + 1 < lines.size(); k++) {
            String line = text.substring((Integer) lines.elementAt(k), (Integer) lines.elementAt(k + 1));
            // Line width is measured without the newline character.
            assertTrue(line, GameEngine.font.stringWidth(line.replace("\n", "")) <= 160);
        }
        // lines.size() - 1 is the line count, so last is the highest scroll index that still fills
        // a page.
        int page = Phone.i("visibleLines"), last = lines.size() - 1 - page;
        assertTrue(last > 0);
        assertEquals(0, Phone.i("scrollIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.i("scrollIndex"));
        Phone.press(Phone.DOWN);
        // DOWN moves one page, clamped at last.
        assertEquals(Math.min(page, last), Phone.i("scrollIndex"));
        // last/page + 1 presses are always enough to reach the clamp at last.
        for (int n = 0; n <= last / page; n++) {
            Phone.press(Canvas.KEY_NUM8);
        }
        assertEquals(last, Phone.i("scrollIndex"));
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(Math.max(0, last - page), Phone.i("scrollIndex"));
        Phone.press(Phone.UP, Canvas.KEY_NUM2);
        assertEquals(0, Phone.i("scrollIndex"));
        Phone.press(Phone.BACK);
        assertEquals(2, PuzzleGame.currentState);
    }

    @Test
    public void test08AboutScrollsUpAndStartsAgainFromBelow() {
        Phone.open(4, Phone.FIRE);
        assertEquals(3, PuzzleGame.currentState);
        // Lines are spaced fontHeight + 2 apart, so this is the height of the whole text block.
        int height = (((Vector) Phone.get("textLines")).size() - 1) * (GameEngine.fontHeight + 2);
        int[] lowest = {Phone.i("scrollY")};
        Phone.waitFor("the text to start again", () -> {
            int y = Phone.i("scrollY");
            // The text only moves up, so any rise above the lowest y seen means it has started
            // again.
            boolean again = y > lowest[0];
            lowest[0] = Math.min(lowest[0], y);
            return again;
        });
        // It starts again once the last line's bottom has passed the clip top at 40.
        assertTrue(lowest[0] + height > 40 && lowest[0] + height <= 42);
        // It starts again from below, at a y of 183 or more.
        assertTrue(Phone.i("scrollY") >= 183);
        Phone.press(Phone.BACK);
        assertEquals(2, PuzzleGame.currentState);
    }

    @Test
    public void test09StatisticsFreezeTheCountUntilBack() {
        Phone.waitForMenu();
        Phone.waitFor("frames", () -> GameScreen.frames > 20);
        // KEY_NUM0 on the menu opens the statistics view, screenState 3.
        Phone.press(Canvas.KEY_NUM0);
        assertEquals(3, GameScreen.screenState);
        assertTrue(GameScreen.elapsed > 0);
        int frames = GameScreen.frames, tick = Phone.i("animTick");
        // While statistics are shown, the frame count and the animation tick both stand still.
        Phone.pause(300);
        assertEquals(frames, GameScreen.frames);
        assertEquals(tick, Phone.i("animTick"));
        // SELECT does not leave the view; only BACK does.
        Phone.press(Phone.SELECT);
        assertEquals(3, GameScreen.screenState);
        long before = System.currentTimeMillis();
        Phone.press(Phone.BACK);
        assertEquals(0, GameScreen.screenState);
        assertEquals(2, PuzzleGame.currentState);
        // Leaving restarts the count: startTime is taken again and the frame count begins below
        // its frozen value.
        assertTrue(GameScreen.startTime >= before);
        assertTrue(GameScreen.frames < frames);
    }

    @Test
    public void test10HidingIdlesTheGameAndShowingPausesThePuzzle() {
        Phone.open(0, Phone.FIRE);
        Phone.waitForBoard();
        int track = GameEngine.currentMusic;
        Midlet.screen.hideNotify();
        // Hiding stops the music and drops the player, and the frame counter stops advancing.
        assertNull(GameEngine.player);
        Phone.pause(200);
        int frame = Phone.i("frameCounter");
        Phone.pause(300);
        assertEquals(frame, Phone.i("frameCounter"));
        Midlet.screen.showNotify();
        // Showing again restarts the same track and brings the puzzle back paused; SELECT resumes
        // it.
        assertTrue(PuzzleGame.paused);
        assertEquals(track, GameEngine.currentMusic);
        assertEquals(Player.STARTED, GameEngine.player.getState());
        Phone.press(Phone.SELECT);
        Phone.waitFor("frames again", () -> Phone.i("frameCounter") > frame);
        Phone.press(Phone.BACK, Phone.BACK);
        Phone.waitForMenu();
    }

    @Test
    public void test11MusicKeepsOnePlayerAndLoopsAllButTrack0() {
        Player menuTrack = GameEngine.player;
        GameEngine.playMusic(0);
        // Starting a track closes the previous player, so only one player exists at a time.
        assertEquals(Player.CLOSED, menuTrack.getState());
        Player once = GameEngine.player;
        assertEquals(Player.STARTED, once.getState());
        // Track 0 plays once and then leaves the started state.
        Phone.waitFor("track 0 to end", () -> once.getState() != Player.STARTED);
        GameEngine.playMusic(5);
        Player looping = GameEngine.player;
        Phone.pause(2500);
        // Track 5 is still playing after 2.5 seconds.
        assertEquals(Player.STARTED, looping.getState());
        GameEngine.stopMusic();
        assertNull(GameEngine.player);
        assertEquals(Player.CLOSED, looping.getState());
        // stopMusic drops the player but keeps currentMusic, which showNotify uses to resume the
        // same track.
        assertEquals(5, GameEngine.currentMusic);
        // Puts the menu track back for the tests that follow.
        GameEngine.playMusic(1);
    }

    @Test
    public void test12WrapTextBreaksAtNewlinesMovesWordsWholeAndCutsLongOnes() {
        int w = GameEngine.font.stringWidth("x");
        // Offsets start at 0 and end at the length. The newline ends the first line at offset 2,
        // and the second line starts with it.
        assertEquals("[0, 2, 5]", GameEngine.wrapText("ab\ncd", 176).toString());
        // The width is counted in widths of "x". With no space, a seven-character run is cut after
        // five characters.
        assertEquals("[0, 5, 7]", GameEngine.wrapText("1234567", 5 * w).toString());
        // The space stays on the first line and "yyyy" moves down whole.
        assertEquals("[0, 3, 7]", GameEngine.wrapText("xx yyyy", 5 * w).toString());
        // "bcdefg" does not fit on a line of its own, so it is cut in three-character pieces after
        // "a ".
        assertEquals("[0, 2, 5, 8]", GameEngine.wrapText("a bcdefg", 3 * w).toString());
        assertEquals("[0, 3, 6, 8]", GameEngine.wrapText("abcdefgh", 3 * w).toString());
    }

    @Test
    public void test13TargetSearchSkipsUnlockedCodesAndEndsWhenAllAre() {
        long[][] saved = copyBits();
        for (int g = 0; g < 19; g++) {
            Arrays.fill(GameEngine.unlockedBits[g], -1L);
        }
        // Only code 77 is left locked: group 7, word 1, bit 13 (64 + 13).
        GameEngine.unlockedBits[7][1] = ~(1L << 13);
        Phone.open(0, Phone.FIRE);
        Phone.waitForBoard();
        // The search skips every group and code that is already unlocked.
        assertEquals(7, Phone.i("groupIndex"));
        assertEquals(77, PuzzleGame.targetCode);

        // With every code unlocked, placing 77 unlocks nothing new, and the game must still pick a
        // target and build boards, both now and on re-entry.
        GameEngine.unlockedBits[7][1] = -1L;
        Phone.place(77);
        assertFalse((Boolean) Phone.get("newlyUnlocked"));
        waitForNewBoard("a target among all unlocked");
        Phone.waitForBoard();
        Phone.press(Phone.BACK, Phone.BACK);
        Phone.open(0, Phone.FIRE);
        Phone.waitForBoard();
        Phone.press(Phone.BACK, Phone.BACK);
        Phone.waitForMenu();
        for (int g = 0; g < 19; g++) {
            GameEngine.unlockedBits[g] = saved[g];
        }
    }

    @Test
    public void test14AlbumStepsOverLockedCodesWithWraparound() {
        long[][] saved = copyBits();
        for (int g = 0; g < 19; g++) {
            GameEngine.unlockedBits[g] = new long[4];
        }
        Phone.open(1, Phone.FIRE);
        assertEquals(0, Phone.i("imageIndex"));
        // With nothing unlocked the album opens at group 0, marks it empty, and FIRE does not
        // enter it.
        assertTrue((Boolean) Phone.get("groupEmpty"));
        Phone.press(Phone.FIRE, Phone.BACK);
        assertEquals(2, PuzzleGame.currentState);

        GameEngine.unlockedBits[4][0] = 1L << 5;
        // Group 4 gets codes 5 (word 0, bit 5) and 200 (word 3, bit 8: 192 + 8).
        GameEngine.unlockedBits[4][3] = 1L << 8;
        Phone.open(1, Phone.FIRE);
        // Group 4 is now the first one with an unlocked code.
        assertEquals(4, Phone.i("imageIndex"));
        Phone.press(Phone.LEFT);
        assertTrue((Boolean) Phone.get("groupEmpty"));
        Phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get("inPuzzle"));
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(5, Phone.i("pieceIndex"));
        Phone.press(Phone.RIGHT);
        // RIGHT skips every locked code between 5 and 200; RIGHT and LEFT then wrap between these
        // two codes.
        assertEquals(200, Phone.i("pieceIndex"));
        Phone.press(Canvas.KEY_NUM6);
        assertEquals(5, Phone.i("pieceIndex"));
        Phone.press(Phone.LEFT);
        assertEquals(200, Phone.i("pieceIndex"));
        Phone.press(Phone.BACK, Phone.BACK);
        for (int g = 0; g < 19; g++) {
            GameEngine.unlockedBits[g] = saved[g];
        }
    }

    @Test
    public void test15LoadRecordsReadsAFullStoreAndStartsANewOne() throws Exception {
        Phone.waitForMenu();
        RecordStore store = Phone.store();
        store.setRecord(1, "3".getBytes(), 0, 1);
        // Record 24 is group 5, word 2.
        store.setRecord(2 + 5 * 4 + 2, "12345".getBytes(), 0, 5);
        store.setRecord(77, "-9".getBytes(), 0, 2);
        store.closeRecordStore();
        GameEngine.unlockedBits[5][2] = 0;
        GameEngine.loadRecords();
        // Records are parsed as numbers from text, negative values included.
        assertEquals(3, GameEngine.volumeLevel);
        assertEquals(12345, GameEngine.unlockedBits[5][2]);
        assertEquals(-9, GameEngine.unlockedBits[18][3]);

        RecordStore.deleteRecordStore("PuzzleSaveData");
        // With the store deleted, loading starts a new store holding only the level record, and
        // resets the level to 2.
        GameEngine.loadRecords();
        assertEquals(2, GameEngine.volumeLevel);
        assertEquals(1, records());
        assertEquals("2", Phone.record(1));
    }

    @Test
    public void test16ExitEndsTheThreadSavesTheLevelAndNotifiesTheHost() throws Exception {
        MIDlet midlet = GameScreen.midlet;
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        Phone.open(2, Phone.FIRE);
        // Lowers the level from 2 to 1 before exiting, so the saved level can be checked
        // afterwards.
        Phone.press(Phone.LEFT, Phone.BACK);
        Phone.open(5, Phone.FIRE);
        // Exit hands control back to the emulator host, so its current MIDlet changes.
        Phone.waitFor("the host", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(GameScreen.running);
        assertNull(GameEngine.player);
        assertEquals("1", Phone.record(1));
    }
}
