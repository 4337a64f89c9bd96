/*
 * Runs a full-screen game shell: the run loop measures elapsed time, calls updateTick once for
 * each whole 80 ms step, and repaints only when at least one step ran. A static `state` byte picks
 * which screen paint draws and which handler gets keys. During play (state 2), `subState` further
 * splits between live play, overlay menus, a cheat panel and a dialog. Key events are queued by
 * KeyInput from the event callbacks and drained by pollKeys at the start of every tick. Resources
 * are loaded in sequence behind a `loading` flag that switches paint to a progress screen.
 * Progress is kept in a five-byte record and a card bitmask record, written through
 * Mid.writeRecord.
 */
package veldator.template;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import veldator.j2me.graphics.BitmapFont;
import veldator.j2me.graphics.SpriteSheet;
import z.veldator.j2me.util.KeyInput;
import z.veldator.j2me.util.ResourceLoader;

public final class MainCanvas extends Canvas {
    /**
     * While non-null and its kind is not 7, paint draws only this screen and skips everything
     * else, including the per-state drawing.
     */
    public static DialogScreen scene = null;
    public static DialogScreen popup = null;
    public static boolean popupActive = false;
    public static int currentArea = 0;
    public static boolean ready = false;

    /**
     * Chooses both the paint branch and the key handler. Values used are 0 splash, 1 menu, 2 in
     * game, 3 title prompt, 5, 6, 7 stage intro, 9 continue prompt, 10 ending and 20.
     */
    public static byte state = 0;
    /**
     * The state that handleStartKey switches back to when '5' or code 2 is pressed in state 20.
     */
    public static byte savedMenuKey;

    /**
     * Indexes texts for the menu title and levelLayouts for the item list, and selects the
     * viewport in computeLayout and the per-screen drawing in drawEntry.
     */
    public static byte screen = 0;
    /**
     * Only meaningful in state 2. Values are 0 live play, 1 overlay menu over the game, 3 cheat
     * panel and 10 dialog. prevSubState keeps the value to return to via restoreSubState.
     */
    public static byte subState = 0;
    public static byte prevSubState;

    /**
     * Holds the three splash images loaded by loadImages. drawSplash picks the entry stage - 1, so
     * stages 1 to 3 show entries 0 to 2.
     */
    static Image[] images;
    /**
     * nowMs at the last advanceStage. updateTitle compares against it to hold each splash image
     * for more than 2000 ms of logical time.
     */
    public static long stageStartMs;
    public static int stage = 0;
    public static String[] texts;
    /**
     * Shared between the key callbacks, which only enqueue, and pollKeys, which dequeues on each
     * logic tick, so all game reactions to keys happen inside updateTick.
     */
    public static KeyInput input = new KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\ufffd?^PQRS7^TUV8^WXYZ9^*^#");
    public static BitmapFont font;
    public static Image background;
    public static AnimationPlayer2 animator = null;
    /**
     * The loading bar fills progress * 166 / progressMax pixels. progressMax is set before each
     * load and must be non-zero whenever drawLoading draws the bar.
     */
    public static int progress = 0;
    public static int progressMax = 0;
    public static boolean loading = false;
    /**
     * Bit flags handed to drawCardIcons to choose the labels drawn on the bottom row; bit 4 also
     * makes changeScreen push a history record.
     */
    public static byte menuType = 0;


    /**
     * Indexed by screen number. Each value is both a texts index for the label and the item code
     * that handleMenuItem switches on. For example, screen 0 lists items 1, 5, 7 and 8, and
     * selecting the first calls continueGame.
     */
    public static short[][] levelLayouts = new short[][]{{1, 5, 7, 8},
            {10, 9},
            {4},
            Mid.optionItems,
            {12, 13},
            {16, 14, 15},
            new short[0],
            new short[0],
            new short[0],
            new short[0],
            {21, 5, 22},
            new short[0],
            new short[0],
            new short[0], new short[0], new short[]{40}, new short[]{35, 36, 37, 38},
            new short[]{45, 46, 47}, new short[0], new short[0]};
    /**
     * The item list of the current screen, set by computeLayout. drawEntry and handleMenuKey index
     * it with the scroller's item index.
     */
    public static short[] currentItems;


    /**
     * Used as the level-select item list for screen 20. As chars these are codes 65, 66, 67, 70,
     * 71 and 72, which handleMenuItem maps to levels 0 to 5, since codes above 67 subtract 2 more.
     */
    public static short[] cheatKeys = new short[]{'A', 'B', 'C', 'F', 'G', 'H'};
    /**
     * Back stack of up to 10 records of 10 bytes each: screen, menuType, then focusIndex and
     * offset as big-endian ints. historyIndex is the top record, and -1 means empty.
     */
    public byte history[] = new byte[100];
    public int historyIndex = -1;
    /**
     * x, y, width and height of the menu area, filled by computeLayout and passed to the
     * scroller's init.
     */
    public int[] viewport = new int[4];
    /**
     * Level number used to build the "LEVEL_n.scene" file name and passed to GameWorld. The value
     * -1 means none chosen yet.
     */
    public static int levelIndex = -1;

    public static GameWorld game;


    public boolean menuLoaded = false;
    public PagedScroller menu;
    public boolean gameLoaded = false;
    /**
     * Byte 0 is the highest reached level slot (-1 means no save), byte 1 the stage, byte 2 coins,
     * and bytes 3 and 4 the score, low byte first.
     */
    private static byte[] saveData = new byte[5];
    public int[] scores;
    /**
     * Wraps in the range 0 to 499 in paint. Blink tests such as frameTick % 10 < 7 show text on 7
     * of every 10 painted frames.
     */
    public static int frameTick = 0;
    /**
     * The wave offset and direction carried between drawShaking calls, so the wave continues
     * smoothly from one frame to the next.
     */
    static int shakeOffset = 0;
    static int shakeStep = 1;
    static int shakeTick = 0;
    /**
     * Cleared at the start of drawSplash and set at its end. updateTitle waits for it, so each
     * splash image is painted at least once before its time can run out.
     */
    boolean menuReady = false;


    /**
     * The static fields live as long as the class, so the constructor puts the flow back to the
     * first splash stage for a fresh canvas.
     */
    public MainCanvas() {
        super();
        this.setFullScreen(true);
        stage = 0;
        subState = 0;
        state = 0;
        screen = 0;
        levelIndex = -1;
    }

    private void setFullScreen(boolean enabled) {
        super.setFullScreenMode(enabled);
    }

    /**
     * Forces a synchronous repaint while loading so the progress bar updates in the middle of a
     * long load, and counts one step of progress. Outside loading it does nothing.
     */
    public final void flush() {
        if (loading) {
            this.repaint();
            this.serviceRepaints();
            progress++;
        }
    }

    /**
     * Loads the three splash images in the order drawSplash shows them.
     */
    private static void loadImages() {
        setLoading(true);
        progressMax = 2;
        progress = 0;
        images = new Image[3];
        ResourceLoader.getInstance();
        images[0] = ResourceLoader.loadImage("mobile.png");
        ResourceLoader.getInstance();
        images[1] = ResourceLoader.loadImage("hand.png");
        ResourceLoader.getInstance();
        images[2] = ResourceLoader.loadImage("zed.png");
        setLoading(false);
    }

    /**
     * Drops the splash images so their memory can be reclaimed before the larger menu resources
     * load.
     */
    private static void releaseImages() {
        images = null;
        System.gc();
    }

    /**
     * Loads the bitmap font and the UI animation that most screens draw. progress is set to the
     * maximum at the end so the bar shows full before loading is cleared.
     */
    private void loadFonts() {
        setLoading(true);
        progressMax = 3;
        progress = 0;
        flush();
        ResourceLoader.getInstance();
        // The font has to load before anything that calls font, including drawLoading once texts
        // is set.
        font = BitmapFont.load(ResourceLoader.getInstance().loadBytes("BitMap.bin"));
        ResourceLoader.getInstance();
        animator = new AnimationPlayer2(new SpriteSheet(ResourceLoader.getInstance().loadBytes("miluUI01.ajo"), 0, true));
        ResourceLoader.getInstance();
        progress = progressMax;
        setLoading(false);
    }

    /**
     * Clears the font and UI animation and asks for garbage collection so their memory can be
     * reclaimed.
     */
    public static void releaseFonts() {
        font = null;
        animator = null;
        System.gc();
    }


    /**
     * The menuLoaded guard makes repeated calls, such as from returnToMenu, cost nothing once the
     * menu background and scroller exist.
     */
    private void loadMenu() {
        if (menuLoaded) {
            return;
        }
        setLoading(true);
        progressMax = 5;
        progress = 0;
        ResourceLoader.getInstance();
        // Each flush repaints the loading screen and moves the bar one step.
        flush();
        new SpriteSheet(ResourceLoader.getInstance().loadBytes("leaf.ajo"), 0, true);
        ResourceLoader.getInstance();
        background = ResourceLoader.loadImage("m_bg.png");
        ResourceLoader.getInstance();
        flush();
        flush();
        menu = new PagedScroller();
        progress = progressMax;
        flush();
        menuLoaded = true;
        setLoading(false);
    }

    /**
     * Drops the menu background and clears menuLoaded so the next loadMenu rebuilds it. startGame
     * calls this to free memory for the level.
     */
    public final void releaseMenu() {
        background = null;
        System.gc();
        menuLoaded = false;
    }


    /**
     * Peeks at the level file's header only to size the progress bar. It skips an int and a byte,
     * then reads the entry count. For example, 45 entries gives progressMax 13 + 45 / 10 = 17.
     */
    private void loadLevel() {
        if (gameLoaded) {
            return;
        }
        setLoading(true);

        try {
            String fileName = "LEVEL_" + levelIndex + ".scene";
            DataInputStream stream;
            (stream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(fileName)))).readInt();
            stream.readByte();
            short entryCount = stream.readShort();
            stream.close();
            progressMax = 13 + entryCount / 10;
        } catch (Exception e) {
            e.printStackTrace();
        }

        progress = 0;
        // loading is still true after this method, so drawLoading switches to the blinking prompt
        // and handleKey sends keys to handleGameKey until the player confirms.
        game.enter();
        progress = progressMax;
        flush();
        gameLoaded = true;
    }

    /**
     * Only after the level has finished loading does '5' or code 2 enter live play. It clears
     * loading, which also hides the loading caption.
     */
    private void handleGameKey(char key) {
        if (gameLoaded && (key == '5' || key == 2)) {
            setState((byte) 2);
            setSubStateTo((byte) 0, nowMs);
            setLoading(false);
            gameLoaded = false;
        }
    }

    /**
     * Releases and drops the world if present. gameLoaded is cleared so a later loadLevel runs
     * again.
     */
    public final void releaseGame() {
        if (game != null) {
            game.release();
            game = null;
        }
        System.gc();
        gameLoaded = false;
    }

    /**
     * texts stays null if reading fails; drawLoading checks for this before drawing any text.
     */
    private static void loadLang() {
        texts = readLines("lang.dat");
    }

    /**
     * Splits the raw bytes at each '\n', keeping the terminator, and decodes each line as UTF-8.
     * In UTF-8 the byte for '\n' never appears inside a multibyte character, so no character is
     * cut.
     */
    private static String[] readLines(String fileName) {
        try {
            byte[] data = ResourceLoader.getInstance().loadBytes(fileName);
            Vector lines = new Vector<>();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
            int value;
            while ((value = byteStream.read()) != -1) {
                lineBuffer.write(value);
                if (value == '\n') {
                    lines.addElement(new String(lineBuffer.toByteArray(), "UTF-8"));
                    lineBuffer.reset();
                }
            }
            // Keeps a last line that has no trailing newline.
            if (lineBuffer.size() > 0) {
                lines.addElement(new String(lineBuffer.toByteArray(), "UTF-8"));
            }
            String[] result = new String[lines.size()];

            for (int index = 0; index < lines.size(); index++) {
                result[index] = (String) lines.elementAt(index);
                // Strips a CRLF ending, so "Play\r\n" becomes "Play".
                if (result[index].endsWith("\r\n")) {
                    result[index] = result[index].substring(0, result[index].length() - 2);
                }

                // '^' in the file stands for a line break, letting a single entry hold multi-line
                // text for the wrapped-text drawing.
                result[index] = replaceAll(result[index], "^", "\n");
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Slot -1 marks "no save", which continueGame tests. The card bits are cleared too, so a new
     * game starts with no cards.
     */
    private static void resetSave() {
        saveData[0] = -1;
        saveData[1] = 0;
        saveData[2] = 0;
        saveData[3] = 0;
        saveData[4] = 0;
        clearCards();
    }

    public static void setLevelSlot(int slot) {
        saveData[0] = (byte) slot;
    }

    /**
     * Returns the signed byte, so the -1 "no save" marker comes back as -1 rather than 255.
     */
    public static int getLevelSlot() {
        return saveData[0];
    }

    public static void setStage(int value) {
        saveData[1] = (byte) value;
    }

    public static int getStage() {
        // Masked to the range 0 to 255, unlike the level slot and the coins, which are read back
        // signed.
        return saveData[1] & 255;
    }

    public static void setCoins(int value) {
        saveData[2] = (byte) value;
    }

    public static int getCoins() {
        return saveData[2];
    }

    /**
     * Only the low 16 bits are kept, low byte first. For example, 70000 is stored as 0x70, 0x11
     * and reads back as 4464.
     */
    public static void setScore(int score) {
        short value = (short) score;
        saveData[3] = (byte) (value & 255);
        saveData[4] = (byte) ((value & '\uff00') >> 8);
    }

    public static int getScore() {
        // Rebuilds an unsigned value from 0 to 65535, so setScore(-1) reads back as 65535.
        return saveData[3] & 255 | (saveData[4] & 255) << 8;
    }

    public static void saveData() {
        Mid.writeRecord("milu", saveData);
        saveCards();
    }

    /**
     * Defaults are set first so a missing record leaves a clean state. If a record is read, the
     * method returns without writing; otherwise the defaults are written so the record exists next
     * time.
     */
    public static void loadData() {
        resetSave();
        loadCards();
        DataInputStream stream;
        if ((stream = Mid.readRecord("milu")) != null) {
            try {
                stream.read(saveData);
                return;
            } catch (IOException e) {
            }
        }
        saveData();
    }

    public final void showNotify() {
    }

    /**
     * Pauses play and clears queued and held keys when the canvas is hidden, so no key stays down
     * on return.
     */
    public final void hideNotify() {
        pauseGame();
        input.reset();
    }

    /**
     * Acts only during live play. The first block stops the scene and resets the world keys, then
     * the second opens pause screen 10 as an overlay, remembering subState 0 so it can be resumed.
     */
    private void pauseGame() {
        if (state == 2 && subState == 0) {
            if (GameWorld.freezeCamera && scene != null) {
                scene.stop();
            }
            GameWorld.resetKeys();
        }

        if (state == 2 && subState == 0) {
            if (GameWorld.freezeCamera) {
                GameWorld.transition = null;
            }

            prevSubState = subState;
            subState = 1;
            changeScreen((byte) 10, (byte) 1, 0);
        }
    }

    /**
     * Precedence is: stopped loop draws a plain fill, then the loading screen, then an active
     * scene, and only then the per-state screens. All sizes assume a 176 by 208 display.
     */
    public final void paint(Graphics graphics) {
        frameTick++;
        frameTick %= 500;
        if (!running) {
            // 16777215 is 0xFFFFFF, white.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 208);
            return;
        }

        if (loading) {
            drawLoading(graphics);
            return;
        }


        if (scene != null && scene.kind != 7) {
            scene.paint(graphics);
            return;
        }


        switch (state) {
            case 0:
                drawSplash(graphics);
                return;
            case 1:
                drawMenu(graphics);
                return;
            case 2:
                drawPhase(graphics);
                return;
            case 3:
                drawBackdrop(graphics);
                // Blinks the prompt, shown on 7 of every 10 frames.
                if ((frameTick % 10) < 7) {
                    font.drawWrappedText(graphics, texts[28], 0, 183, 176, 30, Graphics.HCENTER | Graphics.TOP);
                }
                return;
            case 4:
                return;
            case 5:
                drawGameOver(graphics);
                return;
            case 6:
                drawStats(graphics);
                return;
            case 7:
                drawStageIntro(graphics);
                return;
            case 9:
                drawContinuePrompt(graphics);
                return;
            case 10:
                drawEnding(graphics);
                return;
            case 20:
                drawPressStart(graphics);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the image in horizontal bands shifted left or right to make a wave. The offset moves
     * by one step on rows where row + phase is divisible by 11, 7 or 23. Rows that share an offset
     * are batched into a single clipped draw.
     */
    public static void drawShaking(Graphics graphics, Image image, int x, int y) {
        shakeTick++;
        // The phase moves with the tick count and the camera, so the wave scrolls from frame to
        // frame.
        int phase = shakeTick + GameWorld.cameraY;
        int step = shakeStep;
        int offset = shakeOffset;
        int lastOffset = offset;
        int runLength = 1;
        int width = image.getWidth();
        int height = image.getHeight();

        for (int row = 0; row < height; row++) {
            if ((row + phase) % 11 == 0 || (row + phase) % 7 == 0 || (row + phase) % 23 == 0) {
                // The step reverses before the offset would reach ±6. Starting from 0 with step 1,
                // the offset stays between -5 and 5.
                if (offset + step >= 6 || offset + step <= -6) {
                    step = -step;
                }

                offset += step;
            }

            // Row 0's offset and step are saved, so the next call starts the wave where this one
            // began.
            if (row == 0) {
                shakeStep = step;
                shakeOffset = offset;
            } else if (lastOffset == offset) {
                runLength++;
            } else {
                // Example with phase 0: row 0 moves the offset to 1, rows 1 to 6 keep it, and at
                // row 7 the offset becomes 2, so rows 0 to 6 are drawn here as one band of height
                // 7.
                graphics.setClip(x + offset, y + row - runLength, width, runLength);
                graphics.drawImage(image, x + lastOffset, y, 0);
                runLength = 1;
            }

            lastOffset = offset;
        }

        // Draws the last pending band. The clip is left set to this band, so callers set their own
        // clip before drawing more.
        graphics.setClip(x + offset, y + height - runLength, width, runLength);
        graphics.drawImage(image, x + lastOffset, y, 0);
    }

    /**
     * Stage 0 is a plain white screen. Stages 1 to 3 show a splash image on white for the first
     * two and black for the third. Stage 4 is a plain fill shown while updateTitle loads the menu.
     */
    private void drawSplash(Graphics graphics) {
        menuReady = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        switch (stage) {
            case 0:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 208);
                break;
            case 1:
            case 2:
            case 3:
                int imageIndex;
                int color;
                if ((imageIndex = stage - 1) <= 1) {
                    color = 16777215;
                } else {
                    color = 0;
                }

                graphics.setColor(color);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(images[imageIndex], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 4:
                graphics.setColor(1118481);
                graphics.fillRect(0, 0, 176, 208);
                break;
            default:
                break;
        }

        menuReady = true;
    }


    /**
     * Screen 3 takes its title from Mid.titles, screen 20 has no title, and every other screen
     * uses texts[screen] as its heading.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        drawBackground(graphics);
        switch (screen) {
            case 3:
                font.drawWrappedText(graphics, Mid.titles[Mid.titleIndex], 0, 0, 176, 30, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 20:
                break;
            default:
                font.drawWrappedText(graphics, texts[screen], 0, 0, 176, 30, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawSceneItems(graphics, menu);
        drawCardIcons(graphics, menuType);

    }


    private static void drawBackground(Graphics graphics) {
        drawBackdrop(graphics);
    }

    private static void drawBackdrop(Graphics graphics) {
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Each bit draws one label on the bottom row, on the left or right. Bits 2, 4, 8 and 16 share
     * the right slot, and only the lowest set one is drawn. For example, 260 = 256 + 4 draws
     * texts[132] left and texts[25] right, and 96 draws texts[12] and texts[13].
     */
    public static void drawCardIcons(Graphics graphics, int flags) {
        graphics.setClip(0, 0, 176, 208);
        font.setStyle(0);
        if ((flags & 1) == 1) font.drawText(graphics, texts[23], 2, 201, Graphics.LEFT | Graphics.VCENTER);
        if ((flags & 2) == 2) font.drawText(graphics, texts[24], 174, 201, Graphics.RIGHT | Graphics.VCENTER);
        else if ((flags & 4) == 4) font.drawText(graphics, texts[25], 174, 201, Graphics.RIGHT | Graphics.VCENTER);
        else if ((flags & 8) == 8) font.drawText(graphics, texts[26], 174, 201, Graphics.RIGHT | Graphics.VCENTER);
        else if ((flags & 16) == 16) font.drawText(graphics, texts[122], 174, 201, Graphics.RIGHT | Graphics.VCENTER);
        if ((flags & 32) == 32) font.drawText(graphics, texts[12], 2, 201, Graphics.LEFT | Graphics.VCENTER);
        if ((flags & 64) == 64) font.drawText(graphics, texts[13], 174, 201, Graphics.RIGHT | Graphics.VCENTER);
        if ((flags & 128) == 128) font.drawText(graphics, texts[129], 2, 201, Graphics.LEFT | Graphics.VCENTER);
        if ((flags & 512) == 512) font.drawText(graphics, texts[130], 174, 201, Graphics.RIGHT | Graphics.VCENTER);
        if ((flags & 256) == 256) font.drawText(graphics, texts[132], 2, 201, Graphics.LEFT | Graphics.VCENTER);
    }

    /**
     * Turning loading on picks a caption index from GeoUtil.random(54, 58) for drawLoading.
     * Turning it off sets -1, which hides the caption.
     */
    private static void setLoading(boolean enabled) {
        loading = enabled;
        titleIndex = enabled ? GeoUtil.random(54, 58) : -1;
    }

    private static boolean isLoading() {
        return loading;
    }

    private static int titleIndex;

    /**
     * Shows the level summary: dead count, best combo and elapsed time, then the card set from
     * lastCardSet. A finished set shows its reward and the prompt, then returns early. Otherwise
     * up to six card boxes are drawn.
     */
    private static void drawStats(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        animator.draw(graphics, 8, System.currentTimeMillis(), 88, 104, 0, true);
        font.setStyle(0);
        font.drawText(graphics, texts[114], 88, 13, Graphics.HCENTER | Graphics.TOP);
        font.setStyle(1);
        font.drawText(graphics, texts[115], 37, 50, Graphics.LEFT);
        font.setStyle(2);
        font.drawText(graphics, GameWorld.countDead() + "", 117, 50, Graphics.LEFT);
        font.setStyle(1);
        font.drawText(graphics, texts[118], 37, 70, Graphics.LEFT);
        font.setStyle(2);
        font.drawText(graphics, PlayerCharacter.maxCombo + "", 117, 70, Graphics.LEFT);

        // Elapsed milliseconds split into minutes and remaining seconds. For example, 125000 ms
        // gives 2 and 5.
        long minutes = PlayerCharacter.getElapsedTime() / 1000 / 60;
        long seconds = PlayerCharacter.getElapsedTime() / 1000 - minutes * 60;
        font.setStyle(1);
        font.drawText(graphics, texts[119], 37, 90, Graphics.LEFT);
        font.setStyle(2);
        font.drawText(graphics, minutes + texts[120] + seconds + texts[121], 117, 90, Graphics.LEFT);
        font.setStyle(1);
        int mode;
        if ((mode = PlayerCharacter.lastCardSet) != -1) {
            // When no cards were found, six boxes are still drawn, all as locked frames.
            byte cardCount = PlayerCharacter.cardsFound > 0 ? cardCounts[mode] : 6;

            if (PlayerCharacter.cardsFound > 0 && countUnlocked(mode) == cardCounts[mode]) {
                font.drawText(graphics, texts[117], 37, 110, Graphics.LEFT);
            } else {
                font.drawText(graphics, texts[116], 37, 110, Graphics.LEFT);
            }

            font.setStyle(2);
            graphics.setColor(-16753993);
            int frameWidth = animator.getFrameWidth(16, System.currentTimeMillis(), true);
            // (176 - frameWidth) >> 1 centers the panel, because - binds tighter than >>.
            graphics.fillRect(176 - frameWidth >> 1, 115, frameWidth, animator.getFrameHeight(16, System.currentTimeMillis(), true));
            animator.draw(graphics, 16, System.currentTimeMillis(), 88, 197, 0, true);
            int frame = 0;
            // Parsed as (-5 + 176 - 3 * w) >> 1, centering three boxes 30 px apart. For example, a
            // 20 px frame gives (171 - 60) >> 1 = 55.
            int startX = -5 + (176 - GameWorld.boxSprite.getFrameWidth(mode + 3, System.currentTimeMillis(), true) * 3) >> 1;
            int card;
            if (PlayerCharacter.cardsFound > 0 && countUnlocked(mode) == cardCounts[mode]) {
                GameWorld.itemSprite.draw(graphics, 3 + mode, System.currentTimeMillis(), 88, 168, 0, true);
                font.setStyle(2);
                font.drawText(graphics, texts[45 + mode], 88, 184, Graphics.HCENTER);
                font.setStyle(0);
                if ((frameTick % 10) < 7) {
                    graphics.setClip(0, 0, 176, 208);
                    font.drawWrappedText(graphics, texts[28], 0, 188, 176, 30, Graphics.HCENTER | Graphics.TOP);
                }
                return;
            } else {
                for (card = 0; card < cardCount; card++) {
                    boolean unlocked = true;
                    if (mode > 0 && isCardUnlocked(mode, card)) {
                        frame = mode + 3;
                        unlocked = true;
                    } else {
                        frame = (mode - 1) * 2 + 1;
                        unlocked = false;
                    }

                    // unlocked cards blink, locked ones are always drawn
                    if (card < 3) {
                        // Unlocked cards show on 3 of every 8 frames (frameTick % 8 up to 2).
                        // Cards 0 to 2 form the top row at y 138, and cards 3 to 5 the bottom row
                        // at y 173, using card % 3 for the column.
                        if (!unlocked || (frameTick % 8) <= 2) {
                            GameWorld.boxSprite.draw(graphics, frame, System.currentTimeMillis(), startX + card * 30, 138, 0, true);
                        }
                    } else if (!unlocked || (frameTick % 8) <= 2) {
                        GameWorld.boxSprite.draw(graphics, frame, System.currentTimeMillis(), startX + card % 3 * 30, 173, 0, true);
                    }
                }
            }
        }
        font.setStyle(0);
        if ((frameTick % 10) < 7) {
            graphics.setClip(0, 0, 176, 208);
            font.drawWrappedText(graphics, texts[28], 0, 188, 176, 30, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * The caption area is 183 px tall above the bar. While the level is not yet loaded, texts[27]
     * and the bar are shown; once it is, a blinking texts[28] takes their place.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, 176, 208);
        if (texts != null) {
            font.setStyle(0);
            if (titleIndex != -1) {
                font.drawWrappedText(graphics, texts[titleIndex], 0, 0, 176, 183, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (!gameLoaded) {
                font.drawText(graphics, texts[27], 88, 202, Graphics.HCENTER);
            } else if ((frameTick % 10) < 7) {
                font.drawText(graphics, texts[28], 88, 202, Graphics.HCENTER);
            }
        }

        if (!gameLoaded) {
            graphics.setColor(-26368);
            graphics.fillRect(4, 202, 168, 4);
            graphics.setColor(-16777216);
            graphics.fillRect(5, 203, 166, 2);
            graphics.setColor(-26368);
            // Fill width scales to the 166 px interior. For example, progress 3 of 5 fills 99 px.
            graphics.fillRect(5, 203, progress * 166 / progressMax, 2);
        }

    }


    /**
     * Screens 0, 1, 5 and 20 get the backdrop animation frame 8 behind the list. Visible items are
     * then drawn from firstVisible to lastVisible, each placed below the previous by its item
     * size.
     */
    private void drawSceneItems(Graphics graphics, PagedScroller scroller) {
        int y = scroller.getFirstItemTop();
        if (screen == 20) {
            graphics.setClip(0, 0, 176, 208);
            animator.draw(graphics, 8, nowMs, 88, 104, 0, false);
        } else if (screen == 5 || screen == 0 || screen == 1) {
            graphics.setClip(0, 0, 176, 208);
            animator.draw(graphics, 8, nowMs, 88, 104, 0, false);
        }


        graphics.setClip(0, 0, 176, 208);
        for (int index = scroller.firstVisible; index <= scroller.lastVisible; index++) {
            boolean selected = false;
            // The highlight is shown only while the scroller is enabled.
            if (scroller.enabled) {
                selected = index == scroller.focusIndex;
            }

            this.drawItem(graphics, index, y, selected);
            y += PagedScroller.getItemSize(index);
        }

        // The scroller paints last, so its own drawing lands on top of the items.
        scroller.paint(graphics);

    }

    /**
     * Style 0 draws selectable entries, and style 3 draws score lines, which then fall through
     * into the empty default. Styles 1 and 2 draw nothing per item.
     */
    private void drawItem(Graphics graphics, int index, int y, boolean selected) {
        switch (menu.style) {
            case 0:
                drawEntry(graphics, index, y, selected);
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                drawListLine(graphics, index, y);
            default:
        }
    }

    /**
     * The selected entry uses font style 0 and the others style 3; some screens then override the
     * style per entry.
     */
    private static void drawEntry(Graphics graphics, int index, int y, boolean selected) {
        BitmapFont target;
        int style;
        if (selected) {
            target = font;
            style = 0;
        } else {
            target = font;
            style = 3;
        }

        target.setStyle(style);

        switch (screen) {
            case 0:
            case 1:
            case 5:
            case 20:
                if (selected) {
                    animator.draw(graphics, 14, nowMs, 88, y, 0, true);
                }

                // On level select, entries past the saved slot get style 1. For example, with slot
                // 2, entries 3 and up use it, and handleMenuKey refuses to select them.
                if (screen == 20 && index > identity(getLevelSlot())) {
                    font.setStyle(1);
                }

                font.drawText(graphics, texts[currentItems[index]], 88, y, Graphics.HCENTER | Graphics.TOP);
                return;
            case 3:
                if (selected) {
                    graphics.setColor(16750848);
                    graphics.fillRoundRect(-5, y - 1, 176, BitmapFont.getHeight() + 2, 5, 5);
                }

                font.drawText(graphics, Mid.optionLabels[currentItems[index]], 88, y, Graphics.HCENTER | Graphics.TOP);
                return;
            case 10:
            case 15:
                if (selected) {
                    animator.draw(graphics, 15, nowMs, 88, y, 0, true);
                }

                font.drawText(graphics, texts[currentItems[index]], 88, y, Graphics.HCENTER | Graphics.TOP);
                return;
            case 17:
                // Computes 10 + ((176 - w) >> 1), the left edge of the highlight box beside the
                // animation frame.
                int left = 10 + (176 - animator.getFrameWidth(8, System.currentTimeMillis(), true) >> 1);
                if (selected) {
                    graphics.setColor(16750848);
                    graphics.fillRect(left, y - 1, 68, 15);
                    animator.draw(graphics, 1, System.currentTimeMillis(), 13, y + 12, 0, true);
                    animator.draw(graphics, 2, System.currentTimeMillis(), 78, y + 12, 0, true);
                }

                BitmapFont labelFont;
                int labelStyle;
                // Style 2 marks the active difficulty among fully unlocked sets, 0 other unlocked
                // sets, and 1 sets not yet complete.
                if (countUnlocked(index) == cardCounts[index]) {
                    if (index == PlayerCharacter.difficulty) {
                        labelFont = font;
                        labelStyle = 2;
                    } else {
                        labelFont = font;
                        labelStyle = 0;
                    }
                } else {
                    labelFont = font;
                    labelStyle = 1;
                }
                labelFont.setStyle(labelStyle);
                font.drawText(graphics, texts[currentItems[index]], left + 38, y, Graphics.HCENTER | Graphics.TOP);
                return;
            default:
                if (selected) {
                    graphics.setColor(16750848);
                    graphics.fillRoundRect(-5, y - 1, 176, BitmapFont.getHeight() + 2, 5, 5);
                }

                font.drawText(graphics, texts[currentItems[index]], 88, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws "n.   score" for each entry and a rule 2 px below it, so scores must have an entry for
     * every index shown.
     */
    private void drawListLine(Graphics graphics, int index, int y) {
        font.drawText(graphics, index + 1 + ".   " + scores[index], 17, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(286331153);
        graphics.drawLine(17, y + PagedScroller.itemSizes[index] + 2, 159, y + PagedScroller.itemSizes[index] + 2);
    }

    /**
     * Alpha rises from 0 to 255 over timeoutMs since timerStartMs and stops at 255. For example,
     * 1500 of 3000 ms gives 127. Direction 0 returns it as a fade-in, and any other value returns
     * 255 - alpha, a fade-out, with RGB fixed at 0xFFFFFF.
     */
    private static int fadeColor(int direction) {
        int alpha;
        // The 255L operand makes the product long, so long times do not overflow before the
        // division. timeoutMs must not be zero.
        if ((alpha = (int) (255L * (nowMs - timerStartMs) / timeoutMs)) > 255) {
            alpha = 255;
        }

        return direction == 0 ? alpha << 24 | 16777215 : 255 - alpha << 24 | 16777215;
    }

    /**
     * Restarts the 3000 ms timer and sets the intro step that drawStageIntro and fadeColor read.
     */
    private static void startTimer(int nextStage) {
        timerStartMs = nowMs;
        cheatStage = nextStage;
        timeoutMs = 3000L;
    }

    /**
     * Moves to the next intro step every 3000 ms and stops at step 15, which updateTick treats as
     * the cue to start the game.
     */
    private void tickTimer() {
        if (cheatStage != 15 && nowMs - timerStartMs > timeoutMs) {
            startTimer(cheatStage + 1);
        }

    }

    /**
     * Centers the wrapped text vertically from its line count: 14 px per line plus 5 px gaps. For
     * example, 3 lines give 52 px and y = (208 - 52) >> 1 = 78.
     */
    private static void drawContinuePrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        font.setStyle(0);
        short[][] lines;
        int textHeight = (lines = font.wrapText(texts[123].toCharArray(), 162)).length * 14 + (lines.length - 1) * 5;
        font.drawWrappedText(graphics, texts[123], 7, 208 - textHeight >> 1, 162, 104, Graphics.HCENTER);
        drawCardIcons(graphics, 96);
    }

    private static void drawPressStart(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
        graphics.fillRect(0, 0, 176, 208);
        if ((frameTick % 10) < 7) {
            font.drawWrappedText(graphics, texts[28], 0, 0, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The fade mask is set only for this text and put back to 0, so later text draws are not
     * tinted. drawEnding follows the same pattern.
     */
    private void drawGameOver(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        font.cache.colorMask = fadeColor(0);
        font.drawWrappedText(graphics, texts[131], 7, 0, 162, 208, Graphics.HCENTER | Graphics.VCENTER);
        font.cache.colorMask = 0;
        drawCardIcons(graphics, 260);
    }

    private void drawEnding(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        font.cache.colorMask = fadeColor(0);
        font.drawWrappedText(graphics, texts[175], 7, 0, 162, 208, Graphics.HCENTER | Graphics.VCENTER);
        font.cache.colorMask = 0;
        drawCardIcons(graphics, 128);
    }

    /**
     * Steps 0 to 14 cover five pages, texts[124] to texts[128], three steps each. tickTimer is
     * driven from here, so the intro advances only while it is being painted.
     */
    private void drawStageIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if (cheatStage < 15) {
            // each page fades in, stays, then fades out
            if (cheatStage % 3 == 0) {
                font.cache.colorMask = fadeColor(0);
            } else if (cheatStage % 3 == 1) {
                font.cache.colorMask = 0;
            } else if (cheatStage % 3 == 2) {
                font.cache.colorMask = fadeColor(1);
            }

            font.drawWrappedText(graphics, texts[124 + cheatStage / 3], 7, 0, 162, 208, Graphics.LEFT | Graphics.VCENTER);
            font.cache.colorMask = 0;
        }

        drawCardIcons(graphics, 16);
        tickTimer();
    }

    public static long timerStartMs;
    public static long timeoutMs;
    public static int cheatStage;
    /**
     * Logical clock that advances 80 ms per tick in updateTick rather than following the wall
     * clock. Menu timing, splash holds and fades all read it.
     */
    public static long nowMs = 0L;
    /**
     * Set by handleMenuItem for item 21, so updateTick stops after handling keys and skips the
     * world update for that tick.
     */
    private static boolean skipInput = false;
    /**
     * Maps a level-select position to a level number; with these values the mapping is one to one.
     */
    public static final int[] levelOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    public boolean pendingInit = false;
    public static boolean started;
    public int cheatIndex = 0;
    public boolean cheatDone = false;
    /**
     * Key sequence that trackCheat matches. cheatIndex counts the matched keys, and cheatDone is
     * set once all five match in order.
     */
    public char[] cheatSeq = new char[]{'9', '7', '1', '0', '3'};


    /**
     * In live play, the world is drawn along with the softkeys unless the camera is frozen. In
     * subState 1, an overlay panel for screen 10, 15 or 17 is drawn over the world together with
     * the menu items.
     */
    private void drawPhase(Graphics graphics) {
        switch (subState) {
            case 0:
                graphics.setColor(1118481);
                graphics.fillRect(0, 0, 176, 208);
                game.render(graphics);
                if (!GameWorld.freezeCamera) {
                    drawCardIcons(graphics, 640);
                }
                break;
            case 1:
                game.render(graphics);
                switch (screen) {
                    case 10:
                        graphics.setClip(28, 44, 120, 120);
                        graphics.setColor(-16753993);
                        graphics.fillRect(28, 44, 120, 120);
                        animator.draw(graphics, 6, System.currentTimeMillis(), 88, 112, 0, true);
                        break;
                    case 15:
                        GameWorld.drawStatusPanel(graphics);
                        break;
                    case 17:
                        GameWorld.drawPauseMenu(graphics, menu.focusIndex);
                }

                drawSceneItems(graphics, menu);
                drawCardIcons(graphics, menuType);
                break;
            case 2:
            default:
                break;
            case 3:
                graphics.setColor(0);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(0, 0, 176, 208);
                int y = 20;

                // Lists seven labelled rows. Rows 0 to 2 show the three toggles, row 6 shows the
                // player level, and rows 3 to 5 are actions with no value.
                for (int row = 0; row < cheatToggles.length + 4; row++) {
                    font.drawText(graphics, "" + row + " " + cheatLabels[row], 5, y, 0);
                    if (row < cheatToggles.length) {
                        font.drawText(graphics, cheatToggles[row] ? "On" : "Off", 88, y, 0);
                    } else if (row == cheatToggles.length + 3) {
                        font.drawText(graphics, "" + PlayerCharacter.level, 88, y, 0);
                    }
                    y += 14;
                }

                font.drawText(graphics, texts[23], 0, 208, 0);
                break;
            case 10:
                game.render(graphics);
                GameWorld.drawDialog(graphics);
                drawCardIcons(graphics, 1);
        }

        // Runs after every subState, including 2, so the flash overlays whatever was drawn.
        GameWorld.drawDamageFlash(graphics);
    }

    /**
     * Each tick advances the logical clock, then handles queued keys, then runs the per-state
     * logic. Keys therefore act before the world updates in the same tick.
     */
    private void updateTick() {
        nowMs += 80L;
        skipInput = false;
        this.pollKeys();
        if (skipInput) {
            return;
        }
        switch (state) {
            case 0:
                updateTitle();
                break;
            case 1:
                updateMenu();
                break;
            case 2:
                switch (subState) {
                    case 0:
                        if (loading) {
                            return;
                        }
                        // The world updates only in state 2, subState 0, while not loading, so
                        // menus and overlays freeze it.
                        if (game != null) {
                            game.update();
                        }
                        break;
                }

                return;
            case 7:
                // Starts the game once the intro reaches step 15, then moves to 16 so this fires
                // only once.
                if (15 == cheatStage) {
                    startGame();
                    cheatStage++;
                }
        }
    }

    private static void advanceStage(int step) {
        stageStartMs = nowMs;
        stage += step;
    }

    /**
     * Stage 0 loads images, stages 1 to 3 hold each splash for more than 2000 ms after it has been
     * drawn, and stage 4 swaps the splash images for the font, menu and text resources. It then
     * enters the title prompt, state 3, on screen 19.
     */
    private void updateTitle() {
        switch (stage) {
            case 0:
                loadImages();
                advanceStage(1);
                return;
            case 1:
            case 2:
            case 3:
                if (menuReady && nowMs - stageStartMs > 2000L) {
                    advanceStage(1);
                    return;
                }
                break;
            case 4:
                // Splash images are released before the menu loads so both sets are never held at
                // once.
                releaseImages();
                loadFonts();
                loadMenu();
                loadLang();
                setState((byte) 3);
                screen = 19;
                changeScreen((byte) 19, (byte) 1, 0);

            default:
                break;
        }
    }

    private void updateMenu() {
        menu.update(nowMs);
    }

    public static void setState(byte newState) {
        state = newState;
    }

    /**
     * Only subState is set; the time argument is not used.
     */
    private static void setSubStateTo(byte newSubState, long time) {
        subState = newSubState;
    }

    /**
     * Switches the menu to a new screen and rebuilds its item heights and viewport. Going to
     * screen 0 clears the back stack.
     */
    private void changeScreen(byte newScreen, byte newMenuType, int mode) {
        if (newScreen == 0) {
            this.historyIndex = -1;
        }

        // Pushes the current screen only when it differs from the new one and the new one is not
        // 12, 13 or 14. Either menuType has bit 4 (for example type 5), or the target is screen 4
        // outside state 0. So changeScreen(2, 5) records the way back.
        if (newScreen != 12 && newScreen != 13 && newScreen != 14 && newScreen != screen && ((newMenuType & 4) == 4 || newScreen == 4 && state != 0)) {
            pushHistory();
        }

        screen = newScreen;
        menuType = newMenuType;
        int count;
        // Mode 3 uses a fixed count of five items rather than the screen's layout.
        if (mode == 3) {
            count = 5;
        } else {
            this.computeLayout();
            count = currentItems.length;
        }

        int height = BitmapFont.getHeight();
        int[] heights = new int[count];

        for (int index = 0; index < count; index++) {
            // Only item 5 of a seven-item list in mode 1 gets a quarter-height row; every other
            // item gets the full font height.
            heights[index] = index == 5 && count == 7 && mode == 1 ? height / 4 : height;
        }

        menu.init(mode, this.viewport, heights, 8, true, 0, 0, -1);
    }

    /**
     * Pops the top history record, restoring screen, menuType, focus and scroll offset, and
     * rebuilds a uniform list at that position. It expects at least one record. When reset is
     * true, it opens a fresh main menu instead.
     */
    private void loadHistory(int mode, boolean reset) {
        if (!reset) {
            int position = historyIndex * 10;
            screen = history[position++];
            menuType = history[position++];
            menu.focusIndex = readInt(history, position);
            menu.offset = readInt(history, position + 4);
            historyIndex--;
            computeLayout();
            menu.initUniform(mode, viewport, currentItems.length, BitmapFont.getHeight(), 8, true, 0, menu.focusIndex, menu.offset);
        } else {
            changeScreen((byte) 0, (byte) 1, 0);
        }
    }

    /**
     * Picks the item list for the screen, with screen 19 sharing layout 0 and screen 20 using
     * cheatKeys, then sets the viewport. animator must already be loaded, since screens 17 and 20
     * size their area from frame 8.
     */
    private void computeLayout() {
        short[] items;
        switch (screen) {
            case 3:
                items = Mid.optionItems;
                break;
            case 11:
                items = levelLayouts[screen];
                break;
            case 19:
                items = levelLayouts[0];
                break;
            case 20:
                items = cheatKeys;
                break;
            default:
                items = levelLayouts[screen];
        }

        currentItems = items;
        int frameHeight = animator.getFrameHeight(8, 0L, true);
        switch (screen) {
            case 0:
            default:
                this.viewport[0] = 0;
                this.viewport[1] = 30;
                this.viewport[2] = 176;
                this.viewport[3] = 164;
                return;
            case 5:
                this.viewport[0] = 0;
                this.viewport[1] = 48;
                this.viewport[2] = 176;
                this.viewport[3] = 78;
                return;
            case 15:
                this.viewport[0] = 0;
                this.viewport[1] = 114;
                this.viewport[2] = 176;
                this.viewport[3] = 90;
                return;
            case 16:
                this.viewport[0] = 0;
                this.viewport[1] = 31;
                this.viewport[2] = 176;
                this.viewport[3] = 104;
                return;
            case 17:
                this.viewport[0] = 0;
                // Centers on frame 8 and sits 30 px lower. For example, a 100 px frame gives 54 +
                // 30 = 84.
                this.viewport[1] = (208 - frameHeight >> 1) + 30;
                this.viewport[2] = 176;
                this.viewport[3] = 120;
                return;
            case 20:
                this.viewport[0] = 0;
                this.viewport[1] = 208 - frameHeight >> 1;
                this.viewport[2] = 176;
                this.viewport[3] = frameHeight;
        }
    }

    /**
     * Holds at most 10 records, at indexes 0 to 9; pushes beyond that are dropped, so the oldest
     * screens stay reachable.
     */
    private void pushHistory() {
        if (this.historyIndex >= 9) {
            return;
        }

        this.historyIndex++;
        int position = this.historyIndex * 10;
        this.history[position++] = screen;
        this.history[position++] = menuType;
        writeInt(this.history, position, this.menu.focusIndex);
        writeInt(this.history, position + 4, this.menu.offset);
    }

    /**
     * Writes big-endian, most significant byte first. For example, 300 becomes 0, 0, 1, 44, and
     * readInt reverses it.
     */
    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) ((value & -16777216) >> 24);
        buffer[offset + 1] = (byte) ((value & 16711680) >> 16);
        buffer[offset + 2] = (byte) ((value & '\uff00') >> 8);
        buffer[offset + 3] = (byte) (value & 255);
    }

    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    /**
     * Leaves loading set after loadLevel, so the player must confirm on the loading screen before
     * play starts.
     */
    public final void startGame() {
        setLoading(true);
        releaseMenu();
        game = new GameWorld(levelIndex, this);
        gameLoaded = false;
        loadLevel();
    }

    private void startLevel(int index) {
        levelIndex = levelFromIndex(index);
        startGame();
    }

    private static int levelFromIndex(int index) {
        return levelOrder[index];
    }

    private static int identity(int value) {
        return value;
    }

    /**
     * Raises the saved slot when the new level is beyond it. For example, finishing level 2 with
     * slot 2 saves slot 3. Level 6 leads to the ending screen with a fresh fade timer instead of
     * another load.
     */
    private void nextLevel() {
        levelIndex++;
        if (levelIndex > getLevelSlot()) {
            setLevelSlot(levelIndex);
        }

        if (levelIndex == 6) {
            timerStartMs = nowMs;
            timeoutMs = 3000L;
            setState((byte) 10);
        } else {
            saveData();
            releaseGame();
            startGame();
        }
    }

    /**
     * Leads into the stage intro: the menu is released, the page timer starts at step 0 and state
     * 7 begins.
     */
    private void enterLevel(int level) {
        levelIndex = level;
        releaseMenu();
        startTimer(0);
        setState((byte) 7);
    }

    /**
     * Key callbacks only enqueue into input; all handling happens when pollKeys runs inside
     * updateTick.
     */
    public final void keyPressed(int keyCode) {
        input.keyDown(keyCode);
    }

    public final void keyReleased(int keyCode) {
        input.keyUp(keyCode);
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Drains all queued keys. Presses feed the cheat tracker and then the state handler, and
     * releases go to handleKeyAction. Any other event type is skipped without being marked
     * consumed.
     */
    private void pollKeys() {
        if (input == null) {
            return;
        }
        while (input.hasKey) {
            char key = input.nextKey();
            switch (input.keyType) {
                case KeyInput.PRESSED:
                    trackCheat(key);
                    handleKey(key);
                    break;
                case KeyInput.RELEASED:
                    handleKeyAction(key);
                    break;
                default:
                    continue;
            }

            input.keyType = KeyInput.CONSUMED;
        }

    }

    /**
     * In menu states the release goes to the scroller's cancelKey; in play it is passed to
     * GameWorld.releaseKey.
     */
    private void handleKeyAction(char key) {
        switch (state) {
            case 1:
            case 6:
                menu.cancelKey();
                return;
            case 2:
                forwardKey(key);
                break;
            default:
        }
    }

    private static void forwardKey(char key) {
        GameWorld.releaseKey(key);
    }

    /**
     * Code 2 or '5' (53) leaves the title prompt for the main menu.
     */
    private void handleTitleKey(char key) {
        switch (key) {
            case 2:
            case 53:
                state = 1;
                changeScreen((byte) 0, (byte) 1, 0);
            default:
        }
    }

    /**
     * While loading, every key goes to handleGameKey. During play, subState picks the handler: 0
     * game keys, 3 cheat panel, 10 dialog, and anything else the menu handler.
     */
    private void handleKey(char key) {
        if (isLoading()) {
            this.handleGameKey(key);
        } else {
            switch (state) {
                case 0:
                    return;
                case 1:
                    this.handleMenuKey(key);
                    break;
                case 2:
                    if (subState == 0) {
                        this.handleSelectKey(key);
                        break;
                    } else if (subState == 3) {
                        this.handleCheatKey(key);
                        break;
                    }

                    if (subState == 10) {
                        handleSubKey(key);
                        break;
                    }

                    this.handleMenuKey(key);
                    break;
                case 3:
                    handleTitleKey(key);
                    break;
                case 5:
                    this.handleGameOverKey(key);
                    break;
                case 6:
                    this.handleEndKey(key);
                    break;
                case 7:
                    this.handleStageIntroKey(key);
                    break;
                case 9:
                    this.handleContinueKey(key);
                    break;
                case 10:
                    if (key == 0) {
                        this.returnToMenu();
                    }
                    break;
                case 20:
                    handleStartKey(key);
                    break;
                default:
            }

        }
    }

    private static void handleStartKey(char key) {
        if (key == '5' || key == 2) {
            setState(savedMenuKey);
        }
    }

    /**
     * Key 0 resumes play and reapplies the world time through GameWorld.setTime; key 1 saves and
     * returns to the menu.
     */
    private void handleContinueKey(char key) {
        switch (key) {
            case 0:
                setState((byte) 2);
                GameWorld.setTime(GameWorld.time);
                break;
            case 1:
                this.returnToMenu();
        }
    }

    private void handleGameOverKey(char key) {
        switch (key) {
            case 0:
                setState((byte) 9);
                break;
            case 1:
                this.returnToMenu();
        }
    }

    private void handleStageIntroKey(char key) {
        if (key == 1) {
            this.startGame();
        }

    }

    private void handleEndKey(char key) {
        if (key == 53 || key == 2) {
            this.nextLevel();
        }

    }

    /**
     * The scroller receives the key first, so focusIndex already reflects any move when a select
     * key is checked.
     */
    private void handleMenuKey(char key) {
        menu.keyPressed(key, nowMs);
        switch (key) {
            case 0:
            case 2:
            case 53:
                // Select keys act only in lists of styles other than 1 and 3. On level select they
                // also work only up to the saved slot.
                if (menu.style != 1 && menu.style != 3 && (screen != 20 || menu.focusIndex <= identity(getLevelSlot()))) {
                    this.handleMenuItem(currentItems[menu.focusIndex]);
                }
                break;
            case 1:
                switch (state) {
                    case 1:
                        if (screen == 4) {
                            return;
                        }

                        // After returnToMenu, pendingInit makes the first back press open a fresh
                        // main menu instead of popping an old record.
                        if (historyIndex >= 0) {
                            this.loadHistory(0, pendingInit);
                            pendingInit = false;
                        }

                        return;
                    case 2:
                        // During play, back on overlays 5, 16, 17 and 18 pops history, while on 15
                        // it returns to the previous subState.
                        switch (screen) {
                            case 5:
                            case 16:
                            case 17:
                            case 18:
                                loadHistory(0, false);
                                break;
                            case 15:
                                restoreSubState();
                        }

                        return;
                    default:
                        return;
                }
            // Number keys 4, 6 and 2 (52, 54, 50) and codes 3, 4 and 5 need no handling here
            // beyond what the scroller did.
            case 3:
            case 52:
                return;
            case 4:
            case 54:
                return;
            case 5:
            case 50:
                return;
        }
    }

    /**
     * Item codes come from the current layout and double as text indices. Screen 3 lists options,
     * so selecting there does nothing here.
     */
    private void handleMenuItem(int item) {
        if (screen == 3) {
            return;
        }

        switch (item) {
            case 1:
                continueGame();
                break;
            case 2:
                changeScreen((byte) 2, (byte) 5, 0);
                break;
            case 5:
                changeScreen((byte) 5, (byte) 5, 0);
                break;
            case 7:
                openOptions();
            case 41:
            default:
                break;
            case 8:
                confirmExit();
                break;
            case 9:
                confirmNew(true);
                break;
            case 10:
                openLevelSelect();
                break;
            case 14:
                openAbout();
                break;
            case 15:
                openHelpPage();
                break;
            case 16:
                openCredits();
                break;
            case 21:
                restoreSubState();
                skipInput = true;
                break;
            case 22:
                // A result of 1 from the confirm dialog saves and returns to the main menu.
                if (DialogScreen.show(1, 1, texts[33].toCharArray(), texts[177].toCharArray(), font, this, 3) == 1) {
                    returnToMenu();
                }
                break;
            case 40:
                changeScreen((byte) 17, (byte) 5, 0);
                GameWorld.shakeOffset = 10;
                break;
            case 45:
            case 46:
            case 47:
                // The difficulty changes only if the matching card set is complete. For example,
                // item 46 needs every card of set 1.
                if (countUnlocked(item - 45) == cardCounts[item - 45]) {
                    GameWorld.playerActor.setDifficulty(item - 45);
                }
                break;
            case 65:
                // With slot 0, level 0 starts straight away; otherwise the intro pages run first.
                if (identity(getLevelSlot()) == 0) {
                    levelIndex = getLevelSlot();
                    startGame();
                } else {
                    enterLevel(0);
                }
                break;
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
                // Items 68 to 72 are 'D' to 'H' offsets, and level-select entries use 70 to 72, so
                // 2 is taken off. For example, 'G' (71) gives 71 - 65 - 2 = 4.
                int level = item - 65;
                if (item > 67) {
                    level -= 2;
                }

                if (identity(getLevelSlot()) == level) {
                    levelIndex = getLevelSlot();
                    startGame();
                } else if (item <= 67) {
                    startLevel(item - 65);
                } else {
                    startLevel(item - 65 - 2);
                }
        }
    }

    /**
     * A result of 1 clears running, which ends the run loop; any other answer reopens the main
     * menu.
     */
    private void confirmExit() {
        if (DialogScreen.show(1, 1, texts[29].toCharArray(), texts[8].toCharArray(), font, this, 3) == 1) {
            running = false;
        } else {
            changeScreen((byte) 0, (byte) 1, 0);
        }
    }

    /**
     * When asking and confirmed, the save is wiped and written before the intro. The no-ask path
     * from continueGame keeps the save as it is.
     */
    private void confirmNew(boolean ask) {
        int choice = 1;
        if (ask) {
            choice = DialogScreen.show(1, 1, texts[11].toCharArray(), texts[8].toCharArray(), font, this, 3);
        }

        if (choice == 1) {
            if (ask) {
                resetSave();
                saveData();
            }
            enterLevel(0);
        }
    }

    private void openLevelSelect() {
        changeScreen((byte) 20, (byte) 5, 0);
    }

    /**
     * Reloads the saved record first; slot -1 means there is no save, so a new game starts without
     * asking.
     */
    private void continueGame() {
        loadData();
        if (getLevelSlot() == -1) {
            confirmNew(false);
        } else {
            changeScreen((byte) 1, (byte) 5, 0);
        }

    }

    private void openOptions() {
        DialogScreen.show(0, 1, String.valueOf(texts[20]).toCharArray(), texts[7].toCharArray(), font, this, 4);
    }

    private void openAbout() {
        DialogScreen.show(0, 1, texts[17].toCharArray(), texts[14].toCharArray(), font, this, 4);
    }

    private void openHelpPage() {
        DialogScreen.show(0, 1, texts[18].toCharArray(), texts[14].toCharArray(), font, this, 4);
    }

    private void openCredits() {
        DialogScreen.show(0, 1, texts[19].toCharArray(), texts[16].toCharArray(), font, this, 4);
    }

    public static void finishLevel() {
        GameWorld.resetKeys();
    }

    private static void restoreSubState() {
        subState = prevSubState;
    }

    /**
     * Saves before the world is released, then reloads the menu and opens screen 0, which clears
     * the back stack. pendingInit makes the next back press reset as well.
     */
    private void returnToMenu() {
        saveData();
        setLoading(true);
        this.releaseGame();
        this.loadMenu();
        state = 1;
        this.pendingInit = true;
        if (Mid.menuFlag) {
        }

        changeScreen((byte) 0, (byte) 1, 0);
    }

    /**
     * Once the cheat sequence is complete, the next key opens the cheat panel and is swallowed.
     */
    private void handleSelectKey(char key) {
        if (cheatDone) {
            cheatDone = false;
            subState = 3;
            return;
        }

        switch (key) {
            case 0:
                if (GameWorld.freezeCamera) {
                    return;
                }

                prevSubState = subState;
                subState = 1;
                changeScreen((byte) 10, (byte) 1, 0);
                break;
            // Key 1 opens the status overlay when no transition is running, then falls through, so
            // GameWorld.pressKey also receives it.
            case 1:
                if (GameWorld.transition == null) {
                    prevSubState = subState;
                    subState = 1;
                    changeScreen((byte) 15, (byte) 5, 0);
                }
            default:
                GameWorld.pressKey(key);
        }
    }

    private static void handleSubKey(char key) {
        if (key == 0) {
            subState = 0;
        }
    }

    /**
     * Codes 0 and 2 and '#' close the panel. Digits toggle the three flags in label order, while
     * '3' or '9' skips a level, '4' and '5' set every flag on or off, and '6' levels up the active
     * source.
     */
    private void handleCheatKey(char key) {
        switch (key) {
            case 0:
            case 2:
            case '#':
                prevSubState = subState;
                subState = 0;
                break;
            case '0':
                cheatToggles[0] = !cheatToggles[0];
                break;
            case '1':
            case '7':
                cheatToggles[1] = !cheatToggles[1];
                break;
            case '2':
            case '8':
                cheatToggles[2] = !cheatToggles[2];
                break;
            case '3':
            case '9':
                nextLevel();
                break;
            case '4':
                for (int index = 0; index < cheatToggles.length; ++index) {
                    cheatToggles[index] = true;
                }
                break;
            case '5':
                for (int index = 0; index < cheatToggles.length; ++index) {
                    cheatToggles[index] = false;
                }
                break;
            case '6':
                Sprite.getActiveSource().levelUp();

        }
    }

    /**
     * Checked before the key handler on every press, and only when Mid.cheatsAllowed is set. For
     * example, 9, 9, 7, 1, 0, 3 fails: the second 9 resets the index and 7 then does not match the
     * first entry.
     */
    private void trackCheat(char key) {
        // a wrong key restarts the sequence
        if (!this.cheatDone && Mid.cheatsAllowed) {
            if (key == this.cheatSeq[this.cheatIndex]) {
                ++this.cheatIndex;
                if (this.cheatIndex != this.cheatSeq.length) {
                    return;
                }
                this.cheatDone = true;
            }

            this.cheatIndex = 0;
        }

    }

    public static boolean running = false;
    public static boolean frameDrawn = false;
    public static long totalMs = 0L;
    public static int accumulator;

    public static long lastFrameTime;

    /**
     * Loops until running is cleared, reading the clock each pass and sleeping 5 ms between
     * passes. Queued keys are cleared on entry and exit.
     */
    public final void run() {
        input.reset();
        lastFrameTime = System.currentTimeMillis();
        accumulator = 0;

        for (running = true; running; ) {
            frameDrawn = false;

            // elapsedTicks is capped at 160 and the leftover is below 80, so one pass runs at most
            // two ticks. A long stall slows the game instead of skipping ahead.
            int pending = (int) (accumulator + elapsedTicks());

            // advance the logic in fixed 80 ms steps
            for (accumulator = pending; accumulator >= 80 && running; accumulator -= 80) {
                frameDrawn = true;
                this.updateTick();
            }

            // Repaints only when the logic advanced, so idle passes draw nothing.
            if (frameDrawn && running) {
                this.repaint();
                this.serviceRepaints();
            }

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        input.reset();
    }

    /**
     * Returns milliseconds since the last call, capped at 160. totalMs adds the uncapped value.
     * For example, a 500 ms gap counts 500 toward totalMs but returns 160.
     */
    static long elapsedTicks() {
        long now;
        long elapsed = (now = System.currentTimeMillis()) - lastFrameTime;
        lastFrameTime = now;
        totalMs += elapsed;
        return elapsed < 160L ? elapsed : 160L;
    }

    /**
     * Replaces each occurrence in turn, working on the part after the last match, so "a^b^" with
     * "^" becomes "a\nb\n". An empty source or pattern returns the input unchanged.
     */
    private static String replaceAll(String source, String pattern, String replacement) {
        if (source.length() == 0) {
            return source;
        } else {
            int patternLength;
            if ((patternLength = pattern.length()) == 0) {
                return source;
            } else {
                int index;
                StringBuffer buffer = new StringBuffer();

                while ((index = source.indexOf(pattern)) != -1) {
                    if (index != 0) {
                        // The substring ends at index, since the length terms cancel, so only the
                        // text before the match is copied.
                        buffer.append(source.substring(0, index - patternLength + pattern.length()) + replacement);
                    } else {
                        buffer.append(replacement);
                    }

                    source = source.substring(index + patternLength);
                }

                buffer.append(source);
                return buffer.toString();
            }
        }
    }

    /**
     * 将字符串 text 按分隔符 separator 分割为若干字符串，放入 String[] 中并返回。
     *
     * @param text      原字符串
     * @param separator 分隔符
     * @return 分割后的 String[]，空的片段对应的数组元素为 null
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;

        // Each separator closes a part, and empty parts become null. For example, "a,,b," gives
        // "a", null, "b", null.
        for (int index = text.indexOf(separator); index >= 0; index = text.indexOf(separator, start)) {
            String part;
            if ((part = text.substring(start, index)).equals("")) {
                part = null;
            }

            parts.addElement(part);
            start = index + 1;
        }

        String last;
        // The text after the last separator is always added, so an empty input yields one null
        // element.
        if ((last = text.substring(start, text.length())).equals("")) {
            last = null;
        }

        parts.addElement(last);
        String[] result = new String[parts.size()];

        for (int index = 0; index < result.length; ++index) {
            result[index] = (String) parts.elementAt(index);
        }

        return result;
    }

    /**
     * Three card sets of six cards each. Six bits fit in one byte per set in cardBits, where bit n
     * is card n.
     */
    public static final byte[] cardCounts = new byte[]{6, 6, 6};
    public static byte[] cardBits = new byte[cardCounts.length];
    public static int extraCounter = 0;

    /**
     * Set 0 counts as fully unlocked, and cheat flag 2 unlocks everything. A set index past the
     * table is treated as locked.
     */
    public static boolean isCardUnlocked(int set, int card) {
        return set == 0 ? true : (cheatToggles[2] ? true : (set >= cardCounts.length ? false : (cardBits[set] & 1 << card) != 0));
    }

    /**
     * Counts set bits up to the set's card count. For example, cardBits[1] = 0b000101 gives 2.
     */
    public static int countUnlocked(int set) {
        if (set == 0) {
            return cardCounts[0];
        } else if (cheatToggles[2]) {
            return cardCounts[set];
        } else {
            int count = 0;

            for (int card = 0; card < cardCounts[set]; ++card) {
                if (isCardUnlocked(set, card)) {
                    ++count;
                }
            }

            return count;
        }
    }

    /**
     * ORs the card's bit in, so unlocking the same card twice has no further effect. set must be
     * below cardCounts.length.
     */
    public static void unlockCard(int set, int card) {
        cardBits[set] = (byte) (cardBits[set] | 1 << card);
    }

    private static void clearCards() {
        for (int index = 0; index < cardCounts.length; ++index) {
            cardBits[index] = 0;
        }

    }

    private static void saveCards() {
        Mid.writeRecord("milu_cards", cardBits);
    }

    /**
     * If the record is missing or unreadable, the bits stay as cleared by resetSave in loadData.
     */
    private static void loadCards() {
        DataInputStream stream;
        if ((stream = Mid.readRecord("milu_cards")) != null) {
            try {
                stream.read(cardBits);
            } catch (IOException e) {
            }
        }

    }

    /**
     * The first three labels name cheatToggles entries. The rest name the actions on '3'/'9', '4',
     * '5' and '6', and all seven are drawn as rows of the cheat panel.
     */
    public static final String[] cheatLabels = new String[]{"Free move", "God mode", "All weapon", "Next level", "Enable all", "Disable all", "Level up"};
    static boolean[] cheatToggles;

    static {
        cheatToggles = new boolean[]{false, false, false};
    }
}
