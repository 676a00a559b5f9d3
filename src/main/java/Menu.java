/*
 * Lays out, draws and drives a popup list of MenuItem rows on the canvas, with selection,
 * scrolling and a scroll bar. The constructors take row height and ellipsis width from an owner
 * Encoder or from Theme. init sizes the row array, initLayout places the box, and clampPosition
 * keeps it on screen and decides whether it must scroll, setting maxHeight, scrollBar and the
 * thumb values. insertItem adds rows and widens the box, and paint draws the gradient, rows,
 * outline and bar. handleKey, handleDrag and handlePointer move the selection and scrollOffset.
 * Submenus are chained through nextMenu and placed beside their parent by attachTo.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class Menu {
	/**
	 * Rows by position. A slot can be null, because insertItem raises itemCount and then
	 * overwrites the slot at insertAt rather than shifting later rows.
	 */
	private MenuItem[] items;

	private int itemCount;

	private int x, y;

	private boolean highlighted;

	/**
	 * Once setFixedWidth has set this, insertItem stops widening the box to fit titles.
	 */
	private boolean widthFixed = false;

	/**
	 * Static, so the menu constructed most recently decides the truncation width for all menus.
	 */
	private static int ellipsisWidth = 0;

	int selectedIndex = 0;

	private int width = 0;

	/**
	 * 2 pixels plus one itemHeight per row. initLayout computes it from the row-count hint, and
	 * refresh recomputes it from the actual count.
	 */
	public int contentHeight = 0;

	public Menu nextMenu = null;
    public Menu parentMenu = null;
    /**
     * Visible height. It starts at two thirds of the canvas width (240 gives 160), and
     * clampPosition sets it to contentHeight when no scrolling is needed.
     */
    public int maxHeight = (THJava.instance.getCanvas().width << 1) / 3;

	/**
	 * scrollOffset is how many pixels the rows are shifted up. thumbY is the thumb's screen y, and
	 * thumbStep is how far the thumb moves for one row.
	 */
	private int scrollOffset = 0;
	private int thumbY = 0;
	private int thumbStep = 0;
	private int thumbHeight = 0;

	/**
	 * Zero means no drag is in progress, so a drag starting exactly at y 0 is never recorded.
	 */
	private int dragStartY = 0;

	private int colorTop = 0x0FA8D4;
	private int colorBottom = 0xA8DCE8;
	/**
	 * True when the thumb is dragged, which moves content with the pointer. False when the body is
	 * dragged, which reverses the direction.
	 */
	private boolean dragFromTop = false;

	public Encoder owner = null;

	/**
	 * Bit 0x01 marks an owner-measured menu from the second constructor, 0x02 a vertical gradient
	 * and 0x04 compact drawing.
	 */
	private byte flags = 0;

	private ScrollBar scrollBar = null;

	/**
	 * Built on the first paint from the size and colours at that time, then reused.
	 */
	private Image backgroundImage = null;

	/**
	 * Static and shared by every menu. Each init overwrites it, and attachTo and the hit tests
	 * read it.
	 */
	public static int itemHeight = 0;

	private static Image scrollBarImage = null;
	static {
		// A 5 by 1 opaque image made from the listed pixel colours. Owner-measured menus give it
		// to their scroll bar.
		scrollBarImage = Image.createRGBImage(new int[]{0x5A5A5A, 0x4B4B4B, 0x393939, 0x272727, 0x181818}, 5, 1, false);
	}

	public Menu(int itemCountHint, int x, int y, boolean highlight) {
		init(itemCountHint, x, y, highlight);
    }

	/**
	 * The flag is set before init so that init measures with the owner and initLayout uses x and y
	 * unchanged.
	 */
	public Menu(int itemCountHint, int x, int y, Encoder owner) {
		this.owner = owner;
		flags |= 0x01;
		init(itemCountHint, x, y, false);
    }

	/**
	 * Runs before any row is added: contentHeight comes from the hint, and clampPosition then fits
	 * the box to the screen.
	 */
	private void initLayout(int hintItemCount, int x, int y, boolean highlight) {
		if ((flags & 0x01) == 0x01) {
			this.x = x;
	        this.y = y;
		} else {
			this.x = x + Notifier.menuMargin;
			// A menu without an owner opens upward from y. For y 300, 4 rows and lineHeight 20,
			// the top is 300 - 80 - 3 = 217.
			this.y = y - hintItemCount * Theme.lineHeight - 3;
		}
        this.highlighted = highlight;
        selectedIndex = 0;
        contentHeight = 2 + hintItemCount * itemHeight;
		clampPosition();
		// Centres the scroll bar width inside a row: itemHeight 24 and bar width 10 give an offset
		// of (20 - 10) >> 1 = 5.
		if (itemHeight - 4 > Monitor.scrollBarWidth) {
			Theme.offsetX = (itemHeight - 4 - Monitor.scrollBarWidth) >> 1;
		}
	}

	/**
	 * Measures first, because initLayout and clampPosition depend on itemHeight.
	 */
	private void init(int hintItemCount, int x, int y, boolean highlight) {
		itemCount = 0;
		if (owner != null) {
			itemHeight = owner.getLineHeight() + 4;
			ellipsisWidth = owner.stringWidth("...");
		} else {
			itemHeight = Theme.lineHeight;
			ellipsisWidth = Theme.font.stringWidth("...");
		}
        // A hint of -1 allocates 10 slots.
        if (-1 == hintItemCount) {
			hintItemCount = 10;
		}
        items = new MenuItem[hintItemCount];
		initLayout(hintItemCount, x, y, highlight);
    }

	/**
	 * An out-of-range index leaves the selection unchanged.
	 */
	public final void select(int index) {
        if (index >= 0 && index < itemCount) {
            this.selectedIndex = index;
        }
    }

	public final void setFixedWidth(int newWidth) {
        this.width = newWidth;
        widthFixed = true;
		clampPosition();
    }

	/**
	 * Mode 0 repeats the one-pixel-wide image at each x across the width. Mode 1 repeats the
	 * one-pixel-high image at each y down the bar height.
	 */
	private void drawGradient(Graphics g, int startAt, int fixedAt, int size, int barSize, int mode) {
		if (mode == 0) {
			for (int x = startAt; x < startAt + size; ++x) {
				g.drawRegion(backgroundImage, 0, 0, 1, barSize, Sprite.TRANS_NONE, x, fixedAt, 0);
			}
		} else {
			for (int y = fixedAt; y < fixedAt + barSize; ++y) {
				g.drawRegion(backgroundImage, 0, 0, size, 1, Sprite.TRANS_NONE, startAt, y, 0);
			}
		}
	}

	/**
	 * Places this submenu two pixels inside the parent's right edge. It is centred vertically on
	 * the parent row's midpoint, or on the row's top for the parent's last row, allowing for the
	 * parent's scroll.
	 */
	public final void attachTo(Menu pMenu, int parentItemIndex) {
        this.x = pMenu.x + pMenu.width - 2;
        this.parentMenu = pMenu;
		this.y = parentItemIndex < pMenu.itemCount - 1 ?
			pMenu.y - pMenu.scrollOffset +  (parentItemIndex * itemHeight) + itemHeight / 2 :
			pMenu.y - pMenu.scrollOffset + (parentItemIndex * itemHeight);
		// For example, parent y 100, no scroll, row 2 of 5 and itemHeight 20 give 150. With 3 rows
		// of its own, the top is 150 - 30 - 1 = 119.
		this.y = y - ((itemCount * itemHeight) >> 1) - 1;
		clampPosition();
    }

	/**
	 * Lays the menu out again from its real row count, anchored at Theme.bottomY. It then rebuilds
	 * and reattaches each submenu.
	 */
	public final void refresh() {
        initLayout(itemCount, 0, Theme.bottomY, false);
        for (int i = 0; i < itemCount; i++) {
            MenuItem s = items[i];
            if (s != null && s.subMenu != null) {
				// initLayout runs before attachTo so that the submenu's size is current when
				// attachTo positions it against this menu.
				s.subMenu.initLayout(s.subMenu.itemCount, 0, 0, true);
                s.subMenu.attachTo(this, i);
            }
        }
    }

	/**
	 * Runs after every size or position change. It also resets scrolling, so callers lose any
	 * current scroll position.
	 */
	private void clampPosition() {

		y = Math.max(y, 0);
		// A bar and scroll of an earlier layout are dropped; the branches below build what this
		// one needs.
		scrollBar = null;
		scrollOffset = 0;
		// Keeps 8 pixels for the bar and outline. With canvas 240, width 200 and x 50, 258 > 240
		// moves x to 32. If x would fall below 10, x is pinned at 10 and the width shrinks
		// instead.
		if (x + width + 8 > THJava.instance.getCanvas().width) {
			x = THJava.instance.getCanvas().width - width - 8;
			if (x < 10) {
				x = 10;
				width = THJava.instance.getCanvas().width - x - 8;
			}
		}
		if ((flags & 0x01) == 0x01) {
			// Owner-measured menus that would pass the available height, less one line and 8
			// pixels, are cut short at that limit and get a bar.
			if (this.y + this.contentHeight > THJava.instance.getCanvas().getAvailableHeight() - Theme.lineHeight - 8) {
				// For available height 300, lineHeight 20 and y 150, maxHeight is capped at 122.
				this.maxHeight = Math.min(this.maxHeight, THJava.instance.getCanvas().getAvailableHeight() - Theme.lineHeight - 8 - y);
				this.thumbY = this.y;
				// Thumb size scales with the visible fraction, and each row moves the thumb by
				// thumbStep. For example, maxHeight 100, content 200 and row 20 give a thumb of 50
				// and a step of 10. contentHeight is at least 2, so these divisions are never by
				// zero, and the step is at least 1 so that drags can divide by it.
				this.thumbHeight = (this.maxHeight * this.maxHeight) / this.contentHeight;
				this.thumbStep = Math.max(1, (this.itemHeight * this.maxHeight) / this.contentHeight);
				this.scrollBar = new ScrollBar(x + width + 2, y, 6, maxHeight - 1);
				scrollBar.setImage(scrollBarImage);
			}
		}
		// The vertical cap is derived from the canvas width. A menu without an owner is then moved
		// to end just above Theme.bottomY.
		if (contentHeight > (THJava.instance.getCanvas().width << 1) / 3) {
			this.maxHeight = (THJava.instance.getCanvas().width << 1) / 3;
			if ((flags & 0x01) != 0x01) {
				this.y = Theme.bottomY - this.maxHeight - 1;
			}
			this.thumbY = this.y;
			this.thumbHeight = (this.maxHeight * this.maxHeight) / this.contentHeight;
			this.thumbStep = Math.max(1, (this.itemHeight * this.maxHeight) / this.contentHeight);
			this.scrollBar = new ScrollBar(x + width + 2, y, 6, maxHeight - 1);
			if ((flags & 0x01) == 0x01) {
				scrollBar.setImage(scrollBarImage);
			}
		} else if (scrollBar == null) {
			// After clampPosition, maxHeight differs from contentHeight only in the branches that
			// create scrollBar.
			this.maxHeight = contentHeight;
			// Pulls the box up so that its bottom does not pass Theme.maxY.
			this.y = Math.min(this.y, Theme.maxY - this.maxHeight);
		}
	}

	public final void add(int commandId, Record data, int insertAt) {
		insertItem(commandId, data.title, data, ' ', insertAt, null, null);
    }

	public final MenuItem add(int commandId, String title, int insertAt, Menu subMenu) {
		return insertItem(commandId, title, null, ' ', insertAt, subMenu, null);
    }

	public final void add(int commandId, String title, char accel, int insertAt, Menu subMenu) {
		insertItem(commandId, title, null, accel, insertAt, subMenu, null);
	}

	public final void addLink(String titleBase, int insertAt, Image image) {
		// The command id is always 138.
		insertItem(138, titleBase, null, ' ', insertAt, null, image);
	}

	/**
	 * Returns the stored row, or null when insertAt is not below the raised itemCount. In that
	 * case nothing is stored, but the count still grows.
	 */
	private MenuItem insertItem(int commandId, String title, Record data, char charAccel, int insertAt, Menu subMenu, Image image) {
		itemCount++;
		// Keeps at least one spare slot and grows by a quarter plus one, so 10 slots become 13.
		if (itemCount > this.items.length - 1) {
		    int newSize = this.items.length + (this.items.length >> 2) + 1;
			MenuItem[] newBuffer  = this.items;
		    this.items  = new MenuItem[newSize];
			System.arraycopy(newBuffer, 0, this.items, 0, newBuffer.length);
		}
		if (insertAt < itemCount) {
			if (data == null) {
				this.items[insertAt] = new MenuItem(commandId, title, charAccel, null, subMenu, image, false, 0);
			} else {
				boolean hasArrow = false;
				// Record rows get an arrow only when the canvas has an arrow image and the
				// record's type is 1.
				if (THJava.instance.getCanvas().arrowImage != null && data.type == 1) {
					hasArrow = true;
				}
				String shortText;
				if (owner != null) {
					shortText = data.title;
				} else {
					// Menus without an owner cut record titles to the width less 12 pixels and the
					// arrow width, ending them with the ellipsis.
					shortText = Utils.truncate(data.title, width - 12 - (hasArrow ? THJava.instance.getCanvas().arrowImage.getWidth() : 0), Theme.font, ellipsisWidth);
				}
				this.items[insertAt] = new MenuItem(commandId, shortText, ' ', data, subMenu, null, hasArrow, 1);
			}
			if (!this.widthFixed) {
				int w;
				if (owner != null) {
					w = owner.stringWidth(title);
				} else {
					w = Theme.font.stringWidth(title);
				}
				// Room for the accelerator column. An accelerator 6 wide with minCharWidth 10
				// gives 4 + 10, so an 80-pixel title needs width 94, plus 5 with a submenu.
				int accelMargin = 4 + Math.max(Theme.charFont.charWidth(charAccel) + 2, Monitor.minCharWidth);
				if (this.width < accelMargin + w) {
					this.width = accelMargin + w;
					if (subMenu != null) {
						this.width += 5;
					}
					clampPosition();
				}
			}
			// Runs on every successful insert and keeps the right edge plus 9 pixels within the
			// usable width, with x never negative.
			this.x = Math.min(this.x, THJava.instance.getCanvas().getUsableWidth() - width - 8 - 1);
			this.x = Math.max(this.x, 0);
			return this.items[insertAt];
		} else {
			return null;
		}
    }

	/**
	 * Saves the caller's clip, draws inside the box and restores the clip at the end.
	 */
	public final void paint(Graphics g) {
		ClipRegion c = new ClipRegion(0,0,0,0);
		c.left = (short)g.getClipX();
		c.right = (short)(c.left + g.getClipWidth());
		c.top = g.getClipY();
		c.bottom = c.top + g.getClipHeight();
        int r, b;
		// Once highlighted, the top colour stays changed; it only takes effect if backgroundImage
		// has not been built yet.
		if (highlighted) {
			colorTop = 0x0156A5;
		}
		// Compact menus clip one pixel inside the top and bottom, which leaves out the outline
		// rows.
		if ((flags & 0x04) == 0x04){
			g.setClip(x - 1, y + 1, width+ 10,maxHeight-2);
		} else {
			g.setClip(x - 1, y - 1, width+ 10,maxHeight+2);
		}
		// A vertical-gradient menu caches a 1 by maxHeight column, and any other menu caches a
		// (width + 6) by 1 row; drawGradient then repeats it across the box.
		if (backgroundImage == null) {
			if ((flags & 0x02) == 0x02) {
				backgroundImage = Image.createImage(1, maxHeight);
				Notifier.fillGradient(backgroundImage.getGraphics(), 0, 0, 1, maxHeight, colorTop, colorBottom, 0, 0, 0);
			} else {
				backgroundImage = Image.createImage(width+6, 1);
				Notifier.fillGradient(backgroundImage.getGraphics(), 0, 0, width+6,1, colorTop, colorBottom, 0, 0, 1);
			}
		}
		g.setFont(Theme.font);
		if ((flags & 0x02) == 0x02) {
			drawGradient(g, x + 1, y + 1, width + 6, maxHeight - 2, 0);
		} else {
			drawGradient(g, x + 1, y + 1, width + 6, maxHeight - 2, 1);
		}
		for (int i = 0; i < itemCount; ++i) {
			if (items[i] != null) {
				if (scrollBar != null) {
					// Rows start 4 pixels below the top and are shifted by scrollOffset. Rows
					// outside the box are hidden by the clip.
					items[i].paint(x + 1, y - scrollOffset + 1 + i * itemHeight + 3,
						width + 6, (selectedIndex == i), g, width);
				} else {
					int addon;
					if ((flags & 0x04) == 0x04) {
						addon = 6;
					} else {addon = 10;}
					items[i].paint(x + 1, y - scrollOffset + 1 + i * itemHeight + 3,
						width + addon, (selectedIndex == i), g, width);
				}
			}
		}
		r = x + width;
		b = y + maxHeight;
		// A two-pixel bevelled frame on all four sides, skipped in compact mode.
		if ((flags & 0x04) != 0x04){
			/* Draw outline. */
			g.setColor(0x818284);
			g.drawLine(x, y - 1, r + 7, y - 1);
			g.drawLine(x - 1, y, x - 1, b - 1);
			g.setColor(0x4B4B4E);
			g.drawLine(x, y, r + 7, y);
			g.drawLine(x, y, x, b - 1);
			g.setColor(0xC2C3C3);
			g.drawLine(x, b, r + 7, b);
			g.setColor(0x818284);
			g.drawLine(x, b - 1, r + 7, b - 1);
			g.setColor(0xA8A6A6);
			g.drawLine(r + 7, y, r + 7, b - 1);
			g.setColor(0xECECEC);
			g.drawLine(r + 8, y, r + 8, b - 1);
		}
		// Relies on scrollBar being set whenever the visible height differs from the content
		// height.
		if (contentHeight != maxHeight) {
			scrollBar.setThumb(x + width + 2, thumbY, 6, thumbHeight);
			scrollBar.paint(g,0,0);
		}
        g.setClip(c.left, c.top, c.width(), c.height());
    }

	/**
	 * Returns true for up, down, left, right and fire, and false for any other key, so the caller
	 * can handle it.
	 */
	public final boolean handleKey(int key) {
        switch (key) {
            case Canvas.UP:
				// Up and down move the selection and wrap around at both ends.
				--selectedIndex;
				THJava.instance.getCanvas().resetIdle();
				if (selectedIndex < 0) {
					selectedIndex = itemCount - 1;
				}
				ensureSelectedVisible();
				return true;
            case Canvas.RIGHT:
            case Canvas.FIRE:
                // An empty slot does nothing.
                if (items[selectedIndex] != null) {
                    items[selectedIndex].handleKey(key);
                }
				return true;
            case Canvas.DOWN:
				THJava.instance.getCanvas().resetIdle();
				++selectedIndex;
				if (selectedIndex >= itemCount) {
					selectedIndex = 0;
				}
				ensureSelectedVisible();
				return true;

            case Canvas.LEFT:
                // Left closes this submenu. It walks the chain from the top menu to the menu whose
                // nextMenu is this one, unlinks it, and makes that menu current. The top menu
                // itself stays open.
                Menu menu = Notifier.topMenu;
                if (this == Notifier.topMenu) {
                    return true;
                }
                while (menu.nextMenu != this) {
                    menu = menu.nextMenu;
                }
                menu.nextMenu = null;
                Notifier.currentMenu = menu;
				return true;
		}
		return false;
	}

	/**
	  * @return	true	handled, don't do anything else
	  *				false	not processed, fallthrough
	  */
    final boolean handleDrag(int x, int y) {
		// Consumes every drag while a scroll bar exists. The first drag after a press records its
		// start, inside the thumb or inside the body.
		if (scrollBar != null) {
			if (dragStartY == 0) {
				if (x > scrollBar.left && x < scrollBar.right &&
						y > scrollBar.thumb.top && y < scrollBar.thumb.bottom) {
					dragFromTop = true;
					dragStartY = y;
				} else if (x > this.x && x < this.x + width && y > this.y && y < this.y + maxHeight) {
					dragFromTop = false;
					dragStartY = y;
				}
			} else {
				int delta;
				// Moves in whole thumb steps. With thumbStep 10, itemHeight 20, start 100 and y
				// 127 on the thumb, factor 2 moves the thumb 20 and scrolls 40, and the start
				// becomes 120, keeping the remainder.
				if (y > scrollBar.top && y < scrollBar.bottom && (Math.abs(delta = y - dragStartY) > thumbStep)) {
					delta = dragFromTop ? delta : -delta;
					int factor = delta / thumbStep;
					thumbY += thumbStep * factor;
					scrollOffset += itemHeight * factor;
					/* Set startY to current value minus remainder from delta calculations. */
					dragStartY = y - (y - dragStartY) % thumbStep;
					/* Scroll Up. */
					if (scrollOffset <= 0) {
						scrollOffset = 0;
						thumbY = this.y;
					/* Scroll Down. */
					} else if (scrollOffset >= this.contentHeight - this.maxHeight + 2) {
						// The largest offset is contentHeight - maxHeight + 2, for example 102 for
						// 200 and 100, and the thumb is then pinned to the bottom of the bar.
						scrollOffset = this.contentHeight - this.maxHeight + 2;
						thumbY = this.y + this.maxHeight - 1 - this.thumbHeight;
					}
					THJava.instance.getCanvas().repaint();
				}
			}
			return true;
		}
		return false;
	}

	/**
	  * @return	true	handled, don't do anything else
	  *				false	not processed, fallthrough
	  */
	final boolean handlePointer(int x, int y, boolean pressed) {

		// A press inside the bar starts a thumb drag, and any other press clears drag state. Every
		// press is consumed.
		if (pressed) {
			if (scrollBar != null) {
				if (x > scrollBar.left && x < scrollBar.right && y > scrollBar.top && y < scrollBar.bottom) {
					dragFromTop = true;
					dragStartY = y;
				} else {
					dragStartY = 0;
				}
			}
			return true;
		} else {
			// A release that ends a drag does not select a row.
			if (this.dragStartY != 0) {
				this.dragStartY = 0;
				return true;
			}

			// While scrolling, a release above the screen or below Theme.bottomY in the menu's
			// column acts as up or down.
			if (contentHeight != this.maxHeight && x >= this.x && x < this.x + this.width + (scrollBar == null ? 8 : 0)) {
				if (y <= 0) {
					return handleKey(Canvas.UP);
				} else if (y > Theme.bottomY) {
					return handleKey(Canvas.DOWN);
				}
			}

			if (x >= this.x && x < this.x + this.width + (scrollBar == null ? 8 : 0) && y >= this.y && y < this.y + this.maxHeight) {
				// Converts y to a row, capped at the last one. With this.y 100, scrollOffset 40,
				// itemHeight 20 and y 130, (130 - 62) / 20 gives row 3.
				selectedIndex = Math.min((y - (this.y - scrollOffset + 2)) / itemHeight, itemCount - 1);
				return handleKey(Canvas.FIRE);
			}
			return false;
		}
	}

    /**
     * Works only when the menu scrolls. The first and last rows snap to the ends; other rows
     * scroll just enough to show them, moving the thumb by one step for a one-row move.
     */
    private void ensureSelectedVisible() {

		if (this.contentHeight != this.maxHeight) {
			/* Scroll up. */
			if (selectedIndex == 0) {
				scrollOffset = 0;
				thumbY = this.y;
				return;
			}
			/* Scroll down. */
			if (selectedIndex + 1 == itemCount) {
				scrollOffset = this.contentHeight - this.maxHeight + 2;
				thumbY = this.y + this.maxHeight - 1 - this.thumbHeight;
			}
			else if (selectedIndex * itemHeight + 1 - scrollOffset < 0) {
				scrollOffset = selectedIndex * itemHeight + 1;
				thumbY -= thumbStep;
				return;
			} else if ((selectedIndex + 1) * itemHeight + 1 - scrollOffset > this.maxHeight) {
				// For itemHeight 20 and maxHeight 100 with no scroll, row 5 ends at 121 > 100, so
				// the offset becomes 120 - 100 + 1 = 21.
				scrollOffset = (selectedIndex + 1) * itemHeight - this.maxHeight + 1;
				thumbY += thumbStep;
			}
		}
    }

	/**
	 * Fires the row whose accelerator is c, as fire on it would; rows without one never match.
	 */
	final boolean fire(char c) {
		// Rows are searched in order, so the first row with a matching accelerator wins.
		for (int i = 0; i < itemCount; i++) {
			if (c != ' ' && items[i] != null && items[i].accel == c) {
				selectedIndex = i;
				items[i].handleKey(Canvas.FIRE);
				return true;
			}
		}
		return false;
	}

	/**
	 * The cached background follows this flag on the first paint, so setting it later changes only
	 * how the cached image is repeated.
	 */
	final void useVerticalGradient() {
        flags |= 0x02;
    }

    /**
     * Besides changing the clip and outline, compact mode narrows rows without a scroll bar from
     * width + 10 to width + 6.
     */
    final void setCompact() {
		flags |= 0x04;
    }
}
