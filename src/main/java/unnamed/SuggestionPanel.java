/*
 * Runs one shared address-entry overlay that offers completions while the user types a URL.
 * show(true) opens the text editor and builds entries, five groups that are each an Object[] of
 * strings plus a short[] {start, end, group id}; start and end mark the slice that currently
 * matches, or -1 when the group is hidden. updateMatches recomputes those slices from the typed
 * text. paint, applySelection and handlePointer walk the groups in the same order, so one flat
 * selectedIndex names a row across all of them. setText and moveSelection push the rest of the
 * selected row into the editor as an inline completion, navigate loads the final text, and reset
 * tears the state down; show must run first because most other calls read editor, entries or
 * query.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SuggestionPanel 
{
	/**
	 * Fetched once when the singleton is built and used for repaints and page access.
	 */
	private BrowserScreen2 canvas 	= BrowserScreen2.getInstance();
	private static SuggestionPanel instance = null;
	
	/**
	 * Set on every show call; reset, setText and refreshSelection dereference it, so they need
	 * show to have run.
	 */
	private InputQueue editor = null;

	/**
	 * True only while the expanded panel is open; paint draws nothing and handlePointer returns
	 * false while it is false.
	 */
	private boolean active 		= false;
	private boolean expanded 	= false;

	/**
	 * Each bounds array is {x, y, width, height} in screen coordinates; listBounds[3] is filled in
	 * by paint once the row count is known.
	 */
	private short[] panelBounds 	= new short[4];
	private short[] editorBounds = new short[4];
	private short[] listBounds 	= new short[4];

	/**
	 * Copy of text from the last updateMatches run; paint puts it in front of each row of group id
	 * 2.
	 */
	private String prefix = null;
	/**
	 * Full editor text plus any accepted completion, rebuilt by applySelection.
	 */
	public String text = null; 
	/**
	 * Last text given to setText; only a longer new text triggers auto-completion, so deleting
	 * characters does not complete again.
	 */
	private String query = null;
	/**
	 * Set by paint and used by handlePointer for hit-testing, so it is 0 until the list has been
	 * painted once.
	 */
	private int rowHeight;

	// Suggestions
	private boolean dirty = false;
	private boolean fitsAll = true;

	//Update mode belirler.
	// 0: None, 1: Update, 2: Update & reset
	private byte updateMode = 0;
	/**
	 * Group order is fixed: 0 and 1 hold String[] lists (ids 1 and 2), 2 and 3 hold String[][]
	 * rows of {url, source tag} (ids 3 and 4), 4 holds the recent String[] (id 5).
	 */
	private Vector entries = null;

	/**
	 * Flat index across all visible slices, or -1 for no selection.
	 */
	private short selectedIndex = -1;
	/**
	 * Flat index of the top visible row.
	 */
	private short scrollOffset = 0;
	/**
	 * Sum of all visible slice lengths, recomputed by updateMatches.
	 */
	private short itemCount = 0; // Öge sayısı

	// Max. visible items
	private byte visibleRows = -1;

	/**
	 * Y of the last press, or of the last drag step that scrolled.
	 */
	private int dragY = 0;
	
	private SuggestionPanel() {}
	
	/**
	 * Lazily creates the single instance on the first call.
	 */
	public static SuggestionPanel getInstance()
	{
		if (instance == null)
			{
			instance = new SuggestionPanel();
		}
		
		return instance;
	}	
	
	public final void show(boolean expand)
	{
		// In touch mode the first call shows only a warning, records that it was shown and saves
		// settings, and returns without opening anything.
		if (Device.isTouchMode() && !InputHandler.warned)
		{
			InputHandler.warned = true;
			BrowserScreen2.getInstance().showError(new String[] {StringUtil.concat(ResourceCache.getString(480) , " '", ResourceCache.getString(478), "'!"), ResourceCache.getString(481)});
			Settings.save();
			return;
		}

		// Starts from the pending URL when there is one, otherwise from an empty string.
		text = StringUtil.isEmpty(BrowserScreen2.pendingUrl) ? "" : BrowserScreen2.pendingUrl;
		expanded = expand;
		
		try
		{
			editor = InputQueue.getInstance();
			editor.itemSize = 2;

			// A touch device whose editor is not ready falls back to the plain, non-expanded
			// editor.
			if (Device.isTouchMode() && !editor.isReady()) {expanded = false;}

			if (expanded)
			{
				// Suggestion panelini aç.
				active = true;
				prefix = "";
				query = "";
 				
 				canvas.currentPage().getCurrentItem();

 				int fontHeight = StringUtil.fontHeight(BrowserScreen2.uiFont);

 				int editorHeight 	= fontHeight;
				
				panelBounds[0] = 0; // Panel pos. x
				panelBounds[1] = 0; // Panel pos. y
				panelBounds[2] = (short) BrowserScreen2.getInstance().getWidth(); // Panel genisligi.
				// Two editor heights, half a font height and 8 px of padding; for a 16 px font
				// that is 32 + 8 + 8 = 48.
				panelBounds[3] = (short) ((editorHeight << 1) + (fontHeight >> 1) + 4 + 4); // Panel yuksekligi.
				
				editorBounds[0] = (short) 4; // Editor pos. x
				// Below a label row: 16 + 4 = 20 for a 16 px font.
				editorBounds[1] = (short) ((fontHeight) + (fontHeight >> 2)); // Editor pos. y
				editorBounds[2] = (short) (BrowserScreen2.getInstance().getWidth() - 8); // Editor genisligi.
				editorBounds[3] = (short) (fontHeight + 4); // Editor yuksekligi.
	
				listBounds[0] = (short) (editorBounds[0] + 1);
				// The list starts one pixel above the editor's bottom edge and is inset by one
				// pixel on each side.
				listBounds[1] = (short) (editorBounds[1] + editorBounds[3] - 1);
				listBounds[2] = (short) (editorBounds[2] - 2);
				
				editor.setBounds(editorBounds[0], editorBounds[1], editorBounds[2], editorBounds[3]);
				
				// The expanded path opens the editor with a second argument of 1; the plain path
				// uses 0.
				editor.open((byte) 2, (byte) 1, text, 1024, 4);
				dirty = true;
				
				// Genel ayarlari yap.

				if (this.entries != null)
				{
					this.entries.removeAllElements();
					this.entries = null;
				}
					
				this.entries = new Vector(5);
				this.entries.addElement(new Object[] {NaviCache.historyLabel, new short[] {(short) -1, (short) -1, 1}}); // Gecmis
				this.entries.addElement(new Object[] {NaviCache.bookmarksLabel, new short[] {(short) -1, (short) -1, 2}}); // Yer imleri
				
				final Vector suggestions = new Vector();
				final Vector domains 	= new Vector();
				
				// start, end, id; amac hangi aralikta oldugunu tespit etmek
				final int[][] baseIndices = new int[][] {	 {0, 0, 5}, {0, 0, 5},
													{0, 0, 6}, {0, 0, 6},
													{0, 0, 7}, {0, 0, 7},
													{0, 0, 8}, {0, 0, 8}};

				// Add bookmarks
				collectCandidates(Settings.bookmarks, suggestions, domains, baseIndices, 6);
				
				// Recent url'lerin tüm sitelerini ekle.
				collectCandidates(Settings.recentUrls, suggestions, domains, baseIndices, 0);

				// baseIndices rows come in pairs, even rows for suggestions and odd rows for
				// domains, each {start, end, tag}. Settings.bookmarks fills rows 6-7 (tag 8),
				// recent URLs rows 0-1 (tag 5), assets rows 2-3 (tag 6) and exported values rows
				// 4-5 (tag 7). Assets are Asset objects, so their range is recorded inline. A
				// range covers only newly added strings, so a duplicate keeps the tag of the first
				// source that added it.
				baseIndices[2][0] = suggestions.size();
				baseIndices[3][0] = domains.size();

				for (int i = 0; Settings.assets != null && i < Settings.assets.size(); ++i)
				{
					addCandidate(((Asset) Settings.assets.elementAt(i)).uri, suggestions, domains);
				}
				
				baseIndices[2][1] = suggestions.size();
				baseIndices[3][1] = domains.size();

				// Ozel list ogesi.
				collectCandidates(BookmarkScreen.exportValues(), suggestions, domains, baseIndices, 4);

				// Suggestions
				String[][] mappedSuggestions = buildEntries(suggestions, baseIndices, 0);
				// Each row is {url, tag as a string}, so applySelection and paint can tell the
				// source of a merged row.
				this.entries.addElement(new Object[] {mappedSuggestions, new short[] {(short) -1, (short) -1, 3}});

				// Domains
				String[][] mappedDomains = buildEntries(domains, baseIndices, 1);
				this.entries.addElement(new Object[] {mappedDomains, new short[] {(short) -1, (short) -1, 4}});

				// Recent
				String[] recentList = new String[(Settings.recentUrls).size()];
				// Copied in stored order and never sorted; this group is shown whole only when the
				// text is empty.
				Settings.recentUrls.copyInto(recentList);
				this.entries.addElement(new Object[] {recentList, new short[] {(short) -1, (short) -1, 5}});
				
				// Sort
				String[][] sortedSuggestions = (String[][]) ((Object[]) this.entries.elementAt(2))[0];
				String[][] sortedDomains = (String[][]) ((Object[]) this.entries.elementAt(3))[0];
				
				// The clones receive the same row arrays as the originals, which are the arrays
				// stored in entries, so sorting reorders entries in place.
				String[][] sugClone = new String[sortedSuggestions.length][2];
				String[][] domClone = new String[sortedDomains.length][2];
				
				System.arraycopy(sortedSuggestions, 0, sugClone, 0, sugClone.length);
				System.arraycopy(sortedDomains, 0, domClone, 0, domClone.length);

				// updateMatches stops at the first non-match after the first match, so each list
				// must be sorted by the same offset it is matched at: 0 for suggestions and 4 for
				// domains.
				sortEntries(sugClone, sortedSuggestions, 0, sugClone.length, 0, 0);
				sortEntries(domClone, sortedDomains, 0, domClone.length, 0, 4);

				canvas.markDirty(2359418);
			}
			else
			{
				// Metin editorunu sadece ac...
				editor.open((byte) 2, (byte) 0, text, 1024, 4);
			}
		}
		catch (Exception ex)
		{
			// Any failure while building leaves the panel partly set up and is only printed.
			ex.printStackTrace();
		}
	}

	/**
	 * Expects entries to exist, as an expanded show leaves them, and the editor to be set.
	 */
	public final void reset()
	{
		BrowserScreen2.focusState 	= 0;
		expanded = false;
		active = false;
				
		// Editoru kapat.
		editor.close();

		BrowserScreen2.savedFlags[1] = BrowserScreen2.savedFlags[0];
		text = null;
		prefix = null;
		query = null;

		entries.removeAllElements();
		entries = null;

		selectedIndex = -1;
		scrollOffset = 0;
		itemCount = 0;

		visibleRows = -1;
		updateMode = 0;
		
		// Dropping the cached shadow strip makes paint rebuild it at the current screen width.
		canvas.icons[6] = null;
	}
	
	/**
	 * Draws the panel, an optional shadow over the rest of the view and the visible list rows,
	 * then runs the initial match if show asked for one.
	 */
	public final void paint(Graphics2 gfx, boolean paintShadow)
	{
		if (!active) {return;}
		
		try
		{
			// Basla.
			byte align;

			final int[] palette = Settings.colors;
			
			// The origin is saved and reset to 0,0 because every bound is in screen coordinates,
			// then set back at the end.
			final int offX = gfx.originX;
			final int offY = gfx.originY;

			int i;

			// Reset
			gfx.setOrigin(0, 0);

			// Suggestion panelinin fontu, goruntuleme ve secenekler icin ayni.
			HtmlPage page = canvas.currentPage().getCurrentItem();
			HtmlPage item = page;
			// URL font boyutu...
			align = item.borderStyle != -1 ? item.borderStyle : BrowserScreen2.uiFont;
			// The font is the current item's borderStyle, or the UI font when that is -1.
			final int fontHeight = StringUtil.fontHeight(align);
			
			gfx.setFont(align);
			gfx.setLineStyle(29);

			// Save gfx
			gfx.save();

			// The clip reaches 20 px below the panel.
			gfx.clipRect(panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3] + 20);

			gfx.fillGradient(palette, panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3], 152, 10);
			
			// Adres kutusunun ust kenari.
			for (int i2 = 0; palette != null && i2 < 2; ++i2)
			{
				// Two top edge lines use palette entries 162 and 163.
				gfx.setColor(palette[i2 + 162]);
				gfx.drawLine(panelBounds[0], panelBounds[1] + i2, panelBounds[0] + panelBounds[2] - 1, panelBounds[1] + i2);
			}
			
			// Alt kenarligi glow efekt.
			for (int i2 = 0; palette != null && i2 < 3; ++i2)
			{
				// Three bottom lines use palette entries 164 to 166, drawn inside the panel's last
				// 3 px.
				gfx.setColor(palette[i2 + 164]);
				gfx.drawLine(panelBounds[0], panelBounds[1] + panelBounds[3] - 3 + i2, panelBounds[0] + panelBounds[2] - 1, panelBounds[1] + panelBounds[3] - 3 + i2);
			}

			// Adres: uri..
			gfx.setColor(palette[185]);

			// Text icin bosluk...
			int padding = (4 + StringUtil.charWidth(align));

			gfx.drawText(ResourceCache.getString(36), editorBounds[0] + padding, panelBounds[1] + (fontHeight >> 2) - 2, editorBounds[2] - (padding << 1), editorBounds[3] - 4, 1, 2);

			BrowserScreen2.getInstance().paintBackground(gfx, panelBounds[0], panelBounds[1], panelBounds[2], panelBounds[3]);
			
			// Restore gfx
			gfx.restore();
			
			// Genel gölgeleme.
			if (paintShadow)
			{
				// The shadow covers everything from the panel's bottom edge down to the view
				// height.
				final int shY = panelBounds[1] + panelBounds[3];
				final int shW = BrowserScreen2.getInstance().getWidth();
				final int shH = BrowserScreen2.getInstance().viewHeight - (panelBounds[1] + panelBounds[3]);
				final int clr = palette[151];

				if (Device.supportsTiling())
				{
					try
					{
						if (canvas.icons[6] == null)
						{
							// A 5 px strip of the shadow colour is made translucent once, cached
							// in icons[6] and tiled down the area.
							Image img = Image.createImage(shW,  '\005');
							final Graphics g = img.getGraphics();
							g.setColor(clr);
							g.fillRect(0, 0, shW, '\005');
							canvas.icons[6] = StringUtil.withAlpha(166, img);
						}
						
						i = shY;
						gfx.save();
						gfx.clipRect(0, shY, shW, shH);
						
						// Tiling can overshoot the area; the clip cuts off the last strip.
						while (i <= shY + shH)
						{
							gfx.drawImage(canvas.icons[6], 0, i, 20);
							i += canvas.icons[6].getHeight();
						}
						
						gfx.restore();
					}
					catch (final Throwable ignored) { }
				}
				else
				{
					gfx.save();
					gfx.clipRect(0, shY, shW, shH);
					gfx.setColor(clr);
					gfx.fillRect(0, shY, shW, shH);
					gfx.restore();
				}
			}

			// Listeyi göster!
			if (itemCount > 0)
			{
				// Two pixels taller than the font so the selection lines fit.
				rowHeight = StringUtil.fontHeight(align) + 2;
				
				int x = listBounds[0] + 2, w = listBounds[2] - 4;
				int y = listBounds[1] + 2;
				int index = 0;

				if (!DeviceInfo.isShown())
				{
					// Ekranin alt boşluğu...
                                        int mx = (0 + BrowserScreen2.getInstance().viewHeight - listBounds[1] - 6) / rowHeight;
                                        // Rows that fit between the list top and the view bottom
                                        // less 6 px; a 300 px view, list top 39 and 18 px rows
                                        // give (300 - 39 - 6) / 18 = 14.
                                        visibleRows = (byte) mx;
                                        listBounds[3] = (short) ((Math.min(itemCount, visibleRows) * rowHeight) + 4);
				}
				else
				{
					// When DeviceInfo is shown, the space comes from the canvas height with a
					// further 184 px subtracted.
					visibleRows = (byte) ((this.canvas.getHeight() - (int) listBounds[1] - 6 - 184) / rowHeight);
					listBounds[3] = (short) (Math.min(itemCount, (int) visibleRows) * rowHeight + 4);
				}

				// When not all rows fit, each row loses 4 px of width to make room for the
				// scrollbar.
				fitsAll = itemCount <= (int) visibleRows ? true : false;

				if (!fitsAll)
				{
					// Scrollbar icin gereken alan.
					w -= 4;
				}

				gfx.save();
				gfx.clipRect((int) listBounds[0], (int) listBounds[1], (int) listBounds[2], (int) listBounds[3]);
				
				gfx.setColor(palette[176]);
				gfx.fillRect((int) listBounds[0], (int) listBounds[1] + 1, (int) listBounds[2], (int) listBounds[3] - 2);
				
				gfx.drawLine((int) listBounds[0] + 1, (int) listBounds[1] + (int) listBounds[3] - 1, (int) listBounds[0] + (int) listBounds[2] - 2, (int) listBounds[1] + (int) listBounds[3] - 1);

				// index counts rows across all groups in the same order that applySelection and
				// updateMatches use, so it matches selectedIndex.
				for (int j = 0; j < entries.size(); ++j)
				{
					final Object[] entry = (Object[]) this.entries.elementAt(j);
					final short[] range = (short[]) entry[1];	
					final String[] elements;
					String[][] elements2 = null;
					
					// Groups 3 and 4 hold {url, tag} rows; the others hold plain strings.
					if (range[2] != 3 && range[2] != 4)
					{
						elements  = (String[]) entry[0];
					}
					else
					{
						elements = null;
						elements2 = (String[][]) entry[0];
					}

					int len = 0;

					if (range[0] != -1 && range[1] > range[0])
						len = range[1] - range[0];

					if (len > 0)
					{
						// Gorunurluk var mi?
						if (index + len > (int) scrollOffset)
						{
							// Only a group that reaches past scrollOffset is walked row by row;
							// rows before the offset advance index without being drawn.
							for (int i2 = range[0]; i2 < range[1]; ++i2)
							{
								if (index >= (int) scrollOffset)
								{
									gfx.setColor(palette[174]);

									// Bu item secili mi?
									if (selectedIndex == index)
									{
                                        // The selected row gets a gradient, top and bottom lines
                                        // and its own text colour 175; other rows use 174.
                                        gfx.fillGradient(palette, x, y + 1, w, rowHeight - 2, 177, 7);
	                                    gfx.setColor(palette[176]);
	                                    gfx.drawLine(x + 1, y, x + w - 2, y);
	                                    
	                                    gfx.setColor(palette[176]);
	                                    gfx.drawLine(x + 1, y + rowHeight - 1, x + w - 2, y + rowHeight - 1);

										gfx.setColor(palette[175]);
									}

									// Plain groups index the string array directly; row groups
									// take column 0, the URL.
									final String[] row = elements != null ? elements : elements2[i2];
									final int col = elements != null ? i2 : 0;
												
									// Goruntule!
									String str = row[col];
									
									// Rows of group 2 are shown as the current text followed by
									// the entry.
									if (range[2] == 2) {str = prefix + str;} // Yer imlerinden.
									
									gfx.save();
									
									// Favicon için yer ayırıp ayırmamak.
									boolean icon = elements2 != null && !elements2[i2][1].equals("8") || j == 4 ? true : false;

									// Rows with an icon leave 14 px on the right; tag 8 rows get
									// no icon, and group 4 rows always get one.
									gfx.clipRect(x, (int) listBounds[1], icon ? w - 14 : w - 2, (int) listBounds[3]);
									gfx.drawString(str, x + 2, y + 2);
									
									if (icon)
									{
										gfx.clipRect(x, (int) listBounds[1], w - 2, (int) listBounds[3]);

										// Image 55 is used for tag 7 rows and for plain groups
										// other than group 4; image 56 for group 4 and tags 5 and
										// 6.
										final Image ifz = ResourceCache.getImage(j != 4 && (elements2 == null || elements2[i2][1].equals("7")) ? 55 : 56);

										gfx.drawImageWithOverlay(ifz, BrowserScreen2.getInstance().getStatusIcon(), x + w - 14, y + ((rowHeight - 12) >> 1), 20);
									}
						
									gfx.restore();
									
									// Rows below the last visible one are still drawn but fall
									// outside the list clip.
									y += rowHeight;
								}

								++index;
							}
						}
						else
						{
							// A group wholly above the scroll offset is skipped by its length.
							index += len;
						}
					}
				}

				if (!fitsAll)
				{
					// The scrollbar is 4 px wide and sits inside the right edge, using the total
					// count, the visible rows and the offset.
					HtmlPage.paintScrollBar(gfx, listBounds[0] + listBounds[2] - 4, listBounds[1] + 3, 4, listBounds[3] - 6, itemCount, visibleRows, scrollOffset < 0 ? 0 : (int) scrollOffset, palette[176], 0);
				}

				BrowserScreen2.getInstance().paintBackground(gfx, (int) listBounds[0], (int) listBounds[1] + 1, (int) listBounds[2], (int) listBounds[3] - 1);
				
				gfx.restore();
			}
			
			// Orjinal grafik hedefine dön.
			gfx.setOrigin(offX, offY);
		}
		catch (final Throwable err) { }
		finally
		{
			
			// Restore gfx
			gfx.restore();
			
			// The first paint after show runs the match with mode 1, then clears the selection
			// that mode 1 set to 0, so the panel opens with nothing selected.
			if (dirty)
			{
				updateMode = 1;
				updateMatches();
				selectedIndex = -1;
				dirty = false;

				canvas.markDirty(2359418);
			}
		}
	}
	
	/**
	 * Returns false when inactive or when the point is in the editor, leaving it to the editor;
	 * any other point while active is consumed, including points outside the list.
	 */
	public final boolean handlePointer(final int x, final int y, final int event)
	{
		if (!active) {return false;}
		
		if (StringUtil.inRect(x, y, editorBounds[0], editorBounds[1], editorBounds[2], editorBounds[3]))
		{
			// Bu olaya sahip degil. Siz halledin!
			return false;
		}

		if (itemCount > 0 && StringUtil.inRect(x, y, listBounds[0], listBounds[1], listBounds[2], listBounds[3]))
		{
			switch (event)
			{

				case 0:
				
					// A press selects the row under the finger and records where a drag starts.
					dragY = y;
					
					int index = -1;
					int checkY = listBounds[1] + 2;
						
					// Row tops start 2 px below the list top; setting i to visibleRows ends the
					// loop at the first hit.
					for (int i = 0; i < this.visibleRows; ++i)
					{
						if (StringUtil.inRect(x, y, listBounds[0], checkY, listBounds[2], rowHeight))
						{
							index = i;
							i = this.visibleRows;
						}
						else
						{
							checkY = checkY + this.rowHeight;
						}
					}
					
					if (index != -1)
					{
						// Sec!
						selectedIndex = (short) (scrollOffset + index);
						// The selection is scrollOffset plus the hit row, so the tapped text
						// becomes the inline completion at once.
						refreshSelection();
					}
					
					break;
			
				case 1:
				
					// A drag scrolls only when there are more rows than fit.
					if (itemCount > visibleRows)
					{
						// A positive y change, the finger moving down the screen, raises
						// scrollOffset.
						final boolean swipeUp = y - dragY > 0 ? true : false; 
							
						// Asagi sona, yukari basa.
						if (Math.abs(y - dragY) >= 6)
						{
							// Each move of 6 px or more scrolls one row, clamped so the last page
							// stays full.
							if (swipeUp && scrollOffset + visibleRows < itemCount)
							{
								++scrollOffset;
							}
							if (!swipeUp && scrollOffset > 0)
							{
								--scrollOffset;
							}
								
							// Henuz secildiyse bu satiri guncelle.
							if (selectedIndex < scrollOffset)
							{
								// A selection pushed out of view is pulled to the nearest visible
								// row.
								selectedIndex = scrollOffset;
								refreshSelection();
							}
							else if (selectedIndex >= (scrollOffset + visibleRows))
							{
								selectedIndex = (short) (scrollOffset + visibleRows - 1);
								refreshSelection();
							}
								
							// The start point moves only after a step, so a slow drag adds up
							// until it passes 6 px.
							dragY = y;
						}
					}

					break;
			}
				
			BrowserScreen2.getInstance().markDirty(2359296);
			return true;
		}

		// Bu olay bizim. Dikkate al!
		return true;
	}

	/**
	 * Called with the editor's new text; query must be non-null, which show(true) ensures by
	 * setting it to empty.
	 */
	public final void setText(String str)
	{
		final int oLen = query.length();
		
		query = str;
		text = str;
		
		updateMode = 1;
		
		// Any old completion is cleared before matching so a stale suffix never shows.
		editor.setCompletion("");
		updateMatches();
		
		// Completes only when the text grew, e.g. from "go" to "goo", never on deletion.
		if (text.length() > oLen)
		{
			applySelection(str);
		}
		
		// Hiçbir şey seçilmemiş.
		if (editor.completion == null || editor.completion.length() == 0)
		{
			// No completion means no row is selected.
			selectedIndex = -1;	
		}
		
		canvas.markDirty(2359296);
	}

	/**
	 * Maps the flat selectedIndex to its group and row and puts the rest of that row into the
	 * editor as a completion.
	 */
	private void applySelection(String s)
	{
		int seli = selectedIndex;
		Object[] arr = null;
		
		// Gecerli bir index aralıktaysa... ilet.
		if (selectedIndex != -1 && selectedIndex < itemCount)
		{
			// Hangi group?
			int index = seli, len;

			// Subtracts each visible group's length until the index falls inside one; with lengths
			// 0, 3 and 2, index 4 lands on row 1 of the third group.
			group:
			for (int i = 0; entries != null && i < entries.size(); ++i)
			{
				short[] lengths = (short[]) ((Object[]) this.entries.elementAt(i))[1];

				len = 0;

				if (lengths[0] != -1 && lengths[1] > lengths[0])
					len = lengths[1] - lengths[0];

				if (len > 0)
				{
					if (index <= len - 1)
					{
						if (lengths[2] == 3 || lengths[2] == 4)
						{
							String[][] list = (String[][]) ((Object[]) this.entries.elementAt(i))[0];
							// For row groups the second value is the group id, not the source tag;
							// only the group id is read below.
							arr = new Object[] {list[lengths[0] + index][0], new int[] {Integer.parseInt(list[lengths[0] + index][1]), lengths[2]}};
						}
						else
						{
							String[] list = (String[]) ((Object[]) this.entries.elementAt(i))[0];
							arr = new Object[] {list[lengths[0] + index], new int[] {lengths[2], lengths[2]}};
						}

						break group;
					}
					else
					{
						index -= len;
					}
				}
			}

			// arr is always set here because selectedIndex is below itemCount, which is the sum of
			// the same lengths.
			String suggestion = (String) arr[0];

			int suggestionId = ((int[]) arr[1])[1];
			int toIndex = s.length() + (suggestionId == 4 ? 4 : 0);

			// Group 2 rows are shown as text plus entry, so the whole entry is the completion.
			if (suggestionId == 2)
				toIndex = 0;

			String lastText = (suggestion).substring(toIndex, suggestion.length());
			editor.setCompletion(lastText);
			// The completion is appended to the editor text to form the full text.
			text = editor.getText() + lastText;

			canvas.markDirty(262144);
		}
		else
		{
			// An out-of-range or empty selection clears the completion.
			editor.setCompletion("");
		}
	}

	/**
	 * Re-applies the completion for the current selection against the editor's text.
	 */
	private void refreshSelection()
	{
		applySelection(editor.getText());
	}

	/**
	 * Steps the selection through the rows with -1 (no selection) in the cycle; with 3 rows,
	 * moving down goes 0, 1, 2, -1, 0.
	 */
	public final void moveSelection(boolean up)
	{
		
		if (up)
		{
			// With nothing to select it only sets updateMode, which takes effect at the next
			// updateMatches call.
			if (selectedIndex == -1 && itemCount == 0)
                        {
                            updateMode = 1;
                        }
			else 
			{
				selectedIndex--;
				// Going up from -1 passes -2 and wraps to the last row.
				if (selectedIndex == -2)
                                {
                                    selectedIndex = (short) (itemCount - 1);
                                }
			}
		}
		else
		{
			if (selectedIndex == -1 && itemCount == 0)
                        {
                            updateMode = 1;
                        }
			else
			{
				selectedIndex++;
				if (selectedIndex == itemCount)
                                {
                                    selectedIndex = -1;
                                }
			}
		}
		
		// Keeps the selection inside the visible window.
		if (visibleRows != -1 && selectedIndex != -1)
		{
			if (selectedIndex - scrollOffset > (int) visibleRows - 1)
                        {
                            // With 4 visible rows, moving to row 5 from offset 0 sets the offset
                            // to 5 - 3 = 2.
                            scrollOffset = (short) (selectedIndex - ((int) visibleRows - 1));
                        }
			if (selectedIndex < scrollOffset)
                        {
                            scrollOffset = selectedIndex;
                        }
		}
		else if (selectedIndex == -1)
                {
                    // Clearing the selection scrolls back to the top.
                    scrollOffset = 0;
                }
		
		refreshSelection();
		BrowserScreen2.getInstance().markDirty(2359296);
	}
	
	/**
	 * navType 0 loads into the current tab and 1 into a new blank tab; any other value passes a
	 * null page.
	 */
	public final void navigate(String text, int navType)
	{
		String trimmed 	= text.trim();	
		
		// Blank or all-space text does nothing.
		if (StringUtil.isEmpty(trimmed))
		{
			return;
		}
		
		String url = trimmed;
		if (!StringUtil.isEmpty(trimmed))
		{
			// HTTP ve HTTPS protokollerini atla.
			if (url.startsWith("http://"))
			{
				// The scheme is stripped only for the recent-URL record; navigation uses the
				// trimmed text as typed.
				url = url.substring(7);
			}
			
			if (url.startsWith("https://"))
			{
				url = url.substring(8);
			}
			
			// Only text that StringUtil.isHost accepts is added to the recent URLs.
			if (StringUtil.isHost(url))
			{
				BrowserScreen2.addRecentUrl(url, Settings.recentUrls);
			}
		}
				
		BrowserTab page = null;
				
		// Aktif sekmeye yükle.
		if (navType == 0)
		{
			page = canvas.currentPage();
		}
		else if (navType == 1)
		{
			page = canvas.addBlankPage();
		}

		// Text that looks like a URL is navigated with mode 1; other text with mode 0.
		boolean isHost = trimmed != null && StringUtil.looksLikeUrl(trimmed);

		canvas.navigate(trimmed, isHost ? 1 : 0, -1, page);
	}
	

	/**
	 * Tags each string with the tag of the range that holds it; toAdd 0 reads the even
	 * (suggestion) rows, 1 the odd (domain) rows.
	 */
	private static String[][] buildEntries(Vector v, int[][] baseIndices, int toAdd)
	{
		String[][] ret = new String[v.size()][2]; // Url, id
					
		// Every appended string lies in some range, so every row gets filled; empty ranges {0, 0}
		// are skipped.
		for (int i = toAdd; i < baseIndices.length; i += 2)
		{
			if (baseIndices[i][0] != baseIndices[i][1])
			{
				for (int i2 = baseIndices[i][0]; i2 < baseIndices[i][1]; ++i2)
				{
					ret[i2][0] = (String) v.elementAt(i2);
					ret[i2][1] = String.valueOf(baseIndices[i][2]);
				}
			}
		}

		return ret;
	}

	/**
	 * Does nothing unless updateMode is 1 or 2, and sets it back to 0 when done.
	 */
	private void updateMatches()
	{
		if (updateMode == 1 || updateMode == 2)
		{
			// Saved for paint, which puts it before group 2 rows.
			prefix = text;
			Object[] arr = null;
			final int len = text.length();
			
			for (int i = 0; i < entries.size(); ++i)
			{
				arr = (Object[]) entries.elementAt(i);

				short[] lengths = (short[]) arr[1];

				switch ((int) (lengths[2]))
				{
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						String t = text;
						int mi = -1;
						int ma = -1;
					
						String[] list = null;
						String[][] list2 = null;
						
						if (lengths[2] == 3 || lengths[2] == 4)
						{
							list2 = (String[][]) arr[0];
						}
						else
						{
							list = (String[]) arr[0];
						}

						final int asLen = list != null ? list.length : list2.length;

						// Prefix matching applies to groups 3 and 4, and to group 1 only while the
						// text is shorter than 2 characters.
						if (!(lengths[2] == 2 || lengths[2] == 5 || (lengths[2] == 1 && len >= 2)))
						{
							// Domains are matched after their first 4 characters, the same offset
							// used to sort them.
							int offsetChange = lengths[2] == 4 ? 4 : 0;
							String suggestion = null;
									
							for (int i2 = 0; i2 < asLen; ++i2)
							{
								byte ordIndex = list != null ? (byte) i2 : 0;
								if (list == null)
								{
									arr = (Object[]) list2[i2];
								}
								suggestion = list != null ? list[i2] : (String) arr[ordIndex];
																				
								// The first match needs non-empty text, enough length and a prefix
								// match at the offset; for domains the text must also be under 4
								// characters and must not match from the start.
								if (mi == -1 && suggestion.length() - offsetChange >= len && len != 0 &&
									suggestion.startsWith(text, offsetChange) &&
									(lengths[2] != 4 || len < offsetChange
									&& !suggestion.startsWith(text))
									)
								{
									mi = i2;
								}
								
								if (mi != -1)
								{
									// Because the list is sorted, the first row after mi that
									// stops matching ends the slice.
									if (suggestion.length() - offsetChange < len ||
										!suggestion.startsWith(text, offsetChange))
									{
										ma = i2;
										break;
									}
								}
							}

							// Matches that run to the end of the list take the list length as the
							// end.
							if (mi != -1 && ma == -1)
								ma = asLen;

							lengths[0] = (short) mi;
							lengths[1] = (short) ma;									
						}
						else
						{
							// Group 2 is shown only for host-like text ending in '.'; group 5 only
							// for empty text; group 1 hides once the text reaches 2 characters.
							if (lengths[2] != 2 || StringUtil.isHost(t) == false || t.charAt(len - 1) != '.')
							{
								if (lengths[2] == 5 && len == 0)
								{
									lengths[0] = 0;
									lengths[1] = (short) asLen;
								}
								else
								{
									lengths[0] = (short) -1;
									
									lengths[1] = (short) -1;
								}
							}
							else
							{
								boolean contains = false;
								// Group 2 stays hidden when any entry of group 0 matches the
								// trimmed text.
								final String[] srchList = (String[]) ((Object[]) this.entries.elementAt(0))[0];
										
								if (!StringUtil.isEmpty(t))
								{
									for (int i2 = 0; i2 < srchList.length; ++i2)
									{
										if (StringUtil.matches(srchList[i2], text.trim()))
										{
											contains = true;
											break;
										}
									}
								}
										
								if (contains)
								{
									lengths[0] = -1;
									lengths[1] = -1;
								}
								else
								{
									// Otherwise the whole of group 2 is shown.
									lengths[0] = 0;
									lengths[1] = (short) asLen;
								}
							}
						}
						break;
				}
			}

			// Slice lengths are summed the same way paint and applySelection measure them.
			short otc = itemCount; // Onceki oge sayisi
			itemCount = 0;
			int clen = 0;
			
			short[] lns = null;

			for (int i = 0; this.entries != null && i < this.entries.size(); ++i)
			{
				arr = (Object[]) this.entries.elementAt(i);
				lns = (short[]) arr[1];
				clen = 0;
						
				if (lns[0] != -1 && lns[1] > lns[0])
					clen = lns[1] - lns[0];
			
				itemCount += clen;
			}

			if (itemCount > 0)
			{
				// Menuyu sifirla.
				if (updateMode == 2)
				{
					// Mode 2 leaves nothing selected; mode 1 selects the first row.
					selectedIndex = -1;
					scrollOffset = 0;
				}
				else
				{
					selectedIndex = 0;
					scrollOffset = 0;
				}

				canvas.markDirty(2359296);
			}

			if (itemCount == 0)
			{
				selectedIndex = -1;
			}

			// A shorter list requests a repaint with the wider flag value as well.
			if (itemCount < otc)
			{
				canvas.markDirty(2359418);
			}

			// Guncelleme modunu sifirla.
			updateMode = 0;
		}
	}

	/**
	 * Records where the new strings start and end in both vectors; null or empty sources leave
	 * their rows at {0, 0}.
	 */
	private static void collectCandidates(Vector values, Vector suggestions, Vector domains, int[][] baseIndices, int index)
	{
		if (values != null && values.size() != 0)
		{
			baseIndices[index][0] = suggestions.size();
			baseIndices[index + 1][0] = domains.size();

			for (int i = 0; i < values.size(); ++i)
			{
				addCandidate((String) values.elementAt(i), suggestions, domains);
			}

			baseIndices[index][1] = suggestions.size();
			baseIndices[index + 1][1] = domains.size();
		}
	}

	private static void addCandidate(String candidate, Vector suggestions, Vector domains)
	{
		if (!StringUtil.isEmpty(candidate) && candidate.length() > 2 && candidate.length() <= 2048)
		{
			String prefix = candidate.length() >= 7 ? candidate.substring(0, 7).toLowerCase() : null;
			
			if ("http://".equals(prefix))
			{
				candidate = candidate.substring(7, candidate.length());
			}

			if (StringUtil.isEmpty(candidate)) {return;}

			if (!suggestions.contains(candidate))
			{
				suggestions.addElement(candidate);
			}

			if (candidate.length() > 5 && candidate.charAt(3) == '.' && !domains.contains(candidate))
			{
				domains.addElement(candidate);
			}
		}
	}
	
	// Merge sort: vc kaynak, v hedef dizi.
	private static void sortEntries(final String[][] vc, final String[][] v, final int start, final int end, final int offset, final int compareOffset)
	{
		// Dizi aralığını hesapla.
		final int p = end - start;
		
		// Insertion sort for small ranges
		if (p < 7)
		{
			// Kücük diziler için insert sort yapılıyor.
			
			int i = start;

			// Ranges under 7 rows are insertion-sorted in place in v.
			while (i < end)
			{		
				int k = i;
						
				// Compares only the URL column, starting at compareOffset.
				while (k > start && compareFrom(v[k - 1][0], v[k][0], compareOffset) > 0)
				{
					final String[] tmp = v[k];
					v[k] = v[k - 1];
					v[k - 1] = tmp;
					k--;
				}

				++i;
			}

			return;
		}

		// Arama listesinin orta noktası hesapla, alt aralıklara ayırmak için kullanılacak.
		int mid = (start + offset + end + offset) >> 1;
		
		// Alt aralılara ayrılıyoruz.
		// Kendisi sürekli kendisini çağırarak altarayı bulacak.
		sortEntries(v, vc, start + offset, mid, -offset, compareOffset);

		// Orta noktada alt range'e.
		sortEntries(v, vc, mid, end + offset, -offset, compareOffset);
		
		// Zaten sirali ise sadece kopyala.
		if (compareFrom(vc[mid - 1][0], vc[mid][0], compareOffset) <= 0)
		{
			// When the halves are already in order they are copied across in one block.
			System.arraycopy(vc, start + offset, v, start, p);
			return;
		}
		
		// Burada merge ediliyor...
		for (int i = start, p2 = start + offset, p3 = mid; i < end; ++i)
		{		
			// Takes from the left half while it has rows and its head is not greater, which keeps
			// equal rows in their original order.
			if (p3 >= end + offset || ((p2 < mid) && (compareFrom(vc[p2][0], vc[p3][0], compareOffset) <= 0)))
					{
				v[i] = vc[p2++];
					}
			else
			{
				v[i] = vc[p3++];
			}
		}
	}
	
	// offset'ten itibaren karakter karakter karsilastir.
	private static int compareFrom(final String s1, final String s2, final int offset)
	{
		final int la = s1.length();
		final int lb = s2.length();
		
		// Minimum uzunlukta olarak hesapla.
		final int len = Math.min(la, lb);
		
		// s1 ve s2'yu hizalıyoruz.
		int i = offset;
		
		char c1, c2;
		
		// Iteration
		while (i < len)
		{
			// String'e eriş.
			c1 = s1.charAt(i);
			c2 = s2.charAt(i);
			
			if (c1 != c2)
			{
				// The first differing character decides, by its char value.
				return c1 - c2;
			}
			++i;
		}
		
		// When one string is a prefix of the other, the shorter comes first; strings no longer
		// than the offset compare by length alone.
		return la - lb;
	}
}
