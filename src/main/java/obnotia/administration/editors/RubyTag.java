package obnotia.administration.editors;

import javax.swing.text.html.HTML;

/**
 * The ruby and rt tags. The reader puts them on the text inside them as character attributes,
 * so ruby base text carries Ruby, and ruby text carries Ruby and RT. An unknown tag equals any
 * other of the same name, so these keys match the tags the parser hands on.
 */
public class RubyTag {
	public static final HTML.Tag Ruby = new HTML.UnknownTag("ruby");
	public static final HTML.Tag RT = new HTML.UnknownTag("rt");
}
