/*
 * Static drawing helpers for a MIDP canvas: clip rectangles kept as corner pairs, alignment
 * offsets taken from bit-packed anchors, lazily cached PNG images, sprite frames cut from sheets
 * described in GameData, shadowed text, and word wrapping of help text into LinesGame fields. Each
 * draw method first sets the clip from a rectangle, then narrows it to the item's own bounds, so
 * only the part inside the rectangle is painted. Images are loaded once by index into imageCache
 * and reused. The record store helpers open, test, close or delete the store held in
 * LinesGame.store.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DrawUtil {
    /**
     * Rectangles are {left, top, right, bottom}, and setClipRect turns them into width and height,
     * so defaultClip is 128 by 116.
     */
    public static final int[] defaultClip = new int[] {0, 0, 128, 116};
    public static final int[] menuClip = new int[] {95, 62, 125, 96};
    /**
     * From (0,96) to (128,116), a strip 128 wide and 20 high.
     */
    public static final int[] gameClip = new int[] {0 , 96, 128, 116};
    /**
     * Seeded from the clock so each run gives a different sequence.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    
    /**
     * One slot per GameData.OFFSETS row, indexed by image number and filled on demand by
     * loadImage.
     */
    protected static final Image[] imageCache = new Image[GameData.OFFSETS.length];
    
    public static int randomInt(int start, int end) {
        // The mask clears the sign bit so the remainder is never negative, and both ends are
        // included: randomInt(3,5) gives 3, 4 or 5. end must not be less than start.
        return start + (random.nextInt() & Integer.MAX_VALUE) % (end - start + 1);
    }
    
    public static final int alignOffsetX(int length, int align) {
        // Only the low two bits count: 1 centers, 2 aligns right, and 0 or 3 add nothing. For
        // example, length 9 with align 1 gives -4.
        align &= 0x03;
        if(align == 1)
            return -(length >>> 1);
        if(align == 2)
            return -length;
        return 0;
    }
    
    public static final int alignOffsetY(int length, int align) {
        // Bits 2-3 of align hold the vertical mode.
        return alignOffsetX(length, align >>> 2);
    }
    
    public static final void setClipRect(Graphics g, int[] rect) {
        // Converts the corner form into the x, y, width, height form that Graphics expects.
        g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
    }
    
    /**
     * The index also names the resource, so index 2 loads "/2.png". A failed load is printed and
     * leaves the slot null, so the next call tries again and the caller gets null.
     */
    protected static final Image loadImage(int image) {
        try {
        if (imageCache[image] == null) {
            System.out.println("/" + image + ".png");
            imageCache[image] = Image.createImage("/" + image + ".png");
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageCache[image];
    }
    
    /**
     * -1 means nothing to draw. align uses the two-bit fields of alignOffsetX and alignOffsetY,
     * not the Graphics anchor constants.
     */
    protected static final void drawImage(Graphics g, int image, int targetX, int targetY, int align, int[] rect) {
        if(image == -1) return;
        Image img = loadImage(image);
        int x = targetX + alignOffsetX(img.getWidth(), align);
        int y = targetY + alignOffsetY(img.getHeight(), align);
        setClipRect(g, rect);
        g.clipRect(x, y, img.getWidth(), img.getHeight());
        if((g.getClipWidth() | g.getClipWidth()) > 0)
            g.drawImage(img, x, y, 0);
    }
    
    protected static final void drawSprite(Graphics g, int sprite, int x, int y, int align, int[] rect) {
        if(sprite == -1) return;
        // Sprite ids start at 1000, so id 1000 reads SPRITE_RECTS[0]. Columns 3 and 4 are the
        // frame width and height.
        short sr[] = GameData.SPRITE_RECTS[sprite - 1000];
        drawSpriteFrame(g, sprite, x + alignOffsetX(sr[3], align), y + alignOffsetY(sr[4], align), rect);
    }
    
    protected static void drawSpriteFrame(Graphics g, int sprite, int x, int y, int[] rect) {
        if(sprite == -1) return;
        short sr[] = GameData.SPRITE_RECTS[sprite - 1000];
        Image image = loadImage(sr[0]);
        setClipRect(g, rect);
        // The clip is cut to the frame, and the whole sheet is shifted by the frame's source
        // corner. Entry {2,9,9,9,8} drawn at (20,30) paints image 2 at (11,21), and only its 9 by
        // 8 frame shows.
        g.clipRect(x, y, sr[3], sr[4]);
        if((g.getClipWidth() | g.getClipWidth()) > 0)
            g.drawImage(image, x - sr[1], y - sr[2], 0);
    }
    
    public static final void drawAny(Graphics g, int index, int x, int y, int align, int[] rect) {
        // Indices 0 to 999 are whole images, and any other value takes the sprite path.
        if(index < 0 || index >= 1000)
            drawSprite(g, index, x, y, align, rect);
        else
            drawImage(g, index, x, y, align, rect);
    }

    /**
     * A black copy is drawn one pixel down and right first, so the colored text lands on top of
     * its shadow.
     */
    public static void drawShadowText(String text, Graphics g, int tx, int ty, int anchor, int color) {
        Font font = g.getFont();
        int w = font.stringWidth(text), h = font.getHeight();
        int x = tx + alignOffset(anchor, w);
        // Bits 0-1 of anchor set horizontal alignment and bits 2-3 set vertical. Text is then
        // drawn with TOP | LEFT.
        int y = ty + alignOffset(anchor >> 2, h);
        g.setColor(0x000000);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawText(String text, Graphics g, int tx, int ty, int anchor, int color) {
        Font font = g.getFont();
        int w = font.stringWidth(text), h = font.getHeight();
        int x = tx + alignOffset(anchor, w);
        int y = ty + alignOffset(anchor >> 2, h);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Bit 0 centers and otherwise bit 1 right-aligns, so centering wins if both are set. Anchor 1
     * with size 40 gives -20.
     */
    public static int alignOffset(int anchor, int size) {
        int offset = 0;
        if ((anchor & 1) != 0) {
            offset = -size / 2;
        } else if ((anchor & 2) != 0) {
            offset = -size;
        }
        return offset;
    }
    
    public static final void resetClip(Graphics g) {
        setClipRect(g, defaultClip);
    }
    
    // returns false when the store cannot be opened or has no first record
    public static final boolean openStore(String fileName){
        try{
            LinesGame.store.closeRecordStore();
        } catch (Exception e){ e.printStackTrace();}
        try {
            LinesGame.store= RecordStore.openRecordStore(fileName,true);
            new ByteArrayInputStream(LinesGame.store.getRecord(1));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
         try{
            LinesGame.store.closeRecordStore();
        } catch (Exception e){ e.printStackTrace();}
        return true;    
    }
    public static void deleteStore(String fileName){
        // MIDP refuses to delete a record store that is still open, so it is closed first.
        try{
            LinesGame.store.closeRecordStore();
        } catch (Exception e){ e.printStackTrace();}
        try {
            RecordStore.deleteRecordStore(fileName);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }                
    }
    
    /**
     * Unlike drawShadowText, align here takes the Graphics HCENTER, VCENTER, RIGHT and BOTTOM
     * constants. The shadow is offset by two pixels and uses the given color, and the font is set
     * on g and stays set afterwards.
     */
    public static final void drawFramedText( Graphics g, String text, int x, int y, int align, int[] rect, Font font, int textColor, int shadowColor) {
		final int width = font.stringWidth(text);
		final int height = font.getHeight();
		setClipRect(g, rect);
		x += alignHorizontal(width, align);
		y += alignVertical(height, align);
		g.setFont(font);
		g.setColor(shadowColor);
		g.drawString(text, x + 2, y + 2, 0);
		g.setColor(textColor);
		g.drawString(text, x, y, 0);
	}

    public static final int alignHorizontal(int width, int align) {
        // HCENTER is tested before RIGHT, so a value holding both is centered.
        if ((align & Graphics.HCENTER) == Graphics.HCENTER) {
            return -(width >>> 1);
        } else if ((align & Graphics.RIGHT) == Graphics.RIGHT) {
            return -width;
        }
        return 0;
    }

    public static final int alignVertical(int height, int align) {
        if ((align & Graphics.VCENTER) == Graphics.VCENTER) {
            return -(height >>> 1);
        } else if ((align & Graphics.BOTTOM) == Graphics.BOTTOM) {
            return -height;
        }
        return 0;
    }
    
    // splits text into lines at "\n" markers and at spaces once a line gets too wide
    public static final String[] wrapText(String text) {
		// Width is measured in LinesGame.listFont, and a line breaks once it is wider than 118
		// pixels.
		Font font=LinesGame.listFont;
        // Holds at most 120 lines, and the slots after the last line stay null.
        String lines[] = new String[120];
        int lineCount = 0;
        int lineStart = 0, lastSpace = 0;
        // the last line ends like the others, at a marker
        if (!text.endsWith("\\n")) text += "\\n";

		for (int i = 0; i < text.length(); ++i) {
			// The marker is the two characters backslash and n, not a newline character.
			if (text.charAt(i) == '\\' && text.charAt(i + 1) == 'n') {
				// A segment that is too wide at a marker is split once, at its last space, into
				// two lines.
				if (font.stringWidth( text.substring(lineStart,i)) > (126 - 8)) {
					lines[lineCount++] = text.substring(lineStart, lastSpace);
	                lines[lineCount++] = text.substring(lastSpace+1, i);
				} else {
					lines[lineCount++] = text.substring(lineStart, i);
				}
				// Skips both marker characters and resets lastSpace to the new line start.
				lineStart = lastSpace = i + 2;
			}
			if (text.charAt(i) == ' ') {
				// When the text since lineStart is too wide at a space, the line ends at the
				// previous space and the next line starts after it.
				if (font.stringWidth( text.substring(lineStart,i)) > (126 - 8))                    
					{lines[lineCount++] = text.substring(lineStart, lastSpace);lineStart=lastSpace+1;}
				lastSpace = i;
			}
		}
        // Total text height minus 64. For example, 10 lines with lineHeight 12 give 56.
        // helpLineCount holds the index of the last line.
        LinesGame.maxScroll = (short)(lineCount * LinesGame.lineHeight - 64);
        LinesGame.helpLineCount = (byte)(lineCount-1);
        return lines;
    }
    
}
