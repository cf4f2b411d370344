/*
 * A single-screen puzzle game runs as a state machine. currentState picks what paint draws, how
 * update advances timers and loads, and what keyPressed does, and all three share the static
 * fields below. Startup passes through states 0, 1 and 9 into state 2, where intro tiles and the
 * main menu appear. The menu branches to play (11, then 7), an album of unlocked solutions (6),
 * volume (5), help (4), about (3) or exit. In play, four slots each take one of four piece
 * variants, and the placed code is compared with a random target; a match sets a bit in
 * GameEngine.unlockedBits and writes it to the record store. Leaving play goes through state 8 or
 * 10 back to the menu.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class PuzzleGame
{
    /**
     * Wrapped to width 160 when help opens from the menu; state 4 then pages through it, using the
     * offsets in textLines to cut it into lines.
     */
    private static final String HELP_TEXT = "\u6e38\u620f\u7b80\u4ecb\uff1a\n\u60f3\u6210\u4e3a\u62fc\u56fe\u9ad8\u624b\u5417\uff1f\u60f3\u953b\u70bc\u81ea\u5df1\u7684\u773c\u529b\u5417\uff1f\u60f3\u8ba4\u8bc6\u53ef\u7231\u7684\u5c0f\u52a8\u7269\u5417\uff1f\u5feb\u6765\u4f53\u9a8c\u201c\u7231\u62fc\u624d\u4f1a\u8d62\u201d\u5427\uff01\n\u4f60\u80fd\u5728\u5f88\u77ed\u7684\u65f6\u95f4\u5185\u62fc\u51fa\u6dd8\u6c14\u7684\u5ba0\u7269\u5b9d\u5b9d\u5417\uff1f\u6709\u5f88\u591a\u7cbe\u5f69\u56fe\u7247\u7b49\u7740\u4f60\u5462\uff01\n\u6309\u952e\u64cd\u4f5c:\n\u6e38\u620f\u4e2d\uff1a\n\u6447\u6746\u5de6\u3001\u53f3\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e4\u30016\uff1a\u9009\u62e9\u62fc\u56fe\u56fe\u5757\u3002\n\u9065\u6746\u786e\u5b9a\u952e\u6216\u6570\u5b57\u952e5\uff1a\u5c06\u9009\u62e9\u7684\u56fe\u5757\u653e\u5728\u62fc\u56fe\u7248\u4e0a\u3002\n\u5de6\u3001\u53f3\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\u3002\n\u7279\u5178\u6a21\u5f0f\uff1a\n\u6447\u6746\u5de6\u3001\u53f3\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e4\u30016\uff1a\u76f8\u518c\u7ffb\u9875\u3002\n\u661f\u53f7\u3001\u4e95\u53f7\u952e\uff1a\u66f4\u6362\u97f3\u4e50\u3002";
    /**
     * Wrapped to width 176 when about opens from the menu; state 3 scrolls it upward in a loop,
     * cutting lines at the offsets in textLines.
     */
    private static final String ABOUT_TEXT = "\u5f00\u53d1\u5546\n\u793a\u4f8b\u5f00\u53d1\u56e2\u961f\n\u53d1\u884c\u5546\n\u6837\u4f8b\u53d1\u884c\u516c\u53f8\n\u7f51\u7ad9\u5730\u5740\nwww.studio.example\n\u7535\u5b50\u90ae\u7bb1\ncontact@studio.example\n\u5ba2\u670d\u7535\u8bdd\n000-0000-0000";

    /**
     * Values in use are 0 to 11: 0 and 1 logos, 9 startup loading, 2 intro and menu, 3 about, 4
     * help, 5 volume, 6 album, 7 puzzle play, 8 save progress, 10 return-to-menu loading, 11 game
     * loading.
     */
    public static int currentState; //游戏当前状态
    /**
     * Counts update calls in state 2 from 0 up to 55, and paint shows introFrame / 5 + 1 tiles.
     * Frame 0 shows 1 tile, frame 23 shows 5, and frame 55 shows all 12.
     */
    public static int introFrame;
    //对于静态图片的元素的坐标值
    public static int tileX[];
    /**
     * Paired with tileX by index: intro tile i is drawn with its top left at (tileX[i], tileY[i]).
     * Both arrays hold the 12 positions used by every state that redraws the tile background.
     */
    public static int tileY[];
    /**
     * Set to -1 in state 9 so no menu items are drawn. It becomes 0 when introFrame reaches 55,
     * then rises by one per update. At 16 the full menu and its highlights are painted and music 1
     * starts.
     */
    private static int stage; //拼图动画现在演到第几幕
    /**
     * Menu option 0 to 5, wrapping both ways. 0 starts play, 1 opens the album, 2 volume, 3 help,
     * 4 about, and 5 stops GameScreen. In titleStripImage each option owns a 24 px band at y =
     * option * 24.
     */
    private static int menuSelection;
    /**
     * Blink counter for arrows and buttons. Update raises it only while the menu is fully shown
     * (stage 16) and in states 5 and 6, and nothing resets it between states.
     */
    private static int animTick;
    /**
     * Set to 5 by key presses in states 2 and 7 and lowered by one per update in those states.
     * While it is positive, the pressed-hand images replace the normal ones.
     */
    private static int keyFlashTimer;
    /**
     * Stays at -1 when idle, and that value is skipped by the > 0 countdown. Confirm in the menu
     * sets it to 9. The key light is painted in three widening steps as it falls, and at 0 the
     * selected option runs and the field returns to -1.
     */
    private static int actionDelay;
    /**
     * menuItemX and menuItemY give the top left positions of the five animated menu item images,
     * indexed by item 0 to 4.
     */
    public static int menuItemX[];
    public static int menuItemY[];
    /**
     * Integer character offsets returned by GameEngine.wrapText. Line i spans from offset i up to
     * offset i + 1, so the Vector describes size() - 1 lines.
     */
    private static Vector textLines;
    /**
     * Screen y of the first about line. It starts at 185, below the 40 to 180 clip band, and moves
     * up 2 px per update.
     */
    private static int scrollY;
    /**
     * Index of the first help line shown, always clamped so that a page never runs past the last
     * line.
     */
    private static int scrollIndex;
    /**
     * Number of help lines that fit in the 142 px text area. With a font height of 12 this is 142
     * / 14 = 10 lines.
     */
    private static int visibleLines;
    /**
     * Volume bar geometry. Each bar's unlit artwork sits at image x 0 and its lit artwork at x 41,
     * starting sliderOffset px down in hornLine.
     */
    private static int sliderX[];
    /**
     * The three bars are stacked at y 58, 82 and 106. Bar i is lit when GameEngine.volumeLevel >
     * i, so level 0 lights none and level 3 lights all three.
     */
    private static int sliderY[];
    private static int sliderWidth[];
    private static int sliderHeight[];
    private static int sliderOffset[];
    /**
     * Group browsed in the album, from 0 to 18. Its preview is file imageIndex * 4, for example
     * group 4 loads "/pic/game/16.png".
     */
    private static int imageIndex;
    /**
     * Album music track from 1 to 12; the star and pound keys step it with wraparound.
     */
    private static int albumTrack;
    /**
     * True when all four unlock longs of the browsed group are zero. The album then shows a
     * question mark instead of the enter button, and confirm is ignored.
     */
    private static boolean groupEmpty;
    /**
     * Code from 0 to 255 shown in album puzzle mode. Stepping only stops on codes whose bit is set
     * in the group's unlock longs.
     */
    private static int pieceIndex;
    /**
     * Album sub-mode: false browses group previews, true browses the unlocked solutions of one
     * group using the four variant images.
     */
    private static boolean inPuzzle;
    public static boolean paused;
    /**
     * Eight-bit solution, two bits per slot, where slot s needs variant (targetCode >> 2 * s) & 3.
     */
    public static int targetCode;
    private static Random random = new Random();
    /**
     * Set to 125 when a puzzle starts or restarts and lowered once per update. While it is
     * non-zero the target picture and the countdown are shown, and placing pieces is blocked.
     */
    public static int slideTimer;
    /**
     * panelWidth and panelHeight grow by 2 per update from 0 up to 176 and 204. They size the
     * orange bars in state 7, so a new puzzle sweeps them in over about 100 updates.
     */
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Raised each update of state 7 except while paused. It drives the background tile animation
     * and the 10-frame blink of the cursor, hands and drums.
     */
    private static int frameCounter;
    /**
     * Variant placed in each slot, or -1 for empty. Slot s sits in column s % 2 and row s / 2 of
     * the 2 x 2 board.
     */
    public static int slotPieces[] = new int[4];
    /**
     * Next slot to fill. At 4 all slots are placed and the check is running; the cursor, drums and
     * hands are then hidden.
     */
    private static int cursorSlot;
    /**
     * Variant 0 to 3 picked by left and right, wrapping both ways. It resets to 0 after each
     * placement.
     */
    private static int cursorPiece;
    /**
     * Set to 25 when the fourth piece lands. When it counts back to 0, a correct answer starts a
     * new puzzle and a wrong one starts wrongTimer.
     */
    public static int checkTimer;
    private static boolean correct;
    /**
     * Set to 75 after a wrong answer. While it runs, the target is shown with circle markers on
     * the mismatched slots. When it ends, the same target and group are retried with cleared
     * slots.
     */
    public static int wrongTimer;
    /**
     * Group of the current puzzle. It selects the four variant image files (groupIndex * 4 + i)
     * and the marker tables below.
     */
    private static int groupIndex;
    /**
     * True only when the last correct answer set a bit that was not set before; paint then shows
     * the added banner.
     */
    private static boolean newlyUnlocked;
    /**
     * Record counter for state 8, from 0 to 75. Record k holds unlockedBits[k / 4][k % 4],
     * covering all 19 * 4 = 76 longs.
     */
    private static int saveIndex;
    /**
     * Marker positions per group and slot, relative to the board origin (34, 8) and paired by
     * index with pieceOffsetY. For group 0, slot 0, circles are drawn at (59, 8), (43, 43) and
     * (71, 31).
     */
    private static final int pieceOffsetX[][][];
    private static final int pieceOffsetY[][][];

    /**
     * Draws one frame for currentState. Whenever the code narrows the clip for one image, it
     * restores it afterwards with setClip(0, -screenOffsetY, 176, screenHeight), so later draws
     * aren't cut. Layout assumes a 176 x 204 area.
     */
    public static void paint(Graphics screenGraphics)
    {
        // Splash: white fill with logoA centred at (88, 102), the middle of the 176 x 204 area.
        if(currentState == 0)
        {
            GameEngine.fillScreen(screenGraphics, 0xFFFFFF);
            screenGraphics.drawImage(GameEngine.logoA, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
            return;
        } //游戏刚开始准备片头时显示的画面
        if(currentState == 1)
        {
            GameEngine.fillScreen(screenGraphics, 0xFBFBFB);
            screenGraphics.drawImage(GameEngine.logoB, 16, 14, Graphics.TOP | Graphics.LEFT);
            return;
        } //绘制片头LOGO
        if(currentState == 2)
        {
            // Nothing is painted while GameEngine.enterButton is still null.
            if(GameEngine.enterButton == null)
                return;
            GameEngine.fillScreen(screenGraphics, 0);
            // The tile count grows with introFrame, for example introFrame 23 draws tiles 0 to 4.
            for(int tile = 0; tile < (introFrame / 5 + 1); tile++)
            {
                screenGraphics.drawImage(GameEngine.introTileImages[tile], tileX[tile], tileY[tile], Graphics.TOP | Graphics.LEFT);
            } //绘制拼图动画已经动到第几幕了，需要绘制的关键物体是哪些
            if(stage == 16)
            {
                screenGraphics.drawImage(GameEngine.menuChar, 18, 19, Graphics.TOP | Graphics.LEFT);
                // The 83 x 24 clip shows exactly one 24 px band of the title strip. Shifting the
                // image up by menuSelection * 24 brings that option's band into the window.
                screenGraphics.setClip(47, 146, 83, 24);
                screenGraphics.drawImage(GameEngine.titleStripImage, 47, 146 - menuSelection * 24, Graphics.TOP | Graphics.LEFT);
                // Restore the full clip before the arrows, which lie outside the 24 px window.
                screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
                // The arrows alternate every 5 ticks between an inner pair (28, 131) and an outer
                // pair moved 4 px apart (24, 135).
                if(animTick % 10 < 5)
                {
                    screenGraphics.drawImage(GameEngine.leftArrowImage, 28, 152, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.drawImage(GameEngine.rightArrowImage, 131, 152, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    screenGraphics.drawImage(GameEngine.leftArrowImage, 24, 152, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.drawImage(GameEngine.rightArrowImage, 135, 152, Graphics.TOP | Graphics.LEFT);
                } //绘制菜单中描述键盘手柄按键指示的箭头闪烁
                if(keyFlashTimer > 0)
                    screenGraphics.drawImage(GameEngine.downHand, 136, 45, Graphics.TOP | Graphics.LEFT);
                else
                    screenGraphics.drawImage(GameEngine.normalHand, 126, 48, Graphics.TOP | Graphics.LEFT);
                // The clip widens as actionDelay falls: values 9 to 7 light a 7 x 10 area, 6 to 4
                // a 31 x 22 area, and 3 to 1 a 57 x 29 area. The image origin moves left so the
                // same light art stays aligned.
                if(actionDelay > 0)
                {
                    if(actionDelay > 6)
                    {
                        screenGraphics.setClip(51, 159, 7, 10);
                        screenGraphics.drawImage(GameEngine.keyLightImage, 51, 159, Graphics.TOP | Graphics.LEFT);
                    }
                    else if(actionDelay > 3)
                    {
                        screenGraphics.setClip(51, 159, 31, 22);
                        screenGraphics.drawImage(GameEngine.keyLightImage, 44, 159, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        screenGraphics.setClip(51, 152, 57, 29);
                        screenGraphics.drawImage(GameEngine.keyLightImage, 13, 152, Graphics.TOP | Graphics.LEFT);
                    }
                } //绘制手机手柄上按键的光照效果
                // Restore the full clip, since the key-light clip would hide the soft key at y
                // 202.
                screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
                // When softKeysSwapped is set, the soft key image goes to the bottom left;
                // otherwise it goes to the bottom right.
                if(GameEngine.softKeysSwapped)
                    screenGraphics.drawImage(GameEngine.softKey, 2, 202, Graphics.LEFT | Graphics.BOTTOM);
                else
                    screenGraphics.drawImage(GameEngine.softKey, 174, 202, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            }
            // Before the menu settles, only the item-appearance animation is drawn over the tiles.
            // Stage -1 draws no items.
            if(stage >= 0)
            {
                // Each menu item starts two stages after the previous one, and its phase is
                // stage/2 - item. Phases 0..2 pick image item*3 + stage/2, which equals
                // item*4 + phase. Phase 3 and later hold item*4 + 3. So each item owns
                // four consecutive images, and item 4 settles at stage 14.
                for(int item = 4; item >= 0; item--)
                    if(stage / 2 - item >= 0)
                    {
                        if(stage / 2 - item < 3)
                            screenGraphics.drawImage(GameEngine.characters[item * 3 + stage / 2], menuItemX[item], menuItemY[item], Graphics.TOP | Graphics.LEFT);
                        else
                            screenGraphics.drawImage(GameEngine.characters[item * 4 + 3], menuItemX[item], menuItemY[item], Graphics.TOP | Graphics.LEFT);
                    }
            } //逐个绘制菜单项出现的动画
        } //绘制拼图动画
        else
        if(currentState == 3)
        {
            // States 3 to 5 draw all 12 tiles as the backdrop without first filling the screen.
            for(int tile = 0; tile < 12; tile++)
                screenGraphics.drawImage(GameEngine.introTileImages[tile], tileX[tile], tileY[tile], Graphics.TOP | Graphics.LEFT);
            screenGraphics.setClip(46, 5, 83, 24);
            // A band at strip y = -drawY shows through the clip at y 5. Here -91 + 96 = 5 exposes
            // band 4 (96 / 24), the about option. States 4, 5 and 6 use -67, -43 and -19 for bands
            // 3, 2 and 1.
            screenGraphics.drawImage(GameEngine.titleStripImage, 46, -91, Graphics.TOP | Graphics.LEFT);
            screenGraphics.setClip(0, 40, 176, 140);
            screenGraphics.setFont(GameEngine.font);
            // There are size() - 1 lines because each line needs both its start offset and the
            // next one.
            for(int row = 0; row < textLines.size() - 1; row++)
            {
                int lineStart = ((Integer)textLines.elementAt(row)).intValue();
                // A break offset can land on a newline character, so it is skipped to avoid
                // drawing it at the start of the line.
                if(ABOUT_TEXT.charAt(lineStart) == '\n')
                    lineStart++;
                // Rows are fontHeight + 2 apart below scrollY. The 40 to 180 clip hides rows that
                // have scrolled outside the text area.
                GameEngine.drawOutlinedString(screenGraphics, ABOUT_TEXT.substring(lineStart, ((Integer)textLines.elementAt(row + 1)).intValue()), 88, scrollY + row * (GameEngine.fontHeight + 2), Graphics.TOP | Graphics.HCENTER, 0xF49E9C, 0xFFFFFF);
            }
            screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
            screenGraphics.setFont(GameEngine.softKeyFont);
            // The back label goes on the side opposite the menu soft key: right when
            // softKeysSwapped is set, left otherwise.
            if(GameEngine.softKeysSwapped)
                GameEngine.drawOutlinedString(screenGraphics, "\u8FD4\u56DE", 174, 202, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF, 0xF49E9C);
            else
                GameEngine.drawOutlinedString(screenGraphics, "\u8FD4\u56DE", 2, 202, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF, 0xF49E9C);
        } //绘制关于界面
        else
        if(currentState == 4)
        {
            for(int tile = 0; tile < 12; tile++)
                screenGraphics.drawImage(GameEngine.introTileImages[tile], tileX[tile], tileY[tile], Graphics.TOP | Graphics.LEFT);
            screenGraphics.setClip(46, 5, 83, 24);
            screenGraphics.drawImage(GameEngine.titleStripImage, 46, -67, Graphics.TOP | Graphics.LEFT);
            screenGraphics.setClip(0, 40, 176, 140);
            screenGraphics.setFont(GameEngine.font);
            // Draws one page of visibleLines rows starting at scrollIndex at fixed y positions
            // from 40 down.
            for(int row = 0; row < visibleLines; row++)
            {
                int lineStart = ((Integer)textLines.elementAt(row + scrollIndex)).intValue();
                if(HELP_TEXT.charAt(lineStart) == '\n')
                    lineStart++;
                GameEngine.drawOutlinedString(screenGraphics, HELP_TEXT.substring(lineStart, ((Integer)textLines.elementAt(row + scrollIndex + 1)).intValue()), 2, 40 + row * (GameEngine.fontHeight + 2), Graphics.TOP | Graphics.LEFT, 0xF49E9C, 0xFFFFFF);
            }
            // The scrollbar appears only when the text has more lines than a page. For example,
            // with 30 lines, 10 visible and scrollIndex 10, the thumb starts at 30 + 10 * 150 / 30
            // = 80 and is 100 - 50 = 50 px tall on the 150 px track.
            if(textLines.size() > visibleLines + 1)
            {
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.fillRect(171, 30, 3, 150);
                screenGraphics.setColor(0xF49E9C);
                screenGraphics.fillRect(171, 30 + scrollIndex * 150 / (textLines.size() - 1), 3, (scrollIndex + visibleLines) * 150 / (textLines.size() - 1) - scrollIndex * 150 / (textLines.size() - 1));
            }
            screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
            screenGraphics.setFont(GameEngine.softKeyFont);
            if(GameEngine.softKeysSwapped)
                GameEngine.drawOutlinedString(screenGraphics, "\u8FD4\u56DE", 174, 202, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF, 0xF49E9C);
            else
                GameEngine.drawOutlinedString(screenGraphics, "\u8FD4\u56DE", 2, 202, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF, 0xF49E9C);
        } //绘制游戏说明界面
        else
        if(currentState == 5)
        {
            for(int tile = 0; tile < 12; tile++)
                screenGraphics.drawImage(GameEngine.introTileImages[tile], tileX[tile], tileY[tile], Graphics.TOP | Graphics.LEFT);
            screenGraphics.setClip(46, 5, 83, 24);
            screenGraphics.drawImage(GameEngine.titleStripImage, 46, -43, Graphics.TOP | Graphics.LEFT);
            // Each bar shows its own vertical slice of hornLine, chosen by sliderOffset. For
            // example, volumeLevel 2 lights bars 0 and 1 and leaves bar 2 unlit.
            for(int bar = 0; bar < 3; bar++)
            {
                screenGraphics.setClip(sliderX[bar], sliderY[bar], sliderWidth[bar], sliderHeight[bar]);
                if(GameEngine.volumeLevel > bar)
                    screenGraphics.drawImage(GameEngine.hornLine, sliderX[bar] - 41, sliderY[bar] - sliderOffset[bar], Graphics.TOP | Graphics.LEFT);
                else
                    screenGraphics.drawImage(GameEngine.hornLine, sliderX[bar], sliderY[bar] - sliderOffset[bar], Graphics.TOP | Graphics.LEFT);
            }
            screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
            screenGraphics.drawImage(GameEngine.horn, 49, 72, Graphics.TOP | Graphics.LEFT);
            // The left arrow is hidden at the minimum level 0 and the right arrow at the maximum
            // 3. Both shift 2 px on alternate ticks.
            if(animTick % 2 == 0)
            {
                if(GameEngine.volumeLevel != 0)
                    screenGraphics.drawImage(GameEngine.leftArrowImage, 20, 82, Graphics.TOP | Graphics.LEFT);
                if(GameEngine.volumeLevel != 3)
                    screenGraphics.drawImage(GameEngine.rightArrowImage, 138, 82, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                if(GameEngine.volumeLevel != 0)
                    screenGraphics.drawImage(GameEngine.leftArrowImage, 22, 82, Graphics.TOP | Graphics.LEFT);
                if(GameEngine.volumeLevel != 3)
                    screenGraphics.drawImage(GameEngine.rightArrowImage, 136, 82, Graphics.TOP | Graphics.LEFT);
            } //绘制声音大小选择三角箭头
            screenGraphics.setFont(GameEngine.softKeyFont);
            if(GameEngine.softKeysSwapped)
                GameEngine.drawOutlinedString(screenGraphics, "\u8FD4\u56DE", 174, 202, Graphics.RIGHT | Graphics.BOTTOM, 0xFFFFFF, 0xF49E9C);
            else
                GameEngine.drawOutlinedString(screenGraphics, "\u8FD4\u56DE", 2, 202, Graphics.LEFT | Graphics.BOTTOM, 0xFFFFFF, 0xF49E9C);
        } //绘制系统设置界面
        else
        if(currentState == 6)
        {
            // Waits until the image for the current mode is loaded; otherwise the frame is left
            // undrawn.
            if(!inPuzzle && GameEngine.previewImage == null)
                return;
            if(inPuzzle && GameEngine.pieceImages[3] == null)
                return;
            screenGraphics.drawImage(GameEngine.cardBack, 0, 0, Graphics.TOP | Graphics.LEFT);
            screenGraphics.setColor(0xFFFFFF);
            // Two nested outlines frame the 110 x 110 board at (33, 34), which is made of two 55
            // px quadrants per side.
            screenGraphics.drawRect(31, 32, 113, 113);
            screenGraphics.setColor(0x000000);
            screenGraphics.drawRect(32, 33, 111, 111);
            if(inPuzzle)
            {
                // Every variant image is drawn at the board origin and clipped to one 55 px
                // quadrant. Each quadrant therefore shows that quadrant of variant (pieceIndex >>
                // 2*quadrant) & 3. For example, pieceIndex 177 shows variants 1, 0, 3 and 2 in
                // quadrants 0..3.
                for(int quadrant = 0; quadrant < 4; quadrant++)
                {
                    screenGraphics.setClip(33 + 55 * (quadrant % 2), 34 + 55 * (quadrant / 2), 55, 55);
                    screenGraphics.drawImage(GameEngine.pieceImages[pieceIndex >> quadrant * 2 & 3], 33, 34, Graphics.TOP | Graphics.LEFT);
                }
                screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
            }
            else
                screenGraphics.drawImage(GameEngine.previewImage, 33, 34, Graphics.TOP | Graphics.LEFT);
            // In browse mode the arrows disappear at the first (0) and last (18) group. In puzzle
            // mode both always show, because stepping wraps around 256 codes.
            if(animTick % 2 == 0)
            {
                if(inPuzzle || imageIndex != 0)
                    screenGraphics.drawImage(GameEngine.leftArrowImage, 10, 83, Graphics.TOP | Graphics.LEFT);
                if(inPuzzle || imageIndex != 18)
                    screenGraphics.drawImage(GameEngine.rightArrowImage, 148, 83, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                if(inPuzzle || imageIndex != 0)
                    screenGraphics.drawImage(GameEngine.leftArrowImage, 12, 83, Graphics.TOP | Graphics.LEFT);
                if(inPuzzle || imageIndex != 18)
                    screenGraphics.drawImage(GameEngine.rightArrowImage, 146, 83, Graphics.TOP | Graphics.LEFT);
            }
            if(!inPuzzle)
            {
                // An empty group shows a question mark. Otherwise a 20 x 20 clip of enterButton
                // alternates each tick between its frames at image x 0 and 20.
                if(groupEmpty)
                    screenGraphics.drawImage(GameEngine.questionMark, 97, 98, Graphics.TOP | Graphics.LEFT);
                else
                {
                    screenGraphics.setClip(123, 124, 20, 20);
                    screenGraphics.drawImage(GameEngine.enterButton, 123 - 20 * (animTick % 2), 124, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
                }
            }
            // The soft key hint bobs 2 px. When swapped it changes every tick; otherwise it
            // changes every two ticks (animTick % 4 < 2).
            if(GameEngine.softKeysSwapped)
            {
                if(animTick % 2 == 0)
                    screenGraphics.drawImage(GameEngine.softKeyHintImage, 176, 202, Graphics.RIGHT | Graphics.BOTTOM);
                else
                    screenGraphics.drawImage(GameEngine.softKeyHintImage, 176, 204, Graphics.RIGHT | Graphics.BOTTOM);
            }
            else
                if(animTick % 4 < 2)
                    screenGraphics.drawImage(GameEngine.softKeyHintImage, 0, 202, Graphics.LEFT | Graphics.BOTTOM);
                else
                    screenGraphics.drawImage(GameEngine.softKeyHintImage, 0, 204, Graphics.LEFT | Graphics.BOTTOM);
            // Both music key icons are 22 x 20 clips. The image offset switches them between two
            // frames of musicKeysImage on a two-tick cycle.
            if(animTick % 4 < 2)
            {
                screenGraphics.setClip(20, 173, 22, 20);
                screenGraphics.drawImage(GameEngine.musicKeysImage, 20, 173, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(134, 173, 22, 20);
                screenGraphics.drawImage(GameEngine.musicKeysImage, 112, 173, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                screenGraphics.setClip(20, 173, 22, 20);
                screenGraphics.drawImage(GameEngine.musicKeysImage, -24, 173, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(134, 173, 22, 20);
                screenGraphics.drawImage(GameEngine.musicKeysImage, 68, 173, Graphics.TOP | Graphics.LEFT);
            }
            screenGraphics.setClip(44, 176, 88, 13);
            // songName stacks one 13 px row per track, and row currentMusic - 1 is moved into the
            // 88 x 13 clip. Track 3 is drawn at y 176 - 26.
            screenGraphics.drawImage(GameEngine.songName, 44, 176 - 13 * (GameEngine.currentMusic - 1), Graphics.TOP | Graphics.LEFT);
            screenGraphics.setClip(46, 5, 83, 24);
            screenGraphics.drawImage(GameEngine.titleStripImage, 46, -19, Graphics.TOP | Graphics.LEFT);
            if(!inPuzzle)
            {
                // Each 9 x 12 cell after the number shows digitsImage at image x = cell x minus
                // draw x, for example 84 - (-6) = 90 for the first cell.
                GameEngine.drawNumber(screenGraphics, imageIndex + 1, 84, 150);
                screenGraphics.setClip(84, 150, 9, 12);
                screenGraphics.drawImage(GameEngine.digitsImage, -6, 150, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(93, 150, 9, 12);
                screenGraphics.drawImage(GameEngine.digitsImage, 84, 150, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(102, 150, 9, 12);
                screenGraphics.drawImage(GameEngine.digitsImage, 21, 150, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // Puzzle mode shows pieceIndex + 1, from 1 to 256, and four fixed digit cells
                // starting at x 79.
                GameEngine.drawNumber(screenGraphics, pieceIndex + 1, 79, 150);
                screenGraphics.setClip(79, 150, 9, 12);
                screenGraphics.drawImage(GameEngine.digitsImage, -11, 150, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(88, 150, 9, 12);
                screenGraphics.drawImage(GameEngine.digitsImage, 70, 150, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(97, 150, 9, 12);
                screenGraphics.drawImage(GameEngine.digitsImage, 52, 150, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(106, 150, 9, 12);
                screenGraphics.drawImage(GameEngine.digitsImage, 52, 150, Graphics.TOP | Graphics.LEFT);
            }
        } //绘制选择图片界面
        else
        if(currentState == 7)
        {
            // Puzzle play: a pink base fill first, then an animated tile background that is drawn
            // only once the countdown has finished.
            screenGraphics.setColor(0xF49E9C);
            screenGraphics.fillRect(0, 0, 176, 204);
            if(slideTimer == 0)
            {
                for(int row = 0; row < 3; row++)
                    for(int col = 0; col < 6; col++)
                    {
                        // Two staggered grids of 26 x 28 tiles: 6 columns at x -13 + 35 * col, and
                        // below them 5 columns at 5 + 35 * col, every 70 px. clipRect also keeps
                        // each tile inside the 176 x 204 area.
                        screenGraphics.setClip(-13 + col * 35, 2 + row * 70, 26, 28);
                        screenGraphics.clipRect(0, 0, 176, 204);
                        // Each tile shows frame (frameCounter / 4 + row * 6 + col) % 4, and a
                        // wrong answer plays the frames in reverse. For frameCounter 8, row 1, col
                        // 2 the frame is 10 % 4 = 2, so the image moves 52 px left.
                        if(wrongTimer != 0)
                            screenGraphics.drawImage(GameEngine.backgroundTileImage, -13 + col * 35 - 26 * (3 - (frameCounter / 4 + row * 6 + col) % 4), 2 + row * 70, Graphics.TOP | Graphics.LEFT);
                        else
                            screenGraphics.drawImage(GameEngine.backgroundTileImage, -13 + col * 35 - 26 * ((frameCounter / 4 + row * 6 + col) % 4), 2 + row * 70, Graphics.TOP | Graphics.LEFT);
                    }
                for(int row = 0; row < 3; row++)
                    for(int col = 0; col < 5; col++)
                    {
                        screenGraphics.setClip(5 + col * 35, 37 + row * 70, 26, 28);
                        screenGraphics.clipRect(0, 0, 176, 204);
                        if(wrongTimer != 0)
                            screenGraphics.drawImage(GameEngine.backgroundTileImage, 5 + col * 35 - 26 * (3 - (frameCounter / 4 + row * 6 + col) % 4), 37 + row * 70, Graphics.TOP | Graphics.LEFT);
                        else
                            screenGraphics.drawImage(GameEngine.backgroundTileImage, 5 + col * 35 - 26 * ((frameCounter / 4 + row * 6 + col) % 4), 37 + row * 70, Graphics.TOP | Graphics.LEFT);
                    }
                screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
            }
            screenGraphics.setColor(0xE8641B);
            // The orange bars use the growing panelWidth and panelHeight, so they sweep in after
            // each new puzzle.
            screenGraphics.fillRect(26, 0, 5, panelHeight);
            screenGraphics.fillRect(0, 120, panelWidth, 17);
            // Drums beat on the second half of each 10-frame cycle, but only while a piece can be
            // placed (cursor below 4, countdown over).
            for(int row = 0; row < 3; row++)
                if(cursorSlot != 4 && slideTimer == 0 && frameCounter % 10 >= 5)
                    screenGraphics.drawImage(GameEngine.beatenDrum, 2, 38 + row * 36, Graphics.LEFT | Graphics.BOTTOM);
                else
                    screenGraphics.drawImage(GameEngine.drum, 2, 38 + row * 36, Graphics.LEFT | Graphics.BOTTOM);
            for(int row = 0; row < 3; row++)
                if(cursorSlot != 4 && slideTimer == 0 && frameCounter % 10 >= 5)
                    screenGraphics.drawImage(GameEngine.beatenDrum, 145, 38 + row * 36, Graphics.LEFT | Graphics.BOTTOM);
                else
                    screenGraphics.drawImage(GameEngine.drum, 145, 38 + row * 36, Graphics.LEFT | Graphics.BOTTOM);
            // Board layering: a blue square, pink top and left edges, then a pale 110 x 110 fill
            // at (34, 8) that is the board proper.
            screenGraphics.setColor(0x8DCFF4);
            screenGraphics.fillRect(33, 7, 112, 112);
            screenGraphics.fillRect(32, 6, 114, 114);
            screenGraphics.setColor(0xED6C9E);
            screenGraphics.drawLine(31, 5, 145, 5);
            screenGraphics.drawLine(31, 5, 31, 119);
            // Hands are shown only while a piece can be placed, and they switch to the pressed
            // pose while keyFlashTimer runs.
            if(!paused && cursorSlot != 4 && slideTimer == 0)
                if(keyFlashTimer > 0)
                {
                    screenGraphics.drawImage(GameEngine.downHand, 135, 150, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.drawImage(GameEngine.leftDownHand, 3, 150, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    screenGraphics.drawImage(GameEngine.normalHand, 125, 153, Graphics.TOP | Graphics.LEFT);
                    screenGraphics.drawImage(GameEngine.leftNormalHand, 10, 153, Graphics.TOP | Graphics.LEFT);
                }
            screenGraphics.setColor(0xFFF99D);
            screenGraphics.fillRect(34, 8, 110, 110);
            // Paused: the pause image covers the board, the resume and exit buttons swap sides
            // with softKeysSwapped, and the early return skips everything else.
            if(paused)
            {
                screenGraphics.setClip(34, 8, 110, 110);
                screenGraphics.drawImage(GameEngine.pause, 34, 8, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
                if(GameEngine.softKeysSwapped)
                {
                    screenGraphics.drawImage(GameEngine.resumeButton, 2, 202, Graphics.LEFT | Graphics.BOTTOM);
                    screenGraphics.drawImage(GameEngine.exitButton, 174, 202, Graphics.RIGHT | Graphics.BOTTOM);
                }
                else
                {
                    screenGraphics.drawImage(GameEngine.exitButton, 2, 202, Graphics.LEFT | Graphics.BOTTOM);
                    screenGraphics.drawImage(GameEngine.resumeButton, 174, 202, Graphics.RIGHT | Graphics.BOTTOM);
                }
                return;
            }
            // While playing, the placed slots are drawn. During the countdown or a wrong-answer
            // display, the target solution is drawn instead.
            if(slideTimer == 0 && wrongTimer == 0)
            {
                for(int slot = 0; slot < 4; slot++)
                {
                    if(slotPieces[slot] == -1)
                    {
                        // An empty slot gets a question mark inset 6 px inside its 55 px quadrant.
                        screenGraphics.setClip(34 + 55 * (slot % 2), 8 + 55 * (slot / 2), 55, 55);
                        screenGraphics.drawImage(GameEngine.questionMark, 40 + 52 * (slot % 2), 14 + 52 * (slot / 2), Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        screenGraphics.setClip(34 + 55 * (slot % 2), 8 + 55 * (slot / 2), 55, 55);
                        // A filled slot draws its whole variant image at the board origin, clipped
                        // to the slot's quadrant, so only that quadrant of the variant shows.
                        screenGraphics.drawImage(GameEngine.pieceImages[slotPieces[slot]], 34, 8, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // The cursor frame blinks on the first half of each 10-frame cycle and is hidden
                // while paused or checking.
                if(!paused && cursorSlot != 4 && checkTimer == 0 && frameCounter % 10 < 5)
                {
                    screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
                    screenGraphics.setColor(0xFFFF00);
                    screenGraphics.drawRect(40 + 52 * (cursorSlot % 2), 14 + 52 * (cursorSlot / 2), 45, 45);
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.drawRect(41 + 52 * (cursorSlot % 2), 15 + 52 * (cursorSlot / 2), 43, 43);
                }
            }
            else
            {
                screenGraphics.setClip(0x22, 0x08, 0x37, 0x37);
                // Hex clips are the four 55 px quadrants at (34 or 89, 8 or 63). Each quadrant
                // shows the variant picked by two bits of targetCode; for example 108 (0x6C) gives
                // variants 0, 3, 2 and 1.
                screenGraphics.drawImage(GameEngine.pieceImages[targetCode & 3], 34, 8, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(0x59, 0x08, 0x37, 0x37);
                screenGraphics.drawImage(GameEngine.pieceImages[(targetCode & 0xc) >> 2], 34, 8, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(0x22, 0x3f, 0x37, 0x37);
                screenGraphics.drawImage(GameEngine.pieceImages[(targetCode & 0x30) >> 4], 34, 8, Graphics.TOP | Graphics.LEFT);
                screenGraphics.setClip(0x59, 0x3f, 0x37, 0x37);
                screenGraphics.drawImage(GameEngine.pieceImages[(targetCode & 0xc0) >> 6], 34, 8, Graphics.TOP | Graphics.LEFT);
            }
            if(wrongTimer != 0)
            {
                screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
                // Markers appear only on slots whose placed variant differs from the target. Their
                // positions come from the group's offset tables, with the X list's length as the
                // count.
                for(int slot = 0; slot < 4; slot++)
                    if(slotPieces[slot] != (targetCode >> slot * 2 & 3))
                        for(int k = 0; k < pieceOffsetX[groupIndex][slot].length; k++)
                            screenGraphics.drawImage(GameEngine.circle, 34 + pieceOffsetX[groupIndex][slot][k], 8 + pieceOffsetY[groupIndex][slot][k], Graphics.TOP | Graphics.LEFT);
                screenGraphics.drawImage(GameEngine.answerMark, 30, 155, Graphics.TOP | Graphics.LEFT);
            }
            // While playing, a 55 x 55 window at (61, 143) previews cursorPiece. The image moves
            // by -55 per column and row so the window shows the quadrant of the current slot. For
            // cursorSlot 3 it is drawn at (6, 88), exposing image area 55 to 110.
            if(slideTimer == 0)
            {
                if(checkTimer == 0)
                {
                    screenGraphics.setClip(0x3d, 0x8f, 0x37, 0x37);
                    screenGraphics.drawImage(GameEngine.pieceImages[cursorPiece], 61 - 55 * (cursorSlot % 2), 143 - 55 * (cursorSlot / 2), Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    // While checking, the result mark is clipped to the 110 x 110 board.
                    screenGraphics.setClip(0x22, 0x08, 0x6e, 0x6e);
                    if(correct)
                    {
                        screenGraphics.drawImage(GameEngine.rightMark, 39, 12, Graphics.TOP | Graphics.LEFT);
                        if(newlyUnlocked)
                        {
                            screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
                            screenGraphics.drawImage(GameEngine.added, 0, 150, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else
                    {
                        screenGraphics.drawImage(GameEngine.wrong, 49, 20, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            else
            {
                // During the countdown, num shows frame slideTimer / 25. For example, 60 gives
                // frame 2, drawn 110 px left, and each frame lasts 25 updates.
                screenGraphics.setClip(58, 143, 55, 55);
                screenGraphics.drawImage(GameEngine.num, 58 - slideTimer / 25 * 55, 143, Graphics.TOP | Graphics.LEFT);
            }
            screenGraphics.setClip(0, -GameEngine.screenOffsetY, 176, GameEngine.screenHeight);
            // The soft key hint bobs only when nothing is paused or animating.
            if(!paused && checkTimer == 0 && slideTimer == 0 && wrongTimer == 0)
            {
                if(GameEngine.softKeysSwapped)
                {
                    if(frameCounter % 10 < 5)
                        screenGraphics.drawImage(GameEngine.softKeyHintImage, 176, 202, Graphics.RIGHT | Graphics.BOTTOM);
                    else
                        screenGraphics.drawImage(GameEngine.softKeyHintImage, 176, 204, Graphics.RIGHT | Graphics.BOTTOM);
                    return;
                }
                if(frameCounter % 10 < 5)
                    screenGraphics.drawImage(GameEngine.softKeyHintImage, 0, 202, Graphics.LEFT | Graphics.BOTTOM);
                else
                    screenGraphics.drawImage(GameEngine.softKeyHintImage, 0, 204, Graphics.LEFT | Graphics.BOTTOM);
            }
        } //绘制游戏进行界面，就是拼图操作界面
        else
        if(currentState == 8)
        {
            // Saving: the screen fills black, then tiles reappear in proportion to progress.
            // saveIndex 38 shows 12 * 38 / 76 = 6 tiles, and the last index 75 shows 11.
            if(GameEngine.introTileImages[11] == null)
                return;
            screenGraphics.setColor(0x000000);
            screenGraphics.fillRect(0, 0, 176, 0xcc);
            for(int tile = 0; tile < (12 * saveIndex / 76); tile++)
            {
                screenGraphics.drawImage(GameEngine.introTileImages[tile], tileX[tile], tileY[tile], Graphics.TOP | Graphics.LEFT);
            }
            screenGraphics.drawImage(GameEngine.loading, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
        } //绘制写入存档时的进度画面
        else
        if(currentState == 9)
        {
            // Startup loading screen: black fill and the centred loading image, before any tiles
            // exist.
            GameEngine.fillScreen(screenGraphics, 0);
            screenGraphics.drawImage(GameEngine.loading, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
        } //绘制游戏启动时加载画面
        else
        if(currentState == 10)
        {
            // States 10 and 11 draw the same full tile backdrop with the loading image, once tile
            // 11 has loaded.
            if(GameEngine.introTileImages[11] == null)
                return;
            for(int tile = 0; tile < 12; tile++)
            {
                screenGraphics.drawImage(GameEngine.introTileImages[tile], tileX[tile], tileY[tile], Graphics.TOP | Graphics.LEFT);
            }
            screenGraphics.drawImage(GameEngine.loading, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
        } //绘制返回主菜单时的加载画面
        else
        if(currentState == 11)
        {
            if(GameEngine.introTileImages[11] == null)
                return;
            for(int tile = 0; tile < 12; tile++)
            {
                screenGraphics.drawImage(GameEngine.introTileImages[tile], tileX[tile], tileY[tile], Graphics.TOP | Graphics.LEFT);
            }
            screenGraphics.drawImage(GameEngine.loading, 88, 102, Graphics.VCENTER | Graphics.HCENTER);
        } //绘制进入游戏时的加载画面
    }

    /**
     * Advances currentState by one step. Each branch sleeps itself: 1 s for logos, 100 ms for
     * loading, 40 ms for animated screens and 200 ms for static menus. These sleeps set the real
     * duration of every countdown.
     */
    public static void update()
    {
        if(currentState == 0)
        {
            GameEngine.sleep(1000L);
            currentState = 1;
            return;
        } //游戏刚开始正在准备启动动画
        // Second logo: after 1 s the logos are unloaded and only the loading image is loaded
        // before moving to state 9.
        if(currentState == 1)
        {
            GameEngine.sleep(1000L);
            GameEngine.unloadLogos();
            GameEngine.loadLoadingOnly();
            currentState = 9;
            return;
        } //在加载LOGO
        // Loads the menu assets, starts music 0 and resets the intro counters so state 2 replays
        // the tile and item animation from the start.
        if(currentState == 9)
        {
            GameEngine.sleep(100L);
            GameEngine.unloadLoadingOnly();
            GameEngine.loadMenuImages();
            GameEngine.playMusic(0);
            stage = -1;
            introFrame = 0;
            currentState = 2;
            return;
        } //在启动拼图动画
        if(currentState == 2)
        {
            // Tiles finish at frame 55, and only then does the menu item sequence begin, at stage
            // 0.
            if(introFrame < 55)
            {
                introFrame++;
                if(introFrame == 55)
                    stage = 0;
            } //让关键帧计数累加，累加至最大值的话进入菜单演出阶段
            // The menu items take 16 updates to appear; the last step starts music 1.
            if(stage >= 0 && stage < 16)
            {
                stage++;
                if(stage == 16)
                    GameEngine.playMusic(1);
            } //如果菜单逐步递增的细节出完了，开始播放拼图中休闲音乐
            else
            if(stage == 16)
                animTick++; //演出完毕后让菜单中光照效果滚动和等待用户演出

            if(keyFlashTimer > 0)
                keyFlashTimer--;
            // The chosen option runs 9 updates after confirm, giving the key-light animation time
            // to play.
            if(actionDelay > 0)
            {
                actionDelay--;
                if(actionDelay == 0)
                {
                    if(menuSelection == 0)
                    {
                        // Random music 2 to 11 for play. Menu and shared images are released
                        // before state 11 loads the game set.
                        GameEngine.playMusic(Math.abs(random.nextInt()) % 10 + 2);
                        GameEngine.releaseMenuImages();
                        GameEngine.releaseSharedImages();
                        currentState = 11;
                    } //如果按下“开始游戏”，随机设置游戏初始背景音乐并进入游戏
                    else
                    if(menuSelection == 1)
                    {
                        // Searches for the first group with any unlocked long. If only group 4 has
                        // bits, imageIndex stops at 4 with groupEmpty false. If no group has any,
                        // the loop reaches 19 and falls back to group 0, still empty.
                        imageIndex = 0;
                        groupEmpty = true;
                        for(; imageIndex != 19; imageIndex++) {
                            for(int i = 0; i < 4; i++)
                                if(GameEngine.unlockedBits[imageIndex][i] != 0)
                                {
                                    groupEmpty = false;
                                    break;
                                }
                            if(!groupEmpty) {
                                break;
                            }
                        }
                        if(imageIndex == 19) {
                            imageIndex = 0; //所有图片组都未解锁时从第一组开始
                        }
                        try
                        {
                            // Exceptions while loading are swallowed, and state 6 then paints
                            // nothing until a preview exists.
                            GameEngine.previewImage = Image.createImage("/pic/game/" + imageIndex * 4 + ".png");
                        }
                        catch(Exception e) { }
                        // Album music is a random track from 1 to 12, kept in albumTrack so the
                        // star and pound keys can step from it.
                        albumTrack = Math.abs(random.nextInt()) % 12 + 1; //随机选择背景音乐
                        GameEngine.playMusic(albumTrack);
                        currentState = 6;
                    } //如果按下“选择图片”，加载第一组已解锁的图片
                    else
                    if(menuSelection == 2)
                        currentState = 5;
                    else
                    if(menuSelection == 3)
                    {
                        // Help restarts at its first page each time it opens.
                        textLines = GameEngine.wrapText(HELP_TEXT, 160);
                        scrollIndex = 0;
                        currentState = 4;
                    }  //如果按下“游戏说明”
                    else
                    if(menuSelection == 4)
                    {
                        // About restarts below the visible band each time it opens.
                        textLines = GameEngine.wrapText(ABOUT_TEXT, 176);
                        scrollY = 185;
                        currentState = 3;
                    }  //如果按下“关于”
                    else
                    if(menuSelection == 5)
                        GameScreen.running = false; //如果按下“退出游戏”
                    // Back to idle so the countdown does not repeat the action.
                    actionDelay = -1;
                }
            }
            GameEngine.sleep(40L);
            return;
        } //在拼图动画中，绘制逐步绘出拼图并且伴随游戏主菜单影子淡入的过程
        if(currentState == 3)
        {
            // The loop restarts when the spot below the last line reaches the top of the band (y
            // 40). With 10 lines of 14 px that is scrollY -100, about 143 updates after 185.
            scrollY -= 2;
            if(scrollY + (textLines.size() - 1) * (GameEngine.fontHeight + 2) <= 40)
                scrollY = 185;
            GameEngine.sleep(40L);
            return;
        } //关于界面，文字向上滚动
        if(currentState == 4)
        {
            // Help only waits; scrolling is driven entirely by keyPressed.
            GameEngine.sleep(200L);
            return;
        } //游戏说明界面
        if(currentState == 5)
        {
            animTick++;
            GameEngine.sleep(200L);
            return;
        } //系统设置界面，也就是声音大小的选择
        if(currentState == 6)
        {
            animTick++;
            GameEngine.sleep(200L);
            return;
        } //在选择图片界面
        if(currentState == 7)
        {
            // State 7 timers all advance here each 40 ms update; the grow-in bars stop at their
            // full sizes.
            if(keyFlashTimer > 0)
                keyFlashTimer--;
            if(slideTimer > 0)
                slideTimer--;
            if(panelWidth < 176)
                panelWidth += 2;
            if(panelHeight < 204)
                panelHeight += 2;
            if(checkTimer > 0)
            {
                checkTimer--;
                if(checkTimer == 0)
                    if(correct)
                    {
                        // Each of the 4864 candidates is one of 19 groups times 256 codes. candidate /
                        // 256 is the group and candidate % 256 the code. The code's unlock bit is bit
                        // (code % 64) of long (code / 64) in that group. For example, 1000 gives group
                        // 3, code 232, long 3, bit 40.
                        int candidate = Math.abs(random.nextInt()) % 4864;
                        // The search wraps past 4864 to 0 and gives up after a full circle. If
                        // every code is unlocked, the random start is used even though it is
                        // already solved.
                        int start = candidate;
                        //从随机位置开始寻找一个尚未解锁的拼法
                        while((GameEngine.unlockedBits[candidate / 256][candidate % 256 / 64] & 1L << candidate % 256 % 64) != 0)
                        {
                            if(++candidate == 4864)
                                candidate = 0;
                            if(candidate == start)
                                break;
                        }

                        // The new target's group decides which four variant images are loaded, for
                        // example group 3 loads files 12 to 15.
                        targetCode = candidate % 256;
                        groupIndex = candidate / 256;
                        GameEngine.playMusic(Math.abs(random.nextInt()) % 10 + 2);
                        try
                        {
                            for(int i = 0; i < 4; i++)
                                GameEngine.pieceImages[i] = Image.createImage("/pic/game/" + (groupIndex * 4 + i) + ".png");
                        }
                        catch(Exception e) { }
                        // Restart the grow-in bars and countdown and clear the board for the new
                        // puzzle.
                        panelHeight = 0;
                        panelWidth = 0;
                        slideTimer = 125;
                        cursorSlot = 0;
                        for(int i = 0; i < 4; i++)
                            slotPieces[i] = -1;
                    }
                    else
                        wrongTimer = 75;
            }
            if(wrongTimer > 0)
            {
                wrongTimer--;
                if(wrongTimer == 0)
                {
                    // After a wrong answer, only the board and timers reset; targetCode and
                    // groupIndex stay, so the same puzzle is retried with new music.
                    slideTimer = 125;
                    panelHeight = 0;
                    panelWidth = 0;
                    cursorSlot = 0;
                    for(int i = 0; i < 4; i++)
                        slotPieces[i] = -1;
                    GameEngine.playMusic(Math.abs(random.nextInt()) % 10 + 2);
                }
            }
            // frameCounter stops while paused, freezing the blink and background animation.
            if(!paused)
                frameCounter++;
            GameEngine.sleep(40L);
            return;
        } //在拼图盘游戏中
        if(currentState == 8)
        {
            try
            {
                // Each record is the decimal text of one unlock long. After the store's single
                // existing record (ID 1), the appended records take IDs 2 to 77. That matches the
                // ID 2 + group * 4 + long written when a code is unlocked.
                String s = String.valueOf(GameEngine.unlockedBits[saveIndex / 4][saveIndex % 4]);
                GameEngine.recordStore.addRecord(s.getBytes(), 0, s.length());
                // Only after the last record, index 75, is the store closed and the menu restored.
                // If an exception is caught, saveIndex stays put and the same record is tried
                // again on the next update.
                if(saveIndex == 75)
                {
                    GameEngine.recordStore.closeRecordStore();
                    GameEngine.recordStore = null;
                    GameEngine.loadSharedImages();
                    GameEngine.loadMenuImages();
                    currentState = 2;
                }
                else
                {
                    saveIndex++;
                }
            }
            catch(Exception e) { }
            GameEngine.sleep(40L);
            return;
        } //逐条写入存档记录
        if(currentState == 10)
        {
            // Return to the menu after play: reload the shared and menu images that were released
            // on leaving.
            GameEngine.sleep(100L);
            GameEngine.loadSharedImages();
            GameEngine.loadMenuImages();
            currentState = 2;
            return;
        } //返回主菜单
        if(currentState == 11)
        {
            // Enter play: load the shared and game images, then pick a random target the same way
            // a solved puzzle does.
            GameEngine.sleep(100L);
            GameEngine.loadSharedImages();
            GameEngine.loadGameImages();
            int j;
            // k keeps the random start so the search can detect a full circle through all 4864
            // codes.
            int k = j = Math.abs(random.nextInt()) % 4864;
            //从随机位置开始寻找一个尚未解锁的拼法
            while((GameEngine.unlockedBits[j / 256][j % 256 / 64] & 1L << j % 256 % 64) != 0)
            {
                if(++j == 4864)
                    j = 0;
                if(j == k)
                    break;
            }
            targetCode = j % 256;
            groupIndex = j / 256;
            try
            {
                for(int l = 0; l < 4; l++)
                    GameEngine.pieceImages[l] = Image.createImage("/pic/game/" + (groupIndex * 4 + l) + ".png");
            }
            catch(Exception e) { }
            slideTimer = 125;
            cursorSlot = 0;
            for(int l = 0; l < 4; l++)
                slotPieces[l] = -1;
            panelHeight = 0;
            panelWidth = 0;
            // GameScreen.startTime and elapsed are reset here as play begins.
            GameScreen.startTime = System.currentTimeMillis();
            GameScreen.elapsed = 0;
            currentState = 7;
        } //进入游戏
    }

    /**
     * The digits, '*' and '#' arrive as Canvas key codes; the GameEngine.key fields hold the
     * navigation and soft keys.
     */
    public static void keyPressed(int keyCode)
    {
        // Menu keys are handled whatever the stage, so an option can be chosen before the items
        // finish appearing.
        if(currentState == 2)
        {
            // Left wraps from option 0 to 5 and right from 5 to 0.
            if(keyCode == Canvas.KEY_NUM4 || keyCode == GameEngine.keyLeft)
            {
                keyFlashTimer = 5;
                if(menuSelection == 0)
                    menuSelection = 5;
                else
                    menuSelection--;
            }
            else
            if(keyCode == Canvas.KEY_NUM6 || keyCode == GameEngine.keyRight)
            {
                keyFlashTimer = 5;
                if(menuSelection == 5)
                    menuSelection = 0;
                else
                    menuSelection++;
            }
            else
            if(keyCode == Canvas.KEY_NUM5 || keyCode == GameEngine.keyFire || keyCode == GameEngine.keySelect)
            {
                keyFlashTimer = 5;
                actionDelay = 9; //延时若干帧后执行所选菜单项
            }
        }
        else
        if(currentState == 4)
        {
            if(keyCode == GameEngine.keyBack)
                currentState = 2;
            else
            if(keyCode == Canvas.KEY_NUM2 || keyCode == GameEngine.keyUp)
            {
                // Page up moves back one full page and clamps at 0; on the first page it returns
                // at once.
                if(scrollIndex <= 0)
                    return;
                scrollIndex = scrollIndex - visibleLines;
                if(scrollIndex < 0)
                    scrollIndex = 0;
            }
            else
            if((keyCode == Canvas.KEY_NUM8 || keyCode == GameEngine.keyDown) && visibleLines < textLines.size() - 1)
            {
                scrollIndex += visibleLines;
                if(scrollIndex + visibleLines > textLines.size() - 1)
                    scrollIndex = textLines.size() - visibleLines - 1;
            }
        } //在游戏说明界面的按键
        else
        if(currentState == 3)
        {
            if(keyCode == GameEngine.keyBack)
                currentState = 2;
        } //在关于界面的按键
        else
        if(currentState == 5)
        {
            if(keyCode == GameEngine.keyBack)
            {
                currentState = 2;
            }
            else
            if(keyCode == Canvas.KEY_NUM4 || keyCode == GameEngine.keyLeft)
            {
                // Volume levels run 0 to 3 and map to VolumeControl levels 0, 33, 66 and 100. The
                // control is fetched again from the current player on each press.
                if(GameEngine.volumeLevel != 0)
                    GameEngine.volumeLevel--;
                if(GameEngine.player != null)
                {
                    GameEngine.volumeControl = (VolumeControl)GameEngine.player.getControl("VolumeControl");
                    GameEngine.volumeControl.setLevel(GameEngine.volumeLevel * 100 / 3);
                }
            }
            else
            if(keyCode == Canvas.KEY_NUM6 || keyCode == GameEngine.keyRight)
            {
                if(GameEngine.volumeLevel != 3)
                    GameEngine.volumeLevel++;
                if(GameEngine.player != null)
                {
                    GameEngine.volumeControl = (VolumeControl)GameEngine.player.getControl("VolumeControl");
                    GameEngine.volumeControl.setLevel(GameEngine.volumeLevel * 100 / 3);
                }
            }
        }  //系统设置界面的按键
        else
        if(currentState == 6)
        {
            // Confirm switches to puzzle mode only for a group with at least one unlocked code,
            // loading its four variant images.
            if(keyCode == Canvas.KEY_NUM5 || keyCode == GameEngine.keyFire || keyCode == GameEngine.keySelect)
            {
                if(!inPuzzle && !groupEmpty)
                {
                    GameEngine.previewImage = null;
                    for(int i = 0; i < 4; i++)
                        try
                        {
                            GameEngine.pieceImages[i] = Image.createImage("/pic/game/" + (imageIndex * 4 + i) + ".png");
                        }
                        catch(Exception e) { }
                    inPuzzle = true;
                    pieceIndex = 0;
                    //找到第一个已解锁的拼法
                    int i = pieceIndex;
                    // Starting at code 0, finds the first unlocked code. If only code 5 is set,
                    // pieceIndex becomes 5. The full-circle break ends the loop if no bit is
                    // found.
                    while((GameEngine.unlockedBits[imageIndex][i / 64] & 1L << i % 64) == 0)
                    {
                        if(++i == 256)
                            i = 0;
                        if(i == pieceIndex)
                            break;
                    }
                    pieceIndex = i;
                }
            }
            else
            if(keyCode == Canvas.KEY_NUM6 || keyCode == GameEngine.keyRight)
            {
                if(inPuzzle)
                {
                    // Steps to the next unlocked code, wrapping at 256. When the current code is
                    // the only one, the loop comes back to it.
                    int i = pieceIndex;
                    do
                    {
                        if(++i == 256)
                            i = 0;
                        if(i == pieceIndex)
                            break;
                    } while((GameEngine.unlockedBits[imageIndex][i / 64] & 1L << i % 64) == 0);
                    pieceIndex = i;
                }
                else
                if(imageIndex != 18)
                {
                    imageIndex++;
                    try
                    {
                        GameEngine.previewImage = null;
                        GameEngine.previewImage = Image.createImage("/pic/game/" + imageIndex * 4 + ".png");
                    }
                    catch(Exception e) { }
                    int j = 0;
                    while(j < 4 && GameEngine.unlockedBits[imageIndex][j] == 0)
                        j++;
                    groupEmpty = j == 4;
                }
            }
            else
            if(keyCode == Canvas.KEY_NUM4 || keyCode == GameEngine.keyLeft)
            {
                if(inPuzzle)
                {
                    // Mirror of the right key: steps down, wrapping from 0 to 255.
                    int i = pieceIndex;
                    do
                    {
                        if(--i == -1)
                            i = 255;
                        if(i == pieceIndex)
                            break;
                    } while((GameEngine.unlockedBits[imageIndex][i / 64] & 1L << i % 64) == 0);
                    pieceIndex = i;
                }
                else
                if(imageIndex != 0)
                {
                    imageIndex--;
                    try
                    {
                        GameEngine.previewImage = null;
                        GameEngine.previewImage = Image.createImage("/pic/game/" + imageIndex * 4 + ".png");
                    }
                    catch(Exception e) { }
                    int i = 0;
                    while(i < 4 && GameEngine.unlockedBits[imageIndex][i] == 0)
                        i++;
                    groupEmpty = i == 4;
                }
            }
            else
            if(keyCode == Canvas.KEY_STAR)
            {
                // Track numbers wrap within 1 to 12 in both directions.
                if(albumTrack != 1)
                    albumTrack--;
                else
                    albumTrack = 12;
                GameEngine.playMusic(albumTrack);
            } //星号键切换到上一首音乐
            else
            if(keyCode == Canvas.KEY_POUND)
            {
                if(albumTrack != 12)
                    albumTrack++;
                else
                    albumTrack = 1;
                GameEngine.playMusic(albumTrack);
            } //井号键切换到下一首音乐
            else
            if(keyCode == GameEngine.keyBack)
            {
                // From browse mode, back returns to the menu with music 1. From puzzle mode, it
                // drops the variant images and reloads the group preview.
                if(!inPuzzle)
                {
                    GameEngine.playMusic(1);
                    GameEngine.previewImage = null;
                    currentState = 2;
                }
                else
                {
                    for(int i = 3; i >= 0; i--)
                        GameEngine.pieceImages[i] = null;
                    try
                    {
                        GameEngine.previewImage = Image.createImage("/pic/game/" + imageIndex * 4 + ".png");
                    }
                    catch(Exception e) { }
                    inPuzzle = false;
                }
            }
        } //在选择图片界面中
        else
        if(currentState == 7)
        {
            // Piece choice cycles 0 to 3 whenever not paused, even during the countdown; only
            // placement is blocked then.
            if(!paused && (keyCode == Canvas.KEY_NUM4 || keyCode == GameEngine.keyLeft))
            {
                if(cursorPiece == 0)
                    cursorPiece = 3;
                else
                    cursorPiece--;
                keyFlashTimer = 5;
            }
            else
            if(!paused && (keyCode == Canvas.KEY_NUM6 || keyCode == GameEngine.keyRight))
            {
                if(cursorPiece == 3)
                    cursorPiece = 0;
                else
                    cursorPiece++;
                keyFlashTimer = 5;
            }
            else
            if(keyCode == Canvas.KEY_NUM5 || keyCode == GameEngine.keyFire)
            {
                // Placement is accepted only while the game is not paused and no slide, check or
                // wrong display is running.
                if(!paused && checkTimer == 0 && slideTimer == 0 && wrongTimer == 0)
                {
                    // The chosen variant fills the current slot and the cursor moves to the next
                    // one.
                    slotPieces[cursorSlot] = cursorPiece;
                    cursorPiece = 0;
                    cursorSlot++;
                    if(cursorSlot == 4)
                    {
                        checkTimer = 25;
                        int placedCode = 0;
                        for(int i = 0; i < 4; i++)
                            placedCode |= slotPieces[i] << i * 2;
                        correct = placedCode == targetCode;
                        if(correct)
                            if((GameEngine.unlockedBits[groupIndex][targetCode / 64] & 1L << targetCode % 64) == 0)
                            {
                                newlyUnlocked = true;
                                GameEngine.unlockedBits[groupIndex][targetCode / 64] |= 1L << targetCode % 64;
                                try
                                {
                                    // Opening with false does not create the store; if it fails,
                                    // the exception is swallowed and the bit is kept only in
                                    // memory.
                                    GameEngine.recordStore = RecordStore.openRecordStore("PuzzleSaveData", false);
                                    String s = String.valueOf(GameEngine.unlockedBits[groupIndex][targetCode / 64]);
                                    GameEngine.recordStore.setRecord(2 + groupIndex * 4 + targetCode / 64, s.getBytes(), 0, s.length());
                                    GameEngine.recordStore.closeRecordStore();
                                }
                                catch(Exception e) { }
                            }
                            else
                                newlyUnlocked = false;
                    }
                    keyFlashTimer = 5;
                }
            } //放置图块，四块放满后检测结果
            else
            if(keyCode == GameEngine.keySelect)
            {
                // Select toggles pause only when idle and before the fourth slot is filled.
                if(slideTimer == 0 && checkTimer == 0 && wrongTimer == 0)
                    if(slotPieces[3] == -1)
                        paused = !paused;
            } //切换暂停
            else
            if(keyCode == GameEngine.keyBack && slideTimer == 0 && checkTimer == 0 && wrongTimer == 0 && slotPieces[3] == -1)
            {
                // Back toggles pause. The first press pauses; a second press resumes and leaves
                // play, restoring menu music and freeing the game images.
                paused = !paused;
                if(!paused)
                {
                    GameEngine.playMusic(1);
                    GameEngine.releaseGameImages();
                    GameEngine.releaseSharedImages();
                    try
                    {
                        GameEngine.recordStore = RecordStore.openRecordStore("PuzzleSaveData", false);
                        // A store holding only one record has no unlock records yet, so state 8
                        // appends all 76 of them. Otherwise the store is closed again, and then, or
                        // if the store can't be opened, state 10 goes straight back to the menu.
                        if(GameEngine.recordStore.getNumRecords() == 1)
                        {
                            currentState = 8;
                            return;
                        }
                        GameEngine.recordStore.closeRecordStore();
                    }
                    catch(Exception e) { }
                    currentState = 10;
                }
            }
        }
    }

    static
    {
        // Intro tile positions, indexed like GameEngine.introTileImages.
        tileX = new int[]
                {
                        25, 0, 104, 26, 25, 126,
                        0, 126, 0, 49, 126, 49
                };

        tileY = new int[]
                {
                        0, 41, 41, 118, 195,
                        195, 0, 0, 96, 173, 96, 19
                };

        // menuItemX and menuItemY hold one position per menu item, five in all.
        menuItemX = new int[] {20, 56, 55, 75, 98};

        menuItemY = new int[] {23, 61, 25, 60, 57};

        // Idle value; see actionDelay above.
        actionDelay = -1;
        // Computed once, from GameEngine.fontHeight as read when this class initializes.
        visibleLines = 142 / (GameEngine.fontHeight + 2);


        // Per-bar clip rectangles and source offsets into hornLine for the three volume bars.
        sliderX = new int[] {87, 91, 86};

        sliderY = new int[] {58, 82, 106};

        sliderWidth = new int[] {26, 33, 41};

        sliderHeight = new int[] {17, 24, 46};

        sliderOffset = new int[] {0, 17, 41};


        // 19 groups by 4 slots, each slot holding one or more marker offsets shown when that slot
        // is wrong.
        pieceOffsetX = new int[][][]
        {
            {
                {25, 9, 37},
                {76},
                {29, 30, 36},
                {63, 53}
            },
            {
                {23, 32},
                {56, 73},
                {18, 47},
                {70, 70}
            },
            {
                {13, 37, 21},
                {74},
                {84},
                {34, 10, 40}
            },
            {
                {33, 26},
                {53, 67, 73},
                {33, 33},
                {96}
            },
            {
                {6, 30, 29},
                {58, 82},
                {26, 43},
                {70, 75}
            },
            {
                {17},
                {80},
                {10, 36},
                {61}
            },
            {
                {27, 37, 45},
                {57, 61},
                {13, 19},
                {61, 62, 67}
            },
            {
                {20},
                {55, 79},
                {27},
                {65, 79}
            },
            {
                {41, 54},
                {70},
                {11, 32, 12},
                {49, 75}
            },
            {
                {31},
                {53, 89},
                {11, 26},
                {60, 96}
            },
            {
                {19},
                {62},
                {13, 46},
                {67}
            },
            {
                {10, 26, 42},
                {62, 89},
                {17, 41},
                {60, 89}
            },
            {
                {36, 27},
                {64, 84},
                {0, 20, 40, 28},
                {83, 57}
            },
            {
                {37, 22},
                {62},
                {29},
                {55, 67, 66}
            },
            {
                {5, 36},
                {88, 65},
                {19, 45, 35},
                {65, 92}
            },
            {
                {26, 24},
                {72, 62},
                {23, 12, 34},
                {76, 63, 88}
            },
            {
                {21, 6},
                {80, 65, 88},
                {26, 17},
                {88, 76}
            },
            {
                {38, 31},
                {85, 67},
                {8, 34},
                {63, 81}
            },
            {
                {26, 48},
                {86, 70},
                {36, 49},
                {77}
            }
        };

        // Same shape as pieceOffsetX; entry k gives the y offset of marker k, added to board top
        // 8.
        pieceOffsetY = new int[][][]
        {
            {
                {0, 35, 23},
                {36},
                {68, 81, 96},
                {80, 96}
            },
            {
                {9, 32},
                {23, 30},
                {82, 57},
                {56, 74}
            },
            {
                {6, 24, 38},
                {28},
                {36},
                {60, 76, 74}
            },
            {
                {21, 40},
                {32, 28, 47},
                {70, 88},
                {62}
            },
            {
                {11, 27, 46},
                {33, 19},
                {65, 62},
                {53, 81}
            },
            {
                {26},
                {35},
                {68, 79},
                {77}
            },
            {
                {5, 10, 48},
                {18, 33},
                {63, 89},
                {66, 81, 93}
            },
            {
                {20},
                {38, 17},
                {72},
                {78, 86}
            },
            {
                {32, 12},
                {32},
                {57, 57, 80},
                {82, 73}
            },
            {
                {35},
                {34, 38},
                {60, 78},
                {63, 66}
            },
            {
                {9},
                {28},
                {79, 84},
                {58}
            },
            {
                {11, 30, 26},
                {27, 31},
                {62, 81},
                {72, 64}
            },
            {
                {17, 32},
                {10, 18},
                {59, 62, 50, 82},
                {54, 88}
            },
            {
                {15, 30},
                {6},
                {64},
                {63, 62, 88}
            },
            {
                {13, 10},
                {10, 38},
                {57, 63, 47},
                {60, 66}
            },
            {
                {10, 36},
                {7, 31},
                {58, 70, 70},
                {57, 68, 64}
            },
            {
                {9, 29},
                {11, 41, 36},
                {64, 72},
                {63, 74}
            },
            {
                {17, 31},
                {18, 32},
                {83, 88},
                {80, 84}
            },
            {
                {20, 14},
                {14, 34},
                {61, 72},
                {76}
            }
        };

    }
}
