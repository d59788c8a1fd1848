/*
 * The bitmap font. load reads the glyph image (PNG), the glyph table (.bin: a two-byte glyph count,
 * then for each glyph its x offset in the image, two bytes, and its width, one byte) and the
 * character list (.prop: the glyphs' characters in table order, UTF-8, on its first line).
 * Text is drawn glyph by glyph from the image; characters that the table lacks are drawn as a
 * space. A line ends at '\n' and at the two characters backslash and n that the texts use.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Listener
{
        /** The y below the last line that drawTextBox laid out. */
        public int bottomY = 0;

        private Image glyphs = null;
        private String characters = "";
        private int[] glyphX = null;
        private int[] glyphWidth = null;
        private int height = 0;
        private int spaceWidth = 0;

        public final boolean load(String imagePath, String tablePath, String propertiesPath, String key, boolean transparent) throws Exception
        {
                this.glyphs = Image.createImage(imagePath);
                DataInputStream table = new DataInputStream(this.getClass().getResourceAsStream(tablePath));
                try
                {
                        int count = table.readUnsignedShort();
                        this.glyphX = new int[count];
                        this.glyphWidth = new int[count];
                        for (int i = 0; i < count; i++)
                        {
                                this.glyphX[i] = table.readUnsignedShort();
                                this.glyphWidth[i] = table.readUnsignedByte();
                        }
                }
                finally
                {
                        table.close();
                }
                InputStream properties = this.getClass().getResourceAsStream(propertiesPath);
                try
                {
                        byte[] buffer = new byte[4096];
                        int length = 0;
                        int read;
                        while ((read = properties.read(buffer, length, buffer.length - length)) > 0)
                        {
                                length += read;
                        }
                        String text = new String(buffer, 0, length, "UTF-8");
                        int end = text.indexOf('\n');
                        this.characters = end < 0 ? text : text.substring(0, end);
                }
                finally
                {
                        properties.close();
                }
                this.height = this.glyphs.getHeight();
                this.spaceWidth = this.charAdvance(' ');
                if (this.spaceWidth <= 0)
                {
                        this.spaceWidth = this.height >> 2;
                }
                return this.glyphX.length > 0 && this.glyphX.length == this.characters.length();
        }

        public final void release()
        {
                this.glyphs = null;
                this.glyphX = null;
                this.glyphWidth = null;
        }

        /** The glyphs' height. */
        public final int fontHeight()
        {
                return this.height;
        }

        /** The distance from one line of text to the next. */
        public final int getLineHeight()
        {
                return this.height + 2;
        }

        public final int stringWidth(String text)
        {
                int width = 0;
                int lineWidth = 0;
                for (int i = 0; i < text.length(); i++)
                {
                        if (this.isBreak(text, i))
                        {
                                width = Math.max(width, lineWidth);
                                lineWidth = 0;
                                i += text.charAt(i) == '\\' ? 1 : 0;
                                continue;
                        }
                        lineWidth += this.charAdvance(text.charAt(i));
                }
                return Math.max(width, lineWidth);
        }

        /** Draws one line with its top left corner at x, y; highlighted text stands on a dark box. */
        public final void drawText(Graphics g, String text, int x, int y, boolean highlighted)
        {
                if (text == null || g == null)
                {
                        return;
                }
                if (highlighted)
                {
                        int colour = g.getColor();
                        g.setColor(0x203060);
                        g.fillRect(x - 1, y, this.stringWidth(text) + 2, this.height);
                        g.setColor(colour);
                }
                for (int i = 0; i < text.length(); i++)
                {
                        x += this.drawChar(g, text.charAt(i), x, y);
                }
        }

        /**
         * Lays out text from offset start, word-wrapped to width, in the box at x, y of the given
         * height, the first line top pixels down. Draws it when g is not null (highlighted when
         * highlighted is set). Returns the offset at which the text that did not fit begins, or
         * start itself when the rest of the text fits in the box.
         */
        public final int drawTextBox(Graphics g, String text, int start, int x, int y, int width, int boxHeight, int top, boolean highlighted)
        {
                int lineY = y + top;
                int position = start;
                this.bottomY = lineY;
                if (text == null)
                {
                        return start;
                }
                while (position < text.length())
                {
                        if (lineY + this.height > y + boxHeight && lineY > y + top)
                        {
                                return position;
                        }
                        int end = this.lineEnd(text, position, width);
                        String line = text.substring(position, end);
                        if (g != null)
                        {
                                this.drawText(g, line, x, lineY, highlighted);
                        }
                        lineY += this.getLineHeight();
                        this.bottomY = lineY;
                        position = end;
                        if (position < text.length() && this.isBreak(text, position))
                        {
                                position += text.charAt(position) == '\\' ? 2 : 1;
                        }
                        while (position < text.length() && text.charAt(position) == ' ')
                        {
                                position++;
                        }
                }
                return start;
        }

        /** The end of the line that starts at start: before a break, or at the last space that fits. */
        private int lineEnd(String text, int start, int width)
        {
                int lineWidth = 0;
                int lastSpace = -1;
                for (int i = start; i < text.length(); i++)
                {
                        if (this.isBreak(text, i))
                        {
                                return i;
                        }
                        char c = text.charAt(i);
                        if (c == ' ')
                        {
                                lastSpace = i;
                        }
                        lineWidth += this.charAdvance(c);
                        if (lineWidth > width && i > start)
                        {
                                return lastSpace > start ? lastSpace : i;
                        }
                }
                return text.length();
        }

        private boolean isBreak(String text, int i)
        {
                char c = text.charAt(i);
                return c == '\n' || (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n');
        }

        private int charAdvance(char c)
        {
                int index = this.characters.indexOf(c);
                if (index < 0 || this.glyphWidth == null)
                {
                        return this.spaceWidth;
                }
                return this.glyphWidth[index] - 1;
        }

        private int drawChar(Graphics g, char c, int x, int y)
        {
                int index = this.characters.indexOf(c);
                if (index < 0 || this.glyphs == null)
                {
                        return this.spaceWidth;
                }
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                g.clipRect(x, y, this.glyphWidth[index], this.height);
                g.drawImage(this.glyphs, x - this.glyphX[index], y, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                return this.glyphWidth[index] - 1;
        }
}
