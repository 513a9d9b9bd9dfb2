// Writes the game's placeholder resources: blank one-colour images packed as
// RspImageLoader reads them (.rsp), silent MIDI tracks (sound/n.mid), and blank
// levels (.sce) and sprite animations (.anj) in the forms that SceneLoader and
// SpriteAnimation read. Run from the project's root:
//   java tools/MakePlaceholders.java src/main/resources
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class MakePlaceholders
{
	static File dir;

	public static void main ( String[] args ) throws IOException
	{
		// Without an argument, the files go to src/main/resources.
		dir = new File( args.length > 0 ? args[0] : "src/main/resources" );
		// mkdirs also creates the output folder itself.
		new File( dir, "sound" ).mkdirs();
		// name, width, height, colour
		Object[][] images = { { "Logo1", 120, 60, 0x8a2020 }, { "Logo2", 120, 60, 0x20408a },
				{ "title", 176, 208, 0x5a2e1a }, { "beijing", 176, 208, 0x3a2a1a },
				{ "wenzi_01", 64, 144, 0xc8a050 }, { "icon", 32, 18, 0xe0c090 }, { "gameover", 120, 40, 0x802020 },
				{ "xpdj", 176, 16, 0x40a040 }, { "wenzi_02", 35, 28, 0xc8a050 }, { "shuzi", 55, 7, 0xffffff },
				{ "baobao_dz", 32, 18, 0xd0b080 }, { "fq_dz", 32, 18, 0xb09070 }, { "sr", 32, 18, 0xc0a080 },
				{ "wf_01", 32, 18, 0xa08060 }, { "hd_dz", 32, 18, 0xe0d0a0 }, { "dhk", 160, 50, 0xf0e0c0 },
				{ "LV1", 128, 99, 0x6a8a4a }, { "xishiwenzi", 48, 96, 0xc8a050 }, { "ZD", 128, 16, 0xa06030 },
				{ "xg1", 96, 40, 0xd04060 }, { "xg2", 32, 16, 0xff4000 }, { "xg3", 16, 16, 0xffff00 },
				{ "lc_zd", 32, 32, 0x606060 }, { "dj_zd", 96, 40, 0x404080 }, { "sw", 16, 16, 0xe0e0e0 },
				{ "tile", 16, 16, 0x4a6a3a } };
		for ( int i = 0; i < images.length; i++ )
			writeImage( (String) images[i][0], (Integer) images[i][1], (Integer) images[i][2], (Integer) images[i][3] );
		for ( int track = 1; track <= 3; track++ )
			writeMidi( "sound/" + track + ".mid" );

		// sprite id, name, colour: the people and effects that the levels hold
		Object[][] sprites = { { 0, "hero", 0xff60a0 }, { 1, "baby", 0x60c0ff }, { 2, "father", 0x806040 },
				{ 3, "monger", 0xc06020 }, { 4, "gen", 0x4040c0 }, { 5, "king", 0xffd700 }, { 6, "soldier01", 0x607080 },
				{ 10, "minister01", 0x208060 }, { 11, "minister02", 0x208080 }, { 12, "minister03", 0x206080 },
				{ 28, "flower_xg", 0xff80ff }, { 29, "colour", 0x80ffff }, { 30, "attack", 0xff8080 },
				{ 31, "light", 0xffff80 }, { 32, "army", 0x80ff80 }, { 33, "hill", 0xa08040 } };
		for ( int i = 0; i < sprites.length; i++ )
		{
			int id = (Integer) sprites[i][0];
			String name = (String) sprites[i][1];
			writeImage( name, 16, 20, (Integer) sprites[i][2] );
			String[] actions = id == 0 ? new String[] { "normal", "moveleft", "moveright", "moveup", "movedown", "none" }
					: id >= 28 ? new String[] { "normal", "none" } : new String[] { "normal" };
			// The hero's collision box is 6x8 either side, and the others' 8x10.
			writeAnimation( name, id == 0 ? 6 : 8, id == 0 ? 8 : 10, actions );
		}

		// levels: name, width, height in pixels, then the sprites as { id, x, y, stepCount, cycle }
		writeLevel( "LV1", 128, 99, new int[][] { { 0, 96, 72, 4, 0 }, { 2, 48, 24, 0, 0 } } );
		writeLevel( "LV2", 128, 99, new int[][] { { 0, 64, 60, 4, 0 }, { 3, 64, 16, 0, 0 }, { 1, 104, 24, 0, 0 } } );
		writeLevel( "LV3", 480, 288, new int[][] { { 0, 240, 120, 4, 0 }, { 1, 120, 100, 0, 0 } } );
		writeLevel( "LV4", 192, 240, new int[][] { { 0, 96, 190, 4, 0 }, { 4, 96, 32, 0, 0 }, { 6, 24, 100, 0, 0 },
				{ 6, 64, 100, 0, 1 }, { 6, 128, 100, 0, 2 }, { 6, 168, 100, 0, 3 } } );
		writeLevel( "LV5", 176, 208, new int[][] { { 0, 88, 150, 4, 0 }, { 5, 88, 32, 0, 0 }, { 10, 24, 80, 0, 0 },
				{ 11, 152, 80, 0, 0 }, { 12, 24, 140, 0, 0 } } );
		writeLevel( "LV6", 480, 560, new int[][] { { 0, 40, 465, 4, 0 } } );
		writeLevel( "LV7", 640, 480, new int[][] { { 0, 40, 436, 4, 0 } } );
		writeLevel( "LV8", 512, 640, new int[][] { { 0, 40, 388, 4, 0 } } );
		writeLevel( "LV10", 176, 208, new int[][] { { 28, 40, 100, 0, 0 }, { 29, 40, 100, 0, 0 }, { 30, 40, 100, 0, 0 },
				{ 31, 40, 100, 0, 0 }, { 32, 40, 100, 0, 0 }, { 33, 40, 100, 0, 0 } } );
	}

	// "1.20", the PNG's length less 16, then the PNG from its 17th byte with every 8th byte scrambled
	static void writeImage ( String name, int width, int height, int rgb ) throws IOException
	{
		BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
		java.awt.Graphics g = image.getGraphics();
		g.setColor( new Color( rgb ) );
		g.fillRect( 0, 0, width, height );
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write( image, "png", png );
		byte[] data = png.toByteArray();
		// The first 16 bytes are PNG's fixed signature plus the IHDR chunk's length and type.
		// These are the same in every PNG, so they are never written. This loop's change must
		// mirror RspImageLoader's.
		for ( int i = 16; i < data.length; i += 8 )
			data[i] = (byte) ( ~data[i] + 170 );
		Out out = new Out();
		out.bytes( "1.20".getBytes( "US-ASCII" ) );
		// The length counts only the PNG bytes that follow it.
		out.int32( data.length - 16 );
		out.write( data, 16, data.length - 16 );
		out.save( name + ".rsp" );
	}

	// one track: the tempo, two seconds of silence, its end
	static void writeMidi ( String name ) throws IOException
	{
		Out out = new Out();
		// A standard MIDI header: format 0, one track, 96 ticks per quarter note.
		out.bytes( new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 } );
		// The track is 12 bytes. The tempo 0x07A120 is 500000 µs per quarter. The delta 0x83 0x00
		// is 384 ticks: 4 quarters, or 2 s, before the end-of-track event.
		out.bytes( new byte[] { 'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20,
				(byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0 } );
		out.save( name );
	}

	// one 16x20 frame of the image of the same name, one part that draws it centred,
	// with a hit box of the frame and a collision box of halfW x halfH either side
	static void writeAnimation ( String name, int halfW, int halfH, String[] actions ) throws IOException
	{
		Out out = new Out();
		out.string( name );
		out.string( name );
		out.int32( 0 );
		out.int32( 1 );
		// The frame is the whole 16x20 image, from its top-left corner.
		out.int32( 0 ).int32( 0 ).int32( 16 ).int32( 20 );
		out.int32( 1 );
		out.string( "part" );
		// An offset of -8, -10 centres the 16x20 frame on the sprite's position.
		out.int16( -8 ).int16( -10 );
		out.int32( -8 ).int32( -10 ).int32( 8 ).int32( 10 );
		out.int32( -halfW ).int32( -halfH ).int32( halfW ).int32( halfH );
		out.int32( 1 );
		out.int16( 0 ).int16( 0 ).int16( 0 ).int16( 0 );
		out.int32( actions.length );
		for ( int i = 0; i < actions.length; i++ )
		{
			out.string( actions[i] );
			out.int16( 2 );
			out.int32( 1 );
			out.int16( 0 );
		}
		out.save( name + ".anj" );
	}

	// 16x16 cells, one layer of the blank tile and the sprites
	static void writeLevel ( String name, int width, int height, int[][] sprites ) throws IOException
	{
		// Integer division drops a partial cell: LV1's 128x99 gives 8 columns and 6 rows.
		int columns = width / 16, rows = height / 16;
		Out out = new Out();
		out.int32( width ).int32( height );
		out.bytes( new byte[] { 16, 16 } );
		out.int16( 0x01 | 0x10 );
		out.int32( 1 );
		out.string( "tile" );
		out.int16( 1 );
		out.int32( columns ).int32( rows );
		// Every cell holds tile 0.
		for ( int i = 0; i < columns * rows; i++ )
			out.int16( 0 );
		out.int32( sprites.length );
		for ( int i = 0; i < sprites.length; i++ )
		{
			int[] s = sprites[i];
			out.int16( s[0] ).int32( s[1] ).int32( s[2] );
			out.bytes( new byte[4] );
			out.string( "sprite" + i );
			out.int32( 2 );
			// Two properties, each under a fixed key, carry the sprite's stepCount and then its
			// cycle.
			out.int16( 2 ).int16( 13195 ).int32( s[3] );
			out.int16( 2 ).int16( -17497 ).int32( s[4] );
		}
		out.save( name + ".sce" );
	}

	static class Out extends ByteArrayOutputStream
	{
		Out bytes ( byte[] b )
		{
			write( b, 0, b.length );
			return this;
		}

		Out int16 ( int v )
		{
			// write(int) keeps only the low 8 bits, so values go out little-endian. Negative
			// values go out as their two's-complement bytes.
			write( v );
			write( v >> 8 );
			return this;
		}

		Out int32 ( int v )
		{
			// The low half is written first, keeping int32 little-endian too.
			return int16( v ).int16( v >> 16 );
		}

		// a zero-terminated name in a fixed 32-byte field
		Out string ( String s )
		{
			byte[] field = new byte[32];
			// A 32-character name fills the field with no zero after it, and a longer one throws.
			System.arraycopy( s.getBytes(), 0, field, 0, s.length() );
			return bytes( field );
		}

		void save ( String name ) throws IOException
		{
			FileOutputStream file = new FileOutputStream( new File( dir, name ) );
			writeTo( file );
			file.close();
		}
	}
}
