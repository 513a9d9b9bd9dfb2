/*
 * Wraps a string into lines and pages that fit a box of a given pixel size and font, then draws
 * one page centred. setText does all the layout in one pass, storing each line as an inclusive
 * start/end character pair in lineStartEndIndexs and each page's first line number in
 * pageLineStartIndexs. paintPage only reads those arrays. "/n" forces a line break and "/p" a page
 * break. setSize and setFont recompute the limits and re-wrap any current text.
 */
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
		// The default box is the full 176 by 208 screen.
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
		// Below 24 by 22 pixels the previous limits are kept and only a message is printed.
		if( ( width < 24 ) || ( height < 22 ) )
		{
			System.out.println( "TextBox create failed: size too small." );
			return;
		}
		
		lineLimit = width - GameConstants.ITEM_GAP;
		// Lines per page; a 208-pixel box with a 16-pixel font allows 12.
		lineLimitForPage = ( height - 2 ) / font.getHeight();
		if( text != null )
		{
			setText( text );
		}
	}
	
	/**
	 * Ends the current line and opens the next at index + 1. An argument of 1 pulls the end back
	 * two characters to drop a "/n": with the 'n' at index 10, the line ends at 8 and the next
	 * starts at 11. A full page records the running line total as the next page's start.
	 */
	private void newLine( int newLineIndex )
	{
		linesInPage++;
		index -= charsInLine;
		charsInLine = 0;
		lineWidth = 0;
		lineStartEndIndexs[ ++lineIndex ] = index - ( newLineIndex << 1 );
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
		if( length == 0 )
		{
			return;
		}
		
		// Sized for the worst case of one line per character, with two indices per line.
		pageLineStartIndexs = new int[ length + 1 ];
		lineStartEndIndexs = new int[ length << 1 ];
		index = 0;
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
			String ch = contents.substring( index, index + 1 );
			// Single-character strings compare by char code, so this range takes in 'A'–'Z',
			// 'a'–'z' and the six symbols between them, and all of these are kept together as a
			// word.
			if ( ( ( ch.compareTo( "A") >= 0 ) && ( ch.compareTo("z") <= 0 ) ) )
			{
				lineWidth += font.stringWidth( ch );
				charsInLine++;
				if( lineWidth == lineLimit )
				{
					// a word that fills the whole line is broken after this letter
					if( lineStartEndIndexs[ lineIndex ] > index - charsInLine )
					{
						charsInLine = 0;
					}
					// the word continues past the line end, so move it to the next line
					else if( ( index == ( length - 1 ) ) || ( ( ( contents.substring( index + 1, index + 2 ).compareTo( "A" ) >= 0 ) && ( contents.substring( index + 1, index + 2 ).compareTo( "z" ) <= 0 ) ) ) )
					{
						index -= charsInLine;
						charsInLine = 0;
					}
					newLine( 0 );
				}
				else if( lineWidth > lineLimit )
				{
					// a word wider than the line is broken before this letter, any other moves to the next line
					index -= ( lineStartEndIndexs[ lineIndex ] > index - charsInLine ) ? 1 : charsInLine;
					charsInLine = 0;
					newLine( 0 );
				}
				index++;
			}
			else if( ( lineWidth == 0 ) && ( ch.equals( " " ) ) )
			{
				charsInLine = 0;
				index++;
				lineStartEndIndexs[ lineIndex ] = index;
			}
			else if( ch.equals( "/" ) )
			{
				index++;
				charsInLine = 0;
				if( index < length )
				{
					String nextChar = contents.substring( index, index + 1 );
					if( nextChar.equals( "n" ) )
					{
						// A trailing "/n" or "/p" steps back and stops, so the closing step below
						// ends the last line before the slash.
						if( index == ( length - 1 ) )
						{
							index--;
							break;
						}
						newLine( 1 );
					}
					else if ( nextChar.equals( "p" ) )
					{
						if( index == ( length - 1 ) )
						{
							index--;
							break;
						}
						else
						{
							linesInPage++;
							index -= charsInLine;
							charsInLine = 0;
							lineWidth = 0;
							lineStartEndIndexs[ ++lineIndex ] = index - 2;
							lineStartEndIndexs[ ++lineIndex ] = index + 1;
							pageCount++;
						}
						totalLineCount += linesInPage;
						pageLineStartIndexs[ ++pageIndex ] = totalLineCount;
						linesInPage = 0;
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
							newLine( 0 );
						}
						index--;
					}
					index++;
				}
			}
			else
			{
				charsInLine = 0;
				lineWidth += font.stringWidth( ch );
				if( lineWidth >= lineLimit )
				{
					if( lineWidth > lineLimit )
					{
						index--;
					}
					newLine( 0 );
				}
				index++;
			}
		}

		// Closes a last line that did not end with a break and counts it as a final page.
		if( lineStartEndIndexs[ lineIndex ] < index - 1 )
		{
			pageCount++;
			totalLineCount += linesInPage + 1;
			lineStartEndIndexs[ ++lineIndex ] = index - 1;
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
		// Never reports 0, so empty text still counts as one page.
		return Math.max( 1 , pageCount );
	}

	public void paintPage( Graphics graphics, int x, int y, int color, int pageNumber )
	{
		if( text == null ) return;
		if( length == 0 ) return;
		// pageNumber is 0-based.
		if( pageNumber >= pageCount ) 
		{
			System.out.println( "TextBox page over flow:" + ( pageNumber + 1 ) +"/" + pageCount );	  
			return;
		}
		graphics.setColor( color );//Set the current RGB drawing color
		graphics.setFont( font );//Set the font for all subsequently rendered text.
		for( int line = 0; line < pageLineStartIndexs[ pageNumber + 1 ] - pageLineStartIndexs[ pageNumber ]; line++ )
		{
			// Shift binds looser than plus, so the index is (line + pageStart) << 1; the end index
			// is inclusive, hence + 1. Lines are centred at x + width/2 and spaced fontHeight + 2
			// apart, with the block centred vertically: 3 lines of a 14-pixel font in 208 pixels
			// start 80 pixels down.
			graphics.drawString( text.substring( lineStartEndIndexs[ line + pageLineStartIndexs[ pageNumber ] << 1 ], lineStartEndIndexs[ ( line + pageLineStartIndexs[ pageNumber ] << 1 ) + 1] + 1 ), x + (width >> 1 ), y + ( ( ( ( height - ( ( pageLineStartIndexs[ pageNumber + 1 ] - pageLineStartIndexs[ pageNumber ] ) * ( font.getHeight() + 2 ) ) ) >> 1 ) + ( line * ( font.getHeight() + 2 ) ) ) ), Graphics.TOP| Graphics.HCENTER );
		}
	}
}
