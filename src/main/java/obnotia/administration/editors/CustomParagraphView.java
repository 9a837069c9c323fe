package obnotia.administration.editors;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.ParagraphView;

/**
 * Paragraph view whose rows are the project's Row views.
 */
public class CustomParagraphView extends ParagraphView {

	/**
	 * Set by Row when a row holds a floated image.
	 */
	boolean containsAlignedImages = false;

	/**
	 * Where the paragraph was last painted.
	 */
	Rectangle myAllocation = new Rectangle();

	public CustomParagraphView(Element elem) {
		super(elem);
	}

	protected View createRow() {
		return new Row(getElement());
	}

	/**
	 * A row after a row with a floated image keeps that image's width as its inset while
	 * getSuperiorImageExcess says the image still reaches beside it. Its text is flowed within the
	 * width less its insets, as Swing does only for its own rows.
	 */
	public int getFlowSpan(int index) {
		int span = super.getFlowSpan(index);
		Row row = (Row) getView(index);
		if (index > 0) {
			Row previous = (Row) getView(index - 1);
			previous.findImageChildView();
			boolean besideImage = row.getSuperiorImageExcess() > 0;
			row.setLeftInsetAndUpdate(besideImage ? (short) (previous.getCurrentLeftOffset() > 0 ? previous.getCurrentLeftOffset() : previous.leftInset) : 0);
			row.setRightInsetAndUpdate(besideImage ? (short) (previous.getCurrentRightOffset() > 0 ? previous.getCurrentRightOffset() : previous.rightInset) : 0);
		}
		return span == Integer.MAX_VALUE ? span : span - row.getLeftInset() - row.getRightInset();
	}

	public int getJustification() {
		return StyleConstants.getAlignment(getAttributes());
	}

	public void paint(Graphics g, Shape a) {
		myAllocation = a.getBounds();
		super.paint(g, a);
	}

	/**
	 * The CSS top margin in pixels, 0 when it is not a pixel length.
	 */
	public int getTopMargin() {
		Object margin = getAttributes().getAttribute(CSS.Attribute.MARGIN_TOP);
		int top = margin == null ? 0 : (int) ObnotiaUtilities.getNumberFromCSString(margin.toString());
		return top == -1 ? 0 : top;
	}

	public boolean isLastInParent() {
		View parent = getParent();
		return parent != null && parent.getView(parent.getViewCount() - 1) == this;
	}

	public int indexOfView(View v) {
		return v.getParent() == this ? ObnotiaUtilities.indexOfView(v) : -1;
	}

	public int getOffset(int axis, int childIndex) {
		return super.getOffset(axis, childIndex);
	}

	public int getSpan(int axis, int childIndex) {
		return super.getSpan(axis, childIndex);
	}

	public short getLeftInset() {
		return super.getLeftInset();
	}

	public short getRightInset() {
		return super.getRightInset();
	}
}
