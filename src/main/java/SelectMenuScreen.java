/*
 * Runs the main menu in two layouts chosen by GameCanvas.gameStarted. Before a game starts it
 * shows one option at a time as a clipped row of the "wenzi_01" image, and LEFT/RIGHT cycle
 * through six options. After a game has started it shows four stacked rows with an icon cursor
 * moved by UP/DOWN. selectedIndex is 1-based and is the state that paint and handleKey share. The
 * left soft key turns it into a value for engine.requestedState.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SelectMenuScreen 
{
    GameCanvas engine;
	public byte selectedIndex;
    /**
     * Text-image row shown for each title option, indexed by selectedIndex - 1; options 4 and 5
     * show rows 4 and 3, so image rows do not follow the order in which handleKey assigns states.
     */
    private int[] menuOrder = {0,1,2,4,3,5};
    /**
     * Text-image row for each of the four in-game items, top to bottom; its length is also the
     * wrap limit for UP/DOWN.
     */
    private int[] menuSteps = {6,2,4,8};
	/**
	 * Width around the screen centre used to place the two arrows.
	 */
	private int itemWidth = 64;

	public SelectMenuScreen( GameCanvas canvas )
	{
		super();
		engine = canvas;
		// Starts at 1 because paint reads menuOrder[selectedIndex - 1]; 0 would index -1.
		selectedIndex = 1;
	}

	public void onExit()
	{
	}

	public void onEnter()
	{
	}

	/**
	 * Always returns -1; the music is stopped only while the menu is the requested state.
	 */
	public int update()
	{
		if ( engine.musicOn && engine.musicState == 1 && engine.requestedState == GameConstants.STATE_MENU )
		{
			if ( engine.music != null )
			{
                engine.music.stop();
			    engine.music.rewind();
			}
			engine.musicState = 0;
		}
		return -1;
	}

	public void paint( Graphics graphics )
	{
		graphics.setColor( 0x000000 );
		graphics.fillRect( 0, 0,  176, 208);
		if ( !engine.gameStarted )
        {
            if( engine.logoImage == null )
		{
                engine.logoImage = engine.imageCache.loadImage( GameConstants.TITLE_IMAGE_KEY );
		    }
		    if( engine.textImage == null )
		{
                engine.textImage = engine.imageCache.loadImage( "wenzi_01");
		    }
		    graphics.drawImage( engine.logoImage , 0 , 0, 0x10 | 0x4 );
		    // Shift binds looser than minus, so this is (176 - width) >> 1, which centres the
		    // image; the clip is one ninth of its height, so exactly one row shows.
		    graphics.setClip( 176 - engine.textImage.getWidth() >> 1 , 167, engine.textImage.getWidth(), engine.textImage.getHeight() / 9 );
		    // The y works out to 167 minus row times rowHeight, so the chosen row lands at the
		    // clip top: row 2 with 12-pixel rows gives y 143, and rows 167 to 179 are visible.
		    graphics.drawImage( engine.textImage, 176 - engine.textImage.getWidth() >> 1, 142 - menuOrder[selectedIndex - 1] * ( engine.textImage.getHeight() / 9 ) + 25, 0 );
		    // With itemWidth 64 the arrows sit at x 41 and x 125, either side of the option.
		    engine.drawArrow( graphics , ( 176 - itemWidth >> 1 ) - 15, 169, 0 );
		    engine.drawArrow( graphics , ( 176 + itemWidth >> 1 ) + 5, 169, 1);
        }
        else
        {
            if( engine.backgroundImage == null )
		{
                engine.backgroundImage = engine.imageCache.loadImage( GameConstants.BACKGROUND_IMAGE_KEY );
		    }
		    if( engine.textImage == null )
		    {
                engine.textImage = engine.imageCache.loadImage( "wenzi_01");
		    }
		    graphics.drawImage( engine.backgroundImage, 176 - engine.backgroundImage.getWidth() >> 1, 208 - engine.backgroundImage.getHeight() >> 1, 0x10 | 0x4 );
		    // Rows start at 57 and are 23 apart; the icon is drawn 2 pixels above the selected
		    // row.
		    graphics.drawImage( engine.iconImage, 38, 57 + 23 * ( selectedIndex - 1 ) - 2, 0 );
		    for( int i = 0 ; i < 4; i++ )
		    {
			    graphics.setClip( 176 - engine.textImage.getWidth() >> 1 , 57 + 23 * i , engine.textImage.getWidth() , engine.textImage.getHeight() / 9 );
			    // Row i is clipped to its own band and the image is raised by menuSteps[i] rows so
			    // that only that row fills it.
			    graphics.drawImage( engine.textImage , 176 - engine.textImage.getWidth() >> 1 , 57+ 23 * i - menuSteps[i]*(  engine.textImage.getHeight() / 9 ), 0 );
		    }
        }

        // Restore the full clip, or the soft-key labels would be cut by the last row clip.
        graphics.setClip( 0, 0, 176, 208 );
		graphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
		graphics.setColor( 0xFFFFFF );
		graphics.drawString( GameConstants.SOFT_KEY_LABELS[1], 8, 195, Graphics.LEFT | Graphics.BOTTOM );
		graphics.drawString( GameConstants.SOFT_KEY_LABELS[2], 168, 195, Graphics.RIGHT | Graphics.BOTTOM );
	}

	public void handleKey()
	{
		switch( GameCanvas.keyAction )
		{
			case GameConstants.KEY_SOFT_LEFT: 
                if (!GameCanvas.gameStarted) 
                {
                    switch (selectedIndex) 
                    {
                        case 1:
                        	engine.requestedState = GameConstants.STATE_GAME;
                            break;
                        case 2:
                        	// Continue works only when record 2 loads; otherwise the key does
                        	// nothing.
                        	if (GameCanvas.saveStore.loadRecord(2) != null) {
                                engine.continueSaved = 1;
                                engine.requestedState = GameConstants.STATE_GAME;
                        	}
                            break;
                        case 3:
                        	engine.requestedState = GameConstants.STATE_HELP;
                            break;
                        case 4:
                        	engine.requestedState = GameConstants.STATE_SOUND;
                            break;
                        case 5:
                        	engine.requestedState = GameConstants.STATE_ABOUT;
                            break;
                        case 6:
                            engine.requestedState = GameConstants.STATE_EXIT;
                            break;
                    }
                } 
                else 
                {
                	switch( selectedIndex )
		{
					case 1: 
                		    engine.requestedState = GameConstants.STATE_GAME;
				break;
					case 2:
                		    engine.requestedState = GameConstants.STATE_HELP;
				break;
					case 3: 
                		    engine.requestedState = GameConstants.STATE_SOUND;
				break;
					case 4:
			    			// The current state is stored before switching to the quit
			    			// confirmation.
			    			engine.previousState = engine.currentState;
			    			engine.requestedState = GameConstants.STATE_QUIT_CONFIRM;
				break;
		}
				}
				break;
			case 2: // up
                if ( engine.gameStarted )
		{
                    if ( selectedIndex > 1 )
                    {
					selectedIndex--;
				}else{
						// UP on the first item wraps to the last, item 4.
						selectedIndex = ((byte)menuSteps.length);
					}
				}
				break;
			case 8: // down
                if ( engine.gameStarted )
		{
                    if ( selectedIndex < menuSteps.length )
                    {
				selectedIndex++;
				}else{
						selectedIndex = 1;
					}
				} 
				break;
			// Returns to the game when one is running, else to the title.
			case 3:
                if ( engine.gameStarted ) 
                {
                	engine.requestedState = GameConstants.STATE_GAME;
                } 
                else 
                {
                	engine.requestedState = GameConstants.STATE_TITLE;
                }
				break;		
			case 4: // left
                if ( !engine.gameStarted )
                {
                    if (selectedIndex > 1) 
                    {
					selectedIndex--;
				}else{
						// LEFT on option 1 wraps to option 6.
						selectedIndex = (byte)menuOrder.length;
					}
				}
				break;
			case 6: // right
                if ( !engine.gameStarted )
		{
                    if ( selectedIndex < menuOrder.length )
                    {
				selectedIndex++;
				}else{
						selectedIndex = 1;
					}
				}
				break;
				
		}
	}
}
