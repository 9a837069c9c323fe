package obnotia.administration.editors;

import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.text.Element;

public class CustomEditorPane extends JEditorPane {
	
	static Font font = new Font("Serif", Font.PLAIN, 12);
	
	public CustomEditorPane() {
		super();
		setFont(font);
	}
	
	/**
	 * Sets the text of this TextComponent to the specified content.
	 * If the document model already contains some text the old text
	 * will be removed.
	 * @param t the new text. If this is null then the text is removed.
	 */
	public void setText(String t) {
		
		try {
			if (ObnotiaUtilities.isRightToLeft(this)) {
				
				
			}
		} catch (Throwable thr) {}
		
		
		super.setText(t);
	}
	
	boolean editable = true;
	/**
	 * Stores the editable flag locally without changing the editable
	 * state of the underlying text component.
	 *
	 * @param b the new editable flag
	 */
		public void setEditable(boolean b) {
			this.editable = b;
		}
		

		/**
		 * Reports the locally stored flag, not the component's own editable state.
		 */
		public boolean isEditable() {
			return editable;
		}
		
		/**
		 * Exceptions thrown during layout are logged instead of reaching the caller.
		 */
		public void layout() {
			try {
				super.layout();
			} catch (Throwable thr) {
				thr.printStackTrace();
			}
		}
		
		/**
		 * Offsets before the body element's start are raised to it, keeping the caret out of the
		 * head; with the body starting at 5, a position of 2 becomes 5. The setters below apply
		 * the same clamp.
		 */
		public int getCaretPosition() {
			int caretPos =  super.getCaretPosition();
			// If the document is not an EditorHTMLDocument, the raw position is returned, while
			// the setters below do nothing.
			try {
				EditorHTMLDocument htdoc = (EditorHTMLDocument)this.getDocument();
				Element elem = htdoc.getBodyElement();
				if (elem!=null) {
					if (caretPos<elem.getStartOffset()) {
						return elem.getStartOffset();
					} else return caretPos;
				} else return caretPos;
			} catch (Throwable thr) {
				return caretPos;
			}
		}
		
		
		public void setSelectionStart(int pos) {
			
			try {
				EditorHTMLDocument htdoc = (EditorHTMLDocument)this.getDocument();
				Element elem = htdoc.getBodyElement();
				if (elem!=null) {
					if (pos<elem.getStartOffset()) {
						super.setSelectionStart(elem.getStartOffset());
					} else super.setSelectionStart(pos);
				} else super.setSelectionStart(pos);
			} catch (Throwable thr) {
			}
			
		}
		
		public void setSelectionEnd(int pos) {
			
			try {
				EditorHTMLDocument htdoc = (EditorHTMLDocument)this.getDocument();
				Element elem = htdoc.getBodyElement();
				if (elem!=null) {
					if (pos<elem.getStartOffset()) {
						super.setSelectionEnd(elem.getStartOffset());
					} else super.setSelectionEnd(pos);
				} else super.setSelectionEnd(pos);
			} catch (Throwable thr) {
			}
			
		}
		
		
		
		public void setCaretPosition(int pos) {
			try {
				EditorHTMLDocument htdoc = (EditorHTMLDocument)this.getDocument();
				Element elem = htdoc.getBodyElement();
				if (elem!=null) {
					if (pos<elem.getStartOffset()) {
						super.setCaretPosition(elem.getStartOffset());
					} else super.setCaretPosition(pos);
				} else super.setCaretPosition(pos);
			} catch (Throwable thr) {
			}
		}
}
