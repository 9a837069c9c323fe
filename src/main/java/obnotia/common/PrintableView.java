package obnotia.common;

import java.awt.Image;

/**
 * A component that supplies its own image for printing.
 */
public interface PrintableView {
	Image getImage();
}
