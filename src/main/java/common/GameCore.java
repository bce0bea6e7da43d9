/*
 * Menu entries live in parallel arrays indexed by position, with count marking how many are in
 * use. handleKey moves the selection with wrap-around, steps the selected item's value between its
 * limits, or hands the item to the controller's handleMenuAction. paintMenu recomputes the layout
 * and then draws, in order, the title, the optional logo, the optional frame, the items centred
 * with the icon beside the selected one, and last the soft keys.
 */
package common;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameController;

/**
 * The menu: a title, items given by text id, some of them with a value that LEFT and RIGHT change
 * between its limits, a cursor icon at the selected item and two soft keys. Select hands the
 * item's text and id to the controller's handleMenuAction.
 */
public final class GameCore
{
	private final GameController controller;

	public String title = "";
	public boolean showFrame;
	public boolean showLogo;
	public boolean compact;
	public int selection;
	public int itemSpacing = 5;
	public int padding = 4;
	public int itemOffset;
	public int lineGap;
	public Font titleFont;
	public Font itemFont;
	public int titleX;
	public int titleY;
	public int softkeyOffset = -2;
	public int leftSoftkeyX = 2;
	public int rightSoftkeyMargin = 2;

	/**
	 * Eight slots per array; addValueItem writes at count without a bound check, so a menu holds
	 * at most eight items.
	 */
	private final int[] items = new int[8];
	private final short[] values = new short[8];
	private final short[] minValues = new short[8];
	private final short[] maxValues = new short[8];
	private final String[] labels = new String[8];
	private final String[] suffixes = new String[8];
	private int count;
	private int itemTop;
	private int itemStep;
	private Image icon;
	private int iconGap;
	private String leftSoftKey;
	private String rightSoftKey;

	public GameCore(GameController controller)
	{
		this.controller = controller;
		this.titleX = Display.charWidth;
		this.titleY = Display.lineHeight >> 1;
	}

	/** Removes the items; softKeys also drops the soft keys, layout the logo and compact spacing */
	public final void clearItems(boolean softKeys, boolean layout)
	{
		this.count = 0;
		if (softKeys)
		{
			this.leftSoftKey = null;
			this.rightSoftKey = null;
		}
		if (layout)
		{
			this.showLogo = false;
			this.compact = false;
		}
	}

	public final void addItem(int id)
	{
		this.addValueItem(id, (short) 0, (short) 0, false, null, null);
	}

	/** An item whose value starts at min; with a label it shows "label <value>suffix" */
	public final void addValueItem(int id, short min, short max, boolean flag, String label, String suffix)
	{
		this.items[this.count] = id;
		// The value starts at min, so getValue returns min until LEFT or RIGHT changes it.
		this.values[this.count] = min;
		this.minValues[this.count] = min;
		this.maxValues[this.count] = max;
		this.labels[this.count] = label;
		this.suffixes[this.count] = suffix;
		this.count++;
	}

	public final void select(int index)
	{
		this.selection = index;
	}

	public final int getValue()
	{
		return this.values[this.selection];
	}

	public final void replaceSelected(int id)
	{
		this.items[this.selection] = id;
	}

	public final void setIcon(Image icon, int gap)
	{
		this.icon = icon;
		this.iconGap = gap;
	}

	public final void setLeftSoftKey(String text)
	{
		this.leftSoftKey = text;
	}

	public final void setRightSoftKey(String text)
	{
		this.rightSoftKey = text;
	}

	/** 255 up, 254 down, 250 left, 249 right, 253 select */
	public final void handleKey(int key)
	{
		switch (key)
		{
			case 255:
				// Adding count - 1 before the modulo keeps the result non-negative: with count 3
				// and selection 0, (0 + 2) % 3 = 2 wraps to the last item. count is the divisor
				// here and below, so these keys expect at least one item.
				this.selection = (this.selection + this.count - 1) % this.count;
				break;
			case 254:
				this.selection = (this.selection + 1) % this.count;
				break;
			case 250:
				// Plain items from addItem have min and max both 0, so LEFT and RIGHT leave their
				// value unchanged.
				if (this.values[this.selection] > this.minValues[this.selection])
				{
					this.values[this.selection]--;
				}
				break;
			case 249:
				if (this.values[this.selection] < this.maxValues[this.selection])
				{
					this.values[this.selection]++;
				}
				break;
			case 253:
				int id = this.items[this.selection];
				this.controller.handleMenuAction(Display.getText(id), new Integer(id));
				break;
			default:
				break;
		}
	}

	/** Places the items in the space between the title (and logo) and the soft keys */
	public final void layoutItems()
	{
		// Worked example: lineHeight 16, itemSpacing 5 and lineGap 0 give a step of 21; compact
		// drops the spacing, giving 16.
		this.itemStep = Display.lineHeight + (this.compact ? 0 : this.itemSpacing) + this.lineGap;
		int top = this.titleY + Display.lineHeight + this.padding;
		if (this.showLogo)
		{
			top += this.logo().getHeight() + this.padding;
		}
		// This is the room between the top of the items and the soft key row at the bottom.
		int space = Display.height - Display.lineHeight - this.padding - top;
		// The item block is centred in that room. With space 200 and four items of step 21, (200 -
		// 84) / 2 = 58 pixels are added to top, then itemOffset shifts the block.
		this.itemTop = top + (space - this.count * this.itemStep) / 2 + this.itemOffset;
	}

	public final void refresh()
	{
		this.layoutItems();
	}

	private final Sprite logo()
	{
		// The logo is loaded on first use and cached on the renderer, so later calls reuse the
		// same Sprite.
		if (this.controller.renderer.logo == null)
		{
			this.controller.renderer.logo = new Sprite("gflogo.png", 0);
		}
		return this.controller.renderer.logo;
	}

	public final void paintMenu(Graphics g)
	{
		// Layout is recomputed on every paint, so changes to count, compact or showLogo show
		// without a call to refresh.
		this.layoutItems();
		// The clip is reset to the full screen because earlier drawing may have narrowed it.
		g.setClip(0, 0, Display.width, Display.height);
		g.setFont(this.titleFont);
		Display.drawText(g, this.title, this.titleX, this.titleY, 0);
		if (this.showLogo)
		{
			this.logo().draw(g, (Display.width - this.logo().getWidth()) >> 1, this.titleY + Display.lineHeight + this.padding);
		}
		if (this.showFrame && this.count > 0)
		{
			// The box starts one padding above the first item and spans every row.
			this.controller.renderer.paintBox(g, this.padding * 2, this.itemTop - this.padding, Display.width - this.padding * 4,
					this.count * this.itemStep + this.padding);
		}
		g.setFont(this.itemFont);
		for (int i = 0; i < this.count; i++)
		{
			String text = this.labels[i] == null ? Display.getText(this.items[i])
					: this.labels[i] + " <" + this.values[i] + ">" + this.suffixes[i];
			int y = this.itemTop + i * this.itemStep;
			Display.drawText(g, text, Display.width >> 1, y, 1);
			if (i == this.selection && this.icon != null)
			{
				// The icon's right edge sits iconGap pixels left of where the centred text begins,
				// vertically centred on the line.
				g.drawImage(this.icon, ((Display.width - this.itemFont.stringWidth(text)) >> 1) - this.iconGap, y + (Display.lineHeight >> 1),
						Graphics.RIGHT | Graphics.VCENTER);
			}
		}
		this.paintSoftKeys(g);
	}

	public final void paintSoftKeys(Graphics g)
	{
		g.setFont(GameController.mediumFont);
		if (this.leftSoftKey != null)
		{
			// Anchor 8 puts the text's bottom-left corner at the point, just above the screen's
			// bottom edge when softkeyOffset is negative.
			Display.drawText(g, this.leftSoftKey, this.leftSoftkeyX, Display.height + this.softkeyOffset, 8);
		}
		if (this.rightSoftKey != null)
		{
			// Anchor 10 (right, plus bit 3 for bottom) puts the text's bottom-right corner
			// rightSoftkeyMargin pixels in from the right edge.
			Display.drawText(g, this.rightSoftKey, Display.width - this.rightSoftkeyMargin, Display.height + this.softkeyOffset, 10);
		}
	}
}
