/*
 * Checks the aunt's store: Property buying and selling with its three refusals, and Exchange
 * turning collected spoils into money. trade works on the Property list; it expects the number box
 * to open at 1, so RIGHT pressed number - 1 times sets the number, DOWN reaches the buttons and
 * LEFT turns Buy into Sale. Each trade leaves a result showing, which POUND closes before the next
 * one.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 12: the aunt's store, its Property and Exchange. */
public class StoreTest
{
    GameScreen s;

    /** On the Property list: opens the number box, sets the number and presses Buy or Sale. */
    void trade( int number, boolean sale )
    {
        Phone.press( Phone.FIVE );
        Phone.press( Phone.RIGHT, number - 1 );
        Phone.press( Phone.DOWN );
        if ( sale )
            Phone.press( Phone.LEFT );
        Phone.press( Phone.FIVE );
    }

    @Test
    public void propertyBuysAndSellsWithinItsRulesAndExchangeSellsTheSpoils()
    {
        s = Phone.newGame();
        s.progress = 2;
        // Spoils to sell later: two of kind 0 and one of kind 3.
        s.collected[0] = 2;
        s.collected[3] = 1;
        Phone.enter( 3 );
        // This spot is by the monger, whose talk opens the store (screen 48).
        Phone.walkTo( 64, 30 );
        Phone.talk();
        Phone.waitFor( "the store", () -> s.screen == 48 );

        Phone.press( Phone.FIVE );
        assertEquals( "Property", 2, s.menuState );
        s.money = 400;
        Phone.press( Phone.RIGHT );
        trade( 1, false );
        assertEquals( "the second place's goods go to goods slot 0", 2, s.inventory[0] );
        assertEquals( 1, s.inventory[2] );
        Phone.press( Phone.POUND );
        // Selling what was just bought brings money back to 400, so the sale pays the buying
        // price.
        trade( 1, true );
        assertEquals( "and can be sold", 400, s.money );
        assertEquals( 0, s.inventory[2] );
        Phone.press( Phone.POUND );
        Phone.press( Phone.LEFT );

        s.money = 300;
        // Two of the first goods cost 200, so 300 falls to 100.
        trade( 2, false );
        assertEquals( 100, s.money );
        assertEquals( 1, s.inventory[3] );
        assertEquals( 2, s.inventory[5] );
        Phone.press( Phone.FIVE );
        assertEquals( "No enough money", 1, s.purchaseResult );
        assertEquals( 100, s.money );
        Phone.press( Phone.POUND );

        s.money = 5000;
        // Two held plus eight more would make 10, one over the limit of 9, so the buy is refused
        // with result 2.
        trade( 8, false );
        assertEquals( "Have 9 piece of same properties at best!", 2, s.purchaseResult );
        assertEquals( 2, s.inventory[5] );
        Phone.press( Phone.POUND );
        // Selling 3 while holding 2 is refused with result 3.
        trade( 3, true );
        assertEquals( "You have no so much the properties!", 3, s.purchaseResult );
        assertEquals( 2, s.inventory[5] );
        Phone.press( Phone.POUND );
        // One sold at 100 lifts 5000 to 5100.
        trade( 1, true );
        assertEquals( 5100, s.money );
        assertEquals( 1, s.inventory[5] );
        Phone.press( Phone.POUND );

        Phone.press( Phone.POUND );
        assertEquals( 0, s.menuState );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIVE );
        assertEquals( "Exchange", 3, s.menuState );
        Phone.press( Phone.FIVE );
        Phone.press( Phone.FIVE );
        // Exchange pays 30 for each kind-0 spoil and 100 for the kind-3 one: 5100 + 60 + 100 =
        // 5260.
        assertEquals( 5100 + 2 * 30 + 100, s.money );
        assertEquals( 0, s.collected[0] + s.collected[3] );
        assertEquals( 0, s.menuState );

        Phone.press( Phone.POUND );
        Phone.waitFor( "the level", () -> s.screen == 41 );
    }
}
