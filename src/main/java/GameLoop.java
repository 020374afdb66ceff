/**
 * Main game loop handling timing and state management
 */
final class GameLoop implements Runnable {
    //==============================================================================
    // CONSTANTS
    //==============================================================================

    // Timing constants
    private static final long NORMAL_FRAME_DELAY = 111; 
    /**
     * Intro and end screens move on once counter exceeds this, after 21 counted frames.
     */
    private static final int USER_RESPONSE_DELAY_FRAMES = 20; 

    // Frame timing states
    private static final int FRAME_TIMING_INTERVAL = 3; 
    private static final int FRAME_TIMING_TOTAL = 4; 

    // Game states
    private static final int STATE_GAME_START = 0;
    private static final int STATE_GAMEPLAY = 5;
    private static final int STATE_GAME_END = 6;

    // Menu and screen states: each pass only repaints
    private static final int STATE_MENU = 2;
    private static final int STATE_SCREEN = 1;

    //==============================================================================
    // MEMBER VARIABLES
    //==============================================================================

    // Core references
    private GameScreen game;
    public Thread thread;
    public int state;

    // Timing tracking
    private long workTime = 0;
    private long passStart = 0;

    // Animation sequence control
    protected int counter = 0; 
    protected boolean firstPending = true;   
    protected boolean secondPending = true;  
    protected boolean thirdPending = true;  

    // Vertical scroll of the intro text, -1 once it has all been shown
    public int textScrollY = -1;

    // Frame timing history
    private long[] averageList = {100L, 100L, 100L, 100L};

    // Exposed average time for external access
    protected long timeAverage = 100L;

    //==============================================================================
    // CONSTRUCTOR
    //==============================================================================

    public GameLoop(GameScreen mainGame) {
        game = mainGame;
        thread = null;
    }

    //==============================================================================
    // MAIN GAME LOOP
    //==============================================================================

    public final void run() {
        // Do nothing while the painting flag is set
        if (game.painting)
            return;

        Thread currentThread = Thread.currentThread();

        // The loop ends after the current pass once thread is set to null or to another thread.
        while(thread == currentThread) {
            // Update frame timing history
            for(int i = 0; i < FRAME_TIMING_INTERVAL; i++)
                averageList[i] = averageList[i+1];

            // Ensure no excessively short frame times
            averageList[FRAME_TIMING_TOTAL-1] = (workTime < NORMAL_FRAME_DELAY) 
                ? NORMAL_FRAME_DELAY : workTime;

            // Addition binds tighter than the shift, so this is the mean of four entries, for
            // example 100+100+100+111=411, and 411>>2 gives 102. Once the initial 100s are shifted
            // out, every entry is at least 111.
            timeAverage = averageList[0] + averageList[1] + averageList[2] + averageList[3] >> 2;

            try { 
                // The sleep pads this pass's work time up to the average. A negative value would
                // make sleep throw, and the catch below would then end the loop.
                Thread.sleep(timeAverage - workTime < 0 ? 0 : timeAverage - workTime); 
            } catch (Exception e) { 
                // An interrupt ends run, and with it the loop.
                return; 
            }

            // passStart marks the end of the sleep, so workTime measures only update and paint
            // work.
            passStart = System.currentTimeMillis();

            // Main state handling
            switch(state) {
            case STATE_MENU:
                game.repaint();
                game.serviceRepaints();
                break;

            case STATE_SCREEN:
                game.repaint();
                game.serviceRepaints();
                break;

            case STATE_GAME_START:
                // Show each intro screen for a number of frames
                if (counter <= USER_RESPONSE_DELAY_FRAMES) {
                    // Initial render
                    if (counter == 0) {
                        game.repaint();
                        game.serviceRepaints();
                    }

                    // Count frames only once the logo wipe and the text scroll are done
                    if (game.logoWipeDone && textScrollY == -1)
                        counter++;

                } else {
                    // Handle intro sequence first time
                    if (firstPending) {
                        // Each intro step resets counter, and the next branch runs when counter
                        // passes the limit again. The flags fix the order: first, second, third,
                        // then leave.
                        counter = 0;
                        game.logoImage = null;
                        game.loadHelp(15);
                        game.enemyImage = game.renderer.loadImage("marvel.png");
                        game.screenState = 33;
                        state = STATE_GAME_START;
                        firstPending = false;
                    } 
                    // Handle second intro sequence
                    else if (secondPending) {
                        counter = 0;
                        game.enemyImage = null;
                        game.loadHelp(16);
                        game.pageImage = game.renderer.loadImage("fox.png");
                        game.screenState = 28;
                        state = STATE_GAME_START;
                        secondPending = false;
                    } 
                    // Handle third intro sequence
                    else if (thirdPending) {
                        counter = 0;
                        thirdPending = false;
                        game.screenState = 36;
                        state = STATE_GAME_START;
                    } 
                    // Leave the intro
                    else {
                        game.enemyImage = null;
                        game.stepCounter = -3;
                        game.loadMenuImages((byte)5);
                        // From here each pass only repaints until state is set to another value.
                        state = STATE_SCREEN;
                    }
                    game.repaint();
                    game.serviceRepaints();
                }
                break;

            case STATE_GAMEPLAY:
                game.updateTick();

                // Rechecked so that a state change made during updateTick skips this repaint.
                if (state == STATE_GAMEPLAY) {
                    game.repaint();
                    game.serviceRepaints();
                }

                // Sprites update after painting, so each drawn frame shows positions from before
                // this call.
                game.removeDeadSprites();
                break;

            case STATE_GAME_END:
                // Exit after a short delay
                if (counter <= USER_RESPONSE_DELAY_FRAMES) {
                    // Counter is not reset on entering this state, so the delay counts from its
                    // current value.
                    counter++;
                } else {
                    game.exitApp();
                }
                break;
            }

            // Work time of this pass, used for the next pass's average and sleep.
            workTime = System.currentTimeMillis() - passStart;
        }
    }
}
