/*
 * Tests PrintingSystem against pages opened through PageFixture. In the paging test, each
 * paragraph has its own text colour whose RGB value equals its line number. Counting pixels per
 * colour on rendered sheets then shows which lines reached which sheet, and whether each arrived
 * whole. printingSystem builds the PrintingSystem while a helper thread dismisses the dialogs it
 * opens. RefusedJob stands in for the printer job so that printing fails without any real printer.
 */
package obnotia.administration.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLDocument;

import org.junit.Test;

import obnotia.administration.editors.PageFixture;

public class PrintingSystemTest {

	/**
	 * The page dialog of the constructor (or, without a printer, its notice) is closed as a user
	 * would cancel it, once the thread that builds the PrintingSystem waits in it.
	 */
	static PrintingSystem printingSystem() throws Exception {
		Thread caller = Thread.currentThread();
		Thread closer = new Thread(() -> {
			// Polls every 100 ms and disposes a showing dialog only while the building thread is
			// WAITING, that is, blocked until the dialog closes.
			while (!Thread.currentThread().isInterrupted()) {
				for (Window window : Window.getWindows()) {
					if (window instanceof Dialog && window.isShowing() && caller.getState() == Thread.State.WAITING) {
						SwingUtilities.invokeLater(() -> window.dispose());
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.start();
		try {
			return new PrintingSystem();
		} finally {
			// Stops the polling thread whether the constructor returned or threw.
			closer.interrupt();
		}
	}

	/**
	 * Adds the pixels of each line's own text colour (blue 10 to 69) to the counts.
	 */
	static void countLinePixels(BufferedImage image, Map<Integer, Integer> counts) {
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// Colours #0000xx have an RGB value equal to their blue, for example #00002a is
				// 42. The range excludes the white background and black.
				int rgb = image.getRGB(x, y) & 0xffffff;
				if (rgb >= 10 && rgb < 70) {
					counts.merge(rgb, 1, Integer::sum);
				}
			}
		}
	}

	/**
	 * Prints every page, counting each line's pixels; returns the number of pages.
	 */
	static int print(PrintingSystem printing, PageFormat format, Map<Integer, Integer> printed) {
		int index = 0;
		while (true) {
			BufferedImage sheet = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = sheet.createGraphics();
			// White fill keeps every pixel outside the counted range except drawn text.
			g.setColor(Color.white);
			g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
			// The number of sheets printed is the first index that returns NO_SUCH_PAGE.
			if (printing.print(g, format, index) == Printable.NO_SUCH_PAGE) {
				return index;
			}
			Map<Integer, Integer> onSheet = new HashMap<Integer, Integer>();
			countLinePixels(sheet, onSheet);
			for (Integer line : onSheet.keySet()) {
				// a line is printed on one sheet only
				assertTrue(printed.put(line, onSheet.get(line)) == null);
			}
			index++;
		}
	}

	@Test
	public void printsATallPageOnSeveralSheetsWithEachLineWholeOnOne() throws Exception {
		StringBuilder html = new StringBuilder("<body>");
		for (int i = 10; i < 70; i++) {
			// For example i = 42 gives "2a", so the colour is #00002a and its pixels count under
			// 42.
			html.append("<p style=\"margin-top:3px; color:#0000").append(Integer.toHexString(i)).append("\">Line ").append(i).append("</p>");
		}
		final PageFixture page = PageFixture.open(html.append("</body>").toString());
		final PrintingSystem printing = printingSystem();
		final PageFormat format = new PageFormat();
		PageFixture.onEdt(() -> {
			// The pane to print is set directly on the field.
			printing.printableEditor = page.pane();
			PageFormat tall = new PageFormat();
			Paper paper = new Paper();
			// 5000 point paper with 4800 points to print on fits all lines on one sheet, which
			// yields reference counts per line.
			paper.setSize(format.getWidth(), 5000);
			paper.setImageableArea(format.getImageableX(), format.getImageableY(), format.getImageableWidth(), 4800);
			tall.setPaper(paper);
			Map<Integer, Integer> whole = new HashMap<Integer, Integer>();
			assertEquals(1, print(printing, tall, whole));
			Map<Integer, Integer> printed = new HashMap<Integer, Integer>();
			assertTrue(print(printing, format, printed) > 1);
			// every line printed whole: as many pixels of its colour as on one tall sheet
			assertEquals(60, whole.size());
			// Equal maps mean each colour has the same pixel count when split across sheets as on
			// the one tall sheet, so no line was clipped or repeated.
			assertEquals(whole, printed);
			return null;
		});
		page.close();
	}

	/**
	 * A job whose print dialog is confirmed and whose printer then refuses it.
	 */
	static class RefusedJob extends PrinterJob {
		public void setPrintable(Printable painter) {}
		public void setPrintable(Printable painter, PageFormat format) {}
		public void setPageable(Pageable document) {}
		public boolean printDialog() { return true; }
		public PageFormat pageDialog(PageFormat page) { return page; }
		public PageFormat defaultPage(PageFormat page) { return page; }
		public PageFormat validatePage(PageFormat page) { return page; }
		public void print() throws PrinterException { throw new PrinterException("Printer is not accepting job."); }
		public void setCopies(int copies) {}
		public int getCopies() { return 1; }
		public String getUserName() { return ""; }
		public void setJobName(String name) {}
		public String getJobName() { return ""; }
		public void cancel() {}
		public boolean isCancelled() { return false; }
	}

	@Test
	public void aRefusedJobLeavesTheScreenStylesAndParagraphMarks() throws Exception {
		Path dir = Files.createTempDirectory("print");
		// The print-only sheet turns paragraphs red, so red text after printing would show the
		// print styles were left in place.
		Files.writeString(dir.resolve("print.css"), "p { color: #ff0000 }");
		Files.writeString(dir.resolve("page.html"), "<html><head><link rel=\"stylesheet\" media=\"print\" href=\"print.css\">"
			+ "</head><body><p>text</p></body></html>");
		final PageFixture page = PageFixture.open(dir.resolve("page.html").toUri().toURL());
		final PrintingSystem printing = printingSystem();
		// Replaces the real job, so the failure happens without any printer.
		printing.printerJob = new RefusedJob();
		PageFixture.onEdt(() -> {
			printing.print(page.pane());
			HTMLDocument doc = (HTMLDocument) page.pane().getDocument();
			assertNotEquals(Color.red, doc.getStyleSheet().getForeground(page.view("p", 0).getAttributes()));
			// the window's Show paragraphs toggle
			((JToggleButton) ((Container) page.editor.getComponent(0)).getComponent(1)).doClick();
			assertTrue(page.editor.isShowParagraphsEnabled());
			return null;
		});
		page.close();
	}
}
