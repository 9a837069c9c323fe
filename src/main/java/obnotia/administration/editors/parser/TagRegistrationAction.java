package obnotia.administration.editors.parser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

import obnotia.administration.editors.RubyTag;

/**
 * Meant to run under AccessController.doPrivileged, since the reflective lookups need that
 * permission.
 */
class TagRegistrationAction implements PrivilegedExceptionAction {
    private final ParserDelegator parser;

    TagRegistrationAction(ParserDelegator parser) {
        this.parser = parser;
    }
    
    /**
     * Makes the callback treat H1 with the same TagAction as DIV. getDeclared* only sees members
     * declared on the callback's exact class. Any failure, including a null callback, is printed
     * and swallowed, and the result is always null.
     */
    public Object run() throws IOException {
       
        try {
            final Class callbackClass = parser.callback.getClass();
            final Method registerTag = callbackClass.getDeclaredMethod("registerTag", HTML.Tag.class, HTMLDocument.HTMLReader.TagAction.class);
            final Field tagMapField = callbackClass.getDeclaredField("tagMap");
            registerTag.setAccessible(true);
            tagMapField.setAccessible(true);
            final Hashtable tagMap = (Hashtable)tagMapField.get(parser.callback);
    
            registerTag.invoke(parser.callback, 
                               HTML.Tag.H1,
                               tagMap.get(HTML.Tag.DIV));
            // ruby and rt become character attributes on their text, as SPAN does
            registerTag.invoke(parser.callback, RubyTag.Ruby, tagMap.get(HTML.Tag.SPAN));
            registerTag.invoke(parser.callback, RubyTag.RT, tagMap.get(HTML.Tag.SPAN));
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        return null;
    }
}
