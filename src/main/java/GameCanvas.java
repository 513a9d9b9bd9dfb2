/*
 * Runs a game on one full-screen canvas as a frame-driven state machine. The run loop calls
 * applyRequestedState, update and leaveCurrentState once per frame while running is set, and pads
 * each frame to at least 100 ms by yielding. Screens change by writing requestedState: update and
 * the key handlers set it, leaveCurrentState runs the old state's exit hook that same frame, and
 * the next frame's applyRequestedState runs the new state's entry hook and commits currentState.
 * paint draws whatever currentState says. The painting flag makes update wait while a paint is in
 * progress. Key events turn raw codes into keyAction and then call the current state's handler at
 * once.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable
{

    public static byte scratchByte = 0;
    public static Random random;
    /**
     * Frame counter advanced by update and reset to 0 on every state change; drawArrow uses its
     * low three bits for its pulse.
     */
    public static int tick = 0;
    /**
     * Per-state counter: the logos use it to pick an image, the exit state counts it down from 20,
     * and the game-over state counts it up to 21.
     */
    public static int timer = 0;
    private static long frameStartMillis;
    /**
     * While keyHeld is set, update copies keyAction into latchedKey every sixth frame, counting
     * frames in holdFrames.
     */
    public boolean keyHeld;
    public int holdFrames;
    /**
     * Logical key set by keyPressed: 2, 4, 6 and 8 are directions, 5 is fire in the game, -6 is
     * confirm, 3 comes from the right soft key, and 35 and 42 pass through for # and *.
     */
    public static int keyAction = 0;
    /**
     * Lasts one frame only, because update clears it after dispatching.
     */
    public static int latchedKey = 0;
    Display display;
    private Main main;
    public int previousState;
    public int musicTrack;
    public boolean running;
    /**
     * Volatile because hideNotify and showNotify change it from the UI event thread while the loop
     * thread reads it.
     */
    public volatile boolean paused;
    public int requestedState;
    /**
     * Starts at -1, so the first frame differs from requestedState and runs initLogo.
     */
    public int currentState;
    public volatile boolean painting;
    public byte musicState;
    public byte spareByte;
    public byte continueSaved;
    private boolean yesSelected;
    public Image logoImage;
    public Image backgroundImage;
    public Image textImage;
    public Image iconImage;
    public Image gameOverImage;
    public RspImageLoader imageCache;
    public MidiPlayer music;
    public TitleScreen titleScreen;
    public GameScreen gameScreen;
    public SelectMenuScreen menuScreen;
    public HelpScreen helpScreen;
    public MeterScreen soundScreen;
    /**
     * The loading bar fills progressWidth = loadedSteps * 148 / loadSteps pixels inside a
     * 152-pixel outline.
     */
    public int loadSteps;
    public int loadedSteps;
    public int progressWidth;
    /**
     * Both come from the one-byte settings record; musicOn is true exactly when volume is above
     * zero.
     */
    public boolean musicOn;
    public byte volume;
    public static RecordStoreHelper saveStore;
    public static boolean gameStarted;
    /**
     * One vertical offset per line of scrolling about text; the scroll loops cover every entry
     * except the last.
     */
    public int[] rowOffsets;

    /**
     * Builds the shared helpers and the menu-side screens up front and queues the logo state. The
     * game screen is only created when a game starts.
     */
    public GameCanvas(Main main0, Display display0)
    {
        rowOffsets = new int[GameConstants.ABOUT_TEXT.length];
        volume = 5;
        display = display0;
        main = main0;
        currentState = -1;
        requestedState = GameConstants.STATE_LOGOS;
        keyHeld = false;
        holdFrames = 0;
        keyAction = 0;
        latchedKey = 0;
        imageCache = new RspImageLoader();
        saveStore = new RecordStoreHelper("Game");
        titleScreen = new TitleScreen(this);
        menuScreen = new SelectMenuScreen(this);
        helpScreen = new HelpScreen(this);
        soundScreen = new MeterScreen(this);
        gameStarted = false;
        music = new MidiPlayer(1);
        musicState = 0;
        painting = false;
        resume();
    }

    /**
     * Releases the game screen only when no game is in progress, so a running game survives this
     * call.
     */
    public void disposeGameScreen()
    {
        if(!gameStarted && gameScreen != null)
        {
            gameScreen.release();
            gameScreen = null;
        }
    }

    public void resume()
    {
        running = true;
        paused = false;
    }

    public void stopLoop()
    {
        running = false;
    }

    /**
     * When the canvas is hidden, the loop pauses. If music is on, the current player is stopped
     * and closed, and a new player for musicTrack is built at the current volume. If a game is
     * running, its key state is cleared and the menu is queued with item 1 selected, so the player
     * does not come back to a live game.
     */
    protected void hideNotify()
    {
        paused = true;
        if(musicOn)
        {
            if(music != null)
            {
                music.stop();
                music.close();
                musicState = 2;
            }
            // Runs even when music was null, so a player always exists afterwards while musicOn is
            // set.
            music = new MidiPlayer(musicTrack);
            music.setVolume(volume);
        }
        if(gameStarted)
        {
            gameScreen.keyState = 0;
            menuScreen.selectedIndex = 1;
            requestedState = GameConstants.STATE_MENU;
        }
    }

    protected void showNotify()
    {
        paused = false;
    }

    public void run()
    {
        while(running) 
        {
            if(!paused)
            {
                frameStartMillis = System.currentTimeMillis();
                applyRequestedState();
                update();
                leaveCurrentState();
                // Waits out the rest of the 100 ms frame, so the loop runs at about 10 frames a
                // second at most. A frame that overruns simply starts the next one late.
                while(System.currentTimeMillis() - frameStartMillis < 100L) 
                {
                    Thread.yield();
                }
            }
        }
    }

    public void applyRequestedState()
    {
        // While in the game state, this runs every frame before the change check, not only on
        // entry.
        if(currentState == GameConstants.STATE_GAME)
            if(gameScreen != null)
                gameScreen.enterNextScreen();
        if(requestedState == currentState)
        {
            return;
        } 
        // Resetting the counters and key latches means each state starts with tick 0 and no
        // leftover key press.
        tick = 0;
        holdFrames = 0;
        keyAction = 0;
        latchedKey = 0;
        switch(requestedState)
        {
        case GameConstants.STATE_LOGOS:
            initLogo();
            break;
        case GameConstants.STATE_LOADING:
            initLoading();
            break;
        case GameConstants.STATE_TITLE:
            enterTitle();
            break;
        case GameConstants.STATE_MENU:
            enterMenu();
            break;
        case GameConstants.STATE_GAME:
            enterGameScreen();
            break;
        case GameConstants.STATE_HELP:
            enterHelp();
            break;
        case GameConstants.STATE_SOUND:
            enterSound();
            break;
        case GameConstants.STATE_QUIT_CONFIRM:
            enterQuitConfirm();
            break;
        case GameConstants.STATE_EXIT:
            startExitCountdown();
            break;
        case GameConstants.STATE_ABOUT:
        	initScrollRows();
            break;
        case GameConstants.STATE_GAME_OVER:
            initGameOver();
            break;
        // Pause and save have no entry hook, but the code below still commits them as
        // currentState.
        case GameConstants.STATE_PAUSE:
        case GameConstants.STATE_SAVE:
        default:
            break;
        }
        currentState = requestedState;
    }
	
	public void update()
    {
        // Waits for any paint in progress to finish, so the state is not changed while it is being
        // drawn.
        while(painting) 
            continue;
        int nextState = -1;
        // tick counts 0, 1, ... 2520 and then goes back to 0.
        if(tick < 2520)
            tick++;
        else
            tick = 0;
        if(keyHeld)
        {
            holdFrames++;
            // For example, with a key held holdFrames reaches 6 on the sixth frame; latchedKey
            // then takes keyAction and the count restarts.
            if(holdFrames > 5)
            {
                latchedKey = keyAction;
                holdFrames = 0;
            }
        }
        switch(currentState)
        {
        case GameConstants.STATE_LOGOS:
            nextState = updateLogo();
            break;
        case GameConstants.STATE_LOADING:
            nextState = startLoading();
            break;
        case GameConstants.STATE_TITLE:
            nextState = updateTitle();
            break;
        case GameConstants.STATE_MENU:
            nextState = updateMenu();
            break;
        case GameConstants.STATE_GAME:
            nextState = updateGameScreen();
            break;
        case GameConstants.STATE_HELP:
            nextState = updateHelp();
            break;
        case GameConstants.STATE_SOUND:
            nextState = updateSound();
            break;
        case GameConstants.STATE_QUIT_CONFIRM:
            nextState = updateQuitConfirm();
            break;
        case GameConstants.STATE_EXIT:
            nextState = updateExitCountdown();
            break;
        case GameConstants.STATE_ABOUT:
	        nextState = scrollRows(); //滚动字幕
          
        	break;
        case GameConstants.STATE_GAME_OVER:
            nextState = updateGameOver();
            break;
        case GameConstants.STATE_PAUSE:
        case GameConstants.STATE_SAVE:
        default:
            break;
        }
        // A handler returns -1 to stay in its state. Any other value becomes the request that
        // applyRequestedState commits next frame.
        if(nextState != -1)
            requestedState = nextState;
        latchedKey = 0;
        // repaint only asks for a paint; paint runs later on the UI thread and sets painting for
        // the length of the draw.
        repaint();
    }

    protected void paint(Graphics g)
    {
        painting = true;
        switch(currentState)
        {
            default:
                break;

            case GameConstants.STATE_LOGOS:
                drawLogo(g);
                break;

            case GameConstants.STATE_LOADING:
                drawLoading(g);
                break;

            case GameConstants.STATE_TITLE:
                drawTitle(g);
                break;

            case GameConstants.STATE_MENU:
                drawMenu(g);
                break;

            case GameConstants.STATE_GAME:
                drawGameScreen(g);
                break;

            case GameConstants.STATE_HELP:
                drawHelp(g);
                break;

            case GameConstants.STATE_SOUND:
                drawSound(g);
                break;

            case GameConstants.STATE_QUIT_CONFIRM:
                drawQuitConfirm(g);
                break;

            case GameConstants.STATE_EXIT:
                drawExitMessage(g);
                break;

            case GameConstants.STATE_ABOUT:
            	drawScrollRows(g); //字幕绘制
            	break;
            case GameConstants.STATE_GAME_OVER:
                drawGameOver(g);
                break;

            case GameConstants.STATE_PAUSE:
            case GameConstants.STATE_SAVE:
                break;
        }
        painting = false;
    }

    /**
     * Runs only when a change is pending, while currentState still holds the old state, so exit
     * hooks always come before the next state's entry hook. Only the menu and the game have exit
     * work.
     */
    public void leaveCurrentState()
    {
        if(requestedState == currentState)
        {
            return;
        }
        switch(currentState)
        {
        case GameConstants.STATE_MENU:
            leaveMenu();
            break;
        case GameConstants.STATE_GAME:
            leaveGameScreen();
            break;
        case GameConstants.STATE_HELP:
        case GameConstants.STATE_SOUND:
        case GameConstants.STATE_QUIT_CONFIRM:
        case GameConstants.STATE_EXIT:
        case GameConstants.STATE_PAUSE:
        case GameConstants.STATE_SAVE:
        default:
            break;
        }
    }

    /**
     * Digit codes 50, 52, 54 and 56 are the characters '2', '4', '6' and '8'. The arrow codes -1
     * to -4 map to the same directions. Code 53 ('5') and the centre key -5 mean fire inside the
     * game and confirm (-6) elsewhere.
     */
    public void keyPressed(int i)
    {
        switch(i){
        case 54:
            keyAction = 6;
            break;

        case 52:
            keyAction = 4;
            break;

        case 50:
            keyAction = 2;
            break;

        case 56:
            keyAction = 8;
            break;

        case 53:
            if(currentState == GameConstants.STATE_GAME)
                keyAction = 5;
            else
                keyAction = -6;
            break;

        case -5:
            if(currentState == GameConstants.STATE_GAME)
                keyAction = 5;
            else
                keyAction = -6;
            break;

        case -6:
            keyAction = -6;
            break;

        case -7:
            keyAction = 3;
            break;

        case -1:
            keyAction = 2;
            break;

        case -2:
            keyAction = 8;
            break;

        case -3:
            keyAction = 4;
            break;

        case -4:
            keyAction = 6;
            break;

        case 35:
            keyAction = 35;
            break;

        case 42:
            keyAction = 42;
            break;

        default:
            break;
        }
        // Handlers run straight away on the event thread with the new keyAction, and they usually
        // act by setting requestedState.
        switch(currentState)
        {
        default:
            break;

        case GameConstants.STATE_LOGOS:
            advanceOnKey();
            break;

        case GameConstants.STATE_TITLE:
            handleTitleKey();
            break;

        case GameConstants.STATE_MENU:
            handleMenuKey();
            break;

        case GameConstants.STATE_GAME:
            handleGameKey();
            break;

        case GameConstants.STATE_HELP:
            handleHelpKey();
            break;

        case GameConstants.STATE_SOUND:
            handleSoundKey();
            break;

        case GameConstants.STATE_QUIT_CONFIRM:
            handleQuitConfirmKey();
            break;
        case GameConstants.STATE_ABOUT:
        	handleScrollKey(); /*按键事件*/
        	break;
        case GameConstants.STATE_EXIT:
        case GameConstants.STATE_PAUSE:
        case GameConstants.STATE_SAVE:
        case GameConstants.STATE_GAME_OVER:
            break;
        }
    }

    /**
     * Arrow releases set keyAction again so the game's release handler can see which direction
     * ended. Hold tracking is cleared only when keyHeld was set.
     */
    public void keyReleased(int i)
    {
        switch(i)
        {
        default:
            break;

        case -1:
            keyAction = 2;
            break;

        case -2:
            keyAction = 8;
            break;

        case -3:
            keyAction = 4;
            break;

        case -4:
            keyAction = 6;
            break;
        }
        switch(currentState)
        {
        default:
            break;

        case GameConstants.STATE_GAME:
            releaseGameKey();
            break;
        }
        if(keyHeld)
        {
            holdFrames = 0;
            keyHeld = false;
            keyAction = 0;
            latchedKey = 0;
        }
    }

    private void initLogo()
    {
        timer = 0;
    }

    /**
     * Loads a new image every 16 frames. Its name is Logo plus (timer / 16 + 1): timer 0 loads
     * Logo1, timer 16 loads Logo2, and so on. The first name that yields no image moves on to
     * loading.
     */
    private int updateLogo()
    {
        if((timer & 0xf) == 0)
        {
            logoImage = imageCache.loadImage((new StringBuffer()).append("Logo").append((timer >> 4) + 1).toString());
            if(logoImage == null)
                return GameConstants.STATE_LOADING;
        }
        timer++;
        return -1;
    }

    private void drawLogo(Graphics g)
    {
        if(logoImage == null) return;
        // The first logo sits on black and the second on white. Later logos get no background
        // fill.
        switch((timer >> 4) + 1)
        {
        case 1: 
        	g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
        	break;

        case 2: 
        	g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
        
        	break;
        }
        // The shift binds looser than the minus, so this is (176 - width) / 2, centring the image
        // on the 176x208 screen. Anchor 20 is TOP|LEFT.
        g.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 208 - logoImage.getHeight() >> 1, 20);
    }

    private void advanceOnKey()
    {
        // keyPressed never assigns -1, so any key pressed during the logos skips ahead to loading.
        if(keyAction != -1)
            requestedState = GameConstants.STATE_LOADING;
    }

    private void initLoading()
    {
        loadSteps = 3;
        loadedSteps = 0;
        progressWidth = 0;
    }

    /**
     * All assets load at once inside a single frame, and the next state is always the title.
     */
    private int startLoading()
    {
        loadAssets();
        return GameConstants.STATE_TITLE;
    }

    public void drawLoading(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xbbbbbb);
        // Anchor 33 is HCENTER|BOTTOM, so the text ends just above the bar outline at y 106.
        g.drawString(GameConstants.LOADING_MESSAGES[0], 88, 102, 33);
        g.setColor(0xffffff);
        g.drawRect(12, 106, 152, 12);
        for(int i = 0; i < progressWidth; i++)
        {
            // Gives a repeating shade ramp 64 pixels wide. At i = 0, c = 64 + (32 << 2) = 192. At
            // i = 32, c = 64, the darkest value. It climbs back to 188 at i = 63.
            int c = 64 + (Math.abs(32 - (i & 0x3f)) << 2);
            g.setColor(c, c, c);
            g.fillRect(14 + i, 108, 1, 9);
        }

    }

    public void advanceLoading()
    {
        loadedSteps++;
        // With loadSteps 3 the bar grows to 49, 98 and then 148 pixels.
        progressWidth = (loadedSteps * 148) / loadSteps;
        repaint();
    }

    /**
     * Counts three loading steps around the image loads, then reads settings record 1. If the
     * record is missing, it sets volume 5 with music on and writes that byte back, so later starts
     * find it.
     */
    public void loadAssets()
    {
        advanceLoading();
        backgroundImage = imageCache.loadImage("beijing");
        textImage = imageCache.loadImage("wenzi_01");
        iconImage = imageCache.loadImage("icon.png");
        advanceLoading();
        logoImage = imageCache.loadImage("title");
        advanceLoading();
        byte data[] = saveStore.loadRecord(1);
        if(data == null)
        {
            data = new byte[1];
            musicOn = true;
            volume = 5;
            data[0] = volume;
            saveStore.saveRecord(1, data);
        } else
        {
            volume = data[0];  
            if(volume>0){ musicOn = true; }else{musicOn = false;}
        }
        for(int i = 0; i < 0; i++)
            advanceLoading();

    }

    private void enterTitle()
    {
        titleScreen.onEnter();
    }

    private int updateTitle()
    {
        return titleScreen.update();
    }

    private void drawTitle(Graphics g)
    {
    	
       		  titleScreen.paint(g);
    }

    private void handleTitleKey()
    {
           		  titleScreen.handleKey();
    }

    private void enterMenu()
    {
        // Clears any game key still held so that a direction does not carry on after returning to
        // play.
        if(gameStarted)
            gameScreen.keyState = 0;
        menuScreen.onEnter();
    }

    private int updateMenu()
    {
        return menuScreen.update();
    }

    private void drawMenu(Graphics g)
    {
        menuScreen.paint(g);
    }

    private void leaveMenu()
    {
        menuScreen.onExit();
    }

    private void handleMenuKey()
    {
        menuScreen.handleKey();
    }

    /**
     * A new game is built only when none is in progress. Coming back from the menu during a game
     * keeps the existing screen and its progress. Any old screen is released before the new one is
     * made.
     */
    private void enterGameScreen()
    {
        if(!gameStarted)
        {
            random = new Random();
			if(gameScreen != null)
			{
				gameScreen.release();
				gameScreen = null;
			}
            gameScreen = new GameScreen(this);
            gameScreen.enterNextScreen();
            gameStarted = true;
        }
    }

    private int updateGameScreen()
    {
        return gameScreen.update();
    }

    private void drawGameScreen(Graphics g)
    {
        gameScreen.paint(g);
    }

    /**
     * Keeps the game screen across state changes while a game is running, so the menu can resume
     * it. It is released only once the game has ended.
     */
    private void leaveGameScreen()
    {
        if(!gameStarted)
        {
            gameScreen.release();
            gameScreen = null;
        }
    }

    private void handleGameKey()
    {
        gameScreen.handleInput();
    }

    private void releaseGameKey()
    {
        gameScreen.releaseInput();
    }

    private void enterHelp()
    {
        helpScreen.init();
    }

    private int updateHelp()
    {
        return helpScreen.getResult();
    }

    private void drawHelp(Graphics g)
    {
        helpScreen.paint(g);
    }

    private void handleHelpKey()
    {
        helpScreen.handleInput();
    }

    private void enterSound()
    {
        soundScreen.snapshot();
    }

    private int updateSound()
    {
        return soundScreen.update();
    }

    private void drawSound(Graphics g)
    {
        soundScreen.render(g);
    }

    private void handleSoundKey()
    {
        soundScreen.handleKey();
    }

    private void enterQuitConfirm()
    {
        // The dialog always opens with the right-hand option highlighted.
        yesSelected = false;
    }

    private int updateQuitConfirm()
    {
        // This state never changes on its own; only handleQuitConfirmKey leaves it.
        return -1;
    }

    private void drawQuitConfirm(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xb08d56);
        if(yesSelected)
            g.fillRect(42, 129, 32, 20);
        else
            g.fillRect(101, 129, 32, 20);
        g.setColor(0xf2ecc3);
        g.drawString(GameConstants.LOADING_MESSAGES[4], 88, 61, 17);
        g.drawString(GameConstants.LOADING_MESSAGES[8], 88, 77, 17);
        g.drawString(GameConstants.LOADING_MESSAGES[5], 58, 130, 17);
        g.drawString(GameConstants.LOADING_MESSAGES[6], 117, 130, 17);
        

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.setClip(0, 0, 176, 208);
        // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the soft-key labels to the bottom
        // corners.
        g.drawString(GameConstants.SOFT_KEY_LABELS[1], 4, 204, 36);
        g.drawString(GameConstants.SOFT_KEY_LABELS[2], 172, 204, 40);
        
    }

    private void handleQuitConfirmKey()
    {
        switch(keyAction)
        {
        default:
            break;

        // The right soft key cancels back to the state recorded in previousState.
        case 3:
            requestedState = previousState;
            break;

        case -6:
            // Confirming on the left option ends the game and returns to the title. Confirming on
            // the right option returns to previousState.
            if(yesSelected)
            {
                gameScreen.release();
                gameScreen = null;
                gameStarted = false;
                requestedState = GameConstants.STATE_TITLE;
            } else
            {
                requestedState = previousState;
            }
            break;

        case 4:
        // Left and right both just toggle the highlight, since there are only two options.
        case 6:
            if(yesSelected)
                yesSelected = false;
            else
                yesSelected = true;
            break;
        }
    }

    private void startExitCountdown()
    {
        // Twenty frames at the 100 ms pacing is roughly two seconds before the application closes.
        timer = 20;
    }

    private int updateExitCountdown()
    {
        if(timer > 0)
        {
            timer--;
            if(timer == 0)
            {
                // Ends the game screen, stops the loop and asks the MIDlet to destroy itself, all
                // in that order, on the last countdown frame.
                disposeGameScreen();
                stopLoop();
                main.destroyApp(true);
            }
        }
        return -1;
    }

    private void drawExitMessage(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xf2ecc3);
        g.drawString(GameConstants.LOADING_MESSAGES[7], 88, 96, 33);
       
    }

    private void initScrollRows()
    {
        // Places row i at 172 + 16 * i, so rows start near the bottom edge 16 pixels apart: row 0
        // at 172 and row 2 at 204.
        for(int i = 0; i < rowOffsets.length - 1; i++)
            rowOffsets[i] = 172 + i * 16;

    }

    private int scrollRows()
    {
        // Moves every row up one pixel per frame. A row that has reached -16 jumps to 400 and
        // scrolls in again from below. Row 0 takes 188 frames to go from 172 to -16.
        for(int i = 0; i < rowOffsets.length - 1; i++)
            if(rowOffsets[i] > -16)
                rowOffsets[i]--;
            else
                rowOffsets[i] = 400;

        return -1;
    }

    private void drawScrollRows(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(22, 154, 0);
        for(int i = 0; i < rowOffsets.length - 1; i++)
            g.drawString(GameConstants.ABOUT_TEXT[i], 10, 10 + rowOffsets[i], 0);
        
        // Blanks the bottom 20 pixels so that scrolling text does not run under the soft-key
        // labels.
        g.setColor(0);
        g.fillRect(0, 188, 176, 20);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.setClip(0, 0, 176, 208);
        g.drawString(GameConstants.SOFT_KEY_LABELS[1], 4, 204, 36);
        g.drawString(GameConstants.SOFT_KEY_LABELS[2], 172, 204, 40);
    }

    private void handleScrollKey()
    {
        // Fire, confirm and the right soft key all lead back to the menu.
        switch(keyAction)
        {
        default:
            break;

        case 5:
        case -6:
            requestedState = GameConstants.STATE_MENU;
            break;
        case 3:
            requestedState = GameConstants.STATE_MENU;
            break;
        }
   
    }

    private void initGameOver()
    {
        timer = 0;
        if(gameOverImage == null)
            gameOverImage = imageCache.loadImage("gameover");
    }

    private int updateGameOver()
    {
        // After 21 counted frames, the game is dropped and the title is queued. This handler sets
        // requestedState itself and still returns -1.
        if(timer < 21)
        {
            timer++;
        } else
        {
			if(gameScreen != null)
			{
					gameScreen = null;
			}
	        gameStarted = false;
            requestedState = GameConstants.STATE_TITLE;
        }
        
        return -1;
    }

    private void drawGameOver(Graphics g)
    {
        // For timer 0 to 9, two black bands close in from the top and bottom at 15 pixels per
        // frame. At timer 5 the top band is 75 pixels tall and the bottom band starts at y 133.
        if(timer < 10)
        {
            g.setClip(0, 0, 176, 15 * timer);
            g.setColor(0);
            g.fillRect(0, 0, 176, 104);
            g.setClip(0, 208 - 15 * timer, 176, 104);
            g.setColor(0);
            g.fillRect(0, 104, 176, 104);
        } else
        if(timer > 10 && timer < 20)
        {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setClip(176 - gameOverImage.getWidth() >> 1, 208 - gameOverImage.getHeight() >> 1, gameOverImage.getWidth(), gameOverImage.getHeight());
            g.drawImage(gameOverImage, 176 - gameOverImage.getWidth() >> 1, 208 - gameOverImage.getHeight() >> 1, 0);
            
        }
        
    }
	
	/**
	 * Draws a pulsing triangular arrow 10 pixels wide. The phase abs(4 - (tick & 7)) runs 4, 3, 2,
	 * 1, 0, 1, 2, 3, so the shade moves between 191 and 255 and the lines span y + phase to y + 8
	 * - phase. At phase 0 there are nine lines in full white; at phase 4 there is one line at
	 * shade 191.
	 */
	public void drawArrow(Graphics g, int x, int y, int direction)
    {
        g.setClip(0, 0, 176, 208);
        int shade = 255 - (Math.abs(4 - (tick & 7)) << 4);
        g.setColor(shade, shade, shade);
        switch(direction)
        {
        case 0:
            // Direction 0 puts the apex at the left at (x, y + 4), fanning out to the right edge.
            // Direction 1 mirrors it, and any other value draws nothing.
            for(int span = Math.abs(4 - (tick & 7)); span < 9 - Math.abs(4 - (tick & 7)); span++)
                g.drawLine(x, y + 4, x + 10, y + span);

            break;

        case 1:
            for(int span = Math.abs(4 - (tick & 7)); span < 9 - Math.abs(4 - (tick & 7)); span++)
                g.drawLine(x, y + span, x + 10, y + 4);

            break;
        }
    }

   

   
}
