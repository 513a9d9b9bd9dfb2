/**
 * Holds the game's fixed shared data: screen-state codes, key codes, layout numbers, image keys,
 * text strings and lookup tables used by the screens. The screens assign the byte state codes to
 * the canvas's requested state, as SelectMenuScreen and TitleScreen do with STATE_GAME, STATE_MENU
 * and others. All fields are static final, so the class is never instantiated. Primitive and
 * String constants are compile-time constants that Java copies into each class using them, so
 * dependent classes must be recompiled after a change. The array fields are final references only,
 * so their contents can still be written at run time.
 */
public final class GameConstants {
    /**
     * Values 13 to 39 and 45 are unassigned and STATE_NONE is -1, so a new state needs a byte
     * distinct from every code listed here.
     */
    public static final byte STATE_NONE = -1;
    public static final byte STATE_LOGOS = 0;
    public static final byte STATE_LOADING = 1;
    public static final byte STATE_TITLE = 2;
    public static final byte STATE_MENU = 3;
    public static final byte STATE_GAME = 4;
    public static final byte STATE_HELP = 5;
    public static final byte STATE_SOUND = 6;
    public static final byte STATE_QUIT_CONFIRM = 7;
    public static final byte STATE_EXIT = 8;
    public static final byte STATE_ABOUT = 9;
    public static final byte STATE_PAUSE = 10;
    public static final byte STATE_SAVE = 11;
    public static final byte STATE_GAME_OVER = 12;
    public static final byte STATE_LEVEL_LOADING = 40;
    public static final byte STATE_LEVEL = 41;
    public static final byte STATE_CHOICE = 42;
    public static final byte STATE_BUY = 43;
    public static final byte STATE_SELL = 44;
    public static final byte STATE_FIGHT = 46;
    public static final byte STATE_WORLD_MAP = 47;
    public static final byte STATE_STORE = 48;
    public static final byte STATE_REST = 49;
    /**
     * TitleScreen draws index 0 at the left soft key; SelectMenuScreen draws index 1 at the left
     * and index 2 at the right.
     */
    public static final String[] SOFT_KEY_LABELS = {
            "MENU","SELECT","BACK"};
    public static final int SIDE_MARGIN = 2;
    /**
     * TextBox subtracts this from its width to get the pixel limit for one line, so a 176-wide box
     * wraps text at 172 pixels.
     */
    public static final int ITEM_GAP = 4;
    public static final int ROW_HEIGHT = 6;
    public static final int COLUMN_GAP = 8;
    public static final int[] FOE_POSITIONS = { 15, 80, 62, 80, 5, 132, 52,	132 };
    /**
     * SelectMenuScreen and TitleScreen compare GameCanvas.keyAction against this value to confirm
     * a choice.
     */
    public static final int KEY_SOFT_LEFT = -6;//软按键
    public static final int[] PANEL_BOUNDS = { 134, 76, 129, 128 };
    public static final int[] LAYOUT_BOUNDS = {  140, 70, 145, 122, 26, 70, 73,70, 16, 122, 63, 122 };
    public static final int ITEM_SLOTS = 3;
    public static final int MAX_LEVEL = 5;
    public static final int ANIMATION_FRAMES = 42;
    public static final int DEFAULT_FONT_SIZE = 35;
    public static final int FIRST_INDEX = 0;
    public static final byte MODE_NORMAL = 0;
    public static final byte MODE_ALTERNATE = 1;
    public static final byte MODE_EXTRA = 2;
    /**
     * Both menu screens load this image through imageCache.loadImage only when the canvas's
     * logoImage is still null.
     */
    public static final String TITLE_IMAGE_KEY = "title";
    /**
     * Loaded by the menu screen as its backdrop once a game has started.
     */
    public static final String BACKGROUND_IMAGE_KEY = "beijing";
    public static final String TEMPLATE_NAME = "Template";
    /**
     * Holds 32 ids, as SPRITE_NAMES holds 32 names; the ids jump from 19 to 25, so an id is not
     * its position in this array.
     */
    public static final short[] SPRITE_IDS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36 };
    public static final String[] SPRITE_NAMES = { "hero", "baby", "father",
            "monger", "gen", "king", "soldier01", "soldier02", "soldier03",
            "soldier04", "minister01", "minister02", "minister03", "bed",
            "fitment01", "fitment02", "throne", "mast", "barrier1", "barback",
            "pillar", "tank", "peg", "flower_xg", "colour", "attack", "light",
            "army", "hill", "rain", "barrier2", "barrier3" };
    public static final String[] MOVE_DIRECTIONS = { "normal", "moveleft",
            "moveright", "moveup", "movedown", "none" };
    public static final byte TYPE_ONE = 0;
    public static final byte TYPE_TWO = 1;
    public static final byte TYPE_THREE = 2;
    public static final byte TYPE_FOUR = 3;
    public static final byte TYPE_FIVE = 4;
    public static final byte TYPE_SIX = 5;
    public static final String[] ABOUT_TEXT = { "ABOUT:" ,"","Mulan Legend","Version 1.0","","Information and ","Support","www.studio.example","support@studio.example","","Copyright ", "(c) 2006 GAME STUDIO","Distributed by","Handset Publisher","","","","","" };
    public static final String[] LOADING_MESSAGES = {"Loading","Please have a rest!","Misson is failed,It's bad","Have times victories","Are you sure you want ","Yes","No","Thank you !","to quit the game？","Failed to enter", "Quit game?","game!" };
    /**
     * The "/n" and "/p" markers are what TextBox.setText treats as a forced line break and a
     * forced page break, so they must stay intact when this text is edited.
     */
    public static final String INSTRUCTION_TEXT ="INTRUCTION:/nHuaMulan was a famous historical famale because who substituted his father for a soldier,the course of Huamulan's joining the army will recur in the game./pmenu selection:/nUP：up or 2/nDOWN：down or 8/nLEFT：left or 4/nRIGHT：right or 6/nconfirm:/nsoft key left , number key 5 , center confirm key/nback:soft key right/pin the game:/nUP：up or 2/nDOWN：down or 8/nLEFT：left or 4/nRIGHT：right or 6/ntalk:number key 5,center confirm key/pRole information：*/nQuit from role information,Trade menu,Goods menu：＃/nSave progress way:/nSave game progress while have a rest in Mulan's home";
    public static final String[] ITEM_NAMES = { "","strength +30","strength +100", "luck","run","revived","Single attack", "Whole attack" };
    public static final int[] ITEM_PRICES = { 0,100,400,250,300,1000,200,350,750,300,800,1000,0 };
    public static final int[] COMMAND_POSITIONS = { 80, 74, 80, 118, 58,96,102,96,80,74,58,96,80,118,102,96 };
    public static final int[] SPOIL_OFFSETS = { 6, 6, 70, 6, 6, 26,70,26 };
    public static final int[] DROP_CHANCE_INDEXES = { 14,19,24,29 };
    public static final String[] TRADE_LABELS = { "Number:", "Buy", "Sale","No enough money",
    "Have 9 piece of same properties at best!","You have no so much the properties! ","Have","Unit price" };
    public static final String[] LEVEL_NAMES = { "LV1","LV2","LV3","LV4","LV5","LV6","LV7","LV8","LV10"};
    public static final int DEFAULT_LEVEL = 0;
    /**
     * A byte holds at most 127, so this value cannot be raised much without changing its type.
     */
    public static final byte MAX_COUNT = 100;
    public static final int START_INDEX = 1;
    public static final int SECOND_INDEX = 2;
    /**
     * Entries come in twelve groups of three, and the third value of every group is -1.
     */
    public static final int[] STORE_GOODS = {1, 1, -1, 2, 2, -1, 3, 3, -1, 4, 4, -1,
            5, 5, -1, 6, 6, -1, 7, 7, -1, 8, 7, -1, 9, 6, -1,
            10, 7, -1, 11, 7, -1, 12, 0, -1 };
    public static final int[] PLACE_POSITIONS = { 104, 75, 6, 29, 75, 19, 104, 45,16,80,56,69};
    /**
     * Eight rows of differing length; each row is a run of four-value groups, and the first value
     * of each group is 0 or 1, so a row's length must stay a multiple of four.
     */
    public static final int[][] MAP_REGIONS = {{0,8,47,96},{1,0,32,75,1,90,118,75},{1,212,256,10,0,9,150,270,0,460,150,208},{1,99,156,220},{1,50,124,175},{1,177,224,10,0,10,435,496,1,49,111,540,0,460,335,398},{0,10,410,463,0,625,14,63},{1,226,273,10,0,495,352,417,0,10,360,417,1,338,385,610,1,449,497,610}};
    public static final int[] PLACE_NAME_ROWS = { 2, 5, 0, 3, 1, 4 };
    /**
     * Each name is padded with spaces to exactly six characters; keep new names the same length.
     */
    public static final String[] SPOIL_NAMES = { "tooth ","skin  ","parka ","cap   " };
    public static final int[] UNIT_STATS = { 15,100,0,0,0,30,200, 0,0,0,10,15,10,2,90,15,20,20,1,50,25,50,30,3,30,30,70,50,4,20,45,500,500,0,0 };
    public static final String[] IMAGE_NAMES = { "icon","fq_dz","sr","baobao_dz","wf_01","hd_dz" };
    public static final int[] BATTLES_TO_WIN = { 10,15,21};
    /**
     * Empty strings sit between the runs of lines that CHARACTER_EVENTS refers to.
     */
    public static final String[] DIALOGUE_LINES = { "Mulan!What's up?why do you sigh--Father and Mulan","Father,The north enemies have invaded our homeland,I saw the notification near the city gate yesterday,the Emperor has recruited soldiers,your name in the list. Father,you are only male in my home,but you must join the army,I worry about you.","Mulan,every one has responsibility of safeguarding our homeland,we should glory in this,but sigh.","Father,you are so old,I afraid very much.May I substitute you for join up?","Join the army is a girl!NO!I never hear this.Let me do.","Father,as you said that every one has responsibility of safeguarding our homeland.I has this responsibility,too.Let me do.","En,OK,you my go.Please prepare at large before set out, in order to kill more enemies.You should go to the store and buy a mankind clothing.Girl is strictly prohibited in barrack.","","Mulan,I hear that you will join the army,but a girl shouldn't appear in barrack,you should dress up yourself well,or you cann't entry the barrack.","Aunt,do you sell some mankind clothing? ","Yes,I do,but all clothing in the store has been sold out.My son,baby,went home to fetch the new.He,however,is lost,would you help me to find him,please?","en,OK.","","wuwu...,Sister,do you know the way back city?A tiger went after me just now, I get lost,wuwu.... ","You are the store aunt's son.I just find you,come on,Let's go back! ","","Mum,I come back,the sister lead my way .","My son is back.Mulan ,thanks for your help.Mulan,you can change this mankind clothing and join the army.","Mun,should girl join the army?","My son,everyone has responsibility of safeguarding our homeland.We support that Mulan substitute her father for doing this.","I want to join the army, too.I want to do this with sister Mulan.","My son,you should safeguard our homeland when you grow up,you could join the arme with Mulan.Mulan,come here and find some properties you need.You must try you best to kill enemies.","","The north enemies have attacked us,you two go to battlefield with unit.there isn't enough time to have you training.Please bravely kill the enemies,our country depend on your effort.","","It's unimaginable that you kill so many enemies first time.Mulan,you are so brave!Emperor will reward us with delicious food and drink for the victory.","","You are Huamulan,I have hear your story, you are a great hero.","Emperor,you overpraise me.The victory deponds on everybody's effort.everyone has responsibility of allegiance","","Mulan,the enemies have invaded us.We have a little peace days,but go out for a battle.","General, don't worry. We will kill the enemies again.","Ok,I give you title of the Great Vanguard this times,Guobaobao will be your assistant.","","Mulan,the enemy captain personally lead on 200,000 main army attack us,this battle decides our country lives or dies. ","General, don't worry. We will kill the enemies downright.The enemy no longer invade us.","En,It's pleasure,Please prepare for leaving,our country deponds on you. ","Yes sir!","","Emperor,I beg you to let me take care my father instead of being an offical.","Mulan,wouldn't you be an national general?","I joined the arme in order to safeguard country,and we have win the war.I want to go back my home,I find no interesting in such thing,I bag you to let me go back home,please.","OK,in this case,I don't invite you,and permit you back home.I will give you some largess because I am thankful to you for your contribution.Do you like it?","thanks","OK,go back home and take care your father!","","Property is highly important to war.please  shops often in store. ","Recruits keep to the left,Veteran keep to the right, one two three....","Frontier situation is very difficult.Frontier situation is very difficult.Frontier situation is very difficult.","all the people of one mind will result in victory.","","I hear that a great hero appeard in this victory","The war  progresses in successive years,I think that we should cede territory and compensate in order to get peace days.","We must fight off all of enemies. We must try our best to battle in any case","","Mulan, please find some properties you need before you go out for a battle","","Mulan, you come back.you are so brave in battlefield,and thanks for your effort.","" };
    /**
     * The first two values of each row match a start index and a run length in DIALOGUE_LINES: for
     * example {8,4} covers indices 8 to 11, and index 12 is the empty string that ends that run.
     * Inserting or removing a dialogue line therefore shifts the start index of every later row
     * here.
     */
    public static final int[][] CHARACTER_EVENTS = { { 0,7,0,1,0,0},{8,4,0,2,0,0},{ 13,2,3,0,0,0},{ 16,6,2,3,0,0},{ 23,1,4,0,0,0},{ 25,1,4,0,0,0},{ 27,2,5,0,0,0},{ 30,3,0,4,0,0},{ 34,4,0,4,0,0},{ 39,6,0,5,0,0},{ 46,1,0,4,16,0},{ 47,1,4,0,16,0},{ 48,1,0,4,16,0},{ 49,1,4,0,16,0},{ 51,1,5,0,16,0},{ 52,1,0,5,16,0},{ 53,1,5,0,16,0},{ 55,1,2,0,0,0},{ 57,1,1,0,0,0} };
    /**
     * SelectMenuScreen, TitleScreen and TextBox write 176 and 208 as literals rather than reading
     * these fields, so a change here must be matched in those files.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    public static final byte BORDER_SIZE = 5;
    public static final int LINE_HEIGHT = 12;
    public static final int TILE_SIZE = 16;
    public static final int MARGIN = 20;
    public static final int BORDER_WIDTH = 4;
    public static final int PADDING = 6;
}
