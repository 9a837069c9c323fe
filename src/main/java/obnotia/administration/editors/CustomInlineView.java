/*
 * Renders an inline run of HTML text on top of Swing's InlineView. When the base view reports a
 * zero size on an axis, the glyph painter's measurement is used instead. Attributes are fetched
 * anew from the style sheet on each request, and properties are refreshed from them before each
 * paint. A hyperlink colour set through resetForegroundColorForHyperlink replaces the normal
 * foreground until it is reset to null.
 */
package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Shape;

import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.html.InlineView;
import javax.swing.text.html.StyleSheet;

public class CustomInlineView extends InlineView {

    public CustomInlineView(Element elem) {
        super(elem);
    }



    /**
     * Rewritten on every getAttributes call: attr holds what the style sheet resolves for this
     * view, and oldElementAttributes holds a copy of the element's own attributes taken at that
     * moment.
     */
    AttributeSet oldElementAttributes;
    AttributeSet attr;
    StyleSheet sheet;

    /**
     * Queries the style sheet each time instead of returning a cached set, so a style change shows
     * at the next call, whether from layout or from painting.
     */
    public AttributeSet getAttributes() {
        sheet = getStyleSheet();
        attr = sheet.getViewAttributes(this);
        oldElementAttributes = getElement().getAttributes().copyAttributes();

        return attr;
    }

    public float getPreferredSpan(int axis) {
        // The fallback applies only when the base span is exactly 0; getGlyphPainter is checked
        // first because it can return null.
        float retSpan = super.getPreferredSpan(axis);
        if (this.getGlyphPainter() != null) {
            if (retSpan == 0) {
                if (axis == X_AXIS) {
                    // Width of the whole run from start to end offset, measured with tab expansion
                    // as if the run began at x 0.
                    return getGlyphPainter().getSpan(this, getStartOffset(),
                            getEndOffset(), getTabExpander(), 0f);
                } else {
                    return getGlyphPainter().getHeight(this);
                }
            }
        }
        return retSpan;
    }


    /**
     * Attribute set copied from a given set that also falls back to that set for any name the copy
     * does not resolve.
     */
    static class ViewAttributeSet extends SimpleAttributeSet {
        AttributeSet set;

        ViewAttributeSet(CustomInlineView owner, AttributeSet set) {
            super(set);
            this.owner = owner;
            this.set = set;
        }

        public Object getAttribute(Object name) {
            // super.getAttribute also searches the copy's resolve parent before the wrapped set is
            // consulted.
            if (super.getAttribute(name) == null) {
                return set.getAttribute(name);
            } else {
                return super.getAttribute(name);
            }
        }

        private final CustomInlineView owner;
    }



    /**
     * Mutable attribute set that can be passed where a Style is required. Only the name
     * constructor sets a name; the copying constructor leaves it null.
     */
    static class ExtendableStyle extends SimpleAttributeSet implements Style {

        ExtendableStyle(CustomInlineView owner, AttributeSet set) {
            super(set);
            this.owner = owner;
        }

        ExtendableStyle(CustomInlineView owner, String name) {
            this.owner = owner;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Listeners are dropped, so changes to this style never notify anyone.
         */
        public void addChangeListener(ChangeListener ignored) {
        }

        public void removeChangeListener(ChangeListener ignored) {
        }

        String name;
        private final CustomInlineView owner;
    }

    /**
     * Same zero-span fallback to the glyph painter as getPreferredSpan.
     */
    public float getMinimumSpan(int axis) {
        float retSpan = super.getMinimumSpan(axis);
        if (this.getGlyphPainter() != null) {
            if (retSpan == 0) {
                if (axis == X_AXIS) {
                    return getGlyphPainter().getSpan(this, getStartOffset(),
                            getEndOffset(), getTabExpander(), 0f);
                } else {
                    return getGlyphPainter().getHeight(this);
                }
            }
        }
        return retSpan;
    }

    /**
     * Same zero-span fallback again, so minimum, preferred and maximum agree for a run the base
     * view measures as 0.
     */
    public float getMaximumSpan(int axis) {
        float retSpan = super.getMaximumSpan(axis);
        if (this.getGlyphPainter() != null) {
            if (retSpan == 0) {
                if (axis == X_AXIS) {
                    return getGlyphPainter().getSpan(this, getStartOffset(),
                            getEndOffset(), getTabExpander(), 0f);
                } else {
                    return getGlyphPainter().getHeight(this);
                }
            }
        }
        return retSpan;
    }

    public boolean isVisible() {
        return super.isVisible();
    }

    public void paint(Graphics g, Shape a) {
        // Reloads properties from the current attributes first, so a style change takes effect at
        // the next repaint.
        setPropertiesFromAttributes();
        super.paint(g, a);
    }

    /**
     * Null means no override; any non-null colour replaces the attribute-derived foreground in
     * getForeground.
     */
    Color hypColor = null;
    public void resetForegroundColorForHyperlink(Color col) {
        hypColor = col;
    }

    public Color getForeground() {
        if (hypColor != null) {
            return hypColor;
        }
        return super.getForeground();
    }


}
