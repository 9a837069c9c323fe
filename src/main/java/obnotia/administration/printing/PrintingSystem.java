/*
 * Prints a JEditorPane's HTML document page by page by walking its view tree itself.
 * print(JEditorPane) stores the pane and runs showPrintDialog, which applies media="print" linked
 * stylesheets, rebuilds the views and runs the PrinterJob; the job then calls print(Graphics,
 * PageFormat, int) for each page, which recurses through printView. The fields currentPage,
 * pageStartY and pageEndY carry the page break from one page call to the next, so pages must
 * arrive in ascending order from 0; they reset when a page comes back empty or printing fails.
 */
package obnotia.administration.printing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ElementIterator;
import javax.swing.text.GlyphView;
import javax.swing.text.Segment;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import obnotia.administration.editors.CustomBoxPainter;
import obnotia.administration.editors.CustomEmptyXMLTagView;
import obnotia.administration.editors.CustomFormInputView;
import obnotia.administration.editors.CustomListView;
import obnotia.administration.editors.EditorHTMLDocument;
import obnotia.administration.editors.ObnotiaUtilities;
import obnotia.common.PrintableView;

public class PrintingSystem implements Printable {
	/**
	 * Highest page index already laid out, or -1 before the first; repeated calls for the same
	 * page reuse the offsets instead of advancing them.
	 */
	int currentPage = -1;
	JEditorPane printableEditor;
	/**
	 * Usable height of the current page from its top; printView pulls it up to the top of the
	 * first leaf cut by the bottom edge, so the next page starts with that leaf.
	 */
	double pageEndY = 0;
	/**
	 * Top of the current page in the document's laid-out coordinates, the sum of the usable
	 * heights of all earlier pages.
	 */
	double pageStartY = 0;
	boolean scaleWidthToFit = true;
	PageFormat pageFormat;
	PrinterJob printerJob;

	public PrintingSystem() {
		printerJob = PrinterJob.getPrinterJob();
		// The page setup dialog opens as soon as the object is built, and its result is the format
		// later jobs print with.
		pageFormat = printerJob.pageDialog(printerJob.defaultPage());

	}

	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		double scale = 1;
		Graphics2D graphics2D = (Graphics2D) graphics;
		// Fixes the layout width to the printable width and leaves the height unbounded, so
		// validate lays the whole document out as one tall column.
		printableEditor.setSize((int) pageFormat.getImageableWidth(),
				Integer.MAX_VALUE);
		printableEditor.validate();
		View rootView = printableEditor.getUI().getRootView(
				printableEditor);
		
		if (scaleWidthToFit) {
			// Shrinks content wider than the page: a minimum width of 800 on a 400-wide area gives
			// scale 0.5.
			if (printableEditor.getMinimumSize().getWidth() > pageFormat
					.getImageableWidth()) {
				scale = pageFormat.getImageableWidth()
						/ printableEditor.getMinimumSize().getWidth();
				graphics2D.scale(scale, scale);
			}
		}

		// The clip is set in scaled space, so dividing by scale makes it cover exactly the
		// imageable area; at scale 0.5 a 700-high area becomes a 1400-high clip.
		graphics2D.setClip((int) (pageFormat.getImageableX() / scale),
				(int) (pageFormat.getImageableY() / scale), (int) (pageFormat
						.getImageableWidth() / scale), (int) (pageFormat
						.getImageableHeight() / scale));

		// Only the first call for a new page moves the break: page 1 after a page 0 that ended at
		// 680 gets pageStartY 680 and a fresh pageEndY of the full clip height.
		if (pageIndex > currentPage) {
			currentPage = pageIndex;
			pageStartY += pageEndY;
			pageEndY = graphics2D.getClipBounds().getHeight();
		}
		// After this translate the clip starts at 0,0, so leaf positions compare directly to the
		// page's top and bottom.
		graphics2D.translate(graphics2D.getClipBounds().getX(), graphics2D
				.getClipBounds().getY());
		// Shifting the root up by pageStartY puts the part of the document that belongs on this
		// page inside the clip.
		Rectangle allocation = new Rectangle(0, (int) -pageStartY,
				(int) printableEditor.getMinimumSize().getWidth(),
				(int) printableEditor.getPreferredSize().getHeight());
		if (printView(graphics2D, allocation, rootView)) {
			return Printable.PAGE_EXISTS;
		} else {
			// No leaf reaches this page, so the job ends and the state is reset for the next print
			// call.
			pageStartY = 0;
			pageEndY = 0;
			currentPage = -1;
			return Printable.NO_SUCH_PAGE;
		}
	}

	public void print(JEditorPane hostEditor) {
		printableEditor = hostEditor;
		showPrintDialog();
	}
    
	int hyperlinEncountered = 0;
	int currentViewIndex = 0;
	Rectangle currentAlloc;

	/**
	 * Paints the parts of view that fall on the current page and returns true if any leaf below it
	 * ends at or after the page top, meaning content remains.
	 */
	private boolean printView(Graphics2D graphics2D, Shape allocation,
			View view) {
		boolean pageExists = false;
		Rectangle clipRectangle = graphics2D.getClipBounds();
		if (view.getViewCount() > 0) { // View composite

			// Box backgrounds and borders are painted for every box visited, and the clip hides
			// whatever lies off the page; any failure there is ignored.
			if (view instanceof BoxView) {
				Rectangle area = (Rectangle) allocation;
				try {
					CustomBoxPainter boxPainter = new CustomBoxPainter(view.getAttributes(),
							((HTMLDocument) view.getDocument()).getStyleSheet(),
							view);
					boxPainter.paint(graphics2D, area.x, area.y, area.width,
							area.height, view);
					ObnotiaUtilities.paintViewBorder(view,area,graphics2D);
				} catch (Throwable thr) {

				}
			}

			for (int i = 0; i < view.getViewCount(); i++) {
				Shape childAllocation = view.getChildAllocation(i, allocation);
				if (childAllocation != null) {
					currentViewIndex = i;
					currentAlloc = (Rectangle) allocation;
					View childView = view.getView(i);
					if (printView(graphics2D, childAllocation, childView)) {
						
						// List markers are drawn, using the stylesheet's list painter and the
						// item's index, for each item that has content on or after this page.
						if (view instanceof CustomListView) {
							StyleSheet.ListPainter listPainter = ((HTMLDocument) view
									.getDocument()).getStyleSheet()
									.getListPainter(view.getAttributes());
							Rectangle alloc = (Rectangle) childAllocation;
							listPainter.paint(graphics2D, alloc.x, alloc.y,
									alloc.width, alloc.height, view, i);
						}
							pageExists = true;
						
					}
				}
			}
		} else {
			// Leaves that end above the page top belong to earlier pages and are skipped entirely.
			if (allocation.getBounds().getMaxY() >= clipRectangle.getY()) {
				pageExists = true;

				// A leaf taller than the whole page can never fit, so it is painted clipped
				// instead of being pushed on forever.
				if (allocation.getBounds().getHeight() > clipRectangle
						.getHeight()
						&& allocation.intersects(clipRectangle)) {
					view.paint(graphics2D, allocation);
				} else if (allocation.getBounds().getY() >= clipRectangle
						.getY()
						|| ((Rectangle) allocation).y < 0) {
					// Leaves that fit fully are painted; form inputs and empty XML tag views go
					// through printComponentView, which draws their Swing components as images.
					if (allocation.getBounds().getMaxY() <= clipRectangle
							.getMaxY()) {
						if (view instanceof CustomFormInputView || view instanceof CustomEmptyXMLTagView) {
							printComponentView(view, graphics2D,
									(Rectangle) allocation);
						} else {
							view.paint(graphics2D, allocation);
						}

					} else {
						// A leaf crossing the bottom edge is left for the next page, and the page
						// ends at the top of the highest such leaf.
						if (allocation.getBounds().getY() < pageEndY)
							pageEndY = allocation.getBounds().getY();
					}
				}
			}
		}
		return pageExists;
	}

	/**
	 * Draws the component behind a view as an image at the view's position; any failure, such as
	 * createImage returning null for a component that is not displayable, is swallowed and leaves
	 * that spot blank.
	 */
	void printComponentView(View view, Graphics graphics2D, Rectangle allocation) {
		
		try {
			if(view instanceof CustomEmptyXMLTagView){
				Component c = ((CustomEmptyXMLTagView)view).getComponent();
				int imgWidth = c.getWidth();
				int imgHeight = c.getHeight();
				Image img = c.createImage(imgWidth, imgHeight);
				Graphics imgGraphics = img.getGraphics();
				c.paintAll(imgGraphics);
				graphics2D.drawImage(img, allocation.x, allocation.y,
						imgWidth, imgHeight, c);
				return;
			}
			//FormInput Tags
			if (((CustomFormInputView)view).getComponent() == null)
				return;

			Component printableComponent;
			// Expects the input component's parent to hold, as its first child, either the
			// component to print or a JPanel whose first child is that component; a component
			// found in the JPanel is then moved to the allocation.
			Component c = ((CustomFormInputView) view).getComponent().getParent();

			if (((Container) c).getComponent(0) instanceof JPanel) {
				printableComponent = ((JPanel) (((Container) c)
						.getComponent(0))).getComponent(0);
				printableComponent.setBounds(allocation);
				
			} else {
				printableComponent = ((Container) c)
						.getComponent(0);
			}

			// Components that supply their own image are drawn at that image's size; others are
			// painted into an image of the allocation's size.
			if (printableComponent instanceof PrintableView) {
				Image img = ((PrintableView) printableComponent).getImage();
				int width = img.getWidth(printableComponent);
				int height = img.getHeight(printableComponent);
				graphics2D.drawImage(img, allocation.x,
						allocation.y, width, height, printableComponent);
			} else {
				int imgWidth = allocation.width;
				int imgHeight = allocation.height;
				Image img = printableComponent.createImage(imgWidth, imgHeight);
				Graphics imgGraphics = img.getGraphics();
				printableComponent.paintAll(imgGraphics);
				graphics2D.drawImage(img, allocation.x,
						allocation.y, imgWidth, imgHeight, printableComponent);

			}

		} catch (Throwable thr) {
		}
	}

	/**
	 * Returns the pixel width of a glyph view's text in the graphics' current font, and 0 for
	 * other views or if reading the text fails.
	 */
	int getStringLegnthFromView(View view, Graphics2D graphics2D) {
		int length = 0;
		if (view instanceof GlyphView) {
			try {
				Segment text = ((GlyphView) view).getText(view
						.getStartOffset(), view.getEndOffset());
				String result = text.toString();
				length = graphics2D.getFontMetrics().stringWidth(result);
			} catch (Throwable th) {
			}
		}
		return length;
	}

	
	
	private void showPrintDialog() {
		StyleSheet printStyle = null;
		if (printerJob.printDialog()) {
			printerJob.setPrintable(this, pageFormat);
			try {
				HTMLDocument htdoc = (HTMLDocument) printableEditor.getDocument();
				ElementIterator iterator = new ElementIterator(printableEditor.getDocument());
				AbstractDocument.AbstractElement currentElement = null;
				// Collects every LINK element whose media attribute, with its name matched
				// case-insensitively, trims to print, and imports its href, resolved against the
				// document base, into one shared print stylesheet.
				while ((currentElement = (AbstractDocument.AbstractElement)iterator.next()) != null) {
	                            if (currentElement.getAttribute(StyleConstants.NameAttribute).equals(HTML.Tag.LINK)) {
	                                Enumeration allAttributes = currentElement.getAttributeNames();	
				        while (allAttributes.hasMoreElements()) {
                                            Object currentAttributeName = allAttributes.nextElement();
                                            if (currentAttributeName != null && currentAttributeName.toString().equalsIgnoreCase("media")) {
                                                String media = (String)currentElement.getAttribute(currentAttributeName);
                                                if(media != null && media.trim().equalsIgnoreCase("print")){
                                                    String href = (String)currentElement.getAttribute(HTML.Attribute.HREF);
                                                    if(href != null){
                                                            if(printStyle == null){
                                                                    printStyle = new StyleSheet();
                                                            }
                                                            printStyle.importStyleSheet(new URL(htdoc.getBase(),href));
                                                    }
                                                }
                                           }
                                        }
                                      }
                                    }
                                    // Before the job starts, the print stylesheet is added to the
                                    // document, the host editor is marked as printing, and the
                                    // root view is rebuilt from a default change event so every
                                    // view picks up the print styles.
                                    if(printStyle != null){
                                       ((HTMLDocument)printableEditor.getDocument()).getStyleSheet().addStyleSheet(printStyle); 
                                    }
                                    ObnotiaUtilities.getHostHTMLEditor(printableEditor).setPrintingHost(true);
                                   final View rootView = printableEditor.getUI().getRootView(printableEditor);
                                   try{
                                    rootView.changedUpdate(((EditorHTMLDocument)rootView.getDocument()).getDefautEvent(rootView.getElement()),printableEditor.getVisibleRect(),rootView.getViewFactory());
                                   }catch(Throwable thr){
                                    thr.printStackTrace();
                                   }
                                    // Blocks until every page is rendered, so the cleanup below
                                    // runs after printing, and also when the job fails.
                                    try{
                                    printerJob.print();
                                    }finally{
                                    // Clears the printing flag and removes the print stylesheet,
                                    // then rebuilds the views again for screen display.
                                    ObnotiaUtilities.getHostHTMLEditor(printableEditor).setPrintingHost(false);
                                    if(printStyle != null){
                                       ((HTMLDocument)printableEditor.getDocument()).getStyleSheet().removeStyleSheet(printStyle); 
                                    }
                                    try{
                                    rootView.changedUpdate(((EditorHTMLDocument)rootView.getDocument()).getDefautEvent(rootView.getElement()),printableEditor.getVisibleRect(),rootView.getViewFactory());
                                    }catch(Throwable thr){
					 thr.printStackTrace();
                                    }
                                    }
                                    
                                    
                                    
				}
			

			catch (Throwable printerException) {
				// Any failure while collecting styles or printing resets the page break state so
				// the next job starts at page 0.
				pageStartY = 0;
				pageEndY = 0;
				currentPage = -1;
				printerException.printStackTrace();
    		}
    	}
    }
}
