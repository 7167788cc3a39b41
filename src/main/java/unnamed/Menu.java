package unnamed;

import game.HG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Menu
{
	private static final int NONE = -1;
	
	/** Current state id */
	public int stateId = NONE;
	/** Layout mode read from the state data */
	public int mode = NONE;
	/** Per-state menu data loaded from the menu table */
	private static byte[][] stateData = null;

	/** Numeric state argument */
	private int stateArg = NONE;
	/** User-attached data */
	private Object userData = null;
	/** Menu title text */
	private String title = null;
	/** Cached text layout of the title */
	private int[] titleLines = null;
	/** Whether to render this menu */
	public boolean visible = true;
	
	// layout properties
	/** Total height of all items (internal) */
	private int contentHeight;
	/** Top edge of layout area */
	public int marginTop;
	/** Left edge of layout area */
	public int marginLeft;
	/** Right edge of layout area */
	public int marginRight;
	/** Bottom edge of layout area */
	public int marginBottom;

	// viewport properties
	/** Usable top edge of viewport */
	private int viewTop;
	/** Usable left edge of viewport */
	public int viewLeft;
	/** Usable right edge of viewport */
	public int viewRight;
	/** Usable bottom edge of viewport */
	private int viewBottom;
	/** Usable viewport width */
	public int viewWidth;
	/** Usable viewport height */
	private int viewHeight;
	
	// scrolling
	/** [Scrolling] Whether there is more content below viewport */
	public boolean canScrollDown;
	/** [Scrolling] Whether there is more content above viewport */
	public boolean canScrollUp;
	/** [Scrolling] Whether currently scrolling (animating) */
	private boolean scrolling;
	/** Active scroll velocity (pixels per frame) */
	private int scrollVelocity;
	/** Scroll target position */
	private int scrollTarget;
	/** Current scroll position (pixels from content top) */
	private int scrollPos;
	
	// soft keys
	/** Command sent by the left softkey (NONE = activate the selected item) */
	public int leftKey;
	/** Argument for the left softkey command */
	public int leftKeyArg;
	/** Command sent by the right softkey (NONE = go back in history) */
	public int rightKey;
	/** Argument for the right softkey command */
	public int rightKeyArg;
	/** Command sent by the fire key (NONE = activate the selected item) */
	private int selectedAction;
	/** Result reported for the right softkey while a right command is set */
	public int rightResult;
	/** Result reported for the left softkey while a left command is set */
	public int leftResult;
	
	/** Currently focused item index (-1 = none) */
	private int selectedIdx;
	/** Number of items in this menu */
	private int itemCount;
	/** Item list storage */
	private Sprite[] items;

	/** Parent state stack for back/forward menu history navigation */
	private Stack stateStack;
	/** Cumulative y-offset of each item within content area */
	private int[] itemOffsets;
	/** {@code true} after initial layout pass completes */
	private boolean laidOut;

	// shared state
	/** Current clip region X origin */
	public static int clipOldX;
	/** Current clip region Y origin */
	public static int clipOldY;
	/** Current clip region vertical center */
	public static int clipCenterY;
	/** Current clip region width */
	public static int clipOldWidth;
	/** Current clip region height */
	public static int clipOldHeight;
	/** Cached word-wrap layout for body text */
	private static int[] textCache;
	/** Whether text cache is valid for current scroll position */
	private static boolean textCacheValid;

	/** Read menu data from binary state table */
	public static void loadStateData()
	{
		if (stateData != null) {
			return;
		}
		DataInputStream inputStream = null;
		try {
			inputStream = new DataInputStream(MathUtil.openResource("/mt"));
			int objCount;
			// The first byte of the table is the state count, and stateData is indexed by state
			// id. A count byte of 0x80 or above reads as a negative length and throws.
			stateData = new byte[objCount = inputStream.readByte()][];
			for (int currentObj = 0; currentObj < objCount; currentObj++)
			{
				byte header = inputStream.readByte();
				byte tileCount = inputStream.readByte();
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				outputStream.write(header);
				outputStream.write(tileCount);
				for (int n = 1; n <= tileCount; n++)
				{
					byte paletteCount = inputStream.readByte();
					// The byte after the count is written before the count, so each stored entry
					// puts those two bytes in swapped order.
					outputStream.write(inputStream.read());
					outputStream.write(paletteCount);
					// The count byte appears to include a three-byte header, so a count of 3 or
					// less copies no four-byte records. For example, a count of 5 copies two
					// records, which is eight bytes.
					for (int u = 3; u < paletteCount; u++)
					{
						outputStream.write(inputStream.read());
						outputStream.write(inputStream.read());
						outputStream.write(inputStream.read());
						outputStream.write(inputStream.read());
					}
				}
				stateData[currentObj] = outputStream.toByteArray();
			}
		}
		catch (Throwable e)
		{
			// If reading fails, stateData keeps whatever rows were filled so far, and later rows
			// stay null. changeState skips null rows, and because stateData is no longer null the
			// load is never retried.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// If open failed, inputStream is still null here, and the NullPointerException
				// that follows is swallowed.
				inputStream.close();
			}
			catch (Throwable t)
			{
			}
		}
	}

	/** Create an empty menu */
	public Menu()
	{
		reset();
	}

	/** Create a menu from static state data */
	public Menu(int stateId)
	{
		changeState(stateId, NONE, false);
	}

	/** Clear current state and initialize default properties */
	private void reset()
	{
		setTitle(null);
		marginRight = marginBottom = marginLeft = marginTop = 0;
		viewWidth = viewHeight = 0;
		canScrollUp = canScrollDown = false;
		leftResult = 0;
		leftKey = NONE;
		rightResult = 0;
		rightKey = NONE;
		leftKeyArg = rightKeyArg = NONE;
		selectedAction = NONE;
		selectedIdx = NONE;
		scrollPos = 0;
		scrollTarget = 0;
		mode = 1;
		visible = true;
		itemOffsets = null;
		laidOut = false;
		itemCount = 0;
		items = new Sprite[8];
		textCacheValid = false;
	}

	/** Calculate view, scrolling, clipping, etc */
	public final void layout()
	{
		if (!laidOut)
		{
			// This array has one more slot than there are items. computeOffsets stores the total
			// content height in the last slot, and the down-key check reads
			// itemOffsets[selectedIdx + 1].
			itemOffsets = new int[itemCount + 1];
			contentHeight = 0;
			RenderUtil.layoutItems(this);
			// The view keeps a 24-pixel gutter inside every margin. On screens shorter than 220
			// pixels, mode 4 gives up the top gutter and uses a third of sprite 4's height at the
			// bottom instead.
			viewTop = marginTop + 24;
			viewBottom = Gfx.viewHeight - marginBottom - 24;
			viewLeft = marginLeft + 24;
			viewRight = Gfx.viewWidth - marginRight - 24;
			if (mode == 4 && Gfx.viewHeight < 220)
			{
				int sbh = Gfx.getSpriteHeight(4) / 3;
				viewTop = marginTop;
				viewBottom = Gfx.viewHeight - marginBottom - sbh;
			}
			// viewport
			viewWidth = viewRight - viewLeft;
			viewHeight = viewBottom - viewTop;
			for (int i = 0; i < itemCount; i++)
			{
				items[i].setOwner(this);
				items[i].update();
			}
			// scrollable content
			computeOffsets();
			// Only canScrollDown is set here. updateScroll recomputes both flags on every frame
			// after this.
			if (contentHeight > viewHeight)
			{
				canScrollDown = true;
				canScrollUp = false;
			}
			RenderUtil.setupItem(this);
			// select default item if necessary
			if (selectedIdx == NONE)
			{
				selectedIdx = findDefaultFocus();
			}
			// laidOut must be true before moveFocus runs, or moveFocus only stores the index and
			// never sets scrollPos.
			laidOut = true;
			// remember selected item to scroll to it
			int moveFocusToIdx = selectedIdx;
			// clamp the focus to the focusable range
			moveFocus(moveFocusToIdx, NONE);
			// Setting scrollTarget to scrollPos means the first frame starts at rest instead of
			// easing in.
			scrollTarget = scrollPos;
		}
	}

	/**
	 * Rebuilds the layout while keeping the focus and the scroll target. The focus is restored
	 * again because layout() recomputes the default focus only while the index is NONE.
	 */
	public final void relayout()
	{
		int i = selectedIdx;
		int t = scrollTarget;
		laidOut = false;
		layout();
		moveFocus(i, NONE);
		scrollTarget = t;
	}

	/** Shrink the view around content that is shorter than it */
	public final void centerContent(int d)
	{
		// The 2 pixels are slack that always stays between the content and the view edges. For
		// example, a view of 100 with content of 60 takes off dy = 38, so each side moves in by
		// 19.
		if (contentHeight + 2 >= viewHeight)
		{
			return;
		}
		int dy = viewHeight - contentHeight - 2;
		viewHeight -= dy;
		dy /= 2;
		viewTop += dy;
		marginTop += dy;
		viewBottom -= dy;
		marginBottom -= dy;
	}

	/**
	 * Clear current state and restore from static state data
	 */
	public final void setState(int state, boolean dispose)
	{
		changeState(state, NONE, false);
	}

	/**
	 * Clear current state and restore from static state data for a given numeric
	 * argument
	 */
	public final void setStateWithArg(int state, int stateArg)
	{
		changeState(state, stateArg, true);
	}

	public final void changeState(int state, int stateArg, boolean dispose)
	{
		try
		{
			int oldStateId = stateId;
			// push state
			if (dispose && oldStateId != NONE)
			{
				if (stateStack == null)
				{
					stateStack = new Stack();
				}
				Integer _stateId = new Integer(stateId), _stateArg = new Integer(
					this.stateArg), sel = new Integer(selectedIdx);
				stateStack.push(new Object[]
					{_stateId, _stateArg, sel, userData});
			}
			// reset() clears userData only through popState, so userData carries across
			// changeState calls unless it is restored.
			reset();
			stateId = state;
			this.stateArg = stateArg;
			// read-in data from default state if any
			if (state != NONE && stateData[state] != null)
			{
				DataInputStream inputStream = new DataInputStream(
					new ByteArrayInputStream(stateData[state]));
				mode = inputStream.readByte();
				ObjectReader.readItems(this, inputStream);
			}
			// init custom state
			RenderUtil.handleEvent(this, state);
			// prepare to paint
			layout();
		}
		catch (Exception e)
		{
			// Any failure while loading a state is swallowed, and the menu stays in a partly reset
			// state.
		}
	}

	/** Return to the last state */
	public final void popState()
	{
		// With no history left, leaving the screen is handed to HG instead.
		if (stateStack == null || stateStack.size() <= 0)
		{
			HG.popScreen();
			return;
		}
		Object array[] = (Object[]) stateStack.pop();
		int i = ((Integer) array[0]).intValue();
		changeState(i, ((Integer) array[1]).intValue(), false);
		// Focus and scroll are restored after the new state is laid out. moveFocus clamps the
		// saved index into the focusable range.
		moveFocus(((Integer) array[2]).intValue(), NONE);
		userData = array[3];
		scrollTarget = scrollPos;
	}

	/** Whether there is a previous menu state to pop */
	private boolean hasHistory()
	{
		return stateStack != null && stateStack.size() > 0;
	}

	/**
	 * Whether state 6 is anywhere in the history stack
	 */
	public final boolean stackContains(int state)
	{
		if (stateStack != null)
			for (int i = stateStack.size(); --i >= 0;)
			{
				Object[] entry = (Object[]) stateStack.elementAt(i);
				if (((Integer) entry[0]).intValue() == 6) return true;
			}
		return false;
	}

	/** Set the menu title text */
	public final void setTitle(String title)
	{
		this.title = title;
		this.titleLines = null;
	}

	/** Get the menu title text */
	public final String getTitle()
	{
		return title;
	}

	/** Get the result for the left softkey */
	public final int getLeftResult()
	{
		Sprite selectedItem = getSelectedItem();
		if (leftKey != Menu.NONE) return leftResult;
		// Returns 1 for "select" when the focused item is focusable.
		return selectedItem != null && selectedItem.isFocusable() ? 1 : Menu.NONE;
	}

	/** Get the result for the right softkey */
	public final int getRightResult()
	{
		if (rightKey != Menu.NONE) return rightResult;
		// Returns 2 for "back" when there is history to pop.
		return hasHistory() ? 2 : Menu.NONE;
	}

	/** Add an item to the end of the item list */
	public final void addItem(Sprite item)
	{
		if (itemCount >= items.length)
		{
			// The array grows by 4 each time. The item at index runs from 0 to itemCount, and an
			// index above that leaves a null gap.
			Sprite array1[] = new Sprite[items.length + 4];
			System.arraycopy(items, 0, array1, 0, items.length);
			items = array1;
		}
		items[itemCount++] = item;
	}

	/** Insert an item at a specified index in the item list */
	public final void insertItem(Sprite item, int index)
	{
		if (itemCount >= items.length)
		{
			Sprite array1[] = new Sprite[items.length + 4];
			System.arraycopy(items, 0, array1, 0, items.length);
			items = array1;
		}
		for (int idx = itemCount++; idx > index; idx--)
		{
			items[idx] = items[idx - 1];
		}
		items[index] = item;
	}

	/** Get the item at a given list index */
	public final Sprite getItem(int index)
	{
		return items[index];
	}

	/** Get the number of items */
	public final int getItemCount()
	{
		return itemCount;
	}

	/** Get the item under focus */
	public final Sprite getSelectedItem()
	{
		// This bounds check uses the capacity, not itemCount, so a slot past the items can come
		// back null.
		if (selectedIdx < 0 || selectedIdx >= items.length)
		{
			return null;
		}
		return items[selectedIdx];
	}

	/** Whether the item is large enough to consider for default focus */
	private boolean isLargeItem(int idx)
	{
		// An item counts if it is focusable, or if it fills more than a third of the view.
		return items[idx].isFocusable()
			|| items[idx].getHeight() > viewHeight / 3;
	}

	/** Find the first item with large enough height for focus purposes */
	private int findDefaultFocus()
	{
		int sum = 0, defaultFocus = 0;
		for (int i = 0; i < itemCount; i++)
		{
			sum += items[i].getHeight();
			// The first item qualifies when it is large, or when the items so far reach past a
			// third of the view. With no items, the result is 0.
			if (isLargeItem(i) || sum > viewHeight / 3)
			{
				defaultFocus = i;
				break;
			}
		}
		return defaultFocus;
	}

	/** Move focus to an item with a given list index */
	private void moveFocus(int toIdx, int keyCode)
	{
		if (itemCount <= 0 || toIdx >= itemCount)
		{
			return;
		}
		// The focus is kept between the first and last qualifying items, so a short header or
		// footer at either end cannot take focus.
		int firstIdx = findDefaultFocus(), lastIdx, sum = 0;
		lastIdx = itemCount - 1;
		for (int i = lastIdx; i >= 0; i--)
		{
			sum += items[i].getHeight();
			if (isLargeItem(i) || sum > viewHeight / 3)
			{
				lastIdx = i;
				break;
			}
		}
		if (toIdx < firstIdx) toIdx = firstIdx;
		if (toIdx >= lastIdx) toIdx = lastIdx;
		if (!laidOut)
		{
			selectedIdx = toIdx;
			return;
		}
		// This reads the old selectedIdx, which must be a valid index once layout has run.
		Sprite from = items[selectedIdx];
		Sprite to = items[toIdx];
		int oldSelIdx = selectedIdx;
		selectedIdx = toIdx;

		if (oldSelIdx != toIdx)
		{
			from.update();
			to.update();
			computeOffsets();
		}
		if (to.isFocusable())
		{
			// A focusable target is centred in the view. A non-focusable one is entered at its top
			// edge, or at its bottom edge when moving up by one, so reading can scroll on from
			// there.
			scrollPos = itemOffsets[toIdx] + to.getHeight() / 2;
		}
		else if (from.isFocusable())
		{
			scrollPos = itemOffsets[toIdx];
			if (oldSelIdx == toIdx + 1 && keyCode == 2)
			{
				scrollPos += to.getHeight();
			}
		}
		// scrollPos is the content y shown at the view centre, so it ranges from viewHeight/2 to
		// contentHeight - viewHeight/2. The lower bound wins when the content is shorter than the
		// view.
		if (scrollPos > contentHeight - viewHeight / 2)
		{
			scrollPos = contentHeight - viewHeight / 2;
		}
		if (scrollPos < viewHeight / 2)
		{
			scrollPos = viewHeight / 2;
		}
		textCacheValid = false;
	}

	/** Let the item at the index handle activation; returns whether it did */
	private boolean activateItem(int i)
	{
		return items[i].activate();
	}

	/** Calculate current scrolling */
	public final void updateScroll()
	{
		if (scrollVelocity != 0)
		{
			scrollTarget += scrollVelocity;
			// Velocity decays to 8/10 each frame. For example, 20 becomes 16 and then 12, and
			// integer division takes it to 0.
			scrollVelocity = (scrollVelocity << 3) / 10;
			if (scrollTarget > contentHeight - viewHeight / 2)
			{
				scrollTarget = contentHeight - viewHeight / 2;
			}
			if (scrollTarget < viewHeight / 2)
			{
				scrollTarget = viewHeight / 2;
			}
			scrollPos = scrollTarget;
			textCacheValid = false;
		}
		else
		{
			int p = scrollPos;
			// A gap of ±1 is closed at once. Halving alone would truncate to 0 and never arrive.
			if (scrollTarget - p == 1)
			{
				--scrollTarget;
			}
			if (scrollTarget - p == -1) ++scrollTarget;
			// The target moves halfway toward scrollPos each frame. Drawing uses scrollPos, so
			// this only drives the scrolling flag and the arrows.
			scrollTarget += (p - scrollTarget) / 2;
			scrolling = scrollTarget != scrollPos;
			if (scrolling)
			{
				textCacheValid = false;
			}
			canScrollDown = canScrollUp = true;
			if (scrollTarget <= viewHeight / 2)
			{
				canScrollUp = false;
			}
			if (scrollTarget >= contentHeight - viewHeight / 2)
			{
				canScrollDown = false;
			}
			if (viewHeight > contentHeight)
			{
				canScrollDown = false;
			}
		}
		RenderUtil.updateTimer(this);
	}

	/** Update item offsets */
	private void computeOffsets()
	{
		contentHeight = 0;
		for (int i = 0; i < itemCount; i++)
		{
			Sprite item = items[i];
			if (item != null)
			{
				itemOffsets[i] = contentHeight;
				contentHeight += item.getHeight();
			}
		}
		itemOffsets[itemCount] = contentHeight;
	}

	/** Render the menu items */
	public final void paint(Graphics g)
	{
		// Item y positions are placed so that scrollPos falls at the view centre.
		int y = viewTop + viewHeight / 2 - scrollPos;
		for (int i = 0; i < itemCount; i++)
		{
			Sprite item = items[i];
			int h = item.getHeight();
			if (y + h > marginTop)
			{
				clipOldX = viewLeft;
				clipOldY = y;
				clipCenterY = y + h / 2;
				clipOldWidth = viewWidth;
				clipOldHeight = h;
				// The second setClip overrides this one, leaving the full view band at the item's
				// x and width. The clip* statics are what items read while they paint.
				g.setClip(clipOldX, y < viewTop
					? viewTop
					: y, clipOldWidth, clipOldHeight);
				g.setClip(g.getClipX(), viewTop, g.getClipWidth(), viewHeight);
				item.paint(g);
			}
			y += h;
			if (y > viewBottom)
			{
				break;
			}
		}
		g.setClip(0, 0, Gfx.viewWidth, Gfx.viewHeight);
	}

	/**
	 * Forward the keypress to the menu items, and finally handle key input
	 * 
	 * @return whether the key input has been handled
	 */
	public final boolean handleKey(int code, boolean downOrUp, boolean repeat)
	{
		int oldSelIdx = selectedIdx;
		boolean ok = itemCount != 0 && items[oldSelIdx].handleKey(code);
		switch (code)
		{
			// up
			case 2:
			{
				textCacheValid = false;
				if (itemCount == 0)
				{
					break;
				}
				if (!items[selectedIdx].isFocusable())
				{
					// A tall non-focusable item is read in 16-pixel steps. Focus only moves once
					// the step passes the item edge, and otherwise wraps to the far end unless the
					// key is repeating.
					scrollPos -= 16;
					if (scrollPos < itemOffsets[selectedIdx]
						|| scrollPos < viewHeight / 2)
					{
						if (selectedIdx > 0
							&& selectedIdx > findDefaultFocus())
						{
							moveFocus(selectedIdx - 1, code);
						}
						else if (repeat)
						{
							scrollPos = viewHeight / 2;
						}
						else
						{
							moveFocus(itemCount - 1, code);
							return true;
						}
					}
					break;
				}
				if (repeat) break;
				// find the previous large item
				int newSelIdx = selectedIdx - 1;
				if (newSelIdx >= 0)
				{
					int i = newSelIdx;
					// The loop stops at index 1. Index 0 is taken without a check when nothing
					// larger is found.
					for (int idx = i; idx > 0; idx--)
					{
						if (isLargeItem(idx))
						{
							i = idx;
							break;
						}
					}
					newSelIdx = i;
				}
				if (newSelIdx < 0 || newSelIdx < findDefaultFocus())
				{
					newSelIdx = itemCount - 1;
				}
				moveFocus(newSelIdx, code);
				break;
			}
			// down
			case 5:
			{
				textCacheValid = false;
				if (itemCount == 0)
				{
					break;
				}
				if (!items[selectedIdx].isFocusable())
				{
					scrollPos += 16;
					if (scrollPos >= itemOffsets[selectedIdx + 1]
						|| scrollPos > contentHeight - viewHeight / 2)
					{
						if (selectedIdx < itemCount - 1)
						{
							moveFocus(selectedIdx + 1, code);
						}
						else if (repeat)
						{
							scrollPos = contentHeight - viewHeight / 2;
							if (scrollPos < viewHeight / 2)
							{
								scrollPos = viewHeight / 2;
							}
						}
						else
						{
							moveFocus(0, code);
							return true;
						}
					}
					break;
				}
				if (repeat) break;
				// find the next large item
				int newSelIdx = selectedIdx + 1;
				if (newSelIdx < itemCount)
				{
					int i = newSelIdx;
					for (int idx = i; idx < itemCount; idx++)
					{
						if (isLargeItem(idx))
						{
							i = idx;
							break;
						}
					}
					newSelIdx = i;
				}
				if (newSelIdx >= itemCount)
				{
					newSelIdx = 0;
				}
				moveFocus(newSelIdx, code);
				break;
			}
			// fire
			case 6:
			{
				// A fire action set by the state takes precedence over activating the item.
				if (selectedAction != NONE && !repeat)
				{
					HG.handleCommand(selectedAction, Menu.NONE);
					ok = true;
					break;
				}
				if (itemCount != 0 && !repeat)
				{
					ok = activateItem(selectedIdx);
				}
				break;
			}
			// left softkey
			case 12:
			{
				if (leftKey != NONE)
				{
					HG.handleCommand(leftKey, leftKeyArg);
					ok = true;
				}
				if (!ok && itemCount != 0)
				{
					// select on the current item
					ok = activateItem(selectedIdx);
				}
				break;
			}
			// right softkey
			case 13:
			{
				if (rightKey != NONE)
				{
					HG.handleCommand(rightKey, rightKeyArg);
					ok = true;
				}
				// Back applies only when neither the item nor a right command has taken the key.
				if (!ok && hasHistory())
				{
					ok = true;
					popState();
				}
				break;
			}
		}
		// let the state handle keys nobody took
		if (!ok)
		{
			ok = RenderUtil.handleKeyInput(this, code);
		}
		return ok;
	}

	/** Paint the title text */
	public final void paintTitle(Graphics g, int x, int y,
		int width, int height, int font, int effect,
		int color, int glow)
	{
		if (title != null)
		{
			if (titleLines == null)
				titleLines = Gfx.initTextLayout(titleLines, title, 2,
					0, y, width, height, 3, 1, color, glow);
			Gfx.drawScrollingText(g, titleLines, title, 2);
			Gfx.setViewClip(g);
		}
	}

	/** Paint a word-wrapped text box with optional scroll animation */
	public final void paintWrappedText(Graphics g, String text,
		int font, int anchor, int effect, int color,
		int effectColor, boolean animateScroll)
	{
		// Static text is drawn when it is not animated, while the list moves, or when the menu is
		// not the current screen. Otherwise the scrolling layout is cached until focus or scroll
		// clears textCacheValid.
		if (!animateScroll || scrolling
			|| HG.currentScreen() != this)
		{
			g.setClip(clipOldX, viewTop, clipOldWidth, viewHeight);
			int x = clipOldX, y = clipCenterY;
			if (Gfx.stringWidth(text, Gfx.getFont(font)) < clipOldWidth)
			{
				x += clipOldWidth / 2;
			}
			else
			{
				// Text that does not fit is left-aligned with anchor 6 from the clip x, and is no
				// longer centred.
				anchor = 6;
			}
			Gfx.drawText(g, x, y, text, font, anchor, effect,
				color, effectColor);
		}
		else
		{
			if (!textCacheValid)
			{
				textCacheValid = true;
				textCache = Gfx.initTextLayout(textCache, text,
					font, clipOldX, clipOldY, clipOldWidth,
					clipOldHeight, 3, effect, color, effectColor);
			}
			Gfx.drawScrollingText(g, textCache, text, font);
			Gfx.setViewClip(g);
		}
	}

	/**
	 * Show a single line of text centred in the view at a given y
	 */
	public final void paintLine(Graphics g, String text, int font,
		int iAlign, int effect, int color, int effectColor,
		int y)
	{
		String[] texts = {text};
		// The font and alignment passed in are ignored. The line always uses font 2 and alignment
		// 17, and 17 has bit 1 set, so the line is centred in the view.
		int lineFont = 2, lineAlign = 17;
		Gfx.getFontHeight(lineFont);
		int x = clipOldX;
		if ((lineAlign & 1) != 0)
		{
			x = (viewLeft + viewRight) / 2;
		}
		else if ((lineAlign & 8) != 0)
		{
			x = viewRight;
		}
		for (int i = 0; i < texts.length; i++)
		{
			Gfx.drawText(g, x, y + i * Gfx.getFontHeight(lineFont),
				texts[i], lineFont, lineAlign, effect, color,
				effectColor);
		}
	}

	/**
	 * Show lines of text in the current item's clip region, clipped to the view
	 */
	public final void paintLines(Graphics g, String[] texts,
		int font, int iAlign, int effect, int color,
		int effectColor)
	{
		int count = texts.length;
		int fontHeight = Gfx.getFontHeight(font);
		int x = clipOldX, y = clipOldY;
		if ((iAlign & 1) != 0)
		{
			x += clipOldWidth / 2;
		}
		else if ((iAlign & 8) != 0)
		{
			x += clipOldWidth;
		}
		// This check never fires, because count was just set to texts.length.
		if (count > texts.length)
		{
			count = texts.length;
		}
		g.setClip(g.getClipX(), viewTop, g.getClipWidth(), viewHeight);
		for (int i = 0; i < count; i++)
		{
			if (y + fontHeight > viewTop)
			{
				Gfx.drawText(g, x, y, texts[i], font, iAlign,
					effect, color, effectColor);
			}
			y += fontHeight;
			if (y > viewBottom)
			{
				break;
			}
		}
	}
}
