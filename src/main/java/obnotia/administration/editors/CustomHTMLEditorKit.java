/*
 * Builds each editor document and all its views. createDefaultDocument gives every new
 * EditorHTMLDocument its own CustomStyleSheet, with the kit's sheet added under it, and the parser
 * that getParser makes once per kit. The static factory maps each element's tag to one of the
 * project's views and leaves every other tag to HTMLFactory.
 */
package obnotia.administration.editors;

import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import obnotia.administration.editors.parser.ParserDelegator;

/**
 * The editor pane's kit: an EditorHTMLDocument on a CustomStyleSheet, the project's parser and
 * its views.
 */
public class CustomHTMLEditorKit extends HTMLEditorKit {

	/**
	 * One factory serves every kit and document; it keeps no state and picks a view from the
	 * element's tag name alone.
	 */
	static final ViewFactory factory = new CustomViewFactory();
	/**
	 * Created on the first getParser call and then shared by every document this kit creates.
	 */
	Parser parser;

	public Document createDefaultDocument() {
		HTMLEditor.CustomStyleSheet styles = new HTMLEditor.CustomStyleSheet();
		// The kit's sheet is added beneath the new one, so rules a single document adds go into
		// its own sheet and not the kit's.
		styles.addStyleSheet(getStyleSheet());
		EditorHTMLDocument doc = new EditorHTMLDocument(styles);
		doc.setParser(getParser());
		// A negative priority makes read load the whole page on the calling thread, so the
		// document is complete when read returns.
		doc.setAsynchronousLoadPriority(-1);
		return doc;
	}

	protected Parser getParser() {
		if (parser == null) {
			parser = new ParserDelegator();
		}
		return parser;
	}

	public ViewFactory getViewFactory() {
		return factory;
	}

	static class CustomViewFactory extends HTMLFactory {

		public View create(Element elem) {
			Object kind = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
			if (kind == HTML.Tag.CONTENT) {
				return new CustomInlineView(elem);
			} else if (kind == HTML.Tag.IMPLIED && !"pre".equals(elem.getAttributes().getAttribute(CSS.Attribute.WHITE_SPACE))
				|| kind == HTML.Tag.P || kind == HTML.Tag.H2 || kind == HTML.Tag.H3 || kind == HTML.Tag.H4
				|| kind == HTML.Tag.H5 || kind == HTML.Tag.H6 || kind == HTML.Tag.DT) {
				// An implied paragraph gets the row-based view unless its white-space is pre. P,
				// H2 to H6 and DT get it too, but H1 does not.
				return new CustomParagraphView(elem);
			} else if (kind == HTML.Tag.UL || kind == HTML.Tag.OL) {
				return new CustomListView(elem);
			} else if (kind == HTML.Tag.BODY || kind == HTML.Tag.HTML || kind == HTML.Tag.DIV || kind == HTML.Tag.H1
				|| kind == HTML.Tag.LI || kind == HTML.Tag.BLOCKQUOTE || kind == HTML.Tag.CENTER || kind == HTML.Tag.DL
				|| kind == HTML.Tag.DD || kind == HTML.Tag.PRE || kind == HTML.Tag.FORM) {
				// H1 is built as a block here, so its text sits in an implied paragraph beneath
				// it.
				return new CustomBlockView(elem, View.Y_AXIS);
			} else if (kind == HTML.Tag.IMG) {
				return new CustomImageView(elem);
			} else if (kind == HTML.Tag.INPUT || kind == HTML.Tag.SELECT || kind == HTML.Tag.TEXTAREA) {
				return new CustomFormInputView(elem);
			} else if (kind instanceof HTML.UnknownTag) {
				// Any tag that HTML does not know is shown as a label that names the tag.
				return new CustomEmptyXMLTagView(elem);
			}
			// Tables and every other tag go to Swing's own views.
			return super.create(elem);
		}
	}
}
