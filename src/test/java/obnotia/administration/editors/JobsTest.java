/*
 * Tests the editor's jobs on whole pages, from building views through layout and painting to form
 * controls, custom tags and the caret. Each test opens a PageFixture from HTML text and makes its
 * checks inside onEdt, and close releases that fixture after every test. Layout is checked through
 * view offsets, allocations and modelToView rectangles, and painting through the pixels of
 * page.paint(), which hasColour scans. The MathML tests share one page of three formulas.
 */
package obnotia.administration.editors;

import static obnotia.administration.editors.PageFixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.text.View;

import org.junit.After;
import org.junit.Test;

import exemplar.EquationEditor;
import obnotia.administration.editors.adapters.CustomTagAdapter;

/**
 * One test a job of the editor, each through HTMLEditor, its kit and its pane.
 */
public class JobsTest {
	/**
	 * Set by each test and released by close.
	 */
	PageFixture page;

	@After
	public void close() throws Exception {
		// Stays null when a test fails before it opens a page.
		if (page != null) {
			page.close();
		}
	}

	static int offset(View child, int axis) {
		// Gives the child's position along the axis as its parent block laid it out. The parent
		// must be a CustomBlockView or the cast fails.
		return ((CustomBlockView) child.getParent()).getOffset(axis, ObnotiaUtilities.indexOfView(child));
	}

	static boolean hasColour(BufferedImage image, Rectangle area, Color colour) {
		// Scans only the part of the area that lies inside the image. With a null colour it looks
		// for any pixel that is not white; otherwise it looks for an exact RGB match, ignoring
		// alpha.
		for (int x = Math.max(0, area.x); x < Math.min(image.getWidth(), area.x + area.width); x++) {
			for (int y = Math.max(0, area.y); y < Math.min(image.getHeight(), area.y + area.height); y++) {
				int rgb = image.getRGB(x, y) & 0xffffff;
				if (colour == null ? rgb != 0xffffff : rgb == (colour.getRGB() & 0xffffff)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void openPageUsesTheProjectsViews() throws Exception {
		// One element of each kind the factory maps, plus the unknown tag note and a table that is
		// left to Swing.
		page = PageFixture.open("<html><body><DIV>d</DIV><p>p</p><ul><li>i</li></ul><img src=x.png>"
			+ "<form><input type=text></form><note/><table><tr><td>t</td></tr></table></body></html>");
		onEdt(() -> {
			assertTrue(page.view("body", 0) instanceof CustomBlockView);
			assertTrue(page.view("div", 0) instanceof CustomBlockView);
			assertTrue(page.view("p", 0) instanceof CustomParagraphView);
			assertTrue(page.view("p", 0).getView(0) instanceof Row);
			assertTrue(page.view("content", 0) instanceof CustomInlineView);
			assertTrue(page.view("ul", 0) instanceof CustomListView);
			assertTrue(page.view("img", 0) instanceof CustomImageView);
			assertTrue(page.view("input", 0) instanceof CustomFormInputView);
			assertTrue(page.view("note", 0) instanceof CustomEmptyXMLTagView);
			// The class is compared by name because Swing's HTML TableView class is not public.
			assertEquals("javax.swing.text.html.TableView", page.view("table", 0).getClass().getName());
			return null;
		});
	}

	@Test
	public void boxModel() throws Exception {
		// Em and pixel margins come from style, while position, left and top are given here as
		// plain HTML attributes.
		page = PageFixture.open("<body><div style=\"margin-left:2em\">a</div><div style=\"margin-left:20px\">b</div>"
			+ "<div style=\"border:3px solid red; padding:5px\">c</div>"
			+ "<div position=\"absolute\" left=\"40\" top=\"30\">d</div><div position=\"absolute\" left=\"10px\">e</div></body>");
		onEdt(() -> {
			CustomBlockView em = (CustomBlockView) page.view("div", 0);
			// 2em is twice the element's font size, so with a font size of 12 the offset must be
			// 24.
			assertEquals(2 * em.getStyleSheet().getFont(em.getAttributes()).getSize(), offset(em, View.X_AXIS));
			assertEquals(20, offset(page.view("div", 1), View.X_AXIS));
			// The 3px border plus 5px of padding give a left inset of 8.
			assertEquals(8, ((CustomBlockView) page.view("div", 2)).getLeftInset());
			CustomBlockView placed = (CustomBlockView) page.view("div", 3);
			assertEquals(40, placed.getAbsoluteX());
			assertEquals(30, placed.getAbsoluteY());
			// A left value of "10px" yields 0, while the bare number 40 above is read.
			assertEquals(0, ((CustomBlockView) page.view("div", 4)).getAbsoluteX());
			return null;
		});
	}

	@Test
	public void floatsAndClear() throws Exception {
		page = PageFixture.open("<body><div style=\"float:left; width:150px\">L</div><div style=\"float:right; width:150px\">R</div>"
			+ "<div style=\"clear:both\">C</div><div align=\"center\"><table width=\"200\"><tr><td>t</td></tr></table></div>"
			+ "<p><img src=\"x.png\" width=\"60\" height=\"40\" align=\"left\">beside</p><p>beside<img src=\"x.png\" width=\"60\" height=\"40\" align=\"right\"></p></body>");
		onEdt(() -> {
			View left = page.view("div", 0), right = page.view("div", 1), cleared = page.view("div", 2);
			// The right float must start within the last 200 pixels of this width.
			int width = page.view("body", 0).getView(0).getParent().getContainer().getWidth();
			assertEquals(0, offset(left, View.X_AXIS));
			assertTrue(offset(right, View.X_AXIS) > width - 200);
			// Both floats share the same line.
			assertEquals(offset(left, View.Y_AXIS), offset(right, View.Y_AXIS));
			// The cleared block starts no higher than the bottom of the left float.
			assertTrue(offset(cleared, View.Y_AXIS) >= offset(left, View.Y_AXIS) + left.getPreferredSpan(View.Y_AXIS));
			View table = page.view("table", 0);
			CustomBlockView centre = (CustomBlockView) table.getParent();
			int free = centre.getWidth() - centre.getCachedSpan(View.X_AXIS, 0);
			// The centred table sits at half the free width, within a pixel: a 600 wide block and
			// a 200 wide table give 200.
			assertEquals(free / 2.0, offset(table, View.X_AXIS), 1);
			Row leftImage = (Row) page.view("p", 0).getView(0), rightImage = (Row) page.view("p", 1).getView(0);
			assertTrue(leftImage.getView(0) instanceof CustomImageView);
			// Text after a left image starts at least the image's 60 pixel width in.
			assertTrue(leftImage.getChildAllocation(1, new Rectangle(0, 0, 800, 40)).getBounds().x >= 60);
			assertTrue(rightImage.getView(rightImage.getViewCount() - 1) instanceof CustomImageView);
			// The text before a right image still gets a real height.
			assertTrue(rightImage.getChildAllocation(0, new Rectangle(0, 0, 800, 40)).getBounds().height > 0);
			return null;
		});
	}

	@Test
	public void backgrounds() throws Exception {
		File image = File.createTempFile("background", ".png");
		image.deleteOnExit();
		BufferedImage blue = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		Graphics g = blue.getGraphics();
		g.setColor(Color.blue);
		g.fillRect(0, 0, 10, 10);
		ImageIO.write(blue, "png", image);
		File half = File.createTempFile("half", ".png");
		half.deleteOnExit();
		BufferedImage clear = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		// An ARGB tile whose left half is blue and whose right half is transparent.
		clear.getGraphics().drawImage(blue, 0, 0, 5, 10, null);
		ImageIO.write(clear, "png", half);
		// Only file names are written, so the images are found through the document base.
		page = PageFixture.open("<body><div style=\"background-image:url(" + image.getName() + "); background-color:yellow;"
			+ " background-repeat:no-repeat; background-position:bottom right; height:50px\">a</div>"
			+ "<div style=\"background-image:url(missing.png); background-color:#ff0000; height:30px\">b</div>"
			+ "<div style=\"background-image:url(" + half.getName() + "); background-color:#00ff00; height:30px\">c</div></body>");
		onEdt(() -> {
			BufferedImage shot = page.paint();
			Rectangle box = page.allocation(page.view("div", 0));
			// With no-repeat at bottom right, the single 10 by 10 tile lands in the block's bottom
			// right corner.
			assertTrue(hasColour(shot, new Rectangle(box.x + box.width - 10, box.y + box.height - 10, 10, 10), Color.blue));
			// The top left shows only the yellow colour, with no tile.
			assertFalse(hasColour(shot, new Rectangle(box.x, box.y, 200, 20), Color.blue));
			assertTrue(hasColour(shot, new Rectangle(box.x, box.y, 200, 20), Color.yellow));
			Rectangle missing = page.pane().modelToView(page.view("div", 1).getStartOffset());
			// An image that cannot load still leaves the background colour painted.
			assertTrue(hasColour(shot, new Rectangle(missing.x + 100, missing.y, 100, 20), Color.red));
			// a small tile is repeated with its transparent half showing the colour
			Rectangle tiled = page.pane().modelToView(page.view("div", 2).getStartOffset());
			assertTrue(hasColour(shot, new Rectangle(tiled.x + 100, tiled.y, 100, 20), Color.green));
			assertTrue(hasColour(shot, new Rectangle(tiled.x + 100, tiled.y, 100, 20), Color.blue));
			return null;
		});
	}

	@Test
	public void listMarkersBesideItems() throws Exception {
		page = PageFixture.open("<body><ul><li>First item</li></ul><ul dir=\"rtl\"><li>Right item</li></ul></body>");
		onEdt(() -> {
			BufferedImage shot = page.paint();
			Rectangle item = page.pane().modelToView(page.view("li", 0).getStartOffset());
			// Something besides white must appear in the 28 pixels to the left of the item's text,
			// where the marker goes.
			assertTrue(hasColour(shot, new Rectangle(item.x - 30, item.y, 28, item.height), null));
			Rectangle rtl = page.pane().modelToView(page.view("li", 1).getStartOffset());
			// In the rtl list the marker must fall within 60 pixels of the right edge.
			assertTrue(hasColour(shot, new Rectangle(page.pane().getWidth() - 60, rtl.y, 60, rtl.height), null));
			return null;
		});
	}

	@Test
	public void paragraphRows() throws Exception {
		String words = "words that run on and on over more than one row of the window ";
		page = PageFixture.open("<body><p style=\"text-align:justify\">" + words + words + words + words + "</p>"
			+ "<p style=\"text-indent:30\">" + words + words + words + words + "</p>"
			+ "<p style=\"text-decoration:overline\">Overlined</p>"
			+ "<p style=\"text-align:justify\">Bold<b> " + words + "</b>" + words + words + words + "</p></body>");
		onEdt(() -> {
			View justified = page.view("p", 0);
			View first = justified.getView(0), last = justified.getView(justified.getViewCount() - 1);
			Rectangle firstEnd = page.pane().modelToView(first.getEndOffset() - 1);
			Rectangle lastEnd = page.pane().modelToView(last.getEndOffset() - 1);
			// A full justified row must end within 30 pixels of the right edge, while the last row
			// is not spread and ends at least 100 pixels short.
			assertTrue(firstEnd.x > justified.getContainer().getWidth() - 30);
			assertTrue(lastEnd.x < firstEnd.x - 100);
			// a row whose bold run starts with a space is spread as well
			assertEquals(firstEnd.x, page.pane().modelToView(page.view("p", 3).getView(0).getEndOffset() - 1).x, 2);
			View indented = page.view("p", 1);
			// text-indent:30 must make the first row's left inset exactly 30 more than the second
			// row's.
			assertEquals(30, ((Row) indented.getView(0)).getLeftInset() - ((Row) indented.getView(1)).getLeftInset());
			BufferedImage plain = page.paint();
			Rectangle over = page.pane().modelToView(page.view("p", 2).getStartOffset());
			Rectangle end = page.pane().modelToView(page.view("p", 2).getEndOffset() - 1);
			int dark = 0;
			for (int x = over.x; x < over.x + 50; x++) {
				dark += (plain.getRGB(x, over.y) & 0xffffff) != 0xffffff ? 1 : 0;
			}
			// The overline must darken more than 40 of the first 50 pixels along the top pixel row
			// of the text.
			assertTrue(dark > 40);
			// Paragraph marks must appear after the text only while showParagraphs is on and the
			// editor is not a printing host.
			page.editor.showParagraphs = true;
			BufferedImage marked = page.paint();
			assertTrue(hasColour(marked, new Rectangle(end.x + 2, end.y, 30, end.height), Color.black));
			assertFalse(hasColour(plain, new Rectangle(end.x + 2, end.y, 30, end.height), Color.black));
			page.editor.setPrintingHost(true);
			assertFalse(hasColour(page.paint(), new Rectangle(end.x + 2, end.y, 30, end.height), Color.black));
			return null;
		});
	}

	@Test
	public void textWrapsAroundFloatedImages() throws Exception {
		String words = "words that run on and on over more than one row of the window ";
		String text = words + words + words + words + words + words + words + words;
		page = PageFixture.open("<body><p><img src=\"x.png\" width=\"60\" height=\"60\" align=\"left\">" + text + "</p>"
			+ "<p><img src=\"x.png\" width=\"60\" height=\"60\" align=\"left\">" + words + "</p>"
			+ "<p><img src=\"x.png\" width=\"60\" height=\"60\" align=\"right\">" + text + "</p><p>plain</p>"
			+ "<p style=\"text-align:justify; text-indent:40\">" + text + "</p></body>");
		// The same checks run at two widths, so layout must be rebuilt correctly after a resize.
		for (int width : new int[] {800, 600}) {
			onEdt(() -> {
				page.frame.setSize(width, 600);
				page.frame.validate();
				page.paint();
				View left = page.view("p", 0), right = page.view("p", 2), indented = page.view("p", 4);
				for (int p = 0; p < 3; p++) {
					View above = page.view("p", p);
					Rectangle last = page.allocation(above.getView(above.getViewCount() - 1));
					// No paragraph's first row may start above the bottom of the previous
					// paragraph's last row.
					assertTrue(page.allocation(page.view("p", p + 1).getView(0)).y >= last.y + last.height);
				}
				Rectangle box = page.allocation(left);
				int top = page.allocation(left.getView(0)).y, below = 0;
				for (int r = 1; r < left.getViewCount(); r++) {
					Rectangle start = page.pane().modelToView(left.getView(r).getStartOffset());
					below += start.y >= top + 60 ? 1 : 0;
					// Rows whose first position lies within the 60 pixel image height must start
					// 60 pixels in; rows below it start at the box edge.
					assertEquals(start.y < top + 60 ? box.x + 60 : box.x, start.x);
				}
				// The text must run on past the bottom of the image.
				assertTrue(below > 0);
				box = page.allocation(right);
				top = page.allocation(right.getView(0)).y;
				for (int r = 1; r < right.getViewCount(); r++) {
					Row row = (Row) right.getView(r);
					// Rows beside the right image must carry a 60 pixel right inset, rows below it
					// none, and text must end before that inset.
					assertEquals(page.allocation(row).y < top + 60 ? 60 : 0, row.getRightInset());
					assertTrue(page.pane().modelToView(row.getEndOffset() - 1).x < box.x + box.width - row.getRightInset());
				}
				box = page.allocation(indented);
				Rectangle end = page.pane().modelToView(indented.getView(0).getEndOffset() - 1);
				// The first row of the justified, indented paragraph must still end within 30
				// pixels of the right edge.
				assertTrue(end.x < box.x + box.width && end.x > box.x + box.width - 30);
				return null;
			});
		}
	}

	@Test
	public void rubyTextSitsCentredAboveItsBase() throws Exception {
		page = PageFixture.open("<body><p>A<ruby>KAN<rt>kan</rt></ruby>B</p></body>");
		onEdt(() -> {
			View paragraph = page.view("p", 0);
			// Ruby and rt must stay inline, so the paragraph keeps a single row.
			assertEquals(1, paragraph.getViewCount());
			Row row = (Row) paragraph.getView(0);
			// Children 1, 2 and 3 are the base text, the ruby text and the text after it.
			Rectangle base = new Rectangle((Rectangle) row.getChildAllocation(1, new Rectangle(0, 0, 500, 50)));
			Rectangle ruby = new Rectangle((Rectangle) row.getChildAllocation(2, new Rectangle(0, 0, 500, 50)));
			Rectangle after = new Rectangle((Rectangle) row.getChildAllocation(3, new Rectangle(0, 0, 500, 50)));
			assertTrue(row.getView(2).getElement().getAttributes().isDefined(RubyTag.RT));
			assertTrue(row.getView(1).getElement().getAttributes().isDefined(RubyTag.Ruby));
			// The ruby text's bottom may sit at most 4 pixels below the top of the base.
			assertTrue(ruby + " " + base, ruby.y + ruby.height <= base.y + 4);
			assertEquals(base.getCenterX(), ruby.getCenterX(), 1);
			assertTrue(after.x >= base.x + base.width);
			return null;
		});
	}

	@Test
	public void h1IsBuiltLikeADiv() throws Exception {
		page = PageFixture.open("<body><h1>Title</h1></body>");
		onEdt(() -> {
			View h1 = page.view("h1", 0);
			assertTrue(h1 instanceof CustomBlockView);
			// H1's text must sit in an implied paragraph beneath it.
			assertEquals("p-implied", h1.getElement().getElement(0).getName());
			return null;
		});
	}

	@Test
	public void formControls() throws Exception {
		page = PageFixture.open("<body><form><input type=\"button\" value=\"Press\"><input type=\"submit\" value=\"Go\">"
			+ "<input type=\"password\"><input type=\"hidden\" name=\"h\" value=\"x\"><input type=\"text\"></form></body>");
		onEdt(() -> {
			CustomFormInputView button = (CustomFormInputView) page.view("input", 0);
			assertEquals("Press", ((JButton) button.getComponent()).getText());
			for (int i = 0; i < 3; i++) {
				View input = page.view("input", i);
				// The button, submit and password fields must not stretch beyond their preferred
				// width.
				assertEquals(input.getPreferredSpan(View.X_AXIS), input.getMaximumSpan(View.X_AXIS), 0);
			}
			assertTrue(((CustomFormInputView) page.view("input", 3)).isHiddenField());
			assertFalse(button.isHiddenField());
			button.submitData("h=x");
			// its printable image is drawn with no screen behind the button too
			page.frame.dispose();
			BufferedImage printable = (BufferedImage) button.getPrintableImage();
			assertEquals(button.getComponent().getWidth(), printable.getWidth());
			return null;
		});
	}

	/**
	 * Three formulas; the third closes mi with mo, so it is malformed.
	 */
	static final String FORMULAS = "<body><p><math><mi>x</mi><mo>+</mo><mn>1</mn></math></p>"
		+ "<p><math><mi>a</mi><mo>=</mo><mi>b</mi></math></p><p><math><mi>x</mo></math></p></body>";

	static EquationEditor equation(View input) {
		// The equation editor is the first child of the input view's component.
		Component shown = ((Container) ((CustomFormInputView) input).getComponent()).getComponent(0);
		return (EquationEditor) shown;
	}

	@Test
	public void mathMLShowsThroughItsAdapterAndIsReused() throws Exception {
		page = PageFixture.open(FORMULAS);
		onEdt(() -> {
			EquationEditor shown = equation(page.view("input", 0));
			assertEquals("x+1", shown.getText());
			assertEquals("a=b", equation(page.view("input", 1)).getText());
			assertTrue(shown.isEnabled());
			Object adapter = page.view("input", 0).getElement().getAttributes().getAttribute("custom_tag_adapter");
			assertTrue(adapter instanceof CustomTagAdapter);
			View root = page.root();
			EditorHTMLDocument doc = (EditorHTMLDocument) page.pane().getDocument();
			// Rebuilding every view under the root must reuse the same equation component and the
			// same adapter rather than creating new ones.
			root.changedUpdate(doc.getDefautEvent(root.getElement()), page.pane().getVisibleRect(), root.getViewFactory());
			page.paint();
			assertSame(shown, equation(page.view("input", 0)));
			assertSame(adapter, page.view("input", 0).getElement().getAttributes().getAttribute("custom_tag_adapter"));
			return null;
		});
	}

	@Test
	public void malformedMathMLShowsTheFallbackButton() throws Exception {
		page = PageFixture.open(FORMULAS);
		onEdt(() -> {
			JButton fallback = (JButton) ((CustomFormInputView) page.view("input", 2)).getComponent();
			// The malformed formula must show a fallback button with this text instead of an
			// equation.
			assertEquals("Unable to load Exemplar EquationEditor", fallback.getText());
			return null;
		});
	}

	@Test
	public void readOnlyPaneDisablesTheAdapters() throws Exception {
		page = PageFixture.open(FORMULAS);
		onEdt(() -> {
			page.pane().setEditable(false);
			assertFalse(page.pane().isEditable());
			// Opening the page again while the pane is read-only must give adapters that start
			// disabled.
			page.editor.openPage(page.url);
			page.paint();
			assertFalse(equation(page.view("input", 1)).isEnabled());
			return null;
		});
	}

	@Test
	public void caretNeverLandsBeforeTheBody() throws Exception {
		page = PageFixture.open("<html><head><title>T</title></head><body><p>text</p></body></html>");
		onEdt(() -> {
			int body = ((EditorHTMLDocument) page.pane().getDocument()).getBodyElement().getStartOffset();
			page.pane().setCaretPosition(0);
			// Caret and selection positions before the body start must be moved up to the body
			// start.
			assertEquals(body, page.pane().getCaretPosition());
			page.pane().setSelectionStart(0);
			assertTrue(page.pane().getSelectionStart() >= body);
			return null;
		});
	}

	@Test
	public void revealTagsLabelsBlocksAndOutlinesFloats() throws Exception {
		page = PageFixture.open("<body><div style=\"float:left; width:100px\">L</div><div style=\"float:right; width:100px\">R</div></body>");
		onEdt(() -> {
			Rectangle all = new Rectangle(0, 0, page.pane().getWidth(), page.pane().getHeight());
			// With tags revealed the page must show yellow, green and red marks; once they are
			// hidden, the green is gone.
			HTMLEditor.revealBlockViews(page.root(), true);
			BufferedImage revealed = page.paint();
			assertTrue(hasColour(revealed, all, Color.yellow));
			assertTrue(hasColour(revealed, all, Color.green));
			assertTrue(hasColour(revealed, all, Color.red));
			HTMLEditor.revealBlockViews(page.root(), false);
			assertFalse(hasColour(page.paint(), all, Color.green));
			return null;
		});
	}

	@Test
	public void inlineTextKeepsItsSizeAndTakesAHyperlinkColour() throws Exception {
		page = PageFixture.open("<body><p style=\"color:blue\">Link text</p></body>");
		onEdt(() -> {
			CustomInlineView text = (CustomInlineView) page.view("content", 0);
			assertTrue(text.getPreferredSpan(View.X_AXIS) > 0);
			Color own = text.getForeground();
			// A hyperlink colour must override the text's own colour, and null must restore the
			// original.
			text.resetForegroundColorForHyperlink(Color.green);
			assertEquals(Color.green, text.getForeground());
			text.resetForegroundColorForHyperlink(null);
			assertEquals(own, text.getForeground());
			assertNotEquals(Color.green, own);
			return null;
		});
	}
}
