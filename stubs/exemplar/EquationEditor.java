/*
 * Stand-in for the Exemplar equation editor, which can't be had here. It shows the text of a
 * MathML formula in a label and refuses MathML that is not well-formed XML. Not the real editor.
 */
package exemplar;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.StringReader;

import javax.swing.JLabel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import obnotia.common.PrintableView;

public class EquationEditor extends JLabel implements PrintableView {

	/**
	 * @throws IllegalArgumentException when the MathML is missing or not well-formed XML
	 */
	public EquationEditor(String mathML) {
		try {
			Document formula = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(mathML)));
			setText(formula.getDocumentElement().getTextContent().replaceAll("\\s+", " ").trim());
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a MathML formula: " + mathML, e);
		}
	}

	public Image getImage() {
		BufferedImage image = new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_INT_ARGB);
		paint(image.getGraphics());
		return image;
	}
}
