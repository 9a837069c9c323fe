package obnotia.administration.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

/**
 * The view of a tag that HTML does not know: a small label naming the tag.
 */
public class CustomEmptyXMLTagView extends ComponentView {

	public CustomEmptyXMLTagView(Element elem) {
		super(elem);
	}

	protected Component createComponent() {
		boolean end = getElement().getAttributes().isDefined(HTML.Attribute.ENDTAG);
		JLabel label = new JLabel("<" + (end ? "/" : "") + getElement().getName() + ">");
		label.setFont(new Font("Dialog", Font.PLAIN, 10));
		label.setForeground(Color.darkGray);
		label.setBorder(BorderFactory.createLineBorder(Color.gray));
		return label;
	}
}
