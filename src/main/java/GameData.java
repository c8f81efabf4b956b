/**
 * Shared game tables: text colors, image offsets whose row count sizes DrawUtil's image cache,
 * sprite frame rectangles, the string table filled by Midlet, and a shared selection sound.
 */
public class GameData {
    public static final int[] COLORS = new int[] {0xffffff, 0xff64ff, 0xffea00, 0x239aff, 0xff0000, 0x54a936, 0x0};
    public static final byte[][] OFFSETS = new byte[][] {{0,-1},{1,-1},{2,-1},{3,-1},{4,-1}};
    /**
     * Each row is {image index, source x, source y, width, height} and is found by sprite id minus
     * 1000. All rows here cut 9-pixel-wide frames from image 2, seven to a row.
     */
    public static final short[][] SPRITE_RECTS = new short[][] {
        {2, 0, 0, 9, 9}, 
        {2, 9, 0, 9, 9}, 
        {2, 18, 0, 9, 9}, 
        {2, 27, 0, 9, 9}, 
        {2, 36, 0, 9, 9}, 
        {2, 45, 0, 9, 9}, 
        {2, 54, 0, 9, 9}, 
        {2, 0, 9, 9, 8}, 
        {2, 9, 9, 9, 8}, 
        {2, 18, 9, 9, 8}, 
        {2, 27, 9, 9, 8}, 
        {2, 36, 9, 9, 8}, 
        {2, 45, 9, 9, 8}, 
        {2, 54, 9, 9, 8}, 
        {2, 0, 17, 9, 9}, 
        {2, 9, 17, 9, 9}, 
        {2, 18, 17, 9, 9}, 
        {2, 27, 17, 9, 9}, 
        {2, 36, 17, 9, 9}, 
        {2, 45, 17, 9, 9}, 
        {2, 54, 17, 9, 9}, 
        {2, 0, 26, 9, 8}, 
        {2, 9, 26, 9, 8}, 
        {2, 18, 26, 9, 8}, 
        {2, 27, 26, 9, 8}, 
        {2, 36, 26, 9, 8}, 
        {2, 45, 26, 9, 8}, 
        {2, 54, 26, 9, 8}
    };
    
    public static String[] texts;     
    /**
     * Created when GameData is first used, which loads the sound resource at that moment.
     */
    public static SoundPlayer selectSound = new SoundPlayer("select.amr");
}
