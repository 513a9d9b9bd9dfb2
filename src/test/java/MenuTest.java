/*
 * Checks everything before a game begins: logos and title, image loading, the six-entry main menu,
 * Continue with no save, Help, text wrapping, Sound, About and Exit. Most tests go through
 * openEntry, which starts a new run of the MIDlet with Phone.start, so each one begins at the
 * title; Phone launches with an in-memory record store. The field game holds that run's canvas and
 * is replaced by each launch.
 */
import org.junit.Test;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1-6: the start, the menu and its screens before a game begins. */
public class MenuTest
{
    GameCanvas game;

    /** From the title, opens the menu and walks right to an entry. */
    void openEntry( int entry )
    {
        game = Phone.start();
        Phone.press( Phone.SOFT_LEFT );
        // The menu opens on entry 1, so entry - 1 presses of RIGHT reach the wanted one.
        Phone.press( Phone.RIGHT, entry - 1 );
        assertEquals( entry, game.menuScreen.selectedIndex );
    }

    @Test
    public void logosLoadingAndTitleThenSoftLeftOpensTheMenu()
    {
        game = Phone.launch();
        // GameCanvas.timer reaching 16 in state 0 is taken as the second logo showing.
        Phone.waitFor( "the second logo", () -> game.currentState == 0 && GameCanvas.timer >= 16 );
        Phone.waitFor( "the title", () -> game.currentState == 2 );
        assertNotNull( "the title picture", game.logoImage );
        assertNotNull( "the menu labels", game.textImage );
        // Sound level 5 is written to byte 0 of record 1 by the time the title shows.
        assertEquals( "the sound level is kept in record 1", 5, GameCanvas.saveStore.loadRecord( 1 )[0] );
        // SOFT_RIGHT does nothing at the title; only SOFT_LEFT opens the menu.
        Phone.press( Phone.SOFT_RIGHT );
        assertEquals( 2, game.currentState );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 3, game.currentState );
    }

    @Test
    public void imagesUnscrambleAndAWrongPackerTagIsRefused()
    {
        Phone.start();
        RspImageLoader loader = new RspImageLoader();
        assertEquals( 208, loader.loadImage( "title" ).getHeight() );
        // loadImage returns null rather than an image for badtag.
        assertNull( loader.loadImage( "badtag" ) );
    }

    @Test
    public void menuWalksItsSixEntriesBothWaysAndGoesBackToTheTitle()
    {
        openEntry( 1 );
        // Entries run 1 to 6 and wrap both ways: RIGHT from 6 gives 1 and LEFT from 1 gives 6.
        Phone.press( Phone.RIGHT, 5 );
        assertEquals( 6, game.menuScreen.selectedIndex );
        Phone.press( Phone.RIGHT );
        assertEquals( 1, game.menuScreen.selectedIndex );
        Phone.press( Phone.LEFT );
        assertEquals( 6, game.menuScreen.selectedIndex );
        Phone.press( Phone.UP );
        assertEquals( "up and down do not move the menu before a game", 6, game.menuScreen.selectedIndex );
        Phone.press( Phone.SOFT_RIGHT );
        assertEquals( 2, game.currentState );
    }

    @Test
    public void continueWithoutASavedGameStaysInTheMenu()
    {
        // With no saved game, Continue leaves the menu in state 3 and creates no GameScreen.
        openEntry( 2 );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 3, game.currentState );
        assertNull( game.gameScreen );
    }

    @Test
    public void helpTurnsItsPagesBothWaysAndGoesBack()
    {
        openEntry( 3 );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 5, game.currentState );
        // selected is private, so Phone.get reads it by reflection.
        assertEquals( 0, Phone.get( game.helpScreen, "selected" ) );
        Phone.press( Phone.RIGHT );
        assertEquals( 1, Phone.get( game.helpScreen, "selected" ) );
        // LEFT twice goes 1, 0, then wraps to the last page.
        Phone.press( Phone.LEFT, 2 );
        assertTrue( "left from the first page turns to the last", Phone.get( game.helpScreen, "selected" ) > 1 );
        Phone.press( Phone.SOFT_RIGHT );
        assertEquals( 3, game.currentState );
        // SOFT_LEFT opens Help again, and a second SOFT_LEFT also goes back to the menu.
        Phone.press( Phone.SOFT_LEFT );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 3, game.currentState );
    }

    @Test
    public void aWordWiderThanTheTextLineIsBrokenAcrossLines()
    {
        Phone.start();
        TextBox box = new TextBox();
        // A 40-pixel-wide box holding a 24-letter word must still fit on one page, and paintPage
        // must not throw.
        box.setSize( 40, 176 );
        box.setText( "Huamulanhuamulanhuamulan" );
        assertEquals( 1, box.getPageCount() );
        box.paintPage( Image.createImage( 176, 208 ).getGraphics(), 0, 0, 0, 0 );
    }

    @Test
    public void soundKeepsItsLevelAndLevelZeroTurnsTheMusicOff()
    {
        openEntry( 4 );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 6, game.currentState );
        // RIGHT raises the level from 5 to 6, and SOFT_LEFT keeps it in record 1.
        Phone.press( Phone.RIGHT );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 3, game.currentState );
        assertEquals( 6, GameCanvas.saveStore.loadRecord( 1 )[0] );
        assertTrue( game.musicOn );

        Phone.press( Phone.SOFT_LEFT );
        // Seven LEFT presses from 6 would go below 0, so the meter stopping at 0 shows its lower
        // bound.
        Phone.press( Phone.LEFT, 7 );
        assertEquals( "the meter stops at 0", 0, game.volume );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 0, GameCanvas.saveStore.loadRecord( 1 )[0] );
        assertFalse( "level 0 turns the music off", game.musicOn );

        Phone.press( Phone.SOFT_LEFT );
        // RIGHT three times then SOFT_RIGHT leaves the level at 0 and record 1 unchanged.
        Phone.press( Phone.RIGHT, 3 );
        Phone.press( Phone.SOFT_RIGHT );
        assertEquals( 3, game.currentState );
        assertEquals( "soft-right puts the old level back", 0, game.volume );
        assertEquals( 0, GameCanvas.saveStore.loadRecord( 1 )[0] );
    }

    @Test
    public void aboutScrollsTheCreditsAndGoesBackWithFiveOrSoftRight()
    {
        openEntry( 5 );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 9, game.currentState );
        // The credits scroll upward, so the first row's offset must drop by more than 3 pixels.
        int top = game.rowOffsets[0];
        Phone.waitFor( "the credits to scroll", () -> game.rowOffsets[0] < top - 3 );
        Phone.press( Phone.FIVE );
        assertEquals( 3, game.currentState );
        Phone.press( Phone.SOFT_LEFT );
        Phone.press( Phone.SOFT_RIGHT );
        assertEquals( 3, game.currentState );
    }

    @Test
    public void exitThanksThePlayerThenTheMidletEndsItself()
    {
        openEntry( 6 );
        Phone.press( Phone.SOFT_LEFT );
        assertEquals( 8, game.currentState );
        // The MIDlet has ended once MicroEmulator's current MIDlet is no longer a Main.
        Phone.waitFor( "the MIDlet to end", () -> !( MIDletBridge.getCurrentMIDlet() instanceof Main ) );
        assertFalse( game.running );
    }
}
