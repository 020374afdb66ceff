/*
 * Runs a MIDlet's front end as a state machine held in gameState, with every piece of state kept
 * in static fields shared with the canvas code. startApp builds the GameScreen canvas, reads the
 * saved settings and starts the canvas thread; update and render are the per-frame entry points
 * and switch on gameState. States 1 to 3 show timed logo screens, each loading its own picture
 * into logoImages and clearing it on exit so the next screen's update reloads. State 5 paints a
 * splash and then loads one image per frame in loadOrder while a bar fills, state 6 turns typed
 * digits into cheat bits, and settings persist as six ints in the record store "eldata".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet instance is handed to GameScreen and used for the display and lifecycle calls, while
 * all game data lives in static fields reachable from both.
 */
public class Elektra extends MIDlet {

    static GameScreen canvas;
    static String versionText;
    /**
     * 0 means startApp has not yet run; going by the transitions and comments here, 1 to 3 are
     * logo screens, 4 waits for a key, 5 is the loading splash, 6 the menu and 7 play.
     */
    static int gameState=0;
    static boolean
        ready=false;
    /**
     * centerX and centerY are the screen halves fixed once in startApp; keyMask is a key bit field
     * tested against 0x20e00 or against zero, and keyCode is -1 when no digit arrived this frame.
     */
    static int
        screenHeight,
        screenWidth,
        centerX,
        centerY,
        count,
        keyMask,
        flags,
        extra,
        keyCode;
    static Image[] images;
    /**
     * Six persisted ints read by loadGame and written by saveGame in index order; index 0 decides
     * canvas.renderer.soundOn.
     */
    static int
        saveData[]={0,0,0,0,0,0};
    /**
     * Number of entries in loadOrder, the divisor loadNextImage uses to scale progress to the
     * range 0 to 256.
     */
    static int
        imageCount;
    /**
     * Millisecond time at which the current logo screen loaded its picture, and the clock its
     * timeouts run from.
     */
    static long
        startTime;
    /**
     * Left edge of the sliding part of the first logo; it starts at screenWidth and moves left one
     * pixel per 16 ms.
     */
    static int
        scrollX;
    /**
     * Slot 0 doubles as the initialization flag for states 1 to 3: null tells that screen's update
     * to load its picture and restart the clock.
     */
    static Image logoImages[]=new Image[2];
    /**
     * splashStage 1 waits for the splash to be painted and stages 2 and 3 load images; progress
     * 256 means every loadOrder entry has been attempted.
     */
    static int
        splashStage=0,
        progress=0;
    static Image
        splashImage=null;
    /**
     * loadIndex is the next position in loadOrder, cheatBuffer holds the last six 4-bit key
     * values, bit i of cheatsFound records that cheatCodes[i] was typed, and timer counts frames
     * down to a playSound(0) call.
     */
    static int
        loadIndex,
        cheatBuffer=0,
        cheatsFound,
        timer=0;
    static Font
        boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM),
        smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    static String
        copyright="\u00a92005 Example Studio, Ltd.",
        website="studio.example/elektra";

    /**
     * Each entry is compared whole against the 24-bit cheatBuffer, so it is matched by six keys
     * typed in a row; its position here picks the bit set in cheatsFound.
     */
    static int cheatCodes[]={
        0x836482,
        0x912014,
        0x869236,
        0x131738,
        0x837443
    };

    /**
     * Filled by loadTexts with exactly this many strings, in the order the file stores them.
     */
    static String
        texts[]=new String[79];

    /**
     * languageNames, selectLabels, exitLabels and languageFiles are parallel arrays of five, all
     * indexed by the language number passed to loadLanguage.
     */
    static String languageNames[]={
        "ENGLISH","FRAN\u00c7AIS","DEUTSCH","ITALIANO","ESPA\u00d1OL"};

    static String selectLabels[]={
        "SELECT","S\u00c9LECT.","AUSW.","SELEZ.","SELEC."};

    static String exitLabels[]={
        "EXIT","QUITT.","VERL.","ESCI","SALIR"};

    static String languageFiles[]={
        "en_utf.txt",
        "fr_utf.txt",
        "de_utf.txt",
        "it_utf.txt",
        "es_utf.txt"
    };

    final static String
        musicPaths[]={
            "/music1.mid",
            ""
        };

    static String
        soundPaths[]={
            "/beep.wav",
            "/e_hit.wav",
            "/e_power.wav",
            "/hit.wav",
            "/jump.wav",
            "/p_health.wav",
            "/power.wav",
            "/sword.wav",
            "/throw.wav"
        };

    /**
     * A path's position here is the slot in images that loadNextImage fills; loadOrder lists each
     * of these 17 slots exactly once.
     */
    final static String
        imagePaths[] = {
            "/logo.png",     // 0
            "/updown.png",   // 1
            "/misc.png",     // 2
            "/weapon.png",   // 3
            "/abby.png",     // 4
            "/elektra.png",  // 5
            "/ninja.png",    // 6
            "/boss1.png",    // 7
            "/boss2.png",    // 8
            "/boss3.png",    // 9
            "/portrait.png", // 10
            "/vine.png",     // 11
            "/foliage.png",  // 12
            "/cutport.png",  // 13
            "/chain.png",    // 14
            "/furn.png",     // 15
            "/shuriken.png"  // 16
        };

    // order in which to load images
    static int
        loadOrder[]={
            2,0,3,1,4,5,6,7,8,9,10,13,14,16,15,11,12
        };

    static short spriteData[]={
        4,37,0,53,60,5,65,86,37,59,5,0,98,64,52,5,66,86,35,58,5,101,88,37,50,5,216,34,38,79,5,156,46,36,26,5,156,72,54,20,5,176,100,40,22,5,176,122,42,18,5,0,0,52,36,5,52,0,48,30,5,100,0,54,28,5,154,0,54,18,5,210,0,44,34,5,130,46,26,42,5,138,92,38,56,5,194,18,14,12,5,0,36,66,62,5,66,30,64,56,5,130,28,64,18,6,228,0,52,44,7,192,0,40,54,4,0,0,38,52,4,38,0,52,60,4,90,0,48,58,4,138,0,62,50,4,200,0,54,48,4,0,60,62,32,4,118,58,38,34,4,156,50,48,28,4,156,78,16,12,4,0,92,56,26,4,204,98,36,28,4,62,60,56,48,4,204,48,52,50,4,70,108,62,30,4,0,120,70,20,4,132,94,72,46,6,0,0,52,52,6,52,0,36,52,6,90,0,50,52,6,140,0,44,54,6,184,0,44,46,6,228,0,52,44,6,0,52,56,18,6,56,52,34,40,6,90,54,58,30,6,148,54,42,28,6,190,46,34,22,6,224,46,56,18,6,0,70,50,16,6,90,84,40,20,6,130,84,72,12,6,250,64,26,34,6,76,92,12,20,6,202,68,12,20,6,214,68,16,16,6,228,84,22,12,6,130,96,32,16,6,162,96,32,16,6,194,96,34,16,6,62,92,14,12,6,230,68,14,12,6,228,98,14,12,7,192,0,40,54,7,112,0,80,40,7,20,0,90,38,7,162,54,70,14,7,120,40,42,32,7,70,40,50,30,7,44,38,26,28,7,190,68,42,40,7,140,72,50,26,7,88,78,52,26,7,58,70,30,38,7,12,38,32,30,7,32,70,26,32,7,0,68,32,32,8,0,0,44,34,8,44,0,24,14,8,44,16,24,14,8,68,0,44,36,8,112,0,64,62,8,178,0,70,58,8,248,0,68,56,8,2,34,42,26,8,44,36,68,18,8,2,60,60,32,8,62,66,48,32,8,124,62,52,36,8,176,58,56,54,8,232,58,84,56,8,106,98,20,16,8,20,92,14,18,8,34,92,28,18,8,62,98,44,14,8,126,98,50,14,9,0,0,60,32,9,60,0,36,52,9,96,0,44,48,9,140,0,50,68,9,190,0,52,54,9,242,0,26,62,9,268,0,44,60,9,13,49,27,47,9,42,52,34,40,9,76,52,32,22,9,88,74,20,14,9,108,48,32,34,9,174,70,20,10,9,194,54,24,38,9,218,62,56,30,9,276,60,36,32,9,126,82,68,14,3,36,0,16,10,3,36,21,13,8,3,30,0,6,36,3,0,0,30,26,3,0,26,12,12,3,12,26,12,12,16,0,0,30,30,2,99,0,13,16,2,110,52,18,20,4,38,0,18,20,2,64,0,18,18,2,82,0,18,18,11,0,0,12,32,11,0,32,12,32,11,14,0,18,28,11,14,28,18,26,11,0,0,12,64,15,0,0,104,58,15,0,58,60,56,15,62,58,54,56,13,0,0,38,64,13,37,0,39,64,13,76,0,34,64,13,110,0,31,64,13,141,0,43,64,13,183,0,35,64,13,218,0,38,64,5,254,0,42,54};

    static short spriteOffsets[]={
16, 0, 0, 17, -2, 52, -1, 0, 0, 2, 0, 0, -1, 0, 0, -1, 0, 0, 3, 6, 0, -1, 0, 0, -1, 0, 0, 142, 0, 0, -1, 0, 0, -1, 0, 0, 12, -9, 6, 6, 7, 34, -1, -9, 6, 14, -3, 0, 9, -15, 34, 17, -13, 48, 15, 2, 3, 8, -3, 45, -1, -5, 5, 13, 11, 0, 8, -6, 18, -1, 11, 0, 10, 7, 0, 9, 1, 34, 17, 2, 49, 11, 8, 0, 7, 25, 27, -1, 8, 0, 4, 5, 0, -1, 5, 0, -1, 5, 0, 12, 0, 0, 7, 16, 28, -1, 0, 0, 5, 0, 0, -1, 0, 0, -1, 0, 0, 18, 0, 0, -1, 0, 0, -1, 0, 0, 19, 0, 0, -1, 0, 0, -1, 0, 0, 20, 0, 0, -1, 0, 0, -1, 0, 0, 23, 0, 0, 31, 1, 50, -1, 0, 0, 24, 0, 0, -1, 0, 0, -1, 0, 0, 25, 0, 0, -1, 0, 0, -1, 0, 0, 26, 0, 2, -1, 0, 0, -1, 0, 0, 29, 0, 0, 28, -18, 16, 31, -10, 46, 34, 0, 0, -1, 0, 0, -1, 0, 0, 35, 0, 0, -1, 0, 0, -1, 0, 0, 36, 0, 0, -1, 0, 0, -1, 0, 0, 37, 0, 0, -1, 0, 0, -1, 0, 0, 29, 0, 0, 27, -15, 6, 31, -9, 46, 30, 0, 0, 32, 20, 19, -1, 0, 0, 33, 0, 0, 27, -19, 0, 31, -12, 40, 38, 0, 8, -1, 0, 0, -1, 0, 0, 33, 0, 0, 32, 9, 20, -1, 0, 0, 46, 0, 0, 49, 0, 34, 62, 2, 52, 39, 0, 0, 62, -22, 47, -1, 0, 0, 40, 0, 0, 62, -13, 47, -1, 0, 0, 41, 0, 0, 62, -18, 47, -1, 0, 0, 45, -6, 0, 51, 12, 16, 62, 9, 28, 43, 0, 0, 62, -3, 40, -1, 0, 0, 46, 0, 0, 54, 0, 40, 62, 0, 49, 47, 0, 0, 52, -9, 22, 62, -2, 38, 47, 0, 0, 50, -6, 30, 62, -5, 41, 42, -2, 0, 51, 14, 34, 62, 14, 46, 44, 0, 0, 63, 0, 36, -1, 0, 0, 48, 0, 0, 62, -5, 20, -1, 0, 0, 53, 0, 0, 64, -18, 0, -1, 0, 0, 46, 0, 0, 49, 0, 34, 56, 1, 45, 39, 0, 0, 59, -18, 44, -1, 0, 0, 40, 0, 0, 60, -9, 44, -1, 0, 0, 41, 0, 0, 61, -14, 44, -1, 0, 0, 45, -6, 0, 51, 12, 16, 57, 8, 24, 43, 0, 0, 57, -4, 37, -1, 0, 0, 46, 0, 0, 54, 0, 40, 56, 0, 41, 47, 0, 0, 52, -9, 22, 59, 0, 33, 47, 0, 0, 50, -6, 30, 57, -6, 37, 42, -2, 0, 51, 14, 34, 56, 14, 41, 44, 0, 0, 55, 0, 28, -1, 0, 0, 48, 0, 0, 56, -5, 13, -1, 0, 0, 53, 0, 0, 58, -18, 0, -1, 0, 0, 75, 0, 0, 71, 2, 36, -1, 0, 0, 65, 0, 0, -1, 0, 0, -1, 0, 0, 75, 0, 0, 72, 2, 38, -1, 0, 0, 66, 0, 0, -1, 0, 0, -1, 0, 0, 67, 0, 0, -1, 0, 0, -1, 0, 0, 76, 0, 0, -1, 0, 0, -1, 0, 0, 77, 0, 0, -1, 0, 0, -1, 0, 0, 78, 0, 0, -1, 0, 0, -1, 0, 0, 70, 0, 0, 74, -14, 30, -1, 0, 0, 70, 0, 0, 73, 0, 30, -1, 0, 0, 69, 0, 0, -1, 0, 0, -1, 0, 0, 68, 0, 0, -1, 0, 0, -1, 0, 0, 82, 0, 0, 81, 3, 36, 80, -1, 50, 85, 0, 0, -1, 0, 0, -1, 0, 0, 84, 0, 0, -1, 0, 0, -1, 0, 0, 83, 0, 0, -1, 0, 0, -1, 0, 0, 90, 0, 0, 96, 9, 34, 80, 9, 48, 89, 0, 0, 97, -15, 32, 80, -12, 42, 96, 18, 36, 91, 0, 0, 80, 18, 50, 92, 0, 4, -1, 0, 0, -1, 0, 0, 79, 0, 0, 80, -1, 34, -1, 0, 0, 89, 0, 0, 81, -2, 32, 80, -6, 46, 93, -21, 33, -1, 0, 0, -1, 0, 0, 89, 0, 0, 81, -2, 32, 80, -6, 46, 94, -20, 35, -1, 0, 0, -1, 0, 0, 89, 0, 0, 81, -3, 32, 80, -10, 46, 95, -26, 27, -1, 0, 0, -1, 0, 0, 86, 0, 0, 96, 0, 24, 80, 0, 38, 88, 0, 0, -1, 0, 0, -1, 0, 0, 87, 0, 0, -1, 0, 0, -1, 0, 0, 106, 0, 0, 109, 2, 29, -1, 0, 0, 104, 0, 0, -1, 0, 0, -1, 0, 0, 103, 0, 0, -1, 0, 0, -1, 0, 0, 102, 0, 2, -1, 0, 0, -1, 0, 0, 112, 0, 0, 111, 5, 13, -1, 0, 0, 101, 0, 0, -1, 0, 0, -1, 0, 0, 112, 0, 0, 107, 2, 20, 110, 0, 40, 100, 0, 0, -1, 0, 0, -1, 0, 0, 112, 0, 0, 107, 2, 20, 110, 0, 40, 99, 0, 0, -1, 0, 0, -1, 0, 0, 113, 0, 0, -1, 0, 0, -1, 0, 0, 114, 0, 0, -1, 0, 0, -1, 0, 0, 105, 0, 0, 98, 3, 38, -1, 0, 0
    };

    public Elektra() {
    }

    protected void startApp() throws MIDletStateChangeException {

        // gameState is 0 only before the first start, so a resume skips building the canvas and
        // loading the settings again.
        if (gameState==0) { // first start

            canvas=new GameScreen(this);
            screenWidth=canvas.getWidth();
            screenHeight=canvas.getHeight();
            centerX=screenWidth/2;
            centerY=screenHeight/2;

            // getAppProperty reads the MIDlet-Version attribute from the application descriptor;
            // the text is drawn under the splash.
            versionText=
                "v"+this.getAppProperty("MIDlet-Version");


            // canvas must exist before loadGame, because loadGame writes canvas.renderer.soundOn.
            loadGame(); // read the saved data from records

            gameState=1; // starts with the logo screen

            canvas.startThread();
        } else {
            // On resume, timer makes update call playSound(0) 15 frames later, unless state 7 is
            // running by then.
            timer=15; // restart the music shortly
        } //endif gameState 0

        // Runs on first start and on every resume, so the canvas is shown again after a pause.
        Display.getDisplay(this).setCurrent(canvas);

    } // end startApp()



    /**
     * Drops every image reference so the heap can reclaim them; images must already have been
     * allocated by initSplash.
     */
    static void clearImages(){
        int i;
        for(i=0;i<imagePaths.length;i++)
            images[i]=null;
    } // end clearImages()



    /**
     * Clearing the thread reference in canvas.loopState is the only teardown done here, and the
     * argument is not used.
     */
    protected void destroyApp(boolean unconditional) {

        canvas.loopState.thread=null;

    } // end destroyApp



    /**
     * notifyDestroyed tells the application manager that the MIDlet has finished, which destroyApp
     * by itself does not.
     */
    void shutdown() {

            destroyApp(false);
            notifyDestroyed();

    } // end shutdown



    /**
     * Nothing is released on pause; a later resume goes through the else branch of startApp.
     */
    protected void pauseApp() {}



    /**
     * Per-frame logic: first the countdown in timer, then the work of the current state.
     */
    static void update() {


        if (timer > 0) {
            timer--;
            // The decrement that reaches exactly 0 triggers one call; after that timer stays 0,
            // because only positive values are decremented.
            if (timer == 0 && gameState != 7)
                canvas.renderer.playSound(0);
        }

        switch (gameState) {

            case 1:
                updateLogo();
            break;

            case 2:
                updateMarvel();
            break;

            case 3:
                updateFox();
            break;

            case 4:
                updateWarning();
            break;

            case 5:
                updateSplash();
            break;

            case 6:
                // collect the last six key digits and match them against the cheat codes
                if (keyCode != -1) {
                    // Example: buffer 0x123456 with key 7 gives 0x1234567, which the mask cuts to
                    // 0x234567, so the oldest digit drops off.
                    cheatBuffer=((cheatBuffer << 4) + keyCode) & 0xffffff;
                    // Every code is tested after every key, so codes that share digits can each
                    // set their bit.
                    for (int i=0; i < cheatCodes.length; i++)
                        if (cheatBuffer == cheatCodes[i])
                            cheatsFound|=(1 << i);
                }
            break;

            case 7:
            break;

        } // end switch

    } // end update()



    /**
     * Per-frame drawing for the intro states; states 6 and 7 draw nothing here.
     */
    static void render(Graphics g) {


        switch (gameState) {

            case 1:
                drawLogo(g);
            break;

            case 2:
                drawMarvel(g);
            break;

            case 3:
                drawFox(g);
            break;

            case 4:
                drawWarning(g);
            break;

            case 5:
                drawSplash(g);
            break;

            case 6:
            break;

            case 7:
            break;

        } // end switch

    } // end render()



    /**
     * Has no effect in any state but 7.
     */
    static void returnToMenu() {

        // Leaving play goes to the menu.
        if (gameState==7) {
            gameState=6; // goes to menu
        }

    } // end returnToMenu()






    /**
     * State 1 loads both pictures on its first frame, then moves to state 2 once the slide is over
     * or a key in mask 0x20e00 is down.
     */
    static void updateLogo() {

        // initialization
        if (logoImages[0] == null) {
            try {
                logoImages[0]=Image.createImage("/mforma0.png");
                logoImages[1]=Image.createImage("/mforma1.png");
            } catch (Exception e) {}
            scrollX=screenWidth;
            // Example for the slide computed below: on a 176-pixel-wide screen, 1600 ms after this
            // point scrollX is 176-(1600>>4)=76.
            startTime=System.currentTimeMillis();
        }

        // animation
        scrollX=screenWidth-(int)((System.currentTimeMillis()-startTime) >> 4);

        // exit

        if (scrollX < -screenWidth || (keyMask & 0x20e00) != 0) {
            // The slide ends when scrollX drops below -screenWidth, after more than 5632 ms on a
            // 176-pixel screen; nulling both slots frees them and makes state 2 load its own
            // picture.
            logoImages[0]=null;
            logoImages[1]=null;
            gameState=2;
        }

    } // end updateLogo



    static void drawLogo(Graphics g) {

        // wait for initialization
        if (logoImages[0] == null)
            return;

        int
            lowerHeight,
            imageY,
            imageLeft,
            imageRight;

        // precalculations
        lowerHeight=logoImages[1].getHeight()-35;
        // lowerHeight is the part of the second picture below its top 35 rows; imageLeft and
        // imageRight bound that picture when centred, with the right bound pulled in by 10 pixels.
        imageY=centerY-17;
        imageLeft=centerX-(logoImages[1].getWidth()>>1)+0;
        imageRight=imageLeft+logoImages[1].getWidth()-10;

        // clears the screen
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // fixed logo
        g.drawImage(
            logoImages[0],
            centerX,
            centerY,
            Graphics.HCENTER|Graphics.VCENTER
        );

        // copyright message
        g.setColor(0xffffff);
        g.setFont(smallFont);
        g.drawString(
            copyright,
            centerX,
            screenHeight+0,
            Graphics.HCENTER|Graphics.BOTTOM
        );

        // scrolling logo
        g.setClip(0, imageY, screenWidth, 35);
        // While scrollX is still right of the picture's left edge, the centred picture shows only
        // to the right of scrollX+38, and a 40-pixel window at scrollX draws the picture's own
        // left part sliding in.
        if (scrollX >= imageLeft) {

            g.clipRect(scrollX+38, imageY, imageRight-(scrollX+38), 35);
            g.drawImage(
                logoImages[1],
                centerX,
                imageY,
                Graphics.HCENTER|Graphics.TOP
            );
            // setClip resets the band first, because clipRect can only narrow the clip already
            // set.
            g.setClip(0, imageY, screenWidth, 35);
            g.clipRect(scrollX, imageY, 40, 35);
            g.drawImage(
                logoImages[1],
                scrollX,
                imageY,
                Graphics.TOP|Graphics.LEFT
            );

        } else {

            // Once scrollX has passed imageLeft, the band shows the whole centred picture.
            g.drawImage(
                logoImages[1],
                screenWidth>>1,
                imageY,
                Graphics.TOP|Graphics.HCENTER
            );

            // The lower part opens outward from the centre: with imageLeft 40 and scrollX 20 the
            // gap is 20, so white lines are drawn at centerX-21 and centerX+20 and the clip spans
            // the 42 pixels between them.
            if (lowerHeight != 0) {
                g.setColor(0xffffff);
                g.setClip(
                    centerX-(imageLeft-scrollX)-1,
                    imageY+35,
                    2+((imageLeft-scrollX)<<1),
                    lowerHeight
                );
                g.fillRect(
                    centerX-(imageLeft-scrollX)-1,
                    imageY+35,
                    1,
                    lowerHeight
                );
                g.fillRect(
                    centerX+(imageLeft-scrollX),
                    imageY+35,
                    1,
                    lowerHeight
                );
                // Drawn under that clip, which starts 35 rows down, so only the picture's lower
                // part between the two lines shows.
                g.drawImage(
                    logoImages[1],
                    centerX,
                    imageY,
                    Graphics.HCENTER|Graphics.TOP
                );
            }

        } // endif

    } // end drawLogo



    /**
     * State 2 waits 4000 ms or a key in mask 0x20e00, then moves to state 3; clearing slot 0 makes
     * state 3 load its own picture.
     */
    static void updateMarvel() {

        // initialization
        if (logoImages[0] == null) {
            try {
                logoImages[0]=Image.createImage("/marvel.png");
            } catch (Exception e) {}
            startTime=System.currentTimeMillis();
        }

        // animation
        scrollX=screenWidth-(int)((System.currentTimeMillis()-startTime) >> 4);

        // exit

		if (
		    System.currentTimeMillis()-startTime> 4000 ||
		    (keyMask & 0x20e00) != 0
		  ) {
            logoImages[0]=null;
            gameState=3;
        }

    } // end updateMarvel



    static void drawMarvel(Graphics g) {

        // wait for initialization
        if (logoImages[0] == null)
            return;

        // Resets the clip to the full screen, because drawing state 1 leaves it narrowed to a
        // band.
        g.setClip(0, 0, screenWidth, screenHeight);

        // clears the screen
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

		// marvel logo
        g.drawImage(
            logoImages[0],
            centerX,
            0,
            Graphics.HCENTER|Graphics.TOP
        );

        // copyright message
        g.setColor(0xffffff);

        String text="Marvel, Elektra\\TM & \u00a9 2005 Marvel Characters, Inc.\\All rights reserved.\\www.marvel.com.\\Licensed by Marvel Characters, Inc.";

    } // end drawMarvel



    /**
     * State 3 works like state 2, but calls initSplash before switching to state 5, so the images
     * array and splashStage are ready when state 5 first updates and draws.
     */
    static void updateFox() {

        // initialization
        if (logoImages[0] == null) {
            try {
                logoImages[0]=Image.createImage("/fox.png");
            } catch (Exception e) {}
            startTime=System.currentTimeMillis();
        }

        // animation
        scrollX=screenWidth-(int)((System.currentTimeMillis()-startTime) >> 4);

        // exit

		if (
		    System.currentTimeMillis()-startTime> 4000 ||
		    (keyMask & 0x20e00) != 0
		  ) {
            logoImages[0]=null;
            initSplash();
            gameState=5;
        }

    } // end updateFox



    static void drawFox(Graphics g) {

        // wait for initialization
        if (logoImages[0] == null)
            return;

        g.setClip(0, 0, screenWidth, screenHeight);

        // clears the screen
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

		// fox logo
        g.drawImage(
            logoImages[0],
            centerX,
            20,
            Graphics.HCENTER|Graphics.TOP
        );

        // copyright message
        g.setColor(0xffffff);
    } // end drawFox



    /**
     * Any key bit at all leaves state 4 for state 5.
     */
    static void updateWarning() {

        if (keyMask!=0)
            gameState=5;

    } // end updateWarning



    static void drawWarning(Graphics g) {

        g.setClip(0, 0, screenWidth, screenHeight);

        // clears the screen
        g.setColor(0);
        g.fillRect(0,0,screenWidth,screenHeight);

        g.setColor(0xffffff);


    } // end drawWarning



    /**
     * Allocates one slot per imagePaths entry and rewinds the loader; splashStage 1 keeps
     * updateSplash idle until drawSplash has painted the splash.
     */
    static void initSplash() {


        images=new Image[imagePaths.length];

        try {
            splashImage=Image.createImage("/splash.png");
        } catch (Exception e) {}

        imageCount=loadOrder.length;
        splashStage=1;
        progress=0;
        loadIndex=0;

    } // end initSplash



    /**
     * Stages 2 and 3 both load one image per frame; stage 2 watches only for passing the halfway
     * mark of 128, and stage 3 for completion at 256.
     */
    static void updateSplash() {

        switch (splashStage) {

            case 2:
                progress=loadNextImage();
                if (progress >128)
                    splashStage=3;
            break;

            case 3:
                progress=loadNextImage();

                // 256 is reached only when loadIndex equals imageCount, since (n<<8)/n is exactly
                // 256; the state change then stops further calls past the end of loadOrder.
                if (progress == 256) {

                    // The sound bank is loaded only after every image, and the title music follows
                    // 15 frames later.
                    // start the title music shortly
                    timer=15;
                    gameState=6; // goes to menu

                }
            break;

        } // end switch

    } // end updateSplash



    static void drawSplash(Graphics g) {

        // The bar sits 10 pixels in from each side, at fixed rows 185 to 201 whatever the screen
        // height.
        int baseWidth=screenWidth-20;

        // render splash if present
        if (splashStage==1 && splashImage!=null) {

            g.setClip(0, 0, screenWidth, screenHeight);

                // clears the bar at the top
            g.setColor(0);
            g.fillRect(0,0,screenWidth,32);
            g.drawImage(splashImage,0,32,Graphics.TOP|Graphics.LEFT);

                // put the version id under the splash message
            g.setFont(smallFont);
            g.setColor(0xffffff);
            g.drawString(
                versionText,
                10,
                183,
                Graphics.LEFT|Graphics.BOTTOM);

            // Advancing here, only after the splash has been painted, is what lets updateSplash
            // start loading; later frames repaint just the bar.
            splashStage=2;

        } // endif

        // show loading bar if past initial splash
        if (splashStage>1) {
                // bar background
            g.setColor(0x400000);
            g.fillRect(10, 185, baseWidth, 16);

                // coloured bar
            g.setColor(0xc02020);
            // The width scales progress out of 256: with screenWidth 176, baseWidth is 156 and
            // progress 128 gives 78 pixels.
            g.fillRect(10, 185, (progress*baseWidth)>>8, 16);
            g.setColor(0xe04040);
            g.fillRect(10, 187, (progress*baseWidth)>>8, 12);

                // bar border
            g.setColor(0);
            g.drawRect(10, 185, baseWidth, 16);

                // progress description
            g.setColor(0xffffff);
            g.setFont(boldFont);
            // Same scale, so progress 128 shows 50% and 256 shows 100%.
            int percent=(progress*100)>>8;
            g.drawString(
                percent+"%",
                centerX,
                186,
                Graphics.TOP|Graphics.HCENTER);

        } // endif

    } // end drawSplash



    /**
     * Loads the image at the next loadOrder position and returns the share done out of 256; with
     * 17 entries the first call returns 256/17=15, the ninth 2304/17=135 (ending stage 2) and the
     * seventeenth 4352/17=256.
     */
    static int loadNextImage() {

        int i=loadOrder[loadIndex];

        try {
            images[i]=Image.createImage(imagePaths[i]);
        } catch (Exception e) {
            // A failed load leaves that slot null but still counts toward progress, so loading
            // goes on.
            System.out.println("Missing file "+imagePaths[i]);
        }

        loadIndex++;
        return (loadIndex<<8)/imageCount;

    } // end loadNextImage



    /**
     * n must be 0 to 4, the same index used for languageNames.
     */
    static void loadLanguage(int n) {

        loadTexts(languageFiles[n]);

    } // end loadLanguage



    /**
     * Reads texts.length strings with readUTF, each a two-byte length followed by modified UTF-8.
     */
    static void loadTexts(String path) {

		DataInputStream stream=null;
		try {

			// canvas must already exist, because its class is used to find the resource.
			stream=new DataInputStream(canvas.getClass().getResourceAsStream(path));
            int i;

			for (i=0;i<texts.length;i++)
                texts[i]=stream.readUTF();

            System.gc(); // assist in releasing encoded data stream

			} catch (Exception e) {}
		// Any failure stops the reading and leaves the entries not yet read with their earlier
		// values; the close sits outside the first try so it also runs after a failure.
		try { stream.close(); } catch (Exception e) {}

    } // end loadTexts



    /**
     * Opens or creates "eldata", reads record 1 into saveData, then copies saveData[0] into the
     * sound flag; canvas must exist before this runs.
     */
    static void loadGame() {

        RecordStore store=null;

        // Open the record store
		try	{
			store=
                RecordStore.openRecordStore("eldata",true);
		} catch (Exception e) {
            System.out.println("Can't load saved data");
            return;
        }

		try {
		    // An empty store returns before the sound sync, so soundOn keeps its current value;
		    // the finally block still closes the store.
		    if (store.getNumRecords()==0) {
                System.out.println("No Save Data");
			    return;
		    }
            // read the saved data
            DataInputStream dis=new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int i=0; i<6; i++) // loading all items
                saveData[i]=dis.readInt();

        } catch (Exception e) {
            // A short or unreadable record keeps the ints read so far, while the rest of saveData
            // is unchanged.
            System.out.println ("Load Error");
        } finally {
            try { store.closeRecordStore(); } catch (Exception e) {}
        }

        // "syncronize" settings
        if (saveData[0]==0)
            canvas.renderer.soundOn=false; // music (sound)
        else
            canvas.renderer.soundOn=true; // music (sound)

    } // end loadGame



    /**
     * Serialises the six saveData ints as 24 bytes and stores them in "eldata".
     */
    static void saveGame() {

        RecordStore store=null;

        // Open the record store
        try {
            store=
               RecordStore.openRecordStore("eldata",true);
        } catch (Exception e) {
            System.out.println("Record Error");
            return;
        }

        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(baos);
        try {
            int i;
            for (i=0; i<6; i++) // saving all items
                dos.writeInt(saveData[i]);
        } catch (IOException e) {
            System.out.println("Save Error #1");
            return;
        }

        // Write the saved data to the store.
        byte[] record=baos.toByteArray();
        try {
            // An existing record 1 is overwritten so the store does not grow; an empty store gets
            // the record added, and in a new store the first record added gets id 1, the id
            // loadGame reads.
            if (store.getNumRecords()>0)
                store.setRecord(1, record, 0, record.length);
            else
                store.addRecord(record, 0, record.length);
        } catch (RecordStoreException e) {
            System.out.println("Save Error #2");
            return;
        } finally {
            try { store.closeRecordStore(); } catch (Exception e) {}
        }

        System.out.println("Save complete");

    } // end saveGame()

} // end class Elektra
