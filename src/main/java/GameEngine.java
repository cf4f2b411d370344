/*
 * Holds the shared static state for the game: the fixed key and screen layout, fonts, the menu and
 * game images, the music player and the saved settings. Images are loaded and released in groups,
 * so a screen calls the matching load method before drawing and the release method when it leaves.
 * Several groups write the same fields, so releasing one group can null images that another group
 * loaded. playMusic and stopMusic own the single Player, and loadRecords and saveRecords move
 * volumeLevel and unlockedBits to and from the record store. The drawing helpers work in the
 * 204-pixel layout coordinates set up by the translate in GameScreen.paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameEngine {
    // 4 screen layouts: height, keyUp, keyDown, keyLeft, keyRight, keyFire, keyBack, keySelect, mirrored
    private static final int[][] layouts = {
        {208, -1, -2, -3, -4, -5, -6, -7, 1},
        {220, -1, -2, -3, -4, -5, -6, -7, 1},
        {204, 1, 6, 2, 5, 20, 22, 21, 0},
        {204, -1, -6, -2, -5, -20, -22, -21, 1}
    };

    /**
     * Every constant below reads row 0 of layouts, which gives height 208, negative key codes,
     * mirrored true and softKeysSwapped false.
     */
    public static final int screenHeight = layouts[0][0];
    /**
     * Centers the 204-pixel layout vertically: with height 208 this is (208 - 204) / 2 = 2, and it
     * would be 0 for the 204-high rows.
     */
    public static final int screenOffsetY = (screenHeight - 204) / 2;

    public static final int keyUp = layouts[0][1];
    public static final int keyDown = layouts[0][2];
    public static final int keyLeft = layouts[0][3];
    public static final int keyRight = layouts[0][4];
    public static final int keyFire = layouts[0][5];
    public static final int keyBack = layouts[0][6];
    public static final int keySelect = layouts[0][7];
    public static final boolean mirrored = layouts[0][8] == 1;
    public static final boolean softKeysSwapped = !mirrored;

    public static Font font;
    public static Font softKeyFont;
    public static int fontHeight;

    public static Image logoA;
    public static Image logoB;
    public static Image softKey;

    /**
     * Array sizes of 12 tiles, 20 characters and 4 pieces match the loop bounds in the load and
     * release methods.
     */
    public static Image[] introTileImages = new Image[12];
    public static Image[] characters = new Image[20];
    public static Image titleStripImage;
    public static Image normalHand;
    public static Image downHand;
    public static Image menuChar;
    public static Image rightArrowImage;
    public static Image leftArrowImage;
    public static Image keyLightImage;
    public static Image horn;
    public static Image hornLine;
    public static Image cardBack;
    public static Image previewImage;
    public static Image pieceImages[] = new Image[4];
    public static Image drum;
    public static Image beatenDrum;
    public static Image leftNormalHand;
    public static Image leftDownHand;
    public static Image questionMark;
    public static Image num;
    public static Image rightMark;
    public static Image wrong;
    public static Image answerMark;
    public static Image circle;
    public static Image backgroundTileImage;
    public static Image added;
    public static Image softKeyHintImage;
    public static Image resumeButton;
    public static Image exitButton;
    public static Image pause;
    public static Image musicKeysImage;
    public static Image songName;
    public static Image digitsImage;
    public static Image enterButton;
    public static Image loading;

    /**
     * -1 means no music. playMusic stores every id it is given, including ids whose player failed
     * to start, so showNotify can restart the same track.
     */
    public static int currentMusic = -1;
    public static Player player;
    public static VolumeControl volumeControl;

    public static RecordStore recordStore;
    public static int volumeLevel;
    /**
     * Filled only by loadRecords; saveRecords writes volumeLevel alone, so changes made here stay
     * in memory.
     */
    public static long[][] unlockedBits = new long[19][4];

    /**
     * Always stops the current player first, so only one Player is open at a time; a negative id
     * just leaves silence.
     */
    public static void playMusic(int musicId) {
        stopMusic();
        if (musicId >= 0) {
            try {
                player = Manager.createPlayer(
                    Midlet.screen.getClass().getResourceAsStream(
                        new StringBuffer().append("/music/").append(musicId).append(".mid").toString()),
                    "audio/midi");
                // Track 0 plays once; every other track loops without end, because a loop count of
                // -1 means indefinitely.
                if (musicId != 0) {
                    player.setLoopCount(-1);
                }
                // realize must come before getControl, since controls cannot be fetched from an
                // unrealized player.
                player.realize();
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                // Maps volumeLevel onto the 0..100 volume scale; the default 2 gives 66 and 3 gives
                // 100.
                volumeControl.setLevel(volumeLevel * 100 / 3);
                player.start();
            } catch (Exception e) {
            }
        }
        // This is set even when creation fails, so a later resume retries the same id.
        currentMusic = musicId;
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                // Closing releases the device resources; nulling the field and requesting gc lets
                // the MIDI data be reclaimed before the next track loads.
                player.close();
                player = null;
                System.gc();
            } catch (Exception e) {
            }
        }
    }

    public static void loadLogos() {
        try {
            logoA = Image.createImage("/pic/menu/logoA.png");
            logoB = Image.createImage("/pic/menu/logoB.png");
        } catch (Exception e) {
        }
    }

    public static void unloadLogos() {
        logoB = null;
        logoA = null;
    }

    public static void loadLoadingOnly() {
        try {
            loading = Image.createImage("/pic/menu/loading.png");
        } catch (Exception e) {
        }
    }

    public static void unloadLoadingOnly() {
        try {
            loading = null;
        } catch (Exception e) {
        }
    }

    /**
     * Everything loads in one try block, so the first missing resource stops the loop and leaves
     * the later tiles at their earlier values.
     */
    public static void loadSharedImages() {
        try {
            loading = Image.createImage("/pic/menu/loading.png");
            for (int i = 0; i < 12; i++) {
                introTileImages[i] = Image.createImage(new StringBuffer().append("/pic/menu/tile").append(i).append(".png").toString());
            }
        } catch (Exception e) {
        }
    }

    public static void releaseSharedImages() {
        try {
            for (int i = 11; i >= 0; i--) {
                introTileImages[i] = null;
            }
            loading = null;
        } catch (Exception e) {
        }
    }

    /**
     * Shares normalHand, downHand, questionMark and softKeyHintImage with loadGameImages.
     * Whichever load runs last owns those fields, and either release method nulls them.
     */
    public static void loadMenuImages() {
        try {
            for (int i = 0; i < 20; i++) {
                characters[i] = Image.createImage(new StringBuffer().append("/pic/menu/char").append(i).append(".png").toString());
            }
            for (int i = 0; i < 12; i++) {
                introTileImages[i] = Image.createImage(new StringBuffer().append("/pic/menu/tile").append(i).append(".png").toString());
            }
            titleStripImage = Image.createImage("/pic/menu/headChar.png");
            normalHand = Image.createImage("/pic/menu/normalHand.png");
            downHand = Image.createImage("/pic/menu/downHand.png");
            menuChar = Image.createImage("/pic/menu/menuChar.png");
            rightArrowImage = Image.createImage("/pic/menu/rightHand.png");
            leftArrowImage = Image.createImage("/pic/menu/leftHand.png");
            keyLightImage = Image.createImage("/pic/menu/right.png");
            horn = Image.createImage("/pic/menu/horn.png");
            hornLine = Image.createImage("/pic/menu/hornLine.png");
            cardBack = Image.createImage("/pic/menu/cardBack.png");
            softKey = Image.createImage("/pic/menu/softKey.png");
            softKeyHintImage = Image.createImage("/pic/menu/pauseSoftKey.png");
            questionMark = Image.createImage("/pic/menu/questionMark.png");
            musicKeysImage = Image.createImage("/pic/menu/playerButton.png");
            songName = Image.createImage("/pic/menu/songName.png");
            digitsImage = Image.createImage("/pic/menu/cardNum.png");
            enterButton = Image.createImage("/pic/menu/enterButton.png");
        } catch (Exception e) {
        }
    }

    public static void releaseMenuImages() {
        enterButton = null;
        digitsImage = null;
        songName = null;
        musicKeysImage = null;
        questionMark = null;
        softKeyHintImage = null;
        softKey = null;
        cardBack = null;
        hornLine = null;
        horn = null;
        keyLightImage = null;
        leftArrowImage = null;
        rightArrowImage = null;
        menuChar = null;
        downHand = null;
        normalHand = null;
        titleStripImage = null;
        // introTileImages are shared with loadSharedImages, so clearing here also drops tiles
        // loaded there.
        for (int i = 11; i >= 0; i--) {
            introTileImages[i] = null;
        }
        for (int i = 19; i >= 0; i--) {
            characters[i] = null;
        }
    }

    /**
     * The whole list sits in one try block, so a failure leaves every field after it untouched.
     */
    public static void loadGameImages() {
        try {
            normalHand = Image.createImage("/pic/menu/normalHand.png");
            downHand = Image.createImage("/pic/menu/downHand.png");
            drum = Image.createImage("/pic/menu/drum.png");
            beatenDrum = Image.createImage("/pic/menu/beatenDrum.png");
            leftNormalHand = Image.createImage("/pic/menu/leftNormalHand.png");
            leftDownHand = Image.createImage("/pic/menu/leftDownHand.png");
            questionMark = Image.createImage("/pic/menu/questionMark.png");
            num = Image.createImage("/pic/menu/num.png");
            rightMark = Image.createImage("/pic/menu/rightMark.png");
            wrong = Image.createImage("/pic/menu/wrong.png");
            answerMark = Image.createImage("/pic/menu/answerMark.png");
            circle = Image.createImage("/pic/menu/circle.png");
            backgroundTileImage = Image.createImage("/pic/menu/rightChar.png");
            added = Image.createImage("/pic/menu/added.png");
            softKeyHintImage = Image.createImage("/pic/menu/pauseSoftKey.png");
            resumeButton = Image.createImage("/pic/menu/resumeButton.png");
            exitButton = Image.createImage("/pic/menu/exitButton.png");
            pause = Image.createImage("/pic/menu/pause.png");
        } catch (Exception e) {
        }
    }

    /**
     * Also nulls normalHand, downHand, questionMark and softKeyHintImage, which the menu group
     * uses too, so the menu images must be loaded again after this.
     */
    public static void releaseGameImages() {
        pause = null;
        exitButton = null;
        resumeButton = null;
        softKeyHintImage = null;
        added = null;
        backgroundTileImage = null;
        circle = null;
        answerMark = null;
        wrong = null;
        rightMark = null;
        num = null;
        questionMark = null;
        leftDownHand = null;
        leftNormalHand = null;
        beatenDrum = null;
        drum = null;
        downHand = null;
        normalHand = null;
        for (int i = 3; i >= 0; i--) {
            pieceImages[i] = null;
        }
    }

    /**
     * Record 1 holds volumeLevel as decimal text; records 2..77 hold unlockedBits[i][j] at 2 + i*4 +
     * j, so [18][3] is record 77.
     */
    public static void loadRecords() {
        try {
            // true creates the store on first run; saveRecords opens without creating, so it
            // depends on this having run once.
            recordStore = RecordStore.openRecordStore("PuzzleSaveData", true);
            // A new store gets only the level record, so unlockedBits stay zero until more records
            // exist.
            if (recordStore.getNumRecords() == 0) {
                volumeLevel = 2;
                String levelStr = String.valueOf(volumeLevel);
                // The first record added to a store gets id 1, which is why getRecord(1) reads the
                // level later. The digits are ASCII, so the char length equals the byte count.
                recordStore.addRecord(levelStr.getBytes(), 0, levelStr.length());
            } else {
                volumeLevel = Integer.parseInt(new String(recordStore.getRecord(1)));
                // A partial set of unlock records throws at the first absent id, leaving later
                // entries at zero.
                if (recordStore.getNumRecords() != 1) {
                    for (int i = 0; i < 19; i++) {
                        for (int j = 0; j < 4; j++) {
                            // For example, i = 5 and j = 2 read record 2 + 20 + 2 = 24.
                            String record = new String(recordStore.getRecord(2 + i * 4 + j));
                            unlockedBits[i][j] = Long.parseLong(record);
                        }
                    }
                }
            }
            // Any exception jumps past the close and keeps whatever values were read before it.
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
        }
    }

    public static void saveRecords() {
        try {
            // false means a missing store throws, and then nothing is saved.
            recordStore = RecordStore.openRecordStore("PuzzleSaveData", false);
            String levelStr = String.valueOf(volumeLevel);
            recordStore.setRecord(1, levelStr.getBytes(), 0, levelStr.length());
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
        }
    }

    /**
     * Pads the frame to frameTime ms, counted from GameScreen.frameStart, which run sets at the
     * top of each loop. For frameTime 100 with 30 ms already spent it sleeps 70 ms, and it returns
     * at once if the frame already ran longer.
     */
    public static void sleep(long frameTime) {
        long elapsed = System.currentTimeMillis() - GameScreen.frameStart;
        if (frameTime > elapsed) {
            try {
                Thread.sleep(frameTime - elapsed);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns break offsets as Integers: the first is 0, the last is text.length(), and each line
     * is the text between two neighbours. Widths add up per character. A run of ASCII letters
     * counts as a word; any other character ends it and can break anywhere. On overflow the break
     * goes before the current word if that word fits alone, otherwise at the current character.
     * With 6-pixel characters and maxWidth 30, "hello world" gives 0, 5, 6, 11: the overflowing
     * space gets its own line and "world" moves down whole.
     */
    public static Vector wrapText(String text, int maxWidth) {
        Vector result = new Vector();
        int width = 0;
        int wordStart = -1;
        result.addElement(new Integer(0));
        int i = 0;
        while (i < text.length()) {
            width += font.stringWidth(text.substring(i, i + 1));
            if ((text.charAt(i) >= 'a' && text.charAt(i) <= 'z') || (text.charAt(i) >= 'A' && text.charAt(i) <= 'Z')) {
                if (wordStart == -1) {
                    wordStart = i;
                }
            } else {
                wordStart = -1;
            }
            // A newline forces a break at its own index, so the newline character starts the next
            // segment and the width restarts from 0.
            if (text.charAt(i) == '\n') {
                result.addElement(new Integer(i));
                width = 0;
                wordStart = -1;
            } else if (width > maxWidth) {
                if (wordStart == -1) {
                    result.addElement(new Integer(i));
                    width = font.stringWidth(text.substring(i, i + 1));
                } else {
                    // wordStart is kept after a break before the word, so the moved word can still
                    // be split later if it grows past maxWidth.
                    String word = text.substring(wordStart, i + 1);
                    if (font.stringWidth(word) > maxWidth) {
                        result.addElement(new Integer(i));
                        width = font.stringWidth(text.substring(i, i + 1));
                    } else {
                        result.addElement(new Integer(wordStart));
                        width = font.stringWidth(text.substring(wordStart, i + 1));
                    }
                }
            }
            i++;
        }
        result.addElement(new Integer(i));
        return result;
    }

    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // Starts at -screenOffsetY to undo the translate in paint and cover the full physical
        // height.
        g.fillRect(0, -screenOffsetY, 176, screenHeight);
    }

    /**
     * Draws digits right to left, ending at x; digitsImage is a strip of 9-pixel glyphs for 0 to 9.
     */
    public static void drawNumber(Graphics g, int number, int x, int y) {
        // Digit k (1 for the ones place) gets a 9-pixel clip ending 9(k-1) px left of x, and the
        // strip is shifted so that glyph d lands in that clip. For 305 at x = 100, 5 shows at
        // 91..99, 0 at 82..90 and 3 at 73..81. The do-while draws a single 0 for number 0. The
        // clip stays set after return.
        int digit = 1;
        do {
            g.setClip(x - digit * 9, y, 9, 12);
            g.drawImage(digitsImage, x - (digit + number % 10) * 9, y, Graphics.LEFT | Graphics.TOP);
            digit++;
        } while ((number /= 10) != 0);
    }

    /**
     * Draws the text at the eight one-pixel neighbours in outlineColor, then once on top in
     * fillColor, which leaves the graphics color set to fillColor.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int fillColor, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }
}
