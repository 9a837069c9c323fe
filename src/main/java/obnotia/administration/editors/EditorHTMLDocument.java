package obnotia.administration.editors;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

public class EditorHTMLDocument extends HTMLDocument {

	public EditorHTMLDocument(StyleSheet styles) {
		super(styles);
	}

	/**
	 * The BODY element, or null when the document has none.
	 */
	public Element getBodyElement() {
		Element root = getDefaultRootElement();
		for (int i = 0; i < root.getElementCount(); i++) {
			if (ObnotiaUtilities.matchNameAttribute(root.getElement(i), HTML.Tag.BODY)) {
				return root.getElement(i);
			}
		}
		return null;
	}

	/**
	 * The TD or TH element holding the offset, or null outside a table cell.
	 */
	public Element getTableCellElement(int offset) {
		for (Element e = getCharacterElement(offset); e != null; e = e.getParentElement()) {
			if (ObnotiaUtilities.matchNameAttribute(e, HTML.Tag.TD) || ObnotiaUtilities.matchNameAttribute(e, HTML.Tag.TH)) {
				return e;
			}
		}
		return null;
	}

	public void lock() {
		writeLock();
	}

	public void unlock() {
		writeUnlock();
	}

	/**
	 * A CHANGE event that replaces every child of the element, so a view's changedUpdate with it
	 * rebuilds the views below that element.
	 */
	public DocumentEvent getDefautEvent(Element elem) {
		DefaultDocumentEvent event = new DefaultDocumentEvent(elem.getStartOffset(),
				elem.getEndOffset() - elem.getStartOffset(), DocumentEvent.EventType.CHANGE);
		Element[] children = new Element[elem.getElementCount()];
		for (int i = 0; i < children.length; i++) {
			children[i] = elem.getElement(i);
		}
		event.addEdit(new ElementEdit(elem, 0, children, children));
		event.end();
		return event;
	}
}
