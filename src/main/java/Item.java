/*
 * Holds one entry of a list screen. Its type decides how getHeight, getWidth and paint read value:
 * text, an image byte array, an Overlay, a label/text pair or a row of child Items. Text comes
 * from MainCanvas.texts through textIds, picked by selection, and images come from GMIDlet.images
 * by the id in the value's first byte. paint always draws at x = 0, so the caller translates the
 * Graphics to the item's place first. Type 9 lays its children out side by side with 4 pixels
 * between them and centres each one vertically in the row.
 */
import javax.microedition.lcdui.Graphics;

// One entry of a menu screen (ItemList): a command, option, text line, image, progress bar or table row.
public final class Item {
   public int type;
   public int[] textIds;
   public Object value;
   public int selection;
   /**
    * Pixels left empty above the item; paint starts at this y, and a row counts each child's gap
    * in its height.
    */
   public int gap = 2;
   /**
    * -1 means no caption; any other id adds a caption line in font 2 above the content and may
    * widen the item.
    */
   public int captionId = -1;
   /**
    * Only bit 2 is read: it makes paint anchor top-left whatever style the list passes.
    */
   public int align;
   /**
    * For types 0 and 3 this is the font id for both measuring and drawing, so changing it changes
    * the width as well as the look.
    */
   public int highlighted;
   public boolean blocksBack;
   public ItemList owner;
   /**
    * Fixed width of a type 7 pair, set only by the four-argument constructor.
    */
   private int width;

   public Item(int type, int textId) {
      this(type, textId, null);
   }

   public Item(int type, int textId, Object value) {
      // A negative id leaves textIds null, so text() falls back to a String value.
      this(type, textId >= 0 ? new int[]{textId} : null, value);
   }

   public Item(int type, int[] textIds, Object value) {
      this.type = type;
      this.textIds = textIds;
      this.value = value;
   }

   public Item(int type, String label, String text, int width) {
      // The pair is kept as value {label, text}, the form that types 7 and 8 read.
      this(type, (int[])null, new String[]{label, text});
      this.width = width;
   }

   public final boolean isSelectable() {
      return this.type == 0 || this.type == 8;
   }

   // the text of a command, option or text line, read from the current string table
   private String text() {
      String s = null;
      if (this.textIds != null && this.textIds.length > 0) {
         // A selection out of range falls back to the first id; with two ids and selection 3, the
         // first text is shown.
         s = MainCanvas.texts[this.textIds[this.selection >= 0 && this.selection < this.textIds.length ? this.selection : 0]];
      } else if (this.value instanceof String) {
         s = (String)this.value;
      }

      return s != null ? s : "";
   }

   private static String str(String s) {
      return s != null ? s : "";
   }

   // x of the left edge of something w pixels wide drawn at x = 0 with the given anchor
   private static int left(int anchor, int w) {
      // With w = 40, RIGHT gives -40 and HCENTER gives -20; an odd w = 41 also gives -20 because
      // the shift rounds down.
      return (anchor & Graphics.RIGHT) != 0 ? -w : ((anchor & Graphics.HCENTER) != 0 ? -(w >> 1) : 0);
   }

   // width or height of the picture (one frame for the 5-byte form); 0 while it is not loaded
   private int imageSize(boolean wide) {
      // b[0] is the image id; when there are more than 2 bytes, width is divided by b[1] and
      // height by b[2], so a 64-pixel-wide image with b[1] = 4 is 16 wide.
      byte[] b = (byte[])this.value;
      if (GMIDlet.images[b[0]] == null) {
         return 0;
      } else if (wide) {
         return GMIDlet.getImageWidth(b[0]) / (b.length > 2 ? b[1] : 1);
      } else {
         return GMIDlet.getImageHeight(b[0]) / (b.length > 2 ? b[2] : 1);
      }
   }

   public final int getHeight() {
      int h = this.captionId != -1 ? GMIDlet.getLineHeight(2) : 0;
      switch (this.type) {
         case 0:
         case 3:
            return h + GMIDlet.getLineHeight(0);
         case 1:
         case 7:
            return h + GMIDlet.getLineHeight(2);
         case 4:
            return h + this.imageSize(false);
         case 8:
            return h + GMIDlet.getLineHeight(0) + GMIDlet.getLineHeight(2);
         case 9:
            Item[] row = (Item[])this.value;
            int rowHeight = 0;
            for (int i = 0; i < row.length; ++i) {
               // The row is as tall as its tallest child, gap included.
               rowHeight = Math.max(rowHeight, row[i].gap + row[i].getHeight());
            }
            return h + rowHeight;
         default:
            return h;
      }
   }

   public final int getWidth() {
      int w = 0;
      switch (this.type) {
         case 0:
         case 3:
            w = GMIDlet.measureText(this.highlighted, this.text());
            break;
         case 1:
            w = GMIDlet.measureText(2, this.text());
            break;
         case 4:
            w = this.imageSize(true);
            break;
         case 7:
            w = this.width;
            break;
         case 8:
            String[] s = (String[])this.value;
            w = Math.max(GMIDlet.measureText(0, str(s[0])), GMIDlet.measureText(2, str(s[1])));
            break;
         case 9:
            Item[] row = (Item[])this.value;
            for (int i = 0; i < row.length; ++i) {
               // Each child after the first adds 4 pixels, so children 30 and 20 wide give 54.
               w += row[i].getWidth() + (i > 0 ? 4 : 0);
            }
      }

      if (this.captionId != -1) {
         w = Math.max(w, GMIDlet.measureText(2, str(MainCanvas.texts[this.captionId])));
      }

      return w;
   }

   // draws the item below its gap, at x = 0 anchored as the list's style (left if align bit 2 is set)
   public final void paint(Graphics g, int style) {
      int anchor = (this.align & 2) != 0 ? Graphics.TOP | Graphics.LEFT : style;
      int y = this.gap;
      if (this.captionId != -1) {
         GMIDlet.drawText(2, str(MainCanvas.texts[this.captionId]), 0, y, anchor);
         y += GMIDlet.getLineHeight(2);
      }

      switch (this.type) {
         case 0:
         case 3:
            GMIDlet.drawText(this.highlighted, this.text(), 0, y, anchor);
            break;
         case 1:
            GMIDlet.drawText(2, this.text(), 0, y, anchor);
            break;
         case 4:
            byte[] b = (byte[])this.value;
            if (GMIDlet.images[b[0]] != null) {
               if (b.length > 2) {
                  // The x comes from the frame width so that the list's anchor also applies to a
                  // single frame; the 2-byte form passes x = 0 and b[1] straight through.
                  GMIDlet.drawFrame(b[0], left(anchor, this.imageSize(true)), y, b[1], b[2], b[3], b[4]);
               } else {
                  GMIDlet.drawImageById(b[0], 0, y, b[1]);
               }
            }
            break;
         case 6:
            ((Overlay)this.value).drawAt(0, y);
            break;
         case 7:
            String[] pair = (String[])this.value;
            // The label is left-aligned at the box's left edge and the text right-aligned at its
            // right edge, so the two fill the fixed width from both ends.
            int x = left(anchor, this.width);
            GMIDlet.drawText(2, str(pair[0]), x, y, Graphics.TOP | Graphics.LEFT);
            GMIDlet.drawText(2, str(pair[1]), x + this.width, y, Graphics.TOP | Graphics.RIGHT);
            break;
         case 8:
            String[] slot = (String[])this.value;
            GMIDlet.drawText(0, str(slot[0]), 0, y, anchor);
            GMIDlet.drawText(2, str(slot[1]), 0, y + GMIDlet.getLineHeight(0), anchor);
            break;
         case 9:
            Item[] row = (Item[])this.value;
            // Starting at -4 leaves one fewer gap than children: widths 30 and 20 give -4 + 34 +
            // 24 = 54, matching getWidth.
            int rowWidth = -4;
            int rowHeight = 0;
            for (int i = 0; i < row.length; ++i) {
               rowWidth += row[i].getWidth() + 4;
               rowHeight = Math.max(rowHeight, row[i].gap + row[i].getHeight());
            }

            int cx = left(anchor, rowWidth);
            for (int i = 0; i < row.length; ++i) {
               Item child = row[i];
               // Centres the child including its gap: with rowHeight 20, gap 2 and height 10, dy =
               // y + 4, and the child's own paint then adds its gap.
               int dy = y + (rowHeight - child.gap - child.getHeight()) / 2;
               // The translate is undone right after the child draws; otherwise each later child
               // and the rest of the list would be shifted.
               g.translate(cx, dy);
               // Children always anchor top-left, because cx already carries the row's alignment.
               child.paint(g, Graphics.TOP | Graphics.LEFT);
               g.translate(-cx, -dy);
               cx += child.getWidth() + 4;
            }
      }

   }
}
