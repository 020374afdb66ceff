/*
 * Draws the game's status bar, the player, enemies, bosses, pickups, text pop-ups and particle
 * effects onto a MIDP Graphics, loads images and named entries from bundled resources, and runs
 * two looping MIDI players. Every draw reads shared state from the GameScreen passed to the
 * constructor (screen size, tick, timers, score, stage, sprite sheets), and some draw paths also
 * write canvas.sfxId. drawObject picks a routine from the Sprite's type, and most routines build a
 * figure out of rectangular cuts from a sheet through drawPart, which sets the clip and applies
 * facing and pause offsets. Particle routines place small shapes at the six points held in the
 * Sprite's pathX and pathY arrays. For music, the constructor loads both players, playTrack starts
 * the one chosen by track number, and toggleMusic stops both or restarts.
 */
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameRenderer {
   /**
    * Every draw routine reads state from this screen object: dimensions, tick, timers, score,
    * stage and the enemy, boss, bullet and icon sheets. Its drawText, getGameAction and random
    * methods are also called from here.
    */
   private GameScreen canvas; //--refer canvas
   //--hud
   protected int fontHeight;
   protected Font font;
   /**
    * barRed and barGreen persist between drawHud calls, so the boss bar colour changes by 25 per
    * frame instead of jumping. Once the bar drops below 66, red climbs 0, 25, ... 250, 255 over
    * eleven frames.
    */
   private int barRed=0;
   private int barGreen=0; //--hp bar
   //--music
   protected boolean musicOn=true;
   /**
    * Set to true only after a player starts without an exception. playTrack returns at once while
    * this is true, and toggleMusic clears it when music is switched off.
    */
   public boolean musicPlaying=false;
   /**
    * Sentinel -1, used in loadEntry for an offset and size that are not yet found, and in the key
    * helpers as a raw key code.
    */
   private final int none=-1;
   /**
    * Slot 0 holds the player for tracks below 7, and slot 1 the player for all other tracks. A
    * slot stays null if loadMusic fails before reaching it.
    */
   private Player[] players=new Player[2];
   
   /**
    * The font and its height are set up first, then the canvas reference, then both music players
    * are created and realized.
    */
   public GameRenderer(GameScreen _c) {
      font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN|Font.STYLE_BOLD,Font.SIZE_MEDIUM);
      fontHeight=font.getHeight();
      canvas=_c;
      loadMusic();
   }      
   
   /**
    * Key codes -1 and -4 give 0 without asking the canvas. Every other code goes to the canvas's
    * standard getGameAction mapping.
    */
   protected final int toGameAction(int _key) {
      if ((_key==none)||(_key==-4)) return 0;
      return canvas.getGameAction(_key);
   }
   
   /**
    * Returns true only for key code -1, the same value as none.
    */
   protected final boolean isUpKey(int keyCode) {
      return (keyCode==none);
   }
   
   /**
    * Returns true only for key code -4, the other code that toGameAction maps to 0.
    */
   protected final boolean isRightKey(int keyCode) {
      return (keyCode==-4);
   }
   
   /**
    * Starts from a blank mutable 16x16 image, so a missing or unreadable resource yields that
    * placeholder instead of null or an exception. The name is prefixed with "/" so it resolves
    * from the root of the resource path.
    */
   protected final Image loadImage(String _n) {
      Image _img=Image.createImage(16,16);
      try {
         _img=Image.createImage("/"+_n);
      } catch (Exception _e) {}
      return _img;
   }
   
   /**
    * Reads one named entry from an archive whose index lists entries as name, '-', a 4-byte
    * big-endian offset and a 2-byte big-endian size. The offset counts from the first byte of the
    * file. Any exception ends the read, and the method returns whatever array it holds at that
    * point.
    */
   protected final byte[] loadEntry(String _fileName,String _entryName) {
      // _ctr counts every byte consumed from the stream, so the skip loop below can stop exactly
      // at the entry's absolute offset.
      int _count=none,_offset=none,_ctr=0;
      byte[] _b=new byte[1];
      InputStream is=null;
      int _tmp=0,_tmpSize=0;
      try {
         // The outer loop scans index records one after another until a name matches. A matching
         // name is the only thing that sets _count and leaves the loop.
         is=this.getClass().getResourceAsStream("/"+_fileName);
         //--entries are "name-" followed by a 4 byte offset and a 2 byte size
         while (_count==none) {
            String _name="";
            _tmp=is.read();
            _ctr++;
            // Names may not contain '-', since the first '-' always ends the name. A name that is
            // not in the archive runs into the end of the file, where read gives -1.
            while (_tmp != '-') {
               // A missing entry name runs into end of stream. The EOFException jumps to the catch
               // block, and the caller receives the initial one-byte array.
               if (_tmp==-1) throw new EOFException();
               _name=_name+(char)_tmp;
               _tmp=is.read();
               _ctr++;
            }
            // The match is exact and case-sensitive, because compareTo returns 0 only for
            // identical strings.
            if (_name.compareTo(_entryName)==0) {
               // Four bytes are shifted in high byte first. For example, the bytes 00 00 01 2C
               // give the offset 300. The size is built the same way from two bytes, so 01 00
               // gives 256.
               _offset=0xFF&is.read();
               _offset<<=8;
               _offset|=0xFF&is.read();
               _offset<<=8;
               _offset|=0xFF&is.read();
               _offset<<=8;
               _offset|=0xFF&is.read();
               _count=0xFF&is.read();
               _count<<=8;
               _count|=0xFF&is.read();
               _ctr+=6;
            }
            else {
               // Entries that do not match are skipped past their 6 binary bytes as well.
               for (int _i=0;_i<6;_i++) is.read();
               // The six binary bytes are added to _ctr in both branches, so the count still
               // matches the stream position after each record.
               _ctr+=6;
            }
         }
         // The stream only moves forward, so the entry's data has to lie after the index record
         // that matched. Each byte between them is read and thrown away.
         while (_ctr!=_offset) {
            _tmp=is.read();
            _ctr++;
         }
         // The result array is exactly _count bytes long. A size of 0 gives an empty array and
         // skips the copy loop.
         _b=new byte[_count];
         while (_tmpSize<_count) {
            // Reads at most 512 bytes per chunk, and the last chunk is sized to the remainder. For
            // a 1300-byte entry the chunks are 512, 512 and 276. read may return fewer bytes than
            // asked, so only the returned count is copied and added to _tmpSize.
            byte[] _buf=new byte[((_tmpSize+512)<=_count ? 512 : (_count-_tmpSize))];
            _tmp=is.read(_buf);
            System.arraycopy(_buf,0,_b,_tmpSize,_tmp);
            _tmpSize+=_tmp;
         }
         is.close();
      } catch (Exception _e) {
         // If the resource was not found, is is still null and close throws here. That exception
         // is swallowed, so the method still returns normally.
         try { is.close(); } catch (Exception _e2) {}
      }
      return _b;
   }
   
   /**
    * Returns 6 for every character, whatever its actual glyph width.
    */
   protected final int getCharWidth(char _c) {
      return 6;
   }
   
   protected final void drawHud(Graphics _g,Sprite _player,Sprite _boss,Image _hudImage,int _lx,int _rx,int _h,int _bx) {
      int _bBar=0; //length of boss' hp bar
      
      // Resets the clip to the whole screen, because earlier object drawing may have left a narrow
      // clip set.
      _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
      //--player shield bar
      _g.setColor(16,16,100);
      // Each bar draws a dark 20-pixel track first, then the filled part one pixel up and left of
      // it. The fill width is shield/5, so a shield of 100 fills all 20 pixels.
      _g.fillRect(31,3,20,4);
      _g.setColor(50,100,255);
      _g.fillRect(30,2,(canvas.shield/5),4);
      //--player hp bar
      _g.setColor(16,16,100);
      // Same layout as the shield bar, with the fill width taken from _player.range/5.
      _g.fillRect(3,3,20,4);
      _g.setColor(255,16,16);
      _g.fillRect(2,2,(_player.range/5),4);
      //--boss hp bar
      if (_boss!=null) {
         // The bar length is the boss range divided by canvas.barMax, drawn over a 100-pixel
         // track. For example, a range of 600 with barMax 10 gives a 60-pixel bar.
         _bBar=(_boss.range/canvas.barMax);
         _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
         _g.setColor(64,16,16);
         // The thresholds are (100*2)/3 = 66 and 100/3 = 33. At 66 or more the bar is pure green,
         // with red reset to 0 and green at 255. Between 33 and 65, red ramps up while green stays
         // at 255, moving toward yellow. Below 33, green also ramps down by 25 per frame toward
         // red.
         barRed=(_bBar<(100*2)/3 ? (barRed+25<255 ? barRed+25 : 255) : 0); 
         barGreen=(_bBar<(100)/3 ? (barGreen-25>0 ? barGreen-25 : 0) : 255); 
         _g.fillRect(3,canvas.screenHeight-7,100,5);
         _g.setColor(barRed,barGreen,0);
         _g.fillRect(2,canvas.screenHeight-8,_bBar,5);
      }
      //--score
      int _div=100000;
      String _num="";
      // Pads the score to six digits by adding one "0" for each power of ten, starting at 100000,
      // that the score is smaller than. Score 42 gives four zeros before _div reaches 10, so
      // "000042" is drawn. Zero needs the else branch, because 0/_div never stops being 0 and the
      // loop would go on until _div is 0 and the division fails.
      if (canvas.score!=0) {
         while ((canvas.score/_div)==0) {
            _num+="0";
            _div/=10;
         }      
      }
      else _num="00000";
      // Each HUD number is right-aligned at hudX-4, with the "##" prefix passed through to
      // canvas.drawText.
      canvas.drawText(_g,"##"+_num+canvas.score,canvas.hudX-4,4,Graphics.RIGHT|Graphics.TOP,false);
      // A 9x9 clip window shows a single cell of hudIcon. The sheet is drawn shifted left by 32
      // and up by 15, so the cell taken is the one at sheet position (32,15).
      _g.setClip(canvas.hudX-23,canvas.hudY-10,9,9);
      _g.drawImage(canvas.hudIcon,canvas.hudX-23-32,canvas.hudY-10-(9+6),Graphics.TOP|Graphics.LEFT);
      canvas.drawText(_g,"##"+canvas.shurikens,canvas.hudX-4,canvas.hudY-8,Graphics.RIGHT|Graphics.TOP,false);
      _g.setClip(canvas.hudX-29,12,9,9);
      // Same technique, showing the 9x9 cell at sheet position (24,0) beside the second counter.
      _g.drawImage(canvas.hudIcon,canvas.hudX-29-24,12,Graphics.TOP|Graphics.LEFT);
      // The coin count (coins/10) appears on stage 0 and on stages that are neither multiples of 3
      // nor 13. For example, it shows on stage 1 but not on stages 3, 6 or 13.
      if (( ((canvas.stage%3)!=0) && (canvas.stage!=13) ) || (canvas.stage==0)) { 
        canvas.drawText(_g,"##"+(canvas.coins/10),canvas.hudX-4,14,Graphics.RIGHT|Graphics.TOP,false);
      }
   }
   
   protected void drawMessage(Graphics _g,String _s) {
      // The y expression simplifies to messageY+2, with the text centred horizontally on messageX.
      canvas.drawText(_g,_s,canvas.messageX,((canvas.messageY-8)+8)+2,Graphics.TOP|Graphics.HCENTER,false);
   }
   
   /**
    * Copies the w x h region at (sx,sy) of the image to the screen. The destination x is o.x-8
    * plus dx2 when o.active is true, or dx1 otherwise, so one call covers both facings. The
    * destination y is o.y+dy. The clip is set to the destination rectangle and the whole image is
    * drawn offset by -(sx,sy), so only that region shows. For example, o at (50,20), active, sx
    * 65, sy 23, w 13, h 21, dx2 10, dy 11 gives clip (52,31,13,21) with the image drawn at
    * (-13,8).
    */
   private final void drawPart(Graphics _g,Sprite _o,Image _sprite,int _sx,int _sy,int _w,int _h,int _dx1,int _dx2,int _dy) {
      int _dx=(_o.active ? _dx2 : _dx1);
      // A paused sprite is drawn 4 pixels lower than its y.
      int _dy1=(_o.paused ? (_o.y+4) : _o.y);
      _g.setClip((_o.x-8)+_dx,_dy1+_dy,_w,_h); //--dest rect (with -8 x offset)
      // clipRect intersects with the current clip, so the part of a lowered paused sprite that
      // falls below o.y+o.height is cut off.
      if (_o.paused) {
         _g.clipRect(0,0,canvas.screenWidth,(_o.y+_o.height));
      }
      _g.drawImage(_sprite,((_o.x-8)+_dx)-_sx,_dy1+_dy-_sy,Graphics.TOP|Graphics.LEFT); //--dest-src       
   }
   
   /**
    * Types 0, 102 and 104 use the front sheet layout, and every other type uses the back layout.
    */
   protected final void drawUnit(Graphics _g,Sprite _o,Image _sprite) {
      if ( (_o.type!=0) && (_o.type!=102) && (_o.type!=104) ) {
         drawUnitBack(_g,_o,_sprite);
      }
      else {
         drawUnitFront(_g,_o,_sprite);
      }      
   }
   
   /**
    * For each of the six path points, draws one shape chosen by _mode: 0 tinted spark, 2 grey
    * streak, 3 horizontal dash, 4 distance-sized star, 5 fixed star. Any other mode draws nothing.
    * _type picks one of four palettes and is only read in mode 0. Other _type values leave
    * whatever colour was set before. pathX and pathY must hold at least six entries.
    */
   private final void drawEffect(Graphics _g,Sprite _o,int _mode,int _type) {
      int _startX=0,_startY=0,_h=0;
      for (int _i=0;_i<6;_i++) {
         _startX=_o.pathX[_i];
         _startY=_o.pathY[_i];
         switch (_mode) {
            case 0:
                 // _h is how far the point lies below o.y, clamped to 0..31. Palettes add _h<<2,
                 // up to 124, so points lower down draw paler. For example, type 1 with _h 10
                 // gives (255,40,40).
                 _h=(((_startY-_o.y)>0) ? (((_startY-_o.y)<32) ? (_startY-_o.y) : 31) : 0);
                 // Mode 0 resets the clip itself. Modes 2 to 5 draw within whatever clip the
                 // caller left.
                 _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
                 switch (_type) {
                   case 1:
                        _g.setColor(255,0+(_h<<2),0+(_h<<2));
                        break;
                   case 2:
                        _g.setColor(55+(_h<<2),255,0+(_h<<1));
                        break;
                   case 3:
                        _g.setColor(0+(_h<<2),0+(_h<<2),255);
                        break;
                   case 4:
                        _g.setColor(255,255,0+(_h<<2));
                        break;   
                 }
                 // Points less than 16 pixels below o.y draw as one pixel. Lower points draw as a
                 // 3x3 plus shape with a lighter centre pixel.
                 if (_startY<(_o.y+16)) {
                    _g.fillRect(_startX+1,_startY+1,1,1); //center pixel
                 }
                 else { //--outer square
                    _g.fillRect(_startX+1,_startY,1,3); //center top
                    _g.fillRect(_startX,_startY+1,3,1); //center left      
                    //--inner square
                    switch (_type) {
                      case 1:
                           // The inner colours add only _h<<1, so at most 62. The largest sum,
                           // 191+62 = 253, stays within the 0..255 range that setColor accepts.
                           _g.setColor(255,191+(_h<<1),191+(_h<<1));
                           break;
                      case 2:
                           _g.setColor(150+(_h<<1),255,150+(_h<<1));
                           break;
                      case 3:
                           _g.setColor(191+(_h<<1),191+(_h<<1),255);
                           break;
                      case 4:
                           _g.setColor(255,255,110+(_h<<1));
                           break;   
                    }
                    _g.fillRect(_startX+1,_startY+1,1,1); //center pixel             
                 }
                 break;            
            case 2:
                 _h=(((_startY-_o.y)>0) ? (((_startY-_o.y)<32) ? (_startY-_o.y) : 31) : 0);
                 _g.setColor(128,128,128);
                 // The bottom 2-pixel grey segment is always drawn, and brighter segments are
                 // added above it as the point nears o.y. The streak is 6 pixels long when _h is
                 // below 8.
                 _g.fillRect(_startX,_startY+2,1,2);
                 // The light grey segment appears when _h is under 16, and the white top segment
                 // when it is under 8 as well.
                 if (_h<16) {
                    _g.setColor(180,180,180);
                    _g.fillRect(_startX,_startY,1,2);    
                    if (_h<8) {
                       _g.setColor(255,255,255);
                       _g.fillRect(_startX,_startY-2,1,2);
                    }
                 }    
                 break;
            case 3:
                 // A 4-pixel white dash centred near startX, with a 2-pixel grey tail on the left
                 // when o.active is true and on the right otherwise.
                 _g.setColor(255,255,255);
                 _g.fillRect(_startX-2,_startY,4,1);
                 _g.setColor(170,170,170);
                 _g.fillRect(_startX+(_o.active ? -4 : 2),_startY,2,1);
                 break; 
            case 4: //--star
                 // Horizontal distance of the point from x+16; larger distances draw smaller,
                 // paler stars.
                 int _sqrLength=((_startX<(_o.x+16)) ? ((_o.x+16)-_startX) : (_startX-(_o.x+16)));  
                 // A point more than 64 pixels from x+16 gets the smallest, palest star with
                 // 5-pixel arms. One between 33 and 64 gets 7-pixel arms. A nearer point gets the
                 // full 9-pixel star with three colour layers.
                 if (_sqrLength>64) {
                    _g.setColor(255,230,230);
                    _g.fillRect(_startX+4,_startY+2,1,5); //--vertical
                    _g.fillRect(_startX+2,_startY+4,5,1); //--horizontal
                 }
                 else if (_sqrLength>32) {
                    _g.setColor(255,255,64);
                    _g.fillRect(_startX+4,_startY+1,1,7); //--vertical
                    _g.fillRect(_startX+1,_startY+4,7,1); //--horizontal 
                    _g.setColor(255,230,128);
                    _g.fillRect(_startX+3,_startY+3,3,3); //--center 
                 }
                 else {
                    _g.setColor(255,255,0);
                    _g.fillRect(_startX+4,_startY,1,9); //--vertical
                    _g.fillRect(_startX,_startY+4,9,1); //--horizontal
                    _g.setColor(255,255,128);
                    _g.fillRect(_startX+3,_startY+2,3,5); //--vertical
                    _g.fillRect(_startX+2,_startY+3,5,3); //--horizontal   
                    _g.setColor(255,255,255);
                    _g.fillRect(_startX+4,_startY+3,1,3); //--vertical
                    _g.fillRect(_startX+3,_startY+4,3,1); //--horizontal            
                 }
                 break;
            case 5: //--star point
                 // The same 9-pixel shape as the nearest mode-4 star but with paler inner layers,
                 // drawn at this size whatever the distance.
                 _g.setColor(255,255,0);
                 _g.fillRect(_startX+4,_startY,1,9); //--vertical
                 _g.fillRect(_startX,_startY+4,9,1); //--horizontal
                 _g.setColor(255,255,127);
                 _g.fillRect(_startX+3,_startY+2,3,5); //--vertical
                 _g.fillRect(_startX+2,_startY+3,5,3); //--horizontal   
                 _g.setColor(255,255,191);
                 _g.fillRect(_startX+4,_startY+3,1,3); //--vertical
                 _g.fillRect(_startX+3,_startY+4,3,1); //--horizontal
                 break;
         }             
      }
   }
   
   /**
    * The body is drawn only when canvas.tick is even, so it appears on alternate frames. The
    * effect at the end is checked on every tick. Each pose is a fixed list of drawPart cuts from
    * the sheet.
    */
   private final void drawUnitFront(Graphics _g,Sprite _o,Image _sprite) {
      if ( (canvas.tick&1)==0 ) {
         // Flipped sprites and states 28 and 21 share one pose. This check comes before any other
         // state test.
         if ((_o.flipped) || (_o.state==28) || (_o.state==21)) {
            drawPart(_g,_o,_sprite,65,23,13,21,8,10,11);
            drawPart(_g,_o,_sprite,88,50,20,11,6,5,0);
         }
         else {
            if (_o.state==9) {
               // In state 9, directions 30 to 32 and 33 to 35 each get their own pose, and all
               // other directions use the default cut.
               switch(_o.direction) {
                 case 30: case 31: case 32:
                      drawPart(_g,_o,_sprite,33,15,32,28,0,0,4);                                 
                      break;
                 case 33: case 34: case 35:
                      drawPart(_g,_o,_sprite,0,18,33,31,0,-1,1);
                      break;
                 default:
                      drawPart(_g,_o,_sprite,65,14,32,9,0,0,23); 
                      break;
               }
            }
            else if (_o.state==11) {
                 drawPart(_g,_o,_sprite,77,0,28,9,1,3,23);        
                 drawPart(_g,_o,_sprite,88,61,21,9,14,-1,14);
                 drawPart(_g,_o,_sprite,97,9,8,6,20,5,10);
            }
            else if ( _o.state==18 || _o.state==3 ) {
                 // States 18 and 3 share poses. State 18 adds a piece cut from canvas.enemyImage,
                 // taken 34 pixels further right in the sheet when o.active is true.
                 if (_o.frame==2) { 
                    drawPart(_g,_o,_sprite,26,0,24,15,4,4,17);    
                    if (_o.state==18) {
                       drawPart(_g,_o,canvas.enemyImage,18+(_o.active ? 34 : 0),0,16,10,-16,34,10);    
                    }
                    drawPart(_g,_o,_sprite,78,36,27,10,-5,11,8);
                 }
                 else {
                    drawPart(_g,_o,_sprite,0,0,26,18,1,5,14);    
                    if (_o.state==18) {
                       drawPart(_g,_o,canvas.enemyImage,18+(_o.active ? 34 : 0),10,13,8,9,10,14);
                    }
                    drawPart(_g,_o,_sprite,88,61,21,9,7,4,6);
                    drawPart(_g,_o,_sprite,97,9,8,6,12,12,2); 
                 }                                                                                               
            }
            else if ( _o.state==2 || _o.state==1 ) {
                 switch (_o.frame) {
                   case 0: drawPart(_g,_o,_sprite,0,49,32,26,0,0,6); break;
                   case 1: drawPart(_g,_o,_sprite,33,43,18,29,5,8,3); break;
                   case 2: drawPart(_g,_o,_sprite,50,0,27,14,5,0,18);
                           drawPart(_g,_o,_sprite,78,23,18,13,4,10,5);
                           break;
                 }                    
            }
            else if ( _o.state==17 ) {
                 // State 17 moves through three phases by frame: before 10, mode-0 sparks in
                 // palette 4 with the pose alternating every third frame; at 10 and 11, palette-1
                 // sparks with a new pose; from 12 on, palette-1 sparks with a tall pose.
                 if (_o.frame<10) {
                    drawEffect(_g,_o,0,4);
                    if ((_o.frame%3)!=0) {
                       drawPart(_g,_o,_sprite,50,0,27,14,5,0,18);
                       drawPart(_g,_o,canvas.enemyImage,18+(_o.active ? 34 : 0),0,16,10,-16,34,10);
                       drawPart(_g,_o,_sprite,78,36,27,10,-4,9,8);
                    }
                    else {
                       drawPart(_g,_o,_sprite,0,0,26,18,1,5,14); 
                       if (_o.state==18) {
                          drawPart(_g,_o,canvas.enemyImage,18+(_o.active ? 34 : 0),10,13,8,9,10,14);
                       }
                       drawPart(_g,_o,_sprite,88,61,21,9,7,4,6);
                       drawPart(_g,_o,_sprite,97,9,8,6,12,12,2);                                     
                    }
                 }
                 else if (_o.frame<12) {
                    drawEffect(_g,_o,0,1); 
                    drawPart(_g,_o,canvas.enemyImage,18+(_o.active ? 0 : 34),10,13,8,23,-4,16);
                    drawPart(_g,_o,_sprite,51,44,20,25,7,7,7);                    
                 }
                 else {
                    drawEffect(_g,_o,0,1); 
                    drawPart(_g,_o,canvas.enemyImage,18+(_o.active ? 0 : 34),0,16,10,25,23,20);
                    drawPart(_g,_o,_sprite,108,17,19,40,5,7,-8);                                      
                 }
            }
            else { //--normal
               // A running shield timer or state 20 switches to the alternate standing pose.
               if ( (canvas.shieldTimer>0) || (_o.state==20) ) {
                  drawPart(_g,_o,_sprite,105,0,22,17,1,9,15);
                  drawPart(_g,_o,_sprite,88,61,21,9,8,3,6);
                  drawPart(_g,_o,_sprite,97,9,8,6,13,11,2);
               } 
               else {
                   drawPart(_g,_o,_sprite,69,46,19,28,6,6,4);
                   drawPart(_g,_o,_sprite,97,9,8,6,13,10,0);                   
               }                           
            }
         }  
      }
      // While canvas.effectTimer is positive, mode-0 palette-2 sparks are drawn on every tick.
      // State 17 is left out because it draws its own sparks above.
      if (canvas.effectTimer>0) {
         if (_o.state!=17) {
            drawEffect(_g,_o,0,2);
         }
      }
   }
   
   /**
    * Same structure as drawUnitFront, with cuts laid out for the other sheet: the body is drawn on
    * even ticks and the effect check runs every tick.
    */
   private final void drawUnitBack(Graphics _g,Sprite _o,Image _sprite) {
      if ( (canvas.tick&1)==0 ) {
         if ((_o.flipped) || (_o.state==28) || (_o.state==21)) {
            drawPart(_g,_o,_sprite,31,30,28,24,6,-2,-1);    
         }
         else {
            if (_o.state==9) {
               switch(_o.direction) {
                 case 30: case 31: case 32:
                      drawPart(_g,_o,_sprite,35,54,31,16,1,0,17);                                 
                      break;
                 case 33: case 34: case 35:
                      drawPart(_g,_o,_sprite,102,24,26,25,7,-1,7);                                 
                      break;
                 default:
                      drawPart(_g,_o,_sprite,0,60,35,10,-3,0,22);                                 
                      break;
               }
            }
            else if (_o.state==11) {
                 drawPart(_g,_o,_sprite,102,49,18,14,6,8,18);                                 
                 drawPart(_g,_o,_sprite,0,46,28,13,-3,7,9);    
            }
            else if ( _o.state==18 || _o.state==3 ) {
                 // In states 18 and 3, frames 0 and 1 use one three-part pose and later frames use
                 // a two-part pose.
                 if (_o.frame<2) {
                    drawPart(_g,_o,_sprite,59,29,19,17,5,8,15);
                    drawPart(_g,_o,_sprite,100,0,27,24,8,-2,5);
                    drawPart(_g,_o,_sprite,78,39,8,6,14,9,3);                            
                 }
                 else {
                    drawPart(_g,_o,_sprite,78,25,24,14,5,3,18);    
                    drawPart(_g,_o,_sprite,0,46,28,13,-7,10,9);                               
                 }             
            }
            else if ( _o.state==2 || _o.state==1 ) {
                 switch(_o.frame) {
                   case 0: drawPart(_g,_o,_sprite,19,0,26,30,7,-1,2); break;
                   case 1: drawPart(_g,_o,_sprite,45,0,24,29,9,-1,3); break;
                   case 2: drawPart(_g,_o,_sprite,69,0,31,25,3,-1,4); break;
                 }
            }
            else if ( _o.state==17 ) {
                 // In state 17, frames 6 and 7 draw fixed stars behind a single pose. Later frames
                 // also draw fixed stars, and earlier frames draw distance-sized stars, both with
                 // the three-part pose.
                 if ( (_o.frame>=6) && (_o.frame<=7) ) {
                    drawEffect(_g,_o,5,0);
                    drawPart(_g,_o,_sprite,66,47,36,23,-4,0,0);
                 }
                 else {
                    if (_o.frame>7) {
                       drawEffect(_g,_o,5,0);
                    }
                    else {
                       drawEffect(_g,_o,4,0);  
                    }                                         
                    drawPart(_g,_o,_sprite,102,49,18,14,6,8,18);       
                    drawPart(_g,_o,_sprite,100,0,27,24,11,-6,8);
                    drawPart(_g,_o,_sprite,78,39,8,6,17,7,6);                                
                 }                              
            }
            else {
               // Same shield or state-20 condition as in drawUnitFront, selecting the alternate
               // pose.
               if ( (canvas.shieldTimer>0) || (_o.state==20) ) {
                  drawPart(_g,_o,_sprite,59,29,19,17,4,9,15);
                  drawPart(_g,_o,_sprite,0,30,31,16,7,-6,8);      
                  drawPart(_g,_o,_sprite,78,39,8,6,14,10,3);                                                                                                                                                      
               }
               else {
                   drawPart(_g,_o,_sprite,0,0,19,26,9,4,6);
                   drawPart(_g,_o,_sprite,78,39,8,6,13,11,1);
               }                           
            }     
         }
      }
      // Same effect rule as in drawUnitFront: palette-2 sparks while the effect timer runs, except
      // in state 17.
      if (canvas.effectTimer>0) {
         if (_o.state!=17) {
            drawEffect(_g,_o,0,2);
         }
      }      
   }  
   
   /**
    * Draws the figures for types 40 to 44, 48 and 49. Type 44 takes a different small piece from
    * the sheet in almost every pose. Flipped sprites share one pose, and all others choose a pose
    * by state and then by frame or direction.
    */
   private final void drawFrame(Graphics _g,Sprite _o,Image _sprite) {
      if (_o.flipped) {
         drawPart(_g,_o,_sprite,92,0,22,23,4,6,5);
         if (_o.type==44) { 
            drawPart(_g,_o,_sprite,31,46,7,6,9,13,2);
         }
         else {
            drawPart(_g,_o,_sprite,107,34,8,8,9,13,2);   
         }
      }
      else {
         switch (_o.state) {
            case 1: case 2:                          
                 switch (_o.frame) {
                    case 0:
                         drawPart(_g,_o,_sprite,0,0,26,26,6,0,6);               
                         if (_o.type==44) { 
                            drawPart(_g,_o,_sprite,31,46,7,6,4,21,0);
                         }
                         else {
                            drawPart(_g,_o,_sprite,65,48,16,8,2,14,0);                    
                         }
                         break;
                    case 1:
                         drawPart(_g,_o,_sprite,26,0,18,26,6,8,6);
                         if (_o.type==44) {
                            drawPart(_g,_o,_sprite,31,46,7,6,4,21,2);       
                         }
                         else {
                            drawPart(_g,_o,_sprite,81,48,16,8,2,14,2);
                         }                                
                         break;
                    case 2:
                         drawPart(_g,_o,_sprite,45,0,25,27,5,2,5);
                         if (_o.type==44) {
                            drawPart(_g,_o,_sprite,115,34,7,6,4,21,1);       
                         }
                         else {
                            drawPart(_g,_o,_sprite,97,48,17,8,2,13,1);
                         }                                
                         break;
                 }   
                 break;
            case 3:
            case 18:    
                 drawPart(_g,_o,_sprite,45,27,29,15,3,0,17);  
                 drawPart(_g,_o,_sprite,112,23,28,9,0,4,8);  
                 if (_o.type==44) {
                    drawPart(_g,_o,_sprite,31,46,7,6,10,14,6);    
                 }
                 else { 
                    drawPart(_g,_o,_sprite,107,34,8,8,10,14,6);   
                 }                             
                 break;
            case 9:
                 switch (_o.direction) {
                    case 15: case 16: case 17:
                         drawPart(_g,_o,_sprite,74,27,21,14,7,4,18);  
                         if (_o.type==44) {
                            drawPart(_g,_o,_sprite,31,46,7,6,11,15,16);     
                         }
                         else { 
                            drawPart(_g,_o,_sprite,101,34,6,10,11,15,16);                                     
                         } 
                         break;
                    case 18: case 19: case 20:
                         drawPart(_g,_o,_sprite,114,0,26,22,3,3,10);   
                         if (_o.type==44) {
                            drawPart(_g,_o,_sprite,115,34,7,6,14,12,8);     
                         }
                         else { 
                            drawPart(_g,_o,_sprite,38,46,6,10,14,12,8);                                      
                         }                     
                         break;
                    default:
                         // For directions below 12, _diff = 6-(direction>>1) shortens the cut from
                         // the top. Direction 4 gives _diff 4, so a 2-pixel-high strip is drawn at
                         // dy 30. Direction 0 gives height 0 and nothing shows. Directions from 12
                         // to 14 and above 20 draw the full 6 rows at dy 26.
                         int _diff=((_o.direction<12) ? (6-(_o.direction>>1)) : 0);
                         drawPart(_g,_o,_sprite,65,42,36,6-_diff,-3,-1,26+_diff); 
                         if (_o.type==44) { 
                            drawPart(_g,_o,_sprite,0,45,7,6-_diff,3,22,26+_diff);    
                         }
                         else {
                            drawPart(_g,_o,_sprite,114,42,11,6-_diff,3,18,26+_diff); 
                         }
                         break;  
                 }                             
                 break;
            case 16:
                 switch (_o.frame) {
                    case 0:
                         drawPart(_g,_o,_sprite,0,0,26,26,6,0,6);
                         drawPart(_g,_o,_sprite,115,34,7,6,4,21,0);
                         break;
                    case 1:
                         drawPart(_g,_o,_sprite,45,0,25,27,5,2,5);
                         drawPart(_g,_o,_sprite,115,34,7,6,4,21,1);
                         break;
                 }
                 break;
            case 17:
                 if (_o.subtype==0) {                                
                    switch (_o.frame) {
                      case 0: drawPart(_g,_o,_sprite,28,26,17,20,7,7,12);
                              drawPart(_g,_o,_sprite,125,32,13,17,9,9,-5); 
                              drawPart(_g,_o,_sprite,31,46,7,6,12,13,0);  
                              drawPart(_g,_o,canvas.enemyImage,15+(_o.active ? 34 : 0),0,3,18,15,14,-23);                                    
                              break;
                      default: drawPart(_g,_o,_sprite,45,27,29,15,3,0,17); 
                               drawPart(_g,_o,_sprite,45,42,20,10,2,10,11);
                               drawPart(_g,_o,_sprite,31,46,7,6,12,13,8);        
                               drawPart(_g,_o,canvas.enemyImage,0+(_o.active ? 34 : 0),0,15,13,-12,29,19);
                               break;
                    }                  
                 }
                 else if (_o.subtype==1) {
                    switch (_o.frame) {
                      case 0: case 1: 
                              drawPart(_g,_o,_sprite,92,0,22,23,4,6,5);    
                              drawPart(_g,_o,_sprite,115,34,7,6,9,13,2);
                              break;
                      default: drawPart(_g,_o,_sprite,70,0,22,27,-6,16,5);    
                               drawPart(_g,_o,_sprite,0,35,25,8,3,4,7);
                               drawPart(_g,_o,_sprite,31,46,7,6,13,13,3);
                              break;
                    }                  
                 }
                 else if (_o.subtype==2) {
                      drawPart(_g,_o,_sprite,0,26,28,9,0,4,23);    
                      drawPart(_g,_o,_sprite,0,35,25,8,12,-5,16);
                      drawPart(_g,_o,_sprite,31,46,7,6,20,5,13);              
                 }
                 break;
            case 20:             
                 // State 20 draws only when index is even.
                 if ((_o.index&1)==0) {
                    drawPart(_g,_o,_sprite,0,26,28,19,0,4,13);
                    drawPart(_g,_o,_sprite,6,46,25,8,3,4,6);
                    if (_o.type==44) {
                       drawPart(_g,_o,_sprite,31,46,7,6,13,13,2);
                    }
                    else {
                       drawPart(_g,_o,_sprite,101,34,6,10,13,13,2);
                    }    
                 }                  
                 break;
            case 21: 
            case 28:       
                 drawPart(_g,_o,_sprite,92,0,22,23,4,6,5);    
                 if (_o.type==44) { 
                    drawPart(_g,_o,_sprite,31,46,7,6,9,13,2);
                 }
                 else {
                    drawPart(_g,_o,_sprite,107,34,8,8,9,13,2);    
                 }    
                 break;
            default:
                 drawPart(_g,_o,_sprite,95,23,17,11,8,8,5);
                 drawPart(_g,_o,_sprite,28,26,17,20,8,8,12);
                 if (_o.type==44) { 
                    drawPart(_g,_o,_sprite,31,46,7,6,14,13,0);
                 }
                 else {
                    drawPart(_g,_o,_sprite,101,34,6,10,14,13,0);     
                 }    
                 break;   
         }
         //-- draw enemy-particles
         if ((_o.type>=41) && (_o.type<=48)) {
            // Types 41, 42, 43 and 48 draw mode-0 sparks in their own palette. Type 44 draws
            // mode-3 dashes, but only in state 16. The loop repeats the call four times, and each
            // call covers all six path points.
            for (int _i=0;_i<4;_i++) { 
               _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
               if (_o.type==43) {              
                   drawEffect(_g,_o,0,2);
               }                                                  
               else if (_o.type==42) {
                    drawEffect(_g,_o,0,4);
               }
               else if (_o.type==48) {
                    drawEffect(_g,_o,0,1);
               }
               else if (_o.type==41) {
                    drawEffect(_g,_o,0,3);    
               }
               else if ((_o.type==44) && (_o.state==16)) {
                    drawEffect(_g,_o,3,0);    
               }
            }
         }                        
      }     
   }
   
   /**
    * Draws type 45 by state. Some direction cases in state 9 also set canvas.sfxId as a side
    * effect of drawing.
    */
   private final void drawSpecialA(Graphics _g,Sprite _o,Image _sprite) {
      switch (_o.state) {
         case 3:                
              drawPart(_g,_o,_sprite,46,39,26,13,0,0,4);                             
              drawPart(_g,_o,_sprite,56,20,25,15,7,7,17); 
              break;
         case 9:
              switch (_o.direction) {
                case 30:
                     // Direction 30 sets sfxId 4 and direction 35 sets sfxId 2. These values are
                     // written every time the pose is drawn.
                     canvas.sfxId=4;
                     drawPart(_g,_o,_sprite,0,27,35,7,-6,-6,25);        
                     break;      
                case 36: case 37: case 38: case 39: case 40:
                     drawPart(_g,_o,_sprite,56,20,25,15,7,7,17); 
                     drawPart(_g,_o,_sprite,21,36,26,13,6,6,4);      
                     break;
                case 35: 
                     canvas.sfxId=2;        
                     drawPart(_g,_o,_sprite,35,20,21,16,6,6,16);
                     break;   
                case 31: case 32: case 33: case 34:
                     drawPart(_g,_o,_sprite,35,20,21,16,6,6,16);
                     break;            
                default: 
                     drawPart(_g,_o,_sprite,0,27,35,7,-6,-6,25);                                            
                     break;
              }                                     
              break;
         case 16:
              switch (_o.frame) {
                case 1: case 2:
                     drawPart(_g,_o,_sprite,0,34,21,20,6,6,-7);
                     drawPart(_g,_o,_sprite,72,35,15,19,8,8,13);
                     break;
                default:
                     drawPart(_g,_o,_sprite,0,0,20,29,6,6,5);
                     break;
              }
              break;
         case 17: case 18:
         case 21: case 34:                           
              drawPart(_g,_o,_sprite,56,20,25,15,7,7,17); 
              drawPart(_g,_o,_sprite,21,36,26,13,6,6,4);      
              break;
         case 33:
              drawPart(_g,_o,_sprite,0,34,21,20,6,6,-7);
              drawPart(_g,_o,_sprite,72,35,15,19,8,8,13);    
              break;
         case 20:
              if ((_o.index&1)==0) {
                 drawPart(_g,_o,_sprite,81,19,13,14,10,10,0);                   
                 drawPart(_g,_o,_sprite,72,35,15,19,8,8,13);    
              }
              break;
         default: //--normal
              // The default pose uses a cut one row taller and one pixel higher on frames other
              // than 0, which shifts the piece between frames.
              drawPart(_g,_o,_sprite,(81),19,13,13+(_o.frame==0 ? 0 : 1),(10),10,0+(_o.frame==0 ? 1 : 0));                                                                            
              drawPart(_g,_o,_sprite,72,35,15,19,8,8,13);    
              break;
      }   
      // States 16, 33 and 34 add path effects: state 16 grey streaks, state 33 sized stars, state
      // 34 fixed stars. Each is drawn in six passes over the six points, with the clip reset
      // before each pass.
      if ((_o.state==16) || (_o.state==33) || (_o.state==34)) {
         for (int _i=0;_i<6;_i++) {
            _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);      
            switch (_o.state) {
              case 34:
                   drawEffect(_g,_o,5,0);
                   break;
              case 16:                        
                   drawEffect(_g,_o,2,0);
                   break;
              case 33:
                   drawEffect(_g,_o,4,0);
                   break;     
            }                             
         }    
      }              
   }
      
   /**
    * Draws type 46 by state. States 1, 2 and 16 share a three-frame walk cycle, and direction
    * cases in state 9 set canvas.sfxId the same way drawSpecialA does.
    */
   private final void drawSpecialB(Graphics _g,Sprite _o,Image _sprite) {      
      switch (_o.state) {
         case 1: case 2: case 16:
              switch (_o.frame) {
                case 0: drawPart(_g,_o,_sprite,0,0,34,28,0,-2,2); break;
                case 1: drawPart(_g,_o,_sprite,34,0,35,29,-1,-2,3); break;
                case 2: drawPart(_g,_o,_sprite,70,0,32,31,3,-3,1); break;
              }
              break;
         case 3:
              drawPart(_g,_o,_sprite,103,33,24,16,5,5,16);
              drawPart(_g,_o,_sprite,124,8,12,9,10,10,9);
              drawPart(_g,_o,_sprite,124,0,12,7,6,6,2);
              switch (_o.frame) {
                case 0: drawPart(_g,_o,_sprite,95,49,10,8,0,0,9); break;
                case 1: drawPart(_g,_o,_sprite,141,46,7,9,4,4,8); break;
                case 2: drawPart(_g,_o,_sprite,127,46,14,4,-4,-4,10); break;
              }
              break;
         case 9:
              switch (_o.direction) {
                case 30:
                     // Direction 30 sets sfxId 4 and direction 35 sets sfxId 2 while the pose is
                     // drawn.
                     canvas.sfxId=4;
                     drawPart(_g,_o,_sprite,102,18,34,9,-2,-2,23);
                     break;   
                case 31: case 32: case 33: case 34:
                     drawPart(_g,_o,_sprite,127,30,30,16,1,1,16);
                     break;             
                case 35:
                     canvas.sfxId=2;
                     drawPart(_g,_o,_sprite,127,30,30,16,1,1,16);
                     break;                  
                case 36: case 37: case 38: case 39: case 40:
                     drawPart(_g,_o,_sprite,136,17,21,13,5,5,19);
                     drawPart(_g,_o,_sprite,105,49,22,7,4,4,13);
                     drawPart(_g,_o,_sprite,124,0,12,7,7,7,6);                           
                     break;
                default: //--normal
                     drawPart(_g,_o,_sprite,102,18,34,9,-2,-2,23);
                     break;
              }                                                                                                                          
              break;   
         case 17:
              drawPart(_g,_o,_sprite,105,49,22,8,4,4,6); 
              drawPart(_g,_o,_sprite,42,29,28,27,-7,-7,5); 
              drawPart(_g,_o,_sprite,124,0,12,7,7,7,-1);
              break;
         case 18:
              drawPart(_g,_o,_sprite,103,33,24,16,4,4,16);
              drawPart(_g,_o,_sprite,70,49,25,7,-3,-3,9);
              drawPart(_g,_o,_sprite,124,0,12,7,4,4,4);                            
              break;               
         case 20:
              if ((_o.index&1)==0) {
                 drawPart(_g,_o,_sprite,102,0,22,18,5,5,14);
                 drawPart(_g,_o,_sprite,124,8,12,9,12,12,9);     
                 drawPart(_g,_o,_sprite,124,0,12,7,11,11,0);     
              }   
              break;
         case 33:
              drawPart(_g,_o,_sprite,137,0,21,17,4,4,15);
              drawPart(_g,_o,_sprite,124,0,12,7,6,6,8);    
              break;         
         case 34:
              drawPart(_g,_o,_sprite,0,29,45,28,-10,-10,0);   
              break;
         default:
              drawPart(_g,_o,_sprite,102,0,22,18,5,5,14);
              drawPart(_g,_o,_sprite,124,8,12,9,12,12,9);    
              drawPart(_g,_o,_sprite,124,0,12,7,11,11,0);    
              break;
      }           
      // State 16 adds mode-3 dashes, drawn in six passes with the clip reset to the full screen
      // each time.
      if ((_o.state==17) || (_o.state==16) || (_o.state==18)) {
         for (int _i=0;_i<6;_i++) {
            _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);      
            switch (_o.state) {
              case 3:
                   drawEffect(_g,_o,0,1);
                   break;
              case 16:
                   drawEffect(_g,_o,3,0);
                   break;
            }
         }
      }                
   }
      
   /**
    * Draws type 47 by state. Besides setting sfxId in state 9, states 17, 18 and 34 also set it
    * when their poses are drawn.
    */
   private final void drawSpecialC(Graphics _g,Sprite _o,Image _sprite) {
      switch (_o.state) {
         case 1: case 2: case 16:
              switch (_o.frame) {
                case 0: drawPart(_g,_o,_sprite,0,0,22,30,5,5,2); break;
                case 1: drawPart(_g,_o,_sprite,22,0,13,31,9,10,1); break;
                case 2: drawPart(_g,_o,_sprite,35,0,26,27,3,3,3); break;
              }
              break;
         case 3:
              // State 3 draws one pose with grey streaks before frame 20, and a four-part pose
              // from frame 20 on.
              if (_o.frame<20) {
                 drawPart(_g,_o,_sprite,126,0,30,16,1,1,-4); 
                 drawPart(_g,_o,_sprite,135,26,15,22,8,8,9);
                 drawEffect(_g,_o,2,0);                                             
              }
              else {
                 drawPart(_g,_o,_sprite,18,31,29,15,0,0,17);                             
                 drawPart(_g,_o,_sprite,102,26,16,11,8,8,10);
                 drawPart(_g,_o,_sprite,59,35,10,5,8,8,6);
                 drawPart(_g,_o,_sprite,103,36,9,8,-1,-1,11);           
              }                                             
              break;       
         case 9:
              switch (_o.direction) {
                 case 30:
                      canvas.sfxId=4;        
                      drawPart(_g,_o,_sprite,59,41,34,7,-3,-3,25);     
                      break;
                 case 36: case 37: case 38: case 39: case 40:
                      drawPart(_g,_o,_sprite,108,0,18,26,6,6,6);                              
                      break;
                 case 35:
                      canvas.sfxId=2;  
                      drawPart(_g,_o,_sprite,0,30,18,16,6,6,16);                                
                      break;
                 case 31:  case 32: case 33: case 34:
                      drawPart(_g,_o,_sprite,0,30,18,16,6,6,16); 
                      break;        
                 default:
                      drawPart(_g,_o,_sprite,59,41,34,7,-3,-3,25);     
                      break;
              }                                                                
              break;             
         case 17: case 34:
              // State 34 before frame 50 draws a three-part pose. State 17 at any frame, and state
              // 34 from frame 50 on, set sfxId 1 and draw the crackling lines below.
              if ( (_o.frame<50) && (_o.state!=17) ) {
                 drawPart(_g,_o,_sprite,47,27,12,19,12,12,7);
                 drawPart(_g,_o,_sprite,18,31,29,15,0,0,17); 
                 drawPart(_g,_o,canvas.enemyImage,0+(_o.active ? 0 : 34),0,15,13,22,22,21);                                     
              }
              else {
                 canvas.sfxId=1;
                 drawPart(_g,_o,_sprite,61,0,25,34,-2,-2,-2);         
                 _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);      
                 // Four passes of four lines each. Every line gets a random blue component and
                 // random endpoints from canvas.random, and the lines run on the right of the
                 // sprite when o.active is true and on the left otherwise.
                 for (int _i=0;_i<4;_i++) {
                     _g.setColor(255,255,0+canvas.random(255));
                     _g.drawLine((_o.x+(_o.active ? 32 : 0))+(_o.active ? 6 : -6),(_o.y-(3+canvas.random(7)))-10,_o.x-(3+canvas.random(7))+(_o.active ? 32 : 0)+(_o.active ? 6 : -6),_o.y-3+canvas.random(3));
                     _g.drawLine((_o.x+(_o.active ? 32 : 0))+(_o.active ? 4 : -4),(_o.y-(3+canvas.random(7)))-2,_o.x-(3+canvas.random(7))+(_o.active ? 32 : 0)+(_o.active ? 2-canvas.random(3) : -2+canvas.random(3)),_o.y+7);
                     _g.drawLine((_o.x+(_o.active ? 32 : 0))+(_o.active ? -1 : 1),(_o.y-(3+canvas.random(7)))+8,_o.x-(3+canvas.random(7))+(_o.active ? 32 : 0)+(_o.active ? -5 : 5),_o.y+18+canvas.random(3));
                     _g.drawLine((_o.x+(_o.active ? 32 : 0))+(_o.active ? -8 : 8),(_o.y-(3+canvas.random(7)))+20,_o.x-(3+canvas.random(7))+(_o.active ? 32 : 0)+(_o.active ? -18-canvas.random(3) : 18+canvas.random(3)),_o.y+28);            
                 } 
                 drawPart(_g,_o,canvas.enemyImage,15+(_o.active ? 34 : 0),0,3,18,15,15,12);                                                                                
              }
              break;                           
         case 18:
              canvas.sfxId=1;
              drawPart(_g,_o,_sprite,18,31,29,15,0,0,17);
              drawPart(_g,_o,_sprite,102,26,16,11,8,8,10);
              drawPart(_g,_o,_sprite,59,35,10,5,8,8,6);
              drawPart(_g,_o,_sprite,103,36,9,8,-1,-1,11);
              break; 
         case 33:
              drawPart(_g,_o,_sprite,47,27,12,19,12,12,7);
              drawPart(_g,_o,_sprite,18,31,29,15,0,0,17); 
              drawPart(_g,_o,canvas.enemyImage,0+(_o.active ? 0 : 34),0,15,13,22,22,21);
              break;   
         case 20:
              if ((_o.index&1)==0) {
                 drawPart(_g,_o,_sprite,86,24,16,17,7,9,0);     
                 drawPart(_g,_o,_sprite,118,26,17,20,6,9,12);     
              }   
              break;
         default:
              drawPart(_g,_o,_sprite,86,24,16,17,7,9,0+(_o.frame==0 ? 1 : 0));     
              drawPart(_g,_o,_sprite,118,26,17,20,6,9,12); 
              break;
      }           
      // States 16 and 17 draw the mode-3 dashes twice per pass, state 33 draws sized stars and
      // state 34 fixed stars. Each is drawn in six passes with the clip reset.
      if ((_o.state==17) || (_o.state==16) || (_o.state==18) || (_o.state==33) || (_o.state==34)) {
         for (int _i=0;_i<6;_i++) {
            _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);      
            switch (_o.state) {
              case 3:
                   if (_o.frame<20) {
                      drawEffect(_g,_o,2,0);
                   }                  
                   break;
              case 16:
              case 17:
                   drawEffect(_g,_o,3,0);
                   drawEffect(_g,_o,3,0);
                   break;
              case 33:
                   drawEffect(_g,_o,4,0);
                   break;
              case 34:
                   drawEffect(_g,_o,5,0);
                   break;
            }
         }
      }                 
   }
   
   /**
    * Entry point for drawing any non-unit object. Types 40 to 49 go to the figure routines, and
    * the other listed types draw icon cells, sheet cuts, bands, lines or text inline. Types not
    * listed draw nothing.
    */
   protected final void drawObject(Graphics _g,Sprite _o,Image _sprite) {
      // The clip starts at the sprite's bounds. Most cases replace it, either through drawPart or
      // with an explicit setClip.
      _g.setClip(_o.x,_o.y,_o.width,_o.height);
      switch (_o.type) {
         case 40: case 41: case 42: case 43:
         case 44: case 48: case 49: 
              drawFrame(_g,_o,_sprite);
              break;
         case 45:
              drawSpecialA(_g,_o,_sprite);
              break;
         case 46:
              drawSpecialB(_g,_o,_sprite);
              break;
         case 47:
              drawSpecialC(_g,_o,_sprite);
              break;

         // Types 141, 142, 143 and 148 each show a different cell of hudIcon through a clip window
         // just inside the sprite.
         case 141:                          
              _g.setClip(_o.x+1,_o.y+1,14,16);
              _g.drawImage(canvas.hudIcon,(_o.x+1)-14,(_o.y)-(8+16),Graphics.TOP|Graphics.LEFT);
              break;
         case 142: 
              _g.setClip(_o.x+1,_o.y+1,14,16);
              _g.drawImage(canvas.hudIcon,(_o.x+1)-28,(_o.y+1)-(8+16),Graphics.TOP|Graphics.LEFT);
              break;
         case 143:
              _g.setClip(_o.x+1,_o.y+1,15,15);
              _g.drawImage(canvas.hudIcon,_o.x+1,_o.y+1,Graphics.TOP|Graphics.LEFT);
              break;
         case 148:
              _g.setClip(_o.x+1,_o.y+1,14,16);
              _g.drawImage(canvas.hudIcon,_o.x+1,(_o.y+1)-(8+16),Graphics.TOP|Graphics.LEFT);
              break;
         case 400:
         case 800:
              _g.setClip(_o.x,_o.y,8,8);
              // A single 8x8 hudIcon cell. Frame 1 shifts the sheet left by 8, which shows the
              // neighbouring cell.
              _g.drawImage(canvas.hudIcon,_o.x-(_o.frame==1 ? 8 : 0),_o.y-(8+8),Graphics.TOP|Graphics.LEFT);  
              break;       
              
         case 402:
         case 403:
         case 802:
         case 803:
         	  // Types 402, 403, 802 and 803 draw a 6x6 cut of the enemy sheet with no facing
         	  // offset, at o.x-8 as drawPart always places it.
         	  drawPart(_g,_o,canvas.enemyImage,34,13,6,6,0,0,0);
         	  break;
         case 404:
         case 405:
         case 406:
         case 806:
         	  drawPart(_g,_o,canvas.bossImage,100,34,17,16,0,0,0);
         	  break;
         case 804:
         case 805:
         	  if (_o.frame==0) {
         	     drawPart(_g,_o,canvas.bossImage,94,19,16,15,0,0,0);    
         	  }
         	  else {
         	     drawPart(_g,_o,canvas.bossImage,87,35,13,16,0,0,0);    
         	  }
         	  break;
         case 807:
         	  // Direction 4 draws nothing. Other directions draw a bar that starts lower and gets
         	  // shorter as direction rises.
         	  if ((_o.direction==4) ) {
         	     ;
         	  }
         	  else {
             	  _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
             	  if (_o.level==0) {
                 	 // Level 0 uses a red tint and other levels a blue one, fading as direction
                 	 // grows. Direction 2 gives (255,136,136), with the bar moved down 1 and 5
                 	 // pixels high.
                 	 _g.setColor(255,200-(_o.direction<<5),200-(_o.direction<<5));
             	  }
             	  else {
                 	 _g.setColor(200-(_o.direction<<5),200-(_o.direction<<5),255);    
             	  }
                  _g.fillRect(_o.x,_o.y+(_o.direction>>1),_o.width,6-(_o.direction>>1));
         	  }
         	  break;
         case 808:
         	  _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
         	  if (_o.level==0) {
            	 _g.setColor(255,16+(_o.direction<<3),16+(_o.direction<<3));
         	  }
         	  else {
            	 _g.setColor(16+(_o.direction<<3),16+(_o.direction<<3),255);    
         	  }
         	  // Four random vertical streaks up to 32 pixels high, using random x and length from
         	  // canvas.random.
         	  for (int _i=0;_i<4;_i++) {
         	      int _len=canvas.random(15);
                  _g.fillRect(_o.x+canvas.random(127),_o.y-_len,canvas.random(3),32-(_len<<1));
         	  }
         	  // The outer band is 32-((5-d)<<2) pixels high, centred in a 32-pixel area. d = 5
         	  // fills all 32 rows, and d = 0 leaves 12 rows starting 10 pixels down.
         	  _g.fillRect(_o.x,_o.y+(((5-_o.direction)<<2)>>1),_o.width,32-((5-_o.direction)<<2));
         	  if (_o.level==0) {
            	 _g.setColor(255,90+(_o.direction<<5),90+(_o.direction<<5));
         	  }
         	  else {
            	 _g.setColor(90+(_o.direction<<5),90+(_o.direction<<5),255);    
         	  }
              // The inner band is 16-((5-d)<<1) pixels high, centred in the middle 16 rows. Its
              // colour rises with d, reaching 250 in the tinted channels at d = 5.
              _g.fillRect(_o.x,_o.y+8+(((5-_o.direction)<<1)>>1),_o.width,16-((5-_o.direction)<<1));
         	  break;
         case 809:
         	  if (_o.frame==0) {
         	  	 drawPart(_g,_o,canvas.bossImage,20,0,40,20,0,0,0);         	  	 
         	  }
         	  else {
         	  	 drawPart(_g,_o,canvas.bossImage,60,0,45,19,-2,-2,0);         	  	 
         	  }
         	  drawEffect(_g,_o,3,0);
         	  break;
         	            
         case 850:
         	  _g.setClip(_o.x,_o.y,8,8);
         	  _g.drawImage(canvas.hudIcon,_o.x-16-(_o.frame==1 ? 8 : 0),_o.y-(8+8),Graphics.TOP|Graphics.LEFT);
         	  break; 
         case 851:
              _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);    
              // This case draws from canvas.player, not from _o. In player state 17, frames below
              // 12 draw six lines and later frames draw four passes of the four-line crackle. Any
              // other state draws four shorter lines.
              if ( (canvas.player.state==17) ) {
                 if (canvas.player.frame<12) {
                    for (int _i=0;_i<6;_i++) {
                    	_g.setColor(255,255,0+canvas.random(255));
                        if (canvas.player.active) {
                           // When player.active is true the lines start at player.x+50; otherwise
                           // they start at player.x-24. Both start at player.y+13 and end at
                           // random points near the player.
                           _g.drawLine(canvas.player.x+50,canvas.player.y+13,canvas.player.x+(20+canvas.random(15)),(canvas.player.y+7)+(canvas.random(7)+canvas.random(7)));
                        }
                        else {
                           _g.drawLine(canvas.player.x-24,canvas.player.y+13,canvas.player.x-(10)+canvas.random(15),(canvas.player.y+7)+(canvas.random(7)+canvas.random(7)));
                        }                           
                    }
                 }
                 else {
                      for (int _i=0;_i<4;_i++) {
                          _g.setColor(255,255,0+canvas.random(255));
                          _g.drawLine((canvas.player.x+(canvas.player.active ? 32 : 0))+(canvas.player.active ? 6 : -6),(canvas.player.y-(3+canvas.random(7)))-10,canvas.player.x-(3+canvas.random(7))+(canvas.player.active ? 32 : 0)+(canvas.player.active ? 6 : -6),canvas.player.y-3+canvas.random(3));
                          _g.drawLine((canvas.player.x+(canvas.player.active ? 32 : 0))+(canvas.player.active ? 4 : -4),(canvas.player.y-(3+canvas.random(7)))-2,canvas.player.x-(3+canvas.random(7))+(canvas.player.active ? 32 : 0)+(canvas.player.active ? 2-canvas.random(3) : -2+canvas.random(3)),canvas.player.y+7);
                          _g.drawLine((canvas.player.x+(canvas.player.active ? 32 : 0))+(canvas.player.active ? -1 : 1),(canvas.player.y-(3+canvas.random(7)))+8,canvas.player.x-(3+canvas.random(7))+(canvas.player.active ? 32 : 0)+(canvas.player.active ? -5 : 5),canvas.player.y+18+canvas.random(3));
                          _g.drawLine((canvas.player.x+(canvas.player.active ? 32 : 0))+(canvas.player.active ? -8 : 8),(canvas.player.y-(3+canvas.random(7)))+20,canvas.player.x-(3+canvas.random(7))+(canvas.player.active ? 32 : 0)+(canvas.player.active ? -18-canvas.random(3) : 18+canvas.random(3)),canvas.player.y+28);
                      }    
                 }          
              } 
              else {
                  for (int _i=0;_i<4;_i++) {
                  	_g.setColor(255,255,0+canvas.random(255));
                     if (canvas.player.active) {
                        _g.drawLine(canvas.player.x+50,canvas.player.y+13,canvas.player.x+(30+canvas.random(15)),(canvas.player.y+9)+(canvas.random(7)+canvas.random(3)));
                     }
                     else {
                        _g.drawLine(canvas.player.x-24,canvas.player.y+13,canvas.player.x-20+canvas.random(15),(canvas.player.y+9)+(canvas.random(7)+canvas.random(3)));
                     }                           
                 }
              }        	     
         	  break;
         case 852:
         case 853:
              drawPart(_g,_o,canvas.bulletImage,21,36,10,10,-1,-1,-1); 
              break;
         case 855: 
         case 856:
              // Types 855 and 856 draw a 16-pixel line at y+3 with a darker 8-pixel middle
              // starting at x+4.
              _g.setClip(_o.x,_o.y+(3),16,1);
              _g.setColor(156,186,196);
              _g.fillRect(_o.x,_o.y+(3),16,1);            
              _g.setColor(116,146,156);
              _g.fillRect(_o.x+(1<<2),_o.y+(3),1<<3,1);         
              break;  
         case 1200:
              _g.setClip(_o.x,_o.y,9,10);
              _g.drawImage(canvas.hudIcon,_o.x-((9+6)),_o.y,Graphics.TOP|Graphics.LEFT);
              break;
         case 1201:
         case 1202:  
              _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
              _g.setFont(font);
              // Type 1201 stacks impactWords[frame] vertically one character per row. Type 1202
              // draws bonusTexts[frame] on one centred line. frame must be a valid index into that
              // array.
              if (_o.type==1201) {
                 // Each character moves 1 pixel right and fontHeight-5 pixels down from the one
                 // before.
                 for (int _i=0;_i<GameText.impactWords[_o.frame].length();_i++) {
                 	_g.setColor(0,0,0);	
                    // A black copy one pixel up and left of the coloured letter acts as an
                    // outline, so the outline has to be drawn first.
                    _g.drawString(""+GameText.impactWords[_o.frame].charAt(_i),(_o.x+_i)-1,(_o.y-16)+((fontHeight-5)*_i)-1,Graphics.TOP|Graphics.LEFT);
                    // Here pathX[0..2] holds the red, green and blue of the text, so each value
                    // must be in 0..255, the range Graphics.setColor accepts.
                    _g.setColor(_o.pathX[0],_o.pathX[1],_o.pathX[2]);
                    _g.drawString(""+GameText.impactWords[_o.frame].charAt(_i),_o.x+_i,(_o.y-16)+((fontHeight-5)*_i),Graphics.TOP|Graphics.LEFT);
                 }
              }
              else {
              	 _g.setColor(0,0,0);
                 _g.drawString(""+GameText.bonusTexts[_o.frame],_o.x-1,_o.y-1,Graphics.TOP|Graphics.HCENTER);
                 _g.setColor(_o.pathX[0],_o.pathX[1],_o.pathX[2]);
                 _g.drawString(""+GameText.bonusTexts[_o.frame],_o.x,_o.y,Graphics.TOP|Graphics.HCENTER);
              }              
              break;    
         case 2500:
              _g.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
              for (int _i=0;_i<4;_i++) {
                  // Four light grey vertical streaks, each with random position, length and shade
                  // from canvas.random.
                  _g.setColor(200+canvas.random(31),200+canvas.random(31),200+canvas.random(31)); 
                  _g.fillRect(_o.x+canvas.random(15),_o.y+canvas.random(15),1,(canvas.random(63)+canvas.random(15)));    
              }
              break;          
      }
   }
   
   /**
    * Creates and realizes a MIDI player for each of the two resources. An exception stops at the
    * step that failed, leaving later slots null, and is swallowed. Later calls on a null slot
    * throw inside their own try blocks.
    */
   protected final void loadMusic() {
      InputStream _is;
      try {
         _is=this.getClass().getResourceAsStream("/music1.mid"); 
         players[0]=Manager.createPlayer(_is,"audio/midi");
         players[0].realize();
         _is=this.getClass().getResourceAsStream("/music2.mid"); 
         players[1]=Manager.createPlayer(_is,"audio/midi");
         players[1].realize();
      } 
      catch(Exception ex) {}
   }      
   
   /**
    * Switching off stops both players and always clears musicPlaying, even if a stop throws.
    * Switching on calls playTrack with the current stage.
    */
   protected final void toggleMusic() {
      musicOn=!musicOn;
      if (!musicOn) {
         try {
            for (int _i=0;_i<2;_i++) {
                players[_i].stop();
            }
         } 
         catch(Exception ex) {
            musicPlaying=false;
         }
         musicPlaying=false;
      }
      else {
         playTrack(canvas.stage);
      }	
   }
   
   /**
    * Does nothing with the tick it is given.
    */
   protected final void onTick(int _tick) {
   }
   
   /**
    * Starts the player chosen by _track: below 7 uses slot 0 and 7 or more uses slot 1, so stage 3
    * plays the first piece and stage 8 the second. It does nothing while music is off or already
    * marked as playing, so switching tracks needs musicPlaying to be cleared first.
    */
   protected final void playTrack(int _track) {
      if (musicOn) {
      	 if (musicPlaying) {
      	 	return;
      	 }
         try {
         	// Stops the other player, so only one piece plays at a time.
         	if (_track<7) {
         	   // A failure to stop goes to the empty catch, and setup of the selected player still
         	   // goes ahead.
         	   players[1].stop();     	   
         	}
         	else {
         	   players[0].stop();        	   
         	}
         } 
         catch(Exception ex) {}
         try {
            // Moves the selected player up to the PREFETCHED state, realizing it first if it is
            // still UNREALIZED. Later states are left as they are.
            int _s=players[(_track<7 ? 0 : 1)].getState();
            if (_s==Player.UNREALIZED) {
               players[(_track<7 ? 0 : 1)].realize();
               players[(_track<7 ? 0 : 1)].prefetch();
            }
            else if (_s==Player.REALIZED) {
               players[(_track<7 ? 0 : 1)].prefetch();
            }
         } 
         catch(Exception ex) {
         }
         try {
         	// The player is stopped and rewound to media time 0, so every start plays from the
         	// beginning.
         	players[(_track<7 ? 0 : 1)].stop();
            players[(_track<7 ? 0 : 1)].setMediaTime(0L);
            // In MMAPI a loop count of -1 repeats the media without end.
            players[(_track<7 ? 0 : 1)].setLoopCount(-1);
            players[(_track<7 ? 0 : 1)].start();
            // Set only after start returns without an exception. If any step fails, musicPlaying
            // stays false and a later playTrack call tries again.
            musicPlaying=true;
         } 
         catch (Exception ex) {
         }
      }
   }      
}
