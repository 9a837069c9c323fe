package obnotia.administration.editors.parser;

import java.util.Arrays;
import java.util.Locale;

import javax.swing.text.ChangedCharSetException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.DocumentParser;
import javax.swing.text.html.parser.TagElement;

import obnotia.administration.editors.AlternativeCSSAttribute;
import obnotia.administration.editors.ObnotiaUtilities;

/**
 * Hands ruby and rt to the callback as start and end tags, and moves em lengths out of the style
 * attribute into the keys that CustomBlockView reads.
 */
class CustomParser extends DocumentParser {

	static final String[] EM_KEYS = {AlternativeCSSAttribute.MARGIN_LEFT, AlternativeCSSAttribute.MARGIN_RIGHT,
		AlternativeCSSAttribute.PADDING_LEFT, AlternativeCSSAttribute.PADDING_RIGHT, "height", "width"};

	CustomParser(DTD dtd) {
		super(dtd);
	}

	protected void handleStartTag(TagElement tag) {
		moveEmLengths(getAttributes());
		super.handleStartTag(tag);
	}

	/**
	 * The base parser sends tags missing from its DTD, such as ruby and rt, as empty tags, the
	 * end tag marked with ENDTAG.
	 */
	protected void handleEmptyTag(TagElement tag) throws ChangedCharSetException {
		if (tag.getHTMLTag() instanceof HTML.UnknownTag && ((CustomDTD) dtd).elementExists(tag.getElement().getName())) {
			if (getAttributes().isDefined(HTML.Attribute.ENDTAG)) {
				flushAttributes();
				handleEndTag(tag);
			} else {
				handleStartTag(tag);
			}
			return;
		}
		moveEmLengths(getAttributes());
		super.handleEmptyTag(tag);
	}

	/**
	 * "margin-left:2em" in the style attribute becomes the attribute margin-left="2em".
	 */
	static void moveEmLengths(SimpleAttributeSet attrs) {
		Object style = attrs.getAttribute(HTML.Attribute.STYLE);
		if (style == null) {
			return;
		}
		StringBuilder rest = new StringBuilder();
		for (String declaration : style.toString().split(";")) {
			int colon = declaration.indexOf(':');
			String property = colon < 0 ? "" : declaration.substring(0, colon).trim().toLowerCase(Locale.US);
			String value = colon < 0 ? "" : declaration.substring(colon + 1).trim();
			if (Arrays.asList(EM_KEYS).contains(property) && ObnotiaUtilities.convertEmValue(value) != -1) {
				attrs.addAttribute(property, value);
			} else if (declaration.trim().length() > 0) {
				rest.append(declaration).append(';');
			}
		}
		if (rest.length() > 0) {
			attrs.addAttribute(HTML.Attribute.STYLE, rest.toString());
		} else {
			attrs.removeAttribute(HTML.Attribute.STYLE);
		}
	}
}
