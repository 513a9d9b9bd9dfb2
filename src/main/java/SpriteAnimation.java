/*
 * Loads one ".anj" file per sprite id and parses each into parallel tables indexed by animation.
 * These tables hold source rectangles on an image, parts built from layered pieces of those
 * rectangles, and actions that are sequences of parts. The constructor reads each file into data
 * and walks it with the little-endian cursor position. It records each distinct image name once,
 * so animations that name the same image share one loaded Image. drawFrame maps an action frame to
 * a part and blits each of its pieces under a clip. indexOfId and findAction turn ids and name
 * indices into the indices drawFrame takes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
{
	/**
	 * One Image per distinct image name; an animation's imageIndex selects its entry.
	 */
	private Image[] frames;

	RspImageLoader imageLoader;

	private InputStream stream;

	private int dataSize;

	/**
	 * File bytes and read cursor; these exist only while the constructor parses one file.
	 */
	private byte[] data;

	private int position;

	private String currentName;

	private int count;

	/**
	 * Copy of the constructor's ids, in animation-index order, for indexOfId.
	 */
	private short[] ids;

	/**
	 * Number of distinct image names collected so far, which is also the size of frames.
	 */
	private int loadedCount;

	private String[] tags;

	private String tag;

	private String[] imageNames;

	private int[] imageIndex;

	/**
	 * Number of source rectangles per animation; offsetX, offsetY, width and height hold them, and
	 * pieceIndex indexes them.
	 */
	private int[] frameCount;

	private int[][] offsetX;

	private int[][] offsetY;

	private int[][] width;

	private int[][] height;

	/**
	 * Number of parts per animation; the cell, box, anchor, layer and piece tables are indexed by
	 * part.
	 */
	private int[] partCount;

	public int[][] cellX;

	public int[][] cellY;

	public int[][] cellWidth;

	public int[][] cellHeight;

	private short[][] anchorX;

	private short[][] anchorY;

	private int[][] layerCount;

	/**
	 * For each part and layer, the index of the source rectangle that layer draws.
	 */
	private short[][][] pieceIndex;

	private short[][][] pieceX;

	private short[][][] pieceY;

	private short[][][] pieceFlags;

	private boolean[][][] pieceMirrored;

	private int[] actionCount;

	private int[][] actionNameIndex;

	public int[][] actionFrameCount;

	/**
	 * For each action, its sequence of part indices; actionDelay holds its per-frame delay.
	 */
	public short[][][] actionFrames;

	public byte[][] actionDelay;

	public int[][] boxX;

	public int[][] boxY;

	public int[][] boxWidth;

	public int[][] boxHeight;

	private int currentAction;

	private int currentPiece;

	public SpriteAnimation (int count, short[] idList)
	{
		this.count = count;
		ids = new short[count];

		// idList must hold at least count entries.
		for ( int i = 0; i < this.count; i++ )
		{
			ids[i] = idList[i];
		}

		loadedCount = 0;
		allocate( count );

		for ( int index = 0; index < count; index++ )
		{
			currentName = nameFromId( idList[index] );

			try
			{
				stream =
						getClass().getResourceAsStream( new StringBuffer().append( currentName ).append( ".anj" ).toString() );
				dataSize = 0;

				// The file is read twice: first to count its bytes, then to read exactly that many
				// into data.
				while ( stream.read() != -1 )
				{
					dataSize++;
				}

				stream.close();
				stream =
						getClass().getResourceAsStream( new StringBuffer().append( currentName ).append( ".anj" ).toString() );
				data = new byte[dataSize];
				new DataInputStream( stream ).readFully( data, 0, dataSize );
				stream.close();
			}
			catch ( IOException e )
			{
				System.out.println( new StringBuffer().append( currentName ).append( ".anj not exist!" ).toString() );
			}

			// Each file is parsed from byte 0, and its buffer is dropped afterwards.
			position = 0;
			loadAnimation( index );
			data = null;
		}

		// Images are loaded only after every file has been parsed, so each distinct name is loaded
		// once; the name list and loader are then dropped.
		imageLoader = new RspImageLoader();
		frames = new Image[loadedCount];

		for ( int index = 0; index < loadedCount; index++ )
		{
			frames[index] = imageLoader.loadImage( imageNames[index] );
		}

		imageLoader = null;
		imageNames = null;
	}

	public void release ()
	{
		frames = null;
		ids = null;
		tags = null;
		imageNames = null;
		imageIndex = null;
		frameCount = null;
		offsetX = null;
		offsetY = null;
		width = null;
		height = null;
		partCount = null;
		cellX = null;
		cellY = null;
		cellWidth = null;
		cellHeight = null;
		boxX = null;
		boxY = null;
		boxWidth = null;
		boxHeight = null;
		anchorX = null;
		anchorY = null;
		layerCount = null;
		pieceIndex = null;
		pieceX = null;
		pieceY = null;
		pieceMirrored = null;
		pieceFlags = null;
		actionCount = null;
		actionNameIndex = null;
		actionFrameCount = null;
		actionFrames = null;
		actionDelay = null;
	}

	private byte readByte ()
	{
		return data[position++];
	}

	private short readShort ()
	{
		// Low byte first; (b+256)&0xff turns a signed byte into 0..255. Bytes 0x34,0x12 give
		// 0x1234, and 0xFF,0xFF casts to -1.
		return (short) (( (data[position++] + 256) & 0xff) + ( ( (data[position++] + 256) & 0xff) << 8 ));
	}

	private int readInt ()
	{
		// Same as readShort with four bytes, lowest first.
		return ( (data[position++] + 256) & 0xff) + ( ( (data[position++] + 256) & 0xff) << 8 )
				+ ( ( (data[position++] + 256) & 0xff) << 16 ) + ( ( (data[position++] + 256) & 0xff) << 24 );
	}

	// Reads a zero-terminated name stored in a fixed 32-byte field.
	private String readString ()
	{
		byte[] buf = new byte[32];

		int length;

		for ( length = 0; length < 32; length++ )
		{
			buf[length] = readByte();

			if ( buf[length] == 0 )
			{
				// This skips the rest of the field, so the cursor always advances 32 bytes: the
				// name "abc" reads 4 bytes and skips 28.
				position += 31 - length;
				break;
			}
		}

		return new String( buf, 0, length );
	}

	private String nameFromId ( short id )
	{
		int index;

		// The id must be in SPRITE_IDS; the parallel SPRITE_NAMES entry is the resource path
		// prefix.
		for ( index = 0; id != GameConstants.SPRITE_IDS[index]; index++ )
			;

		return GameConstants.SPRITE_NAMES[index];
	}

	private int indexOfName ( String name )
	{
		int index;

		// The name must be in MOVE_DIRECTIONS; the position found is what findAction later
		// matches.
		for ( index = 0; !name.equals( GameConstants.MOVE_DIRECTIONS[index] ); index++ )
			;

		return index;
	}

	private void allocate ( int size )
	{
		// Only the outer arrays, one slot per animation; loadAnimation sizes the inner ones from
		// each file.
		tags = new String[size];
		imageIndex = new int[size];
		imageNames = new String[size];
		frameCount = new int[size];
		offsetX = new int[size][];
		offsetY = new int[size][];
		width = new int[size][];
		height = new int[size][];
		partCount = new int[size];
		cellX = new int[size][];
		cellY = new int[size][];
		cellWidth = new int[size][];
		cellHeight = new int[size][];
		boxX = new int[size][];
		boxY = new int[size][];
		boxWidth = new int[size][];
		boxHeight = new int[size][];
		anchorX = new short[size][];
		anchorY = new short[size][];
		layerCount = new int[size][];
		pieceIndex = new short[size][][];
		pieceX = new short[size][][];
		pieceY = new short[size][][];
		pieceFlags = new short[size][][];
		pieceMirrored = new boolean[size][][];
		actionCount = new int[size];
		actionNameIndex = new int[size][];
		actionFrameCount = new int[size][];
		actionFrames = new short[size][][];
		actionDelay = new byte[size][];
	}

	private void loadAnimation ( int index )
	{
		// The first 32-byte name goes to tags; the second names the image.
		tags[index] = readString();
		tag = readString();
		imageIndex[index] = 0;

		if ( loadedCount != 0 )
		{
			// Linear search of the names seen so far; on a miss imageIndex ends at loadedCount and
			// the name is appended there. For example, with ["a","b"], "b" gives 1, while "c"
			// gives 2 and makes loadedCount 3.
			while ( !tag.equals( imageNames[imageIndex[index]] ) )
			{
				imageIndex[index]++;

				if ( imageIndex[index] == loadedCount )
				{
					break;
				}
			}

			if ( imageIndex[index] == loadedCount )
			{
				imageNames[imageIndex[index]] = tag;
				loadedCount++;
			}
		}
		else
		{
			imageNames[0] = tag;
			loadedCount++;
		}

		// Four bytes are skipped unread.
		position += 4;
		frameCount[index] = readInt();
		offsetX[index] = new int[frameCount[index]];
		offsetY[index] = new int[frameCount[index]];
		width[index] = new int[frameCount[index]];
		height[index] = new int[frameCount[index]];

		for ( int frame = 0; frame < frameCount[index]; frame++ )
		{
			offsetX[index][frame] = readInt();
			offsetY[index][frame] = readInt();
			// The file stores right and bottom edges, so subtracting the start gives the size: x
			// 10 and right 42 give width 32.
			width[index][frame] = readInt() - offsetX[index][frame];
			height[index][frame] = readInt() - offsetY[index][frame];
		}

		partCount[index] = readInt();
		cellX[index] = new int[partCount[index]];
		cellY[index] = new int[partCount[index]];
		cellWidth[index] = new int[partCount[index]];
		cellHeight[index] = new int[partCount[index]];
		boxX[index] = new int[partCount[index]];
		boxY[index] = new int[partCount[index]];
		boxWidth[index] = new int[partCount[index]];
		boxHeight[index] = new int[partCount[index]];
		layerCount[index] = new int[partCount[index]];
		anchorX[index] = new short[partCount[index]];
		anchorY[index] = new short[partCount[index]];
		pieceIndex[index] = new short[partCount[index]][];
		pieceX[index] = new short[partCount[index]][];
		pieceY[index] = new short[partCount[index]][];
		pieceFlags[index] = new short[partCount[index]][];
		pieceMirrored[index] = new boolean[partCount[index]][];

		for ( int part = 0; part < partCount[index]; part++ )
		{
			// A 32-byte name field per part is skipped.
			position += 32;
			anchorX[index][part] = readShort();
			anchorY[index][part] = readShort();
			cellX[index][part] = readInt();
			cellY[index][part] = readInt();
			cellWidth[index][part] = readInt() - cellX[index][part];
			cellHeight[index][part] = readInt() - cellY[index][part];
			boxX[index][part] = readInt();
			boxY[index][part] = readInt();
			boxWidth[index][part] = readInt() - boxX[index][part];
			boxHeight[index][part] = readInt() - boxY[index][part];
			layerCount[index][part] = readInt();
			pieceIndex[index][part] = new short[layerCount[index][part]];
			pieceX[index][part] = new short[layerCount[index][part]];
			pieceY[index][part] = new short[layerCount[index][part]];
			pieceFlags[index][part] = new short[layerCount[index][part]];
			pieceMirrored[index][part] = new boolean[layerCount[index][part]];

			for ( int piece = 0; piece < layerCount[index][part]; piece++ )
			{
				pieceIndex[index][part][piece] = readShort();
				pieceX[index][part][piece] = readShort();
				pieceY[index][part][piece] = readShort();
				pieceFlags[index][part][piece] = readShort();

				// The sign bit of the flags marks a mirrored piece.
				if ( pieceFlags[index][part][piece] < 0 )
				{
					pieceMirrored[index][part][piece] = true;
				}
				else
				{
					pieceMirrored[index][part][piece] = false;
				}
			}
		}

		actionCount[index] = readInt();
		actionNameIndex[index] = new int[actionCount[index]];
		actionFrameCount[index] = new int[actionCount[index]];
		actionFrames[index] = new short[actionCount[index]][];
		actionDelay[index] = new byte[actionCount[index]];

		for ( int action = 0; action < actionCount[index]; action++ )
		{
			actionNameIndex[index][action] = indexOfName( readString() );
			// Integer math halves the stored delay with a floor of 1: 5 gives 2, and 1 gives 0,
			// which is raised to 1.
			actionDelay[index][action] = (byte) Math.max( 1, readShort() * 50 / 100 );
			actionFrameCount[index][action] = readInt();
			actionFrames[index][action] = new short[actionFrameCount[index][action]];

			for ( int frame = 0; frame < actionFrameCount[index][action]; frame++ )
			{
				actionFrames[index][action][frame] = readShort();
			}
		}
	}

	public int indexOfId ( short id )
	{
		int index;

		// The id must be one passed to the constructor.
		for ( index = 0; id != ids[index]; index++ )
			;

		return index;
	}

	public int findAction ( int index, int nameIndex )
	{
		int action;

		// Returns the first action whose name index matches.
		for ( action = 0; nameIndex != actionNameIndex[index][action]; action++ )
			;

		return action;
	}

	public void drawFrame ( Graphics graphics, int x, int y, int animIndex, int actionIndex, int frameIndex )
	{
		// Holds a part index taken from the action's frame list.
		currentAction = actionFrames[animIndex][actionIndex][frameIndex];

		for ( int piece = 0; piece < layerCount[animIndex][currentAction]; piece++ )
		{
			currentPiece = pieceIndex[animIndex][currentAction][piece];
			// The clip is the piece's destination, sized to its source rectangle, and the image is
			// shifted back by the rectangle's offset so only that rectangle shows. For example, a
			// piece at x+5 with source offsetX 40 and width 16 clips x+5..x+21 and draws the image
			// at x-35. The clip is left set on return.
			graphics.setClip( x + anchorX[animIndex][currentAction] + pieceX[animIndex][currentAction][piece],
					y + anchorY[animIndex][currentAction] + pieceY[animIndex][currentAction][piece],
					width[animIndex][currentPiece], height[animIndex][currentPiece] );
			graphics.drawImage( frames[imageIndex[animIndex]],
					x + anchorX[animIndex][currentAction] + pieceX[animIndex][currentAction][piece]
							- offsetX[animIndex][currentPiece],
					y + anchorY[animIndex][currentAction] + pieceY[animIndex][currentAction][piece]
							- offsetY[animIndex][currentPiece], Graphics.LEFT | Graphics.TOP );
		}
	}
}
