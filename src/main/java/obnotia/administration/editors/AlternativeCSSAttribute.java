package obnotia.administration.editors;

/**
 * Element attribute keys under which the parser keeps the raw em text of a length ("1.3em"),
 * which Swing's CSS cannot carry.
 */
public class AlternativeCSSAttribute {
	public static final String MARGIN_LEFT = "margin-left";
	public static final String MARGIN_RIGHT = "margin-right";
	public static final String PADDING_LEFT = "padding-left";
	public static final String PADDING_RIGHT = "padding-right";
}
