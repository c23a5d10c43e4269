/*
 * Find-in-page panel for one HtmlPage. open sizes a frame and an input bar from the font height
 * and opens the shared InputQueue inside the bar. search scans the page's anchor strings for the
 * query. It then walks layout entries to find the text nodes that reference those anchors, and
 * stores one entry per occurrence with its page-absolute y. moveSelection cycles through those
 * entries and scrolls to the selected one. paint draws the panel and its counter. paintMatches is
 * called per text node to fill a rectangle over each occurrence, highlighting the selected one; it
 * depends on entries being stored in the order findMatches returns rectangles.
 */
package unnamed;

import java.util.Vector;

public final class SearchPanel {
   private InputQueue overlay = null;
   private boolean active = false;
   /**
    * Both bounds arrays hold x, y, width, height. frameBounds is the whole panel and barBounds is
    * the input field inside it.
    */
   private short[] frameBounds = new short[4];
   private short[] barBounds = new short[4];
   /**
    * These three colors are read once when the class is initialized, so Settings.colors must
    * already be filled by then, and later palette changes are not seen here.
    */
   private static int textColor = Settings.colors[414];
   private static int highlightColor = Settings.colors[415];
   private static int dimColor = Settings.colors[416];
   private int selection = 0;
   private static String hintText;
   private HtmlPage page;
   private String query;
   public int matchCount;
   /**
    * Each entry is either Object[]{node, int[]{child index, y}} for the first occurrence in a
    * node, or int[]{y} for each further occurrence in that same node. The first-entry form lets
    * paintMatches map a node back to its match numbers.
    */
   private Object[] matches;

   public SearchPanel(HtmlPage page) {
      this.page = page;
   }

   public final void open() {
      // In low-memory mode the warning is shown only once, recorded through InputHandler.warned
      // and saved. The panel stays closed on that call, and only a later call opens it.
      if(Device.isLowMemory() && !InputHandler.warned) {
         InputHandler.warned = true;
         BrowserScreen2.getInstance().showError(new String[]{StringUtil.concat(ResourceCache.getString(480), " '", ResourceCache.getString(478), "'!"), ResourceCache.getString(481)});
         Settings.save();
      } else {
         this.active = true;
         if(this.active) {
            this.overlay = InputQueue.getInstance();
            int fontId = this.page.borderStyle != -1?this.page.borderStyle:BrowserScreen2.uiFont;
            int lineHeight = StringUtil.fontHeight(fontId);
            this.frameBounds[0] = 0;
            this.frameBounds[1] = 0;
            this.frameBounds[2] = (short)BrowserScreen2.getInstance().getWidth();
            // Example with lineHeight 16: frame height is 32 + 8 + 8 = 48. The bar sits at y 16 +
            // 4 = 20, with height 20, and spans the screen width less 4 px on each side.
            this.frameBounds[3] = (short)((lineHeight << 1) + (lineHeight >> 1) + 8);
            BrowserScreen2.getInstance();
            this.barBounds[0] = 4;
            this.barBounds[1] = (short)(lineHeight + (lineHeight >> 2));
            this.barBounds[2] = (short)(BrowserScreen2.getInstance().getWidth() - 8);
            this.barBounds[3] = (short)(lineHeight + 4);
            this.overlay.setBounds(this.barBounds[0], this.barBounds[1], this.barBounds[2], this.barBounds[3]);
            this.overlay.open((byte)1, (byte)1, "", 1024, 0);
         }

      }
   }

   public final void close() {
      // This expects open to have set overlay.
      this.active = false;
      this.overlay.close();
      if(hintText != null) {
         hintText = null;
         showHint((Command2)null);
      }

   }

   // True while the panel is open and the point lies outside the input bar.
   public final boolean contains(int x, int y) {
      if(this.active && !StringUtil.inRect(x, y, this.barBounds[0], this.barBounds[1], this.barBounds[2], this.barBounds[3])) {
         if(StringUtil.inRect(x, y, this.frameBounds[0], this.frameBounds[1], this.frameBounds[2], this.frameBounds[3])) {
            return true;
         }
         return true;
      }
      return false;
   }

   private static void showHint(Command2 command) {
      BrowserScreen2.getInstance().setPopupItem(command, 2);
   }

   /**
    * The scan runs only when the text differs from the last query. selection is reset even when it
    * does not. The node and index arrays are in/out cursors for findMatch, so the layout walk
    * resumes where the previous anchor left off instead of restarting.
    */
   public final void search(String text) {
      this.selection = 0;
      if(!StringUtil.sameText(text, this.query)) {
         this.query = text;
         this.matchCount = 0;
         if(this.matches == null) {
            this.matches = new Object[16];
         }

         if(!StringUtil.isEmpty(text)) {
            int anchor = 0;
            LayoutNode[] node = new LayoutNode[1];
            int[] index = new int[1];
            boolean started = false;
            int lastPosition = 0;

            while(true) {
               StringPool anchors = this.page.dataBuffer;
               int found;
               // next anchor whose text contains the query
               lookup: {
                  short size;
                  if(!StringUtil.isEmpty(text) && (size = anchors.count) > anchor) {
                     for(int n = anchor; n < size; ++n) {
                        String anchorText;
                        if((anchorText = anchors.get((short) n)) != null && StringUtil.indexOf(anchorText, text, 0) >= 0) {
                           found = n;
                           break lookup;
                        }
                     }
                  }
                  found = -1;
               }

               anchor = found;
               if(found == -1) {
                  this.updateHint(-1);
                  break;
               }

               if(!started) {
                  // The layout walk starts once, at the page's iconOffset, at the first anchor
                  // that matches.
                  node[0] = this.page.iconOffset;
                  index[0] = -1;
               }

               byte[] entry;
               while((entry = this.page.pageEntries.findMatch(this.page.iconOffset, 4294967297L, (int[]) null, node, index, 1)) != null) {
                  int ref;
                  // An entry for this anchor yields its rectangles. An entry for an earlier anchor
                  // is skipped. An entry for a later anchor steps the cursor back one, so the next
                  // anchor's walk sees that entry again.
                  if((ref = LayoutNode.readRef(entry, HtmlPage.TAG_PAIR, 0)) == anchor) {
                     started = true;
                     Vector rects;
                     if((rects = this.findMatches(node[0], index[0])) == null) {
                        continue;
                     }

                     int[] origin = this.page.getOffsetFromRoot(node[0]);

                     for(int n = 0; n < rects.size(); ++n) {
                        int[] rect = (int[])rects.elementAt(n);
                        // The list doubles when full, for example 16 slots become 32 with the old
                        // entries copied over.
                        if(this.matches.length <= this.matchCount) {
                           Object[] grown = new Object[this.matches.length << 1];
                           System.arraycopy(this.matches, 0, grown, 0, this.matches.length);
                           this.matches = grown;
                        }

                        int position = origin[1] + rect[1];
                        if(n == 0) {
                           this.matches[this.matchCount] = new Object[]{node[0], new int[]{index[0], position}};
                        } else {
                           this.matches[this.matchCount] = new int[]{position};
                        }

                        // When a match lies at least a viewport height from the last recorded
                        // position, updateHint gets the older position mid-scan. This can scroll
                        // to the selected match before the scan ends.
                        if(this.matchCount > 0 && Math.abs(position - lastPosition) >= this.page.viewHeight) {
                           this.updateHint(lastPosition);
                           lastPosition = position;
                        }

                        ++this.matchCount;
                     }
                  } else {
                     if(ref <= anchor) {
                        continue;
                     }

                     index[0] = Math.max(0, index[0] - 1);
                  }
                  break;
               }

               if(entry == null) {
                  break;
               }

               ++anchor;
            }
         }

         // This also runs for an empty query. In that case matchCount is 0, so the hint is removed
         // and a repaint is requested.
         this.updateHint(-1);
      }

      BrowserScreen2.getInstance().markDirty(2359418);
   }

   /**
    * Nothing happens with one match or none. Otherwise the selection wraps around. With 3 matches,
    * +1 from 2 gives 0 and -1 from 0 gives 2.
    */
   public final void moveSelection(byte step) {
      int count;
      if((count = this.matchCount) > 1) {
         this.selection += step;
         if(this.selection < 0) {
            this.selection = count - 1;
         }

         if(this.selection > count - 1) {
            this.selection = 0;
         }

         this.scrollToItem(this.matchPosition(this.selection));
      }

   }

   private void scrollToItem(int position) {
      // The scroll happens when the target is at or below the middle of the view, or less than 40
      // px below its top. Example: offsetY 100, viewHeight 300 and position 300 give 200 ≥ 150, so
      // scrollBy gets 300 − 100 − 40 = 160.
      if(position - this.page.offsetY >= this.page.viewHeight >> 1 || position - 40 < this.page.offsetY) {
         this.page.scrollBy(0, position - this.page.offsetY - 40);
      }

      this.requestRepaint();
   }

   private void requestRepaint() {
      // Bumping pageOffset before markDirty is the same step WebClient takes on a page item before
      // updating the view.
      this.page.pageOffset++;
      BrowserScreen2.getInstance().markDirty(2359418);
   }

   private void updateHint(int position) {
      if(this.matchCount > 0) {
         // The hint popup is created only on the first update that finds matches. close and a
         // search with no results both remove it.
         if(hintText == null) {
            hintText = ResourceCache.getString(446);
            showHint(new Command2(hintText, (short)-1));
         }

         int target = this.matchPosition(this.selection);
         // With position -1, meaning the scan is done, the code always scrolls to the selection.
         // Mid-scan it scrolls only while the first match is selected, unless the given position
         // is more than a viewport from the top and the target is already within one.
         if((this.selection == 0 && !(Math.abs(position - this.page.offsetY) > this.page.viewHeight && Math.abs(target - this.page.offsetY) < this.page.viewHeight)) || position == -1) {
            this.scrollToItem(target);
         }
      } else {
         if(hintText != null) {
            hintText = null;
            showHint((Command2)null);
         }

         this.requestRepaint();
      }

   }

   private String[] buildCounterText() {
      // With no matches the counter reads 0/0. Otherwise the selection is shown 1-based, so
      // selection 2 of 5 reads 3/5.
      String current = String.valueOf(this.matchCount > 0?this.selection + 1:this.selection);
      return new String[]{current, "/", String.valueOf(this.matchCount)};
   }

   public final void paint(Graphics2 g) {
      if(this.active) {
         int originX = g.originX;
         int originY = g.originY;
         try {
            int[] palette = Settings.colors;
            g.setOrigin(0, 0);
            byte fontId = this.page.borderStyle != -1?this.page.borderStyle:BrowserScreen2.uiFont;
            int lineHeight = StringUtil.fontHeight(fontId);
            String[] counter;
            if((counter = this.buildCounterText()) != null) {
               // Counter width is 6 plus each part's width plus 6. The bar shrinks by that amount
               // so the counter fits to its right.
               int counterWidth = 6;
               for(int n = 0; n < counter.length; ++n) {
                  counterWidth += StringUtil.stringWidth(fontId, counter[n]) + 6;
               }

               this.barBounds[2] = (short)(BrowserScreen2.getInstance().getWidth() - 8 - counterWidth);
               this.overlay.setBounds(this.barBounds[0], this.barBounds[1], this.barBounds[2], this.barBounds[3]);
            }

            g.setFont(fontId);
            g.setLineStyle(29);
            g.resetClip();
            // The clip reaches 20 px below the frame. popClip and the origin restore in finally
            // run even when painting throws, and the Throwable is dropped.
            g.clipRect(this.frameBounds[0], this.frameBounds[1], this.frameBounds[2], this.frameBounds[3] + 20);
            g.fillGradient(palette, this.frameBounds[0], this.frameBounds[1], this.frameBounds[2], this.frameBounds[3], 152, 10);

            for(int n = 0; palette != null && n < 2; ++n) {
               g.setColor(palette[n + 162]);
               g.drawLine(this.frameBounds[0], this.frameBounds[1] + n, this.frameBounds[0] + this.frameBounds[2] - 1, this.frameBounds[1] + n);
            }

            for(int n = 0; palette != null && n < 3; ++n) {
               g.setColor(palette[n + 164]);
               g.drawLine(this.frameBounds[0], this.frameBounds[1] + this.frameBounds[3] - 3 + n, this.frameBounds[0] + this.frameBounds[2] - 1, this.frameBounds[1] + this.frameBounds[3] - 3 + n);
            }

            g.setColor(palette[185]);
            int inset = 4 + StringUtil.charWidth(fontId);
            g.drawText(ResourceCache.getString(445), this.barBounds[0] + inset, this.frameBounds[1] + (lineHeight >> 2) - 2, this.barBounds[2] - (inset << 1), this.barBounds[3] - 4, 1, 2);
            int right = this.frameBounds[0] + this.frameBounds[2];
            short top = this.barBounds[1];
            String[] parts;
            // "current / total" counter, right-aligned beside the input bar
            if((parts = this.buildCounterText()).length > 2) {
               g.save();
               int currentWidth = StringUtil.stringWidth(0, parts[0]) + 6;
               int slashWidth = StringUtil.stringWidth(0, parts[1]) + 6;
               int totalWidth = StringUtil.stringWidth(0, parts[2]) + 6;
               int counterHeight = StringUtil.fontHeight(0);
               int width = currentWidth + slashWidth + totalWidth;
               width += 6;
               // The parts are laid out left to right, ending at the frame's right edge, using
               // font 0 rather than the panel font.
               int left = right - width;
               g.setColor(highlightColor);
               g.drawText(parts[0], left, top, currentWidth, counterHeight, 2, 2);
               left += currentWidth;
               g.setColor(dimColor);
               g.drawText(parts[1], left, top, slashWidth, counterHeight, 2, 2);
               left += slashWidth;
               g.setColor(textColor);
               g.drawText(parts[2], left, top, totalWidth, counterHeight, 2, 2);
               g.restore();
            }

            BrowserScreen2.getInstance().paintBackground(g, this.frameBounds[0], this.frameBounds[1], this.frameBounds[2], this.frameBounds[3]);
         } catch (Throwable e) {
            return;
         } finally {
            g.popClip();
            g.setOrigin(originX, originY);
         }
      }

   }

   public final void paintMatches(LayoutNode node, int index, Graphics2 g) {
      if(!StringUtil.isEmpty(this.query)) {
         Vector rects;
         if((rects = this.findMatches(node, index)) != null) {
            int size = rects.size();
            g.save();
            g.setColor(textColor);

            for(int n = 0; n < size; ++n) {
               int[] rect = (int[])rects.elementAt(n);
               int first;
               // index of this node's first match in the match list
               lookup: {
                  // This finds this node's first-occurrence entry. Rectangle n is then match first
                  // + n, which holds because search stores a node's occurrences together and in
                  // the same order as findMatches.
                  if(node.children[index] instanceof byte[] && HtmlPage.isTextTag(((byte[])node.children[index])[0])) {
                     for(int m = 0; m < this.matchCount; ++m) {
                        if(this.matches[m] instanceof Object[]) {
                           LayoutNode owner = (LayoutNode)((Object[])this.matches[m])[0];
                           int[] location = (int[])((Object[])this.matches[m])[1];
                           if(owner == node && index == location[0]) {
                              first = m;
                              break lookup;
                           }
                        }
                     }
                  }
                  first = -1;
               }

               if(first != -1 && first + n == this.selection) {
                  g.save();
                  g.setColor(highlightColor);
                  // Rectangle coordinates are relative to the node, as search adds
                  // getOffsetFromRoot to them, so they are drawn in g's current origin.
                  g.fillRect(rect[0], rect[1], rect[2], rect[3]);
                  g.restore();
               } else {
                  g.setColor(textColor);
                  g.fillRect(rect[0], rect[1], rect[2], rect[3]);
               }
            }

            g.restore();
         }
      }

      return;
   }

   private int matchPosition(int match) {
      try {
         if(match >= 0 && match < this.matchCount) {
            // The y comes from the first-entry form or the later-entry form. An out-of-range
            // index, or any failure reading the entry, gives -1.
            return this.matches[match] instanceof Object[]?((int[])((Object[])this.matches[match])[1])[1]:((int[])this.matches[match])[0];
         } else {
            return -1;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Returns null when the child is not a text record, when its text lacks the query, or on any
    * exception. Otherwise it returns a possibly empty list of rectangles.
    */
   private Vector findMatches(LayoutNode node, int index) {
      try {
         if(!(node.children[index] instanceof byte[])) {
            return null;
         }

         byte[] data;
         if(!HtmlPage.isTextTag((data = (byte[])node.children[index])[0])) {
            return null;
         }

         String text;
         if(StringUtil.indexOf(text = LayoutNode.getText(data, this.page), this.query, 0) == -1) {
            return null;
         }

         Vector rects = new Vector();
         int length = LayoutNode.recordIndexOf(data);
         // A positive value here shifts every rectangle's x right by that many pixels.
         int offset = LayoutNode.styleValueAt(41, length, this.page, 0);
         int fontId = LayoutNode.fontFor(this.page, length);
         if(data[0] == 0) {
            short x = node.xRefs[index];
            int y = node.yRefs[index];
            collectMatches(text, this.query, x, y, node.heightRefs[index], offset, fontId, rects);
         } else {
            // text laid out over several lines
            int ref = LayoutNode.readRef(data, HtmlPage.TAG_PAIR, 1);
            short[] breaks = (short[])this.page.layout.elementAt(ref);
            short[] xRefs = node.getXs(index, this.page);
            int[] widths = node.getWidths(index, this.page);
            int[] ys = node.getYs(index, this.page);

            for(int n = 0; n < breaks.length; ++n) {
               // Each line's slice runs from the previous break to this break, starting at 0.
               // Breaks {10, 25} give the slices [0,10) and [10,25).
               collectMatches(text.substring(n == 0?0:breaks[n - 1], breaks[n]), this.query, xRefs[n], widths[n], ys[n], offset, fontId, rects);
            }
         }

         return rects;
      } catch (Exception e) {
         return null;
      }
   }

   private static void collectMatches(String text, String word, int x, int y, int height, int offset, int fontId, Vector rects) {
      int from = 0;

      do {
         int[] rect = new int[4];
         if((from = StringUtil.indexOf(text, word, from)) != -1) {
            // x is the width of the text before the occurrence in this font. The width is that of
            // the matched text itself.
            rect[0] = x + StringUtil.stringWidth(fontId, text.substring(0, from));
            if(offset > 0) {
               rect[0] += offset;
            }

            rect[1] = y;
            rect[2] = StringUtil.stringWidth(fontId, text.substring(from, from + word.length()));
            rect[3] = height;
            // Advancing by one character finds overlapping occurrences too, so "aa" in "aaa" gives
            // rectangles at 0 and 1.
            ++from;
            rects.addElement(rect);
         }
      } while(from != -1);

   }

}
