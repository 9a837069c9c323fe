/*
 * Lays out and paints HTML list elements, building on CustomBlockView with a vertical box.
 * Horizontal insets combine padding, border sizes from ObnotiaUtilities and, on the left, the room
 * the style sheet reserves for markers. paint first refreshes properties, which loads the style
 * sheet's ListPainter; paintChild relies on that painter when it draws each child's bullet or
 * number just before the child itself. getCorrectOffset picks the vertical position of each marker
 * from the first paragraph inside the item. paint_ is a separate routine that paints box, children
 * and markers directly.
 */
package obnotia.administration.editors;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

public class CustomListView extends CustomBlockView {

    /**
     * Set in setPropertiesFromAttributes; it stays null until that has run, so paintChild and
     * paint_ need a prior paint or property refresh.
     */
    private StyleSheet.ListPainter listPainter;

    public CustomListView(Element elem) {
        super(elem, View.Y_AXIS);
    }


    public short getLeftInset() {
        // For example, padding 4, border 1 and a marker margin of 40 give 45. The sum is narrowed
        // to short.
        return (short) (getLeftPadding() + ObnotiaUtilities.getCellLeftBorderSize(getAttributes(), getElement()) + getMarkerMargin());
    }

    /**
     * Swing's style sheet gives lists the room for their markers as margin-left-ltr, which stands
     * only where no margin-left is set.
     */
    int getMarkerMargin() {
        Object margin = getAttributes().getAttribute(CSS.getAttribute("margin-left-ltr"));
        if (margin == null || getAttributes().isDefined(CSS.Attribute.MARGIN_LEFT)) {
            return 0;
        }
        // Fractions are truncated and negative values become 0, so 12.7 gives 12 and -5 gives 0.
        return Math.max(0, (int) ObnotiaUtilities.getNumberFromCSString(margin.toString()));
    }

    public short getRightInset() {
        // Only the left side reserves marker room; the right inset is padding plus border.
        return (short) (getRightPadding() + ObnotiaUtilities.getCellRightBorderSize(getAttributes(), getElement()));
    }

    /**
     * Both axes report centred alignment; any other axis value throws.
     */
    public float getAlignment(int axis) {
        switch (axis) {
            case View.X_AXIS:
                return 0.5f;
            case View.Y_AXIS:
                return 0.5f;
            default:
                throw new IllegalArgumentException("Invalid axis: " + axis);
        }
    }


    public void paint(Graphics g, Shape allocation) {
        // Must run before super.paint so that listPainter matches the current attributes when
        // paintChild is reached.
        setPropertiesFromAttributes();
        super.paint(g, allocation);
    }

    public void paint_(Graphics g, Shape allocation) {
        //paints the border
        StyleSheet sheet = getStyleSheet();
        // The box painter draws background and border over the whole allocation before any child
        // is painted.
        AttributeSet attr = sheet.getViewAttributes(this);
        StyleSheet.BoxPainter painter = sheet.getBoxPainter(attr);
        Rectangle a = (Rectangle) allocation;
        painter.paint(g, a.x, a.y, a.width, a.height, this);

        // Paint the children.
        Rectangle alloc = (allocation instanceof Rectangle) ?
                (Rectangle) allocation : allocation.getBounds();
        int n = getViewCount();
        // Children are placed from the allocation origin plus the insets plus each child's layout
        // offset, and only those meeting the clip are painted.
        int x = alloc.x + getLeftInset();
        int y = alloc.y + getTopInset();
        Rectangle clip = g.getClipBounds();
        for (int i = 0; i < n; i++) {
            tempRect.x = x + getOffset(X_AXIS, i);
            tempRect.y = y + getOffset(Y_AXIS, i);
            tempRect.width = getSpan(X_AXIS, i);
            tempRect.height = getSpan(Y_AXIS, i);
            if (tempRect.intersects(clip)) {
                paintChild(g, tempRect, i);
            }
        }

        // When the clip ends left of where content starts, it covers only the marker area, so no
        // child met the clip above and the markers are painted here on their own.
        if ((clip.x + clip.width) < (alloc.x + getLeftInset())) {
            //If there is no x space between view elements and the left inset
            // we have to paint the tag(s) (bullet/digit) explicitly

            Rectangle childRect = alloc;
            // childRect still refers to the original Rectangle object, which is reused for every
            // child, while alloc now holds the inside allocation.
            alloc = getInsideAllocation(allocation);

            int endY = clip.y + clip.height;
            for (int i = 0; i < n; i++) {
                childRect.setBounds(alloc);
                childAllocation(i, childRect);

                // Children are stacked top to bottom, so the first one starting below the clip
                // ends the loop.
                if (childRect.y >= endY) {
                    return;
                }
                // long view has paint region bigger than its visual
                // height so we need this additional condition
                if ((childRect.y + childRect.height) < clip.y) {
                    continue;
                }
                //paint the marker
                listPainter.paint(g, childRect.x,
                        childRect.y,
                        childRect.width,
                        childRect.height, this, i);
            }
        }
    }

    /**
     * Paints the list marker for the child at <code>index</code>,
     * then the child itself.
     *
     * @param g     the rendering surface to use
     * @param alloc the allocated region of the child
     * @param index the index of the child view
     */
    protected void paintChild(Graphics g, Rectangle alloc, int index) {      // called from paint()
        // The plain branch serves lists with a non-disc type attribute or elements that are not
        // UL; the else branch, for UL with no type or type disc, turns antialiasing on for the
        // bullet and afterwards sets the hint back to its default value.
        if ((getElement().getAttributes().getAttribute(HTML.Attribute.TYPE) != null &&
                !getElement().getAttributes().getAttribute(HTML.Attribute.TYPE).equals("disc"))
                || getElement().getAttributes().getAttribute(StyleConstants.NameAttribute) != HTML.Tag.UL) {
            if ((getElement().getAttributes().getAttribute(HTML.Attribute.DIR) != null) &&
                    (getElement().getAttributes().getAttribute(HTML.Attribute.DIR).toString().equalsIgnoreCase("rtl"))) {
                // With dir rtl the marker is anchored at the child's right edge (x plus width)
                // instead of its left.
                int y = getCorrectOffset(index, alloc);
                listPainter.paint(g, alloc.x + alloc.width, y, alloc.width, alloc.height, this, index);
            } else {
                int y = getCorrectOffset(index, alloc);
                listPainter.paint(g, alloc.x, y, alloc.width, alloc.height, this, index);
            }
        } else {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if ((getElement().getAttributes().getAttribute(HTML.Attribute.DIR) != null) &&
                    (getElement().getAttributes().getAttribute(HTML.Attribute.DIR).toString().equalsIgnoreCase("rtl"))) {
                int y = getCorrectOffset(index, alloc);
                listPainter.paint(g, alloc.x + alloc.width, y, alloc.width, alloc.height, this, index);
            } else {
                int y = getCorrectOffset(index, alloc);
                listPainter.paint(g, alloc.x, y, alloc.width, alloc.height, this, index);
            }
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
        }
        // The marker is drawn first, then the child paints over the same area.
        super.paintChild(g, alloc, index);
    }

    /**
     *
     * @param index - index of view in list view
     * @param childAlloc - allocation of the child
     * @return offset for bullet/digit
     */
    int getCorrectOffset(int index, Rectangle childAlloc) {
        // Defaults to the child's top, which is kept whenever the first grandchild is not a
        // non-empty CustomParagraphView.
        int h = childAlloc.y;
        View childView = getView(index);
        int stringheight = 0;
        // The ascent of a 12 point Serif font serves as the nominal marker height for centring.
        Font font = new Font("Serif", Font.PLAIN, 12);
        if (font != null) {
            FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
            stringheight = fm.getAscent();
        }
        if ((childView.getViewCount() > 0) && (childView.getView(0) instanceof  CustomParagraphView)) {
            int top = ((CustomParagraphView)childView.getView(0)).getTopMargin();
            View paragraph = childView.getView(0);
            Rectangle paragraphRect = (Rectangle)childView.getChildAllocation(0, childAlloc);
            if (paragraph.getViewCount() > 0) {
                Rectangle alloc = (Rectangle)paragraph.getChildAllocation(0, paragraphRect);
                Object cName = paragraph.getElement().getAttributes().getAttribute(StyleConstants.NameAttribute);
                // For p or implied paragraphs the marker moves down by the paragraph's top margin,
                // so it lines up with the first line of text.
                if (cName == HTML.Tag.P || cName == HTML.Tag.IMPLIED) {
                    h = childAlloc.y + top;
                } else {
                    if (alloc.height > stringheight) {
                        // Centres the marker on the first row, capped at the child's bottom: row y
                        // 100, height 30 and ascent 12 give 100 + 15 - 6 = 109.
                        int height = alloc.y + alloc.height / 2 - stringheight / 2;
                        h = Math.min(height, childAlloc.y + childAlloc.height);
                    } else {
                        // A row no taller than the ascent puts the marker at the row's top.
                        h = alloc.y;
                    }
                }
            }
        }
        return h;
    }

    protected void setPropertiesFromAttributes() {
        super.setPropertiesFromAttributes();
        // Fetched after the base properties, so the painter reflects the same attributes the rest
        // of the view uses.
        listPainter = getStyleSheet().getListPainter(getAttributes());
    }
}
