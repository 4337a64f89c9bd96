package veldator.template;

import javax.microedition.lcdui.Graphics;
import veldator.j2me.graphics.BitmapFont;
import z.veldator.j2me.util.KeyInput;

public final class DialogScreen {

    public MainCanvas canvas;
    public int result = 0;
    public int kind = 0;
    public int mode = 0;
    public char[] text = new char[0];
    public char[] hint = new char[0];
    public StringBuffer inputBuffer = new StringBuffer();
    public StringBuffer confirmBuffer = new StringBuffer();
    public short[][] lines;
    public char[] title = new char[0];
    public int areaX = 0;
    public int areaY = 0;
    public int areaWidth = 0;
    public int areaHeight = 0;
    public int innerY = 0;
    public int innerBottom = 0;
    public int barSpan = 0;
    public int shadowSteps = 0;
    public int textX = 0;
    public int textY = 0;
    public int textWidth = 0;
    public int textHeight = 0;
    public int hintY = 0;
    public int pendingAction = -1;
    public boolean scrollable = false;
    public int scrollOffset = 0;
    public int visibleLines = 0;
    private int alignment;
    public int flags;
    private boolean running;
    private boolean upperCase = true;
    private boolean timed = false;
    private long startTime;
    public BitmapFont font;

    public DialogScreen(
            int dialogKind,
            int dialogMode,
            char[] message,
            char[] theTitle,
            BitmapFont fnt,
            MainCanvas mc,
            int f) {
        initLayout(
                dialogKind, dialogMode,
                message, new char[0], theTitle,
                fnt, mc, f);
    }

    private DialogScreen(
            int dialogKind, int dialogMode,
            char[] message, char[] theTitle,
            BitmapFont fnt, MainCanvas mc, int f,
            int fileId, int colorScheme) {
        initLayout(
                dialogKind, dialogMode,
                message, new char[0], theTitle,
                fnt, mc, f);
    }

    private void initLayout(
            int dialogKind, int dialogMode,
            char[] message, char[] hintText,
            char[] theTitle, BitmapFont fnt,
            MainCanvas mc, int f) {
        this.kind = dialogKind;
        this.mode = dialogMode;
        this.text = message;
        this.hint = hintText;
        this.title = theTitle;
        this.flags = (byte) f;
        this.font = fnt;
        this.canvas = mc;
        timed = false;

        switch (dialogMode) {
            case 0:
                areaX = 0;
                areaY = 0;
                areaWidth = 176 - areaX * 2;
                areaHeight = 208 - areaY - 14;
                alignment = Graphics.HCENTER | Graphics.VCENTER;
                break;

            case 1:
            case 2:
                areaX = 0;
                areaY = 30;
                areaWidth = 176 - areaX * 2;
                areaHeight = 208 - areaY - 14;
                alignment = Graphics.HCENTER | Graphics.VCENTER;
                break;

            case 3:
                areaX = 0;
                areaY = 69;
                areaWidth = 176;
                areaHeight = 69;
                alignment = Graphics.HCENTER | Graphics.VCENTER;
                break;

            case 4: {
                int frameHeight = GameWorld.characterSprite.getFrameHeight(0);
                areaY = 208 - frameHeight + 6;
                areaHeight = frameHeight - 18 + 5;
                areaX = 10;
                areaWidth = 158;
                alignment = Graphics.LEFT | Graphics.VCENTER;
            } break;

            case 5:
                areaX = 0;
                areaY = 69;
                areaWidth = 176;
                areaHeight = 69;
                alignment = Graphics.HCENTER | Graphics.VCENTER;
                break;

            case 7:
                areaX = 6;
                areaY = 6;
                areaWidth = 176 - areaX * 2;
                areaHeight = GameWorld.characterSprite.getFrameHeight(0) - areaY * 2;
                alignment = Graphics.HCENTER | Graphics.VCENTER;
                timed = true;
                startTime = GameWorld.getTime();
                break;
        }

        innerY = areaY + 1;
        innerBottom = areaY + areaHeight - 1;
        shadowSteps = 5;
        barSpan = shadowSteps * 2;

        if (timed) {
            textX = areaX + 1;
            textY = innerY;
            textWidth = areaWidth - 2;
            textHeight = areaHeight;
        } else {
            textX = areaX + 1;
            textY = innerY + shadowSteps + 1;
            textWidth = areaWidth - 2;
            textHeight = areaHeight - 2 - shadowSteps * 2 - 2;
        }

        lines = font.wrapText(message, textWidth);
        int dialogTextHeight =
                lines.length
                        * (BitmapFont.getHeight()
                                + BitmapFont.getSpacing())
                        - BitmapFont.getSpacing();

        pendingAction = -1;
        if (dialogTextHeight > textHeight) {
            scrollable = true;
        }

        visibleLines =
                textHeight
                        / (BitmapFont.getHeight()
                                + BitmapFont.getSpacing());

        switch (dialogMode) {
            case 2:
                // centre the text together with the input field below it
                textY += (textHeight - dialogTextHeight
                        - 16
                        - 8 >> 1);
                hintY = textY + dialogTextHeight
                        + 8;
                break;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 208);

        switch (mode) {
            case 0:
                g.setColor(-16777216);
                g.fillRect(0, 0, 176, 208);
                break;

            case 1:
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                break;

            case 3:
                g.setColor(-16777216);
                g.fillRect(areaX, areaY, areaWidth, areaHeight);
                break;

            case 4:
                paintBackdrop(g);
                break;

            case 5:
                GameWorld.drawDialogBackdrop(0, 0, g);
                break;

            case 7: {
                int headerH = GameWorld.characterSprite.getFrameHeight(0);
                GameWorld.characterSprite.drawFrame(g, 0, 0L, 0, headerH, 0, false);
                int elapsed = (int) (GameWorld.getTime() - startTime);
                int totalH =
                        lines.length
                                * (BitmapFont.getHeight()
                                        + BitmapFont.getSpacing());

                if (lines.length == 0) {
                    scrollOffset = 0;
                    break;
                }

                // text scrolls by itself over time
                scrollOffset =
                        (elapsed / 100)
                                % totalH - 20;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            } break;
        }

        if (title != null
                && title.length != 0) {
            font.drawWrappedText(
                    g, title,
                    0, 0, 176, 30,
                    Graphics.HCENTER | Graphics.VCENTER);
        }

        g.setClip(textX, textY, textWidth, textHeight);

        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 8: {
                if (scrollable) {
                    int lineHeight =
                            BitmapFont.getHeight()
                                    + BitmapFont.getSpacing();
                    font.drawAlignedLines(
                            g, text, lines,
                            textX, textY + 14 - scrollOffset % lineHeight,
                            textWidth, alignment,
                            scrollOffset / lineHeight,
                            visibleLines + 1);
                } else {
                    font.drawWrappedText(
                            g, text,
                            textX, textY, textWidth, textHeight,
                            alignment);
                }
            } break;

            case 3:
                font.drawWrappedText(
                        g, text, textX, textY,
                        textWidth, textHeight,
                        Graphics.HCENTER | Graphics.TOP);
                g.drawRect(4, hintY, 167, 15);
                MainCanvas.input.text = inputBuffer;
                font.drawWrappedText(
                        g, MainCanvas.input.text.toString(),
                        4, hintY, 168, 16,
                        Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 5:
                paintTitleFields(g);
                break;

            case 6:
                font.drawWrappedText(
                        g, text, textX, textY,
                        textWidth, textHeight, alignment);
                break;
        }

        if (!timed) {
            if (scrollable) {
                // scroll arrows above and below the text
                g.setClip(areaX, areaY, areaWidth, areaHeight);
                g.setColor(-10754305);
                for (int i = 0; i < shadowSteps; ++i) {
                    final int w = barSpan - 2 * i;
                    int x = (176 - w) >> 1;
                    g.drawLine(
                            x,
                            innerY + shadowSteps - i - 1,
                            x + w - 1,
                            innerY + shadowSteps - i - 1);
                    g.drawLine(
                            x,
                            innerBottom - shadowSteps + i,
                            x + w - 1,
                            innerBottom - shadowSteps + i);
                }
            }
            g.setClip(0, 0, 176, 208);

            MainCanvas.drawCardIcons(g, flags);
        }
    }

    private static void paintBackdrop(Graphics g) {
        GameWorld.characterSprite.drawFrame(g, 0, 0L, 0, 208, 0, false);
    }

    private void paintTitleFields(Graphics g) {
        font.drawWrappedText(
                g, text, textX, textY - 34,
                textWidth, textHeight,
                Graphics.HCENTER | Graphics.TOP);
        g.drawRect(4, hintY - 34, 167, 15);
        if (upperCase) {
            MainCanvas.input.text = inputBuffer;
        }
        font.drawWrappedText(
                g, inputBuffer.toString(),
                4, hintY - 34, 168, 16,
                Graphics.HCENTER | Graphics.VCENTER);

        font.drawWrappedText(
                g, hint, textX, textY + 34,
                textWidth, textHeight,
                Graphics.HCENTER | Graphics.TOP);
        g.drawRect(4, hintY + 34, 167, 15);
        if (!upperCase) {
            MainCanvas.input.text = confirmBuffer;
        }
        // the second field is shown masked
        String t = "";
        for (int i = 0; i < confirmBuffer.length(); ++i) {
            t = t + "X";
        }
        font.drawWrappedText(
                g, t,
                4, hintY + 34, 168, 16,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    public static int show(
            int dialogKind,
            int dialogMode,
            char[] message,
            char[] theTitle,
            BitmapFont fnt,
            MainCanvas mc,
            int f) {
        MainCanvas.scene =
                new DialogScreen(
                        dialogKind, dialogMode, message, theTitle, fnt,
                        mc, f);
        MainCanvas.scene.runLoop();
        int result = MainCanvas.scene.result;
        MainCanvas.scene = null;
        System.gc();
        return result;
    }

    public static int show(
            int dialogKind, int dialogMode,
            char[] message, char[] theTitle,
            BitmapFont fnt, MainCanvas mc, int f,
            int fileId, int colorScheme) {
        MainCanvas.scene =
                new DialogScreen(
                        dialogKind, dialogMode,
                        message, theTitle,
                        fnt, mc, f,
                        fileId, colorScheme);
        MainCanvas.scene.runLoop();
        int result = MainCanvas.scene.result;
        MainCanvas.scene = null;
        System.gc();
        return result;
    }

    private void tick() {
        handleInput();
        if (scrollable) {
            if (pendingAction == 1) {
                scrollUp();
            } else if (pendingAction == 2) {
                scrollDown();
            }
        }

        switch (kind) {
            case 3:
            case 5: {
                int min;
                if (upperCase) {
                    min = 2;
                } else {
                    min = 4;
                }
                if (MainCanvas.input.text.length() == 0) {
                    this.flags = 4;
                } else if (MainCanvas.input.text.length() < min) {
                    this.flags = 8;
                } else if (MainCanvas.input.text.length() >= min) {
                    this.flags = 9;
                }
            } break;
        }
    }

    private void handleInput() {
        if (MainCanvas.input == null) {
            return;
        }
        while (MainCanvas.input.hasKey) {
            pendingAction = -1;
            char key = MainCanvas.input.nextKey();

            switch (MainCanvas.input.keyType) {
                case KeyInput.PRESSED:
                    break;
                case KeyInput.RELEASED:
                    pendingAction = -1;
                    continue;
                default:
                    continue;
            }

            switch (key) {
                case '\0':
                    switch (kind) {
                        case 0:
                        case 3:
                        case 8:
                            if (key == '\0' && (flags & 1) == 1
                                    || (flags & 1) == 1) {
                                running = false;
                            }
                            break;
                        case 1:
                            result = 1;
                            running = false;
                            break;
                        case 5:
                            if ((flags & 1) == 1 && upperCase) {
                                upperCase = false;
                                MainCanvas.input.text.toString();
                                MainCanvas.input.text = new StringBuffer();
                            } else if ((flags & 1) == 1
                                    && !upperCase) {
                                MainCanvas.input.text.toString();
                                running = false;
                            }
                            break;
                    }
                    break;

                case '\u0001':
                    switch (kind) {
                        case 0:
                            if ((flags & 4) == 4) {
                                running = false;
                            }
                            break;
                        case 1:
                            result = 2;
                            running = false;
                            break;
                        case 3:
                            backspace(false);
                            break;
                        case 5:
                            backspace(true);
                            break;
                        case 8:
                            result = 3;
                            running = false;
                            break;
                    }
                    break;

                case '\u0005':
                case '2':
                    switch (kind) {
                        case 5:
                            if (!upperCase) {
                                upperCase = true;
                            }
                            break;
                        default:
                            if (scrollable) {
                                pendingAction = 1;
                                scrollUp();
                            }
                            break;
                    }
                    break;

                case '\u0006':
                case '8':
                    switch (kind) {
                        case 5:
                            if ((flags & 1) == 1 && upperCase) {
                                upperCase = false;
                                MainCanvas.input.text.toString();
                                MainCanvas.input.text = new StringBuffer();
                            }
                            break;
                        default:
                            if (scrollable) {
                                pendingAction = 2;
                                scrollDown();
                            }
                            break;
                    }
                    break;

                case '\t':
                    switch (kind) {
                        case 3:
                            backspace(false);
                            break;
                        case 5:
                            backspace(true);
                            break;
                    }
                    break;
            }
        }
        MainCanvas.input.keyType = KeyInput.CONSUMED;
    }

    private void backspace(boolean clearOnEmpty) {
        if (MainCanvas.input.text.length() > 0) {
            MainCanvas.input.text.deleteCharAt(
                    MainCanvas.input.text.length() - 1);
        } else if (clearOnEmpty && !upperCase) {
            upperCase = true;
        } else {
            running = false;
        }
    }

    private void scrollDown() {
        scrollOffset += 2;
        if (scrollOffset
                >= (lines.length - visibleLines)
                        * (BitmapFont.getHeight()
                                + BitmapFont.getSpacing())) {
            scrollOffset = (lines.length - visibleLines)
                    * (BitmapFont.getHeight()
                            + BitmapFont.getSpacing());
        }
    }

    private void scrollUp() {
        scrollOffset -= 2;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    public final void stop() {
        running = false;
    }

    private void runLoop() {
        MainCanvas.input.reset();
        MainCanvas.lastFrameTime = System.currentTimeMillis();
        MainCanvas.accumulator = 0;
        running = true;

        while (running
                && MainCanvas.running) {
            MainCanvas.frameDrawn = false;
            MainCanvas.accumulator += MainCanvas.elapsedTicks();

            // fixed 80 ms logic steps
            while (MainCanvas.accumulator > 80
                    && running) {
                MainCanvas.frameDrawn = true;
                tick();
                MainCanvas.accumulator -= 80;
            }

            if (MainCanvas.frameDrawn) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        MainCanvas.input.reset();
    }

}
