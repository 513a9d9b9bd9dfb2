import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the real MIDlet Main in MicroEmulator's headless mode and presses the phone's keys. */
final class Phone
{
    /**
     * The arrows and soft keys use Nokia-style negative key codes. 53, 42 and 35 are MIDP's
     * KEY_NUM5, KEY_STAR and KEY_POUND.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int FIVE = 53, STAR = 42, POUND = 35;

    static GameCanvas game;

    /** Starts a new MIDlet (ending the one before) and waits for its first logo. */
    static GameCanvas launch()
    {
        // The old game loop is stopped so it does not keep running beside the new one.
        if ( game != null )
            game.stopLoop();
        // The system class loader makes Main's classes the test's own, so the GameCanvas cast
        // works. Records are held in memory.
        Headless.main( new String[] { "--appclassloader", "system", "--rms", "memory", "Main" } );
        // The canvas must differ from the old one, which may still be current.
        waitFor( "the canvas", () -> MIDletBridge.getMIDletAccess() != null && display().getCurrent() instanceof GameCanvas
                && display().getCurrent() != game );
        game = (GameCanvas) display().getCurrent();
        waitFor( "the logos", () -> game.currentState == 0 && game.logoImage != null );
        return game;
    }

    /** Starts the MIDlet, skips the logos with a key and waits for the title. */
    static GameCanvas start()
    {
        launch();
        press( SOFT_LEFT );
        waitFor( "the title", () -> game.currentState == 2 );
        return game;
    }

    /** From the title: the menu's New game, up to the world map. */
    static GameScreen newGame()
    {
        start();
        press( SOFT_LEFT );
        press( SOFT_LEFT );
        waitFor( "the world map", () -> game.gameScreen != null && game.gameScreen.screen == 47 );
        return game.gameScreen;
    }

    /** On the world map: walks to a place and enters it. */
    static void enter( int place )
    {
        waitFor( "the world map", () -> game.gameScreen.screen == 47 );
        while ( game.gameScreen.menuIndex != place )
            press( RIGHT );
        press( FIVE );
        waitFor( "the level", () -> game.gameScreen.screen == 41 );
    }

    static Sprite hero()
    {
        return game.gameScreen.map.sprites[game.gameScreen.map.startIndex];
    }

    /** Walks the hero a frame at a time until he stands at (x, y) or leaves the level. */
    static void walkTo( int x, int y )
    {
        long end = System.currentTimeMillis() + 30000;
        while ( game.gameScreen.screen == 41 )
        {
            assertTrue( "timed out walking", System.currentTimeMillis() < end );
            // Steps move four pixels a frame, so anything within 3 px counts as arrived.
            int dx = x - hero().x, dy = y - hero().y;
            if ( Math.abs( dx ) > 3 )
                step( dx > 0 ? RIGHT : LEFT, Math.abs( dx ) );
            else if ( Math.abs( dy ) > 3 )
                step( dy > 0 ? DOWN : UP, Math.abs( dy ) );
            else
                return;
        }
    }

    /** Holds an arrow for about the frames that the distance takes at four pixels a frame. */
    static void step( int key, int distance )
    {
        display().keyPressed( key );
        // For 40 px: (10 - 1) * 100 = 900 ms. The minimum of 100 ms still registers a short step.
        sleep( Math.max( 100, ( distance / 4 - 1 ) * 100 ) );
        display().keyReleased( key );
        sleep( 60 );
    }

    /** Presses 5 until the open talk ends. */
    static void talk()
    {
        waitFor( "a talk", () -> game.gameScreen.dialogState != 0 );
        // At most 80 presses are made, and a talk still open afterwards does not fail here.
        for ( int i = 0; i < 80 && game.gameScreen.dialogState != 0; i++ )
            press( FIVE );
    }

    /** Plays a battle: each hero in turn attacks the first foe, until the battle is over. */
    static void fight()
    {
        GameScreen s = game.gameScreen;
        waitFor( "the battle", () -> s.screen == 46 );
        // A battle that outlasts 60 s ends the loop without failing, leaving the caller's checks
        // to catch it.
        long end = System.currentTimeMillis() + 60000;
        while ( s.screen == 46 && game.currentState == 4 && System.currentTimeMillis() < end )
        {
            // The battle is over when no foes are left and no flash or strike is still playing.
            if ( s.unitCount <= 0 && s.flashTimer == 0 && s.attackTimer == 0 )
                return;
            if ( s.phase == 2 && s.combatFlag == 0 || s.phase == 0 && s.combatFlag == 1 )
                press( FIVE );
            else if ( s.activeSide == 2 && s.attackTimer == 0 && s.sideDefeated[s.selectedIndex] == 1 )
                press( s.selectedIndex == 0 ? DOWN : UP );
            else
                sleep( 100 );
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game run two frames. */
    static void press( int key )
    {
        hold( key, 0 );
    }

    static void press( int key, int times )
    {
        for ( int i = 0; i < times; i++ )
            press( key );
    }

    static void hold( int key, int millis )
    {
        display().keyPressed( key );
        sleep( millis );
        display().keyReleased( key );
        // The 250 ms after release lets the game act on the key before the caller checks.
        sleep( 250 );
    }

    static void waitFor( String what, BooleanSupplier condition )
    {
        long end = System.currentTimeMillis() + 20000;
        while ( !condition.getAsBoolean() )
        {
            assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
            sleep( 20 );
        }
    }

    /** Reads a private field of the game's own objects. */
    static int get( Object owner, String name )
    {
        try
        {
            // A missing field fails the test through AssertionError.
            Field field = owner.getClass().getDeclaredField( name );
            field.setAccessible( true );
            return field.getInt( owner );
        }
        catch ( ReflectiveOperationException e )
        {
            throw new AssertionError( e );
        }
    }

    static void sleep( int millis )
    {
        try
        {
            Thread.sleep( millis );
        }
        catch ( InterruptedException e )
        {
            // An interrupt is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException( e );
        }
    }
}
