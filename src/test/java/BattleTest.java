/*
 * Plays the real game through Phone to check random battles and how battlefields count won
 * battles. Each test starts a new game, writes GameScreen fields directly to set progress, health
 * or foes, enters a world-map place and then walks until a battle starts. The field s holds the
 * GameScreen of the current test; meetBattle reads it, so a test must assign s before calling it.
 * Phone.fight plays a battle out, and the assertions compare screen, stage and counters before and
 * after.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 13 and 14: random battles, and the battlefields' number of won battles. */
public class BattleTest
{
    GameScreen s;

    /** Walks to and fro in the wild until a battle starts. */
    void meetBattle()
    {
        // Each walkTo returns as soon as the screen leaves 41, so pacing between x 200 and 300
        // keeps the hero moving until a battle cuts in.
        Phone.waitFor( "the wild", () -> s.screen == 41 );
        while ( s.screen == 41 )
        {
            Phone.walkTo( 200, 120 );
            Phone.walkTo( 300, 120 );
        }
        Phone.waitFor( "the battle", () -> s.screen == 46 );
        // Every battle met here is expected to run as stage 8; the first test checks that the
        // level's own stage comes back afterwards.
        assertEquals( 8, s.stage );
    }

    @Test
    public void heroesActInTurnAndAWonBattleShowsSpoilsThenGoesBack()
    {
        s = Phone.newGame();
        // Progress 3 with place 4 gives stage 2, which the first test expects to see again once
        // the battle ends.
        s.progress = 3;
        Phone.enter( 4 );
        meetBattle();
        Phone.waitFor( "Mulan's commands", () -> s.phase == 2 && s.activeSide == 0 );
        // The first foe's life before the strike, so the drop can be checked exactly: a life of L
        // must read L - 15 afterwards.
        int life = s.unitHealth[0];
        Phone.press( Phone.FIVE );
        // This second 5 is kept down, not released, while the strike plays; keyReleased below lets
        // it go after the damage is checked.
        Phone.display().keyPressed( Phone.FIVE );
        Phone.waitFor( "her strike", () -> s.attackTimer > 1 );
        assertEquals( "Mulan strikes the first foe", life - 15, s.unitHealth[0] );
        Phone.display().keyReleased( Phone.FIVE );
        Phone.waitFor( "her turn to end", () -> s.attackTimer == 0 );
        // When a foe is left, the next 5 puts the battle in activeSide 2, where a hero must be
        // picked, and DOWN picks Baby, side 1.
        if ( s.unitCount > 0 )
        {
            Phone.press( Phone.FIVE );
            assertEquals( "the battle waits for Baby to be picked", 2, s.activeSide );
            Phone.press( Phone.DOWN );
            Phone.waitFor( "Baby's commands", () -> s.phase == 2 && s.activeSide == 1 );
        }
        Phone.fight();
        assertEquals( 0, s.unitCount );
        assertTrue( "the spoils' money", s.sellTotals[4] > 0 );
        // A new game holds 300 money, so spoils of, say, 25 must leave 325.
        assertEquals( 300 + s.sellTotals[4], s.money );
        Phone.press( Phone.FIVE );
        Phone.waitFor( "the level", () -> s.screen == 41 );
        assertEquals( 2, s.stage );
        assertEquals( 1, s.killCount );
    }

    @Test
    public void aFoeStruckDownBeforeTheLastPaysItsOwnSpoils()
    {
        s = Phone.newGame();
        s.progress = 3;
        Phone.enter( 4 );
        meetBattle();
        // A one-foe battle is fought, closed with 5 and followed by another until a battle with at
        // least two foes turns up.
        while ( s.unitCount < 2 )
        {
            Phone.fight();
            Phone.press( Phone.FIVE );
            meetBattle();
        }
        Phone.waitFor( "Mulan's commands", () -> s.phase == 2 && s.activeSide == 0 );
        // A type-2 foe with 15 life falls to Mulan's 15-point strike, and the type-3 foe behind it
        // moves into slot 0, which the wait below detects.
        s.unitTypes[0] = 2;
        s.unitHealth[0] = 15;
        s.unitTypes[1] = 3;
        Phone.press( Phone.FIVE );
        Phone.press( Phone.FIVE );
        Phone.waitFor( "the first foe to fall", () -> s.unitTypes[0] == 3 );
        Phone.waitFor( "her turn to end", () -> s.attackTimer == 0 );
        assertEquals( "the fallen foe's money, not the next one's", 10, s.sellTotals[4] );
    }

    @Test
    public void theLivingHeroTakesTheTurnAndBothFallingEndsTheGame()
    {
        s = Phone.newGame();
        s.progress = 3;
        // Mulan starts with no life and Baby with 1, so battles are lost and the game must end.
        s.sideHealth[0] = 0;
        s.sideHealth[1] = 1;
        Phone.enter( 4 );
        meetBattle();
        Phone.waitFor( "a hero's commands", () -> s.phase == 2 && s.activeSide != 2 );
        assertEquals( "Baby acts while Mulan is down", 1, s.activeSide );
        assertEquals( 1, s.sideDefeated[0] );
        // Battles are fought for up to two minutes while currentState stays 4; 5 closes the spoils
        // only while play goes on.
        long end = System.currentTimeMillis() + 120000;
        while ( Phone.game.currentState == 4 && System.currentTimeMillis() < end )
        {
            Phone.fight();
            if ( Phone.game.currentState == 4 )
                Phone.press( Phone.FIVE );
            Phone.waitFor( "the wild or the end", () -> s.screen == 41 || Phone.game.currentState != 4 );
            if ( Phone.game.currentState == 4 )
                meetBattle();
        }
        assertEquals( 12, Phone.game.currentState );
        Phone.waitFor( "the title", () -> Phone.game.currentState == 2 );
    }

    @Test
    public void aBattlefieldExitAsksToQuitUntilItsBattlesAreWon()
    {
        s = Phone.newGame();
        s.progress = 5;
        Phone.enter( 1 );
        assertEquals( 5, s.stage );
        // Progress 5 with place 1 opens battlefield stage 5, which first shows its count of
        // victories (introState 1); 5 closes it.
        assertEquals( "Have times victories", 1, s.introState );
        Phone.press( Phone.FIVE );
        Phone.hold( Phone.LEFT, 1200 );
        assertEquals( "Misson is failed... Quit game?", 1, s.confirmState );
        // 5 on the prompt's default answer stays in the level; RIGHT then LEFT walks back onto the
        // exit, and LEFT picks the other answer before 5 quits.
        Phone.press( Phone.FIVE );
        assertEquals( "No stays", 0, s.confirmState );
        assertEquals( 41, s.screen );
        Phone.hold( Phone.RIGHT, 400 );
        Phone.hold( Phone.LEFT, 800 );
        assertEquals( 1, s.confirmState );
        Phone.press( Phone.LEFT );
        Phone.press( Phone.FIVE );
        Phone.waitFor( "the world map", () -> s.screen == 47 );
        assertEquals( 0, s.stageIndex );

        Phone.enter( 1 );
        Phone.press( Phone.FIVE );
        // With killCount at 10 the same exit leads straight to the world map without asking, and
        // stageIndex moves from 0 to 1.
        s.killCount = 10;
        Phone.hold( Phone.LEFT, 1200 );
        Phone.waitFor( "the world map", () -> s.screen == 47 );
        assertEquals( "the next battlefield opens", 1, s.stageIndex );
    }
}
