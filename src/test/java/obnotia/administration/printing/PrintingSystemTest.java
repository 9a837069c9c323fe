package obnotia.administration.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import obnotia.administration.editors.PageFixture;

public class PrintingSystemTest {

	/**
	 * The page dialog of the constructor (or, without a printer, its notice) is closed as a user
	 * would cancel it.
	 */
	static PrintingSystem printingSystem() throws Exception {
		Thread closer = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				for (Window window : Window.getWindows()) {
					if (window instanceof Dialog && window.isShowing()) {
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
			closer.interrupt();
		}
	}

	/**
	 * The heights of the bands of text on the page: runs of inked pixel rows.
	 */
	static List<Integer> textBands(BufferedImage page) {
		List<Integer> bands = new ArrayList<Integer>();
		int height = 0;
		for (int y = 0; y <= page.getHeight(); y++) {
			boolean ink = false;
			for (int x = 0; y < page.getHeight() && x < page.getWidth() && !ink; x++) {
				ink = (page.getRGB(x, y) & 0xffffff) != 0xffffff;
			}
			if (ink) {
				height++;
			} else if (height > 0) {
				bands.add(height);
				height = 0;
			}
		}
		return bands;
	}

	@Test
	public void printsATallPageOnSeveralSheetsCuttingBetweenLines() throws Exception {
		StringBuilder html = new StringBuilder("<body>");
		for (int i = 0; i < 60; i++) {
			html.append("<p style=\"margin-top:5px\">Line ").append(i).append("</p>");
		}
		final PageFixture page = PageFixture.open(html.append("</body>").toString());
		final PrintingSystem printing = printingSystem();
		final PageFormat format = new PageFormat();
		int pages = PageFixture.onEdt(() -> {
			printing.printableEditor = page.pane();
			int index = 0;
			List<Integer> bands = new ArrayList<Integer>();
			while (true) {
				BufferedImage sheet = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = sheet.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
				g.setColor(Color.black);
				if (printing.print(g, format, index) == Printable.NO_SUCH_PAGE) {
					break;
				}
				bands.addAll(textBands(sheet));
				index++;
			}
			// every line printed once and whole: a cut line would give a lower band
			assertEquals(60, bands.size());
			assertEquals(Collections.min(bands), Collections.max(bands));
			return index;
		});
		assertTrue(pages > 1);
		page.close();
	}
}
