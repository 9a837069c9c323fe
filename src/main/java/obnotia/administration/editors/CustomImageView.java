package obnotia.administration.editors;

import javax.swing.text.Element;
import javax.swing.text.html.ImageView;

/**
 * The view of IMG; Row tells floated images by this type.
 */
public class CustomImageView extends ImageView {

	public CustomImageView(Element elem) {
		super(elem);
		// Row lays floated images out at their real size, so it must be known at once.
		setLoadsSynchronously(true);
	}
}
