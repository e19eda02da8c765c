/*
 * Builds, scrolls and draws a list of Item rows on a MIDP canvas, and turns key presses into focus
 * moves and item selections. Items are added through addItem, addText or addLabel; text is split
 * into one Item per wrapped line. layout must run after items are added, so that the visible
 * window and the first focus exist before keys or painting use them. computeVisible, moveFocus and
 * paint share firstVisible, visibleCount and focusIndex as the scroll state. handleKey hands
 * chosen items to the listener, and for type 3 items it switches the static canvas to the ItemList
 * stored in the item's value.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemList implements Runnable {
   public final int width;
   public int align;
   /**
    * Items are painted from here: paint translates to (originX, originY) before the first row.
    */
   public int originX;
   public int originY;
   public int height;
   /**
    * A positive value replaces height - originY as the space computeVisible may fill; -1 means
    * that limit is not used.
    */
   public int maxHeight;
   public Vector items;
   public Item focused;
   public int focusIndex;
   /**
    * Index of the first painted item; together with visibleCount it forms the window that paint
    * draws and moveFocus scrolls.
    */
   private int firstVisible;
   private int visibleCount;
   public int titleImage;
   public int titleText;
   /**
    * Bit flags: bit 512 turns on drawBackground, and bits 8, 256, 16 and 64 choose its bar
    * geometry.
    */
   public int state;
   public MainCanvas listener;
   public static MainCanvas canvas;
   /**
    * One repaint thread is shared by all lists; setting it to null ends the loop in run.
    */
   public static Thread thread;
   public boolean animated;
   public Item okItem;
   public Item backItem;
   private String leftLabel;
   private String rightLabel;
   public boolean disabled;
   public boolean canScrollLeft;
   public boolean canScrollRight;
   public static Overlay cursor;

   /**
    * The usable height shrinks by the title image height, the title line height, and a 2-pixel
    * spacer when either title is present, which matches the translations paint makes before
    * drawing rows.
    */
   public ItemList(int width, int height, int titleImage, int titleText) {
      this.align = Graphics.TOP | Graphics.RIGHT;
      this.originY = 48;
      this.items = new Vector();
      this.focusIndex = -1;
      this.visibleCount = -1;
      this.maxHeight = -1;
      this.titleImage = -1;
      this.titleText = -1;
      this.width = width;
      this.height = height;
      if (titleImage >= 0) {
         this.titleImage = titleImage;
         this.height -= GMIDlet.getImageHeight(titleImage);
      }

      if (titleText >= 0) {
         this.titleText = titleText;
         this.height -= GMIDlet.getLineHeight(0);
      }

      if (titleText >= 0 || titleImage >= 0) {
         this.height -= 2;
      }

      this.originX = width - 10;
   }

   public final void addItem(Item item) {
      this.items.addElement(item);
      item.owner = this;
   }

   /**
    * Type 2 with a non-null value creates no single item: each newline-separated segment is
    * wrapped to width - 2 in font 2, and each resulting line becomes a type 1 Item with gap 0.
    * Such Items are added directly, so their owner is not set, and null is returned. A String[]
    * value is handled by recursing on each element.
    */
   public final Item addText(int type, Object value) {
      if (type == 2 && value != null) {
         if (value instanceof String) {
            String text = (String)value;
            int lineEnd = text.indexOf("\n");
            int lineStart = 0;
            if (lineEnd < 0) {
               lineEnd = text.length();
            }

            while (lineStart < lineEnd) {
               String[] lines = wrapText(text.substring(lineStart, lineEnd), this.width - 2, 2);

               for(int n = 0; n < lines.length; ++n) {
                  Item line = new Item(1, null, lines[n]);
                  line.gap = 0;
                  this.items.addElement(line);
               }

               // Skip the newline itself; when no further newline exists, the last segment runs to
               // the end of the text.
               lineStart = lineEnd + 1;
               if ((lineEnd = text.indexOf("\n", lineStart)) < 0) {
                  lineEnd = text.length();
               }
            }
         } else {
            int count = ((String[])value).length;

            for(int n = 0; n < count; ++n) {
               this.addText(2, ((String[])value)[n]);
            }
         }

         return null;
      } else {
         Item item = new Item(type, null, value);
         addItem(item);
         return item;
      }
   }

   /**
    * Same line splitting as addText, except that lines wrap to the full width and keep their
    * default gap. With a null value, the text comes from MainCanvas.texts[textId]; with neither a
    * value nor a textId, a single "Error!" line is added. Other types use the textId constructor
    * only when textId is not -1.
    */
   public final Item addLabel(int type, int textId, Object value) {
      if (type == 2) {
         String[] lines;
         if (value != null) {
            String text;
            int lineEnd;
            int lineStart;
            if (value instanceof String) {
               text = (String)value;
               lineEnd = text.indexOf("\n");
               lineStart = 0;
               if (lineEnd < 0) {
                  lineEnd = text.length();
               }

               while (lineStart < lineEnd) {
                  lines = wrapText(text.substring(lineStart, lineEnd), this.width, 2);

                  for(int n = 0; n < lines.length; ++n) {
                     this.items.addElement(new Item(1, null, lines[n]));
                  }

                  lineStart = lineEnd + 1;
                  if ((lineEnd = text.indexOf("\n", lineStart)) < 0) {
                     lineEnd = text.length();
                  }
               }
            } else {
               int count = ((String[])value).length;

               for(int n = 0; n < count; ++n) {
                  addLabel(2, -1, ((String[])value)[n]);
               }
            }
         } else if (textId >= 0) {
            String hint = MainCanvas.texts[textId];
            int lineEnd = hint.indexOf("\n");
            int lineStart = 0;
            if (lineEnd < 0) {
               lineEnd = hint.length();
            }

            while (lineStart < lineEnd) {
               lines = wrapText(hint.substring(lineStart, lineEnd), this.width, 2);

               for(int n = 0; n < lines.length; ++n) {
                  this.items.addElement(new Item(1, null, lines[n]));
               }

               lineStart = lineEnd + 1;
               if ((lineEnd = hint.indexOf("\n", lineStart)) < 0) {
                  lineEnd = hint.length();
               }
            }
         } else {
            addLabel(2, -1, "Error!");
         }

         return null;
      } else {
         Item item;
         if (textId != -1) {
            item = new Item(type, textId, value);
         } else {
            item = new Item(type, null, value);
         }

         this.items.addElement(item);
         item.owner = this;
         return item;
      }
   }

   /**
    * Scrolls to the top and focuses the first selectable item in the first page. Example: with
    * items [label, label, button] and visibleCount 5, the limit is 3 and focusIndex stops at 2. If
    * none is selectable, the loop ends at limit and focus falls back to the last visible item. For
    * an empty list the index stays -1 and focused is left unchanged.
    */
   public final void layout() {
      this.firstVisible = 0;
      this.focusIndex = -1;
      this.computeVisible();
      int limit = Math.min(this.visibleCount, this.items.size());

      // focus the first selectable item on the first page
      while(++this.focusIndex < limit && !((Item)this.items.elementAt(this.focusIndex)).isSelectable()) {
         ;
      }

      if (this.focusIndex == limit) {
         this.focusIndex = limit - 1;
      }

      if (this.focusIndex >= 0) {
         this.focused = (Item)this.items.elementAt(this.focusIndex);
      }

      this.updateLabels();
   }

   /**
    * Counts how many items fit, starting at firstVisible. One font-2 line is kept free, the line
    * the soft-key labels use. Example: with 100 pixels available and items of height 20 plus gap
    * 4, the sums are 24, 48, 72, 96, then 120; 120 exceeds 100, so visibleCount is 4.
    */
   private void computeVisible() {
      int usedHeight = 0;
      int count = this.items.size();
      int available = this.height - this.originY;
      if (this.maxHeight > 0) {
         available = this.maxHeight;
      }

      available -= GMIDlet.getLineHeight(2);

      int index;
      for(index = this.firstVisible; index < count; ++index) {
         Item item;
         if ((usedHeight += (item = (Item)this.items.elementAt(index)).getHeight() + item.gap) > available) {
            break;
         }
      }

      this.visibleCount = index - this.firstVisible;
   }

   /**
    * Expects layout to have left a valid focusIndex. Focus steps past non-selectable items but may
    * go at most one item beyond the current window; if no selectable item lies within that range,
    * it rests on the item at the limit. The window is then shifted one item at a time, recomputing
    * visibleCount each time, until the focused index is visible again.
    */
   private void moveFocus(boolean up) {
      Item previous = this.focused;
      int limit;
      if (up) {
         limit = Math.max(0, this.firstVisible - 1);
         while(this.focusIndex > limit) {
            --this.focusIndex;
            if (((Item)this.items.elementAt(this.focusIndex)).isSelectable()) {
               break;
            }
         }

         while(this.focusIndex < this.firstVisible) {
            --this.firstVisible;
            this.computeVisible();
         }
      } else {
         limit = Math.min(this.items.size() - 1, this.firstVisible + this.visibleCount);
         while(this.focusIndex < limit) {
            ++this.focusIndex;
            if (((Item)this.items.elementAt(this.focusIndex)).isSelectable()) {
               break;
            }
         }

         while(this.focusIndex >= this.firstVisible + this.visibleCount) {
            ++this.firstVisible;
            this.computeVisible();
         }
      }

      this.focused = (Item)this.items.elementAt(this.focusIndex);
      this.updateLabels();
      // The move sound plays only when focus goes from one selectable item to a different
      // selectable item, so scrolling across plain text lines makes no sound.
      if (previous != null && previous.isSelectable() && this.focused != previous && this.focused.isSelectable()) {
         GMIDlet.playSound(4);
      }

   }

   /**
    * A focused type 0 item gets text 16 when it has a caption, or when it has no String value, no
    * Item value and no textIds; otherwise it gets text 15. A type 8 item always gets text 15.
    * Anything else falls back to okItem's label. The back label is dropped while the focused item
    * sets blocksBack.
    */
   public final void updateLabels() {
      this.leftLabel = null;
      this.rightLabel = null;
      if (this.focused != null) {
         if (this.focused.type == 0) {
            if (!(this.focused.value instanceof String) && !(this.focused.value instanceof Item) && this.focused.textIds == null || this.focused.captionId != -1) {
               this.leftLabel = MainCanvas.texts[16];
            } else {
               this.leftLabel = MainCanvas.texts[15];
            }
         } else if (this.focused.type == 8) {
            this.leftLabel = MainCanvas.texts[15];
         }
      }

      if (this.leftLabel == null) {
         this.leftLabel = labelFor(this.okItem);
      }

      if (this.rightLabel == null && (this.focused == null || !this.focused.blocksBack)) {
         this.rightLabel = labelFor(this.backItem);
      }

   }

   /**
    * Type 0 items prefer a String value over their first text id; type 3 items always use the
    * first text id; other types give no label.
    */
   private static String labelFor(Item item) {
      if (item != null) {
         if (item.type == 0) {
            if (item.value instanceof String) {
               return (String)item.value;
            } else {
               return MainCanvas.texts[item.textIds[0]];
            }
         } else {
            return item.type == 3 ? MainCanvas.texts[item.textIds[0]] : null;
         }
      } else {
         return null;
      }
   }

   /**
    * The focus keys (keyCodes[8] or 2/8 on the keypad) are ignored while disabled. For a focused
    * type 0 or 8 item, any of the listed action keys selects it. Type 0 items holding an Object[]
    * value or several textIds instead cycle their selection, keyCodes[9] backwards and the others
    * forwards, wrapping around at both ends. Example: with 3 options and selection 0, keyCodes[9]
    * gives -1, which wraps to 2.
    */
   public final void handleKey(int key) {
      Item selected = null;
      if ((key == GMIDlet.keyCodes[8] || key == Canvas.KEY_NUM8) && !this.disabled) {
         this.moveFocus(false);
         canvas.render();
      } else if ((key == GMIDlet.keyCodes[7] || key == Canvas.KEY_NUM2) && !this.disabled) {
         this.moveFocus(true);
         canvas.render();
      } else if (this.focused != null && (this.focused.type == 0 || this.focused.type == 8)) {
         if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10] || key == GMIDlet.keyCodes[4] || key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == '5') {
            selected = this.focused;
            if (this.focused.value instanceof Object[] && this.focused.type == 0) {
               if (key == GMIDlet.keyCodes[9]) {
                  if (--this.focused.selection < 0) {
                     this.focused.selection = ((Object[])this.focused.value).length - 1;
                  }
               } else if (++this.focused.selection == ((Object[])this.focused.value).length) {
                  this.focused.selection = 0;
               }
            } else if (this.focused.textIds != null && this.focused.textIds.length > 1 && this.focused.type == 0) {
               if (key == GMIDlet.keyCodes[9]) {
                  if (--this.focused.selection < 0) {
                     this.focused.selection = this.focused.textIds.length - 1;
                  }
               } else if (++this.focused.selection >= this.focused.textIds.length) {
                  this.focused.selection = 0;
               }
            } else if (key == GMIDlet.keyCodes[9] || key == GMIDlet.keyCodes[10]) {
               selected = null;
            }
         }

         canvas.render();
      }

      if (selected == null && (key == GMIDlet.keyCodes[11] || key == GMIDlet.keyCodes[3] || key == GMIDlet.keyCodes[4] || !this.disabled && key == '5') && this.okItem != null) {
         selected = this.okItem;
      }

      if (selected == null && key == GMIDlet.keyCodes[12] && this.backItem != null && !this.disabled && (this.focused == null || !this.focused.blocksBack)) {
         selected = this.backItem;
      }

      // A type 3 selection notifies the listener first, then makes its value the current screen.
      // Clearing selected afterwards stops the generic notification and sound 5 below from also
      // firing.
      if (selected != null && selected.type == 3) {
         if (this.listener != null) {
            this.listener.handleItem(selected, this);
         }

         canvas.setScreen((ItemList)selected.value);
         if (selected == canvas.mainMenuItem) {
            GMIDlet.playSound(0);
         }

         selected = null;
      }

      if (selected != null) {
         if (this.listener != null) {
            this.listener.handleItem(selected, this);
         }

         GMIDlet.playSound(5);
      }

   }

   /**
    * Sets Game.barOffset before each drawBar call. The two state-driven cases draw a 128-wide bar
    * centred on the list; the default case places the bar around originX, to its left when centred
    * and starting at it otherwise.
    */
   private final void drawBackground(Graphics g) {
      int center = this.width >> 1;
      if ((this.state & 8) != 0 || (this.state & 256) != 0) {
         Game.barOffset = 98;
         Game.drawBar(center - 64, 41, 128, this.height - 32, 5529442, 2105376);
      } else if ((this.state & 16) != 0 || (this.state & 64) != 0) {
         Game.barOffset = 104;
         Game.drawBar(center - 64, 41, 128, this.height - 20, 5529442, 2105376);
      } else {
         Game.barOffset = 512;
         if ((this.align & Graphics.HCENTER) != 0) {
            Game.drawBar(this.originX - (this.width >> 1) - 2, this.originY - 8, this.width + 4, this.height - 18, 5529442, 2105376);
         } else {
            Game.drawBar(this.originX - 1, this.originY - 7, this.width, this.height - 18, 5529442, 2105376);
         }
      }

   }

   /**
    * An animated list starts the shared thread if none is running; a non-animated one clears the
    * field, which makes run return. The title translations are not undone here, so label, arrow
    * and row positions all lie below the title area.
    */
   public final void paint(Graphics g) {
      if (this.animated) {
         if (thread == null) {
            thread = new Thread(this);
            thread.start();
         }
      } else {
         thread = null;
      }

      if (this.titleImage >= 0) {
         GMIDlet.drawImageById(this.titleImage, this.width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
         g.translate(0, GMIDlet.getImageHeight(this.titleImage));
      }

      if (this.titleText >= 0) {
         g.setColor(16734464);
         GMIDlet.drawText(1, MainCanvas.texts[this.titleText], this.width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
         g.translate(0, GMIDlet.getLineHeight(1));
      }

      if (this.titleImage >= 0 || this.titleText >= 0) {
         g.translate(0, 2);
      }

      if ((this.state & 512) != 0) {
         this.drawBackground(g);
      }

      if (this.leftLabel != null || this.rightLabel != null) {
         // Subtracting the current x translation puts the left label 1 pixel from the screen's
         // left edge; both labels sit on the bottom edge at y = height.
         int leftX = -g.getTranslateX() + 1;
         int leftAnchor = Graphics.BOTTOM | Graphics.LEFT;
         int rightX = g.getTranslateX() + this.width - 1;
         int rightAnchor = Graphics.BOTTOM | Graphics.RIGHT;
         // soft keys swapped on this device: swap label sides
         if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
            leftX ^= rightX;
            rightX ^= leftX;
            leftX ^= rightX;
            leftAnchor = Graphics.BOTTOM | Graphics.RIGHT;
            rightAnchor = Graphics.BOTTOM | Graphics.LEFT;
         }

         if (this.leftLabel != null) {
            GMIDlet.drawText(2, this.leftLabel, leftX, this.height, leftAnchor);
         }

         if (this.rightLabel != null) {
            GMIDlet.drawText(2, this.rightLabel, rightX, this.height, rightAnchor);
         }
      }

      int center = this.width >> 1;
      boolean moreBelow = this.hasNext();
      boolean moreAbove = this.hasPrevious();
      if (moreBelow || moreAbove || this.canScrollLeft || this.canScrollRight) {
         int arrowWidth = GMIDlet.getImageWidth(3);
         int arrowY = this.height - (GMIDlet.getImageHeight(3) >> 1) - 2;

         int arrowX;
         if (moreBelow) {
            // When both vertical arrows are shown, the down arrow sits just left of centre and the
            // up arrow just right of it; a single arrow is centred.
            arrowX = center + (moreAbove ? -arrowWidth : -(arrowWidth >> 1));
            GMIDlet.drawFrame(3, arrowX, arrowY, 1, 2, 0, 1);
         }

         if (moreAbove) {
            arrowX = center + (moreBelow ? 0 : -(arrowWidth >> 1));
            GMIDlet.drawFrame(3, arrowX, arrowY, 1, 2, 0, 0);
         }

         int sideY = arrowY - (arrowWidth >> 1);
         if (this.canScrollLeft) {
            arrowX = center - (arrowWidth << 1);
            GMIDlet.drawFrame(3, arrowX, sideY, 2, 1, 0, 0);
         }

         if (this.canScrollRight) {
            arrowX = center + arrowWidth + (arrowWidth >> 1);
            GMIDlet.drawFrame(3, arrowX, sideY, 2, 1, 1, 0);
         }
      }

      g.translate(this.originX, this.originY);
      // Counts down the rows still to paint, so at most visibleCount items are drawn from
      // firstVisible.
      int remaining = this.visibleCount;

      for(int index = this.firstVisible; index < this.items.size(); ++index) {
         Item item = (Item)this.items.elementAt(index);
         int focusedRow = this.focused != null && item == this.focused && (this.focused.type == 0 || this.focused.type == 8) ? 1 : 0;
         // The cursor overlay is drawn in screen coordinates: the translation is removed first,
         // then restored by translating back by the difference, so the row painting that follows
         // is not shifted.
         if (cursor != null && focusedRow != 0) {
            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            g.translate(-translateX, -translateY);
            int offsetY = this.focused.gap + (this.focused.getHeight() >> 2);
            if (this.focused.captionId != -1) {
               offsetY += GMIDlet.getLineHeight(2) - 1 >> 1;
            }

            cursor.drawAt(this.width - 10 + cursor.getWidth() - this.focused.getWidth() + 2, translateY + offsetY + 2);
            g.translate(translateX - g.getTranslateX(), translateY - g.getTranslateY());
         }

         if (item.type == 0) {
            if (index == this.focusIndex) {
               item.highlighted = 1;
            } else {
               item.highlighted = 0;
            }
         }

         // The focused selectable row is indented 4 pixels; the matching -4 after painting keeps
         // later rows aligned.
         if (focusedRow != 0) {
            g.translate(4, 0);
         }

         // The clip is reset to the whole canvas in the current translated coordinates, so a clip
         // left by one item cannot cut off the next.
         g.setClip(-g.getTranslateX(), -g.getTranslateY(), canvas.getWidth(), canvas.getHeight());
         item.paint(g, this.align);
         g.translate(0, item.gap + item.getHeight());
         if (focusedRow != 0) {
            g.translate(-4, 0);
         }

         --remaining;
         if (remaining == 0) {
            break;
         }
      }

   }

   // splits text at spaces into lines no wider than maxWidth in the given font
   public static final String[] wrapText(String text, int maxWidth, int font) {
      // Break points are the positions of spaces. Once a candidate line reaches maxWidth, the cut
      // point is stepped back until the line fits; a single word wider than the limit is therefore
      // split between characters. Each emitted line keeps the space after it. Example: when "one
      // two" fits but "one two three" does not, the result is ["one two ", "three"].
      if (GMIDlet.measureText(font, text) > maxWidth) {
         Vector lines = new Vector();
         int start = 0;
         int end = 1;
         int lastBreak = 1;

         while(true) {
            while(start < end) {
               if (GMIDlet.measureText(font, text.substring(start, end)) >= maxWidth) {
                  while(GMIDlet.measureText(font, text.substring(start, lastBreak)) >= maxWidth) {
                     --lastBreak;
                  }

                  lines.addElement(text.substring(start, lastBreak + 1));
                  start = lastBreak + 1;
               } else if (end == text.length()) {
                  lines.addElement(text.substring(start, end));
                  break;
               }

               lastBreak = end;
               // Move to the next space; past the last one, the end of the text becomes the final
               // candidate, which triggers the closing line at the check above.
               if ((end = text.indexOf(' ', end + 1)) == -1) {
                  end = text.length();
               }
            }

            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
         }
      } else {
         return new String[]{text};
      }
   }

   public final boolean hasPrevious() {
      return this.firstVisible > 0;
   }

   /**
    * True while items remain beyond the painted window; paint uses this for the down arrow.
    */
   public final boolean hasNext() {
      return this.firstVisible + this.visibleCount < this.items.size();
   }

   /**
    * Every 100 ms, advances the shared cursor animation and repaints. The second null check stops
    * a list that was switched away during the sleep from rendering one more frame.
    */
   public final void run() {
      while(thread != null) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }

         if (thread == null) {
            return;
         }

         if (cursor != null) {
            cursor.update();
         }

         canvas.render();
      }

   }
}
