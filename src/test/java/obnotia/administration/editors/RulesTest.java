/*
 * Tests ObnotiaUtilities helpers, EditorHTMLDocument lookups and CustomBoxPainter. The inputs are
 * either attribute sets built by hand or a real page opened through PageFixture. onPage writes the
 * body into a temporary page, opens it, and runs a Check on the event dispatch thread with the
 * pane and its document. It closes the frame whether or not the check passes. views and is select
 * views from the whole tree by their Java class and their element's tag.
 */
package obnotia.administration.editors;

import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.View;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

import org.junit.Test;

public class RulesTest {

	interface Check {
		/**
		 * Declared to throw Exception, so checks can call document methods such as getText without
		 * catching BadLocationException.
		 */
		void run(CustomEditorPane pane, EditorHTMLDocument doc) throws Exception;
	}

	static Path page(Path dir, String body) throws Exception {
		Path file = dir.resolve("page.html");
		// Only the opening of head is written, so body must close head itself, as onPage(String)
		// and the stylesheet test do.
		Files.writeString(file, "<html><head>" + body);
		return file;
	}

	/** Opens the page in an editor shown in a frame and runs the check on the EDT. */
	static void onPage(Path file, Check check) throws Throwable {
		// The page is opened in one dispatch-thread task and the check runs in a later one, after
		// the first paint.
		PageFixture page = PageFixture.open(file.toUri().toURL());
		try {
			PageFixture.onEdt(() -> {
				check.run(page.pane(), (EditorHTMLDocument) page.pane().getDocument());
				return null;
			});
		} finally {
			page.close();
		}
	}

	static void onPage(String body, Check check) throws Throwable {
		onPage(page(Files.createTempDirectory("rules"), "</head><body>" + body + "</body></html>"), check);
	}

	/**
	 * Unlike PageFixture.views, this keeps every matching view, including rows that share their
	 * paragraph's element; only the predicate decides.
	 */
	static List<View> views(CustomEditorPane pane, Predicate<View> p) {
		List<View> found = new ArrayList<>();
		PageFixture.collect(pane.getUI().getRootView(pane), p, found);
		return found;
	}

	static Predicate<View> is(Class<?> type, HTML.Tag tag) {
		return v -> type.isInstance(v) && ObnotiaUtilities.matchNameAttribute(v.getElement(), tag);
	}

	@Test
	public void cssValues() {
		assertEquals(12, ObnotiaUtilities.getNumberFromCSString("12"), 0);
		assertEquals(12, ObnotiaUtilities.getNumberFromCSString("12px"), 0);
		assertEquals(12.5, ObnotiaUtilities.getNumberFromCSString("12.5px"), 0);
		// Any unit other than px, and any keyword, gives -1, which the callers treat as no number.
		for (String s : new String[] {"1.3em", "50%", "auto"}) {
			assertEquals(s, -1, ObnotiaUtilities.getNumberFromCSString(s), 0);
		}
		assertEquals(1.3, ObnotiaUtilities.convertEmValue("1.3em"), 1e-6);
		// Only em values convert: "12px" gives -1, and so does "em", which has no number.
		assertEquals(-1, ObnotiaUtilities.convertEmValue("12px"), 0);
		assertEquals(-1, ObnotiaUtilities.convertEmValue("em"), 0);
		// Bare paths and url() with or without either kind of quote all reduce to the same path.
		for (String s : new String[] {"url(a.png)", "url(\"a.png\")", "url('a.png')", "a.png"}) {
			assertEquals(s, "a.png", ObnotiaUtilities.convertStyleDeclarationtoURL(s));
		}
	}

	static SimpleAttributeSet css(CSS.Attribute key, String value) {
		SimpleAttributeSet set = new SimpleAttributeSet();
		// addCSSAttribute converts the string into the stylesheet's CSS value objects, so the
		// helpers see the same attribute values as in a parsed document.
		new StyleSheet().addCSSAttribute(set, key, value);
		return set;
	}

	@Test
	public void floatClearAndCentre() {
		SimpleAttributeSet left = css(CSS.Attribute.FLOAT, "left"), right = css(CSS.Attribute.FLOAT, "right");
		assertTrue(ObnotiaUtilities.isFloatLeftView(left, null));
		assertFalse(ObnotiaUtilities.isFloatRightView(left, null));
		assertTrue(ObnotiaUtilities.isFloatRightView(right, null));
		assertFalse(ObnotiaUtilities.isFloatLeftView(right, null));
		SimpleAttributeSet child = new SimpleAttributeSet();
		// Float is read from the set itself: a child that only resolves to a float-left parent is
		// not floated.
		child.setResolveParent(left);
		assertFalse(ObnotiaUtilities.isFloatLeftView(child, null));

		SimpleAttributeSet clearLeft = css(CSS.Attribute.CLEAR, "left");
		assertTrue(ObnotiaUtilities.isClearLeftView(clearLeft, null));
		assertFalse(ObnotiaUtilities.isClearRightView(clearLeft, null));
		assertFalse(ObnotiaUtilities.isClearBothView(clearLeft, null));
		assertTrue(ObnotiaUtilities.isClearRightView(css(CSS.Attribute.CLEAR, "right"), null));
		assertTrue(ObnotiaUtilities.isClearBothView(css(CSS.Attribute.CLEAR, "both"), null));
		// The HTML clear attribute also counts: "all" means both sides, and replacing it with
		// "left" means left only.
		SimpleAttributeSet html = new SimpleAttributeSet();
		html.addAttribute(HTML.Attribute.CLEAR, "all");
		assertTrue(ObnotiaUtilities.isClearBothView(html, null));
		html.addAttribute(HTML.Attribute.CLEAR, "left");
		assertTrue(ObnotiaUtilities.isClearLeftView(html, null));

		// Centring comes from either the HTML align attribute or CSS text-align, but a float does
		// not count.
		SimpleAttributeSet align = new SimpleAttributeSet();
		align.addAttribute(HTML.Attribute.ALIGN, "center");
		assertTrue(ObnotiaUtilities.isFloatCenterView(align, null));
		assertTrue(ObnotiaUtilities.isFloatCenterView(css(CSS.Attribute.TEXT_ALIGN, "center"), null));
		assertFalse(ObnotiaUtilities.isFloatCenterView(left, null));
	}

	@Test
	public void borders() throws Throwable {
		onPage("<div style=\"border:3px solid red\">x</div><div style=\"border-width:4px\">y</div><div>z</div>", (pane, doc) -> {
			List<View> divs = views(pane, is(CustomBlockView.class, HTML.Tag.DIV));
			assertEquals(3, divs.size());
			// Expected left border widths: the shorthand gives 3, and border-width with no style
			// counts as 0, like no border at all.
			int[] sizes = {3, 0, 0};
			for (int i = 0; i < 3; i++) {
				View v = divs.get(i);
				assertEquals(sizes[i], ObnotiaUtilities.getCellLeftBorderSize(v.getAttributes(), v.getElement()));
			}
			BufferedImage img = new BufferedImage(50, 20, BufferedImage.TYPE_INT_ARGB);
			Graphics g = img.getGraphics();
			ObnotiaUtilities.paintViewBorder(divs.get(0), new Rectangle(0, 0, 50, 20), g);
			g.dispose();
			// x = 1 lies inside the 3 pixel red left edge, while the centre stays untouched and
			// fully transparent in the ARGB image.
			assertEquals(0xFFFF0000, img.getRGB(1, 10));
			assertEquals(0, img.getRGB(25, 10));
		});
	}

	@Test
	public void imageAndCommentViews() throws Throwable {
		// Row moves a right image behind the trailing newline: only an image-only paragraph has it at 1.
		onPage("<p><img src=\"x.png\" width=20 height=20 align=\"left\">text</p>"
			+ "<p><img src=\"x.png\" width=20 height=20 align=\"right\"></p><!-- note --><p>plain</p><div>more<!-- c --></div>", (pane, doc) -> {
			List<View> ps = views(pane, is(CustomParagraphView.class, HTML.Tag.P));
			assertEquals(3, ps.size());
			// Rows are {left image, right image} for each P in order: a left image, a lone right
			// image, and plain text.
			boolean[][] expected = {{true, false}, {false, true}, {false, false}};
			for (int i = 0; i < 3; i++) {
				assertEquals("left " + i, expected[i][0], ObnotiaUtilities.isItALeftImageView(ps.get(i)));
				assertEquals("right " + i, expected[i][1], ObnotiaUtilities.isItARightImageView(ps.get(i)));
				assertFalse("comment " + i, ObnotiaUtilities.isItACommentView(ps.get(i)));
			}
			// The lone comment between paragraphs sits in the first implied paragraph, which
			// counts as a comment view. The div's text with a trailing comment sits in the second,
			// which does not.
			List<View> implied = views(pane, is(CustomParagraphView.class, HTML.Tag.IMPLIED));
			assertEquals(2, implied.size());
			assertTrue(ObnotiaUtilities.isItACommentView(implied.get(0)));
			assertFalse(ObnotiaUtilities.isItACommentView(implied.get(1)));
			// The view of the COMMENT element itself is a comment view as well.
			assertTrue(ObnotiaUtilities.isItACommentView(views(pane, v -> ObnotiaUtilities.matchNameAttribute(v.getElement(), HTML.Tag.COMMENT)).get(0)));
		});
	}

	@Test
	public void documentElements() throws Throwable {
		onPage("<p>outside</p><table><tr><td>cell</td></tr></table>", (pane, doc) -> {
			assertEquals("body", doc.getBodyElement().getName());
			String text = doc.getText(0, doc.getLength());
			// One past the word's start puts the offset inside the cell's text rather than on its
			// boundary.
			Element td = doc.getTableCellElement(text.indexOf("cell") + 1);
			assertNotNull(td);
			assertEquals("td", td.getName());
			assertNull(doc.getTableCellElement(text.indexOf("outside") + 1));
		});
	}

	@Test
	public void backgroundImageFromStyleSheetFolder() throws Throwable {
		Path dir = Files.createTempDirectory("rules");
		Path css = dir.resolve("css/site.css");
		// The image lives under css/img, beside the sheet, so url(img/bg.png) works only if it
		// resolves against the stylesheet's folder and not the page's.
		Files.createDirectories(dir.resolve("css/img"));
		BufferedImage png = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics pg = png.getGraphics();
		pg.setColor(new java.awt.Color(0x00FF00));
		pg.fillRect(0, 0, 4, 4);
		pg.dispose();
		ImageIO.write(png, "png", dir.resolve("css/img/bg.png").toFile());
		Files.writeString(css, ".x { background-image: url(img/bg.png) } .colour { background-color: #ccffcc }");
		Files.writeString(dir.resolve("print.css"), ".colour { background-color: #ffcccc }");
		Path file = page(dir, "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/site.css\"></head>"
			+ "<body><div class=\"x\">hi</div><div class=\"colour\">c</div></body></html>");
		onPage(file, (pane, doc) -> {
			// The linked sheet's URL is recorded in urlStack.
			assertTrue(((HTMLEditor.CustomStyleSheet) doc.getStyleSheet()).urlStack.contains(css.toUri().toURL()));
			View div = views(pane, is(CustomBlockView.class, HTML.Tag.DIV)).get(0);
			CustomBoxPainter painter = new CustomBoxPainter(div.getAttributes(), doc.getStyleSheet(), div);
			BufferedImage img = new BufferedImage(100, 50, BufferedImage.TYPE_INT_ARGB);
			Graphics g = img.getGraphics();
			painter.paint(g, 0, 0, 100, 50, div);
			g.dispose();
			// Alpha is masked off; green at (5, 5) shows the background image was found and drawn.
			assertEquals(0x00FF00, img.getRGB(5, 5) & 0xFFFFFF);
			// a print sheet added as PrintingSystem adds it overrides the linked sheet, until removed
			View colour = views(pane, is(CustomBlockView.class, HTML.Tag.DIV)).get(1);
			StyleSheet print = new StyleSheet();
			print.importStyleSheet(dir.resolve("print.css").toUri().toURL());
			// While added, the print sheet's #ffcccc wins; after removal the linked sheet's
			// #ccffcc applies again.
			doc.getStyleSheet().addStyleSheet(print);
			assertEquals(0xFFCCCC, doc.getStyleSheet().getBackground(colour.getAttributes()).getRGB() & 0xFFFFFF);
			doc.getStyleSheet().removeStyleSheet(print);
			assertEquals(0xCCFFCC, doc.getStyleSheet().getBackground(colour.getAttributes()).getRGB() & 0xFFFFFF);
		});
	}
}
