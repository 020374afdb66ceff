/*
 * Renders the game's heads-up display, the player and every other sprite onto the GameScreen, and
 * loads images and raw bytes from the jar's resources. Each drawing method reads shared state from
 * the canvas passed to the constructor, such as screen size, score, timers, sheet images and
 * random bits, and sets the Graphics clip itself, because drawPart leaves the clip narrowed to the
 * last region it drew. drawPlayer and drawEntity choose sheet regions by sprite type, phase and
 * flags and hand each one to drawPart, which halves the coordinates and mirrors the region when
 * the sprite's dead flag is set. drawEffect adds six particles whose positions come from the
 * sprite's frames and path arrays. Drawing is not free of side effects: some poses write
 * canvas.shakeTimer, and the boss bar colors carry over from one drawHud call to the next.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the HUD, the player and other sprites onto the GameScreen, and loads images and bundle
 * entries. Besides its canvas, it keeps only the boss bar colors and the sound state.
 */
public final class HudRenderer {
    /**
     * Set once by the constructor. It is the source of all state read while drawing and the target
     * of the shakeTimer writes made by some enemy poses.
     */
    private GameScreen canvas;

    /**
     * Flipped by toggleSound. When false, playSound does nothing.
     */
    protected boolean soundOn = true;
    /**
     * One tone-format Sound built once from an inline byte sequence. It is the only sound object
     * here, so each playSound call plays this same sequence.
     */
    private Sound sound = new Sound(
        new byte[]{2, 74, 58, (byte) 64, 4, 0, (byte) 245, 30, (byte) 130, 40, 34, (byte) 130, 40, 34, (byte) 130, 40, 34, (byte) 130, 40, 34, (byte) 132,
        (byte) 145, 66, 11, 33, 36, 88, (byte) 130, 44, 40, (byte) 130, 40, 34, (byte) 130, 44, 34, (byte) 194, 40, 73, 20, 32, (byte) 178, 18,
        69, (byte) 136, 34, (byte) 194, (byte) 136, 34, (byte) 130, 40, 34, (byte) 194, 44, 34, (byte) 132, (byte) 145, 66, 11, 33, 36, 88,
        (byte) 130, 44, 40, (byte) 130, 40, 34, (byte) 130, 44, 34, (byte) 194, 40, 73, 20, 32, (byte) 178, 18, 69, (byte) 136, 34, (byte) 194,
        (byte) 136, 34, (byte) 130, 40, 34, (byte) 194, 44, 34, (byte) 132, (byte) 145, 66, 11, 33, 36, 88, (byte) 130, 44, 40, (byte) 130,
        40, 34, (byte) 130, 44, 34, (byte) 194, 40, 73, 20, 32, (byte) 178, 18, 69, (byte) 136, 34, (byte) 194, (byte) 136, 34, (byte) 130,
        40, 34, (byte) 194, 44, 34, (byte) 132, (byte) 145, 66, 11, 33, 36, 88, (byte) 130, 44, 40, (byte) 130, 40, 34, (byte) 130, 44, 34,
        (byte) 194, 40, 73, 20, 32, (byte) 178, 18, 69, (byte) 136, 34, (byte) 194, (byte) 136, 34, (byte) 130, 40, 34, (byte) 194, 44,
        34, (byte) 128, 0},
        Sound.FORMAT_TONE
    );

    /**
     * Small proportional font; style value 1 is Font.STYLE_BOLD. Only the floating text entities
     * (types 1201 and 1202) set it on the Graphics.
     */
    protected Font font = Font.getFont(Font.FACE_PROPORTIONAL, 1, Font.SIZE_SMALL);
    /**
     * Cached once at construction. The vertical impact words step down fontHeight - 5 pixels per
     * character.
     */
    protected int fontHeight = font.getHeight();
    /**
     * Boss bar red and green channels, kept between frames so the bar color changes a step per
     * drawHud call rather than jumping.
     */
    private int healthRed = 0;
    private int healthGreen = 0;

    /**
     * Stores the canvas only; nothing else needs setting up before the draw methods can be called.
     */
    public HudRenderer(GameScreen canvas) {
        this.canvas = canvas;
    }

    /**
     * Asks the canvas to map a raw key code to its game action, so callers can test directional
     * and fire input without device-specific codes.
     */
    protected final int gameAction(int keyCode) {
        return this.canvas.getGameAction(keyCode);
    }

    /**
     * Soft keys have no game action, so they are matched by raw key code: -7 for the right soft
     * key.
     */
    protected final boolean isRightSoftKey(int keyCode) {
        return keyCode == -7;
    }

    /**
     * Raw key code -6 is treated as the left soft key.
     */
    protected final boolean isLeftSoftKey(int keyCode) {
        return keyCode == -6;
    }

    /**
     * Starts from a blank 16x16 image so that a missing or unreadable resource yields a
     * placeholder rather than null. The leading "/" makes the path absolute from the jar root, and
     * any exception is swallowed.
     */
    protected final Image loadImage(String filename) {
        Image result = Image.createImage(16, 16);
        try {
            result = Image.createImage("/" + filename);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Same placeholder fallback. If readBundleEntry fails it returns a one-byte array, createImage
     * throws on it, and the blank image is returned.
     */
    protected final Image loadImageFromBundle(String fileset, String filename) {
        Image result = Image.createImage(16, 16);
        byte data[] = readBundleEntry(fileset, filename);
        try {
            result = Image.createImage(data, 0, data.length);
        } catch (Exception e) {}
        return result;
    }

    // Bundle headers are "name-" followed by a 4-byte data offset and a 2-byte data length.
    protected final byte[] readBundleEntry(String fileset, String filename) {
        // Stays null if the resource cannot be found, because getResourceAsStream returns null
        // then. The first in.read then throws and control reaches the catch block.
        InputStream in = null;
        // -1 means "no matching entry yet", and the header scan repeats until a match sets a real
        // length.
        int totalSize = -1;
        int offset = -1;
        // Counts every byte consumed from the start of the stream, so the absolute data offset
        // stored in the header can be reached by reading forward.
        int currentPosition = 0;
        // One-byte result returned when anything fails before the real array is allocated.
        byte output[] = new byte[1];
        int totalRead = 0;
        try {
            in = this.getClass().getResourceAsStream("/" + fileset);
            while (totalSize == -1) {
                String name = "";
                // First byte of the next header's name.
                int read = in.read();
                currentPosition++;
                // A name is every byte up to the first '-', so bundle names cannot contain '-'. A
                // name that is not in the bundle runs into the end of the stream, where read gives
                // -1.
                while (read != '-') {
                    // Running off the end while reading a name ends the search with an
                    // EOFException. The catch below turns that into the default one-byte result.
                    if (read == -1) {
                        throw new EOFException();
                    }
                    // Each byte becomes one char, so names are compared as single-byte text.
                    name += (char) read;
                    read = in.read();
                    currentPosition++;
                }
                // Only an exact match stops the scan. The offset is read as four big-endian bytes
                // and the length as two; for example 00 00 01 2C gives offset 300, and 02 00 gives
                // length 512.
                if (name.compareTo(filename) == 0) {
                    offset = ((in.read() & 0xff) << 24) + ((in.read() & 0xff) << 16)
                            + ((in.read() & 0xff) << 8) + (in.read() & 0xff);
                    totalSize = ((in.read() & 0xff) << 8) + (in.read() & 0xff);
                    // Keeps the position counter in step with the six offset and length bytes just
                    // read.
                    currentPosition += 6;
                } else {
                    // Another entry's offset and length are skipped, so the next name starts
                    // clean.
                    for (int i = 0; i < 6; i++) {
                        in.read();
                    }
                    currentPosition += 6;
                }
            }
            // Skips forward one byte at a time from the end of the matching header to the absolute
            // data offset. If the data starts right there, nothing is skipped.
            for (; currentPosition != offset; currentPosition++) {
                in.read();
            }
            // Sized to the 16-bit length field, so an entry can hold at most 65535 bytes.
            output = new byte[totalSize];
            while (totalRead < totalSize) {
                // Reads in chunks of at most 512 bytes. For a 1300-byte entry the chunks are 512,
                // 512 and then 276.
                byte buffer[] = new byte[(totalRead + 512 > totalSize)? totalSize - totalRead : 512];
                // read may fill less than the whole buffer, so only b bytes are copied and the
                // loop repeats until totalRead reaches totalSize.
                int b = in.read(buffer);
                System.arraycopy(buffer, 0, output, totalRead, b);
                totalRead += b;
            }
            // Closes the stream on the normal path; the catch closes it on failure.
            in.close();
        } catch (Exception e) {
            // Closing is attempted quietly. If the failure happened partway through the data loop,
            // the partly filled output array is what gets returned.
            try {
                in.close();
            } catch (Exception closeError) {}
        }
        return output;
    }

    protected final int charWidth(char c) {
        // Every character is measured as 6 pixels wide, whatever it is.
        return 6;
    }

    /**
     * Turning sound off also stops the sequence if it is playing. Turning it back on starts
     * nothing until the next playSound.
     */
    protected final void toggleSound() {
        this.soundOn = !this.soundOn;
        if (!this.soundOn) {
            this.sound.stop();
        }
    }
    protected final void playSound(int id) {
        if (this.soundOn) {
            // play(1) plays the tone sequence through once.
            this.sound.play(1);
        }
    }

    /**
     * Draws the blue and red top-left bars, the boss bar along the bottom, the padded score, the
     * shuriken count and the timer. It takes the health, score, shuriken, timer and level values
     * from canvas fields.
     */
    protected final void drawHud(Graphics g, Sprite player, Sprite boss, Image dpad, int time, int levelNumber, int totalK, int k) {
        // Resets to a full-screen clip, since earlier sprite drawing leaves a small clip that
        // would hide the HUD.
        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        // Each bar sits on a dark 20x4 backing placed one pixel down and right of it. The bar
        // width is value / 5, so 100 fills all 20 pixels and 50 fills 10.
        g.setColor(0x0010, 0x0010, 0x0064);
        g.fillRect(29, 3, 20, 4);
        g.setColor(0x0032, 0x0064, 0x00ff);
        g.fillRect(28, 2, this.canvas.health / 5, 4);

        g.setColor(0x0010, 0x0010, 0x0064);
        // Same layout for the player's range value on the left: a backing at (3,3) and a red bar
        // at (2,2).
        g.fillRect(3, 3, 20, 4);
        g.setColor(0x00ff, 0x0010, 0x0010);
        g.fillRect(2, 2, player.range / 5, 4);
        if (boss != null) {
            // bossHealthPerPixel must be nonzero whenever a boss is passed, or this division throws. The
            // quotient is the bar width in pixels, drawn against a 100-pixel backing.
            int bossHealth = (boss.range / this.canvas.bossHealthPerPixel);
            g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
            g.setColor(0x0040, 0x0010, 0x0010);
            // Red stays 0 while the boss bar is at least 66 pixels wide. Below that it climbs 25
            // per frame to a cap of 255: 25, 50 … 250, then 255.
            healthRed = (bossHealth < 66)? (healthRed + 25 < 0xff? healthRed + 25 : 0xff) : 0;
            // Green stays 255 until the bar drops under 33 pixels, then falls 25 per frame to 0:
            // 230, 205 … 5, then 0. With the red rule this moves the bar from green to yellow to
            // red as the boss weakens.
            healthGreen = (bossHealth < 33)? (healthGreen - 25 > 0? healthGreen - 25 : 0) : 0xff;
            // Dark 100-wide backing, one pixel below and right of the colored bar.
            g.fillRect(3, this.canvas.screenHeight - 6, 100, 5);
            g.setColor(healthRed, healthGreen, 0);
            g.fillRect(2, this.canvas.screenHeight - 7, bossHealth, 5);
        }

        // Pads the score with leading zeros. digitsLeft starts at 100000 and a "0" is added for
        // each power of ten the score is below. For 420: 420/100000, 420/10000 and 420/1000 are 0,
        // giving "000", then 420/100 is 4 and the loop stops, so "000420" is shown.
        int digitsLeft = 100000;
        String digits = "";
        // A zero score needs its own string, because 0 divided by anything is 0. The loop would
        // shrink digitsLeft to 0 and then divide by zero. "00000" plus "0" still gives six digits.
        if (this.canvas.score == 0) {
            digits = "00000";
        } else {
            while (this.canvas.score / digitsLeft == 0) {
                digits += "0";
                digitsLeft /= 10;
            }
        }
        // Right-aligned two pixels in from the play area's right edge, four pixels from the top.
        this.canvas.drawHudText(g, "##" + digits + this.canvas.score, this.canvas.playWidth - 2, 4, Graphics.RIGHT | Graphics.TOP, false);

        // A 5x5 clip window with miscImage drawn 16 pixels left and 7 pixels up from it shows only
        // the sheet's icon at (16,7), beside the shuriken count.
        g.setClip(this.canvas.playWidth - 17, this.canvas.screenHeight - 7, 5, 5);
        g.drawImage(this.canvas.miscImage, this.canvas.playWidth - 17 - 16, this.canvas.screenHeight - 7 - 7, Graphics.LEFT | Graphics.TOP);
        this.canvas.drawHudText(g, "##" + this.canvas.shurikens, this.canvas.playWidth - 4, this.canvas.screenHeight - 7, Graphics.RIGHT | Graphics.TOP, false);

        // Same trick for the timer icon: the image is drawn 12 pixels left of the window, so the
        // window shows sheet pixels from (12,0).
        g.setClip(this.canvas.playWidth - 25, 15, 5, 5);
        g.drawImage(this.canvas.miscImage, this.canvas.playWidth - 25 - 4 * (3), 15, Graphics.LEFT | Graphics.TOP);
        // && binds tighter than ||. The timer shows when the level is not a multiple of 3 and is
        // not 13, or when it is level 0. So levels 1, 2 and 4 show it, and 3, 6, 12 and 13 do not.
        if (this.canvas.levelNumber % 3 != 0 && this.canvas.levelNumber != 13 || this.canvas.levelNumber == 0) {
            // timeLeft is divided by 10 before display, so 457 shows as 45.
            this.canvas.drawHudText(g, "##" + (this.canvas.timeLeft / 10), this.canvas.playWidth - 4, 14, Graphics.RIGHT | Graphics.TOP, false);
        }
    }

    protected final void drawMessage(Graphics g, String text) {
        // The -8 and +8 cancel, so the text's top edge sits 2 pixels below the screen center,
        // centered horizontally.
        this.canvas.drawHudText(g, text, this.canvas.centerX, this.canvas.centerY - 8 + 8 + 2, Graphics.HCENTER | Graphics.TOP, false);
    }

    // Draws one region of a sprite sheet at half scale, mirrored when the sprite is flipped.
    private final void drawPart(Graphics g, Sprite e, Image img, int imgX, int imgY, int imgW, int imgH, int posX, int posXReverse, int posY) {
        // Sheet coordinates are nonnegative and halved by shifting. Positions can be negative, and
        // / rounds toward zero where >> rounds down: -3 / 2 is -1 but -3 >> 1 is -2.
        imgX >>= 1;
        imgY >>= 1;
        imgW >>= 1;
        imgH >>= 1;
        posX /= 2;
        posXReverse /= 2;
        posY /= 2;
        // The flip is done through the DirectGraphics extension, because the Graphics.drawImage
        // call used elsewhere has no mirroring option.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // A flipped sprite takes its horizontal offset from posXReverse, so each part can sit at a
        // different spot when mirrored.
        int pX = e.dead? posXReverse : posX;
        // When e.dead is set, the whole sheet is flipped, so the region's left edge is measured
        // from the right. On a 48-pixel-wide sheet, a region at x 10 of width 6 starts at 48 - 16
        // = 32 in the flipped image. srcX holds that source x.
        int srcX = e.dead? img.getWidth() - (imgW + imgX) : imgX;
        // The clip is exactly the part's destination rectangle, placed 8 pixels left of the
        // sprite's x. A paused sprite's parts are drawn 2 pixels lower.
        g.setClip(-8 + e.posX + pX, (e.paused? e.posY + 2 : e.posY) + posY, imgW, imgH);
        // clipRect intersects with the part's clip, so the lowered parts of a paused sprite are
        // cut off at its bottom edge, posY + height.
        if (e.paused) {
            g.clipRect(0, 0, this.canvas.screenWidth, e.posY + e.height);
        }
        // The whole sheet is drawn shifted back by the region's source position, so the region
        // lands inside the clip. With a part offset of 4, posX 50 and srcX 10, the clip starts at
        // 46 and the sheet at 36, putting sheet column 10 at x 46.
        dg.drawImage(img, -8 + e.posX + pX - srcX, (e.paused? e.posY + 2 : e.posY) + posY - imgY, Graphics.LEFT | Graphics.TOP, e.dead? DirectGraphics.FLIP_HORIZONTAL : 0);
    }

    protected final void drawPlayer(Graphics g, Sprite e, Image img) {
        // On odd invulnTimer values the body is skipped, so the player blinks while invulnerable.
        // The cooldown effect at the end is still drawn.
        if ((this.canvas.invulnTimer & 1) == 0) {
            // Types 0, 102 and 104 use the second set of layouts further down; every other type
            // uses this one.
            if (e.type != 0 && e.type != 102 && e.type != 104) {
                // A hit sprite, or one in phase 28 or 21, takes the two-part pose at the end of
                // this block.
                if (!e.hit && e.phase != 28 && e.phase != 21) {
                    if (e.phase == 9) {
                        drawPart(g, e, img, 0, 55, 35, 10, -3, 0, 22);
                    } else if (e.phase == 11) {
                        drawPart(g, e, img, 38, 30, 18, 14, 6, 8, 18);
                        drawPart(g, e, img, 48, 52, 28, 13, -3, 7, 9);
                    } else if (e.phase != 2 && e.phase != 1) {
                        if (e.phase != 18 && e.phase != 3) {
                            if (e.phase == 17) {
                                // In phase 17, flags 6 and 7 draw effect 5 and a two-part pose.
                                // Flags above 7 draw effect 5 and flags below 6 draw effect 4,
                                // both followed by the four-part pose.
                                if (e.flags >= 6 && e.flags <= 7) {
                                    drawEffect(g, e, 5, 0);
                                    drawPart(g, e, img, 56, 11, 26, 14, 0, 6, 18);
                                    drawPart(g, e, img, 48, 52, 28, 13, -7, 10, 9);
                                } else {
                                    if (e.flags > 7) {
                                        drawEffect(g, e, 5, 0);
                                    } else {
                                        drawEffect(g, e, 4, 0);
                                    }
                                    drawPart(g, e, img, 38, 30, 18, 14, 6, 8, 18);
                                    drawPart(g, e, img, 56, 25, 27, 24, 9, -3, 5);
                                    drawPart(g, e, img, 48, 44,  8,  6, 15,  8, 3);
                                    drawPart(g, e, img, 38, 44, 10, 10, 31, -9, 11);
                                }
                            } else if (this.canvas.slideIn <= 0 && e.phase != 20) {
                                drawPart(g, e, img, 0, 0, 19, 26, 9, 4, 6);
                                drawPart(g, e, img, 48, 44, 8, 6, 13, 11, 1);
                            } else {
                                drawPart(g, e, img, 56, 34, 19, 17, 5, 8, 15);
                                drawPart(g, e, img, 56, 25, 27, 24, 8, -2, 5);
                                drawPart(g, e, img, 48, 44,  8,  6, 14,  9, 3);
                                drawPart(g, e, img, 38, 44, 10, 10, 30, -8, 11);
                            }
                        } else if (e.flags < 2) {
                            drawPart(g, e, img, 56, 34, 19, 17, 5, 8, 15);
                            drawPart(g, e, img, 56, 25, 27, 24, 8, -2, 5);
                            drawPart(g, e, img, 48, 44,  8,  6, 14,  9, 3);
                            drawPart(g, e, img, 38, 44, 10, 10, 30, -8, 11);
                        } else {
                            drawPart(g, e, img, 56, 11, 26, 14, 0, 6, 18);
                            drawPart(g, e, img, 48, 52, 28, 13, -7, 10, 9);
                        }
                    } else {
                        // Flags outside 0 to 2 draw nothing in phases 1 and 2.
                        switch (e.flags) {
                            case 0:
                                drawPart(g, e, img, 19, 0, 22, 30, 7, 3, 2);
                                drawPart(g, e, img, 38, 44, 10, 10, 23, -1, 2);
                                break;
                            case 1:
                                drawPart(g, e, img, 41, 0, 14, 29, 9, 9, 3);
                                drawPart(g, e, img, 38, 44, 10, 10, 23, -1, 3);
                                break;
                            case 2:
                                drawPart(g, e, img, 56, 0, 27, 25, 3, 3, 4);
                                drawPart(g, e, img, 38, 44, 10, 10, 23, -1, 5);
                                break;
                        }
                    }
                } else {
                    // Hurt pose for the first layout set.
                    drawPart(g, e, img, 0, 30, 19, 21, 7, 6, 4);
                    drawPart(g, e, img, 38, 44, 10, 10, 26, -4, -1);
                }
            } else if (!e.hit && e.phase != 28 && e.phase != 21) {
                if (e.phase == 9) {
                    drawPart(g, e, img, 0, 57, 32, 9, 0, 0, 23);
                } else if (e.phase == 11) {
                    drawPart(g, e, img, 0, 66, 28, 9, 1, 3, 23);
                    drawPart(g, e, img, 58, 50, 20, 9, 14, -1, 14);
                    drawPart(g, e, img, 50, 40,  8, 6, 20, 5, 10);
                } else if (e.phase != 2 && e.phase != 1) {
                    // Phase 17 takes this branch only when flags are 10 or more. With fewer flags
                    // it falls to the else below, which adds effect 4.
                    if (e.phase != 18 && e.phase != 3 && (e.phase != 17 || e.flags >= 10)) {
                        if (e.phase == 17) {
                            if (e.flags < 12) {
                                drawEffect(g, e, 0, 1);
                                if (e.phase == 18) {
                                    e.dead = !e.dead;
                                    drawPart(g, e, this.canvas.weaponImage, 18, 10, 13, 8, -4, 23, 16);
                                    e.dead = !e.dead;
                                }
                                drawPart(g, e, img, 32, 0, 20, 25, 7, 7, 7);
                            } else {
                                drawEffect(g, e, 0, 1);
                                if (e.phase == 18) {
                                    e.dead = !e.dead;
                                    drawPart(g, e, this.canvas.weaponImage, 18, 0, 16, 10, 23, 25, 20);
                                    e.dead = !e.dead;
                                }
                                drawPart(g, e, img, 50, 0, 19, 40, 5, 7, -8);
                            }
                        } else if (this.canvas.slideIn <= 0 && e.phase != 20) {
                            drawPart(g, e, img, 0, 28, 19, 28, 6, 6, 4);
                            drawPart(g, e, img, 50, 40, 8, 6, 13, 10, 0);
                        } else {
                            drawPart(g, e, img, 69, 0, 22, 17, 1, 7, 15);
                            drawPart(g, e, img, 58, 50, 20,  9, 8, 3,  6);
                            drawPart(g, e, img, 50, 40,  8,  6, 13, 11,  2);
                        }
                    } else {
                        if (e.phase == 17) {
                            drawEffect(g, e, 0, 4);
                        }
                        // Flags 2 adds a weapon-sheet region between two body parts; other flags
                        // draw the single-part pose.
                        if (e.flags == 2) {
                            drawPart(g, e, img, 58, 59, 24, 14, 5, 0, 16);
                            drawPart(g, e, this.canvas.weaponImage, 18, 0, 16, 10, -16, 34, 8);
                            drawPart(g, e, img, 58, 40, 27, 10, -5, 11, 6);
                        } else {
                            if (e.phase == 18) {
                                // Inverting dead mirrors the weapon against the body, and setting
                                // it back straight away leaves the sprite's state as it was.
                                e.dead = !e.dead;
                                drawPart(g, e, this.canvas.weaponImage, 18, 10, 13, 8, -4, 23, 16);
                                e.dead = !e.dead;
                            }
                            drawPart(g, e, img, 32, 0, 20, 25, 7, 7, 7);
                        }
                    }
                } else {
                    // Only flags 0 to 2 draw a pose in phases 1 and 2 for this layout set.
                    switch (e.flags) {
                        case 0:
                            drawPart(g, e, img, 0, 0, 32, 26, 0, 0, 6);
                            break;
                        case 1:
                            drawPart(g, e, img, 19, 28, 18, 29, 5, 8, 3);
                            break;
                        case 2:
                            drawPart(g, e, img, 58, 59, 27, 14, 1, 4, 16);
                            drawPart(g, e, img, 69, 27, 18, 13, 0, 14, 3);
                            break;
                    }
                }
            } else {
                // Hurt pose for the second layout set.
                drawPart(g, e, img, 37, 25, 13, 21, 8, 10, 11);
                drawPart(g, e, img, 37, 46, 20, 11, 6, 5, 0);
            }
        }
        // This check is outside the blink test, so the cooldown particles appear on every frame,
        // except in phase 17.
        if (this.canvas.fireCooldown > 0 && e.phase != 17) {
            drawEffect(g, e, 0, 2);
        }
    }

    /**
     * Draws one particle per pass for six passes, using frames[i] as x and path[i] as y, so both
     * arrays need at least six entries. Effect 0 is a plus sign tinted by param, 2 a vertical
     * streak, 3 a short horizontal streak, 4 a star sized by distance and 5 a fixed star. Other
     * effect values draw nothing.
     */
    private final void drawEffect(Graphics g, Sprite e, int effect, int param) {
        for (int i = 0; i < 6; i++) {
            int rX = e.frames[i],
                rY = e.path[i],
                offset = rY - e.posY;
            // Clamps the particle's depth below the sprite's top to 0..31: a depth of 40 becomes
            // 31, -3 becomes 0 and 12 stays 12. Because of this bound, each shifted color channel
            // below stays within 0..255; for example 0x37 + (31 << 2) is 179.
            offset = offset > 0? offset < 32? offset : 31 : 0;
            switch (effect) {
                case 0:
                    // Effect 0 resets the clip to the full screen itself; the other effects draw
                    // under whatever clip the caller set.
                    g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                    switch (param) {
                        case 1:
                            // A param of 1 to 4 picks a base tint that pales as the particle sits
                            // lower on the sprite; param 1 goes from pure red toward pink. Any
                            // other param keeps the color already on g.
                            g.setColor(0x00ff, 0x0000 + (offset << 2), 0x0000 + (offset << 2));
                            break;
                        case 2:
                            g.setColor(0x0037 + (offset << 2), 0x00ff, 0x0000 + (offset << 1));
                            break;
                        case 3:
                            g.setColor(0x0000 + (offset << 2), 0x0000 + (offset << 2), 0x00ff);
                            break;
                        case 4:
                            g.setColor(0x00ff, 0x00ff, 0x0000 + (offset << 2));
                            break;
                    }
                    // Particles within 8 pixels of the sprite's top are a single pixel. break
                    // leaves the effect switch, so the plus sign and highlight are skipped and the
                    // loop goes on to the next particle.
                    if (rY < e.posY + 8) {
                        g.fillRect(rX + 1, rY + 1, 1, 1);
                        break;
                    }
                    // A 3x3 plus sign centered on (rX+1, rY+1), followed by a lighter center pixel
                    // in the second tint.
                    g.fillRect(rX + 1, rY, 1, 3);
                    g.fillRect(rX, rY + 1, 3, 1);
                    switch (param) {
                        case 1:
                            g.setColor(0x00ff, 0x00bf + (offset << 1), 0x00bf + (offset << 1));
                            break;
                        case 2:
                            g.setColor(0x0096 + (offset << 1), 0x00ff, 0x0096 + (offset << 1));
                            break;
                        case 3:
                            g.setColor(0x00bf + (offset << 1), 0x00bf + (offset << 1), 0x00ff);
                            break;
                        case 4:
                            g.setColor(0x00ff, 0x00ff, 0x006e + (offset << 1));
                            break;
                    }
                    g.fillRect(rX + 1, rY + 1, 1, 1);
                    break;
                case 2:
                    // Effect 2 draws a two-pixel gray segment, adds a lighter one above it when
                    // the depth is under 8 and a white tip above that when under 4. At depth 3 the
                    // streak runs from rY-2 to rY+3.
                    g.setColor(128, 128, 128);
                    g.fillRect(rX, rY + 2, 1, 2);
                    if (offset < 8) {
                        g.setColor(180, 180, 180);
                        g.fillRect(rX, rY, 1, 2);
                        if (offset < 4) {
                            g.setColor(255, 255, 255);
                            g.fillRect(rX, rY - 2, 1, 2);
                        }
                    }
                    break;
                case 3:
                    g.setColor(255, 255, 255);
                    // A white four-pixel dash from rX-2, with a two-pixel gray tail on its left
                    // when the sprite is flipped and on its right otherwise.
                    g.fillRect(rX - 2, rY, 4, 1);
                    g.setColor(170, 170, 170);
                    g.fillRect(rX + (e.dead? -4 : 2), rY, 2, 1);
                    break;
                case 4:
                    // Absolute horizontal distance from the particle to the sprite's x + 8. Over
                    // 32 gives a small pale cross, 17 to 32 a medium star and 16 or less the full
                    // 9-pixel star; at rX = posX + 30 the distance is 22, so a medium star is
                    // drawn.
                    int diff = (rX < e.posX + 8)? (e.posX + 8 - rX) : (rX - (e.posX + 8));
                    if (diff > 32) {
                        g.setColor(255, 230, 230);
                        g.fillRect(rX + 4, rY + 2, 1, 5);
                        g.fillRect(rX + 2, rY + 4, 5, 1);
                    } else if (diff > 16) {
                        g.setColor(255, 255, 64);
                        g.fillRect(rX + 4, rY + 1, 1, 7);
                        g.fillRect(rX + 1, rY + 4, 7, 1);
                        g.setColor(255, 230, 128);
                        g.fillRect(rX + 3, rY + 3, 3, 3);
                    }
                    else {
                        g.setColor(255, 255, 0);
                        g.fillRect(rX + 4, rY, 1, 9);
                        g.fillRect(rX, rY + 4, 9, 1);
                        g.setColor(255, 255, 128);
                        g.fillRect(rX + 3, rY + 2, 3, 5);
                        g.fillRect(rX + 2, rY + 3, 5, 3);
                        g.setColor(255, 255, 255);
                        g.fillRect(rX + 4, rY + 3, 1, 3);
                        g.fillRect(rX + 3, rY + 4, 3, 1);
                    }
                    break;
                case 5:
                    // Same 9-pixel star as the nearest case of effect 4, with the inner layers in
                    // slightly paler yellows.
                    g.setColor(255, 255, 0);
                    g.fillRect(rX + 4, rY, 1, 9);
                    g.fillRect(rX, rY + 4, 9, 1);
                    g.setColor(255, 255, 127);
                    g.fillRect(rX + 3, rY + 2, 3, 5);
                    g.fillRect(rX + 2, rY + 3, 5, 3);
                    g.setColor(255, 255, 191);
                    g.fillRect(rX + 4, rY + 3, 1, 3);
                    g.fillRect(rX + 3, rY + 4, 3, 1);
                    break;
            }
        }
    }

    /**
     * Draws any non-player sprite by switching on its type. Types 40 to 49 are multi-part figures
     * from the enemy sheet, and the other types cut small icons from the misc sheet or draw
     * colored rectangles, lines and text. Several poses also write canvas.shakeTimer. The clip set
     * first applies only to the cases that draw without setting their own.
     */
    protected final void drawEntity(Graphics g, Sprite e, Image img) {
        Image pEnemyImage = this.canvas.enemyImage;
        g.setClip(e.posX, e.posY, e.width, e.height);
        switch (e.type) {
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 48:
            case 49:
                // Shared hurt pose for types 40 to 44, 48 and 49.
                if (e.hit || e.phase == 28 || e.phase == 21) {
                    drawPart(g, e, pEnemyImage, 44, 0, 22, 23, 4, 6, 5);
                    drawPart(g, e, pEnemyImage, 87, 15, 8, 8, 9, 13, 2);
                } else {
                    switch (e.phase) {
                        case 1:
                        case 2:
                        case 16:
                            // Only flags 0 and 1 draw a pose in phases 1, 2 and 16.
                            switch (e.flags) {
                                case 0:
                                    drawPart(g, e, pEnemyImage, 0, 0, 26, 26, 6, 0, 6);
                                    drawPart(g, e, pEnemyImage, 35, 20, 16, 8, 2, 14, 0);
                                    break;
                                case 1:
                                    drawPart(g, e, pEnemyImage, 0, 0, 10, 7, 7, 15, 5);
                                    drawPart(g, e, pEnemyImage, 29, 0, 15, 20, 10, 7, 12);
                                    drawPart(g, e, pEnemyImage, 35, 20, 16, 8, 3, 13, -1);
                                    break;
                            }
                            break;
                        case 3:
                        case 18:
                            drawPart(g, e, pEnemyImage, 22, 39, 29, 15, 3, 0, 17);
                            drawPart(g, e, pEnemyImage, 66,  0, 28, 9, 0, 4, 8);
                            drawPart(g, e, pEnemyImage, 87, 15,  8, 8, 10, 14, 6);
                            break;
                        case 9:
                        {
                            // For levels under 12 the offset is 6 - level/2 (level 0 gives 6,
                            // level 4 gives 4, level 11 gives 1), and from 12 up it is 0. In the
                            // default pose the part is 6 - offset tall and starts at 26 + offset,
                            // so it grows upward from 32 as the level rises. At level 0 it has no
                            // height at all.
                            int offset = (e.level < 12)? 6 - ((e.level) >> 1) : 0;
                            // Levels 15 to 20 switch to a different two-part pose.
                            switch (e.level) {
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                case 20:
                                    drawPart(g, e, pEnemyImage, 66, 10, 21, 14, 7, 4, 18);
                                    drawPart(g, e, pEnemyImage, 89, 40,  6, 10, 11, 15, 16);
                                    break;
                                default:
                                    drawPart(g, e, pEnemyImage, 52, 25, 36, 6 - offset, -3, -1, 26 + offset);
                                    drawPart(g, e, pEnemyImage, 87,  9, 11, 6 - offset, 3, 18, 26 + offset);
                                    break;
                            }
                        }
                            break;
                        case 17:
                            // attackTimer values 0, 1 and 2 each have their own pose, and any
                            // other value draws nothing in phase 17.
                            if (e.attackTimer == 0) {
                                switch (e.flags) {
                                    case 0:
                                        drawPart(g, e, pEnemyImage, 52, 31, 17, 20, 7, 7, 12);
                                        drawPart(g, e, pEnemyImage, 22, 22, 13, 17, 9, 9, -5);
                                        drawPart(g, e, pEnemyImage, 89, 40, 6, 10, 13, 13, 0);
                                        drawPart(g, e, this.canvas.weaponImage, 15, 0, 3, 18, 15, 14, -23);
                                        break;
                                    default:
                                        drawPart(g, e, pEnemyImage, 22, 39, 29, 15, 3, 0, 17);
                                        drawPart(g, e, pEnemyImage, 69, 40, 20, 10, 2, 10, 11);
                                        drawPart(g, e, pEnemyImage, 35, 20, 16, 8, 13, 3, 6);
                                        // Restores the full-screen clip before the free-hand
                                        // lines, because drawPart left it narrowed to the last
                                        // part.
                                        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                                        // Four passes of four lines each, every pass in yellow
                                        // with a blue channel from canvas.randomBits(255), so the
                                        // streaks flicker between frames.
                                        for (int i = 0; i < 4; i++) {
                                            g.setColor(0x00ff, 0x00ff, 0x0000 + this.canvas.randomBits(255));
                                            // When dead is set, each x start gets 16 added and its
                                            // small offset negated, which mirrors the streaks to
                                            // the sprite's other side.
                                            g.drawLine(e.posX + (e.dead? 16 : 0) + (e.dead? -8 : 8),  e.posY - (3 + this.canvas.randomBits(7)) - 10, e.posX - (3 + this.canvas.randomBits(7)) + (e.dead? 16 : 0) + (e.dead? 6 : -6),  e.posY - 3 + this.canvas.randomBits(3));
                                            g.drawLine(e.posX + (e.dead? 16 : 0) + (e.dead? -1 : 1),  e.posY - (3 + this.canvas.randomBits(7)) - 2,  e.posX - (3 + this.canvas.randomBits(7)) + (e.dead? 16 : 0) + (e.dead? 2 - this.canvas.randomBits(3) : -2 + this.canvas.randomBits(3)), e.posY + 7);
                                            g.drawLine(e.posX + (e.dead? 16 : 0) + (e.dead? 4 : -4),  e.posY - (3 + this.canvas.randomBits(7)) + 8 , e.posX - (3 + this.canvas.randomBits(7)) + (e.dead? 16 : 0) + (e.dead? -5 : 5),  e.posY + 18 + this.canvas.randomBits(3));
                                            g.drawLine(e.posX + (e.dead? 16 : 0) + (e.dead? 6 : -6),  e.posY - (3 + this.canvas.randomBits(7)) + 20, e.posX - (3 + this.canvas.randomBits(7)) + (e.dead? 16 : 0) + (e.dead? -18 - this.canvas.randomBits(3) : 18 + this.canvas.randomBits(3)), e.posY + 28);
                                        }
                                        drawPart(g, e, this.canvas.weaponImage, 0, 0, 15, 13, -12, 29, 19);
                                        break;
                                }
                            } else if (e.attackTimer == 1) {
                                switch (e.flags) {
                                    case 0:
                                    case 1:
                                        drawPart(g, e, pEnemyImage, 44, 0, 22, 23, 4, 6, 5);
                                        drawPart(g, e, pEnemyImage, 87, 15, 8, 8, 9, 13, 2);
                                        break;
                                    default:
                                        drawPart(g, e, pEnemyImage, 35, 28, 17, 10, 2, 14, 7);
                                        drawPart(g, e, pEnemyImage, 0, 26, 22, 27, -6, 16, 5);
                                        drawPart(g, e, pEnemyImage, 35, 20, 16, 8, 7, 9, 2);
                                        break;
                                }
                            } else if (e.attackTimer == 2) {
                                drawPart(g, e, pEnemyImage, 69, 31, 28, 9, 0, 4, 23);
                                drawPart(g, e, pEnemyImage, 66, 0, 28, 9, 6, -2, 14);
                                drawPart(g, e, pEnemyImage, 87, 15, 8, 8, 17, 7, 11);
                            }
                            break;
                        case 20:
                            // Phase 20 draws only on even frame counts, so the sprite blinks.
                            if ((e.frame & 1) == 0) {
                                drawPart(g, e, pEnemyImage, 0, 26, 28, 19, 0, 4, 13);
                                drawPart(g, e, pEnemyImage, 6, 46, 25, 8, 3, 4, 6);
                                drawPart(g, e, pEnemyImage, 101, 34, 6, 10, 13, 13, 2);
                            }
                            break;
                        default:
                            drawPart(g, e, pEnemyImage, 35, 28, 17, 11, 8, 8, 5);
                            drawPart(g, e, pEnemyImage, 52, 31, 17, 20, 8, 8, 12);
                            drawPart(g, e, pEnemyImage, 89, 40, 6, 10, 14, 13, 0);
                            break;
                    }
                    // In this case the range covers only types 41 to 44 and 48. The effect is
                    // chosen by type, and the loop repeats the chosen drawEffect call four times;
                    // type 44 adds its effect only in phase 16.
                    if (e.type >= 41 && e.type <= 48) {
                        for (int i = 0; i < 4; i++) {
                            g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                            if (e.type == 43) {
                                drawEffect(g, e, 0, 2);
                            } else if (e.type == 42) {
                                drawEffect(g, e, 0, 4);
                            } else if (e.type == 48) {
                                drawEffect(g, e, 0, 1);
                            } else if (e.type == 41) {
                                drawEffect(g, e, 0, 3);
                            } else if (e.type == 44 && e.phase == 16) {
                                drawEffect(g, e, 3, 0);
                            }
                        }
                    }
                }
                break;
            case 45:
                switch (e.phase) {
                    case 3:
                    case 17:
                    case 18:
                    case 21:
                    case 34:
                        drawPart(g, e, pEnemyImage, 60, 53, 26, 13, 0, 0, 4);
                        drawPart(g, e, pEnemyImage, 61, 0, 25, 15, 7, 7, 17);
                        break;
                    case 9:
                        // In phase 9, levels above 30 use the upright pose and 30 or below the low
                        // pose. Exactly 30 also sets a four-frame screen shake.
                        if (e.level > 30) {
                            drawPart(g, e, pEnemyImage, 60, 15, 21, 16, 6, 6, 16);
                        } else if (e.level == 30) {
                            // Set during drawing, so each frame drawn at level 30 sets the timer
                            // to 4 again.
                            this.canvas.shakeTimer = 4;
                            drawPart(g, e, pEnemyImage, 20, 55, 35,  7, -6, -6, 25);
                        } else {
                            drawPart(g, e, pEnemyImage, 20, 55, 35,  7, -6, -6, 25);
                        }
                        break;
                    case 16:
                        drawPart(g, e, pEnemyImage, 0, 39, 20, 29, 6, 6, 5);
                        break;
                    case 33:
                        drawPart(g, e, pEnemyImage, 40, 0, 21, 20, 6, 6, -7);
                        drawPart(g, e, pEnemyImage, 45, 20, 15, 19, 8, 8, 13);
                        break;
                    default:
                        // In phase 20, even frames draw nothing, giving a blink.
                        if (e.phase == 20 && (e.frame & 1) == 0) {
                            break;
                        }
                        // Flags 0 makes this part one pixel shorter and moves it one pixel down:
                        // height 13 at y 1, versus height 14 at y 0 otherwise (sheet units, before
                        // halving).
                        drawPart(g, e, pEnemyImage, 20, 39, 13, 13 + (e.flags == 0? 0 : 1), 10, 10, 0 + (e.flags == 0? 1 : 0));
                        drawPart(g, e, pEnemyImage, 45, 20, 15, 19, 8, 8, 13);
                        break;
                }
                // Phases 16, 33 and 34 add particles, and the loop repeats the chosen effect six
                // times.
                if (e.phase == 16 || e.phase == 33 || e.phase == 34) {
                    for (int i = 0; i < 6; i++) {
                        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                        switch (e.phase) {
                            case 16:
                                drawEffect(g, e, 2, 0);
                                break;
                            case 33:
                                drawEffect(g, e, 4, 0);
                                break;
                            case 34:
                                drawEffect(g, e, 5, 0);
                                break;
                        }
                    }
                }
                break;
            case 46:
                switch (e.phase) {
                    case 1:
                    case 2:
                    case 16:
                        switch (e.flags) {
                            case 0:
                                // Flags outside 0 to 2 draw nothing in phases 1, 2 and 16.
                                drawPart(g, e, pEnemyImage, 0, 29, 32, 14, 5, 5, 2);
                                drawPart(g, e, pEnemyImage, 58, 55, 26, 14, 3, 3, 16);
                                break;
                            case 1:
                                drawPart(g, e, pEnemyImage, 0, 0, 35, 29, -1, -2, 3);
                                break;
                            case 2:
                                drawPart(g, e, pEnemyImage, 0, 29, 32, 31, 3, -3, 1);
                                break;
                        }
                        break;
                    case 3:
                        drawPart(g, e, pEnemyImage, 0, 60, 24, 16, 5, 5, 16);
                        drawPart(g, e, pEnemyImage, 38, 28, 14, 6, 9, 9, 10);
                        drawPart(g, e, pEnemyImage, 59, 73, 12, 7, 6, 6, 3);
                        // The third part of the phase 3 pose depends on flags 0 to 2; other flags
                        // leave it out.
                        switch (e.flags) {
                            case 0:
                                drawPart(g, e, pEnemyImage, 49, 73, 10, 8, 0, 0, 9);
                                break;
                            case 1:
                                drawPart(g, e, pEnemyImage, 77, 0, 7, 9, 4, 4, 8);
                                break;
                            case 2:
                                drawPart(g, e, pEnemyImage, 10, 76, 14, 4, -4, -4, 10);
                                break;
                        }
                        break;
                    case 9:
                        // Same level rule as the previous type: above 30 upright, exactly 30
                        // shakes for four frames, below 30 low.
                        if (e.level > 30) {
                            drawPart(g, e, pEnemyImage, 32, 28, 21, 17, 4, 4, 15);
                            drawPart(g, e, pEnemyImage, 59, 73, 12, 7, 6, 6, 8);
                        } else if (e.level == 30) {
                            this.canvas.shakeTimer = 4;
                            drawPart(g, e, pEnemyImage, 24, 64, 34,  9, -2, -2, 23);
                        } else {
                            drawPart(g, e, pEnemyImage, 24, 64, 34,  9, -2, -2, 23);
                        }
                        break;
                    case 17:
                    case 18:
                        drawPart(g, e, pEnemyImage, 32, 28, 20,  6, 3, 3,  6);
                        drawPart(g, e, pEnemyImage, 54, 28, 28, 27, -7, -7, 5);
                        drawPart(g, e, pEnemyImage, 59, 73, 12,  7, 7,  7, -1);
                        break;
                    case 33:
                        drawPart(g, e, pEnemyImage, 32, 28, 21, 17, 4, 4, 15);
                        drawPart(g, e, pEnemyImage, 59, 73, 12, 7, 6, 6, 8);
                        break;
                    case 34:
                        drawPart(g, e, pEnemyImage, 35, 0, 45, 28, -10, -10, 0);
                        break;
                    default:
                        if (e.phase == 20 && (e.frame & 1) == 0) {
                            break;
                        }
                        drawPart(g, e, pEnemyImage, 32, 45, 22, 18, 5, 5, 14);
                        drawPart(g, e, pEnemyImage, 32, 28, 20, 6, 5, 5, 8);
                        drawPart(g, e, pEnemyImage, 59, 73, 12, 7, 9, 9, 1);
                        break;
                }
                // Of phases 17, 16 and 18, only 16 matches a case inside, so only phase 16 draws
                // effect 3 here, six times.
                if (e.phase == 17 || e.phase == 16 || e.phase == 18) {
                    for (int i = 0; i < 6; i++) {
                        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                        switch (e.phase) {
                            case 3:
                                drawEffect(g, e, 0, 1);
                                break;
                            case 16:
                                drawEffect(g, e, 3, 0);
                                break;
                        }
                    }
                }
                break;
            case 47:
                switch (e.phase) {
                    case 1:
                    case 2:
                    case 16:
                        switch (e.flags) {
                            case 0:
                                drawPart(g, e, pEnemyImage, 35, 48, 22, 27, 5, 5, 2);
                                drawPart(g, e, pEnemyImage, 74,  0,  8,  3, 5, 5, 29);
                                break;
                            case 1:
                                drawPart(g, e, pEnemyImage, 26,  0, 13, 31, 9, 10, 1);
                                break;
                            case 2:
                                drawPart(g, e, pEnemyImage, 0, 0, 26, 27, 3, 3, 3);
                                break;
                        }
                        break;
                    case 3:
                        // Phase 3 keeps its first pose and effect 2 while flags are under 20. At
                        // exactly 20 it sets a two-frame shake and switches to the later pose.
                        if (e.flags < 20) {
                            drawPart(g, e, pEnemyImage, 49, 22, 30, 13, 1, 1, -4);
                            drawPart(g, e, pEnemyImage, 55, 0, 15, 22, 8, 8, 9);
                            drawEffect(g, e, 2, 0);
                            break;
                        }
                        if (e.flags == 20) {
                            this.canvas.shakeTimer = 2;
                        }
                        drawPart(g, e, pEnemyImage, 30, 33, 28, 15, 0, 0, 17);
                        drawPart(g, e, pEnemyImage, 19, 50, 16, 11, 8, 8, 10);
                        drawPart(g, e, pEnemyImage, 39, 24, 10,  5, 8, 8,  6);
                        drawPart(g, e, pEnemyImage, 39, 17, 10,  7, -1, -1, 11);
                        break;
                    case 9:
                        if (e.level > 30) {
                            drawPart(g, e, pEnemyImage, 0, 50, 18, 16, 6, 6, 16);
                        } else if (e.level == 30) {
                            this.canvas.shakeTimer = 4;
                            drawPart(g, e, pEnemyImage, 0, 66, 34,  7, -3, -3, 25);
                        } else {
                            drawPart(g, e, pEnemyImage, 0, 66, 34,  7, -3, -3, 25);
                        }
                        break;
                    case 17:
                    case 34:
                        // Phase 34 uses the first pose while flags are under 50. Phase 17, and
                        // phase 34 from 50 on, use the lightning pose.
                        if (e.flags < 50 && e.phase != 17) {
                            drawPart(g, e, pEnemyImage, 18, 31, 12, 19, 12, 12, 7);
                            drawPart(g, e, pEnemyImage, 30, 33, 28, 15, 0, 0, 17);
                            // Inverting dead draws the weapon mirrored against the body, and it is
                            // set back immediately after.
                            e.dead = !e.dead;
                            drawPart(g, e, this.canvas.weaponImage, 0, 0, 15, 13, 22, 22, 21);
                            e.dead = !e.dead;
                        } else {
                            // Set again on every frame this pose is drawn, so the shake lasts as
                            // long as the pose.
                            this.canvas.shakeTimer = 1;
                            drawPart(g, e, pEnemyImage, 58, 41, 25, 34, -2, -2, -2);
                            g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                            for (int i = 0; i < 4; i++) {
                                g.setColor(255, 255, 0 + this.canvas.randomBits(255));
                                g.drawLine(e.posX + (e.dead? 16 : 0) + (e.dead? 6 : -6),  e.posY - (3 + this.canvas.randomBits(7)) - 10, e.posX - (3 + this.canvas.randomBits(7)) + (e.dead? 16 : 0) + (e.dead? 6 : -6),  e.posY - 3 + this.canvas.randomBits(3));
                                g.drawLine(e.posX + (e.dead? 16 : 0) + (e.dead? 4 : -4),  e.posY - (3 + this.canvas.randomBits(7)) - 2,  e.posX - (3 + this.canvas.randomBits(7)) + (e.dead? 16 : 0) + (e.dead? 2 - this.canvas.randomBits(3) : -2 + this.canvas.randomBits(3)), e.posY + 7);
                                g.drawLine(e.posX + (e.dead? 16 : 0) + (e.dead? -1 : 1),  e.posY - (3 + this.canvas.randomBits(7)) + 8 , e.posX - (3 + this.canvas.randomBits(7)) + (e.dead? 16 : 0) + (e.dead? -5 : 5),  e.posY + 18 + this.canvas.randomBits(3));
                                g.drawLine(e.posX + (e.dead? 16 : 0) + (e.dead? -8 : 8),  e.posY - (3 + this.canvas.randomBits(7)) + 20, e.posX - (3 + this.canvas.randomBits(7)) + (e.dead? 16 : 0) + (e.dead? -18 - this.canvas.randomBits(3) : 18 + this.canvas.randomBits(3)), e.posY + 28);
                            }
                            drawPart(g, e, this.canvas.weaponImage, 15, 0, 3, 18, 15, 15, 12);
                        }
                        break;
                    case 18:
                        drawPart(g, e, pEnemyImage, 30, 33, 28, 15, 0, 0, 17);
                        drawPart(g, e, pEnemyImage, 19, 50, 16, 11, 8, 8, 10);
                        drawPart(g, e, pEnemyImage, 39, 24, 10,  5, 8, 8,  6);
                        drawPart(g, e, pEnemyImage, 39, 17, 10,  7, -1, -1, 11);
                        break;
                    case 33:
                        drawPart(g, e, pEnemyImage, 18, 31, 12, 19, 12, 12, 7);
                        drawPart(g, e, pEnemyImage, 30, 33, 28, 15, 0, 0, 17);
                        e.dead = !e.dead;
                        drawPart(g, e, this.canvas.weaponImage, 0, 0, 15, 13, 22, 22, 21);
                        e.dead = !e.dead;
                        break;
                    default:
                        if (e.phase == 20 && (e.frame & 1) == 0) {
                            break;
                        }
                        drawPart(g, e, pEnemyImage, 39, 0, 16, 17, 7, 9, 0 + (e.flags == 0? 1 : 0));
                        drawPart(g, e, pEnemyImage, 0, 30, 17, 20, 6, 9, 12);
                        break;
                }
                // Phases 16 and 17 draw effect 3 twice per pass, 33 draws effect 4 and 34 effect
                // 5; phase 18 matches no case inside.
                if (e.phase == 17 || e.phase == 16 || e.phase == 18 || e.phase == 33 || e.phase == 34) {
                    for (int i = 0; i < 6; i++) {
                        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                        switch (e.phase) {
                            case 3:
                                if (e.flags < 20) {
                                    drawEffect(g, e, 2, 0);
                                }
                                break;
                            case 16:
                            case 17:
                                drawEffect(g, e, 3, 0);
                                drawEffect(g, e, 3, 0);
                                break;
                            case 33:
                                drawEffect(g, e, 4, 0);
                                break;
                            case 34:
                                drawEffect(g, e, 5, 0);
                                break;
                        }
                    }
                }
                break;
            case 141:
                // Each of these pickups shows a 7x8 or 8x8 window of miscImage. The offsets select
                // sheet positions (7,13) for 141, (14,12) for 142, (0,0) for 143 and (0,12) for
                // 148.
                g.setClip(e.posX + 1, e.posY + 1, 7, 8);
                g.drawImage(this.canvas.miscImage, e.posX + 1 - 7, e.posY - 12, Graphics.LEFT | Graphics.TOP);
                break;
            case 142:
                g.setClip(e.posX + 1, e.posY + 1, 7, 8);
                g.drawImage(this.canvas.miscImage, e.posX + 1 - 14, e.posY + 1 - 12, Graphics.LEFT | Graphics.TOP);
                break;
            case 143:
                g.setClip(e.posX + 1, e.posY + 1, 8, 8);
                g.drawImage(this.canvas.miscImage, e.posX + 1, e.posY + 1, Graphics.LEFT | Graphics.TOP);
                break;
            case 148:
                g.setClip(e.posX + 1, e.posY + 1, 7, 8);
                g.drawImage(this.canvas.miscImage, e.posX + 1, e.posY + 1 - 12, Graphics.LEFT | Graphics.TOP);
                break;
            case 400:
            case 800:
                // A 4x4 window on sheet row 8. Flags 1 shifts the sheet so the window shows column
                // 4 instead of column 0.
                g.setClip(e.posX, e.posY, 4, 4);
                g.drawImage(this.canvas.miscImage, e.posX - (e.flags == 1 ? 4 : 0), e.posY - 8, Graphics.LEFT | Graphics.TOP);
                break;
            case 402:
            case 403:
            case 802:
            case 803:
                // A 6x6 region of the weapon sheet, drawn unmirrored at the sprite position
                // whether or not it is flipped.
                drawPart(g, e, this.canvas.weaponImage, 0, 13, 6, 6, 0, 0, 0);
                break;
            case 404:
            case 405:
            case 406:
            case 806:
                drawPart(g, e, this.canvas.enemyImage, 33, 39, 17, 16, 0, 0, 0);
                break;
            case 804:
            case 805:
                if (e.flags == 0) {
                    drawPart(g, e, this.canvas.enemyImage, 49, 39, 16, 15, 0, 0, 0);
                } else {
                    drawPart(g, e, this.canvas.enemyImage, 65, 31, 13, 16, 0, 0, 0);
                }
                break;
            case 807:
                // Level 4 draws nothing. Below that, the muted channels are 200 - 32*level (level
                // 1 gives 168), and the bar moves down level/2 pixels while losing the same
                // height: level 3 gives y + 1 and height 5.
                if (e.level == 4) {
                    break;
                }
                g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                // Direction 0 uses a red tint; any other direction uses blue.
                if (e.direction == 0) {
                    g.setColor(0x00ff, 0x00c8 - (e.level << 5), 0x00c8 - (e.level << 5));
                } else {
                    g.setColor(0x00c8 - (e.level << 5), 0x00c8 - (e.level << 5), 0x00ff);
                }
                g.fillRect(e.posX, e.posY + (e.level >> 1), e.width, 6 - (e.level >> 1));
                break;
            case 808:
                g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                if (e.direction == 0) {
                    g.setColor(0x00ff, 0x0010 + (e.level << 3), 0x0010 + (e.level << 3));
                } else {
                    g.setColor(0x0010 + (e.level << 3), 0x0010 + (e.level << 3), 0x00ff);
                }
                // Four random streaks over the band. With randomOffset 3, a streak starts 3 pixels
                // above posY and is 16 - 6 = 10 pixels tall.
                for (int i = 0; i < 4; i++) {
                    int randomOffset = this.canvas.randomBits(15);
                    g.fillRect(e.posX + this.canvas.randomBits(127), e.posY - randomOffset, this.canvas.randomBits(3), 16 - (randomOffset << 1));
                }
                // Subtraction binds tighter than shifts, so this is ((5 - level) << 2) >> 1. At
                // level 3 that is 4, giving y + 4 and height 16 - 8 = 8; at level 5 the band fills
                // all 16 pixels.
                g.fillRect(e.posX, e.posY + (5 - e.level << 2 >> 1), e.width, 16 - (5 - e.level << 2));
                if (e.direction == 0) {
                    g.setColor(0x00ff, 0x005a + (e.level << 5), 0x005a + (e.level << 5));
                } else {
                    g.setColor(0x005a + (e.level << 5), 0x005a + (e.level << 5), 0x00ff);
                }
                // The inner core uses (5 - level) directly. At level 3 it starts at y + 6 and is 4
                // tall, and at level 5 it starts at y + 4 and is 8 tall, in a brighter tint of
                // 0x5a + 32*level.
                g.fillRect(e.posX, e.posY + 4 + (5 - e.level << 1 >> 1), e.width, 8 - (5 - e.level << 1));
                break;
            case 809:
                // Flags 0 picks a 40-wide region and other flags a 45-wide one shifted two pixels
                // left. Effect 3 particles are added in both cases.
                if (e.flags == 0) {
                    drawPart(g, e, this.canvas.enemyImage, 0, 0, 40, 20, 0, 0, 0);
                } else {
                    drawPart(g, e, this.canvas.enemyImage, 0, 20, 45, 19, -2, -2, 0);
                }
                drawEffect(g, e, 3, 0);
                break;
            case 850:
                g.setClip(e.posX, e.posY, 4, 4);
                // Like the 4x4 case for types 400 and 800, but 8 pixels further into the sheet, so
                // the window shows column 8 or 12.
                g.drawImage(this.canvas.miscImage, e.posX - 8 - (e.flags == 1 ? 4 : 0), e.posY - 8, Graphics.LEFT | Graphics.TOP);
                break;
            case 851:
                g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                // This type draws lightning around canvas.player, not at its own position. While
                // the player is in phase 17 with flags under 12, six short horizontal sparks come
                // from 18 pixels to the side the player faces.
                if (this.canvas.player.phase == 17) {
                    if (this.canvas.player.flags < 12) {
                        for (int i = 0; i < 6; i++) {
                            g.setColor(255, 255, 0 + this.canvas.randomBits(255));
                            if (this.canvas.player.dead) {
                                g.drawLine(this.canvas.player.posX + 18, this.canvas.player.posY + 5, this.canvas.player.posX + 10 + this.canvas.randomBits(7),
                                        this.canvas.player.posY + 4 + this.canvas.randomBits(3) + this.canvas.randomBits(3));
                            } else {
                                g.drawLine(this.canvas.player.posX - 18, this.canvas.player.posY + 5, this.canvas.player.posX - 10 + this.canvas.randomBits(7),
                                        this.canvas.player.posY + 4 + this.canvas.randomBits(3) + this.canvas.randomBits(3));
                            }
                        }
                        break;
                    }
                    // Player in phase 17 with flags 12 or more: four passes of four long streaks,
                    // mirrored when the player's dead flag is set.
                    for (int i = 0; i < 4; i++) {
                        g.setColor(255, 255, 0 + this.canvas.randomBits(255));
                        g.drawLine(this.canvas.player.posX + (this.canvas.player.dead? 16 : 0) + (this.canvas.player.dead? 6 : -6),
                                this.canvas.player.posY - (3 + this.canvas.randomBits(7)) - 10,
                                this.canvas.player.posX - (3 + this.canvas.randomBits(7)) + (this.canvas.player.dead? 16 : 0) + (this.canvas.player.dead? 6 : -6),
                                this.canvas.player.posY - 3 + this.canvas.randomBits(3));
                        g.drawLine(this.canvas.player.posX + (this.canvas.player.dead? 16 : 0) + (this.canvas.player.dead? 4 : -4),
                                this.canvas.player.posY - (3 + this.canvas.randomBits(7)) - 2,
                                this.canvas.player.posX - (3 + this.canvas.randomBits(7)) + (this.canvas.player.dead? 16 : 0)
                                + (this.canvas.player.dead? 2 - this.canvas.randomBits(3) : -2 + this.canvas.randomBits(3)), this.canvas.player.posY + 7);
                        g.drawLine(this.canvas.player.posX + (this.canvas.player.dead? 16 : 0) + (this.canvas.player.dead? -1 : 1),
                                this.canvas.player.posY - (3 + this.canvas.randomBits(7)) + 8,
                                this.canvas.player.posX - (3 + this.canvas.randomBits(7)) + (this.canvas.player.dead? 16 : 0) + (this.canvas.player.dead? -5 : 5),
                                this.canvas.player.posY + 18 + this.canvas.randomBits(3));
                        g.drawLine(this.canvas.player.posX + (this.canvas.player.dead? 16 : 0) + (this.canvas.player.dead? -8 : 8),
                                this.canvas.player.posY - (3 + this.canvas.randomBits(7)) + 20,
                                this.canvas.player.posX - (3 + this.canvas.randomBits(7)) + (this.canvas.player.dead? 16 : 0)
                                + (this.canvas.player.dead? -18 - this.canvas.randomBits(3) : 18 + this.canvas.randomBits(3)), this.canvas.player.posY + 28);
                    }
                    break;
                }
                // In any other player phase, four short sparks are drawn from 18 pixels beside the
                // player.
                for (int i = 0; i < 4; i++) {
                    g.setColor(255, 255, 0 + this.canvas.randomBits(255));
                    if (this.canvas.player.dead) {
                        g.drawLine(this.canvas.player.posX + 18, this.canvas.player.posY + 5, this.canvas.player.posX + 10 + this.canvas.randomBits(7),
                                this.canvas.player.posY + 4 + this.canvas.randomBits(3) + this.canvas.randomBits(3));
                    } else {
                        g.drawLine(this.canvas.player.posX - 18, this.canvas.player.posY + 5, this.canvas.player.posX - 5 + this.canvas.randomBits(7),
                                this.canvas.player.posY + 4 + this.canvas.randomBits(3) + this.canvas.randomBits(3));
                    }
                }
                break;
            case 852:
            case 853:
                // A 10x10 region of the player sheet drawn above the sprite's position.
                drawPart(g, e, this.canvas.playerImage, 38, 42, 10, 10, 10, 10, -14);
                break;
            case 855:
            case 856:
                // An 8x1 line five pixels above the sprite, light on the left half and darker on
                // the right four pixels.
                g.setClip(e.posX, e.posY - 5, 8, 1);
                g.setColor(156, 186, 196);
                g.fillRect(e.posX, e.posY - 5, 8, 1);
                g.setColor(116, 146, 156);
                g.fillRect(e.posX + 4, e.posY - 5, 4, 1);
                break;
            case 1200:
                g.setClip(e.posX, e.posY, 4, 5);
                // A 4x5 window with the sheet shifted 8 pixels left, showing sheet column 8.
                g.drawImage(this.canvas.miscImage, e.posX - 4 * (2), e.posY, Graphics.LEFT | Graphics.TOP);
                break;
            case 1201:
            case 1202:
                g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                // Both text types use this small font, and the font is set here because drawing
                // elsewhere may have left another one on g.
                g.setFont(this.font);
                if (e.type == 1201) {
                    // Vertical text, one character per line with a black shadow.
                    for (int i = 0; i < GameText.impactWords[e.flags].length(); i++) {
                        // Each letter is drawn first as a black shadow one pixel up and left, then
                        // in the color stored in frames[0..2]. Each next letter moves 1 pixel
                        // right and fontHeight - 5 down, so a 13-pixel font steps 8 pixels per
                        // letter.
                        g.setColor(0, 0, 0);
                        g.drawString("" + GameText.impactWords[e.flags].charAt(i), e.posX + i - 1, e.posY - 8 + ((fontHeight - 5) * i) - 1, Graphics.TOP | Graphics.LEFT);
                        g.setColor(e.frames[0], e.frames[1], e.frames[2]);
                        g.drawString("" + GameText.impactWords[e.flags].charAt(i), e.posX + i, e.posY - 8 + ((fontHeight - 5) * i), Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    g.setColor(0, 0, 0);
                    // Horizontal text, centered on posX, with the same offset black shadow under
                    // the colored text.
                    g.drawString(GameText.bonusTexts[e.flags], e.posX - 1, e.posY - 1, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(e.frames[0], e.frames[1], e.frames[2]);
                    g.drawString(GameText.bonusTexts[e.flags], e.posX, e.posY, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 2500:
                g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                for (int i = 0; i < 4; i++) {
                    // Four pale streaks, each color channel 200 plus a random amount, at random
                    // spots near the sprite. Each length is the sum of two random values, so the
                    // streaks vary every frame.
                    g.setColor(200 + this.canvas.randomBits(31), 200 + this.canvas.randomBits(31), 200 + this.canvas.randomBits(31));
                    g.fillRect(e.posX + this.canvas.randomBits(15), e.posY + this.canvas.randomBits(15), 1, this.canvas.randomBits(63) + this.canvas.randomBits(15));
                }
                break;
        }
    }
}
