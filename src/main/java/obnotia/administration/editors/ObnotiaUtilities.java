/*
 * Static helpers that read CSS and HTML values from attribute sets, elements and views for the
 * editor's layout and painting. Lengths are read from strings with two anchored patterns, and an
 * unreadable value gives -1. The float and clear tests look only at values defined in the set
 * itself, while the centring test also takes values from resolve parents. The border helpers turn
 * a side's style and width into pixels, and paintViewBorder draws those bands. No helper keeps
 * state between calls.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * Static helpers shared by the views, the pane and the printing system.
 */
public class ObnotiaUtilities {

	/**
	 * An optional minus sign, digits with at most one decimal point, and an optional px. Because
	 * matches() must cover the whole string, " 12.5px " gives 12.5, while "12pt" and "12 px" do
	 * not match.
	 */
	static final Pattern PIXELS = Pattern.compile("\\s*(-?\\d*\\.?\\d+)(px)?\\s*");
	/**
	 * Takes the same number form, but the em unit is required: "2em" gives 2 and a plain "2" does
	 * not match.
	 */
	static final Pattern EMS = Pattern.compile("\\s*(-?\\d*\\.?\\d+)em\\s*");

	public static boolean matchNameAttribute(Element elem, HTML.Tag tag) {
		return matchNameAttribute(elem.getAttributes(), tag);
	}

	public static boolean matchNameAttribute(AttributeSet attrs, HTML.Tag tag) {
		return tag.equals(attrs.getAttribute(StyleConstants.NameAttribute));
	}

	/**
	 * The number of a CSS length in pixels ("12", "12px", "12.5px"); -1 for anything else.
	 */
	public static float getNumberFromCSString(String value) {
		// A length of -1px also gives -1, the same value as an unreadable string.
		Matcher m = PIXELS.matcher(value);
		return m.matches() ? Float.parseFloat(m.group(1)) : -1;
	}

	/**
	 * "1.3em" gives 1.3; anything that is not a number in em gives -1.
	 */
	public static float convertEmValue(String value) {
		Matcher m = EMS.matcher(value);
		return m.matches() ? Float.parseFloat(m.group(1)) : -1;
	}

	/**
	 * The address inside a CSS url(...) value, with or without quotes; a bare address comes back
	 * as it is.
	 */
	public static String convertStyleDeclarationtoURL(String value) {
		String s = value.trim();
		// The url( prefix is checked without regard to case, and only the outer string is trimmed
		// before the check.
		if (s.toLowerCase().startsWith("url(") && s.endsWith(")")) {
			s = s.substring(4, s.length() - 1).trim();
			// Quotes are removed only when the same quote character opens and closes, so url('a
			// b.png') gives a b.png but url("x') keeps both quotes.
			if (s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.charAt(s.length() - 1) == s.charAt(0)) {
				s = s.substring(1, s.length() - 1);
			}
		}
		return s;
	}

	public static Object getStyleSheetCSSValueForElement(StyleSheet sheet, AttributeSet attrs, CSS.Attribute key) {
		return attrs.getAttribute(key);
	}

	/**
	 * The element's own value, else the one that the document's style sheet rules give it.
	 */
	public static Object getStyleSheetCSSValueForElement(Element elem, CSS.Attribute key) {
		AttributeSet attrs = elem.getAttributes();
		// isDefined looks only at the element's own set, so a value inherited from a parent does
		// not stop the style sheet lookup.
		if (attrs.isDefined(key)) {
			return attrs.getAttribute(key);
		}
		// Only an element named by an HTML.Tag, inside an HTMLDocument, can be matched to style
		// rules; any other element gives null.
		if (elem.getDocument() instanceof HTMLDocument && attrs.getAttribute(StyleConstants.NameAttribute) instanceof HTML.Tag) {
			StyleSheet sheet = ((HTMLDocument) elem.getDocument()).getStyleSheet();
			// getRule builds the rule that applies to this tag in this element's context; a key
			// that the rule does not set gives null.
			return sheet.getRule((HTML.Tag) attrs.getAttribute(StyleConstants.NameAttribute), elem).getAttribute(key);
		}
		return null;
	}

	/**
	 * The value defined in the set itself (not inherited through its parents), lowercased.
	 */
	static String ownValue(AttributeSet attrs, Object key) {
		// isDefined does not look through resolve parents, so a float or clear set on an enclosing
		// element is not seen here, just as CSS does not inherit these properties.
		if (attrs == null || !attrs.isDefined(key)) {
			return null;
		}
		// Trimmed and lowercased so that "Left " and "left" compare equal.
		return attrs.getAttribute(key).toString().trim().toLowerCase();
	}

	public static boolean isFloatLeftView(AttributeSet attrs, StyleSheet sheet) {
		return "left".equals(ownValue(attrs, CSS.Attribute.FLOAT));
	}

	public static boolean isFloatRightView(AttributeSet attrs, StyleSheet sheet) {
		return "right".equals(ownValue(attrs, CSS.Attribute.FLOAT));
	}

	public static boolean isFloatCenterView(AttributeSet attrs, StyleSheet sheet) {
		Object align = attrs.getAttribute(HTML.Attribute.ALIGN);
		Object textAlign = attrs.getAttribute(CSS.Attribute.TEXT_ALIGN);
		// Unlike the float tests, getAttribute here also looks through resolve parents. Either
		// align="center" or text-align:center is enough.
		return (align != null && align.toString().equalsIgnoreCase("center"))
			|| (textAlign != null && textAlign.toString().equalsIgnoreCase("center"))
			|| "center".equals(ownValue(attrs, CSS.Attribute.FLOAT));
	}

	static String clearValue(AttributeSet attrs) {
		String clear = ownValue(attrs, CSS.Attribute.CLEAR);
		// The CSS clear property wins over the HTML clear attribute when both are set.
		return clear != null ? clear : ownValue(attrs, HTML.Attribute.CLEAR);
	}

	public static boolean isClearLeftView(AttributeSet attrs, StyleSheet sheet) {
		return "left".equals(clearValue(attrs));
	}

	public static boolean isClearRightView(AttributeSet attrs, StyleSheet sheet) {
		return "right".equals(clearValue(attrs));
	}

	public static boolean isClearBothView(AttributeSet attrs, StyleSheet sheet) {
		String clear = clearValue(attrs);
		// "all" is the HTML attribute's word for clearing both sides.
		return "both".equals(clear) || "all".equals(clear);
	}

	/**
	 * A side's border width in pixels; 0 without a border style or with style none. A border
	 * with a style and no width is medium.
	 */
	static int getBorderSize(AttributeSet attrs, CSS.Attribute styleKey, CSS.Attribute widthKey) {
		Object style = attrs.getAttribute(styleKey);
		// A border whose style is missing, none or hidden takes no room, whatever width it gives.
		if (style == null || style.toString().equals("none") || style.toString().equals("hidden")) {
			return 0;
		}
		Object width = attrs.getAttribute(widthKey);
		// With a style but no width the border is medium. The keywords map to thin 1, medium 3 and
		// thick 5 pixels.
		String w = width == null ? "medium" : width.toString().trim();
		if (w.equals("thin")) {
			return 1;
		} else if (w.equals("medium")) {
			return 3;
		} else if (w.equals("thick")) {
			return 5;
		}
		// A pixel width keeps only its whole part, so "2.7px" gives 2. An unreadable width gives
		// -1, which is then clamped to 0.
		return Math.max(0, (int) getNumberFromCSString(w));
	}

	public static int getCellLeftBorderSize(AttributeSet attrs, Element elem) {
		return getBorderSize(attrs, CSS.Attribute.BORDER_LEFT_STYLE, CSS.Attribute.BORDER_LEFT_WIDTH);
	}

	public static int getCellRightBorderSize(AttributeSet attrs, Element elem) {
		return getBorderSize(attrs, CSS.Attribute.BORDER_RIGHT_STYLE, CSS.Attribute.BORDER_RIGHT_WIDTH);
	}

	public static int getCellTopBorderSize(AttributeSet attrs, Element elem) {
		return getBorderSize(attrs, CSS.Attribute.BORDER_TOP_STYLE, CSS.Attribute.BORDER_TOP_WIDTH);
	}

	public static int getCellBottomBorderSize(AttributeSet attrs, Element elem) {
		return getBorderSize(attrs, CSS.Attribute.BORDER_BOTTOM_STYLE, CSS.Attribute.BORDER_BOTTOM_WIDTH);
	}

	static Color getBorderColor(View view, CSS.Attribute key) {
		// The view's document must be an HTMLDocument, or this cast fails.
		StyleSheet sheet = ((HTMLDocument) view.getDocument()).getStyleSheet();
		Object color = view.getAttributes().getAttribute(key);
		Color c = color == null ? null : sheet.stringToColor(color.toString());
		// A colour string the sheet cannot read falls back, like a missing one, to the view's text
		// colour.
		return c != null ? c : sheet.getForeground(view.getAttributes());
	}

	/**
	 * Paints each side of the view's CSS border inside the rectangle, at its width and in its
	 * border colour, else the text colour.
	 */
	public static void paintViewBorder(View view, Rectangle r, Graphics g) {
		AttributeSet attrs = view.getAttributes();
		int top = getCellTopBorderSize(attrs, view.getElement());
		int left = getCellLeftBorderSize(attrs, view.getElement());
		int bottom = getCellBottomBorderSize(attrs, view.getElement());
		int right = getCellRightBorderSize(attrs, view.getElement());
		// The caller's colour is saved here and put back at the end, so later painting is not
		// tinted.
		Color old = g.getColor();
		if (top > 0) {
			g.setColor(getBorderColor(view, CSS.Attribute.BORDER_TOP_COLOR));
			g.fillRect(r.x, r.y, r.width, top);
		}
		if (bottom > 0) {
			g.setColor(getBorderColor(view, CSS.Attribute.BORDER_BOTTOM_COLOR));
			g.fillRect(r.x, r.y + r.height - bottom, r.width, bottom);
		}
		// The left and right bands run the full height, so they overlap the top and bottom bands
		// at the corners; the sides are drawn last and take the corners.
		if (left > 0) {
			g.setColor(getBorderColor(view, CSS.Attribute.BORDER_LEFT_COLOR));
			g.fillRect(r.x, r.y, left, r.height);
		}
		if (right > 0) {
			g.setColor(getBorderColor(view, CSS.Attribute.BORDER_RIGHT_COLOR));
			g.fillRect(r.x + r.width - right, r.y, right, r.height);
		}
		g.setColor(old);
	}

	public static int indexOfView(View view) {
		View parent = view.getParent();
		if (parent != null) {
			for (int i = 0; i < parent.getViewCount(); i++) {
				// Views are compared by identity. The result is -1 for a view with no parent or
				// one its parent does not list.
				if (parent.getView(i) == view) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The first row of the paragraph view, when it has one.
	 */
	static Row firstRow(View view) {
		// Only a CustomParagraphView whose first child is a Row qualifies; anything else gives
		// null.
		if (view instanceof CustomParagraphView && view.getViewCount() > 0 && view.getView(0) instanceof Row) {
			return (Row) view.getView(0);
		}
		return null;
	}

	public static boolean isItALeftImageView(View view) {
		Row row = firstRow(view);
		// A left-floated image is recognised only as the very first child of the paragraph's first
		// row.
		return row != null && row.getViewCount() > 0 && row.getView(0) instanceof CustomImageView
			&& row.isLeftAlignedView(row.getView(0));
	}

	public static boolean isItARightImageView(View view) {
		Row row = firstRow(view);
		// Only the second child of the first row is checked, so the right image must follow
		// exactly one other view in that row.
		return row != null && row.getViewCount() > 1 && row.getView(1) instanceof CustomImageView
			&& row.isRightAlignedView(row.getView(1));
	}

	/**
	 * The view stands for an HTML comment alone: a COMMENT element, or an implied paragraph whose
	 * children are comments and blank text.
	 */
	public static boolean isItACommentView(View view) {
		Element elem = view.getElement();
		if (matchNameAttribute(elem, HTML.Tag.COMMENT)) {
			return true;
		}
		if (!matchNameAttribute(elem, HTML.Tag.IMPLIED)) {
			return false;
		}
		// An implied paragraph that holds a comment and a newline is a comment view. One that
		// holds only blank text and no comment is not.
		boolean comment = false;
		for (int i = 0; i < elem.getElementCount(); i++) {
			Element child = elem.getElement(i);
			if (matchNameAttribute(child, HTML.Tag.COMMENT)) {
				comment = true;
			} else {
				try {
					// The text of each child that is not a comment is read from the document; any
					// text besides whitespace makes the paragraph real content.
					String text = elem.getDocument().getText(child.getStartOffset(), child.getEndOffset() - child.getStartOffset());
					if (text.trim().length() > 0) {
						return false;
					}
				} catch (Exception e) {
					// A failed read gives false.
					return false;
				}
			}
		}
		return comment;
	}

	public static boolean isRightToLeft(Component component) {
		return !component.getComponentOrientation().isLeftToRight();
	}

	public static HTMLEditor getHostHTMLEditor(View view) {
		Component container = view.getContainer();
		// A view that is not yet inside a component has no host editor.
		return container == null ? null : getHostHTMLEditor(container);
	}

	public static HTMLEditor getHostHTMLEditor(Component component) {
		// Walks up the component tree and gives null when no HTMLEditor encloses the component.
		return (HTMLEditor) SwingUtilities.getAncestorOfClass(HTMLEditor.class, component);
	}
}
