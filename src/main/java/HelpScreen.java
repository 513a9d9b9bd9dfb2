/*
 * Shows paged help text in a white text box on a black screen, with two arrows and the two
 * soft-key labels in the bottom corners. Left and right key actions step through the pages and
 * wrap at both ends. Key actions -6 and 3 ask the canvas to go back to the menu state. init must
 * run before paint or handleInput, because it sets the box size and text that the page count
 * depends on.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class HelpScreen
{
	GameCanvas state;

	/**
	 * Index of the page being shown; the modulo in handleInput keeps it in 0..pageCount-1.
	 */
	private int selected;

	private TextBox menu;

	public HelpScreen (GameCanvas main)
	{
		state = main;
		menu = new TextBox();
	}

	public void init ()
	{
		// Each time the screen is entered it starts again on the first page.
		selected = 0;
		menu.setSize( 170, 176 );
		menu
				.setText(
						"INTRUCTION:/nHuaMulan was a famous historical famale because who substituted his father for a soldier,the course of Huamulan's joining the army will recur in the game./pmenu selection:/nUP\uFF1Aup or 2/nDOWN\uFF1Adown or 8/nLEFT\uFF1Aleft or 4/nRIGHT\uFF1Aright or 6/nconfirm:/nsoft key left , number key 5 , center confirm key/nback:soft key right/pin the game:/nUP\uFF1Aup or 2/nDOWN\uFF1Adown or 8/nLEFT\uFF1Aleft or 4/nRIGHT\uFF1Aright or 6/ntalk:number key 5,center confirm key/pRole information\uFF1A*/nQuit from role information,Trade menu,Goods menu\uFF1A\uFF03/nSave progress way:/nSave game progress while have a rest in Mulan's home" );
	}

	/**
	 * Always -1; the screen leaves by setting state.requestedState, not through a result.
	 */
	public int getResult ()
	{
		return -1;
	}

	public void paint ( Graphics graphics )
	{
		graphics.setColor( 0 );
		graphics.fillRect( 0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT );
		graphics.setColor( 0xFFFFFF );
		menu.paintPage( graphics, 8, 8, 0xFFFFFF, selected );
		state.drawArrow( graphics, 72, 194, 0 );
		state.drawArrow( graphics, 96, 194, 1 );
		graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		graphics.setColor( 0xFFFFFF );
		// setClip replaces any clip set earlier, so the soft-key labels near the screen edges are
		// not cut off.
		graphics.setClip( 0, 0, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT );
		graphics.drawString( GameConstants.SOFT_KEY_LABELS[1], GameConstants.BORDER_WIDTH,
				GameConstants.SCREEN_HEIGHT - GameConstants.BORDER_WIDTH, Graphics.BOTTOM | Graphics.LEFT );
		graphics.drawString( GameConstants.SOFT_KEY_LABELS[2], GameConstants.SCREEN_WIDTH - GameConstants.BORDER_WIDTH,
				GameConstants.SCREEN_HEIGHT - GameConstants.BORDER_WIDTH, Graphics.RIGHT | Graphics.BOTTOM );
	}

	public void handleInput ()
	{
		// The key comes from a static field on GameCanvas, not from a parameter.
		switch ( GameCanvas.keyAction )
		{
			case -6:
				// Only requests the change; this method does not switch screens itself.
				state.requestedState = GameConstants.STATE_MENU;
			break;

			case 3:
				state.requestedState = GameConstants.STATE_MENU;
			break;

			case 4:
				// Adding pageCount-1 instead of subtracting 1 keeps the operand non-negative: with
				// 3 pages, page 0 becomes (0+2)%3 = 2.
				selected = ( selected + ( menu.getPageCount() - 1 ) ) % menu.getPageCount();
			break;

			case 6:
				// With 3 pages, page 2 wraps to (2+1)%3 = 0.
				selected = ( selected + 1 ) % menu.getPageCount();
			break;

			default:
			break;
		}
	}
}
