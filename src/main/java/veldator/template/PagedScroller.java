package veldator.template;

import javax.microedition.lcdui.Graphics;

public final class PagedScroller {

	public static int margin = 8;

	public static int contentX;
	public static int contentY;
	public static int contentWidth;
	public static int contentHeight;

	private static int totalLength;
	private static int itemGap;

	public static int[] itemSizes;

	public int style;
	public int mode;

	public boolean enabled;
	public int focusIndex;
	public int firstVisible;
	public int lastVisible;

	public int offset = -1;

	public int arrowPadding = 2;
	public int arrowSize = margin - (arrowPadding << 1);

	public int pendingKey = -1;
	private long lastKeyTime;

	public final void initUniform(int direction, int[] bounds, int count, int itemSize, int gap, boolean fitContent, int drawMode, int focus, int scrollOffset) {
		int[] sizes = new int[count];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = itemSize;
		}
		init(direction, bounds, sizes, gap, fitContent, drawMode, focus, scrollOffset);
	}

	public final void init(int direction, int[] bounds, int[] sizes, int gap, boolean fitContent, int drawMode, int focus, int scrollOffset) {
		style = direction;
		contentX = bounds[0];
		contentY = bounds[1] + margin;
		contentWidth = bounds[2];
		contentHeight = bounds[3] - (margin << 1);
		itemSizes = sizes;
		this.itemGap = gap;
		mode = drawMode;
		enabled = true;

		if (mode == 1) {
			this.enabled = true;
		}
		focusIndex = focus;
		firstVisible = 0;

		offset = scrollOffset;

		totalLength = measureLength(this.itemSizes.length, true);

		boolean sameSize = true;
		int firstSize = this.itemSizes[0];
		for (int i = 1; i < this.itemSizes.length && sameSize; i++) {
			if (firstSize != this.itemSizes[i]) {
				sameSize = false;
			}
		}

		int availableHeight = contentHeight;
		if (totalLength <= availableHeight) {

			offset = contentY + ((availableHeight - totalLength) >> 1);
		} else {

			int visibleCount = availableHeight / (this.itemSizes[0] + gap);
			if (fitContent && sameSize) {
				int fittedHeight = visibleCount * (this.itemSizes[0] + gap);

				if (fittedHeight + this.itemSizes[0] <= contentHeight) {
					fittedHeight += this.itemSizes[0];
				} else {
					fittedHeight -= gap;
				}
				contentY += contentHeight - fittedHeight >> 1;
				contentHeight = fittedHeight;
			}
			if (offset == -1) {
				if (focus >= visibleCount - 1) {
					lastVisible = 1 + focus;
					if (lastVisible >= this.itemSizes.length) {
						lastVisible = this.itemSizes.length - 1;
					}

					offset = contentY + contentHeight - measureLength(lastVisible, false);
				} else {

					offset = contentY - measureLength(firstVisible - 1, true);
				}
			}
		}
		updateVisibleRange();
	}

	private void updateVisibleRange() {
		firstVisible = -1;
		lastVisible = this.itemSizes.length - 1;

		int itemOffset = offset;
		for (int i = 0; i < this.itemSizes.length; i++) {
			if (firstVisible == -1 && itemOffset + this.itemSizes[i] > contentY) {
				firstVisible = i;
			}
			if (itemOffset >= contentY + contentHeight) {
				lastVisible = i - 1;
				break;
			}
			itemOffset += this.itemSizes[i] + itemGap;

		}
	}

	// Sums item sizes up to and including itemCount; the gap after the last counted item is added only if includesGap
	private static int measureLength(int itemCount, boolean includesGap) {
		int length = 0;
		for (int i = 0; i <= itemCount && i < itemSizes.length; i++) {
			length += itemSizes[i];
			if (i < itemSizes.length - 1 && (i < itemCount || includesGap)) {
				length += itemGap;
			}
		}
		return length;
	}

	public final void update(long timeNow) {
		if (pendingKey == -1) {
			return;
		}
		if (mode == 0 && timeNow - lastKeyTime > 400 || mode == 1) {
			moveFocus(timeNow, pendingKey);
		}
	}

	private void moveFocus(long timeNow, int rawKey) {
		lastKeyTime = timeNow;
		pendingKey = rawKey;

		if (mode == 0) {
			if (pendingKey == 0) {
				if (focusIndex < itemSizes.length - 1) {
					focusIndex ++;
					GameWorld.shakeOffset = 10;
				}
				if (totalLength > contentHeight && focusIndex >= lastVisible) {
					lastVisible = 1 + focusIndex;
					if (lastVisible > itemSizes.length - 1) {
						lastVisible = itemSizes.length - 1;
					}
				} else if (focusIndex < lastVisible - 1 || offset + measureLength(lastVisible, false) <= (contentY + contentHeight)) {
					return;
				}
				offset = contentY + contentHeight - measureLength(lastVisible, false);

				int relOffset = measureLength(focusIndex - 1, true);
				if(offset + relOffset < contentY) {
					offset = contentY - relOffset;
				}
				if (offset > contentY) {
					offset = contentY;
				}
			} else if (pendingKey == 1) {
				if (focusIndex > 0) {
					focusIndex--;
					GameWorld.shakeOffset = 10;
				}
				if (totalLength > contentHeight && focusIndex <= firstVisible) {
					firstVisible = focusIndex - 1;
					if (firstVisible < 0) {
						firstVisible = 0;
					}
				} else if (focusIndex != firstVisible + 1 || offset + measureLength(firstVisible - 1, false) >= contentY) {
					return;
				}

				offset = contentY - measureLength(firstVisible - 1, true);

				int relOffset = measureLength(focusIndex, false);
				if(offset + relOffset > contentY + contentHeight) {
					offset = contentY + contentHeight - relOffset;
				}

				if (offset+totalLength < contentY + contentHeight) {
					offset = contentY;
				}
			}
		} else if (mode == 1) {
			if (totalLength > contentHeight) {
				if (pendingKey == 0) {
					offset -= 2;
					if (offset + totalLength < contentY + contentHeight) {
						offset = contentY + contentHeight - totalLength;
					}
				} else if (pendingKey == 1) {
					offset += 2;
					if (offset > contentY) {
						offset = contentY;
					}
				}
			}
		}
		updateVisibleRange();
	}

	public final void keyPressed(char c, long timeNow) {
		pendingKey = -1;
		switch (c) {
			case '\u0006':
			case '8':
				moveFocus(timeNow, 0);
				break;
			case '\u0005':
			case '2':
				moveFocus(timeNow, 1);
		}
	}

	public final void cancelKey() {
		pendingKey = -1;
	}

	public final int getFirstItemTop() {
		int y = offset;
		for (int i = 0; i < firstVisible; i++) {
			y += itemSizes[i] + itemGap;
		}
		return y;
	}

	public static int getItemSize(int index) {
		return itemSizes[index] + itemGap;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 176, 208);

		if (firstVisible > 0) {
			drawArrow(g, contentX + (contentWidth >> 1), contentY - margin + arrowPadding, arrowSize, true, -10754305);
		}
		if (lastVisible < itemSizes.length - 1) {
			drawArrow(g, contentX + (contentWidth >> 1), contentY + contentHeight + arrowPadding, arrowSize, false, -10754305);
		}
		g.setColor(-16777216);
	}

	private static void drawArrow(Graphics g, int x, int y, int size, boolean isUp, int color) {
		g.setColor(color);
		int apexRow = 0;
		if (!isUp) {
			apexRow = size - 1;
		}
		for (int i = 0; i < size; i++) {
			g.drawLine(x - (apexRow - i), y + i, x + (apexRow - i), y + i);
		}
	}
}
