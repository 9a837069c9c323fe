package obnotia.administration.editors;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.text.View;
import javax.swing.text.html.StyleSheet;

import obnotia.administration.printing.PrintingSystem;

/**
 * The editor component: a CustomEditorPane in a scroll pane, under the window's commands.
 */
public class HTMLEditor extends JPanel {

	public static String jvm_version = System.getProperty("java.version");

	/**
	 * A custom tag's value attribute to its MathML.
	 */
	public static Hashtable statementsDecoding = new Hashtable();

	static final Pattern MATH = Pattern.compile("<math\\b.*?</math>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * A style sheet that keeps the addresses of the style sheets imported into it. Each is loaded
	 * as the own rules of a sheet added to this one, not as Swing's linked resolve parents, so that
	 * isDefined sees them and a sheet added later, such as the print sheet, overrides them.
	 */
	public static class CustomStyleSheet extends StyleSheet {
		Vector urlStack = new Vector();

		public void importStyleSheet(URL url) {
			urlStack.addElement(url);
			try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				StyleSheet imported = new StyleSheet();
				imported.loadRules(in, url);
				addStyleSheet(imported);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	CustomEditorPane pane = new CustomEditorPane();
	boolean showParagraphs = false;
	boolean printingHost = false;

	public HTMLEditor() {
		super(new BorderLayout());
		pane.setEditorKit(new CustomHTMLEditorKit());
		JToolBar commands = new JToolBar();
		commands.add(new AbstractAction("Print") {
			public void actionPerformed(ActionEvent e) {
				new PrintingSystem().print(pane);
			}
		});
		commands.add(new JToggleButton(new AbstractAction("Show paragraphs") {
			public void actionPerformed(ActionEvent e) {
				showParagraphs = ((JToggleButton) e.getSource()).isSelected();
				pane.repaint();
			}
		}));
		commands.add(new JToggleButton(new AbstractAction("Reveal tags") {
			public void actionPerformed(ActionEvent e) {
				revealBlockViews(pane.getUI().getRootView(pane), ((JToggleButton) e.getSource()).isSelected());
				pane.repaint();
			}
		}));
		add(commands, BorderLayout.NORTH);
		add(new JScrollPane(pane), BorderLayout.CENTER);
	}

	static void revealBlockViews(View view, boolean reveal) {
		if (view instanceof CustomBlockView) {
			((CustomBlockView) view).revealBlockViews = reveal;
		}
		for (int i = 0; i < view.getViewCount(); i++) {
			revealBlockViews(view.getView(i), reveal);
		}
	}

	public CustomEditorPane getEditorPane() {
		return pane;
	}

	/**
	 * Shows the page, with its base set so that relative images and style sheets load. Each
	 * MathML formula becomes a custom tag input whose value is its key in statementsDecoding.
	 */
	public void openPage(URL url) throws Exception {
		String page;
		try (InputStream in = url.openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		StringBuffer text = new StringBuffer();
		Matcher math = MATH.matcher(page);
		while (math.find()) {
			String key = "mathml" + statementsDecoding.size();
			statementsDecoding.put(key, math.group());
			math.appendReplacement(text, "<input type=\"submit\" class=\"custom_tag\" adapter_type=\"mathml\" value=\"" + key + "\">");
		}
		math.appendTail(text);
		EditorHTMLDocument doc = (EditorHTMLDocument) pane.getEditorKit().createDefaultDocument();
		doc.setBase(url);
		doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		pane.getEditorKit().read(new StringReader(text.toString()), doc, 0);
		pane.setDocument(doc);
	}

	public boolean isShowParagraphsEnabled() {
		return showParagraphs && !printingHost;
	}

	/**
	 * While set, paragraph marks are not shown.
	 */
	public void setPrintingHost(boolean printingHost) {
		this.printingHost = printingHost;
	}

	public static void main(final String[] args) throws Exception {
		final URL url = args[0].matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URL(args[0]) : new File(args[0]).toURI().toURL();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				HTMLEditor editor = new HTMLEditor();
				JFrame frame = new JFrame(url.toString());
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(editor);
				frame.setSize(900, 700);
				try {
					editor.openPage(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				frame.setVisible(true);
			}
		});
	}
}
