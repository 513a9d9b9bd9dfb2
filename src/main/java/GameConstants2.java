public final class GameConstants2
{
	public static final int screenWidth = 176;

	public static final int screenHeight = 208;

	public static final byte borderSize = 5;

	public static final int lineHeight = 12;

	public static final int tileSize = 16;

	public static final int margin = 20;

	public static final int borderWidth = 4;

	public static final int padding = 6;
}
