/*
 * Draws a game's status overlay and its sprites onto a MIDP Graphics, and loads images from the
 * JAR, either as plain resources or as entries inside a packed resource file. All drawing reads
 * shared state from the GameScreen given to the constructor, such as canvas size, score, timers,
 * images and the player. In a few places it also writes back, setting fireFlash when certain enemy
 * poses are drawn. Character and actor drawing choose a pose from a sprite's type, action, frame
 * and lifetime, then build it from rectangles of a sprite sheet through drawSpriteFrame, which
 * handles mirroring and clipping; particle marks go through drawEffect. The sprite-drawing paths
 * set their own clip rather than relying on the caller's, and leave it changed afterwards.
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
 * Keeps one GameScreen reference and reads from it on every draw; its own state is only the sound
 * flag and object, font metrics and the two boss-bar colour channels, which carry over from one
 * frame to the next.
 */
public final class Renderer {
  /**
   * Set once in the constructor; every screen size, image, timer and score used below is read
   * through it.
   */
  private GameScreen game;

  /**
   * Starts true; toggleSound flips it and playSound checks it before playing anything.
   */
  protected boolean soundOn = true;
  /**
   * One Sound built in the constructor and reused for every playSound call.
   */
  private Sound sound;
  /**
   * Bold proportional medium font, used for the floating impact and bonus texts drawn by
   * drawActor.
   */
  protected Font font;
  /**
   * Cached right after the font is made; drawActor uses it to space the characters of vertical
   * text.
   */
  protected int fontHeight;
  // colour channels of the boss energy bar
  private int bossBarRed = 0;
  private int bossBarGreen = 0;

  public Renderer(GameScreen screen) {
    // The array is handed to Sound as FORMAT_TONE data, so any edit must keep it a valid sequence
    // for that format; this single object serves every later playSound call.
    sound = new Sound(new byte[]{0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, -0x0B, 0x1E, -0x7E, 0x28, 0x22, -0x7E, 0x28, 0x22, -0x7E, 0x28, 0x22, -0x7E, 0x28, 0x22, -0x7C, -0x6F, 0x42, 0x0B, 0x21, 0x24, 0x58, -0x7E, 0x2C, 0x28, -0x7E, 0x28, 0x22, -0x7E, 0x2C, 0x22, -0x3E, 0x28, 0x49, 0x14, 0x20, -0x4E, 0x12, 0x45, -0x78, 0x22, -0x3E, -0x78, 0x22, -0x7E, 0x28, 0x22, -0x3E, 0x2C, 0x22, -0x7C, -0x6F, 0x42, 0x0B, 0x21, 0x24, 0x58, -0x7E, 0x2C, 0x28, -0x7E, 0x28, 0x22, -0x7E, 0x2C, 0x22, -0x3E, 0x28, 0x49, 0x14, 0x20, -0x4E, 0x12, 0x45, -0x78, 0x22, -0x3E, -0x78, 0x22, -0x7E, 0x28, 0x22, -0x3E, 0x2C, 0x22, -0x7C, -0x6F, 0x42, 0x0B, 0x21, 0x24, 0x58, -0x7E, 0x2C, 0x28, -0x7E, 0x28, 0x22, -0x7E, 0x2C, 0x22, -0x3E, 0x28, 0x49, 0x14, 0x20, -0x4E, 0x12, 0x45, -0x78, 0x22, -0x3E, -0x78, 0x22, -0x7E, 0x28, 0x22, -0x3E, 0x2C, 0x22, -0x7C, -0x6F, 0x42, 0x0B, 0x21, 0x24, 0x58, -0x7E, 0x2C, 0x28, -0x7E, 0x28, 0x22, -0x7E, 0x2C, 0x22, -0x3E, 0x28, 0x49, 0x14, 0x20, -0x4E, 0x12, 0x45, -0x78, 0x22, -0x3E, -0x78, 0x22, -0x7E, 0x28, 0x22, -0x3E, 0x2C, 0x22, -0x80, 0x00}, Sound.FORMAT_TONE);
    game = screen;
    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    fontHeight = font.getHeight();
  }

  /**
   * Passes the raw key code to GameScreen.getGameAction, so the mapping to game actions is
   * whatever that call reports for the device.
   */
  protected final int gameAction(int keyCode) {
    return game.getGameAction(keyCode);
  }

  /**
   * Returns true only for key code -7; every other code, including -6, gives false.
   */
  protected final boolean isRightSoftKey(int keyCode) {
    switch (keyCode) {
      case -7:
        return true;
      default:
        return false;
    }
  }

  /**
   * The switch has no default, so every code other than -6 falls through to the final false.
   */
  protected final boolean isLeftSoftKey(int keyCode) {
    switch (keyCode) {
      case -6:
        return true;
    }
    return false;
  }

  /**
   * Starts from a blank 16 by 16 mutable image, so a missing or unreadable resource still yields
   * an image object; any exception from createImage is swallowed and that blank image is returned.
   * The name is looked up from the JAR root by prefixing "/".
   */
  protected final Image loadImage(String name) {
    Image result = Image.createImage (0x10, 0x10);
    try {
      result = Image.createImage("/" + name);
    } catch (Exception error) {
    }
    return result;
  }

  /**
   * Decodes the bytes readPackEntry returns for the entry. If that read failed, the array is the
   * one-byte placeholder or only partly filled, decoding throws, and the blank 16 by 16 image is
   * returned instead.
   */
  protected final Image loadImageFromPack(String packName, String name) {
    Image result = Image.createImage (0x10, 0x10);
    byte[] data = readPackEntry(packName, name);
    try {
      result = Image.createImage(data, 0, data.length);
    } catch (Exception error) {
    }
    return result;
  }

  /**
   * Reads one entry from a pack resource. Each directory entry is a name ended by '-', then a
   * 4-byte big-endian offset and a 2-byte big-endian length, and offsets count bytes from the very
   * start of the pack. It walks the directory until a name matches, skips forward to the offset,
   * then reads the length in chunks. On any exception the stream is closed and whatever fileData
   * holds at that moment is returned.
   */
  protected final byte[] readPackEntry(String packName, String name) {
    InputStream input = null;
    // A length of -1 means no matching entry has been found yet; the directory loop runs until a
    // match replaces it with a real length from 0 to 65535.
    int fileLength = -0x01;
    // 0xFFFFFFFF is -1 as an int; it is always overwritten before the skip loop, because that loop
    // is reached only after a match.
    int fileOffset = 0xFFFFFFFF;
    // Counts every byte consumed since the stream opened, so it can be compared directly with an
    // entry's absolute offset.
    int offset = 0;
    byte[] tempBuffer;
    byte[] fileData = new byte[1];
    int len = 0;
    int fOffset = 0;
    try {
      input = this.getClass().getResourceAsStream("/" + packName);
      while (fileLength == 0xFFFFFFFF) {
        String fileName = "";
        char c = (char)input.read(); offset++;
        // Entry names end at a '-' character, so a name cannot itself contain '-'. A name that is
        // not in the pack runs into the end of the stream, where read gives -1.
        while (c != '-') { if (c == (char) -1) throw new EOFException(); fileName += c; c = (char)input.read(); offset++; }
        if (fileName.compareTo(name) == 0) {
          // Four bytes, most significant first; bytes 00 00 01 2C give offset 300. Each read is
          // masked with 255 so a high byte is not taken as negative.
          fileOffset = ((input.read() & 255) << 24) + ((input.read() & 255) << 16) + ((input.read() & 255) << 8) + (input.read() & 255);
          // Two bytes, most significant first, so an entry holds at most 65535 bytes; bytes 05 14
          // give 1300.
          fileLength = ((input.read() & 0xFF) << 8) + (input.read() & 0xFF);
          // The six header bytes just read are added so offset still matches the stream position.
          offset += 6;
        } else {
          // Another entry's offset and length are skipped, so the next name starts clean.
          for (int i = 0; i < 6; i++) input.read();
          offset += 6;
        }
      }
      // Discards bytes one at a time and stops only when offset equals fileOffset exactly, which
      // lines the stream up with the entry's first data byte.
      while (offset != fileOffset) {
        input.read();
        offset++;
      }
      // Allocated only after a match; a zero length gives an empty array and the chunk loop below
      // does not run.
      fileData = new byte[fileLength];
      fOffset = 0;
      while (fOffset < fileLength) {
        // Each chunk is 512 bytes or whatever remains, whichever is smaller; a 1300-byte entry
        // asks for 512, 512 and then 276.
        len = fOffset + 512 > fileLength ? fileLength - fOffset : 512;
        tempBuffer = new byte[len];
        // read can return fewer bytes than asked, so only the count actually read is copied and
        // added to fOffset, and the next pass asks again for the rest.
        int read = input.read(tempBuffer);
        System.arraycopy(tempBuffer, 0, fileData, fOffset, read);
        fOffset += read;
      }
      // Closes the stream on the success path; the catch below closes it when reading fails.
      input.close();
    } catch (Exception error) {
      try { input.close(); } catch (Exception closeError) { }
    }
    return fileData;
  }

  /**
   * Every character reports a width of 6 pixels, whatever it is.
   */
  protected final int charWidth(char c) {
    switch (c) {
      default:
        return 6;
    }
  }

  /**
   * Turning sound off also stops any tone already playing; turning it back on starts nothing until
   * the next playSound.
   */
  protected final void toggleSound() {
    soundOn = !soundOn;
    if (!soundOn) sound.stop();
  }

  /**
   * Plays the constructor's tone sequence once, as play(1) asks for one loop, and only while
   * soundOn is set.
   */
  protected final void playSound(int id) {
    if (soundOn) sound.play(1);
  }

  /**
   * Draws the status overlay: energy and health bars at top left, a boss bar along the bottom when
   * boss is non-null, and the score, shuriken count and timer on the right. The values come from
   * game and from player.health.
   */
  protected final void drawStatus(Graphics g, Sprite player, Sprite boss, Image misc, int x, int y, int w, int h) {
    String s;
    int i;
    // A full-canvas clip comes first so the bars are not cut by a clip left behind by earlier
    // sprite drawing.
    g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
    // Each dark rectangle sits one pixel down and right of its bar and is 20 pixels wide, so it
    // reads as the bar's background and shadow.
    g.setColor(16, 16, 100);
    g.fillRect(31, 3, 20, 4);
    g.setColor(50, 100, 255);
    // Bar width is energy / 5 with integer division: energy 100 fills the 20-pixel background, and
    // energy 37 gives 7 pixels.
    g.fillRect(30, 2, game.energy / 5, 4);
    g.setColor(16, 16, 100);
    g.fillRect(3, 3, 20, 4);
    g.setColor(255, 16, 16);
    // Same scale as the energy bar: health 100 gives 20 pixels and health 4 gives 0.
    g.fillRect(2, 2, player.health / 5, 4);
    if (boss != null) {
      // bossHealthPerPixel must be nonzero whenever a boss is passed in. The quotient is the bar width in
      // pixels against a 100-pixel background.
      int bossBarWidth = boss.health / game.bossHealthPerPixel;
      g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
      g.setColor(64, 16, 16);
      // Red climbs 25 per drawStatus call while the bar is under 66 pixels, capped at 255, and
      // resets to 0 at 66 or more. Because the field keeps its value between frames, the colour
      // fades in over frames: 25, 50 and so on up to 250, then 255.
      bossBarRed = bossBarWidth < 66 ? (bossBarRed + 25 < 255 ? bossBarRed + 25 : 255) : 0;
      // Green stays 255 until the bar drops under 33 pixels, then falls 25 per call to a floor of
      // 0. Together with red this gives green at 66 pixels or more, yellow from 33 to 65, and red
      // below 33.
      bossBarGreen = bossBarWidth < 33 ? (bossBarGreen - 25 > 0 ? bossBarGreen - 25 : 0) : 255;
      // The 100-pixel dark background, offset one pixel down and right from the bar itself.
      g.fillRect(3, 123, 100, 5);
      g.setColor(bossBarRed, bossBarGreen, 0);
      g.fillRect(2, 122, bossBarWidth, 5);
    }
    // Zero padding for the score: the loop adds one "0" for each power of ten from 100000 down
    // that is larger than the score. Score 4321 gets "00" and is shown as "004321"; a score of
    // 100000 or more gets no padding.
    s = "";
    long score = game.score;
    // Score 0 is taken apart because 0 / i is 0 for every i, so the loop would not stop on its
    // own; it gets five zeros plus the "0" from the score itself.
    if (score != 0) for (i = 100000; score / i == 0; i /= 10) s += "0"; else
      s = "00000";
    game.drawText (g, "##" + s + game.score, game.screenWidthPx - 4, 4, Graphics.RIGHT | Graphics.TOP, false);
    // A 9 by 9 clip at the bottom right with the image shifted 32 left and 15 up, so only the
    // miscImage region starting at (32, 15) shows, as an icon beside the shuriken count.
    g.setClip(game.screenWidthPx - 23, game.screenHeightPx - 10, 9, 9);
    g.drawImage(game.miscImage, game.screenWidthPx - 23 - 32, game.screenHeightPx - 10 - 15, Graphics.TOP | Graphics.LEFT);
    game.drawText(g, "##" + game.shurikens, game.screenWidthPx - 4, game.screenHeightPx - 8, Graphics.RIGHT | Graphics.TOP, false);
    // The same trick one row down from the top: the image is shifted 24 left, so the 9 by 9
    // miscImage region at (24, 0) shows beside the timer.
    g.setClip(game.screenWidthPx - 29, 12, 9, 9);
    g.drawImage(game.miscImage, game.screenWidthPx - 29 - 24, 12, Graphics.TOP | Graphics.LEFT);
    // The timer is hidden when the level is a multiple of 3 or is 13, except level 0, which still
    // shows it. Level 6 returns here, while levels 0 and 7 draw the timer.
    if (game.level % 3 == 0 || game.level == 13) if (game.level != 0) return;
    // timeLeft is shown divided by 10 with integer division, so 253 appears as 25.
    game.drawText(g, "##" + (game.timeLeft / 10), game.screenWidthPx - 4, 14, Graphics.RIGHT | Graphics.TOP, false);
  }

  protected final void drawMessage(Graphics g, String s) {
    // The -8 and +8 cancel, so the text sits 2 pixels below centerY.
    game.drawText(g, s, game.centerX, game.centerY - 8 + 8 + 2, Graphics.HCENTER | Graphics.TOP, false);
  }

  // Draws a part of an image relative to the sprite, mirrored when the sprite is flipped.
  private final void drawSpriteFrame(Graphics g, Sprite s, Image image, int sx, int sy, int w, int h, int offsetX, int flippedOffsetX, int offsetY) {
    // DirectGraphics is used for the drawImage call because its drawImage accepts a manipulation
    // flag such as FLIP_HORIZONTAL.
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    // When s.facingRight is set the part is mirrored, and flippedOffsetX replaces offsetX as its
    // offset inside the sprite box.
    int shownOffsetX = s.facingRight ? flippedOffsetX : offsetX;
    // Mirroring the whole image moves the wanted region: the columns from sx to sx + w land at
    // width - (sx + w) in the flipped image. For an image 100 wide, sx 38 and w 10 give a source x
    // of 52.
    int sourceX = s.facingRight ? image.getWidth() - (sx + w) : sx;
    // A slowed sprite is drawn 4 pixels lower. The clip is the exact target rectangle, so only the
    // chosen w by h region of the sheet shows.
    g.setClip(s.x + shownOffsetX - 8, (s.slowed ? s.y + 4 : s.y) + offsetY, w, h);
    // This narrows the clip further so the lowered sprite cannot spill below its box at s.y +
    // height.
    if (s.slowed) g.clipRect(0, 0, game.canvasWidth, s.y + s.height);
    // The image is shifted left by sourceX and up by sy, which puts the source region exactly
    // under the clip.
    dg.drawImage(image,
    s.x + shownOffsetX - 8 - sourceX,
    (s.slowed ? s.y + 4 : s.y) + offsetY - sy,
    Graphics.TOP | Graphics.LEFT, s.facingRight ? DirectGraphics.FLIP_HORIZONTAL : 0);
  }

  /**
   * Draws the player-style character from an invariant set of sheet rectangles. Types 0, 102 and
   * 104 use the second block of coordinates and every other type uses the first. Within each
   * block, an airborne sprite or action 28 or 21 gets a fixed two-part pose, and other actions,
   * sometimes with frame, choose the pieces. The poison effect at the end is drawn whether or not
   * the body was.
   */
  protected final void drawCharacter (Graphics g, Sprite s, Image image) {
    // An odd invulnTimer skips the whole body, so the character shows only on even timer values
    // and blinks while the timer runs.
    if ((game.invulnTimer & 1) == 0) {
      if (s.type != 0 && s.type != 102 && s.type != 104) {
        if (!s.airborne && s.action != 28 && s.action != 21) {
          if (s.action == 9) {
            drawSpriteFrame(g, s, image, 0, 55, 35, 10, -3, 0, 22);
          } else if (s.action == 11) {
            drawSpriteFrame(g, s, image, 38, 30, 18, 14, 6, 8, 18);
            drawSpriteFrame(g, s, image, 48, 52, 28, 13, -3, 7, 9);
          } else if (s.action != 2 && s.action != 1) {
            if (s.action != 18 && s.action != 3) {
              if (s.action == 17) {
                // Action 17 uses a pose with effect type 5 for frames 6 and 7. Later frames keep
                // effect 5 with the four-part pose, and earlier frames use effect 4 with that same
                // pose.
                if (s.frame >= 6 && s.frame <= 7) {
                  drawEffect(g, s, 5, 0);
                  drawSpriteFrame(g, s, image, 56, 11, 26, 14, 0, 6, 18);
                  drawSpriteFrame(g, s, image, 48, 52, 28, 13, -7, 10, 9);
                } else {
                  if (s.frame > 7) {
                    drawEffect(g, s, 5, 0);
                  } else {
                    drawEffect(g, s, 4, 0);
                  }
                  drawSpriteFrame(g, s, image, 38, 30, 18, 14, 6, 8, 18);
                  drawSpriteFrame(g, s, image, 56, 25, 27, 24, 9, -3, 5);
                  drawSpriteFrame(g, s, image, 48, 44, 8, 6, 15, 8, 3);
                  drawSpriteFrame(g, s, image, 38, 44, 10, 10, 31, -9, 11);
                }
              } else if (game.stepCounter <= 0 && s.action != 20) {
                drawSpriteFrame(g, s, image, 0, 0, 19, 26, 9, 4, 6);
                drawSpriteFrame(g, s, image, 48, 44, 8, 6, 13, 11, 1);
              } else {
                drawSpriteFrame(g, s, image, 56, 34, 19, 17, 5, 8, 15);
                drawSpriteFrame(g, s, image, 56, 25, 27, 24, 8, -2, 5);
                drawSpriteFrame(g, s, image, 48, 44, 8, 6, 14, 9, 3);
                drawSpriteFrame(g, s, image, 38, 44, 10, 10, 30, -8, 11);
              }
            } else if (s.frame < 2) {
              drawSpriteFrame(g, s, image, 56, 34, 19, 17, 5, 8, 15);
              drawSpriteFrame(g, s, image, 56, 25, 27, 24, 8, -2, 5);
              drawSpriteFrame(g, s, image, 48, 44, 8, 6, 14, 9, 3);
              drawSpriteFrame(g, s, image, 38, 44, 10, 10, 30, -8, 11);
            } else {
              drawSpriteFrame(g, s, image, 56, 11, 26, 14, 0, 6, 18);
              drawSpriteFrame(g, s, image, 48, 52, 28, 13, -7, 10, 9);
            }
          } else {
            // Actions 1 and 2 step through frames 0 to 2; any other frame draws nothing.
            switch (s.frame) {
              case 0:
                drawSpriteFrame(g, s, image, 19, 0, 22, 30, 7, 3, 2);
                drawSpriteFrame(g, s, image, 38, 44, 10, 10, 23, -1, 2);
                break;
              case 1:
                drawSpriteFrame(g, s, image, 41, 0, 14, 29, 9, 9, 3);
                drawSpriteFrame(g, s, image, 38, 44, 10, 10, 23, -1, 3);
                break;
              case 2:
                drawSpriteFrame(g, s, image, 56, 0, 27, 25, 3, 3, 4);
                drawSpriteFrame(g, s, image, 38, 44, 10, 10, 23, -1, 5);
                break;
              default:
                break;
            }
          }
        } else {
          drawSpriteFrame(g, s, image, 0, 30, 19, 21, 7, 6, 4);
          drawSpriteFrame(g, s, image, 38, 44, 10, 10, 26, -4, -1);
        }
      } else if (!s.airborne && s.action != 28 && s.action != 21) {
        if (s.action == 9) {
          drawSpriteFrame(g, s, image, 0, 57, 32, 9, 0, 0, 23);
        } else if (s.action == 11) {
          drawSpriteFrame(g, s, image, 0, 66, 28, 9, 1, 3, 23);
          drawSpriteFrame(g, s, image, 58, 50, 20, 9, 14, -1, 14);
          drawSpriteFrame(g, s, image, 50, 40, 8, 6, 20, 5, 10);
        } else if (s.action != 2 && s.action != 1) {
          // Actions 18 and 3, and action 17 before frame 10, go to the else branch below; action
          // 17 from frame 10 on is handled here.
          if (s.action != 18 && s.action != 3 && (s.action != 17 || s.frame >= 10)) {
            if (s.action == 17) {
              if (s.frame < 12) {
                drawEffect(g, s, 0, 1);
                if (s.action == 18) {
                  s.facingRight = !s.facingRight;
                  drawSpriteFrame(g, s, game.weaponImage, 18, 10, 13, 8, -4, 23, 16);
                  s.facingRight = !s.facingRight;
                }
                drawSpriteFrame(g, s, image, 32, 0, 20, 25, 7, 7, 7);
              } else {
                drawEffect(g, s, 0, 1);
                if (s.action == 18) {
                  s.facingRight = !s.facingRight;
                  drawSpriteFrame(g, s, game.weaponImage, 18, 0, 16, 10, 23, 25, 20);
                  s.facingRight = !s.facingRight;
                }
                drawSpriteFrame(g, s, image, 50, 0, 19, 40, 5, 7, -8);
              }
            } else if (game.stepCounter <= 0 && s.action != 20) {
              drawSpriteFrame(g, s, image, 0, 28, 19, 28, 6, 6, 4);
              drawSpriteFrame(g, s, image, 50, 40, 8, 6, 13, 10, 0);
            } else {
              drawSpriteFrame(g, s, image, 69, 0, 22, 17, 1, 7, 15);
              drawSpriteFrame(g, s, image, 58, 50, 20, 9, 8, 3, 6);
              drawSpriteFrame(g, s, image, 50, 40, 8, 6, 13, 11, 2);
            }
          } else {
            // Action 17 below frame 10 adds effect type 0 in palette 4 before the body pieces.
            if (s.action == 17) {
              drawEffect(g, s, 0, 4);
            }
            // Frame 2 shows the pose that includes weaponImage; every other frame shows the
            // plainer pose.
            if (s.frame == 2) {
              drawSpriteFrame(g, s, image, 58, 59, 24, 14, 5, 0, 16);
              drawSpriteFrame(g, s, game.weaponImage, 18, 0, 16, 10, -16, 34, 8);
              drawSpriteFrame(g, s, image, 58, 40, 27, 10, -5, 11, 6);
            } else {
              if (s.action == 18) {
                // facingRight is flipped around this draw so the weapon piece is mirrored the
                // other way from the body, then flipped back so the sprite's state is the same
                // afterwards.
                s.facingRight = !s.facingRight;
                drawSpriteFrame(g, s, game.weaponImage, 18, 10, 13, 8, -4, 23, 16);
                s.facingRight = !s.facingRight;
              }
              drawSpriteFrame(g, s, image, 32, 0, 20, 25, 7, 7, 7);
            }
          }
        } else {
          switch (s.frame) {
            case 0:
              drawSpriteFrame(g, s, image, 0, 0, 32, 26, 0, 0, 6);
              break;
            case 1:
              drawSpriteFrame(g, s, image, 19, 28, 18, 29, 5, 8, 3);
              break;
            case 2:
              drawSpriteFrame(g, s, image, 58, 59, 27, 14, 1, 4, 16);
              drawSpriteFrame(g, s, image, 69, 27, 18, 13, 0, 14, 3);
              break;
            default:
              break;
          }
        }
      } else {
        drawSpriteFrame(g, s, image, 37, 25, 13, 21, 8, 10, 11);
        drawSpriteFrame(g, s, image, 37, 46, 20, 11, 6, 5, 0);
      }
    }
    // Drawn even on blink frames when the body was skipped, but never during action 17.
    if (game.poisonTimer > 0 && s.action != 17) drawEffect(g, s, 0, 2);
  }

  /**
   * Draws one small mark for each of the first six particle positions, in a style chosen by type
   * and, for type 0, a colour chosen by palette. Only types 0, 2, 3, 4 and 5 draw anything. The
   * positions are used directly as drawing coordinates, while several styles measure them against
   * s.x or s.y.
   */
  private final void drawEffect(Graphics g, Sprite s, int type, int palette) {
    int px, py, dif;
    // Every call walks the first six entries of particleX and particleY, so both arrays need at
    // least six elements.
    for (int i = 0; i < 6; i++) {
    px = s.particleX[i];
    py = s.particleY[i];
    switch (type) {
      case 0:
        // dif is how far the particle sits below s.y, clamped to 0..31: a particle above s.y gives
        // 0, and one 40 rows below gives 31.
        dif = (py - s.y) > 0 ? ((py - s.y) < 0x20 ? (py - s.y) : 0x1F) : 0;
        // A full-canvas clip, because particles can lie well outside the sprite's box.
        g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
        // A palette outside 1..4 sets no colour, and the current colour is used instead.
        switch (palette) {
          // Palette 1 example: dif 10 gives (255, 40, 40). dif tops out at 31, so the shifted
          // channel stays at or below 124.
          case 1: g.setColor(0xFF, 0x00 + (dif << 2), 0x00 + (dif << 2)); break;
          case 2: g.setColor(0x37 + (dif << 2), 0xFF, 0x00 + (dif << 1)); break;
          case 3: g.setColor(0x00 + (dif << 2), 0x00 + (dif << 2), 0xFF); break;
          case 4: g.setColor(0xFF, 0xFF, 0x00 + (dif << 2)); break;
        }
        // Particles less than 16 rows below s.y, or above it, draw as a single pixel; lower ones
        // draw as a 3 by 3 plus sign with a lighter centre.
        if (py < s.y + 0x10) {
          g.fillRect(px + 1, py + 1, 1, 1);
          break;
        }
        g.fillRect(px + 1, py, 1, 3);
        g.fillRect(px, py + 1, 3, 1);
        // The second, lighter colour is for the centre pixel only; palette 1 with dif 10 gives
        // (255, 211, 211), and dif 31 still stays under 256.
        switch (palette) {
          case 1: g.setColor (0xFF, 0xBF + (dif << 1), 0xBF + (dif << 1)); break;
          case 2: g.setColor (0x96 + (dif << 1), 0xFF, 0x96 + (dif << 1)); break;
          case 3: g.setColor (0xBF + (dif << 1), 0xBF + (dif << 1), 0xFF); break;
          case 4: g.setColor (0xFF, 0xFF, 0x6E + (dif << 1)); break;
        }
        g.fillRect(px + 1, py + 1, 1, 1);
        break;
      case 2:
        dif = (py - s.y) > 0 ? ((py - s.y) < 0x20 ? (py - s.y) : 0x1F) : 0;
        // Unlike type 0, this style sets no clip, so it draws within whatever clip is current when
        // it is called.
        g.setColor(128, 128, 128);
        g.fillRect(px, py + 2, 1, 2);
        // The grey segment is always drawn. A light grey one above it appears for points less
        // than 16 below s.y, and a white one on top for points less than 8 below.
        if (dif < 16) {
          g.setColor(180, 180, 180);
          g.fillRect(px, py, 1, 2);
          if (dif < 8) {
            g.setColor(255, 255, 255);
            g.fillRect(px, py - 2, 1, 2);
          }
        }
        break;
      case 3:
        g.setColor(0xFF, 0xFF, 0xFF);
        // A 4-pixel white streak starting 2 pixels left of px.
        g.fillRect(px - 2, py, 4, 1);
        g.setColor(0xAA, 0xAA, 0xAA);
        // The trailing pixel goes to the left when s.facingRight is set and to the right otherwise.
        g.fillRect(px + (s.facingRight ? -4 : 2), py, 2, 1);
        break;
      case 4:
        // dif is the horizontal distance from the sprite's centre column at s.x + 16. With s.x
        // 100, px 50 gives 66 and the small pale cross, px 80 gives 36 and the medium star, and px
        // 110 gives 6 and the largest star.
        dif = px < s.x + 16 ? (s.x + 16) - px : px - (s.x + 16);
        if (dif > 0x40) {
          g.setColor(255, 230, 230);
          g.fillRect(px + 4, py + 2, 1, 5);
          g.fillRect(px + 2, py + 4, 5, 1);
        } else if (dif > 0x20) {
          g.setColor(0xFF, 0xFF, 0x40);
          g.fillRect(px + 4, py + 1, 1, 7);
          g.fillRect(px + 1, py + 4, 7, 1);
          g.setColor(0xFF, 0xE6, 0x80);
          g.fillRect(px + 3, py + 3, 3, 3);
        } else {
          g.setColor(0xFF, 0xFF, 0x00);
          g.fillRect(px + 4, py, 1, 9);
          g.fillRect(px, py + 4, 9, 1);
          g.setColor(0xFF, 0xFF, 0x80);
          g.fillRect(px + 3, py + 2, 3, 5);
          g.fillRect(px + 2, py + 3, 5, 3);
          g.setColor(0xFF, 0xFF, 0xFF);
          g.fillRect(px + 4, py + 3, 1, 3);
          g.fillRect(px + 3, py + 4, 3, 1);
        }
        break;
      case 5:
        // Always the large star shape, the same as the nearest tier of type 4, with a paler
        // centre.
        g.setColor(255, 255, 0);
        g.fillRect(px + 4, py, 1, 9);
        g.fillRect(px, py + 4, 9, 1);
        g.setColor(255, 255, 127);
        g.fillRect(px + 3, py + 2, 3, 5);
        g.fillRect(px + 2, py + 3, 5, 3);
        g.setColor(255, 255, 191);
        g.fillRect(px + 4, py + 3, 1, 3);
        g.fillRect(px + 3, py + 4, 3, 1);
        break;
    }
    }
  }

  /**
   * Draws every non-player sprite by s.type. Types 40 to 49 are multi-part figures taken from
   * enemyImage and chosen by action, frame, lifetime or variant. Other types are items,
   * projectiles, bursts or floating text taken from miscImage, weaponImage, enemyImage or plain
   * shapes. A type not listed draws nothing.
   */
  protected final void drawActor(Graphics g, Sprite s, Image image) {
    // The enemy sheet, used for every figure pose in the 40 to 49 group.
    Image image1 = game.enemyImage;
    // The sprite box as a starting clip; any case that calls drawSpriteFrame or sets its own clip
    // replaces it.
    g.setClip(s.x, s.y, s.width, s.height);
    switch (s.type) {
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 48:
      case 49:
        // Airborne sprites, or those in action 28 or 21, skip this switch and reach the two-part
        // fallback pose after it.
        if (!s.airborne && s.action != 28 && s.action != 21) {
          switch (s.action) {
            case 1:
            case 2:
            case 16:
              switch (s.frame) {
                case 0:
                  drawSpriteFrame(g, s, image1, 0, 0, 26, 26, 6, 0, 6);
                  drawSpriteFrame(g, s, image1, 35, 20, 16, 8, 2, 14, 0);
                  break;
                case 1:
                  drawSpriteFrame(g, s, image1, 0, 0, 10, 7, 7, 15, 5);
                  drawSpriteFrame(g, s, image1, 29, 0, 15, 20, 10, 7, 12);
                  drawSpriteFrame(g, s, image1, 35, 20, 16, 8, 3, 13, -1);
                  break;
                default:
                  break;
              }
              break;
            case 3:
            case 18:
              drawSpriteFrame(g, s, image1, 22, 39, 29, 15, 3, 0, 17);
              drawSpriteFrame(g, s, image1, 66, 0, 28, 9, 0, 4, 8);
              drawSpriteFrame(g, s, image1, 87, 15, 8, 8, 10, 14, 6);
              break;
            case 9:
              // Lifetimes 15 to 20 hold one pose; every other lifetime draws the two-piece strip
              // that shrinks as lifetime falls.
              switch (s.lifetime) {
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                  drawSpriteFrame(g, s, image1, 66, 10, 21, 14, 7, 4, 18);
                  drawSpriteFrame(g, s, image1, 89, 40, 6, 10, 11, 15, 16);
                  break;
                default: {
                  // Below lifetime 12, the visible strip grows by one row every two steps and its
                  // top moves up to match. Lifetime 4 gives y = 4: a 2-row strip drawn 30 below the
                  // sprite. Lifetime 0 draws nothing.
                  int y = s.lifetime < 12 ? 6 - (s.lifetime >> 1) : 0;
                  drawSpriteFrame(g, s, image1, 52, 25, 36, 6 - y, -3, -1, 26 + y);
                  drawSpriteFrame(g, s, image1, 87, 9, 11, 6 - y, 3, 18, 26 + y);
                  break;
                }
              }
              break;
            case 17:
              // Variants 0, 1 and 2 each draw their own pose and leave the switch; any other
              // variant draws nothing for action 17.
              if (s.variant == 0) {
                switch (s.frame) {
                  case 0:
                    drawSpriteFrame(g, s, image1, 52, 31, 17, 20, 7, 7, 12);
                    drawSpriteFrame(g, s, image1, 22, 22, 13, 17, 9, 9, -5);
                    drawSpriteFrame(g, s, image1, 89, 40, 6, 10, 13, 13, 0);
                    drawSpriteFrame(g, s, game.weaponImage, 15, 0, 3, 18, 15, 14, -23);
                    break;
                  default:
                    drawSpriteFrame(g, s, image1, 22, 39, 29, 15, 3, 0, 17);
                    drawSpriteFrame(g, s, image1, 69, 40, 20, 10, 2, 10, 11);
                    drawSpriteFrame(g, s, image1, 35, 20, 16, 8, 13, 3, 6);
                    // A full-canvas clip for the line burst, which reaches past the sprite box.
                    g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
                    // Four passes of four jagged lines. Every endpoint and the blue channel come
                    // from game.randomBits, so the burst changes each frame. Lines start from s.x
                    // or s.x + 32 depending on facingRight.
                    for (int n = 0; n < 4; n++) {
                      g.setColor(0xFF, 0xFF, 0x00 + game.randomBits(255));
                      g.drawLine(s.x + (s.facingRight ? 32 : 0) + (s.facingRight ? -8 : 8), s.y - (3 + game.randomBits(7)) - 10, s.x - (3 + game.randomBits(7)) + (s.facingRight ? 32 : 0) + (s.facingRight ? 6 : -6), s.y - 3 + game.randomBits(3));
                      g.drawLine(s.x + (s.facingRight ? 32 : 0) + (s.facingRight ? -1 : 1), s.y - (3 + game.randomBits(7)) - 2, s.x - (3 + game.randomBits(7)) + (s.facingRight ? 32 : 0) + (s.facingRight ? 2 - game.randomBits(3) : -2 + game.randomBits(3)), s.y + 7);
                      g.drawLine(s.x + (s.facingRight ? 32 : 0) + (s.facingRight ? 4 : -4), s.y - (3 + game.randomBits(7)) + 8, s.x - (3 + game.randomBits(7)) + (s.facingRight ? 32 : 0) + (s.facingRight ? -5 : 5), s.y + 18 + game.randomBits(3));
                      g.drawLine(s.x + (s.facingRight ? 32 : 0) + (s.facingRight ? 6 : -6), s.y - (3 + game.randomBits(7)) + 20, s.x - (3 + game.randomBits(7)) + (s.facingRight ? 32 : 0) + (s.facingRight ? -18 - game.randomBits(3) : 18 + game.randomBits(3)), s.y + 28);
                    }
                    drawSpriteFrame(g, s, game.weaponImage, 0, 0, 15, 13, -12, 29, 19);
                    break;
                }
                break;
              }
              if (s.variant == 1) {
                switch (s.frame) {
                  case 0:
                  case 1:
                    drawSpriteFrame(g, s, image1, 44, 0, 22, 23, 4, 6, 5);
                    drawSpriteFrame(g, s, image1, 87, 15, 8, 8, 9, 13, 2);
                    break;
                  default:
                    drawSpriteFrame(g, s, image1, 35, 28, 17, 10, 2, 14, 7);
                    drawSpriteFrame(g, s, image1, 0, 26, 22, 27, -6, 16, 5);
                    drawSpriteFrame(g, s, image1, 35, 20, 16, 8, 7, 9, 2);
                    break;
                }
                break;
              }
              if (s.variant == 2) {
                drawSpriteFrame(g, s, image1, 69, 31, 28, 9, 0, 4, 23);
                drawSpriteFrame(g, s, image1, 66, 0, 28, 9, 6, -2, 14);
                drawSpriteFrame(g, s, image1, 87, 15, 8, 8, 17, 7, 11);
              }
              break;
            case 20:
              // Action 20 is drawn only on even timer values, so the figure blinks.
              if ((s.timer & 1) == 0) {
                drawSpriteFrame(g, s, image1, 0, 26, 28, 19, 0, 4, 13);
                drawSpriteFrame(g, s, image1, 6, 46, 25, 8, 3, 4, 6);
                drawSpriteFrame(g, s, image1, 101, 34, 6, 10, 13, 13, 2);
              }
              break;
            default:
              drawSpriteFrame(g, s, image1, 35, 28, 17, 11, 8, 8, 5);
              drawSpriteFrame(g, s, image1, 52, 31, 17, 20, 8, 8, 12);
              drawSpriteFrame(g, s, image1, 89, 40, 6, 10, 14, 13, 0);
              break;
          }
          // Of the types in this group, 41, 42, 43 and 48 add a coloured type 0 effect, and 44
          // adds streaks only during action 16. The call sits in a four-pass loop, so those marks
          // are drawn four times over. Types 40 and 49 leave through the break instead, which also
          // ends the method.
          if (s.type >= 41 && s.type <= 48) {
            for (int i = 0; i < 4; i++) {
              g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
              if (s.type == 43) {
                drawEffect(g, s, 0, 2);
              } else if (s.type == 42) {
                drawEffect(g, s, 0, 4);
              } else if (s.type == 48) {
                drawEffect(g, s, 0, 1);
              } else if (s.type == 41) {
                drawEffect(g, s, 0, 3);
              } else if (s.type == 44 && s.action == 16) {
                drawEffect(g, s, 3, 0);
              }
            }
            return;
          }
          break;
        }
        // This is reached only for sprites that are airborne, or that show frame 28 or 21.
        drawSpriteFrame(g, s, image1, 44, 0, 22, 23, 4, 6, 5);
        drawSpriteFrame(g, s, image1, 87, 15, 8, 8, 9, 13, 2);
        return;
      // Type 45 draws its pose by action, then adds a particle effect for actions 16, 33 and 34.
      case 45:
        switch (s.action) {
          case 3:
          case 17:
          case 18:
          case 21:
          case 34:
            drawSpriteFrame(g, s, image1, 60, 53, 26, 13, 0, 0, 4);
            drawSpriteFrame(g, s, image1, 61, 0, 25, 15, 7, 7, 17);
            break;
          case 9:
            // Above lifetime 30 one pose is drawn; from 30 down the lower, flatter pose is drawn,
            // and exactly 30 also sets fireFlash.
            if (s.lifetime > 30) {
              drawSpriteFrame(g, s, image1, 60, 15, 21, 16, 6, 6, 16);
              break;
            }
            if (s.lifetime == 30) {
              // fireFlash is set only on the frame where lifetime is exactly 30.
              game.fireFlash = 4;
              drawSpriteFrame(g, s, image1, 20, 55, 35, 7, -6, -6, 25);
              break;
            }
            drawSpriteFrame(g, s, image1, 20, 55, 35, 7, -6, -6, 25);
            break;
          case 16:
            drawSpriteFrame(g, s, image1, 0, 39, 20, 29, 6, 6, 5);
            break;
          case 33:
            drawSpriteFrame(g, s, image1, 40, 0, 21, 20, 6, 6, -7);
            drawSpriteFrame(g, s, image1, 45, 20, 15, 19, 8, 8, 13);
            break;
          default:
            if (s.action == 20 && (s.timer & 1) == 0) {
              break;
            }
            // Frame 0 draws the same source strip one pixel lower and one row shorter, so its
            // bottom edge stays on the same row while the top dips.
            drawSpriteFrame(g, s, image1, 20, 39, 13, 13 + (s.frame == 0 ? 0 : 1), 10, 10, 0 + (s.frame == 0 ? 1 : 0));
            drawSpriteFrame(g, s, image1, 45, 20, 15, 19, 8, 8, 13);
            break;
        }
        // Only actions 16, 33 and 34 go on to the effect loop; every other action leaves here.
        if (s.action != 16 && s.action != 33 && s.action != 34) {
          break;
        }
        // Six passes, each drawing all six particles in the style for the current action.
        for (int i = 0; i < 6; i++) {
          g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
          switch (s.action) {
            case 16:
              drawEffect(g, s, 2, 0);
              break;
            case 33:
              drawEffect(g, s, 4, 0);
              break;
            case 34:
              drawEffect(g, s, 5, 0);
              break;
            default:
              break;
          }
        }
        return;
      case 46:
        switch (s.action) {
          case 1:
          case 2:
          case 16:
            switch (s.frame) {
              case 0:
                drawSpriteFrame(g, s, image1, 0, 29, 32, 14, 5, 5, 2);
                drawSpriteFrame(g, s, image1, 58, 55, 26, 14, 3, 3, 16);
                break;
              case 1:
                drawSpriteFrame(g, s, image1, 0, 0, 35, 29, -1, -2, 3);
                break;
              case 2:
                drawSpriteFrame(g, s, image1, 0, 29, 32, 31, 3, -3, 1);
                break;
              default:
                break;
            }
            break;
          case 3:
            drawSpriteFrame(g, s, image1, 0, 60, 24, 16, 5, 5, 16);
            drawSpriteFrame(g, s, image1, 38, 28, 14, 6, 9, 9, 10);
            drawSpriteFrame(g, s, image1, 59, 73, 12, 7, 6, 6, 3);
            switch (s.frame) {
              case 0:
                drawSpriteFrame(g, s, image1, 49, 73, 10, 8, 0, 0, 9);
                break;
              case 1:
                drawSpriteFrame(g, s, image1, 77, 0, 7, 9, 4, 4, 8);
                break;
              case 2:
                drawSpriteFrame(g, s, image1, 10, 76, 14, 4, -4, -4, 10);
                break;
              default:
                break;
            }
            break;
          case 9:
            if (s.lifetime > 30) {
              drawSpriteFrame(g, s, image1, 32, 28, 21, 17, 4, 4, 15);
              drawSpriteFrame(g, s, image1, 59, 73, 12, 7, 6, 6, 8);
              break;
            }
            if (s.lifetime == 30) {
              game.fireFlash = 4;
              drawSpriteFrame(g, s, image1, 24, 64, 34, 9, -2, -2, 23);
              break;
            }
            drawSpriteFrame(g, s, image1, 24, 64, 34, 9, -2, -2, 23);
            break;
          case 17:
          case 18:
            drawSpriteFrame(g, s, image1, 32, 28, 20, 6, 3, 3, 6);
            drawSpriteFrame(g, s, image1, 54, 28, 28, 27, -7, -7, 5);
            drawSpriteFrame(g, s, image1, 59, 73, 12, 7, 7, 7, -1);
            break;
          case 33:
            drawSpriteFrame(g, s, image1, 32, 28, 21, 17, 4, 4, 15);
            drawSpriteFrame(g, s, image1, 59, 73, 12, 7, 6, 6, 8);
            break;
          case 34:
            drawSpriteFrame(g, s, image1, 35, 0, 45, 28, -10, -10, 0);
            break;
          default:
            if (s.action == 20 && (s.timer & 1) == 0) {
              break;
            }
            drawSpriteFrame(g, s, image1, 32, 45, 22, 18, 5, 5, 14);
            drawSpriteFrame(g, s, image1, 32, 28, 20, 6, 5, 5, 8);
            drawSpriteFrame(g, s, image1, 59, 73, 12, 7, 9, 9, 1);
            break;
        }
        // Only actions 16, 17 and 18 reach the loop. Of these only 16 matches a case, drawing
        // streaks, so 17 and 18 just return.
        if (s.action != 17 && s.action != 16 && s.action != 18) {
          break;
        }
        for (int i = 0; i < 6; i++) {
          g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
          switch (s.action) {
            case 3:
              drawEffect(g, s, 0, 1);
              break;
            case 16:
              drawEffect(g, s, 3, 0);
              break;
            default:
              break;
          }
        }
        return;
      case 47:
        switch (s.action) {
          case 1:
          case 2:
          case 16:
            switch (s.frame) {
              case 0:
                drawSpriteFrame(g, s, image1, 35, 48, 22, 27, 5, 5, 2);
                drawSpriteFrame(g, s, image1, 74, 0, 8, 3, 5, 5, 29);
                break;
              case 1:
                drawSpriteFrame(g, s, image1, 26, 0, 13, 31, 9, 10, 1);
                break;
              case 2:
                drawSpriteFrame(g, s, image1, 0, 0, 26, 27, 3, 3, 3);
                break;
              default:
                break;
            }
            break;
          case 3:
            // Action 3 holds a pose with effect type 2 before frame 20. Frame 20 sets fireFlash to
            // 2, and from frame 20 on a different four-part pose is drawn.
            if (s.frame < 20) {
              drawSpriteFrame(g, s, image1, 49, 22, 30, 13, 1, 1, -4);
              drawSpriteFrame(g, s, image1, 55, 0, 15, 22, 8, 8, 9);
              drawEffect(g, s, 2, 0);
              break;
            }
            if (s.frame == 20) {
              game.fireFlash = 2;
            }
            drawSpriteFrame(g, s, image1, 30, 33, 28, 15, 0, 0, 17);
            drawSpriteFrame(g, s, image1, 19, 50, 16, 11, 8, 8, 10);
            drawSpriteFrame(g, s, image1, 39, 24, 10, 5, 8, 8, 6);
            drawSpriteFrame(g, s, image1, 39, 17, 10, 7, -1, -1, 11);
            break;
          case 9:
            if (s.lifetime > 30) {
              drawSpriteFrame(g, s, image1, 0, 50, 18, 16, 6, 6, 16);
              break;
            }
            if (s.lifetime == 30) {
              game.fireFlash = 4;
              drawSpriteFrame(g, s, image1, 0, 66, 34, 7, -3, -3, 25);
              break;
            }
            drawSpriteFrame(g, s, image1, 0, 66, 34, 7, -3, -3, 25);
            break;
          case 17:
          case 34:
            // Action 17 always takes the line-burst path below; action 34 shows the weapon pose
            // until frame 50 and then switches to the burst.
            if (s.frame < 50 && s.action != 17) {
              drawSpriteFrame(g, s, image1, 18, 31, 12, 19, 12, 12, 7);
              drawSpriteFrame(g, s, image1, 30, 33, 28, 15, 0, 0, 17);
              s.facingRight = !s.facingRight;
              drawSpriteFrame(g, s, game.weaponImage, 0, 0, 15, 13, 22, 22, 21);
              s.facingRight = !s.facingRight;
              break;
            }
            // Set to 1 on every frame that reaches the burst path, unlike the single-frame flash
            // for lifetime 30.
            game.fireFlash = 1;
            drawSpriteFrame(g, s, image1, 58, 41, 25, 34, -2, -2, -2);
            g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
            for (int n = 0; n < 4; n++) {
              g.setColor(0xFF, 0xFF, 0x00 + game.randomBits(255));
              g.drawLine(s.x + (s.facingRight ? 32 : 0) + (s.facingRight ? 6 : -6), s.y - (3 + game.randomBits(7)) - 10, s.x - (3 + game.randomBits(7)) + (s.facingRight ? 32 : 0) + (s.facingRight ? 6 : -6), s.y - 3 + game.randomBits(3));
              g.drawLine(s.x + (s.facingRight ? 32 : 0) + (s.facingRight ? 4 : -4), s.y - (3 + game.randomBits(7)) - 2, s.x - (3 + game.randomBits(7)) + (s.facingRight ? 32 : 0) + (s.facingRight ? 2 - game.randomBits(3) : -2 + game.randomBits(3)), s.y + 7);
              g.drawLine(s.x + (s.facingRight ? 32 : 0) + (s.facingRight ? -1 : 1), s.y - (3 + game.randomBits(7)) + 8, s.x - (3 + game.randomBits(7)) + (s.facingRight ? 32 : 0) + (s.facingRight ? -5 : 5), s.y + 18 + game.randomBits(3));
              g.drawLine(s.x + (s.facingRight ? 32 : 0) + (s.facingRight ? -8 : 8), s.y - (3 + game.randomBits(7)) + 20, s.x - (3 + game.randomBits(7)) + (s.facingRight ? 32 : 0) + (s.facingRight ? -18 - game.randomBits(3) : 18 + game.randomBits(3)), s.y + 28);
            }
            drawSpriteFrame(g, s, game.weaponImage, 15, 0, 3, 18, 15, 15, 12);
            break;
          case 18:
            drawSpriteFrame(g, s, image1, 30, 33, 28, 15, 0, 0, 17);
            drawSpriteFrame(g, s, image1, 19, 50, 16, 11, 8, 8, 10);
            drawSpriteFrame(g, s, image1, 39, 24, 10, 5, 8, 8, 6);
            drawSpriteFrame(g, s, image1, 39, 17, 10, 7, -1, -1, 11);
            break;
          case 33:
            drawSpriteFrame(g, s, image1, 18, 31, 12, 19, 12, 12, 7);
            drawSpriteFrame(g, s, image1, 30, 33, 28, 15, 0, 0, 17);
            s.facingRight = !s.facingRight;
            drawSpriteFrame(g, s, game.weaponImage, 0, 0, 15, 13, 22, 22, 21);
            s.facingRight = !s.facingRight;
            break;
          default:
            if (s.action == 20 && (s.timer & 1) == 0) {
              break;
            }
            drawSpriteFrame(g, s, image1, 39, 0, 16, 17, 7, 9, 0 + (s.frame == 0 ? 1 : 0));
            drawSpriteFrame(g, s, image1, 0, 30, 17, 20, 6, 9, 12);
            break;
        }
        // Actions 16, 17, 18, 33 and 34 reach the effect loop. Action 18 matches no case there,
        // and 16 and 17 draw the streak effect twice per pass.
        if (s.action != 17 && s.action != 16 && s.action != 18 && s.action != 33 && s.action != 34) {
          break;
        }
        for (int i = 0; i < 6; i++) {
          g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
          switch (s.action) {
            case 3:
              if (s.frame < 20) {
                drawEffect(g, s, 2, 0);
              }
              break;
            case 16:
            case 17:
              drawEffect(g, s, 3, 0);
              drawEffect(g, s, 3, 0);
              break;
            case 33:
              drawEffect(g, s, 4, 0);
              break;
            case 34:
              drawEffect(g, s, 5, 0);
              break;
            default:
              break;
          }
        }
        return;
      case 141:
        // Types 141, 142 and 148 show a 14 by 16 window of miscImage one pixel inside the sprite.
        // The image offsets pick the regions at (14, 25), (28, 24) and (0, 24), and type 143 shows
        // the 15 by 15 region at (0, 0).
        g.setClip(s.x + 1, s.y + 1, 14, 16);
        g.drawImage(game.miscImage, s.x + 1 - 14, s.y - 24, Graphics.TOP | Graphics.LEFT);
        return;
      case 142:
        g.setClip(s.x + 1, s.y + 1, 14, 16);
        g.drawImage(game.miscImage, s.x + 1 - 28, s.y + 1 - 24, Graphics.TOP | Graphics.LEFT);
        return;
      case 143:
        g.setClip(s.x + 1, s.y + 1, 15, 15);
        g.drawImage(game.miscImage, s.x + 1, s.y + 1, Graphics.TOP | Graphics.LEFT);
        return;
      case 148:
        g.setClip(s.x + 1, s.y + 1, 14, 16);
        g.drawImage(game.miscImage, s.x + 1, s.y + 1 - 24, Graphics.TOP | Graphics.LEFT);
        return;
      case 400:
      case 800:
        // An 8 by 8 window of miscImage at row 16: frame 1 shows the region at x 8, and any other
        // frame the region at x 0.
        g.setClip(s.x, s.y, 8, 8);
        g.drawImage(game.miscImage, s.x - (s.frame == 1 ? 8 : 0), s.y - 16, Graphics.TOP | Graphics.LEFT);
        return;
      case 402:
      case 403:
      case 802:
      case 803:
        // drawSpriteFrame always subtracts 8 from x, so with zero offsets this 6 by 6 weapon piece
        // appears 8 pixels left of s.x.
        drawSpriteFrame(g, s, game.weaponImage, 0, 13, 6, 6, 0, 0, 0);
        return;
      case 404:
      case 405:
      case 406:
      case 806:
        drawSpriteFrame(g, s, game.enemyImage, 33, 39, 17, 16, 0, 0, 0);
        return;
      case 804:
      case 805:
        if (s.frame == 0) {
          drawSpriteFrame(g, s, game.enemyImage, 49, 39, 16, 15, 0, 0, 0);
          return;
        }
        drawSpriteFrame(g, s, game.enemyImage, 65, 31, 13, 16, 0, 0, 0);
        return;
      case 807:
        // Types 807 and 808 are drawn as plain coloured bars. The colour leans red when owner is 0
        // and blue otherwise, and it lightens as lifetime changes.
        if (s.lifetime != 4) {
          g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
          if (s.owner == 0) {
            // Colour channels start at 200 and drop 32 per lifetime step, so lifetime must stay at
            // or below 6 to stay non-negative. Lifetime 4 draws nothing here.
            g.setColor(255, 200 - (s.lifetime << 5), 200 - (s.lifetime << 5));
          } else {
            g.setColor(200 - (s.lifetime << 5), 200 - (s.lifetime << 5), 255);
          }
          // The top moves down by lifetime / 2 and the height shrinks by the same amount.
          // Lifetimes 0 to 3 give heights 6, 6, 5 and 5.
          g.fillRect(s.x, s.y + (s.lifetime >> 1), s.width, 6 - (s.lifetime >> 1));
          return;
        }
        break;
      case 808:
        g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
        if (s.owner == 0) {
          // Channels rise 8 per lifetime step here and 32 per step below, reaching 250 at lifetime
          // 5. Lifetime must stay at or below 5.
          g.setColor(255, 16 + (s.lifetime << 3), 16 + (s.lifetime << 3));
        } else {
          g.setColor(16 + (s.lifetime << 3), 16 + (s.lifetime << 3), 255);
        }
        for (int i = 0; i < 4; i++) {
          // Each streak's top rises by jitter while its height shrinks by twice jitter.
          int jitter = game.randomBits(15);
          // Each random streak starts at a random column from s.x onward and has a random width.
          g.fillRect(s.x + game.randomBits(127), s.y - jitter, game.randomBits(3), 32 - (jitter << 1));
        }
        // Both bands stay centred on s.y + 16. At lifetime 2 the outer band is 20 tall from y + 6,
        // and the inner band is 10 tall from y + 11.
        g.fillRect(s.x, s.y + (((5 - s.lifetime) << 2) >> 1), s.width, 32 - ((5 - s.lifetime) << 2));
        if (s.owner == 0) {
          g.setColor(255, 90 + (s.lifetime << 5), 90 + (s.lifetime << 5));
        } else {
          g.setColor(90 + (s.lifetime << 5), 90 + (s.lifetime << 5), 255);
        }
        g.fillRect(s.x, s.y + 8 + (((5 - s.lifetime) << 1) >> 1), s.width, 16 - ((5 - s.lifetime) << 1));
        return;
      case 809:
        if (s.frame == 0) {
          drawSpriteFrame(g, s, game.enemyImage, 0, 0, 40, 20, 0, 0, 0);
        } else {
          drawSpriteFrame(g, s, game.enemyImage, 0, 20, 45, 19, -2, -2, 0);
        }
        // Both frames are followed by the streak effect, drawn once.
        drawEffect(g, s, 3, 0);
        return;
      case 850:
        g.setClip(s.x, s.y, 8, 8);
        // Same layout as types 400 and 800 but 16 pixels further right in the sheet: the region at
        // x 16, or x 24 on frame 1.
        g.drawImage(game.miscImage, s.x - 16 - (s.frame == 1 ? 8 : 0), s.y - 16, Graphics.TOP | Graphics.LEFT);
        return;
      case 851:
        g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
        // Drawn around game.player's position, not the sprite's own. During player action 17,
        // frames before 12 draw six lines fanning from 50 pixels right or 24 left of the player,
        // and later frames draw the four-line burst. Otherwise four shorter lines are drawn.
        if (game.player.action == 17) {
          if (game.player.frame < 12) {
            for (int i = 0; i < 6; i++) {
              g.setColor(255, 255, 0 + game.randomBits(255));
              if (game.player.facingRight) {
                g.drawLine(game.player.x + 50, game.player.y + 13, game.player.x + 20 + game.randomBits(15),
                    game.player.y + 7 + game.randomBits(7) + game.randomBits(7));
              } else {
                g.drawLine(game.player.x - 24, game.player.y + 13, game.player.x - 10 + game.randomBits(15),
                    game.player.y + 7 + game.randomBits(7) + game.randomBits(7));
              }
            }
            return;
          }
          for (int i = 0; i < 4; i++) {
            g.setColor(255, 255, 0 + game.randomBits(255));
            g.drawLine(game.player.x + (game.player.facingRight ? 32 : 0) + (game.player.facingRight ? 6 : -6),
                game.player.y - (3 + game.randomBits(7)) - 10,
                game.player.x - (3 + game.randomBits(7)) + (game.player.facingRight ? 32 : 0) + (game.player.facingRight ? 6 : -6),
                game.player.y - 3 + game.randomBits(3));
            g.drawLine(game.player.x + (game.player.facingRight ? 32 : 0) + (game.player.facingRight ? 4 : -4),
                game.player.y - (3 + game.randomBits(7)) - 2,
                game.player.x - (3 + game.randomBits(7)) + (game.player.facingRight ? 32 : 0)
                + (game.player.facingRight ? 2 - game.randomBits(3) : -2 + game.randomBits(3)), game.player.y + 7);
            g.drawLine(game.player.x + (game.player.facingRight ? 32 : 0) + (game.player.facingRight ? -1 : 1),
                game.player.y - (3 + game.randomBits(7)) + 8,
                game.player.x - (3 + game.randomBits(7)) + (game.player.facingRight ? 32 : 0) + (game.player.facingRight ? -5 : 5),
                game.player.y + 18 + game.randomBits(3));
            g.drawLine(game.player.x + (game.player.facingRight ? 32 : 0) + (game.player.facingRight ? -8 : 8),
                game.player.y - (3 + game.randomBits(7)) + 20,
                game.player.x - (3 + game.randomBits(7)) + (game.player.facingRight ? 32 : 0)
                + (game.player.facingRight ? -18 - game.randomBits(3) : 18 + game.randomBits(3)), game.player.y + 28);
          }
          return;
        }
        for (int i = 0; i < 4; i++) {
          g.setColor(255, 255, 0 + game.randomBits(255));
          if (game.player.facingRight) {
            g.drawLine(game.player.x + 50, game.player.y + 13, game.player.x + 30 + game.randomBits(15),
                game.player.y + 9 + game.randomBits(7) + game.randomBits(3));
          } else {
            g.drawLine(game.player.x - 24, game.player.y + 13, game.player.x - 20 + game.randomBits(15),
                game.player.y + 9 + game.randomBits(7) + game.randomBits(3));
          }
        }
        return;
      case 852:
      case 853:
        // A 10 by 10 piece of abbyImage at (38, 44), placed one pixel up and left of the usual
        // origin.
        drawSpriteFrame(g, s, game.abbyImage, 38, 44, 10, 10, -1, -1, -1);
        return;
      case 855:
      case 856:
        // A one-row clip at s.y + 3 holds a 16-pixel light line with a darker 8-pixel middle
        // starting 4 pixels in.
        g.setClip(s.x, s.y + 3, 16, 1);
        g.setColor(156, 186, 196);
        g.fillRect(s.x, s.y + 3, 16, 1);
        g.setColor(116, 146, 156);
        g.fillRect(s.x + 4, s.y + 3, 8, 1);
        return;
      case 1200:
        // The 9 by 10 miscImage region at (15, 0), drawn at the sprite position.
        g.setClip(s.x, s.y, 9, 10);
        g.drawImage(game.miscImage, s.x - 15, s.y, Graphics.TOP | Graphics.LEFT);
        return;
      case 1201:
      case 1202:
        g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
        g.setFont(font);
        if (s.type == 1201) {
          // text drawn one character per line, with a dark shadow
          for (int i = 0; i < GameText.impactWords[s.frame].length(); i++) {
            g.setColor(0, 0, 0);
            // Each character moves right by 1 and down by fontHeight - 5 per index, so the letters
            // stack with overlap: with fontHeight 15 they step 10 pixels apart. The black copy one
            // pixel up and left is drawn first as the shadow.
            g.drawString("" + GameText.impactWords[s.frame].charAt(i),
                s.x + i - 1, s.y - 16 + (fontHeight - 5) * i - 1, Graphics.TOP | Graphics.LEFT);
            // particleX[0..2] are used as the RGB colour, so each must be 0..255.
            g.setColor(s.particleX[0], s.particleX[1], s.particleX[2]);
            g.drawString("" + GameText.impactWords[s.frame].charAt(i),
                s.x + i, s.y - 16 + (fontHeight - 5) * i, Graphics.TOP | Graphics.LEFT);
          }
          return;
        }
        // Type 1202 draws the bonusTexts entry for s.frame centred on s.x, with a black shadow one
        // pixel up and left drawn first.
        g.setColor(0, 0, 0);
        g.drawString(GameText.bonusTexts[s.frame], s.x - 1, s.y - 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(s.particleX[0], s.particleX[1], s.particleX[2]);
        g.drawString(GameText.bonusTexts[s.frame], s.x, s.y, Graphics.TOP | Graphics.HCENTER);
        return;
      case 2500:
        g.setClip(0, 0, game.canvasWidth, game.canvasHeight);
        for (int i = 0; i < 4; i++) {
          // Four random light grey strokes, each 1 pixel wide with a random height, scattered
          // within about 16 pixels of the sprite's top-left corner.
          g.setColor(200 + game.randomBits(31), 200 + game.randomBits(31), 200 + game.randomBits(31));
          g.fillRect(s.x + game.randomBits(15), s.y + game.randomBits(15), 1, game.randomBits(63) + game.randomBits(15));
        }
        break;
      default:
        break;
    }
  }
}
