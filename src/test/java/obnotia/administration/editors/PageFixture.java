/*
 * Writes HTML to a temporary file or takes a URL, opens it in an HTMLEditor inside an 800 by 600
 * JFrame, and paints it once, all on the event dispatch thread. Tests then reach the editor pane
 * and its view tree. onEdt runs a task on that thread and rethrows its failure on the calling
 * thread. views and collect walk the view tree in document order, and allocation finds a view's
 * rectangle by descending from the root. close disposes the frame and belongs after each use.
 */
package obnotia.administration.editors;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.View;

/**
 * Opens a page in an HTMLEditor window, as HTMLEditor.main does, and finds its views.
 */
public class PageFixture {
	public final HTMLEditor editor = new HTMLEditor();
	public final JFrame frame = new JFrame();
	public URL url;

	public static PageFixture open(String html) throws Exception {
		File file = File.createTempFile("page", ".html");
		// The file is removed only when the JVM exits, not by close.
		file.deleteOnExit();
		Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
		return open(file.toURI().toURL());
	}

	public static PageFixture open(final URL url) throws Exception {
		// The fixture is built inside the task, so the editor and frame fields are created on the
		// event dispatch thread too.
		return onEdt(new Callable<PageFixture>() {
			public PageFixture call() throws Exception {
				PageFixture page = new PageFixture();
				page.url = url;
				page.editor.openPage(url);
				page.frame.add(page.editor);
				page.frame.setSize(800, 600);
				page.frame.setVisible(true);
				page.frame.validate();
				// Painting once into an image lays the views out at the pane's real size before
				// any test measures them.
				page.paint();
				return page;
			}
		});
	}

	public static <T> T onEdt(Callable<T> task) throws Exception {
		// Lambdas can capture only effectively final locals, so one-element arrays carry the
		// result and failure back out of invokeAndWait.
		final Object[] result = new Object[1];
		final Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = task.call();
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		// Errors, such as JUnit's AssertionError, are rethrown unchanged so the test reports the
		// real failure.
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		} else if (failure[0] != null) {
			throw (Exception) failure[0];
		}
		return (T) result[0];
	}

	public CustomEditorPane pane() {
		return editor.getEditorPane();
	}

	public View root() {
		return pane().getUI().getRootView(pane());
	}

	/**
	 * The views whose element has that name, in document order.
	 */
	public List<View> views(String elementName) {
		List<View> found = new ArrayList<View>();
		// rows and fragments share their paragraph's element
		collect(root(), view -> view.getElement().getName().equals(elementName)
			&& (view.getParent() == null || view.getParent().getElement() != view.getElement()), found);
		return found;
	}

	public View view(String elementName, int index) {
		return views(elementName).get(index);
	}

	/**
	 * The views below and with view that pass the test, in document order.
	 */
	static void collect(View view, Predicate<View> test, List<View> found) {
		// The view is tested before its children, which gives document order.
		if (test.test(view)) {
			found.add(view);
		}
		for (int i = 0; i < view.getViewCount(); i++) {
			collect(view.getView(i), test, found);
		}
	}

	/**
	 * Where the view lies in the pane.
	 */
	public Rectangle allocation(View view) {
		if (view.getParent() == null) {
			// The root is placed at the pane's insets and given the whole pane's width and height.
			return new Rectangle(pane().getInsets().left, pane().getInsets().top, pane().getWidth(), pane().getHeight());
		}
		View parent = view.getParent();
		for (int i = 0; i < parent.getViewCount(); i++) {
			if (parent.getView(i) == view) {
				// The parent's allocation is computed first, recursively up to the root, and the
				// child's is then taken within it.
				return parent.getChildAllocation(i, allocation(parent)).getBounds();
			}
		}
		// Returned when the view is not among its parent's children.
		return null;
	}

	public BufferedImage paint() {
		BufferedImage image = new BufferedImage(pane().getWidth(), pane().getHeight(), BufferedImage.TYPE_INT_RGB);
		pane().paint(image.getGraphics());
		return image;
	}

	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}
}
