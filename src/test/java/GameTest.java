/*
 * Plays the real game through Phone to check the world map, walking in levels, talks, resting and
 * saving, the star menu, the ending and pausing. Most tests start with Phone.newGame, which leaves
 * the world map (screen 47) showing, then write GameScreen fields such as progress, money or
 * inventory before entering a place, so the game reads the new values. The field s holds that
 * GameScreen; Continue builds a new one, so the rest test reassigns s after loading. quitToTitle
 * serves two tests and needs the game in play with the in-game menu closed.
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 7-11 and 15-18: the world map, the levels, the story and the in-game menu. */
public class GameTest
{
    GameScreen s;

    @Test
    public void newGameOpensTheWorldMapWhoseClosedPlacesWarn()
    {
        s = Phone.newGame();
        assertEquals( 4, Phone.game.currentState );
        assertNull( "the title picture is let go", Phone.game.logoImage );
        // The place cursor starts at 0 and wraps: LEFT gives 5, and RIGHT twice goes 5, 0, 1.
        Phone.press( Phone.LEFT );
        assertEquals( 5, s.menuIndex );
        Phone.press( Phone.RIGHT, 2 );
        assertEquals( 1, s.menuIndex );
        Phone.press( Phone.FIVE );
        // Place 1 is closed in a new game, so 5 only starts the warning timer and the world map
        // stays.
        assertTrue( "Failed to enter", s.warningTimer > 0 );
        assertEquals( 47, s.screen );
        Phone.press( Phone.LEFT );
        Phone.press( Phone.FIVE );
        Phone.waitFor( "home", () -> s.screen == 41 );
        assertEquals( 0, s.stage );
    }

    @Test
    public void arrowsWalkTheHeroTheViewFollowsAndAnExitLeadsToTheWorldMap()
    {
        s = Phone.newGame();
        // Progress 2 with place 4 gives stage 2, a level wide enough to scroll.
        s.progress = 2;
        Phone.enter( 4 );
        assertEquals( 2, s.stage );
        int x = Phone.hero().x, y = Phone.hero().y;
        Phone.hold( Phone.UP, 500 );
        assertTrue( Phone.hero().y < y );
        assertEquals( x, Phone.hero().x );
        // scrollX is private, so Phone.get reads it by reflection.
        int scroll = Phone.get( s, "scrollX" );
        Phone.walkTo( 400, 180 );
        assertTrue( "the view follows", Phone.get( s, "scrollX" ) > scroll );
        // Once the view scrolls, its left edge sits 117 pixels left of the hero.
        assertEquals( Phone.get( s, "scrollX" ), Phone.hero().x - 117 );
        // x 480 is the level's right edge, which leads out to the world map.
        Phone.walkTo( 480, 180 );
        Phone.waitFor( "the world map", () -> s.screen == 47 );
    }

    @Test
    public void aTalkTurnsPagesAndLinesWithFacesAndMovesTheStoryOn()
    {
        s = Phone.newGame();
        Phone.enter( 0 );
        // This spot is next to the father, so standing there opens his talk (dialogState 1).
        Phone.walkTo( 48, 36 );
        Phone.waitFor( "father's talk", () -> s.dialogState == 1 );
        Phone.press( Phone.FIVE );
        assertEquals( 2, s.dialogState );
        assertEquals( 0, s.dialogIndex );
        assertNotNull( s.dialogFaces[0] );
        assertNotNull( s.dialogFaces[1] );
        int pages = s.leftBubble.getPageCount();
        // One 5 per page of the left bubble finishes the first line and moves dialogIndex to the
        // next.
        Phone.press( Phone.FIVE, pages );
        assertEquals( "the next line", 1, s.dialogIndex );
        Phone.talk();
        // The finished talk moves the story from progress 0 to 1.
        assertEquals( 1, s.progress );
    }

    @Test
    public void restSavesRecordTwoAndContinueBringsItBack()
    {
        s = Phone.newGame();
        // With progress 1 the father's talk ends in the rest prompt (screen 49) rather than moving
        // the story on.
        s.progress = 1;
        s.money = 777;
        s.inventory[0] = 2;
        s.inventory[1] = 2;
        s.inventory[2] = 3;
        s.collected[3] = 4;
        Phone.enter( 0 );
        Phone.walkTo( 48, 36 );
        Phone.talk();
        Phone.waitFor( "the rest prompt", () -> s.screen == 49 );
        // Record 2 must stay empty until Yes is chosen.
        assertNull( GameCanvas.saveStore.loadRecord( 2 ) );
        Phone.press( Phone.FIVE );
        assertNull( "No does not save", GameCanvas.saveStore.loadRecord( 2 ) );
        // Walking away and back starts the father's talk again.
        Phone.walkTo( 96, 72 );
        Phone.walkTo( 48, 36 );
        Phone.talk();
        Phone.waitFor( "the rest prompt", () -> s.screen == 49 );
        // LEFT moves the prompt from No to Yes.
        Phone.press( Phone.LEFT );
        Phone.press( Phone.FIVE );
        // The saved record is 4 × 43 = 172 bytes long.
        assertEquals( 4 * 43, GameCanvas.saveStore.loadRecord( 2 ).length );

        quitToTitle();
        // From the title, the menu's second entry is Continue, which loads record 2 into a new
        // GameScreen.
        Phone.press( Phone.SOFT_LEFT );
        Phone.press( Phone.RIGHT );
        Phone.press( Phone.SOFT_LEFT );
        Phone.waitFor( "the world map", () -> Phone.game.gameScreen != null && Phone.game.gameScreen.screen == 47 );
        s = Phone.game.gameScreen;
        assertEquals( 1, s.progress );
        assertEquals( 777, s.money );
        assertEquals( 2, s.inventory[0] );
        assertEquals( 3, s.inventory[2] );
        assertEquals( 4, s.collected[3] );
    }

    /** The in-game menu's last entry, then Yes. */
    void quitToTitle()
    {
        // The menu opens on entry 1, and UP moves it to entry 4, the quit entry, which opens the
        // prompt in state 7.
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 3, Phone.game.currentState );
        Phone.press( Phone.UP );
        assertEquals( 4, Phone.game.menuScreen.selectedIndex );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 7, Phone.game.currentState );
        // LEFT picks Yes; without it SOFT_LEFT means No, as the next test checks.
        Phone.press( Phone.LEFT );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 2, Phone.game.currentState );
        assertNull( Phone.game.gameScreen );
        assertFalse( GameCanvas.gameStarted );
    }

    @Test
    public void inGameMenuContinuesShowsHelpAndQuitsOnlyOnYes()
    {
        s = Phone.newGame();
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 3, Phone.game.currentState );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( "continue", 4, Phone.game.currentState );
        Phone.press( Phone.SOFT_LEFT );
        // After going back from a screen the menu keeps its entry, so DOWN from Continue reaches
        // Help, and later DOWN twice from Help reaches quit.
        Phone.press( Phone.DOWN );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( "help", 5, Phone.game.currentState );
        Phone.press( Phone.SOFT_RIGHT );
        Phone.press( Phone.DOWN, 2 );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 7, Phone.game.currentState );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( "No goes back", 3, Phone.game.currentState );
        assertTrue( GameCanvas.gameStarted );
        Phone.press( Phone.SOFT_RIGHT );
        assertEquals( 4, Phone.game.currentState );
        assertEquals( 47, s.screen );
        quitToTitle();
    }

    @Test
    public void starShowsTheRoleAndALifeGoodHeals()
    {
        s = Phone.newGame();
        // Goods counts placed in slots 3 to 5; opening the goods view moves them to the front
        // slots.
        s.inventory[3] = 1;
        s.inventory[4] = 1;
        s.inventory[5] = 2;
        s.sideHealth[0] = 50;
        Phone.enter( 0 );
        Phone.press( Phone.STAR );
        assertEquals( 1, s.menuChoice );
        Phone.press( Phone.FIVE );
        assertEquals( 2, s.menuChoice );
        assertEquals( "goods are gathered to the first slot", 1, s.inventory[0] );
        // Each use heals 30: 50 becomes 80, and the next use stops at 100 rather than 110, leaving
        // a count of 0.
        Phone.press( Phone.FIVE );
        assertEquals( 80, s.sideHealth[0] );
        assertEquals( 1, s.inventory[2] );
        Phone.press( Phone.FIVE );
        assertEquals( "life stops at its most", 100, s.sideHealth[0] );
        assertEquals( 0, s.inventory[2] );
        Phone.press( Phone.FIVE );
        assertEquals( "no goods left to use", 100, s.sideHealth[0] );
        // Two POUND presses close both levels of the star menu, and walking works again.
        Phone.press( Phone.POUND, 2 );
        assertEquals( 0, s.menuChoice );
        int x = Phone.hero().x;
        Phone.hold( Phone.LEFT, 300 );
        assertTrue( Phone.hero().x < x );
    }

    @Test
    public void theKingsLastTalkEndsTheGameThenTheTitle()
    {
        s = Phone.newGame();
        // Progress 9 with stageIndex 3 and place 2 puts the king's last talk within reach.
        s.progress = 9;
        s.stageIndex = 3;
        Phone.enter( 2 );
        Phone.walkTo( 88, 46 );
        Phone.talk();
        assertEquals( 10, s.progress );
        Phone.waitFor( "the game-over picture", () -> Phone.game.currentState == 12 );
        assertNotNull( Phone.game.gameOverImage );
        Phone.waitFor( "the title", () -> Phone.game.currentState == 2 );
        assertFalse( GameCanvas.gameStarted );
    }

    @Test
    public void whenThePhoneHidesTheGameItComesBackAtTheInGameMenu()
    {
        s = Phone.newGame();
        Phone.enter( 0 );
        // Showing another Displayable hides the canvas, which pauses the game and lets the music
        // go (musicState 2).
        Phone.display().setCurrent( new Form( "call" ) );
        Phone.waitFor( "the pause", () -> Phone.game.paused );
        assertEquals( "the music is let go", 2, Phone.game.musicState );
        Phone.display().setCurrent( Phone.game );
        // On return the in-game menu shows, on entry 1, and SOFT_LEFT resumes the same level.
        Phone.waitFor( "the in-game menu", () -> Phone.game.currentState == 3 );
        assertEquals( 1, Phone.game.menuScreen.selectedIndex );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 4, Phone.game.currentState );
        assertEquals( 41, s.screen );
    }
}
