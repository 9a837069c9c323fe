/*
 * Lays out and paints an HTML block element in a Swing text view, adding CSS float, clear,
 * centered-table, margin, padding and absolute-position handling on top of BlockView.
 * layoutMinorAxis places the children horizontally and caches the result in spans_X, offsets_X and
 * targetSpan_X. layoutMajorAxis then places them vertically from those X caches and caches spans_Y
 * and offsets_Y, so the minor pass has to run first for the same set of children. The size queries
 * read the Y caches through getMaxSpan, and a parent CustomBlockView reads a child's Y caches
 * during its own major layout. Margin, padding and size getters take a pixel length from the
 * translated CSS attributes first, then fall back to an em value scaled by the font size.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.BlockView;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

public class CustomBlockView extends BlockView
{

	/**
	 * Snapshot of the element's attributes taken when attribs was last built; getAttributes
	 * compares the live attributes against it to detect edits.
	 */
	AttributeSet oldElementAttributes;
	/**
	 * Cached result of StyleSheet.getViewAttributes. It is built on the first getAttributes call
	 * and rebuilt only when the element's attributes change.
	 */
	AttributeSet attribs;

	public CustomBlockView(Element elem, int axis)
	{
		super(elem, axis);
	}

	/**
	 * Returns the cached translated attributes. The cache is built on the first call and rebuilt
	 * whenever the element's attributes no longer equal the snapshot, except for the html element.
	 * For that element the snapshot is not refreshed, so the comparison runs again on every later
	 * call.
	 */
	public AttributeSet getAttributes()
	{
		// The field is refreshed on every call, so the sheet used below and in the rebuild is
		// always the view's current one.
		sheet = getStyleSheet();
		//create the attributes only if they are not already there
		if (attribs == null)
		{
			// copyAttributes gives a separate snapshot, so later edits to the element show up as a
			// difference in the equals test below.
			oldElementAttributes = getElement().getAttributes().copyAttributes();
			attribs = sheet.getViewAttributes(this);
		}

		//check if the element attributes match the saved ones. If they don't, don't reuse the translated
		//attributes, build new ones in the base class
		if (!oldElementAttributes.equals(getElement().getAttributes()))
		{
			//the html view is left untouched
			if (!ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.HTML))
			{
				oldElementAttributes = getElement().getAttributes().copyAttributes();
				// Lets the base class recompute its derived properties from the changed attributes
				// before the translated set is rebuilt from the sheet.
				setPropertiesFromAttributes();
				attribs = sheet.getViewAttributes(this);
			}
		}

		return attribs;
	}

	/**
	 * Style sheet last fetched by getAttributes.
	 */
	StyleSheet sheet;

	public StyleSheet getStyleSheet()
	{
		return super.getStyleSheet();
	}

	/**
	 * A negative index gives null instead of reaching the base class, so an index of -1 from a
	 * failed search can be passed without raising an exception.
	 */
	public View getView(int n)
	{
		if (n < 0)
		{
			return null;
		}
		return super.getView(n);
	}

	/**
	 * Any Throwable from the base lookup, such as an index outside the laid-out children, gives 0.
	 * paintThisViewOnly and getMyOffset then see the view's origin instead of a failure.
	 */
	public int getOffset(int axis, int childIndex)
	{
		try
		{
			return super.getOffset(axis, childIndex);
		}
		catch (Throwable thr)
		{
			return 0;
		}

	}

	/**
	 * Reads the spans cached by the last layoutMinorAxis or layoutMajorAxis when the index is
	 * inside the cache, and asks the base class otherwise, for example for children added since
	 * the last layout. Negative indexes are not checked.
	 */
	public int getCachedSpan(int axis, int childIndex)
	{
		if (axis == X_AXIS && spans_X != null && childIndex < spans_X.length)
		{
			return spans_X[childIndex];
		}

		if (axis == Y_AXIS && spans_Y != null && childIndex < spans_Y.length)
		{
			return spans_Y[childIndex];
		}

		return super.getSpan(axis, childIndex);
	}

	/**
	 * Tries the CSS margin-left from the translated attributes first. When that is missing or does
	 * not parse (-1), it reads the element's own em attribute and scales it by the font size. For
	 * example, if convertEmValue gives 1.5 and the font size is 12, the result is (int) 18.0 = 18.
	 * Any other case gives 0. margin_left_em ends true only when the em path was taken.
	 */
	public int getLeftMargin()
	{
		int leftMargin = 0;
		margin_left_em = false;
		Object left_margin = getAttributes().getAttribute(CSS.Attribute.MARGIN_LEFT);
		// isDefined only looks at this set without resolving through parent sets, so a margin
		// inherited from an enclosing element does not count here.
		if (left_margin != null && getAttributes().isDefined(CSS.Attribute.MARGIN_LEFT) &&
			getAttributes().containsAttribute(CSS.Attribute.MARGIN_LEFT, left_margin))
		{
			String margin = left_margin.toString();
			// The parsed number is truncated to int. -1 is the parser's "no number" result, and it
			// sends the lookup on to the em attribute.
			leftMargin = (int) ObnotiaUtilities.getNumberFromCSString(margin);
			if (leftMargin != -1)
			{
				return leftMargin;
			}
		}

		// The cast requires the stored value to be a String; any other type throws
		// ClassCastException here.
		String emMargin = (String) getElement().getAttributes().getAttribute(AlternativeCSSAttribute.MARGIN_LEFT);

		if (emMargin != null && getElement().getAttributes().isDefined(AlternativeCSSAttribute.MARGIN_LEFT))
		{
			if (emMargin != null)
			{
				float emValue = ObnotiaUtilities.convertEmValue(emMargin);
				if (emValue != -1)
				{
					Font font = getStyleSheet().getFont(getAttributes());
					// The em factor is multiplied by the point size of the font the style sheet
					// resolves for this view, then truncated.
					int result = (int) (font.getSize() * emValue);
					margin_left_em = true;
					return result;
				}

			}

		}

		return 0;

	}

	/**
	 * Same lookup as getLeftMargin for the right side: CSS pixel length first, em attribute
	 * second, 0 otherwise. margin_right_em records whether the em path was used.
	 */
	public int getRightMargin()
	{

		int rightMargin = 0;
		margin_right_em = false;
		Object right_margin = getAttributes().getAttribute(CSS.Attribute.MARGIN_RIGHT);
		if (right_margin != null && getAttributes().isDefined(CSS.Attribute.MARGIN_RIGHT) &&
			getAttributes().containsAttribute(CSS.Attribute.MARGIN_RIGHT, right_margin))
		{
			String margin = right_margin.toString();
			rightMargin = (int) ObnotiaUtilities.getNumberFromCSString(margin);
			if (rightMargin != -1)
			{
				return rightMargin;
			}
		}

		String emMargin = (String) getElement().getAttributes().getAttribute(AlternativeCSSAttribute.MARGIN_RIGHT);

		if (emMargin != null && getElement().getAttributes().isDefined(AlternativeCSSAttribute.MARGIN_RIGHT))
		{
			if (emMargin != null)
			{
				float emValue = ObnotiaUtilities.convertEmValue(emMargin);
				if (emValue != -1)
				{
					Font font = getStyleSheet().getFont(getAttributes());
					int result = (int) (font.getSize() * emValue);
					margin_right_em = true;
					return result;
				}

			}

		}

		return 0;
	}

	/**
	 * Same lookup for padding-right. It resets and sets margin_right_em, the flag getRightMargin
	 * also uses, so the flag reflects whichever of the two ran last.
	 */
	public int getRightPadding()
	{
		int rightPadding = 0;
		margin_right_em = false;
		Object right_padding = getAttributes().getAttribute(CSS.Attribute.PADDING_RIGHT);
		if (right_padding != null && getAttributes().isDefined(CSS.Attribute.PADDING_RIGHT) &&
			getAttributes().containsAttribute(CSS.Attribute.PADDING_RIGHT, right_padding))
		{
			String padding = right_padding.toString();
			rightPadding = (int) ObnotiaUtilities.getNumberFromCSString(padding);
			if (rightPadding != -1)
			{
				return rightPadding;
			}
		}

		String emPadding = (String) getElement().getAttributes().getAttribute(AlternativeCSSAttribute.PADDING_RIGHT);

		if (emPadding != null && getElement().getAttributes().isDefined(AlternativeCSSAttribute.PADDING_RIGHT))
		{
			if (emPadding != null)
			{
				float emValue = ObnotiaUtilities.convertEmValue(emPadding);
				if (emValue != -1)
				{
					Font font = getStyleSheet().getFont(getAttributes());
					int result = (int) (font.getSize() * emValue);
					margin_right_em = true;
					return result;
				}

			}

		}

		return 0;

	}

	/**
	 * Set by the em fallback paths of the margin, padding, width and height getters. Each getter
	 * that resets one of these flags first clears it and then sets it only when its em branch
	 * returns a value.
	 */
	boolean margin_right_em = false;
	boolean margin_left_em = false;

	/**
	 * Same lookup for padding-left. Like getRightPadding, it resets and sets margin_right_em
	 * rather than margin_left_em.
	 */
	public int getLeftPadding()
	{
		int leftPadding = 0;
		margin_right_em = false;
		Object left_padding = getAttributes().getAttribute(CSS.Attribute.PADDING_LEFT);
		if (left_padding != null && getAttributes().isDefined(CSS.Attribute.PADDING_LEFT) &&
			getAttributes().containsAttribute(CSS.Attribute.PADDING_LEFT, left_padding))
		{
			String padding = left_padding.toString();
			leftPadding = (int) ObnotiaUtilities.getNumberFromCSString(padding);
			if (leftPadding != -1)
			{
				return leftPadding;
			}
		}

		String emPadding = (String) getElement().getAttributes().getAttribute(AlternativeCSSAttribute.PADDING_LEFT);

		if (emPadding != null && getElement().getAttributes().isDefined(AlternativeCSSAttribute.PADDING_LEFT))
		{
			if (emPadding != null)
			{
				float emValue = ObnotiaUtilities.convertEmValue(emPadding);
				if (emValue != -1)
				{
					Font font = getStyleSheet().getFont(getAttributes());
					int result = (int) (font.getSize() * emValue);
					margin_right_em = true;
					return result;
				}

			}

		}

		return 0;

	}

	/**
	 * There is no em fallback here. An undefined margin, or one that is not a pixel length, gives
	 * 0. The padding and bottom margin getters below do the same.
	 */
	public int getTopMargin()
	{
		int topMargin = 0;
		if (getAttributes().getAttribute(CSS.Attribute.MARGIN_TOP) != null && getAttributes().isDefined(CSS.Attribute.MARGIN_TOP))
		{
			// A non-numeric value parses to -1, which the return below turns into 0.
			topMargin = (int) ObnotiaUtilities.getNumberFromCSString(getAttributes().getAttribute(CSS.Attribute.MARGIN_TOP).toString());
		}

		return topMargin == -1 ? 0 : topMargin;
	}

	public int getTopPadding()
	{
		int topPadding = 0;
		if (getAttributes().getAttribute(CSS.Attribute.PADDING_TOP) != null && getAttributes().isDefined(CSS.Attribute.PADDING_TOP))
		{
			topPadding = (int) ObnotiaUtilities.getNumberFromCSString(getAttributes().getAttribute(CSS.Attribute.PADDING_TOP).toString());
		}

		return topPadding == -1 ? 0 : topPadding;
	}

	public int getBottomPadding()
	{
		int bottomPadding = 0;
		if (getAttributes().getAttribute(CSS.Attribute.PADDING_BOTTOM) != null && getAttributes().isDefined(CSS.Attribute.PADDING_BOTTOM))
		{
			bottomPadding = (int) ObnotiaUtilities.getNumberFromCSString(getAttributes().getAttribute(CSS.Attribute.PADDING_BOTTOM).toString());
		}

		return bottomPadding == -1 ? 0 : bottomPadding;
	}

	public int getBottomMargin()
	{
		int bottomMargin = 0;
		if (getAttributes().getAttribute(CSS.Attribute.MARGIN_BOTTOM) != null && getAttributes().isDefined(CSS.Attribute.MARGIN_BOTTOM))
		{
			bottomMargin = (int) ObnotiaUtilities.getNumberFromCSString(getAttributes().getAttribute(CSS.Attribute.MARGIN_BOTTOM).toString());
		}

		return bottomMargin == -1 ? 0 : bottomMargin;
	}

	/**
	 * Sum of the left and right cell border widths from ObnotiaUtilities. layoutMinorAxis adds it
	 * to the target width before the base layout runs.
	 */
	public int getLeftRightBorderInset()
	{
		return ObnotiaUtilities.getCellLeftBorderSize(getAttributes(), getElement()) +
			ObnotiaUtilities.getCellRightBorderSize(getAttributes(), getElement());

	}

	/**
	 * Sum of the top and bottom cell border widths, the vertical counterpart of
	 * getLeftRightBorderInset.
	 */
	public int getTopBottomBorderInset()
	{
		return ObnotiaUtilities.getCellTopBorderSize(getAttributes(), getElement()) +
			ObnotiaUtilities.getCellBottomBorderSize(getAttributes(), getElement());
	}

	/**
	 * Extra room added to the right inset by getRightInset; 0 unless assigned elsewhere.
	 */
	int rightAlignedImageOffset = 0;

	/**
	 * Extra room added to the left inset by getLeftInset; 0 unless assigned elsewhere.
	 */
	int leftAlignedImageOffset = 0;

	/**
	 * Left inset = image offset + left padding + left border. For example, 0 + 10 + 1 gives 11.
	 * Margins are not part of the inset. The sum is narrowed to short, so anything above 32767
	 * wraps.
	 */
	public short getLeftInset()
	{
		return (short)
			(leftAlignedImageOffset +
			 getLeftPadding() +
			 ObnotiaUtilities.getCellLeftBorderSize(getAttributes(), getElement()));

	}

	/**
	 * Right inset built the same way from the right offset, right padding and right border, also
	 * narrowed to short.
	 */
	public short getRightInset()
	{
		return (short) (
			rightAlignedImageOffset +
			getRightPadding() +
			ObnotiaUtilities.getCellRightBorderSize(getAttributes(), getElement()));
	}

	/**
	 * Top padding plus top border. getMaxSpan and getRealFloatSpan add this and the bottom inset
	 * to the children's extent.
	 */
	public short getTopInset()
	{
		return (short) (getTopPadding() + ObnotiaUtilities.getCellTopBorderSize(getAttributes(), getElement()));
	}

	public short getBottomInset()
	{
		return (short) (getBottomPadding() + ObnotiaUtilities.getCellBottomBorderSize(getAttributes(), getElement()));
	}

	public void setInsets(short top, short left, short bottom, short right)
	{
		super.setInsets(top, left, bottom, right);
	}

	/**
	 * Finds this view among its parent's children by identity and returns its position, or -1 when
	 * it is not found. It needs a parent; a null parent throws NullPointerException.
	 */
	public int getMyIndex()
	{
		View parentView = this.getParent();
		int i;
		int n = parentView.getViewCount();
		for (i = 0; i < n; i++)
		{
			View currView = parentView.getView(i);
			if (currView == this)
			{
				return i;
			}
		}
		return -1;
	}

	int initialOffset_X = 0;

	int initialOffset_Y = 0;

	int upperViewsOffset_Y = 0;

	/**
	 * Cached X offsets from the last layoutMinorAxis. This is the same array object the layout
	 * pass received, not a copy. It starts empty, so lookups before the first layout fall through
	 * to the base class.
	 */
	int[] offsets_X = new int[0];

	/**
	 * Cached Y offsets from the last layoutMajorAxis, held by reference like offsets_X.
	 */
	int[] offsets_Y = new int[0];

	/**
	 * Cached X spans from the last layoutMinorAxis. getViewAtPoint, adjustXOffsets and the Y
	 * placement helpers index it by child.
	 */
	int[] spans_X = new int[0];

	/**
	 * Cached Y spans from the last layoutMajorAxis; getMaxSpan turns them into this view's height.
	 */
	int[] spans_Y = new int[0];

	/**
	 * Returns the style sheet's height as a pixel number when it parses. Otherwise it reads the
	 * element's raw "height" attribute as an em value times the font size, and returns -1 when
	 * neither applies. For example, a factor of 2 at font size 14 gives 28. The em path sets
	 * margin_left_em.
	 */
	public float getHeightCSSValue()
	{
		float span = -1;

		if (ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(),
			CSS.Attribute.HEIGHT) != null)
		{
			span =
				ObnotiaUtilities.getNumberFromCSString(
					ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(),
																					CSS.Attribute.HEIGHT).
					toString());
			if (span != -1)
			{
				return span;
			}
		}

		// The plain string key reads the element's HTML attribute, not the CSS one, and the cast
		// requires it to be stored as a String.
		String emHeight = (String) getElement().getAttributes().getAttribute("height");

		if (emHeight != null && getElement().getAttributes().isDefined("height"))
		{
			if (emHeight != null)
			{
				float emValue = ObnotiaUtilities.convertEmValue(emHeight);
				if (emValue != -1)
				{
					Font font = getStyleSheet().getFont(getAttributes());
					int result = (int) (font.getSize() * emValue);
					margin_left_em = true;
					return result;
				}
			}
		}

		return span;
	}

	/**
	 * Width counterpart of getHeightCSSValue: a parsed style-sheet width first, then an em "width"
	 * attribute scaled by font size, else -1. It also sets margin_left_em on the em path.
	 */
	public float getWidthCSSValue()
	{
		float span = -1;

		if (ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(),
			CSS.Attribute.WIDTH) != null)
		{
			span =
				ObnotiaUtilities.getNumberFromCSString(
					ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(),
																					CSS.Attribute.WIDTH).
					toString());

			if (span != -1)
			{
				return span;
			}
		}

		String emWidth = (String) getElement().getAttributes().getAttribute("width");

		if (emWidth != null && getElement().getAttributes().isDefined("width"))
		{
			if (emWidth != null)
			{
				float emValue = ObnotiaUtilities.convertEmValue(emWidth);
				if (emValue != -1)
				{
					Font font = getStyleSheet().getFont(getAttributes());
					int result = (int) (font.getSize() * emValue);
					margin_left_em = true;
					return result;
				}
			}
		}

		return span;
	}

	/**
	 * Body and html defer to the base class. A floating view's X maximum is its preferred span,
	 * replaced by a parseable CSS width, then widened to its floating children's span if that is
	 * larger. A non-floating view's X maximum is a parseable CSS width or the base maximum. On Y,
	 * a parseable CSS height wins; otherwise it is the extent of the cached child layout.
	 */
	public float getMaximumSpan(int axis)
	{
		if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY) || ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.HTML))
		{
			return super.getMaximumSpan(axis);
		}

		if (axis == X_AXIS &&
			(ObnotiaUtilities.isFloatLeftView(getAttributes(),
			getStyleSheet()) || ObnotiaUtilities.isFloatRightView(getAttributes(), getStyleSheet())))
		{

			// Starting from the preferred span rather than the maximum keeps a float no wider than
			// its content when it has no width of its own.
			float span = super.getPreferredSpan(axis);

			if (ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(),
				CSS.Attribute.WIDTH) != null)
			{
				span = ObnotiaUtilities.getNumberFromCSString(ObnotiaUtilities.getStyleSheetCSSValueForElement(
					getStyleSheet(), getAttributes(), CSS.Attribute.WIDTH).toString());
				if (span == -1)
				{
					span = super.getPreferredSpan(axis);
				}

				// getFloatingChildrenSpan returns -1 when a floating child clears, so in that case
				// the width chosen above is kept.
				float floatSpan = getFloatingChildrenSpan(axis);
				if (floatSpan > span)
				{
					return floatSpan;
				}

				return span;

			}
			else
			{
				float floatSpan = getFloatingChildrenSpan(axis);
				if (floatSpan > span)
				{
					return floatSpan;
				}

				return span;

			}
		}
		else if (axis == X_AXIS)
		{

			float span = super.getMaximumSpan(axis);

			if (ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(),
				CSS.Attribute.WIDTH) != null)
			{
				span = ObnotiaUtilities.getNumberFromCSString(ObnotiaUtilities.getStyleSheetCSSValueForElement(
					getStyleSheet(), getAttributes(), CSS.Attribute.WIDTH).toString());
			}

			// -1 means the CSS width did not parse, so the base maximum applies again.
			if (span == -1)
			{
				span = super.getMaximumSpan(axis);
			}

			return span;

		}

		else if (axis == Y_AXIS)
		{
			// Compute the Y axis / height of this view
			int maxSpan = getMaxSpan(0, getViewCount(), spans_Y, offsets_Y);

			// Computed through getMinimumSpan, which itself returns a parseable CSS height or the
			// cached extent.
			float min_span = getMinimumSpan(axis);

			float span = -1;
			if (ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(),
				CSS.Attribute.HEIGHT) != null)
			{
				span =
					ObnotiaUtilities.getNumberFromCSString(
						ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(),  getAttributes(),
																						CSS.Attribute.HEIGHT).
						toString());

				// A parsed height is returned when it exceeds the minimum or, failing that,
				// whenever it parsed at all; only an unparseable height falls through to the
				// cached extent.
				if (span > min_span)
				{
					return span;
				}

				if (span != -1)
				{
					return span;
				}

			}

			return maxSpan;
		}
		else
		{
			return super.getMaximumSpan(axis);
		}
	}

	/**
	 * Body defers entirely. On Y the preferred height is a parseable CSS height, otherwise the
	 * extent of the cached child layout, which includes insets. On X it is the CSS or em width
	 * when there is one. Otherwise it is the floating children's combined width when that exceeds
	 * the base preference, else the base preference.
	 */
	public float getPreferredSpan(int axis)
	{
		if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY))
		{
			return super.getPreferredSpan(axis);
		}

		if (axis == Y_AXIS)
		{
			// Compute the Y axis / height of this view
			int maxSpan = getMaxSpan(0, getViewCount(), spans_Y, offsets_Y);

			// A height from the style sheet takes precedence over the computed span
			float span = -1;
			// Only the style sheet height is checked here, not the em height attribute; getMaxSpan
			// below also lifts its result to getHeightCSSValue.
			if (ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(),
				CSS.Attribute.HEIGHT) != null)
			{
				span =
					ObnotiaUtilities.getNumberFromCSString(
						ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(),  getAttributes(),
																						CSS.Attribute.HEIGHT).
						toString());
				if (span != -1)
				{
					return span;
				}

			}
			return maxSpan;
		}
		else if (axis == X_AXIS)
		{

			// getWidthCSSValue covers both the style sheet width and an em width attribute, with
			// -1 when neither applies.
			float span = getWidthCSSValue();

			if (span != -1)
			{
				return span;
			}

			// Covers left and right floating children alike; a -1 result, from a clearing child,
			// never beats the base preference.
			float floatLeftSpan = getFloatingChildrenSpan(axis);

			if (floatLeftSpan > super.getPreferredSpan(axis))
			{
				return floatLeftSpan;
			}
		}

		return super.getPreferredSpan(axis);
	}

	/**
	 * Adds up the preferred spans, along the given axis, of the floating children that fit within
	 * maxSpan, skipping any that would overflow. For example, with maxSpan 300 and floats of 120,
	 * 150 and 100, the total goes 120, 270, then 100 is skipped for a result of 270. The first
	 * floating child that clears, whether or not it fits, makes the result -1.
	 */
	public float getFloatingChildrenSpan(int axis)
	{

		float totalSpan = 0;

		// The limit is the base maximum span, replaced by the CSS or em width when that is
		// positive; 0 or -1 keeps the base value.
		float maxSpan = super.getMaximumSpan(axis);

		float fixedWidth = getWidthCSSValue();

		if (fixedWidth > 0)
		{
			maxSpan = fixedWidth;
		}

		for (int i = 0; i < getViewCount(); i++)
		{
			View view = getView(i);

			if (ObnotiaUtilities.isFloatLeftView(view.getAttributes(),
																					getStyleSheet()) || ObnotiaUtilities.isFloatRightView(view.getAttributes(), getStyleSheet()))
			{
				float viewSpan = view.getPreferredSpan(axis);

				// An overflowing float that does not clear is skipped, and later, narrower floats
				// can still be counted.
				if (totalSpan + viewSpan > maxSpan)
				{
					if (ObnotiaUtilities.isClearBothView(view.getAttributes(), getStyleSheet()) ||
						ObnotiaUtilities.isClearLeftView(view.getAttributes(), getStyleSheet()) ||
						ObnotiaUtilities.isClearRightView(view.getAttributes(), getStyleSheet()))
					{
						;

					}
					else
					{

						continue;

					}
				}

				// A clearing float ends the search at once; callers compare the result with a
				// larger-than test, so -1 never wins.
				if (ObnotiaUtilities.isClearBothView(view.getAttributes(), getStyleSheet()) ||
					ObnotiaUtilities.isClearLeftView(view.getAttributes(), getStyleSheet()) ||
					ObnotiaUtilities.isClearRightView(view.getAttributes(), getStyleSheet()))
				{

					return -1;

				}
				else
				{

					if (totalSpan + viewSpan <= maxSpan)
					{
						totalSpan += viewSpan;

					}
				}
			}
		}

		return totalSpan;

	}

	/**
	 * Body defers. On Y the minimum is a parseable CSS height, otherwise the extent of the cached
	 * child layout; any Throwable from the base class or the style sheet lookup falls back to that
	 * extent. On X it is the larger of the base minimum and a parsed CSS width, so an unparseable
	 * width (-1) never wins.
	 */
	public float getMinimumSpan(int axis)
	{
		if (ObnotiaUtilities.matchNameAttribute(getElement(), HTML.Tag.BODY))
		{
			return super.getMinimumSpan(axis);
		}

		if (axis == Y_AXIS)
		{
			// Compute the Y axis / height of this view
			int maxSpan = getMaxSpan(0, getViewCount(), spans_Y, offsets_Y);
			try
			{
				float span = super.getMinimumSpan(axis);

				if (ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(),
					CSS.Attribute.HEIGHT) != null)
				{
					span =
						ObnotiaUtilities.getNumberFromCSString(
							ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(),  getAttributes(),
																							CSS.Attribute.HEIGHT).
							toString());
					if (span != -1)
					{
						return span;
					}

				}

			}
			catch (Throwable thr)
			{
				;
			}

			return maxSpan;

		}
		else
		{
			// The base minimum is fetched before the axis test so the X branch can compare the CSS
			// width with it.
			float orig_span = super.getMinimumSpan(axis);

			if (axis == X_AXIS)
			{
				float span = super.getMinimumSpan(axis);

				if (ObnotiaUtilities.getStyleSheetCSSValueForElement(getStyleSheet(), getAttributes(),
					CSS.Attribute.WIDTH) != null)
				{
					span = ObnotiaUtilities.getNumberFromCSString(ObnotiaUtilities.getStyleSheetCSSValueForElement(
						getStyleSheet(), getAttributes(), CSS.Attribute.WIDTH).toString());
				}

				if (span > orig_span)
				{
					return span;
				}

				else
				{
					return orig_span;
				}

			}

			else
			{
				return super.getMinimumSpan(axis);
			}
		}
	}

	/**
	 * Target width of the last layoutMinorAxis, border insets included. layoutMajorAxis and
	 * adjustXOffsets use it to tell whether children share a row.
	 */
	int targetSpan_X = 0;
	int targetSpan_Y = 0;
	/**
	 * Index of the child at which layoutMinorAxis last wrapped a row; getCorrectOffset starts its
	 * search there. It starts at -1, treated as 0, and layoutMinorAxis never resets it.
	 */
	int indexDown = -1;

	/**
	 * Reset at the start of each layoutMajorAxis.
	 */
	int alignedLeftViewsSpan = 0;
	int alignedRightViewsSpan = 0;
	/**
	 * Running vertical total of the normal flow in layoutMajorAxis. layoutMinorAxis also moves it
	 * by children's left margins, so the two passes share it.
	 */
	int alignedNormalViewsSpan = 0;

	/**
	 * Hit testing uses the cached spans and offsets for the children they cover; children added
	 * since the last layout, and points exactly on an edge, fall through to the base class. The
	 * second test ignores alloc.x. childAllocation narrows alloc to the chosen child.
	 */
	protected View getViewAtPoint(int x, int y, Rectangle alloc)
	{
		for (int i = 0; i < getViewCount() && i < spans_X.length && i < spans_Y.length; i++)
		{
			int curr_span_X = spans_X[i];
			int curr_span_Y = spans_Y[i];
			int curr_offset_X = offsets_X[i];
			int curr_offset_Y = offsets_Y[i];
			int hitIndex = -1;

			if ( (x > alloc.x + curr_offset_X) &&
				 (x < alloc.x + curr_offset_X + curr_span_X) &&
				 (y > alloc.y + curr_offset_Y) &&
				 (y < alloc.y + curr_offset_Y + curr_span_Y))
			{
				hitIndex = i;

			}
			if (hitIndex != -1)
			{
				// childAllocation narrows alloc in place, and viewToModel hands that same
				// rectangle to the returned child.
				childAllocation(hitIndex, alloc);
				return getView(hitIndex);

			}

			if ( (x > (curr_offset_X)) &&
			     (x <		( curr_offset_X + curr_span_X)) &&
			     (y > alloc.y + curr_offset_Y) &&
			     (y < alloc.y + curr_offset_Y + curr_span_Y))
			{
				hitIndex = i;
			}

			if (hitIndex != -1)
			{
				childAllocation(hitIndex, alloc);
				return getView(hitIndex);
			}
		}

		return super.getViewAtPoint(x, y, alloc);
	}

	/**
	 * Returns this view's Y offset inside its parent. A CustomParagraphView or CustomBlockView
	 * parent is asked for the offset of this view's index. Other parents are handled by adding up
	 * the preferred heights of the earlier siblings, for example 20 + 35 = 55 for a third child.
	 * It returns -1 when the sibling scan does not find this view.
	 */
	public int getMyOffset()
	{
		int paragraphOffset = -1;
		View parentView = this.getParent();
		if (parentView instanceof CustomParagraphView)
		{
			paragraphOffset = ( (CustomParagraphView) parentView).getOffset(Y_AXIS, getMyIndex());
		}
		else if (parentView instanceof CustomBlockView)
		{
			paragraphOffset = ( (CustomBlockView) parentView).getOffset(Y_AXIS, getMyIndex());
		}
		else
		{
			int i, n = parentView.getViewCount();
			int offset = 0;
			View currentView;
			for (i = 0; i < n; i++)
			{
				currentView = parentView.getView(i);
				if (currentView == this)
				{
					return offset;
				}
				offset += currentView.getPreferredSpan(Y_AXIS);
			}
		}
		return paragraphOffset;
	}

	/**
	 * Scratch rectangle for child bounds. paint replaces it with each child's allocation, and
	 * paintThisViewOnly then writes into whichever object it holds.
	 */
	Rectangle tempRect = new Rectangle();

	/**
	 * True only when the element's raw "position" attribute equals the string "absolute",
	 * case-sensitively.
	 */
	boolean isAbsolutePositioning()
	{
		if (getElement().getAttributes().getAttribute("position") != null)
		{
			if (getElement().getAttributes().getAttribute("position").equals("absolute"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the raw "left" attribute as a plain integer. A missing value, or one with units such
	 * as "120px", throws inside parseInt and gives 0; "120" gives 120.
	 */
	int getAbsoluteX()
	{
		try
		{
			return Integer.parseInt( (String) getElement().getAttributes().getAttribute("left"));
		}
		catch (Throwable thr)
		{
			return 0;
		}
	}

	/**
	 * Same as getAbsoluteX for the raw "top" attribute: a plain integer, otherwise 0.
	 */
	int getAbsoluteY()
	{
		try
		{
			return Integer.parseInt( (String) getElement().getAttributes().getAttribute("top"));
		}
		catch (Throwable thr)
		{
			return 0;
		}
	}

	/**
	 * Paints this view's box shifted right by the left inset. On a 1.5 runtime, it then paints the
	 * box of each child that is exactly Swing's TableView and walks into nested tables through
	 * inspectTable. Other children are not painted here. With absolute positioning, each child is
	 * placed from the left and top attributes plus its offset instead of from the allocation.
	 */
	public void paintThisViewOnly(Graphics g, Shape allocation)
	{
		Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle) allocation : allocation.getBounds();

		getStyleSheet().getBoxPainter(getAttributes()).paint(
			g, alloc.x + getLeftInset(),
			alloc.y, alloc.width - getLeftInset(), alloc.height,
			this);

		boolean absolutePositioning = isAbsolutePositioning();

		// Paint the tables among the children of this view
		int n = getViewCount();
		int x = alloc.x + getLeftInset();
		int y = alloc.y + getTopInset();
		Rectangle clip = g.getClipBounds();

		for (int i = 0; i < n; i++)
		{
			tempRect.x = x + getOffset(X_AXIS, i);
			tempRect.y = y + getOffset(Y_AXIS, i);
			if (absolutePositioning)
			{
				tempRect.x = getAbsoluteX() + getOffset(X_AXIS, i);
				tempRect.y = getAbsoluteY() + getOffset(Y_AXIS, i);

			}
			tempRect.width = getSpan(X_AXIS, i);
			tempRect.height = getSpan(Y_AXIS, i);
			Rectangle newRect = new Rectangle(tempRect);
			// The test rectangle reaches 600 pixels below the child. For example, a child at y 100
			// with height 50 is still painted when the clip starts at 400, since 100 + 650 reaches
			// past it.
			newRect.height += 600;
			if (newRect.intersects(clip))
			{
				// Swing table views are painted explicitly on 1.5 JVMs
				if (HTMLEditor.jvm_version.startsWith("1.5") &&
					getView(i).getClass().getName().equals("javax.swing.text.html.TableView"))
				{
					// The table's own box is painted with this view passed as the painted view,
					// before its cells are searched for nested tables.
					getStyleSheet().getBoxPainter(getView(i).getAttributes()).paint(
						g, tempRect.x, tempRect.y,
						tempRect.width, tempRect.height,
						this);

					inspectTable(getView(i), tempRect, g);
				}

			}

		}

	}

	/**
	 * When true, paint overlays the opening and closing tag names and an outline: green for a left
	 * float, red for a right float, yellow otherwise.
	 */
	boolean revealBlockViews = false;

	/**
	 * Painter for this view's box, recreated on every paint whose allocation meets the clip so
	 * that it reflects the current attributes.
	 */
	CustomBoxPainter boxPainter;

	/**
	 * Paints in a fixed order: the box background, then each child with antialiasing on, then the
	 * border, then the optional tag overlay. Because the border comes after the children, it is
	 * drawn over them. A Throwable from one child is dropped so that the remaining children still
	 * paint.
	 */
	public void paint(Graphics g, Shape allocation)
	{
		Rectangle alloc = (allocation instanceof Rectangle) ? (Rectangle) allocation : allocation.getBounds();
		Rectangle clip = g.getClipBounds();
		boolean absolutePositioning = isAbsolutePositioning();

		// Paint self
		if (alloc.intersects(clip))
		{

			boxPainter = new CustomBoxPainter(getAttributes(), getStyleSheet(), this);
			boxPainter.paint(
				g, alloc.x,
				alloc.y, alloc.width, alloc.height,
				this);

		}

		// Paint all the children of this view
		int n = getViewCount();
		for (int i = 0; i < n; i++)
		{
			// getChildAllocation may return null, which the test below skips; the result is cast
			// to Rectangle.
			tempRect = (Rectangle) getChildAllocation(i, alloc);
			( (Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
											   RenderingHints.VALUE_ANTIALIAS_ON);

			// A paragraph that holds aligned images is painted even outside the clip, as its
			// images can reach beyond its own allocation.
			if (tempRect != null && (tempRect.intersects(clip) ||
						(getView(i) instanceof CustomParagraphView && ((CustomParagraphView)getView(i)).containsAlignedImages)))
			{
				try
				{
					paintChild(g, tempRect, i);
				}
				catch (Throwable trw)
				{
				}

			}

			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);

		}

		if (alloc.intersects(clip))
		{
			// The border box starts below the top border, loses the top and bottom borders from
			// its height, and gains the left border in width. For example, allocation (0, 0, 200,
			// 100) with borders of 2, 3 and 1 gives (0, 2, 201, 95).
			Rectangle borderRect = new Rectangle();
			borderRect.x = alloc.x;
			borderRect.y = alloc.y + ObnotiaUtilities.getCellTopBorderSize(getAttributes(), getElement());
			borderRect.width = alloc.width + ObnotiaUtilities.getCellLeftBorderSize(getAttributes(),
				getElement());
			borderRect.height =
				alloc.height - ObnotiaUtilities.getCellTopBorderSize(getAttributes(), getElement()) -
				ObnotiaUtilities.getCellBottomBorderSize(getAttributes(), getElement());

			ObnotiaUtilities.paintViewBorder(this, borderRect, g);

		}

		if (revealBlockViews)
		{

			// The opening tag sits on a raised yellow box at the top-left corner, as wide as its
			// text; the outline below is inset 2 pixels, so a 200 by 100 allocation gets a 196 by
			// 96 rectangle.
			g.setFont(tagsFont);
			g.setColor(Color.yellow);
			g.fill3DRect(alloc.x, alloc.y, g.getFontMetrics().stringWidth("<" + getElement().getName() +
									 ">"), g.getFontMetrics().getHeight(),
									 true);
			g.setColor(Color.blue);
			g.drawString("<" + getElement().getName() + ">", alloc.x,
									 alloc.y +
									 g.getFontMetrics().getHeight() -
									 g.getFontMetrics().getAscent() /
									 2);

			if (ObnotiaUtilities.isFloatLeftView(getAttributes(), getStyleSheet()))
			{
				g.setColor(Color.green);
				g.drawRect(alloc.x + 2, alloc.y + 2, alloc.width - 4, alloc.height - 4);
			}
			else if (ObnotiaUtilities.isFloatRightView(getAttributes(), getStyleSheet()))
			{
				g.setColor(Color.red);
				g.drawRect(alloc.x + 2, alloc.y + 2, alloc.width - 4, alloc.height - 4);
			}
			else
			{
				g.setColor(Color.yellow);
				g.drawRect(alloc.x + 2, alloc.y + 2, alloc.width - 4, alloc.height - 4);

			}

			if (ObnotiaUtilities.isClearBothView(getAttributes(), getStyleSheet()))
			{
				g.setColor(new Color(255, 0, 0, 128));
			}

			// The closing tag is drawn the same way at the bottom-right corner, right-aligned by
			// its text width.
			g.setFont(tagsFont);
			g.setColor(Color.yellow);
			g.fill3DRect(alloc.x +
									 alloc.width -
									 g.getFontMetrics().stringWidth("</" + getElement().getName() +
			   ">"),
			   alloc.y + alloc.height -
			   g.getFontMetrics().getHeight(),
			   g.getFontMetrics().stringWidth("</" + getElement().getName() +
							  ">"),
			   g.getFontMetrics().getHeight(), true);
			g.setColor(Color.blue);
			g.drawString("</" + getElement().getName() + ">",
									 alloc.x + alloc.width -
									 g.getFontMetrics().stringWidth("</" + getElement().getName() +
									 ">"),
									 alloc.y + alloc.height -
									 g.getFontMetrics().getAscent() /
									 2);

		}

	}

	/**
	 * One shared font for the tag overlay of every instance.
	 */
	static Font tagsFont = new Font("Arial", Font.BOLD, 11);

	/**
	 * Walks the rows of a table view, meaning children whose element name is TR. Each cell is
	 * passed with its allocation to findTablesAndPaintThem, which calls back here for nested
	 * tables. Any Throwable, such as a non-AbstractElement element or a child without a name
	 * attribute, stops the walk silently.
	 */
	void inspectTable(View tableView, Shape allocation, Graphics g)
	{

		try
		{

			for (int i = 0; i < tableView.getViewCount(); i++)
			{

				View childView = tableView.getView(i);

				AbstractDocument.AbstractElement element = (AbstractDocument.AbstractElement) childView.getElement();

				Shape childAlloc = tableView.getChildAllocation(i, allocation);

				// A missing name attribute makes this equals call throw, which the outer catch
				// absorbs.
				if (element.getAttribute(StyleConstants.NameAttribute).equals(HTML.Tag.TR))
				{

					for (int j = 0; j < childView.getViewCount(); j++)
					{

						View cellView = childView.getView(j);
						Shape cellAlloc = childView.getChildAllocation(j, childAlloc);

						findTablesAndPaintThem(cellView, g, cellAlloc);
					}
				}
			}

		}
		catch (Throwable thr)
		{
		}

	}

	/**
	 * For each child of a table cell that is exactly Swing's TableView on a 1.5 runtime, paints
	 * its box with the document's style sheet and recurses through inspectTable. The recursion
	 * depth therefore follows the table nesting. The child allocation must be a Rectangle.
	 */
	void findTablesAndPaintThem(View tableCellView, Graphics g, Shape allocation)
	{

		for (int i = 0; i < tableCellView.getViewCount(); i++)
		{

			View innerView = tableCellView.getView(i);

			Rectangle childAlloc = (Rectangle) tableCellView.getChildAllocation(i, allocation);

			if (HTMLEditor.jvm_version.startsWith("1.5") &&
				innerView.getClass().getName().equals("javax.swing.text.html.TableView"))
			{

				((HTMLDocument) getDocument()).getStyleSheet().getBoxPainter(innerView.getAttributes()).
					paint(g, childAlloc.x, childAlloc.y, childAlloc.width, childAlloc.height, this);

				inspectTable(innerView, childAlloc, g);

			}

		}
	}

	/**
	 * Defers to the base class and returns pos unchanged on any Throwable, so the caret stays put.
	 * viewToModel passes -1, so a failure there comes back as -1, which it treats as no answer. A
	 * non-Rectangle shape fails the cast before the try and is not caught.
	 */
	public int getNextVisualPositionFrom(int pos,
																	 Position.
																	 Bias b,
																	 Shape a,
																	 int direction,
																	 Position.Bias[]
																	 biasRet) throws
		BadLocationException
	{

		Rectangle alloc = (Rectangle) a;

		try
		{
			return super.getNextVisualPositionFrom(pos, b, alloc, direction, biasRet);
		}
		catch (Throwable thr)
		{

			return pos;

		}
	}

	/**
	 * Works inside the allocation minus insets, moved to the left and top attributes under
	 * absolute positioning. A point before the content maps to the first visual position moving
	 * east, or the start offset. A point after it maps to the last position moving west, or the
	 * end offset minus one. Otherwise, the child under the point answers, and -1 means no child
	 * was hit.
	 */
	public int viewToModel(float x, float y, Shape a, Position.Bias[] bias)
	{
		Rectangle alloc = getInsideAllocation(a);

		boolean absolutePositioning = isAbsolutePositioning();
		if (absolutePositioning)
		{
			alloc.x = getAbsoluteX();
			alloc.y = getAbsoluteY();
		}

		if (isBefore((int) x, (int) y, alloc))
		{
			int retValue = -1;
			try
			{
				retValue =
					this.getNextVisualPositionFrom( -1, Position.Bias.Forward, a, EAST, bias);
			}
			catch (BadLocationException ble)
			{
				// Printed only; retValue stays -1 and the start offset is used below.
				ble.printStackTrace();
			}
			catch (IllegalArgumentException iae)
			{
				iae.printStackTrace();
			}
			if (retValue == -1)
			{
				retValue = getStartOffset();
				bias[0] = Position.Bias.Forward;
			}
			return retValue;
		}
		else if (isAfter((int) x, (int) y, alloc))
		{
			int retValue = -1;
			try
			{
				retValue =
					this.getNextVisualPositionFrom( -1, Position.Bias.Forward, a, WEST, bias);
			}
			catch (BadLocationException ble)
			{
				ble.printStackTrace();
			}
			catch (IllegalArgumentException iae)
			{
				iae.printStackTrace();
			}
			if (retValue == -1)
			{
				// The element's end offset is one past its last character, so end - 1 is the last
				// position inside it.
				retValue = getEndOffset() - 1;
				bias[0] = Position.Bias.Forward;
			}
			return retValue;
		}

		// getViewAtPoint narrows alloc to the hit child, so the child below receives its own
		// allocation.
		View v = getViewAtPoint((int) x, (int) y, alloc);

		if ( (v != null) && (alloc != null))
		{
			return v.viewToModel(x, y, alloc, bias);
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Any Throwable from the base layout is dropped. The caches then keep whatever the interrupted
	 * pass had already stored.
	 */
	protected void layout(int width, int height)
	{
		try
		{
			super.layout(width, height);
		}
		catch (Throwable thr)
		{
		}
	}

	/**
	 * Last width passed to setSize, recorded after the base class has handled it.
	 */
	float currWidth = 0;

	/**
	 * Last height passed to setSize.
	 */
	float currHeight = 0;

	public void setSize(float width, float height)
	{
		super.setSize(width, height);
		currWidth = width;
		currHeight = height;
	}

	/**
	 * The base class computes each child's span first; this pass then rewrites the offsets in one
	 * left-to-right sweep. It tracks how much of the current row left floats and right floats use,
	 * so normal children follow the left floats and right floats stack from the right edge. Rows
	 * wrap to 0 when they fill. The results are always cached in the X caches and targetSpan_X,
	 * whatever axis is passed.
	 */
	protected void layoutMinorAxis(int targetSpan, int axis, int[] offsets, int[] spans)
	{

		int alignedLeftViewsSpan_X = 0;
		int alignedRightViewsSpan_X = 0;

		int newTargetSpan;

		// Only the body loses its margins from the target; for other elements newTargetSpan is
		// computed but the target is kept. Example: target 800, margins 10 and 10, borders 1 and 1
		// gives 782 for the body and 802 for others.
		if (ObnotiaUtilities.matchNameAttribute(getElement().getAttributes(), HTML.Tag.BODY))
		{

			newTargetSpan = targetSpan - getLeftMargin() - getRightMargin();
			targetSpan = newTargetSpan;
		}
		else
		{
			newTargetSpan = targetSpan - getLeftMargin() - getRightMargin();
		}
		targetSpan += getLeftRightBorderInset();

		super.layoutMinorAxis(targetSpan, axis, offsets, spans);
		try
		{
			// One pass per offset entry; getView(i) must exist for each of them.
			for (int i = 0; i < offsets.length; i++)
			{

				View view = getView(i);

				// Every offset first becomes the width taken by the current row, so the base
				// class's offset is discarded.
				offsets[i] = alignedLeftViewsSpan_X;

				// A non-floating child with clear:both goes to the left edge. continue skips the
				// rest of the loop, including the centering and margin steps and the row counters.
				if (ObnotiaUtilities.isClearBothView(getView(i).getAttributes(), getStyleSheet()))
				{

					if (! (ObnotiaUtilities.isFloatLeftView(view.getAttributes(), getStyleSheet())) &&
						! (ObnotiaUtilities.isFloatRightView(view.getAttributes(),
																														  getStyleSheet())))
					{
						offsets[i] = 0;
						continue;
					}

				}

				// A child counts as a left float through its view attributes, its element
				// attributes, or being a left image view.
				if (ObnotiaUtilities.isFloatLeftView(view.getAttributes(), getStyleSheet()) ||
						(ObnotiaUtilities.isFloatLeftView(view.getElement().getAttributes(), getStyleSheet()) ||
						ObnotiaUtilities.isItALeftImageView(view)))
				{
					// When the previous child and this one together overflow the target, the
					// previous child gives up this child's width if it stays at least its own
					// minimum. For example, with a target of 600, a previous child of 500 and this
					// one of 200, the previous child shrinks to 300.
					if (i > 0 && spans[i - 1] > targetSpan - spans[i] &&
							 (spans[i - 1] - spans[i] >= getView(i - 1).getMinimumSpan(X_AXIS)))
					{
						spans[i - 1] = spans[i - 1] - spans[i];
					}

					// Shrink the left floating view to the room left on the current line
					if (spans[i] > targetSpan - (alignedRightViewsSpan_X + alignedLeftViewsSpan_X) &&
						targetSpan - (alignedRightViewsSpan_X + alignedLeftViewsSpan_X) >= view.getMinimumSpan(X_AXIS))
					{
						// For example, with a target of 600, left floats of 200 and right floats
						// of 100, the room is 300, so a float of 400 shrinks to 300 if its minimum
						// allows.
						spans[i] = targetSpan - (alignedRightViewsSpan_X + alignedLeftViewsSpan_X);
					}

					// An image view adds the smaller of its slot and its preferred width, so a
					// narrow image does not claim the whole slot.
					if (ObnotiaUtilities.isItALeftImageView(view))
					{
						// For image views, the width is the view's own on one row, its image and
						// its text, at most its slot.
						alignedLeftViewsSpan_X += Math.min(spans[i], view.getPreferredSpan(X_AXIS));
						if (spans[i] < (int) view.getView(0).getView(0).getPreferredSpan(X_AXIS))
						{

						}
					}
					else
					{
						alignedLeftViewsSpan_X += spans[i];
					}

					// A float that fills the row exactly is placed at the row's end and closes the
					// row.
					if (alignedLeftViewsSpan_X == targetSpan)
					{
						offsets[i] = alignedLeftViewsSpan_X - spans[i];
						alignedLeftViewsSpan_X = 0;
					}
					else if (alignedLeftViewsSpan_X > targetSpan)
					{
						try
						{
							// The overflowing float restarts at the X position getCorrectOffset
							// finds, after the children up to the tallest one since the last wrap,
							// or at 0 when it would not fit there.
							alignedLeftViewsSpan_X = getCorrectOffset(indexDown, i, spans, offsets, spans[i], targetSpan);
						}
						catch (Throwable thr)
						{
							thr.printStackTrace();
						}

						offsets[i] = alignedLeftViewsSpan_X;
						// Records the wrap point and starts the new row's width with this float.
						indexDown = i;
						alignedLeftViewsSpan_X += spans[i];
					}
				}

				else if (ObnotiaUtilities.isFloatRightView(view.getAttributes(), getStyleSheet()) ||
								 (ObnotiaUtilities.isFloatRightView(view.getElement().getAttributes(), getStyleSheet()) ||
									ObnotiaUtilities.isItARightImageView(view)))
				{
					// Same shrinking of the previous child as for left floats.
					if (i > 0 && spans[i - 1] > targetSpan - spans[i] &&
							 (spans[i - 1] - spans[i] >= getView(i - 1).getMinimumSpan(X_AXIS)))
					{
						spans[i - 1] = spans[i - 1] - spans[i];
					}

					view.getPreferredSpan(X_AXIS);

					if (ObnotiaUtilities.isItARightImageView(view))
					{
						// A right image view adds the preferred width of its inner view at index 1
						// rather than its slot width.
						alignedRightViewsSpan_X += view.getView(0).getView(1).getPreferredSpan(X_AXIS);
						// A paragraph too wide to follow the left floats wraps to the left edge,
						// as an ordinary child does.
						if (offsets[i] + spans[i] > targetSpan)
						{
							offsets[i] = alignedLeftViewsSpan_X = 0;
						}
					}
					else if (i > 0)
					{
						// Consecutive right floats stack leftward: with a target of 600, one of
						// 150 goes to 450, and a following one of 100 goes to 600 - 100 - 150 =
						// 350.
						if (!ObnotiaUtilities.isClearRightView(getView(i - 1).getAttributes(),
																							  getStyleSheet()))
						{
							// Right floating views are stacked from the right edge
							offsets[i] = targetSpan - spans[i] - alignedRightViewsSpan_X;
							alignedRightViewsSpan_X += spans[i];

						}
						else
						{
							// After a child that clears right, the float restarts at the right
							// edge and the stack width restarts with it.
							offsets[i] = targetSpan - spans[i];
							alignedRightViewsSpan_X = spans[i];
						}
					}
					else
					{
						// The first child, when it floats right, always sits flush with the right
						// edge.
						offsets[i] = targetSpan - spans[i];
						alignedRightViewsSpan_X = spans[i];
					}

					// Once floats fill the row, the right stack starts over.
					if (alignedRightViewsSpan_X + alignedLeftViewsSpan_X >= targetSpan)
					{
						alignedRightViewsSpan_X = 0;

					}
				}

				else
				{
					// A normal child after a right float that does not clear left or both gives up
					// the stack's width when it would overlap. For example, with a target of 600
					// and a stack of 200, a span of 600 exceeds 400, so the span and the offset
					// both drop by 200.
					if (i > 0 &&
						(ObnotiaUtilities.isFloatRightView(getView(i - 1).getAttributes(),
																						 getStyleSheet()) ||
						 (ObnotiaUtilities.isFloatRightView(getView(i - 1).getElement().getAttributes(), getStyleSheet()) ||
						  ObnotiaUtilities.isItARightImageView(getView(i - 1)))) &&
						i > 0 &&
						! (ObnotiaUtilities.isClearLeftView(getView(i - 1).getAttributes(),
																						 getStyleSheet())) &&
						! (ObnotiaUtilities.isClearBothView(getView(i - 1).getAttributes(),
																						  getStyleSheet())))
					{

						if (spans[i] > targetSpan - alignedRightViewsSpan_X)
						{
							spans[i] -= alignedRightViewsSpan_X;
							offsets[i] -= alignedRightViewsSpan_X;

						}
					}

					// After a left float, a child that is too wide gives up the float's width when
					// its minimum allows.
					if (i > 0 &&
						(ObnotiaUtilities.isFloatLeftView(getView(i - 1).getAttributes(),
																						getStyleSheet()) ||
						 (ObnotiaUtilities.isFloatLeftView(getView(i - 1).getElement().getAttributes(), getStyleSheet()) ||
						  ObnotiaUtilities.isItARightImageView(getView(i - 1)))))
					{

						if (i > 0 &&
							! (ObnotiaUtilities.isClearRightView(getView(i - 1).getAttributes(), getStyleSheet())))
						{
							if (! (ObnotiaUtilities.isClearBothView(getView(i - 1).getAttributes(), getStyleSheet())))
							{

								if (spans[i] > targetSpan - alignedLeftViewsSpan_X)
								{
									if ( (spans[i] - alignedLeftViewsSpan_X) >= view.getMinimumSpan(X_AXIS))
									{
										spans[i] -= alignedLeftViewsSpan_X;
										offsets[i] -= alignedLeftViewsSpan_X;

									}
								}
							}

						}

						// The left margin taken off here is added back at the end of the loop, so
						// after a left float the child starts right at the float's edge. With a
						// float of 200 and a margin of 20, the offset ends at 200, not 220.
						if (view instanceof CustomBlockView)
						{
							offsets[i] -= ( (CustomBlockView) view).getLeftMargin();
							alignedNormalViewsSpan -= ( (CustomBlockView) view).getLeftMargin();
							alignedLeftViewsSpan_X -= ( (CustomBlockView) view).getLeftMargin();
						}

					}

					// The row now reaches the end of this child.
					alignedLeftViewsSpan_X += spans[i];

					if (alignedLeftViewsSpan_X < targetSpan)
					{
						// The child fits, so it sits where the row stood before it.
						offsets[i] = alignedLeftViewsSpan_X - spans[i];

					}

					else if (alignedLeftViewsSpan_X == targetSpan)
					{
						offsets[i] = alignedLeftViewsSpan_X - spans[i];
						alignedLeftViewsSpan_X = 0;

					}
					else if (alignedLeftViewsSpan_X > targetSpan)

					{

						// The child does not fit: it wraps to the left edge, the wrap index is
						// recorded, and the new row's width starts with this child.
						offsets[i] = alignedLeftViewsSpan_X = 0;
						indexDown = i;
						alignedLeftViewsSpan_X += spans[i];

					}

					// When the floats and the flow together fill the target, both counters restart
					// for the next row.
					if (alignedRightViewsSpan_X + alignedLeftViewsSpan_X >= targetSpan)
					{

						alignedRightViewsSpan_X = 0;
						alignedLeftViewsSpan_X = 0;

					}
				}

				// A table that is centered, by its own attributes or its parent's, gets half of
				// the free width. For example, a target of 800 and a table of 500 give an offset
				// of 150.
				if ( (ObnotiaUtilities.isFloatCenterView(view.getElement().getAttributes(),
																								getStyleSheet()) ||
					ObnotiaUtilities.isFloatCenterView(view.getAttributes(),
																							getStyleSheet()) ||
					ObnotiaUtilities.isFloatCenterView(view.getParent().getElement().getAttributes(),
																								getStyleSheet()) ||
					ObnotiaUtilities.isFloatCenterView(view.getParent().getAttributes(),
																							getStyleSheet())) &&
					ObnotiaUtilities.matchNameAttribute(view.getElement().getAttributes(), HTML.Tag.TABLE))
				{
					offsets[i] = (int) ( (targetSpan - spans[i]) * 0.5);
				}

				if (view instanceof CustomBlockView)
				{
					// A custom block child is pushed right by its left margin. If that makes it
					// overflow, it loses both margins from its span. For example, a target of 600,
					// a span of 600 and margins of 20 and 10 give offset 20 and span 570.
					offsets[i] += ( (CustomBlockView) view).getLeftMargin();
					if (offsets[i] + spans[i] >
							targetSpan)
					{
						spans[i] = spans[i] -
							( (CustomBlockView) view).getRightMargin() -
							( (CustomBlockView) view).getLeftMargin();

					}
					alignedNormalViewsSpan += ( (CustomBlockView) view).getLeftMargin();
					alignedLeftViewsSpan_X += ( (CustomBlockView) view).getLeftMargin();
				}

			}

			// The caches keep references to the arrays the base class passed in, so later changes
			// to those arrays show through.
			spans_X = spans;
			offsets_X = offsets;

			targetSpan_X = targetSpan;

		}

		catch (Throwable exc)
		{
			// The Throwable is printed, and the caches keep their previous arrays because the
			// assignments above were skipped.
			exc.printStackTrace();
		}
	}

	/**
	 * Finds the tallest child, by the base class's Y spans, between fromIndex and toIndex. The
	 * result is the combined width of the children before it, or the tallest child's own width
	 * when it is the first. If adding currentSpan would overflow the target, the result is 0. For
	 * example, with widths 200, 300, 250, heights 40, 90, 60, a current width of 150 and a target
	 * of 600, the result is 200.
	 */
	int getCorrectOffset(int fromIndex, int toIndex, int[] spans, int[] offsets,
											int currentSpan, int targetSpan)
	{

		if (fromIndex >= spans.length)
		{
			return 0;

		}
		if (fromIndex == -1)
		{
			fromIndex = 0;

		}
		int maxSpan_X = 0;
		int maxSpan = 0;
		int maxSpanIndex = 0;

		for (int i = fromIndex; i < toIndex && i <= spans.length && i <= offsets.length; i++)
		{
			if (getSpan(Y_AXIS, i) > maxSpan)
			{
				maxSpan = getSpan(Y_AXIS, i);
				maxSpanIndex = i;

			}
		}
		for (int i = fromIndex; i < maxSpanIndex && i <= spans.length && i <= offsets.length; i++)
		{
			maxSpan_X += spans[i];
		}

		if (fromIndex == maxSpanIndex)
		{
			maxSpan_X = spans[fromIndex];
		}

		if (maxSpan_X + currentSpan > targetSpan)
		{

			return 0;

		}
		else
		{
			return maxSpan_X;

		}
	}

	/**
	 * Like getMaxSpan, but it keeps the end of the last counted child instead of the largest end.
	 * Floating divs count only when they clear. Insets are added, and a larger CSS height wins.
	 * Out-of-range indexes give 0.
	 */
	int getRealFloatSpan(int fromIndex, int toIndex, int[] spans, int[] offsets)
	{

		if (fromIndex >= spans.length)
		{
			return 0;

		}
		if (toIndex > spans.length)
		{
			return 0;
		}

		if (fromIndex == -1)
		{
			fromIndex = 0;

		}

		int maxSpan = 0;

		for (int i = fromIndex; i < toIndex && i <= spans.length && i <= offsets.length; i++)
		{

			View view = getView(i);
			if (ObnotiaUtilities.matchNameAttribute(view.getElement(), HTML.Tag.DIV) &&
							(ObnotiaUtilities.isFloatLeftView(view.getAttributes(),
				getStyleSheet()) || ObnotiaUtilities.isFloatRightView(view.getAttributes(), getStyleSheet())))
			{

				if (ObnotiaUtilities.isClearBothView(view.getAttributes(), getStyleSheet()) ||
					ObnotiaUtilities.isClearLeftView(view.getAttributes(), getStyleSheet()) ||
					ObnotiaUtilities.isClearRightView(view.getAttributes(), getStyleSheet()))
				{

					if (ObnotiaUtilities.isClearBothView(view.getAttributes(), getStyleSheet()) ||
						ObnotiaUtilities.isClearLeftView(view.getAttributes(), getStyleSheet()) ||
						! (ObnotiaUtilities.isClearRightView(view.getAttributes(), getStyleSheet())))
					{

					}
				}
				else
				{
					continue;

				}

			}
			// Assignment rather than a maximum, so the last counted child decides the extent.
			maxSpan = spans[i] + offsets[i];
		}

		int resultSpan = maxSpan + getBottomInset() + getTopInset();

		float css_height = getHeightCSSValue();
		if (css_height != -1 && css_height > resultSpan)
		{
			return (int) css_height;
		}

		else
		{
			return resultSpan;
		}
	}

	/**
	 * Height of the laid-out content: the largest offset plus span in the range, plus the top and
	 * bottom insets, raised to the CSS height when that is larger. For example, offsets 0 and 40
	 * with spans 40 and 60 and insets 5 and 5 give 110, or 200 with a CSS height of 200. Empty
	 * caches, or more children than cached entries, give 0 without insets or CSS height.
	 */
	int getMaxSpan(int fromIndex, int toIndex, int[] spans, int[] offsets)
	{

		if (fromIndex >= spans.length)
		{
			return 0;

		}
		if (toIndex > spans.length)
		{
			return 0;
		}

		if (fromIndex == -1)
		{
			fromIndex = 0;

		}

		int maxSpan = 0;

		for (int i = fromIndex; i < toIndex && i <= spans.length && i <= offsets.length; i++)
		{

			if (spans[i] + offsets[i] > maxSpan)
			{
				maxSpan = spans[i] + offsets[i];
			}
		}

		int resultSpan = maxSpan + getBottomInset() + getTopInset();

		float css_height = getHeightCSSValue();
		if (css_height != -1 && css_height > resultSpan)
		{
			return (int) css_height;
		}

		else
		{
			return resultSpan;
		}
	}

	/**
	 * Plain largest span in the range, with no offsets, insets or bounds checks; an empty range
	 * gives 0.
	 */
	int getMaxSpan(int fromIndex, int toIndex, int[] spans)
	{

		if (fromIndex == -1)
		{
			fromIndex = 0;

		}
		int maxSpan = 0;

		for (int i = fromIndex; i < toIndex; i++)
		{

			if (spans[i] > maxSpan)
			{
				maxSpan = spans[i];
			}

		}
		return maxSpan;
	}

	/**
	 * Returns the furthest end (offset plus span) in the range, never less than currentOffset.
	 */
	int getPreviousUnderlyingViewOffset_X(int fromIndex, int toIndex, int[] spans, int[] offsets,
										int currentOffset)
	{

		if (fromIndex == -1)
		{
			fromIndex = 0;

		}

		for (int i = fromIndex; i < toIndex; i++)
		{
			if (spans[i] + offsets[i] > currentOffset)
			{
				currentOffset = spans[i] + offsets[i];

			}

		}

		return currentOffset;
	}

	/**
	 * Returns the end of the child just before toIndex, or currentOffset when toIndex is 0;
	 * fromIndex is not read.
	 */
	int getPreviousViewOffset_Y(int fromIndex, int toIndex, int[] spans, int[] offsets,
										int currentOffset)
	{

		if (toIndex > 0)
		{

			currentOffset = offsets[toIndex - 1] + spans[toIndex - 1];

		}

		return currentOffset;
	}

	// Moves the view at toIndex to the right past the earlier views it overlaps.
	// Returns its Y offset when it cannot be moved, otherwise 0.
	int adjustXOffsets(int fromIndex, int toIndex)
	{

		int x = offsets_X[toIndex];
		int y = offsets_Y[toIndex];
		int spanX = spans_X[toIndex];
		int spanY = spans_Y[toIndex];

		Rectangle rect =
			new Rectangle(x, y, spanX, spanY);

		for (int i = fromIndex; i < toIndex; i++)
		{
			int viewX, viewY, viewSpanX, viewSpanY;
			View view = getView(i);
			viewX = offsets_X[i];
			viewY = offsets_Y[i];
			viewSpanX = spans_X[i];
			viewSpanY = spans_Y[i];

			if (ObnotiaUtilities.isItALeftImageView(view))
			{
				// Earlier image views count only with the size of their inner image.
				viewSpanX = (int) view.getView(0).getView(0).getPreferredSpan(View.X_AXIS);
				viewSpanY = (int) view.getView(0).getView(0).getPreferredSpan(View.Y_AXIS);

			}
			else if (ObnotiaUtilities.isItARightImageView(view))
			{
				viewSpanX = (int) view.getView(0).getView(1).getPreferredSpan(View.X_AXIS);
				viewSpanY = (int) view.getView(0).getView(1).getPreferredSpan(View.Y_AXIS);

			}

			Rectangle viewRect = new Rectangle(viewX, viewY, viewSpanX, viewSpanY);
			if (viewRect.intersects(rect))
			{
				// The view gives up if what remains would fall below its minimum, or if its right
				// edge would pass targetSpan_X. For example, at x 0 with width 500 and an overlap
				// of 150 against a target of 600, it moves to x 150 with width 350.
				if (! ( (spans_X[toIndex] - viewSpanX) >= view.getMinimumSpan(X_AXIS)) ||
					( (offsets_X[toIndex] + viewSpanX + (spans_X[toIndex] - viewSpanX)) > targetSpan_X))
				{
					return offsets_Y[toIndex];
				}

				offsets_X[toIndex] += viewSpanX;
				spans_X[toIndex] = spans_X[toIndex] - viewSpanX;

			}

		}

		return 0;

	}

	/**
	 * Returns the Y offset that puts the child at toIndex below every earlier child that overlaps
	 * it or starts below it. It uses the cached X layout for the horizontal extent, so offsets_X
	 * and spans_X must cover toIndex. An image view is as wide as its inner image view; an earlier
	 * one is as tall as the larger of that image and its own span, the child at toIndex as its
	 * image. A zero-width or zero-height rectangle on either side is ignored.
	 */
	int getPreviousUnderlyingViewOffset_Y(int fromIndex, int toIndex, int[] spans, int[] offsets, int currentOffset)
	{
		if (fromIndex == -1)
		{
			fromIndex = 0;

		}

		// The candidate rectangle takes its X extent from the X caches and its top from
		// currentOffset, so spans_Y must already hold this pass's spans.
		Rectangle toIndexRect =
			new Rectangle(offsets_X[toIndex], currentOffset, spans_X[toIndex], spans_Y[toIndex]);

		if (ObnotiaUtilities.isItARightImageView(getView(toIndex)))
		{

			toIndexRect.height = (int) getView(toIndex).getView(0).getView(1).getPreferredSpan(
				View.Y_AXIS);
			toIndexRect.width = (int) getView(toIndex).getView(0).getView(1).getPreferredSpan(
				View.X_AXIS);
		}
		else if (ObnotiaUtilities.isItALeftImageView(getView(toIndex)))
		{
			toIndexRect.height = (int) getView(toIndex).getView(0).getView(0).getPreferredSpan(
				View.Y_AXIS);
			toIndexRect.width = (int) getView(toIndex).getView(0).getView(0).getPreferredSpan(
				View.X_AXIS);
		}

		for (int i = fromIndex; i < toIndex; i++)
		{
			// Rectangle created for the i'th view
			Rectangle rect =
				new Rectangle(offsets_X[i], offsets_Y[i], spans_X[i], spans_Y[i]);

			if (ObnotiaUtilities.isItARightImageView(getView(i)))
			{

				rect.height = Math.max(rect.height,
					(int) getView(i).getView(0).getView(1).getPreferredSpan(View.Y_AXIS));
				rect.width = (int) getView(i).getView(0).getView(1).getPreferredSpan(View.X_AXIS);
			}
			else if (ObnotiaUtilities.isItALeftImageView(getView(i)))
			{
				rect.height = Math.max(rect.height,
					(int) getView(i).getView(0).getView(0).getPreferredSpan(View.Y_AXIS));
				rect.width = (int) getView(i).getView(0).getView(0).getPreferredSpan(View.X_AXIS);
			}

			if (rect.height == 0 || rect.width == 0 || toIndexRect.width == 0 ||
				toIndexRect.height == 0)
			{
				continue;

			}

			// Besides overlaps, any earlier child starting below the candidate's bottom also
			// pushes the offset down.
			if (rect.contains(toIndexRect) || rect.intersects(toIndexRect) || toIndexRect.contains(
				rect) || toIndexRect.intersects(rect) || rect.y > toIndexRect.y + toIndexRect.height)
			{
				// For example, an earlier child at y 0 with height 80 and a top margin of 10,
				// after a child with a bottom margin of 5, moves the offset to 95. The margins
				// come from the earlier child and its predecessor, not from the child being
				// placed.
				if (rect.y + rect.height > currentOffset)
				{
					currentOffset = rect.y + rect.height;

					if (getView(i) instanceof CustomBlockView)
					{

						currentOffset += ( (CustomBlockView) getView(i)).getTopMargin();
					}

					if (i > 0 && getView(i - 1) instanceof CustomBlockView)
					{
						currentOffset += ( (CustomBlockView) getView(i - 1)).getBottomMargin();
					}
				}
			}
		}
		return currentOffset;
	}

	/**
	 * Uses the X caches and the given Y arrays. An earlier child that starts left of and above the
	 * child at toIndex and overlaps it, or one that starts right of and below it inside its box,
	 * moves the offset to its bottom plus the same margins as getPreviousUnderlyingViewOffset_Y.
	 * Later matches replace earlier ones even when they are lower.
	 */
	int getLastUnderlyingViewOffset_Y(int fromIndex, int toIndex, int[] spans, int[] offsets,
																				 int currentOffset)
	{

		if (fromIndex == -1)
		{
			fromIndex = 0;

		}

		for (int i = fromIndex; i < toIndex; i++)
		{
			if (offsets_X[i] > offsets_X[toIndex] + spans_X[toIndex])
			{

				// If the child just before toIndex starts past its right edge, the offset found so
				// far is returned at once.
				if (i == toIndex - 1)
					return currentOffset;
			}

			if (offsets_X[i] <= offsets_X[toIndex] && offsets[i] <= offsets[toIndex] &&
					offsets[i] + spans[i] > offsets[toIndex] &&
					offsets_X[i] + spans_X[i] > offsets_X[toIndex])

			{
				currentOffset = offsets[i] + spans[i];

				if (getView(i) instanceof CustomBlockView)
				{

					currentOffset += ( (CustomBlockView) getView(i)).getTopMargin();
				}

				if (i > 0 && getView(i - 1) instanceof CustomBlockView)
				{
					currentOffset += ( (CustomBlockView) getView(i - 1)).getBottomMargin();
				}

			}
			else if (offsets_X[i] > offsets_X[toIndex] && offsets[i] > offsets[toIndex] &&
					(offsets[i] < offsets[toIndex] + spans[toIndex]) &&
					(offsets_X[i] < offsets_X[toIndex] + spans_X[toIndex]))
			{
				currentOffset = offsets[i] + spans[i];

				if (getView(i) instanceof CustomBlockView)
				{

					currentOffset += ( (CustomBlockView) getView(i)).getTopMargin();
				}

				if (i > 0 && getView(i - 1) instanceof CustomBlockView)
				{
					currentOffset += ( (CustomBlockView) getView(i - 1)).getBottomMargin();
				}
			}
		}
		return currentOffset;
	}

	/**
	 * After the base layout, each child's height is replaced by its own cached extent, and the
	 * body is stretched to the visible height. Floats then share the previous child's Y while the
	 * row has room, and normal children stack at the running total. Children beside floats are
	 * pulled up, and every child is pushed below earlier overlapping children. The X caches must
	 * already cover every child, since they are read by index.
	 */
	protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans)
	{

		alignedLeftViewsSpan = 0;
		alignedRightViewsSpan = 0;
		alignedNormalViewsSpan = 0;
		int alignedLeftViewsSpan_X = 0;

		super.layoutMajorAxis(targetSpan, axis, offsets, spans);

		for (int i = 0; i < offsets.length; i++)
		{
			View view = getView(i);

			if (view instanceof CustomBlockView)
			{
				// A child's height comes from its own Y caches through getMaxSpan, so it includes
				// its insets and CSS height. It is 0 when those caches are empty or shorter than
				// its view count.
				spans[i] = ( (CustomBlockView) view).getMaxSpan(0, view.getViewCount(),
					( (CustomBlockView) view).spans_Y,
					( (CustomBlockView) view).offsets_Y);

			}

			if (ObnotiaUtilities.matchNameAttribute(view.getElement(), HTML.Tag.BODY) &&
				this.getContainer() != null)
			{
				// The body fills at least the visible height of the component
				JComponent comp = (JComponent) this.getContainer();
				// less the component's top and bottom insets: a visible height of 700 with insets of
				// 2 and 2 gives 696 when the content is shorter.
				int visibleSpan = comp.getVisibleRect().height - comp.getInsets().top -
					comp.getInsets().bottom;
				if (spans[i] < visibleSpan)
				{
					spans[i] = visibleSpan;
				}
			}

			if (ObnotiaUtilities.isFloatLeftView(getView(i).getAttributes(), getStyleSheet()) ||
			ObnotiaUtilities.isFloatLeftView(view.getElement().getAttributes(), getStyleSheet()) || ObnotiaUtilities.isItALeftImageView(view))
			{
				// A left float joins the current row, taking the previous child's Y, while the
				// widths from the minor pass stay under targetSpan_X. An exact fill closes the row
				// and advances the total by its height. An overflow starts a new row at the
				// running total.
				alignedLeftViewsSpan_X += spans_X[i];

				if (alignedLeftViewsSpan_X < targetSpan_X)
				{
					if (i > 0)
					{
						offsets[i] = offsets[i - 1];

					}
					else
					{
						offsets[i] = alignedNormalViewsSpan;
					}
				}

				else if (alignedLeftViewsSpan_X == targetSpan_X)
				{
					if (i > 0)
					{
						offsets[i] = offsets[i - 1];

					}
					else
					{
						offsets[i] = alignedNormalViewsSpan;
					}

					alignedLeftViewsSpan_X = 0;
					alignedNormalViewsSpan += spans[i];

				}
				else if (alignedLeftViewsSpan_X > targetSpan_X)

				{

					offsets[i] = alignedNormalViewsSpan;
					alignedLeftViewsSpan_X = 0;
					alignedNormalViewsSpan += spans[i];

				}

			}
			else if (ObnotiaUtilities.isFloatRightView(getView(i).getAttributes(), getStyleSheet()) ||
							 ObnotiaUtilities.isFloatRightView(view.getElement().getAttributes(),
				getStyleSheet()) ||
							 ObnotiaUtilities.isItARightImageView(view))
			{
				// A right float shares the same width counter. Unlike a left float, it advances
				// the running total even when it fits the row.
				alignedLeftViewsSpan_X += spans_X[i];

				if (alignedLeftViewsSpan_X < targetSpan_X)
				{

					if (i > 0)
					{
						offsets[i] = offsets[i - 1];

					}
					else
					{
						offsets[i] = alignedNormalViewsSpan;
					}

					alignedNormalViewsSpan += spans[i];

				}

				else if (alignedLeftViewsSpan_X == targetSpan_X)
				{
					if (i > 0)
					{
						offsets[i] = offsets[i - 1];

					}
					else
					{
						offsets[i] = alignedNormalViewsSpan;
					}

					alignedLeftViewsSpan_X = 0;
					alignedNormalViewsSpan += spans[i];

				}
				else if (alignedLeftViewsSpan_X > targetSpan_X)

				{

					offsets[i] = alignedNormalViewsSpan;
					alignedLeftViewsSpan_X = 0;
					alignedNormalViewsSpan += spans[i];

				}

			}
			else if (ObnotiaUtilities.isItACommentView(view))
			{
				// A comment view shares the previous child's Y and adds nothing to the totals, so
				// it takes no vertical room.
				if (i > 0)
				{
					offsets[i] = offsets[i - 1];

				}
				else
				{
					offsets[i] = alignedNormalViewsSpan;
				}
			}
			else
			{

				// A normal child starts at the running total and advances it by its height; the
				// width counter restarts once it passes targetSpan_X.
				offsets[i] = alignedNormalViewsSpan;

				alignedLeftViewsSpan_X += spans_X[i];

				alignedNormalViewsSpan += spans[i];

				if (alignedLeftViewsSpan_X > targetSpan_X)
				{
					alignedLeftViewsSpan_X = 0;
				}

			}

			if (i > 0)
			{
				View previousView = getView(i - 1);
				if (ObnotiaUtilities.isFloatRightView(previousView.getAttributes(), getStyleSheet()) ||
					ObnotiaUtilities.isFloatRightView(previousView.getElement().getAttributes(),
													 getStyleSheet()) ||
					ObnotiaUtilities.isItARightImageView(previousView))
				{
					// A child lying wholly left of a right float, whose width fits beside it,
					// moves up to the float's Y and takes the float's height back from the total.
					// For example, with a float at x 450 of width 150 and a child at x 0 of width
					// 400, 400 <= 450 and 550 <= 600.
					if (offsets_X[i] + spans_X[i] <= offsets_X[i - 1])
					{
						if (spans_X[i] + spans_X[i - 1] <= targetSpan_X)
						{
							offsets[i] = offsets[i - 1];
							alignedNormalViewsSpan -= spans[i - 1];

						}
					}
				}

				else if ( ( (ObnotiaUtilities.isFloatLeftView(previousView.getAttributes(), getStyleSheet()) ||
										 ObnotiaUtilities.isFloatLeftView(previousView.getElement().getAttributes(),
										getStyleSheet())) ||
									 ObnotiaUtilities.isItALeftImageView(previousView)) &&
									(offsets_X[i] >= offsets_X[i - 1] + spans_X[i - 1]) &&
									(spans_X[i] + spans_X[i - 1] <= targetSpan_X))
				{

					offsets[i] = offsets[i - 1];
					alignedNormalViewsSpan -= spans[i - 1];

				}
			}

			// getPreviousUnderlyingViewOffset_Y reads these caches, so they must point at this
			// pass's arrays before the call below.
			spans_Y = spans;

			offsets_Y = offsets;

			// For example, an offset of 100 with an overlapping earlier child ending at 140
			// becomes 140. The running total also rises to 140 if lower, so later normal children
			// start below it.
			int new_offset = getPreviousUnderlyingViewOffset_Y(0, i,spans, offsets, offsets[i]);

			if (new_offset > offsets[i])
			{
				offsets[i] = new_offset;
			}

			if (new_offset > alignedNormalViewsSpan)
			{

				alignedNormalViewsSpan = new_offset;
			}

		}

		// The final arrays stay cached for the size queries and the parent's layout, even when
		// there are no children.
		spans_Y = spans;
		offsets_Y = offsets;

	}
}
