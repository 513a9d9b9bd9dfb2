/*
 * Runs the in-game screens as a state machine keyed by screen numbers 40 to 49: loading, an
 * explorable tile map with dialogue, a world map of places, a shop, a rest prompt and turn-based
 * combat. The host calls enterNextScreen to run the set-up step for a pending nextScreen, then
 * update for the current screen's logic, handleInput and releaseInput for key events, and paint
 * for drawing. Screens change only by writing nextScreen, and update hands any value below 40 back
 * to the host. Story progress, stage index, money, inventory and collected spoils are the
 * persistent state: saveProgress writes them and the loading step reads them back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    GameCanvas game;
    /**
     * Not read or written anywhere in the methods of this class.
     */
    public byte mapFlag;
    /**
     * Set to 3 whenever a level is built during loading.
     */
    public byte dirtyMode;

    /**
     * Level index handed to setLevel. -1 means no level is chosen. Stages 0 and 1 use the small
     * 128x99 map buffer drawn inside a frame, 8 is the battle map, and stage 2 and stages above 4
     * can start random encounters.
     */
    public int stage;
    public int timer;
    /**
     * Counts from 0 to 2520 during combat and then wraps. Its low three bits drive the pulsing of
     * the target triangle in drawTriangle.
     */
    public int animTick;
    /**
     * Screen requested for the next frame. Values of 40 and above are screens handled here; lower
     * values are returned to the host by update.
     */
    public int nextScreen;
    public int screen; //current state
    /**
     * Top-left corner of the camera in map pixels. The loader sets it, centerCamera moves it, and
     * drawLayer and sprite painting read it.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Camera rectangle as {x, y, width, height}, with the size fixed at 176x208.
     * updateSpriteVisibility tests sprites against it through rectsOverlap.
     */
    private int[] viewport;
    /**
     * For each draw layer, the indices of the sprites on that layer. The layer is taken from each
     * sprite's frameDelay value, and layerCounts[layer] says how many entries are filled.
     */
    private int[][] spriteLayers;
    private int[] layerCounts;
    /**
     * Bitmask of held direction keys, as moveSelectedSprite reads it: 1 moves up, 2 right, 4 down
     * and 8 left. handleLevelInput sets the bits and clearInputFlags clears them.
     */
    public byte keyState;
    SceneLoader map;
    /**
     * Base-two logarithm of the tile cell size, computed in setLevel, so that shifting converts
     * between pixels and tile columns or rows. This only works when cells are a power of two in
     * size.
     */
    private int tileShiftX;
    private int tileShiftY;
    private int[] tempBuffer;
    /**
     * One image per tile id, cut out of the level's tile sheets by setLevel and indexed by the low
     * 14 bits of a tile value.
     */
    public Image[] tileImages;
    /**
     * Off-screen image that receives the tile layer and the sprites before being copied to the
     * screen in one drawImage call.
     */
    private Image mapBuffer;
    private Graphics mapGraphics;
    /**
     * Scratch values for drawLayer: the tile just read, and the pixel position of the current cell
     * inside the buffer.
     */
    short tileValue;
    int tileOriginX;
    int tileOriginY;
    int spare2;
    int spare1;
    /**
     * Text boxes for the lower (even-numbered lines) and upper (odd-numbered lines) dialogue
     * panels. The shop reuses leftBubble for purchase messages.
     */
    public TextBox leftBubble;
    public TextBox rightBubble;
    /**
     * Selects what the loader prepares: 0 the world map, 1 an exploration level, 2 a battle.
     * initShop sets 3, and -1 means nothing has loaded yet.
     */
    public byte mode;
    public byte flag2;
    public Image panelImage;
    public int pendingKey;
    public int selectedIndex;
    public int unitCount;
    public int savedUnitCount;
    public int targetIndex;
    public int turnSide;
    /**
     * Screen x,y pairs of up to five enemy units in combat. Entry i sits at [i*2] and [i*2+1].
     */
    public int[] unitPositions;
    /**
     * Which of the four foe positions each unit was given in initUnitSlots.
     */
    public int[] unitSlots;
    /**
     * The first four LAYOUT_BOUNDS values, two x,y points at which the triangle marks a party
     * member while combatFlag is 0.
     */
    public int[] slotPositions;
    /**
     * x,y pair per enemy where the target triangle is drawn while choosing whom to hit.
     */
    public int[] unitTargets;
    /**
     * Foe positions already handed out, used by initUnitSlots to reject repeats.
     */
    public int[] slotUsed;
    /**
     * Stage of the command menu. 0 means no menu. 1 asks paintCommands to show the menu on the
     * next paint. 2 means the four commands are visible. 3 means an item is picking its target.
     */
    public int phase;
    /**
     * Highlighted command. applyAction maps 0 to attack, 1 to defend, 2 to flee and 3 to goods.
     */
    public int cursorIndex;
    /**
     * 1 while the player is choosing an enemy as the target. selectedIndex then walks through the
     * units instead of the two party members.
     */
    public int combatFlag;
    /**
     * Countdown of a hit animation. Keys are ignored while it is nonzero, and updateUnitQueue
     * removes dead units when it reaches 1.
     */
    public int attackTimer;
    /**
     * Countdown between successive enemy counterattacks drawn by paintUnits.
     */
    public int pauseTimer;
    /**
     * Enemy index hit by the latest action. It is reset to 0 once attackTimer runs out.
     */
    public int activeUnit;
    /**
     * Highlighted cell of the four visible inventory cells, 0 to 3. Moving past either end rotates
     * the lists instead.
     */
    public int cursor;
    public int unusedW;
    /**
     * Twelve slots of three ints each: item id, name index and count. Id 0 marks an empty slot.
     */
    public int[] inventory; //saved
    public int selectedSlot;
    /**
     * Shop goods in the same three-int layout, copied from STORE_GOODS. It is rotated together
     * with inventory so that the cursor cell refers to the same position in both.
     */
    public int[] defaultInventory; //shop item list
    /**
     * Combat overlay. 0 shows the commands, 1 the goods list, 2 a party member being picked for a
     * heal, 3 one enemy being picked, 4 an attack on all enemies being aimed.
     */
    public byte subState;
    /**
     * 0 is a normal single attack. 1 draws triangles on every enemy while an item that hits all of
     * them is aimed. 2 means such an attack is resolving and its kills are handled together.
     */
    public byte attackMode;
    /**
     * 1 makes paintInventory show the shop goods; 0 shows the player's own items.
     */
    public byte useDefault;
    public int money; //saved
    /**
     * Quantity in the buy dialog. It wraps between 1 and 9.
     */
    public int quantity;
    /**
     * 1 while the buy dialog is open on the buy page.
     */
    public byte buyingFlag;
    /**
     * Row of the buy dialog that has focus: 0 is the quantity row, 1 the confirm row.
     */
    public byte quantityFocus;
    /**
     * Chooses TRADE_LABELS[1 + confirmFocus] as the action label. buyItem treats 0 as a purchase
     * and any other value as a sale.
     */
    public byte confirmFocus;
    /**
     * Loading step. paintLoading raises it from 0 to 5, step 5 loads the shared data, step 6 runs
     * the mode's own set-up, and the screen changes once it reaches 10.
     */
    public byte loadProgress;
    /**
     * Result of the last trade: 0 ok, 1 too little money, 2 more than nine held, 3 too few to
     * sell. A nonzero value shows TRADE_LABELS[result + 2].
     */
    public byte purchaseResult;
    /**
     * Number of item ids that drawUnitIcon will draw, one 16-pixel icon frame each.
     */
    public int maxSlots;
    /**
     * Selected place on the world map, 0 to 5, wrapping in both directions.
     */
    public int menuIndex;
    /**
     * Spoils held of each of four kinds. The shop buys them at 30, 10, 50 and 100 each.
     */
    public int[] collected; //saved
    /**
     * Type of each enemy, 2 to 6. UNIT_STATS[type*5] is the type's attack and UNIT_STATS[type*5+1]
     * its starting health.
     */
    public int[] unitTypes;
    /**
     * Spoils of the current battle for paintSellPanel: four drop counts, then at [4] the money
     * earned.
     */
    public int[] sellTotals;
    /**
     * 0 makes paintSellPanel list this battle's spoils; 1 shows the shop's view of all collected
     * spoils.
     */
    public byte shopView;
    /**
     * Shop page: 0 and 1 are the two-entry top menu with the first or second entry highlighted, 2
     * is buying, 3 is selling.
     */
    public byte menuState;
    public byte sellChoice;
    /**
     * Per party member, set to 1 once that member has used its turn or has no health. When both
     * are 1 the enemies strike back, and then both return to 0 for the next round.
     */
    public byte[] sideDefeated;
    /**
     * Party member whose turn is running, or 2 when none is.
     */
    public int activeSide;
    public int[] unitHealth;
    /**
     * Countdown of the rising skull animation after an attack on all enemies. paintUnits lowers it
     * once per paint.
     */
    public int flashTimer;
    /**
     * x,y of each unit killed by an attack on all enemies, kept so their skulls can be drawn after
     * the units are removed.
     */
    public int[] unitRects;
    /**
     * Page shown in the lower and upper dialogue boxes. triggerEvent sets both to -1 so that the
     * first key press shows page 0.
     */
    public int cursorFrame;
    public int cursorTick;
    /**
     * Index into DIALOGUE_LINES. Even lines go to the lower box and odd lines to the upper one.
     */
    public int dialogIndex;
    public int unusedAi;
    /**
     * 1 while the running dialogue is a story event, so that finishing it makes advanceProgress
     * move the story on.
     */
    public int newEventFlag;
    /**
     * Overlay on the map screens: 0 none, 1 the party member picker, 2 the inventory.
     */
    public int menuChoice;
    /**
     * Party member picked in the menu. It can only become 1 once progress is above 2.
     */
    public int choiceIndex;
    /**
     * 0 idle, 1 a dialogue has been triggered and waits for a key, 2 a dialogue is on screen.
     * Movement keys are ignored at 2.
     */
    public int dialogState;
    /**
     * Story step from 0 to 10. advanceProgress raises it by one, and reaching 10 ends the game.
     */
    public int progress; //saved
    /**
     * Row of CHARACTER_EVENTS: [0] is the first line, [1] the line count, [2] and [3] the portrait
     * images, and [4] and [5] the portrait frame offsets.
     */
    public int eventId;
    /**
     * Entry of eventFlags cleared when the current dialogue ends.
     */
    public int eventSlot;
    /**
     * Latches that fire a trigger only once per entry into its area: [0] type 4 sprites, [1] to
     * [4] type 6, [5] to [7] types 10 to 12, [8] type 5. Leaving the area resets the latch.
     */
    public int[] eventFlags;
    /**
     * Rest flow: 1 armed, 2 the keeper's dialogue is running, 3 open the rest prompt. updateLevel
     * switches to screen 49 at 3.
     */
    public int restState;
    /**
     * 0 and 1 mark which answer is highlighted (1 the left one, 0 the right one). 2 confirms the
     * right answer and 3 confirms the left answer, which saves.
     */
    public int restChoice;
    public int quitChoice;
    /**
     * 1 shows the retry panel that asks whether to leave a chapter map before enough battles are
     * won.
     */
    public int confirmState;
    /**
     * Set when the player declines to leave, so that standing on the exit does not ask again. It
     * is cleared once the player steps off the exit.
     */
    public int retryFlag;
    /**
     * 1 shows the battle goal panel after entering a chapter map until the select key is pressed.
     */
    public int introState;
    public int warningTimer;
    /**
     * Shop flow, the same as restState: 1 armed, 2 the shopkeeper's dialogue is running, 3 open
     * the shop.
     */
    public int storeState;
    /**
     * Number of chapter goals cleared. It indexes BATTLES_TO_WIN and gates world map places.
     */
    public int stageIndex; //saved
    public int[] sideHealth; //hp
    /**
     * Extra steps added to the encounter threshold while shieldTimer runs. updateLevel clears it
     * once shieldTimer reaches 0.
     */
    public int bonusTimer;
    public int shieldTimer;
    /**
     * Flee threshold in percent. attemptFlee succeeds when randomInt(10)*10 is below it, so 20
     * gives 2 rolls out of 10 (0 and 1) and 100 always succeeds.
     */
    public int healTimer;
    public int unusedAk;
    /**
     * Damage subtracted from enemy hits on each party member. Defending sets the other member's
     * entry to 30, and both return to 0 when a new round starts.
     */
    public int[] sidePenalty;
    /**
     * Battles won since the world map was last loaded. Reaching 20 on stage 7 makes the next
     * battle a single type 6 unit.
     */
    public int killCount;
    /**
     * 1 suspends the turn timers in updateCombat. It is recomputed every frame from the number of
     * sprites whose looping is 0.
     */
    public int enemyPresent;
    public int enemyCount;
    /**
     * Number of encounter steps to take before a random battle, rolled between 30 and 49, and the
     * steps taken so far.
     */
    public int waveSize;
    public int waveTimer;
    /**
     * Player position saved when a random battle starts and restored when the level reloads. [0]
     * equal to 0 means nothing is saved.
     */
    public int[] savedPos;
    /**
     * Stage that started the battle. Winning or fleeing reloads it.
     */
    public int levelType;
    /**
     * Size of the visible map area that atExit uses to tell which edge an exit region lies on.
     */
    public int mapWidthPx;
    public int mapHeightPx;
    public Image iconImage;
    public Image titleText;
    public Image digitImage;
    public Image charImage;
    public Image[] unitSheets;
    public Image sideIcons;
    public Image hitImage;
    public Image effectImage;
    public Image panelImage2;
    public Image skullImage;
    public Image dialogImage;
    public Image[] dialogFaces;
    public Image[] buttonImages;
    public byte leavingLevel;

    /**
     * Sizes every fixed array, starts with 300 money, and sets screen -1 with nextScreen 40 so
     * that the first enterNextScreen runs the loading set-up.
     */
    public GameScreen(GameCanvas game)
    {
        unitPositions = new int[10];
        unitSlots = new int[8];
        slotPositions = new int[4];
        unitTargets = new int[10];
        slotUsed = new int[8];
        inventory = new int[36];
        defaultInventory = new int[36];
        sideDefeated = new byte[2];
        sellTotals = new int[5];
        sideHealth = new int[2];
        sidePenalty = new int[2];
        unitHealth = new int[5];
        unitTypes = new int[5];
        unitRects = new int[10];
        eventFlags = new int[10];
        dialogFaces = new Image[2];
        buttonImages = new Image[2];
        unitSheets = new Image[2];
        collected = new int[4];
        savedPos = new int[2];
        this.game = game;
        stage = -1;
        money = 300;
        progress = 0;
        restState = 0;
        storeState = 0;
        stageIndex = 0;
        timer = 0;
        maxSlots = 12;
        screen = -1;
        nextScreen = 40;
        viewport = new int[4];
        // Only the width and height are fixed here. The x and y entries follow scrollX and
        // scrollY.
        viewport[2] = 176;
        viewport[3] = 208;
        mode = -1;
    }

    /**
     * Drops the map resources and tile images. Calling code methods that paint or load levels
     * afterwards would hit null arrays.
     */
    public void release()
    {
        viewport = null;
        spriteLayers = null;
        layerCounts = null;
        tempBuffer = null;
        tileImages = null;
        // The map has its own release so that it can free its data before the reference is
        // dropped.
        if(map != null)
        {
            map.release();
            map = null;
        }
        mapBuffer = null;
    }

    /**
     * Runs the set-up step of the requested screen once per change. Requests below 40 are left to
     * update, so this only acts on screens handled here.
     */
    public void enterNextScreen()
    {
        if(nextScreen != screen && nextScreen >= 40)
        {
            // Resets the shared frame counter so that each screen starts its timing from zero.
            GameCanvas.tick = 0;

            switch(nextScreen)
            {
            case 40:
                resetLoadProgress();
                break;

            case 41:
                initDialogs();
                break;

            case 46:
                initBattleUnits();
                break;

            case 47:
                resetWorldMap();
                break;

            case 48:
                initShop();
                break;

            case 49:
                resetRestPrompt();
                break;
            }
            // Committed after the set-up step so that the set-up can still tell which screen it is
            // leaving.
            screen = nextScreen;
            return;
        }
    }

    /**
     * Advances the current screen by one frame and returns -1, or the requested outside state.
     */
    public int update()
    {
        int lastScreen = -1;

        switch(screen)
        {
        case 40:
            updateLoadLevel();
            break;

        case 41:
            updateLevel();
            break;

        case 46:
            updateCombat();
            break;

        case 47:
            updateWorldMap();
            break;

        case 48:
            updateShop();
            break;

        case 49:
            updateRestPrompt();
            break;
        }
        // A request below 40 names a state outside this class: it is returned to the host and
        // nextScreen is reset to the current screen, so that a later enterNextScreen does not
        // treat it as a change.
        if(nextScreen < 40)
        {
            lastScreen = nextScreen;
            nextScreen = screen;
        }
        return lastScreen;
    }

    public void paint(Graphics g)
    {
        switch(screen)
        {
        case 40:
            paintLoading(g);
            break;

        case 41:
            paintLevel(g);
            break;

        case 46:
            paintCombat(g);
            break;

        case 47:
            paintWorldMap(g);
            break;

        case 48:
            paintShop(g);
            break;

        case 49:
            paintRestPrompt(g);
            break;
        }

        // The loading screen skips the soft key label. Anchor 36 is BOTTOM|LEFT, so the text's
        // bottom-left corner sits at (8, 200).
        if(screen != 40)
        {
            g.setClip(0, 0, 176, 208);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xffffff);
            g.drawString(GameConstants.SOFT_KEY_LABELS[0], 8, 200, 36);
        }
    }

    /**
     * Passes key presses to the current screen. The loading and rest-free states ignore keys here.
     */
    public void handleInput()
    {
        switch(screen)
        {
        case 41:
            handleLevelInput();
            break;

        case 46:
        {
            // Keys are dropped while a hit animation plays, so no new command can start before the
            // kill check at attackTimer 1.
            if(attackTimer == 0)
                handleCombatInput();
            break;
        }

        case 47:
            handleWorldMapInput();
            break;

        case 48:
            handleShopInput();
            break;

        case 49:
            handleRestPromptInput();
            break;
        }
    }

    /**
     * Only the exploration screen tracks held keys, so only it needs releases.
     */
    public void releaseInput()
    {
        switch(screen)
        {
        case 41:
            clearInputFlags();
            break;
        }
    }
//Map and dialog screen=============================================================================================
    public void initDialogs()
    {
        // Cleared so that paintLevel draws again after the previous level's exit hid it.
        leavingLevel = 0;
        menuChoice = 0;
        choiceIndex = 0;
        leftBubble = new TextBox();
        // The text area is 26 pixels narrower and 6 pixels shorter than the frame, leaving room
        // for the portrait on the left.
        leftBubble.setSize(dialogImage.getWidth() - 26, dialogImage.getHeight() - 6);
        rightBubble = new TextBox();
        rightBubble.setSize(dialogImage.getWidth() - 26, dialogImage.getHeight() - 6);
        dialogIndex = 0;
    }

    /**
     * Per-frame logic of the exploration map. The order matters: move the player, scroll, refresh
     * visibility, sort for drawing, then test triggers against the new position.
     */
    private int updateLevel()
    {
        if(game.musicOn && game.musicState != 1)
        {
            game.music.play(true);
            game.musicState = 1;
        }
        // The encounter bonus only lasts while shieldTimer runs down. Once it reaches 0 the bonus
        // is removed.
        if(shieldTimer > 0)shieldTimer--;
        else bonusTimer = 0;
        moveSelectedSprite();
        centerCamera();
        updateSpriteVisibility();
        sortSpritesByY();
        updateTriggers();
        // Checked after updateTriggers so that a dialogue that has just finished can open the rest
        // prompt or the shop in the same frame.
        if(restState == 3)nextScreen = 49;
        if(storeState == 3)nextScreen = 48;
        if(progress == 10)nextScreen = GameConstants.STATE_GAME_OVER;
        return -1;
    }

    /**
     * Draws nothing once leavingLevel is set, which avoids drawing a level whose exit has already
     * requested the loader.
     */
    public void paintLevel(Graphics g)
    {
        if(leavingLevel == 0)
        {
            // Stages 0 and 1 use a 128x99 map buffer, so the background and the brown frame around
            // the buffer's (24, 54) spot are drawn behind it.
            if(stage < 2)g.drawImage(game.backgroundImage, 176 - game.backgroundImage.getWidth() >> 1, 208 - game.backgroundImage.getHeight() >> 1, Graphics.TOP|Graphics.LEFT);
            g.setColor(0x382118);
            g.fillRect(20, 50, 136, 107);
            g.drawRect(17, 47, 141, 112);
            paintMap(g);
            paintDialogPortrait(g);
            paintMenuBox(g);
            paintIntroDialog(g);
            paintRetryDialog(g);
        }
    }

    /**
     * Key handling for the exploration map. Directions set movement bits unless a dialogue is on
     * screen or a menu is open, and the same keys move the cursor inside the picker, inventory and
     * retry panels.
     */
    private void handleLevelInput()
    {
        switch(GameCanvas.keyAction)
        {
        case -6:
            game.menuScreen.selectedIndex = 1;
            nextScreen = GameConstants.STATE_MENU;
            break;

        case 2:
            // Direction keys only count as movement when no intro or retry panel is up,
            // dialogState is below 2, and no menu is open.
            if(introState == 0 && confirmState == 0)
            {
                if(dialogState < 2 && menuChoice == 0)keyState |= 1;
                // The picker has a second entry only after progress 2, so moving to entry 0 is
                // allowed just then.
                if(progress > 2 && choiceIndex == 1 && menuChoice == 1)choiceIndex = 0;
            }
            break;

        case 4:
            if(introState == 0)
            {
                if(confirmState == 0)
                {
                    if(dialogState < 2 && menuChoice == 0)
                    {
                        keyState |= 8;
                    }
                    if(menuChoice == 2)
                    {
                        // At cursor 0 the list itself rotates, so the four visible cells scroll
                        // through all twelve slots.
                        if(cursor > 0)
                            cursor--;
                        else if(cursor == 0)
                            swapInventory((byte)0);
                    }
                }
                else if(quitChoice == 0) quitChoice = 1;
            }
            break;

        case 5:
            // Clears the goal panel and lets the same press go on into the dialogue and menu
            // handling below.
            if(introState == 1)introState = 0;
            if(introState == 0)
            {
                if(confirmState == 1)
                {
                    // quitChoice 0 (the right box) stays on the map and sets retryFlag so that the
                    // exit does not ask again. quitChoice 1 loads the world map.
                    if(quitChoice == 0) {confirmState = 0; retryFlag = 1;}
                    else
                        {mode = 0; stage = -1; nextScreen = 40;}
                }
                if(menuChoice == 0)
                {
                    // First press after a trigger: puts the first line in its box and loads both
                    // portraits named by the event row. The dialogState 2 block below then runs in
                    // the same press.
                    if(dialogState == 1)
                    {
                        dialogState = 2;
                        if(dialogIndex % 2 == 0)leftBubble.setText(GameConstants.DIALOGUE_LINES[dialogIndex]);
                        else if(dialogIndex % 2 == 1)rightBubble.setText(GameConstants.DIALOGUE_LINES[dialogIndex]);
                        dialogFaces[0] = game.imageCache.loadImage(GameConstants.IMAGE_NAMES[GameConstants.CHARACTER_EVENTS[eventId][3]]);
                        dialogFaces[1] = game.imageCache.loadImage(GameConstants.IMAGE_NAMES[GameConstants.CHARACTER_EVENTS[eventId][2]]);
                    }
                    if(dialogState == 2)
                    {
                        //page through the current line, then move to the next one
                        if(dialogIndex < GameConstants.CHARACTER_EVENTS[eventId][1] + GameConstants.CHARACTER_EVENTS[eventId][0])
                        {
                            if(dialogIndex % 2 == 0)
                            {
                                cursorFrame++;if(cursorFrame >= leftBubble.getPageCount()){cursorFrame = 0;cursorTick = 0;dialogIndex++;}
                            }else{
                                cursorTick++;if(cursorTick >= rightBubble.getPageCount()){cursorFrame = 0;cursorTick = 0;dialogIndex++;}
                            }
                        }
                        if(dialogIndex % 2 == 0)
                        {
                            leftBubble.setText(GameConstants.DIALOGUE_LINES[dialogIndex]);
                        } else
                        if(dialogIndex % 2 == 1)
                        {
                            rightBubble.setText(GameConstants.DIALOGUE_LINES[dialogIndex]);
                        }
                        if(dialogIndex == GameConstants.CHARACTER_EVENTS[eventId][1] + GameConstants.CHARACTER_EVENTS[eventId][0])
                        {
                            eventFlags[eventSlot] = 0;
                            // Finishing a dialogue is what moves the story on and what lets an
                            // armed rest or shop flow switch screens in updateLevel.
                            dialogState = 0;advanceProgress();if(newEventFlag == 1)newEventFlag = 0;if(restState == 2)restState = 3;if(storeState == 2)storeState = 3;
                        }
                    }
                }
                // Select on the picker opens the inventory for the chosen member, compacting it
                // first so that items fill the first cells.
                if(menuChoice == 1)
                {
                    menuChoice = 2;
                    compactInventory();
                }
                else if(menuChoice == 2)
                {
                    // Uses the item in the highlighted cell. The item id is the first of the
                    // slot's three ints.
                    useItem(inventory[cursor * 3]);
                }
            }
            break;

        case 6:
            if(introState == 0)
            {
                if(confirmState == 0)
                {
                    if(dialogState < 2 && menuChoice == 0)keyState |= 2;
                    if(menuChoice == 2)
                    {
                        if(cursor < 3)
                            cursor++;
                        else if(cursor == 3) swapInventory((byte)1);
                    }
                }
                else if(quitChoice == 1) quitChoice = 0;
            }
            break;

        case 8:
            if(introState == 0 && confirmState == 0)
            {
                if(dialogState < 2 && menuChoice == 0)keyState |= 4;
                if(progress > 2 && choiceIndex == 0 && menuChoice == 1)choiceIndex = 1;
            }
            break;

        case 35:
            // Steps back one menu level: from the inventory to the picker, and from the picker to
            // nothing.
            if(menuChoice > 0)
            {
                menuChoice--;
            } else
            if(menuChoice == 1)
            {
                cursor = 0;
            }
            break;

        case 42:
            // Opens the party member picker only when the map is idle, with no panel up and no
            // dialogue showing.
            if(confirmState == 0 && dialogState < 2 && menuChoice == 0)menuChoice = 1;
            break;
        }
    }

    /**
     * Clears the movement bit of the released key, leaving other held directions in place.
     * Example: releasing key 6 masks with 0xfd, which clears bit 2.
     */
    private void clearInputFlags()
    {
        switch(GameCanvas.keyAction)
        {
        case 2:
            keyState &= 0xfe;
            break;

        case 4:
            keyState &= 0xf7;
            break;

        case 6:
            keyState &= 0xfd;
            break;

        case 8:
            keyState &= 0xfb;
            break;
        }
    }
//Rest prompt screen=============================================================================================
    private void resetRestPrompt()
    {
        restChoice = 0;
    }

    /**
     * Leaves the prompt once an answer is confirmed. The left answer saves first, and restState
     * returns to 1 so that the keeper can be visited again.
     */
    private int updateRestPrompt()
    {
        if(restChoice > 1)
        {
            if(restChoice == 3) {saveProgress();}
            restState = 1;
            nextScreen = 41;
        }
        return -1;
    }

    private void paintRestPrompt(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        // The question sits on the standard panel, and a box marks the highlighted answer:
        // restChoice 1 the left one, 0 the right one.
        paintPanelBackground(g);
        g.setColor(0);
        g.drawString(GameConstants.LOADING_MESSAGES[1], 28, 75, 0);
        g.drawString(GameConstants.LOADING_MESSAGES[5], 41, 114, 0); //yes
        g.drawString(GameConstants.LOADING_MESSAGES[6], 41+80, 114, 0); //no
        g.setColor(0x5d1800);
        if(restChoice == 1)
            g.drawRect(38, 113, 30, 20);
        else if(restChoice == 0)
            g.drawRect(38+80, 113, 30, 20);
    }

    private void handleRestPromptInput()
    {
        switch(GameCanvas.keyAction)
        {
        case -6:
            game.menuScreen.selectedIndex = 1;
            // The menu request goes through the host field instead of nextScreen, while nextScreen
            // returns to the map so that the prompt closes.
            game.requestedState = GameConstants.STATE_MENU;
            nextScreen = 41;
            break;

        case 4:
            if(restChoice == 0)
            {
                restChoice = 1;
            }
            break;

        case 5:
            // Select turns a highlighted answer into a confirmed one: 0 becomes 2 and 1 becomes 3.
            if(restChoice == 0)
            {
                restChoice = 2;
            }
            else
            if(restChoice == 1)
            {
                restChoice = 3;
            }
            break;

        case 6:
            if(restChoice == 1)
            {
                restChoice = 0;
            }
            break;
        }
    }

    /**
     * Writes 43 ints (172 bytes) to record 2 of the save store: progress, stageIndex, money, the
     * 36 inventory ints and the four spoil counts. The loader reads them back in exactly this
     * order, so both sides must change together.
     */
    public void saveProgress()
    {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        DataOutputStream das = new DataOutputStream(bas);
        try
        {
            das.writeInt(progress);
            das.writeInt(stageIndex);
            das.writeInt(money);
            for(int i = 0; i < 36; i++) das.writeInt(inventory[i]);
            for(int i = 0; i < 4; i++) das.writeInt(collected[i]);
            das.close();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        byte[] data = bas.toByteArray();
        GameCanvas.saveStore.saveRecord(2, data);
    }
//World map=============================================================================================
    private void resetWorldMap()
    {
        warningTimer = 0;
        cursor = 0;
        menuChoice = 0;
        choiceIndex = 0;
    }

    private int updateWorldMap()
    {
        if(game.musicOn && game.musicState != 1)
        {
            game.music.play(true);
            game.musicState = 1;
        }
        // warningTimer counts frames, so a value of 5 keeps the warning up for five updates.
        if(warningTimer > 0)
            warningTimer--;
        return -1;
    }

    private void paintWorldMap(Graphics g)
    {
        g.drawImage(game.backgroundImage, 176 - game.backgroundImage.getWidth() >> 1, 208 - game.backgroundImage.getHeight() >> 1, Graphics.TOP|Graphics.LEFT);
        g.setColor(0x382118);
        // The brown frame is drawn 4 and 7 pixels outside the centered place panel, then the place
        // icon is drawn at the offset that PLACE_POSITIONS gives for menuIndex.
        g.fillRect((176 - panelImage.getWidth() >> 1)-4, (208 - panelImage.getHeight() >> 1)-4, panelImage.getWidth()+8, panelImage.getHeight()+8);
        g.drawRect((176 - panelImage.getWidth() >> 1)-7, (208 - panelImage.getHeight() >> 1)-7, panelImage.getWidth()+13, panelImage.getHeight()+13);
        g.drawImage(panelImage, 176 - panelImage.getWidth() >> 1, 208 - panelImage.getHeight() >> 1, 0);
        g.drawImage(game.iconImage, (176 - panelImage.getWidth() >> 1)+GameConstants.PLACE_POSITIONS[menuIndex * 2], (208 - panelImage.getHeight() >> 1)+GameConstants.PLACE_POSITIONS[menuIndex * 2 + 1], 0);
        // Place names are stacked 16-pixel rows in one image. Clipping to 48x16 and shifting up by
        // 16 times PLACE_NAME_ROWS[menuIndex] shows one name.
        g.setClip(176 - panelImage2.getWidth() >> 1, 178, 48, 16);
        g.drawImage(panelImage2, 176 - panelImage2.getWidth() >> 1, 178-(16*GameConstants.PLACE_NAME_ROWS[menuIndex]), 0);
        paintMenuBox(g);
        paintWarning(g);
    }

    private void handleWorldMapInput()
    {
        switch(GameCanvas.keyAction)
        {
        case -6:
            game.menuScreen.selectedIndex = 1;
            nextScreen = GameConstants.STATE_MENU;
            break;

        case 2:
            if(choiceIndex == 1 && menuChoice == 1)choiceIndex = 0;
            break;

        case 4:
            // menuIndex wraps from 0 to 5, so the six places form a ring.
            if(menuChoice == 0) {if(menuIndex > 0)menuIndex--;else menuIndex = 5;}
            else if(menuChoice == 2)
            {
                if(cursor > 0)
                    cursor--;
                else if(cursor == 0) swapInventory((byte)0);
            }
            break;

        case 5:
            // Each place loads a level through the loader, or shows the warning for five frames if
            // the story has not opened it yet. Place 0 is always open.
            if(menuChoice == 0)
            {
                switch(menuIndex)
                {
                case 0:
                    mode = 1;
                    stage = 0;
                    nextScreen = 40;
                    break;

                case 1:
                    // The chapter map opens only at the progress step that matches the number of
                    // cleared goals, and that step chooses stage 5, 6 or 7. introState 1 then
                    // shows the battle goal on arrival.
                    if(progress == 5 && stageIndex == 0 ||
                       progress == 8 && stageIndex == 1 ||
                       progress == 9 && stageIndex == 2)
                    {
                        introState = 1;
                        mode = 1;
                        if(progress == 5)stage = 5;
                        else if(progress == 8)stage = 6;
                        else if(progress == 9)stage = 7;
                        nextScreen = 40;
                    }
                    else warningTimer = 5;
                    break;

                case 2:
                    // Stage 4 opens at progress 6, or at progress 9 after four goals are cleared.
                    if(progress == 6 || (progress == 9 && stageIndex == 3))
                    {mode = 1;
                    stage = 4;
                    nextScreen = 40;}
                    else warningTimer = 5;
                    break;

                case 3:
                    if(progress > 0)
                    {mode = 1;
                    stage = 1;
                    nextScreen = 40;}
                    else warningTimer = 5;
                    break;

                case 4:
                    if(progress > 1)
                    {mode = 1;
                    stage = 2;
                    nextScreen = 40;}
                    else warningTimer = 5;
                    break;

                case 5:
                    if(progress > 3)
                    {mode = 1;
                    stage = 3;
                    nextScreen = 40;}
                    else warningTimer = 5;
                    break;
                }
            }
            if(menuChoice == 1) {menuChoice = 2; compactInventory();}
            else if(menuChoice == 2) useItem(inventory[cursor*3]);
            break;

        case 6:
            if(menuChoice == 0) {if(menuIndex < 5)menuIndex++;else menuIndex = 0;}
            else if(menuChoice == 2)
            {
                if(cursor < 3)
                    cursor++;
                else if(cursor == 3) swapInventory((byte)1);
            }
            break;

        case 8:
            if(choiceIndex == 0 && menuChoice == 1)choiceIndex = 1;
            break;

        case 35:
            if(menuChoice > 0)
            {
                menuChoice--;
            } else
            if(menuChoice == 1)
            {
                cursor = 0;
            }
            break;

        case 42:
            if(menuChoice == 0)menuChoice = 1;
            break;
        }
    }
//Loading screen=============================================================================================
    private void resetLoadProgress()
    {
        loadProgress = 0;
    }

    /**
     * Loads in stages so that the "Loading..." frame is painted first. paintLoading raises
     * loadProgress to 5, this method does the heavy work at 5 and the set-up of the current mode
     * at 6, and then counts to 10 before switching screens.
     */
    private int updateLoadLevel()
    {
        if(loadProgress == 5)
        {
            // The old player is stopped and closed before each load; step 6 creates a new one with
            // the track for the new mode.
            if(game.music != null)
            {
                game.music.stop();
                game.music.close();
                game.musicState = 0;
                game.music = null;
            }
            if(game.music != null)
                game.music.stop();
            if(game.logoImage != null)
                game.logoImage = null;
            if(game.backgroundImage == null)
                game.backgroundImage = game.imageCache.loadImage("beijing");
            // Shared images are loaded on first use only and kept across loads.
            if(iconImage == null)
            {
                iconImage = game.imageCache.loadImage("xpdj");
                titleText = game.imageCache.loadImage("wenzi_02");
                digitImage = game.imageCache.loadImage("shuzi");
            }
            if(buttonImages[0] == null)
            {
                buttonImages[0] = game.imageCache.loadImage(GameConstants.IMAGE_NAMES[0]);
                buttonImages[1] = game.imageCache.loadImage(GameConstants.IMAGE_NAMES[3]);
            }
            choiceIndex = 0;
            menuChoice = 0;
            if(mode == -1)
                mode = 0;
            if(mapBuffer != null)
                mapBuffer = null;
            // Stages 0 and 1 draw into a 128x99 buffer shown inside a frame. Every other stage
            // uses a full-screen 176x208 buffer.
            if(stage != 0 && stage != 1)
            {
                mapBuffer = Image.createImage(176, 208);
                mapGraphics = mapBuffer.getGraphics();
            } else
            {
                mapBuffer = Image.createImage(128, 99);
                mapGraphics = mapBuffer.getGraphics();
            }
            // Continue loads the fields that saveProgress wrote, in the same order. The flag is
            // cleared so that later loads keep the values in play.
            if(game.continueSaved == 1)
            {
                byte[] data = GameCanvas.saveStore.loadRecord(2);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                try
                {
                    progress = dis.readInt();
                    stageIndex = dis.readInt();
                    money = dis.readInt();
                    for(int i = 0; i < 36; i++) inventory[i] = dis.readInt();
                    for(int i = 0; i < 4; i++) collected[i] = dis.readInt();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                game.continueSaved = 0;
            }
            // Drops the images of the other screens before loading this mode's own: an exploration
            // level frees the battle and world map images, and the world map and battles free the
            // dialogue frame.
            if(mode == 1)
            {
                charImage = null;
                sideIcons = null;
                hitImage = null;
                effectImage = null;
                unitSheets[0] = null;
                unitSheets[1] = null;
                skullImage = null;
                panelImage = null;
                panelImage2 = null;
            } else
            if(mode == 0 || mode == 2)
            {
                dialogImage = null;
            }
            if(mode > 0)
            {
                setLevel(stage);
                // Sprites are grouped by their frameDelay value, used here as the draw layer.
                // Every sprite's value must be below maxOffset, and a layer can hold up to
                // spriteCount entries.
                spriteLayers = new int[map.maxOffset][map.spriteCount];
                layerCounts = new int[map.maxOffset];
                for(int i = 0; i < map.maxOffset; i++)
                    layerCounts[i] = 0;

                //group sprite indices by their layer
                for(int i = 0; i < map.spriteCount; i++)
                {
                    spriteLayers[map.sprites[i].frameDelay][layerCounts[map.sprites[i].frameDelay]] = i;
                    layerCounts[map.sprites[i].frameDelay]++;
                }

                dirtyMode = 3;
                keyState = 0;
                // Centers the camera on the player, clamped to the map: the left edge is x - 88,
                // kept between 0 and map width - 176. Example: a 640-pixel-wide map and player x
                // 600 give min(max(0, 512), 464) = 464. Small and battle maps start at 0,0.
                if(map.sprites != null && map.startIndex != -1 && stage != 0 && stage != 1 && stage != 8)
                {
                    scrollX = Math.min(Math.max(0, map.sprites[map.startIndex].x - 88), (map.width << tileShiftX) - 176);
                    scrollY = Math.min(Math.max(0, map.sprites[map.startIndex].y - 104), (map.height << tileShiftY) - 208);
                    viewport[0] = scrollX;
                    viewport[1] = scrollY;
                } else
                {
                    scrollX = 0;
                    scrollY = 0;
                    viewport[0] = 0;
                    viewport[1] = 0;
                }
            }
            // Moves straight to the mode set-up, which runs on the next update.
            loadProgress = 6;
        }
        if(mode == 1)
        {
            if(loadProgress == 6)
            {
                game.music = new MidiPlayer(3);
                game.musicTrack = 3;
                levelType = stage;
                if(dialogImage == null)
                    dialogImage = game.imageCache.loadImage("dhk");
                // Puts the player back where a random battle started, so that returning from
                // combat resumes on the same spot.
                if(savedPos[0] != 0)
                {
                    map.sprites[map.startIndex].x = savedPos[0];
                    map.sprites[map.startIndex].y = savedPos[1];
                }
                // Stage 2 and stages above 4 roll the encounter step count between 30 and 49.
                // Values below 30 are raised to 30, so 30 comes up 31 times in 50.
                if(stage > 4 || stage == 2)
                {
                    waveTimer = 0;
                    waveSize = randomInt(50);
                    if(waveSize < 30)
                        waveSize = 30;
                }
                if(game.music != null)
                    game.music.setVolume(game.volume);
            }
            if(loadProgress < 10)
                loadProgress++;
            else
                nextScreen = 41;
        } else
        if(mode == 0)
        {
            if(loadProgress == 6)
            {
                game.music = new MidiPlayer(1);
                game.musicTrack = 1;
                // Loading the world map ends a trip: panels close, the battle tally resets and
                // both party members get full health, 100 and 200.
                introState = 0;
                retryFlag = 0;
                confirmState = 0;
                quitChoice = 0;
                killCount = 0;
                sideHealth[0] = 100;
                sideHealth[1] = 200;
                savedPos[0] = 0;
                savedPos[1] = 0;
                panelImage = game.imageCache.loadImage("LV1");
                panelImage2 = game.imageCache.loadImage("xishiwenzi");
                if(game.music != null)
                    game.music.setVolume(game.volume);
            }
            if(loadProgress < 10)
                loadProgress++;
            else
                nextScreen = 47;
        } else
        if(mode == 2)
        {
            if(loadProgress == 6)
            {
                game.music = new MidiPlayer(2);
                game.musicTrack = 2;
                charImage = game.imageCache.loadImage("ZD");
                sideIcons = game.imageCache.loadImage("xg1");
                hitImage = game.imageCache.loadImage("xg2");
                effectImage = game.imageCache.loadImage("xg3");
                unitSheets[0] = game.imageCache.loadImage("lc_zd");
                unitSheets[1] = game.imageCache.loadImage("dj_zd");
                skullImage = game.imageCache.loadImage("sw");
                // randomInt(5) gives 0 to 4 and 0 becomes 2, so a battle has 1 to 4 enemies and
                // two enemies come up twice as often as any other count.
                unitCount = randomInt(5);
                if(unitCount == 0)
                    unitCount = 2;
                // -1 means that no enemy has counterattacked yet this round; paintUnits raises it
                // before each strike.
                targetIndex = -1;
                initUnitSlots();
                if(game.music != null)
                    game.music.setVolume(game.volume);
            }
            if(loadProgress < 10)
                loadProgress++;
            else
                nextScreen = 46;
        }
        return -1;
    }

    private void paintLoading(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xff0000);
        g.drawString("Loading...", 80, 114, 33);
        // Raising the step here, not in update, means the heavy step at 5 only runs after this
        // frame has been drawn five times.
        if(loadProgress < 5)
            loadProgress++;
    }
//Shop screen=============================================================================================
    private void initShop()
    {
        for(int i = 0; i < 36; i++)
            defaultInventory[i] = GameConstants.STORE_GOODS[i];
        cursor = 0;
        menuState = 0;
        shopView = 1;
        purchaseResult = 0;
        leftBubble = new TextBox();
        leftBubble.setSize(120, 60);
        confirmFocus = 0;
        quantityFocus = 0;
        buyingFlag = 0;
        quantity = 1;
        mode = 3;
        useDefault = 1;
    }

    private int updateShop()
    {
        if(game.musicOn && game.musicState != 1)
        {
            game.music.play(true);
            game.musicState = 1;
        }
        return -1;
    }

    private void paintShop(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // The top menu highlights its first entry when menuState is 0 and its second when it is 1.
        // Select opens the buy or sell page.
        if(menuState == 0 || menuState == 1)
        {
            paintPanelBackground(g);
            g.setColor(0);
            g.drawString("Property", 60, 80, 0);
            g.drawString("Exchange", 60, 108, 0);
            g.setColor(0x5d1800);
            if(menuState == 0) g.drawRect(56, 77, 70, 22);
            else if(menuState == 1) g.drawRect(56, 105, 70, 22);
        }
        if(menuState == 2)
        {
            paintInventory(g);
            paintBuyPanel(g);
        }
        if(menuState == 3)
            paintSellPanel(g);
    }

    private void handleShopInput()
    {
        switch(GameCanvas.keyAction)
        {
        case -6:
            game.menuScreen.selectedIndex = 1;
            nextScreen = GameConstants.STATE_MENU;
            break;

        case 2:
            if(menuState == 2)
            {if(buyingFlag == 1)
                {
                    if(quantityFocus == 0)
                        quantityFocus = 1;
                    else
                        quantityFocus = 0;
                }
            }
            else
            if(menuState == 1)
            {
                menuState = 0;
            }
            break;

        case 4:
            if(menuState == 2)
            {if(buyingFlag == 0)
                {
                    if(cursor > 0) cursor--;
                    else if(cursor == 0) swapInventory((byte)0);
                }
            else{if(quantityFocus == 0) {if(quantity > 1)quantity--; else quantity = 9;}
                    else {if(confirmFocus == 0) confirmFocus = 1;else confirmFocus = 0;}}
            }
            else if(menuState == 3)
            {
                if(sellChoice == 2) sellChoice = 1;
            }
            break;

        case 5:
            if(menuState == 2)
            {
                // The first select opens the dialog for the highlighted good. Id 12 cannot be
                // traded and shows no price.
                if(buyingFlag == 0 && defaultInventory[cursor*3] != 12)
                    {buyingFlag = 1;quantity = 1;}
                // A select on the confirm row runs the trade. The quantity is passed both as the
                // amount traded and as the starting value for the over-nine check.
                if(quantityFocus == 1) buyItem(confirmFocus, quantity, GameConstants.ITEM_PRICES[defaultInventory[cursor*3]], quantity, inventory[cursor*3+2]);
            }
            else
            if(menuState == 0)
            {
                menuState = 2; //buy menu
            }
            else if(menuState == 1)
            {
                menuState = 3; //sell menu
            }
            else if(menuState == 3)
            {
                // The first select asks for confirmation. The left answer sells every spoil at 30,
                // 10, 50 and 100 each, and either answer returns to the top menu.
                if(sellChoice == 0) sellChoice = 1;
                else if(sellChoice == 1)
                    {
                    money += collected[0]*30+collected[1]*10+collected[2]*50+collected[3]*100;
                    for(int i = 0; i < 4; i++)collected[i] = 0; //sell everything
                    sellChoice = 0;menuState = 0;}
                else if(sellChoice == 2)
                    {sellChoice = 0;menuState = 0;}
            }
            break;

        case 6:
            if(menuState == 2)
            {if(buyingFlag == 0)
                {
                    if(cursor < 3) cursor++;
                    else if(cursor == 3) swapInventory((byte)1);
                }
              else{if(quantityFocus == 0) {if(quantity < 9)quantity++; else quantity = 1;}
                       else {if(confirmFocus == 0) confirmFocus = 1;else confirmFocus = 0;}}
            }
            else if(menuState == 3)
            {
                if(sellChoice == 1) sellChoice = 2;
            }
            break;

        case 8:
            if(menuState == 2)
            {if(buyingFlag == 1)
                {
                if(quantityFocus == 0) quantityFocus = 1; else quantityFocus = 0;
                }
            }
            else
            if(menuState == 0)
            {
                menuState = 1;
            }
            break;

        case 35:
            if(menuState == 2)
            {
                // Back on the buy page closes the dialog first. A second back returns to the top
                // menu.
                if(buyingFlag == 0) menuState = 0;
                else if(buyingFlag > 0)
                {
                    quantityFocus = 0;confirmFocus = 0;purchaseResult = 0;
                    buyingFlag--;
                }
            }
            else
            if(menuState == 1)
            {
                // Leaving the shop re-arms the shop flow, shows the player's own items again, and
                // goes straight back to the map without reloading.
                storeState = 1;
                useDefault = 0;
                cursor = 0;
                nextScreen = 41;
            }
            else
            if(menuState == 0)
            {
                storeState = 1;
                useDefault = 0;
                cursor = 0;
                nextScreen = 41;
            }
            break;
        }
    }
//Combat screen=============================================================================================
    private void initBattleUnits()
    {
        healTimer = 20;
        for(int i = 0; i < 5; i++)
        {
            sellTotals[i] = 0;
            unitHealth[i] = 0;
            unitTypes[i] = 0;
            unitRects[i * 2] = 0;
            unitRects[i * 2 + 1] = 0;
        }

        cursor = 0;
        attackMode = 0;
        flashTimer = 0;
        phase = 0;
        combatFlag = 0;
        subState = 0;
        activeSide = 2;
        selectedIndex = 0;
        shopView = 0;
        attackTimer = 0;
        pauseTimer = 0;
        sideDefeated[0] = 0;
        sideDefeated[1] = 0;
        // After twenty won battles on stage 7 the battle is a single type 6 enemy, with its health
        // from UNIT_STATS[31] (6*5+1) and a fixed position.
        if(killCount == 20 && levelType == 7)
        {
            unitTypes[0] = 6;
            unitHealth[0] = GameConstants.UNIT_STATS[31];
            unitCount = 1;
            unitPositions[0] = 34;
            unitPositions[1] = 139;
        }
        else
        {
            for(int i = 0; i < unitCount; i++)
            {
                if(levelType > 4)
                {
                    // Rolls until the type is at least 2: stages above 4 give types 2 to 5 and
                    // stage 2 gives types 2 or 3. Any other stage leaves the type at 0 and the
                    // health at 0.
                    for(unitTypes[i] = randomInt(6); unitTypes[i] < 2; unitTypes[i] = randomInt(6)) ;
                } else
                if(levelType == 2)
                {
                    for(unitTypes[i] = randomInt(4); unitTypes[i] < 2; unitTypes[i] = randomInt(4)) ;
                }
                if(unitTypes[i] > 1)
                    unitHealth[i] = GameConstants.UNIT_STATS[unitTypes[i] * 5 + 1];
            }

        }
        // The player's own items are shown during combat, compacted so that they fill the first
        // cells.
        useDefault = 0;
        if(useDefault == 0)
            compactInventory();
    }

    /**
     * Per-frame combat logic: turn order and timers, then removal of dead units, then effect
     * sprite visibility.
     */
    private int updateCombat()
    {
        if(game.musicOn && game.musicState != 1)
        {
            game.music.play(true);
            game.musicState = 1;
        }
        // Counts sprites whose looping is 0. useItem sets looping to 1 on an effect sprite, which
        // lowers the count; below six the turn block is skipped for that frame.
        for(int i = 0; i < map.spriteCount; i++)
            if(map.sprites[i].looping == 0)
                enemyCount++;

        if(enemyCount >= 6)
            enemyPresent = 0;
        else
            enemyPresent = 1;
        enemyCount = 0;
        if(enemyPresent == 0)
        {
            if(animTick < 2520)
                animTick++;
            else
                animTick = 0;
            // Turn order only moves on once a counterattack pause has run down to 1. The else
            // branch then sets it to 0, which lets paintUnits start the next strike.
            if(pauseTimer > 1) pauseTimer--;
            else
            {
                // A member with no health counts as having acted. If the first member is the one
                // that fell, the selection moves to the second.
                if(sideHealth[0] <= 0 && sideDefeated[0] == 0)
                {
                    selectedIndex = 1;
                    sideDefeated[0] = 1;
                }
                if(sideHealth[1] <= 0 && sideDefeated[1] == 0)
                    sideDefeated[1] = 1;
                // With no turn running and no skulls drawing, the selected member takes its turn
                // if it has not acted yet, and the command menu opens if nothing else is on
                // screen.
                if(activeSide == 2 && flashTimer == 0 && (selectedIndex == 0 && sideDefeated[0] == 0 || selectedIndex == 1 && sideDefeated[1] == 0))
                {
                    activeSide = selectedIndex;
                    if(subState == 0 && phase == 0 && combatFlag == 0)
                    {
                        phase = 1;
                        cursorIndex = 0;
                    }
                }
                pauseTimer = 0;
            }
            // The all-enemies mode ends only when both its skull and hit animations are done.
            if(flashTimer <= 0 && attackTimer <= 0 && attackMode == 2)
                attackMode = 0;
            if(attackTimer > 0) attackTimer--;
            else
            {
                if(flashTimer <= 0)
                    attackTimer = 0;
                activeUnit = 0;
            }
            // The first member being up and not yet acted marks a new round, so the defend bonuses
            // of the last round end here.
            if(selectedIndex == 0 && sideDefeated[0] == 0)
                sidePenalty[0] = sidePenalty[1] = 0;
        }
        updateUnitQueue();
        updateSpriteVisibility();
        // The battle is lost only when both party members are at exactly 0. The counterattack code
        // clamps health there.
        if(sideHealth[0] == 0 && sideHealth[1] == 0)
            {nextScreen = GameConstants.STATE_GAME_OVER;}
        return -1;
    }

    private void paintCombat(Graphics g)
    {
        paintMap(g);
        paintUnits(g);
        paintCommands(g);
        if(subState == 1)
            paintInventory(g);
        // Once every enemy is gone and the animations are done, the battle spoils panel is drawn
        // over the field.
        if(unitCount <= 0 && flashTimer == 0 && attackTimer == 0)
            paintSellPanel(g);
        g.setColor(0xff0000);
        // Both health readings are clipped to the top-right area. Anchor 24 is TOP|RIGHT, so the
        // numbers end at x 166.
        g.setClip(66, 5, 110, 50);
        g.drawString("Mulan", 66, 5, 0);
        g.drawString(sideHealth[0] + "/100", 166, 5, 24);
        g.drawString("Baby", 66, 25, 0);
        g.drawString(sideHealth[1] + "/200", 166, 25, 24);
    }

    /**
     * Keys for combat. What each direction does depends on subState, phase and combatFlag:
     * switching members, cycling commands, cycling targets, or moving through goods.
     */
    private void handleCombatInput()
    {
        switch(GameCanvas.keyAction)
        {
        case -6:
            game.menuScreen.selectedIndex = 1;
            nextScreen = GameConstants.STATE_MENU;
            break;

        case 2:
            if(subState == 0)
            {
                if(phase == 0 && combatFlag == 0)
                {
                    if(selectedIndex == 1)
                        selectedIndex = 0;
                }
                else
                if(phase == 2 && combatFlag == 0)
                {
                    if(cursorIndex < 3)
                        cursorIndex++;
                    else cursorIndex = 0;
                }
                else
                if(phase == 0 && combatFlag == 1)
                {
                    if(selectedIndex < unitCount - 1) selectedIndex++;
                    else selectedIndex = 0;
                }
            }
            else if(subState == 2)
            {
                if(selectedIndex == 0)
                    selectedIndex = 1;
                else selectedIndex = 0;
            }
            else if(subState == 3)
            {
                if(selectedIndex < unitCount - 1) selectedIndex++;
                else selectedIndex = 0;
            }
            break;

        case 4:
            if(subState == 1)
            {
                if(cursor > 0)
                    cursor--;
                else if(cursor == 0) swapInventory((byte)0);
            }
            break;

        case 5:
            // On the spoils panel, select counts the win and reloads the level the battle started
            // from. The saved position puts the player back.
            if(unitCount <= 0 && flashTimer == 0 && attackTimer == 0)
            {
                killCount++;
                mode = 1;
                stage = levelType;
                nextScreen = 40;
            }
            else if(subState == 0)
            {
                if(phase == 2 && combatFlag == 0)
                {
                    // Choosing attack leaves the menu and starts picking a target, beginning with
                    // the first enemy.
                    if(cursorIndex == 0)
                    {
                        phase = 0;
                        combatFlag = 1;
                        selectedIndex = 0;
                    }
                }
                else
                if(phase == 0 && combatFlag == 1 && cursorIndex == 0)
                {
                    applyAction(cursorIndex);
                    endTurnIfDone();
                    combatFlag = 0;
                    phase = 0;
                    selectedIndex = 0;
                }
                // Defend, flee and goods run on the first select. Attack is handled above.
                if(cursorIndex == 3 || cursorIndex == 2 || cursorIndex == 1)
                {
                    applyAction(cursorIndex);
                }
            }
            else
            {
                useItem(inventory[cursor*3]);
            }
            break;

        case 6:
            if(subState == 1)
            {
                if(cursor < 3) cursor++;
                else if(cursor == 3) swapInventory((byte)1);
            }
            break;

        case 8:
            if(subState == 0)
            {
                if(phase == 0 && combatFlag == 0)
                {
                    if(selectedIndex == 0)
                        selectedIndex = 1;
                }
                else
                if(phase == 2 && combatFlag == 0)
                {
                    if(cursorIndex > 0)
                        cursorIndex--;
                    else cursorIndex = 3;
                }
                else
                if(phase == 0 && combatFlag == 1)
                {
                    if(selectedIndex > 0) selectedIndex--;
                    else selectedIndex = unitCount - 1;
                }
            }
            else if(subState == 2)
            {
                if(selectedIndex == 0)
                    selectedIndex = 1;
                else selectedIndex = 0;
            }
            else if(subState == 3)
            {
                if(selectedIndex > 0) selectedIndex--;
                else selectedIndex = unitCount - 1;
            }
            break;

        case 35:
            // Back only works while the active member still has its turn and no strike is pausing.
            // It steps out of targeting, out of item aiming, or out of the goods list.
            if(sideDefeated[0] == 0 && activeSide == 0 && pauseTimer == 0 || sideDefeated[1] == 0 && activeSide == 1 && pauseTimer == 0)
            {
                if(subState == 0)
                {
                    if(phase == 0 && combatFlag == 1)
                    {
                        phase = 1;
                        combatFlag = 0;
                    }
                    selectedIndex = activeSide;
                }
                else if(subState > 1)
                {
                    // Leaving an all-enemies aim also clears the all-targets triangles and points
                    // the cursor back at the active member.
                    if(attackMode == 1)
                    {combatFlag = 0;attackMode = 0;selectedIndex = activeSide;}
                    subState = 1;
                }
                else
                if(subState == 1)
                {
                    subState = 0;
                    phase = 1;
                }
            }
            break;
        }
    }

    /**
     * Builds a level: loads the scene, derives the shift counts from the cell size, and cuts every
     * tile sheet into one image per tile id.
     */
    public void setLevel(int level)
    {
        if(map != null)
        {
            map.release();
            map = null;
        }
        map = new SceneLoader(GameConstants.LEVEL_NAMES[level]);
        int w = map.cellWidth;
        // Counts halvings to get log2 of the cell width. Example: 16 halves four times to 1, so
        // tileShiftX is 4.
        for(tileShiftX = 0; w > 1; tileShiftX++)
            w >>= 1;
        int h = map.cellHeight;
        for(tileShiftY = 0; h > 1; tileShiftY++)
            h >>= 1;
        // extraFlag is the number of tile images to make. Tile values at or above it are drawn as
        // red error boxes in drawLayer.
        tileImages = new Image[map.extraFlag];
        int idx = 0;

        for(int i = 0; i < map.stringCount; i++)
        {
            Image mapImage = game.imageCache.loadImage(map.strings[i]);
            // If a sheet cannot be loaded, every remaining tile id gets a plain white cell and the
            // remaining sheets are skipped.
            if(mapImage == null)
            {
                //missing tile sheet: fill the remaining tiles with white
                while(idx < map.extraFlag)
                {
                    tileImages[idx] = Image.createImage(map.cellWidth, map.cellHeight);
                    Graphics g = tileImages[idx].getGraphics();
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, map.cellWidth, map.cellHeight);
                    idx++;
                }
                break;
            }
            // Sheets are read as 256 pixels wide. Example: 16-pixel cells give 16 tiles per row,
            // and a 64-pixel-high sheet gives 4 rows, for 64 tiles.
            int mod = 256 >> tileShiftX; //tiles per row of a sheet
            int mod2 = mapImage.getHeight() >> tileShiftY;

            for(int j = 0; j < mod * mod2 && idx < map.extraFlag; j++)
            {
                tileImages[idx] = Image.createImage(map.cellWidth, map.cellHeight);
                // Drawing the sheet shifted left and up by the tile's column and row copies that
                // one tile into the new cell-sized image.
                tileImages[idx].getGraphics().drawImage(mapImage, -((j % mod) << tileShiftX), -((j / mod) << tileShiftY), Graphics.TOP|Graphics.LEFT);
                idx++;
            }
        }

    }

    /**
     * Returns 0 to max - 1. The remainder keeps its sign, so abs folds negative draws onto the
     * same range. max 0 throws ArithmeticException.
     */
    public int randomInt(int max)
    {
        return Math.abs(GameCanvas.random.nextInt() % max);
    }

    /**
     * Stores the state as animType and, for sprites of type 0 or above, starts the animation
     * sequence with the same number. States above 5 only change animType, and paintMap then skips
     * the sprite.
     */
    public void setSpriteState(int index, byte state)
    {
        map.sprites[index].animType = state;
        if(map.sprites[index].type >= 0)
        {
            if(state == 0)
                map.sprites[index].setSequence(0);
            else
            if(state == 1)
                map.sprites[index].setSequence(1);
            else
            if(state == 2)
                map.sprites[index].setSequence(2);
            else
            if(state == 3)
                map.sprites[index].setSequence(3);
            else
            if(state == 4)
                map.sprites[index].setSequence(4);
            else
            if(state == 5)
                map.sprites[index].setSequence(5);
        }
    }

    /**
     * Draws one tile layer into the buffer, starting from the cell under the camera's top-left
     * corner. Example: scrollX 37 with 16-pixel cells starts at column 2 at x -5 and goes through
     * column (37 + 176) >> 4 = 13, one past the screen edge to cover the partial cell.
     */
    private void drawLayer(Graphics g, int layer)
    {
        tileOriginX = -(scrollX & map.cellWidth - 1);
        for(int i = scrollX >> tileShiftX; i <= scrollX + 176 >> tileShiftX; i++)
        {
            tileOriginY = -(scrollY & map.cellHeight - 1);
            for(int j = scrollY >> tileShiftY; j <= scrollY + 208 >> tileShiftY; j++)
            {
                // Cells outside the layer's own size are skipped, so layers smaller than the
                // camera view just leave gaps.
                if(i >= 0 && i < map.widths[layer] && j >= 0 && j < map.heights[layer])
                {
                    tileValue = map.getTile(layer, i, j);
                    // -1 marks an empty cell. The high two bits of other values are masked off to
                    // get the tile id.
                    if(tileValue != -1)
                    {
                        // Clipping to the cell keeps each tile image within its own cell.
                        g.setClip(tileOriginX, tileOriginY, map.cellWidth, map.cellHeight);
                        if((tileValue & 0x3fff) < map.extraFlag)
                            g.drawImage(tileImages[tileValue & 0x3fff], tileOriginX, tileOriginY, 20);
                        else
                        {
                            g.setColor(0xff0000);
                            g.drawRect(tileOriginX, tileOriginY, map.cellWidth, map.cellHeight);
                            System.out.println("Map ID error: " + (tileValue & 0x3fff) + "/" + map.extraFlag + " at (" + i + "," + j + ") on layer " + layer);
                        }
                    }
                }
                tileOriginY += map.cellHeight;
            }

            tileOriginX += map.cellWidth;
        }
    }

    /**
     * Moves the player sprite one step per held direction, limited by the map edges and by solid
     * tiles through sweepDistance, and checks exits and encounters after each move.
     */
    public void moveSelectedSprite()
    {
        map.sprites[map.startIndex].update();
        int bound[] = map.sprites[map.startIndex].getCollisionBox();
        // Half the collision box size is used as the margin at the map edges.
        int bounXadj = bound[2] >> 1;
        int bounYadj = bound[3] >> 1;
        // Masking both keys of an axis means that opposite keys cancel. Example: up and down both
        // held give keyState & 5 equal to 5, not 1, so neither moves.
        if((keyState & 5) == 1)
        {
            // Changes animation only when the facing changes, so holding a key does not restart
            // the walk cycle each frame. Up plays sequence 3, right 1, down 4 and left 2.
            if(map.sprites[map.startIndex].state != 0)
            {
                map.sprites[map.startIndex].state = 0;
                setSpriteState(map.startIndex, (byte)3);
            }
            // Within one step of the top edge, y is set to half the box height instead of moving.
            // Elsewhere the step is cut short at the first solid tile.
            if(map.sprites[map.startIndex].y <= map.sprites[map.startIndex].stepCount + bounYadj)
                map.sprites[map.startIndex].y = bounYadj;
            else
                map.sprites[map.startIndex].y -= sweepDistance(map.sprites[map.startIndex].getCollisionBox(), 0, map.sprites[map.startIndex].stepCount);
            checkLevelEnd();
        }
        if((keyState & 0xa) == 2)
        {
            if(map.sprites[map.startIndex].state != 1)
            {
                map.sprites[map.startIndex].state = 1;
                setSpriteState(map.startIndex, (byte)1);
            }
            if(map.sprites[map.startIndex].x >= (map.width << tileShiftX) - map.sprites[map.startIndex].stepCount - bounXadj)
                map.sprites[map.startIndex].x = (map.width << tileShiftX) - bounXadj;
            else
                map.sprites[map.startIndex].x += sweepDistance(map.sprites[map.startIndex].getCollisionBox(), 1, map.sprites[map.startIndex].stepCount);
            checkLevelEnd();
        }
        if((keyState & 5) == 4)
        {
            if(map.sprites[map.startIndex].state != 2)
            {
                map.sprites[map.startIndex].state = 2;
                setSpriteState(map.startIndex, (byte)4);
            }
            if(map.sprites[map.startIndex].y >= (map.height << tileShiftY) - map.sprites[map.startIndex].stepCount - bounYadj)
                map.sprites[map.startIndex].y = (map.height << tileShiftY) - bounYadj;
            else
                map.sprites[map.startIndex].y += sweepDistance(map.sprites[map.startIndex].getCollisionBox(), 2, map.sprites[map.startIndex].stepCount);
            checkLevelEnd();
        }
        if((keyState & 0xa) == 8)
        {
            if(map.sprites[map.startIndex].state != 3)
            {
                map.sprites[map.startIndex].state = 3;
                setSpriteState(map.startIndex, (byte)2);
            }
            if(map.sprites[map.startIndex].x <= map.sprites[map.startIndex].stepCount + bounXadj)
                map.sprites[map.startIndex].x = bounXadj;
            else
                map.sprites[map.startIndex].x -= sweepDistance(map.sprites[map.startIndex].getCollisionBox(), 3, map.sprites[map.startIndex].stepCount);
            checkLevelEnd();
        }
    }

    /**
     * Handles the player standing on an exit. Chapter maps need enough battles won first;
     * otherwise the player returns to the world map. It then advances the encounter count on maps
     * that have encounters.
     */
    public void checkLevelEnd()
    {
        if(atExit(stage) == 1)
        {
            if(levelType > 4)
            {
                if(retryFlag == 0)
                {
                    // Example: BATTLES_TO_WIN[stageIndex] of 5 and killCount 3 show the retry
                    // panel with 2 battles left. With 5 or more the goal is cleared, stageIndex
                    // rises and the world map loads.
                    if(killCount >= GameConstants.BATTLES_TO_WIN[stageIndex])
                    {
                        leavingLevel = 1;
                        stageIndex++;
                        mode = 0;stage = -1;nextScreen = 40;
                    }
                    else confirmState = 1;
                }
            }
            else
                {leavingLevel = 1;
                mode = 0;stage = -1;nextScreen = 40;
                }
        }
        else
            if(retryFlag != 0) retryFlag = 0;
        // Random encounters only start after progress 2, and only on stage 2 and stages above 4.
        // Since this runs once per moving direction, holding two keys counts two steps.
        if(progress > 2)
        {
            if(stage == 2 || stage > 4)checkEncounter();
        }
    }

    /**
     * Scrolls only when the player leaves a dead zone of x from 58 to 117 and y from 69 to 138 on
     * screen, clamped to the map edges. Example: scrollX 150 with the player at x 300 exceeds 267,
     * so scrollX becomes 300 - 117 = 183 unless the map edge stops it first.
     */
    public void centerCamera()
    {
        if(map.sprites[map.startIndex].x > scrollX + 117 && scrollX < (map.width << tileShiftX) - 176)
            scrollX = Math.min((map.width << tileShiftX) - 176, map.sprites[map.startIndex].x - 117);
        else
            if(map.sprites[map.startIndex].x < scrollX + 58 && scrollX > 0)
                scrollX = Math.max(0, map.sprites[map.startIndex].x - 58);
        if(map.sprites[map.startIndex].y > scrollY + 138 && scrollY < (map.height << tileShiftY) - 208)
            scrollY = Math.min((map.height << tileShiftY) - 208, map.sprites[map.startIndex].y - 138);
        else if(map.sprites[map.startIndex].y < scrollY + 69 && scrollY > 0)
                scrollY = Math.max(0, map.sprites[map.startIndex].y - 69);
        viewport[0] = scrollX;
        viewport[1] = scrollY;
    }

    /**
     * Uses each sprite's flip field as its shown flag. On the battle map only looping sprites
     * animate and are shown. Elsewhere a sprite is shown while its hit box overlaps the camera,
     * and the story overrides this for type 1 sprites.
     */
    public void updateSpriteVisibility()
    {
        for(int i = 0; i < map.spriteCount; i++)
        {
        if(stage == 8)
            {if(map.sprites[i].looping == 1)
             {map.sprites[i].update();map.sprites[i].flip = true;}
            }
        else
            {
            if(i != map.startIndex)
                {if(rectsOverlap(map.sprites[i].getHitBox(), viewport) > 0) map.sprites[i].flip = true;
                else map.sprites[i].flip = false;}
            // Type 1 sprites are hidden on stage 2 after progress 2 and on stage 1 before progress
            // 3, and shown on stage 1 after progress 3. At exactly progress 3 on stage 1 they
            // follow the camera test.
            if(stage == 2 && progress > 2 && map.sprites[i].type == 1 || stage == 1 && progress < 3 && map.sprites[i].type == 1)map.sprites[i].flip = false;
            if(stage == 1 && progress > 3 && map.sprites[i].type == 1)map.sprites[i].flip = true;
            }
        }
    }

    /**
     * Returns how far a box can move in dir (0 up, 1 right, 2 down, 3 left) before touching a tile
     * whose attribute is 1. It tests only the strip the move would sweep. Example: moving down 4
     * with the box bottom at 30 and 16-pixel tiles, a solid row starting at 32 gives 4 - (34 - 32)
     * = 2.
     */
    public int sweepDistance(int bound[], int dir, int dist)
    {
        // With no box, or with an unknown direction, the full distance is allowed.
        if(bound == null) return dist;
            int min_x = bound[0];
            int max_x = bound[0] + bound[2];
            int min_y = bound[1];
            int max_y = bound[1] + bound[3];
        int buf_dist = dist;
        switch(dir)
        {
        case 0:
            max_y = min_y;
            min_y = max_y - dist;
            break;

        case 1:
            min_x = max_x;
            max_x = min_x + dist;
            break;

        case 2:
            min_y = max_y;
            max_y = min_y + dist;
            break;

        case 3:
            max_x = min_x;
            min_x = max_x - dist;
            break;

        default:
            return dist;
        }
        // Subtracting 1 from the far edge keeps a strip that ends exactly on a tile boundary from
        // testing the next tile.
        for(int x = min_x >> tileShiftX; x <= max_x - 1 >> tileShiftX; x++)
        {
            for(int y = min_y >> tileShiftY; y <= max_y - 1 >> tileShiftY; y++)
            {
                if(map.getAttr(x, y) != 1) continue; //only solid tiles block movement
                switch(dir)
                {
                case 0:
                    buf_dist = Math.min(buf_dist, dist - ((y + 1 << tileShiftY) - min_y));
                    break;

                case 1:
                    buf_dist = Math.min(buf_dist, dist - (max_x - (x << tileShiftX)));
                    break;

                case 2:
                    buf_dist = Math.min(buf_dist, dist - (max_y - (y << tileShiftY)));
                    break;

                case 3:
                    buf_dist = Math.min(buf_dist, dist - ((x + 1 << tileShiftX) - min_x));
                    break;
                }
            }

        }

        return buf_dist;
    }

    /**
     * Returns 1 when the two {x, y, w, h} boxes overlap, by checking that the centers are closer
     * than half the summed sizes on both axes. Example: boxes at x 0 and 10, both 16 wide, have
     * centers 10 apart, less than 16, so they overlap. Edges that only touch do not count.
     */
    public byte rectsOverlap(int bound_1[], int bound_2[])
    {
        if(bound_1 == null || bound_2 == null) return 0;
        if(Math.abs(bound_1[0] + (bound_1[2] >> 1) - bound_2[0] - (bound_2[2] >> 1)) < (bound_1[2] + bound_2[2] >> 1) && Math.abs(bound_1[1] + (bound_1[3] >> 1) - bound_2[1] - (bound_2[3] >> 1)) < (bound_1[3] + bound_2[3] >> 1))
            return 1;
        return 0;
    }

    /**
     * Orders each layer's shown sprites by y, then x, so that sprites higher on the screen are
     * painted first and lower ones cover them. Hidden sprites are skipped and left where they are.
     */
    public void sortSpritesByY()
    {
        for(int i = 0; i < map.maxOffset; i++)
        {
            for(int j = 0; j < layerCounts[i] - 1; j++)
            {
                if(!map.sprites[spriteLayers[i][j]].flip) continue;
                for(int k = j + 1; k < layerCounts[i]; k++)
                {
                    // Swaps only when sprite j should come after sprite k: a larger y, or an equal
                    // y and a larger x.
                    if(!map.sprites[spriteLayers[i][k]].flip || map.sprites[spriteLayers[i][j]].y <= map.sprites[spriteLayers[i][k]].y && (map.sprites[spriteLayers[i][j]].y != map.sprites[spriteLayers[i][k]].y || map.sprites[spriteLayers[i][j]].x <= map.sprites[spriteLayers[i][k]].x))
                        continue;
                    int temp = spriteLayers[i][j];
                    spriteLayers[i][j] = spriteLayers[i][k];
                    spriteLayers[i][k] = temp;
                }

            }

        }

    }

    /**
     * Removes enemies that died from the last hit once attackTimer reaches 1. A single-target hit
     * removes the one unit; an all-enemies attack removes every dead unit, records where their
     * skulls rise, and packs the survivors to the front.
     */
    public void updateUnitQueue()
    {
        for(int i = 0; i < unitCount; i++)
            if(attackMode != 2 && i == activeUnit && attackTimer == 1 && unitHealth[activeUnit] <= 0)
            {
                rollItemDrop(unitTypes[activeUnit]);
                removeUnit();
            }

        // Example for the packing: healths -10, 40, -5, 20 with four units leave two units. Slot 0
        // swaps with slot 1, then slot 1 swaps with slot 3, giving 40, 20, -5, -10.
        if(attackMode == 2 && attackTimer == 1)
        {
            savedUnitCount = unitCount;
            activeUnit = 0;
            for(int i = 0; i < 10; i++)
                unitRects[i] = 0;

            for(int i = 0; i < savedUnitCount; i++)
                if(unitHealth[i] <= 0)
                {
                    unitRects[i * 2] = unitPositions[i * 2];
                    unitRects[i * 2 + 1] = unitPositions[i * 2 + 1];
                    rollItemDrop(unitTypes[i]);
                    unitCount--;
                }

            // Starts the five-frame skull animation only if at least one enemy died.
            if(unitCount != savedUnitCount)
                flashTimer = 5;
            for(int i = 0; i < savedUnitCount; i++)
                if(unitHealth[i] <= 0)
                {
                    for(int j = i + 1; j < savedUnitCount; j++)
                    {
                        if(unitHealth[j] <= 0)
                            continue;
                        unitPositions[i * 2] = unitPositions[j * 2];
                        unitPositions[i * 2 + 1] = unitPositions[j * 2 + 1];
                        unitTargets[i * 2] = unitTargets[j * 2];
                        unitTargets[i * 2 + 1] = unitTargets[j * 2 + 1];
                        int temp = unitHealth[i];
                        unitHealth[i] = unitHealth[j];
                        unitHealth[j] = temp;
                        unitTypes[i] = unitTypes[j];
                        break;
                    }

                }

        }
    }

    /**
     * Draws the enemies with their hit animations, the two party members, the turn cursor, and the
     * enemies' counterattack, which runs from here one strike per pause.
     */
    public void paintUnits(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        for(int i = 0; i < unitCount; i++)
            if(attackMode != 2)
            {
                if(i == activeUnit && attackTimer == 1 && unitHealth[i] > 0)
                    drawSideButton(g, unitTypes[i], unitPositions[i * 2] + 5, unitPositions[i * 2 + 1], -1, -1);
                // During a hit the active enemy is drawn 5 pixels to the left, the effect image is
                // shown for the first frames, and a dead unit's skull rises.
                if(i == activeUnit && attackTimer > 1)
                {
                    if(enemyPresent != 0)
                        drawSideButton(g, unitTypes[i], unitPositions[i * 2] - 5, unitPositions[i * 2 + 1], -1, -1);
                    if(attackTimer > 1 && unitHealth[i] > 0)
                        drawSideButton(g, unitTypes[i], unitPositions[i * 2] - 5, unitPositions[i * 2 + 1], -1, -1);
                    if(attackTimer > 3)
                        drawImageRegion(g, unitPositions[i * 2] + 16, unitPositions[i * 2 + 1] + 16, effectImage, 0, 0, effectImage.getWidth(), effectImage.getHeight());
                    if(unitHealth[activeUnit] <= 0 && enemyPresent == 0)
                    {
                        int x = unitPositions[activeUnit * 2];
                        int y = unitPositions[activeUnit * 2 + 1];
                        // The skull moves one 16-pixel frame and rises 12 pixels per tick.
                        // Example: attackTimer 3 shows frame 2, 24 pixels up.
                        g.setClip(x + 8, (y - 12 * (5 - attackTimer)) + 12, 16, 16);
                        g.drawImage(skullImage, (x - 16 * (5 - attackTimer)) + 8, (y - 12 * (5 - attackTimer)) + 12, 0);
                    }
                } else
                if(unitCount > 0 && unitHealth[i] >= 0)
                    drawSideButton(g, unitTypes[i], unitPositions[i * 2], unitPositions[i * 2 + 1], -1, -1);
            }

        if(attackMode == 2)
        {
            for(int i = 0; i < unitCount; i++)
                if(attackTimer > 0)
                    drawSideButton(g, unitTypes[i], unitPositions[i * 2] - 5, unitPositions[i * 2 + 1], -1, -1);

            if(flashTimer > 0)
            {
                for(int i = 0; i < (unitRects.length >> 1) - 1; i++)
                    if(unitRects[i * 2] > 0)
                    {
                        g.setClip(unitRects[i * 2] + 8, (unitRects[i * 2 + 1] - 12 * (5 - flashTimer)) + 12, 16, 16);
                        g.drawImage(skullImage, (unitRects[i * 2] - 16 * (5 - flashTimer)) + 8, (unitRects[i * 2 + 1] - 12 * (5 - flashTimer)) + 12, 0);
                    }

                for(int i = 0; i < unitCount; i++)
                    drawSideButton(g, unitTypes[i], unitPositions[i * 2] - 5, unitPositions[i * 2 + 1], -1, -1);

                flashTimer--;
            }
        }
        // While a strike pauses, the member just hit is drawn 5 pixels to the right. A member at 0
        // health is drawn with its down frame.
        if(pauseTimer == 0)
        {
            for(int i = 0; i < 2; i++)
                if(sideHealth[i] > 0)
                    drawSideButton(g, i, GameConstants.PANEL_BOUNDS[i * 2], 208 - GameConstants.PANEL_BOUNDS[i * 2 + 1], 0, 0);
                else
                    drawSideButton(g, i, GameConstants.PANEL_BOUNDS[i * 2], 208 - GameConstants.PANEL_BOUNDS[i * 2 + 1], 1, 1);

        } else
        {
            for(int i = 0; i < 2; i++)
                if(sideHealth[i] > 0)
                {
                    if(i == turnSide)
                        drawSideButton(g, i, GameConstants.PANEL_BOUNDS[i * 2] + 5, 208 - GameConstants.PANEL_BOUNDS[i * 2 + 1], 0, 0);
                    else
                        drawSideButton(g, i, GameConstants.PANEL_BOUNDS[i * 2], 208 - GameConstants.PANEL_BOUNDS[i * 2 + 1], 0, 0);
                } else
                {
                    drawSideButton(g, i, GameConstants.PANEL_BOUNDS[i * 2], 208 - GameConstants.PANEL_BOUNDS[i * 2 + 1], 1, 1);
                }

        }
        if(pauseTimer == 0 && !(sideDefeated[0] == 1 && sideDefeated[1] == 1))
        {
            // The triangle marks the selected party member, or the selected enemy while a target
            // is chosen. While an all-enemies item is aimed, every enemy is marked.
            if(attackMode == 0 || attackMode == 2)
            {
                if(combatFlag == 0)
                {
                    drawTriangle(g, slotPositions[selectedIndex * 2] + 4, slotPositions[(selectedIndex * 2) + 1], 1);
                }
                else
                {
                    drawTriangle(g, unitTargets[selectedIndex * 2], unitTargets[selectedIndex * 2 + 1], 1);
                }
            } else
            if(attackMode == 1)
            {
                for(int i = 0; i < unitCount; i++)
                {
                    drawTriangle(g, unitTargets[i * 2], unitTargets[i * 2 + 1], 1);
                }
            }
        }
        //both sides have acted: the enemies strike back one by one
        if(sideDefeated[0] == 1 && sideDefeated[1] == 1 && attackTimer == 0 && flashTimer == 0)
        {
            // Each enemy strikes once, in order, against a random living member. Damage is the
            // type's attack minus that member's defend bonus when positive. Example: attack 40
            // against a bonus of 30 deals 10, and attack 25 deals nothing. Health is then clamped
            // at 0.
            if(targetIndex < unitCount - 1)
            {
                if(pauseTimer == 0)
                {
                    targetIndex++;
                    turnSide = randomInt(2);
                    if(sideHealth[turnSide] <= 0)
                    {
                        if(turnSide == 0)
                            turnSide = 1;
                        else
                            turnSide = 0;
                    }
                    if(targetIndex >= 0)
                    {
                        g.setClip(GameConstants.PANEL_BOUNDS[turnSide * 2] - 16, (208 - GameConstants.PANEL_BOUNDS[turnSide * 2 + 1]) + 8, 32, 16);
                        g.drawImage(hitImage, GameConstants.PANEL_BOUNDS[turnSide * 2] - 16, (208 - GameConstants.PANEL_BOUNDS[turnSide * 2 + 1]) + 8, 0);
                    }
                    pauseTimer = 5;
                    if(GameConstants.UNIT_STATS[unitTypes[targetIndex] * 5] - sidePenalty[turnSide] > 0)
                        sideHealth[turnSide] -= GameConstants.UNIT_STATS[unitTypes[targetIndex] * 5] - sidePenalty[turnSide];
                    if(sideHealth[turnSide] < 0)
                        sideHealth[turnSide] = 0;
                }
            } else
            {
                // After the last enemy the round resets: both members may act again and selection
                // returns to the first.
                selectedIndex = 0;
                sideDefeated[0] = sideDefeated[1] = 0;
                targetIndex = -1;
            }
        }
    }

    /**
     * Draws one figure by id: 0 and 1 are the party members, with stateA and stateB choosing the
     * standing or down frame (-1 draws nothing), and 2 to 6 are enemy types from the two unit
     * sheets.
     */
    public void drawSideButton(Graphics g, int selected, int x, int y, int stateA, int stateB)
    {
        switch(selected)
        {
        case 0:
            if(stateA == 0)
                drawImageRegion(g, x + 8, y, sideIcons, 0, 0, 24, 40);
            else
            if(stateA == 1)
                drawImageRegion(g, x + 8, y, sideIcons, 24, 0, 24, 40);
            break;

        case 1:
            if(stateB == 0)
                drawImageRegion(g, x + 8, y, sideIcons, 48, 0, 24, 40);
            else
            if(stateB == 1)
                drawImageRegion(g, x + 8, y, sideIcons, 72, 0, 24, 40);
            break;

        case 2:
            drawImageRegion(g, x, y + 8, unitSheets[0], 0, 0, 32, 16);
            break;

        case 3:
            drawImageRegion(g, x, y + 8, unitSheets[0], 0, 16, 32, 16);
            break;

        case 4:
            drawImageRegion(g, x, y - 4, unitSheets[1], 0, 0, 32, 40);
            break;

        case 5:
            drawImageRegion(g, x, y - 4, unitSheets[1], 32, 0, 32, 40);
            break;

        case 6:
            drawImageRegion(g, x, y, unitSheets[1], 64, 0, 32, 40);
            break;
        }
    }

    /**
     * Gives each enemy a distinct one of four foe positions and sets its target marker. The boss
     * battle uses fixed places instead.
     */
    public void initUnitSlots()
    {
        if(killCount == 20 && levelType == 7)
        {

            for(int i = 0; i < 4; i++)
                slotPositions[i] = GameConstants.LAYOUT_BOUNDS[i];

            unitTargets[0] = 43;
            unitTargets[1] = 127;
        } else
        {
            for(int i = 0; i < 4; i++)
            {
                unitPositions[i * 2] = unitSlots[i] = slotUsed[i] = -1;
                slotPositions[i] = GameConstants.LAYOUT_BOUNDS[i];
                unitTypes[i] = 0;
            }

            //pick a distinct random slot for every unit
            int rollAgain = 1;
            for(int i = 0; i < unitCount; i++)
            {
                while(rollAgain != 0)
                {
                    rollAgain = 0;
                    int candidate = randomInt(4);

                    for(int j = 0; j < 4; j++)
                        if(candidate == slotUsed[j])
                            rollAgain++;

                    if(rollAgain == 0)
                    {
                        for(int j = 0; j < 4; j++)
                            if(unitPositions[j * 2] == -1)
                            {
                                unitPositions[j * 2] = GameConstants.FOE_POSITIONS[candidate * 2];
                                unitPositions[j * 2 + 1] = GameConstants.FOE_POSITIONS[candidate * 2 + 1];
                                break;
                            }

                        for(int j = 0; j < 4; j++)
                            if(unitSlots[j] == -1)
                            {
                                unitSlots[j] = candidate;
                                break;
                            }

                        for(int j = 0; j < 4; j++)
                            if(slotUsed[j] == -1)
                            {
                                slotUsed[j] = candidate;
                                break;
                            }
                    }
                }
                rollAgain = 1;

            }

            for(int i = 0; i < unitCount; i++)
            {
                // Target markers come from LAYOUT_BOUNDS after its first four entries, one x,y
                // pair per foe position.
                unitTargets[i * 2] = GameConstants.LAYOUT_BOUNDS[unitSlots[i] * 2 + 4];
                unitTargets[i * 2 + 1] = GameConstants.LAYOUT_BOUNDS[unitSlots[i] * 2 + 4 + 1];
            }

        }
    }

    /**
     * Removes activeUnit by shifting every later enemy down one entry.
     */
    public void removeUnit()
    {
        if(activeUnit == unitCount - 1)
            unitCount--;
        else
        {
            for(int i = activeUnit; i < unitCount; i++)
            {
                unitPositions[i * 2] = unitPositions[i * 2 + 2];
                unitPositions[i * 2 + 1] = unitPositions[i * 2 + 3];
                unitTargets[i * 2] = unitTargets[i * 2 + 2];
                unitTargets[i * 2 + 1] = unitTargets[i * 2 + 3];
                unitHealth[i] = unitHealth[i + 1];
                unitTypes[i] = unitTypes[i + 1];
            }
            unitCount--;
        }
    }

    /**
     * Phase 1 draws only the opening frame and moves to 2, so the menu appears one paint later.
     * Phase 2 draws the four command icons, the highlight box, and a center label chosen by
     * cursorIndex from frames 4 to 7 of the same strip.
     */
    public void paintCommands(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        if(phase == 1)
        {
            g.setClip(80, 96, 16, 16);
            g.drawImage(charImage, 80, 96, 0);
            phase = 2;
        }
        else if(phase == 2)
        {
            for(int i = 0; i < 4; i++)
            {
                g.setClip(GameConstants.COMMAND_POSITIONS[i * 2], GameConstants.COMMAND_POSITIONS[i * 2 + 1], 16, 16);
                g.drawImage(charImage, GameConstants.COMMAND_POSITIONS[i * 2] - (16 * i), GameConstants.COMMAND_POSITIONS[i * 2 + 1], 0);
            }
            g.setColor(0xe27001);
            g.setClip(GameConstants.COMMAND_POSITIONS[(cursorIndex + 4) * 2], GameConstants.COMMAND_POSITIONS[(cursorIndex + 4) * 2 + 1], 18, 18);
            g.drawRect(GameConstants.COMMAND_POSITIONS[(cursorIndex + 4) * 2], GameConstants.COMMAND_POSITIONS[(cursorIndex + 4) * 2 + 1], 16, 16);
            g.setClip(80, 96, 16, 16);
            g.drawImage(charImage, 80-(16 * (cursorIndex + 4)), 96, 0);
        }
    }

    /**
     * Runs the command with index amount: 0 attack, 1 defend, 2 flee, 3 goods. Other values do
     * nothing.
     */
    public void applyAction(int amount)
    {
        if(amount == 0)
            attackSingle();
        else
        if(amount == 1)
            defend();
        else if(amount == 2)
            attemptFlee();
        else if(amount == 3)
            openGoods();
    }

    /**
     * Deals the active member's attack, UNIT_STATS[activeSide*5], to the selected enemy and starts
     * a five-frame hit. Ending the turn is left to the caller.
     */
    public void attackSingle()
    {
        attackTimer = 5;
        activeUnit = selectedIndex;
        if(unitHealth[activeUnit] > 0)
            unitHealth[activeUnit] -= GameConstants.UNIT_STATS[activeSide * 5];
    }

    /**
     * Defending lowers the damage that the other member takes this round by 30.
     */
    public void defend()
    {
        subState = 0;
        phase = 0;
        cursorIndex = 0;
        if(activeSide == 0 && sideDefeated[0] == 0)
            sidePenalty[1] = 30;
        else
        if(activeSide == 1 && sideDefeated[1] == 0)
            sidePenalty[0] = 30;
        endTurnIfDone();
    }

    public void attemptFlee()
    {
        subState = 0;
        phase = 0;
        cursorIndex = 0;
        int roll = randomInt(10);
        // Example: with healTimer 20, rolls of 0 and 1 (0 and 10 percent) succeed, so 2 in 10. A
        // successful flee reloads the level the battle started from.
        if(roll * 10 < healTimer)
        {
            mode = 1;
            stage = levelType;
            nextScreen = 40;
        }
        endTurnIfDone();
    }

    public void openGoods()
    {
        if(subState == 0)
        {
            subState = 1;
        }
    }

    /**
     * Draws the item strip: on non-battle maps a header with the chosen member's face, health,
     * maximum health and money, then four cells of items or shop goods, the cursor, scroll arrows,
     * and the name and price of the highlighted entry.
     */
    public void paintInventory(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x5d1800);
        if(stage != 8)g.fillRect(24, 56, 128, 30);
        g.fillRect(24, 89, 128, 24);
        g.fillRect(24, 112, 128, 40);
        g.setColor(0);
        if(stage != 8)g.fillRect(26, 58, 124, 26);
        g.fillRect(26, 91, 124, 20);
        g.fillRect(26, 114, 124, 36);
        if(stage != 8)
            {
            drawImageRegion(g, 27, 59, buttonImages[choiceIndex], 0, 0, 16, 18);
            // Numbers are drawn right-aligned, 10 pixels per digit, from x 111 for health and x
            // 151 for the maximum and the money.
            drawNumber(g, sideHealth[choiceIndex], 111, 61, 10);
            g.setClip(111, 61, 5, 7);
            g.drawImage(digitImage, 61, 61, 0);
            drawNumber(g, GameConstants.UNIT_STATS[choiceIndex * 5 + 1], 151, 61, 10);
            g.setClip(52, 59, 35, 28);
            g.drawImage(titleText, 52, 59, 0);
            drawNumber(g, money, 151, 73, 10);
            }
        g.setColor(0x5d1800);

        for(int i = 0; i < 4; i++)
        {
            g.setClip(43 + (24 * i), 93, 18, 18);
            g.drawRect(43 + (24 * i), 93, 16, 16);
        }

        for(int i = 0; i < 4; i++)
            if(useDefault == 1)
            {
                drawUnitIcon(g, defaultInventory[i * 3], 43 + (24 * i), 93, defaultInventory[i * 3 + 2]);
            }
            else
            if(inventory[i * 3 + 2] > 0)
            {
                drawUnitIcon(g, inventory[i * 3], 43 + (24 * i), 93, inventory[i * 3 + 2]);
            }

        //draw cursor
        g.setClip(0, 0, 176, 208);
        g.setColor(0xe27001);
        g.drawRect(43 + (24 * cursor), 93, 16, 16);

        for(int i = 0; i < 9; i++)
        {
            g.drawLine(28, 101, 38, 97+i);
            g.drawLine(138, 97+i, 148, 101);
        }
        for(int i = 0; i < 4; i++)
            if(i == cursor)
             {if(useDefault == 1)
                {
                    g.drawString(GameConstants.ITEM_NAMES[defaultInventory[i*3+1]], 28, 115, 0);
                    if(defaultInventory[i*3] != 12)g.drawString(GameConstants.TRADE_LABELS[7] + GameConstants.ITEM_PRICES[defaultInventory[i*3]] + "", 28, 132, 0);
                }
                else
                {if(inventory[i*3+2] > 0) g.drawString(GameConstants.ITEM_NAMES[inventory[i*3+1]], 28, 115, 0);}
             }
        }

    /**
     * Rotates all twelve slots of both lists by one so that the four visible cells scroll.
     * Direction 0 trades slot 0 with each later slot in turn, giving s11, s0, ..., s10, so the
     * view shows the previous item. Direction 1 gives s1, ..., s11, s0.
     */
    public void swapInventory(byte dir)
    {
        int temp_a,temp_b,temp_c,temp_d,temp_e,temp_f;
        if(dir == 0) //rotate left
        {
            for(int i = 1; i < 12; i++)
            {
                temp_a=inventory[i*3];inventory[i*3]=inventory[0];inventory[0]=temp_a;
                temp_b=inventory[i*3+1];inventory[i*3+1]=inventory[1];inventory[1]=temp_b;
                temp_c=inventory[i*3+2];inventory[i*3+2]=inventory[2];inventory[2]=temp_c;
                temp_d=defaultInventory[i*3];defaultInventory[i*3]=defaultInventory[0];defaultInventory[0]=temp_d;
                temp_e=defaultInventory[i*3+1];defaultInventory[i*3+1]=defaultInventory[1];defaultInventory[1]=temp_e;
                temp_f=defaultInventory[i*3+2];defaultInventory[i*3+2]=defaultInventory[2];defaultInventory[2]=temp_f;
            }
        }
        else //rotate right
        {
            for(int i = 10; i > -1; i--)
            {
                temp_a=inventory[i*3];inventory[i*3]=inventory[33];inventory[33]=temp_a;
                temp_b=inventory[i*3+1];inventory[i*3+1]=inventory[34];inventory[34]=temp_b;
                temp_c=inventory[i*3+2];inventory[i*3+2]=inventory[35];inventory[35]=temp_c;
                temp_d=defaultInventory[i*3];defaultInventory[i*3]=defaultInventory[33];defaultInventory[33]=temp_d;
                temp_e=defaultInventory[i*3+1];defaultInventory[i*3+1]=defaultInventory[34];defaultInventory[34]=temp_e;
                temp_f=defaultInventory[i*3+2];defaultInventory[i*3+2]=defaultInventory[35];defaultInventory[35]=temp_f;
            }
        }

    }

    /**
     * Draws the icon of item id unitType, using frame unitType - 1 of the 16-pixel icon strip,
     * with the count as a single digit frame in the corner. Ids at or above maxSlots draw nothing.
     */
    public void drawUnitIcon(Graphics g, int unitType, int x, int y, int amount)
    {
        for(int i = 0; i < maxSlots; i++)
            if(unitType == i)
            {
                g.setClip(x, y, 16, 16);
                g.drawImage(iconImage, x + 16 - (16 * i), y, 0);
                if(amount > 0)
                    drawImageRegion(g, x + 11, y + 8, digitImage, 5 * amount, 0, 5, 7);
            }

    }

    /**
     * Moves items forward into empty slots while keeping their order. Example: empty, A, empty, B
     * becomes A, B, empty, empty.
     */
    public void compactInventory()
    {
        for(int i = 0; i < 12; i++)
        {
        if(inventory[i*3] == 0)
        {
            for(int j = i; j < 12; j++)
            {
            if(inventory[j*3] > 0)
            {//move the item into the empty slot
                inventory[i*3] = inventory[j*3];
                inventory[i*3+1] = inventory[j*3+1];
                inventory[i*3+2] = inventory[j*3+2];
                inventory[j*3] = 0;
                inventory[j*3+1] = 0;
                inventory[j*3+2] = 0;
                break;
            }
            }
        }
        }

    }

    /**
     * Applies the item with id itemIndex if the highlighted slot holds at least one. Most ids take
     * two selects in battle: the first moves from the goods list to choosing a target, the second
     * applies the item. From the map inventory a single select applies it.
     */
    public void useItem(int itemIndex)
    {
        if(inventory[cursor*3+2] > 0)
        {
            switch(itemIndex)
            {
            case 1:
            case 2:
            case 5: //heal
                if(subState == 1)
                    {subState = 2;phase = 3;}
                else
                if(subState > 1 || menuChoice == 2)
                {subState = 0;phase = 0;cursorIndex = 0;
                // Item 1 restores 30 health and item 2 restores 100, capped at UNIT_STATS[1] for
                // member 0 and UNIT_STATS[6] for member 1. A fallen member is not healed, and the
                // count drops either way.
                if(itemIndex == 1)
                    {if(stage == 8)
                        {if(selectedIndex == 0 && sideHealth[1] > 0)
                             {
                                 sideHealth[1] += 30;
                                 if(sideHealth[1] > GameConstants.UNIT_STATS[6])sideHealth[1] = GameConstants.UNIT_STATS[6];
                             }
                            else if(selectedIndex == 1 && sideHealth[0] > 0)
                              {
                                    sideHealth[0] += 30;
                                    if(sideHealth[0] > GameConstants.UNIT_STATS[1])sideHealth[0] = GameConstants.UNIT_STATS[1];
                              }
                            endTurnIfDone();
                        }
                    else
                        {if(sideHealth[choiceIndex] > 0)
                             {
                                 sideHealth[choiceIndex] += 30;
                                 if(sideHealth[choiceIndex] > GameConstants.UNIT_STATS[choiceIndex * 5 + 1])sideHealth[choiceIndex] = GameConstants.UNIT_STATS[choiceIndex * 5 + 1];
                             }
                        }
                    }
                    else if(itemIndex == 2)
                    {if(stage == 8)
                        {if(selectedIndex == 0 && sideHealth[1] > 0)
                             {
                                 sideHealth[1] += 100;
                                 if(sideHealth[1] > GameConstants.UNIT_STATS[6])sideHealth[1] = GameConstants.UNIT_STATS[6];
                             }
                            else if(selectedIndex == 1 && sideHealth[0] > 0)
                              {
                                    sideHealth[0] += 100;
                                    if(sideHealth[0] > GameConstants.UNIT_STATS[1])sideHealth[0] = GameConstants.UNIT_STATS[1];
                              }
                            endTurnIfDone();
                        }
                    else
                        {if(sideHealth[choiceIndex] > 0)
                             {
                                 sideHealth[choiceIndex] += 100;
                                 if(sideHealth[choiceIndex] > GameConstants.UNIT_STATS[choiceIndex * 5 + 1])sideHealth[choiceIndex] = GameConstants.UNIT_STATS[choiceIndex * 5 + 1];
                             }
                        }
                    }
                    else if(itemIndex == 5) //revive
                    {if(stage == 8)
                        {if(selectedIndex == 0)
                             {
                                 // Item 5 only acts on a member at exactly 0 health and sets it to
                                 // full health.
                                 if(sideHealth[1] == 0)sideHealth[1] = GameConstants.UNIT_STATS[6];
                             }
                            else if(selectedIndex == 1)
                              {
                                 if(sideHealth[0] == 0)sideHealth[0] = GameConstants.UNIT_STATS[1];
                              }
                            endTurnIfDone();
                        }
                    else
                        {if(sideHealth[choiceIndex] == 0)
                             sideHealth[choiceIndex] = GameConstants.UNIT_STATS[choiceIndex * 5 + 1];
                        }
                    }
                    inventory[cursor*3+2]--;
                }
                break;

            case 3:
                // Item 3 works on stage 2 and stages 5 to 7: for the next 100 level frames the
                // encounter threshold is raised by 50 steps.
                if(stage < 8 && stage > 4 || stage == 2)
                {subState = 0;
                phase = 0;
                cursorIndex = 0;
                shieldTimer = 100;
                bonusTimer = 50;
                inventory[cursor*3+2]--;}
                break;

            case 4:
                // Item 4 only works in battle. It sets the flee threshold to 100, so every roll
                // (at most 90) succeeds.
                if(stage == 8)
                {subState = 0;
                phase = 0;
                cursorIndex = 0;
                healTimer = 100;
                inventory[cursor*3+2]--;endTurnIfDone();}
                break;

            case 6:
            case 9: //single target
                // Items 6 and 9 hit the chosen enemy for 30 and 50 and play the effect sprite of
                // type 28 or 31.
                if(stage == 8)
                    {
                    if(subState == 1)
                        {subState = 3;phase = 3;combatFlag = 1;selectedIndex = 0;}
                    else
                    if(subState > 1 || menuChoice == 2)
                        {subState = 0;phase = 0;combatFlag = 0;
                        activeUnit = selectedIndex;selectedIndex = 0;cursorIndex = 0;
                        if(itemIndex == 6)
                            {
                            endTurnIfDone();
                            if(unitHealth[activeUnit] > 0)unitHealth[activeUnit] -= 30;
                            attackTimer = 5;
                             // The first sprite of the effect type is set to looping and
                             // restarted. updateSpriteVisibility then shows it on the battle map.
                             for(int xi = 0; xi < map.spriteCount; xi++)
                                 if(map.sprites[xi].type == 28)
                                     {map.sprites[xi].looping = 1;setSpriteState(xi, (byte)0);break;}
                            }
                            else if(itemIndex == 9)
                              {
                                 endTurnIfDone();if(unitHealth[activeUnit] > 0)unitHealth[activeUnit] -= 50;
                                 attackTimer = 5;
                                 for(int xi = 0; xi < map.spriteCount; xi++)
                                     if(map.sprites[xi].type == 31) {map.sprites[xi].looping = 1;setSpriteState(xi, (byte)0);break;}}
                            inventory[cursor*3+2]--;
                        }
                    }
                break;

            case 7:
            case 8:
            case 10:
            case 11: //all targets
                // Items 7, 8, 10 and 11 hit every enemy for 50, 150, 80 and 180, with the effect
                // sprites of types 29, 30, 32 and 33. attackMode 2 makes updateUnitQueue remove
                // all dead enemies together.
                if(stage == 8)
                {
                if(subState == 1)
                    {subState = 4;phase = 3;combatFlag = 1;attackMode = 1;selectedIndex = 0;}
                else
                if(subState > 1 || menuChoice == 2)
                {subState = 0;phase = 0;combatFlag = 0;
                activeUnit = selectedIndex;selectedIndex = 0;attackMode = 2;cursorIndex = 0;
                      if(itemIndex == 7)
                      {
                            endTurnIfDone();
                             for(int xi = 0; xi < unitCount; xi++) unitHealth[xi] -= 50;
                             attackTimer = 5;
                             for(int xi = 0; xi < map.spriteCount; xi++)
                                 if(map.sprites[xi].type == 29) {map.sprites[xi].looping = 1;setSpriteState(xi, (byte)0);break;}
                      }
                      else if(itemIndex == 8)
                      {
                            endTurnIfDone();
                            for(int xi = 0; xi < unitCount; xi++) unitHealth[xi] -= 150;
                            attackTimer = 5;
                             for(int xi = 0; xi < map.spriteCount; xi++)
                                 if(map.sprites[xi].type == 30) {map.sprites[xi].looping = 1;setSpriteState(xi, (byte)0);break;}

                      }
                       else if(itemIndex == 10)
                      {
                            endTurnIfDone();
                            for(int xi = 0; xi < unitCount; xi++) unitHealth[xi] -= 80;
                            attackTimer = 5;
                             for(int xi = 0; xi < map.spriteCount; xi++)
                                 if(map.sprites[xi].type == 32) {map.sprites[xi].looping = 1;setSpriteState(xi, (byte)0);break;}

                      }
                       else if(itemIndex == 11)
                      {
                            endTurnIfDone();
                             for(int xi = 0; xi < unitCount; xi++) unitHealth[xi] -= 180;
                             attackTimer = 5;
                             for(int xi = 0; xi < map.spriteCount; xi++)
                                 if(map.sprites[xi].type == 33) {map.sprites[xi].looping = 1;setSpriteState(xi, (byte)0);break;}

                      }
                       inventory[cursor*3+2]--;
                }
                }
                break;

            }
        }

    }

    /**
     * Marks the active member as having acted and clears the active turn, once per member per
     * round.
     */
    public void endTurnIfDone()
    {
      if(activeSide == 0 && sideDefeated[0] == 0){sideDefeated[0] = 1;activeSide = 2;}
      if(activeSide == 1 && sideDefeated[1] == 0){sideDefeated[1] = 1;activeSide = 2;}
    }

      public void drawTriangle(Graphics g, int x, int y, int type)
      {
           g.setClip(0, 0, 176, 208);
           int shade = 0xbf+(Math.abs(4-(animTick & 7)) << 4);
           g.setColor(shade, shade, shade);
           switch(type)
           {
           case 0:
            {for(int i = Math.abs(4-(animTick & 7)); i < 9-Math.abs(4-(animTick & 7)); i++) g.drawLine(x+4, y, x+i, y+5);}
            break;
           case 1:
            {for(int i = Math.abs(4-(animTick & 7)); i < 9-Math.abs(4-(animTick & 7)); i++) g.drawLine(x+i, y, x+4, y+5);}
            break;
           }
      }

      /**
       * Shows the frame_w by frame_h region at (frame_x, frame_y) of img at (x, y), by clipping to
       * the target and drawing the whole image shifted. The clip stays set afterwards, so later
       * full-screen drawing must reset it.
       */
      public void drawImageRegion(Graphics g, int x, int y, Image img, int frame_x, int frame_y, int frame_w, int frame_h)
      {
       g.setClip(x, y, frame_w, frame_h);
       g.drawImage(img, x - frame_x, y - frame_y, 0);
      }

      /**
       * Example: 345 at x 111 with a step of 10 draws 5 at x 101, 4 at 91 and 3 at 81, each a 5x7
       * frame chosen by the digit. Zero draws one 0, and negative values draw nothing.
       */
      public void drawNumber(Graphics g, int type, int x, int y, int format)
      {//draws a number from digitImage, right to left
       int frame_x = 0;
       int counter = format;
       if(type == 0)drawImageRegion(g, x - counter, y, digitImage, 0, 0, 5, 7);
       else while(type > 0)
       {
           g.setClip(x - counter, y, 5, 7);
           g.drawImage(digitImage, (x - counter)-((type % 10) * 5), y, 0);
        type = type/10;
        frame_x += 5;
        counter += format;
       }
      }

      /**
       * Trades quantity units of the highlighted good at the given price. The count already held
       * of that item is added to quantity first, so the over-nine check covers held plus bought.
       * Example: 7 held and 3 bought gives 10, so the result is 2 and nothing changes.
       */
      public void buyItem(int option, int slot, int price, int quantity, int amount)
      {
          for(int i = 0; i < 12; i++)
          {
              if(defaultInventory[cursor*3] == inventory[i*3]) quantity += inventory[i*3+2];
          }
           if(option == 0) //buy
           {
                // The cost is the traded amount times the price, and it must not exceed money.
                if(slot*price > money) {purchaseResult = 1;return;}
                if(quantity > 9) {purchaseResult = 2;return;}
                // Adds to an existing stack first, otherwise uses the first empty slot. With no
                // match and no empty slot, nothing happens.
                for(int i = 0; i < 12; i++)
                {
                    if(defaultInventory[cursor*3] == inventory[i*3]) {inventory[i*3+1] = defaultInventory[cursor*3+1];
                    inventory[i*3+2] += slot;
                    money -= slot*price;return;}
                }
                    for(int i = 0; i < 12; i++) //first empty slot
                    {
                        if(inventory[i*3] == 0) {inventory[i*3+1] = defaultInventory[cursor*3+1];
                        inventory[i*3] = defaultInventory[cursor*3];
                        inventory[i*3+2] += slot;
                        money -= slot*price;return;
                        }
                    }
           }
           else //sell
           {
                    // Since quantity already includes the held count, this fails exactly when none
                    // are held. Selling more than is held is undone below, also with result 3.
                    if(quantity <= slot) {purchaseResult = 3;return;}
                    for(int i = 0; i < 12; i++)
                    {
                        if(defaultInventory[cursor*3] == inventory[i*3])
                            {inventory[i*3+2] -= slot;
                                if(inventory[i*3+2] < 0) {inventory[i*3+2] += slot;purchaseResult = 3;return;}
                                money += slot*price;return;
                            }
                    }
           }

      }

      /**
       * Draws the buy dialog: the quantity with arrows on the focused row, how many of the good
       * are held (0 if none), and the buy or sell label. After a failed trade it shows the message
       * in the text box instead.
       */
      public void paintBuyPanel(Graphics g)
      {
            boolean notBought = false;
            if(buyingFlag == 1)
            {
                paintPanelBackground(g);
                if(purchaseResult == 0)
                {
                    g.setClip(34, 84, 60, 20);
                    g.setColor(0);
                    g.drawString(GameConstants.TRADE_LABELS[0], 34, 84, 0);
                    g.setClip(0, 0, 176, 208);
                    if(quantityFocus == 0)
                        for(int i = 0; i < 9; i++)
                        {
                            g.drawLine(94, 93, 104, 89+i);
                            g.drawLine(138, 89+i, 148, 93);
                        }
                    else
                        for(int i = 0; i < 9; i++)
                        {
                            g.drawLine(94, 118, 104, 114+i);
                            g.drawLine(138, 114+i, 148, 118);
                        }
                    g.drawString(GameConstants.TRADE_LABELS[6], 34, 109, 0);
                    for(int i = 0; i < 4; i++)
                    {
                        if(i == cursor)
                        {
                            for(int j = 0; j < 12; j++)
                            {
                                if(defaultInventory[i*3] == inventory[j*3])
                                    {g.drawString(inventory[j*3+2]+"", 68, 110, 0); notBought = true; }
                            }
                        }
                    }
                    if(!notBought) g.drawString("0", 68, 110, 0);
                    g.drawString(quantity+"", 113, 84, 0);
                    g.drawString(GameConstants.TRADE_LABELS[1+confirmFocus], 109, 109, 0);
                }
                if(purchaseResult > 0)
                {
                    leftBubble.setText(GameConstants.TRADE_LABELS[purchaseResult+2]);
                    leftBubble.paintPage(g, 29, 74, 0, 0);
                }
            }
      }

      /**
       * Handles one killed enemy: types 2 to 5 may drop spoil kind type - 2 and always pay money
       * into both this battle's tally and the purse. Type 6 gives nothing. Example: a drop entry
       * of 40 gives rolls 0 to 3 out of 10, so 40 percent.
       */
      public void rollItemDrop(int type)
      {
            if(type > 5) return;
            if(randomInt(10) < GameConstants.UNIT_STATS[GameConstants.DROP_CHANCE_INDEXES[type - 2]] / 10)
            {sellTotals[type - 2]++;collected[type - 2]++;}
            sellTotals[4] += GameConstants.UNIT_STATS[GameConstants.DROP_CHANCE_INDEXES[type - 2] - 2];
            money += GameConstants.UNIT_STATS[GameConstants.DROP_CHANCE_INDEXES[type - 2] - 2];
      }

      /**
       * Lists four spoil counts and a money line: this battle's tally, or in the shop the
       * collected spoils with their sale value, or the sell confirmation once a sale is started.
       */
      public void paintSellPanel(Graphics g)
      {
            paintPanelBackground(g);
            g.setColor(0);
            if(shopView == 0)
            {

                for(int i = 0; i < 4; i++)
                    g.drawString(GameConstants.SPOIL_NAMES[i] + sellTotals[i] + "", 24 + GameConstants.SPOIL_OFFSETS[i * 2], 69 + GameConstants.SPOIL_OFFSETS[i * 2 + 1], 0);
                g.drawString("money  " + sellTotals[4] + "", 30, 115, 0);
            }
            else{
                if(sellChoice == 0)
                {

                    for(int i = 0; i < 4; i++)
                        g.drawString(GameConstants.SPOIL_NAMES[i] + collected[i] + "", 24 + GameConstants.SPOIL_OFFSETS[i * 2], 69 + GameConstants.SPOIL_OFFSETS[i * 2 + 1], 0);
                    g.drawString("money  " + (collected[0]*30+collected[1]*10+collected[2]*50+collected[3]*100) + "", 30, 115, 0);
                }
                else
                {
                    g.drawString("sell them\uff1f", 30, 75, 0);
                    g.drawString("yes", 41, 114, 0);
                    g.drawString("no", 41+80, 114, 0);
                    g.setColor(0x5d1800);
                    if(sellChoice == 1)
                        g.drawRect(38, 113, 30, 20);
                    else if(sellChoice == 2)
                        g.drawRect(38+80, 113, 30, 20);

                }
            }
      }

      public void paintPanelBackground(Graphics g)
      {
            // Draws the shared 128x70 panel: a 2-pixel dark border around an orange fill. It
            // leaves the clip on the panel, so text drawn after it outside those bounds is cut
            // off.
            g.setClip(24, 69, 128, 70);
            g.setColor(0x5d1800);
            g.fillRect(24, 69, 128, 70);
            g.setColor(0xe27001);
            g.fillRect(26, 71, 124, 66);
      }

      /**
       * Draws the map overlay: the party member picker with the second entry shown only after
       * progress 2, or the inventory strip.
       */
      public void paintMenuBox(Graphics g)
      {
          if(menuChoice == 1) //character choice
          {
            paintPanelBackground(g);
            g.setColor(0);
            g.drawString("mulan", 58, 80, 0);
            if(progress > 2)g.drawString("baby", 58, 108, 0);
            g.setColor(0x5d1800);
            if(choiceIndex == 0) g.drawRect(56, 77, 50, 22);
            else if(choiceIndex == 1 && progress > 2)g.drawRect(56, 105, 50, 22);
          }
          else if(menuChoice == 2)
          {
            paintInventory(g);
          }
      }

    /**
     * Draws the tile layer 0 and then, layer by layer in sorted order, every shown sprite with
     * animType 0 to 4 into the buffer, and copies the buffer to the screen. Small stages 0 and 1
     * go at (24, 54), inside the frame that paintLevel draws.
     */
    public void paintMap(Graphics g)
    {
     drawLayer(mapGraphics, 0);
     for(int i = 0; i < map.maxOffset; i++)
     {
      for(int j = 0; j < layerCounts[i]; j++)
       if(map.sprites[spriteLayers[i][j]].animType >= 0 && map.sprites[spriteLayers[i][j]].animType < 5 && map.sprites[spriteLayers[i][j]].flip && map.sprites[spriteLayers[i][j]].frameDelay == i)
        map.sprites[spriteLayers[i][j]].paint(mapGraphics, scrollX, scrollY);

     }
     if(stage != 0 && stage != 1)g.drawImage(mapBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);
     else g.drawImage(mapBuffer, 24, 54, Graphics.TOP|Graphics.LEFT);
    }

    public void paintDialogPortrait(Graphics g)
    {
       if(dialogState == 2)
       {
           // Nothing is drawn on the frame where the dialogue has just passed its last line.
           if(dialogIndex == GameConstants.CHARACTER_EVENTS[eventId][1]+GameConstants.CHARACTER_EVENTS[eventId][0]) return;
           if(dialogIndex % 2 == 0) //lower box
           {
               // Lower box sits 25 pixels above the bottom, with the 16x18 portrait frame taken
               // from the event row's offsets and the text 26 pixels in, on page cursorFrame.
               drawImageRegion(g, 176 - dialogImage.getWidth() >> 1, 208 - dialogImage.getHeight()-5-20, dialogImage, 0, 0, dialogImage.getWidth(), dialogImage.getHeight());
               drawImageRegion(g, (176 - dialogImage.getWidth() >> 1)+6, 208 - dialogImage.getHeight()+5-20, dialogFaces[0], GameConstants.CHARACTER_EVENTS[eventId][4], GameConstants.CHARACTER_EVENTS[eventId][5], 16, 18);
               g.setClip(0, 0, 176, 208);
               leftBubble.paintPage(g, (176 - dialogImage.getWidth() >> 1)+26, 208 - dialogImage.getHeight()-3-20, 0, cursorFrame);
           }
           else
           if(dialogIndex % 2 == 1) //upper box
           {
           drawImageRegion(g, 176 - dialogImage.getWidth() >> 1, 5, dialogImage, 0, 0, dialogImage.getWidth(), dialogImage.getHeight());
           drawImageRegion(g, (176 - dialogImage.getWidth() >> 1)+6, 15, dialogFaces[1], GameConstants.CHARACTER_EVENTS[eventId][4], GameConstants.CHARACTER_EVENTS[eventId][5], 16, 18);
           g.setClip(0, 0, 176, 208);
           rightBubble.paintPage(g, (176 - dialogImage.getWidth() >> 1)+26, 7, 0, cursorTick);
           }
       }

    }

    public void paintRetryDialog(Graphics g)
    {
        // Asks whether to leave the chapter map before the goal is met, showing how many battles
        // are still needed. The box marks the highlighted answer: quitChoice 1 the left, 0 the
        // right.
        if(confirmState == 1)
        {
            paintPanelBackground(g);
            g.setColor(0);
            g.drawString(GameConstants.LOADING_MESSAGES[2]+(GameConstants.BATTLES_TO_WIN[stageIndex]-killCount)+"", 30, 75, 0); //remaining kills
            g.drawString(GameConstants.LOADING_MESSAGES[10], 30, 95, 0);
            g.drawString(GameConstants.LOADING_MESSAGES[5], 41, 114, 0); //yes
            g.drawString(GameConstants.LOADING_MESSAGES[6], 41+80, 114, 0); //no
            g.setColor(0x5d1800);
            if(quitChoice == 1)
                g.drawRect(38, 113, 20, 20);
            else if(quitChoice == 0)
                g.drawRect(38+80, 113, 20, 20);
        }
    }

    public void paintIntroDialog(Graphics g)
    {
        if(introState == 1)
        {
            paintPanelBackground(g);
            g.setColor(0);
            g.drawString(GameConstants.LOADING_MESSAGES[3]+GameConstants.BATTLES_TO_WIN[stageIndex]+"", 30, 75, 0);
        }
    }

    public void paintWarning(Graphics g)
    {
        if(warningTimer > 0)
        {
            paintPanelBackground(g);
            g.setColor(0);
            g.drawString(GameConstants.LOADING_MESSAGES[9], 28, 75, 0);
            g.drawString(GameConstants.LOADING_MESSAGES[11], 28, 105, 0);
        }
    }

    /**
     * Counts one encounter step. Once the steps exceed waveSize plus any bonus, it saves the
     * player position and loads a battle on the battle map. Example: waveSize 35 and no bonus
     * starts the battle on the 36th step.
     */
    public void checkEncounter()
    {
        if(waveTimer < waveSize+bonusTimer)
        waveTimer++;
        else
        {
            //random encounter: remember the position and switch to the battle
            mode = 2;stage = 8;
            savedPos[0] = map.sprites[map.startIndex].x;
            savedPos[1] = map.sprites[map.startIndex].y;
            nextScreen = 40;
        }
    }

    /**
     * Returns 1 if the player stands in any exit region of stage cur_state. MAP_REGIONS holds four
     * ints per region. Kind 0 is a side exit with an x line and a y range. Otherwise it is an exit
     * at the top or bottom with an x range and a y line, and a line past half the size means the
     * far edge. The battle map and stages above 7 have no exits.
     */
    public int atExit(int cur_state)
    {
        if(cur_state > 7) return 0;

        int game_over = 0;
        if(cur_state == 0 || cur_state == 1)
        {mapWidthPx = 128;mapHeightPx = 99;}
        else {mapWidthPx = 176;mapHeightPx = 208;}

        for(int i = 0; i < GameConstants.MAP_REGIONS[cur_state].length >> 2; i++)
        {if(GameConstants.MAP_REGIONS[cur_state][i*4] == 0) //horizontal exit
         {
            // Example: on a 176-wide area a line at 170 is past half (88), so the exit is the
            // right edge and triggers when x goes beyond 170. A line at 6 triggers when x goes
            // below it.
            if(GameConstants.MAP_REGIONS[cur_state][i*4+1] > mapWidthPx >> 1)
            {
              if(
                  map.sprites[map.startIndex].x > GameConstants.MAP_REGIONS[cur_state][i*4+1] &&
                  map.sprites[map.startIndex].y > GameConstants.MAP_REGIONS[cur_state][i*4+2] &&
                  map.sprites[map.startIndex].y < GameConstants.MAP_REGIONS[cur_state][i*4+3]
                 )game_over = 1;
            }
            else
             {if(
                 map.sprites[map.startIndex].x < GameConstants.MAP_REGIONS[cur_state][i*4+1] &&
                 map.sprites[map.startIndex].y > GameConstants.MAP_REGIONS[cur_state][i*4+2] &&
                 map.sprites[map.startIndex].y < GameConstants.MAP_REGIONS[cur_state][i*4+3]
                )game_over = 1;
             }

         }
         else if(GameConstants.MAP_REGIONS[cur_state][i*4+3] > mapHeightPx >> 1) //vertical exit
         {
            if(
                map.sprites[map.startIndex].x > GameConstants.MAP_REGIONS[cur_state][i*4+1] &&
                map.sprites[map.startIndex].x < GameConstants.MAP_REGIONS[cur_state][i*4+2] &&
                map.sprites[map.startIndex].y > GameConstants.MAP_REGIONS[cur_state][i*4+3]
               )game_over = 1;
         }
         else
         {
             if(
               map.sprites[map.startIndex].x > GameConstants.MAP_REGIONS[cur_state][i*4+1] &&
               map.sprites[map.startIndex].x < GameConstants.MAP_REGIONS[cur_state][i*4+2] &&
               map.sprites[map.startIndex].y < GameConstants.MAP_REGIONS[cur_state][i*4+3]
              )
                 game_over = 1;
         }
        }
        return game_over;
    }

    /**
     * Tests the player against each trigger sprite on non-battle maps and starts the matching
     * dialogue. Story triggers need the right progress step. Side triggers use eventFlags latches
     * so they fire once per entry, and leaving an area resets dialogState.
     */
    public void updateTriggers()
    {
        if(stage < 8)
        {
            for(int i = 0; i < map.spriteCount; i++)
            {
                // Type 1 starts the story event of progress 2, and only on stage 2.
                if(map.sprites[i].type == 1)
                {
                    if(rectsOverlap(map.sprites[map.startIndex].getCollisionBox(), map.sprites[i].getHitBox()) > 0 && stage == 2 && progress == 2 && dialogState == 0)
                    {
                        newEventFlag = 1;
                        triggerEvent();  eventId = progress;
                    }
                }
                else if(map.sprites[i].type == 2)
                {
                    if(rectsOverlap(map.sprites[map.startIndex].getHitBox(), map.sprites[i].getHitBox()) > 0)
                    {
                        // Type 2 is the rest keeper. It starts the first story event, and
                        // afterwards runs event 18 whenever the rest flow is armed. Leaving
                        // re-arms the flow.
                        if(progress == 0 && dialogState == 0)
                        {
                            newEventFlag = 1;
                            triggerEvent();  eventId = progress;
                        }
                        else if(progress > 0 && restState == 1)
                        {triggerEvent(); dialogIndex = GameConstants.CHARACTER_EVENTS[18][0];eventId = 18;restState = 2;}
                    }
                    else {dialogState = 0;if(progress > 0)restState = 1;}
                }
                else if(map.sprites[i].type == 3)
                {
                    // Type 3 starts the story events of progress 1 and 3 and otherwise runs event
                    // 17 for the shop. Leaving re-arms the shop once progress is past 1.
                    if(rectsOverlap(map.sprites[map.startIndex].getCollisionBox(), map.sprites[i].getHitBox()) > 0)
                    {
                        if(progress == 1 && dialogState == 0)
                        {
                            newEventFlag = 1;
                            triggerEvent();  eventId = progress;
                        }
                        else if(progress == 3 && dialogState == 0)
                        {
                            newEventFlag = 1;
                            triggerEvent();  eventId = progress; storeState = 0;
                        }
                        else if(storeState == 1)
                        {triggerEvent(); dialogIndex = GameConstants.CHARACTER_EVENTS[17][0];eventId = 17;storeState = 2;}
                    }
                    else {dialogState = 0;if(progress > 1)storeState = 1;}
                }
                else if(map.sprites[i].type == 4)
                {
                    if(rectsOverlap(map.sprites[map.startIndex].getHitBox(), map.sprites[i].getHitBox()) > 0)
                    {
                        // Type 4 starts chapter events at progress 4 and 7, and at progress 5 and
                        // 8 when the matching number of goals is cleared. The latch is set on any
                        // touch, so a touch at another step waits until the player leaves and
                        // returns.
                        if(eventFlags[0] == 0)
                        {
                            if(progress == 4 && dialogState == 0)
                            {newEventFlag = 1;
                            triggerEvent();}
                            else if(progress == 5 && stageIndex == 1 && dialogState == 0)
                            {newEventFlag = 1;
                            triggerEvent();}
                            else if(progress == 7 && dialogState == 0)
                            {newEventFlag = 1;
                            triggerEvent();}
                            else if(progress == 8 && stageIndex == 2 && dialogState == 0)
                            {newEventFlag = 1;
                            triggerEvent();}
                            eventId = progress;
                            eventFlags[0] = 1;eventSlot = 0;
                        }
                    }
                    else if(eventFlags[0] == 1)
                    {dialogState = 0;eventFlags[0] = 0;}
                }
                else if(map.sprites[i].type == 5)
                {
                    if(rectsOverlap(map.sprites[map.startIndex].getHitBox(), map.sprites[i].getHitBox()) > 0)
                    {
                        if(eventFlags[8] == 0)
                        {
                            if(progress == 6 && dialogState == 0)
                            {newEventFlag = 1;
                            triggerEvent();}
                            else if(progress == 9 && stageIndex == 3 && dialogState == 0)
                            {newEventFlag = 1;
                            triggerEvent();}
                            eventId = progress;
                            eventFlags[8] = 1;eventSlot = 0;
                        }
                    }
                    else if(eventFlags[8] == 1)
                    {dialogState = 0;eventFlags[8] = 0;}
                }
                for(int j = 0; j < 4; j++)
                {
                    // Type 6 sprites run one of events 10 to 13, chosen by their cycle value 0 to
                    // 3.
                    if(map.sprites[i].type == 6 && map.sprites[i].cycle == j)
                    {
                        if(rectsOverlap(map.sprites[map.startIndex].getHitBox(), map.sprites[i].getHitBox()) > 0)
                        {
                            if(eventFlags[j + 1] == 0)
                            {triggerEvent(); dialogIndex = GameConstants.CHARACTER_EVENTS[j+10][0];eventId = j+10;eventFlags[j + 1] = 1;eventSlot = j + 1;}
                        }
                        else if(eventFlags[j + 1] == 1)
                        {dialogState = 0;eventFlags[j + 1] = 0;}
                    }
                }

                // Types 10 to 12 run events 14 to 16.
                for(int k = 0; k < 3; k++)
                    if(map.sprites[i].type == k + 10)
                    {
                        if(rectsOverlap(map.sprites[map.startIndex].getCollisionBox(), map.sprites[i].getHitBox()) > 0)
                        {
                            if(eventFlags[k + 5] == 0)
                            {triggerEvent(); dialogIndex = GameConstants.CHARACTER_EVENTS[k + 14][0];eventId = k+14;eventFlags[k + 5] = 1;eventSlot = k + 5;}
                        }
                        else if(eventFlags[k + 5] == 1)
                        {dialogState = 0;eventFlags[k + 5] = 0;}
                    }

            }
        }
    }

    /**
     * Moves the story on by one step when a story dialogue ends. Reaching step 1 arms the rest
     * flow, and reaching steps 2 and 4 arms the shop. Step 10 is the last.
     */
    public void advanceProgress()
    {
        if(newEventFlag == 1)
            if(progress == 0)
            {
                progress = 1;
                restState = 1;
            }
            else if(progress == 1)
            {
                progress = 2;
                storeState = 1;
            }
            else if(progress == 2)
            {progress = 3;
            }
            else if(progress == 3)
            {
                progress = 4;
                storeState = 1;
            }
            else if(progress == 4)
            {
                progress = 5;
            }
            else if(progress == 5)
            {
                progress = 6;
            }
            else if(progress == 6)
            {
                progress = 7;
            }
            else if(progress == 7)
            {
                progress = 8;
            }
            else if(progress == 8)
            {
                progress = 9;
            }
            else if(progress == 9)
            {
                progress = 10;
            }

    }

    /**
     * Starts a dialogue at the first line of the event for the current progress. Callers running
     * side events replace dialogIndex afterwards, and every caller sets eventId after this
     * returns.
     */
    public void triggerEvent()
    {
            dialogState = 1;
            if(progress >= 0)
                dialogIndex = GameConstants.CHARACTER_EVENTS[progress][0];
           cursorFrame = -1;cursorTick = -1; //the first key press advances to page 0
    }

}
