import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox 
{
	private String text;
	private int length;
	private int width;
	private int height;
	private Font font;
	private int lineLimit;
	private int lineLimitForPage;
	private int pageCount;
	
	private int[] pageLineStartIndexs;
	private int[] lineStartEndIndexs;
	private int lineWidth;
	private int charsInLine;
	private int index;
	private int linesInPage;
	private int totalLineCount;
	private int lineIndex;
	private int pageIndex;
	
	public TextBox() 
	{
		font = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
		setSize( 176 , 208 );
	}

	public void reset()
	{
		text = null;
		pageLineStartIndexs = null;
		lineStartEndIndexs = null;
	}
	
	private void layout()
	{
		if( ( width < 24 ) || ( height < 22 ) )
		{
			System.out.println( "TextBox create failed: size too small." );
			return;
		}
		
		lineLimit = width - GameConstants.ITEM_GAP;
		lineLimitForPage = ( height - GameConstants.SECOND_INDEX ) / font.getHeight();
		if( text != null )
		{
			setText( text );
		}
	}
	
	private void newLine( int newLineIndex )
	{
		linesInPage++;
		index -= charsInLine;
		charsInLine = 0;
		lineWidth = 0;
		lineStartEndIndexs[ ++lineIndex ] = index - ( newLineIndex << GameConstants.START_INDEX );
		lineStartEndIndexs[ ++lineIndex ] = index + 1;
		if( linesInPage == lineLimitForPage )
		{
			pageCount++;
			totalLineCount += linesInPage;
			pageLineStartIndexs[ ++pageIndex ] = totalLineCount;
			linesInPage = 0;
		}
	}
	
	public void setText( String contents )
	{
		text = contents;
		length = contents.length();
		pageCount = 0;
		if( length == GameConstants.FIRST_INDEX )
		{
			return;
		}
		
		pageLineStartIndexs = new int[ length + 1 ];
		lineStartEndIndexs = new int[ length << GameConstants.START_INDEX ];
		index = GameConstants.FIRST_INDEX;
		charsInLine = 0;
		lineWidth = 0;
		linesInPage = 0;
		totalLineCount = 0;
		pageIndex = 0;
		lineIndex = 0;
		pageLineStartIndexs[ pageIndex ] = 0;
		lineStartEndIndexs[ lineIndex ] = 0;
		while( index < length )
		{
			String ch = contents.substring( index, index + GameConstants.START_INDEX );
			if ( ( ( ch.compareTo( "A") >= GameConstants.FIRST_INDEX ) && ( ch.compareTo("z") <= GameConstants.FIRST_INDEX ) ) )
			{
				lineWidth += font.stringWidth( ch );
				charsInLine++;
				if( lineWidth == lineLimit )
				{
					// a word that fills the whole line is broken after this letter
					if( lineStartEndIndexs[ lineIndex ] > index - charsInLine )
					{
						charsInLine = GameConstants.FIRST_INDEX;
					}
					// the word continues past the line end, so move it to the next line
					else if( ( index == ( length - GameConstants.START_INDEX ) ) || ( ( ( contents.substring( index + GameConstants.START_INDEX, index + GameConstants.SECOND_INDEX ).compareTo( "A" ) >= GameConstants.FIRST_INDEX ) && ( contents.substring( index + GameConstants.START_INDEX, index + GameConstants.SECOND_INDEX ).compareTo( "z" ) <= GameConstants.FIRST_INDEX ) ) ) )
					{
						index -= charsInLine;
						charsInLine = GameConstants.FIRST_INDEX;
					}
					newLine( GameConstants.FIRST_INDEX );
				}
				else if( lineWidth > lineLimit )
				{
					// a word wider than the line is broken before this letter, any other moves to the next line
					index -= ( lineStartEndIndexs[ lineIndex ] > index - charsInLine ) ? GameConstants.START_INDEX : charsInLine;
					charsInLine = GameConstants.FIRST_INDEX;
					newLine( GameConstants.FIRST_INDEX );
				}
				index++;
			}
			else if( ( lineWidth == GameConstants.FIRST_INDEX ) && ( ch.equals( " " ) ) )
			{
				charsInLine = GameConstants.FIRST_INDEX;
				index++;
				lineStartEndIndexs[ lineIndex ] = index;
			}
			else if( ch.equals( "/" ) )
			{
				index++;
				charsInLine = GameConstants.FIRST_INDEX;
				if( index < length )
				{
					String nextChar = contents.substring( index, index + GameConstants.START_INDEX );
					if( nextChar.equals( "n" ) )
					{
						if( index == ( length - GameConstants.START_INDEX ) )
						{
							index--;
							break;
						}
						newLine( GameConstants.START_INDEX );
					}
					else if ( nextChar.equals( "p" ) )
					{
						if( index == ( length - GameConstants.START_INDEX ) )
						{
							index--;
							break;
						}
						else
						{
							linesInPage++;
							index -= charsInLine;
							charsInLine = GameConstants.FIRST_INDEX;
							lineWidth = GameConstants.FIRST_INDEX;
							lineStartEndIndexs[ ++lineIndex ] = index - GameConstants.SECOND_INDEX;
							lineStartEndIndexs[ ++lineIndex ] = index + GameConstants.START_INDEX;
							pageCount++;
						}
						totalLineCount += linesInPage;
						pageLineStartIndexs[ ++pageIndex ] = totalLineCount;
						linesInPage = GameConstants.FIRST_INDEX;
					}
					else
					{
						lineWidth += font.stringWidth( nextChar );
						if( lineWidth >= lineLimit )
						{
							if( lineWidth > lineLimit )
							{
								index--;
							}
							newLine( GameConstants.FIRST_INDEX );
						}
						index--;
					}
					index++;
				}
			}
			else
			{
				charsInLine = GameConstants.FIRST_INDEX;
				lineWidth += font.stringWidth( ch );
				if( lineWidth >= lineLimit )
				{
					if( lineWidth > lineLimit )
					{
						index--;
					}
					newLine( GameConstants.FIRST_INDEX );
				}
				index++;
			}
		}

		if( lineStartEndIndexs[ lineIndex ] < index - GameConstants.START_INDEX )
		{
			pageCount++;
			totalLineCount += linesInPage + GameConstants.START_INDEX;
			lineStartEndIndexs[ ++lineIndex ] = index - GameConstants.START_INDEX;
			pageLineStartIndexs[ ++pageIndex ] = totalLineCount;
		}
	}

	public void setFont( Font font )
	{
		this.font = font;
		layout();
	}

	public void setSize( int width, int height )
	{
		this.width = width;
		this.height = height;
		layout();
	}

	public int getPageCount()
	{
		return Math.max( GameConstants.START_INDEX , pageCount );
	}

	public void paintPage( Graphics graphics, int x, int y, int color, int pageNumber )
	{
		if( text == null ) return;
		if( length == GameConstants.FIRST_INDEX ) return;
		if( pageNumber >= pageCount ) 
		{
			System.out.println( "TextBox page over flow:" + ( pageNumber + 1 ) +"/" + pageCount );	  
			return;
		}
		graphics.setColor( color );//Set the current RGB drawing color
		graphics.setFont( font );//Set the font for all subsequently rendered text.
		for( int line = GameConstants.FIRST_INDEX; line < pageLineStartIndexs[ pageNumber + GameConstants.START_INDEX ] - pageLineStartIndexs[ pageNumber ]; line++ )
		{
			graphics.drawString( text.substring( lineStartEndIndexs[ line + pageLineStartIndexs[ pageNumber ] << GameConstants.START_INDEX ], lineStartEndIndexs[ ( line + pageLineStartIndexs[ pageNumber ] << GameConstants.START_INDEX ) + GameConstants.START_INDEX] + GameConstants.START_INDEX ), x + (width >> GameConstants.START_INDEX ), y + ( ( ( ( height - ( ( pageLineStartIndexs[ pageNumber + GameConstants.START_INDEX ] - pageLineStartIndexs[ pageNumber ] ) * ( font.getHeight() + GameConstants.SECOND_INDEX ) ) ) >> GameConstants.START_INDEX ) + ( line * ( font.getHeight() + GameConstants.SECOND_INDEX ) ) ) ), Graphics.TOP| Graphics.HCENTER );
		}
	}
}
