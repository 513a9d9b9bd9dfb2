/*
 * Shows the title image on black with the MENU label on the left soft key. Pressing that key puts
 * the menu cursor back on its first option and requests STATE_MENU. update stops music when it is
 * on with musicState 1, and paint loads the logo lazily and drops the canvas's gameOverImage
 * reference.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TitleScreen 
{
    GameCanvas engine;

	public TitleScreen( GameCanvas canvas )
	{
		engine = canvas;
	}

	public void onEnter()
	{
	}

	public int update()
	{
		if ( engine.musicOn && engine.musicState == 1 )
		{
            engine.music.stop();
			engine.musicState = 0;
		}
		return -1;
	}

	public void paint( Graphics graphics )
	{
		graphics.setClip( 0 , 0, 176 , 208 );//(cliprect) Set the clip rectangle to the given ints.
		graphics.setColor( 0x000000 );//Sets the current color to the specified RGB values.
		graphics.fillRect( 0 , 0, 176 , 208 );
		if( engine.logoImage == null )
		{
		engine.logoImage = engine.imageCache.loadImage( GameConstants.TITLE_IMAGE_KEY );
	    }
		graphics.drawImage( engine.logoImage , 0 , 0, Graphics.TOP | Graphics.LEFT );
		if( engine.gameOverImage != null )
		{
			engine.gameOverImage = null;
		}

		graphics.setClip( 0, 0 , 176 , 208  );
		graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		graphics.setColor( 0xFFFFFF );
		graphics.drawString( GameConstants.SOFT_KEY_LABELS[0], 8, 195, Graphics.LEFT|Graphics.BOTTOM );
	}

	public void handleKey()
	{
		if( GameCanvas.keyAction == GameConstants.KEY_SOFT_LEFT )
		{
			// Reset so the menu always opens on its first option.
			engine.menuScreen.selectedIndex = 1;
			engine.requestedState = GameConstants.STATE_MENU;
		}
	}
}
