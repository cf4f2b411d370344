/*
 * Drives the game through a canvas whose own thread repaints and advances the current screen each
 * frame and passes keys to it, with a statistics screen on top. screenState 0 hands paint, update
 * and keys to PuzzleGame. State 3 shows timing figures gathered in startTime, frames and elapsed.
 * The visibility callbacks pause and resume both the loop and the music, and once running is false
 * the loop ends the MIDlet.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static Midlet midlet;

    public static boolean running;
    /**
     * Set at the start of each frame; GameEngine.sleep measures the frame's time from it.
     */
    public static long frameStart;

    /**
     * 0 runs PuzzleGame and 3 is the statistics screen; previousState remembers where to return.
     */
    public static int screenState;
    public static int previousState;
    public static long startTime;
    public static long elapsed;
    public static int frames;
    public static boolean paused;

    public GameScreen(Midlet midletInstance) {
        super(false);
        setFullScreenMode(true);
        midlet = midletInstance;
        // Records load first, so volumeLevel is set before any music plays.
        GameEngine.loadRecords();
        GameEngine.loadLogos();
        GameEngine.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameEngine.fontHeight = GameEngine.font.getHeight();
        GameEngine.softKeyFont = Font.getDefaultFont();
        screenState = 0;
        PuzzleGame.currentState = 0;
        running = true;
        startTime = System.currentTimeMillis();
        frames = 0;
        // Started last, after every field the loop reads has been set.
        new Thread(this).start();
    }

    public final void paint(Graphics graphics) {
        // Shifts the fixed 204-pixel layout down by screenOffsetY, so every drawing call below uses
        // layout coordinates.
        graphics.translate(0, GameEngine.screenOffsetY);
        if (screenState == 0) {
            PuzzleGame.paint(graphics);
        } else if (screenState == 3) {
            GameEngine.fillScreen(graphics, 0x000000);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("技术统计", 88, 0, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(new StringBuffer().append("总时间:").append(elapsed).toString(),
                    0, 20, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(new StringBuffer().append("总次数:").append(frames).toString(),
                    0, 40, Graphics.LEFT | Graphics.TOP);
            // elapsed / frames is the mean milliseconds per frame and 1000 * frames / elapsed the
            // frames per second; keyPressed enters this state only when frames is nonzero.
            graphics.drawString(new StringBuffer().append("平均周期:").append(elapsed / frames).toString(),
                    0, 60, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(new StringBuffer().append("帧数:").append(1000 * frames / elapsed).toString(),
                    0, 80, Graphics.LEFT | Graphics.TOP);
            graphics.drawString(new StringBuffer().append("可用内存:").append(Runtime.getRuntime().freeMemory()).toString(),
                    0, 100, Graphics.LEFT | Graphics.TOP);
            // Prints targetCode as four 2-bit fields, lowest first: 228 (binary 11100100) prints
            // 0,1,2,3.
            graphics.drawString(new StringBuffer().append(PuzzleGame.targetCode & 3).append(",").append((PuzzleGame.targetCode & 12) >> 2).append(",").append((PuzzleGame.targetCode & 48) >> 4).append(",").append((PuzzleGame.targetCode & 192) >> 6).toString(),
                    0, 120, Graphics.LEFT | Graphics.TOP);
            // The back label goes on the left when mirrored, otherwise on the right.
            if (GameEngine.mirrored) {
                graphics.drawString("返回", 0, 204, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                graphics.drawString("返回", 176, 204, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    public final void run() {
        while (running) {
            // While hidden, the loop only polls every 100 ms.
            if (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } else {
                frameStart = System.currentTimeMillis();
                repaint();
                if (screenState == 0) {
                    PuzzleGame.update();
                } else if (screenState == 3) {
                    GameEngine.sleep(100L);
                }
                // Frames spent on the statistics screen are not counted, so its figures cover only
                // gameplay.
                if (screenState != 3) {
                    frames++;
                }
            }
        }
        midlet.destroyApp(false);
    }

    public final void keyPressed(int keyCode) {
        // The '0' key opens the statistics screen
        if (screenState != 3 && keyCode == KEY_NUM0 && frames != 0) {
            elapsed = System.currentTimeMillis() - startTime;
            previousState = screenState;
            screenState = 3;
        } else if (screenState == 0) {
            PuzzleGame.keyPressed(keyCode);
        } else if (screenState == 3 && keyCode == GameEngine.keyBack) {
            // Leaving the statistics screen restarts the measurement from zero.
            startTime = System.currentTimeMillis();
            frames = 0;
            screenState = previousState;
        }
    }

    public final void showNotify() {
        if (paused) {
            paused = false;
            // Returning sets PuzzleGame.paused only in PuzzleGame state 7, with all three timers
            // at 0 and slotPieces[3] equal to -1.
            if (screenState == 0 && PuzzleGame.currentState == 7 && PuzzleGame.slideTimer == 0 && PuzzleGame.checkTimer == 0 && PuzzleGame.wrongTimer == 0 && PuzzleGame.slotPieces[3] == -1) {
                PuzzleGame.paused = true;
            }
            // Restarts the track that hideNotify stopped; if currentMusic is -1, this only stops.
            GameEngine.playMusic(GameEngine.currentMusic);
        }
    }

    public final void hideNotify() {
        GameEngine.stopMusic();
        paused = true;
    }
}
